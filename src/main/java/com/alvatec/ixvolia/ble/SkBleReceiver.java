/*
 * Connects a bound BtServiceSK service to a ScoreSink over a text protocol. Commands are short
 * ASCII strings written through the handler, and incoming records are fixed-position text parsed
 * in handlePacket. Each record carries a hex session id. When that id differs from baseTime, the
 * previous session is reported as final, readings are cleared and baseTime takes the new id.
 * Readings map a shot index to a hundredths value divided by 100, and the constructor binds and
 * registers for broadcasts while stop undoes both.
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

import app.util.NumberFormatter;
import app.util.StringUtils;

import app.base.Competitor;

import app.timer.ScoreSink;
import app.timer.TimerDevice;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Locale;
import java.util.TreeMap;

import app.report.ErrorReporter;

public class SkBleReceiver extends BroadcastReceiver implements ServiceConnection, TimerDevice {
    public final Activity activity;
    public BtServiceSK service = null;
    public Handler handler;
    public final ScoreSink listener;
    public final Competitor config;
    /**
     * Session id of the current string, or -1 when none has started; passed to the listener as its
     * base time.
     */
    public long baseTime;
    public TreeMap<Integer, Double> readings;
    /**
     * For type 3 records, the number of shots expected, taken from the first index seen in the
     * session; 0 means not yet known.
     */
    public int count;
    public int lastIndex;

    public SkBleReceiver(Activity activity, ScoreSink listener, Competitor entry) {
        // The Handler is tied to the constructing thread's Looper, where every write from
        // sendDelayed runs.
        this.handler = new Handler();
        readings = new TreeMap<>();
        baseTime = -1;
        count = 0;
        this.lastIndex = 1;
        this.activity = activity;
        this.listener = listener;
        this.config = entry;
        bind(activity);
    }

    public static IntentFilter buildFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BtServiceSK.ACTION_CONNECTED);
        intentFilter.addAction(BtServiceSK.ACTION_DISCONNECTED);
        intentFilter.addAction(BtServiceSK.ACTION_SERVICES_DISCOVERED);
        intentFilter.addAction(BtServiceSK.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(BtServiceSK.ACTION_UART_UNSUPPORTED);
        intentFilter.addAction(BtServiceSK.ACTION_DESCRIPTOR);
        return intentFilter;
    }

    @Override
    public void stop() {
        // Each step is wrapped separately so a failure, such as unbinding a second time, does not
        // skip the rest.
        if (listener != null) { listener.setTimerIcon(false); }
        try { LocalBroadcastManager.getInstance(activity).unregisterReceiver(this); } catch (Exception ignored) { }
        try { activity.unbindService(this); } catch (Exception ignored) { }
        try { if (service != null) { service.disconnect(); service.close(); service.stopSelf(); service = null; } } catch (Exception ignored) { }
    }

    @Override
    public void register() {
        // Both commands use delay 0, and the Handler runs same-time posts in order, so 10000 is
        // written before 20000.
        sendDelayed("10000", 0);
        sendDelayed("20000", 0);
    }

    @Override
    public long correctTime(int index, long stamp) {
        return stamp;
    }

    @Override
    public boolean isLive() {
        return service == null || service.connectionState != BluetoothProfile.STATE_CONNECTED;
    }

    @Override
    public void pullResults() {
        sendDelayed("20000", 0);
    }

    @Override
    public void setOffset(final long requestTime) {
    }

    @Override
    public void startTimer() {
        if (config.points > -1d) {
            // Points are sent as tenths, zero-padded to four digits after a leading 0. 12.5
            // becomes 00125, and the cast drops further decimals, so 12.57 also gives 00125; 100.0
            // or more gives six characters.
            sendDelayed(String.format(Locale.ENGLISH, "0%04d", (int)(config.points * 10)), 0);
        }
        else {
            // Points of -1 or below send 00000.
            sendDelayed("00000", 0);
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

    public final void bind(Activity activity) {
        LocalBroadcastManager.getInstance(activity).registerReceiver(this, buildFilter());
        activity.bindService(new Intent(activity, BtServiceSK.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public Competitor getEntry() {
        return config;
    }

    // byte 0: record type, 3-8: time in hundredths, 9-10: shot index, 11-17: string id in hex
    public final void handlePacket(final byte[] data) {
        // A record needs at least 18 bytes; shorter ones or a non-hex id throw, and onReceive
        // catches and reports the exception. Unknown record types are parsed, then ignored.
        long now = System.currentTimeMillis();
        char result = (char)data[0];
        // A non-numeric index parses to 0.
        int index = NumberFormatter.parseIntOrDefault(new String(data, 9, 2), 0);
        // Parsed for every record type before the switch, so a bad id rejects even records that do
        // not use it.
        long sessionId = Long.parseLong(new String(data, 11, 7), 16);
        new String(data, 1, 2);
        switch (result) {
            case '2': {
                // Type 2 finalizes the current session without clearing it; with no session yet it
                // does nothing.
                if (baseTime != -1) { listener.onShotsRecorded(readings, baseTime, now, true); }
                break;
            }
            case '1': {
                // A new session id closes the previous session as final before starting fresh; the
                // -1 check skips that report when no session existed.
                if (baseTime != sessionId) {
                    if (baseTime != -1) { listener.onShotsRecorded(readings, baseTime, now, true); }
                    readings.clear();
                    count = 0;
                    baseTime = sessionId;
                }

                // Bytes 3 to 8 hold hundredths, so 001234 becomes 12.34; a repeated index
                // overwrites the earlier value.
                final double val = NumberFormatter.parseIntOrDefault(new String(data, 3, 6), 0);
                readings.put(lastIndex = index, val / 100.0);
                listener.onShotsRecorded(readings, baseTime, now, false);
                break;
            }
            case '3': {
                if (baseTime != sessionId) {
                    if (baseTime != -1) { listener.onShotsRecorded(readings, baseTime, now, true); }
                    readings.clear();
                    count = 0;
                    baseTime = sessionId;
                }
                // The first type 3 record's index sets the expected shot count; for example, index
                // 5 means five readings are expected.
                if (count == 0) { count = index; }
                lastIndex = index;
                double val = NumberFormatter.parseIntOrDefault(new String(data, 3, 6), 0) / 100.0;
                readings.put(lastIndex, val);
                // Reported as final only when the number of distinct indices reaches count;
                // duplicates overwrite without advancing it, and nothing is reported before that.
                if (readings.size() == count) {
                    listener.onShotsRecorded(readings, baseTime, now, true);
                }
                break;
            }
            case '0': {
                // Type 0 closes any open session and opens the new id with empty readings.
                if (baseTime != -1) { listener.onShotsRecorded(readings, baseTime, now, true); }
                readings.clear();
                lastIndex = 0;
                count = 0;
                baseTime = sessionId;
                break;
            }
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if (BtServiceSK.ACTION_CONNECTED.equals(action)) {
            showMessage("Connected");
        } else if (BtServiceSK.ACTION_SERVICES_DISCOVERED.equals(action)) {
            if (service != null) {
                service.enableTxNotification();
            }
            listener.setTimerIcon(true);
        } else if (BtServiceSK.ACTION_DESCRIPTOR.equals(action)) {
            handleMessage(intent);
        } else if (BtServiceSK.ACTION_DATA_AVAILABLE.equals(action)) {
            final byte[] data = intent.getByteArrayExtra(BtServiceSK.EXTRA_DATA);
            if (data != null && data.length > 0) {
                try {
                    handlePacket(data);
                } catch (final Exception e) {
                    ErrorReporter.getInstance().report(e);
                }
            }
        } else if (BtServiceSK.ACTION_UART_UNSUPPORTED.equals(action)) {
            handleMessage(intent);
        } else if (BtServiceSK.ACTION_DISCONNECTED.equals(action)) {
            handleMessage(intent);
            stop();
        }
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder service) {
        this.service = ((BtServiceSK.LocalBinder) service).getService();
        if (this.service.initialize()) {
            this.service.connect(config.name);
        } else {
            this.service = null;
        }
    }

    public void sendDelayed(final String text, final long delay) {
        // Posted to handler, so writes run on its thread after delay ms; a null service or a
        // failed write is swallowed and the command is lost.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] data = text.getBytes("utf-8");
                    service.writeRxCharacteristic(data);
                }
                catch (Exception ignored) {
                }
            }
        }, delay);
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // Same teardown as on a disconnect broadcast.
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
