package com.alvatec.ixvolia;

import android.content.DialogInterface;

public class ActivityModifyCheckins$DeleteRowListener$ConfirmDeleteListener implements DialogInterface.OnClickListener {
    public final ActivityModifyCheckins$DeleteRowListener parent;

    public ActivityModifyCheckins$DeleteRowListener$ConfirmDeleteListener(ActivityModifyCheckins$DeleteRowListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the view is removed. Its name and color leave the match at the next save.
        parent.activity.listLayout.removeView(parent.row);
    }
}
