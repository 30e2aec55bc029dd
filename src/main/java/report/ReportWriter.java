/*
 * Builds HTML result reports for a match and packages them either as a zipped directory of files
 * or as one JSON object of HTML strings. The reports cover stage and whole-match standings, class,
 * category and team tables, per-stage scorecard sheets, awards and entry breakdowns. buildRows
 * picks a grouping from the splitStage code and fills ScoreRow lists through computeMatchRows and
 * computeStageRows. writeReportHtml and its row writers then only read those lists. Every ranking
 * comparator ends in BY_NAME_THEN_MEMBER, so ties fall back to name order. Callers pass one
 * prelimStageRows map to several reports in turn, so stage rows computed for the overall reports
 * are reused by later stage reports, and the order of report generation matters.
 */
package report;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonFactory;
import app.model.ChronoCalculator;
import app.model.Division;
import app.model.FileStore;
import app.model.Match;
import app.model.ResultNode;
import app.model.ScoringItem;
import app.model.Shooter;
import app.model.Stage;
import app.model.StageResult;
import app.util.ArrayUtils;
import app.util.FileArchive;
import app.util.IoUtils;
import app.util.NumberFormatter;
import app.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every member is static, so the class holds no instance state; the two public collections below
 * are shared by every report built in the process.
 */
public class ReportWriter {
  /**
   * writePointsStageRow reads this map instead of a per-result label index when a row has no
   * scorecard; no method in this class adds entries to it.
   */
  public static final HashMap<String, ResultNode> entryLookup = new HashMap<>();
  /**
   * Passed as the names filter for Combined and Review reports. buildDivisionRows treats a null or
   * empty set as "include every shooter", and no method in this class adds to it.
   */
  public static final LinkedHashSet<String> allNames = new LinkedHashSet<>();

  /**
   * Highest score first, then name and member key for ties. The arguments to compareDoubles are
   * swapped to make the order descending.
   */
  public static final Comparator<ScoreRow> BY_SCORE = new Comparator<ScoreRow>() {

    @Override
    public int compare(ScoreRow lhs, ScoreRow rhs) {
      // rhs is passed first so that larger scores come first: rows scoring 90 and 80 order as 90,
      // then 80.
      int r0 = ReportWriter.compareDoubles(rhs.score, lhs.score);
      return r0 == 0 ? BY_NAME_THEN_MEMBER.compare(lhs, rhs) : r0;
    }

  };

  /**
   * Used for ProAm match ranking and for PRS team members: highest score first, then lowest time,
   * then name.
   */
  public static final Comparator<ScoreRow> BY_SCORE_THEN_TIME = new Comparator<ScoreRow>() {

    @Override
    public int compare(ScoreRow lhs, ScoreRow rhs) {
      int r0 = ReportWriter.compareDoubles(rhs.score, lhs.score);
      if (r0 != 0)
        return r0;

      // Here lhs is passed first, so the shorter time wins a score tie: 10.5 s comes before 12.0
      // s.
      r0 = ReportWriter.compareDoubles(lhs.time, rhs.time);
      return r0 == 0 ? BY_NAME_THEN_MEMBER.compare(lhs, rhs) : r0;
    }

  };

  /**
   * Used for NRA stages and NRA match ranking. Higher score wins, and on equal scores the larger
   * X-hit count wins.
   */
  public static final Comparator<ScoreRow> BY_SCORE_THEN_HITS = new Comparator<ScoreRow>() {

    @Override
    public int compare(ScoreRow lhs, ScoreRow rhs) {
      // highest score wins
      int r0 = ReportWriter.compareDoubles(rhs.score, lhs.score);
      if (r0 != 0)
        return r0;

      // most X's wins
      r0 = ReportWriter.compareDoubles(rhs.hits, lhs.hits);
      return r0 == 0 ? BY_NAME_THEN_MEMBER.compare(lhs, rhs) : r0;
    }

  };

  /**
   * Ranks by score plus adjustedPoints, but only for rows that pass isQualified. An unqualified
   * row counts as 0, so it sorts below every qualified row with a positive total and only by name
   * among the other unqualified rows.
   */
  public static final Comparator<ScoreRow> BY_PERCENT = new Comparator<ScoreRow>() {

    @Override
    public int compare(ScoreRow lhs, ScoreRow rhs) {
      // Both totals start at 0. For example, an unqualified row with score 10 and adjustedPoints
      // 500 still ranks below a qualified row whose total is 1.
      double leftAdjustedPercent = 0, rightAdjustedPercent = 0;
      if (lhs.isQualified())
        leftAdjustedPercent = lhs.score + lhs.adjustedPoints;
      if (rhs.isQualified())
        rightAdjustedPercent = rhs.score + rhs.adjustedPoints;
      int r0 = ReportWriter.compareDoubles(rightAdjustedPercent, leftAdjustedPercent);
      return r0 == 0 ? BY_NAME_THEN_MEMBER.compare(lhs, rhs) : r0;
    }

  };

  /**
   * Ranks by hitFactor descending, then by time ascending, then by name. computeStageRows sorts
   * with it before taking element 0 as the best row for raw-points, fixed, PRS, ProAm and
   * hit-factor stages.
   */
  public static final Comparator<ScoreRow> BY_RAW_POINTS = new Comparator<ScoreRow>() {

    @Override
    public int compare(ScoreRow lhs, ScoreRow rhs) {
      int r0 = ReportWriter.compareDoubles(rhs.hitFactor, lhs.hitFactor);
      if (r0 != 0)
        return r0;

      // Equal hit factors are split by the faster time: 4.0 at 20 s comes before 4.0 at 25 s.
      r0 = ReportWriter.compareDoubles(lhs.time, rhs.time);
      if (r0 != 0)
        return r0;

      return BY_NAME_THEN_MEMBER.compare(lhs, rhs);
    }

  };

  /**
   * Orders rows for time-plus stages. Rows with counted false always go after counted ones, and
   * counted rows sort by ascending time, so the first element is the fastest counted row if any
   * row is counted.
   */
  public static final Comparator<ScoreRow> BY_BONUS = new Comparator<ScoreRow>() {

    @Override
    public int compare(ScoreRow lhs, ScoreRow rhs) {
      // When both rows are uncounted, their times carry no ranking meaning here, so only names
      // decide.
      if (!lhs.counted && !rhs.counted)
        return BY_NAME_THEN_MEMBER.compare(lhs, rhs);
      if (!lhs.counted)
        return 1;
      if (!rhs.counted)
        return -1;

      // Both rows are counted: 38.2 s comes before 41.0 s, and equal times fall back to name
      // order.
      int r0 = ReportWriter.compareDoubles(lhs.time, rhs.time);
      return r0 == 0 ? BY_NAME_THEN_MEMBER.compare(lhs, rhs) : r0;
    }

  };

  /**
   * The last tie-breaker for every comparator in this class. It compares last name, first name,
   * the shooter's name field and then getKey, each with case-sensitive String.compareTo. Two
   * different rows compare equal only if all four values match.
   */
  public static final Comparator<ScoreRow> BY_NAME_THEN_MEMBER = new Comparator<ScoreRow>() {

    @Override
    public int compare(ScoreRow lhs, ScoreRow rhs) {
      Shooter l = lhs.shooter;
      Shooter r = rhs.shooter;
      int r0 = l.lastName.compareTo(r.lastName);
      if (r0 != 0)
        return r0;

      r0 = l.firstName.compareTo(r.firstName);
      if (r0 != 0)
        return r0;

      r0 = l.name.compareTo(r.name);
      if (r0 != 0)
        return r0;

      // getKey is the last resort, so shooters with identical names still get a fixed order as
      // long as their keys differ.
      String lhsm = l.getKey();
      String rhsm = r.getKey();
      return lhsm.compareTo(rhsm);
    }

  };

  /**
   * Orders team member lists by the group of their first row. It reads element 0, so every list
   * must be non-empty; groupTeams creates a list only when it adds a row to it.
   */
  public static final Comparator<ArrayList<ScoreRow>> BY_TEAM_NAME = new Comparator<ArrayList<ScoreRow>>() {

    @Override
    public int compare(ArrayList<ScoreRow> lhs, ArrayList<ScoreRow> rhs) {
      return lhs.get(0).shooter.group.compareTo(rhs.get(0).shooter.group);
    }

  };

  /**
   * Builds category-leader tables (splitStage -3). All eligible shooters are first scored and
   * ranked together as one field. Copies of the ranked rows are then filed under each category the
   * shooter belongs to, so a shooter can appear in several tables, each in overall order. DQ rows
   * are filed separately without scoring.
   */
  public static void buildCategoryRows(Match match, LinkedHashMap<String, ArrayList<ScoreRow>> divisionRows,
                                       LinkedHashMap<String, ArrayList<ScoreRow>> dqRows, LinkedHashSet<String> names,
                                       String divTitle, boolean useDivisions, String uuidPostfix) {
    ArrayList<ScoreRow> rows = new ArrayList<>(match.shooters.size());
    ArrayList<ScoreRow> dqList = new ArrayList<>();
    // A non-null names set makes collectRows take every shooter. A null set keeps only shooters
    // whose name equals divTitle, ignoring case.
    collectRows(match, divTitle, names != null, rows, dqList);
    // The per-stage breakdown goes into a throwaway map, because only the ranked match rows and
    // their percentages are used here.
    computeMatchRows(match, rows, new LinkedHashMap<Integer, ArrayList<ScoreRow>>(), useDivisions, uuidPostfix);
    // Tables are keyed by match.categories in that order. A shooter category missing from that
    // list finds no table and is dropped by the null checks below.
    for (String category : match.categories) {
      divisionRows.put(category, new ArrayList<ScoreRow>());
      dqRows.put(category, new ArrayList<ScoreRow>());
    }
    for (int i = 0; i < rows.size(); i++) {
      ScoreRow row = rows.get(i);
      LinkedHashSet<String> categories = row.shooter.categories;
      if (categories != null) {
        // The rows are already sorted, so each category list keeps overall order. A copy is added
        // so that the percent rebasing below changes neither the original row nor the same
        // shooter's row in another category.
        for (String category : categories) {
          ArrayList<ScoreRow> categoryRows = divisionRows.get(category);
          if (categoryRows != null)
            categoryRows.add(new ScoreRow(row));
        }
      }
    }
    // DQ rows are added as the same object to every category the shooter is in, not as copies.
    for (int i = 0; i < dqList.size(); i++) {
      ScoreRow row = dqList.get(i);
      LinkedHashSet<String> categories = row.shooter.categories;
      if (categories != null) {
        for (String category : categories) {
          ArrayList<ScoreRow> categoryRows = dqRows.get(category);
          if (categoryRows != null)
            categoryRows.add(row);
        }
      }
    }
    // IPSC category percentages are relative to the category leader
    if (match.hasTag("ipsc")) {
      // For IPSC-tagged matches, the first row of each category list is treated as its leader.
      // Each row gets factor = score / leaderScore, score = factor × leaderScore and percent =
      // factor × 100. For example, a leader of 500 and a row of 400 give factor 0.8, score 400 and
      // percent 80. A leader score of 0 sets every factor to 0.
      for (ArrayList<ScoreRow> categoryRows : divisionRows.values()) {
        if (categoryRows.isEmpty())
          continue;
        double leaderScore = categoryRows.get(0).score;
        for (int i = 0; i < categoryRows.size(); i++) {
          ScoreRow row = categoryRows.get(i);
          double factor = 0;
          if (leaderScore != 0)
            factor = row.score / leaderScore;
          row.score = factor * leaderScore;
          row.percent = factor * 100;
        }
      }
    }
  }

  /**
   * Builds class-leader tables (splitStage -2) the same way as buildCategoryRows. Each shooter
   * goes only into the table named by its classification, and classifications not in match.classes
   * are dropped. Ranked rows are added as they are and DQ rows as copies. Percentages stay
   * relative to the overall leader, because no rebasing is done here.
   */
  public static void buildClassRows(Match match, LinkedHashMap<String, ArrayList<ScoreRow>> divisionRows,
                                    LinkedHashMap<String, ArrayList<ScoreRow>> dqRows, LinkedHashSet<String> names,
                                    String divTitle, boolean useDivisions, String uuidPostfix) {
    ArrayList<ScoreRow> rows = new ArrayList<>(match.shooters.size());
    ArrayList<ScoreRow> dqList = new ArrayList<>();
    collectRows(match, divTitle, names != null, rows, dqList);
    computeMatchRows(match, rows, new LinkedHashMap<Integer, ArrayList<ScoreRow>>(), useDivisions, uuidPostfix);
    for (String className : match.classes) {
      divisionRows.put(className, new ArrayList<ScoreRow>());
      dqRows.put(className, new ArrayList<ScoreRow>());
    }
    for (int i = 0; i < rows.size(); i++) {
      ScoreRow row = rows.get(i);
      ArrayList<ScoreRow> classRows = divisionRows.get(row.shooter.classification);
      if (classRows != null)
        classRows.add(row);
    }
    for (int i = 0; i < dqList.size(); i++) {
      ScoreRow row = dqList.get(i);
      ArrayList<ScoreRow> classRows = dqRows.get(row.shooter.classification);
      if (classRows != null)
        classRows.add(new ScoreRow(row));
    }
  }

  /**
   * Builds the Combined and per-division tables used for whole-match (-1), single-stage (index 0
   * or more) and team (-5) reports. "Combined" is put first, so it stays the first key in both
   * maps and is present when computeStageForGroup looks it up as the fastest-time pool.
   */
  public static void buildDivisionRows(Match match, LinkedHashMap<String, ArrayList<ScoreRow>> divisionRows,
                                       LinkedHashMap<String, ArrayList<ScoreRow>> dqRows,
                                       LinkedHashMap<String, LinkedHashMap<Integer, ArrayList<ScoreRow>>> prelimStageRows,
                                       int splitStage, LinkedHashSet<String> names, boolean useDivisions,
                                       String uuidPostfix) {
    int size = match.shooters.size();
    ArrayList<ScoreRow> rows = new ArrayList<>(size);
    ArrayList<ScoreRow> dqList = new ArrayList<>();
    divisionRows.put("Combined", rows);
    dqRows.put("Combined", dqList);
    // getNames(false) supplies the table names. Shooters are filed by their name field, so a
    // shooter whose name matches no table appears only in Combined.
    AbstractCollection<String> divisions = match.getNames(false);
    for (String division : divisions) {
      divisionRows.put(division, new ArrayList<ScoreRow>());
      dqRows.put(division, new ArrayList<ScoreRow>());
    }
    // A null or empty names set puts every shooter in Combined; otherwise only listed names go
    // there. The per-division tables are never filtered by this set.
    boolean allIncluded = names == null || names.isEmpty();
    for (int i = 0; i < size; i++) {
      Shooter shooter = match.shooters.get(i);
      if (shooter.deleted)
        continue;
      ScoreRow row = new ScoreRow(shooter);
      // counted starts true so that computeMatchRows will add stage scores into this row.
      // computeStageRows may clear it, but only on per-stage copies.
      row.counted = true;
      if (shooter.disqualifiedFlag) {
        if (allIncluded || names.contains(shooter.name))
          dqList.add(row);
      } else {
        if (allIncluded || names.contains(shooter.name))
          rows.add(row);
        // Division tables get copies, so scores added into a Combined row are not also added into
        // the division row; each table is scored separately.
        ArrayList<ScoreRow> division = divisionRows.get(shooter.name);
        if (division != null)
          division.add(new ScoreRow(row));
      }
    }
    // For a single stage, only that stage is computed. Combined is done first because
    // computeStageForGroup passes the Combined list as the pool for the fastest time. Results may
    // come from, or go into, the prelimStageRows cache.
    if (splitStage > -1) {
      computeStageForGroup(match, splitStage, "Combined", divisionRows, prelimStageRows, uuidPostfix);
      for (String division : divisions)
        computeStageForGroup(match, splitStage, division, divisionRows, prelimStageRows, uuidPostfix);
    } else {
      // For whole-match and team reports, every table is scored on its own. Its per-stage rows
      // replace any cached entry under the same key, and later stage reports that share this cache
      // reuse them through computeStageForGroup.
      for (Map.Entry<String, ArrayList<ScoreRow>> entry : divisionRows.entrySet()) {
        ArrayList<ScoreRow> value = entry.getValue();
        LinkedHashMap<Integer, ArrayList<ScoreRow>> stageRows = new LinkedHashMap<>();
        prelimStageRows.put(entry.getKey(), stageRows);
        computeMatchRows(match, value, stageRows, useDivisions, uuidPostfix);
      }
    }
    // DQ rows are split into division tables only after scoring, as copies. They never pass
    // through the scoring methods, so their numeric fields keep their defaults.
    for (int i = 0; i < dqList.size(); i++) {
      ScoreRow row = dqList.get(i);
      ArrayList<ScoreRow> division = dqRows.get(row.shooter.name);
      if (division != null)
        division.add(new ScoreRow(row));
    }
  }

  /**
   * Splits non-deleted shooters into a scoring list and a DQ list, with counted already true. When
   * all is false, only shooters whose name equals divTitle (ignoring case) are kept, so a divTitle
   * matching no shooter gives two empty lists.
   */
  public static void collectRows(Match match, String divTitle, boolean all, ArrayList<ScoreRow> rows,
                                 ArrayList<ScoreRow> dqList) {
    for (int i = 0; i < match.shooters.size(); i++) {
      Shooter shooter = match.shooters.get(i);
      if (!shooter.deleted && (all || shooter.name.equalsIgnoreCase(divTitle))) {
        ScoreRow row = new ScoreRow(shooter);
        row.counted = true;
        if (shooter.disqualifiedFlag)
          dqList.add(row);
        else
          rows.add(row);
      }
    }
  }

  public static void writeReport(File outputFile, Match match, boolean scored, int splitStage,
                                 String divTitle, LinkedHashSet<String> availableNames, boolean includeBombs,
                                 String appIconPathPreliminary, String versionText, String timestamp) throws IOException {
    // Starts with a fresh stage cache, so this report shares no computed rows with other reports.
    writeReportWithStages(outputFile, match, scored, splitStage, divTitle, availableNames, includeBombs, appIconPathPreliminary, versionText, timestamp, new LinkedHashMap<String, LinkedHashMap<Integer, ArrayList<ScoreRow>>>());
  }

