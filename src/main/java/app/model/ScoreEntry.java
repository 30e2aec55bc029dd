/*
 * Name and score pair with a comparator that puts higher scores first.
 */
package app.model;

import java.util.Comparator;

public class ScoreEntry implements java.io.Serializable {
    public String name;
    public int score;

    public static final Comparator<ScoreEntry> byScore = new Comparator<ScoreEntry>() {
        @Override
        public int compare(ScoreEntry o1, ScoreEntry o2) {
            // Arguments are swapped for descending order, and Integer.compare avoids the overflow
            // that subtraction could hit.
            return Integer.compare(o2.score, o1.score);
        }
    };

}
