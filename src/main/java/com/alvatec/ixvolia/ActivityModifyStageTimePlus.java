/*
 * Runs the stage editor screen for time-based match types. The rows, labels and fields it shows
 * depend on the current match's type. onInitStage binds the views, then either fills them from the
 * stage being edited through onBriefingSaved or seeds defaults for a new stage. saveStage writes
 * the form back into a Stage through copyFormToStage. The score-type button's text is the shared
 * state that selectedScoreType reads back, and a ProAm choice swaps the penalty and bonus lists
 * for a per-target list that is edited in another screen and returned through onActivityResult.
 */
package com.alvatec.ixvolia;

import android.app.Activity;
import android.content.Context;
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
import app.model.Stage;
import app.model.StageScore;
import app.res.ViewIds;
import app.util.NumberFormatter;
import app.util.StringUtils;

import java.io.File;
import java.util.ArrayList;

public class ActivityModifyStageTimePlus extends StageEditActivity
{
    /**
     * Upper bound the strings field's text watcher enforces; it is also inserted into the toast
     * shown when an edit is rejected.
     */
    public static int MAX_STRINGS = 9;

    public EditText stageNameField;
    public EditText stringsField;
    public EditText targetsField;
    public EditText poppersField;
    public CheckBox classifierCheckBox;
    public EditText classifierCodeField;
    public EditText maxPointsField;
    public EditText pointsMultiplierField;
    public EditText sdqValueField;
    public CheckBox pointsBestTimeCheckBox;
    /**
     * Per-target list for ProAm scoring. It stays null until onEditTargets seeds it,
     * onActivityResult replaces it, or a loaded stage has secondary targets. copyFormToStage
     * stores it only when ProAm is selected.
     */
    public ArrayList<StageScore> targets;

    public Button scoreTypeButton;

