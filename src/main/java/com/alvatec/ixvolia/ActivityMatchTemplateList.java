/*
 * Shows the saved match templates in a searchable list and returns the chosen one to the caller.
 * The templates are loaded off the main thread by AppState.listTemplates and handed to
 * MatchTemplateAdapter, which keeps the full list and a filtered view of it. Text typed into the
 * toolbar SearchView runs the adapter's Filter, which narrows the visible list by name or type.
 * Tapping a row puts that template's templateName into the result Intent under "ext_name", sets
 * RESULT_OK and finishes.
 */
package com.alvatec.ixvolia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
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
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import app.base.AccessGate;
import app.base.AppState;
import app.model.Match;
import app.res.DrawableIds;
import app.res.ViewIds;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Locale;

public class ActivityMatchTemplateList extends AppCompatActivity
{
	public MenuItem searchMenuItem;
	public ListView listView;
	public MatchTemplateAdapter matchAdapter;

	@Override
	public void onCreate(android.os.Bundle icicle)
	{
		super.onCreate(icicle);

		setContentView(R.layout.list);

		Toolbar toolbar = (Toolbar) findViewById(ViewIds.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.show();
		actionBar.setTitle(R.string.match_edit_select_match_type);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		// When access is blocked, the adapter and list are never set up, so matchAdapter stays
		// null. onCreateOptionsMenu checks for that null to skip the search item.
		if(AccessGate.isBlocked(getApplication()))
			return;

		matchAdapter = new MatchTemplateAdapter(this);
		listView = (ListView)findViewById(ViewIds.list);
		listView.setAdapter(matchAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int i, long id)
			{
				// The row is read from visibleMatches, not through getItem, because getItem always
				// returns null. Position i therefore indexes the current filtered list.
				Intent intent = new Intent();
				intent.putExtra("ext_name", matchAdapter.visibleMatches.get(i).templateName);
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		AsyncTask<Void, Void, ArrayList<Match>> bgTask = new AsyncTask<Void, Void, ArrayList<Match>>()
		{
			@Override
			public ArrayList<Match> doInBackground(Void... params)
			{
				return AppState.listTemplates(null, ActivityMatchTemplateList.this);
			}

			@Override
			public void onPostExecute(ArrayList<Match> aMatch)
			{
				// Runs on the main thread, so the adapter is replaced and notified where view
				// updates are allowed.
				matchAdapter.setMatches(aMatch);
			}
		};
		bgTask.execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// No search item is added when onCreate returned early on a blocked gate.
		if(matchAdapter == null)
			return true;
		int searchRes = R.string.shooter_list_search;

		searchMenuItem = menu.add(searchRes);
		searchMenuItem.setIcon(DrawableIds.ic_magnify);
		searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		final SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
		searchView.setQueryHint(getString(searchRes));
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
		{
			public boolean onQueryTextChange(String s)
			{
				matchAdapter.getFilter().filter(s);
				return true;
			}

			public boolean onQueryTextSubmit(String s)
			{
				// Hides the keyboard and clears focus on submit, then filters with the same text
				// that onQueryTextChange already applied.
				InputMethodManager imm = (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
				matchAdapter.getFilter().filter(s);
				searchView.clearFocus();
				return true;
			}
		});

		searchMenuItem.setActionView(searchView);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event)
	{
		if(keyCode == android.view.KeyEvent.KEYCODE_BACK)
		{
			// With the search expanded, Back first collapses it and clears the filter with an
			// empty string. An empty needle matches every match, so the full list comes back. Only
			// a second Back finishes.
			if(searchMenuItem != null && searchMenuItem.isActionViewExpanded())
			{
				searchMenuItem.collapseActionView();
				matchAdapter.getFilter().filter("");
				return true;
			}
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		if(menuItem.getItemId() == android.R.id.home)
		{
			finish();
			return true;
		}
		return false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Re-applies the current configuration each time the activity resumes, then fills the
		// device info views. This assumes the Application is an AccessGate.
		onConfigurationChanged(getResources().getConfiguration());
		((AccessGate)getApplication()).showDeviceInfo((TextView)findViewById(ViewIds.deviceSyncCode), (TextView)findViewById(ViewIds.deviceSSID));
	}

	/**
	 * allMatches holds everything last passed to setMatches, and visibleMatches holds what the
	 * list shows. The two start out as the same list object and differ only after a filter
	 * publishes a new list.
	 */
	static public class MatchTemplateAdapter extends BaseAdapter implements Filterable
	{
		public Activity activity;
		public ArrayList<Match> allMatches = new ArrayList<Match>();
		public ArrayList<Match> visibleMatches = new ArrayList<Match>();
		private Filter filter;

		public MatchTemplateAdapter(Activity a)
		{
			activity = a;
		}

		public void setMatches(ArrayList<Match> a_matches)
		{
			allMatches = a_matches;
			visibleMatches = a_matches;
			notifyDataSetChanged();
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			View vi = convertView;
			if(convertView == null)
			{
				vi = activity.getLayoutInflater().inflate(R.layout.list_item, null);
				holder = new ViewHolder();
				holder.mainLabel = (TextView)vi.findViewById(ViewIds.mainLabel);
				holder.secondLabel = (TextView)vi.findViewById(ViewIds.secondLabel);
				vi.setTag(holder);
			}
			else
				holder = (ViewHolder)vi.getTag();

			// The second line is the type label, plus " / " and the first ten characters of date
			// when date is not blank.
			Match match = visibleMatches.get(position);
			String line2 = match.getTypeLabel();
			if(!StringUtils.isBlank(match.date))
				line2 += " / " + match.date.substring(0,10);

			holder.mainLabel.setText(match.name);
			holder.secondLabel.setText(line2);
			return vi;
		}

		public Object getItem(int i)
		{
			return null;
		}

		public long getItemId(int i)
		{
			return 0;
		}

		public int getCount()
		{
			return visibleMatches.size();
		}

		/**
		 * The Filter is created lazily and reused. Matching is case-insensitive under
		 * Locale.ENGLISH against the match name or its type constant's name(). For example, the
		 * needle "ip" keeps any match whose name or type name contains "ip".
		 */
		public Filter getFilter()
		{
			if(filter == null)
			filter = new Filter()
			{
				public FilterResults performFiltering(CharSequence charSequence)
				{
					String needle = charSequence.toString().toLowerCase(Locale.ENGLISH);
					ArrayList<Match> filteredMatches = new ArrayList<Match>();
					for(Match m : allMatches)
					{
						if(m.name.toLowerCase(Locale.ENGLISH).contains(needle) ||
						   m.type.name().toLowerCase(Locale.ENGLISH).contains(needle))
							filteredMatches.add(m);
					}

					FilterResults results = new FilterResults();
					results.values = filteredMatches;
					results.count = filteredMatches.size();
					return results;
				}

				public void publishResults(CharSequence charSequence, FilterResults filterResults)
				{
					// performFiltering always stores a new ArrayList in values, so this cast
					// holds. The original allMatches list is never modified.
					visibleMatches = (ArrayList<Match>)filterResults.values;
					notifyDataSetChanged();
				}
			};
			return filter;
		}
	}

	public static class ViewHolder
	{
		public TextView mainLabel, secondLabel;
	}
}
