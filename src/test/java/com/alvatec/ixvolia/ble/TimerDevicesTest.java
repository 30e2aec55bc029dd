/*
 * Each test binds one of the app's timer services to a Robolectric activity and builds the
 * TimerDevice of the type under test, with a Recorder as its ScoreSink. It then takes the
 * service's public bluetoothGatt field and links a StandInTimer to that GATT's shadow callback, so
 * the device's notifications reach the app. The order is fixed: serve before create, because
 * create binds the service that serve registered, and connect after create, because the GATT is
 * the one the bound service opened. After each step the main looper runs for several simulated
 * seconds, so queued work and delayed posts complete.
 */
package com.alvatec.ixvolia.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import app.base.Competitor;
import app.timer.BleService;
import app.timer.LollipopScanner;
import app.timer.ResultAdapter;
import app.timer.ScoreSink;
import app.timer.TimerDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.time.Duration;
import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import standin.StandInTimer;

/**
 * Timer receivers, connected through Robolectric's Bluetooth shadows to a stand-in device: what
 * the score editor's job test (TimerJobsTest) does not reach: settings reports, pulled strings,
 * SG (whose type fromName never resolves) and the scan.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TimerDevicesTest {
    static final String ADDRESS = "11:22:33:44:55:66";
    /**
     * Shot times in seconds, in firing order; assertShots compares them with the recorder's values
     * in shot-number order.
     */
    static final double[] SHOTS = {1.25, 1.8, 2.35};

    /** What the timer hands the score editor */
    static class Recorder implements ScoreSink {
        /**
         * Keyed by shot number, so the TreeMap gives the values in shot order.
         */
        TreeMap<Integer, Double> shots = new TreeMap<>();
        boolean last;
        boolean connected;
        Map<String, Object> data;
        List<String> messages = new ArrayList<>();

        public void setTimerIcon(boolean on) { connected = on; }
        public void onTimerTick(long a, long b) { }
        public void onTimerData(Map<String, Object> map) { data = map; }
        /**
         * Empty updates are ignored, so they cannot wipe shots already recorded; a copy is kept so
         * later changes to the caller's map do not alter what was recorded.
         */
        public void onShotsRecorded(TreeMap<Integer, Double> times, long a, long b, boolean done) {
            if (!times.isEmpty()) { shots = new TreeMap<>(times); last = done; }
        }
        public void showMessage(String message) { messages.add(message); }
    }

    Activity activity;
    Recorder sink = new Recorder();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // as on a device, unbinding a connection that is not bound throws
        shadowOf(activity.getApplication()).setUnbindServiceShouldThrowIllegalArgument(true);
    }

    void idle() {
        // Five one-second steps of the paused main looper, five simulated seconds in all, let
        // delayed posts run as well as queued ones; nothing waits in real time.
        for (int i = 0; i < 5; i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The app's service class answers the bind of the receiver built after this. */
    <T extends Service> T serve(Class<T> type) {
        T service = Robolectric.setupService(type);
        // Maps an intent for this service class to its component and to the binder of the service
        // just set up, so a bindService call with that intent gets this very instance.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(activity, type), new ComponentName(activity, type), service.onBind(new Intent()));
        return service;
    }

    /** After the bind: the device is offered on the GATT that the service opened, and connects. */
    StandInTimer connect(Service service, StandInTimer device) throws Exception {
        idle();
        // Reads the public bluetoothGatt field by reflection; each service class passed here must
        // declare it, or getField throws NoSuchFieldException.
        BluetoothGatt gatt = (BluetoothGatt) service.getClass().getField("bluetoothGatt").get(service);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(device.gattService());
        // link receives the GATT and the app's own callback, and its result becomes the shadow's
        // callback, putting the device between the shadow and the app.
        shadow.setGattCallback(device.link(gatt, shadow.getGattCallback()));
        // Reports the connection at ADDRESS, the same address every Competitor from entry carries.
        shadow.notifyConnection(ADDRESS);
        idle();
        assertTrue(sink.connected);
        return device;
    }

    void assertShots(boolean last) {
        List<Double> expected = new ArrayList<>();
        for (double shot : SHOTS)
            expected.add(shot);
        assertEquals(expected, new ArrayList<>(sink.shots.values()));
        assertEquals(last, sink.last);
    }

    TimerDevice create(TimerDevice.DeviceType type, Competitor entry) {
        return type.createDevice(activity, sink, entry);
    }

    Competitor entry(String organization) {
        return new Competitor(ADDRESS, "timer", organization);
    }

    @Test
    public void amgTakesItsSettingsAndSendsLiveShotsThenTheWholeString() throws Exception {
        BtServiceAMG service = serve(BtServiceAMG.class);
        Competitor entry = entry("amg lab comm");
        entry.season = 7; // sensitivity the timer is to be set to
        entry.points = 1.15; // and par time
        TimerDevice timer = create(TimerDevice.DeviceType.fromName(entry.organization), entry);
        StandInTimer device = connect(service, new StandInTimer("AMG"));
        assertEquals(7, sink.data.get("SENSITIVITY"));
        // The 1.15 s par reaches the device as 1150, in milliseconds.
        assertEquals(Integer.valueOf(1150), device.settings.get("par"));

        device.shoot(SHOTS);
        idle();
        // While shooting, the shots arrive live but the string is not marked complete; only the
        // pull afterwards sets the last flag.
        assertShots(false);
        timer.pullResults();
        idle();
        assertShots(true);
    }

    @Test
    public void proTimerOneAndTwoReportTheirSettings() throws Exception {
        String[] organizations = {"ProTimer", "ProTimer2"};
        Class<?>[] services = {BtServiceProTimer1.class, BtServiceProTimer2.class};
        for (int i = 0; i < 2; i++) {
            // A fresh Recorder for each pass keeps the second device's reports apart from the
            // first's; create reads the sink field, so the field must be replaced before create
            // runs.
            sink = new Recorder();
            BleService service = serve((Class<BleService>) services[i]);
            Competitor entry = entry(organizations[i]);
            entry.points = 2.01; // par time
            TimerDevice timer = create(TimerDevice.DeviceType.fromName(organizations[i]), entry);
            StandInTimer device = connect(service, new StandInTimer(organizations[i]));
            // No sensitivity is set on the entry in this test, and the reported sensitivity must
            // be 5.
            assertEquals(5, sink.data.get("SENSITIVITY"));
            // The 2.01 s par reaches the device as 2010.
            assertEquals(Integer.valueOf(2010), device.settings.get("par"));
            // Stops this pass's timer before the next pass serves and binds another service class.
            timer.stop();
        }
    }

    @Test
    public void sgString() throws Exception {
        BtServiceSG service = serve(BtServiceSG.class);
        create(TimerDevice.DeviceType.SG, entry("sg-sst"));
        connect(service, new StandInTimer("SG")).shoot(SHOTS);
        idle();
        // This device delivers the string complete without a pull, so the last flag is already
        // set.
        assertShots(true);
        assertEquals(5, sink.data.get("SENSITIVITY"));
    }

    @Test
    public void shooterKunStringPulled() throws Exception {
        BtServiceSK service = serve(BtServiceSK.class);
        TimerDevice timer = create(TimerDevice.DeviceType.fromName("shooterkun"), entry("shooterkun"));
        connect(service, new StandInTimer("SK")).shoot(SHOTS);
        idle();
        // Clearing the live shots makes assertShots check only what pullResults brings back.
        sink.shots.clear();
        timer.pullResults();
        idle();
        assertShots(true);
    }

    @Test
    public void m1a2ShotsAcrossNotificationBreaks() throws Exception {
        BtServiceM1A2 service = serve(BtServiceM1A2.class);
        create(TimerDevice.DeviceType.M1A2, entry("sp m1a2 timer"));
        StandInTimer device = connect(service, new StandInTimer("M1A2"));
        // a shot of 1.25 s whose first notification ends right after the header bytes
        device.send(new byte[]{(byte) 0xF8, (byte) 0xF9});
        // The shot must be read only once this second part has completed the message.
        device.send(new byte[]{0x36, 0, 1, 25, 1, 1, 0, 0});
        idle();
        assertEquals(Double.valueOf(1.25), sink.shots.get(1));
        // a message of a type the app does not read, over two notifications, then a shot of 1.8 s
        device.send(new byte[]{(byte) 0xF8, (byte) 0xF9, 0x50, 1, 2});
        // The rest of the unread message must be skipped in full, so the next message starts
        // cleanly and its shot is stored as shot 2.
        device.send(new byte[]{3, 4});
        device.send(new byte[]{(byte) 0xF8, (byte) 0xF9, 0x36, 0, 1, 80, 2, 1, 0, 0});
        idle();
        assertEquals(Double.valueOf(1.8), sink.shots.get(2));
    }

    ScanResult advertisement(BluetoothAdapter adapter, String address, String name) {
        // Builds one advertising data structure: a length byte that counts the type byte plus the
        // name, the type byte, then the name bytes; a 13-byte name gives a 15-byte record whose
        // first byte is 14.
        byte[] text = name.getBytes();
        byte[] record = new byte[text.length + 2];
        record[0] = (byte) (text.length + 1);
        record[1] = 9; // complete local name
        System.arraycopy(text, 0, record, 2, text.length);
        // RSSI -50 and timestamp 0; only the device and the record matter for the scan.
        return new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(record), -50, 0);
    }

    @Test
    public void scanListsOnlyTimersThatAdvertiseAKnownName() {
        // The AppCompat AlertDialog built below needs an AppCompat theme on its context.
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        BluetoothAdapter adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        ResultAdapter results = new ResultAdapter(activity);
        AlertDialog dialog = new AlertDialog.Builder(activity).setAdapter(results, null).create();
        dialog.show();
        // Both results are queued on the shadow scanner before scanning starts; one name is known
        // to the scanner and the other is not.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(advertisement(adapter, "AA:BB:CC:DD:EE:01", "ShooterKun123"));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(advertisement(adapter, "AA:BB:CC:DD:EE:02", "Headphones"));
        // Scanning starts with the results already queued, and idle lets them reach the adapter.
        new LollipopScanner(activity, dialog, adapter, results, new HashMap<String, Competitor>(), null).setScanning(true);
        idle();
        assertEquals(1, results.getCount());
        Competitor found = (Competitor) results.getItem(0);
        assertEquals("AA:BB:CC:DD:EE:01", found.name);
        // The entry's name holds the advertiser's address, and its code joins the type's short
        // name with the digits that follow the known name prefix.
        assertEquals("SK 123", found.code);
        // organization holds a name that fromName resolves back to the SK type.
        assertEquals(TimerDevice.DeviceType.SK, TimerDevice.DeviceType.fromName(found.organization));
    }
}
