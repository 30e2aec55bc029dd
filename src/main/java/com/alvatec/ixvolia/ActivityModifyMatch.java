/*
 * Drives the screen that creates a new match or edits an existing one. onCreate fills the form
 * either from the stored definition named by the matchId extra or from a template, and saveMatch
 * copies the form back into the shared match object and persists it through AppState. A null
 * matchId marks creation mode throughout, and the back key, the home button and the save button
 * all consult hasUnsavedChanges to decide between closing, saving or asking through confirmExit.
 * Password and folder pickers run as child activities whose results arrive in onActivityResult
 * under request codes 100 to 103. Server calls for the posting password and the score log run in
 * AsyncTasks and act only while the activity is not destroyed.
 */
package com.alvatec.ixvolia;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import app.util.ArrayUtils;
import app.util.NumberFormatter;
import app.util.StringUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.alvatec.ixvolia.sync.ImageService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.base.AccessGate;
import app.base.Dialogs;
import app.base.DisplayUtils;
import app.base.AppState;
import app.base.SportData;

import app.res.ViewIds;

import app.model.Level;
import app.model.Listing;
import app.model.Match;
import app.model.OperationResult;
import app.model.Setting;
import app.model.Stage;
import app.model.StorageException;

import app.report.ErrorReporter;

import app.upload.IxvoliaClient;

/**
 * Form state lives in public fields. match is the object being edited and matchUuid its id,
 * generated for new matches and loaded for existing ones. matchPassword and scoresPassword hold
 * the values loaded with the match or produced by Match.hashPassword, until saveMatch copies them
 * into match.
 */
public class ActivityModifyMatch extends AppCompatActivity {
    public Match match = new Match();
    /**
     * Date currently chosen. month is zero-based as in Calendar, and updateDateButton adds one
     * when it shows the month.
     */
    public int year;
    public int month;
    public int day;
    public Button dateButton;
    /**
     * These two maps go from stored key to display label and are filled in onCreate. saveMatch and
     * hasUnsavedChanges reverse them with ArrayUtils.findKeyByValue to turn a button's text back
     * into a key.
     */
    public LinkedHashMap<String, String> shooterGroupLabels = new LinkedHashMap<>();
    public LinkedHashMap<String, String> resultsGroupLabels = new LinkedHashMap<>();
    /**
     * Unlike the two maps above, this one is keyed by display label with the stored value as its
     * value, so trackRoLabels.get(buttonText) yields the key directly. Insertion order lets
     * onCreate pair keys and values by index.
     */
    public LinkedHashMap<String, String> trackRoLabels = new LinkedHashMap<>();
    public DatePickerDialog.OnDateSetListener dateSetListener;
    /**
     * Null when the screen creates a new match; otherwise the id of the stored match being edited,
     * read from the intent extra.
     */
    public String matchId;
    public String template;
    public EditText matchName;
    public EditText matchSubtype;
    public Button matchTypeButton;
    public FirebaseAnalytics analytics;
    public View matchLevelRow;
    public Button matchLevelButton;
    public View scoreLogRow;
    public CheckBox scoreLogEnable;
    public CheckBox scoreLogSave;
    public EditText scoreLogPath;
    public EditText clubName;
    public EditText clubCode;
    public EditText maxStageTime;
    public CheckBox maxStageTimeUse;
    public View maxStageTimeRow;
    public EditText maxTeamResults;
    public Button seriesGroupShootersButton;
    public Button seriesGroupResultsButton;
    public EditText seriesResultsCount;
    public EditText idpaPointsDown;
    public View idpaPointsDownRow;
    public View secureMatchPasswordRow;
    public View editScoresPasswordRow;
    public CheckBox secureMatch;
    public CheckBox enableSignature;
    public CheckBox hiddenMatch;
    public CheckBox enableShare;
    public CheckBox enableWalkIns;
    public CheckBox enableMoveToSquad;
    public EditText shareCount;
    public Button matchTrackRoButton;
    public String matchUuid;
    public String matchPassword;
    public String scoresPassword;
    /**
     * Filled only in onCreate's new-match branch; onMatchTypeClick and the new-match path of
     * saveMatch read it.
     */
    public ArrayList<Match> templates;
    /**
     * Created once in onCreate and shared by every ChangePasswordTask, which shows it before the
     * server call and dismisses it afterwards.
     */
    public ProgressDialog progressDialog;

    /**
     * Sends a new posting password to the server off the main thread. On success it stores the
     * password locally with AppState.writePassword, which onPostingPasswordClick reads to prefill
     * the next edit.
     */
    public class ChangePasswordTask extends AsyncTask<Void, Void, String> {
        public String password;
        public String matchUuid;

        public ChangePasswordTask(String matchUuid, String secret) {
            this.matchUuid = matchUuid;
            this.password = secret;
        }

        @Override
        @SuppressLint("NewApi")
        public void onPostExecute(String error) {
            // The outcome is handled only while the progress dialog is still showing. If the
            // dialog is no longer showing, neither the local password nor the error dialog is
            // touched.
            if (isDestroyed()) return;
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                // A null string from doInBackground means success; any other value is the error
                // text inserted into the error message.
                if (error == null) {
                    AppState.writePassword(this.matchUuid, password);
                }
                else {
                    Dialogs.showCopyableThenFinish(ActivityModifyMatch.this, R.string.dialogs_error, getString(R.string.match_error_change_match_password, error), false);
                }
            }
        }

        @Override
        public void onPreExecute() {
            progressDialog.setMessage(getString(R.string.match_setting_match_password));
            progressDialog.show();
        }

