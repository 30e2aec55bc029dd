/*
 * Lists the current match's shooters who are not in a given squad, and moves the one the user
 * picks into that squad. onCreate takes the squad number from the intent extras, or from the
 * shared preferences that onPause writes when no extras arrive. It then loads ShooterAdapter with
 * AppState.currentMatch.getShootersNotInSquad. Tapping a row opens a confirmation dialog; on yes,
 * the shooter's squad and categoriesUpdated are set, the match definition is saved and the screen
 * finishes. The search view in the action bar narrows the list through the adapter's Filter.
 */
package com.alvatec.ixvolia;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import app.util.StringUtils;
import app.util.StageTextFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import app.base.AccessGate;
import app.base.Comparators;
import app.base.AppState;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.res.DrawableIds;
import app.res.ViewIds;

import app.model.Match;
import app.model.Shooter;

/**
 * Presents a list of shooters and tapping one allows one to be moved into the current squad.
 */
public class ActivityMoveShooterToSquad extends AppCompatActivity {
	/**
	 * The target squad: shooters already in it are left out of the list, and a confirmed move puts
	 * the chosen shooter into it.
	 */
	public int squadToExclude;
	/**
	 * Created in onCreate; the search listeners call into it, so it must exist before a query
	 * arrives.
	 */
	public ShooterAdapter adapter;
	public MenuItem searchItem;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.list);

		Toolbar toolbar = (Toolbar)findViewById(ViewIds.toolbar);
		setSupportActionBar(toolbar);

		try {
			// If getExtras() returns null, the call throws, and the catch block falls back to the
			// saved value, which is 0 if nothing was ever saved.
			squadToExclude = getIntent().getExtras().getInt("squad");
		} catch (Exception e) {
			// No extras available; fall back to the state saved in onPause.
			SharedPreferences prefs = getSharedPreferences("applicationPREFS", MODE_PRIVATE);
			// reconstruct last state
			this.squadToExclude = prefs.getInt("ActivityMoveShooterToSquad-squadToExclude", 0);
		}
		// When the app is blocked, the title, adapter and list are never set up.
		if (AccessGate.isBlocked(getApplication()))
			return;

		ActionBar appBar = getSupportActionBar();
		// The squad number is the title's argument, so the title names the squad the shooter will
		// join.
		appBar.setTitle(getString(R.string.move_to_squad_title, Integer.toString(this.squadToExclude)));
		appBar.setSubtitle(AppState.currentMatch.name);
		appBar.setDisplayHomeAsUpEnabled(true);
		appBar.setHomeButtonEnabled(true);

		adapter = new ShooterAdapter();
		// setShooters sorts the list returned here in place by last name before taking its two
		// copies.
		adapter.setShooters(AppState.currentMatch.getShootersNotInSquad(squadToExclude));

		ListView lv = (ListView)findViewById(ViewIds.list);
		lv.setCacheColorHint(0);
		lv.setAdapter(adapter);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The position is looked up in the adapter's visible list, so it picks the
					// right shooter while a search filter is applied.
					Shooter shooter = (Shooter)adapter.getItem(position);
					showMoveConfirm(shooter);
				}
			});
	}

	public void onResume() {
		super.onResume();
		onConfigurationChanged(getResources().getConfiguration());
		((AccessGate)getApplication()).showDeviceInfo((TextView)findViewById(ViewIds.deviceSyncCode),
																		  (TextView)findViewById(ViewIds.deviceSSID));
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		searchItem = menu.add(R.string.scores_shooter_list_search);
		searchItem.setIcon(DrawableIds.ic_magnify);
		searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		// The search view uses the action bar's themed context, so it takes the bar's styling
		// rather than the window's.
		final SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
		final String hint = getString(R.string.scores_shooter_list_search_hint);
		searchView.setQueryHint(hint);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				public boolean onQueryTextChange(String query) {
					// Every keystroke refilters the list; Filter does the matching off the UI
					// thread, and publishResults then swaps in the visible list.
					adapter.getFilter().filter(query);
					return true;
				}

				public boolean onQueryTextSubmit(String query) {
					// User pressed search on their soft keyboard.  Kill the keyboard so they can view
					// the resulting list.
					InputMethodManager imm = (InputMethodManager)getApplicationContext().
						getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

					adapter.getFilter().filter(query);
					return true;
				}
			});
		searchItem.setActionView(searchView);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return false;
	}

	public void onPause() {
		super.onPause();
		// save state so onCreate can restore it when the extras are missing.
		SharedPreferences prefs = getSharedPreferences("applicationPREFS", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// onCreate reads the squad back under this same key; commit writes synchronously, so the
		// value is stored by the time onPause returns.
		editor.putInt("ActivityMoveShooterToSquad-squadToExclude", squadToExclude);
		editor.commit();
	}

	public void showMoveConfirm(final Shooter shooter) {
		new AlertDialog.Builder(ActivityMoveShooterToSquad.this)
			.setTitle(R.string.move_to_squad_conf_title)
			.setMessage(getString(R.string.move_to_squad_conf_msg,
									  shooter.buildLabel(AppState.currentMatch.type, AppState.currentMatch.nameFormat),
									  Integer.toString(squadToExclude)))
			.setNegativeButton(R.string.dialogs_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();  // Just quit and do nothing.
					}
				})
			.setPositiveButton(R.string.dialogs_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						shooter.squad = squadToExclude;
						// Stamps categoriesUpdated with the current time along with the squad
						// change, before the match is saved.
						shooter.categoriesUpdated = StringUtils.nowTimestamp();
						try {
							// save the match right away.
							AppState.saveCurrentDefinition();
						} catch (Exception e) {
							// A failed save only shows a toast; the dialog still closes and the
							// screen still finishes, with the in-memory shooter already moved.
							Toast.makeText(ActivityMoveShooterToSquad.this,
										   getString(R.string.error_save_match, e.toString()), Toast.LENGTH_SHORT).show();
						}

						// dismiss our dialog and go back to caller.
						dialog.dismiss();
						finish();
					}
				})
			.create()
			.show();
	}
	
	/**
	 * Holds two lists: allShooters, the full sorted set, and visibleShooters, which is what the
	 * list shows. Filtering always starts from allShooters and replaces only visibleShooters.
	 */
	public class ShooterAdapter extends BaseAdapter implements Filterable {
		public ArrayList<Shooter> visibleShooters;
		public ArrayList<Shooter> allShooters;

		public void setShooters(ArrayList<Shooter> set) {
			Collections.sort(set, Comparators.lastName.comparator);
			// Both copies start out identical, so the list shows every candidate until a query
			// arrives.
			allShooters = new ArrayList<Shooter>(set);
			visibleShooters = new ArrayList<Shooter>(set);
		}

		public long getItemId(int position) { return position; }

		public int getCount() { return visibleShooters.size(); }

		public Object getItem(int position) {
			return visibleShooters.get(position);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Shooter shooter = visibleShooters.get(position);
			Match meta = AppState.currentMatch;
			String leftLabel = "";
			String rightLabel = "";
			// The place number is added to the right label only for USPSA pistol matches.
			boolean isUSPSA = meta.type == Match.MatchType.USPSA_Pistol;

			if (shooter.squad > 0)
				leftLabel += getString(R.string.shooter_list_squad_label,
														Integer.toString(shooter.squad));
			if (!StringUtils.isBlank(shooter.memberId))
				rightLabel += shooter.memberId;
			// Example: member id "A1", place 7 and classification "B" give "A1 / 7 B". A place of
			// -1 or 0 is left out, and the slash appears only when a member id comes before it.
			if (isUSPSA && shooter.place != -1 && shooter.place != 0) {
				if (rightLabel.length() != 0)
					rightLabel += " / ";
				rightLabel += shooter.place;
			}
			if (shooter.classification != null && shooter.classification.length() > 0)
				rightLabel += " " + shooter.classification;
			LayoutInflater inflater = getLayoutInflater();
			// Inflates a new row against parent without attaching it; convertView is never reused.
			View list_item = inflater.inflate(R.layout.shooter_list_item, parent, false);
			TextView mainLabel = (TextView) list_item.findViewById(ViewIds.mainLabel);
			mainLabel.setText(StageTextFormatter.buildShooterLabel(shooter, meta));
			((TextView) list_item.findViewById(ViewIds.leftLabel)).setText(leftLabel);
			((TextView) list_item.findViewById(ViewIds.rightLabel)).setText(rightLabel);
			return list_item;
		}

		private Filter filter;

		public Filter getFilter() {
			if (filter == null)
			filter = new Filter() {
					public FilterResults performFiltering(CharSequence constraint) {
						ArrayList<Shooter> filteredList = new ArrayList<Shooter>();
						// Example: "sm" shows every shooter, while "smi" keeps only those whose
						// lowercased label contains "smi".
						if (constraint.length() <= 2)  // short queries show the whole list
							filteredList.addAll(allShooters);
						else {
							String nc = constraint.toString().toLowerCase(Locale.ENGLISH);
							Match.MatchType type = AppState.currentMatch.type;
							String co = AppState.currentMatch.nameFormat;
							for (int i = 0; i < allShooters.size(); ++i) {
								Shooter shooter = allShooters.get(i);
								// Matches against the same label text, built with the match type
								// and name format, that the confirmation dialog shows.
								String nm = shooter.buildLabel(type, co).toString().toLowerCase(Locale.ENGLISH);
								if (nm.contains(nc))
									filteredList.add(shooter);
							}
						}
						FilterResults results = new FilterResults();
						results.values = filteredList;
						results.count = filteredList.size();
						return results;
					}
					
					public void publishResults(CharSequence constraint, FilterResults results) {
						// Only the visible list is replaced; allShooters is left whole, so a
						// later, shorter query widens the list again.
						visibleShooters = (ArrayList<Shooter>)results.values;
						notifyDataSetChanged();
					}
				};
			return filter;
		}
	}
}
