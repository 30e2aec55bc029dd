/*
 * Edits the list of zones belonging to one StageScore and hands the edited object back to the
 * caller. start packs a position index and the StageScore into an intent. onCreate unpacks them
 * and builds one table row per zone through addDescRow, whose listeners write each name and points
 * edit straight into the matching TargetZone. Deleting goes through DeleteRowClickListener, which
 * shows a confirmation dialog, and then ConfirmDeleteListener, which removes both the zone and its
 * row. Back and the toolbar home button both call finishWithResult, so the edited StageScore and
 * the unchanged index come back with RESULT_OK.
 */
package com.alvatec.ixvolia;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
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

import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.ActionBar;

import app.util.NumberFormatter;
import app.util.StringUtils;

import app.base.AccessGate;
import app.base.Dialogs;
import app.base.TextChangeWatcher;

import app.model.TargetZone;
import app.model.StageScore;


public class ActivityModifyTargetDescs extends AppCompatActivity {
    public int index;
    public TableLayout descTable;
    public StageScore target;

    /**
     * Runs when the delete dialog's confirm button is pressed. It reaches the activity, zone and
     * row through the DeleteRowClickListener that created it, and removes the zone from the model
     * list and its row from the table so the two stay in step.
     */
    public static class ConfirmDeleteListener implements DialogInterface.OnClickListener
    {
        public final DeleteRowClickListener listener;

        public ConfirmDeleteListener(DeleteRowClickListener listener)
        {
            this.listener = listener;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            listener.descs.target.items.remove(listener.item);
            listener.descs.descTable.removeView(listener.row);
        }
    }

    /**
     * Bound to the delete control of one row. It holds the activity, the zone and the row view so
     * that the confirmation step can remove them later.
     */
    public static class DeleteRowClickListener implements View.OnClickListener
    {
        public final ActivityModifyTargetDescs descs;
        public final TargetZone item;
        public final LinearLayout row;

        public DeleteRowClickListener(ActivityModifyTargetDescs descs, TargetZone item, LinearLayout row) {
            super();
            this.descs = descs;
            this.item = item;
            this.row = row;
        }

        @Override
        public void onClick(View v) {
            // The zone's name is formatted into the message so the user sees which zone will be
            // removed; the cancel button does nothing further.
            Dialogs.showSequenceDialog(descs,
                R.string.divisions_edit_delete,
                descs.getString(R.string.target_descs_delete_msg, item.name),
                    R.string.dialogs_cancel, R.string.dialogs_delete, new ConfirmDeleteListener(this)
            );
        }
    }

    /**
     * The caller receives the result under request code 32, with the same index and target extras
     * that finishWithResult writes back.
     */
    public static void start(Activity activity, int index, StageScore target){
        Intent intent = new Intent(activity, ActivityModifyTargetDescs.class);
        intent.putExtra("index", index);
        intent.putExtra("target", target);
        activity.startActivityForResult(intent, 32);
    }

