/*
 * Builds the review display for one hit-zone stage result, adding rows to a layout and the
 * matching text to a speech buffer through helpers inherited from ScoresReviewActivity.
 * fillResultSection writes a header row and an optional place row. It then takes the first early
 * exit that applies: disqualification, no score, sdq, a disqualified result, or rows already
 * filled by addResultRows. Otherwise it lists hit counts, penalties, time, hit factor and a
 * classifier percentage. Each row helper returns how many rows it added, and dyn_row adds that up
 * so every row gets the next index; every path ends with addScoreHeader and the final count.
 * appendSpokenDetails reads the inherited stage and score fields to add time and counts to the
 * speech text.
 */
package com.alvatec.ixvolia;

import android.view.View;
import android.widget.LinearLayout;

import app.base.ScoresReviewActivity;
import app.model.Attribute;
import app.model.ClassifierCatalog;
import app.model.Match;
import app.model.Shooter;
import app.model.Stage;
import app.model.StageResult;
import app.util.NumberFormatter;
import app.util.StringUtils;
import report.ResultBuilder;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Overrides only the result-section, speech-detail and speech-availability hooks of the base
 * review activity; the base class decides when they are called.
 */
public class ActivityReviewResults extends ScoresReviewActivity
{

    //---------------------------------------------------------------------
    //region void fillResultSection()
    //---------------------------------------------------------------------

