package app.base;

import android.app.Activity;
import android.view.View;

import com.alvatec.ixvolia.ActivityFileDialog;

/**
 * Opens the file chooser for a file with the given extension, starting in the current folder;
 * the chosen file comes back to the activity under the given request code.
 */
public class ImportClickListener implements View.OnClickListener, View.OnLongClickListener {
    public final Activity activity;
    public final int requestCode;
    public final String extension;

    public ImportClickListener(Activity activity, int requestCode, String extension) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.extension = extension;
    }

    @Override
    public void onClick(View v) {
        ActivityFileDialog.openFileChooser(activity, requestCode, extension, AppState.currentDir, false);
    }

    @Override
    public boolean onLongClick(View v) {
        onClick(v);
        return true;
    }
}
