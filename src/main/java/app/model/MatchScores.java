/*
 * A mutable holder for shooter, stage, squad and score collections, with flags recording what was
 * found or changed. Nothing here sets the flags or fills the lists, so callers populate the fields
 * and read them back. The stage-keyed maps keep insertion order, and the two count methods total
 * entries across those maps.
 */
package app.model;

import app.util.Pair;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/** Shooter, stage and score collections. */
public class MatchScores {

    public MatchScores() {
    }

    public boolean hasStages = false;
    public boolean hasShooters = false;
    public boolean hasSquads = false;
    public boolean hasPenalties = false;
    public boolean hasScores = false;
    public boolean nameChanged = false;
    public boolean dateChanged = false;
    public boolean infoChanged = false;
    public boolean matchChanged = false;
    public ArrayList<Shooter> stages = new ArrayList<Shooter>();
    public ArrayList<Shooter> shooters = new ArrayList<Shooter>();
    public ArrayList<Pair<Shooter, Shooter>> shooterPairs = new ArrayList<Pair<Shooter, Shooter>>();
    public ArrayList<Pair<Stage, Stage>> stagePairs = new ArrayList<Pair<Stage, Stage>>();
    public ArrayList<Stage> stageList = new ArrayList<Stage>();
    public ArrayList<String> names = new ArrayList<String>();
    /**
     * Insertion-ordered, so iterating the stages follows the order in which they were added.
     */
    public LinkedHashMap<Stage, ArrayList<StagePair>> stageMap = new LinkedHashMap<Stage, ArrayList<StagePair>>();
    public LinkedHashMap<Stage, ArrayList<ScoreSlot>> shooterMap = new LinkedHashMap<Stage, ArrayList<ScoreSlot>>();
    public ArrayList<ScoreSlot> shooterScores = new ArrayList<ScoreSlot>();
    public ArrayList<String> labels = new ArrayList<String>();
    public ArrayList<String> squadNames = new ArrayList<String>();
    public ArrayList<String> matchNames = new ArrayList<String>();
    public ArrayList<String> notes = new ArrayList<String>();

    /** One competitor's score on a stage */
    public static class ScoreSlot {
        public StageResult score;

        public ScoreSlot(Stage stage, StageResult result) {
            this.score = result;
        }
    }

    /** Paired scores for one stage */
    public static class StagePair {
        public StageResult first;
        public StageResult second;

        public StagePair(Stage stage, StageResult first, StageResult second) {
            this.first = first;
            this.second = second;
        }
    }

    /**
     * Sums list sizes over all stages, so it counts entries rather than keys. Two stages with 3
     * and 4 items give 7, and an empty map gives 0.
     */
    public static <T> int countEntries(LinkedHashMap<Stage, ArrayList<T>> map) {
        int count = 0;
        for (ArrayList<T> list : map.values()) {
            count += list.size();
        }
        return count;
    }

    /**
     * Returns the total of StagePair entries across every stage in stageMap, not the number of
     * stages.
     */
    public int countStages() {
        return countEntries(stageMap);
    }

    /**
     * Returns the total of ScoreSlot entries across every stage in shooterMap, so one competitor
     * scored on five stages counts five times.
     */
    public int countShooters() {
        return countEntries(shooterMap);
    }
}
