/*
 * Shows a stage's targets in a ListView, one inflated row per StageScore, and lets the user edit
 * each target's scoring type, penalty count and total value in place. launch passes the list into
 * the intent as a serializable extra, and onCreate reads back its own deserialized list. The
 * adapter and every row listener change that list directly. A long press on a row's label asks to
 * delete the target: in match-creation mode it is removed and the rest renumbered, otherwise its
 * scored flag is toggled. Back and the home arrow both hand the edited list back as an OK result.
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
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

public class ActivityModifyTargetsIcore extends AppCompatActivity {

    /**
     * Set in onCreate; promptDeleteTarget uses it to reach the adapter and refresh the rows.
     */
    public ListView listView;
    public String stageName;
    /**
     * Working list read from the intent. The adapter indexes straight into it, so the rows follow
     * its current order and size.
     */
    public ArrayList<StageScore> targets;

    /**
     * Adapter over targets. Item ids are just positions, and every getView call inflates a fresh
     * row bound to the target at that position.
     */
    public class TargetsAdapter extends BaseAdapter {


        @Override
        public int getCount() {
            return targets.size();
        }

        @Override
        public Object getItem(int arg0) {
            return targets.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        /**
         * The casts below depend on the row layout's child order: name label, scoring-type button,
         * penalties button, total field. The listeners capture this target and this index, so they
         * go stale once the list changes; deletion calls notifyDataSetChanged to rebuild the rows
         * with new indexes.
         */
        @Override
        public View getView(final int index, View arg1, ViewGroup arg2) {

            final StageScore target = (StageScore) getItem(index);

            LinearLayout row = (LinearLayout)getLayoutInflater().inflate(R.layout.edit_targets_item_icore, null);

            // Only scored targets get a background colour; other rows keep the layout's default.
            if (target.scored)
                row.setBackgroundColor(AccessGate.deletedColor);


            TextView lblName = (TextView) row.getChildAt(0);
            lblName.setText(getString(R.string.targets_edit_name_row, Integer.toString(target.count)));
            lblName.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    promptDeleteTarget(index);
                    return true;
                }
            });

            final Button btnScoringType = (Button) row.getChildAt(1);
            final Button btnPenalties = (Button) row.getChildAt(2);
            final EditText txtTotal = (EditText) row.getChildAt(3);

            btnScoringType.setText(Integer.toString(target.scoringType));
            // A tap adds one to scoringType with no upper limit, and a long press resets it to 0.
            // For example, 2 becomes 3 on a tap and 0 on a long press.
            btnScoringType.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    target.scoringType = target.scoringType + 1;
                    btnScoringType.setText(Integer.toString(target.scoringType));
                }
            });
            btnScoringType.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    target.scoringType = 0;
                    btnScoringType.setText(Integer.toString(target.scoringType));
                    return true;
                }
            });

            btnPenalties.setText(Integer.toString(target.penalties));
            // Penalties use the same pattern: a tap adds one, a long press sets zero.
            btnPenalties.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    target.penalties = target.penalties + 1;
                    btnPenalties.setText(Integer.toString(target.penalties));

                }
            });
            btnPenalties.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    target.penalties = 0;
                    btnPenalties.setText(Integer.toString(target.penalties));
                    return true;
                }
            });

            txtTotal.setText(NumberFormatter.formatTwoDecimals(target.totalValue));
            // Selecting the whole text on focus lets one entry replace the old value.
            txtTotal.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        txtTotal.setSelection(0, txtTotal.getText().toString().length());
                    }

                }
            });
            // Only accepted text reaches totalValue. It is parsed with 0 as the fallback argument,
            // so typing "7.5" stores 7.5, and the caret moves to the end after each accepted edit.
            // Rejected text is put back without touching totalValue.
            txtTotal.addTextChangedListener(new TextChangeWatcher() {

                @Override
                public void onTextUpdated() {

                    String text = txtTotal.getText().toString();
                    String fixedText = StringUtils.numericOr(previousText, text);
                    // rejected input falls back to the previous text
                    if (previousText.equals(fixedText)) {
                        txtTotal.setText(fixedText);
                    } else {
                        txtTotal.setSelection(txtTotal.getText().length());
                        target.totalValue = NumberFormatter.parseDoubleOrDefault(text, 0);
                    }
                }
            });

            return row;
        }

    }

    /**
     * Starts this screen for a result with request code 31, passing the stage name and the target
     * list as extras. The caller gets the edited list back through its result callback.
     */
    public static void launch(Activity context, ArrayList<StageScore> targets, String stageName) {

        Intent i = new Intent(context, ActivityModifyTargetsIcore.class);
        i.putExtra("stageName", stageName);
        i.putExtra("targets", targets);
        context.startActivityForResult(i, 31);

    }

    /**
     * Builds a yes/cancel dialog that cannot be cancelled by tapping outside. Its message is the
     * undelete or the delete string, chosen by scored and formatted with the target's count.
     */
    public void promptDeleteTarget(final int index) {

        final StageScore target = targets.get(index);

        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(ActivityModifyTargetsIcore.this);
        dlgBuilder
                .setMessage(getString(target.scored ? R.string.targets_edit_undelete : R.string.targets_edit_delete, target.count))
                .setCancelable(false)
                .setPositiveButton(R.string.dialogs_yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // In match-creation mode the target is removed and the counts are
                        // rewritten to 1..n with no gaps. For example, deleting the second of
                        // counts 1,2,3 leaves 1,2. Otherwise the target stays and only scored
                        // flips, so confirming twice restores it.
                        if (AppState.isMatchCreationMode(AppState.currentMatch.id)) {
                            targets.remove(index);
                            for (int i = 0; i < targets.size(); i++) {
                                targets.get(i).count = i + 1;
                            }
                        } else {
                            target.scored = !target.scored;
                        }

                        ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                    }
                })
                .setNegativeButton(R.string.dialogs_cancel, null)
                .create()
                .show();

    }

    /**
     * The toolbar must be installed before getSupportActionBar is used. A blocked access gate
     * returns right after that, so no list is attached. A missing stage name or target list ends
     * the activity at once.
     */
    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);

        setContentView(R.layout.modify_targets_icore);

        Toolbar toolbar = (Toolbar) findViewById(ViewIds.toolbar);
        setSupportActionBar(toolbar);

        if (AccessGate.isBlocked(getApplication()))
            return;

        // getting an intent that was serialized to a Bundle, gives you a
        // COPY of the object, not the reference.
        Intent i = getIntent();
        this.stageName = i.getStringExtra("stageName");
        this.targets = (ArrayList<StageScore>) i.getSerializableExtra("targets");

        if (targets == null || stageName == null) {
            finish();
            return;
        }
        this.listView = (ListView) findViewById(ViewIds.list);
        listView.setAdapter(new TargetsAdapter());

        ActionBar a = getSupportActionBar();
        a.setTitle(R.string.targets_edit_title);
        a.setSubtitle(stageName);
        a.setDisplayHomeAsUpEnabled(true);
        a.setDisplayShowHomeEnabled(true);
        // Applies the current configuration once by hand, so whatever onConfigurationChanged sets
        // up also runs at start.
        onConfigurationChanged(getResources().getConfiguration());

    }

    /**
     * Back returns the edited list as RESULT_OK instead of the default back behaviour. The edits
     * exist only in this activity's list, so this result is how the caller receives them. Other
     * keys go to the superclass.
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
     * The home arrow returns the same result as back; no other item is handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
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
     * On each resume, reapplies the configuration and fills the device sync code and SSID views
     * through the application object, which must be an AccessGate for the cast to succeed.
     */
    @Override
    public void onResume() {
        super.onResume();
        onConfigurationChanged(getResources().getConfiguration());
        ((AccessGate) getApplication()).showDeviceInfo((TextView) findViewById(ViewIds.deviceSyncCode),
                (TextView) findViewById(ViewIds.deviceSSID));
    }

}
