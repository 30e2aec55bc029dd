package app.model;

import java.io.Serializable;

/** A penalty or bonus of a match: its name, its value per count and how it is counted. */
public class ScoringItem extends NamedItem implements Serializable {
    public double points;
    /** Counted at most once (a check box) rather than as a number. */
    public boolean binary = false;
    public boolean repeats = false;
    public boolean warning = false;
    public boolean hideCount = false;
    public String uuid;
    public String modified;

    /** flagged: the item is checked (in use in the match); a new item is. */
    public ScoringItem() {
        flagged = true;
    }

    public ScoringItem(ScoringItem source) {
        name = source.name;
        points = source.points;
        binary = source.binary;
        repeats = source.repeats;
        flagged = source.flagged;
        warning = source.warning;
        hideCount = source.hideCount;
        uuid = source.uuid;
        modified = source.modified;
    }

    @Override
    public String toString() {
        return name;
    }
}
