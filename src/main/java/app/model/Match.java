package app.model;

import app.util.StringUtils;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * A match: its definition (match_def.json), its shooters, stages and the scorecards the stages
 * hold (match_scores.json). Serializable, since it travels in Intent extras and OperationResult.
 */
public class Match implements Serializable {

    /** The files of a match folder that a backup or an export takes. */
    public static final String[] BACKUP_FILES = {"match_def.json", "match_scores.json"};
    public static final int FLAG_IMPORT_STAGES = 1;
    public static final int FLAG_IMPORT_SHOOTERS = 2;
    /** The same match from elsewhere (as a quick sync receives it): see mergeWith. */
    public static final int DEFAULT_FLAGS = 0;

    public enum Discipline {Handgun, Shotgun, Rifle, MiniRifle, ActionAir, PCC}

    public enum MatchType {
        USPSA_Pistol("uspsa_p", "USPSA / IPSC", "USPSA", "hitfactor", Stage.ScoreType.ScoreType_Comstock, false, true),
        IDPA("idpa", "IDPA", "IDPA", "idpa", Stage.ScoreType.ScoreType_IDPA, true, true),
        ICORE("icore", "ICORE", "ICORE", "icore", Stage.ScoreType.ScoreType_IcoreShotsUnlimited, true, true),
        Steel_Challenge("steelChallenge", "Steel Challenge", "SC", "steel", Stage.ScoreType.ScoreType_SteelChallenge, true, true),
        Time_Plus("timePlus", "Time Plus", "TP", "timeplus", Stage.ScoreType.ScoreType_TimePlus, true, true),
        Time_Plus_Points("timePlusPoints", "Time Plus Points", "TPP", "timepluspoints", Stage.ScoreType.ScoreType_TimePlus_UPL, true, true),
        PRS("prs", "Precision Rifle", "PRS", "prs", Stage.ScoreType.ScoreType_PrsPrecisionRifle, false, true),
        NRA("nra", "NRA Action Pistol", "NRA", "nra", Stage.ScoreType.ScoreType_NraAction, false, true),
        PROAM("proam", "Pro-Am", "PROAM", "proam", Stage.ScoreType.ScoreType_ProAm, false, true),
        Mixed("mixed", "Mixed", "MIX", "mixed", Stage.ScoreType.ScoreType_Mixed, false, true),
        Combined("combined", "Combined", "CMB", "combined", Stage.ScoreType.ScoreType_Comstock, false, false),
        Registration("registration", "Registration", "REG", "registration", Stage.ScoreType.ScoreType_Comstock, false, false),
        Unknown("unknown", "Unknown", "UNK", "unknown", Stage.ScoreType.ScoreType_Comstock, false, false);

        public final String key;
        public final String label;
        public final String abbreviation;
        public final String imageFolder;
        public final Stage.ScoreType defaultScoreType;
        public final boolean timed;
        public final boolean listable;
        /** Types that score penalties and bonuses as items (time or points per count). */
        public final boolean special;
        public final boolean timePlusResults;
        public final boolean isClassifier;

        MatchType(String key, String label, String abbreviation, String imageFolder, Stage.ScoreType defaultScoreType, boolean timeBased, boolean listable) {
            this.key = key;
            this.label = label;
            this.abbreviation = abbreviation;
            this.imageFolder = imageFolder;
            this.defaultScoreType = defaultScoreType;
            this.timed = timeBased;
            this.listable = listable;
            this.special = timeBased;
            this.timePlusResults = timeBased;
            this.isClassifier = "uspsa_p".equals(key) || "idpa".equals(key) || "steelChallenge".equals(key);
        }

        /** The type whose key is given; Unknown for a null or unknown key. */
        public static MatchType fromName(String key) {
            for (MatchType t : values()) {
                if (t.key.equalsIgnoreCase(key) || t.name().equalsIgnoreCase(key)) return t;
            }
            return Unknown;
        }

        /** The type whose label is given; Unknown for a null or unknown label. */
        public static MatchType fromString(String label) {
            for (MatchType t : values()) {
                if (t.label.equals(label)) return t;
            }
            return fromName(label);
        }

        /** Whether a match of this type with the given name and subtype belongs to the rules body. */
        public static boolean matchesFormat(String body, String name, String subtype) {
            return body != null && (body.equalsIgnoreCase(subtype)
                    || (StringUtils.isBlank(subtype) && name != null && name.toLowerCase(Locale.ENGLISH).contains(body.toLowerCase(Locale.ENGLISH))));
        }

        /** The label, with the subtype in upper case after it where there is one. */
        public String formatName(String name, String subtype) {
            if (StringUtils.isBlank(subtype) || "none".equalsIgnoreCase(subtype)) return label;
            return label + " (" + subtype.toUpperCase(Locale.ENGLISH) + ")";
        }

        public String describe(String name, String subtype) {
            return formatName(name, subtype);
        }

        /** The template a match of this type starts from. */
        public String templateKey(String name, String subtype) {
            if (StringUtils.isBlank(subtype) || "none".equalsIgnoreCase(subtype)) return imageFolder + ".json";
            return imageFolder + "_" + subtype.toLowerCase(Locale.ENGLISH) + ".json";
        }

        /** The label of a shooter's member number in a match of this type. */
        public String getIdLabel(String name, String subtype) {
            if (this == IDPA || matchesFormat("idpa", name, subtype)) return "IDPA #";
            if (this == USPSA_Pistol && !matchesFormat("ipsc", name, subtype)) return "USPSA #";
            return "Member #";
        }

        /** The resources with this type's classifier stages. */
        public ArrayList<String> classifierResources(Match match) {
            ArrayList<String> result = new ArrayList<>();
            if (this == USPSA_Pistol || this == IDPA || this == Steel_Challenge) {
                result.add("classifiers/" + imageFolder + ".json");
            }
            return result;
        }
    }

