/*
 * Imports shooters from a CSV document into AppState.currentMatch, reading it from the data URI of
 * the starting intent. onCreate checks the access gate and the URI, then runs importShooters on a
 * background AsyncTask. That task merges each parsed shooter into the match, then saves
 * competitors, the match and the definition. A MatchScores object owned by the task collects the
 * outcome: added shooters in stages and one pair per known shooter in shooterPairs. onPostExecute
 * turns these two counts, or any exception, into a dialog.
 */
package com.alvatec.ixvolia;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.base.AccessGate;
import app.base.Dialogs;
import app.base.AppState;
import app.base.SportData;
import app.csv.ShooterCsv;
import app.model.Match;
import app.model.MatchScores;
import app.model.Shooter;
import app.model.StorageException;
import app.res.ViewIds;
import app.util.IoUtils;
import app.util.Pair;
import app.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;

/**
 * Imports shooters from a CSV file into the current match.
 */
public class ActivityImportMatchCSV extends AppCompatActivity {

    /**
     * Reads shooters from the CSV. Unknown shooters are added to the match; known shooters are
     * updated in place, and the timestamps of the changed fields are refreshed.
     */
    public static void importShooters(Reader reader,
                               Match match,
                               MatchScores scores)
            throws IOException, StorageException {
        List<Shooter> shooters = ShooterCsv.parseShooters(
                reader,
                match,
                match.getStages().size());
        for (Shooter s : shooters) {
            // This test matches empty strings only.
            if ("".equals(s.lastName) || "".equals(s.firstName)) {
                continue; // skip rows without a name
            }
            Shooter existing = match.findShooter(s);
            // New shooters are added to the match and recorded in scores.stages, whose size
            // onPostExecute reports as the number imported.
            if (existing == null) {
                match.addShooter(s, null);
                scores.stages.add(s);
            } else {
                // Every known shooter is recorded here whether or not any field differs, so the
                // updated count counts matches, not changes. The first element is built from
                // existing before any of its fields are overwritten.
                scores.shooterPairs.add(Pair.of(
                        new Shooter(existing),
                        s));
                // Country and state are copied together with classification, email and division
                // name whenever any of them differ.
                boolean changed =
                        !StringUtils.equalsNullSafe(s.classification, existing.classification) ||
                        !StringUtils.equalsNullSafe(s.email, existing.email) ||
                        !StringUtils.equalsNullSafe(s.divisionName, existing.divisionName) ||
                        !StringUtils.equalsNullSafe(s.country, existing.country) ||
                        !StringUtils.equalsNullSafe(s.state, existing.state);
                if (changed) {
                    existing.classification = s.classification;
                    existing.email = s.email;
                    existing.divisionName = s.divisionName;
                    existing.country = s.country;
                    existing.state = s.state;
                    existing.memberIdUpdated = StringUtils.nowTimestamp();
                }
                // Each field group refreshes only its own timestamp and sets changed, which later
                // also refreshes createdAt.
                if (s.squad != existing.squad) {
                    existing.squad = s.squad;
                    existing.categoriesUpdated = StringUtils.nowTimestamp();
                    changed = true;
                }
                // A differing name also enters this branch, but only division is assigned.
                if (!StringUtils.equalsNullable(s.division, existing.division) ||
                        !StringUtils.equalsNullable(s.name, existing.name)) {
                    existing.division = s.division;
                    existing.divisionUpdated = StringUtils.nowTimestamp();
                    changed = true;
                }
                // A null list in the row clears the stored one. Otherwise the lists count as equal
                // when their sizes match and existing contains every parsed entry, so order is
                // ignored: existing [A, B] against parsed [B, A] leaves categories and
                // notesUpdated untouched.
                if (s.categories == null) {
                    if (existing.categories != null) {
                        existing.categories = null;
                        existing.notesUpdated = StringUtils.nowTimestamp();
                        changed = true;
                    }
                } else if (existing.categories == null ||
                        s.categories.size() != existing.categories.size() ||
                        !existing.categories.containsAll(s.categories)) {
                    existing.categories = s.categories;
                    existing.notesUpdated = StringUtils.nowTimestamp();
                    changed = true;
                }
                // Tags follow the same null and size-plus-containsAll rules as categories, and
                // changes stamp tagsUpdated.
                if (s.tags == null) {
                    if (existing.tags != null) {
                        existing.tags = null;
                        existing.tagsUpdated = StringUtils.nowTimestamp();
                        changed = true;
                    }
                } else if (existing.tags == null ||
                        s.tags.size() != existing.tags.size() ||
                        !existing.tags.containsAll(s.tags)) {
                    existing.tags = s.tags;
                    existing.tagsUpdated = StringUtils.nowTimestamp();
                    changed = true;
                }
                // createdAt is restamped only when a group above changed, so an unchanged shooter
                // keeps all its timestamps.
                if (changed) {
                    existing.createdAt = StringUtils.nowTimestamp();
                }
            }
            // Called for every named row, whether the shooter is new or already known.
            SportData.addCompetitor(s, match);
        }
        // Saving runs once, after the loop. An exception from parsing or from the loop propagates
        // and skips all three saves.
        SportData.saveCompetitors();
        AppState.saveCurrentMatch();
        AppState.saveCurrentDefinition();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.progress);

