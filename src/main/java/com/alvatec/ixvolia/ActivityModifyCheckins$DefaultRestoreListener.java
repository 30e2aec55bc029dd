package com.alvatec.ixvolia;

import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.Iterator;

import app.base.Dialogs;
import app.model.Match;

import app.res.StringRes;

/**
 * Restore action for the template dialog. With one template, its check-ins are merged at once.
 * With several, the user first picks one by name.
 */
public class ActivityModifyCheckins$DefaultRestoreListener implements DialogInterface.OnClickListener {
    public final ActivityModifyCheckins activity;
    public final ArrayList choices;

    public ActivityModifyCheckins$DefaultRestoreListener(ActivityModifyCheckins activity, ArrayList choices) {
        this.activity = activity;
        this.choices = choices;
    }

    @Override
    public void onClick(final DialogInterface dialog, int which) {
        // onDefault only builds this with a non-empty list, so get(0) below is in range.
        if (choices.size() > 1) {
            ArrayList names = new ArrayList();
            Iterator iter = choices.iterator();
            while (iter.hasNext()) {
                // Names are added in the same order as choices, so a name's index points back to
                // its template.
                Match match = (Match) iter.next();
                names.add(match.name);
            }
            Dialogs.createRadioDialog(
                    activity, StringRes.checkins_edit_restore, names, null,
                    new ActivityModifyCheckins$DefaultRestoreListener$RestoreChoiceListener(this, names)).show();
        }
        else
            activity.addMissingCheckins((Match)choices.get(0));
    }
}
