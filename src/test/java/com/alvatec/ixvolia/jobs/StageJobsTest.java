/*
 * Robolectric tests that drive the stage-building screens the way a user would and then read the
 * match back from storage to check what was saved. Before each test, setUp makes a fresh USPSA
 * pistol match, makes it the current match in AppState and turns creation mode on for it. The
 * tests share that match field and AppState's current match. Each test walks the same chain of
 * screens: home screen, then stage list, then stage editor, sometimes a target or picture editor,
 * then save. The helpers start each screen from the Intent the previous one fired, so they must be
 * called in that order.
 */
package com.alvatec.ixvolia.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuItemImpl;

import java.io.File;
import java.util.Arrays;

import app.base.AppState;
import app.base.StageEditActivity;
import app.model.Match;
import app.model.Shooter;
import app.model.Stage;
import app.model.StageResult;
import app.model.StageScore;
import app.util.StringUtils;

import com.alvatec.ixvolia.*;

import com.soundcloud.android.crop.CropImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** The stage jobs, each run from the home screen (ActivityMatch, Build stages) on a match made for the run. */
@RunWith(RobolectricTestRunner.class)
public class StageJobsTest {
    Match match;

    @Before
    public void setUp() throws Exception {
        // Runs AsyncTask work at once on the calling thread, so saves and loads have finished by
        // the time the next assertion runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Android creates the manifest's providers at start; Robolectric leaves that to the test
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        AppState.rebuildMatchCache();
        // A new match with a fresh id for each test, so stages stored by an earlier test are not
        // loaded when this one reloads by id.
        match = new Match();
        match.id = StringUtils.newUuid();
        match.name = "Stage Match";
        match.type = Match.MatchType.USPSA_Pistol;
        match.nameFormat = "uspsa";
        match.date = "2026-05-01";
        match.powerFactors = AppState.loadTemplate("hitfactor.json", RuntimeEnvironment.getApplication()).powerFactors; // as a match made from it
        AppState.setCurrentMatch(match, true, RuntimeEnvironment.getApplication().getSharedPreferences("applicationPREFS", 0));
        // Creation mode is on by default; the list test turns it off only for delete and undelete,
        // which then hide a stage rather than remove it.
        AppState.setMatchCreationMode(true, match.id);
    }

    /**
     * Takes the activity through create, start and resume with setup(). It then drains the main
     * looper so work posted during start-up has run before the caller touches any views.
     */
    static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        if (type == null) type = (Class<T>) Class.forName(intent.getComponent().getClassName(), false, from.getClassLoader());
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    /**
     * Throws ClassCastException if the view is not an EditText, which is why the target test
     * checks the view's type before typing.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Clicking Build stages on the home screen must start the stage list, or next() fails its
     * assertions.
     */
    ActivityStageList openStageList() throws Exception {
        ActivityMatch home = start(ActivityMatch.class, new Intent());
        home.findViewById(R.id.buildStages).performClick();
        return next(home, ActivityStageList.class);
    }

    /**
     * Loads into a fresh Match from storage, so assertions see what was written, not the in-memory
     * current match.
     */
    static Match reload(String id) throws Exception {
        Match loaded = new Match();
        AppState.loadMatch(loaded, id);
        return loaded;
    }

