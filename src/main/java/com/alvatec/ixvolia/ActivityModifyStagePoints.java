/*
 * Drives the form for creating or editing a points-scored stage whose score type arrives in the
 * intent extra "scoringType". The targets live in the stage's secondaryTargets. They are edited in
 * a separate targets editor opened by onEditTargets, and the returned list replaces the working
 * copy in onActivityResult. The count view always shows Stage.countActive over that list. The
 * require-time checkbox toggles the max time row and decides countsTargets and roundCount when
 * saving. saveStage checks the name, then copies the form into a new or existing stage through
 * copyFormToStage and hands it to AppState.
 */
package com.alvatec.ixvolia;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import app.base.Dialogs;
import app.base.AppState;
import app.base.StageEditActivity;
import app.model.Match;
import app.model.Stage;
import app.model.StageScore;
import app.res.ViewIds;
import app.util.NumberFormatter;
import app.util.StringUtils;

import java.io.File;
import java.util.ArrayList;

public class ActivityModifyStagePoints extends StageEditActivity
{
    public EditText nameField;
    public TextView targetsCountView;
    public CheckBox classifierCheck, requireTimeCheck;
    public EditText classifierLabel, maxTimeField;
    public TableRow classifierRow;
    public View maxTimeRow;
    public ArrayList<StageScore> targets;
    /**
     * Fixed for the activity's lifetime by the intent extra; the form offers no way to change it.
     */
    public Stage.ScoreType scoreType;

