/*
 * Scans the network for other devices as a queued background job and relays every scan result to
 * the UI. onHandleWork builds a DeviceScanner from the current match, this device's host address,
 * the scan port, the device identity fields and the battery level, passing itself as
 * ResponseHandler. Each onResult call becomes a local broadcast under ACTION_NAME with the result
 * and a completed flag.
 */
package com.alvatec.ixvolia.sync;

import android.content.Context;
import android.content.Intent;

import java.net.InetAddress;

import app.base.DeviceInfo;
import app.base.AppState;
import app.device.DeviceScanner;
import app.device.ResponseHandler;
import app.model.OperationResult;

import app.net.NetworkHelper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.compat.BaseIntentService;

public class DeviceScannerService extends BaseIntentService implements ResponseHandler {

    public static final String ACTION_NAME = DeviceScannerService.class.getName() + ".ACTION";

    public static void startScan(Context context, Intent intent) {
        enqueueWork(context, DeviceScannerService.class, 1002, intent);
    }

    @Override
    public void onResult(OperationResult result, boolean last) {

        Intent intent = new Intent(ACTION_NAME);
        intent.putExtra("result", result);
        intent.putExtra("completed", last);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onHandleWork(Intent intent) {

        // A null intent sends no broadcast. The "ip" extra reaches scan as given, null when
        // absent.
        if (intent != null) {

            InetAddress internalIp = (InetAddress)intent.getSerializableExtra("ip");

            DeviceScanner scanner = new DeviceScanner(
                    AppState.currentMatch,
                    NetworkHelper.getHostAddress(this),
                    NetworkHelper.scanPort,
                    AppState.deviceName,
                    AppState.deviceHex,
                    AppState.deviceUuid,
                    DeviceInfo.getBatteryPercent(this),
                    this);

            scanner.scan(internalIp);
        }
    }
}
