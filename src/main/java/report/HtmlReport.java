/*
 * Renders match progress as HTML. writeReport builds a table with one row per squad and one column
 * per stage, followed by sorted notes, and writeSquadList writes a separate page of non-deleted
 * shooters grouped by squad, two cells to a row. writeReport first computes a StageSummary for
 * every stage and squad, keyed by stage key and then by squad number (-2 unassigned, -1 overall),
 * and only then calls writeRow, which calls writeCell once per stage, so the summaries exist
 * before any row reads them. Cells are coloured white, red or green from clean counts and show
 * times, durations, waits and count flags. Labels, descriptions, notes and shooter descriptions go
 * through escapeHtml.
 */
package report;

import app.util.StringUtils;
import app.util.IoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import app.model.Match;
import app.model.Squad;
import app.model.Stage;
import app.model.StageResult;
import app.model.Shooter;

public class HtmlReport {

	/**
	 * Splits millis into whole hours, leftover minutes and leftover seconds, writing only the
	 * non-zero hour and minute parts; for example 125000 gives "2m 5s", 3725000 gives "1h 2m",
	 * 660000 gives "11m" and 0 gives "0s".
	 */
	public static String formatDuration(long millis) {
		long secs = millis / 1000;
		long mins = secs / 60;
		
		long hours = mins / 60;
		secs -= mins * 60;
		mins -= hours * 60;
		
		StringBuilder str = new StringBuilder();
		// Separator written before a part once an earlier part exists, so the text never starts
		// with a space.
		String emphPart = "";
		if (hours > 0) {
			str.append(hours)
				.append("h");
			
			emphPart = " ";
		}
		
		if (mins > 0) {
			str.append(emphPart)
				.append(mins)
				.append("m");
			
			emphPart = " ";
		}

		// Seconds appear only below one hour and ten minutes, so 9m 59s keeps its seconds and 10m
		// 0s becomes "10m".
		if (hours == 0 && (mins == 0 || mins < 10)) {
			str.append(emphPart)
				.append(secs)
				.append("s");
		}
			
		return str.toString();
	}
	
	/**
	 * Returns the most recent summary.last strictly before the given time across all summaries
	 * except overall (-1), or null when none qualifies; writeCell uses it to measure the gap
	 * before a squad started on a stage.
	 */
	public static Date findLatestBefore(Date time, Map<Integer, Match.StageSummary> summaries) {
		// Latest last time of the squad on the stage that was before time
		Date latestDate = null; 
		
		for (Match.StageSummary summary : summaries.values()) {
			Date lastTime = summary.last;
			
			if (summary.squad.number == -1) continue; // skip overall
			
			if (lastTime != null && lastTime.before(time)) {
				if (latestDate == null || latestDate.before(lastTime)) {
					latestDate = lastTime;
				}
			}
		}
		
		return latestDate;
	}
	
	/**
	 * Replaces the five HTML-significant characters with entities; null input returns null.
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '&': out.append("&amp;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
	
	/**
	 * Always returns true so callers assign it back to needsBreak: the first item in a cell gets
	 * no leading break and each later item gets one.
	 */
	public static boolean appendBreak(Writer str, boolean needsBreak) throws IOException {
		if (needsBreak) {
			str.write("</br>");
		}
		
		return true;
	}
	
	/**
	 * Uses UTF-8 to match the charset declared in the page head, and closes the writer in finally
	 * even when writing throws.
	 */
	public static void writeFile(File f, Match match, TreeMap<Integer, Squad> fullSquadMap) throws IOException {
		OutputStreamWriter writer = null;
		try {
			writer = new OutputStreamWriter(new FileOutputStream(f), "utf-8");
			writeReport(writer, match, fullSquadMap);
		} finally {
			IoUtils.closeQuietly(writer);
		}
	}

