/*
 * Robolectric tests that drive the shooter screens the way a user would, starting from a
 * three-shooter USPSA match that setUp builds and makes the current match. Each test opens screens
 * from the home activity or builds them from an intent, then types, clicks, picks menu items and
 * answers dialogs. It then checks what was stored by loading the match again by its id. Most
 * helpers idle the main looper after an action, so that posted work, started activities and shown
 * dialogs exist before the next step reads them. The tests also share AppState statics such as the
 * current match, locked squads and the temp directory, and screens started earlier in a test are
 * still used by its later steps.
 */
package com.alvatec.ixvolia.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.test.platform.app.InstrumentationRegistry;

import com.alvatec.ixvolia.*;
import com.android.colorpicker.ColorPickerSwatch;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import app.base.AppState;
import app.base.SportData;
import app.model.Match;
import app.model.Shooter;
import app.model.Stage;
import app.res.ArrayIds;
import com.alvatec.ixvolia.R;
import app.res.ViewIds;
import app.upload.IxvoliaClient;
import app.util.StringUtils;
import standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The shooter jobs from the home screen on a USPSA match of three shooters, checked in the reloaded match. */
@RunWith(RobolectricTestRunner.class)
public class ShooterJobsTest {
    /**
     * The match built in setUp; tests take its id for reloads and its shooter objects for adapter
     * indexes and keys, while the screens work on AppState.currentMatch.
     */
    Match match;

    /**
     * Builds a shooter with a fresh random custom key; the division argument goes into name, which
     * is where the tests later read a shooter's division text back.
     */
    static Shooter shooter(int order, String first, String last, String id, int squad, String division) {
        Shooter s = new Shooter(order);
        s.firstName = first;
        s.lastName = last;
        s.memberId = id;
        s.squad = squad;
        s.name = division;
        s.customKey = StringUtils.newUuid();
        // computeKey runs after every field above is set, including the custom key, so the key
        // reflects the finished shooter.
        s.computeKey();
        return s;
    }

    @Before
    public void setUp() throws Exception {
        match = new Match();
        // A fresh id per run, so reload reads only what this test's match saved under that id.
        match.id = StringUtils.newUuid();
        match.name = "Club Match";
        match.type = Match.MatchType.USPSA_Pistol;
        match.nameFormat = "uspsa";
        match.divisions.addAll(Arrays.asList("Open", "Limited"));
        match.classes.addAll(Arrays.asList("A", "B", "U"));
        match.categories.addAll(Arrays.asList("Lady", "Senior"));
        match.checkins.add("Paid");
        Context context = RuntimeEnvironment.getApplication();
        // The power factors come from the hitfactor.json template, and every shooter's division
        // field is then given its "MAJOR" entry.
        match.powerFactors = AppState.loadTemplate("hitfactor.json", context).powerFactors; // as a match made from it
        match.shooters.add(shooter(0, "Ann", "Archer", "A100", 1, "Open"));
        match.shooters.add(shooter(1, "Bob", "Baker", "A200", 1, "Limited"));
        match.shooters.add(shooter(2, "Cid", "Cole", "A300", 2, "Open"));
        // The division field holds a power-factor entry, not the division name; the edit test
        // reads its key back and expects "MINOR" after the change.
        for (Shooter s : match.shooters) s.division = match.powerFactors.get("MAJOR");
        // Cid's key is recomputed without a custom key; the CSV test expects its A300 row to
        // update this shooter, giving "1 updated", instead of adding a sixth.
        match.shooters.get(2).customKey = null; // as a shooter imported from a registration CSV
        match.shooters.get(2).computeKey();
        // The same "applicationPREFS" file is used again when the scoring test turns on
        // move-to-squad.
        AppState.setCurrentMatch(match, true, context.getSharedPreferences("applicationPREFS", Context.MODE_PRIVATE));
    }

    /**
     * Loads into a new Match, so assertions see only what reached storage and not the in-memory
     * objects the screens edited.
     */
    static Match reload(String id) throws Exception {
        Match loaded = new Match();
        AppState.loadMatch(loaded, id);
        return loaded;
    }

