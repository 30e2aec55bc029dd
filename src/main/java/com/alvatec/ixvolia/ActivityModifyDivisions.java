/*
 * Shows one editable row per division of the current match, lets rows be added, deleted or filled
 * from the match type's defaults, and writes them back to the match when the screen pauses. Rows
 * live only in divisionListLayout until then; readDivisionNames turns them into the trimmed,
 * deduplicated names that saveDivisions stores, also dropping score entries whose key is no longer
 * among them.
 */
package com.alvatec.ixvolia;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.LinkedHashSet;

import app.base.AccessGate;
import app.base.AppState;
import app.base.Dialogs;
import app.base.SportData;
import app.model.Zone;
import app.res.ViewIds;

/**
 * Edits the current match's division names, one row each, as the class list screen edits the
 * classes. Blank and repeated names are dropped, and the list is saved whenever the screen is left.
 */
public class ActivityModifyDivisions extends AppCompatActivity {
    public LinearLayout divisionListLayout;

    /**
     * Each row's child 0 is the name field and child 1 the delete icon; the field is returned so a
     * caller can focus it.
     */
    public final EditText addDivisionRow(String name) {
        final LinearLayout row = (LinearLayout) getLayoutInflater().inflate(R.layout.edit_divisions_item, null);
        final EditText e = (EditText) row.getChildAt(0);
        e.setText(name);
        e.setHint(R.string.shooter_list_division_menu);

        ImageView iv = (ImageView) row.getChildAt(1);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialogs.showSequenceDialog(ActivityModifyDivisions.this, R.string.divisions_edit_delete,
                        e.getText().toString(), R.string.dialogs_cancel, R.string.dialogs_delete,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Deleting only removes the row from the screen; the match changes
                                // when the screen pauses.
                                divisionListLayout.removeView(row);
                            }
                        });
            }
        });
        divisionListLayout.addView(row);
        return e;
    }

    public LinkedHashSet<String> readDivisionNames() {
        LinkedHashSet<String> names = new LinkedHashSet<String>();
        for (int i = 0; i < divisionListLayout.getChildCount(); i++) {
            LinearLayout row = (LinearLayout) divisionListLayout.getChildAt(i);
            // Names are trimmed; a blank name is skipped, and the set keeps the first of repeated
            // names in row order.
            String name = ((EditText) row.getChildAt(0)).getText().toString().trim();
            if (!name.isEmpty()) {
                names.add(name);
            }
        }
        return names;
    }

    public final void saveDivisions() {
        AppState.currentMatch.divisions = readDivisionNames();
        // Score entries whose key is not among the new names are removed, so renaming a division
        // drops the entries kept under its old name.
        AppState.currentMatch.scoreEntries.keySet().retainAll(AppState.currentMatch.divisions);
        try {
            AppState.saveCurrentDefinition();
        } catch (Exception e) {
            // A failed save is only reported in a short toast; the new division set stays on the
            // match in memory.
            Toast.makeText(this, getString(R.string.error_save_match, e.toString()), Toast.LENGTH_SHORT).show();
        }
    }

    public void onAddNew(View v) {
        // The new row starts blank and is dropped at save time if left so.
        EditText e = addDivisionRow("");
        e.requestFocus();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(e, 0);
    }

    /**
     * Adds the default divisions of the match's type that the list lacks; existing rows stay.
     */
    public void onDefault(View v) {
        LinkedHashSet<String> names = readDivisionNames();
        for (Zone division : SportData.getDivisions(AppState.currentMatch.type)) {
            // Matching is by exact trimmed text, so a default differing only in case gets a second
            // row.
            if (!names.contains(division.name)) {
                addDivisionRow(division.name);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.modify_divisions);
        setSupportActionBar((Toolbar) findViewById(ViewIds.toolbar));
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        if (AccessGate.isBlocked(getApplication())) {
            // Stopping here leaves divisionListLayout null, so onPause reads and saves nothing.
            return;
        }

        ActionBar ab = getSupportActionBar();
        ab.setTitle(R.string.shooter_list_division_menu);
        ab.setSubtitle(AppState.currentMatch.name);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);

        divisionListLayout = findViewById(ViewIds.list);
        for (String name : AppState.currentMatch.divisions) {
            addDivisionRow(name);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Finishing pauses the activity, which saves the list.
            finish();
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (divisionListLayout != null) {
            saveDivisions();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AccessGate app = (AccessGate) getApplication();
        // Device info is shown even when onCreate returned early at the access check.
        app.showDeviceInfo((TextView) findViewById(ViewIds.deviceSyncCode), (TextView) findViewById(ViewIds.deviceSSID));
    }
}
