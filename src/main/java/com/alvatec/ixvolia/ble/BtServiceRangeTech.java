/*
 * Runs as a bound Android service that holds one BLE GATT connection at a time and passes its
 * events to the app as local broadcasts. A client binds, takes the instance from LocalBinder,
 * calls initialize and then connect. From there gattCallback records connectionState, starts
 * service discovery once connected, and reports each stage under its own action string. After
 * ACTION_SERVICES_DISCOVERED the client calls enableTxNotification, so notified TX values arrive
 * as ACTION_DATA_AVAILABLE with the bytes in EXTRA_DATA, and writeRxCharacteristic sends bytes the
 * other way. Client calls and the callback both change bluetoothGatt, deviceAddress and
 * connectionState.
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
public class BtServiceRangeTech extends Service {
	/**
	 * Every action and extra key starts with this class's full name and a dot, so these broadcasts
	 * use different strings from other services that reuse the same suffixes.
	 */
	final public static String ACTION_PREFIX = BtServiceRangeTech.class.getName() + ".";
	public final static String ACTION_CONNECTED = ACTION_PREFIX + "ACTION_GATT_CONNECTED";
	final public static String ACTION_DISCONNECTED = ACTION_PREFIX + ".ACTION_GATT_DISCONNECTED";
	final public static String ACTION_SERVICES_DISCOVERED = ACTION_PREFIX + ".ACTION_GATT_SERVICES_DISCOVERED";
	final public static String ACTION_DATA_AVAILABLE = ACTION_PREFIX + ".ACTION_DATA_AVAILABLE";
	final public static String ACTION_DESCRIPTOR = ACTION_PREFIX + ".ACTION_DESCRIPTOR";
	/**
	 * Key of the raw byte array that broadcastCharacteristic adds, only for values of the TX
	 * characteristic.
	 */
	final public static String EXTRA_DATA = ACTION_PREFIX + ".EXTRA_DATA";
    final public static String ACTION_UART_UNSUPPORTED = ACTION_PREFIX + ".DEVICE_DOES_NOT_SUPPORT_UART";

    final public static UUID RX_SERVICE_UUID = UUID.fromString("958de860-ee25-4627-9cf8-7821b18cbd29");
    final public static UUID RX_CHARACTERISTIC_UUID = UUID.fromString("958de861-ee25-4627-9cf8-7821b18cbd29");
    final public static UUID TX_CHARACTERISTIC_UUID = UUID.fromString("958de862-ee25-4627-9cf8-7821b18cbd29");
    /**
     * enableTxNotification writes ENABLE_NOTIFICATION_VALUE into this descriptor so that the
     * device starts sending TX notifications.
     */
    final public static UUID CLIENT_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public BluetoothManager bluetoothManager;
    public BluetoothAdapter bluetoothAdapter;
	/**
	 * Address the current bluetoothGatt was opened for. Because close clears it, connect reuses a
	 * GATT only for the same address while that GATT is still open.
	 */
	public String deviceAddress;
	/**
	 * Null until connect and again after close. The callback and both write methods work on this
	 * field, not on a GATT passed in.
	 */
	public BluetoothGatt bluetoothGatt;
	public final IBinder binder = new LocalBinder();
	public int connectionState = BluetoothProfile.STATE_DISCONNECTED;

	// Logging is disabled.
	public final void log(String message) {
	}

    /**
     * Returns a reference to the service in order for clients to invoke public methods
     */
    public class LocalBinder extends Binder {
        public BtServiceRangeTech getService() {
            return BtServiceRangeTech.this;
        }
    }

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// disconnect must run first, because close sets bluetoothGatt to null and disconnect
		// returns early on null.
		this.disconnect();
		this.close();
		return super.onUnbind(intent);
	}

	public final BluetoothGattCallback gattCallback =new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			String intentAction;
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				// The outcome arrives later in onServicesDiscovered, so clients should wait for
				// that broadcast before any lookup.
				bluetoothGatt.discoverServices();	// Attempts to discover services after successful connection.
				connectionState = BluetoothProfile.STATE_CONNECTED;
				intentAction = ACTION_CONNECTED;
				broadcastUpdate(intentAction, "Timer Connected");
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				intentAction = ACTION_DISCONNECTED;
				connectionState = BluetoothProfile.STATE_DISCONNECTED;
				// The GATT status is appended as a number, so status 8 gives "Timer Disconnected
				// 8".
				broadcastUpdate(intentAction, "Timer Disconnected " + status);
			}
		}
		@Override
		// New services discovered
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// A failed discovery sends no broadcast, so a client waiting for
			// ACTION_SERVICES_DISCOVERED gets no signal.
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
			// Reports the device's answer as "Descriptor true" or "Descriptor false". It comes
			// after enableTxNotification's own "Descriptor Write ..." broadcast under the same
			// action.
			broadcastUpdate(ACTION_DESCRIPTOR, "Descriptor " + (status == BluetoothGatt.GATT_SUCCESS));
		}
	};

	public void broadcastUpdate(String action, String msg) {
		final Intent intent = new Intent(action);
		intent.putExtra("MSG", msg);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	public void broadcastCharacteristic(String action, BluetoothGattCharacteristic ch) {
		final Intent intent = new Intent(action);
		// Values of any other characteristic are still broadcast, but without EXTRA_DATA, so
		// receivers must allow for the extra to be missing.
		if (TX_CHARACTERISTIC_UUID.equals(ch.getUuid())) {
			try {
				final byte[] rxBytes = ch.getValue();
				intent.putExtra(EXTRA_DATA, rxBytes);
			} catch (Exception e) {
			}
		}
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Returns true once an adapter is held. The manager is fetched only once, while the adapter is
     * fetched again on every call.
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
	 * True means an attempt was started, not that the link is up; the outcome comes through
	 * onConnectionStateChange.
	 */
	public boolean connect(final String address) {
		if (this.bluetoothAdapter == null || address == null) {
			return false;
		}
		// Previously connected device. Try to reconnect.
		if (address.equals(this.deviceAddress)&& this.bluetoothGatt != null) {
			if (this.bluetoothGatt.connect()) {
				connectionState = BluetoothProfile.STATE_CONNECTING;
				return true;
			} else {
				return false;
			}
		}

		final BluetoothDevice device = this.bluetoothAdapter.getRemoteDevice(address);
		if (device == null) {
			return false;
		}
		// We want to directly connect to the device, so we are setting the autoConnect
		// parameter to false.
		this.close();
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
		// Clearing the address makes the next connect to the same address build a fresh GATT
		// instead of reusing this closed one.
		this.deviceAddress = null;
		this.bluetoothGatt.close();
		this.bluetoothGatt = null;
	}

	/**
	 * Call after ACTION_SERVICES_DISCOVERED; before discovery, getService finds nothing and
	 * "RX_SERVICE not found" is broadcast.
	 */
	public void enableTxNotification() {
		if (this.bluetoothGatt == null) {
			log("mBluetoothGatt null" + this.bluetoothGatt);
			broadcastUpdate(ACTION_UART_UNSUPPORTED, "No GATT");
			return;
		}
		BluetoothGattService rxService = this.bluetoothGatt.getService(RX_SERVICE_UUID);
		if (rxService == null) {
			log("Rx service not found!");
			broadcastUpdate(ACTION_UART_UNSUPPORTED, "RX_SERVICE not found");
			return;
		}
		BluetoothGattCharacteristic txChar = rxService.getCharacteristic(TX_CHARACTERISTIC_UUID);
		if (txChar == null) {
			log("Tx charateristic not found!");
			broadcastUpdate(ACTION_UART_UNSUPPORTED, "TX_CHAR Not found");
			return;
		}
		// This only enables delivery on the phone's side; the descriptor write below is what asks
		// the device to send.
		this.bluetoothGatt.setCharacteristicNotification(txChar, true);

		BluetoothGattDescriptor descriptor = txChar.getDescriptor(CLIENT_CONFIG_DESCRIPTOR_UUID);
		if (descriptor != null) {
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			final boolean descriptorWriteSuccessful = this.bluetoothGatt.writeDescriptor(descriptor);
			// The flag tells only whether the write was started. The device's answer comes through
			// onDescriptorWrite.
			broadcastUpdate(ACTION_DESCRIPTOR, "Descriptor Write " + descriptorWriteSuccessful);
		}
	}

	public void writeRxCharacteristic(byte[] value) {
		BluetoothGattService RxService = this.bluetoothGatt.getService(RX_SERVICE_UUID);
		log("mBluetoothGatt null" + this.bluetoothGatt);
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
		// The write result arrives through onCharacteristicWrite, which gattCallback does not
		// override, so no broadcast reports it.
		this.bluetoothGatt.writeCharacteristic(RxChar);
	}
}