  /**
   * Writes one report file in UTF-8. The names filter reaches buildRows only for the Combined and
   * Review titles; any other title passes null, which makes the class and category builders keep
   * only shooters whose name equals the title. includeBombs is also passed as useDivisions, so one
   * flag both adjusts scores for missed stages and adds the bomb figures. No scorecard cut-off is
   * applied.
   */
  public static void writeReportWithStages(File outputFile, Match match, boolean scored, int splitStage,
                                           String divTitle, LinkedHashSet<String> availableNames, boolean includeBombs,
                                           String appIconPathPreliminary,
                                           String versionText, String timestamp, LinkedHashMap<String, LinkedHashMap<Integer, ArrayList<ScoreRow>>> prelimStageRows) throws IOException {
    // The writer is closed in the finally block even when building or writing fails, while flush
    // runs only when writing succeeded.
    Writer w = new OutputStreamWriter(new FileOutputStream(outputFile), "utf-8");
    try {
      LinkedHashMap<String, ArrayList<ScoreRow>> divisionRows = new LinkedHashMap<>();
      LinkedHashMap<String, ArrayList<ScoreRow>> dqRows = new LinkedHashMap<>();
      buildRows(match, divisionRows, dqRows, prelimStageRows, splitStage, isSpecial(divTitle) ? availableNames : null, divTitle, includeBombs, null);
      writeReportHtml(w, match, scored, splitStage, divTitle, appIconPathPreliminary, divisionRows, dqRows, includeBombs, versionText, timestamp);
      w.flush();
    } finally {
      IoUtils.closeQuietly(w);
    }
  }

  /**
   * Writes a complete HTML page around one table whose body depends on splitStage and divTitle.
   * The rows must already be built and ranked, because this method and its helpers only read the
   * two maps.
   */
  public static void writeReportHtml(Writer w, Match match, boolean scored, int splitStage,
                                     String divTitle,
                                     String appIconPathPreliminary,
                                     LinkedHashMap<String, ArrayList<ScoreRow>> divisionRows,
                                     LinkedHashMap<String, ArrayList<ScoreRow>> dqRows,
                                     boolean includeBombs, String versionText, String timestamp) throws IOException {
    boolean isSpecial = isSpecial(divTitle);
    String matchTitle = match.name;
    String matchDate = "";
    // A stage index must be valid for getStages(), since the stage name is looked up for the title
    // before anything is written.
    if (splitStage > -1) {
      Stage stage = match.getStages().get(splitStage);
      matchTitle = match.name + " - " + stage.name;
      if (stage.customNameEnabled && stage.customName != null && !stage.customName.equals(""))
        matchTitle += " (" + stage.customName + ")";
    }
    String divPrefix = "";
    // Only the class (-2), category (-3) and team (-5) codes add a heading prefix. Whole-match and
    // stage reports have none, and for the Combined and Review titles the prefix leaves out the
    // title.
    if (splitStage == -2)
      divPrefix = isSpecial ? "Class Leaders: "
              : "Class Leaders - " + StringUtils.escapeHtml(divTitle) + ": ";
    else if (splitStage == -3)
      divPrefix = isSpecial ? "Category Leaders: "
              : "Category Leaders - " + StringUtils.escapeHtml(divTitle) + ": ";
    else if (splitStage == -5)
      divPrefix = "Team Results ";
    if (match.date != null)
      matchDate = match.date;
    w.write(String.format("<!DOCTYPE html>\n"
            + "<html>\n"
            + "<head>\n"
            + "<meta charset=\"utf-8\"/>\n"
            + "<style type=\"text/css\">\n"
            + "  h4 {text-align:left; margin-left:auto; margin-right:auto;}\n"
            + "  h3 {text-align:left; margin-left:auto; margin-right:auto;}\n"
            + "  th {text-align:left; padding-right:10px; padding-left:10px;}\n"
            + "  td {text-align:left; padding-right:10px; padding-left:10px;}\n"
            + "  .score_cell {text-align:right; white-space:nowrap;}\n"
            + "  .nobr {white-space:nowrap;}\n"
            + "  .division_head {border:none;}\n"
            + "</style>\n"
            + "<title>%s : %s</title>\n"
            + "</head>\n"
            + "<body>\n"
            + "<h3>%s - %s</h3>\n", StringUtils.escapeHtml(matchTitle), matchDate, StringUtils.escapeHtml(matchTitle), divPrefix + matchDate));

    w.write("<table cellspacing=\"0\">");

    // The Review title ignores scored and hands every Combined row to writeReview. The image row
    // appears only when an icon path is given.
    if ("Review".equals(divTitle)) {
      if (appIconPathPreliminary != null) {
        final int col_span = 6;
        w.write(String.format("<tr><td colspan=\"%s\"><img "
                + "width=\"350\" src=\"%s\"/></td></tr>\n", col_span, appIconPathPreliminary));

      }
      writeReview(w, match, splitStage, divisionRows, dqRows, divTitle);

    } else if (splitStage == -2) {
      // Class and category reports try one table per name in the match's lists, and writeGroup
      // writes nothing for a name with no rows.
      for (String className : match.classes)
        writeGroup(w, match, splitStage, divisionRows, dqRows, className, includeBombs);

    } else if (splitStage == -3) {
      for (String categoryName : match.categories)
        writeGroup(w, match, splitStage, divisionRows, dqRows, categoryName, includeBombs);

    } else if (splitStage == -5) {
      // For team reports, a Combined or Review title writes the Combined teams. Otherwise scored
      // writes only divTitle's teams, and unscored writes every division in getNames order.
      if (isSpecial) {
        writeTeams(w, match, "Combined", divisionRows, dqRows, includeBombs);
      } else if (scored) {
        writeTeams(w, match, divTitle, divisionRows, dqRows, includeBombs);
      } else {
        for (String teamName : match.getNames(false))
          writeTeams(w, match, teamName, divisionRows, dqRows, includeBombs);
      }

    } else {
      // The image row is used only for stage reports, so whole-match reports (-1) never show it.
      if (splitStage != -1) {
        if (appIconPathPreliminary != null) {
          final int col_span = 6;
          w.write(String.format("<tr><td colspan=\"%s\"><img "
                  + "width=\"350\" src=\"%s\"/></td></tr>\n", col_span, appIconPathPreliminary));
        }
      }
      // Uses the same three-way choice as the team branch, but with writeGroup tables.
      if (isSpecial)
        writeGroup(w, match, splitStage, divisionRows, dqRows, "Combined", includeBombs);
      else if (scored)
        writeGroup(w, match, splitStage, divisionRows, dqRows, divTitle, includeBombs);
      else {
        for (String divisionName : match.getNames(false))
          writeGroup(w, match, splitStage, divisionRows, dqRows, divisionName, includeBombs);
      }
    }

    w.write("</table>\n");

    // The placeholders are filled with String.replace, which throws on a null replacement, so
    // versionText and timestamp must be non-null.
    String footerText = ("<div style=\"text-align:left;\"><br>Generated by __VERSION__ at __TIME__</div>\n"
            + "</body></html>")
            .replace("__VERSION__", versionText)
            .replace("__TIME__", timestamp);
    w.write(footerText);

  }

  /**
   * Writes the bold caption row above a table. The Review title gets a fixed caption, and class
   * and category reports show the title. Other reports show "Combined" or the divisionName
   * argument, which writeGroup takes from the first row's shooter name. The " (High Available)"
   * suffix needs scored true and splitStage -1 or lower, and writeGroup passes includeBombs as
   * scored.
   */
  public static void writeGroupHeader(Writer w, Match match, int splitStage, String divisionName, String title, boolean scored) throws IOException {
    String scoreType = scored && splitStage <= -1 ? " (High Available)" : "";
    boolean isSpecial = "Review".equals(title);
    String stageTypeTitle = "Stage";
    if (isSpecial)
      w.write(String.format("<tr><td class=\"division_head\" colspan=\"%s\">"
                      + "<br><b>" + "%s Results" + " - %s</b></td></tr>\n",
              7, stageTypeTitle, "Review"));

    else if (splitStage == -2)
      w.write(String.format("<tr><td class=\"division_head\" colspan=\"%s\">"
                      + "<br><b>" + "%s Results" + " - %s</b></td></tr>\n",
              6, "Match", StringUtils.escapeHtml(title) + scoreType));

    else if (splitStage == -3)
      w.write(String.format("<tr><td class=\"division_head\" colspan=\"%s\">"
                      + "<br><b>" + "%s Results" + " - %s</b></td></tr>\n",
              6, "Match", StringUtils.escapeHtml(title) + scoreType));

    else
      w.write(String.format("<tr><td class=\"division_head\" colspan=\"%s\">"
                      + "<br><b>" + "%s Results" + " - %s</b></td></tr>\n",
              6, splitStage == -1 ? "Match" : stageTypeTitle,
              (title == null || "Combined".equals(title) ? "Combined" : StringUtils.escapeHtml(divisionName)) + scoreType));
  }

  /**
   * Writes the caption, column headings, ranked rows and DQ rows for one table name. Nothing is
   * written when both lists are missing or empty. The headings chosen here must line up with the
   * cells the row writers emit, and those writers repeat the same score-type and match-type tests.
   */
  public static void writeGroup(Writer w, Match match, int splitStage, LinkedHashMap<String, ArrayList<ScoreRow>> divisionRows, LinkedHashMap<String, ArrayList<ScoreRow>> dqRows, String name, boolean includeBombs) throws IOException {
    ArrayList<ScoreRow> dqList = dqRows.get(name);
    ArrayList<ScoreRow> rows = divisionRows.get(name);
    if ((rows != null && !rows.isEmpty()) || (dqList != null && !dqList.isEmpty())) {
      writeGroupHeader(w, match, splitStage, firstDivisionName(match, rows, dqList), name, includeBombs);

      boolean isIPSC = Match.MatchType.matchesFormat("ipsc", match.name, match.nameFormat);
      boolean isUSPSA = match.type == Match.MatchType.USPSA_Pistol;
      // The Region column appears only in USPSA pistol matches where at least one shooter matches
      // Shooter.hasLocation.
      boolean hasLocationData = isUSPSA && Shooter.hasLocation.anyMatches(match.shooters, null, null);

      {
        w.write("<tr><th>Place</th><th>Name</th><th>No.</th><th>Class</th><th>Div</th>");
        // For stage reports, the score columns follow the stage score type; any type not listed
        // falls through to the hit-factor columns.
        if (splitStage > -1) {
          Stage stage = match.getStages().get(splitStage);
          Stage.ScoreType scoreType = stage.scoreType;

          if (scoreType == Stage.ScoreType.ScoreType_TimePlus)
            w.write("<th>Raw Time</th><th>Pen</th><th>Bon</th><th>Time</th>"
                    + "<th>Stage Pts</th><th>Stage %</th>");

          else if (scoreType == Stage.ScoreType.ScoreType_RawPoints)
            w.write("<th>Points</th><th>Stage Pts</th><th>Stage %</th>");

          else if (scoreType == Stage.ScoreType.ScoreType_PrsPrecisionRifle
                  || scoreType == Stage.ScoreType.ScoreType_PrsShotsLimited
                  || scoreType == Stage.ScoreType.ScoreType_ProAm
                  || scoreType == Stage.ScoreType.ScoreType_NraAction) {
            // A Time column is added only for stages that count targets, either in PRS matches or
            // in NRA matches with fixedTime above 0. writePointsStageRow and writeDqRows apply the
            // same test so that the cells match.
            if (stage.countsTargets
                    && (match.type == Match.MatchType.PRS
                    || match.type == Match.MatchType.NRA && stage.fixedTime > 0))
              w.write("<th>Time</th>");
            // NRA action stages get one column per name from collectPenaltyNames, in its iteration
            // order, which is the order the row writers also use.
            if (scoreType == Stage.ScoreType.ScoreType_NraAction) {
              for (String penaltyName : stage.collectPenaltyNames())
                w.write("<th>" + penaltyName + "</th>");
            }
            w.write("<th>Stage Pts</th><th>Stage %</th>");

          } else if (scoreType == Stage.ScoreType.ScoreType_Chrono) {
            w.write("<th>PF</th><th>Value</th><th>DDiv</th>"
                    + "<th>DPF</th><th>Category</th><th>Gear</th><th>Notes</th>");

          } else {
            w.write("<th>PF</th><th>Points</th><th>Pen</th><th>Time</th>"
                    + "<th>Hit Factor</th><th>Stage Pts</th><th>Stage %</th>");
          }

        } else {
          // Whole-match headings add PF for USPSA. A Category column is added unless this is a
          // category report or the match has no categories. PRS matches get a Time column and
          // ProAm matches a Tiebreaker column before the points and percent columns.
          if (isUSPSA)
            w.write("<th>PF</th>");
          if (splitStage != -3 && !match.categories.isEmpty())
            w.write("<th>Category</th>");
          if (match.type == Match.MatchType.PRS)
            w.write("<th>Time</th>");
          else if (match.type == Match.MatchType.PROAM)
            w.write("<th>Tiebreaker</th>");
          w.write("<th>Match Pts</th><th>Match %</th>");
          if (hasLocationData)
            w.write("<th>Region</th>");
        }
      }
      w.write("</tr>\n");

      if (rows != null && !rows.isEmpty())
        writeRows(w, match, splitStage, rows, isIPSC, includeBombs, hasLocationData);

      // DQ rows are numbered after the ranked rows, so the first one gets rows.size() + 1.
      if (dqList != null && !dqList.isEmpty())
        writeDqRows(w, match, splitStage, dqList, rows.size(), isIPSC, hasLocationData);
    }
  }

  /**
   * Writes country and state joined by a dash, or whichever of them is not blank; if both are
   * blank the cell is empty.
   */
  public static void writeRegionCell(Writer w, Shooter shooter) throws IOException {
    w.write("<td class=\"nobr\">");
    boolean hasCountry = !StringUtils.isBlank(shooter.country);
    if (hasCountry)
      w.write(StringUtils.escapeHtml(shooter.country));
    if (!StringUtils.isBlank(shooter.state)) {
      if (hasCountry)
        w.write("-");
      w.write(StringUtils.escapeHtml(shooter.state));
    }
    w.write("</td>");
  }

  /**
   * Stage tables choose a row writer by the stage score type. Whole-match tables use
   * writePointsMatchRow for PRS, ProAm and NRA matches and writeMatchRow for all other types. Each
   * row is built in a StringWriter and copied out with one write, and row colors alternate
   * starting with the first color.
   */
  public static void writeRows(Writer w, Match match, int splitStage, ArrayList<ScoreRow> rows, boolean isIPSC, boolean includeBombs, boolean hasLocationData) throws IOException {
    boolean dark = true;
    String color;
    int place;
    String placeString;
    if (splitStage > -1) {
      Stage stage = match.getStages().get(splitStage);
      Stage.ScoreType scoreType = stage.scoreType;
      LinkedHashSet<String> penaltyNames = stage.collectPenaltyNames();

      for (int i = 0; i < rows.size(); i++) {
        ScoreRow row = rows.get(i);
        Shooter shooter = row.shooter;
        color = dark ? "#E8E8E8" : "#FFFFFF";
        dark = !dark;
        place = shooter.sortOrder;
        // The stage place comes from shooter.sortOrder, and a value of -1 or 0 shows as an empty
        // string. Only writeTimePlusRow and writeHitFactorRow print it.
        placeString = (place == -1 || place == 0) ? "" : Integer.toString(place);

        StringWriter htmlRow = new StringWriter();
        if (scoreType == Stage.ScoreType.ScoreType_TimePlus)
          writeTimePlusRow(htmlRow, match, i, row, shooter, color, placeString);
        else if (scoreType == Stage.ScoreType.ScoreType_Chrono)
          writeChronoRow(htmlRow, match, i, row.result, shooter, color);
        else if (scoreType == Stage.ScoreType.ScoreType_PrsPrecisionRifle
                || scoreType == Stage.ScoreType.ScoreType_PrsShotsLimited
                || scoreType == Stage.ScoreType.ScoreType_RawPoints
                || scoreType == Stage.ScoreType.ScoreType_ProAm
                || scoreType == Stage.ScoreType.ScoreType_NraAction)
          writePointsStageRow(htmlRow, match, i, stage, row, shooter, color, placeString, penaltyNames);
        else
          writeHitFactorRow(htmlRow, match, i, row, shooter, color, placeString);
        w.write(htmlRow.toString());
        // Each stage row is flushed as soon as it is written, so a long table reaches the output
        // row by row.
        w.flush();
      }

    } else {
      for (int i = 0; i < rows.size(); i++) {
        ScoreRow row = rows.get(i);
        Shooter shooter = row.shooter;
        color = dark ? "#E8E8E8" : "#FFFFFF";
        dark = !dark;

        StringWriter htmlRow = new StringWriter();
        if (match.type == Match.MatchType.PRS || match.type == Match.MatchType.PROAM || match.type == Match.MatchType.NRA) {
          writePointsMatchRow(htmlRow, match, splitStage, i, row, shooter, color);
        } else {
          writeMatchRow(htmlRow, match, splitStage, i, row, shooter, color, includeBombs, hasLocationData);
        }
        w.write(htmlRow.toString());
      }
    }
  }

  /**
   * Writes a chrono stage row: position, label, member id, class, initials of the name field and
   * division, then the result's describeScores text. Declared name and division are shown only
   * when they differ from the current ones, followed by categories, gear and notes. A null result
   * leaves the score cell empty and shows the default gear.
   */
  public static void writeChronoRow(Writer w, Match match, int rank, StageResult result, Shooter shooter, String color) throws IOException {
    final String TEMPLATE =
            "<tr bgcolor=\"%s\">"
                    + "<td>%s</td>"
                    + "<td>%s</td>"
                    + "<td>%s</td>"
                    + "<td>%s</td>"
                    + "<td>%s</td>"
                    + "<td class=\"nobr\">%s</td>"
                    + "<td class=\"score_cell\">%s</td>"
                    + "<td>%s</td>"
                    + "<td>%s</td>"
                    + "<td>%s</td>"
                    + "<td>%s</td>"
                    + "<td>%s</td>"
                    + "</tr>\n";

    w.write(String.format(TEMPLATE,
            color,
            Integer.toString(rank + 1),
            shooter.buildLabel(match.type, match.nameFormat),
            shooter.memberId != null ? StringUtils.escapeHtml(shooter.memberId) : "",
            shooter.classification == null ? "" : StringUtils.escapeHtml(shooter.classification),
            StringUtils.toCamelInitials(shooter.name),
            shooter.division == null ? "" : shooter.division.displayName,

            result != null ? result.describeScores(match, shooter) : "",

            formatDeclaredDivisionName(shooter),
            formatDeclaredDivision(shooter),
            formatCategories(shooter.categories),
            StringUtils.escapeHtml(gearText(result)),
            StringUtils.escapeHtml(notesText(result, match))
    ));
  }

