package app.model;

import java.io.Serializable;

public class ScoringItem2 implements Serializable {
    public String name;
    public double points;

    public ScoringItem2() {
    }

    /**
     * Both fields are a primitive and an immutable String, so the copy shares no mutable state.
     */
    public ScoringItem2(ScoringItem2 other) {
        name = other.name;
        points = other.points;
    }
}
