/*
 * Runs the timer scan through the platform's BluetoothLeScanner; a single ScanCallback field
 * receives each result and hands its device and raw advertisement to onDevice.
 */
package app.timer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import androidx.appcompat.app.AlertDialog;

import app.base.Competitor;

import java.util.Map;

/**
 * Timer scan through the BluetoothLeScanner of API 21.
 */
@SuppressLint("MissingPermission")
public class LollipopScanner extends DeviceScanner {
    /**
     * Kept as one instance so stopScan can name the same callback that startScan registered.
     */
    public final ScanCallback callback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // A result without a scan record passes null, which parseRecords turns into an empty
            // record map.
            onDevice(result.getDevice(), result.getScanRecord() == null ? null : result.getScanRecord().getBytes());
        }
    };

    public LollipopScanner(Activity activity, AlertDialog dialog, BluetoothAdapter bluetoothAdapter, ResultAdapter resultAdapter,
                           Map<String, Competitor> entries, Competitor prevDevice) {
        super(activity, dialog, bluetoothAdapter, resultAdapter, entries, prevDevice);
    }

    @Override
    public void setScanning(boolean scanning) {
        BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
        // With no scanner from the adapter, neither start nor stop does anything.
        if (scanner == null)
            return;
        if (scanning) {
            scanner.startScan(callback);
        } else {
            scanner.stopScan(callback);
        }
    }
}