  /**
   * Writes all DQ rows into one buffer and copies it out at the end. i is the number of ranked
   * rows already written, and it sets both the first number (i + 1) and the first color. With 5
   * ranked rows, the first DQ row is numbered 6 and gets the color the sixth ranked row would have
   * had.
   */
  public static void writeDqRows(Writer w, Match match, int splitStage, ArrayList<ScoreRow> rows, int i, boolean isIPSC, boolean hasLocationData) throws IOException {
    StringWriter htmlRow = new StringWriter();
    boolean dark = i % 2 == 0;

    Stage stage = splitStage > -1 ? match.getStages().get(splitStage) : null;
    Stage.ScoreType scoreType = stage != null ? stage.scoreType : null;
    LinkedHashSet<String> penaltyNames = stage == null ? new LinkedHashSet<String>() : stage.collectPenaltyNames();

    for (int j = 0; j < rows.size(); j++) {
      ScoreRow row = rows.get(j);
      Shooter shooter = row.shooter;
      String color = dark ? "bgcolor=\"#E8E8E8\"" : "bgcolor=\"#FFFFFF\"";
      dark = !dark;

      htmlRow.write("<tr ");
      htmlRow.write(color);
      htmlRow.write(">");
      htmlRow.write("<td>");
      htmlRow.write(Integer.toString(i + j + 1));
      htmlRow.write("</td>");
      htmlRow.write("<td class=\"nobr\">(DQ) ");
      htmlRow.write(shooter.buildLabel(match.type, match.nameFormat));
      htmlRow.write("</td>");
      htmlRow.write("<td>");
      htmlRow.write(StringUtils.isBlank(shooter.memberId) ? "" : StringUtils.escapeHtml(shooter.memberId));
      htmlRow.write("</td>");
      htmlRow.write("<td>");
      htmlRow.write(StringUtils.isBlank(shooter.classification) ? "" : StringUtils.escapeHtml(shooter.classification));
      htmlRow.write("</td>");
      htmlRow.write("<td>");
      htmlRow.write(StringUtils.toCamelInitials(shooter.name));
      htmlRow.write("</td>");

      // The Div cell is written only for USPSA pistol matches.
      if (match.type == Match.MatchType.USPSA_Pistol) {
        htmlRow.write("<td>");
        htmlRow.write(shooter.division != null ? shooter.division.displayName : "");
        htmlRow.write("</td>");
      }

      // Stage reports get empty cells for the stage type's score columns, so the shooter columns
      // stay under their headings. The branches follow the heading choices in writeGroup.
      if (splitStage > -1) {
        if (scoreType == Stage.ScoreType.ScoreType_Chrono) {
          htmlRow.write("<td></td>");
          htmlRow.write("<td></td>");
          htmlRow.write("<td></td>");
          htmlRow.write("<td></td>");
          htmlRow.write("<td></td>");
        } else {
          if (scoreType == Stage.ScoreType.ScoreType_TimePlus) {
            htmlRow.write("<td></td>"); // raw time
            htmlRow.write("<td></td>"); // pen
            htmlRow.write("<td></td>");
            htmlRow.write("<td></td>");
          } else if (scoreType == Stage.ScoreType.ScoreType_RawPoints) {
            htmlRow.write("<td></td>");
          } else if (scoreType == Stage.ScoreType.ScoreType_PrsPrecisionRifle
                  || scoreType == Stage.ScoreType.ScoreType_PrsShotsLimited
                  || scoreType == Stage.ScoreType.ScoreType_ProAm
                  || scoreType == Stage.ScoreType.ScoreType_NraAction) {
            if (stage.countsTargets
                    && (match.type == Match.MatchType.PRS
                    || match.type == Match.MatchType.NRA && stage.fixedTime > 0))
              htmlRow.write("<td></td>");
            if (scoreType == Stage.ScoreType.ScoreType_NraAction) {
              for (int k = 0; k < penaltyNames.size(); k++)
                htmlRow.write("<td></td>");
            }

          } else {
            htmlRow.write("<td></td>");
            htmlRow.write("<td></td>");
            htmlRow.write("<td></td>");
            htmlRow.write("<td></td>");
          }
          htmlRow.write("<td></td>"); // stage points
          htmlRow.write("<td></td>"); // stage percent
        }

      } else {
        // Whole-match DQ rows show the categories when the heading has a Category column, then
        // empty points and percent cells, and the region when that column exists.
        if (splitStage != -3 && !match.categories.isEmpty()) {
          htmlRow.write("<td>");
          writeCategories(htmlRow, shooter.categories);
          htmlRow.write("</td>");
        }
        if (match.type == Match.MatchType.PRS)
          htmlRow.write("<td></td>"); // time
        htmlRow.write("<td></td>");
        htmlRow.write("<td></td>");
        if (hasLocationData)
          writeRegionCell(htmlRow, shooter);
      }
      htmlRow.write("</tr>\n");
    }
    w.write(htmlRow.toString());
  }

  /**
   * Whole-match row for PRS, ProAm and NRA. Time is shown for PRS and ProAm, and NRA rows show a
   * positive hit count in parentheses before the score. Each number goes to writeFixedDecimal
   * scaled by 100 with 2 decimals.
   */
  public static void writePointsMatchRow(Writer w, Match match, int splitStage, int i, ScoreRow thisRow, Shooter shooter, String color) throws IOException {
    {
      w.write("<tr bgcolor=\"");
      w.write(color);
      w.write("\">");
      w.write("<td>");
      w.write(Integer.toString(i + 1));
      w.write("</td>");
      w.write("<td class=\"nobr\">");
      w.write(shooter.buildLabel(match.type, match.nameFormat));
      w.write("</td>");
      w.write("<td>");
      w.write(StringUtils.isBlank(shooter.memberId) ? "" : StringUtils.escapeHtml(shooter.memberId));
      w.write("</td>");
      w.write("<td>");
      w.write(StringUtils.isBlank(shooter.classification) ? "" : StringUtils.escapeHtml(shooter.classification));
      w.write("</td>");
      w.write("<td>");
      w.write(StringUtils.toCamelInitials(shooter.name));
      w.write("</td>");
      if (splitStage != -3 && !match.categories.isEmpty()) {
        w.write("<td>");
        writeCategories(w, shooter.categories);
        w.write("</td>");
      }
      if (match.type == Match.MatchType.PRS || match.type == Match.MatchType.PROAM) {
        w.write("<td class=\"score_cell\">");
        NumberFormatter.writeFixedDecimal(w, thisRow.time * 100, 2);
        w.write("</td>");
      }
      w.write("<td class=\"score_cell\">");
      if (match.type == Match.MatchType.NRA && thisRow.hits > 0) {
        w.write("(" + Integer.toString((int) thisRow.hits) + ") &nbsp;");
      }
      NumberFormatter.writeFixedDecimal(w, thisRow.score * 100, 2);
      w.write("</td>");
      w.write("<td class=\"score_cell\">");
      NumberFormatter.writeFixedDecimal(w, thisRow.percent * 100, 2);
      w.write("%"
      );
      w.write("</td></tr>\n");
    }
  }

  /**
   * Writes the formatCategories text; a null or empty set writes nothing.
   */
  public static void writeCategories(Writer w, LinkedHashSet<String> categores) throws IOException {
    if (categores != null && !categores.isEmpty())
      w.append(formatCategories(categores));
  }

  /**
   * Standard whole-match row. With includeBombs, the score cell shows score plus adjustedPoints
   * followed by the plain score in parentheses; without it, only the score is shown. Score and
   * percent are passed to writeFixedDecimal scaled by 10000 with 4 decimals.
   */
  public static void writeMatchRow(Writer w, Match match, int splitStage, int i, ScoreRow thisRow, Shooter shooter, String color, boolean includeBombs, boolean hasLocationData) throws IOException {
    w.write("<tr bgcolor=\"");
    w.write(color);
    w.write("\">");
    w.write("<td>");
    w.write(Integer.toString(i + 1));
    w.write("</td>");
    w.write("<td class=\"nobr\">");
    w.write(shooter.buildLabel(match.type, match.nameFormat));
    w.write("</td>");
    w.write("<td>");
    w.write(StringUtils.isBlank(shooter.memberId) ? "" : StringUtils.escapeHtml(shooter.memberId));
    w.write("</td>");
    w.write("<td>");
    w.write(StringUtils.isBlank(shooter.classification) ? "" : StringUtils.escapeHtml(shooter.classification));
    w.write("</td>");
    w.write("<td>");
    w.write(StringUtils.toCamelInitials(shooter.name));
    w.write("</td>");
    if (match.type == Match.MatchType.USPSA_Pistol) {
      w.write("<td>");
      w.write(shooter.division != null ? shooter.division.displayName : "");
      w.write("</td>");
    }
    if (splitStage != -3 && !match.categories.isEmpty()) {
      w.write("<td>");
      writeCategories(w, shooter.categories);
      w.write("</td>");
    }
    double scoreVal = thisRow.score;
    // e.g. score 480.5 with adjustedPoints 20 shows 500.5 followed by 480.5 in parentheses.
    if (includeBombs)
      scoreVal += thisRow.adjustedPoints;

    w.write("<td class=\"score_cell\">");
    NumberFormatter.writeFixedDecimal(w, scoreVal * 10000, 4);
    if (includeBombs) {
      w.write(" (");
      NumberFormatter.writeFixedDecimal(w, thisRow.score * 10000, 4);
      w.write(")");
    }
    w.write("</td>");

    w.write("<td class=\"score_cell\">");
    NumberFormatter.writeFixedDecimal(w, thisRow.percent * 10000, 4);
    w.write("%"
    );
    w.write("</td>");

    if (hasLocationData)
      writeRegionCell(w, shooter);

    w.write("</tr>\n");
  }

  /**
   * Orders teams for "available" reports. Teams are sorted by sumAvailableScores over their first
   * num qualifying members, highest first, and ties go by group name.
   */
  public static final class TotalComparator implements Comparator<ArrayList<ScoreRow>> {
    public final int num;

    public TotalComparator(int num) {
      this.num = num;
    }

    @Override
    public int compare(ArrayList<ScoreRow> lhs, ArrayList<ScoreRow> rhs) {
      double leftTotal = sumAvailableScores(lhs, num);
      double rightTotal = sumAvailableScores(rhs, num);
      int r0 = ReportWriter.compareDoubles(rightTotal, leftTotal);
      return r0 == 0 ? BY_TEAM_NAME.compare(lhs, rhs) : r0;
    }
  }

  /**
   * Orders teams by sumScores over the first num members, highest first, then by group name.
   */
  public static final class PointsComparator implements Comparator<ArrayList<ScoreRow>> {
    public final int num;

    public PointsComparator(int num) {
      this.num = num;
    }

    @Override
    public int compare(ArrayList<ScoreRow> lhs, ArrayList<ScoreRow> rhs) {
      double leftTotal = sumScores(lhs, num);
      double rightTotal = sumScores(rhs, num);
      int r0 = ReportWriter.compareDoubles(rightTotal, leftTotal);
      return r0 == 0 ? BY_TEAM_NAME.compare(lhs, rhs) : r0;
    }
  }

  /**
   * NRA team ordering: the same score total as PointsComparator, then the larger sum of truncated
   * hits over the first num members, then group name.
   */
  public static final class HitsComparator implements Comparator<ArrayList<ScoreRow>> {
    public final int num;

    public HitsComparator(int num) {
      this.num = num;
    }

    @Override
    public int compare(ArrayList<ScoreRow> lhs, ArrayList<ScoreRow> rhs) {
      double leftTotal = sumScores(lhs, num);
      double rightTotal = sumScores(rhs, num);
      int r0 = ReportWriter.compareDoubles(rightTotal, leftTotal);
      if (r0 != 0)
        return r0;

      int leftHits = sumHits(lhs, num);
      int rightHits = sumHits(rhs, num);
      int r1 = Integer.compare(rightHits, leftHits);

      return r1 == 0 ? BY_TEAM_NAME.compare(lhs, rhs) : r1;
    }
  }

  /**
   * PRS team ordering: the higher summed score wins, then the lower summed time, where each DQ
   * member adds 999.
   */
  public static final class PointsHitComparator implements Comparator<ArrayList<ScoreRow>> {
    public final int num;

    public PointsHitComparator(int num) {
      this.num = num;
    }

    @Override
    public int compare(ArrayList<ScoreRow> lhs, ArrayList<ScoreRow> rhs) {
      int r0 = ReportWriter.compareDoubles(sumScores(rhs, num), sumScores(lhs, num));
      if (r0 != 0)
        return r0;

      // lowest combined time wins
      r0 = ReportWriter.compareDoubles(sumTimes(lhs, num), sumTimes(rhs, num));

      return r0 == 0 ? BY_TEAM_NAME.compare(lhs, rhs) : r0;
    }
  }

  /**
   * A mutable result line for one shooter. For one stage it holds that stage's hitFactor, time,
   * points and percent. In computeMatchRows it also serves as the match total, where score, hits,
   * time and pointSum accumulate over stages. Rows are copied, not shared, whenever two tables
   * need separate numbers.
   */
  public static class ScoreRow {
    final public Shooter shooter;

    public StageResult result = null;
    public double hitFactor = 0, score = 0, percent = 0;
    public double percentSum;
    public int count;

    public int rawPoints = 0;
    public double penalty = 0;
    public double hits = 0;
    public double time = 0;
    public int status = 0;
    public double maxValue;
    public double totalTime = 0;

    public double pointSum;
    /**
     * Points charged for stages without a completed result. BY_PERCENT, sumAvailableScores,
     * writeTeamTable and writeMatchRow (with bombs) add it to score; computeMatchRows may scale it
     * down.
     */
    public int adjustedPoints;
    public double shortfall;
    /**
     * Set to true by the collectors. computeStageRows clears it on a stage copy that has no usable
     * scorecard, and computeMatchRows skips adding stage scores into a match row where it is
     * false.
     */
    public boolean counted = false;

    /**
     * In match rows, this adds shortfallPenalty for each scored stage (three stages worth 100 give
     * 300), and isQualified divides by it.
     */
    public int stageCount;
    public int extra;
    public int stagesCounted;

    /**
     * Copies every field; the shooter and result references point to the same objects as in src.
     */
    public ScoreRow(ScoreRow src) {
      this.shooter = src.shooter;
      this.result = src.result;
      this.hitFactor = src.hitFactor;
      this.score = src.score;
      this.percent = src.percent;

      this.rawPoints = src.rawPoints;
      this.penalty = src.penalty;
      this.hits = src.hits;
      this.time = src.time;
      this.status = src.status;
      this.totalTime = src.totalTime;
      this.counted = src.counted;
      this.maxValue = src.maxValue;

      this.percentSum = src.percentSum;
      this.count = src.count;

      this.pointSum = src.pointSum;
      this.adjustedPoints = src.adjustedPoints;
      this.shortfall = src.shortfall;

      this.stageCount = src.stageCount;
      this.extra = src.extra;
      this.stagesCounted = src.stagesCounted;
    }

    public ScoreRow(Shooter s) {
      shooter = s;
    }

    /**
     * A score above 300 always qualifies. Otherwise score / stageCount must reach .25, so 90 of
     * 300 (0.3) qualifies and 60 of 300 (0.2) does not.
     */
    public boolean isQualified() {
      if (score > 300)
        return true;
      return score / stageCount >= .25;
    }

  }

  /**
   * Row for raw-points, PRS, ProAm and NRA action stages. Raw points appear only for raw-points
   * stages, and the time cell follows the same test as the heading. Score and percent are printed
   * with formatTwoDecimals.
   */
  public static void writePointsStageRow(Writer w, Match match, int i, Stage stage, ScoreRow thisRow, Shooter shooter, String color, String place, LinkedHashSet<String> penaltyNames) throws IOException {
    w.write("<tr bgcolor=\"");
    w.write(color);
    w.write("\">");
    w.write("<td>");
    w.write(Integer.toString(i + 1));
    w.write("</td>");
    w.write("<td class=\"nobr\">");
    w.write(shooter.buildLabel(match.type, match.nameFormat));
    w.write("</td>");
    w.write("<td>");
    w.write(StringUtils.isBlank(shooter.memberId) ? "" : StringUtils.escapeHtml(shooter.memberId));
    w.write("</td>");
    w.write("<td>");
    w.write(StringUtils.isBlank(shooter.classification) ? "" : StringUtils.escapeHtml(shooter.classification));
    w.write("</td>");
    w.write("<td>");
    w.write(StringUtils.toCamelInitials(shooter.name));
    w.write("</td>");
    if (stage.scoreType == Stage.ScoreType.ScoreType_RawPoints) {
      w.write("<td class=\"score_cell\">");
      w.write(Integer.toString(thisRow.rawPoints));
      w.write("</td>");
    }

    if (stage.countsTargets
            && (match.type == Match.MatchType.PRS
            || match.type == Match.MatchType.NRA && stage.fixedTime > 0)) {
      w.write("<td class=\"score_cell\">");
      NumberFormatter.writeFixedDecimal(w, thisRow.time * 100, 2);
      w.write("</td>");
    }

    // NRA penalty cells come from the result's own score rows, indexed by label; a row without a
    // result looks them up in entryLookup. A node that is missing or not visible leaves its cell
    // empty, so the column count stays the same.
    if (stage.scoreType == Stage.ScoreType.ScoreType_NraAction && !penaltyNames.isEmpty()) {
      StageResult s = thisRow.result;
      Map<String, ResultNode> resultMap = s == null ? entryLookup :
              indexByLabel(s.buildScoreRows(match, stage, false, false));

      for (String penaltyName : penaltyNames) {
        w.write("<td class=\"score_cell\">");
        ResultNode node = resultMap.get(penaltyName);
        if (node != null && node.isVisible())
          w.write(node.getText());
        w.write("</td>");
      }
    }

    w.write("<td class=\"score_cell\">");
    w.write(NumberFormatter.formatTwoDecimals(thisRow.score));
    w.write("</td>");

    w.write("<td class=\"score_cell\">");
    w.write(NumberFormatter.formatTwoDecimals(thisRow.percent));
    w.write("%"
    );

    w.write("</td></tr>\n");
  }

