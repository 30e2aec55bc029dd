/*
 * Shows the current match's notifications in reverse list order with a search filter, and opens
 * score entry from a tapped notification. onCreate binds NotificationAdapter to
 * AppState.currentMatch.notifications and applies any "filter" extra as the first query. A tap
 * parses the label with notificationPatterns into a shooter name and a stage name. If this screen
 * has no filter, the tap also starts another copy of the screen filtered to that shooter; it then
 * looks up the shooter and stage and opens score entry through ActivityScoresShootersList. Results
 * from that entry go back through ActivityScoresShootersList.handleActivityResult.
 */
package com.alvatec.ixvolia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.base.AccessGate;
import app.base.AppState;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.res.DrawableIds;
import app.res.ViewIds;

import app.model.Match;
import app.model.Shooter;
import app.model.MatchNotification;

/**
 * Presents a list of notifications for the current match.
 */
public class ActivityNotifications extends AppCompatActivity {
	/**
	 * Created in onCreate; the search listeners and the back key both call into it.
	 */
	public NotificationAdapter adapter;
	public MenuItem searchMenuItem;
	/**
	 * Shooter name from the "filter" extra; when it is not blank, it is appended to the title and
	 * applied as the first query.
	 */
	public String filter;

	/**
	 * parseNotification tries these in order; group 1 is the shooter name and group 2 the stage.
	 * The lazy name group stops at the first " on stage " or ": STAGE ", so the stage group takes
	 * the rest of the text.
	 */
	public static final Pattern[] notificationPatterns = {
		Pattern.compile("DQ Added: (.+?) on stage (.*)"),
		Pattern.compile("DQ Added: (.+?): STAGE (.*)"),
		Pattern.compile("DQ Removed: (.+?): STAGE (.*)"),
		Pattern.compile("Stage DQ Added: (.+?) on stage (.*)"),
		Pattern.compile("DNF Added: (.+?) on stage (.*)"),
		Pattern.compile("DNF Added: (.+?): STAGE (.*)"),
		Pattern.compile("DNF Removed: (.+?) on stage (.*)"),
		Pattern.compile("DNF Removed: (.+?): STAGE (.*)"),
		Pattern.compile("Warning Added: .* for (.+?) on stage (.*)"),
		Pattern.compile("Warning Removed: .* for (.+?) on stage (.*)"),
		Pattern.compile("APEN Added: .* for (.+?) on stage (.*)"),
		Pattern.compile("APEN Removed: .* for (.+?) on stage (.*)"),
		Pattern.compile("APEN Updated: .* for (.+?) on stage (.*)")
	};

	/**
	 * A static class, so it keeps the activity to reach its layout inflater; the filter replaces
	 * notifications with each result.
	 */
	public static class NotificationAdapter extends BaseAdapter implements Filterable {
		public Activity activity;
		public ArrayList<MatchNotification> notifications;
		
		public NotificationAdapter(Activity a, ArrayList<MatchNotification> n) {
			activity = a;
			notifications = n;
		}

		public long getItemId(int position) { return 0; }

		public int getCount() { return notifications.size(); }

		/**
		 * Positions run backwards, so position 0 is the list's last element. With 5 notifications,
		 * position 0 reads index 4 and position 4 reads index 0.
		 */
		public Object getItem(int position) {
			return notifications.get(notifications.size() - position - 1);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			MatchNotification notification = (MatchNotification)getItem(position);
			// Each row shows the notification's label, with its value reformatted as a timestamp
			// beneath.
			LinearLayout ll = (LinearLayout)activity.getLayoutInflater().inflate(R.layout.list_item3, null);
			TextView tv = (TextView)ll.getChildAt(0);
			tv.setText(notification.label);
			tv = (TextView)ll.getChildAt(1);
			tv.setText(StringUtils.reformatTimestamp(notification.value));
			return ll;
		}

		private Filter filter;

		public Filter getFilter() {
			if (filter == null)
			filter = new Filter() {
					public FilterResults performFiltering(CharSequence constraint) {
						Match meta = AppState.currentMatch;
						// Every query reads the match's full notification list rather than the
						// adapter's current one, so each search starts from all notifications.
						ArrayList<MatchNotification> nots = meta.notifications;
						ArrayList<MatchNotification> filteredList = new ArrayList<>();
						String nc = constraint.toString().toLowerCase(Locale.ENGLISH);
						boolean invert = false;
						// A leading "!" or "not " inverts the query. For example, "!dq" keeps
						// messages that do not contain "dq".
						if (nc.startsWith("!")) {
							invert = true;
							nc = nc.substring(1).trim();
						} else if (nc.startsWith("not ")) {
							invert = true;
							// Example: "not dq" becomes " dq" after substring(3), then "dq" after
							// trim.
							nc = nc.substring(3).trim();
						}

						// The length test runs after the prefix is removed, so a short query shows
						// everything without inverting; for example, "!d" lists every
						// notification.
						if (nc.length() < 2)
							filteredList.addAll(nots);
						else {
							boolean match;
							for (MatchNotification n : nots) {
								String nm = n.label.toLowerCase(Locale.ENGLISH);
								match = nm.contains(nc);
								// Example: with "!dq", a label containing "dq" has match true and
								// invert true, so the XOR is false and the label is left out.
								if (match ^ invert)         // inverted filter for NOT queries.
									filteredList.add(n);
							}
						}
						FilterResults results = new FilterResults();
						results.values = filteredList;
						results.count = filteredList.size();
						return results;
					}
					
					public void publishResults(CharSequence constraint, FilterResults results) {
						// The new list goes through getItem, so filtered results also show last
						// element first.
						notifications = (ArrayList<MatchNotification>)results.values;
						notifyDataSetChanged();
					}
				};
			return filter;
		}
	}

