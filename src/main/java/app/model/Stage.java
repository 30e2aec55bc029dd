/*
 * Holds one match stage's settings, its target and penalty lists and its scorecards, and derives
 * its point totals, time limit and display label from them. ScoreType fixes how a stage is scored:
 * its flags decide validity, and its penalty-name sets filter scoring items while keeping their
 * list indices. After a match is loaded, attach fills any null collections and calls updateScores,
 * which picks a summing rule by score type through scoreFor and sumPoints. Incoming data goes
 * through matchesSignature, which tests whether every given setting equals the current one, and
 * through mergeFrom, which adopts newer data with copy and records the old and new stage as a pair
 * in MatchScores.
 */
package app.model;

import app.util.ArrayUtils;
import app.util.IoUtils;
import app.util.NumberFormatter;
import app.util.Pair;
import app.util.StringUtils;
import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Equality and hash code use key alone, so any two stages with a null key are equal, and a HashSet
 * holds at most one of them.
 */
public class Stage implements Serializable {
    /**
     * Each constant carries a storage code, a display label, timed, scored and timerBased flags,
     * and an optional set of penalty names; the four-argument constructor sets timerBased equal to
     * scored.
     */
    public enum ScoreType {
        ScoreType_Comstock("Comstock", "Comstock", false, true),
        ScoreType_Comstock2("Comstock2", "Comstock2", false, true),
        ScoreType_Virginia("Virginia", "Virginia Count", false, true),
        ScoreType_Fixed("Fixed", "Fixed Time", false, false, true),
        ScoreType_TimePlus("TimePlus", "Time Plus", true, true),
        ScoreType_TimePlus_UPL("UPL", "Time Plus UPL", true, true, true, "Steel Miss", "Procedural Penalty"),
        ScoreType_RawPoints("RawPointsEntry", "Match Points Entry", false, false),
        ScoreType_IDPA("IDPA", "Points Down", true, true),
        ScoreType_SteelChallenge("SteelChallenge", "Action Steel", true, true),
        ScoreType_TimePlusCustom("TimePlusCustom", "Time Plus Custom", true, true),
        ScoreType_IcoreShotsUnlimited("IcoreShotsUnlimited", "Shots Unlimited", true, true, true, "Miss", "No Shoot", "Extra Hit", "Extra Shot", "Missed Stop Plate", "Failing to make Chrono"),
        ScoreType_IcoreShotsLimited("IcoreShotsLimited", "Shots Limited", true, true, true, "Miss", "No Shoot", "Missed Stop Plate", "Failing to make Chrono"),
        ScoreType_IcoreFixedTime("IcoreFixedTime", "Fixed Time", true, false, true, "Miss", "No Shoot", "Extra Hit", "Extra Shot", "Missed Stop Plate", "Failing to make Chrono"),
        ScoreType_IcoreSteel("IcoreSteel", "Steel", true, true, true, "No Shoot", "Foot Fault", "FTE", "Extra Hit", "Extra Shot", "Failing to make Chrono"),
        /**
         * The PRS and NRA constants override isValidFor to follow the stage's countsTargets flag
         * instead of scored.
         */
        ScoreType_PrsPrecisionRifle("PrecisionRifle", "PRS Targets", false, true) {
            @Override
            public boolean isValidFor(Stage stage) {
                return stage.countsTargets;
            }
        },
        ScoreType_PrsShotsLimited("PRSShotsLimited", "PRS Shots Limited", false, true) {
            @Override
            public boolean isValidFor(Stage stage) {
                return stage.countsTargets;
            }
        },
        ScoreType_ProAm("ProAm", "Falling Plates", false, false, true),
        ScoreType_NraAction("NRAAction", "Points", false, false) {
            @Override
            public boolean isValidFor(Stage stage) {
                return stage.countsTargets;
            }
        },
        ScoreType_Mixed("Mixed", "Mixed", false, false),
        ScoreType_Chrono("Chrono", "Chrono", false, false, false, "Hits on Non-Threat", "Procedural Error", "Failure to Do Right", "Flagrant", "Finger PE", "Miss", "No Shoot", "Premature Start", "Foot Fault", "FTE", "Procedural", "Extra Hit", "Extra Shot", "Overtime Shot", "Missed Stop Plate"),
        ScoreType_Invalid("Invalid", "Invalid", false, false);

