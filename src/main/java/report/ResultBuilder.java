/*
 * Turns a match's scores into per-shooter result maps. The result is a list of HashMaps keyed by
 * shooter key: index 0 holds overall results and later indexes hold stages or source matches.
 * buildResults picks a builder by match type: buildMixedResults, buildCombinedResults,
 * buildSteelChallengeResults or buildPlainResults. These get ranked rows from ReportWriter,
 * ResultsHtml or ResultsReport and turn them into ScoreEntry subclasses through fillScores,
 * fillCombinedScores, fillShooterScores, fillSingleScores and createEntry. When the passing-score
 * map is not empty, entries also get a percent against the passing score and a class label from
 * percentToClass or rankLabel. The static classThresholds map is shared mutable state that
 * percentToClass reads on every call.
 */
package report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import app.model.ClassifierCatalog;
import app.model.FileStore;
import app.model.Match;
import app.model.Match.MatchType;
import app.model.ResultNode;
import app.model.Shooter;
import app.model.Stage;
import app.model.Stage.ScoreType;
import app.model.StageResult;
import app.model.StageScore;
import app.util.NumberFormatter;
import app.util.StringUtils;
import report.ReportWriter.ScoreRow;
import report.ResultsHtml.CompetitorScore;
import report.ResultsHtml.StageCompetitorScore;
import report.ResultsReport.Score;

public class ResultBuilder {
    /**
     * Keys must stay in descending order, because percentToClass walks the LinkedHashMap in
     * insertion order and returns the first label whose key the score exceeds; the field is public
     * and not final, so any change affects every later call.
     */
    public static LinkedHashMap<Double, String> classThresholds;
    public static final Comparator<ScoreEntry> BY_PERCENT;
    public static final Comparator<ScoreEntry> BY_PLACE;
    /**
     * Passed where no classifier percentages should be computed; every builder tests
     * passingScores.isEmpty() and skips the passing-score lookups for this map.
     */
    public static final Map<String, Double> NO_PASSING_SCORES;

  static {
    NO_PASSING_SCORES = Collections.emptyMap();
    classThresholds = new LinkedHashMap<Double, String>();
    // Inserted from highest to lowest so that insertion order matches the order percentToClass
    // needs.
    ResultBuilder.classThresholds.put(95.0, "GM");
    ResultBuilder.classThresholds.put(85.0, "M");
    ResultBuilder.classThresholds.put(75.0, "A");
    ResultBuilder.classThresholds.put(60.0, "B");
    ResultBuilder.classThresholds.put(40.0, "C");
    BY_PERCENT = new Comparator<ScoreEntry>() {
      @Override
      public int compare(final ScoreEntry a, final ScoreEntry b) {
        // The arguments are passed as (b, a), so the order is the reverse of compareDoubles' own;
        // fillCombinedScores relies on this by treating the first element after sorting as the top
        // percent.
        return NumberFormatter.compareDoubles(b.percent, a.percent);
      }
    };
    BY_PLACE = new Comparator<ScoreEntry>() {
      @Override
      public int compare(final ScoreEntry a, final ScoreEntry b) {
        // Null entries sort after non-null ones: with b null and a present the result is -1, with
        // a null and b present it is 1; two non-null entries are compared by place with the
        // arguments reversed, as in BY_PERCENT.
        return (b == null) ? ((a == null) ? 0 : -1) : ((a == null) ? 1 : NumberFormatter.compareInts(b.place, a.place));
      }
    };
  }

    /**
     * A chrono entry is always marked finished with zero percent, penalty and raw score; only
     * place, shot count and the scorecard carry data, and its suffix stays empty.
     */
    public static class ChronoEntry extends ScoreEntry {
        public ChronoEntry(final int stage, final String shooterName, final int place, final int count, final StageResult result) {
            super(stage, shooterName, true, place, 0.0, 0.0, 0.0, count, result);
        }
    }

    /**
     * Keeps the ResultsReport row so that ShooterOrderComparator can rank shooters with
     * ResultsReport.OVERALL_ORDER instead of the entry's own fields.
     */
    public static class DetailedEntry extends ScoreEntry {
        public final Score stageRow;

        public DetailedEntry(final int stage, final String shooterName, final boolean finished, final int place, final double percent, final double penalty, final double rawScore, final int count, final Score row, final StageResult result) {
            super(stage, shooterName, finished, place, percent, penalty, rawScore, count, result);
            this.stageRow = row;
            this.suffix = "%";
        }
    }

    /**
     * A grouping entry with stage and place both -1 and no scorecard; its members list starts
     * empty and is filled by whoever builds the group.
     */
    public static class GroupEntry extends ScoreEntry {
        public final List<ScoreEntry> members;

        public GroupEntry(final String shooterName) {
            super(-1, shooterName, true, -1, 0.0, 0.0, 0.0, 0, null);
            this.members = new ArrayList<ScoreEntry>();
            this.suffix = "%";
        }
    }

    /**
     * In buildMixedResults, extraValue holds a standing's bonus on the totals row and 0.0 on
     * per-match rows, and isTimeBased is set from whether the match's order style is "byPercent".
     */
    public static class PercentEntry extends ScoreEntry {
        public final double extraValue;
        public final boolean isTimeBased;

        public PercentEntry(final int stage, final String shooterName, final boolean finished, final int place, final double percent, final double penalty, final double rawScore, final double extra, final boolean timeBased) {
            super(stage, shooterName, finished, place, percent, penalty, rawScore, 0, null);
            this.extraValue = extra;
            this.isTimeBased = timeBased;
            this.suffix = "%";
        }
    }

    /**
     * Orders entries by percentOfLeader, highest first. Ties fall back to the shooter labels of
     * the given match; a shooter that findShooter cannot resolve gets a null label, which is
     * passed to StringUtils.compareNullable.
     */
    public static class PercentNameComparator implements Comparator<ScoreEntry> {
        public final Match matchDivision;

        public PercentNameComparator(final Match source) {
            this.matchDivision = source;
        }

        @Override
        public int compare(final ScoreEntry a, final ScoreEntry b) {
            final double percentA = a.percentOfLeader;
            final double percentB = b.percentOfLeader;
            final int result = NumberFormatter.compareDoubles(percentB, percentA);
            if (result != 0) {
                return result;
            }
            // Ties are ordered by the shooters' labels
            final Shooter shooterA = this.matchDivision.findShooter(a.name);
            final Shooter shooterB = this.matchDivision.findShooter(b.name);
            // The label depends on the match type and its name format, so the same shooters can
            // tie-break differently under another name format.
            final String labelA = (shooterA != null) ? shooterA.describe(this.matchDivision.type, this.matchDivision.nameFormat).toString() : null;
            final String labelB = (shooterB != null) ? shooterB.describe(this.matchDivision.type, this.matchDivision.nameFormat).toString() : null;
            return StringUtils.compareNullable(labelA, labelB);
        }
    }

