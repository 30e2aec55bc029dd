/*
 * Drives the match-management screens end to end under Robolectric. Each test starts at the home
 * screen or the match list and works through toolbar items, row popups, action-mode items and
 * dialog buttons, then reloads matches from storage to check what was written. Before each test
 * two matches are stored and the first is made current; AppState's static cache, preferences and
 * files carry state between the activities a test opens. Each step triggers an action, reads the
 * intent the activity recorded, opens that activity, acts in it and hands its result back with
 * receiveResult. Async tasks run inline and the main looper is idled after each action, so posted
 * work is done before anything is asserted.
 */
package com.alvatec.ixvolia.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.zip.ZipFile;

import app.base.AppState;
import app.model.Competitor;
import app.model.Division;
import app.base.SportData;
import app.model.Listing;
import app.model.Match;
import app.model.Setting;
import app.model.Shooter;
import app.model.Stage;
import app.model.StageScore;
import app.upload.IxvoliaClient;
import app.util.StringUtils;

import com.alvatec.ixvolia.ActivityDocuments;
import com.alvatec.ixvolia.ActivityFileDirDialog;
import com.alvatec.ixvolia.ActivityMatch;
import com.alvatec.ixvolia.ActivityMatchList;
import com.alvatec.ixvolia.ActivityMatchTemplateList;
import com.alvatec.ixvolia.ActivityMatchSync;
import com.alvatec.ixvolia.ActivityModifyMatch;
import com.alvatec.ixvolia.ActivityModifyTargetsPoints;
import com.alvatec.ixvolia.ActivitySync;
import com.alvatec.ixvolia.ActivitySetMatchPassword2;
import com.alvatec.ixvolia.ActivityStageList;
import com.alvatec.ixvolia.R;

import standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The match jobs, each run from the home screen (ActivityMatch) as a user reaches it, on matches
 * stored for the run.
 */
@RunWith(RobolectricTestRunner.class)
public class MatchJobsTest {
    /**
     * Stored and made current before each test; most tests act on it as the open match.
     */
    private Match first;
    /**
     * Stored alongside but not made current, so the list shows two rows and switching between
     * matches can be seen.
     */
    private Match second;

    @Before
    public void storeMatches() throws Exception {
        // Runs every AsyncTask inline on the calling thread, so background loads and saves finish
        // before the next test line; with the paused looper alone they would wait unexecuted.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AppState.rebuildMatchCache();
        // Storing order matters: the listing test expects this match in row 0, and the others
        // expect it to be AppState.currentMatch.
        first = store("Club Championship", true);
        second = store("Steel Night", false);
    }

    /** The match list is static: the next test's app rescans its own files. */
    @After
    public void forgetMatches() {
        AppState.matches = null;
        // their broadcast receivers would outlive the test in the app-wide LocalBroadcastManager
        for (ActivityController<?> controller : opened) controller.pause().stop().destroy();
        // The list is static and outlives the test instance, so it is emptied once its controllers
        // are destroyed.
        opened.clear();
    }

    /**
     * Builds a minimal USPSA pistol match with one stage numbered 1 and one shooter, then saves it
     * so that the list and reload can read it back from disk. The shooter's last name is the first
     * word of the match name, which lets the history test tell the two matches' competitors apart.
     */
    private Match store(String name, boolean current) throws Exception {
        Match match = new Match();
        match.id = StringUtils.newUuid();
        match.name = name;
        match.type = Match.MatchType.USPSA_Pistol;
        match.nameFormat = "uspsa";
        match.date = "2026-05-01";
        Stage stage = new Stage();
        stage.key = StringUtils.newUuid();
        stage.name = name + " Stage";
        stage.number = 1;
        match.getStages().add(stage);
        Shooter shooter = new Shooter(0);
        shooter.firstName = "Ann";
        // For example "Steel Night" splits on the space and gives "Steel", and "Club Championship"
        // gives "Club".
        shooter.lastName = name.split(" ")[0];
        shooter.setKey(StringUtils.newUuid());
        match.shooters.add(shooter);
        // The current flag decides which match becomes AppState.currentMatch; the same preferences
        // file is passed to deleteMatch in the import test.
        AppState.setCurrentMatch(match, current, RuntimeEnvironment.getApplication().getSharedPreferences("applicationPREFS", 0));
        AppState.saveMatchScores(match);
        return match;
    }

