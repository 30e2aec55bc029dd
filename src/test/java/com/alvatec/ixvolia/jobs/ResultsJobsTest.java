/*
 * Drives the results screens under Robolectric, each test building a scored match, saving it as
 * current, and clicking from the home screen through list and type screens before checking what
 * was produced: HTML pages in AppState.tempDir, a CSV, zip and cab archives, a clipboard link,
 * posted files under standIn.root or a submission file. The static helpers build the model
 * (stages, shooters, scorecards), move between activities by taking each started intent in turn,
 * and tap views, menus and dialog rows. AsyncTask work runs inline and the main looper is idled
 * after clicks, so each output exists before it is read. assertOrder checks that fragments appear
 * in sequence.
 */
package com.alvatec.ixvolia.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.Toolbar;

import app.base.AppState;
import app.model.Division;
import app.model.Level;
import app.model.Match;
import app.model.Shooter;
import app.model.Stage;
import app.model.StageResult;
import com.alvatec.ixvolia.R;
import app.upload.IxvoliaClient;
import app.upload.StandInTest;
import app.util.ActivityHelper;
import app.util.StringUtils;

import com.alvatec.ixvolia.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import okhttp3.Request;
import okhttp3.Response;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The results jobs, each run from the home screen on a scored match made for the run. */
@RunWith(RobolectricTestRunner.class)
public class ResultsJobsTest extends StandInTest {

    /**
     * AsyncTask work is made to run on the calling thread, so a page written in the background is
     * finished within the click that starts it; otherwise a page read right after a click could be
     * missing.
     */
    @Before
    public void runTasksInTurn() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Runs everything queued on the main looper; dialog clicks and results handed to activities
     * post their follow-up steps rather than running them at once.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Numbers stages from 1 in the order they are added, so the first stage is 1 and the second 2,
     * which gives the stage1.html and stage2.html page names read later.
     */
    static Stage stage(Match match, String name, Stage.ScoreType type) {
        Stage stage = new Stage();
        stage.key = StringUtils.newUuid();
        stage.name = name;
        stage.number = match.getStages().size() + 1;
        stage.scoreType = type;
        stage.roundCount = 1;
        stage.position = 10;
        stage.attach(match);
        match.getStages().add(stage);
        return stage;
    }

    /** The model keeps the last name in firstName and the first name in lastName (sh_ln, sh_fn). */
    static Shooter shooter(Match match, String last, String first, String division) {
        // Shooter numbers count up from 1 in creation order, so in timePlusMatch Bo is number 1
        // and Ann number 2.
        Shooter shooter = new Shooter(match.shooters.size() + 1);
        shooter.firstName = last;
        shooter.lastName = first;
        shooter.divisionName = division;
        shooter.name = division;
        // Every shooter gets the one entry looked up by "Minor", class B and squad 1, which is why
        // later pages show a single squad of four and a Minor row of 2 and 2.
        shooter.division = match.findDivision("Minor");
        shooter.classification = "B";
        shooter.squad = 1;
        shooter.setKey(StringUtils.newUuid());
        match.shooters.add(shooter);
        return shooter;
    }

    /**
     * The misses count goes into hitsSecond with a single time; recalculate runs on the filled
     * result before putScorecard stores it under the shooter's key with the timestamp kept in uid.
     */
    static void score(Match match, Stage stage, Shooter shooter, int misses, double time) {
        StageResult result = new StageResult();
        result.hitsSecond = misses;
        result.times = new double[] { time };
        result.recalculate(match, shooter, stage, false);
        result.uid = StringUtils.nowTimestamp();
        stage.putScorecard(result, shooter.getKey(), null, null, result.uid);
    }

