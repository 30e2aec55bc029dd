package app.base;

import android.app.Activity;
import android.view.View;

import java.io.File;

import app.util.ActivityHelper;

/**
 * Opens a stage's PDF in a viewer that the user picks; the label is the chooser's title.
 */
public class FileViewClickListener implements View.OnClickListener {
    public final Activity activity;
    public final File file;
    public final String label;

    public FileViewClickListener(Activity activity, File file, String label) {
        this.activity = activity;
        this.file = file;
        this.label = label;
    }

    @Override
    public void onClick(View v) {
        ActivityHelper.openPdf(activity, file, label);
    }
}
