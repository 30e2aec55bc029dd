/*
 * Handles a tap on a document row's delete button by asking for confirmation, keeping the screen,
 * the document and its row so the confirm handler can remove them.
 */
package com.alvatec.ixvolia;

import android.view.View;
import android.widget.LinearLayout;

import app.base.Dialogs;

import app.model.Setting;


public class DeleteClickListener implements View.OnClickListener {
    public final ActivityDocuments activity;
    public final Setting document;
    public final LinearLayout layout;

    public DeleteClickListener(ActivityDocuments activity, Setting setting, LinearLayout layout) {
        this.activity = activity;
        this.document = setting;
        this.layout = layout;
    }

    @Override
    public void onClick(View v) {
        // Offers cancel and delete buttons; the single listener passed here performs the removal.
        Dialogs.showCustomButtonsDialog(
                this.activity,
                this.activity.getString(R.string.match_edit_documents_delete),
                this.activity.getString(R.string.dialogs_cancel),
                this.activity.getString(R.string.dialogs_delete),
                new ConfirmDeleteListener(this));
    }
}