    public static class PlainEntry extends ScoreEntry {
        public PlainEntry(final int stage, final String shooterName, final boolean finished, final int place, final double percent, final double penalty, final double rawScore, final int count, final StageResult result) {
            super(stage, shooterName, finished, place, percent, penalty, rawScore, count, result);
            this.suffix = "%";
        }
    }

    public static class ComputedEntry extends ScoreEntry {
        public final int rank;
        public final double hitFactor;
        public final double time;
        public final int scoreDigits;
        public final double bonus;
        public final double penaltyValue;

        public ComputedEntry(final int stage, final String shooterName, final int place, final double percent, final double penalty, final int rank, final double hitFactor, final double time, final int scoreDigits, final double bonus, final double rawScore, final double penaltyValue, final int count, final StageResult result) {
            super(stage, shooterName, true, place, percent, penalty, rawScore, count, result);
            this.rank = rank;
            this.hitFactor = hitFactor;
            this.time = time;
            this.scoreDigits = scoreDigits;
            this.bonus = bonus;
            this.penaltyValue = penaltyValue;
            this.suffix = "%";
        }
    }

    /**
     * Active shooters are compared through their DetailedEntry rows. Every shooter that is neither
     * deleted nor disqualified must have a DetailedEntry under its key in entriesByName; another
     * ScoreEntry subclass there throws ClassCastException.
     */
    public static class ShooterOrderComparator implements Comparator<Shooter> {
        public final Match match;
        public final HashMap<String, ScoreEntry> entriesByName;

        public ShooterOrderComparator(final Match source, final HashMap<String, ScoreEntry> entries) {
            this.match = source;
            this.entriesByName = entries;
        }

        @Override
        public int compare(final Shooter a, final Shooter b) {
            // Deleted shooters go last, then disqualified ones, each group sorted by label
            if (a.deleted) {
                // Two deleted shooters are ordered by label; a deleted shooter always sorts after
                // one that is not deleted. The disqualified check below follows the same pattern
                // one level up.
                return b.deleted ? a.buildLabel(this.match.type, this.match.nameFormat).compareTo(b.buildLabel(this.match.type, this.match.nameFormat)) : 1;
            }
            if (b.deleted) {
                return -1;
            }
            if (a.disqualifiedFlag) {
                return b.disqualifiedFlag ? a.buildLabel(this.match.type, this.match.nameFormat).compareTo(b.buildLabel(this.match.type, this.match.nameFormat)) : 1;
            }
            if (b.disqualifiedFlag) {
                return -1;
            }
            // Reached only when neither shooter is deleted or disqualified, so only active
            // shooters need entries in the map.
            final DetailedEntry leftEntry = (DetailedEntry) this.entriesByName.get(a.getKey());
            final DetailedEntry rightEntry = (DetailedEntry) this.entriesByName.get(b.getKey());
            return ResultsReport.OVERALL_ORDER.compare(leftEntry.stageRow, rightEntry.stageRow);
        }
    }

    /**
     * Base of every result entry. The constructor's percent argument is stored in percentOfLeader,
     * not percent, so percent stays 0.0 until a passing-score step sets it. place, percent,
     * percentOfLeader and classLabel stay mutable because later re-ranking passes rewrite them in
     * place.
     */
    public abstract static class ScoreEntry implements Serializable {
        /**
         * Static shared instances: a four-element float array of zeros and one award list that
         * every caller sees.
         */
        public static final float[] emptyFloats;
        public static final ArrayList<ResultNode> emptyAwards;
        public final String name;
        public final StageResult source;
        public final boolean finished;
        public final int shotCount;
        /**
         * Holds the stage number passed in, or -1 for an overall or grouping entry; in
         * fillCombinedScores it includes stageOffset.
         */
        public int index;
        public int place;
        public double percent;
        public double percentOfLeader;
        public double penalty;
        public double rawScore;
        public String classLabel;
        public String suffix;

        public ScoreEntry(final int stage, final String shooterName, final boolean finished, final int place, final double percent, final double penalty, final double rawScore, final int count, final StageResult result) {
            // Set before the other fields so that subclass constructors, which run afterwards, can
            // replace it with "%".
            this.suffix = "";
            this.index = stage;
            this.name = shooterName;
            this.finished = finished;
            this.place = place;
            this.percentOfLeader = percent;
            this.rawScore = rawScore;
            this.penalty = penalty;
            this.source = result;
            this.shotCount = count;
        }

        static {
            emptyFloats = new float[] { 0.0f, 0.0f, 0.0f, 0.0f };
            emptyAwards = new ArrayList<ResultNode>();
        }
    }

    /**
     * Orders shooters the same way as ShooterOrderComparator for deleted and disqualified ones,
     * then by case-insensitive name unless ignoreNames is set, then by place with the lowest
     * first.
     */
    public static class ShooterTieComparator implements Comparator<Shooter> {
        public final boolean ignoreNames;
        public final HashMap<String, ScoreEntry> entriesByName;
        public final Match matchContext;

        public ShooterTieComparator(final Match matchContext, final boolean ignoreNames, final HashMap<String, ScoreEntry> entries) {
            this.matchContext = matchContext;
            this.ignoreNames = ignoreNames;
            this.entriesByName = entries;
        }

        @Override
        public int compare(final Shooter a, final Shooter b) {
            if (a.deleted) {
                return b.deleted ? a.buildLabel(this.matchContext.type, this.matchContext.nameFormat).compareTo(b.buildLabel(this.matchContext.type, this.matchContext.nameFormat)) : 1;
            }
            if (b.deleted) {
                return -1;
            }
            if (a.disqualifiedFlag) {
                return b.disqualifiedFlag ? a.buildLabel(this.matchContext.type, this.matchContext.nameFormat).compareTo(b.buildLabel(this.matchContext.type, this.matchContext.nameFormat)) : 1;
            }
            if (b.disqualifiedFlag) {
                return -1;
            }
            final int nameCompare = (!this.ignoreNames) ? a.name.compareToIgnoreCase(b.name) : 0;
            if (nameCompare != 0) {
                return nameCompare;
            }
            final ScoreEntry leftEntry = this.entriesByName.get(a.getKey());
            final ScoreEntry rightEntry = this.entriesByName.get(b.getKey());
            // A shooter with no entry gets Integer.MAX_VALUE, so it sorts after every shooter that
            // has a place; for example, place 3 against no entry returns -1.
            final int leftPlace = (leftEntry == null) ? Integer.MAX_VALUE : leftEntry.place;
            final int rightPlace = (rightEntry == null) ? Integer.MAX_VALUE : rightEntry.place;
            // Comparing rather than subtracting keeps the MAX_VALUE placeholder from overflowing
            // the result.
            return (leftPlace < rightPlace) ? -1 : ((leftPlace == rightPlace) ? 0 : 1);
        }
    }

