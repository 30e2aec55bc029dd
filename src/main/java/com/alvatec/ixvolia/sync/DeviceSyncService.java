/*
 * Runs two kinds of queued work and reports through local broadcasts with action "sync": pushing
 * the current match to chosen devices, or fetching a match by pin. Both start methods queue under
 * job id 1001 and tag the intent with a "type" extra that onHandleWork branches on. The device
 * branch builds one DeviceConnector and tries it per device. The pin branch loads the server's
 * match and, where allowed, imports it. Every outcome reaches the UI through onResult.
 */
package com.alvatec.ixvolia.sync;

import android.content.Context;
import android.content.Intent;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import app.base.DeviceInfo;
import app.base.DisplayUtils;
import app.base.AppState;
import app.device.DeviceConnector;
import app.device.ResponseHandler;
import app.model.Match;
import app.model.NetworkAddress;
import app.model.OperationResult;
import app.upload.IxvoLiaApi;
import app.upload.IxvoliaClient;

import app.net.NetworkHelper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.compat.BaseIntentService;

public class DeviceSyncService extends BaseIntentService implements ResponseHandler {

    public static void startPinSync(Context context, String pin) {

        Intent intent = new Intent(context, DeviceSyncService.class);
        intent.putExtra("pin", pin);
        intent.putExtra("type", "pin");

        BaseIntentService.enqueueWork(context, DeviceSyncService.class, 1001, intent);
    }

    public static void startDeviceSync(Context context, ArrayList<NetworkAddress> devices) {

        Intent intent = new Intent(context, DeviceSyncService.class);
        intent.putExtra("devices", devices);
        intent.putExtra("type", "sync");

        BaseIntentService.enqueueWork(context, DeviceSyncService.class, 1001, intent);
    }

    @Override
    public void onResult(OperationResult operationResult, boolean completed) {

        // The action is the literal "sync", not a class-based name, so receivers must register
        // that string.
        Intent broadcast = new Intent("sync");
        broadcast.putExtra("result", operationResult);
        broadcast.putExtra("completed", completed);

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onHandleWork(Intent intent) {

        String type = intent.getStringExtra("type");

        // Any other type value does nothing and sends no broadcast.
        if ("sync".equals(type)) {

            ArrayList<NetworkAddress> devices = (ArrayList<NetworkAddress>)intent.getSerializableExtra("devices");
            // Counts down once per device, so completed is true only on the last result: three
            // devices send false, false, true. An empty list sends nothing.
            AtomicInteger count = new AtomicInteger(devices.size());

            // Without a Wi-Fi address, the connector gets an empty host string.
            InetAddress ipv4 = NetworkHelper.getWifiAddress(this);

            DeviceConnector connector = new DeviceConnector(
                    AppState.currentMatch,
                    ipv4 == null ? "" : ipv4.getHostAddress(),
                    NetworkAddress.defaultPort,
                    AppState.deviceName,
                    AppState.deviceHex,
                    AppState.deviceUuid,
                    DeviceInfo.getBatteryPercent(this));

            String matchId = NetworkHelper.getMatchId(this);

            for (NetworkAddress device : devices) {
                // Devices are tried one after another on this worker thread, and each result is
                // broadcast as soon as it is known.
                onResult(connector.connectWithFallback(device, matchId), count.decrementAndGet() == 0);
            }
        }
        else if ("pin".equals(type)) {

            String pin = intent.getStringExtra("pin");

            // import the match from the server if possible
            OperationResult result = IxvoliaClient.loadMatch(pin);

            // Import runs only when the loaded result is recoverable, holds a match and
            // DisplayUtils.isNookDevice is false. Its result replaces the loaded one only if it
            // too is recoverable; otherwise the load result is broadcast.
            if (result.recoverable && result.context != null && !DisplayUtils.isNookDevice()) {
                Match match = result.context;
                OperationResult imported = IxvoLiaApi.importMatch(match.id, match);

                if (imported.recoverable) {
                    result = imported;
                }
            }

            // send the result to the UI so it can show whatever message is appropriate
            onResult(result, true);
        }
    }
}
