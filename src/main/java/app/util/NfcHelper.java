/*
 * Turns NFC foreground dispatch on or off for an activity. Each method does nothing when the
 * caller's flag is false or the device has no adapter. Enabling routes NFC intents back to the
 * same activity class through a single-top PendingIntent. Any Throwable, including missing NFC
 * support, is logged instead of propagated.
 */
package app.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.util.Log;

public class NfcHelper {
    @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
    public static void disableNfcForegroundDispatch(final Activity activity, boolean foregroundDispatch) {
        if (!foregroundDispatch) return;
        try {
            final NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
            if (adapter != null) adapter.disableForegroundDispatch(activity);
        } catch (Throwable t) {
            Log.e("ScoreDesk", "NFC error or unsupported", t);
        }
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
    public static void enableNfcForegroundDispatch(final Activity activity, boolean foregroundDispatch) {
        if (!foregroundDispatch) {
            return;
        }
        try {
            final NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
            if (adapter != null) {
                // FLAG_SINGLE_TOP makes dispatched tags arrive through onNewIntent on a running
                // instance instead of starting a new one.
                PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
                adapter.enableForegroundDispatch(activity, pendingIntent, null, null);
            }
        } catch (Throwable t) {
            Log.e("ScoreDesk", "NFC error or unsupported", t);
        }
    }
}