        setSupportActionBar((Toolbar)findViewById(
                ViewIds.toolbar));
        // When the gate blocks, the activity stays on the progress layout without a title and
        // without importing.
        if (AccessGate.isBlocked(getApplication())) {
            return;
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.csv_import_title);
        actionBar.setSubtitle(AppState.currentMatch.name);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        final Uri uri = getIntent().getData();
        // Without a data URI there is nothing to read, so an error dialog is shown instead of
        // starting the task.
        if (uri == null) {
            Dialogs.showInfoThenFinish(
                    this,
                    R.string.dialogs_error,
                    R.string.csv_import_no_file,
                    true);
            return;
        }

        new AsyncTask<Void, Void, Exception>() {
            // Filled by importShooters on the background thread and read by onPostExecute after
            // the task finishes.
            private final MatchScores scores = new MatchScores();

            @Override
            protected Exception doInBackground(Void... params) {
                // Any exception from opening or reading is returned rather than thrown, so
                // onPostExecute can report it. The reader and the stream are closed in every case.
                InputStream ins = null;
                Reader reader = null;
                try {
                    ins = getContentResolver().openInputStream(uri);
                    reader = new InputStreamReader(ins);
                    importShooters(reader, AppState.currentMatch, scores);
                    return null;
                } catch (Exception e) {
                    return e;
                } finally {
                    IoUtils.closeBoth(reader, ins);
                }
            }

            @Override
            protected void onPostExecute(Exception e) {
                // The activity may already be destroyed when the import finishes, and then no
                // dialog is shown.
                if (isDestroyed()) {
                    return;
                }
                if (e != null) {
                    Dialogs.showCopyableThenFinish(
                            ActivityImportMatchCSV.this,
                            R.string.dialogs_error,
                            getString(
                                    R.string.csv_import_failed,
                                    e.toString()),
                            true);
                    return;
                }
                int numUpdated = scores.shooterPairs.size();
                int numAdded = scores.stages.size();
                // Zero in both counts means every parsed row was skipped or no rows were parsed.
                if (numAdded == 0 && numUpdated == 0) {
                    Dialogs.showInfoThenFinish(
                            ActivityImportMatchCSV.this,
                            R.string.csv_import_title,
                            R.string.csv_import_nothing,
                            true);
                    return;
                }
                // The added and updated lines are joined by a newline only when both exist: 2
                // added and 3 updated give two lines, while 0 added and 3 updated give one.
                String msg = "";
                if (numAdded > 0) {
                    msg += getString(
                            R.string.csv_import_shooter_imported,
                            Integer.toString(numAdded));
                }
                if (numUpdated > 0) {
                    if (numAdded > 0) {
                        msg += "\n";
                    }
                    msg += getString(
                            R.string.csv_import_shooter_updated,
                            Integer.toString(numUpdated));
                }
                Dialogs.showCopyableThenFinish(
                        ActivityImportMatchCSV.this,
                        R.string.csv_import_title,
                        msg,
                        true);
            }
        }.execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-applies the current configuration each time the activity resumes. It then shows
        // device info through the application object, which must be an AccessGate for the cast to
        // succeed.
        onConfigurationChanged(getResources().getConfiguration());

        ((AccessGate) getApplication()).showDeviceInfo(
                (TextView) findViewById(
                        ViewIds.deviceSyncCode),
                (TextView) findViewById(
                        ViewIds.deviceSSID));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the activity without cancelling the import task. If the activity is
        // destroyed by the time the task finishes, the isDestroyed check skips the dialog.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return false;
        }
    }
}
