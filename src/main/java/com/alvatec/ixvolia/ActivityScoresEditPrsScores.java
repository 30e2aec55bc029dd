/*
 * Builds an editing screen for precision-rifle stages, with an optional stage time field and a
 * grid of tap cells whose shape depends on stage.scoreType. The grid is either hit/miss per active
 * target or 1pt/2pt/miss/no-shot per shot. Tapping a cell writes a code into score.packedShots or
 * score.shotCodes, redraws the row's cells and calls saveAndRefresh. saveAndRefresh recalculates
 * the result, updates the completion status line and saves the scores for the stage. Tapping a
 * row's label returns it to the unset code 99999. Because building rows already calls
 * saveAndRefresh, statusView has to be found before setupTimeField and populateRows run.
 */
package com.alvatec.ixvolia;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.base.DisplayUtils;
import app.base.AppState;

import app.model.Stage;
import app.model.StageResult;
import app.model.StageScore;

import app.res.DrawableIds;
import app.res.ViewIds;

import app.util.ArrayUtils;
import app.util.NumberFormatter;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActivityScoresEditPrsScores extends ScoresEditActivity {
    /**
     * Completion status line. Every saveAndRefresh writes to it, so it is looked up before any row
     * is built.
     */
    public TextView statusView;
    public EditText editTime;
    public ImageView editImage;

    @Override
    public void initLayout(Bundle savedInstanceState) {
        statusView = (TextView) findViewByIdGeneric(ViewIds.edit_scores_status);
        setupTimeField();
        populateRows();
        // One last recalculate and save, so the status reflects the built result even for score
        // types that add no rows.
        saveAndRefresh(score);

        TextView dnfCheckBox = (TextView) findViewById(ViewIds.dnf);
        dnfCheckBox.setText(R.string.scores_edit_dnf);
    }

    @Override
    public List<EditText> getEditFields() {
        // setupTimeField always assigns editTime, so after initLayout this list holds exactly one
        // element.
        return Collections.singletonList(editTime);
    }

    @Override
    public List<ImageView> getIndicatorViews() {
        return Collections.singletonList(editImage);
    }

    @Override
    public int getLayoutId() {
        return R.layout.edit_scores_prs;
    }

    @Override
    public void persistScore(StageResult score) {
        score.name = shooter.getEffectiveName();
        // Every call renews the name and the timestamp uid.
        score.uid = StringUtils.nowTimestamp();

        if (stage.countsTargets) {
            // Only stages that count targets store a time, and blank or unparsable text stores
            // 0.0.
            score.times = new double[1];
            score.times[0] = NumberFormatter.parseDoubleOrDefault(editTime.getText().toString(), 0.0);
        }

        // Each time edit is recalculated and saved immediately.
        saveAndRefresh(score);
    }

    /**
     * Wires the time field for every stage type. Stages that don't count targets keep it inside a
     * hidden layout.
     */
    public void setupTimeField() {
        editTime = (EditText) findViewByIdGeneric(ViewIds.edit_scores_time);
        editImage = (ImageView) findViewByIdGeneric(ViewIds.edit_scores_image);

        if (DisplayUtils.isNookDevice()) {
            editTime.setInputType(InputType.TYPE_CLASS_PHONE);
        }
        editTime.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // The watcher drops the stored string0 times and hides the indicator before persisting, so
        // the indicator shows only for times still backed by string0.
        editTime.addTextChangedListener(new PrsTimeTextWatcher(editTime, this) {
            @Override
            public void onTimeChanged() {
                // Drop the stored time string for the first string
                ActivityScoresEditPrsScores.this.score.removeField("string0");
                ActivityScoresEditPrsScores.this.editImage.setVisibility(View.GONE);

                ActivityScoresEditPrsScores.this.persistScore(ActivityScoresEditPrsScores.this.score);
            }
        });

        LinearLayout timeLayout = (LinearLayout) findViewByIdGeneric(ViewIds.timeLayout);
        timeLayout.setVisibility(stage.countsTargets ? View.VISIBLE : View.GONE);

        // Prefills from the first stored time with the cursor at the end. The indicator shows only
        // if string0 still yields a time.
        if (!ArrayUtils.isEmptyArray(score.times)) {
            String timeText = formatTime(score.times[0]);
            editTime.setText(timeText);
            editTime.setSelection(timeText.length());

            // Verify that there is a time string corresponding to stage time
            double[] times = score.getTimesFromField("string0");
            editImage.setVisibility(times.length > 0 ? View.VISIBLE : View.GONE);
        }

        TextView stringLabel = (TextView) findViewByIdGeneric(ViewIds.string0);
        bindStringField(0, editTime, stringLabel, editImage);

        boolean selectTime = false;
        if (stage.countsTargets) {
            // Empty or unparsable text parses to 0.0, so a fresh time below 0.1 opens the
            // keyboard, while a stored "45.2" keeps it hidden.
            double curTime = NumberFormatter.parseDoubleOrDefault(editTime.getText().toString(), 0.0);
            if (curTime < 0.1) {
                selectTime = true;
            }
        }

        // Show the keyboard only while no time has been entered yet
        getWindow().setSoftInputMode(
                (selectTime ? WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE : WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) |
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Picks the grid by score type and adds rows only for the two PRS types handled here. Any
     * other type leaves the list empty.
     */
    public void populateRows() {
        LinearLayout list = (LinearLayout) findViewByIdGeneric(ViewIds.target_list);

        if (stage.scoreType == Stage.ScoreType.ScoreType_PrsPrecisionRifle) {
            LinearLayout row;
            // Inflating with the list as parent but without attaching gives the header the
            // LinearLayout's layout params before addView.
            row = (LinearLayout) getLayoutInflater().inflate(R.layout.edit_scores_prs_targets, list, false);
            // Tag the header row so that it sticks to the top of the list
            row.setTag("sticky-nonconstant-hastransparancy");

            // Header cells get plain text on a white background, unlike the drawable-backed data
            // cells.
            setCellText((TextView) row.getChildAt(0), "#");
            setCellText((TextView) row.getChildAt(1), "Hit");
            setCellText((TextView) row.getChildAt(2), "Miss");

            list.addView(row);

            // One row per active target. Index i also selects that target's entry in
            // score.packedShots.
            ArrayList<StageScore> targets = stage.getActiveTargets();

            for (int i = 0; i < targets.size(); i++) {
                StageScore target = targets.get(i);
                addStageRow(list, i, target);
            }

        } else if (stage.scoreType == Stage.ScoreType.ScoreType_PrsShotsLimited) {
            int shotCount = stage.shotCount;

            if (score.shotCodes == null) {
                // A new shot array is zero-filled, and addShotRow shows code 0 as Miss, so
                // untouched shots start out marked as misses rather than unset.
                score.shotCodes = new int[shotCount];
            }

            LinearLayout row;
            row = (LinearLayout) getLayoutInflater().inflate(R.layout.edit_scores_prs_targets2, list, false);
            // Tag the header row so that it sticks to the top of the list
            row.setTag("sticky-nonconstant-hastransparancy");

            setCellText((TextView) row.getChildAt(0), "#");
            setCellText((TextView) row.getChildAt(1), "1pt");
            setCellText((TextView) row.getChildAt(2), "2pt");
            setCellText((TextView) row.getChildAt(3), "Miss");
            setCellText((TextView) row.getChildAt(4), "NS");

            list.addView(row);

            // Bounded by the shorter of shotCount and the stored array, so a stored array shorter
            // than shotCount shows only the shots it holds.
            for (int i = 0; i < shotCount && i < score.shotCodes.length; i++) {
                addShotRow(list, i);
            }
        }
    }

    /**
     * Sets a header cell's text and paints it white.
     */
    public void setCellText(TextView textView, String string) {
        textView.setText(string);
        textView.setBackgroundColor(Color.WHITE);
    }

    /**
     * Builds the hit/miss row for target i. score.packedShots must already have an entry at i. The
     * codes are 1 for a hit, 0 for a miss and 99999 for unset.
     */
    public void addStageRow(LinearLayout list, int i, StageScore target) {
        final int index = i;
        final LinearLayout row = (LinearLayout) getLayoutInflater().inflate(R.layout.edit_scores_prs_targets, list, false);
        TextView targetLabel = (TextView) row.getChildAt(0);
        String label = target.label;
        if (StringUtils.isBlank(label)) {
            label = getString(R.string.stage_edit_target_name, Integer.toString(target.count));
        }
        // The target's bonus is appended at two decimals, e.g. " (2.00)" for a bonus of 2.
        label = label + " (" + NumberFormatter.formatTwoDecimals(target.bonus) + ")";
        targetLabel.setText(label);

        final TextView hitCheckBox = (TextView) row.getChildAt(1);
        hitCheckBox.setTypeface(null, Typeface.BOLD);

        final TextView missCheckBox = (TextView) row.getChildAt(2);
        missCheckBox.setTypeface(null, Typeface.BOLD);

        targetLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap first hides the soft keyboard, which the time field may have opened.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(targetLabel.getWindowToken(), 0);

                // Writing 99999 marks the target unset: both cells go blank with the incomplete
                // background.
                score.packedShots[index] = 99999;
                resetCells(hitCheckBox, missCheckBox);
            }
        });

        hitCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(hitCheckBox.getWindowToken(), 0);

                score.packedShots[index] = 1;
                setPairState(hitCheckBox, missCheckBox, "1", "", DrawableIds.customcomplete);
            }
        });

        missCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(missCheckBox.getWindowToken(), 0);

                score.packedShots[index] = 0;
                setPairState(hitCheckBox, missCheckBox, "", "1", DrawableIds.customcomplete);
            }
        });

        // The initial state comes from the stored code. 0 shows Miss, any other value below 99999
        // (negatives included) shows Hit, and 99999 or more leaves both cells blank with the
        // incomplete style.
        long packedShot = score.packedShots[index];

        int style;

        String hitText;
        String missText;
        if (packedShot == 0) {
            hitText = "";
            missText = "1";
            style = DrawableIds.customcomplete;
        } else {
            if (packedShot < 99999) {
                hitText = "1";
                missText = "";
                style = DrawableIds.customcomplete;
            } else {
                hitText = "";
                missText = "";
                style = DrawableIds.customincomplete;
            }
        }

        // The row is attached before setPairState, which also recalculates and saves, so building
        // N rows saves N times.
        list.addView(row);
        setPairState(hitCheckBox, missCheckBox, hitText, missText, style);
    }

    /**
     * Builds the row for shot i, labelled with its 1-based number. The codes are 1 and 2 for
     * points, 0 for a miss, -1 for no shot and 99999 for unset.
     */
    public void addShotRow(LinearLayout list, int i) {
        final int index = i;
        final LinearLayout row = (LinearLayout) getLayoutInflater().inflate(R.layout.edit_scores_prs_targets2, list, false);
        TextView targetLabel = (TextView) row.getChildAt(0);
        String label = getString(R.string.scores_edit_shot_num, Integer.toString(i + 1));
        targetLabel.setText(label);

        final TextView onePointCheckBox = (TextView) row.getChildAt(1);
        onePointCheckBox.setTypeface(null, Typeface.BOLD);

        final TextView twoPointCheckBox = (TextView) row.getChildAt(2);
        twoPointCheckBox.setTypeface(null, Typeface.BOLD);

        final TextView missedCheckBox = (TextView) row.getChildAt(3);
        missedCheckBox.setTypeface(null, Typeface.BOLD);

        final TextView noShotCheckBox = (TextView) row.getChildAt(4);
        noShotCheckBox.setTypeface(null, Typeface.BOLD);

        targetLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(targetLabel.getWindowToken(), 0);

                // Label tap resets this shot to the unset code and blanks all four cells.
                score.shotCodes[index] = 99999;
                resetCells(onePointCheckBox, twoPointCheckBox, missedCheckBox, noShotCheckBox);
            }
        });

        onePointCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(onePointCheckBox.getWindowToken(), 0);

                score.shotCodes[index] = 1;
                setQuadState(onePointCheckBox, twoPointCheckBox, missedCheckBox, noShotCheckBox, "1", "", "", "", DrawableIds.customcomplete);
            }
        });

        twoPointCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(twoPointCheckBox.getWindowToken(), 0);

                score.shotCodes[index] = 2;
                setQuadState(onePointCheckBox, twoPointCheckBox, missedCheckBox, noShotCheckBox, "", "1", "", "", DrawableIds.customcomplete);
            }
        });

        missedCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(missedCheckBox.getWindowToken(), 0);

                score.shotCodes[index] = 0;
                setQuadState(onePointCheckBox, twoPointCheckBox, missedCheckBox, noShotCheckBox, "", "", "1", "", DrawableIds.customcomplete);
            }
        });

        noShotCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(missedCheckBox.getWindowToken(), 0);

                // -1 records a no-shot, which the initial mapping below shows in the NS column.
                score.shotCodes[index] = -1;
                setQuadState(onePointCheckBox, twoPointCheckBox, missedCheckBox, noShotCheckBox, "", "", "", "1", DrawableIds.customcomplete);
            }
        });

        int packedShot = score.shotCodes[index];

        int style;

        String onePointText;
        String twoPointText;
        String missedText;
        String noShotText;
        // Maps the stored code to the marked cell. Any negative code shows NS, and any code above
        // 2 leaves all four cells blank.
        if (packedShot < 0) {
            onePointText = "";
            twoPointText = "";
            missedText = "";
            noShotText = "1";
        } else if (packedShot == 0) {
            onePointText = "";
            twoPointText = "";
            missedText = "1";
            noShotText = "";
        } else if (packedShot == 1) {
            onePointText = "1";
            twoPointText = "";
            missedText = "";
            noShotText = "";
        } else if (packedShot == 2) {
            onePointText = "";
            twoPointText = "1";
            missedText = "";
            noShotText = "";
        } else {
            onePointText = "";
            twoPointText = "";
            missedText = "";
            noShotText = "";
        }

        // The style depends only on the code: below 99999 draws complete, and 99999 or above draws
        // incomplete.
        if (packedShot < 99999) {
            style = DrawableIds.customcomplete;
        } else {
            style = DrawableIds.customincomplete;
        }

        list.addView(row);
        // Attached before setQuadState so the row is in the list when that call recalculates and
        // saves.
        setQuadState(onePointCheckBox, twoPointCheckBox, missedCheckBox, noShotCheckBox, onePointText, twoPointText, missedText, noShotText, style);
    }

    /**
     * Marks one of two cells, gives both the same background, then recalculates and saves.
     */
    public void setPairState(TextView one, TextView two, String oneText, String twoText, int style) {
        one.setText(oneText);
        two.setText(twoText);

        one.setBackgroundResource(style);
        two.setBackgroundResource(style);

        saveAndRefresh(score);
    }

    /**
     * Four-cell version of setPairState: sets each text, gives all four the same background, then
     * recalculates and saves.
     */
    public void setQuadState(TextView one, TextView two, TextView three, TextView four, String oneText, String twoText, String threeText, String fourText, int style) {
        one.setText(oneText);
        two.setText(twoText);
        three.setText(threeText);
        four.setText(fourText);

        one.setBackgroundResource(style);
        two.setBackgroundResource(style);
        three.setBackgroundResource(style);
        four.setBackgroundResource(style);

        saveAndRefresh(score);
    }

    /**
     * Blanks every given cell with the incomplete background, then recalculates and saves once for
     * the whole set.
     */
    public void resetCells(TextView... cells) {
        for (TextView cell : cells) {
            cell.setText("");
            cell.setBackgroundResource(DrawableIds.customincomplete);
        }

        saveAndRefresh(score);
    }

    public void saveAndRefresh(StageResult score) {
        // Every caller here passes the activity's own score, the same object that is saved below.
        score.recalculate(AppState.currentMatch, shooter, stage, false);
        // The status line shows the result's completion label through the scores_edit_status
        // string.
        String status = getString(R.string.scores_edit_status, score.getCompletionLabel());
        statusView.setText(status);
        AppState.saveScores(this.score, stage);
    }
}
