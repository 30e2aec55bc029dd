package app.model;

import java.io.Serializable;

/** A penalty or bonus of a match: its name, its value per count and how it is counted. */
public class ScoringItem implements Serializable {
    public String name;
    public double points;
    /** Counted at most once (a check box) rather than as a number. */
    public boolean binary = false;
    public boolean repeats = false;
    public boolean enabled = true;
    public boolean warning = false;
    public boolean selected = false;
    public boolean hideCount = false;
    public String uuid;
    public String modified;

    public ScoringItem() {
    }

    public ScoringItem(ScoringItem source) {
        name = source.name;
        points = source.points;
        binary = source.binary;
        repeats = source.repeats;
        enabled = source.enabled;
        warning = source.warning;
        selected = source.selected;
        hideCount = source.hideCount;
        uuid = source.uuid;
        modified = source.modified;
    }

    @Override
    public String toString() {
        return name;
    }
}