    /**
     * Builds whatever the package's launch intent names and runs it through create, start and
     * resume; the cast requires the launcher to be ActivityMatch.
     */
    static ActivityMatch home() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(ActivityMatch.class, launch).setup().get();
    }

    /**
     * Idles first so that a start posted by the click is recorded, then consumes the next started
     * intent, checks its target class and builds the new screen from that same intent so its
     * extras arrive. Each call consumes one intent, so two calls read two different starts.
     */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static ActivityShooterList openShooterList() {
        ActivityMatch home = home();
        home.findViewById(R.id.editShooters).performClick();
        return next(home, ActivityShooterList.class);
    }

    static ActivitySync openSync() {
        ActivityMatch home = home();
        home.findViewById(R.id.sync).performClick();
        return next(home, ActivitySync.class);
    }

    /**
     * Sets the text without key events; it is also used on the *_spinner ids, so those views must
     * be TextView subclasses or the cast throws.
     */
    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search that checks the root before its children and returns the first view of
     * the given type, or null if there is none; for a view that is not a group, the loop never
     * runs.
     */
    static View find(View root, Class<?> type) {
        if (type.isInstance(root)) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Joins the text of every TextView in depth-first order, one per line; for a TextView "A"
     * followed by a TextView "B" the result is "A\nB\n", so split("\n")[0] gives the first text
     * shown.
     */
    static String allText(View root) {
        String text = root instanceof TextView ? ((TextView) root).getText() + "\n" : "";
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            text += allText(((ViewGroup) root).getChildAt(i));
        }
        return text;
    }

    /** Clicks the views showing the text: check boxes, radio buttons. */
    static void click(View root, String text) {
        // Every view whose text matches exactly is clicked, not just the first one, and the looper
        // is idled after each subtree so that click handlers finish.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) root.performClick();
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            click(((ViewGroup) root).getChildAt(i), text);
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns the most recently shown dialog, which can still be an earlier one or null if nothing
     * new was shown; the import test polls until it is non-null.
     */
    static Dialog dialog() {
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    static void clickItem(View root, int position) {
        // Clicks by adapter position in the first ListView found under the root.
        shadowOf((ListView) find(root, ListView.class)).performItemClick(position);
        ShadowLooper.idleMainLooper();
    }

    static void clickYes(Dialog dialog) {
        // button1 is the positive button of an AlertDialog, so this answers yes.
        dialog.findViewById(android.R.id.button1).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Finds the toolbar item whose title equals the string resource and fires it through
     * MenuBuilder; the test fails if no title matches.
     */
    static void clickMenu(Activity a, int title) {
        ShadowLooper.idleMainLooper();
        Menu menu = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(a.getString(title))) {
                ((MenuBuilder) menu).performItemAction(menu.getItem(i), 0);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        fail("no menu item " + a.getString(title));
    }

    /**
     * Checks each shooter's row at its index in the adapter's current, possibly filtered, list,
     * then fires the action on the private action mode read by reflection. A shooter missing from
     * that list gives index -1, so the filter must be cleared first.
     */
    static void bulk(ActivityShooterList.ShooterListAdapter adapter, int action, Shooter... shooters) {
        for (Shooter s : shooters) adapter.setItemChecked(adapter.shooters.indexOf(s), true);
        adapter.onActionItemClicked(ReflectionHelpers.getField(adapter, "actionMode"), new RoboMenuItem(action));
    }

    @Test
    public void shooterListSearchBulkEditsAndPages() throws Exception {
        ActivityShooterList list = openShooterList();
        ActivityShooterList.ShooterListAdapter adapter = list.shooterAdapter;
        // Filtering runs asynchronously, so the looper is idled before the count is read; only Cid
        // Cole matches "cole".
        adapter.getFilter().filter("cole");
        ShadowLooper.idleMainLooper();
        assertEquals(1, adapter.shooters.size());
        // Clearing the filter restores all three rows, so the bulk edits below find every shooter
        // by index.
        adapter.getFilter().filter("");
        ShadowLooper.idleMainLooper();
        assertEquals(3, adapter.shooters.size());

        bulk(adapter, ViewIds.menu_squad, match.shooters.get(0), match.shooters.get(1));
        // Picks the second squad entry, which is squad 2, as the reloaded squads confirm for Ann
        // and Bob.
        clickItem(dialog().getWindow().getDecorView(), 1);
        bulk(adapter, ViewIds.menu_division, match.shooters.get(0));
        click(dialog().getWindow().getDecorView(), "Limited");
        // A deleted shooter stays in the saved list at index 2 with its deleted flag set, as the
        // reload below checks.
        bulk(adapter, ViewIds.menu_delete, match.shooters.get(2));
        clickYes(dialog());
        Match loaded = reload(match.id);
        assertEquals(2, loaded.shooters.get(0).squad);
        assertEquals(2, loaded.shooters.get(1).squad);
        assertEquals("Limited", loaded.shooters.get(0).name);
        assertNull("no RO code", loaded.shooters.get(0).registration);
        assertTrue(loaded.shooters.get(2).deleted);

        // squad 1 locked for this device, then the print, breakdown and progress pages
        clickMenu(list, R.string.shooter_list_squads);
        // Picking the first squad entry locks one squad for this device.
        clickItem(dialog().getWindow().getDecorView(), 0);
        assertEquals(1, AppState.readLockedSquads(match.id).size());
        // Each menu item must start its own page; next fails if a different screen is started.
        clickMenu(list, R.string.results_list_print);
        next(list, ActivitySquadList.class);
        clickMenu(list, R.string.match_breakdown);
        next(list, ActivityMatchBreakdown.class);
        clickMenu(list, R.string.results_list_match_progress);
        next(list, ActivityMatchProgress.class);
    }

    @Test
    public void addShooterSaveAndAddAnotherWithHistorySuggestions() throws Exception {
        ActivityShooterList list = openShooterList();
        // The add button on the list opens an empty shooter form.
        list.findViewById(R.id.addShooter).performClick();
        ActivityModifyShooter add = next(list, ActivityModifyShooter.class);
        type(add, R.id.shooter_last_name, "Dunn");
        type(add, R.id.shooter_id_number, "A400");
        // Saving without a first name keeps the form open and adds no shooter.
        add.onSaveClick(null);
        assertEquals("no first name: not saved", 3, AppState.currentMatch.shooters.size());
        assertFalse(add.isFinishing());

        type(add, R.id.shooter_first_name, "Dee");
        type(add, R.id.shooter_division_spinner, "Limited");
        // Save-and-add-another saves, finishes with result code 10, and the test passes that
        // result back to the list, which then opens a second form.
        add.onSaveAddAnotherClick(null);
        assertTrue(add.isFinishing());
        assertEquals("Dee", reload(match.id).shooters.get(3).firstName);
        assertEquals(10, shadowOf(add).getResultCode());
        list.onActivityResult(0, 10, shadowOf(add).getResultIntent());
        ActivityModifyShooter another = next(list, ActivityModifyShooter.class);

        // the history is read back from its file, as on the next start, and offers Dee
        ((Map<?, ?>) ReflectionHelpers.getStaticField(SportData.class, "competitors")).clear();
        // Typing "Du" and clicking the first TextView in the last-name suggestions fills first
        // name, id and division from Dee's record in the history.
        type(another, R.id.shooter_last_name, "Du");
        find(another.findViewById(R.id.lastNameAC), TextView.class).performClick();
        assertEquals("Dee", text(another, R.id.shooter_first_name));
        assertEquals("A400", text(another, R.id.shooter_id_number));
        assertEquals("Limited", text(another, R.id.shooter_division_spinner));
    }

    @Test
    public void editShooterSurvivesReload() throws Exception {
        // A Comstock stage is attached and saved so the stage and squad scoring screens used at
        // the end of this test have an entry to list.
        Stage stage = new Stage();
        stage.key = StringUtils.newUuid();
        stage.name = "Stage 1";
        stage.number = 1;
        stage.scoreType = Stage.ScoreType.ScoreType_Comstock;
        stage.attach(match);
        match.getStages().add(stage);
        AppState.saveCurrentDefinition();
        // With the NFC feature on, the screens enable foreground dispatch, which tap checks before
        // delivering a tag.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ActivityShooterList list = openShooterList();
        // The position is Bob's index in the adapter list, not in the match.
        list.onItemClick(null, null, list.shooterAdapter.shooters.indexOf(match.shooters.get(1)), 0);
        ActivityModifyShooter edit = next(list, ActivityModifyShooter.class);
        assertEquals("Bob", text(edit, R.id.shooter_first_name));
        assertEquals("Limited", text(edit, R.id.shooter_division_spinner));
        // tryLeave returns false when nothing has been edited, so no unsaved-changes prompt is
        // shown.
        assertFalse("nothing changed yet: no unsaved-changes prompt", edit.tryLeave());
        type(edit, R.id.shooter_first_name, "Robert");
        type(edit, R.id.shooter_email, "bob@example.org");
        type(edit, R.id.shooter_country, "SE");
        type(edit, R.id.shooter_state, "AB");
        type(edit, R.id.shooter_team, "Blue");
        type(edit, R.id.shooter_alias, "Quickdraw");
        type(edit, R.id.shooter_EZWin_num_spinner, "42");
        type(edit, R.id.shooter_squad_spinner, "2");
        type(edit, R.id.shooter_division_spinner, "Open");
        type(edit, R.id.shooter_power_factor_spinner, "MINOR");
        type(edit, R.id.shooter_class_spinner, "B");
        // Category and check-in are check boxes found by their text inside their layouts.
        click(edit.findViewById(R.id.categoryLayout), "Senior");
        click(edit.findViewById(R.id.checkinsLayout), "Paid");
        ((CheckBox) edit.findViewById(R.id.shooter_dq_spinner)).setChecked(true);
        type(edit, R.id.dqDetails, "10.4.1");
        // Tag.createMockTag is a hidden static method, so it is called by reflection; the tag id
        // is the two bytes 0x0A 0x1B with no technologies.
        Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                ClassParameter.from(byte[].class, new byte[]{0x0A, 0x1B}), ClassParameter.from(int[].class, new int[0]),
                ClassParameter.from(Bundle[].class, new Bundle[0]), ClassParameter.from(long.class, 0L));
        Intent tapped = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
        // Delivering the tag to the open form binds it to the shooter before save.
        edit.onNewIntent(tapped);
        edit.onSaveClick(null);
        assertTrue(edit.isFinishing());

        Match loaded = reload(match.id);
        // Finds the shooter by the key of the current match's second entry, because the edits
        // above may have changed Bob's key.
        Shooter back = loaded.findShooter(AppState.currentMatch.shooters.get(1).getKey());
        // The joined fields show where each form field is stored: team goes into divisionName,
        // alias into altName, the EZWin number into place, and the DQ details into group.
        assertEquals("Robert Baker bob@example.org SE AB Blue Quickdraw 42 2 Open MINOR B 10.4.1", String.join(" ",
                back.firstName, back.lastName, back.email, back.country, back.state, back.divisionName, back.altName,
                "" + back.place, "" + back.squad, back.name, back.division.key, back.classification, back.group));
        assertTrue(back.isInCategory("Senior") && back.hasTag("Paid") && back.disqualifiedFlag);
        // The tag id bytes 0x0A, 0x1B are stored as hex text; the value is upper-cased before
        // comparing, so "0a1b" also passes.
        assertEquals("0A1B", back.properties.get("nfc_id").value.toUpperCase());
        // Moving Bob to Open leaves the match's division list and its order unchanged.
        assertEquals(Arrays.asList("Open", "Limited"), new ArrayList<>(loaded.divisions));
        // the tag opens its shooter on the list, back in front, on the home screen and on a stage's squads
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(list);
        tap(list, tag);
        assertEquals("Robert", text(next(list, ActivityModifyShooter.class), R.id.shooter_first_name));
        ActivityMatch home = home();
        tap(home, tag);
        // On the home screen the tag opens a dialog whose first text is the shooter's label;
        // picking its first entry starts a screen with the shooter's key as the "shooterID" extra.
        assertEquals(back.buildLabel(loaded.type, loaded.nameFormat), allText(dialog().getWindow().getDecorView()).split("\n")[0]);
        clickItem(dialog().getWindow().getDecorView(), 0);
        assertEquals(back.getKey(), shadowOf(home).getNextStartedActivity().getStringExtra("shooterID"));
        home.findViewById(R.id.enterScores).performClick();
        ActivityScoresStagesList stages = next(home, ActivityScoresStagesList.class);
        // Opening the first stage leads to its squad list, where the tag must also resolve to the
        // same shooter key.
        clickItem(stages.findViewById(R.id.list), 0);
        ActivityScoresSquadsList squads = next(stages, ActivityScoresSquadsList.class);
        tap(squads, tag);
        assertEquals(back.getKey(), shadowOf(squads).getNextStartedActivity().getStringExtra("shooterID"));

        // Replacing the current match and rerunning the application's onCreate loads the match
        // again as after a restart.
        AppState.currentMatch = new Match(); // after a restart the DQ is among the notifications
        RuntimeEnvironment.getApplication().onCreate();
        home = home();
        ((View) home.findViewById(R.id.notificationsSubtitle).getParent()).performClick();
        ListView notes = next(home, ActivityNotifications.class).findViewById(R.id.list);
        // The first notification is the DQ entry, with a label built from the shooter's data.
        assertEquals("DQ Added: Bob, Baker (L/MAJOR)", ((app.model.MatchNotification) notes.getAdapter().getItem(0)).label);
    }

    /** The tag held to the phone: the system adds it to the PendingIntent that the screen gave foreground dispatch. */
    static void tap(Activity screen, Tag tag) throws Exception {
        // Takes the shadow of the default NFC adapter and asserts that this screen is the one that
        // enabled foreground dispatch.
        ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(screen));
        assertSame(screen, nfc.getEnabledActivity());
        // Sends the stored PendingIntent with the tag filled in, as the system would. That start
        // is recorded on the screen, and the test checks it targets the screen's own class before
        // handing it to onNewIntent.
        nfc.getIntent().send(screen, 0, new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        Intent delivered = shadowOf(screen).getNextStartedActivity();
        assertEquals(screen.getClass().getName(), delivered.getComponent().getClassName());
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(screen, delivered);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void editIntoDuplicateMergesShooters() throws Exception {
        // Gus has no custom key and is a walk-on; giving Cid the member id A700 makes Cid a
        // duplicate of Gus.
        Shooter gus = shooter(3, "Gus", "Grant", "A700", 2, "Open");
        gus.customKey = null;
        gus.walk = true;
        gus.computeKey();
        AppState.currentMatch.shooters.add(gus);
        AppState.saveCurrentDefinition();
        ActivityShooterList list = openShooterList();
        list.editShooter(2);
        ActivityModifyShooter edit = next(list, ActivityModifyShooter.class);
        type(edit, R.id.shooter_id_number, "A700");
        // Saving into a duplicate id asks for confirmation; answering yes merges the two shooters.
        edit.onSaveClick(null);
        clickYes(dialog());
        assertTrue(edit.isFinishing());
        Match loaded = reload(match.id);
        // After the merge four shooters become three: Cid keeps his place and first name with the
        // new id, and Gus is kept among Cid's duplicates.
        assertEquals(3, loaded.shooters.size());
        Shooter merged = loaded.shooters.get(2);
        assertEquals("Cid A700", merged.firstName + " " + merged.memberId);
        assertEquals("Gus", merged.duplicates.first().firstName);
    }

    /**
     * Each row of a modify screen's list is a LinearLayout whose first child is the EditText
     * holding the entry's name.
     */
    static LinearLayout row(Activity a, int index) {
        return (LinearLayout) ((LinearLayout) a.findViewById(R.id.list)).getChildAt(index);
    }

    /**
     * Opens the popup from the more button and clicks a position in its list; positions 0 to 3
     * open divisions, classes, categories and check-ins.
     */
    static <T extends Activity> T more(ActivityShooterList list, int position, Class<T> type) {
        list.findViewById(R.id.editMore).performClick();
        ShadowLooper.idleMainLooper();
        clickItem(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), position);
        return next(list, type);
    }

    /**
     * Pausing the screen is what stores its edits, as the single reload below shows for all four
     * screens.
     */
    static void leave(Activity a) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
    }

    @Test
    public void matchWideAttributes() throws Exception {
        ActivityShooterList list = openShooterList();
        ActivityModifyDivisions divisions = more(list, 0, ActivityModifyDivisions.class);
        // The new row lands at index 2 after Open and Limited; blanking Open removes it, which
        // gives [Limited, Revolver].
        divisions.onAddNew(null);
        ((EditText) row(divisions, 2).getChildAt(0)).setText("Revolver");
        ((EditText) row(divisions, 0).getChildAt(0)).setText("");
        leave(divisions);
        ActivityModifyClasses classes = more(list, 1, ActivityModifyClasses.class);
        classes.onAddNew(null);
        ((EditText) row(classes, 3).getChildAt(0)).setText("M");
        leave(classes);
        ActivityModifyCategories categories = more(list, 2, ActivityModifyCategories.class);
        categories.onAddNew(null);
        ((EditText) row(categories, 2).getChildAt(0)).setText("Junior");
        leave(categories);
        ActivityModifyCheckins checkins = more(list, 3, ActivityModifyCheckins.class);
        // Clicking the first check-in row's first child opens a colour picker dialog fragment
        // tagged "picker", and the first swatch in it is clicked.
        row(checkins, 0).getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        Dialog picker = ((DialogFragment) checkins.getFragmentManager().findFragmentByTag("picker")).getDialog();
        find(picker.getWindow().getDecorView(), ColorPickerSwatch.class).performClick();
        leave(checkins);

        Match loaded = reload(match.id);
        assertEquals(Arrays.asList("Limited", "Revolver"), new ArrayList<>(loaded.divisions));
        assertEquals(Arrays.asList("A", "B", "U", "M"), new ArrayList<>(loaded.classes));
        assertEquals(Arrays.asList("Lady", "Senior", "Junior"), new ArrayList<>(loaded.categories));
        // The stored colour is six hex digits with alpha masked off; for 0xFF336699 the expected
        // text would be "336699".
        int first = checkins.getResources().getIntArray(ArrayIds.picker_colors)[0];
        assertEquals(String.format("%06X", 0xFFFFFF & first), loaded.checkinColors.get("Paid"));
    }

    @Test
    public void importAndExportShooterCsv() throws Exception {
        ActivitySync sync = openSync();
        sync.findViewById(R.id.spreadSheetImport).performClick();
        // The import button starts a file chooser; the test answers it with a CSV written to the
        // cache directory.
        Intent chooser = shadowOf(sync).getNextStartedActivity();
        File csv = new File(sync.getCacheDir(), "shooters.csv");
        // The A300 row matches Cid and updates his squad to 3 and his country to CAN; Eve and Fay
        // are new, and Eve adds a Lunch check-in and has Paid set to yes. That gives 2 imported, 1
        // updated and 5 shooters in all.
        Files.write(csv.toPath(), ("Member Number,First Name,Last Name,Email,Squad,Division,Checkins,Paid,Country\n"
                + "A300,Cid,Cole,,3,Open,,,CAN\n"
                + "A500,Eve,Evans,eve@example.org,2,Limited,Lunch,yes\n"
                + "A600,Fay,Ford,,2,Open,,\n").getBytes(StandardCharsets.UTF_8));
        shadowOf(sync).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(csv)));
        ActivityImportMatchCSV importer = next(sync, ActivityImportMatchCSV.class);
        // Waits up to 100 times 50 ms, about five seconds, for the import result dialog.
        for (int i = 0; i < 100 && dialog() == null; i++) Thread.sleep(50);
        String message = allText(dialog().getWindow().getDecorView());
        assertTrue(message, message.contains(importer.getString(R.string.csv_import_shooter_imported, "2")));
        assertTrue(message, message.contains(importer.getString(R.string.csv_import_shooter_updated, "1")));
        Match loaded = reload(match.id);
        assertEquals(5, loaded.shooters.size());
        assertEquals(3, loaded.findShooter(match.shooters.get(2).getKey()).squad);
        assertEquals("CAN", loaded.findShooter(match.shooters.get(2).getKey()).country);
        assertEquals(Arrays.asList("Paid", "Lunch"), new ArrayList<>(loaded.checkins)); // the CSV's check-in joins the match
        // Eve is at index 3 because new shooters follow the CSV's row order after the three
        // existing ones.
        Shooter eve = loaded.shooters.get(3);
        assertTrue(eve.hasTag("Lunch") && eve.hasTag("Paid"));
        ActivityShooterList list = openShooterList();
        list.onItemClick(null, null, list.shooterAdapter.shooters.indexOf(AppState.currentMatch.findShooter(eve.getKey())), 0);
        ArrayList<View> lunch = new ArrayList<>();
        // Eve's form shows the Lunch check box ticked.
        next(list, ActivityModifyShooter.class).findViewById(R.id.checkinsLayout).findViewsWithText(lunch, "Lunch", View.FIND_VIEWS_WITH_TEXT);
        assertTrue(((CheckBox) lunch.get(0)).isChecked());

        // A fresh sync screen exports; the second entry in the export dialog shares through a
        // chooser, and the file is written to the temp directory under the match's base name.
        ActivitySync export = Robolectric.buildActivity(ActivitySync.class).setup().get();
        export.onSpreadSheetExport(null);
        clickItem(dialog().getWindow().getDecorView(), 1);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(export).getNextStartedActivity().getAction());
        File shared = new File(AppState.tempDir, AppState.currentMatch.getFileBaseName() + ".csv");
        String text = new String(Files.readAllBytes(shared.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("Evans") && text.contains("eve@example.org"));
    }

    @Test
    public void squadChangesDuringScoring() throws Exception {
        Stage stage = new Stage();
        stage.key = StringUtils.newUuid();
        stage.name = "Stage 1";
        stage.number = 1;
        stage.scoreType = Stage.ScoreType.ScoreType_Comstock;
        AppState.currentMatch.getStages().add(stage);
        AppState.saveCurrentDefinition();
        // Move-to-squad and walk-in add two rows at the end of the shooter list: the second to
        // last moves a shooter here and the last adds a walk-on.
        AppState.setMoveToSquadEnabled(true, RuntimeEnvironment.getApplication().getSharedPreferences("applicationPREFS", Context.MODE_PRIVATE));
        AppState.setWalkIn(match.id, true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityScoresShootersList.class)
                .putExtra("indexStage", 0).putExtra("indexSquad", 0);
        // Stage index 0 and squad index 0 open squad 1, which holds Ann and Bob.
        ActivityScoresShootersList scores = Robolectric.buildActivity(ActivityScoresShootersList.class, intent).setup().get();
        ListView rows = scores.findViewById(R.id.list);
        int count = rows.getAdapter().getCount();

        clickItem(rows, count - 2); // move a shooter to this squad
        ActivityMoveShooterToSquad move = next(scores, ActivityMoveShooterToSquad.class);
        ListView others = move.findViewById(R.id.list);
        // Only Cid, in squad 2, is offered to move in, and after confirming he is stored in squad
        // 1.
        assertEquals(1, others.getAdapter().getCount());
        clickItem(others, 0);
        clickYes(dialog());
        assertEquals(1, reload(match.id).findShooter(match.shooters.get(2).getKey()).squad);

        clickItem(rows, count - 1); // a walk-on
        clickYes(dialog());
        ActivityModifyShooter add = next(scores, ActivityModifyShooter.class);
        // A walk-on form opened from a squad starts with that squad already filled in.
        assertEquals("1", text(add, R.id.shooter_squad_spinner));
        type(add, R.id.shooter_first_name, "Hal");
        type(add, R.id.shooter_last_name, "Hart");
        add.onSaveClick(null);
        // The walk-on is not saved until the prompt about a missing id or email is answered yes.
        assertEquals("a walk-on without id or email is asked about first", 3, AppState.currentMatch.shooters.size());
        clickYes(dialog());
        assertTrue(add.isFinishing());
        Shooter hal = reload(match.id).shooters.get(3);
        assertEquals("Hart", hal.lastName);
        assertEquals(1, hal.squad);
        assertTrue(hal.walk);

        // the same walk-on again is refused and the form stays open; the next one asks for another form
        clickItem(rows, rows.getAdapter().getCount() - 1);
        clickYes(dialog());
        ActivityModifyShooter again = next(scores, ActivityModifyShooter.class);
        type(again, R.id.shooter_first_name, "Hal");
        type(again, R.id.shooter_last_name, "Hart");
        again.onSaveAddAnotherClick(null);
        clickYes(dialog());
        assertFalse(again.isFinishing());
        type(again, R.id.shooter_first_name, "Ivy");
        again.onSaveAddAnotherClick(null);
        clickYes(dialog());
        assertTrue(again.isFinishing());
        assertEquals(10, shadowOf(again).getResultCode());
        // The rejected duplicate added no shooter, so Ivy is the fifth entry, at index 4.
        assertEquals("Ivy", reload(match.id).shooters.get(4).firstName);
    }

    @Test
    public void updateClassificationsFromTheDownload() throws Exception {
        File root = new File(RuntimeEnvironment.getApplication().getCacheDir(), "standin");
        File zip = new File(root, "files/ixvolia/ixvolia_class_update.zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("ixvolia_class_update.txt"));
            out.write(("Classifications\nDate: 2026-04-01\nid,name,expires,Open,Limited\n"
                    + "A100,Ann,0/00/00,B,C\nA200,Bob,0/00/00,A,M\n").getBytes(StandardCharsets.UTF_8));
            out.write("TY-400,Dee,0/00/00,A,B\n".getBytes(StandardCharsets.UTF_8));
        }
        // Dee is added here so that the dashed id TY-400 takes part in the update.
        match.shooters.add(shooter(3, "Dee", "Dunn", "TY-400", 2, "Open"));
        StandInServer server = new StandInServer(root, 0);
        // The service URL is read from a system property, which is cleared in finally so later
        // tests are not pointed at the stopped server.
        System.setProperty(IxvoliaClient.SERVICE_URL_SETTING, server.getUrl());
        try {
            ActivitySync sync = openSync();
            sync.findViewById(R.id.updateClassificationsButton).performClick();
            String done = sync.getString(R.string.match_sync_update_successful);
            // Polls up to about five seconds until the latest dialog shows the success text.
            for (int i = 0; i < 100 && !allText(dialog().getWindow().getDecorView()).contains(done); i++) Thread.sleep(50);
        } finally {
            System.clearProperty(IxvoliaClient.SERVICE_URL_SETTING);
            server.stop();
        }
        Match loaded = reload(match.id);
        assertEquals("B", loaded.shooters.get(0).classification);
        assertEquals("M", loaded.shooters.get(1).classification);
        // Cid has no row in the download, so his class stays blank.
        assertTrue("not in the list: no class", StringUtils.isBlank(loaded.shooters.get(2).classification));
        assertEquals("a member id with a dash", "A", loaded.shooters.get(3).classification);
    }
}
