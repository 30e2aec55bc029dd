/*
 * Holds one stage's scoring setup: an ordered list of named target zones with point values, plus
 * count, penalties, bonus and label. Callers pass count arrays aligned with the zone list to get
 * hit totals or points. The copy constructor duplicates each zone, so editing a copy's zones
 * leaves the source intact.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;

public class StageScore implements Serializable {
    public StageScore() {
    }

    public int scoringType = 2;
    public int count;
    public int penalties = 0;
    public boolean scored = false;
    public double totalValue;
    public ArrayList<TargetZone> items = new ArrayList<TargetZone>();
    public String label;

    public double bonus;

    /**
     * A linear search by exact name in which the first zone with that name wins and a miss returns
     * null.
     */
    public TargetZone findItem(String name) {
        for (int i = 0; i < items.size(); ++i) {
            TargetZone item = items.get((i));
            if (name.equals(item.name))
                return item;
        }

        return null;
    }

    public int itemValue(String name) {
        TargetZone item = findItem(name);
        // A missing zone counts as 1 point, and fractional points are truncated, so 2.7 becomes 2.
        return item == null ? 1 : (int) item.points;
    }

    public int computeScore(int[] counts, Stage.ScoreType scoreType) {
        // ProAm scoring uses only the first count, or 0 when the array is null or empty.
        if (scoreType == Stage.ScoreType.ScoreType_ProAm) {
            return counts != null && counts.length > 0 ? counts[0] : 0;
        }
        int total = 0;
        // Counts beyond the number of zones are ignored: 3 zones with counts {2,1,4,5} give 7.
        for (int i = 0, n = Math.min(items.size(), counts.length); i < n; ++i)
            total += counts[i];
        return total;
    }

    public double computePoints(int[] counts) {
        double sum = 0;
        for (int i = 0, n = Math.min(items.size(), counts.length); i < n; ++i) {
            sum += items.get(i).points * counts[i];
        }

        // Negative totals clamp to 0: zones worth 5 and -10, each hit once, sum to -5 and return
        // 0.
        return sum < 0 ? 0 : sum;
    }

    public StageScore(StageScore other) {
        scoringType = other.scoringType;
        penalties = other.penalties;
        count = other.count;
        scored = other.scored;
        totalValue = other.totalValue;
        label = other.label;
        bonus = other.bonus;
        if (other.items != null) {
            // Builds a fresh list of copied zones; if the source list is null, the field keeps its
            // initial empty list.
            items = new ArrayList<TargetZone>();
            for (TargetZone item : other.items)
                items.add(new TargetZone(item));
        }
    }
}
