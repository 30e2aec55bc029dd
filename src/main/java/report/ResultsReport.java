/*
 * Builds the HTML results pages for a shooting match and packages them either as files in a zip or
 * as string fields of one JSON object. collectScores turns each shooter's stage scorecards into
 * one Score per stage plus a match total. rankAndPercent sorts those scores and sets each one's
 * place and its percent of the leader. writeTable and writeTeamResults then render the sorted
 * scores as table rows, and writeReport wraps the tables in a full page. The ranked, removed and
 * stageScores lists are buffers owned by the caller, and every rankAndPercent call clears and
 * refills them, so each table has to be written before the next call. A negative stageIndex picks
 * a special report type instead of a single stage.
 */
package report;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import app.model.FileStore;
import app.model.Match;
import app.model.PackedScoreBits;
import app.model.Shooter;
import app.model.Stage;
import app.model.StageResult;
import app.model.StageScore;
import app.util.ArrayUtils;
import app.util.FileArchive;
import app.util.IoUtils;
import app.util.NumberFormatter;
import app.util.StringUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.Writer;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class ResultsReport {
    /**
     * Orders by first name, then last name, then the shooter's name field (the value writeTable
     * prints under Division), and finally by shooter key. Because of the key step, scores for
     * different keys never compare equal. The TreeSets built in groupByTeam rely on this, because
     * a TreeSet drops any element that compares equal to one it already holds.
     */
    public static final Comparator<Score> DEFAULT_ORDER = new Comparator<Score>() {
        @Override
        public int compare(Score left, Score right) {
            Shooter leftShooter = left.shooter;
            Shooter rightShooter = right.shooter;

            int first = leftShooter.firstName.compareTo(rightShooter.firstName);
            if (first != 0) {
                return first;
            }
            int last = leftShooter.lastName.compareTo(rightShooter.lastName);
            if (last != 0) {
                return last;
            }
            int division = leftShooter.name.compareTo(rightShooter.name);
            if (division != 0) {
                return division;
            }
            return leftShooter.getKey().compareTo(rightShooter.getKey());
        }
    };

    /**
     * Ranking used for the most-accurate report. Valid scores come before invalid ones. Among
     * valid scores, fewer procedurals win and time only breaks a tie there. For example, a score
     * of 1 procedural at 80.0 ranks above 2 procedurals at 50.0.
     */
    public static final Comparator<Score> OVERALL_ORDER = new Comparator<Score>() {
        @Override
        public int compare(Score left, Score right) {
            // When both scores are invalid, there is no time to rank by, so they fall back to
            // alphabetical order.
            if (!left.valid) {
                if (right.valid) {
                    return 1;
                }
                return DEFAULT_ORDER.compare(left, right);
            }
            if (!right.valid) {
                return -1;
            }
            // Procedurals are compared before time. A faster run with more procedural hits still
            // ranks lower.
            int procedurals = Integer.compare(left.procedurals, right.procedurals);
            if (procedurals != 0) {
                return procedurals;
            }
            int time = Double.compare(left.time, right.time);
            if (time == 0) {
                return DEFAULT_ORDER.compare(left, right);
            }
            return time;
        }
    };

    /**
     * Standard ranking. Valid non-SDQ scores come first, ordered by ascending time. SDQ scores
     * come next, then invalid scores, and names break ties inside each of the last two groups. An
     * SDQ score is always valid (collectScores sets valid before sdq), so it lands between the
     * timed scores and the invalid ones.
     */
    public static final Comparator<Score> CLASS_ORDER = new Comparator<Score>() {
        @Override
        public int compare(Score left, Score right) {
            if (left.sdq) {
                if (!right.sdq) {
                    // An SDQ score goes after a valid right-hand score but before an invalid one.
                    // This keeps the three groups in the order timed, SDQ, invalid.
                    return right.valid ? 1 : -1;
                }
                return DEFAULT_ORDER.compare(left, right);
            }
            if (!left.valid) {
                if (right.valid) {
                    return 1;
                }
                return DEFAULT_ORDER.compare(left, right);
            }
            // From here on, the left score is valid and not SDQ, so it beats any invalid or SDQ
            // score.
            if (!right.valid || right.sdq) {
                return -1;
            }
            // Lower time ranks first. An exact time tie falls back to names, so two shooters never
            // compare as equal.
            int time = Double.compare(left.time, right.time);
            if (time == 0) {
                return DEFAULT_ORDER.compare(left, right);
            }
            return time;
        }
    };

    /**
     * Maps class codes to a rank where a smaller number means a higher class: DM is 0 and NV is 5.
     * classRank, countBehind and the class award section of writeAwards all read this order.
     */
    public static final LinkedHashMap<String, Integer> CLASS_RANKS = new LinkedHashMap<String, Integer>();
    /**
     * Maps spelled-out class names to their codes. UNCLASSIFIED maps to UN, which has no entry in
     * CLASS_RANKS, so classRank gives -1 for it.
     */
    public static final LinkedHashMap<String, String> CLASS_ALIASES = new LinkedHashMap<String, String>();

    static {
        CLASS_RANKS.put("DM", 0);
        CLASS_RANKS.put("MA", 1);
        CLASS_RANKS.put("EX", 2);
        CLASS_RANKS.put("SS", 3);
        CLASS_RANKS.put("MM", 4);
        CLASS_RANKS.put("NV", 5);
        CLASS_ALIASES.put("DISTINGUISHEDMASTER", "DM");
        CLASS_ALIASES.put("MASTER", "MA");
        CLASS_ALIASES.put("EXPERT", "EX");
        CLASS_ALIASES.put("SHARPSHOOTER", "SS");
        CLASS_ALIASES.put("MARKSMAN", "MM");
        CLASS_ALIASES.put("NOVICE", "NV");
        CLASS_ALIASES.put("UNCLASSIFIED", "UN");
    }

    /**
     * Writes one report page into the JSON object as a field named fileName and returns the index
     * cell that links to it. writeFieldName must come before writeEntryPage, because the page
     * becomes that field's value. In the link, __UUID__ in entryUrl becomes the match id and
     * __LINK__ becomes the strictly URL-encoded field name. The call order of entryCell therefore
     * also sets the field order in the JSON object.
     */
    public static String entryCell(JsonGenerator stream, Match match, String fileName, String label, int stageIndex,
            boolean overall, String category, LinkedHashSet<String> divisionFilter, String entryUrl,
            String endTime, String version) throws IOException {
        stream.writeFieldName(fileName);
        writeEntryPage(stream, match, stageIndex, overall, category, divisionFilter, false, version, endTime);
        String html = "<td><a href=\"__ENTRYURL__\">__ENTRYPRETTYTEXT__</a></td>";
        String prettyLabel = StringUtils.escapeHtml(label);
        String url = entryUrl.replace("__UUID__", match.id);
        // __LINK__ is replaced inside the URL before that URL is put into the cell template. A
        // field name with spaces or slashes is therefore encoded only inside the link.
        return html.replace("__ENTRYPRETTYTEXT__", prettyLabel).replace("__ENTRYURL__",
                url.replace("__LINK__", StringUtils.urlEncodeStrict(fileName)));
    }

    /**
     * Writes the index cell that links to relativePath and then writes the linked report itself to
     * outputDir/relativePath. The cell is written before the report file exists. If
     * writeReportFile throws, the index already holds a link to a partly written page.
     */
    public static void writeEntryLink(FileWriter writer, String outputDir, String relativePath, Match match,
            int stageIndex, boolean overall, String label, String category,
            LinkedHashSet<String> divisionFilter, String version, String endTime) throws IOException {
        int slash = relativePath.lastIndexOf('/');
        String html = "<td><a href=\"__ENTRYURL__\">__ENTRYPRETTYTEXT__</a></td>";
        String prettyLabel = StringUtils.escapeHtml(label);
        String url;
        // Only the last path segment is URL-encoded, so the directory separators stay intact. For
        // example, "results/overall-combined.html" becomes "results/" followed by the encoded
        // "overall-combined.html".
        if (slash == -1) {
            url = StringUtils.urlEncodeStrict(relativePath);
        } else {
            String base = relativePath.substring(0, slash + 1);
            url = base + StringUtils.urlEncodeStrict(relativePath.substring(slash + 1));
        }
        writer.write(html.replace("__ENTRYPRETTYTEXT__", prettyLabel).replace("__ENTRYURL__", url));
        writeReportFile(match, stageIndex, overall, category, divisionFilter,
                new File(outputDir, relativePath), false, version, endTime);
    }

    /**
     * Counts how many shooters placed after shooterKey in ranked and have a class rank number less
     * than or equal to that shooter's. The list must already be in finishing order. For example,
     * an MA shooter (rank 1) at index 3 of 10 is counted against indices 4 to 9, and any DM (0),
     * MA (1) or rank -1 shooter there adds one.
     */
    public static int countBehind(ArrayList<Shooter> ranked, String shooterKey, String clazz) {
        int classRank = classRank(clazz);
        // A rank-0 class has no higher class above it, so the count is defined as zero for it.
        if (classRank == 0) {
            return 0;
        }
        int index = indexOfShooter(ranked, shooterKey);
        // A key that is not in the list also gives zero instead of counting from the start.
        if (index == -1) {
            return 0;
        }

        int behind = 0;
        for (int i = index + 1; i < ranked.size(); i++) {
            Shooter shooter = ranked.get(i);
            // Compares rank numbers, not class names. A shooter whose classification classRank
            // cannot resolve has -1, which is below every real rank, so that shooter is counted
            // too.
            if (classRank >= classRank(shooter.classification).intValue()) {
                behind++;
            }
        }
        return behind;
    }

    /**
     * Groups scores into teams by shooter.group under the key "division:group" and skips shooters
     * with a blank group. Each team is a TreeSet in CLASS_ORDER, so its members iterate fastest
     * first. Teams with fewer than teamSize members are dropped. The rest are sorted by the summed
     * time of their best teamSize members, lowest first.
     */
    public static ArrayList<TreeSet<Score>> groupByTeam(final Match match, String division,
            final int teamSize, ArrayList<Score> scores) {
        HashMap<String, TreeSet<Score>> groups = new HashMap<String, TreeSet<Score>>();
        for (int i = 0; i < scores.size(); i++) {
            Score score = scores.get(i);
            Shooter shooter = score.shooter;
            if (!StringUtils.isBlank(shooter.group)) {
                String teamKey = division + ":" + shooter.group;
                TreeSet<Score> team = groups.get(teamKey);
                if (team == null) {
                    // CLASS_ORDER gives zero only for the same shooter key, so no team member is
                    // lost to the TreeSet.
                    team = new TreeSet<Score>(CLASS_ORDER);
                    groups.put(teamKey, team);
                }
                team.add(score);
            }
        }
        ArrayList<TreeSet<Score>> teams = new ArrayList<TreeSet<Score>>();
        for (TreeSet<Score> team : groups.values()) {
            // For example, with teamSize 3, a group of two shooters is left out of the team
            // results entirely.
            if (team.size() >= teamSize) {
                teams.add(team);
            }
        }
        Collections.sort(teams, new Comparator<TreeSet<Score>>() {
            @Override
            public int compare(TreeSet<Score> left, TreeSet<Score> right) {
                double leftTotal = sumTopScores(left, teamSize);
                double rightTotal = sumTopScores(right, teamSize);
                // teams without a total sort last
                if (leftTotal == 0.0) {
                    leftTotal = 1000000.0;
                }
                if (rightTotal == 0.0) {
                    rightTotal = 1000000.0;
                }
                // A lower summed time ranks higher; for example, a team at 135.20 places above one
                // at 140.00.
                int totals = Double.compare(leftTotal, rightTotal);
                if (totals != 0) {
                    return totals;
                }
                // Ties on total fall back to the group name of each team's fastest member, with
                // the arguments passed to compareNullable in reverse order.
                String leftTeam = left.isEmpty() ? null : left.first().shooter.group;
                String rightTeam = right.isEmpty() ? null : right.first().shooter.group;
                return StringUtils.compareNullable(rightTeam, leftTeam);
            }
        });
        return teams;
    }

    /**
     * Writes one complete report page to a file. The writer is closed in finally, so the file
     * handle is released even when writeReport throws, and the exception still reaches the caller.
     */
    public static void writeReportFile(Match match, int stageIndex, boolean overall, String category,
            LinkedHashSet<String> divisionFilter, File output, boolean matchFormat,
            String version, String endTime) throws IOException {
        FileWriter writer = null;
        try {
            writer = new FileWriter(output);
            writeReport(match, stageIndex, overall, category, divisionFilter, writer,
                    matchFormat, version, endTime);
        } finally {
            IoUtils.closeQuietly(writer);
        }
    }

    // stageIndex: a stage number, or -1 overall, -2 class leaders, -3 category leaders,
    // -4 most accurate, -5 team results, -7 clean report
    public static void writeReport(Match match, int stageIndex, boolean overall, String category,
            LinkedHashSet<String> divisionFilter, Writer writer, boolean matchFormat,
            String version, String endTime) throws IOException {
        // These three buffers are refilled by every rankAndPercent call below. Each writeTable or
        // writeTeamResults call has to consume them before the next refill.
        ArrayList<Score> ranked = new ArrayList<Score>();
        ArrayList<Score> removed = new ArrayList<Score>();
        // Holds one map per stage, keyed by shooter key. It is created up front so that
        // collectScores can index it by stage position.
        ArrayList<HashMap<String, Score>> stageScores = new ArrayList<HashMap<String, Score>>();
        ArrayList<Stage> stages = match.getStages();
        for (int i = 0; i < stages.size(); i++) {
            stageScores.add(new HashMap<String, Score>());
        }

        String title = "";
        // A stage title uses the stage name, and appends the custom name in parentheses only when
        // that is enabled and non-empty.
        if (stageIndex > -1) {
            Stage stage = stages.get(stageIndex);
            title = "Stage Results - " + stage.name;
            if (stage.customNameEnabled) {
                String customName = stage.customName;
                if (customName != null && !customName.equals("")) {
                    title = title + " (" + stage.customName + ")";
                }
            }
        }
        // For stage pages the else branch still runs, but none of its negative codes match, so the
        // stage title is kept.
        if (stageIndex == -1) {
            title = (matchFormat ? "Review" : "Match") + " Results - "
                    + (overall ? "Combined" : "By Division");
        } else {
            String categorySuffix = overall ? "Combined (All Divisions)" : category;
            if (stageIndex == -2) {
                title = "Class Leaders - " + categorySuffix;
            } else if (stageIndex == -3) {
                title = "Category Leaders - " + categorySuffix;
            } else if (stageIndex == -4) {
                title = "Most Accurate";
            } else if (stageIndex == -7) {
                title = "Clean Report";
            } else if (stageIndex == -5) {
                title = "Team Results";
            }
        }

        String matchName = (match.name != null) ? match.name : "Unknown";
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"/>"
                + "<style type=\"text/css\">"
                + "  table {border-collapse:collapse;}"
                + "  a {color:#003366;}"
                + "  h4, table {text-align:center;}"
                + "  th {text-align:left; padding-right:10px; padding-left:10px; border: 1px solid gray;}"
                + "  td {text-align:left; padding-right:10px; padding-left:10px; border: 1px solid gray;}"
                + "  .time_cell {text-align:right; padding-right:4px; white-space:nowrap;}"
                + "  .name_cell {white-space:nowrap;}"
                + "  .rank_cell {text-align:right; padding-right:4px;}"
                + "  .bold_cell {font-weight:bold;}"
                + "  .score_cell {text-align:right;}"
                + "  .stage_head {text-align:center;}"
                + "  .division_head {border:none;}"
                + "</style>"
                + "<style type=\"text/css\" media=\"print\">"
                + "  body { zoom:30%; }"
                + "  table { width:100%; }"
                + "  th, td { border: .1px solid gray; vertical-align: middle; }"
                + "</style>"
                + "<title>__NAME__ : __DATE__</title></head>"
                + "<body><div>__NAME__<br>  __DATE__<br>  __TITLE__ </div>"
                + "<table cellspacing=\"0\">";
        // String.replace replaces every occurrence, so __NAME__ and __DATE__ are filled in both
        // the title tag and the page header.
        writer.write(html.replace("__NAME__", StringUtils.escapeHtml(matchName))
                .replace("__DATE__", StringUtils.escapeHtml(match.date != null ? match.date : "Unknown"))
                .replace("__TITLE__", StringUtils.escapeHtml(title)));

        // Only combined pages pass the division filter. Per-division pages pass null, and
        // collectScores then matches a single division by name instead.
        LinkedHashSet<String> divisionSelection = overall ? divisionFilter : null;
        if (stageIndex >= -1) {
            // A combined page, or a page for one named category, produces a single table.
            // Otherwise the page gets one table per division, and each table is ranked against
            // only that division's shooters.
            if (overall || category != null) {
                rankAndPercent(match, ranked, removed, stageScores, stages, stageIndex,
                        divisionSelection, category, ReportWriter.allNames, null);
                writeTable(writer, match, stageIndex, overall, category, ranked, removed, stageScores, matchFormat);
            } else {
                LinkedHashSet<String> divisions = match.getNames(false);
                for (String division : divisions) {
                    rankAndPercent(match, ranked, removed, stageScores, stages, stageIndex,
                            divisionSelection, division, divisions, null);
                    writeTable(writer, match, stageIndex, overall, division, ranked, removed, stageScores, matchFormat);
                }
            }
        } else if (stageIndex == -2) {
            // Class leaders produces one table per match class. collectScores keeps shooters whose
            // classification equals that class and whose division is in this set. The set holds
            // every division name when combined, or just the given category otherwise.
            LinkedHashSet<String> divisions = overall ? match.getNames(false) : new LinkedHashSet<String>();
            if (!overall) {
                divisions.add(category);
            }
            for (String clazz : match.classes) {
                rankAndPercent(match, ranked, removed, stageScores, stages, stageIndex,
                        divisionSelection, clazz, divisions, null);
                writeTable(writer, match, stageIndex, overall, clazz, ranked, removed, stageScores, matchFormat);
            }
        } else if (stageIndex == -3) {
            // Category leaders works the same way, once per match category. collectScores keeps
            // shooters that isInCategory accepts and whose division is in this set.
            LinkedHashSet<String> categories = overall ? match.getNames(true) : new LinkedHashSet<String>();
            if (!overall) {
                categories.add(category);
            }
            for (String item : match.categories) {
                rankAndPercent(match, ranked, removed, stageScores, stages, stageIndex,
                        divisionSelection, item, categories, null);
                writeTable(writer, match, stageIndex, overall, item, ranked, removed, stageScores, matchFormat);
            }
        } else if (stageIndex == -4 || stageIndex == -7) {
            // Most accurate and clean report always cover the whole match. collectScores ignores
            // the division filters for these two codes.
            LinkedHashSet<String> allNames = ReportWriter.allNames;
            rankAndPercent(match, ranked, removed, stageScores, stages, stageIndex,
                    allNames, null, allNames, null);
            writeTable(writer, match, stageIndex, overall, null, ranked, removed, stageScores, matchFormat);
        } else if (stageIndex == -5) {
            if (overall) {
                rankAndPercent(match, ranked, removed, stageScores, stages, stageIndex,
                        divisionSelection, category, ReportWriter.allNames, null);
                writeTeamResults(writer, match, stageIndex, true, "Combined", ranked);
            } else {
                LinkedHashSet<String> divisions = match.getNames(false);
                if (category != null) {
                    rankAndPercent(match, ranked, removed, stageScores, stages, stageIndex,
                            divisionSelection, category, divisions, null);
                    writeTeamResults(writer, match, stageIndex, false, category, ranked);
                } else {
                    for (String division : divisions) {
                        rankAndPercent(match, ranked, removed, stageScores, stages, stageIndex,
                                divisionSelection, division, divisions, null);
                        writeTeamResults(writer, match, stageIndex, false, division, ranked);
                    }
                }
            }
        }

        // The table and footer are written and the writer is flushed but not closed. The caller
        // owns the writer, which may be a file or a JSON string wrapper.
        writer.write("</table>\n");
        String footer = "<div style=\"text-align:left;\"><br>Generated by __VERSION__ at __TIME__</div>\n"
                + "</body></html>";
        writer.write(footer.replace("__VERSION__", version).replace("__TIME__", endTime));
        writer.flush();
    }

    /**
     * Builds a complete static results site and zips it into output. It clears outputDir, archives
     * the match files as results/match.psc, and writes index.html as a grid of links. Each link
     * writes its own report page under results/. The whole directory is then zipped and deleted.
     * outputDir is joined to "results" and "index.html" by plain string concatenation, so it must
     * end with a path separator.
     */
    public static void writeMatchSite(Match match, FileStore storage, ReportTask reportTask,
            String title, String clubId, File output, String outputDir, String matchPath,
            String version, String endTime) throws IOException {
        FileWriter writer = null;
        IoUtils.deleteRecursively(outputDir);
        // The results directory must exist before the match archive and the report pages are
        // written into it.
        new File(new File(outputDir + "results").getAbsolutePath()).mkdirs();

        FileArchive.zipFiles(matchPath, match.getFileNames(),
                new File(outputDir + "results/match.psc").getAbsolutePath());

        String lastScore = StringUtils.reformatTimestamp(match.getLastScore());
        // reformatTimestamp can give null, and the index then shows N/A for the last score.
        if (lastScore == null) {
            lastScore = "N/A";
        }

        try {
            writer = new FileWriter(new File(outputDir + "index.html"));
            String html = "<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\"/>"
                    + "<style type=\"text/css\">\n"
                    + "  a {color:#003366;}\n"
                    + "  h4, table {text-align:center;}\n"
                    + "  th {text-align:left; padding-right:10px; padding-left:10px;}\n"
                    + "  td {text-align:left; padding-right:10px; padding-left:10px;}\n"
                    + "  .header_cell {text-align:right;}\n"
                    + "</style>\n</head>\n<body>\n"
                    + "<h4>__TITLE__</h4>\n"
                    + "<table>\n"
                    + "<tr><td class=\"header_cell\"><b>Match Name:</b></td><td>__MATCHNAME__</td></tr>\n"
                    + "<tr><td class=\"header_cell\"><b>Match Date:</b></td><td>__DATE__</td></tr>\n"
                    + "<tr><td class=\"header_cell\"><b>Club ID:</b></td><td>__CLUBID__</td></tr>\n"
                    + "<tr><td class=\"header_cell\"><b>Last Score:</b></td><td>__LASTSCORE__</td></tr>\n"
                    + "</table><br/><br/>\n";
            writer.write(html.replace("__TITLE__", StringUtils.escapeHtml(title))
                    .replace("__MATCHNAME__", StringUtils.escapeHtml(match.name != null ? match.name : "Unknown"))
                    .replace("__DATE__", StringUtils.escapeHtml(match.date != null ? match.date : "Unknown"))
                    .replace("__CLUBID__", clubId)
                    .replace("__LASTSCORE__", lastScore));
            writer.write("<table>\n");

            // A match with no division names gets one "no complete scores" row instead of the
            // report grid.
            LinkedHashSet<String> divisions = match.getNames(false);
            if (!divisions.isEmpty()) {
                writer.write("<tr>");
                writer.write("<td>__ENTRYNAME__</td>".replace("__ENTRYNAME__", "Overall"));

                LinkedHashSet<String> empty = ReportWriter.allNames;
                // The combined column links a page over all divisions (overall true). The division
                // columns that follow pass a null division filter and the division name as the
                // category.
                writeEntryLink(writer, outputDir, "results/overall-combined.html",
                        match, -1, true, "Combined", null, empty, version, endTime);
                for (String division : divisions) {
                    // Division names are sanitized into file names, so the same division always
                    // maps to the same page path.
                    String path = "results/overall-" + StringUtils.sanitizeFileName(division) + ".html";
                    writeEntryLink(writer, outputDir, path, match, -1, false, division, division, null, version, endTime);
                }
                writer.write("</tr>\n");

                ArrayList<Stage> stages = match.getStages();
                for (int i = 0; i < stages.size(); i++) {
                    Stage stage = stages.get(i);
                    String stageLabel = stage.label();
                    // Stage file names use the zero-based stage position, for example
                    // "results/stage0-combined.html" for the first stage.
                    String stagePrefix = "results/stage" + i + "-";

                    writer.write("<tr>");
                    // The stage label becomes a link only when the stage has a non-blank
                    // description. That branch also writes the briefing page it links to.
                    if (!StringUtils.isBlank(BriefingHtml.describeStage(match, stage))) {
                        String link = "<td><a href=\"__ENTRYURL__\">__ENTRYPRETTYTEXT__</a></td>";
                        String url = link.replace("__ENTRYPRETTYTEXT__", StringUtils.escapeHtml(stageLabel));
                        url = url.replace("__ENTRYURL__", stagePrefix + "briefing.html");
                        writer.write(url);
                        BriefingHtml.writeStageFile(outputDir + stagePrefix + "briefing.html",
                                match, stage, new File(outputDir + "results"), storage, reportTask);
                    } else {
                        writer.write("<td>__ENTRYNAME__</td>".replace("__ENTRYNAME__", StringUtils.escapeHtml(stageLabel)));
                    }

                    writeEntryLink(writer, outputDir, stagePrefix + "combined.html",
                            match, i, true, "Combined", null, empty, version, endTime);
                    for (String division : divisions) {
                        String path = stagePrefix + StringUtils.sanitizeFileName(division) + ".html";
                        writeEntryLink(writer, outputDir, path, match, i, false, division, division, null, version, endTime);
                    }
                    writer.write("</tr>\n");
                }

                writer.write("<tr>");
                writer.write("<td>__ENTRYNAME__</td>".replace("__ENTRYNAME__", "Class Leaders"));
                writeEntryLink(writer, outputDir, "results/class-combined.html",
                        match, -2, true, "Combined", null, empty, version, endTime);
                for (String division : divisions) {
                    String path = "results/class-" + StringUtils.sanitizeFileName(division) + ".html";
                    writeEntryLink(writer, outputDir, path, match, -2, false, division, division, null, version, endTime);
                }
                writer.write("</tr>\n");

                LinkedHashSet<String> categories = match.getNames(true);
                if (!categories.isEmpty()) {
                    writer.write("<tr>");
                    writer.write("<td>__ENTRYNAME__</td>".replace("__ENTRYNAME__", "Category Leaders"));
                    writeEntryLink(writer, outputDir, "results/category-combined.html",
                            match, -3, true, "Combined", null, empty, version, endTime);
                    // Divisions that are not categories get an empty cell, so the row keeps the
                    // same columns as the rows above it.
                    for (String division : divisions) {
                        if (categories.contains(division)) {
                            String path = "results/category-" + StringUtils.sanitizeFileName(division) + ".html";
                            writeEntryLink(writer, outputDir, path, match, -3, false, division, division, null, version, endTime);
                        } else {
                            writer.write("<td></td>");
                        }
                    }
                    writer.write("</tr>\n");
                }

                // The team row appears only when the match has a team size and at least one team.
                if (match.teamSize != null && !match.getTeams().isEmpty()) {
                    writer.write("<tr>");
                    writer.write("<td>__ENTRYNAME__</td>".replace("__ENTRYNAME__", "Team Results"));
                    writeEntryLink(writer, outputDir, "results/team-combined.html",
                            match, -5, true, "Combined", null, empty, version, endTime);
                    for (String division : divisions) {
                        String path = "results/team-" + StringUtils.sanitizeFileName(division) + ".html";
                        writeEntryLink(writer, outputDir, path, match, -5, false, division, division, null, version, endTime);
                    }
                    writer.write("</tr>\n");
                }

                // Most accurate is written only for IDPA matches, and clean report only for
                // matches tagged "sass".
                if (isIdpa(match)) {
                    writer.write("<tr>");
                    writer.write("<td>__ENTRYNAME__</td>".replace("__ENTRYNAME__", "Most Accurate"));
                    writeEntryLink(writer, outputDir, "results/most-accurate-combined.html",
                            match, -4, true, "Combined", null, empty, version, endTime);
                    writer.write("</tr>\n");
                }

                if (hasSassOption(match)) {
                    writer.write("<tr>");
                    writer.write("<td>__ENTRYNAME__</td>".replace("__ENTRYNAME__", "Clean Report"));
                    writeEntryLink(writer, outputDir, "results/clean-combined.html",
                            match, -7, true, "Combined", null, empty, version, endTime);
                    writer.write("</tr>\n");
                }
            } else {
                writer.write("<tr><td><h3>There were no complete scores found</h3></td></tr>\n");
            }

            writer.write("</table>\n");
            String footer = "<div style=\"text-align:left;\"><br>Generated by __VERSION__ at __TIME__</div>\n"
                    + "</body></html>";
            writer.write(footer.replace("__VERSION__", version).replace("__TIME__", endTime));
            // Flushing pushes index.html to disk before the directory is zipped. The writer itself
            // is only closed in finally, after zipping.
            writer.flush();

            FileArchive.zipDirectory(outputDir, output.getAbsolutePath());
            // deleteRecursively is followed by a direct delete of outputDir, so that the directory
            // itself is removed as well.
            IoUtils.deleteRecursively(outputDir);
            new File(outputDir).delete();
        } finally {
            IoUtils.closeQuietly(writer);
        }
    }

    /**
     * Writes the awards page. It lists the top fifth of each category and of each division, one
     * most-accurate shooter, and the class awards inside each division. Every listed score comes
     * from the map that ResultBuilder builds, keyed by shooter key. Each list reads shooters in
     * the order set by ShooterTieComparator.
     */
    public static void writeAwards(Writer writer, Match match, FileStore storage,
            String version, String endTime) throws IOException {
        // The first element of the buildResults result is used as a map from shooter key to score
        // entry. Later lookups assume every listed shooter has an entry.
        HashMap<String, ResultBuilder.ScoreEntry> scores = (HashMap) ResultBuilder.buildResults(match, storage,
                ReportWriter.allNames, false, false, true, ResultBuilder.NO_PASSING_SCORES, null).get(0);

        String header = "<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\"/>\n"
                + "<style type=\"text/css\">\n"
                + "  h4 {text-align:left; margin-left:auto; margin-right:auto;}\n"
                + "  h3 {text-align:left; margin-left:auto; margin-right:auto;}\n"
                + "  th {text-align:left; padding-right:10px; padding-left:10px;}\n"
                + "  td {text-align:left; padding-right:10px; padding-left:10px;}\n"
                + "  .score_cell {text-align:right; white-space:nowrap;}\n"
                + "  .nobr {white-space:nowrap;}\n"
                + "  .division_head {border:none;}\n"
                + "</style>\n<title>%s : %s</title>\n</head>\n<body>\n<h3>%s - %s</h3>\n";
        String matchName = match.name;
        String date = match.date != null ? match.date : "";
        writer.write(String.format(header,
                StringUtils.escapeHtml(matchName),
                StringUtils.escapeHtml(date),
                StringUtils.escapeHtml(matchName),
                "Awards " + StringUtils.escapeHtml(date)));

        ArrayList<Shooter> shooters = match.getShooters();
        // This sort sets the order for every award list below. The filters keep that order, so
        // index 0 of a selection is its best finisher.
        Collections.sort(shooters, new ResultBuilder.ShooterTieComparator(match, true, scores));

        for (String category : match.getCategories()) {
            Shooter.CategoryFilter filter = new Shooter.CategoryFilter(category);
            ArrayList<Shooter> selected = filter.selectMatches(shooters, null, null);
            if (!selected.isEmpty()) {
                // the top fifth of each category gets an award
                int count = (int) Math.ceil(selected.size() / 5.0);
                writer.write("<h4>Category: " + StringUtils.escapeHtml(category) + " (" + selected.size() + ")</h4>\n");
                writer.write("<ol>\n");
                // A disqualified shooter still uses up one of the count slots, and the next
                // shooter does not replace them. For example, a category of 11 gets ceil(2.2) = 3
                // slots, and a DQ among those three leaves two names.
                for (int i = 0; i < count; i++) {
                    Shooter shooter = selected.get(i);
                    if (shooter.disqualifiedFlag) {
                        continue;
                    }
                    ResultBuilder.ScoreEntry score = scores.get(shooter.getKey());
                    // Locale.ENGLISH keeps the decimal point as a dot whatever the default locale
                    // is, for example 97.1234%.
                    writer.write("<li>" + String.format(Locale.ENGLISH, "%.4f%%", score.percentOfLeader)
                            + " -- " + StringUtils.escapeHtml(shooter.describe(match.type,
                                    match.nameFormat).toString())
                            + " &nbsp;&nbsp;" + StringUtils.escapeHtml(shooter.memberId)
                            + (StringUtils.isBlank(shooter.classification) ? ""
                                    : " / " + StringUtils.escapeHtml(shooter.classification))
                            + "</li>\n");
                }
                writer.write("</ol>\n");
            }
        }
        writer.write("<hr/>\n");

        ArrayList<Stage> stages = match.getStages();
        ArrayList<Shooter> most = new ArrayList<Shooter>(shooters);
        Collections.sort(most, new ResultBuilder.ShooterOrderComparator(match, scores));
        // Walks shooters in ShooterOrderComparator order and awards only the first finished
        // shooter with no Hits on Non-Threat on any stage. The flag is reset after each rejected
        // shooter, and the outer break stops after the first winner. If the match has no such item
        // (hitsIndex is -1), the first finished shooter wins.
        boolean allHits = true;

        int hitsIndex = match.indexOfItem("Hits on Non-Threat");
        for (Shooter shooter : most) {
            ResultBuilder.DetailedEntry entry = (ResultBuilder.DetailedEntry) scores.get(shooter.getKey());
            if (entry != null && entry.finished) {
                for (Stage stage : stages) {
                    StageResult result = stage.getScorecard(shooter.getKey());
                    if (result != null && hitsIndex > -1 && result.zoneHits != null
                            && result.zoneHits[hitsIndex] > 0) {
                        allHits = false;
                        break;
                    }
                }
                // The shooter was rejected, so the flag is set back to true before the next
                // shooter is checked.
                if (!allHits) {
                    allHits = true;
                } else {
                    // The heading is written only once a shooter qualifies, so the section is
                    // absent when no one does.
                    writer.write("<h4>Category: Most Accurate</h4>\n");
                    writer.write("<ul>\n");
                    writer.write("<li>" + String.format(Locale.ENGLISH, "%.4f%%", entry.percentOfLeader)
                            + " (" + entry.stageRow.procedurals + ") -- "
                            + StringUtils.escapeHtml(shooter.describe(match.type,
                                    match.nameFormat).toString())
                            + " &nbsp;&nbsp;" + StringUtils.escapeHtml(shooter.memberId)
                            + (StringUtils.isBlank(shooter.classification) ? ""
                                    : " / " + StringUtils.escapeHtml(shooter.classification))
                            + "</li>\n");
                    writer.write("</ul>\n");
                    writer.write("<hr/>\n");
                    break;
                }
            }
        }

        Set<String> divisions = match.getNames();
        for (String division : divisions) {
            Shooter.NameFilter filter = new Shooter.NameFilter(division);
            ArrayList<Shooter> selected = filter.selectMatches(shooters, null, null);
            if (!selected.isEmpty()) {
                int count = (int) Math.ceil(selected.size() / 5.0);
                writer.write("<h4>Division: " + StringUtils.escapeHtml(division) + " (" + selected.size() + ")</h4>\n");
                writer.write("<ol>\n");
                for (int i = 0; i < count; i++) {
                    Shooter shooter = selected.get(i);
                    if (shooter.disqualifiedFlag) {
                        continue;
                    }
                    ResultBuilder.ScoreEntry score = scores.get(shooter.getKey());
                    writer.write("<li>" + String.format(Locale.ENGLISH, "%.4f%%", score.percentOfLeader)
                            + " -- " + StringUtils.escapeHtml(shooter.buildLabel(
                                    match.type, match.nameFormat))
                            + " &nbsp;&nbsp;" + StringUtils.escapeHtml(shooter.memberId)
                            + (StringUtils.isBlank(shooter.classification) ? ""
                                    : " / " + StringUtils.escapeHtml(shooter.classification))
                            + "</li>\n");
                }
                writer.write("</ol>\n");
            }
        }
        writer.write("<hr/>\n");

        AbstractCollection<String> classNames = match.getClassList();
        // Keys are class ranks in reverse order, so the class sections run from the lowest class
        // (largest rank number) up to the highest. Classes that classRank reports as -1 are left
        // out. Two names with the same rank, such as MA and MASTER, share one key, and the later
        // name wins.
        TreeMap<Integer, String> sortedClasses = new TreeMap<Integer, String>(Collections.reverseOrder());
        for (String clazz : classNames) {
            Integer rank = classRank(clazz);
            if (rank > -1) {
                sortedClasses.put(rank, clazz);
            }
        }

        for (String division : divisions) {
            Shooter.NameFilter divFilter = new Shooter.NameFilter(division);
            ArrayList<Shooter> divShooters = divFilter.selectMatches(shooters, null, null);
            if (divShooters.isEmpty()) {
                continue;
            }
            // The division winner is the first shooter in sorted order. The class sections below
            // leave the winner out.
            Shooter winner = divShooters.get(0);
            boolean wroteClass = false;

            for (String clazz : sortedClasses.values()) {
                Shooter.ClassificationFilter classFilter = new Shooter.ClassificationFilter(clazz);
                ArrayList<Shooter> selected = classFilter.selectMatches(divShooters, null, null);
                int classCount = selected.size();
                // A class is skipped when it is empty or when its only member is the division
                // winner.
                if (selected.isEmpty() || (classCount == 1 && winner == selected.get(0))) {
                    continue;
                }

                // The number of numbered class awards is ceil(class size / 5). For example, a
                // class of 7 gets 2.
                int pageCount = (int) Math.ceil(classCount / 5.0);
                boolean wroteHeading = false;
                // The loop covers every class member, not just the award count, because a shooter
                // past that count can still qualify for a match bump.
                for (int i = 0; i < classCount; i++) {
                    Shooter shooter = selected.get(i);
                    // Skipped shooters still advance i, so they hold their position in the class
                    // order.
                    if (shooter.disqualifiedFlag || shooter == winner) {
                        continue;
                    }
                    // The heading is written lazily, on the first shooter actually considered, so
                    // a class whose members are all skipped leaves no empty list behind.
                    if (!wroteHeading) {
                        writer.write("<h4>Division/Class: " + StringUtils.escapeHtml(division) + " / "
                                + StringUtils.escapeHtml(clazz) + " (" + classCount + ")</h4>\n");
                        writer.write("<ol>\n");
                        wroteHeading = true;
                        wroteClass = true;
                    }
                    // beating enough shooters of the same or a higher class earns a bump
                    boolean bump = countBehind(divShooters, shooter.getKey(), shooter.classification) >= (i + 1) * 9;
                    // A shooter is shown when they are within the award count or earned a bump.
                    // Bumped shooters past the count get an unnumbered item. For example, the
                    // fourth member (i = 3) of a class of 7 is shown only if at least 36 shooters
                    // with the same or a better rank number finish behind them in the division.
                    if (!(i < pageCount || bump)) {
                        continue;
                    }
                    ResultBuilder.ScoreEntry score = scores.get(shooter.getKey());
                    writer.write("<li" + (i < pageCount ? ">" : " style=\"list-style-type: none;\">")
                            + String.format(Locale.ENGLISH, "%.4f%%", score.percentOfLeader)
                            + " -- " + StringUtils.escapeHtml(shooter.buildLabel(
                                    match.type, match.nameFormat))
                            + " &nbsp;&nbsp;" + StringUtils.escapeHtml(shooter.memberId)
                            + (bump ? "&nbsp;&nbsp;<b>Match Bump</b>" : "")
                            + "</li>\n");
                }
                if (wroteHeading) {
                    writer.write("</ol>\n");
                }
            }
            // The separator is written only when this division produced at least one class
            // section.
            if (wroteClass) {
                writer.write("<hr/>\n");
            }
        }

        String footer = "<div style=\"text-align:left;\"><br>Generated by __VERSION__ at __TIME__</div>\n"
                + "</body></html>";
        writer.write(footer.replace("__VERSION__", version).replace("__TIME__", endTime));
    }

    /**
     * Produces the same link grid as writeMatchSite, but as a single JSON object on output instead
     * of files. Each report page and stage briefing becomes a string field. The index HTML is
     * accumulated in a String and written last as the "index" field, after every page field. Links
     * are built from the entryUrl template, in which __UUID__ becomes the match id and __LINK__
     * the field name. The generator is flushed but not closed.
     */
    public static void writeIndexHtml(OutputStream output, Match match, FileStore storage,
            ReportTask reportTask, String clubId, String title, String notes, String entryUrl,
            String version, String endTime) throws IOException {
        String lastScore = StringUtils.reformatTimestamp(match.getLastScore());
        if (lastScore == null) {
            lastScore = "N/A";
        }

        String html = "<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\"/>"
                + "<style type=\"text/css\">\n"
                + "  a {color:#003366;}\n"
                + "  h4, table {text-align:center;}\n"
                + "  th {text-align:left; padding-right:10px; padding-left:10px;}\n"
                + "  td {text-align:left; padding-right:10px; padding-left:10px;}\n"
                + "  .header_cell {text-align:right;}\n"
                + "</style>\n</head>\n<body>\n"
                + "<h4>__TITLE__</h4>\n"
                + "<table>\n"
                + "<tr><td class=\"header_cell\"><b>Match Name:</b></td><td>__MATCHNAME__</td></tr>\n"
                + "<tr><td class=\"header_cell\"><b>Match Date:</b></td><td>__DATE__</td></tr>\n"
                + "<tr><td class=\"header_cell\"><b>Club ID:</b></td><td>__CLUBID__</td></tr>\n"
                + "<tr><td class=\"header_cell\"><b>Last Score:</b></td><td>__LASTSCORE__</td></tr>\n"
                + "</table><br/><br/>\n";
        html = html.replace("__TITLE__", StringUtils.escapeHtml(title))
                .replace("__MATCHNAME__", StringUtils.escapeHtml(match.name != null ? match.name : "Unknown"))
                .replace("__DATE__", StringUtils.escapeHtml(match.date != null ? match.date : "Unknown"))
                .replace("__CLUBID__", clubId)
                .replace("__LASTSCORE__", lastScore);
        html = html + "<table>\n";

        JsonGenerator stream = new JsonFactory().createGenerator(output, JsonEncoding.UTF8);
        // The object opened here stays open until the end of the method. Every entryCell call adds
        // a field to it in call order.
        stream.writeStartObject();

        LinkedHashSet<String> divisions = match.getNames(false);
        if (!divisions.isEmpty()) {
            html = html + "<tr>";
            html = html + "<td>__ENTRYNAME__</td>".replace("__ENTRYNAME__", "Overall");
            // entryCell both writes the page field to the stream and returns the cell HTML. The
            // two outputs stay in step because they come from the same call.
            html = html + entryCell(stream, match, "overall-combined", "Combined", -1, true,
                    null, ReportWriter.allNames, entryUrl, endTime, version);

            for (String division : divisions) {
                html = html + entryCell(stream, match, "overall-" + StringUtils.sanitizeFileName(division),
                        division, -1, false, division, null, entryUrl, endTime, version);
            }
            html = html + "</tr>\n";

            ArrayList<Stage> stages = match.getStages();
            for (int i = 0; i < stages.size(); i++) {
                Stage stage = stages.get(i);
                String stageName = stage.label();
                String stagePrefix = "stage" + i + "-";

                html = html + "<tr>";
                if (!StringUtils.isBlank(BriefingHtml.describeStage(match, stage))) {
                    // The briefing link puts the field name into __LINK__ directly, unlike
                    // entryCell, which URL-encodes it.
                    html = html + "<td><a href=\"__ENTRYURL__\">__ENTRYPRETTYTEXT__</a></td>"
                            .replace("__ENTRYPRETTYTEXT__", StringUtils.escapeHtml(stageName))
                            .replace("__ENTRYURL__", entryUrl.replace("__UUID__", match.id)
                                    .replace("__LINK__", stagePrefix + "briefing"));
                    // The briefing HTML is written through a JsonStringWriter on the same
                    // generator as the value of this field, the same way writeEntryPage writes
                    // report pages.
                    stream.writeFieldName(stagePrefix + "briefing");
                    JsonStringWriter briefing = null;
                    try {
                        briefing = new JsonStringWriter(stream);
                        BriefingHtml.writeHeader(briefing);
                        // Here the briefing is written with a null output directory and an empty
                        // map, unlike the file-based site, which passes the results directory.
                        BriefingHtml.writeStage(briefing, match, stage, null, storage, reportTask,
                                Collections.<String, Double>emptyMap());
                        BriefingHtml.writeFooter(briefing);
                    } finally {
                        IoUtils.closeQuietly(briefing);
                    }
                } else {
                    html = html + "<td>__ENTRYNAME__</td>".replace("__ENTRYNAME__", StringUtils.escapeHtml(stageName));
                }

                html = html + entryCell(stream, match, stagePrefix + "combined",
                        "Combined", i, true, null, ReportWriter.allNames, entryUrl, endTime, version);
                for (String division : divisions) {
                    html = html + entryCell(stream, match, stagePrefix + StringUtils.sanitizeFileName(division),
                            division, i, false, division, null, entryUrl, endTime, version);
                }
                html = html + "</tr>\n";
            }

            html = html + "<tr>";
            html = html + "<td>__ENTRYNAME__</td>".replace("__ENTRYNAME__", "Class Leaders");
            html = html + entryCell(stream, match, "class-combined", "Combined", -2, true,
                    null, ReportWriter.allNames, entryUrl, endTime, version);
            for (String division : divisions) {
                html = html + entryCell(stream, match, "class-" + StringUtils.sanitizeFileName(division),
                        division, -2, false, division, null, entryUrl, endTime, version);
            }
            html = html + "</tr>\n";

            LinkedHashSet<String> categories = match.getNames(true);
            if (!categories.isEmpty()) {
                html = html + "<tr>";
                html = html + "<td>__ENTRYNAME__</td>".replace("__ENTRYNAME__", "Category Leaders");
                // This is the only combined row that passes a null division filter. It has no
                // effect, because collectScores ignores the division filter for category leaders.
                html = html + entryCell(stream, match, "category-combined", "Combined", -3, true,
                        null, null, entryUrl, endTime, version);
                for (String division : divisions) {
                    if (categories.contains(division)) {
                        html = html + entryCell(stream, match, "category-" + StringUtils.sanitizeFileName(division),
                                division, -3, false, division, null, entryUrl, endTime, version);
                    } else {
                        html = html + "<td></td>";
                    }
                }
                html = html + "</tr>\n";
            }

            if (match.teamSize != null && !match.getTeams().isEmpty()) {
                html = html + "<tr>";
                html = html + "<td>__ENTRYNAME__</td>".replace("__ENTRYNAME__", "Team Results");
                html = html + entryCell(stream, match, "team-combined", "Combined", -5, true,
                        null, ReportWriter.allNames, entryUrl, endTime, version);
                for (String division : divisions) {
                    html = html + entryCell(stream, match, "team-" + StringUtils.sanitizeFileName(division),
                            division, -5, false, division, null, entryUrl, endTime, version);
                }
                html = html + "</tr>\n";
            }

            if (isIdpa(match)) {
                html = html + "<tr>";
                html = html + "<td>__ENTRYNAME__</td>".replace("__ENTRYNAME__", "Most Accurate");
                html = html + entryCell(stream, match, "most-accurate-combined", "Combined", -4,
                        true, null, ReportWriter.allNames, entryUrl, endTime, version);
                html = html + "</tr>\n";
            }

            if (hasSassOption(match)) {
                html = html + "<tr>";
                html = html + "<td>__ENTRYNAME__</td>".replace("__ENTRYNAME__", "Clean Report");
                html = html + entryCell(stream, match, "clean-combined", "Combined", -7,
                        true, null, ReportWriter.allNames, entryUrl, endTime, version);
                html = html + "</tr>\n";
            }
        } else {
            html = html + "<tr><td><h3>There were no complete scores found</h3></td></tr>\n";
        }
        html = html + "</table>\n";

        // Notes are added only when non-blank, and they go into the HTML without escaping.
        if (!StringUtils.isBlank(notes)) {
            html = html + "<div style=\"width:600px; word-wrap:break-word\"><b>Notes:</b>&nbsp;&nbsp;__NOTES__</div><br/>\n"
                    .replace("__NOTES__", notes);
        }
        String footer = "<div style=\"text-align:left;\"><br>Generated by __VERSION__ at __TIME__</div>\n"
                + "</body></html>";
        html = html + footer.replace("__VERSION__", version).replace("__TIME__", endTime);
        // The index is written as the last field, so a reader of the object finds it after all the
        // pages it links to.
        stream.writeStringField("index", html);
        stream.writeEndObject();
        stream.flush();
    }

    /**
     * Resolves a class code or a spelled-out class name to its rank, or -1. For example, "EXPERT"
     * maps to "EX" and then to 2. "UNCLASSIFIED" maps to "UN", which has no rank, so the result is
     * -1. A null or unknown name finds no alias and gives -1.
     */
    public static Integer classRank(String clazz) {
        LinkedHashMap<String, Integer> ranks = CLASS_RANKS;
        String key = clazz;
        if (!ranks.containsKey(clazz)) {
            key = CLASS_ALIASES.get(clazz);
        }
        if (key == null) {
            return -1;
        }
        Integer rank = ranks.get(key);
        return Integer.valueOf(rank != null ? rank.intValue() : -1);
    }

    /**
     * Fills the buffers through collectScores and then ranks both the totals and each stage.
     * Totals use OVERALL_ORDER for most accurate and CLASS_ORDER for everything else. Each score
     * gets a zero-based place and a percent computed as leader time / own time × 100. For example,
     * a leader at 50.00 and a shooter at 62.50 give that shooter 80.0.
     */
    public static void rankAndPercent(Match match, ArrayList<Score> ranked, ArrayList<Score> removed,
            ArrayList<HashMap<String, Score>> stageScores, ArrayList<Stage> stages, int stageIndex,
            LinkedHashSet<String> divisionsFilter, String categoryFilter,
            LinkedHashSet<String> classFilter, String endTime) {
        collectScores(match, ranked, removed, stageScores, stages, stageIndex,
                divisionsFilter, categoryFilter, classFilter, endTime);
        Collections.sort(ranked, stageIndex == -4 ? OVERALL_ORDER : CLASS_ORDER);

        if (!ranked.isEmpty()) {
            // The leader time is simply the first sorted score's time. An invalid score or a
            // non-positive time gets 0 percent instead of a division by zero.
            double leaderTime = ranked.get(0).time;
            int place = 0;
            Iterator<Score> iterator = ranked.iterator();
            while (iterator.hasNext()) {
                Score score = iterator.next();
                score.place = place;
                double percent = (!score.valid || score.time <= 0.0) ? 0.0 : (leaderTime / score.time) * 100.0;
                score.percent = percent;
                // On a clean report, invalid totals and totals with any penalty are removed after
                // their place has been assigned. The remaining places keep the gaps, so 0 and 2
                // stay when place 1 is dropped.
                if (stageIndex == -7 && (!score.valid || score.penalty > 0.0)) {
                    iterator.remove();
                }
                place++;
            }
        }

        // Each stage is ranked on its own, using the same CLASS_ORDER and percent rule as the
        // totals.
        for (int i = 0; i < stageScores.size(); i++) {
            HashMap<String, Score> scoreMap = stageScores.get(i);
            if (scoreMap.isEmpty()) {
                continue;
            }
            ArrayList<Score> scores = new ArrayList<Score>(scoreMap.values());
            if (scores.isEmpty()) {
                continue;
            }
            Collections.sort(scores, CLASS_ORDER);
            double leaderTime = scores.get(0).time;
            int place = 0;
            for (int j = 0; j < scores.size(); j++) {
                Score score = scores.get(j);
                // Disqualified shooters' stage scores get no place, percent or leader time, and
                // they do not use up a place number. writeTable shows those shooters with dash
                // cells instead.
                if (score.shooter == null || score.shooter.disqualifiedFlag) {
                    continue;
                }
                score.place = place;
                // Only stage scores get leaderTime. On totals it stays NaN.
                score.leaderTime = leaderTime;
                double percent = (!score.valid || score.time <= 0.0) ? 0.0 : (leaderTime / score.time) * 100.0;
                score.percent = percent;
                place++;
            }
        }
    }

    /**
     * True only for ICORE matches on a single-stage page whose stage has targets. Combined pages
     * never show the ICORE hit columns.
     */
    public static boolean isIcoreScored(Match match, Stage stage, int stageIndex) {
        return match.type == Match.MatchType.ICORE && stageIndex > -1 && !stage.targets.isEmpty();
    }

    public static boolean hasSassOption(Match match) {
        return match.hasTag("sass");
    }

    /**
     * Rebuilds the buffers from scratch. It creates one total Score per kept shooter and one stage
     * Score per shooter for each stage that is not flagged. Totals go into ranked, or into removed
     * for disqualified shooters. The filter arguments mean different things depending on
     * stageIndex. When endTime is non-null, only results whose uid sorts before it count.
     * writeReport always passes null here.
     */
    public static void collectScores(Match match, ArrayList<Score> ranked, ArrayList<Score> removed,
            ArrayList<HashMap<String, Score>> stageScores, ArrayList<Stage> stages, int stageIndex,
            LinkedHashSet<String> divisionsFilter, String divisionFilter,
            LinkedHashSet<String> classFilter, String endTime) {
        // The buffers are cleared first, so a second call never mixes results from two filters.
        ranked.clear();
        removed.clear();
        for (int i = 0; i < stageScores.size(); i++) {
            stageScores.get(i).clear();
        }

        int hitsNonThreat = match.indexOfItem("Hits on Non-Threat");
        int failureToDoRight = match.indexOfItem("Failure to Do Right");
        // Misses are counted only when the match's name format is "sass". Otherwise the index
        // stays -1 and misses stay zero.
        int missesIndex = "sass".equalsIgnoreCase(match.nameFormat)
                ? match.indexOfItem("Misses") : -1;

        ArrayList<Shooter> shooters = match.getShooters();
        for (int s = 0; s < shooters.size(); s++) {
            Shooter shooter = shooters.get(s);
            boolean skip;
            // Class leaders keeps shooters whose classification equals the filter. Category
            // leaders keeps shooters in the named category. For both, classFilter must contain the
            // shooter's division. Other special codes except team results keep every shooter.
            if (stageIndex < -1 && stageIndex != -5) {
                if (stageIndex == -2) {
                    skip = (divisionFilter != null && !divisionFilter.equals(shooter.classification))
                            || (classFilter != null && !classFilter.contains(shooter.division));
                } else if (stageIndex == -3) {
                    skip = (divisionFilter != null && !shooter.isInCategory(divisionFilter))
                            || (classFilter != null && !classFilter.contains(shooter.division));
                } else {
                    skip = false;
                }
            } else if (divisionsFilter != null) {
                skip = !divisionsFilter.isEmpty() && !divisionsFilter.contains(shooter.division);
            } else {
                skip = divisionFilter != null && !shooter.name.equalsIgnoreCase(divisionFilter);
            }
            if (skip) {
                continue;
            }

            // A total starts out valid, and any missing non-chrono stage below turns it invalid.
            Score total = new Score();
            total.shooter = shooter;
            total.time = 0.0;
            total.procedurals = 0;
            total.misses = 0;
            total.rawTime = 0.0;

            boolean anyNonThreatHit = false;
            boolean anyFailureToDoRight = false;
            for (int st = 0; st < stages.size(); st++) {
                Stage stage = stages.get(st);
                // Flagged stages are skipped completely. They add nothing to the total and get no
                // entry in stageScores.
                if (stage.flagged) {
                    continue;
                }

                String shooterKey = total.shooter.getKey();
                StageResult result = stage.scorecards.get(shooterKey);
                Score stageScore = new Score();
                stageScore.shooter = total.shooter;
                // totalScore counts completed items from the scorecard even when the stage turns
                // out to be invalid.
                stageScore.totalScore = result == null ? 0 : result.countCompleted();
                total.totalScore += stageScore.totalScore;

                // A stage counts only when its scorecard exists and is complete (state 1), neither
                // the scorecard nor the shooter is disqualified, and the uid falls before any
                // endTime cutoff.
                if (result != null && result.completionState == 1 && !result.disqualified
                        && !shooter.disqualifiedFlag && (endTime == null || endTime.compareTo(result.uid) > 0)) {
                    stageScore.valid = true;
                    // An SDQ stage keeps its time. That time is added to total.penalty here and to
                    // total.time further down. A clean report therefore drops any shooter with an
                    // SDQ.
                    if (result.sdq) {
                        stageScore.sdq = true;
                        stageScore.time = result.timeValue;
                        total.penalty += stageScore.time;
                    } else if (match.type == Match.MatchType.USPSA_Pistol) {
                        double pointsPerSecond;
                        if (result.hitFactor == 0.0) {
                            pointsPerSecond = 120.0;
                        } else {
                            pointsPerSecond = (stage.pistolScore) / result.hitFactor;
                        }
                        double rawTime = result.timeValue;
                        double penalty = pointsPerSecond - rawTime;
                        stageScore.rawTime = rawTime;
                        stageScore.penalty = penalty;
                        stageScore.time = rawTime + penalty;
                    } else {
                        // For steel and custom score types, the raw figure is the sum of hits over
                        // the score slots that are not dropped. Other types sum the recorded
                        // times.
                        if (stage.scoreType == Stage.ScoreType.ScoreType_IcoreSteel
                                || stage.scoreType == Stage.ScoreType.ScoreType_TimePlusCustom
                                || stage.scoreType == Stage.ScoreType.ScoreType_SteelChallenge) {
                            StageResult.ScoreSlot[] slots = result.buildScoreSlots(match, stage);
                            double total2 = 0.0;
                            for (StageResult.ScoreSlot slot : slots) {
                                if (!slot.dropped) {
                                    total2 += slot.hits;
                                }
                            }
                            stageScore.rawTime = total2;
                        } else {
                            stageScore.rawTime = ArrayUtils.sum(result.times);
                        }

                        // The final time comes straight from the scorecard. Bonus and penalty are
                        // the zone counts weighted by the match's bonus and penalty tables.
                        stageScore.time = result.timeValue;
                        stageScore.bonus = ArrayUtils.weightedSum(result.zoneMisses, match.bonuses);
                        stageScore.penalty = ArrayUtils.weightedSum(result.zoneHits, match.penalties);

                        // For IDPA, the match-wide flags record whether any stage had non-threat
                        // hits or a failure to do right. The most-accurate and category-leader
                        // reports filter on these flags.
                        if (isIdpa(match)) {
                            if (hitsNonThreat > -1 && result.zoneHits != null) {
                                anyNonThreatHit |= result.zoneHits[hitsNonThreat] > 0;
                            }
                            if (failureToDoRight > -1 && result.zoneHits != null) {
                                anyFailureToDoRight |= result.zoneHits[failureToDoRight] > 0;
                            }
                            int shots = stage.shotCount;
                            int prochits = result.computeEstimatedPoints(match.scoreRounding, shots);
                            stageScore.procedurals = prochits;
                            total.procedurals += prochits;
                        }

                        if (match.type == Match.MatchType.ICORE) {
                            // ICORE adds 1 per B hit, 2 per C, and 5 per miss or no-shoot to the
                            // table penalty. For example, 2 B, 1 C and 1 M add 9.
                            double penalty = stageScore.penalty + (result.hitsB
                                    + result.hitsC * 2.0 + result.hitsM * 5.0 + result.hitsNs * 5.0);
                            stageScore.penalty = penalty;
                            if (result.hitsD > 0) {
                                int scoreIndex = 0;
                                // Each unscored target uses the next packed shot entry, and its
                                // slot-4 hits times the target's value go into the bonus. The
                                // packed index advances only on unscored targets, and the loop
                                // stops when either list runs out.
                                for (int p = 0; p < result.packedShots.length
                                        && scoreIndex < stage.targets.size(); scoreIndex++) {
                                    StageScore target = stage.targets.get(scoreIndex);
                                    if (!target.scored) {
                                        int hits = PackedScoreBits.getSlot4(result.packedShots[p]);
                                        stageScore.bonus += hits * target.totalValue;
                                        p++;
                                    }
                                }
                            }
                        }

                        if (missesIndex > -1 && result.zoneHits != null) {
                            stageScore.misses = result.zoneHits[missesIndex];
                            total.misses += stageScore.misses;
                        }
                    }

                    total.bonus += stageScore.bonus;
                    total.penalty += stageScore.penalty;
                    total.time += stageScore.time;
                    total.rawTime += stageScore.rawTime;
                } else {
                    // A missing or incomplete chrono stage does not invalidate the total. Any
                    // other stage type does.
                    if (stage.scoreType != Stage.ScoreType.ScoreType_Chrono) {
                        total.valid = false;
                    }
                    stageScore.valid = false;
                    stageScore.time = 0.0;
                    stageScore.rawTime = 0.0;
                    stageScore.bonus = 0.0;
                    stageScore.penalty = 0.0;
                    stageScore.procedurals = 0;
                    stageScore.misses = 0;
                }
                // Every stage that is not flagged gets an entry for this shooter, valid or not.
                // This lets writeScoreCells tell a missing score apart from an invalid one.
                stageScores.get(st).put(shooterKey, stageScore);
            }

            // Most accurate keeps only valid totals that never hit a non-threat and never failed
            // to do right, and it puts no one in removed. Otherwise disqualified shooters go to
            // removed. Category leaders also leaves out shooters with a failure to do right.
            if (stageIndex == -4) {
                if (total.valid && !anyNonThreatHit && !anyFailureToDoRight) {
                    ranked.add(total);
                }
            } else if (shooter.disqualifiedFlag) {
                removed.add(total);
            } else if (stageIndex != -3 || !anyFailureToDoRight) {
                ranked.add(total);
            }
        }
    }

    /**
     * Linear search by shooter key, returning -1 when absent.
     */
    public static int indexOfShooter(ArrayList<Shooter> shooters, String key) {
        for (int i = 0, size = shooters.size(); i < size; i++) {
            if (shooters.get(i).getKey().equals(key)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Sums the times of the first teamSize members in the set's order, which is fastest first
     * under CLASS_ORDER. A team smaller than teamSize sums every member, and an empty team gives
     * 0. For example, with teamSize 3, times 40, 45, 50 and 60 sum to 135.
     */
    public static double sumTopScores(TreeSet<Score> team, int teamSize) {
        double total = 0.0;
        int count = 0;
        Iterator<Score> iterator = team.iterator();
        while (iterator.hasNext()) {
            Score score = iterator.next();
            total += score.time;
            count++;
            if (count >= teamSize) {
                return total;
            }
        }
        return total;
    }

    /**
     * Renders a full report page into the JSON stream through a JsonStringWriter on the generator.
     * The wrapper is closed quietly even when writeReport throws.
     */
    public static void writeEntryPage(JsonGenerator stream, Match match, int stageIndex, boolean overall,
            String category, LinkedHashSet<String> divisionFilter, boolean matchFormat,
            String version, String endTime) throws IOException {
        JsonStringWriter writer = null;
        try {
            writer = new JsonStringWriter(stream);
            writeReport(match, stageIndex, overall, category, divisionFilter, writer,
                    matchFormat, version, endTime);
        } finally {
            IoUtils.closeQuietly(writer);
        }
    }

    /**
     * Writes the stage name header across that stage's columns. The span starts at 1, or at 2 when
     * a Raw column is added. It then grows by one each for penalty, bonus, IDPA procedurals, SASS
     * misses and a rank column (when not overall), and by eight for ICORE. For example, IDPA with
     * penalties and a rank column gives 2 + 1 + 1 + 1 = 5.
     */
    public static void writeStageHeader(Writer writer, Match match, int stageIndex, boolean overall,
            boolean hasPenalty, boolean hasBonus, Stage stage) throws IOException {
        boolean icore = isIcoreScored(match, stage, stageIndex);
        boolean idpa = isIdpa(match);
        boolean sass = isTimePlusSass(match);
        int colspan;
        if (!icore && !sass && !idpa && !hasPenalty && !hasBonus) {
            colspan = 1;
        } else {
            colspan = 2;
        }
        if (hasPenalty) {
            colspan++;
        }
        if (hasBonus) {
            colspan++;
        }
        if (idpa) {
            colspan++;
        }
        if (icore) {
            colspan += 8;
        }
        if (sass) {
            colspan++;
        }
        if (!overall) {
            colspan++;
        }
        String html = "<th colspan=\"%d\" class=\"stage_head\">%s</th>";
        writer.write(String.format(Locale.ENGLISH, html, colspan, StringUtils.escapeHtml(stage.label())));
    }

    /**
     * Writes the per-stage column headers in the order writeScoreCells fills them. That order is
     * eight ICORE hit columns, Raw, optional PD and M, P, optional B, and Fin. Rank follows unless
     * this is an overall (-1) page with overall set.
     */
    public static void writeColumnHeaders(Writer writer, Match match, Stage stage, int stageIndex,
            boolean overall, boolean hasBonus) throws IOException {
        boolean idpa = isIdpa(match);
        String procedurals = idpa ? "<th>PD</th>" : "";
        String missCount = isTimePlusSass(match) ? "<th>M</th>" : "";
        boolean icore = isIcoreScored(match, stage, stageIndex);
        String bonus = "<th>B</th>";

        if (icore) {
            writer.write("<th>X</th>");
            writer.write("<th>A</th>");
            writer.write("<th>B</th>");
            writer.write("<th>C</th>");
            writer.write("<th>M</th>");
            writer.write("<th>NS</th>");
            writer.write("<th>NPM</th>");
            writer.write("<th>Accuracy</th>");
        }

        writer.write("<th>Raw</th>" + procedurals + missCount + "<th>P</th>"
                + (!hasBonus ? "" : bonus)
                + "<th class=\"time_cell\">Fin</th>"
                + (!overall || stageIndex != -1 ? "<th class=\"rank_cell\">Rank</th>" : ""));
    }

    /**
     * Writes one stage's cells for one shooter. A missing or invalid stage score gets a row of
     * dashes, with the count built from the same flags as the header. A valid score gets ICORE hit
     * cells, then Raw, PD, M, P, B, the final time and the stage rank.
     */
    public static void writeScoreCells(Writer writer, Match match, int stageIndex,
            ArrayList<Stage> stages, ArrayList<HashMap<String, Score>> stageScores,
            boolean overall, boolean hasPenalty, boolean hasBonus, Score score, int stageNumber) throws IOException {
        boolean sass = isTimePlusSass(match);
        boolean idpa = isIdpa(match);
        // The ICORE check is true only on single-stage pages, where stageNumber equals stageIndex.
        // The stage fetched by stageIndex below is therefore the same stage.
        boolean icore = isIcoreScored(match, stages.get(stageNumber), stageIndex);
        String shooterKey = score.shooter.getKey();
        Score stageScore = stageScores.get(stageNumber).get(shooterKey);
        if (stageScore == null || !stageScore.valid) {
            int cells = icore ? 9 : 1;
            if (icore || sass || idpa || hasPenalty || hasBonus) {
                cells++;
            }
            if (idpa) {
                cells++;
            }
            if (sass) {
                cells++;
            }
            if (hasPenalty) {
                cells++;
            }
            if (hasBonus) {
                cells++;
            }
            if (!overall || stageIndex != -1) {
                cells++;
            }
            for (int i = 0; i < cells; i++) {
                writer.write("<td class=\"time_cell\">-</td>");
            }
            return;
        }

        String timeCellClass = "<td class=\"time_cell\">";
        String rankCellClass = "<td class=\"rank_cell\">";
        if (icore) {
            Stage stage = stages.get(stageIndex);
            // A valid stage score is created only from an existing scorecard, so the result here
            // is present.
            StageResult result = stage.getScorecard(shooterKey);
            double scoreTotal = 0.0;

            writer.write("<td class=\"rank_cell\">");
            // Unscored targets are walked the same way collectScores walks them when adding the
            // bonus. Here their slot-4 hits times the target value are subtracted from the
            // accuracy figure, but only for targets with a positive value.
            if (result.hitsD > 0) {
                writer.write(Integer.toString(result.hitsD));
                ArrayList<StageScore> targets = stage.getTargets();
                int packedIndex = 0;
                for (int i = 0; packedIndex < result.packedShots.length && i < targets.size(); i++) {
                    StageScore target = targets.get(i);
                    if (target.scored) {
                        continue;
                    }
                    if (target.totalValue > 0.0) {
                        int hits = PackedScoreBits.getSlot4(result.packedShots[packedIndex]);
                        scoreTotal -= hits * target.totalValue;
                    }
                    packedIndex++;
                }
            }
            writer.write("</td>");

            writer.write("<td class=\"rank_cell\">");
            if (result.hitsA > 0) {
                writer.write(Integer.toString(result.hitsA));
            }
            writer.write("</td>");

            writer.write("<td class=\"rank_cell\">");
            if (result.hitsB > 0) {
                writer.write(Integer.toString(result.hitsB));
                scoreTotal += result.hitsB;
            }
            writer.write("</td>");

            writer.write("<td class=\"rank_cell\">");
            if (result.hitsC > 0) {
                writer.write(Integer.toString(result.hitsC));
                scoreTotal += result.hitsC * 2;
            }
            writer.write("</td>");

            writer.write("<td class=\"rank_cell\">");
            if (result.hitsM > 0) {
                writer.write(Integer.toString(result.hitsM));
                scoreTotal += result.hitsM * 5;
            }
            writer.write("</td>");

            writer.write("<td class=\"rank_cell\">");
            if (result.hitsNs > 0) {
                writer.write(Integer.toString(result.hitsNs));
                scoreTotal += result.hitsNs * 5;
            }
            writer.write("</td>");

            writer.write("<td class=\"rank_cell\">");
            if (result.hitsNpm > 0) {
                writer.write(Integer.toString(result.hitsNpm));
            }
            writer.write("</td>");

            writer.write("<td class=\"time_cell\">");
            // The accuracy figure is B + 2×C + 5×M + 5×NS minus the unscored target value. It is
            // printed only when non-zero.
            if (scoreTotal != 0.0) {
                NumberFormatter.writeFixedDecimal(writer, scoreTotal * 100.0, 2);
            }
            writer.write("</td>");
        }

        // The Raw cell exists whenever any extra column does, matching the colspan step from 1 to
        // 2 in writeStageHeader. An SDQ stage shows "SDQ" in place of the raw time.
        if (icore || sass || idpa || hasPenalty || hasBonus) {
            writer.write("<td class=\"time_cell\">");
            if (stageScore.sdq) {
                writer.write("SDQ");
            } else {
                NumberFormatter.writeFixedDecimal(writer, stageScore.rawTime * 100.0, 2);
            }
            writer.write("</td>");
        }

        if (idpa) {
            writer.write("<td class=\"rank_cell\">");
            if (stageScore.procedurals > 0) {
                writer.write(Integer.toString(stageScore.procedurals));
            }
            writer.write("</td>");
        }

        if (sass) {
            writer.write("<td class=\"rank_cell\">");
            if (stageScore.misses > 0) {
                writer.write(Integer.toString(stageScore.misses));
            }
            writer.write("</td>");
        }

        if (hasPenalty) {
            writer.write("<td class=\"time_cell\">");
            if (stageScore.penalty > 0.0) {
                NumberFormatter.writeFixedDecimal(writer, stageScore.penalty * 100.0, 2);
            }
            writer.write("</td>");
        }

        if (hasBonus) {
            writer.write("<td class=\"time_cell\">");
            if (stageScore.bonus > 0.0) {
                NumberFormatter.writeFixedDecimal(writer, stageScore.bonus * 100.0, 2);
            }
            writer.write("</td>");
        }

        // The stage winner's time is bold (place 0, not SDQ), except on overall pages.
        String timePrefix = (overall || stageScore.sdq || stageScore.place != 0)
                ? timeCellClass : "<td class=\"time_cell bold_cell\">";
        writer.write(timePrefix);
        NumberFormatter.writeFixedDecimal(writer, stageScore.time * 100.0, 2);
        writer.write("</td>");

        if (!overall || stageIndex != -1) {
            String rankPrefix = (stageScore.sdq || stageScore.place != 0)
                    ? rankCellClass : "<td class=\"rank_cell bold_cell\">";
            writer.write(rankPrefix);
            // Ranks are shown one-based, and an SDQ stage shows "-" instead of a rank.
            writer.write(stageScore.sdq ? "-" : Integer.toString(stageScore.place + 1));
            writer.write("</td>");
        }
    }

    /**
     * Writes dashes for a disqualified shooter, in the same column order and count as
     * writeColumnHeaders, so the DQ rows line up under the headers.
     */
    public static void writeEmptyCells(Writer writer, Match match, Stage stage, int stageIndex,
            boolean overall, boolean hasBonus) throws IOException {
        if (isIcoreScored(match, stage, stageIndex)) {
            writer.write("<td class=\"rank_cell\">-</td>");
            writer.write("<td class=\"rank_cell\">-</td>");
            writer.write("<td class=\"rank_cell\">-</td>");
            writer.write("<td class=\"rank_cell\">-</td>");
            writer.write("<td class=\"rank_cell\">-</td>");
            writer.write("<td class=\"rank_cell\">-</td>");
            writer.write("<td class=\"rank_cell\">-</td>");
            writer.write("<td class=\"time_cell\">-</td>");
        }

        writer.write("<td class=\"time_cell\">-</td>");
        if (isIdpa(match)) {
            writer.write("<td class=\"rank_cell\">-</td>");
        }
        if (isTimePlusSass(match)) {
            writer.write("<td class=\"rank_cell\">-</td>");
        }
        writer.write("<td class=\"time_cell\">-</td>");
        if (hasBonus) {
            writer.write("<td class=\"time_cell\">-</td>");
        }
        writer.write("<td class=\"time_cell\">-</td>");
        if (!overall || stageIndex != -1) {
            writer.write("<td class=\"rank_cell\">-</td>");
        }
    }

    /**
     * Renders one titled table section from the ranked and removed buffers into a StringWriter and
     * then writes it in one piece. Nothing is written when both lists are empty. A single chrono
     * stage uses a fixed nine-column club layout. Single-stage and match-format pages leave out
     * the Rank and Time columns.
     */
    public static void writeTable(Writer writer, Match match, int stageIndex, boolean overall,
            String category, ArrayList<Score> ranked, ArrayList<Score> removed,
            ArrayList<HashMap<String, Score>> stageScores, boolean matchFormat) throws IOException {
        if (ranked.isEmpty() && removed.isEmpty()) {
            return;
        }

        ArrayList<Stage> stages = match.getStages();
        boolean hasClasses = !match.classes.isEmpty();
        boolean hasPenalty = match.penalties != null && !match.penalties.isEmpty();
        boolean hasBonus = match.bonuses != null && !match.bonuses.isEmpty();
        boolean hasRegions = Shooter.hasLocation.anyMatches(match.shooters, match, stages);
        boolean singleStage = stageIndex > -1;
        // Club format applies only to a single stage whose score type is Chrono.
        boolean clubFormat = singleStage && stages.get(stageIndex).scoreType == Stage.ScoreType.ScoreType_Chrono;
        boolean matchMode = matchFormat || singleStage;
        boolean cleanReport = stageIndex == -7;

        String title = "Combined";
        if (stageIndex >= -1) {
            title = !overall ? category : "Combined";
        } else if (stageIndex == -2) {
            // An empty class name is shown as "None".
            title = (!overall ? "Class: " + (category.length() == 0 ? "None" : category) : "Combined");
        } else if (stageIndex == -3) {
            title = category;
        } else if (stageIndex == -4 || stageIndex == -7) {
            title = "Combined";
        } else {
            title = "";
        }

        StringWriter output = new StringWriter();
        output.write(String.format("<tr><td class=\"division_head\" colspan=\"%s\"><br><b>%s</b></td></tr>\n",
                6, StringUtils.escapeHtml(title)));
        output.write("<tr>");

        if (clubFormat) {
            output.write("<th>Place</th><th>Name</th><th>No.</th><th>Class</th><th>Div</th>"
                    + "<th>Value</th><th>DDiv</th><th>Gear</th><th>Notes</th>");
        } else if (!matchMode && (!matchFormat || stageIndex != -1)) {
            // The "Match" header spans Rank, Name, #, Division and the optional Class and Region
            // columns. "Final" spans the Time column. In match mode there is no Rank or Time, so
            // the span starts at 3.
            output.write(String.format("<th colspan=\"%s\" class=\"stage_head\">Match</th>"
                    + "<th class=\"stage_head\">Final</th>", 4 + (hasRegions ? 1 : 0) + (hasClasses ? 1 : 0)));
        } else {
            output.write(String.format("<th colspan=\"%s\" class=\"stage_head\">Match</th>",
                    3 + (hasRegions ? 1 : 0) + (hasClasses ? 1 : 0)));
        }

        // The clean report has no stage columns. Stage headers receive matchFormat as their
        // overall flag, and writeScoreCells below gets the same argument, so the Rank columns
        // agree.
        if (!clubFormat && !cleanReport) {
            if (singleStage) {
                writeStageHeader(output, match, stageIndex, matchFormat, hasPenalty, hasBonus,
                        stages.get(stageIndex));
            } else {
                for (int i = 0; i < stages.size(); i++) {
                    writeStageHeader(output, match, stageIndex, matchFormat, hasPenalty, hasBonus,
                            stages.get(i));
                }
            }
        }
        output.write("</tr>\n");

        if (!clubFormat) {
            output.write("<tr>");
            if (!matchMode) {
                output.write("<th class=\"rank_cell\">Rank</th>");
            }
            output.write("<th class=\"stage_head\">Name</th><th class=\"stage_head\">#</th>");
            if (hasClasses) {
                output.write("<th>Class</th>");
            }
            output.write("<th>Division</th>");
            if (hasRegions) {
                output.write("<th>Region</th>");
            }
            if (!matchMode) {
                output.write("<th class=\"time_cell\">Time</th>");
            }
            if (!cleanReport) {
                if (singleStage) {
                    writeColumnHeaders(output, match, stages.get(stageIndex), stageIndex, matchFormat, hasBonus);
                } else {
                    for (int i = 0; i < stages.size(); i++) {
                        Stage stage = stages.get(i);
                        writeColumnHeaders(output, match, stage, stageIndex, matchFormat, hasBonus);
                    }
                }
            }
            output.write("</tr>\n");
        }

        // Stage pages re-sort by that stage's scores. Match-format overall pages list shooters
        // alphabetically. Most accurate keeps procedural order, and everything else uses the
        // standard ranking.
        if (singleStage) {
            Collections.sort(ranked, new StageOrder(stageScores.get(stageIndex)));
        } else if (stageIndex == -1 && matchFormat) {
            Collections.sort(ranked, DEFAULT_ORDER);
        } else if (stageIndex == -4) {
            Collections.sort(ranked, OVERALL_ORDER);
        } else {
            Collections.sort(ranked, CLASS_ORDER);
        }

        if (clubFormat) {
            Stage stage = stages.get(stageIndex);
            for (int i = 0; i < ranked.size(); i++) {
                Score score = ranked.get(i);
                Shooter shooter = score.shooter;
                StageResult result = stage.getScorecard(shooter.getKey());

                // The No. column shows the shooter's sortOrder, and stays blank when it is -1 or
                // 0.
                String place = (shooter.sortOrder == -1 || shooter.sortOrder == 0)
                        ? "" : Integer.toString(shooter.sortOrder);
                String background = (i % 2 == 0) ? "#E8E8E8" : "#FFFFFF";
                output.write(String.format("<tr bgcolor=\"%s\"><td>%s</td><td>%s</td>"
                        + "<td>%s</td><td>%s</td><td>%s</td><td class=\"score_cell\">%s</td>"
                        + "<td>%s</td><td>%s</td><td>%s</td></tr>\n",
                        background,
                        Integer.toString(i + 1),
                        StringUtils.escapeHtml(shooter.buildLabel(match.type, match.nameFormat)),
                        place,
                        StringUtils.escapeHtml(shooter.classification),
                        StringUtils.escapeHtml(StringUtils.toCamelInitials(shooter.name)),
                        result == null ? "" : result.describeScores(match, shooter),
                        ReportWriter.formatDeclaredDivisionName(shooter),
                        ReportWriter.gearText(result),
                        ReportWriter.notesText(result, match)));
            }
        } else {
            int shade = 0;
            for (int i = 0; i < ranked.size(); i++) {
                Score score = ranked.get(i);
                Shooter shooter = score.shooter;
                // Striping starts on white and keeps toggling through the DQ rows below, so the
                // colors alternate across the whole table.
                shade ^= 1;

                output.write("<tr bgcolor=\"");
                output.write(shade != 0 ? "#FFFFFF\">" : "#F0F0F0\">");

                if (!matchMode) {
                    output.write("<td class=\"rank_cell\">");
                    // The rank comes from the zero-based place in rankAndPercent. Clean report
                    // gaps therefore show as skipped numbers.
                    output.write(Integer.toString(score.place + 1));
                    output.write("</td>");
                }

                output.write("<td class=\"name_cell\">");
                output.write(StringUtils.escapeHtml(shooter.buildLabel(match.type, match.nameFormat)));
                output.write("</td>");

                output.write("<td>");
                output.write(StringUtils.escapeHtml(shooter.memberId));
                output.write("</td>");

                if (hasClasses) {
                    output.write("<td class=\"name_cell\">");
                    output.write(StringUtils.escapeHtml(shooter.classification));
                    output.write("</td>");
                }

                output.write("<td>");
                output.write(StringUtils.escapeHtml(StringUtils.toCamelInitials(shooter.name)));
                output.write("</td>");

                // Region is printed as "country-state", or just whichever of the two is present.
                if (hasRegions) {
                    output.write("<td class=\"name_cell\">");
                    boolean written = false;
                    if (!StringUtils.isBlank(shooter.country)) {
                        output.write(StringUtils.escapeHtml(shooter.country));
                        written = true;
                    }
                    if (!StringUtils.isBlank(shooter.state)) {
                        if (written) {
                            output.write("-");
                        }
                        output.write(StringUtils.escapeHtml(shooter.state));
                    }
                    output.write("</td>");
                }

                if (!matchMode) {
                    output.write("<td class=\"time_cell\">");
                    if (score.valid) {
                        NumberFormatter.writeFixedDecimal(output, score.time * 100.0, 2);
                        // Most accurate shows the procedural count in parentheses after the time,
                        // because that count drives its ranking.
                        if (stageIndex == -4) {
                            output.write(" (");
                            output.write(Integer.toString(score.procedurals));
                            output.write(")");
                        }
                    } else {
                        output.write("-");
                    }
                    output.write("</td>");
                }

                if (!cleanReport) {
                    if (singleStage) {
                        writeScoreCells(output, match, stageIndex, stages, stageScores,
                                matchFormat, hasPenalty, hasBonus, score, stageIndex);
                    } else {
                        for (int s = 0; s < stages.size(); s++) {
                            writeScoreCells(output, match, stageIndex, stages, stageScores,
                                    matchFormat, hasPenalty, hasBonus, score, s);
                        }
                    }
                }

                output.write("</tr>\n");
            }

            if (!cleanReport) {
                // Disqualified shooters follow the ranked rows. Their numbers continue after the
                // ranked count, so 12 ranked shooters put two DQs at 13 and 14.
                for (int i = 0; i < removed.size(); i++) {
                    Score score = removed.get(i);
                    Shooter shooter = score.shooter;
                    shade ^= 1;

                    output.write("<tr bgcolor=\"");
                    output.write(shade != 0 ? "#FFFFFF\">" : "#F0F0F0\">");

                    if (!matchMode) {
                        output.write("<td class=\"rank_cell\">");
                        output.write(Integer.toString(ranked.size() + i + 1));
                        output.write("</td>");
                    }

                    output.write("<td class=\"name_cell\">");
                    output.write("(DQ) " + StringUtils.escapeHtml(shooter.buildLabel(match.type, match.nameFormat)));
                    output.write("</td>");

                    output.write("<td>");
                    output.write(StringUtils.escapeHtml(shooter.memberId));
                    output.write("</td>");

                    if (hasClasses) {
                        output.write("<td class=\"name_cell\">");
                        output.write(StringUtils.escapeHtml(shooter.classification));
                        output.write("</td>");
                    }

                    output.write("<td>");
                    output.write(StringUtils.escapeHtml(StringUtils.toCamelInitials(shooter.name)));
                    output.write("</td>");

                    if (hasRegions) {
                        output.write("<td class=\"name_cell\">");
                        boolean written = false;
                        if (!StringUtils.isBlank(shooter.country)) {
                            output.write(StringUtils.escapeHtml(shooter.country));
                            written = true;
                        }
                        if (!StringUtils.isBlank(shooter.state)) {
                            if (written) {
                                output.write("-");
                            }
                            output.write(StringUtils.escapeHtml(shooter.state));
                        }
                        output.write("</td>");
                    }

                    if (!matchMode) {
                        output.write("<td class=\"time_cell\">-</td>");
                    }

                    if (singleStage) {
                        writeEmptyCells(output, match, stages.get(stageIndex), stageIndex,
                                matchFormat, hasBonus);
                    } else {
                        // stageScores has one map per stage, sized in writeReport, so this loop
                        // covers every stage.
                        for (int s = 0; s < stageScores.size(); s++) {
                            writeEmptyCells(output, match, stages.get(s), stageIndex,
                                    matchFormat, hasBonus);
                        }
                    }

                    output.write("</tr>\n");
                }
            }
        }

        writer.write(output.toString());
    }

    /**
     * Writes the team table for one division, or for the combined page. It does nothing when there
     * are no ranked scores, no team size, no teams, or no team large enough. Each team's first row
     * carries its place, the summed time of its best teamSize members and the group name, spanning
     * all its member rows.
     */
    public static void writeTeamResults(Writer writer, Match match, int stageIndex, boolean overall,
            String division, ArrayList<Score> ranked) throws IOException {
        if (ranked.size() == 0 || match.teamSize == null) {
            return;
        }
        if (match.getTeams().isEmpty()) {
            return;
        }

        int teamSize = match.teamSize;
        ArrayList<TreeSet<Score>> teams = groupByTeam(match, division, teamSize, ranked);
        if (teams.isEmpty()) {
            return;
        }

        String header = String.format("<tr><td class=\"division_head\" colspan=\"%s\"><br><b>%s</b></td></tr>\n",
                5, StringUtils.escapeHtml(division));
        writer.write(header);
        writer.write("<tr><th colspan=\"3\">Team</th><th colspan=\"2\">Competitor</th></tr>\n");
        writer.write("<tr><th>Place</th><th>Time</th><th>Name</th><th>Time</th><th>Name</th></tr>\n");

        for (int i = 0; i < teams.size(); i++) {
            TreeSet<Score> team = teams.get(i);
            int teamCount = team.size();
            int index = 0;
            for (Iterator<Score> iterator = team.iterator(); iterator.hasNext();) {
                Score score = iterator.next();
                Shooter shooter = score.shooter;
                writer.write("<tr valign=\"top\">");
                if (index == 0) {
                    writer.write("<td rowspan=\"" + teamCount + "\">" + (i + 1) + "</td>");
                    // The same top-member sum that ordered the teams in groupByTeam is shown as
                    // the team time.
                    double topTotal = sumTopScores(team, teamSize);
                    writer.write("<td rowspan=\"" + teamCount + "\" class=\"time_cell\">"
                            + NumberFormatter.formatTwoDecimals(topTotal) + "</td>");
                    writer.write("<td rowspan=\"" + teamCount + "\">" + StringUtils.escapeHtml(shooter.group) + "</td>");
                }
                // only the best teamSize members count toward the team time
                if (index < teamSize) {
                    writer.write(String.format(Locale.ENGLISH, "<td class=\"time_cell\">%.2f</td>", score.time));
                } else {
                    writer.write("<td class=\"time_cell\">-</td>");
                }
                writer.write("<td align=\"left\">");
                // Combined pages use describe() for member names, and division pages use
                // buildLabel.
                String label = overall
                        ? shooter.describe(match.type, match.nameFormat).toString()
                        : shooter.buildLabel(match.type, match.nameFormat);
                writer.write(StringUtils.escapeHtml(label));
                writer.write("</td></tr>\n");
                index++;
            }
        }
    }

    /**
     * SASS miss columns apply only to Time Plus matches whose name format is "sass", ignoring
     * case.
     */
    public static boolean isTimePlusSass(Match match) {
        return match.type == Match.MatchType.Time_Plus
                && "sass".equalsIgnoreCase(match.nameFormat);
    }

    public static boolean isIdpa(Match match) {
        return match.type == Match.MatchType.IDPA;
    }

    /**
     * Orders match totals by each shooter's score on one stage, using CLASS_ORDER. A shooter with
     * no entry in the stage map sorts before one that has an entry. Two shooters without entries
     * fall back to alphabetical order.
     */
    public static final class StageOrder implements Comparator<Score> {
        public HashMap<String, Score> stageScores;

        public StageOrder(HashMap<String, Score> stageScores) {
            this.stageScores = stageScores;
        }

        @Override
        public int compare(Score left, Score right) {
            Score leftScore = this.stageScores.get(left.shooter.getKey());
            Score rightScore = this.stageScores.get(right.shooter.getKey());
            if (leftScore == null) {
                return rightScore == null
                        ? ResultsReport.DEFAULT_ORDER.compare(left, right)
                        : -1;
            }
            if (rightScore == null) {
                return 1;
            }
            return ResultsReport.CLASS_ORDER.compare(leftScore, rightScore);
        }
    }

    /**
     * One shooter's result, either a single stage or the match total, filled by collectScores and
     * ranked by rankAndPercent. place is zero-based, and percent is relative to the leader's time.
     * valid is false when a required stage is missing. Equality is by shooter key, so a stage
     * score and a total for the same shooter count as equal.
     */
    public static class Score implements Serializable {
        public Shooter shooter;
        public int place;
        public double percent;
        public int procedurals;
        public int misses;
        public double bonus;
        public double penalty;
        public double rawTime;
        public double time;
        public int totalScore;
        public boolean valid = true;
        public boolean sdq = false;
        /**
         * Stays NaN on totals. rankAndPercent sets it only on stage scores.
         */
        public double leaderTime = Double.NaN;

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (other == null || getClass() != other.getClass()) {
                return false;
            }
            Score score = (Score) other;
            return shooter.getKey().equals(score.shooter.getKey());
        }

        @Override
        public int hashCode() {
            int result = 1;
            return 31 * result + shooter.hashCode();
        }
    }
}