    @Test
    public void uspsaStageEditedInItsEditorSurvivesSaveAndReload() throws Exception {
        ActivityStageList list = openStageList();
        list.findViewById(R.id.addStage).performClick();
        ActivityModifyStageUSPSAPistol editor = next(list, ActivityModifyStageUSPSAPistol.class);
        type(editor, R.id.edit_stage_name, "Bill Drill");
        type(editor, R.id.edit_stage_strings, "2");
        type(editor, R.id.edit_stage_targets, "3");
        type(editor, R.id.edit_stage_plates, "4");
        type(editor, R.id.edit_stage_plates_npms, "1");
        ((CheckBox) editor.findViewById(R.id.edit_stage_no_shoots)).setChecked(true);
        ((CheckBox) editor.findViewById(R.id.edit_stage_classifier)).setChecked(true);
        type(editor, R.id.classifierIDLabel, "99-11");
        type(editor, R.id.edit_stage_briefing, "Start facing uprange");
        type(editor, R.id.edit_stage_walkthrough, "5");
        type(editor, R.id.edit_stage_squad_rotation, "2");
        // The expected 50 follows the rule given in the list test's totals comment: 3 targets at 2
        // rounds plus 4 plates is 10 rounds, at 5 points a round.
        assertEquals(editor.getString(R.string.stage_edit_max_points, "50"), ((TextView) editor.findViewById(R.id.maxPoints)).getText().toString());
        editor.findViewById(R.id.save_stage).performClick();
        ShadowLooper.idleMainLooper();
        // The editor finishes only after a save that passed its checks.
        assertTrue(editor.isFinishing());

        // The assertions below show where each input is stored: plates in position, plate NPMs in
        // shotsLimit, no-shoots in tieBreak, classifier in customName, briefing in resultsKey,
        // walkthrough in variant and squad rotation in rawMode.
        Stage stage = reload(match.id).getStages().get(0);
        assertEquals("Bill Drill", stage.name);
        assertEquals(2, stage.roundCount);
        assertEquals(3, stage.targets.size());
        assertEquals(4, stage.position);
        assertEquals(1, stage.shotsLimit);
        assertTrue(stage.tieBreak);
        assertTrue(stage.hasCustomName());
        assertEquals("99-11", stage.customName);
        assertEquals("Start facing uprange", stage.resultsKey);
        assertEquals(5, stage.variant);
        assertEquals(2, stage.rawMode);
    }

    @Test
    public void stageWithoutANameIsNotSaved() throws Exception {
        ActivityStageList list = openStageList();
        list.findViewById(R.id.addStage).performClick();
        ActivityModifyStageUSPSAPistol editor = next(list, ActivityModifyStageUSPSAPistol.class);
        type(editor, R.id.edit_stage_name, "");
        editor.findViewById(R.id.save_stage).performClick();
        ShadowLooper.idleMainLooper();
        // With an empty name the editor shows an error dialog, stays open and writes no stage.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("A stage name is required.", message.getText().toString());
        assertFalse(editor.isFinishing());
        assertTrue(reload(match.id).getStages().isEmpty());
    }

    /**
     * Builds a Comstock stage with a fresh key, so two stages built with the same name still
     * differ by key.
     */
    static Stage stage(String name, int number) {
        Stage stage = new Stage();
        stage.key = StringUtils.newUuid();
        stage.name = name;
        stage.number = number;
        stage.scoreType = Stage.ScoreType.ScoreType_Comstock;
        return stage;
    }

