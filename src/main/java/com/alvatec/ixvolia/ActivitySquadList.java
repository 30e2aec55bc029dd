/*
 * Renders the current match's squad list into SquadList.html for the shared results screen.
 */
package com.alvatec.ixvolia;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import app.base.BaseResultsActivity;
import app.base.AppState;

import report.HtmlReport;


import app.util.IoUtils;

public class ActivitySquadList extends BaseResultsActivity {

	@Override
	public void initPage() {
		pageName = "SquadList.html" ;
	}
	
	@Override
	public void writeReport (File file) throws IOException {
		 FileWriter writer = null ;
		 try {
			 writer = new FileWriter (file) ;
			 HtmlReport.writeSquadList  (writer,AppState.currentMatch)  ;
		 }
		 finally {
			 // Runs on success and on failure alike, so the file is released even when writing the
			 // report throws.
			 IoUtils.closeQuietly (writer) ;
		 }		
	}

	@Override
	public String getPageTitle() {
		return getString (R.string.shooter_list_squads) ;
	}
}
