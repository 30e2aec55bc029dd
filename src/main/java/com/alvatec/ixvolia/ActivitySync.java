/*
 * Runs the match import/export screen: it exports the current match as a zipped PSC package or a
 * registration CSV, imports PSC or CSV files, fetches matches by PIN, and downloads classification
 * updates. Export and import buttons start document pickers, share sheets or other screens with
 * numeric request codes, and onActivityResult sends each code's result to the matching export or
 * import step. The activity and its ClassificationUpdateTask share AppState.currentMatch, which is
 * read, changed and saved, plus progressDialog, which the task shows, updates and dismisses.
 * onCreate must run before the task starts, because it creates progressDialog and analytics.
 */
package com.alvatec.ixvolia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.ActionBar;

import app.util.ActivityHelper;
import app.util.FileArchive;
import app.util.IoUtils;
import app.util.StringUtils;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import app.base.AccessGate;
import app.base.Dialogs;
import app.base.ImportClickListener;
import app.base.AppState;

import app.csv.ShooterCsv;

import app.csv.lib.CsvDocument;
import app.csv.lib.CsvFormat;
import app.csv.lib.CsvRow;

import app.model.Match;
import app.model.Shooter;

import app.res.ArrayIds;
import app.res.ViewIds;

import app.upload.IxvoliaClient;

public class ActivitySync extends AppCompatActivity {
    /**
     * Built in onCreate as a non-cancelable dialog; ClassificationUpdateTask shows it in
     * onPreExecute, replaces its message on each progress update and dismisses it in
     * onPostExecute.
     */
    public ProgressDialog progressDialog;

    public View progressSpinner;

    /**
     * Assigned in onCreate and used to log the CSV import and classification update events, so
     * those paths depend on onCreate having got past the access check.
     */
    public FirebaseAnalytics analytics;

    /**
     * Returns a single-character classification string for one shooter, or null when the member id
     * has no entry or the name has no column index.
     */
    public static String lookupClassification(String memberId, String name, HashMap<String, char[]> classifications,
        HashMap<String, Integer> columnIndexes) {
        // The member id is normalized the same way parseClassifications normalizes its keys, so
        // ids that differ only in punctuation, spaces or case still match.
        memberId = normalizeName(memberId);

        char[] memberClassifications = classifications.get(memberId);
        if (memberClassifications != null) {
            // The column key comes from the sanitized, lowercased name argument, and its index
            // selects one character from the member's array.
            Integer classificationIndex = columnIndexes.get(StringUtils.sanitizeFileName(name).toLowerCase(Locale.ENGLISH));
            if (classificationIndex != null) {
                return String.valueOf(memberClassifications[classificationIndex]);
            }
        }

        return null;
    }

    /**
     * Strips every non-word character and lowercases, so "A-12 34" becomes "a1234".
     */
    public static String normalizeName(String name) {
        return name.replaceAll("\\W", "").toLowerCase(Locale.ENGLISH);
    }

    /**
     * Writes the current match's files as a zip archive into a document URI picked by the user;
     * the document is opened in write mode, and both success and failure are reported in a dialog.
     */
    public static void exportPscToUri(final Activity activity, final Uri uri) {
        ZipOutputStream zipOut = null;
        OutputStream out = null;
        ParcelFileDescriptor targetFile = null;
        try {
            targetFile = activity.getContentResolver().openFileDescriptor(uri, "w");
            out = new FileOutputStream(targetFile.getFileDescriptor());
            zipOut = new ZipOutputStream(out);
            Match match = AppState.currentMatch;

            String path = AppState.matchFolder(match.id);
            String[] contents = match.getFileNames();

            // Adds every file named by the match from its match folder, with an empty prefix so
            // entries sit at the archive root.
            FileArchive.zipFiles(path, contents, zipOut, "");

            // finish() writes the zip central directory before the flush; without it the archive
            // would be incomplete when the descriptor closes.
            zipOut.finish();
            out.flush();
            Dialogs.showTitledMessage(activity, R.string.dialogs_success,
                    activity.getString(R.string.match_sync_export_file_saved, uri.toString()));
        } catch (Exception e) {
            Dialogs.showCopyableThenFinish(activity, R.string.dialogs_error,
                    activity.getString(R.string.match_sync_error_psc_export, e.toString()), false);
        } finally {
            // Closes the zip stream, the raw stream and the descriptor whether or not the export
            // failed.
            IoUtils.closeThree(zipOut, out, targetFile);
        }
    }

