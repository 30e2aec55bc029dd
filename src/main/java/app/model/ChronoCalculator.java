package app.model;

import java.io.Serializable;
import java.util.TreeSet;

/**
 * The chronograph readings of a shooter on a chrono stage: bullet weights (grains) and velocities
 * (feet per second), and the power factor they make (weight times velocity over 1000), checked
 * against the floors of the match's power factors for the shooter's division.
 */
public class ChronoCalculator implements Serializable {
    public static final String DEFAULT_GEAR = "Gun";
    public static final String GEAR_CHECK_LABEL = "Gear check";
    public static final String GEAR_OPTION_ONE = "Gun";
    public static final String GEAR_OPTION_TWO = "Gear check";
    public static final String NO_LABEL = "";

    /** Velocities, one a shot. */
    public double[] scores;
    /** Bullet weights, one a shot. */
    public double[] weights;
    public String label;
    public String notes;
    public String reviewType;

    public ChronoCalculator() {
    }

    public ChronoCalculator(ChronoCalculator source) {
        scores = source.scores == null ? null : source.scores.clone();
        weights = source.weights == null ? null : source.weights.clone();
        label = source.label;
        notes = source.notes;
        reviewType = source.reviewType;
    }

    /** The power factor of a bullet weight and a velocity. */
    public static double calculateFactor(double weight, double velocity) {
        return weight * velocity / 1000.0;
    }

    private static TreeSet<ScoreEntry> floorsFor(Shooter shooter, Match match) {
        if (shooter == null || match == null || shooter.name == null) return null;
        return match.scoreEntries.get(shooter.name);
    }

    /**
     * Whether the factor makes the floor of the shooter's power factor in the shooter's division.
     * With no floor set for them every factor passes.
     */
    public boolean meetsFloor(double factor, Shooter shooter, Match match) {
        TreeSet<ScoreEntry> floors = floorsFor(shooter, match);
        if (floors == null || shooter.division == null) return true;
        for (ScoreEntry entry : floors) {
            if (entry.name != null && entry.name.equalsIgnoreCase(shooter.division.name)) return factor >= entry.score;
        }
        return true;
    }

    /**
     * The highest power factor of the shooter's division whose floor the factor makes; with no
     * floors the shooter's own, and Division.INVALID when it makes none.
     */
    public Division ratingFor(double factor, Shooter shooter, Match match) {
        TreeSet<ScoreEntry> floors = floorsFor(shooter, match);
        if (floors == null || floors.isEmpty()) return shooter == null || shooter.division == null ? Division.INVALID : shooter.division;
        ScoreEntry best = null;
        for (ScoreEntry entry : floors) {
            if (factor >= entry.score && (best == null || entry.score > best.score)) best = entry;
        }
        Division found = best == null ? null : match.findDivision(best.name);
        return found == null ? Division.INVALID : found;
    }

}