    // the definition (match_def.json)
    public String id;
    public String name;
    public MatchType type = MatchType.Unknown;
    public String nameFormat = "none";
    public String date;
    public String creationDate;
    public String modifiedDate;
    public String regId;
    public String clubCode;
    public String clubName;
    public String psid;
    public String tags;
    public Level level = Level.L1;
    public boolean template = false;
    public boolean library = false;
    public boolean maxStageTimeUse = false;
    public double maxStageTime = 0.0;
    public double idpaPointsDown = 1.0;
    public Integer scoreRounding = 5;
    public Integer teamSize;
    public Boolean secure = Boolean.FALSE;
    public String matchPassword;
    public String editPassword;
    public boolean hidden = false;
    public String trackRo;
    public boolean sign = false;
    public int copies = 0;
    public boolean scoreLogEnabled = false;
    public String logToken;
    public ArrayList<ScoringItem> penalties = new ArrayList<>();
    public ArrayList<ScoringItem> bonuses = new ArrayList<>();
    public LinkedHashSet<String> categories = new LinkedHashSet<>();
    public LinkedHashSet<String> classes = new LinkedHashSet<>();
    public LinkedHashSet<String> checkins = new LinkedHashSet<>();
    public LinkedHashSet<String> divisions = new LinkedHashSet<>();
    public HashMap<String, String> checkinColors = new HashMap<>();
    public ArrayList<String> categoryList = new ArrayList<>();
    public ArrayList<Setting> documents = new ArrayList<>();
    public ArrayList<MatchNotification> notifications = new ArrayList<>();
    public LinkedHashMap<String, Attribute> attributes = new LinkedHashMap<>();
    public ArrayList<ErrorNote> errorNotes = new ArrayList<>();
    public ArrayList<ErrorNote> warnNotes = new ArrayList<>();
    public ArrayList<ScoreNote> scoreNotes = new ArrayList<>();
    public ArrayList<Shooter> shooters = new ArrayList<>();
    private ArrayList<Stage> stages = new ArrayList<>();
    public ArrayList<StageScore> customTargets = new ArrayList<>();
    public HashMap<String, TreeSet<ScoreEntry>> scoreEntries = new LinkedHashMap<>();
    public LinkedHashMap<String, Division> powerFactors = new LinkedHashMap<>();
    public HashMap<String, TimedPair> timedPairs = new HashMap<>();
    // template parts that ActivityModifyMatch carries from a template into a new match
    public ArrayList<String> stageRefs = new ArrayList<>();
    public ArrayList<String> markers = new ArrayList<>();
    public ArrayList<String> roundNames = new ArrayList<>();
    public ArrayList<String> roundLabels = new ArrayList<>();
    public ArrayList<String> roundOptions = new ArrayList<>();
    public HashMap<String, String> shooterLabels = new HashMap<>();
    public HashMap<String, String> properties = new HashMap<>();
    public HashMap<String, String> roundScores = new HashMap<>();
    public HashMap<String, String> customScores = new HashMap<>();
    public String appVersion;
    public String osVersion;
    public String deviceModel;

    // runtime only
    public String templateName;
    public boolean pendingUpload = false;
    public boolean pendingDelete = false;
    public boolean shareEnabled = false;
    public String shareCode;
    public String matchSource;
    public String code;
    public boolean showMarks = false;
    public int fieldIndex = 0;
    public LinkedHashSet<String> combinedDivisions = new LinkedHashSet<>();
    public ArrayList<MatchImage> images = new ArrayList<>();
    public HashMap<String, String> fieldsByStage = new HashMap<>();
    public HashMap<String, String> squadAliases = new HashMap<>();
    public final HashMap<String, String> options = new HashMap<>();
    private final ArrayList<Match> combinedMatches = new ArrayList<>();

    public Match() {
    }

    public ArrayList<Stage> getStages() {
        return stages;
    }

    public void setStages(ArrayList<Stage> stages) {
        this.stages = stages;
    }

    /** The stages whose keys are in the set; all stages for an empty or null set. */
    public ArrayList<Stage> getStages(HashSet<String> keys) {
        if (keys == null || keys.isEmpty()) return new ArrayList<>(stages);
        ArrayList<Stage> result = new ArrayList<>();
        for (Stage stage : stages) {
            if (keys.contains(stage.key)) result.add(stage);
        }
        return result;
    }

    /** A copy of the shooter list, which callers sort and remove from. */
    public ArrayList<Shooter> getShooters() {
        return new ArrayList<>(shooters);
    }

    public int shooterCount() {
        int count = 0;
        for (Shooter shooter : shooters) {
            if (!shooter.deleted) count++;
        }
        return count;
    }

    public void addShooter(Shooter shooter) {
        shooters.add(shooter);
    }

    /** Replaces the shooter whose key is oldKey (or the shooter's own key) or adds it. */
    public void addShooter(Shooter shooter, String oldKey) {
        updateShooter(shooter, oldKey);
    }

    public void updateShooter(Shooter shooter, String oldKey) {
        String key = oldKey != null ? oldKey : shooter.getKey();
        for (int i = 0; i < shooters.size(); i++) {
            if (shooters.get(i).getKey().equals(key)) {
                shooters.set(i, shooter);
                return;
            }
        }
        shooters.add(shooter);
    }

    public void removeShooter(Shooter shooter) {
        shooters.remove(shooter);
    }

    /** Moves every scorecard of the shooter oldKey to newKey; false when the keys are the same. */
    public boolean renameShooter(String oldKey, String newKey) {
        if (oldKey == null || oldKey.equals(newKey)) return false;
        for (Stage stage : stages) {
            if (stage.scorecards != null) {
                StageResult result = stage.scorecards.remove(oldKey);
                if (result != null) stage.scorecards.put(newKey, result);
            }
        }
        return true;
    }

