/*
 * Shows the result views available for the current match in AppState and offers share, export and
 * post actions for it. onCreate fills two lists of entries, and each entry starts a results
 * activity with an "index" extra. Range-log CSV and WinMSS exports either go to a document the
 * user picks or are written straight to a file. On API 29 and later the picker's answer comes back
 * through onActivityResult by request code; earlier versions write directly to the match folder or
 * the temp folder. Sharing all results and posting results run as AsyncTasks started from
 * onActivityResult, and both tasks share the single progressDialog field.
 */
package com.alvatec.ixvolia;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import app.base.AccessGate;
import app.base.DeviceInfo;
import app.base.Dialogs;
import app.base.DisplayUtils;
import app.base.AppState;
import app.report.ErrorReporter;
import app.csv.MatchXmlExporter;
import app.csv.ResultCsvWriter;
import app.image.BitmapUtils;
import app.model.Level;
import app.model.Match;
import app.model.Shooter;
import app.model.Stage;
import report.ReportWriter;
import app.res.ArrayIds;
import app.res.ViewIds;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import upload.ResultsUploader;
import app.util.ActivityHelper;
import app.util.HtmlUtils;
import app.util.IoUtils;
import app.util.StringUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.alvatec.ixvolia.sync.ImageUploadService;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class ActivityResultsList extends AppCompatActivity{
    /**
     * validateMatch reports a shooter whose categories hold more than one of these names. For
     * example, categories {Lady, Senior, Open} keep {Lady, Senior} after retainAll, which has size
     * 2, so the shooter is listed.
     */
    public static final List<String> DIVISIONS = Arrays.asList("Lady", "Junior", "Senior", "Super Senior");

    /**
     * Created in onCreate and made non-cancelable. Each task shows it in onPreExecute and
     * dismisses it in onPostExecute, and onPause also dismisses it.
     */
    public ProgressDialog progressDialog;
    /**
     * Assigned near the end of onCreate, after the lists are built. The export dialogs and both
     * tasks use it.
     */
    public FirebaseAnalytics analytics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The toolbar is set up before the access check. If isBlocked returns true, onCreate stops
        // at that point and progressDialog and analytics stay null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.results_list);
        Toolbar toolbar = findViewById(ViewIds.toolbar);
        setSupportActionBar(toolbar);
        if (AccessGate.isBlocked(getApplication())) return;

        // The current match is dereferenced right away, so it must already be set before this
        // screen starts.
        Match match = AppState.currentMatch;
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.results_list_title);
        actionBar.setSubtitle(match.name);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.results_list_wait));

        boolean hasScorecards = false;
        // Mixed matches get only an overall entry and, if there are teams, a team entry; the stage
        // views are hidden. hasScorecards is forced to true so the share section stays visible.
        if (match.type == Match.MatchType.Mixed) {
            findViewById(ViewIds.stage_Label).setVisibility(View.GONE);
            findViewById(ViewIds.stagesList).setVisibility(View.GONE);

            ViewGroup layout = (LinearLayout) findViewById(ViewIds.matchList);
            TextView textView = (TextView) getLayoutInflater().inflate(R.layout.results_match_item, layout, false);
            // When the match groups by "byIpscGT", the entry is labelled as a tournament;
            // otherwise it uses the match series label.
            textView.setText("byIpscGT".equals(AppState.currentMatch.getGroupBy()) ? R.string.results_list_title_tournament : R.string.results_list_match_series);
            // Uses the same -1 index as the match scores entry that addResultsItems adds for other
            // match types.
            textView.setOnClickListener(new ResultsItemClickListener(-1));
            layout.addView(textView);

            if (!match.getTeams().isEmpty()) {
                textView = (TextView) getLayoutInflater().inflate(R.layout.results_match_item, layout, false);
                textView.setText(R.string.results_list_team_results);
                textView.setOnClickListener(new ResultsItemClickListener(-5));
                layout.addView(textView);
            }

            hasScorecards = true;
        }
        else {
            hasScorecards = addResultsItems(match);
        }
        // When no stage has any scorecards, both the share section and the export section are
        // hidden.
        if (!hasScorecards) {
            findViewById(ViewIds.shareResultsTitle).setVisibility(View.GONE);
            findViewById(ViewIds.shareResultsSection).setVisibility(View.GONE);
            findViewById(ViewIds.exportResultsTitle).setVisibility(View.GONE);
            findViewById(ViewIds.exportResultsSection).setVisibility(View.GONE);
        }
        else {
            // WinMSS export applies only to USPSA pistol, and range-log export only to Time_Plus
            // and IDPA. The export section stays when either applies, and each button is hidden
            // separately below.
            boolean allowWinMss = match.type == Match.MatchType.USPSA_Pistol;
            boolean isRangeLog = match.type == Match.MatchType.Time_Plus || match.type == Match.MatchType.IDPA;
            if (!allowWinMss && !isRangeLog) {
                findViewById(ViewIds.exportResultsTitle).setVisibility(View.GONE);
                findViewById(ViewIds.exportResultsSection).setVisibility(View.GONE);
            }

            if (!isRangeLog) findViewById(ViewIds.exportToRangeLog).setVisibility(View.GONE);
            if (!allowWinMss) findViewById(ViewIds.exportToWinMSS).setVisibility(View.GONE);

            Level level = match.level;
            // && binds tighter than ||, so the IPSC buttons stay only for USPSA at level L3, L4 or
            // L5. For example, USPSA at L2 gives false || true, and the buttons are hidden.
            if (!allowWinMss || level != Level.L3 && level != Level.L4 && level != Level.L5) {
                findViewById(ViewIds.postToIpsc).setVisibility(View.GONE);
                findViewById(ViewIds.reportToIpsc).setVisibility(View.GONE);
            }
        }

        analytics = FirebaseAnalytics.getInstance(this);

        Configuration configuration = getResources().getConfiguration();
        // Applies the current configuration at once; onResume applies it again each time the
        // screen returns.
        onConfigurationChanged(configuration);
    }

    /**
     * Adds the match result entries and one entry per stage.
     *
     * @return true if any stage has scores
     */
    public final boolean addResultsItems(Match match) {
        // Match-wide entries go into matchList and stage entries into stagesList. Negative indexes
        // select match-wide views, and stage entries pass their list position.
        Match.MatchType matchType = match.type;
        LayoutInflater inflater = getLayoutInflater();
        ViewGroup layout = (LinearLayout) findViewById(ViewIds.matchList);
        TextView textView = (TextView) inflater.inflate(R.layout.results_match_item, layout, false);
        textView.setText(R.string.results_list_match_scores);
        // Index -1 is match scores, -2 is class leaders and -3 is category leaders.
        // ResultsItemClickListener decides which activity receives the index.
        textView.setOnClickListener(new ResultsItemClickListener(-1));
        layout.addView(textView);

        textView = (TextView) inflater.inflate(R.layout.results_match_item, layout, false);
        textView.setText(R.string.results_list_class_leaders);
        textView.setOnClickListener(new ResultsItemClickListener(-2));
        layout.addView(textView);

        textView = (TextView) inflater.inflate(R.layout.results_match_item, layout, false);
        textView.setText(R.string.results_list_category_leaders);
        textView.setOnClickListener(new ResultsItemClickListener(-3));
        layout.addView(textView);

        // The awards entry is added for USPSA, or for IDPA matches tagged "idpa". It opens
        // ActivityAwards directly with index -6 and does not go through ResultsItemClickListener.
        if (matchType == Match.MatchType.USPSA_Pistol || (matchType == Match.MatchType.IDPA && match.hasTag("idpa"))) {
            textView = (TextView) inflater.inflate(R.layout.results_match_item, layout, false);
            textView.setText(R.string.results_list_awards);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(ActivityResultsList.this, ActivityAwards.class);
                    intent.putExtra("index", -6);
                    startActivity(intent);
                }
            });
            layout.addView(textView);
        }

        // This entry needs both a team size and at least one team. The Mixed branch in onCreate
        // checks only the team list.
        if (match.teamSize != null && !match.getTeams().isEmpty()) {
            textView = (TextView) inflater.inflate(R.layout.results_match_item, layout, false);
            textView.setText(R.string.results_list_team_results);
            textView.setOnClickListener(new ResultsItemClickListener(-5));
            layout.addView(textView);
        }

        // IDPA matches also get an entry that opens the time-plus results with index -4, combined,
        // and no division.
        if (match.type == Match.MatchType.IDPA) {
            textView = (TextView) inflater.inflate(R.layout.results_match_item, layout, false);
            textView.setText(R.string.results_list_most_accurate);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(ActivityResultsList.this, ActivityMatchResultsTimePlus.class);
                    intent.putExtra("index", -4);
                    intent.putExtra("combined", true);
                    intent.putExtra("division", (String) null);
                    startActivity(intent);
                }
            });
            layout.addView(textView);
        }

        // Matches tagged "sass" get an entry with index -7, using the same combined and
        // no-division extras as the IDPA entry.
        if (match.hasTag("sass")) {
            textView = (TextView) inflater.inflate(R.layout.results_match_item, layout, false);
            textView.setText(R.string.results_list_clean_report);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(ActivityResultsList.this, ActivityMatchResultsTimePlus.class);
                    intent.putExtra("index", -7);
                    intent.putExtra("combined", true);
                    intent.putExtra("division", (String) null);
                    startActivity(intent);
                }
            });
            layout.addView(textView);
        }

        // The match progress entry is added for every non-Mixed match and needs no index.
        textView = (TextView) inflater.inflate(R.layout.results_match_item, layout, false);
        textView.setText(R.string.results_list_match_progress);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ActivityResultsList.this, ActivityMatchProgress.class);
                startActivity(intent);
            }
        });
        layout.addView(textView);

        // From here on, new entries go into the stage list instead of the match list.
        layout = (LinearLayout) findViewById(ViewIds.stagesList);
        boolean hasScorecards = false;

        ArrayList<Stage> stages = match.getStages();
        // Time_Plus_Points matches get a review entry above the stages. It sends the same extras
        // as onReviewCombinedClick.
        if (matchType == Match.MatchType.Time_Plus_Points) {
            textView = (TextView) inflater.inflate(R.layout.results_match_item, layout, false);
            textView.setText(R.string.results_list_review_stage_results);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(ActivityResultsList.this, ActivityMatchResultsTimePlus.class);
                    intent.putExtra("index", -1);
                    intent.putExtra("combined", true);
                    intent.putExtra("_reviewResults", true);
                    startActivity(intent);
                }
            });
            layout.addView(textView);
        }
        for (int i = 0; i < stages.size(); i++) {
            Stage stage = stages.get(i);
            // |= keeps the flag true once any stage has scorecards. An empty stage list returns
            // false, which hides the share and export sections.
            hasScorecards |= !stage.scorecards.isEmpty();

            textView = (TextView) inflater.inflate(R.layout.results_match_item, layout, false);
            textView.setText(stage.title());
            // i is the stage's position in getStages(), which keeps it separate from the negative
            // match-wide indexes above.
            textView.setOnClickListener(new ResultsItemClickListener(i));
            layout.addView(textView);
        }

        return hasScorecards;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Configuration and device info are refreshed on every resume, not only on creation.
        Configuration configuration = getResources().getConfiguration();
        onConfigurationChanged(configuration);
        {
            // The cast requires the application object to be an AccessGate; onCreate's isBlocked
            // check also receives it.
            AccessGate accessGate = (AccessGate) getApplication();
            accessGate.showDeviceInfo((TextView) findViewById(ViewIds.deviceSyncCode), (TextView) findViewById(ViewIds.deviceSSID));
        }
    }

    /**
     * Takes a View so it can act as a click handler; PostResultsTask calls it with null.
     */
    public void onSharePostedMatch(View view) {
        showShareDialog();
    }

    public void showShareDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.results_list_share_posted_title)
                .setItems(ArrayIds.results_list_share_posted_options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                        Match match = AppState.currentMatch;
                        String url = "https://scores.example/results/html/__UUID__";
                        // The placeholder is replaced by the match id, so each match has its own
                        // results address.
                        url = url.replace("__UUID__", match.id);
                        // which is the position in the share options array: 0 copies the address,
                        // 1 sends it as plain text, 2 opens it.
                        switch (which) {
                            case 0: {
                                ActivityHelper.copyToClipboard(ActivityResultsList.this, url);
                                break;
                            }
                            case 1: {
                                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_SUBJECT, "Match Results - " + match.name);
                                intent.putExtra(Intent.EXTRA_TEXT, "Match Results - " + match.name + "\n\n" + url);
                                ActivityHelper.startActivitySafely(ActivityResultsList.this, intent);
                                break;
                            }
                            case 2: {
                                // Browse
                                ActivityHelper.openUrl(ActivityResultsList.this, url);
                                break;
                            }
                        }
                    }
                })
                .create()
                .show();
    }

    /**
     * Collects the image names of stages that have an image. An upload job is queued only when
     * there is at least one name and the device is not a Nook. It is called after a successful
     * post.
     */
    public void uploadImages() {
        Match match = AppState.currentMatch;
        ArrayList<String> images = new ArrayList<>();
        for (Stage stage : match.getStages()) {
            if (stage.hasImage()) {
                images.add(stage.getImageName());
            }
        }
        if (!images.isEmpty()) {
            if (!DisplayUtils.isNookDevice()) {
                Intent intent = new Intent(this, ImageUploadService.class);
                intent.putExtra("match_id", match.id);
                intent.putStringArrayListExtra("images", images);
                ImageUploadService.enqueue(this, intent);
            }
        }
    }

    @Override
    public void onPause() {
        // Both tasks check isShowing in onPostExecute, so a task that finishes after this
        // dismissal skips its dialog and result handling.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow closes this activity and returns to whatever screen is below it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return false;
    }

    /**
     * Opens the review with all divisions combined; onReviewDivisionClick differs only in setting
     * combined to false.
     */
    public void onReviewCombinedClick(View view) {
        Intent intent = new Intent(this, ActivityMatchResultsTimePlus.class);
        intent.putExtra("index", -1);
        intent.putExtra("combined", true);
        intent.putExtra("_reviewResults", true);
        startActivity(intent);
    }

    public void onReviewDivisionClick(View view) {
        Intent intent = new Intent(this, ActivityMatchResultsTimePlus.class);
        intent.putExtra("index", -1);
        intent.putExtra("combined", false);
        intent.putExtra("_reviewResults", true);
        startActivity(intent);
    }

    public void onExportToRangeLogClick(View view) {
        final Match match = AppState.currentMatch;
        // Repeats the type rule that onCreate uses to show this button, so other match types do
        // nothing here.
        if (match.type == Match.MatchType.Time_Plus || match.type == Match.MatchType.IDPA) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.results_list_export_title)
                    .setItems(ArrayIds.results_list_export_options, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Match match = AppState.currentMatch;
                            {
                                Bundle params = new Bundle();
                                params.putString("uuid", match.id);
                                params.putString("type", match.type.key);
                                // Option 0 saves a file (logged as "SD card") and any other option
                                // shares it.
                                params.putString("dest", which == 0 ? "SD card" : "share");
                                analytics.logEvent("matchExportRangelog", params);
                            }

                            if (which == 0) {
                                // On API 29 and later a create-document picker opens with request
                                // code 152, and onActivityResult passes the chosen URI to
                                // exportRangeLogToUri. Older versions write straight into
                                // matchDir.
                                if (Build.VERSION.SDK_INT >= 29) {
                                    ActivityHelper.startCreateDocument(
                                            ActivityResultsList.this,
                                            match.getFileBaseName() + ".csv",
                                            "text/csv",
                                            152);
                                }
                                else {
                                    saveRangeLog(match);
                                }
                            }
                            else {
                                shareRangeLog(match);
                            }
                        }
                    })
                    .create();
            dialog.show();
        }
    }

    /**
     * Any existing CSV with the same name is deleted first. On failure the error is reported and
     * shown in a dialog; on success no message is shown.
     */
    public void saveRangeLog(Match match) {
        File csvFile = new File(AppState.matchDir, match.getFileBaseName() + ".csv");
        new File(AppState.matchDir).mkdirs();
        IoUtils.deleteRecursively(csvFile.getPath());
        try {
            writeExport(match, new FileWriter(csvFile));
        }
        catch (Exception ex) {
            ErrorReporter.getInstance().report(ex);
            String message = ex.getMessage() == null ? ex.toString() : ex.getMessage();
            String dialogMsg = getString(R.string.error_create_rangelog, message);
            Dialogs.showCopyableThenFinish(this, R.string.dialogs_error, dialogMsg, false);
        }
    }

    /**
     * Returns null on failure after showing the error, so shareRangeLog skips the chooser.
     */
    public File exportRangeLogFile(Match match) {
        File csvFile = new File(AppState.tempDir, match.getFileBaseName() + ".csv");
        new File(AppState.tempDir).mkdirs();
        IoUtils.deleteRecursively(AppState.tempDir);
        try {
            writeExport(match, new FileWriter(csvFile));
            return csvFile;
        }
        catch (Exception ex) {
            ErrorReporter.getInstance().report(ex);
            String message = ex.getMessage() == null ? ex.toString() : ex.getMessage();
            String dialogMsg = getString(R.string.error_create_rangelog, message);
            Dialogs.showCopyableThenFinish(this, R.string.dialogs_error, dialogMsg, false);
            return null;
        }
    }

    public void shareRangeLog(Match match) {
        File file = exportRangeLogFile(match);
        if (file != null) {
            Intent intent = ActivityHelper.createShareIntent(this, file, "text/plain", match.name + " RangeLog Export");
            // The chooser title is formatted with the File object, which renders as its path.
            startActivity(Intent.createChooser(intent, getString(R.string.results_list_share_using, file)));
        }
    }

    /**
     * The descriptor is opened in "w" mode. writeExport closes the writer, and the finally block
     * closes the descriptor. Errors here are shown with ex.toString() and are not sent to
     * ErrorReporter.
     */
    public void exportRangeLogToUri(Match match, Uri uri) {
        ParcelFileDescriptor pfd = null;
        try {
            pfd = getContentResolver().openFileDescriptor(uri, "w");
            FileDescriptor fd = pfd.getFileDescriptor();

            writeExport(match, new FileWriter(fd));
            Dialogs.showTitledMessage(this, R.string.dialogs_success, getString(R.string.match_sync_export_file_saved, uri.toString()));
        }
        catch (Exception ex) {
            Dialogs.showCopyableThenFinish(this, R.string.dialogs_error, getString(R.string.match_sync_error_psc_export, ex.toString()), false);
        }
        finally {
            IoUtils.closeQuietly(pfd);
        }
    }

    /**
     * Writes CSV rows for Time_Plus and IDPA; for any other type nothing is written but flush
     * still runs. Creation mode is cleared only after a successful flush, and the writer is closed
     * in every case.
     */
    public final void writeExport(Match match, FileWriter out) throws IOException {
        try {
            if (match.type == Match.MatchType.Time_Plus) {
                ResultCsvWriter.writeResults(match, out);
            }
            else if (match.type == Match.MatchType.IDPA) {
                ResultCsvWriter.writeResults(match, out);
            }
            out.flush();
            AppState.setMatchCreationMode(false, match.id);
        }
        finally {
            IoUtils.closeQuietly(out);
        }
    }

    /**
     * Validation runs before the export dialog appears; a failed check shows its own error dialog
     * and stops here.
     */
    public void onExportToWinMssClick(View view) {
        final Match match = AppState.currentMatch;
        boolean isValid = validateMatch(match);
        if (!isValid) return;

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.results_list_export_title)
                .setItems(ArrayIds.results_list_export_options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Match match = AppState.currentMatch;
                        {
                            Bundle params = new Bundle();
                            params.putString("uuid", match.id);
                            params.putString("type", match.type.key);
                            params.putString("dest", which == 0 ? "SD card" : "share");
                            analytics.logEvent("matchExportWinMss", params);
                        }

                        if (which == 0) {
                            // Request code 153 sends the chosen URI to saveWinMssToUri through
                            // onActivityResult.
                            if (Build.VERSION.SDK_INT >= 29) {
                                ActivityHelper.startCreateDocument(
                                        ActivityResultsList.this,
                                        "WinMSS.cab",
                                        "application/octet-stream",
                                        153);
                            }
                            else {
                                saveWinMss(match);
                            }
                        }
                        else {
                            shareWinMss(match);
                        }

                    }
                })
                .create();
        dialog.show();

    }

    /**
     * The date must parse first; otherwise only the date error is shown. One pass over the
     * shooters then fills three buffers: shooters with several divisions, duplicate names, and
     * duplicate member ids. All problems found are joined into one dialog, and the method returns
     * false.
     */
    public final boolean validateMatch(Match match) {
        if (StringUtils.parseDate(match.date) == null) {
            Dialogs.showInfoThenFinish(this, R.string.dialogs_error, R.string.error_invalid_match_date, false);
            return false;
        }

        StringBuilder message0 = new StringBuilder();
        StringBuilder message1 = new StringBuilder();
        StringBuilder message2 = new StringBuilder();

        HashMap<String, Shooter> memberIds = new HashMap<>();
        for (Shooter shooter : match.getShooters()) {
            if (shooter.categories != null) {
                HashSet<String> divisions = new HashSet<>(shooter.categories);
                // retainAll keeps only the entries that also appear in DIVISIONS, so other
                // categories never count toward the limit of one.
                divisions.retainAll(DIVISIONS);

                if (divisions.size() > 1) {
                    message0.append(shooter.describe(match.type, match.nameFormat)).append('\n');
                }
            }

            if (match.findDuplicateName(shooter) != null) {
                message1.append(shooter.describe(match.type, match.nameFormat)).append('\n');
            }

            if (shooter.hasValidMemberId()) {
                // Ids are compared after lowercasing with a fixed locale, so "AB12" and "ab12"
                // collide the same way whatever the device language is.
                String key = shooter.memberId.toLowerCase(Locale.ENGLISH);
                // put returns the shooter it replaced. For example, a third shooter with the same
                // id lists the second and third, so a shooter can appear more than once.
                Shooter duplicate = memberIds.put(key, shooter);
                if (duplicate != null) {
                    message2.append(duplicate.describe(match.type, match.nameFormat)).append(" ").append(key).append('\n');
                    message2.append(shooter.describe(match.type, match.nameFormat)).append(" ").append(key).append('\n');
                }
            }
        }

        boolean hasMultiCategories = message0.length() > 0;
        boolean hasDuplicatedNames = message1.length() > 0;
        boolean hasDuplicatedMembers = message2.length() > 0;

        if (hasMultiCategories || hasDuplicatedNames || hasDuplicatedMembers) {
            StringBuilder message = new StringBuilder();

            if (hasMultiCategories) {
                message.append(getString(R.string.error_shooters_with_multiple_categories, message0.toString()));
            }

            if (hasDuplicatedNames) {
                // A newline goes only between sections, so the message never starts with a blank
                // line.
                if (message.length() > 0) message.append("\n");
                message.append(getString(R.string.error_duplicated_names, message1.toString()));
            }

            if (hasDuplicatedMembers) {
                if (message.length() > 0) message.append("\n");
                message.append(getString(R.string.error_duplicated_members, message2.toString()));
            }

            Dialogs.showCopyableThenFinish(this, R.string.dialogs_error, message.toString(), false);
            return false;
        }

        return true;
    }


    /**
     * The target path joins matchDir and the file name directly. The success message names
     * matchDir as the save location.
     */
    public void saveWinMss(Match match) {
        File winMssFile = new File(AppState.matchDir + "WinMSS.cab");
        new File(AppState.matchDir).mkdirs();
        IoUtils.deleteRecursively(winMssFile.getPath());
        try {
            writeWinMss(match, new FileOutputStream(winMssFile));
            String dialogMsg = getString(R.string.results_list_winmss_message, AppState.matchDir);
            Dialogs.showTitledMessage(this, R.string.results_list_saved_title, dialogMsg);
        }
        catch (Exception ex) {
            ErrorReporter.getInstance().report(ex);
            String message = ex.getMessage() == null ? ex.toString() : ex.getMessage();
            String dialogMsg = getString(R.string.error_create_winmss, message);
            Dialogs.showCopyableThenFinish(this, R.string.dialogs_error, dialogMsg, false);
        }
    }

    /**
     * Writes into the temp folder, then offers the file through a chooser. Failures are reported
     * and shown the same way as in saveWinMss.
     */
    public void shareWinMss(Match match) {
        File winMssFile = new File(AppState.tempDir + "WinMSS.cab");
        new File(AppState.tempDir).mkdirs();
        IoUtils.deleteRecursively(AppState.tempDir);

        try {
            writeWinMss(match, new FileOutputStream(winMssFile));
            Intent intent = ActivityHelper.createShareIntent(this, winMssFile, "application/octet-stream", match.name + " WinMSS Export");
            startActivity(Intent.createChooser(intent, getString(R.string.results_list_share_using, "WinMSS.cab")));
        }
        catch (Exception ex) {
            ErrorReporter.getInstance().report(ex);
            String message = ex.getMessage() == null ? ex.toString() : ex.getMessage();
            String dialogMsg = getString(R.string.error_create_winmss, message);
            Dialogs.showCopyableThenFinish(this, R.string.dialogs_error, dialogMsg, false);
        }
    }

    /**
     * The descriptor is opened in "w" mode and closed in finally; writeWinMss closes the stream
     * wrapped around it.
     */
    public void saveWinMssToUri(Match match, Uri uri) {
        ParcelFileDescriptor pfd = null;
        try {
            pfd = getContentResolver().openFileDescriptor(uri, "w");
            FileDescriptor fd = pfd.getFileDescriptor();
            writeWinMss(match, new FileOutputStream(fd));
            String dialogMsg = getString(R.string.results_list_winmss_message, uri.toString());
            Dialogs.showTitledMessage(this, R.string.results_list_saved_title, dialogMsg);
        }
        catch (Exception ex) {
            ErrorReporter.getInstance().report(ex);
            String message = ex.getMessage() == null ? ex.toString() : ex.getMessage();
            String dialogMsg = getString(R.string.error_create_winmss, message);
            Dialogs.showCopyableThenFinish(this, R.string.dialogs_error, dialogMsg, false);
        }
        finally {
            IoUtils.closeQuietly(pfd);
        }
    }

    /**
     * Unlike writeExport, creation mode is cleared in the finally block, so it is cleared even
     * when the export throws.
     */
    public void writeWinMss(Match match, OutputStream out) throws IOException {
        try {
            MatchXmlExporter exporter = new MatchXmlExporter();
            exporter.exportTo(out, match);
            out.flush();
        }
        finally {
            IoUtils.closeQuietly(out);
            AppState.setMatchCreationMode(false, match.id);
        }

    }

    /**
     * ActivityPostToIpsc gets results=true here and false from onPostReportToIpsc.
     */
    public void onPostResultsToIpsc(View view) {
        Intent intent = new Intent(this, ActivityPostToIpsc.class);
        intent.putExtra("results", true);
        startActivity(intent);
    }

    public void onPostReportToIpsc(View view) {
        Intent intent = new Intent(this, ActivityPostToIpsc.class);
        intent.putExtra("results", false);
        startActivity(intent);
    }

    /**
     * Request code 151 shows the password field; onActivityResult then starts PostResultsTask with
     * the returned params.
     */
    public void onPostToPS(View view) {
        Intent intent = new Intent(this, ActivityShareMatch.class);
        intent.putExtra("showPassword", true);
        intent.putExtra("title", getString(R.string.results_list_post_to_ixvolia));
        startActivityForResult(intent, 151);
    }

    /**
     * Request code 150 hides the password field; onActivityResult then starts ZipResultsTask with
     * the returned params.
     */
    public void onShareAllResults(View view) {
        Intent intent = new Intent(this, ActivityShareMatch.class);
        intent.putExtra("showPassword", false);
        intent.putExtra("title", getString(R.string.results_list_email_all_results));
        startActivityForResult(intent, 150);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only OK results with data are handled. Codes 152 and 153 also need a data URI, and 150
        // and 151 read the serializable "params" extra.
        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == 152) {
                if (data.getData() != null) {
                    Match match = AppState.currentMatch;
                    exportRangeLogToUri(match, data.getData());
                }
            }
            else if (requestCode == 153) {
                if (data.getData() != null) {
                    Match match = AppState.currentMatch;
                    saveWinMssToUri(match, data.getData());
                }
            }
            else if (requestCode == 150) {
                ActivityShareMatch.ShareParams params = (ActivityShareMatch.ShareParams) data.getSerializableExtra("params");
                new ZipResultsTask().execute(params);
            }
            else if (requestCode == 151) {
                ActivityShareMatch.ShareParams params = (ActivityShareMatch.ShareParams) data.getSerializableExtra("params");
                new PostResultsTask().execute(params);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the results zip in the background. The result is the exception that was caught, or
     * null on success; progress values are status messages.
     */
    public class ZipResultsTask extends AsyncTask<ActivityShareMatch.ShareParams, String, Exception> {
        /**
         * The match and zip path are fixed when the task is created, so a later change of
         * AppState.currentMatch does not affect a running export. Example: a match file name
         * "club" gives "club_Results.zip" in tempDir.
         */
        public Match match = AppState.currentMatch;
        public File zipFile = new File(AppState.tempDir, match.getFileBaseName() + "_Results.zip");

        @Override
        public Exception doInBackground(ActivityShareMatch.ShareParams... params) {
            try {
                // publishProgress hands the message to onProgressUpdate on the UI thread.
                publishProgress(getString(R.string.results_list_generating));
                generateZip(params[0]);
            }
            catch (Exception ex) {
                ErrorReporter.getInstance().report(ex);
                return ex;
            }
            return null;
        }

        @SuppressLint("NewApi")
        @Override
        public void onPostExecute(Exception ex) {
            // isDestroyed needs API 17, which is why NewApi is suppressed. A destroyed activity
            // gets no dialogs.
            if (isDestroyed()) return;
            if (progressDialog == null || !progressDialog.isShowing()) {
                return;
            }
            progressDialog.dismiss();
            if (ex != null) {
                String message = ex.getMessage() != null ? ex.getMessage() : ex.toString();
                Dialogs.showCopyableThenFinish(ActivityResultsList.this, R.string.dialogs_error, getString(R.string.error_generate_results, message), false);
            }
            else {
                // The share event is logged only when the zip was built without error.
                Bundle params = new Bundle();
                params.putString("uuid", match.id);
                params.putString("type", match.type.key);
                params.putString("dest", "share");
                analytics.logEvent("resultsShare", params);

                Intent intent = ActivityHelper.createShareIntent(
                        ActivityResultsList.this,
                        zipFile,
                        "application/octet-stream",
                        "All Match Results - " + match.name);
                startActivity(Intent.createChooser(intent, "Share All Results Using..."));
            }
        }

        @Override
        public void onProgressUpdate(String... values) {
            // Replaces the message on the shared dialog; values[0] is the single string passed to
            // publishProgress.
            progressDialog.setMessage(values[0]);
        }

        @Override
        public void onPreExecute() {
            // Shows the dialog on the UI thread before doInBackground starts.
            progressDialog.show();
        }

        public void generateZip(ActivityShareMatch.ShareParams sharedParams) throws IOException {
            String importRoot = AppState.importDir;
            String dataPath = AppState.matchFolder(match.id);
            // The pattern gives minute precision and a numeric zone offset such as +0100, in
            // English form whatever the device locale is.
            String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm Z", Locale.ENGLISH).format(new Date());
            String header = DeviceInfo.reportHeader;

            // The title, club id and notes come from the share screen's params. Any IOException
            // propagates to doInBackground, which reports it and returns it.
            ReportWriter.writeDirectory(
                    match,
                    AppState.storage,
                    BitmapUtils.defaultInstance,
                    sharedParams.title,
                    sharedParams.clubId,
                    sharedParams.notes,
                    zipFile,
                    importRoot,
                    dataPath,
                    timeStamp,
                    header);
        }
    }

    /**
     * Uploads results in the background. The returned string is "Finished" on success; any other
     * value is treated as error text.
     */
    public class PostResultsTask extends AsyncTask<ActivityShareMatch.ShareParams, String, String> {
        public Match match = AppState.currentMatch;

        @Override
        public String doInBackground(ActivityShareMatch.ShareParams... params) {
            ActivityShareMatch.ShareParams sharedParams = params[0];
            publishProgress(getString(R.string.results_list_submitting_results));

            {
                Bundle extras = new Bundle();
                extras.putString("uuid", match.id);
                extras.putString("type", match.type.key);
                // The post event is logged before the upload, so every attempt is counted whatever
                // its outcome.
                analytics.logEvent("resultsPost", extras);
            }

            // Both the temp folder and the match's data folder are passed along with the share
            // params and device identifiers.
            return ResultsUploader.uploadScores(
                    match,
                    AppState.storage,
                    BitmapUtils.defaultInstance,
                    sharedParams.clubId,
                    sharedParams.password,
                    sharedParams.viewingPassword,
                    sharedParams.hidden,
                    sharedParams.reviewOnly,
                    sharedParams.title,
                    sharedParams.notes,
                    DeviceInfo.reportHeader,
                    AppState.deviceUuid,
                    new File(AppState.tempDir),
                    AppState.matchFolder(match.id));
        }

        @SuppressLint("NewApi")
        @Override
        public void onPostExecute(String msg) {
            if (isDestroyed()) return;
            if (progressDialog == null || !progressDialog.isShowing()) {
                return;
            }
            progressDialog.dismiss();
            // Exact string match; any other reply goes to showPostError.
            if (!"Finished".equals(msg)) {
                showPostError(msg);
            }
            else {
                // On success, creation mode is cleared and the stage images are queued. The
                // dialog's share button then reopens the share dialog.
                AppState.setMatchCreationMode(false, match.id);
                uploadImages();
                Dialogs.showMessageDialog(
                        ActivityResultsList.this,
                        getString(R.string.results_list_submitted),
                        R.string.dialogs_continue,
                        R.string.dialogs_share,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                onSharePostedMatch(null);
                            }
                        } );
            }
        }

        public void showPostError(String msg) {
            // A reply that starts with "<" is treated as HTML: it is converted to text and logged
            // together with the match id before being shown.
            if (msg.startsWith("<")) {
                msg = HtmlUtils.htmlToText(msg);
                ErrorReporter.getInstance().log(match.id);
                ErrorReporter.getInstance().log(msg);
            }
            Dialogs.showCopyableThenFinish(
                    ActivityResultsList.this,
                    R.string.dialogs_error,
                    getString(R.string.error_posting_to_ixvolia, msg),
                    false);
        }

        @Override
        public void onProgressUpdate(String... values) {
            progressDialog.setMessage(values[0]);
        }

        @Override
        public void onPreExecute() {
            progressDialog.show();
        }
    }

    /**
     * The index is fixed when the listener is created. The target activity is chosen at click time
     * from the match type's timePlusResults flag.
     */
    public final class ResultsItemClickListener implements View.OnClickListener {
        public final int index;

        public ResultsItemClickListener(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View view) {
            Intent intent;
            if (AppState.currentMatch.type.timePlusResults) {
                intent = new Intent(ActivityResultsList.this, ActivityMatchResultsTypeListTimePlus.class);
            }
            else {
                intent = new Intent(ActivityResultsList.this, ActivityMatchResultsTypeList.class);
            }

            intent.putExtra("index", index);
            startActivity(intent);
        }
    }
}
