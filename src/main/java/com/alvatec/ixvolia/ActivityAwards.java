/*
 * Serves the awards page of the results screens. initPage records the page name and the intent's
 * index, and writeReport renders the current match's awards into the given file, choosing the
 * report writer by match type.
 */
package com.alvatec.ixvolia;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.base.BaseResultsActivity;
import app.base.DeviceInfo;
import app.base.AppState;

import app.model.Match;


import app.util.IoUtils;

import report.ReportWriter;
import report.ResultsReport;

public class ActivityAwards extends BaseResultsActivity {
	@Override
	public void initPage() {
		index = getIntent().getIntExtra("index", -6);
		pageName = "Awards.html";
	}

	@Override
	public void writeReport(File file) throws IOException {
		Match match = AppState.currentMatch;
		// The timestamp carries minutes and the zone offset, and is formatted in English so the
		// text does not depend on the device locale.
		String date = new SimpleDateFormat("yyyy-MM-dd HH:mm Z", Locale.ENGLISH).format(new Date());
		String deviceInfo = DeviceInfo.reportHeader;
		FileWriter writer = null;
		try {
			writer = new FileWriter(file);
			Match.MatchType type = match.type;
			// Only USPSA pistol and IDPA matches get content; for any other type the file is still
			// created but left empty.
			if (type == Match.MatchType.USPSA_Pistol) {
				ReportWriter.writeAwards(writer, match, AppState.storage, deviceInfo, date);
			} else if (type == Match.MatchType.IDPA) {
				ResultsReport.writeAwards(writer, match, AppState.storage, deviceInfo, date);
			}
		} finally {
			// Runs even when writing throws, so the file handle is released before the exception
			// propagates.
			IoUtils.closeQuietly(writer);
		}
	}

	@Override
	public String getPageTitle() {
		return getString(R.string.results_list_title_awards);
	}
}
