/*
 * Drives the scoring screens under Robolectric to check that a Bluetooth shot timer or
 * chronograph, picked in the shooter list, feeds the score editors. setUp opens the home screen
 * first, so a current match exists. It then adds a stage, grants the Bluetooth and location
 * prerequisites, and opens the shooter list on that stage. Each test seeds a scan result, a stored
 * timer choice or a bonded device, and registers the app's service with serve() before any screen
 * binds to it. After the service opens its GATT, link() attaches a StandInTimer that answers it.
 * Shots or readings fired on the device are then asserted in the editor's fields.
 */
package com.alvatec.ixvolia.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alvatec.ixvolia.ActivityMatch;
import com.alvatec.ixvolia.ActivityScoresEditChrono;
import com.alvatec.ixvolia.ActivityScoresShootersList;
import com.alvatec.ixvolia.R;
import com.alvatec.ixvolia.ScoresEditActivity;
import com.alvatec.ixvolia.ble.BtServiceAMG;
import com.alvatec.ixvolia.ble.BtServiceM1A2;
import com.alvatec.ixvolia.ble.BtServiceProTimer1;
import com.alvatec.ixvolia.ble.BtServiceProTimer2;
import com.alvatec.ixvolia.ble.BtServiceRangeTech;
import com.alvatec.ixvolia.ble.BtServiceSG;
import com.alvatec.ixvolia.ble.BtServiceSK;
import com.alvatec.ixvolia.ble.BtServiceSSP;

import java.time.Duration;
import java.util.Collections;

import app.base.AppState;
import app.base.Competitor;
import app.chrono.ChronoDevice;
import app.chrono.ChronoType;
import app.model.Match;
import app.model.Shooter;
import app.model.Stage;
import app.util.BluetoothUtils;
import app.util.StringUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInChrono;
import standin.StandInTimer;

/**
 * The timer jobs from the scoring screens: a shot timer chosen and set up from the shooter list's
 * Timer menu, whose shots fill the string times of the score editor.
 */
@RunWith(RobolectricTestRunner.class)
public class TimerJobsTest {
    /**
     * Bluetooth address used for the connected timer in every test and for the GATT connection
     * that link() reports.
     */
    static final String ADDRESS = "11:22:33:44:55:66";

    /**
     * The application context, set anew in each setUp call.
     */
    Context app;
    /**
     * The shooter list opened by the latest setUp; tests that call setUp again replace it.
     */
    ActivityScoresShootersList shooters;

    /**
     * Runs before every test with a Comstock stage; tests needing another score type call
     * setUp(type) again.
     */
    @Before
    public void setUp() throws Exception {
        setUp(Stage.ScoreType.ScoreType_Comstock);
    }