    /** A USPSA match: two stages, four shooters in two divisions, scored; made current and saved. */
    static Match uspsaMatch() throws Exception {
        Match match = new Match();
        match.id = StringUtils.newUuid();
        match.name = "Club Match";
        match.date = "2026-05-01";
        match.type = Match.MatchType.USPSA_Pistol;
        match.nameFormat = "uspsa";
        match.divisions.add("Open");
        match.divisions.add("Production");
        match.classes.add("B");
        match.powerFactors.put("MINOR", new Division("Minor", "Minor", 5, 3, 3, 1, 10, 10));
        Stage one = stage(match, "Stage 1", Stage.ScoreType.ScoreType_Comstock);
        Stage two = stage(match, "Stage 2", Stage.ScoreType.ScoreType_Comstock);
        Shooter ann = shooter(match, "Able", "Ann", "Open");
        Shooter bo = shooter(match, "Berg", "Bo", "Open");
        Shooter cy = shooter(match, "Cole", "Cy", "Production");
        Shooter di = shooter(match, "Dunn", "Di", "Production");
        // These cards give the totals checked later: Ann leads with 90 match points and Bo has 78,
        // so Bo's share is 78 / 90 = 86.6667%.
        score(match, one, ann, 0, 10.0);
        score(match, one, bo, 1, 12.5);
        score(match, one, cy, 0, 20.0);
        score(match, one, di, 2, 16.0);
        score(match, two, ann, 0, 5.0);
        score(match, two, bo, 0, 4.0);
        score(match, two, cy, 1, 8.0);
        score(match, two, di, 0, 10.0);
        // Saved last, so the match is current and its scores are stored before any screen opens.
        save(match);
        return match;
    }

    static Match timePlusMatch() throws Exception {
        Match match = new Match();
        match.id = StringUtils.newUuid();
        match.name = "Club Night";
        match.date = "2026-03-07";
        match.type = Match.MatchType.Time_Plus;
        Stage stage = stage(match, "Stage 1", Stage.ScoreType.ScoreType_TimePlus);
        // Bo is created and scored first but is slower, 12.5 s against Ann's 10.0 s, so any page
        // ranked by time must put Ann first.
        score(match, stage, shooter(match, "Berg", "Bo", "Open"), 0, 12.5);
        score(match, stage, shooter(match, "Able", "Ann", "Open"), 0, 10.0);
        save(match);
        return match;
    }

