/*
 * Runs a bound Android service that owns one BLE GATT connection and passes its events to the app
 * as local broadcasts. A client binds through LocalBinder, calls initialize to obtain the adapter,
 * then calls connectDevice with an address. gattCallback then reports connection changes,
 * discovered services, descriptor writes and characteristic values as Intents. After discovery,
 * enableNotifications makes the device push values on the notify characteristic, and writeData
 * sends bytes to the write characteristic; unbinding disconnects and closes the GATT.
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
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.UUID;

/**
 * Lint no longer checks Bluetooth permissions on these calls, so the permissions must be granted
 * before the service is used.
 */
@SuppressLint("MissingPermission")
@TargetApi(18)
public class BtServiceSSP extends Service {
    /**
     * Every action and extra name begins with the class name, which keeps these broadcasts
     * distinct from other senders'.
     */
    public final static String packagePrefix = BtServiceSSP.class.getName() + ".";

    public final static String actionGattConnected = packagePrefix + "ACTION_GATT_CONNECTED"
    ;
    public final static String actionGattDisconnected = packagePrefix + ".ACTION_GATT_DISCONNECTED"
    ;
    public final static String actionServicesDiscovered = packagePrefix + ".ACTION_GATT_SERVICES_DISCOVERED"
    ;
    public final static String actionDataAvailable = packagePrefix + ".ACTION_DATA_AVAILABLE"
    ;
    public final static String actionDescriptor = packagePrefix + ".ACTION_DESCRIPTOR"
    ;

    /**
     * Key under which data broadcasts carry the raw characteristic bytes.
     */
    public final static String extraData = packagePrefix + ".EXTRA_DATA"
    ;

    public final static String actionUartUnsupported = packagePrefix + ".DEVICE_DOES_NOT_SUPPORT_UART"
    ;


    /**
     * Both the write and the notify characteristics are looked up inside this GATT service.
     */
    public final static UUID uartServiceUuid =
            UUID.fromString("6ee549a3-73cb-4f08-8569-39280e8103ec");
    public final static UUID writeCharUuid =
            UUID.fromString("12953d54-24ba-4caa-861c-183ca06fff33");
    public final static UUID notifyCharUuid =
            UUID.fromString("12953d54-24ba-4caa-861c-183ca06fff33");
    /**
     * The standard client characteristic configuration descriptor; enableNotifications writes
     * ENABLE_NOTIFICATION_VALUE to it.
     */
    public final static UUID clientConfigUuid =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final IBinder binder = new LocalBinder();

    public BluetoothManager bluetoothManager;
    public BluetoothAdapter bluetoothAdapter;
    public BluetoothGatt bluetoothGatt;
    /**
     * Address of the device behind bluetoothGatt; connectDevice reuses the existing GATT when
     * asked for the same address, and closeGatt clears it.
     */
    public String deviceAddress;

    /**
     * Clients read this to tell connecting (1) from connected (2); connectDevice sets connecting
     * and gattCallback updates it.
     */
    public int connectionState = STATE_DISCONNECTED;

    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    /**
     * Every log call ends here and is discarded.
     */
    public final void log(String string) {
        // Logging is disabled
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // After using a given device, BluetoothGatt.close() is called
        // such that resources are cleaned up properly.
        disconnectGatt();
        // Close follows disconnect; a closed GATT is not reused, so the next connectDevice builds
        // a new one.
        closeGatt();

        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public void broadcastCharacteristic(final String action,
                                 final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);
        // Only the notify characteristic's value is attached; any other characteristic still
        // broadcasts the action, but without the extra.
        if (notifyCharUuid.equals(characteristic.getUuid())) {
            try {
                byte[] flag = characteristic.getValue();
                intent.putExtra(BtServiceSSP.extraData,flag);
            }
            catch(Exception e) {}
        }

        LocalBroadcastManager.getInstance(BtServiceSSP.this).sendBroadcast(intent);
    }

    public void broadcastMessage(final String action, final String msg) {
        final Intent intent = new Intent(action);
        intent.putExtra("MSG", msg);
        LocalBroadcastManager.getInstance(BtServiceSSP.this).sendBroadcast(intent);
    }

    public void closeGatt() {
        if (bluetoothGatt == null) {
            return;
        }
        // Clearing the address stops connectDevice from trying to reuse the closed GATT.
        deviceAddress = null;
        bluetoothGatt.close();
        bluetoothGatt = null;
    }

