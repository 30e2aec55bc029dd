package sync;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;

import app.base.AccessGate;
import app.base.AppState;
import app.device.DeviceConnector;
import app.device.DeviceScanner;
import app.device.RemoteFetcher;
import app.export.MatchJsonIo;
import app.model.Match;
import app.model.NetworkAddress;
import app.model.OperationResult;
import app.net.DeviceFinder;
import app.net.DeviceStore;
import app.net.NetworkHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Wi-Fi sync between two ends on loopback: the app's own sync server, started as the app starts
 * it, and the client classes of another device.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncServerTest {

    static final String MATCH = "{\"match_id\":\"m1\",\"match_name\":\"Club Match\",\"match_type\":\"timeplus\","
            + "\"match_shooters\":[{\"sh_uuid\":\"k1\",\"sh_uid\":\"k1\",\"sh_fn\":\"Ann\",\"sh_ln\":\"Lee\"}],"
            + "\"match_stages\":[{\"stage_uuid\":\"s1\",\"stage_number\":\"1\",\"stage_name\":\"Stage 1\",\"stage_strings\":\"1\"}]}";
    static final String SCORES = "{\"match_id\":\"m1\",\"match_scores\":[{\"stage_number\":\"1\",\"stage_uuid\":\"s1\","
            + "\"stage_stagescores\":[{\"shtr\":\"k1\",\"mod\":\"2026-12-15 10:00:00.000\",\"str\":[\"12.34\"],\"udid\":\"uuid-b\",\"dname\":\"Tablet B\"}]}]}";

    AccessGate app;

    @Before
    public void startServer() throws Exception {
        app = (AccessGate) RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(info).setSSID("Range");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        Match match = new Match();
        MatchJsonIo.readMatchStream(new ByteArrayInputStream(MATCH.getBytes(UTF_8)), match);
        MatchJsonIo.readScoresStream(new ByteArrayInputStream(SCORES.getBytes(UTF_8)), match);
        AppState.currentMatch = match;
        app.showDeviceInfo((TextView) null, (TextView) null);
    }

    @After
    public void stopServer() {
        SyncServer.stop();
        SyncServer.port = -1;
        NetworkHelper.scanPort = NetworkAddress.defaultPort;
    }

    static DeviceConnector peer(String deviceUuid) {
        return new DeviceConnector(new Match(), "127.0.0.1", NetworkAddress.defaultPort, "Tablet", "a1b2c3d4", deviceUuid, 50);
    }

    NetworkAddress server() {
        return NetworkHelper.getDevice(NetworkAddress.formatCode("127.0.0.1", SyncServer.port), app);
    }

    static String scores(Match match) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MatchJsonIo.writeMatchJson(match, out);
        return out.toString("UTF-8");
    }

    /** Another device types this device's sync code and pulls the match with its scores. */
    /** A device that does not hold the match asked for gives the one it has open. */
    @Test
    public void peerWithoutTheMatchGivesItsOwn() {
        OperationResult result = peer("other-device").connectWithFallback(server(), "another-match");
        assertTrue(result.message, result.recoverable);
        assertEquals("m1", result.context.id);
    }

    /** A device with this device's id cannot sync with it. */
    @Test
    public void sameDeviceIdIsRefused() {
        OperationResult result = peer(AppState.deviceUuid).connectWithFallback(server(), "m1");
        assertFalse(result.recoverable);
        assertEquals(OperationResult.CODE_FATAL, result.code);
    }

    /** A scan from a loopback address asks that address alone and reads the server's announcement. */
    /** An image of the match comes into the local folder of that match; a missing one does not. */
    @Test
    public void imageIsCopied() throws Exception {
        File served = new File(AppState.matchFolder("m1"), "stage1.jpg");
        served.getParentFile().mkdirs();
        Files.write(served.toPath(), new byte[] {1, 2, 3});
        File local = new File(app.getCacheDir(), "peer/m1");
        local.mkdirs();
        assertTrue(RemoteFetcher.fetchImage(server(), "stage1.jpg", local.getPath()).recoverable);
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(local, "stage1.jpg").toPath()));
        assertFalse(RemoteFetcher.fetchImage(server(), "../m1/stage1.jpg", local.getPath()).recoverable);
    }

    /** Quick sync takes the checked devices of the current network; a new scan keeps a check mark. */
    @Test
    public void quickSyncTakesCheckedDevicesOfTheNetwork() {
        DeviceStore.saveDevice("m1", stored("10.0.0.2", "Range", true), false);
        DeviceStore.saveDevice("m1", stored("10.0.0.3", "Range", false), false);
        DeviceStore.saveDevice("m1", stored("10.0.0.4", "Office", true), false);
        DeviceStore.saveDevice("m1", stored("10.0.0.2", "Range", false), true);
        ArrayList<NetworkAddress> found = DeviceFinder.findDevices("m1", NetworkHelper.getDeviceId(app));
        assertEquals(1, found.size());
        assertEquals("10.0.0.2", found.get(0).address);
        assertEquals(3, DeviceStore.readDevices("m1").size());
    }

    static NetworkAddress stored(String address, String network, boolean checked) {
        NetworkAddress device = new NetworkAddress();
        device.address = address;
        device.port = NetworkAddress.defaultPort;
        device.group = "uuid-" + address;
        device.serial = network;
        device.active = checked;
        return device;
    }

    /** A sync code is the last two parts of an address on this network, then a port other than the default. */
    @Test
    public void syncCodeGivesAddressAndPort() {
        NetworkAddress device = NetworkHelper.getDevice("0A0B", app);
        assertEquals("127.0.10.11", device.address);
        assertEquals(NetworkAddress.defaultPort, device.port);
        assertEquals(0x1234, NetworkHelper.getDevice("0A0B1234", app).port);
        assertNull(NetworkHelper.getDevice("0A0B1", app));
    }
}