    @Override
    public void onInitStage(Bundle savedInstanceState) {
        // The layout must be set before any findViewById call below, or those lookups find no
        // views.
        setContentView(R.layout.edit_stage_time_plus);

        Match currentMatch = AppState.currentMatch;

        stageNameField = findViewById(ViewIds.edit_stage_name);

        maxPointsField = findViewById(ViewIds.setMaxPoints);
        pointsMultiplierField = findViewById(ViewIds.pointsMultiplier);
        pointsBestTimeCheckBox = findViewById(ViewIds.pointsBestTime);
        sdqValueField = findViewById(ViewIds.sdqValue);

        // The SDQ value row is made visible only for Time_Plus matches; for other types it keeps
        // the layout's own visibility.
        if (currentMatch.type == Match.MatchType.Time_Plus) {
            findViewById(ViewIds.sdqValueRow).setVisibility(View.VISIBLE);
        }

        stringsField = findViewById(ViewIds.edit_stage_strings);

        targetsField = findViewById(ViewIds.edit_stage_targets);
        poppersField = findViewById(ViewIds.edit_stage_poppers);
        int editStageClassifierId = ViewIds.edit_stage_classifier;
        classifierCheckBox = findViewById(editStageClassifierId);
        classifierCodeField = findViewById(ViewIds.edit_stage_classifier_code);

        // The classifier checkbox is made visible for every match type.
        findViewById(editStageClassifierId).setVisibility(View.VISIBLE);

        scoreTypeButton = findViewById(ViewIds.currScoreType);

        // Each match type gets its fixed score-type label, except Time_Plus_Points, which enables
        // the button so the user can pick among the three types in onScoreTypeClick, and shows the
        // max points row.
        switch (currentMatch.type) {
            case Steel_Challenge:
                scoreTypeButton.setText(Stage.ScoreType.ScoreType_SteelChallenge.label);
                break;
            case Time_Plus_Points:
                findViewById(ViewIds.maxPTSRow).setVisibility(View.VISIBLE);
                scoreTypeButton.setEnabled(true);

                pointsBestTimeCheckBox.setVisibility(View.VISIBLE);
                // This listener is attached only for Time_Plus_Points, so for other types toggling
                // the checkbox in onBriefingSaved changes no other view.
                pointsBestTimeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        findViewById(ViewIds.pointsMultiplierRow).setVisibility(b ? View.VISIBLE : View.GONE);
                        // Checking shows the multiplier row and seeds 1; unchecking hides it and
                        // writes 0, and copyFormToStage also stores timeMode 0 whenever the box is
                        // unchecked.
                        pointsMultiplierField.setText(b ? "1" : "0");
                    }
                });
                break;
            case Time_Plus:
                scoreTypeButton.setText(Stage.ScoreType.ScoreType_TimePlus.label);
                break;
            case IDPA:
                findViewById(ViewIds.idpaTargetsRow).setVisibility(View.VISIBLE);
                findViewById(ViewIds.idpaPoppersRow).setVisibility(View.VISIBLE);

                scoreTypeButton.setText(Stage.ScoreType.ScoreType_IDPA.label);
                break;
        }

        final TableRow classifierRow = findViewById(ViewIds.idpaClassifierCodeRow);
        classifierCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                classifierRow.setVisibility(checked ? View.VISIBLE : View.GONE);
            }
        });

        stringsField.addTextChangedListener(new TextChangeWatcher() {
            @Override
            public void onTextUpdated() {
                // The previous text, the new text and the limit go to digitsOrAtMost; a result
                // equal to the previous text is treated as a rejected edit.
                String newString = StringUtils.digitsOrAtMost(previousText, stringsField.getText().toString(), MAX_STRINGS);

                // input was rejected: restore the previous text and tell the user the limit
                if (previousText.equals(newString)) {
                    stringsField.setText(newString);
                    String message = getString(R.string.stage_edit_max_strings, Integer.toString(MAX_STRINGS));
                    Toast.makeText(ActivityModifyStageTimePlus.this, message, Toast.LENGTH_SHORT).show();
                } else {
                    // After an accepted edit the cursor is put at the end of the text.
                    stringsField.setSelection(stringsField.getText().length());
                }
            }
        });

        // A stageIndex of -1 marks a new stage; any other value is an existing stage, whose values
        // onBriefingSaved copies into the form.
        if (stageIndex != -1) {
            onBriefingSaved();
        } else {
            String defaultStages = "1";
            if (currentMatch.type == Match.MatchType.Steel_Challenge)
                defaultStages = "5";
            stringsField.setText(defaultStages);

            // The default name numbers the new stage after the existing ones, e.g. a match with 3
            // stages puts 4 into the name template.
            int newStageCount = currentMatch.getStages().size() + 1;
            stageNameField.setText(getString(R.string.stage_edit_name_text, Integer.toString(newStageCount)));

            if (currentMatch.type == Match.MatchType.Time_Plus_Points) {
                scoreTypeButton.setText(Stage.ScoreType.ScoreType_TimePlus.label);
                // New Time_Plus_Points stages start with the TimePlus label and max points 100,
                // the same fallback copyFormToStage and hasUnsavedChanges use.
                maxPointsField.setText(Integer.toString(100));
            }
        }

        // The penalty and bonus checklists are built from the match's lists together with the
        // stage's excludedTargets and dnfTargets; copyFormToStage later rebuilds those two fields
        // from the unchecked entries of the same list views.
        setupCheckList(findViewById(ViewIds.edit_stage_penalties_row),
                findViewById(ViewIds.edit_penalties),
                findViewById(ViewIds.edit_stage_penalties_label),
                (LinearLayout) findViewById(ViewIds.edit_stage_penalties_list),
                currentMatch.penalties, stage.excludedTargets);

        setupCheckList(findViewById(ViewIds.edit_stage_bonuses_row),
                findViewById(ViewIds.edit_bonuses),
                findViewById(ViewIds.edit_stage_bonuses_label),
                (LinearLayout) findViewById(ViewIds.edit_stage_bonuses_list),
                currentMatch.bonuses, stage.dnfTargets);
    }

    @Override
    public void saveStage() {
        Activity context = this;

        // An empty name opens an error dialog and the method returns without saving anything.
        if (stageNameField.getText().toString().equals("")) {
            Dialogs.showInfoThenFinish(context, R.string.dialogs_error, R.string.stage_edit_stage_name_required, false);
            return;
        }

        // A strings value of 0, or text that falls back to 0 such as an empty field, is rejected
        // before any stage is touched.
        int stageCount = NumberFormatter.parseIntOrDefault(stringsField.getText().toString(), 0);
        if (stageCount == 0) {
            Dialogs.showInfoThenFinish(context, R.string.dialogs_error, R.string.stage_edit_invalid_strings, false);
            return;
        }

        try {
            if (stageIndex == -1) {
                // A new stage gets a fresh UUID key and a timestamp subtitle before the form is
                // copied in, and is then appended to the match.
                Stage s = new Stage();
                s.key = StringUtils.newUuid();
                s.subtitle = StringUtils.nowTimestamp();

                copyFormToStage(s);

                AppState.addStage(s);
            } else {
                // An existing stage is changed in place and then handed to updateStage under the
                // same index.
                Stage s = AppState.currentMatch.getStages().get(stageIndex);
                copyFormToStage(s);
                AppState.updateStage(stageIndex, s);
            }

            // The screen closes only after the add or update returned without throwing.
            finish();
        } catch (Exception e) {
            // When the exception has no message, its toString is used instead, so the dialog
            // always has text.
            String message = e.getMessage() == null ? e.toString() : e.getMessage();
            Dialogs.showCopyableThenFinish(context, R.string.dialogs_error, getString(R.string.error_save_match, message), false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 31 is the targets editor. Its result replaces the targets list and
        // refreshes the displayed count of active targets; a null intent leaves both unchanged.
        switch(requestCode) {
            // AMST edit targets
            case 31:
                if(data != null) {
                    targets = (ArrayList<StageScore>) data.getSerializableExtra("targets");

                    int targetsCount = Stage.countActive(targets);
                    ((TextView)findViewById(ViewIds.edit_stage_targets_proam)).setText(Integer.toString(targetsCount));
                }
                break;
        }
    }

    public void onEditTargets(View v) {
        Match currentMatch = AppState.currentMatch;

        // With no list yet, the editor is seeded with one target: a copy of the match's first
        // custom target if one exists, otherwise a new StageScore with scoringType 40.
        if(targets == null)
        {
            StageScore defaultTarget;
            if(!currentMatch.customTargets.isEmpty()) {
                defaultTarget = new StageScore(currentMatch.customTargets.get(0));
            } else {
                defaultTarget = new StageScore();
                defaultTarget.scoringType = 40;
            }

            // The count is forced to 1 even when the target was copied from a custom target.
            defaultTarget.count = 1;

            targets = new ArrayList<>();
            targets.add(defaultTarget);
        }

        // The list is passed along with the current stage name, and the edited list comes back
        // through onActivityResult.
        ActivityModifyTargetsPoints.launch(this, targets, stageNameField.getText().toString());
    }

    public void onScoreTypeClick(View v) {
        // The three labels offered are the same three types fromLabel accepts below, and the
        // button's current text preselects one of them.
        ArrayList<String> scoreTypes = new ArrayList<>();
        scoreTypes.add(Stage.ScoreType.ScoreType_TimePlus.label);
        scoreTypes.add(Stage.ScoreType.ScoreType_RawPoints.label);
        scoreTypes.add(Stage.ScoreType.ScoreType_ProAm.label);

        // AMST select scoring type
        Dialogs.createRadioDialogFromCollection(
                this,
                null,
                scoreTypes,
                scoreTypeButton.getText().toString(),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The chosen label becomes the button text, which selectedScoreType later
                        // parses, and the rows are switched to match the new type.
                        String selectedLabel = ((RadioButton) v).getText().toString();

                        scoreTypeButton.setText(selectedLabel);
                        Stage.ScoreType scoreType = Stage.ScoreType.fromLabel(selectedLabel,
                                Stage.ScoreType.ScoreType_TimePlus,
                                Stage.ScoreType.ScoreType_RawPoints,
                                Stage.ScoreType.ScoreType_ProAm);
                        updateScoreTypeViews(scoreType);
                    }
                }).show();
    }

    @Override
    public boolean hasUnsavedChanges() {
        try {
            // Matches other than Time_Plus_Points always compare with max points 100; for
            // Time_Plus_Points, unparsable text also falls back to 100, as in copyFormToStage.
            int maxPoints = 100;
            if (AppState.currentMatch.type == Match.MatchType.Time_Plus_Points)
                maxPoints = NumberFormatter.parseIntOrDefault(maxPointsField.getText().toString(), maxPoints);

            int targets = 0;
            int poppers = 0;

            boolean useCustomClassifierCode = classifierCheckBox.isChecked();
            String customClassifierCode = classifierCodeField.getText().toString();

            if (AppState.currentMatch.type == Match.MatchType.IDPA) {
                // Under IDPA the targets field is parsed with Integer.parseInt, so empty or
                // non-numeric text throws and the catch below reports unsaved changes.
                targets = Integer.parseInt(targetsField.getText().toString());
                poppers = NumberFormatter.parseIntOrDefault(poppersField.getText().toString(), poppers);

                useCustomClassifierCode = classifierCheckBox.isChecked();
                customClassifierCode = classifierCodeField.getText().toString();
            }

            boolean shouldFaceDown = true;
            ArrayList<StageScore> excludedTargets = new ArrayList<StageScore>();
            File imageFile = imageName == null?null:new File(imageName);

            // The form counts as unchanged only when the stage's signature matches every value
            // passed here; the literal arguments are the same on every call.
            return !stage.matchesSignature(stageNameField.getText().toString(),
                    selectedScoreType(),
                    excludedTargets,
                    null,
                    poppers,
                    false,
                    shouldFaceDown,
                    NumberFormatter.parseIntOrDefault(stringsField.getText().toString(), 1),
                    useCustomClassifierCode,
                    customClassifierCode,
                    maxPoints,
                    0,
                    1,
                    30.0,
                    NumberFormatter.parseDoubleOrDefault(sdqValueField.getText().toString(), 0.0),
                    targets,
                    0.0,
                    false,
                    NumberFormatter.parseIntOrDefault(pointsMultiplierField.getText().toString(), 0),
                    NumberFormatter.parseIntOrDefault(squadRotationField.getText().toString(), 0),
                    imageFile == null?null:imageFile.getName(),
                    briefingField.getText().toString(),
                    NumberFormatter.parseIntOrDefault(walkthroughField.getText().toString(), 0),
                    getUncheckedIndices((LinearLayout)findViewById(ViewIds.edit_stage_penalties_list)),
                    getUncheckedIndices((LinearLayout)findViewById(ViewIds.edit_stage_bonuses_list))
            );
        } catch (Exception e) {
            return true;    // parse errors mean there are unsaved changes
        }
    }

    @Override
    public void onBriefingSaved() {
        // tieBreak is cleared on load, as copyFormToStage also clears it on save.
        stage.tieBreak = false;

        if (AppState.currentMatch.type == Match.MatchType.Time_Plus_Points) {
            scoreTypeButton.setText(stage.scoreType.label);
        }

        stageNameField.setText(stage.name);
        stringsField.setText(Integer.toString(stage.roundCount));

        maxPointsField.setText(Integer.toString(stage.timePlusCap));
        sdqValueField.setText(NumberFormatter.formatTwoDecimals(stage.extraScore));
        // Checking the box first fires the Time_Plus_Points listener, which writes 1 or 0 into the
        // multiplier field. The next line overwrites that with the stored timeMode, so these two
        // lines must stay in this order. E.g. timeMode 3 checks the box, the listener writes 1,
        // then 3 replaces it.
        pointsBestTimeCheckBox.setChecked(stage.timeMode > 0);
        pointsMultiplierField.setText(Integer.toString(stage.timeMode));

        targetsField.setText(Integer.toString(stage.shotCount));
        poppersField.setText(Integer.toString(stage.position));

        // setChecked also fires the classifier listener, which shows or hides the classifier code
        // row.
        classifierCheckBox.setChecked(stage.customNameEnabled);
        if (classifierCheckBox.isChecked()) {
            classifierCodeField.setVisibility(View.VISIBLE);
            classifierCodeField.setText(stage.customName);
        }

        // Each secondary target is copied through the StageScore copy constructor, so the form
        // works on new objects. When the stage has none, targets keeps whatever it held before.
        if(stage.secondaryTargets != null) {
            targets = new ArrayList<>();
            for (StageScore st : stage.secondaryTargets) {
                targets.add(new StageScore(st));
            }
        }

        int targetsCount = Stage.countActive(targets);
        ((TextView)findViewById(ViewIds.edit_stage_targets_proam)).setText(Integer.toString(targetsCount));

        // Row visibility follows the loaded stage's score type.
        updateScoreTypeViews(stage.scoreType);
    }

    @Override
    public void copyFormToStage(Stage stage) {
        // The base class copies its fields first; the assignments below then set this screen's
        // fields.
        super.copyFormToStage(stage);

        stage.name = stageNameField.getText().toString();
        // position is reset so that only the IDPA branch, which fills it from the poppers field,
        // stores a nonzero value.
        stage.customNameEnabled = false;
        stage.tieBreak = false;
        stage.position = 0;

        // Java matches the IDPA case even though it comes after default; default covers every
        // other type, including Time_Plus and Time_Plus_Points.
        switch (AppState.currentMatch.type) {
            case Steel_Challenge:
                stage.scoreType = Stage.ScoreType.ScoreType_SteelChallenge;
                break;
            default:
                stage.scoreType = selectedScoreType();
                stage.timePlusCap = NumberFormatter.parseIntOrDefault(maxPointsField.getText().toString(), 100);
                stage.timeMode = pointsBestTimeCheckBox.isChecked() ?
                        NumberFormatter.parseIntOrDefault(pointsMultiplierField.getText().toString(), 0) : 0;
                // The targets list object itself is stored only for ProAm; every other score type
                // gets null.
                stage.secondaryTargets = (stage.scoreType == Stage.ScoreType.ScoreType_ProAm) ?
                        targets : null;
                break;
            case IDPA:
                stage.scoreType = Stage.ScoreType.ScoreType_IDPA;
                stage.shotCount = NumberFormatter.parseIntOrDefault(targetsField.getText().toString(), 0);
                stage.position = NumberFormatter.parseIntOrDefault(poppersField.getText().toString(), 0);
                break;
        }

        stage.customNameEnabled = classifierCheckBox.isChecked();
        stage.customName = classifierCodeField.getText().toString();
        // Strings falls back to 1 here, although saveStage has already rejected a value of 0.
        stage.roundCount = NumberFormatter.parseIntOrDefault(stringsField.getText().toString(), 1);
        stage.extraScore = NumberFormatter.parseDoubleOrDefault(sdqValueField.getText().toString(), 0.0);

        // The stage's target list is replaced with an empty list before the penalty and bonus
        // selections are read back.
        stage.copyTargets(new ArrayList<>());
        stage.excludedTargets = getUncheckedIndices((LinearLayout)findViewById(ViewIds.edit_stage_penalties_list));
        stage.dnfTargets = getUncheckedIndices((LinearLayout)findViewById(ViewIds.edit_stage_bonuses_list));

        // Scores are recomputed last, after every field has been set.
        stage.updateScores(AppState.currentMatch);
    }

    public final Stage.ScoreType selectedScoreType()
    {
        // Steel_Challenge and IDPA have fixed types; every other type parses the button text, so
        // that text must be a label Stage.ScoreType.parse accepts.
        switch (AppState.currentMatch.type) {
            case Steel_Challenge:
                return Stage.ScoreType.ScoreType_SteelChallenge;
            case IDPA:
                return Stage.ScoreType.ScoreType_IDPA;
            default:
                // AMST parse score type radiobutton
                return Stage.ScoreType.parse(((TextView)findViewById(ViewIds.currScoreType)).getText().toString());
        }
    }

    public void updateScoreTypeViews(Stage.ScoreType scoreType) {
        // AMST update score type views
        boolean showTargetsAndPoppers = scoreType == Stage.ScoreType.ScoreType_ProAm;

        findViewById(ViewIds.edit_stage_targets_row).setVisibility(showTargetsAndPoppers?View.VISIBLE:View.GONE);
        findViewById(ViewIds.edit_stage_penalties_row).setVisibility(showTargetsAndPoppers?View.GONE:View.VISIBLE);
        findViewById(ViewIds.edit_stage_bonuses_row).setVisibility(showTargetsAndPoppers?View.GONE:View.VISIBLE);
    }
}
