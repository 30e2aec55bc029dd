/*
 * Serializes a scored match into a JSON results document through a Jackson JsonGenerator, choosing
 * one of five layouts by match type. Every layout writes a top-level array whose first element is
 * an object holding a "Match" array of standings groups, "Overall" first and then one per division
 * name. That object is followed by one object per stage, each carrying a stageUUID and an array
 * keyed by the stage label. The report methods rank shooters through ResultsReport, ResultsHtml or
 * ReportWriter and pass the sorted lists to the group writers, each of which opens and closes one
 * object wrapping a named array. Calls must therefore nest in the order the report methods make
 * them, and each report flushes the generator at its end without closing it.
 */
package app.export;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonFactory;
import app.model.Match;
import app.model.Shooter;
import app.model.Stage;
import app.model.StageResult;
import app.util.NumberFormatter;
import app.util.StringUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import report.ReportWriter;
import report.ResultsHtml;
import report.ResultsReport;

/**
 * Holds only static methods and no fields, so every report builds its own ranking lists and caches
 * from scratch on each call.
 */
public class ResultsExporter {

    /**
     * Dispatches on match.type to the report writer for that format. A type with no case here
     * falls through the switch, so nothing is written and nothing is flushed; a null type makes
     * the switch throw NullPointerException.
     */
    public static void writeByFormat(Match match, JsonGenerator h) throws IOException
    {
        switch (match.type) {
            case USPSA_Pistol:
                writeUspsaPistolReport(match, h);
                break;

            case Time_Plus:
                writeTimePlusReport(match, h);
                break;

            case Time_Plus_Points:
                writeTimePlusPointsReport(match, h);
                break;

            case IDPA:
                writeIdpaReport(match, h);
                break;

            case Steel_Challenge:
                writeSteelChallengeReport(match, h);
                break;
        }
    }

    /**
     * Builds a UTF-8 generator over out and writes the report for the match's type. The generator
     * is never closed here, so out stays open for the caller, and the bytes reach out through the
     * flush at the end of each report method.
     */
    public static void writeToStream(Match match, OutputStream out) throws IOException
    {
        JsonGenerator h = new JsonFactory().createGenerator(out, JsonEncoding.UTF8);
        writeByFormat(match, h);
    }

    /**
     * Ranks all shooters once for the overall standings, reranks them per division, and then
     * writes the match section followed by one section per stage. The stgs maps filled by the
     * overall ranking pass are read again in the stage loop, so the overall pass supplies both the
     * match standings and the "Overall" stage groups.
     */
    public static void writeIdpaReport(Match m, JsonGenerator h) throws IOException
    {
        ArrayList<ResultsReport.Score> shtr = new ArrayList<>();
        ArrayList<ResultsReport.Score> nosc = new ArrayList<>();
        ArrayList<HashMap<String, ResultsReport.Score>> stgs = new ArrayList<>();
        // Division names in the set's iteration order; that order decides the order of the
        // division groups after "Overall" in both the match section and every stage section.
        LinkedHashSet<String> divs = m.getNames(false);
        ArrayList<Stage> matchStages = m.getStages();
        // One empty map per stage is created so rankAndPercent has a slot for each stage index and
        // stgs.get(i) in the stage loop stays in range.
        for (int i = 0; i < matchStages.size(); i++) {
            stgs.add(new HashMap<String, ResultsReport.Score>());
        }

        ResultsReport.rankAndPercent(m, shtr, nosc, stgs, matchStages, -1, ReportWriter.allNames, null, ReportWriter.allNames, null);
        // The writers number places by list position, so this CLASS_ORDER sort decides every
        // pscPlace in the "Overall" group.
        java.util.Collections.sort(shtr, ResultsReport.CLASS_ORDER);

        // Opens the top-level array and its first element object, whose single field "Match" holds
        // one object per standings group.
        h.writeStartArray();
        h.writeStartObject();
        h.writeArrayFieldStart("Match");
        writeIdpaStandings(h, "Overall", m, shtr, nosc);

        ArrayList<ResultsReport.Score> divShtr = new ArrayList<>();
        ArrayList<ResultsReport.Score> divNosc = new ArrayList<>();
        ArrayList<HashMap<String, ResultsReport.Score>> divStgs = new ArrayList<HashMap<String, ResultsReport.Score>>();

        // One map per stage, as for stgs, so divStgs.get(i) is valid for every stage index in the
        // stage loop.
        for (int i = 0; i < matchStages.size(); i++) {
            divStgs.add(new HashMap<String, ResultsReport.Score>());
        }

        // Each division gets its own rankAndPercent pass, which receives the division name where
        // the overall pass received ReportWriter.allNames, and the result is sorted and written as
        // a group keyed by that name.
        for (String div : divs) {
            ResultsReport.rankAndPercent(m, divShtr, divNosc, divStgs, matchStages, -1, null, div, divs, null);
            java.util.Collections.sort(divShtr, ResultsReport.CLASS_ORDER);
            writeIdpaStandings(h, div, m, divShtr, divNosc);
        }

        // Closes the "Match" array and then the first element object, in reverse order of their
        // opening, so the stage objects that follow become further elements of the top-level
        // array.
        h.writeEndArray();
        h.writeEndObject();

        for (int i = 0; i < matchStages.size(); i++) {
            Stage curStage = matchStages.get(i);
            // Builds the stage label from its 1-based position, appending the stage's own name
            // only when that name differs. For example, the first stage named "Stage 1" stays
            // "Stage 1", while one named "Plate Rack" becomes "Stage 1 Plate Rack".
            String stageName = "Stage " + (i + 1);
            if (!stageName.equals(curStage.name)) {
                stageName += " " + curStage.name;
            }

            HashMap<String, ResultsReport.Score> stageData = stgs.get(i);
            h.writeStartObject();
            h.writeStringField("stageUUID", curStage.key);
            h.writeArrayFieldStart(stageName);

            // An empty overall map means no shooter has a score on this stage, and the "Overall"
            // group is then left out of the stage array.
            if (!stageData.isEmpty()) {
                ArrayList<ResultsReport.Score> stageScores = new ArrayList<>(stageData.values());
                java.util.Collections.sort(stageScores, ResultsReport.CLASS_ORDER);
                writeIdpaStageStandings(h, "Overall", m, stageScores);
            }

            for (String div : divs) {
                // rankAndPercent is run again for every division on every stage, and only
                // divStgs.get(i), the map for the current stage, is read from its output.
                ResultsReport.rankAndPercent(m, divShtr, divNosc, divStgs, matchStages, -1, null, div, divs, null);
                HashMap<String, ResultsReport.Score> divisionStageData = divStgs.get(i);

                // Division groups for a stage are written only when the overall stage map is
                // non-empty.
                if (!stageData.isEmpty()) {
                    ArrayList<ResultsReport.Score> divScores = new ArrayList<>(divisionStageData.values());
                    java.util.Collections.sort(divScores, ResultsReport.CLASS_ORDER);
                    writeIdpaStageStandings(h, div, m, divScores);
                }
            }

            // Closes the stage's label array and the stage object, leaving the top-level array
            // open for the next stage.
            h.writeEndArray();
            h.writeEndObject();
        }

        // Closes the top-level array. The flush then pushes the buffered JSON to the stream, since
        // the generator is not closed anywhere in this class.
        h.writeEndArray();
        h.flush();
    }