    /**
     * Converts one division's ScoreRow list into ComputedEntry objects in results, keyed by
     * shooter key. Place always comes from list position, so the caller's row order decides
     * places. There are three paths: stage number -1 (overall), chrono stages, and every other
     * score type. Rows from several divisions can be written into the same map one call at a time.
     */
    public static void fillScores(final HashMap<String, ScoreEntry> results, final Match match, final int stageNumber, final Stage stage, final ArrayList<ScoreRow> scoreRows, final boolean lightReport, final boolean bigReport, final Map<String, Double> passingScores) {
        final ArrayList<Stage> matchStages = match.getStages();
        // Stage number -1 stands for the overall match results
        if (stageNumber == -1) {
            for (int i = 0; i < scoreRows.size(); ++i) {
                final ScoreRow row = scoreRows.get(i);
                int shotSum = 0;
                // When lightReport is set, the per-stage count loop is skipped and every overall
                // row gets a count of 0.
                if (!lightReport) {
                    for (int stageIndex = 0; stageIndex < matchStages.size(); ++stageIndex) {
                        final Stage currentStage = matchStages.get(stageIndex);
                        // Element 1 of countsFor is summed over every stage of the match,
                        // including any that are flagged.
                        shotSum += row.shooter.countsFor(currentStage, match)[1];
                    }
                }
                row.count = shotSum;
            }
            double topScore = 0.0;
            if (!scoreRows.isEmpty()) {
                final ScoreRow first = scoreRows.get(0);
                topScore = first.score + (bigReport ? first.adjustedPoints : 0.0);
            }
            for (int j = 0; j < scoreRows.size(); ++j) {
                // Besides the mapping noted below, time receives the row's time divided by
                // stagesCounted, scoreDigits receives the stage count and bonus receives the point
                // sum; penaltyValue is 0.0 and no scorecard is attached.
                final ScoreRow row = scoreRows.get(j);
                // For the overall row, rank receives extraPoints, rawScore receives the row's
                // own score and the shot total is passed as count. Place is the list position plus
                // one, so rows with equal scores still get distinct places.
                results.put(row.shooter.getKey(), new ComputedEntry(-1, row.shooter.getKey(), j + 1, row.percent, row.score, row.adjustedPoints, row.hitFactor, row.time / row.stagesCounted, row.stageCount, row.pointSum, row.score, 0.0, row.count, null));
            }
            return;
        }
        final ScoreType type = stage.scoreType;
        // Chrono stages carry only place, shot count and the scorecard; no maximum, reference or
        // passing-score work is done for them.
        if (type == ScoreType.ScoreType_Chrono) {
            for (int k = 0; k < scoreRows.size(); ++k) {
                final ScoreRow row = scoreRows.get(k);
                final int count = row.shooter.countsFor(stage, match)[1];
                final ScoreEntry entry = new ChronoEntry(stageNumber, row.shooter.getKey(), k + 1, count, row.result);
                results.put(row.shooter.getKey(), entry);
            }
            return;
        }
        // For some score types maxScore reads the first row's maxValue, so the result depends on
        // row order.
        final double maxScore = maxScore(match, stage, scoreRows);
        double reference = 0.0;
        // The reference starts as the first row's hit factor, which is the row given place 1; any
        // other match type starts from 0.0.
        if (match.type == MatchType.USPSA_Pistol && !scoreRows.isEmpty()) {
            reference = scoreRows.get(0).hitFactor;
        }
        // For raw-points and pro-am stages, the perfect score is timePlusCap when it is nonzero
        // and otherwise the truncated maximum (cap 0 and max 120.5 give 120); every other type
        // uses pistolScore.
        final int perfectScore = (type == ScoreType.ScoreType_RawPoints || type == ScoreType.ScoreType_ProAm) ? ((stage.timePlusCap == 0) ? ((int) maxScore) : stage.timePlusCap) : stage.pistolScore;
        final boolean hasExpectedScores = !passingScores.isEmpty();
        for (int u = 0; u < scoreRows.size(); ++u) {
            final ScoreRow row = scoreRows.get(u);
            final int totalPoints = (row.result == null) ? 0 : row.result.totalPoints;
            Double passThreshold = null;
            if (hasExpectedScores) {
                final String classifierKey = ClassifierCatalog.classifierKey(match.type, stage.customName, row.shooter.name);
                passThreshold = passingScores.get(classifierKey);
                // A positive passing score replaces the reference for this and the following rows
                if (!bigReport && passThreshold != null && passThreshold > 0.0) {
                    reference = passThreshold;
                }
            }
            // The rank slot receives the perfect score when the result is missing, disqualified or
            // has a completionState other than 1, and 0 otherwise; bonus gets totalPoints,
            // rawScore gets maxScore and penaltyValue gets the current reference.
            final ScoreEntry entry2 = new ComputedEntry(stageNumber, row.shooter.getKey(), u + 1, row.percent, row.score, (row.result == null || row.result.disqualified || row.result.completionState != 1) ? perfectScore : 0, row.hitFactor, 0.0, perfectScore, totalPoints, maxScore, reference, row.shooter.countsFor(stage, match)[1], row.result);
            // A classifier percent is computed only for a completed result with a positive hit
            // factor and a positive passing score. For example, hit factor 6.0 against a passing
            // score of 8.0 gives 75.0, which percentToClass maps to "B" because 75 is not strictly
            // above 75.
            if (row.result != null && row.result.hitFactor > 0.0 && row.result.completionState == 1 && passThreshold != null && passThreshold > 0.0) {
                entry2.percent = NumberFormatter.roundToTwoDecimals(row.result.hitFactor * 100.0 / passThreshold.doubleValue());
                // The percent is capped at 100 so that a hit factor above the passing score still
                // maps to the top class.
                if (entry2.percent > 100.0) {
                    entry2.percent = 100.0;
                }
                entry2.classLabel = percentToClass(entry2.percent);
            }
            results.put(row.shooter.getKey(), entry2);
        }
    }