	/**
	 * Parse a notification message text to extract shooter name and stage name from it.
	 * @param note notification message
	 * @return array containing [shooterName, stageName] or null if fails.
	 */
	public final String [] parseNotification(String note) {
		// find is not anchored, so a pattern can match anywhere in the text; a "Stage DQ Added:
		// ... on stage ..." message is already caught by the first pattern, which yields the same
		// two groups.
		for (Pattern p : notificationPatterns) {
			Matcher m = p.matcher(note);
			if (m.find())
				return new String [] { m.group(1), m.group(2) };
		}
		// No pattern matched; openNotification then shows a toast and stops.
		return null;
	}

	public void openNotification(MatchNotification n) {
		String [] matchStr = parseNotification(n.label);
		if (matchStr == null) {
			Toast.makeText(this, "Can't extract info", Toast.LENGTH_LONG).show();
			return;
		}

		Shooter shooter;
		// Only an unfiltered screen opens the list for a single shooter; a screen that already has
		// a filter goes straight on to score entry.
		if (StringUtils.isBlank(filter)) {
			Intent intent = new Intent(this, ActivityNotifications.class);
			intent.putExtra("filter", matchStr[0]);
			startActivity(intent);
		}

		Match meta = AppState.currentMatch;
		// The shooter is looked up by the parsed name and the stage by the parsed stage text; a
		// miss on either shows a toast and stops.
		shooter = meta.findShooterByName(matchStr[0]);
		int stageIndex = meta.findStageIndex(matchStr[1]);
		if (shooter == null) {
			Toast.makeText(this, "Can't find shooter " + matchStr[0], Toast.LENGTH_LONG).show();
			return;
		}

		if (stageIndex == -1) {
			Toast.makeText(this, "Can't find stage " + matchStr[1], Toast.LENGTH_LONG).show();
			return;
		}

		// Opens score entry for the found shooter and stage, passing the match's locked stages
		// from AppState.readLockedStages.
		ActivityScoresShootersList.openScoreEntry(this, shooter, null, -1,
																						stageIndex, false, AppState.readLockedStages(meta.id));
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Match meta = AppState.currentMatch;
		// Every result, whatever its request code, is handed to handleActivityResult together with
		// the match's stages.
		ActivityScoresShootersList.handleActivityResult(resultCode, data, this,
																				 meta, meta.getStages(), -1, -1);
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notifications_list);

		Toolbar toolbar = findViewById(ViewIds.toolbar);
		setSupportActionBar(toolbar);

		Intent intent = getIntent();
		filter = intent.getStringExtra("filter");

		String title = getString(R.string.match_nots_title);
		if (!StringUtils.isBlank(filter))
			title += " (" + filter + ")";

		ActionBar appBar = getSupportActionBar();
		appBar.show();
		appBar.setTitle(title);
		appBar.setDisplayHomeAsUpEnabled(true);
		appBar.setHomeButtonEnabled(true);

		// When the app is blocked, the bar and title are still shown, but no adapter or list is
		// set up.
		if (AccessGate.isBlocked(getApplication()))
			return;

		adapter = new NotificationAdapter(this, AppState.currentMatch.notifications);
		if (!StringUtils.isBlank(filter))
			adapter.getFilter().filter(filter);
		ListView lv = findViewById(ViewIds.list);
		// The empty view appears whenever the filter leaves no notifications.
		lv.setEmptyView(findViewById(ViewIds.empty));
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					openNotification((MatchNotification)adapter.getItem(position));
				}
			});
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		ActionBar appBar = getSupportActionBar();
		final SearchView searchView = new SearchView(appBar.getThemedContext());
		int hint_id = R.string.shooter_list_search;
		String hint = getString(hint_id);
		searchView.setQueryHint(hint);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				public boolean onQueryTextChange(String query) {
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
					searchView.clearFocus();
					return true;
				}
			});

		searchMenuItem = menu.add(hint_id);
		searchMenuItem.setIcon(DrawableIds.ic_magnify);
		searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		searchMenuItem.setActionView(searchView);
		return true;
	}

	/* When a search is active, press back to collapse search view first. */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			// The first back press closes an open search and clears the query; a back press with
			// no search open finishes the screen.
			if (searchMenuItem != null &&
					searchMenuItem.isActionViewExpanded()) {
				searchMenuItem.collapseActionView();
				// An empty query has fewer than two characters, so the filter shows every
				// notification again.
				adapter.getFilter().filter("");
				return true;
			}
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return false;
	}

	public void onResume() {
		super.onResume();
		// On every resume this reapplies the configuration and refreshes the device sync code and
		// SSID views.
		onConfigurationChanged(getResources().getConfiguration());
		((AccessGate)getApplication()).showDeviceInfo((TextView)findViewById(ViewIds.deviceSyncCode),
																		  (TextView)findViewById(ViewIds.deviceSSID));
	}
}
