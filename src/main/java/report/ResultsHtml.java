/*
 * Renders a match's results as linked HTML pages, either as a zip archive of static files
 * (writeHtmlReport) or as one JSON object whose fields hold each page's markup (writeSummaryHtml).
 * Both build the same index grid: an Overall row, one row per stage, and optional class, category
 * and team rows, with one cell per column that links to a page. Each page comes from
 * writeResultsTable, which picks a mode from the stage number (zero or more for one stage, -1
 * overall, -2 class, -3 category, -5 team). It then calls sortAndRank, which refills caller-owned
 * score lists through computeScores, and hands those lists to writeDivisionTable or
 * writeTeamTable. The ordering of every table comes from the comparators near the end: invalid
 * entries last, then by time, then by name fields.
 */
package report;

import app.model.FileStore;
import app.model.Match;
import app.model.Match.MatchType;
import app.model.Shooter;
import app.model.Stage;
import app.model.StageResult;
import app.model.StageResult.ScoreSlot;
import app.util.FileArchive;
import app.util.IoUtils;
import app.util.NumberFormatter;
import app.util.StringUtils;
import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

/**
 * All members are static; the only shared data are the four division sets and the comparators,
 * which are built once when the class loads and read by every report.
 */
public class ResultsHtml {


	/**
	 * Adds one linked page to the summary JSON and returns the index cell that points at it. The
	 * page is stored under the key url, and the href is built from entryTemplate by putting
	 * match.id in place of __UUID__ and the strictly encoded key in place of __LINK__. For
	 * example, the template "view?m=__UUID__&p=__LINK__" with key "overall-combined" yields
	 * "view?m=<match id>&p=overall-combined".
	 */
	public static String entryCell(JsonGenerator html, Match match, String title, String url, int stageIndex, boolean combined, String divisionName, LinkedHashSet<String> divisions, String entryTemplate, String programVersion, String timeString) throws IOException {

		// The field name has to be written before writeEntryPage emits the page through the same
		// generator, so that the page text follows it as the field's value.
		html.writeFieldName(url);
		// Combined pages take the cell title ("Combined", "PCC" and so on) as their heading.
		// Division pages take divisionName, which writeResultsTable also uses as the competitor
		// filter.
		ResultsHtml.writeEntryPage(html, match, stageIndex, combined, combined ? title : divisionName, divisions, false, programVersion, timeString);

		return "<td><a href=\"__ENTRYURL__\">__ENTRYPRETTYTEXT__</a></td>"
				.replace("__ENTRYPRETTYTEXT__", StringUtils.escapeHtml(title))
				.replace("__ENTRYURL__", entryTemplate.replace("__UUID__", match.id).replace("__LINK__", StringUtils.urlEncodeStrict(url)))
		;
	}
	
	/**
	 * The file-based counterpart of entryCell. It writes a link cell into the index writer and
	 * then writes the linked page to baseDirPath joined with url, so both use the same relative
	 * path.
	 */
	public static void writeEntryRow(Writer writer, Match match, String title, String url, String baseDirPath, int stageIndex, boolean combined, String divisionName, LinkedHashSet<String> divisions, String programVersion, String timeString) throws IOException {

		// Paths in URLs must be encoded, but the slashes are also encoded and can't be in the path itself.
		// Fix this issue by finding the last slash and only encoding the section after it.
		String writeUrl;
		// For "results/stage0-opn.html" the last slash is at index 7, so "results/" is kept as is
		// and only "stage0-opn.html" is encoded.
		int slash = url.lastIndexOf('/');

		if (slash == -1) {
			writeUrl = StringUtils.urlEncodeStrict(url);
		}
		else {
			writeUrl = url.substring(0, slash + 1) + StringUtils.urlEncodeStrict(url.substring(slash + 1));
		}

		writer.write(
				"<td><a href=\"__ENTRYURL__\">__ENTRYPRETTYTEXT__</a></td>"
				.replace("__ENTRYPRETTYTEXT__", StringUtils.escapeHtml(title))
				.replace("__ENTRYURL__", writeUrl)
		);

		// The page is written through a FileOutputStream, which fails when the parent directory is
		// missing; writeHtmlReport creates the results directory before any row is written.
		writeEntryFile(new File(baseDirPath, url), match, stageIndex, combined, combined ? title : divisionName, divisions, false, programVersion, timeString);
	}


	/**
	 * Groups scores into teams keyed by each competitor's divisionName, skipping blank ones. Each
	 * team is a TreeSet in rankingOrder, so its fastest valid members come first and sumTopTimes
	 * can add up the first teamSize of them. Only teams with at least teamSize members and a
	 * positive top-N sum are returned, ordered from lowest sum to highest.
	 */
	static public ArrayList<TreeSet<CompetitorScore>> groupByTeam(Match match, String divisionName, final int teamSize, ArrayList<CompetitorScore> allScores) {

		HashMap<String, TreeSet<CompetitorScore>> teamsMap = new HashMap<String, TreeSet<CompetitorScore>>();

		// The input order doesn't matter, because each team's TreeSet sorts its own members.
		for (int i = 0; i < allScores.size(); i++) {

			CompetitorScore entry = allScores.get(i);
			Shooter competitor = entry.competitor;

			// Competitors with no team name are left out of every team.
			if (StringUtils.isBlank(competitor.divisionName)) {
				continue;
			}

			// Key the team by the requested name and the competitor's team.
			String fullTeamName = divisionName + ':' + competitor.divisionName;

			// With divisionName "OPN" and a competitor divisionName of "Blue", the key is
			// "OPN:Blue". The set is created the first time that key is seen.
			TreeSet<CompetitorScore> team = teamsMap.get(fullTeamName);

			if (team == null) {
				// A TreeSet keeps only one of two entries that compare as 0. Under rankingOrder
				// that happens only when the time, the name fields and the key all match.
				team = new TreeSet<CompetitorScore>(rankingOrder);
				teamsMap.put(fullTeamName, team);
			}

			team.add(entry);
		}

		// Filter the teams by whether or not they have enough competitors on them.
		ArrayList<TreeSet<CompetitorScore>> teams = new ArrayList<TreeSet<CompetitorScore>>();

		// Example with teamSize 3: a team with times 10, 12, 15 and 20 has a sum of 37 and is
		// kept. A team of two is dropped, and so is a team whose top three sum to 0.
		for (TreeSet<CompetitorScore> team : teamsMap.values()) {
			if (team.size() >= teamSize && sumTopTimes(team, teamSize) > 0) {
				teams.add(team);
			}
		}

		// Sort the teams by their collected times.
		Collections.sort(teams, new Comparator<TreeSet<CompetitorScore>>() {
			// Sums are recomputed on every comparison; ascending order puts the smallest combined
			// time in first place.
			@Override
			public int compare(TreeSet<CompetitorScore> left, TreeSet<CompetitorScore> right) {
				return Double.compare(sumTopTimes(left, teamSize), sumTopTimes(right, teamSize));
			}
		});

		return teams;
	}