    /**
     * Ranks shooters with ResultsHtml.sortAndRank for one division or a combined filter. It writes
     * a PlainEntry summary into results[0] and, unless bigReport is set, one PlainEntry per
     * unflagged stage into results[stageIndex + 1]. Those map indexes ignore stageOffset, while
     * the entries' stage index includes it. Callers pass includeThisStageOnly as bigReport, so the
     * results list needs stage maps only when bigReport is false.
     */
    public static void fillCombinedScores(final ArrayList<HashMap<String, ScoreEntry>> results, final Match match, final ArrayList<Stage> stages, final LinkedHashSet<String> divisionFilter, final boolean useExtraScores, final boolean bigReport, final String division, final Map<String, Double> passingScores, final int stageOffset) {
        final ArrayList<CompetitorScore> combinedScores = new ArrayList<CompetitorScore>();
        final ArrayList<CompetitorScore> validScores = new ArrayList<CompetitorScore>();
        final ArrayList<HashMap<String, StageCompetitorScore>> stageScoreMaps = new ArrayList<HashMap<String, StageCompetitorScore>>();
        for (int i = 0; i < stages.size(); ++i) {
            stageScoreMaps.add(new HashMap<String, StageCompetitorScore>());
        }
        ResultsHtml.sortAndRank(match, stages, combinedScores, validScores, stageScoreMaps, -1, divisionFilter, division, null);
        final HashMap<String, ScoreEntry> overallResults = results.get(0);
        final HashSet<String> selectedDivisions = match.getClassifierCodes();
        // Caches the summed passing score per shooter name for the length of this call, so
        // shooters who share a name compute it only once.
        final HashMap<String, Double> classThresholdCache = new HashMap<String, Double>();
        final boolean hasExpectedScores = !passingScores.isEmpty();
        for (int j = 0; j < combinedScores.size(); ++j) {
            final CompetitorScore shooterScore = combinedScores.get(j);
            final Shooter shooter = shooterScore.competitor;
            final String shooterKey = shooter.getKey();
            double totalExpectedScore = 0.0;
            if (hasExpectedScores) {
                if (classThresholdCache.containsKey(shooter.name)) {
                    totalExpectedScore = classThresholdCache.get(shooter.name);
                } else {
                    totalExpectedScore = sumPercents(passingScores, selectedDivisions, match.type, shooter.name);
                    classThresholdCache.put(shooter.name, totalExpectedScore);
                }
            }
            // PlainEntry receives valid as finished, rank+1 as place, the percent as
            // percentOfLeader, the time as penalty and NaN as rawScore; the shooter's penalty
            // value goes into the shot-count slot.
            final ScoreEntry summaryEntry = new PlainEntry(-1, shooterKey, shooterScore.valid, shooterScore.rank + 1, shooterScore.percent, shooterScore.time, Double.NaN, shooterScore.penalty, null);
            if (bigReport) {
                // The summary percent is set only when the number of classifier codes equals the
                // number of stages. For example, passing scores summing to 30.0 and a time of 40.0
                // give 75.0.
                if (totalExpectedScore > 0.0 && selectedDivisions.size() == stages.size() && shooterScore.valid) {
                    summaryEntry.percent = totalExpectedScore / shooterScore.time * 100.0;
                    summaryEntry.classLabel = percentToClass(summaryEntry.percent);
                }
            }
            else {
                double validTimeSum = 0.0;
                for (int stageIndex = 0; stageIndex < stages.size(); ++stageIndex) {
                    final Stage stage = stages.get(stageIndex);
                    // Flagged stages get no entry, so their result maps remain empty for this
                    // shooter.
                    if (!stage.flagged) {
                        final CompetitorScore score = stageScoreMaps.get(stageIndex).get(shooterKey);
                        if (score == null) {
                            continue;
                        }
                        // rawScore starts as the stage leader's time and is replaced by the
                        // passing score below when one exists; the stage penalty again fills the
                        // shot-count slot.
                        final ScoreEntry stageEntry = new PlainEntry(stageIndex + stageOffset, shooterKey, score.valid, score.rank + 1, score.percent, score.time, score.leaderTime, score.penalty, stage.scorecards.get(shooterKey));
                        if (hasExpectedScores) {
                            final String key = ClassifierCatalog.classifierKey(match.type, stage.customName, shooter.name);
                            final Double threshold = passingScores.get(key);
                            if (threshold != null && threshold > 0.0) {
                                stageEntry.rawScore = threshold;
                                if (score.time > 0.0 && score.valid) {
                                    // The percent is time-based, so a faster time gives a higher
                                    // percent. A passing score of 20.0 and a time of 25.0 give
                                    // 80.0, which maps to "A"; unlike fillScores, this percent is
                                    // not capped at 100.
                                    stageEntry.percent = threshold / score.time * 100.0;
                                    stageEntry.classLabel = percentToClass(stageEntry.percent);
                                    // Only stages that had both a positive passing score and a
                                    // valid positive time add to the time total used for the
                                    // summary percent.
                                    validTimeSum += score.time;
                                }
                            }
                        }
                        results.get(stageIndex + 1).put(shooterKey, stageEntry);
                    }
                }
                // The summary uses the total passing score divided by the summed qualifying times.
                // It requires a positive total, because a division with no classifier entries sums
                // to 0.
                if (totalExpectedScore > 0.0 && selectedDivisions.size() == stages.size() && validTimeSum > 0.0 && shooterScore.valid) {
                    summaryEntry.percent = totalExpectedScore / validTimeSum * 100.0;
                    summaryEntry.classLabel = percentToClass(summaryEntry.percent);
                }
            }
            overallResults.put(shooterKey, summaryEntry);
        }
        // This re-ranking runs over every map in results, the overall one included, and replaces
        // the places set above. It runs only for a combined division with passing scores.
        if (useExtraScores && hasExpectedScores && divisionFilter != null && !results.isEmpty()) {
            for (int u = 0; u < results.size(); ++u) {
                final ArrayList<ScoreEntry> rankedValues = new ArrayList<ScoreEntry>(results.get(u).values());
                Collections.sort(rankedValues, ResultBuilder.BY_PERCENT);
                // percentOfLeader is rescaled against the first entry after sorting. Percents of
                // 90 and 72 become 100 and 80; if the top percent is not positive, every entry
                // gets 0.
                final double topPercent = rankedValues.isEmpty() ? 0.0 : rankedValues.get(0).percent;
                for (int rank = 0; rank < rankedValues.size(); ++rank) {
                    final ScoreEntry entry = rankedValues.get(rank);
                    entry.place = rank + 1;
                    entry.percentOfLeader = ((topPercent > 0.0) ? (entry.percent * 100.0 / topPercent) : 0.0);
                }
            }
        }
    }

