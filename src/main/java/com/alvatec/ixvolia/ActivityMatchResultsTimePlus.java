/*
 * Shows results for the match or a stage and writes them out as a report. initPage reads the
 * index, review flag, combined flag, division and combined divisions from the intent, and the
 * index picks the page name and the title. writeReport chooses ResultsHtml or ResultsReport from
 * the match type and the stage's score type, and passes them the same values. The menu's stage
 * list changes the index and refreshes the page.
 */
package com.alvatec.ixvolia;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;

import app.base.BaseResultsActivity;
import app.base.DeviceInfo;
import app.base.Dialogs;
import app.base.AppState;
import app.base.StageListAdapter;
import app.model.Match;
import app.model.Stage;
import app.res.DrawableIds;
import report.ResultsHtml;
import report.ResultsReport;

public class ActivityMatchResultsTimePlus extends BaseResultsActivity {

	@Override
	public void initPage() {
		Intent intent = getIntent();
		index = intent.getIntExtra("index", -1);
		// The _reviewResults extra defaults to false and is handed unchanged to whichever writer
		// is used.
		reviewResults = intent.getBooleanExtra("_reviewResults", false);
		combined = intent.getBooleanExtra("combined", false);
		division = intent.getStringExtra("division");
		ArrayList<String> combinedList = intent.getStringArrayListExtra("combinedDivisions");
		combinedDivisions = combinedList == null ? new LinkedHashSet<String>() : new LinkedHashSet<>(combinedList);
		pageName = pageNameFor(index);
	}

	@Override
	public void writeReport(File saveFileName) throws IOException {
		ArrayList<Stage> stages = match.getStages();
		if (stages.isEmpty()) return;
		// The English locale keeps the timestamp text independent of the device language.
		String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm Z", Locale.ENGLISH).format(new Date());
		Match m = match;
		// ICORE matches use ResultsHtml only for an IcoreSteel stage, so index -1 and other stages
		// go to ResultsReport. Steel Challenge always uses ResultsHtml, and every other type uses
		// ResultsReport.
		if (m.type == Match.MatchType.ICORE) {
			// index > -1 is tested first, so match-level indices never reach stages.get.
			if (index > -1 && stages.get(index).scoreType == Stage.ScoreType.ScoreType_IcoreSteel) {
				ResultsHtml.writeEntryFile(saveFileName, match, index, combined, division, combinedDivisions, reviewResults, DeviceInfo.reportHeader, timestamp);
			} else {
				ResultsReport.writeReportFile(match, index, combined, division, combinedDivisions, saveFileName, reviewResults, DeviceInfo.reportHeader, timestamp);
			}
		} else if (m.type == Match.MatchType.Steel_Challenge) {
			ResultsHtml.writeEntryFile(saveFileName, m, index, combined, division, combinedDivisions, reviewResults, DeviceInfo.reportHeader, timestamp);
		} else {
			ResultsReport.writeReportFile(m, index, combined, division, combinedDivisions, saveFileName, reviewResults, DeviceInfo.reportHeader, timestamp);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The stage list button appears only for index -1 and above, that is for match and stage
		// results.
		if (index >= -1) {
			MenuItem list = menu.add(R.string.shooter_list_stages);
			list.setIcon(DrawableIds.ic_view_list);
			list.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			list.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					final Match match = AppState.currentMatch;
					final boolean combined = !"Review".equals(division);
					Dialogs.showListDialog(
						ActivityMatchResultsTimePlus.this,
						-1,
						new StageListAdapter(ActivityMatchResultsTimePlus.this, match, index, combined),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Unless the division is Review, row 0 maps to index -1, so row 3
								// selects stage 2; for Review, rows map directly.
								index = combined ? which - 1 : which;
								getSupportActionBar().setTitle(ActivityMatchResultsTimePlus.this.getPageTitle());
								refresh();
							}
						});
					return true;
				}
			});
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public String getPageTitle() {
		return titleFor(index);
	}
}