    public boolean connectDevice(String address) {
        if (bluetoothAdapter == null || address == null) {
            return false;
        }

        // Previously connected device. Try to reconnect.
        if (address.equals(deviceAddress) && bluetoothGatt != null) {
            // On an existing GATT, connect only reports whether the attempt started; the state
            // becomes connecting, and the callback sets connected later.
            if (bluetoothGatt.connect()) {
                connectionState = STATE_CONNECTING;
                return true;
            } else {
                return false;
            }
        }

        final BluetoothDevice device = bluetoothAdapter
                .getRemoteDevice(address);
        if (device == null) {
            return false;
        }

        // Any earlier GATT is closed first, so only one connection is held at a time.
        closeGatt();
        // connect
        bluetoothGatt = device.connectGatt(this, false, gattCallback);
        deviceAddress = address;
        connectionState = STATE_CONNECTING;

        return true;
    }

    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Service discovery starts as soon as the link is up; its result arrives in
                // onServicesDiscovered, after which a client can enable notifications.
                bluetoothGatt.discoverServices();
                connectionState = STATE_CONNECTED;
                broadcastMessage(actionGattConnected, "Timer Connected");
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connectionState = STATE_DISCONNECTED;
                // The GATT status code is appended to the disconnect message text.
                broadcastMessage(actionGattDisconnected, "Timer Disconnected "+ status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {

            broadcastCharacteristic(actionDataAvailable, characteristic);
        }


        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic,int status) {

            // Failed reads are not broadcast.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastCharacteristic(actionDataAvailable, characteristic);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {
            // Reports whether the descriptor write succeeded, under the same action as the write
            // attempt in enableNotifications.
            broadcastMessage(actionDescriptor, "Descriptor " + (status == BluetoothGatt
                    .GATT_SUCCESS));
        }

        // New services discovered
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Failed discovery sends nothing, so a client waiting for this action never proceeds
            // to enable notifications.
            if (status == BluetoothGatt.GATT_SUCCESS) {

                broadcastMessage(actionServicesDiscovered, "Services discovered");
            }
        }
    };

    public void disconnectGatt() {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            return;
        }
        bluetoothGatt.disconnect();
    }

    public void enableNotifications() {


        // Each missing piece is broadcast under the UART-unsupported action with a message naming
        // it, and the method returns.
        if(bluetoothGatt==null) {
            log("mBluetoothGatt null" + bluetoothGatt);
            broadcastMessage(actionUartUnsupported, "No GATT");
            return;
        }


        BluetoothGattService gattService = bluetoothGatt.getService(uartServiceUuid);
        if(gattService==null) {
            log("Rx service not found!");
            broadcastMessage(actionUartUnsupported, "RX_SERVICE not found");
            return;
        }
        BluetoothGattCharacteristic notifyCharacteristic = gattService.getCharacteristic(notifyCharUuid);

        if(notifyCharacteristic==null) {
            log("Tx charateristic not found!");
            broadcastMessage(actionUartUnsupported, "TX_CHAR Not found");
            return;
        }

        // This call only enables delivery on the phone; the descriptor write below asks the device
        // itself to send notifications.
        bluetoothGatt.setCharacteristicNotification(notifyCharacteristic, true);

        BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(clientConfigUuid);

        if(descriptor!= null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

            // The broadcast says only whether the write was queued; the outcome arrives later in
            // onDescriptorWrite.
            final boolean isOkay = bluetoothGatt.writeDescriptor(descriptor);
            broadcastMessage(actionDescriptor, "Descriptor Write " +isOkay);
        }
    }

    public class LocalBinder extends Binder {
        public BtServiceSSP getService() {
            return BtServiceSSP.this;

        }
    }

    /**
     * Initializes the Bluetooth manager and adapter.
     */
    public boolean initialize() {
        // The manager is cached after the first success, but the adapter is fetched again on each
        // call; false means no Bluetooth is available.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null)
                return false;
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null)
            return false;
        return true;
    }


    public void writeData(byte[] data) {



        // The service and characteristic are looked up again on every write, and a missing one is
        // broadcast as UART unsupported instead of being written.
        BluetoothGattService gattService = bluetoothGatt.getService(uartServiceUuid);
        log("mBluetoothGatt null" + bluetoothGatt);
        if(gattService==null) {
            log("Rx service not found!");
            broadcastMessage(actionUartUnsupported, "RX_SERVICE not found");
            return;
        }
        BluetoothGattCharacteristic writeCharacteristic = gattService.getCharacteristic(writeCharUuid);

        if(writeCharacteristic==null) {
            log("Rx charateristic not found!");
            broadcastMessage(actionUartUnsupported, "RX_CHAR not found");
            return;
        }

        writeCharacteristic.setValue(data);
        // The returned status of the queued write is not checked.
        bluetoothGatt.writeCharacteristic(writeCharacteristic);
    }
}