    /**
     * Clicks, dialogs and returned results post work to the paused main looper; this runs
     * everything queued before the test goes on.
     */
    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /**
     * Every controller that start opens is kept here so that forgetMatches can pause, stop and
     * destroy it after the test.
     */
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    /**
     * setup takes the activity through create, start and resume; idling afterwards lets its posted
     * work, such as loading the match, run before it is returned.
     */
    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        idle();
        return controller.get();
    }

    /** Opens the activity that the given one started last. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent from the queue, so each started activity can
        // be followed only once; callers that need the request intent for receiveResult peek it
        // before calling this.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        // Comparing class names makes a wrong screen fail here, with both names shown, instead of
        // at a later cast or lookup.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    /** Clicks the toolbar menu item with the title. */
    private static void click(Activity activity, int titleRes) {
        // Items are matched by their visible title rather than by id. The loop does not stop at
        // the first hit, and if no title matches nothing is clicked, which a later assertion then
        // exposes.
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            // String.valueOf turns a missing title into the text "null", so the comparison never
            // throws.
            if (activity.getString(titleRes).equals(String.valueOf(menu.getItem(i).getTitle()))) {
                ((MenuBuilder) menu).performItemAction(menu.getItem(i), 0);
            }
        }
        idle();
    }

    /**
     * Acts on whichever dialog was shown last, so callers must make sure the dialog they mean is
     * the most recent one.
     */
    private static void clickDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    /**
     * Expects the latest dialog to hold an R.id.password field, types into it and confirms with
     * the positive button.
     */
    private static void typePassword(String password) {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.password)).setText(password);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Item clicks and long-clicks go to the list wrapped inside listView, not to the wrapper
     * itself.
     */
    private static ListView rows(ActivityMatchList list) {
        return list.listView.getWrappedList();
    }

    /**
     * Searches only the filtered visibleMatches, comparing each Listing's title with the match id.
     * It fails with the id in the message when the match is filtered out or missing.
     */
    private static int row(ActivityMatchList list, String matchId) {
        List<Listing> visible = list.adapter.visibleMatches;
        for (int i = 0; i < visible.size(); i++) {
            if (visible.get(i).title.equals(matchId)) return i;
        }
        throw new AssertionError("no row for " + matchId);
    }

    /**
     * Each list test reaches the list the way a user does: the home screen's change-match toolbar
     * item starts it.
     */
    private ActivityMatchList openMatchList() {
        ActivityMatch home = start(ActivityMatch.class, new Intent());
        click(home, R.string.match_change);
        return next(home, ActivityMatchList.class);
    }

    /** Clicks the row popup item of the match's row in the list. */
    private static void rowMenu(ActivityMatchList list, String matchId, int titleRes) {
        // A fresh row view is built through the adapter with no view to reuse, and its menu button
        // then shows the row's popup window.
        View rowView = list.adapter.getView(row(list, matchId), null, rows(list));
        rowView.findViewById(R.id.menuButton).performClick();
        idle();
        // The popup is taken as the application's latest popup window; its content is a ListView
        // whose adapter items are MenuItems, matched by title.
        ListView popup = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < popup.getAdapter().getCount(); i++) {
            if (list.getString(titleRes).equals(String.valueOf(((MenuItem) popup.getAdapter().getItem(i)).getTitle()))) {
                popup.performItemClick(null, i, 0);
                idle();
                return;
            }
        }
        throw new AssertionError("no row menu item " + list.getString(titleRes));
    }

    /** Long-presses the rows of the matches, then runs the action mode item. */
    private static void selectAndRun(ActivityMatchList list, int actionId, String... matchIds) {
        // Each long-press adds one row to the selection, and the first one also starts the action
        // mode whose menu is searched below.
        for (String matchId : matchIds) {
            int index = row(list, matchId);
            rows(list).getOnItemLongClickListener().onItemLongClick(rows(list), null, index, 0);
        }
        idle();
        // The action mode's menu is not the toolbar's, so it is found as the first shown
        // ActionMenuView in the window's view tree.
        Menu menu = ((ActionMenuView) find(list.getWindow().getDecorView(), v -> v instanceof ActionMenuView && v.isShown())).getMenu();
        ((MenuBuilder) menu).performItemAction(menu.findItem(actionId), 0);
        idle();
    }

    /**
     * Depth-first search in preorder: the view itself is tested before its children, the first
     * match wins and null means nothing matched.
     */
    private static View find(View view, Predicate<View> test) {
        if (test.test(view)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), test);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Loads the saved match into a new object, so assertions check what reached storage rather
     * than objects held in memory.
     */
    private static Match reload(String matchId) throws Exception {
        Match match = new Match();
        AppState.loadMatch(match, matchId);
        return match;
    }

    /**
     * Filters the list, switches the current match by tapping a row, then deletes the other match
     * through its row popup.
     */
    @Test
    public void listSearchSwitchAndDeleteMatches() throws Exception {
        ActivityMatchList list = openMatchList();
        // Unfiltered, the match stored first heads the list.
        assertEquals(first.id, list.adapter.visibleMatches.get(0).title);
        // The filter runs off the main thread, so the loop below waits for its result to be
        // published.
        list.adapter.getFilter().filter("steel");
        // Polls at most 50 times with 20 ms pauses, about one second, until only one row is left;
        // if time runs out the assertion after the loop decides.
        for (int i = 0; i < 50 && list.adapter.visibleMatches.size() != 1; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(second.id, list.adapter.visibleMatches.get(0).title);

        // Tapping a row makes that match current and finishes the list.
        rows(list).performItemClick(null, 0, 0);
        idle();
        assertEquals(second.id, AppState.currentMatch.id);
        assertTrue(list.isFinishing());

        // A fresh list is opened because the previous one has finished.
        list = openMatchList();
        rowMenu(list, first.id, R.string.match_list_delete);
        // Confirms the delete prompt; the match then disappears from the cache and its folder from
        // disk.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(AppState.getMatches().containsKey(first.id));
        assertFalse(new File(AppState.matchFolder(first.id)).exists());
        // The adapter's full list shrinks together with AppState's map, so both stay the same
        // size.
        assertEquals(list.adapter.allMatches.size(), AppState.getMatches().size());
    }

    /** Each built-in template, through the template list and the match settings, gives a match with its power factors. */
    @Test
    public void createMatchFromTemplate() throws Exception {
        // Each template adds one match, so after five names the count must be stored + 5.
        int stored = AppState.getMatches().size();
        String[] names = {"idpa.json", "hitfactor.json", "steel.json", "timepluspoints_upl.json", "nra.json"};
        Match saved = null;
        for (String name : names) {
            ActivityMatchList list = openMatchList();
            click(list, R.string.match_list_add_match);
            // The request is peeked so next() can still take it, and it is kept so the template
            // list's result can be routed back to it.
            Intent ask = shadowOf(list).peekNextStartedActivityForResult().intent;
            ActivityMatchTemplateList templates = next(list, ActivityMatchTemplateList.class);
            ListView types = (ListView) templates.findViewById(R.id.list);
            // Ends as the last row whose templateName equals the template file name.
            int row = -1;
            for (int i = 0; i < types.getAdapter().getCount(); i++) {
                if (name.equals(templates.matchAdapter.visibleMatches.get(i).templateName)) row = i;
            }
            types.performItemClick(null, row, 0);
            Intent chosen = shadowOf(templates).getResultIntent();
            // The match list receives the chosen template as if the template screen had returned,
            // and answers by starting the settings screen.
            shadowOf(list).receiveResult(ask, Activity.RESULT_OK, chosen);
            ActivityModifyMatch modify = next(list, ActivityModifyMatch.class);
            // A new match starts with RO tracking set to none, and that choice is saved as "none".
            assertEquals(modify.getString(R.string.match_edit_track_ro_none), modify.matchTrackRoButton.getText().toString());
            modify.matchName.setText("Tuesday " + name);
            modify.onSaveClick(null);
            assertTrue(modify.isFinishing());

            assertEquals("Tuesday " + name, AppState.currentMatch.name);
            // saved is overwritten on every pass, so after the loop it holds the last template's
            // match, the one made from nra.json.
            saved = reload(AppState.currentMatch.id);
            // The saved type must equal the type read straight from the template file.
            assertEquals(AppState.loadTemplate(name, list).type, saved.type);
            assertEquals("none", saved.trackRo);
            // A newly created match stays in creation mode after its first save.
            assertTrue(AppState.isMatchCreationMode(saved.id));
            // The nra match skips the power factor checks.
            if (name.startsWith("nra")) continue;
            if (name.startsWith("timeplus")) {
                // UPL: the seconds an A, C, D, miss and no-shoot hit add
                Division.ScaledDivision upl = (Division.ScaledDivision) saved.findDivision("MAJOR");
                assertTrue(saved.hasTag("upl"));
                assertEquals("0.0 0.25 0.75 2.0 3.0", upl.scaleFactor + " " + upl.timeScale + " " + upl.penaltyScale + " " + upl.startScale + " " + upl.endScale);
            } else if (name.startsWith("hitfactor")) {
                assertEquals("[MAJOR, MINOR]", saved.powerFactors.keySet().toString());
                assertEquals(5, saved.getMultiplier());
            } else { // the power factor that the other types' shooters take
                // The template name is the failure message, so a failing pass names its template.
                assertEquals(name, "MAJOR", saved.findDivision("MAJOR").name);
            }
        }
        assertEquals(stored + names.length, AppState.getMatches().size());

        // Back on the untouched settings closes them without asking
        ActivityMatchList list = openMatchList();
        rows(list).performItemClick(null, row(list, saved.id), 0);
        ActivityModifyMatch modify = next(list, ActivityModifyMatch.class);
        // A full down and up pair is dispatched so the back press goes through the activity's
        // normal key handling.
        modify.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        modify.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(modify.isFinishing());

        // Add target offers the template's targets
        ActivityMatch home = start(ActivityMatch.class, new Intent());
        // The home screen shows the current match, which is the last one created, so its stage
        // list is opened.
        home.onBuildStages(null);
        ActivityStageList stages = next(home, ActivityStageList.class);
        stages.findViewById(R.id.editTargets).performClick();
        // Peeked and kept so the target editor's result can be handed back to the stage list.
        Intent edit = shadowOf(stages).peekNextStartedActivityForResult().intent;
        ActivityModifyTargetsPoints targets = next(stages, ActivityModifyTargetsPoints.class);
        targets.onAddTargetClick(null);
        // The radio button is found by its text inside the add-target dialog's view tree.
        View choice = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof RadioButton && "Steel plate".equals(((RadioButton) v).getText().toString()));
        choice.performClick();
        // Back in the target editor sets its result intent, which the stage list then receives.
        targets.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(stages).receiveResult(edit, Activity.RESULT_OK, shadowOf(targets).getResultIntent());
        List<StageScore> matchTargets = reload(saved.id).customTargets;
        // Three targets with the new one last means the template had already given two; the added
        // "Steel plate" has 10 points on its first item.
        assertEquals(3, matchTargets.size());
        assertEquals("Steel plate", matchTargets.get(2).label);
        assertEquals(10.0, matchTargets.get(2).items.get(0).points, 0.0);
    }

    /** Opens the current match's settings from the match list and sets its match password. */
    private ActivityModifyMatch editWithPassword(String password) {
        // Tapping the first match's row opens its settings.
        ActivityMatchList list = openMatchList();
        rows(list).performItemClick(null, row(list, first.id), 0);
        ActivityModifyMatch modify = next(list, ActivityModifyMatch.class);
        // The name is changed before the password is set, so one save must keep both.
        modify.matchName.setText("Club Championship 2026");
        // The match is marked secure before its password screen is opened.
        modify.secureMatch.setChecked(true);
        modify.onMatchPasswordClick(null);
        enterPassword(modify, password);
        return modify;
    }

    /** Types the password twice in the password screen the settings started, and hands it back. */
    private static void enterPassword(ActivityModifyMatch modify, String password) {
        // Peeked so next() can still take it, and kept so the password screen's result can reach
        // the settings.
        Intent ask = shadowOf(modify).peekNextStartedActivityForResult().intent;
        ActivitySetMatchPassword2 setPassword = next(modify, ActivitySetMatchPassword2.class);
        ((EditText) setPassword.findViewById(R.id.password)).setText(password);
        ((EditText) setPassword.findViewById(R.id.confirm)).setText(password);
        // Submitting with matching fields sets the result intent that is handed back on the next
        // line.
        setPassword.findViewById(R.id.submit).performClick();
        shadowOf(modify).receiveResult(ask, Activity.RESULT_OK, shadowOf(setPassword).getResultIntent());
        idle();
    }

    /** Leaves the settings with Back and saves through the unsaved-changes prompt. */
    private static void saveOnBack(ActivityModifyMatch modify) {
        // Back with unsaved edits shows a prompt; its positive button saves and closes the
        // settings.
        modify.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(modify.isFinishing());
    }

    /**
     * Sets a match password, picks a score log folder, enables the online score log through the
     * service, then checks everything that was saved.
     */
    @Test
    public void editMatchSettings() throws Exception {
        ActivityModifyMatch modify = editWithPassword("range");
        // The folder dialog is started on its own, opened at matchesDir, and its result is passed
        // to the settings by hand.
        Intent folderIntent = new Intent(modify, ActivityFileDirDialog.class).putExtra("EXT_START_PATH", AppState.matchesDir);
        ActivityFileDirDialog folders = start(ActivityFileDirDialog.class, folderIntent);
        // Creates a new folder through the toolbar item and confirms it before selecting.
        click(folders, R.string.folder_dialog_create_new);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        folders.findViewById(R.id.fdButtonSelect).performClick();
        modify.onActivityResult(100, Activity.RESULT_OK, shadowOf(folders).getResultIntent());
        // Both score log options must be shown once the folder result has arrived.
        assertTrue(modify.scoreLogSave.isShown() && modify.scoreLogEnable.isShown());
        modify.scoreLogSave.setChecked(true);
        modify.scoreLogEnable.setChecked(true); // the online score log, through the service
        // The system property points IxvoliaClient at this server's URL; the finally block clears
        // it and stops the server, so later tests never reach it.
        StandInServer standIn = new StandInServer(Files.createTempDirectory("standin").toFile(), 0);
        System.setProperty(IxvoliaClient.SERVICE_URL_SETTING, standIn.getUrl());
        try {
            modify.onPostingPasswordClick(null); // the service takes it; the settings stay open with their edits
            enterPassword(modify, "post");
            // The posting password is stored under the match id, apart from the match password.
            assertEquals("post", AppState.readPassword(first.id));
            assertFalse("the settings closed unsaved", modify.isFinishing());
            modify.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            idle();
            clickDialog(DialogInterface.BUTTON_POSITIVE); // save and exit
            // The second prompt, about the enabled score log, must also be confirmed before the
            // settings finish.
            clickDialog(DialogInterface.BUTTON_POSITIVE); // the score log is enabled
            assertTrue(modify.isFinishing());
        } finally {
            System.clearProperty(IxvoliaClient.SERVICE_URL_SETTING);
            standIn.stop();
        }

        Match saved = reload(first.id);
        assertTrue(saved.scoreLogEnabled);
        assertNotNull(saved.logToken);
        assertEquals("Club Championship 2026", saved.name);
        assertTrue(saved.isSecure());
        // The match password is stored hashed with the match id, and it is the first password,
        // "range", not the posting one.
        assertEquals(Match.hashPassword(first.id, "range"), saved.matchPassword);
        // The cached listing's state field carries the new name.
        assertEquals("Club Championship 2026", AppState.getMatches().get(first.id).state);
        // The score log folder becomes the ScoreLog folder inside matchesDir.
        assertEquals(new File(AppState.matchesDir, "ScoreLog").getPath(), AppState.scoreLogDir);
    }

    /** A Time Plus match that is not the open one is saved from its settings, and the open match stays open. */
    @Test
    public void editAnotherTimePlusMatchKeepsTheCurrentMatch() throws Exception {
        // The changed type is saved before the list opens, so the list and settings read a Time
        // Plus match.
        second.type = Match.MatchType.Time_Plus;
        AppState.saveMatchDefinition(second);
        ActivityMatchList list = openMatchList();
        // Edit is reached through the row popup, because tapping the row would make this match
        // current.
        rowMenu(list, second.id, R.string.match_list_edit);
        ActivityModifyMatch modify = next(list, ActivityModifyMatch.class);
        modify.matchName.setText("Steel Night II");
        modify.onSaveClick(null);
        assertTrue(modify.isFinishing());
        assertEquals("Steel Night II", reload(second.id).name);
        // Saving another match's settings leaves the open match unchanged.
        assertEquals(first.id, AppState.currentMatch.id);
    }

    /**
     * Tapping the version text shows the changelog page in a dialog.
     */
    @Test
    public void versionTapShowsTheChangelog() throws Exception {
        ActivityMatch home = start(ActivityMatch.class, new Intent());
        home.findViewById(R.id.version).performClick();
        // The page is loaded from the bundled assets by a file URL.
        WebView page = (WebView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof WebView);
        assertEquals("file:///android_asset/changes.html", shadowOf(page).getLastLoadedUrl());
        // The asset is also read directly, proving the file exists and contains the changelog
        // heading.
        try (java.io.InputStream in = home.getAssets().open("changes.html")) {
            assertTrue(new String(in.readAllBytes()).contains("Changelog"));
        }
    }

    /**
     * Sets a match password, then checks that a wrong password blocks editing and that the lock
     * item toggles edit access.
     */
    @Test
    public void lockAndUnlockTheMatch() throws Exception {
        saveOnBack(editWithPassword("range"));
        ActivityMatch home = start(ActivityMatch.class, new Intent());
        // A secure match starts locked.
        assertFalse(AppState.isEditable());
        home.onEditShooters(null);
        typePassword("wrong");
        // After the wrong password nothing is started, so the shooter editor stays closed.
        assertNull(shadowOf(home).getNextStartedActivity());

        // The first lock tap asks for the password and unlocks; the second locks again without
        // asking.
        click(home, R.string.match_lock);
        typePassword("range");
        assertTrue(AppState.isEditable());
        click(home, R.string.match_lock);
        assertFalse(AppState.isEditable());
    }

    /**
     * Clones only stages and penalties under a new name and date, then checks the source match is
     * untouched.
     */
    @Test
    public void cloneStagesWithoutShootersOrScores() throws Exception {
        ActivityMatchList list = openMatchList();
        rowMenu(list, first.id, R.string.match_list_clone);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.cloneStages)).setChecked(true);
        ((CheckBox) dialog.findViewById(R.id.clonePens)).setChecked(true);
        ((CheckBox) dialog.findViewById(R.id.cloneShooters)).setChecked(false);
        ((CheckBox) dialog.findViewById(R.id.cloneScores)).setChecked(false);
        ((EditText) dialog.findViewById(R.id.cloneMatchName)).setText("Club Championship II");
        dialog.findViewById(R.id.cloneMatchDate).performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month 9 here is saved as the tenth month.
        picker.updateDate(2026, 9, 3);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the clone finishes the list and makes the clone the current match.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(list.isFinishing());

        Match clone = reload(AppState.currentMatch.id);
        assertEquals("Club Championship II", clone.name);
        assertEquals("2026-10-03", clone.date);
        assertEquals(1, clone.getStages().size());
        // The stage is copied without scorecards and the shooters are left out, while the source
        // keeps its one shooter.
        assertTrue(clone.getStages().get(0).scorecards.isEmpty());
        assertTrue(clone.shooters.isEmpty());
        assertEquals(1, reload(first.id).shooters.size());
    }

    /**
     * Merges both stored matches into a new one through the action mode.
     */
    @Test
    public void mergeSelectedMatches() throws Exception {
        ActivityMatchList list = openMatchList();
        int stored = AppState.getMatches().size();
        selectAndRun(list, R.id.menu_merge, first.id, second.id);
        clickDialog(DialogInterface.BUTTON_POSITIVE);

        Match merged = reload(AppState.currentMatch.id);
        // The merged match takes the first match's name with "Combined " in front.
        assertEquals("Combined Club Championship", merged.name);
        assertEquals(2, merged.getStages().size());
        assertEquals(2, merged.shooters.size());
        // Exactly one match is added; both source matches remain.
        assertEquals(stored + 1, AppState.getMatches().size());
    }

    /**
     * Builds a series from one match, then adds the other match as a stage through the stage list.
     */
    @Test
    public void seriesKeepsItsOptionsAndTakesMatches() throws Exception {
        ActivityMatchList list = openMatchList();
        // The series is built from the first match alone; its settings open before it is saved.
        selectAndRun(list, R.id.menu_tournament, first.id);
        ActivityModifyMatch modify = next(list, ActivityModifyMatch.class);
        modify.onSaveClick(null);
        Match series = reload(AppState.currentMatch.id);
        assertEquals(Match.MatchType.Mixed, series.type);
        assertEquals("byName", series.getGroupBy());
        assertEquals("byPercent", series.getOrderBy());
        assertEquals(1, series.getScoreCount());
        // Each series stage is keyed by the id of the match it stands for.
        assertEquals(first.id, series.getStages().get(0).key);

        ActivityMatch home = start(ActivityMatch.class, new Intent());
        home.onBuildStages(null);
        ActivityStageList stages = next(home, ActivityStageList.class);
        // Adding a stage opens the match list for picking; tapping a row returns that match as the
        // result.
        stages.onAddStage(null);
        Intent pick = shadowOf(stages).peekNextStartedActivityForResult().intent;
        ActivityMatchList select = next(stages, ActivityMatchList.class);
        rows(select).performItemClick(null, row(select, second.id), 0);
        shadowOf(stages).receiveResult(pick, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        assertEquals(2, reload(series.id).getStages().size());
        // The added stage is found by the second match's id and named after its listing state.
        assertEquals(AppState.getMatches().get(second.id).state, reload(series.id).findStage(second.id).name);
    }

    /**
     * Exports both selected matches into one zip and offers it through a share chooser.
     */
    @Test
    public void exportSelectedMatchesAsZip() throws Exception {
        ActivityMatchList list = openMatchList();
        selectAndRun(list, R.id.menu_export, first.id, second.id);
        Intent chooser = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        List<String> names = new ArrayList<>();
        // The zip is written to tempDir under a fixed name; each entry is the match name with
        // underscores for spaces plus "_Export.psc", so "Steel Night" gives
        // "Steel_Night_Export.psc".
        try (ZipFile zip = new ZipFile(AppState.tempDir + "exported_matches.zip")) {
            zip.stream().forEach(entry -> names.add(entry.getName()));
        }
        assertTrue(names.toString(), names.contains("Club_Championship_Export.psc"));
        assertTrue(names.toString(), names.contains("Steel_Night_Export.psc"));
    }

    /**
     * Only the selected match's shooters enter the competitor history.
     */
    @Test
    public void updateHistoryFromSelectedMatches() throws Exception {
        ActivityMatchList list = openMatchList();
        selectAndRun(list, R.id.menu_update_history, second.id);
        // Ann Steel comes from the selected second match, while Ann Club from the unselected first
        // match stays out.
        assertTrue(SportData.competitors.containsKey(Competitor.makeKey("Ann", "Steel", null)));
        assertFalse(SportData.competitors.containsKey(Competitor.makeKey("Ann", "Club", null)));
    }

    /**
     * Adds a document link to a match, then opens it from the home screen, which downloads the
     * file and offers it to a PDF viewer.
     */
    @Test
    public void addAndOpenMatchDocument() throws Exception {
        // The served folder is in the app cache and the file starts with a PDF header.
        File served = new File(RuntimeEnvironment.getApplication().getCacheDir(), "standin");
        new File(served, "files").mkdirs();
        Files.write(new File(served, "files/book.pdf").toPath(), "%PDF-1.4".getBytes());
        StandInServer standIn = new StandInServer(served, 0);
        try {
            ActivityMatchList list = openMatchList();
            rowMenu(list, first.id, R.string.match_edit_documents);
            ActivityDocuments documents = next(list, ActivityDocuments.class);
            // Adding a document creates a blank row as the list's first child.
            documents.onAddDocumentClick(null);
            ViewGroup row = (ViewGroup) ((ViewGroup) documents.findViewById(R.id.list)).getChildAt(0);
            ((EditText) row.findViewById(R.id.document_name)).setText("Match book");
            // Back with a name but no link keeps the screen open.
            documents.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            idle();
            assertFalse(documents.isFinishing());
            documents.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            documents.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertFalse(documents.isFinishing()); // the whole key press leaves the blank link open too
            ((EditText) row.findViewById(R.id.document_link)).setText(standIn.getUrl() + "/book.pdf");
            // Once the link is filled in, Back saves and closes, and the saved document's key is
            // that link.
            documents.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertTrue(documents.isFinishing());
            Setting document = reload(first.id).documents.get(0);
            assertEquals(standIn.getUrl() + "/book.pdf", document.key);

            // A viewer with a PDF view filter is registered, so the view intent has a target.
            ComponentName viewer = new ComponentName("org.example.pdf", "org.example.pdf.Viewer");
            IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW, "application/pdf");
            pdf.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(viewer);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(viewer, pdf);
            ActivityMatch home = start(ActivityMatch.class, new Intent());
            // refreshViews builds the home screen's documents row for the newly saved link.
            home.refreshViews();
            ((ViewGroup) home.findViewById(R.id.documents)).getChildAt(0).performClick();
            // The download runs in the background; this polls up to 100 times at 20 ms until an
            // activity has been started.
            for (int i = 0; i < 100 && shadowOf(home).peekNextStartedActivity() == null; i++) {
                Thread.sleep(20);
                idle();
            }
            // The downloaded file is saved in the match folder under the document's resolved
            // title.
            assertTrue(new File(AppState.matchFolder(first.id), document.resolveTitle()).isFile());
            // The started intent wraps the view intent as EXTRA_INTENT, which carries the PDF
            // type.
            Intent view = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("application/pdf", view.getType());
        } finally {
            standIn.stop();
        }
    }

    /**
     * Backs up the open match, renames it, then restores the backup through the sync screen.
     */
    @Test
    public void backUpAndRestoreTheMatch() throws Exception {
        ActivityMatch home = start(ActivityMatch.class, new Intent());
        home.onBackup(null);
        // The first folder under the match's backup folder holds the backup files; the first of
        // them is restored below.
        File[] backups = new File(AppState.backupDir + first.id).listFiles()[0].listFiles();
        // The rename is saved after the backup, so the restore must bring the old name back.
        AppState.currentMatch.name = "Renamed";
        AppState.saveCurrentDefinition();

        home.onSync(null);
        ActivitySync sync = next(home, ActivitySync.class);
        sync.onBackupRestore(null);
        Intent ask = shadowOf(sync).getNextStartedActivityForResult().intent;
        // The file picker is asked to start in the backup folder.
        assertEquals(AppState.backupDir, ask.getStringExtra("startPath"));
        shadowOf(sync).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra("resultPath", backups[0].getPath()));
        ActivityMatchSync restore = next(sync, ActivityMatchSync.class);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(restore.isFinishing());
        // The restore brings back the original name both on disk and in the open match.
        assertEquals("Club Championship", reload(first.id).name);
        assertEquals("Club Championship", AppState.currentMatch.name);
    }

    /**
     * Imports an exported match file, imports it again alongside a missing path, and finally
     * merges it into the open match.
     */
    @Test
    public void importMatchFileThenMergeItIntoTheCurrentMatch() throws Exception {
        // The second match is exported to the cache and then deleted, so the import must recreate
        // it from the file.
        Uri psc = Uri.fromFile(new File(AppState.exportMatch(second, RuntimeEnvironment.getApplication().getCacheDir() + "/")));
        AppState.deleteMatch(second.id, RuntimeEnvironment.getApplication().getSharedPreferences("applicationPREFS", 0));
        ActivityMatchList list = openMatchList();
        click(list, R.string.match_list_import_match);
        Intent ask = shadowOf(list).getNextStartedActivityForResult().intent;
        shadowOf(list).receiveResult(ask, Activity.RESULT_OK, new Intent().setData(psc));
        ActivityMatchSync importing = next(list, ActivityMatchSync.class);
        // A single successful import finishes the sync screen on its own.
        assertTrue(importing.isFinishing());
        assertEquals(1, reload(second.id).getStages().size());
        // several files at once: one that is gone is reported
        list = openMatchList();
        click(list, R.string.match_list_import_match);
        ask = shadowOf(list).getNextStartedActivityForResult().intent;
        // The second path does not exist; the dialog that follows must name it.
        ArrayList<String> paths = new ArrayList<>(List.of(psc.getPath(), psc.getPath() + ".gone"));
        shadowOf(list).receiveResult(ask, Activity.RESULT_OK, new Intent().putStringArrayListExtra("resultPaths", paths));
        next(list, ActivityMatchSync.class);
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof TextView && ((TextView) v).getText().toString().contains(".gone")));

        ActivityMatch home = start(ActivityMatch.class, new Intent());
        home.onSync(null);
        ActivitySync sync = next(home, ActivitySync.class);
        // A long press on the import button merges the file into the current match instead of
        // importing it as a new one.
        sync.findViewById(R.id.importpsc).performLongClick();
        ask = shadowOf(sync).getNextStartedActivityForResult().intent;
        shadowOf(sync).receiveResult(ask, Activity.RESULT_OK, new Intent().setData(psc));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        ActivityMatchSync merging = next(sync, ActivityMatchSync.class);
        clickDialog(DialogInterface.BUTTON_NEUTRAL);
        String apply = merging.getString(R.string.match_sync_apply_changes);
        // The apply-changes entry is found by its text inside the sync layout.
        find(merging.findViewById(R.id.syncLayout), v -> v instanceof TextView && apply.equals(((TextView) v).getText().toString())).performClick();
        idle();
        Match merged = reload(first.id);
        // The open match now holds its own shooter and stage plus those of the imported match.
        assertEquals(2, merged.shooters.size());
        assertEquals(2, merged.getStages().size());
    }
}