	/**
	 * Builds the static report in baseDirPath and then zips it. In order, it clears the directory,
	 * creates results/, archives the project file into it, writes index.html while each
	 * writeEntryRow call writes its page, and finally zips the whole directory to outputFilePath
	 * and deletes the working copy. baseDirPath is joined to file names by plain string
	 * concatenation, so it must end with a path separator.
	 */
	public static void writeHtmlReport(Match match, FileStore fileStore, ReportTask task, String reportTitle, String clubId, File outputFilePath, String baseDirPath, String projectFileName, String programVersion, String timeString) throws IOException {

		// Overwrite anything that might already be there.
		IoUtils.deleteRecursively(baseDirPath);

		// With baseDirPath "/tmp/rep/" this gives "/tmp/rep/results". Without the trailing
		// separator it would give "/tmp/represults".
		File resultsDir = new File(baseDirPath + "results");
		resultsDir.mkdirs();

		// Save the PSC project file.
		File projectFilePath = new File(resultsDir, "match.psc");

		// The project archive goes inside results/ so that the final zip of baseDirPath includes
		// it.
		FileArchive.zipFiles(projectFileName, match.getFileNames(), projectFilePath.getAbsolutePath());

		String lastScore = StringUtils.reformatTimestamp(match.getLastScore());

		// reformatTimestamp returning null, for example when nothing has been scored, is shown as
		// "N/A".
		if (lastScore == null) {
			lastScore = "N/A";
		}

		// Starts as null so that the finally block can run even if opening the file throws.
		Writer writer = null;

		try {
			writer = new OutputStreamWriter(new FileOutputStream(baseDirPath + "index.html"), StandardCharsets.UTF_8);

			// Every user-supplied value is HTML-escaped before it replaces its placeholder.
			writer.write("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\"/><style type=\"text/css\">\n  a {color:#003366;}\n  h4, table {text-align:center;}\n  th {text-align:left; padding-right:10px; padding-left:10px;}\n  td {text-align:left; padding-right:10px; padding-left:10px;}\n  .header_cell {text-align:right;}\n</style>\n</head>\n<body>\n<h4>__TITLE__</h4>\n<table>\n<tr><td class=\"header_cell\"><b>Match Name:</b></td><td>__MATCHNAME__</td></tr>\n<tr><td class=\"header_cell\"><b>Match Date:</b></td><td>__DATE__</td></tr>\n<tr><td class=\"header_cell\"><b>Club ID:</b></td><td>__CLUBID__</td></tr>\n<tr><td class=\"header_cell\"><b>Last Score:</b></td><td>__LASTSCORE__</td></tr>\n</table><br/><br/>\n"
					.replace("__TITLE__", StringUtils.escapeHtml(reportTitle))
					.replace("__MATCHNAME__", StringUtils.escapeHtml(match.name))
					.replace("__DATE__", StringUtils.escapeHtml(match.date))
					.replace("__CLUBID__", StringUtils.escapeHtml(clubId))
					.replace("__LASTSCORE__", lastScore)
			);

			writer.write("<table>\n");

			// This name set fixes the per-division columns; every row below loops over the same
			// set so that its cells line up under the Overall row.
			LinkedHashSet<String> names = match.getNames(false);

			if (names.isEmpty()) {
				writer.write("<tr><td><h3>There were no complete scores found</h3></td></tr>\n");
			}
			else {

				// The four extra match columns appear only for Steel_Challenge matches tagged
				// "scsa", and each one only if the match has a division from its set. Later rows
				// write an empty cell for each column that is shown, so all rows keep the same
				// width.
				final boolean enableScsaReports = match.type == MatchType.Steel_Challenge && match.hasTag("scsa");
				final boolean showCentrefireMatch = enableScsaReports && match.hasAnyDivision(centerfireDivisions);
				final boolean showRimfirePistolMatch = enableScsaReports && match.hasAnyDivision(rimfirePistolDivisions);
				final boolean showRimfireRifleMatch = enableScsaReports && match.hasAnyDivision(rimfireRifleDivisions);
				final boolean showPccMatch = enableScsaReports && match.hasAnyDivision(pccDivisions);

				writer.write("<tr>");
				writer.write("<td>__ENTRYNAME__</td>".replace("__ENTRYNAME__", "Overall"));

				if (showCentrefireMatch) {
					// A stage index of -1 selects overall results. Combined mode uses the division
					// set as a filter on competitor.name.
					writeEntryRow(writer, match, "Centerfire Pistol", "results/overall-match-main.html", baseDirPath, -1, true, null, centerfireDivisions, programVersion, timeString);
				}

				if (showRimfirePistolMatch) {
					writeEntryRow(writer, match, "Rimfire Pistol", "results/overall-match-rfp.html", baseDirPath, -1, true, null, rimfirePistolDivisions, programVersion, timeString);
				}

				if (showRimfireRifleMatch) {
					writeEntryRow(writer, match, "Rimfire Rifle", "results/overall-match-rfr.html", baseDirPath, -1, true, null, rimfireRifleDivisions, programVersion, timeString);
				}

				if (showPccMatch) {
					writeEntryRow(writer, match, "PCC", "results/overall-match-pcc.html", baseDirPath, -1, true, null, pccDivisions, programVersion, timeString);
				}

				// The Combined column is always present and uses ReportWriter.allNames as its
				// filter set.
				writeEntryRow(writer, match, "Combined", "results/overall-combined.html", baseDirPath, -1, true, null, ReportWriter.allNames, programVersion, timeString);

				for (String divisionName : names) {
					// Overall division files keep the sanitized name's case, for example
					// "results/overall-OPN.html". Stage division files are lower-cased.
					writeEntryRow(writer, match, divisionName, "results/overall-" + StringUtils.sanitizeFileName(divisionName) + ".html", baseDirPath, -1, false, divisionName, null, programVersion, timeString);
				}

				writer.write("</tr>\n");

				ArrayList<Stage> stages = match.getStages();

				// The stage index i is passed on as the stageNumber of each page, so row i shows
				// the stage at index i of match.getStages().
				for (int i = 0; i < stages.size(); i++) {

					Stage stage = stages.get(i);

					// File names use the zero-based index ("results/stage0") while the label is
					// one-based ("Stage 1 ...").
					String stageURL = "results/stage" + i;

					String fullName = "Stage " + (i + 1) + ' ' + stage.name;

					// A custom name is added only when it is enabled and non-empty, which gives a
					// label such as "Stage 1 Five to Go (Main)".
					if (stage.customNameEnabled && stage.customName != null && !"".equals(stage.customName)) {
						fullName = fullName + " (" + stage.customName + ")";
					}

					writer.write("<tr>");

					// A stage gets a briefing link only when describeStage returns non-blank text;
					// otherwise its first cell is plain text.
					String briefingDescription = BriefingHtml.describeStage(match, stage);

					if (!StringUtils.isBlank(briefingDescription)) {

						// Add a briefing report for the stage.
						writer.write(
								"<td><a href=\"__ENTRYURL__\">__ENTRYPRETTYTEXT__</a></td>"
								.replace("__ENTRYPRETTYTEXT__", StringUtils.escapeHtml(fullName))
								.replace("__ENTRYURL__", stageURL + "briefing.html")
						);
						// The href is relative to index.html ("results/stage0briefing.html") and
						// the file path is baseDirPath plus the same string, so the link resolves
						// inside the archive.
						BriefingHtml.writeStageFile(baseDirPath + stageURL + "briefing.html", match, stage, resultsDir, fileStore, task);
					}
					else {
						writer.write("<td>__ENTRYNAME__</td>".replace("__ENTRYNAME__", StringUtils.escapeHtml(fullName)));
					}

					if (showCentrefireMatch) {
						writeEntryRow(writer, match, "Centerfire Pistol", stageURL + "-match-main.html", baseDirPath, i, true, null, centerfireDivisions, programVersion, timeString);
					}

					if (showRimfirePistolMatch) {
						writeEntryRow(writer, match, "Rimfire Pistol", stageURL + "-match-rfp.html", baseDirPath, i, true, null, rimfirePistolDivisions, programVersion, timeString);
					}

					if (showRimfireRifleMatch) {
						writeEntryRow(writer, match, "Rimfire Rifle", stageURL + "-match-rfr.html", baseDirPath, i, true, null, rimfireRifleDivisions, programVersion, timeString);
					}

					if (showPccMatch) {
						writeEntryRow(writer, match, "PCC", stageURL + "-match-pcc.html", baseDirPath, i, true, null, pccDivisions, programVersion, timeString);
					}

					// Stage pages have the same column set as the Overall row, so the grid stays
					// rectangular.
					writeEntryRow(writer, match, "Combined", stageURL + "-combined.html", baseDirPath, i, true, null, ReportWriter.allNames, programVersion, timeString);

					for (String divisionName : names) {
						// Lower-casing with Locale.ENGLISH gives the same file name under any
						// default locale. For example, "OPN" on stage index 2 becomes
						// "results/stage2-opn.html".
						String finalURL = stageURL + "-" + StringUtils.sanitizeFileName(divisionName).toLowerCase(Locale.ENGLISH) + ".html";
						writeEntryRow(writer, match, divisionName, finalURL, baseDirPath, i, false, divisionName, null, programVersion, timeString);
					}
					writer.write("</tr>\n");
				}

				// A stage index of -2 selects class pages. The row appears only when the match
				// defines classes.
				if (!match.classes.isEmpty()) {
					writer.write("<tr>");
					writer.write("<td>__ENTRYNAME__</td>".replace("__ENTRYNAME__", "Class Leaders"));

					if (showCentrefireMatch) {
						writer.write("<td></td>");
					}

					if (showRimfirePistolMatch) {
						writer.write("<td></td>");
					}

					if (showRimfireRifleMatch) {
						writer.write("<td></td>");
					}

					if (showPccMatch) {
						writer.write("<td></td>");
					}

					writeEntryRow(writer, match, "Combined", "results/class-combined.html", baseDirPath, -2, true, null, ReportWriter.allNames, programVersion, timeString);

					// The loop runs over the division name set so that this row has one cell per
					// column, like the rows above.
					for (String className : names) {
						writeEntryRow(writer, match, className, "results/class-" + StringUtils.sanitizeFileName(className) + ".html", baseDirPath, -2, false, className, null, programVersion, timeString);
					}

					writer.write("</tr>\n");
				}

				// getNames(true) gives the names that have category results. The row appears only
				// when there is at least one.
				LinkedHashSet<String> categoryNames = match.getNames(true);

				if (!categoryNames.isEmpty()) {

					writer.write("<tr>");
					writer.write("<td>__ENTRYNAME__</td>".replace("__ENTRYNAME__", "Category Leaders"));

					if (showCentrefireMatch) {
						writer.write("<td></td>");
					}

					if (showRimfirePistolMatch) {
						writer.write("<td></td>");
					}

					if (showRimfireRifleMatch) {
						writer.write("<td></td>");
					}

					if (showPccMatch) {
						writer.write("<td></td>");
					}

					writeEntryRow(writer, match, "Combined", "results/category-combined.html", baseDirPath, -3, true, null, ReportWriter.allNames, programVersion, timeString);

					// Columns whose name is not in categoryNames get an empty cell instead of a
					// link, so the row keeps one cell per column.
					for (String categoryName : names) {
						if (categoryNames.contains(categoryName)) {
							writeEntryRow(writer, match, categoryName, "results/category-" + StringUtils.sanitizeFileName(categoryName) + ".html", baseDirPath, -3, false, categoryName, null, programVersion, timeString);
						}
						else {
							writer.write("<td></td>");
						}
					}

					writer.write("</tr>\n");
				}

				// Team results need a positive teamSize and at least one team in the match; a
				// stage index of -5 selects team pages.
				if (match.teamSize != null && match.teamSize > 0 && !match.getTeams().isEmpty()) {

					writer.write("<tr>");
					writer.write("<td>__ENTRYNAME__</td>".replace("__ENTRYNAME__", "Team Results"));

					if (showCentrefireMatch) {
						writer.write("<td></td>");
					}

					if (showRimfirePistolMatch) {
						writer.write("<td></td>");
					}

					if (showRimfireRifleMatch) {
						writer.write("<td></td>");
					}

					if (showPccMatch) {
						writer.write("<td></td>");
					}

					writeEntryRow(writer, match, "Combined", "results/team-combined.html", baseDirPath, -5, true, null, ReportWriter.allNames, programVersion, timeString);

					for (String teamName : names) {
						writeEntryRow(writer, match, teamName, "results/team-" + StringUtils.sanitizeFileName(teamName) + ".html", baseDirPath, -5, false, teamName, null, programVersion, timeString);
					}

					writer.write("</tr>\n");
				}
			}

			writer.write("</table>\n");
			writer.write("<div style=\"text-align:left;\"><br>Generated by __VERSION__ at __TIME__</div>\n</body></html>".replace("__VERSION__", programVersion).replace("__TIME__", timeString));
			// Flushed and closed before zipping, so the file is not held open.
			// Without this, index.html could be incomplete in the archive.
			writer.flush();
			// zipDirectory below reads index.html from disk, which is why it has to be closed
			// first.
			writer.close();

			// create zip file and remove temporary directory
			FileArchive.zipDirectory(baseDirPath, outputFilePath.getAbsolutePath());
			// The archive at outputFilePath is now the only copy of the report; the working
			// directory is removed.
			IoUtils.deleteRecursively(baseDirPath);
			// File.delete reports failure by returning false, and that result is not checked here.
			new File(baseDirPath).delete();
		}
		finally {
			// Closing a Writer that is already closed has no effect, so this only matters when an
			// exception skipped the close above.
			IoUtils.closeQuietly(writer);
		}
	}

