/*
 * Walks the user from a list of regions to a list of matches to one match's results form, fills
 * that form from the current match's shooters and scores, and posts it back. Each step runs its
 * network scrape in an AsyncTask. On success it shows the next panel on the UI thread; on failure
 * it reports the error and ends the activity through a dialog. The scraped form fields pass
 * through buildMatchForm, which computes row values and tags each editable row with its field.
 * They then reach saveEditedEntries, which writes the typed values back into those same field
 * objects, and submitMatchReport, which sends them. resultsMode, read from the launching intent,
 * selects which form the scraper and the result page use.
 */
package com.alvatec.ixvolia;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.jsoup.nodes.Document;

import app.base.AccessGate;
import app.base.Dialogs;
import app.base.AppState;

import app.model.Match;
import app.model.Record;
import app.model.Shooter;
import app.model.Stage;

import app.res.ViewIds;

import app.upload.ResultsScraper;

import app.util.NumberFormatter;

import app.report.ErrorReporter;

import report.ResultBuilder;

public class ActivityPostToIpsc extends AppCompatActivity {
  /**
   * Maps the field names of "Number of ..." category counters to the text passed to
   * Shooter.CategoryFilter, e.g. "numLadies" gives "Lady".
   */
  public static final Map<String, String> divisionLabels = new HashMap<>();
  /**
   * Looked up in toDisplayCategory after the division suffix has been cut off the category text.
   */
  public static final Map<String, String> categoryAliases = new HashMap<>();

  static {
    divisionLabels.put("numLadies", "Lady");
    divisionLabels.put("numLadySeniors", "Lady Senior");
    divisionLabels.put("numJuniors", "Junior");
    divisionLabels.put("numSuperJuniors", "Super Junior");
    divisionLabels.put("numSeniors", "Senior");
    divisionLabels.put("numSuperSeniors", "Super Senior");
    divisionLabels.put("numGranSeniors", "Grand Senior");

    // Normalize category names between match form and PS match.
    categoryAliases.put("Pistol Caliber Optics", "PCC Optics");
    categoryAliases.put("Pistol Caliber Iron", "PCC Iron");
  }

  /**
   * Feeds regionsList; matchAdapter below feeds matchesList, and each adapter's getItem result
   * starts the next load step.
   */
  public RegionListAdapter regionAdapter = new RegionListAdapter();
  public MatchListAdapter matchAdapter = new MatchListAdapter();
  public ProgressBar progressBar;
  public View regionsPanel;
  public ListView regionsList;
  public View matchesPanel;
  public ListView matchesList;
  public View matchPanel;
  public TableLayout matchInfoTable;
  public WebView webView;
  /**
   * Passed to every scraper call, and picks the base URL used to show the page returned after
   * submitting.
   */
  public boolean resultsMode = false;

