package com.alvatec.ixvolia.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.view.Menu;
import android.view.MenuItem;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import com.alvatec.ixvolia.ActivityMatchBreakdown;
import com.alvatec.ixvolia.ActivityModifyCategories;
import com.alvatec.ixvolia.ActivityModifyCheckins;
import com.alvatec.ixvolia.ActivityModifyClasses;
import com.alvatec.ixvolia.ActivityModifyDivisions;
import com.alvatec.ixvolia.ActivityImportMatchCSV;
import com.alvatec.ixvolia.ActivityMoveShooterToSquad;
import com.alvatec.ixvolia.ActivitySync;
import android.app.DialogFragment;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import com.android.colorpicker.ColorPickerSwatch;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import com.alvatec.ixvolia.ActivityMatchProgress;
import com.alvatec.ixvolia.ActivitySquadList;
import app.res.ViewIds;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import com.alvatec.ixvolia.ActivityMatch;
import com.alvatec.ixvolia.ActivityModifyShooter;
import com.alvatec.ixvolia.ActivityShooterList;

import java.util.Arrays;

import app.base.AppState;
import app.model.Division;
import app.model.Match;
import app.model.Shooter;
import app.res.R;
import app.util.StringUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class ShooterJobsTest {
    Match match;

    static Shooter shooter(int order, String first, String last, String id, int squad, String division) {
        Shooter s = new Shooter(order);
        s.firstName = first;
        s.lastName = last;
        s.memberId = id;
        s.squad = squad;
        s.name = division;
        s.customKey = StringUtils.newUuid();
        s.computeKey();
        return s;
    }

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        match = new Match();
        match.id = StringUtils.newUuid();
        match.name = "Club Match";
        match.type = Match.MatchType.USPSA_Pistol;
        match.nameFormat = "uspsa";
        match.divisions.addAll(Arrays.asList("Open", "Limited"));
        match.classes.addAll(Arrays.asList("A", "B", "U"));
        match.categories.addAll(Arrays.asList("Lady", "Senior"));
        match.checkins.addAll(Arrays.asList("Paid"));
        match.powerFactors.put("MAJOR", new Division("MAJOR", "Major", 5, 4, 4, 2, 0, 0));
        match.powerFactors.put("MINOR", new Division("MINOR", "Minor", 5, 3, 3, 1, 0, 0));
        match.shooters.add(shooter(0, "Ann", "Archer", "A100", 1, "Open"));
        match.shooters.add(shooter(1, "Bob", "Baker", "A200", 1, "Limited"));
        match.shooters.add(shooter(2, "Cid", "Cole", "A300", 2, "Open"));
        match.shooters.get(2).customKey = null; // as a shooter imported from a registration CSV
        for (Shooter s : match.shooters) s.division = match.powerFactors.get("MAJOR");
        match.shooters.get(2).computeKey();
        AppState.setCurrentMatch(match, true, context.getSharedPreferences("applicationPREFS", Context.MODE_PRIVATE));
    }

    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    ActivityShooterList openShooterList() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityMatch home = Robolectric.buildActivity(ActivityMatch.class, launch).setup().get();
        home.findViewById(R.id.editShooters).performClick();
        return next(home, ActivityShooterList.class);
    }

    @Test
    public void addAndEditShooter() throws Exception {
        ActivityShooterList list = openShooterList();
        ShadowLooper.idleMainLooper();
        list.findViewById(R.id.addShooter).performClick();
        ActivityModifyShooter add = next(list, ActivityModifyShooter.class);
        ((EditText) add.findViewById(R.id.shooter_first_name)).setText("Dee");
        ((EditText) add.findViewById(R.id.shooter_last_name)).setText("Dunn");
        ((EditText) add.findViewById(R.id.shooter_id_number)).setText("A400");
        ((EditText) add.findViewById(R.id.shooter_squad_spinner)).setText("3");
        add.onSaveClick(null);
        ShadowLooper.idleMainLooper();
        assertEquals(4, AppState.currentMatch.shooters.size());
        Shooter dee = AppState.currentMatch.shooters.get(3);
        assertEquals("Dee", dee.firstName);
        Match loaded = new Match();
        AppState.loadMatch(loaded, match.id);
        assertEquals(4, loaded.shooters.size());
        Shooter back = loaded.shooters.get(3);
        assertEquals("Dunn", back.lastName);
        assertEquals(3, back.squad);
        assertEquals("Open", back.name);
        assertEquals("A400", back.memberId);
    }

    static void check(Activity a, int layout, String text) {
        LinearLayout boxes = a.findViewById(layout);
        for (int i = 0; i < boxes.getChildCount(); i++) {
            CheckBox box = (CheckBox) boxes.getChildAt(i);
            if (box.getText().toString().equals(text)) box.setChecked(true);
        }
    }

    static void type(Activity a, int id, String text) {
        ((android.widget.TextView) a.findViewById(id)).setText(text);
    }

    @Test
    public void editShooterSurvivesReload() throws Exception {
        ActivityShooterList list = openShooterList();
        ShadowLooper.idleMainLooper();
        Shooter bob = match.shooters.get(1);
        list.onItemClick(null, null, list.shooterAdapter.shooters.indexOf(bob), 0);
        ActivityModifyShooter edit = next(list, ActivityModifyShooter.class);
        assertEquals("Bob", ((EditText) edit.findViewById(R.id.shooter_first_name)).getText().toString());
        assertEquals("Limited", ((Button) edit.findViewById(R.id.shooter_division_spinner)).getText().toString());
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
        check(edit, R.id.categoryLayout, "Senior");
        check(edit, R.id.checkinsLayout, "Paid");
        ((CheckBox) edit.findViewById(R.id.shooter_dq_spinner)).setChecked(true);
        type(edit, R.id.dqDetails, "10.4.1");
        Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                ClassParameter.from(byte[].class, new byte[]{0x0A, 0x1B}),
                ClassParameter.from(int[].class, new int[0]),
                ClassParameter.from(Bundle[].class, new Bundle[0]), ClassParameter.from(long.class, 0L));
        Intent tapped = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
        ReflectionHelpers.callInstanceMethod(edit, "onNewIntent", ClassParameter.from(Intent.class, tapped));
        edit.onSaveClick(null);
        assertTrue(edit.isFinishing());

        Match loaded = new Match();
        AppState.loadMatch(loaded, match.id);
        Shooter back = loaded.findShooter(AppState.currentMatch.shooters.get(1).getKey());
        assertNotNull(back);
        assertEquals("Robert", back.firstName);
        assertEquals("Baker", back.lastName);
        assertEquals("bob@example.org", back.email);
        assertEquals("SE", back.country);
        assertEquals("AB", back.state);
        assertEquals("Blue", back.divisionName);
        assertEquals("Quickdraw", back.altName);
        assertEquals(42, back.place);
        assertEquals(2, back.squad);
        assertEquals("Open", back.name);
        assertEquals("MINOR", back.division.key);
        assertEquals("B", back.classification);
        assertTrue(back.isInCategory("Senior"));
        assertTrue(back.hasTag("Paid"));
        assertTrue(back.disqualifiedFlag);
        assertEquals("10.4.1", back.group);
        assertEquals("0A1B", back.properties.get("nfc_id").value.toUpperCase());
        assertEquals(Arrays.asList("Open", "Limited"), new java.util.ArrayList<>(loaded.divisions));
    }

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

    static android.app.Dialog latestDialog() {
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    static void clickItem(android.app.Dialog dialog, int position) {
        ListView items = (ListView) find(dialog.getWindow().getDecorView(), ListView.class);
        shadowOf(items).performItemClick(position);
        ShadowLooper.idleMainLooper();
    }

    static void clickText(View root, String text) {
        if (root instanceof android.widget.TextView && ((android.widget.TextView) root).getText().toString().equals(text)) {
            root.performClick();
            ShadowLooper.idleMainLooper();
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) clickText(((ViewGroup) root).getChildAt(i), text);
        }
    }

    static void clickYes(android.app.Dialog dialog) {
        dialog.findViewById(android.R.id.button1).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void shooterListSearchBulkEditsAndPages() throws Exception {
        ActivityShooterList list = openShooterList();
        ActivityShooterList.ShooterListAdapter adapter = list.shooterAdapter;
        adapter.getFilter().filter("cole");
        ShadowLooper.idleMainLooper();
        assertEquals(1, adapter.shooters.size());
        adapter.getFilter().filter("");
        ShadowLooper.idleMainLooper();
        assertEquals(3, adapter.shooters.size());

        // select Ann and Bob, move them to squad 2 and delete Cid
        adapter.setItemChecked(adapter.shooters.indexOf(match.shooters.get(0)), true);
        adapter.setItemChecked(adapter.shooters.indexOf(match.shooters.get(1)), true);
        androidx.appcompat.view.ActionMode mode = ReflectionHelpers.getField(adapter, "actionMode");
        assertNotNull(mode);
        adapter.onActionItemClicked(mode, new RoboMenuItem(ViewIds.menu_squad));
        clickItem(latestDialog(), 1);
        adapter.setItemChecked(adapter.shooters.indexOf(match.shooters.get(0)), true);
        adapter.onActionItemClicked(ReflectionHelpers.getField(adapter, "actionMode"), new RoboMenuItem(ViewIds.menu_division));
        clickText(latestDialog().getWindow().getDecorView(), "Limited");
        adapter.setItemChecked(adapter.shooters.indexOf(match.shooters.get(2)), true);
        adapter.onActionItemClicked(ReflectionHelpers.getField(adapter, "actionMode"), new RoboMenuItem(ViewIds.menu_delete));
        clickYes(latestDialog());
        Match loaded = new Match();
        AppState.loadMatch(loaded, match.id);
        assertEquals(2, loaded.shooters.get(0).squad);
        assertEquals(2, loaded.shooters.get(1).squad);
        assertEquals("Limited", loaded.shooters.get(0).name);
        assertNull(loaded.shooters.get(0).registration);
        assertTrue(loaded.shooters.get(2).deleted);

        // lock squad 1 for this device, then the print, breakdown and progress pages
        clickMenu(list, R.string.shooter_list_squads);
        clickItem(latestDialog(), 0);
        assertTrue(AppState.readLockedSquads(match.id).size() == 1);
        clickMenu(list, R.string.results_list_print);
        next(list, ActivitySquadList.class);
        clickMenu(list, R.string.match_breakdown);
        next(list, ActivityMatchBreakdown.class);
        clickMenu(list, R.string.results_list_match_progress);
        next(list, ActivityMatchProgress.class);
    }

    static View find(View root, Class<?> type) {
        if (type.isInstance(root)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static String collectText(View root) {
        StringBuilder b = new StringBuilder();
        if (root instanceof android.widget.TextView) b.append(((android.widget.TextView) root).getText()).append('\n');
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) b.append(collectText(((ViewGroup) root).getChildAt(i)));
        }
        return b.toString();
    }

    <T extends Activity> T more(ActivityShooterList list, int position, Class<T> type) {
        list.findViewById(R.id.editMore).performClick();
        ShadowLooper.idleMainLooper();
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = (ListView) find(popup.getContentView(), ListView.class);
        shadowOf(items).performItemClick(position);
        return next(list, type);
    }

    static LinearLayout row(Activity a, int index) {
        return (LinearLayout) ((LinearLayout) a.findViewById(R.id.list)).getChildAt(index);
    }

    @Test
    public void matchWideAttributes() throws Exception {
        ActivityShooterList list = openShooterList();
        ActivityModifyDivisions divisions = more(list, 0, ActivityModifyDivisions.class);
        divisions.onAddNew(null);
        ((EditText) row(divisions, 2).getChildAt(0)).setText("Revolver");
        ((EditText) row(divisions, 0).getChildAt(0)).setText("");
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(divisions);
        ActivityModifyClasses classes = more(list, 1, ActivityModifyClasses.class);
        classes.onAddNew(null);
        ((EditText) row(classes, 3).getChildAt(0)).setText("M");
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(classes);
        ActivityModifyCategories categories = more(list, 2, ActivityModifyCategories.class);
        categories.onAddNew(null);
        ((EditText) row(categories, 2).getChildAt(0)).setText("Junior");
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(categories);
        ActivityModifyCheckins checkins = more(list, 3, ActivityModifyCheckins.class);
        row(checkins, 0).getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment picker = (DialogFragment) checkins.getFragmentManager().findFragmentByTag("picker");
        ColorPickerSwatch swatch = (ColorPickerSwatch) find(picker.getDialog().getWindow().getDecorView(), ColorPickerSwatch.class);
        swatch.performClick();
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(checkins);

        Match loaded = new Match();
        AppState.loadMatch(loaded, match.id);
        assertEquals(Arrays.asList("Limited", "Revolver"), new java.util.ArrayList<>(loaded.divisions));
        assertEquals(Arrays.asList("A", "B", "U", "M"), new java.util.ArrayList<>(loaded.classes));
        assertEquals(Arrays.asList("Lady", "Senior", "Junior"), new java.util.ArrayList<>(loaded.categories));
        int first = checkins.getResources().getIntArray(app.res.ArrayIds.picker_colors)[0];
        assertEquals(String.format("%06X", 0xFFFFFF & first), loaded.checkinColors.get("Paid"));
    }

    @Test
    public void importAndExportShooterCsv() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityMatch home = Robolectric.buildActivity(ActivityMatch.class, launch).setup().get();
        home.findViewById(R.id.sync).performClick();
        ActivitySync sync = next(home, ActivitySync.class);
        sync.findViewById(R.id.spreadSheetImport).performClick();
        Intent chooser = shadowOf(sync).getNextStartedActivity();
        assertNotNull(chooser);
        File csv = new File(context.getCacheDir(), "shooters.csv");
        Files.write(csv.toPath(), ("Member Number,First Name,Last Name,Email,Squad,Division\n"
                + "A300,Cid,Cole,,3,Open\n"
                + "A500,Eve,Evans,eve@example.org,2,Limited\n"
                + "A600,Fay,Ford,,2,Open\n").getBytes(StandardCharsets.UTF_8));
        shadowOf(sync).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(csv)));
        ActivityImportMatchCSV importer = next(sync, ActivityImportMatchCSV.class);
        android.app.Dialog done = null;
        for (int i = 0; i < 100 && done == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            done = ShadowDialog.getLatestDialog();
        }
        assertNotNull(done);
        String message = String.valueOf(find(done.getWindow().getDecorView(), android.widget.TextView.class) == null ? "" : collectText(done.getWindow().getDecorView()));
        assertTrue(message, message.contains(importer.getString(R.string.csv_import_shooter_imported, "2")));
        assertTrue(message, message.contains(importer.getString(R.string.csv_import_shooter_updated, "1")));
        Match loaded = new Match();
        AppState.loadMatch(loaded, match.id);
        assertEquals(5, loaded.shooters.size());
        assertEquals(3, loaded.findShooter(match.shooters.get(2).getKey()).squad);

        // export: share the registration CSV
        ActivitySync again = Robolectric.buildActivity(ActivitySync.class).setup().get();
        again.onSpreadSheetExport(null);
        clickItem(latestDialog(), 1);
        Intent share = shadowOf(again).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        File exported = new File(AppState.tempDir, AppState.currentMatch.getFileBaseName() + ".csv");
        String text = new String(Files.readAllBytes(exported.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("Evans") && text.contains("eve@example.org"));
    }

    @Test
    public void moveShooterToSquad() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityMoveShooterToSquad.class).putExtra("squad", 1);
        ActivityMoveShooterToSquad move = Robolectric.buildActivity(ActivityMoveShooterToSquad.class, intent).setup().get();
        ListView shooters = move.findViewById(R.id.list);
        assertEquals(1, shooters.getAdapter().getCount());
        shadowOf(shooters).performItemClick(0);
        clickYes(latestDialog());
        Match loaded = new Match();
        AppState.loadMatch(loaded, match.id);
        assertEquals(1, loaded.findShooter(match.shooters.get(2).getKey()).squad);
    }

    @Test
    public void saveAndAddAnotherWithHistorySuggestions() throws Exception {
        ActivityShooterList list = openShooterList();
        list.findViewById(R.id.addShooter).performClick();
        ActivityModifyShooter add = next(list, ActivityModifyShooter.class);
        type(add, R.id.shooter_last_name, "Dunn");
        type(add, R.id.shooter_id_number, "A400");
        add.onSaveClick(null);
        assertEquals(3, AppState.currentMatch.shooters.size());
        assertFalse(add.isFinishing());

        type(add, R.id.shooter_first_name, "Dee");
        type(add, R.id.shooter_division_spinner, "Limited");
        add.onSaveAddAnotherClick(null);
        assertTrue(add.isFinishing());
        assertEquals(4, AppState.currentMatch.shooters.size());
        assertEquals(10, shadowOf(add).getResultCode());
        list.onActivityResult(0, 10, shadowOf(add).getResultIntent());
        ActivityModifyShooter another = next(list, ActivityModifyShooter.class);

        // the saved shooter is offered from the competitor history while typing, also once the
        // history is read back from its file as on the next start
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(app.base.SportData.class, "competitors")).clear();
        type(another, R.id.shooter_last_name, "Du");
        LinearLayout suggestions = another.findViewById(R.id.lastNameAC);
        View suggestion = find(suggestions, android.widget.TextView.class);
        assertNotNull(suggestion);
        suggestion.performClick();
        assertEquals("Dee", ((EditText) another.findViewById(R.id.shooter_first_name)).getText().toString());
        assertEquals("A400", ((EditText) another.findViewById(R.id.shooter_id_number)).getText().toString());
        assertEquals("Limited", ((Button) another.findViewById(R.id.shooter_division_spinner)).getText().toString());
    }

    @Test
    public void editIntoDuplicateMergesShooters() throws Exception {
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
        edit.onSaveClick(null);
        clickYes(latestDialog());
        assertTrue(edit.isFinishing());
        Match loaded = new Match();
        AppState.loadMatch(loaded, match.id);
        assertEquals(3, loaded.shooters.size());
        Shooter merged = loaded.shooters.get(2);
        assertEquals("Cid", merged.firstName);
        assertEquals("A700", merged.memberId);
        assertEquals("Gus", merged.duplicates.first().firstName);
    }

    @Test
    public void walkOnAddedDuringScoring() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityModifyShooter.class)
                .putExtra("index", -1).putExtra("squad", 2).putExtra("walkon", true).putExtra("private", false);
        ActivityModifyShooter add = Robolectric.buildActivity(ActivityModifyShooter.class, intent).setup().get();
        assertEquals("2", ((EditText) add.findViewById(R.id.shooter_squad_spinner)).getText().toString());
        type(add, R.id.shooter_first_name, "Hal");
        type(add, R.id.shooter_last_name, "Hart");
        add.onSaveClick(null);
        // a walk-on without member id or email is asked about first
        assertEquals(3, AppState.currentMatch.shooters.size());
        clickYes(latestDialog());
        assertTrue(add.isFinishing());
        Match loaded = new Match();
        AppState.loadMatch(loaded, match.id);
        Shooter hal = loaded.shooters.get(3);
        assertEquals("Hart", hal.lastName);
        assertEquals(2, hal.squad);
        assertTrue(hal.walk);
    }
}
