/*
 * Edits either the penalties or the bonuses of AppState.currentMatch, as chosen by the boolean
 * "penalty" extra. Rows bind straight to the match's own ScoringItem objects, so checkbox and text
 * listeners change the match in place and stamp modified. Editing is enabled only while
 * AppState.isMatchCreationMode holds for the match. In that mode an empty list is seeded with the
 * sport's defaults, and leaving through Home or Back runs saveChanges. saveChanges writes the
 * edits back into the sport template, recalculates every scorecard and persists the definition and
 * scores.
 */
package com.alvatec.ixvolia;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.AppCompatButton;

import app.base.AccessGate;
import app.base.DisplayUtils;
import app.base.AppState;
import app.base.SportData;
import app.base.TextChangeWatcher;
import app.model.Match;
import app.model.ScoringItem;
import app.model.Shooter;
import app.model.Stage;
import app.model.StageResult;
import app.res.ViewIds;
import app.util.ArrayUtils;
import app.util.NumberFormatter;
import app.util.StringUtils;

import java.util.ArrayList;

public class ActivityModifyBonusPenalties extends AppCompatActivity
{
	public boolean isPenalty;
	public ArrayList<ScoringItem> items;
	public LinearLayout rowContainer;

	/**
	 * Does nothing outside creation mode, which matches the read-only rows. Template items are
	 * updated and stored per match type before the match keeps only the items
	 * ArrayUtils.filterValid returns.
	 */
	public final void saveChanges()
	{
		Match match = AppState.currentMatch;
		if(!AppState.isMatchCreationMode(match.id))
			return;

		ArrayList<ScoringItem> templateItems = isPenalty ? SportData.getPenalties(match.type) : SportData.getBonuses(match.type);
		ArrayUtils.copyWeightedItems(items, templateItems);
		SportData.saveScoring(match.type);

		if(isPenalty)
			match.penalties = ArrayUtils.filterValid(items);
		else
			match.bonuses = ArrayUtils.filterValid(items);

		// The IPSC flag comes from the match name and nameFormat, not from match.type. It is
		// computed once and passed to every recalculation.
		boolean isIpscMatch = Match.MatchType.matchesFormat("ipsc", match.name, match.nameFormat);

		for(int i=0; i<match.getStages().size(); i++)
		{
			Stage s = match.getStages().get(i);
			// Each scorecard is recalculated against the shooter found by its name, because edited
			// points or flags change every existing result.
			for(StageResult r : s.scorecards.values())
			{
				Shooter prevResult = match.findShooter(r.name);
				r.recalculate(match, prevResult, s, isIpscMatch);
			}
		}

		// Persist the match definition and the scores
		try
		{
			AppState.saveCurrentDefinition();
			AppState.saveCurrentScores();
		}
		catch(Exception e)
		{
			// A failed save shows a short toast with the exception text, and the caller still
			// finishes. Edits already made to the in-memory match stay in place.
			Toast.makeText(ActivityModifyBonusPenalties.this, getString(R.string.error_save_match, e.toString()), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Linear scan with case-sensitive, exact String.equals on each item's name.
	 */
	public final boolean containsName(ArrayList<ScoringItem> items, String text)
	{
		for(int i=0; i<items.size(); i++)
			if(items.get(i).name.equals(text))
				return true;
		return false;
	}

	/**
	 * Copies every template item that items.contains does not report as present, using the
	 * ScoringItem copy constructor. Copies are unflagged, so seeded defaults show up unselected.
	 */
	public void addMissingItems(ArrayList<ScoringItem> templateItems)
	{
		for(int i=0; i<templateItems.size(); i++)
		{
			if(!items.contains(templateItems.get(i)))
			{
				ScoringItem newItem = new ScoringItem(templateItems.get(i));
				newItem.flagged = false;
				items.add(newItem);
			}
		}
	}

	public TableRow addItemRow(LayoutInflater vi, final ScoringItem item, boolean isEnabled)
	{
		TableRow row = (TableRow)vi.inflate(R.layout.edit_penbon_item, null);

		// Children of edit_penbon_item are read by position: 0 flagged checkbox, 1 name, 2 repeats
		// checkbox, 3 binary checkbox, 4 points.
		final CheckBox selectedCb = (CheckBox)row.getChildAt(0);
		selectedCb.setChecked(item.flagged);
		selectedCb.setEnabled(isEnabled);

		final EditText text = (EditText)row.getChildAt(1);
		text.setEnabled(isEnabled);
		text.setText(item.name);

		// For ICORE matches, names found among the penalties of the "icore.json" template lock
		// both the name field and the selection checkbox. That template is loaded again for every
		// row added.
		if(isEnabled && AppState.currentMatch.type == Match.MatchType.ICORE)
		{
			Match template = AppState.loadTemplate("icore.json", getApplicationContext());
			if(template != null)
			{
				boolean isDefaultPenalty = containsName(template.penalties, item.name);
				text.setEnabled(!isDefaultPenalty);
				selectedCb.setEnabled(!isDefaultPenalty);
			}
		}

		final CheckBox repeatsCb = (CheckBox)row.getChildAt(2);
		repeatsCb.setChecked(item.repeats);
		repeatsCb.setEnabled(isEnabled);

		final CheckBox onceCb = (CheckBox)row.getChildAt(3);
		onceCb.setChecked(item.binary);
		onceCb.setEnabled(isEnabled);

		final EditText points = (EditText)row.getChildAt(4);
		points.setEnabled(isEnabled);
		points.setText(Double.toString(item.points));
		if(DisplayUtils.isNookDevice())
			points.setInputType(InputType.TYPE_CLASS_PHONE);

		// Inserting at childCount - 1 keeps the "Add" button, added first in onCreate, as the last
		// child.
		rowContainer.addView(row, rowContainer.getChildCount() - 1);

		// Listeners are attached after the initial setChecked and setText calls, so filling a row
		// does not change modified.
		if(isEnabled)
		{
			selectedCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				public void onCheckedChanged(CompoundButton compoundButton, boolean b)
				{
					item.flagged = b;
					item.modified = StringUtils.nowTimestamp();
				}
			});
			text.addTextChangedListener(new TextChangeWatcher()
			{
				public void onTextUpdated()
				{
					item.name = text.getText().toString();
					item.modified = StringUtils.nowTimestamp();
				}
			});
			repeatsCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				public void onCheckedChanged(CompoundButton compoundButton, boolean b)
				{
					item.repeats = b;
					item.modified = StringUtils.nowTimestamp();
				}
			});
			onceCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				public void onCheckedChanged(CompoundButton compoundButton, boolean b)
				{
					item.binary = b;
					item.modified = StringUtils.nowTimestamp();
				}
			});
		}
		// Attached even to disabled rows. The text is compared with Double.toString(item.points)
		// so the initial text, for example "1.0" for 1.0, leaves modified alone. Text that does
		// not parse is stored through parseDoubleOrDefault with 0 as the default.
		points.addTextChangedListener(new TextChangeWatcher()
		{
			public void onTextUpdated()
			{
				String pointsString = points.getText().toString();
				if(!Double.toString(item.points).equals(pointsString))
				{
					item.points = NumberFormatter.parseDoubleOrDefault(pointsString, 0);
					item.modified = StringUtils.nowTimestamp();
				}
			}
		});

		return row;
	}

	public void onCreate(android.os.Bundle icicle)
	{
		super.onCreate(icicle);

		setContentView(R.layout.modify_penbons);
		Toolbar toolbar = (Toolbar) findViewById(ViewIds.toolbar);
		setSupportActionBar(toolbar);

		if(AccessGate.isBlocked(getApplication()))
			return;

		Intent intent = getIntent();
		isPenalty = intent.getBooleanExtra("penalty", false);

		Match match = AppState.currentMatch;
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(isPenalty ? R.string.pen_bon_edit_penalties_title : R.string.pen_bon_edit_bonuses_title);
		actionBar.setSubtitle(match.name);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		rowContainer = (LinearLayout)findViewById(ViewIds.list);
		final boolean isEnabled = AppState.isMatchCreationMode(match.id);

		TextView helpView = (TextView)findViewById(ViewIds.textmoreinfo);
		helpView.setVisibility(View.VISIBLE);
		if(isEnabled)
			helpView.setText(isPenalty ? R.string.penbon_edit_penalties_hint : R.string.penbon_edit_bonuses_hint);
		else
			helpView.setText(isPenalty ? R.string.penbon_edit_penalties_disabled : R.string.penbon_edit_bonuses_disabled);

		// The penalty/bonus match item list (all necessary rows will be added later on)
		items = isPenalty ? match.penalties : match.bonuses;
		LayoutInflater vi = getLayoutInflater();

		// Bring in the header row and the "Add item" button
		TableRow header = (TableRow)findViewById(ViewIds.pen_bon_header);
		header.setTag("sticky-nonconstant-hastransparancy");
		final CheckBox allCb = (CheckBox)header.getChildAt(0);
		allCb.setEnabled(isEnabled);

		AppCompatButton addEntryButton = new AppCompatButton(this);
		addEntryButton.setText(isPenalty ? R.string.penbon_edit_add_penalty : R.string.penbon_edit_add_bonus);
		addEntryButton.setTypeface(null, Typeface.BOLD);
		addEntryButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		addEntryButton.setEnabled(isEnabled);
		rowContainer.addView(addEntryButton);

		// Fill up an empty list with the defaults of the match type
		if(isEnabled)
		{
			if(isPenalty)
			{
				if(match.penalties.isEmpty())
					addMissingItems(SportData.getPenalties(match.type));
			}
			else
			{
				if(match.bonuses.isEmpty())
					addMissingItems(SportData.getBonuses(match.type));
			}

			// Sets each row's checkbox, which fires that row's listener and updates flagged and
			// modified. Rows are read from child index i + 1, which assumes item rows start at
			// index 1 of rowContainer.
			allCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				public void onCheckedChanged(CompoundButton compoundButton, boolean b)
				{
					for(int i=0; i<items.size(); i++)
					{
						LinearLayout itemRow = (LinearLayout)rowContainer.getChildAt(i + 1);
						((CheckBox)itemRow.getChildAt(0)).setChecked(b);
					}
				}
			});

			addEntryButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					// New entries start flagged, worth 1.0 points, with a fresh uuid and an empty
					// name. Focus and the keyboard go to the name field so it can be typed right
					// away.
					ScoringItem newItem = new ScoringItem();
					newItem.flagged = true;
					newItem.modified = StringUtils.nowTimestamp();
					newItem.points = 1.0;
					newItem.uuid = StringUtils.newUuid();
					items.add(newItem);

					LayoutInflater vi = getLayoutInflater();
					final TableRow row = addItemRow(vi, newItem, true);

					final EditText name = (EditText)row.getChildAt(1);
					name.requestFocus();
					((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(name, InputMethodManager.SHOW_FORCED);
				}
			});
		}
		else
		{
			// In read-only mode the keyboard is kept hidden, since every editable row is disabled.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}

		for(int i=0; i<items.size(); i++)
			addItemRow(vi, items.get(i), isEnabled);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		if(menuItem.getItemId() == android.R.id.home)
		{
			saveChanges();
			finish();
			return true;
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event)
	{
		// Back saves first and then lets the default handling run.
		if(keyCode == android.view.KeyEvent.KEYCODE_BACK)
			saveChanges();
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		onConfigurationChanged(getResources().getConfiguration());
		((AccessGate)getApplication()).showDeviceInfo((TextView)findViewById(ViewIds.deviceSyncCode), (TextView)findViewById(ViewIds.deviceSSID));
	}
}
