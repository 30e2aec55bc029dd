/*
 * Edits the shooter check-in names of the current match and a color for each, using rows whose
 * children are a color button, a name field and a delete button. onCreate builds one row per
 * stored check-in and copies the stored colors into checkinColors, a map keyed by check-in name
 * that the color picker updates. Rows can be added, deleted after confirmation or appended from a
 * template match through a chain of dialog listeners. saveCheckins reads the rows back into an
 * ordered set of names, pairs each with its color from the map and stores both on the match; it
 * runs on Back, on Up and on every pause.
 */
package com.alvatec.ixvolia;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import androidx.appcompat.widget.Toolbar;

import com.android.colorpicker.ColorPickerDialog;
import com.android.colorpicker.ColorPickerSwatch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;

import app.base.AccessGate;
import app.base.Dialogs;
import app.base.AppState;

import app.model.Match;

import app.res.ArrayIds;
import app.res.ViewIds;

import app.util.StageTextFormatter;

/**
 * Activity to modify the shooter check-ins of the current match and their colors.
 */
public class ActivityModifyCheckins extends AppCompatActivity {
    /**
     * Colors are six-digit uppercase hex RGB strings keyed by the name a row had when its color
     * was picked or loaded; saveCheckins looks them up by the name at save time, so renaming a row
     * after picking leaves that color behind.
     */
    public Map<String,String> checkinColors = new HashMap<>();
	/**
	 * Rows container; it stays null if onCreate stops at the access gate, which saveCheckins
	 * checks.
	 */
	public LinearLayout listLayout;

    /**
     * Offer to restore the check-ins of a template match. Any of them not present in the
     * current list are added.
     */
    public void onDefault(View view) {
    	// With no templates for this match type, the button does nothing.
    	ArrayList choices = AppState.listTemplates(AppState.currentMatch.type, 
    			getApplicationContext());
    	if (!choices.isEmpty())
    		Dialogs.showNeutralDialog(this, R.string.checkins_edit_default_title, 
        		R.string.checkins_edit_default_msg, R.string.dialogs_cancel, 
    			R.string.dialogs_restore, new DefaultRestoreListener(this, choices));
    }

    /**
     * Appends an empty row, then focuses it and shows the keyboard, which the window otherwise
     * keeps hidden.
     */
    public void onAddNew(View view) {
    	EditText nameField = addCheckinRow(null);
    	nameField.requestFocus();
        InputMethodManager mgr = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        mgr.showSoftInput(nameField, 0);
    }

    /**
     * Add any checkins from the template that aren't already present in the list.
     */
    public void addMissingCheckins(Match template) {
    	// Comparison is on trimmed names: an existing row " Day 1 " keeps template check-in "Day
    	// 1" from being added twice.
    	ArrayList<String> names = getCheckinNames();
    	for (String checkin : template.checkins) {
        	if (!names.contains(checkin))
        		addCheckinRow(checkin);
    	}
    }

    /**
     * Get the distinct, non-empty checkin names in the list.
     */
    public ArrayList<String> getCheckinNames() {
    	ArrayList<String> names = new ArrayList<String>();
    	for (int i = 0; i < listLayout.getChildCount(); ++i) {
    		// The name field is child 1 in this row layout, after the color button.
    		EditText nameField = (EditText) ((LinearLayout)listLayout.getChildAt(i)).getChildAt(1);
    		String name = nameField.getText().toString().trim();
    		if (!name.equals("") && !names.contains(name))
    			names.add(name);
    	}
    	return names;
    }

