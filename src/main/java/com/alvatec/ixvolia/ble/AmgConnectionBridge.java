/*
 * Connects a timer device through a bound Bluetooth service and turns its notifications into shot
 * times for a ScoreSink. The constructor registers this object for local broadcasts and binds the
 * service. Once bound, onServiceConnected initializes the service and connects to the address held
 * in settings.name. onReceive routes each data packet by its first byte to the shot, chunk or
 * settings parser, and these fill the shared shotValues map and report through callback. Outgoing
 * text commands go through sendCommand, which posts them on a Handler after a delay, so callers
 * chain commands by passing in and returning a delay that grows by 200 ms per command.
 */
package com.alvatec.ixvolia.ble;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import app.base.Competitor;
import app.timer.ScoreSink;
import app.timer.TimerDevice;
import app.util.NumberFormatter;
import app.util.StringUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import app.report.ErrorReporter;

/**
 * Serves as broadcast receiver, service connection and TimerDevice at once, so the same instance
 * is passed to registerReceiver, bindService and unbindService.
 */
public class AmgConnectionBridge
        extends BroadcastReceiver
        implements ServiceConnection, TimerDevice {
    public final Activity activity;
    public final ScoreSink callback;
    public final Competitor settings;
    /**
     * Set in onServiceConnected and cleared by stop or by a failed initialize; tasks posted by
     * sendCommand read it when they run, not when they are posted.
     */
    public BtServiceAMG service = null;
    /**
     * Wall-clock millis, reset when a run starts, when results are pulled or when a new device
     * sequence appears; passed with every onShotsRecorded call.
     */
    public long startTime;
    /**
     * Built with the no-argument constructor, so commands run on the looper of the thread that
     * constructs this bridge.
     */
    public Handler handler = new Handler();
    /**
     * Shot times in seconds keyed by shot index; the TreeMap keeps them in index order, and this
     * same map object is handed to callback and cleared in place.
     */
    public TreeMap<Integer, Double> shotValues = new TreeMap<>();
    /**
     * Total shot count from the last shot packet; handleShotChunk sends the final report once
     * shotValues reaches this size.
     */
    public int expectedCount = 0;
    /**
     * Starts at -1, which differs from any 16-bit sequence read from a packet, so the first shot
     * packet is treated as a new run.
     */
    public long sequence = -1;

    /**
     * Map keys under which handleSettingsPacket publishes each decoded setting to
     * callback.onTimerData.
     */
    public static String keySensitivity = "SENSITIVITY";
    public static String keyStartType = "START_TYPE";
    public static String keyStartDelay = "START_DELAY";
    public static String keyRandomDelay = "RANDOM_DELAY";
    public static String keyParType = "PAR_TYPE";
    public static String keyParTime1 = "PAR_TIME1";
    public static String keyParTime2 = "PAR_TIME2";
    public static String keyParTime3 = "PAR_TIME3";
    public static String keyEcho = "ECHO";
    public static String keyVolume = "VOLUME";
    public static String keyPushBle = "PUSH_BLE";
    public static String keyPreset = "PRESET";

    /**
     * Binding starts here, so stop must be called to release the receiver and the service binding.
     */
    public AmgConnectionBridge(Activity activity, ScoreSink callback, Competitor item) {
        this.activity = activity;
        this.callback = callback;
        this.settings = item;
        bindToService(this.activity);
    }

    /**
     * Lists the six actions that onReceive branches on.
     */
    public static IntentFilter createFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(BtServiceAMG.GATT_CONNECTED_ACTION);
        filter.addAction(BtServiceAMG.GATT_DISCONNECTED_ACTION);
        filter.addAction(BtServiceAMG.GATT_SERVICES_DISCOVERED_ACTION);
        filter.addAction(BtServiceAMG.DATA_AVAILABLE_ACTION);
        filter.addAction(BtServiceAMG.DEVICE_NOT_SUPPORT_UART_ACTION);
        filter.addAction(BtServiceAMG.DESCRIPTOR_ACTION);
        return filter;
    }

    @Override
    public void stop() {
        if (callback != null) {
            callback.setTimerIcon(false);
        }
        try {
            LocalBroadcastManager.getInstance(this.activity)
                    .unregisterReceiver(this);
        } catch (Exception e) {
        }
        try {
            activity.unbindService(this);
        } catch (Exception e) {
        }
        try {
            if (service != null) {
                service.disconnect();
                service.close();
                service.stopSelf();
                service = null;
            }
        } catch (Exception e) {
        }
    }

    @Override
    public long correctTime(int ms, long delay) {
        // Sends the sensitivity as two zero-padded digits (7 becomes SET SENSITIVITY 07) and
        // returns the delay 200 ms later for the next command.
        sendCommand(String.format(Locale.ENGLISH, "SET SENSITIVITY %02d", ms), delay);
        return delay + 200;
    }

    @Override
    public long scaleTime(double seconds, long delay) {
        // A positive value selects par mode; zero or negative turns par off and sends no par time.
        boolean isPar = seconds > 0;
        sendCommand("SET PAR TYPE " + (isPar ? "1" : "0"), delay);
        delay += 200;
        if (isPar) {
            // Par time is sent as five digits in hundredths: 1.5 s gives SET PAR TIME 1 00150.
            sendCommand(
                    String.format(Locale.ENGLISH, "SET PAR TIME 1 %05d", (int)Math.round(seconds * 100)),
                    delay);
            delay += 200;
        }
        return delay;
    }

    @Override
    public long roundTime(double seconds, long delay) {
        // Echo delay is sent as three digits in hundredths: 0.25 s becomes SET ECHO DELAY 025.
        sendCommand(String.format(Locale.ENGLISH, "SET ECHO DELAY %03d", (int)Math.round(seconds * 100)), delay);
        delay += 200;
        return delay;
    }

    @Override
    public void register() {
        sendCommand("COM STOP", 0);
    }

    @Override
    public void pullResults() {
        // Clears the run state before requesting the screen, so the replies fill an empty map;
        // expectedCount stays 0 until a shot packet sets it.
        expectedCount = 0;
        shotValues.clear();
        startTime = System.currentTimeMillis();
        sendCommand("REQ SCREEN HEX", 0);
    }

    @Override
    public void startTimer() {
        // Advances the local sequence and reports the empty map at once with the final flag false,
        // so the sink can show a fresh run before any shot arrives.
        sequence += 1;
        startTime = System.currentTimeMillis();
        shotValues.clear();
        sendCommand("COM START", 0);
        callback.onShotsRecorded(shotValues, sequence, startTime, false);
    }

    @Override
    public void setOffset(long delay) {
        // Only requests the timer settings; the reply comes back as a packet whose first byte is
        // 100 and is handled by handleSettingsPacket.
        sendCommand("REQ SETTINGS", delay);
    }

    @Override
    public boolean describe() {
        // 1: connecting
        return this.service != null && this.service.connectionState == 1;
    }

    @Override
    public boolean isLive() {
        // 2: connected
        return this.service == null || this.service.connectionState != 2;
    }

    @Override
    public Competitor getEntry() {
        return settings;
    }

    public final void bindToService(final Activity activity) {
        // The receiver is registered before binding, so it is already listening when
        // onServiceConnected starts the device connection.
        final LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(activity);
        lbm.registerReceiver(this, createFilter());
        activity.bindService(new Intent(activity, BtServiceAMG.class), this, Context
                .BIND_AUTO_CREATE);
    }

    @Override
    public void onServiceConnected(final ComponentName componentName,
                                   final IBinder rawBinder) {
        this.service = ((BtServiceAMG.LocalBinder) rawBinder).getService();
        // If initialize fails, the reference is dropped, which leaves describe returning false and
        // isLive returning true.
        if (this.service.initialize()) {
            this.service.connect(this.settings.name);
        } else {
            this.service = null;
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if (BtServiceAMG.GATT_CONNECTED_ACTION
                .equals(action)) {
            showMessage("Connected");
        } else if (BtServiceAMG.GATT_SERVICES_DISCOVERED_ACTION
                .equals(action)) {
            // Notifications are enabled only when a service is bound, but the icon and the
            // settings request go ahead either way; the request is posted after 100 ms.
            if (this.service != null) {
                this.service.enableTxNotification();
            }
            this.callback.setTimerIcon(true);
            // Request the timer settings
            this.setOffset(100);
        } else if (BtServiceAMG.DESCRIPTOR_ACTION.equals(action)) {
            handleMessage(intent);
        } else if (BtServiceAMG.DATA_AVAILABLE_ACTION
                .equals(action)) {
            final byte[] data = intent
                    .getByteArrayExtra(BtServiceAMG.EXTRA_DATA_KEY);
            if (data != null && data.length > 0) {
                try {
                    // The first byte, read unsigned, picks the parser: 1 for a single shot, 10 to
                    // 26 for a chunk, 100 for settings; any other value is ignored.
                    int chunk = data[0] & 0xFF;
                    if (chunk == 1) {
                        handleShotPacket(data);
                    } else if (chunk >= 10 && chunk <= 26) {
                        // Each chunk step covers nine shots, so chunk 10 starts at index 1 and
                        // chunk 12 at (12-10)*9+1 = 19.
                        int strings = (chunk - 10) * 9 + 1;
                        handleShotChunk(data, strings);
                    } else if (chunk == 100) {
                        handleSettingsPacket(data);
                    }
                } catch (Exception e) {
                    // A packet too short for its parser throws ArrayIndexOutOfBoundsException,
                    // which is reported here instead of leaving onReceive.
                    ErrorReporter.getInstance().report(e);
                }
            }
        } else if (BtServiceAMG.GATT_DISCONNECTED_ACTION.equals(action)) {
            // The disconnect message is shown before stop tears down the receiver and the binding.
            handleMessage(intent);
            stop();
        } else if (BtServiceAMG.DEVICE_NOT_SUPPORT_UART_ACTION.equals(action)) {
            handleMessage(intent);
        }
    }

    public final void handleShotPacket(byte[] data) {
        // Bytes 4-5 hold a big-endian count and bytes 12-13 the device sequence; for example
        // 0x01,0x2C gives 300, which is stored as 3.00 s when it is a shot time.
        int count = (data[4] & 0xFF) << 8 | (data[5] & 0xFF);
        int sequence = (data[12] & 0xFF) << 8 | (data[13] & 0xFF);
        byte flags = data[1];
        // Ping response from the timer, used to calculate the round trip delay.
        if ((flags & 0x4) > 0) {
            this.callback.onTimerTick(System.currentTimeMillis(), sequence);
        }
        // No more data
        if (count == 0) {
            // With no data, a changed sequence means the previous run is over, so its shots go out
            // with the final flag; an unchanged sequence means the current run is empty.
            if (this.sequence != sequence) { // Send end marker if it was not yet sent
                if (!shotValues.isEmpty()) {
                    this.callback.onShotsRecorded(shotValues, this.sequence, startTime, true);
                }
            } else {
                showMessage("No data");
            }
            expectedCount = 0;
            shotValues.clear();
        } else {
            // Byte 3 is the total shot count that handleShotChunk compares against.
            expectedCount = data[3] & 0xFF;
            // A new device sequence closes the previous run with a final report, then adopts the
            // new sequence and restarts the clock.
            if (this.sequence != sequence) {
                if (!shotValues.isEmpty()) {
                    this.callback.onShotsRecorded(shotValues, this.sequence, startTime, true);
                }
                shotValues.clear();
                startTime = System.currentTimeMillis();
                this.sequence = sequence;
            }
            // When flag bit 1 is clear, the packet carries no single time and the full list is
            // requested; when it is set, byte 2 is the shot index and count is that shot's time in
            // hundredths.
            if ((flags & 2) == 0) {
                sendCommand("REQ STRING HEX", 0);
            } else {
                int index = data[2] & 0xFF;
                shotValues.put(index, count / 100.0);
                this.callback.onShotsRecorded(shotValues, this.sequence, startTime, false);
            }
        }
    }

    public final void handleSettingsPacket(byte[] data) {
        // LinkedHashMap keeps insertion order, so onTimerData sees the settings in packet order.
        Map<String, Object> out = new LinkedHashMap<>();
        // Single-byte fields are read signed, while two-byte fields go through combineBytes and
        // come out unsigned.
        byte sensitivity = data[1];
        out.put(keySensitivity, (int)sensitivity);
        byte startType = data[2];
        int startDelay = combineBytes(data[3], data[4]);
        int randomDelay = combineBytes(data[5], data[6]);
        out.put(keyStartType, (int)startType);
        out.put(keyStartDelay, startDelay);
        out.put(keyRandomDelay, randomDelay);
        byte parType = data[7];
        int parTime1 = combineBytes(data[8], data[9]);
        int parTime2 = combineBytes(data[10], data[11]);
        int parTime3 = combineBytes(data[12], data[13]);
        out.put(keyParType, (int)parType);
        out.put(keyParTime1, parTime1);
        out.put(keyParTime2, parTime2);
        out.put(keyParTime3, parTime3);
        // Echo arrives in thousandths: 250 gives 0.25.
        double echo = combineBytes(data[14], data[15]) / 1000.0;
        out.put(keyEcho, echo);
        int volume = data[16];
        out.put(keyVolume, volume);
        // Byte 17 is not read; bytes 18 and 19 hold the push and preset values.
        int pushBle = data[18];
        out.put(keyPushBle, pushBle);
        int preset = data[19];
        out.put(keyPreset, preset);
        this.callback.onTimerData(out);
        // Builds a summary such as C0 S38 E0.25 V3 D3.0/1.5 P0.68. The D part appears only when
        // startType is nonzero, and parType picks how many par times (one to three) are added.
        String irConfig = "C" +  out.get(keyPreset); // preset number
        irConfig +=  " " + "S" + out.get(keySensitivity); // sensitivity
        irConfig +=  " " + "E" + NumberFormatter.formatTwoDecimals(echo);
        irConfig +=  " " + "V" + out.get(keyVolume); // volume
        if (startType != 0) {
            irConfig +=  " D" + NumberFormatter.formatOneDecimal(startDelay / 10.0) + "/" + NumberFormatter.formatOneDecimal
                    (randomDelay / 10.0);
        }
        if (parType > 0) {
            irConfig +=  " " + "P" + NumberFormatter.formatTwoDecimals(parTime1 / 100.0);
            if (parType > 1) {
                irConfig +=  "/" + NumberFormatter.formatTwoDecimals(parTime2 / 100.0);
                if (parType > 2) {
                    irConfig +=  "/" + NumberFormatter.formatTwoDecimals(parTime3 / 100.0);
                }
            }
        }
        // Example: C0 S38 V3 P0.68
        this.settings.notes = irConfig;
        this.callback.showMessage(irConfig);
        long delay = 0;
        // Correct timer settings if prescribed
        if (this.settings.season > -1 && this.settings.season != sensitivity) {
            delay = this.correctTime(this.settings.season, delay);
        }
        if (this.settings.episode > -1 && this.settings.episode != echo) {
            delay = this.roundTime(this.settings.episode, delay);
        }

        // Par time
        double par = parType == 0 ? 0 : parTime1 / 100.0;
        double target = this.settings.points > -1 ? this.settings.points : 0;
        if ((this.settings.finished || this.settings.points > -1) && par != target) {
            delay = this.scaleTime(target, delay);
        }
        // The settings request is repeated after the last queued command only when a correction
        // was sent, so the new values come back and are checked again.
        if (delay > 0) {
            this.setOffset(delay);
        }
    }

    public final void handleShotChunk(byte[] data, int startingAt) {
        // Byte 1 says how many two-byte times follow from byte 2; the loop stops early if the
        // packet runs out first.
        int count = data[1] & 0xFF;
        int index = 2;
        for (int i = 0; i < count; i++) {
            // Check to see if we filled the byte array
            if (index >= data.length) {
                break;
            }
            int time = combineBytes(data[index], data[index + 1]);
            shotValues.put(startingAt + i, time / 100.0);
            index += 2;
        }
        // The final report fires only when the collected total equals the count from the last shot
        // packet.
        if (shotValues.size() == expectedCount) {
            callback.onShotsRecorded(shotValues, sequence, startTime, true);
        }
    }

    public void handleMessage(Intent intent) {
        // Reads the MSG extra that message broadcasts carry; showMessage filters out blank or
        // missing text.
        String msg = intent.getStringExtra("MSG");
        showMessage(msg);
    }

    public void showMessage(String msg) {
        if (!StringUtils.isBlank(msg)) {
            callback.showMessage(msg);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        this.stop();
    }

    public static int combineBytes(byte msb, byte lsb) {
        // Joins two bytes big-endian without sign extension: 0x01 and 0xF4 give 500.
        return (msb & 0xFF) << 8 | (lsb & 0xFF);
    }

    public void sendCommand(final String command, long delay) {
        // Each command is posted as its own task, so the delays passed in set the order. If the
        // write throws, the command is dropped without any report.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] data = command.getBytes("utf-8");
                    service.writeRxCharacteristic(data);
                } catch (Exception e) {
                }
            }
        }, delay);
    }
}