  /**
   * Hit-factor stage row. The place string goes into the third column, followed by raw points,
   * penalty cast to an int, time, hit factor, stage points and stage percent, using the scaled
   * writer with 2 or 4 decimals.
   */
  public static void writeHitFactorRow(Writer w, Match match, int i, ScoreRow thisRow, Shooter shooter, String color, String place) throws IOException {
    w.write("<tr bgcolor=\"");
    w.write(color);
    w.write("\">");
    w.write("<td>");
    w.write(Integer.toString(i + 1));
    w.write("</td>");
    w.write("<td class=\"nobr\">");
    w.write(shooter.buildLabel(match.type, match.nameFormat));
    w.write("</td>");
    w.write("<td>");
    w.write(place);
    w.write("</td>");
    w.write("<td>");
    w.write(StringUtils.isBlank(shooter.classification) ? "" : StringUtils.escapeHtml(shooter.classification));
    w.write("</td>");
    w.write("<td>");
    w.write(StringUtils.toCamelInitials(shooter.name));
    w.write("</td>");

    if (match.type == Match.MatchType.USPSA_Pistol) {
      w.write("<td>");
      w.write((shooter.division == null ? "" : shooter.division.displayName));
      w.write("</td>");
    }

    w.write("<td class=\"score_cell\">");
    w.write(Integer.toString(thisRow.rawPoints));
    w.write("</td>");

    w.write("<td class=\"score_cell\">");
    w.write(Integer.toString((int) thisRow.penalty));
    w.write("</td>");

    w.write("<td class=\"score_cell\">");
    NumberFormatter.writeFixedDecimal(w, thisRow.time * 100, 2);
    w.write("</td>");
    w.write("<td class=\"score_cell\">");
    NumberFormatter.writeFixedDecimal(w, thisRow.hitFactor * 10000, 4);
    w.write("</td>");

    w.write("<td class=\"score_cell\">");
    NumberFormatter.writeFixedDecimal(w, thisRow.score * 10000, 4);
    w.write("</td>");

    w.write("<td class=\"score_cell\">");
    NumberFormatter.writeFixedDecimal(w, thisRow.percent * 100, 2);
    w.write("%"
    );
    w.write("</td>");
    w.write("</tr>\n");
  }

  public static void writeTimePlusRow(Writer w, Match match, int i, ScoreRow row, Shooter shooter, String color, String rank) throws IOException {
    // Locale.ENGLISH keeps a dot as the decimal separator whatever the default locale is.
    java.util.Locale locale = java.util.Locale.ENGLISH;

    // Counted rows show raw time, penalty, bonus (held in hits), total time, points and percent.
    // Uncounted rows show dashes in those four time cells but still show points and percent.
    if (row.counted) {
      w.write(String.format(locale, "<tr bgcolor=\"%s\">"
                      + "<td>%s</td>"
                      + "<td>%s</td>"
                      + "<td>%s</td>"
                      + "<td>%s</td>"
                      + "<td>%s</td>"
                      + "<td class=\"score_cell\">%.2f</td>"
                      + "<td class=\"score_cell\">%.2f</td>"
                      + "<td class=\"score_cell\">%.2f</td>"
                      + "<td class=\"score_cell\">%.2f</td>"
                      + "<td class=\"score_cell\">%.4f</td>"
                      + "<td class=\"score_cell\">%.2f%%</td>"
                      + "</tr>\n",
              color,
              Integer.toString(i + 1),
              shooter.buildLabel(match.type, match.nameFormat),
              rank,
              StringUtils.escapeHtml(shooter.classification),
              StringUtils.toCamelInitials(shooter.name),
              row.totalTime,
              row.penalty,
              row.hits,
              row.time,
              NumberFormatter.roundToFourDecimals(row.score),
              NumberFormatter.roundToTwoDecimals(row.percent)
      ));

    } else {
      w.write(String.format(locale, "<tr bgcolor=\"%s\">"
                      + "<td>%s</td>"
                      + "<td>%s</td>"
                      + "<td>%s</td>"
                      + "<td>%s</td>"
                      + "<td>%s</td>"
                      + "<td>-</td>"
                      + "<td>-</td>"
                      + "<td class=\"score_cell\">-</td>"
                      + "<td>-</td>"
                      + "<td class=\"score_cell\">%.4f</td>"
                      + "<td class=\"score_cell\">%.2f%%</td>"
                      + "</tr>\n",
              color,
              Integer.toString(i + 1),
              shooter.buildLabel(match.type, match.nameFormat),
              rank,
              StringUtils.escapeHtml(shooter.classification),
              StringUtils.toCamelInitials(shooter.name),
              NumberFormatter.roundToFourDecimals(row.score),
              NumberFormatter.roundToTwoDecimals(row.percent)
      ));
    }
  }

  /**
   * Chooses the archive writer by match type. Mixed and combined matches go to ResultsReport2 with
   * their sub-matches, Steel_Challenge and other special types go to their own writers, and every
   * other type uses writeArchiveSite here. Only writeArchiveSite receives briefingsOnly.
   */
  public static void writeArchive(OutputStream out, Match match, FileStore fileStore, ReportTask context, String clubId, String title, String notes, boolean briefingsOnly, String urlTemplate, String versionText, String timestamp) throws IOException {
    if (match.type == Match.MatchType.Mixed) {
      ResultsReport2.writeReportArchive(out,
              match, match.loadMixedMatches(fileStore),
              fileStore, context, title, clubId, notes, urlTemplate, versionText, timestamp);

    } else if (match.type == Match.MatchType.Combined) {
      ResultsReport2.writeReportArchive(out,
              match, match.getCombinedMatches(),
              fileStore, context, title, clubId, notes, urlTemplate, versionText, timestamp);

    } else if (match.type.special) {
      if (match.type == Match.MatchType.Steel_Challenge) {
        ResultsHtml.writeSummaryHtml(out, match,
                fileStore, context, clubId, title, notes, urlTemplate, versionText, timestamp);

      } else {
        ResultsReport.writeIndexHtml(out, match,
                fileStore, context, clubId, title, notes, urlTemplate, versionText, timestamp);
      }
    } else {
      writeArchiveSite(out, match, fileStore, context, clubId, title, notes, briefingsOnly, urlTemplate, versionText, timestamp);
    }
  }

  /**
   * Writes the per-stage scorecard sheet. Every Combined row is listed in name order, not score
   * order, with the hit counts from its scorecard. Nothing is written when Combined is missing or
   * empty.
   */
  public static void writeReview(Writer w, Match match,
                                 int splitStage,
                                 LinkedHashMap<String, ArrayList<ScoreRow>> divisionRows,
                                 LinkedHashMap<String, ArrayList<ScoreRow>> dqRows,
                                 String divTitle) throws IOException {
    ArrayList<ScoreRow> rows = divisionRows.get("Combined");
    if (rows == null || rows.isEmpty()) {
      return;
    }
    ArrayList<ScoreRow> sorted = new ArrayList<>(rows);
    Collections.sort(sorted, BY_NAME_THEN_MEMBER);
    // The B column is left out for IPSC-format matches, unless the chosen stage has scoring
    // disabled. The header and every row apply the same test, so the columns stay aligned.
    boolean isIPSC = Match.MatchType.matchesFormat("ipsc", match.name, match.nameFormat);
    if (splitStage > -1) {
      ArrayList<Stage> stages = match.getStages();
      Stage stage = stages.get(splitStage);
      if (!stage.scoringEnabled)
        isIPSC = false;
    }
    boolean isUSPSA = match.type == Match.MatchType.USPSA_Pistol;
    boolean hasLocationData = isUSPSA && Shooter.hasLocation.anyMatches(match.shooters, null, null);

    // scored is passed as false, so this caption never gets the High Available suffix.
    writeGroupHeader(w, match, splitStage, divTitle, divTitle, false);

    {
      w.write("<tr><th>Name</th><th>Member#</th><th>Squad</th><th>Class</th><th>Category</th><th>Div</th><th>PF</th><th>A</th>");
      if (!isIPSC)
        w.write("<th>B</th>");
      w.write("<th>C</th><th>D</th><th>M</th><th>NS</th>"
              + "<th>Proc</th><th>AP</th><th>Time</th><th>Hit Factor</th><th>TOD</th>");
      if (hasLocationData)
        w.write("<th>Region</th>");
    }
    w.write("</tr>\n");
    boolean dark = true;
    for (int i = 0; i < sorted.size(); i++) {
      ScoreRow row = sorted.get(i);
      Shooter shooter = row.shooter;
      boolean thisColor = !dark;
      dark = !dark;
      StageResult result = row.result;

      w.write("<tr bgcolor=\"");
      w.write(thisColor ? "#E8E8E8" : "#FFFFFF");
      w.write("\">");
      {
        w.write("<td class=\"nobr\">");
        w.write(shooter.buildLabel(match.type, match.nameFormat));
        w.write("</td>");
        {
          w.write("<td>");
          w.write(StringUtils.isBlank(shooter.memberId) ? "" : StringUtils.escapeHtml(shooter.memberId));
          w.write("</td>");
        }
        w.write("<td>");
        w.write(Integer.toString(shooter.squad));
        w.write("</td>");
        w.write("<td>");
        w.write(StringUtils.isBlank(shooter.classification) ? "" : StringUtils.escapeHtml(shooter.classification));
        w.write("</td>");
        w.write("<td>");
        writeCategories(w, shooter.categories);
        w.write("</td>");
        w.write("<td>");
        w.write(StringUtils.toCamelInitials(shooter.name));
        w.write("</td>");
        w.write("<td>");
        Division div = shooter.division;
        if (div == null)
          div = Division.INVALID;
        w.write(div.displayName);
        w.write("</td>");

        // No result, a disqualified result, or a completionState other than 1 fills every score
        // cell with a dash. The dash count depends on the same B-column test.
        if (result == null || result.disqualified || result.completionState != 1) {
          w.write("<td>-</td>");
          if (!isIPSC)
            w.write("<td>-</td>");
          w.write("<td>-</td>");
          w.write("<td>-</td>");
          w.write("<td>-</td>");
          w.write("<td>-</td>");
          w.write("<td>-</td>");
          w.write("<td>-</td>");
          w.write("<td>-</td>");
          w.write("<td>-</td>");
          w.write("<td>-</td>");
        } else {
          w.write("<td>");
          // A zero count is shown as a dash, not 0.
          w.write(result.hitsA == 0 ? "-" : Integer.toString(result.hitsA));
          w.write("</td>");
          if (!isIPSC) {
            w.write("<td>");
            w.write(result.hitsB == 0 ? "-" : Integer.toString(result.hitsB));
            w.write("</td>");
          }
          w.write("<td>");
          w.write(result.hitsC == 0 ? "-" : Integer.toString(result.hitsC));
          w.write("</td>");
          w.write("<td>");
          w.write(result.hitsD == 0 ? "-" : Integer.toString(result.hitsD));
          w.write("</td>");
          w.write("<td>");
          w.write(result.hitsM == 0 ? "-" : Integer.toString(result.hitsM));
          w.write("</td>");
          w.write("<td>");
          w.write(result.hitsNs == 0 ? "-" : Integer.toString(result.hitsNs));
          w.write("</td>");
          w.write("<td>");
          w.write(result.procedurals == 0 ? "-" : Integer.toString(result.procedurals));
          w.write("</td>");
          {
            w.write("<td>");
            // AP shows its value with a percent sign when apenPercent is set, and a dash when the
            // value is 0.
            String s = result.apenValue == 0 ? "-" :
                    Integer.toString(result.apenValue) +
                            (result.apenPercent ? "%" : "");
            w.write(s);
            w.write("</td>");
          }
          w.write("<td class=\"score_cell\">");
          NumberFormatter.writeFixedDecimal(w, row.time * 100, 2);
          w.write("</td>");
          w.write("<td class=\"score_cell\">");
          NumberFormatter.writeFixedDecimal(w, row.hitFactor * 10000, 4);
          w.write("</td>");
          {
            w.write("<td class=\"nobr\">");
            // The TOD cell shows the reformatted uid from its sixth character onward. SS and RS
            // markers follow when those fields exist, then the countCompleted value in bold when
            // it is above 0.
            String tod = "-";
            if (row.result != null) {
              if (!StringUtils.isBlank(row.result.uid))
                tod = StringUtils.reformatTimestamp(row.result.uid).substring(5);
              w.write(tod);

              if (row.result.getFieldValue("ss") != null)
                w.write(" SS");
              if (row.result.getFieldValue("rs") != null)
                w.write(" RS");

              int xc = row.result.countCompleted();
              if (xc > 0)
                w.write(" [<b>" + xc + "</b>]");
            }
            w.write("</td>");
          }
          {
            // The region cell is written only in the branch for complete results.
            if (hasLocationData)
              writeRegionCell(w, shooter);
          }
        }
      }
      w.write("</tr>\n");
    }
  }

  /**
   * Writes one team table. Teams are ordered first; each team's members are then sorted for
   * display and summing. The first teamLimit non-DQ members are starred, and each team's
   * percentage is taken against the first team's score. A null teamSize gives teamLimit 0.
   */
  public static void writeTeamTable(Writer w, Match match, String divisionName, String teamName,
                                    HashMap<String, ArrayList<ScoreRow>> teamRows, boolean isAvailable) throws IOException {
    int teamLimit = match.teamSize == null ? 0 : match.teamSize;

    boolean sortByTeamTime = match.type == Match.MatchType.PRS;
    boolean sortByTeamHit = match.type == Match.MatchType.NRA;

    ArrayList<ArrayList<ScoreRow>> listOfTeams = new ArrayList<>(teamRows.values());
    // isAvailable selects available totals (score plus adjustedPoints, qualifying members only).
    // Otherwise NRA matches add a hits tie-break, PRS matches a time tie-break, and all other
    // types use plain points.
    if (isAvailable)
      Collections.sort(listOfTeams, new TotalComparator(teamLimit));
    else if (sortByTeamHit)
      Collections.sort(listOfTeams, new HitsComparator(teamLimit));
    else if (sortByTeamTime)
      Collections.sort(listOfTeams, new PointsHitComparator(teamLimit));
    else
      Collections.sort(listOfTeams, new PointsComparator(teamLimit));

    if (StringUtils.isBlank(teamName)) {
      w.write(String.format("<tr><td class=\"division_head\" colspan=\"%s\">"
                      + "<br><b>" + "%s Results" + " - %s</b></td></tr>\n",
              5, "Team", StringUtils.escapeHtml(divisionName) + ((!isAvailable ? "" : " (Available)"))));

    } else {
      w.write(String.format("<tr><td class=\"division_head\" colspan=\"%s\">"
                      + "<br><b>" + "%s Results" + " - %s</b></td></tr>\n",
              5, "Team", StringUtils.escapeHtml(divisionName) + " " + StringUtils.escapeHtml(teamName) + (!isAvailable ? "" : " (Available)")));
    }

    int shooterColSpan = sortByTeamTime ? 3 : 2;
    w.write("<tr><th colspan=\"3\">Team</th><th colspan=\"" + shooterColSpan + "\">Competitor</th></tr>\n");
    if (sortByTeamTime)
      w.write("<tr><th>Place</th><th>Points</th><th>Name</th><th>Points</th><th>Time</th><th>Name</th></tr>\n");
    else
      w.write("<tr><th>Place</th><th>Points</th><th>Name</th><th>Points</th><th>Name</th></tr>\n");

    // first0Score is the top team's score, so a team with 1800 points against a top team with 2000
    // shows 90.00%.
    double first0Score = 0;
    for (int j = 0; j < listOfTeams.size(); j++) {
      ArrayList<ScoreRow> aTeam = listOfTeams.get(j);
      // Members are sorted before teamScore is computed, so the total takes the best members: with
      // teamLimit 3 and members scoring 90, 80, 70 and 60, sumScores gives 240.
      Collections.sort(aTeam, isAvailable ? BY_PERCENT : (sortByTeamTime ? BY_SCORE_THEN_TIME : BY_SCORE));

      ScoreRow first = aTeam.iterator().next();
      int teamSize = aTeam.size();
      double teamScore;
      if (isAvailable)
        teamScore = sumAvailableScores(aTeam, teamLimit);
      else
        teamScore = sumScores(aTeam, teamLimit);
      if (j == 0) {
        first0Score = teamScore;
      }
      int teamHits = 0;
      if (sortByTeamHit)
        teamHits = sumHits(aTeam, teamLimit);

      w.write("<tr valign=\"top\">"); // open row
      w.write("<td rowspan=\"" + teamSize + "\">" + (j + 1) + "</td>");
      w.write("<td rowspan=\"" + teamSize + "\" class=\"score_cell\">"
              + (teamHits == 0 ? "" : ("(" + teamHits + ") ")) + NumberFormatter.formatFourDecimals(teamScore) +
              "</td>");
      w.write("<td rowspan=\"" + teamSize + "\">" + StringUtils.escapeHtml(first.shooter.group) + "<br/>" +
              NumberFormatter.formatTwoDecimals((teamScore * 100 / first0Score)) + "%</td>");
      int i = 0;
      for (ScoreRow thisRow : aTeam) {
        if (i > 0)
          w.write("<tr>");

        double score;
        if (isAvailable)
          score = thisRow.score + thisRow.adjustedPoints;
        else
          score = thisRow.score;
        // Only the first teamLimit positions can be starred. A DQ member inside those positions
        // gets no star, and the next member is not starred in its place.
        boolean inTeam = i < teamLimit && !thisRow.shooter.disqualifiedFlag;
        int hits = 0;
        if (sortByTeamHit && thisRow.hits > 0)
          hits = (int) thisRow.hits;
        w.write("<td class=\"score_cell\" valign=\"top\">" +
                (inTeam ? "* " : "") +
                (hits > 0 ? "(" + hits + ") " : "") + String.format(java.util.Locale.ENGLISH, "%.4f", score) +
                "</td>");
        if (sortByTeamTime)
          w.write(String.format(java.util.Locale.ENGLISH, "<td class=\"score_cell\" valign=\"top\">%.2f</td>", thisRow.time));
        w.write("<td align=\"left\" valign=\"top\">");
        if (thisRow.shooter.disqualifiedFlag)
          w.write("(DQ) ");
        w.write(thisRow.shooter.buildLabel(match.type, match.nameFormat));

        // In the Combined table, the initials of the shooter's name field are added after the
        // label.
        if ("Combined".equals(divisionName))
          w.write(" (" + StringUtils.toCamelInitials(thisRow.shooter.name) + ")");

        // The last member of a team gets two line breaks, which separates one team from the next.
        if (i == aTeam.size() - 1)
          w.write("<br/><br/>");

        w.write("</td></tr>\n");
        i++;
      }
    }
  }

