package com.alvatec.ixvolia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The app's start on its host: creates the Application that the manifest names, starts the
 * manifest's launcher activity, prints the screen's views (class, id name, text) and the last
 * message it showed, and writes a PNG of it. The device is on a Wi-Fi network at this machine's
 * loopback address. The app's data folder (-Dapp.data, default target/app-data) is copied in
 * before the Application is created and back after the run, so a later run sees what an earlier
 * one stored.
 * Run by the README's start command; not a test of its own (surefire runs *Test classes).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppStart {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(AppStart.class, "start"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws IOException {
        Path data = new File(System.getProperty("app.data", "target/app-data")).toPath();
        // The host's data folder of the app, filled before the Application reads it.
        Path appData = RuntimeEnvironment.getTempDirectory().createIfNotExists(R.class.getPackage().getName() + "-dataDir");
        copyTree(data, appData);
        Context context = RuntimeEnvironment.getApplication();
        if (!context.getDataDir().toPath().equals(appData)) {
            throw new IllegalStateException("the app's data folder is " + context.getDataDir());
        }
        joinWifi(context);
        // The app's background tasks run at once, so the screen is printed as they leave it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        ActivityController<? extends Activity> controller = launch(context);
        View root = controller.get().getWindow().getDecorView();
        printViews(root, "");
        System.out.println("message: " + ShadowToast.getTextOfLatestToast());
        File png = new File(System.getProperty("app.png", "target/start.png"));
        writePng(root, png);
        System.out.println("screen written to " + png.getAbsolutePath());

        controller.pause().stop();
        copyTree(appData, data);
    }

    /** Puts the device on a Wi-Fi network at the loopback address, where the app's sync server listens. */
    static void joinWifi(Context context) throws IOException {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        ShadowWifiInfo shadow = Shadow.extract(wifi);
        shadow.setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadow.setSSID("loopback");
        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        Shadows.shadowOf(manager).setConnectionInfo(wifi);
    }

    /** Starts the activity that the manifest declares as MAIN/LAUNCHER, with the launch intent. */
    static ActivityController<? extends Activity> launch(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        try {
            Class<? extends Activity> cls =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(cls, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("launcher activity not found", e);
        }
    }

    static void printViews(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID && view.getId() != 0) {
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException unnamed) {
                line.append(" #").append(view.getId());
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printViews(group.getChildAt(i), indent + "  ");
            }
        }
    }

    static void writePng(View root, File png) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static void copyTree(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