	public static void writeReport(Writer str, Match match, TreeMap<Integer, Squad> fullSquadMap) throws IOException {
		final ArrayList<Stage> stages = match.getStages();

		TreeMap<Integer, Squad> squadMap = match.groupSquads(fullSquadMap);
		
		// The negative numbers -2 and -1 are also the keys under which these two pseudo-squads'
		// summaries are stored below.
		final Squad unassigned = match.getSquad(-2);
		final Squad overall = match.getSquad(-1);

		// Summarize the times for each stage in the match, per squad.
		Map<String, Map<Integer, Match.StageSummary>> stageSquadSummary = new LinkedHashMap<>();

		str.write(""
				+ "<!DOCTYPE html>\n"
				+ "<html>\n"
				+ "<head>\n"
				+ "<meta charset=\"utf-8\"/>\n"
				+ "<style type=\"text/css\">\n"
				+ "  a {color:#003366;}\n"
				+ "  table, th, td { border-collapse: collapse; border: 1px solid black; }\n"
				+ "  h4, table { text-align:center;}\n"
				+ "  th { text-align:left; padding-right:10px; padding-left:10px;}\n"
				+ "  td { text-align:left; padding-right:10px; padding-left:10px;}\n"
				+ "  .header_cell { text-align:right; }\n"
				+ "</style>\n"
				+ "</head>\n"
				+ "<body>\n"
				+ "<table>\n");

		str.write("<tr valign=\"top\">");
		str.write("<th>Squad</th>");
		// Each header pass also builds that stage's summaries, unassigned and overall first, so
		// they are complete before the rows are written.
		for (Stage stage : stages) {
			str.write("<th>Stage " + stage.number + "</th>");

			Map<Integer, Match.StageSummary> stageSummaryMap = new LinkedHashMap<>();
			stageSummaryMap.put(-2, new Match.StageSummary(match, unassigned, stage));
			stageSummaryMap.put(-1, new Match.StageSummary(match, overall, stage));

			for (Squad squad : squadMap.values()) {
				stageSummaryMap.put(squad.number, new Match.StageSummary(match, squad, stage));
			}

			// writeRow and writeCell fetch this per-squad map with the same stage key.
			stageSquadSummary.put(stage.key, stageSummaryMap);
		}
		str.write("</tr>\n");

		// Rows run unassigned, then each grouped squad in key order, then overall; writeRow skips
		// any squad without shooters.
		writeRow(str, match, stages, unassigned, stageSquadSummary);
		for (Squad squad : squadMap.values()) {
			writeRow(str, match, stages, squad, stageSquadSummary);
		}
		writeRow(str, match, stages, overall, stageSquadSummary);

		str.write("</table>\n");
		
		// The TreeSet sorts and drops duplicates, so each distinct "string0" suffix from any
		// scorecard appears once, comma-joined and escaped.
		TreeSet<String> notes = new TreeSet<>();
		for (Stage s : stages) {
			for (StageResult ss : s.scorecards.values()) {
				String note = ss.getSuffix("string0");
				if (note != null) {
					notes.add(note);
				}
			}
		}
		
		if (!notes.isEmpty()) {
			str.write("<p>\n");
			
			str.write(escapeHtml(StringUtils.join(notes, ", ")));

			str.write("</p>\n");
		}
		
		str.write(""
				+ "</body></html>");
		// Flushes but leaves closing to the caller, as writeFile does.
		str.flush();
	}

