/*
 * Edits one UPL stage of the current match, whose score type is always TimePlus_UPL. onInitStage
 * fills the form from the edited stage or from new-stage defaults. It also binds penalty and bonus
 * check lists to the match's lists and to the stage's excludedTargets and dnfTargets. Targets are
 * edited in ActivityModifyTargetsUpl and come back through onActivityResult into the targets
 * field, which the screen shows only as a count of active targets. saveStage checks the name, then
 * copyFormToStage writes the form into a new or existing stage.
 */
package com.alvatec.ixvolia;

import android.os.Bundle;

import java.util.ArrayList;

public class ActivityModifyStageUpl extends app.base.StageEditActivity {
	public ArrayList<app.model.StageScore> targets;
	public android.widget.EditText nameInput;
	public android.widget.EditText stringsInput;
	public android.widget.EditText platesInput;
	public android.widget.EditText pointsMultiplierInput;
	public android.widget.TextView targetsLabel;
	public android.widget.Button scoreTypeButton;

	@Override public void onInitStage(Bundle savedInstanceState) {
		setContentView(R.layout.edit_stage_upl);
		app.model.Match match = app.base.AppState.currentMatch;

		targets = new ArrayList<app.model.StageScore>();
		scoreTypeButton = (android.widget.Button) findViewById(app.res.ViewIds.currScoreType);
		scoreTypeButton.setText(app.model.Stage.ScoreType.ScoreType_TimePlus_UPL.label);
		nameInput = (android.widget.EditText) findViewById(app.res.ViewIds.edit_stage_name);
		stringsInput = (android.widget.EditText) findViewById(app.res.ViewIds.edit_stage_strings);
		// The targets count is a read-only label here, not an input, so nothing resizes the list
		// from it.
		targetsLabel = (android.widget.TextView) findViewById(app.res.ViewIds.edit_stage_targets);
		platesInput = (android.widget.EditText) findViewById(app.res.ViewIds.edit_stage_plates);
		pointsMultiplierInput = (android.widget.EditText) findViewById(app.res.ViewIds.pointsMultiplier);
		if (stageIndex != -1) {
			// When editing, each saved target is wrapped in a new StageScore built from it; only
			// the name is set inside this branch, and the rest is loaded below for both cases.
			java.util.ArrayList<app.model.StageScore> srcTargets = stage.getTargets();
			for (int i = 0; i < srcTargets.size(); ++i) {
				targets.add(new app.model.StageScore(srcTargets.get(i)));
			}
			nameInput.setText(stage.name);
		}
		else {
			java.util.ArrayList<app.model.Stage> stages = match.getStages();
			String name = getString(R.string.stage_edit_name_text, Integer.toString(stages.size() + 1));
			// New-stage defaults are a numbered name, one string, timeMode 1 and an empty target
			// list, set on the stage so the shared loading below reads them.
			stage.name = name;
			stage.scoreType = app.model.Stage.ScoreType.ScoreType_TimePlus_UPL;
			stage.roundCount = 1;
			stage.copyTargets(targets);
			stage.timeMode = 1;
			nameInput.setText(stage.name);
			nameInput.setSelection(stage.name.length());
		}
		stringsInput.setText(Integer.toString(stage.roundCount));
		targetsLabel.setText(Integer.toString(app.model.Stage.countActive(targets)));
		// A plates value of 0 shows as an empty field, and blank text parses back to 0 on save.
		platesInput.setText(
				stage.position == 0 ? "" : Integer.toString(stage.position));
		// timeMode is what the points multiplier input edits.
		pointsMultiplierInput.setText(Integer.toString(stage.timeMode));
		scoreTypeButton.setText(stage.scoreType.label);

		// Penalty choices come from the match and are paired with the stage's excludedTargets;
		// bonuses are paired with dnfTargets in the same way.
		setupCheckList(
				findViewById(app.res.ViewIds.edit_stage_penalties_row),
				findViewById(app.res.ViewIds.edit_penalties),
				findViewById(app.res.ViewIds.edit_stage_penalties_label),
				(android.widget.LinearLayout) findViewById(app.res.ViewIds.edit_stage_penalties_list),
				match.penalties,
				stage.excludedTargets);
		setupCheckList(
				findViewById(app.res.ViewIds.edit_stage_bonuses_row),
				findViewById(app.res.ViewIds.edit_bonuses),
				findViewById(app.res.ViewIds.edit_stage_bonuses_label),
				(android.widget.LinearLayout) findViewById(app.res.ViewIds.edit_stage_bonuses_list),
				match.bonuses,
				stage.dnfTargets);
	}

