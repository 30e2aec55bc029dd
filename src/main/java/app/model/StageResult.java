/*
 * Holds one shooter's scorecard for one stage. It keeps raw entries (basic hit counts, packed
 * per-target shots, shot codes, string times, zone counts and keyed text fields) and the totals
 * derived from them: timeValue, points, hitFactor and completionState. recalculate is the central
 * step. It fits the basic counts to the stage, resizes the per-target and per-string arrays,
 * derives time, points and hit factor for the stage's score type, and finally sets completionState
 * through computeCompletion. The build*Rows methods read these fields, derived ones included, to
 * produce ResultNode rows for display. The add*Hit and moveShotTo* edits change only raw entries,
 * so a later recalculate is needed to bring the totals up to date.
 */
package app.model;

import app.util.ArrayUtils;
import app.util.NumberFormatter;
import app.util.StringUtils;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

/**
 * Stores the results of a shooter on a single stage.
 */
public class StageResult implements Serializable {
	/**
	 * Orders results by their unique identifier, in descending order.
	 */
	public static final Comparator<StageResult> NAME_ORDER = new NameComparator();

	/**
	 * Scoring time (also referred to as "normalized" time).
	 */
	public double timeValue;
	/**
	 * Hit factor (final score divided by scoring time).
	 */
	public double hitFactor;
	/**
	 * Penalty points, stored as a negative value.
	 */
	public int penaltyPoints;
	/**
	 * Score before penalties are calculated.
	 */
	public int totalPoints;
	/**
	 * A points-based final score.
	 */
	public int finalScore;
	/**
	 * Completion status: 0 incomplete, 1 complete, 2 excess shots, 3 lacks time(s).
	 */
	public int completionState;
	/**
	 * A list of times.
	 */
	public double[] times;
	/**
	 * Unique identifier of this result, a creation timestamp.
	 */
	public String uid;
	/**
	 * Identifier of the shooter.
	 */
	public String name;

	/**
	 * hitsFirst, hitsSecond and hitsFourth act as one pool. init puts all of stage.position in
	 * hitsFirst, recalculate fits the counts back to stage.position, and each add*Hit method moves
	 * a single unit between them, so their sum does not change. hitsThird sits outside that pool.
	 */
	public int hitsFirst;
	public int hitsSecond;
	public int hitsThird;
	public int hitsFourth;
	/**
	 * Procedural count. In the Comstock family each one costs division.maxRounds points. In Time
	 * Plus UPL each one adds the "Procedural Penalty" option to the time. splitFieldCounts reports
	 * it as the primary count when no categories exist.
	 */
	public int procedurals;
	/**
	 * Each one takes 5 points off the Comstock-family score in recalculate.
	 */
	public int otsCount;
	/**
	 * Extra deduction from the Comstock-family score. It is taken as points, or as a percentage of
	 * the raw score when apenPercent is set.
	 */
	public int apenValue;
	/**
	 * APEN percent vs set value
	 */
	public boolean apenPercent = false;
	/**
	 * Named counts kept in insertion order, which the splitting helpers depend on. init replaces
	 * the map with an empty one and copyFrom copies it into a new map.
	 */
	public LinkedHashMap<String, Integer> fieldCounts;
	// ipsc2 scoring options
	public long[] packedShots;
	/**
	 * Outer index is the stage's secondary target and inner index is that target's TargetZone
	 * item. Pro-Am and NRA Action scoring multiply each count by the item's points.
	 */
	public int[][] hitCounts;
	/**
	 * IPSC2 A,B,C,D,M,NS,NPM counts
	 */
	public int hitsA;
	public int hitsB;
	public int hitsC;
	public int hitsD;
	public int hitsM;
	public int hitsNs;
	public int hitsNpm;
	/**
	 * Counts per penalty item.
	 */
	public int[] zoneMisses = null;
	/**
	 * Counts per scoring item.
	 */
	public int[] zoneHits = null;
	/**
	 * One row per string and one column per match.bonuses item. The weighted total of a row is
	 * subtracted from that string's time.
	 */
	public int[][] missesByTarget = null;
	/**
	 * One row per string and one column per match.penalties item. The weighted total of a row is
	 * added to that string's time. recalculate grows both arrays to at least one row per string
	 * for the steel types.
	 */
	public int[][] hitsByTarget = null;
	/**
	 * Per-shot codes (IDPA, PRS shots limited).
	 */
	public int[] shotCodes = null;
	/**
	 * Stage disqualification; the time becomes the stage's set value, or 5 minutes.
	 */
	public boolean sdq = false;
	/**
	 * Free text. copyFrom copies it and sameResult ignores it.
	 */
	public String comment = null;
	/**
	 * This is a flag for "excluding" a result from final scores.
	 */
	public boolean disqualified = false;
	/**
	 * For raw points and Pro-Am, whether the result counts as complete.
	 */
	public boolean extraFlag = false;
	/**
	 * Chrono data. Its weights give getTotalTime its maximum and its scores feed the factors.
	 * copyFrom builds a new ChronoCalculator from the source's instead of sharing the source's
	 * object.
	 */
	public ChronoCalculator stageInfo = null;
	/**
	 * sameResult compares both tag lists with List.equals, so order matters and a null list
	 * differs from an empty one.
	 */
	public ArrayList<String> tags;
	public ArrayList<String> altTags;
	public String deviceName;
	public String deviceId;
	/**
	 * Other results for this scorecard. The set's comparator is fixed by whichever of addAll
	 * (HISTORY_ORDER) or addResult (NAME_ORDER) creates the set first. Both comparators read only
	 * uid, so two results with the same uid take a single place in the set.
	 */
	public TreeSet<StageResult> sortedResults;
	/**
	 * Keyed fields such as the "string<n>" time lists and "ro". A later put with the same key
	 * replaces the earlier pair.
	 */
	public HashMap<String, TimedPair> fieldMap;
	public boolean marked = false;
	/**
	 * When set, computeCompletion reports the result complete whatever its entries are. sameResult
	 * compares this flag, but copyFrom does not copy it, and copyFrom does not copy marked either.
	 */
	public boolean noScoring = false;
	/** The versions of a scorecard, oldest first (uids are timestamps). */
	public static final Comparator<StageResult> HISTORY_ORDER = new Comparator<StageResult>() {
		@Override
		public int compare(StageResult a, StageResult b) {
			return StringUtils.compareNullable(a.uid, b.uid);
		}
	};

	/**
	 * A null set is ignored. The elements themselves are added, not copies as in addResult, so
	 * later changes to them show through the set.
	 */
	public void addAll(TreeSet<StageResult> results) {
		if (results == null) return;
		if (sortedResults == null) sortedResults = new TreeSet<>(HISTORY_ORDER);
		sortedResults.addAll(results);
	}

	/** How many saved versions this scorecard has. */
	public int countCompleted() {
		// Counts every stored version whatever its state. countComplete, by contrast, counts only
		// those with completionState 1.
		return sortedResults == null ? 0 : sortedResults.size();
	}

	/** The field counts split in two: {before index, from index on}. */
	public int[] splitByScoring(int index, LinkedHashMap<String, Integer> counts) {
		// Values are taken in the map's insertion order. The first index values go to [0] and the
		// rest to [1], and a null value counts as 0. Example: index 2 with counts {x=1, y=2, z=3}
		// gives {3, 3}, while index 0 puts everything in [1]. counts must not be null.
		int[] result = new int[2];
		int i = 0;
		for (Integer n : counts.values()) {
			// i++ < index compares before it increments, so the value at position index is the
			// first one to land in [1].
			result[i++ < index ? 0 : 1] += n == null ? 0 : n;
		}
		return result;
	}

	/** The counts split in two: {of procedurals not flagged, of flagged (warning) ones}. */
	public int[] splitByScoring(LinkedHashMap<String, Attribute> procedurals, LinkedHashMap<String, Integer> counts) {
		// A count whose key maps to a flagged Attribute goes to [1]. Keys missing from
		// procedurals, a null procedurals map and unflagged attributes all go to [0]. Example:
		// counts {a=2, b=1} with only b flagged give {2, 1}. A null counts map gives {0, 0}.
		int[] result = new int[2];
		if (counts == null) return result;
		for (Map.Entry<String, Integer> e : counts.entrySet()) {
			Attribute a = procedurals == null ? null : procedurals.get(e.getKey());
			result[a != null && a.flagged ? 1 : 0] += e.getValue() == null ? 0 : e.getValue();
		}
		return result;
	}

	/**
	 * Same as putField but without its null check. pair.key is read directly, so pair must not be
	 * null.
	 */
	public void addMetadata(TimedPair pair) {
		if (fieldMap == null) fieldMap = new HashMap<>();
		fieldMap.put(pair.key, pair);
	}

	public StageResult() {
	}

	/**
	 * A null source leaves every field at its default, so the result then has no uid and no name.
	 */
	public StageResult(StageResult source) {
		if (null != source) {
			copyFrom(source);
		}
	}