  /**
   * Collects the ranked and DQ rows of one table, groups them by team category, and writes one
   * team table per category in sorted key order. Nothing is written when no shooter has a team
   * group.
   */
  public static void writeTeams(Writer w, Match match, String divisionName,
                                LinkedHashMap<String, ArrayList<ScoreRow>> divisionRows,
                                LinkedHashMap<String, ArrayList<ScoreRow>> dqRows, boolean includeBombs) throws IOException {
    ArrayList<ScoreRow> divisionAndDqList = new ArrayList<>();
    ArrayList<ScoreRow> rows = divisionRows.get(divisionName);
    if (rows != null)
      divisionAndDqList.addAll(rows);
    rows = dqRows.get(divisionName);
    if (rows != null)
      divisionAndDqList.addAll(rows);

    TreeMap<String, HashMap<String, ArrayList<ScoreRow>>> t = groupTeams(match, divisionName, divisionAndDqList);
    if (t.isEmpty())
      return;
    for (Map.Entry<String, HashMap<String, ArrayList<ScoreRow>>> et : t.entrySet())
      writeTeamTable(w, match, divisionName, et.getKey(), et.getValue(), includeBombs);
  }

  /**
   * Groups rows as category, then team key, then members. Shooters with a blank group are left
   * out. The team key is divisionName + ":" + group, so in the Combined table groups with the same
   * name from different divisions form one team. Rows keep their input order within a team.
   */
  public static TreeMap<String, HashMap<String, ArrayList<ScoreRow>>> groupTeams(Match match, String divisionName, ArrayList<ScoreRow> divisionAndDqList) {
    TreeMap<String, HashMap<String, ArrayList<ScoreRow>>> t = new TreeMap<>();
    for (ScoreRow row : divisionAndDqList) {
      Shooter shooter = row.shooter;
      if (StringUtils.isBlank(shooter.group))
        continue;
      String entrantCategory = teamCategory(match.categories, shooter);
      HashMap<String, ArrayList<ScoreRow>> thisType = t.get(entrantCategory);
      if (thisType == null) {
        thisType = new HashMap<>();
        t.put(entrantCategory, thisType);
      }
      String key = divisionName + ":" + shooter.group;
      ArrayList<ScoreRow> thisTeam = thisType.get(key);
      if (thisTeam == null) {
        thisTeam = new ArrayList<>();
        thisType.put(key, thisTeam);
      }
      thisTeam.add(row);
    }
    return t;
  }

  /**
   * Picks one category per shooter for team grouping. Super Junior, Grand Senior, Super Senior and
   * Lady Senior win in that fixed order. Otherwise the first category in the match's order that
   * the shooter is in is used, and if there is none the result is an empty string.
   */
  public static String teamCategory(LinkedHashSet<String> categores, Shooter shooter) {
    if (shooter.isInCategory("Super Junior"))
      return "Super Junior";
    if (shooter.isInCategory("Grand Senior"))
      return "Grand Senior";
    if (shooter.isInCategory("Super Senior"))
      return "Super Senior";
    if (shooter.isInCategory("Lady Senior"))
      return "Lady Senior";
    String entrantCategory = "";

    for (String category : categores) {
      if (shooter.isInCategory(category)) {
        entrantCategory = category;
        break;
      }
    }
    return entrantCategory;
  }

  /**
   * Adds an empty count map for each key. An existing key is reset but keeps its position in the
   * LinkedHashMap.
   */
  public static void addKeys(LinkedHashMap<String, Map<String, Integer>> map, Set<String> names) {
    for (String key : names)
      map.put(key, new HashMap<String, Integer>());
  }

  /**
   * Adds one to the count for shooter under the given row key. Keys not added beforehand are
   * ignored, so this never creates new rows.
   */
  public static void increment(LinkedHashMap<String, Map<String, Integer>> map, String classification, String shooter) {
    Map<String, Integer> thisClass = map.get(classification);
    if (thisClass != null) {
      Integer i = thisClass.get(shooter);
      thisClass.put(shooter, i != null ? i + 1 : 1);
    }
  }

  /**
   * Combined and Review are the titles that use the shared names filter and read the Combined
   * table.
   */
  public static boolean isSpecial(String divisionName) {
    return "Combined".equals(divisionName) || "Review".equals(divisionName);
  }

  /**
   * Writes a JSON field named fileText whose value is the report, then returns the index cell that
   * links to it. The field name must be written right before writeArchiveReport so the report
   * becomes that field's value. The link comes from urlTemplate with __UUID__ replaced by match.id
   * and __LINK__ by the strictly encoded fileText.
   */
  public static String addArchiveEntry(JsonGenerator out, Match match,
                                       LinkedHashMap<String, LinkedHashMap<Integer, ArrayList<ScoreRow>>> prelimStageRows,
                                       String appIconPathPreliminary, int splitStage, String fileText, String divTitle,
                                       String urlTemplate, String versionText, String timestamp
  ) throws IOException {
    out.writeFieldName(fileText);

    writeArchiveReport(out, match, splitStage,
            divTitle, false,
            appIconPathPreliminary, versionText, timestamp, prelimStageRows);

    final String TEMPLATE =
            "<td><a href=\"__ENTRYURL__\">__ENTRYPRETTYTEXT__</a></td>";

    return TEMPLATE
            .replace("__ENTRYPRETTYTEXT__", StringUtils.escapeHtml(divTitle))
            .replace("__ENTRYURL__", urlTemplate
                    .replace("__UUID__", match.id)
                    .replace("__LINK__", StringUtils.urlEncodeStrict(fileText))
            );
  }

  /**
   * Archive counterpart of writeReportWithStages. It builds rows with namesFor(divTitle) and
   * writes the HTML into the JSON generator through JsonStringWriter with scored true.
   * includeBombs is also passed as useDivisions here.
   */
  public static void writeArchiveReport(JsonGenerator out, Match match, int splitStage, String divTitle, boolean includeBombs,
                                        String appIconPathPreliminary, String versionText, String timestamp,
                                        LinkedHashMap<String, LinkedHashMap<Integer, ArrayList<ScoreRow>>> prelimStageRows) throws IOException {
    LinkedHashMap<String, ArrayList<ScoreRow>> divisionRows = new LinkedHashMap<>();
    LinkedHashMap<String, ArrayList<ScoreRow>> dqRows = new LinkedHashMap<>();
    buildRows(match, divisionRows, dqRows, prelimStageRows, splitStage, namesFor(divTitle), divTitle, includeBombs, null);
    JsonStringWriter w = null;
    try {
      w = new JsonStringWriter(out);
      writeReportHtml(w, match, true, splitStage, divTitle, appIconPathPreliminary, divisionRows, dqRows, includeBombs, versionText, timestamp);
    } finally {
      IoUtils.closeQuietly(w);
    }
  }

  /**
   * Counts shooters for the breakdown table. The rows are Total, DQ, divisions (only when
   * hasDivisions), classifications and countries (only when more than one distinct value exists),
   * and categories plus Regular. The columns are the shooters' name values, collected into
   * regularSet. Two passes are needed because increment ignores keys that were not added first.
   */
  public static LinkedHashMap<String, Map<String, Integer>> buildBreakdown(Match match, TreeSet<String> regularSet) {
    boolean isTeam = match.hasDivisions();
    TreeSet<String> divisionSet = new TreeSet<>();
    TreeSet<String> categoryNames = new TreeSet<>();
    TreeSet<String> classifications = new TreeSet<>();
    TreeSet<String> justClasses = new TreeSet<>();

    for (Shooter shooter : match.shooters) {
      if (shooter.deleted)
        continue;

      regularSet.add(shooter.name);

      if (isTeam) {
        Division div = shooter.division;
        if (div == null)
          div = Division.INVALID;
        divisionSet.add(div.name);
      }

      if (shooter.categories != null && !shooter.categories.isEmpty())
        categoryNames.addAll(shooter.categories);

      if (!StringUtils.isBlank(shooter.classification))
        classifications.add(shooter.classification);

      if (!StringUtils.isBlank(shooter.country))
        justClasses.add(shooter.country);
    }

    // Regular is added only when some shooter has a category, so in a match without any categories
    // no Regular row exists and those shooters are counted only in the other rows.
    if (!categoryNames.isEmpty())
      categoryNames.add("Regular");

    LinkedHashMap<String, Map<String, Integer>> rankings = new LinkedHashMap<>();
    rankings.put("Total", new HashMap<String, Integer>());
    rankings.put("DQ", new HashMap<String, Integer>());
    // Keys are added in this order. A later key equal to an earlier one (a category named like a
    // division, say) resets that map, and both kinds of counts then go into the same row.
    addKeys(rankings, divisionSet);

    boolean gbrFormat = classifications.size() > 1;
    if (gbrFormat)
      addKeys(rankings, classifications);

    addKeys(rankings, categoryNames);

    boolean justClassFormat = justClasses.size() > 1;
    if (justClassFormat)
      addKeys(rankings, justClasses);

    for (Shooter shooter : match.shooters) {
      if (shooter.deleted)
        continue;

      String shooterName = shooter.name;
      increment(rankings, "Total", shooterName);

      if (isTeam) {
        Division div = shooter.division;
        if (div == null)
          div = Division.INVALID;
        increment(rankings, div.name, shooterName);
      }

      if (shooter.categories != null && !shooter.categories.isEmpty()) {
        for (String category : shooter.categories)
          increment(rankings, category, shooterName);
      } else {
        // regular
        increment(rankings, "Regular", shooterName);
      }

      if (gbrFormat && !StringUtils.isBlank(shooter.classification))
        increment(rankings, shooter.classification, shooterName);

      if (justClassFormat && !StringUtils.isBlank(shooter.country))
        increment(rankings, shooter.country, shooterName);

      if (shooter.disqualifiedFlag)
        increment(rankings, "DQ", shooterName);
    }

    return rankings;
  }

  /**
   * Writes an index cell linking to fileName, then writes that report to path/fileName. Only the
   * part after the last slash is URL-encoded, so "results/stage0-x y.html" keeps "results/" as it
   * is and encodes the rest.
   */
  public static void addIndexEntry(FileWriter w, String path, Match match,
                                   String appIconPathPreliminary, LinkedHashMap<String, LinkedHashMap<Integer, ArrayList<ScoreRow>>> prelimStageRows,
                                   boolean scored,
                                   String fileName, int splitStage, String fileText, LinkedHashSet<String> names,
                                   String versionText, String timestamp) throws IOException {

    int lastIdx = fileName.lastIndexOf('/');
    final String TEMPLATE =
            "<td><a href=\"__ENTRYURL__\">__ENTRYPRETTYTEXT__</a></td>";

    String s2 = TEMPLATE.replace("__ENTRYPRETTYTEXT__", StringUtils.escapeHtml(fileText));
    final String urlHref;
    if (lastIdx == -1)
      urlHref = StringUtils.urlEncodeStrict(fileName);

    else
      urlHref = fileName.substring(0, lastIdx + 1) + StringUtils.urlEncodeStrict(fileName.substring(lastIdx + 1));

    s2 = s2.replace("__ENTRYURL__", urlHref);
    w.write(s2);

    writeReportWithStages(new File(path, fileName), match,
            scored, splitStage, fileText, names, false,
            appIconPathPreliminary, versionText, timestamp, prelimStageRows);

  }

  /**
   * Returns the first ranked row's shooter name, or else the first DQ row's, or "None". rows must
   * be non-null.
   */
  public static String firstDivisionName(Match match, ArrayList<ScoreRow> rows,
                                         ArrayList<ScoreRow> dqList) {
    if (!rows.isEmpty())
      return rows.get(0).shooter.name;
    if (!dqList.isEmpty())
      return dqList.get(0).shooter.name;
    return "None";
  }

  /**
   * Special titles get the shared allNames set, and every other title gets null.
   */
  public static LinkedHashSet<String> namesFor(String divisionName) {
    return isSpecial(divisionName) ? ReportWriter.allNames : null;
  }

  /**
   * Shows initials of previousName only when it is set and differs from name; otherwise returns an
   * empty string.
   */
  public static String formatDeclaredDivisionName(Shooter shooter) {
    final String identifiedByMember = shooter.previousName;
    boolean valid = identifiedByMember != null && !identifiedByMember.equals(shooter.name);
    return valid ? StringUtils.toCamelInitials(identifiedByMember) : "";
  }

  /**
   * Shows the previous division's display name when it is set and differs from the current
   * division; otherwise returns an empty string.
   */
  public static String formatDeclaredDivision(Shooter shooter) {
    Division realDiv = shooter.previousDivision;
    if (realDiv == null || realDiv.equals(shooter.division))
      return "";
    return realDiv.displayName;
  }

  /**
   * Joins the escaped categories with ", ", each wrapped in a nobr element. A null or empty set
   * gives an empty string.
   */
  public static String formatCategories(LinkedHashSet<String> categores) {
    if (categores != null && !categores.isEmpty()) {
      StringBuilder b = new StringBuilder();
      boolean first = true;
      for (String category : categores) {
        if (!first)
          b.append(", ");
        b.append("<nobr>").append(StringUtils.escapeHtml(category)).append("</nobr>");
        first = false;
      }
      return b.toString();
    }
    return "";
  }

  /**
   * Returns the stage info label, or ChronoCalculator.DEFAULT_GEAR when the result, its stage info
   * or the label is missing or blank.
   */
  public static String gearText(StageResult result) {
    return result != null && result.stageInfo != null && !StringUtils.isBlank(result.stageInfo.label) ?
            result.stageInfo.label : ChronoCalculator.DEFAULT_GEAR;
  }

  /**
   * Builds the notes cell from the stage info notes. For special match types it then adds one
   * entry per non-zero zone hit, giving the match penalty at that index and its points times the
   * hit count, with entries joined by "; ". A 5-point penalty hit twice adds its name with 5 × 2 =
   * 10 formatted to two decimals. Zones beyond match.penalties are ignored.
   */
  public static String notesText(StageResult result, Match match) {
    String notes = "";
    if (result != null) {
      ChronoCalculator cc = result.stageInfo;
      if (cc != null) {
        boolean hasNotes = !StringUtils.isBlank(cc.notes);
        if (hasNotes) {
          notes = result.stageInfo.notes;
        }
        if (match.type.special && result.zoneHits != null) {
          for (int i = 0; i < result.zoneHits.length && i < match.penalties.size(); i++) {
            if (result.zoneHits[i] != 0) {
              if (hasNotes)
                notes += "; ";
              ScoringItem scoringItem = match.penalties.get(i);
              notes += scoringItem.name + " (" + NumberFormatter.formatTwoDecimals(scoringItem.points * result.zoneHits[i]) + ")";
              hasNotes = true;
            }
          }
        }
      }
    }

    return notes;
  }

