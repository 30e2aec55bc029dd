/*
 * Wraps one w2_2 object in a process-wide instance that getInstance creates on first use, and
 * logEvent, setUserProperty and setCurrentScreen forward their arguments to it.
 * getFirebaseInstanceId blocks the calling thread until Firebase Installations returns an id, for
 * at most 30 seconds, and turns each failure into an unchecked exception.
 */
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Keep;

import com.google.android.gms.internal.measurement.w2_2;

import g5.a_2;

import com.google.firebase.installations.FirebaseInstallations;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import x3.j7_2;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.tasks.Tasks;

public final class FirebaseAnalytics {
    public static volatile FirebaseAnalytics instance;

    public final w2_2 measurement;

    @Keep
    public static FirebaseAnalytics getInstance(final Context context) {
        // Double-checked locking: the volatile field lets later callers skip the lock, and the
        // second check inside it stops two threads from both building an instance.
        if (FirebaseAnalytics.instance == null) {
            synchronized (FirebaseAnalytics.class) {
                if (FirebaseAnalytics.instance == null) {
                    FirebaseAnalytics.instance = new FirebaseAnalytics(w2_2.s(context, null, null, null, null));
                }
            }
        }
        return FirebaseAnalytics.instance;
    }

    @Keep
    public static j7_2 getScionFrontendApiImplementation(final Context context, final Bundle bundle) {
        final w2_2 s = w2_2.s(context, null, null, null, bundle);
        a_2 a;
        // Returns null when w2_2.s gives null.
        if (s == null) {
            a = null;
        } else {
            a = new a_2(s);
        }
        return a;
    }

    @Keep
    public String getFirebaseInstanceId() {
        try {
            // 30000 ms is the 30 second wait limit.
            return Tasks.await(FirebaseInstallations.getInstance().getId(), 30000L, TimeUnit.MILLISECONDS);
        }
        catch (ExecutionException ex) {
            // The task's failure cause is rethrown inside an IllegalStateException.
            throw new IllegalStateException(ex.getCause());
        }
        catch (TimeoutException ex2) {
            // A timeout surfaces as IllegalThreadStateException with a fixed message.
            throw new IllegalThreadStateException("Firebase Installations getId Task has timed out.");
        }
        catch (InterruptedException ex3) {
            throw new IllegalStateException(ex3);
        }
    }

    public FirebaseAnalytics(final w2_2 appMeasurement) {
        // A null argument throws at construction rather than on the first forwarded call.
        Preconditions.checkNotNull(appMeasurement);
        this.measurement = appMeasurement;
    }

    public void logEvent(final String s, final Bundle bundle) {
        this.measurement.G(s, bundle);
    }

    public void setUserProperty(final String s, final String s2) {
        this.measurement.f(null, s, s2, false);
    }

    @Keep
    @Deprecated
    public void setCurrentScreen(final Activity activity, final String s, final String s2) {
        this.measurement.d(activity, s, s2);
    }
}
