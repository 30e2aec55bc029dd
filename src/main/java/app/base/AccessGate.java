package app.base;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

/**
 * The app's Application class. Its onCreate sets the app up: AppState from the
 * "applicationPREFS" preferences, SportData, the colours the lists paint with and the
 * notification channel. isBlocked is the guard that screens and services call before they touch
 * AppState: when the app state is not ready it sends the user back to the start screen.
 */
public abstract class AccessGate extends Application implements androidx.work.Configuration.Provider {

    public static int dividerColor = Color.GRAY;
    public static int deletedColor = 0xFFFFCDD2;
    public static int highlightColor = 0xFFFFF59D;
    public static int roHighlightColor = 0xFF1565C0;
    public static int accentColor = 0xFF2E7D32;
    public static int infoColor = Color.DKGRAY;
    public static int changedInfoColor = 0xFFE65100;
    public static int registrationColor = 0xFF6A1B9A;
    public static int textColor = Color.BLACK;
    public static int defaultTextColor = Color.BLACK;
    public static String notificationChannelId = "ixvolia";

    private static boolean ready = false;

    /** Device-wide modes the screens read; this build sets none of them. */
    protected boolean locked = false;
    protected boolean fullAccess = false;
    protected boolean restricted = false;
    protected boolean frozen = false;
    protected boolean selectMode = false;

    public abstract String deviceName();

    public abstract String appName();

    /** Shows the device's sync code and Wi-Fi name in the two views; either may be null. */
    public abstract void showDeviceInfo(TextView syncView, TextView wifiView);

    public void showDeviceInfo(View syncView, View wifiView) {
        showDeviceInfo((TextView) syncView, (TextView) wifiView);
    }

    /** WorkManager (the score-log uploads) starts with this on first use; no library manifest is merged. */
    @Override
    public androidx.work.Configuration getWorkManagerConfiguration() {
        return new androidx.work.Configuration.Builder().build();
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            AppState.init(this, getSharedPreferences("applicationPREFS", MODE_PRIVATE));
            ready = true;
        } catch (Exception e) {
            Log.e("Ixvolia", "Failed to load the app state", e);
        }
        DeviceInfo.initAppInfo(this, appName());
        SportData.initialize(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(notificationChannelId, appName(), NotificationManager.IMPORTANCE_DEFAULT);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    /**
     * True when the app state is not ready (it failed to load, or this is not the app's own
     * Application); the user is then sent to the start screen and the caller must stop.
     */
    public static boolean isBlocked(Application application) {
        if (application instanceof AccessGate && ready) {
            return false;
        }
        Intent start = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        if (start != null) {
            start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            application.startActivity(start);
        }
        return true;
    }

    /**
     * The licence check. No licence server is reachable from this build, so the check always
     * refuses.
     */
    public static boolean checkLicense(Application application) throws Exception {
        throw new Exception("License check failed: no licence server");
    }

    /** The key that marks this device's changes to a scorecard. */
    public static String deviceKey(Context context) {
        return AppState.deviceUuid;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean hasFullAccess() {
        return fullAccess;
    }

    public boolean isRestricted() {
        return restricted;
    }

    public boolean isFrozen() {
        return frozen;
    }

    public boolean isSelectMode() {
        return selectMode;
    }
}