	/**
	 * Builds the same grid as writeHtmlReport, but writes it as one JSON object on the caller's
	 * stream. Each linked page is a field keyed by a short name such as "overall-combined",
	 * "stage0-opn" or "stage0briefing", and the index markup is written last under "index". Links
	 * are built from entryTemplate, and non-blank notes are added below the grid.
	 */
	public static void writeSummaryHtml(OutputStream stream, Match match, FileStore fileStore, ReportTask task, String clubId, String reportTitle, String notes, String entryTemplate, String programVersion, String timeString) throws IOException {

		String lastScore = StringUtils.reformatTimestamp(match.getLastScore());

		if (lastScore == null) {
			lastScore = "N/A";
		}

		// The index markup is collected in a String while page fields are streamed, because the
		// "index" field can only be written after every page field.
		String html = "<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\"/><style type=\"text/css\">\n  a {color:#003366;}\n  h4, table {text-align:center;}\n  th {text-align:left; padding-right:10px; padding-left:10px;}\n  td {text-align:left; padding-right:10px; padding-left:10px;}\n  .header_cell {text-align:right;}\n</style>\n</head>\n<body>\n<h4>__TITLE__</h4>\n<table>\n<tr><td class=\"header_cell\"><b>Match Name:</b></td><td>__MATCHNAME__</td></tr>\n<tr><td class=\"header_cell\"><b>Match Date:</b></td><td>__DATE__</td></tr>\n<tr><td class=\"header_cell\"><b>Club ID:</b></td><td>__CLUBID__</td></tr>\n<tr><td class=\"header_cell\"><b>Last Score:</b></td><td>__LASTSCORE__</td></tr>\n</table><br/><br/>\n"
				.replace("__TITLE__", StringUtils.escapeHtml(reportTitle))
				.replace("__MATCHNAME__", StringUtils.escapeHtml(match.name))
				.replace("__DATE__", StringUtils.escapeHtml(match.date))
				.replace("__CLUBID__", StringUtils.escapeHtml(clubId))
				.replace("__LASTSCORE__", lastScore)
				+ "<table>\n";

		// The generator writes UTF-8 straight to the caller's stream. It is flushed at the end but
		// never closed.
		JsonGenerator writer = new JsonFactory().createGenerator(stream, JsonEncoding.UTF8);
		writer.writeStartObject();

		LinkedHashSet<String> names = match.getNames(false);

		// With no names, no page fields are written and the object holds only "index" with the
		// no-scores message.
		if (!names.isEmpty()) {

			html += "<tr>";

			html += "<td>__ENTRYNAME__</td>".replace("__ENTRYNAME__", "Overall");

			boolean enableScsaReports = match.type == MatchType.Steel_Challenge && match.hasTag("scsa");
			boolean showCentrefireMatch = enableScsaReports && match.hasAnyDivision(centerfireDivisions);
			boolean showRimfirePistolMatch = enableScsaReports && match.hasAnyDivision(rimfirePistolDivisions);
			boolean showRimfireRifleMatch = enableScsaReports && match.hasAnyDivision(rimfireRifleDivisions);
			boolean showPccMatch = enableScsaReports && match.hasAnyDivision(pccDivisions);

			if (showCentrefireMatch) {
				// Keys have no "results/" prefix or ".html" suffix; the entryTemplate turns a key
				// into a link.
				html += entryCell(writer, match, "Centerfire Pistol", "overall-match-main", -1, true, null, centerfireDivisions, entryTemplate, programVersion, timeString);
			}

			if (showRimfirePistolMatch) {
				html += entryCell(writer, match, "Rimfire Pistol", "overall-match-rfp", -1, true, null, rimfirePistolDivisions, entryTemplate, programVersion, timeString);
			}

			if (showRimfireRifleMatch) {
				html += entryCell(writer, match, "Rimfire Rifle", "overall-match-rfr", -1, true, null, rimfireRifleDivisions, entryTemplate, programVersion, timeString);
			}

			if (showPccMatch) {
				html += entryCell(writer, match, "PCC", "overall-match-pcc", -1, true, null, pccDivisions, entryTemplate, programVersion, timeString);
			}

			html += entryCell(writer, match, "Combined", "overall-combined", -1, true, null, ReportWriter.allNames, entryTemplate, programVersion, timeString);

			for (String divisionName : names) {
				html += entryCell(writer, match, divisionName, "overall-" + StringUtils.sanitizeFileName(divisionName), -1, false, divisionName, null, entryTemplate, programVersion, timeString);
			}

			html += "</tr>\n";

			ArrayList<Stage> stages = match.getStages();

			for (int i = 0; i < stages.size(); i++) {

				Stage stage = stages.get(i);

				// The key prefix for stage index 0 is "stage0", so its pages are
				// "stage0-combined", "stage0-main" and so on.
				String stageURL = "stage" + i;

				String fullName = "Stage " + (i + 1) + ' ' + stage.name;

				if (stage.hasCustomName()) {
					fullName = fullName + " (" + stage.customName + ")";
				}

				html += "<tr>";

				String briefingDescription = BriefingHtml.describeStage(match, stage);

				if (!StringUtils.isBlank(briefingDescription)) {

					// Add a briefing report for the stage.
					html += "<td><a href=\"__ENTRYURL__\">__ENTRYPRETTYTEXT__</a></td>"
							.replace("__ENTRYPRETTYTEXT__", StringUtils.escapeHtml(fullName))
							.replace("__ENTRYURL__", entryTemplate.replace("__UUID__", match.id).replace("__LINK__", stageURL + "briefing"))
					;

					// The briefing page is written as its own field before any of this stage's
					// result fields.
					writer.writeFieldName(stageURL + "briefing");

					JsonStringWriter scoresWriter = null;

					try {
						scoresWriter = new JsonStringWriter(writer);

						BriefingHtml.writeHeader(scoresWriter);

						// An empty immutable map is passed to writeStage, and a null directory is
						// passed instead of a results directory.
						Map<String, Double> emptyMap = Collections.emptyMap();
						BriefingHtml.writeStage(scoresWriter, match, stage, null, fileStore, task, emptyMap);
						BriefingHtml.writeFooter(scoresWriter);
					}
					finally {
						// The briefing wrapper is closed even when writing the stage throws.
						IoUtils.closeQuietly(scoresWriter);
					}
				}
				else {
					html += "<td>__ENTRYNAME__</td>".replace("__ENTRYNAME__", StringUtils.escapeHtml(fullName));
				}

				if (showCentrefireMatch) {
					html += entryCell(writer, match, "Centerfire Pistol", stageURL + "-main", i, true, null, centerfireDivisions, entryTemplate, programVersion, timeString);
				}

				if (showRimfirePistolMatch) {
					html += entryCell(writer, match, "Rimfire Pistol", stageURL + "-rfp", i, true, null, rimfirePistolDivisions, entryTemplate, programVersion, timeString);
				}

				if (showRimfireRifleMatch) {
					html += entryCell(writer, match, "Rimfire Rifle", stageURL + "-rfr", i, true, null, rimfireRifleDivisions, entryTemplate, programVersion, timeString);
				}

				if (showPccMatch) {
					html += entryCell(writer, match, "PCC", stageURL + "-pcc", i, true, null, pccDivisions, entryTemplate, programVersion, timeString);
				}

				html += entryCell(writer, match, "Combined", stageURL + "-combined", i, true, null, ReportWriter.allNames, entryTemplate, programVersion, timeString);

				for (String divisionName : names) {
					// Division keys are lower-cased with Locale.ENGLISH, for example "stage2-opn",
					// matching the file-based naming.
					html += entryCell(writer, match, divisionName, stageURL + "-" + StringUtils.sanitizeFileName(divisionName).toLowerCase(Locale.ENGLISH), i, false, divisionName, null, entryTemplate, programVersion, timeString);
				}
				html += "</tr>\n";
			}

			if (!match.classes.isEmpty()) {
				html += "<tr>";
				html += "<td>__ENTRYNAME__</td>".replace("__ENTRYNAME__", "Class Leaders");

				if (showCentrefireMatch) {
					html += "<td></td>";
				}

				if (showRimfirePistolMatch) {
					html += "<td></td>";
				}

				if (showRimfireRifleMatch) {
					html += "<td></td>";
				}

				if (showPccMatch) {
					html += "<td></td>";
				}

				html += entryCell(writer, match, "Combined", "class-combined", -2, true, null, ReportWriter.allNames, entryTemplate, programVersion, timeString);

				for (String className : names) {
					html += entryCell(writer, match, className, "class-" + StringUtils.sanitizeFileName(className), -2, false, className, null, entryTemplate, programVersion, timeString);
				}

				html += "</tr>\n";
			}

			LinkedHashSet<String> categoryNames = match.getNames(true);

			if (!categoryNames.isEmpty()) {

				html += "<tr>";
				html += "<td>__ENTRYNAME__</td>".replace("__ENTRYNAME__", "Category Leaders");

				if (showCentrefireMatch) {
					html += "<td></td>";
				}

				if (showRimfirePistolMatch) {
					html += "<td></td>";
				}

				if (showRimfireRifleMatch) {
					html += "<td></td>";
				}

				if (showPccMatch) {
					html += "<td></td>";
				}

				html += entryCell(writer, match, "Combined", "category-combined", -3, true, null, ReportWriter.allNames, entryTemplate, programVersion, timeString);

				for (String categoryName : names) {
					if (categoryNames.contains(categoryName)) {

						html += entryCell(writer, match, categoryName, "category-" + StringUtils.sanitizeFileName(categoryName), -3, false, categoryName, null, entryTemplate, programVersion, timeString);
					}
					else {
						// A blank cell keeps the category row the same width as the Overall row.
						html += "<td></td>";
					}
				}

				html += "</tr>\n";
			}

			if (match.teamSize != null && match.teamSize > 0 && !match.getTeams().isEmpty()) {

				html += "<tr>";
				html += "<td>__ENTRYNAME__</td>".replace("__ENTRYNAME__", "Team Results");

				if (showCentrefireMatch) {
					html += "<td></td>";
				}

				if (showRimfirePistolMatch) {
					html += "<td></td>";
				}

				if (showRimfireRifleMatch) {
					html += "<td></td>";
				}

				if (showPccMatch) {
					html += "<td></td>";
				}

				html += entryCell(writer, match, "Combined", "team-combined", -5, true, null, ReportWriter.allNames, entryTemplate, programVersion, timeString);

				for (String teamName : names) {
					html += entryCell(writer, match, teamName, "team-" + StringUtils.sanitizeFileName(teamName), -5, false, teamName, null, entryTemplate, programVersion, timeString);
				}

				html += "</tr>\n";
			}
		}
		else {
			html += "<tr><td><h3>There were no complete scores found</h3></td></tr>\n";
		}

		html += "</table>\n";

		// Notes are HTML-escaped and left out when blank.
		if (!StringUtils.isBlank(notes)) {
			html += "<div style=\"width:600px; word-wrap:break-word\"><b>Notes:</b>&nbsp;&nbsp;__NOTES__</div><br/>\n".replace("__NOTES__", StringUtils.escapeHtml(notes));
		}

		html += "<div style=\"text-align:left;\"><br>Generated by __VERSION__ at __TIME__</div>\n</body></html>".replace("__VERSION__", programVersion).replace("__TIME__", timeString);

		// Writing "index" last means a reader finds every page key already in the object before it
		// reads the index.
		writer.writeStringField("index", html);

		writer.writeEndObject();

		// Flushing pushes the buffered JSON to the stream. Ownership of the stream stays with the
		// caller.
		writer.flush();
	}

