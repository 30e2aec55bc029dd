package com.alvatec.ixvolia;

import android.view.View;
import android.widget.RadioButton;

import java.util.ArrayList;

import app.model.Match;

/**
 * Maps the tapped radio button back to its template through the label text.
 */
public class ActivityModifyCheckins$DefaultRestoreListener$RestoreChoiceListener implements View.OnClickListener {
    public final ActivityModifyCheckins$DefaultRestoreListener parent;
    public final ArrayList names;

    public ActivityModifyCheckins$DefaultRestoreListener$RestoreChoiceListener(ActivityModifyCheckins$DefaultRestoreListener parent, ArrayList names) {
        this.parent = parent;
        this.names = names;
    }

    @Override
    public void onClick(View v) {
        String name = ((RadioButton)v).getText().toString();
        // indexOf finds the first match, so templates sharing a name always resolve to the earlier
        // one.
        int choice = names.indexOf(name);
        parent.activity.addMissingCheckins((Match)parent.choices.get(choice));
    }
}
