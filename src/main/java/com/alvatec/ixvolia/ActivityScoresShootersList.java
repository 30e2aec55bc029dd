/*
 * Shows the shooters of one squad, or the full or unsquadded list, for the stage or locked stages
 * being scored, with a status color bar and score summary per row, and sends taps to the right
 * score entry or results screen. ShooterListAdapter builds its rows from AppState.currentMatch,
 * applying the saved sort, an optional per-stage rotation and a search filter; the sort choice and
 * the squad and stage indices are kept in the "applicationPREFS" preferences. Score entry runs as
 * a chain of child activities: openScoreEntry picks a stage and starts an edit or results screen,
 * and handleActivityResult reads the returned result code to continue the chain or store a
 * finished scorecard. Menu items add device sync, a Bluetooth or app timer picker with per-device
 * settings, the stage briefing, sorting, stage statistics and sharing. For matches that track
 * range officers, an RO must be chosen, and cancelling that choice closes the screen.
 */
package com.alvatec.ixvolia;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import app.base.AccessGate;
import app.base.Comparators;
import app.base.Competitor;
import app.base.Dialogs;
import app.base.AppState;
import app.base.FileViewClickListener;
import app.base.SyncResultReceiver;
import app.base.WeakDrawableSpan;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.alvatec.ixvolia.sync.DeviceSyncService;
import com.squareup.picasso.Picasso;

import app.report.ErrorReporter;

import app.image.ImageLoader;
import app.image.PdfImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import app.model.ChronoCalculator;
import app.model.Match;
import app.model.NetworkAddress;
import app.model.Shooter;
import app.model.Squad;
import app.model.Stage;
import app.model.StageResult;

import app.net.DeviceFinder;
import app.net.NetworkHelper;

import report.BriefingHtml;

import app.res.DrawableIds;
import app.res.ViewIds;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

import app.timer.DeviceScanner;
import app.timer.IntentTimer;
import app.timer.LegacyScanner;
import app.timer.LollipopScanner;
import app.timer.ResultAdapter;
import app.timer.ScoreSink;
import app.timer.TimerDevice;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.ActionBar;

import app.util.ActivityHelper;
import app.util.BluetoothUtils;
import app.util.FileUtils;
import app.util.NfcHelper;
import app.util.NumberFormatter;
import app.util.StageTextFormatter;
import app.util.StringUtils;

import work.ScorelogRecord;

public class ActivityScoresShootersList extends AppCompatActivity {

    /**
     * Sort choices offered in every match; showSortDialog appends alias for the "sass" name format
     * and then either time or hit factor, depending on whether the match type is timed.
     */
    public static final List<Comparators> SORT_OPTIONS = Arrays.asList(Comparators.regular, Comparators.randomize,
            Comparators.shooterNum, Comparators.lastName, Comparators.firstName);

    /**
     * Number of the squad at squadIndex, read in onCreate; used in titles and shared text, and
     * passed to the move-to-squad and walk-in screens.
     */
    public int squadNumber;
    /**
     * Range officer chosen in this session; its key is passed to score entry along with the
     * shooter. It stays null until one is chosen, and always when the match does not track ROs.
     */
    public Shooter currentRo;
    public ListView listView;
    public ShooterListAdapter shooterAdapter;
    public View progressSpinner;
    public MenuItem stageInfoItem;
    public MenuItem searchItem;
    public MenuItem timerItem;
    /**
     * Current sort; decoded from sortPref in onCreate and replaced by the sort dialog. Its
     * comparator also sets the order of the shared text.
     */
    public Comparators sortType;
    public SyncResultReceiver syncReceiver;
    /**
     * Live connection to the saved timer device, opened by startTimer; stopped and cleared in
     * onPause and when the device dialog is cancelled, and any earlier one is stopped before a new
     * one opens.
     */
    public TimerDevice activeTimer;
    public FirebaseAnalytics analytics;
    /**
     * Pending score log records observed while resumed; observers are removed in onPause, so each
     * onResume attaches one fresh observer instead of adding duplicates.
     */
    public LiveData<List<ScorelogRecord>> pendingLogs;
    /**
     * Index into match.getStages(), or -1 when the list covers the locked stages instead of one
     * stage.
     */
    public int stageIndex = -1;
    /**
     * Squad index passed to match.getSquad; -1 picks the full-list title and hides both the share
     * item and the move-to-squad row, while -2 picks the unsquadded title and hides only the share
     * item.
     */
    public int squadIndex = -1;
    /**
     * Stored code of the chosen sort; saveSortType keeps it in step with the preference, and
     * buildStatsText decodes it again to sort the next-competitor list.
     */
    public String sortPref = "";
    /**
     * 1 for ascending, -1 for descending; passed to every comparatorFor call.
     */
    public int sortDirection = 1;