	/**
	 * Fills the caller's lists through computeScores and then assigns ranks and percentages.
	 * Overall entries are sorted by rankingOrder and numbered 0, 1, 2 and so on. Each stage map is
	 * sorted by stageRankingOrder, and only competitors that are not disqualified are numbered.
	 * Percent is leaderTime / time * 100; it is 0 for invalid entries and for a time of 0.
	 */
	public static void sortAndRank(Match match, ArrayList<Stage> allStages, ArrayList<CompetitorScore> scoresByShooter, ArrayList<CompetitorScore> disqualifiedShooters, ArrayList<HashMap<String, StageCompetitorScore>> scoresStageShooter, int stageIndex, LinkedHashSet<String> multipleMemberId, String memberId, LinkedHashSet<String> divisions) {

		computeScores(match, allStages, scoresByShooter, disqualifiedShooters, scoresStageShooter, stageIndex, multipleMemberId, memberId, divisions);

		// Rank the shooters by time.
		if (!scoresByShooter.isEmpty()) {

			Collections.sort(scoresByShooter, rankingOrder);

			// rankingOrder puts valid entries first, so the first entry is a valid leader whenever
			// any entry is valid.
			double firstTime = scoresByShooter.get(0).time;

			for (int i = 0; i < scoresByShooter.size(); i++) {

				// Set the shooter's rank and percentage.
				CompetitorScore entry = scoresByShooter.get(i);
				entry.rank = i;
				// With a leader time of 50.0, an entry at 62.5 gets 80.0 and the leader gets
				// 100.0.
				entry.percent = entry.valid && entry.time > 0 ? (firstTime / entry.time) * 100.0 : 0;
			}
		}

		// Rank the shooters for each stage.
		for (int stageNumber = 0; stageNumber < scoresStageShooter.size(); stageNumber++) {

			HashMap<String, StageCompetitorScore> stageScores = scoresStageShooter.get(stageNumber);

			// Stages where no competitor passed the filter are skipped, and so are stages whose
			// map computeScores left empty.
			if (stageScores.isEmpty()) {
				continue;
			}

			ArrayList<StageCompetitorScore> rankedScores = new ArrayList<StageCompetitorScore>(stageScores.values());
			// Sorting a copy of the map values leaves the map itself keyed by competitor key for
			// later lookups.
			Collections.sort(rankedScores, stageRankingOrder);

			int rank = 0;
			// The leader time is taken from the first numbered entry of the sorted list.
			double firstTime = 0;

			for (int i = 0; i < rankedScores.size(); i++) {

				StageCompetitorScore entry = rankedScores.get(i);

				// Only number the competitors that aren't disqualified.
				if (entry.competitor != null && !entry.competitor.disqualifiedFlag) {

					// Example with sorted times 20 (disqualified), 22 and 25: 20 is skipped, 22
					// gets rank 0 and leaderTime 22, and 25 gets rank 1 and percent 88.0.
					if (rank == 0) {
						firstTime = entry.time;
					}
					entry.rank = rank++;
					entry.leaderTime = firstTime;
					entry.percent = entry.valid && entry.time > 0 ? (firstTime / entry.time) * 100.0 : 0;
				}
			}
		}
	}

	/**
	 * Rebuilds the score lists for one filter. It clears the outputs, picks competitors according
	 * to stageIndex, and for each unflagged stage records a StageCompetitorScore under the
	 * competitor key, adding up penalties and completed times. Disqualified competitors go to a
	 * separate list. scoresStageShooter must hold one map per entry of allStages, because entries
	 * are put at the stage's index.
	 */
	public static void computeScores(Match match, ArrayList<Stage> allStages, ArrayList<CompetitorScore> scoresByShooter, ArrayList<CompetitorScore> disqualifiedShooters, ArrayList<HashMap<String, StageCompetitorScore>> scoresStageShooter, int stageIndex,
			LinkedHashSet<String> multipleMemberId, String memberId, LinkedHashSet<String> divisions) {

		scoresByShooter.clear();
		disqualifiedShooters.clear();

		// Maps are cleared but not removed, so the list stays the same size as allStages.
		for (int stageNumber = 0; stageNumber < scoresStageShooter.size(); stageNumber++) {

			scoresStageShooter.get(stageNumber).clear();
		}

		for (int shooterNumber = 0; shooterNumber < match.shooters.size(); shooterNumber++) {

			// Competitors are taken in match.shooters order; sorting happens later in sortAndRank.
			Shooter competitor = match.shooters.get(shooterNumber);

			// If it's marked for deletion then skip it.
			if (competitor.deleted) {
				continue;
			}

			// Skip competitors we're not interested in.
			if (stageIndex >= -1 || stageIndex == -5) {
				// This filter applies to stage indexes -1 and above, and to -5. With no set,
				// memberId has to equal competitor.name ignoring case, so a null memberId lets no
				// one through. Any other negative index applies no filter at all.
				if (multipleMemberId == null) {
					// memberId should have a string.
					if (!competitor.name.equalsIgnoreCase(memberId)) {
						continue;
					}
				}
				else if (multipleMemberId.isEmpty()) {
					// An empty set accepts every division.
				}
				else if (!multipleMemberId.contains(competitor.name)) {
					continue;
				}
			}
			else if (stageIndex == -2) {
				// Class filter: competitor.classification must equal memberId ignoring case, and
				// competitor.name must be in divisions. A null memberId or a null divisions set
				// skips that check.
				if (memberId != null && !memberId.equalsIgnoreCase(competitor.classification)) {
					continue;
				}

				if (divisions != null && !divisions.contains(competitor.name)) {
					continue;
				}
			}
			else if (stageIndex == -3) {
				// Category filter: isInCategory(memberId) decides membership, and divisions
				// restricts competitor.name as for classes.
				if (memberId != null && !competitor.isInCategory(memberId)) {
					continue;
				}

				if (divisions != null && !divisions.contains(competitor.name)) {
					continue;
				}
			}

			// The same key is used to find the scorecard and as the key of each stage map, which
			// is how writeDivisionTable finds a competitor's stage cells.
			String competitorId = competitor.getKey();

			CompetitorScore scores = new CompetitorScore(competitor);
			scores.time = 0.0;

			for (int j = 0; j < allStages.size(); j++) {

				Stage stage = allStages.get(j);

				// Skip stages that have been flagged as they shouldn't be included.
				if (stage.flagged) {
					// A flagged stage gets no entry for anyone, so summary tables show "-" in its
					// column and it adds nothing to the totals.
					continue;
				}

				StageCompetitorScore entry = new StageCompetitorScore(competitor);

				// Only the second element of the array returned by countsFor is used, as the
				// penalty count for both the stage entry and the overall total.
				int[] result = competitor.countsFor(stage, match);
				entry.penalty = result[1];
				scores.penalty += entry.penalty;

				StageResult stageScore = stage.getScorecard(competitorId);

				// A stage counts only when its scorecard exists, has completionState 1 and is not
				// disqualified.
				if (stageScore != null && stageScore.completionState == 1 && !stageScore.disqualified) {
					entry.valid = true;
					entry.time = stageScore.timeValue;
					// dateString holds the scorecard's uid, which writeDivisionTable reformats as
					// a timestamp for its TOD column.
					entry.dateString = stageScore.uid;
					entry.stageScores = stageScore.buildScoreSlots(match, stage);
					scores.time += entry.time;
				}
				else {
					// If they didn't complete the course then they're not valid.
					scores.valid = false;
					entry.valid = false;
					entry.time = 0.0;
				}

				// Entries are stored for invalid stages too, so every competitor that passes the
				// filter appears in each unflagged stage's map.
				scoresStageShooter.get(j).put(competitorId, entry);
			}

			// Disqualified competitors still have their stage entries stored above; stage ranking
			// skips numbering them.
			if (competitor.disqualifiedFlag) {
				disqualifiedShooters.add(scores);
			}
			else {
				scoresByShooter.add(scores);
			}
		}
	}