    /**
     * Ranks shooters with ResultsReport.rankAndPercent. It writes a DetailedEntry summary into
     * results[0] and, unless overallOnly is set, one createEntry result per stage into
     * results[stageIndex + 1]. createEntry can return null, and that null is stored under the
     * shooter key.
     */
    public static void fillShooterScores(final ArrayList<HashMap<String, ScoreEntry>> results, final Match match, final boolean overallOnly, final ArrayList<Stage> stages, final LinkedHashSet<String> available, final String division, final Map<String, Double> passingScores, final String startUid) {
        final ArrayList<Score> scoreRows = new ArrayList<Score>();
        final ArrayList<Score> validRows = new ArrayList<Score>();
        final ArrayList<HashMap<String, Score>> rowsPerStage = new ArrayList<HashMap<String, Score>>();
        for (int i = 0; i < stages.size(); ++i) {
            rowsPerStage.add(new HashMap<String, Score>());
        }
        ResultsReport.rankAndPercent(match, scoreRows, validRows, rowsPerStage, stages, -1, available, division, null, startUid);
        final HashMap<String, ScoreEntry> overallResults = results.get(0);
        final HashSet<String> matchDivisions = match.getClassifierCodes();
        // For IDPA, the two modes exclude each other. Without all 5x5 classifier sets, overall
        // times are labelled through rankLabel; with all of them, per-stage percents are used.
        // Other match types never use points and use percents whenever passing scores exist.
        final boolean usePoints = match.type == MatchType.IDPA && !passingScores.isEmpty() && !matchDivisions.containsAll(ClassifierCatalog.idpa5x5Sets);
        final boolean usePercents = !passingScores.isEmpty() && (match.type != MatchType.IDPA || matchDivisions.containsAll(ClassifierCatalog.idpa5x5Sets));
        for (int j = 0; j < scoreRows.size(); ++j) {
            final Score scoreRow = scoreRows.get(j);
            final Shooter shooter = scoreRow.shooter;
            final String key = shooter.getKey();
            final String name = shooter.name;
            final ScoreEntry summaryEntry = new DetailedEntry(-1, key, scoreRow.valid, scoreRow.place + 1, scoreRow.percent, scoreRow.time, Double.NaN, scoreRow.totalScore, scoreRow, null);
            if (usePoints) {
                // Here percent holds the raw overall time rather than a percentage, and rankLabel
                // compares that time against per-class thresholds.
                summaryEntry.percent = scoreRow.time;
                summaryEntry.classLabel = rankLabel(summaryEntry.percent, name, passingScores);
            }
            overallResults.put(key, summaryEntry);
            if (!overallOnly) {
                for (int stageIndex = 0; stageIndex < stages.size(); ++stageIndex) {
                    final Stage stage = stages.get(stageIndex);
                    // For IDPA, only stages whose custom name is one of the 5x5 sets get a
                    // classifier label; other match types apply it to every stage.
                    final boolean applyPercent = usePercents && (match.type != MatchType.IDPA || ClassifierCatalog.idpa5x5Sets.contains(stage.customName));
                    final ScoreEntry stageEntry = createEntry(match, stage, rowsPerStage.get(stageIndex), key, name, stageIndex, applyPercent, passingScores, startUid);
                    results.get(stageIndex + 1).put(key, stageEntry);
                }
            }
        }
    }

    /**
     * rowsPerStage gets exactly one map, so stages is expected to hold a single stage, as both
     * callers arrange. stageOffset becomes the entry's stage index, and convertToPercent is false,
     * so only createEntry's ICORE branch can set a percent.
     */
    public static void fillSingleScores(final HashMap<String, ScoreEntry> results, final Match match, final ArrayList<Stage> stages, final int stageOffset, final LinkedHashSet<String> available, final String division, final Map<String, Double> passingScores, final String startUid) {
        final ArrayList<Score> scoreRows = new ArrayList<Score>();
        final ArrayList<Score> validRows = new ArrayList<Score>();
        final ArrayList<HashMap<String, Score>> rowsPerStage = new ArrayList<HashMap<String, Score>>();
        rowsPerStage.add(new HashMap<String, Score>());
        ResultsReport.rankAndPercent(match, scoreRows, validRows, rowsPerStage, stages, -1, available, division, null, startUid);
        final HashMap<String, Score> stageRows = rowsPerStage.get(0);
        for (int j = 0; j < scoreRows.size(); ++j) {
            final Shooter shooter = scoreRows.get(j).shooter;
            final String key = shooter.getKey();
            final ScoreEntry entry = createEntry(match, stages.get(0), stageRows, key, shooter.name, stageOffset, false, passingScores, startUid);
            results.put(key, entry);
        }
    }