    @TargetApi(11)
    public TextView setupColorButton(LinearLayout itemLayout, final EditText nameField) {
    	final TextView result;

    	// Child 0 is the color button; it is made visible and its click opens a picker for this
    	// row.
    	result = (TextView) itemLayout.getChildAt(0);
    	result.setVisibility(View.VISIBLE);
    	result.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The name is read at click time, so the picker shows and stores the color under
				// the row's current text.
				final String name = nameField.getText().toString(); 
				final int[] colors = getResources().getIntArray(ArrayIds.picker_colors);
				ColorPickerDialog dialog = new ColorPickerDialog();
				// The palette comes from picker_colors, five per row, with the first color marked;
				// the next calls replace that mark with the row's stored color.
				dialog.initialize(R.string.dialogs_color_select, colors, colors[0], 
						5, colors.length);
				dialog.setCancelable(true);
				dialog.setSelectedColor(StageTextFormatter.parseHexColor(checkinColors.get(name)));
				dialog.setOnColorSelectedListener(new ColorPickerSwatch.OnColorSelectedListener() {
					@Override
					public void onColorSelected(int color) {
						// The alpha byte is dropped: 0xFF3366CC becomes "3366CC".
						String rgbValue = String.format("%06X", 0xFFFFFF & color);
						// Only the map and the button change here; the match receives the color
						// when saveCheckins runs.
						checkinColors.put(name, rgbValue);
			    		result.setBackgroundColor(color);
					}
				});
				dialog.show(getFragmentManager(), "picker");
			}
    	});
    	return result;
    }

    /**
     * Returns the name field so onAddNew can focus it; checkin is null for a new empty row.
     */
    public final EditText addCheckinRow(String checkin) {
    	LinearLayout itemLayout = (LinearLayout)getLayoutInflater().inflate(
    			R.layout.edit_checkins_item, null);
    	EditText nameField = (EditText) itemLayout.getChildAt(1);
    	if (checkin != null)
    		nameField.setText(checkin);
    	
    	// Show the saved color on the color button
		TextView colorButton = setupColorButton(itemLayout, nameField);
    	// The starting color comes from the match's saved colors, not from checkinColors, so it
    	// shows the last saved state.
    	colorButton.setBackgroundColor(StageTextFormatter.parseHexColor(
    			AppState.currentMatch.checkinColors.get(checkin)));

    	ImageView deleteButton = (ImageView)itemLayout.getChildAt(2);
     	deleteButton.setOnClickListener(createDeleteListener(itemLayout, nameField));
    	
    	listLayout.addView(itemLayout);
    	return nameField;
    }

    public View.OnClickListener createDeleteListener(LinearLayout itemLayout, EditText nameField) {
		return new DeleteRowListener(this, nameField, itemLayout);
    }

    @Override
	public void onConfigurationChanged(Configuration newConfig) {
        // Pass on to parent
        super.onConfigurationChanged(newConfig);
	}

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back saves before the default handling, and the pause that follows saves again.
		switch (keyCode) {
    	case KeyEvent.KEYCODE_BACK:
    		saveCheckins();
    		break;
        }
        return super.onKeyDown(keyCode, event);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up saves and finishes; other items are reported as unhandled without calling the
        // superclass.
        switch (item.getItemId()) {
        case android.R.id.home:
        	saveCheckins();
        	finish();
	        return true;        	
	    default:
        }
        return false;
    }

    /**
     * Save the checkin list and colors to the current match definition.
     */
    public final void saveCheckins() {
    	// Null when onCreate returned early for a blocked app, so there is nothing to save.
    	if (listLayout == null)
    		return;
    	// A LinkedHashSet keeps row order and drops exact repeats; names are not trimmed, so rows
    	// "A", "B", "A" save as A, B while "A " stays separate, and empty rows are kept.
    	LinkedHashSet<String> names = new LinkedHashSet<String>();
    	HashMap<String,String> colors = new HashMap();
        for (int i = 0; i < listLayout.getChildCount(); ++i) {
        	LinearLayout itemLayout = (LinearLayout)listLayout.getChildAt(i);
        	EditText nameField = (EditText) itemLayout.getChildAt(1);
    		String name = nameField.getText().toString();
    		names.add(name);
    		// Rows without a picked or loaded color get no entry, so no color is stored for them.
    		String colorValue = checkinColors.get(name);
    		if (colorValue != null)
    			colors.put(name, colorValue);
        }
		// The match fields are replaced before saving, so they keep the new values even when the
		// save fails and only a toast reports it.
		try {
			Match currentMatch = AppState.currentMatch;
			currentMatch.checkins = names;
			currentMatch.checkinColors = colors;
			AppState.saveCurrentDefinition();
		} catch (Exception e) {
			Toast.makeText(this, getString(R.string.error_save_match, e.toString()), 
					Toast.LENGTH_SHORT).show();
		}
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.modify_checkins);
        setSupportActionBar((Toolbar) findViewById(ViewIds.toolbar));
        
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    	if (AccessGate.isBlocked(getApplication()))
    		return;

    	ActionBar bar = getSupportActionBar();
    	bar.setTitle(R.string.checkins_edit_title);
    	bar.setSubtitle(AppState.currentMatch.name);
    	bar.setHomeButtonEnabled(true);
    	bar.setDisplayHomeAsUpEnabled(true);

        final SharedPreferences settings = getSharedPreferences("applicationPREFS", MODE_PRIVATE);
        
        listLayout = (LinearLayout)this.findViewById(ViewIds.list);

        // Whether check-ins are shown in the shooter list.
        CheckBox selector = (CheckBox) this.findViewById(ViewIds.showCheckins);
        // The checkbox shows a stored preference and writes each change at once with commit, apart
        // from saveCheckins.
        selector.setChecked(settings.getBoolean("shooterListCheckinsPref", false));
		selector.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		        SharedPreferences.Editor editor = settings.edit();
		        editor.putBoolean("shooterListCheckinsPref", isChecked);
		        editor.commit();
			}
		});

		// Seeding checkinColors from the match keeps existing colors when saveCheckins rebuilds
		// the color map.
		for (String item : AppState.currentMatch.checkins) {
			addCheckinRow(item);
			String colorValue = AppState.currentMatch.checkinColors.get(item);
			if (colorValue != null)
				checkinColors.put(item, colorValue);
		}
	}

    @Override
	public void onPause() {
		super.onPause();
		// Saving on every pause also covers leaving by routes other than Back or Up.
		saveCheckins();
    }

    @Override
	public void onResume() {
		super.onResume();

        onConfigurationChanged(getResources().getConfiguration());

		// The Application object is cast to AccessGate, which fills the two views with the device
		// sync code and network name.
		AccessGate gate = (AccessGate)getApplication();
		gate.showDeviceInfo(
				(TextView)findViewById(ViewIds.deviceSyncCode),
				(TextView)findViewById(ViewIds.deviceSSID));
	}

