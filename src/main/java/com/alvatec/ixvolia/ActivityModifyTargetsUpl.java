/*
 * Lets the user edit a stage's targets, which the caller hands in, and then returns the edited
 * list. start puts the stage name and the StageScore list into the intent, and onCreate reads them
 * back and binds TargetsAdapter to that list. Row taps, the delete dialog and the add button all
 * change the shared targets list in place and then call notifyDataSetChanged. Leaving by the back
 * key or the home button puts that list into the result with RESULT_OK.
 */
package com.alvatec.ixvolia;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

import app.base.AccessGate;
import app.base.AppState;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.res.ViewIds;

import app.model.StageScore;

/**
 * Activity to edit the targets of a stage.
 * Targets can be added and deleted, and the number of points of each target can be edited.
 */
public class ActivityModifyTargetsUpl extends AppCompatActivity {
	/**
	 * Shown as the bar subtitle; onCreate closes the screen if the intent lacks it.
	 */
	public String stageName;
	/**
	 * The list being edited: every adapter row and handler reads and changes this one list, and it
	 * is what goes back to the caller as the result.
	 */
	public ArrayList<StageScore> targets;
	public ListView listView;

	/**
	 * The caller receives the edited list in its onActivityResult, under request code 31, in the
	 * "targets" extra.
	 */
	public static void start(Activity activity, ArrayList<StageScore> targets, String name) {
		Intent intent = new Intent(activity, ActivityModifyTargetsUpl.class);
		intent.putExtra("stageName", name);
		intent.putExtra("targets", targets);
		activity.startActivityForResult(intent, 31);
	}

	/**
	 * Builds one row per target, inflating a new view on each call without reusing convertView;
	 * the position doubles as the item id.
	 */
	public class TargetsAdapter extends BaseAdapter {
		public Object getItem(int position) { return targets.get(position); }

		public long getItemId(int position) { return position; }

		public int getCount() { return targets.size(); }

		public View getView(int position, View convertView, ViewGroup parent) {
			final StageScore target = targets.get(position);
			LinearLayout ll = (LinearLayout)getLayoutInflater().inflate(R.layout.edit_targets_item_upl, null);
			// A target that has been scored out is drawn in the deleted color, so it stays in the
			// list but looks dimmed.
			if (target.scored) ll.setBackgroundColor(AccessGate.deletedColor);

			TextView label = (TextView)ll.getChildAt(0);
			// The row text comes from count, so renumbering after a delete shows as soon as the
			// list is refreshed.
			label.setText(getString(R.string.targets_edit_name_row, Integer.toString(target.count)));
			// A long press on the label opens the delete or undelete dialog for this row.
			label.setOnLongClickListener(new View.OnLongClickListener() {
					public boolean onLongClick(View v) {
						confirmDeleteTarget(position);
						return true;
					}
				});

			final Button hits = (Button)ll.getChildAt(1);
			hits.setText(Integer.toString(target.scoringType));
			// Each tap raises scoringType by one and rewrites the button text; a long press sets
			// it back to 0.
			hits.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						target.scoringType ++;
						hits.setText(Integer.toString(target.scoringType));
					}
				});
			hits.setOnLongClickListener(new View.OnLongClickListener() {
					public boolean onLongClick(View v) {
						target.scoringType = 0;
						hits.setText(Integer.toString(target.scoringType));
						return true;
					}
				});
			return ll;
		}
	}

	/**
	 * The message depends on scored, so a target that is already scored out is offered for
	 * undelete. In match creation mode, yes removes the target outright; otherwise it only toggles
	 * the scored flag.
	 */
	public void confirmDeleteTarget(final int index) {
		final StageScore target = targets.get(index);
		new AlertDialog.Builder(this)
			.setMessage(getString(target.scored ?
								  R.string.targets_edit_undelete : R.string.targets_edit_delete, target.count))
			.setCancelable(true)
			.setPositiveButton(R.string.dialogs_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (AppState.isMatchCreationMode(AppState.currentMatch.id)) {
							// Example: deleting index 1 from targets counted 1, 2, 3 leaves two
							// targets, renumbered 1 and 2.
							targets.remove(index);
							int c = 0;
							// renumber the remaining targets starting at 1
							for (StageScore t : targets)
								t.count = ++c;
						} else {
							// remove targets from scoring and dim it out.  Can undo if user tapped
							// this by accident.
							target.scored = !target.scored;
						}
						// refresh view
						((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
					}
				})
			.setNegativeButton(R.string.dialogs_cancel, null)
			.create()
			.show();
	}

	/**
	 * The new target takes the next count and copies the last target's scoringType. For example, a
	 * last target with count 5 and scoringType 3 gives count 6 and scoringType 3. An empty list
	 * starts at count 1 with scoringType 2.
	 */
	public void onAddTargetClick(View v) {
		StageScore target = new StageScore();
		if (targets.isEmpty()) {
			target.count = 1;
			target.scoringType = 2;
		} else {
			final StageScore lt = targets.get(targets.size()-1);
			target.count = lt.count + 1;
			target.scoringType = lt.scoringType;
		}
		// label is set from the same string resource that the row uses for display.
		target.label = getString(R.string.targets_edit_name_row, Integer.toString(target.count));
		targets.add(target);
		((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.modify_targets_upl);

		Toolbar toolbar = findViewById(ViewIds.toolbar);
		setSupportActionBar(toolbar);

		// When the app is blocked, setup stops here, and listView and the bar title stay unset.
		if (AccessGate.isBlocked(getApplication()))
			return;

		Intent intent = getIntent();
		stageName = intent.getStringExtra("stageName");
		targets = (ArrayList<StageScore>)intent.getSerializableExtra("targets");
		// Without both extras there is nothing to edit, so the screen closes at once.
		if (targets == null || stageName == null) {
			finish();
			return;
		}

		listView = findViewById(ViewIds.list);
		listView.setAdapter(new TargetsAdapter());

		ActionBar appBar = getSupportActionBar();
		appBar.setTitle(R.string.targets_edit_title);
		appBar.setSubtitle(stageName);
		appBar.setDisplayHomeAsUpEnabled(true);
		appBar.setHomeButtonEnabled(true);

		// Applies the current configuration as if it had just changed; onResume does the same.
		onConfigurationChanged(getResources().getConfiguration());
	}

	/**
	 * Back returns the list just as the home button does, so edits are kept whichever way the user
	 * leaves.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent data = new Intent();
			data.putExtra("targets", targets);
			setResult(RESULT_OK, data);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Intent data = new Intent();
			data.putExtra("targets", targets);
			setResult(RESULT_OK, data);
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
