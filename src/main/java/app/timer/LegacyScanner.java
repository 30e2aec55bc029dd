/*
 * Feeds the adapter's older LE scan into the timer detection of DeviceScanner: each result goes to
 * onDevice, which also stops the scan once the dialog has closed.
 */
package app.timer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import androidx.appcompat.app.AlertDialog;

import app.base.Competitor;

import java.util.Map;

/**
 * Timer scan through BluetoothAdapter.startLeScan, for platforms before API 21.
 */
@SuppressLint("MissingPermission")
public class LegacyScanner extends DeviceScanner implements BluetoothAdapter.LeScanCallback {
    public LegacyScanner(Activity activity, AlertDialog dialog, BluetoothAdapter bluetoothAdapter, ResultAdapter resultAdapter,
                         Map<String, Competitor> entries, Competitor prevDevice) {
        super(activity, dialog, bluetoothAdapter, resultAdapter, entries, prevDevice);
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // The signal strength is dropped; only the device and its raw advertisement matter for
        // detection.
        onDevice(device, scanRecord);
    }

    @Override
    public void setScanning(boolean scanning) {
        if (scanning) {
            bluetoothAdapter.startLeScan(this);
        } else {
            // Stopping needs the same callback instance that started the scan.
            bluetoothAdapter.stopLeScan(this);
        }
    }
}
