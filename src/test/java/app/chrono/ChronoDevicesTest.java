/*
 * Drives a chronograph connection end to end under Robolectric. setUp makes Bluetooth present and
 * enabled with one bonded device. The test then builds a device from a stored entry string,
 * registers a listener that queues each reading, connects, and lets a StandInChrono talk to the
 * app over the shadow socket's streams. A timed poll on a blocking queue lets the test wait for
 * readings that may arrive later, and tearDown disconnects whatever device listen last registered.
 */
package app.chrono;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.util.Collections;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.StandInChrono;

/**
 * The chronographs, linked through Robolectric's Bluetooth socket to a stand-in chronograph: a
 * velocity fired through it reaches the listener with its shot number.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChronoDevicesTest {
    static final String ADDRESS = "00:11:22:33:44:55";
    Activity activity;
    ChronoDevice chrono;
    /**
     * Each reading is queued as {velocity, shot number}; an error is queued as {-1, -1}, so a
     * failure shows as a mismatch instead of a ten-second wait.
     */
    LinkedBlockingQueue<int[]> values = new LinkedBlockingQueue<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The feature flag, enabled state and bonded set together make the shadow adapter look
        // like a phone with the device already paired.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        BluetoothAdapter adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice(ADDRESS)));
    }

    @After
    public void tearDown() {
        // chrono stays null when a test fails before listen, so disconnect is only called on a
        // device that was registered.
        if (chrono != null)
            chrono.disconnect();
    }

    void fireThrough(ChronoDevice device, BluetoothSocket socket) throws Exception {
        ShadowBluetoothSocket link = shadowOf(socket);
        // In Robolectric's shadow socket, the output sink yields what the app writes and the input
        // feeder supplies what the app reads, so StandInChrono sits on the far end of both
        // streams.
        StandInChrono standIn = new StandInChrono(link.getOutputStreamSink(), link.getInputStreamFeeder());
        standIn.start();
        standIn.fire(1012);
        standIn.fire(998);
        // Shot numbers count from 1 in firing order, so the second velocity carries 2; poll
        // returns null after ten seconds, which also fails the comparison.
        assertArrayEquals(new int[]{1012, 1}, values.poll(10, TimeUnit.SECONDS));
        assertArrayEquals(new int[]{998, 2}, values.poll(10, TimeUnit.SECONDS));
    }

    void listen(ChronoDevice device) {
        chrono = device;
        device.setListener(new ChronoListener() {
            public void onValue(int v, int count) { values.add(new int[]{v, count}); }
            public void onStatus(String status, String message) { }
            public void onError(Throwable e) { values.add(new int[]{-1, -1}); }
        });
    }

    @Test
    public void bleChronographVelocities() throws Exception {
        // The entry string is the type id, then "@", then the address; the cast to BleChrono holds
        // only because this id belongs to a BLE type.
        BleChrono device = (BleChrono) ChronoDevice.fromEntry(0, ChronoType.ProChronoBle.id + "@" + ADDRESS);
        listen(device);
        device.connect(activity);
        // device.socket is read only after connect returns, when it must hold the socket the
        // connection uses.
        fireThrough(device, device.socket);
    }
}