    @Override
    public void onInitStage(Bundle savedInstanceState)
    {
        setContentView(R.layout.edit_stage_points);

        scoreType = (Stage.ScoreType) getIntent().getSerializableExtra("scoringType");
        // Without a score type the activity finishes before any view or listener is set up.
        if (scoreType == null)
        {
            finish();
            return;
        }

        final Match match = AppState.currentMatch;
        targets = new ArrayList<StageScore>();

        TextView stringOfFireText = (TextView) findViewById(ViewIds.currScoreType);
        stringOfFireText.setText(scoreType.label);
        nameField = (EditText) findViewById(ViewIds.edit_stage_name);
        targetsCountView = (TextView) findViewById(ViewIds.edit_stage_targets);
        classifierCheck = (CheckBox) findViewById(ViewIds.edit_stage_classifier);
        classifierCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {

                classifierRow.setVisibility(isChecked ? View.VISIBLE : View.GONE);

            }
        });
        classifierLabel = (EditText) findViewById(ViewIds.classifierIDLabel);
        classifierRow = (TableRow) findViewById(ViewIds.classifierID);
        classifierRow.setVisibility(View.GONE);
        requireTimeCheck = (CheckBox) findViewById(ViewIds.edit_stage_require_time);
        maxTimeRow = findViewById(ViewIds.edit_stage_max_time_row);
        maxTimeField = (EditText) findViewById(ViewIds.edit_stage_max_time);
        requireTimeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                maxTimeRow.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        if (stageIndex != -1)
        {
            // When editing, copies the existing stage's secondaryTargets into new StageScore
            // objects instead of using them directly.
            ArrayList<StageScore> stageTargets = match.getStages().get(stageIndex).secondaryTargets;
            for (int i = 0; i < stageTargets.size(); i++)
            {
                targets.add(new StageScore(stageTargets.get(i)));
            }

            nameField.setText(stage.name);
            requireTimeCheck.setVisibility(View.VISIBLE);
            requireTimeCheck.setChecked(stage.countsTargets);
            maxTimeRow.setVisibility(stage.countsTargets ? View.VISIBLE : View.GONE);
            maxTimeField.setText(NumberFormatter.formatTwoDecimals(stage.fixedTime));
            classifierCheck.setChecked(stage.customNameEnabled);
            classifierLabel.setText(stage.customName);

            if ( stage.customNameEnabled )
            {

                classifierRow.setVisibility(View.VISIBLE);

            }
        }
        else
        {
            requireTimeCheck.setVisibility(View.VISIBLE);
            // A new ProAm stage starts with one target, copied from the match's first custom
            // target or, if there are none, a blank target with scoringType 40.
            if (scoreType == Stage.ScoreType.ScoreType_ProAm)
            {

                StageScore defScore = null;

                if (!match.customTargets.isEmpty())
                {

                    defScore = new StageScore(match.customTargets.get(0));

                }
                else
                {

                    defScore = new StageScore();
                    defScore.scoringType = 40;

                }

                defScore.count = 1;
                targets.add(defScore);

            }

            // Defaults are written straight into the inherited stage, which must already exist.
            // Since secondaryTargets is assigned this same list object, later changes to targets
            // show through it until the list is replaced.
            stage.name = getString(
                R.string.stage_edit_name_text,
                Integer.toString(match.getStages().size() + 1)
            );
            stage.scoreType = scoreType;
            stage.secondaryTargets = targets;
            stage.countsTargets = false;
            stage.fixedTime = match.maxStageTime;
            nameField.setText(stage.name);
            nameField.setSelection(stage.name.length());
        }

        // Shows the active target count, as a return from the editor does.
        targetsCountView.setText(Integer.toString(Stage.countActive(targets)));
    }

    @Override
    public void saveStage()
    {
        if (StringUtils.isBlank(nameField.getText().toString()))
        {

            Dialogs.showInfoThenFinish(
                ActivityModifyStagePoints.this,
                R.string.dialogs_error,
                R.string.stage_edit_stage_name_required,
                false
            );

            return;

        }

        try
        {

            // For a new stage the key is set before copyFormToStage, which compares stage keys
            // when applying the nrl22 rule.
            if (stageIndex == -1)
            {

                Stage newStage = new Stage();
                newStage.key = StringUtils.newUuid();
                newStage.subtitle = StringUtils.nowTimestamp();
                copyFormToStage(newStage);
                AppState.addStage(newStage);

            }
            else
            {

                Stage stage = AppState.currentMatch.getStages().get(stageIndex);
                copyFormToStage(stage);
                AppState.updateStage(stageIndex, stage);

            }

            finish();

        }
        catch (Exception e)
        {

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
        // Request code 31 with data replaces the list and refreshes the count. This branch skips
        // the super call, while every other result goes to super.
        if (requestCode == 31 && data != null)
        {
            targets = (ArrayList<StageScore>) data.getSerializableExtra("targets");
            targetsCountView.setText(Integer.toString(Stage.countActive(targets)));
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean hasUnsavedChanges()
    {
        String classifierID = "";
        if ( classifierCheck.isChecked() )
        {

            classifierID = classifierLabel.getText().toString();

        }


        boolean requiresTimes = requireTimeCheck.isChecked();

        try {
                // Positional comparison. Time values are compared only when times are required;
                // otherwise the fixed 30.0 and a round count of 0 are used.
                return !stage.matchesSignature(
                nameField.getText().toString(),
                scoreType,
                null,
                targets,
                0,
                false,
                true,
                requiresTimes ? 1 : 0,
                classifierCheck.isChecked(),
                classifierID,
                100,
                0,
                1,
                !requiresTimes ? 30.0 : NumberFormatter.parseIntOrDefault(maxTimeField.getText().toString(), 0),
                0,
                0,
                0,
                requiresTimes,
                0,
                NumberFormatter.parseIntOrDefault(
                        squadRotationField.getText().toString(),
                        0
                ),
                imageName == null ? null : new File(imageName).getName(),
                briefingField.getText().toString(),
                NumberFormatter.parseIntOrDefault(walkthroughField.getText().toString(), 0),
                null,
                null
            );
        } catch(Exception e) {
            // Any failure while comparing counts as unsaved changes.
            return true;
        }
    }

    @Override
    public void copyFormToStage(Stage stage)
    {

        super.copyFormToStage(stage);

        Match match = AppState.currentMatch;

        stage.name = nameField.getText().toString();
        stage.scoreType = scoreType;
        stage.secondaryTargets = targets;
        stage.countsTargets = requireTimeCheck.isChecked();
        // An empty or unparseable max time falls back to the match's maxStageTime.
        stage.fixedTime = NumberFormatter.parseDoubleOrDefault(maxTimeField.getText().toString(), match.maxStageTime);
        // Round count mirrors the require-time checkbox, 1 when ticked and 0 otherwise.
        stage.roundCount = stage.countsTargets ? 1 : 0;
        stage.multiplier = 0;


        // In a match tagged nrl22, only one stage may count targets. Ticking it here clears
        // countsTargets and roundCount on every other stage, matched by key.
        if ( match.hasTag("nrl22") && stage.countsTargets )
        {

            for ( Stage s : match.getStages() )
            {

                if ( !s.key.equals(stage.key) )
                {

                    s.countsTargets = false;
                    s.roundCount = 0;

                }


            }


        }


        stage.customNameEnabled = classifierCheck.isChecked();

        if ( classifierCheck.isChecked() )
        {

            stage.customName = classifierLabel.getText().toString();

        }
        else
        {

            stage.customName = "";

        }


        // Runs after all fields are copied so scores reflect the saved values.
        stage.updateScores(match);

    }

    public void onEditTargets(View v)
    {
        // Opens the targets editor with the current list and stage name; its result is handled in
        // onActivityResult.
        ActivityModifyTargetsPoints.launch(this, targets, nameField.getText().toString());
    }
}
