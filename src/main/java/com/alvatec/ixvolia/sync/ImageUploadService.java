/*
 * Uploads a match's local image files to the server in the background and skips any the server
 * already lists. onHandleWork checks the access gate and the intent extras. uploadImages then
 * fetches the server's file list, turns it into a set with parseFiles and sends each remaining
 * image through uploadFile. Progress notices and error notices share notification id 1.
 */
package com.alvatec.ixvolia.sync;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.base.AccessGate;
import app.base.AppState;

import app.util.ActivityHelper;

import app.upload.IxvoLiaApi;

import app.report.ErrorReporter;

import app.compat.BaseIntentService;
import androidx.core.app.NotificationManagerCompat;

public class ImageUploadService extends BaseIntentService {

    public static final String ACTION = ImageUploadService.class.getName() + ".ACTION";

    @Override
    public void onHandleWork(Intent intent) {
        if (AccessGate.isBlocked(getApplication())) return;
        final String matchId = intent.getStringExtra("match_id");
        final ArrayList<String> images = intent.getStringArrayListExtra("images");
        // A missing match id, a missing list or an empty list ends the work with nothing uploaded.
        if (matchId == null || images == null || images.isEmpty()) return;
        uploadImages(matchId, images);
    }

    public HashSet<String> parseFiles(String filesList) throws JSONException {
        final HashSet<String> result = new HashSet<>();
        final JSONObject document = new JSONObject(filesList);
        // A missing "files" key gives an empty set, so every image is then uploaded; duplicate
        // entries collapse in the set.
        final JSONArray files = document.optJSONArray("files");
        if (files != null) {
            for (int i = 0; i < files.length(); i++) {
                result.add(files.getString(i));
            }
        }
        return result;
    }

    public final void uploadFile(String webid, File matchDir, String fileName) throws IOException {
        final File file = new File(matchDir, fileName);
        if (!file.exists()) return;
        String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        String contentType;
        // The MIME type comes from the file extension, e.g. "shot.jpg" gives "image/jpeg"; an
        // extension with no known type falls back to application/octet-stream.
        if (ext == null) {
            contentType = "application/octet-stream";
        } else {
            contentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            if (contentType == null) contentType = "application/octet-stream";
        }
        IxvoLiaApi.uploadScoreFile(webid, file, contentType);
    }

    @SuppressLint("MissingPermission")
    public void uploadImages(String matchId, ArrayList<String> images) {
        final NotificationManagerCompat notifier = NotificationManagerCompat.from(this);
        final boolean notificationEnabled = ActivityHelper.hasNotificationPermission(this);
        try {
            final String filesList = IxvoLiaApi.fetchMetaList(matchId);
            HashSet<String> files = parseFiles(filesList);
            File matchDir = new File(AppState.matchesDir, matchId);
            for (int i = 0; i < images.size(); i++) {
                String img = images.get(i);
                if (notificationEnabled) {
                    // This notice is posted before the skip checks, so the counter also counts
                    // images already on the server: with 3 images, "2 of 3" shows even if the
                    // second is skipped.
                    notifier.notify(1, ActivityHelper.createNotification(this,
                            "Uploading Image " + (i + 1) + " of " + images.size()));
                }
                // Server entries are paths such as "<matchId>/images/<name>"; a match in either
                // folder skips the upload.
                if (files.contains(matchId + "/other/" + img)) continue;
                if (files.contains(matchId + "/images/" + img)) continue;

                uploadFile(matchId, matchDir, img);
            }
            // This line is reached only after the loop finishes. On an unreachable host or a
            // timeout the loop stops, nothing is reported, and the last progress notice stays up.
            notifier.cancel(1);
        } catch (UnknownHostException | SocketTimeoutException e) {
            /* ignore */
        } catch (Exception e) {
            if (notificationEnabled) {
                notifier.notify(1,
                        ActivityHelper.createNotification(this, "Upload error " + e));
            }
            ErrorReporter.getInstance().report(e);
        }
    }

    public static void enqueue(Context context, Intent work) {
        BaseIntentService.enqueueWork(context, ImageUploadService.class, 1004, work);
    }
}
