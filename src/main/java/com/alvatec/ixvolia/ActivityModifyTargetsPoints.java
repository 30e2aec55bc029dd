/*
 * Edits a stage's point targets in a TableLayout. Child 0 is a header, and each later child is a
 * row for one StageScore, in the same order as the targets list. Each row writes its target's
 * label and point value back as the user types. A button opens ActivityModifyTargetDescs for that
 * target, and its result copies the edited items back by index. New targets are copied from the
 * match's custom targets or from the stage's last target and numbered after the last count.
 * Deleting either removes a target with its row or toggles its scored flag, and returnResult hands
 * the list back on back or home.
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.util.NumberFormatter;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import app.base.AccessGate;
import app.base.Dialogs;
import app.base.AppState;
import app.base.TextChangeWatcher;

import app.res.ViewIds;

import app.model.StageScore;

public class ActivityModifyTargetsPoints extends AppCompatActivity {

    public String stageName;
    /**
     * Deserialized working list. Table child i+1 shows targets.get(i), and adding, deleting and
     * result handling all rely on that pairing.
     */
    public ArrayList<StageScore> targets;

    public TableLayout tableLayout;

    public static void launch(Activity context, ArrayList<StageScore> targets, String stageName) {

        Intent i = new Intent(context, ActivityModifyTargetsPoints.class);
        i.putExtra("stageName", stageName);
        i.putExtra("targets", targets);
        context.startActivityForResult(i, 31);

    }

    /**
     * Inflates a row for target and binds its four children by position: index label, name field,
     * points field, description button. It appends the row after the existing rows and returns it
     * so callers can focus a field. The caller must keep targets in the same order, because rows
     * are later found by list index plus one.
     */
    public LinearLayout addTargetRow(final StageScore target) {

        LinearLayout row = (LinearLayout) getLayoutInflater().inflate(R.layout.edit_targets_item_points, null);
        row.setTag(target);

        // Scored targets get deletedColor and all others white, the same two colours
        // promptDeleteTarget paints when toggling.
        row.setBackgroundColor(target.scored ? AccessGate.deletedColor : Color.WHITE);

        TextView lblIndex = (TextView) row.getChildAt(0);
        lblIndex.setText(Integer.toString(target.count));
        lblIndex.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                promptDeleteTarget(target);
                return true;
            }
        });

        EditText txtTargetName = (EditText) row.getChildAt(1);
        // A blank label shows a default name built from the count. The watcher is attached after
        // this setText, so the default is stored in label only if the user edits the field.
        txtTargetName.setText(StringUtils.isBlank(target.label) ? getString(R.string.targets_edit_name_row,
                Integer.toString(target.count)) : target.label);
        txtTargetName.addTextChangedListener(new TextChangeWatcher() {

            @Override
            public void onTextUpdated() {
                target.label = txtTargetName.getText().toString();
            }
        });
        // On any focus change, gaining or losing, the caret moves to the end of the text.
        txtTargetName.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                txtTargetName.setSelection(txtTargetName.getText().length());
            }
        });

        EditText txtTargetPoints = (EditText) row.getChildAt(2);
        txtTargetPoints.setText(Integer.toString(target.scoringType));
        // The points field keeps only input that digitsOr accepts. Accepted text moves the caret
        // to the end and is parsed as an int into scoringType with 0 as the fallback argument, so
        // "15" stores 15.
        txtTargetPoints.addTextChangedListener(new TextChangeWatcher() {

            @Override
            public void onTextUpdated() {
                String text = txtTargetPoints.getText().toString();
                String fixedText = StringUtils.digitsOr(previousText, text);
                // rejected input falls back to the previous text
                if (previousText.equals(fixedText)) {
                    txtTargetPoints.setText(fixedText);
                } else {
                    txtTargetPoints.setSelection(txtTargetPoints.getText().length());
                    target.scoringType = NumberFormatter.parseIntOrDefault(text, 0);
                }
            }
        });
        txtTargetPoints.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                txtTargetPoints.setSelection(txtTargetPoints.getText().length());
            }
        });

        Button btnEditDescs = (Button) row.getChildAt(3);
        // The position is looked up with indexOf at click time, because deletions earlier in the
        // list shift it. A target no longer in the list opens nothing. The index travels to the
        // description screen and comes back in its result.
        btnEditDescs.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int index = targets.indexOf(target);
                if (index > -1) {
                    ActivityModifyTargetDescs.start(ActivityModifyTargetsPoints.this, index, target);
                }
            }
        });

        tableLayout.addView(row);
        return row;

    }

    /**
     * Builds a yes/cancel dialog that cannot be cancelled by tapping outside. Its message is the
     * undelete or delete string, chosen by scored and formatted with the count.
     */
    public void promptDeleteTarget(final StageScore target) {

        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(ActivityModifyTargetsPoints.this);
        dlgBuilder
                .setMessage(getString(target.scored ? R.string.targets_edit_undelete : R.string.targets_edit_delete, target.count))
                .setCancelable(false)
                .setPositiveButton(R.string.dialogs_yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The position is found when the user confirms, so it matches the current
                        // list and table.
                        int index = targets.indexOf(target);
                        if (AppState.isMatchCreationMode(AppState.currentMatch.id)) {
                            targets.remove(index);
                            // row 0 of the table is the header
                            tableLayout.removeViewAt(index + 1);

                            // Renumbers each remaining target 1..n and rewrites the label in its
                            // row, found at i+1 past the header. For example, deleting count 2 of
                            // 1,2,3 leaves the rows for the former 1 and 3, and the latter's label
                            // becomes 2.
                            for (int i = 0; i < targets.size(); i++) {
                                StageScore t = targets.get(i);
                                t.count = i + 1;
                                TextView lblIndex = (TextView) ((LinearLayout) tableLayout.getChildAt(i + 1)).getChildAt(0);
                                lblIndex.setText(Integer.toString(t.count));
                            }
                        } else {
                            // Outside creation mode the target stays in the list; scored flips and
                            // its row is repainted to match.
                            target.scored = !target.scored;
                            tableLayout.getChildAt(index + 1).setBackgroundColor(
                                    target.scored ? AccessGate.deletedColor : Color.WHITE);
                        }
                    }
                })
                .setNegativeButton(R.string.dialogs_cancel, null)
                .create()
                .show();

    }

    @Override
    public void onCreate(Bundle b) {

        super.onCreate(b);

        setContentView(R.layout.edit_targets_points);

        Toolbar toolbar = (Toolbar) findViewById(ViewIds.toolbar);
        setSupportActionBar(toolbar);

        // When access is blocked this returns after installing the toolbar, so no rows are built.
        if (AccessGate.isBlocked(getApplication())) {
            return;
        }

        Intent i = getIntent();
        this.stageName = i.getStringExtra("stageName");
        this.targets = (ArrayList<StageScore>) i.getSerializableExtra("targets");
        if (targets == null || stageName == null) {
            finish();
            return;
        }

        ActionBar a = getSupportActionBar();
        a.setTitle(R.string.targets_edit_title);
        a.setSubtitle(stageName);
        a.setDisplayHomeAsUpEnabled(true);
        a.setDisplayShowHomeEnabled(true);
        this.tableLayout = (TableLayout) findViewById(ViewIds.list);
        TableRow listHeader = (TableRow) findViewById(ViewIds.header);
        listHeader.setTag("sticky-nonconstant-hastransparancy");

        // Rows are appended in list order, which gives row i+1 for targets.get(i).
        for (int index = 0; index < targets.size(); index++) {
            addTargetRow(targets.get(index));
        }

        onConfigurationChanged(getResources().getConfiguration());
        // Keeps the soft keyboard hidden at start and resizes the window when it opens, so rows
        // stay reachable.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

    }

    /**
     * Candidates are keyed by label in a LinkedHashMap, so the dialog lists them in insertion
     * order. A repeated label keeps its first position but holds the last target put under it. The
     * stage's last target joins only when findStageScore finds nothing for its label. With exactly
     * one candidate it is added directly; with zero or several the radio dialog is shown.
     */
    public void onAddTargetClick(View btn) {

        LinkedHashMap<String, StageScore> candidatesByName = new LinkedHashMap<String, StageScore>();

        for (StageScore t : AppState.currentMatch.customTargets) {
            candidatesByName.put(t.label, t);
        }

        if (!targets.isEmpty()) {
            StageScore lastTarget = targets.get(targets.size() - 1);
            if (AppState.currentMatch.findStageScore(lastTarget.label) == null) {
                candidatesByName.put(lastTarget.label, lastTarget);
            }
        }

        if (candidatesByName.size() == 1) {
            addTarget(candidatesByName.values().iterator().next());
        } else {
            AlertDialog dialog = Dialogs.createRadioDialog(this, R.string.targets_edit_match_targets,
                    new ArrayList<>(candidatesByName.keySet()), null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The tapped radio button's text is used as the map key, so it must
                            // match a candidate label exactly.
                            StageScore target = candidatesByName.get(((RadioButton) v).getText().toString());
                            addTarget(target);
                        }
                    });
            dialog.show();
        }

    }

    /**
     * Adds a copy made with the StageScore copy constructor rather than the source itself. Its
     * count is one past the last target's count, or 1 for an empty list; for example, a last count
     * of 4 gives 5. It then appends the row and focuses the new row's name field.
     */
    public void addTarget(StageScore source) {
        StageScore target = new StageScore(source);
        target.count = targets.isEmpty() ? 1 : (targets.get(targets.size() - 1).count + 1);
        targets.add(target);
        LinearLayout targetRow = addTargetRow(target);
        targetRow.getChildAt(1).requestFocus();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            returnResult();
            return true;
        default:
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * The request code is not checked: any OK result with data is handled. The index must fall
     * inside the current list and the target must be non-null, or nothing changes. Only items is
     * copied onto the stored target at that index.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && data != null) {

            int index = data.getIntExtra("index", -1);
            StageScore target = (StageScore) data.getSerializableExtra("target");

            if (targets.isEmpty() || index <= -1 || index >= targets.size() || target == null)
                return;

            targets.get(index).items = target.items;

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
        case android.R.id.home:
            returnResult();
            return true;
        default:
            return false;
        }
    }

    /**
     * Shared by back and home: puts the edited list in the result intent with RESULT_OK and
     * finishes.
     */
    public void returnResult() {
        Intent i = new Intent();
        i.putExtra("targets", targets);
        setResult(Activity.RESULT_OK, i);
        finish();
    }

    /**
     * Reapplies the configuration and fills the device sync code and SSID views through the
     * application object cast to AccessGate.
     */
    @Override
    public void onResume() {

        super.onResume();
        onConfigurationChanged(getResources().getConfiguration());
        ((AccessGate) getApplication()).showDeviceInfo((TextView) findViewById(ViewIds.deviceSyncCode),
                (TextView) findViewById(ViewIds.deviceSSID));

    }

}