    /**
     * Saves the current scores and reports success. On any exception it shows a toast with the
     * error text and returns false, so handleActivityResult skips the logging steps that assume
     * the save happened.
     */
    public static boolean saveScoresSafely(Context context) {
        try {
            AppState.saveCurrentScores();
            return true;
        } catch (Exception e) {
            Toast.makeText(context, context.getString(R.string.error_save_scores, e.toString()), Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * Formats a millisecond span through plural resources. Seconds appear only when the span is
     * under an hour and under ten minutes. Example: 125000 ms gives 125 s, so 2 minutes and 5
     * seconds, both shown; 3725000 ms gives 3725 s, 62 minutes, then 1 hour and 2 minutes, with no
     * seconds part.
     */
    public static String formatDuration(long duration, Resources res) {
        long totalSeconds = duration / 1000L;
        long minutes = totalSeconds / 60;
        long hours = minutes / 60;
        // Seconds are taken while minutes still holds the full count, before minutes is cut down
        // to the remainder within the hour.
        long seconds = totalSeconds - (minutes * 60L);
        minutes = minutes - (hours * 60L);
        StringBuilder b = new StringBuilder();
        String prefix = "";
        if (hours > 0) {
            b.append(res.getQuantityString(R.plurals.duration_hour, (int) hours, hours));
            prefix = " ";
        }
        if (minutes > 0) {
            b.append(prefix);
            b.append(res.getQuantityString(R.plurals.duration_minutes, (int) minutes, minutes));
            prefix = " ";
        }
        // A span under one second still produces the seconds text for 0, so the result is never
        // empty.
        if (hours == 0) {
            if (minutes == 0 || minutes < 10) {
                b.append(prefix);
                b.append(res.getQuantityString(R.plurals.duration_seconds, (int) seconds, seconds));
            }
        }
        return b.toString();
    }

    /**
     * Maps a scoring type to the activity that edits it. Types not listed return null, which makes
     * buildEditIntent return null, and then nothing is started.
     */
    public static Class<?> getEditActivityClass(Stage.ScoreType type) {
        switch (type) {
            case ScoreType_Fixed:
            case ScoreType_TimePlus:
            case ScoreType_Comstock:
            case ScoreType_Comstock2:
            case ScoreType_Virginia:
                return ActivityScoresEditScores.class;
            case ScoreType_IDPA:
                return ActivityScoresEditIDPAScores.class;
            case ScoreType_RawPoints:
                return ActivityScoresEditRawPoints.class;
            case ScoreType_ProAm:
            case ScoreType_NraAction:
                return ActivityScoresEditPointsScores.class;
            case ScoreType_PrsPrecisionRifle:
            case ScoreType_PrsShotsLimited:
                return ActivityScoresEditPrsScores.class;
            case ScoreType_TimePlus_UPL:
                return ActivityScoresEditUplScores.class;
            case ScoreType_SteelChallenge:
            case ScoreType_TimePlusCustom:
            case ScoreType_IcoreSteel:
                return ActivityScoresEditSCScores.class;
            case ScoreType_Chrono:
                return ActivityScoresEditChrono.class;
            case ScoreType_IcoreFixedTime:
            case ScoreType_IcoreShotsUnlimited:
            case ScoreType_IcoreShotsLimited:
                return ActivityScoresEditIcoreScores.class;
            default:
                return null;
        }
    }

    /**
     * Reloads the squad's shooters into the adapter, which re-sorts and redraws, and retitles the
     * stage info item once the menu exists. Called after a child activity returns and when a sync
     * saves the match; it is synchronized on the activity.
     */
    public synchronized void updateStageInfoTitle(Match match, ArrayList<Stage> stageList) {
        Stage stage = null;
        // A -1 or out-of-range stageIndex leaves stage null, and getStageTitle then receives null.
        if (stageIndex > -1 && stageIndex < stageList.size()) {
            stage = stageList.get(stageIndex);
        }
        Squad squad = match.getSquad(squadIndex);
        ArrayList<Shooter> squadShooters = match.getShootersForSquad(squad);
        shooterAdapter.setShooters(squadShooters);
        if (stageInfoItem != null) {
            stageInfoItem.setTitle(match.getStageTitle(squad, stage));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {

        // The stage list is read again because a child screen or a sync may have changed it; if
        // the index no longer fits, the screen closes instead of handling the result.
        final Match match = AppState.currentMatch;
        ArrayList<Stage> stageList = match.getStages();

        if (stageList.isEmpty() || stageList.size() <= stageIndex) {
            // something went wrong?
            finish();
        } else {
            // Runs before the refresh below, so a scorecard stored by this call shows in the
            // rebuilt rows.
            handleActivityResult(resultCode, imageReturnedIntent, this, match, stageList, stageIndex, squadIndex);

            // Refresh the list and the stage info title
            updateStageInfoTitle(match, stageList);

            super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        }
    }

    /**
     * Reads the squad and stage indices, sets the titles, restores the sort, builds the adapter
     * and registers for sync broadcasts. Several early exits call finish when the stage selection
     * no longer matches the match.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.list3);
        setSupportActionBar((Toolbar)findViewById(ViewIds.toolbar));

        try {
            Intent intent = getIntent();
            // If reading the intent throws, the catch falls back to the indices that onPause saved
            // under the same preference keys.
            squadIndex = intent.getIntExtra("indexSquad", -1);
            stageIndex = intent.getIntExtra("indexStage", -1);
        } catch (Exception e) {
            SharedPreferences settings = getSharedPreferences("applicationPREFS", 0);
            squadIndex = settings.getInt(
                    ActivityScoresShootersList.class.getSimpleName() + "-" + "indexSquad", -1);
            stageIndex = settings.getInt(
                    ActivityScoresShootersList.class.getSimpleName() + "-" + "indexStage", -1);
        }

        // Blocked access returns before any list setup, so the adapter, list and receiver fields
        // stay null.
        if (AccessGate.isBlocked(getApplication())) {
            return;
        }

        progressSpinner = findViewById(ViewIds.progress_spinner);

        final Match match = AppState.currentMatch;
        final Squad squad = match.getSquad(squadIndex);
        squadNumber = squad.number;

        String title;
        if (squadIndex == -1) {
            title = getString(R.string.scores_shooter_list_title);
        } else if (squadIndex == -2) {
            title = getString(R.string.shooter_list_unsquadded);
        } else {
            title = getString(R.string.scores_stage_list_squad, Integer.toString(squadNumber));

        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(title);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        // The subtitle names the single stage or, failing that, the locked stages; an index past
        // the stage list, or a locked stage key the match no longer has, closes the screen.
        if (stageIndex != -1) {
            final ArrayList<Stage> stageList = match.getStages();

            if (stageList.isEmpty() || stageList.size() <= stageIndex) {
                finish();
                return;
            }

            actionBar.setSubtitle(stageList.get(stageIndex).title());
        } else {
            final HashSet<String> lockedStages = AppState.readLockedStages(match.id);
            // Exactly one locked stage gets its own title; zero or several are joined by
            // getStageNames, and a null result closes the screen.
            if (lockedStages.size() == 1) {
                String skey = lockedStages.iterator().next();
                Stage stg = match.findStage(skey);
                if (stg == null) {
                    finish();
                    return;
                }
                actionBar.setSubtitle(stg.title());
            } else {
                String title2 = match.getStageNames(lockedStages);
                if (title2 == null) {
                    finish();
                    return;
                }

                actionBar.setSubtitle(getString(R.string.scores_shooter_list_stages, title2));
            }

        }

        // Sort code and direction are read from the same preference keys that saveSortType and
        // saveSortDirection write.
        SharedPreferences settings = getSharedPreferences("applicationPREFS", 0);
        sortPref = settings.getString("scoresShooterListSortPref", Comparators.regular.code);
        sortDirection = settings.getInt("scoresShooterListAscendingPref", 1);
        sortType = Comparators.fromCode(sortPref, match.type.timed);
        // Alias sorting is only offered in the dialog for the "sass" name format; a stored alias
        // choice in any other match falls back to regular, and the reset is saved.
        if (sortType == Comparators.alias && !"sass".equalsIgnoreCase(match.nameFormat)) {
            sortType = Comparators.regular;
            saveSortType(sortType.code);
        }

        // refresh reads sortType, stageIndex and squadIndex, so all three must be set before
        // setShooters runs.
        shooterAdapter = new ShooterListAdapter();
        shooterAdapter.setShooters(match.getShootersForSquad(squad));

        listView = (ListView) findViewById(ViewIds.list);
        // The adapter is also the click listener, so rows and taps use the same position mapping
        // for the header and extra rows.
        listView.setOnItemClickListener(shooterAdapter);
        listView.setAdapter(shooterAdapter);

        // This subclass refreshes the rows and title whenever a sync saves the match; it listens
        // on the local "sync" action and is unregistered and detached in onDestroy.
        syncReceiver = new SyncResultReceiver(this) {
            @Override
            public void onMatchSaved(Match match) {
                updateStageInfoTitle(match, match.getStages());
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, new IntentFilter("sync"));
        analytics = FirebaseAnalytics.getInstance(this);
    }

    /**
     * Builds every menu item in code. Search, sync and sort are always added; timer, briefing,
     * stage info and share depend on the current stage selection and squad.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        searchItem = menu.add(R.string.scores_shooter_list_search);
        searchItem.setIcon(DrawableIds.ic_magnify);
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        final SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
        searchView.setQueryHint(getString(R.string.scores_shooter_list_search_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submit also hides the keyboard and drops focus; both submit and each keystroke
                // run the same adapter filter.
                InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                Filter filter = shooterAdapter.getFilter();
                filter.filter(query);
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                Filter filter = shooterAdapter.getFilter();
                filter.filter(query);
                return true;
            }
        });
        searchItem.setActionView(searchView);

        MenuItem deviceSyncItem = menu.add(R.string.scores_squad_list_sync);
        deviceSyncItem.setIcon(DrawableIds.ic_sync);
        deviceSyncItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        deviceSyncItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Requests fine location permission, then reads the network id used to find other
                // devices of this match.
                ActivityHelper.requestPermissions(ActivityScoresShootersList.this, "android.permission.ACCESS_FINE_LOCATION");

                String ssid = NetworkHelper.getDeviceId(ActivityScoresShootersList.this);

                // If peers are found, the sync service starts and the spinner shows; if none are
                // found, the manual sync screen opens.
                ArrayList<NetworkAddress> addrs = DeviceFinder.findDevices(AppState.currentMatch.id, ssid);
                if (!addrs.isEmpty()) {
                    progressSpinner.setVisibility(View.VISIBLE);
                    DeviceSyncService.startDeviceSync(ActivityScoresShootersList.this, addrs);
                } else {
                    startActivity(new Intent(ActivityScoresShootersList.this, ActivityManualDeviceSync2.class));
                }
                return true;
            }
        });

        // Locked stages take priority over stageIndex here, as in getSelectedStages.
        final ArrayList<Stage> stageList = getSelectedStages();

        // The timer item appears only when a stage takes timer input and either Bluetooth is on or
        // an app timer is installed. Its icon shows whether a timer is saved.
        if (hasTimerEligibleStage(stageList) && (BluetoothUtils.isBluetoothEnabled(this) || !IntentTimer.listTimers(this).isEmpty())) {
            SharedPreferences settings = getSharedPreferences("applicationPREFS", 0);
            String tstr = settings.getString("scoresEditTimer", null);

            timerItem = menu.add(R.string.scores_shooter_list_timer);
            timerItem.setIcon(StringUtils.isBlank(tstr) ? DrawableIds.ic_timer_off : DrawableIds.ic_timer);
            timerItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            timerItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    startTimer();
                    return true;
                }
            });
        }

        // The briefing item needs at least one selected stage.
        if (!stageList.isEmpty()) {
            MenuItem briefingItem = menu.add(R.string.scores_squad_list_briefing);
            briefingItem.setIcon(DrawableIds.ic_file_document);
            briefingItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            briefingItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    openBriefing();
                    return true;
                }
            });
        }

        MenuItem sortMenuItem = menu.add(R.string.scores_shooter_list_sort);
        sortMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        sortMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                showSortDialog();
                return true;
            }
        });

        final Match match = AppState.currentMatch;
        final ArrayList<Stage> stageList2 = match.getStages();
        // Stage info appears only for a single valid stage. Its dialog text comes from
        // buildStatsText with no shooter, so only the duration statistics show.
        if (stageIndex != -1 && stageIndex < stageList2.size()) {
            final Squad squad = match.getSquad(squadIndex);
            final Stage stage = stageList2.get(stageIndex);

            stageInfoItem = menu.add(match.getStageTitle(squad, stage));
            stageInfoItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            stageInfoItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    new AlertDialog.Builder(ActivityScoresShootersList.this)
                            .setCancelable(true)
                            .setTitle(R.string.scores_shooter_list_stage_info)
                            .setMessage(buildStatsText(match, squad, stage, null, sortPref, sortDirection, getResources()))
                            .setPositiveButton(R.string.dialogs_ok, null)
                            .show();
                    return true;
                }
            });
        }

        // Share is limited to a real squad, because its title uses the squad number.
        if (squadIndex != -2 && squadIndex != -1) {
            MenuItem shareItem = menu.add(R.string.scores_shooter_list_share);
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            shareItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (!shooterAdapter.shooters.isEmpty()) {
                        Match match = AppState.currentMatch;
                        Stage stage = currentStage(match);
                        // Sorts a copy so the visible order, including any stage rotation, stays
                        // as it is; StageComparator wraps the current sort for the stage from
                        // currentStage.
                        ArrayList<Shooter> sorted = new ArrayList<>(shooterAdapter.shooters);
                        Collections.sort(sorted, new Shooter.StageComparator(stage, sortType.comparatorFor(match, stage, sortDirection)));
                        String title = getString(R.string.scores_stage_list_squad, Integer.toString(squadNumber));
                        StringBuilder b = new StringBuilder();
                        b.append(title);
                        b.append("\n\n");

                        for(Shooter shtr : sorted) {
                            b.append(shtr.describe(match.type, match.nameFormat));
                            b.append("\n");
                        }

                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_SUBJECT, title);
                        intent.putExtra(Intent.EXTRA_TEXT, b.toString());
                        PackageManager packageManager = getPackageManager();
                        List<ResolveInfo> resInfos = packageManager.queryIntentActivities(intent, 0);
                        // With no app to receive plain text, the click returns false instead of
                        // calling startActivity, which would throw for an intent no activity
                        // resolves.
                        if (resInfos.isEmpty()) {
                            return false;
                        }

                        startActivity(intent);
                    }

                    return true;
                }
            });
        }

        return true;
    }

    @Override
    public void onDestroy() {
        // Clearing activity drops the receiver's reference to this activity once it is unregistered.
        if (syncReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
            syncReceiver.activity = null;
            syncReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up arrow is handled; it closes the screen the same way back does.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stops any open timer connection and the score log observer, stores the indices so onCreate
     * can fall back to them, and turns off NFC foreground dispatch, passing whether the app is
     * unlocked.
     */
    @Override public void onPause() {
        super.onPause();
        if (activeTimer != null) {
            activeTimer.stop();
            activeTimer = null;
        }
        if (pendingLogs != null) {
            pendingLogs.removeObservers(this);
        }

        SharedPreferences settings = getSharedPreferences("applicationPREFS", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(ActivityScoresShootersList.class.getSimpleName() + "-"
                + "indexSquad", squadIndex);
        editor.putInt(ActivityScoresShootersList.class.getSimpleName() + "-"
                + "indexStage", stageIndex);
        // commit writes synchronously, so the indices are stored before this method returns.
        editor.commit();

        AccessGate app = (AccessGate) getApplication();
        NfcHelper.disableNfcForegroundDispatch(this, !app.isLocked());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Lets ActivityHelper act on the permission outcome before the framework's default
        // handling.
        ActivityHelper.handlePermissionResult(this, requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Re-applies the configuration, shows the device sync info and enables NFC dispatch. For
     * RO-tracking matches it shows the chosen RO or asks for one, and with score logging it shows
     * the pending count.
     */
    @Override public void onResume() {
        super.onResume();
        onConfigurationChanged(getResources().getConfiguration());

        AccessGate app = (AccessGate) getApplication();
        app.showDeviceInfo((TextView)findViewById(ViewIds.deviceSyncCode), (TextView)findViewById(ViewIds.deviceSSID));

        NfcHelper.enableNfcForegroundDispatch(this, !app.isLocked());

        final Match match = AppState.currentMatch;
        String roMode = match.trackRo;
        // RO tracking is on only for the two named modes. When no RO is chosen yet, the picker
        // opens unless the launching intent's roID extra is "SKIP".
        if ("selfServed".equalsIgnoreCase(roMode) || "preregistered".equalsIgnoreCase(roMode)) {
            if (currentRo != null) {
                showCurrentRo(match, currentRo);
            } else if (!"SKIP".equals(getIntent().getStringExtra("roID"))) {
                currentRoClick(null);
            }
        }

        // With score logging on, the count of pending records updates live, and the banner is
        // hidden at zero.
        if (match.scoreLogEnabled) {
            pendingLogs = AppState.observeWork(this);
            pendingLogs.observe(this, new Observer<List<ScorelogRecord>>() {
                @Override
                public void onChanged(List<ScorelogRecord> scorelogRecords) {
                    int c = scorelogRecords.size();
                    TextView tv = (TextView)findViewById(ViewIds.pendingScorelogs);
                    if (c > 0) {
                        tv.setText(getString(R.string.scores_shooter_list_scorelogs_pending, Integer.toString(c)));
                        tv.setVisibility(View.VISIBLE);
                    } else {
                        tv.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first collapses an open search and clears its filter, so only a second back closes
        // the screen. Other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (searchItem != null && searchItem.isActionViewExpanded()) {
                searchItem.collapseActionView();
                Filter filter = shooterAdapter.getFilter();
                filter.filter("");
                return true;
            } else {
                finish();
                return true;
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Handles NFC tags delivered by foreground dispatch: the tag id, in hex, finds a shooter,
     * whose score entry opens using the locked stages. Any error is logged and ignored; an intent
     * without a tag, for example, fails at getId and lands in the catch.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            byte[] ids = tag.getId();
            String hexId = StringUtils.bytesToHex(ids);
            Shooter shooter = AppState.currentMatch.findByNfcTag(hexId);
            if (shooter != null) {
                openScoreEntry(this, shooter, currentRo, squadIndex, stageIndex, false, AppState.readLockedStages(AppState.currentMatch.id));
            } else {
                Toast.makeText(this,
                        R.string.match_unknown_nfc_tag,
                        Toast.LENGTH_LONG).show();
            }
        } catch (Throwable e) {
            Log.e("Ixvolia", "NFC error or unsupported", e);
        }
    }

    /**
     * Stores the chosen timer as a serialized string, or removes it for null, and switches the
     * menu icon to match.
     */
    public void saveTimerSetting(Competitor ct) {
        SharedPreferences settings = getSharedPreferences("applicationPREFS", 0);
        SharedPreferences.Editor editor = settings.edit();
        if (ct == null) {
            editor.remove("scoresEditTimer");
        } else {
            editor.putString("scoresEditTimer", ct.serialize());
        }
        editor.commit();
        if (timerItem != null) {
            timerItem.setIcon(ct == null ? DrawableIds.ic_timer_off : DrawableIds.ic_timer);
        }
    }

    /**
     * Adapter over the visible shooters plus up to three extra rows: a stage file or image header
     * at the top and, after the shooters, the move-to-squad and walk-in rows. getView and
     * onItemClick share the same position mapping, so a change to one must be made in both.
     */
    public final class ShooterListAdapter extends BaseAdapter implements Filterable, AdapterView.OnItemClickListener {

        /**
         * Full list for the squad, as given to setShooters; refresh and filtering always start
         * from it.
         */
        public ArrayList<Shooter> shooters;
        /**
         * Sorted, possibly rotated and filtered rows that list positions map onto.
         */
        public ArrayList<Shooter> filteredShooters;
        /**
         * True when the single stage is Comstock, Comstock2, Virginia or Fixed; rows then show hit
         * factor, the Apens value and the warning count.
         */
        public boolean showHitFactor;
        /**
         * Stages whose scorecards feed the row counts and status. It stays empty until refresh
         * finds a stage index or locked stages.
         */
        public ArrayList<Stage> stageList = new ArrayList<Stage>();
        public boolean hasSecondaryImage = false;
        public boolean hasStageFile = false;
        /**
         * Tag-to-color map for the name text, rebuilt on every refresh from the match check-in
         * settings.
         */
        public LinkedHashMap<String, Integer> headerColors = new LinkedHashMap<>();
        /**
         * Both flags are fixed when the adapter is built, so a change in walk-in mode or squad
         * index needs a new adapter.
         */
        public final boolean showWalkin = AppState.isWalkIn(AppState.currentMatch.id);
        public final boolean showMoveToSquad = AppState.moveToSquadEnabled && squadIndex != -1;

        /**
         * Header row for a stage image bundled as a class resource; tapping it opens the briefing.
         */
        public View stageImageRow(ViewGroup parent, final Match match) {
            final Stage stage = stageList.get(0);
            ImageView imageView = (ImageView) getLayoutInflater().inflate(R.layout.stage_img_item, parent, false);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openBriefing();
                }
            });

            // getResource resolves the stage's image path on the classpath, and toExternalForm
            // turns it into the URL string passed to the loader.
            String asset = ShooterListAdapter.class.getResource(stage.imagePath(match)).toExternalForm();
            ImageLoader.with(ActivityScoresShootersList.this).load(asset)
                    .fit()
                    .centerInside()
                    .into(imageView);
            return imageView;
        }

        /**
         * Header row for the stage's report file in the match folder. A PDF is rendered to an
         * image and opens in a file viewer when tapped; any other file loads as an image and opens
         * the briefing.
         */
        public View stagePdfRow(ViewGroup parent, final Match match) {
            final Stage stage = stageList.get(0);
            ImageView imageView = (ImageView) getLayoutInflater().inflate(R.layout.stage_img_item, parent, false);
            File file = new File(AppState.matchFolder(match.id), stage.getReportName());
            if (stage.hasPdfReport()) {
                imageView.measure(0, 0);
                PdfImageLoader.with(ActivityScoresShootersList.this).load("pdf:" + file.getAbsolutePath())
                        .fit()
                        .centerInside()
                        .into(imageView);
                imageView.setOnClickListener(new FileViewClickListener(ActivityScoresShootersList.this, file, stage.label()));
            } else {
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openBriefing();
                    }
                });
                Picasso.get().load(file)
                        .fit()
                        .centerInside()
                        .into(imageView);
            }

            return imageView;
        }

        /**
         * Text row after the shooters that leads to the move-to-squad screen. It is styled in code
         * and carries no holder tag, so shooterRowView never reuses it as a shooter row.
         */
        public View moveToSquadRow() {
            TextView textView = new TextView(ActivityScoresShootersList.this);
            textView.setText(R.string.scores_shooter_list_move_to_squad);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
            textView.setTypeface(null, Typeface.BOLD);
            textView.setBackgroundColor(Color.argb(255, 222, 222, 222));
            textView.setPadding(0, 15, 0, 15);
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(AccessGate.textColor);
            return textView;
        }

        /**
         * Text row for adding a walk-in, built like the move-to-squad row and likewise without a
         * holder tag.
         */
        public View addWalkinRow() {
            TextView textView = new TextView(ActivityScoresShootersList.this);
            textView.setText(R.string.scores_shooter_list_add_walkin);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
            textView.setTypeface(null, Typeface.BOLD);
            textView.setBackgroundColor(Color.argb(255, 222, 222, 222));
            textView.setPadding(0, 15, 0, 15);
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
            textView.setTextColor(AccessGate.textColor);
            return textView;
        }

        /**
         * Replaces the source list and recomputes stages, sort and rotation through refresh; any
         * search filter in effect is dropped.
         */
        public void setShooters(ArrayList<Shooter> shooters) {
            this.shooters = shooters;
            refresh();
        }

        /**
         * Example: five visible shooters with a header and both extra rows give 5 + 1 + 1 + 1 = 8.
         */
        @Override
        public int getCount() {
            int count = filteredShooters.size() + (showMoveToSquad ? 1 : 0) + (showWalkin ? 1 : 0);
            if (hasStageFile || hasSecondaryImage) {
                count++;
            }
            return count;
        }

        /**
         * Rows are built from position in getView, so items and ids are not used.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final Match match = AppState.currentMatch;
            // Header rows come first. A stage file takes precedence over an image, and position is
            // shifted down by one so the rest maps onto shooters.
            if (hasStageFile) {
                if (position == 0)
                    return stagePdfRow(parent, match);
                --position; // skip the header row
            } else if (hasSecondaryImage) {
                if (position == 0)
                    return stageImageRow(parent, match);
                --position; // skip the header row
            }

            // Example with five shooters and move-to-squad on: shifted position 5 is that row and
            // 6 is the walk-in row; with move-to-squad off, position 5 is the walk-in row.
            if (showMoveToSquad && position == filteredShooters.size()) {
                return moveToSquadRow();
            }

            // getCount leaves room for this row only when showWalkin is set, so this position is
            // not reached otherwise.
            if (position == filteredShooters.size() + (showMoveToSquad ? 1 : 0)) {
                return addWalkinRow();
            }

            return shooterRowView(position, convertView, parent, match);
        }

        /**
         * Inflates a row and stores its label views in a ShooterRowHolder tag, so recycled rows
         * skip the view lookups.
         */
        public final View newShooterRow(int position, ViewGroup parent) {
            View row;
            row = getLayoutInflater().inflate(R.layout.shooter_list_item2,
                    parent, false);
            TextView mainLabel = (TextView)row.findViewById(ViewIds.mainLabel);
            TextView mainColor = (TextView)row.findViewById(ViewIds.mainColor);
            TextView leftLabel = (TextView)row.findViewById(ViewIds.leftLabel);
            TextView rightLabel = (TextView)row.findViewById(ViewIds.rightLabel);
            TextView centerLabel = (TextView)row.findViewById(ViewIds.centerLabel);
            ShooterRowHolder holder = new ShooterRowHolder();
            holder.mainLabel = mainLabel;
            holder.mainColor = mainColor;
            holder.leftLabel = leftLabel;
            holder.rightLabel = rightLabel;
            holder.centerLabel = centerLabel;
            row.setTag(holder);
            return row;
        }

        /**
         * Fills one shooter row: the name with any DQ or SDQ prefix and its tag color, a left
         * summary, right-side time or flag badge, and a status color bar.
         */
        public View shooterRowView(int position, View convertView, ViewGroup parent, Match match) {

            View row;
            ShooterRowHolder holder;

            if (convertView == null) {
                row = newShooterRow(position, parent);
                holder = (ShooterRowHolder)row.getTag();
            } else {
                row = convertView;
                holder = (ShooterRowHolder)convertView.getTag();
                // A recycled view without a holder is a header or extra row, so a new shooter row
                // is built in its place.
                if (holder == null) {
                    row = newShooterRow(position, parent);
                    holder = (ShooterRowHolder) row.getTag();
                }
            }

            Shooter shooter = filteredShooters.get(position);
            SpannableStringBuilder leftText = new SpannableStringBuilder();
            SpannableStringBuilder rightText = new SpannableStringBuilder();
            String label = shooter.buildLabel(match.type, match.nameFormat);
            int stageCount = stageList.size();
            // counts[0] is how many of the stages are scored and counts[1] is the flag count; only
            // these two entries are read.
            int[] counts = shooter.sumCounts(stageList, match);
            int scoredCount = counts[0];
            int flagCount = counts[1];
            int color;
            // A disqualified shooter gets the DQ prefix and a white bar; the flag count is shown
            // only when there is exactly one stage.
            if (shooter.disqualifiedFlag) {
                label = getString(R.string.scores_shooter_list_dq_label) + label;
                if (stageCount == 1 && flagCount > 0) {
                    // Example: flagCount 3 makes rightText three spaces, then 3, then a space; the
                    // red bold span starts at index 2, so one padding space is colored on each
                    // side of the digits.
                    int start = rightText.length() + 2;
                    rightText.append("   ").append(Integer.toString(flagCount)).append(" ");
                    rightText.setSpan(new BackgroundColorSpan(Color.RED), start, rightText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    rightText.setSpan(new ForegroundColorSpan(Color.WHITE), start, rightText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    rightText.setSpan(new StyleSpan(Typeface.BOLD), start, rightText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                }
                color = Color.WHITE;
            } else {
                color = Color.GREEN;
                // With several stages the bar is green when all are scored, red when some are, and
                // white when none are. Example: 2 of 3 scored gives red.
                if (stageCount > 1) {
                    leftText.append(getString(R.string.scores_shooter_list_scored_label,
                            Integer.toString(scoredCount), Integer.toString(stageCount)));
                    if (scoredCount > 0) {
                        color = scoredCount == stageCount ? Color.GREEN : Color.RED;
                    } else {
                        color = Color.WHITE;
                    }
                } else if (stageCount == 1) {
                    Stage stage = stageList.get(0);
                    StageResult scorecard = stage.getScorecard(shooter.getKey());
                    if (scorecard == null) {
                        leftText.append(getString(R.string.scores_shooter_list_incomplete_label));
                        color = Color.WHITE;
                    } else if (scorecard.completionState != 1) {
                        leftText.append(scorecard.getCompletionLabel());
                        color = Color.RED;
                    } else {
                        // A stage DQ on a finished card turns the bar white and adds the SDQ
                        // prefix; a finished ordinary card keeps the green set above.
                        if (scorecard.sdq) {
                            label = getString(R.string.scores_shooter_list_sdq_label) + label;
                            color = Color.WHITE;
                        }
                        if (scorecard.disqualified) {
                            leftText.append(getString(R.string.scores_shooter_list_dnf_label));
                        } else {
                            // Each mark adds a gray badge over its first three characters; the
                            // fourth, a space, separates it from what follows.
                            if (match.showMarks) {
                                if (scorecard.getFieldEntry("ss") != null) {
                                    int start = leftText.length();
                                    leftText.append(" S  ");
                                    leftText.setSpan(new BackgroundColorSpan(Color.GRAY), start, start + 3, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                                    leftText.setSpan(new ForegroundColorSpan(Color.WHITE), start, start + 3, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                                }
                                if (scorecard.getFieldEntry("rs") != null) {
                                    int start = leftText.length();
                                    leftText.append(" R  ");
                                    leftText.setSpan(new BackgroundColorSpan(Color.GRAY), start, start + 3, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                                    leftText.setSpan(new ForegroundColorSpan(Color.WHITE), start, start + 3, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                                }
                            }
                            // Hit-factor stages show the hit factor, then the Apens value with a
                            // percent sign when apenPercent is set, and the warning count from
                            // index 1 of countPenalties.
                            if (showHitFactor) {
                                leftText.append(getString(R.string.scores_shooter_list_hf,
                                        Double.valueOf(scorecard.hitFactor)));
                                if (scorecard.apenValue > 0) {
                                    leftText.append(" Apens:" + scorecard.apenValue);
                                    if (scorecard.apenPercent) {
                                        leftText.append("%");
                                    }
                                }
                                int[] penaltyCounts = scorecard.countPenalties(match.penalties, scorecard.zoneHits);
                                if (penaltyCounts[1] > 0) {
                                    leftText.append(" Warns:" + penaltyCounts[1]);
                                }
                            } else {
                                // Otherwise points-based types show points. NraAction adds time on
                                // the right only when it counts targets and has a fixed time.
                                Stage.ScoreType scoreType = stage.scoreType;
                                if (scoreType == Stage.ScoreType.ScoreType_RawPoints) {
                                    leftText.append(getString(R.string.scores_shooter_list_points,
                                            Integer.toString(scorecard.totalPoints)));
                                } else if (scoreType == Stage.ScoreType.ScoreType_NraAction) {
                                    if (stage.countsTargets && stage.fixedTime > 0) {
                                        rightText.append(getString(R.string.scores_shooter_list_time,
                                                Double.valueOf(NumberFormatter.roundToTwoDecimals(scorecard.timeValue))));
                                    }
                                    leftText.append(getString(R.string.scores_shooter_list_points,
                                            NumberFormatter.formatTwoDecimals(scorecard.hitFactor)));
                                } else if (scoreType == Stage.ScoreType.ScoreType_PrsPrecisionRifle
                                        || scoreType == Stage.ScoreType.ScoreType_PrsShotsLimited
                                        || scoreType == Stage.ScoreType.ScoreType_ProAm) {
                                    leftText.append(getString(R.string.scores_shooter_list_points,
                                            NumberFormatter.formatTwoDecimals(scorecard.hitFactor)));
                                }
                            }
                            // Right-side time is chosen separately. Chrono shows its label and
                            // notes, the time for timed matches and the power factor; PRS types
                            // show time only when targets are counted; all other types show time
                            // except Fixed, RawPoints, ProAm and NraAction.
                            Stage.ScoreType scoreType = stage.scoreType;
                            if (scoreType == Stage.ScoreType.ScoreType_Chrono) {
                                ChronoCalculator chrono = scorecard.stageInfo;
                                if (chrono != null) {
                                    leftText.append(chrono.label);
                                    if (!StringUtils.isBlank(scorecard.stageInfo.notes)) {
                                        leftText.append(" : ").append(scorecard.stageInfo.notes);
                                    }
                                    boolean showTime = match.type.timed && scorecard.timeValue > 0.0;
                                    if (showTime) {
                                        rightText.append(getString(R.string.scores_shooter_list_time,
                                                Double.valueOf(NumberFormatter.roundToTwoDecimals(scorecard.timeValue))));
                                    }
                                    String powerFactor = scorecard.describeScores(match, shooter);
                                    if (!StringUtils.isBlank(powerFactor)) {
                                        if (showTime) {
                                            rightText.append("  ");
                                        }
                                        rightText.append(powerFactor).append(" PF");
                                    }
                                }
                            } else if (scoreType != Stage.ScoreType.ScoreType_PrsPrecisionRifle
                                    && scoreType != Stage.ScoreType.ScoreType_PrsShotsLimited) {
                                if (scoreType != Stage.ScoreType.ScoreType_Fixed && scoreType != Stage.ScoreType.ScoreType_RawPoints
                                        && scoreType != Stage.ScoreType.ScoreType_ProAm && scoreType != Stage.ScoreType.ScoreType_NraAction) {
                                    rightText.append(getString(R.string.scores_shooter_list_time,
                                            Double.valueOf(NumberFormatter.roundToTwoDecimals(scorecard.timeValue))));
                                    // A one-character span draws a timer icon after the time when
                                    // the scorecard has strings.
                                    if (scorecard.hasStrings()) {
                                        int start = rightText.length();
                                        rightText.append(" ");
                                        rightText.setSpan(new WeakDrawableSpan(ActivityScoresShootersList.this, DrawableIds.timer2),
                                                start, start + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    }
                                }
                            } else if (stage.countsTargets) {
                                rightText.append(getString(R.string.scores_shooter_list_time,
                                        Double.valueOf(NumberFormatter.roundToTwoDecimals(scorecard.timeValue))));
                                if (scorecard.hasStrings()) {
                                    int start = rightText.length();
                                    rightText.append(" ");
                                    rightText.setSpan(new WeakDrawableSpan(ActivityScoresShootersList.this, DrawableIds.timer2),
                                            start, start + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }
                            }
                        }
                    }
                    // The same red flag badge as in the DQ case, but with two padding spaces, so
                    // the span starts one past the old length.
                    if (flagCount > 0) {
                        int start = rightText.length() + 1;
                        rightText.append("  ").append(Integer.toString(flagCount)).append(" ");
                        rightText.setSpan(new BackgroundColorSpan(Color.RED), start, rightText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        rightText.setSpan(new ForegroundColorSpan(Color.WHITE), start, rightText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        rightText.setSpan(new StyleSpan(Typeface.BOLD), start, rightText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                } else {
                    // With no stages at all, the row stays white with no summary.
                    color = Color.WHITE;
                }
            }

            SpannableStringBuilder nameText = new SpannableStringBuilder(label);
            // The name color is the first check-in color that matches the shooter's tags.
            nameText.setSpan(new ForegroundColorSpan(StageTextFormatter.firstMatchingColor(headerColors, shooter.tags)),
                    0, nameText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            StageTextFormatter.appendShooterInfo(nameText, shooter, match);

            holder.mainLabel.setText(nameText);
            holder.leftLabel.setText(leftText);
            holder.rightLabel.setText(rightText);
            holder.mainColor.setBackgroundColor(color != Color.WHITE ? color : Color.WHITE);
            return row;
        }

        /**
         * Rebuilds the visible list from shooters: resolves the stage list, the header flags and
         * hit-factor mode, then sorts, optionally rotates and redraws. Any search filter in effect
         * is dropped.
         */
        public void refresh() {
            filteredShooters = new ArrayList<Shooter>(shooters);
            Stage singleStage = null;
            final Match match = AppState.currentMatch;
            // An index beyond the stage list, or no locked stages, keeps the previous stageList.
            if (stageIndex != -1) {
                ArrayList<Stage> stgs = match.getStages();
                if (stgs.size() > 0 && stageIndex < stgs.size()) {
                    singleStage = stgs.get(stageIndex);
                    stageList = new ArrayList<Stage>();
                    stageList.add(singleStage);
                }
            } else {
                ArrayList<Stage> stgs = AppState.getLockedStages();
                if (!stgs.isEmpty()) {
                    singleStage = stgs.get(0);
                    stageList = stgs;
                }
            }
            // The header row shows only for exactly one stage. showHitFactor is only recomputed
            // for one stage; with several stages it keeps its earlier value.
            hasSecondaryImage = false;
            hasStageFile = false;
            if (stageList.size() == 1) {
                singleStage = stageList.get(0);
                hasSecondaryImage = BriefingHtml.hasImageResource(match, singleStage);

                if (singleStage.hasNonPdfReport()) {
                    File file = new File(AppState.matchFolder(match.id), singleStage.getReportName());
                    // The file header needs the report to exist. A PDF also needs Android Lollipop
                    // or later, and any other file must be a valid image.
                    hasStageFile = file.exists();
                    if (hasStageFile) {
                        if (singleStage.hasPdfReport()) {
                            hasStageFile = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
                        } else {
                            hasStageFile = FileUtils.isValidImage(file.getAbsolutePath());
                        }
                    }
                }

                Stage.ScoreType scoreType = singleStage.scoreType;
                showHitFactor = (scoreType == Stage.ScoreType.ScoreType_Comstock
                        || scoreType == Stage.ScoreType.ScoreType_Comstock2
                        || scoreType == Stage.ScoreType.ScoreType_Virginia
                        || scoreType == Stage.ScoreType.ScoreType_Fixed);
            }
            // With several locked stages, the first one is passed to the comparator; with no stage
            // at all, null is passed.
            Collections.sort(filteredShooters, sortType.comparatorFor(match, singleStage, sortDirection));

            // Rotate the start of the order by the stage offset when listing a single squad
            if (!filteredShooters.isEmpty() && sortType.timed
                    && squadIndex != -1
                    && !stageList.isEmpty() && singleStage != null) {
                // Example: a sorted list A, B, C, D with rawMode 2 becomes C, D, A, B, since each
                // step moves the head to the end.
                int rawMode = singleStage.rawMode;

                for (int i = 0; i < rawMode; i++) {
                    Shooter ro = filteredShooters.remove(0);
                    filteredShooters.add(ro);
                }
            }

            headerColors = StageTextFormatter.buildColorMap(match.checkins, match.checkinColors);
            notifyDataSetChanged();
        }

        /**
         * Mirrors the mapping in getView. A tap on the header row does nothing here, because the
         * image or file view has its own click listener.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (hasStageFile || hasSecondaryImage) {
                if (position == 0) {
                    return;
                }
                --position; // skip the header row
            }
            if (showMoveToSquad && position == filteredShooters.size()) {
                Intent intent = new Intent(ActivityScoresShootersList.this, ActivityMoveShooterToSquad.class);
                intent.putExtra("squad", squadNumber);
                // Move-to-squad and walk-in both start with request code 88; on return,
                // onActivityResult refreshes the list.
                startActivityForResult(intent, 88);
            } else if (position == filteredShooters.size() + (showMoveToSquad ? 1 : 0)) {
                // walk in
                WebView wv = new WebView(ActivityScoresShootersList.this);
                // The walk-in notice is a bundled HTML asset, whose file name comes from a string
                // resource, shown in a WebView; OK opens the shooter editor for a new walk-on in
                // this squad.
                wv.getSettings().setAllowFileAccess(true);
                wv.getSettings().setAllowFileAccessFromFileURLs(true);
                wv.loadUrl("file:///android_asset/" + getString(R.string.shooter_list_walkin_html));
                wv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                new AlertDialog.Builder(ActivityScoresShootersList.this)
                        .setView(wv)
                        .setTitle(R.string.shooter_list_walkin_info)
                        .setCancelable(true)
                        .setNegativeButton(R.string.dialogs_cancel, null)
                        .setPositiveButton(R.string.dialogs_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                Intent intent = new Intent(ActivityScoresShootersList.this, ActivityModifyShooter.class);
                                intent.putExtra("index", -1);
                                intent.putExtra("squad", squadNumber);
                                intent.putExtra("walkon", true);
                                intent.putExtra("private", false);
                                startActivityForResult(intent, 88);
                            }
                        }).show();
            } else {
                // Score entry gets an empty lock set when the stage-scoring preference is on or
                // any squad is locked, so openScoreEntry does not step through the locked stages;
                // otherwise it gets the locked stages.
                boolean useSingle = getSharedPreferences("applicationPREFS", 0).getBoolean("stageScoringPref", false);
                if (!useSingle && !AppState.readLockedSquads(AppState.currentMatch.id).isEmpty()) {
                    useSingle = true;
                }

                Shooter shooter = filteredShooters.get(position);
                openScoreEntry(ActivityScoresShootersList.this, shooter, currentRo, squadIndex, stageIndex, false,
                        useSingle ? new HashSet<String>() : AppState.readLockedStages(AppState.currentMatch.id));
            }
        }

        /**
         * Created on the first getFilter call and reused afterwards.
         */
        private Filter filter;

        @Override
        public Filter getFilter() {
            if (filter == null)
            filter = new Filter() {
                @Override
                public FilterResults performFiltering(CharSequence constraint) {
                    // Filter runs this step on a worker thread. A null parse result keeps a copy
                    // of every shooter in the shooters list's own order; filter results are not
                    // re-sorted or rotated here.
                    String matchString = constraint.toString();
                    Shooter.Filter filters = Shooter.parseFilter(matchString);
                    ArrayList<Shooter> filtered;
                    if (filters == null) {
                        filtered = new ArrayList<Shooter>(shooters);
                    } else {
                        filtered = filters.selectMatches(shooters, AppState.currentMatch, stageList);
                    }

                    FilterResults results = new FilterResults();
                    results.values = filtered;
                    results.count = filtered.size();
                    return results;
                }

                // Runs on the UI thread and swaps in the filtered list before redrawing.
                @SuppressWarnings("unchecked")
                @Override
                public void publishResults(CharSequence constraint,
                                              FilterResults results) {
                    filteredShooters = (ArrayList<Shooter>) results.values;
                    notifyDataSetChanged();

                }
            };
            return filter;
        }

    }

    /**
     * Makes ro the current RO and shows its row, with a closed or open lock depending on whether
     * it has a code.
     */
    public void showCurrentRo(Match match, Shooter ro) {
        currentRo = ro;
        findViewById(ViewIds.currentRoRow).setVisibility(View.VISIBLE);
        TextView roTextView = (TextView) findViewById(ViewIds.currentRoText);
        roTextView.setText(ro.buildLabel(match.type, match.nameFormat));
        ImageView imageView = (ImageView)findViewById(ViewIds.currentRoPin);
        final int icon = ro.hasRegistration() ? DrawableIds.lock_white : DrawableIds.lock_open_white;
        imageView.setImageResource(icon);
    }

    /**
     * Updates the field and the stored preference; callers refresh the adapter afterwards.
     */
    public void saveSortType(String sort) {
        sortPref = sort;
        SharedPreferences settings = getSharedPreferences("applicationPREFS", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("scoresShooterListSortPref", sort);
        editor.commit();
    }

    /**
     * Stores 1 or -1 the same way; the sort dialog refreshes the list after calling it.
     */
    public void saveSortDirection(int dir) {
        sortDirection = dir;
        SharedPreferences settings = getSharedPreferences("applicationPREFS", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("scoresShooterListAscendingPref", dir);
        editor.commit();
    }

    /**
     * True when any stage passes its score rule or has a timer-based score type; an empty list
     * gives false.
     */
    public final boolean hasTimerEligibleStage(ArrayList<Stage> stageList) {
        boolean found = false;
        for (Stage stg : stageList) {
            if (stg.passesScoreRule() || stg.scoreType.timerBased) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Locked stages, in match order, take priority; otherwise the single stage at stageIndex if it
     * is valid; otherwise the list is empty.
     */
    public ArrayList<Stage> getSelectedStages() {
        ArrayList<Stage> stageList = new ArrayList<Stage>();
        HashSet<String> locked = AppState.readLockedStages(AppState.currentMatch.id);
        if (!locked.isEmpty()) {
            for(Stage stage : AppState.currentMatch.getStages()) {
                if (locked.contains(stage.key)) {
                    stageList.add(stage);
                }
            }
        } else if (stageIndex != -1) {
            ArrayList<Stage> stages = AppState.currentMatch.getStages();
            if (stageIndex < stages.size()) {
                stageList.add(stages.get(stageIndex));
            }
        }
        return stageList;
    }

    /**
     * Opens the timer picker: checks permissions and location, lists the saved device and any app
     * timers, and scans for Bluetooth timers while the dialog is open.
     */
    @TargetApi(18)
    public void startTimer() {
        String[] permissions = BluetoothUtils.getRequiredPermissions();
        // When the permissions are not yet granted, the method returns without opening the picker.
        if (!ActivityHelper.requestPermissions(this, permissions)) {
            return;
        }

        // The picker is gated on location services; the dialog offers a jump to location settings
        // and makes links in its message clickable.
        if (!isLocationEnabled()) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setMessage(getText(R.string.dialogs_location_services))
                    .setPositiveButton(R.string.dialogs_ok, null)
                    .setNeutralButton(R.string.dialogs_permission_settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
                            dialog.dismiss();
                        }
                    })
                    .create();
            dialog.show();
            ((TextView)dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
            return;
        }

        try {
            // Entries are keyed by name, so an app timer with the saved device's name is not added
            // twice. The saved device goes in first and is marked hidden.
            final HashMap<String, Competitor> entries = new HashMap<>();
            final ResultAdapter adapter = new ResultAdapter(this);

            final SharedPreferences settings = getSharedPreferences("applicationPREFS", 0);
            final String tstr = settings.getString("scoresEditTimer", null);
            final Competitor prevDevice = Competitor.parse(tstr);

            if (prevDevice != null) {
                prevDevice.hidden = true;
                entries.put(prevDevice.name, prevDevice);

                // For a known device type, a live connection to the saved device is opened; every
                // callback only redraws the picker list. Any earlier connection is stopped first.
                TimerDevice.DeviceType deviceType = TimerDevice.DeviceType.fromName(prevDevice.organization);
                if (deviceType != null) {
                    ScoreSink sink = new ScoreSink() {
                        @Override
                        public void setTimerIcon(boolean on) {
                            adapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onTimerTick(long elapsedTime, long offset) {
                            adapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onTimerData(Map<String, Object> info) {
                            adapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onShotsRecorded(TreeMap<Integer, Double> shots, long elapsedTime, long timeOffset, boolean reset) {
                            adapter.notifyDataSetChanged();
                        }

                        @Override
                        public void showMessage(String message) {
                            adapter.notifyDataSetChanged();
                        }
                    };
                    if (activeTimer != null) {
                        activeTimer.stop();
                    }
                    activeTimer = deviceType.createDevice(this, sink, prevDevice);
                }
            }
            for (Competitor timerApp : IntentTimer.listTimers(this)) {
                if (!entries.containsKey(timerApp.name))
                    entries.put(timerApp.name, timerApp);
            }
            adapter.setEntries(entries.values());
            final AlertDialog dialog = buildDevicesDialog(prevDevice, adapter);
            dialog.show();

            BluetoothManager bluetoothManager =
                    (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();


            // Scanning runs only with an enabled adapter, and the scanner class depends on the
            // Android version. Cancelling the dialog stops the scan and the live timer.
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {

                final DeviceScanner scanner;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    scanner = new LollipopScanner(this, dialog, bluetoothAdapter, adapter, entries, prevDevice);
                } else {
                    scanner = new LegacyScanner(this, dialog, bluetoothAdapter, adapter, entries, prevDevice);
                }

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlog) {
                        scanner.setScanning(false);
                        if (activeTimer != null) {
                            activeTimer.stop();
                            activeTimer = null;
                        }
                    }
                });

                scanner.setScanning(true);
            }
        } catch(Exception e) {
            // Any failure is reported through ErrorReporter instead of propagating.
            ErrorReporter.getInstance().report(e);
        }
    }

    /**
     * Picking an entry saves it as the timer and Remove clears it; the device settings button is
     * added only for a saved device.
     */
    public AlertDialog buildDevicesDialog(final Competitor prevDevice, final ResultAdapter adapter) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.scores_shooter_list_devices)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Competitor obj = (Competitor)adapter.getItem(which);
                        saveTimerSetting(obj);
                        dialog.dismiss();
                    }
                })
                .setNeutralButton(R.string.dialogs_remove, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveTimerSetting(null);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.dialogs_cancel, null)
                .setCancelable(true);
        if (prevDevice != null) {
            builder.setPositiveButton(R.string.scores_shooter_list_device_settings, new ShowDeviceSettingsClickListener(this, prevDevice));
        }
        return builder.create();
    }

    /**
     * Edits the saved device's par time, sensitivity and echo settings, as far as its type
     * supports them, and writes the result back to the "scoresEditTimer" preference. Throughout,
     * -1 marks an unset value.
     */
    public static void showDeviceSettings(final Activity activity, Match match, Stage stage, final Competitor prevDevice,
                                          final DialogInterface.OnClickListener listener) {
        TimerDevice.DeviceType type = TimerDevice.DeviceType.fromName(prevDevice.organization);
        if (type == null) {
            return;
        }

        final boolean exclusive = type.isExclusive();
        final boolean timed = type.isTimed();
        final boolean remote = type.isRemote();
        final int[] idRange = type.getIdRange();
        // A type with no sensitivity range, no remote echo and no timing has nothing to edit.
        if (idRange == null && !remote && !timed) {
            return;
        }

        final View view = activity.getLayoutInflater().inflate(R.layout.device_settings, null);

        final CheckBox parStage = (CheckBox) view.findViewById(ViewIds.parTimeStage);
        final CheckBox parSet = (CheckBox) view.findViewById(ViewIds.parTimeSet);
        final TextView parLabel = (TextView) view.findViewById(ViewIds.parTimeLabel);
        final EditText parOther = (EditText) view.findViewById(ViewIds.parTime);
        final View scoreRow = view.findViewById(ViewIds.parTimeRow);

        final CheckBox sensCheckSet = (CheckBox) view.findViewById(ViewIds.sensitivitySet);
        final TextView sensLabel = (TextView) view.findViewById(ViewIds.sensitivityLabel);
        final EditText sensOther = (EditText) view.findViewById(ViewIds.sensitivity);

        final CheckBox echoSet = (CheckBox) view.findViewById(ViewIds.echoSet);
        final TextView echoLabel = (TextView) view.findViewById(ViewIds.echoLabel);
        final EditText echoOther = (EditText) view.findViewById(ViewIds.echo);

        // Ticking the stage par box disables the custom par controls and hides the custom value
        // row; unticking it shows that row again only if the custom box is ticked.
        if (timed) {
            parStage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    parSet.setEnabled(!isChecked);
                    parLabel.setEnabled(!isChecked);
                    parOther.setEnabled(!isChecked);
                    scoreRow.setVisibility(!isChecked && parSet.isChecked() ? View.VISIBLE : View.GONE);
                }
            });
            // Exclusive types show a checkbox per setting so each can be turned on separately; for
            // other types the boxes are set checked, so their values are always saved.
            if (exclusive) {
                parSet.setVisibility(View.VISIBLE);
                parSet.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        scoreRow.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    }
                });
            }

            String label = activity.getString(R.string.scores_shooter_list_device_partime_stage);
            double lim = 0;
            if (stage != null) {
                lim = stage.timeLimitFor(match);
            }
            // Example: a stage limit of 12.5 makes the label end with " (12.5)"; with no stage or
            // a limit of 0, the label stays plain.
            parStage.setText(lim > 0 ? label + " (" + NumberFormatter.formatOneDecimal(lim) + ")" : label);
            parStage.setVisibility(View.VISIBLE);

            // finished holds whether the stage par is used.
            parStage.setChecked(prevDevice.finished);

            TextWatcher timeWatcher = new PrsTimeTextWatcher(parOther, TimeFormat.DEFAULT) {
                @Override
                public void onTimeChanged() {

                }
            };
            parOther.addTextChangedListener(timeWatcher);
            parOther.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    if (b) {
                        parOther.setSelection(parOther.getText().length());
                    }
                }
            });

            // A custom par shows only when the stage par is off and points is not -1; the field is
            // then filled with that value to one decimal.
            boolean checkParOther = !prevDevice.finished && prevDevice.points > -1;
            parSet.setChecked(!exclusive || checkParOther);
            scoreRow.setVisibility(checkParOther ? View.VISIBLE : View.GONE);
            if (checkParOther) {
                double coertTime = prevDevice.points > -1 ? prevDevice.points : 0;
                parOther.setText(NumberFormatter.formatOneDecimal(coertTime));
            }
        }

        // Without a sensitivity range its row is hidden, and the par field's keyboard action
        // becomes Go.
        if (idRange == null) {
            view.findViewById(ViewIds.sensitivityRow).setVisibility(View.GONE);
            parOther.setImeOptions(EditorInfo.IME_ACTION_GO);
        } else {
            if (exclusive) {
                sensCheckSet.setVisibility(View.VISIBLE);
                sensCheckSet.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        sensLabel.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                        sensOther.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    }
                });
            }

            // The label shows the allowed range as low-high from idRange.
            sensLabel.setText(activity.getString(R.string.scores_shooter_list_device_sensitivity, idRange[0] + "-" + idRange[1]));

            // season holds the saved sensitivity; -1 leaves the field empty.
            boolean checkSens = prevDevice.season > -1;
            sensOther.setText(checkSens ? "" + prevDevice.season : "");
            sensCheckSet.setChecked(!exclusive || checkSens);
            if (exclusive && !checkSens) {
                sensLabel.setVisibility(View.GONE);
                sensOther.setVisibility(View.GONE);
            }
        }

        // Non-remote types hide the echo row; remote ones fill it from episode with two decimals.
        if (!remote) {
            view.findViewById(ViewIds.echoRow).setVisibility(View.GONE);
            parOther.setImeOptions(EditorInfo.IME_ACTION_GO);
        } else {
            if (exclusive) {
                echoSet.setVisibility(View.VISIBLE);
                echoSet.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        echoLabel.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                        echoOther.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    }
                });
            }

            boolean checkEcho = prevDevice.episode > -1;
            echoOther.setText(checkEcho ? NumberFormatter.formatTwoDecimals(prevDevice.episode) : "");

            echoOther.addTextChangedListener(new PrsTimeTextWatcher(echoOther, TimeFormat.DEFAULT) {
                @Override
                public void onTimeChanged() {

                }
            });
            echoOther.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    if (b) {
                        echoOther.setSelection(echoOther.getText().length());
                    }
                }
            });
            echoSet.setChecked(!exclusive || checkEcho);
            if (exclusive && !checkEcho) {
                echoLabel.setVisibility(View.GONE);
                echoOther.setVisibility(View.GONE);
            }
        }


