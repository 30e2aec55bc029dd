package app.net;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import app.base.AppState;
import app.export.MatchJsonIo;
import app.model.NetworkAddress;

/**
 * The devices found for a match, kept in the match folder in the form MatchJsonIo reads and
 * writes. An entry is one address, port, device uuid and network (see NetworkAddress.equals).
 */
public class DeviceStore {

    public static final String FILE_NAME = "source_devices.json";

    public static String path(String matchId) {
        return AppState.matchFolder(matchId) + FILE_NAME;
    }

    /** Every stored device; none when the file is missing or cannot be read. */
    public static synchronized ArrayList<NetworkAddress> readDevices(String matchId) {
        if (matchId == null || !new File(path(matchId)).exists()) {
            return new ArrayList<NetworkAddress>();
        }
        try {
            return MatchJsonIo.loadSourceDevices(path(matchId));
        } catch (Exception e) {
            Log.e("Ixvolia", "Failed to read devices", e);
            return new ArrayList<NetworkAddress>();
        }
    }

    /** The stored devices found on the given network. */
    public static ArrayList<NetworkAddress> loadDevices(String matchId, String networkId) {
        ArrayList<NetworkAddress> devices = new ArrayList<NetworkAddress>();
        for (NetworkAddress device : readDevices(matchId)) {
            if (networkId == null ? device.serial == null : networkId.equals(device.serial)) {
                devices.add(device);
            }
        }
        return devices;
    }

    /**
     * Adds the device or replaces its entry. With keepChecked, a replaced entry keeps its check
     * mark, so a new scan or sync result does not change the user's choice.
     */
    public static synchronized void saveDevice(String matchId, NetworkAddress device, boolean keepChecked) {
        ArrayList<NetworkAddress> devices = readDevices(matchId);
        int index = devices.indexOf(device);
        if (index < 0) {
            devices.add(device);
        } else {
            if (keepChecked) {
                device.active = devices.get(index).active;
            }
            devices.set(index, device);
        }
        write(matchId, devices);
    }

    public static synchronized void removeDevice(String matchId, NetworkAddress device) {
        ArrayList<NetworkAddress> devices = readDevices(matchId);
        devices.removeAll(Collections.singleton(device));
        write(matchId, devices);
    }

    public static void write(String matchId, ArrayList<NetworkAddress> devices) {
        try {
            MatchJsonIo.saveSourceDevices(path(matchId), devices);
        } catch (Exception e) {
            // Like other saves of the app, a failure is only logged.
            Log.e("Ixvolia", "Failed to save devices", e);
        }
    }
}
