/*
 * Lets the user pick a classifier stage and returns it to the calling screen. onCreate loads the
 * stage definitions for the current match in the background and shows them, then loads the stages
 * of similar matches in a second background task and shows the combined list. A ClassifierAdapter
 * keeps the full list and a filtered view; the search box in the menu filters by name, and every
 * row position, including the one returned on click, refers to the filtered view. Tapping a row's
 * image opens the briefing for that single stage instead.
 */
package com.alvatec.ixvolia;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import app.base.AccessGate;
import app.base.AppState;

import app.export.MatchJsonIo;

import app.image.ImageLoader;

import app.model.Listing;
import app.model.Match;
import app.model.Stage;
import app.model.StorageException;

import app.res.DrawableIds;
import app.res.ViewIds;

import app.util.StringUtils;

import report.BriefingHtml;

public class ActivityClassifierList extends AppCompatActivity {
	public ClassifierAdapter adapter;
	public MenuItem searchMenuItem;
    public ListView listView;

    /**
     * classifiers is the full source and is only ever replaced as a whole; filteredClassifiers is
     * what the list shows and what positions index into.
     */
    public static class ClassifierAdapter extends BaseAdapter implements Filterable {
		public ArrayList<Stage> classifiers = new ArrayList<>();
		public ArrayList<Stage> filteredClassifiers = new ArrayList<>();
		public Activity activity;

		public ClassifierAdapter(Activity activity) {
			this.activity = activity;
		}

		/**
		 * Replaces both lists, and the filtered view starts as a full copy whatever search text is
		 * entered.
		 */
		public void setClassifiers(ArrayList<Stage> classifiers) {
			this.classifiers = classifiers;
			filteredClassifiers = new ArrayList<>(this.classifiers);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return filteredClassifiers.size();
		}

