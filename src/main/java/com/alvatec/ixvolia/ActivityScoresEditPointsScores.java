/*
 * Builds an editing screen for a points-scored stage. It shows an optional stage time field, then
 * one header row per active target, each followed by a counter row for every scoring zone.
 * initLayout runs setupTimeEntry, populateTargetRows and updateTotalPoints in that order, so the
 * time divider sits above the target rows and the total is summed only after score.hitCounts has
 * been sized to the targets. Each zone's text watcher and its plus/minus buttons share that
 * target's row of score.hitCounts and write counts straight into it. They then refresh the target
 * header and the grand total. Time edits go through persistScore, which stamps the result and
 * recalculates it.
 */
package com.alvatec.ixvolia;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.base.AccessGate;
import app.base.DisplayUtils;
import app.base.AppState;

import app.model.Stage;
import app.model.StageResult;
import app.model.StageScore;
import app.model.TargetZone;

import app.res.ViewIds;

import app.util.ArrayUtils;
import app.util.NumberFormatter;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActivityScoresEditPointsScores extends ScoresEditActivity {
    /**
     * Time field for the first string. It stays null when setupTimeEntry returns early, and
     * getEditFields and getIndicatorViews test for that.
     */
    public EditText editTime;
    public ImageView editImage;

    /**
     * Active targets in display order. Index i here matches row i of score.hitCounts, and
     * updateTotalPoints pairs the two by that index.
     */
    public ArrayList<StageScore> targets;

    @Override
    public void initLayout(Bundle savedInstanceState) {
        setupTimeEntry();
        populateTargetRows();
        updateTotalPoints();

        TextView dnfCheckBox = (TextView) findViewById(ViewIds.dnf);
        dnfCheckBox.setText(R.string.scores_edit_dnf);

        // If this is an existing stage score, hide soft keyboard
        if (existingScore != null) {
            // This runs after setupTimeEntry. For an existing score, this hidden mode replaces the
            // visible mode chosen there when the stored time was below 0.1.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    @Override
    public List<EditText> getEditFields() {
        // Returns the time field only when it was created, so stages without a time entry give an
        // empty list.
        return (editTime != null ? Collections.singletonList(editTime) : Collections.<EditText>emptyList());
    }

    @Override
    public List<ImageView> getIndicatorViews() {
        // editTime and editImage are assigned together in setupTimeEntry, so a non-null editTime
        // means editImage has been looked up too.
        return (editTime != null ? Collections.singletonList(editImage) : Collections.<ImageView>emptyList());
    }

    @Override
    public int getLayoutId() {
        return R.layout.edit_scores_points;
    }

    @Override
    public void persistScore(StageResult score) {
        score.name = shooter.getEffectiveName();
        // Every call sets the shooter's effective name and a fresh timestamp uid, so each time
        // edit renews the uid.
        score.uid = StringUtils.nowTimestamp();

        if (stage.countsTargets) {
            if (editTime != null) {
                // Blank or unparsable text stores 0.0 as the single time. For example, "" gives
                // {0.0} and "12.3" gives {12.3}.
                score.times = new double[]{ NumberFormatter.parseDoubleOrDefault(editTime.getText().toString(), 0.0) };
            }
        }

        // Recalculates against AppState.currentMatch once the name, uid and time are in place, so
        // the recalculation sees the new time.
        score.recalculate(AppState.currentMatch, shooter, stage, false);
    }

    @Override
    public String formatTime(double timeSeconds) {
        // Stage times on this screen are shown with one decimal, e.g. 12.34 as "12.3".
        return NumberFormatter.formatOneDecimal(timeSeconds);
    }

    public final void setupTimeEntry() {
        if (stage.countsTargets) {
            // Both early returns leave editTime and editImage null: stages that don't count
            // targets, and NRA action stages with no rounds.
            if (stage.scoreType == Stage.ScoreType.ScoreType_NraAction && stage.roundCount == 0) {
                return;
            }

            findViewById(ViewIds.timeLayout).setVisibility(View.VISIBLE);
        } else {
            return;
        }

        // The divider goes into target_list before populateTargetRows appends any target, so it
        // separates the time area from the first target.
        View dividerView = new View(this);
        dividerView.setBackgroundColor(AccessGate.dividerColor);
        dividerView.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.FILL_PARENT, 1));
        LinearLayout list = (LinearLayout) findViewByIdGeneric(ViewIds.target_list);
        list.addView(dividerView);

        editTime = (EditText) findViewByIdGeneric(ViewIds.edit_scores_time);
        editImage = (ImageView) findViewByIdGeneric(ViewIds.edit_scores_image);

        // Nook devices get the phone keypad for numeric entry.
        if (DisplayUtils.isNookDevice()) {
            editTime.setInputType(InputType.TYPE_CLASS_PHONE);
        }
        editTime.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // The watcher clears the stored string0 times and hides the indicator before persisting.
        // As a result, the indicator shows only while the time is still backed by a string0 field.
        editTime.addTextChangedListener(new PrsTimeTextWatcher(editTime, this) {
            @Override
            public void onTimeChanged() {
                // Drop the stored time string for the first string
                ActivityScoresEditPointsScores.this.score.removeField("string0");
                ActivityScoresEditPointsScores.this.editImage.setVisibility(View.GONE);

                ActivityScoresEditPointsScores.this.persistScore(ActivityScoresEditPointsScores.this.score);
            }
        });

        LinearLayout timeLayout = (LinearLayout) findViewByIdGeneric(ViewIds.timeLayout);
        // The early return above means countsTargets is true here, so this always resolves to
        // visible.
        timeLayout.setVisibility(stage.countsTargets ? View.VISIBLE : View.GONE);

        // Prefills the field from the first stored time with the cursor at the end. The indicator
        // shows only if the string0 field still yields at least one time.
        if (!ArrayUtils.isEmptyArray(score.times)) {
            String timeText = formatTime(score.times[0]);
            editTime.setText(timeText);
            editTime.setSelection(timeText.length());

            // Verify that there is a time string corresponding to stage time
            double[] times = score.getTimesFromField("string0");
            editImage.setVisibility(times.length > 0 ? View.VISIBLE : View.GONE);
        }

        TextView stringLabel = (TextView) findViewByIdGeneric(ViewIds.string0);
        // Hands slot 0 to the base class together with its field, label and indicator.
        bindStringField(0, editTime, stringLabel, editImage);

        boolean selectTime = false;
        if (stage.countsTargets) {
            // Empty or unparsable text parses to 0.0, so a fresh entry is below 0.1 and opens the
            // keyboard. A stored "45.2" keeps it hidden.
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
     * Sizes score.hitCounts to the active targets, then for each target appends to target_list a
     * header row, one counter row per zone and a divider.
     */
    public final void populateTargetRows() {
        // Populate the target list
        targets = Stage.activeTargets(stage.secondaryTargets);

        if (score.hitCounts == null) {
            // A new result gets one zero-filled row per target, each as long as that target's zone
            // list.
            score.hitCounts = new int[targets.size()][];

            for (int i = 0; i < targets.size(); i++) {
                score.hitCounts[i] = new int[targets.get(i).items.size()];
            }
        } else if (score.hitCounts.length < targets.size()) {
            // Do not want a result with too few targets
            final int[][] tmpHitCounts = score.hitCounts;

            score.hitCounts = new int[targets.size()][];

            // Existing rows are copied by reference, so their counts survive, and only the missing
            // targets get fresh zero rows. With 2 stored rows and 3 targets, rows 0 and 1 are kept
            // and row 2 is allocated. A longer array is left unchanged.
            System.arraycopy(tmpHitCounts, 0, score.hitCounts, 0, tmpHitCounts.length);

            for (int i = tmpHitCounts.length; i < targets.size(); i++) {
                score.hitCounts[i] = new int[targets.get(i).items.size()];
            }
        }

        LinearLayout list = (LinearLayout) findViewByIdGeneric(ViewIds.target_list);
        LayoutInflater inflater = getLayoutInflater();

        for (int targetIndex = 0; targetIndex < targets.size(); targetIndex++) {
            final StageScore target = targets.get(targetIndex);
            // This row array is shared by the watcher and both buttons of every zone in this
            // target, so all of them write into score.hitCounts directly.
            final int hitCounts[] = score.hitCounts[targetIndex];

            final LinearLayout targetRow;
            targetRow = (LinearLayout) inflater.inflate(R.layout.target_row, null);
            list.addView(targetRow);

            updateRowTitle(targetRow, stage.scoreType, target, hitCounts);

            final ArrayList<LinearLayout> pointRows = new ArrayList<LinearLayout>();

            if (targets.size() == 1 && stage.scoreType == Stage.ScoreType.ScoreType_ProAm) {
                // With a single target the target header row is hidden
                targetRow.setVisibility(View.GONE);
            } else {
                // Point rows start visible for every target, so the toggle starts expanded and the
                // first tap hides them.
                final boolean startExpanded = true;

                // Show/hide point level details when clicking on rows
                targetRow.setOnClickListener(new View.OnClickListener() {
                    boolean expanded;

                    {
                        // The instance initializer copies the captured final local into the
                        // listener's own flag, which each tap can then change.
                        this.expanded = startExpanded;
                    }

                    public void onClick(View v) {
                        // Each tap sets every point row of this target to the opposite of the
                        // flag, then inverts the flag. Starting expanded, the first tap hides the
                        // rows and the second shows them again.
                        for (LinearLayout pointRow : pointRows) {
                            pointRow.setVisibility(this.expanded ? View.GONE : View.VISIBLE);
                        }

                        this.expanded = !this.expanded;
                    }
                });
            }

            // Stops at the shorter of the zone list and the stored row, so a stored row with fewer
            // counts than zones shows only the zones it covers.
            for (int pointIndex = 0; (pointIndex < target.items.size()) && (pointIndex < hitCounts.length); pointIndex++) {
                final LinearLayout pointRow;
                pointRow = (LinearLayout) inflater.inflate(R.layout.points_down_row, null);

                TargetZone point = target.items.get(pointIndex);

                String pointLabel = point.name;
                // Names that already contain a parenthesis are shown unchanged. Otherwise the zone
                // value is appended, e.g. "A" worth 5 becomes "A (5.00)".
                if (pointLabel.indexOf('(') == -1) {
                    pointLabel += " (" + NumberFormatter.formatTwoDecimals(point.points) + ")";
                }

                TextView nameView = (TextView) pointRow.findViewById(ViewIds.name);
                nameView.setText(pointLabel);

                final EditText editView = (EditText) pointRow.findViewById(ViewIds.text);
                int itemCount = hitCounts[pointIndex];
                // Zero and negative counts both display as "0".
                editView.setText(itemCount > 0 ? Integer.toString(itemCount) : "0");
                editView.addTextChangedListener(new PointsTextWatcher(targetRow, editView, target, hitCounts, pointIndex, stage.scoreType));
                // Select-all on focus lets a typed digit replace the whole count.
                editView.setSelectAllOnFocus(true);
                editView.setImeOptions(EditorInfo.IME_ACTION_NEXT);

                if (DisplayUtils.isNookDevice()) {
                    editView.setInputType(InputType.TYPE_CLASS_PHONE);
                }

                Button plusView = (Button) pointRow.findViewById(ViewIds.plus);
                plusView.setOnClickListener(new PlusClickListener(targetRow, editView, target, hitCounts, pointIndex, stage.scoreType));

                Button minusView = (Button) pointRow.findViewById(ViewIds.minus);
                minusView.setOnClickListener(new MinusClickListener(targetRow, editView, target, hitCounts, pointIndex, stage.scoreType));

                pointRows.add(pointRow);
                // Point rows are appended to the list right after their header rather than nested
                // in it. That is why the header toggle keeps its own pointRows list.
                list.addView(pointRow);
            }

            // A divider closes each target's block of rows.
            View dividerView = new View(this);
            dividerView.setBackgroundColor(AccessGate.dividerColor);
            dividerView.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.FILL_PARENT, 1));
            list.addView(dividerView);
        }
    }

    public void updateRowTitle(LinearLayout row, Stage.ScoreType scoringType, StageScore target, int hitCounts[]) {
        // The left text is the label, or a numbered default name, followed by computeScore over
        // the scoringType limit. A target labelled T1 scoring 3 with scoringType 6 reads "T1
        // (3/6)". The right text is computePoints at two decimals.
        int points = target.computeScore(hitCounts, stage.scoreType);
        String name_string = !StringUtils.isBlank(target.label) ? target.label : getString(R.string.targets_edit_name_row, Integer.toString(target.count));
        name_string += " (" + points + "/" + target.scoringType + ")";

        TextView nameView = (TextView) row.findViewById(ViewIds.name);
        nameView.setText(name_string);

        double fms = target.computePoints(hitCounts);

        TextView textView = (TextView) row.findViewById(ViewIds.text);
        textView.setText(NumberFormatter.formatTwoDecimals(fms));
    }

    public void updateTotalPoints() {
        // populateTargetRows must have run first, so that hitCounts is non-null and targets is
        // set.
        int N = score.hitCounts.length;

        double points = 0.0;

        // Sums over the shorter of hitCounts and targets. Targets worth 3.5 and 4.25 give "7.75".
        for (int i = 0; i < N && i < targets.size(); i++) {
            points += targets.get(i).computePoints(score.hitCounts[i]);
        }

        TextView totalPoints = (TextView) findViewByIdGeneric(ViewIds.totalPoints);

        totalPoints.setText(NumberFormatter.formatTwoDecimals(points));
    }

    /**
     * Keeps hits[index] equal to the parsed text of one zone's count field, and refreshes the
     * target header and total on every change.
     */
    public final class PointsTextWatcher implements TextWatcher {
        public final LinearLayout rowLayout;
        public final TextView pointsView;
        public final StageScore target;
        public final int[] hits;
        public final int index;
        public final Stage.ScoreType scoreType;

        public PointsTextWatcher(LinearLayout rowLayout, TextView pointsView, StageScore target, int[] hits, int index, Stage.ScoreType scoreType) {
            this.rowLayout = rowLayout;
            this.pointsView = pointsView;
            this.target = target;
            this.hits = hits;
            this.index = index;
            this.scoreType = scoreType;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Empty or unparsable text counts as 0.
            int counts = NumberFormatter.parseIntOrDefault(pointsView.getText().toString(), 0);
            hits[index] = counts;

            int totalScores = this.target.computeScore(hits, scoreType);

            // A count over the limit is still kept in hits. The toast only warns that computeScore
            // now exceeds scoringType.
            if (totalScores > target.scoringType) {
                Toast toast = Toast.makeText(pointsView.getContext(), pointsView.getContext().getString(R.string.scores_edit_max_hits2, Integer.toString(target.scoringType)), Toast.LENGTH_SHORT);
                toast.show();
            }

            updateRowTitle(rowLayout, scoreType, target, hits);
            updateTotalPoints();
        }
    }

    /**
     * Raises one zone's count by one and warns when the target goes over its limit.
     */
    public final class PlusClickListener implements View.OnClickListener {
        public final LinearLayout rowLayout;
        public final TextView pointsView;
        public final StageScore target;
        public final int[] hits;
        public final int index;
        public final Stage.ScoreType scoreType;

        public PlusClickListener(LinearLayout rowLayout, TextView pointsView, StageScore target, int[] hits, int index, Stage.ScoreType scoreType) {
            this.rowLayout = rowLayout;
            this.pointsView = pointsView;
            this.target = target;
            this.hits = hits;
            this.index = index;
            this.scoreType = scoreType;
        }

        public void onClick(View v) {
            int counts = NumberFormatter.parseIntOrDefault(pointsView.getText().toString(), 0);
            // Starts from the field's current text, so an empty field goes to 1.
            counts += 1;

            this.hits[index] = counts;

            int totalScores = this.target.computeScore(hits, scoreType);
            if (totalScores > target.scoringType) {
                Toast toast = Toast.makeText(pointsView.getContext(), pointsView.getContext().getString(R.string.scores_edit_max_hits2, Integer.toString(target.scoringType)), Toast.LENGTH_SHORT);
                toast.show();
            }

            String newText = Integer.toString(counts);

            // setText also fires this field's PointsTextWatcher, which parses the new text back
            // into hits[index] and refreshes the header and total as well.
            pointsView.setText(newText);

            // Selecting the whole number lets the next typed digit replace it.
            if (pointsView instanceof EditText) {
                ((EditText) pointsView).setSelection(0, newText.length());
            }

            updateRowTitle(rowLayout, scoreType, target, hits);
            updateTotalPoints();
        }
    }

    /**
     * Lowers one zone's count by one, never below zero.
     */
    public final class MinusClickListener implements View.OnClickListener {
        public final LinearLayout rowLayout;
        public final TextView pointsView;
        public final StageScore target;
        public final int[] hits;
        public final int index;
        public final Stage.ScoreType scoreType;

        public MinusClickListener(LinearLayout rowLayout, TextView pointsView, StageScore target, int[] hits, int index, Stage.ScoreType scoreType) {
            this.rowLayout = rowLayout;
            this.pointsView = pointsView;
            this.target = target;
            this.hits = hits;
            this.index = index;
            this.scoreType = scoreType;
        }

        public void onClick(View v) {
            int counts = NumberFormatter.parseIntOrDefault(pointsView.getText().toString(), 0);
            counts -= 1;
            // Clamps at zero, so "0" stays "0". Unlike the plus button, no over-limit check is
            // made here.
            if (counts < 0) {
                counts = 0;
            }

            this.hits[index] = counts;

            String newText = Integer.toString(counts);

            // As with the plus button, setText triggers the field's watcher, which stores the same
            // count again.
            pointsView.setText(newText);

            if (pointsView instanceof EditText) {
                ((EditText) pointsView).setSelection(0, newText.length());
            }

            updateRowTitle(rowLayout, scoreType, target, hits);
            updateTotalPoints();
        }
    }
}
