/*
 * Named rank that is equal to another rank by name, ignoring case; the copy constructor copies the
 * name and the flag.
 */
package app.model;

public class Rank extends NamedItem {
    public Rank() {
    }

    public Rank(String name, boolean flagged) {
        this.name = name;
        this.flagged = flagged;
    }

    public Rank(Rank r) {
        this.name = r.name;
        this.flagged = r.flagged;
    }
}
