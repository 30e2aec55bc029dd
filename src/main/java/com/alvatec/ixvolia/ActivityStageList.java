/*
 * Shows the stages of AppState.currentMatch in a sticky-header list and lets the user open an
 * editor for each one, add stages and change rows through a per-row popup menu and a multi-select
 * merge. Editors are started with request codes (100 classifier, 101 stage editor or match picker,
 * 102 chrono), and onActivityResult turns their results into changes on the current match before
 * it refreshes the list and totals. StageListAdapter shows its own copy of the match's stage list,
 * so every change to the match must be followed by refresh() or a rebuilt copy, or rows and
 * positions go stale. Row positions are used directly as indexes into match.getStages(). onCreate
 * must pass the AccessGate check before anything reads the current match.
 */
package com.alvatec.ixvolia;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.view.ActionMode;

import app.base.AccessGate;
import app.base.Dialogs;
import app.base.AppState;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.net.NetworkHelper;
import app.net.DeviceFinder;

import app.model.FileStore;
import app.model.Listing;
import app.model.Match;
import app.model.NetworkAddress;
import app.model.ScoreEntry;
import app.model.Stage;
import app.model.StageResult;
import app.model.StorageException;

import app.res.DrawableIds;
import app.res.ViewIds;

import app.util.ActivityHelper;
import app.util.IoUtils;
import app.util.StageTextFormatter;
import app.util.StringUtils;

import com.alvatec.ixvolia.sync.DeviceSyncService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import se.emilsjolander.stickylistheaders.MultiChoiceBaseAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Lists the current match's stages, or its sub-matches when the match type is Mixed. It routes
 * each row to the editor for its scoring type and offers per-row actions and a multi-select merge.
 * It reads and changes AppState.currentMatch directly.
 */
public class ActivityStageList extends AppCompatActivity {

    /**
     * List widget that the adapter is attached to; onActivityResult and the lock action reach the
     * adapter through it by casting getAdapter().
     */
    public StickyListHeadersListView stageListView;
    /**
     * Replaced each time setupAdapter runs, in onCreate and again in onRestoreInstanceState;
     * onSaveInstanceState writes its checked-row state to the bundle.
     */
    public StageListAdapter adapter;
    /**
     * Made visible when a device sync is started from the options menu.
     */
    public View progressSpinner;

