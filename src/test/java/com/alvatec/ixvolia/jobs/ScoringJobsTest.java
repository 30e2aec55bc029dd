/*
 * Drives the app's scoring screens under Robolectric the way a user does: from the home activity
 * to the stage, squad and shooter lists, into the score editors and review, and back again. Each
 * test first builds a match with match(), which also installs it as the current match, then moves
 * between screens with next(), which builds whatever activity the previous screen last started.
 * Results travel back through returnResult, and save chains them from review to editor to shooter
 * list. The home and shooters fields hold the screens the current test has reached. After most
 * clicks the main looper is idled so posted work and dialogs settle before the asserts.
 */
package com.alvatec.ixvolia.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.alvatec.ixvolia.ActivityMatch;
import com.alvatec.ixvolia.ActivityNotifications;
import com.alvatec.ixvolia.ActivityScoresEditScoresDisqualified2;
import com.alvatec.ixvolia.ActivityScorelogsList;
import com.alvatec.ixvolia.ActivityScoresEditChrono;
import com.alvatec.ixvolia.ActivityScoresEditScores;
import com.alvatec.ixvolia.ActivityScoresShootersList;
import com.alvatec.ixvolia.ActivityScoresSquadsList;
import com.alvatec.ixvolia.ActivityScoresStagesList;
import com.alvatec.ixvolia.ActivitySignature;
import com.alvatec.ixvolia.ActivityStageBriefing;
import com.alvatec.ixvolia.R;
import com.alvatec.ixvolia.ScoresEditActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.base.AppState;
import app.base.ScoresReviewActivity;
import app.base.StickyShooterAdapter;
import app.upload.IxvoliaClient;
import app.model.Match;
import app.model.ScoringItem;
import app.model.TargetZone;
import app.model.Shooter;
import app.model.Stage;
import app.model.StageResult;
import app.model.StageScore;
import app.util.StringUtils;

import standin.StandInServer;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The scoring jobs, each run from the home screen as a user reaches it. */
@RunWith(RobolectricTestRunner.class)
public class ScoringJobsTest {

    /**
     * Builds a match with three shooters and two stages and installs it as the current match, so
     * any activity built afterwards reads it. Each stage gets one round and two targets whose
     * count is 1 and 2. The PRS test reuses that count as each target's bonus.
     */
    static Match match(Match.MatchType type, Stage.ScoreType scoreType) throws Exception {
        Match match = new Match();
        match.id = StringUtils.newUuid();
        match.name = "Club Match";
        match.type = type;
        // Power factors come from the hitfactor.json template, so the "MINOR" entry used below
        // exists before the shooters reference it.
        match.powerFactors = AppState.loadTemplate("hitfactor.json", RuntimeEnvironment.getApplication()).powerFactors; // as a match made from it
        for (int i = 0; i < 3; i++) {
            Shooter s = new Shooter(i);
            s.firstName = "First" + i;
            s.lastName = "Last" + i;
            // Integer division puts shooters 0 and 1 in squad 1 and shooter 2 in squad 2 (1 + 2/2
            // = 2), so the first squad row always lists exactly two shooters.
            s.squad = 1 + i / 2;
            s.division = match.powerFactors.get("MINOR");
            // Every shooter gets a fresh key, and the scorecards and stored logs in these tests
            // are looked up by that key rather than by list position.
            s.setKey(StringUtils.newUuid());
            match.shooters.add(s);
        }
        for (int i = 1; i <= 2; i++) {
            Stage stage = new Stage();
            stage.key = StringUtils.newUuid();
            stage.name = "Stage " + i;
            stage.number = i;
            stage.scoreType = scoreType;
            stage.roundCount = 1;
            stage.targets = new ArrayList<>();
            for (int t = 1; t <= 2; t++) {
                StageScore target = new StageScore();
                target.count = t;
                target.scoringType = 2;
                stage.targets.add(target);
            }
            stage.attach(match);
            match.getStages().add(stage);
        }
        // Uses the same "applicationPREFS" preferences that the score-log setup reads later, so
        // settings written there land in one store.
        AppState.setCurrentMatch(match, true, RuntimeEnvironment.getApplication().getSharedPreferences("applicationPREFS", Context.MODE_PRIVATE));
        return match;
    }