        // Save writes back only the groups this type supports; an unticked box or unparsable text
        // stores -1. The dialog title is the device's code.
        AlertDialog settingsDialog = new AlertDialog.Builder(activity)
                .setTitle(prevDevice.code)
                .setView(view)
                .setNegativeButton(R.string.dialogs_cancel, null)
                .setPositiveButton(R.string.dialogs_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (idRange != null) {
                            prevDevice.season = sensCheckSet.isChecked() ? NumberFormatter.parseIntOrDefault(sensOther.getText().toString(), -1) : -1;
                        }
                        if (remote) {
                            prevDevice.episode = echoSet.isChecked() ? NumberFormatter.parseDoubleOrDefault(echoOther.getText().toString(), -1) : -1;
                        }
                        if (timed) {
                            prevDevice.finished = parStage.isChecked();
                            prevDevice.points = parSet.isChecked() ? NumberFormatter.parseDoubleOrDefault(parOther.getText().toString(), -1) : -1;
                        }

                        SharedPreferences.Editor editor = activity.getSharedPreferences("applicationPREFS", 0).edit();
                        editor.putString("scoresEditTimer", prevDevice.serialize());
                        editor.commit();

                        // listener lets the caller act after the setting is stored.
                        if (listener != null) {
                            listener.onClick(dialog, which);
                        }
                    }
                })
                .create();
        settingsDialog.show();
        parOther.requestFocus();
    }

    /**
     * Opens the briefing for stageIndex, which is -1 when the list covers the locked stages.
     */
    public void openBriefing() {
        Intent intent = new Intent(this, ActivityStageBriefing.class);
        intent.putExtra("extStageIdx", stageIndex);
        startActivity(intent);
    }

    /**
     * Builds the sort dialog in code: a direction checkbox, then one radio row per option. Any
     * choice closes the dialog, stores the setting and refreshes the list.
     */
    public void showSortDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setTitle(getString(R.string.scores_shooter_list_sort_title));
        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.VERTICAL);

        l.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        l.setPadding(5, 10, 5, 10);
        final CheckBox cb = new CheckBox(this);
        cb.setText(sortDirection == 1 ? R.string.shooter_list_sort_ascending : R.string.shooter_list_sort_descending);
        cb.setTextColor(Color.BLACK);

        cb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        // Checked means descending (-1) and unchecked means ascending (1).
        cb.setChecked(sortDirection == 1 ? false : true);

        cb.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (cb.isChecked()) {
                    cb.setText(R.string.shooter_list_sort_descending);
                    sortDirection = -1;
                } else {
                    cb.setText(R.string.shooter_list_sort_ascending);
                    sortDirection = 1;
                }
                saveSortDirection(sortDirection);
                shooterAdapter.refresh();
            }
        });
        l.addView(cb);

        View divider = new View(this);
        divider.setBackgroundColor(AccessGate.dividerColor);
        divider.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 4));
        l.addView(divider);

        ArrayList<Comparators> options = new ArrayList<Comparators>(SORT_OPTIONS);

        if ("sass".equalsIgnoreCase(AppState.currentMatch.nameFormat)) {
            options.add(Comparators.alias);
        }

        // The last option is time for timed match types and hit factor otherwise.
        options.add(AppState.currentMatch.type.timed ? Comparators.time : Comparators.hitFactor);

        final ArrayList<RadioButton> radioButtons = new ArrayList<RadioButton>();
        // The radio buttons sit in separate rows rather than one RadioGroup, so exclusivity is
        // kept by clearing them all by hand.
        View.OnClickListener onClick = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                for (int i = 0; i < radioButtons.size(); i++) {
                    RadioButton tmp = radioButtons.get(i);
                    tmp.setChecked(false);
                }
                RadioButton rb = (RadioButton) v;
                rb.setChecked(true);
                sortType = (Comparators) rb.getTag();
                saveSortType(sortType.code);
                shooterAdapter.refresh();
            }
        };

        LayoutInflater inflater = getLayoutInflater();
        for (int i = 0; i < options.size(); i++) {
            if (i != 0) {
                View div = new View(this);
                div.setBackgroundColor(AccessGate.dividerColor);
                div.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
                l.addView(div);
            }

            LinearLayout line = (LinearLayout) inflater.inflate(R.layout.sort_order_scores, l, false);
            l.addView(line);
            final Comparators setting = options.get(i);
            final RadioButton rb = (RadioButton) line.getChildAt(0);
            rb.setOnClickListener(onClick);
            rb.setText(setting.label);
            rb.setTag(setting);
            rb.setChecked(sortType == setting);
            radioButtons.add(rb);
            // Randomize also gets a redo icon, which reshuffles the adapter's shooter list in
            // place, saves the match definition and selects randomize.
            if (setting == Comparators.randomize) {
                ImageView img = (ImageView) line.getChildAt(1);
                img.setImageResource(DrawableIds.redo);
                img.setBackgroundColor(Color.TRANSPARENT);
                img.setVisibility(View.VISIBLE);
                img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        Match.shuffle(shooterAdapter.shooters);
                        saveMatchSafely();

                        for (int j = 0; j < radioButtons.size(); j++) {
                            RadioButton tmp = radioButtons.get(j);
                            tmp.setChecked(false);
                        }
                        rb.setChecked(true);
                        sortType = Comparators.randomize;
                        saveSortType(sortType.code);
                        shooterAdapter.refresh();
                    }
                });
            }
        }

        ScrollView sv = new ScrollView(this);
        sv.addView(l);
        dialog.setView(sv);
        dialog.show();
    }

    /**
     * An explicit stage index wins, then the first locked stage; with neither, the result is null.
     */
    public Stage currentStage(Match match) {
        Stage stage = null;
        if (stageIndex != -1) {
            ArrayList<Stage> smages = match.getStages();
            stage = smages.get(stageIndex);
        } else {
            ArrayList<Stage> smages = AppState.getLockedStages();
            if (!smages.isEmpty()) {
                stage = smages.get(0);
            }
        }
        return stage;
    }

    public boolean isLocationEnabled() {
        // before Android P, fall back to the location mode setting
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(LOCATION_SERVICE);
            return locationManager.isLocationEnabled();
        }

        int locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        // A missing setting reads as off, because LOCATION_MODE_OFF is passed as the default.
        return locationMode != Settings.Secure.LOCATION_MODE_OFF;
    }

    /**
     * Opens the RO picker. Self-served mode lists all RO candidates, with recent ROs and this
     * squad first; otherwise only shooters tagged RO are listed. The negative button closes the
     * screen, so scoring waits on a choice.
     */
    public void currentRoClick(View view) {
        final Match match = AppState.currentMatch;
        final boolean selfServed = "selfServed".equalsIgnoreCase(match.trackRo);
        ArrayList<Shooter> shooters = match.getRoShooters();
        final RoListAdapter adapter;
        if (selfServed) {
            adapter = new RoListAdapter(match, shooters, squadNumber);
        } else {
            // show all shooters tagged as RO
            adapter = new AllShootersAdapter(match,
                    new Shooter.TagFilter("RO").selectMatches(shooters, match, null));
        }
        Dialogs.showStickyListDialog(this, R.string.scores_shooter_list_ro_title, adapter,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Shooter shooter = adapter.shooters.get(which);
                        // An RO with a registration code must enter it; one without a code takes
                        // effect at once and moves to the front of the recent RO list.
                        if (shooter.hasRegistration()) {
                            promptRoCode(match, shooter);
                        } else {
                            recordRecentRo(match.id, shooter.getKey());
                            showCurrentRo(match, shooter);
                        }
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
    }

    /**
     * Checks the typed code against the RO's stored registration. A wrong code shows an error
     * whose OK closes the screen, and cancel and back close it too.
     */
    public void promptRoCode(final Match match, final Shooter shooter) {
        final View passwordView = getLayoutInflater().inflate(R.layout.password, null);
        Dialogs.createPasswordDialog(this, getString(R.string.scores_shooter_list_ro_code), passwordView, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                EditText etPassword = (EditText) passwordView.findViewById(ViewIds.password);
                String passwd = etPassword.getText().toString();
                if (Match.checkRoCode(match.id, shooter.registration, passwd)) {
                    recordRecentRo(match.id, shooter.getKey());
                    showCurrentRo(match, shooter);
                } else {
                    Dialogs.showOkDialog(ActivityScoresShootersList.this, R.string.scores_shooter_list_ro_error, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                }
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
    }

    /**
     * Moves ro to the front of the match's recent RO list and keeps at most six. Example: a full
     * list of six plus a new key grows to seven and drops the last; an existing key only moves, so
     * the size stays the same.
     */
    public void recordRecentRo(String matchId, String ro) {
        ArrayList<String> rosters = AppState.readRosters(matchId);
        rosters.remove(ro);
        rosters.add(0, ro);
        final int max = 6;
        if (rosters.size() > max) {
            rosters.remove(rosters.size() - 1);
        }
        AppState.saveRosters(matchId, rosters);
    }

    /**
     * Lets the current RO set a code: blank clears it; otherwise its hash for this match is stored
     * with a fresh timestamp. The lock icon is then updated and the match saved.
     */
    public void currentRoPinClick(View view) {
        final View passwordView = getLayoutInflater().inflate(R.layout.password, null);
        Dialogs.createViewDialog(this, getString(R.string.shooter_edit_ro_code_title), passwordView, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                EditText etPassword = (EditText) passwordView.findViewById(ViewIds.password);
                String passwd = etPassword.getText().toString();
                currentRo.registration = StringUtils.isBlank(passwd) ? null : Match.hashRoCode(AppState.currentMatch.id, passwd);
                currentRo.registrationUpdated = StringUtils.nowTimestamp();
                ImageView imageView = (ImageView)findViewById(ViewIds.currentRoPin);
                final int icon = currentRo.hasRegistration() ? DrawableIds.lock_white : DrawableIds.lock_open_white;
                imageView.setImageResource(icon);
                saveMatchSafely();
            }
        });
    }

    /**
     * Saves the match definition, showing a toast with the error instead of throwing.
     */
    public void saveMatchSafely() {
        try {
            AppState.saveCurrentDefinition();
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.error_save_match, e.toString()), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Chooses the stage to score and starts either the edit screen or the results screen for the
     * shooter.
     */
    public static void openScoreEntry(final Activity activity, Shooter shooter, Shooter ro, int indexSquad, int indexStage, boolean save, HashSet<String> lockSet) {
        final Match match = AppState.currentMatch;
        ArrayList<Stage> stageList = match.getStages();
        Stage stage;
        // With no stage index and locked stages to walk, the first locked stage without a
        // scorecard is chosen, or else the first locked stage. Example: stages s1, s2 and s3 with
        // s1 and s3 locked and s1 scored picks s3 at index 2; with both scored it picks s1 at
        // index 0.
        if (indexStage == -1) {
            // find the selected stage
            boolean useSingle = activity.getSharedPreferences("applicationPREFS", 0).getBoolean("stageScoringPref", false);

            if (!useSingle && !lockSet.isEmpty()) {
                stage = null;
                for (int i = 0; i < stageList.size(); i++) {
                    Stage stg = stageList.get(i);
                    if (lockSet.contains(stg.key) && stg.getScorecard(shooter.getKey()) == null) {
                        indexStage = i;
                        stage = stg;
                        break;
                    }
                }

                // didn't find one
                if (stage == null) {
                    // Pick the first stage
                    for (int i = 0; i < stageList.size(); i++) {
                        Stage stg = stageList.get(i);
                        if (lockSet.contains(stg.key)) {
                            indexStage = i;
                            stage = stg;
                            break;
                        }
                    }
                }
            } else {
                stage = null;
            }
        } else {
            stage = stageList.get(indexStage);
        }

        // If no stage was chosen, the first stage is used, so the match needs at least one stage
        // here.
        if (indexStage == -1) {
            stage = stageList.get(0);
            indexStage = 0;
        }

        // An existing scorecard is recalculated before the choice below, with speedHigh set when
        // the name matches the ipsc format.
        StageResult scorecard = stage.getScorecard(shooter.getKey());
        if (scorecard != null) {
            // recalculate the scorecard for this shooter and stage
            boolean speedHigh = Match.MatchType.matchesFormat("ipsc", match.name, match.nameFormat);
            scorecard.recalculate(match, shooter, stage, speedHigh);
        }

        // The edit screen opens when the shooter is not disqualified and has no finished
        // scorecard; otherwise the results screen opens and receives save.
        if (!shooter.disqualifiedFlag && (scorecard == null || scorecard.completionState != 1)) {
            startEditActivity(activity, shooter.getKey(), ro == null ? null : ro.getKey(), indexSquad, indexStage, -1, lockSet);
        } else {
            startReviewActivity(activity, shooter.getKey(), ro == null ? null : ro.getKey(), stage, scorecard, indexSquad, indexStage, save, lockSet);
        }
    }

    /**
     * Continues the score entry chain from a child's result code, reading the shooter, RO, stage
     * index and locked stages from the returned extras. Result codes other than 83 to 87 are
     * ignored.
     */
    @SuppressWarnings("unchecked")
    public static void handleActivityResult(int resultCode, Intent data, Activity activity, Match match, ArrayList<Stage> stageList, int stageIndex, int squad) {
        // 85 reopens score entry for the next stage index, which may lead to either the edit or
        // the results screen.
        if (resultCode == 85) {
            int nextStageIdx = data.getIntExtra("indexStage", -1);
            if (nextStageIdx > -1) {
                String shooterKey = data.getStringExtra("shooterID");
                String roID = data.getStringExtra("roID");
                HashSet<String> lockedStages = (HashSet<String>)data.getSerializableExtra("lockedStages");
                boolean save = data.getBooleanExtra("save", false);

                Shooter shooter = match.findShooter(shooterKey);
                if (shooter != null) {
                    Shooter ro = match.findShooter(roID);
                    openScoreEntry(activity, shooter, ro, squad, nextStageIdx, save, lockedStages);
                }
            }
        } else if (resultCode == 84) {
            String shooterKey = data.getStringExtra("shooterID");
            String roKey = data.getStringExtra("roID");
            int listNumber = data.getIntExtra("listNumber", -1);
            int nextStageIdx = data.getIntExtra("indexStage", -1);
            if (nextStageIdx > -1) {
                HashSet<String> lockedStages = (HashSet<String>)data.getSerializableExtra("lockedStages");
                startEditActivity(activity, shooterKey, roKey, squad, nextStageIdx, listNumber, lockedStages);
            }
        } else if (resultCode == 87) {
            String shooterKey = data.getStringExtra("shooterID");
            String roKey = data.getStringExtra("roID");
            int nextStageIdx = data.getIntExtra("indexStage", -1);
            StageResult scorecard = (StageResult)data.getSerializableExtra("score");
            if (nextStageIdx > -1 && scorecard != null) {
                HashSet<String> lockedStages = (HashSet<String>)data.getSerializableExtra("lockedStages");
                ActivityScoresEditScoresDisqualified2.launch(activity, match.findShooter(shooterKey), match.findShooter(roKey), scorecard, squad, nextStageIdx, lockedStages, true, 90);
            }
        } else if (resultCode == 83) {
            String shooterKey = data.getStringExtra("shooterID");
            StageResult scorecard = (StageResult)data.getSerializableExtra("score");
            int indexStage = data.getIntExtra("indexStage", -1);
            if (indexStage > -1) {
                final Stage stage = stageList.get(indexStage);
                StageResult existingScorecard = stage.getScorecard(shooterKey);
                if (!StageResult.sameResult(scorecard, existingScorecard, stage)) {
                    scorecard.disqualified = false;
                    AppState.submitScoreLog(activity, shooterKey, scorecard, stage, scorecard.uid);
                    boolean success = saveScoresSafely(activity);
                    if (success) {
                        AppState.logScore(scorecard, stage, false);
                        AppState.deleteScore(stage, shooterKey);
                        AppState.setMatchCreationMode(false, match.id);
                    }
                } else {
                    AppState.deleteScore(stage, shooterKey);
                }
            }
        } else if (resultCode == 86) {
            int nextStageIdx = data.getIntExtra("indexStage", -1);
            if (nextStageIdx != -1) {
                String shooterKey = data.getStringExtra("shooterID");
                Shooter shooter = match.findShooter(shooterKey);
                if (shooter != null) {
                    String roID = data.getStringExtra("roID");
                    Shooter ro = match.findShooter(roID);
                    boolean save = data.getBooleanExtra("save", false);
                    HashSet<String> lockedStages = (HashSet<String>) data.getSerializableExtra("lockedStages");
                    openScoreEntry(activity, shooter, ro, -1, nextStageIdx, save, lockedStages);
                }
            }
        }
    }

    /**
     * Starts the edit screen for a shooter and stage with request code 120, adding the extras that
     * handleActivityResult reads back. An out-of-range index closes the calling screen, and a null
     * intent starts nothing.
     */
    public static void startEditActivity(Activity activity, String shooterKey, String roKey, int indexSquad, int indexStage, int listNumber, HashSet<String> lockedStages) {
        final Match match = AppState.currentMatch;

        ArrayList<Stage> stageList = match.getStages();
        if (stageList.isEmpty() || stageList.size() <= indexStage) {
            // something went wrong?
            activity.finish();
        } else {
            Stage stage = stageList.get(indexStage);

            StageResult scorecard = stage.getScorecard(shooterKey);

            Shooter shooter = match.findShooter(shooterKey);
            Intent intent = buildEditIntent(activity, match, stage, shooter, scorecard);
            if (intent != null) {
                intent.putExtra("indexSquad", indexSquad);
                intent.putExtra("indexStage", indexStage);
                intent.putExtra("shooterID", shooterKey);
                intent.putExtra("roID", roKey);
                intent.putExtra("listNumber", listNumber);
                intent.putExtra("lockedStages", lockedStages);
                activity.startActivityForResult(intent, 120);
            }
        }
    }

    /**
     * A missing shooter gives null. A match DQ or stage DQ uses the disqualification screen, which
     * needs an existing scorecard and is told to save; any other shooter gets the screen for the
     * stage's score type.
     */
    public static Intent buildEditIntent(Activity activity, Match match, Stage stage, Shooter shooter, StageResult scorecard) {
        if (shooter == null) {
            return null;
        }

        if (shooter.disqualifiedFlag || (scorecard != null && scorecard.sdq)) {
            if (scorecard == null) {
                return null;
            }
            // use dq specific activity
            Intent intent = new Intent(activity, ActivityScoresEditScoresDisqualified2.class);
            intent.putExtra("score", scorecard);
            intent.putExtra("save", true);
            return intent;
        }

        Class<?> activityResult = getEditActivityClass(stage.scoreType);
        if (activityResult == null) {
            return null;
        }

        return new Intent(activity, activityResult);
    }

    /**
     * Starts the results screen for the score type with request code 90; a type with no results
     * screen starts nothing, and save is added only when true.
     */
    public static void startReviewActivity(Activity activity, String shooterKey, String roKey,
                                    Stage stage, StageResult scorecard, int indexSquad, int indexStage, boolean save,
                                    HashSet<String> lockedStages) {
        Class<?> activityResult = getReviewActivityClass(stage.scoreType);
        if (activityResult != null) {
            Intent intent = new Intent(activity, activityResult);
            intent.putExtra("shooterID", shooterKey);
            intent.putExtra("roID", roKey);
            intent.putExtra("indexSquad", indexSquad);
            intent.putExtra("indexStage", indexStage);
            intent.putExtra("score", scorecard);
            intent.putExtra("lockedStages", lockedStages);
            if (save) {
                intent.putExtra("save", true);
            }
            activity.startActivityForResult(intent, 90);
        }
    }

    /**
     * The IDPA and Icore types share the time-plus results screen; unlisted types leave the result
     * null.
     */
    public static Class<?> getReviewActivityClass(Stage.ScoreType type) {
        Class<?> activityResult = null;
        switch (type) {
            case ScoreType_Fixed:
            case ScoreType_Comstock:
            case ScoreType_Comstock2:
            case ScoreType_Virginia:
                activityResult = ActivityReviewResults.class;
                break;
            case ScoreType_TimePlus:
            case ScoreType_TimePlus_UPL:
            case ScoreType_IDPA:
                activityResult = ActivityReviewResultsTimePlus.class;
                break;
            case ScoreType_RawPoints:
                activityResult = ActivityReviewResultsRawPoints.class;
                break;
            case ScoreType_ProAm:
            case ScoreType_NraAction:
                activityResult = ActivityReviewResultsPoints.class;
                break;
            case ScoreType_PrsPrecisionRifle:
            case ScoreType_PrsShotsLimited:
                activityResult = ActivityReviewResultsPrs.class;
                break;
            case ScoreType_SteelChallenge:
            case ScoreType_TimePlusCustom:
            case ScoreType_IcoreSteel:
                activityResult = ActivityReviewResultsSC.class;
                break;
            case ScoreType_Chrono:
                activityResult = ActivityReviewResultsChrono.class;
                break;
            case ScoreType_IcoreShotsUnlimited:
            case ScoreType_IcoreShotsLimited:
            case ScoreType_IcoreFixedTime:
                activityResult = ActivityReviewResultsTimePlus.class;
                break;
        }
        return activityResult;
    }

    /**
     * Builds stage statistics for a squad and, when a shooter is given, a list of who shoots next.
     */
    public static CharSequence buildStatsText(Match match, Squad sq, Stage stg, Shooter shtr,
                                       String sortPref, int sortDirection, Resources resources) {
        Match.StageSummary stats = new Match.StageSummary(match, sq, stg);

        SpannableStringBuilder sb = new SpannableStringBuilder();
        // Fewer than two recorded times give only a "No statistics" line.
        if (stats.times.size() < 2) {
            sb.append("No statistics");
        } else {
            int ndx = sb.length();
            sb.append("Total Duration: ").append(
                    formatDuration(stats.duration, resources)).append("\n\n");
            sb.setSpan(new StyleSpan(Typeface.BOLD), ndx, sb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            sb.append("Shortest Duration: ").append(
                    formatDuration(stats.minTime, resources)).append("\n");
            sb.append("Longest Duration: ").append(
                    formatDuration(stats.maxTime, resources)).append("\n");
            sb.append("Average Duration: ").append(
                    formatDuration(stats.average(), resources));
        }

        if (shtr != null) {
            // Sorts the summary's results with the saved sort, so the next competitors follow the
            // list order.
            ArrayList<Shooter> ordered = stats.results;
            Comparators comparator = Comparators.fromCode(sortPref, match.type.timed);
            Collections.sort(ordered, comparator.comparatorFor(match, stg, sortDirection));
            int indexOf = ordered.indexOf(shtr);
            if (indexOf > -1) {
                StringBuilder upNext = new StringBuilder();
                int c = 0;
                // Walks the list once, wrapping after the end, and skips match DQs, stage DQ cards
                // and finished cards; the loop stops once the count passes 12, so at most 13 names
                // are added. Example: five shooters, with the shooter at index 3, are visited at
                // indices 4, 0, 1 and 2.
                for (int i = 1; i < ordered.size(); ++i) {
                    Shooter peep = ordered.get((indexOf + i) % ordered.size());
                    if (peep != null && !peep.disqualifiedFlag) {
                        StageResult scorecard = stg.getScorecard(peep.getKey());
                        if (scorecard == null || (!scorecard.disqualified && scorecard.completionState != 1)) {
                            upNext.append(peep.describe(match.type, match.nameFormat));
                            upNext.append("\n");

                            ++c;
                            if (c > 12) {
                                break;
                            }
                        }
                    }
                }

                if (upNext.length() > 0) {
                    int l = sb.length();
                    sb.append("\n\nNext Competitors:\n");
                    sb.setSpan(new StyleSpan(Typeface.BOLD), l, sb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    sb.append(upNext);
                }
            }
        }

        return sb;
    }

    /**
     * Views of one shooter row, found once in newShooterRow and kept as that row's tag.
     */
    public static class ShooterRowHolder {

        public TextView mainLabel;
        public TextView mainColor;
        public TextView rightLabel;
        public TextView leftLabel;
        public TextView centerLabel;
    }

    /**
     * Sticky-header list of RO candidates for the picker, in three sections: recent ROs, the given
     * squad, and everyone else.
     */
    public class RoListAdapter extends BaseAdapter implements StickyListHeadersAdapter {

        public final Match match;
        public final ArrayList<Shooter> shooters;
        public final int squadNumber;
        public final LinkedHashMap<String, Integer> colorMap;
        public final ArrayList<String> recentOrder;

        /**
         * Sorts allShooters in place, so the caller's list is reordered too.
         */
        public RoListAdapter(final Match match, ArrayList<Shooter> allShooters, final int squadNumber) {
            this.match = match;

            this.shooters = allShooters;
            this.squadNumber = squadNumber;
            this.colorMap = StageTextFormatter.buildColorMap(match.checkins, match.checkinColors);
            this.recentOrder = AppState.readRosters(match.id);

            // Recent ROs come first, in recent order; after them, this squad's shooters come
            // before the rest, each group by first and last name. Example: recent list B, A puts B
            // before A, and C in this squad precedes D outside it.
            Collections.sort(allShooters, new Comparator<Shooter>() {
                @Override
                public int compare(Shooter o1, Shooter o2) {
                    int i1 = recentOrder.indexOf(o1.getKey());
                    int i2 = recentOrder.indexOf(o2.getKey());

                    if (i1 > -1 && i2 > -1) {
                        return i1 - i2;
                    }
                    if (i1 == -1 && i2 == -1) {
                        int a = o1.squad == squadNumber ? 0 : 1;
                        int b = o2.squad == squadNumber ? 0 : 1;
                        return a == b ? Shooter.byFirstLast.compare(o1, o2) : a - b;
                    }
                    // Exactly one of the two is recent here, and that one goes first.
                    return i1 == -1 ? 1 : -1;
                }
            });
        }

        public CharSequence sectionLabel(Shooter shooter) {
            String hdr;
            if (recentOrder.contains(shooter.getKey())) {
                hdr = getString(R.string.shooter_list_ros_recent);
            } else {
                hdr = shooter.squad == squadNumber
                        ? getString(R.string.shooter_list_squad_label, Integer.toString(squadNumber)) :
                        getString(R.string.shooter_list_shooters);
            }
            return hdr;
        }

        /**
         * Header ids 0, 1 and 2 match the sections of sectionLabel and the sort order, so each
         * header groups contiguous rows.
         */
        @Override
        public long getHeaderId(int position) {
            Shooter shooter = shooters.get(position);
            if (recentOrder.contains(shooter.getKey())) {
                return 0;
            } else {
                return shooter.squad == squadNumber ? 1 : 2;
            }
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            LinearLayout row = (LinearLayout)getLayoutInflater().inflate(R.layout.shooter_list_header, null);
            Shooter shooter = shooters.get(position);
            TextView label = (TextView)row.getChildAt(0);
            label.setText(sectionLabel(shooter));
            return row;
        }

        @Override
        public int getCount() {
            return shooters.size();
        }

        @Override
        public Object getItem(int position) {
            return shooters.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Builds a fresh row on every call: the colored name, an "(RO)" suffix in the highlight
         * color for RO-tagged shooters, and a lock icon when a registration code exists.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Shooter shooter = shooters.get(position);

            SpannableStringBuilder labelBuilder = new SpannableStringBuilder(
                    shooter.buildLabel(match.type, match.nameFormat));
            int ndx = labelBuilder.length();
            labelBuilder.setSpan(new ForegroundColorSpan(StageTextFormatter.firstMatchingColor(colorMap, shooter.tags)), 0, ndx, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            if (shooter.hasTag("RO")) {
                labelBuilder.append(" (RO)");
                labelBuilder.setSpan(new ForegroundColorSpan(AccessGate.roHighlightColor), ndx, labelBuilder.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }
            View row = getLayoutInflater().inflate(R.layout.shooter_list_item, parent, false);
            TextView label = (TextView)row.findViewById(ViewIds.mainLabel);
            label.setText(labelBuilder);

            final int icon = shooter.hasRegistration() ? DrawableIds.lock : 0;
            label.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);

            row.findViewById(ViewIds.leftLabel).setVisibility(View.GONE);
            row.findViewById(ViewIds.rightLabel).setVisibility(View.GONE);
            return row;
        }
    }

    /**
     * Picker used when RO tracking is not self-served; it is built with squad number -2, and its
     * section titles are only recent ROs versus all ROs.
     */
    public class AllShootersAdapter extends RoListAdapter {

        public AllShootersAdapter(Match match, ArrayList<Shooter> allShooters) {
            super(match, allShooters, -2);
        }

        @Override
        public CharSequence sectionLabel(Shooter shooter) {
            String hdr;
            if (recentOrder.contains(shooter.getKey())) {
                hdr = getString(R.string.shooter_list_ros_recent);
            } else {
                hdr = getString(R.string.shooter_list_ros);
            }
            return hdr;
        }
    }

    /**
     * Opens the list of pending score logs.
     */
    public void onPendingScorelogsClick(View view) {
        startActivity(new Intent(this, ActivityScorelogsList.class));
    }
}
