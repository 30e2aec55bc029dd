package app.report;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * The app's one crash and error reporter: hands non-fatal exceptions, log lines and tags to
 * Crashlytics.
 */
public class ErrorReporter {
    private static final ErrorReporter instance = new ErrorReporter();

    public static ErrorReporter getInstance() {
        return instance;
    }

    public void report(Throwable throwable) {
        FirebaseCrashlytics.getInstance().recordException(throwable);
    }

    public void log(String message) {
        FirebaseCrashlytics.getInstance().log(message);
    }

    public void setTag(String key, String value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }
}