    /**
     * Takes the intent the given activity last started, fails if there is none, and builds that
     * class with setup() so it is created, started and resumed with the same intent. Each call
     * consumes one started intent, so calling it twice on one activity yields the one started
     * after it. The caller's declared type picks T, so a different screen than expected fails with
     * a ClassCastException at the assignment.
     */
    static <T extends Activity> T next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from, intent);
        try {
            @SuppressWarnings("unchecked")
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * populateItems lays out the list so the adapter's rows exist before the click. A freshly
     * built row view is then passed with the position and an id of 0, so a listener keyed on the
     * id always sees 0.
     */
    static void click(ListView list, int position) {
        shadowOf(list).populateItems();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
    }

    /**
     * Set by shooterList or by a test that rebuilds home; the notifications test later replaces it
     * after a simulated restart.
     */
    ActivityMatch home;
    /**
     * The one shooter list of the current test. openScore clicks rows on it, and save and
     * returnResult hand results back to it, so it must exist before any save.
     */
    ActivityScoresShootersList shooters;

    /** Home, Enter scores, the first stage, the first squad: that squad's shooter list. */
    ActivityScoresShootersList shooterList() {
        // Row 0 of the stage list is the first stage and row 0 of the squad list is squad 1, as
        // long as no stage diagram heads that list.
        home = Robolectric.buildActivity(ActivityMatch.class).setup().get();
        home.findViewById(R.id.enterScores).performClick();
        ActivityScoresStagesList stages = next(home);
        click((ListView) stages.findViewById(R.id.list), 0);
        ActivityScoresSquadsList squads = next(stages);
        click((ListView) squads.findViewById(R.id.list), 0);
        return shooters = next(squads);
    }

    /** Taps the shooter's row: the screen that the list opens for the score. */
    <T extends Activity> T openScore(int row) {
        // Builds the list only once per test, so later rows are opened on the same instance that
        // has received the earlier results.
        if (shooters == null) shooterList();
        click((ListView) shooters.findViewById(R.id.list), row);
        // The class returned depends on the stage and the shooter's card: an editor for an empty
        // Comstock card, the chrono editor for a chrono stage, and a ScoresReviewActivity once a
        // full card is saved.
        return next(shooters);
    }

    /** Types into the password dialog shown last and presses OK. */
    static void password(String text) {
        // Dismissed dialogs stay in this list, so it is walked newest first and a dialog counts
        // only if it is still showing and has the password field. The first such dialog gets the
        // text and its positive button, and the looper is idled so the check after OK runs.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            EditText field = shown.get(i).findViewById(R.id.password);
            if (field != null && shown.get(i).isShowing()) {
                field.setText(text);
                ((AlertDialog) shown.get(i)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no password dialog");
    }

    /**
     * Presses the positive button of the newest dialog. The cast fails if that dialog is not an
     * appcompat AlertDialog, for example a picker shown after the confirmation.
     */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first so pending work on the main looper runs and the toolbar menu holds its items. It
     * then matches on the exact title text, case included, and fails if no item matches.
     */
    static MenuItem menuItem(Activity activity, String title) {
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) return menu.getItem(i);
        }
        throw new AssertionError("no menu item " + title);
    }

    static void clickMenu(Activity activity, String title) {
        // The item is dispatched through the toolbar's MenuBuilder, the same path a tap takes, so
        // the activity's item handler and any action view respond as in use.
        MenuItem item = menuItem(activity, title);
        ((MenuBuilder) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu()).performItemAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Registers an activity for ACTION_SEND with type text/plain in the shadow package manager, so
     * share intents built by the screens have a target to resolve to.
     */
    static void canShareText() {
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "mail";
        mail.activityInfo.name = "Mail";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), mail);
    }

    /**
     * Sorting, searching, the stage info dialog and sharing, all checked on squad 1's shooter
     * list.
     */
    @Test
    public void shooterListSortSearchInfoShare() throws Exception {
        Match match = match(Match.MatchType.USPSA_Pistol, Stage.ScoreType.ScoreType_Comstock);
        // Shooter 1's first name contains "not", so the search has to treat it as plain text and
        // must not drop it.
        match.shooters.get(1).firstName = "Nott";
        canShareText();
        shooterList();
        ArrayList<Shooter> rows = shooters.shooterAdapter.filteredShooters;
        assertEquals("Last0", rows.get(0).lastName);
        clickMenu(shooters, "Sort");
        // The first CheckBox found depth-first in the sort dialog is toggled. After that toggle
        // Last1 heads the filtered rows instead of Last0.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), CheckBox.class).performClick();
        assertEquals("Last1", shooters.shooterAdapter.filteredShooters.get(0).lastName);

        ((SearchView) menuItem(shooters, "Search").getActionView()).setQuery("nott", false); // a name, not a "not" query
        shadowOf(Looper.getMainLooper()).idle();
        // Of squad 1's two shooters, only shooter 1 has "Nott" as first name, so one row remains.
        assertEquals(1, shooters.shooterAdapter.filteredShooters.size());
        ((SearchView) menuItem(shooters, "Search").getActionView()).setQuery("Last0", false);
        shadowOf(Looper.getMainLooper()).idle();
        // Searching by last name also narrows the rows, here to shooter 0 alone.
        assertEquals(1, shooters.shooterAdapter.filteredShooters.size());

        // The stage info item's title is the stage title built for squad 0 and stage 0, so it is
        // rebuilt here the same way to find the item.
        clickMenu(shooters, match.getStageTitle(match.getSquad(0), match.getStages().get(0)).toString());
        TextView info = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(info.getText().toString(), info.getText().length() > 0);

        clickMenu(shooters, "Share");
        Intent shared = shadowOf(shooters).getNextStartedActivity();
        String text = shared.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text starts with the squad heading and names both members of squad 1.
        assertTrue(text, text.startsWith("Squad 1") && text.contains("Last0") && text.contains("Last1"));
    }

    /**
     * Once its report is removed, a stage's diagram row leaves the squad list, and the rows below
     * it move up.
     */
    @Test
    public void squadListDropsTheDiagramOfAStageWhoseReportIsRemoved() throws Exception {
        Match match = match(Match.MatchType.USPSA_Pistol, Stage.ScoreType.ScoreType_Comstock);
        // Picasso loads the diagram and needs its provider registered under Robolectric before the
        // squad list is built.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        Stage stage = match.getStages().get(0);
        stage.pdfPath = "stage1.png";
        new File(AppState.matchFolder(match.id)).mkdirs();
        // Writes a real 4×4 PNG under the name in pdfPath in the match folder, so the squad list
        // finds a file behind the diagram row.
        android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, new java.io.FileOutputStream(new File(AppState.matchFolder(match.id), stage.pdfPath)));
        home = Robolectric.buildActivity(ActivityMatch.class).setup().get();
        home.findViewById(R.id.enterScores).performClick();
        ActivityScoresStagesList stages = next(home);
        click((ListView) stages.findViewById(R.id.list), 0);
        ActivityScoresSquadsList squads = next(stages);
        ListView rows = squads.findViewById(R.id.list);
        click(rows, 1); // the diagram heads the list
        ActivityScoresShootersList first = next(squads);

        stage.pdfPath = null; // the report removed in the stage briefing
        // A RESULT_OK from the shooter list is the moment the squad list has to rebuild its rows.
        // After that, row 0 must be the squad rather than the removed diagram.
        shadowOf(squads).receiveResult(first.getIntent(), Activity.RESULT_OK, null);
        click(rows, 0);
        assertEquals(first.squadIndex, ((ActivityScoresShootersList) next(squads)).squadIndex); // the first squad again
    }

    /**
     * The briefing's menu acts on the stage picked in its Stages dialog, not on the stage it was
     * opened for.
     */
    @Test
    public void briefingMenuFollowsTheStagePickedInIt() throws Exception {
        Match match = match(Match.MatchType.USPSA_Pistol, Stage.ScoreType.ScoreType_Comstock);
        Stage pictured = match.getStages().get(1);
        // Only stage 2 carries a report path, and no file is written for it; the assert looks only
        // at the field.
        pictured.pdfPath = "stage2.png";
        clickMenu(shooterList(), "Briefing"); // the first stage's briefing
        ActivityStageBriefing briefing = next(shooters);
        clickMenu(briefing, "Stages");
        // Row 1 of the Stages dialog is the second stage, so Remove Image must clear that stage's
        // pdfPath.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), 1);
        clickMenu(briefing, "Remove Image");
        assertEquals(null, pictured.pdfPath);
    }

    /**
     * A Comstock score entered from home and saved: the arithmetic, the stored copy, a target
     * later taken out of scoring, and a DNF.
     */
    @Test
    public void comstockScoreFromHome() throws Exception {
        Match match = match(Match.MatchType.USPSA_Pistol, Stage.ScoreType.ScoreType_Comstock);
        ActivityScoresEditScores edit = openScore(0);
        save(enterComstock(edit), edit);

        Shooter shooter = edit.shooter;
        StageResult card = match.getStages().get(0).getScorecard(shooter.getKey());
        // A 5, C 3 (minor), one procedural -10: (5 + 5 + 5 + 3 - 10) / 10 s.
        assertEquals(8, card.finalScore);
        // The hit factor is the final score divided by the 10 s time: 8 / 10 = 0.8.
        assertEquals(0.8, card.hitFactor, 1e-9);
        Match loaded = new Match();
        // Reloading from the saved files proves that the save wrote the score as well as setting
        // it in memory.
        AppState.loadMatch(loaded, match.id);
        assertEquals(0.8, loaded.getStages().get(0).getScorecard(shooter.getKey()).hitFactor, 1e-9);

        // the first target taken out of scoring: each later read keeps the second target's A and C
        match.getStages().get(0).targets.get(0).scored = true;
        // The definition is saved, then the scores are saved again from a fresh load, then loaded
        // once more. Counts that shrank on each rewrite would show up here instead of 1 A and 1 C.
        AppState.saveMatchDefinition(match);
        AppState.loadMatch(loaded = new Match(), match.id);
        AppState.saveMatchScores(loaded);
        AppState.loadMatch(loaded = new Match(), match.id);
        StageResult kept = loaded.getStages().get(0).getScorecard(shooter.getKey());
        assertEquals(1, kept.hitsA);
        assertEquals(1, kept.hitsC);

        ActivityScoresEditScores next = openScore(1);
        clickText(next, "DNF");
        confirm(); // kept as a DNF, with the device that scored it
        // stored() reads the card back from disk, so the DNF counts as saved even though no result
        // is returned to the list.
        StageResult dnf = stored(match, next.shooter);
        assertTrue(dnf.disqualified);
        assertNotNull(dnf.deviceName);
        assertEquals(AppState.deviceName, dnf.deviceName);
    }

    /**
     * A fixed-time stage uses the points as the hit factor, with no division by the time.
     */
    @Test
    public void fixedTimeScoresPointsAsHitFactor() throws Exception {
        Match match = match(Match.MatchType.USPSA_Pistol, Stage.ScoreType.ScoreType_Fixed);
        for (Stage stage : match.getStages()) stage.position = 2;
        ActivityScoresEditScores edit = openScore(0);
        ((LinearLayout) edit.findViewById(R.id.poppersLayout)).getChildAt(5).performClick(); // one of two poppers missed
        save(enterComstock(edit), edit);
        // 8 points on the targets, a popper hit 5 and a popper missed -10.
        assertEquals(3.0, match.getStages().get(0).getScorecard(edit.shooter.getKey()).hitFactor, 1e-9);
    }

    /** Two A and an A and a C on the two targets, one procedural, 10 s; then Review. */
    static ScoresReviewActivity enterComstock(ActivityScoresEditScores edit) {
        // Row 0 is the first target and row 1 the second; column 1 takes A hits and column 3 takes
        // C hits.
        LinearLayout targets = edit.findViewById(R.id.target_list);
        tap(targets, 0, 1, 2);
        tap(targets, 1, 1, 1);
        tap(targets, 1, 3, 1);
        edit.findViewById(R.id.procPlus).performClick();
        ((EditText) edit.findViewById(R.id.edit_scores_time0)).setText("10.00");
        // With the time filled in, Review starts the review screen, and that screen is returned
        // for the caller to accept.
        clickText(edit, "Review");
        return next(edit);
    }

    /**
     * Time Plus adds each penalty's points to the time as seconds.
     */
    @Test
    public void timePlusScoreAddsMatchPenalties() throws Exception {
        Match match = match(Match.MatchType.Time_Plus, Stage.ScoreType.ScoreType_TimePlus);
        // A match-level penalty named "Miss" worth 5, which the editor lists as row 0 of its
        // penalties.
        ScoringItem miss = new ScoringItem();
        miss.name = "Miss";
        miss.points = 5;
        match.penalties.add(miss);
        ActivityScoresEditScores edit = openScore(0);
        LinearLayout penalty = (LinearLayout) ((ViewGroup) edit.findViewById(R.id.penaltiesList)).getChildAt(0);
        // Child 3 of the penalty row is its plus control, so two clicks record two misses.
        penalty.getChildAt(3).performClick();
        penalty.getChildAt(3).performClick();
        ((EditText) edit.findViewById(R.id.edit_scores_time0)).setText("12.50");
        accept(edit);
        // 12.50 s plus two misses of 5 s.
        assertEquals(22.5, match.getStages().get(0).getScorecard(edit.shooter.getKey()).timeValue, 1e-9);
    }

    /**
     * IDPA adds points down and a missed plate to the raw time, at 1 s each.
     */
    @Test
    public void idpaScoreAddsPointsDown() throws Exception {
        Match match = match(Match.MatchType.IDPA, Stage.ScoreType.ScoreType_IDPA);
        for (Stage stage : match.getStages()) {
            stage.shotCount = 2;
            stage.position = 2;
        }
        ScoresEditActivity edit = openScore(0);
        View target = ((ViewGroup) edit.findViewById(R.id.targetsLayout)).getChildAt(1);
        // Two presses of the second target view's plus record 2 points down.
        target.findViewById(R.id.plus).performClick();
        target.findViewById(R.id.plus).performClick();
        edit.findViewById(R.id.edit_scores_misses).performClick(); // a plate left standing
        ((EditText) edit.findViewById(R.id.edit_scores_time0)).setText("15.00");
        accept(edit);
        // 15 s plus 2 points down and the plate's 5 (the match's steel-miss count), at 1 s each.
        assertEquals(22.0, match.getStages().get(0).getScorecard(edit.shooter.getKey()).timeValue, 1e-9);
        // The reloaded card must hold the same 22 s, so the value is written as computed and not
        // recomputed from other fields.
        assertEquals(22.0, stored(match, edit.shooter).timeValue, 1e-9);
    }

    /**
     * Steel Challenge counts the four best of five strings and drops the slowest.
     */
    @Test
    public void steelChallengeDropsWorstString() throws Exception {
        Match match = match(Match.MatchType.Steel_Challenge, Stage.ScoreType.ScoreType_SteelChallenge);
        // A round count of 5 gives the editor the five time fields filled below.
        for (Stage stage : match.getStages()) stage.roundCount = 5;
        ScoresEditActivity edit = openScore(0);
        String[] times = {"3.10", "2.80", "4.00", "2.90", "3.50"};
        int[] fields = {R.id.edit_scores_time0, R.id.edit_scores_time1, R.id.edit_scores_time2, R.id.edit_scores_time3, R.id.edit_scores_time4};
        // 4.00 is the slowest string, so it is the one dropped.
        for (int i = 0; i < times.length; i++) ((EditText) edit.findViewById(fields[i])).setText(times[i]);
        accept(edit);
        // The four best strings: 2.8 + 2.9 + 3.1 + 3.5.
        assertEquals(12.3, match.getStages().get(0).getScorecard(edit.shooter.getKey()).timeValue, 1e-9);
    }

    /**
     * Chrono velocities and bullet weight give a power factor, which is stored as the card's hit
     * factor.
     */
    @Test
    public void chronoVelocitiesGivePowerFactor() throws Exception {
        Match match = match(Match.MatchType.USPSA_Pistol, Stage.ScoreType.ScoreType_Chrono);
        match.divisions.add("Open");
        match.divisions.add("Limited");
        ActivityScoresEditChrono edit = openScore(0);
        // The division spinner opens a dialog, and picking "Limited" there changes the shooter's
        // division, which the reload below reads back.
        edit.findViewById(R.id.shooter_division_spinner).performClick();
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Limited");
        clickText(edit, "Add weight"); // no chronograph saved: the entry views stay shown
        assertTrue(edit.findViewById(R.id.chronoWeightList).isShown());
        // Each entry row's child 2 is its EditText; see entry().
        entry(edit, R.id.chronoWeightList, 0, "124");
        String[] velocities = {"1050", "980", "1070", "1060"};
        for (int i = 0; i < velocities.length; i++) {
            clickText(edit, "Add velocity");
            // Each "Add velocity" adds a new row before the value is typed into it, so row i
            // exists when entry() looks it up.
            entry(edit, R.id.chronoVelocityList, i, velocities[i]);
        }
        ((EditText) edit.findViewById(R.id.chronoNotes)).setText("Second box");
        // 124 gr at the average of the three fastest, 1060 fps: MINOR, as Limited sets no floor
        assertTrue(((TextView) edit.findViewById(R.id.chronoVelocityText)).getText().toString().startsWith(" MINOR "));
        accept(edit);
        Match loaded = new Match();
        AppState.loadMatch(loaded, match.id);
        assertEquals("Limited", loaded.findShooter(edit.shooter.getKey()).getEffectiveName());
        StageResult card = match.getStages().get(0).getScorecard(edit.shooter.getKey());
        // The three fastest velocities are 1070, 1060 and 1050, with an average of 1060; 124 ×
        // 1060 / 1000 = 131.44.
        assertEquals(131.44, card.hitFactor, 1e-9);
        // With no gear picked, the card's stage info is labelled "Gun".
        assertEquals("Gun", card.stageInfo.label); // the default gear
        assertEquals("Second box", card.stageInfo.notes);
    }

    /**
     * With self-served range officers, a shooter picked as range officer must enter that shooter's
     * code, and the cards entered afterwards carry that officer's key.
     */
    @Test
    public void rangeOfficerChosenWithCode() throws Exception {
        Match match = match(Match.MatchType.USPSA_Pistol, Stage.ScoreType.ScoreType_Comstock);
        match.trackRo = "selfServed";
        Shooter ro = match.shooters.get(2);
        // Stores the hashed code that the password dialog is checked against; the test then types
        // the plain "1234".
        ro.registration = Match.hashRoCode(match.id, "1234");
        // Opening the shooter list is what shows the range officer picker dialog that the next
        // line searches.
        shooterList();
        StickyListHeadersListView picker = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), StickyListHeadersListView.class);
        ArrayList<Shooter> choices = ((ActivityScoresShootersList.RoListAdapter) picker.getAdapter()).shooters;
        // The click goes to the wrapped ListView at the shooter's index in the adapter's own list,
        // so it picks shooter 2 whatever order the picker sorts into.
        picker.getWrappedList().performItemClick(null, choices.indexOf(ro), 0);
        shadowOf(Looper.getMainLooper()).idle();
        password("1234");
        assertEquals(ro, shooters.currentRo);
        ScoresReviewActivity review = enterComstock(openScore(0));
        // The review's score records the chosen officer's key in its "ro" field.
        assertEquals(ro.getKey(), review.score.getFieldValue("ro"));
    }

    /**
     * A raw points score becomes the hit factor as typed and shows as "87 pts" in the shooter row.
     */
    @Test
    public void rawPointsScore() throws Exception {
        Match match = match(Match.MatchType.Time_Plus_Points, Stage.ScoreType.ScoreType_RawPoints);
        ScoresEditActivity edit = openScore(0);
        ((EditText) edit.findViewById(R.id.rawPoints)).setText("87");
        accept(edit);
        assertEquals(87.0, match.getStages().get(0).getScorecard(edit.shooter.getKey()).hitFactor, 1e-9);
        ListView list = shooters.findViewById(R.id.list);
        ArrayList<View> row = new ArrayList<>();
        // The row view is rebuilt from the adapter, so this checks what the list would draw after
        // the result came back.
        list.getAdapter().getView(0, null, list).findViewsWithText(row, "87 pts", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, row.size());
        StageResult stored = stored(match, edit.shooter);
        assertEquals(87.0, stored.hitFactor, 1e-9);
        // Saving a raw points card stores completion state 1.
        assertEquals(1, stored.completionState);
    }

    /** The shooter's scorecard of the first stage as the saved match reads back. */
    static StageResult stored(Match match, Shooter shooter) throws Exception {
        // Loads a fresh Match from the files for the match id and returns the first stage's card,
        // so asserts on it see only what was saved.
        Match loaded = new Match();
        AppState.loadMatch(loaded, match.id);
        return loaded.getStages().get(0).getScorecard(shooter.getKey());
    }

    /** Review, then accept: the score goes back through the editor to the shooter list. */
    void accept(Activity edit) {
        // Review must start a screen, otherwise next() fails; missing fields such as the time stop
        // it.
        clickText(edit, "Review");
        save(next(edit), edit);
    }

    /**
     * editButton on a review opened from an editor accepts the score. The review's result goes to
     * the editor first, then the editor's result to the shooter list. Each hand-off asserts the
     * child is finishing, so a screen that stayed open fails here.
     */
    void save(Activity review, Activity edit) {
        review.findViewById(R.id.editButton).performClick();
        returnResult(review, edit);
        returnResult(edit, shooters);
    }

    /**
     * A PRS stage scores each hit target's bonus, which match() set equal to the target's count.
     */
    @Test
    public void prsScoreCountsTargetsHit() throws Exception {
        Match match = match(Match.MatchType.PRS, Stage.ScoreType.ScoreType_PrsPrecisionRifle);
        for (Stage stage : match.getStages()) for (StageScore target : stage.targets) target.bonus = target.count;
        ScoresEditActivity edit = openScore(0);
        ViewGroup targets = edit.findViewById(R.id.target_list);
        ((ViewGroup) targets.getChildAt(1)).getChildAt(2).performClick();
        ((ViewGroup) targets.getChildAt(2)).getChildAt(1).performClick();
        ((EditText) edit.findViewById(R.id.edit_scores_time)).setText("55.00");
        accept(edit);
        // Target 1 missed, target 2 (2 points) hit.
        assertEquals(2.0, match.getStages().get(0).getScorecard(edit.shooter.getKey()).hitFactor, 1e-9);
    }

    /**
     * An NRA action stage sums the points of the items hit; time points drop to 0 when the whole
     * fixed time is used.
     */
    @Test
    public void nraActionScoreSumsItemPoints() throws Exception {
        Match match = match(Match.MatchType.NRA, Stage.ScoreType.ScoreType_NraAction);
        match.nameFormat = "nrl22";
        for (Stage stage : match.getStages()) {
            stage.countsTargets = true; // timed, and the 30 s all used: no time points
            stage.fixedTime = 30;
            StageScore target = new StageScore();
            // The secondary target has two items, worth 10 and 8, which the editor lists after the
            // two regular targets as children 2 and 3.
            for (int points : new int[]{10, 8}) {
                TargetZone item = new TargetZone();
                item.name = Integer.toString(points);
                item.points = points;
                target.items.add(item);
            }
            stage.secondaryTargets.add(target);
        }
        ScoresEditActivity edit = openScore(0);
        ViewGroup targets = edit.findViewById(R.id.target_list);
        targets.getChildAt(2).findViewById(R.id.plus).performClick();
        targets.getChildAt(2).findViewById(R.id.plus).performClick();
        // Two presses on the 10 and one on the 8: 10 + 10 + 8 = 28.
        targets.getChildAt(3).findViewById(R.id.plus).performClick();
        ((EditText) edit.findViewById(R.id.edit_scores_time)).setText("30.0");
        clickText(edit, "Review");
        ScoresReviewActivity review = next(edit);
        ArrayList<View> row = new ArrayList<>();
        review.findViewById(R.id.overallList).findViewsWithText(row, "Time Points", View.FIND_VIEWS_WITH_TEXT);
        // The "Time Points" label and its value share a parent row, where child 2 shows the value;
        // with 30.0 s typed against a fixed time of 30, it reads 0.00.
        assertEquals("0.00", ((TextView) ((ViewGroup) row.get(0).getParent()).getChildAt(2)).getText().toString());
        save(review, edit);
        // Two 10s and an 8.
        assertEquals(28.0, match.getStages().get(0).getScorecard(edit.shooter.getKey()).hitFactor, 1e-9);
    }

    /**
     * UPL adds seconds per hit zone, procedural and steel miss to the raw time.
     */
    @Test
    public void uplScoreAddsHitTimes() throws Exception {
        Match match = match(Match.MatchType.Time_Plus_Points, Stage.ScoreType.ScoreType_TimePlus_UPL);
        match.nameFormat = "upl";
        // The UPL template supplies its own power factors, and the shooter's division is cleared
        // so none from the hit-factor template remains.
        match.powerFactors = AppState.loadTemplate("timepluspoints_upl.json", RuntimeEnvironment.getApplication()).powerFactors;
        match.shooters.get(0).division = null;
        for (Stage stage : match.getStages()) stage.position = 3;
        ScoresEditActivity edit = openScore(0);
        ViewGroup targets = edit.findViewById(R.id.target_list);
        // The last two rows of the target list are the two targets, whatever rows come before
        // them.
        ViewGroup first = (ViewGroup) targets.getChildAt(targets.getChildCount() - 2);
        ViewGroup second = (ViewGroup) targets.getChildAt(targets.getChildCount() - 1);
        first.getChildAt(1).performClick();
        first.getChildAt(1).performClick();
        second.getChildAt(2).performClick();
        second.getChildAt(3).performClick();
        edit.findViewById(R.id.procPlus).performClick();
        edit.findViewById(R.id.edit_scores_misses).performClick(); // plates 2, misses 1
        ((EditText) edit.findViewById(R.id.edit_scores_time0)).setText("10.00");
        accept(edit);
        // 10 s, a C 0.25 s, a D 0.75 s, a procedural 5 s and a steel miss 4 s; the same once reopened
        assertEquals(20.0, match.getStages().get(0).getScorecard(edit.shooter.getKey()).timeValue, 1e-9);
        StageResult stored = stored(match, edit.shooter);
        assertEquals(20.0, stored.timeValue, 1e-9);
        // The reload must keep the per-zone hit counts as well as the time.
        assertEquals(2, stored.hitsFirst);
        assertEquals(1, stored.hitsSecond);
    }

    /**
     * ICORE adds seconds per hit zone and penalty, and takes off seconds for bonuses.
     */
    @Test
    public void icoreScoreAddsHitSeconds() throws Exception {
        Match match = match(Match.MatchType.ICORE, Stage.ScoreType.ScoreType_IcoreShotsUnlimited);
        ScoringItem procedural = new ScoringItem(), plate = new ScoringItem();
        procedural.name = "Procedural";
        procedural.points = 5;
        match.penalties.add(procedural);
        plate.name = "Plate";
        plate.points = 1;
        match.bonuses.add(plate);
        ScoresEditActivity edit = openScore(0);
        // Child 3 of the first penalty row is its plus control; the bonus row below uses the same
        // layout.
        View penaltyPlus = ((ViewGroup) ((ViewGroup) edit.findViewById(R.id.penaltiesList)).getChildAt(0)).getChildAt(3);
        penaltyPlus.performClick();
        penaltyPlus.performClick();
        ((ViewGroup) ((ViewGroup) edit.findViewById(R.id.bonusesList)).getChildAt(0)).getChildAt(3).performClick();
        ViewGroup targets = edit.findViewById(R.id.target_list);
        ViewGroup first = (ViewGroup) targets.getChildAt(targets.getChildCount() - 2);
        ViewGroup second = (ViewGroup) targets.getChildAt(targets.getChildCount() - 1);
        first.getChildAt(2).performClick();
        first.getChildAt(2).performClick();
        second.getChildAt(3).performClick();
        second.getChildAt(4).performClick();
        ((EditText) edit.findViewById(R.id.edit_scores_time0)).setText("20.00");
        accept(edit);
        // 20 s, a B 1 s, a C 2 s, two procedurals 5 s and a plate -1 s.
        assertEquals(32.0, match.getStages().get(0).getScorecard(edit.shooter.getKey()).timeValue, 1e-9);
    }

    /**
     * Types into child 2 of the given row of a chrono list, the EditText in that row layout.
     */
    static void entry(Activity activity, int list, int row, String value) {
        ((EditText) ((ViewGroup) ((ViewGroup) activity.findViewById(list)).getChildAt(row)).getChildAt(2)).setText(value);
    }

    /**
     * A signed review: two signatures, the second after a clear and a pause and resume, then the
     * score shared by email and saved with the latest signature.
     */
    @Test
    public void reviewSignAndShare() throws Exception {
        Match match = match(Match.MatchType.USPSA_Pistol, Stage.ScoreType.ScoreType_Comstock);
        match.sign = true;
        // Signing on and one copy to send make the review's accept go through a share intent
        // before it finishes.
        match.copies = 1;
        match.shooters.get(0).email = "ann@example.com";
        canShareText();
        ActivityScoresEditScores edit = openScore(0);
        ScoresReviewActivity review = enterComstock(edit);

        review.findViewById(R.id.shooterButton).performClick();
        ActivitySignature signature = next(review);
        assertEquals("First0, Last0/MINOR", ((TextView) signature.findViewById(R.id.shooter_name)).getText().toString());
        View pad = signature.findViewById(R.id.signature_pad);
        // Down, move and up at three points give three stroke points once the null separators are
        // removed from the decoded list.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, 40, 30, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, 60, 30, 0));
        signature.findViewById(R.id.signature_save).performClick();
        returnResult(signature, review);
        // The signature is stored encoded in the score's "ss" field.
        String sign = review.score.getFieldValue("ss");
        ArrayList<?> strokes = ActivitySignature.decodeSignature(sign);
        strokes.removeAll(java.util.Collections.singleton(null));
        assertEquals(3, strokes.size());

        // signed anew from the left edge, 256 px in; the screen turns off and on before the save
        review.findViewById(R.id.shooterButton).performClick();
        signature = next(review);
        // Clearing asks for confirmation first, so the pad is empty only after confirm().
        clickText(signature, "Sign clear");
        confirm();
        pad = signature.findViewById(R.id.signature_pad);
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 256, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, 300, 30, 0));
        // Pausing and resuming before the save checks that the strokes drawn survive that cycle;
        // the first point must still decode at x = 256, within 1 px.
        signature.onPause();
        signature.onResume();
        shadowOf(Looper.getMainLooper()).idle();
        signature.findViewById(R.id.signature_save).performClick();
        returnResult(signature, review);
        sign = review.score.getFieldValue("ss");
        assertEquals(256, ActivitySignature.decodeSignature(sign).get(0).x, 1);

        review.findViewById(R.id.editButton).performClick();
        // With signing and a copy, the accept starts an ACTION_SEND to the shooter's address whose
        // text holds the 0.8 hit factor.
        Intent shared = shadowOf(review).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("ann@example.com", shared.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT), shared.getStringExtra(Intent.EXTRA_TEXT).contains("0.8"));
        // The share's result is handed back to the review, and only then does the usual chain to
        // editor and list run.
        shadowOf(review).receiveResult(shared, Activity.RESULT_OK, null);
        returnResult(review, edit);
        returnResult(edit, shooters);
        // The card in the match holds the second signature, not the first.
        assertEquals(sign, match.getStages().get(0).getScorecard(match.shooters.get(0).getKey()).getFieldValue("ss"));
    }

    /**
     * On a secured match, correcting a saved card takes the edit password; the card is then moved
     * to a shooter of the other squad.
     */
    @Test
    public void correctionBehindEditPassword() throws Exception {
        Match match = match(Match.MatchType.USPSA_Pistol, Stage.ScoreType.ScoreType_Comstock);
        match.secure = true;
        // Both passwords are stored hashed with the match id. The dialog is answered with the edit
        // password, not the match password.
        match.matchPassword = Match.hashPassword(match.id, "lock");
        match.editPassword = Match.hashPassword(match.id, "secret");
        ActivityScoresEditScores edit = openScore(0);
        String from = edit.shooter.getKey();
        save(enterComstock(edit), edit);

        // A shooter with a saved card opens on the review screen instead of the editor.
        ScoresReviewActivity stored = openScore(0);
        stored.findViewById(R.id.editButton).performClick();
        password("secret");
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Reassign to another shooter");
        StickyListHeadersListView picker = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), StickyListHeadersListView.class);
        ArrayList<Shooter> choices = ((StickyShooterAdapter) picker.getAdapter()).shooters;
        Shooter to = match.shooters.get(2);
        // The item is clicked by shooter 2's index in the picker adapter's own list.
        picker.getWrappedList().performItemClick(null, choices.indexOf(to), 0);
        confirm();
        // Only the review's result goes to the list here, as no editor was opened for the
        // correction.
        returnResult(stored, shooters);

        Stage stage = match.getStages().get(0);
        assertEquals(0.8, stage.getScorecard(to.getKey()).hitFactor, 1e-9);
        // The moved card notes its source in its "from" field, and the old shooter's card is left
        // with a final score of 0.
        assertTrue(stage.getScorecard(to.getKey()).getFieldValue("from").startsWith("From Shooter"));
        assertEquals(0, stage.getScorecard(from).finalScore);
        Match loaded = new Match();
        AppState.loadMatch(loaded, match.id);
        assertEquals(0.8, loaded.getStages().get(0).getScorecard(to.getKey()).hitFactor, 1e-9);
    }

    /**
     * With score logging on, a saved score is written to a local log file and queued for upload,
     * shown in the pending list, and sent once the network counts as validated.
     */
    @Test
    public void scoreLogsLocalAndQueued() throws Exception {
        Match match = match(Match.MatchType.USPSA_Pistol, Stage.ScoreType.ScoreType_Comstock);
        match.shooters.get(0).email = "ann@example.com";
        Context context = RuntimeEnvironment.getApplication();
        // A StandInServer on a temp directory and port 0; its URL is set as the service URL
        // property before enabling the score log.
        StandInServer standIn = new StandInServer(Files.createTempDirectory("standin").toFile(), 0);
        System.setProperty(IxvoliaClient.SERVICE_URL_SETTING, standIn.getUrl());
        try {
        assertTrue(IxvoliaClient.enableScoreLog(match).recoverable);
        File logDir = context.getExternalFilesDir(null);
        // Logs go under the app's external files dir, the same dir the file read below expects.
        AppState.setScoreLog(true, logDir.getPath(), context.getSharedPreferences("applicationPREFS", Context.MODE_PRIVATE));
        ActivityScoresEditScores edit = openScore(0);
        String key = edit.shooter.getKey();
        save(enterComstock(edit), edit);

        String log = new String(Files.readAllBytes(new File(logDir, "ScoreLog/" + match.id + "/scores_log.txt").toPath()));
        assertTrue(log, log.contains("0.8"));
        // One work request is queued, tagged with the match id and with the shooter's key.
        List<WorkInfo> queued = WorkManager.getInstance(context).getWorkInfosByTag(match.id).get();
        assertEquals(1, queued.size());
        assertTrue(queued.get(0).getTags().contains("shooter:" + key));

        shooters.onPendingScorelogsClick(null);
        ActivityScorelogsList logs = next(shooters);
        ListView list = logs.findViewById(R.id.list);
        // The pending list fills after the screen opens, so the test polls up to 50 × 100 ms,
        // idling the looper each time, until a row appears.
        for (int i = 0; i < 50 && list.getAdapter().getCount() == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        click(list, 0);
        ScoresReviewActivity opened = next(logs);
        assertEquals(key, opened.shooterId);

        // Online (a validated network) the queued log goes to the server and drops out of the list.
        ConnectivityManager network = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), online);
        // Marking the active network validated lets the queued work run; the test polls again
        // until the list empties.
        for (int i = 0; i < 50 && list.getAdapter().getCount() > 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(key, standIn.scoreLogs(match.id).get(0).get("shooterUniqueID"));
        assertEquals(0, list.getAdapter().getCount());
        } finally {
            // Clears the property and stops the server even on failure, so later tests don't point
            // at a stopped server.
            System.clearProperty(IxvoliaClient.SERVICE_URL_SETTING);
            standIn.stop();
        }
    }

    /**
     * A reshoot keeps the earlier result behind the new one; a later reassignment moves the card
     * to the second stage.
     */
    @Test
    public void reshootThenReassignToAnotherStage() throws Exception {
        Match match = match(Match.MatchType.USPSA_Pistol, Stage.ScoreType.ScoreType_Comstock);
        ActivityScoresEditScores edit = openScore(0);
        String key = edit.shooter.getKey();
        save(enterComstock(edit), edit);
        Stage first = match.getStages().get(0), second = match.getStages().get(1);

        ScoresReviewActivity stored = openScore(0);
        stored.findViewById(R.id.editButton).performClick();
        // On an unsecured match, editButton on a saved review offers the correction choices
        // without a password.
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Reshoot");
        returnResult(stored, shooters);
        assertEquals("Reshoot", first.getScorecard(key).getFieldValue("from"));
        // sortedResults keeps the first attempt's 0.8.
        assertEquals(0.8, first.getScorecard(key).sortedResults.first().hitFactor, 1e-9);
        // After the reshoot result, the list has started a fresh editor for the same shooter.
        edit = next(shooters);
        save(enterComstock(edit), edit);

        stored = openScore(0);
        stored.findViewById(R.id.editButton).performClick();
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Reassign to another stage");
        ListView picker = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Row 1 of the stage picker is the second stage; confirm() then answers the dialog that
        // follows.
        picker.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        confirm();
        returnResult(stored, shooters);
        assertEquals(0.8, second.getScorecard(key).hitFactor, 1e-9);
        assertTrue(second.getScorecard(key).getFieldValue("from").startsWith("From Stage"));
        assertEquals(0, first.getScorecard(key).finalScore);
    }

    /**
     * A score without a time does not reach review, and the back key asks before saving it.
     */
    @Test
    public void missingTimeIsCaught() throws Exception {
        Match match = match(Match.MatchType.USPSA_Pistol, Stage.ScoreType.ScoreType_Comstock);
        ActivityScoresEditScores edit = openScore(0);
        tap((LinearLayout) edit.findViewById(R.id.target_list), 0, 1, 2);
        tap((LinearLayout) edit.findViewById(R.id.target_list), 1, 1, 2);
        clickText(edit, "Review");
        // No activity is started when the time is empty.
        assertEquals(null, shadowOf(edit).getNextStartedActivity());
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The back key alone leaves the editor open; onBackButton then shows the question about
        // the missing time.
        assertTrue("the back key asks first", !edit.isFinishing());
        edit.onBackButton(null);
        shadowOf(Looper.getMainLooper()).idle();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("The time is missing. Save anyway?", message.getText().toString());
        confirm();
        // Saved without a time, the card holds completion state 3, and a shooter whose card is in
        // that state opens in the editor again.
        assertEquals(3, match.getStages().get(0).getScorecard(edit.shooter.getKey()).completionState);
        ActivityScoresEditScores reopened = openScore(0); // the saved card, without procedurals
        assertEquals(3, reopened.score.completionState);
    }

    /**
     * Depth-first search from the root: returns the root when it is of the type, otherwise the
     * first match in child order, or null when none is found.
     */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * A disqualification records the details, flags the shooter and raises one notification, which
     * still opens the card after the match is read back from its files.
     */
    @Test
    public void disqualifyAndNotification() throws Exception {
        Match match = match(Match.MatchType.USPSA_Pistol, Stage.ScoreType.ScoreType_Comstock);
        match.shooters.get(1).firstName = "Nott"; // the name, not a "not" query, filters the notifications
        ActivityScoresEditScores edit = openScore(1);
        String key = edit.shooter.getKey();
        clickText(edit, "Disqualify");
        confirm();
        returnResult(edit, shooters);
        // After the disqualify result reaches the list, the list starts the details screen, whose
        // text becomes the card's comment.
        ActivityScoresEditScoresDisqualified2 dq = next(shooters);
        ((EditText) dq.findViewById(R.id.details)).setText("Unsafe gun handling");
        clickText(dq, "Back");
        returnResult(dq, shooters);

        Shooter shooter = match.findShooter(key);
        assertTrue(shooter.disqualifiedFlag);
        StageResult card = match.getStages().get(0).getScorecard(key);
        assertEquals("Unsafe gun handling", card.comment);
        // The disqualification adds exactly one notification to the match.
        assertEquals(1, match.notifications.size());
        Match loaded = new Match();
        AppState.loadMatch(loaded, match.id);
        assertTrue(loaded.findShooter(key).disqualifiedFlag);

        AppState.currentMatch = new Match(); // a restart reads the match back from its files
        // Replacing the current match and rerunning the application's onCreate makes the home
        // screen read everything from the saved files.
        RuntimeEnvironment.getApplication().onCreate();
        home = Robolectric.buildActivity(ActivityMatch.class).setup().get();
        ((View) home.findViewById(R.id.notificationsSubtitle).getParent()).performClick();
        ActivityNotifications notifications = next(home);
        click((ListView) notifications.findViewById(R.id.list), 0);
        ScoresReviewActivity opened = next(notifications);
        assertEquals(key, opened.shooterId);
        assertEquals("Unsafe gun handling", opened.score.comment);
        // The notifications screen has also started a second notifications list, filtered by the
        // shooter's name, with a single row.
        ActivityNotifications filtered = next(notifications);
        assertEquals(1, ((ListView) filtered.findViewById(R.id.list)).getAdapter().getCount());
    }

    /** Taps the column of the target row n times. */
    static void tap(LinearLayout targets, int row, int column, int n) {
        // Clicks the given child of the row n times; each click counts once.
        for (int i = 0; i < n; i++) ((ViewGroup) targets.getChildAt(row)).getChildAt(column).performClick();
    }

    /** Clicks the button that shows the text. */
    static void clickText(Activity activity, String text) {
        // Searches the activity's whole window, dialogs excluded, since they have their own
        // windows.
        clickText(activity.getWindow().getDecorView(), text);
    }

    /**
     * Collects views whose shown text contains the given text and clicks the first in tree order.
     * A longer label that contains the text can therefore be picked first. Fails when nothing
     * matches.
     */
    static void clickText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertTrue(text, !found.isEmpty());
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The finished child hands its result to the parent that started it. */
    static void returnResult(Activity child, Activity parent) {
        // The child must already be finishing, so only results the screen really set are
        // delivered.
        assertTrue(child + " is still open", child.isFinishing());
        // The child's own intent stands for the request, matching the intent next() built it with,
        // so the parent's onActivityResult receives the child's result code and data.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }
}