    public void markShooterModified(String key) {
        Shooter shooter = findShooter(key);
        if (shooter != null) shooter.createdAt = StringUtils.nowTimestamp();
    }

    public Shooter findShooter(String key) {
        if (key == null) return null;
        for (Shooter shooter : shooters) {
            if (key.equals(shooter.getKey())) return shooter;
        }
        return null;
    }

    /**
     * The shooter of this match with the same key as the one given, else the same person and
     * division as a walk-on's key tells them (member id, or names and email), or null.
     */
    public Shooter findShooter(Shooter shooter) {
        Shooter found = findShooter(shooter.getKey());
        String person = Shooter.buildKey(null, shooter.memberId, shooter.email, shooter.firstName, shooter.lastName, shooter.name, true);
        for (int i = 0; found == null && i < shooters.size(); i++) {
            Shooter s = shooters.get(i);
            if (person.equalsIgnoreCase(Shooter.buildKey(null, s.memberId, s.email, s.firstName, s.lastName, s.name, true))) found = s;
        }
        return found;
    }

    public Shooter findShooterByName(String name) {
        for (Shooter shooter : shooters) {
            if (name != null && (name.equalsIgnoreCase(shooter.getEffectiveName()) || name.contentEquals(shooter.describe(type, nameFormat)))) return shooter;
        }
        return null;
    }

    /** The index of another shooter with the same key as the one at index, or -1. */
    public int findDuplicate(Shooter shooter, int index) {
        for (int i = 0; i < shooters.size(); i++) {
            if (i != index && shooters.get(i).getKey().equals(shooter.getKey())) return i;
        }
        return -1;
    }

    public Stage findStage(String key) {
        if (key == null) return null;
        for (Stage stage : stages) {
            if (key.equals(stage.key)) return stage;
        }
        return null;
    }

    /** The stage with the key, else the stage with the number. */
    public Stage findStage(String key, int number) {
        Stage stage = findStage(key);
        if (stage != null) return stage;
        for (Stage s : stages) {
            if (s.number == number) return s;
        }
        return null;
    }

    /** The custom target definition with the label, else null. */
    public StageScore findStageScore(String label) {
        for (StageScore target : customTargets) {
            if (label != null && label.equals(target.label)) return target;
        }
        return null;
    }

    public Stage findStageByName(String name) {
        for (Stage stage : stages) {
            if (name != null && name.equalsIgnoreCase(stage.name)) return stage;
        }
        return null;
    }

    public int findStageIndex(String name) {
        for (int i = 0; i < stages.size(); i++) {
            if (name != null && (name.equals(stages.get(i).key) || name.equalsIgnoreCase(stages.get(i).name) || name.equals(stages.get(i).label()))) return i;
        }
        return -1;
    }

    /** Renumbers the stages 1..n in list order. */
    public void reindexStages() {
        for (int i = 0; i < stages.size(); i++) {
            stages.get(i).number = i + 1;
        }
    }

    /** The power factor (a Division) with the key or name given, ignoring case; null if none. */
    public Division findDivision(String name) {
        if (name == null) return null;
        Division found = powerFactors.get(name);
        if (found != null) return found;
        for (Division division : powerFactors.values()) {
            if (name.equalsIgnoreCase(division.key) || name.equalsIgnoreCase(division.name)) return division;
        }
        return null;
    }

    /** The shooter division names in use, with deleted shooters when withDeleted. */
    public LinkedHashSet<String> getNames(boolean withDeleted) {
        LinkedHashSet<String> result = new LinkedHashSet<>(divisions);
        for (Shooter shooter : shooters) {
            if ((withDeleted || !shooter.deleted) && !StringUtils.isBlank(shooter.name)) {
                result.add(shooter.name);
            }
        }
        return result;
    }

    public LinkedHashSet<String> getNames() {
        return getNames(false);
    }

    public boolean hasAnyDivision(LinkedHashSet<String> names) {
        for (String name : getNames(false)) {
            if (names.contains(name)) return true;
        }
        return false;
    }

    /** Squads by number, built from the shooters' squad numbers. */
    public TreeMap<Integer, Squad> getSquads() {
        return getSquads(false);
    }

    public TreeMap<Integer, Squad> getSquads(boolean withDeleted) {
        TreeMap<Integer, Squad> result = new TreeMap<>();
        for (Shooter shooter : shooters) {
            if (shooter.deleted && !withDeleted) continue;
            Squad squad = result.get(shooter.squad);
            if (squad == null) {
                squad = new Squad(shooter.squad);
                result.put(shooter.squad, squad);
            }
            squad.add(shooter);
        }
        return result;
    }

    /** The squad at the index in getSquads(); -1 is every shooter, -2 the shooters of no squad (0). */
    public Squad getSquad(int index) {
        ArrayList<Squad> squads = new ArrayList<>(getSquads().values());
        if (index >= 0 && index < squads.size()) return squads.get(index);
        Squad squad = index == -2 ? getSquads().get(0) : null;
        if (squad == null) {
            squad = new Squad(index == -2 ? 0 : index);
            if (index == -1) for (Shooter shooter : getShootersForSquad(null)) squad.add(shooter);
        }
        return squad;
    }

    public int squadIndexOf(int number) {
        int index = 0;
        for (Integer key : getSquads().keySet()) {
            if (key == number) return index;
            index++;
        }
        return -1;
    }

    public ArrayList<Shooter> getShootersForSquad(Squad squad) {
        ArrayList<Shooter> result = new ArrayList<>();
        for (Shooter shooter : shooters) {
            if (!shooter.deleted && (squad == null || squad.number == -1 || shooter.squad == squad.number)) result.add(shooter);
        }
        return result;
    }

