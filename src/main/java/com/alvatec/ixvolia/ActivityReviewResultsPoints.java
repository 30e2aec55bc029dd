/*
 * Renders a point-scored stage result as table rows, so aLayout must actually be a TableLayout,
 * because it is cast to one. After the header, the same early exits as in the other review views
 * apply. For each active secondary target it adds up that target's points, adds a header row when
 * there are several targets, then one row per zone with its point value, hit count and subtotal.
 * Next comes a time row, or for NRL22 matches a time-points row, and finally the total. dynId
 * starts at 1 and increases with each row; addScoreHeader is called without a row count here.
 */
package com.alvatec.ixvolia;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;

import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Pattern;

import app.base.ScoresReviewActivity;
import app.model.Match;
import app.model.TargetZone;
import app.model.Shooter;
import app.model.Stage;
import app.model.StageResult;
import app.model.StageScore;
import app.util.NumberFormatter;
import app.util.StringUtils;

public class ActivityReviewResultsPoints extends ScoresReviewActivity
{
    /**
     * Matches names that end in a number in parentheses, e.g. "Plate (3)"; such zones show their
     * hit count instead of points × count.
     */
    public static final Pattern TARGET_NUMBER_PATTERN = Pattern.compile(".+\\(\\d+\\)$");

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

        // check for disqualified scores
        //--------------------------------

        addDivider(aSpeechText, aLayout);

        int dynId = 1;

        if (aCurrentScore && aShooter.disqualifiedFlag)
        {
            // The return value is ignored, and these helpers number their rows from 0 rather than
            // from dynId.
            addDisqualifiedRows(aSpeechText, aLayout, aShooter, aShowAll, aStage,
                    aResult, (aResult != null && aResult.sdq) ? aMatch.warnNotes : aMatch.errorNotes, 0);
            addScoreHeader(aLayout, aResult);
            return;
        }

        if (aResult == null)
        {
            addScoreHeader(aLayout, aResult);
            return;
        }

        if (aResult.disqualified)
        {
            addDnfRows(aSpeechText, aLayout, aResult, aShowAll, aMatch.scoreNotes, 0);
            addScoreHeader(aLayout, aResult);
            return;
        }

        // Any value other than -1 means addResultRows filled the section itself.
        int mostRows = addResultRows(aLayout, aMatch, aShooter, aStage, aResult, aCurrentScore, aShowAll,
                                        aSpeechText, 0);

        if (mostRows != -1)
        {
            addScoreHeader(aLayout, aResult);
            return;
        }

        // build secondary item data list
        //---------------------------------

        ArrayList<StageScore> sortedTargets = Stage.activeTargets(aStage.secondaryTargets);

        // add hit factors
        //------------------------

        int[] hitsForTarget;
        ArrayList<TargetZone> targetItems;
        StageScore parentTarget;

        double totalPoints = 0;

        if (aResult.hitCounts != null)
        {

            // add hits by whole area
            //---------------------------

            for (int t_id = 0; t_id < sortedTargets.size(); t_id++)
            {
                // hitCounts[t_id] pairs with the t_id-th active target, so the loop stops when the
                // result has fewer hit arrays than there are targets.
                if (t_id >= aResult.hitCounts.length)
                    break;

                hitsForTarget = aResult.hitCounts[t_id];

                parentTarget = sortedTargets.get(t_id);

                // fill in target header
                //-----------------------

                double targetPoints = parentTarget.computePoints(hitsForTarget);
                // The sum over all targets is kept for the NRL22 time-points row.
                totalPoints += targetPoints;

                // A per-target header with that target's points is added only when the stage has
                // more than one active target.
                if (sortedTargets.size() > 1)
                {

                    addTimeRow(aSpeechText, (TableLayout) aLayout, parentTarget.label, "",
                            NumberFormatter.formatTwoDecimals(targetPoints), true, dynId++);
                }

                targetItems = parentTarget.items;

                if (hitsForTarget != null && targetItems != null)
                {
                    // target by target rows
                    //------------------------

                    TargetZone currItem;
                    String itemValue;
                    boolean skip;

                    // Bounded by both the zone list and the hit array, so extra entries in either
                    // are ignored.
                    for (int i=0; i < targetItems.size() && i < hitsForTarget.length; i++)
                    {
                        skip = false;

                        currItem = targetItems.get(i);

                        // Despite its name, skip = true means the row is shown: either show-all on
                        // a score that is not current, or a zone hit at least once.
                        if ((aShowAll && !aCurrentScore) || hitsForTarget[i] > 0)
                            skip = true;

                        if (!skip) continue;

                        // format some items special if they contain no points, only an integer
                        //--------------------------------------------------------------------------

                        if (TARGET_NUMBER_PATTERN.matcher(currItem.name).matches())
                        {
                            if (hitsForTarget[i] > 0)
                                itemValue = Integer.toString(hitsForTarget[i]);
                            else
                                itemValue = "";
                        }
                        else
                        {
                            // e.g. a 5-point zone hit 3 times shows "5.00 × 3" with "15.00"; with
                            // no hits it shows "5.00" and "-".
                            itemValue = NumberFormatter.formatTwoDecimals(currItem.points);

                            if (hitsForTarget[i] > 0)
                                itemValue += " \u00D7 " + Integer.toString(hitsForTarget[i]);
                        }

                        addTableTimeRow(aSpeechText, (TableLayout) aLayout, currItem.name, itemValue,
                                (hitsForTarget[i] > 0) ? NumberFormatter.formatTwoDecimals(hitsForTarget[i] * currItem.points) : "-",
                                dynId++);
                    }
                }

                // A divider follows every target, even when none of its zone rows were shown.
                addDivider(aSpeechText, aLayout);
            }

        }


        // add total time
        //-------------------

        if (aStage.countsTargets && aStage.roundCount > 0)
        {
            // Time points are derived as hitFactor − totalPoints, e.g. 42.5 − 40 = 2.50; this
            // relies on hitFactor holding the stage total, as the "Total Points" row below also
            // reads it.
            if (aMatch.hasTag("nrl22"))
            {
                // NRL22 requires that we separate the time points from the hit factor points
                //-----------------------------------------------------------------------------

                addTimeRow(aSpeechText, (TableLayout) aLayout, "Time Points",
                        NumberFormatter.formatTwoDecimals(aResult.timeValue) + " sec",
                        NumberFormatter.formatTwoDecimals(aResult.hitFactor - totalPoints),
                        true, dynId++);
            }
            else
            {
                addTableTimeRow(aSpeechText, (TableLayout) aLayout, "Time",
                        NumberFormatter.formatTwoDecimals(aResult.timeValue), "", dynId++);
            }
        }

        // add hit factor row
        //----------------------

        Float targetTimeFloat = (aShowAll) ? 45.0f : null;

        // The 45.0f value is passed only in the show-all view, as in the hit-factor view.
        addRow(aSpeechText, aLayout, "Total Points",
                NumberFormatter.formatTwoDecimals(aResult.hitFactor), dynId, 1, targetTimeFloat);

        aSpeechText.append("\n");
        addScoreHeader(aLayout, aResult);
    }

    //endregion

}
