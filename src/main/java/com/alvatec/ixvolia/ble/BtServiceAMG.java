/*
 * A bound Android service that drives one BLE GATT connection to a UART-style peripheral and
 * reports each event to the app as a local broadcast. A client binds, reaches the service through
 * LocalBinder, calls initialize to get the adapter and then connect with a device address. On
 * connection gattCallback starts service discovery; after discovery the client calls
 * enableTxNotification so TX values arrive as DATA_AVAILABLE_ACTION broadcasts, and
 * writeRxCharacteristic sends bytes the other way. The public fields bluetoothGatt, deviceAddress
 * and connectionState are shared by the callback and the public methods, and unbinding disconnects
 * and closes the GATT.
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
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.reflect.Method;
import java.util.UUID;

@TargetApi(18)
@SuppressLint("MissingPermission")
public class BtServiceAMG extends Service {
    /**
     * The class name plus a dot, so every action and extra key built from it belongs to this
     * service class alone.
     */
    public final static String PREFIX = BtServiceAMG.class.getName() + ".";
    public static final String GATT_CONNECTED_ACTION = PREFIX + "ACTION_GATT_CONNECTED";
    public static final String GATT_DISCONNECTED_ACTION = PREFIX + ".ACTION_GATT_DISCONNECTED";
    public static final String GATT_SERVICES_DISCOVERED_ACTION = PREFIX + ".ACTION_GATT_SERVICES_DISCOVERED";
    public static final String DATA_AVAILABLE_ACTION = PREFIX + ".ACTION_DATA_AVAILABLE";
    public static final String DESCRIPTOR_ACTION = PREFIX + ".ACTION_DESCRIPTOR";
    public static final String EXTRA_DATA_KEY = PREFIX + ".EXTRA_DATA";
    public static final String DEVICE_NOT_SUPPORT_UART_ACTION = PREFIX + ".DEVICE_DOES_NOT_SUPPORT_UART";
    /**
     * Holds both the RX and TX characteristics; enableTxNotification and writeRxCharacteristic
     * look it up on the GATT and broadcast DEVICE_NOT_SUPPORT_UART_ACTION when it is absent.
     */
    public static final UUID UART_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"); // write
    public static final UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e"); // notify
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"); // used in code to enable notifications

    /**
     * Returned from onBind; clients cast it to LocalBinder to call this service directly, which
     * works for clients in the same process.
     */
    public final IBinder binder = new LocalBinder();

    /**
     * Holds one of the three STATE_ constants below, written by connect and by the GATT callback.
     */
    public int connectionState = STATE_DISCONNECTED;

    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    public BluetoothManager bluetoothManager;
    public BluetoothAdapter bluetoothAdapter;
    /**
     * Set by connect and cleared by close together with deviceAddress; connect uses the pair to
     * decide whether to reuse the GATT.
     */
    public BluetoothGatt bluetoothGatt;
    public String deviceAddress;

    public class LocalBinder extends Binder {
        public BtServiceAMG getService() {
            return BtServiceAMG.this;
        }
    }

    /**
     * Passed to connectGatt in connect; it turns each GATT event into a local broadcast.
     */
    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {

                // Discovery starts as soon as the link is up; a successful result later arrives in
                // onServicesDiscovered as GATT_SERVICES_DISCOVERED_ACTION.
                bluetoothGatt.discoverServices();

                connectionState = STATE_CONNECTED;

                broadcastUpdate(GATT_CONNECTED_ACTION, "Timer Connected");
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connectionState = STATE_DISCONNECTED;

                // On status 133 the same gatt is asked to reconnect, and if that is accepted nothing
                // is broadcast or closed. Any other case broadcasts the disconnect with its status
                // and closes the gatt.
                if(status == 133 && bluetoothGatt.connect()){
                    connectionState = STATE_CONNECTING;
                } else {
                    broadcastUpdate(GATT_DISCONNECTED_ACTION, "Timer Disconnected " + status);
                    close();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery sends no broadcast at all.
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
            // Values from the TX characteristic reach this method once enableTxNotification has
            // enabled notifications.
            broadcastCharacteristic(DATA_AVAILABLE_ACTION, characteristic);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Status 0 is GATT_SUCCESS, so the message ends in true only when the descriptor write
            // succeeded.
            broadcastUpdate(DESCRIPTOR_ACTION, "Descriptor " + (status == 0));
        }
    };

    public void broadcastUpdate(String action, String msg) {
        final Intent intent = new Intent(action);
        // Every status broadcast carries its text under the "MSG" extra.
        intent.putExtra("MSG", msg);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    /**
     * Only a TX characteristic gets its bytes under EXTRA_DATA_KEY; any other characteristic, or
     * an exception while reading the value, still sends the action without data.
     */
    public void broadcastCharacteristic(String action, BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);

        if (TX_CHAR_UUID.equals(characteristic.getUuid())) {
            try {
                byte[] data = characteristic.getValue();
                intent.putExtra(EXTRA_DATA_KEY, data);
            } catch (Exception e){}
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public void close() {
        // With no GATT this returns before deviceAddress is touched; after a close, connect always
        // opens a new GATT rather than reconnecting.
        if (bluetoothGatt == null) {
            return;
        }

        deviceAddress = null;

        bluetoothGatt.close();
        bluetoothGatt = null;
    }

    /**
     * Returns false before initialize has found an adapter, for a null address, or when no device
     * is returned. For the last address with a live GATT it reuses that GATT; otherwise it closes
     * the old one and opens a new one with autoConnect false. Example: connect(A) twice reconnects
     * the same GATT, while connect(A) then connect(B) closes A's GATT first.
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

        // Closing first leaves only one GATT held, because bluetoothGatt is overwritten below.
        close();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23 the LE transport can be requested through the public connectGatt
            // overload.
            bluetoothGatt = device.connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            // Older platforms hide the transport parameter; reach it through reflection
            try {
                Method m = device.getClass().getDeclaredMethod("connectGatt",
                        new Class[] { Context.class, Boolean.TYPE, BluetoothGattCallback.class, Integer.TYPE });
                m.setAccessible(true);
                bluetoothGatt = (BluetoothGatt) m.invoke(device, this,
                        Boolean.valueOf(false), gattCallback, Integer.valueOf(BluetoothDevice.TRANSPORT_LE));
            } catch (Exception e) {
                // When the reflective call fails, connects without a transport and the platform
                // chooses one.
                bluetoothGatt = device.connectGatt(this, false, gattCallback);
            }
        }
        // Recorded after the GATT is assigned, so a later connect with the same address takes the
        // reuse path.
        deviceAddress = address;
        connectionState = STATE_CONNECTING;
        return true;
    }

    /**
     * Call only after services are discovered, since before that the service lookup finds nothing
     * and DEVICE_NOT_SUPPORT_UART_ACTION is sent. setCharacteristicNotification enables delivery
     * on the phone, and the descriptor write asks the peripheral to send notifications.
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
            // The boolean only says whether the write was started; its result comes later through
            // onDescriptorWrite as a second DESCRIPTOR_ACTION broadcast.
            boolean on = bluetoothGatt.writeDescriptor(descriptor);

            broadcastUpdate(DESCRIPTOR_ACTION,"Descriptor Write " + on);
        }
    }

    /**
     * Keeps the GATT; the disconnected branch of the callback then broadcasts and closes it,
     * unless the status 133 reconnect is accepted.
     */
    public void disconnect() {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            return;
        }
        bluetoothGatt.disconnect();
    }

    /**
     * Caches the manager but reads the adapter again on every call; connect returns false until
     * this has returned true.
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
        // Disconnects and then closes, so the GATT is released when the last client unbinds.
        disconnect();
        close();
        return super.onUnbind(intent);
    }

    /**
     * Expects bluetoothGatt to be set and services discovered; the bytes are set on the RX
     * characteristic and a write is started.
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
