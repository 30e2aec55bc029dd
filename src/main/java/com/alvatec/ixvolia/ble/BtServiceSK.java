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

/**
 * Service for managing connection and data communication with a GATT server hosted on a
 * given Bluetooth LE device.
 */
@SuppressLint("MissingPermission")
@TargetApi(18)
public class BtServiceSK extends Service {
	/**
	 * Actions carry this class's name, so these broadcasts differ from the other timer services'.
	 * Every action except ACTION_CONNECTED has a doubled dot, e.g.
	 * "...BtServiceSK..ACTION_DISCONNECTED".
	 */
	final public static String ACTION_PREFIX = BtServiceSK.class.getName() + ".";
	public final static String ACTION_CONNECTED = ACTION_PREFIX + "ACTION_GATT_CONNECTED";
	final public static String ACTION_DISCONNECTED = ACTION_PREFIX + ".ACTION_GATT_DISCONNECTED";
	final public static String ACTION_SERVICES_DISCOVERED = ACTION_PREFIX + ".ACTION_GATT_SERVICES_DISCOVERED";
	final public static String ACTION_DATA_AVAILABLE = ACTION_PREFIX + ".ACTION_DATA_AVAILABLE";
	final public static String ACTION_DESCRIPTOR = ACTION_PREFIX + ".ACTION_DESCRIPTOR";
	final public static String EXTRA_DATA = ACTION_PREFIX + ".EXTRA_DATA";
	final public static String ACTION_UART_UNSUPPORTED = ACTION_PREFIX + ".DEVICE_DOES_NOT_SUPPORT_UART";

	final public static UUID RX_SERVICE_UUID = UUID.fromString("a9127c8e-3710-4628-bfe4-e8a1060d7682");
	final public static UUID RX_CHARACTERISTIC_UUID = UUID.fromString("d0092001-dd0d-44fb-a69c-6eb9839e0284");
	/**
	 * TX and RX share one UUID, so a single characteristic takes writes and sends notifications.
	 */
	final public static UUID TX_CHARACTERISTIC_UUID = UUID.fromString("d0092001-dd0d-44fb-a69c-6eb9839e0284");
	/**
	 * This is the standard Client Characteristic Configuration descriptor, used to turn on
	 * notifications on the device.
	 */
	final public static UUID CLIENT_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	public BluetoothManager bluetoothManager;
	public BluetoothAdapter bluetoothAdapter;
	public String deviceAddress;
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
		public BtServiceSK getService() {
			return BtServiceSK.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return this.binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// disconnect() must come first. close() nulls bluetoothGatt, after which disconnect()
		// returns without acting.
		this.disconnect();
		this.close();
		return super.onUnbind(intent);
	}

