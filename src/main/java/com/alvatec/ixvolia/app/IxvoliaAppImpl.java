/*
 * Supplies fixed device and app names, applies LocaleHelper when the base context is attached, and
 * fills two optional text views with Wi-Fi sync details. When a Wi-Fi address is found, the sync
 * server is started if none is running, and its code and the device id are shown. Otherwise the
 * server is stopped, its port is set to -1 and the Wi-Fi view is hidden.
 */
package com.alvatec.ixvolia.app;

import sync.SyncServer;
import app.net.NetworkHelper;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import app.base.AccessGate;
import app.model.NetworkAddress;

import com.alvatec.ixvolia.R;

import locale.LocaleHelper;

import java.net.InetAddress;

public class IxvoliaAppImpl extends AccessGate {

    @Override
    public String deviceName() {
        return "Android Device";
    }

    @Override
    public String appName() {
        return "IxvoLia for Android";
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs after super.attachBaseContext, so this application already holds its base context
        // when it is handed to LocaleHelper.wrap.
        LocaleHelper.wrap(this);
    }

    @Override
    public void showDeviceInfo(final TextView syncView, final TextView wifiView) {

        final Context ctx = getApplicationContext();
        InetAddress ip = NetworkHelper.getWifiAddress(ctx);
        if(ip != null) {

            // Starting only when SyncServer.instance is null keeps repeated calls from starting a
            // second server; SyncServer.port is read just below to build the code.
            if(SyncServer.instance == null) SyncServer.start(ctx);

            if(syncView != null) {
                syncView.setText(getString(R.string.app_sync_code,
                        NetworkAddress.formatCode(ip.getHostAddress(),
                                SyncServer.port)));
            }

            if(wifiView != null) {
                wifiView.setVisibility(View.VISIBLE);
                wifiView.setText(getString(R.string.app_wifi,
                        NetworkHelper.getDeviceId(ctx)));
            }

        } else {

            SyncServer.stop();
            // Resets the port to -1 right after stopping.
            SyncServer.port = -1;

            if(syncView != null) {
                syncView.setText(R.string.app_wifi_sync);
            }

            if(wifiView != null) {
                wifiView.setVisibility(View.GONE);
            }
        }
    }
}
