/*
 * Edits a stage's list of StageScore targets in a table, where each target also carries a label,
 * and returns the list. start passes the list, the stage name and a Stage.ScoreType. onCreate
 * turns the type into the fixedScoring flag and calls addTargetRow for each target, and the row
 * listeners update the StageScore objects in place. onAddTargetClick collects candidate targets by
 * label from AppState.currentMatch and hands the chosen one to addTarget. confirmDeleteTarget
 * removes or marks targets and keeps the table rows, which follow one header row, aligned with
 * list positions. Back and home both return the list through finishWithResult.
 */
package com.alvatec.ixvolia;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.ActionBar;

import app.util.NumberFormatter;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import app.base.AccessGate;
import app.base.Dialogs;
import app.base.AppState;

import app.model.Match;
import app.model.Stage;
import app.model.StageScore;


public class ActivityModifyTargets2 extends AppCompatActivity {
    public Stage.ScoreType scoringType;
    public String stageName;
    public TableLayout targetTable;
    public ArrayList<StageScore> targets;
    /**
     * True only for ScoreType_Fixed; in that case penalties are locked to the scoring count.
     */
    public boolean fixedScoring;

    public static void start(Activity activity, ArrayList<StageScore> targets, String stageName, Stage.ScoreType scoringType) {
        Intent intent = new Intent(activity, ActivityModifyTargets2.class);
        intent.putExtra("stageName", stageName);
        intent.putExtra("scoringType", scoringType);
        intent.putExtra("targets", targets);
        activity.startActivityForResult(intent, 31);
    }

