/*
 * Shows a breakdown report of the current match. ReportWriter writes HTML into a StringWriter, and
 * that HTML is loaded into a WebView. The share item writes the same report to Breakdown.html in
 * the temp directory and sends it through a chooser. On Android 4.4 and later, a print item prints
 * from the WebView's own print adapter. writeBreakdown always closes the writer it is given, so
 * each caller passes a fresh writer and reads the result only afterwards.
 */
package com.alvatec.ixvolia;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.base.AccessGate;
import app.base.DeviceInfo;
import app.base.Dialogs;
import app.base.AppState;
import app.report.ErrorReporter;
import app.model.Match;
import report.ReportWriter;
import app.res.ViewIds;
import app.util.ActivityHelper;
import app.util.IoUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ActivityMatchBreakdown extends AppCompatActivity
{
    public WebView webView;
    public View    progressSpinner;

    /**
     * Prints whatever the WebView has loaded, and only while the activity is not finishing. The
     * print item that calls this exists only on API 19 and later, which matches the TargetApi
     * level.
     */
    @TargetApi(19)
    public void printBreakdown()
    {
        PrintDocumentAdapter adapter = webView.createPrintDocumentAdapter();
        if (adapter != null && !isFinishing()) {
            try {
                PrintManager printManager = (PrintManager) getSystemService(PRINT_SERVICE);
                printManager.print("Match Breakdown", adapter, new PrintAttributes.Builder().build());
            }
            catch (Exception ex)
            {
            }
        }
    }

    /**
     * The timestamp uses an English-locale pattern with a 24-hour clock and a numeric zone offset.
     * On an IOException the error is reported and the activity finishes. The finally block closes
     * the writer either way, so FileWriter output is flushed before a share intent uses the file.
     */
    public void writeBreakdown(Writer writer, Match match)
    {
        try
        {
            String dateString = new SimpleDateFormat("yyyy-MM-dd HH:mm Z", Locale.ENGLISH).format(new Date());
            ReportWriter.writeBreakdown(writer, match, DeviceInfo.reportHeader, dateString);
        }
        catch (IOException ex)
        {
            ErrorReporter.getInstance().report(ex);
            finish();
        }
        finally
        {
            IoUtils.closeQuietly(writer);
        }
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_results);

        // Set toolbar as the activity's app bar.
        androidx.appcompat.widget.Toolbar toolbar = (androidx.appcompat.widget.Toolbar)findViewById(ViewIds.toolbar);
        setSupportActionBar(toolbar);

        // When the application reports the app blocked, setup stops right after the toolbar. No
        // report is written and the WebView is not set up.
        if (AccessGate.isBlocked(getApplication()))
            return;

        final Match match = AppState.currentMatch;

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.match_breakdown_title);
        actionBar.setSubtitle(match.name);

        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        progressSpinner = findViewById(ViewIds.progress_spinner);

        webView = (WebView)findViewById(ViewIds.webView);
        // Overview mode, wide viewport and zoom controls let the whole report fit the screen and
        // be zoomed.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);

        StringWriter sw = new StringWriter();
        writeBreakdown(sw, match);
        // Reading the StringWriter after writeBreakdown has closed it still works, because closing
        // a StringWriter has no effect.
        webView.loadData(sw.toString(), "text/html", "utf-8");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuItem mi = menu.add(R.string.results_list_share);
        mi.setTitle(R.string.results_list_share_results);
        mi.setTitleCondensed(getString(R.string.results_list_share));
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                try
                {
                    Match match = AppState.currentMatch;
                    String exportName = "Breakdown.html";
                    // The file name is fixed, so each share overwrites the previous Breakdown.html
                    // in the temp directory.
                    File exportFile = new File(AppState.tempDir, exportName);
                    FileWriter fw = new FileWriter(exportFile);
                    writeBreakdown(fw, match);

                    String mimeType = "text/html";
                    String subject = "Match Breakdown - " + match.name;
                    Intent intent = ActivityHelper.createShareIntent(ActivityMatchBreakdown.this, exportFile, mimeType, subject);
                    // The chooser opens only when some app can handle the share intent. Otherwise
                    // the tap does nothing.
                    if (!ActivityHelper.isIntentUnsupported(ActivityMatchBreakdown.this, intent))
                        startActivity(Intent.createChooser(intent, getString(R.string.results_list_share_using, exportName)));

                }
                catch (Exception ex)
                {
                    String message = ex.getMessage() != null ? ex.getMessage() : ex.toString();
                    // Any failure while building or sharing the file shows a copyable error dialog
                    // with the exception message.
                    Dialogs.showCopyableThenFinish(
                            ActivityMatchBreakdown.this,
                            R.string.dialogs_error,
                            getString(R.string.error_generate_results, message),
                            false);
                }
                return true;
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            mi = menu.add(R.string.results_list_print);
            mi.setTitle(R.string.results_list_print_results);
            mi.setTitleCondensed(getString(R.string.results_list_print));
            mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    printBreakdown();
                    return true;
                }
            });
        }

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back closes the breakdown at once, with no confirmation.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up button is handled, and it finishes the activity. Any other item returns
        // false.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Runs the configuration handling again with the current configuration each time the
        // screen resumes, then refreshes the device code and network views.
        this.onConfigurationChanged(getResources().getConfiguration());

        final AccessGate app = (AccessGate)getApplication();
        app.showDeviceInfo(
            (TextView)findViewById(ViewIds.deviceSyncCode),
            (TextView)findViewById(ViewIds.deviceSSID));
    }
}
