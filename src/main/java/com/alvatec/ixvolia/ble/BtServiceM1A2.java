/*
 * A bound Android service that holds one BLE GATT connection to a peripheral with a UART-style
 * service and relays GATT events to the app as local broadcasts. A client binds, reaches the
 * service through LocalBinder, calls initialize and then connect with an address; the callback
 * starts discovery on connection. After discovery, enableTxNotification makes TX values arrive as
 * DATA_AVAILABLE_ACTION broadcasts and writeRxCharacteristic sends bytes to the RX characteristic.
 * A remote disconnect only broadcasts and keeps the GATT, which stays held until close, a connect
 * to another address or unbinding.
 */
package com.alvatec.ixvolia.ble;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.UUID;

@TargetApi(18)
@SuppressLint("MissingPermission")
public class BtServiceM1A2 extends Service {

    /**
     * The class name plus a dot, so the actions and extra key built from it belong to this service
     * class alone.
     */
    public final static String PREFIX = BtServiceM1A2.class.getName() + ".";

    public static final String GATT_CONNECTED_ACTION = PREFIX + "ACTION_GATT_CONNECTED";
    public static final String GATT_DISCONNECTED_ACTION = PREFIX + ".ACTION_GATT_DISCONNECTED";
    public static final String GATT_SERVICES_DISCOVERED_ACTION = PREFIX + ".ACTION_GATT_SERVICES_DISCOVERED";
    public static final String DATA_AVAILABLE_ACTION = PREFIX + ".ACTION_DATA_AVAILABLE";
    public static final String DESCRIPTOR_ACTION = PREFIX + ".ACTION_DESCRIPTOR";
    public static final String EXTRA_DATA_KEY = PREFIX + ".EXTRA_DATA";
    public static final String DEVICE_NOT_SUPPORT_UART_ACTION = PREFIX + ".DEVICE_DOES_NOT_SUPPORT_UART";
    // Bluetooth Specific
    public static final UUID UART_SERVICE_UUID = UUID.fromString("0000FFF0-0000-1000-8000-00805f9b34fb");
    public static final UUID TX_CHAR_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"); // notify
    public static final UUID RX_CHAR_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"); // write
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"); // used in code to enable notifications

    /**
     * Returned from onBind; same-process clients cast it to LocalBinder to call this service
     * directly.
     */
    public final IBinder binder = new LocalBinder();

    /**
     * Holds one of the three STATE_ constants below, written by connect and the GATT callback.
     */
    public int connectionState = STATE_DISCONNECTED;

    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    public BluetoothManager bluetoothManager;
    public BluetoothAdapter bluetoothAdapter;
    /**
     * Set by connect and cleared by close along with deviceAddress; together they decide whether
     * connect reuses the GATT.
     */
    public BluetoothGatt bluetoothGatt;
    public String deviceAddress;

    public class LocalBinder extends Binder {
        public BtServiceM1A2 getService() {
            return BtServiceM1A2.this;
        }
    }

    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {

                // Discovery starts as soon as the link is up; success is reported in
                // onServicesDiscovered.
                bluetoothGatt.discoverServices();

                connectionState = STATE_CONNECTED;

                broadcastUpdate(GATT_CONNECTED_ACTION, "Timer Connected");
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The GATT is neither closed nor reconnected here, so a later connect with the
                // same address reuses it.
                connectionState = STATE_DISCONNECTED;

                broadcastUpdate(GATT_DISCONNECTED_ACTION, "Timer Disconnected " + status);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery sends no broadcast.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(GATT_SERVICES_DISCOVERED_ACTION,"Services discovered");
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastCharacteristic(DATA_AVAILABLE_ACTION, characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // TX values reach this method once enableTxNotification has enabled notifications.
            broadcastCharacteristic(DATA_AVAILABLE_ACTION, characteristic);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Status 0 is GATT_SUCCESS, so the message ends in true only on a successful
            // descriptor write.
            broadcastUpdate(DESCRIPTOR_ACTION, "Descriptor " + (status == 0));
        }
    };

