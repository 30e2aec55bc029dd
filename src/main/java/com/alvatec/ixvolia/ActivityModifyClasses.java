/*
 * Edits the class names of AppState.currentMatch as a column of rows, each an EditText with a
 * delete icon, built from the match's classes in onCreate. Rows can be added empty, removed after
 * confirmation, or merged in from a stored template through onDefault and applyPreset. Nothing is
 * stored while editing. saveClasses reads every row back and writes the result, and it runs on the
 * back key, on the home button and on every pause.
 */
package com.alvatec.ixvolia;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.base.AccessGate;
import app.base.Dialogs;
import app.base.AppState;
import app.base.SportData;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import app.model.Match;
import app.model.Rank;
import app.res.ViewIds;
import app.util.ArrayUtils;

import java.util.ArrayList;

public class ActivityModifyClasses extends AppCompatActivity {
    /**
     * Holds one row per class. Each method reads a row by child index, with the EditText at 0 and
     * the delete icon at 1. It stays null when access is blocked in onCreate.
     */
    public LinearLayout	classListLayout;

    /**
     * Wraps each class name of the current match in a Rank, with true as the second argument,
     * keeping their order.
     */
    public static ArrayList<Rank> loadClassEntries() {
        ArrayList<Rank> list = new ArrayList<Rank>();
        Match match = AppState.currentMatch;

        for (String name : match.classes)
            list.add(new Rank(name, true));

        return list;
    }

    /**
     * Appends the row at the end. The delete listener captures this row and its EditText.
     */
    public final void addClassRow(Rank d) {
        LinearLayout row = (LinearLayout)getLayoutInflater().inflate(R.layout.edit_divisions_item, null);
        EditText e = (EditText)row.getChildAt(0);
        e.setText(d.name);
        e.setHint(R.string.classes_edit_class_hint);

        ImageView iv = (ImageView)row.getChildAt(1);
        iv.setOnClickListener(createDeleteListener(row, e));
        classListLayout.addView(row);
    }

    /**
     * Adds only the template classes not already present after trimming: with rows A and B and a
     * template holding A and C, only C is added. Existing rows are never removed or reordered.
     */
    public void applyPreset(Match template) {
        ArrayList<String> oldClassNames = readClassNames();

        for (String name : template.classes) {
            if (!oldClassNames.contains(name)) {
                addClassRow(new Rank(name, true));
            }
        }
    }