	/**
	 * These sets decide whether the extra match columns appear (through hasAnyDivision) and act as
	 * the name filter for those combined pages. LinkedHashSet keeps the listed order.
	 */
	static public final LinkedHashSet<String> centerfireDivisions;
	static {
		centerfireDivisions = new LinkedHashSet<String>();
		centerfireDivisions.add("OPN");
		centerfireDivisions.add("LTD");
		centerfireDivisions.add("ISP");
		centerfireDivisions.add("ISR");
		centerfireDivisions.add("OSR");
		centerfireDivisions.add("PROD");
		centerfireDivisions.add("IPRD");
		centerfireDivisions.add("SS");
		centerfireDivisions.add("CO");
	}

	/**
	 * Division names that control the rimfire pistol column and filter its pages.
	 */
	static public final LinkedHashSet<String> rimfirePistolDivisions;
	static {
		rimfirePistolDivisions = new LinkedHashSet<String>();
		rimfirePistolDivisions.add("RFPI");
		rimfirePistolDivisions.add("RFPO");
	}

	/**
	 * Division names that control the rimfire rifle column and filter its pages.
	 */
	static public final LinkedHashSet<String> rimfireRifleDivisions;
	static {
		rimfireRifleDivisions = new LinkedHashSet<String>();
		rimfireRifleDivisions.add("RFRO");
		rimfireRifleDivisions.add("RFRI");
	}

	/**
	 * Division names that control the PCC column and filter its pages.
	 */
	static public final LinkedHashSet<String> pccDivisions;
	static {
		pccDivisions = new LinkedHashSet<String>();
		pccDivisions.add("PCCO");
		pccDivisions.add("PCCI");
	}

	/**
	 * Adds the times of the first topN entries in the set's own order. For sets from groupByTeam
	 * that order is rankingOrder, so these are the fastest valid members. With times 10, 12, 15
	 * and 20 and topN 3 the sum is 37. An empty set gives 0, and a topN of 0 or less still adds
	 * the first entry, because the count is checked only after adding.
	 */
	static public double sumTopTimes(TreeSet<CompetitorScore> team, int topN) {

		double time = 0.0;
		int count = 0;

		for (CompetitorScore entry : team) {
			time += entry.time;

			if (++count >= topN) {
				break;
			}
		}
		return time;
	}


	/**
	 * Renders one results page into the JSON generator through a JsonStringWriter. The wrapper is
	 * closed in finally, so it is closed whether or not rendering succeeds.
	 */
	static public void writeEntryPage(JsonGenerator html, Match match, int stageNumber, boolean combinedView, String title, LinkedHashSet<String> names, boolean combineNames, String programVersion, String timeString) throws IOException {

		JsonStringWriter buffer = null;

		try {
			buffer = new JsonStringWriter(html);

			writeResultsTable(buffer, match, stageNumber, combinedView, title, names, combineNames, programVersion, timeString);
		}
		finally {
			IoUtils.closeQuietly(buffer);
		}
	}

	/**
	 * Renders one results page into a UTF-8 file, replacing any existing file. The writer is
	 * closed in finally even when rendering throws.
	 */
	static public void writeEntryFile(File scoresFile, Match match, int stageNumber, boolean combinedView, String title, LinkedHashSet<String> names, boolean combineNames, String programVersion, String timeString) throws IOException {

		Writer buffer = null;

		try {
			buffer = new OutputStreamWriter(new FileOutputStream(scoresFile), StandardCharsets.UTF_8);

			writeResultsTable(buffer, match, stageNumber, combinedView, title, names, combineNames, programVersion, timeString);
		}
		finally {
			IoUtils.closeQuietly(buffer);
		}
	}

	/**
	 * Renders a complete HTML page: a header with the match name, date and a results heading, one
	 * or more tables, and a footer. Score lists are allocated here and reused for each table,
	 * since sortAndRank clears them before refilling. The writer is flushed but not closed,
	 * because it belongs to the caller.
	 */
	static public void writeResultsTable(Writer writer, Match match, int stageNumber, boolean combinedView, String memberId, LinkedHashSet<String> divisions, boolean combineNames, String programVersion, String timeString) throws IOException {

		// Clone it because this argument is modified in the function and we want the original values.
		String originalMemberId = memberId;

		ArrayList<CompetitorScore> scoresByShooter = new ArrayList<CompetitorScore>();
		ArrayList<CompetitorScore> disqualifiedShooters = new ArrayList<CompetitorScore>();
		ArrayList<HashMap<String, StageCompetitorScore>> scoresStageShooter = new ArrayList<HashMap<String, StageCompetitorScore>>();

		ArrayList<Stage> allStages = match.getStages();

		// computeScores puts entries by stage index, so there must be one map per stage before any
		// call.
		for (int i = 0; i < allStages.size(); i++) {
			scoresStageShooter.add(new HashMap<String, StageCompetitorScore>());
		}

		String resultsType = "";
		String scoreName = "Combined (All Divisions)";

		// Heading examples: a combined stage page reads "Stage Results - Combined (All
		// Divisions)", overall combined titled "PCC" reads "Match Results - PCC", and a class page
		// for "OPN" reads "Class Leaders - OPN". Any stage number not handled here leaves the
		// heading empty.
		if (stageNumber > -1) {
			resultsType = "Stage Results - " + (!combinedView ? "By Division" : scoreName);
		}
		else if (stageNumber == -1) {
			resultsType = (combineNames ? "Review Results - " : "Match Results - ") + (combinedView ? originalMemberId : "By Division");
		}
		else if (stageNumber == -2) {
			resultsType = "Class Leaders - " + (!combinedView ? originalMemberId : scoreName);
		}
		else if (stageNumber == -3) {
			resultsType = "Category Leaders - " + (combinedView ? "Combined (AllDivisions)" : originalMemberId);
		}
		else if (stageNumber == -5) {
			resultsType = "Team Results";
		}

		// The print stylesheet shrinks the page and stretches tables to full width so that wide
		// stage tables fit on paper.
		final String HEADER = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"/>\n"
				+ "<style type=\"text/css\">"
				+ "  table {border-collapse:collapse;}"
				+ "  a {color:#003366;}"
				+ "  h4, table {text-align:center;}"
				+ "  th {text-align:left; padding-right:10px; padding-left:10px; border: 1px solid gray;}"
				+ "  td {text-align:left; padding-right:10px; padding-left:10px; border: 1px solid gray;}"
				+ "  th.time_cell {text-align:right; padding-right:2px; white-space:nowrap; width:5em;}"
				+ "  td.time_cell {text-align:right; padding-right:2px; white-space:nowrap; width:5em;}"
				+ "  th.rank_cell {text-align:right; padding-right:2px;}"
				+ "  td.rank_cell {text-align:right; padding-right:2px;}"
				+ "  .score_cell {text-align:right;}"
				+ "  .stage_head {text-align:center;}"
				+ "  .division_head {border:none; background:#ffffff;}"
				+ "  .nobr {white-space:nowrap;}"
				+ "</style>" + ""
				+ "<style type=\"text/css\" media=\"print\">"
				+ "  body { zoom:30%; }"
				+ "  table { width:100%; }"
				+ "  th, td { border: .1px solid gray; vertical-align: middle; }"
				+ "</style>"
				+ "<title>__NAME__ : __DATE__</title></head>"
				+ "<body><div>__NAME__<br>__DATE__<br>__TITLE__</div>"
				+ "<table cellspacing=\"0\">")
				.replace("__NAME__", StringUtils.escapeHtml(match.name))
				.replace("__DATE__", StringUtils.escapeHtml(match.date))
				.replace("__TITLE__", StringUtils.escapeHtml(resultsType));

		writer.write(HEADER);