    /**
     * Writes the same document shape as the IDPA report, but ranks through
     * ResultsHtml.sortAndRank, sorting match standings with rankingOrder and stage rows with
     * stageRankingOrder.
     */
    public static void writeSteelChallengeReport(Match m, JsonGenerator h) throws IOException
    {
        ArrayList<ResultsHtml.CompetitorScore> shtr = new ArrayList<>();
        ArrayList<ResultsHtml.CompetitorScore> nosc = new ArrayList<>();
        ArrayList<HashMap<String, ResultsHtml.StageCompetitorScore>> stgs = new ArrayList<>();
        LinkedHashSet<String> divs = m.getNames(false);
        ArrayList<Stage> matchStages = m.getStages();
        for (int i = 0; i < matchStages.size(); i++) {
            stgs.add(new HashMap<String, ResultsHtml.StageCompetitorScore>());
        }

        ResultsHtml.sortAndRank(m, matchStages, shtr, nosc, stgs, -1, ReportWriter.allNames, null, ReportWriter.allNames);
        java.util.Collections.sort(shtr, ResultsHtml.rankingOrder);

        h.writeStartArray();
        h.writeStartObject();
        h.writeArrayFieldStart("Match");
        writeSteelChallengeStandings(h, "Overall", m, shtr, nosc);

        ArrayList<ResultsHtml.CompetitorScore> divShtr;
        ArrayList<ResultsHtml.CompetitorScore> divNosc;
        ArrayList<HashMap<String, ResultsHtml.StageCompetitorScore>> divStgs;

        // Each division gets freshly allocated lists and per-stage maps, so every sortAndRank call
        // starts from empty outputs.
        for (String div : divs) {
            divShtr = new ArrayList<>();
            divNosc = new ArrayList<>();
            divStgs = new ArrayList<HashMap<String, ResultsHtml.StageCompetitorScore>>();

            for (int i = 0; i < matchStages.size(); i++) {
                divStgs.add(new HashMap<String, ResultsHtml.StageCompetitorScore>());
            }

            ResultsHtml.sortAndRank(m, matchStages, divShtr, divNosc, divStgs, -1, null, div, divs);
            java.util.Collections.sort(divShtr, ResultsHtml.rankingOrder);
            writeSteelChallengeStandings(h, div, m, divShtr, divNosc);
        }

        h.writeEndArray();
        h.writeEndObject();

        for (int i = 0; i < matchStages.size(); i++) {
            Stage curStage = matchStages.get(i);
            String stageName = "Stage " + (i+1);
            if (!stageName.equals(curStage.name)) {
                stageName = stageName + " " + curStage.name;
            }

            // Unlike the division groups, the "Overall" group is written even when the stage map
            // is empty, in which case it holds an empty array.
            HashMap<String, ResultsHtml.StageCompetitorScore> stageData = stgs.get(i);
            ArrayList<ResultsHtml.StageCompetitorScore> stageScores = new ArrayList<>(stageData.values());
            java.util.Collections.sort(stageScores, ResultsHtml.stageRankingOrder);
            h.writeStartObject();
            h.writeStringField("stageUUID", curStage.key);
            h.writeArrayFieldStart(stageName);
            writeSteelChallengeStageResults(h, "Overall", m, stageScores);

            // sortAndRank is rerun for each division on each stage with new output lists, and only
            // the map at stage index i is used.
            for (String div : divs) {
                divShtr = new ArrayList<>();
                divNosc = new ArrayList<>();
                divStgs = new ArrayList<HashMap<String, ResultsHtml.StageCompetitorScore>>();

                for (int j = 0; j < matchStages.size(); j++) {
                    divStgs.add(new HashMap<String, ResultsHtml.StageCompetitorScore>());
                }

                ResultsHtml.sortAndRank(m, matchStages, divShtr, divNosc, divStgs, -1, null, div, divs);
                HashMap<String, ResultsHtml.StageCompetitorScore> divisionScores = divStgs.get(i);
                // A division with no scores on this stage gets no group in the stage array.
                if (!divisionScores.isEmpty()) {
                    ArrayList<ResultsHtml.StageCompetitorScore> disScores = new ArrayList<>(divisionScores.values());
                    java.util.Collections.sort(disScores, ResultsHtml.stageRankingOrder);
                    writeSteelChallengeStageResults(h, div, m, disScores);
                }
            }

            h.writeEndArray();
            h.writeEndObject();
        }

        h.writeEndArray();
        h.flush();
    }