    public ArrayList<Shooter> getShootersNotInSquad(int number) {
        ArrayList<Shooter> result = new ArrayList<>();
        for (Shooter shooter : shooters) {
            if (!shooter.deleted && shooter.squad != number) result.add(shooter);
        }
        return result;
    }

    /** The squad's shooters that have a scorecard on the stage. */
    public int countScored(Stage stage, Squad squad) {
        int count = 0;
        for (Shooter shooter : getShootersForSquad(squad)) {
            if (stage.getScorecard(shooter.getKey()) != null) count++;
        }
        return count;
    }

    public int countShootersFor(Stage stage, Squad squad) {
        return getShootersForSquad(squad).size();
    }

    public boolean usesSquads() {
        return getSquads().size() > 1;
    }

    public boolean hasScoring() {
        for (Stage stage : stages) {
            if (stage.scorecards != null && !stage.scorecards.isEmpty()) return true;
        }
        return false;
    }

    /** Whether the subtype is the one given, ignoring case. */
    public boolean hasTag(String subtype) {
        return subtype != null && subtype.equalsIgnoreCase(nameFormat);
    }

    public void addMetadata(TimedPair pair) {
        timedPairs.put(pair.key, pair);
    }

    public void setOption(String key, String value) {
        options.put(key, value);
    }

    /**
     * Whether the edit form's values equal what the match holds; each value is compared only where
     * saving the form would write it.
     */
    public boolean isSameAs(String name, String date, MatchType type, String nameFormat, Level level,
                            boolean maxStageTimeUse, double maxStageTime, double idpaPointsDown, int teamSize,
                            boolean secure, String matchPassword, String editPassword, String trackRo, boolean hidden,
                            String clubCode, String clubName, boolean sign, int copies, String groupShooters,
                            String groupResults, int resultsCount, boolean scoreLogEnabled) {
        if (!StringUtils.equalsBlankAware(this.name, name) || !StringUtils.equalsBlankAware(this.date, date)
                || this.type != type || !StringUtils.equalsBlankAware(this.nameFormat, nameFormat) || this.level != level
                || !StringUtils.equalsNullable(this.teamSize, teamSize == 0 ? null : teamSize) || isSecure() != secure
                || !StringUtils.equalsBlankAware(this.matchPassword, matchPassword)
                || !StringUtils.equalsBlankAware(this.editPassword, editPassword)
                || !StringUtils.equalsBlankAware(this.trackRo, trackRo) || this.hidden != hidden || this.sign != sign
                || this.copies != copies || this.scoreLogEnabled != scoreLogEnabled) {
            return false;
        }
        if ((type == MatchType.Time_Plus || type == MatchType.Time_Plus_Points)
                && (this.maxStageTimeUse != maxStageTimeUse || this.maxStageTime != maxStageTime)) {
            return false;
        }
        if (type == MatchType.IDPA && this.idpaPointsDown != idpaPointsDown) {
            return false;
        }
        if ((!StringUtils.isBlank(clubCode) && !clubCode.equals(this.clubCode))
                || (!StringUtils.isBlank(clubName) && !clubName.equals(this.clubName))) {
            return false;
        }
        return type != MatchType.Mixed
                || (StringUtils.equalsBlankAware(options.get("groupShooters"), groupShooters)
                && StringUtils.equalsBlankAware(options.get("groupResults"), groupResults)
                && Integer.toString(resultsCount).equals(options.get("resultsCount")));
    }

    public String lastModified() {
        return modifiedDate;
    }

    public boolean requiresPassword() {
        return !StringUtils.isBlank(matchPassword) || !StringUtils.isBlank(editPassword);
    }

    public boolean isSecure() {
        return secure != null && secure;
    }

    /** Whether the password, hashed with the match id, is the match password or the edit-scores password. */
    public boolean checkPassword(String password) {
        String hash = hashPassword(id, password);
        return !requiresPassword() || hash != null && (hash.equals(matchPassword) || hash.equals(editPassword));
    }

    /** Whether the stored security code (security.txt) unlocks this match. */
    public boolean checkSecurity(String security) {
        return security != null && checkPassword(security);
    }

    /** Whether a listed match (id, hashed password) is open with the stored code. */
    public static boolean checkAccess(String matchId, String password, String security) {
        return StringUtils.isBlank(password) || (security != null && password.equals(hashPassword(matchId, security)));
    }

