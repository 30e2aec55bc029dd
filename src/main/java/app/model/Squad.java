package app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;

/** A squad of a match: its number, its schedule entry and the shooters in it. */
public class Squad implements Serializable {
    public int number = -1;
    public String name;
    public String label;
    public String description;
    public String location;
    public String date;
    public String timestamp;
    public String scheduleName;
    public LinkedHashSet<String> shooterIds = new LinkedHashSet<>();
    public ArrayList<Shooter> shooters = new ArrayList<>();
    public int completedStages = 0;
    public int doneCount = 0;

    public Squad() {
    }

    public Squad(int number) {
        this.number = number;
    }

    public void add(Shooter shooter) {
        shooters.add(shooter);
        shooterIds.add(shooter.getKey());
    }

    /** The label, else the name, else "Squad n". */
    public String label() {
        if (label != null && !label.isEmpty()) return label;
        if (name != null && !name.isEmpty()) return name;
        return "Squad " + number;
    }

    /**
     * Of the squad's shooters on the stage, the counts the progress page shows: [0] scored,
     * [1] edited (a scorecard with earlier versions), [2] with warnings, [3] with an APEN, [4] DNF,
     * [7] disqualified, [8] deleted shooters and [9] with procedurals.
     */
    public int[] stageCounts(Stage stage, Match match) {
        int[] counts = new int[10];
        for (Shooter shooter : shooters) {
            if (shooter.deleted) counts[8]++;
            StageResult result = stage.getScorecard(shooter.getKey());
            if (result == null) continue;
            counts[0]++;
            if (result.sortedResults != null && !result.sortedResults.isEmpty()) counts[1]++;
            if (result.countPenalties(match.penalties, result.zoneHits)[1] > 0) counts[2]++;
            if (result.apenValue != 0) counts[3]++;
            if (result.disqualified) counts[4]++;
            if (result.sdq || shooter.disqualifiedFlag) counts[7]++;
            if (result.procedurals > 0) counts[9]++;
        }
        return counts;
    }

    @Override
    public String toString() {
        return label();
    }
}
