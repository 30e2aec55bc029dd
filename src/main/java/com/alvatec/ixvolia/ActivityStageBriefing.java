/*
 * Shows briefings for one or more stages of the current match by writing them to an HTML file and
 * loading that file in a WebView, with extra actions in the action bar. onCreate settles which
 * stages to show, using stageIndex as either -1 (every stage in the list) or the position of one
 * stage, then calls reloadBriefing, which writes the file in the background and loads it. The
 * options menu reads the same stage state to offer a stage picker, sharing, printing, a timer, a
 * classifier PDF link and adding or removing a stage image. The image cropper's result comes back
 * through onActivityResult, and text-to-speech started in onResume or from the menu reads the
 * briefings aloud in onInit until onPause shuts it down.
 */
package com.alvatec.ixvolia;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.AlarmClock;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import androidx.appcompat.widget.Toolbar;

import app.util.ActivityHelper;
import app.util.IoUtils;
import app.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;

import app.base.AccessGate;
import app.base.DisplayUtils;
import app.base.Dialogs;
import app.base.AppState;
import app.base.StageListAdapter;

import app.res.DrawableIds;
import app.res.ViewIds;

import app.model.Setting;
import app.model.Stage;
import app.model.Match;
import com.soundcloud.android.crop.Crop;

import app.image.BitmapUtils;

import report.BriefingHtml;

/**
 * Creates and displays a stage briefing.
 */
