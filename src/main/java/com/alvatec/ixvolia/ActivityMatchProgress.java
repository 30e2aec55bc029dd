/*
 * Shows the match progress page in the web view, lets the page's script open a squad, and starts a
 * device sync from the menu. initPage sets the page, exposes this activity to the script as
 * "JSInterface" and registers a receiver for local "sync" broadcasts, which onDestroy unregisters.
 * The match field is replaced and the page redrawn both when a sync saves a match and on every
 * resume. writeReport builds an HTML report from the current match and the squads read back from
 * its stored match info.
 */
package com.alvatec.ixvolia;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.alvatec.ixvolia.sync.DeviceSyncService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import app.base.AccessGate;
import app.base.BaseResultsActivity;
import app.base.AppState;
import app.base.SyncResultReceiver;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.model.Match;
import app.model.NetworkAddress;
import app.model.ScheduleParser;
import app.model.Squad;
import app.model.StorageException;
import app.net.DeviceFinder;
import app.net.NetworkHelper;
import app.res.DrawableIds;
import app.util.ActivityHelper;
import report.HtmlReport;

public class ActivityMatchProgress extends BaseResultsActivity {

	/**
	 * Reads the stored info for the match and flattens it into squads keyed by integer. A
	 * StorageException gives an empty map, so callers get no squads rather than an error.
	 */
	public static TreeMap<Integer, Squad> parseSquads(Match match) {
		try {
			Map<String, Object> csv = AppState.readMatchInfo(match.id);
			return ScheduleParser.flattenSquads(csv);
		} catch (StorageException e) {
			return new TreeMap<>();
		}
	}

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public void initPage() {
		pageName = "MatchProgress.html";

		// Script must be on for the page to call openSquad through the interface added next; only
		// methods marked JavascriptInterface are reachable from the page.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(this, "JSInterface");

		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setAllowFileAccessFromFileURLs(true);

		// The receiver is kept in a field so onDestroy can unregister the same instance that is
		// registered below.
		syncReceiver = new SyncResultReceiver(this) {

			@Override
			public void onMatchSaved(Match match) {
				// Takes the match delivered by the sync and redraws the page with it.
				ActivityMatchProgress.this.match = match;
				ActivityMatchProgress.this.refresh();
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, new IntentFilter("sync"));

	}

	public SyncResultReceiver syncReceiver;

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
		super.onDestroy();
	}

	@Override
	public void writeReport(File saveFileName) throws IOException {
		Match match = AppState.currentMatch;
		// A match with no stages writes nothing.
		if (match.getStages().isEmpty()) return;
		HtmlReport.writeFile(saveFileName, match, parseSquads(match));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuItem sync = menu.add(R.string.scores_squad_list_sync);
		sync.setIcon(DrawableIds.ic_sync);
		sync.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		sync.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Requests fine location; the answer is routed through onRequestPermissionsResult
				// to ActivityHelper.
				ActivityHelper.requestPermissions(ActivityMatchProgress.this, Manifest.permission.ACCESS_FINE_LOCATION);
				// The device id is passed to the finder as a pattern, together with the current
				// match id.
				String regex = NetworkHelper.getDeviceId(ActivityMatchProgress.this);
				ArrayList<NetworkAddress> nearby = DeviceFinder.findDevices(AppState.currentMatch.id, regex);
				// Any found device starts the sync service against those addresses and shows the
				// progress view; an empty result opens the manual sync screen instead.
				if (!nearby.isEmpty()) {
					progressView.setVisibility(View.VISIBLE);
					DeviceSyncService.startDeviceSync(ActivityMatchProgress.this, nearby);
				} else {
					startActivity(new Intent(ActivityMatchProgress.this, ActivityManualDeviceSync2.class));
				}
				return true;
			}
		});
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		ActivityHelper.handlePermissionResult(this, requestCode, permissions, grantResults);
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads from AppState on each resume so the page shows whatever match is current.
		match = AppState.currentMatch;
		refresh();
	}

	@JavascriptInterface
	public void openSquad(int indexSquad, int indexStage) {
		// In select mode a tap returns to the caller with result code 11 and finishes. Squad 3
		// gives a shooterQuery of "squad3", a number of -1 sends the result with no query, and a
		// null squad does nothing.
		if (((AccessGate)getApplication()).isSelectMode()) {
			Squad squad = match.getSquad(indexSquad);
			if (squad != null) {
				Intent data = new Intent();
				if (squad.number != -1) {
					data.putExtra("shooterQuery", "squad" + squad.number);
				}
				setResult(11, data);
				finish();
			}
		} else {
			// Otherwise opens the shooter list for the tapped squad and stage, waiting for a
			// result.
			Intent intent = new Intent(this, ActivityScoresShootersList.class);
			intent.putExtra("indexStage", indexStage);
			intent.putExtra("indexSquad", indexSquad);
			intent.putExtra("roID", "SKIP");
			startActivityForResult(intent, 0);
		}
	}

	@Override
	public String getPageTitle() {
		return getString(R.string.results_list_match_progress);
	}
}
