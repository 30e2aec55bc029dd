/*
 * Edits a stage's targets in a TableLayout with a header at child 0 and one row per StageScore
 * after it, in list order. Each row binds an index label, a name field that writes label and a
 * percent field that writes bonus as the user types. Adding appends a target that copies its
 * scoring type and bonus from the last one. Deleting either removes and renumbers or toggles
 * scored, depending on match-creation mode. Back and home return the edited list as an OK result.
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
import android.widget.EditText;
import android.widget.LinearLayout;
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

import app.base.AccessGate;
import app.base.AppState;
import app.base.TextChangeWatcher;

import app.res.ViewIds;

import app.model.StageScore;

public class ActivityModifyTargetsPrs extends AppCompatActivity {

    public String stageName;
    /**
     * Deserialized working list; targets.get(i) is shown in table child i+1, and deletion relies
     * on that pairing.
     */
    public ArrayList<StageScore> targets;

    public TableLayout tableLayout;

    public static void launch(Activity context, ArrayList<StageScore> targets, String stageName) {

        Intent i = new Intent(context, ActivityModifyTargetsPrs.class);
        i.putExtra("stageName", stageName);
        i.putExtra("targets", targets);
        context.startActivityForResult(i, 31);

    }

    /**
     * Binds the row's children by layout position and appends the row at the end of the table. The
     * caller must already have put target at the matching position in targets.
     */
    public void addTargetRow(final StageScore target) {

        LinearLayout row = (LinearLayout) getLayoutInflater().inflate(R.layout.edit_targets_item_prs, null);
        row.setTag(target);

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
        // A blank label shows a default name built from the count. The watcher is attached
        // afterwards, so that default is stored in label only after a user edit.
        txtTargetName.setText(StringUtils.isBlank(target.label) ? getString(R.string.targets_edit_name_row,
                Integer.toString(target.count)) : target.label);
        txtTargetName.addTextChangedListener(new TextChangeWatcher() {

            @Override
            public void onTextUpdated() {
                target.label = txtTargetName.getText().toString();
            }
        });
        txtTargetName.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                txtTargetName.setSelection(txtTargetName.getText().length());
            }
        });

        EditText txtTargetPercent = (EditText) row.getChildAt(2);
        txtTargetPercent.setText(NumberFormatter.formatTwoDecimals(target.bonus));
        // Accepted numeric text moves the caret to the end and is parsed into bonus with 0 as the
        // fallback argument, so "0.5" stores 0.5. Rejected text is put back without changing
        // bonus.
        txtTargetPercent.addTextChangedListener(new TextChangeWatcher() {

            @Override
            public void onTextUpdated() {
                String text = txtTargetPercent.getText().toString();
                String fixedText = StringUtils.numericOr(previousText, text);
                // rejected input falls back to the previous text
                if (previousText.equals(fixedText)) {
                    txtTargetPercent.setText(fixedText);
                } else {
                    txtTargetPercent.setSelection(txtTargetPercent.getText().length());
                    target.bonus = NumberFormatter.parseDoubleOrDefault(text, 0);
                }
            }
        });
        // On any focus change the caret moves to the end of the percent text.
        txtTargetPercent.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                txtTargetPercent.setSelection(txtTargetPercent.getText().length());
            }
        });

        tableLayout.addView(row);

    }

    /**
     * Builds a yes/cancel dialog that cannot be cancelled by tapping outside. Its message is the
     * undelete or delete string, depending on scored.
     */
    public void promptDeleteTarget(final StageScore target) {

        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(ActivityModifyTargetsPrs.this);
        dlgBuilder
                .setMessage(getString(target.scored ? R.string.targets_edit_undelete : R.string.targets_edit_delete, target.count))
                .setCancelable(false)
                .setPositiveButton(R.string.dialogs_yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The position is looked up when the user confirms. In creation mode the
                        // target and its table row (index+1, past the header) are removed together
                        // so the pairing holds.
                        int index = targets.indexOf(target);
                        if (AppState.isMatchCreationMode(AppState.currentMatch.id)) {
                            targets.remove(index);
                            // row 0 of the table is the header
                            tableLayout.removeViewAt(index + 1);

                            // Renumbers the remaining targets 1..n and updates each row's index
                            // label. For example, after removing count 2 of 1,2,3, the former 3
                            // shows 2.
                            for (int i = 0; i < targets.size(); i++) {
                                StageScore t = targets.get(i);
                                t.count = i + 1;
                                TextView lblIndex = (TextView) ((LinearLayout) tableLayout.getChildAt(i + 1)).getChildAt(0);
                                lblIndex.setText(Integer.toString(t.count));
                            }
                        } else {
                            // Outside creation mode only scored flips, and the row is repainted
                            // deletedColor or white to match.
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

        setContentView(R.layout.edit_targets_prs);

        Toolbar toolbar = (Toolbar) findViewById(ViewIds.toolbar);
        setSupportActionBar(toolbar);

        // When access is blocked this returns after setting up the toolbar, leaving the table
        // empty.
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

        // Rows are appended in list order to set up the i to i+1 row mapping.
        for (int index = 0; index < targets.size(); index++) {
            addTargetRow(targets.get(index));
        }

        onConfigurationChanged(getResources().getConfiguration());
        // Starts with the keyboard hidden and resizes the window when it appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

    }

    /**
     * The first target gets count 1, scoringType 1 and bonus 1. Later ones copy scoringType and
     * bonus from the last target and take its count plus one. For example, a last target with
     * count 3 and bonus 0.8 gives count 4 and bonus 0.8. label is left unset, so the row shows the
     * default name.
     */
    public void onAddTargetClick(View btn) {

        StageScore target = new StageScore();
        if (targets.isEmpty()) {
            target.count = 1;
            target.scoringType = 1;
            target.bonus = 1;
        } else {
            StageScore lastTarget = targets.get(targets.size() - 1);
            target.count = lastTarget.count + 1;
            target.scoringType = lastTarget.scoringType;
            target.bonus = lastTarget.bonus;
        }
        targets.add(target);
        addTargetRow(target);

    }

    /**
     * Back returns the edited list as RESULT_OK and finishes; other keys go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            Intent i = new Intent();
            i.putExtra("targets", targets);
            setResult(Activity.RESULT_OK, i);
            finish();
            return true;
        default:
            return super.onKeyDown(keyCode, event);
        }

    }

    /**
     * The home arrow returns the same result as back; other items are left unhandled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
        case android.R.id.home:
            Intent i = new Intent();
            i.putExtra("targets", targets);
            setResult(Activity.RESULT_OK, i);
            finish();
            return true;
        default:
            return false;
        }

    }

    /**
     * Reapplies the configuration and fills the device sync code and SSID views through the
     * AccessGate application object.
     */
    @Override
    public void onResume() {

        super.onResume();
        onConfigurationChanged(getResources().getConfiguration());
        ((AccessGate) getApplication()).showDeviceInfo((TextView) findViewById(ViewIds.deviceSyncCode),
                (TextView) findViewById(ViewIds.deviceSSID));

    }

}
