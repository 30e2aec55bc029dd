/*
 * Holds the app's process-wide state in static fields and keeps each match in its own folder under
 * the app's private files directory. init must run first: it sets the directory paths, the device
 * identity and the settings from SharedPreferences, then reopens the last current match or builds
 * a starter match from a bundled template. Most methods then work on currentMatch and on the
 * cached id-to-Listing map that getMatches rebuilds lazily from the match_def.json files. Edits
 * are saved as a definition file and a scores file, often after a zip backup. Scorecards can also
 * be appended to a text score log and queued for upload through WorkManager under tags that the
 * *FromTags helpers read back.
 */
package app.base;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Transformations;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;

import com.alvatec.ixvolia.sync.ScorelogWorker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipOutputStream;

import app.export.JsonMaps;
import app.export.MatchJsonIo;
import app.model.FileStore;
import app.model.Listing;
import app.model.Match;
import app.model.MatchScores;
import app.model.ResultNode;
import app.model.Setting;
import app.model.Shooter;
import app.model.Stage;
import app.model.StageResult;
import app.model.StorageException;
import app.report.ErrorReporter;
import app.util.FileArchive;
import app.util.IoUtils;
import app.util.NumberFormatter;
import app.util.StringUtils;
import lombok.SneakyThrows;
import work.ScorelogRecord;

/**
 * Every member is static, so all screens share one current match, one listing cache and one set of
 * paths for the whole process.
 */
public class AppState {

    /**
     * Listing cache keyed by match folder name. It stays null until getMatches, ensureLoaded or
     * rebuildMatchCache fills it, so code should read it through getMatches. stageComparator is
     * the exception: it reads the field directly and needs the cache already filled.
     */
    public static LinkedHashMap<String, Listing> matches;
    /**
     * Starts as an empty Match so currentMatch.id can be read before init. init, switchMatch,
     * createMatch, setCurrent and others replace the reference rather than edit the object, so a
     * reference kept from earlier points at the old match.
     */
    public static Match currentMatch = new Match();
    /**
     * Ends with "/", so matchFolder can append an id and a slash directly, giving
     * ".../files/matches/abc/" for id "abc".
     */
    public static String matchesDir;
    public static String tempDir;
    public static String importDir;
    public static String backupDir;
    public static String matchDir;
    public static String deviceName;
    /**
     * First eight characters of the hex form of a random UUID. init creates it once and stores it
     * under "deviceHex".
     */
    public static String deviceHex;
    public static String deviceUuid;
    public static String clubCode;
    public static String clubName;
    public static String currentDir;
    public static boolean moveToSquadEnabled = true;
    /**
     * Controls appendScoreLog and whether scoreLogPath sends backups into scoreLogDir instead of
     * backupDir.
     */
    public static boolean scoreLogEnabled = false;
    public static String scoreLogDir;
    /**
     * Set to the application in init. It is used for assets, DocumentFile trees and the content
     * resolver, and the document-tree branches check it for null before use.
     */
    public static Context ctx;
    /**
     * Orders stages by the sortKey of the Listing whose id equals the stage key, in descending
     * order. Stages with no listing or no sortKey sort first. For example, with sortKeys "b" and
     * "a", -("b".compareTo("a")) is -1, so "b" comes first; a null key against "a" gives -1, so
     * the null key comes first.
     */
    public static final Comparator<Stage> stageComparator = new Comparator<Stage>() {
        @Override
        public int compare(Stage o1, Stage o2) {
            Listing l1 = matches.get(o1.key);
            Listing l2 = matches.get(o2.key);
            String k1 = l1 == null ? null : l1.sortKey;
            String k2 = l2 == null ? null : l2.sortKey;
            if (k1 == null) {
                return k2 == null ? 0 : -1;
            } else if (k2 == null) {
                return 1;
            }
            // Negating compareTo reverses the natural string order, which makes the order
            // descending.
            return -k1.compareTo(k2);
        }
    };

    /**
     * FileStore backed by matchesDir. readMatchInfo, saveMatchDefinition and saveMatchScores find
     * match folders through it.
     */
    public static final FileStore storage = new MatchStorage();

    /**
     * Maps each match id to a subfolder of matchesDir with the same name.
     */
    public static class MatchStorage implements FileStore {

        @Override
        public File resolveFile(String matchId, String name) {
            // A null name gives null instead of a File inside the match folder.
            return name == null ? null : new File(resolveDirectory(matchId), name);
        }

        @Override
        public File resolveDirectory(String matchId) {
            return new File(matchesDir, matchId);
        }

        @Override
        public void writeMatch(Match currentMatch, String matchId) throws StorageException {
            AppState.loadMatch(currentMatch, matchId);
        }