    /**
     * Loads a match definition by id into a fresh Match and adds it to the current match as a
     * sub-match. It then sorts the stage list with AppState.stageComparator and reindexes, so
     * numbering follows the sorted order. It saves the definition only (renumber false), so scores
     * are not rewritten. Any failure is shown as a long toast. The list is not refreshed here;
     * callers refresh afterwards.
     */
    public void addStageFromMatch(String ixvoliaId) {
        try {
            Match match = new Match();
            AppState.loadMatchDefinition(match, ixvoliaId);
            AppState.currentMatch.addMatch(match);
            Collections.sort(AppState.currentMatch.getStages(), AppState.stageComparator);
            AppState.currentMatch.reindexStages();

            saveMatch(false);
        } catch (Exception e) {
            Toast.makeText(ActivityStageList.this, e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    public void setupAdapter(Bundle savedInstanceState, Match match) {
        // Passing the saved bundle lets the multi-choice base adapter restore which rows were
        // checked before a recreate.
        adapter = new StageListAdapter(match, savedInstanceState);
        adapter.setAdapterView(stageListView);
        // The click position is used as a stage index, which holds because getHeaderId puts every
        // row under one header.
        adapter.setOnItemClickListener((parent, view, position, id) -> openStageEditor(position));
    }

    /**
     * An index of -1 means a new stage. If createEditIntent returns null for a match type it does
     * not route, the click does nothing.
     */
    public void openStageEditor(int index) {
        Intent intent = createEditIntent(index);
        if (intent != null) {
            intent.putExtra("index", index);
            // Result code 101 lands in the final branch of onActivityResult, which acts only for
            // Mixed matches.
            startActivityForResult(intent, 101);
        }
    }

    /**
     * Chooses the editor activity from the stage's scoring type and the match type. When the index
     * is -1 or out of range, scoringType stays null, so routing falls through to the match type.
     * Example: in a PROAM match, a Steel Challenge stage at index 2 opens the steel editor with
     * that scoring type, while index -1 opens the points editor with the ProAm type.
     */
    public Intent createEditIntent(int index) {
        Match match = AppState.currentMatch;
        ArrayList<Stage> stages = match.getStages();
        Stage.ScoreType scoringType = null;

        if (index != -1 && !stages.isEmpty() && index < stages.size()) {
            Stage stage = stages.get(index);
            scoringType = stage.scoreType;
        }

        // This check runs before the switch, so a chrono stage opens the chrono editor in any
        // match type, Mixed included.
        if (Stage.ScoreType.ScoreType_Chrono.equals(scoringType)) {
            return new Intent(this, ActivityModifyStageChrono.class);
        }

        switch (match.type) {
            // Mixed rows are sub-matches, so the match list opens in select-only mode; the picked
            // id comes back as the "matchId" extra.
            case Mixed:
                return new Intent(this, ActivityMatchList.class)
                        .putExtra("matchListSelect", true)
                        .putExtra("matchListEdit", false);
            case Time_Plus:
                return new Intent(this, ActivityModifyStageTimePlus.class);
            case Time_Plus_Points:
                // Matches of the "upl" kind use their own editor
                if (match.hasTag("upl")) {
                    return new Intent(this, ActivityModifyStageUpl.class);
                }
                // Otherwise use the Time Plus editor
                return new Intent(this, ActivityModifyStageTimePlus.class);
            case PROAM:
                // Only these two stage types leave PROAM's default points editor; a null type (new
                // stage) also falls to the points editor.
                if (scoringType == Stage.ScoreType.ScoreType_SteelChallenge || scoringType == Stage.ScoreType.ScoreType_TimePlusCustom) {
                    return new Intent(this, ActivityModifyStageSteel.class)
                            .putExtra("scoringType", scoringType);
                }
                return new Intent(this, ActivityModifyStagePoints.class)
                    .putExtra("scoringType", Stage.ScoreType.ScoreType_ProAm);
            case IDPA:
                return new Intent(this, ActivityModifyStageTimePlus.class);
            case USPSA_Pistol:
                return new Intent(this, ActivityModifyStageUSPSAPistol.class);
            case Steel_Challenge:
                return new Intent(this, ActivityModifyStageSteel.class)
                        .putExtra("scoringType", Stage.ScoreType.ScoreType_SteelChallenge);
            case NRA:
                return new Intent(this, ActivityModifyStagePoints.class)
                        .putExtra("scoringType", Stage.ScoreType.ScoreType_NraAction);
            case PRS:
                return new Intent(this, ActivityModifyStagePrs.class);
            case ICORE:
                return new Intent(this, ActivityModifyStageICORE.class);
            // Match types without a case return null, and openStageEditor then starts nothing.
            default:
                return null;
        }
    }

    public void openBriefing() {
        startActivity(new Intent(this, ActivityStageBriefing.class));
    }

    /**
     * Unchecks every position recorded in the list's checked array; onDestroyActionMode calls it
     * when a multi-select ends.
     */
    public void clearCheckedItems() {
        SparseBooleanArray checked = stageListView.getCheckedItemPositions();
        if (checked != null) {
            for (int i = 0; i < checked.size(); i++) {
                stageListView.setItemChecked(checked.keyAt(i), false);
            }
        }
    }

    /**
     * Sums over every stage in the match, hidden ones included. Points come from Stage.scoreFor
     * and rounds from Stage.sumPoints at each stage's position. NRA Action stages also add their
     * secondary targets, counted from position 0. Example: an NRA Action stage whose targets sum
     * to 10 and whose secondary targets sum to 4 adds 14 rounds. NRA matches show rounds only;
     * every other type shows rounds and points. The totals view is made visible only for USPSA
     * Pistol and NRA in onCreate, but the text is updated whenever this runs.
     */
    public final void updateTotals() {
        Match currentMatch = AppState.currentMatch;
        ArrayList<Stage> stages = currentMatch.getStages();
        int points = 0;
        int rounds = 0;
        for (int i = 0; i < stages.size(); i++) {
            Stage stage = stages.get(i);
            points += Stage.scoreFor(currentMatch, stage.scoreType, stage.targets, stage.position);
            rounds += Stage.sumPoints(stage.targets, stage.position);
            // Add up NRA stage secondary targets
            if (stage.scoreType == Stage.ScoreType.ScoreType_NraAction) {
                rounds += Stage.sumPoints(stage.secondaryTargets, 0);
            }
        }
        TextView totalsTextView = findViewById(ViewIds.totals);
        if (currentMatch.type == Match.MatchType.NRA) {
            totalsTextView.setText(getString(R.string.stage_list_total_rounds_only,
                    Integer.toString(rounds)));
        } else {
            totalsTextView.setText(getString(R.string.stage_list_total_rounds,
                    Integer.toString(rounds),
                    Integer.toString(points)));
        }

    }

    /**
     * renumber true also writes the scores, which the merge needs after moving scorecards.
     * Failures end as a short toast and are not rethrown, so callers go on to refresh even when
     * the save failed.
     */
    public void saveMatch(final boolean renumber) {
        try {
            AppState.saveCurrentDefinition();
            if (renumber) {
                AppState.saveCurrentScores();
            }
        }
        catch (Exception e) {
            Toast.makeText(ActivityStageList.this, getString(R.string.error_save_match, e.toString()), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Request 31 carries a custom target list, 100 a classifier stage in "ext_stage", and any
     * other code is treated as a match pick for Mixed matches. Nothing is changed unless the
     * result is RESULT_OK with data.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == 31) {
                try {
                    //noinspection unchecked
                    AppState.currentMatch.customTargets = (ArrayList) data.getSerializableExtra("targets");
                    // Saving writes the whole current definition with the new custom targets; a
                    // failure shows the exception message.
                    AppState.saveCurrentDefinition();
                } catch (Exception e) {
                    Toast.makeText(ActivityStageList.this, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            } else if (requestCode == 100) {
                // If the stage has a key and a PDF path, its PDF is copied from the folder of its
                // source key into the current match's folder, so the same relative path resolves
                // under this match. A failed copy only toasts; the stage is still added.
                Stage newStage = (Stage) data.getSerializableExtra("ext_stage");
                if (newStage.key != null && newStage.pdfPath != null) {
                    FileStore store = AppState.storage;
                    File file = store.resolveFile(newStage.key, newStage.pdfPath);
                    if (file != null && file.exists()) {
                        try {
                            IoUtils.copyFile(file, store.resolveFile(AppState.currentMatch.id, newStage.pdfPath));
                        } catch (IOException e) {
                            Toast.makeText(ActivityStageList.this, e.toString(), Toast.LENGTH_LONG).show();
                        }
                    }
                }
                // A new key and empty scorecards keep the added stage from sharing identity or
                // scores with its source. updateScores then recomputes it against the current
                // match.
                newStage.key = StringUtils.newUuid();
                newStage.subtitle = StringUtils.nowTimestamp();
                newStage.modifiedDate = StringUtils.nowTimestamp();
                newStage.scorecards = new ConcurrentHashMap<>();
                newStage.updateScores(AppState.currentMatch);
                try {
                    AppState.addStage(newStage);
                } catch (Exception e) {
                    Toast.makeText(ActivityStageList.this, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            } else {
                // A blank id or an id with no listing adds nothing. Listings at the Mixed or
                // Combined level ask for confirmation first. Because the dialog returns at once,
                // its OK handler does its own refresh and totals; the refresh below has already
                // run by then.
                if (AppState.currentMatch.type == Match.MatchType.Mixed) {
                    final String ixvoliaId = data.getStringExtra("matchId");
                    if (!StringUtils.isBlank(ixvoliaId)) {
                        // If this is a series of matches or a combined match the user has to accept
                        // a combined overall ranking.
                        Listing listing = AppState.getMatches().get(ixvoliaId);
                        if (listing != null) {
                            Match.MatchType level = listing.level;
                            if (level == Match.MatchType.Mixed || level == Match.MatchType.Combined) {
                                Dialogs.showMessageDialog(this,
                                        getString(R.string.stage_list_add_series, level.label),
                                        R.string.dialogs_cancel,
                                        R.string.dialogs_ok,
                                        (dialog, which) -> {
                                            addStageFromMatch(ixvoliaId);
                                            ((StageListAdapter) stageListView.getAdapter()).refresh(AppState.currentMatch);
                                            updateTotals();
                                        });
                            } else {
                                addStageFromMatch(ixvoliaId);
                            }
                        }
                    }
                }
            }
        }
        ((StageListAdapter) stageListView.getAdapter()).refresh(AppState.currentMatch);
        // The refresh above and this recalculation run for every result, cancelled ones included,
        // because they sit outside the RESULT_OK check.
        updateTotals();

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout and toolbar are set before the AccessGate check, so the screen still has a
        // toolbar when the rest of setup is skipped.
        setContentView(R.layout.stage_list);

        Toolbar toolbar = (Toolbar) findViewById(ViewIds.toolbar);
        setSupportActionBar(toolbar);

        // When the application reports it needs a restart, the rest of setup is skipped, so
        // nothing below reads AppState.currentMatch.
        if (AccessGate.isBlocked(getApplication())) return;

        // Read only after the gate check. currentMatch must be set here, since its type drives the
        // title, buttons and adapter below.
        Match currentMatch = AppState.currentMatch;
        Match.MatchType matchType = currentMatch.type;
        boolean seriesMode = matchType == Match.MatchType.Mixed;

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(seriesMode ? R.string.stage_list_series_title : R.string.stage_list_title);
        actionBar.setSubtitle(currentMatch.name);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        progressSpinner = findViewById(ViewIds.progress_spinner);
        // The totals footer starts hidden and is shown only for these two match types.
        if (matchType == Match.MatchType.USPSA_Pistol || matchType == Match.MatchType.NRA) {
            View footer = findViewById(ViewIds.totals);
            footer.setVisibility(View.VISIBLE);
            updateTotals();
        }

        stageListView = (StickyListHeadersListView) findViewById(ViewIds.list);
        stageListView.setEmptyView(findViewById(ViewIds.empty));

        // Must follow the lookup of stageListView above, because setupAdapter attaches the adapter
        // to that view.
        setupAdapter(savedInstanceState, currentMatch);

        // Penalty and bonus editors are offered only for these time-based and steel types and are
        // hidden for the rest.
        if (matchType == Match.MatchType.Time_Plus ||
                matchType == Match.MatchType.Time_Plus_Points ||
                matchType == Match.MatchType.IDPA ||
                matchType == Match.MatchType.Steel_Challenge ||
                matchType == Match.MatchType.ICORE) {
            findViewById(ViewIds.editPenalties).setVisibility(View.VISIBLE);
            findViewById(ViewIds.editBonuses).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(ViewIds.editPenalties).setVisibility(View.GONE);
            findViewById(ViewIds.editBonuses).setVisibility(View.GONE);
        }

        findViewById(ViewIds.editTargets).setVisibility(matchType == Match.MatchType.NRA ? View.VISIBLE : View.GONE);

        // Shown here when the match type has classifier resources. The background task below can
        // also show it; neither path ever hides it.
        if (!matchType.classifierResources(currentMatch).isEmpty()) {
            findViewById(ViewIds.addClassifier).setVisibility(View.VISIBLE);
        }
        // findSimilarMatches runs off the UI thread in doInBackground. onPostExecute runs on the
        // UI thread and shows the classifier button when any similar match was found.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            public Boolean doInBackground(Void... params) {
                return !AppState.findSimilarMatches().isEmpty();
            }

            @Override
            public void onPostExecute(Boolean result) {
                if (result) {
                    findViewById(ViewIds.addClassifier).setVisibility(View.VISIBLE);
                }
            }
        }.execute();

        HashMap<String, TreeSet<ScoreEntry>> chronoScores = currentMatch.scoreEntries;
        // The chrono button appears only when the match has at least one score entry; a null map
        // counts as none.
        boolean chronoAvailable = chronoScores != null && !chronoScores.isEmpty();
        findViewById(ViewIds.addChrono).setVisibility(chronoAvailable ? View.VISIBLE : View.GONE);

        ((Button) findViewById(ViewIds.addStage)).setText(seriesMode
                ? R.string.stage_list_add_match
                : R.string.stage_list_add_stage);

    }

    /**
     * The sync item is always added. The briefing item is added only if the match has stages when
     * the menu is built.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuItem syncItem = menu.add(R.string.scores_squad_list_sync);
        syncItem.setIcon(DrawableIds.ic_sync);
        syncItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        syncItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Requests location permission, then looks for devices for the current match id
                // using this device's id. If any are found, it shows the spinner and starts the
                // sync service with them; otherwise it opens the manual sync screen.
                ActivityHelper.requestPermissions(ActivityStageList.this, Manifest.permission.ACCESS_FINE_LOCATION);

                final String clientDeviceId = NetworkHelper.getDeviceId(ActivityStageList.this);
                ArrayList<NetworkAddress> devices = DeviceFinder.findDevices(AppState.currentMatch.id, clientDeviceId);
                if (!devices.isEmpty()) {
                    progressSpinner.setVisibility(View.VISIBLE);
                    DeviceSyncService.startDeviceSync(ActivityStageList.this, devices);
                }
                else {
                    startActivity(new Intent(ActivityStageList.this, ActivityManualDeviceSync2.class));
                }
                return true;
            }
        });
        if (!AppState.currentMatch.getStages().isEmpty()) {
            MenuItem briefingItem = menu.add(R.string.scores_squad_list_briefing);
            briefingItem.setIcon(DrawableIds.ic_file_document);
            briefingItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            briefingItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    openBriefing();
                    return true;
                }
            });
        }
        return true;
    }

    /**
     * Opens the shared bonus/penalty editor; the "penalty" flag picks which list it edits (false
     * here, true in onEditPenalties).
     */
    public void onEditBonuses(View v) {
        Intent intent = new Intent(this, ActivityModifyBonusPenalties.class);
        intent.putExtra("penalty", false);
        startActivity(intent);
    }

    public void onEditPenalties(View v) {
        Intent intent = new Intent(this, ActivityModifyBonusPenalties.class);
        intent.putExtra("penalty", true);
        startActivity(intent);
    }

    /**
     * Opens the targets editor with the match's current custom targets.
     */
    public void onEditTargets(View v) {
        Match c = AppState.currentMatch;
        String title = getString(R.string.targets_edit_match_targets);
        ActivityModifyTargetsPoints.launch(ActivityStageList.this, c.customTargets, title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation just finishes this activity; other items return false and get default
        // handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ActivityHelper.handlePermissionResult(this, requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Builds the adapter again with the restored bundle so checked rows come back. This replaces
     * the adapter created in onCreate.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        setupAdapter(savedInstanceState, AppState.currentMatch);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-applies the current configuration each time the screen returns to the foreground.
        onConfigurationChanged(getResources().getConfiguration());

        // The cast requires the application object to be an AccessGate; it fills the sync code and
        // network labels.
        AccessGate application = (AccessGate) getApplication();
        TextView code = (TextView) findViewById(ViewIds.deviceSyncCode);
        TextView network = (TextView) findViewById(ViewIds.deviceSSID);
        application.showDeviceInfo(code, network);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the adapter's checked-row state so setupAdapter can restore it from the same
        // bundle.
        adapter.save(outState);
    }

    /**
     * Launch ActivityModifyStageChrono to add a chrono stage
     */
    public void onAddChrono(View view) {
        Intent intent = new Intent(this, ActivityModifyStageChrono.class);
        startActivityForResult(intent, 102);
    }

    /**
     * Its result arrives under request 100 with the chosen stage in "ext_stage".
     */
    public void onAddClassifier(View v) {
        Intent intent = new Intent(this, ActivityClassifierList.class);
        startActivityForResult(intent, 100);
    }

    public void onAddStage(View v) {
        openStageEditor(-1);
    }

    /**
     * Holds the row's position, stage and match from when the row was bound. The popup is built
     * fresh on every click, so labels such as delete/undelete and lock/unlock follow the current
     * state.
     */
    public class RowMenuListener implements View.OnClickListener {

        public final int position;
        public final Stage stage;
        public final Match match;

        public RowMenuListener(int position, Stage stage, Match match) {
            this.position = position;
            this.stage = stage;
            this.match = match;
        }

        @Override
        public void onClick(View v) {
            final PopupMenu menu = new PopupMenu(ActivityStageList.this, v);
            Menu actions = menu.getMenu();
            // For normal matches, Edit opens the stage editor for this position. For Mixed matches
            // the row is a sub-match: its key becomes the current match and this screen finishes.
            // An out-of-range position does nothing.
            actions.add(R.string.stage_list_edit).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (match.type != Match.MatchType.Mixed) {
                        openStageEditor(position);
                    } else if (!match.getStages().isEmpty() && position < match.getStages().size()) {
                        try {
                            Stage rawStage = match.getStages().get(position);
                            AppState.switchMatch(rawStage.key, getSharedPreferences("applicationPREFS", Context.MODE_PRIVATE));
                            ActivityStageList.this.finish();
                        } catch (StorageException e) {
                            Toast.makeText(ActivityStageList.this, e.toString(), Toast.LENGTH_LONG).show();
                        }
                    }
                    return true;
                }
            });

            // Delete and undelete both call AppState.updateStageAt(position); only the label and
            // confirmation text depend on stage.hidden. The dialog is not cancelable, so only Yes
            // or No closes it.
            actions.add(stage.hidden ? R.string.stage_list_undelete : R.string.stage_list_delete)
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    String message = stage.hidden
                        ? getString(R.string.stage_list_undelete_message, stage.name)
                        : getString(R.string.stage_list_delete_message, stage.name);

                    AlertDialog.Builder dialog = new AlertDialog.Builder(ActivityStageList.this)
                            .setMessage(message)
                            .setCancelable(false)
                            .setPositiveButton(R.string.dialogs_yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, int id) {
                                        try {
                                            AppState.updateStageAt(position);
                                            adapter.refresh(match);
                                        } catch (StorageException e) {
                                            Toast.makeText(ActivityStageList.this, e.getMessage(), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                    dialog.setNegativeButton(R.string.dialogs_no,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    dialog.create().show();
                    return true;
                }
            });

            if (match.type != Match.MatchType.Mixed) {
                // Copy builds a new Stage from this one with a fresh key and empty scorecards. It
                // names the copy from the stage count plus one; for example, with 4 stages, "5"
                // fills stage_edit_name_text. It then adds the copy and refreshes.
                actions.add(R.string.stage_list_copy).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        try {
                            Stage copiedStage = new Stage(stage);
                            copiedStage.key = StringUtils.newUuid();
                            copiedStage.name = getString(R.string.stage_edit_name_text,
                                    Integer.toString(match.getStages().size() + 1));
                            copiedStage.scorecards = new ConcurrentHashMap<>();
                            copiedStage.updateScores(match);

                            AppState.addStage(copiedStage);
                            adapter.refresh(match);
                        } catch (StorageException e) {
                            Toast.makeText(ActivityStageList.this, e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                        return true;
                    }
                });
                // Move options exist only in match creation mode and only for non-Mixed matches.
                // Up needs a row above and down needs a row below.
                if (AppState.isMatchCreationMode(match.id)) {
                    if (position > 0) {
                        actions.add(R.string.stage_list_move_up).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                ArrayList<Stage> stages = match.getStages();

                                // Swaps both list slots and stage numbers so that order and
                                // numbering stay matched. Example: this stage is number 3 at
                                // position 2 and the one above is number 2 at position 1.
                                // Afterwards this stage is number 2 at position 1 and the other is
                                // number 3 at position 2. The saved position is valid only because
                                // the adapter copy is refreshed after each move.
                                int index = stage.number;

                                // The stage is not in the first position.
                                Stage otherStage = stages.get(position - 1);

                                // Switch stage numbers.
                                stage.number = otherStage.number;
                                // Switch stages.
                                stages.set(position - 1, stage);

                                // Switch stage numbers.
                                otherStage.number = index;
                                // Switch stages.
                                stages.set(position, otherStage);

                                // Save changes.
                                saveMatch(false);

                                adapter.refresh(match);

                                return true;
                            }
                        });
                    }
                    if (position < match.getStages().size() - 1) {
                        // The stage is not in the last position.
                        actions.add(R.string.stage_list_move_down).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                ArrayList<Stage> stages = match.getStages();

                                // Same swap as move up, mirrored with the row at position + 1.
                                int index = stage.number;

                                Stage otherStage = stages.get(position + 1);

                                // Switch stage numbers.
                                stage.number = otherStage.number;
                                // Switch stages.
                                stages.set(position + 1, stage);

                                // Switch stage numbers.
                                otherStage.number = index;
                                // Switch stages.
                                stages.set(position, otherStage);

                                // Save changes.
                                saveMatch(false);

                                adapter.refresh(match);

                                return true;
                            }
                        });
                    }
                }