    /**
     * Uses the ResultsReport ranking like the IDPA report, but writes match groups with
     * writeTimePlusPointsStandings and stage groups with writeIdpaStageStandings. When reached
     * through writeByFormat, the match type is Time_Plus, so those stage rows carry no pointsDown
     * field.
     */
    public static void writeTimePlusReport(Match m, JsonGenerator h) throws IOException
    {
        ArrayList<ResultsReport.Score> shtr = new ArrayList<>();
        ArrayList<ResultsReport.Score> nosc = new ArrayList<>();
        ArrayList<HashMap<String, ResultsReport.Score>> stgs = new ArrayList<>();
        LinkedHashSet<String> divs = m.getNames(false);
        ArrayList<Stage> matchStages = m.getStages();
        for (int i = 0; i < matchStages.size(); i++) {
            stgs.add(new HashMap<String, ResultsReport.Score>());
        }

        ResultsReport.rankAndPercent(m, shtr, nosc, stgs, matchStages, -1, ReportWriter.allNames, null, ReportWriter.allNames, null);
        java.util.Collections.sort(shtr, ResultsReport.CLASS_ORDER);

        h.writeStartArray();
        h.writeStartObject();
        h.writeArrayFieldStart("Match");
        writeTimePlusPointsStandings(h, "Overall", m, shtr, nosc);

        ArrayList<ResultsReport.Score> divShtr;
        ArrayList<ResultsReport.Score> divNosc;
        ArrayList<HashMap<String, ResultsReport.Score>> divStgs;

        // Fresh lists and stage maps for every division, so each rankAndPercent call starts with
        // empty outputs.
        for (String div : divs) {
            divShtr = new ArrayList<>();
            divNosc = new ArrayList<>();
            divStgs = new ArrayList<HashMap<String, ResultsReport.Score>>();

            for (int i = 0; i < matchStages.size(); i++) {
                divStgs.add(new HashMap<String, ResultsReport.Score>());
            }

            ResultsReport.rankAndPercent(m, divShtr, divNosc, divStgs, matchStages, -1, null, div, divs, null);
            java.util.Collections.sort(divShtr, ResultsReport.CLASS_ORDER);
            writeTimePlusPointsStandings(h, div, m, divShtr, divNosc);
        }

        h.writeEndArray();
        h.writeEndObject();

        for (int i = 0; i < matchStages.size(); i++) {
            Stage curStage = matchStages.get(i);
            String stageName = "Stage " + (i+1);
            if (!stageName.equals(curStage.name)) {
                stageName = stageName + " " + curStage.name;
            }

            // The "Overall" stage group is always written; with no scores on the stage it contains
            // an empty array.
            HashMap<String, ResultsReport.Score> stageData = stgs.get(i);
            ArrayList<ResultsReport.Score> stageScores = new ArrayList<>(stageData.values());
            java.util.Collections.sort(stageScores, ResultsReport.CLASS_ORDER);
            h.writeStartObject();
            h.writeStringField("stageUUID", curStage.key);
            h.writeArrayFieldStart(stageName);
            writeIdpaStageStandings(h, "Overall", m, stageScores);

            // Every division is reranked over the whole match for each stage, and only its map at
            // index i is written, skipping divisions with none.
            for (String div : divs) {
                divShtr = new ArrayList<>();
                divNosc = new ArrayList<>();
                divStgs = new ArrayList<HashMap<String, ResultsReport.Score>>();

                for (int j = 0; j < matchStages.size(); j++) {
                    divStgs.add(new HashMap<String, ResultsReport.Score>());
                }

                ResultsReport.rankAndPercent(m, divShtr, divNosc, divStgs, matchStages, -1, null, div, divs, null);
                HashMap<String, ResultsReport.Score> divisionScores = divStgs.get(i);
                if (!divisionScores.isEmpty()) {
                    ArrayList<ResultsReport.Score> disScores = new ArrayList<>(divisionScores.values());
                    java.util.Collections.sort(disScores, ResultsReport.CLASS_ORDER);
                    writeIdpaStageStandings(h, div, m, disScores);
                }
            }

            h.writeEndArray();
            h.writeEndObject();
        }

        h.writeEndArray();
        h.flush();
    }

    /**
     * Builds rows through ReportWriter.buildRows instead of a ranking pass. sDat receives scored
     * rows and uDat unscored rows, each keyed by "Combined" and by division name. The match
     * section passes -1 where the stage loop passes the stage index i.
     */
    public static void writeTimePlusPointsReport(Match m, JsonGenerator h) throws IOException
    {
        // Possible points are read once and shared by every standings group in the match section.
        int possible = m.getPossiblePoints();
        LinkedHashSet<String> divs = m.getNames(false);

        LinkedHashMap<String, ArrayList<ReportWriter.ScoreRow>> sDat = new LinkedHashMap<String, ArrayList<ReportWriter.ScoreRow>>();
        LinkedHashMap<String, ArrayList<ReportWriter.ScoreRow>> uDat = new LinkedHashMap<String, ArrayList<ReportWriter.ScoreRow>>();
        LinkedHashMap<String, LinkedHashMap<Integer, ArrayList<ReportWriter.ScoreRow>>> snDat = new LinkedHashMap<String, LinkedHashMap<Integer, ArrayList<ReportWriter.ScoreRow>>>();
        ReportWriter.buildRows(m, sDat, uDat, snDat, -1, ReportWriter.allNames, null, false, null);

        ArrayList<ReportWriter.ScoreRow> alldat;
        ArrayList<ReportWriter.ScoreRow> unscored;
        // Cache of completed stage counts keyed by shooter key. It is shared by the "Overall"
        // group and all division groups, so getCompletedStageCount runs at most once per shooter
        // across the match section.
        HashMap<String, Integer> shtrComplete = new HashMap<String, Integer>();

        h.writeStartArray();
        h.writeStartObject();
        h.writeArrayFieldStart("Match");
        // "Combined" rows form the "Overall" group. Both lookups must return non-null lists,
        // because writeTimePlusStandings calls size() on them without a check.
        alldat = sDat.get("Combined");
        unscored = uDat.get("Combined");
        writeTimePlusStandings(h, "Overall", m, shtrComplete, possible, alldat, unscored);

        // buildRows must have stored an entry for every name in divs; a missing division makes
        // sDat.get return null and the writer then throws NullPointerException.
        for (String div : divs) {
            alldat = sDat.get(div);
            unscored = uDat.get(div);
            writeTimePlusStandings(h, div, m, shtrComplete, possible, alldat, unscored);
        }

        h.writeEndArray();        // </Match>
        h.writeEndObject();

        ArrayList<Stage> stgs = m.getStages();
        for(int i = 0; i < stgs.size(); i++) {
            Stage s = stgs.get(i);
            String stageName = "Stage " + (i+1);
            if(!stageName.equals(s.name)) stageName = stageName + " " + s.name;

            // New sDat and uDat maps for each stage ensure the lookups below read only this
            // stage's rows, not leftovers from the match pass or an earlier stage; snDat is passed
            // on unchanged.
            sDat = new LinkedHashMap<String, ArrayList<ReportWriter.ScoreRow>>();
            uDat = new LinkedHashMap<String, ArrayList<ReportWriter.ScoreRow>>();
            ReportWriter.buildRows(m, sDat, uDat, snDat, i, ReportWriter.allNames, null, false, null);

            h.writeStartObject();             // <Stage>
            h.writeStringField("stageUUID", s.key);
            h.writeArrayFieldStart(stageName);

            alldat = sDat.get("Combined");
            unscored = uDat.get("Combined");
            // Stage groups pass the Stage itself so the writer can pull each shooter's scorecard
            // from s.scorecards.
            writeTimePlusStageResults(h, "Overall", m, s, alldat, unscored);

            for (String div : divs) {
                alldat = sDat.get(div);
                unscored = uDat.get(div);
                writeTimePlusStageResults(h, div, m, s, alldat, unscored);
            }

            h.writeEndArray();             // </Stage>
            h.writeEndObject();
        }

        h.writeEndArray();
        h.flush();
    }