        /**
         * Returns the constants in declaration order, which is the order values() gives, as a new
         * array on each call.
         */
        public static ScoreType[] all() {
            return new ScoreType[]{
                    ScoreType_Comstock,
                    ScoreType_Comstock2,
                    ScoreType_Virginia,
                    ScoreType_Fixed,
                    ScoreType_TimePlus,
                    ScoreType_TimePlus_UPL,
                    ScoreType_RawPoints,
                    ScoreType_IDPA,
                    ScoreType_SteelChallenge,
                    ScoreType_TimePlusCustom,
                    ScoreType_IcoreShotsUnlimited,
                    ScoreType_IcoreShotsLimited,
                    ScoreType_IcoreFixedTime,
                    ScoreType_IcoreSteel,
                    ScoreType_PrsPrecisionRifle,
                    ScoreType_PrsShotsLimited,
                    ScoreType_ProAm,
                    ScoreType_NraAction,
                    ScoreType_Mixed,
                    ScoreType_Chrono,
                    ScoreType_Invalid,
            };
        }

        /**
         * Keeps items whose name is not in names and whose index is not in excluded, keyed by the
         * original index so callers can map back into the list; e.g. items [A, B, C], names {B},
         * excluded {2} gives {0: A}. A null names removes nothing by name, but excluded must be
         * non-null whenever items has entries.
         */
        public static LinkedHashMap<Integer, ScoringItem> filterItems(ArrayList<ScoringItem> items, HashSet<String> names, TreeSet<Integer> excluded) {
            LinkedHashMap<Integer, ScoringItem> result = new LinkedHashMap<>();
            if (items != null) {
                for (int i = 0; i < items.size(); i++) {
                    ScoringItem item = items.get(i);
                    if ((names == null || !names.contains(item.name)) && !excluded.contains(i)) {
                        result.put(i, item);
                    }
                }
            }
            return result;
        }

        /**
         * Only the given constants are searched, in the order given; a null label throws
         * NullPointerException, and no match gives ScoreType_Invalid.
         */
        public static ScoreType fromLabel(String label, ScoreType... values) {
            for (ScoreType value : values) {
                if (label.equalsIgnoreCase(value.label)) {
                    return value;
                }
            }
            return ScoreType_Invalid;
        }

        /**
         * Case-insensitive match on code over all constants; unlike labels, the codes are
         * distinct, so at most one constant matches.
         */
        public static ScoreType fromCode(String code) {
            for (ScoreType value : values()) {
                if (code.equalsIgnoreCase(value.code)) {
                    return value;
                }
            }
            return ScoreType_Invalid;
        }

        public final boolean timed;
        public final String code;
        public final boolean scored;
        public final String label;
        /**
         * Names of items that filterPenalties drops; null for constants built without names, so
         * then nothing is dropped by name.
         */
        public final HashSet<String> penaltyNames;
        public final boolean timerBased;
        /**
         * The only constructor that assigns this sets it to null, so filterAlternates drops items
         * by excluded index alone.
         */
        public final HashSet<String> alternateNames;

        /**
         * Untimed-flag shorthand: a scored type is also timer based unless the five-argument form
         * says otherwise.
         */
        ScoreType(String code, String label, boolean timed, boolean scored) {
            this(code, label, timed, scored, scored);
        }

        ScoreType(String code, String label, boolean timed, boolean scored, boolean timerBased) {
            this(code, label, timed, scored, timerBased, (String[]) null);
        }

        ScoreType(String code, String label, boolean timed, boolean scored, boolean timerBased, String... penaltyNames) {
            this.code = code;
            this.label = label;
            this.timed = timed;
            this.scored = scored;
            this.timerBased = timerBased;
            // Copying the varargs into a set collapses duplicates and makes filterItems look names
            // up by exact, case-sensitive match.
            this.penaltyNames = penaltyNames == null ? null : new HashSet<>(Arrays.asList(penaltyNames));
            this.alternateNames = null;
        }

        public LinkedHashMap<Integer, ScoringItem> filterAlternates(ArrayList<ScoringItem> items, TreeSet<Integer> excluded) {
            return filterItems(items, alternateNames, excluded);
        }

        public LinkedHashMap<Integer, ScoringItem> filterPenalties(ArrayList<ScoringItem> items, TreeSet<Integer> excluded) {
            return filterItems(items, penaltyNames, excluded);
        }

        /**
         * Default validity is the scored flag, so e.g. ScoreType_Mixed, ScoreType_RawPoints and
         * ScoreType_Invalid are never valid.
         */
        public boolean isValidFor(Stage stage) {
            return scored;
        }

        /**
         * Because labels repeat, "Fixed Time" resolves to ScoreType_Fixed, the first declared, and
         * never to ScoreType_IcoreFixedTime.
         */
        public static ScoreType parse(String label) {
            return fromLabel(label, values());
        }
    }

    /**
     * Accepts either a file name ending in .pdf or the PDF MIME type string itself,
     * case-insensitively; Locale.ENGLISH keeps lower-casing independent of the device locale.
     */
    public static boolean isPdfName(String path) {
        if (path == null) return false;
        String trimmed = path.toLowerCase(Locale.ENGLISH);
        return trimmed.endsWith(".pdf") || "application/pdf".equals(trimmed);
    }