    /**
     * Trims each row, skips empty text and keeps the first of any duplicate names, in row order.
     */
    public ArrayList<String> readClassNames() {
        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < classListLayout.getChildCount(); i++) {
            LinearLayout row = (LinearLayout)classListLayout.getChildAt(i);
            EditText e = (EditText)row.getChildAt(0);
            String name = e.getText().toString().trim();
            if (!name.equals("") && !names.contains(name)) {
                names.add(name);
            }
        }
        return names;
    }

    public final void saveClasses() {
        // Needed because onPause still runs when onCreate returned early and classListLayout was
        // never set.
        if (classListLayout == null)
            return;
        ArrayList<Rank> oldNamedObjects = new ArrayList<Rank>();
        // Unlike readClassNames, this takes the raw text untrimmed and keeps blank or duplicate
        // rows. ArrayUtils.collectValidNames then decides which names reach the match.
        for (int i = 0; i < classListLayout.getChildCount(); i++) {
            LinearLayout row = (LinearLayout)classListLayout.getChildAt(i);
            EditText e = (EditText)row.getChildAt(0);
            Rank d = new Rank(e.getText().toString(), true);
            oldNamedObjects.add(d);
        }

        // The edited list is copied into the shared class list for this match type and stored.
        // Only then does the match itself get the valid names.
        ArrayUtils.copyNamedValues(oldNamedObjects, SportData.getClasses(AppState.currentMatch.type));
        SportData.saveClasses(AppState.currentMatch.type);
        AppState.currentMatch.classes = ArrayUtils.collectValidNames(oldNamedObjects);

        // A failed save is reported in a short toast and not rethrown, so leaving the screen still
        // goes ahead.
        try {
            AppState.saveCurrentDefinition();
        }
        catch (Exception e) {
            Toast.makeText(
                    this,
                    getString(R.string.error_save_match, e.toString()),
                    Toast.LENGTH_SHORT)
                    .show();
        }
    }

    public void onAddNew(View v) {
        LinearLayout row = (LinearLayout)getLayoutInflater().inflate(R.layout.edit_divisions_item, null);

        EditText e = (EditText)row.getChildAt(0);
        e.setHint(R.string.classes_edit_class_hint);

        ImageView iv = (ImageView)row.getChildAt(1);
        iv.setOnClickListener(createDeleteListener(row, e));

        // Added last, then focused with the keyboard shown explicitly, because the window is set
        // to keep the keyboard hidden.
        classListLayout.addView(row, classListLayout.getChildCount());
        e.requestFocus();
        ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(e, 0);
    }

    /*
     * init
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.modify_divisions);
        setSupportActionBar((Toolbar) findViewById(ViewIds.toolbar));
        // Stops the keyboard from opening by itself when the screen appears; onAddNew opens it
        // when a row is added.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        if (AccessGate.isBlocked(getApplication())) {
            return;
        }

        ActionBar ab = getSupportActionBar();
        ab.setTitle(R.string.classes_edit_title);
        ab.setSubtitle(AppState.currentMatch.name);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);

        classListLayout = findViewById(ViewIds.list);
        Button btn = findViewById(ViewIds.addButton);
        btn.setText(R.string.classes_edit_add);

        ArrayList<Rank> list = loadClassEntries();
        for (int i = 0; i < list.size(); i++) {
            addClassRow(list.get(i));
        }
    }

    public void onDefault(View v) {
        final ArrayList<Match> list = AppState.listTemplates(AppState.currentMatch.type, this.getApplicationContext());
        // Nothing is shown when the match type has no templates.
        if (!list.isEmpty()) {
            Dialogs.showNeutralDialog(
                    this,
                    R.string.classes_edit_default_title,
                    R.string.classes_edit_default_msg,
                    R.string.dialogs_cancel,
                    R.string.dialogs_restore,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // With one template it is applied at once; with several, the user
                            // picks one by name.
                            if (list.size() > 1) {
                                ArrayList<String> names = new ArrayList<String>();
                                for (Match match : list) {
                                    names.add(match.name);
                                }
                                final ArrayList<String> fnames = names;
                                Dialog dialog = Dialogs.createRadioDialog(
                                        ActivityModifyClasses.this,
                                        R.string.classes_edit_restore,
                                        names,
                                        null,
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                String value = ((RadioButton)v).getText().toString();
                                                // The template is found from the radio button's
                                                // text, so with two templates of the same name the
                                                // first one is used.
                                                int index = fnames.indexOf(value);
                                                applyPreset(list.get(index));
                                            }
                                        }
                                );
                                dialog.show();
                            } else {
                                applyPreset(list.get(0));
                            }
                        }
                    });
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // On back, this save runs and onPause saves again, so the same rows are written twice.
            saveClasses();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            saveClasses();
            finish();
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        saveClasses();
    }

    @Override
    public void onResume() {
        super.onResume();
        onConfigurationChanged(getResources().getConfiguration());

        AccessGate app = (AccessGate)getApplication();
        app.showDeviceInfo((TextView) findViewById(ViewIds.deviceSyncCode),(TextView) findViewById(ViewIds.deviceSSID));
    }

    public View.OnClickListener createDeleteListener(final LinearLayout row, final EditText e) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialogs.showSequenceDialog(
                        ActivityModifyClasses.this,
                        R.string.classes_edit_delete,
                        getString(R.string.classes_edit_delete_msg, e.getText().toString()),
                        R.string.dialogs_cancel,
                        R.string.dialogs_delete,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            	// Only the view is removed here; the class leaves the match at the
                            	// next saveClasses.
                            	classListLayout.removeView(row);
                            }
                        }
                );
            }
        };
    }

}
