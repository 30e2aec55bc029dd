/*
 * Runs a Bluetooth LE GATT connection to one timer at a time and reports every event as a local
 * broadcast. A client binds through LocalBinder, calls initialize, then connect with the device
 * address. The callback tracks connectionState and starts service discovery once connected. After
 * ACTION_SERVICES_DISCOVERED the client calls prepareServices, so notify values arrive through
 * broadcastData; write sends bytes to the write characteristic. bluetoothGatt and deviceAddress
 * are shared by connect, close and the lookups, and unbinding disconnects and closes.
 */
package app.timer;

import android.annotation.SuppressLint;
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
 * Service for a GATT connection to a timer whose service and characteristics are given by the
 * subclass. Events go out as local broadcasts with the "MSG" extra; data with EXTRA_DATA and the
 * time it arrived in EXTRA_TIME.
 */
@SuppressLint("MissingPermission")
public abstract class BleService extends Service {
	/**
	 * The full class name plus a dot, so an action reads
	 * "app.timer.BleService.ACTION_GATT_CONNECTED".
	 */
	public final static String ACTION_PREFIX = BleService.class.getName() + ".";
	public final static String ACTION_CONNECTED = ACTION_PREFIX + "ACTION_GATT_CONNECTED";
	public final static String ACTION_DISCONNECTED = ACTION_PREFIX + "ACTION_GATT_DISCONNECTED";
	public final static String ACTION_SERVICES_DISCOVERED = ACTION_PREFIX + "ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_DATA_AVAILABLE = ACTION_PREFIX + "ACTION_DATA_AVAILABLE";
	public final static String ACTION_STATUS = ACTION_PREFIX + "ACTION_STATUS";
	public final static String ACTION_MESSAGE = ACTION_PREFIX + "ACTION_MESSAGE";
	public final static String EXTRA_DATA = ACTION_PREFIX + "EXTRA_DATA";
	public final static String EXTRA_TIME = ACTION_PREFIX + "EXTRA_TIME";
	/**
	 * The standard Client Characteristic Configuration descriptor (0x2902) that a client writes to
	 * turn notifications on.
	 */
	public final static UUID CLIENT_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * Set once by the subclass constructor; findCharacteristic looks up notifyUuid and writeUuid
	 * inside the serviceUuid service.
	 */
	public final UUID serviceUuid;
	public final UUID notifyUuid;
	public final UUID writeUuid;

	public BluetoothManager bluetoothManager;
	public BluetoothAdapter bluetoothAdapter;
	public String deviceAddress;
	public BluetoothGatt bluetoothGatt;
	public final IBinder binder = new LocalBinder();
	/**
	 * Set by connect to CONNECTING and by the GATT callback to CONNECTED or DISCONNECTED.
	 */
	public int connectionState = BluetoothProfile.STATE_DISCONNECTED;

	public BleService(UUID serviceUuid, UUID notifyUuid, UUID writeUuid) {
		this.serviceUuid = serviceUuid;
		this.notifyUuid = notifyUuid;
		this.writeUuid = writeUuid;
	}

	public class LocalBinder extends Binder {
		public BleService getService() {
			return BleService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Disconnect comes before close, because close sets bluetoothGatt to null.
		if (bluetoothGatt != null) {
			bluetoothGatt.disconnect();
		}
		close();
		return super.onUnbind(intent);
	}