    @Override
    public void fillResultSection(StringBuilder aSpeechText, LinearLayout aLayout, Match aMatch,
                                   Shooter aShooter, Stage aStage, StageResult aScore,
                                   boolean aCurrentScore, boolean aShowAll, Map<String, Double> aPercentages,
                                   View.OnClickListener aContextMenuListener)
    {

        // append meta row
        //--------------------

        String headerText;

        // With no result the header is the "no scores" text; otherwise the result's uid goes
        // through StringUtils.reformatTimestamp, so the uid is read as a timestamp.
        if (aScore == null)
            headerText = getString(R.string.scores_review_no_scores);
        else
            headerText = StringUtils.reformatTimestamp(aScore.uid);


        // The current marker is appended after the choice above, so it applies to both the empty
        // and the scored header.
        if (aCurrentScore)
            headerText += getString(R.string.scores_review_current);

        // The menu row takes no dyn_row index; numbering of data rows starts below it.
        addMenuRow(aSpeechText, aLayout, headerText, 1, true, aContextMenuListener);

        // dyn_row holds the index of the last data row added; each helper is passed dyn_row + 1
        // and its return value is added back.
        int dyn_row = 0;

        // append ezws row
        //-------------------

        if (aShooter.place > 0)
        {
            // The place row is hard-wired to index 0, and dyn_row is set to 1 directly rather than
            // from the helper's return value.
            addFlaggedRow(aSpeechText, aLayout, getString(R.string.scores_review_ezws),
                    Integer.toString(aShooter.place), 0, 1);
            dyn_row = 1;
        }

        addDivider(aSpeechText, aLayout);

        // fill disqualified section
        //----------------------------

        if ((aCurrentScore && aShooter.disqualifiedFlag)
                || (aShowAll && aScore != null && aScore.noScoring))
        {
            // A match-level disqualification shows only on the current score, while noScoring
            // shows only with aShowAll and an existing score. This check comes before the null
            // check, so a current score of a disqualified shooter shows these rows even when
            // aScore is null. These rows use errorNotes.
            dyn_row = addDisqualifiedRows(aSpeechText, aLayout, aShooter, aShowAll,
                    aStage, aScore, aMatch.errorNotes, dyn_row);

            addScoreHeader(aLayout, aScore, dyn_row);
            return;
        }

        // Every step below reads aScore fields, so this exit must stay ahead of them.
        if (aScore == null)
        {
            addScoreHeader(aLayout, aScore, dyn_row);
            return;
        }

        if (aScore != null && aScore.sdq)
        {
            // Same disqualified rows as above, but sdq results are annotated with warnNotes
            // instead of errorNotes.
            dyn_row = addDisqualifiedRows(aSpeechText, aLayout, aShooter, aShowAll,
                    aStage, aScore, aMatch.warnNotes, dyn_row);

            addScoreHeader(aLayout, aScore, dyn_row);
            return;
        }

        if (aScore != null && aScore.disqualified)
        {
            // A result flagged disqualified is shown through the DNF rows with scoreNotes.
            dyn_row = addDnfRows(aSpeechText, aLayout, aScore, aShowAll, aMatch.scoreNotes, dyn_row);
            addScoreHeader(aLayout, aScore, dyn_row);
            return;
        }

        // fill non-scoring section
        //------------------------------

        int resultRows = addResultRows(aLayout, aMatch, aShooter, aStage, aScore, aCurrentScore, aShowAll,
                                    aSpeechText, dyn_row);

        // Any value other than -1 means addResultRows filled the section itself. After -1, dyn_row
        // steps back one, so the first hit row, at dyn_row + 1, takes the next index, as the
        // disqualified rows above would.
        if (resultRows != -1)
        {
            addScoreHeader(aLayout, aScore, resultRows);
            return;
        }
        dyn_row--;

        // fill out Hits section
        //------------------------

        LinkedHashMap<String, Attribute> attributes = aMatch.attributes;
        LinkedHashMap<String, Integer> fields;

        // Read-only attributes are listed first as flagged rows. Keys that are not in the match's
        // attribute map are skipped here and in the later loop.
        if (aScore != null && aScore.fieldCounts != null)
        {
            fields = aScore.fieldCounts;

            for (Map.Entry<String, Integer> entry : fields.entrySet())
            {
                Attribute a = attributes.get(entry.getKey());
                if (a != null && a.readOnly)
                {
                    dyn_row += addFlaggedRow(aSpeechText, aLayout,
                            getString(R.string.scores_review_warn_name, a.name),
                            entry.getValue().toString(), dyn_row+1, 1);
                }
            }
        }

        // Add A, B, C, rows
        //-----------------------

        int iValue = aScore.hitsA;

        // A zero count is passed as a null value unless aShowAll is set, so zero-hit zones are
        // hidden only in the normal view. The same pattern repeats for every count row below.
        dyn_row += addSimpleRow(aSpeechText, aLayout, "A:   ",
                (aShowAll || iValue != 0) ? Integer.toString(iValue) : null, dyn_row + 1);

        // The ssaa tag changes the labels: the B row is dropped, hitsC is shown as "B:" and hitsD
        // as "C:".
        boolean ssaaMode = aMatch.hasTag("ssaa");

        // hitsB gets its own row only when stage scoring is disabled and the match is not ssaa.
        if (!aStage.scoringEnabled && !ssaaMode)
        {
            iValue = aScore.hitsB;

            dyn_row += addSimpleRow(aSpeechText, aLayout, "B:   ",
                    (aShowAll || iValue != 0) ? Integer.toString(iValue) : null, dyn_row+1);
        }

        iValue = aScore.hitsC;

        dyn_row += addSimpleRow(aSpeechText, aLayout, ssaaMode ? "B:   " : "C:   ",
                (aShowAll || iValue != 0) ? Integer.toString(iValue) : null, dyn_row+1);

        iValue = aScore.hitsD;

        dyn_row += addSimpleRow(aSpeechText, aLayout, ssaaMode ? "C:   " : "D:   ",
                (aShowAll || iValue != 0) ? Integer.toString(iValue) : null, dyn_row+1);

        // Fixed score types have no miss row and, further down, no time row.
        if (aStage.scoreType != Stage.ScoreType.ScoreType_Fixed)
        {
            int value = aScore.hitsM;

            dyn_row += addSimpleRow(aSpeechText, aLayout, "M:   ",
                    (aShowAll || value != 0) ? Integer.toString(value) : null, dyn_row+1);
        }

        // The NS row appears only on tie-break stages, and the NPM row below only when the stage
        // hasScoring.
        if (aStage.tieBreak)
        {
            int iNumWithoutFrac = aScore.hitsNs;
            dyn_row += addSimpleRow(aSpeechText, aLayout, "NS:  ",
                    (aShowAll || iNumWithoutFrac != 0) ? Integer.toString(iNumWithoutFrac) : null,
                    dyn_row+1);
        }

        if (aStage.hasScoring())
        {
            int missesNpm = aScore.hitsNpm;
            dyn_row += addSimpleRow(aSpeechText, aLayout, "NPM: ",
                    (aShowAll || missesNpm != 0) ? Integer.toString(missesNpm) : null,
                    dyn_row+1);
        }

        // fill Procedurals
        //----------------------

        iValue = aScore.procedurals;

        dyn_row += addSimpleRow(aSpeechText, aLayout, "Proc:",
                    (aShowAll || iValue != 0) ? Integer.toString(iValue) : null,
                    dyn_row+1);

        // add field count values
        //---------------------------

        if (aScore.fieldCounts != null)
        {
            Attribute a;

            for (Map.Entry<String, Integer> entry : aScore.fieldCounts.entrySet())
            {
                a = attributes.get(entry.getKey());
                // Read-only attributes were already shown at the top; the rest are indented under
                // Proc and shown even when their count is zero.
                if (a == null || a.readOnly) continue;

                iValue = entry.getValue().intValue();

                dyn_row+= addSimpleRow(aSpeechText, aLayout, "  " + a.name,
                        Integer.toString(iValue), dyn_row+1);
            }
        }

        // add OTS row
        //--------------------

        iValue = aScore.otsCount;

        // OTS and additional penalties appear only when positive, whatever aShowAll is.
        if (iValue > 0)
        {
            dyn_row += addSimpleRow(aSpeechText, aLayout, "OTS: ",
                    Integer.toString(iValue), dyn_row+1);
        }

        // add APEN row
        //--------------------

        iValue = aScore.apenValue;

        if (iValue > 0)
        {
            // apenPercent only adds a percent sign to the value, so 10 shows as "10" or "10%".
            String percentSign = (aScore.apenPercent) ? "%" : "";

            dyn_row += addFlaggedRow(aSpeechText, aLayout, "Additional Penalties:",
                                        Integer.toString(iValue) + percentSign, dyn_row+1, 1);
        }

        // add time row
        //----------------

        if (aStage.scoreType != Stage.ScoreType.ScoreType_Fixed)
        {
            // The 45.0f value reaches addRow only in the show-all view; otherwise null is passed.
            Float targetTimeFloat = (aShowAll) ? 45.0f : null;

            dyn_row += addRow(aSpeechText, aLayout, "Time:",
                    NumberFormatter.formatTwoDecimals(aScore.timeValue), dyn_row+1, 1, targetTimeFloat);

            // Result nodes are numbered after the time row, and their count is added like any
            // other row.
            dyn_row += addResultNodes(aLayout, aScore, dyn_row+1);
        }

        // add HF row
        //-----------------

        addDivider(aSpeechText, aLayout);

        // completion state 1 means the score is complete
        if (aScore.completionState == 1)
        {
            // e.g. a hitFactor of 6.5 is shown as "6.5000".
            dyn_row += addSimpleRow(aSpeechText, aLayout, "HF:  ",
                    NumberFormatter.formatFourDecimals(aScore.hitFactor), dyn_row+1);
        }
        else
        {
            dyn_row += addSimpleRow(aSpeechText, aLayout, "Incomplete", "", dyn_row + 1);
        }

        // add classifier percentages
        //-----------------------------

        if (aPercentages != null)
        {
            // The lookup key is built from the match type, the stage's custom name and the
            // shooter's name; a missing key or a non-positive maximum skips the row.
            String classifierKey = ClassifierCatalog.classifierKey(aMatch.type, aStage.customName, aShooter.name);
            Double max = aPercentages.get(classifierKey);

            if (max != null && max.doubleValue() > 0)
            {
                // percent = hitFactor × 100 / max, rounded to two decimals and capped at 100. For
                // example, hitFactor 6.5 with max 8.0 gives 81.25, shown as "81.25% " plus the
                // class from ResultBuilder.percentToClass. The max > 0 test keeps the division
                // from dividing by zero.
                double percent = NumberFormatter.roundToTwoDecimals(aScore.hitFactor * 100.0 / max);
                if (percent > 100) percent = 100;

                addSimpleRow(aSpeechText, aLayout, "Classifier: ",
                                            NumberFormatter.formatTwoDecimals(percent) + "% " + ResultBuilder.percentToClass(percent),
                                            dyn_row + 1);
                // The helper's return value is ignored here, so this row always counts as exactly
                // one.
                dyn_row++;
            }
        }

        // Reached only on the full path; every early return above also ends with addScoreHeader.
        addScoreHeader(aLayout, aScore, dyn_row);
    }

