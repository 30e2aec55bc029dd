/*
 * A named point value for a scoring zone; the copy constructor duplicates both fields.
 */
package app.model;

import java.io.Serializable;

public class TargetZone implements Serializable {
    public String name;
    public double points;

    public TargetZone() {
    }

    public TargetZone(TargetZone other) {
        name = other.name;
        points = other.points;
    }
}
