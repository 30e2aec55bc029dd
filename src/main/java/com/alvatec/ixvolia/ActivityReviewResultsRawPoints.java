/*
 * Shows only the stored integer point total of a result, after the same header, disqualification,
 * no-result, disqualified-result and addResultRows exits as the other review views; aLayout must
 * be a TableLayout for the points row.
 */
package com.alvatec.ixvolia;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;

import java.util.Map;

import app.base.ScoresReviewActivity;
import app.model.Match;
import app.model.Shooter;
import app.model.Stage;
import app.model.StageResult;
import app.util.StringUtils;

public class ActivityReviewResultsRawPoints extends ScoresReviewActivity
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

        if (aCurrentScore && aShooter.disqualifiedFlag)
        {
            // The notes are chosen as in the other views: warnNotes when the result is sdq,
            // errorNotes otherwise.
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

        // Past the check below dynId is -1 and unused; the points row is given index 0 directly.
        int dynId = addResultRows(aLayout, aMatch, aShooter, aStage, aResult, aCurrentScore, aShowAll,
                aSpeechText, 0);

        if (dynId != -1)
        {
            addScoreHeader(aLayout, aResult);
            return;
        }

        // Add row for point value
        //---------------------------

        addTableTimeRow(aSpeechText, (TableLayout) aLayout, "Points:", "",
                Integer.toString(aResult.totalPoints), 0);

        aSpeechText.append("\n");
        addScoreHeader(aLayout, aResult);
    }

    //endregion

}