    /**
     * Makes the match current through the app's preferences file, then writes its scores; tests
     * that change a match after building it call this again so the change is stored.
     */
    static void save(Match match) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppState.setCurrentMatch(match, true, context.getSharedPreferences("applicationPREFS", Context.MODE_PRIVATE));
        AppState.saveMatchScores(match);
    }

    /**
     * Takes the next started intent off the activity's queue, checks that it targets the wanted
     * class, and builds that activity from it with create, start and resume run. Each call
     * therefore sees the next start in order.
     */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Opens the home screen and taps viewResults; most tests start from the results list this
     * returns.
     */
    static Activity resultsList() {
        ActivityMatch home = Robolectric.buildActivity(ActivityMatch.class).setup().get();
        home.findViewById(R.id.viewResults).performClick();
        return next(home, ActivityResultsList.class);
    }

    /**
     * Reads a generated page from AppState.tempDir as UTF-8; result screens write their pages
     * there under these names.
     */
    static String page(String name) throws Exception {
        return new String(Files.readAllBytes(new File(AppState.tempDir, name).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Depth-first search for the first TextView whose whole text equals the given text; a partial
     * match is not found, and null comes back when nothing matches.
     */
    static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void click(View root, String text) {
        View view = find(root, text);
        // Fails with "no" plus the text rather than a NullPointerException when nothing matched.
        assertTrue("no " + text, view != null);
        view.performClick();
    }

    /**
     * The options menu is built fresh into a MenuBuilder through the activity's own
     * onCreateOptionsMenu, and the item whose title equals the text is invoked as a tap would;
     * titles are compared as strings, so callers pass the resource string.
     */
    static void clickMenu(Activity activity, String title) {
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                ((MenuItemImpl) menu.getItem(i)).invoke();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /**
     * Taps row which of the latest dialog's list, counting from 0, then idles. When the dialog has
     * no list, the failure message is the dialog's message text, which shows what appeared
     * instead.
     */
    static void clickDialogItem(int which) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        if (list == null) throw new AssertionError(((TextView) dialog.findViewById(android.R.id.message)).getText());
        list.performItemClick(list.getChildAt(which), which, which);
        idle();
    }

    @Test
    public void matchAndStageResults() throws Exception {
        uspsaMatch();
        Activity list = resultsList();
        click(list.findViewById(R.id.matchList), "Match scores");
        Activity types = next(list, ActivityMatchResultsTypeList.class);
        click(types.findViewById(R.id.list), "Combined");
        next(types, ActivityMatchResults.class);
        String html = page("match.html");
        assertOrder(html, "Able, Ann", "Berg, Bo", "Cole, Cy", "Dunn, Di");
        // Ann's 90 points are the top at 100%, and Bo's 78 give 78 / 90 = 86.6667%.
        assertTrue(html, html.contains("90.0000</td><td class=\"score_cell\">100.0000%"));
        assertTrue(html, html.contains("78.0000</td><td class=\"score_cell\">86.6667%"));

        // Index 1 is the second stage, whose page is stage2.html; its title is the row text.
        click(list.findViewById(R.id.stagesList), AppState.currentMatch.getStages().get(1).title());
        types = next(list, ActivityMatchResultsTypeList.class);
        click(types.findViewById(R.id.list), "By division");
        next(types, ActivityMatchResults.class);
        html = page("stage2.html");
        // By division, Open's Bo and Ann come before Production's Di and Cy; Bo's 4.0 s beats
        // Ann's 5.0 s with no misses on either. The 12.5000 below is 50 points over Bo's 4.0 s.
        assertOrder(html, "Berg, Bo", "Able, Ann", "Dunn, Di", "Cole, Cy");
        // the stage winner's hit factor, then the stage's value: its max points, 10 rounds at 5 points (MINOR's A zone)
        assertTrue(html, html.contains("12.5000</td><td class=\"score_cell\">50.0000</td>"));
    }

    /** A time-plus match opens the time-plus page: the fastest first. */
    @Test
    public void timePlusResults() throws Exception {
        timePlusMatch();
        Activity list = resultsList();
        click(list.findViewById(R.id.matchList), "Match scores");
        // A time-plus match opens the TimePlus type list rather than ActivityMatchResultsTypeList.
        Activity types = next(list, ActivityMatchResultsTypeListTimePlus.class);
        click(types.findViewById(R.id.list), "Combined");
        next(types, ActivityMatchResultsTimePlus.class);
        String html = page("match.html");
        assertOrder(html, "Able, Ann", "Berg, Bo");
        assertTrue(html, html.contains("<td class=\"time_cell\">10.00</td>"));
        assertTrue(html, html.contains("<td class=\"time_cell\">12.50</td>"));
    }

    /** Steel Challenge results: a disqualified shooter's fast time is no leader time, and the DQ row keeps the columns. */
    @Test
    public void steelChallengeResultsWithADq() throws Exception {
        Match match = new Match();
        match.id = StringUtils.newUuid();
        match.name = "Steel Night";
        match.date = "2026-03-07";
        match.type = Match.MatchType.Steel_Challenge;
        Stage stage = stage(match, "Stage 1", Stage.ScoreType.ScoreType_SteelChallenge);
        score(match, stage, shooter(match, "Able", "Ann", "Open"), 0, 10.0);
        score(match, stage, shooter(match, "Berg", "Bo", "Open"), 0, 12.5);
        Shooter cy = shooter(match, "Cole", "Cy", "Open");
        score(match, stage, cy, 0, 8.0);
        // The flag is set after scoring, so Cy's 8.0 s card is on the stage but must not count;
        // without that rule Cy would lead and Ann's percent would be 8.0 / 10.0 = 80.
        cy.disqualifiedFlag = true;
        save(match);
        Activity list = resultsList();
        click(list.findViewById(R.id.matchList), "Match scores");
        Activity types = next(list, ActivityMatchResultsTypeListTimePlus.class);
        click(types.findViewById(R.id.list), "Combined");
        next(types, ActivityMatchResultsTimePlus.class);
        // rank, name, number, division, time, percent and the one stage
        assertTrue(page("match.html"), page("match.html").contains("(DQ) Cole, Cy</td><td class=\"nobr\"></td><td class=\"nobr\">O</td><td>-</td><td>-</td><td>-</td></tr>"));
        click(list.findViewById(R.id.stagesList), stage.title());
        types = next(list, ActivityMatchResultsTypeListTimePlus.class);
        click(types.findViewById(R.id.list), "Combined");
        next(types, ActivityMatchResultsTimePlus.class);
        // With Cy out, Ann's 10.00 s leads at 100.00 and Bo gets 10.00 / 12.50 = 80.00.
        assertOrder(page("stage1.html"), "Able, Ann</td><td class=\"nobr\"></td><td class=\"nobr\">O</td><td class=\"time_cell\">10.00</td><td class=\"time_cell\">100.00</td>",
                "Berg, Bo</td><td class=\"nobr\"></td><td class=\"nobr\">O</td><td class=\"time_cell\">12.50</td><td class=\"time_cell\">80.00</td>");
    }

    @Test
    public void awards() throws Exception {
        uspsaMatch();
        Activity list = resultsList();
        click(list.findViewById(R.id.matchList), "Awards");
        next(list, ActivityAwards.class);
        String html = page("Awards.html");
        // Awards group by division with the shooter count in brackets, and percentages are taken
        // within each division: Di's 80.0000% is of Cy's score, not of Ann's.
        assertOrder(html, "<h4>Open (2)</h4>", "100.0000% - Able, Ann", "86.6667% - Berg, Bo",
                "<h4>Production (2)</h4>", "100.0000% - Cole, Cy", "80.0000% - Dunn, Di");
    }

    @Test
    public void matchProgressOpensTheSquad() throws Exception {
        uspsaMatch();
        // the stored sign-up lists a shooter without squads
        write(new File(AppState.matchFolder(AppState.currentMatch.id), "match_info.json"), "{\"shooters\":[{\"id\":\"1\"}]}");
        Activity list = resultsList();
        click(list.findViewById(R.id.matchList), "Match progress");
        ActivityMatchProgress progress = next(list, ActivityMatchProgress.class);
        String html = page("MatchProgress.html");
        // "1 (4)" is squad 1 with its four shooters, all placed in squad 1 by shooter().
        assertTrue(html, html.contains("<nobr><b>1 (4)</nobr></b>"));
        assertTrue(html, html.contains("onclick=\"window.JSInterface.openSquad(0,1)\""));
        // openSquad's first argument lands in indexSquad and its second in indexStage, as the
        // extras below show; the page's link passes the same pair.
        progress.openSquad(0, 1);
        Intent intent = shadowOf(progress).getNextStartedActivity();
        assertEquals(ActivityScoresShootersList.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("indexStage", -1));
        assertEquals(0, intent.getIntExtra("indexSquad", -1));
    }

    @Test
    public void squadListAndBreakdown() throws Exception {
        uspsaMatch();
        // The squad list and breakdown open from the shooter list, not the results list.
        ActivityMatch home = Robolectric.buildActivity(ActivityMatch.class).setup().get();
        home.findViewById(R.id.editShooters).performClick();
        Activity shooters = next(home, ActivityShooterList.class);
        clickMenu(shooters, shooters.getString(R.string.results_list_print));
        next(shooters, ActivitySquadList.class);
        // Names carry the division initial and power factor; Ann comes first and Di last in squad
        // 1.
        assertOrder(page("SquadList.html"), "Squad 1", "Able, Ann (O/MINOR)", "Dunn, Di (P/MINOR)");
        clickMenu(shooters, shooters.getString(R.string.match_breakdown));
        ActivityMatchBreakdown breakdown = next(shooters, ActivityMatchBreakdown.class);
        // The breakdown is loaded into its WebView as data rather than written to tempDir, so the
        // HTML comes from the shadow's last loaded data.
        String html = shadowOf(breakdown.webView).getLastLoadData().data;
        assertOrder(html, "<th>Open</th><th>Production</th>", "<th class=\"nobr\">Minor</th><td class=\"score_cell\">2</td><td class=\"score_cell\">2</td><td class=\"score_cell\"><b>4</b>");
    }

    @Test
    public void shareAllResultsZip() throws Exception {
        Match match = uspsaMatch();
        // psid, tags and hidden are set and saved before sharing so the test can check that the
        // share flow leaves them as they were.
        match.psid = "PS-7";
        match.tags = "club";
        match.hidden = true;
        save(match);
        Activity list = resultsList();
        click(list.getWindow().getDecorView(), "Share all results");
        // The share screen is started for a result; the test builds it from that intent, submits
        // it, and hands its result code and intent back to the list, which is what starts the zip
        // export.
        Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
        ActivityShareMatch share = Robolectric.buildActivity(ActivityShareMatch.class, intent).setup().get();
        ((EditText) share.findViewById(R.id.title)).setText("All results");
        share.findViewById(R.id.share_submit).performClick();
        shadowOf(list).receiveResult(intent, shadowOf(share).getResultCode(), shadowOf(share).getResultIntent());
        idle();
        // the screen shows no PS id, tags or hidden box here, so the match keeps its own
        Match saved = new Match();
        AppState.loadMatch(saved, match.id);
        assertEquals("PS-7 club true", saved.psid + " " + saved.tags + " " + saved.hidden);
        Intent chooser = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The zip name is the match's file base name plus _Results.zip; it holds the overall page
        // and pages per stage and division, such as stage1-production.html.
        File zip = new File(AppState.tempDir, AppState.currentMatch.getFileBaseName() + "_Results.zip");
        try (ZipFile z = new ZipFile(zip)) {
            String html = new String(z.getInputStream(z.getEntry("results/overall-combined.html")).readAllBytes(), StandardCharsets.UTF_8);
            assertOrder(html, "Able, Ann", "Berg, Bo", "Cole, Cy", "Dunn, Di");
            assertTrue(html, html.contains("86.6667%"));
            assertTrue(z.getEntry("results/stage1-production.html") != null);
        }
    }

    @Test
    public void rangeLogCsvShared() throws Exception {
        Match match = timePlusMatch();
        Activity list = resultsList();
        list.findViewById(R.id.exportToRangeLog).performClick();
        // Row 1 of the export dialog leads to a share chooser and writes the CSV named after the
        // match's file base name.
        clickDialogItem(1);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(list).getNextStartedActivity().getAction());
        String csv = new String(Files.readAllBytes(new File(AppState.tempDir, match.getFileBaseName() + ".csv").toPath()), StandardCharsets.UTF_8);
        // Rows run by time: Ann at 10.00 s is 1 and Bo at 12.50 s is 2, though Bo was entered
        // first.
        assertTrue(csv, csv.contains("\n1,Open,B,Able,Ann,,,1,1,0,,10.00,,10.00,,\n2,Open,B,Berg,Bo,,,1,1,0,,12.50,,12.50,,\n"));
    }

    @Test
    public void winMssCabShared() throws Exception {
        uspsaMatch();
        Activity list = resultsList();
        list.findViewById(R.id.exportToWinMSS).performClick();
        clickDialogItem(1);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(list).getNextStartedActivity().getAction());
        // ISO-8859-1 maps each byte to one char, so the binary archive can be searched as text
        // without decoding errors; MSCF is the cabinet file signature.
        String cab = new String(Files.readAllBytes(new File(AppState.tempDir + "WinMSS.cab").toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(cab.startsWith("MSCF"));
        assertOrder(cab, "MEMBER.XML", "SCORE.XML", "MemberId='1' Lastname='Able' Firstname='Ann'",
                "<z:row MatchId='1' MatchName='Club Match' MatchDt='2026-05-01T00:00:00'",
                "StageId='1' MemberId='2' ScoreA='9' ScoreB='0' ScoreC='0' ScoreD='0' Misses='1' Penalties='0' ProcError='0' ShootTime='12.5'");
        // Bo's stage 1 card, nine A hits and one miss, scores 35 points, and 35 / 12.5 s = 2.8.
        assertTrue(cab, cab.contains("HitFactor='2.8' FinalScore='35'"));
    }

    @Test
    public void postResultsAndShareTheLink() throws Exception {
        Match match = uspsaMatch();
        match.getStages().get(0).resultsKey = "Start:\tstanding\r\nEnd: last shot"; // a briefing pasted with a tab and CR LF
        save(match);
        // The clubs.csv under standIn.root ties an email address to club id CLUB7 for the lookup
        // below.
        write(new File(standIn.root, "clubs.csv"), "rd@club.example,CLUB7,Club Seven\n");
        Activity list = resultsList();
        click(list.getWindow().getDecorView(), "Post results");
        Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
        ActivityShareMatch share = Robolectric.buildActivity(ActivityShareMatch.class, intent).setup().get();
        // onLookup opens a dialog asking for an email; confirming it lists the clubs found, and
        // row 0 picks CLUB7, which fills psId.
        share.onLookup(null);
        AlertDialog email = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) email.findViewById(R.id.folderName)).setText("rd@club.example");
        email.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        clickDialogItem(0);
        assertEquals("CLUB7", ((EditText) share.findViewById(R.id.psId)).getText().toString());
        ((EditText) share.findViewById(R.id.clubId)).setText("CLUB7");
        ((EditText) share.findViewById(R.id.title)).setText("Club Match results");
        share.findViewById(R.id.share_submit).performClick();
        shadowOf(list).receiveResult(intent, shadowOf(share).getResultCode(), shadowOf(share).getResultIntent());
        idle();

        // After the post, a dialog appears; confirming it opens a list whose row 0 copies the
        // results link to the clipboard, ending with the match id.
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        clickDialogItem(0);
        String link = ActivityHelper.getClipboardText(list).toString();
        assertEquals("https://scores.example/results/html/" + match.id, link);
        String index = fetch(link);
        assertOrder(index, "<td>Club Match</td>", "<td>CLUB7</td>");
        // The regex replaces the whole index with the href of the overall-combined link; the
        // greedy leading .* picks the last such link if there are several.
        String html = fetch(index.replaceAll("(?s).*<a href=\"([^\"]*/overall-combined)\".*", "$1"));
        assertOrder(html, "Able, Ann", "Berg, Bo", "Cole, Cy", "Dunn, Di");
        assertTrue(html, html.contains("86.6667%"));
        // the posted pages parse as strict JSON, the briefing's tab and CR kept
        JsonParser pages = new JsonFactory().createParser(new File(standIn.root, "matches/" + match.id + "/results.json"));
        String briefing = null;
        // Jackson's parser rejects raw control characters inside strings by default, so reading to
        // the end shows the tab and CR were escaped; the value of the field named stage0-briefing
        // is kept.
        while (pages.nextToken() != null) {
            if (pages.currentToken() == JsonToken.VALUE_STRING && "stage0-briefing".equals(pages.currentName())) briefing = pages.getText();
        }
        // Only the line feed gains a <br/> before it; the tab and CR stay as they were.
        assertTrue(briefing, briefing.contains("Start:\tstanding\r<br/>\nEnd: last shot"));
        try (ZipFile psc = new ZipFile(new File(standIn.root, "matches/" + match.id + "/match.psc"))) {
            String scores = new String(psc.getInputStream(psc.getEntry("match_scores.json")).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(scores, scores.contains("\"popm\":1")); // Bo's steel miss on stage 1
        }
    }

    static String fetch(String url) throws Exception {
        // A plain GET through the app's shared OkHttp client; the try closes the response once the
        // body is read as a string.
        try (Response page = IxvoliaClient.getClient().newCall(new Request.Builder().url(url).build()).execute()) {
            return page.body().string();
        }
    }

    @Test
    public void postResultsToIpsc() throws Exception {
        Match match = uspsaMatch();
        match.level = Level.L3;
        // The ipsc folder holds the region and match lists the post screen reads, and receives the
        // submission under submissions, named by the match reference M-17.
        File ipsc = new File(standIn.root, "ipsc");
        ipsc.mkdirs();
        write(new File(ipsc, "regions.csv"), "CAN,Canada\n");
        write(new File(ipsc, "matches.csv"), "M-17,CAN,3,Club Match,2026-05-01,Range,drill,Open;Production\n");
        Activity list = resultsList();
        list.findViewById(R.id.postToIpsc).performClick();
        ActivityPostToIpsc post = next(list, ActivityPostToIpsc.class);
        idle();
        // Region row 0 and then match row 0 pick the only entries; idling after each lets the next
        // list load.
        post.regionsList.performItemClick(null, 0, 0);
        idle();
        post.matchesList.performItemClick(null, 0, 0);
        idle();
        // The last toolbar item is invoked to send, which writes the submission file.
        Toolbar toolbar = post.findViewById(R.id.toolbar);
        ((MenuItemImpl) toolbar.getMenu().getItem(toolbar.getMenu().size() - 1)).invoke();
        idle();
        String sent = new String(Files.readAllBytes(new File(ipsc, "submissions/M-17.txt").toPath()), StandardCharsets.UTF_8);
        // The counts follow from uspsaMatch: four shooters, none disqualified, two stages, two in
        // Open and two in Production.
        assertOrder(sent, "numCompetitors=4", "numDQ=0", "pmStages=2", "numOpen=2", "numProduction=2", "ref=M-17");
    }

    @Test
    public void seriesResults() throws Exception {
        // Each call builds and saves a fresh match with its own id; the second stays current until
        // the series is saved.
        Match first = uspsaMatch();
        Match second = uspsaMatch();
        Match series = new Match();
        series.id = StringUtils.newUuid();
        series.name = "Winter Series";
        series.date = "2026-05-02";
        series.type = Match.MatchType.Mixed;
        // resultsCount 2 counts both matches, hence the (2/2) after each total.
        series.options.put("resultsCount", "2");
        series.options.put("groupResults", "byPoints");
        // Each series stage points at a match through its key, set to that match's id, so the page
        // lists both ids in stage order.
        stage(series, first.name, Stage.ScoreType.ScoreType_Mixed).key = first.id;
        stage(series, second.name, Stage.ScoreType.ScoreType_Mixed).key = second.id;
        save(series);
        Activity list = resultsList();
        click(list.findViewById(R.id.matchList), "Match series");
        Activity types = next(list, ActivityMatchResultsTypeList.class);
        click(types.findViewById(R.id.list), "Combined");
        next(types, ActivityTournament.class);
        String html = page("Tournament.html");
        // Ann's 90 points in each match sum to 180, the top total at 100.00; the rows below check
        // Bo 156 / 180 = 86.67, Cy 85 / 180 = 47.22 and Di 65 / 180 = 36.11.
        assertOrder(html, first.id, second.id, "Able, Ann (O)</td><td class=\"time_cell\">180.0000 (2/2)</td><td class=\"time_cell\">100.00</td><td class=\"time_cell\">90.0000</td><td class=\"time_cell\">90.0000</td>");
        // each shooter's own points of each match
        assertOrder(html, "Berg, Bo (O)</td><td class=\"time_cell\">156.0000 (2/2)</td><td class=\"time_cell\">86.67</td><td class=\"time_cell\">78.0000</td>",
                "Cole, Cy (P)</td><td class=\"time_cell\">85.0000 (2/2)</td><td class=\"time_cell\">47.22</td><td class=\"time_cell\">42.5000</td><td class=\"time_cell\">42.5000</td>",
                "Dunn, Di (P)</td><td class=\"time_cell\">65.0000 (2/2)</td><td class=\"time_cell\">36.11</td><td class=\"time_cell\">32.5000</td>");
    }

    @Test
    public void idpaMostAccurate() throws Exception {
        Match match = new Match();
        match.id = StringUtils.newUuid();
        match.name = "IDPA Night";
        match.date = "2026-03-07";
        match.type = Match.MatchType.IDPA;
        match.idpaPointsDown = 1.0;
        Stage stage = stage(match, "Stage 1", Stage.ScoreType.ScoreType_IDPA);
        stage.shotCount = 3;
        // Ann's codes sum to 5 and Bo's to 1; with idpaPointsDown at 1.0, Ann scores 10 + 5 =
        // 15.00 and Bo 15 + 1 = 16.00, and the bracketed figures are those sums.
        int[][] codes = { { 1, 3, 1 }, { 0, 0, 1 } };
        String[][] names = { { "Able", "Ann" }, { "Berg", "Bo" } };
        for (int i = 0; i < 2; i++) {
            StageResult result = new StageResult();
            result.shotCodes = codes[i];
            result.times = new double[] { 10.0 + i * 5 };
            Shooter shooter = shooter(match, names[i][0], names[i][1], "SSP");
            result.recalculate(match, shooter, stage, false);
            stage.putScorecard(result, shooter.getKey(), null, null, StringUtils.nowTimestamp());
        }
        save(match);
        Activity list = resultsList();
        // The most accurate page ranks by fewest points down, so Bo comes first though his score
        // is higher.
        click(list.findViewById(R.id.matchList), list.getString(R.string.results_list_most_accurate));
        next(list, ActivityMatchResultsTimePlus.class);
        assertOrder(page("accuracy.html"), "Berg, Bo</td><td></td><td>SSP</td><td class=\"time_cell\">16.00 (1)</td>",
                "Able, Ann</td><td></td><td>SSP</td><td class=\"time_cell\">15.00 (5)</td>");
    }

    /** The SASS clean report: places by total time; a shooter with a penalty is left out, the places kept. */
    @Test
    public void sassCleanReport() throws Exception {
        Match match = timePlusMatch();
        match.nameFormat = "sass";
        app.model.ScoringItem miss = new app.model.ScoringItem();
        miss.name = "Misses";
        miss.points = 5;
        match.penalties.add(miss);
        StageResult result = new StageResult();
        result.times = new double[] { 4.0 };
        // Cy's card has one zone hit alongside the match's Misses penalty of 5 points; at 4.0 s,
        // or 4.0 + 5 = 9.0, he is still ahead of Ann, so the empty place 1 is his and Ann starts
        // at 2.
        result.zoneHits = new int[] { 1 };
        Shooter cy = shooter(match, "Cole", "Cy", "Open");
        result.recalculate(match, cy, match.getStages().get(0), false);
        match.getStages().get(0).putScorecard(result, cy.getKey(), null, null, StringUtils.nowTimestamp());
        save(match);
        Activity list = resultsList();
        click(list.findViewById(R.id.matchList), list.getString(R.string.results_list_clean_report));
        next(list, ActivityMatchResultsTimePlus.class);
        String html = page("clean.html");
        assertOrder(html, "<td class=\"rank_cell\">2</td><td class=\"name_cell\">Able, Ann</td>", "10.00",
                "<td class=\"rank_cell\">3</td><td class=\"name_cell\">Berg, Bo</td>", "12.50");
        assertTrue(html, !html.contains("Cole"));
    }

    /**
     * Each part must start after the start of the part before, searching from one past it, so a
     * repeated part needs a second occurrence. For example, parts "A", "B" in "BA" fail: A is
     * found at 1, and B, searched from 2, gives -1.
     */
    static void assertOrder(String text, String... parts) {
        int at = -1;
        for (String part : parts) {
            int found = text.indexOf(part, at + 1);
            assertTrue(part + " after " + at + " in\n" + text, found > at);
            at = found;
        }
    }
}