    /**
     * Builds one map for the totals plus one per source match. In "byTime" order, percent is
     * leaderTotal / points * 100, applied only when points exceed 0.1 (leader 50, shooter 62.5
     * gives 80). Otherwise it is (points + bonus) * 100 / leaderTotal (90 + 10 over 125 gives 80).
     */
    public static ArrayList<HashMap<String, ScoreEntry>> buildMixedResults(final Match match, final ArrayList<Match> sourceMatches, final FileStore source, final boolean updateTournamentTotals, final boolean forReport, final LinkedHashSet<String> divisionFilter) {
        final ArrayList<HashMap<String, ScoreEntry>> results = new ArrayList<HashMap<String, ScoreEntry>>();
        for (int i = 0; i < sourceMatches.size() + 1; ++i) {
            results.add(new HashMap<String, ScoreEntry>());
        }
        final boolean combinedDivision = divisionFilter != null;
        // A combined division is ranked as the single division "Combined"; otherwise the match's
        // selected divisions are used.
        final ArrayList<ResultsReport2.Standing> standings = ResultsReport2.buildStandings(match, sourceMatches, source, -1, combinedDivision, divisionFilter, combinedDivision ? Collections.singleton("Combined") : match.getSelectedDivisions(), updateTournamentTotals);
        final String sortStyle = match.getOrderBy();
        final boolean timeScore = "byTime".equals(sortStyle);
        final boolean displayTime = "byPercent".equals(sortStyle);
        for (int j = 0; j < standings.size(); ++j) {
            final ResultsReport2.Standing standing = standings.get(j);
            final String name = standing.shooter.getKey();
            double percent = 0.0;
            if (timeScore) {
                if (standing.points > 0.1) {
                    percent = standing.leaderTotal / standing.points * 100.0;
                }
            } else if (standing.leaderTotal > 0.0) {
                percent = (standing.points + standing.bonus) * 100.0 / standing.leaderTotal;
            }
            // The computed percent goes into percentOfLeader, the standing's points into penalty
            // and its bonus into extraValue; place comes from the standings.
            final ScoreEntry totalEntry = new PercentEntry(-1, name, true, standing.place, percent, standing.points, 0.0, standing.bonus, displayTime);
            results.get(0).put(name, totalEntry);
            // When forReport is set, per-match maps are left empty, and the re-ranking loop below
            // then has nothing to sort.
            if (!forReport) {
                for (int s = 0; s < sourceMatches.size(); ++s) {
                    final ScoreEntry stageEntry = standing.stages[s];
                    final double stagePercent = (stageEntry == null) ? 0.0 : stageEntry.percentOfLeader;
                    // Shooters missing from a source match are placed last
                    final ScoreEntry entry = new PercentEntry(s, name, true, (stageEntry == null) ? standings.size() : stageEntry.place, stagePercent, (stageEntry == null) ? 0.0 : stageEntry.penalty, (stageEntry == null) ? 0.0 : stageEntry.rawScore, 0.0, displayTime);
                    results.get(s + 1).put(name, entry);
                }
            }
        }
        // Places in every per-match map are reassigned by percentOfLeader and then label, which
        // replaces the placeholder place given to absent shooters. The totals map keeps the places
        // from the standings.
        final PercentNameComparator comparator = new PercentNameComparator(match);
        for (int u = 0; u < sourceMatches.size(); ++u) {
            final ArrayList<ScoreEntry> rankedValues = new ArrayList<ScoreEntry>(results.get(u + 1).values());
            Collections.sort(rankedValues, comparator);
            for (int place = 0; place < rankedValues.size(); ++place) {
                rankedValues.get(place).place = place + 1;
            }
        }
        return results;
    }

    /**
     * Map 0 comes from buildStageScores with stage -1. After that, one map is added per unflagged
     * stage, so map indexes drift from stage index + 1 whenever a stage is flagged. The
     * groupedRows map is shared by every buildStageScores call and collects rows across them.
     */
    public static ArrayList<HashMap<String, ScoreEntry>> buildCombinedResults(final Match match, final LinkedHashSet<String> divisionFilter, final boolean hideMostPoints, final boolean useExtraScores, final boolean includeThisStageOnly, final Map<String, Double> passingScores, final String startUid) {
        final LinkedHashMap<String, LinkedHashMap<Integer, ArrayList<ScoreRow>>> groupedRows = new LinkedHashMap<String, LinkedHashMap<Integer, ArrayList<ScoreRow>>>();
        final ArrayList<HashMap<String, ScoreEntry>> results = new ArrayList<HashMap<String, ScoreEntry>>();
        final HashMap<String, ScoreEntry> matchResults = buildStageScores(match, -1, null, divisionFilter, hideMostPoints, useExtraScores, groupedRows, passingScores, startUid);
        results.add(matchResults);
        if (!includeThisStageOnly) {
            final ArrayList<Stage> stages = match.getStages();
            for (int i = 0; i < stages.size(); ++i) {
                final Stage stage = stages.get(i);
                if (!stage.flagged) {
                    if (stage.scoreType == ScoreType.ScoreType_TimePlusCustom || stage.scoreType == ScoreType.ScoreType_SteelChallenge) {
                        final ArrayList<Stage> singleStageList = new ArrayList<Stage>();
                        singleStageList.add(stage);
                        // includeThisStageOnly is always false in this branch, so the returned
                        // list has the totals map plus one stage map, and index 1 exists; passing
                        // scores are not applied to these stages.
                        final ArrayList<HashMap<String, ScoreEntry>> stageMaps = buildSteelChallengeResults(match, divisionFilter, useExtraScores, includeThisStageOnly, ResultBuilder.NO_PASSING_SCORES, singleStageList, i);
                        results.add(stageMaps.get(1));
                    }
                    else if (stage.scoreType == ScoreType.ScoreType_TimePlus) {
                        final ArrayList<Stage> singleStageList = new ArrayList<Stage>();
                        singleStageList.add(stage);
                        final HashMap<String, ScoreEntry> stageData = new HashMap<String, ScoreEntry>();
                        if (divisionFilter != null) {
                            fillSingleScores(stageData, match, singleStageList, i, divisionFilter, null, passingScores, startUid);
                        }
                        else {
                            // Each division writes into the same stageData map, keyed by shooter
                            // key, so the last division that produces an entry for a key wins.
                            final LinkedHashSet<String> shooterDivisions = match.getNames(false);
                            for (final String curDivision : shooterDivisions) {
                                fillSingleScores(stageData, match, singleStageList, i, null, curDivision, passingScores, startUid);
                            }
                        }
                        results.add(stageData);
                    }
                    else {
                        results.add(buildStageScores(match, i, stage, divisionFilter, hideMostPoints, useExtraScores, groupedRows, passingScores, startUid));
                    }
                }
            }
        }
        return results;
    }

    /**
     * ReportWriter.buildRows groups sorted rows by division name. With a filter, only the
     * "Combined" list is used, and an empty map is returned if it is missing. Without a filter,
     * all divisions are written into one map. hideMostPoints becomes fillScores' lightReport and
     * useEveryoneScores its bigReport.
     */
    public static HashMap<String, ScoreEntry> buildStageScores(final Match match, final int stage, final Stage stageDivision, final LinkedHashSet<String> divisionFilter, final boolean hideMostPoints, final boolean useEveryoneScores, final LinkedHashMap<String, LinkedHashMap<Integer, ArrayList<ScoreRow>>> groupedRows, final Map<String, Double> passingScores, final String startUid) {
        final LinkedHashMap<String, ArrayList<ScoreRow>> sortedRows = new LinkedHashMap<String, ArrayList<ScoreRow>>();
        ReportWriter.buildRows(match, sortedRows, new LinkedHashMap<>(), groupedRows, stage, divisionFilter, null, useEveryoneScores, startUid);
        final HashMap<String, ScoreEntry> stageResults = new HashMap<String, ScoreEntry>();
        if (divisionFilter != null) {
            final ArrayList<ScoreRow> stageRows = sortedRows.get("Combined");
            if (stageRows != null) {
                fillScores(stageResults, match, stage, stageDivision, stageRows, hideMostPoints, useEveryoneScores, passingScores);
            }
        }
        else {
            for (final Map.Entry<String, ArrayList<ScoreRow>> divisionRows : sortedRows.entrySet()) {
                fillScores(stageResults, match, stage, stageDivision, divisionRows.getValue(), hideMostPoints, useEveryoneScores, passingScores);
            }
        }
        return stageResults;
    }

