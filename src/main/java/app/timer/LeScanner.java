/*
 * Starts and stops a BLE scan through the adapter's older LE scan call, with this object as the
 * callback, so subclasses need only supply onLeScan.
 */
package app.timer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;

/**
 * Scan through BluetoothAdapter.startLeScan; each device found goes to onLeScan.
 */
@SuppressLint("MissingPermission")
public abstract class LeScanner extends BleScanner implements BluetoothAdapter.LeScanCallback {
    public final Activity activity;
    public final BluetoothAdapter bluetoothAdapter;

    public LeScanner(Activity activity, BluetoothAdapter bluetoothAdapter) {
        this.activity = activity;
        this.bluetoothAdapter = bluetoothAdapter;
    }

    @Override
    public void setScanning(boolean scanning) {
        if (scanning) {
            // Stopping needs the same callback instance that started the scan, which is why both
            // branches pass this.
            bluetoothAdapter.startLeScan(this);
        } else {
            bluetoothAdapter.stopLeScan(this);
        }
    }
}
