package com.alvatec.ixvolia;

import android.content.DialogInterface;

public class ActivityModifyCategories$DeleteRowListener$ConfirmDeleteListener implements DialogInterface.OnClickListener {
    public final ActivityModifyCategories$DeleteRowListener parent;

    public ActivityModifyCategories$DeleteRowListener$ConfirmDeleteListener(ActivityModifyCategories$DeleteRowListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the view is removed. The match changes at the next save, which rebuilds from the
        // remaining rows.
        parent.activity.listLayout.removeView(parent.row);
    }
}
