/*
 * Lists the kinds of results that can be opened for one index: the match, a stage, classes,
 * categories or teams. onCreate titles the screen from the index, builds the entries (combined, by
 * division, review, or one per name) and inflates a text row for each. Tapping a row passes its
 * entry to ResultsListItems.open. onResume reapplies the current configuration and shows device
 * info from the application.
 */
package com.alvatec.ixvolia;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

import app.base.AccessGate;
import app.base.AppState;
import app.model.Match;
import app.model.Stage;
import app.res.ViewIds;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class ActivityMatchResultsTypeList extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list2);

		Toolbar toolbar = (Toolbar) findViewById(ViewIds.toolbar);
		setSupportActionBar(toolbar);

		// When access is blocked, the screen keeps only its toolbar and builds no list.
		if (AccessGate.isBlocked(getApplication())) {
			return;
		}

		// Negative indices: -1 match, -2 class, -3 category, -5 team
		Intent intent = getIntent();
		int index = intent.getIntExtra("index", -1);
		boolean isClassification = index == -2;
		boolean isCategory = index == -3;

		Match match = AppState.currentMatch;

		// Indices not handled below, such as -4, keep this match title.
		String title = getString(R.string.results_list_title_match);
		if (index == -1) {
			title = getString(R.string.results_list_title_match);
		} else if (isClassification) {
			title = getString(R.string.results_list_title_class);
		} else if (isCategory) {
			title = getString(R.string.results_list_title_category);
		} else if (index == -5) {
			title = getString(R.string.results_list_title_team);
		} else if (index > -1) {
			ArrayList<Stage> stages = match.getStages();
			// An index past the last stage closes the screen; for example index 5 with 5 stages.
			if (stages.size() <= index) {
				finish();
				return;
			}
			title = getString(R.string.results_list_title_stage_name, stages.get(index).name);
		}

		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(title);
		actionBar.setSubtitle(match.name);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		ArrayList<String> divisions = new ArrayList<>();
		// Names are collected only for class and category views; getNames is given true for
		// categories and false for classes.
		if (isClassification || isCategory) {
			divisions.addAll(match.getNames(isCategory));
		}

		ArrayList<ResultsListItems.Item> items = new ArrayList<>();
		if (index >= -1) {
			items.add(new ResultsListItems.Item(index, true, getString(R.string.results_list_type_combined)));

			String sorting = match.getGroupBy();
			// The by-division entry is left out only for Mixed matches grouped by
			// "byNameNoDivison" or "byMemberNumNoDivision"; every other match gets it.
			if (match.type != Match.MatchType.Mixed || (!("byNameNoDivison".equals(sorting) || "byMemberNumNoDivision".equals(sorting)))) {
				items.add(new ResultsListItems.Item(index, false, getString(R.string.results_list_type_by_division)));
			}
			// USPSA Pistol stages, except chrono stages, also get a Review entry whose division is
			// "Review".
			if (index > -1 && match.type == Match.MatchType.USPSA_Pistol) {
				Stage stg = match.getStages().get(index);
				if (stg.scoreType != Stage.ScoreType.ScoreType_Chrono) {
					items.add(new ResultsListItems.Item(index, true, "Review", getString(R.string.results_list_type_review)));
				}
			}
		} else if (isClassification || isCategory) {
			// Class and category views get a combined-all entry plus one entry per name, using the
			// name as both division and label.
			items.add(new ResultsListItems.Item(index, true, getString(R.string.results_list_type_combined_all)));
			for (String division : divisions) {
				items.add(new ResultsListItems.Item(index, false, division, division));
			}
		} else if (index == -5) {
			items.add(new ResultsListItems.Item(index, true, getString(R.string.results_list_type_combined)));
			items.add(new ResultsListItems.Item(index, false, getString(R.string.results_list_type_by_division)));
		}

		// Each row is inflated without being attached and then added; the final loop variable lets
		// each click listener keep its own entry.
		ViewGroup list = (LinearLayout) findViewById(ViewIds.list);
		for (final ResultsListItems.Item item : items) {
			TextView itemView = (TextView) getLayoutInflater().inflate(R.layout.results_match_item, list, false);
			itemView.setText(item.label);

			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ResultsListItems.open(ActivityMatchResultsTypeList.this, match, item);
				}
			});

			list.addView(itemView);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			finish();
			return true;
		}
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reapplies the current configuration on every resume.
		onConfigurationChanged(getResources().getConfiguration());

		AccessGate gate = (AccessGate) getApplication();
		TextView deviceSyncCode = (TextView) findViewById(ViewIds.deviceSyncCode);
		TextView deviceSSID = (TextView) findViewById(ViewIds.deviceSSID);
		// Fills the sync code and SSID views from the application.
		gate.showDeviceInfo(deviceSyncCode, deviceSSID);
	}
}
