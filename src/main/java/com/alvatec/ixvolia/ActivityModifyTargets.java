/*
 * Lets the user adjust two counters on each StageScore in one stage's list and returns the edited
 * list. start sends the list, the stage name and a fixedTime flag. onCreate reads them and hands
 * the list to TargetAdapter, which builds each row and changes the StageScore objects directly
 * from button clicks. A long press on a row's name opens showDeleteDialog, which either removes
 * and renumbers targets or toggles their scored flag depending on AppState, and then refreshes the
 * list. Back and home both put the list into the result with RESULT_OK and finish.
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

import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.ActionBar;

import java.util.ArrayList;

import app.base.AccessGate;
import app.base.AppState;

import app.model.StageScore;


import app.util.NumberFormatter;

public class ActivityModifyTargets extends AppCompatActivity {
    public ArrayList<StageScore> targets;
    public ListView listView;
    public String stageName;
    public boolean fixedTime;

    /**
     * Adapter over the activity's targets list; the list position doubles as the item id.
     */
    public class TargetAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return targets.size();
        }

        @Override
        public Object getItem(int position) {
            return targets.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final StageScore target = targets.get(position);
            // A new row is inflated on every call, so each row's listeners are bound to the target
            // at its current position.
            LinearLayout entry = (LinearLayout) getLayoutInflater().inflate(R.layout.edit_targets_item, null);
            // A scored target is painted with the deleted colour; this is the same flag that
            // showDeleteDialog toggles.
            if (target.scored) {
                entry.setBackgroundColor(AccessGate.deletedColor);
            }

            TextView nameTV = (TextView)entry.getChildAt(0);
            // Shows the target's count, not its list position.
            nameTV.setText(getString(R.string.targets_edit_name_row, Integer.toString(target.count)));
            nameTV.setOnLongClickListener(new View.OnLongClickListener(){
                @Override
                public boolean onLongClick(View v) {
                    showDeleteDialog(position);
                    return true;
                }
            });

            final Button scoringButton = (Button)entry.getChildAt(1);
            final Button penaltyButton = (Button)entry.getChildAt(2);
            scoringButton.setText(Integer.toString(target.scoringType));
            // A click adds one to scoringType. In fixedTime mode the penalty button's text and the
            // penalties field follow it, so a scoring count of 3 gives 3 penalties.
            scoringButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    target.scoringType++;
                    scoringButton.setText(Integer.toString(target.scoringType));
                    if (fixedTime) {
                        penaltyButton.setText(scoringButton.getText()); // Fixed time: penalties mirror the scoring count
                        target.penalties = NumberFormatter.parseIntOrDefault(penaltyButton.getText().toString(), 0);
                    }
                }
            });
            // A long press resets scoringType to 0, and in fixedTime mode penalties to 0 as well.
            // Returning true consumes the press, so the click listener does not also fire.
            scoringButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    target.scoringType = 0;
                    scoringButton.setText(Integer.toString(target.scoringType));

                    if (fixedTime) {
                        penaltyButton.setText(scoringButton.getText()); // Fixed time: penalties mirror the scoring count
                        target.penalties = Integer.parseInt(penaltyButton.getText().toString());
                    }

                    return true;
                }
            });

            penaltyButton.setText(Integer.toString(target.penalties));
            // Outside fixedTime mode penalties are counted on their own: a click adds one and a
            // long press resets to 0.
            penaltyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    target.penalties++;
                    penaltyButton.setText(Integer.toString(target.penalties));
                }
            });
            penaltyButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    target.penalties = 0;
                    penaltyButton.setText(Integer.toString(target.penalties));
                    return true;
                }
            });

            // In fixedTime mode the penalty button is disabled, and penalties are overwritten from
            // scoringType each time the row is built, so any stored penalty value is replaced.
            if (fixedTime) {
                penaltyButton.setText(scoringButton.getText()); // Fixed time: penalties mirror the scoring count
                target.penalties = NumberFormatter.parseIntOrDefault(penaltyButton.getText().toString(), 0);
                penaltyButton.setEnabled(false);
            }

            return entry;
        }
    }

    /**
     * The result comes back under request code 31 with the targets extra.
     */
    public static void start(Activity activity, ArrayList<StageScore> targets, String stageName, boolean fixedTime) {
        Intent intent = new Intent(activity, ActivityModifyTargets.class);
        intent.putExtra("stageName", stageName);
        intent.putExtra("fixedTime", fixedTime);
        intent.putExtra("targets", targets);
        activity.startActivityForResult(intent, 31);
    }

    /**
     * Builds a non-cancelable confirmation whose text depends on the target's scored flag and
     * shows its count. Only the yes button changes anything.
     */
    public void showDeleteDialog(final int position) {
        final StageScore target = targets.get(position);
        androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(this)
                .setMessage(getString(target.scored ? R.string.targets_edit_undelete : R.string.targets_edit_delete, target.count)).setCancelable(false)
                .setPositiveButton(R.string.dialogs_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // AppState.currentMatch is dereferenced here and must be set while this
                        // screen is open.
                        if (AppState.isMatchCreationMode(AppState.currentMatch.id)) {
                            // In match creation mode the target is really removed, and the
                            // remaining counts are reset to 1..n in list order, so removing the
                            // second of counts 1, 2, 3 leaves 1, 2.
                            targets.remove(position);
                            for (int i=0; i < targets.size(); i++) {
                                StageScore t = targets.get(i);
                                t.count = i+1;
                            }
                        } else {
                            // Outside creation mode the scored flag is flipped, which marks or
                            // unmarks the target while keeping it in the list. In both cases the
                            // adapter is notified afterwards, so every row is rebuilt with its new
                            // count and colour.
                            target.scored = !target.scored;
                        }
                        ((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
                    }
                })
                .setNegativeButton(R.string.dialogs_cancel, null)
                .create();
        dialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.modify_targets);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // When access is blocked, onCreate stops after the layout is shown and no adapter is
        // attached.
        if (AccessGate.isBlocked(getApplication())) {
            return;
        }

        Intent intent = getIntent();
        fixedTime = intent.getBooleanExtra("fixedTime", false);
        stageName = intent.getStringExtra("stageName");
        // The cast is unchecked. The list and the stage name are both required; otherwise the
        // screen closes.
        targets = (ArrayList<StageScore>)intent.getSerializableExtra("targets");
        if (targets == null || stageName == null) {
            finish();
            return;
        }

        listView = (ListView)findViewById(R.id.list);
        // The adapter reads the targets field on each call, so changes to that list appear after
        // notifyDataSetChanged.
        listView.setAdapter(new TargetAdapter());

        ActionBar ab = getSupportActionBar();
        ab.setTitle(R.string.targets_edit_title);
        ab.setSubtitle(stageName);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);

        onConfigurationChanged(getResources().getConfiguration());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            // Back sends the edited list with RESULT_OK instead of cancelling; the home case below
            // does the same.
            Intent ret = new Intent();
            ret.putExtra("targets", targets);
            setResult(Activity.RESULT_OK, ret);
            finish();
            return true;
        }

    	return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
	        case android.R.id.home:
	        	Intent ret = new Intent();
	        	ret.putExtra("targets", targets);
	        	setResult(Activity.RESULT_OK, ret);
	            finish();
	            return true;
		}
		
    	// Other menu items are left unhandled.
    	return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the configuration and refreshes the device labels each time the screen comes
        // forward. The application must be an AccessGate for the cast.
        onConfigurationChanged(getResources().getConfiguration());
        ((AccessGate)getApplication()).showDeviceInfo((TextView)findViewById(R.id.deviceSyncCode), (TextView)findViewById(R.id.deviceSSID));
    }

}
