package app.timer;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import androidx.appcompat.app.AlertDialog;

import app.base.Competitor;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Scan for timer devices: each advertisement that a TimerDevice.DeviceType knows is added to the
 * entries, keyed by address, and shown in the dialog's list.
 */
public abstract class DeviceScanner extends BleScanner {
    public final Activity activity;
    public final AlertDialog dialog;
    public final BluetoothAdapter bluetoothAdapter;
    public final ResultAdapter resultAdapter;
    public final Map<String, Competitor> entries;
    public final Competitor prevDevice;

    public DeviceScanner(Activity activity, AlertDialog dialog, BluetoothAdapter bluetoothAdapter, ResultAdapter resultAdapter,
                         Map<String, Competitor> entries, Competitor prevDevice) {
        this.activity = activity;
        this.dialog = dialog;
        this.bluetoothAdapter = bluetoothAdapter;
        this.resultAdapter = resultAdapter;
        this.entries = entries;
        this.prevDevice = prevDevice;
    }

    /**
     * Split an advertisement into its records: length, type, data. The map goes from type to data.
     *
     * @param scanRecord raw advertisement
     * @return records in their order
     */
    public static LinkedHashMap<Integer, byte[]> parseRecords(byte[] scanRecord) {
        LinkedHashMap<Integer, byte[]> records = new LinkedHashMap<Integer, byte[]>();
        int index = 0;
        while (scanRecord != null && index + 1 < scanRecord.length) {
            int length = scanRecord[index] & 0xFF;
            if (length == 0 || index + 1 + length > scanRecord.length)
                break;
            byte[] data = new byte[length - 1];
            System.arraycopy(scanRecord, index + 2, data, 0, length - 1);
            records.put(scanRecord[index + 1] & 0xFF, data);
            index += length + 1;
        }
        return records;
    }

    /**
     * Handle a device seen by the scan. The stored device keeps its entry and settings.
     *
     * @param device     device found
     * @param scanRecord its advertisement
     */
    public void onDevice(BluetoothDevice device, byte[] scanRecord) {
        if (!dialog.isShowing()) {
            setScanning(false);
            return;
        }
        final Competitor entry = TimerDevice.DeviceType.detect(device, parseRecords(scanRecord));
        if (entry == null || (prevDevice != null && prevDevice.name.equals(entry.name)))
            return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                entries.put(entry.name, entry);
                resultAdapter.setEntries(entries.values());
            }
        });
    }
}
