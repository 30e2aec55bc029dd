/*
 * Runs the main screen for the current match held in AppState.currentMatch: it sums up shooters,
 * squads, stages and notifications, routes score entry by the squads and stages locked on this
 * device, and gates editing screens behind the match password. refreshViews is the single redraw
 * path. onResume, onActivityResult and each lock or unlock call it. onResume first runs a license
 * check and then AppState.ensureLoaded, each on a background task, before it redraws. NFC
 * foreground dispatch is turned on in onResume and off in onPause, and a scanned tag arrives
 * through onNewIntent, which looks up the shooter and opens score entry.
 */
package com.alvatec.ixvolia;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.base.AccessGate;
import app.base.DeviceInfo;
import app.base.DeviceSyncCodeLongClickListener;
import app.base.Dialogs;
import app.base.AppState;
import app.base.ShooterChoiceAdapter;
import app.report.ErrorReporter;
import app.model.Match;
import app.model.Setting;
import app.model.Shooter;
import app.model.Stage;
import app.util.ActivityHelper;
import app.util.NfcHelper;
import app.util.StringUtils;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ActivityMatch extends AppCompatActivity {
    public View progressSpinner;
    public MenuItem lockMenuItem;

    public FirebaseAnalytics analytics;

    /**
     * Returns null when the match has no shooters, and refreshViews then hides the subtitle.
     * Otherwise it joins plural strings with "; ". For example, 12 shooters, 3 squads and 1 squad
     * locked here give three parts, while 12 shooters and no squads give one.
     */
    public String describeShooters(Match match)
    {
        int cShooters = match.shooterCount();
        if (cShooters == 0)
            return null;
        String label = getResources().getQuantityString(R.plurals.match_shoters, cShooters, cShooters);
        int cSquads = match.getSquads().size();
        if (cSquads > 0)
            label = label + "; " + getResources().getQuantityString(R.plurals.match_squads, cSquads, cSquads);
        // The locked count comes from AppState per match id, not from the Match itself, so it
        // shows only what this device has locked.
        int cSquadsLocked = AppState.readLockedSquads(match.id).size();
        if (cSquadsLocked > 0)
            label = label + "; " + getResources().getQuantityString(R.plurals.match_squads_locked, cSquadsLocked, cSquadsLocked);
        return label;
    }

    /**
     * Works the same way as describeShooters. Null means no stages. isMixed switches the wording
     * to the matches plural, and a second part is added only when this device has stages locked.
     */
    public String describeStages(Match match, boolean isMixed)
    {
        int count = match.getStages().size();
        if (count == 0)
            return null;
        String result = null;
        result = getResources().getQuantityString(isMixed ? R.plurals.match_matches : R.plurals.match_stages, count, count);
        count = AppState.readLockedStages(match.id).size();
        if (count > 0)
            result = result + "; " + getResources().getQuantityString(R.plurals.match_stages_locked, count, count);
        return result;
    }

    /**
     * When AppState reports the match editable, this opens the target screen at once. Otherwise it
     * opens it only after a matching password is entered. A wrong password just closes the dialog
     * and does nothing else.
     */
    public void startIfUnlocked(final Class<? extends Activity> clazz)
    {
        if (AppState.isEditable())
        {
            Intent intent = new Intent(this, clazz);
            startActivity(intent);
        }
        else
        {
            final View passwordView = getLayoutInflater().inflate(R.layout.password, null);
            Dialogs.createViewDialog(this, getString(R.string.dialogs_match_password), passwordView, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The dialog is dismissed before the check, so a failed check leaves no dialog
                    // on screen.
                    dialog.dismiss();
                    String password = ((EditText)passwordView.findViewById(R.id.password)).getText().toString();
                    if (AppState.currentMatch.checkPassword(password))
                    {
                        Intent intent = new Intent(ActivityMatch.this, clazz);
                        startActivity(intent);
                    }
                }
            });
        }
    }

    /**
     * Builds the action bar subtitle as a span string: an optional highlighted badge, then the
     * location, the category for USPSA Pistol matches, and the device name, each added only when
     * present.
     */
    public void updateTitle(Match match)
    {
        SpannableStringBuilder msb = new SpannableStringBuilder();
        // A match with scoring shows the master label when the current match is secured and the
        // scoring label otherwise. Without scoring, the scoring badge still appears if any stage
        // or squad is locked on this device.
        if (match.hasScoring())
        {
            int start = msb.length();
            msb.append(" ").append(getString(AppState.isCurrentSecured() ? R.string.match_master : R.string.match_scoring)).append("   ");
            // The span ends two characters before the end, so the dark background covers the
            // leading space, the label and one of the three trailing spaces. For a seven-letter
            // label the text is 11 characters and the span covers 0 to 9. That leaves a two-space
            // gap before the location.
            msb.setSpan(new BackgroundColorSpan(Color.DKGRAY), start, msb.length() - 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            msb.setSpan(new ForegroundColorSpan(Color.WHITE), start, msb.length() - 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        else if (!AppState.readLockedStages(match.id).isEmpty() || !AppState.readLockedSquads(match.id).isEmpty())
        {
            int start = msb.length();
            msb.append(" ").append(getString(R.string.match_scoring)).append("   ");
            msb.setSpan(new BackgroundColorSpan(Color.DKGRAY), start, msb.length() - 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            msb.setSpan(new ForegroundColorSpan(Color.WHITE), start, msb.length() - 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        if (!StringUtils.isBlank(match.getLocation()))
            msb.append(match.getLocation());

        if (match.type == Match.MatchType.USPSA_Pistol)
            msb.append(" / ").append(match.getCategory());

        if (!StringUtils.isBlank(AppState.deviceName))
            msb.append(" / ").append(AppState.deviceName);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(match.name);
        actionBar.setSubtitle(msb);
    }

    /**
     * An enabled button gets buttonselector and its lock icon is hidden. A disabled one gets
     * buttonselector2 and shows the lock. lockView may be null when a button has no lock icon.
     */
    public void setButtonState(boolean enable, View view, View lockView)
    {
        int drawable = enable ? R.drawable.buttonselector : R.drawable.buttonselector2;
        view.setBackgroundResource(drawable);
        if (lockView != null)
            lockView.setVisibility(enable ? View.GONE : View.VISIBLE);
    }

    /**
     * Redraws every part of the screen from AppState.currentMatch. It is called again after each
     * return, unlock and resume.
     */
    public void refreshViews()
    {
        final Match match = AppState.currentMatch;

        // The intro panel is shown only for a match whose name is exactly "My First Match".
        boolean showIntro = "My First Match".equals(match.name);
        findViewById(R.id.firstMatch).setVisibility(showIntro ? View.VISIBLE : View.GONE);

        updateTitle(match);
        updateLockMenuItem();

        String shooterSummary = describeShooters(match);
        TextView subTitleView = (TextView)findViewById(R.id.editShootersSubtitle);
        subTitleView.setVisibility(shooterSummary == null ? View.GONE : View.VISIBLE);
        subTitleView.setText(shooterSummary);

        boolean isMixed = match.type == Match.MatchType.Mixed;
        subTitleView = (TextView)findViewById(R.id.editStagesSubtitle);
        String subTitle = describeStages(match, isMixed);
        subTitleView.setVisibility(subTitle == null ? View.GONE : View.VISIBLE);
        subTitleView.setText(subTitle);

        View detailedScoring = findViewById(R.id.enterScores);
        // Detailed scoring is turned off for Mixed matches, and the button is styled as disabled
        // with no lock icon.
        detailedScoring.setEnabled(!isMixed);
        setButtonState(!isMixed, detailedScoring, null);

        subTitleView = (TextView)findViewById(R.id.buildStagesText);
        subTitleView.setText(isMixed ? R.string.match_build_series : R.string.match_build_stages);

        subTitleView = (TextView)findViewById(R.id.notificationsSubtitle);
        if (!match.notifications.isEmpty())
        {
            subTitleView.setVisibility(View.VISIBLE);
            subTitleView.setText(getResources().getQuantityString(R.plurals.match_notifications_sub, match.notifications.size(), match.notifications.size()));
        }
        else
        {
            subTitleView.setVisibility(View.GONE);
        }

        // The four editing buttons only change their look here. Their click handlers go through
        // startIfUnlocked, which asks for the password itself.
        boolean unlocked = AppState.isEditable();

        setButtonState(unlocked, findViewById(R.id.editShooters), findViewById(R.id.editShootersLock));
        setButtonState(unlocked, findViewById(R.id.buildStages), findViewById(R.id.buildStagesLock));
        setButtonState(unlocked, findViewById(R.id.viewResults), findViewById(R.id.viewResultsLock));
        setButtonState(unlocked, findViewById(R.id.sync), findViewById(R.id.syncLock));

        // Export uses the same look switch but has no lock icon, and onExport does its own
        // password check.
        findViewById(R.id.export).setBackgroundResource(unlocked ? R.drawable.buttonselector : R.drawable.buttonselector2);

        ViewGroup vgDocuments = (ViewGroup)findViewById(R.id.documents);
        // The container is cleared first so that repeated refreshes do not stack duplicate
        // document rows.
        vgDocuments.removeAllViews();
        final ArrayList<Setting> documents = match.documents;
        if (documents != null && !documents.isEmpty())
        {
            vgDocuments.setVisibility(View.VISIBLE);
            for (int index = 0; index < documents.size(); ++index)
            {
                final Setting document = documents.get(index);
                // Each inflate appends the row to vgDocuments, and the row is then fetched as the
                // last child. This needs the match_document layout root to be a TextView.
                getLayoutInflater().inflate(R.layout.match_document, vgDocuments);
                TextView textView = (TextView)vgDocuments.getChildAt(vgDocuments.getChildCount() - 1);
                textView.setText(document.resolveValue());
                // Each listener captures its own final document, so a tap downloads and opens the
                // matching entry.
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityHelper.downloadAndOpen(ActivityMatch.this, match, document);
                    }
                });
            }
        }
        else
        {
            vgDocuments.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing until onCreateOptionsMenu has made the item. The lock is shown only for matches
     * with scoring. The open-lock icon means the match is secured and the closed one means it is
     * not.
     */
    public void updateLockMenuItem()
    {
        if (lockMenuItem != null)
        {
            Match match = AppState.currentMatch;
            boolean visible = match.hasScoring();
            lockMenuItem.setVisible(visible);
            if (visible)
            {
                lockMenuItem.setIcon(AppState.isCurrentSecured() ? R.drawable.ic_lock_open_outline : R.drawable.ic_lock_outline);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only request code 14 with RESULT_OK and a data URI hands that URI to
        // ActivitySync.exportPscToUri. Every result, including a cancelled one, then redraws the
        // screen.
        if (requestCode == 14 && resultCode == Activity.RESULT_OK && data.getData() != null) {
            ActivitySync.exportPscToUri(this, data.getData());
        }

        super.onActivityResult(requestCode, resultCode, data);
        refreshViews();
    }

    public void onBackup(View view)
    {
        try
        {
            // A toast appears only when saveCurrentMatch returns a file name. A null name shows
            // nothing.
            String fileName = AppState.saveCurrentMatch();
            if (fileName != null)
                Toast.makeText(ActivityMatch.this, this.getString(R.string.match_created_backup, fileName), Toast.LENGTH_SHORT).show();
        } catch (Exception ex)
        {
            // The wrapped cause is shown when there is one, so the message names the underlying
            // failure rather than the wrapper.
            Throwable error = ex.getCause() != null ? ex.getCause() : ex;
            Toast.makeText(ActivityMatch.this, this.getString(R.string.error_backup_failed, error.toString()), Toast.LENGTH_LONG).show();
        }
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.match);

        // Set toolbar as the activity's app bar.
        androidx.appcompat.widget.Toolbar toolbar = (androidx.appcompat.widget.Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        progressSpinner = findViewById(R.id.progress_spinner);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setIcon(R.mipmap.ixvolia);

        analytics = FirebaseAnalytics.getInstance(this);

        List<String> permissionList = new ArrayList<String>();
        // Write-external-storage is requested only below Android 11 (API 30). From then on the
        // list stays empty and no request is made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (!permissionList.isEmpty())
            ActivityHelper.requestPermissions(this, permissionList.toArray(new String[]{}));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuItem mi = menu.add(R.string.match_change);
        mi.setTitle(R.string.match_change);
        mi.setTitleCondensed(getString(R.string.match_change));
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                startActivity(new Intent(ActivityMatch.this, ActivityMatchList.class));
                return true;
            }
        });

        // The lock item is kept in a field so that updateLockMenuItem and the listeners below can
        // change its icon and visibility later.
        lockMenuItem = menu.add(R.string.match_lock);
        lockMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        lockMenuItem.setIcon(R.drawable.ic_lock_outline);
        lockMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                // Tapping while the match is secured writes an empty security value for the match,
                // shows the closed lock and redraws. If the write fails, a toast appears and the
                // icon is left as it was.
                if (AppState.isCurrentSecured())
                {
                    try
                    {
                        AppState.writeSecurity(AppState.currentMatch.id, "");
                        lockMenuItem.setIcon(R.drawable.ic_lock_outline);
                        refreshViews();
                    } catch (Exception ex)
                    {
                        Toast.makeText(ActivityMatch.this, getString(R.string.match_error_save_match_password, ex.toString()), Toast.LENGTH_SHORT).show();
                    }
                }
                else {
                    final View passwordView = getLayoutInflater().inflate(R.layout.password, null);
                    Dialogs.createViewDialog(ActivityMatch.this, getString(R.string.dialogs_match_password), passwordView, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            String password = ((EditText) passwordView.findViewById(R.id.password)).getText().toString();
                            // A correct password is stored as the match's security value and shows
                            // the open lock. A wrong one resets to the closed lock, and both paths
                            // redraw.
                            if (AppState.currentMatch.checkPassword(password)) {
                                try
                                {
                                    AppState.writeSecurity(AppState.currentMatch.id, password);
                                    lockMenuItem.setIcon(R.drawable.ic_lock_open_outline);
                                    refreshViews();
                                } catch (Exception ex)
                                {
                                    String text = getString(R.string.match_error_save_match_password, ex.toString());
                                    Toast.makeText(ActivityMatch.this, text, Toast.LENGTH_SHORT).show();
                                }
                            }
                            else
                            {
                                lockMenuItem.setIcon(R.drawable.ic_lock_outline);
                                refreshViews();
                            }
                        }
                    });
                }
                return true;
            }
        });

        // Returning true makes both items show.
        return true;
    }

    /**
     * Chooses the score-entry screen from what this device has locked. Locked squads take priority
     * over locked stages, and with neither the full stages list opens.
     */
    public void onEnterScores(View view)
    {
        Match match = AppState.currentMatch;
        HashSet<Integer> lockedSquads = AppState.readLockedSquads(match.id);
        if (lockedSquads.isEmpty() == false)
        {
            // With exactly one locked squad, that squad opens directly in the stages list. Squad
            // id 0 is passed as index -2, and any other id is passed as its squad index. Two or
            // more locked squads open the squads list instead.
            if (lockedSquads.size() == 1)
            {
                int squadId = lockedSquads.iterator().next();
                int indexSquad = squadId == 0 ? -2 : match.squadIndexOf(squadId);
                Intent intent = new Intent(this, ActivityScoresStagesList.class);
                intent.putExtra("indexSquad", indexSquad);
                startActivity(intent);
            }
            else
            {
                Intent intent = new Intent(this, ActivityScoresSquadsList.class);
                startActivity(intent);
            }
        }
        else
        {
            HashSet<String> lockedStages = AppState.readLockedStages(match.id);
            if (lockedStages.isEmpty() == false)
            {
                int index = -1;
                ArrayList<Stage> stages = match.getStages();
                // The loop ends at the first visible stage whose key is locked. Hidden stages are
                // skipped, so a device whose only locked stages are hidden falls through to the
                // full stages list.
                for (int i = 0 ; i < stages.size() && index == -1; ++i)
                {
                    Stage stage = stages.get(i);
                    if (!stage.hidden && lockedStages.contains(stage.key))
                        index = i;
                }
                if (index > -1)
                {
                    // Both targets get -1 for the stage index, and the shooters list also gets -1
                    // for the squad index. They start for a result, so onActivityResult redraws
                    // this screen when they return.
                    if (match.usesSquads())
                    {
                        Intent intent = new Intent(this, ActivityScoresSquadsList.class);
                        intent.putExtra("indexStage", -1);
                        startActivityForResult(intent, 0);
                    }
                    else
                    {
                        Intent intent = new Intent(this, ActivityScoresShootersList.class);
                        intent.putExtra("indexStage", -1);
                        intent.putExtra("indexSquad", -1);
                        startActivityForResult(intent, 0);
                    }
                    return;
                }
            }

            Intent intent = new Intent(this, ActivityScoresStagesList.class);
            startActivity(intent);
        }
    }

    /**
     * Opens the export dialog under the same password rule as startIfUnlocked. A wrong password
     * closes the dialog with no message.
     */
    public void onExport(View view)
    {
        if (AppState.isEditable())
        {
            ActivitySync.showExportDialog(this, AppState.currentMatch);
        }
        else
        {
            final View passwordView = getLayoutInflater().inflate(R.layout.password, null);
            Dialogs.createViewDialog(ActivityMatch.this, getString(R.string.dialogs_match_password), passwordView, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    String password = ((EditText) passwordView.findViewById(R.id.password)).getText().toString();
                    if (AppState.currentMatch.checkPassword(password)) {
                        ActivitySync.showExportDialog(ActivityMatch.this, AppState.currentMatch);
                    }
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back is consumed and opens a confirmation dialog. The activity finishes only through
        // that dialog's listener.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    dialog.cancel();
                    finish();
                }
            };
            Dialogs.showNeutralDialog(this, R.string.dialogs_exit_title, R.string.dialogs_exit_confirm, R.string.dialogs_no, R.string.dialogs_yes, listener);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    @TargetApi(10)
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        try
        {
            // A missing tag is passed to bytesToHex as null rather than failing here. Anything
            // thrown on this path is caught below and only logged.
            Tag tag = (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            String tagID = StringUtils.bytesToHex(tag == null ? null : tag.getId());
            final Shooter shooter = AppState.currentMatch.findByNfcTag(tagID);
            if (shooter == null)
            {
                Toast.makeText(ActivityMatch.this, R.string.match_unknown_nfc_tag, Toast.LENGTH_LONG).show();
            }
            else
            {
                ShooterChoiceAdapter adapter = new ShooterChoiceAdapter(this, AppState.currentMatch, shooter);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setNegativeButton(R.string.dialogs_ok, null);
                builder.setTitle(shooter.buildLabel(AppState.currentMatch.type, AppState.currentMatch.nameFormat));
                // The tapped list position is passed to openScoreEntry as the stage index,
                // together with this device's locked stages.
                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int idxStage) {
                        dialog.dismiss();
                        ActivityScoresShootersList.openScoreEntry(ActivityMatch.this, shooter, null, -1, idxStage, false, AppState.readLockedStages(AppState.currentMatch.id));
                    }
                });
                Dialog dlg = builder.create();
                dlg.show();
            }
        }
        catch (Throwable t)
        {
            Log.e("Ixvolia", "NFC error or unsupported", t);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Mirrors the enable call in onResume, passing the same not-locked flag from the
        // application.
        NfcHelper.disableNfcForegroundDispatch(this, !((AccessGate)getApplication()).isLocked());
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        // Guards against redrawing the lock item before a match is loaded.
        if (AppState.currentMatch != null)
            updateLockMenuItem();
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ActivityHelper.handlePermissionResult(this, requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The application object is cast to AccessGate, which supplies the lock state, the device
        // info display and the license check.
        final AccessGate app = (AccessGate)getApplication();

        try
        {
            TextView textView = (TextView)findViewById(R.id.version);
            String text = getResources().getString(R.string.match_version, DeviceInfo.appVersion);
            textView.setText(text);
        }
        catch (Exception ex)
        {
            ErrorReporter.getInstance().report(ex);
        }

        TextView textDeviceCode = (TextView)findViewById(R.id.deviceSyncCode);
        textDeviceCode.setOnLongClickListener(new DeviceSyncCodeLongClickListener(this));

        TextView textDeviceSSID = (TextView)findViewById(R.id.deviceSSID);
        app.showDeviceInfo(textDeviceCode, textDeviceSSID);

        NfcHelper.enableNfcForegroundDispatch(this, !app.isLocked());

        // The spinner stays visible until the license check finishes, and onPostExecute hides it.
        progressSpinner.setVisibility(View.VISIBLE);

        AsyncTask<Void, Void, Exception> task = new AsyncTask<Void, Void, Exception>() {
            public Exception doInBackground(Void ... params)
            {
                try
                {
                    AccessGate.checkLicense(getApplication());
                    return null;
                } catch (Exception ex)
                {
                    return ex;
                }
            }

            public void onPostExecute(Exception error)
            {
                // Skips all view work if the activity was destroyed while the check was running.
                if (isDestroyed())
                    return;

                progressSpinner.setVisibility(View.GONE);

                // Loading the app state runs on its own background task. It starts whatever the
                // license result was.
                AsyncTask<Void, Void, Void> task2 = new AsyncTask<Void, Void, Void>() {
                    public Void doInBackground(Void ... params)
                    {
                        AppState.ensureLoaded();
                        return null;
                    }
                };
                task2.execute();

                // A failed license check shows its message, or the exception text when the message
                // is null, and leaves the views without a redraw.
                if (error != null)
                {
                    String message = error.getMessage() == null ? error.toString() : error.getMessage();
                    Toast.makeText(ActivityMatch.this, message, Toast.LENGTH_LONG).show();
                }
                else
                {
                    refreshViews();
                }
            }
        };
        task.execute();
    }

    /**
     * Shows the changelog bundled in the app assets in a web dialog.
     */
    public void onVersionClick(View view)
    {
        Dialogs.showWebDialog(this, "Changelog", "file:///android_asset/changes.html", null);
    }

    /**
     * Building stages, editing shooters, sync and results go through the password gate.
     * Notifications and device sync below open without it.
     */
    public void onBuildStages(View view) { startIfUnlocked(ActivityStageList.class); }
    public void onEditShooters(View view) { startIfUnlocked(ActivityShooterList.class); }
    public void onNotifications(View view) {
        Intent intent = new Intent(this, ActivityNotifications.class);
        startActivity(intent);
    }
    public void onSync(View view) { startIfUnlocked(ActivitySync.class); }
    public void onSyncDevices(View view) {
        Intent intent = new Intent(this, ActivityManualDeviceSync2.class);
        startActivity(intent);
    }
    public void onViewResults(View view) { startIfUnlocked(ActivityResultsList.class); }
}
