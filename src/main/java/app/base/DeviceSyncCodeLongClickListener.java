package app.base;

import android.app.Activity;
import android.view.View;

import java.net.InetAddress;

import app.model.NetworkAddress;
import app.net.NetworkHelper;
import com.alvatec.ixvolia.R;
import sync.SyncServer;

/**
 * A long press shows this device's sync code, the code another device enters to sync with it, in
 * a dialog that can copy it. Without Wi-Fi or a running sync server it says that sync needs Wi-Fi.
 */
public class DeviceSyncCodeLongClickListener implements View.OnLongClickListener {
    public final Activity activity;

    public DeviceSyncCodeLongClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onLongClick(View v) {
        InetAddress ip = NetworkHelper.getWifiAddress(activity);
        if (ip == null || SyncServer.port == -1) {
            Dialogs.showSimpleDialog(activity, R.string.app_wifi_sync);
        } else {
            Dialogs.showCopyableDialog(activity, R.string.device_sync_title,
                    NetworkAddress.formatCode(ip.getHostAddress(), SyncServer.port), null);
        }
        return true;
    }
}
