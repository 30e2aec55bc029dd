/*
 * Edits a steel-type stage whose score type is fixed by the launching intent and cannot be changed
 * on the form. Plus and minus buttons change the string count and worst-string value and keep both
 * within bounds. The stage stores these values in reused fields: roundCount for the string count,
 * multiplier for the worst string and fixedTime for the max time. Penalty and bonus checklists are
 * built from the match's lists, and their unchecked indices are saved into excludedTargets and
 * dnfTargets. saveStage rejects an empty name or zero strings before copyFormToStage writes the
 * form and AppState adds or updates the stage.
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
import android.widget.TableRow;
import android.widget.TextView;

import app.util.NumberFormatter;
import app.util.StringUtils;

import java.io.File;

import app.base.Dialogs;
import app.base.AppState;

import app.model.Stage;
import app.model.Match;

import app.res.ViewIds;

import app.base.StageEditActivity;

public class ActivityModifyStageSteel extends StageEditActivity {

    // instance variables
    public EditText stageName;
    public Button scoreTypeButton;
    public TextView stringsCountView;
    public TextView worstStringView;
    public EditText maxTimeInput;
    public EditText extraInput;
    public CheckBox classifierBox;
    public EditText classifierIdInput;
    public TableRow classifierRow;

    /**
     * Default type; onInitStage replaces it with the intent's "scoringType" extra when present.
     */
    public Stage.ScoreType scoreType = Stage.ScoreType.ScoreType_SteelChallenge;

    @Override
    public void onInitStage( Bundle savedInstanceState ) {
        // The shared edit_stage_icore layout is used; rows this stage type does not use are hidden
        // further down.
        setContentView( R.layout.edit_stage_icore );

        Intent intent = getIntent();
        // A missing extra gives null, which the next check replaces with SteelChallenge.
        scoreType = (Stage.ScoreType)intent.getSerializableExtra("scoringType");
        if (scoreType == null)
            scoreType = Stage.ScoreType.ScoreType_SteelChallenge;

        scoreTypeButton = (Button)findViewById( ViewIds.currScoreType );
        // Disabled because the type comes from the launching intent.
        scoreTypeButton.setEnabled( false );
        scoreTypeButton.setText(scoreType.label);

        stageName = (EditText) findViewById( ViewIds.edit_stage_name );
        final Match match = AppState.currentMatch;
        stringsCountView = (TextView) findViewById( ViewIds.edit_stage_strings );
        ( (Button) findViewById( ViewIds.edit_stage_strings_plus ) ).setOnClickListener( new View.OnClickListener(){
            public void onClick( View v ) {
                // The string count is capped at 10; unparsable text counts as 0, so one press then
                // shows 1.
                int cnt = NumberFormatter.parseIntOrDefault(stringsCountView.getText().toString(), 0);
                if( cnt < 10 )
                    stringsCountView.setText( Integer.toString( cnt + 1 ) );
            }
        } );
        ( (Button) findViewById( ViewIds.edit_stage_strings_minus ) ).setOnClickListener( new View.OnClickListener(){
            // The string count never goes below 1, and after each decrement the worst string is
            // pulled under the new count: with 5 strings and worst 4, one press gives 4 strings
            // and worst 3.
            public void onClick( View v ) {
                String beg = stringsCountView.getText().toString();
                int cnt = NumberFormatter.parseIntOrDefault(beg, 0);
                if( cnt > 1 ) {
                    cnt = cnt - 1;
                    stringsCountView.setText( Integer.toString(cnt) );

                    String wBeg = worstStringView.getText().toString();
                    int wCnt = NumberFormatter.parseIntOrDefault(wBeg, 1);
                    if(wCnt > cnt-1) worstStringView.setText( Integer.toString((cnt!=0)? cnt-1 : 0) );
                }
            }
        } );

        // This row is shown explicitly, since the worst-string setting is part of the steel form.
        findViewById( ViewIds.edit_stage_worst_string_row ).setVisibility( View.VISIBLE );
        worstStringView = (TextView) findViewById( ViewIds.edit_stage_worst_string );
        ( (Button) findViewById( ViewIds.edit_stage_worst_string_plus ) ).setOnClickListener( new View.OnClickListener(){
            public void onClick( View v ) {
                // Keeps the worst string below the string count minus one as it rises: with 5
                // strings it stops at 4.
                int sCnt = NumberFormatter.parseIntOrDefault(stringsCountView.getText().toString(), 0);
                int wCnt = NumberFormatter.parseIntOrDefault(worstStringView.getText().toString(), 1);
                if( wCnt < sCnt-1 )
                    worstStringView.setText( Integer.toString( wCnt+1 ) );
            }
        } );
        ( (Button) findViewById( ViewIds.edit_stage_worst_string_minus ) ).setOnClickListener( new View.OnClickListener(){
            public void onClick( View v ) {
                // The worst string never goes below 0; unparsable text is read as 1, so a press
                // then shows 0.
                int wCnt = NumberFormatter.parseIntOrDefault(worstStringView.getText().toString(), 1);
                if( wCnt > 0 )
                    worstStringView.setText( Integer.toString( wCnt-1 ) );
            }
        } );

        maxTimeInput = ( EditText ) findViewById( ViewIds.edit_stage_max_time );
        classifierBox = (CheckBox) findViewById( ViewIds.edit_stage_classifier );
        // Same toggle as the PRS form; loading an existing stage fires it through setChecked.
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

        findViewById( ViewIds.edit_stage_max_time_row ).setVisibility( View.VISIBLE );

        // Hides parts of the shared layout that a steel stage does not use.
        findViewById( ViewIds.scoreRounds ).setVisibility( View.GONE );
        findViewById( ViewIds.edit_stage_targets_row ).setVisibility( View.GONE );
        findViewById( ViewIds.edit_stage_no_shoots ).setVisibility( View.GONE );
        findViewById( ViewIds.edit_stage_plates_row ).setVisibility( View.GONE );
        findViewById( ViewIds.edit_stage_plates_npm_row ).setVisibility( View.GONE );


        if( stageIndex != -1 ) {
            // edit existing stage
            stageName.setText( stage.name );
            // The cursor is moved only when there is a name to place it after.
            if(!StringUtils.isBlank(stage.name)) stageName.setSelection(stage.name.length());
            // Steel reuses stage fields: the string count goes in roundCount, the worst-string
            // value in multiplier, and the max time in fixedTime. copyFormToStage and
            // hasUnsavedChanges must use the same mapping.
            stringsCountView.setText( Integer.toString( stage.roundCount ) );
            worstStringView.setText( Integer.toString( stage.multiplier ) );
            // A max time of 0 or less is shown as an empty field, which parses back to 0.0 when
            // saved.
            maxTimeInput.setText( (stage.fixedTime > 0) ? NumberFormatter.formatTwoDecimals( stage.fixedTime ) : "" );
            classifierBox.setChecked((stage.customNameEnabled));
            classifierIdInput.setText((stage.customName));
            if(stage.customNameEnabled){
                classifierRow.setVisibility(View.VISIBLE);
            }
        }
        else {
            // New stages get 5 strings, worst string 1 and a max time of 30.0, shown as "30.0".
            stage.scoreType = scoreType;
            String stageNameDefault = getString(R.string.stage_edit_name_text, Integer.toString( match.getStages().size()+1 ));
            stageName.setText( stageNameDefault );
            stageName.setSelection(stageNameDefault.length());
            stringsCountView.setText( "5" );
            worstStringView.setText( "1" );
            maxTimeInput.setText( Double.toString( 30.0 ) );
        }
        // Pairs match.penalties with stage.excludedTargets; copyFormToStage and hasUnsavedChanges
        // read the unchecked indices of the same list view back.
        setupCheckList(
                findViewById(ViewIds.edit_stage_penalties_row),
                findViewById(ViewIds.edit_penalties),
                findViewById(ViewIds.edit_stage_penalties_label),
                (LinearLayout)findViewById(ViewIds.edit_stage_penalties_list),
                match.penalties,
                stage.excludedTargets );

        // Pairs match.bonuses with stage.dnfTargets, read back in the same way from the bonuses
        // list.
        setupCheckList(
                findViewById(ViewIds.edit_stage_bonuses_row),
                findViewById(ViewIds.edit_bonuses),
                findViewById(ViewIds.edit_stage_bonuses_label),
                (LinearLayout)findViewById(ViewIds.edit_stage_bonuses_list),
                match.bonuses,
                stage.dnfTargets );
    }

    @Override
    public void saveStage() {
        String name = stageName.getText().toString();
        if( name.equals("") ) {
            Dialogs.showInfoThenFinish(this, R.string.dialogs_error, R.string.stage_edit_stage_name_required, false);
            return;
        }

        // Unparsable string text counts as 0 and is rejected like an explicit 0.
        int rounds = NumberFormatter.parseIntOrDefault(stringsCountView.getText().toString(), 0);
        if( rounds == 0 ) {
            Dialogs.showInfoThenFinish(this, R.string.dialogs_error, R.string.stage_edit_invalid_strings, false);
            return;
        }

        try {
            if (stageIndex == -1) {
                Stage newStage = new Stage();
                newStage.key = StringUtils.newUuid();
                newStage.key  = StringUtils.newUuid();
                copyFormToStage(newStage);
                AppState.addStage(newStage);
            } else {
                // The match's own Stage object is changed in place and then handed to updateStage.
                Stage existingStage = AppState.currentMatch.getStages().get(stageIndex);
                copyFormToStage(existingStage);
                AppState.updateStage(stageIndex, existingStage);
            }
            finish();
        } catch(Exception e) {
            // Falls back to toString when the exception carries no message.
            String msg = e.getMessage()==null?e.toString():e.getMessage();
            Dialogs.showCopyableThenFinish(this, R.string.dialogs_error, getString( R.string.error_save_match, msg), false);
        }

    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {
        // No request codes are handled here; every result goes to the base class.
        super.onActivityResult( requestCode, resultCode, data );
    }

    public void onScoreTypeClick( View view ) {
        // can't be changed
    }


    @Override
    public boolean hasUnsavedChanges() {
        boolean unchanged;
        // The classifier ID is compared only when the box is checked, matching copyFormToStage.
        String classifierID="";
        if(classifierBox.isChecked()){
            classifierID = classifierIdInput.getText().toString();
        }

        try {
            // The string count and worst string default to 1 when unparsable and the max time to
            // 0.0; extraInput is read only when it is not null, otherwise 0.0 is passed.
            unchanged = stage.matchesSignature(
                    stageName.getText().toString(), scoreType, null,
                    null, 0, false, true, NumberFormatter.parseIntOrDefault(stringsCountView.getText().toString(), 1),
                    classifierBox.isChecked(), classifierID, 100, 0,
                    NumberFormatter.parseIntOrDefault(worstStringView.getText().toString(), 1),
                    NumberFormatter.parseDoubleOrDefault(maxTimeInput.getText().toString(), 0.0),
                    (extraInput != null)? NumberFormatter.parseDoubleOrDefault(extraInput.getText().toString(), 0.0):0.0,
                    0, 0.0, false, 0,
                    NumberFormatter.parseIntOrDefault(squadRotationField.getText().toString(),0),
                    (imageName==null)?null:new File(imageName).getName(),
                    briefingField.getText().toString(),
                    NumberFormatter.parseIntOrDefault(walkthroughField.getText().toString(),0),
                    getUncheckedIndices((LinearLayout) findViewById(ViewIds.edit_stage_penalties_list)),
                    getUncheckedIndices((LinearLayout) findViewById(ViewIds.edit_stage_bonuses_list))
            );
        }
        catch(Exception e){
            // Any failure during the comparison is reported as unsaved changes.
            return true;
        }

        if(unchanged){
            return false;
        }
        else {
            return true;
        }
    }

    @Override
    public void copyFormToStage(Stage stage) {
        super.copyFormToStage(stage);
        stage.name = stageName.getText().toString();
        stage.scoreType = scoreType;
        stage.customNameEnabled = (classifierBox.isChecked());
        stage.customName = (classifierBox.isChecked())?classifierIdInput.getText().toString():"";
        // These three fields are reset to fixed values on every save, whatever the stage held
        // before.
        stage.tieBreak = false;
        stage.position = 0;
        stage.shotsLimit = 0;
        // Unparsable text stores 0 strings, though saveStage has already rejected that case before
        // calling this.
        stage.roundCount = NumberFormatter.parseIntOrDefault(stringsCountView.getText().toString(), 0);
        stage.multiplier = NumberFormatter.parseIntOrDefault(worstStringView.getText().toString(), 1);
        // An empty max time field stores 0.0, which onInitStage shows again as an empty field.
        stage.fixedTime = NumberFormatter.parseDoubleOrDefault(maxTimeInput.getText().toString(), 0.0);
        // Unchecked checklist indices are stored, matching the values passed to setupCheckList in
        // onInitStage.
        stage.excludedTargets = getUncheckedIndices((LinearLayout) findViewById(ViewIds.edit_stage_penalties_list));
        stage.dnfTargets = getUncheckedIndices((LinearLayout) findViewById(ViewIds.edit_stage_bonuses_list));
        // Scores are recomputed last, after every field above has been written.
        stage.updateScores( AppState.currentMatch );
    }
}