		@Override
		public Object getItem(int position) {
			return filteredClassifiers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int index, View convertView, ViewGroup parent) {
			ClassifierViewHolder holder;
			// Recycled rows reuse the holder kept in the view tag, so the child lookups happen
			// once per row view.
			if (convertView == null) {
				convertView = activity.getLayoutInflater().inflate(R.layout.list_item_classifier, null);
				holder = new ClassifierViewHolder();
				holder.image = convertView.findViewById(ViewIds.image);
				holder.mainLabel = convertView.findViewById(ViewIds.mainLabel);
				holder.secondLabel = convertView.findViewById(ViewIds.secondLabel);
				convertView.setTag(holder);
			} else {
				holder = (ClassifierViewHolder) convertView.getTag();
			}

			final Stage stage = filteredClassifiers.get(index);
			// The subtitle depends on the match type. Example: a USPSA stage with score total 12
			// and round count 2 reads "<score label>; <rounds text for 12>; <strings text for 2>",
			// and with round count 1 the strings part is left out. Steel Challenge and IDPA show
			// only the strings text, and any other type leaves the subtitle empty.
			Match match = AppState.currentMatch;
			Match.MatchType type = match.type;
			StringBuilder builder = new StringBuilder();
			if (type == Match.MatchType.USPSA_Pistol || type == Match.MatchType.ICORE) {
				builder.append(stage.scoreType.label);
				builder.append("; ");
				String rounds = activity.getString(R.string.classifier_list_rounds, Integer.toString(stage.scoreTotal));
				builder.append(rounds);
				if (stage.roundCount != 1) {
					builder.append("; ");
					String strings = activity.getString(R.string.classifier_list_strings, Integer.toString(stage.roundCount));
					builder.append(strings);
				}
			} else if (type == Match.MatchType.Steel_Challenge || type == Match.MatchType.IDPA) {
				String strings = activity.getString(R.string.classifier_list_strings, Integer.toString(stage.roundCount));
				builder.append(strings);
			}

			// A non-blank custom name is shown in front, as "customName: name".
			String title = stage.name;
			if (!StringUtils.isBlank(stage.customName)) {
				title = stage.customName + ": " + stage.name;
			}
			holder.mainLabel.setText(title);
			holder.secondLabel.setText(builder);

			File localCachedFile = null;
			// Only stages with both a key and a PDF path can have a cached file; stages from
			// similar matches get their key from that match's id in onCreate.
			if (stage.key != null && stage.pdfPath != null) {
				localCachedFile = AppState.storage.resolveFile(stage.key, stage.pdfPath);
			}
			if (localCachedFile != null && localCachedFile.exists()) {
				// A copy of the PDF has been downloaded. Show that instead
				// of the default image.
				 ImageLoader
						.with(activity)
						.load(localCachedFile)
						.fit()
						.centerInside()
						.into(holder.image);
			} else if (BriefingHtml.hasImageResource(match, stage)) {
				// The image path is looked up as a classpath resource next to the adapter class
				// and handed to the loader as a URL string.
				URL url = getClass().getResource(stage.imagePath(match));
				String location = url.toExternalForm();
				ImageLoader
						.with(activity)
						.load(location)
						.fit()
						.centerInside()
						.into(holder.image);
			} else {
				Picasso.get()
						.load(DrawableIds.file_document)
						.fit()
						.centerInside()
						.into(holder.image);
			}
			// Set on every bind because rows are recycled; the listener captures this row's stage
			// and sends it to the briefing screen as a one-element list under "extStages".
			holder.image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ArrayList<Stage> stages = new ArrayList<>();
					stages.add(stage);
					Intent intent = new Intent(activity, ActivityStageBriefing.class);
					intent.putExtra("extStages", stages);
					activity.startActivity(intent);
				}
			});

			return convertView;
		}

		private Filter filter;

		@Override
		public Filter getFilter() {
			if (filter == null)
			filter = new Filter() {
				@Override
				public FilterResults performFiltering(CharSequence constraint) {
					ArrayList<Stage> filtered = new ArrayList<>();
					// Runs on a worker thread, as Filter does, and always scans the full list, so
					// an earlier query never narrows a later one. Matching is a substring test on
					// the English-lowercased name or custom name, and callers lowercase the query
					// the same way, so typing "PRES" finds a stage named "El Presidente"; an empty
					// query matches every stage.
					for (int i = 0; i <classifiers.size(); i++) {
						Stage stage = classifiers.get(i);
						if (stage.name.toLowerCase(Locale.ENGLISH).contains(constraint) ||
								(stage.customName != null && stage.customName.toLowerCase(Locale.ENGLISH).contains(constraint))) {
							filtered.add(stage);
						}
					}

					FilterResults results = new FilterResults();
					results.values = filtered;
					results.count = filtered.size();
					return results;
				}

				@Override
				public void publishResults(CharSequence constraint, FilterResults results) {
					// Delivered on the UI thread; only the filtered view is replaced.
					filteredClassifiers = (ArrayList<Stage>) results.values;
					notifyDataSetChanged();
				}
			};
			return filter;
		}
	}

	public static class ClassifierViewHolder {
		public ImageView image;
		public TextView mainLabel;
		public TextView secondLabel;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);
		setSupportActionBar((Toolbar) findViewById(ViewIds.toolbar));

		ActionBar actionBar = this.getSupportActionBar();
		actionBar.show();
		actionBar.setTitle(R.string.classifier_list_title);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		// When access is blocked the screen stays empty: no adapter is created and nothing is
		// loaded.
		if (AccessGate.isBlocked(this.getApplication())) {
			return;
		}

		this.adapter = new ClassifierAdapter(this);
		this.listView = (ListView) findViewById(ViewIds.list);
		this.listView.setAdapter(adapter);
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, final View view, final int index, final long n) {
				Intent intent = new Intent();
				// The index is a position in the filtered view, so the stage is read from that
				// list and returned as "ext_stage" with RESULT_OK.
				intent.putExtra("ext_stage", adapter.filteredClassifiers.get(index));
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		// Show the stage definitions first, then add the stages of similar matches.
		new AsyncTask<Void, Void, ArrayList<Stage>>() {
			@Override
			public ArrayList<Stage> doInBackground(Void... params) {
				// First pass: the classifier stages for the current match, taken from the values
				// of the map the loader returns.
				return new ArrayList<>(MatchJsonIo.loadClassifierStages(AppState.currentMatch).values());
			}

			@Override
			public void onPostExecute(final ArrayList<Stage> classifiers) {
				adapter.setClassifiers(classifiers);
				// Starts only after the definitions are shown. It appends to a copy of that list,
				// which the adapter already holds, and then publishes the copy.
				new AsyncTask<Void, Void, ArrayList<Stage>>() {
					@Override
					public ArrayList<Stage> doInBackground(Void... params) {
						// Builds a new list so the one the adapter is showing is not changed from
						// this background thread.
						ArrayList<Stage> all = new ArrayList<>(classifiers);
						for (Listing listing: AppState.findSimilarMatches()) {
							try {
								Match priorMatch = new Match();
								// A listing whose definition fails to load is skipped, and the
								// remaining listings are still added.
								AppState.loadMatchDefinition(priorMatch, listing.title);
								for (Stage classifier: priorMatch.getStages()) {
								    // Tags each stage with the id of the match it came from;
								    // getView uses that key to look up a cached PDF.
								    classifier.key = priorMatch.id;
									all.add(classifier);
								}
							} catch (StorageException se) {
								// do nothing
							}
						}

						return all;
					}

					@Override
					public void onPostExecute(ArrayList<Stage> classifiers) {
						adapter.setClassifiers(classifiers);
					}
				}.execute();
			}
		}.execute();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		searchMenuItem = menu.add(R.string.shooter_list_search);
		searchMenuItem.setIcon(DrawableIds.ic_magnify);
		searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		// Built with the action bar's themed context so it is styled like the toolbar.
		final SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
		searchView.setQueryHint(getString(R.string.shooter_list_search));
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(final String query) {
				// Filters on every change of the text, lowercased to match the lowercased names in
				// performFiltering.
				adapter.getFilter().filter(query.toLowerCase(Locale.ENGLISH));
				return true;
			}

			@Override
			public boolean onQueryTextSubmit(final String s) {
				((InputMethodManager) getApplicationContext().getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchView.getWindowToken(), 0);
				// On submit the keyboard is also hidden and focus leaves the box.
				adapter.getFilter().filter(s.toLowerCase(Locale.ENGLISH));
				searchView.clearFocus();
				return true;
			}
		});
		searchMenuItem.setActionView(searchView);
		return true;
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent keyEvent) {
		// Key code 4 is the back key. With the search open, the first press collapses it and
		// clears the filter; otherwise the screen closes without setting a result.
		if (keyCode == 4) {
			if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
				searchMenuItem.collapseActionView();
				adapter.getFilter().filter("");
				return true;
			}
			this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, keyEvent);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		// The up arrow also closes without a result, so the caller receives a cancelled result.
		if (menuItem.getItemId() == android.R.id.home) {
			this.finish();
			return true;
		}
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		onConfigurationChanged(getResources().getConfiguration());
		AccessGate app = (AccessGate) getApplication();
		// Shows the device sync code and network name in this layout's labels.
		app.showDeviceInfo((TextView) findViewById(ViewIds.deviceSyncCode), (TextView) findViewById(ViewIds.deviceSSID));
	}
}