		// Stage and overall pages. combinedView gives one table over the division set, a given
		// title gives one division, and no title gives one table per division.
		if (stageNumber >= -1) {

			// For each different division show the results and rankings.
			LinkedHashSet<String> allShooterNames = match.getNames(false);

			if (combinedView) {

				// It's list with all divisions.
				memberId = null;

				// In combined mode divisions acts as the name filter set, and memberId is null so
				// the table heading reads "Combined".
				sortAndRank(match, allStages, scoresByShooter, disqualifiedShooters, scoresStageShooter, stageNumber, divisions, memberId, allShooterNames);
				writeDivisionTable(writer, match, stageNumber, combinedView, memberId, scoresByShooter, disqualifiedShooters, scoresStageShooter, allShooterNames, combineNames);
			}
			else {
				// It's a single division.
				// If memberId exists display only the one, otherwise display all of the individual divisions.
				if (originalMemberId != null) {

					memberId = originalMemberId;

					// With a null set, computeScores keeps only competitors whose name equals
					// memberId ignoring case.
					sortAndRank(match, allStages, scoresByShooter, disqualifiedShooters, scoresStageShooter, stageNumber, null, memberId, allShooterNames);
					writeDivisionTable(writer, match, stageNumber, combinedView, memberId, scoresByShooter, disqualifiedShooters, scoresStageShooter, allShooterNames, combineNames);
				}
				else {
					// One table per division; each call refills the same lists, and
					// writeDivisionTable writes nothing for a division with no scores.
					for (String scoreDivision : allShooterNames) {

						memberId = scoreDivision;

						sortAndRank(match, allStages, scoresByShooter, disqualifiedShooters, scoresStageShooter, stageNumber, null, memberId, allShooterNames);
						writeDivisionTable(writer, match, stageNumber, combinedView, memberId, scoresByShooter, disqualifiedShooters, scoresStageShooter, allShooterNames, combineNames);
					}
				}
			}
		}
		else if (stageNumber == -2) {
			// Overview table by class.
			LinkedHashSet<String> processDivisions = combinedView ? (divisions != null ? divisions : ReportWriter.allNames) : null;
			// For a single-name class page, the name set is just that one name, so only its
			// competitors are ranked within each class.
			LinkedHashSet<String> processNames = combinedView ? match.getNames(false) : new LinkedHashSet<String>();

			if (!combinedView) {
				processNames.add(originalMemberId);
			}

			// For each class show the results and rankings list.
			for (String classification : match.classes) {
				// One table per classification. An empty classification gives the heading "Class:
				// None", and classes with no matching scores write nothing.
				memberId = classification;
				sortAndRank(match, allStages, scoresByShooter, disqualifiedShooters, scoresStageShooter, stageNumber, processDivisions, memberId, processNames);
				writeDivisionTable(writer, match, stageNumber, combinedView, memberId, scoresByShooter, disqualifiedShooters, scoresStageShooter, processNames, combineNames);
			}
		}
		else if (stageNumber == -3) {
			// Overview table by category.
			LinkedHashSet<String> processDivisions = combinedView ? (divisions != null ? divisions : ReportWriter.allNames) : null;
			LinkedHashSet<String> processNames = combinedView ? match.getNames(true) : new LinkedHashSet<String>();

			if (!combinedView) {
				processNames.add(originalMemberId);
			}

			// For each category show the results and rankings list.
			for (String category : match.categories) {
				// One table per category, filtered through isInCategory. The heading is "Category:
				// " plus the category.
				memberId = category;
				sortAndRank(match, allStages, scoresByShooter, disqualifiedShooters, scoresStageShooter, stageNumber, processDivisions, memberId, processNames);
				writeDivisionTable(writer, match, stageNumber, combinedView, memberId, scoresByShooter, disqualifiedShooters, scoresStageShooter, processNames, combineNames);
			}
		}
		else if (stageNumber == -5) {
			// Overview table by team.
			LinkedHashSet<String> processNames = match.getNames(false);

			// Team pages are written by writeTeamTable, which groups the ranked scores into teams
			// and uses memberId or "Combined" as the heading.
			if (combinedView) {
				// Show all team members.
				memberId = null;

				sortAndRank(match, allStages, scoresByShooter, disqualifiedShooters, scoresStageShooter, stageNumber, divisions, memberId, processNames);
				writeTeamTable(writer, match, stageNumber, true, "Combined", scoresByShooter);
			}
			else if (originalMemberId != null) {

				memberId = originalMemberId;
				// When divisions is non-null it is the filter, and memberId only becomes the
				// heading and the team key prefix.
				sortAndRank(match, allStages, scoresByShooter, disqualifiedShooters, scoresStageShooter, stageNumber, divisions, memberId, processNames);
				writeTeamTable(writer, match, stageNumber, false, memberId, scoresByShooter);
			}
			else {
				// For each division.
				for (String teamName : processNames) {
					memberId = teamName;

					// Each name gets its own team table; names with no team that meets teamSize
					// produce nothing.
					sortAndRank(match, allStages, scoresByShooter, disqualifiedShooters, scoresStageShooter, stageNumber, null, memberId, processNames);
					writeTeamTable(writer, match, stageNumber, false, memberId, scoresByShooter);
				}
			}
		}

		final String FOOTER = ("</table>\n"
				+ "<div style=\"text-align:left;\"><br>Generated by __VERSION__ at __TIME__</div>\n"
				+ "</body></html>")
				.replace("__VERSION__", programVersion)
				.replace("__TIME__", timeString);

