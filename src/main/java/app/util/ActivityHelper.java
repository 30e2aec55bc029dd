/*
 * Static Android helpers for runtime permissions, opening and sharing files, the clipboard and
 * notifications. Permission requests go out with request code 101 through requestPermissions, and
 * handlePermissionResult reacts only to that code, showing per denied permission a rationale or
 * settings dialog chosen via getPermissionMessageResId. downloadAndOpen reuses a file already in
 * the match folder or downloads it on an AsyncTask. openDocument then has openFileWithChooser copy
 * it to a temp file and offer a PDF viewer chooser, with openUrl as the fallback. File URIs come
 * from the app's FileProvider authority, with a plain file URI when that lookup throws.
 */
package app.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

import app.base.AccessGate;
import app.base.AppState;
import app.model.Match;
import app.model.Setting;
import app.res.DrawableIds;
import com.alvatec.ixvolia.R;
import app.upload.IxvoliaClient;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ActivityCompat;

import androidx.core.content.ContextCompat;

public class ActivityHelper {
    public static boolean hasNotificationPermission(Context ctx) {
        // Below Android 13 posting notifications needs no runtime permission, so the check is
        // skipped and true is returned.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || getDeniedPermissions(ctx, Manifest.permission.POST_NOTIFICATIONS).isEmpty();
    }

    /**
     * Returns true when every listed permission is already granted. Otherwise it asks only for the
     * denied ones under code 101 and returns false, leaving the outcome to handlePermissionResult.
     */
    public static boolean requestPermissions(Activity activity, String... permissions) {
        List<String> denied = getDeniedPermissions(activity, permissions);
        if (denied.isEmpty()) return true;
        ActivityCompat.requestPermissions(activity, denied.toArray(new String[denied.size()]), 101);
        return false;
    }

