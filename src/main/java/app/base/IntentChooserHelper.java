/*
 * Builds chooser intents for taking a photo or picking content by expanding a base intent into one
 * copy per installed activity that can handle it. Both chooser builders pass their base intent
 * through addResolvedIntents. They then make the last copy the chooser's main target and list the
 * other copies as initial intents. When nothing resolves they return null, so callers must check
 * before starting an activity.
 */
package app.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.util.ActivityHelper;

public class IntentChooserHelper {

    public static final int[] SQUAD_SIZES = new int[] {5, 3, 2, 1};

    /**
     * Each matching activity gets its own copy of the intent, pinned to that package with
     * setPackage, so the chooser shows each one as a separate target; copies are appended to the
     * caller's list, and that same list is returned.
     */
    public static List<Intent> addResolvedIntents(Context context, List<Intent> list, Intent intent) {
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo ri : resInfo) {
            Intent targetedIntent = new Intent(intent);
            targetedIntent.setPackage(ri.activityInfo.packageName);
            list.add(targetedIntent);
        }
        return list;
    }

    public static Intent createImageCaptureChooser(Activity activity, File photoFile) {
        List<Intent> intentList = new ArrayList<>();
        Intent pickIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        pickIntent.putExtra("return-data", true);
        // The capture app is told to write the photo to the URI built for photoFile, and the grant
        // flags let it write to and read from that URI.
        pickIntent.putExtra(MediaStore.EXTRA_OUTPUT, ActivityHelper.getFileUri(activity, photoFile));
        pickIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        pickIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        addResolvedIntents(activity, intentList, pickIntent);
        if (intentList.isEmpty()) {
            return null;
        } else {
            // The last copy is removed from the list so it becomes the chooser's main intent and
            // is not offered a second time among the initial intents.
            Intent chooserIntent = Intent.createChooser(intentList.remove(intentList.size()-1), "Select Image");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[0]));
            return chooserIntent;
        }
    }

    public static Intent createGetContentChooser(Context context, String title, String... mimeTypes) {
        List<Intent> intentList = new ArrayList<>();
        Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT, null);
        // The wildcard type lets any content picker match, while EXTRA_MIME_TYPES narrows the
        // accepted types to the ones passed in.
        pickIntent.setType("*/*");
        pickIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        addResolvedIntents(context, intentList, pickIntent);
        if (intentList.isEmpty()) {
            return null;
        } else {
            Intent chooserIntent = Intent.createChooser(intentList.remove(intentList.size()-1), title);
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[0]));
            return chooserIntent;
        }
    }
}
