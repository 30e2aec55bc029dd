/*
 * Downloads a match's images into its local directory as a queued background job, showing progress
 * notifications. startImageDownload queues only a non-empty map of local file names to URLs.
 * onHandleWork checks the access gate and the extras, then downloadImages fetches each missing
 * file in map order. It updates one notification throughout and cancels it at the end; a failed
 * download does not stop the rest.
 */
package com.alvatec.ixvolia.sync;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.SSLException;

import app.base.AccessGate;
import app.base.AppState;
import app.upload.IxvoliaClient;
import app.util.ActivityHelper;
import app.util.StringUtils;

import app.report.ErrorReporter;

import app.compat.BaseIntentService;
import androidx.core.app.NotificationManagerCompat;

public class ImageService extends BaseIntentService {

    public static final String ACTION_NAME = ImageService.class.getName() + ".ACTION";

    public static void startImageDownload(Context context, String matchId, LinkedHashMap<String, String> images) {

        if (images != null && !images.isEmpty()) {

            Intent intent = new Intent(context, ImageService.class);
            intent.putExtra("match_id", matchId);
            intent.putExtra("urls", images);

            enqueueWork(context, ImageService.class, 1003, intent);
        }
    }

    @Override
    public void onHandleWork(Intent intent) {

        // When AccessGate reports the app blocked, the job ends without downloading or notifying.
        if (AccessGate.isBlocked(getApplication())) {
            return;
        }

        String code = intent.getStringExtra("match_id");

        if (code != null) {

            Map<String, String> urlMap = (Map<String, String>) intent.getSerializableExtra("urls");

            if (urlMap != null && !urlMap.isEmpty()) {
                // Files go to the match's folder under matchesDir, the same layout importMatch
                // creates.
                downloadImages(code, urlMap, new File(AppState.matchesDir, code));
            }
        }
    }

    @SuppressLint("MissingPermission")
    public void downloadImages(String matchId, Map<String, String> urlMap, File localDir) {

        NotificationManagerCompat progressNotifier = NotificationManagerCompat.from(this);
        boolean hasNotificationPermission = ActivityHelper.hasNotificationPermission(this);
        // count advances for every entry, including skipped and already present ones, so the text
        // shows the entry's position. If the first of three files exists, the next download reads
        // "Downloading 2 of 3".
        int count = 1;

        for (Map.Entry<String, String> image : urlMap.entrySet()) {

            if (StringUtils.isBlank(image.getKey()) || StringUtils.isBlank(image.getValue())) {
                continue;
            }

            File localFile = new File(localDir, image.getKey());

            // Existing files are not fetched again, so re-running the job only fills in missing
            // images.
            if (!localFile.exists()) {

                if (hasNotificationPermission) {
                    Notification notification = ActivityHelper.createNotification(this, "Downloading " + count + " of " + urlMap.size());
                    // Every update uses notification id 1, so each message replaces the previous
                    // one.
                    progressNotifier.notify(1, notification);
                }

                try {
                    IxvoliaClient.downloadUrl(image.getValue(), localFile);

                } catch (UnknownHostException e) {
                    if (hasNotificationPermission) {
                        Notification notification = ActivityHelper.createNotification(this, "Download error " + e.getMessage());
                        progressNotifier.notify(1, notification);
                    }

                } catch (SocketTimeoutException | SSLException e) {
                    if (hasNotificationPermission) {
                        Notification notification = ActivityHelper.createNotification(this, "Download error " + e.toString());
                        progressNotifier.notify(1, notification);
                    }

                } catch (Exception e) {
                    ErrorReporter.getInstance().report(e);

                    if (hasNotificationPermission) {
                        Notification notification = ActivityHelper.createNotification(this, "Download error " + e);
                        progressNotifier.notify(1, notification);
                    }
                }
            }

            count += 1;
        }

        // Cancelling id 1 also removes the last error message, so errors stay visible only while
        // the loop runs.
        progressNotifier.cancel(1);
    }
}