    /**
     * Follows the same flow as writeTimePlusPointsReport for the match section, including
     * writeTimePlusStandings and the shared completed-stage cache. Only the stage groups differ,
     * as they are written by writeUspsaStageResults with hit factor and packed shot data.
     */
    public static void writeUspsaPistolReport(Match m, JsonGenerator h) throws IOException
    {
        int possible = m.getPossiblePoints();
        LinkedHashSet<String> divs = m.getNames(false);

        LinkedHashMap<String, ArrayList<ReportWriter.ScoreRow>> sDat = new LinkedHashMap<String, ArrayList<ReportWriter.ScoreRow>>();
        LinkedHashMap<String, ArrayList<ReportWriter.ScoreRow>> uDat = new LinkedHashMap<String, ArrayList<ReportWriter.ScoreRow>>();
        LinkedHashMap<String, LinkedHashMap<Integer, ArrayList<ReportWriter.ScoreRow>>> snDat = new LinkedHashMap<String, LinkedHashMap<Integer, ArrayList<ReportWriter.ScoreRow>>>();
        ReportWriter.buildRows(m, sDat, uDat, snDat, -1, ReportWriter.allNames, null, false, null);

        ArrayList<ReportWriter.ScoreRow> alldat;
        ArrayList<ReportWriter.ScoreRow> unscored;
        HashMap<String, Integer> shtrComplete = new HashMap<String, Integer>();

        h.writeStartArray();
        h.writeStartObject();
        h.writeArrayFieldStart("Match");
        // The "Overall" group comes from the "Combined" rows; as in the other buildRows report,
        // these lists must be non-null.
        alldat = sDat.get("Combined");
        unscored = uDat.get("Combined");
        writeTimePlusStandings(h, "Overall", m, shtrComplete, possible, alldat, unscored);

        for (String div : divs) {
            alldat = sDat.get(div);
            unscored = uDat.get(div);
            writeTimePlusStandings(h, div, m, shtrComplete, possible, alldat, unscored);
        }

        h.writeEndArray();        // </Match>
        h.writeEndObject();

        ArrayList<Stage> stgs = m.getStages();
        for(int i = 0; i < stgs.size(); i++) {
            Stage s = stgs.get(i);
            String stageName = "Stage " + (i+1);
            if(!stageName.equals(s.name)) stageName = stageName + " " + s.name;

            // Per-stage maps are rebuilt so the stage index i passed to buildRows alone determines
            // the rows written below.
            sDat = new LinkedHashMap<String, ArrayList<ReportWriter.ScoreRow>>();
            uDat = new LinkedHashMap<String, ArrayList<ReportWriter.ScoreRow>>();
            ReportWriter.buildRows(m, sDat, uDat, snDat, i, ReportWriter.allNames, null, false, null);

            h.writeStartObject();             // <Stage>
            h.writeStringField("stageUUID", s.key);
            h.writeArrayFieldStart(stageName);

            alldat = sDat.get("Combined");
            unscored = uDat.get("Combined");
            writeUspsaStageResults(h, "Overall", m, s, alldat, unscored);

            for (String div : divs) {
                alldat = sDat.get(div);
                unscored = uDat.get(div);
                writeUspsaStageResults(h, div, m, s, alldat, unscored);
            }

            h.writeEndArray();             // </Stage>
            h.writeEndObject();
        }

        h.writeEndArray();
        h.flush();
    }

    /**
     * Writes a "catagories" array of the shooter's category names in the set's iteration order,
     * and must be called while a shooter object is open. The field is left out when the match has
     * no categories or the shooter's set is null, while an empty set yields an empty array.
     */
    public static void writeCategories(JsonGenerator h, Match m, LinkedHashSet<String> cats) throws IOException
    {
        if(m.categories == null || cats == null) return;
        h.writeArrayFieldStart("catagories");
        Iterator<String> it = cats.iterator();
        while(it.hasNext()) {
            String cat = it.next();
            h.writeString(cat);
        }
        h.writeEndArray();      // </catagories
    }

    /**
     * Always writes the named field; a null array becomes an empty JSON array, so readers find the
     * key on every row.
     */
    public static void writeIntArray(JsonGenerator h, String name, int[] a) throws IOException
    {
        h.writeArrayFieldStart(name);
        if(a != null) {
            for(int i = 0; i < a.length; i++) {
                h.writeNumber(a[i]);
            }
        }
        h.writeEndArray();
    }