    /**
     * The order of checks decides the builder: Mixed, then Combined, then plain Time_Plus_Points,
     * then timed types, then the rest. For Combined matches, totals come from buildMixedResults
     * with forReport set, so only map 0 is filled. Map 0 of the stage results is then replaced by
     * those totals.
     */
    public static ArrayList<HashMap<String, ScoreEntry>> buildResults(final Match match, final FileStore source, final LinkedHashSet<String> divisionFilter, final boolean plainReport, final boolean useEveryoneScores, final boolean overallOnly, final Map<String, Double> passingScores, final String startUid) {
        if (match.type == MatchType.Mixed) {
            final ArrayList<Match> sourceMatches = match.loadMixedMatches(source);
            return buildMixedResults(match, sourceMatches, source, useEveryoneScores, overallOnly, divisionFilter);
        }
        if (match.type == MatchType.Combined) {
            final ArrayList<HashMap<String, ScoreEntry>> totals = buildMixedResults(match, match.getCombinedMatches(), source, false, true, divisionFilter);
            if (overallOnly) {
                return totals;
            }
            final ArrayList<HashMap<String, ScoreEntry>> stageResults = buildCombinedResults(match, divisionFilter, false, useEveryoneScores, overallOnly, passingScores, startUid);
            stageResults.set(0, totals.get(0));
            return stageResults;
        }
        if (match.type == MatchType.Time_Plus_Points && plainReport) {
            return buildPlainResults(match, divisionFilter, overallOnly, passingScores, startUid);
        }
        if (match.type.timed) {
            if (match.type == MatchType.Steel_Challenge) {
                return buildSteelChallengeResults(match, divisionFilter, useEveryoneScores, overallOnly, passingScores, match.getStages(), 0);
            }
            return buildPlainResults(match, divisionFilter, overallOnly, passingScores, startUid);
        }
        else {
            // PRS, PROAM and NRA matches always use the combined builder; plainReport is ignored
            // for them.
            if (match.type != MatchType.PRS && match.type != MatchType.PROAM && match.type != MatchType.NRA) {
                return plainReport ? buildPlainResults(match, divisionFilter, overallOnly, passingScores, startUid) : buildCombinedResults(match, divisionFilter, false, useEveryoneScores, overallOnly, passingScores, startUid);
            }
            return buildCombinedResults(match, divisionFilter, false, useEveryoneScores, overallOnly, passingScores, startUid);
        }
    }

    /**
     * Creates map 0 and, unless includeThisStageOnly is set, one map per stage.
     * includeThisStageOnly is passed on as fillCombinedScores' bigReport, so stage maps are
     * written only when they were created. stageOffset sets the stage index stored in each entry.
     */
    public static ArrayList<HashMap<String, ScoreEntry>> buildSteelChallengeResults(final Match match, final LinkedHashSet<String> divisionFilter, final boolean useExtraScores, final boolean includeThisStageOnly, final Map<String, Double> passingScores, final ArrayList<Stage> stages, final int stageOffset) {
        final ArrayList<HashMap<String, ScoreEntry>> results = new ArrayList<HashMap<String, ScoreEntry>>();
        results.add(new HashMap<String, ScoreEntry>());
        if (!includeThisStageOnly) {
            for (int i = 0; i < stages.size(); ++i) {
                results.add(new HashMap<String, ScoreEntry>());
            }
        }
        if (divisionFilter != null) {
            fillCombinedScores(results, match, stages, divisionFilter, useExtraScores, includeThisStageOnly, null, passingScores, stageOffset);
        }
        else {
            final LinkedHashSet<String> shooterDivisions = match.getNames(false);
            for (final String curDivision : shooterDivisions) {
                fillCombinedScores(results, match, stages, null, useExtraScores, includeThisStageOnly, curDivision, passingScores, stageOffset);
            }
        }
        return results;
    }

    /**
     * Mirrors buildSteelChallengeResults, using fillShooterScores: it creates per-stage maps only
     * when overallOnly is false and runs once for the combined filter or once per division.
     */
    public static ArrayList<HashMap<String, ScoreEntry>> buildPlainResults(final Match match, final LinkedHashSet<String> divisionFilter, final boolean overallOnly, final Map<String, Double> passingScores, final String startUid) {
        final ArrayList<Stage> stages = match.getStages();
        final ArrayList<HashMap<String, ScoreEntry>> results = new ArrayList<HashMap<String, ScoreEntry>>();
        results.add(new HashMap<String, ScoreEntry>());
        if (!overallOnly) {
            for (int i = 0; i < stages.size(); ++i) {
                results.add(new HashMap<String, ScoreEntry>());
            }
        }
        if (divisionFilter != null) {
            fillShooterScores(results, match, overallOnly, stages, divisionFilter, null, passingScores, startUid);
        }
        else {
            final LinkedHashSet<String> shooterDivisions = match.getNames(false);
            for (final String curDivision : shooterDivisions) {
                fillShooterScores(results, match, overallOnly, stages, null, curDivision, passingScores, startUid);
            }
        }
        return results;
    }

    /**
     * Adds the passing score for each code in divisions; codes with no entry add nothing, and an
     * empty set returns 0.0, which callers treat as having no summary percent.
     */
    public static double sumPercents(final Map<String, Double> passingScores, final HashSet<String> divisions, final MatchType type, final String shooterName) {
        double sum = 0.0;
        for (final String divisionName : divisions) {
            final String key = ClassifierCatalog.classifierKey(type, divisionName, shooterName);
            final Double percent = passingScores.get(key);
            if (percent != null) {
                sum += percent;
            }
        }
        return sum;
    }