	/**
	 * Copies the source result, or starts an empty result for the shooter if there is none.
	 */
	public StageResult(StageResult source, String resultKey, Stage stage) {
		// For a result that may not exist yet. The init path needs a non-null stage and stamps a
		// new uid. The copy path ignores resultKey and stage.
		if (source == null) {
			init(resultKey, stage);
		} else {
			copyFrom(source);
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only name and uid contribute, the same two fields equals compares. Scores play no part,
		// so use sameResult to compare contents.
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((uid == null) ? 0 : uid.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		// The classes must match exactly, so an instance of a subclass never equals a StageResult.
		if (other != null && getClass() == other.getClass()) {
			StageResult result = (StageResult) other;
			return StringUtils.equalsBlankAware(name, result.name) && StringUtils.equalsBlankAware(uid, result.uid);
		}
		return false;
	}

	/**
	 * Sums the penalty points of the misses and of the positive shot codes.
	 *
	 * @param penaltyLimit points per miss
	 * @param totalShots   number of shot codes to count
	 * @return the sum
	 */
	public int computeEstimatedPoints(int penaltyLimit, int totalShots) {
		// Example: penaltyLimit 5, hitsSecond 2 and codes {1, 0, 3, -1} with totalShots 4 give 10
		// + 4 = 14.
		return (penaltyLimit * hitsSecond) + sumShotCodes(totalShots);
	}

	public final int sumShotCodes(int shotLimit) {
		if (shotCodes == null) {
			return 0;
		}
		// Only the first shotLimit codes are read, and zero or negative codes are skipped. A null
		// array or a limit of zero or less gives 0.
		int count = Math.min(shotLimit, shotCodes.length);
		int total = 0;
		for (int i = 0; i < count; i++) {
			int code = shotCodes[i];
			if (code > 0) {
				total += code;
			}
		}
		return total;
	}

	public static double weightedTotal(ArrayList<ScoringItem> items, int[] counts, int sign) {
		// Pairs items and counts by index up to the shorter length. sign lets the same loop add
		// hits (1) or subtract misses (-1). Example: points {1, 2}, counts {3, 4} and sign -1 give
		// -11. Null counts give 0, but items must not be null.
		double total = 0;
		if (counts != null) {
			for (int i = 0; i < items.size() && i < counts.length; i++) {
				total += sign * items.get(i).points * counts[i];
			}
		}
		return total;
	}

	/** The counts of the penalties at [0] and of the warnings at [1]. */
	public int[] countPenalties(ArrayList<ScoringItem> items, int[] counts) {
		// Each count goes to [1] when its item has the warning flag, otherwise to [0]. Example:
		// items {penalty, warning} with counts {2, 5} give {2, 5}. Null counts give {0, 0}.
		int[] result = new int[2];
		if (counts != null) {
			for (int i = 0; i < items.size() && i < counts.length; i++) {
				result[items.get(i).warning ? 1 : 0] += counts[i];
			}
		}
		return result;
	}

	public static double weightedRow(ArrayList<ScoringItem> items, int[][] counts, int row, int sign) {
		// Works like weightedTotal on a single row. Null counts, a row index past the end or a
		// null row all give 0, so a string without entries contributes nothing.
		double total = 0;
		if (counts != null && counts.length > row && counts[row] != null) {
			for (int i = 0; i < items.size() && i < counts[row].length; i++) {
				total += sign * items.get(i).points * counts[row][i];
			}
		}
		return total;
	}

	/**
	 * Converts cumulative times into the intervals between them.
	 */
	public static double[] toIntervals(double[] cumulative) {
		// The first entry is kept as it is, and each later entry becomes its difference from the
		// previous cumulative time. Example: {1.2, 2.0, 3.5} gives {1.2, 0.8, 1.5}. An empty array
		// gives an empty array. cumulative must not be null.
		double[] intervals = new double[cumulative.length];
		if (cumulative.length > 0) {
			intervals[0] = cumulative[0];
			for (int i = 1; i < cumulative.length; i++) {
				intervals[i] = cumulative[i] - cumulative[i - 1];
			}
		}
		return intervals;
	}

	/**
	 * Builds one slot per string, capped at the stage's fixed time, and drops the worst strings.
	 */
	public static ScoreSlot[] toScoreSlots(Stage stage, double[] stringTimes, double[] hits, double[] misses) {
		if (stringTimes == null) {
			return new ScoreSlot[0];
		}
		// A fixedTime of zero or less means no cap. The three input arrays are indexed together,
		// so hits and misses need at least as many entries as stringTimes.
		double limit = stage.fixedTime;
		int count = stringTimes.length;
		ScoreSlot[] slots = new ScoreSlot[count];
		// Each slot's score is the sum of the three inputs for its string, capped at the limit.
		// Example: 9.0 + 2.0 + (-1.0) gives 10.0, or 8.0 when fixedTime is 8.
		for (int i = 0; i < count; i++) {
			ScoreSlot slot = new ScoreSlot();
			slot.index = i;
			slot.hits = stringTimes[i];
			slot.misses = hits[i];
			slot.weight = misses[i];
			double score = slot.hits + slot.misses + slot.weight;
			if (limit > 0 && score > limit) {
				score = limit;
			}
			slot.score = score;
			slots[i] = slot;
		}
		// A single string is never dropped, whatever multiplier says.
		if (count == 1) {
			return slots;
		}
		// Each of the multiplier passes drops the highest score still kept. Because the test is
		// worst <= score, a tie goes to the later slot. Since worst starts at 0, a score of 0 can
		// still be dropped but a negative score never is. Example: scores {5, 7, 6} with
		// multiplier 1 drop slot 1. With multiplier at least the count, every non-negative slot
		// ends up dropped.
		for (int drop = 0; drop < stage.multiplier; drop++) {
			double worst = 0;
			int worstIndex = -1;
			for (int i = 0; i < count; i++) {
				ScoreSlot slot = slots[i];
				if (!slot.dropped) {
					double score = slot.score;
					if (worst <= score) {
						worstIndex = i;
						worst = score;
					}
				}
			}
			if (worstIndex > -1) {
				slots[worstIndex].dropped = true;
			}
		}
		return slots;
	}

	public static double sumSlots(ScoreSlot[] slots) {
		double total;
		// A lone slot counts even if it is flagged dropped. With several slots only the kept ones
		// are summed, and an empty array gives 0. Example: {5, 7 dropped, 6} gives 11.
		if (slots.length == 1) {
			total = slots[0].score;
		} else if (slots.length > 1) {
			total = 0;
			for (int i = 0; i < slots.length; i++) {
				ScoreSlot slot = slots[i];
				if (!slot.dropped) {
					total += slot.score;
				}
			}
		} else {
			total = 0;
		}
		return total;
	}

	public static ArrayList<ResultNode> toIntervalRows(Collection<Double> values) {
		// Turns cumulative values into unlabeled rows of differences, taken in the collection's
		// iteration order. Example: {1.0, 1.5, 2.7} gives rows 1.0, 0.5 and 1.2.
		ArrayList<ResultNode> output = new ArrayList<>();
		Double previous = null;
		for (Double value : values) {
			double interval = value;
			if (previous != null) {
				interval -= previous;
			}
			output.add(new PercentRow(null, interval));
			previous = value;
		}
		return output;
	}

	/**
	 * Builds one row per split; splits after the stage time was reached are marked.
	 */
	public static ArrayList<ResultNode> buildIntervalRows(double[] intervals, double stageTime) {
		ArrayList<ResultNode> output = new ArrayList<>();
		// elapsed adds the intervals back up into the cumulative time. A row is marked over time
		// only after an earlier split has reached stageTime. The split that crosses the limit is
		// therefore not marked itself, and reaching the limit on the last split marks nothing.
		// Example: intervals {1, 1, 1, 1} with stageTime 2 mark rows 2 and 3. Intervals above 1.0
		// are also marked slow.
		double elapsed = 0;
		boolean overTime = false;
		for (int i = 0; i < intervals.length; i++) {
			double interval = intervals[i];
			output.add(new PercentRow(null, interval).markOverTime(overTime).markSlow(interval > 1.0));
			elapsed += interval;
			if (elapsed >= stageTime && i + 1 != intervals.length) {
				overTime = true;
			}
		}
		return output;
	}

	/**
	 * Builds the score rows for the stage's score type.
	 *
	 * @param match         the match
	 * @param stage         the stage
	 * @param nameKnown     whether to show rated rows for the shooter
	 * @param showAllValues whether to show zero counts
	 * @return the rows
	 */
	public ArrayList<ResultNode> buildScoreRows(Match match, Stage stage, boolean nameKnown, boolean showAllValues) {
		// Only the Comstock family and the timed types use showAllValues. For the Comstock family,
		// nameKnown selects rated rows, which need a shooter found by this result's name and come
		// back empty when none is found. Types without a case give an empty list.
		Stage.ScoreType type = stage.scoreType;
		switch (type) {
			case ScoreType_Comstock:
			case ScoreType_Comstock2:
			case ScoreType_Virginia:
			case ScoreType_Fixed:
				if (nameKnown) {
					Shooter shooter = match.findShooter(name);
					return this.buildComstockRows(stage, shooter, showAllValues);
				} else {
					return this.buildDefaultRows(stage, showAllValues);
				}
			case ScoreType_TimePlus:
			case ScoreType_TimePlus_UPL:
			case ScoreType_IDPA:
			case ScoreType_IcoreShotsUnlimited:
			case ScoreType_IcoreShotsLimited:
			case ScoreType_IcoreFixedTime:
				return this.buildTimedRows(match, stage, showAllValues);
			case ScoreType_RawPoints:
				return this.buildRawRows(match, stage);
			case ScoreType_SteelChallenge:
			case ScoreType_IcoreSteel:
			case ScoreType_TimePlusCustom:
				return this.buildSteelRows(match, stage);
			case ScoreType_PrsPrecisionRifle:
			case ScoreType_PrsShotsLimited:
				return this.buildPrsRows(match, stage);
			case ScoreType_ProAm:
			case ScoreType_NraAction:
				return buildProAmRows(match, stage);
			case ScoreType_Chrono:
				return this.buildChronoRows(match, stage);
			default:
				return new ArrayList<>();
		}
	}

	/**
	 * Returns a label for the completion state.
	 *
	 * @return A string.
	 */
	public String getCompletionLabel() {
		// The labels follow the codes computeCompletion returns. Any other value gives "Unknown".
		String output = "Unknown";
		switch (completionState) {
			case 0:
				output = "Incomplete";
				break;
			case 1:
				output = "Complete";
				break;
			case 2:
				output = "Excess Shots";
				break;
			case 3:
				output = "Lacks Time(s)";
				break;
		}
		return output;
	}

	/**
	 * Builds the split rows of all strings, separated by line breaks.
	 */
	public ArrayList<ResultNode> buildSplitRows() {
		ArrayList<ResultNode> output = new ArrayList<>();
		// Builds one block per entry in times, each read from the field "string<i>". A line-break
		// node goes before every non-empty block after index 0, and an empty block adds nothing.
		int roundCount = 0;
		if (times != null) {
			roundCount = times.length;
		}
		for (int round = 0; round < roundCount; round++) {
			ArrayList<ResultNode> roundRows = buildStageRows(roundCount, round);
			if (round > 0 && !roundRows.isEmpty()) {
				output.add(new TextNode("\n"));
			}
			output.addAll(roundRows);
		}
		return output;
	}

	/**
	 * This return a stage string in split time format.
	 */
	public ArrayList<ResultNode> buildStageRows(int roundCount, int index) {
		ArrayList<ResultNode> splitRows = new ArrayList<>();
		// Reads the cumulative times of field "string<index>" with no minimum gap, and a missing
		// field gives no rows. The rows are, in order: an "S<n>:" label when there are several
		// strings, one row per split, the split count in parentheses, the string's time when there
		// are several strings, and finally the text after ';' if any. index must fall within
		// times, because times[index] is the limit used for over-time marking.
		double[] roundEntries = this.getTimesFromField("string" + index);
		int entryCount = roundEntries.length;
		if (entryCount > 0) {
			if (roundCount > 1) {
				splitRows.add(new TextNode("S" + (index + 1) + ":", true));
			}
			double stageTime = this.times[index];
			double[] splitEntries = toIntervals(roundEntries);
			splitRows.addAll(buildIntervalRows(splitEntries, stageTime));
			String finalString = "(" + splitEntries.length + ")";
			splitRows.add(new TextNode(finalString));
			if (roundCount > 1) {
				finalString = NumberFormatter.formatTwoDecimals(stageTime);
				splitRows.add(new TextNode(finalString));
			}
			String suffix = getSuffix("string" + index);
			if (!StringUtils.isBlank(suffix)) {
				// Spaces become non-breaking spaces so the suffix is displayed on one line.
				suffix = suffix.replaceAll(" ", "\u00A0");
				splitRows.add(new TextNode(suffix).setSeverity(5));
			}
		}
		return splitRows;
	}

	/**
	 * Returns the times stored in a field, without a minimum gap.
	 *
	 * @param stringNumber the field key
	 */
	public double[] getTimesFromField(String stringNumber) {
		// With minGap 0, repeated times are kept but a time lower than the previous kept one is
		// dropped. The first time must still be at least 0.25.
		return this.parseTimes(stringNumber, 0.0);
	}

	/**
	 * Returns the total time from the chronography, or zero.
	 */
	public double getTotalTime() {
		// Gives the largest of stageInfo.weights, or 0 when there is no chrono data or the array
		// is empty. Callers treat 0 as having no value.
		if (null != stageInfo && null != stageInfo.weights && stageInfo.weights.length != 0) {
			return ArrayUtils.max(stageInfo.weights);
		} else {
			return 0;
		}
	}

	public boolean addCharlieHit(int cMax, int penalties) {
		// Moves one unit into hitsSecond, taking it from hitsFourth when that count is above 0 and
		// otherwise from hitsFirst, so the pool sum stays the same. It refuses once hitsSecond
		// reaches cMax minus penalties. Example: cMax 6, penalties 2 and hitsSecond 4 return false
		// and change nothing.
		if (hitsSecond >= cMax - penalties) {
			return false;
		}

		hitsSecond++;
		if (hitsFourth > 0) {
			hitsFourth--;
		} else {
			hitsFirst--;
		}

		return true;
	}

	public boolean addDeltaHit(int maxATargets) {
		// Moves one unit into hitsFourth, taken from hitsFirst, or from hitsSecond when hitsFirst
		// is 0. It refuses once hitsFourth reaches maxATargets and leaves the counts as they are.
		if (hitsFourth >= maxATargets) {
			return false;
		}
		hitsFourth++;
		if (hitsFirst > 0) {
			hitsFirst--;
		} else {
			hitsSecond--;
		}

		return true;
	}

	/**
	 * Adds a hit to the first count, taking it from the fourth or the second.
	 *
	 * @return true if successful.
	 */
	public boolean addAlphaHit(int aMax) {
		// The limit check runs before any change, so a false return leaves all three counts
		// untouched. Otherwise their sum stays the same.
		if (hitsFirst >= aMax) {
			return false;
		}
		hitsFirst++;
		if (hitsFourth > 0) {
			hitsFourth--;
		} else {
			hitsSecond--;
		}
		return true;
	}

	/**
	 * Returns the range officer's name, or an empty string.
	 *
	 * @param match the match
	 * @return the name
	 */
	public String describeRange(Match match) {
		// The "ro" field holds a shooter key. The key is looked up in the match and the shooter is
		// formatted as first name, comma, last name. A missing field or an unknown key gives an
		// empty string.
		String RO = getFieldValue("ro");
		if (RO != null) {
			Shooter shooter = match.findShooter(RO);
			if (null != shooter) {
				return shooter.firstName + ", " + shooter.lastName;
			}
		}
		return "";
	}

	/**
	 * Describes the chrono factors; a factor below the floor is marked with '!'.
	 */
	public String describeScores(Match match, Shooter shooter) {
		// Returns an empty string without chrono scores or without a non-zero total time. For
		// USPSA Pistol matches a single factor is built from the top-three average. Other match
		// types get one factor per positive score, separated by spaces.
		if (stageInfo == null || stageInfo.scores == null) {
			return "";
		}
		double totalTime = this.getTotalTime();
		if (totalTime == 0) {
			return "";
		}
		StringBuilder output = new StringBuilder();
		boolean first = true;
		Match.MatchType matchType = match.type;
		if (matchType == Match.MatchType.USPSA_Pistol) {
			// computeTopThreeAverage returns 0 for exactly two scores, so such a result shows
			// nothing.
			double topThree = this.computeTopThreeAverage(match);
			if (topThree > 0) {
				this.appendScore(output, match, shooter, totalTime, topThree);
			}
		} else {
			for (double time : stageInfo.scores) {
				if (time > 0) {
					if (!first) {
						output.append(" ");
					}
					this.appendScore(output, match, shooter, totalTime, time);
					first = false;
				}
			}
		}
		return output.toString();
	}

	public void appendScore(StringBuilder output, Match match, Shooter shooter, double totalTime, double score) {
		// Appends the factor in tenths, followed by '!' when stageInfo.meetsFloor rejects it for
		// this shooter and match. stageInfo must not be null.
		double factor = ChronoCalculator.calculateFactor(totalTime, score);
		output.append(NumberFormatter.toTenthsString(factor));
		if (!stageInfo.meetsFloor(factor, shooter, match)) {
			output.append('!');
		}
	}

	public Integer getFieldCount(String key) {
		// Returns null for a missing map, an empty map or an absent key, so callers must check for
		// null before unboxing.
		if (fieldCounts != null && !fieldCounts.isEmpty()) {
			return fieldCounts.get(key);
		}
		return null;
	}

	/**
	 * Splits the counts into those of primary and secondary categories.
	 */
	public int[] splitFieldCounts(LinkedHashMap<String, CountCategory> categories, LinkedHashMap<String, Integer> counts) {
		// Without categories the whole procedurals count is primary, giving {procedurals, 0}. With
		// categories, a count goes to secondary when its key's category is marked secondary, and
		// to primary otherwise, including keys that have no category. Example: {a=2, b=3} with
		// only b secondary give {2, 3}. Values are unboxed, so none may be null.
		if (categories != null && !categories.isEmpty()) {
			int primary = 0;
			int secondary = 0;
			if (counts != null) {
				for (Map.Entry<String, Integer> entry : counts.entrySet()) {
					CountCategory category = categories.get(entry.getKey());
					if (category != null && category.secondary) {
						secondary += entry.getValue().intValue();
						continue;
					}
					primary += entry.getValue().intValue();
				}
			}
			return new int[]{primary, secondary};
		}
		return new int[]{procedurals, 0};
	}

	public int countXHits(Stage stage) {
		// Walks hitCounts together with the stage's secondary targets, up to the shorter of the
		// two, and sums the counts of items named "X" or "X/10". Example: counts {4, 1} for items
		// {"X", "10"} add 4.
		int total = 0;
		if (hitCounts != null && stage.secondaryTargets != null) {
			for (int targetIndex = 0; targetIndex < hitCounts.length && targetIndex < stage.secondaryTargets.size(); targetIndex++) {
				int[] counts = hitCounts[targetIndex];
				ArrayList<TargetZone> items = stage.secondaryTargets.get(targetIndex).items;
				if (counts != null && items != null) {
					for (int itemIndex = 0; itemIndex < counts.length && itemIndex < items.size(); itemIndex++) {
						String itemName = items.get(itemIndex).name;
						if ("X".equals(itemName) || "X/10".equals(itemName)) {
							total += counts[itemIndex];
						}
					}
				}
			}
		}
		return total;
	}

	public boolean hasAltTags() {
		return (altTags != null && !altTags.isEmpty());
	}

	public boolean hasTags() {
		return (tags != null && !tags.isEmpty());
	}

	public boolean hasStrings() {
		// Returns true as soon as any "string<i>" field exists for an i below the number of times,
		// even if that field holds no parsable time.
		if (times != null) {
			for (int i = 0; i < times.length; i++) {
				if (getFieldValue("string" + i) != null) {
					return true;
				}
			}
		}

		return false;
	}

	public boolean addResults(Collection<StageResult> results) {
		// Returns true if at least one result was added. Nulls and results whose uid is already
		// present add nothing.
		boolean changed = false;
		if (results != null) {
			for (StageResult result : results) {
				changed |= addResult(result);
			}
		}
		return changed;
	}

	public int countComplete() {
		// Counts only the stored results whose completionState is 1.
		int count = 0;
		if (sortedResults != null) {
			for (StageResult result : sortedResults) {
				if (result.completionState == 1) {
					count++;
				}
			}
		}
		return count;
	}

	public boolean addResult(StageResult result) {
		// Stores a copy made with the copy constructor, so later edits to the argument do not
		// reach the set. A missing set is created with NAME_ORDER. The return value is
		// TreeSet.add's, which is false for a uid already present.
		if (result != null) {
			if (sortedResults == null) {
				sortedResults = new TreeSet<>(NAME_ORDER);
			}
			return sortedResults.add(new StageResult(result));
		}
		return false;
	}

	// ipsc2 scoring
	public boolean moveShotToCharlie(StageScore target, int shotIndex) {
		// Works on one packed entry. Slot 5 gains one unit, taken from slot 7 when slot 7 is
		// positive and otherwise from slot 1. Slot 5 is limited to target.scoringType minus
		// target.penalties. Example: scoringType 2, penalties 0 and slots {1: 2, 5: 0, 7: 0}
		// become {1: 1, 5: 1, 7: 0}. packedShots must already hold shotIndex.
		long shot = packedShots[shotIndex];
		int charliesPossible = target.scoringType - target.penalties;
		int beforeCs = PackedScoreBits.getSlot5(shot);
		if (beforeCs >= charliesPossible) {
			return false;
		}

		int alphas = PackedScoreBits.getSlot1(shot);
		int npms = PackedScoreBits.getSlot7(shot);

		beforeCs++;
		if (npms > 0) {
			npms--;
		} else {
			alphas--;
		}

		shot = PackedScoreBits.withSlot1(alphas, shot);
		shot = PackedScoreBits.withSlot5(beforeCs, shot);
		shot = PackedScoreBits.withSlot7(npms, shot);
		packedShots[shotIndex] = shot;

		return true;
	}

	public boolean moveShotToDelta(StageScore target, int shotIndex) {
		// Slot 7 gains one unit, taken from slot 1 when slot 1 is positive and otherwise from slot
		// 5, and is capped at target.penalties. A false return leaves the entry unchanged.
		long shot = packedShots[shotIndex];
		int deltasPossible = target.penalties;
		int beforeNpms = PackedScoreBits.getSlot7(shot);
		if (beforeNpms >= deltasPossible) {
			return false;
		}

		int alphas = PackedScoreBits.getSlot1(shot);
		int cs = PackedScoreBits.getSlot5(shot);

		beforeNpms++;
		if (alphas > 0) {
			alphas--;
		} else {
			cs--;
		}

		shot = PackedScoreBits.withSlot1(alphas, shot);
		shot = PackedScoreBits.withSlot5(cs, shot);
		shot = PackedScoreBits.withSlot7(beforeNpms, shot);
		packedShots[shotIndex] = shot;

		return true;
	}

	public boolean moveShotToAlpha(StageScore target, int shotIndex) {
		// Slot 1 gains one unit, up to target.scoringType, taken from slot 7 when slot 7 is
		// positive and otherwise from slot 5. Like the two methods above, it shifts units among
		// slots 1, 5 and 7 without changing their sum.
		long shot = packedShots[shotIndex];
		int alphasPossible = target.scoringType;
		int beforeAs = PackedScoreBits.getSlot1(shot);
		if (beforeAs >= alphasPossible) {
			return false;
		}

		int cs = PackedScoreBits.getSlot5(shot);
		int npms = PackedScoreBits.getSlot7(shot);

		beforeAs++;
		if (npms > 0) {
			npms--;
		} else {
			cs--;
		}

		shot = PackedScoreBits.withSlot1(beforeAs, shot);
		shot = PackedScoreBits.withSlot5(cs, shot);
		shot = PackedScoreBits.withSlot7(npms, shot);
		packedShots[shotIndex] = shot;

		return true;
	}

	public void addField(String key, String value) {
		// Wraps the value in a TimedPair, replacing any field with the same key.
		this.putField(new TimedPair(key, value));
	}

	public void putField(TimedPair field) {
		// A null field is ignored. The map is created on first use.
		if (field != null) {
			if (fieldMap == null) {
				fieldMap = new HashMap<>();
			}
			fieldMap.put(field.key, field);
		}
	}

	public void removeField(String key) {
		// Does nothing when no fields exist.
		if (fieldMap != null) {
			fieldMap.remove(key);
		}
	}

	/**
	 * Returns whether two results hold the same scores.
	 *
	 * @param left  the first result
	 * @param right the second result
	 * @param stage the stage of both results
	 * @return true if they are the same
	 */
	public static boolean sameResult(StageResult left, StageResult right, Stage stage) {
		// Two nulls are the same result. A single null is not.
		if (left == null && right == null) {
			return true;
		} else if (left == null && right != null) {
			return false;
		} else if (left != null && right == null) {
			return false;
		}

		// zone values
		if (ArrayUtils.isArrayAllNonPositive(left.zoneMisses)) {
			if (!ArrayUtils.isArrayAllNonPositive(right.zoneMisses)) {
				return false;
			}
		} else if (!ArrayUtils.intArraysEqual(left.zoneMisses, right.zoneMisses)) {
			return false;
		}
		if (ArrayUtils.isArrayAllNonPositive(left.zoneHits)) {
			if (!ArrayUtils.isArrayAllNonPositive(right.zoneHits)) {
				return false;
			}
		} else if (!ArrayUtils.intArraysEqual(left.zoneHits, right.zoneHits)) {
			return false;
		}

		// shot codes
		if (ArrayUtils.isArrayAllNonPositive(left.shotCodes)) {
			if (!ArrayUtils.isArrayAllNonPositive(right.shotCodes)) {
				return false;
			}
		} else {
			if (!ArrayUtils.intArraysPrefixEqual(left.shotCodes, right.shotCodes, stage.shotCount)) {
				return false;
			}
		}

		// per-string hits
		if (ArrayUtils.isMatrixAllNonPositive(left.hitsByTarget)) {
			if (!ArrayUtils.isMatrixAllNonPositive(right.hitsByTarget)) {
				return false;
			}
		} else if (!ArrayUtils.int2DArraysEqual(left.hitsByTarget, right.hitsByTarget)) {
			return false;
		}

		// per-string misses
		if (ArrayUtils.isMatrixAllNonPositive(left.missesByTarget)) {
			if (!ArrayUtils.isMatrixAllNonPositive(right.missesByTarget)) {
				return false;
			}
		} else if (!ArrayUtils.int2DArraysEqual(left.missesByTarget, right.missesByTarget)) {
			return false;
		}

		// A left map with a positive count is compared with Map.equals, so the right map must hold
		// the same keys with the same values.
		if (ArrayUtils.isMapAllNonPositive(left.fieldCounts)) {
			if (!ArrayUtils.isMapAllNonPositive(right.fieldCounts)) {
				return false;
			}
		} else if (!left.fieldCounts.equals(right.fieldCounts)) {
			return false;
		}

		// non-score values
		if (!left.name.equals(right.name)) {
			return false;
		} else if (!(left.hitsFirst == right.hitsFirst
				&& left.hitsSecond == right.hitsSecond
				&& left.hitsFourth == right.hitsFourth
				&& left.hitsThird == right.hitsThird
				&& left.procedurals == right.procedurals
				&& left.otsCount == right.otsCount
				&& left.apenValue == right.apenValue
				&& left.apenPercent == right.apenPercent)) {
			return false;
		}
		if (!ArrayUtils.doubleArraysEqual(left.times, right.times)) {
			return false;
		} else if (!ArrayUtils.longArraysEqual(left.packedShots, right.packedShots)) {
			return false;
		} else if (!(left.hitsA == right.hitsA
				&& left.hitsB == right.hitsB
				&& left.hitsC == right.hitsC
				&& left.hitsD == right.hitsD
				&& left.hitsM == right.hitsM
				&& left.hitsNpm == right.hitsNpm
				&& left.hitsNs == right.hitsNs
				&& left.totalPoints == right.totalPoints
				&& left.finalScore == right.finalScore
				&& left.hitFactor == right.hitFactor)) {
			return false;
		}
		// extraFlag matters only for Raw Points and Pro-Am stages, where computeCompletion reads
		// it.
		if (stage.scoreType == Stage.ScoreType.ScoreType_RawPoints || stage.scoreType == Stage.ScoreType.ScoreType_ProAm) {
			if (left.extraFlag != right.extraFlag) {
				return false;
			}
		}
		if (!(left.disqualified == right.disqualified
				&& left.noScoring == right.noScoring
				&& left.sdq == right.sdq)) {
			return false;
		}
		if (left.tags != null ? !left.tags.equals(right.tags) : right.tags != null) {
			return false;
		}
		if (left.altTags != null ? !left.altTags.equals(right.altTags) : right.altTags != null) {
			return false;
		}

		// checking chrono data
		if (left.stageInfo != null || right.stageInfo != null) {
			String leftName = ChronoCalculator.NO_LABEL;
			String rightName = ChronoCalculator.NO_LABEL;
			String leftNotes = null;
			String rightNotes = null;
			double[] leftTimes = new double[0];
			double[] rightTimes = new double[0];
			double[] leftScores = new double[0];
			double[] rightScores = new double[0];
			if (left.stageInfo != null) {
				leftTimes = left.stageInfo.weights;
				leftScores = left.stageInfo.scores;
				leftName = left.stageInfo.label;
				leftNotes = left.stageInfo.notes;
			}
			if (right.stageInfo != null) {
				rightTimes = right.stageInfo.weights;
				rightScores = right.stageInfo.scores;
				rightName = right.stageInfo.label;
				rightNotes = right.stageInfo.notes;
			}
			if (!StringUtils.equalsBlankAware(leftName, rightName)) return false;
			if (!StringUtils.equalsBlankAware(leftNotes, rightNotes)) return false;
			if (!ArrayUtils.doubleArraysEqual(leftTimes, rightTimes)) return false;
			if (!ArrayUtils.doubleArraysEqual(leftScores, rightScores)) return false;
		}

		// checking the split rows / strings
		int roundCount = stage.roundCount;
		for (int i = 0; i < roundCount; i++) {
			String keyValue = "string" + i;
			String leftValue = left.getFieldValue(keyValue);
			String rightValue = right.getFieldValue(keyValue);
			if (!StringUtils.equalsBlankAware(leftValue, rightValue)) {
				return false;
			}
		}

		return true;
	}

	public void putTimes(String listName, Collection<Double> values, String memo) {
		// Writes times in the form parseTimes reads back: each time to two decimals, joined with
		// commas, then ';' and the memo when the memo is not blank. Example: {1.5, 2.25} with memo
		// "late" store "1.50,2.25;late". An existing field with that name is replaced.
		StringBuilder target = new StringBuilder();
		boolean first = true;
		for (double time : values) {
			if (!first) target.append(',');
			target.append(NumberFormatter.formatTwoDecimals(time));
			first = false;
		}
		if (!StringUtils.isBlank(memo)) {
			target.append(';');
			target.append(memo);
		}
		this.addField(listName, target.toString());
	}

	public ScoreSlot[] buildScoreSlots(Match match, Stage stage) {
		// For each string, the hits row is weighted with match.penalties and added, and the misses
		// row is weighted with match.bonuses and subtracted. A row missing from either array
		// counts as 0. Null times give no slots.
		if (times == null) {
			return new ScoreSlot[0];
		}
		double[] hits = new double[times.length];
		double[] misses = new double[times.length];
		for (int i = 0; i < times.length; i++) {
			hits[i] = weightedRow(match.penalties, hitsByTarget, i, 1);
			misses[i] = weightedRow(match.bonuses, missesByTarget, i, -1);
		}
		return toScoreSlots(stage, times, hits, misses);
	}

	/**
	 * This calculates the actual string array for a steel results stage.
	 *
	 * @param match the match
	 * @param stage the stage
	 */
	public ArrayList<ResultNode> buildSteelRows(Match match, Stage stage) {
		ArrayList<ResultNode> output;
		// Each string becomes a row "S<n>" holding its capped score, with one child row per
		// non-zero item value, and is flagged when that string is dropped. A final "Time" row
		// carries the sum of the kept strings, the same total sumSlots would give.
		ScoreSlot[] records = this.buildScoreSlots(match, stage);
		output = new ArrayList<>(records.length);
		double total = 0;
		for (int i = 0; i < records.length; i++) {
			ArrayList<ResultNode> values = new ArrayList<>();
			// hitsByTarget and missesByTarget are indexed by string, so when they are not null
			// they need a row for each entry in times. recalculate grows them to that size for the
			// steel types.
			if (hitsByTarget != null) {
				int[] hits = hitsByTarget[i];
				if (hits != null) {
					for (int j = 0; j < hits.length && j < match.penalties.size(); j++) {
						ScoringItem value = match.penalties.get(j);
						addValue(values, value.name, value.points * hits[j]);
					}
				}
			}
			if (missesByTarget != null) {
				int[] misses = missesByTarget[i];
				if (misses != null) {
					for (int j = 0; j < misses.length && j < match.bonuses.size(); j++) {
						ScoringItem value = match.bonuses.get(j);
						addValue(values, value.name, -value.points * misses[j]);
					}
				}
			}
			ScoreSlot record = records[i];
			output.add(new PercentRow("S" + (i + 1), record.score).markWorst(record.dropped).setChildren(values));
			if (!record.dropped) {
				total += record.score;
			}
		}
		addValue(output, "Time", total);
		return output;
	}

	/** IDPA points down: hitsSecond times the match's per-miss rate, plus the positive shot codes. */
	public int pointsDown(Match match, Stage stage) {
		// Example: hitsSecond 1, a target count of 3 and codes {1, 0, 2} give 6. recalculate
		// multiplies these same two parts by match.idpaPointsDown when it adds them to the IDPA
		// time. shotCodes must not be null, and buildTimedRows calls this only when it is set.
		int penaltyTime = hitsSecond * match.getTargetCount();
		for (int i = 0; i < stage.shotCount && i < shotCodes.length; i++) {
			if (shotCodes[i] > 0) {
				penaltyTime += shotCodes[i];
			}
		}
		return penaltyTime;
	}

	/**
	 * Builds the rows for a time-based stage.
	 * @param match The match object.
	 * @param stage The stage to which this belongs.
	 * @param showZero Whether to show zero counts.
	 * @return The rows.
	 */
	public ArrayList<ResultNode> buildTimedRows(Match match, Stage stage, boolean showZero) {
		ArrayList<ResultNode> output = new ArrayList<>();
		// The "Final" row shows the derived timeValue, followed by the raw time or times.
		output.add(new PercentRow("Final", timeValue));
		if (times != null) {
			if (times.length == 1) {
				output.add(new PercentRow("Time", times[0]));
			} else {
				output.add(new ArrayRow("Times", times));
			}
		}
		// For a stage disqualification with a positive stage.extraScore, only an "SDQ" row follows
		// and the count rows are skipped. Without an extraScore the normal rows still appear.
		if (sdq) {
			double sdqTime = stage.extraScore;
			if (sdqTime > 0) {
				addValue(output, "SDQ", sdqTime);
				return output;
			}
		}
		ScoringItem value;
		// Zone rows show the time each item added, its points times its count, with bonus items
		// negated. addValue leaves out values of zero.
		if (zoneHits != null) {
			for (int i = 0; i < zoneHits.length && i < match.penalties.size(); i++) {
				value = match.penalties.get(i);
				addValue(output, value.name, value.points * zoneHits[i]);
			}
		}
		if (zoneMisses != null) {
			for (int i = 0; i < zoneMisses.length && i < match.bonuses.size(); i++) {
				value = match.bonuses.get(i);
				addValue(output, value.name, -value.points * zoneMisses[i]);
			}
		}
		if (stage.scoreType == Stage.ScoreType.ScoreType_IDPA && shotCodes != null) {
			addCount(output, "PD", pointsDown(match, stage), showZero);
		}
		Match.MatchType matchType = match.type;
		// ICORE matches list the seven counts. The "X" row reads hitsD.
		if (matchType == Match.MatchType.ICORE) {
			addCount(output, "X", hitsD, showZero);
			addCount(output, "A", hitsA, showZero);
			addCount(output, "B", hitsB, showZero);
			addCount(output, "C", hitsC, showZero);
			addCount(output, "M", hitsM, showZero);
			addCount(output, "NS", hitsNs, showZero);
			addCount(output, "NPM", hitsNpm, showZero);
		} else if ((matchType == Match.MatchType.Time_Plus
				|| matchType == Match.MatchType.Time_Plus_Points)
				&& "upl".equalsIgnoreCase(match.nameFormat)) {
			Shooter shooter = match.findShooter(name);
			Division.ScaledDivision division = (shooter != null && shooter.division instanceof Division.ScaledDivision) ? (Division.ScaledDivision) shooter.division : null;
			addRatedCount(output, "A", hitsA, 0, false);
			addRatedCount(output, "C", hitsC, (division == null) ? 0.25 : division.timeScale, false);
			addRatedCount(output, "D", hitsD, (division == null) ? 0.75 : division.penaltyScale, false);
			addRatedCount(output, "M", hitsM, (division == null) ? 2 : division.startScale, false);
			addRatedCount(output, "PM", hitsSecond, 4, false);
			addRatedCount(output, "PT", hitsNs, (division == null) ? 3 : division.endScale, false);
			addRatedCount(output, "P", procedurals, 5, false);
		}
		return output;
	}

	/**
	 * Builds the rows for a Comstock-type stage, with the time each penalty costs the shooter.
	 */
	public final ArrayList<ResultNode> buildComstockRows(Stage stage, Shooter shooter, boolean showZero) {
		ArrayList<ResultNode> output = new ArrayList<>();
		// Without a shooter no rows are built. A missing division falls back to Division.INVALID,
		// as in recalculate.
		if (shooter == null) {
			return output;
		}
		Division division = shooter.division;
		if (division == null) {
			division = Division.INVALID;
		}
		int alphaValue = division.capacity;
		int maxPoints = stage.pistolScore;
		// pointValue is the time that one scoring point is worth for this result.
		int lostPoints = maxPoints - finalScore;
		double pointValue;
		// With no points lost the rate is timeValue / (maxPoints - 1). Example: maxPoints 100 and
		// timeValue 19.8 give 0.2.
		if (lostPoints == 0) {
			double max = maxPoints;
			pointValue = (max / (max - 1.0) - 1.0) * timeValue;
		} else {
			double targetTime;
			// Otherwise targetTime is how long a perfect score would take at the current hit
			// factor, and the gap between that and the actual time is spread over the lost points.
			// A zero hit factor assumes 120. Example: maxPoints 100, finalScore 80, hitFactor 4
			// and timeValue 20 give targetTime 25 and a rate of 0.25.
			if (hitFactor == 0.0) {
				targetTime = 120.0;
			} else {
				targetTime = maxPoints / hitFactor;
			}
			pointValue = (targetTime - timeValue) / lostPoints;
		}
		// Each rating is the points a hit of that kind loses, times pointValue. The point values
		// are the division fields recalculate scores with: capacity per A, stageCount per C,
		// penaltyLimit per D, minRounds per M, and maxRounds per NS and procedural. B and C hits
		// share the C row. The NS, NPM and OTS rows are forced only when the stage has tie breaks,
		// allows NPM or is Fixed, and APEN is never forced.
		addRatedCount(output, "C", hitsB + hitsC, (alphaValue - division.stageCount) * pointValue, showZero);
		addRatedCount(output, "D", hitsD, (alphaValue - division.penaltyLimit) * pointValue, showZero);
		addRatedCount(output, "M", hitsM, (division.minRounds + alphaValue) * pointValue, showZero);
		addRatedCount(output, "NS", hitsNs, division.maxRounds * pointValue, showZero && stage.tieBreak);
		addRatedCount(output, "NPM", hitsNpm, alphaValue * pointValue, showZero && stage.allowsNpm());
		addRatedCount(output, "P", procedurals, division.maxRounds * pointValue, showZero);
		addRatedCount(output, "OTS", otsCount, division.maxRounds * pointValue, showZero && stage.scoreType == Stage.ScoreType.ScoreType_Fixed);
		addRatedCount(output, "APEN", apenValue, pointValue, false);
		// Fixed stages show no time. Other stages show their single time, or the sum of all times.
		if (stage.scoreType != Stage.ScoreType.ScoreType_Fixed && times != null) {
			if (times.length == 1) {
				output.add(new PercentRow("Time", times[0]));
			} else {
				output.add(new PercentRow("Time", ArrayUtils.sumPrefix(times, times.length)));
			}
		}
		return output;
	}

	/**
	 * Recalculates the derived counts, time, score and completion state.
	 *
	 * @param match   the match
	 * @param shooter the shooter
	 * @param stage   the stage
	 * @param precise whether the hit factor is kept unrounded
	 */
	public void recalculate(Match match, Shooter shooter, Stage stage, boolean precise) {
		// Nothing is updated when stage is null, completionState included.
		if (stage == null) {
			return;
		}
		Stage.ScoreType type = stage.scoreType;
		// When the three pool counts do not add up to stage.position they are refitted. With a
		// shots limit, hitsFirst takes the difference, falling back to hitsFourth and then
		// hitsSecond when a count would go negative, so the sum becomes position. Without a shots
		// limit only hitsFirst and hitsSecond are fitted to position, and hitsFourth is kept as it
		// is. Example: position 10, hitsSecond 3 and hitsFourth 9 give hitsFirst 0 and hitsFourth
		// 7.
		int sumTargets = hitsFirst + hitsSecond + hitsFourth;
		if (stage.position != sumTargets) {
			if (stage.shotsLimit > 0) {
				hitsFirst = stage.position - hitsSecond - hitsFourth;
				if (hitsFirst < 0) {
					hitsFirst = 0;
					hitsFourth = stage.position - hitsSecond;
					if (hitsFourth < 0) {
						hitsFourth = 0;
						hitsSecond = stage.position;
					}
				}
			} else {
				hitsFirst = stage.position - hitsSecond;
				if (hitsFirst < 0) {
					hitsFirst = 0;
					hitsSecond = stage.position;
				}
			}
		}
		// A stage disqualification sets the time to stage.extraScore, or to 300 when that is not
		// positive. It then skips every scoring step below, so the other totals keep their
		// previous values.
		if (sdq) {
			this.timeValue = (stage.extraScore > 0) ? stage.extraScore : 5 * 60.00;
		} else {
			// Only the first stage.roundCount times count toward timeValue.
			this.timeValue = ArrayUtils.sumPrefix(this.times, stage.roundCount);
		}
		if (!sdq) {
			// Resize the packed shots to the active targets if the stage has changed.
			int shotCeiling = stage.countActiveTargets();
			// Each packed entry is paired, in order, with the next target whose scored flag is
			// false. The scoring loops below skip scored targets without using up an entry.
			int targetEntries = stage.targets.size();
			// With no active targets the packed shots are discarded.
			if (shotCeiling == 0) {
				packedShots = null;
			} else if (packedShots == null) {
				packedShots = new long[shotCeiling];
				// Prepopulate the shots for known targets.
				if (type == Stage.ScoreType.ScoreType_Comstock2 && shotCeiling > 0) {
					// For Comstock2, each unscored target whose label has none of the match codes
					// "B", "C" or "D" starts with slot 1 set to its scoringType. The other entries
					// start at 0. The loop stops early if the targets run out.
					int targetCounter = 0;
					int shotCounter = 0;
					while (shotCounter < packedShots.length) {
						if (targetCounter < targetEntries) {
							StageScore target = stage.targets.get(targetCounter++);
							if (!target.scored) {
								if (!match.containsCode(target.label, "B") && !match.containsCode(target.label, "C") && !match.containsCode(target.label, "D")) {
									packedShots[shotCounter] = PackedScoreBits.withSlot1(target.scoringType, 0L);
								}
								shotCounter++;
							}
						} else {
							break;
						}
					}
				}
			} else if (packedShots.length > shotCeiling && packedShots.length == targetEntries) {
				// Compacts the array to the active targets.
				long[] repackedShots = new long[targetEntries];
				// This case applies while the array still has one entry per stage target. Entries
				// at scored targets are removed, the rest keep their order, and the result is cut
				// to shotCeiling.
				int repackedIndex = 0;
				for (int i = 0; i < targetEntries; i++) {
					StageScore target = stage.targets.get(i);
					if (!target.scored) {
						repackedShots[repackedIndex] = packedShots[i];
						repackedIndex++;
					}
				}
				packedShots = Arrays.copyOf(repackedShots, shotCeiling);
			} else if (packedShots.length != shotCeiling) {
				// Any other size change keeps the leading entries and either pads with zeros or
				// truncates.
				long[] repackedShots = new long[shotCeiling];
				System.arraycopy(packedShots, 0, repackedShots, 0, Math.min(shotCeiling, packedShots.length));
				packedShots = repackedShots;
			}

			// USPSA Pistol chrono results use the factor of the total time and the top-three
			// average as the hit factor. The old value is kept when either of the two is 0.
			if (type == Stage.ScoreType.ScoreType_Chrono && match.type == Match.MatchType.USPSA_Pistol) {
				double totalTime = this.getTotalTime();
				double topThree = this.computeTopThreeAverage(match);
				if (totalTime > 0 && topThree > 0) {
					hitFactor = ChronoCalculator.calculateFactor(totalTime, topThree);
				}
			}

			// The fixed time replaces the measured one, and the ICORE branch below then adds its
			// penalties on top.
			if (type == Stage.ScoreType.ScoreType_IcoreFixedTime) {
				this.timeValue = stage.fixedTime;
			}
			if (type == Stage.ScoreType.ScoreType_Comstock
					|| type == Stage.ScoreType.ScoreType_Comstock2
					|| type == Stage.ScoreType.ScoreType_Virginia
					|| type == Stage.ScoreType.ScoreType_Fixed) {
				// The Comstock family seeds the zone counts from the pool: hitsFirst as A,
				// hitsSecond as M, hitsFourth as NPM and hitsThird as NS. It then adds the packed
				// slots of each target: slot 1 to A, 2 to B, 3 to C, 4 to D, 5 to M, 6 to NS and 7
				// to NPM.
				hitsA = hitsFirst;
				hitsB = 0;
				hitsC = 0;
				hitsD = 0;
				hitsM = hitsSecond;
				hitsNpm = hitsFourth;
				hitsNs = hitsThird;

				if (packedShots != null) {
					if (type == Stage.ScoreType.ScoreType_Comstock2) {
						// Counts are weighted by the match's target definition, if there is one.
						int shotIndex = 0;
						int targetIndex = 0;
						while (shotIndex < packedShots.length && targetIndex < targetEntries) {
							StageScore target = stage.targets.get(targetIndex++);
							if (!target.scored) {
								long shot = packedShots[shotIndex++];
								// When the match has a stage score for the target's label, each
								// slot is multiplied by that score's item value. Without one, each
								// slot counts once.
								StageScore replacement = match.findStageScore(target.label);
								if (replacement != null) {
									hitsA += PackedScoreBits.getSlot1(shot) * replacement.itemValue("A");
									hitsB += PackedScoreBits.getSlot2(shot) * replacement.itemValue("B");
									hitsC += PackedScoreBits.getSlot3(shot) * replacement.itemValue("C");
									hitsD += PackedScoreBits.getSlot4(shot) * replacement.itemValue("D");
									hitsM += PackedScoreBits.getSlot5(shot) * replacement.itemValue("M");
									hitsNpm += PackedScoreBits.getSlot7(shot) * replacement.itemValue("NPM");
									hitsNs += PackedScoreBits.getSlot6(shot) * replacement.itemValue("NS");
								} else {
									hitsA += PackedScoreBits.getSlot1(shot);
									hitsB += PackedScoreBits.getSlot2(shot);
									hitsC += PackedScoreBits.getSlot3(shot);
									hitsD += PackedScoreBits.getSlot4(shot);
									hitsM += PackedScoreBits.getSlot5(shot);
									hitsNpm += PackedScoreBits.getSlot7(shot);
									hitsNs += PackedScoreBits.getSlot6(shot);
								}
							}
						}
					} else {
						int shotIndex = 0;
						int targetIndex = 0;
						while (shotIndex < packedShots.length && targetIndex < targetEntries) {
							StageScore target = stage.targets.get(targetIndex++);
							if (!target.scored) {
								long shot = packedShots[shotIndex++];
								hitsA += PackedScoreBits.getSlot1(shot);
								hitsB += PackedScoreBits.getSlot2(shot);
								hitsC += PackedScoreBits.getSlot3(shot);
								hitsD += PackedScoreBits.getSlot4(shot);
								hitsM += PackedScoreBits.getSlot5(shot);
								hitsNpm += PackedScoreBits.getSlot7(shot);
								hitsNs += PackedScoreBits.getSlot6(shot);
							}
						}
					}
				}

				// shooter must not be null here. A, B, C and D hits are worth the division's
				// capacity, targetCount, stageCount and penaltyLimit. Penalties are negative:
				// minRounds per M, maxRounds per NS and procedural, and 5 per OTS. Example:
				// capacity 5, stageCount 3, 10 A and 2 C hits, and 1 M with minRounds 10 give 56 -
				// 10 = 46.
				Division division = (shooter.division != null) ? shooter.division : Division.INVALID;
				totalPoints = (hitsA * division.capacity)
						+ (hitsB * division.targetCount)
						+ (hitsC * division.stageCount)
						+ (hitsD * division.penaltyLimit);
				penaltyPoints = -(hitsM * division.minRounds)
						+ -(division.maxRounds * (hitsNs + procedurals))
						+ (otsCount * -5);
				int rawScore = totalPoints + penaltyPoints;
				finalScore = rawScore;
				// APEN comes off after the penalties, either as points or as a percentage of the
				// raw score rounded to the nearest point. Example: a raw score of 150 and a 10
				// percent APEN give 135. A negative result is clamped to 0.
				if (apenValue != 0) {
					int penalty = apenValue;
					if (apenPercent) {
						penalty = (int) Math.round(((double) rawScore / 100) * (double) apenValue);
					}
					finalScore = rawScore - penalty;
				}
				if (finalScore < 0) {
					finalScore = 0;
				}
				// Fixed stages use the points as the hit factor. Other stages divide the points by
				// the time, rounded to four decimals unless precise is set. A zero time or score
				// gives 0. Example: 135 points in 27.0 give 5.0.
				if (type == Stage.ScoreType.ScoreType_Fixed) {
					hitFactor = finalScore;
				} else {
					if (timeValue == 0 || finalScore == 0) {
						hitFactor = 0;
					} else if (precise) {
						hitFactor = (double) finalScore / timeValue;
					} else {
						hitFactor = NumberFormatter.roundToFourDecimals((double) finalScore / timeValue);
					}
				}
			} else if (type == Stage.ScoreType.ScoreType_IDPA) {
				// IDPA adds idpaPointsDown for each point of each positive shot code within
				// shotCount, and for each of hitsSecond times the match target count. Example: a
				// rate of 1.0, codes {1, 0, 2}, and hitsSecond 1 with a target count of 3 add 6.0.
				double penaltyValue = match.idpaPointsDown;
				// The penalties are added to the time.
				if (shotCodes != null) {
					for (int i = 0; i < stage.shotCount && i < shotCodes.length; i++) {
						if (shotCodes[i] > 0) {
							timeValue += shotCodes[i] * penaltyValue;
						}
					}
				}
				timeValue += hitsSecond * match.getTargetCount() * penaltyValue;
			} else if ((type == Stage.ScoreType.ScoreType_IcoreShotsUnlimited)
					|| (type == Stage.ScoreType.ScoreType_IcoreShotsLimited)
					|| (type == Stage.ScoreType.ScoreType_IcoreFixedTime)) {
				// ICORE types reset the counts from the pool and add 5 per hitsSecond and per
				// hitsThird. Each packed entry then adds 1 per slot 2, 2 per slot 3, and 5 per
				// slot 5 and per slot 6, and takes off target.totalValue per slot 4. Example: one
				// unit each in slots 2, 3 and 4 on a target with totalValue 2 adds 1.0.
				hitsA = hitsFirst;
				hitsB = 0;
				hitsC = 0;
				hitsD = 0;
				hitsM = hitsSecond;
				hitsNpm = hitsFourth;
				hitsNs = hitsThird;
				timeValue += (hitsM * 5.0) + (hitsNs * 5.0);

				if (packedShots != null) {
					int shotIndex = 0;
					int targetIndex = 0;
					while (shotIndex < packedShots.length && targetIndex < targetEntries) {
						StageScore target = stage.targets.get(targetIndex++);
						if (!target.scored) {
							long shot = packedShots[shotIndex++];
							int bs = PackedScoreBits.getSlot2(shot);
							int cs = PackedScoreBits.getSlot3(shot);
							int ms = PackedScoreBits.getSlot5(shot);
							int nss = PackedScoreBits.getSlot6(shot);
							int ds = PackedScoreBits.getSlot4(shot);
							timeValue += bs + (cs * 2.0) + (ms * 5.0) + (nss * 5.0) - (ds * target.totalValue);
							hitsA += PackedScoreBits.getSlot1(shot);
							hitsB += bs;
							hitsC += cs;
							hitsD += ds;
							hitsM += ms;
							hitsNpm += PackedScoreBits.getSlot7(shot);
							hitsNs += nss;
						}
					}
				}
			} else if (type == Stage.ScoreType.ScoreType_TimePlus_UPL) {
				// UPL reads its procedural and steel-miss rates from the match options, defaulting
				// to 5.0 and 4.0. A, C, D and M come only from the packed entries, and B stays 0.
				// hitsNs starts from hitsThird and also gains slot 7, while hitsNpm is hitsFourth.
				double penaltyTime = match.getDoubleOption("Procedural Penalty", 5.0);
				double missedSteel = match.getDoubleOption("Steel Miss", 4.0);
				hitsA = 0;
				hitsB = 0;
				hitsC = 0;
				hitsD = 0;
				hitsM = 0;
				hitsNpm = hitsFourth;
				hitsNs = hitsThird;

				timeValue += procedurals * penaltyTime + hitsSecond * missedSteel;

				if (packedShots != null) {
					int shotIndex = 0;
					int targetIndex = 0;
					while (shotIndex < packedShots.length && targetIndex < targetEntries) {
						StageScore target = stage.targets.get(targetIndex++);
						if (target.scored) {
							continue;
						}
						int alphas;
						int charlies;
						int deltas;
						int miss;
						int npms;

						long shot = packedShots[shotIndex++];
						alphas = PackedScoreBits.getSlot1(shot);
						charlies = PackedScoreBits.getSlot3(shot);
						deltas = PackedScoreBits.getSlot4(shot);
						miss = PackedScoreBits.getSlot5(shot);
						npms = PackedScoreBits.getSlot7(shot);
						hitsA += PackedScoreBits.getSlot1(shot);
						hitsC += charlies;
						hitsD += deltas;
						hitsM += miss;
						hitsNs += npms;
						// shooter must not be null here. The per-hit time rates are fixed defaults
						// without a division, a scaled division's own rates, or otherwise the same
						// division fields Comstock scoring uses as point values.
						if (shooter.division == null) {
							timeValue += (alphas * 0.0) + (charlies * 0.25) + (deltas * 0.75) + (miss * 2.0) + (npms * 3.0);
						} else if (shooter.division instanceof Division.ScaledDivision) {
							Division.ScaledDivision scaled = (Division.ScaledDivision) shooter.division;
							timeValue += (alphas * scaled.scaleFactor) + (charlies * scaled.timeScale) + (deltas * scaled.penaltyScale) + (miss * scaled.startScale) + (npms * scaled.endScale);
						} else {
							timeValue += (alphas * shooter.division.capacity) + (charlies * shooter.division.stageCount) + (deltas * shooter.division.penaltyLimit) + (miss * shooter.division.minRounds) + (npms * shooter.division.maxRounds);
						}
					}
				}
			}

			// As in buildScoreSlots, match.penalties weights the hits and match.bonuses weights
			// the misses.
			ArrayList<ScoringItem> scoringItems = match.penalties;
			ArrayList<ScoringItem> penaltyItems = match.bonuses;
			if (type != Stage.ScoreType.ScoreType_TimePlus
					&& type != Stage.ScoreType.ScoreType_TimePlus_UPL
					&& type != Stage.ScoreType.ScoreType_IDPA
					&& type != Stage.ScoreType.ScoreType_IcoreShotsUnlimited
					&& type != Stage.ScoreType.ScoreType_IcoreShotsLimited
					&& type != Stage.ScoreType.ScoreType_IcoreFixedTime
					&& type != Stage.ScoreType.ScoreType_Chrono) {
				// Steel types rebuild timeValue from their strings. The other types in this branch
				// leave the time as it is here.
				if ((type == Stage.ScoreType.ScoreType_SteelChallenge) || (type == Stage.ScoreType.ScoreType_IcoreSteel) || (type == Stage.ScoreType.ScoreType_TimePlusCustom)) {
					int stringCount = (times == null) ? 0 : times.length;
					int targetCount = scoringItems.size();

					// Both per-string arrays get at least one row per string, and existing rows
					// are kept, so buildSteelRows and buildScoreSlots can index them by string.
					if (hitsByTarget == null) {
						hitsByTarget = new int[stringCount][targetCount];
					} else if (hitsByTarget.length <= stringCount) {
						int[][] newTargets = new int[stringCount][targetCount];
						System.arraycopy(hitsByTarget, 0, newTargets, 0, hitsByTarget.length);
						hitsByTarget = newTargets;
					}
					targetCount = penaltyItems.size();
					if (missesByTarget == null) {
						missesByTarget = new int[stringCount][penaltyItems.size()];
					} else if (missesByTarget.length <= stringCount) {
						int[][] newTargets = new int[stringCount][targetCount];
						System.arraycopy(missesByTarget, 0, newTargets, 0, missesByTarget.length);
						missesByTarget = newTargets;
					}

					// String times with hit and miss values added, capped at the fixed time.
					double[] stringTimes = new double[stringCount];
					for (int stringIndex = 0; stringIndex < stringCount; stringIndex++) {
						double space = times[stringIndex]
								+ weightedRow(scoringItems, hitsByTarget, stringIndex, 1)
								+ weightedRow(penaltyItems, missesByTarget, stringIndex, -1);
						if (stage.fixedTime > 0 && space > stage.fixedTime) {
							space = stage.fixedTime;
						}
						stringTimes[stringIndex] = space;
					}
					// Sorting in ascending order puts the slowest strings last, so the prefix sum
					// below leaves them out.
					Arrays.sort(stringTimes);
					int eligibleStrings = stringCount;

					// The slowest strings are dropped.
					if (eligibleStrings > 1 && stage.multiplier > 0 && stage.multiplier < eligibleStrings) {
						// Strings are dropped only while at least one remains. Example: {12, 9,
						// 15, 10} with multiplier 1 sort to {9, 10, 12, 15} and sum to 31.
						eligibleStrings -= stage.multiplier;
					}
					timeValue = ArrayUtils.sumPrefix(stringTimes, eligibleStrings);
				}
			} else {
				// Covers the timed types and Chrono. The zone arrays are first padded to the
				// number of items. Positive hit counts then add their points to the time, and
				// positive miss counts take points off. Example: one hit on an item worth 1.0 and
				// one miss on a bonus worth 0.5 add 0.5.
				if (zoneHits != null) {
					int count = scoringItems.size();
					if (zoneHits.length < count) {
						int[] temp = new int[count];
						System.arraycopy(zoneHits, 0, temp, 0, zoneHits.length);
						zoneHits = temp;
					}
					for (int index = 0; index < count; index++) {
						if (zoneHits[index] > 0) {
							timeValue += scoringItems.get(index).points * zoneHits[index];
						}
					}
				}
				if (zoneMisses != null) {
					int count = penaltyItems.size();
					if (zoneMisses.length < count) {
						int[] temp = new int[count];
						System.arraycopy(zoneMisses, 0, temp, 0, zoneMisses.length);
						zoneMisses = temp;
					}
					for (int index = 0; index < count; index++) {
						if (zoneMisses[index] > 0) {
							timeValue -= penaltyItems.get(index).points * zoneMisses[index];
						}
					}
				}
			}

			// Raw, PRS, Pro-Am and NRA Action set the hit factor in this block, and the other
			// types that enter it are unchanged. Only TimePlus and the ICORE types reach the else
			// branch, which caps the time at match.maxStageTime when that option is on and
			// positive.
			if (type != Stage.ScoreType.ScoreType_TimePlus
					&& type != Stage.ScoreType.ScoreType_IcoreShotsLimited
					&& type != Stage.ScoreType.ScoreType_IcoreShotsUnlimited
					&& type != Stage.ScoreType.ScoreType_IcoreFixedTime) {
				if (type == Stage.ScoreType.ScoreType_RawPoints) {
					// Raw points are entered directly as totalPoints and copied to both finalScore
					// and the hit factor.
					hitFactor = finalScore = totalPoints;
				} else if (type == Stage.ScoreType.ScoreType_PrsPrecisionRifle) {
					double score = 0;
					// Each unscored target adds its bonus when its packed entry is above 0 and
					// below the 99999 unscored marker. Entries of 0 or less, and unscored entries,
					// add nothing.
					if (packedShots != null) {
						int shotIndex = 0;
						int targetIndex = 0;
						while (shotIndex < packedShots.length && targetIndex < targetEntries) {
							StageScore target = stage.targets.get(targetIndex++);
							if (target.scored) {
								continue;
							}
							long shot = packedShots[shotIndex++];
							if (shot < 99999 && shot > 0) {
								score += target.bonus;
							}
						}
					}
					if (score < 0) {
						score = 0;
					}
					hitFactor = score;
					// The time is the first string's time when the stage counts targets, and 0
					// otherwise.
					timeValue = (stage.countsTargets) ? ArrayUtils.sumPrefix(times, 1) : 0;
				} else if (type == Stage.ScoreType.ScoreType_PrsShotsLimited) {
					double score = 0;
					// A negative code adds stage.bonusTime and a code below 99999 adds its own
					// value. Unscored codes add nothing, and the sum is clamped to 0.
					if (shotCodes != null) {
						for (int shotIndex = 0; shotIndex < stage.shotCount && shotIndex < shotCodes.length; shotIndex++) {
							int shotCode = shotCodes[shotIndex];
							if (shotCode < 0) {
								score += stage.bonusTime;
							} else if (shotCode < 99999) {
								score += shotCode;
							}
						}
					}
					if (score < 0) {
						score = 0;
					}
					hitFactor = score;
					timeValue = (stage.countsTargets) ? ArrayUtils.sumPrefix(times, 1) : 0;
				} else if (type == Stage.ScoreType.ScoreType_ProAm
						|| type == Stage.ScoreType.ScoreType_NraAction) {
					double score = 0;
					// first, calculate the raw score from the per-target counts
					if (hitCounts != null && stage.secondaryTargets != null) {
						for (int targetIndex = 0; targetIndex < hitCounts.length && targetIndex < stage.secondaryTargets.size(); targetIndex++) {
							int[] shotCounts = hitCounts[targetIndex];
							ArrayList<TargetZone> items = stage.secondaryTargets.get(targetIndex).items;
							if (null != shotCounts && null != items) {
								for (int shotIndex = 0; shotIndex < shotCounts.length && shotIndex < items.size(); shotIndex++) {
									TargetZone item = items.get(shotIndex);
									int hitCount = shotCounts[shotIndex];
									score += item.points * hitCount;
								}
							}
						}
					}
					// then add a bonus for time left
					if (match.hasTag("nrl22") && stage.roundCount > 0) {
						double stageTime = ArrayUtils.sumPrefix(times, stage.roundCount);
						if (stageTime > 0) {
							double fixedTime = stage.fixedTime;
							if (fixedTime <= 0) {
								fixedTime = match.maxStageTime;
							}
							if (fixedTime <= 0) {
								fixedTime = 120.00;
							}
							if (stageTime < fixedTime) {
								double bonus = (fixedTime - stageTime) * 0.1;
								score += NumberFormatter.roundToTwoDecimals(bonus);
							}
						}
					}
					hitFactor = score;
				}
			} else if (match.maxStageTimeUse) {
				if (match.maxStageTime > 0 && timeValue > match.maxStageTime) {
					timeValue = match.maxStageTime;
				}
			}
		}

		// Completion is recomputed on every call that has a stage, stage disqualifications
		// included.
		completionState = computeCompletion(match, stage);
	}

	/**
	 * Builds the rows for a Chrono or Gear Check stage.
	 *
	 * @param match The match object.
	 * @param stage The stage to which this belongs.
	 * @return The rows.
	 */
	public ArrayList<ResultNode> buildChronoRows(Match match, Stage stage) {
		ArrayList<ResultNode> output = new ArrayList<>();
		// Shows the total as "W" and the positive scores as "V", then the non-zero zone rows. A
		// fatal "Gear Check" row follows when the label is the gear-check label, then the notes;
		// each of these last two comes after a line break.
		double totalTime = this.getTotalTime();
		if (totalTime > 0) {
			output.add(new DecimalRow("W", totalTime));
		}
		String scores = this.formatTimes(totalTime);
		if (!StringUtils.isBlank(scores)) {
			output.add(new TextNode("V", scores));
		}
		if (zoneHits != null && !match.penalties.isEmpty()) {
			for (int index = 0; index < zoneHits.length && index < match.penalties.size(); index++) {
				if (zoneHits[index] != 0) {
					ScoringItem value = match.penalties.get(index);
					output.add(new PercentRow(value.name, value.points * zoneHits[index]));
				}
			}
		}
		if (stageInfo != null) {
			if (ChronoCalculator.GEAR_CHECK_LABEL.equals(stageInfo.label)) {
				output.add(new TextNode("\n"));
				output.add(new TextNode("Gear Check", stageInfo.label).markFatal());
			}
			if (!StringUtils.isBlank(stageInfo.notes)) {
				output.add(new TextNode("\n"));
				output.add(new TextNode("Notes", stageInfo.notes));
			}
		}
		return output;
	}

	public String formatTimes(double stageTime) {
		// Lists each positive chrono score in tenths, separated by single spaces. Without scores
		// it returns an empty string.
		if (stageInfo == null || stageInfo.scores == null) {
			return "";
		}
		StringBuilder output = new StringBuilder();
		boolean first = true;
		for (double time : stageInfo.scores) {
			if (time > 0) {
				if (!first) {
					output.append(" ");
				}
				output.append(NumberFormatter.toTenthsString(time));
				first = false;
			}
		}
		return output.toString();
	}

	/**
	 * Builds the count rows; the boolean value specifies whether to print zero counts.
	 *
	 * @param stage    the stage
	 * @param showZero whether to show zero counts
	 * @return the rows
	 */
	public ArrayList<ResultNode> buildDefaultRows(Stage stage, boolean showZero) {
		ArrayList<ResultNode> output = new ArrayList<>();
		// Counts are shown in a fixed order. OTS and APEN appear only when positive, APEN with a
		// "%" suffix when it is a percentage. The hit factor row appears only when it is positive.
		addCount(output, "A", hitsA, showZero);
		addCount(output, "B", hitsB, showZero);
		addCount(output, "C", hitsC, showZero);
		addCount(output, "D", hitsD, showZero);
		addCount(output, "M", hitsM, showZero);
		addCount(output, "NS", hitsNs, showZero);
		addCount(output, "NPM", hitsNpm, showZero);
		addCount(output, "P", procedurals, showZero);
		addCount(output, "OTS", otsCount, false);
		if (apenPercent) {
			addCountWithSuffix(output, "APEN", apenValue, "%");
		} else {
			addCount(output, "APEN", apenValue, false);
		}

		// Fixed stages show no time row.
		if (stage.scoreType != Stage.ScoreType.ScoreType_Fixed && times != null) {
			if (times.length == 1) {
				output.add(new PercentRow("Time", times[0]));
			} else {
				output.add(new ArrayRow("Times", times));
			}
		}
		addFraction(output, "HF", hitFactor);
		return output;
	}

	/**
	 * This builds the final row set for a raw-points stage result.
	 *
	 * @param match the match
	 * @param stage the stage
	 * @return the rows
	 */
	public ArrayList<ResultNode> buildRawRows(Match match, Stage stage) {
		ArrayList<ResultNode> output = new ArrayList<>();
		output.add(new CountRow("Points", this.totalPoints));
		return output;
	}

	/**
	 * This builds the final row set for a Pro-Am stage result, which shows how many hits of each
	 * scoring item were made.
	 *
	 * @param match the match
	 * @param stage the stage
	 * @return the rows
	 */
	public ArrayList<ResultNode> buildProAmRows(Match match, Stage stage) {
		ArrayList<ResultNode> output = new ArrayList<>();
		// The time row shows the derived timeValue, and only when the stage counts targets and
		// times is not empty.
		if (stage.countsTargets && !ArrayUtils.isEmptyArray(times)) {
			output.add(new PercentRow("Time", timeValue));
		}
		ArrayList<StageScore> scores = stage.secondaryTargets;
		if (null != hitCounts && null != scores && !scores.isEmpty()) {
			// Counts are merged by item name across all secondary targets, in order of first
			// appearance, so items with the same name on two targets show as one summed row.
			// Example: "X" counts of 2 and 1 on two targets show as X 3. Only positive counts are
			// merged.
			LinkedHashMap<String, Integer> toSort = new LinkedHashMap<>();
			for (int targetIndex = 0; targetIndex < scores.size() && targetIndex < hitCounts.length; targetIndex++) {
				StageScore score = scores.get(targetIndex);
				int[] eventCounts = hitCounts[targetIndex];
				ArrayList<TargetZone> list = score.items;
				for (int recordIndex = 0; recordIndex < eventCounts.length && recordIndex < list.size(); recordIndex++) {
					int occurrences = eventCounts[recordIndex];
					if (occurrences > 0) {
						TargetZone events = list.get(recordIndex);
						Integer current = toSort.get(events.name);
						int total = ((current == null) ? 0 : current.intValue()) + occurrences;
						toSort.put(events.name, total);
					}
				}
			}
			for (Map.Entry<String, Integer> entry : toSort.entrySet()) {
				output.add(new CountRow(entry.getKey(), entry.getValue()));
			}
		}
		return output;
	}

	/**
	 * This builds the final row set for a PRS stage result.
	 *
	 * @param match Match object.
	 * @param stage Current stage.
	 * @return The time, if any, and the shot counts.
	 */
	public ArrayList<ResultNode> buildPrsRows(Match match, Stage stage) {
		ArrayList<ResultNode> output = new ArrayList<>();
		// The time row shows the first raw time, not timeValue.
		if (stage.countsTargets && !ArrayUtils.isEmptyArray(times)) {
			output.add(new PercentRow("Time", times[0]));
		}

		if (stage.scoreType == Stage.ScoreType.ScoreType_PrsPrecisionRifle) {
			// For precision rifle, scored entries (below 99999) count as "Hit" when positive and
			// as "Miss" otherwise. Unscored entries are not counted.
			if (packedShots != null) {
				int shotIndex = 0;
				int targetIndex = 0;
				int detailA = 0;
				int detailB = 0;
				while (shotIndex < packedShots.length && targetIndex < stage.targets.size()) {
					StageScore target = stage.targets.get(targetIndex++);
					if (target.scored) {
						continue;
					}
					long shot = packedShots[shotIndex++];
					if (shot < 99999) {
						if (shot > 0) {
							detailA += 1;
						} else {
							detailB += 1;
						}
					}
				}
				addCount(output, "Hit", detailA, false);
				addCount(output, "Miss", detailB, false);
			}
		} else if (stage.scoreType == Stage.ScoreType.ScoreType_PrsShotsLimited) {
			// For shots limited, codes 1 and 2 count as Pt1 and Pt2, 0 counts under "Miss" and
			// negative codes under "NS". Other values below 99999 are not shown.
			int pt1 = 0;
			int pt2 = 0;
			int pt0 = 0;
			int missed = 0;
			if (shotCodes != null) {
				for (int shotIndex = 0; shotIndex < shotCodes.length && shotIndex < stage.shotCount; shotIndex++) {
					int shotCode = shotCodes[shotIndex];
					if (shotCode >= 99999) {
						continue;
					} else if (shotCode < 0) {
						missed += 1;
					} else if (shotCode == 1) {
						pt1 += 1;
					} else if (shotCode == 2) {
						pt2 += 1;
					} else if (shotCode == 0) {
						pt0 += 1;
					}
				}
				addCount(output, "Pt1", pt1, false);
				addCount(output, "Pt2", pt2, false);
				addCount(output, "Miss", pt0, false);
				addCount(output, "NS", missed, false);
			}
		}
		return output;
	}

	public int getPacked(int shot, int slot) {
		// Delegates to PackedScoreBits to read one slot of one packed entry.
		return PackedScoreBits.getField(packedShots, shot, slot);
	}

	public void setPacked(int shot, int slot, int value) {
		PackedScoreBits.setField(packedShots, shot, slot, value);
	}

	public TimedPair getFieldEntry(String key) {
		return (fieldMap == null) ? null : fieldMap.get(key);
	}

	public String getSuffix(String fieldID) {
		// Returns the text after the first ';', or null when there is no ';' or nothing follows
		// it. Example: "1.00,2.00;late" gives "late".
		String raw = getFieldValue(fieldID);
		if (!StringUtils.isBlank(raw)) {
			// return the text after the ';', if any
			int comma = raw.indexOf(';');
			if (comma > -1 && comma < raw.length() - 1) {
				return raw.substring(comma + 1);
			}
		}
		return null;
	}

	public String getFieldValue(String fieldID) {
		if (fieldMap == null) {
			return null;
		}
		TimedPair entry = fieldMap.get(fieldID);
		return (entry == null) ? null : entry.value;
	}

	/**
	 * Parses the cumulative times of a field, ignoring the text after ';'.
	 * Non-positive entries and entries too close to the previous one are skipped.
	 *
	 * @param selector Key for field.
	 * @param minGap   Minimum gap to the previous time; the first time must be at least 0.25.
	 * @return The list of times.
	 */
	public double[] parseTimes(String selector, double minGap) {
		String source = this.getFieldValue(selector);
		// A blank or missing field gives an empty array.
		if (StringUtils.isBlank(source)) {
			return new double[0];
		}
		int comma = source.indexOf(';');
		// Only the part before ';' holds times. Square brackets are stripped and the rest is split
		// on commas.
		String[] stringSplits = (comma > -1 ? source.substring(0, comma) : source).replace("[", "").replace("]", "").split(",");
		int length = stringSplits.length;
		double[] output = new double[length];
		int index = 0;
		boolean fail = false;
		for (String time : stringSplits) {
			// An unparsable entry becomes -1 and, like zero and negative values, is skipped.
			double entry = NumberFormatter.parseDoubleOrDefault(time, -1.0);
			if (entry > 0) {
				// The gap is measured to the last kept time, not to the last entry read, and an
				// entry is kept only when the gap meets the requirement. Example: "1.00,0.10,2.00"
				// with minGap 0 keeps {1.0, 2.0}, because 0.10 lies below 1.00.
				double previous = (index == 0) ? 0 : output[index - 1];
				double gap = entry - previous;
				double required = (index == 0) ? 0.25 : minGap;
				if (fail) {
					if (gap >= required) {
						output[index++] = entry;
						fail = false;
					}
				} else if (gap >= required) {
					output[index++] = entry;
				} else {
					fail = true;
				}
			}
		}
		// The array is trimmed whenever any entry was skipped.
		if (index == length) {
			return output;
		}
		double[] newTimes = new double[index];
		System.arraycopy(output, 0, newTimes, 0, index);
		return newTimes;
	}

	/**
	 * Resets this result to an empty one for the shooter.
	 */
	public void init(String resultKey, Stage stage) {
		// Starts a new version with a fresh timestamp uid, all of stage.position in hitsFirst, one
		// zero time per round and empty entries. Fields not assigned here, such as stageInfo, the
		// device fields, marked, noScoring and sortedResults, keep their values.
		uid = StringUtils.nowTimestamp();
		name = resultKey;
		completionState = 0;
		hitFactor = 0;
		penaltyPoints = 0;
		totalPoints = 0;
		hitsFirst = stage.position;
		hitsSecond = 0;
		hitsFourth = 0;
		hitsThird = 0;
		procedurals = 0;
		fieldCounts = new LinkedHashMap<>();
		this.finalScore = 0;
		this.otsCount = 0;
		times = new double[stage.roundCount];
		packedShots = null;
		hitCounts = null;
		hitsA = 0;
		hitsB = 0;
		hitsC = 0;
		hitsD = 0;
		hitsM = 0;
		hitsNs = 0;
		hitsNpm = 0;
		apenValue = 0;
		apenPercent = false;
		timeValue = 0;

		shotCodes = null;
		zoneMisses = null;
		zoneHits = null;

		extraFlag = false;
		tags = null;
		sdq = false;
		comment = null;
		disqualified = false;

		altTags = null;

		hitsByTarget = null;
		missesByTarget = null;
		fieldMap = null;

		// 99999 marks an unscored shot.
		if (stage.scoreType == Stage.ScoreType.ScoreType_PrsPrecisionRifle) {
			// PRS types start with every target or shot unscored, which computeCompletion reads as
			// incomplete.
			packedShots = new long[stage.targets.size()];
			Arrays.fill(packedShots, 99999L);
		} else if (stage.scoreType == Stage.ScoreType.ScoreType_PrsShotsLimited) {
			shotCodes = new int[stage.shotCount];
			Arrays.fill(shotCodes, 99999);
		}
	}

	public void copyFrom(StageResult source) {
		// Copies packedShots, fieldCounts, tags, altTags, fieldMap and stageInfo into new
		// containers. The HashMap copy of fieldMap still holds the same TimedPair objects.
		uid = source.uid;
		name = source.name;
		otsCount = source.otsCount;
		hitFactor = source.hitFactor;
		penaltyPoints = source.penaltyPoints;
		totalPoints = source.totalPoints;
		hitsFirst = source.hitsFirst;
		hitsSecond = source.hitsSecond;
		hitsFourth = source.hitsFourth;
		hitsThird = source.hitsThird;
		procedurals = source.procedurals;
		// When the source's fieldCounts, packedShots, stageInfo or fieldMap is null (or, for
		// fieldMap, empty), this result keeps its own. marked, noScoring and sortedResults are
		// never copied.
		if (source.fieldCounts != null) {
			fieldCounts = new LinkedHashMap<>(source.fieldCounts);
		}
		finalScore = source.finalScore;
		completionState = source.completionState;
		times = ArrayUtils.resizeDoubles(source.times, -1);
		if (source.packedShots != null) {
			packedShots = new long[source.packedShots.length];
			System.arraycopy(source.packedShots, 0, packedShots, 0, source.packedShots.length);
		}
		hitCounts = ArrayUtils.deepCopy(source.hitCounts);
		hitsA = source.hitsA;
		hitsB = source.hitsB;
		hitsC = source.hitsC;
		hitsD = source.hitsD;
		hitsM = source.hitsM;
		hitsNs = source.hitsNs;
		hitsNpm = source.hitsNpm;
		apenValue = source.apenValue;
		apenPercent = source.apenPercent;
		timeValue = source.timeValue;
		zoneMisses = ArrayUtils.resizeInts(source.zoneMisses, -1);
		zoneHits = ArrayUtils.resizeInts(source.zoneHits, -1);
		shotCodes = ArrayUtils.resizeInts(source.shotCodes, -1);
		hitsByTarget = ArrayUtils.deepCopy(source.hitsByTarget);
		missesByTarget = ArrayUtils.deepCopy(source.missesByTarget);
		if (source.stageInfo != null) {
			stageInfo = new ChronoCalculator(source.stageInfo);
		}
		extraFlag = source.extraFlag;
		disqualified = source.disqualified;
		sdq = source.sdq;
		comment = source.comment;
		tags = source.tags == null ? null : new ArrayList<>(source.tags);
		altTags = source.altTags != null ? new ArrayList<>(source.altTags) : null;
		deviceId = source.deviceId;
		deviceName = source.deviceName;
		if (source.fieldMap != null && !source.fieldMap.isEmpty()) {
			fieldMap = new HashMap<>(source.fieldMap);
		}
	}

	/**
	 * Returns 0 if the result is incomplete, 1 if complete, 2 if there are excess shots
	 * and 3 if time(s) are missing.
	 */
	public int computeCompletion(Match match, Stage stage) {
		// Disqualified, SDQ and no-scoring results count as complete whatever their entries are.
		if (disqualified || sdq || noScoring) {
			return 1;
		}
		Stage.ScoreType type = stage.scoreType;
		// Raw points and Pro-Am completion is set by hand through extraFlag.
		if (type == Stage.ScoreType.ScoreType_RawPoints) {
			return extraFlag ? 1 : 0;
		}
		if (type == Stage.ScoreType.ScoreType_ProAm) {
			return extraFlag ? 1 : 0;
		}
		if (type == Stage.ScoreType.ScoreType_NraAction) {
			// NRA Action is complete unless the stage counts time, has rounds, and the first time
			// is missing or 0, which gives state 3.
			if (stage.countsTargets && stage.roundCount > 0) {
				int strings = times == null ? 0 : times.length;
				if (strings == 0 || times[0] == 0.0) {
					return 3;
				}
			}
			return 1;
		}
		if (type == Stage.ScoreType.ScoreType_PrsPrecisionRifle) {
			// PRS types first require the first time when the stage counts time. They then report
			// 0 as soon as an entry is still at or above the 99999 unscored marker, and 0 when the
			// entries are missing.
			if (stage.countsTargets) {
				int strings = times == null ? 0 : times.length;
				if (strings == 0 || times[0] == 0.0) {
					return 3;
				}
			}
			if (packedShots == null) {
				return 0;
			}
			int shotIndex = 0;
			int targetIndex = 0;
			while (shotIndex < packedShots.length && targetIndex < stage.targets.size()) {
				StageScore target = stage.targets.get(targetIndex++);
				if (!target.scored) {
					long shot = packedShots[shotIndex++];
					// 99999 marks an unscored shot
					if (shot >= 99999) {
						return 0;
					}
				}
			}
		} else if (type == Stage.ScoreType.ScoreType_PrsShotsLimited) {
			if (stage.countsTargets) {
				int strings = times == null ? 0 : times.length;
				if (strings == 0 || times[0] == 0.0) {
					return 3;
				}
			}
			if (shotCodes == null) {
				return 0;
			}
			for (int shotIndex = 0; shotIndex < stage.shotCount && shotIndex < shotCodes.length; shotIndex++) {
				long shot = shotCodes[shotIndex];
				if (shot >= 99999) {
					return 0;
				}
			}
		} else if (type != Stage.ScoreType.ScoreType_Fixed
				&& type != Stage.ScoreType.ScoreType_IcoreFixedTime
				&& type != Stage.ScoreType.ScoreType_Chrono) {
			// Other timed types need times, and missing times or any zero time give 3. Time Plus
			// with several strings tolerates one zero time.
			int lastTime = (times == null) ? 0 : times.length;
			// Time Plus with several strings allows one string without a time.
			boolean hasImplicitTargets = (type == Stage.ScoreType.ScoreType_TimePlus) && (lastTime > 1);
			if (!hasImplicitTargets && lastTime == 0) {
				return 3;
			}
			int dead = 0;
			for (int index = 0; index < lastTime; index++) {
				if (times[index] == 0.0) {
					// For steel types a zero time is excused when that string has a hit on an item
					// worth at least a positive fixed time. Example: fixedTime 30 and one hit on
					// an item worth 30 let the string pass.
					if (type == Stage.ScoreType.ScoreType_SteelChallenge
							|| type == Stage.ScoreType.ScoreType_IcoreSteel
							|| type == Stage.ScoreType.ScoreType_TimePlusCustom) {
						if (hitsByTarget != null && hitsByTarget.length > index) {
							int[] allHits = hitsByTarget[index];
							boolean hit = false;
							for (int itemIndex = 0; itemIndex < match.penalties.size() && itemIndex < allHits.length; itemIndex++) {
								ScoringItem value = match.penalties.get(itemIndex);
								if (allHits[itemIndex] > 0 && value.points >= stage.fixedTime && stage.fixedTime > 0) {
									// An item worth the fixed time stands in for the missing time.
									hit = true;
									break;
								}
							}
							if (hit) {
								continue;
							}
						}
					}
					dead++;
					if (dead > ((hasImplicitTargets) ? 1 : 0)) {
						return 3;
					}
				}
			}
		}

		// A negative zone count, and for IDPA a negative shot code, gives 0. These checks run
		// after the time checks, so missing times take precedence.
		if (type == Stage.ScoreType.ScoreType_TimePlus
				|| type == Stage.ScoreType.ScoreType_IDPA
				|| type == Stage.ScoreType.ScoreType_IcoreShotsUnlimited
				|| type == Stage.ScoreType.ScoreType_IcoreShotsLimited
				|| type == Stage.ScoreType.ScoreType_IcoreFixedTime) {
			if (zoneHits != null) {
				int width = Math.min(match.penalties.size(), zoneHits.length);
				for (int i = 0; i < width; i++) {
					if (zoneHits[i] < 0) {
						return 0;
					}
				}
			}
			if (zoneMisses != null) {
				int width = Math.min(match.bonuses.size(), zoneMisses.length);
				for (int i = 0; i < width; i++) {
					if (zoneMisses[i] < 0) {
						return 0;
					}
				}
			}
		}

		if (type == Stage.ScoreType.ScoreType_IDPA) {
			if (shotCodes != null) {
				int width = Math.min(stage.shotCount, shotCodes.length);
				for (int i = 0; i < width; i++) {
					if (shotCodes[i] < 0) {
						return 0;
					}
				}
			}
		}

		if (type != Stage.ScoreType.ScoreType_Comstock
				&& type != Stage.ScoreType.ScoreType_Comstock2
				&& type != Stage.ScoreType.ScoreType_Virginia
				&& type != Stage.ScoreType.ScoreType_Fixed
				&& type != Stage.ScoreType.ScoreType_IcoreShotsUnlimited
				&& type != Stage.ScoreType.ScoreType_IcoreShotsLimited
				&& type != Stage.ScoreType.ScoreType_IcoreFixedTime) {
			// UPL checks each unscored target's entry with computeUplScore and returns the first
			// result other than 1. Without packed shots the result counts as complete.
			if (type == Stage.ScoreType.ScoreType_TimePlus_UPL) {
				if (packedShots != null) {
					int result = 1;
					int shotIndex = 0;
					int targetIndex = 0;
					while (shotIndex < packedShots.length && targetIndex < stage.targets.size() && result == 1) {
						StageScore target = stage.targets.get(targetIndex++);
						if (!target.scored) {
							result = computeUplScore(target, shotIndex);
							shotIndex++;
						}
					}
					return result;
				}
			} else if (type == Stage.ScoreType.ScoreType_Chrono) {
				// Chrono needs data with a non-blank label other than NO_LABEL.
				if (stageInfo == null) {
					return 0;
				}
				if (StringUtils.isBlank(stageInfo.label) || ChronoCalculator.NO_LABEL.equalsIgnoreCase(stageInfo.label)) {
					return 0;
				}
			}
		} else {
			// Comstock and ICORE types check each unscored target with computeStringScore and
			// return the first 0 or 2. With no packed shots they count as complete.
			int shotIndex = 0;
			int targetIndex = 0;
			if (packedShots != null) {
				while (shotIndex < packedShots.length && targetIndex < stage.targets.size()) {
					StageScore target = stage.targets.get(targetIndex++);
					if (!target.scored) {
						int result = computeStringScore(target, shotIndex++);
						if (result != 1) {
							return result;
						}
					}
				}
			}
		}
		return 1;
	}

	/**
	 * Returns the completion state of the specified shot.
	 *
	 * @param type   The stage's score type.
	 * @param target The target object containing expected scoring value.
	 * @param index  The shot's slot in the packed shots.
	 * @return 0, 1 or 2.
	 */
	public int computeShotScore(Stage.ScoreType type, StageScore target, int index) {
		// UPL has its own slot sum, and every other type uses computeStringScore.
		if (type == Stage.ScoreType.ScoreType_TimePlus_UPL) {
			return computeUplScore(target, index);
		}
		return computeStringScore(target, index);
	}

	public final int computeStringScore(StageScore target, int index) {
		// Sums slots 1 to 5 and slot 7, leaving slot 6 out, and compares the total with
		// target.scoringType: fewer gives 0, more gives 2, equal gives 1. Example: scoringType 2
		// with one unit in slot 1 and one in slot 5 gives 1.
		long shot = packedShots[index];
		int possiblePoints = target.scoringType;
		int totalPoints = PackedScoreBits.getSlot1(shot)
				+ PackedScoreBits.getSlot2(shot)
				+ PackedScoreBits.getSlot3(shot)
				+ PackedScoreBits.getSlot4(shot)
				+ PackedScoreBits.getSlot5(shot)
				+ PackedScoreBits.getSlot7(shot);
		if (totalPoints < possiblePoints) {
			return 0;
		}
		if (totalPoints != possiblePoints) {
			return 2;
		}
		return 1;
	}

	public final int computeUplScore(StageScore target, int index) {
		// Same rule, but only slots 1, 3, 4 and 5 count.
		long shot = packedShots[index];
		int possiblePoints = target.scoringType;
		int totalPoints = PackedScoreBits.getSlot1(shot)
				+ PackedScoreBits.getSlot3(shot)
				+ PackedScoreBits.getSlot4(shot)
				+ PackedScoreBits.getSlot5(shot);
		if (totalPoints < possiblePoints) {
			return 0;
		}
		if (totalPoints != possiblePoints) {
			return 2;
		}
		return 1;
	}

	public double computeTopThreeAverage(Match match) {
		// Only USPSA Pistol results with one score, or with at least three, give a value. A single
		// score is returned as it is, and two scores give 0. Otherwise the three largest scores
		// are averaged. Example: {650, 640, 660, 630} give 650.
		if (stageInfo == null
				|| stageInfo.scores == null
				|| !(stageInfo.scores.length >= 3 || stageInfo.scores.length == 1)
				|| match.type != Match.MatchType.USPSA_Pistol) {
			return 0;
		} else if (stageInfo.scores.length == 1) {
			return stageInfo.scores[0];
		}
		ArrayList<Double> topThree = ArrayUtils.toDoubleList(stageInfo.scores);
		Collections.sort(topThree, Collections.reverseOrder());
		return ArrayUtils.sumList(topThree.subList(0, 3)) / 3.0;
	}

	public static void addCountWithSuffix(ArrayList<ResultNode> output, String label, int count, String suffix) {
		// Only positive counts produce a row.
		if (count > 0) {
			output.add(new CountRow(label, count).setSuffix(suffix));
		}
	}

	public static void addCount(ArrayList<ResultNode> output, String label, int count, boolean showZero) {
		// With showZero, a zero count still adds a row, though CountRow.isVisible reports that row
		// hidden.
		if (showZero || count > 0) {
			output.add(new CountRow(label, count));
		}
	}

	public static void addRatedCount(ArrayList<ResultNode> output, String label, int count, double ratio, boolean showZero) {
		// showZero also becomes the row's forced flag, so forced zero rows stay visible. Rows with
		// a zero count are marked worst.
		if (showZero || count > 0) {
			output.add(new PenaltyRow(label, count, ratio, showZero).markWorst(count == 0));
		}
	}

	public static void addValue(ArrayList<ResultNode> output, String label, double value) {
		// Any non-zero value adds a row, negative values included.
		if (value != 0.0) {
			output.add(new PercentRow(label, value));
		}
	}

	public static void addFraction(ArrayList<ResultNode> output, String label, double value) {
		// Only positive values add a row.
		if (value > 0.0) {
			output.add(new FractionRow(label, value));
		}
	}

	public static class ScoreSlot {
		/**
		 * As toScoreSlots fills them, index is the string's position, hits holds the string time,
		 * misses the weighted hits and weight the weighted misses. score is their capped sum, and
		 * dropped marks a string left out of the total.
		 */
		public int index;
		public double hits;
		public double misses;
		public double weight;
		public double score;
		public boolean dropped = false;
	}

	public static class DecimalRow extends ResultNode {
		public double value;

		/**
		 * Shown in tenths and visible only when positive.
		 */
		public DecimalRow(String label, double value) {
			this.label = label;
			this.value = value;
		}

		@Override
		public String getText() {
			return NumberFormatter.toTenthsString(value);
		}

		@Override
		public boolean isVisible() {
			return (value > 0);
		}
	}

	/**
	 * Visible for any non-zero value, negative included, so both added and subtracted times show.
	 */
	public static class PercentRow extends ResultNode {
		// 1.0 is shown as 100.
		public double value;

		public PercentRow(String label, double value) {
			this.label = label;
			this.value = value;
		}

		@Override
		public String getText() {
			StringBuilder output = new StringBuilder();
			NumberFormatter.appendFixedDecimal(output, value * 100, 2);
			return output.toString();
		}

		@Override
		public boolean isVisible() {
			return (value != 0);
		}
	}

	/**
	 * Visible only for positive counts.
	 */
	public static class CountRow extends ResultNode {
		public int count;

		public CountRow(String label, int count) {
			this.label = label;
			this.count = count;
		}

		@Override
		public String getText() {
			return Integer.toString(count);
		}

		@Override
		public boolean isVisible() {
			return (count > 0);
		}
	}

	/**
	 * Shows every value in one bracketed, comma-separated list. It is always visible, even when
	 * the array is null or empty.
	 */
	public static class ArrayRow extends ResultNode {
		public double[] values;

		public ArrayRow(String label, double[] values) {
			this.label = label;
			this.values = values;
		}

		@Override
		public String getText() {
			StringBuilder output = new StringBuilder();
			output.append("[");
			if (values != null) {
				for (int index = 0; index < values.length; index++) {
					if (index > 0) {
						output.append(", ");
					}
					NumberFormatter.appendFixedDecimal(output, values[index] * 100, 2);
				}
			}
			return output.append("]").toString();
		}

		@Override
		public boolean isVisible() {
			return true;
		}
	}

	/**
	 * Shows the count, followed by "×" and the rate when the rate is non-zero. Visible when forced
	 * or when the count is positive.
	 */
	public static class PenaltyRow extends ResultNode {
		public int count;
		public double ratio;
		public final boolean forced;

		public PenaltyRow(String label, int count, double ratio, boolean forced) {
			this.label = label;
			this.count = count;
			this.ratio = ratio;
			this.forced = forced;
		}

		@Override
		public String getText() {
			StringBuilder output = new StringBuilder();
			output.append(Integer.toString(count));
			if (ratio != 0) {
				output.append("×");
				NumberFormatter.appendFixedDecimal(output, ratio * 100, 2);
			}
			return output.toString();
		}

		@Override
		public boolean isVisible() {
			return forced || (count > 0);
		}
	}

	/**
	 * Shown with four decimals and visible for any non-zero value.
	 */
	public static class FractionRow extends ResultNode {
		public double value;

		public FractionRow(String label, double value) {
			this.label = label;
			this.value = value;
		}

		@Override
		public String getText() {
			StringBuilder output = new StringBuilder();
			NumberFormatter.appendFixedDecimal(output, value * 10000, 4);
			return output.toString();
		}

		@Override
		public boolean isVisible() {
			return (value != 0);
		}
	}

	/**
	 * Orders by uid in descending order. Null results and null uids sort after all others and
	 * compare equal to each other. Since only uid is read, results with the same uid compare
	 * equal.
	 */
	public static final class NameComparator implements Comparator<StageResult>, Serializable {

		@Override
		public int compare(StageResult first, StageResult second) {
			String firstId = (first == null) ? null : first.uid;
			String secondId = (second == null) ? null : second.uid;
			if (secondId == null) {
				return (firstId == null) ? 0 : -1;
			} else {
				// secondId.compareTo(firstId) reverses the natural string order. Example: uids "b"
				// and "a" sort with "b" first.
				return (firstId == null) ? 1 : secondId.compareTo(firstId);
			}
		}
	}
}
