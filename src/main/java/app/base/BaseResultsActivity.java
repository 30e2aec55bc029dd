package app.base;

import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;

import app.model.Match;
import app.model.Stage;
import com.alvatec.ixvolia.R;
import app.res.ViewIds;

/**
 * A results page: the subclass reads what to show from its intent in initPage and writes the
 * report as an HTML file in writeReport; the page shows that file in a WebView. Index -1 is the
 * whole match, 0 and above a stage, and -2 class, -3 category, -4 most accurate, -5 team and
 * -7 the clean report.
 */
public abstract class BaseResultsActivity extends AppCompatActivity {
    public Match match;
    public int index = -1;
    public String division;
    public boolean combined;
    public LinkedHashSet<String> combinedDivisions = new LinkedHashSet<String>();
    public boolean available;
    public boolean reviewResults;
    public String pageName;
    public WebView webView;
    public View progressView;

    /**
     * Reads the page's intent extras and sets pageName, the name of the report file.
     */
    public void initPage() {
    }

    public abstract void writeReport(File file) throws IOException;

    public abstract String getPageTitle();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_results);
        setSupportActionBar((Toolbar) findViewById(ViewIds.toolbar));

        if (AccessGate.isBlocked(getApplication()))
            return;

        match = AppState.currentMatch;
        progressView = findViewById(ViewIds.progress_spinner);
        webView = (WebView) findViewById(ViewIds.webView);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);

        initPage();

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getPageTitle());
        actionBar.setSubtitle(match.name);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        refresh();
    }

    /**
     * Writes the report again into the temp directory and shows it; a page that was blocked in
     * onCreate has no web view and shows nothing.
     */
    public void refresh() {
        if (webView == null)
            return;
        File file = new File(AppState.tempDir, pageName);
        try {
            writeReport(file);
            webView.loadUrl(Uri.fromFile(file).toString());
        } catch (IOException ex) {
            String message = ex.getMessage() != null ? ex.getMessage() : ex.toString();
            Dialogs.showCopyableThenFinish(this, R.string.dialogs_error, getString(R.string.error_generate_results, message), true);
        }
    }

    public String pageNameFor(int index) {
        switch (index) {
            case -2: return "class.html";
            case -3: return "category.html";
            case -4: return "accuracy.html";
            case -5: return "team.html";
            case -7: return "clean.html";
            default: return index >= 0 ? "stage" + (index + 1) + ".html" : "match.html";
        }
    }

    public String titleFor(int index) {
        switch (index) {
            case -2: return getString(R.string.results_list_title_class);
            case -3: return getString(R.string.results_list_title_category);
            case -4: return getString(R.string.results_list_most_accurate);
            case -5: return getString(R.string.results_list_title_team);
            case -7: return getString(R.string.results_list_clean_report);
        }
        ArrayList<Stage> stages = match.getStages();
        if (index >= 0 && index < stages.size())
            return getString(R.string.results_list_title_stage_name, stages.get(index).name);
        return getString(R.string.results_list_title_match);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
