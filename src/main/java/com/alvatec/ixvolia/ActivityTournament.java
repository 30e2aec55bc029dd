/*
 * Builds the results page for a tournament or match series from the current match. initPage reads
 * the report options from the launching intent into inherited fields, and writeReport then uses
 * them to write the report for the related matches into the given folder.
 */
package com.alvatec.ixvolia;

import android.content.Intent;

import app.base.BaseResultsActivity;
import app.base.DeviceInfo;
import app.base.AppState;

import app.model.Match;


import report.ResultsReport2;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;

/**
 * Shows the results of a tournament/match series
 */
public class ActivityTournament extends BaseResultsActivity {
    @Override
    public String getPageTitle() {
        // The "byIpscGT" grouping is titled as a tournament; any other grouping is titled as a
        // match series.
        return "byIpscGT".equals(AppState.currentMatch.getGroupBy()) ? getString(R.string.results_list_title_tournament)
                : getString(R.string.results_list_match_series);
    }

    @Override
    public void initPage() {
        final Intent i = getIntent();
        // -1 is used when no index extra was passed.
        index = i.getIntExtra("index", -1);
        combined = i.getBooleanExtra("combined", false);
        division = i.getStringExtra("division");

        ArrayList<String> combinedDivisions = i.getStringArrayListExtra("combinedDivisions");
        // A missing list becomes an empty set; the LinkedHashSet drops duplicate divisions and
        // keeps their original order.
        this.combinedDivisions = (combinedDivisions == null) ? new LinkedHashSet<String>()
                : new LinkedHashSet<>(combinedDivisions);

        pageName = "Tournament.html";
    }

    @Override
    public void writeReport(File outputFolder) throws IOException {
        // Mixed matches load their member matches from storage; other types use the combined
        // matches of the current match.
        ArrayList<Match> matches = AppState.currentMatch.type == Match.MatchType.Mixed
                ? AppState.currentMatch.loadMixedMatches(AppState.storage)
                : AppState.currentMatch.getCombinedMatches();

        // With no matches, no report file is written.
        if (!matches.isEmpty()) {
            // The timestamp in the report header includes the time-zone offset and uses English
            // formatting; with no division extra, every name from the match is reported.
            String dateString = new SimpleDateFormat("yyyy-MM-dd HH:mm Z", Locale.ENGLISH).format(new Date());
            ResultsReport2.writeReportFile(outputFolder, AppState.currentMatch, matches,
                    AppState.storage, index, combined, combinedDivisions, (division == null) ? AppState.currentMatch.getNames()
                            : Collections.singleton(division), DeviceInfo.reportHeader, dateString);
        }
    }
}
