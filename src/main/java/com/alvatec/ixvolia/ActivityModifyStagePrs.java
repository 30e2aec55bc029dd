/*
 * Edits a PRS stage through a form whose fields are bound in onInitStage, so that method must run
 * before any other here. The form is filled from the match's stage at stageIndex, or from a single
 * default target for a new stage. The working list in targets and the text of scoreTypeButton hold
 * the chosen targets and score type until copyFormToStage writes them into a Stage. saveStage
 * validates the name and then adds or updates the stage through AppState, while hasUnsavedChanges
 * compares the form against the stage with matchesSignature.
 */
package com.alvatec.ixvolia;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TableRow;
import android.widget.TextView;

import app.util.NumberFormatter;
import app.util.StringUtils;

import java.io.File;
import java.util.ArrayList;

import app.base.Dialogs;
import app.base.AppState;

import app.model.Stage;
import app.model.StageScore;
import app.model.Match;

import app.res.ViewIds;

import app.base.StageEditActivity;

public class ActivityModifyStagePrs extends StageEditActivity {

    // instance variables
    public EditText stageName;
    public Button scoreTypeButton;
    public TextView targetsCountView;
    public EditText shotsInput;
    public EditText noShootsInput;
    public CheckBox requireTimeBox;
    public CheckBox classifierBox;
    public EditText classifierIdInput;
    public TableRow classifierRow;

    /**
     * Working copy of the stage's targets; the Stage only receives it when copyFormToStage calls
     * copyTargets.
     */
    public ArrayList<StageScore> targets;

    /**
     * Score types offered by the dialog, in display order; index 0 is the default for new stages,
     * and fromLabel maps button text back to a type only within this array.
     */
    public static final Stage.ScoreType scoreTypes[] = new Stage.ScoreType[] { Stage.ScoreType.ScoreType_PrsPrecisionRifle, Stage.ScoreType.ScoreType_PrsShotsLimited };

