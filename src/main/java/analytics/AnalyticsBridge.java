/*
 * Wraps a measurement delegate given to the constructor and forwards each call to it unchanged,
 * adding no checks or state of its own.
 */
package analytics;

import android.os.Bundle;

import com.google.android.gms.internal.measurement.w2_2;

import events.EventCallback;

public class AnalyticsBridge {
    public final w2_2 delegate;

    /**
     * Adds no methods; it only gives EventCallback a type nested here for addEventListener to
     * accept.
     */
    public interface EventListener extends EventCallback {
    }

    public AnalyticsBridge(w2_2 delegate) {
        this.delegate = delegate;
    }

    public void logEvent(String source, String eventName, Bundle bundle) {
        delegate.H(source, eventName, bundle);
    }

    public void addEventListener(EventListener listener) {
        delegate.b(listener);
    }

    public final void setMeasurementEnabled(boolean enabled) {
        delegate.e(enabled);
    }
}