    /**
     * Inflates a row for the zone at idx, wires its two fields and its delete control, appends the
     * row to the table and returns it so callers can move focus into it.
     */
    public LinearLayout addDescRow(int idx) {
        final TargetZone item = target.items.get(idx);
        final LinearLayout row = (LinearLayout) getLayoutInflater().inflate(R.layout.edit_target_desc_item, null);
        row.setTag(item);

        final EditText name = (EditText) row.getChildAt(0);
        name.setText(StringUtils.isBlank(item.name) ? "" : item.name);
        // Each text change copies the name into the zone at once, so there is no separate save
        // step.
        name.addTextChangedListener(new TextChangeWatcher() {
            @Override
            public void onTextUpdated() {
                item.name = name.getText().toString();
            }
        });

        // Runs both when focus is gained and when it is lost, and puts the cursor after the last
        // character.
        name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
           @Override
           public void onFocusChange(View v, boolean hasFocus) {
              name.setSelection(name.getText().length());
           }
        });

        final EditText value = (EditText) row.getChildAt(1);
        value.setText(NumberFormatter.formatTwoDecimals(item.points));
        value.addTextChangedListener(new TextChangeWatcher() {
            @Override
            public void onTextUpdated() {
                // Combines the watcher's previousText with the new text. If the outcome equals the
                // previous text, the field is reset to it; otherwise the cursor moves to the end
                // and the text is parsed into points, with 0.0 as the fallback for text that does
                // not parse.
                String str = StringUtils.dashOr(previousText, value.getText().toString());
                if (previousText.equals(str)) {
                    value.setText(str); // Restore the previous value
                } else {
                    value.setSelection(value.getText().length());
                    item.points = NumberFormatter.parseDoubleOrDefault(str, 0.0d);
                }
            }
        });
        value.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                value.setSelection(value.getText().length());
            }
        });

        // The third child of the row is the delete control.
        row.getChildAt(2).setOnClickListener(deleteClickListener(row, item));
        descTable.addView(row);
        return row;
    }

    public void finishWithResult() {
        Intent ret = new Intent();
        ret.putExtra("index", index);
        ret.putExtra("target", target);
        setResult(Activity.RESULT_OK, ret);
        finish();
    }

    /**
     * Adds a zone that continues the last one downward. With no zones it starts at name 10 and 10
     * points; after a last zone named 7 with 7.0 points it adds 6 with 6.0 points. A last name
     * that is not a whole number parses to the fallback -100, giving -101, which is replaced by
     * New, and points still drop by one.
     */
    public void onAddFieldClick(View v) {
        TargetZone newItem = new TargetZone();
        if (target.items.isEmpty()) {
            newItem.name = "10";
            newItem.points = 10d;
        } else {
            final TargetZone lastItem = target.items.get(target.items.size() - 1);
            String itemName = Integer.toString(NumberFormatter.parseIntOrDefault(lastItem.name,
                    -100) - 1);
            if (itemName.equals("-101")) {
                itemName = "New";
            }
            newItem.name = itemName;
            newItem.points = lastItem.points - 1d;
        }

        target.items.add(newItem);
        // Focus goes to the new row's name field.
        addDescRow(target.items.size() - 1).getChildAt(0).requestFocus();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_target_descs);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // When access is blocked the method stops after showing the layout, so index, target and
        // descTable stay unset.
        if (AccessGate.isBlocked(getApplication())) {
            return;
        }

        Intent intent = getIntent();
        index = intent.getIntExtra("index", -1);
        target = (StageScore)intent.getSerializableExtra("target");
        // Both extras are required; without them the screen closes at once.
        if (index == -1 || target == null) {
            finish();
            return;
        }

        ActionBar ab = getSupportActionBar();
        ab.setTitle(R.string.target_descs_title);
        ab.setSubtitle(target.label);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);

        descTable = (TableLayout) findViewById(R.id.list);
        TableRow headerRow = (TableRow) findViewById(R.id.header);
        headerRow.setTag("sticky-nonconstant-hastransparancy");
        for (int i = 0; i < target.items.size(); i++) {
            addDescRow(i);
        }

        // Applies the current configuration once after the rows exist; onResume does the same each
        // time the screen returns.
        onConfigurationChanged(getResources().getConfiguration());
        // Keeps the keyboard hidden on entry and resizes the window when the keyboard opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back returns the edits rather than discarding them.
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

        // Items other than home are not handled here.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The application object must be an AccessGate, since it is cast to one to fill the
        // device-info labels.
        onConfigurationChanged(getResources().getConfiguration());
        ((AccessGate)getApplication()).showDeviceInfo((TextView)findViewById(R.id.deviceSyncCode), (TextView)findViewById(R.id.deviceSSID));
    }

    public View.OnClickListener deleteClickListener(LinearLayout row, TargetZone item) {
        return new DeleteRowClickListener(this, item, row);
    }

}
