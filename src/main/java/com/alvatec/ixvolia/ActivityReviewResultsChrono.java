/*
 * Renders a chronograph-style stage result as rows in a layout, with matching text in a speech
 * buffer. After the header it takes the first early exit that applies: a current disqualified or
 * sdq result, no result, a disqualified result, rows already filled by addResultRows, or missing
 * chrono details. Otherwise it lists the recorded weights, then each velocity with the factor it
 * gives against the result's total time and a rating, then a top-three average. It ends with gear
 * label and notes and the per-zone penalties of classifier matches. Rows take a running dynamicRow
 * index that is increased after each row, and every path ends with addScoreHeader.
 */
package com.alvatec.ixvolia;

import android.view.View;
import android.widget.LinearLayout;

import java.util.Map;

import app.base.ScoresReviewActivity;
import app.model.ChronoCalculator;
import app.model.Match;
import app.model.ScoringItem;
import app.model.Shooter;
import app.model.Stage;
import app.model.StageResult;
import app.util.NumberFormatter;
import app.util.StringUtils;

public class ActivityReviewResultsChrono extends ScoresReviewActivity
{

    //---------------------------------------------------------------------
    //region void fillResultSection()
    //---------------------------------------------------------------------

    @Override
    public void fillResultSection(StringBuilder aSpeechText, LinearLayout aLayout, Match aMatch,
                                   Shooter aShooter, Stage aStage, StageResult aResult,
                                   boolean aCurrentScore, boolean aShowAll, Map<String, Double> aPercentages,
                                   View.OnClickListener aContextMenuListener)
    {

        // append meta row
        //--------------------

        String headerText;

        if (aResult == null)
            headerText = getString(R.string.scores_review_no_scores);
        else
            headerText = StringUtils.reformatTimestamp(aResult.uid);


        if (aCurrentScore)
            headerText += getString(R.string.scores_review_current);

        addSectionRow(aSpeechText, aLayout, headerText, aContextMenuListener);

        // fill disqualified section
        //----------------------------

        addDivider(aSpeechText, aLayout);

        int dynamicRow = 0;

        // Here an sdq result is grouped with a disqualified shooter, but only on the current
        // score; warnNotes is used for sdq and errorNotes otherwise. An sdq on any other result
        // falls through to the checks below.
        if (aCurrentScore && (aShooter.disqualifiedFlag || (aResult != null && aResult.sdq)))
        {
            dynamicRow = addDisqualifiedRows(aSpeechText, aLayout, aShooter, aShowAll,
                    aStage, aResult, (aResult != null && aResult.sdq) ? aMatch.warnNotes : aMatch.errorNotes, dynamicRow);

            addScoreHeader(aLayout, aResult, dynamicRow);
            return;
        }

        if (aResult == null)
        {
            addScoreHeader(aLayout, aResult, dynamicRow);
            return;
        }

        if (aResult.disqualified)
        {
            dynamicRow = addDnfRows(aSpeechText, aLayout, aResult, aShowAll, aMatch.scoreNotes, dynamicRow);
            addScoreHeader(aLayout, aResult, dynamicRow);
            return;
        }

        // dynamicRow is overwritten with the return value, so past the check below it is -1.
        dynamicRow = addResultRows(aLayout, aMatch, aShooter, aStage, aResult, aCurrentScore, aShowAll,
                                    aSpeechText, dynamicRow);

        if (dynamicRow != -1)
        {
            addScoreHeader(aLayout, aResult, dynamicRow);
            return;
        }

        // fill out Hits section
        //------------------------

        ChronoCalculator details = aResult.stageInfo;

        // With no chrono details only a "No Data" time row is shown.
        if (details == null)
        {
            addTimeRow(aSpeechText, aLayout, "No Data", "");
            aSpeechText.append("\n");
            addScoreHeader(aLayout, aResult, dynamicRow);
            return;
        }

        double totalTime = aResult.getTotalTime();

        String  aLabel = "Weight";
        String  aValue;

        // Takes the index from -1 to 0 for the first weight row.
        dynamicRow += 1;

        if (details.weights == null || details.weights.length == 0)
        {
            addFlaggedRow(aSpeechText, aLayout, aLabel, "No data", dynamicRow++, 1);
        }
        else
        {
            for (double weight : details.weights)
            {
                aValue = NumberFormatter.toTenthsString(weight);

                // A weight is marked with " *" when it is exactly equal to the result's total
                // time.
                if (weight == totalTime)
                    aValue += " *";

                addFlaggedRow(aSpeechText, aLayout, aLabel, aValue, dynamicRow++, 1);
                // Only the first row carries the label; later rows are blank, so the list reads as
                // one group.
                aLabel = "";
            }
        }

        addDivider(aSpeechText, aLayout);

        if (details.scores == null || details.scores.length == 0)
        {
            addFlaggedRow(aSpeechText, aLayout, "Velocity", "No data", dynamicRow++, 1);
        }
        else
        {
            int flag;

            aLabel = "Velocity";

            for (double vel : details.scores)
            {
                aValue = NumberFormatter.toTenthsString(vel);
                flag = 1;
                double ratio;

                // The factor, its rating name and the floor check are added only when both the
                // velocity and the total time are positive; rows below the floor use flag 5
                // instead of 1.
                if (vel > 0 && totalTime > 0)
                {
                    ratio = ChronoCalculator.calculateFactor(totalTime, vel);
                    aValue += " / " + NumberFormatter.toTenthsString(ratio);

                    aValue += " " + details.ratingFor(ratio, aShooter, aMatch).displayName;

                    if (! details.meetsFloor(ratio, aShooter, aMatch))
                    {
                        flag = 5;
                    }
                }

                addFlaggedRow(aSpeechText, aLayout, aLabel, aValue, dynamicRow++, flag);
                aLabel = "";
            }

            // The average row appears only when the top-three average is positive, and gets the
            // same factor and rating as a single reading.
            double avg = aResult.computeTopThreeAverage(aMatch);
            if (avg > 0)
            {
                aValue = NumberFormatter.toTenthsString(avg);

                double ratio = ChronoCalculator.calculateFactor(totalTime, avg);
                aValue += " / " + NumberFormatter.toTenthsString(ratio);

                aValue += " " + details.ratingFor(ratio, aShooter, aMatch).displayName;

                addFlaggedRow(aSpeechText, aLayout, "Avg", aValue, dynamicRow++, 1);
            }

        }

        // add gear info
        //-----------------

        addDivider(aSpeechText, aLayout);

        // The index is advanced by one around the Gear section row, which itself takes no index.
        dynamicRow += 1;
        addSectionRow(aSpeechText, aLayout, "Gear", null);


        aLabel = "";

        // The gear label row has an empty label; the notes row below uses flag 2 and is shown only
        // when the notes are not blank.
        addSimpleRow(aSpeechText, aLayout, aLabel, details.label, dynamicRow++);

        if (! StringUtils.isBlank(details.notes))
        {
            addFlaggedRow(aSpeechText, aLayout, aLabel, details.notes, dynamicRow++, 2);
        }

        // add division change info
        //-------------------------------


        if (aShooter.isDivisionChanged(aMatch.type))
        {
            // These lines go only to the speech text; no layout row is added for the division
            // change.
            aSpeechText.append("Actual Division: ");
            aSpeechText.append(aShooter.name);
            aSpeechText.append('\n');
            aSpeechText.append("Actual PF:       ");
            aSpeechText.append(aShooter.division);
            aSpeechText.append('\n');
        }

        // add Classifier Misses
        //-------------------------------

        if (aMatch.type.isClassifier && aResult.zoneHits != null)
        {
            // zoneHits[i] pairs with penalties.get(i), so the loop stops at the shorter of the
            // two, and zones with zero hits are skipped.
            for (int i=0; i < aResult.zoneHits.length && i < aMatch.penalties.size(); i++)
            {
                if (aResult.zoneHits[i] == 0)
                    continue;

                ScoringItem item = aMatch.penalties.get(i);

                // The count column is left blank for items with hideCount set. The amount is
                // points × count, e.g. 2 hits of a 5.0 item gives "10.00".
                aValue = (item.hideCount) ? "" : Integer.toString(aResult.zoneHits[i]);

                addTimeRow(aSpeechText, aLayout, item.name, aValue,
                        NumberFormatter.formatTwoDecimals(item.points * (double)aResult.zoneHits[i]),
                        true, dynamicRow++);
            }
        }


        aSpeechText.append("\n");

        addScoreHeader(aLayout, aResult, dynamicRow);
    }

    //endregion



}
