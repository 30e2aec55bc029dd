/*
 * Drives the form for creating or editing an ICORE-style stage. onInitStage wires the views and
 * listeners, then fills the form from the inherited stage when editing or from defaults when
 * creating. The shared targets list is kept the same length as the number in the targets field by
 * syncTargetCount, which runs before the summary, the targets editor, the change check and the
 * save. saveStage validates the form, copies it into a new or existing Stage through
 * copyFormToStage and hands the stage to AppState. Picking the steel score type swaps which rows
 * are shown, through applyScoreType.
 */
package com.alvatec.ixvolia;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import app.base.Dialogs;
import app.base.AppState;
import app.base.StageEditActivity;
import app.base.TextChangeWatcher;
import app.model.Match;
import app.model.ScoringItem;
import app.model.Stage;
import app.model.StageScore;
import app.res.ViewIds;
import app.util.NumberFormatter;
import app.util.StringUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * A single activity handles all four ICORE score types listed in scoreTypes, and the score type
 * button's label is the source of truth for the chosen type.
 */
public class ActivityModifyStageICORE extends StageEditActivity {
    /**
     * Working copy of the stage's targets; its length follows the targets field, and each entry's
     * count is renumbered from 1.
     */
    public ArrayList<StageScore> targets;
    public ArrayList<ScoringItem> penaltyItems, bonusItems;
    public EditText stageNameField, targetsField, platesField, maxTime, plateNpms, classifierLabel;
    public CheckBox noShootsCheck, classifierCheck;
    public Button scoreTypeButton, editTargetsButton;
    public TableRow classifierRow;
    public TextView minRoundsView, maxPointsView, stringsCount, worstString;

    /**
     * Order here is the order shown in the score type dialog, and fromLabel resolves labels only
     * against these entries.
     */
    public static final Stage.ScoreType[] scoreTypes = { Stage.ScoreType.ScoreType_IcoreShotsUnlimited, Stage.ScoreType.ScoreType_IcoreShotsLimited,
            Stage.ScoreType.ScoreType_IcoreFixedTime, Stage.ScoreType.ScoreType_IcoreSteel };