    /**
     * Keeps the order of the arguments; an empty argument list yields an empty list.
     */
    public static List<String> getDeniedPermissions(Context ctx, String... permissions) {
        ArrayList<String> denied = new ArrayList<>();
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(ctx, p) != PackageManager.PERMISSION_GRANTED) denied.add(p);
        }
        return denied;
    }

    /**
     * Each call creates a new uniquely named "img" file in AppState.tempDir, and the caller owns
     * it afterwards. The mkdirs result is ignored, so a missing directory surfaces as an
     * IOException from createTempFile.
     */
    public static File createTempCopy(File file, String suffix) throws IOException {
        File tmpDir = new File(AppState.tempDir);
        tmpDir.mkdirs();
        final File tmp = File.createTempFile("img", suffix, tmpDir);
        IoUtils.copyFile(file, tmp);
        return tmp;
    }

    /**
     * The chosen location comes back later through the activity's onActivityResult under
     * requestCode; name is only the suggested file title.
     */
    public static void startCreateDocument(Activity activity, String name, String mime, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mime);
        intent.putExtra(Intent.EXTRA_TITLE, name);
        activity.startActivityForResult(intent, requestCode);
    }

    public static Uri getFileUri(Context context, File file) {
        Uri fileUri;
        // Any failure from the FileProvider lookup, such as a file outside the provider's
        // configured paths, falls back to a file URI.
        try {
            fileUri = getFileProviderUri(context, file);
        } catch (Exception e) {
            fileUri = Uri.fromFile(file);
        }
        return fileUri;
    }

    /**
     * On Android O and later the AccessGate channel id must already be registered for this
     * notification to be shown.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static Notification buildNotification(Context activity, String msg) {
        return new NotificationCompat.Builder(activity, AccessGate.notificationChannelId)
                .setSmallIcon(DrawableIds.ic_ixvolia_notification)
                .setContentTitle("ScoreDesk")
                .setContentText(msg)
                .build();
    }

    public static Intent createShareIntent(Context ctx, File file, String mime, String subj) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, subj);
        intent.putExtra(Intent.EXTRA_STREAM, getFileUri(ctx, file));
        intent.setType(mime);
        // setFlags replaces any other flags; the read grant lets the receiving app open the
        // content URI from getFileUri.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    public static CharSequence getClipboardText(Context ctx) {
        ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        // Null is returned for a missing clipboard service, no clip or an empty clip; only the
        // first item is used, and its text can itself be null for non-text items.
        if (clipboard == null) return null;
        ClipData clipData = clipboard.getPrimaryClip();
        if (clipData == null || clipData.getItemCount() <= 0) return null;
        ClipData.Item item = clipData.getItemAt(0);
        return item.getText();
    }

    /**
     * Chooses the rationale text when the system would show a rationale. Both Bluetooth
     * permissions share one pair of messages, and any other permission yields -1, which
     * handlePermissionResult treats as "show no dialog".
     */
    public static int getPermissionMessageResId(String permission, boolean showRationale) {
        if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission))
            return showRationale ? R.string.dialogs_permission_storage_rationale
                    : R.string.dialogs_permission_storage2;
        if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission))
            return showRationale ? R.string.dialogs_permission_location_rationale
                    : R.string.dialogs_permission_location_message;
        if (Manifest.permission.BLUETOOTH_CONNECT.equals(permission)
                || Manifest.permission.BLUETOOTH_SCAN.equals(permission)) {
            return showRationale ? R.string.dialogs_permission_connect_rationale
                    : R.string.dialogs_permission_connect_message;
        }
        return -1;
    }

    public static boolean isIntentUnsupported(Activity activity, Intent intent) {
        PackageManager pm = activity.getPackageManager();
        List<ResolveInfo> result = pm.queryIntentActivities(intent, 0);
        // Unsupported means nothing resolves the intent, or the first resolved activity has
        // exactly the named helper class, compared by class name only.
        return result.isEmpty() || "org.chromium.arc.helper.ArcActivity".equals(result.get(0).activityInfo.name);
    }

    public static void downloadAndOpen(final Activity activity, final Match match, final Setting setting) {
        // The local path is the match folder plus the setting's resolved title. A directory there
        // makes the key open as a URL instead, and an existing file opens at once without
        // downloading.
        File fileTitle = new File(AppState.matchFolder(match.id), setting.resolveTitle());
        if (fileTitle.isDirectory()) {
            openUrl(activity, setting.key);
            return;
        }
        if (fileTitle.exists()) {
            openDocument(activity, fileTitle, setting);
            return;
        }
        final File file = fileTitle;
        // The download returns its exception instead of throwing, so onPostExecute, back on the
        // main thread, decides between an error toast and opening the file.
        AsyncTask<Void, Void, Exception> task = new AsyncTask<Void, Void, Exception>() {
            protected Exception doInBackground(Void... voids) {
                try {
                    IxvoliaClient.downloadUrl(setting.key, file);
                    return null;
                } catch (Exception e) {
                    return e;
                }
            }

            protected void onPostExecute(Exception exception) {
                if (exception != null) {
                    // Socket, timeout, unknown-host and TLS handshake failures skip the Crashlytics calls;
                    // every other exception passes the key and the exception to it.
                    if (!(exception instanceof SocketException) && !(exception instanceof SocketTimeoutException) && !(exception instanceof UnknownHostException) && !(exception instanceof SSLHandshakeException)) {
                        FirebaseCrashlytics.getInstance().log(setting.key);
                        FirebaseCrashlytics.getInstance().recordException(exception);
                    }
                    // Falls back to toString when the exception has no message, so the toast at
                    // least names the exception class.
                    String msg = exception.getMessage() == null ? exception.toString() : exception.getMessage();
                    Toast.makeText(activity, activity.getString(R.string.error_download, msg), 0).show();
                    return;
                }
                // Opening is skipped when the activity was destroyed while the download ran; the
                // error branch above does not check this.
                if (!activity.isDestroyed()) {
                    if (file.exists()) {
                        openDocument(activity, file, setting);
                    } else {
                        // A download that reported success but left no file shows an error and
                        // then tries the key as a URL.
                        Toast.makeText(activity, activity.getString(R.string.error_download, "No file"), 0).show();
                        openUrl(activity, setting.key);
                    }
                }
            }
        };
        task.execute(new Void[0]);
    }

    // Falls back to the online viewer when no local app can open the PDF
    public static void openDocument(Activity activity, File file, Setting setting)
    {
        // The resolved value becomes the chooser title.
        String name = setting.resolveValue();
            if(!openPdf(activity, file, name))
            {
                // The key is URL-encoded into the viewer's url parameter so its own query
                // characters stay inside that one parameter.
                openUrl(activity, "https://drive.google.com/viewerng/viewer?embedded=true&url=" + Uri.encode(setting.key));
            }
    }

    public static boolean openPdf(Activity activity, File file, String name)
    {
        // Returns false only when no installed app resolves the PDF view intent, which is the one
        // case that makes openDocument use the online viewer.
        return openFileWithChooser(activity, file, name, ".pdf", "application/pdf");
    }

    public static void handlePermissionResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        // Only results for code 101, the code requestPermissions uses, are handled.
        if (requestCode != 101) return;
        final ArrayList<String> denied = new ArrayList<>();
        // grantResults and permissions are parallel arrays, so index i pairs each result with its
        // permission.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                denied.add(permissions[i]);
        }
        if (denied.isEmpty()) return;
        // One dialog is built per denied permission, so two denied permissions that both have
        // messages stack two dialogs.
        for (final String permission : denied) {
            OnClickListener onCancel = new OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, int which) {
                    dlg.dismiss();
                }
            };
            // After a denial, false here means the system will not prompt again, so the branch
            // below sends the user to the app settings instead of re-requesting.
            final boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            int msg = getPermissionMessageResId(permission, shouldShow);
            if (msg == -1) continue;
            if (shouldShow) {
                new androidx.appcompat.app.AlertDialog.Builder(activity)
                        .setMessage(msg)
                        .setCancelable(true)
                        .setNegativeButton(R.string.dialogs_ok, onCancel)
                        .setNeutralButton(R.string.dialogs_permission_grant, new OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                dlg.dismiss();
                                // Re-requests every permission denied in this result, not only the
                                // one this dialog is about, again under code 101, so the answer
                                // comes back to this method.
                                requestPermissions(activity, denied.toArray(new String[0]));
                            }
                        })
                        .create().show();
            } else {
                // Permanently denied Bluetooth permissions get no settings dialog, although their
                // rationale case above still shows one.
                if (Manifest.permission.BLUETOOTH_CONNECT.equals(permission)
                        || Manifest.permission.BLUETOOTH_SCAN.equals(permission)) continue;
                new androidx.appcompat.app.AlertDialog.Builder(activity)
                        .setMessage(msg)
                        .setCancelable(true)
                        .setNegativeButton(R.string.dialogs_ok, onCancel)
                        .setNeutralButton(R.string.dialogs_permission_settings, new OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                dlg.dismiss();
                                // The settings screen is opened for this package in a new task,
                                // and the current activity is finished right after.
                                activity.startActivity(new Intent(
                                        android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.fromParts("package", activity.getPackageName(), null))
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                activity.finish();
                            }
                        })
                        .create().show();
            }
        }
    }

    public static List<ResolveInfo> queryActivities(Activity activity, String action) {
        // MATCH_ALL widens the query beyond the default filtering; the result is copied into a new
        // ArrayList so callers can change it.
        List<ResolveInfo> result = activity.getPackageManager().queryIntentActivities(
                new Intent(action), PackageManager.MATCH_ALL);
        return new ArrayList<ResolveInfo>(result);
    }

    public static void copyToClipboard(Context ctx, CharSequence text) {
        ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) return;
        // Replaces any previous primary clip with a plain-text clip under the fixed label "Text".
        clipboard.setPrimaryClip(ClipData.newPlainText("Text", text));
    }

    public static boolean startActivitySafely(Context ctx, Intent intent) {
        // Resolving first means startActivity is only called when some activity can handle the
        // intent. On failure the toast names the data URI, or the whole intent when that URI
        // string is blank.
        if (intent.resolveActivity(ctx.getPackageManager()) != null) {
            ctx.startActivity(intent);
            return true;
        } else {
            String s = intent.getDataString();
            if (StringUtils.isBlank(s)) s = intent.toString();
            Toast.makeText(ctx, "Can't open " + s, Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * The viewer gets a temp copy, never the original file. Returns false only when nothing
     * resolves the view intent; any exception goes to Crashlytics and still returns true.
     */
    public static boolean openFileWithChooser(Activity context, File targetFile, String chooserTitle, String suffix, String mime) {
        try {
            File tempFile = createTempCopy(targetFile, suffix);
            Uri fileUri = getFileUri(context, tempFile);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(fileUri, mime);
            intent.setFlags(0x10000001);
            // When nothing resolves the view intent, false is returned and openDocument switches
            // to the online viewer; the temp copy already exists at that point.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(Intent.createChooser(intent, chooserTitle));
                return true;
            }
            return false;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return true;
    }

    public static boolean openUrl(Context ctx, String url) {
        // Uri.parse accepts any string, so whether anything can open it is left to
        // startActivitySafely's resolve check.
        return startActivitySafely(ctx, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @TargetApi(16)
    public static Uri getFileProviderUri(Context context, File file) {
        // getUriForFile only succeeds when this package-name-plus-".fileprovider" authority
        // matches a provider declared in the manifest.
        String authority = context.getPackageName() + ".fileprovider";
        return FileProvider.getUriForFile(context, authority, file);
    }

    /**
     * Gives the same result as buildNotification: a notification on the AccessGate channel with
     * msg as its text.
     */
    public static Notification createNotification(Context ctx, String msg) {
        return buildNotification(ctx, msg);
    }
}