    /**
     * Builds a row for target, appends it after the existing rows and returns it. Every listener
     * captures the target object itself rather than a position, so later renumbering leaves them
     * pointing at the right target.
     */
    public LinearLayout addTargetRow(final StageScore target, int idx) {
        LinearLayout entry = (LinearLayout)getLayoutInflater().inflate(R.layout.edit_targets_item2, null);
        entry.setTag(target);
        // White is set explicitly so that confirmDeleteTarget can switch between the two colours.
        entry.setBackgroundColor(target.scored ? AccessGate.deletedColor : Color.WHITE);

        TextView nameTV = (TextView)entry.getChildAt(0);
        nameTV.setText(getString(R.string.targets_edit_name_row, Integer.toString(target.count)));
        nameTV.setOnLongClickListener(new View.OnLongClickListener(){
            @Override
            public boolean onLongClick(View v) {
                confirmDeleteTarget(target);
                return true;
            }
        });
        TextView stageTV = (TextView)entry.getChildAt(1);
        // A blank label is shown as Unknown.
        stageTV.setText(StringUtils.isBlank(target.label) ? "Unknown" : target.label);

        final Button scoringButton = (Button)entry.getChildAt(2);
        final Button penaltyButton = (Button)entry.getChildAt(3);

        // The fifth child is a delete control that opens the same confirmation as a long press on
        // the name.
        View delButton = entry.getChildAt(4);
        delButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDeleteTarget(target);
            }
        });

        scoringButton.setText(Integer.toString(target.scoringType));
        // A click adds one to scoringType. Under fixed scoring, penalties are copied from it, so a
        // scoring count of 2 gives penalties of 2.
        scoringButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                target.scoringType++;
                scoringButton.setText(Integer.toString(target.scoringType));
                if (fixedScoring) {
                    penaltyButton.setText(scoringButton.getText()); // Fixed scoring: penalties mirror the scoring count
                    target.penalties = NumberFormatter.parseIntOrDefault(penaltyButton.getText().toString(), 0);
                }
            }
        });
        // A long press resets scoringType to 0, and penalties as well under fixed scoring.
        // Returning true consumes the press.
        scoringButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                target.scoringType = 0;
                scoringButton.setText(Integer.toString(target.scoringType));

                if (fixedScoring) {
                    penaltyButton.setText(scoringButton.getText()); // Fixed scoring: penalties mirror the scoring count
                    target.penalties = Integer.parseInt(penaltyButton.getText().toString());
                }

                return true;
            }
        });

        penaltyButton.setText(Integer.toString(target.penalties));
        // Without fixed scoring, penalties count on their own: a click adds one and a long press
        // resets to 0.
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

        // Under fixed scoring the penalty button is disabled, and penalties are overwritten from
        // scoringType when the row is built.
        if (fixedScoring) {
            penaltyButton.setText(scoringButton.getText()); // Fixed scoring: penalties mirror the scoring count
            target.penalties = NumberFormatter.parseIntOrDefault(penaltyButton.getText().toString(), 0);
            penaltyButton.setEnabled(false);
        }

        targetTable.addView(entry);
        return entry;
    }

    /**
     * Appends a new StageScore built from the chosen one and numbers it one past the last target's
     * count, or 1 when the list is empty. For example, counts 1, 2, 4 lead to 5.
     */
    public void addTarget(StageScore targetDesc) {
        StageScore target = new StageScore(targetDesc);
        if (targets.isEmpty()) {
            target.count = 1;
        } else {
            target.count = targets.get(targets.size() - 1).count + 1;
        }

        targets.add(target);
        LinearLayout row = addTargetRow(target, targets.size()-1);
        // Requests focus on the new row's label view.
        row.getChildAt(1).requestFocus();
    }

    /**
     * Shows a non-cancelable confirmation. On yes it finds the target by indexOf, and table child
     * position+1 is that target's row.
     */
    public void confirmDeleteTarget(final StageScore target) {
        androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(this)
                .setMessage(getString(target.scored ? R.string.targets_edit_undelete : R.string.targets_edit_delete, target.count)).setCancelable(false)
                .setPositiveButton(R.string.dialogs_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int position = targets.indexOf(target);
                        // In match creation mode the target and its row are removed. Then each
                        // remaining target is renumbered 1..n, and its name text is redrawn to
                        // match.
                        if (AppState.isMatchCreationMode(AppState.currentMatch.id)) {
                            targets.remove(position);
                            // Table row 0 is the header
                            targetTable.removeViewAt(position + 1);
                            for (int i=0; i < targets.size(); i++) {
                                StageScore t = targets.get(i);
                                t.count = i+1;
                                LinearLayout row = ((LinearLayout)targetTable.getChildAt(i + 1));
                                ((TextView)row.getChildAt(0)).setText(getString(R.string.targets_edit_name_row, Integer.toString(t.count)));
                            }
                        } else {
                            // Outside creation mode the target stays in the list, and only its
                            // scored flag and row colour flip.
                            target.scored = !target.scored;
                            targetTable.getChildAt(position + 1).setBackgroundColor(target.scored ? AccessGate.deletedColor : Color.WHITE);
                        }
                    }
                })
                .setNegativeButton(R.string.dialogs_cancel, null)
                .create();
        dialog.show();
    }

    /**
     * Returns the edited targets list with RESULT_OK and closes; both back and home use it.
     */
    public void finishWithResult() {
        Intent ret = new Intent();
        ret.putExtra("targets", targets);
        setResult(Activity.RESULT_OK, ret);
        finish();
    }

    /**
     * Gathers the targets the user can add, keyed by label in insertion order. A repeated label
     * keeps its first place but holds the last object put under it.
     */
    public void onAddTargetClick(View addButton) {
        Match currentMatch = AppState.currentMatch;
        final LinkedHashMap<String, StageScore> labelStages = new LinkedHashMap<String, StageScore>();
        for (StageScore stage : currentMatch.customTargets) {
            labelStages.put(stage.label, stage);
        }

        // The last target in this stage is also offered when currentMatch.findStageScore finds
        // nothing under its label, so a label that exists only here can be added again.
        if (!targets.isEmpty()) {
            StageScore lastTarget = targets.get(targets.size() - 1);
            if (currentMatch.findStageScore(lastTarget.label) == null) {
                labelStages.put(lastTarget.label, lastTarget);
            }
        }

        // With exactly one candidate, that target is added directly; any other count, including
        // zero, opens the radio dialog.
        if (labelStages.size() == 1) {
            addTarget(labelStages.values().iterator().next());
            return;
        }

        Dialogs.createRadioDialog(this,
                R.string.targets_edit_match_targets, new ArrayList<String>(labelStages.keySet()), null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The chosen radio button's text is the label used to look up the target.
                        addTarget(labelStages.get(((RadioButton)v).getText().toString()));
                    }
                }
        ).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_targets2);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // When access is blocked, setup stops after the layout, so targetTable and targets stay
        // unset.
        if (AccessGate.isBlocked(getApplication())) {
            return;
        }

        Intent intent = getIntent();
        stageName = intent.getStringExtra("stageName");
        scoringType = (Stage.ScoreType)intent.getSerializableExtra("scoringType");
        // A missing scoringType extra leaves fixedScoring false.
        fixedScoring = scoringType == Stage.ScoreType.ScoreType_Fixed;
        targets = (ArrayList<StageScore>)intent.getSerializableExtra("targets");
        // The list and the stage name are required; otherwise the screen closes.
        if (targets == null || stageName == null) {
            finish();
            return;
        }

        ActionBar ab = getSupportActionBar();
        ab.setTitle(R.string.targets_edit_title);
        ab.setSubtitle(stageName);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);

        targetTable = (TableLayout) findViewById(R.id.list);
        TableRow headerRow = (TableRow) findViewById(R.id.header);
        headerRow.setTag("sticky-nonconstant-hastransparancy");
        for (int i = 0; i < targets.size(); i++) {
            // Rows are appended in list order after the header, so table child i+1 matches targets
            // entry i.
            addTargetRow(targets.get(i), 0);
        }

        onConfigurationChanged(getResources().getConfiguration());
        // Keeps the keyboard hidden on entry and resizes the window when the keyboard opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back returns the edits instead of cancelling.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithResult();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                finishWithResult();
                return true;
        }

        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the configuration and refreshes the device labels whenever the screen returns.
        // The application must be an AccessGate for the cast.
        onConfigurationChanged(getResources().getConfiguration());
        ((AccessGate)getApplication()).showDeviceInfo((TextView)findViewById(R.id.deviceSyncCode), (TextView)findViewById(R.id.deviceSSID));
    }

}
