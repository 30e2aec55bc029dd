/*
 * Bridges a bound BtServiceSG Bluetooth service and a ScoreSink. The constructor registers for the
 * service's broadcasts and binds to it. onReceive then routes each data packet by its second byte
 * to handlers that update readings, settings and the run counters before reporting to the
 * listener. Outgoing commands are binary frames built with DataOutputStream, each ending in a
 * 16-bit checksum over the bytes before it, and written to the service from the handler after an
 * optional delay. The readings and settings maps are handed to the listener as the same instances
 * the handlers keep mutating. stop unregisters, unbinds and shuts the service down.
 */
package com.alvatec.ixvolia.ble;

import android.app.Activity;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import app.util.ArrayUtils;
import app.util.NumberFormatter;
import app.util.StringUtils;

import app.base.Competitor;

import app.timer.ScoreSink;
import app.timer.TimerDevice;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.TreeMap;

import app.report.ErrorReporter;

/**
 * One object handles both broadcasts and the service binding, so the same instance is registered
 * with LocalBroadcastManager and passed to bindService and unbindService.
 */
public class SgBleReceiver extends BroadcastReceiver implements ServiceConnection, TimerDevice {
    public final Activity activity;
    public BtServiceSG service = null;
    public Handler handler;
    public final ScoreSink listener;
    public final Competitor config;
    /**
     * Run counter passed to the listener as its base time; it starts at -1 and handleReset
     * increments it.
     */
    public long baseTime;
    /**
     * Wall-clock millis of the last reset, or -1 before any reset.
     */
    public long lastTime;
    public TreeMap<String, Object> settings;
    /**
     * Pressure readings keyed by arrival order from 1, each the raw value divided by 1000; cleared
     * on reset.
     */
    public TreeMap<Integer, Double> readings;
    /**
     * Key of the last stored reading; handlePressure pre-increments it.
     */
    public int count;
    public static String startDelayKey = "START_DELAY";
    public static String sensitivityKey = "SENSITIVITY";
    public static String echoKey = "ECHO";
    public static String volumeKey = "VOLUME";


    public SgBleReceiver(Activity activity, ScoreSink listener, Competitor entry) {
        // The no-argument Handler binds to the calling thread's Looper, so the constructor needs a
        // thread that has one, and every delayed write runs on that thread.
        this.handler = new Handler();
        readings = new TreeMap<>();
        baseTime = -1;
        lastTime = -1;
        count = 0;
        settings = new TreeMap<>();
        this.activity = activity;
        this.listener = listener;
        this.config = entry;
        // Runs after all fields are assigned, since the receiver and connection callbacks read
        // listener, config and handler.
        bind(activity);
    }