    //endregion


    //---------------------------------------------------------------------
    //region void appendSpokenDetails()
    //---------------------------------------------------------------------

    @Override
    public void appendSpokenDetails(StringBuilder aSpeechText)
    {

        // unless there is a fixed time, include time in speech
        //------------------------------------------------------

        if (stage.scoreType != Stage.ScoreType.ScoreType_Fixed)
        {
            // As in the visual rows, a fixed score type leaves the time out.
            String timeInSec = NumberFormatter.formatTwoDecimals(score.timeValue);

            aSpeechText.append(getString(R.string.scores_edit_speak_time_title, timeInSec));
            aSpeechText.append(". ");
        }

        // Every count is passed whatever the stage settings, unlike the visual rows, which drop B,
        // M, NS and NPM depending on the stage or the ssaa tag; zero handling is left to
        // addQuantityLine.
        addQuantityLine(aSpeechText, R.plurals.scores_edit_speak_alpha, score.hitsA);
        addQuantityLine(aSpeechText, R.plurals.scores_edit_speak_bravo, score.hitsB);
        addQuantityLine(aSpeechText, R.plurals.scores_edit_speak_charlie, score.hitsC);
        addQuantityLine(aSpeechText, R.plurals.scores_edit_speak_delta, score.hitsD);

        addQuantityLine(aSpeechText, R.plurals.scores_edit_speak_mike, score.hitsM);
        addQuantityLine(aSpeechText, R.plurals.scores_edit_speak_npm, score.hitsNpm);

        addQuantityLine(aSpeechText, R.plurals.scores_edit_speak_ns, score.hitsNs);
        addQuantityLine(aSpeechText, R.plurals.scores_edit_speak_procedural, score.procedurals);

        addQuantityLine(aSpeechText, R.plurals.scores_edit_speak_ots, score.otsCount);

        // The plural resource follows apenPercent, matching the percent sign in the visual APEN
        // row.
        addQuantityLine(aSpeechText, (score.apenPercent) ? R.plurals.scores_edit_speak_apens_percent :
                            R.plurals.scores_edit_speak_apens, score.apenValue);
    }

    //endregion


    @Override
    public boolean isSpeechAvailable()
    {
        // Always true, so speech is offered for this result view.
        return true;
    }

}