                // Stage lock / unlock
                final HashSet<String> locked = AppState.readLockedStages(match.id);
                // The locked set is read when the popup opens. The toggle changes that set and
                // saves it for the match. getViewImpl rereads the locked set for each row, so
                // notifyDataSetChanged is enough to redraw the label.
                final boolean isLocked = locked.contains(stage.key);
                actions.add(isLocked ? R.string.match_unlock : R.string.match_lock).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if(isLocked){
                            locked.remove(stage.key);
                        } else {
                            locked.add(stage.key);
                        }
                        AppState.saveLockedStages(match.id, locked);
                        ((BaseAdapter) stageListView.getAdapter()).notifyDataSetChanged();
                        return true;
                    }
                });

            }

            menu.show();
        }
    }

    /**
     * Shows a copy of the match's stage list; getCount and getViewImpl read only that copy, so it
     * must be replaced after the match changes. getItem returns null and every item id is 0.
     * Checked items are row positions, which the merge uses as indexes.
     */
    public final class StageListAdapter extends MultiChoiceBaseAdapter {

        public Match match;
        public ArrayList<Stage> stages;

        public StageListAdapter(Match m, Bundle state) {
            super(state);
            this.match = m;
            // A copy, so later edits to the match list do not show until refresh() or the merge
            // rebuilds it.
            stages = new ArrayList<>(m.getStages());
        }

        @Override
        public int getCount() {
            return this.stages.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Every row shares header id 0, and each header view is a 1-pixel TextView, so the list
         * shows no visible section headers.
         */
        @Override
        public long getHeaderId(int position) {
            return 0;
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            TextView header = new TextView(ActivityStageList.this);
            header.setHeight(1);
            return header;
        }

        /**
         * Builds a new row view each time; convertView is not reused. The label gets a deleted
         * prefix for hidden stages and an accent-colored custom name in parentheses. The second
         * line holds the summary, a locked prefix and a rotation suffix when rawMode is above 0.
         */
        @Override
        public View getViewImpl(int position, View convertView, ViewGroup parent) {
            Stage stage = stages.get(position);
            SpannableStringBuilder labelText = new SpannableStringBuilder();
            if (stage.hidden) {
                labelText.append(getString(R.string.stage_list_deleted));
            }
            labelText.append(stage.label());
            if (stage.hasCustomName()) {
                int start = labelText.length();
                labelText.append(" (").append(stage.customName).append(")");
                labelText.setSpan(
                        new ForegroundColorSpan(AccessGate.accentColor),
                        start,
                        labelText.length(),
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }

            SpannableStringBuilder valueText = new SpannableStringBuilder();
            valueText.append(StageTextFormatter.buildStageSummary(ActivityStageList.this, match, stage));
            int rawMode = stage.rawMode;
            HashSet<String> lockedStages = AppState.readLockedStages(match.id);
            if(lockedStages.contains(stage.key)) {
                String lockedText = getString(R.string.stage_list_locked);
                // Inserting at index 0 means the spans run from 0 to the prefix length. For
                // example, an 8-character locked text gets bold, red and a white background on [0,
                // 8).
                valueText.insert(0, lockedText);
                int end = lockedText.length();
                int start = 0;
                valueText.setSpan(
                        new StyleSpan(Typeface.BOLD),
                        start,
                        end,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                valueText.setSpan(new ForegroundColorSpan(Color.RED), 0, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                valueText.setSpan(new BackgroundColorSpan(Color.WHITE), 0, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            if (rawMode > 0) {
                valueText.append(getString(R.string.stage_list_rotation, Integer.toString(rawMode)));
            }

            LinearLayout mainView = (LinearLayout) getLayoutInflater().inflate(R.layout.stage_list_item, null);
            TextView mainTextView = (TextView) mainView.findViewById(ViewIds.mainLabel);
            mainTextView.setText(labelText);
            // The second label is filled only when there is text. The report icon is set only
            // then, when the stage has a non-PDF report, and shows the PDF icon if a PDF report
            // also exists.
            if (valueText.length() > 0) {
                TextView secondaryTextView = (TextView) mainView.findViewById(ViewIds.secondLabel);
                secondaryTextView.setText(valueText);
                if (stage.hasNonPdfReport()) {
                    int iconId = stage.hasPdfReport() ? DrawableIds.pdf : DrawableIds.image;
                    secondaryTextView.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
                }
            }

            View menu = mainView.findViewById(ViewIds.menuButton);
            menu.setVisibility(View.VISIBLE);
            // Each row's menu button gets a listener bound to this position, stage and match.
            menu.setOnClickListener(new RowMenuListener(position, stage, match));

            return mainView;
        }

        /**
         * Replaces the match and its stage copy, then redraws; every change path in this screen
         * ends with this or an equivalent rebuild.
         */
        public void refresh(Match match) {
            this.match = match;
            this.stages = new ArrayList<>(match.getStages());

            notifyDataSetChanged();
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The action mode offers a single merge action, shown with its text.
            MenuItem item = menu.add(Menu.NONE, ViewIds.menu_merge_stages, Menu.NONE, R.string.stage_list_merge_stages);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        /**
         * Merging needs at least two checked rows. Each checked stage is compared with the first
         * one the set yields, using matchesSignature. At the first mismatch the loop stops and the
         * error text lists that pair's differences, shown through a copyable dialog. When all
         * match, a confirmation dialog opens. The method returns false after opening it; the
         * action mode stays open until the merge finishes.
         */
        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            if (ViewIds.menu_merge_stages == item.getItemId()) {
                final Set<Long> checked = getCheckedItems();
                if (checked.size() > 1) {
                    StringBuilder error = new StringBuilder(getString(R.string.stage_list_stages_not_the_same));
                    boolean identical = true;
                    Stage baseStage = null;
                    for (Long index : checked) {
                        final Stage stage = stages.get(index.intValue());
                        if(baseStage == null) {
                            baseStage = stage;
                        } else if(!baseStage.matchesSignature(
                                stage.name,
                                stage.scoreType,
                                stage.targets,
                                stage.secondaryTargets,
                                stage.position,
                                stage.tieBreak,
                                stage.scoringEnabled,
                                stage.roundCount,
                                stage.customNameEnabled,
                                stage.customName,
                                stage.timePlusCap,
                                stage.shotsLimit,
                                stage.multiplier,
                                stage.fixedTime,
                                stage.extraScore,
                                stage.shotCount,
                                stage.bonusTime,
                                stage.countsTargets,
                                stage.timeMode,
                                stage.rawMode,
                                stage.pdfPath,
                                stage.resultsKey,
                                stage.variant,
                                stage.excludedTargets,
                                stage.dnfTargets)) {
                            identical = false;
                            error.append("\n\n").append(StageTextFormatter.appendTextNodes(new SpannableStringBuilder(),
                                    ActivityMatchSync.stageChanges(ActivityStageList.this, this.match.type, baseStage, stage), "; "));
                            break;
                        }
                    }
                    if (!identical) {
                        Dialogs.showCopyableThenFinish(ActivityStageList.this, R.string.dialogs_error, error.toString(), false);
                        return true;
                    }
                    // Merge into the first selected stage.
                    new AlertDialog.Builder(ActivityStageList.this)
                            .setMessage(R.string.stage_list_merge_message)
                            .setNegativeButton(R.string.dialogs_cancel, null)
                            .setPositiveButton(R.string.stage_list_merge_stages, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Back up the match before merging
                                    try {
                                        // The match is backed up before any change. If the backup
                                        // fails, the merge is abandoned and the cause is reported,
                                        // or the exception itself when there is no cause.
                                        AppState.createBackup(match.id, Match.BACKUP_FILES);
                                    } catch (Exception e) {
                                        Throwable errorThrowable = (e.getCause() != null) ? e.getCause() : e;
                                        Toast.makeText(ActivityStageList.this, getString(R.string.error_backup_failed, errorThrowable.toString()), Toast.LENGTH_LONG).show();
                                        return;
                                    }

                                    // The first selected stage receives the scores of all the others.
                                    Stage keeper = null;
                                    // Walks the match's live list with a counter that increases
                                    // for every element, removed ones included, so it keeps
                                    // matching the original positions in the checked set. Example:
                                    // checked {1, 3}. Stage 1 becomes the keeper; stage 3's
                                    // scorecards are submitted to it, then it is removed or
                                    // hidden.
                                    ArrayList<Stage> stages = match.getStages();
                                    Iterator<Stage> iterator = stages.iterator();
                                    int index = 0;
                                    while (iterator.hasNext()) {
                                        Stage stage = iterator.next();
                                        if (checked.contains((long) index)) {
                                            if (keeper == null) {
                                                keeper = stage;
                                            } else {
                                                // Migrate all the scores from the non-keeper to the keeper.
                                                for (StageResult entry : stage.scorecards.values()) {
                                                    // Each scorecard of a non-keeper stage is
                                                    // resubmitted to the keeper under the scorer's name
                                                    // and uid.
                                                    AppState.submitScoreLog(ActivityStageList.this, entry.name, entry, keeper, entry.uid);
                                                }

                                                // In creation mode we can fully remove the stage from the match
                                                if (AppState.isMatchCreationMode(match.id)) {
                                                    // Removing through the iterator keeps the walk
                                                    // valid. Outside creation mode the stage stays in
                                                    // the list, marked hidden and with its modifiedDate
                                                    // updated.
                                                    iterator.remove();
                                                } else {
                                                    // Otherwise the stage is marked as hidden and its modifiedDate is updated.
                                                    stage.hidden = true;
                                                    stage.modifiedDate = StringUtils.nowTimestamp();
                                                }
                                            }
                                        }
                                        index++;
                                    }
                                    // true so the moved scores are saved along with the
                                    // definition.
                                    saveMatch(true);

                                    // Rebuild the list from the updated stages
                                    StageListAdapter.this.stages = new ArrayList<>(stages);
                                    // The adapter copy was rebuilt from the changed list just
                                    // above, before this redraw. mode.finish() then ends the
                                    // selection, which clears the checks through
                                    // onDestroyActionMode.
                                    notifyDataSetChanged();
                                    mode.finish();
                                }
                            }).create().show();
                    return false;
                }
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Unchecks the rows before the base class tears down the action mode.
            clearCheckedItems();
            super.onDestroyActionMode(mode);
        }

        @Override
        public String getActionModeTitle(int count) {
            // The action mode title shows how many rows are checked.
            return getString(R.string.stage_list_selected, Integer.toString(count));
        }
    }
}