    /**
     * Lists every action onReceive handles; an action left out here never reaches it.
     */
    public static IntentFilter buildFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BtServiceSG.ACTION_CONNECTED);
        intentFilter.addAction(BtServiceSG.ACTION_DISCONNECTED);
        intentFilter.addAction(BtServiceSG.ACTION_SERVICES_DISCOVERED);
        intentFilter.addAction(BtServiceSG.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(BtServiceSG.ACTION_UART_UNSUPPORTED);
        intentFilter.addAction(BtServiceSG.ACTION_DESCRIPTOR);
        return intentFilter;
    }

    @Override
    public void stop() {
        listener.setTimerIcon(false);
        // Each teardown step has its own try, so a failure such as unbinding a second time (both
        // the disconnect broadcast and onServiceDisconnected call stop) does not skip the later
        // steps.
        try { LocalBroadcastManager.getInstance(activity).unregisterReceiver(this); } catch (Exception ignored) { }
        try { activity.unbindService(this); } catch (Exception ignored) { }
        // Once service is null, pending or later sendPacket runs hit a null service inside their
        // own catch and the write is dropped.
        try { if (service != null) { service.disconnect(); service.close(); service.stopSelf(); service = null; } } catch (Exception ignored) { }
    }

    @Override
    public void setOffset(final long requestTime) {
        try {
            // Frame: 255, 9, then the checksum of those two bytes, 4 bytes in all, written
            // requestTime ms later.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            data.writeByte((byte) 255);
            data.writeByte((byte) 9);
            data.writeShort((short) ArrayUtils.crc16(bytes.toByteArray()));
            sendPacket(bytes.toByteArray(), requestTime);
        } catch (IOException ignored) {
        }
    }

    @Override
    public long correctTime(int index, long stamp) {
        // Adds a fixed 200 ms to every stamp; index is not used.
        return stamp + 200;
    }

    @Override
    public boolean isLive() {
        return service == null || service.connectionState != BluetoothProfile.STATE_CONNECTED;
    }

    @Override
    public void register() {
        try {
            // Frame 255, 1, 0 plus checksum, 5 bytes, posted with no delay.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            data.writeByte((byte) 255);
            data.writeByte((byte) 1);
            data.writeByte((byte) 0);
            data.writeShort((short) ArrayUtils.crc16(bytes.toByteArray()));
            sendPacket(bytes.toByteArray(), 0);
        } catch (IOException ignored) {
        }
    }

    @Override
    public void pullResults() {
    }

    @Override
    public void startTimer() {
        try {
            // 51-byte frame: 255, 0, 0, a 4-byte time, a zero short, 40 zero bytes, and the
            // checksum over the first 49 bytes.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            data.writeByte((byte) 255);
            data.writeByte((byte) 0);
            data.writeByte((byte) 0);
            // The int cast keeps only the low 32 bits of the millisecond clock, written
            // big-endian.
            data.writeInt((int) System.currentTimeMillis());
            data.writeShort((short) 0);
            data.write(new byte[40]);
            data.writeShort((short) ArrayUtils.crc16(bytes.toByteArray()));
            sendPacket(bytes.toByteArray(), 0L);
        } catch (IOException ignored) {
        }
    }

    @Override
    public boolean describe() {
        return service != null && service.connectionState == BluetoothProfile.STATE_CONNECTING;
    }

    @Override
    public long roundTime(double arg1, long arg2) {
        return arg2;
    }

    @Override
    public long scaleTime(double arg1, long arg2) {
        return arg2;
    }

    public void bind(Activity activity) {
        // The receiver is registered before binding so broadcasts sent while the service connects
        // are caught; LocalBroadcastManager does not replay earlier ones.
        LocalBroadcastManager.getInstance(activity).registerReceiver(this, buildFilter());
        activity.bindService(new Intent(activity, BtServiceSG.class), this, Context.BIND_AUTO_CREATE);
    }

    /**
     * Handles types 9 and 10 and needs at least 5 bytes. It replaces settings with a new map
     * holding only the start delay, so sensitivity, volume and echo from earlier packets are
     * dropped, then answers with command 23 carrying byte 4 after 200 ms.
     */
    public final void handleSettingsPacket(final byte[] data) {
        // start delay is a big-endian 16-bit value in bytes 2 and 3
        final int startDelay = ((data[2] & 255) << 8) | (data[3] & 255);
        final TreeMap<String, Object> newSettings = new TreeMap<>();
        newSettings.put(startDelayKey, startDelay);
        settings = newSettings;
        listener.onTimerData(settings);
        // data[4] is a signed byte widened to int, and writeByte keeps only its low 8 bits, so the
        // byte goes back out unchanged.
        sendStartCommand(data[4], 200);
    }

    @Override
    public Competitor getEntry() {
        return config;
    }

    public final void dispatchPacket(final byte[] data) {
        // data[1] is signed, so type values of 128 and up arrive negative and fall to default; a
        // one-byte packet throws here, and onReceive catches and reports it.
        switch (data[1]) {
            case 1:
                handleEnd(data);
                return;
            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
            case 8:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            default:
                return;
            case 4:
                handlePressure(data);
                return;
            case 0:
                handleReset(data);
                return;
            case 9:
            case 10:
                handleSettingsPacket(data);
                return;
            case 23:
            case 24:
                handleSettings(data);
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if (BtServiceSG.ACTION_CONNECTED.equals(action)) {
            showMessage("Connected");
        } else if (BtServiceSG.ACTION_SERVICES_DISCOVERED.equals(action)) {
            // Enabling notifications is skipped when the service is not bound yet or failed to
            // initialize.
            if (service != null) {
                service.enableTxNotification();
            }
            // Posts the command-9 frame 200 ms later, after notifications were enabled above.
            setOffset(200);
            listener.setTimerIcon(true);
        } else if (BtServiceSG.ACTION_DESCRIPTOR.equals(action)) {
            handleMessage(intent);
        } else if (BtServiceSG.ACTION_DATA_AVAILABLE.equals(action)) {
            final byte[] data = intent.getByteArrayExtra(BtServiceSG.EXTRA_DATA);
            // Empty or missing payloads are ignored; any exception from parsing is reported
            // instead of escaping the broadcast callback.
            if (data != null && data.length > 0) {
                try {
                    dispatchPacket(data);
                } catch (final Exception e) {
                    ErrorReporter.getInstance().report(e);
                }
            }
        } else if (BtServiceSG.ACTION_UART_UNSUPPORTED.equals(action)) {
            handleMessage(intent);
        } else if (BtServiceSG.ACTION_DISCONNECTED.equals(action)) {
            handleMessage(intent);
            stop();
        }
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder service) {
        this.service = ((BtServiceSG.LocalBinder) service).getService();
        // When initialize fails, service stays null, so describe returns false and writes are
        // dropped.
        if (this.service.initialize()) {
            this.service.connect(config.name);
        } else {
            this.service = null;
        }
    }

    /**
     * Handles types 23 and 24. It reads sensitivity, volume and echo as signed bytes 3 to 5 and
     * adds them to the current settings map. It then builds a one-line summary that is stored in
     * config.notes and shown to the user.
     */
    public final void handleSettings(byte[] data) {
        final int sensitivity = data[3];
        final int volume = data[4];
        final int echo = data[5];
        settings.put(sensitivityKey, sensitivity);
        settings.put(volumeKey, volume);
        settings.put(echoKey, echo);
        listener.onTimerData(settings);
        String message = "S" + sensitivity;
        // Echo is shown in hundredths, so a raw 25 gives 0.25.
        message += " E" + NumberFormatter.formatTwoDecimals(echo / 100d);
        message += " V" + settings.get(volumeKey);
        // The start delay is present only after a type 9 or 10 packet has replaced settings.
        final Integer startDelay = (Integer) settings.get(startDelayKey);
        if (startDelay != null) {
            // 0xFFFF stands for a random start delay
            if (startDelay == 0xFFFF) {
                message += " Drnd";
            } else if (startDelay > 0) {
                // The delay is in tenths, so 300 shows as D and 30 with one decimal; 0 adds
                // nothing.
                message += " D" + NumberFormatter.formatOneDecimal(startDelay / 10d);
            }
        }
        config.notes = message;
        listener.onTimerData(settings);
        listener.showMessage(message);
    }

    public final void handlePressure(final byte[] data) {
        // Bytes 2 to 5 form a big-endian 32-bit value, and the shifted parts do not overlap, so +
        // acts like |. For example 00 00 04 D2 is 1234, stored as 1.234; a first byte of 128 or
        // more yields a negative value.
        final int val = ((data[2] & 255) << 24) + ((data[3] & 255) << 16) + ((data[4] & 255) << 8) + (data[5] & 255);
        readings.put(++count, val / 1000d);
        listener.onShotsRecorded(readings, baseTime, lastTime, false);
    }

    public final void handleEnd(final byte[] data) {
        // Reports the same readings with the final flag set; nothing is cleared until the next
        // reset.
        listener.onShotsRecorded(readings, baseTime, lastTime, true);
    }

    public final void handleReset(final byte[] data) {
        readings.clear();
        // baseTime works as a run number: -1 becomes 0 on the first reset, then 1, 2 and so on,
        // while count restarts so keys begin at 1 again.
        ++baseTime;
        count = 0;
        lastTime = System.currentTimeMillis();
        listener.onShotsRecorded(readings, baseTime, lastTime, false);
    }

    /**
     * Writes are posted to handler so they run on its thread after delay ms; a null service or
     * failed write throws inside run and the packet is silently dropped.
     */
    public void sendPacket(final byte[] data, final long delay) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    service.writeRxCharacteristic(data);
                }
                catch (Exception ignored) {
                }
            }
        }, delay);
    }

    public void sendStartCommand(final int delay, final long executionTime) {
        try {
            // Frame 255, 23, the delay byte, then the checksum: 5 bytes.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            data.writeByte((byte) 255);
            data.writeByte((byte) 23);
            data.writeByte((byte) delay);
            data.writeShort((short) ArrayUtils.crc16(bytes.toByteArray()));
            sendPacket(bytes.toByteArray(), executionTime);
        }
        catch (IOException ignored) {
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // Same teardown as a disconnect broadcast; stop tolerates being called more than once.
        stop();
    }

    public void handleMessage(final Intent intent) {
        showMessage(intent.getStringExtra("MSG"));
    }

    public void showMessage(String message) {
        if (!StringUtils.isBlank(message)) {
            listener.showMessage(message);
        }
    }
}