    /**
     * Export path for devices below API 29: AppState.exportMatch writes into the Match folder, and
     * a null path means nothing is reported.
     */
    public static void exportPscToMatchFolder(final Activity activity, final Match match) throws IOException {
        String path = AppState.exportMatch(match, AppState.scoreLogPath(AppState.matchDir, "/Match/"));
        if (path != null) {
            // Turns the percent-escapes for colon, slash and space back into plain characters so
            // the path in the message is readable.
            path = path.replace("%3A", ":").replace("%2F", "/").replace("%20", " ");
            Dialogs.showTitledMessage(activity, R.string.dialogs_success,
                    activity.getString(R.string.match_sync_export_file_saved, path));
        }
    }

    /**
     * Exports the match into the temp folder and offers the file through a share chooser.
     */
    public static void sharePscExport(final Activity activity, final Match match) throws IOException {
        String path = AppState.exportMatch(match, AppState.tempDir);
        if (path != null) {
            Intent i = ActivityHelper.createShareIntent(activity, new File(path), "application/octet-stream",
                "Match Export File - " + match.name);

            // Match creation mode is switched off only when some app can handle the share intent;
            // otherwise nothing happens.
            if (!ActivityHelper.isIntentUnsupported(activity, i)) {
                activity.startActivity(
                    Intent.createChooser(i, activity.getString(R.string.results_list_share_using, path)));

                AppState.setMatchCreationMode(false, match.id);
            }
        }
    }