    @Override
    public void onInitStage( Bundle savedInstanceState ) {
        setContentView( R.layout.edit_stage_prs );
        final Match match = AppState.currentMatch;
        targets = new ArrayList<>();

        scoreTypeButton = (Button)findViewById( ViewIds.currScoreType );

        stageName = (EditText) findViewById( ViewIds.edit_stage_name );
        targetsCountView = (TextView) findViewById( ViewIds.edit_stage_targets );
        shotsInput = (EditText) findViewById( ViewIds.edit_stage_shots );
        noShootsInput = (EditText) findViewById( ViewIds.edit_stage_no_shoots );
        requireTimeBox = (CheckBox) findViewById( ViewIds.edit_stage_require_time );
        classifierBox = (CheckBox) findViewById( ViewIds.edit_stage_classifier );
        // The listener reads classifierRow when it fires, which is after the assignment below; the
        // setChecked call when loading an existing stage fires it too.
        classifierBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    classifierRow.setVisibility(View.VISIBLE);
                } else {
                    classifierRow.setVisibility(View.GONE);
                }
            }
        });

        classifierIdInput = (EditText) findViewById( ViewIds.classifierIDLabel );
        classifierRow = (TableRow) findViewById( ViewIds.classifierID );
        // Hidden until the classifier box is checked.
        classifierRow.setVisibility(View.GONE);


        // A stageIndex of -1 means a new stage is being created.
        if( stageIndex != -1 ) {
            // edit existing stage
            ArrayList<StageScore> origTargets = match.getStages().get(stageIndex).getTargets();
            // New StageScore objects are built from each original, so this list is a separate list
            // from the match stage's own list.
            for( int i=0; i<origTargets.size(); i++ ) {
                targets.add( new StageScore( origTargets.get( i ) ) );
            }
            stageName.setText( stage.name );
            shotsInput.setText( Integer.toString( stage.shotCount ) );
            // The no-shoots input is backed by stage.bonusTime and the require-time box by
            // stage.countsTargets; copyFormToStage writes them back through the same mapping.
            noShootsInput.setText(NumberFormatter.formatTwoDecimals(stage.bonusTime));
            requireTimeBox.setChecked(stage.countsTargets);
            classifierBox.setChecked((stage.customNameEnabled));
            classifierIdInput.setText((stage.customName));
            if(stage.customNameEnabled){
                classifierRow.setVisibility(View.VISIBLE);
            }
        }
        else {
            // create a new stage

            StageScore target = new StageScore();
            // A new stage starts with exactly one target: count 1, scoringType 1, bonus 1.0.
            target.count = 1;
            target.scoringType = 1;
            target.bonus = 1.0;
            targets.add( target );
            // The default name is numbered one past the current stage count, so a match with 3
            // stages passes "4" into the string.
            stage.name = getString(R.string.stage_edit_name_text, Integer.toString( match.getStages().size()+1 ));
            stage.scoreType = scoreTypes[0];
            // Copying the default target into stage makes hasUnsavedChanges report no change until
            // the user edits something.
            stage.copyTargets( targets );
            stageName.setText( stage.name );
            // Puts the cursor after the default name.
            stageName.setSelection(stage.name.length());
        }

        // Only active targets are counted, here and after the targets editor returns.
        targetsCountView.setText( Integer.toString( Stage.countActive( targets ) ) );
        // From here on the button text is the only record of the selected score type.
        scoreTypeButton.setText(stage.scoreType.label);
        updateRowVisibility(stage.scoreType);
    }

    @Override
    public void saveStage() {
        String name = stageName.getText().toString();
        // Only an exactly empty name is rejected; a name of spaces passes.
        if( name.equals("") ) {
            Dialogs.showInfoThenFinish(this, R.string.dialogs_error, R.string.stage_edit_stage_name_required, false);
            return;
        }

        try {
            if (stageIndex == -1) {
                Stage newStage = new Stage();
                newStage.key = StringUtils.newUuid();
                newStage.key = StringUtils.newUuid();
                copyFormToStage(newStage);
                AppState.addStage(newStage);
            } else {
                // The match's own Stage object is changed in place and then handed to updateStage.
                Stage existingStage = AppState.currentMatch.getStages().get(stageIndex);
                copyFormToStage(existingStage);
                AppState.updateStage(stageIndex, existingStage);
            }
            // The activity closes only when copying and storing finished without an exception.
            finish();
        } catch(Exception e) {
            // Falls back to toString when the exception carries no message.
            String msg = e.getMessage()==null?e.toString():e.getMessage();
            Dialogs.showCopyableThenFinish(this, R.string.dialogs_error, getString( R.string.error_save_match, msg), false);
        }
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {
        // Request code 31 is handled here as the targets editor result; a cancel or missing data
        // keeps the current list.
        if( requestCode == 31 ) {
            if( resultCode == RESULT_OK && data != null ) {
                // Replaces the working list with the returned one, so later saves and comparisons
                // use the edited targets.
                targets = (ArrayList<StageScore>) data.getSerializableExtra("targets");
                targetsCountView.setText( Integer.toString( Stage.countActive( targets ) ) );
            }
        }
        else
            super.onActivityResult( requestCode, resultCode, data );
    }

    /**
     * Labels are listed in scoreTypes order, and the current button text is passed as the
     * preselected choice.
     */
    public void onScoreTypeClick( View view ) {

        ArrayList<String> scoreTypeLabels = new ArrayList<>();
        for (int i=0; i< scoreTypes.length; i++) {
            scoreTypeLabels.add(scoreTypes[i].label);
        }

        Dialogs.createRadioDialogFromCollection(this, null, scoreTypeLabels, scoreTypeButton.getText().toString(), new View.OnClickListener() {
            public void onClick(View v) {
                String type = ((RadioButton) v).getText().toString();
                scoreTypeButton.setText(type);
                // Only the button text and row visibility change here; the stage itself is updated
                // at save time.
                updateRowVisibility( Stage.ScoreType.fromLabel( type, scoreTypes) );
            }
        }).show();
    }

    @Override
    public boolean hasUnsavedChanges() {
        boolean unchanged;
        // The classifier ID stays empty unless the box is checked, matching copyFormToStage, so
        // leftover text in a hidden field is not seen as a change.
        String classifierID="";
        if(classifierBox.isChecked()){
            classifierID = classifierIdInput.getText().toString();
        }
        Stage.ScoreType scoreType = Stage.ScoreType.fromLabel( scoreTypeButton.getText().toString(), scoreTypes);
        try {
            // Form values go in the positions matchesSignature expects, with literal values in the
            // other positions; unparsable numbers become 0 or 0.0, as in copyFormToStage.
            unchanged = stage.matchesSignature(stageName.getText().toString(), scoreType, targets,
                    null, 0, false, true, 0, classifierBox.isChecked(), classifierID,
                    100, 0, 1, 30.0, 0.0, NumberFormatter.parseIntOrDefault(shotsInput.getText().toString(), 0),
                    NumberFormatter.parseDoubleOrDefault(noShootsInput.getText().toString(), 0.0), requireTimeBox.isChecked(), 0,
                    NumberFormatter.parseIntOrDefault(squadRotationField.getText().toString(),0),
                    (imageName==null)?null: new File(imageName).getName(),
                    briefingField.getText().toString(),
                    NumberFormatter.parseIntOrDefault(walkthroughField.getText().toString(),0),
                    null, null);
        }
        catch(Exception e){
            // Any failure during the comparison is reported as unsaved changes.
            return true;
        }

        if(unchanged)
            return false;
        else
            return true;
    }

    @Override
    public void copyFormToStage(Stage stage) {
        // The base class copies its fields first; the assignments below then set this form's
        // fields.
        super.copyFormToStage(stage);
        stage.name = stageName.getText().toString();
        stage.scoreType = Stage.ScoreType.fromLabel( scoreTypeButton.getText().toString(), scoreTypes);
        stage.customNameEnabled = (classifierBox.isChecked());
        stage.customName = (classifierBox.isChecked())?classifierIdInput.getText().toString():"";
        stage.copyTargets( targets );
        // Blank or unparsable shot text is stored as 0, and no-shoots text as 0.0.
        stage.shotCount = NumberFormatter.parseIntOrDefault(shotsInput.getText().toString(), 0);
        stage.bonusTime = NumberFormatter.parseDoubleOrDefault(noShootsInput.getText().toString(), 0.0);
        stage.countsTargets = requireTimeBox.isChecked();
        // roundCount is derived rather than entered: 1 when countsTargets is set, otherwise 0.
        stage.roundCount = (stage.countsTargets)?1:0;
        // Scores are recomputed last, after every field above has been written.
        stage.updateScores( AppState.currentMatch );
    }

    /**
     * PrecisionRifle shows only the targets row; ShotsLimited shows the shots and no-shoots rows;
     * any other value, including null from an unknown label, hides all three.
     */
    public void updateRowVisibility( Stage.ScoreType type ) {
        if( type == Stage.ScoreType.ScoreType_PrsPrecisionRifle ) {
            findViewById( ViewIds.edit_stage_targets_row ).setVisibility(View.VISIBLE);
            findViewById( ViewIds.edit_stage_shots_row ).setVisibility( View.GONE );
            findViewById( ViewIds.edit_stage_noshoots_row ).setVisibility( View.GONE );
        }
        else if( type == Stage.ScoreType.ScoreType_PrsShotsLimited ) {
            findViewById( ViewIds.edit_stage_targets_row ).setVisibility( View.GONE );
            findViewById( ViewIds.edit_stage_shots_row ).setVisibility( View.VISIBLE );
            findViewById( ViewIds.edit_stage_noshoots_row ).setVisibility( View.VISIBLE );
        }
        else {
            findViewById( ViewIds.edit_stage_targets_row ).setVisibility( View.GONE );
            findViewById( ViewIds.edit_stage_shots_row ).setVisibility( View.GONE );
            findViewById( ViewIds.edit_stage_noshoots_row ).setVisibility( View.GONE );
        }
    }

    public void onEditTargets( View view ) {
        // Sends the working list and the current name to the targets editor; the edited list comes
        // back through onActivityResult.
        ActivityModifyTargetsPrs.launch(this, targets, stageName.getText().toString());
    }
}