	@Override public void saveStage() {
		String name = nameInput.getText().toString();
		// Only a blank name blocks saving; the strings count is not checked.
		if (name.equals("")) {
			app.base.Dialogs.showInfoThenFinish(
					ActivityModifyStageUpl.this, R.string.dialogs_error,
					R.string.stage_edit_stage_name_required, false);
		}
		else {
			try {
				if (stageIndex == -1) {
					app.model.Stage newStage = new app.model.Stage();
					newStage.key = app.util.StringUtils.newUuid();
					newStage.subtitle = app.util.StringUtils.nowTimestamp();
					copyFormToStage(newStage);
					app.base.AppState.addStage(newStage);
				}
				else {
					app.model.Stage currStage = app.base.AppState.currentMatch.getStages().get(stageIndex);
					copyFormToStage(currStage);
					app.base.AppState.updateStage(stageIndex, currStage);
				}
				finish();
			}
			catch (Exception e) {
				String message = e.getMessage() == null ? e.toString() : e.getMessage();
				app.base.Dialogs.showCopyableThenFinish(
						ActivityModifyStageUpl.this, R.string.dialogs_error,
						getString(R.string.error_save_match, message), false);
			}
		}
	}

	@Override public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
		// The base class handles the result first; a code 31 result with data then replaces the
		// working list and refreshes the active-target count.
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 31 && data != null) {
			targets = (ArrayList<app.model.StageScore>) data.getSerializableExtra("targets");
			targetsLabel.setText(Integer.toString(app.model.Stage.countActive(targets)));
		}
	}

	@Override public boolean hasUnsavedChanges() {
		boolean sameAsSaved = false;
		try {
			sameAsSaved =
					stage.matchesSignature(
							nameInput.getText().toString(),
							app.model.Stage.ScoreType.ScoreType_TimePlus_UPL,
							targets,
							null,
							app.util.NumberFormatter.parseIntOrDefault(platesInput.getText().toString(), 0),
							false,
							true,
							app.util.NumberFormatter.parseIntOrDefault(stringsInput.getText().toString(), 0),
							false,
							null,
							100,
							0,
							1,
							30.0,
							0.0,
							0,
							0.0,
							true,
							app.util.NumberFormatter.parseIntOrDefault(pointsMultiplierInput.getText().toString(), 0),
							app.util.NumberFormatter.parseIntOrDefault(squadRotationField.getText().toString(), 0),
							imageName == null ? null : new java.io.File(imageName).getName(),
							briefingField.getText().toString(),
							app.util.NumberFormatter.parseIntOrDefault(walkthroughField.getText().toString(), 0),
							null,
							null);
		}
		catch (Exception e) {
			// A failed comparison is reported and treated as unsaved changes.
			app.report.ErrorReporter.getInstance().report(e);
			return true;
		}
		return !sameAsSaved;
	}

	@Override public void copyFormToStage(app.model.Stage dest) {
		super.copyFormToStage(dest);
		dest.name = nameInput.getText().toString();
		dest.scoreType = app.model.Stage.ScoreType.ScoreType_TimePlus_UPL;

		// Blank or unparsable strings and multiplier text default to 1 here and plates to 0;
		// updateScores runs last so it sees the copied values.
		dest.roundCount = app.util.NumberFormatter.parseIntOrDefault(stringsInput.getText().toString(), 1);
		dest.copyTargets(targets);
		dest.position = app.util.NumberFormatter.parseIntOrDefault(platesInput.getText().toString(), 0);
		dest.timeMode = app.util.NumberFormatter.parseIntOrDefault(pointsMultiplierInput.getText().toString(), 1);
		dest.updateScores(app.base.AppState.currentMatch);
	}

	public void onEditTargets(android.view.View v) {
		ActivityModifyTargetsUpl.start(
				this,
				targets,
				nameInput.getText().toString());
	}
}
