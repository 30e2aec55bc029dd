/*
 * Builds the score-review section for a time-plus stage result, writing every row to both a table
 * layout and a plain-text builder via ScoresReviewActivity helpers. After the title row,
 * disqualification, a missing result or a disqualified result ends the section early. So does any
 * addResultRows call that returns something other than -1. Otherwise it totals penalties and
 * bonuses from the stage's filtered scoring items and adds IDPA points down. It then prints raw
 * time, an ICORE or UPL breakdown, penalty and bonus details, total time, result nodes and a
 * classifier row. The local row counter is threaded through the table helpers so each row gets the
 * next index.
 */
package com.alvatec.ixvolia;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import app.base.ScoresReviewActivity;
import app.model.Division;
import app.model.Match;
import app.model.PackedScoreBits;
import app.model.ClassifierCatalog;
import app.model.ScoringItem;
import app.model.Shooter;
import app.model.Stage;
import app.model.StageResult;
import app.model.StageScore;
import app.util.ArrayUtils;
import app.util.NumberFormatter;
import app.util.StringUtils;
import report.ResultBuilder;

public class ActivityReviewResultsTimePlus extends ScoresReviewActivity
{
    @Override
    public void fillResultSection(StringBuilder textBuilder, LinearLayout resultsLayout, Match activeMatch, Shooter currentShooter, Stage activeStage, StageResult stageResult, boolean isCurrentResult, boolean showZeros, Map<String,Double> classifierMap, View.OnClickListener clickListener)
    {
        String result;
        if (stageResult == null)
            result = getString(R.string.scores_review_no_scores);
        else
            result = StringUtils.reformatTimestamp(stageResult.uid);

        if (isCurrentResult)
            result = result + getString(R.string.scores_review_current);

        addSectionRow(textBuilder, resultsLayout, result, clickListener);
        addDivider(textBuilder, resultsLayout);

        // Unlike a shooter-only check, a stage-level sdq on the current result also leads to the
        // disqualification rows.
        if ((isCurrentResult) && ((currentShooter.disqualifiedFlag) || ((stageResult != null) && (stageResult.sdq))))
        {
            int startIndex = 0;
            ArrayList<app.model.ErrorNote> list = stageResult != null && stageResult.sdq ? activeMatch.warnNotes : activeMatch.errorNotes;
            addDisqualifiedRows(textBuilder, resultsLayout, currentShooter, showZeros, activeStage, stageResult, list, startIndex);
            addScoreHeader(resultsLayout, stageResult);
            return;
        }

        if (stageResult == null)
        {
            addScoreHeader(resultsLayout, stageResult);
            return;
        }

        if (stageResult.disqualified)
        {
            int startIndex = 0;
            addDnfRows(textBuilder, resultsLayout, stageResult, showZeros, activeMatch.scoreNotes, startIndex);
            addScoreHeader(resultsLayout, stageResult);
            return;
        }

        // Only a return of -1 lets the detailed breakdown follow; any other value ends the section
        // with just the header.
        int rowIndex = addResultRows(resultsLayout, activeMatch, currentShooter, activeStage, stageResult, showZeros, isCurrentResult, textBuilder, 0);

        if (rowIndex != -1)
        {
            addScoreHeader(resultsLayout, stageResult);
            return;
        }

        // Both maps are keyed by zone index into zoneMisses and zoneHits, and their iteration
        // order is the order in which the detail rows appear further down.
        LinkedHashMap<Integer, ScoringItem> alternateHits = activeStage.scoreType.filterAlternates(activeMatch.bonuses, activeStage.dnfTargets);
        LinkedHashMap<Integer, ScoringItem> penalties = activeStage.scoreType.filterPenalties(activeMatch.penalties, activeStage.excludedTargets);

        // The bonus total sums points times count for each alternate whose index fits the array
        // and whose count is positive; e.g. items worth 1.0 and 2.0 with counts 3 and 0 give 3.0.
        double totalBonus = 0.0D;
        if (stageResult.zoneMisses != null)
        {
            for (Map.Entry<Integer, ScoringItem> ent : alternateHits.entrySet())
            {
                int value = ent.getKey().intValue();
                if ((value < stageResult.zoneMisses.length) &&
                        (stageResult.zoneMisses[value] > 0))
                {
                    totalBonus += ent.getValue().points * stageResult.zoneMisses[value];
                }

            }

        }

        // Penalties are summed the same way from zoneHits; an index beyond the array is skipped
        // rather than failing.
        double totalPenalties = 0.0D;
        if (stageResult.zoneHits != null)
        {
            for (Map.Entry<Integer, ScoringItem> ent : penalties.entrySet())
            {
                int value = ent.getKey().intValue();
                if ((value < stageResult.zoneHits.length) &&
                        (stageResult.zoneHits[value] > 0))
                {
                    totalPenalties += ent.getValue().points * stageResult.zoneHits[value];
                }

            }

        }

        // For IDPA, points down are added to the penalty total: positive shot codes are summed
        // over at most shotCount entries, plus position minus hitsFirst times the target count.
        int pointsDown = 0;
        if (activeMatch.type == Match.MatchType.IDPA)
        {
            int missedPoints = 0;
            if (stageResult.shotCodes != null)
            {
                int shotCount = activeStage.shotCount;

                for (int j = 0; (j < shotCount) && (j < stageResult.shotCodes.length); j++)
                {
                    int code = stageResult.shotCodes[j];
                    if (code > 0)
                    {
                        missedPoints += code;
                    }
                }
            }

            // Example: codes {1, 0, 3} give 4; with position 10, hitsFirst 8 and a target count of
            // 2 that is 4 + 2 * 2 = 8 points down, and 8 times idpaPointsDown is added to
            // totalPenalties.
            pointsDown = missedPoints + (activeStage.position - stageResult.hitsFirst) * activeMatch.getTargetCount();
            totalPenalties += pointsDown * activeMatch.idpaPointsDown;
        }

        addDivider(textBuilder, resultsLayout);
        // Raw time is the plain sum of times and takes table row 0, so the breakdown rows start at
        // 1.
        addTableTimeRow(textBuilder, (TableLayout)resultsLayout, getString(R.string.scores_review_raw_time), "", NumberFormatter.formatTwoDecimals(ArrayUtils.sum(stageResult.times)), 0);
        textBuilder.append("\n");

        int row = 1;
        Stage.ScoreType scoreType = activeStage.scoreType;
        // In the ICORE branch, the counters start from the result's own hit fields, with mCount
        // set to position minus hitsFirst. The per-target packed counts are then added on top.
        if (activeMatch.type == Match.MatchType.ICORE)
        {
            int aCount = stageResult.hitsFirst;
            int mCount = activeStage.position - aCount;
            int jCount = stageResult.hitsThird;
            int npmCount = stageResult.hitsFourth;
            int xCount = 0;
            int bCount = 0;
            int cCount = 0;
            double pts = 0.0D;
            int npmVal = 0;
            int npsVal = 0;

            // Add up the packed per-target counts, skipping flagged targets
            if (stageResult.packedShots != null)
            {
                // Only targets whose scored flag is false are counted, and the loop stops at the
                // shorter of packedShots and targets. npmVal or npsVal becomes 1 once any counted
                // target has a positive totalValue or positive penalties.
                for (int j = 0; (j < stageResult.packedShots.length) && (j < activeStage.targets.size()); j++)
                {
                    StageScore ss = activeStage.targets.get(j);

                    if (!ss.scored)
                    {
                        long val = stageResult.packedShots[j];

                        npmVal |= ss.totalValue > 0.0D ? 1 : 0;
                        npsVal |= ss.penalties > 0 ? 1 : 0;
                        xCount += PackedScoreBits.getSlot4(val);
                        // The X amount weights each target's slot-4 count by that target's own
                        // totalValue, so targets can contribute different amounts; it is printed
                        // negated.
                        pts += PackedScoreBits.getSlot4(val) * ss.totalValue;

                        aCount += PackedScoreBits.getSlot1(val);
                        bCount += PackedScoreBits.getSlot2(val);
                        cCount += PackedScoreBits.getSlot3(val);
                        mCount += PackedScoreBits.getSlot5(val);

                        jCount += PackedScoreBits.getSlot6(val);
                        npmCount += PackedScoreBits.getSlot7(val);
                    }
                }

            }

            // The X row appears only when npmVal is set, the NS row only on tie-break stages and
            // the NPM row only when npsVal is set. The B, C, M and NS amounts are their counts
            // times 1, 2, 5 and 5.
            if (npmVal != 0)
            {
                addTableTimeRow(textBuilder, (TableLayout)resultsLayout, "X:", Integer.toString(xCount), NumberFormatter.formatTwoDecimals(-pts), row);
                row++;
            }

            addTableTimeRow(textBuilder, (TableLayout)resultsLayout, "A:", Integer.toString(aCount), "", row);
            row++;
            addTableTimeRow(textBuilder, (TableLayout)resultsLayout, "B:", Integer.toString(bCount), NumberFormatter.formatTwoDecimals(bCount), row);
            row++;
            addTableTimeRow(textBuilder, (TableLayout)resultsLayout, "C:", Integer.toString(cCount), NumberFormatter.formatTwoDecimals(cCount * 2), row);
            row++;
            addTableTimeRow(textBuilder, (TableLayout)resultsLayout, "M:", Integer.toString(mCount), NumberFormatter.formatTwoDecimals(mCount * 5), row);
            row++;

            if (activeStage.tieBreak)
            {
                addTableTimeRow(textBuilder, (TableLayout)resultsLayout, "NS:", Integer.toString(jCount), NumberFormatter.formatTwoDecimals(jCount * 5), row);
                row++;
            }

            if (npsVal != 0)
            {
                addTableTimeRow(textBuilder, (TableLayout)resultsLayout, "NPM:", Integer.toString(npmCount), "", row);
                row++;
            }
        }
        else if (scoreType == Stage.ScoreType.ScoreType_TimePlus_UPL)
        {
            // These match options give the amount per procedural and per steel miss, with 5.0 and
            // 4.0 passed as defaults.
            double proceduralPenalty = activeMatch.getDoubleOption("Procedural Penalty", 5.0D);
            double steelMissPenalty = activeMatch.getDoubleOption("Steel Miss", 4.0D);

            // Per-zone time values, taken from the shooter's division when there is one
            double A = 0.0D;
            double C = 0.25D;
            double D = 0.75D;
            double M = 2.0D;
            double PT = 3.0D;

            // A scaled division supplies all five zone values from its scale fields. Any other
            // division supplies them from its capacity, stage count, penalty limit and round
            // limits. With no division, the defaults above stay.
            Division cd = currentShooter.division;
            if ((cd instanceof Division.ScaledDivision))
            {
                A = ((Division.ScaledDivision)cd).scaleFactor;
                C = ((Division.ScaledDivision)cd).timeScale;
                D = ((Division.ScaledDivision)cd).penaltyScale;
                M = ((Division.ScaledDivision)cd).startScale;
                PT = ((Division.ScaledDivision)cd).endScale;
            }
            else if (cd != null)
            {
                A = cd.capacity;
                C = cd.stageCount;
                D = cd.penaltyLimit;
                M = cd.minRounds;
                PT = cd.maxRounds;
            }

            String proceduralLabel = Integer.toString(stageResult.procedurals);
            if ((!showZeros) && (stageResult.procedurals <= 0))
                proceduralLabel = null;
            // The row counter restarts at 1 for procedurals; e.g. 2 procedurals at 5.0 each show
            // 10.00.
            row = addTableTimeRow(textBuilder, (TableLayout)resultsLayout, "Procedurals:", proceduralLabel, NumberFormatter.formatTwoDecimals(stageResult.procedurals * proceduralPenalty), 1);

            // Steel rows appear only when position is positive; hits carry no amount, and each
            // miss is charged steelMissPenalty.
            if (activeStage.position > 0)
            {
                String hitLabel = Integer.toString(stageResult.hitsFirst);
                if ((!showZeros) && (stageResult.hitsFirst <= 0))
                    hitLabel = null;
                row = addTableTimeRow(textBuilder, (TableLayout)resultsLayout, "Steel Hits:", hitLabel, "", row);

                String missLabel = Integer.toString(stageResult.hitsSecond);
                if ((!showZeros) && (stageResult.hitsSecond <= 0))
                    missLabel = null;
                row = addTableTimeRow(textBuilder, (TableLayout)resultsLayout, "Steel Miss:", missLabel, NumberFormatter.formatTwoDecimals(stageResult.hitsSecond * steelMissPenalty), row);
            }

            if (activeStage.targets.size() > 0)
            {
                int aCount = 0;
                int cCount = 0;
                int dCount = 0;
                int mCount = 0;
                int ptCount = 0;

                if (stageResult.packedShots != null)
                {
                    // The same target rule as ICORE applies: unscored targets only, bounded by
                    // both lengths. Slots 2 and 6 are not read in this branch.
                    for (int j = 0; (j < stageResult.packedShots.length) && (j < activeStage.targets.size()); j++)
                    {
                        if (!activeStage.targets.get(j).scored)
                        {
                            long val = stageResult.packedShots[j];

                            aCount += PackedScoreBits.getSlot1(val);
                            cCount += PackedScoreBits.getSlot3(val);
                            dCount += PackedScoreBits.getSlot4(val);
                            mCount += PackedScoreBits.getSlot5(val);
                            ptCount += PackedScoreBits.getSlot7(val);
                        }
                    }
                }

                String aCountLabel = Integer.toString(aCount);
                if ((!showZeros) && (aCount <= 0))
                    aCountLabel = null;
                // Each amount is the count times its zone value, e.g. 4 C hits with C at 0.25 give
                // 1.00.
                row = addTableTimeRow(textBuilder, (TableLayout)resultsLayout, "A:", aCountLabel, NumberFormatter.formatTwoDecimals(aCount * A), row);

                String cCountLabel = Integer.toString(cCount);
                if ((!showZeros) && (cCount <= 0))
                    cCountLabel = null;
                row = addTableTimeRow(textBuilder, (TableLayout)resultsLayout, "C:", cCountLabel, NumberFormatter.formatTwoDecimals(cCount * C), row);

                String dCountLabel = Integer.toString(dCount);
                if ((!showZeros) && (dCount <= 0))
                    dCountLabel = null;
                row = addTableTimeRow(textBuilder, (TableLayout)resultsLayout, "D:", dCountLabel, NumberFormatter.formatTwoDecimals(dCount * D), row);

                String mCountLabel = Integer.toString(mCount);
                if ((!showZeros) && (mCount <= 0))
                    mCountLabel = null;
                row = addTableTimeRow(textBuilder, (TableLayout)resultsLayout, "M:", mCountLabel, NumberFormatter.formatTwoDecimals(mCount * M), row);

                String ptCountLabel = Integer.toString(ptCount);
                if ((!showZeros) && (ptCount <= 0))
                    ptCountLabel = null;
                row = addTableTimeRow(textBuilder, (TableLayout)resultsLayout, "PT:", ptCountLabel, NumberFormatter.formatTwoDecimals(ptCount * PT), row);
            }
        }

        // Penalty details appear only when the total is positive. Since IDPA points down also feed
        // that total, zoneHits may still be null here and is checked again.
        if (totalPenalties > 0.0D)
        {
            addDivider(textBuilder, resultsLayout);
            addTimeRow(textBuilder, (TableLayout)resultsLayout, getString(R.string.scores_review_total_pens), "", NumberFormatter.formatTwoDecimals(totalPenalties), true, row);
            row++;

            if (activeMatch.type == Match.MatchType.IDPA)
            {
                addTableTimeRow(textBuilder, (TableLayout)resultsLayout, getString(R.string.scores_review_points_down), Integer.toString(pointsDown), NumberFormatter.formatTwoDecimals(pointsDown * activeMatch.idpaPointsDown), row);
                row++;
            }

            if (stageResult.zoneHits != null)
            {
                for (Map.Entry<Integer, ScoringItem> ent : penalties.entrySet())
                {
                    int value = ent.getKey().intValue();
                    if ((value < stageResult.zoneHits.length) &&
                            (stageResult.zoneHits[value] > 0))
                    {
                        ScoringItem si = ent.getValue();
                        String name = si.name;
                        // Items flagged as warnings get a wrapped name, and the same flag is
                        // passed on to addTimeRow.
                        if (si.warning)
                            name = getString(R.string.scores_review_warn_name, si.name);

                        addTimeRow(textBuilder, (TableLayout)resultsLayout, name, Integer.toString(stageResult.zoneHits[value]), NumberFormatter.formatTwoDecimals(si.points * stageResult.zoneHits[value]), si.warning, row);
                        row++;
                    }
                }

                textBuilder.append("\n");
            }
        }

        // A positive bonus total can only come from the earlier zoneMisses loop, so zoneMisses is
        // non-null inside this block; bonus amounts are printed negated.
        if (totalBonus > 0.0D)
        {
            addDivider(textBuilder, resultsLayout);
            addTimeRow(textBuilder, (TableLayout)resultsLayout, getString(R.string.scores_review_total_bons), "", NumberFormatter.formatTwoDecimals(-totalBonus), true, row);
            row++;

            for (Map.Entry<Integer, ScoringItem> ent : alternateHits.entrySet())
            {
                int value = ent.getKey().intValue();
                if ((value < stageResult.zoneMisses.length) &&
                        (stageResult.zoneMisses[value] > 0))
                {
                    ScoringItem si = ent.getValue();
                    String name = si.name;
                    if (si.warning)
                        name = getString(R.string.scores_review_warn_name, si.name);

                    addTimeRow(textBuilder, (TableLayout)resultsLayout, name, Integer.toString(stageResult.zoneMisses[value]), NumberFormatter.formatTwoDecimals(-si.points * stageResult.zoneMisses[value]), si.warning, row);
                    row++;
                }
            }

            textBuilder.append("\n");
        }

        addDivider(textBuilder, resultsLayout);
        // The total time shown is the stored timeValue, not a sum of the rows above.
        addSimpleTimeRow(textBuilder, resultsLayout, getString(R.string.scores_review_total_time), "", NumberFormatter.formatTwoDecimals(stageResult.timeValue), true, showZeros ? Float.valueOf(45.0F) : null, row);
        row++;

        // The row counter advances past the result nodes so the classifier row gets its own index.
        addResultNodes(resultsLayout, stageResult, row);
        row++;

        // ICORE uses the capped share of the reference time. IDPA only ranks stages whose custom
        // name is in idpa5x5Sets, and only when timeValue is positive.
        if (classifierMap != null)
        {
            if (activeMatch.type == Match.MatchType.ICORE)
            {
                Double time = classifierMap.get(ClassifierCatalog.classifierKey(activeMatch.type, activeStage.customName, currentShooter.name));
                if ((time != null) && (time.doubleValue() > 0.0D))
                {
                    // Share of the classifier reference time, capped at 100
                    double percent = time.doubleValue() / stageResult.timeValue * 100.0D;
                    // Example: a reference of 30.0 against a timeValue of 40.0 gives 75.00; a
                    // timeValue of 25.0 would give 120 and is cut to 100.
                    if (percent > 100.0D)
                        percent = 100.0D;

                    addTableTimeRow(textBuilder, (TableLayout)resultsLayout, "Classifier", "", NumberFormatter.formatTwoDecimals(percent) + "% " + ResultBuilder.percentToClass(percent), row);
                }
            }
            else if ((activeMatch.type == Match.MatchType.IDPA) && (ClassifierCatalog.idpa5x5Sets.contains(activeStage.customName)))
            {
                if (stageResult.timeValue > 0.0D)
                {
                    addTableTimeRow(textBuilder, (TableLayout)resultsLayout, "Classifier", "", ResultBuilder.rankLabel(stageResult.timeValue, currentShooter.name, classifierMap), row);
                }
            }

        }

        addScoreHeader(resultsLayout, stageResult);
    }
}