  /**
   * Scores one stage for a list of row copies. Each row is filled from its scorecard, then
   * stageRows is sorted best first and converted to stage points and percent by score type.
   * allRows is read only as the pool for the fastest time when timeMode is set. A flagged stage or
   * an empty list leaves the rows untouched and unsorted.
   */
  public static void computeStageRows(
          Match match,
          Stage stage,
          ArrayList<ScoreRow> stageRows,
          ArrayList<ScoreRow> allRows,
          String uuidPostfix) {

    if (stage.flagged || stageRows.isEmpty())
      return;

    Stage.ScoreType scoreType = stage.scoreType;
    ArrayList<Stage> allStages = match.getStages();

    // With no stages, every row gets zero hitFactor and score, and the sort and scaling below
    // still run.
    if (allStages == null || match.getStages().isEmpty()) {
      for (int s = 0; s < stageRows.size(); s++) {
        ScoreRow row = stageRows.get(s);
        row.hitFactor = 0;
        row.score = 0;
      }

    } else {
      final ConcurrentHashMap<String, StageResult> scorecards = stage.scorecards;
      for (int s = 0; s < stageRows.size(); s++) {
        ScoreRow row = stageRows.get(s);
        Shooter shooter = row.shooter;
        // A disqualified shooter is zeroed with status 3 but keeps its counted flag, so it still
        // takes part in the ranking with zero.
        if (shooter.disqualifiedFlag) {
          row.hitFactor = 0;
          row.time = 0;
          row.score = 0;
          row.rawPoints = 0;
          row.penalty = 0;
          row.status = 3;
          continue;
        }

        // Scorecards are keyed by getKey; a missing one marks the copy uncounted, which keeps the
        // stage out of the match totals.
        StageResult result = scorecards.get(shooter.getKey());
        if (result == null) {
          row.counted = false;
          continue;
        }

        // scorecards at or after the cut-off are left out
        if (uuidPostfix != null && uuidPostfix.compareTo(result.uid) <= 0) {
          row.counted = false;
          continue;
        }

        // The result is kept even for an incomplete scorecard, so writeReview can read its
        // completionState.
        row.result = result;

        if (result.completionState != 1) {
          row.counted = false;

          continue;
        }

        // A disqualified or noScoring result scores zero with status 2 and is marked uncounted.
        if (result.disqualified || result.noScoring) {
          row.counted = false;
          row.hitFactor = 0;
          row.time = 0;
          row.score = 0;
          row.rawPoints = 0;
          row.penalty = 0;
          row.status = 2;
        } else {
          row.counted = true;
          row.hitFactor = result.hitFactor;
          row.time = result.timeValue;
          // Score is rounded to four decimals here; the stage formulas below overwrite it for
          // every score type.
          row.score = NumberFormatter.roundToFourDecimals(result.finalScore);
          row.rawPoints = result.totalPoints;
          row.penalty = Math.abs(result.penaltyPoints);
        }

        // custom score handling
        if (scoreType == Stage.ScoreType.ScoreType_TimePlus) {
          row.totalTime = ArrayUtils.sum(result.times);
          row.penalty = ArrayUtils.weightedSum(result.zoneHits, match.penalties);
          row.hits = ArrayUtils.weightedSum(result.zoneMisses, match.bonuses);
        } else if (scoreType == Stage.ScoreType.ScoreType_RawPoints) {
          row.rawPoints = result.totalPoints;
        } else if (scoreType == Stage.ScoreType.ScoreType_PrsPrecisionRifle
                || scoreType == Stage.ScoreType.ScoreType_PrsShotsLimited
                || scoreType == Stage.ScoreType.ScoreType_ProAm
                || scoreType == Stage.ScoreType.ScoreType_NraAction) {
          // Points-type stages use the result's hitFactor as both score and hitFactor. Time is
          // summed only when the stage counts targets.
          row.totalTime = stage.countsTargets ? ArrayUtils.sum(result.times) : 0;
          row.hitFactor = row.score = result.hitFactor;
          if (scoreType == Stage.ScoreType.ScoreType_NraAction) {
            row.hits = result.countXHits(stage);
          }
        }
      }
    }

    // sort highest score first
    if (scoreType == Stage.ScoreType.ScoreType_RawPoints) {
      // For raw-points stages the stage value is timePlusCap, or the best row's rawPoints when the
      // cap is 0. Example: the best hitFactor is 8 with 120 raw points and no cap, so a row with 6
      // gets factor 0.75, score 90, shortfall 30 and percent 75.
      Collections.sort(stageRows, BY_RAW_POINTS);
      ScoreRow bestRow = stageRows.get(0);
      double bestScore = bestRow.hitFactor;
      int points = stage.timePlusCap == 0 ? bestRow.rawPoints : stage.timePlusCap;
      for (int i = 0; i < stageRows.size(); i++) {
        ScoreRow row = stageRows.get(i);
        double thisScore = row.hitFactor;
        double factor = bestScore == 0 ? 0 :
                (thisScore / bestScore);
        row.score = points * factor;
        row.shortfall = points - row.score;
        row.percent = factor * 100;
        row.maxValue = points;
      }

    } else if (scoreType == Stage.ScoreType.ScoreType_Fixed
            || scoreType == Stage.ScoreType.ScoreType_PrsPrecisionRifle
            || scoreType == Stage.ScoreType.ScoreType_PrsShotsLimited
            || scoreType == Stage.ScoreType.ScoreType_ProAm
            || scoreType == Stage.ScoreType.ScoreType_NraAction) {
      // Without a cap, the best row keeps its own value and the others scale to it, so score
      // equals hitFactor: best 50 and row 40 give 40 and 80%. In Time_Plus_Points matches a
      // positive cap replaces the best value, so with cap 100 that row gets 80.
      Collections.sort(stageRows, scoreType == Stage.ScoreType.ScoreType_NraAction ? BY_SCORE_THEN_HITS : BY_RAW_POINTS);
      ScoreRow bestRow = stageRows.get(0);
      double bestScore = bestRow.hitFactor;
      double maxPoints = bestScore;
      if (match.type == Match.MatchType.Time_Plus_Points && stage.timePlusCap > 0)
        maxPoints = stage.timePlusCap;

      for (int i = 0; i < stageRows.size(); i++) {
        ScoreRow row = stageRows.get(i);
        double thisScore = row.hitFactor;
        double factor = bestScore == 0 ? 0 :
                (thisScore / bestScore);
        row.score = row.hitFactor = maxPoints * factor;
        row.percent = factor * 100;
        row.maxValue = maxPoints;
      }

    } else if (scoreType == Stage.ScoreType.ScoreType_TimePlus || scoreType == Stage.ScoreType.ScoreType_TimePlus_UPL) {

      int maxPoints;
      // With timeMode set, the stage value is the fastest counted time in allRows times timeMode,
      // rounded down: 40.5 s × 2 gives 81. Without it, the value is timePlusCap.
      if (stage.timeMode > 0) {
        ScoreRow shortest = Collections.min(allRows, BY_BONUS);
        maxPoints = (int) Math.floor(shortest.time * stage.timeMode);
      } else
        maxPoints = stage.timePlusCap;

      Collections.sort(stageRows, BY_BONUS);

      // After the BY_BONUS sort, the first row is the fastest counted row, or an uncounted row if
      // none is counted.
      ScoreRow shortestRow = stageRows.get(0);
      double shortestTime = shortestRow.time;
      int penaltiesSeconds = 0;

      // shift a non-positive best time up in steps of 50 seconds
      while (shortestTime <= 0) {
        penaltiesSeconds++;
        shortestTime += 50;
      }
      // Each counted row scores maxPoints × best time / its own time: best 40 s, row 50 s and cap
      // 100 give 80 points, shortfall 20 and 80%. Uncounted rows get 0 points and the full cap as
      // shortfall.
      for (int i = 0; i < stageRows.size(); i++) {
        ScoreRow row = stageRows.get(i);
        double factor = 0;
        if (row.counted) {
          double thisTime = row.time;
          factor = shortestTime / (thisTime + (penaltiesSeconds * 50));
        }

        row.score = maxPoints * factor;
        row.shortfall = maxPoints - row.score;
        row.percent = factor * 100;
        row.maxValue = maxPoints;
      }

    } else {
      // Hit-factor stages scale to stage.pistolScore: best hitFactor 5, row 4 and a 100-point
      // stage give 80.0000. Shortfall is recorded only for counted rows.
      Collections.sort(stageRows, BY_RAW_POINTS);
      ScoreRow bestRow = stageRows.get(0);
      double bestScore = bestRow.hitFactor;
      int maxPoints = stage.pistolScore;

      for (int i = 0; i < stageRows.size(); i++) {
        ScoreRow row = stageRows.get(i);
        double thisScore = row.hitFactor;
        double factor = bestScore == 0 ? 0 :
                (thisScore / bestScore);

        row.score = NumberFormatter.roundToFourDecimals(maxPoints * factor);
        row.shortfall = row.counted ? (maxPoints - row.score) : 0;
        row.percent = factor * 100;
      }
    }
  }

  /**
   * Scores a whole match. For each stage it makes zeroed copies of rows, scores them with
   * computeStageRows, stores them under the stage index in stageRows, and adds each copy back into
   * its match row. It then may scale adjustedPoints, sorts rows in place and sets each percent
   * against the first row. An empty list returns with stageRows untouched.
   */
  public static void computeMatchRows(Match match, ArrayList<ScoreRow> rows, LinkedHashMap<Integer, ArrayList<ScoreRow>> stageRows, boolean useDivisions, String uuidPostfix) {
    if (rows.isEmpty())
      return;

    LinkedHashMap<Integer, HashMap<String, ScoreRow>> forRankingsStageRows = new LinkedHashMap<>();
    final ArrayList<Stage> stages = match.getStages();

    for (int stageIdx = 0; stageIdx < stages.size(); stageIdx++) {
      final Stage stage = stages.get(stageIdx);

      final ArrayList<ScoreRow> stageRowsThisStage = new ArrayList<>(rows.size());
      for (int i = 0; i < rows.size(); i++) {
        // Each copy starts with zero hitFactor, score and percent, so stage scoring never changes
        // the match row itself.
        ScoreRow row = new ScoreRow(rows.get(i));
        row.hitFactor = 0;
        row.score = 0;
        row.percent = 0;
        stageRowsThisStage.add(row);
      }

      // allRows is a second list holding the same copies.
      computeStageRows(match, stage, stageRowsThisStage, new ArrayList<>(stageRowsThisStage), uuidPostfix);

      stageRows.put(stageIdx, stageRowsThisStage);

      final HashMap<String, ScoreRow> scorocardEntry = new HashMap<>();
      for (int i = 0; i < stageRowsThisStage.size(); i++) {
        ScoreRow stageScore = stageRowsThisStage.get(i);
        scorocardEntry.put(stageScore.shooter.getKey(), stageScore);
      }
      // Only stages with customNameEnabled go into the map that TeamRankComparator uses to break
      // PRS ties.
      if (stage.customNameEnabled)
        forRankingsStageRows.put(stageIdx, scorocardEntry);

      // Points charged for a missed stage, also added to stageCount for each scored stage. In
      // Time_Plus_Points matches this is the time-plus cap (0 for raw-points stages); in all other
      // types it is the stage's pistolScore.
      int shortfallPenalty;
      if (match.type == Match.MatchType.Time_Plus_Points)
        shortfallPenalty = stage.scoreType != Stage.ScoreType.ScoreType_RawPoints ? stage.timePlusCap : 0;
      else
        shortfallPenalty = stage.pistolScore;

      for (int i = 0; i < rows.size(); i++) {
        ScoreRow row = rows.get(i);
        ScoreRow scored = null;
        if (row.counted)
          scored = scorocardEntry.get(row.shooter.getKey());
        // A stage copy is found only for match rows still counted and only when a copy has the
        // same key, so getKey must be unique among the rows.
        if (scored != null) {
          double thisScore = NumberFormatter.roundToFourDecimals(scored.score);
          row.score += thisScore;

          row.hits += scored.hits;

          row.stageCount += shortfallPenalty;

          double roundedShortfall = 0;
          // Shortfall adds 100 minus the stage percent, rounded to two decimals: a percent of
          // 87.456 adds 12.54. Uncounted copies add 0.
          if (scored.counted)
            roundedShortfall = NumberFormatter.roundToTwoDecimals(100 - scored.percent);
          row.shortfall += roundedShortfall;

          row.percentSum += scored.percent;
          row.count++;
          // A completed, non-DQ result counts the stage and adds its raw points, and adds its time
          // when the stage counts targets. Any other case adds the stage's penalty to
          // adjustedPoints.
          if (scored.result != null && !scored.result.disqualified && scored.result.completionState == 1) {
            row.stagesCounted++;

            row.time += stage.countsTargets ? scored.time : 0;
            row.pointSum += scored.result.totalPoints;
          } else {
            row.adjustedPoints += shortfallPenalty;
          }
        }
      }
    }

    // For rows that shot some but not all stages, adjustedPoints shrinks by its own value times
    // the average shortfall per shot stage as a percent. For example, 100 points and shortfall 60
    // over 3 stages give 100 − 100 × 20 / 100 = 80, and the int cast truncates any fraction.
    if (useDivisions) {
      int stageCount = match.getStages().size();
      for (int i = 0; i < rows.size(); i++) {
        ScoreRow row = rows.get(i);
        int stagesShot = row.stagesCounted;

        if (stageCount != stagesShot && stagesShot != 0) {
          row.adjustedPoints = (int) (row.adjustedPoints - row.adjustedPoints * (row.shortfall / (double) stagesShot) / 100);
        }
      }
    }

    Match.MatchType matchType = match.type;
    // Ranking: ProAm by score then time, PRS by TeamRankComparator, NRA by score then hits. Other
    // types rank by qualified totals when useDivisions is set, and by score otherwise.
    Collections.sort(rows,
            matchType == Match.MatchType.PROAM ? BY_SCORE_THEN_TIME
                    : matchType == Match.MatchType.PRS ? new TeamRankComparator(forRankingsStageRows)
                    : matchType == Match.MatchType.NRA ? BY_SCORE_THEN_HITS : useDivisions ? BY_PERCENT : BY_SCORE);
    // The first row after sorting is the leader, and its score (plus adjustedPoints when
    // useDivisions is set) is the base for every percent.
    ScoreRow row = rows.get(0);
    double leadersScore = row.score;
    if (useDivisions)
      leadersScore += row.adjustedPoints;

    for (int i = 0; i < rows.size(); i++) {
      row = rows.get(i);
      double thisScore = row.score;
      if (useDivisions)
        thisScore += row.adjustedPoints;

      // Percent is 0 when the leader's total is 0, or when useDivisions is set and the row fails
      // isQualified. Otherwise it is the row total over the leader total × 100: 450 against 500
      // gives 90.
      row.percent = leadersScore == 0 || (useDivisions && !row.isQualified()) ? 0 : (thisScore / leadersScore) * 100;
    }

  }

  /**
   * splitStage: a stage index, -1 for the whole match, -2 for class leaders,
   * -3 for category leaders and -5 for team results.
   */
  public static void buildRows(Match match, LinkedHashMap<String, ArrayList<ScoreRow>> divisionRows,
                               LinkedHashMap<String, ArrayList<ScoreRow>> dqRows,
                               LinkedHashMap<String, LinkedHashMap<Integer, ArrayList<ScoreRow>>> prelimStageRows,
                               int splitStage, LinkedHashSet<String> names, String divTitle, boolean useDivisions,
                               String uuidPostfix) {
    // -2 and -3 go to the class and category builders, while -1, -5 and stage indexes go to
    // buildDivisionRows. Any other value below -1 builds nothing and leaves the maps empty.
    if (splitStage < -1 && splitStage != -5) {
      if (splitStage == -2)
        buildClassRows(match, divisionRows, dqRows, names, divTitle, useDivisions, uuidPostfix);
      else if (splitStage == -3)
        buildCategoryRows(match, divisionRows, dqRows, names, divTitle, useDivisions, uuidPostfix);
    } else {
      buildDivisionRows(match, divisionRows, dqRows, prelimStageRows, splitStage, names, useDivisions, uuidPostfix);
    }
  }

  /**
   * Puts one stage's rows into divisionRows under name, computing them at most once per
   * prelimStageRows map. On a miss, the table's own list is scored in place and cached. On a hit,
   * the cached list replaces the table's list, and the rows just built by buildDivisionRows are
   * dropped. The Combined list must already be in divisionRows.
   */
  public static void computeStageForGroup(Match match, int splitStage, String name,
                                          LinkedHashMap<String, ArrayList<ScoreRow>> divisionRows,
                                          LinkedHashMap<String, LinkedHashMap<Integer, ArrayList<ScoreRow>>> prelimStageRows,
                                          String uuidPostfix) {
    LinkedHashMap<Integer, ArrayList<ScoreRow>> cachedStages = prelimStageRows.get(name);
    if (cachedStages == null) {
      cachedStages = new LinkedHashMap<>();
      prelimStageRows.put(name, cachedStages);
    }
    ArrayList<ScoreRow> cached = cachedStages.get(splitStage);
    if (cached == null) {
      ArrayList<ScoreRow> groupRows = divisionRows.get(name);
      ArrayList<ScoreRow> combinedRows = divisionRows.get("Combined");
      computeStageRows(match, match.getStages().get(splitStage), groupRows, combinedRows, uuidPostfix);
      cachedStages.put(splitStage, groupRows);
    } else {
      divisionRows.put(name, cached);
    }
  }

  /**
   * Indexes result nodes by label. Nodes without a label are skipped, and a repeated label keeps
   * the last node.
   */
  public static Map<String, ResultNode> indexByLabel(ArrayList<ResultNode> scoreRows) {
    Map<String, ResultNode> resultNodes = new HashMap<>();
    for (ResultNode node : scoreRows)
      if (node.label != null)
        resultNodes.put(node.label, node);

    return resultNodes;
  }