    /**
     * Writes one standings group: scored rows in list order with pscPlace 1 to n, then unscored
     * rows numbered after them. For example, with 3 scored rows the first unscored row gets
     * pscPlace 4.
     */
    public static void writeTimePlusStandings(JsonGenerator h, String name, Match m, Map<String, Integer> shtrComplete, int possible, ArrayList<ReportWriter.ScoreRow> alldat, ArrayList<ReportWriter.ScoreRow> unscored) throws IOException
    {
        h.writeStartObject();
        h.writeArrayFieldStart(name);
        for(int i = 0; i < alldat.size(); i++) {
            ReportWriter.ScoreRow s = alldat.get(i);
            Shooter cur = s.shooter;
            String shtrId = cur.getKey();
            // Completed stage counts are looked up once per shooter and stored in shtrComplete, so
            // later groups listing the same shooter reuse the cached value.
            Integer shooterCompleteStagesBoxed = shtrComplete.get(shtrId);
            int shooterCompleteStages = 0;
            if (shooterCompleteStagesBoxed == null) {
                shooterCompleteStages = m.getCompletedStageCount(shtrId);
                shtrComplete.put(shtrId, shooterCompleteStages);
            } else {
                shooterCompleteStages = shooterCompleteStagesBoxed.intValue();
            }

            h.writeStartObject();
            h.writeNumberField("possiblePoints", possible);
            h.writeStringField("shooter", shtrId);
            h.writeStringField("matchPercent", NumberFormatter.formatTwoDecimals(s.percent));
            h.writeNumberField("pscPlace", i + 1);
            h.writeNumberField("completeStages", shooterCompleteStages);

            // Percent of possible is score divided by possible, times 100; score 150 against 200
            // possible gives "75.00". Zero possible points keeps "0.00" rather than dividing by
            // zero, which in double arithmetic would give Infinity or NaN.
            String percentOfPossible = "0.00";
            if (possible != 0) {
                percentOfPossible = NumberFormatter.formatTwoDecimals(s.score / (double) possible * 100.0);
            }

            h.writeStringField("percentOfPossible", percentOfPossible);
            h.writeStringField("matchPoints", NumberFormatter.formatFourDecimals(s.score));
            h.writeEndObject();
        }

        // Unscored rows carry fixed zero values and do not consult shtrComplete, so completeStages
        // is always 0 for them.
        for (int i = 0; i < unscored.size(); i++) {
            ReportWriter.ScoreRow s = unscored.get(i);
            Shooter cur = s.shooter;

            h.writeStartObject();
            h.writeNumberField("pscPlace", i + 1+ alldat.size());
            h.writeStringField("shooter", cur.getKey());
            h.writeNumberField("possiblePoints", possible);
            h.writeStringField("matchPercent", "0.00");
            h.writeNumberField("completeStages", 0);
            h.writeStringField("percentOfPossible", "0.00");
            h.writeStringField("matchPoints", "0.0000");
            h.writeEndObject();
        }

        h.writeEndArray();
        h.writeEndObject();
    }

    /**
     * Writes one stage group with a nested stgScore object copied from each shooter's scorecard on
     * this stage. Shooters with no card in s.scorecards are skipped, but place still comes from
     * list position. For instance, if the second of three scored rows has no card, the rows
     * written carry places 1 and 3.
     */
    public static void writeTimePlusStageResults(JsonGenerator h, String name, Match m, Stage s, ArrayList<ReportWriter.ScoreRow> alldat, ArrayList<ReportWriter.ScoreRow> unscored) throws IOException
    {
        Match.MatchType mt = m.type;
        String st = m.nameFormat;

        h.writeStartObject();
        h.writeArrayFieldStart(name);
        // First handle competitors with scores
        for(int i = 0; i < alldat.size(); i++) {
            ReportWriter.ScoreRow r = alldat.get(i);
            Shooter sh = r.shooter;
            String shtrId = sh.getKey();

            StageResult sres = s.scorecards.get(shtrId);
            if (sres == null) {
                continue;
            }

            h.writeStartObject();    // <Shooter>
            h.writeNumberField("place", (i + 1));
            h.writeStringField("shooter", shtrId);
            h.writeNumberField("shooterNum", sh.sortOrder);
            h.writeStringField("shooterName", sh.buildLabel(mt, st));
            h.writeStringField("division", sh.name);

            String cls = sh.getClassification();
            if (!StringUtils.isBlank(cls)) {
                h.writeStringField("shooterClass", cls);
            }

            writeCategories(h, m, sh.categories);
            h.writeStringField("stagePercent", NumberFormatter.formatTwoDecimals(r.percent));

            h.writeObjectFieldStart("stgScore");
            h.writeStringField("udid", sres.deviceId);
            // popnpm takes hitsFourth and popns takes hitsThird, so the key order does not follow
            // the field numbering.
            h.writeNumberField("poph", sres.hitsFirst);
            h.writeNumberField("popm", sres.hitsSecond);
            h.writeNumberField("popnpm", sres.hitsFourth);
            h.writeNumberField("popns", sres.hitsThird);
            writeIntArray(h, "pens", sres.zoneHits);
            writeIntArray(h, "bons", sres.zoneMisses);
            h.writeBooleanField("dnf", sres.disqualified);
            // Writes the "str" field of per-string times as two-decimal strings.
            writeDoubleArray(h, sres.times);
            h.writeStringField("dname", sres.deviceName);
            h.writeStringField("mod", sres.uid);
            h.writeStringField("shtr", shtrId);
            // aprv is always true, and ts is always written as an empty array in this writer.
            h.writeBooleanField("aprv", true);
            h.writeArrayFieldStart("ts");
            h.writeEndArray();    // </ts>
            h.writeEndObject();                                  // </stgScore>

            // stageTimeSecs and timePlusFinalTime both come from r.time, and timePlusBonuses is
            // taken from r.hits.
            h.writeStringField("stageTimeSecs", NumberFormatter.formatTwoDecimals(r.time));
            h.writeStringField("stagePoints", NumberFormatter.formatFourDecimals(r.score));
            h.writeStringField("timePlusPenalties", NumberFormatter.formatTwoDecimals(r.penalty));
            h.writeStringField("timePlusBonuses", NumberFormatter.formatTwoDecimals(r.hits));
            h.writeStringField("timePlusFinalTime", NumberFormatter.formatTwoDecimals(r.time));

            h.writeEndObject();        // </Shooter>
        }

        // Next process any competitors with no scores (still want to list them)
        for (int i = 0; i < unscored.size(); i++) {
            // Unscored shooters are still listed only when they have a scorecard on this stage,
            // with places continuing after all scored rows.
            ReportWriter.ScoreRow r = unscored.get(i);
            Shooter sh = r.shooter;
            String shtrId = sh.getKey();

            StageResult sres = s.scorecards.get(shtrId);
            if (sres == null) {
                continue;
            }

            h.writeStartObject();    // <Shooter>
            h.writeStringField("shooter", shtrId);
            h.writeNumberField("shooterNum", sh.sortOrder);
            h.writeStringField("shooterName", sh.buildLabel(mt, st));
            h.writeStringField("division", sh.name);

            String cls = sh.getClassification();
            if (!StringUtils.isBlank(cls)) {
                h.writeStringField("shooterClass", cls);
            }

            writeCategories(h, m, sh.categories);
            h.writeNumberField("place", (i + 1+ alldat.size()));
            h.writeStringField("stagePercent", NumberFormatter.formatTwoDecimals(r.percent));

            h.writeObjectFieldStart("stgScore");
            h.writeStringField("udid", sres.deviceId);
            h.writeNumberField("poph", sres.hitsFirst);
            h.writeNumberField("popm", sres.hitsSecond);
            h.writeNumberField("popnpm", sres.hitsFourth);
            h.writeNumberField("popns", sres.hitsThird);
            writeIntArray(h, "pens", sres.zoneHits);
            writeIntArray(h, "bons", sres.zoneMisses);
            h.writeBooleanField("dnf", sres.disqualified);
            writeDoubleArray(h, sres.times);
            h.writeStringField("dname", sres.deviceName);
            h.writeStringField("mod", sres.uid);
            h.writeStringField("shtr", shtrId);
            h.writeBooleanField("aprv", true);
            h.writeArrayFieldStart("ts");
            h.writeEndArray();    // </ts>
            h.writeEndObject();                                  // </stgScore>

            h.writeStringField("stageTimeSecs", NumberFormatter.formatTwoDecimals(r.time));
            // For unscored rows, stagePoints comes from the scorecard's totalPoints instead of the
            // row's score.
            h.writeStringField("stagePoints", NumberFormatter.formatFourDecimals(sres.totalPoints));

            h.writeStringField("timePlusPenalties", NumberFormatter.formatTwoDecimals(r.penalty));
            h.writeStringField("timePlusBonuses", NumberFormatter.formatTwoDecimals(r.hits));
            h.writeStringField("timePlusFinalTime", NumberFormatter.formatTwoDecimals(r.time));

            h.writeEndObject();        // </Shooter>
        }

        h.writeEndArray();
        h.writeEndObject();
    }

