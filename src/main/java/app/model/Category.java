/*
 * Named category that is equal to another category by name, ignoring case. The copy constructor
 * copies the name and the flag.
 */
package app.model;

public class Category extends NamedItem {
    public Category() {
    }

    public Category(String name, boolean flagged) {
        this.name = name;
        this.flagged = flagged;
    }

    public Category(Category c) {
        name = c.name;
        flagged = c.flagged;
    }
}