    /**
     * Each call adds one more stage, so a repeated call opens the shooter list on a fresh stage
     * with empty scorecards.
     */
    void setUp(Stage.ScoreType type) throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Building the home screen first sets AppState.currentMatch, which addStage reads.
        Robolectric.buildActivity(ActivityMatch.class).setup();
        Match match = addStage(type);
        // Grants every permission that BluetoothUtils asks for, so the scan and connect paths run
        // instead of asking the user.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BluetoothUtils.getRequiredPermissions());
        // Location must report enabled, besides the permissions, for the scan path these tests
        // reach.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        // An enabled adapter lets the Timer menu scan instead of asking to turn Bluetooth on.
        shadowOf(adapter()).setEnabled(true);
        // as on a device, unbinding a connection that is not bound throws
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceShouldThrowIllegalArgument(true);
        // Declares the Bluetooth feature on the package manager before any screen checks for it.
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH, true);
        // the shooter list of stage 1, as the stage list opens it
        shooters = Robolectric.buildActivity(ActivityScoresShootersList.class,
                new Intent(app, ActivityScoresShootersList.class).putExtra("indexStage", match.getStages().size() - 1).putExtra("indexSquad", -1)).setup().get();
    }

    /** Ann and a stage of the type in the match that the app opened with; the definition saved. */
    static Match addStage(Stage.ScoreType type) throws Exception {
        // Works on the open match in memory; TransferJobsTest also calls this, so it must not
        // depend on a screen.
        Match match = AppState.currentMatch;
        // The first shooter is added only once, so repeated calls keep a single shooter at index
        // 0.
        if (match.shooters.isEmpty()) {
            Shooter ann = new Shooter(0);
            ann.firstName = "Ann";
            ann.lastName = "Lee";
            ann.squad = 1;
            ann.setKey(StringUtils.newUuid());
            ann.initTimestamps();
            match.shooters.add(ann);
        }
        Stage stage = new Stage();
        stage.key = StringUtils.newUuid();
        // Numbers stages from 1: with two stages present the new one becomes number 3, named
        // "Stage 3".
        stage.number = match.getStages().size() + 1;
        stage.name = "Stage " + stage.number;
        stage.scoreType = type;
        stage.roundCount = 1;
        match.getStages().add(stage);
        // Persists the definition, so screens that reload the match from its files see the new
        // stage.
        AppState.saveCurrentDefinition();
        return match;
    }

    /** The score editor that a tap on Ann in the shooter list opens. */
    ScoresEditActivity openEditor() throws Exception {
        ListView rows = shooters.findViewById(R.id.list);
        // Clicks row 0, which holds the only shooter, through the adapter's own row view, as a tap
        // would.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        // The shooter list starts the editor for a result; the test builds that activity itself
        // from the captured intent.
        Intent edit = shadowOf(shooters).getNextStartedActivityForResult().intent;
        // Builds whichever ScoresEditActivity subclass the intent names, so a chrono stage yields
        // the chrono editor.
        return Robolectric.buildActivity(Class.forName(edit.getComponent().getClassName()).asSubclass(ScoresEditActivity.class), edit).setup().get();
    }

    /**
     * Reads the adapter through BluetoothManager, the same path the app's code uses.
     */
    BluetoothAdapter adapter() {
        return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * Advances the main looper five times by one second each, five seconds in all, so delayed
     * posts such as scan ends and reconnects run.
     */
    static void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /** A timer in range that advertises its name. */
    void advertise(String address, String name) {
        // Builds one advertising element: a length byte, the type byte 9 (complete local name) and
        // the name bytes. A 16-byte name gives an 18-byte record whose first byte is 17.
        byte[] text = name.getBytes();
        byte[] record = new byte[text.length + 2];
        record[0] = (byte) (text.length + 1);
        record[1] = 9;
        System.arraycopy(text, 0, record, 2, text.length);
        // The result is queued on the shadow scanner, which reports it once the app starts a scan.
        shadowOf(adapter().getBluetoothLeScanner()).addScanResult(
                new ScanResult(adapter().getRemoteDevice(address), ScanRecord.parseFromBytes(record), -50, 0));
    }

    /** The app's timer service answers the binds from now on. */
    <T extends Service> T serve(Class<T> type) {
        // Creates the service through its full lifecycle so onBind returns a working binder.
        T service = Robolectric.setupService(type);
        // Registers that binder for the service's own intent, so a later bindService by a screen
        // connects to this instance.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, type), new ComponentName(app, type), service.onBind(new Intent()));
        return service;
    }

    /** The stand-in timer of the kind answers on the GATT that the service opened. */
    static StandInTimer link(Service service, String kind) throws Exception {
        // Lets the bound service run until it has opened its GATT connection, before the field is
        // read.
        idle();
        StandInTimer device = new StandInTimer(kind);
        // Reads the service's public bluetoothGatt field by reflection, which is null until the
        // service has opened a connection.
        BluetoothGatt gatt = (BluetoothGatt) service.getClass().getField("bluetoothGatt").get(service);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        // Offers the device's GATT service for discovery, so the app finds the characteristics it
        // looks up.
        shadow.addDiscoverableService(device.gattService());
        // Wraps the app's callback, so the StandInTimer sees traffic through the link and answers
        // through the app's callback.
        shadow.setGattCallback(device.link(gatt, shadow.getGattCallback()));
        // Reports the connection as established, which starts the app's service discovery.
        shadow.notifyConnection(ADDRESS);
        idle();
        return device;
    }

    /**
     * Covers the whole path: scan and choose, then settings, then shots in the editor.
     */
    @Test
    public void timerChosenInTheShooterListFillsTheStringTimes() throws Exception {
        // Timer menu: the scan lists the timers in range; choosing one stores it
        advertise(ADDRESS, "AMG Lab COMM 123");
        // A second timer at another address, so the choice dialog must list two entries.
        advertise("11:22:33:44:55:77", "SG-SST4 0815");
        TransferJobsTest.clickMenu(shooters, R.string.scores_shooter_list_timer);
        idle();
        AlertDialog devices = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = devices.getListView();
        assertEquals(2, list.getAdapter().getCount());
        // Scan order is not fixed, so the entry whose name holds ADDRESS is looked up. The other
        // entry is the second timer.
        int amg = ADDRESS.equals(((Competitor) list.getAdapter().getItem(0)).name) ? 0 : 1;
        Competitor sg = (Competitor) list.getAdapter().getItem(1 - amg);
        // Asserts the code and organization that the scan entry derived from the second advertised
        // name.
        assertEquals("SG 4 0815 SG", sg.code + " " + sg.organization);
        list.performItemClick(null, amg, 0);
        // The choice is stored serialized under scoresEditTimer, and Competitor.parse reads it
        // back; its name field holds the device address.
        Competitor timer = Competitor.parse(app.getSharedPreferences("applicationPREFS", 0).getString("scoresEditTimer", null));
        assertEquals(ADDRESS, timer.name);

        // Timer menu again: the device's settings, sensitivity 7
        BtServiceAMG service = serve(BtServiceAMG.class);
        TransferJobsTest.clickMenu(shooters, R.string.scores_shooter_list_timer);
        // The Timer menu binds the service when a timer is already chosen; link completes that
        // connection.
        StandInTimer live = link(service, "AMG");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.CheckBox) settings.findViewById(R.id.sensitivitySet)).setChecked(true);
        ((EditText) settings.findViewById(R.id.sensitivity)).setText("7");
        settings.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        timer = Competitor.parse(app.getSharedPreferences("applicationPREFS", 0).getString("scoresEditTimer", null));
        // The sensitivity entered is kept in the stored choice's season field.
        assertEquals(7, timer.season);
        // the connected timer takes the sensitivity at once and keeps its echo, which was left unset
        assertEquals(Integer.valueOf(7), live.settings.get("sensitivity"));
        assertEquals(Integer.valueOf(80), live.settings.get("echo"));
        // Pauses the shooter list before the editor is opened, as leaving the screen would.
        shooters.onPause();

        // the score editor connects the timer; the shots fired on it fill the string time
        ScoresEditActivity editor = openEditor();
        // The editor's bind makes the service open a GATT again, so link attaches a new
        // StandInTimer to it.
        StandInTimer device = link(service, "AMG");
        assertEquals(Integer.valueOf(7), device.settings.get("sensitivity"));
        device.shoot(1.25, 1.8, 2.35);
        idle();
        // The string time shown is the last of the three shots, 2.35.
        assertEquals("2.35", editor.getEditFields().get(0).getText().toString());
    }

    @Test
    public void proTimerTakesTheDropDelaySetInTheShooterList() throws Exception {
        // Stores a ProTimer choice directly, skipping the scan, as the Timer menu would store it.
        app.getSharedPreferences("applicationPREFS", 0).edit().putString("scoresEditTimer", new Competitor(ADDRESS, "timer", "ProTimer").serialize()).commit();
        BtServiceProTimer1 service = serve(BtServiceProTimer1.class);
        TransferJobsTest.clickMenu(shooters, R.string.scores_shooter_list_timer);
        StandInTimer live = link(service, "ProTimer");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) settings.findViewById(R.id.echo)).setText("0.12");
        settings.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        // the timer's DT is in milliseconds
        assertTrue(live.received.toString(), live.received.contains("{\"t\":\"write-settings\",\"DT\":\"120\"}"));
    }

    /** Each other frame-parsing timer, stored as the Timer menu stores it, fills the string time of a new stage. */
    @Test
    public void eachFrameTimerFillsTheStringTimes() throws Exception {
        // Each pair gives the organization text stored for the choice and the StandInTimer kind;
        // index i also selects the matching entry in services.
        String[][] kinds = {{"rangetech timer", "RT"}, {"ProTimer", "ProTimer"}, {"ProTimer2", "ProTimer2"}, {"ssp_", "SSP"}, {"shooterkun", "SK"}, {"sp m1a2 timer", "M1A2"}, {"SG", "SG"}};
        Class<?>[] services = {BtServiceRangeTech.class, BtServiceProTimer1.class, BtServiceProTimer2.class, BtServiceSSP.class, BtServiceSK.class, BtServiceM1A2.class, BtServiceSG.class};
        for (int i = 0; i < kinds.length; i++) {
            // The stored choice is written before setUp, so the new shooter list and editor read
            // it.
            app.getSharedPreferences("applicationPREFS", 0).edit().putString("scoresEditTimer", new Competitor(ADDRESS, "timer", kinds[i][0]).serialize()).commit();
            setUp(Stage.ScoreType.ScoreType_Comstock);
            // The unchecked cast is needed because the array holds Class<?>; each entry is a
            // Service subclass.
            Service service = serve((Class<Service>) services[i]);
            ScoresEditActivity editor = openEditor();
            link(service, kinds[i][1]).shoot(1.25, 1.8, 2.35);
            idle();
            // The assertion message names the kind, so a failing timer can be identified within
            // the loop.
            assertEquals(kinds[i][1], "2.35", editor.getEditFields().get(0).getText().toString());
            // Pauses the editor so its connection is released before the next kind's service is
            // served.
            editor.onPause();
        }
    }

    @Test
    public void timerAppAnswersThePullWithTheSplits() throws Exception {
        // A resolvable activity for the timer API action makes the Timer menu offer it; item 0
        // then selects it.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "org.example.timer";
        info.activityInfo.name = "org.example.timer.Timer";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.nonLocalizedLabel = "Timer app";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("com.alvatec.ixvolia.api.TIMER"), info);
        TransferJobsTest.clickMenu(shooters, R.string.scores_shooter_list_timer);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);

        ScoresEditActivity editor = openEditor();
        editor.findViewById(R.id.timer_button).performClick();
        // The timer button starts the registered app for a result, with command "pull".
        Intent pull = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals("pull", pull.getStringExtra("command"));
        assertEquals("org.example.timer.Timer", pull.getComponent().getClassName());
        // The splits come back as whole numbers: the last, 235, appears as 2.35 in the string
        // time.
        shadowOf(editor).receiveResult(pull, 88, new Intent().putExtra("string", 1L).putExtra("timestamp", 1000L).putExtra("splits", "125,180,235"));
        idle();
        assertEquals("2.35", editor.getEditFields().get(0).getText().toString());
    }

    @Test
    public void chronographVelocityReachesTheChronoEditor() throws Exception {
        String address = "00:11:22:33:44:55";
        // The chronograph must be bonded and also stored in the chronographs preference before the
        // chrono editor opens.
        shadowOf(adapter()).setBondedDevices(Collections.singleton(adapter().getRemoteDevice(address)));
        app.getSharedPreferences("applicationPREFS", 0).edit()
                .putString("chronographs", ChronoDevice.appendEntry(null, ChronoType.ProChrono, address)).commit();
        // Rebuilds the screens with a chrono stage, so openEditor returns
        // ActivityScoresEditChrono.
        setUp(Stage.ScoreType.ScoreType_Chrono);
        ActivityScoresEditChrono editor = (ActivityScoresEditChrono) openEditor();
        ChronoDevice chrono = editor.chronographs.get(0);
        BluetoothSocket socket = null;
        // The chronograph's socket is set asynchronously; polls up to 100 times 50 ms, five
        // seconds, and leaves it null if it never appears.
        for (int i = 0; i < 100 && socket == null; i++) {
            Thread.sleep(50);
            socket = (BluetoothSocket) chrono.getClass().getField("socket").get(chrono);
        }
        ShadowBluetoothSocket link = shadowOf(socket);
        // Connects the device's streams to the socket's shadow pipes, so what the app writes
        // reaches it and its output is read by the app.
        StandInChrono device = new StandInChrono(link.getOutputStreamSink(), link.getInputStreamFeeder());
        device.start();
        device.fire(1012);
        TextView velocity = editor.findViewById(R.id.chronoVelocity1);
        // The reading reaches the view through the main looper, so each round drains it before
        // checking; the loop gives up after five seconds.
        for (int i = 0; i < 100 && !"1012".contentEquals(velocity.getText()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("1012", velocity.getText().toString());
        // Ends the chronograph's connection so nothing keeps running after the test.
        chrono.disconnect();
    }
}
