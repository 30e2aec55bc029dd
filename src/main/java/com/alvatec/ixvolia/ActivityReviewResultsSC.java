/*
 * Builds one score-review section for a single stage result, writing each row both to a layout and
 * to a plain-text builder through helpers inherited from ScoresReviewActivity. A title row and a
 * divider always come first. A disqualified shooter, a missing result or a result flagged
 * disqualified each ends the section early with its own rows. Otherwise it lists each string with
 * its time, raw time, stage text and counted penalties and bonuses, then the total time and, when
 * a reference time is known, a classifier percentage. Every path ends with addScoreHeader.
 */
package com.alvatec.ixvolia;

import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;

import java.util.ArrayList;
import java.util.Map;

import app.base.ScoresReviewActivity;
import app.model.Match;
import app.model.ClassifierCatalog;
import app.model.ResultNode;
import app.model.ScoringItem;
import app.model.Shooter;
import app.model.Stage;
import app.model.StageResult;
import app.util.NumberFormatter;
import app.util.StageTextFormatter;
import app.util.StringUtils;
import report.ResultBuilder;

public class ActivityReviewResultsSC extends ScoresReviewActivity
{
    @Override
    public void fillResultSection(StringBuilder textBuilder, LinearLayout resultsLayout, Match activeMatch, Shooter currentShooter, Stage activeStage, StageResult stageResult, boolean isCurrentResult, boolean showZeros, Map<String,Double> classifierMap, View.OnClickListener clickListener)
    {
        // The title is the result's uid reformatted as a timestamp, or a no-scores text when there
        // is no result; the current result also gets a suffix.
        String result;
        if (stageResult == null)
            result = getString(R.string.scores_review_no_scores);
        else
            result = StringUtils.reformatTimestamp(stageResult.uid);

        if (isCurrentResult)
            result = result + getString(R.string.scores_review_current);

        addSectionRow(textBuilder, resultsLayout, result, clickListener);
        addDivider(textBuilder, resultsLayout);

        // Only the current result shows disqualification rows; the notes come from warnNotes when
        // the result carries sdq, and from errorNotes otherwise, including when stageResult is
        // null.
        if (isCurrentResult && currentShooter.disqualifiedFlag)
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

        // A result flagged disqualified lists the match score notes instead of a per-string
        // breakdown.
        if (stageResult.disqualified)
        {
            int startIndex = 0;
            addDnfRows(textBuilder, resultsLayout, stageResult, showZeros, activeMatch.scoreNotes, startIndex);
            addScoreHeader(resultsLayout, stageResult);
            return;
        }

        int startIndex = 1;
        addResultRows(resultsLayout, activeMatch, currentShooter, activeStage, stageResult, isCurrentResult, showZeros, textBuilder, startIndex);

        // The loop below reads slots[i] for every entry of times, so there must be at least as
        // many slots as times; each slot supplies the shown time, the raw time printed from hits
        // and the dropped mark.
        StageResult.ScoreSlot[] slots = stageResult.buildScoreSlots(activeMatch, activeStage);

        // One block per string: its time, raw time and the hit and miss adjustments
        if (stageResult.times != null)
        {
            for (int i = 0; i < stageResult.times.length; i++)
            {
                StageResult.ScoreSlot slot = slots[i];
                result = "String " + (i + 1);
                if (slot.dropped)
                    result = result + " (worst)";
                addTimeRow(textBuilder, resultsLayout, result, NumberFormatter.formatTwoDecimals(slot.score));
                addTableTimeRow(textBuilder, (TableLayout)resultsLayout, "Raw Time", "", NumberFormatter.formatTwoDecimals(slot.hits), 0);

                // Table row 0 is the raw time; later rows in this block count from 1 and advance
                // only when a row is actually added.
                int row = 1;

                ArrayList<ResultNode> textNodes = stageResult.buildStageRows(1, i);
                if (!textNodes.isEmpty())
                {
                    addTextView(resultsLayout, StageTextFormatter.appendTextNodes(new SpannableStringBuilder(), textNodes, " "), 1);
                    row++;
                }

                if ((stageResult.hitsByTarget != null) && (stageResult.hitsByTarget.length > i))
                {
                    // Penalty counts for string i line up by index with activeMatch.penalties, the
                    // loop stops at the shorter of the two, and zero counts add no row; e.g. 2
                    // hits on an item worth 3.0 show 6.00.
                    for (int j = 0; j < activeMatch.penalties.size(); j++)
                    {
                        if (j >= stageResult.hitsByTarget[i].length)
                            break;
                        int hits = stageResult.hitsByTarget[i][j];
                        if (hits > 0)
                        {
                            ScoringItem si = activeMatch.penalties.get(j);
                            addTableTimeRow(textBuilder, (TableLayout)resultsLayout, si.name, Integer.toString(hits), NumberFormatter.formatTwoDecimals(si.points * hits), row);
                            row++;
                        }
                    }
                }

                if ((stageResult.missesByTarget != null) && (stageResult.missesByTarget.length > i))
                {
                    // Bonus counts pair with activeMatch.bonuses the same way but are shown
                    // negated, so 1 miss on a 5.0-point item shows -5.00.
                    for (int j = 0; j < activeMatch.bonuses.size(); j++)
                    {
                        if (j >= stageResult.missesByTarget[i].length)
                            break;
                        int misses = stageResult.missesByTarget[i][j];
                        if (misses > 0)
                        {
                            ScoringItem si = activeMatch.bonuses.get(j);
                            addTableTimeRow(textBuilder, (TableLayout)resultsLayout, si.name, Integer.toString(misses), NumberFormatter.formatTwoDecimals(-si.points * misses), row);
                            row++;
                        }
                    }
                }

                addDivider(textBuilder, resultsLayout);
            }

        }

        // The total comes from the slots, not from the times array directly.
        double totalTime = StageResult.sumSlots(slots);
        addTimeRow(textBuilder, resultsLayout, "Total Time", NumberFormatter.formatTwoDecimals(totalTime));
        // A positive total is required so the division below never divides by zero; the reference
        // time is keyed by match type, stage custom name and shooter name.
        if ((classifierMap != null) && (totalTime > 0.0D))
        {
            Double time = classifierMap.get(ClassifierCatalog.classifierKey(activeMatch.type, activeStage.customName, currentShooter.name));
            if ((time != null) && (time.doubleValue() > 0.0D))
            {
                // Share of the classifier reference time, capped at 100
                double percent = time.doubleValue() / totalTime * 100.0D;
                // Example: a reference of 20.0 over a total of 25.0 gives 80.00; a total of 16.0
                // would give 125 and is cut to 100.
                if (percent > 100.0D)
                    percent = 100.0D;

                addTableTimeRow(textBuilder, (TableLayout)resultsLayout, "Classifier", "", NumberFormatter.formatTwoDecimals(percent) + "% " + ResultBuilder.percentToClass(percent), 1);
            }
        }
        addScoreHeader(resultsLayout, stageResult);
    }
}