  /**
   * Builds a static results site in destinationDir, zips it into outputFile and deletes the
   * directory. destinationDir is joined to file names by plain string concatenation, so it must
   * end with a path separator. The index page links overall, per-stage, class, category and team
   * reports. The stage cache is shared from the overall reports through the stage reports, then
   * reset for each later section.
   */
  public static void writeSite(Match match, FileStore fileStore, ReportTask context, String title, String clubId,
                               String notes, File outputFile, String destinationDir, String sourceDir,
                               String versionText, String timestamp
  ) throws IOException {
    FileWriter fw = null;
    try {
      // Any earlier content of destinationDir is deleted first, so only files written by this call
      // go into the zip.
      IoUtils.deleteRecursively(destinationDir);
      File resultsFullDir = new File(destinationDir, "results");
      resultsFullDir.mkdirs();

      final File scorecardsFile = new File(resultsFullDir, "match.psc");
      // The match files named by getFileNames are zipped from sourceDir into results/match.psc
      // inside the site.
      FileArchive.zipFiles(sourceDir, match.getFileNames(),
              scorecardsFile.getAbsolutePath());

      // A null last-score time is shown as N/A.
      String scoreTimeText = StringUtils.reformatTimestamp(match.getLastScore());
      if (scoreTimeText == null)
        scoreTimeText = "N/A";

      String indexFilename = "index.html";

      fw = new FileWriter(new File(destinationDir + indexFilename));

      String html = ("<!DOCTYPE html>\n"
              + "<html>\n"
              + "<head>\n"
              + "<meta charset=\"utf-8\"/>"
              + "<style type=\"text/css\">\n"
              + "  a {color:#003366;}\n"
              + "  h4, table {text-align:center;}\n"
              + "  th {text-align:left; padding-right:10px; padding-left:10px;}\n"
              + "  td {text-align:left; padding-right:10px; padding-left:10px;}\n"
              + "  .header_cell {text-align:right;}\n"
              + "</style>\n"
              + "</head>\n"
              + "<body>\n"
              + "<h4>__TITLE__</h4>\n"
              + "<table>\n"
              + "<tr><td class=\"header_cell\"><b>Match Name:</b></td><td>__MATCHNAME__</td></tr>\n"
              + "<tr><td class=\"header_cell\"><b>Match Date:</b></td><td>__DATE__</td></tr>\n"
              + "<tr><td class=\"header_cell\"><b>Club ID:</b></td><td>__CLUBID__</td></tr>\n"
              + "<tr><td class=\"header_cell\"><b>Last Score:</b></td><td>__LASTSCORE__</td></tr>\n"
              + "</table><br/><br/>\n")
              .replace("__TITLE__", title)
              .replace("__MATCHNAME__", StringUtils.escapeHtml(match.name));

      fw.write(html
              .replace("__DATE__", match.date == null ? "" : match.date)
              .replace("__CLUBID__", clubId)
              .replace("__LASTSCORE__", scoreTimeText));
      fw.write("<table>\n");

      AbstractCollection<String> divisions = match.getNames(false);
      // With no division names, the index only says that no complete scores were found.
      if (!divisions.isEmpty()) {

        LinkedHashMap<String, LinkedHashMap<Integer, ArrayList<ScoreRow>>> prelimStageRows = new LinkedHashMap<>();

        {
          fw.write("<tr>");
          fw.write("<td>__ENTRYNAME__</td>".replace("__ENTRYNAME__", "Overall"));
          if (match.type == Match.MatchType.USPSA_Pistol)
            fw.write("<td></td>");

          // Overall reports are written first. They fill prelimStageRows with every stage's rows
          // for Combined and each division, and the stage reports below then reuse those rows.
          addIndexEntry(fw, destinationDir, match, null, prelimStageRows, true, "results/overall-combined.html", -1, "Combined", allNames, versionText, timestamp);
          for (String division : divisions) {
            // File keys are the sanitized name lowercased with Locale.ENGLISH, so they do not
            // change with the default locale.
            String key = StringUtils.sanitizeFileName(division).toLowerCase(Locale.ENGLISH);
            addIndexEntry(fw, destinationDir, match, null, prelimStageRows, true, "results/overall-" + key + ".html", -1, division, null, versionText, timestamp);
          }
          fw.write("</tr>\n");
        }

        {
          ArrayList<Stage> stages = match.getStages();

          for (int stageIdx = 0; stageIdx < stages.size(); stageIdx++) {
            final Stage stage = stages.get(stageIdx);
            final String stagePrefix = "results/stage" + stageIdx + "-";

            String stageName = stage.title();
            if (stage.customNameEnabled && stage.customName != null && !"".equals(stage.customName))
              stageName += " (" + stage.customName + ")";

            // A stage image is copied next to the reports only when its source file exists.
            if (stage.hasImage()) {
              String imageName = stage.getImageName();
              File sourceImage = new File(sourceDir, imageName);
              if (sourceImage.exists())
                IoUtils.copyFile(sourceImage, new File(resultsFullDir, imageName));
            }

            fw.write("<tr>");
            // A stage gets a briefing page and a link to it only when describeStage returns
            // non-blank text; otherwise its name is plain text.
            boolean briefingUrlSpecified = !StringUtils.isBlank(BriefingHtml.describeStage(match, stage));
            if (briefingUrlSpecified) {

              final String TEMPLATE =
                      "<td><a href=\"__ENTRYURL__\">__ENTRYPRETTYTEXT__</a></td>";

              fw.write(TEMPLATE
                      .replace("__ENTRYPRETTYTEXT__", StringUtils.escapeHtml(stageName))
                      .replace("__ENTRYURL__", stagePrefix + "briefing.html"));

              BriefingHtml.writeStageFile(
                      destinationDir + stagePrefix + "briefing.html",
                      match, stage, resultsFullDir, fileStore, context
              );

            } else {
              final String TEMPLATE =
                      "<td>__ENTRYNAME__</td>";
              fw.write(TEMPLATE
                      .replace("__ENTRYNAME__", StringUtils.escapeHtml(stageName)));

            }

            // USPSA pistol indexes have one extra column per stage, and chrono stages leave it
            // empty to keep the columns aligned.
            if (match.type == Match.MatchType.USPSA_Pistol) {
              if (stage.scoreType != Stage.ScoreType.ScoreType_Chrono) {
                addIndexEntry(fw, destinationDir, match, null, prelimStageRows, true, stagePrefix + "review.html", stageIdx, "Review", allNames, versionText, timestamp);
              } else {
                fw.write("<td></td>");
              }
            }

            addIndexEntry(fw, destinationDir, match, stage.getImageName(), prelimStageRows, true, stagePrefix + "combined.html", stageIdx, "Combined", allNames, versionText, timestamp);
            for (String division : divisions) {
              String key = StringUtils.sanitizeFileName(division).toLowerCase(Locale.ENGLISH);
              addIndexEntry(fw, destinationDir, match, stage.getImageName(), prelimStageRows, true, stagePrefix + key + ".html", stageIdx, division, null, versionText, timestamp);
            }
            fw.write("</tr>\n");
          }
        }

        {
          fw.write("<tr>");
          fw.write("<td>__ENTRYNAME__</td>".replace("__ENTRYNAME__", "Class Leaders"));
          if (match.type == Match.MatchType.USPSA_Pistol)
            fw.write("<td></td>");

          // Class reports start with a fresh map, because buildRows for -2 neither reads nor fills
          // the stage cache.
          prelimStageRows = new LinkedHashMap<>();

          addIndexEntry(fw, destinationDir, match, null, prelimStageRows, true, "results/class-combined.html", -2, "Combined", allNames, versionText, timestamp);
          for (String division : divisions) {
            String key = StringUtils.sanitizeFileName(division).toLowerCase(Locale.ENGLISH);
            addIndexEntry(fw, destinationDir, match, null, prelimStageRows, true, "results/class-" + key + ".html", -2, division, null, versionText, timestamp);
          }
          fw.write("</tr>\n");
        }

        AbstractCollection<String> allCategories = match.getNames(true);
        if (!allCategories.isEmpty()) {
          fw.write("<tr>");
          fw.write("<td>__ENTRYNAME__</td>".replace("__ENTRYNAME__", "Category Leaders"));
          if (match.type == Match.MatchType.USPSA_Pistol)
            fw.write("<td></td>");

          prelimStageRows = new LinkedHashMap<>();

          addIndexEntry(fw, destinationDir, match, null, prelimStageRows, true, "results/category-combined.html", -3, "Combined", allNames, versionText, timestamp);
          // Category links are made by walking the division names and linking only those also
          // returned by getNames(true). The other names get empty cells, so the row keeps one cell
          // per division.
          for (String category : divisions) {
            if (allCategories.contains(category)) {
              String key = StringUtils.sanitizeFileName(category).toLowerCase(Locale.ENGLISH);
              addIndexEntry(fw, destinationDir, match, null, prelimStageRows, true, "results/category-" + key + ".html", -3, category, null, versionText, timestamp);
            } else {
              fw.write("<td></td>");
            }
          }
          fw.write("</tr>\n");
        }

        // The team row appears only when teamSize is set and getTeams is non-empty. Its Combined
        // report passes scored false and a null names filter.
        if (match.teamSize != null && !match.getTeams().isEmpty()) {
          fw.write("<tr>");
          fw.write("<td>__ENTRYNAME__</td>".replace("__ENTRYNAME__", "Team Results"));
          if (match.type == Match.MatchType.USPSA_Pistol)
            fw.write("<td></td>");

          prelimStageRows = new LinkedHashMap<>();
          addIndexEntry(fw, destinationDir, match, null, prelimStageRows, false, "results/team-combined.html", -5, "Combined", null, versionText, timestamp);
          for (String division : divisions) {
            String key = StringUtils.sanitizeFileName(division).toLowerCase(Locale.ENGLISH);
            addIndexEntry(fw, destinationDir, match, null, prelimStageRows, true, "results/team-" + key + ".html", -5, division, null, versionText, timestamp);
          }
          fw.write("</tr>\n");
        }
      } else {
        fw.write("<tr><td><h3>There were no complete scores found</h3></td></tr>\n");
      }

      fw.write("</table>\n");

      if (!StringUtils.isBlank(notes)) {
        final String NOTES_HTML =
                "<div style=\"width:600px; word-wrap:break-word\"><b>Notes:</b>&nbsp;&nbsp;__NOTES__</div><br/>\n";

        fw.write(NOTES_HTML.replace("__NOTES__", notes));
      }

      final String HTML3 =
              "<div style=\"text-align:left;\"><br>Generated by __VERSION__ at __TIME__</div>\n"
                      + "</body></html>";

      final String VERSIONTEXT = HTML3
              .replace("__VERSION__", versionText)
              .replace("__TIME__", timestamp);

      fw.write(VERSIONTEXT);

      // The writer is flushed before zipping so index.html is complete inside the archive; it is
      // closed in the finally block.
      fw.flush();

      FileArchive.zipDirectory(destinationDir, outputFile.getAbsolutePath());
      IoUtils.deleteRecursively(destinationDir);
      new File(destinationDir).delete();

    } finally {
      IoUtils.closeQuietly(fw);

    }
  }

  /**
   * Uses the same type dispatch as writeArchive, but for sites on disk. This method takes
   * timestamp before versionText and passes them on as versionText, timestamp.
   */
  public static void writeDirectory(Match match, FileStore fileStore, ReportTask context, String title, String clubId,
                                    String notes, File outputFile, String destinationDir, String sourceDir,
                                    String timestamp, String versionText) throws IOException {
    if (match.type == Match.MatchType.Mixed) {
      ResultsReport2.writeReportDirectory(match,
              fileStore, context, match.loadMixedMatches(fileStore), title, clubId,
              outputFile, destinationDir, sourceDir, versionText, timestamp);

    } else if (match.type == Match.MatchType.Combined) {
      ResultsReport2.writeReportDirectory(match,
              fileStore, context, match.getCombinedMatches(), title, clubId,
              outputFile, destinationDir, sourceDir, versionText, timestamp);

    } else if (match.type.special) {
      if (match.type == Match.MatchType.Steel_Challenge) {
        ResultsHtml.writeHtmlReport(match,
                fileStore, context, title, clubId,
                outputFile, destinationDir, sourceDir, versionText, timestamp);

      } else {
        ResultsReport.writeMatchSite(match,
                fileStore, context, title, clubId,
                outputFile, destinationDir, sourceDir, versionText, timestamp);
      }

    } else {
      writeSite(match, fileStore, context, title, clubId, notes, outputFile, destinationDir, sourceDir, versionText, timestamp);

    }
  }

  /**
   * Writes an awards page for each division from ResultBuilder scores. A division can show team
   * places, the top three per class and per category, and its own top three. Divisions with fewer
   * shooters than getScoreCount are skipped.
   */
  public static void writeAwards(Writer w, Match match,
                                 FileStore fileStore,
                                 String versionText,
                                 String timestamp) throws IOException {

    String matchTitle = match.name;
    String matchDate = match.date == null ? "" : match.date;

    String subTitle = "Awards " + matchDate;
    w.write(String.format("<!DOCTYPE html>\n"
            + "<html>\n"
            + "<head>\n"
            + "<meta charset=\"utf-8\"/>\n"
            + "<style type=\"text/css\">\n"
            + "  h4 {text-align:left; margin-left:auto; margin-right:auto;}\n"
            + "  h3 {text-align:left; margin-left:auto; margin-right:auto;}\n"
            + "  th {text-align:left; padding-right:10px; padding-left:10px;}\n"
            + "  td {text-align:left; padding-right:10px; padding-left:10px;}\n"
            + "  .score_cell {text-align:right; white-space:nowrap;}\n"
            + "  .nobr {white-space:nowrap;}\n"
            + "  .division_head {border:none;}\n"
            + "</style>\n"
            + "<title>%s : %s</title>\n"
            + "</head>\n"
            + "<body>\n"
            + "<h3>%s - %s</h3>\n", StringUtils.escapeHtml(matchTitle), matchDate, StringUtils.escapeHtml(matchTitle), subTitle));

    {

      final int limit = match.getScoreCount();
      final Integer temp = match.teamSize;
      final int teamLimit = temp == null ? 0 : temp;
      final ArrayList<String> teams = match.getTeams();
      boolean doTeam = teamLimit > 0 && !teams.isEmpty();

      final ArrayList<Shooter> matchShooters = match.shooters;

      // Results are computed once and looked up by shooter key for every division.
      HashMap<String, ResultBuilder.ScoreEntry> scores = ResultBuilder.buildResults(match,
              fileStore, null, false, false, true, ResultBuilder.NO_PASSING_SCORES, null).get(0);

      for (String divisionName : match.divisions) {

        final ArrayList<Shooter> shootersInDivision =
                new Shooter.NameFilter(divisionName)
                        .and(Shooter.notDeleted)
                        .selectMatches(matchShooters, null, null);

        final int count = shootersInDivision.size();
        if (count < limit)
          continue;

        // Division shooters are sorted once with ShooterTieComparator. Class and category lists
        // are selected from this sorted list and keep its order.
        Collections.sort(shootersInDivision, new ResultBuilder.ShooterTieComparator(match,
                false, scores));

        // Team awards need a positive teamSize and at least one team name.
        if (doTeam) {
          final ArrayList<ScoreRow> rows = new ArrayList<>();

          for (Shooter shooter : shootersInDivision) {
            final String id = shooter.getKey();
            final ResultBuilder.ScoreEntry scoreEntry = scores.get(id);
            if (scoreEntry == null)
              continue;
            // Team rows are built from score entries, so shooters without an entry are left out of
            // teams.
            ScoreRow r = new ScoreRow(shooter);
            r.score = scoreEntry.rawScore;
            r.maxValue = scoreEntry.penalty;
            if (scoreEntry instanceof ResultBuilder.ComputedEntry) {
              ResultBuilder.ComputedEntry cc = (ResultBuilder.ComputedEntry) scoreEntry;
              r.stageCount = cc.scoreDigits;
              r.adjustedPoints = cc.rank;
            }
            rows.add(r);
          }

          final TreeMap<String, HashMap<String, ArrayList<ScoreRow>>> tempRows
                  = groupTeams(match, divisionName, rows);
          if (!tempRows.isEmpty()) {

            final boolean sortByTeamTime = match.type == Match.MatchType.PRS;

            for (Map.Entry<String, HashMap<String, ArrayList<ScoreRow>>> et : tempRows.entrySet()) {
              final String tName = et.getKey();
              HashMap<String, ArrayList<ScoreRow>> entry = et.getValue();

              ArrayList<ArrayList<ScoreRow>> listOfTeams = new ArrayList<>(entry.values());
              // Teams are ordered before their members are sorted, and at most teamLimit teams are
              // listed.
              Collections.sort(listOfTeams, sortByTeamTime ? new PointsHitComparator(teamLimit) : new PointsComparator(teamLimit));

              w.write("<h4>" + "Team" + " " + StringUtils.escapeHtml(divisionName) + (StringUtils.isBlank(tName) ? "" : (" " + StringUtils.escapeHtml(tName))) + "</h4>\n");

              w.write("<ol>\n");

              for (int j = 0; j < listOfTeams.size() && j < teamLimit; j++) {
                final ArrayList<ScoreRow> aTeam = listOfTeams.get(j);
                Collections.sort(aTeam, sortByTeamTime ? BY_SCORE_THEN_TIME : BY_SCORE);
                ScoreRow first = aTeam.iterator().next();
                w.write("<li>" + NumberFormatter.formatFourDecimals(sumScores(aTeam, teamLimit)) +
                        " " + StringUtils.escapeHtml(first.shooter.group) +
                        "</li>"
                );
              }

              w.write("</ol>\n");
            }
          }
        }

        for (String classMember : match.classes) {
          ArrayList<Shooter> classMemberList =
                  new Shooter.ClassificationFilter(classMember)
                          .selectMatches(shootersInDivision, null, null);

          // Classes with fewer than three shooters get no list. Each list covers the first three
          // positions, and a DQ shooter's position is skipped without being refilled.
          if (classMemberList.size() < 3)
            continue;

          w.write("<h4>" + StringUtils.escapeHtml(divisionName) + " - " + StringUtils.escapeHtml(classMember) + " (" + classMemberList.size() + ")</h4>\n");

          w.write("<ol>\n");

          for (int j = 0; j < classMemberList.size() && j < 3; j++) {
            final Shooter shooter = classMemberList.get(j);
            if (shooter.disqualifiedFlag)
              continue;

            String id = shooter.getKey();

            ResultBuilder.ScoreEntry scoreEntry = scores.get(id);
            // A shooter with no score entry is listed with dashes instead of a percentage.
            if (scoreEntry == null) {
              w.write("<li>" + "-- " + shooter.buildLabel(match.type, match.nameFormat) + "</li>\n");
            } else {
              w.write("<li>" + NumberFormatter.formatFourDecimals(scoreEntry.percentOfLeader) + "%" + " - " + shooter.buildLabel(match.type, match.nameFormat) + "</li>\n");
            }
          }

          w.write("</ol>\n");
        }

        for (String categoryName : match.categories) {
          ArrayList<Shooter> categoryList =
                  new Shooter.CategoryFilter(categoryName)
                          .selectMatches(shootersInDivision, null, null);

          // Categories need at least five shooters, and the top three positions are then listed
          // the same way as for classes.
          if (categoryList.size() < 5)
            continue;

          w.write("<h4>" + StringUtils.escapeHtml(divisionName) + " - " + StringUtils.escapeHtml(categoryName) + " (" + categoryList.size() + ")</h4>\n");

          w.write("<ol>\n");

          for (int j = 0; j < categoryList.size() && j < 3; j++) {
            final Shooter shooter = categoryList.get(j);
            if (shooter.disqualifiedFlag)
              continue;

            String id = shooter.getKey();

            ResultBuilder.ScoreEntry scoreEntry = scores.get(id);
            if (scoreEntry == null) {
              w.write("<li>" + "-- " + shooter.buildLabel(match.type, match.nameFormat) + "</li>\n");
            } else {
              w.write("<li>" + "" + NumberFormatter.formatFourDecimals(scoreEntry.percentOfLeader) + "% - " + shooter.buildLabel(match.type, match.nameFormat) + "</li>\n");
            }
          }
          w.write("</ol>\n");
        }

        // The division list shows the division size and its first three positions; a DQ shooter's
        // position stays skipped.
        w.write("<h4>" + StringUtils.escapeHtml(divisionName) + " (" + shootersInDivision.size() + ")</h4>\n");

        w.write("<ol>\n");

        for (int j = 0; j < shootersInDivision.size() && j < 3; j++) {
          final Shooter shooter = shootersInDivision.get(j);
          if (shooter.disqualifiedFlag)
            continue;

          String id = shooter.getKey();

          ResultBuilder.ScoreEntry scoreEntry = scores.get(id);
          if (scoreEntry == null) {
            w.write("<li>" + "-- " + shooter.buildLabel(match.type, match.nameFormat) + "</li>\n");
          } else {
            w.write("<li>" + "" + NumberFormatter.formatFourDecimals(scoreEntry.percentOfLeader) + "% - " + shooter.buildLabel(match.type, match.nameFormat) + "</li>\n");
          }
        }

        w.write("</ol>\n");
        w.write("<hr/>\n");

      }

    }

    String HTML3 =
            "<div style=\"text-align:left;\"><br>Generated by __VERSION__ at __TIME__</div>\n"
                    + "</body></html>";
    HTML3 = HTML3
            .replace("__VERSION__", versionText)
            .replace("__TIME__", timestamp);

    // The footer closes the page opened above.
    w.write(HTML3);
  }

