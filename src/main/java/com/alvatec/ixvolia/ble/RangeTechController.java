/*
 * Controls a second Bluetooth LE timer through a bound BtServiceRangeTech, using the same
 * broadcast-receiver and service-binding lifecycle, but its messages are UTF-8 text. Lines
 * starting with "!LSHOT" or "!SHOT" add a shot time to levels, keyed by shot index. Other "!"
 * lines are commands that start or end a string of shots, or report battery and firmware values
 * into info. lastToken ties shots to the string opened by a BEEP, and pressStart is both that
 * string's start time and the marker that a string is running (-1 when idle). Every change to
 * levels is pushed to the ScoreSink.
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
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.base.Competitor;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import app.timer.DeviceUtil;
import app.timer.ScoreSink;
import app.timer.TimerDevice;
import app.util.NumberFormatter;
import app.util.StringUtils;

import java.util.Locale;
import java.util.TreeMap;

public class RangeTechController extends BroadcastReceiver implements ServiceConnection, TimerDevice {
    public final Activity activity;
    public BtServiceRangeTech service = null;
    /**
     * Shot index to shot time in seconds, sent whole to the listener after every change.
     */
    public TreeMap<Integer, Double> levels = new TreeMap<>();
    public long lastToken = -1;
    public long pressStart = -1;
    /**
     * Battery and version values, stored as Integers under the two keys below and shared with the
     * listener through onTimerData.
     */
    public TreeMap<String, Object> info = new TreeMap<>();
    public final ScoreSink listener;
    public final Competitor settings;
    public static String VERSION_KEY = "VERSION";
    public static String BATTERY_KEY = "BATTERY";

    public RangeTechController(Activity activity, ScoreSink listener, Competitor settings) {
        this.activity = activity;
        this.listener = listener;
        this.settings = settings;
        bind(activity);
    }

    public static IntentFilter intentFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(BtServiceRangeTech.ACTION_CONNECTED);
        filter.addAction(BtServiceRangeTech.ACTION_DISCONNECTED);
        filter.addAction(BtServiceRangeTech.ACTION_SERVICES_DISCOVERED);
        filter.addAction(BtServiceRangeTech.ACTION_DATA_AVAILABLE);
        filter.addAction(BtServiceRangeTech.ACTION_UART_UNSUPPORTED);
        filter.addAction(BtServiceRangeTech.ACTION_DESCRIPTOR);
        return filter;
    }

    @Override
    public void stop() {
        // Unlike stop() in the byte-protocol controller, this does not check listener for null.
        // Each teardown step is wrapped separately so that the later ones still run.
        listener.setTimerIcon(false);
        try {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(this);
        } catch (Exception ex) {

        }
        try {
            activity.unbindService(this);
        } catch (Exception ex) {

        }
        try {
            if (service != null) {
                service.disconnect();
                service.close();
                service.stopSelf();
                service = null;
            }
        } catch (Exception ex) {

        }
    }

    @Override
    public void pullResults() {

    }

    @Override
    public void register() {
        DeviceUtil.attach(this);
    }

    /**
     * Picks its command by whether settings.points is positive and writes it at once through send.
     */
    @Override
    public void startTimer() {
        String command = settings.points > 0.0 ? "" + String.format(Locale.ENGLISH, "", (int) (settings.points * 1000)) : "";
        send(command, 0);
    }

    public void bind(Activity activity) {
        LocalBroadcastManager.getInstance(activity).registerReceiver(this, intentFilter());
        final Intent intent = new Intent(activity, BtServiceRangeTech.class);
        activity.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    /**
     * The battery value is divided by 1000 before formatting, so 3712 is passed as 3.712. The
     * version is added after a space only when a battery part exists.
     */
    public String buildStatusText() {
        if (info.isEmpty())
            return "";
        Integer battery = (Integer) info.get(RangeTechController.BATTERY_KEY);
        String text = "";
        String separator = "";
        if (battery != null) {
            text += "Battery:" + NumberFormatter.formatOneDecimal(((double) battery) / 1000.0) + "";
            separator = " ";
        }
        Integer version = (Integer) info.get(VERSION_KEY);
        if (version != null) {
            text += separator + "Version:" + version;
        }
        return text;
    }

    /**
     * Everything up to the first ':' is dropped. A command without ':' is ignored.
     */
    public final void handleCommand(String command) {
        int offset = command.indexOf(':');
        if (offset == -1)
            return;
        command = command.substring(offset + 1);
        if ("BUTTONUP".equals(command)) {
            // BUTTONUP with no string running starts the timer. Otherwise it writes a command,
            // reports the string as finished and returns to idle. lastToken is left as it was.
            if (pressStart == -1) {
                startTimer();
            } else {
                send("", 0);
                listener.onShotsRecorded(levels, lastToken, pressStart, true);
                pressStart = -1;
            }
        } else if (command.startsWith("BEEP")) {
            // Expects "BEEP…|token". The token after '|' becomes lastToken, or -1 if it does not
            // parse, and a new empty string is reported as not finished.
            offset = command.indexOf('|');
            if (offset == -1)
                return;
            lastToken = NumberFormatter.parseLongOrDefault(command.substring(offset + 1), -1);
            pressStart = System.currentTimeMillis();
            levels.clear();
            listener.onShotsRecorded(levels, lastToken, pressStart, false);
        } else if (command.startsWith("BATTERY")) {
            // Both keywords are seven characters long, so substring(7) is the number that follows.
            // A zero or unparsable value is ignored.
            int value = NumberFormatter.parseIntOrDefault(command.substring(7), 0);
            if (value != 0) {
                info.put(BATTERY_KEY, value);
                listener.onTimerData(info);
                settings.notes = buildStatusText();
            }
        } else if (command.startsWith("VERSION")) {
            int value = NumberFormatter.parseIntOrDefault(command.substring(7), 0);
            if (value != 0) {
                info.put(VERSION_KEY, value);
                listener.onTimerData(info);
                settings.notes = buildStatusText();
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (BtServiceRangeTech.ACTION_CONNECTED.equals(action)) {
            handleText("Connected");
        } else if (BtServiceRangeTech.ACTION_SERVICES_DISCOVERED.equals(action)) {
            if (service != null) {
                service.enableTxNotification();
            }
            // Start offset for the settings-driven commands. correctTime returns it advanced by
            // 200 after each send.
            long offset = 200;
            if (settings.season > -1)
                offset = correctTime(settings.season, offset);
            if (settings.episode > -1) {
                scaleTime(settings.episode, offset);
            }
            listener.setTimerIcon(true);
        } else if (BtServiceRangeTech.ACTION_DESCRIPTOR.equals(action)) {
            handleMessage(intent);
        } else if (BtServiceRangeTech.ACTION_DATA_AVAILABLE.equals(action)) {
            final byte[] rxValue = intent.getByteArrayExtra(BtServiceRangeTech.EXTRA_DATA);
            if (rxValue != null && rxValue.length > 0) {
                try {
                    // Only the first matching prefix is handled. "!LSHOT" is tested before
                    // "!SHOT", and the other "!" commands come last.
                    String message = new String(rxValue, "utf-8");
                    if (message.startsWith("!LSHOT")) {
                        handleShot(message.substring(6), true);
                    } else if (message.startsWith("!SHOT")) {
                        handleShot(message.substring(5), false);
                    } else if (message.startsWith("!")) {
                        handleCommand(message);
                    }
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }
        } else if (BtServiceRangeTech.ACTION_UART_UNSUPPORTED.equals(action)) {
            handleMessage(intent);
        } else if (BtServiceRangeTech.ACTION_DISCONNECTED.equals(action)) {
            handleMessage(intent);
            stop();
        }
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        service = ((BtServiceRangeTech.LocalBinder) iBinder).getService();
        if (!service.initialize()) {
            service = null;
            return;
        }
        service.connect(settings.name);
    }

    /**
     * The payload is "time|index|token". For example, "!SHOT1234|2|77" puts 1.234 s under index 2
     * if lastToken is -1 or 77. A fresh "!LSHOT" line starts a string at once, while a "!SHOT"
     * line is dropped when no string is running.
     */
    public final void handleShot(String command, boolean fresh) {
        if (fresh) {
            pressStart = System.currentTimeMillis();
        } else if (pressStart == -1) {
            return;
        }
        int offset = command.indexOf('|');
        if (offset == -1)
            return;
        long timeInMs = NumberFormatter.parseLongOrDefault(command.substring(0, offset), -1);
        // A missing or unparsable time drops the shot, but an unparsable index is stored under -1.
        if (timeInMs == -1)
            return;
        int offset2 = command.indexOf('|', offset + 1);
        if (offset2 == -1)
            return;
        int index = NumberFormatter.parseIntOrDefault(command.substring(offset + 1, offset2), -1);
        long token = NumberFormatter.parseLongOrDefault(command.substring(offset2 + 1), -1);
        // A shot from another token is dropped once a token is set. Only BEEP changes the accepted
        // token.
        if (lastToken != -1 && token != lastToken)
            return;
        lastToken = token;
        levels.put(index, ((double) timeInMs / 1000.0));
        listener.onShotsRecorded(levels, lastToken, pressStart, false);
    }

    /**
     * Writes at once. millis has no effect here, and any failure, including a null service, is
     * swallowed.
     */
    public void send(String value, long millis) {
        try {
            byte[] bytes = value.getBytes("utf-8");
            service.writeRxCharacteristic(bytes);
        } catch (Exception ex) {

        }
    }

    public void handleMessage(Intent intent) {
        String msg = intent.getStringExtra("MSG");
        handleText(msg);
    }

    public void handleText(String msg) {
        if (!StringUtils.isBlank(msg)) {
            listener.showMessage(msg);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        stop();
    }

    @Override
    public boolean describe() {
        // True only while the connection is being set up.
        return service != null && service.connectionState == BluetoothProfile.STATE_CONNECTING;
    }

    @Override
    public boolean isLive() {
        // False only when a service exists and reports STATE_CONNECTED.
        return service == null || service.connectionState != BluetoothProfile.STATE_CONNECTED;
    }

    @Override
    public void setOffset(long networkOffset) {
    }

    /**
     * Writes a command built from time and returns when plus 200.
     */
    @Override
    public long correctTime(int time, long when) {
        send(String.format(Locale.ENGLISH, "", time), when);
        return when + 200;
    }

    @Override
    public long roundTime(double seconds, long when) {
        return when;
    }

    @Override
    public long scaleTime(double seconds, long when) {
        return when;
    }

    @Override
    public Competitor getEntry() {
        return settings;
    }
}