/**
 * Delete handler bound to one row; it shows the row's current text in a confirmation dialog before
 * removal.
 */
public static class DeleteRowListener implements View.OnClickListener {
    public final EditText nameField;
    public final LinearLayout row;
    public final ActivityModifyCheckins activity;

    public DeleteRowListener(ActivityModifyCheckins activity, EditText nameField, LinearLayout row) {
        this.activity = activity;
        this.nameField = nameField;
        this.row = row;
    }

    @Override
    public void onClick(View v) {
        String msg = activity.getString(R.string.checkins_edit_delete_msg,
                nameField.getText().toString());
        Dialogs.showSequenceDialog(activity, R.string.checkins_edit_delete, msg,
                R.string.dialogs_cancel, R.string.dialogs_delete,
                new ConfirmDeleteListener(this));
    }

public static class ConfirmDeleteListener implements DialogInterface.OnClickListener {
    public final DeleteRowListener parent;

    public ConfirmDeleteListener(DeleteRowListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Removes only the view; its color entry stays in checkinColors but is saved only if
        // another row has the same name.
        parent.activity.listLayout.removeView(parent.row);
    }
}
}

/**
 * Positive action of the restore prompt: one template is merged at once, several lead to a choice
 * by name.
 */
public static class DefaultRestoreListener implements DialogInterface.OnClickListener {
    public final ActivityModifyCheckins activity;
    public final ArrayList choices;

    public DefaultRestoreListener(ActivityModifyCheckins activity, ArrayList choices) {
        this.activity = activity;
        this.choices = choices;
    }

    @Override
    public void onClick(final DialogInterface dialog, int which) {
        // choices has at least one element, since onDefault opens the prompt only then.
        if (choices.size() > 1) {
            ArrayList names = new ArrayList();
            Iterator iter = choices.iterator();
            while (iter.hasNext()) {
                Match match = (Match) iter.next();
                names.add(match.name);
            }
            Dialogs.createRadioDialog(
                    activity, R.string.checkins_edit_restore, names, null,
                    new RestoreChoiceListener(this, names)).show();
        }
        else
            activity.addMissingCheckins((Match)choices.get(0));
    }

public static class RestoreChoiceListener implements View.OnClickListener {
    public final DefaultRestoreListener parent;
    public final ArrayList names;

    public RestoreChoiceListener(DefaultRestoreListener parent, ArrayList names) {
        this.parent = parent;
        this.names = names;
    }

    @Override
    public void onClick(View v) {
        String name = ((RadioButton)v).getText().toString();
        // The clicked button's text is looked up in names, whose indices match choices; a repeated
        // template name resolves to its first occurrence.
        int choice = names.indexOf(name);
        parent.activity.addMissingCheckins((Match)parent.choices.get(choice));
    }
}
}
}