        @Override
        public boolean exists(String matchId) {
            return resolveDirectory(matchId).exists();
        }
    }
    /**
     * Writes one shooter's stage result to its .scores file in the current match's folder,
     * creating the folder first if needed. Failures are only logged, so the caller never sees an
     * exception.
     */
    public static void saveScores(StageResult result, Stage currentStage) {
        try {
            File scoreFile = AppState.scoreFile(currentStage.key, result.name);
            File directory = scoreFile.getParentFile();
            if (!directory.exists()) {
                directory.mkdirs();
            }
            MatchJsonIo.writeStageScoreFile(scoreFile, result);
        } catch (Exception e) {
            Log.e("Ixvolia", "Failed to save scores", e);
        }
    }
    /**
     * Order matters here. The paths must be set before the folders are created and cleared, and
     * the preferences must be read before a match is loaded, because later methods rely on
     * matchesDir and on the device fields.
     */
    public static void init(AccessGate application, SharedPreferences prefs) throws StorageException {
        String dataDir;
        System.gc();
        ctx = application;
        // Each private path ends with a slash, so later code can append file names to it directly.
        matchesDir = ctx.getFilesDir().getAbsolutePath() + "/matches/";
        tempDir = ctx.getFilesDir().getAbsolutePath() + "/temp/";
        importDir = ctx.getFilesDir().getAbsolutePath() + "/import/";
        backupDir = ctx.getFilesDir().getAbsolutePath() + "/backup/";
        // The external data folder holds the Match export folder and the default score log. Nook
        // devices use a fixed media path instead.
        dataDir = new File(Environment.getExternalStorageDirectory().getAbsoluteFile(), "IxvoLia").getAbsolutePath();
        if (DisplayUtils.isNookDevice()) {
            dataDir = "/media/IxvoLia";
        }
        matchDir = dataDir + "/Match/";
        new File(tempDir).mkdirs();
        new File(importDir).mkdirs();
        new File(matchDir).mkdirs();
        // The temp and import folders are created and then cleared on every start, so nothing left
        // in them survives a restart.
        IoUtils.deleteRecursively(tempDir);
        IoUtils.deleteRecursively(importDir);

        deviceName = prefs.getString("deviceName", application.deviceName());
        deviceHex = prefs.getString("deviceHex", "");
        // Generated only when nothing usable is stored, then committed right away so the same
        // value is returned on every later start.
        if (StringUtils.isBlank(deviceHex)) {
            deviceHex = StringUtils.toHexCodes(UUID.randomUUID().toString()).substring(0, 8);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("deviceHex", deviceHex);
            editor.commit();
        }
        deviceUuid = prefs.getString("deviceUUID", "");
        // A stored literal "null" is treated the same as a missing id, and a new UUID is generated
        // and saved.
        if ("".equals(deviceUuid) || "null".equals(deviceUuid)) {
            deviceUuid = StringUtils.newUuid();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("deviceUUID", deviceUuid);
            editor.commit();
        }
        clubName = prefs.getString("currentClubName", "");
        clubCode = prefs.getString("currentClubCode", "");
        // SharedPreferences.getString throws ClassCastException when the key holds a non-String
        // value. In that case the external data folder is used instead.
        try {
            currentDir = prefs.getString("currentDir", dataDir);
        } catch (Exception e) {
            currentDir = dataDir;
        }
        moveToSquadEnabled = prefs.getBoolean("moveToSquadEnabled", true);
        scoreLogEnabled = prefs.getBoolean("scoreLogEnabled", false);
        // By default the score log lives under the external data folder in "ScoreLog".
        scoreLogDir = prefs.getString("scoreLogDir", dataDir + "/ScoreLog");
        File file = new File(matchesDir);
        if (!file.exists()) {
            file.mkdir();
        }
        String matchId = prefs.getString("currMatch", "");
        // The last match is reopened only when its id is stored and its folder still exists.
        // Otherwise a new "My First Match" is created and becomes current.
        if (!matchId.equals("") && new File(matchFolder(matchId)).exists()) {
            loadMatch(currentMatch, matchId);
        } else {
            // Starts from the bundled hitfactor template. If that cannot be read, it falls back to
            // a bare USPSA Pistol match with nameFormat "none".
            Match match = loadTemplate("hitfactor.json", application);
            if (match == null) {
                match = new Match();
                match.type = Match.MatchType.USPSA_Pistol;
                match.nameFormat = "none";
            }
            match.id = StringUtils.newUuid();
            match.name = "My First Match";
            match.date = StringUtils.formatDate(new Date());
            match.creationDate = StringUtils.nowTimestamp();
            match.modifiedDate = StringUtils.nowTimestamp();
            // Saves the new definition, makes it current, stores its id in preferences and adds
            // its listing.
            setCurrentMatch(match, true, prefs);
        }
    }
    /**
     * Reads assets/templates/name into a new Match. A blank name returns null at once, and any
     * read or parse failure is reported and also returns null. The stream is closed in every case.
     */
    public static Match loadTemplate(String name, Context ctx) {
        InputStream in = null;
        if (StringUtils.isBlank(name)) return null;
        try {
            in = ctx.getAssets().open("templates/" + name);
            Match m = new Match();
            MatchJsonIo.readMatchStream(in, m);
            return m;
        } catch (Exception e) {
            ErrorReporter.getInstance().report(new RuntimeException("Loading " + name, e));
            return null;
        } finally {
            IoUtils.closeQuietly(in);
        }
    }
    /**
     * Gathers the bundled templates whose type is listable and matches level (a null level accepts
     * every type), then adds featured saved matches of that level with a "* " prefix on their
     * names. The result is sorted by type ordinal and then by nameFormat, with "none" treated as
     * null.
     */
    public static ArrayList<Match> listTemplates(Match.MatchType level, Context ctx) {
        ArrayList<Match> result = new ArrayList<>();
        try {
            String[] files = ctx.getAssets().list("templates");
            for (String s : files) {
                Match m = loadTemplate(s, ctx);
                // Templates that failed to load come back as null and are skipped here.
                if (m != null && m.type.listable && (level == null || level == m.type)) {
                    m.templateName = s;
                    result.add(m);
                }
            }
        } catch (IOException e) {
            ErrorReporter.getInstance().report(e);
        }
        Map<String, Listing> list = getMatches();
        for (Listing listing: list.values()) {
            if (listing.featured && (level == null || level == listing.level)) {
                try {
                    Match m = new Match();
                    // Listing titles double as folder ids, since rebuildMatchCache keeps only
                    // listings whose title equals the folder name. A featured match that fails to
                    // load is left out silently.
                    AppState.loadMatch(m, listing.title);
                    m.name = "* " + m.name;
                    m.templateName = m.name;
                    result.add(m);
                }catch (StorageException e) {
                }
            }
        }
        Collections.sort(result, new Comparator<Match>() {
            @Override
            public int compare(Match o1, Match o2) {
                int t1 = o1.type.ordinal();
                int t2 = o2.type.ordinal();
                // Type ordinal decides first. For example, ordinals 0 and 2 give -1 without
                // looking at nameFormat.
                if (t1 != t2) return t1 < t2 ? -1 : 1;
                String l1 = o1.nameFormat;
                String l2 = o2.nameFormat;
                if ("none".equalsIgnoreCase(l1)) l1 = null;
                if ("none".equalsIgnoreCase(l2)) l2 = null;
                return StringUtils.compareNullable(l1, l2);
            }
        });
        return result;
    }
    /**
     * A null match or a null id sets hasStages to true and returns null; any other input resets it
     * to false. A match id that is not yet listed gets a copy with the score-log flag and token
     * carried over. A listed id is loaded from disk and merged according to replacementMode.
     */
    public static Match prepareMatch(Match match, MatchScores matchScores, int replacementMode, boolean skipDemo) throws StorageException {
        if (match == null || match.id == null) {
            matchScores.hasStages = true;
            return null;
        } else {
            matchScores.hasStages = false;
        }
        if (!getMatches().containsKey(match.id)) {
            Match newMatch = match.copy(matchScores, skipDemo);
            newMatch.scoreLogEnabled = match.scoreLogEnabled;
            newMatch.logToken = match.logToken;
            return newMatch;
        }
        Match existingMatch = new Match();
        AppState.loadMatch(existingMatch, match.id);
        return match.mergeWith(existingMatch, matchScores, replacementMode, skipDemo);
    }
    /**
     * Watches the upload work tagged with the current match id, as it is at call time, and maps
     * the results through ScorelogRecord.fromWorkInfos. SUCCEEDED is not in the state list, so
     * finished uploads drop out of the result.
     */
    public static LiveData<List<ScorelogRecord>> observeWork(Activity a) {
        List<String> tags = Collections.singletonList(AppState.currentMatch.id);
        WorkQuery spec = (WorkQuery.Builder.fromTags(tags)).addStates(Arrays.asList(new WorkInfo.State[]{
                WorkInfo.State.ENQUEUED,
                WorkInfo.State.BLOCKED,
                WorkInfo.State.RUNNING,
                WorkInfo.State.CANCELLED,
                WorkInfo.State.FAILED
        })).build();
        return Transformations.map(WorkManager.getInstance(a).getWorkInfosLiveData(spec), ScorelogRecord::fromWorkInfos);
    }
    /**
     * Reads the definition first and then the scores into the same Match. If either step fails, a
     * StorageException is thrown and dest may already be partly filled.
     */
    public static void loadMatch(Match matchDest, String matchId) throws StorageException {
        loadMatchDefinition(matchDest, matchId);
        loadScores(matchDest, matchId);
    }
    /**
     * fileName is a full path, which loadMatchDefinition builds from matchFolder. Any failure is
     * reported and wrapped in a StorageException.
     */
    public static void readMatchDefinition(Match matchDest, String fileName) throws StorageException {
        try {
            MatchJsonIo.readMatchFile(new File(fileName), matchDest);
        } catch (Exception e) {
            ErrorReporter.getInstance().report(e);
            throw new StorageException("Failed to read match", e);
        }
    }
    /**
     * Returns an empty map for a null id or a missing match_info.json file. A read failure is
     * tagged with the match id, reported and thrown.
     */
    @Deprecated
    public static Map<String, Object> readMatchInfo(String matchId) throws StorageException {
        FileInputStream is = null;
        if (matchId == null) return Collections.emptyMap();
        File file = new File(storage.resolveDirectory(matchId), "match_info.json");
        if (!file.exists()) return Collections.emptyMap();
        try {
            is = new FileInputStream(file);
            return JsonMaps.readMap(is);
        } catch (Exception e) {
            ErrorReporter.getInstance().setTag("match_uuid", matchId);
            ErrorReporter.getInstance().report(e);
            throw new StorageException("Failed to read meta", e);
        } finally {
            IoUtils.closeQuietly(is);
        }
    }
    public static void readScores(Match matchDest, String fileName) throws StorageException {
        try {
            MatchJsonIo.readScoresFile(new File(fileName), matchDest);
        } catch (Exception e) {
            ErrorReporter.getInstance().report(e);
            throw new StorageException("Failed to read scores", e);
        }
    }
    /**
     * Returns null when the score file cannot be read. The error is only logged, so callers must
     * handle null.
     */
    public static StageResult readScore(Stage currentStage, String fileName) {
        StageResult result = null;
        try {
            File scoreFile = scoreFile(currentStage.key, fileName);
            result = MatchJsonIo.readStageResultFile(currentStage, scoreFile);
        } catch (Exception e) {
            Log.e("Ixvolia", "Failed to read scores", e);
        }
        return result;
    }
    public static String exportMatch(Match currentMatch, String basePath) throws IOException {
        String exportName = currentMatch.getExportBaseName() + "_Export.psc";
        if (basePath.startsWith("content://") && ctx != null && Build.VERSION.SDK_INT >= 21) {
            return exportToDocument(basePath, currentMatch.id, currentMatch.getFileNames(), exportName, "Match");
        }
        String exportPath = basePath + exportName;
        FileArchive.zipFiles(matchFolder(currentMatch.id), currentMatch.getFileNames(), exportPath);
        setMatchCreationMode(false, currentMatch.id);
        return exportPath;
    }
    /**
     * Always stores the scorecard on the stage first. An upload is queued only when the app lacks
     * full access, the match has score logging on with a non-blank token, the result's
     * completionState is 1 and the shooter exists with a non-blank email. Failures are reported
     * and not thrown.
     */
    public static void submitScoreLog(Activity a, String contingency, StageResult sourceScores, Stage currentStage, String localizedName) {
        Shooter logShooter;
        currentStage.putScorecard(sourceScores, contingency, deviceName, deviceUuid, localizedName);
        // Because && short-circuits, logShooter is assigned only after every earlier condition has
        // passed, and it is then checked for null and for a blank email.
        if (!((AccessGate) a.getApplication()).hasFullAccess() && AppState.currentMatch.scoreLogEnabled && !StringUtils.isBlank(AppState.currentMatch.logToken) && sourceScores.completionState == 1 && (logShooter = AppState.currentMatch.findShooter(contingency)) != null && !StringUtils.isBlank(logShooter.email)) {
            try {
                Map<String, Object> data = buildScoreLogData(contingency, sourceScores, currentStage, logShooter, AppState.currentMatch);
                Data postData = (new Data.Builder()).putAll(data).build();
                // The match id tag is what observeWork queries. The shooter, stage and timestamp
                // tags are read back by shooterFromTags, stageFromTags and timestampFromTags. The
                // request keeps its result for five days, retries with exponential backoff
                // starting at 30 seconds and waits for a network connection.
                OneTimeWorkRequest work = (
                        new OneTimeWorkRequest.Builder(ScorelogWorker.class))
                        .setInputData(postData)
                        .addTag(AppState.currentMatch.id)
                        .addTag("shooter:" + contingency)
                        .addTag("stage:" + currentStage.key)
                        .addTag("timestamp:" + sourceScores.uid)
                        .keepResultsForAtLeast(5L, TimeUnit.DAYS)
                        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30000L, TimeUnit.MILLISECONDS)
                        .setConstraints((new Constraints.Builder())
                                .setRequiredNetworkType(NetworkType.CONNECTED)
                                .build())
                        .build();
                WorkManager.getInstance(a).enqueue(work);
            } catch (Exception e) {
                ErrorReporter.getInstance().report(new IOException("Failed to submit scorelog shooter:" + contingency + " stage:" + currentStage.key + "; " + e));
            }
        }
    }
    /**
     * Builds the upload payload with LinkedHashMap so the keys keep this order. Each call makes a
     * new logUuid. Names, operator and stage name have their angle brackets escaped, while ids and
     * email are left as they are. The score rows are joined into HTML with <br/> separators.
     */
    public static Map<String, Object> buildScoreLogData(String shooterKey, StageResult scores, Stage currentStage, Shooter shooter, Match currentMatch) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("matchUUID", currentMatch.id);
        data.put("logToken", currentMatch.logToken);
        data.put("logUuid", StringUtils.newUuid());
        data.put("operator", StringUtils.escapeAngleBrackets(scores.describeRange(currentMatch)));
        data.put("deviceID", deviceUuid);
        data.put("deviceName", deviceName);
        data.put("shooterUniqueID", shooterKey);
        data.put("shooterID", shooter.memberId);
        data.put("shooterFirstName", StringUtils.escapeAngleBrackets(shooter.firstName));
        data.put("shooterLastName", StringUtils.escapeAngleBrackets(shooter.lastName));
        data.put("contactEmail", shooter.email);
        data.put("stageUUID", currentStage.key);
        data.put("stageName", StringUtils.escapeAngleBrackets(currentStage.name));
        // The scorecard uid is a timestamp string. It is sent both in UTC and in local time at
        // one-second precision.
        Date timestampDate = StringUtils.parseTimestamp(scores.uid);
        data.put("timestamp", StringUtils.utcSecondFormat.get().format(timestampDate));
        data.put("timestampLocal", StringUtils.secondFormat.get().format(timestampDate));
        List<ResultNode> nodes = scores.buildScoreRows(currentMatch, currentStage, false, true);
        String html = ResultNode.joinNodes(nodes, "<br/>", true);
        data.put("score", html);
        return data;
    }
    /**
     * Does nothing when the id is null. The definition is saved first, so if saving fails the
     * exception is thrown before currentMatch, the preference or the listing changes.
     */
    public static void setCurrentMatch(Match match, boolean asCurrent, SharedPreferences prefs) throws StorageException {
        if (match.id != null) {
            saveMatchDefinition(match);
            if (asCurrent) {
                currentMatch = match;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("currMatch", match.id);
                editor.commit();
            }
            getMatches().put(match.id, new Listing(match));
        }
    }
    /**
     * Numbers the new stage as one past the current count, so with three stages it becomes stage
     * 4. If saving fails, the stage is removed again before the StorageException is thrown, so the
     * in-memory list matches the file.
     */
    public static void addStage(Stage stage) throws StorageException {
        stage.number = currentMatch.getStages().size() + 1;
        currentMatch.getStages().add(stage);
        try {
            saveMatchDefinition(currentMatch);
        } catch (Exception e) {
            ErrorReporter.getInstance().setTag("match_uuid", currentMatch.id);
            ErrorReporter.getInstance().report(e);
            currentMatch.getStages().remove(stage);
            throw new StorageException("Failed to save match", e);
        }
    }
    /**
     * The result of the delete is not checked, so a missing score file is simply ignored.
     */
    public static void deleteScore(Stage currentStage, String contingency) {
        File file = scoreFile(currentStage.key, contingency);
        file.delete();
    }
    /**
     * Copies the source match's definition and scores into a new UUID folder, loads them as the
     * current match and resets identity and sharing fields. It then copies document files, prunes
     * parts according to createFlags, saves, copies stage report files, adds the listing, stores
     * the id in preferences and turns on creation mode.
     */
    public static void createMatch(String sourceKey, int createFlags, String newTitle, String imageKey, SharedPreferences prefs) throws StorageException {
        String actualImage;
        String targetKey = StringUtils.newUuid();
        String sourcePath = matchFolder(sourceKey);
        String targetPath = matchFolder(targetKey);
        new File(targetPath).mkdirs();
        // matchFolder ends with "/", so the file name can be appended directly.
        IoUtils.copyTextFile(sourcePath + "match_def.json", targetPath + "match_def.json");
        IoUtils.copyTextFile(sourcePath + "match_scores.json", targetPath + "match_scores.json");
        currentMatch = new Match();
        System.gc();
        loadMatch(currentMatch, targetKey);
        // The loaded definition still holds the source id, so the id is set only after loading.
        currentMatch.id = targetKey;
        currentMatch.name = newTitle;
        currentMatch.date = imageKey;
        currentMatch.modifiedDate = StringUtils.nowTimestamp();
        currentMatch.pendingUpload = false;
        currentMatch.pendingDelete = false;
        currentMatch.shareEnabled = false;
        currentMatch.shareCode = null;
        currentMatch.fieldsByStage.clear();
        File sourceDir = new File(matchesDir, sourceKey);
        File targetDir = new File(matchesDir, targetKey);
        if (currentMatch.documents != null) {
            for (Setting setting : currentMatch.documents) {
                String resolved = setting.resolveTitle();
                try {
                    // A document that fails to copy is skipped without stopping the loop.
                    IoUtils.copyFile(new File(sourceDir, resolved), new File(targetDir, resolved));
                } catch (IOException e) {
                }
            }
        }
        // Flag 8 keeps everything; flags 4, 2 and 1 keep shooters, penalties and stages
        boolean copyAll = (createFlags & 8) > 0;
        // Scorecards survive only when flag 8 is set. For example, flags 5 keeps the stages and
        // the shooters, but clears every scorecard and the penalties and bonuses.
        if (!copyAll) {
            for (Stage stage : currentMatch.getStages()) {
                stage.scorecards.clear();
            }
        }
        // The non-short-circuit | gives the same result as || here, because both sides are plain
        // booleans with no side effects.
        if (!((createFlags & 4) != 0 | copyAll)) {
            currentMatch.shooters.clear();
            currentMatch.squadAliases.clear();
        }
        if (!((createFlags & 2) != 0 || copyAll)) {
            currentMatch.penalties.clear();
            currentMatch.bonuses.clear();
        }
        if (!((createFlags & 1) != 0 || copyAll)) {
            currentMatch.getStages().clear();
        }
        // Saving happens after pruning, so the new folder's files never hold the removed parts.
        saveMatchDefinition(currentMatch);
        saveMatchScores(currentMatch);
        // Report files are copied only when stages are kept, and only for stages whose report is
        // not a PDF.
        if (((createFlags & 1) != 0) || copyAll) {
            for (Stage stage : currentMatch.getStages()) {
                if (stage.hasNonPdfReport()) {
                    actualImage = stage.getReportName();
                    try {
                        IoUtils.copyFile(new File(sourceDir, actualImage), new File(targetDir, actualImage));
                    } catch (IOException e) {
                    }
                }
            }
        }
        getMatches().put(targetKey, new Listing(currentMatch));
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("currMatch", targetKey);
        editor.commit();
        setMatchCreationMode(true, targetKey);
    }
    /**
     * The matchcreationmode entry in the match folder is the marker that isMatchCreationMode
     * checks. I/O errors while creating it are ignored.
     */
    public static void setMatchCreationMode(boolean enabled, String matchId) {
        File creationFile = new File(matchFolder(matchId) + "matchcreationmode");
        if (enabled) {
            try {
                creationFile.mkdirs();
                creationFile.createNewFile();
            } catch (IOException e) {
            }
        } else {
            creationFile.delete();
        }
    }
    /**
     * Returns null for null scores. Otherwise it builds a text block: an optional "SHARED  "
     * prefix, the uid, two spaces, the name and a newline; then the shooter description if the
     * shooter is found, and "Stage: " with the label; then the score rows joined by spaces and a
     * blank line. For example: "SHARED  uid  42\n... Stage: ...\nrows\n\n".
     */
    public static String formatScoreLog(StageResult sourceScores, Stage currentStage, boolean sharedEntry) {
        String nodeList;
        if (sourceScores == null) return null;
        StringBuilder log = new StringBuilder();
        if (sharedEntry) log.append("SHARED  ");
        log.append(sourceScores.uid).append("  ").append(sourceScores.name).append("\n");
        Shooter shooter = currentMatch.findShooter(sourceScores.name);
        if (shooter != null) {
            log.append(shooter.describe(currentMatch.type, currentMatch.nameFormat).toString()).append("  ");
        }
        log.append("Stage: ").append(currentStage.label()).append("\n");
        List<ResultNode> rows = sourceScores.buildScoreRows(currentMatch, currentStage, false, false);
        nodeList = ResultNode.joinNodes(rows, " ", true);
        log.append(nodeList).append("\n");
        log.append("\n");
        return log.toString();
    }
    /**
     * A null key does nothing and returns null. currentMatch is replaced before loading, so if
     * loadMatch throws, currentMatch stays the new, partly filled Match and the stored preference
     * is not changed.
     */
    public static String switchMatch(String targetKey, SharedPreferences prefs) throws StorageException {
        if (targetKey != null) {
            AppState.currentMatch = new Match();
            System.gc();
            AppState.loadMatch(currentMatch, targetKey);
            getMatches().put(targetKey, new Listing(currentMatch));
            // When the newly opened match is not a Registration match, every other linked match
            // listed as Registration is deleted through deleteMatch.
            if (AppState.currentMatch.type != Match.MatchType.Registration) {
                Collection<String> linked = AppState.currentMatch.getLinkedMatchIds();
                for (String key : linked) {
                    if (!AppState.currentMatch.id.equals(key)) {
                        Listing listing = getMatches().get(key);
                        if (listing != null && listing.level == Match.MatchType.Registration) {
                            deleteMatch(key, prefs);
                        }
                    }
                }
            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("currMatch", targetKey);
            editor.commit();
        }
        return targetKey;
    }
    @SneakyThrows
    public static void deleteMatch(String targetKey, SharedPreferences prefs) {
        StorageException saveError = null;
        if (getMatches().size() == 1) {
            throw new StorageException("Only one match exists. You must keep at least one match");
        }
        try {
            // A backup of the current match is made first. A failed backup does not stop the
            // delete; its error is kept and thrown only after the folder has been removed.
            saveCurrentMatch();
        } catch (StorageException e) {
            saveError = e;
        }
        if (currentMatch.id.equals(targetKey)) {
            ArrayList<String> keys = new ArrayList<>(getMatches().keySet());
            int thisIndex = keys.indexOf(targetKey);
            // Switches to the neighbour in cache key order: the previous key, or the next one when
            // the target is first. With keys [a, b, c], deleting a opens b and deleting c also
            // opens b.
            int nextIndex = thisIndex == 0 ? thisIndex + 1 : thisIndex - 1;
            String nextKey = keys.get(nextIndex);
            switchMatch(nextKey, prefs);
        }
        File matchFolder = new File(matchesDir, targetKey);
        // The known files are deleted one by one before the recursive delete of whatever is left.
        new File(matchFolder, "match_def.json").delete();
        new File(matchFolder, "match_scores.json").delete();
        new File(matchFolder, "matchcreationmode").delete();
        new File(matchFolder, "lockedsquads").delete();
        new File(matchFolder, "lockedstages").delete();
        IoUtils.deleteRecursively(matchFolder.getAbsolutePath());
        // If the folder still exists, the method throws and the listing stays in the cache.
        if (!matchFolder.delete()) {
            throw new StorageException("Error while deleting match");
        } else {
            getMatches().remove(targetKey);
            // After removing the key, the cache is rescanned from disk, which replaces the map
            // object.
            rebuildMatchCache();
            if (saveError != null) {
                throw saveError;
            }
        }
    }
    /** Opens the match with the id as the current one, as switchMatch with the app's preferences. */
    public static String selectMatch(String matchId) throws StorageException {
        return switchMatch(matchId, ctx.getSharedPreferences("applicationPREFS", Context.MODE_PRIVATE));
    }

    /** Puts the match's listing into the match list under the id; the open match is read again from its files. */
    public static void updateMatchIndex(String matchId, Match match, SharedPreferences prefs) throws StorageException {
        getMatches().put(matchId, new Listing(match));
        if (matchId.equals(currentMatch.id)) {
            Match stored = new Match();
            loadMatch(stored, matchId);
            currentMatch = stored;
        }
    }

    /**
     * Only changes the in-memory current match and the stored id. It does not save the match or
     * touch the listing cache.
     */
    public static String setCurrent(String key, Match match, SharedPreferences prefs) {
        AppState.currentMatch = match;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("currMatch", key);
        editor.commit();
        return key;
    }
    /**
     * An index past the end does nothing. A backup is taken before any change. Each save failure
     * is tagged with the match id, reported and thrown as a StorageException; the definition is
     * saved before the scores.
     */
    public static void updateStageAt(int index) throws StorageException {
        List<Stage> stages = AppState.currentMatch.getStages();
        if (index >= stages.size()) return;
        AppState.createBackup(AppState.currentMatch.id, Match.BACKUP_FILES);
        // In creation mode, or for Mixed matches, the stage is removed and the rest are re-sorted
        // and renumbered. Otherwise the stage stays in the list and is only hidden or unhidden,
        // and its modifiedDate gets a fresh timestamp on each toggle.
        if (AppState.isMatchCreationMode(AppState.currentMatch.id) || AppState.currentMatch.type == Match.MatchType.Mixed) {
            stages.remove(index);
            // Mixed matches are ordered by stageComparator, which uses the listing sortKeys; other
            // matches use Stage.NUMBER_ORDER. reindexStages then runs on the sorted list.
            Collections.sort(stages, AppState.currentMatch.type == Match.MatchType.Mixed ? AppState.stageComparator : Stage.NUMBER_ORDER);
            AppState.currentMatch.reindexStages();
        } else {
            Stage stage = stages.get(index);
            stage.hidden = !stage.hidden;
            stage.modifiedDate = StringUtils.nowTimestamp();
        }
        try {
            saveMatchDefinition(AppState.currentMatch);
        } catch (Exception e) {
            ErrorReporter.getInstance().setTag("match_uuid", AppState.currentMatch.id);
            ErrorReporter.getInstance().report(e);
            throw new StorageException("Failed to save match", e);
        }
        try {
            saveMatchScores(AppState.currentMatch);
        } catch (Exception e) {
            ErrorReporter.getInstance().setTag("match_uuid", AppState.currentMatch.id);
            ErrorReporter.getInstance().report(e);
            throw new StorageException("Failed to save scores", e);
        }
    }
    /**
     * Does nothing for a null key or a null match id. The listing is stored under selectedDef, and
     * the match becomes current only when the current id equals that key.
     */
    public static void storeMatch(String selectedDef, Match selected) throws StorageException {
        if (selectedDef != null && selected.id != null) {
            saveMatchDefinition(selected);
            getMatches().put(selectedDef, new Listing(selected));
            if (currentMatch.id.equals(selectedDef)) {
                currentMatch = selected;
            }
        }
    }
    /**
     * The WalkInEnabled file in the match folder is the flag that isWalkIn checks. A failed create
     * is ignored.
     */
    public static void setWalkIn(String matchId, boolean enabled) {
        if (enabled) {
            try {
                new File(matchFolder(matchId), "WalkInEnabled").createNewFile();
            } catch (IOException e) {
            }
        } else {
            new File(matchFolder(matchId), "WalkInEnabled").delete();
        }
    }
    /**
     * Recalculates each scorecard of the old stage against the edited stage. Only results that
     * change are written into the new stage's scorecards, with a "from" field of "Stage edited", a
     * new uid and a history set. The stage is then replaced, a backup is taken and both files are
     * saved.
     */
    public static void updateStage(int stageIndex, Stage stage) throws StorageException {
        Stage previous = currentMatch.getStages().get(stageIndex);
        boolean legacyIpsc = currentMatch.hasTag("ipsc");
        for (StageResult score : previous.scorecards.values()) {
            String contingency = score.name;
            StageResult clone = new StageResult(score, contingency, stage);
            clone.recalculate(currentMatch, currentMatch.findShooter(contingency), stage, legacyIpsc);
            if (!StageResult.sameResult(score, clone, stage)) {
                clone.addField("from", "Stage edited");
                // The history is a TreeSet in NAME_ORDER. It holds the old result's earlier
                // history plus a copy of the old result itself, so each edit adds one entry.
                TreeSet<StageResult> treeSet = new TreeSet<>(StageResult.NAME_ORDER);
                if (score.sortedResults != null) {
                    treeSet.addAll(score.sortedResults);
                }
                clone.sortedResults = treeSet;
                clone.sortedResults.add(new StageResult(score));
                clone.uid = StringUtils.nowTimestamp();
                stage.scorecards.put(contingency, clone);
            }
        }
        currentMatch.getStages().set(stageIndex, stage);
        // The backup runs before the two saves, so it holds the files as they were on disk before
        // this edit.
        saveCurrentMatch();
        saveMatchDefinition(currentMatch);
        saveMatchScores(currentMatch);
    }
    /**
     * Synchronized on the class like getMatches and rebuildMatchCache, so two threads cannot scan
     * the folder at the same time.
     */
    public static synchronized void ensureLoaded() {
        if (matches == null) {
            rebuildMatchCache();
        }
    }
    /**
     * Uses the first tag starting with "shooter:" and looks up the rest of it in the current
     * match. Returns null when there is no such tag.
     */
    public static Shooter shooterFromTags(Set<String> tags) {
        for (String s : tags) {
            if (s.startsWith("shooter:")) {
                return currentMatch.findShooter(s.substring("shooter:".length()));
            }
        }
        return null;
    }
    /**
     * Updates the in-memory club fields and commits both keys in one edit.
     */
    public static void setClub(String clubName, String clubCode, SharedPreferences prefs) {
        AppState.clubCode = clubCode;
        AppState.clubName = clubName;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("currentClubCode", clubCode);
        editor.putString("currentClubName", clubName);
        editor.commit();
    }
    /**
     * Same lookup as shooterFromTags, but for the "stage:" tag, resolved through
     * currentMatch.findStage.
     */
    public static Stage stageFromTags(Set<String> tags) {
        for (String s : tags) {
            if (s.startsWith("stage:")) {
                return currentMatch.findStage(s.substring("stage:".length()));
            }
        }
        return null;
    }
    public static void setCurrentDir(String path, SharedPreferences prefs) {
        try {
            if (path != null && path.startsWith("content://")) {
                currentDir = path;
            } else {
                currentDir = new File(path).getCanonicalPath();
            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("currentDir", currentDir);
            editor.commit();
        } catch (Exception e) {
        }
    }
    /**
     * Returns the text after "timestamp:", which submitScoreLog set to the scorecard's uid.
     * Returns null when the tag is missing.
     */
    public static String timestampFromTags(Set<String> tags) {
        for (String s : tags) {
            if (s.startsWith("timestamp:")) {
                return s.substring("timestamp:".length());
            }
        }
        return null;
    }
    /**
     * Changes the name sent with later score log uploads and stored with new scorecards.
     */
    public static void setDeviceName(String name, SharedPreferences prefs) {
        deviceName = name;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("deviceName", name);
        editor.commit();
    }
    /**
     * Builds a new map and assigns it at the end, so readers keep the old map until the scan is
     * finished. A folder is listed only when match_def.json exists, its summary can be read and
     * its title equals the folder name.
     */
    public static synchronized void rebuildMatchCache() {
        LinkedHashMap<String, Listing> oldMatches = new LinkedHashMap<>();
        File dir = new File(matchesDir);
        File[] fileList = dir.listFiles();
        for (int i = 0; i < fileList.length; i++) {
            File f = fileList[i];
            String key = f.getName();
            File[] list2 = f.listFiles();
            // listFiles returns null for plain files, so only subfolders are scanned.
            if (list2 != null) {
                File mdefFile = new File(f, "match_def.json");
                if (mdefFile.exists()) {
                    try {
                        Listing listing = MatchJsonIo.readMatchSummaryFile(mdefFile);
                        if (listing != null && key.equals(listing.title)) {
                            oldMatches.put(key, listing);
                        }
                    } catch (IOException ignored) {
                    }
                }
                // Leftover temporary files are removed while scanning
                for (int j = 0; j < list2.length; j++) {
                    File f2 = list2[j];
                    String f2Name = f2.getName();
                    if (f2Name.endsWith(".temp") || f2Name.endsWith(".temporary")) {
                        f2.delete();
                    }
                }
            }
        }
        matches = oldMatches;
    }
    public static void setEmail(String email, SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("currentEmail", email);
        editor.commit();
    }
    /**
     * Lazily fills the cache on first use. Callers get the live map, so their puts and removes
     * change the shared cache.
     */
    public static synchronized LinkedHashMap<String, Listing> getMatches() {
        if (matches == null) {
            rebuildMatchCache();
        }
        return matches;
    }
    /**
     * Stores the flag both in memory and in preferences, so init restores it on the next start.
     */
    public static void setMoveToSquadEnabled(boolean enable, SharedPreferences prefs) {
        moveToSquadEnabled = enable;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("moveToSquadEnabled", enable);
        editor.commit();
    }
    /**
     * Both values are committed together. An empty or missing dir later makes scoreLogPath fall
     * back to its default.
     */
    public static void setScoreLog(boolean scoreLogEnabled, String dir, SharedPreferences prefs) {
        AppState.scoreLogEnabled = scoreLogEnabled;
        scoreLogDir = dir;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("scoreLogEnabled", scoreLogEnabled);
        editor.putString("scoreLogDir", dir);
        editor.commit();
    }
    public static String getCurrentEmail(SharedPreferences prefs) {
        return prefs.getString("currentEmail", null);
    }
    public static String scoreLogPath(String defaultPath, String postfix) {
        if (!scoreLogEnabled || StringUtils.isBlank(scoreLogDir)) {
            return defaultPath;
        }
        if (scoreLogDir.startsWith("content://") && DocumentFile.fromTreeUri(ctx, Uri.parse(scoreLogDir)).exists()) {
            return scoreLogDir + postfix;
        }
        if (!new File(scoreLogDir).exists()) {
            return defaultPath;
        }
        return scoreLogDir + postfix;
    }
    /**
     * Adds comma-separated values from a file in the match folder to the caller's collection and
     * returns that same collection. A missing or empty file, or any read error, leaves it
     * unchanged. Values are not trimmed, and split keeps inner empty entries but drops trailing
     * ones: "a,,b," gives "a", "", "b".
     */
    public static <T extends Collection<String>> T readList(String matchId, String fileName, T result) {
        try {
            File inputFile = new File(matchFolder(matchId), fileName);
            if (inputFile.exists()) {
                String text = IoUtils.readFileToString(inputFile);
                if (text != null && text.length() > 0) {
                    String[] values = text.split(",");
                    result.addAll(Arrays.asList(values));
                }
            }
        } catch (Exception e) {
        }
        return result;
    }
    /**
     * Resolves the tree URI, then finds or creates each subfolder in turn and creates the archive
     * file in the last one. Returns null when any of these steps gives null. Otherwise it zips the
     * listed match files into the document and returns its URI string. I/O errors are thrown, and
     * both streams are closed in finally.
     */
    @TargetApi(21)
    public static String exportToDocument(String basePath, String matchId, String[] fileNames, String backupName, String... subdirs) throws IOException {
        Uri uri = Uri.parse(basePath);
        Uri treeUri = DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri));
        DocumentFile dir = DocumentFile.fromTreeUri(ctx, treeUri);
        if (dir == null) return null;
        for (int i = 0; i < subdirs.length; i++) {
            String subdir = subdirs[i];
            DocumentFile df = dir.findFile(subdir);
            if (df == null || !df.exists()) {
                dir = dir.createDirectory(subdir);
            } else {
                dir = df;
            }
            if (dir == null) return null;
        }
        DocumentFile df = dir.createFile("application/octet-stream", backupName);
        if (df == null) return null;
        Uri documentUri = df.getUri();
        if (documentUri == null) return null;
        OutputStream os = null;
        ZipOutputStream zos = null;
        try {
            // The "wa" mode opens the new document for writing in append mode.
            os = ctx.getContentResolver().openOutputStream(documentUri, "wa");
            zos = new ZipOutputStream(os);
            FileArchive.zipFiles(matchFolder(matchId), fileNames, zos, "");
            zos.finish();
            os.flush();
            return documentUri.toString();
        } finally {
            IoUtils.closeBoth(zos, os);
        }
    }
    /**
     * Lists archived matches of the same type as the current match whose listing url equals the
     * current nameFormat, with blank-aware comparison.
     */
    public static ArrayList<Listing> findSimilarMatches() {
        Match.MatchType level = AppState.currentMatch.type;
        String sanction = AppState.currentMatch.nameFormat;
        ArrayList<Listing> list = new ArrayList<>();
        Map<String, Listing> matches = getMatches();
        for (Listing e : matches.values()) {
            if (e.archived && e.level == level && StringUtils.equalsBlankAware(sanction, e.url)) {
                list.add(e);
            }
        }
        return list;
    }
    /**
     * Returns the timestamp of the backup in the pattern yyyyMMdd_HHmmss. A null match id makes no
     * backup but still returns the timestamp. Any failure is tagged, reported and thrown as a
     * StorageException.
     */
    public static String createBackup(String matchId, String[] fileList) throws StorageException {
        try {
            String ts = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
            if (matchId != null) {
                String basePath = scoreLogPath(backupDir, "/Backup/");
                if (scoreLogEnabled && !StringUtils.isBlank(scoreLogDir) && basePath.startsWith("content://") && ctx != null && Build.VERSION.SDK_INT >= 21) {
                    exportToDocument(basePath, matchId, fileList, ts + ".psc", matchId, ts);
                } else {
                    FileArchive.zipFiles(matchFolder(matchId), fileList, basePath + matchId + "/" + ts + "/" + ts + ".psc");
                }
            }
            return ts;
        } catch (Exception e) {
            ErrorReporter.getInstance().setTag("match_uuid", matchId);
            ErrorReporter.getInstance().report(e);
            throw new StorageException("Failed to create backup", e);
        }
    }
    /**
     * Parses the comma-separated squad numbers in the lockedsquads file. Entries that fail to
     * parse fall back to -1 and are dropped together with any negative values. Read errors give an
     * empty set.
     */
    public static HashSet<Integer> readLockedSquads(String matchId) {
        HashSet<Integer> result = new HashSet<>();
        try {
            File inputFile = new File(matchFolder(matchId), "lockedsquads");
            if (inputFile.exists()) {
                String text = IoUtils.readFileToString(inputFile);
                if (text != null && text.length() > 0) {
                    String[] values = text.split(",");
                    for (String s : values) {
                        int squad = NumberFormatter.parseIntOrDefault(s, -1);
                        if (squad > -1) result.add(squad);
                    }
                }
            }
        } catch (Exception e) {
        }
        return result;
    }
    /**
     * Does nothing for a null id. Otherwise it writes match_def.json in the match folder together
     * with the app version, Android release and device model. Failures are tagged, reported and
     * thrown.
     */
    public static void saveMatchDefinition(Match editMatch) throws StorageException {
        try {
            if (editMatch.id != null) {
                File baseDirectory = storage.resolveDirectory(editMatch.id);
                MatchJsonIo.saveMatchDefinition(editMatch, DeviceInfo.appVersion, DeviceInfo.getAndroidRelease(), DeviceInfo.getDeviceModel(), "match_def.json", baseDirectory);
            }
        } catch (Exception e) {
            ErrorReporter.getInstance().setTag("match_uuid", editMatch.id);
            ErrorReporter.getInstance().report(e);
            throw new StorageException("Failed to save match", e);
        }
    }
    /**
     * Returns the visible stages whose key appears in the lockedstages file, in stage-list order.
     * Hidden stages are left out even when they are locked.
     */
    public static ArrayList<Stage> getLockedStages() {
        HashSet<String> secured = readLockedStages(AppState.currentMatch.id);
        if (secured.isEmpty()) return new ArrayList<>();
        ArrayList<Stage> stages = AppState.currentMatch.getStages();
        ArrayList<Stage> result = new ArrayList<>();
        for (int i = 0; i < stages.size(); i++) {
            Stage s = stages.get(i);
            if (!s.hidden && secured.contains(s.key)) {
                result.add(s);
            }
        }
        return result;
    }
    public static void appendScoreLog(String line) {
        if (line != null && scoreLogEnabled) {
            String path = scoreLogDir;
            if (path.startsWith("content://") && ctx != null && Build.VERSION.SDK_INT >= 21) {
                writeScoreLogToDocument(line, path);
            } else {
                if (!path.endsWith("/ScoreLog")) path = path + "/ScoreLog";
                path = path + "/" + currentMatch.id;
                File file = new File(path, "scores_log.txt");
                if (file.getParentFile().exists() || file.getParentFile().mkdirs()) {
                    FileWriter writer = null;
                    try {
                        // FileWriter opened in append mode adds each line to the end of the file.
                        // Write errors are tagged with the match id and log folder and reported,
                        // but not thrown.
                        writer = new FileWriter(file, true);
                        writer.write(line);
                        writer.flush();
                    } catch (Exception e) {
                        ErrorReporter.getInstance().setTag("match_uuid", currentMatch.id);
                        ErrorReporter.getInstance().setTag("score_log_dir", scoreLogDir);
                        ErrorReporter.getInstance().report(e);
                    } finally {
                        IoUtils.closeQuietly(writer);
                    }
                }
            }
        }
    }
    /**
     * Mirrors appendScoreLog inside a document tree. It adds a "ScoreLog" folder unless the tree's
     * own name already ends with it, then a folder named after the match id and a text/plain
     * scores_log.txt file. The line is appended in UTF-8. A tree without a name, or any folder or
     * file that cannot be created, means nothing is written.
     */
    @TargetApi(21)
    public static void writeScoreLogToDocument(String line, String base) {
        OutputStream os = null;
        try {
            Uri baseUri = Uri.parse(base);
            Uri treeUri = DocumentsContract.buildDocumentUriUsingTree(baseUri, DocumentsContract.getTreeDocumentId(baseUri));
            DocumentFile dir = DocumentFile.fromTreeUri(ctx, treeUri);
            if (dir != null && dir.getName() != null) {
                if (!dir.getName().endsWith("ScoreLog")) {
                    DocumentFile df = dir.findFile("ScoreLog");
                    if (df == null || !df.exists()) {
                        dir = dir.createDirectory("ScoreLog");
                    } else {
                        dir = df;
                    }
                }
                if (dir == null) return;
                DocumentFile m = dir.findFile(currentMatch.id);
                if (m == null || !m.exists()) {
                    m = dir.createDirectory(currentMatch.id);
                }
                if (m == null) return;
                DocumentFile df = m.findFile("scores_log.txt");
                if (df == null || !df.exists()) {
                    df = m.createFile("text/plain", "scores_log.txt");
                }
                if (df != null) {
                    os = ctx.getContentResolver().openOutputStream(df.getUri(), "wa");
                    os.write(line.getBytes("utf-8"));
                    os.flush();
                }
            }
        } catch (Exception e) {
            ErrorReporter.getInstance().setTag("match_uuid", currentMatch.id);
            ErrorReporter.getInstance().setTag("score_log_dir", base);
            ErrorReporter.getInstance().report(e);
        } finally {
            IoUtils.closeQuietly(os);
        }
    }
    /**
     * Does nothing for a null id. Otherwise it writes match_scores.json in the match folder.
     * Failures are tagged, reported and thrown with the same message used for definition saves.
     */
    public static void saveMatchScores(Match toSave) throws StorageException {
        try {
            String matchId = toSave.id;
            if (matchId != null) {
                File baseDirectory = storage.resolveDirectory(matchId);
                MatchJsonIo.saveScores(toSave, "match_scores.json", baseDirectory);
            }
        } catch (Exception e) {
            ErrorReporter.getInstance().setTag("match_uuid", toSave.id);
            ErrorReporter.getInstance().report(e);
            throw new StorageException("Failed to save match", e);
        }
    }
    /**
     * Always resolves inside the current match's folder. For example, stage key "s1" and sub-name
     * "42" give matchFolder + "s1_42.scores".
     */
    public static File scoreFile(String scoreBaseName, String subName) {
        return new File(matchFolder(currentMatch.id) + scoreBaseName + "_" + subName + ".scores");
    }
    public static String readViewPassword(String matchId) {
        return IoUtils.readFile(matchFolder(matchId) + "view_password.txt");
    }
    public static boolean isMatchCreationMode(String matchKey) {
        return new File(matchFolder(matchKey), "matchcreationmode").exists();
    }
    /**
     * A match that needs no password is always editable. Otherwise the stored security.txt value
     * must pass the match's checkSecurity.
     */
    public static boolean isEditable() {
        return !currentMatch.requiresPassword() || isCurrentSecured();
    }
    public static boolean isWalkIn(String matchId) {
        return new File(matchFolder(matchId), "WalkInEnabled").exists();
    }
    public static boolean isCurrentSecured() {
        return currentMatch.checkSecurity(readSecurity(currentMatch.id));
    }
    /**
     * Checks access from the listing alone, using its title as the id, its photo field and that
     * match's security.txt value, without loading the match.
     */
    public static boolean isMatchLocked(Listing listing) {
        return Match.checkAccess(listing.title, listing.photo, readSecurity(listing.title));
    }
    /**
     * Builds the full path to match_def.json for readMatchDefinition.
     */
    public static void loadMatchDefinition(Match dest, String matchId) throws StorageException {
        AppState.readMatchDefinition(dest, matchFolder(matchId) + "match_def.json");
    }
    public static void loadScores(Match dest, String matchId) throws StorageException {
        readScores(dest, matchFolder(matchId) + "match_scores.json");
    }
    /**
     * The edit.txt, Password.txt, security.txt and view_password.txt files in the match folder
     * each hold one string and are read back by the matching read method.
     */
    public static void writeEditCode(String matchUuid, String code) {
        IoUtils.writeStringToFile(matchFolder(matchUuid) + "edit.txt", code);
    }
    public static void writePassword(String matchId, String password) {
        IoUtils.writeStringToFile(matchFolder(matchId) + "Password.txt", password);
    }
    public static void writeSecurity(String matchId, String password) {
        IoUtils.writeStringToFile(matchFolder(matchId) + "security.txt", password);
    }
    public static void writeViewPassword(String matchUuid, String viewPass) {
        IoUtils.writeStringToFile(matchFolder(matchUuid) + "view_password.txt", viewPass);
    }
    public static void createMatchCreationDevice(String matchId) throws IOException {
        new File(matchFolder(matchId), "MatchCreationDevice").createNewFile();
    }
    /**
     * Stored as one comma-joined line that readLockedSquads parses back into numbers.
     */
    public static void saveLockedSquads(String matchId, HashSet<Integer> lockedSquads) {
        IoUtils.writeStringToFile(matchFolder(matchId) + "lockedsquads", StringUtils.joinComma(lockedSquads));
    }
    /**
     * Stored as one comma-joined line that readLockedStages reads back through readList.
     */
    public static void saveLockedStages(String matchId, HashSet<String> lockedStages) {
        IoUtils.writeStringToFile(matchFolder(matchId) + "lockedstages", StringUtils.joinComma(lockedStages));
    }
    public static void saveRosters(String matchId, ArrayList<String> rosters) {
        IoUtils.writeStringToFile(matchFolder(matchId) + "ros.txt", StringUtils.joinComma(rosters));
    }
    public static String readEditCode(String matchId) {
        return IoUtils.readFile(matchFolder(matchId) + "edit.txt");
    }
    public static boolean isMatchCreationDevice(String matchId) {
        return new File(matchFolder(matchId), "MatchCreationDevice").exists();
    }
    /**
     * Only zips the current match's files into a backup and returns its timestamp. It does not
     * write match_def.json or match_scores.json.
     */
    public static String saveCurrentMatch() throws StorageException {
        return createBackup(AppState.currentMatch.id, AppState.currentMatch.getFileNames());
    }
    public static void saveCurrentDefinition() throws StorageException {
        AppState.saveMatchDefinition(AppState.currentMatch);
    }
    public static HashSet<String> readLockedStages(String matchId) {
        return readList(matchId, "lockedstages", new LinkedHashSet<String>());
    }
    /**
     * Plain string concatenation. The result ends with "/", so callers append file names to it
     * directly.
     */
    public static String matchFolder(String matchId) {
        return matchesDir + matchId + "/";
    }
    /**
     * Formats the scorecard and appends it. A null scorecard gives a null line, which
     * appendScoreLog ignores.
     */
    public static void logScore(StageResult sourceScores, Stage currentStage, boolean sharedEntry) {
        appendScoreLog(formatScoreLog(sourceScores, currentStage, sharedEntry));
    }
    public static String readPassword(String matchId) {
        return IoUtils.readFile(matchFolder(matchId) + "Password.txt");
    }
    /**
     * Rosters keep file order and duplicates because the result is an ArrayList, while
     * readLockedStages uses a LinkedHashSet.
     */
    public static ArrayList<String> readRosters(String matchId) {
        return readList(matchId, "ros.txt", new ArrayList<String>());
    }
    public static void saveCurrentScores() throws StorageException {
        AppState.saveMatchScores(AppState.currentMatch);
    }
    public static String readSecurity(String matchId) {
        return IoUtils.readFile(matchFolder(matchId) + "security.txt");
    }
}
