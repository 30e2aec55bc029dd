/*
 * Lists background score-log records for the current match and lets a tap open either score entry
 * or the review of the saved result. onCreate sets up the toolbar and the list with its adapter,
 * unless AccessGate reports the app blocked, in which case setup stops after the toolbar. Each
 * onResume subscribes to AppState.observeWork and pushes every delivered list into the adapter,
 * and onDestroy removes this activity's observers. Rows and taps both resolve stage and shooter
 * from each record's tags through AppState.
 */
package com.alvatec.ixvolia;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import app.base.AccessGate;
import app.model.Match;
import app.model.Shooter;
import app.model.Stage;
import app.model.StageResult;
import app.res.ViewIds;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.base.AppState;
import work.ScorelogRecord;

public class ActivityScorelogsList extends AppCompatActivity {
    public LiveData<List<ScorelogRecord>> scorelogsData;
    public View progressSpinner;
    public ListView listView;
    public ScorelogAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.list);
        Toolbar toolbar = (Toolbar) findViewById(ViewIds.toolbar);
        setSupportActionBar(toolbar);
        
        // When blocked, the spinner, action bar and adapter stay unset, which is why the observer
        // in onResume checks adapter for null.
        if (AccessGate.isBlocked(getApplication())) {
            return;
        }

        progressSpinner = findViewById(ViewIds.progress_spinner);


        ActionBar helper = getSupportActionBar();
        helper.setDisplayHomeAsUpEnabled(true);
        helper.setDisplayShowHomeEnabled(true);
        invalidateOptionsMenu();
        helper.setTitle(R.string.match_sync_scorelogs);
        helper.setSubtitle(AppState.currentMatch.name);

        adapter = new ScorelogAdapter();
        listView = (ListView) findViewById(ViewIds.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(adapter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (scorelogsData != null) {
            scorelogsData.removeObservers(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reapplies the current configuration each time the screen returns to the foreground.
        onConfigurationChanged(getResources().getConfiguration());

        ((AccessGate)getApplication()).showDeviceInfo((TextView) findViewById(ViewIds.deviceSyncCode), (TextView) findViewById(ViewIds.deviceSSID));

        // Each list the LiveData delivers replaces the adapter's items as a whole.
        scorelogsData = AppState.observeWork(this);
        scorelogsData.observe(this, new Observer<List<ScorelogRecord>>() {
            @Override
            public void onChanged(List<ScorelogRecord> records) {
                if (adapter != null) {
                    adapter.setItems(records);
                }
            }
        });
    }

    public class ScorelogAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        public List<ScorelogRecord> items = new ArrayList<ScorelogRecord>();

        /**
         * The caller's list is kept by reference, and the whole list view is redrawn.
         */
        public void setItems(List<ScorelogRecord> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids, so an id follows the position rather than the record.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ScorelogRecord record = items.get(position);
            Set<String> tags = record.getTags();
            Match match = AppState.currentMatch;
            String timestamp;
            SpannableStringBuilder valueBuilder = new SpannableStringBuilder();

            // Stage and shooter come from the record's tags; when a lookup returns null, a
            // placeholder text is shown instead.
            Stage stage = AppState.stageFromTags(tags);
            valueBuilder.append(stage != null ? stage.title() : "Unknown Stage");
            valueBuilder.append("\n");
            // start marks where the shooter line begins, so that only that line gets the accent
            // color.
            int start = valueBuilder.length();

            Shooter shooter = AppState.shooterFromTags(tags);
            valueBuilder.append(shooter != null ? shooter.describe(match.type, match.nameFormat) : "Unknown Shooter");
            valueBuilder.setSpan(new ForegroundColorSpan(AccessGate.accentColor),
                    start, valueBuilder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            timestamp = AppState.timestampFromTags(tags);
            // The second line is the reformatted result timestamp when the tags carry one,
            // followed by the record's date and time.
            String text = (timestamp != null ? StringUtils.reformatTimestamp(timestamp) + " " : "") + record.getDate() + " " + record.getTime();

            // The error text is read from the payload first, then from the meta data
            timestamp = record.getPayload().getString("error");
            // The timestamp variable is reused for the error text; when an error is found, it is
            // appended after a semicolon.
            if (timestamp == null) {
                timestamp = record.getMeta().getString("error");
            }
            if (timestamp != null) {
                text += "; " + timestamp;
            }

            // A new row view is inflated on each call; its first child gets the styled stage and
            // shooter text, and the second the time and error line.
            LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.list_item3, null);
            ((TextView) layout.getChildAt(0)).setText(valueBuilder);
            ((TextView) layout.getChildAt(1)).setText(text);

            return layout;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Set<String> tags = items.get(position).getTags();

            Shooter shooter = AppState.shooterFromTags(tags);
            Stage stage = AppState.stageFromTags(tags);

            // Taps on records whose stage or shooter can't be resolved do nothing.
            if (stage == null || shooter == null) {
                return;
            }

            StageResult stageResult = stage.getScorecard(shooter.getKey());

            // The stage's index in the match is passed as the stage number. With no scorecard yet
            // the tap opens score entry, otherwise it opens the review of the existing result.
            final int stageNumber = AppState.currentMatch.getStages().indexOf(stage);
            if (stageResult == null) {
                ActivityScoresShootersList.openScoreEntry(ActivityScorelogsList.this, shooter, null, -1, stageNumber, false, new HashSet<>());
            } else {
                ActivityScoresShootersList.startReviewActivity(ActivityScorelogsList.this, shooter.getKey(), null, stage, stageResult, -1, stageNumber, false, new HashSet<>());
            }
        }
    }
}
