package app.net;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.UnknownHostException;

import app.model.NetworkAddress;

/**
 * This device on the Wi-Fi network: its IPv4 address, the network's name (the id under which the
 * devices found on it are kept) and the device behind another device's sync code.
 */
public class NetworkHelper {

    /** The port a LAN scan asks on each address. */
    public static int scanPort = NetworkAddress.defaultPort;

    /** The Wi-Fi IPv4 address, or null without a Wi-Fi connection. */
    public static InetAddress getWifiAddress(Context context) {
        WifiInfo info = getWifiInfo(context);
        int ip = info == null ? 0 : info.getIpAddress();
        if (ip == 0) {
            return null;
        }
        // WifiInfo keeps the address with its first part in the low byte.
        byte[] parts = {(byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)};
        try {
            return InetAddress.getByAddress(parts);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    public static String getHostAddress(Context context) {
        InetAddress address = getWifiAddress(context);
        return address == null ? "" : address.getHostAddress();
    }

    /**
     * The name of the Wi-Fi network without its quotes. Devices are stored under it, so the lists
     * show the devices found on the current network. Android hides it without location permission.
     */
    public static String getDeviceId(Context context) {
        WifiInfo info = getWifiInfo(context);
        String ssid = info == null ? null : info.getSSID();
        if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    public static String getMatchId(Context context) {
        return context.getSharedPreferences("applicationPREFS", Context.MODE_PRIVATE).getString("currMatch", null);
    }

    /**
     * Reverses NetworkAddress.formatCode on this device's network: four hex digits for the last two
     * parts of the address, four more for a port other than the default one. Null for a code of
     * another form or without a Wi-Fi address.
     */
    public static NetworkAddress getDevice(String code, Context context) {
        InetAddress own = getWifiAddress(context);
        code = code == null ? "" : code.trim();
        if (own == null || (code.length() != 4 && code.length() != 8)) {
            return null;
        }
        try {
            int host = Integer.parseInt(code.substring(0, 4), 16);
            int port = code.length() == 8 ? Integer.parseInt(code.substring(4), 16) : NetworkAddress.defaultPort;
            byte[] parts = own.getAddress();
            NetworkAddress device = new NetworkAddress();
            device.address = (parts[0] & 0xff) + "." + (parts[1] & 0xff) + "." + (host >> 8) + "." + (host & 0xff);
            device.port = port;
            return device;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static WifiInfo getWifiInfo(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifi == null ? null : wifi.getConnectionInfo();
    }
}
