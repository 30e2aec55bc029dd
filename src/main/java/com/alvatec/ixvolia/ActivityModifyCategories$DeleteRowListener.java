package com.alvatec.ixvolia;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.base.Dialogs;

import app.res.StringRes;

/**
 * Asks before removing a row. The message shows the row's name as it reads at click time.
 */
public class ActivityModifyCategories$DeleteRowListener implements View.OnClickListener {
    public final EditText nameField;
    public final LinearLayout row;
    public final ActivityModifyCategories activity;

    public ActivityModifyCategories$DeleteRowListener(ActivityModifyCategories activity, EditText nameField, LinearLayout row) {
        this.activity = activity;
        this.nameField = nameField;
        this.row = row;
    }

    @Override
    public void onClick(View v) {
        // The text is read when tapped, so it reflects edits made since the row was created.
        String msg = activity.getString(StringRes.categories_edit_delete_msg,
                nameField.getText().toString());
        Dialogs.showSequenceDialog(activity, StringRes.categories_edit_delete, msg,
                StringRes.dialogs_cancel, StringRes.dialogs_delete,
                new ActivityModifyCategories$DeleteRowListener$ConfirmDeleteListener(this));
    }
}