	/**
	 * Builds one cell in a StringWriter and writes it in a single call. stageNumber is the stage's
	 * position in the list, not stage.number; it goes with the squad's index to the page's
	 * openSquad click handler.
	 */
	public static void writeCell(Writer str, Match match, Stage stage, int stageNumber, Squad squad, Map<Integer, Match.StageSummary> stageSummaryMap) throws IOException {
		int stageIndex = match.squadIndexOf(squad.number);
		
		DateFormat formatter = new SimpleDateFormat("MMM d, HH:mm", Locale.ENGLISH);
		// Slots read below: 0 clean, 1 edit, 2 warn, 3 pen, 4 DNF, 7 DQ, 8 deleted, 9 process.
		int[] counts = squad.stageCounts(stage, match);

		int cleanCount = counts[0];
		int memberCount = squad.shooters.size();
		int deletedMemberCount = counts[8];

		String bgColor;
		// The deleted count cancels on both sides, so red means fewer clean than members (10
		// members, 7 clean) and green means all are clean.
		if (cleanCount == 0) {
			bgColor = "#ffffff";
		} else if (memberCount - deletedMemberCount > cleanCount - deletedMemberCount) {
			bgColor = "#ffb0b0";
		} else {
			bgColor = "#b0ffb0";
		}
		
		StringWriter line = new StringWriter();
		
		line.write("<td bgcolor=\"" + bgColor + "\" onclick=\"window.JSInterface.openSquad(" + stageIndex + "," + stageNumber + ")\">");
		
		// Squad 0 is looked up under -2, the unassigned summary; a null map or missing entry
		// leaves only the count lines.
		Match.StageSummary summary = stageSummaryMap == null ? null : stageSummaryMap.get(squad.number == 0 ? -2 : squad.number);
		
		boolean needsBreak = false;
		
		if (summary != null && !summary.times.isEmpty()) {
			Date firstTime = summary.times.get(0);
			Date lastTime = summary.last;
			
			line.write("<b><nobr>" 
				+ formatter.format(firstTime)
				+ "</nobr></br>"); 
			line.write("<nobr>" 
				+ formatter.format(lastTime) 
				+ "</nobr></b></br></br>");
			
			if (summary.duration > 0) {
				line.write("<nobr>Min: " + formatDuration(summary.minTime) + "</nobr></br>");
				line.write("<nobr>Max: " + formatDuration(summary.maxTime) + "</nobr></br>");
				line.write("<nobr>Avg: " + formatDuration(summary.average()) + "</nobr></br>");
				line.write("<nobr>Duration: " + formatDuration(summary.duration) + "</nobr></br>");
				
				// Remaining members times the average, e.g. 3 left at 120000 ms each gives 360000
				// ms, shown as "6m".
				if (memberCount > cleanCount) {
					line.write("<nobr><b>Left: " + formatDuration((memberCount - cleanCount) * summary.average()) + "</b></nobr></br>");
				}
				
				// Gap from the latest earlier finish of any non-overall squad on this stage to
				// this squad's first time.
				Date previousTime = findLatestBefore(firstTime, stageSummaryMap);
				if (previousTime != null) {
					long waiting = (firstTime.getTime() - previousTime.getTime());
					
					if (waiting < 3600 * 1000 * 2) { // only waits under two hours are shown
						line.write("<nobr><b>Wait: " + formatDuration(waiting) + "</b></nobr></br>");
					}
				}
			}

			needsBreak = true;
		}

		// Each flag below appears only for a non-zero count and goes through appendBreak, so
		// breaks fall between lines, never before the first.
		if (memberCount > cleanCount) {
			needsBreak = appendBreak(line, needsBreak);
			line.write("<nobr><b>" + cleanCount + " of " + memberCount + "</b></b></nobr>");
		}

		int dnfCount = counts[4];
		if (dnfCount > 0) {
			needsBreak = appendBreak(line, needsBreak);
			line.write("<nobr><b>DNF" + ": " + dnfCount + "</b></nobr>");
		}		
		
		int editCount = counts[1];
		if (editCount > 0) {
			needsBreak = appendBreak(line, needsBreak);
			line.write("<nobr><b>" + "Edit" + ": " + editCount + "</b></nobr>");
		}

		int processCount = counts[9];
		if (processCount > 0) {
			needsBreak = appendBreak(line, needsBreak);
			line.write("<nobr><b>Proc: " + processCount + "</b></nobr>");
		}		
		
		int warnCount = counts[2];
		if (warnCount > 0) {
			needsBreak = appendBreak(line, needsBreak);
			line.write("<nobr><b>Warn: " + warnCount + "</b></nobr>");
		}		

		int penCount = (counts[3]);
		if (penCount > 0) {
			needsBreak = appendBreak(line, needsBreak);
			line.write("<nobr><b>Apen: " + penCount + "</b></nobr>");
		}
		
		int dqCount = counts[7];
		if (dqCount > 0) {
			needsBreak = appendBreak(line, needsBreak);
			line.write("<nobr><b>DQ: " + dqCount + "</b></nobr>");
		}
		
		line.write("</td>");
		
		str.write(line.toString());
	}

	/**
	 * Writes every non-deleted shooter under a squad heading, prefixing disqualified ones with
	 * "(DQ) ".
	 */
	public static void writeSquadList(Writer str, Match match) throws IOException {
		final Match.MatchType type = match.type;
		final String matchName = match.name;

		ArrayList<Shooter> members = new ArrayList<>(match.shooters);
		// Sorting a copy by squad first keeps each squad's members together, so a change of squad
		// is enough to start a new cell.
		Collections.sort(members, Shooter.bySquadThenFirstLast);
		
		str.write(""
				+ "<!DOCTYPE html>\n"
				+ "<html>\n"
				+ "<head>\n"
				+ "<meta charset=\"utf-8\"/>\n"
				+ "<style type=\"text/css\">\n"
				+ "  a {color:#003366;}\n"
				+ "  table, th, td { border-collapse: collapse; border: 1px solid black; }\n"
				+ "  h4, table { text-align:center;}\n"
				+ "  th { text-align:left; padding-right:10px; padding-left:10px;}\n"
				+ "  td { text-align:left; padding-right:10px; padding-left:10px;}\n"
				+ "  .header_cell { text-align:right; }\n"
				+ "</style>\n"
				+ "</head>\n"		
				+ "<body>\n"		
				+ "<table>\n");
				
		str.write("<tr valign=\"top\">");
		
		// Integer.MIN_VALUE means no cell is open yet, so the first squad opens a cell without
		// closing one.
		int lastSquadNumber = Integer.MIN_VALUE;
		int columnNumber = 0;
		
		for (Shooter member : members) {
			if (member.deleted) continue;
			
			if (lastSquadNumber != member.squad) {
				if (lastSquadNumber != Integer.MIN_VALUE) {
					str.write("</br></td>");
					
					// After two closed cells the row ends, e.g. squads 1 and 2 share a row and
					// squad 3 starts the next.
					columnNumber++;
					if (columnNumber >= 2) {
						str.write("</tr>\n");
						str.write("<tr valign=\"top\">");
						columnNumber = 0;
					}					
				}
				str.write("<td width=\"50%\">");
				str.write("<b>Squad " + member.squad + "</b><br/><br/>");
				lastSquadNumber = member.squad;
			}
			
			str.write("<nobr>" + (member.disqualifiedFlag ? "(DQ) " : "") + escapeHtml(member.describe(type, matchName).toString()) + "</nobr><br/>");
		}
		str.write("</br></td>");
		str.write("</tr>\n");

		str.write(""
				+ "</table>"		
				+ "</body></html>");
		str.flush();
	}
	