    /**
     * Writes one IDPA standings group: ranked rows first, then shooters with no score placed after
     * all ranked rows. pointsDown for ranked rows is read from the match per shooter key.
     */
    public static void writeIdpaStandings(JsonGenerator h, String name, Match m, ArrayList<ResultsReport.Score> shtr, ArrayList<ResultsReport.Score> nosc) throws IOException
        {
            h.writeStartObject();
            h.writeArrayFieldStart(name);
            for (int i = 0; i < shtr.size(); i++) {
                ResultsReport.Score s = shtr.get(i);
                Shooter cur = s.shooter;
                String shtrId = cur.getKey();

                h.writeStartObject();
                h.writeStringField("shooter", shtrId);
                h.writeStringField("division", cur.name);
                String cls = cur.getClassification();
                if (!StringUtils.isBlank(cls)) {
                    h.writeStringField("class", cls);
                }

                // Invalid rows get pscPlace 0 and no "final" field but still take a list position,
                // so the next valid row's place skips a number. For example, valid, invalid, valid
                // gives places 1, 0, 3.
                if (s.valid) {
                    h.writeStringField("final", NumberFormatter.formatTwoDecimals(s.time));
                    h.writeNumberField("pscPlace", (i+1));

                }
                else {
                    h.writeNumberField("pscPlace", 0);
                }

                h.writeNumberField("pointsDown", m.getPointsDown(shtrId));
                h.writeEndObject();
            }

            // No-score rows are numbered after shtr.size(), which counts invalid rows too, and
            // they get final "0.00" and pointsDown 0.
            for (int i = 0; i < nosc.size(); i++) {
                ResultsReport.Score s = nosc.get(i);
                Shooter cur = s.shooter;

                h.writeStartObject();
                h.writeNumberField("pscPlace", (i+1+shtr.size()));
                h.writeStringField("shooter", cur.getKey());
                h.writeStringField("division", cur.name);
                String cls = cur.getClassification();
                if (!StringUtils.isBlank(cls)) {
                    h.writeStringField("class", cls);
                }

                h.writeStringField("final", "0.00");
                h.writeNumberField("pointsDown", 0);
                h.writeEndObject();
            }

            h.writeEndArray();
            h.writeEndObject();
        }

        /**
         * Writes one Steel Challenge standings group. Every ranked row gets its list position as
         * pscPlace and its time as "final", and unranked rows follow with "0.00".
         */
        public static void writeSteelChallengeStandings(JsonGenerator h, String name, Match m, ArrayList<ResultsHtml.CompetitorScore> shtr, ArrayList<ResultsHtml.CompetitorScore> nosc) throws IOException
        {
            h.writeStartObject();
            h.writeArrayFieldStart(name);

            for (int i = 0; i < shtr.size(); i++) {
                ResultsHtml.CompetitorScore s = shtr.get(i);
                Shooter cur = s.competitor;

                h.writeStartObject();
                h.writeNumberField("pscPlace", (i+1));
                h.writeStringField("shooter", cur.getKey());
                h.writeStringField("division", cur.name);
                String cls = cur.getClassification();
                if (!StringUtils.isBlank(cls)) {
                    h.writeStringField("class", cls);
                }

                h.writeStringField("final", NumberFormatter.formatTwoDecimals(s.time));
                h.writeEndObject();
            }

            for (int i = 0; i < nosc.size(); i++) {
                ResultsHtml.CompetitorScore s = nosc.get(i);
                Shooter cur = s.competitor;

                h.writeStartObject();
                h.writeNumberField("pscPlace", (i+1+shtr.size()));
                h.writeStringField("shooter", cur.getKey());
                h.writeStringField("division", cur.name);
                String cls = cur.getClassification();
                if (!StringUtils.isBlank(cls)) {
                    h.writeStringField("class", cls);
                }

                h.writeStringField("final", "0.00");
                h.writeEndObject();
            }

            h.writeEndArray();
            h.writeEndObject();
        }

/**
 * Has the same layout as the Steel Challenge standings but on ResultsReport.Score rows. There is
 * no validity check, so every ranked row gets its list position and s.time as final.
 */
public static void writeTimePlusPointsStandings(JsonGenerator h, String name, Match m, ArrayList<ResultsReport.Score> shtr, ArrayList<ResultsReport.Score> nosc) throws IOException
    {
        h.writeStartObject();
        h.writeArrayFieldStart(name);
        for (int i = 0; i < shtr.size(); i++) {
            ResultsReport.Score s = shtr.get(i);
            Shooter cur = s.shooter;
            String shtrId = cur.getKey();

            h.writeStartObject();
            h.writeNumberField("pscPlace", (i+1));
            h.writeStringField("shooter", shtrId);
            h.writeStringField("division", cur.name);
            String cls = cur.getClassification();
            if (!StringUtils.isBlank(cls)) {
                h.writeStringField("class", cls);
            }
            h.writeStringField("final", NumberFormatter.formatTwoDecimals(s.time));
            h.writeEndObject();
        }

        for (int i = 0; i < nosc.size(); i++) {
            ResultsReport.Score s = nosc.get(i);
            Shooter cur = s.shooter;

            h.writeStartObject();
            h.writeNumberField("pscPlace", (i+1+shtr.size()));
            h.writeStringField("shooter", cur.getKey());
            h.writeStringField("division", cur.name);
            String cls = cur.getClassification();
            if (!StringUtils.isBlank(cls)) {
                h.writeStringField("class", cls);
            }

            h.writeStringField("final", "0.00");
            h.writeEndObject();
        }

        h.writeEndArray();
        h.writeEndObject();
    }