    @Override
    public void onInitStage(Bundle savedInstanceState)
    {
        setContentView(R.layout.edit_stage_icore);

        final Match match = AppState.currentMatch;
        targets = new ArrayList<StageScore>();
        penaltyItems = new ArrayList<ScoringItem>();
        bonusItems = new ArrayList<ScoringItem>();

        minRoundsView = (TextView) findViewById(ViewIds.minRounds);
        maxPointsView = (TextView) findViewById(ViewIds.maxPoints);

        stageNameField = (EditText) findViewById(ViewIds.edit_stage_name);
        scoreTypeButton = (Button) findViewById(ViewIds.currScoreType);
        stringsCount = (TextView) findViewById(ViewIds.edit_stage_strings);
        worstString = (TextView) findViewById(ViewIds.edit_stage_worst_string);
        maxTime = (EditText) findViewById(ViewIds.edit_stage_max_time);
        classifierCheck = (CheckBox) findViewById(ViewIds.edit_stage_classifier);
        classifierLabel = (EditText) findViewById(ViewIds.classifierIDLabel);
        targetsField = (EditText) findViewById(ViewIds.edit_stage_targets);
        noShootsCheck = (CheckBox) findViewById(ViewIds.edit_stage_no_shoots);
        platesField = (EditText) findViewById(ViewIds.edit_stage_plates);
        plateNpms = (EditText) findViewById(ViewIds.edit_stage_plates_npms);
        classifierRow = (TableRow) findViewById(ViewIds.classifierID);
        // Starts hidden; the classifier checkbox listener and onBriefingSaved reveal it.
        classifierRow.setVisibility(View.GONE);

        targetsField.addTextChangedListener(new TextChangeWatcher()
        {
            @Override
            public void onTextUpdated()
            {
                // digitsOr decides the field's accepted text from the previous and current values.
                // When it hands back the previous text, the field is reset to it and the summary
                // is not recalculated.
                String newStr = StringUtils.digitsOr(
                    previousText,
                    targetsField.getText().toString()
                );



                if ( previousText.equals( newStr ) )
                {

                    targetsField.setText(newStr);

                }
                else
                {

                    // Keeps the cursor at the end of the accepted text, then recomputes min rounds
                    // and max points from the new target count.
                    targetsField.setSelection(targetsField.getText().length());
                    updateSummary();

                }

            }
        });

        editTargetsButton = (Button) findViewById(ViewIds.edit_stage_edit_targets);
        editTargetsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {

                int targetCount =
                    NumberFormatter.parseIntOrDefault(
                        targetsField.getText().toString(),
                        0
                    );


                // An empty, zero or unparseable count shows a toast instead of opening the editor.
                if ( targetCount > 0 )
                {

                    // Resizes the list to the field's count first, so the editor receives exactly
                    // that many numbered targets.
                    syncTargetCount();

                    ActivityModifyTargetsIcore.launch(
                        ActivityModifyStageICORE.this,
                        targets,
                        stageNameField.getText().toString()
                    );

                }
                else
                {

                    Toast.makeText(
                        ActivityModifyStageICORE.this,
                        R.string.stage_edit_no_targets,
                        Toast.LENGTH_SHORT
                    ).show();

                }


            }
        });

        Button plusButton = (Button) findViewById(ViewIds.edit_stage_strings_plus);
        plusButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {

                int currStrings =
                    NumberFormatter.parseIntOrDefault(
                        stringsCount.getText().toString(),
                        0
                    );


                // Caps the string count at 10; pressing plus at "10" does nothing.
                if (currStrings < 10)
                {

                    stringsCount.setText(Integer.toString(currStrings + 1));

                }


            }
        });

        Button minusButton = (Button) findViewById(ViewIds.edit_stage_strings_minus);
        minusButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {

                int currStrings =
                    NumberFormatter.parseIntOrDefault(
                        stringsCount.getText().toString(),
                        0
                    );


                // The string count never drops below 1. Example: strings 3 and worst 2 become
                // strings 2; then 2 > 1, so worst is clamped to 1, keeping worst at most strings
                // minus one.
                if (currStrings > 1)
                {

                    currStrings = currStrings - 1;

                    stringsCount.setText(Integer.toString(currStrings));

                    int worstStrings =
                        NumberFormatter.parseIntOrDefault(
                            worstString.getText().toString(),
                            1
                        );


                    if (worstStrings > currStrings - 1)
                    {

                        worstStrings = currStrings == 0 ? 0 : currStrings - 1;

                        worstString.setText(Integer.toString(worstStrings));

                    }

                }


            }
        });

        // This row is hidden again by applyScoreType further down unless the type is steel, so
        // that later call decides the final visibility.
        findViewById(ViewIds.edit_stage_worst_string_row).setVisibility(View.VISIBLE);

        Button worstStringsPlus = (Button) findViewById(ViewIds.edit_stage_worst_string_plus);
        worstStringsPlus.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {

                int currStrings =
                    NumberFormatter.parseIntOrDefault(
                        stringsCount.getText().toString(),
                        0
                    );


                int worstStrings =
                    NumberFormatter.parseIntOrDefault(
                        worstString.getText().toString(),
                        1
                    );


                // Worst string only rises while it is below strings minus one. Example: with 3
                // strings, worst goes 1 → 2 and then stops.
                if (worstStrings < currStrings - 1)
                {

                    worstString.setText(Integer.toString(worstStrings + 1));

                }


            }
        });

        Button worstStringsMinus = (Button) findViewById(ViewIds.edit_stage_worst_string_minus);
        worstStringsMinus.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {

                int worstStrings =
                    NumberFormatter.parseIntOrDefault(
                        worstString.getText().toString(),
                        1
                    );


                // Worst string can drop to 0 but no lower.
                if (worstStrings > 0)
                {

                    worstString.setText(Integer.toString(worstStrings - 1));

                }


            }
        });

        classifierCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {

                classifierRow.setVisibility(isChecked ? View.VISIBLE : View.GONE);

            }
        });

        platesField.addTextChangedListener(new TextChangeWatcher()
        {
            @Override
            public void onTextUpdated()
            {
                String newStr = StringUtils.digitsOr(
                    previousText,
                    platesField.getText().toString()
                );



                if ( previousText.equals( newStr ) )
                {

                    platesField.setText(newStr);

                }
                else
                {

                    platesField.setSelection(platesField.getText().length());
                    updateSummary();

                }

            }
        });

        plateNpms.addTextChangedListener(new TextChangeWatcher()
        {
            @Override
            public void onTextUpdated()
            {
                String newStr = StringUtils.digitsOr(
                    previousText,
                    plateNpms.getText().toString()
                );



                if ( previousText.equals( newStr ) )
                {

                    plateNpms.setText(newStr);

                }
                else
                {

                    plateNpms.setSelection(plateNpms.getText().length());
                    updateSummary();

                }

            }
        });

        // A stageIndex of -1 means a new stage; otherwise onBriefingSaved fills the form from the
        // inherited stage, which must already be set.
        if (stageIndex != -1) {
            onBriefingSaved();
        } else {
            // A new stage defaults to the first score type and one string, and its name is built
            // from the next stage number. Example: a match with 4 stages suggests stage 5.
            stage = new Stage();
            stage.scoreType = Stage.ScoreType.ScoreType_IcoreShotsUnlimited;
            scoreTypeButton.setText(stage.scoreType.label);

            String stageName = getString(
                R.string.stage_edit_name_text,
                Integer.toString(match.getStages().size() + 1)
            );
            stageNameField.setText(stageName);
            stageNameField.setSelection(stageName.length());
            stringsCount.setText("1");
        }

        // Must run after stage is set on both branches, because it reads stage.scoreType to choose
        // the visible rows.
        applyScoreType(stage.scoreType);
        updateSummary();

        // The penalty checklist is seeded from stage.excludedTargets. copyFormToStage writes the
        // unchecked penalty indices back to that same field.
        setupCheckList(
            findViewById(ViewIds.edit_stage_penalties_row),
            findViewById(ViewIds.edit_penalties),
            findViewById(ViewIds.edit_stage_penalties_label),
            (LinearLayout) findViewById(ViewIds.edit_stage_penalties_list),
            match.penalties,
            stage.excludedTargets
        );

        // The bonus checklist is seeded from stage.dnfTargets and read back the same way on save.
        setupCheckList(
            findViewById(ViewIds.edit_stage_bonuses_row),
            findViewById(ViewIds.edit_bonuses),
            findViewById(ViewIds.edit_stage_bonuses_label),
            (LinearLayout) findViewById(ViewIds.edit_stage_bonuses_list),
            match.bonuses,
            stage.dnfTargets
        );
    }

    @Override
    public void saveStage()
    {

        String stageName = stageNameField.getText().toString();
        // A name or a string count that fails validation shows an error dialog and returns before
        // any stage is created or changed.
        if (stageName.equals(""))
        {

            Dialogs.showInfoThenFinish(
                ActivityModifyStageICORE.this,
                R.string.dialogs_error,
                R.string.stage_edit_stage_name_required,
                false
            );

            return;

        }

        // An empty or unparseable count becomes 0, which is rejected below just like an explicit
        // 0.
        int strings = NumberFormatter.parseIntOrDefault(
            stringsCount.getText().toString(),
            0
        );


        if (strings == 0)
        {

            Dialogs.showInfoThenFinish(
                ActivityModifyStageICORE.this,
                R.string.dialogs_error,
                R.string.stage_edit_invalid_strings,
                false
            );

            return;

        }

        try
        {

            if (stageIndex == -1)
            {

                // The key and subtitle are set before copyFormToStage, so copyFormToStage and
                // updateScores see a stage that already has an identity.
                Stage newStage = new Stage();
                newStage.key = StringUtils.newUuid();
                newStage.subtitle = StringUtils.nowTimestamp();
                copyFormToStage(newStage);
                AppState.addStage(newStage);

            }
            else
            {

                // Edits the match's own stage object in place and then passes it back to AppState
                // at the same index.
                Stage stage = AppState.currentMatch.getStages().get(stageIndex);
                copyFormToStage(stage);
                AppState.updateStage(stageIndex, stage);

            }

            finish();

        }
        catch (Exception e)
        {

            // Some exceptions carry no message, so toString is used to give the dialog some text.
            String msg;
            if (e.getMessage() == null)
            {

                msg = e.toString();

            }
            else
            {

                msg = e.getMessage();

            }

            Dialogs.showCopyableThenFinish(
                this,
                R.string.dialogs_error,
                getString(R.string.error_save_match, msg),
                false
            );


        }
    }

    @SuppressWarnings("unchecked")
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a result with request code 31 and non-null data replaces targets, with the list
        // returned under "targets".
        if (requestCode == 31 && data != null)
        {

            targets = (ArrayList<StageScore>) data.getSerializableExtra("targets");

            // Rewrites the targets field only when its number differs from the returned list size,
            // so the field and list agree again.
            if (NumberFormatter.parseIntOrDefault(
                    targetsField.getText().toString(), 0
                ) != targets.size() )
            {

                targetsField.setText(
                    Integer.toString( targets.size() )
                );

            }


        }

        // Runs for every result, including other request codes and cancelled results.
        updateSummary();
    }

    public void onScoreTypeClick(View view)
    {

        ArrayList<String> scoreTypesAsStrings  =
            new ArrayList<String>();

        for (int i = 0; i < scoreTypes.length; i++) {
            scoreTypesAsStrings.add(scoreTypes[i].label);
        }

        // Radio dialog over the type labels, with the button's current label preselected. A pick
        // updates the button text and the visible rows.
        Dialogs.createRadioDialogFromCollection(
            this,
            null,
            scoreTypesAsStrings,
            scoreTypeButton.getText().toString(),
            new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    RadioButton button = (RadioButton) v;
                    final String buttonText = button.getText().toString();
                    scoreTypeButton.setText(buttonText);
                    applyScoreType(Stage.ScoreType.fromLabel(buttonText, scoreTypes));
                }
            }
        ).show();

    }

    @Override
    public boolean hasUnsavedChanges()
    {

        // Each value compared below is parsed with a fallback, so empty fields compare as 0 or 1
        // instead of failing.
        int plates =
            NumberFormatter.parseIntOrDefault(
                platesField.getText().toString(),
                0
            );


        // Ensure the number of targets is in sync with the
        // count specified in the target count field
        syncTargetCount();

        // The classifier ID counts only while the checkbox is ticked; otherwise an empty string is
        // compared, matching what copyFormToStage stores.
        String classifierID = "";
        if ( classifierCheck.isChecked() )
        {

            classifierID = classifierLabel.getText().toString();

        }


        // Starts as true, so if matchesSignature throws, the form is reported as changed.
        boolean hasChanges = true;
        Stage.ScoreType scoreType = Stage.ScoreType.fromLabel(scoreTypeButton.getText().toString(), scoreTypes);
        try {
            // Arguments are positional. The worst string value is compared only for the steel type
            // and fixed to 1 otherwise, and the penalty and bonus lists are compared through their
            // unchecked indices.
            hasChanges = !stage.matchesSignature(
            stageNameField.getText().toString(),
            scoreType,
            targets,
            null,
            plates,
            noShootsCheck.isChecked(),
            true,
            NumberFormatter.parseIntOrDefault(stringsCount.getText().toString(), 1),
            classifierCheck.isChecked(),
            classifierID,
            100,
            NumberFormatter.parseIntOrDefault(plateNpms.getText().toString(), 0),
            scoreType == Stage.ScoreType.ScoreType_IcoreSteel
                ? NumberFormatter.parseIntOrDefault(worstString.getText().toString(), 1)
                : 1,
            NumberFormatter.parseDoubleOrDefault(maxTime.getText().toString(), 0),
            0,
            0,
            0,
            false,
            0,
            NumberFormatter.parseIntOrDefault(
                squadRotationField.getText().toString(),
                0
            ),
            imageName == null ? null : new File(imageName).getName(),
            briefingField.getText().toString(),
            NumberFormatter.parseIntOrDefault(walkthroughField.getText().toString(), 0),
            getUncheckedIndices((LinearLayout) findViewById(ViewIds.edit_stage_penalties_list)),
            getUncheckedIndices((LinearLayout) findViewById(ViewIds.edit_stage_bonuses_list))
        );
        } catch(Exception e) {}
        return hasChanges;
    }

    @Override
    public void onBriefingSaved()
    {

        // Builds new StageScore objects from the stage's targets, so the form works on its own
        // list until copyFormToStage copies it back.
        ArrayList<StageScore> stageScores = stage.getTargets();
        targets.clear();
        for (int i = 0; i < stageScores.size(); i++)
        {
            targets.add(new StageScore(stageScores.get(i)));
        }
        stageNameField.setText(stage.name);
        stageNameField.setSelection(stage.name.length());
        targetsField.setText(Integer.toString(stage.getTargets().size()));
        scoreTypeButton.setText(stage.scoreType.label);
        // Plate count is stored in stage.position and plate NPMs in stage.shotsLimit;
        // copyFormToStage writes them back to the same fields.
        platesField.setText(Integer.toString(stage.position));
        plateNpms.setText(Integer.toString(stage.shotsLimit));
        noShootsCheck.setChecked(stage.tieBreak);
        stringsCount.setText(Integer.toString(stage.roundCount));
        worstString.setText(Integer.toString(stage.multiplier));
        // A fixed time of zero or less shows as an empty field instead of "0.00".
        maxTime.setText(stage.fixedTime > 0 ? NumberFormatter.formatTwoDecimals(stage.fixedTime) : "");
        classifierCheck.setChecked(stage.customNameEnabled);
        classifierLabel.setText(stage.customName);

        if ( stage.customNameEnabled )
        {

            classifierRow.setVisibility(View.VISIBLE);

        }


    }

    @Override
    public void copyFormToStage(Stage stage)
    {

        // Base fields are copied first; the type-specific fields below then overwrite any they
        // share.
        super.copyFormToStage(stage);

        stage.name = stageNameField.getText().toString();
        stage.scoreType = Stage.ScoreType.fromLabel(scoreTypeButton.getText().toString(), scoreTypes);

        stage.modifiedDate = StringUtils.nowTimestamp();

        stage.customNameEnabled = classifierCheck.isChecked();

        // Clears the stored classifier name when the box is unticked, so a stale label is not
        // saved.
        if ( classifierCheck.isChecked() )
        {

            stage.customName = classifierLabel.getText().toString();

        }
        else
        {

            stage.customName = "";

        }


        stage.tieBreak = noShootsCheck.isChecked();

        stage.position =
            NumberFormatter.parseIntOrDefault(
                platesField.getText().toString(),
                0
            );


        stage.shotsLimit =
            NumberFormatter.parseIntOrDefault(
                plateNpms.getText().toString(),
                0
            );


        stage.roundCount =
            NumberFormatter.parseIntOrDefault(
                stringsCount.getText().toString(),
                0
            );


        // Worst string defaults to 1 when empty, matching the default used in hasUnsavedChanges.
        stage.multiplier =
            NumberFormatter.parseIntOrDefault(
                worstString.getText().toString(),
                1
            );


        stage.fixedTime =
            NumberFormatter.parseDoubleOrDefault(
                maxTime.getText().toString(),
                0
            );


        // Ensure the number of targets is in sync with the
        // count specified in the target count field
        syncTargetCount();


        stage.copyTargets(targets);

        stage.excludedTargets =
            getUncheckedIndices(
                (LinearLayout) findViewById(ViewIds.edit_stage_penalties_list)
            );

        stage.dnfTargets =
            getUncheckedIndices(
                (LinearLayout) findViewById(ViewIds.edit_stage_bonuses_list)
            );


        // Runs last so scores are computed from the fully copied fields and targets.
        stage.updateScores(AppState.currentMatch);

    }

    public void syncTargetCount()
    {

        String countField = targetsField.getText().toString();
        // An empty or unparseable field gives 0, which empties the list.
        int strCnt = NumberFormatter.parseIntOrDefault(countField, 0);

        // Trims from the end or appends blank StageScores. Example: 5 targets and field "3"
        // removes the last two, leaving entries numbered 1 to 3.
        if (targets.size() > strCnt)
        {

            while (targets.size() != strCnt)
            {

                targets.remove(
                    targets.size() - 1
                );


            }

        }
        else if (targets.size() < strCnt)
        {

            while (targets.size() != strCnt)
            {

                targets.add(new StageScore());

            }

        }

        // Renumbers every entry by position, so counts stay 1..n after trimming or appending.
        for (int i = 0; i < targets.size(); i++)
        {

            StageScore cardScore = targets.get(i);

            cardScore.count = (i + 1);

        }


    }

    /**
     * Layout for the non-steel types. The max time row is shown only for fixed time, and the worst
     * string row is always hidden.
     */
    public final void showFieldsForType(Stage.ScoreType scoreType)
    {
        findViewById(ViewIds.edit_stage_worst_string_row).setVisibility(View.GONE);

        findViewById(ViewIds.edit_stage_max_time_row).setVisibility(
                scoreType == Stage.ScoreType.ScoreType_IcoreFixedTime ? View.VISIBLE : View.GONE
        );

        findViewById(ViewIds.scoreRounds).setVisibility(View.VISIBLE);
        findViewById(ViewIds.edit_stage_targets_row).setVisibility(View.VISIBLE);

        noShootsCheck.setVisibility(View.VISIBLE);
        findViewById(ViewIds.edit_stage_plates_row).setVisibility(View.VISIBLE);
        findViewById(ViewIds.edit_stage_plates_npm_row).setVisibility(View.VISIBLE);
    }

    /**
     * Steel layout, the reverse of showFieldsForType. It shows worst string and max time and hides
     * the rounds, targets, no-shoots and plate rows.
     */
    public final void hideFieldsForSteel()
    {
        findViewById(ViewIds.edit_stage_worst_string_row).setVisibility(View.VISIBLE);
        findViewById(ViewIds.edit_stage_max_time_row).setVisibility(View.VISIBLE);
        findViewById(ViewIds.scoreRounds).setVisibility(View.GONE);
        findViewById(ViewIds.edit_stage_targets_row).setVisibility(View.GONE);

        noShootsCheck.setVisibility(View.GONE);
        findViewById(ViewIds.edit_stage_plates_row).setVisibility(View.GONE);
        findViewById(ViewIds.edit_stage_plates_npm_row).setVisibility(View.GONE);
    }

    public void updateSummary()
    {

        // Syncs first so both totals are computed over a list matching the targets field.
        syncTargetCount();
        int plates = NumberFormatter.parseIntOrDefault(platesField.getText().toString(), 0);

        // Update min rounds

        minRoundsView.setText(
            getString(
                R.string.stage_edit_min_rounds,
                Integer.toString(Stage.sumPoints(targets, plates))
            )
        );


        // Max points depend on the match, the score type currently on the button, the targets and
        // the plate count.
        maxPointsView.setText(
            getString(
                R.string.stage_edit_max_points,
                Integer.toString(Stage.scoreFor(
                        AppState.currentMatch,
                        Stage.ScoreType.fromLabel(scoreTypeButton.getText().toString(), scoreTypes),
                        targets,
                        plates
                    )
                )
            )
        );

    }

    public void applyScoreType(Stage.ScoreType scoreType)
    {
        if (scoreType == Stage.ScoreType.ScoreType_IcoreSteel) {
            hideFieldsForSteel();
        } else {
            showFieldsForType(scoreType);
        }
    }
}