  /**
   * Rebuilds matchInfoTable with one row per visible field. Values come from AppState.currentMatch
   * where the field is recognised; otherwise the scraped value is kept.
   */
  public void buildMatchForm(
      final String matchUrl,
      final ArrayList<ResultsScraper.FormField> formFields,
      ArrayList<HashMap<String, ResultBuilder.ScoreEntry>> scoreGroups) {
    matchInfoTable.removeAllViews();

    Match match = AppState.currentMatch;

    LinkedHashSet<String> divisionNames = collectDivisionNames(formFields);
    // DivisionFilter keeps shooters whose name is among the names taken from "Number of ...
    // Division Competitors" labels, and every count below is taken from this subset.
    ArrayList<Shooter> competitors = new DivisionFilter(divisionNames).selectMatches(match.getShooters(), match, null);

    // Holds the ranked shooters of the latest " Top" header; the per-place fields after that
    // header read from it until the next such header replaces it. It starts empty, so place fields
    // before any " Top" header keep their scraped values.
    List<Shooter> division = new ArrayList<>();

    LayoutInflater inflater = getLayoutInflater();

    for (ResultsScraper.FormField field : formFields) {
      if (field.hidden)
        continue;

      String label = field.label;
      String name = field.name;
      String value = field.value;

      // Header fields become read-only rows that are never tagged, so saveEditedEntries does not
      // copy anything back into them.
      if (field.kind == ResultsScraper.FormField.HEADER_KIND) {
        // Form header without value
        if (value == null) {
          TextView entry = (TextView) inflater.inflate(R.layout.results_form_entry_info1, matchInfoTable, false);
          entry.setText(label + ":");
          matchInfoTable.addView(entry);
          if (field.label.contains(" Top")) {
            // Only the first score group is used to rank shooters.
            division = getTopCompetitors(scoreGroups.get(0), label);
          }
        }
        // form header with value
        else {
          TableRow row = (TableRow) inflater.inflate(R.layout.results_form_entry_info, matchInfoTable, false);
          TextView labelView = (TextView) row.getChildAt(0);
          labelView.setText(label + ":");
          TextView valueView = (TextView) row.getChildAt(1);
          valueView.setText(value);
          matchInfoTable.addView(row);
        }
        continue;
      }

      // Underscored names are per-place fields under the current " Top" header. A "_reg" field
      // takes the top shooter's country; any other treats its label as a 1-based place, so label
      // "3" picks division.get(2). A label that parses to 0, or a place beyond division.size(),
      // keeps the scraped value.
      if (name.indexOf("_") > -1) {
        if (name.endsWith("_reg")) {
          if (!division.isEmpty())
            value = division.get(0).country;
        }
        else {
          int place = NumberFormatter.parseIntOrDefault(label, 0);
          if (place > 0 && place <= division.size()) {
            Shooter shooter = division.get(place - 1);
            value = shooter.firstName + ", " + shooter.lastName;
          }
        }
      }
      else if ("numCompetitors".equals(name)) {
        value = Integer.toString(competitors.size());
      }
      else if ("numDQ".equals(name)) {
        ArrayList<Shooter> disqualified = Shooter.disqualified.selectMatches(competitors, match, null);
        value = Integer.toString(disqualified.size());
      }
      else if ("pmStages".equals(name)) {
        value = Integer.toString(match.getStages().size());
      }
      else if (label.startsWith("Number of")) {
        if (label.contains("Division Competitors")) {
          // e.g. "Number of Open Division Competitors" yields "Open", which is counted with
          // Shooter.NameFilter.
          String divisionName = label.replace("Number of", "").replace("Division Competitors", "").trim();
          ArrayList<Shooter> divisionCompetitors = new Shooter.NameFilter(divisionName).selectMatches(competitors, match, null);
          value = Integer.toString(divisionCompetitors.size());
        }
        else {
          // Other "Number of" counters look up their category text by field name in
          // divisionLabels.
          String divisionName = divisionLabels.get(name);
          ArrayList<Shooter> divisionCompetitors = new Shooter.CategoryFilter(divisionName).selectMatches(competitors, match, null);
          value = Integer.toString(divisionCompetitors.size());
        }
      }

      TableRow row = (TableRow) inflater.inflate(R.layout.results_form_entry_edit, matchInfoTable, false);

      TextView labelView = (TextView) row.getChildAt(0);
      labelView.setText(label + ":");

      TextView valueView = (TextView) row.getChildAt(1);
      valueView.setText(value);
      // The tag links the row back to its field, so saveEditedEntries can copy the typed value
      // into it.
      valueView.setTag(field);

      matchInfoTable.addView(row);
    }

    Toolbar toolbar = findViewById(ViewIds.toolbar);
    // The listener captures matchUrl and formFields, so the same field objects that were shown are
    // the ones edited and sent.
    MenuItem item = toolbar.getMenu().add(R.string.dialogs_submit);
    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        submitMatchReport(matchUrl, formFields);
        return true;
      }
    });
  }

  /**
   * Strips whitespace and matches the text by suffix, testing compound names before their endings.
   * "SuperSenior" must come before "Senior" because a text ending in "SuperSenior" also ends in
   * "Senior". Returns null when no suffix matches, e.g. for "Standard".
   */
  public final String findDivisionName(LinkedHashSet<String> divisionNames, String text) {
    String sample = text.replaceAll("\\s+", "");
    if (sample.endsWith("SuperSenior"))
      return "Super Senior";
    if (sample.endsWith("GrandSenior"))
      return "Grand Senior";
    if (sample.endsWith("SuperJunior"))
      return "Super Junior";
    if (sample.endsWith("LadySenior"))
      return "Lady Senior";
    if (sample.endsWith("Junior"))
      return "Junior";
    if (sample.endsWith("Senior"))
      return "Senior";
    if (sample.endsWith("Lady"))
      return "Lady";
    return null;
  }

  /**
   * Cuts the text at the first " " + divisionName, then maps the rest through categoryAliases. For
   * example, "Pistol Caliber Optics Senior" with "Senior" becomes "Pistol Caliber Optics" and then
   * "PCC Optics"; text without that suffix is only aliased.
   */
  public final String toDisplayCategory(LinkedHashSet<String> divisionNames, String divisionName, String categoryName) {
    int position = categoryName.indexOf(" " + divisionName);
    if (position > -1) {
      categoryName = categoryName.substring(0, position);
    }

    if (categoryAliases.containsKey(categoryName)) {
      categoryName = categoryAliases.get(categoryName);
    }

    return categoryName;
  }

  /**
   * Gathers names from labels such as "Number of Open Division Competitors" ("Open"), in form
   * order. Repeated labels give a single entry, and fields with a null label are skipped.
   */
  public final LinkedHashSet<String> collectDivisionNames(ArrayList<ResultsScraper.FormField> formFields) {
    LinkedHashSet<String> divisionNames = new LinkedHashSet<>();
    for (ResultsScraper.FormField field : formFields) {
      String categoryLabel = field.label;
      if (categoryLabel != null && categoryLabel.startsWith("Number of") && categoryLabel.contains("Division Competitors")) {
        String name = categoryLabel.replaceAll("Number of", "")
            .replaceAll(" Division Competitors", "")
            .trim();
        divisionNames.add(name);
      }
    }

    return divisionNames;
  }

  /**
   * Ranks the shooters for a " Top" header label; the only caller passes labels containing " Top",
   * so the substring index below is never -1.
   */
  public final List<Shooter> getTopCompetitors(HashMap<String, ResultBuilder.ScoreEntry> group, String label) {
    Match match = AppState.currentMatch;

    // e.g. label "Standard Lady Top" gives the text "Standard Lady", division "Lady" and category
    // "Standard".
    String categoryText = label.substring(0, label.indexOf(" Top"));
    String divisionName = findDivisionName(match.divisions, categoryText);
    String categoryName = toDisplayCategory(match.categories, divisionName, categoryText);

    // Keeps shooters that are not deleted and match the category text by name filter, and, when a
    // suffix was found, also match it by category filter.
    Shooter.Filter filter = Shooter.notDeleted.and(new Shooter.NameFilter(categoryName));
    if (divisionName != null)
      filter = filter.and(new Shooter.CategoryFilter(divisionName));

    ArrayList<Shooter> shooters = filter.selectMatches(match.shooters, match, null);
    // A group with a division suffix needs at least 5 shooters and any other group the match's own
    // minimum; a smaller group yields an empty list, which leaves its place fields unfilled.
    int minimumCompetitors = divisionName!= null ? 5 : match.getMinimumCompetitors();
    if (shooters.size() < minimumCompetitors)
      return Collections.emptyList();

    // Sorts in place with the given score group; buildMatchForm reads index 0 as place 1.
    Collections.sort(shooters, new ResultBuilder.ShooterTieComparator(match, false, group));
    return shooters;
  }

  /**
   * Scrapes the match's form fields and builds its results off the UI thread, then shows the match
   * panel with the filled form. On failure it logs the URL, reports the exception and shows a
   * dialog that closes the activity.
   */
  public void loadMatchData(final String matchUrl) {
    progressBar.setVisibility(View.VISIBLE);

    new AsyncTask<Void, Void, Exception>() {
      public ArrayList<ResultsScraper.FormField> formFields = new ArrayList<>();
      // Stays null if the scrape throws first, but it is only read when no exception was returned.
      public ArrayList<HashMap<String, ResultBuilder.ScoreEntry>> scoreMaps;

      @Override
      public Exception doInBackground(Void... params) {
        try {
          formFields = ResultsScraper.getFormFields(matchUrl, resultsMode);
          Match match = AppState.currentMatch;

          // Builds the score groups for the current match from AppState.storage; buildMatchForm
          // ranks with the first group.
          scoreMaps = ResultBuilder.buildResults(match, AppState.storage, null,
              false, false, true,
              ResultBuilder.NO_PASSING_SCORES, null);
        }
        catch (Exception ex) {
          return ex;
        }

        return null;
      }

      @Override
      public void onPostExecute(Exception exception) {
        progressBar.setVisibility(View.GONE);
        if (exception == null) {
          matchPanel.setVisibility(View.VISIBLE);
          buildMatchForm(matchUrl, formFields, scoreMaps);
        }
        else {
          ErrorReporter reporter = ErrorReporter.getInstance();
          reporter.getInstance().log(matchUrl);
          reporter.report(exception);

          Dialogs.showCopyableThenFinish(ActivityPostToIpsc.this, R.string.dialogs_error, exception.toString(), false);
        }
      }
    }.execute();
  }

  /**
   * Fetches the matches for the region key chosen in regionsList; on success the records replace
   * matchAdapter's contents.
   */
  public void loadMatchList(final String region) {
    progressBar.setVisibility(View.VISIBLE);
    new AsyncTask<Void, Void, Exception>() {
      public ArrayList<Record> records = new ArrayList<>();

      @Override
      public Exception doInBackground(Void... params) {
        try {
          records = ResultsScraper.getMatchList(region, resultsMode);
        }
        catch (Exception ex) {
          return ex;
        }

        return null;
      }

      @Override
      public void onPostExecute(Exception exception) {
        progressBar.setVisibility(View.GONE);
        if (exception == null) {
          matchesPanel.setVisibility(View.VISIBLE);
          matchAdapter.setMatches(records);
        }
        else {
          ErrorReporter reporter = ErrorReporter.getInstance();
          reporter.getInstance().log(region);
          reporter.report(exception);

          Dialogs.showCopyableThenFinish(ActivityPostToIpsc.this, R.string.dialogs_error, exception.toString(), false);
        }
      }
    }.execute();
  }

  /**
   * First step, started from onCreate; a failure here is reported without a logged context string.
   */
  public void loadRegions() {
    progressBar.setVisibility(View.VISIBLE);
    new AsyncTask<Void, Void, Exception>() {
      public LinkedHashMap<String, String> regions = new LinkedHashMap<>();

      @Override
      public Exception doInBackground(Void... params) {
        try {
          regions = ResultsScraper.getRegions();
        }
        catch (Exception ex) {
          return ex;
        }

        return null;
      }

      @Override
      public void onPostExecute(Exception exception) {
        progressBar.setVisibility(View.GONE);
        if (exception == null) {
          regionsPanel.setVisibility(View.VISIBLE);
          regionAdapter.setRegions(regions);
        }
        else {
          ErrorReporter.getInstance().report(exception);
          Dialogs.showCopyableThenFinish(ActivityPostToIpsc.this, R.string.dialogs_error, exception.toString(), false);
        }
      }
    }.execute();
  }

  /**
   * saveEditedEntries runs first, on the UI thread, because the EditText rows must be read there
   * and not from the background task.
   */
  public void submitMatchReport(final String matchUrl, final ArrayList<ResultsScraper.FormField> fields) {
    matchPanel.setVisibility(View.GONE);
    progressBar.setVisibility(View.VISIBLE);
    saveEditedEntries(fields);

    new AsyncTask<Void, Void, Exception>() {
      public Document document = null;

      @Override
      public Exception doInBackground(Void... params) {
        try {
          document = ResultsScraper.submitForm(fields, resultsMode);
          Log.i("IxvoLia", document.toString());
        }
        catch (Exception ex) {
          return ex;
        }
        return null;
      }

      @Override
      public void onPostExecute(Exception exception) {
        progressBar.setVisibility(View.GONE);
        if (exception == null) {
          webView.setVisibility(View.VISIBLE);
          webView.getSettings().setUseWideViewPort(true);
          webView.getSettings().setBuiltInZoomControls(true);

          // The base URL lets relative links and resources in the returned page resolve against
          // the page that produced it.
          String baseUrl = resultsMode
              ? "https://legacy.ipsc.org/results/postMatchnew.php"
              : "https://legacy.ipsc.org/results/subPostMatchnew.php";
          webView.loadDataWithBaseURL(baseUrl, document.toString(), "text/html", "utf-8", null);
        }
        else {
          ErrorReporter reporter = ErrorReporter.getInstance();
          reporter.getInstance().log(matchUrl);
          reporter.report(exception);

          Dialogs.showCopyableThenFinish(ActivityPostToIpsc.this, R.string.dialogs_error, exception.toString(), false);
        }
      }
    }.execute();
  }

  /**
   * Copies the text of every tagged row back into its FormField; untagged header rows are skipped.
   */
  public void saveEditedEntries(ArrayList<ResultsScraper.FormField> fields) {
    for (int i = 0; i < matchInfoTable.getChildCount(); ++i) {
      View childView = matchInfoTable.getChildAt(i);
      if (childView instanceof TableRow) {
        View valueView = ((TableRow) childView).getChildAt(1);
        ResultsScraper.FormField field = (ResultsScraper.FormField) valueView.getTag();
        if (field != null) {
          field.value = ((EditText) valueView).getText().toString();
        }
      }
    }
  }

  /* Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstance) {
    super.onCreate(savedInstance);
    setContentView(R.layout.results_ipsc);
    setSupportActionBar(findViewById(ViewIds.toolbar));
    // When access is blocked, setup stops after the layout is set, so no panel is wired and
    // nothing is loaded.
    if (AccessGate.isBlocked(getApplication())) {
      return;
    }

    // Defaults to true when the extra is absent.
    resultsMode = getIntent().getBooleanExtra("results", true);
    Match match = AppState.currentMatch;

    ActionBar actionBar = getSupportActionBar();
    actionBar.setTitle(R.string.results_ipsc_title);
    actionBar.setSubtitle(match.name);
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setDisplayShowHomeEnabled(true);

    progressBar = findViewById(ViewIds.progressBar);

    regionsPanel = findViewById(ViewIds.regions);
    regionsList = findViewById(ViewIds.regions_list);

    matchesPanel = findViewById(ViewIds.matches);
    matchesList = findViewById(ViewIds.matches_list);

    matchPanel = findViewById(ViewIds.match);
    matchInfoTable = findViewById(ViewIds.match_info);

    webView = findViewById(ViewIds.webView);

    regionsList.setAdapter(regionAdapter);
    regionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView adapterview, View view, int position, long id) {
        // getItem returns the region key, not its display label.
        String region = (String) regionAdapter.getItem(position);
        regionsPanel.setVisibility(View.GONE);
        loadMatchList(region);
      }
    });

    matchesList.setAdapter(matchAdapter);
    matchesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView adapterview, View view, int position, long id) {
        Record match = (Record) matchAdapter.getItem(position);
        matchesPanel.setVisibility(View.GONE);
        // The record's code is passed on as the match URL.
        loadMatchData(match.code);
      }
    });

    loadRegions();
  }

  /**
   * Overridden to detect the back button
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back closes the activity at once, from whichever panel is showing.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      finish();
      return true;
    }

    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        return true;
    }

    return false;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Reapplies the current configuration on each resume before the device info is shown.
    onConfigurationChanged(getResources().getConfiguration());
    ((AccessGate)getApplication()).showDeviceInfo(findViewById(ViewIds.deviceSyncCode), findViewById(ViewIds.deviceSSID));
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  /**
   * Shows each region's label with its key beneath, in the map's insertion order.
   */
  public class RegionListAdapter extends BaseAdapter {
    public ArrayList<String> keys = new ArrayList<>();
    public LinkedHashMap<String, String> labels = new LinkedHashMap<>();

    public void setRegions(LinkedHashMap<String, String> regions) {
      keys = new ArrayList<>(regions.keySet());
      // labels keeps the caller's map itself, while keys is a new list in the same key order.
      labels = regions;
      notifyDataSetChanged();
    }

    @Override
    public int getCount() {
      return keys.size();
    }

    @Override
    public Object getItem(int position) {
      return keys.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
      String key = keys.get(position);
      String value = labels.get(key);
      View view = getLayoutInflater().inflate(R.layout.list_item, viewGroup, false);
      ((TextView) view.findViewById(ViewIds.mainLabel)).setText(value);
      ((TextView) view.findViewById(ViewIds.secondLabel)).setText(key);
      return view;
    }
  }

  /**
   * Shows each record's name, with its sortKey and source as the second line.
   */
  public class MatchListAdapter extends BaseAdapter {
    public ArrayList<Record> matches = new ArrayList<>();

    @Override
    public int getCount() {
      return matches.size();
    }

    @Override
    public Object getItem(int position) {
      return matches.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
      Record record = matches.get(position);
      View view = getLayoutInflater().inflate(R.layout.list_item, viewGroup, false);
      ((TextView) view.findViewById(ViewIds.mainLabel)).setText(record.name);
      ((TextView) view.findViewById(ViewIds.secondLabel)).setText(record.sortKey + "; " + record.source);
      return view;
    }

    public void setMatches(ArrayList<Record> matches) {
      this.matches = matches;
      notifyDataSetChanged();
    }
  }

  /**
   * Keeps shooters whose name is in the given set; buildMatchForm builds that set from the "Number
   * of ... Division Competitors" labels.
   */
  public static class DivisionFilter extends Shooter.Filter {
    public final LinkedHashSet<String> divisionNames;

    public DivisionFilter(LinkedHashSet<String> divisionNames) {
      this.divisionNames = divisionNames;
    }

    @Override
    public boolean test(Shooter shooter, Match match, List<Stage> stages) {
      return divisionNames.contains(shooter.name);
    }
  }
}
