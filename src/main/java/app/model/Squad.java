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

    /** Of the squad's shooters on the stage: {scored, all}. */
    public int[] stageCounts(Stage stage, Match match) {
        int scored = 0;
        for (Shooter shooter : shooters) {
            if (stage.getScorecard(shooter.getKey()) != null) scored++;
        }
        return new int[]{scored, shooters.size()};
    }

    @Override
    public String toString() {
        return label();
    }
}
