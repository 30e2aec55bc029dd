/*
 * Drives a Bluetooth LE timer through a bound BtServiceM1A2: it listens for the service's local
 * broadcasts, reassembles the byte packets it receives into framed messages, and turns them into a
 * map of readings reported to the ScoreSink. The constructor registers the receiver and binds the
 * service. onServiceConnected then initializes the service and connects to settings.name, and
 * discovery of GATT services enables notifications. From then on, onReceive feeds each frame to a
 * parser by its type byte. The parsers share readings, sessionId, startTime, lastSeq and state,
 * and resetSession starts a new session whenever a frame carries a different session byte. stop()
 * undoes the registration, the binding and the connection.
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

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.base.Competitor;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import app.timer.ScoreSink;
import app.timer.TimerDevice;
import app.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.util.TreeMap;

public class M1A2Controller extends BroadcastReceiver implements ServiceConnection, TimerDevice {
    public final Activity activity;
    public BtServiceM1A2 service = null;
    /**
     * Created with the constructing thread's looper, so delayed writes run on that thread.
     */
    public Handler handler = new Handler();
    /**
     * Reading number to value, kept sorted by reading number and passed as-is to every
     * onShotsRecorded call.
     */
    public TreeMap<Integer, Double> readings = new TreeMap<>();
    public long startTime = -1;
    public long sessionId = -1;
    public int state = 1;
    public int lastSeq = -1;
    /**
     * Holds the tail of a packet whose last frame was cut off, so that it can be prepended to the
     * next packet.
     */
    public ByteArrayOutputStream pending = new ByteArrayOutputStream();
    public final ScoreSink listener;
    public final Competitor settings;

    public M1A2Controller(Activity activity, ScoreSink listener, Competitor settings) {
        this.activity = activity;
        this.listener = listener;
        this.settings = settings;
        bind(activity);
    }

    public static IntentFilter intentFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(BtServiceM1A2.GATT_CONNECTED_ACTION);
        filter.addAction(BtServiceM1A2.GATT_DISCONNECTED_ACTION);
        filter.addAction(BtServiceM1A2.GATT_SERVICES_DISCOVERED_ACTION);
        filter.addAction(BtServiceM1A2.DATA_AVAILABLE_ACTION);
        filter.addAction(BtServiceM1A2.DEVICE_NOT_SUPPORT_UART_ACTION);
        filter.addAction(BtServiceM1A2.DESCRIPTOR_ACTION);
        return filter;
    }

    /**
     * Each teardown step has its own try block so that a failure in one does not skip the rest. It
     * runs on GATT disconnect and on service loss, so it can be reached more than once.
     */
    @Override
    public void stop() {
        if (listener != null)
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
        // With lastSeq at 0, parseTimedReading cannot report completion until parseReading or
        // resetSession changes lastSeq, because readings holds at least one entry after each put.
        lastSeq = 0;
        readings.clear();
        startTime = System.currentTimeMillis();
        sendDelayed(new byte[]{}, 0);
    }

    @Override
    public void register() {
        sendDelayed(new byte[]{}, 0);
    }

    @Override
    public void startTimer() {
        // A millisecond timestamp can never equal a signed byte, so the next reading frame always
        // flushes and calls resetSession with the device's own session byte.
        sessionId = System.currentTimeMillis();
        state = 1;
        this.readings.clear();
        sendDelayed(new byte[]{}, 0);
    }

    public final void bind(Activity activity) {
        LocalBroadcastManager.getInstance(activity).registerReceiver(this, intentFilter());
        final Intent intent = new Intent(activity, BtServiceM1A2.class);
        activity.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    /**
     * The frame byte at +3 is the session and +4 the reading number, which also becomes lastSeq.
     * Bytes +5 and +6 form a big-endian whole part and +7 gives hundredths. For example, 0x01 0x2C
     * 0x32 gives (1<<8|44) + 50/100 = 300.5.
     */
    public final void parseReading(byte[] response, int index) {
        int sessionCount = response[index + 3];
        // A change of session first reports the old readings as finished, then clears them for the
        // new session.
        if (sessionCount != sessionId) {
            listener.onShotsRecorded(readings, sessionId, startTime, true);
            resetSession(sessionCount);
        }
        Byte readingNumber = response[index + 4];
        lastSeq = readingNumber;
        state = readingNumber;
        int wholeNumber = (int) response[index + 5] & 0xFF;
        int leastNumber = (int) response[index + 6] & 0xFF;
        int decimalNumber = (int) response[index + 7] & 0xFF;
        wholeNumber = wholeNumber << 8 | leastNumber;
        double value = decimalNumber;
        readings.put((int) readingNumber, wholeNumber + (value / 100));
    }

    /**
     * Same decoding as parseReading with a different layout: the whole part is at +3/+4,
     * hundredths at +5, the reading number at +6 and the session at +7. It reports after every
     * reading while lastSeq is -1, and otherwise only once readings.size() reaches lastSeq, for
     * example on the third reading when lastSeq is 3.
     */
    public final void parseTimedReading(byte[] response, int index) {
        int sessionCount = response[index + 7];
        if (sessionCount != sessionId) {
            listener.onShotsRecorded(readings, sessionId, startTime, true);
            resetSession(sessionCount);
        }
        Byte readingNumber = response[index + 6];
        int wholeNumber = (int) response[index + 3] & 0xFF;
        int leastNumber = (int) response[index + 4] & 0xFF;
        int decimalNumber = (int) response[index + 5] & 0xFF;
        wholeNumber = wholeNumber << 8 | leastNumber;
        double value = decimalNumber;
        readings.put((int) readingNumber, wholeNumber + (value / 100));
        // Compares the count of distinct reading numbers, not the highest one, so a repeated
        // number does not advance completion.
        boolean done = readings.size() == lastSeq;
        if (lastSeq == -1 || done)
            listener.onShotsRecorded(readings, sessionId, startTime, done);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (BtServiceM1A2.GATT_CONNECTED_ACTION.equals(action)) {
            handleText("Connected");
        } else if (BtServiceM1A2.GATT_SERVICES_DISCOVERED_ACTION.equals(action)) {
            if (service != null) {
                service.enableTxNotification();
            }
            listener.setTimerIcon(true);
        } else if (BtServiceM1A2.DESCRIPTOR_ACTION.equals(action)) {
            handleMessage(intent);
        } else if (BtServiceM1A2.DATA_AVAILABLE_ACTION.equals(action)) {
            byte[] rxValue = intent.getByteArrayExtra(BtServiceM1A2.EXTRA_DATA_KEY);
            if (rxValue != null && rxValue.length > 0) {
                int offset = 0;
                try {
                    // prepend the bytes left over from an incomplete message
                    if (pending.size() > 0) {
                        pending.write(rxValue);
                        rxValue = pending.toByteArray();
                        pending.reset();
                    }
                    // each message starts with 0xF8 0xF9 followed by its type byte
                    parse:
                    while (offset + 2 < rxValue.length
                            && (rxValue[offset] & 0xFF) == 0xf8 && (rxValue[offset + 1] & 0xFF) == 0xf9) {
                        Byte bShotData = rxValue[offset + 2];
                        int next;
                        // Each case sets next to that type's frame length: six bytes for 0x18,
                        // 0x34 and 0x4A, five for 0x4B, seven for 0x4D, and ten for 0x36 and 0x4C.
                        // A frame longer than the bytes left stops the loop with offset still at
                        // its header, so the tail is kept. Types 0x4A, 0x4B and 0x4D are skipped
                        // without decoding.
                        switch (bShotData) {
                            case 0x18:
                                next = offset + 6;
                                if (rxValue.length < next) {
                                    break parse;
                                }
                                parseEvent(rxValue, offset);
                                break;
                            case 0x34:
                                next = offset + 6;
                                if (rxValue.length < next) {
                                    break parse;
                                }
                                parseShortRecord(rxValue, offset);
                                break;
                            case 0x36:
                                next = offset + 10;
                                if (rxValue.length < next) {
                                    break parse;
                                }
                                parseTimedReading(rxValue, offset);
                                break;
                            case 0x4A:
                                if (rxValue.length < offset + 3) {
                                    break parse;
                                }
                                next = offset + 6;
                                if (rxValue.length < next) {
                                    break parse;
                                }
                                break;
                            case 0x4B:
                                next = offset + 5;
                                if (rxValue.length < next) {
                                    break parse;
                                }
                                break;
                            case 0x4C:
                                next = offset + 10;
                                if (rxValue.length < next) {
                                    break parse;
                                }
                                parseReading(rxValue, offset);
                                break;
                            case 0x4D:
                                next = offset + 7;
                                if (rxValue.length < next) {
                                    break parse;
                                }
                                break;
                            default:
                                // An unknown type makes the rest of the packet unusable, so offset
                                // jumps to the end and nothing is kept in pending.
                                offset = rxValue.length;
                                break parse;
                        }
                        offset = next;
                    }
                    // Example: 14 bytes holding a complete ten-byte 0x36 frame and four bytes of a
                    // 0x4C frame. The first frame is parsed, offset becomes 10, and 0x4C needs 20
                    // bytes, so the four bytes starting at 0xF8 are saved for the next packet.
                    if (offset < rxValue.length && (rxValue[offset] & 0xFF) == 0xf8)
                        pending.write(rxValue, offset, rxValue.length - offset);
                } catch (Exception ex) {
                    // The log carries the failing offset and a hex dump of the merged buffer. The
                    // rest of that packet is dropped.
                    FirebaseCrashlytics.getInstance().log("Error processing message at offset " + offset + " : " + StringUtils.bytesToHex(rxValue));
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }

            }
        } else if (BtServiceM1A2.DEVICE_NOT_SUPPORT_UART_ACTION.equals(action)) {
            handleMessage(intent);
        } else if (BtServiceM1A2.GATT_DISCONNECTED_ACTION.equals(action)) {
            handleMessage(intent);
            stop();
        }
    }

    /**
     * Unlike the reading parsers, this resets the session even when the session byte is unchanged,
     * so each such frame clears readings and restarts startTime. It then reports the empty set as
     * not finished.
     */
    public final void parseShortRecord(byte[] response, int index) {
        int sessionCount = response[index + 3];
        if (sessionCount != sessionId) {
            listener.onShotsRecorded(readings, sessionId, startTime, true);
        }
        resetSession(sessionCount);
        listener.onShotsRecorded(readings, sessionId, startTime, false);
    }

    /**
     * A lastSeq of -1 makes parseTimedReading report after every reading until parseReading sets a
     * count.
     */
    public final void resetSession(int sessionCount) {
        readings.clear();
        startTime = System.currentTimeMillis();
        state = 0;
        sessionId = sessionCount;
        lastSeq = -1;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        service = ((BtServiceM1A2.LocalBinder) iBinder).getService();
        // If initialize fails, service is cleared, so later writes go nowhere and describe()
        // returns false.
        if (!service.initialize()) {
            service = null;
            return;
        }
        service.connect(settings.name);
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        stop();
    }

    /**
     * Only reports the current readings as finished. No session state changes.
     */
    public final void parseEvent(byte[] response, int index) {
        listener.onShotsRecorded(readings, sessionId, startTime, true);
    }

    /**
     * Any failure, including a null service, is swallowed, so a write before the service is
     * connected is simply lost.
     */
    public void sendDelayed(final byte[] bytes, long millis) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    service.writeRxCharacteristic(bytes);
                } catch (Exception ex) {

                }
            }
        }, millis);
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
    public boolean describe() {
        return service != null && service.connectionState == 1;
    }

    @Override
    public boolean isLive() {
        // True when there is no service at all, and otherwise whenever connectionState is not 2.
        return service == null || service.connectionState != 2;
    }

    @Override
    public void setOffset(long networkOffset) {
    }

    @Override
    public long correctTime(int time, long when) {
        return when;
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