  /**
   * Writes the breakdown table from buildBreakdown. There is one column per shooter name value
   * plus a Total column summing that row, and rows with no counts are skipped.
   */
  public static void writeBreakdown(Writer w,
                                    Match match,
                                    String versionText,
                                    String timestamp) throws IOException {

    TreeSet<String> regularSet = new TreeSet<>();
    final LinkedHashMap<String, Map<String, Integer>> rankings = buildBreakdown(match, regularSet);
    String reportTitle = match.name;
    String matchDate = match.date == null ? "" : match.date;

    String subTitle = "Breakdown " + matchDate;
    w.write(String.format("<!DOCTYPE html>\n"
            + "<html>\n"
            + "<head>\n"
            + "<meta charset=\"utf-8\"/>\n"
            + "<style type=\"text/css\">\n"
            + "  h4 {text-align:left; margin-left:auto; margin-right:auto;}\n"
            + "  h3 {text-align:left; margin-left:auto; margin-right:auto;}\n"
            + "  th {text-align:left; padding-right:10px; padding-left:10px;}\n"
            + "  td {text-align:left; padding-right:10px; padding-left:10px;}\n"
            + "  .score_cell {text-align:right; white-space:nowrap;}\n"
            + "  .nobr {white-space:nowrap;}\n"
            + "  .division_head {border:none;}\n"
            + "</style>\n"
            + "<title>%s : %s</title>\n"
            + "</head>\n"
            + "<body>\n"
            + "<h3>%s - %s</h3>\n", StringUtils.escapeHtml(reportTitle), matchDate, StringUtils.escapeHtml(reportTitle), subTitle));

    {
      w.write("<table cellspacing=\"0\" callpading=\"2\" border=\"1\" style=\"width: 100%; \">");
      w.write("<tr><th>Division</th>");
      for (String name : regularSet)
        w.write("<th>" + StringUtils.escapeHtml(name) + "</th>");
      w.write("<th>Total</th>");
      w.write("</tr>\n");

      for (String name : rankings.keySet()) {
        Map<String, Integer> entry = rankings.get(name);
        if (entry.isEmpty())
          continue;

        w.write("<tr><th class=\"nobr\">" + StringUtils.escapeHtml(name) + "</th>");

        int total = 0;
        for (String nameInGroup : regularSet) {
          Integer value = entry.get(nameInGroup);
          // A missing count shows a non-breaking space and adds 0 to the row total.
          w.write("<td class=\"score_cell\">" + (value == null ? "&nbsp;" : value) + "</td>");
          total += value == null ? 0 : value.intValue();
        }
        w.write("<td class=\"score_cell\"><b>" + Integer.toString(total) + "</b></td>");

        w.write("</tr>\n");
      }

      w.write("</table>");
    }

    final String HTML3 =
            "<div style=\"text-align:left;\"><br>Generated by __VERSION__ at __TIME__</div>\n"
                    + "</body></html>";

    final String VERSIONTEXT = HTML3
            .replace("__VERSION__", versionText)
            .replace("__TIME__", timestamp);

    w.write(VERSIONTEXT);
  }

  /**
   * Archive version of writeSite. Instead of files, it writes one JSON object whose fields are the
   * report pages named by their file keys, plus an "index" field with the index page, which is
   * built as a string and written last. With briefingsOnly, only stage names, briefings and USPSA
   * per-stage sheet links remain.
   */
  public static void writeArchiveSite(OutputStream stream, Match match, FileStore fileStore, ReportTask context,
                                      String clubId, String title, String notes, boolean briefingsOnly,
                                      String urlTemplate, String versionText, String timestamp) throws IOException {
    String scoreTimeText = StringUtils.reformatTimestamp(match.getLastScore());
    if (scoreTimeText == null)
      scoreTimeText = "N/A";

    String html = ("<!DOCTYPE html>\n"
            + "<html>\n"
            + "<head>\n"
            + "<meta charset=\"utf-8\"/>"
            + "<style type=\"text/css\">\n"
            + "  a {color:#003366;}\n"
            + "  h4, table {text-align:center;}\n"
            + "  th {text-align:left; padding-right:10px; padding-left:10px;}\n"
            + "  td {text-align:left; padding-right:10px; padding-left:10px;}\n"
            + "  .header_cell {text-align:right;}\n"
            + "</style>\n"
            + "</head>\n"
            + "<body>\n"
            + "<h4>__TITLE__</h4>\n"
            + "<table>\n"
            + "<tr><td class=\"header_cell\"><b>Match Name:</b></td><td>__MATCHNAME__</td></tr>\n"
            + "<tr><td class=\"header_cell\"><b>Match Date:</b></td><td>__DATE__</td></tr>\n"
            + "<tr><td class=\"header_cell\"><b>Club ID:</b></td><td>__CLUBID__</td></tr>\n"
            + "<tr><td class=\"header_cell\"><b>Last Score:</b></td><td>__LASTSCORE__</td></tr>\n"
            + "</table><br/><br/>\n")
            .replace("__TITLE__", title)
            .replace("__MATCHNAME__", StringUtils.escapeHtml(match.name))
            .replace("__DATE__", match.date == null ? "" : match.date)
            .replace("__CLUBID__", clubId)
            .replace("__LASTSCORE__", scoreTimeText) + "<table>\n";

    // The generator writes UTF-8 to stream. It is flushed at the end and not closed in this
    // method.
    JsonGenerator out = new JsonFactory().createGenerator(stream, JsonEncoding.UTF8);
    out.writeStartObject();

    AbstractCollection<String> divisions = match.getNames(false);
    if (!divisions.isEmpty()) {
      LinkedHashMap<String, LinkedHashMap<Integer, ArrayList<ScoreRow>>> prelimStageRows = new LinkedHashMap<>();

      if (!briefingsOnly) {
        html += "<tr>";
        html += "<td>__ENTRYNAME__</td>".replace("__ENTRYNAME__", "Overall");
        if (match.type == Match.MatchType.USPSA_Pistol)
          html += "<td></td>";
        // Overall entries fill prelimStageRows as in writeSite, so the stage entries below reuse
        // their stage rows.
        html += addArchiveEntry(out, match, prelimStageRows, null, -1, "overall-combined", "Combined", urlTemplate, versionText, timestamp);
        for (String division : divisions) {
          String key = StringUtils.sanitizeFileName(division);
          html += addArchiveEntry(out, match, prelimStageRows, null, -1, "overall-" + key.toLowerCase(Locale.ENGLISH), division, urlTemplate, versionText, timestamp);
        }
        html += "</tr>\n";
      }

      ArrayList<Stage> stages = match.getStages();
      for (int stageIdx = 0; stageIdx < stages.size(); stageIdx++) {
        final Stage stage = stages.get(stageIdx);
        final String stagePrefix = "stage" + Integer.toString(stageIdx) + "-";

        String stageName = stage.title();
        if (stage.customNameEnabled && stage.customName != null && !stage.customName.equals(""))
          stageName += " (" + stage.customName + ")";

        html += "<tr>";
        String pathToImage = null;
        // A briefing page is stored as its own field, written through JsonStringWriter between the
        // briefing header and footer.
        if (!StringUtils.isBlank(BriefingHtml.describeStage(match, stage))) {
          html += "<td><a href=\"__ENTRYURL__\">__ENTRYPRETTYTEXT__</a></td>"
                  .replace("__ENTRYPRETTYTEXT__", StringUtils.escapeHtml(stageName))
                  .replace("__ENTRYURL__", urlTemplate.replace("__UUID__", match.id).replace("__LINK__", stagePrefix + "briefing"));
          out.writeFieldName(stagePrefix + "briefing");
          JsonStringWriter briefing = null;
          try {
            briefing = new JsonStringWriter(out);
            BriefingHtml.writeHeader(briefing);
            Map<String, Double> noValues = Collections.emptyMap();
            BriefingHtml.writeStage(briefing, match, stage, null, fileStore, context, noValues);
            BriefingHtml.writeFooter(briefing);
          } finally {
            IoUtils.closeQuietly(briefing);
          }
        } else {
          html += "<td>__ENTRYNAME__</td>".replace("__ENTRYNAME__", StringUtils.escapeHtml(stageName));
        }

        if (match.type == Match.MatchType.USPSA_Pistol) {
          if (stage.scoreType == Stage.ScoreType.ScoreType_Chrono) {
            html += "<td></td>";
          } else {
            html += addArchiveEntry(out, match, prelimStageRows, null, stageIdx, stagePrefix + "review", "Review", urlTemplate, versionText, timestamp);
          }
        }

        if (!briefingsOnly) {
          // An image location is passed to the stage reports only when the file store resolves an
          // existing file.
          File image = fileStore.resolveFile(match.id, stage.getImageName());
          if (image != null && image.exists())
            pathToImage = "https://storage.example/match-meta/" + match.id + "/images/" + stage.getImageName();

          html += addArchiveEntry(out, match, prelimStageRows, pathToImage, stageIdx, stagePrefix + "combined", "Combined", urlTemplate, versionText, timestamp);
          for (String division : divisions) {
            html += addArchiveEntry(out, match, prelimStageRows, pathToImage, stageIdx,
                    stagePrefix + StringUtils.sanitizeFileName(division).toLowerCase(Locale.ENGLISH), division, urlTemplate, versionText, timestamp);
          }
        }
        html += "</tr>\n";
      }

      if (!briefingsOnly) {
        html += "<tr>";
        html += "<td>__ENTRYNAME__</td>".replace("__ENTRYNAME__", "Class Leaders");
        if (match.type == Match.MatchType.USPSA_Pistol)
          html += "<td></td>";
        // Class, category and team sections each start with their own fresh cache.
        LinkedHashMap<String, LinkedHashMap<Integer, ArrayList<ScoreRow>>> classRows = new LinkedHashMap<>();
        html += addArchiveEntry(out, match, classRows, null, -2, "class-combined", "Combined", urlTemplate, versionText, timestamp);
        for (String division : divisions) {
          html += addArchiveEntry(out, match, classRows, null, -2,
                  "class-" + StringUtils.sanitizeFileName(division).toLowerCase(Locale.ENGLISH), division, urlTemplate, versionText, timestamp);
        }
        html += "</tr>\n";
      }

      AbstractCollection<String> allCategories = match.getNames(true);
      if (!briefingsOnly && !allCategories.isEmpty()) {
        html += "<tr>";
        html += "<td>__ENTRYNAME__</td>".replace("__ENTRYNAME__", "Category Leaders");
        if (match.type == Match.MatchType.USPSA_Pistol)
          html += "<td></td>";
        LinkedHashMap<String, LinkedHashMap<Integer, ArrayList<ScoreRow>>> categoryRows = new LinkedHashMap<>();
        html += addArchiveEntry(out, match, categoryRows, null, -3, "category-combined", "Combined", urlTemplate, versionText, timestamp);
        for (String category : divisions) {
          if (allCategories.contains(category)) {
            html += addArchiveEntry(out, match, categoryRows, null, -3,
                    "category-" + StringUtils.sanitizeFileName(category).toLowerCase(Locale.ENGLISH), category, urlTemplate, versionText, timestamp);
          } else {
            html += "<td></td>";
          }
        }
        html += "</tr>\n";
      }

      if (!briefingsOnly && match.teamSize != null && !match.getTeams().isEmpty()) {
        html += "<tr>";
        html += "<td>__ENTRYNAME__</td>".replace("__ENTRYNAME__", "Team Results");
        if (match.type == Match.MatchType.USPSA_Pistol)
          html += "<td></td>";
        LinkedHashMap<String, LinkedHashMap<Integer, ArrayList<ScoreRow>>> teamRows = new LinkedHashMap<>();
        html += addArchiveEntry(out, match, teamRows, null, -5, "team-combined", "Combined", urlTemplate, versionText, timestamp);
        for (String division : divisions) {
          String key = StringUtils.sanitizeFileName(division);
          html += addArchiveEntry(out, match, teamRows, null, -5, "team-" + key.toLowerCase(Locale.ENGLISH), division, urlTemplate, versionText, timestamp);
        }
        html += "</tr>\n";
      }
    } else {
      html += "<tr><td><h3>There were no complete scores found</h3></td></tr>\n";
    }

    html += "</table>\n";
    if (!StringUtils.isBlank(notes))
      html += "<div style=\"width:600px; word-wrap:break-word\"><b>Notes:</b>&nbsp;&nbsp;__NOTES__</div><br/>\n"
              .replace("__NOTES__", notes);
    html += "<div style=\"text-align:left;\"><br>Generated by __VERSION__ at __TIME__</div>\n</body></html>"
            .replace("__VERSION__", versionText)
            .replace("__TIME__", timestamp);

    // The index goes in last, after every report field it links to has been written.
    out.writeStringField("index", html);
    out.writeEndObject();
    out.flush();
  }

  /**
   * A plain Double.compare of the first argument against the second, so callers swap the arguments
   * to sort descending. Double.compare places NaN above every other value and -0.0 below 0.0.
   */
  public static int compareDoubles(double rightTotal, double leftTotal) {
    return Double.compare(rightTotal, leftTotal);
  }

  /**
   * Sums score plus adjustedPoints over the first num members that are neither DQ nor unqualified.
   * Skipped members do not use up a place. The count is checked after each addition, so num 0 and
   * num 1 both sum one member.
   */
  public static double sumAvailableScores(ArrayList<ScoreRow> lhs, int num) {
    double total = 0.0;
    int i = 0;
    for (ScoreRow row : lhs) {
      if (row.shooter.disqualifiedFlag || !row.isQualified())
        continue;
      double score = row.score + row.adjustedPoints;
      total += score;
      i++;
      if (i >= num)
        break;
    }

    return total;
  }

  /**
   * Sums the first num members in list order. A DQ member counts 0 but still uses a place: num 3
   * over 90, DQ and 70 gives 160.
   */
  public static double sumScores(ArrayList<ScoreRow> lhs, int num) {
    double total = 0.0;
    int i = 0;
    for (ScoreRow row : lhs) {
      double score = row.shooter.disqualifiedFlag ? 0.0 : row.score;
      total += score;
      i++;
      if (i >= num)
        break;
    }
    return total;
  }

  /**
   * Sums the first num times, with 999 added for each DQ member among them.
   */
  public static double sumTimes(ArrayList<ScoreRow> lhs, int num) {
    double total = 0.0;
    int i = 0;
    for (ScoreRow row : lhs) {
      // DQ is worst value for this computation
      total += row.shooter.disqualifiedFlag ? 999 : row.time;
      i++;
      if (i >= num)
        break;
    }
    return total;
  }

  /**
   * Sums the truncated hits of the first num members, with DQ members adding 0.
   */
  public static int sumHits(ArrayList<ScoreRow> lhs, int num) {
    int total = 0;
    int i = 0;
    for (ScoreRow row : lhs) {
      total += row.shooter.disqualifiedFlag ? 0 : ((int) row.hits);
      i++;
      if (i >= num)
        break;
    }
    return total;

  }

  /**
   * PRS match ranking: higher score first. When no stage has customNameEnabled, lower time and
   * then name decide. Otherwise ties are broken by the summed score and time of those custom-named
   * stages only, then by name.
   */
  public static final class TeamRankComparator implements Comparator<ScoreRow> {
    public final LinkedHashMap<Integer, HashMap<String, ScoreRow>> forRankingsStageRows;

    public TeamRankComparator(LinkedHashMap<Integer, HashMap<String, ScoreRow>> forRankingsStageRows) {
      this.forRankingsStageRows = forRankingsStageRows;
    }

    @Override
    public int compare(ScoreRow lhs, ScoreRow rhs) {
      int r0 = ReportWriter.compareDoubles(rhs.score, lhs.score);
      if (r0 != 0)
        return r0;

      if (forRankingsStageRows.isEmpty()) {
        r0 = ReportWriter.compareDoubles(lhs.time, rhs.time);
        if (r0 != 0)
          return r0;
        return BY_NAME_THEN_MEMBER.compare(lhs, rhs);
      }

      // The time sums are collected crosswise (rhs time into leftTime, lhs time into rightTime)
      // and then compared as rightTime against leftTime, which puts the row with the lower total
      // time first.
      double rightSum = 0;
      double leftSum = 0;
      double leftTime = 0;
      double rightTime = 0;

      for (HashMap<String, ScoreRow> stageScores : forRankingsStageRows.values()) {
        ScoreRow stageScore = stageScores.get(rhs.shooter.getKey());
        if (stageScore != null) {
          rightSum += stageScore.score;
          leftTime += stageScore.time;
        }
        stageScore = stageScores.get(lhs.shooter.getKey());
        if (stageScore != null) {
          leftSum += stageScore.score;
          rightTime += stageScore.time;
        }
      }
      // Between rows with equal match scores, the higher summed score on the custom-named stages
      // wins.
      r0 = ReportWriter.compareDoubles(rightSum, leftSum);
      if (r0 != 0)
        return r0;

      r0 = ReportWriter.compareDoubles(rightTime, leftTime);
      if (r0 != 0)
        return r0;

      return BY_NAME_THEN_MEMBER.compare(lhs, rhs);
    }
  }

}