public class ActivityStageBriefing extends AppCompatActivity implements TextToSpeech.OnInitListener
{
    /**
     * Shows the generated briefing file; print jobs are built from whatever page it currently
     * holds.
     */
    public WebView webView;
    /**
     * One HTML file under the temp directory, rewritten by reloadBriefing and again by the share
     * and older-device print actions before they hand it out.
     */
    public File briefingFile;
    public ArrayList<Stage> stages;
    /**
     * -1 means every stage in stages is briefed. Any other value picks the single stage at that
     * position, and several menu items and the speech text depend on which case holds.
     */
    public int stageIndex = -1;
    public Match match;
    /**
     * Mirrors the "briefingTTS" preference, which is read in onResume and written when the speech
     * menu item is toggled.
     */
    public boolean speechEnabled;
    /**
     * Created anew whenever speech is switched on, so onInit runs and reads the briefing again;
     * stopSpeech shuts it down.
     */
    public TextToSpeech speech;

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void printBriefing() {
        // Prints the page the WebView has already loaded, not a freshly written file. A null
        // adapter or any failure from the print service leaves nothing printed and shows no
        // message.
        PrintDocumentAdapter adapter = webView.createPrintDocumentAdapter();
        if (adapter != null) {
            try {
                PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
                printManager.print("Stage Briefings", adapter,
                        new PrintAttributes.Builder().build());
            } catch (Exception ignored) {
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void setTimer(int minutes) {
        // EXTRA_LENGTH is in seconds, so the minutes are multiplied by 60; for example, 3 becomes
        // 180. Because EXTRA_SKIP_UI is false, the clock app's own screen is shown.
        ActivityHelper.startActivitySafely(this, new Intent(AlarmClock.ACTION_SET_TIMER)
                .putExtra(AlarmClock.EXTRA_MESSAGE, getString(R.string.results_list_walkthrough))
                .putExtra(AlarmClock.EXTRA_LENGTH, minutes * 60)
                .putExtra(AlarmClock.EXTRA_SKIP_UI, false));
    }

    public void stopSpeech() {
        try {
            if (speech != null) {
                // Any failure during shutdown is swallowed, so this can be called from onPause
                // whether or not speech was ever started.
                speech.shutdown();
            }
        } catch (Exception ignored) {}
    }

    public void reloadBriefing() {
        // write the briefing HTML in the background
        new AsyncTask<Void, Void, Exception>() {
            // Writes either the whole stages list or a one-element list holding the chosen stage,
            // and passes the temp directory for files the writer may need. The share and print
            // actions pass null there instead.
            @Override public Exception doInBackground(Void... voids) {
                try {
                    BriefingHtml.writeStageFiles(match,
                            stageIndex == -1 ? stages : Collections.singletonList(stages.get(stageIndex)),
                            briefingFile, new File(AppState.tempDir), AppState.storage,
                            BitmapUtils.defaultInstance);
                    // Returning the exception rather than throwing it lets onPostExecute report it
                    // on the UI thread.
                    return null;
                } catch (Exception ex) {
                    return ex;
                }
            }

            @Override public void onPostExecute(Exception ex) {
                if (ex == null) {
                    IoUtils.readFileToString(briefingFile);
                    // load the written file in the webview as a URL
                    Uri url = ActivityHelper.getFileUri(ActivityStageBriefing.this, briefingFile);
                    // The WebView loads the file through a URI from ActivityHelper, which works
                    // because onCreate turned on file access for it.
                    webView.loadUrl(url.toString());
                } else {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    // Some exceptions have no message, so the text falls back to toString and the
                    // toast is never blank.
                    String msg = ex.getMessage() == null ? ex.toString() : ex.getMessage();
                    Toast.makeText(ActivityStageBriefing.this, msg, Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    // handle the cropped image for a stage.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are handled. A cancelled crop changes nothing.
        if (resultCode == RESULT_OK) {
            if (requestCode == 6709 && data != null) { // image crop result
                InputStream inimg = null;
                OutputStream outpdf = null;

                try {
                    // Only a single indexed stage can receive the image. When stageIndex is -1,
                    // this returns before any stream is opened, and finally still runs.
                    if (stageIndex == -1) {
                        return;
                    }
                    // The cropped image is read from the URI in the intent's "output" extra and
                    // copied into a new uniquely named file in the current match's folder.
                    Uri src = data.getParcelableExtra("output");
                    File outfile = File.createTempFile("stage", ".jpg",
                            new File(AppState.matchFolder(AppState.currentMatch.id)));
                    outpdf = new FileOutputStream(outfile);
                    inimg = getContentResolver().openInputStream(src);
                    IoUtils.copyStream(inimg, outpdf);

                    // ok, cool, that worked.  Now fix up the match data and reload the page.
                    Stage s = stages.get(stageIndex);
                    // Only the file name is stored, not the full path, so the stage's image is
                    // found relative to the match folder. pdfKey gets a new timestamp so its
                    // stored value changes with every edit.
                    s.pdfPath = outfile.getName();
                    s.pdfKey = StringUtils.nowTimestamp();
                    // The match is saved before the page is rewritten, so the regenerated briefing
                    // reads the updated stage.
                    AppState.saveCurrentDefinition();
                    reloadBriefing();
                } catch (Exception e) {
                    Toast.makeText(this, "Error updating match; " + e.toString(), Toast.LENGTH_SHORT).show();
                    FirebaseCrashlytics.getInstance().recordException(e);
                } finally {
                    // Both streams are closed here whether the copy worked, failed or returned
                    // early.
                    IoUtils.closeBoth(outpdf, inimg);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.currmatchresults);

        Toolbar toolbar = findViewById(ViewIds.toolbar);
        setSupportActionBar(toolbar);

        // When access is blocked, setup stops after the toolbar: no stages are loaded and no
        // briefing is written.
        if (AccessGate.isBlocked(getApplication())) {
            return;
        }

        match = AppState.currentMatch;
        // A caller-supplied stage list is used as given, and stageIndex stays -1, so every stage
        // in it is briefed.
        stages = (ArrayList<Stage>) getIntent().getSerializableExtra("extStages");
        if (stages == null) {
            // No stage list passed: an index picks from the full list, otherwise
            // the stages are filtered by the locked stage keys.
            final HashSet<String> cmcStageKeys = AppState.readLockedStages(match.id);
            stageIndex = getIntent().getIntExtra("extStageIdx", -1);
            // With an index, stages is the match's full list so the index picks a position in it.
            // Without one, only the stages whose keys are in the locked set are listed.
            stages = (stageIndex == -1) ? match.getStages(cmcStageKeys) : match.getStages();
        }
        briefingFile = new File(AppState.tempDir, "StageBriefing.html");
        // Creates the temp directory if needed, so the background write has somewhere to put the
        // file.
        briefingFile.getParentFile().mkdirs();

        // now we set up the actionbar
        ActionBar actions = getSupportActionBar();
        String title;
        // The title is the stage label when exactly one stage is shown, either because the list
        // holds one or because an index is set. Otherwise a generic briefings title is used.
        if (stages.size() == 1) {
            title = stages.get(0).label();
        } else {
            title = stageIndex != -1 ? stages.get(stageIndex).label() : getString(R.string.results_list_briefings);
        }
        actions.setTitle(title);
        actions.setSubtitle(match.name);
        actions.setHomeButtonEnabled(true);
        actions.setDisplayHomeAsUpEnabled(true);

        // Set up our webview now
        webView = (WebView) findViewById(ViewIds.webView);
        webView.getSettings().setBuiltInZoomControls(true);
        // File access is needed because the briefing is loaded from a local file URI.
        webView.getSettings().setAllowFileAccess(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // hand every clicked link to the download helper
                Setting setting = new Setting();
                setting.key = url;
                ActivityHelper.downloadAndOpen(ActivityStageBriefing.this, match, setting);
                // Returning true stops the WebView from following the link itself, so the page
                // stays on the briefing.
                return true;
            }
        });

        // Called last, so that webView, briefingFile and stages are all set before the background
        // write and load use them.
        reloadBriefing();
    }

    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        String title, fguid = "";

        // The stage picker appears only in single-stage index mode. Picking a stage changes
        // stageIndex and the title, rebuilds this menu and rewrites the briefing.
        if (stageIndex != -1) {
            MenuItem mi = menu.add(R.string.shooter_list_stages);
            mi.setIcon(DrawableIds.ic_view_list);
            mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override public boolean onMenuItemClick(MenuItem menuItem) {
                    Match m = AppState.currentMatch;
                    Dialogs.showListDialog(ActivityStageBriefing.this, -1,
                            new StageListAdapter(ActivityStageBriefing.this, m, stageIndex, false),
                            new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialogInterface, int i) {
                            ActivityStageBriefing.this.stageIndex = i;
                            getSupportActionBar().setTitle(stages.get(stageIndex).label());
                            // Rebuilding the menu matters because the PDF link, the timer and the
                            // image items all depend on which stage is selected.
                            invalidateOptionsMenu();
                            reloadBriefing();
                        }
                    });
                    return true;
                }
            });
        }

        if (!DisplayUtils.isNookDevice()) {
            final MenuItem speakingTTS = menu.add(R.string.scores_edit_speak);
            // The icon shows the current speech state, which onResume loads from preferences
            // before the menu is built.
            speakingTTS.setIcon(speechEnabled ? DrawableIds.ic_volume_high : DrawableIds.ic_volume_off);
            speakingTTS.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            speakingTTS.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override public boolean onMenuItemClick(MenuItem menuItem) {
                    speechEnabled = !speechEnabled;
                    speakingTTS.setIcon(speechEnabled ? DrawableIds.ic_volume_high : DrawableIds.ic_volume_off);

                    SharedPreferences.Editor ed = getSharedPreferences("applicationPREFS",
                            MODE_PRIVATE).edit();
                    ed.putBoolean("briefingTTS", speechEnabled);
                    // commit writes the preference at once, so the next onResume reads the new
                    // value.
                    ed.commit();

                    if (speechEnabled) {
                        // Passing this activity as the listener means onInit runs once the engine
                        // is ready and starts speaking.
                        speech = new TextToSpeech(ActivityStageBriefing.this, ActivityStageBriefing.this);
                    } else {
                        stopSpeech();
                    }
                    return true;
                }
            });
        }

        // the stage being shown, if there is exactly one
        Stage tmp=null;
        // tmp is the one stage being shown: the indexed stage, or the only entry in a one-stage
        // list. When several stages are shown, it stays null and the per-stage items below are
        // skipped.
        if (stageIndex!=-1) {
            tmp = stages.get(stageIndex);
        } else if (stages.size()==1) {
            tmp = stages.get(0);
        }
        if (tmp!=null && tmp.hasCustomName()) {
            // link to the classifier PDF for this stage
            String dirStr = match.getUrl("classifiers");
            if (dirStr!=null) {
                // The "^" anchor replaces a leading "C-" only. With a classifiers location D, a
                // custom name "C-05" becomes D + "CLC-05.pdf", while a name without that prefix is
                // only given ".pdf" and prefixed with D.
                fguid = tmp.customName.replaceAll("^C-","CLC-");
                fguid = dirStr + fguid + ".pdf";
                MenuItem mi = menu.add("PDF");
                mi.setIcon(DrawableIds.file_pdf);
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                final String pdfUrl = fguid;
                mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        Intent myIntent = new Intent(Intent.ACTION_VIEW);
                        // The typed VIEW intent goes through a chooser, so the user can pick any
                        // app that handles PDFs at that location.
                        myIntent.setDataAndType(Uri.parse(pdfUrl),"application/pdf");
                        startActivity(Intent.createChooser(myIntent, "Open PDF"));
                        return true;
                    }
                });
            }

        }

        title = getString(R.string.results_list_share);
        MenuItem mi = menu.add(title);
        mi.setTitle(R.string.results_list_share_results);
        mi.setTitleCondensed(title);
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override public boolean onMenuItemClick(MenuItem menuItem) {
                try {
                    // The file is written again synchronously on the UI thread before sharing. Any
                    // exception goes into a copyable error dialog instead of crashing the menu
                    // click.
                    BriefingHtml.writeStageFiles(match,
                            stageIndex == -1 ? stages : Collections.singletonList(stages.get(stageIndex)),
                            briefingFile, null, AppState.storage,
                            BitmapUtils.defaultInstance);

                    final String fileName = "StageBriefing.html";
                    Intent msg = ActivityHelper.createShareIntent(ActivityStageBriefing.this, briefingFile,
                            "text/html", "Stage Briefings - " + match.name);

                    startActivity(Intent.createChooser(msg, getString(R.string.results_list_share_using, fileName)));
                } catch (Exception ex) {
                    String stk = ex.getMessage() != null ? ex.getMessage() : ex.toString();
                    Dialogs.showCopyableThenFinish(ActivityStageBriefing.this,
                            R.string.dialogs_error,
                            getString(R.string.error_generate_results, stk), false);
                }
                return true;
            }
        });

        // From API 19 on, printing goes through the system print service using the WebView's page.
        // Older systems fall back to the branch below, which shows the print item only when one of
        // three specific print apps is installed.
        if (Build.VERSION.SDK_INT >= 19) {
            String printStr = getString(R.string.results_list_print);
            final MenuItem printKK = menu.add(printStr);
            printKK.setTitle(R.string.results_list_print);
            printKK.setTitleCondensed(printStr);
            printKK.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            printKK.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override public boolean onMenuItemClick(MenuItem menuItem) {
                    printBriefing();
                    return true;
                }
            });

            // The timer uses the variant value of the indexed stage, or of the first stage when
            // every stage is shown, and the item appears only when that value is positive.
            int varSeconds = 0;

            if (stageIndex != -1) {
                varSeconds = stages.get(stageIndex).variant;
            } else if (!stages.isEmpty()) {
                varSeconds = stages.get(0).variant;
            }
            if (varSeconds > 0) {
                String timerStr = getString(R.string.results_list_timer);
                final MenuItem timerM = menu.add(timerStr);
                timerM.setTitle(timerStr);
                timerM.setIcon(DrawableIds.ic_timer);
                timerM.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                final int varSecondsF = varSeconds;
                timerM.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override public boolean onMenuItemClick(MenuItem menuItem) {
                        // The value is passed to setTimer unchanged, and setTimer multiplies it by
                        // 60 for the clock intent.
                        setTimer(varSecondsF);
                        return true;
                    }
                });
            }
        } else if (isPackageInstalled("com.dynamixsoftware.printershare") ||
                isPackageInstalled("com.dynamixsoftware.printershare.amazon") ||
                isPackageInstalled("com.dynamixsoftware.printhand")) {
            String printStr = getString(R.string.results_list_print);
            final MenuItem printPS = menu.add(printStr);
            printPS.setTitle(R.string.results_list_print_results);
            printPS.setTitleCondensed(printStr);
            printPS.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            printPS.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override public boolean onMenuItemClick(MenuItem menuItem) {
                    try {
                        // For the older print path, the file is written again and opened with a
                        // plain VIEW intent, so a print app chosen in the picker can render it.
                        BriefingHtml.writeStageFiles(match,
                                stageIndex == -1 ? stages : Collections.singletonList(stages.get(stageIndex)),
                                briefingFile, null, AppState.storage,
                                BitmapUtils.defaultInstance);

                        Uri fileUri = ActivityHelper.getFileUri(ActivityStageBriefing.this, briefingFile);
                        Intent msg = new Intent(Intent.ACTION_VIEW);
                        msg.setData(fileUri);

                        startActivity(Intent.createChooser(msg, getString(R.string.results_list_print_using)));
                    } catch (Exception ex) {
                        String stk = ex.getMessage() != null ? ex.getMessage() : ex.toString();
                        Dialogs.showCopyableThenFinish(ActivityStageBriefing.this,
                                R.string.dialogs_error,
                                getString(R.string.error_generate_results, stk), false);
                    }
                    return true;
                }
            });
        }

        // if the selected stage has an image attached, provide an option to remove it.
        if (tmp!=null && tmp.hasNonPdfReport()) {
            mi = menu.add("Remove Image");
            mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            final Stage stageToClear = tmp;
            mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    try {
                        // Remove the path and re-save the match
                        stageToClear.pdfPath = null;
                        stageToClear.pdfKey = StringUtils.nowTimestamp();
                        AppState.saveCurrentDefinition();
                        reloadBriefing();
                    } catch (Exception e) {
                        Toast.makeText(ActivityStageBriefing.this, "Error updating match; " + e.toString(), Toast.LENGTH_SHORT).show();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    return false;
                }
            });
        }

        // offer to add an image cropped from the stage's PDF, if that PDF is stored locally
        final Setting st = match.getMatchBook();
        // Adding an image needs a single indexed stage and a match book whose file exists in the
        // match folder and checks as a PDF.
        if (stageIndex != -1 && st!=null) {
            final File f = new File(AppState.matchFolder(match.id), st.resolveTitle());
            if (f.exists() && Stage.isPdfFile(f)) {
                mi = menu.add("Add Image");
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        try {
                            // Create a copy of the PDF file that's readable by the image cropper
                            File oldf = f;
                            // The cropper works on a temporary copy of the match book, reached
                            // through a URI from ActivityHelper, not on the original file.
                            File newf = ActivityHelper.createTempCopy(oldf, ".pdf");
                            Uri src = ActivityHelper.getFileUri(ActivityStageBriefing.this, newf);

                            File tmpDir = new File(AppState.tempDir);
                            tmpDir.mkdirs();

                            // A temp jpg is created as the crop destination. onActivityResult
                            // later copies the result into the match folder and points the stage
                            // at it.
                            File destFile = File.createTempFile("stage", ".jpg", tmpDir);
                            Uri dest = Uri.fromFile(destFile);

                            int sidx = ActivityStageBriefing.this.stageIndex;
                            Crop.of(src, dest)
                                    .start(ActivityStageBriefing.this);
                        } catch (IOException e) {
                            Toast.makeText(ActivityStageBriefing.this, "Can't create temp file; " + e.toString(), Toast.LENGTH_SHORT).show();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                        return true;
                    }
                });
            }
        }
        // Returning true makes the menu built above visible.
        return true;
    }

    @Override public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            // Uses the device's default locale. If its language data is missing or unsupported,
            // nothing is spoken.
            int result = speech.setLanguage(Locale.getDefault());
            if (result != TextToSpeech.LANG_MISSING_DATA &&
                    result != TextToSpeech.LANG_NOT_SUPPORTED) {
                // Get all the text from the stage(s)
                StringBuilder total = new StringBuilder();
                // Builds one text with each stage's label followed by its description, or a "no
                // briefing" string when the description is blank. Each part ends with a period and
                // a blank line.
                for (Stage s : stageIndex == -1 ? stages : Collections.singletonList(stages.get(stageIndex))) {
                    String briefingText = BriefingHtml.describeStage(match, s);
                    total.append(s.label()).append(".\n\n");
                    total.append(StringUtils.isBlank(briefingText) ? getString(R.string.results_list_no_briefing) : briefingText).append(".\n\n");
                }
                // QUEUE_ADD puts this text after anything already queued on this engine instead of
                // interrupting it.
                speech.speak(total.toString(), TextToSpeech.QUEUE_ADD, null);
            }
        }
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event  ) {
        // These four key codes scroll the briefing down or up by 200 pixels and consume the event.
        // Every other key goes to the default handling.
        if (keyCode == 95 || keyCode==93) {
            webView.scrollBy(0, 200);
            return true;
        }
        if (keyCode == 94 || keyCode==92) {
            webView.scrollBy(0, -200);
            return true;
        }
        return super.onKeyDown( keyCode, event );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The home arrow enabled in onCreate closes this screen. Other items are handled by their
        // own click listeners, so this reports false for them.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return false;
    }

    @Override public void onPause()
    {
        super.onPause();
        // Speech stops whenever the screen leaves the foreground. onResume starts a new engine if
        // speech is still enabled, which reads the briefing from the start again.
        stopSpeech();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs the configuration handler with the current configuration each time the screen
        // resumes.
        onConfigurationChanged(getResources().getConfiguration());
        ((AccessGate) getApplication()).showDeviceInfo(
                (TextView) findViewById(ViewIds.deviceSyncCode),
                (TextView) findViewById(ViewIds.deviceSSID));

        if (!DisplayUtils.isNookDevice()) {
            SharedPreferences pfs = getSharedPreferences("applicationPREFS", MODE_PRIVATE);
            // Defaults to off. When it is on, a new engine is created here, and its onInit reads
            // the briefing aloud.
            speechEnabled = pfs.getBoolean("briefingTTS", false);
            if (speechEnabled) {
                speech = new TextToSpeech(this, this);
            }
        }
    }

    public boolean isPackageInstalled(String pkgname) {
        try {
            // getPackageInfo throws when the package is absent, so reaching the return means it
            // exists. Every exception, of whatever kind, is treated as not installed.
            getPackageManager().getPackageInfo(pkgname, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (Exception ignored) {}
        return false;
    }
}