    /**
     * Lower scores rank higher here: the first class, from MA down to MM, whose threshold is
     * strictly greater than the score is returned. A score of 18 against an MA threshold of 20
     * gives "MA"; if no threshold matches, the result is "NV".
     */
    public static String rankLabel(final double score, final String name, final Map<String, Double> passingScores) {
        if (meetsClassThreshold(score, name, passingScores, "MA")) {
            return "MA";
        }
        if (meetsClassThreshold(score, name, passingScores, "EX")) {
            return "EX";
        }
        if (meetsClassThreshold(score, name, passingScores, "SS")) {
            return "SS";
        }
        if (meetsClassThreshold(score, name, passingScores, "MM")) {
            return "MM";
        }
        return "NV";
    }

    /**
     * Uses a strict comparison, so exactly 95.0 gives "M" rather than "GM". A score of 40 or less,
     * or NaN, gives "D".
     */
    public static String percentToClass(final double score) {
        for (final Map.Entry<Double, String> it : ResultBuilder.classThresholds.entrySet()) {
            if (score > it.getKey()) {
                return it.getValue();
            }
        }
        return "D";
    }

    /**
     * Chooses the stage maximum by score type. Time-plus stages use timePlusCap in timeMode 0 and
     * otherwise the first row's maxValue. Precision rifle sums the bonus of unscored targets, and
     * shots-limited doubles shotCount (10 gives 20). Raw points uses a nonzero cap and otherwise
     * the first row's maxValue. NRA action and pro-am use the first row's maxValue. USPSA pistol
     * falls back to pistolScore, and anything else returns 0.0.
     */
    public static double maxScore(final Match validShooters, final Stage peeps, final ArrayList<ScoreRow> matchStages) {
        double score = 0.0;
        final ScoreType type = peeps.scoreType;
        if (type == ScoreType.ScoreType_TimePlus || type == ScoreType.ScoreType_TimePlus_UPL) {
            if (peeps.timeMode == 0) {
                score = peeps.timePlusCap;
            }
            else if (!matchStages.isEmpty()) {
                score = matchStages.get(0).maxValue;
            }
        }
        else if (type == ScoreType.ScoreType_PrsPrecisionRifle) {
            for (int i = 0; i < peeps.targets.size(); ++i) {
                final StageScore action = peeps.targets.get(i);
                if (!action.scored) {
                    score += action.bonus;
                }
            }
        }
        else if (type == ScoreType.ScoreType_PrsShotsLimited) {
            score = peeps.shotCount * 2;
        }
        else if (type == ScoreType.ScoreType_RawPoints) {
            // A cap of 0 defers to the first row's maxValue, or returns 0.0 when there are no
            // rows.
            final int reentry = peeps.timePlusCap;
            if (reentry == 0) {
                if (matchStages.isEmpty()) {
                    return score;
                }
                return matchStages.get(0).maxValue;
            }
            else {
                score = reentry;
            }
        }
        else if (type == ScoreType.ScoreType_NraAction || type == ScoreType.ScoreType_ProAm) {
            if (matchStages.isEmpty()) {
                return score;
            }
            return matchStages.get(0).maxValue;
        }
        else if (validShooters.type == MatchType.USPSA_Pistol) {
            score = peeps.pistolScore;
        }
        return score;
    }

    /**
     * Returns null for a flagged stage, a shooter with no ranked row, or a missing scorecard. It
     * also returns null for a scorecard whose uid does not sort before startUid; a null startUid
     * lets every scorecard through. Chrono stages return a ChronoEntry that uses totalScore as the
     * count. Otherwise it returns a DetailedEntry, optionally labelled from passing scores.
     */
    public static ScoreEntry createEntry(final Match data, final Stage stageShooters, final HashMap<String, Score> stageDivision, final String shooterKey, final String shooterName, final int stage, final boolean convertToPercent, final Map<String, Double> passingScores, final String startUid) {
        if (stageShooters.flagged) {
            return null;
        }
        final Score shooterRow = stageDivision.get(shooterKey);
        if (shooterRow == null) {
            return null;
        }
        final StageResult sourceRow = stageShooters.scorecards.get(shooterKey);
        // Only scorecards whose uid sorts before startUid are counted
        if (sourceRow == null || (startUid != null && startUid.compareTo(sourceRow.uid) <= 0)) {
            return null;
        }
        if (stageShooters.scoreType == ScoreType.ScoreType_Chrono) {
            return new ChronoEntry(stage, shooterKey, shooterRow.place + 1, shooterRow.totalScore, sourceRow);
        }
        final boolean valid = shooterRow.valid;
        // A stage-disqualified shooter is placed last, at the map's size (12 rows give place 12),
        // and gets a percent of 0.
        final int newPlace = shooterRow.sdq ? stageDivision.size() : (shooterRow.place + 1);
        final double percent = shooterRow.sdq ? 0.0 : shooterRow.percent;
        final double penalty = shooterRow.time;
        // For USPSA pistol, rawScore is the row's time minus its penalty; every other type stores
        // the stage leader's time.
        final double rawScore = (data.type == MatchType.USPSA_Pistol) ? (shooterRow.time - shooterRow.penalty) : shooterRow.leaderTime;
        final int count = shooterRow.totalScore;
        final ScoreEntry result = new DetailedEntry(stage, shooterKey, valid, newPlace, percent, penalty, rawScore, count, shooterRow, sourceRow);
        if (!passingScores.isEmpty()) {
            // The rank label needs a positive scorecard time and convertToPercent; for ICORE
            // matches, the percent-based label below replaces it.
            if (sourceRow.timeValue > 0.0 && convertToPercent) {
                result.classLabel = rankLabel(sourceRow.timeValue, shooterName, passingScores);
            }
            if (shooterRow.time > 0.0 && shooterRow.valid && data.type == MatchType.ICORE) {
                final String key = ClassifierCatalog.classifierKey(data.type, stageShooters.customName, shooterName);
                final Double not = passingScores.get(key);
                if (not != null && not > 0.0) {
                    // A passing score of 30.0 and a time of 40.0 give 75.0, which maps to "B";
                    // times faster than the passing score are capped at 100.
                    result.percent = not / shooterRow.time * 100.0;
                    if (result.percent > 100.0) {
                        result.percent = 100.0;
                    }
                    result.classLabel = percentToClass(result.percent);
                }
            }
        }
        return result;
    }

    /**
     * Always builds the key with the IDPA match type and the class code in the division slot. It
     * returns true only when a threshold exists and the score is strictly below it, so a score of
     * 20 against a threshold of 20 does not qualify.
     */
    public static boolean meetsClassThreshold(final double score, final String name, final Map<String, Double> passingScores, final String classification) {
        final String key = ClassifierCatalog.classifierKey(MatchType.IDPA, classification, name);
        final Double not = passingScores.get(key);
        return not != null && score < not;
    }
}
