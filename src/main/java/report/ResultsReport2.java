/*
 * Builds ranked standings for a match made of one or more sub-matches and renders them as HTML
 * result pages, written either into a zipped directory or as string fields of a JSON object.
 * buildStandings calls collectStandings to group shooters from every sub-match under a group key
 * and attach each sub-match's ScoreEntry by position. In team mode it then totals each team's
 * member scores per sub-match and ranks teams per sub-match. Next it sets each standing's points
 * through applyPercentBonus, setTopPoints or setFastest according to the match's order setting,
 * sorts with pickComparator and assigns places and leader totals per division. writeReport pairs
 * buildStandings with writeHtmlPage, and the two index writers produce one such report for each
 * overall, class, category and division view, with selectedDiv choosing the view: -1 overall, -2
 * class, -3 category, -5 teams.
 */
package report;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonFactory;
import app.model.FileStore;
import app.model.Match;
import app.model.Shooter;
import report.ResultBuilder.GroupEntry;
import report.ResultBuilder.ScoreEntry;
import app.util.ArrayUtils;
import app.util.FileArchive;
import app.util.IoUtils;
import app.util.NumberFormatter;
import app.util.StringUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ResultsReport2
{
	/**
	 * Shared comparators used by pickComparator and the team ranking; the name-first chains sort
	 * by division name before score so each division's rows are contiguous, which the place loop
	 * in buildStandings and the header switching in writeDivisionRows rely on.
	 */
	public static final Comparator<Standing> pointsOrder = new PointsComparator();
	public static final Comparator<Standing> combinedOrder = new CombinedComparator();
	public static final Comparator<Standing> timeOrder = new TimeComparator();
	public static final Comparator<Standing> nameOrder = new NameComparator();
	public static final Comparator<ResultsReport2.Standing> nameThenPoints = chainComparators(nameOrder, pointsOrder);
	public static final Comparator<ResultsReport2.Standing> nameThenCombined = chainComparators(nameOrder, combinedOrder);
	public static final Comparator<ResultsReport2.Standing> nameThenTime = chainComparators(nameOrder, timeOrder);

	/**
	 * Falls back field by field from first name to last name to name; the final key comparison
	 * decides between standings whose names all match, and each standing's key is the unique map
	 * key that collectStandings stored with setKey.
	 */
	public static final Comparator<Shooter> shooterOrder = new Comparator<Shooter>()
	{
		@Override
		public int compare(Shooter lhs, Shooter rhs)
		{
			int result = lhs.firstName.compareTo(rhs.firstName);
			if(result != 0)
				return result;

			result = lhs.lastName.compareTo(rhs.lastName);
			if(result != 0)
				return result;

			result = lhs.name.compareTo(rhs.name);
			if(result != 0)
				return result;

			return lhs.getKey().compareTo(rhs.getKey());
		}
	};

	/**
	 * Orders entries by raw score, lowest first; buildStandings applies it in place to a team's
	 * member list before summing the best point scores.
	 */
	public static final Comparator<ScoreEntry> scoreAscending = new Comparator<ScoreEntry>()
	{
		@Override
		public int compare(ScoreEntry entry1, ScoreEntry entry2)
		{
			return NumberFormatter.compareDoubles(entry1.rawScore, entry2.rawScore);
		}
	};

	/**
	 * Mirror of scoreAscending with the arguments swapped, so the highest raw score comes first;
	 * used on team member lists in time mode.
	 */
	public static final Comparator<ScoreEntry> scoreDescending = new Comparator<ScoreEntry>()
	{
		@Override
		public int compare(ScoreEntry entry1, ScoreEntry entry2)
		{
			return NumberFormatter.compareDoubles(entry2.rawScore, entry1.rawScore);
		}
	};

	/**
	 * Returns every standing sorted for display with place and leaderTotal filled in. Note that
	 * collectStandings sorts the caller's matches list in place, and every stages array index
	 * refers to that sorted order, so the list must not be reordered before the page is written.
	 */
	public static ArrayList<Standing> buildStandings(Match match, ArrayList<Match> matches, FileStore store, int selectedDiv, boolean combinedReport, LinkedHashSet<String> matchDivisions, Set<String> divisionsSelected, boolean calcIPSC2004Overalls)
	{
		String groupBy = match.getGroupBy();
		String orderBy = match.getOrderBy();
		int scoreCount = match.getScoreCount();

		// The team view (-5) overrides the match's grouping; a combined report groups by team
		// without splitting teams by division.
		if(selectedDiv == -5)
			groupBy = combinedReport ? "byTeamNoDivison" : "byTeam";

		HashMap<String, Standing> standingMap = new HashMap<String, Standing>();

		collectStandings(matches, store, groupBy, combinedReport, matchDivisions, divisionsSelected, standingMap);

		boolean orderByPercent = "byPercent".equals(orderBy);
		boolean orderByHithFactor = "byPoints".equals(orderBy);
		boolean orderByTime = "byTime".equals(orderBy);

		// Team pass: each GroupEntry's rawScore becomes the team's total for that sub-match, then
		// teams are ranked per sub-match so percentOfLeader and index are filled the way
		// single-shooter entries are.
		if("byTeam".equals(groupBy) || "byTeamNoDivison".equals(groupBy))
		{
			// Figure out the score for this match
			ArrayList<Standing> standings = new ArrayList<Standing>(standingMap.values());

			// A missing team size counts only the single best member score per sub-match.
			Integer teamScoreCount = match.teamSize;
			if(teamScoreCount == null)
				teamScoreCount = 1;

			// Total the non-zero scores of each team based on the team score count
			for(Standing standing : standings)
				for(ScoreEntry entry : standing.stages)
				{
					if(entry == null)
						continue;

					GroupEntry g = (GroupEntry) entry;
					List<ScoreEntry> members = g.members;
					// Points and percent modes sum the highest positive, finished member scores;
					// for example members scoring 80, 95 and 60 with a team size of 2 give 95 + 80
					// = 175.
					if(orderByPercent || orderByHithFactor)
					{
						Collections.sort(members, scoreAscending);
						entry.rawScore = averageTopPoints(members.toArray(new ScoreEntry[members.size()]), teamScoreCount);
					}
					else if(orderByTime)
					{
						Collections.sort(members, scoreDescending);
						entry.rawScore = averageFastest(members.toArray(new ScoreEntry[members.size()]), teamScoreCount);
					}
				}

			// Ranks teams separately for each sub-match; a team with no entry for that sub-match
			// compares as 0 and is skipped when places are assigned.
			for(int stageIndex = 0; stageIndex < matches.size(); ++stageIndex)
			{
				final int index = stageIndex;

				Comparator<Standing> order = new Comparator<Standing>()
				{
					@Override
					public int compare(Standing standing1, Standing standing2)
					{
						ScoreEntry stage1 = standing1.stages[index];
						ScoreEntry stage2 = standing2.stages[index];
						return NumberFormatter.compareDoubles(stage1 == null ? 0 : stage1.rawScore, stage2 == null ? 0 : stage2.rawScore);
					}
				};

				// Higher totals rank first except in time mode, where the smallest time leads.
				if(!orderByTime)
					order = Collections.reverseOrder(order);

				// Divisional team grouping sorts by division first so the leader value and place
				// counter below restart at each division.
				if("byTeam".equals(groupBy))
					order = chainComparators(nameOrder, order);

				Collections.sort(standings, order);
				String lastDivName = null;
				int itemPlace = 1;
				double firstPlaceValue = 0;

				for(Standing standing : standings)
				{
					ScoreEntry stage = standing.stages[stageIndex];
					if(stage == null)
						continue;

					// The first team of each division sets the reference value; with a leader of
					// 200 and a team total of 150 the team gets 150 * 100 / 200 = 75.0 percent,
					// and index counts 1, 2, 3 within the division.
					if(!standing.divisionName.equals(lastDivName))
					{
						lastDivName = standing.divisionName;
						firstPlaceValue = stage.rawScore;
						itemPlace = 1;
					}

					stage.percentOfLeader = stage.rawScore * 100.0 / firstPlaceValue;
					stage.index = itemPlace++;
				}
			}
		}

		// Apply scores only to the top N as defined in the match preference
		if("byPercent".equals(orderBy))
			applyPercentBonus(standingMap, scoreCount, calcIPSC2004Overalls ? (scoreCount * 2 - matches.size()) : 0);
		else if(orderByHithFactor)
			setTopPoints(standingMap, scoreCount);
		else if(orderByTime)
			setFastest(standingMap, scoreCount);

		// Sort the list by the correct rank and division order
		ArrayList<Standing> standings = new ArrayList<Standing>(standingMap.values());
		// Just before this the per-standing totals were filled; with calcIPSC2004Overalls the
		// required stage total passed to applyPercentBonus is scoreCount * 2 minus the number of
		// sub-matches, otherwise 0 so no bonus is added.
		Comparator<Standing> comp = pickComparator(combinedReport, orderBy, calcIPSC2004Overalls);
		Collections.sort(standings, comp);

		// Determine the place for each shooter in their division and set the leaders points
		String lastDiv = null;
		double leaderTotal = 0;
		int place = 1;

		// Places restart at 1 whenever the division name changes, which works because the
		// comparator keeps each division together; a combined report first renames every division
		// to "Combined" so the whole list forms one group.
		for(Standing standing : standings)
		{
			if(combinedReport)
				standing.divisionName = "Combined";

			if(!standing.divisionName.equals(lastDiv))
			{
				lastDiv = standing.divisionName;
				// The leader total includes the bonus so CombinedComparator ranking and displayed
				// percentages agree; for example a leader with 380 points and -20 bonus gives a
				// leaderTotal of 360.
				leaderTotal = standing.points + standing.bonus;
				place = 1;
			}

			standing.place = place++;
			standing.leaderTotal = leaderTotal;
		}

		return standings;
	}

	/**
	 * Builds a zip of the whole report set: clears tempDir, archives the match files as
	 * results/match.psc, writes index.html with one link per view while writing each linked report
	 * page under results/, then zips tempDir into outputFile and removes the temporary files.
	 */
	public static void writeReportDirectory(Match match, FileStore store, ReportTask task, ArrayList<Match> matches, String teamName, String clubCode, File outputFile, String tempDir, String base, String compatVersion, String generationTime) throws IOException
	{
		Writer out = null;

		try
		{
			// Clearing first keeps pages from an earlier run out of the new zip, including files
			// left behind when a previous run failed before its own cleanup.
			IoUtils.deleteRecursively(tempDir);
			File resultFile;
			File resultDir = new File(tempDir, "results");
			resultDir.mkdirs();

			// Archive this match
			resultFile = new File(resultDir, "match.psc");
			FileArchive.zipFiles(base, match.getFileNames(), resultFile.getAbsolutePath());

			// Format the time of the last score
			String lastScored = match.getLastScore();
			// Both a missing last-score value and one that reformatTimestamp cannot convert end up
			// shown as "N/A".
			lastScored = (lastScored == null ? null : StringUtils.reformatTimestamp(lastScored));
			if(lastScored == null)
				lastScored = "N/A";

			// The header template's placeholders are replaced with HTML-escaped values; a null
			// match name or date is shown as "Unknown".
			out = new FileWriter(new File(tempDir, "index.html"));

			// Write the match header information
			out.write("""
				<!DOCTYPE html>
				<html>
				<head>
				<meta charset="utf-8"/><style type="text/css">
				  a {color:#003366;}
				  h4, table {text-align:center;}
				  th {text-align:left; padding-right:10px; padding-left:10px;}
				  td {text-align:left; padding-right:10px; padding-left:10px;}
				  .header_cell {text-align:right;}
				</style>
				</head>
				<body>
				<h4>__TITLE__</h4>
				<table>
				<tr><td class="header_cell"><b>Match Name:</b></td><td>__MATCHNAME__</td></tr>
				<tr><td class="header_cell"><b>Match Date:</b></td><td>__DATE__</td></tr>
				<tr><td class="header_cell"><b>Club ID:</b></td><td>__CLUBID__</td></tr>
				<tr><td class="header_cell"><b>Last Score:</b></td><td>__LASTSCORE__</td></tr>
				</table><br/><br/>
				""".replace("__TITLE__", StringUtils.escapeHtml(teamName))
					.replace("__MATCHNAME__", StringUtils.escapeHtml(match.name == null ? "Unknown" : match.name))
					.replace("__DATE__", StringUtils.escapeHtml(match.date == null ? "Unknown" : match.date))
					.replace("__CLUBID__", StringUtils.escapeHtml(clubCode))
					.replace("__LASTSCORE__", StringUtils.escapeHtml(lastScored)));

			// Mixed matches also list a link to each sub-match above the division table.
			if(match.type == Match.MatchType.Mixed)
				writeMatchLinks(out, matches);

			// Write the list of divisions
			out.write("<table>\n");

			String groupBy = match.getGroupBy();
			// Groupings that ignore divisions get only the Combined link in each row; per-division
			// pages would all contain the same shooters.
			boolean allNames = "byNameNoDivison".equals(groupBy) || "byMemberNumNoDivision".equals(groupBy);
			Set<String> divisions = match.getNames();
			// A match with no names gets a notice row and no report pages at all.
			if(!divisions.isEmpty())
			{
				out.write("<tr>");

				// Combined links
				out.write("<td>__ENTRYNAME__</td>".replace("__ENTRYNAME__", "Overall"));
				out.write("<td><a href=\"__ENTRYURL__\">__ENTRYPRETTYTEXT__</a></td>"
					.replace("__ENTRYURL__", "results" + "/overall-combined.html")
					.replace("__ENTRYPRETTYTEXT__", "Combined"));
				// Each href is relative to index.html and points to the file written right after
				// it under results/, so links resolve inside the zip; the combined page uses every
				// division as its filter.
				writeReportFile(new File(resultDir, "overall-combined.html"), match, matches, store, -1, true, ReportWriter.allNames, new HashSet<String>(divisions), compatVersion, generationTime);

				// Division links
				if(!allNames)
				{
					for(String div : divisions)
					{
						// The same sanitized name builds both the href and the file name so they
						// stay identical, while the visible link text is the escaped original
						// division name.
						String safeName = StringUtils.sanitizeFileName(div);
						out.write("<td><a href=\"__ENTRYURL__\">__ENTRYPRETTYTEXT__</a></td>"
							.replace("__ENTRYURL__", "results" + "/overall-" + safeName + ".html")
							.replace("__ENTRYPRETTYTEXT__", StringUtils.escapeHtml(div)));
						writeReportFile(new File(resultDir, "overall-" + safeName + ".html"), match, matches, store, -1, false, null, Collections.singleton(div), compatVersion, generationTime);
					}
				}

				out.write("</tr>\n");
				// A class row appears only when the match defines classes; its pages use view -2,
				// which writes one section per class.
				if(!match.classes.isEmpty())
				{
					out.write("<tr>");
					out.write("<td>__ENTRYNAME__</td>".replace("__ENTRYNAME__", "Class Leaders"));
					out.write("<td><a href=\"__ENTRYURL__\">__ENTRYPRETTYTEXT__</a></td>"
						.replace("__ENTRYURL__", "results" + "/class-combined.html")
						.replace("__ENTRYPRETTYTEXT__", "Combined"));
					writeReportFile(new File(resultDir, "class-combined.html"), match, matches, store, -2, true, ReportWriter.allNames, new HashSet<String>(divisions), compatVersion, generationTime);

					if(!allNames)
					{
						for(String div : divisions)
						{
							String safeName = StringUtils.sanitizeFileName(div);
							out.write("<td><a href=\"__ENTRYURL__\">__ENTRYPRETTYTEXT__</a></td>"
								.replace("__ENTRYURL__", "results" + "/class-" + safeName + ".html")
								.replace("__ENTRYPRETTYTEXT__", StringUtils.escapeHtml(div)));
							writeReportFile(new File(resultDir, "class-" + safeName + ".html"), match, matches, store, -2, false, null, Collections.singleton(div), compatVersion, generationTime);
						}
					}

					out.write("</tr>\n");
				}

				// A category row appears only when the match defines categories; its pages use
				// view -3.
				if(!match.categories.isEmpty())
				{
					out.write("<tr>");
					out.write("<td>__ENTRYNAME__</td>".replace("__ENTRYNAME__", "Category Leaders"));
					out.write("<td><a href=\"__ENTRYURL__\">__ENTRYPRETTYTEXT__</a></td>"
						.replace("__ENTRYURL__", "results" + "/category-combined.html")
						.replace("__ENTRYPRETTYTEXT__", "Combined"));
					writeReportFile(new File(resultDir, "category-combined.html"), match, matches, store, -3, true, ReportWriter.allNames, new HashSet<String>(divisions), compatVersion, generationTime);

					if(!allNames)
					{
						for(String div : divisions)
						{
							String safeName = StringUtils.sanitizeFileName(div);
							out.write("<td><a href=\"__ENTRYURL__\">__ENTRYPRETTYTEXT__</a></td>"
								.replace("__ENTRYURL__", "results" + "/category-" + safeName + ".html")
								.replace("__ENTRYPRETTYTEXT__", StringUtils.escapeHtml(div)));
							writeReportFile(new File(resultDir, "category-" + safeName + ".html"), match, matches, store, -3, false, null, Collections.singleton(div), compatVersion, generationTime);
						}
					}

					out.write("</tr>\n");
				}
			}
			else
			{
				out.write("<tr><td><h3>There were no complete scores found</h3></td></tr>\n");
			}

			out.write("</table>\n");

			out.write("<div style=\"text-align:left;\"><br>Generated by __VERSION__ at __TIME__</div>\n</body></html>"
						.replace("__VERSION__", compatVersion)
						.replace("__TIME__", generationTime));

			// The index must be flushed before zipping, because the writer is closed only in the
			// finally block after zipDirectory has already read the files.
			out.flush();
			FileArchive.zipDirectory(tempDir, outputFile.getAbsolutePath());
			IoUtils.deleteRecursively(tempDir);
			(new File(tempDir)).delete();
		}
		finally
		{
			// Runs on success and on failure; after an exception the temporary directory stays
			// until the next call's initial delete.
			IoUtils.closeQuietly(out);
			out = null;
		}
	}

	/**
	 * Writes one report page through the JSON generator. Every caller writes a field name on
	 * htmlTar just before calling, so each report is paired with that name in the enclosing
	 * object.
	 */
	public static void writeEntryToArchive(JsonGenerator htmlTar, Match match, ArrayList<Match> matches, FileStore store, int selectedDiv,
	                                       boolean combinedView, LinkedHashSet<String>resultList, Set<String> divisionFilter, String compatVersion, String generationTime) throws IOException
	{
		JsonStringWriter out = null;

		try
		{
			out = new JsonStringWriter(htmlTar);
			writeReport(out, match, matches, store, selectedDiv, combinedView, resultList, divisionFilter, compatVersion, generationTime);
		}
		finally
		{
			IoUtils.closeQuietly(out);
		}
	}

	/**
	 * Writes one report page to a file through FileWriter, which encodes with the platform default
	 * charset, and closes the writer even when writing fails.
	 */
	public static void writeReportFile(File outputFile, Match match, ArrayList<Match> matches, FileStore store, int selectedDiv,
	                                   boolean combinedView, LinkedHashSet<String>resultList, Set<String> divisionFilter, String compatVersion, String generationTime) throws IOException
	{
		FileWriter out = null;

		try
		{
			out = new FileWriter(outputFile);
			writeReport(out, match, matches, store, selectedDiv, combinedView, resultList, divisionFilter, compatVersion, generationTime);
		}
		finally
		{
			IoUtils.closeQuietly(out);
			out = null;
		}
	}

	/**
	 * Streams a single JSON object: one field per report page, keyed by its link name, then an
	 * "index" field holding the index page HTML. Link targets come from urlFormat by replacing
	 * __UUID__ with the match id and __LINK__ with the page name.
	 */
	public static void writeReportArchive(OutputStream outputStream, Match match, ArrayList<Match> matches, FileStore store, ReportTask task, String teamName, String clubCode, String comment, String urlFormat, String compatVersion, String generationTime) throws IOException
	{
		String lastScored = StringUtils.reformatTimestamp(match.getLastScore());
		if(lastScored == null)
			lastScored = "N/A";

		// Write the match header information
		String body = """
			<!DOCTYPE html>
			<html>
			<head>
			<meta charset="utf-8"/><style type="text/css">
			  a {color:#003366;}
			  h4, table {text-align:center;}
			  th {text-align:left; padding-right:10px; padding-left:10px;}
			  td {text-align:left; padding-right:10px; padding-left:10px;}
			  .header_cell {text-align:right;}
			</style>
			</head>
			<body>
			<h4>__TITLE__</h4>
			<table>
			<tr><td class="header_cell"><b>Match Name:</b></td><td>__MATCHNAME__</td></tr>
			<tr><td class="header_cell"><b>Match Date:</b></td><td>__DATE__</td></tr>
			<tr><td class="header_cell"><b>Club ID:</b></td><td>__CLUBID__</td></tr>
			<tr><td class="header_cell"><b>Last Score:</b></td><td>__LASTSCORE__</td></tr>
			</table><br/><br/>
			""".replace("__TITLE__", StringUtils.escapeHtml(teamName)).replace("__MATCHNAME__", StringUtils.escapeHtml(match.name)).replace("__DATE__", StringUtils.escapeHtml(match.date)).replace("__CLUBID__", StringUtils.escapeHtml(clubCode)).replace("__LASTSCORE__", StringUtils.escapeHtml(lastScored));

		body += "<table>\n";

		// The generator is only flushed, never closed, so the caller keeps ownership of
		// outputStream.
		JsonFactory factory = new JsonFactory();
		JsonGenerator htmlTar = factory.createGenerator(outputStream, JsonEncoding.UTF8);

		htmlTar.writeStartObject();

		// Write the list of divisions
		String groupBy = match.getGroupBy();
		boolean allNames = "byNameNoDivison".equals(groupBy) || "byMemberNumNoDivision".equals(groupBy);
		Set<String> divisions = match.getNames();
		if(!divisions.isEmpty())
		{
			body += "<tr>";

			// Combined links
			body += "<td>__ENTRYNAME__</td>".replace("__ENTRYNAME__", "Overall");
			body += "<td><a href=\"__ENTRYURL__\">__ENTRYPRETTYTEXT__</a></td>"
						.replace("__ENTRYPRETTYTEXT__", "Combined")
						.replace("__ENTRYURL__", urlFormat.replace("__UUID__", match.id).replace("__LINK__", "overall-combined"));
			// The field name and the __LINK__ value are both "overall-combined" so the link and
			// the stored page match; the filter is the match's combinedDivisions, and an empty set
			// makes collectStandings keep every division.
			htmlTar.writeFieldName("overall-combined");
			writeEntryToArchive(htmlTar, match, matches, store, -1, true, ReportWriter.allNames, (match.combinedDivisions.isEmpty() ? Collections.<String>emptySet() : new HashSet<String>(match.combinedDivisions)), compatVersion, generationTime);

			// Division links
			for(String div : (allNames ? new HashSet<String>() : divisions))
			{
				String fileName = "overall-" + StringUtils.sanitizeFileName(div) + ".html";
				body += "<td><a href=\"__ENTRYURL__\">__ENTRYPRETTYTEXT__</a></td>"
					.replace("__ENTRYPRETTYTEXT__", StringUtils.escapeHtml(div))
					.replace("__ENTRYURL__", urlFormat.replace("__UUID__", match.id).replace("__LINK__", StringUtils.urlEncodeStrict(fileName)));
				htmlTar.writeFieldName(fileName);
				writeEntryToArchive(htmlTar, match, matches, store, -1, false, null, Collections.singleton(div), compatVersion, generationTime);
			}

			body += "</tr>\n";

			// Class leader links
			if(!match.classes.isEmpty())
			{
				body += "<tr>";
				body += "<td>__ENTRYNAME__</td>".replace("__ENTRYNAME__", "Class Leaders");
				body += "<td><a href=\"__ENTRYURL__\">__ENTRYPRETTYTEXT__</a></td>"
					.replace("__ENTRYPRETTYTEXT__", "Combined")
					.replace("__ENTRYURL__", urlFormat.replace("__UUID__", match.id).replace("__LINK__", "class-combined.html"));
				htmlTar.writeFieldName("class-combined.html");
				writeEntryToArchive(htmlTar, match, matches, store, -2, true, ReportWriter.allNames, new HashSet<String>(divisions), compatVersion, generationTime);

				for(String name : (allNames ? new HashSet<String>() : divisions))
				{
					String fileName = "class-" + StringUtils.sanitizeFileName(name) + ".html";
					body += "<td><a href=\"__ENTRYURL__\">__ENTRYPRETTYTEXT__</a></td>"
						.replace("__ENTRYPRETTYTEXT__", StringUtils.escapeHtml(name))
						.replace("__ENTRYURL__", urlFormat.replace("__UUID__", match.id).replace("__LINK__", StringUtils.urlEncodeStrict(fileName)));
					htmlTar.writeFieldName(fileName);
					writeEntryToArchive(htmlTar, match, matches, store, -2, false, null, Collections.singleton(name), compatVersion, generationTime);
				}

				body += "</tr>\n";
			}

			// Category leader links
			if(!match.categories.isEmpty())
			{
				body += "<tr>";
				body += "<td>__ENTRYNAME__</td>".replace("__ENTRYNAME__", "Category Leaders");
				body += "<td><a href=\"__ENTRYURL__\">__ENTRYPRETTYTEXT__</a></td>"
					.replace("__ENTRYPRETTYTEXT__", "Combined")
					.replace("__ENTRYURL__", urlFormat.replace("__UUID__", match.id).replace("__LINK__", "category-combined.html"));
				htmlTar.writeFieldName("category-combined.html");
				writeEntryToArchive(htmlTar, match, matches, store, -3, true, ReportWriter.allNames, new HashSet<String>(divisions), compatVersion, generationTime);

				for(String name : (allNames ? new HashSet<String>() : divisions))
				{
					String fileName = "category-" + StringUtils.sanitizeFileName(name) + ".html";
					body += "<td><a href=\"__ENTRYURL__\">__ENTRYPRETTYTEXT__</a></td>"
						.replace("__ENTRYPRETTYTEXT__", StringUtils.escapeHtml(name))
						.replace("__ENTRYURL__", urlFormat.replace("__UUID__", match.id).replace("__LINK__", StringUtils.urlEncodeStrict(fileName)));
					htmlTar.writeFieldName(fileName);
					writeEntryToArchive(htmlTar, match, matches, store, -3, false, null, Collections.singleton(name), compatVersion, generationTime);
				}

				body += "</tr>\n";
			}
		}
		else
		{
			body += "<tr><td><h3>There were no complete scores found</h3></td></tr>\n";
		}

		body += "</table>\n";

		// Notes appear only for a non-blank comment, and the comment text is HTML-escaped.
		if(!StringUtils.isBlank(comment))
			body += "<div style=\"width:600px; word-wrap:break-word\"><b>Notes:</b>&nbsp;&nbsp;__NOTES__</div><br/>\n".replace("__NOTES__", StringUtils.escapeHtml(comment));

		body += "<div style=\"text-align:left;\"><br>Generated by __VERSION__ at __TIME__</div>\n</body></html>"
					.replace("__VERSION__", compatVersion)
					.replace("__TIME__", generationTime);

		// The index is written last, after every report field, then the object is closed and
		// flushed.
		htmlTar.writeStringField("index", body);
		htmlTar.writeEndObject();
		htmlTar.flush();
	}

	/**
	 * Always passes false for calcIPSC2004Overalls, so in these pages the bonus stays 0 and
	 * ranking uses points or time alone.
	 */
	public static void writeReport(Writer out, Match match, ArrayList<Match> matches, FileStore store, int selectedDiv, boolean combinedReport, LinkedHashSet<String> matchDivisions, Set<String> divisionsSelected, String compatVersion, String generationTime) throws IOException
	{
		// Build standings list in the correct order
		ArrayList<Standing> scoreList = buildStandings(match, matches, store, selectedDiv, combinedReport, matchDivisions, divisionsSelected, false);
		writeHtmlPage(out, match, scoreList, matches, selectedDiv, compatVersion, generationTime);
	}

	/**
	 * Combined reports rank the whole list by score alone; other reports sort by division name
	 * first. Time order wins over the bonus option, and the bonus-aware order is chosen only when
	 * calcIPSC2004Overalls is set.
	 */
	public static Comparator<Standing> pickComparator(boolean combinedReport, String orderBy, boolean calcIPSC2004Overalls)
	{
		Comparator<Standing> comp;
		if(combinedReport)
			comp = "byTime".equals(orderBy) ? timeOrder : (calcIPSC2004Overalls ? combinedOrder : pointsOrder);
		else
			comp = "byTime".equals(orderBy) ? nameThenTime : (calcIPSC2004Overalls ? nameThenCombined : nameThenPoints);

		return comp;
	}

	/**
	 * One row of the results: a group key's shooter or team across all sub-matches. stages,
	 * shooterNames and categories hold one slot per sorted sub-match, null where the group did not
	 * appear; points and bonus are set by the scoring methods, and place and leaderTotal by
	 * buildStandings.
	 */
	public static class Standing
	{
		public String divisionName;
		public final ScoreEntry[] stages;
		public final Shooter shooter;
		public double points = 0.0;
		public double bonus = 0.0;
		public double leaderTotal;
		public int place;
		public final String[] shooterNames;
		public final Set<String>[] categories;

		public Standing(Shooter shooter, String divisionName, String[] shooterNames, Set<String>[] categories, ScoreEntry[] stages)
		{
			this.shooter = shooter;
			this.divisionName = divisionName;
			this.shooterNames = shooterNames;
			this.categories = categories;
			this.stages = stages;
		}
	}

	/**
	 * Higher points first; equal points fall back to shooterOrder.
	 */
	public static class PointsComparator implements Comparator<Standing>
	{
		@Override
		public int compare(Standing lhs, Standing rhs)
		{
			int result;

			result = Double.compare(rhs.points, lhs.points);
			if(result != 0)
				return result;

			// Points are the same, compare the shooters
			result = shooterOrder.compare(lhs.shooter, rhs.shooter);
			return result;
		}
	}

	/**
	 * Ranks by points plus bonus, highest first, so with scoreCount 2 a standing at 180 points and
	 * 20 bonus ties with one at 200 points and 0 bonus before names decide.
	 */
	public static class CombinedComparator implements Comparator<Standing>
	{
		@Override
		public int compare(Standing lhs, Standing rhs)
		{
			int result;

			result = Double.compare(rhs.points + rhs.bonus, lhs.points + lhs.bonus);
			if(result != 0)
				return result;

			// Points are the same, compare the shooters
			result = shooterOrder.compare(lhs.shooter, rhs.shooter);
			return result;
		}
	}

	/**
	 * Lowest time first; totals below 0.1, including the 0 that averageFastest returns for too few
	 * scores, count as infinite and sort last, so 45.2 ranks ahead of 0.
	 */
	public static class TimeComparator implements Comparator<Standing>
	{
		@Override
		public int compare(Standing lhs, Standing rhs)
		{
			int result;
			double p1 = lhs.points;
			double p2 = rhs.points;
			if(p1 < 0.1)
				p1 = Double.POSITIVE_INFINITY;

			if(p2 < 0.1)
				p2 = Double.POSITIVE_INFINITY;

			result = Double.compare(p1, p2);
			if(result != 0)
				return result;

			result = shooterOrder.compare(lhs.shooter, rhs.shooter);
			return result;
		}
	}

	/**
	 * Compares only division names and returns 0 inside a division, leaving the order within each
	 * division to the second comparator of a chain.
	 */
	public static class NameComparator implements Comparator<Standing>
	{
		@Override
		public int compare(Standing lhs, Standing rhs)
		{
			return lhs.divisionName.compareTo(rhs.divisionName);
		}
	}

	/**
	 * Collects every positive percentOfLeader, skipping missing entries; unlike positivePoints it
	 * does not check the finished flag.
	 */
	public static ArrayList<Double> positivePercents(ScoreEntry[] v)
	{
		ArrayList<Double> nonzeroValues = new ArrayList<Double>();
		for(ScoreEntry entry : v)
		{
			if(entry == null)
				continue;

			double scrVal = entry.percentOfLeader;
			if(scrVal > 0)
				nonzeroValues.add(scrVal);
		}

		return nonzeroValues;
	}

	/**
	 * Collects positive raw scores of finished entries only; the writers also use its size as the
	 * count of scorable sub-matches.
	 */
	public static ArrayList<Double> positivePoints(ScoreEntry[] v)
	{
		ArrayList<Double> nonzeroValues = new ArrayList<Double>();
		for(ScoreEntry entry : v)
		{
			if(entry == null)
				continue;

			double scrVal = entry.rawScore;
			if(scrVal > 0 && entry.finished)
				nonzeroValues.add(scrVal);
		}

		return nonzeroValues;
	}

	/**
	 * Returns the sum, not the mean, of the best scoreMax percents, or the sum of all of them when
	 * there are no more than scoreMax; for example 90, 100 and 70 with scoreMax 2 give 190.
	 */
	public static double averageTopPercents(ScoreEntry[] v, int scoreMax)
	{
		double retVal;

		ArrayList<Double> nonzeroValues = positivePercents(v);

		if(scoreMax < nonzeroValues.size())
		{
			Collections.sort(nonzeroValues, Collections.reverseOrder());
			retVal = ArrayUtils.sumList(nonzeroValues.subList(0, scoreMax));
		}
		else
		{
			retVal = ArrayUtils.sumList(nonzeroValues);
		}

		return retVal;
	}

	/**
	 * Sets points to the best scoreCount percents. With a positive required total it also sets a
	 * bonus: when scoreCount is no more than the requirement the bonus lifts points + bonus to
	 * exactly scoreCount * 100. Otherwise the smallest scoreCount - requiredStageTotal percents
	 * are taken out; with percents 100, 90, 80, 70, 60, 50, scoreCount 5 and 8 sub-matches, the
	 * requirement is 2, points 400, the smallest three sum 180 and the bonus is 200 - 220 = -20.
	 */
	public static void applyPercentBonus(HashMap<String, Standing> standingMap, int scoreCount, int requiredStageTotal)
	{
		for(Map.Entry<String, Standing> entry : standingMap.entrySet())
		{
			Standing standing = entry.getValue();
			double percent = averageTopPercents(standing.stages, scoreCount);
			standing.points = percent;
			if(requiredStageTotal > 0)
			{
				if(scoreCount <= requiredStageTotal)
				{
					standing.bonus = ((double) scoreCount) * 100.0 - percent;
				}
				else
				{
					ArrayList<Double> nonzeroValues = positivePercents(standing.stages);
					Collections.sort(nonzeroValues);
					double minimumPercent = ArrayUtils.sumList(nonzeroValues.subList(0, Math.min(scoreCount - requiredStageTotal, nonzeroValues.size())));
					standing.bonus = ((double) requiredStageTotal) * 100.0 - (standing.points - minimumPercent);
				}
			}
		}
	}

	/**
	 * Sums the highest scoreMax positive finished raw scores, or all of them when there are no
	 * more than scoreMax; for example 50, 80 and 65 with scoreMax 2 give 145.
	 */
	public static double averageTopPoints(ScoreEntry[] v, int scoreMax)
	{
		// If the person has fewer scores than required then the final score is the total of all of them
		// If the person has more scores than required then the final score is the total of the best N
		double retVal;
		ArrayList<Double> nonzeroValues = positivePoints(v);

		if(scoreMax < nonzeroValues.size())
		{
			Collections.sort(nonzeroValues, Collections.reverseOrder());
			retVal = ArrayUtils.sumList(nonzeroValues.subList(0, Math.min(scoreMax, nonzeroValues.size())));
		}
		else
		{
			retVal = ArrayUtils.sumList(nonzeroValues);
		}

		return retVal;
	}

	/**
	 * Overwrites each standing's points with its best scoreCount raw scores; standings with no
	 * qualifying scores get 0.
	 */
	public static void setTopPoints(HashMap<String, Standing> standingMap, int scoreCount)
	{
		for(Map.Entry<String, Standing> entry : standingMap.entrySet())
		{
			Standing standing = entry.getValue();
			standing.points = averageTopPoints(standing.stages, scoreCount);
		}
	}

	/**
	 * Sums the scoreMax lowest times; for example 30, 25 and 40 with scoreMax 2 give 55, while a
	 * single time gives 0 and is ranked last by TimeComparator.
	 */
	public static double averageFastest(ScoreEntry[] v, int scoreMax)
	{
		// If the person has fewer scores than required then the final score is ZERO
		// If the person has as many scores as required return the sum of the scores
		// If the person has more scores than required then the final score is the total of the best N
		ArrayList<Double> nonzeroValues = positivePoints(v);
		double retVal = 0;

		if(nonzeroValues.size() < scoreMax)
			retVal = 0;
		else if(nonzeroValues.size() == scoreMax)
			retVal = ArrayUtils.sumList(nonzeroValues);
		else
		{
			Collections.sort(nonzeroValues);
			retVal = ArrayUtils.sumList(nonzeroValues.subList(0, scoreMax));
		}

		return retVal;
	}

	/**
	 * Overwrites each standing's points with its fastest total; 0 marks a standing without enough
	 * finished times.
	 */
	public static void setFastest(HashMap<String, Standing> standingMap, int scoreCount)
	{
		for(Map.Entry<String, Standing> entry : standingMap.entrySet())
		{
			Standing standing = entry.getValue();
			standing.points = averageFastest(standing.stages, scoreCount);
		}
	}

	/**
	 * Two passes over the sorted sub-matches. The first creates one Standing per group key with a
	 * copied Shooter and records each sub-match's name and categories; the second asks
	 * ResultBuilder for each sub-match's scores and files them into the stages slots. Between
	 * them, standings outside the selected divisions are removed.
	 */
	public static void collectStandings(ArrayList<Match> matches, FileStore store, String groupBy, boolean combinedReport, LinkedHashSet<String> matchDivisions, Set<String> divisionsSelected, HashMap<String, Standing> standingMap)
	{
		Collections.sort(matches, Match.matchOrder);
		int matchCount = matches.size();
		// A null or empty selection, or one holding only "Combined", keeps every division.
		boolean includeAllDivisions = divisionsSelected == null || divisionsSelected.isEmpty() || (divisionsSelected.size() == 1 && divisionsSelected.contains("Combined"));
		// matchDivisions is read only when combinedReport is true, because && short-circuits, so
		// callers pass null with a non-combined report.
		boolean combineIgnoringDivisions = combinedReport && matchDivisions.isEmpty();
		boolean ignoreDivisions = combinedReport || "byNameNoDivison".equals(groupBy) || "byMemberNumNoDivision".equals(groupBy) || "byTeamNoDivison".equals(groupBy);

		boolean ipscGT = "byIpscGT".equals(groupBy);
		boolean byTeam = "byTeam".equals(groupBy) || "byTeamNoDivison".equals(groupBy);

		for(int stageIndex = 0; stageIndex < matchCount; ++stageIndex)
		{
			Match match = matches.get(stageIndex);
			for(int shooterIndex = 0; shooterIndex < match.shooters.size(); ++shooterIndex)
			{
				Shooter shooter = match.shooters.get(shooterIndex);
				if(shooter.deleted)
					continue;

				// Shooters without a group key are left out of the results entirely.
				String key = match.getGroupKey(shooter, groupBy);
				if(key == null)
					continue;

				// Look for the shooter in this match
				Standing standing = standingMap.get(key);
				String name = shooter.name;
				if(standing == null)
				{
					// GT grouping turns the first shooter's name into its GT division, later
					// shooters merge theirs into it, and divisionName and the shooter name are
					// kept equal.
					if(ipscGT)
						name = Match.gtDivision(name);

					// Key, name and categories are set on a new Shooter object, so the match's own
					// shooter is not changed; categories get their own LinkedHashSet.
					Shooter standingShooter  = new Shooter(shooter);
					standingShooter.setKey(key);
					standingShooter.name = name;
					standingShooter.categories = (shooter.categories == null ? new LinkedHashSet<String>() : new LinkedHashSet<String>(shooter.categories));
					standing = new Standing(standingShooter, name, new String[matchCount], newSetArray(matchCount), new ScoreEntry[matchCount]);
					standingMap.put(key, standing);
				}
				else
				{
					if(ipscGT)
						standing.divisionName = standing.shooter.name = Match.mergeGtDivisions(standing.divisionName, shooter.name);

					// On repeated appearances the categories of the latest sub-match in sorted
					// order replace earlier ones.
					standing.shooter.categories = (shooter.categories == null ? new LinkedHashSet<String>() : new LinkedHashSet<String>(shooter.categories));
				}

				standing.shooterNames[stageIndex] = shooter.name;
				standing.categories[stageIndex] = shooter.categories == null ? Collections.<String>emptySet() : shooter.categories;
			}
		}

		// Remove the Division or Categories that shouldn't be included
		if(!includeAllDivisions)
		{
			// Removes standings whose division is not selected, and in a combined report with a
			// non-empty division list also those outside that list.
			for(Iterator<Standing> iterator = standingMap.values().iterator(); iterator.hasNext();)
			{
				Standing standing = iterator.next();
				if(!divisionsSelected.contains(standing.divisionName) || (combinedReport && !combineIgnoringDivisions && !matchDivisions.contains(standing.divisionName)))
					iterator.remove();
			}
		}

		// Draw scores from all matches
		LinkedHashSet<String> selectedDivs = matchDivisions;
		for(int stageIndex = 0; stageIndex < matchCount; ++stageIndex)
		{
			Match match = matches.get(stageIndex);
			// Divisions are passed to buildResults only when grouping ignores them, with GT
			// grouping using every name; only the first map of the result is used.
			HashMap<String,ScoreEntry> scoreMap = ResultBuilder.buildResults(match, store, (ignoreDivisions ? (ipscGT ? ReportWriter.allNames : selectedDivs) : null), false, false, true, Collections.emptyMap(), null).get(0);

			for(Map.Entry<String,ScoreEntry> entry : scoreMap.entrySet())
			{
				// Look for the key in the active set
				Shooter shooter = match.findShooter(entry.getKey());
				// Score entries whose shooter cannot be found, whose key is blank or whose
				// standing was filtered out are dropped.
				if(shooter != null)
				{
					String key = match.getGroupKey(shooter, groupBy);
					if(StringUtils.isBlank(key))
						continue;

					Standing standing = standingMap.get(key);
					if(standing == null)
						continue;

					ScoreEntry standingScore = standing.stages[stageIndex];
					ScoreEntry matchScore = entry.getValue();

					// Team grouping collects every member's entry into a GroupEntry created on
					// first use; buildStandings later turns the list into a team total.
					if(byTeam)
					{
						if(standingScore == null)
						{
							standingScore = new GroupEntry(key);
							standing.stages[stageIndex] = standingScore;
						}
						GroupEntry team = (GroupEntry) standingScore;
						team.members.add(matchScore);
					}
					else
					{
						// When several shooters share a key in one sub-match, the entry with the
						// smaller place wins, so a place-1 entry replaces a place-3 one.
						if(standingScore == null || standingScore.place > matchScore.place)
						{
							standing.stages[stageIndex] = matchScore;
						}
					}
				}
			}
		}
	}

	/**
	 * Writes an ordered list with one link per sub-match, built from its id, with escaped date and
	 * name as the text.
	 */
	public static void writeMatchLinks(Writer out, ArrayList<Match> matches)  throws IOException
	{
		out.write("<ol>\n");
		for(Match m : matches)
		{
			String link = "https://scores.example/results/html/__UUID__";
			link = link.replace("__UUID__", m.id);
			out.write("<li><a href=\"" + StringUtils.escapeHtml(link) + "\">" + StringUtils.escapeHtml(m.date) + " - " + StringUtils.escapeHtml(m.name) + "</a></li>\n");
		}
		out.write("</ol>\n");
	}

	/**
	 * Writes a title row spanning matches.size() + 4 columns, with the class or category name for
	 * views -2 and -3, then column headings; the sub-match headings follow the matches order,
	 * which matches the stages array index.
	 */
	public static void writeTableHeader(Writer out, ArrayList<Match> matches, String divisionName, int selectedDiv, String selectedDivName, boolean isTeams, String orderBy) throws IOException
	{
		out.write("<tr>");
		out.write("<th class=\"division_head\" align=left colspan="+(matches.size() + 4) +">");
		out.write("Results - " + StringUtils.escapeHtml(divisionName));
		if(selectedDiv == -3)
			out.write(" - Category: " + StringUtils.escapeHtml(selectedDivName));
		else if(selectedDiv == -2)
			out.write(" - Class: " + StringUtils.escapeHtml(selectedDivName));
		out.write("</th>");
		out.write("</tr>\n");
		out.write("<tr>");
		out.write("<th>#</th>");
		out.write("<th>Name</th>");
		if(!isTeams)
			out.write("<th>Member#</th>");

		// Points order and any unrecognised order both label the total "Total Points".
		if("byTime".equals(orderBy))
			out.write("<th>Total Time</th>");
		else if("byPercent".equals(orderBy))
			out.write("<th>Total Percent</th>");
		else
			out.write("<th>Total Points</th>");

		out.write("<th>Percent</th>");
		for(Match stageMatch : matches)
		{
			out.write("<th>");
			out.write(StringUtils.escapeHtml(stageMatch.name));
			out.write("</th>");
		}
		out.write("</tr>\n");
	}

	/**
	 * Writes one complete results page. longHeader is set for groupings that can merge several
	 * shooters under one key, so each sub-match cell is prefixed with that sub-match's name
	 * initials instead of putting them in the name cell. A selectedDiv other than -1, -2, -3 or -5
	 * writes an empty table.
	 */
	public static void writeHtmlPage(Writer out, Match match, ArrayList<Standing> scoreList, ArrayList<Match> matches, int selectedDiv, String compatVersion, String generationTime) throws IOException
	{
		String groupBy = match.getGroupBy();
		String orderBy = match.getOrderBy();
		int scoreCount = match.getScoreCount();

		boolean longHeader = "byNameNoDivison".equals(groupBy) || "byMemberNumNoDivision".equals(groupBy) || "byTeamNoDivison".equals(groupBy) || "byIpscGT".equals(groupBy);
		// The member number column is shown only for member-number groupings.
		boolean teams = !("byMemberNum".equals(groupBy) || "byMemberNumNoDivision".equals(groupBy));

		// Output header information
		out.write("<!DOCTYPE html><html><meta charset=\"utf-8\"/><style type=\"text/css\">  table {border-collapse:collapse;}  a {color:#003366;}  h4, table {text-align:center;}  th {text-align:left; padding-right:10px; padding-left:10px; border: 1px solid gray;}  td {text-align:left; padding-right:10px; padding-left:10px; border: 1px solid gray;}  th.time_cell {text-align:right; padding-right:2px; white-space:nowrap;}  td.name_cell {white-space:nowrap;}  td.time_cell {text-align:right; white-space:nowrap;}  th.rank_cell {text-align:right;}  td.rank_cell {text-align:right;}  .score_cell {text-align:right;}  .stage_head {text-align:center;}  .division_head {border:none;}</style><style type=\"text/css\" media=\"print\">  body { zoom:30%; }  table { width:100%; }  th, td { border: .1px solid gray; vertical-align: middle; }</style><title>__NAME__ : __DATE__</title></head><body>"
			.replace("__NAME__", StringUtils.escapeHtml(match.name)).replace("__DATE__", StringUtils.escapeHtml(match.date)));
		out.write("<h2>" + StringUtils.escapeHtml(match.name) + "</h2>\n");

		if(match.type == Match.MatchType.Mixed)
			writeMatchLinks(out, matches);
		out.write("<table cellpadding=3 cellspacing=0>");

		// List the results of each division
		if(selectedDiv == -1)
		{
			// The overall view writes every standing in one pass, splitting sections at division
			// changes.
			writeDivisionRows(out, match, matches, scoreList, orderBy, scoreCount, selectedDiv, null, longHeader, teams);
		}
		else if(selectedDiv == -3)
		{
			// Categories and classes each get their own filtered pass, so one standing can appear
			// under several categories with a separate numbering.
			for(String category : match.categories)
				writeDivisionRows(out, match, matches, scoreList, orderBy, scoreCount, selectedDiv, category, longHeader, teams);
		}
		else if(selectedDiv == -2)
		{
			for(String classification : match.classes)
				writeDivisionRows(out, match, matches, scoreList, orderBy, scoreCount, selectedDiv, classification, longHeader, teams);
		}
		else if(selectedDiv == -5)
		{
			writeTeamRows(out, match, matches, scoreList, orderBy, scoreCount, longHeader);
		}

		out.write("</table>");
		out.write("<div style=\"text-align:left;\"><br>Generated by __VERSION__ at __TIME__</div>\n</body></html>"
					.replace("__VERSION__", compatVersion)
					.replace("__TIME__", generationTime));
		out.flush();
	}

	/**
	 * Writes rows for one section. The displayed rank is a counter that restarts at each new
	 * division and counts only rows that pass the class or category filter, so filtered lists stay
	 * numbered 1, 2, 3 rather than using standing.place.
	 */
	public static void writeDivisionRows(Writer out, Match match, ArrayList<Match> matches, ArrayList<Standing> scoreList, String orderBy, int scoreCount, int selectedDiv, String selectedDivName, boolean longHeader, boolean teamName) throws IOException
	{
		// Check the type of match
		boolean orderByPercent = "byPercent".equals(orderBy);
		boolean orderByTime = "byTime".equals(orderBy);

		String lastDiv = null;
		int itemPlace = 1;

		for(Standing standing : scoreList)
		{
			if(selectedDiv == -3)
			{
				if(!standing.shooter.isInCategory(selectedDivName))
					continue;
			}
			else if(selectedDiv == -2)
			{
				if(!selectedDivName.equalsIgnoreCase(standing.shooter.classification))
					continue;
			}

			StringWriter localOut = new StringWriter();

			// A new header is written at each division change, which relies on scoreList being
			// grouped by division; combined lists are a single "Combined" group.
			if(lastDiv == null || !lastDiv.equals(standing.divisionName))
			{
				lastDiv = standing.divisionName;
				writeTableHeader(localOut, matches, lastDiv, selectedDiv, selectedDivName, teamName, orderBy);
				itemPlace = 1;
			}

			// Row start
			localOut.write("<tr>");
			// Place
			localOut.write("<td class=\"rank_cell\">");
			localOut.write(Integer.toString(itemPlace++));
			localOut.write("</td>");
			// Shooter Name
			localOut.write("<td class=\"name_cell\">");
			localOut.write(StringUtils.escapeHtml(standing.shooter.buildLabel(match.type, match.nameFormat)));

			if(!longHeader)
			{
				localOut.write(" (" + StringUtils.escapeHtml(StringUtils.toCamelInitials(standing.shooter.name)) + ")");
			}

			localOut.write("</td>");

			// Member #
			if(!teamName)
			{
				localOut.write("<td>");
				localOut.write(StringUtils.escapeHtml(standing.shooter.memberId));
				localOut.write("</td>");
			}

			int scorableStages = positivePoints(standing.stages).size();

			// Points
			localOut.write("<td class=\"time_cell\">");
			// Time totals are written with 2 decimals after scaling by 100, other totals with 4
			// after scaling by 10000. The count shows used over available, for example "(4/6)"
			// with 6 scorable results and a limit of 4; a zero total instead shows available over
			// required, such as "(2/4)".
			if(standing.points > 0)
			{
				if(orderByTime)
					NumberFormatter.writeFixedDecimal(localOut, standing.points * 100.0, 2);
				else
					NumberFormatter.writeFixedDecimal(localOut, standing.points * 10000.0, 4);
				localOut.write(" (" + Math.min(scorableStages, scoreCount) + "/" + scorableStages + ")");
			}
			else
			{
				localOut.write("(" + scorableStages + "/" + scoreCount + ")");
			}
			localOut.write("</td>");

			// Percent
			localOut.write("<td class=\"time_cell\">");
			// Time percent is leader over own total, so a leader of 50 against 62.5 gives 80;
			// otherwise own total over leaderTotal, so 360 against a leader at 400 gives 90.
			// leaderTotal includes the leader's bonus.
			if(standing.points > 0)
			{
				double percent = 0;
				if(orderByTime)
					percent = standing.leaderTotal / standing.points * 100.0;
				else
					percent = standing.points * 100.0 / standing.leaderTotal;

				NumberFormatter.writeFixedDecimal(localOut, percent * 100.0, 2);
			}
			else
			{
				localOut.write("--");
			}
			localOut.write("</td>");

			// Result for each stage shot
			for(int i = 0; i < standing.stages.length; ++i)
			{
				// Sub-match cells use percentOfLeader only in percent order; time and points show
				// the raw score.
				ScoreEntry stage = standing.stages[i];
				localOut.write("<td class=\"time_cell\">");
				if(stage != null)
				{
					if(longHeader)
						localOut.write("(" + StringUtils.toCamelInitials(standing.shooterNames[i]) + ")  ");

					if(orderByTime)
						NumberFormatter.writeFixedDecimal(localOut, stage.rawScore * 100.0, 2);
					else
						NumberFormatter.writeFixedDecimal(localOut, (orderByPercent ? stage.percentOfLeader : stage.rawScore) * 10000.0, 4);
				}
				localOut.write("</td>");
			}
			localOut.write("</tr>\n");

			out.write(localOut.toString());
		}
	}

	/**
	 * Writes team rows like writeDivisionRows but without class or category filtering or a member
	 * column, labels each row with the shooter's divisionName, and always passes view -1 to the
	 * header.
	 */
	public static void writeTeamRows(Writer out, Match match, ArrayList<Match> matches, ArrayList<Standing> scoreList, String orderBy, int scoreCount, boolean longHeader) throws IOException
	{
		// Check the type of match
		boolean orderByPercent = "byPercent".equals(orderBy);
		boolean orderByTime = "byTime".equals(orderBy);

		String lastDiv = null;
		int itemPlace = 1;

		for(Standing standing : scoreList)
		{
			StringWriter localOut = new StringWriter();

			if(lastDiv == null || !lastDiv.equals(standing.divisionName))
			{
				lastDiv = standing.divisionName;
				writeTableHeader(localOut, matches, lastDiv, -1, null, true, orderBy);
				itemPlace = 1;
			}

			// Row start
			localOut.write("<tr>");
			// Place
			localOut.write("<td class=\"rank_cell\">");
			localOut.write(Integer.toString(itemPlace++));
			localOut.write("</td>");
			// Shooter Name
			localOut.write("<td class=\"name_cell\">");
			localOut.write(StringUtils.escapeHtml(standing.shooter.divisionName));

			if(!longHeader)
			{
				localOut.write(" (" + StringUtils.escapeHtml(StringUtils.toCamelInitials(standing.shooter.name)) + ")");
			}

			localOut.write("</td>");

			int scorableStages = positivePoints(standing.stages).size();

			// Points
			localOut.write("<td class=\"time_cell\">");
			if(standing.points > 0)
			{
				if(orderByTime)
					NumberFormatter.writeFixedDecimal(localOut, standing.points * 100.0, 2);
				else
					NumberFormatter.writeFixedDecimal(localOut, standing.points * 10000.0, 4);
				localOut.write(" (" + Math.min(scorableStages, scoreCount) + "/" + scorableStages + ")");
			}
			else
			{
				localOut.write("(" + scorableStages + "/" + scoreCount + ")");
			}
			localOut.write("</td>");

			// Percent
			localOut.write("<td class=\"time_cell\">");
			if(standing.points > 0)
			{
				double percent = 0;
				if(orderByTime)
					percent = standing.leaderTotal / standing.points * 100.0;
				else
					percent = standing.points * 100.0 / standing.leaderTotal;

				NumberFormatter.writeFixedDecimal(localOut, percent * 100.0, 2);
			}
			else
			{
				localOut.write("--");
			}
			localOut.write("</td>");

			// Result for each stage shot
			for(int i = 0; i < standing.stages.length; ++i)
			{
				ScoreEntry stage = standing.stages[i];
				localOut.write("<td class=\"time_cell\">");
				if(stage != null)
				{
					if(longHeader)
						localOut.write("(" + StringUtils.toCamelInitials(standing.shooterNames[i]) + ")  ");

					if(orderByTime)
						NumberFormatter.writeFixedDecimal(localOut, stage.rawScore * 100.0, 2);
					else
						NumberFormatter.writeFixedDecimal(localOut, (orderByPercent ? stage.percentOfLeader : stage.rawScore) * 10000.0, 4);
				}
				localOut.write("</td>");
			}
			localOut.write("</tr>\n");

			out.write(localOut.toString());
		}
	}

	/**
	 * Java cannot create a generic array directly, so the array is made by reflection and cast
	 * unchecked; every slot starts null until collectStandings fills it.
	 */
	public static Set<String>[] newSetArray(int count)
	{
		return (Set<String>[]) Array.newInstance(Set.class, count);
	}

	/**
	 * Combines two comparators lexicographically: rhs decides only when lhs reports a tie.
	 */
	public static <T> Comparator<T> chainComparators(final Comparator<T> lhs, final Comparator<T> rhs)
	{
		return new Comparator<T>()
		{
			@Override
			public int compare(T o1, T o2)
			{
				int result = lhs.compare(o1,  o2);
				if(result != 0)
					return result;

				return rhs.compare(o1, o2);
			}
		};
	}
}
