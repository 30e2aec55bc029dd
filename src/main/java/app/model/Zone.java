/*
 * Named zone that is equal to another zone by name, ignoring case; the copy constructor copies the
 * name and the flag.
 */
package app.model;

public class Zone extends NamedItem {
    public Zone() {
    }

    public Zone(String name, boolean flagged) {
        this.name = name;
        this.flagged = flagged;
    }

    public Zone(Zone c) {
        name = c.name;
        flagged = c.flagged;
    }
}
