/*
 * Exports a ranked match as a results spreadsheet. writeResults ranks the match through
 * ResultsReport.rankAndPercent, writes one header row, then calls writeResultRow for each shooter:
 * ranked scores first, failures after. Both methods share the scoring items (the match penalties)
 * and one score map per stage keyed by shooter key. The header and every row must therefore list
 * the same columns in the same order.
 */
package app.csv;

import app.util.NumberFormatter;
import app.util.StringUtils;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import report.ResultsReport;

import app.model.Match;
import app.model.ScoringItem;
import app.model.Shooter;
import app.model.Stage;
import app.model.StageResult;

public class ResultCsvWriter {

	
	// Writes match results as CSV, one row per shooter with totals and per-stage columns
	public static void writeResults(Match match, FileWriter writer) throws IOException {
		// The penalty items set how many item columns appear in the totals and in each stage
		// block.
		ArrayList<ScoringItem> items = match.penalties;

		ArrayList<ResultsReport.Score> scores = new ArrayList<ResultsReport.Score>(),
				failures = new ArrayList<ResultsReport.Score>();
		ArrayList<HashMap<String, ResultsReport.Score>> stageScoreMaps = new ArrayList<HashMap<String, ResultsReport.Score>>();
		ArrayList<Stage> stages = match.getStages();

		// One score map per stage, filled by rankAndPercent
		for (int i = 0; i < stages.size(); i++) {
			stageScoreMaps.add(new HashMap<String, ResultsReport.Score>());
		}
		// Ranking must run before any row is written. It fills scores, failures and the per-stage
		// maps that writeResultRow later reads by shooter key.
		ResultsReport.rankAndPercent(match, scores, failures, stageScoreMaps, stages, -1, null, null,
				match.getNames(false), null);
		
		//Write header
		writer.write("Place,Division,Class,Last Name,First Name,IDPA ID,Shooter Number,Squad,Completed,DNF,Categories,Total Score,Total PD");
		for (ScoringItem item : items) {
			writer.write("," + item.name);
		}
		
		// Each stage adds a block of Time, PD, one column per item and DNF. With 3 items and 2
		// stages the header has 13 + 3 + 2 × 6 = 28 columns.
		for (int i = 0; i < stages.size(); i++) {
			String prefix = ",Stage " + (i + 1) + " ";
			writer.write(prefix + "Time");
			writer.write(prefix + "PD");
			for (ScoringItem item : items) {
				writer.write(prefix + item.name);				
			}
			writer.write(prefix + "DNF");
		}
		writer.write("\n");
		
		for (int i = 0; i < scores.size(); i++) {
			ResultsReport.Score score = scores.get(i);
			writeResultRow(writer, score.shooter, score, items, stageScoreMaps, stages);
		}
		// Failures follow the ranked scores, so shooters without a valid total sit at the bottom
		// of the file.
		for (int i = 0; i < failures.size(); i++) {
			ResultsReport.Score score = failures.get(i);
			writeResultRow(writer, score.shooter, score, items, stageScoreMaps, stages);
		}
		
	}
	
	/**
	 * Writes one line whose cells line up with the header from writeResults. Both branches below
	 * emit the same number of cells, so later columns never shift.
	 */
	public static void writeResultRow(FileWriter writer, Shooter shooter, ResultsReport.Score score, ArrayList<ScoringItem> items, ArrayList<HashMap<String, ResultsReport.Score>> stageScoreMaps, ArrayList<Stage> stages) throws IOException {
		
		String shooterKey = score.shooter.getKey();
			
		//Place
		writer.write(shooter.disqualifiedFlag ? "DQ" : (score.valid ? Integer.toString(score.place + 1) : "DNF"));

		// Division, class, names and IDs
		writer.write("," + shooter.name);
		writer.write("," + shooter.classification);
		writer.write("," + StringUtils.quoteCsv(shooter.firstName));
		writer.write("," + StringUtils.quoteCsv(shooter.lastName));
		writer.write("," + shooter.memberId);
		// The Shooter Number column is left empty.
		writer.write(",");
		
		// A squad of 0 or less prints as a blank cell.
		writer.write("," + (shooter.squad > 0 ? (shooter.squad + "") : ""));

		if (score.valid) {			
			// Completed
			writer.write(",1");
			// DNF
			writer.write(",0");
			writer.write("," + StringUtils.quoteCsv(StringUtils.joinComma(shooter.categories)));
			
			// Time
			writer.write("," + (score.time > 0 ? NumberFormatter.formatTwoDecimals(score.time) : ""));

			// PD and item totals are summed over the stages that have a scorecard for this
			// shooter. Stages without one add nothing.
			int numItems = items.size();
			int[] itemSums = new int[numItems];
			int sumPD = 0;
			
			for (int i = 0; i < stages.size(); i++) {
				StageResult r = stages.get(i).getScorecard(shooterKey);
				if (r == null) continue;
			
				ResultsReport.Score rs = stageScoreMaps.get(i).get(shooterKey);
				sumPD += rs.procedurals;
			
				// zoneHits may be missing or shorter than the item list. Only indexes present in
				// both are added.
				if (r.zoneHits != null) {
					for (int z = 0; z < numItems; z++) {
						if (r.zoneHits.length <= z) break;
						itemSums[z] += r.zoneHits[z];
					}
				}
			}
			
			// Total PD = procedurals
			writer.write("," + (sumPD > 0 ? (sumPD + "") : ""));
			
			// Zero sums print as blank cells rather than 0.
			for (int i = 0; i < numItems; i++) {
				int sum = itemSums[i];
				writer.write("," + (sum > 0 ? (sum + "") : ""));
			}
			
		} else {
			// Completed
			writer.write(",0");
			// DNF
			writer.write(",1");
			writer.write("," + StringUtils.quoteCsv(StringUtils.joinComma(shooter.categories)));
			// Total Score stays empty for a shooter without a valid result.
			writer.write(",");
			
			// Total time & PD & Total Items
			writer.write(",");
			for (int i = 0; i < items.size(); i++) {
				writer.write(",");
			}
		} 
			
		for (int i = 0; i < stages.size(); i++) {
			StageResult r = stages.get(i).getScorecard(shooterKey);
			ResultsReport.Score stageScore = stageScoreMaps.get(i).get(shooterKey);
			// A stage counts as unfinished when there is no scorecard, the scorecard is
			// disqualified, or completionState is anything but 1. Its cells are blanked and DNF is
			// set to 1.
			if (r == null || r.disqualified || r.completionState != 1) {
				//Time
				writer.write(",");
				
				// PD
				writer.write(",");

				for (int j = 0; j < items.size(); j++) {
					writer.write(",");
				}

				// DNF
				writer.write(",1");
			} else {
				//Time
				writer.write("," + (stageScore.time > 0 ? NumberFormatter.formatTwoDecimals(stageScore.time) : ""));
				
				// PD
				writer.write("," + (stageScore.procedurals > 0 ? (stageScore.procedurals + "") : ""));

				for (int j = 0; j < items.size(); j++) {
					// A missing or short zoneHits array yields 0, which prints blank.
					int score_value = r.zoneHits != null && r.zoneHits.length > j ? 
							r.zoneHits[j] : 0;
					writer.write("," + (score_value > 0 ? (score_value + "") : ""));
				}

				// DNF
				writer.write(",");
			}

		}
		
		writer.write("\n");
	}
}
