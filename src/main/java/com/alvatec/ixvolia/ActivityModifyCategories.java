/*
 * Edits the category names of the current match as a vertical list of rows, each an inflated
 * layout whose first child is the name field and whose second is the delete button. onCreate fills
 * the list from AppState.currentMatch.categories. Rows can be added empty, removed after a
 * confirmation dialog, or appended from a template match through a chain of dialog listeners. The
 * rows themselves are the only working state: saveCategories reads every row back and writes the
 * names to SportData and to the current match, and it runs on Back, on Up and on every pause.
 */
package com.alvatec.ixvolia;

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

import java.util.ArrayList;
import java.util.Iterator;

import app.base.AccessGate;
import app.base.Dialogs;
import app.base.AppState;
import app.base.SportData;

import app.model.Category;
import app.model.Match;

import app.res.ViewIds;

import app.util.ArrayUtils;

/**
 * Activity to modify the categories of the current match.
 */
public class ActivityModifyCategories extends AppCompatActivity {
	/**
	 * Container of the rows; it stays null if onCreate stops at the access gate check, which
	 * saveCategories tests for.
	 */
	public LinearLayout listLayout;

    /**
     * Offer to restore the categories of a template match. Any of them not present in the
     * current list are added.
     */
    public void onDefault(View view) {
    	// Templates are listed for the current match type; with none, the button does nothing and
    	// no dialog opens.
    	ArrayList choices = AppState.listTemplates(AppState.currentMatch.type, 
    			getApplicationContext());
    	if (!choices.isEmpty())
    		Dialogs.showNeutralDialog(this, R.string.categories_edit_default_title, 
        		R.string.categories_edit_default_msg, R.string.dialogs_cancel, 
    			R.string.dialogs_restore, new DefaultRestoreListener(this, choices));
    }

    /**
     * Add an empty row for a new category name and focus it.
     */
    public void onAddNew(View view) {
    	// Inflated without a parent, so the row is attached only by the addView call below.
    	LinearLayout itemLayout = (LinearLayout)getLayoutInflater().inflate(
    			R.layout.edit_divisions_item, null);
    	EditText nameField = (EditText) itemLayout.getChildAt(0);
    	nameField.setHint(R.string.categories_edit_category_hint);
    	
    	View deleteButton = itemLayout.getChildAt(1);
    	deleteButton.setOnClickListener(createDeleteListener(itemLayout, nameField));
    	
    	// An index equal to the child count appends the row at the end of the list.
    	listLayout.addView(itemLayout, listLayout.getChildCount());

    	// The window starts with the soft keyboard hidden (see onCreate), so it is shown
    	// explicitly for the new field.
    	nameField.requestFocus();
        InputMethodManager mgr = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        mgr.showSoftInput(nameField, 0);
    }

    /**
     * Add any categories from the template match that aren't already present in the list.
     */
    public void addMissingCategories(Match template) {
    	// Names are compared after trimming, so a row holding " U21 " keeps a template category
    	// "U21" from being added again, while an empty row blocks nothing.
    	ArrayList<String> names = getCategoryNames();
    	for (String category : template.categories) {
        	if (!names.contains(category))
        		addCategoryRow(new Category(category, true));
    	}
    }

    /**
     * Get the distinct, non-empty category names in the list.
     */
    public ArrayList<String> getCategoryNames() {
    	ArrayList<String> names = new ArrayList<String>();
    	// Relies on every child of listLayout being a row whose child 0 is the name field.
    	for (int i = 0; i < listLayout.getChildCount(); ++i) {
    		EditText nameField = (EditText) ((LinearLayout)listLayout.getChildAt(i)).getChildAt(0);
    		String name = nameField.getText().toString().trim();
    		// First-occurrence order is kept: rows "A", "", "A ", "B" give [A, B].
    		if (!name.equals("") && !names.contains(name))
    			names.add(name);
    	}
    	return names;
    }

    /**
     * Create a delete row event handler for the specified row.
     */
    public View.OnClickListener createDeleteListener(LinearLayout itemLayout, EditText nameField) {
		return new DeleteRowListener(this, nameField, itemLayout);
    }

    /**
     * Add a single category to the list.
     */
    public final void addCategoryRow(Category category) {
    	LinearLayout itemLayout = (LinearLayout)getLayoutInflater().inflate(
    			R.layout.edit_divisions_item, null);
    	EditText nameField = (EditText) itemLayout.getChildAt(0);
    	nameField.setText(category.name);
    	nameField.setHint(R.string.categories_edit_category_hint);
    	ImageView deleteButton = (ImageView)itemLayout.getChildAt(1);
    	deleteButton.setOnClickListener(createDeleteListener(itemLayout, nameField));
    	
    	listLayout.addView(itemLayout);
    }

    /**
     * Categories of the current match.
     */
    public static ArrayList<Category> defaultCategories() {
    	// Builds new Category objects from the match's stored names; onCreate turns each one into
    	// a row.
    	ArrayList<Category> categories = new ArrayList<Category>();
    	for (String category : AppState.currentMatch.categories)
    		categories.add(new Category(category, true));
    	return categories;
    }

