// Stand-in for the core of Google's measurement service (the analytics SDK behind
// FirebaseAnalytics), which no reachable registry serves. It keeps the members that
// FirebaseAnalytics and AnalyticsBridge call under the names they call them by: events and user
// properties are written to the device log and handed to the registered listeners; nothing is
// sent anywhere.
package com.google.android.gms.internal.measurement;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import events.EventCallback;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class w2_2 {
    private static final String TAG = "Measurement";
    private static w2_2 instance;

    public final Map<String, Object> userProperties = new ConcurrentHashMap<>();
    public final List<EventCallback> listeners = new CopyOnWriteArrayList<>();
    public volatile boolean enabled = true;

    /** The shared instance; the arguments after the context are not used here. */
    public static synchronized w2_2 s(Context context, String origin, String appId, String instanceName, Bundle options) {
        if (instance == null) {
            instance = new w2_2();
        }
        return instance;
    }

    /** Logs an event from the app. */
    public void G(String name, Bundle params) {
        H("app", name, params);
    }

    /** Logs an event from the given origin. */
    public void H(String origin, String name, Bundle params) {
        if (!enabled) {
            return;
        }
        Log.i(TAG, origin + " " + name + " " + params);
        long now = System.currentTimeMillis();
        for (EventCallback listener : listeners) {
            listener.onEvent(origin, name, params, now);
        }
    }

    /** Sets a user property; a null value removes it. */
    public void f(String origin, String name, Object value, boolean internal) {
        if (value == null) {
            userProperties.remove(name);
        } else {
            userProperties.put(name, value);
        }
    }

    public void d(Activity activity, String screenName, String screenClass) {
        Log.i(TAG, "screen " + screenName + " " + screenClass);
    }

    public void b(EventCallback listener) {
        listeners.add(listener);
    }

    public void e(boolean enabled) {
        this.enabled = enabled;
    }
}