    public static boolean isPdfFile(File input) {
        if (input == null) return false;
        String name = input.getName().toLowerCase(Locale.ENGLISH);
        // A name with a dot is decided by its extension alone, without opening the file.
        if (name.indexOf('.') > -1) return name.endsWith(".pdf") || "application/pdf".equals(name);
        // Only dot-free names are sniffed: the first four bytes are read and compared.
        byte[] buffer = new byte[4];
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(input);
            // A file shorter than four bytes, or any read failure, falls through to false.
            if (stream.read(buffer) == 4) {
                // "%PDF" file header
                return buffer[0] == 0x25 && buffer[1] == 0x50 && buffer[2] == 0x44 && buffer[3] == 0x46;
            }
        } catch (Exception ignored) {
        } finally {
            // Runs on every path, including the early return inside try, so the stream is
            // released.
            IoUtils.closeQuietly(stream);
        }
        return false;
    }

    /**
     * Collects entries whose scored flag is false; a null list gives an empty one.
     */
    public static ArrayList<StageScore> activeTargets(ArrayList<StageScore> source) {
        ArrayList<StageScore> dest = new ArrayList<>();
        if (source != null) {
            for (int i = 0; i < source.size(); i++) {
                StageScore target = source.get(i);
                if (!target.scored) dest.add(target);
            }
        }
        return dest;
    }

    public static int countActive(ArrayList<StageScore> source) {
        return source == null ? 0 : activeTargets(source).size();
    }

    /**
     * Non-Comstock2 types return multiplier times sumPoints seeded with position; e.g. multiplier
     * 2, position 0 and unscored targets of 5 and 3 give 16. Comstock2 ignores position and
     * weights each unscored target by the A value of the match's stage score with the same label,
     * or 1 if none is found.
     */
    public static int scoreFor(Match match, ScoreType scoreType, ArrayList<StageScore> targets, int position) {
        if (scoreType != ScoreType.ScoreType_Comstock2) return match.getMultiplier() * sumPoints(targets, position);
        int score = 0;
        if (targets != null) {
            int multiplier = match.getMultiplier();
            for (int i = 0; i < targets.size(); i++) {
                StageScore target = targets.get(i);
                if (!target.scored) {
                    StageScore found = match.findStageScore(target.label);
                    // For example, with multiplier 2, values 2 and 1 for targets of 5 and 3,
                    // Comstock2 gives 5·2·2 + 3·2·1 = 26.
                    int value = found == null ? 1 : found.itemValue("A");
                    score += target.scoringType * multiplier * value;
                }
            }
        }
        return score;
    }

    /**
     * Adds scoringType of each unscored target to the seed; e.g. seed 10 with [5 unscored, 3
     * scored] gives 15, and a null list returns the seed.
     */
    public static int sumPoints(ArrayList<StageScore> targets, int initialPoints) {
        if (targets != null) for (int i = 0; i < targets.size(); i++) {
            StageScore target = targets.get(i);
            if (!target.scored) {
                initialPoints += target.scoringType;
            }
        }
        return initialPoints;
    }

    /**
     * Sole basis of equals and hashCode.
     */
    public String key;
    public String subtitle;
    public String name;
    public String modifiedDate;
    public int number;
    public ArrayList<StageScore> targets;
    public ArrayList<StageScore> secondaryTargets;
    public int shotCount;
    /**
     * Multiplied total from scoreFor, set by updateScores only for the Fixed, Comstock, Comstock2,
     * Virginia and ICORE fixed or shots types.
     */
    public int pistolScore;
    /**
     * Keyed by the key passed to putScorecard, which also becomes the card's name;
     * ConcurrentHashMap rejects null keys and values.
     */
    public ConcurrentHashMap<String, StageResult> scorecards;
    /**
     * Unmultiplied total whose meaning depends on scoreType; see updateScores.
     */
    public int scoreTotal;
    public int roundCount;
    public boolean tieBreak;
    /**
     * Used as the starting value when target points are summed.
     */
    public int position;
    public ScoreType scoreType;
    public boolean customNameEnabled;
    public String customName;
    public boolean scoringEnabled;
    /**
     * Defaults to 100 and becomes the bonus for Time_Plus_Points matches when timeMode is 0.
     */
    public int timePlusCap;
    public int shotsLimit;
    public int multiplier;
    /**
     * Used as the time limit only for the fixed-time and steel types, and only when positive.
     */
    public double fixedTime;
    public boolean hidden;
    public boolean flagged;
    public double extraScore;
    public boolean countsTargets;
    public double bonusTime;
    public String pdfPath;
    public String resultsKey;
    public int variant;
    public int rawMode;
    /**
     * Target indices that matchesSignature compares as a set; copies always get their own TreeSet.
     */
    public TreeSet<Integer> excludedTargets;
    public TreeSet<Integer> dnfTargets;
    public int timeMode;
    public String pdfKey;
    /**
     * Captures a two-digit, dash, two-digit group anywhere in a string.
     */
    public static final Pattern CLASSIFIER_PATTERN = Pattern.compile("(\\d{2}-\\d{2})");
    /**
     * These four patterns and NUMBER_ORDER are assigned in the static block at the end of the
     * class.
     */
    public static final Pattern stageMentionPattern;
    public static final Pattern bracketRangePattern;
    public static final Pattern stageRangePattern;
    public static final Pattern stageNamePattern;
    public static final Comparator<Stage> NUMBER_ORDER;

    /**
     * Starts with ScoreType_Invalid and non-null collections, so updateScores and the copy methods
     * can iterate without null checks; key and name stay null.
     */
    public Stage() {
        scoreType = ScoreType.ScoreType_Invalid;
        customNameEnabled = false;
        customName = "";
        scoringEnabled = true;
        countsTargets = true;
        bonusTime = 0.0;
        timePlusCap = 100;
        multiplier = 1;
        fixedTime = 30.0;
        extraScore = 0.0;
        hidden = false;
        timeMode = 0;
        rawMode = 0;
        excludedTargets = new TreeSet<>();
        dnfTargets = new TreeSet<>();
        targets = new ArrayList<>();
        secondaryTargets = new ArrayList<>();
        scorecards = new ConcurrentHashMap<>();
    }

    /**
     * A custom name wins; otherwise a leading bracketed range such as "[03-12] Hallway" gives
     * "03-12", and anything else gives "none", yielding e.g. "/folder/03-12.png". A null name
     * without a custom name throws NullPointerException in matcher.
     */
    public String imagePath(Match match) {
        String fileName;
        if (hasCustomName()) {
            fileName = customName;
        } else {
            Matcher matcher = bracketRangePattern.matcher(name);
            fileName = matcher.find() ? matcher.group(1) : "none";
        }
        return "/" + match.type.imageFolder + "/" + fileName + ".png";
    }

    /**
     * Replaces the list contents with new StageScore objects built from each entry; scores must be
     * non-null.
     */
    public void copyTargets(ArrayList<StageScore> scores) {
        targets.clear();
        for (int i = 0; i < scores.size(); i++) {
            targets.add(new StageScore(scores.get(i)));
        }
    }

    /**
     * Distinct item names across all penalty targets, in the order first seen.
     */
    public LinkedHashSet<String> collectPenaltyNames() {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        if (secondaryTargets != null) {
            for (StageScore target : secondaryTargets) {
                if (target.items != null) {
                    for (TargetZone item : target.items) {
                        if (!result.contains(item.name)) {
                            result.add(item.name);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * A null scorecard is ignored. The hit, miss and shot-code arrays go through ArrayUtils
     * helpers before the card is stamped with device and user identity and named after key.
     */
    public void putScorecard(StageResult scorecard, String key, String deviceName, String deviceId, String uid) {
        if (scorecard == null) return;
        ArrayUtils.clampNegative(scorecard.zoneHits);
        ArrayUtils.clampNegative(scorecard.zoneMisses);
        ArrayUtils.clampNegative(scorecard.shotCodes);
        ArrayUtils.clampNegative2D(scorecard.hitsByTarget);
        ArrayUtils.clampNegative2D(scorecard.missesByTarget);
        scorecard.uid = uid;
        scorecard.deviceName = deviceName;
        scorecard.deviceId = deviceId;
        scorecard.name = key;
        // If a card already sat under this key, the displaced card is passed to addResult and its
        // sortedResults to addAll on the new card, so the earlier results feed the replacement.
        StageResult result = scorecards.put(key, scorecard);
        if (result != null) {
            scorecard.addResult(result);
            scorecard.addAll(result.sortedResults);
        }
    }

    /** The file name of the stage's image in the match folder, or null. */
    public String getImageName() {
        return pdfPath;
    }

    public boolean hasImage() {
        return !StringUtils.isBlank(pdfPath);
    }

    /** Whether the stage has poppers that may be not-pre-missed (NPM). */
    public boolean allowsNpm() {
        return shotsLimit > 0;
    }

    /** Called once the whole match is read: the stage's scores follow the match's settings. */
    public void attach(Match match) {
        // The collections are public and can be null, for example after deserialization, which
        // skips the constructor; updateScores iterates targets and secondaryTargets and needs
        // both.
        if (targets == null) targets = new ArrayList<>();
        if (secondaryTargets == null) secondaryTargets = new ArrayList<>();
        if (scorecards == null) scorecards = new ConcurrentHashMap<>();
        updateScores(match);
    }

    /**
     * Types not named in any branch leave pistolScore and scoreTotal unchanged. For the first
     * group, unscored targets of 5 and 3, position 0 and match multiplier 2 give pistolScore 16
     * and scoreTotal 8.
     */
    public void updateScores(Match match) {
        if (scoreType == ScoreType.ScoreType_Fixed || scoreType == ScoreType.ScoreType_Comstock || scoreType == ScoreType.ScoreType_Comstock2 || scoreType == ScoreType.ScoreType_Virginia || scoreType == ScoreType.ScoreType_IcoreFixedTime || scoreType == ScoreType.ScoreType_IcoreShotsLimited || scoreType == ScoreType.ScoreType_IcoreShotsUnlimited) {
            if (scoreType == ScoreType.ScoreType_Fixed) {
                for (int i = 0; i < targets.size(); i++) {
                    StageScore target = targets.get(i);
                    if (!target.scored) {
                        // Fixed stages store each target's value in penalties too, which is what
                        // sumTargetPoints sums and what matchesSignature expects from an imported
                        // Fixed stage.
                        target.penalties = target.scoringType;
                    }
                }
            }
            pistolScore = scoreFor(match, scoreType, targets, position);
            scoreTotal = sumPoints(targets, position);
        } else if (scoreType == ScoreType.ScoreType_NraAction) {
            int points = 0;
            for (int i = 0; i < secondaryTargets.size(); i++) {
                StageScore target = secondaryTargets.get(i);
                if (!target.scored) points += target.scoringType;
            }
            scoreTotal = points;
        } else if (scoreType == ScoreType.ScoreType_PrsPrecisionRifle) {
            scoreTotal = countActiveTargets();
        } else if (scoreType == ScoreType.ScoreType_PrsShotsLimited) {
            scoreTotal = shotCount;
        }
    }

    public ArrayList<StageScore> getActiveTargets() {
        return activeTargets(targets);
    }

    public int countActiveTargets() {
        return countActive(targets);
    }

    /**
     * USPSA pistol matches get the multiplied pistolScore, Time_Plus_Points matches in time mode 0
     * get timePlusCap, and any other match gets 0.
     */
    public int bonusFor(Match match) {
        int bonus = 0;
        if (match.type == Match.MatchType.USPSA_Pistol) {
            bonus = pistolScore;
        } else if (match.type == Match.MatchType.Time_Plus_Points && timeMode == 0) {
            bonus = timePlusCap;
        }
        return bonus;
    }

    public boolean hasCustomName() {
        return customNameEnabled && !StringUtils.isBlank(customName);
    }

    @Override
    public int hashCode() {
        return key == null ? 0 : key.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Stage stage = (Stage) o;
        return key == null ? stage.key == null : key.equals(stage.key);
    }

    /**
     * Sets the constructor defaults first, so any null name, key or customName in the source
     * leaves the default in place; source.scorecards must be non-null because it is iterated
     * directly.
     */
    public Stage(Stage source) {
        customNameEnabled = false;
        customName = "";
        scoringEnabled = true;
        countsTargets = true;
        bonusTime = 0.0;
        timePlusCap = 100;
        multiplier = 1;
        fixedTime = 30.0;
        extraScore = 0.0;
        hidden = false;
        timeMode = 0;
        rawMode = 0;
        excludedTargets = new TreeSet<>();
        dnfTargets = new TreeSet<>();

        number = source.number;
        if (source.key != null) key = source.key;
        modifiedDate = source.modifiedDate;
        subtitle = source.subtitle;
        if (source.name != null) name = source.name;
        targets = new ArrayList<>();
        if (source.targets != null) for (int i = 0; i < source.targets.size(); i++) {
            targets.add(new StageScore(source.targets.get(i)));
        }
        secondaryTargets = new ArrayList<>();
        if (source.secondaryTargets != null) for (int i = 0; i < source.secondaryTargets.size(); i++) {
            secondaryTargets.add(new StageScore(source.secondaryTargets.get(i)));
        }
        shotCount = source.shotCount;
        scorecards = new ConcurrentHashMap<>();
        // Each card is rebuilt from the source card and its sorted results, so later changes to a
        // copy's cards do not reach the source map's entries through the same objects.
        for (StageResult other : source.scorecards.values()) {
            StageResult scorecard = new StageResult(other);
            scorecard.addAll(other.sortedResults);
            // Re-keyed by the card's own name, which matches the map key for cards stored through
            // putScorecard.
            scorecards.put(other.name, scorecard);
        }
        roundCount = source.roundCount;
        position = source.position;
        scoreType = source.scoreType;
        tieBreak = source.tieBreak;
        customNameEnabled = source.customNameEnabled;
        if (source.customName != null) customName = source.customName;
        scoringEnabled = source.scoringEnabled;
        pistolScore = source.pistolScore;
        scoreTotal = source.scoreTotal;
        timePlusCap = source.timePlusCap;
        shotsLimit = source.shotsLimit;
        multiplier = source.multiplier;
        fixedTime = source.fixedTime;
        extraScore = source.extraScore;
        bonusTime = source.bonusTime;
        countsTargets = source.countsTargets;
        timeMode = source.timeMode;
        pdfPath = source.pdfPath;
        pdfKey = source.pdfKey;
        resultsKey = source.resultsKey;
        variant = source.variant;
        rawMode = source.rawMode;
        excludedTargets = source.excludedTargets == null ? new TreeSet<Integer>() : new TreeSet<>(source.excludedTargets);
        dnfTargets = source.dnfTargets == null ? new TreeSet<Integer>() : new TreeSet<>(source.dnfTargets);
        hidden = source.hidden;
        flagged = source.flagged;
    }

    /**
     * Overwrites settings and targets but keeps this stage's key, subtitle, secondaryTargets,
     * scorecards, pdfPath, pdfKey and extraScore; mergeFrom handles the PDF fields separately.
     * Both target lists must be non-null.
     */
    public void copy(Stage source) {
        scoreType = source.scoreType;
        name = source.name;
        number = source.number;
        modifiedDate = source.modifiedDate;
        hidden = source.hidden;
        flagged = source.flagged;
        roundCount = source.roundCount;
        shotCount = source.shotCount;
        scoringEnabled = source.scoringEnabled;
        tieBreak = source.tieBreak;
        customNameEnabled = source.customNameEnabled;
        customName = source.customName;
        pistolScore = source.pistolScore;
        scoreTotal = source.scoreTotal;
        position = source.position;
        shotsLimit = source.shotsLimit;
        timePlusCap = source.timePlusCap;
        fixedTime = source.fixedTime;
        multiplier = source.multiplier;
        timeMode = source.timeMode;
        resultsKey = source.resultsKey;
        variant = source.variant;
        rawMode = source.rawMode;
        excludedTargets = source.excludedTargets == null ? new TreeSet<Integer>() : new TreeSet<>(source.excludedTargets);
        dnfTargets = source.dnfTargets == null ? new TreeSet<Integer>() : new TreeSet<>(source.dnfTargets);
        countsTargets = source.countsTargets;
        bonusTime = source.bonusTime;
        targets.clear();
        for (int i = 0; i < source.targets.size(); i++) {
            targets.add(new StageScore(source.targets.get(i)));
        }
    }

    /**
     * The PDF stamp and the settings stamp are checked independently, so either part can be taken
     * alone.
     */
    public void mergeFrom(Stage source, MatchScores scores) {
        // pdfKey and modifiedDate act as version stamps, and each part is taken from the source only when
        // StringUtils.isLaterThan holds for that part.
        if (StringUtils.isLaterThan(pdfKey, source.pdfKey)) {
            // A blank source path clears the local one; a non-blank path is adopted and its name
            // queued in scores.names.
            if (StringUtils.isBlank(source.pdfPath)) pdfPath = null;
            else {
                pdfPath = source.pdfPath;
                scores.names.add(source.pdfPath);
            }
            pdfKey = source.pdfKey;
        }
        if (StringUtils.isLaterThan(modifiedDate, source.modifiedDate)) {
            // The snapshot must be taken before copy overwrites this stage, so the recorded pair
            // holds the old settings and the source stage itself.
            Stage oldCopy = new Stage(this);
            copy(source);
            scores.stagePairs.add(Pair.of(oldCopy, source));
        }
    }

    /**
     * True for a path ending in .pdf or equal to the PDF MIME type; false when pdfPath is null.
     */
    public boolean hasPdfReport() {
        return isPdfName(pdfPath);
    }

    /**
     * A fixed or steel type with positive fixedTime wins, e.g. 30.0; with fixedTime 0 it falls
     * through to the match limit if enabled and positive, else 0.0 means no limit.
     */
    public double timeLimitFor(Match match) {
        if ((scoreType == ScoreType.ScoreType_Fixed || scoreType == ScoreType.ScoreType_IcoreFixedTime || scoreType == ScoreType.ScoreType_SteelChallenge || scoreType == ScoreType.ScoreType_IcoreSteel) && fixedTime > 0) {
            return fixedTime;
        } else if (match.maxStageTimeUse && match.maxStageTime > 0.0) {
            return match.maxStageTime;
        } else {
            return 0.0;
        }
    }

    /**
     * With no name the label is "Stage 4". "Stage 3: Hallway" on stage 3 gives "3: Hallway", but
     * on stage 4 gives "4: Stage 3: Hallway". The number pattern is searched anywhere, so "Bay 12
     * - left" on stage 12 gives "12: left".
     */
    public String label() {
        if (name == null) return "Stage " + number;
        Matcher matcher = stageNamePattern.matcher(name);
        if (!stageRangePattern.matcher(name).matches() && matcher.find()) {
            int matchedNumber = NumberFormatter.parseIntOrDefault(matcher.group(1), -1);
            if (matchedNumber != number) return number + ": " + name;
            return number + ": " + matcher.group(2);
        } else {
            String displayName = name;
            if (stageRangePattern.matcher(name).matches()) {
                // A range name such as "Stage 1 -- Stage 4 Extra" keeps the text after the first "
                // -- ", giving "Stage 4 Extra".
                int split = name.indexOf(" -- ");
                return name.substring(split + 4);
            } else if (stageMentionPattern.matcher(name).matches()) {
                return name;
            }
            // A name with no separator after its digits reaches this point; when NumberFormatter
            // reads it as this stage's number, e.g. "7" on stage 7, the result is "Stage 7", else
            // e.g. "Hallway" on stage 2 gives "2: Hallway".
            if (number == NumberFormatter.parseIntOrDefault(displayName, -1)) {
                return "Stage " + displayName;
            }
            return number + ": " + displayName;
        }
    }

    /**
     * Null when the map is null or holds no card under key.
     */
    public StageResult getScorecard(String key) {
        return scorecards == null ? null : scorecards.get(key);
    }

    /**
     * True when there is a shots limit or the unscored targets' penalties sum above zero.
     */
    public boolean hasScoring() {
        if (shotsLimit > 0) return true;
        else return sumTargetPoints() > 0;
    }

    /**
     * Appends a usable custom name in parentheses, e.g. "3: Hallway (Alt)".
     */
    public String title() {
        String title = label();
        if (hasCustomName()) {
            title += " (" + customName + ")";
        }
        return title;
    }

    /**
     * True only when every compared setting equals this stage's; checks stop at the first
     * difference. Some settings are compared only for certain score types, pdfPath and resultsKey
     * compare blank-aware, and doubles compare exactly.
     */
    public boolean matchesSignature(String name, ScoreType scoreType, ArrayList<StageScore> importedTargets, ArrayList<StageScore> importedPenalties, int position, boolean tieBreak, boolean scoringEnabled, int roundCount, boolean customNameEnabled, String customName, int timePlusCap, int shotsLimit, int multiplier, double fixedTime, double extraScore, int shotCount, double bonusTime, boolean countsTargets, int timeMode, int rawMode, String pdfPath, String resultsKey, int variant, TreeSet<Integer> excluded, TreeSet<Integer> dnf) {
        if (this.name == null ? name != null : !this.name.equals(name)) return false;
        if (!this.scoreType.equals(scoreType)) return false;
        // Equal sizes are checked first so the index loops below can read the other list at each
        // index without going out of range.
        if (ArrayUtils.collectionSize(targets) != ArrayUtils.collectionSize(importedTargets)) return false;
        if (ArrayUtils.collectionSize(secondaryTargets) != ArrayUtils.collectionSize(importedPenalties)) return false;
        if (!StringUtils.equalsBlankAware(this.pdfPath, pdfPath)) return false;
        if (!StringUtils.equalsBlankAware(this.resultsKey, resultsKey)) return false;
        if (this.variant != variant) return false;

        for (int i = 0; i < targets.size(); i++) {
            StageScore a = targets.get(i);
            StageScore b = importedTargets.get(i);
            if (a.penalties != b.penalties) return false;
            if (a.scoringType != b.scoringType) return false;
            if (a.scored != b.scored) return false;
            if (a.totalValue != b.totalValue) return false;
            if (a.bonus != b.bonus) return false;
            if (a.label == null ? b.label != null : !a.label.equals(b.label)) return false;
        }
        for (int i = 0; secondaryTargets != null && i < secondaryTargets.size(); i++) {
            StageScore a = secondaryTargets.get(i);
            StageScore b = importedPenalties.get(i);
            if (a.penalties != b.penalties) return false;
            if (a.scoringType != b.scoringType) return false;
            if (a.scored != b.scored) return false;
            if (a.totalValue != b.totalValue) return false;
            if (a.bonus != b.bonus) return false;
            if (a.label == null ? b.label != null : !a.label.equals(b.label)) return false;
            if (ArrayUtils.collectionSize(a.items) != ArrayUtils.collectionSize(b.items)) return false;
            for (int j = 0; a.items != null && j < a.items.size(); j++) {
                TargetZone item2 = a.items.get(j);
                TargetZone item3 = b.items.get(j);
                if (!item2.name.equals(item3.name)) return false;
                if (item2.points != item3.points) return false;
            }
        }
        if (this.position != position) return false;
        if (this.shotsLimit != shotsLimit) return false;
        if (this.tieBreak != tieBreak) return false;
        // Scoring-enabled state matters only for these four types; other types ignore a difference
        // there.
        if (scoreType == ScoreType.ScoreType_Comstock || scoreType == ScoreType.ScoreType_Comstock2 || scoreType == ScoreType.ScoreType_Virginia || scoreType == ScoreType.ScoreType_Fixed) {
            if (this.scoringEnabled != scoringEnabled) return false;
        }
        if (this.roundCount != roundCount) return false;
        if (this.customNameEnabled != customNameEnabled) return false;
        if (this.timePlusCap != timePlusCap) return false;
        if (this.timeMode != timeMode) return false;
        if (this.rawMode != rawMode) return false;
        // The flags are already known equal here; the name is compared only when enabled, and a
        // null local customName would throw.
        if (customNameEnabled) {
            if (!this.customName.equals(customName)) return false;
        }
        // An imported Fixed stage matches only if each unscored target's scoringType equals its
        // penalties, the same state updateScores produces.
        if (scoreType == ScoreType.ScoreType_Fixed) {
            for (int i = 0; i < importedTargets.size(); i++) {
                StageScore target = importedTargets.get(i);
                if (!target.scored && target.scoringType != target.penalties) return false;
            }
        } else if (scoreType != ScoreType.ScoreType_SteelChallenge && scoreType != ScoreType.ScoreType_IcoreSteel && scoreType != ScoreType.ScoreType_TimePlusCustom) {
            if (scoreType == ScoreType.ScoreType_IcoreShotsUnlimited || scoreType == ScoreType.ScoreType_IcoreShotsLimited) {
                if (this.shotsLimit != shotsLimit) return false;
            } else if (scoreType == ScoreType.ScoreType_IcoreFixedTime) {
                if (this.shotsLimit != shotsLimit) return false;
                if (this.fixedTime != fixedTime) return false;
            } else if (scoreType == ScoreType.ScoreType_IDPA) {
                if (this.shotCount != shotCount) return false;
            } else if (scoreType == ScoreType.ScoreType_PrsPrecisionRifle || scoreType == ScoreType.ScoreType_PrsShotsLimited) {
                if (this.shotCount != shotCount) return false;
                if (this.bonusTime != bonusTime) return false;
                if (this.countsTargets != countsTargets) return false;
            }
        } else {
            if (this.multiplier != multiplier) return false;
            if (this.fixedTime != fixedTime) return false;
        }
        if (this.timePlusCap != timePlusCap) return false;
        // A null excluded or dnf set counts as equal only to an empty local set.
        if (excluded == null ? !this.excludedTargets.isEmpty() : !excluded.equals(this.excludedTargets))
            return false;
        return dnf == null ? this.dnfTargets.isEmpty() : dnf.equals(this.dnfTargets);
    }

    /**
     * Sums penalties, not scoringType, of unscored targets; for Fixed stages after updateScores
     * the two are the same.
     */
    public int sumTargetPoints() {
        int points = 0;
        for (int i = 0; i < targets.size(); i++) {
            StageScore target = targets.get(i);
            if (!target.scored) points += target.penalties;
        }
        return points;
    }

    /**
     * Delegates to the score type, so PRS and NRA stages depend on countsTargets and the others on
     * their scored flag.
     */
    public boolean passesScoreRule() {
        return scoreType.isValidFor(this);
    }

    public ArrayList<StageScore> getTargets() {
        return targets;
    }

    /**
     * Null when there is no path; otherwise Match.formatName decides the shown name.
     */
    public String getReportName() {
        return pdfPath == null ? null : Match.formatName(pdfPath);
    }

    public boolean hasNonPdfReport() {
        return !StringUtils.isBlank(pdfPath);
    }

    static {
        // Matches a name mentioning "Stage" and a number anywhere, any case, e.g. "Final Stage 9".
        stageMentionPattern = Pattern.compile(".*Stage \\d+.*", Pattern.CASE_INSENSITIVE);
        // Anchored at the start: "[03-12] Hallway" captures "03-12", while "Hallway [03-12]" does
        // not match.
        bracketRangePattern = Pattern.compile("^\\[(\\d\\d\\-\\d\\d)\\].*");
        // Matches names that start with a range like "Stage 1 -- Stage 4"; label then keeps the
        // part after the separator.
        stageRangePattern = Pattern.compile("^Stage \\d+ -- Stage \\d+.*");
        // Optional "Stage" word, a number in group 1, at least one space, colon, comma, dot or
        // dash, then the rest in group 2; e.g. "stage 3 - Hallway" gives "3" and "Hallway".
        stageNamePattern = Pattern.compile("(?:Stage\\s+)?(\\d+)[\\s:\\,\\.\\-–]+(.*)", Pattern.CASE_INSENSITIVE);
        // Orders stages by ascending number, e.g. stage 2 before stage 5; equal numbers compare as
        // 0.
        NUMBER_ORDER = new Comparator<Stage>() {
            @Override
            public int compare(Stage stage, Stage other) {
                return stage.number - other.number;
            }
        };
    }
}
