/*
 * Confirms a document delete: removes the entry from the documents screen's working list and its
 * row from the container, so the next save leaves it out.
 */
package com.alvatec.ixvolia;

import android.content.DialogInterface;

public class ConfirmDeleteListener implements DialogInterface.OnClickListener {
    public final DeleteClickListener owner;

    public ConfirmDeleteListener(DeleteClickListener listener) {
        this.owner = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.activity.documents.remove(owner.document);
        owner.activity.documentsContainer.removeView(owner.layout);
    }
}