    /** Opens the row's menu and picks the item with the given title. */
    static void rowMenu(ActivityStageList list, int position, int title) {
        // Rebuilds the rows from the current match so the menu acts on the order left by the
        // previous action. A fresh row is built with no view to reuse.
        list.adapter.refresh(AppState.currentMatch);
        View row = list.adapter.getView(position, null, list.stageListView.getWrappedList());
        row.findViewById(R.id.menuButton).performClick();
        ShadowLooper.idleMainLooper();
        // The row's popup menu is drawn as a ListView of MenuItemImpl entries; invoke() runs an
        // entry as a tap would.
        ListView items = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            MenuItemImpl item = (MenuItemImpl) items.getAdapter().getItem(i);
            if (list.getString(title).equals(String.valueOf(item.getTitle()))) {
                item.invoke();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // Fails the test when the menu has no item with that title.
        throw new AssertionError("no item " + list.getString(title));
    }

    /**
     * Depth-first search that checks the view itself before its children; returns null when
     * nothing in the tree matches.
     */
    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Clicks the positive button of the most recent dialog; the cast fails if that dialog is not
     * an androidx AlertDialog.
     */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void stageListDeletesCopiesMovesLocksMergesAndTotals() throws Exception {
        // Two stages named Alpha, each with one target of scoring type 2 and position 3, so the
        // totals cover both. The second stage also holds a shooter's scorecard, so the merge can
        // be checked to keep scores.
        Stage first = stage("Alpha", 1);
        first.targets.add(new StageScore());
        first.targets.get(0).scoringType = 2;
        first.position = 3;
        Stage second = stage("Alpha", 2);
        // The copy constructor gives the second stage its own target, made from the first stage's
        // target.
        second.targets.add(new StageScore(first.targets.get(0)));
        second.position = 3;
        Shooter shooter = new Shooter(0);
        shooter.setKey("shooter-1");
        match.shooters.add(shooter);
        StageResult card = new StageResult();
        card.name = "shooter-1";
        // Scorecards are keyed by the shooter's key set just above.
        second.scorecards.put(card.name, card);
        match.getStages().addAll(Arrays.asList(first, second, stage("Gamma", 3)));
        AppState.saveCurrentDefinition();
        ActivityStageList list = openStageList();
        // 2 on the target and 3 plates on each Alpha stage, 5 points (the A zone) a round
        assertEquals(list.getString(R.string.stage_list_total_rounds, "10", "50"), ((TextView) list.findViewById(R.id.totals)).getText().toString());

        // Moving Gamma up from row 2 renumbers it to 2. Moving row 1 back down restores the first
        // order, which the reload shows was also saved.
        rowMenu(list, 2, R.string.stage_list_move_up);
        assertEquals("Gamma", match.getStages().get(1).name);
        assertEquals(2, match.getStages().get(1).number);
        rowMenu(list, 1, R.string.stage_list_move_down);
        assertEquals("Gamma", reload(match.id).getStages().get(2).name);

        // The copy of Gamma goes to the end as row 3 with number 4, giving four stages.
        rowMenu(list, 2, R.string.stage_list_copy);
        assertEquals(4, match.getStages().size());
        assertEquals(4, match.getStages().get(3).number);
        rowMenu(list, 0, R.string.match_lock);
        assertTrue(AppState.readLockedStages(match.id).contains(first.key));

        // With creation mode off, delete and undelete each ask for confirmation and only set or
        // clear the stage's hidden flag, so the stage stays at row 3.
        AppState.setMatchCreationMode(false, match.id);
        rowMenu(list, 3, R.string.stage_list_delete);
        confirm();
        assertTrue(reload(match.id).getStages().get(3).hidden);
        rowMenu(list, 3, R.string.stage_list_undelete);
        confirm();
        assertFalse(reload(match.id).getStages().get(3).hidden);

        AppState.setMatchCreationMode(true, match.id);
        // Checks the two Alpha rows and calls the action-mode handler directly. It passes the
        // adapter's private actionMode and a one-item menu holding the merge id.
        list.adapter.setItemChecked(0, true);
        list.adapter.setItemChecked(1, true);
        list.adapter.onActionItemClicked(ReflectionHelpers.getField(list.adapter, "actionMode"),
                new MenuBuilder(list).add(0, R.id.menu_merge_stages, 0, "merge"));
        ShadowLooper.idleMainLooper();
        confirm();
        Match merged = reload(match.id);
        // Merging two of the four stages leaves three, and the kept first stage holds the second
        // stage's scorecard.
        assertEquals(3, merged.getStages().size());
        assertNotNull(merged.getStages().get(0).getScorecard("shooter-1"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void eachMatchTypeOpensItsStageEditorAndStoresTheStage() throws Exception {
        // Each row holds the match type, the editor class the add button must open, and the score
        // type the saved stage must carry.
        Object[][] cases = {
                {Match.MatchType.Time_Plus, ActivityModifyStageTimePlus.class, Stage.ScoreType.ScoreType_TimePlus},
                {Match.MatchType.IDPA, ActivityModifyStageTimePlus.class, Stage.ScoreType.ScoreType_IDPA},
                {Match.MatchType.Time_Plus_Points, ActivityModifyStageUpl.class, Stage.ScoreType.ScoreType_TimePlus_UPL},
                {Match.MatchType.Steel_Challenge, ActivityModifyStageSteel.class, Stage.ScoreType.ScoreType_SteelChallenge},
                {Match.MatchType.NRA, ActivityModifyStagePoints.class, Stage.ScoreType.ScoreType_NraAction},
                {Match.MatchType.PROAM, ActivityModifyStagePoints.class, Stage.ScoreType.ScoreType_ProAm},
                {Match.MatchType.PRS, ActivityModifyStagePrs.class, Stage.ScoreType.ScoreType_PrsPrecisionRifle},
                {Match.MatchType.ICORE, ActivityModifyStageICORE.class, Stage.ScoreType.ScoreType_IcoreShotsUnlimited},
        };
        for (Object[] c : cases) {
            match.type = (Match.MatchType) c[0];
            // Only the Time_Plus_Points case uses the "upl" name format; the other cases clear it.
            match.nameFormat = match.type == Match.MatchType.Time_Plus_Points ? "upl" : "";
            // Clearing the stages first means each case's new stage is stored at index 0.
            match.getStages().clear();
            ActivityStageList list = openStageList();
            list.findViewById(R.id.addStage).performClick();
            StageEditActivity editor = next(list, (Class<StageEditActivity>) c[1]);
            type(editor, R.id.edit_stage_name, "Stage " + c[0]);
            // Each of these three types gets one extra input before save; the other types save
            // with only a name.
            if (c[0] == Match.MatchType.Steel_Challenge) type(editor, R.id.edit_stage_max_time, "25");
            if (c[0] == Match.MatchType.IDPA) type(editor, R.id.edit_stage_targets, "6");
            if (c[0] == Match.MatchType.Time_Plus) ((CheckBox) editor.findViewById(R.id.edit_stage_classifier)).setChecked(true);
            editor.findViewById(R.id.save_stage).performClick();
            ShadowLooper.idleMainLooper();
            assertTrue(c[0] + " not saved", editor.isFinishing());
            Stage saved = reload(match.id).getStages().get(0);
            assertEquals("Stage " + c[0], saved.name);
            assertEquals(c[2], saved.scoreType);
            if (c[0] == Match.MatchType.Steel_Challenge) assertEquals(25.0, saved.timeLimitFor(match), 0.0); // the max string time
            if (c[0] == Match.MatchType.PRS) { // target 1, one shot worth a point
                assertEquals(1, saved.targets.get(0).count);
                // The single saved target has count 1 and bonus 1.0.
                assertEquals(1.0, saved.targets.get(0).bonus, 0.0);
            }
            list.openStageEditor(0); // a row opens the editor of its type
            editor = next(list, (Class<StageEditActivity>) c[1]);
            // Opening a just-saved stage must not count as a change, so the editor can be left
            // without a prompt.
            assertFalse(c[0] + " reopened unchanged", editor.hasUnsavedChanges()); // leaves without a prompt
            // The IDPA target count typed before the save is shown again when the stage is
            // reopened.
            if (c[0] == Match.MatchType.IDPA) assertTrue(editor.findViewById(R.id.edit_stage_targets).isShown());
            if (c[0] == Match.MatchType.IDPA) assertEquals("6", ((EditText) editor.findViewById(R.id.edit_stage_targets)).getText().toString());
        }
    }

    @Test
    public void pastedBriefingFillsTheStage() throws Exception {
        ActivityStageList list = openStageList();
        list.findViewById(R.id.addStage).performClick();
        ActivityModifyStageUSPSAPistol editor = next(list, ActivityModifyStageUSPSAPistol.class);
        String text = "Virginia count. 6 targets, 2 no-shoots. 12 rounds, 60 points.";
        ((ClipboardManager) editor.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("briefing", text));
        // The briefing is read from the clipboard set just above.
        editor.onPasteBriefing(null);
        confirm(); // the new stage already has one string
        editor.findViewById(R.id.save_stage).performClick();
        Stage stage = reload(match.id).getStages().get(0);
        // From the pasted text the stage becomes Virginia scoring with 6 targets, the sixth having
        // scoring type 2. No-shoots are set and the whole pasted text is kept as the briefing.
        assertEquals(Stage.ScoreType.ScoreType_Virginia, stage.scoreType);
        assertEquals(6, stage.targets.size());
        assertEquals(2, stage.targets.get(5).scoringType);
        assertTrue(stage.tieBreak);
        assertEquals(text, stage.resultsKey);

        // A second paste is made and then discarded: leaving with Back keeps the in-memory stage
        // at the first briefing's values.
        list.openStageEditor(0); // another briefing pasted into the stored stage, left unsaved
        editor = next(list, ActivityModifyStageUSPSAPistol.class);
        ((ClipboardManager) editor.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("briefing", "Fixed time. 2 targets, 4 rounds."));
        editor.onPasteBriefing(null);
        confirm();
        editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        stage = AppState.currentMatch.getStages().get(0);
        assertEquals(Stage.ScoreType.ScoreType_Virginia, stage.scoreType);
        assertEquals(6, stage.targets.size());
        assertEquals(text, stage.resultsKey);
    }

    @Test
    public void fixedStageWithItsTargetCountTypedAgainIsUnchanged() throws Exception {
        ActivityStageList list = openStageList();
        list.findViewById(R.id.addStage).performClick();
        ActivityModifyStageUSPSAPistol editor = next(list, ActivityModifyStageUSPSAPistol.class);
        // A Fixed stage with 3 targets is saved, then reopened in the editor.
        editor.setScoreType(Stage.ScoreType.ScoreType_Fixed);
        type(editor, R.id.edit_stage_targets, "3");
        editor.findViewById(R.id.save_stage).performClick();
        list.openStageEditor(0);
        editor = next(list, ActivityModifyStageUSPSAPistol.class);
        // Clearing and retyping the same count leaves no unsaved change, so the check compares
        // values and not edit events.
        type(editor, R.id.edit_stage_targets, "");
        type(editor, R.id.edit_stage_targets, "3");
        assertFalse(editor.hasUnsavedChanges()); // leaves without a prompt
    }

    @Test
    public void targetEditorsReturnTheirTargetsToTheStageEditor() throws Exception {
        // A match-level custom target and a one-entry roster are stored before the cases run; each
        // case reuses the same match.
        StageScore matchTarget = new StageScore();
        matchTarget.label = "Popper";
        matchTarget.scoringType = 3;
        match.customTargets.add(matchTarget);
        AppState.saveRosters(match.id, new java.util.ArrayList<>(Arrays.asList("A")));
        // Each row holds the match type, the stage editor button that opens target editing, and
        // the target editor class expected.
        Object[][] cases = {
                {Match.MatchType.USPSA_Pistol, R.id.edit_stage_edit_targets, ActivityModifyTargets.class},
                {Match.MatchType.USPSA_Pistol, R.id.edit_stage_edit_targets, ActivityModifyTargets2.class},
                {Match.MatchType.NRA, R.id.edit_stage_targets, ActivityModifyTargetsPoints.class},
                {Match.MatchType.Time_Plus_Points, R.id.edit_stage_targets, ActivityModifyTargetsUpl.class},
                {Match.MatchType.PRS, R.id.edit_stage_targets, ActivityModifyTargetsPrs.class},
                {Match.MatchType.ICORE, R.id.edit_stage_edit_targets, ActivityModifyTargetsIcore.class},
        };
        for (Object[] c : cases) {
            match.type = (Match.MatchType) c[0];
            match.nameFormat = match.type == Match.MatchType.Time_Plus_Points ? "upl" : "";
            match.getStages().clear();
            ActivityStageList list = openStageList();
            list.findViewById(R.id.addStage).performClick();
            // The editor class is read from the Intent because the cases do not list it.
            StageEditActivity editor = next(list, null);
            // Only Comstock2 scoring opens the second USPSA target editor.
            if (c[2] == ActivityModifyTargets2.class) ((ActivityModifyStageUSPSAPistol) editor).setScoreType(Stage.ScoreType.ScoreType_Comstock2);
            // For some types edit_stage_targets is a button rather than a text field; it is typed
            // into only when it is a text field.
            if (editor.findViewById(R.id.edit_stage_targets) instanceof EditText) type(editor, R.id.edit_stage_targets, "2");
            editor.findViewById((Integer) c[1]).performClick();
            // Peeked, not taken, so the same Intent can be used later to hand results back to the
            // stage editor.
            Intent opened = shadowOf(editor).peekNextStartedActivity();
            @SuppressWarnings("unchecked")
            Activity targetsEditor = next(editor, (Class<Activity>) c[2]);
            try {
                targetsEditor.getClass().getMethod("onAddTargetClick", View.class).invoke(targetsEditor, (View) null);
            } catch (NoSuchMethodException e) { // takes its count from the stage editor
            }
            // For these three editors a second target is added, then the first is deleted by long
            // press and confirm. The remaining row is renumbered to 1, or "Target 1", and the rows
            // stay at one header plus one per target.
            if (targetsEditor instanceof ActivityModifyTargetsPoints || targetsEditor instanceof ActivityModifyTargetsPrs || targetsEditor instanceof ActivityModifyTargets2) {
                targetsEditor.getClass().getMethod("onAddTargetClick", View.class).invoke(targetsEditor, (View) null);
                ViewGroup rows = targetsEditor.findViewById(R.id.list); // the header row, then a row a target
                ((ViewGroup) rows.getChildAt(1)).getChildAt(0).performLongClick(); // deletes the first target
                confirm();
                assertEquals(targetsEditor instanceof ActivityModifyTargets2 ? "Target 1" : "1", ((TextView) ((ViewGroup) rows.getChildAt(1)).getChildAt(0)).getText().toString());
                assertEquals(((java.util.List<?>) ReflectionHelpers.getField(targetsEditor, "targets")).size() + 1, rows.getChildCount());
            }
            // The fourth cell of the last row opens the zone editor. A zone is added there and
            // Back is pressed. That result is handed back to the target editor through the peeked
            // Intent.
            if (targetsEditor instanceof ActivityModifyTargetsPoints) { // a target's scoring zones
                ViewGroup rows = targetsEditor.findViewById(R.id.list);
                ((ViewGroup) rows.getChildAt(rows.getChildCount() - 1)).getChildAt(3).performClick();
                Intent zones = shadowOf(targetsEditor).peekNextStartedActivity();
                ActivityModifyTargetDescs descs = next(targetsEditor, ActivityModifyTargetDescs.class);
                descs.onAddFieldClick(null);
                descs.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                shadowOf(targetsEditor).receiveResult(zones, Activity.RESULT_OK, shadowOf(descs).getResultIntent());
            }
            // The target count is read from the editor's private targets list before Back sends it
            // to the stage editor.
            int count = ((java.util.List<?>) ReflectionHelpers.getField(targetsEditor, "targets")).size();
            assertTrue(count > 0);
            targetsEditor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            shadowOf(editor).receiveResult(opened, Activity.RESULT_CANCELED, null); // a result without data keeps the targets
            // After the empty cancel, the real result carries the edited targets into the stage
            // editor.
            shadowOf(editor).receiveResult(opened, Activity.RESULT_OK, shadowOf(targetsEditor).getResultIntent());
            editor.findViewById(R.id.save_stage).performClick();
            ShadowLooper.idleMainLooper();
            Stage saved = reload(match.id).getStages().get(0);
            // NRA stages keep these targets in secondaryTargets; the other types keep them in
            // targets.
            java.util.List<StageScore> stored = match.type == Match.MatchType.NRA ? saved.secondaryTargets : saved.targets;
            assertEquals(c[2] + "", count, stored.size());
            if (match.type == Match.MatchType.NRA) assertEquals("10", stored.get(count - 1).items.get(0).name);
        }
    }

    @Test
    public void penaltiesAndBonusesForTheMatchAndEachStage() throws Exception {
        // A Time_Plus match is used so that the sport's default penalties appear in the list.
        match.type = Match.MatchType.Time_Plus;
        ActivityStageList list = openStageList();
        list.findViewById(R.id.editPenalties).performClick();
        ActivityModifyBonusPenalties penalties = next(list, ActivityModifyBonusPenalties.class);
        // Rows are the header with its select-all box, one row per penalty, and the add button
        // last. The second-to-last row is therefore the newest penalty.
        ViewGroup rows = penalties.findViewById(R.id.list);
        ViewGroup firstDefault = (ViewGroup) rows.getChildAt(1); // the sport's penalties start unchecked, under the header
        String defaultName = ((EditText) firstDefault.getChildAt(1)).getText().toString();
        assertEquals("Paper FTN", defaultName);
        CheckBox all = (CheckBox) ((ViewGroup) rows.getChildAt(0)).getChildAt(0);
        all.performClick(); // the header's box selects every row, then none
        assertTrue(((CheckBox) ((ViewGroup) rows.getChildAt(rows.getChildCount() - 2)).getChildAt(0)).isChecked());
        all.performClick();
        ((CheckBox) firstDefault.getChildAt(0)).setChecked(true);
        rows.getChildAt(rows.getChildCount() - 1).performClick(); // the add button under the rows
        ViewGroup added = (ViewGroup) rows.getChildAt(rows.getChildCount() - 2);
        ((EditText) added.getChildAt(1)).setText("Hat off");
        penalties.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Match stored = reload(match.id);
        assertEquals(2, stored.penalties.size());
        assertEquals(defaultName, stored.penalties.get(0).name);
        assertEquals("Hat off", stored.penalties.get(1).name);
        // Clears the shared sport lists before initialize reloads them, so the checks see only
        // what was just stored.
        app.base.SportData.timePlusPenalties.clear();
        app.base.SportData.timePlusBonuses.clear();
        app.base.SportData.initialize(penalties); // the sport's list as the next start reads it
        assertEquals(defaultName, app.base.SportData.timePlusPenalties.get(0).name);
        assertEquals("Hat off", app.base.SportData.timePlusPenalties.get(app.base.SportData.timePlusPenalties.size() - 1).name);

        list.findViewById(R.id.addStage).performClick();
        ActivityModifyStageTimePlus editor = next(list, ActivityModifyStageTimePlus.class);
        ViewGroup checks = editor.findViewById(R.id.edit_stage_penalties_list);
        // The stage editor shows one box per match penalty. Unchecking the second stores index 1
        // in excludedTargets.
        assertEquals(2, checks.getChildCount());
        ((CheckBox) checks.getChildAt(1)).setChecked(false);
        editor.findViewById(R.id.save_stage).performClick();
        assertEquals(java.util.Collections.singleton(1), reload(match.id).getStages().get(0).excludedTargets);
    }

    @Test
    public void classifierFromASimilarMatchBecomesANewStage() throws Exception {
        // A library match of the same type and name format, holding one classifier stage named
        // "99-11".
        Match library = new Match();
        library.id = StringUtils.newUuid();
        library.name = "Classifier library";
        library.type = match.type;
        library.nameFormat = match.nameFormat;
        library.library = true;
        Stage classifier = stage("Pairs", 1);
        classifier.customNameEnabled = true;
        classifier.customName = "99-11";
        library.getStages().add(classifier);
        AppState.setCurrentMatch(library, false, RuntimeEnvironment.getApplication().getSharedPreferences("applicationPREFS", 0));

        ActivityStageList list = openStageList();
        assertEquals(View.VISIBLE, list.findViewById(R.id.addClassifier).getVisibility());
        list.findViewById(R.id.addClassifier).performClick();
        Intent opened = shadowOf(list).peekNextStartedActivity();
        ActivityClassifierList classifiers = next(list, ActivityClassifierList.class);
        ListView rows = classifiers.findViewById(R.id.list);
        // Row 3 is the library's classifier, after the built-in ones; the test checks that the
        // first built-in is "H-01" with 3 targets.
        assertEquals(4, rows.getAdapter().getCount()); // the built-in classifiers, then the similar match's
        Stage builtIn = (Stage) rows.getAdapter().getItem(0);
        assertEquals("H-01", builtIn.customName);
        assertEquals(3, builtIn.targets.size());
        rows.performItemClick(null, 3, 0);
        // Handing back the picked classifier adds it to the match as a stage with a key of its
        // own.
        shadowOf(list).receiveResult(opened, Activity.RESULT_OK, shadowOf(classifiers).getResultIntent());
        Stage added = reload(match.id).getStages().get(0);
        assertEquals("99-11", added.customName);
        assertFalse(classifier.key.equals(added.key));
    }

    @Test
    public void chronoStageIsAddedAndOpensInTheChronoEditor() throws Exception {
        // With a "chrono" entry in scoreEntries, the list's addChrono button opens the chrono
        // editor.
        match.scoreEntries.put("chrono", new java.util.TreeSet<>());
        ActivityStageList list = openStageList();
        list.findViewById(R.id.addChrono).performClick();
        ActivityModifyStageChrono editor = next(list, ActivityModifyStageChrono.class);
        editor.findViewById(R.id.save_stage).performClick();
        assertEquals(Stage.ScoreType.ScoreType_Chrono, reload(match.id).getStages().get(0).scoreType);
        // Reopening the saved Chrono stage opens the chrono editor again.
        list.openStageEditor(0);
        next(list, ActivityModifyStageChrono.class);
    }

    @Test
    public void briefingPageShowsTheEditedStage() throws Exception {
        ActivityStageList list = openStageList();
        list.findViewById(R.id.addStage).performClick();
        ActivityModifyStageUSPSAPistol editor = next(list, ActivityModifyStageUSPSAPistol.class);
        type(editor, R.id.edit_stage_name, "El Presidente");
        type(editor, R.id.edit_stage_briefing, "Turn and draw on the buzzer");
        android.view.Menu menu = ((androidx.appcompat.widget.Toolbar) editor.findViewById(R.id.toolbar)).getMenu();
        ((MenuBuilder) menu).performItemAction(menu.getItem(0), 0); // Briefing
        ActivityStageBriefing briefing = next(editor, ActivityStageBriefing.class);
        // Opening the briefing first writes the page to StageBriefing.html in the temp folder,
        // holding the unsaved name and briefing text.
        String page = app.util.IoUtils.readFile(AppState.tempDir + "/StageBriefing.html");
        assertTrue(page, page.contains("El Presidente") && page.contains("Turn and draw on the buzzer"));
        menu = ((androidx.appcompat.widget.Toolbar) briefing.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (briefing.getString(R.string.results_list_share_results).equals(String.valueOf(menu.getItem(i).getTitle()))) {
                ((MenuBuilder) menu).performItemAction(menu.getItem(i), 0);
            }
        }
        // Share starts a chooser whose EXTRA_INTENT is the share Intent. That Intent must carry a
        // stream.
        Intent share = shadowOf(briefing).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void stagePictureIsCroppedIntoTheMatchFolderAndRemoved() throws Exception {
        ActivityStageList list = openStageList();
        list.findViewById(R.id.addStage).performClick();
        ActivityModifyStageUSPSAPistol editor = next(list, ActivityModifyStageUSPSAPistol.class);
        // Registers an app for ACTION_GET_CONTENT so the picker Intent resolves. Choice 1 in the
        // dialog then starts that picker.
        android.content.pm.ResolveInfo gallery = new android.content.pm.ResolveInfo(); // the device's picker app
        gallery.activityInfo = new android.content.pm.ActivityInfo();
        gallery.activityInfo.packageName = "com.example.gallery";
        shadowOf(editor.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"), gallery);
        editor.onStagePictureSelect(null);
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(null, 1, 1); // an image
        Intent picker = shadowOf(editor).getNextStartedActivity();
        File picked = new File(AppState.tempDir, "picked.png");
        // Writes a 4x4 PNG and returns its file Uri as the picked image; the editor then starts
        // the crop screen.
        android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, new java.io.FileOutputStream(picked));
        shadowOf(editor).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadowOf(editor).getNextStartedActivity();
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes the image to the crop screen's output Uri, as a finished crop would, before
        // returning that Uri.
        java.nio.file.Files.copy(picked.toPath(), new File(cropped.getPath()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        shadowOf(editor).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));
        editor.findViewById(R.id.save_stage).performClick();
        Stage stage = reload(match.id).getStages().get(0);
        // The saved pdfPath is relative to the match folder and names a non-empty file.
        assertTrue(new File(AppState.matchFolder(match.id), stage.pdfPath).length() > 0);
        list = openStageList(); // the match now has a stage: Build stages offers its briefing, with the picture
        android.view.Menu menu = ((androidx.appcompat.widget.Toolbar) list.findViewById(R.id.toolbar)).getMenu();
        MenuItemImpl briefingItem = null;
        for (int i = 0; i < menu.size(); i++) {
            if (list.getString(R.string.scores_squad_list_briefing).equals(String.valueOf(menu.getItem(i).getTitle()))) briefingItem = (MenuItemImpl) menu.getItem(i);
        }
        assertNotNull("no Briefing item", briefingItem);
        briefingItem.invoke();
        next(list, ActivityStageBriefing.class);
        // The list's Briefing page now includes the stage picture as an img tag.
        assertTrue(app.util.IoUtils.readFile(AppState.tempDir + "/StageBriefing.html").contains("<img"));
        list.openStageEditor(0);
        editor = next(list, ActivityModifyStageUSPSAPistol.class);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.edit_stage_image_frame).getVisibility());
        // The image frame is shown for a stage with a picture. Deleting it and saving clears
        // pdfPath.
        editor.onStagePictureDelete(null);
        editor.findViewById(R.id.save_stage).performClick();
        assertEquals(null, reload(match.id).getStages().get(0).pdfPath);
    }
}
