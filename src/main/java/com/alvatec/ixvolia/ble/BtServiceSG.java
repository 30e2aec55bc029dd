/*
 * Keeps one BLE GATT connection inside a bound Android service and reports its events to the app
 * as local broadcasts. Each broadcast carries a "MSG" text or, for data, a byte array. Clients
 * bind, call initialize, then connect; gattCallback sets connectionState, asks for service
 * discovery once connected and broadcasts each step. After ACTION_SERVICES_DISCOVERED,
 * enableTxNotification subscribes to the single characteristic used for both directions, whose
 * values then arrive as ACTION_DATA_AVAILABLE, and writeRxCharacteristic writes bytes to that same
 * characteristic. Unbinding disconnects and then closes.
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
 * Service for managing connection and data communication with a GATT server hosted on a
 * given Bluetooth LE device.
 */
@SuppressLint("MissingPermission")
@TargetApi(18)
public class BtServiceSG extends Service {
	/**
	 * Action strings start with this class's name, so they differ from those of BtServiceRangeTech
	 * even where the suffixes match.
	 */
	final public static String ACTION_PREFIX = BtServiceSG.class.getName() + ".";
	public final static String ACTION_CONNECTED = ACTION_PREFIX + "ACTION_GATT_CONNECTED";
	final public static String ACTION_DISCONNECTED = ACTION_PREFIX + ".ACTION_GATT_DISCONNECTED";
	final public static String ACTION_SERVICES_DISCOVERED = ACTION_PREFIX + ".ACTION_GATT_SERVICES_DISCOVERED";
	final public static String ACTION_DATA_AVAILABLE = ACTION_PREFIX + ".ACTION_DATA_AVAILABLE";
	final public static String ACTION_DESCRIPTOR = ACTION_PREFIX + ".ACTION_DESCRIPTOR";
	final public static String EXTRA_DATA = ACTION_PREFIX + ".EXTRA_DATA";
    final public static String ACTION_UART_UNSUPPORTED = ACTION_PREFIX + ".DEVICE_DOES_NOT_SUPPORT_UART";

	final public static UUID RX_SERVICE_UUID = UUID.fromString("0000FFE0-0000-1000-8000-00805F9B34FB");
	final public static UUID RX_CHARACTERISTIC_UUID = UUID.fromString("0000FFE1-0000-1000-8000-00805F9B34FB");
	/**
	 * Same UUID as RX_CHARACTERISTIC_UUID: one characteristic carries both the writes and the
	 * notifications, and each value read or notified from it gets attached to the broadcast.
	 */
	final public static UUID TX_CHARACTERISTIC_UUID = UUID.fromString("0000FFE1-0000-1000-8000-00805F9B34FB");
    final public static UUID CLIENT_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public BluetoothManager bluetoothManager;
    public BluetoothAdapter bluetoothAdapter;
	/**
	 * Cleared by close. connect reuses the open GATT only while this still equals the requested
	 * address.
	 */
	public String deviceAddress;
	public BluetoothGatt bluetoothGatt;
	public final IBinder binder = new LocalBinder();
	/**
	 * connect sets STATE_CONNECTING and the callback sets CONNECTED or DISCONNECTED; nothing in
	 * this class reads it back.
	 */
	public int connectionState = BluetoothProfile.STATE_DISCONNECTED;

	// Logging is disabled.
	public final void log(String message) {
	}

	/**
     * Returns a reference to the service in order for clients to invoke public methods
     */
    public class LocalBinder extends Binder {
        public BtServiceSG getService() {
            return BtServiceSG.this;
        }
    }

	@Override
	public IBinder onBind(Intent intent) {
		return this.binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		this.disconnect();
		// Order matters: close nulls bluetoothGatt, after which disconnect would return without
		// acting.
		this.close();
		return super.onUnbind(intent);
	}