    /**
     * Writes one USPSA stage group and, like the Time Plus stage writer, skips shooters without a
     * card while keeping list-position places. The differences are that stage time comes from the
     * scorecard's timeValue, hit factor and raw points and penalties are added, and shot data goes
     * to "ts" through writeLongArray.
     */
    public static void writeUspsaStageResults(JsonGenerator h, String name, Match m, Stage s, ArrayList<ReportWriter.ScoreRow> alldat, ArrayList<ReportWriter.ScoreRow> unscored) throws IOException
        {
            Match.MatchType mt = m.type;
            String st = m.nameFormat;

            h.writeStartObject();
            h.writeArrayFieldStart(name);
            // First handle competitors with scores
            for(int i = 0; i < alldat.size(); i++) {
                ReportWriter.ScoreRow r = alldat.get(i);
                Shooter sh = r.shooter;
                String shtrId = sh.getKey();

                StageResult sres = s.scorecards.get(shtrId);
                if (sres == null) {
                    continue;
                }

                h.writeStartObject();    // <Shooter>
                 h.writeNumberField("place", (i + 1));
                h.writeStringField("shooter", shtrId);
                h.writeNumberField("shooterNum", sh.sortOrder);
                h.writeStringField("shooterName", sh.buildLabel(mt, st));
                h.writeStringField("division", sh.name);

                String cls = sh.getClassification();
                if (!StringUtils.isBlank(cls)) {
                    h.writeStringField("shooterClass", cls);
                }

                writeCategories(h, m, sh.categories);
                h.writeStringField("stagePercent", NumberFormatter.formatTwoDecimals(r.percent));

                h.writeObjectFieldStart("stgScore");
                // In the scored branch, udid and dname are left out when blank; the unscored
                // branch below writes them unconditionally.
                if (!StringUtils.isBlank(sres.deviceId)) {
                    h.writeStringField("udid", sres.deviceId);
                }

                h.writeNumberField("poph", sres.hitsFirst);
                h.writeNumberField("popm", sres.hitsSecond);
                h.writeNumberField("popnpm", sres.hitsFourth);
                h.writeNumberField("popns", sres.hitsThird);
                writeIntArray(h, "pens", sres.zoneHits);
                writeIntArray(h, "bons", sres.zoneMisses);

                h.writeBooleanField("dnf", sres.disqualified);
                writeDoubleArray(h, sres.times);

                if (!StringUtils.isBlank(sres.deviceName)) {
                    h.writeStringField("dname", sres.deviceName);
                }

                h.writeStringField("mod", sres.uid);
                h.writeStringField("shtr", shtrId);
                h.writeBooleanField("aprv", true);
                // When packedShots is null, no "ts" key is written at all, unlike the int arrays,
                // which always appear.
                writeLongArray(h, sres.packedShots);
                h.writeEndObject();        // </stage-score>

                // Stage time is read from the scorecard, not from the row, while points and hit
                // factor come from the row.
                h.writeStringField("stageTimeSecs",NumberFormatter.formatTwoDecimals(sres.timeValue));
                h.writeStringField("stagePoints", NumberFormatter.formatFourDecimals(r.score));
                h.writeStringField("hitFactor", NumberFormatter.formatFourDecimals(r.hitFactor));

                // points and penalties are written as JSON numbers, while the time, points and
                // hit-factor fields above are formatted strings.
                h.writeNumberField("points", sres.totalPoints);
                h.writeNumberField("penalties", sres.procedurals);
                h.writeEndObject();        // </Shooter>
            }

            // Next process any competitors with no scores (still want to list
            // them)
            for (int i = 0; i < unscored.size(); i++) {
                // Unscored shooters are listed only when they have a card on this stage, with
                // places continuing after alldat.size().
                ReportWriter.ScoreRow r = unscored.get(i);
                Shooter sh = r.shooter;
                String shtrId = sh.getKey();

                StageResult sres = s.scorecards.get(shtrId);
                if (sres == null) {
                    continue;
                }

                h.writeStartObject();    // <Shooter>
                 h.writeStringField("shooter", shtrId);
                h.writeNumberField("shooterNum", sh.sortOrder);
                h.writeStringField("shooterName", sh.buildLabel(mt, st));
                h.writeStringField("division", sh.name);

                String cls = sh.getClassification();
                if (!StringUtils.isBlank(cls)) {
                    h.writeStringField("shooterClass", cls);
                }

                writeCategories(h, m, sh.categories);
                h.writeNumberField("place", (i + 1+ alldat.size()));
                h.writeStringField("stagePercent", NumberFormatter.formatTwoDecimals(r.percent));

                h.writeObjectFieldStart("stgScore");
                h.writeStringField("udid", sres.deviceId);
                h.writeNumberField("poph", sres.hitsFirst);
                h.writeNumberField("popm", sres.hitsSecond);
                h.writeNumberField("popnpm", sres.hitsFourth);
                h.writeNumberField("popns", sres.hitsThird);
                writeIntArray(h, "pens", sres.zoneHits);
                writeIntArray(h, "bons", sres.zoneMisses);

                h.writeBooleanField("dnf", sres.disqualified);
                writeDoubleArray(h, sres.times);

                h.writeStringField("dname", sres.deviceName);
                h.writeStringField("mod", sres.uid);
                h.writeStringField("shtr", shtrId);
                h.writeBooleanField("aprv", true);
                writeLongArray(h, sres.packedShots);
                h.writeEndObject();                                      // </stage-score>

                h.writeStringField("stageTimeSecs",NumberFormatter.formatTwoDecimals(sres.timeValue));
                h.writeStringField("stagePoints", NumberFormatter.formatFourDecimals(r.score));
                h.writeStringField("hitFactor", NumberFormatter.formatFourDecimals(r.hitFactor));

                h.writeNumberField("points", sres.totalPoints);
                h.writeNumberField("penalties", sres.procedurals);
                h.writeEndObject();                // </Shooter>
            }

            h.writeEndArray();
            h.writeEndObject();
        }