    public void broadcastUpdate(String action, String msg) {
        final Intent intent = new Intent(action);
        intent.putExtra("MSG", msg);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    /**
     * Only a TX characteristic gets its bytes under EXTRA_DATA_KEY; other characteristics, or an
     * exception while reading the value, still send the action without data.
     */
    public void broadcastCharacteristic(String action, BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);

        if (TX_CHAR_UUID.equals(characteristic.getUuid())) {
            try {
                byte[] data = characteristic.getValue();
                intent.putExtra(EXTRA_DATA_KEY, data);
            } catch (Exception e){
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public void close() {
        // With no GATT this returns before deviceAddress is touched.
        if (bluetoothGatt == null) {
            return;
        }

        deviceAddress = null;

        bluetoothGatt.close();
        bluetoothGatt = null;
    }

    /**
     * Returns false before initialize has found an adapter, for a null address, or when no device
     * is returned. The address last connected with a live GATT reuses that GATT; any other address
     * disconnects and closes the old GATT and opens a new one with autoConnect false and no
     * transport choice.
     */
    public boolean connect(final String address) {
        if (bluetoothAdapter == null || address == null) {
            return false;
        }


        if (address.equals(deviceAddress) && bluetoothGatt != null) {

            if (bluetoothGatt.connect()) {
                connectionState = STATE_CONNECTING;
                return true;
            } else {
                return false;
            }
        }

        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            return false;
        }

        // Disconnect and close run before bluetoothGatt is overwritten, so at most one GATT is
        // held.
        disconnect();
        close();
        bluetoothGatt = device.connectGatt(this, false, gattCallback);

        // Set after the new GATT is assigned, so a repeat call with this address reconnects
        // instead of opening another.
        deviceAddress = address;
        connectionState = STATE_CONNECTING;
        return true;
    }

    /**
     * Call only after services are discovered, or the service lookup fails and
     * DEVICE_NOT_SUPPORT_UART_ACTION is sent. The local enable and the descriptor write are both
     * needed for the peripheral to send notifications.
     */
    public void enableTxNotification() {

        if (bluetoothGatt == null) {
            log("mBluetoothGatt null" + bluetoothGatt);
            broadcastUpdate(DEVICE_NOT_SUPPORT_UART_ACTION,"No GATT");
            return;
        }
        BluetoothGattService RxService = bluetoothGatt.getService(UART_SERVICE_UUID);
        if (RxService == null) {
            log("Rx service not found!");
            broadcastUpdate(DEVICE_NOT_SUPPORT_UART_ACTION,"RX_SERVICE not found");
            return;
        }
        BluetoothGattCharacteristic TxChar = RxService.getCharacteristic(TX_CHAR_UUID);
        if (TxChar == null) {
            log("Tx charateristic not found!");
            broadcastUpdate(DEVICE_NOT_SUPPORT_UART_ACTION,"TX_CHAR Not found");
            return;
        }
        bluetoothGatt.setCharacteristicNotification(TxChar, true);
        BluetoothGattDescriptor descriptor = TxChar.getDescriptor(CLIENT_CONFIG_UUID);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // Only reports whether the write started; the result comes later through
            // onDescriptorWrite.
            boolean on = bluetoothGatt.writeDescriptor(descriptor);

            broadcastUpdate(DESCRIPTOR_ACTION,"Descriptor Write " + on);
        }
    }

    /**
     * Keeps the GATT object; only close releases it.
     */
    public void disconnect() {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            return;
        }
        bluetoothGatt.disconnect();
    }

    /**
     * Caches the manager but reads the adapter again each call; connect fails until this returns
     * true.
     */
    public boolean initialize() {
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                return false;
            }
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        return bluetoothAdapter != null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Disconnects and closes so the GATT is released when the last client unbinds.
        disconnect();
        close();
        return super.onUnbind(intent);
    }



    /**
     * Expects bluetoothGatt to be set and services discovered; it sets the bytes on the RX
     * characteristic and starts a write.
     */
    public void writeRxCharacteristic(byte[] value){
        BluetoothGattService RxService = bluetoothGatt.getService(UART_SERVICE_UUID);
        log("mBluetoothGatt null" + bluetoothGatt);
        if (RxService == null) {
            log("Rx service not found!");
            broadcastUpdate(DEVICE_NOT_SUPPORT_UART_ACTION,"RX_SERVICE not found");
            return;
        }
        BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(RX_CHAR_UUID);
        if (RxChar == null) {
            log("Rx charateristic not found!");
            broadcastUpdate(DEVICE_NOT_SUPPORT_UART_ACTION,"RX_CHAR not found");
            return;
        }
        RxChar.setValue(value);
        bluetoothGatt.writeCharacteristic(RxChar);

    }

    // Logging is disabled
    public final void log(String s) {
    }
}
