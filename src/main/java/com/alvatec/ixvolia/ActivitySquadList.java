package com.alvatec.ixvolia;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import app.base.BaseResultsActivity;
import app.base.MatchStore;

import report.HtmlReport;

import res.R;

import app.util.IoUtils;

public class ActivitySquadList extends BaseResultsActivity {

	@Override
	public void setDefaultFileName() {
		defaultFileName = "SquadList.html" ;
	}
	
	@Override
	public void writeToFile (File file) throws IOException {
		 FileWriter writer = null ;
		 // The writer is closed whether or not writing the report throws, and an IOException still
		 // reaches the caller.
		 try {
			 writer = new FileWriter (file) ;
			 HtmlReport.writeSquadList  (writer,MatchStore.currentMatch)  ;
		 }
		 finally {
			 IoUtils.closeQuietly (writer) ;
		 }		
	}

	@Override
	public String getReportTitle() {
		return getString (R.string.shooter_list_squads) ;
	}
}