        @Override
        public String doInBackground(Void... unused) {
            // Runs on a worker thread and sends the device uuid along with the match uuid and the
            // plain password.
            return IxvoliaClient.setPostPassword(matchUuid, password, AppState.deviceUuid);
        }
    }

    /**
     * Builds the name from an optional club code, the base and today's date written with an
     * English month abbreviation. For example, club code "ABC" and base "Steel" give "ABC Steel "
     * followed by the date, and a blank club code drops both the prefix and its space. Because the
     * date part changes each day, the same base yields a different name on another day.
     */
    public static String formatMatchName(String base) {
        String prefix = StringUtils.isBlank(AppState.clubCode) ? "" : AppState.clubCode + " ";
        return prefix + base + " " + new SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH).format(new Date());
    }

    /**
     * Chooses the base before calling formatMatchName. With no template it uses the type's
     * formatName(null, null). For a custom template it uses the name with its two-character "* "
     * prefix removed, so "* Club Night" becomes "Club Night". Otherwise the template's own
     * match.type formats its name and nameFormat, and the type argument is not used.
     */
    public static String defaultMatchName(Match.MatchType type, Match match) {
        String base;
        if (match == null) {
            base = type.formatName(null, null);
        } else if (match.name.startsWith("* ")) {
            // custom templates carry a "* " marker in front of their name
            base = match.name.substring(2);
        } else {
            base = match.type.formatName(match.name, match.nameFormat);
        }
        return formatMatchName(base);
    }

    /**
     * Linear search that returns the first entry whose name equals the argument exactly
     * (case-sensitive), or null when none does. It maps the type button's text back to a template.
     */
    public static Match findMatchByName(ArrayList<Match> list, String name) {
        for (int i = 0; i < list.size(); i++) {
            Match match = list.get(i);
            if (match.name.equals(name)) {
                return match;
            }
        }
        return null;
    }

    /**
     * Asks the server to turn on the score log for the given match, then saves the definition
     * locally and closes the screen once the user dismisses the confirmation. saveMatch does not
     * call finish on this path, so closing the screen depends on this task.
     */
    public final void enableScoreLog(final Match updated) {
        new AsyncTask<Void, Void, OperationResult>() {
            @Override
            public OperationResult doInBackground(Void... unused) {
                return IxvoliaClient.enableScoreLog(updated);
            }

            @Override
            public void onPostExecute(OperationResult result) {
                if (isDestroyed()) return;
                // A non-recoverable result stops here and shows the server message, without saving
                // the match definition.
                if (!result.recoverable) {
                    Dialogs.showCopyableThenFinish(ActivityModifyMatch.this, R.string.dialogs_error, result.message, false);
                    return;
                }
                // A failed local save is only reported and toasted. The screen stays open, because
                // finish is reached only through the confirmation dialog.
                try {
                    AppState.saveMatchDefinition(updated);
                    Dialogs.showMessageWithListener(ActivityModifyMatch.this, "Scorelog is enabled", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                } catch (Exception e) {
                    ErrorReporter.getInstance().report(e);
                    String description = e.getMessage() == null ? e.toString() : e.getMessage();
                    Toast.makeText(ActivityModifyMatch.this, getString(R.string.error_save_match, description), Toast.LENGTH_LONG).show();
                }
            }
        }.execute(new Void[0]);
    }


    /**
     * Fallback when no template was requested or found: the first USPSA_Pistol template whose
     * nameFormat is null or equals "uspsa" ignoring case. Returns null when no template qualifies.
     */
    public Match findDefaultTemplate(ArrayList<Match> templates) {
        for (int i = 0; i < templates.size(); i++) {
            Match template = templates.get(i);
            if (template.type == Match.MatchType.USPSA_Pistol &&
                    (template.nameFormat == null || "uspsa".equalsIgnoreCase(template.nameFormat))) {
                return template;
            }
        }
        return null;
    }

    /**
     * Returns the type label alone when the subtype is blank or equals the current match's type
     * label; otherwise it returns "label / subtype", so subtype "Club" yields the label followed
     * by " / Club".
     */
    public String describeMatchType(Match.MatchType type, String subtype) {
        String label = type.label;
        if (match.type.label.equals(subtype) || StringUtils.isBlank(subtype)) {
            return label;
        }
        return label + " / " + subtype;
    }

    /**
     * Compares four app-wide settings with their widgets: walk-ins for this match id, the score
     * log save flag, move-to-squad and the score log directory. It then asks Match.isSameAs
     * whether the form fields differ from the match, and any difference returns true. Blank
     * numeric fields fall back to 0.0 stage time, 1.0 points down and 0 team results, the same
     * defaults saveMatch uses. A blank results count falls back to the stage count, and unknown
     * group labels fall back to the keys "byUuid" and "byPercent". The type argument is match.type
     * itself.
     */
    public boolean hasUnsavedChanges() {
        return !(AppState.isWalkIn(match.id) == enableWalkIns.isChecked()) ||
                !(AppState.scoreLogEnabled == scoreLogSave.isChecked()) ||
                !(AppState.moveToSquadEnabled == enableMoveToSquad.isChecked()) ||
                !(scoreLogPath.getText().toString().equals(AppState.scoreLogDir)) ||
                !match.isSameAs(
                        matchName.getText().toString(),
                        getDateText(),
                        match.type,
                        matchSubtype.getText().toString(),
                        Level.fromString(matchLevelButton.getText().toString()),
                        maxStageTimeUse.isChecked(),
                        NumberFormatter.parseDoubleOrDefault(maxStageTime.getText().toString(), 0.0),
                        NumberFormatter.parseDoubleOrDefault(idpaPointsDown.getText().toString(), 1.0),
                        NumberFormatter.parseIntOrDefault(maxTeamResults.getText().toString(), 0),
                        secureMatch.isChecked(),
                        matchPassword,
                        scoresPassword,
                        trackRoLabels.get(matchTrackRoButton.getText().toString()),
                        hiddenMatch.isChecked(),
                        clubCode.getText().toString(),
                        clubName.getText().toString(),
                        enableSignature.isChecked(),
                        enableShare.isChecked() ? NumberFormatter.parseIntOrDefault(shareCount.getText().toString(), 0) : 0,
                        ArrayUtils.findKeyByValue(shooterGroupLabels, seriesGroupShootersButton.getText().toString(), "byUuid"),
                        ArrayUtils.findKeyByValue(resultsGroupLabels, seriesGroupResultsButton.getText().toString(), "byPercent"),
                        NumberFormatter.parseIntOrDefault(seriesResultsCount.getText().toString(), match.getStages().size()),
                        scoreLogEnable.isChecked()
                );
    }

    /**
     * Opens the system folder picker. It shares request code 100 with the directory dialog in
     * onFolderSelect, and onActivityResult treats a result that carries a RESULT_PATH string as
     * coming from that dialog and any other result as a tree URI.
     */
    @TargetApi(21)
    public void openFolderPicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);

        startActivityForResult(intent, 100);
    }

    /**
     * Writes the picked tree URI as text into the path field and keeps only the read and write
     * grant bits of the returned flags. It then asks the content resolver for a persistable grant,
     * so the folder stays accessible after the app restarts. A result with no URI leaves the field
     * unchanged.
     */
    @TargetApi(21)
    public void handleFolderResult(Intent resultData) {
        Uri treeUri = resultData.getData();
        if (treeUri != null) {
            scoreLogPath.setText(treeUri.toString());
            int takeFlags = resultData.getFlags();
            takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
        }
    }

    /**
     * Validates the name, copies every form field into match, updates the app-wide preferences,
     * then persists either a new current match or the update over the stored one. The screen
     * closes on success, or after the score log confirmation when that box was newly checked. On a
     * storage error it stays open and shows a toast.
     */
    public void saveMatch() {
        // Time Plus matches reload the current match after an edit
        boolean timePlusMatch = false;
        boolean success = true;

        String name = matchName.getText().toString();
        // Validation comes before any mutation: a blank name, or the word "empty" in any case,
        // shows an alert and leaves match untouched.
        if (StringUtils.isBlank(name) || name.equalsIgnoreCase("empty")) {
            Dialogs.showAlert(this, R.string.match_edit_name_title, R.string.match_edit_name_msg);
            return;
        }

        // From here on match is changed in memory. If a later store step fails, these edits remain
        // on the object while the screen stays open.
        match.modifiedDate = StringUtils.nowTimestamp();
        match.name = name;
        match.date = getDateText();
        match.nameFormat = matchSubtype.getText().toString();
        match.level = Level.fromString(matchLevelButton.getText().toString());
        // A blank entry (default 0) or an explicit 0 is stored as a null teamSize rather than 0.
        int results = NumberFormatter.parseIntOrDefault(maxTeamResults.getText().toString(), 0);
        match.teamSize = results == 0 ? null : results;

        match.secure = secureMatch.isChecked();
        match.matchPassword = matchPassword;
        match.editPassword = scoresPassword;
        match.trackRo = trackRoLabels.get(matchTrackRoButton.getText().toString());
        match.hidden = hiddenMatch.isChecked();
        match.sign = enableSignature.isChecked();
        match.copies = enableShare.isChecked() ? NumberFormatter.parseIntOrDefault(shareCount.getText().toString(), 0) : 0;

        // For Mixed matches the grouping buttons are turned back into keys, which are null when
        // the label is not in the map. The result count falls back to the number of stages, so
        // three stages with a blank field store "3".
        if (match.type == Match.MatchType.Mixed) {
            match.setOption("groupResults", ArrayUtils.findKeyByValueOrNull(resultsGroupLabels, seriesGroupResultsButton.getText().toString()));
            match.setOption("groupShooters", ArrayUtils.findKeyByValueOrNull(shooterGroupLabels, seriesGroupShootersButton.getText().toString()));
            match.setOption("resultsCount", Integer.toString(NumberFormatter.parseIntOrDefault(seriesResultsCount.getText().toString(), match.getStages().size())));

            // After normalize, the definition named by each stage's key is loaded and attached
            // with addMatch. A stage whose definition cannot be loaded is skipped without notice,
            // so fewer matches may be attached than there are stages.
            match.normalize();
            for (Stage stage : match.getStages()) {
                try {
                    Match m = new Match();
                    AppState.loadMatchDefinition(m, stage.key);
                    match.addMatch(m);
                } catch (StorageException e) {
                    // ignore
                }
            }
        }

        // Only the Time Plus types take the stage-time fields, and only IDPA takes points down;
        // other types keep their stored values. Time Plus also triggers the reload of the current
        // match after storing.
        if (match.type == Match.MatchType.Time_Plus || match.type == Match.MatchType.Time_Plus_Points) {
            timePlusMatch = true;
            match.maxStageTimeUse = maxStageTimeUse.isChecked();
            match.maxStageTime = NumberFormatter.parseDoubleOrDefault(maxStageTime.getText().toString(), 0.0);
        } else if (match.type == Match.MatchType.IDPA) {
            match.idpaPointsDown = NumberFormatter.parseDoubleOrDefault(idpaPointsDown.getText().toString(), 1.0);
        }

        // Blank club fields leave the match's existing club values unchanged, yet AppState.setClub
        // below still receives the raw text, blank or not.
        String clubCodeText = clubCode.getText().toString();
        if (!StringUtils.isBlank(clubCodeText)) {
            match.clubCode = clubCodeText;
        }

        String clubNameText = clubName.getText().toString();
        if (!StringUtils.isBlank(clubNameText)) {
            match.clubName = clubNameText;
        }

        boolean doEnableScoreLog = scoreLogSave.isChecked();
        String scoreLogDir = scoreLogPath.getText().toString();
        // These three settings are app-wide. They are written to the "applicationPREFS"
        // preferences whether or not the match save below succeeds.
        SharedPreferences prefs = getSharedPreferences("applicationPREFS", MODE_PRIVATE);
        AppState.setClub(clubNameText, clubCodeText, prefs);
        AppState.setScoreLog(doEnableScoreLog, scoreLogDir, prefs);
        AppState.setMoveToSquadEnabled(enableMoveToSquad.isChecked(), prefs);

        // The flag is read before any change so that the end of the method can detect a newly
        // checked box. Unchecking clears it here, but checking does not set it; setting it is left
        // to enableScoreLog.
        boolean wasScoreLogEnabled = match.scoreLogEnabled;
        if (wasScoreLogEnabled && !scoreLogEnable.isChecked()) {
            match.scoreLogEnabled = false;
        }

        // New match: the type button text is either a template name or a type string.
        // copyMatchDefaults runs after the form values were copied in, so with a template it
        // replaces nameFormat, teamSize, the stage-time fields and points down with the template's
        // values.
        if (matchId == null) {
            Match tpl = findMatchByName(templates, matchTypeButton.getText().toString());
            Match.MatchType type = tpl != null ? tpl.type : Match.MatchType.fromString(matchTypeButton.getText().toString());
            copyMatchDefaults(match, type, tpl);

            // creationDate is stamped again here, so it records the time of the save rather than
            // the time the form opened.
            match.id = matchUuid;
            match.creationDate = StringUtils.nowTimestamp();

            // Marks creation mode for this id. A failure to record the creation device only
            // produces a toast, and the save continues.
            AppState.setMatchCreationMode(true, match.id);

            AppState.setWalkIn(match.id, enableWalkIns.isChecked());
            try {
                AppState.createMatchCreationDevice(match.id);
            } catch (Exception e) {
                ErrorReporter.getInstance().report(e);

                String msg = e.getMessage() == null ? e.toString() : e.getMessage();
                Toast.makeText(ActivityModifyMatch.this, getString(R.string.error_set_as_created, msg), Toast.LENGTH_LONG).show();
            }

            try {
                // Any exception from setting the current match through the image download marks
                // the save as failed and keeps the screen open.
                AppState.setCurrentMatch(match, true, prefs);

                Bundle bundle = new Bundle();
                bundle.putString("type", match.type.key);
                bundle.putString("uuid", match.id);
                analytics.logEvent("matchNew", bundle);

                // Template documents are queued for download in a map from resolved title to the
                // setting's key. When two titles are the same, the later key replaces the earlier
                // one.
                if (!match.documents.isEmpty()) {
                    LinkedHashMap<String, String> files = new LinkedHashMap<>();
                    for (Setting s : match.documents) {
                        files.put(s.resolveTitle(), s.key);
                    }

                    ImageService.startImageDownload(this, match.id, files);
                }
            } catch (Exception e) {
                ErrorReporter.getInstance().report(e);

                String msg = e.getMessage() == null ? e.toString() : e.getMessage();
                Toast.makeText(ActivityModifyMatch.this, getString(R.string.error_save_match, msg), Toast.LENGTH_LONG).show();

                success = false;
            }
        } else {
            // Existing match: the walk-in flag and the stored definition are written under the
            // original matchId.
            try {
                AppState.setWalkIn(match.id, enableWalkIns.isChecked());
                AppState.storeMatch(matchId, match);
                // When the edited Time Plus match is the current one, AppState.currentMatch is
                // replaced by a fresh load, so it reflects the stored values.
                if (timePlusMatch && AppState.currentMatch.id.equals(match.id)) {
                    Match updated = new Match();
                    AppState.loadMatch(updated, match.id);
                    AppState.currentMatch = updated;
                }
            } catch (Exception e) {
                ErrorReporter.getInstance().report(e);

                String msg = e.getMessage() == null ? e.toString() : e.getMessage();
                Toast.makeText(ActivityModifyMatch.this, getString(R.string.error_save_match, msg), Toast.LENGTH_LONG).show();

                success = false;
            }
        }

        // The score log is enabled remotely only when the box went from off to on.
        // AppState.currentMatch is passed when its id equals this match's id; otherwise the local
        // match is passed.
        if (success && !wasScoreLogEnabled && scoreLogEnable.isChecked()) {
            enableScoreLog(AppState.currentMatch.id.equals(match.id) ? AppState.currentMatch : match);
        } else if (success) {
            finish();
        }
    }

    /**
     * Also used by onCreate for an existing match that AppState still reports in creation mode.
     */
    public void showCreationMode(TextView title, TextView message) {
        title.setText(R.string.match_edit_mode_creation_title);
        message.setText(R.string.match_edit_mode_creation_desc);
    }

    /**
     * Three-way prompt that can't be dismissed with back or an outside tap. Save runs saveMatch,
     * which may still keep the screen open on a name error; exit closes without saving; cancel
     * only closes the dialog.
     */
    public void confirmExit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.match_edit_unsaved).setCancelable(false);

        builder.setPositiveButton(R.string.dialogs_save_and_exit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveMatch();
            }
        });

        builder.setNegativeButton(R.string.dialogs_exit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        builder.setNeutralButton(R.string.dialogs_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Canceled results and results without data are ignored. Request codes: 100 for the folder,
     * 101 for the match password, 103 for the scores password and 102 for the posting password.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null && resultCode == RESULT_OK) {
            if (requestCode == 100) {
                // A RESULT_PATH extra comes from the directory dialog. Without it, on API 21 and
                // above, the data is handled as a tree URI.
                String result = data.getStringExtra("RESULT_PATH");
                if (result != null) {
                    scoreLogPath.setText(result);
                } else if (Build.VERSION.SDK_INT >= 21) {
                    handleFolderResult(data);
                }
            } else if (requestCode == 101) {
                // The match password is passed through Match.hashPassword with the match uuid and
                // kept in a field until saveMatch copies it into match. The plain text is stored
                // locally only on the device that created the match.
                String updated = data.getStringExtra("password");
                matchPassword = Match.hashPassword(matchUuid, updated);

                if (AppState.isMatchCreationDevice(matchUuid)) {
                    AppState.writeSecurity(matchUuid, updated);
                }
            } else if (requestCode == 103) {
                // Same handling as code 101, but for the scores password, which is stored locally
                // with writeEditCode.
                String updated = data.getStringExtra("password");
                scoresPassword = Match.hashPassword(matchUuid, updated);

                if (AppState.isMatchCreationDevice(matchUuid)) {
                    AppState.writeEditCode(matchUuid, updated);
                }
            } else if (requestCode == 102) {
                // Unlike the two passwords above, the posting password takes effect at once
                // through ChangePasswordTask, without waiting for save. A blank password first
                // asks for confirmation and is sent only if the user submits.
                final String updated = data.getStringExtra("password");
                if (StringUtils.isBlank(updated)) {
                    Dialogs.showNeutralDialog(this, R.string.dialogs_warning, R.string.match_edit_posting_password_empty,
                            R.string.dialogs_cancel, R.string.dialogs_submit, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    new ChangePasswordTask(matchUuid, updated).execute();
                                }
                            });
                } else {
                    new ChangePasswordTask(matchUuid, updated).execute();
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Order matters here. The label maps are filled before any button text is looked up, the
     * widgets are bound before either branch fills them, and the share and secure listeners are
     * attached only after the form is filled, so loading values does not reset the share count.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.modify_match);

        Toolbar toolbar = findViewById(ViewIds.toolbar);
        setSupportActionBar(toolbar);

        // When AccessGate blocks the app, the method returns here. Every widget field stays null
        // and the rest of the form stays unset.
        if (AccessGate.isBlocked(getApplication())) return;

        trackRoLabels.put(getString(R.string.match_edit_track_ro_none), "none");
        trackRoLabels.put(getString(R.string.match_edit_track_ro_self), "selfServed");
        trackRoLabels.put(getString(R.string.match_edit_track_ro_preregistered), "preregistered");

        shooterGroupLabels.put("byName", getString(R.string.tournament_by_name));
        shooterGroupLabels.put("byNameNoDivison", getString(R.string.tournament_by_name_no_division));
        shooterGroupLabels.put("byMemberNum", getString(R.string.tournament_by_membership));
        shooterGroupLabels.put("byMemberNumNoDivision", getString(R.string.tournament_by_membership_no_division));
        shooterGroupLabels.put("byIpscGT", getString(R.string.tournament_by_ipsc_gt));

        resultsGroupLabels.put("byPercent", getString(R.string.tournament_by_match_percent));
        resultsGroupLabels.put("byPoints", getString(R.string.tournament_by_match_points));
        resultsGroupLabels.put("byTime", getString(R.string.tournament_by_match_time));

        progressDialog = new ProgressDialog(this);

        Intent myIntent = getIntent();
        matchId = myIntent.getStringExtra("matchId");
        template = myIntent.getStringExtra("template");

        ActionBar ab = getSupportActionBar();
        ab.show();
        ab.setTitle(matchId == null ? R.string.match_edit_new : R.string.match_edit_edit);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);

        matchName = findViewById(ViewIds.matchName);
        matchSubtype = findViewById(ViewIds.matchSubtype);
        clubCode = findViewById(ViewIds.clubCode);
        clubName = findViewById(ViewIds.clubName);

        matchTypeButton = findViewById(ViewIds.matchTypeText);
        // When editing, the match type can't be changed, so its row is hidden and the keyboard is
        // kept closed.
        if (matchId != null) {
            View view = findViewById(ViewIds.matchTypeRow);
            view.setVisibility(View.GONE);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        matchLevelRow = findViewById(ViewIds.matchLevelRow);
        matchLevelButton = findViewById(ViewIds.matchLevelText);

        maxStageTimeRow = findViewById(ViewIds.maxStageTimeRow);
        maxStageTimeUse = findViewById(ViewIds.maxStageTimeUse);
        maxStageTime = findViewById(ViewIds.maxStageTime);

        maxTeamResults = findViewById(ViewIds.maxTeamResults);

        seriesResultsCount = findViewById(ViewIds.seriesResultsCount);
        seriesGroupShootersButton = findViewById(ViewIds.seriesGroupShootersButton);
        seriesGroupResultsButton = findViewById(ViewIds.seriesGroupResultsButton);

        idpaPointsDownRow = findViewById(ViewIds.idpaPointsDownRow);
        idpaPointsDown = findViewById(ViewIds.idpaPointsDown);

        scoreLogEnable = findViewById(ViewIds.scoreLogEnable);
        boolean isNook = DisplayUtils.isNookDevice();
        if (isNook) {
            scoreLogEnable.setVisibility(View.GONE);
        }

        scoreLogRow = findViewById(ViewIds.scoreLogRow);
        // The score log directory row follows the app-wide save flag at first, then the checkbox
        // listener below.
        scoreLogRow.setVisibility(AppState.scoreLogEnabled ? View.VISIBLE : View.GONE);
        scoreLogPath = findViewById(ViewIds.scoreLogPath);
        scoreLogSave = findViewById(ViewIds.scoreLogSave);
        scoreLogSave.setChecked(AppState.scoreLogEnabled);
        scoreLogSave.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                scoreLogRow.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        enableMoveToSquad = findViewById(ViewIds.enableMoveToSquad);
        enableMoveToSquad.setChecked(AppState.moveToSquadEnabled);

        secureMatch = findViewById(ViewIds.secureMatch);
        secureMatchPasswordRow = findViewById(ViewIds.secureMatchPasswordRow);
        editScoresPasswordRow = findViewById(ViewIds.editScoresPasswordRow);
        matchTrackRoButton = findViewById(ViewIds.matchTrackRoButton);
        hiddenMatch = findViewById(ViewIds.hiddenMatch);
        enableSignature = findViewById(ViewIds.enableSignature);
        enableWalkIns = findViewById(ViewIds.enableWalkIns);
        enableShare = findViewById(ViewIds.enableShare);
        shareCount = findViewById(ViewIds.shareCount);

        dateButton = findViewById(ViewIds.editDate);
        // Defaults to today; the edit branch replaces it with the stored date.
        final Calendar c = Calendar.getInstance();
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);

        // The picker's month is zero-based like the fields, so the values are stored as given and
        // updateDateButton adds one.
        dateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                ActivityModifyMatch.this.year = year;
                month = monthOfYear;
                day = dayOfMonth;
                updateDateButton();
            }
        };

        updateDateButton();

        // previous is the same object as match, so loading fills the field that the rest of
        // onCreate reads.
        if (matchId != null) {
            Match previous = match;
            try {
                // If loading fails, a toast is shown and the screen closes.
                AppState.loadMatchDefinition(previous, matchId);
                matchUuid = previous.id;
                matchPassword = previous.matchPassword;
                scoresPassword = previous.editPassword;
            } catch (Exception e) {
                Toast.makeText(this, R.string.error_read_failed, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            ab.setSubtitle(describeMatchType(match.type, match.getSubtype()));

            // For the current match, stages come from the in-memory current match instead of the
            // stored definition.
            if (AppState.currentMatch.id.equals(matchId)) {
                match.setStages(AppState.currentMatch.getStages());
            }

            matchName.setText(match.name);
            clubCode.setText(match.clubCode);
            clubName.setText(match.clubName);

            // A missing or unparsable stored date falls back to today.
            Date parsed = StringUtils.parseDate(match.date);
            if (parsed == null) {
                parsed = new Date();
            }

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(parsed);
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            day = calendar.get(Calendar.DAY_OF_MONTH);
            updateDateButton();

            matchTypeButton.setText(match.type.formatName(match.name, match.nameFormat));
            matchLevelButton.setText(match.getLevelLabel());

            secureMatchPasswordRow.setVisibility(match.isSecure() ? View.VISIBLE : View.GONE);

            // The per-match score log box is checked only when the flag is set and a log token
            // exists.
            scoreLogEnable.setChecked(match.scoreLogEnabled && !StringUtils.isBlank(match.logToken));

            // The stored trackRo key is found by its position among the values, and the label at
            // the same position among the keys is shown. For example, "selfServed" is the second
            // value, so the second label appears. An unknown key shows the "none" label.
            ArrayList<String> labels = new ArrayList<>(trackRoLabels.values());
            int index = labels.indexOf(match.trackRo);
            matchTrackRoButton.setText(index == -1 ? getString(R.string.match_edit_track_ro_none) : new ArrayList<String>(trackRoLabels.keySet()).get(index));

            secureMatch.setChecked(match.isSecure());
            hiddenMatch.setChecked(match.hidden);
            enableSignature.setChecked(match.sign);
            enableShare.setChecked(match.copies > 0);
            shareCount.setText(Integer.toString(match.copies));

            // The match-password control is hidden on devices that did not create the match.
            // isMatchCreationDevice also decides whether the password click handlers prefill
            // stored secrets.
            boolean isCreationDevice = AppState.isMatchCreationDevice(matchUuid);
            if (!isCreationDevice) {
                findViewById(ViewIds.matchPassword).setVisibility(View.GONE);
            }
        } else {
            // New match: this template list feeds both the lookup below and the type dialog.
            templates = AppState.listTemplates(null, getApplicationContext());

            Match custom = null;
            // A template extra starting with "* " names a custom template and is matched against
            // templateName. Any other non-blank extra is loaded by name. If neither path yields a
            // template, the default USPSA template is used.
            if (template != null && template.startsWith("* ")) {
                for (Match tpl : AppState.listTemplates(null, this)) {
                    if (template.equals(tpl.templateName)) {
                        custom = tpl;
                        break;
                    }
                }
            } else if (!StringUtils.isBlank(template)) {
                custom = AppState.loadTemplate(template, this);
            }

            if (custom == null) {
                custom = findDefaultTemplate(templates);
            }

            // Template contents are copied into the fresh Match's own collections with addAll and
            // putAll. tags is the exception: it is assigned by reference.
            if (custom != null) {
                match = new Match();
                match.name = custom.name;
                match.type = custom.type;
                match.nameFormat = custom.nameFormat;
                match.stageRefs.addAll(custom.stageRefs);
                match.shooterLabels.putAll(custom.shooterLabels);
                match.setStages(custom.getStages());
                match.divisions.addAll(custom.divisions);
                match.properties.putAll(custom.properties);
                // The template's power factors replace the defaults only when the template defines
                // some. Otherwise the Match defaults are kept.
                if (!custom.powerFactors.isEmpty()) {
                    match.powerFactors.clear();
                    match.powerFactors.putAll(custom.powerFactors);
                }
                match.categories.addAll(custom.categories);
                match.markers.addAll(custom.markers);
                match.classes.addAll(custom.classes);
                match.bonuses.addAll(custom.bonuses);
                match.penalties.addAll(custom.penalties);
                match.tags = custom.tags;
                match.roundScores.putAll(custom.roundScores);
                match.roundNames.addAll(custom.roundNames);
                match.roundLabels.addAll(custom.roundLabels);
                match.roundOptions.addAll(custom.roundOptions);
                match.documents.addAll(custom.documents);
                match.customScores.putAll(custom.customScores);
                match.maxStageTimeUse = custom.maxStageTimeUse;
                match.maxStageTime = custom.maxStageTime;
                match.idpaPointsDown = custom.idpaPointsDown;
                match.scoreRounding = custom.scoreRounding;
                match.teamSize = custom.teamSize;

                // The type button shows the template's name, so findMatchByName can find the
                // template again on save and in onMatchTypeClick.
                matchTypeButton.setText(custom.name);
            } else {
                matchTypeButton.setText(match.type.formatName(match.name, match.nameFormat));
            }

            // A fresh uuid identifies the new match for passwords, walk-ins and creation mode
            // before it is ever saved.
            matchUuid = StringUtils.newUuid();
            match.id = matchUuid;
            match.creationDate = StringUtils.nowTimestamp();

            matchName.setText(defaultMatchName(match.type, custom));
            matchLevelButton.setText(Level.L1.label);

            clubCode.setText(AppState.clubCode);
            clubName.setText(AppState.clubName);
        }

        // A stored nameFormat of null, or the literal string "null", shows as an empty subtype.
        matchSubtype.setText(match.nameFormat == null || "null".equals(match.nameFormat) ? "" : match.nameFormat);

        enableWalkIns.setChecked(AppState.isWalkIn(match.id));

        // The level row is used only for USPSA_Pistol.
        if (match.type != Match.MatchType.USPSA_Pistol) {
            View view = findViewById(ViewIds.matchLevelRow);
            view.setVisibility(View.GONE);
        }

        if (match.type == Match.MatchType.Time_Plus || match.type == Match.MatchType.Time_Plus_Points) {
            maxStageTimeRow.setVisibility(View.VISIBLE);
            maxStageTimeUse.setVisibility(View.VISIBLE);
            maxStageTimeUse.setChecked(match.maxStageTimeUse);
        }
        // Stage time and points down are filled for every type, even when their rows are hidden,
        // so the values hasUnsavedChanges parses come from the match rather than from blank
        // fields.
        maxStageTime.setText(NumberFormatter.formatTwoDecimals(match.maxStageTime));

        idpaPointsDownRow.setVisibility(match.type == Match.MatchType.IDPA ? View.VISIBLE : View.GONE);
        idpaPointsDown.setText(NumberFormatter.formatTwoDecimals(match.idpaPointsDown));

        maxTeamResults.setText(match.teamSize != null ? Integer.toString(match.teamSize) : "");

        // The series grouping rows appear only for Mixed matches that are not grouped by byIpscGT.
        boolean ipscGT = "byIpscGT".equals(match.getGroupBy());
        int visibility = match.type == Match.MatchType.Mixed && !ipscGT ? View.VISIBLE : View.GONE;
        findViewById(ViewIds.seriesGroupShootersRow).setVisibility(visibility);
        findViewById(ViewIds.seriesGroupResultsRow).setVisibility(visibility);
        findViewById(ViewIds.seriesResultsCountRow).setVisibility(visibility);

        ArrayList<String> seriesOptions = getSeriesGroupOptions();

        // If the stored ordering has no label, or its label is not offered for these linked
        // matches, the first option is shown, which is always the percent label.
        String seriesGroupLabel = resultsGroupLabels.get(match.getOrderBy());
        if (!seriesOptions.contains(seriesGroupLabel)) {
            seriesGroupLabel = seriesOptions.get(0);
        }
        seriesGroupResultsButton.setText(seriesGroupLabel);

        // For byIpscGT this shows that label even though the dialog for this button does not offer
        // it.
        seriesGroupShootersButton.setText(shooterGroupLabels.get(match.getGroupBy()));
        seriesResultsCount.setText(Integer.toString(match.getScoreCount()));

        scoreLogSave.setChecked(AppState.scoreLogEnabled);
        scoreLogPath.setText(AppState.scoreLogDir);

        TextView modeTextView = findViewById(ViewIds.matchMode);
        TextView modeDescTextView = findViewById(ViewIds.matchText);

        // New matches, and existing matches still in creation mode, show the creation texts; all
        // others show the scoring texts.
        if (matchId == null || AppState.isMatchCreationMode(match.id)) {
            showCreationMode(modeTextView, modeDescTextView);
        } else {
            modeTextView.setText(R.string.match_edit_mode_scoring_title);
            modeDescTextView.setText(R.string.match_edit_mode_scoring_desc);
        }

        // Checking sharing resets the count to 1 and unchecking resets it to 0; the count row is
        // shown or hidden to match.
        enableShare.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                shareCount.setText(isChecked ? "1" : "0");
                findViewById(ViewIds.shareCountRow).setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        // The match-password and scores-password rows are shown together only while the match is
        // marked secure.
        secureMatch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                secureMatchPasswordRow.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                editScoresPasswordRow.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        // Analytics is set up last; saveMatch uses it for the matchNew event.
        analytics = FirebaseAnalytics.getInstance(this);
        onConfigurationChanged(getResources().getConfiguration());
    }

    /**
     * Opens the password screen for the scores password under request code 103. The stored plain
     * code is prefilled only on the device that created the match.
     */
    public void onEditPasswordClick(View unused) {
        Intent intent = new Intent(this, ActivitySetMatchPassword2.class);
        intent.putExtra("title", R.string.match_edit_scores_password_title);

        if (AppState.isMatchCreationDevice(matchUuid)) {
            String secret = AppState.readEditCode(matchUuid);
            intent.putExtra("password", secret);
        }

        startActivityForResult(intent, 103);
    }

    /**
     * On API 21 and above the system folder picker is used; otherwise the directory dialog starts
     * at the current score log directory. Both report under request code 100.
     */
    public void onFolderSelect(View view) {
        if (Build.VERSION.SDK_INT >= 21) {
            openFolderPicker();
        } else {
            Intent intent = new Intent(this, ActivityFileDirDialog.class);
            intent.putExtra("EXT_START_PATH", AppState.scoreLogDir);
            startActivityForResult(intent, 100);
        }
    }

    /**
     * Back on a new match always asks before leaving, since everything typed is unsaved. On an
     * existing match it asks only when hasUnsavedChanges is true, and otherwise goes back
     * normally.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }

        if (matchId == null || hasUnsavedChanges()) {
            confirmExit();
            return true;
        }

        if (matchId != null) {
            return super.onKeyDown(keyCode, event);
        }

        return false;
    }

    /**
     * The level choices depend on the match type and on the subtype currently typed, not the saved
     * one.
     */
    public void onMatchLevelClick(View view) {
        Collection<String> labels = Level.labelsFor(match.type, matchSubtype.getText().toString());
        AlertDialog dialog = Dialogs.createRadioDialogFromCollection(this, null, labels, matchLevelButton.getText().toString(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                matchLevelButton.setText(((RadioButton) v).getText().toString());
            }
        });
        dialog.show();
    }

    public void onMatchPasswordClick(View view) {
        Intent intent = new Intent(this, ActivitySetMatchPassword2.class);
        intent.putExtra("title", R.string.match_edit_match_password_title);

        if (AppState.isMatchCreationDevice(matchUuid)) {
            String secret = AppState.readSecurity(matchUuid);
            intent.putExtra("password", secret);
        }

        startActivityForResult(intent, 101);
    }


    /**
     * The choices are the display labels; saveMatch maps the chosen label back to its key through
     * trackRoLabels.
     */
    public void onMatchTrackRoClick(View view) {
        AlertDialog dialog = Dialogs.createRadioDialogFromCollection(this, null, trackRoLabels.keySet(), matchTrackRoButton.getText().toString(), new View.OnClickListener() {
            @Override
            public void onClick(View whichButton) {
                matchTrackRoButton.setText(((RadioButton) whichButton).getText().toString());
            }
        });
        dialog.show();
    }

    /**
     * Offers every template name. Picking one only updates widgets; match.type itself is set at
     * save time by copyMatchDefaults.
     */
    public void onMatchTypeClick(View view) {
        ArrayList<String> labels = new ArrayList<>();
        for (Match tpl : templates) {
            labels.add(tpl.name);
        }

        AlertDialog dialog = Dialogs.createRadioDialogFromCollection(this, null, labels, matchTypeButton.getText().toString(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The previous type comes from the old button text, which is either a template
                // name or a type string.
                String prevName = matchTypeButton.getText().toString();
                Match prevMatch = findMatchByName(templates, prevName);
                Match.MatchType prevType = prevMatch != null ? prevMatch.type : Match.MatchType.fromString(prevName);

                String newName = ((RadioButton)v).getText().toString();
                Match newMatch = findMatchByName(templates, newName);
                Match.MatchType newType = newMatch.type;

                matchTypeButton.setText(newName);
                matchSubtype.setText(newMatch.nameFormat == null || "null".equals(newMatch.nameFormat) ? "" : newMatch.nameFormat);

                matchLevelRow.setVisibility(newType == Match.MatchType.USPSA_Pistol ? View.VISIBLE : View.GONE);

                // only replace the name if the user has not changed the generated default
                String name = matchName.getText().toString();
                // The generated name contains today's date, so a name generated on an earlier day
                // no longer equals the expected default and is left unchanged.
                String expected = defaultMatchName(prevType, prevMatch);
                if (name.equals(expected)) {
                    matchName.setText(defaultMatchName(newType, newMatch));
                }

                // The stage-time, points-down and team-result fields are refilled from the newly
                // picked template, and their rows are shown only for the matching types.
                int visibility = newType == Match.MatchType.Time_Plus || newType == Match.MatchType.Time_Plus_Points ? View.VISIBLE : View.GONE;
                maxStageTimeUse.setVisibility(visibility);
                maxStageTimeRow.setVisibility(visibility);
                maxStageTime.setText(NumberFormatter.formatTwoDecimals(newMatch.maxStageTime));
                idpaPointsDownRow.setVisibility(newType == Match.MatchType.IDPA ? View.VISIBLE : View.GONE);
                idpaPointsDown.setText(NumberFormatter.formatTwoDecimals(newMatch.idpaPointsDown));
                maxTeamResults.setText(newMatch.teamSize != null ? newMatch.teamSize.toString() : "");
            }
        });
        dialog.show();
    }

    /**
     * Only the home button is handled here. It follows the same rule as the back key, but closes
     * with finish when there is nothing to confirm.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != android.R.id.home) return false;

        if (matchId == null || hasUnsavedChanges()) {
            confirmExit();
            return true;
        }

        if (matchId != null) {
            finish();
        }

        return true;
    }

    /**
     * Prefilled with the stored posting password on any device, unlike the other two password
     * screens. The result arrives under request code 102.
     */
    public void onPostingPasswordClick(View view) {
        Intent intent = new Intent(this, ActivitySetMatchPassword2.class);

        String password = AppState.readPassword(matchUuid);
        intent.putExtra("password", password);

        intent.putExtra("title", R.string.match_edit_posting_password_title);
        intent.putExtra("message", R.string.match_edit_posting_password_msg);
        startActivityForResult(intent, 102);
    }

    /**
     * Runs the configuration handling again and refreshes the device sync code and SSID views on
     * every return to the screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        onConfigurationChanged(getResources().getConfiguration());
        AccessGate app = (AccessGate)getApplication();
        app.showDeviceInfo(findViewById(ViewIds.deviceSyncCode), findViewById(ViewIds.deviceSSID));
    }

    /**
     * An existing match with no changes just closes and skips the store; a new match is always
     * saved.
     */
    public void onSaveClick(View view) {
        if (matchId == null || hasUnsavedChanges()) {
            saveMatch();
        }
        else {
            finish();
        }
    }

    public void onSeriesGroupResultsClick(View view) {
        ArrayList<String> options = getSeriesGroupOptions();
        AlertDialog dialog = Dialogs.createRadioDialogFromCollection(this, null, options, seriesGroupResultsButton.getText().toString(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seriesGroupResultsButton.setText(((RadioButton) v).getText().toString());
            }
        });
        dialog.show();
    }

    /**
     * Offers four groupings; byIpscGT is not among them.
     */
    public void onSeriesGroupShootersClick(View view) {
        ArrayList<String> options = new ArrayList<>(Arrays.asList(
                shooterGroupLabels.get("byName"),
                shooterGroupLabels.get("byMemberNum"),
                shooterGroupLabels.get("byNameNoDivison"),
                shooterGroupLabels.get("byMemberNumNoDivision")));
        AlertDialog dialog = Dialogs.createRadioDialogFromCollection(this, null, options, seriesGroupShootersButton.getText().toString(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seriesGroupShootersButton.setText(((RadioButton) v).getText().toString());
            }
        });
        dialog.show();
    }

    /**
     * Shows a bundled HTML asset whose file name comes from a string resource.
     */
    public void onWalkinsInfoClick(View view) {
        Dialogs.showWebDialog(this, null, "file:///android_asset/" + getString(R.string.shooter_list_walkin_html), null);
    }

    /**
     * Non-Mixed matches are offered only the percent grouping. For Mixed matches the options
     * depend on whether the linked matches are timed.
     */
    public ArrayList<String> getSeriesGroupOptions() {
        ArrayList<String> options = new ArrayList<>();

        if (match.type != Match.MatchType.Mixed) {
            options.add(resultsGroupLabels.get("byPercent"));
            return options;
        }

        // time or points grouping is only offered when all linked matches score the same way
        boolean includesTime = false;
        boolean includesPoints = false;
        // Stages whose key has no listing are skipped. For example, two linked timed matches give
        // percent and time, while one timed and one untimed match, or no listings at all, give
        // percent only.
        for (Stage stage : match.getStages()) {
            Listing listing = AppState.getMatches().get(stage.key);
            if (listing != null) {
                includesTime |= listing.level.timed;
                includesPoints |= !listing.level.timed;
            }
        }

        if (includesTime && !includesPoints) {
            options.add(resultsGroupLabels.get("byPercent"));
            options.add(resultsGroupLabels.get("byTime"));
        } else if (!includesTime && includesPoints) {
            options.add(resultsGroupLabels.get("byPercent"));
            options.add(resultsGroupLabels.get("byPoints"));
        } else {
            options.add(resultsGroupLabels.get("byPercent"));
        }
        return options;
    }

    /**
     * With a template, the match takes the template's collections by reference, so the two share
     * them afterwards; only the stages get fresh keys and timestamps. Without a template,
     * divisions, categories and classes come from SportData for the given type.
     */
    public void copyMatchDefaults(Match match, Match.MatchType type, Match tpl) {
        if (tpl != null) {
            match.type = tpl.type;
            match.nameFormat = tpl.nameFormat;
            match.stageRefs = tpl.stageRefs;
            match.shooterLabels = tpl.shooterLabels;
            match.setStages(tpl.getStages());
            // Each copied stage gets a new uuid key, and its subtitle and modifiedDate are set to
            // the current timestamp.
            for (Stage stage : match.getStages()) {
                stage.key = StringUtils.newUuid();
                stage.subtitle = StringUtils.nowTimestamp();
                stage.modifiedDate = StringUtils.nowTimestamp();
            }
            match.divisions = tpl.divisions;
            match.properties = tpl.properties;
            match.powerFactors = tpl.powerFactors;
            match.categories = tpl.categories;
            match.markers = tpl.markers;
            match.classes = tpl.classes;
            match.bonuses = tpl.bonuses;
            match.penalties = tpl.penalties;
            match.tags = tpl.tags;
            match.roundScores = tpl.roundScores;
            match.roundNames = tpl.roundNames;
            match.roundLabels = tpl.roundLabels;
            match.roundOptions = tpl.roundOptions;
            match.documents = tpl.documents;
            match.customScores = tpl.customScores;
            match.customTargets = tpl.customTargets;
            match.maxStageTimeUse = tpl.maxStageTimeUse;
            match.maxStageTime = tpl.maxStageTime;
            match.idpaPointsDown = tpl.idpaPointsDown;
            match.scoreRounding = tpl.scoreRounding;
            match.teamSize = tpl.teamSize;

            // Time Plus templates with empty lists get the sport defaults, while non-empty lists
            // are kept.
            if (type == Match.MatchType.Time_Plus || type == Match.MatchType.Time_Plus_Points) {
                if (match.divisions.isEmpty()) {
                    match.divisions = ArrayUtils.collectValidNames(SportData.getDivisions(type));
                }
                if (match.classes.isEmpty()) {
                    match.classes = ArrayUtils.collectValidNames(SportData.getClasses(type));
                }
                if (match.categories.isEmpty()) {
                    match.categories = ArrayUtils.collectValidNames(SportData.getCategories(type));
                }
                if (match.bonuses.isEmpty()) {
                    match.bonuses = ArrayUtils.filterValid(SportData.getBonuses(type));
                }
                if (match.penalties.isEmpty()) {
                    match.penalties = ArrayUtils.filterValid(SportData.getPenalties(type));
                }
            }
        } else {
            match.setStages(new ArrayList<Stage>());
            match.type = type;
            match.divisions = ArrayUtils.collectValidNames(SportData.getDivisions(type));
            match.categories = ArrayUtils.collectValidNames(SportData.getCategories(type));
            match.classes = ArrayUtils.collectValidNames(SportData.getClasses(type));
            // A USPSA_Pistol match with no built-in divisions borrows them from the template named
            // by templateKey, when that template loads. It always starts with empty penalties and
            // bonuses.
            if (type == Match.MatchType.USPSA_Pistol) {
                if (match.divisions.isEmpty()) {
                    String other = type.templateKey(match.name, match.nameFormat);
                    if (other != null) {
                        Match otherMatch = AppState.loadTemplate(other, this);
                        if (otherMatch != null) {
                            match.divisions = new LinkedHashSet<>(otherMatch.divisions);
                        }
                    }
                }
                match.penalties = new ArrayList<>();
                match.bonuses = new ArrayList<>();
            } else {
                match.penalties = ArrayUtils.filterValid(SportData.getPenalties(type));
                match.bonuses = ArrayUtils.filterValid(SportData.getBonuses(type));
            }
        }
    }

    /**
     * Parses the button's month-day-year text as a US date and reformats it into the stored date
     * form used by match.date.
     */
    public String getDateText() {
        return StringUtils.formatDate(StringUtils.parseUsDate(dateButton.getText().toString()));
    }

    public void onCancelClick(View view) {
        finish();
    }

    public void onHiddenInfoClick(View view) {
        Dialogs.showSimpleDialog(this, R.string.match_edit_hidden_info);
    }

    /**
     * The picker opens on the current date fields and reports back through dateSetListener.
     */
    public void onMatchDateClick(View view) {
        DatePickerDialog dialog = new DatePickerDialog(this, dateSetListener, year, month, day);
        dialog.show();
    }

    public void onScoreLogInfoClick(View view) {
        Dialogs.showSimpleDialog(this, R.string.match_edit_local_scorelog_info);
    }

    public void onShareInfoClick(View view) {
        Dialogs.showSimpleDialog(this, R.string.match_edit_share_info);
    }

    /**
     * Writes month-day-year with a trailing space, raising the zero-based month by one, so month 0
     * and day 5 show as "1-5-" followed by the year. getDateText parses this text back, so the two
     * methods must agree on the format.
     */
    public void updateDateButton() {
        dateButton.setText(new StringBuilder()
                .append(month + 1).append("-")
                .append(day).append("-")
                .append(year).append(" "));
    }
}