		writer.write(FOOTER);
		// Flushing without closing lets writeEntryFile or writeEntryPage close the target they
		// own.
		writer.flush();
	}

	/**
	 * A mutable per-competitor result filled by computeScores and ranked by sortAndRank. The same
	 * fields hold overall totals here and per-stage values in StageCompetitorScore.
	 */
	public static class CompetitorScore {

		public final Shooter competitor;
		/**
		 * Starts true; computeScores sets it to false as soon as any stage is incomplete.
		 */
		public boolean valid = true;
		public double time;
		public double percent;

		/**
		 * Set only on stage entries by sortAndRank; overall entries leave it at 0.
		 */
		public double leaderTime;

		/**
		 * Zero-based; tables show rank + 1.
		 */
		public int rank;
		public int penalty;

		public CompetitorScore(Shooter s) {
			this.competitor = s;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}

			if (obj == null || getClass() != obj.getClass()) {
				return false;
			}

			CompetitorScore test = (CompetitorScore) obj;
			// Two scores for the same competitor key are equal whatever their times. TreeSets here
			// use rankingOrder instead of equals.
			return competitor.getKey().equals(test.competitor.getKey());
		}

		@Override
		public int hashCode() {
			return this.competitor.hashCode() + 31;
		}

		@Override
		public String toString() {
			// Shows only the time, for example "12.5".
			return "" + time;
		}
	}

	/**
	 * One competitor's result on one stage. stageScores holds that stage's score slots in string
	 * order and is filled only for valid entries; dateString holds the scorecard uid.
	 */
	public static class StageCompetitorScore extends CompetitorScore {

		public ScoreSlot[] stageScores;
		public String dateString;

		/**
		 * Adds the weight of every slot that is not dropped. Weights 3, 4 and a dropped 9 give 7.
		 * Null slots give 0.
		 */
		public double totalTime() {
			double total = 0.0;

			if (stageScores != null) {
				for (ScoreSlot score : stageScores) {
					if (!score.dropped) {
						total += score.weight;
					}
				}
			}
			return total;
		}

		/**
		 * Adds the misses of every slot that is not dropped; null slots give 0.
		 */
		public double totalPoints() {
			double total = 0.0;

			if (stageScores != null) {
				for (ScoreSlot score : stageScores) {
					if (!score.dropped) {
						total += score.misses;
					}
				}
			}
			return total;
		}

		public StageCompetitorScore(Shooter s) {
			super(s);
		}
	}

	/**
	 * Name-based tie breaker: firstName, then lastName, then name, then key, each with
	 * case-sensitive String.compareTo, so "Zed" sorts before "adams". Ending on the key means two
	 * different competitors compare as 0 only if their keys are equal.
	 */
	public static final Comparator<CompetitorScore> overallOrder = new Comparator<CompetitorScore>() {

		@Override
		public int compare(CompetitorScore left, CompetitorScore right) {

			Shooter leftShooter = left.competitor;
			Shooter rightShooter = right.competitor;

			int compare = leftShooter.firstName.compareTo(rightShooter.firstName);

			if (compare != 0) {
				return compare;
			}

			compare = leftShooter.lastName.compareTo(rightShooter.lastName);

			if (compare != 0) {
				return compare;
			}

			compare = leftShooter.name.compareTo(rightShooter.name);

			if (compare != 0) {
				return compare;
			}

			return leftShooter.getKey().compareTo(rightShooter.getKey());
		}
	};

	/**
	 * Valid entries come before invalid ones. Valid entries are ordered by ascending time, and
	 * ties and invalid pairs fall back to overallOrder. A valid 60.0 sorts before an invalid 40.0,
	 * and a valid 48.0 before a valid 50.0.
	 */
	public static final Comparator<CompetitorScore> rankingOrder = new Comparator<CompetitorScore>() {

		@Override
		public int compare(CompetitorScore left, CompetitorScore right) {

			if (!left.valid) {
				return right.valid ? 1 : overallOrder.compare(left, right);
			}

			if (!right.valid) {
				return -1;
			}

			int compare = Double.compare(left.time, right.time);

			return compare != 0 ? compare : overallOrder.compare(left, right);
		}
	};

	/**
	 * Ascending by slot score; used only on copies of the slot arrays.
	 */
	public static final Comparator<ScoreSlot> stageTimeOrder = new Comparator<ScoreSlot>() {

		@Override
		public int compare(ScoreSlot left, ScoreSlot right) {
			return Double.compare(left.score, right.score);
		}
	};

	/**
	 * Like rankingOrder for one stage, with one more tie breaker before names. If two valid times
	 * are equal, both slot arrays are sorted by score and compared pairwise from the smallest.
	 * Left scores 4.1, 4.9 against right scores 4.0, 5.0 put right first, because 4.0 is less than
	 * 4.1.
	 */
	public static final Comparator<StageCompetitorScore> stageRankingOrder = new Comparator<StageCompetitorScore>() {

		@Override
		public int compare(StageCompetitorScore left, StageCompetitorScore right) {

			if (!left.valid) {
				return right.valid ? 1 : overallOrder.compare(left, right);
			}

			if (!right.valid) {
				return -1;
			}

			// First sort by the total stage time.
			int compare = Double.compare(left.time, right.time);

			if (compare != 0) {
				return compare;
			}

			// Then sort by lowest round times.
			ScoreSlot[] leftScores = left.stageScores.clone();
			Arrays.sort(leftScores, stageTimeOrder);

			ScoreSlot[] rightScores = right.stageScores.clone();
			Arrays.sort(rightScores, stageTimeOrder);

			for (int i = 0; i < leftScores.length; i++) {

				compare = Double.compare(leftScores[i].score, rightScores[i].score);

				if (compare != 0) {
					return compare;
				}
			}

			// Finally sort by their name.
			return overallOrder.compare(left, right);
		}
	};

	/**
	 * Writes one titled table for a division, class or category into the page. Rows are built in a
	 * StringWriter and written in a single call at the end. Stage pages show one row per stage
	 * entry, with Raw/P(/B) sub-columns per string and a TOD column. Other pages show ranked rows
	 * with one time column per visible stage, followed by disqualified competitors.
	 */
	static public void writeDivisionTable(Writer writer, Match match, int stageNumber, boolean showDivision, String memberId, ArrayList<CompetitorScore> scoresByShooter, ArrayList<CompetitorScore> disqualifiedShooters, ArrayList<HashMap<String, StageCompetitorScore>> scoresStageShooter, LinkedHashSet<String> memberIds, boolean combineNames) throws IOException {

		// Writing nothing keeps empty divisions or classes off the page.
		if (scoresByShooter.size() == 0 && disqualifiedShooters.size() == 0) {
			return;
		}

		// Matches with penalties get a third "B" sub-column per string, and matches with classes
		// get a Class column.
		boolean includeScoring = match.penalties != null && !match.penalties.isEmpty();
		boolean includeClasses = !match.classes.isEmpty();

		ArrayList<Stage> allStages = match.getStages();

		String stageTitle = "";
		if (stageNumber > -1) {
			stageTitle = (!showDivision ? memberId : "Combined") + " - Stage " + (stageNumber + 1);

			// stageNumber must be a valid stage index here. The stage name is added only when it
			// differs from the default: "OPN - Stage 2 (Five to Go)" compared with plain "OPN -
			// Stage 2".
			String stageName = allStages.get(stageNumber).name;

			if (!stageName.equals("Stage " + (stageNumber + 1))) {
				stageTitle += " (" + stageName + ')';
			}
		}
		else if (stageNumber == -1) {
			stageTitle = !showDivision ? memberId : "Combined";
		}
		else if (stageNumber == -2) {
			// Used for class pages, where an empty classification would otherwise leave a bare
			// "Class: " heading.
			stageTitle = "Class: " + (memberId.length() == 0 ? "None" : memberId);
		}
		else if (stageNumber == -3) {
			stageTitle = "Category: " + memberId;
		}

		final StringWriter buffer = new StringWriter();

		if (stageNumber > -1) {

			Stage stage = allStages.get(stageNumber);

			// Print the stage division header.
			buffer.write(String.format("<tr><td class=\"division_head\" colspan=\"%s\"><br><b>%s</b></td></tr>\n", (includeClasses ? 1 : 0) + 3 + 3 + stage.roundCount, StringUtils.escapeHtml(stageTitle)));

			buffer.write("<tr>");

			buffer.write("<th rowspan=2>Final</th>");
			buffer.write("<th rowspan=2 class=\"stage_head\">Name</th>");
			buffer.write(String.format("<th rowspan=2 class=\"stage_head\">%s</th>", StringUtils.escapeHtml(match.type.formatName(match.name, match.nameFormat))));

			if (includeClasses) {
				buffer.write("<th rowspan=2 class=\"stage_head\">Class</th>");
			}

			buffer.write("<th rowspan=2 class=\"stage_head\">Division</th>");
			buffer.write("<th rowspan=2 class=\"stage_head\">Time</th>");
			buffer.write("<th rowspan=2 class=\"stage_head\">%</th>");

			// Each string header spans 2 or 3 sub-columns. With 5 strings and scoring there are 15
			// sub-columns.
			int numberHeaders = includeScoring ? 3 : 2;

			for (int i = 0; i < stage.roundCount; i++) {
				buffer.write(String.format(Locale.ENGLISH, "<th class=\"stage_head\" colspan=\"%d\">String %s</th>", numberHeaders, i + 1));
			}

			buffer.write("<th rowspan=2 class=\"stage_head\">TOD</th>");
			buffer.write("</tr>\n");

			buffer.write("<tr>");

			String stringStart = "<th class=\"stage_head\">Raw</th><th class=\"stage_head\">P</th>";
			if (includeScoring) {
				stringStart += "<th class=\"stage_head\">B</th>";
			}

			for (int i = 0; i < stage.roundCount; i++) {
				buffer.write(stringStart);
			}
			buffer.write("</tr>\n");
		}
		else {
			// Print the division column headers based on whether we're doing a combined view or not.
			buffer.write(String.format("<tr><td class=\"division_head\" colspan=\"%s\"><br><b>%s</b></td></tr>\n", (combineNames ? 3 : 6) + (includeClasses ? 1 : 0) + allStages.size(), StringUtils.escapeHtml(stageTitle)));

			buffer.write("<tr>");

			// Review-style tables (combineNames) leave out the Final, Time and % columns; the row
			// code below does the same.
			if (combineNames) {
				buffer.write("<th class=\"stage_head\">Name</th>");
				buffer.write(String.format("<th class=\"stage_head\">%s</th>", StringUtils.escapeHtml(match.type.formatName(match.name, match.nameFormat))));

				if (includeClasses) {
					buffer.write("<th class=\"stage_head\">Class</th>");
				}

				buffer.write("<th class=\"stage_head\">Division</th>");
			}
			else {
				buffer.write("<th>Final</th>");
				buffer.write("<th class=\"stage_head\">Name</th>");
				buffer.write(String.format("<th class=\"stage_head\">%s</th>", StringUtils.escapeHtml(match.type.formatName(match.name, match.nameFormat))));

				if (includeClasses) {
					buffer.write("<th class=\"stage_head\">Class</th>");
				}

				buffer.write("<th class=\"stage_head\">Division</th>");
				buffer.write("<th class=\"stage_head\">Time</th>");
				buffer.write("<th class=\"stage_head\">%</th>");
			}

			for (int i = 0; i < allStages.size(); i++) {
				Stage s = allStages.get(i);
				// Hidden stages get no column, and the row loops skip them the same way so that
				// cells stay under their headers.
				if (!s.hidden) {
					buffer.write(String.format("<th class=\"stage_head\">%s</th>", StringUtils.escapeHtml(s.label())));
				}
			}
			buffer.write("</tr>\n");
		}

		// Lists coming from sortAndRank are already in this order, so row positions match
		// entry.rank.
		Collections.sort(scoresByShooter, rankingOrder);

		if (stageNumber > -1) {

			// Stage rows come from the stage map, which includes disqualified competitors, and are
			// numbered by their position in stageRankingOrder rather than by entry.rank.
			ArrayList<StageCompetitorScore> rankedScores = new ArrayList<StageCompetitorScore>(scoresStageShooter.get(stageNumber).values());
			Collections.sort(rankedScores, stageRankingOrder);

			for (int i = 0, row = 0; i < rankedScores.size(); i++) {
				StageCompetitorScore entry = rankedScores.get(i);
				Shooter shooter = entry.competitor;

				// row alternates 1, 0, 1 and so on, making odd rows white and even rows grey.
				row ^= 1;

				buffer.write(String.format("<tr bgcolor=\"%s\">", row != 0 ? "#FFFFFF" : "#F0F0F0"));

				// The displayed row is 1-based so add one index number.
				buffer.write("<td class=\"score_cell\">");
				buffer.write(Integer.toString(i + 1));
				buffer.write("</td>");

				buffer.write("<td class=\"nobr\">");
				buffer.write(StringUtils.escapeHtml(shooter.buildLabel(match.type, match.nameFormat)));
				buffer.write("</td>");

				buffer.write("<td class=\"nobr\">");
				buffer.write(StringUtils.escapeHtml(shooter.memberId));
				buffer.write("</td>");

				if (includeClasses) {
					buffer.write("<td class=\"nobr\">");
					buffer.write(StringUtils.escapeHtml(shooter.classification));
					buffer.write("</td>");
				}

				buffer.write("<td class=\"nobr\">");
				buffer.write(StringUtils.toCamelInitials(shooter.name));
				buffer.write("</td>");

				buffer.write("<td class=\"time_cell\">");
				buffer.write(NumberFormatter.formatTwoDecimals(entry.time));
				buffer.write("</td>");

				buffer.write("<td class=\"time_cell\">");
				buffer.write(NumberFormatter.formatTwoDecimals(entry.percent));
				buffer.write("</td>");

				Stage stage = allStages.get(stageNumber);

				// Every row gets roundCount groups of cells, whatever the length of its own slot
				// array.
				for (int i2 = 0; i2 < stage.roundCount; i2++) {

					String hitString = " &nbsp; &nbsp; ";
					String missString = " &nbsp; &nbsp; ";
					String weightString = " &nbsp; &nbsp; ";

					String colorString = (row != 0) ? "#FFFFFF" : "#F0F0F0";

					// Numbers appear only for valid entries that have a slot for this string. Zero
					// values show as blank padding, and a dropped slot turns its cells grey.
					if (entry.valid && entry.stageScores.length > i2) {
						ScoreSlot score = entry.stageScores[i2];

						if (score.hits != 0) {
							hitString = NumberFormatter.formatTwoDecimals(score.hits);
						}
						if (score.misses != 0) {
							missString = NumberFormatter.formatTwoDecimals(score.misses);
						}
						if (score.weight != 0) {
							weightString = NumberFormatter.formatTwoDecimals(score.weight);
						}

						if (score.dropped) {
							colorString = "#909090";
						}
					}
					else {
						// Invalid entries, and strings beyond the slot array, show "-" in every
						// sub-column.
						hitString = missString = weightString = "-";
					}

					buffer.write(String.format("<td class=\"time_cell\" bgcolor=\"%s\">%s</td>", colorString, hitString));
					buffer.write(String.format("<td class=\"time_cell\" bgcolor=\"%s\">%s</td>", colorString, missString));
					if (includeScoring) {
						buffer.write(String.format("<td class=\"time_cell\" bgcolor=\"%s\">%s</td>", colorString, weightString));
					}
				}

				buffer.write("<td class=\"nobr\">");
				// The TOD cell is the reformatted uid with its first five characters cut off, or
				// "-" when blank. A positive penalty count is added in bold brackets.
				buffer.write(StringUtils.isBlank(entry.dateString) ? "-" : StringUtils.reformatTimestamp(entry.dateString).substring(5));

				if (!(entry.penalty <= 0)) {
					buffer.write(" [<b>" + entry.penalty + "</b>]");
				}
				buffer.write("</td>");
				buffer.write("</tr>\n");
			}
		}
		else {
			// Declared outside both loops so that the striping carries on into the disqualified
			// rows.
			int row = 0;

			for (int i = 0; i < scoresByShooter.size(); i++) {

				CompetitorScore entry = scoresByShooter.get(i);
				Shooter shooter = entry.competitor;
				// This key is the same one computeScores used for the stage maps.
				String ownerId = shooter.getKey();

				row ^= 1;

				// Alternate the row colours.
				buffer.write(String.format("<tr bgcolor=\"%s\">", row != 0 ? "#FFFFFF" : "#F0F0F0"));

				if (combineNames) {
					buffer.write("<td class=\"nobr\">");
					buffer.write(StringUtils.escapeHtml(shooter.buildLabel(match.type, match.nameFormat)));
					buffer.write("</td>");

					buffer.write("<td class=\"nobr\">");
					buffer.write(StringUtils.escapeHtml(shooter.memberId));
					buffer.write("</td>");

					if (includeClasses) {
						buffer.write("<td class=\"nobr\">");
						buffer.write(StringUtils.escapeHtml(shooter.classification));
						buffer.write("</td>");
					}

					buffer.write("<td class=\"nobr\">");
					buffer.write(StringUtils.toCamelInitials(shooter.name));
					buffer.write("</td>");
				}
				else {
					buffer.write("<td class=\"score_cell\">");
					// entry.rank is zero-based, so the first place shows 1.
					buffer.write(Integer.toString(1 + entry.rank));
					buffer.write("</td>");

					buffer.write("<td class=\"nobr\">");
					buffer.write(StringUtils.escapeHtml(shooter.buildLabel(match.type, match.nameFormat)));
					buffer.write("</td>");

					buffer.write("<td class=\"nobr\">");
					buffer.write(StringUtils.escapeHtml(shooter.memberId));
					buffer.write("</td>");

					if (includeClasses) {
						buffer.write("<td class=\"nobr\">");
						buffer.write(StringUtils.escapeHtml(shooter.classification));
						buffer.write("</td>");
					}

					buffer.write("<td class=\"nobr\">");
					buffer.write(StringUtils.toCamelInitials(shooter.name));
					buffer.write("</td>");

					buffer.write("<td class=\"time_cell\">");
					// Invalid entries show "-" for both time and percent, since their totals cover
					// only some stages.
					buffer.write(entry.valid ? NumberFormatter.formatTwoDecimals(entry.time) : "-");
					buffer.write("</td>");

					buffer.write("<td class=\"time_cell\">");
					buffer.write(entry.valid ? NumberFormatter.formatTwoDecimals(entry.percent) : "-");
					buffer.write("</td>");
				}

				for (int i2 = 0; i2 < allStages.size(); i2++) {

					if (allStages.get(i2).hidden) {
						continue;
					}

					// Add column and display the time or lack thereof for this competitor for this stage only.
					StageCompetitorScore score = scoresStageShooter.get(i2).get(ownerId);

					buffer.write("<td class=\"time_cell\">");
					buffer.write(score != null && score.valid ? NumberFormatter.formatTwoDecimals(score.time) : ("-"));
					buffer.write("</td>");
				}

				buffer.write("</tr>\n");
			}

			// Add rows for any DQ'd shooters.
			for (int i = 0; i < disqualifiedShooters.size(); i++) {
				// Disqualified rows are not ranked; their number continues after the ranked rows,
				// so with 10 ranked rows the first one shows 11.
				Shooter shooter = disqualifiedShooters.get(i).competitor;

				row ^= 1;

				buffer.write(String.format("<tr bgcolor=\"%s\">", row != 0 ? "#FFFFFF" : "#F0F0F0"));

				if (!combineNames) {
					buffer.write("<td class=\"score_cell\">");
					buffer.write(Integer.toString(scoresByShooter.size() + i + 1));
					buffer.write("</td>");
				}

				buffer.write("<td class=\"nobr\">");
				// The "(DQ) " prefix is added outside the escaping, so it appears literally.
				buffer.write("(DQ) " + StringUtils.escapeHtml(shooter.buildLabel(match.type, match.nameFormat)));
				buffer.write("</td>");

				buffer.write("<td class=\"nobr\">");
				buffer.write(StringUtils.escapeHtml(shooter.memberId));
				buffer.write("</td>");

				if (includeClasses) {
					buffer.write("<td class=\"nobr\">");
					buffer.write(StringUtils.escapeHtml(shooter.classification));
					buffer.write("</td>");
				}

				buffer.write("<td class=\"nobr\">");
				buffer.write(StringUtils.toCamelInitials(shooter.name));
				buffer.write("</td>");

				// Placeholder cells keep disqualified rows aligned with the Time and % header
				// cells.
				if (!combineNames) {
					buffer.write("<td>-</td>");
					buffer.write("<td>-</td>");
				}

				if (stageNumber > -1) {
					Stage stage = allStages.get(stageNumber);

					for (int i2 = 0; i2 < stage.roundCount; i2++) {
						buffer.write("<td>-</td>");
						buffer.write("<td>-</td>");

						if (includeScoring) {
							buffer.write("<td>-</td>");
						}
					}
				}
				else {
					// One "-" per visible stage, matching the header's stage columns.
					for (int i2 = 0; i2 < scoresStageShooter.size(); i2++) {
						if (!allStages.get(i2).hidden) {
							buffer.write("<td>-</td>");
						}
					}
				}

				buffer.write("</tr>\n");
			}
		}

		// The whole table is written at once, after every row has been built.
		writer.write(buffer.toString());
	}


	static public void writeTeamTable(Writer writer, Match match, int stageNumber, boolean combineNames, String memberId, ArrayList<CompetitorScore> scoresByShooter) throws IOException {

		// Nothing is written without scores, a team size or teams, so a team page can consist of
		// only a header and footer.
		if (scoresByShooter.size() == 0 || match.teamSize == null || match.teamSize == 0) {
			return;
		}

		if (match.getTeams().isEmpty()) {
			return;
		}

		final int teamSize = match.teamSize;

		// memberId becomes the key prefix inside groupByTeam and also the table heading.
		ArrayList<TreeSet<CompetitorScore>> teamsList = groupByTeam(match, memberId, teamSize, scoresByShooter);

		if (teamsList.isEmpty()) {
			return;
		}

		// Three team columns (Place, Time, Name) plus two competitor columns (Time, Name).
		int columns = 3 + 2;

		writer.write(String.format("<tr><td class=\"division_head\" colspan=\"%s\"><br><b>%s</b></td></tr>\n", columns, StringUtils.escapeHtml(memberId)));

		writer.write("<tr><th colspan=\"3\">Team</th><th colspan=\"2\">Competitor</th></tr>\n");
		writer.write("<tr><th>Place</th><th>Time</th><th>Name</th><th>Time</th><th>Name</th></tr>\n");

		// teamsList is already sorted by team time, so i + 1 is the place.
		for (int i = 0; i < teamsList.size(); i++) {
			TreeSet<CompetitorScore> team = teamsList.get(i);
			// Counts members within the current team: the first gets the team cells, and those
			// from teamSize onward get "-".
			int rawNo = 0;

			int teamCount = team.size();
			int teamNumber = i + 1;

			for (CompetitorScore entry : team) {
				Shooter shooter = entry.competitor;

				writer.write("<tr valign=\"top\">");

				// For a team of 4 with teamSize 3, the place, team time and team name cells span
				// all 4 rows and are written only on the first row.
				if (rawNo == 0) {
					writer.write("<td rowspan=\"" + teamCount + "\">" + teamNumber + "</td>");
					// The team time is the sum of the members shown with times, that is, the first
					// teamSize in rankingOrder.
					double teamTime = sumTopTimes(team, teamSize);
					writer.write("<td rowspan=\"" + teamCount + "\">" + NumberFormatter.formatTwoDecimals(teamTime) + "</td>");
					writer.write("<td rowspan=\"" + teamCount + "\">" + StringUtils.escapeHtml(shooter.divisionName) + "</td>");
				}

				// Only the members that count toward the team time show their own time; extra
				// members show "-".
				if (rawNo < teamSize) {
					writer.write("<td align=\"right\">" + NumberFormatter.formatTwoDecimals(entry.time) + "</td>");
				}
				else {
					writer.write("<td align=\"right\">-</td>");
				}

				// Combined team pages use the longer describe() text, and per-name pages use
				// buildLabel.
				writer.write("<td align=\"left\">" + StringUtils.escapeHtml(combineNames ? shooter.describe(match.type, match.nameFormat).toString() : shooter.buildLabel(match.type, match.nameFormat)) + "</td></tr>\n");

				rawNo++;
			}
		}
	}

}
