/*
 * Connects a bound BtServiceSSP service to a ScoreSink; the device sends each reading as plain
 * text and takes single-letter commands. startTimer resets the run state and queues R, a tone and
 * S on the handler in that order. Data broadcasts are parsed as decimals, accepted only if they
 * move past the last accepted value, and reported with startTime as the base. The constructor
 * binds and registers for broadcasts, and stop unregisters, unbinds and closes the service.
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

import app.util.NumberFormatter;
import app.util.StringUtils;
import util.ToneUtil;

import app.base.Competitor;

import app.timer.DeviceUtil;
import app.timer.ScoreSink;
import app.timer.TimerDevice;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.TreeMap;

import app.report.ErrorReporter;

public class SspBleReceiver extends BroadcastReceiver implements ServiceConnection, TimerDevice {
    public final Activity activity;
    public BtServiceSSP service = null;
    public Handler handler;
    public final ScoreSink listener;
    public final Competitor config;
    /**
     * Wall-clock millis when startTimer last ran, or -1 before that; passed to the listener as
     * base time.
     */
    public long startTime;
    /**
     * Key of the last stored reading. It restarts at 1 and is pre-incremented, so the first
     * reading of a run is stored under key 2.
     */
    public int sequence;
    public TreeMap<Integer, Double> readings;

    public SspBleReceiver(Activity activity, ScoreSink listener, Competitor entry) {
        // The Handler is tied to the constructing thread's Looper; writes and the start tone run
        // there.
        this.handler = new Handler();
        readings = new TreeMap<>();
        this.startTime = -1;
        this.sequence = 1;
        this.activity = activity;
        this.listener = listener;
        this.config = entry;
        bind(activity);
    }

    public static IntentFilter buildFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BtServiceSSP.actionGattConnected);
        intentFilter.addAction(BtServiceSSP.actionGattDisconnected);
        intentFilter.addAction(BtServiceSSP.actionServicesDiscovered);
        intentFilter.addAction(BtServiceSSP.actionDataAvailable);
        intentFilter.addAction(BtServiceSSP.actionUartUnsupported);
        intentFilter.addAction(BtServiceSSP.actionDescriptor);
        return intentFilter;
    }

    @Override
    public void stop() {
        listener.setTimerIcon(false);
        try { LocalBroadcastManager.getInstance(activity).unregisterReceiver(this); } catch (Exception ignored) { }
        try { activity.unbindService(this); } catch (Exception ignored) { }
        // Each step is wrapped separately so a failure, such as unbinding a second time, does not
        // skip the rest.
        try { if (service != null) { service.disconnectGatt(); service.closeGatt(); service.stopSelf(); service = null; } } catch (Exception ignored) { }
    }

    @Override
    public void setOffset(final long requestTime) {
    }

    @Override
    public long correctTime(int index, long stamp) {
        return stamp;
    }

    @Override
    public boolean isLive() {
        return service == null || service.connectionState != 2;
    }

    @Override
    public void register() {
        DeviceUtil.attach(this);
    }

    @Override
    public void pullResults() {
    }

    @Override
    public void startTimer() {
        // Resetting before queuing the commands means readings for the new run start from an empty
        // map.
        startTime = System.currentTimeMillis();
        sequence = 1;
        readings.clear();
        // Same-time posts run in order on the handler's thread: R is written, then the tone plays,
        // then S is written.
        sendDelayed("R", 0);
        handler.post(new Runnable() {
            @Override
            public void run() {
                ToneUtil.playTone(1500.0, 0.5, 8000);
            }
        });
        sendDelayed("S", 0);
    }

    @Override
    public boolean describe() {
        return service != null && service.connectionState == 1;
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
        activity.bindService(new Intent(activity, BtServiceSSP.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public Competitor getEntry() {
        return config;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if (BtServiceSSP.actionGattConnected.equals(action)) {
            showMessage("Connected");
        } else if (BtServiceSSP.actionServicesDiscovered.equals(action)) {
            if (service != null) {
                service.enableNotifications();
            }
            listener.setTimerIcon(true);
            // T is written 100 ms later, after notifications were enabled above.
            sendDelayed("T", 100);
        } else if (BtServiceSSP.actionDescriptor.equals(action)) {
            handleMessage(intent);
        } else if (BtServiceSSP.actionDataAvailable.equals(action)) {
            final byte[] data = intent.getByteArrayExtra(BtServiceSSP.extraData);
            if (data != null && data.length > 0) {
                try {
                    // Text that does not parse gives 0, which the check below rejects.
                    final double val = NumberFormatter.parseDoubleOrDefault(new String(data).trim(), 0);
                    // a new reading counts only if it is more than 0.05 later than the last one
                    if (val > 0.0d && (readings.isEmpty() || val - readings.get(readings.lastKey()) > 0.05d)) {
                        // With a last value of 1.20, a reading of 1.23 is dropped and 1.26 is
                        // kept; smaller values are dropped too since their difference is negative.
                        // The last key holds the latest value because keys only increase.
                        readings.put(++sequence, val);
                        listener.onShotsRecorded(readings, startTime, System.currentTimeMillis(), false);
                    }
                } catch (final Exception e) {
                    ErrorReporter.getInstance().report(e);
                }
            }
        } else if (BtServiceSSP.actionUartUnsupported.equals(action)) {
            handleMessage(intent);
        } else if (BtServiceSSP.actionGattDisconnected.equals(action)) {
            handleMessage(intent);
            stop();
        }
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder service) {
        this.service = ((BtServiceSSP.LocalBinder) service).getService();
        // If initialize fails, service stays null and writes are dropped.
        if (this.service.initialize()) {
            this.service.connectDevice(config.name);
        } else {
            this.service = null;
        }
    }

    public void sendDelayed(final String text, final long delay) {
        // Posted to handler, so writes run on its thread after delay ms; a null service or failed
        // write is swallowed and the command is lost.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] data = text.getBytes("utf-8");
                    service.writeData(data);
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