	public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				connectionState = BluetoothProfile.STATE_CONNECTED;
				broadcastUpdate(ACTION_CONNECTED, "Timer Connected");
				// Connecting does not make the services known; onServicesDiscovered follows this
				// call.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				connectionState = BluetoothProfile.STATE_DISCONNECTED;
				// The GATT status code is added to the message.
				broadcastUpdate(ACTION_DISCONNECTED, "Timer Disconnected " + status);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(ACTION_SERVICES_DISCOVERED, "Services discovered");
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastData(characteristic);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			broadcastData(characteristic);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			// The message reads "Descriptor true" or "Descriptor false", depending on whether the
			// notification write succeeded.
			broadcastUpdate(ACTION_STATUS, "Descriptor " + (status == BluetoothGatt.GATT_SUCCESS));
		}
	};

	public void broadcastUpdate(String action, String msg) {
		Intent intent = new Intent(action);
		intent.putExtra("MSG", msg);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	public void broadcastData(BluetoothGattCharacteristic characteristic) {
		// Drops reads and changes of any other characteristic, so only the notify characteristic
		// reaches listeners.
		if (!notifyUuid.equals(characteristic.getUuid())) {
			return;
		}
		Intent intent = new Intent(ACTION_DATA_AVAILABLE);
		// The time is taken when the value arrives, before the broadcast is queued.
		intent.putExtra(EXTRA_TIME, System.currentTimeMillis());
		intent.putExtra(EXTRA_DATA, characteristic.getValue());
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Returns false when the device has no Bluetooth manager or adapter; connect then refuses
	 * every address.
	 */
	public boolean initialize() {
		if (bluetoothManager == null) {
			bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (bluetoothManager == null) {
				return false;
			}
		}
		bluetoothAdapter = bluetoothManager.getAdapter();
		return bluetoothAdapter != null;
	}

	public boolean connect(String address) {
		if (bluetoothAdapter == null || address == null) {
			return false;
		}
		// For the address already in use, the existing GATT object reconnects instead of a new one
		// being made.
		if (address.equals(deviceAddress) && bluetoothGatt != null) {
			if (!bluetoothGatt.connect()) {
				return false;
			}
			// True only means an attempt started; CONNECTED is set later by the callback.
			connectionState = BluetoothProfile.STATE_CONNECTING;
			return true;
		}
		BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
		// Drops any earlier connection first. close clears deviceAddress, so the new address is
		// stored after it.
		close();
		// autoConnect false makes a direct attempt, and TRANSPORT_LE forces LE on dual-mode
		// devices.
		bluetoothGatt = device.connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
		deviceAddress = address;
		connectionState = BluetoothProfile.STATE_CONNECTING;
		return true;
	}

	/**
	 * Does nothing without a connection; otherwise frees the GATT object so the next connect
	 * starts fresh.
	 */
	public void close() {
		if (bluetoothGatt == null) {
			return;
		}
		deviceAddress = null;
		bluetoothGatt.close();
		bluetoothGatt = null;
	}

	/**
	 * Enables notifications of the notify characteristic, locally and on the device.
	 */
	public void prepareServices() {
		// A null result has already broadcast "BLE Service not found", so returning is enough.
		BluetoothGattCharacteristic characteristic = findCharacteristic(notifyUuid);
		if (characteristic == null) {
			return;
		}
		// This only enables delivery on the phone; the descriptor write below asks the timer
		// itself to send notifications.
		bluetoothGatt.setCharacteristicNotification(characteristic, true);
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG_DESCRIPTOR_UUID);
		if (descriptor != null) {
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			bluetoothGatt.writeDescriptor(descriptor);
		}
	}

	public void write(byte[] value) {
		BluetoothGattCharacteristic characteristic = findCharacteristic(writeUuid);
		if (characteristic == null) {
			return;
		}
		characteristic.setValue(value);
		// The write fails quietly if the characteristic or its service is not present, apart from
		// the status broadcast.
		bluetoothGatt.writeCharacteristic(characteristic);
	}

	public BluetoothGattCharacteristic findCharacteristic(UUID uuid) {
		// Null until connected and services are discovered, so calls made before
		// ACTION_SERVICES_DISCOVERED find nothing.
		BluetoothGattService service = bluetoothGatt == null ? null : bluetoothGatt.getService(serviceUuid);
		BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(uuid);
		if (characteristic == null) {
			broadcastUpdate(ACTION_STATUS, "BLE Service not found");
		}
		return characteristic;
	}
}