	public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			String intentAction;
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				// ACTION_CONNECTED goes out before discovery finishes, so services can only be
				// used once onServicesDiscovered has broadcast.
				BtServiceSG.this.bluetoothGatt.discoverServices();	// Attempts to discover services after successful connection.
				connectionState = BluetoothProfile.STATE_CONNECTED;
				intentAction = ACTION_CONNECTED;
				broadcastUpdate(intentAction, "Timer Connected");
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				intentAction = ACTION_DISCONNECTED;
				connectionState = BluetoothProfile.STATE_DISCONNECTED;
				// The GATT object stays open here, so a later connect to the same address reuses
				// it through bluetoothGatt.connect().
				broadcastUpdate(intentAction, "Timer Disconnected " + status);
            }
		}
		@Override
		// New services discovered
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// Nothing is sent when discovery fails.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(ACTION_SERVICES_DISCOVERED, "Services discovered");
			}
		}
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastCharacteristic(ACTION_DATA_AVAILABLE, characteristic);
			}
		}
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			broadcastCharacteristic(ACTION_DATA_AVAILABLE, characteristic);
		}
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			// This is the device's reply to the descriptor write. It is separate from the
			// "Descriptor Write" broadcast that enableTxNotification sends under the same action.
			broadcastUpdate(ACTION_DESCRIPTOR, "Descriptor " + (status == BluetoothGatt.GATT_SUCCESS));
		}
	};

	public void broadcastUpdate(String action, String msg) {
		final Intent intent = new Intent(action);
		intent.putExtra("MSG", msg);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	public void broadcastCharacteristic(String action, BluetoothGattCharacteristic characteristic) {
		final Intent intent = new Intent(action);
		// Any other characteristic is broadcast without EXTRA_DATA. If getValue throws, the
		// exception is swallowed and the intent goes out without data.
		if (TX_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
			try {
				final byte[] rxBytes = characteristic.getValue();
				intent.putExtra(EXTRA_DATA, rxBytes);
			} catch (Exception e) {
			}
		}
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    /**
     * Returns true only when both manager and adapter are present. The manager is cached; the
     * adapter is fetched anew on each call.
     */
    public boolean initialize() {
        // For API level 18 and above, get a reference to BluetoothAdapter through BluetoothManager.
		if (this.bluetoothManager == null) {
			this.bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (this.bluetoothManager == null) {
				return false;
			}
		}
		this.bluetoothAdapter = this.bluetoothManager.getAdapter();
		if (this.bluetoothAdapter == null) {
			return false;
		}
		return true;
    }

	/**
	 * True means a connection attempt started. Whether it succeeds comes later through
	 * onConnectionStateChange.
	 */
	public boolean connect(final String address) {
		if (this.bluetoothAdapter == null || address == null) {
			return false;
		}
		// Previously connected device. Try to reconnect.
		if (address.equals(this.deviceAddress) && this.bluetoothGatt != null) {
			if (this.bluetoothGatt.connect()) {
				this.connectionState = BluetoothProfile.STATE_CONNECTING;
				return true;
			} else {
				return false;
			}
		}

		final BluetoothDevice device = this.bluetoothAdapter.getRemoteDevice(address);
		if (device == null) {
			return false;
		}
		// A GATT still open for another address is released before a new one is opened.
		this.disconnect();
		// Runs after disconnect so that disconnect still sees bluetoothGatt. close then clears
		// deviceAddress, which is set again only after connectGatt.
		this.close();
		// We want to directly connect to the device, so we are setting the autoConnect
		// parameter to false.
		 this.bluetoothGatt = device.connectGatt(this, false, gattCallback);
		this.deviceAddress = address;
		connectionState = BluetoothProfile.STATE_CONNECTING;
		return true;
	}

	public void disconnect() {
		if (this.bluetoothAdapter == null || this.bluetoothGatt == null){
			return;
		}

		this.bluetoothGatt.disconnect();
	}

	public void close() {
		if (this.bluetoothGatt == null) {
			return;
		}
		// Clearing the address forces the next connect to build a new GATT rather than reuse this
		// closed one.
		this.deviceAddress = null;
		this.bluetoothGatt.close();
		this.bluetoothGatt = null;
	}

	/**
	 * Call after ACTION_SERVICES_DISCOVERED; before that, getService returns null and "BLE Service
	 * not found" is broadcast.
	 */
	public void enableTxNotification() {
		if (this.bluetoothGatt == null) {
			log("mBluetoothGatt null" + this.bluetoothGatt);
			broadcastUpdate(ACTION_UART_UNSUPPORTED, "No GATT");
			return;
		}
		BluetoothGattService rxService = bluetoothGatt.getService(RX_SERVICE_UUID);
		if (rxService == null) {
			log("Service not found!");
			broadcastUpdate(ACTION_UART_UNSUPPORTED, "BLE Service not found");
			return;
		}
		BluetoothGattCharacteristic txChar = rxService.getCharacteristic(TX_CHARACTERISTIC_UUID);
		if (txChar == null) {
			log("Tx charateristic not found!");
			broadcastUpdate(ACTION_UART_UNSUPPORTED, "TX_CHAR Not found");
			return;
		}
		// Enables delivery locally only; the descriptor write below is what asks the device to
		// notify.
		bluetoothGatt.setCharacteristicNotification(txChar, true);

		BluetoothGattDescriptor descriptor = txChar.getDescriptor(CLIENT_CONFIG_DESCRIPTOR_UUID);
		// Without the descriptor, nothing is written and no ACTION_DESCRIPTOR broadcast follows.
		if (descriptor != null) {
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			final boolean descriptorWriteSuccessful = bluetoothGatt.writeDescriptor(descriptor);
			broadcastUpdate(ACTION_DESCRIPTOR, "Descriptor Write " + descriptorWriteSuccessful);
		}
	}

	/**
	 * Expects connect to have opened bluetoothGatt and services to have been discovered. Failed
	 * lookups are broadcast as ACTION_UART_UNSUPPORTED.
	 */
	public void writeRxCharacteristic(byte[] value) {
		BluetoothGattService RxService = bluetoothGatt.getService(RX_SERVICE_UUID);
		log("mBluetoothGatt null" + bluetoothGatt);
		if (RxService == null) {
			log("Rx service not found!");
			broadcastUpdate(ACTION_UART_UNSUPPORTED, "BLE Service not found");
			return;
		}
		BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(RX_CHARACTERISTIC_UUID);
		if (RxChar == null) {
			log("Rx charateristic not found!");
			broadcastUpdate(ACTION_UART_UNSUPPORTED, "RX_CHAR not found");
			return;
		}
		RxChar.setValue(value);
		// Its outcome would arrive in onCharacteristicWrite, which gattCallback does not override,
		// so no broadcast reports it.
		bluetoothGatt.writeCharacteristic(RxChar);
	}
}