        /**
         * Writes one Steel Challenge stage group with every row in list order and none skipped.
         * Disqualified shooters keep their list position as stage_rank but get zeroed time,
         * penalty and bonus strings.
         */
        public static void writeSteelChallengeStageResults(JsonGenerator h, String name, Match m, ArrayList<ResultsHtml.StageCompetitorScore> alldat) throws IOException
        {

            h.writeStartObject();
            h.writeArrayFieldStart(name);

            for(int i = 0; i < alldat.size(); i++) {
                ResultsHtml.StageCompetitorScore r = alldat.get(i);
                Shooter sh = r.competitor;
                String cls = sh.getClassification();

                if (!sh.disqualifiedFlag) {

                    h.writeStartObject();
                    h.writeNumberField("stage_rank", (i + 1));
                    h.writeStringField("shooter", sh.getKey());
                    h.writeStringField("division", sh.name);

                    if (!StringUtils.isBlank(cls)) {
                        h.writeStringField("class", cls);
                    }

                    h.writeStringField("stage_final", NumberFormatter.formatTwoDecimals(r.time));
                    // The "penalties" field receives r.totalPoints() and the "bonuses" field
                    // receives r.totalTime().
                    h.writeStringField("penalties", NumberFormatter.formatTwoDecimals(r.totalPoints()));
                    h.writeStringField("bonuses", NumberFormatter.formatTwoDecimals(r.totalTime()));
                    // stage_score, stage_classrank, stage_divrank and stage_points are written as
                    // fixed empty or zero values in both branches.
                    h.writeStringField("stage_score", "");
                    h.writeNumberField("stage_classrank", 0);
                    h.writeNumberField("stage_divrank", 0);
                    h.writeNumberField("stage_points", 0);
                    h.writeEndObject();
                }
                else {
                    h.writeStartObject();
                    h.writeNumberField("stage_rank", (i + 1));
                    h.writeStringField("shooter", sh.getKey());
                    h.writeStringField("division", sh.name);

                    if (!StringUtils.isBlank(cls)) {
                        h.writeStringField("class", cls);
                    }

                    h.writeStringField("stage_final", "0.00");
                    h.writeStringField("penalties", "0.00");
                    h.writeStringField("bonuses", "0.00");
                    h.writeStringField("stage_score", "");
                    h.writeNumberField("stage_classrank", 0);
                    h.writeNumberField("stage_divrank", 0);
                    h.writeNumberField("stage_points", 0);
                    h.writeEndObject();
                }
            }

            h.writeEndArray();
            h.writeEndObject();
        }

    /**
     * Writes one stage group of ResultsReport rows in list order, with zeroed values for
     * disqualified shooters. It is shared by the IDPA and Time Plus reports.
     */
    public static void writeIdpaStageStandings(JsonGenerator h, String name, Match m, ArrayList<ResultsReport.Score> alldat) throws IOException
    {
         // pointsDown is written only for IDPA matches. When writeTimePlusReport uses this writer
         // for a Time_Plus match, the field is absent.
         boolean usePointsDown = m.type == Match.MatchType.IDPA;

         h.writeStartObject();
         h.writeArrayFieldStart(name);

         for(int i = 0; i < alldat.size(); i++) {
             ResultsReport.Score r = alldat.get(i);
             Shooter sh = r.shooter;
             String cls = sh.getClassification();

            if (!sh.disqualifiedFlag) {
                h.writeStartObject();
                h.writeNumberField("stage_rank", (i + 1));
                h.writeStringField("shooter", sh.getKey());
                h.writeStringField("division", sh.name);

                if (!StringUtils.isBlank(cls)) {
                    h.writeStringField("class", cls);
                }

                h.writeStringField("stage_final", NumberFormatter.formatTwoDecimals(r.time));

                // Penalties and bonuses appear only when positive, so a zero or negative value
                // leaves the key out of the row.
                if (r.penalty > 0) {
                    h.writeStringField("penalties", NumberFormatter.formatTwoDecimals(r.penalty));
                }

                if (r.bonus > 0) {
                    h.writeStringField("bonuses", NumberFormatter.formatTwoDecimals(r.bonus));
                }

                h.writeStringField("stage_score", "");
                h.writeNumberField("stage_classrank", 0);
                h.writeNumberField("stage_divrank", 0);
                h.writeNumberField("stage_points", 0);

                if (usePointsDown) {
                     // pointsDown takes its value from r.procedurals on the stage score.
                     h.writeNumberField("pointsDown", r.procedurals);
                 }

                h.writeEndObject();
            }
            else {
                // Disqualified rows keep their list position as stage_rank, get stage_final "0.00"
                // and have no penalties or bonuses keys.
                h.writeStartObject();
                h.writeNumberField("stage_rank", (i + 1));
                h.writeStringField("shooter", sh.getKey());
                h.writeStringField("division", sh.name);

                if (!StringUtils.isBlank(cls)) {
                    h.writeStringField("class", cls);
                }

                h.writeStringField("stage_final", "0.00");
                h.writeStringField("stage_score", "");
                h.writeNumberField("stage_classrank", 0);
                h.writeNumberField("stage_divrank", 0);
                h.writeNumberField("stage_points", 0);

                if (usePointsDown) {
                    h.writeNumberField("pointsDown", r.procedurals);
                }

                h.writeEndObject();
            }
        }

        h.writeEndArray();
        h.writeEndObject();
    }

    /**
     * Always writes a field named "str", with each time as a two-decimal string; a null array
     * gives an empty JSON array.
     */
    public static void writeDoubleArray(JsonGenerator h, double[] a) throws IOException
    {
        h.writeArrayFieldStart("str");
        if(a != null) {
            for(int i = 0; i < a.length; i++) {
                h.writeString(NumberFormatter.formatTwoDecimals(a[i]));
            }
        }
        h.writeEndArray();
    }

    /**
     * Returns without writing anything when the array is null, so the "ts" key appears only when
     * shot data exists; the values are written as raw JSON numbers.
     */
    public static void writeLongArray(JsonGenerator h, long[] a) throws IOException
    {
        if(a == null) return;
        h.writeArrayFieldStart("ts");
        for(int i = 0; i < a.length; i++) {
            h.writeNumber(a[i]);
        }
        h.writeEndArray();
    }
}
