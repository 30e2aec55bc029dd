/*
 * Shows match or stage results in the web view and writes them out as a report. initPage reads the
 * index, division, combined flag, combined divisions and available flag from the launching intent,
 * and the index selects both the page name and the title. writeReport may embed the stage image
 * and passes these values to ReportWriter. The menu's stage list changes the index, then updates
 * the title and refreshes the page.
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
import app.image.BitmapUtils;
import app.model.Match;
import app.model.Stage;
import app.res.DrawableIds;
import app.util.Compression;
import app.util.FileUtils;
import report.ReportWriter;

public class ActivityMatchResults extends BaseResultsActivity {

	@Override
	public void initPage() {
		Intent intent = getIntent();
		// -1 is used when the extra is missing; values of 0 or more name a stage.
		index = intent.getIntExtra("index", -1);
		division = intent.getStringExtra("division");
		combined = intent.getBooleanExtra("combined", false);
		ArrayList<String> combinedList = intent.getStringArrayListExtra("combinedDivisions");
		// A missing list becomes an empty set; the linked set keeps the given order and drops
		// duplicates.
		combinedDivisions = combinedList == null ? new LinkedHashSet<String>() : new LinkedHashSet<>(combinedList);
		available = intent.getBooleanExtra("available", false);
		pageName = pageNameFor(index);
	}

	@Override
	public void writeReport(File saveFileName) throws IOException {
		ArrayList<Stage> stages = match.getStages();
		if (stages.isEmpty()) return;
		// The English locale keeps the timestamp text independent of the device language.
		String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm Z", Locale.ENGLISH).format(new Date());
		Stage stage = null;
		// Only a valid stage index yields a stage; negative indices leave stage null, so no image
		// is embedded.
		if (index >= 0 && index < stages.size()) {
			stage = stages.get(index);
		}
		String imageData = null;
		// Embeds the stage image only when the file exists. PDF reports are rendered at 700 by 600
		// if defaultInstance is set. Image files are base64-encoded directly.
		if (stage != null && stage.hasNonPdfReport()) {
			File binaryFile = AppState.storage.resolveFile(match.id, stage.getReportName());
			if (binaryFile.exists()) {
				// For a PDF, if format returns null, imageData stays null and the report is
				// written without an image.
				if (stage.hasPdfReport()) {
					if (BitmapUtils.defaultInstance != null) {
						String data = BitmapUtils.defaultInstance.format(binaryFile, 700, 600);
						if (data != null) {
							imageData = "data:image/jpg;base64," + data;
						}
					}
				} else if (FileUtils.isValidImage(binaryFile.getAbsolutePath())) {
					imageData = "data:image/jpg;base64," + Compression.encodeFileBase64(binaryFile.getAbsolutePath());
				}
			}
		}
		// division != null is passed as its own flag. When combined, any division except "Review"
		// is sent as "Combined": combined with a null division sends "Combined", while Review
		// stays "Review".
		ReportWriter.writeReport(
			saveFileName,
			match,
			division != null,
			index,
			combined && !"Review".equals(division) ? "Combined" : division,
			combinedDivisions,
			available,
			imageData,
			DeviceInfo.reportHeader,
			timestamp);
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
					// Unless the division is Review, the click maps row 0 to index -1, so picking
					// row 3 selects stage 2. For Review, rows map straight to stage indexes.
					final boolean combined = !"Review".equals(division);
					Dialogs.showListDialog(
						ActivityMatchResults.this,
						-1,
						new StageListAdapter(ActivityMatchResults.this, match, index, combined),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								index = combined ? which - 1 : which;
								// The title is recomputed from the new index before the page
								// reloads.
								getSupportActionBar().setTitle(ActivityMatchResults.this.getPageTitle());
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
