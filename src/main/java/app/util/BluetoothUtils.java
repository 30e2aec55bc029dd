/*
 * Checks whether the device's Bluetooth adapter is switched on, and picks the runtime permissions
 * Bluetooth work needs based on the Android version. Neither method keeps state, and errors from
 * the system service are reported rather than thrown.
 */
package app.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import app.report.ErrorReporter;

public class BluetoothUtils {

    /**
     * Verifies if bluetooth is currently on
     */
    @TargetApi(18)
    public static boolean isBluetoothEnabled(Activity act) {
        // Below API 18 the BluetoothManager service does not exist, so such devices always get
        // false.
        if (Build.VERSION.SDK_INT >= 18) {
            PackageManager manager = act.getPackageManager();
            if (!manager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH))
                return false;

            BluetoothManager bluetooth = null;
            try {
                bluetooth = (BluetoothManager) act.getSystemService(Context.BLUETOOTH_SERVICE);
                if (bluetooth == null)
                    return false;
                BluetoothAdapter adapter = bluetooth.getAdapter();
                return adapter != null && adapter.isEnabled();
            } catch (Exception ex) {
                // Any failure while getting the service or the adapter is reported and then
                // treated as disabled by the return below.
                ErrorReporter.getInstance().report(ex);
            }
        }

        return false;
    }

    public static String[] getRequiredPermissions() {
        // Android 12 (API 31, S) and later get the dedicated connect and scan permissions; earlier
        // versions get fine location instead.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                new String[] { Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN } :
                new String[] { Manifest.permission.ACCESS_FINE_LOCATION };
    }

}
