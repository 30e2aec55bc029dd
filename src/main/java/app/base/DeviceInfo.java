/*
 * Gathers device and app facts as static helpers: the battery percentage from the sticky battery
 * broadcast, brand, device, model and release strings, and an app version plus a report header.
 * The version and header fields stay null until initAppInfo or loadAppInfo runs. After that first
 * run they are cached, and later calls leave them unchanged.
 */
package app.base;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DeviceInfo {
    public static String appVersion;
    public static String reportHeader;
    public static String installerPackage;

    public static int getBatteryPercent(Context context) {
        // Stays -1 when no context is given, or when the broadcast lacks a level of 0 or more
        // together with a positive scale.
        int bpct = -1;

        synchronized (DeviceInfo.class) {
            if (context != null) {
                IntentFilter bfilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                // Registering a null receiver only returns the last sticky battery intent; it
                // subscribes to nothing.
                Intent battery = context.getApplicationContext().registerReceiver(null, bfilter);

                int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                if (level >= 0 && scale > 0) {
                    // Level times 100 divided by scale, computed in long so the product cannot
                    // overflow; for example level 45 and scale 50 give 4500 / 50 = 90.
                    bpct = (int) ((long) level * 100L / scale);
                }
            }
        }
        return bpct;
    }

    public synchronized static void initAppInfo(Context ctx, String name) {
        loadAppInfo(ctx, name);
    }

    public static void loadAppInfo(Context ctx, String name) {
        // The null check makes loading happen once. On failure the fields get "Unknown" values,
        // which are non-null and so also stop later attempts.
        if (appVersion == null)
            try {
                PackageManager manager = ctx.getPackageManager();
                PackageInfo info = manager.getPackageInfo(
                        ctx.getPackageName(), 0);
                installerPackage = manager.getInstallerPackageName(ctx.getPackageName());
                Date buildTime = new Date(1729610526166L);
                SimpleDateFormat sdf = new SimpleDateFormat(" (yyyyMMddHHmm)", Locale.ENGLISH);
                String fmt = sdf.format(buildTime);
                appVersion = info.versionName + fmt;
                reportHeader = name + " (" + info.versionName + " " + Build.BRAND + ")";
            } catch (Exception e) {
                appVersion = "Unknown";
                reportHeader = name + " (Unknown)";
            }
    }

    public static String getDeviceModel() {
        StringBuilder dbNameBuilder = new StringBuilder();
        dbNameBuilder
                .append(Build.BRAND)
                .append(" : ")
                .append(Build.DEVICE)
                .append(" : ")
                .append(Build.MODEL);
        return dbNameBuilder.toString();
    }

    public static String getAndroidRelease() {
        return Build.VERSION.RELEASE;
    }
}
