package com.alvatec.ixvolia;

import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.Iterator;

import app.base.Dialogs;
import app.model.Match;

import app.res.StringRes;

/**
 * Restore action for the template dialog. With one template, its categories are merged at once.
 * With several, the user first picks one by name.
 */
public class ActivityModifyCategories$DefaultRestoreListener implements DialogInterface.OnClickListener
{
    public final ActivityModifyCategories activity;
    public final ArrayList choices;


    public ActivityModifyCategories$DefaultRestoreListener(ActivityModifyCategories activity, ArrayList choices) {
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
                    activity, StringRes.categories_edit_restore, names, null,
                    new ActivityModifyCategories$DefaultRestoreListener$RestoreChoiceListener(this, names)).show();
        }
        else
            activity.addMissingCategories((Match)choices.get(0));
    }
}
