/*
 * Renders a PRS-style result by rebuilding points from stored codes, after the same header and
 * early exits as the other review views. Precision-rifle stages turn packed per-target codes into
 * points using each target's bonus. Shots-limited stages turn each shot code into points, using
 * the stage's bonus time for negative codes. Any other score type adds no item rows, so its total
 * shows 0.00. A total row follows, and a time row plus result nodes when the stage counts targets
 * and the result has times.
 */
package com.alvatec.ixvolia;

import android.view.View;
import android.widget.LinearLayout;

import java.util.Map;

import app.base.ScoresReviewActivity;
import app.model.Match;
import app.model.Shooter;
import app.model.Stage;
import app.model.StageResult;
import app.model.StageScore;
import app.util.ArrayUtils;
import app.util.NumberFormatter;
import app.util.StringUtils;

public class ActivityReviewResultsPrs extends ScoresReviewActivity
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

        // check for disqualified scores
        //--------------------------------

        addDivider(aSpeechText, aLayout);

        int dynId = 1;

        if (aCurrentScore && aShooter.disqualifiedFlag)
        {
            // The return value is ignored; these helpers are given row index 0 rather than dynId.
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

        if (addResultRows(aLayout, aMatch, aShooter, aStage, aResult, aCurrentScore, aShowAll,
                aSpeechText, 0) != -1)
        {
            addScoreHeader(aLayout, aResult);
            return;
        }

        StageScore target;
        double totalPoints = 0;
        long shotCode;
        double points;

        // packedShots[i] pairs with targets.get(i). Targets with scored set are skipped, as are
        // codes of 99999 or more; otherwise points = code × target.bonus, e.g. 2 × 1.5 gives 3.00.
        if (aStage.scoreType == Stage.ScoreType.ScoreType_PrsPrecisionRifle)
        {
            if (aResult.packedShots != null)
            {
                for (int i=0; i < aStage.targets.size() && i < aResult.packedShots.length; i++)
                {
                    target = aStage.targets.get(i);
                    if (target.scored) continue;

                    shotCode = aResult.packedShots[i];

                    if (shotCode >= 99999)
                        continue;

                    points = shotCode * target.bonus;
                    totalPoints += points;

                    // Targets without a label get a numbered name built from target.count.
                    addSimpleRow(aSpeechText, aLayout,
                            (target.label != null)
                                ? target.label
                                : getString(R.string.stage_edit_target_name, Integer.toString(target.count)),
                            NumberFormatter.formatTwoDecimals(points), dynId++);

                }
            }
        }
        else if (aStage.scoreType == Stage.ScoreType.ScoreType_PrsShotsLimited)
        {
            if (aResult.shotCodes != null)
            {
                // The loop covers at most shotCount shots. A negative code scores the stage's
                // bonusTime, a code from 1 to 99998 scores itself, and 0 or 99999 and above scores
                // 0.
                for (int i=0; i < aStage.shotCount && i < aResult.shotCodes.length; i++)
                {
                    shotCode = aResult.shotCodes[i];

                    if (shotCode < 0)
                        points = aStage.bonusTime;
                    else if (shotCode < 99999 && shotCode > 0)
                        points = shotCode;
                    else
                        points = 0;

                    totalPoints += points;

                    addSimpleRow(aSpeechText, aLayout,
                            getString(R.string.scores_edit_shot_num, Integer.toString(i + 1)),
                            NumberFormatter.formatTwoDecimals(points), dynId++);
                }

            }
        }

        // correct for penalties that brought score below zero
        //-------------------------------------------------------

        if (totalPoints < 0) totalPoints = 0;

        // Only the rebuilt sum is shown; no stored total on the result is read.
        addFlaggedRow(aSpeechText, aLayout, getString(R.string.scores_review_total_points),
                NumberFormatter.formatTwoDecimals(totalPoints), dynId++, 1);


        if (aStage.countsTargets && !ArrayUtils.isEmptyArray(aResult.times))
        {
            // Only the first entry of times is shown.
            addFlaggedRow(aSpeechText, aLayout, getString(R.string.scores_review_time),
                    NumberFormatter.formatTwoDecimals(aResult.times[0]), dynId++, 1);

            addResultNodes(aLayout, aResult, dynId + 1);
        }

        aSpeechText.append("\n");
        addScoreHeader(aLayout, aResult);
    }

    //endregion

}