    /** SHA-256 of the match id and the password, as hex; null for a blank password. */
    public static String hashPassword(String matchId, String password) {
        if (StringUtils.isBlank(password)) return null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest((matchId + ":" + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) sb.append(String.format(Locale.ENGLISH, "%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A name safe as a file name: what is neither letter, digit, dot nor dash becomes '_'. */
    public static String toFileName(String name) {
        return name == null ? null : name.replaceAll("[^A-Za-z0-9.\\-]", "_");
    }

    public String getExportBaseName() {
        return toFileName(StringUtils.isBlank(name) ? id : name);
    }

    /** The files of the match folder an export takes: the definition, the scores, the stage files. */
    public String[] getFileNames() {
        LinkedHashSet<String> names = new LinkedHashSet<>(java.util.Arrays.asList(BACKUP_FILES));
        for (Stage stage : stages) {
            if (stage.hasPdfReport()) names.add(stage.getReportName());
        }
        return names.toArray(new String[0]);
    }

    public Collection<String> getLinkedMatchIds() {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        for (Stage stage : stages) {
            if (type == MatchType.Mixed && stage.key != null) result.add(stage.key);
        }
        return result;
    }

    public ArrayList<Match> getCombinedMatches() {
        return combinedMatches;
    }

    public void addMatch(Match other) {
        combinedMatches.add(other);
        if (findStage(other.id) == null) {
            Stage stage = new Stage();
            stage.key = other.id;
            stage.name = other.name;
            stages.add(stage);
        }
    }

    /**
     * A copy for a match that is not on this device yet: the definition with the shooters and
     * stages of matchScores where it brings them.
     */
    public Match copy(MatchScores matchScores, boolean skipDemo) {
        Match result = new Match();
        result.copyFrom(this);
        if (matchScores != null && matchScores.hasShooters) {
            result.shooters = new ArrayList<>(matchScores.shooters);
        }
        if (matchScores != null && matchScores.hasStages) {
            result.stages = new ArrayList<>(matchScores.stageList);
        }
        return result;
    }

    /**
     * This (received) match merged into existing. With flags 0 it is the same match from
     * elsewhere: its definition, joined with the stored shooters and stages. With
     * FLAG_IMPORT_SHOOTERS / FLAG_IMPORT_STAGES it is another match whose shooters and/or stages
     * go into existing, which keeps its definition. Either way the newer scorecard wins.
     */
    public Match mergeWith(Match existing, MatchScores matchScores, int flags, boolean skipDemo) {
        if (matchScores != null) describeChanges(existing, matchScores, flags);
        boolean same = flags == 0;
        Match result = new Match();
        result.copyFrom(same ? this : existing);
        for (Shooter shooter : (same ? existing : this).shooters) {
            if ((same || (flags & FLAG_IMPORT_SHOOTERS) != 0) && result.findShooter(shooter.getKey()) == null) result.shooters.add(shooter);
        }
        result.stages = new ArrayList<>(existing.stages);
        for (Stage stage : stages) {
            Stage old = existing.findStage(stage.key);
            if (old == null) {
                if (same || (flags & FLAG_IMPORT_STAGES) != 0) result.stages.add(stage);
                continue;
            }
            if (same) old.mergeFrom(stage, matchScores != null ? matchScores : new MatchScores());
            mergeScorecards(old, stage);
        }
        return result;
    }

    /** Each scorecard of from goes into into unless into's is as new. */
    private static void mergeScorecards(Stage into, Stage from) {
        for (StageResult card : from.scorecards.values()) {
            StageResult own = into.getScorecard(card.name);
            if (own == null || StringUtils.isLaterThan(own.uid, card.uid)) into.scorecards.put(card.name, card);
        }
    }

    /** Fills scores with what mergeWith (with the flags) takes from this (received) match that existing does not have. */
    public void describeChanges(Match existing, MatchScores scores, int flags) {
        boolean same = flags == 0;
        scores.nameChanged = same && !String.valueOf(name).equals(String.valueOf(existing.name));
        scores.dateChanged = same && !String.valueOf(date).equals(String.valueOf(existing.date));
        scores.infoChanged = same && (type != existing.type || !String.valueOf(nameFormat).equals(String.valueOf(existing.nameFormat)));
        scores.matchChanged = same && !String.valueOf(modifiedDate).equals(String.valueOf(existing.modifiedDate));
        for (Shooter shooter : shooters) {
            Shooter old = existing.findShooter(shooter.getKey());
            if (old == null) {
                if (same || (flags & FLAG_IMPORT_SHOOTERS) != 0) scores.shooters.add(shooter);
            } else if (same && shooter.deleted && !old.deleted) {
                scores.stages.add(shooter);
            } else if (same && !String.valueOf(shooter.createdAt).equals(String.valueOf(old.createdAt))) {
                scores.shooterPairs.add(app.util.Pair.of(old, shooter));
            }
        }
        for (Stage stage : stages) {
            Stage old = existing.findStage(stage.key);
            if (old == null) {
                if (!same && (flags & FLAG_IMPORT_STAGES) == 0) continue;
                scores.stageList.add(stage);
            }
            Stage at = old == null ? stage : old;
            for (StageResult result : stage.scorecards.values()) {
                StageResult before = old == null ? null : old.getScorecard(result.name);
                if (before == null) {
                    if (!scores.shooterMap.containsKey(at)) scores.shooterMap.put(at, new ArrayList<MatchScores.ScoreSlot>());
                    scores.shooterMap.get(at).add(new MatchScores.ScoreSlot(at, result));
                } else if (StringUtils.isLaterThan(before.uid, result.uid)) {
                    if (!scores.stageMap.containsKey(at)) scores.stageMap.put(at, new ArrayList<MatchScores.StagePair>());
                    scores.stageMap.get(at).add(new MatchScores.StagePair(at, before, result));
                }
            }
        }
        if (same) {
            for (String d : divisions) if (!existing.divisions.contains(d)) scores.notes.add(d);
            for (String c : classes) if (!existing.classes.contains(c)) scores.labels.add(c);
            for (String c : categories) if (!existing.categories.contains(c)) scores.squadNames.add(c);
            for (String c : checkins) if (!existing.checkins.contains(c)) scores.matchNames.add(c);
        }
        scores.hasShooters = !scores.shooters.isEmpty() || !scores.shooterPairs.isEmpty();
        scores.hasStages = !scores.stageList.isEmpty();
        scores.hasScores = scores.countStages() + scores.countShooters() > 0;
    }

    private void copyFrom(Match m) {
        id = m.id;
        name = m.name;
        type = m.type;
        nameFormat = m.nameFormat;
        date = m.date;
        creationDate = m.creationDate;
        modifiedDate = m.modifiedDate;
        regId = m.regId;
        clubCode = m.clubCode;
        clubName = m.clubName;
        psid = m.psid;
        tags = m.tags;
        level = m.level;
        template = m.template;
        library = m.library;
        maxStageTimeUse = m.maxStageTimeUse;
        maxStageTime = m.maxStageTime;
        idpaPointsDown = m.idpaPointsDown;
        scoreRounding = m.scoreRounding;
        teamSize = m.teamSize;
        secure = m.secure;
        matchPassword = m.matchPassword;
        editPassword = m.editPassword;
        hidden = m.hidden;
        trackRo = m.trackRo;
        sign = m.sign;
        copies = m.copies;
        scoreLogEnabled = m.scoreLogEnabled;
        logToken = m.logToken;
        penalties = new ArrayList<>(m.penalties);
        bonuses = new ArrayList<>(m.bonuses);
        categories = new LinkedHashSet<>(m.categories);
        classes = new LinkedHashSet<>(m.classes);
        checkins = new LinkedHashSet<>(m.checkins);
        divisions = new LinkedHashSet<>(m.divisions);
        checkinColors = new HashMap<>(m.checkinColors);
        categoryList = new ArrayList<>(m.categoryList);
        documents = new ArrayList<>(m.documents);
        notifications = new ArrayList<>(m.notifications);
        attributes = new LinkedHashMap<>(m.attributes);
        errorNotes = new ArrayList<>(m.errorNotes);
        warnNotes = new ArrayList<>(m.warnNotes);
        scoreNotes = new ArrayList<>(m.scoreNotes);
        shooters = new ArrayList<>(m.shooters);
        stages = new ArrayList<>(m.stages);
        customTargets = new ArrayList<>(m.customTargets);
        scoreEntries = new LinkedHashMap<>(m.scoreEntries);
        powerFactors = new LinkedHashMap<>(m.powerFactors);
        timedPairs = new HashMap<>(m.timedPairs);
        appVersion = m.appVersion;
        osVersion = m.osVersion;
        deviceModel = m.deviceModel;
        options.putAll(m.options);
    }

    /** Shooters in a random order; the sort keys are shuffled with them. */
    public static void shuffle(ArrayList<Shooter> shooters) {
        Collections.shuffle(shooters, Shooter.random);
        for (int i = 0; i < shooters.size(); i++) {
            shooters.get(i).shuffleKey = i;
        }
    }

    /** Matches by date, then by name. */
    public static final Comparator<Match> matchOrder = new Comparator<Match>() {
        @Override
        public int compare(Match o1, Match o2) {
            int c = String.valueOf(o1.date).compareTo(String.valueOf(o2.date));
            return c != 0 ? c : String.valueOf(o1.name).compareTo(String.valueOf(o2.name));
        }
    };

    public String getSubtype() {
        return nameFormat;
    }

    public String getLocation() {
        return clubName;
    }

    public String getCategory() {
        return getLevelLabel();
    }

    /** The power factor names to choose from, with an empty first choice when withNone. */
    public ArrayList<CharSequence> getDivisionChoices(boolean withNone) {
        ArrayList<CharSequence> result = new ArrayList<>();
        if (withNone) result.add("");
        for (Division d : powerFactors.values()) result.add(d.name);
        return result;
    }

    /** The shooters that may be chosen as RO (those that hold an RO code enter it first). */
    public ArrayList<Shooter> getRoShooters() {
        return getShootersForSquad(null);
    }

    /** The divisions chosen for the combined results. */
    public Set<String> getSelectedDivisions() {
        return combinedDivisions;
    }

    /** The classifier codes of the stages. */
    public HashSet<String> getClassifierCodes() {
        HashSet<String> result = new HashSet<>();
        for (Stage stage : stages) {
            if (!StringUtils.isBlank(stage.customName)) result.add(stage.customName);
        }
        return result;
    }

    /** The key that joins a shooter's entries across the matches of a series: name or member number, with the division unless NoDivision, or the team. */
    public String getGroupKey(Shooter shooter, String groupBy) {
        String person = "byMemberNum".equals(groupBy) || "byMemberNumNoDivision".equals(groupBy) ? shooter.memberId
                : "byTeam".equals(groupBy) || "byTeamNoDivison".equals(groupBy) ? shooter.group
                : (shooter.firstName + ", " + shooter.lastName).toLowerCase(Locale.ENGLISH);
        if (StringUtils.isBlank(person) || "byNameNoDivison".equals(groupBy) || "byMemberNumNoDivision".equals(groupBy) || "byTeamNoDivison".equals(groupBy))
            return person;
        return person + "|" + ("byIpscGT".equals(groupBy) ? gtDivision(shooter.name) : shooter.name);
    }

    /** The IPSC Grand Tournament division a division counts in: Production Optics with Production. */
    public static String gtDivision(String name) {
        if (name != null && name.toLowerCase(Locale.ENGLISH).startsWith("production")) return "Production";
        return name;
    }

    /** Two division names joined, each once. */
    public static String mergeGtDivisions(String a, String b) {
        if (StringUtils.isBlank(a) || a.equals(b)) return b;
        if (StringUtils.isBlank(b) || a.contains(b)) return a;
        return a + "/" + b;
    }

    /** The number part of a registration text after the order key. */
    public static String parseRegistration(String regId, String order) {
        return StringUtils.isBlank(regId) ? order : regId + "-" + order;
    }

    /** Another shooter with the same name, or null. */
    public Shooter findDuplicateName(Shooter shooter) {
        for (Shooter other : shooters) {
            if (other != shooter && !other.deleted && (other.firstName + " " + other.lastName).equalsIgnoreCase(shooter.firstName + " " + shooter.lastName)) return other;
        }
        return null;
    }

    /** The edited shooter (from index, -1 when new) takes the slot of its duplicate, kept as its history. */
    public void mergeShooters(int other, Shooter shooter, int index) {
        if (other < 0 || other >= shooters.size()) return;
        shooter.addDuplicate(shooters.get(other));
        shooters.set(other, shooter);
        if (index >= 0 && index != other && index < shooters.size()) shooters.remove(index);
    }

    /** The online registration id that the shooters of match matchId keep once they are merged into this one. */
    public String getRegIdsFor(String matchId) {
        return StringUtils.isBlank(regId) ? matchId : regId;
    }

    public boolean isOnlineRegistration() {
        return !StringUtils.isBlank(regId);
    }

    /** Blank names become null, the stages are renumbered. */
    public void normalize() {
        if (StringUtils.isBlank(clubCode)) clubCode = null;
        if (StringUtils.isBlank(clubName)) clubName = null;
        reindexStages();
    }

    public String getFileBaseName() {
        return toFileName(StringUtils.isBlank(name) ? id : name);
    }

    /** Whether a target of the label scores the zone code: a custom target where it has that item, any other always. */
    public boolean containsCode(String label, String code) {
        StageScore target = findStageScore(label);
        return target == null || target.findItem(code) != null;
    }

    /** The value of the penalty or bonus with the name, else the fallback. */
    public double getDoubleOption(String name, double fallback) {
        for (ScoringItem item : penalties) {
            if (item.name != null && item.name.equalsIgnoreCase(name)) return item.points;
        }
        for (ScoringItem item : bonuses) {
            if (item.name != null && item.name.equalsIgnoreCase(name)) return item.points;
        }
        return fallback;
    }

    /** The index of the penalty with the name, or -1. */
    public int indexOfItem(String name) {
        for (int i = 0; i < penalties.size(); i++) {
            if (penalties.get(i).name != null && penalties.get(i).name.equalsIgnoreCase(name)) return i;
        }
        return -1;
    }

    /** The latest scorecard time of the match (scorecard uids are timestamps); null with none. */
    public String getLastScore() {
        String last = null;
        for (Stage stage : stages) {
            if (stage.scorecards == null) continue;
            for (StageResult result : stage.scorecards.values()) {
                if (result.uid != null && (last == null || result.uid.compareTo(last) > 0)) last = result.uid;
            }
        }
        return last;
    }

    /** The team names of the shooters (their group), in order of appearance. */
    public ArrayList<String> getTeams() {
        LinkedHashSet<String> teams = new LinkedHashSet<>();
        for (Shooter shooter : shooters) {
            if (!shooter.deleted && !StringUtils.isBlank(shooter.group)) teams.add(shooter.group);
        }
        return new ArrayList<>(teams);
    }

    /** The matches this combined match is made of, loaded from the store. */
    public ArrayList<Match> loadMixedMatches(FileStore store) {
        ArrayList<Match> result = new ArrayList<>();
        for (String matchId : getLinkedMatchIds()) {
            try {
                Match m = new Match();
                store.writeMatch(m, matchId);
                result.add(m);
            } catch (StorageException e) {
                // a source match that is gone is left out
            }
        }
        if (result.isEmpty()) result.addAll(combinedMatches);
        return result;
    }

    /** The first power factor allowed in the division, else the first power factor of the match. */
    public Division getDefaultPowerFactor(String division) {
        TreeSet<ScoreEntry> entries = division == null ? null : scoreEntries.get(division);
        if (entries != null && !entries.isEmpty()) {
            Division found = findDivision(entries.first().name);
            if (found != null) return found;
        }
        return powerFactors.isEmpty() ? Division.INVALID : powerFactors.values().iterator().next();
    }

    /** The names of the power factors allowed in the division (all when none is set). */
    public ArrayList<CharSequence> getPowerFactorNames(String division) {
        ArrayList<CharSequence> result = new ArrayList<>();
        TreeSet<ScoreEntry> entries = division == null ? null : scoreEntries.get(division);
        if (entries != null && !entries.isEmpty()) {
            for (ScoreEntry entry : entries) result.add(entry.name);
        } else {
            for (Division d : powerFactors.values()) result.add(d.name);
        }
        return result;
    }

    public boolean usesPowerFactors() {
        return !powerFactors.isEmpty();
    }

    /** The power factor that a shooter's division text resolves to; with create, a new one. */
    public Division resolveDivision(String name, boolean create) {
        Division found = findDivision(name);
        if (found == null && create && !StringUtils.isBlank(name)) {
            found = new Division(name, name, 0, 0, 0, 0, 0, 0);
        }
        return found;
    }

    public String getGroupBy() {
        return options.get("groupShooters");
    }

    public String getOrderBy() {
        return options.get("groupResults");
    }

    public int getScoreCount() {
        try {
            return Integer.parseInt(options.get("resultsCount"));
        } catch (Exception e) {
            return 0;
        }
    }

    /** The squad's name and the stage's title, for menus. */
    public CharSequence getStageTitle(Squad squad, Stage stage) {
        return (squad == null ? "" : squad.label() + " - ") + (stage == null ? "" : stage.title());
    }

    /** The shooter whose NFC tag id (property "nfc_id") is the one given, ignoring case. */
    public Shooter findByNfcTag(String nfcId) {
        for (Shooter shooter : shooters) {
            TimedPair pair = shooter.properties == null ? null : shooter.properties.get("nfc_id");
            if (pair != null && pair.value != null && pair.value.equalsIgnoreCase(nfcId)) return shooter;
        }
        return null;
    }

    /** The match document (match book), else null. */
    public Setting getMatchBook() {
        return documents.isEmpty() ? null : documents.get(0);
    }

    /** The document whose key or title is the name, else null. */
    public Setting getMatchBook(String name) {
        for (Setting setting : documents) {
            if (name != null && (name.equalsIgnoreCase(setting.key) || name.equalsIgnoreCase(setting.title))) return setting;
        }
        return null;
    }

    /** The url of the document with the name, else null. */
    public String getUrl(String name) {
        Setting setting = getMatchBook(name);
        return setting == null ? null : setting.key;
    }

    /** The scoring multiplier of Comstock stages: the A-zone value of the first power factor, else 1. */
    public int getMultiplier() {
        Division first = powerFactors.isEmpty() ? null : powerFactors.values().iterator().next();
        return first == null || first.capacity == 0 ? 1 : first.capacity;
    }

    /** The points down of a steel miss (match_steelmisspdcount). */
    public int getTargetCount() {
        return scoreRounding;
    }

    public Discipline getDiscipline() {
        return Discipline.Handgun;
    }

    public ArrayList<String> getCategories() {
        return new ArrayList<>(categories);
    }

    public ArrayList<String> getClassList() {
        return new ArrayList<>(classes);
    }

    public boolean hasScoreType(Stage.ScoreType scoreType) {
        for (Stage stage : stages) {
            if (stage.scoreType == scoreType) return true;
        }
        return false;
    }

    /** The ids of the matches the stages of a combined match come from. */
    public Set<String> getStageIds() {
        return new HashSet<>(getLinkedMatchIds());
    }

    /** The number of stages the shooter has a scorecard on. */
    public int getCompletedStageCount(String shooterKey) {
        int count = 0;
        for (Stage stage : stages) {
            if (stage.getScorecard(shooterKey) != null) count++;
        }
        return count;
    }

    public int getPossiblePoints() {
        int points = 0;
        for (Stage stage : stages) points += stage.scoreTotal;
        return points;
    }

    /** The IDPA points down of a shooter over all stages, counted as StageResult counts "PD". */
    public int getPointsDown(String shooterKey) {
        int points = 0;
        for (Stage stage : stages) {
            StageResult result = stage.getScorecard(shooterKey);
            if (result == null || result.shotCodes == null) continue;
            points += result.pointsDown(this, stage);
        }
        return points;
    }

    public String getTypeLabel() {
        return type.formatName(name, nameFormat);
    }

    /** Competitors a division needs for posted placements: 5, and 10 from Level III up. */
    public int getMinimumCompetitors() {
        return level != null && level.compareTo(Level.L3) >= 0 && level != Level.INV ? 10 : 5;
    }

    public String getLevelLabel() {
        return level == null ? "" : level.label;
    }

    /** The match's squads of shooters (squad 0 aside), with the label and description of the schedule's squad of the same number. */
    public TreeMap<Integer, Squad> groupSquads(TreeMap<Integer, Squad> all) {
        TreeMap<Integer, Squad> result = getSquads();
        result.remove(0);
        for (Squad squad : result.values()) {
            Squad scheduled = all.get(squad.number);
            if (scheduled != null) {
                squad.label = scheduled.label;
                squad.description = scheduled.description;
            }
        }
        return result;
    }

    /** The squad's shooters with a completed scorecard on the stage. */
    public int countSquadHits(Stage stage, Squad squad) {
        int count = 0;
        for (Shooter shooter : getShootersForSquad(squad)) {
            StageResult result = stage.getScorecard(shooter.getKey());
            if (result != null && result.completionState == 1) count++;
        }
        return count;
    }

    /** The names of the stages with keys in the set, comma separated. */
    public String getStageNames(HashSet<String> keys) {
        StringBuilder sb = new StringBuilder();
        for (Stage stage : getStages(keys)) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(stage.title());
        }
        return sb.toString();
    }

    /** Whether a received scorecard differs from the one stored and so is to be saved. */
    public boolean needsSave(StageResult score, StageResult existing, Shooter shooter, Stage stage, String deviceKey) {
        return existing == null || score.uid == null || !score.uid.equals(existing.uid);
    }

    /** Keys of all scorecards of the match, as stageKey_shooterKey. */
    public HashSet<String> getScorecardNames() {
        HashSet<String> result = new HashSet<>();
        for (Stage stage : stages) {
            if (stage.scorecards == null) continue;
            for (String shooterKey : stage.scorecards.keySet()) result.add(stage.key + "_" + shooterKey);
        }
        return result;
    }

    /** The RO code hash, as hashPassword. */
    public static String hashRoCode(String matchId, String code) {
        return hashPassword(matchId, code);
    }

    public static boolean checkRoCode(String matchId, String hash, String code) {
        return hash != null && hash.equals(hashRoCode(matchId, code));
    }

    /** The file name of a path: its last part, with the extension. */
    public static String formatName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** Whether a match of the type and subtype has shooter divisions. */
    public static boolean hasDivisions(MatchType type, String subtype) {
        return type == MatchType.USPSA_Pistol || type == MatchType.IDPA || type == MatchType.ICORE
                || type == MatchType.Steel_Challenge || type == MatchType.Time_Plus_Points;
    }

    public boolean hasDivisions() {
        return hasDivisions(type, nameFormat);
    }

    /** Stage summaries of a squad on a stage: scorecard times, durations between them. */
    public static class StageSummary implements Serializable {
        public final Squad squad;
        public final ArrayList<Date> times = new ArrayList<>();
        public final ArrayList<Shooter> results = new ArrayList<>();
        public Date last;
        public long duration;
        public long minTime;
        public long maxTime;

        public StageSummary(Match match, Squad squad, Stage stage) {
            this.squad = squad;
            for (Shooter shooter : match.getShootersForSquad(squad != null && squad.number >= 0 ? squad : null)) {
                StageResult result = stage.getScorecard(shooter.getKey());
                Date time = result == null ? null : StringUtils.parseTimestamp(result.uid);
                if (time != null) {
                    times.add(time);
                    results.add(shooter);
                }
            }
            Collections.sort(times);
            if (!times.isEmpty()) {
                last = times.get(times.size() - 1);
                duration = last.getTime() - times.get(0).getTime();
            }
            for (int i = 1; i < times.size(); i++) {
                long d = times.get(i).getTime() - times.get(i - 1).getTime();
                minTime = i == 1 ? d : Math.min(minTime, d);
                maxTime = Math.max(maxTime, d);
            }
        }

        public long average() {
            return times.size() < 2 ? 0 : duration / (times.size() - 1);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
