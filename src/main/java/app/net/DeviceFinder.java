package app.net;

import java.util.ArrayList;

import app.model.NetworkAddress;

/** The devices of a quick sync: those checked for the match on the current network. */
public class DeviceFinder {

    public static ArrayList<NetworkAddress> findDevices(String matchId, String networkId) {
        ArrayList<NetworkAddress> devices = new ArrayList<NetworkAddress>();
        for (NetworkAddress device : DeviceStore.loadDevices(matchId, networkId)) {
            if (device.active) {
                devices.add(device);
            }
        }
        return devices;
    }
}