	public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			String intentAction;
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				// This uses the stored field, not the gatt argument. Services must be discovered
				// before enableTxNotification or writeRxCharacteristic can find them.
				BtServiceSK.this.bluetoothGatt.discoverServices();    // Attempts to discover services after successful connection.
				connectionState = BluetoothProfile.STATE_CONNECTED;
				intentAction = ACTION_CONNECTED;
				broadcastUpdate(intentAction, "Timer Connected");
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				intentAction = ACTION_DISCONNECTED;
				connectionState = BluetoothProfile.STATE_DISCONNECTED;
				// On GATT error 133, close and try to reconnect without reporting a disconnect
				if (status == 133 && bluetoothGatt != null) {
					final String address = deviceAddress;
					BtServiceSK.this.close();
					if (connect(address)) {
						return;
					}
				}
				// The broadcast goes out first, then close() runs. Afterwards bluetoothGatt and
				// deviceAddress are null, so the next connect() always creates a new GATT, unlike
				// the other two services.
				broadcastUpdate(intentAction, "Timer Disconnected " + status);
				BtServiceSK.this.close();

			}
		}
		@Override
		// New services discovered
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// A failed discovery is not broadcast.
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
			// Notifications have no status, so every change is forwarded.
			broadcastCharacteristic(ACTION_DATA_AVAILABLE, characteristic);
		}
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			// The device's reply to the descriptor write. enableTxNotification has already
			// reported whether the write was queued, so ACTION_DESCRIPTOR arrives twice.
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
		// The intent is always sent. It has EXTRA_DATA only for the shared characteristic, and
		// only if reading the value did not throw.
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
	 * Initializes a reference to the local Bluetooth adapter.
	 *
	 * @return Return true if the initialization is successful.
	 */
	public boolean initialize() {
		// For API level 18 and above, get a reference to BluetoothAdapter through BluetoothManager.
		if (this.bluetoothManager == null) {
			// The manager is cached, and the adapter is fetched on every call. connect() returns
			// false until this has succeeded.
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
	 * Connects to the GATT server hosted on the Bluetooth LE device.
	 *
	 * @param address The device address of the destination device.
	 * @return Return true if the connection is initiated successfully. The connection result
	 * is reported asynchronously through the
	 * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
	 * callback.
	 */
	public boolean connect(final String address) {
		if (this.bluetoothAdapter == null || address == null) {
			return false;
		}
		// Previously connected device. Try to reconnect.
		if (address.equals(this.deviceAddress) && this.bluetoothGatt != null) {
			// Reuse happens only for the same address while a GATT still exists. After any
			// reported disconnect other than status 133, close() has cleared both.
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
		this.close();
		// We want to directly connect to the device, so we are setting the autoConnect
		// parameter to false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			this.bluetoothGatt = device.connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
		} else {
			// Use reflection to request the LE transport on older API levels
			try {
				// The lookup targets the four-argument overload whose last parameter is an int
				// transport. setAccessible is needed because that overload is not public on these
				// levels.
				Method m = device.getClass().getDeclaredMethod("connectGatt", Context.class, boolean.class, BluetoothGattCallback.class, Integer.TYPE);
				m.setAccessible(true);
				this.bluetoothGatt = (BluetoothGatt) m.invoke(device, this, false, gattCallback, 2/*BluetoothDevice.TRANSPORT_LE*/);
			} catch (Exception e) {
				// Any reflection failure falls back to the three-argument call, which does not
				// pick a transport.
				this.bluetoothGatt = device.connectGatt(this, false, gattCallback);
			}
		}
		this.deviceAddress = address;
		// true only means the attempt started. The result arrives in onConnectionStateChange.
		connectionState = BluetoothProfile.STATE_CONNECTING;
		return true;
	}

	/**
	 * Disconnects an existing connection or cancel a pending connection. The disconnection result
	 * is reported asynchronously through the
	 * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
	 * callback.
	 */
	public void disconnect() {
		if (this.bluetoothAdapter == null || this.bluetoothGatt == null) {
			return;
		}
		// The GATT is kept here. It is released by the disconnect callback or by close().
		this.bluetoothGatt.disconnect();

	}

	/**
	 * After using a given BLE device, the app must call this method to ensure resources are
	 * released properly.
	 */
	public void close() {
		if (this.bluetoothGatt == null) {
			return;
		}
		// Clearing the address stops connect() from reconnecting through a closed GATT.
		this.deviceAddress = null;
		this.bluetoothGatt.close();
		this.bluetoothGatt = null;
	}

	/**
	 * Enables notification for TX Characteristic
	 */
	public void enableTxNotification() {
		if (this.bluetoothGatt == null) {
			log("mBluetoothGatt null" + this.bluetoothGatt);
			broadcastUpdate(ACTION_UART_UNSUPPORTED, "No GATT");
			return;
		}
		BluetoothGattService rxService = bluetoothGatt.getService(RX_SERVICE_UUID);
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
		// This routes notifications locally only. The descriptor write asks the device to send
		// them.
		bluetoothGatt.setCharacteristicNotification(txChar, true);
		BluetoothGattDescriptor descriptor = txChar.getDescriptor(CLIENT_CONFIG_DESCRIPTOR_UUID);
		// If the descriptor is absent, no ACTION_DESCRIPTOR is broadcast.
		if (descriptor != null) {
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			final boolean descriptorWriteSuccessful = bluetoothGatt.writeDescriptor(descriptor);
			broadcastUpdate(ACTION_DESCRIPTOR, "Descriptor Write " + descriptorWriteSuccessful);
		}
	}

	/**
	 * Writes a command to the GATT RX characteristic
	 *
	 * @param value bytes to be written to characteristic
	 */
	public void writeRxCharacteristic(byte[] value) {
		// Call only while bluetoothGatt is set and services are discovered. After a reported
		// disconnect, close() has already nulled it.
		BluetoothGattService RxService = bluetoothGatt.getService(RX_SERVICE_UUID);
		log("mBluetoothGatt null" + bluetoothGatt);
		if (RxService == null) {
			log("Rx service not found!");
			broadcastUpdate(ACTION_UART_UNSUPPORTED, "RX_SERVICE not found");
			return;
		}
		BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(RX_CHARACTERISTIC_UUID);
		if (RxChar == null) {
			log("Rx charateristic not found!");
			broadcastUpdate(ACTION_UART_UNSUPPORTED, "RX_CHAR not found");
			return;
		}
		RxChar.setValue(value);
		bluetoothGatt.writeCharacteristic(RxChar);
	}

}