	/**
	 * Writes a header cell with the squad's name, member count, label, description and overall
	 * time span, coloured by completed stages, then one writeCell per stage.
	 */
	public static void writeRow(Writer str, Match match, ArrayList<Stage> stages, Squad squad, Map<String, Map<Integer, Match.StageSummary>> stageSquadSummary) throws IOException {
		final int memberCount = squad.shooters.size();
		
		if (memberCount == 0) {
			return;
		}
		boolean stageDone = false;
		// A stage is done when every member has a hit on it; stageDone records whether any stage
		// has at least one. The count is added to the squad's own doneCount field, which is not
		// reset here, so the value read below includes whatever it held before.
		for (int i = 0; i < stages.size(); i++) {
			int cleanCount = match.countSquadHits(stages.get(i), squad);
			stageDone |= cleanCount > 0;
			if (cleanCount == memberCount) {
				squad.doneCount++;
			}
		}
		final int doneCount = squad.doneCount; 
		
		String bgColor;
		// For example, 3 stages with 2 done is red, and 3 done is green.
		if (doneCount == 0 && !stageDone) {
			bgColor = "#ffffff";
		} else if (stages.size() > doneCount) {
			bgColor = "#ffb0b0";
		} else {
			bgColor = "#b0ffb0";
		}
		
		str.write("<tr valign=\"top\">");

		str.write("<td bgcolor=\"" + bgColor + "\">" + "<nobr><b>");
		// -1 shows as Overall and 0 as None; other numbers appear as is.
		if (squad.number == -1) {
			str.write("Overall");
		} else if (squad.number == 0) {
			str.write("None");
		} else {
			str.write("" + squad.number);
		}
		str.write(" (" + memberCount + ")</nobr></b>");

		// The separator doubles after a label so the description sits a blank line below it; a
		// description equal to the label is skipped.
		String sep = "<br/>";
		if (!StringUtils.isBlank(squad.label)) {
			str.write("<br/>" + escapeHtml(squad.label));
			sep = "<br/><br/>";
		}

		if (!StringUtils.isBlank(squad.description) && !squad.description.equals(squad.label)) {
			str.write(sep + escapeHtml(squad.description));
		}
		
		Date earliest = null;
		Date latest = null;

		// Span across stages: earliest first time and latest summary.last, using the same 0-to--2
		// key mapping as writeCell.
		for (int i = 0; i < stages.size(); i++) {
			Stage stage = stages.get(i);
			Map<Integer, Match.StageSummary> stageSummaryMap = stageSquadSummary.get(stage.key);
			Match.StageSummary ss = stageSummaryMap == null ? null : stageSummaryMap.get(squad.number == 0 ? -2 : squad.number);
			
			if (ss != null && !ss.times.isEmpty()) {
				Date firstTime = ss.times.get(0);
				Date lastTime = ss.last;
				
				if (earliest == null || firstTime.before(earliest)) {
					earliest = firstTime;
				}
				if (latest == null || lastTime.after(latest)) {
					latest = lastTime;
				}
			}
		}
		
		if (earliest != null && latest != null) {
			DateFormat formatter = new SimpleDateFormat("MMM d, HH:mm", Locale.ENGLISH);
			str.write("<br/><br/><b><nobr>" 
					+ formatter.format(earliest)
					+ "</nobr></br>"); 
			str.write("<nobr>" 
					+ formatter.format(latest)
					+ "</nobr></b></br></br>");
		}

		str.write("</td>");
		
		for (int i = 0; i < stages.size(); i++) {
			Stage stage = stages.get(i);
			Map<Integer, Match.StageSummary> stageSummaryMap = stageSquadSummary.get(stage.key);
			writeCell(str, match, stage, i, squad, stageSummaryMap);
		}

		str.write("</tr>\n");
	}

}