    @Override
	public void onConfigurationChanged(Configuration newConfig) {
        // Pass on to parent
        super.onConfigurationChanged(newConfig);
	}

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back saves first and leaves the rest to the superclass; the pause that follows saves
		// again.
		switch (keyCode) {
    	case KeyEvent.KEYCODE_BACK:
    		saveCategories();
    		break;
        }
        return super.onKeyDown(keyCode, event);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Up saves and finishes; any other menu item is reported as unhandled without calling the
        // superclass.
        case android.R.id.home:
        	saveCategories();
        	finish();
	        return true;        	
	    default:
        }
        return false;
    }
    
    /**
     * Save the category list to the current match definition.
     */
    public final void saveCategories() {
    	// Null when onCreate returned early for a blocked app, so there are no rows to save.
    	if (listLayout == null)
    		return;
    	ArrayList<Category> categories = new ArrayList<Category>();
        for (int i = 0; i < listLayout.getChildCount(); ++i) {
        	LinearLayout itemLayout = (LinearLayout)listLayout.getChildAt(i);
        	EditText nameField = (EditText) itemLayout.getChildAt(0);
    		// Names are taken untrimmed and empty ones included, so every row becomes a Category
    		// at this step.
    		String name = nameField.getText().toString();
    		categories.add(new Category(name, true));
        }
    	// The edited list is merged into the category list SportData holds for this match type,
    	// and that list is saved before the match gets its own names from collectValidNames.
    	ArrayUtils.copyNamedItems(categories, SportData.getCategories(AppState.currentMatch.type));
    	SportData.saveDivisions(AppState.currentMatch.type);
    	AppState.currentMatch.categories = ArrayUtils.collectValidNames(categories);
		// A save failure is reported in a short toast and not rethrown; the in-memory match
		// already holds the new categories.
		try {
	    	AppState.saveCurrentDefinition();
		} catch (Exception e) {
			Toast.makeText(this, getString(R.string.error_save_match, e.toString()), 
					Toast.LENGTH_SHORT).show();
		}
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.modify_categories);
        setSupportActionBar((Toolbar) findViewById(ViewIds.toolbar));

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    	// When blocked, the rest of setup is skipped, leaving listLayout null and the list empty.
    	if (AccessGate.isBlocked(getApplication()))
    		return;

    	ActionBar bar = getSupportActionBar();
    	bar.setTitle(R.string.categories_edit_title);
    	bar.setSubtitle(AppState.currentMatch.name);
    	bar.setHomeButtonEnabled(true);
    	bar.setDisplayHomeAsUpEnabled(true);

        final SharedPreferences settings = getSharedPreferences("applicationPREFS", MODE_PRIVATE);
        
        listLayout = (LinearLayout)this.findViewById(ViewIds.list);

        // Whether categories are shown in the shooter list.
        CheckBox selector = (CheckBox) this.findViewById(ViewIds.showCategories);
        // The checkbox shows a stored preference and writes each change at once with commit,
        // independent of saveCategories.
        selector.setChecked(settings.getBoolean("shooterListCategoriesPref", false));
		selector.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		        SharedPreferences.Editor editor = settings.edit();
		        editor.putBoolean("shooterListCategoriesPref", isChecked);
		        editor.commit();
			}
		});

		ArrayList<Category> categories = ActivityModifyCategories.defaultCategories();
		for (int i = 0; i < categories.size(); ++i)
			addCategoryRow(categories.get(i));

	}

    @Override
	public void onPause() {
		super.onPause();
		// Saving on every pause also covers leaving the screen other than by Back or Up.
		saveCategories();
    }

    @Override
	public void onResume() {
		super.onResume();

        // Re-applies the current configuration through the override, which only forwards to the
        // superclass.
        onConfigurationChanged(getResources().getConfiguration());

		// The Application object is cast to AccessGate, which fills the two views with the device
		// sync code and network name.
		AccessGate gate = (AccessGate)getApplication();
		gate.showDeviceInfo(
				(TextView)findViewById(ViewIds.deviceSyncCode),
				(TextView)findViewById(ViewIds.deviceSSID));
	}

/**
 * Delete handler bound to one row; it asks for confirmation, showing the row's current text,
 * before anything is removed.
 */
public static class DeleteRowListener implements View.OnClickListener {
    public final EditText nameField;
    public final LinearLayout row;
    public final ActivityModifyCategories activity;

    public DeleteRowListener(ActivityModifyCategories activity, EditText nameField, LinearLayout row) {
        this.activity = activity;
        this.nameField = nameField;
        this.row = row;
    }

    @Override
    public void onClick(View v) {
        String msg = activity.getString(R.string.categories_edit_delete_msg,
                nameField.getText().toString());
        Dialogs.showSequenceDialog(activity, R.string.categories_edit_delete, msg,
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
        // Removes only the view; the stored categories change at the next saveCategories.
        parent.activity.listLayout.removeView(parent.row);
    }
}
}

/**
 * Positive action of the restore prompt: with one template it merges that one at once, with
 * several it first asks which one by name.
 */
public static class DefaultRestoreListener implements DialogInterface.OnClickListener
{
    public final ActivityModifyCategories activity;
    public final ArrayList choices;


    public DefaultRestoreListener(ActivityModifyCategories activity, ArrayList choices) {
        this.activity = activity;
        this.choices = choices;
    }

    @Override
    public void onClick(final DialogInterface dialog, int which) {
        // choices is not empty here, because onDefault opens the prompt only when templates exist.
        if (choices.size() > 1) {
            ArrayList names = new ArrayList();
            Iterator iter = choices.iterator();
            while (iter.hasNext()) {
                Match match = (Match) iter.next();
                names.add(match.name);
            }
            Dialogs.createRadioDialog(
                    activity, R.string.categories_edit_restore, names, null,
                    new RestoreChoiceListener(this, names)).show();
        }
        else
            activity.addMissingCategories((Match)choices.get(0));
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
        // The template is found by matching the button text against names, whose indices line up
        // with choices; if two templates share a name, the first one is used.
        int choice = names.indexOf(name);
        parent.activity.addMissingCategories((Match)parent.choices.get(choice));
    }
}
}
}