    /**
     * Offers two export targets: item 0 saves to storage and item 1 shares. Each choice is logged
     * as a "matchExport" event, and any exception is shown in an error dialog.
     */
    public static void showExportDialog(final Activity activity, final Match match) {
        new AlertDialog.Builder(activity)
            .setTitle(R.string.dialogs_export_title)
            .setItems(ArrayIds.dialogs_export_options,
            new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                try {
                    Bundle bundle = new Bundle();
                    bundle.putString("uuid", match.id);
                    bundle.putString("type", match.type.key);
                    bundle.putString("dest", (which == 0) ? "SD card" : "share");
                    FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(activity);
                    analytics.logEvent("matchExport", bundle);
                    if (which == 0) {
                        // From API 29 on, a create-document picker is opened with request code 14,
                        // and onActivityResult finishes the job through exportPscToUri; older
                        // devices write straight to the match folder.
                        if (Build.VERSION.SDK_INT >= 29) {
                            ActivityHelper.startCreateDocument(activity, match.getFileBaseName() + "_Export.psc",
                                    "application/octet-stream", 14);
                        } else {
                            exportPscToMatchFolder(activity, match);
                        }
                    } else if (which == 1) {
                        sharePscExport(activity, match);
                    }
                } catch (Exception e) {
                    Dialogs.showCopyableThenFinish(activity, R.string.dialogs_error,
                            activity.getString(R.string.match_sync_error_psc_export, e.toString()), false);
                }
                }
            })
            .create()
            .show();
    }

    /**
     * Overwrites every shooter's classification, so shooters with no matching entry end up with
     * null rather than keeping their old value.
     */
    public static void applyClassifications(Collection<Shooter> shooters, HashMap<String, char[]> classifications,
        HashMap<String, Integer> columnIndexes) {
        for (Shooter shooter : shooters) {
            shooter.classification = lookupClassification(shooter.memberId, shooter.name, classifications, columnIndexes);
        }
    }

    public void updateClassificationsVisibility() {
        Match match = AppState.currentMatch;
        Match.MatchType matchType = match.type;
        String matchLevel = match.nameFormat;
        // True for Steel_Challenge when nameFormat is blank, "null" or "scsa", and for
        // USPSA_Pistol when it is blank, "null" or "uspsa", ignoring case; for example,
        // USPSA_Pistol with "SCSA" hides the section.
        boolean showClassifications =
                ((matchType == Match.MatchType.Steel_Challenge) && ((StringUtils.isBlank(matchLevel)) ||
                    ("null".equalsIgnoreCase(matchLevel)) || ("scsa".equalsIgnoreCase(matchLevel)))) ||
                ((matchType == Match.MatchType.USPSA_Pistol) && ((StringUtils.isBlank(matchLevel)) ||
                    ("null".equalsIgnoreCase(matchLevel)) || ("uspsa".equalsIgnoreCase(matchLevel))));

        if (showClassifications) {
            findViewById(ViewIds.updateClassificationsHeader).setVisibility(View.VISIBLE);
            findViewById(ViewIds.updateClassificationsButton).setVisibility(View.VISIBLE);
        } else {
            findViewById(ViewIds.updateClassificationsHeader).setVisibility(View.GONE);
            findViewById(ViewIds.updateClassificationsButton).setVisibility(View.GONE);
        }
    }

    /**
     * Writes the registration CSV under AppState.matchDir on devices below API 29.
     */
    public void exportCsvToFolder(final Match match) {
        String csvOutputPath = AppState.matchDir;
        String filePath = csvOutputPath + match.getFileBaseName() + ".csv";
        // The folder is created first, and any existing file at the target path is removed before
        // the new CSV is written.
        new File(csvOutputPath).mkdirs();
        IoUtils.deleteRecursively(filePath);

        try {
            writeRegistrationCsv(match, new FileWriter(filePath));
            Dialogs.showTitledMessage(this, R.string.dialogs_success,
                    getString(R.string.match_sync_export_file_saved, filePath));
        } catch (Exception e) {
            Dialogs.showCopyableThenFinish(this, R.string.dialogs_error,
                    getString(R.string.match_sync_error_save_registration, e.toString()), false);
        }
    }

    public void exportCsvToUri(final Match match, final Uri uri) {
        ParcelFileDescriptor csvfile = null;
        try {
            // Opens the picked document in write mode; writeRegistrationCsv closes the writer, and
            // the finally block closes the descriptor.
            csvfile = getContentResolver().openFileDescriptor(uri, "w");
            writeRegistrationCsv(match, new FileWriter(csvfile.getFileDescriptor()));
            Dialogs.showTitledMessage(this, R.string.dialogs_success,
                    getString(R.string.match_sync_export_file_saved, uri.toString()));
        } catch (Exception e) {
            Dialogs.showCopyableThenFinish(this, R.string.dialogs_error,
                    getString(R.string.match_sync_error_save_registration, e.toString()), false);
        } finally {
            IoUtils.closeQuietly(csvfile);
        }
    }

    /**
     * Writes the CSV into the temp folder under the match's base name, replacing any earlier file
     * there, and then opens a share chooser on it.
     */
    public void shareCsvExport(final Match match) {
        String fileName = match.getFileBaseName() + ".csv";
        File file = new File(AppState.tempDir, fileName);

        try {
            writeRegistrationCsv(match, new FileWriter(file));

            Intent i = ActivityHelper.createShareIntent(this, file, "text/plain",
                "Registration CSV Export - " + match.name);
            startActivity(Intent.createChooser(i, getString(R.string.results_list_share_using, fileName)));
        } catch (Exception e) {
            Dialogs.showCopyableThenFinish(this, R.string.dialogs_error,
                    getString(R.string.match_sync_error_save_registration, e.toString()), false);
        }
    }

    /**
     * Remembers the parent folder of a file-system result path as the current directory in
     * preferences; content URIs and paths with no parent are ignored.
     */
    public void rememberResultFolder(String path) {
        if ((path != null) && !path.startsWith("content://")) {
            final File parentFolder = new File(path).getParentFile();

            if (parentFolder != null) {
                AppState.setCurrentDir(parentFolder.getAbsolutePath(), getSharedPreferences("applicationPREFS", Context.MODE_PRIVATE));
            }
        }
    }

    /**
     * Shared by all three CSV exports. It closes the writer and clears match creation mode even
     * when writing fails, so callers must not reuse the writer.
     */
    public final void writeRegistrationCsv(Match match, Writer writer) throws IOException {
        try {
            ShooterCsv.writeShooters(match, writer);
        } finally {
            IoUtils.closeQuietly(writer);
            AppState.setMatchCreationMode(false, match.id);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Code 14 comes from the PSC create-document picker and 15 from the CSV one; both need an
        // OK result with a data URI.
        if (requestCode == 14) {
            if ((resultCode == Activity.RESULT_OK) && (intent.getData() != null)) {
                exportPscToUri(this, intent.getData());
            }
        } else if (requestCode == 15) {
            if ((resultCode == Activity.RESULT_OK) && (intent.getData() != null)) {
                exportCsvToUri(AppState.currentMatch, intent.getData());
            }
        } else if (requestCode == 5) {
            // Code 5 comes from a started import screen; an OK result closes this screen as well.
            if (resultCode == Activity.RESULT_OK) {
                finish();
            }
        } else if (requestCode == 11) {
            // Code 11 forwards the returned matchUuid to an import by UUID, then closes this
            // screen.
            if (resultCode == Activity.RESULT_OK) {
                Intent i = new Intent(this, ActivityMatchSync.class);
                i.putExtra("type", "matchUuid");
                i.putExtra("matchUuid", intent.getStringExtra("matchUuid"));
                startActivityForResult(i, 12);
                finish();
            }
        } else if (requestCode == 13) {
            // Code 13 comes from the PIN screen; the returned "matchCurrent" flag becomes
            // importShooters for the import.
            if (resultCode == Activity.RESULT_OK) {
                Intent i = new Intent(this, ActivityMatchSync.class);
                i.putExtra("type", "matchPin");
                i.putExtra("matchPin", intent.getStringExtra("matchPin"));
                i.putExtra("importShooters", intent.getBooleanExtra("matchCurrent", false));
                startActivity(i);
            }
        } else if (intent != null) {
            Uri uri = intent.getData();
            String path = intent.getStringExtra("resultPath");
            if ((uri != null) || (path != null)) {
                if (path != null) {
                    rememberResultFolder(path);
                }

                // With only a path, a file URI is built from it, so the branches below always have
                // a URI.
                if (uri == null) {
                    uri = ActivityHelper.getFileUri(this, new File(path));
                }

                // Code 1 imports a PSC as a new match, code 6 imports shooters and stages into the
                // current match after a confirmation dialog, and code 4 opens the CSV import
                // screen.
                if (requestCode == 1) {
                    Intent i = new Intent(this, ActivityMatchSync.class);
                    i.setData(uri);
                    startActivityForResult(i, 5);
                    finish();
                } else if (requestCode == 6) {
                    final Uri confirmedUri = uri;

                    Dialogs.showSequenceDialog(this, R.string.match_sync_import_match_title,
                            getString(R.string.match_sync_import_match_message, AppState.currentMatch.name),
                            R.string.dialogs_cancel, R.string.dialogs_import, new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int which) {
                                    Intent i = new Intent(ActivitySync.this, ActivityMatchSync.class);
                                    i.setData(confirmedUri);
                                    i.putExtra("importShooters", true);
                                    i.putExtra("importStages", true);
                                    startActivityForResult(i, 5);
                                    finish();
                                }
                            });
                } else if (requestCode == 4) {
                    Bundle bundle = new Bundle();
                    bundle.putString("uuid", AppState.currentMatch.id);
                    bundle.putString("type", AppState.currentMatch.type.key);
                    analytics.logEvent("matchImportCsv", bundle);

                    Intent i = new Intent(this, ActivityImportMatchCSV.class);
                    i.setData(uri);
                    startActivity(i);
                    finish();
                }
            }
        }

        // The subtitle is refreshed after every result because an import may have changed the
        // current match.
        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setSubtitle(AppState.currentMatch.name);

        super.onActivityResult(requestCode, resultCode, intent);
    }

    public void onBackup(View v) {
        try {
            // A null path means no backup was written, and no toast is shown; failures show the
            // exception text in a toast.
            String path = AppState.saveCurrentMatch();
            if (path != null) {
                Toast.makeText(this, getString(R.string.match_created_backup, path), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.error_save_backup, e.toString()), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sync);
        this.setSupportActionBar((Toolbar) findViewById(ViewIds.toolbar));

        // When access is blocked, setup stops after the layout and toolbar, so no listeners,
        // progress dialog or analytics are set up.
        if (AccessGate.isBlocked(getApplication())) {
            return;
        }

        updateClassificationsVisibility();

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.match_sync_title);
        actionBar.setSubtitle(AppState.currentMatch.name);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.match_sync_loading));
        progressSpinner = findViewById(ViewIds.progress_spinner);

        findViewById(ViewIds.spreadSheetImport).setOnClickListener(new ImportClickListener(this,
            4, ".csv"));

        // A tap imports a PSC as its own match with code 1; a long press uses code 6.
        View importpsc = findViewById(ViewIds.importpsc);
        importpsc.setOnClickListener(new ImportClickListener(this,
            1, ".psc"));
        // a long press imports shooters and stages into the current match
        importpsc.setOnLongClickListener(new ImportClickListener(this,
            6, ".psc"));

        // The soft keyboard starts hidden, and the window resizes when the keyboard appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        analytics = FirebaseAnalytics.getInstance(this);

        onConfigurationChanged(getResources().getConfiguration());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen; the key event is still passed to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Device info and classification visibility are refreshed on each resume, so changes made
        // on other screens show up here.
        onConfigurationChanged(getResources().getConfiguration());

        ((AccessGate) getApplication()).showDeviceInfo((TextView) findViewById(ViewIds.deviceSyncCode),
                (TextView) findViewById(ViewIds.deviceSSID));

        updateClassificationsVisibility();
    }

    public void onSpreadSheetExport(View v) {
        new AlertDialog.Builder(this)
            .setTitle(R.string.match_sync_export_csv)
            .setItems(ArrayIds.results_list_export_options,
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        final Match match = AppState.currentMatch;

                        // Item 0 saves the CSV (a create-document picker with code 15 from API 29
                        // on, a direct folder write below it); any other item shares the file.
                        if (which == 0) {
                            if (Build.VERSION.SDK_INT >= 29) {
                                ActivityHelper.startCreateDocument(ActivitySync.this, match.getFileBaseName() + ".csv",
                                        "application/octet-stream", 15);
                            } else {
                                exportCsvToFolder(match);
                            }
                        } else {
                            shareCsvExport(match);
                        }
                    }
                })
            .create()
            .show();
    }

    public void onSpreadSheetImportDirections(View v) {
        ActivityHelper.openUrl(this,
            "https://community.scoring.example/t/importing-shooter-registration-data/249");
    }

    public void onUpdateClassificationsClick(View v) {
        Bundle bundle = new Bundle();
        bundle.putString("uuid", AppState.currentMatch.id);
        bundle.putString("type", AppState.currentMatch.type.key);
        analytics.logEvent("updateClassification", bundle);

        // Each supported match type downloads its own zip and reads one named text entry from it;
        // other types do nothing after the event is logged.
        switch (AppState.currentMatch.type) {
            case Steel_Challenge:
                new ClassificationUpdateTask("https://www.steelchallenge.com/ixvolia/sc_classification.zip",
                    "sc_classification.txt").execute();
                break;
            case USPSA_Pistol:
                new ClassificationUpdateTask("https://www.uspsa.org/ixvolia/ixvolia_class_update.zip",
                    "ixvolia_class_update.txt").execute();
                break;
            default:
                break;
        }
    }

    public void onBackupRestore(View v) {
        // Opens the file dialog on the backup folder with request code 1, so a picked backup is
        // imported the same way as a PSC file.
        ActivityFileDialog.launchDialog(this, 1, ".psc", AppState.backupDir, false);
    }

    public void onExportMatch(View v) {
        showExportDialog(this, AppState.currentMatch);
    }

    public void onGetMatchByPin(View v) {
        startActivityForResult(new Intent(this, ActivityPullMatchPin.class), 13);
    }

    public void onScorelogs(View v) {
        startActivity(new Intent(this, ActivityScorelogsList.class));
    }

    /**
     * Downloads a classification zip off the UI thread, parses the named entry into a map from
     * member id to classification characters, applies it to the current match's shooters and saves
     * the match definition. Errors are returned as the result instead of being thrown.
     */
    public class ClassificationUpdateTask extends AsyncTask<Void, String, Exception> {
        /**
         * Keys are normalized member ids; each array holds one character per classification
         * column, in header order.
         */
        public final HashMap<String, char[]> classifications = new HashMap<>();

        /**
         * Maps lowercased header column names to array positions, starting at 0 for the fourth CSV
         * column; parseClassifications fills it and lookupClassification reads it.
         */
        public final LinkedHashMap<String, Integer> columnIndexes = new LinkedHashMap<>();

        public final String entryName;

        public final String updateUrl;

        public ClassificationUpdateTask(String updateUrl, String entryName) {
            this.updateUrl = updateUrl;
            this.entryName = entryName;
        }

        @Override public Exception doInBackground(Void... params) {
            ZipFile zipFile = null;

            try {
                publishProgress(getString(R.string.match_sync_downloading_updates));

                // The download goes into a new temp file in the app's temp folder.
                File localFile = File.createTempFile("update_", ".zip", new File(AppState.tempDir));
                IxvoliaClient.downloadUrl(updateUrl, localFile);
                zipFile = new ZipFile(localFile);

                Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
                while (zipEntries.hasMoreElements()) {
                    ZipEntry entry = zipEntries.nextElement();
                    // Only the entry whose name equals entryName is parsed; if the zip has no such
                    // entry, no shooter is changed but the definition is still saved.
                    if (entryName.equals(entry.getName())) {
                        InputStream is = zipFile.getInputStream(entry);
                        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                        parseClassifications(AppState.currentMatch, reader, classifications);
                        publishProgress(getString(R.string.match_sync_applying_updates));
                        applyClassifications(AppState.currentMatch.shooters, classifications, columnIndexes);
                        publishProgress(getString(R.string.match_sync_update_done));
                    }
                }

                AppState.saveCurrentDefinition();
            } catch (Exception e) {
                // Returning the exception hands it to onPostExecute, where it is shown as an
                // error.
                return e;
            } finally {
                IoUtils.closeZipFile(zipFile);
            }

            return null;
        }

        @SuppressLint("NewApi")
        @Override public void onPostExecute(Exception e) {
            // Nothing is shown once the activity has been destroyed, because its dialogs could no
            // longer be used.
            if (isDestroyed()) {
                return;
            }

            // The result is reported only while the progress dialog is still showing.
            if ((progressDialog != null) && progressDialog.isShowing()) {
                progressDialog.dismiss();

                if (e != null) {
                    // Falls back to toString() when the exception has no message.
                    String message = (e.getMessage() == null) ? e.toString() : e.getMessage();
                    Dialogs.showCopyableThenFinish(ActivitySync.this, R.string.dialogs_error,
                            getString(R.string.match_sync_error_update, message), false);
                } else {
                    Dialogs.showSimpleDialog(ActivitySync.this, R.string.match_sync_update_successful);
                }
            }
        }

        /**
         * Reads the text entry as two preamble lines followed by CSV data: a header row and then
         * one row per member. It fills columnIndexes and the given map and reports progress as it
         * goes.
         */
        public void parseClassifications(Match match, BufferedReader reader, HashMap<String, char[]> classifications)
            throws IOException {
            final String matchDate = match.date;
            SimpleDateFormat parser = new SimpleDateFormat("MM/dd/yy", Locale.ENGLISH);

            // the first line is skipped; the second carries the update date after a six-character prefix
            reader.readLine();
            // Fails with an exception when the second line is missing or shorter than six
            // characters; doInBackground reports that as an update error.
            String updateDateStr = reader.readLine().substring(6);

            int count = 0;
            CsvDocument doc = null;
            try {
                doc = CsvFormat.STANDARD.parse(reader);
                Iterator<CsvRow> rows = doc.iterator();

                // classification columns start at the fourth column of the header
                CsvRow header = rows.next();
                // Example: a header "A,B,C,X,Y" gives x mapped to 0 and y mapped to 1.
                for (int i = 3; i < header.size(); i++) {
                    columnIndexes.put(header.get(i).toLowerCase(Locale.ENGLISH), i - 3);
                }

                while (rows.hasNext()) {
                    CsvRow row = rows.next();
                    // Rows with fewer than three fields have no member id or expiration and are
                    // skipped.
                    if (row.size() < 3) {
                        continue;
                    }

                    String memberId = row.get(0);

                    String expiration = row.get(2);
                    boolean expired = false;

                    // An expiration containing "0/00/00" skips the date check, so the row counts
                    // as not expired.
                    if (!expiration.contains("0/00/00")) {
                        String date = StringUtils.formatDate(parseDate(parser, expiration));
                        expired = StringUtils.isLaterThan(date, matchDate);
                    }

                    // Sized from the header, so cells missing from a short row stay as the char
                    // default '\0'; an expired member gets 'X' in every filled slot.
                    char[] classificationsArray = new char[columnIndexes.size()];
                    // Only the first character of each non-empty cell is kept, so with header
                    // "A,B,C,X,Y" the row "1,n,e,B,C" gives ['B','C'].
                    for (int i = 0; i < (row.size() - 3); i++) {
                        if (expired) {
                            classificationsArray[i] = 'X';
                        } else {
                            String classification = row.get(i + 3);
                            if (classification.length() > 0) {
                                classificationsArray[i] = classification.charAt(0);
                            }
                        }
                    }

                    // A later row with the same normalized id replaces the earlier one.
                    classifications.put(normalizeName(memberId), classificationsArray);

                    // Progress is published every 100 rows (100, 200, ...), together with the
                    // update date read from the preamble.
                    if ((++count % 100) == 0) {
                        publishProgress(getString(R.string.match_sync_update_progress, updateDateStr, Integer.toString(count)));
                    }
                }
            } finally {
                IoUtils.closeQuietly(doc);
            }
        }

        /**
         * Runs on the UI thread before doInBackground, so the dialog is visible while the download
         * runs.
         */
        @Override public void onPreExecute() {
            progressDialog.show();
        }

        /**
         * Each published message replaces the dialog text.
         */
        @Override public void onProgressUpdate(String... values) {
            progressDialog.setMessage(values[0]);
        }

        /**
         * Returns null instead of throwing when the text does not fit the parser's pattern.
         */
        public Date parseDate(SimpleDateFormat parser, String date) {
            try {
                return parser.parse(date);
            } catch (ParseException e) {
                return null;
            }
        }
    }
}
