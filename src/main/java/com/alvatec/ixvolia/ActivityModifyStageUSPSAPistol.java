/*
 * Edits one USPSA pistol stage of the current match. onInitStage binds the form, fills it from the
 * edited stage or from new-stage defaults, and adds watchers so each change to the targets or
 * plates counts reruns updateTotals. The working target list lives in the targets field.
 * syncTargetCount resizes and renumbers that list from the targets count, and updateTotals,
 * copyFormToStage, hasUnsavedChanges and the edit-targets button all call it first. The score type
 * is kept only as the label on scoreTypeButton and read back through fromLabel. saveStage checks
 * the name and strings count, then copyFormToStage writes the form into a new or existing stage.
 */
package com.alvatec.ixvolia;

import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;

public class ActivityModifyStageUSPSAPistol extends app.base.StageEditActivity {
	/**
	 * Working copy of the stage's targets; it is replaced whole when a target editor returns a
	 * result, and syncTargetCount resizes it to the entered targets count.
	 */
	public ArrayList<app.model.StageScore> targets;
	public ArrayList<app.model.ScoringItem> reserveTargets;
	public ArrayList<app.model.ScoringItem> alternateTargets;
	public android.widget.EditText nameInput;
	public android.widget.EditText stringsInput;
	public android.widget.EditText classifierIdInput;
	public android.widget.TextView minRoundsLabel;
	public android.widget.TextView maxPointsLabel;
	public android.widget.EditText targetsInput;
	public android.widget.EditText platesInput;
	public android.widget.EditText platesNpmsInput;
	public android.widget.Button scoreTypeButton;
	public android.widget.CheckBox noShootsCheck;
	public android.widget.CheckBox classicTargetsCheck;
	public android.widget.CheckBox classifierCheck;
	public android.widget.TableRow classifierRow;
	public android.widget.EditText maxTimeInput;
	/**
	 * Score types offered in the picker, and the set that fromLabel resolves labels against;
	 * onInitStage replaces this default array with a list built for the current device and match.
	 */
	public app.model.Stage.ScoreType[] scoreTypes = new app.model.Stage.ScoreType[] {
			app.model.Stage.ScoreType.ScoreType_Comstock,
			app.model.Stage.ScoreType.ScoreType_Comstock2,
			app.model.Stage.ScoreType.ScoreType_Virginia,
			app.model.Stage.ScoreType.ScoreType_Fixed };

	@Override public void onInitStage(Bundle savedInstanceState) {
		setContentView(R.layout.edit_stage_uspsa);
		app.model.Match match = app.base.AppState.currentMatch;
		ArrayList<app.model.Stage.ScoreType> scoreTypeList = new ArrayList<app.model.Stage.ScoreType>();
		app.model.Stage.ScoreType defaultST = app.model.Stage.ScoreType.ScoreType_Comstock;
		scoreTypeList.add(defaultST);
		boolean isNookDevice = app.base.DisplayUtils.isNookDevice();
		// Comstock2 is offered only when not on a Nook device and only when the match already has
		// rosters; otherwise the picker holds Comstock, Virginia and Fixed.
		if (!isNookDevice && !app.base.AppState.readRosters(match.id).isEmpty()) {
			scoreTypeList.add(app.model.Stage.ScoreType.ScoreType_Comstock2);
		}
		scoreTypeList.add(app.model.Stage.ScoreType.ScoreType_Virginia);
		scoreTypeList.add(app.model.Stage.ScoreType.ScoreType_Fixed);
		scoreTypes = scoreTypeList.toArray(new app.model.Stage.ScoreType[0]);

		targets = new ArrayList<app.model.StageScore>();
		reserveTargets = new ArrayList<app.model.ScoringItem>();
		alternateTargets = new ArrayList<app.model.ScoringItem>();
		minRoundsLabel = (android.widget.TextView) findViewById(app.res.ViewIds.minRounds);
		maxPointsLabel = (android.widget.TextView) findViewById(app.res.ViewIds.maxPoints);
		nameInput = (android.widget.EditText) findViewById(app.res.ViewIds.edit_stage_name);
		scoreTypeButton = (android.widget.Button) findViewById(app.res.ViewIds.currScoreType);
		maxTimeInput = (android.widget.EditText) findViewById(app.res.ViewIds.edit_stage_max_time);
		noShootsCheck = (android.widget.CheckBox) findViewById(app.res.ViewIds.edit_stage_no_shoots);
		classicTargetsCheck = (android.widget.CheckBox) findViewById(app.res.ViewIds.edit_classic_targets);
		stringsInput = (android.widget.EditText) findViewById(app.res.ViewIds.edit_stage_strings);
		stringsInput.addTextChangedListener(new app.base.TextChangeWatcher() {
			@Override public void onTextUpdated() {
				// The helper gets the previous text, the current text and a limit of 10, and its
				// result decides whether the edit is kept.
				String newString = app.util.StringUtils.digitsOrAtMost(
						previousText,
						stringsInput.getText().toString(),
						10);
				// Input was rejected: restore the previous text and tell the user about the limit
				if (previousText.equals(newString)) {
					stringsInput.setText(newString);
					android.app.Activity activity = ActivityModifyStageUSPSAPistol.this;
					android.widget.Toast.makeText(
							activity,
							activity.getString(
									R.string.stage_edit_max_strings,
									Integer.toString(10)),
							android.widget.Toast.LENGTH_SHORT).show();
				}
				else {
					// Accepted text keeps the cursor at the end so further typing appends.
					stringsInput.setSelection(stringsInput.getText().length());
				}
			}
		});
		classifierCheck = (android.widget.CheckBox) findViewById(app.res.ViewIds.edit_stage_classifier);
		classifierCheck.setOnCheckedChangeListener(
				new android.widget.CompoundButton.OnCheckedChangeListener() {
					@Override public void onCheckedChanged(
							android.widget.CompoundButton buttonView,
							boolean isChecked) {
						// classifierRow is used here, so it must be looked up before anything
						// checks the box, which onBriefingSaved does.
						classifierRow.setVisibility(isChecked ? android.view.View.VISIBLE : android.view.View.GONE);
					}
				});
		classifierIdInput = (android.widget.EditText) findViewById(app.res.ViewIds.classifierIDLabel);
		platesInput = (android.widget.EditText) findViewById(app.res.ViewIds.edit_stage_plates);
		platesInput.addTextChangedListener(new app.base.TextChangeWatcher() {
			@Override public void onTextUpdated() {
				// Same keep-or-restore pattern as the strings field but with no upper limit, and
				// only a kept change recomputes the totals.
				String newString = app.util.StringUtils.digitsOr(
						previousText,
						platesInput.getText().toString());
				if (previousText.equals(newString))
					platesInput.setText(newString);
				else {
					platesInput.setSelection(platesInput.getText().length());
					// updateTotals also resizes the target list through syncTargetCount.
					updateTotals();
				}
			}
		});
		platesNpmsInput = (android.widget.EditText) findViewById(app.res.ViewIds.edit_stage_plates_npms);
		platesNpmsInput.addTextChangedListener(new app.base.TextChangeWatcher() {
			@Override public void onTextUpdated() {
				String newString = app.util.StringUtils.digitsOr(
						previousText,
						platesNpmsInput.getText().toString());
				if (previousText.equals(newString))
					platesNpmsInput.setText(newString);
				else {
					platesNpmsInput.setSelection(platesNpmsInput.getText().length());
					updateTotals();
				}
			}
		});
		targetsInput = (android.widget.EditText) findViewById(app.res.ViewIds.edit_stage_targets);
		targetsInput.addTextChangedListener(new app.base.TextChangeWatcher() {
			@Override public void onTextUpdated() {
				String newString = app.util.StringUtils.digitsOr(
						previousText,
						targetsInput.getText().toString());
				if (previousText.equals(newString))
					targetsInput.setText(newString);
				else {
					targetsInput.setSelection(targetsInput.getText().length());
					// Changing the targets count is what grows or shrinks the working list,
					// because updateTotals runs syncTargetCount.
					updateTotals();
				}
			}
		});
		classifierRow = (android.widget.TableRow) findViewById(app.res.ViewIds.classifierID);
		// Hidden until the classifier box is checked; onBriefingSaved shows it for stages saved
		// with a classifier.
		classifierRow.setVisibility(android.view.View.GONE);
		// A stageIndex of -1 means a new stage, which gets defaults: with 4 stages already in the
		// match the name is stage_edit_name_text formatted with 5, plus one string, classic
		// targets on and Comstock scoring.
		if (stageIndex != -1) {
			onBriefingSaved();
		}
		else {
			java.util.ArrayList<app.model.Stage> stages = match.getStages();
			final String name = getString(R.string.stage_edit_name_text, Integer.toString(stages.size() + 1));
			nameInput.setText(name);
			nameInput.setSelection(name.length());
			stage.name = name;
			stringsInput.setText("1");
			classicTargetsCheck.setChecked(true);
			stage.scoringEnabled = true;
			// setScoreType goes through setComstockMode, which sets the targets count from the
			// stage's targets field.
			setScoreType(defaultST);
			updateTotals();
		}

		final android.widget.Button editTargetsButton = (android.widget.Button) findViewById(app.res.ViewIds.edit_stage_edit_targets);
		editTargetsButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override public void onClick(android.view.View v) {
				app.model.Stage.ScoreType st = currentScoreType();
				// Comstock2 target lists open in ActivityModifyTargets2 with no count check,
				// because that mode disables the targets input and syncTargetCount leaves its list
				// alone.
				if (st == app.model.Stage.ScoreType.ScoreType_Comstock2)
					ActivityModifyTargets2.start(
							ActivityModifyStageUSPSAPistol.this,
							targets,
							nameInput.getText().toString(),
							st);
				else {
					int numT = app.util.NumberFormatter.parseIntOrDefault(targetsInput.getText().toString(), 0);
					// Other types need a positive targets count; blank or unparsable text counts
					// as 0 and only shows a toast.
					if (numT <= 0)
						android.widget.Toast.makeText(
								ActivityModifyStageUSPSAPistol.this,
								R.string.stage_edit_no_targets,
								android.widget.Toast.LENGTH_SHORT).show();
					else {
						// Resizing and renumbering first means the editor receives exactly the
						// entered number of targets; the last argument is true only when the
						// current label is Fixed.
						syncTargetCount(st);
						ActivityModifyTargets.start(
								ActivityModifyStageUSPSAPistol.this,
								targets,
								nameInput.getText().toString(),
								scoreTypeButton.getText().equals(app.model.Stage.ScoreType.ScoreType_Fixed.label));
					}
				}
			}
		});
	}

	@Override public void saveStage() {
		String name = nameInput.getText().toString();
		String numStageString = stringsInput.getText().toString();
		int numStages = app.util.NumberFormatter.parseIntOrDefault(numStageString, 0);
		// A blank name, or a strings count of 0 (which is also what blank or unparsable text
		// gives), shows an error dialog instead of saving.
		if (name.equals(""))
			app.base.Dialogs.showInfoThenFinish(
					this,
					R.string.dialogs_error,
					R.string.stage_edit_stage_name_required,
					false);
		else if (numStages == 0)
			app.base.Dialogs.showInfoThenFinish(
					this,
					R.string.dialogs_error,
					R.string.stage_edit_invalid_strings,
					false);
		else {
			try {
				if (stageIndex == -1) {
					// A new stage gets a fresh UUID key and a timestamp subtitle before the form
					// is copied in and the stage is added to the match.
					app.model.Stage newStage = new app.model.Stage();
					newStage.key = app.util.StringUtils.newUuid();
					newStage.subtitle = app.util.StringUtils.nowTimestamp();
					copyFormToStage(newStage);
					app.base.AppState.addStage(newStage);
				}
				else {
					// An existing stage is changed in place from the match's list and then passed
					// back to updateStage at the same index.
					app.model.Stage currentStage = app.base.AppState.currentMatch.getStages().get(stageIndex);
					copyFormToStage(currentStage);
					app.base.AppState.updateStage(stageIndex, currentStage);
				}
				finish();
			} catch (Exception e) {
				// Any failure while copying or storing ends in a copyable error dialog; toString
				// is used when the exception has no message.
				String errorMessage = e.getMessage() == null ? e.toString() : e.getMessage();
				app.base.Dialogs.showCopyableThenFinish(
						this,
						R.string.dialogs_error,
						getString(R.string.error_save_match, errorMessage),
						false);
			}
		}
	}

	@Override public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
		// A code 31 result with data replaces the working list with the serialized "targets"
		// extra. The count field is rewritten only when it differs: a field showing 6 after the
		// editor returns 5 targets becomes 5, which fires its watcher.
		if (requestCode == 31 && data != null) {
			targets = (ArrayList<app.model.StageScore>) data.getSerializableExtra("targets");
			if (app.util.NumberFormatter.parseIntOrDefault(targetsInput.getText().toString(), 0) != targets.size())
				targetsInput.setText(Integer.toString(targets.size()));
		}
		// Totals are refreshed for every result, not only for code 31.
		updateTotals();
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Shows a radio dialog of the labels in scoreTypes with the current label preselected; picking
	 * one maps the label back to a type and applies it through setScoreType.
	 */
	public void onScoreTypeClick(android.view.View v) {
		java.util.List<String> scoreTypeValues = new ArrayList<String>();
		for (app.model.Stage.ScoreType st : scoreTypes) {
			scoreTypeValues.add(st.label);
		}
		app.base.Dialogs.createRadioDialogFromCollection(
				this,
				null,
				scoreTypeValues,
				scoreTypeButton.getText().toString(),
				new android.view.View.OnClickListener() {
					@Override public void onClick(android.view.View v) {
						String value = ((android.widget.RadioButton) v).getText().toString();
						setScoreType(app.model.Stage.ScoreType.fromLabel(value, scoreTypes));
					}
				}).show();
	}

	@Override public boolean hasUnsavedChanges() {
		boolean sameAsSaved = false;
		try {
			// The target list is synced first so the list compared against the saved stage matches
			// the entered count.
			syncTargetCount(currentScoreType());
			String scoreType = scoreTypeButton.getText().toString();
			// Settings this screen does not edit are passed as constants, and the classifier id
			// counts as empty when the box is unchecked, the same way copyFormToStage stores it.
			sameAsSaved =
					stage.matchesSignature(
							nameInput.getText().toString(),
							app.model.Stage.ScoreType.fromLabel(scoreType, scoreTypes),
							targets,
							null,
							app.util.NumberFormatter.parseIntOrDefault(platesInput.getText().toString(), 0),
							noShootsCheck.isChecked(),
							classicTargetsCheck.isChecked(),
							app.util.NumberFormatter.parseIntOrDefault(stringsInput.getText().toString(), 1),
							classifierCheck.isChecked(),
							classifierCheck.isChecked() ? classifierIdInput.getText().toString() : "",
							100,
							app.util.NumberFormatter.parseIntOrDefault(platesNpmsInput.getText().toString(), 0),
							1,
							30.0,
							0.0,
							0,
							0.0,
							false,
							0,
							app.util.NumberFormatter.parseIntOrDefault(squadRotationField.getText().toString(), 0),
							imageName == null ? null : new File(imageName).getName(),
							briefingField.getText().toString(),
							app.util.NumberFormatter.parseIntOrDefault(walkthroughField.getText().toString(), 0),
							null,
							null);
		} catch (Exception e) {
			// Any exception during the comparison is reported as unsaved changes.
			sameAsSaved = false;
		}
		return !sameAsSaved;
	}

	/**
	 * Loads the saved stage into the form and also serves as the edit branch of onInitStage. The
	 * form reuses stage fields: position holds plates, shotsLimit plate NPMs, tieBreak no-shoots,
	 * scoringEnabled classic targets, customNameEnabled and customName the classifier, roundCount
	 * strings, and fixedTime max time.
	 */
	@Override public void onBriefingSaved() {
		java.util.ArrayList<app.model.StageScore> savedTargets = stage.getTargets();
		targets = new java.util.ArrayList<app.model.StageScore>();
		for (int i = 0; i < savedTargets.size(); ++i) {
			// Each saved target is wrapped in a new StageScore built from it, and they go into a
			// new list separate from the stage's own.
			targets.add(new app.model.StageScore(savedTargets.get(i)));
		}
		nameInput.setText(stage.name);
		if (stage.name != null)
			nameInput.setSelection(stage.name.length());
		maxTimeInput.setText(app.util.NumberFormatter.formatTwoDecimals(stage.fixedTime));
		stringsInput.setText(Integer.toString(stage.roundCount));
		targetsInput.setText(Integer.toString(stage.getTargets().size()));
		platesInput.setText(Integer.toString(stage.position));
		platesNpmsInput.setText(Integer.toString(stage.shotsLimit));
		// This runs after the count fields are filled, so the mode can then lock or reset them;
		// for example, Virginia forces both plates fields to 0.
		setScoreType(stage.scoreType);
		noShootsCheck.setChecked(stage.tieBreak);
		classicTargetsCheck.setChecked(stage.scoringEnabled);
		classifierCheck.setChecked(stage.customNameEnabled);
		classifierIdInput.setText(stage.customName);
		if (stage.customNameEnabled)
			classifierRow.setVisibility(android.view.View.VISIBLE);
		updateTotals();
	}

	/**
	 * Writes the form into dest after the base class copies its own fields, using the same field
	 * mapping as onBriefingSaved; blank numeric fields become 0, and max time becomes 0.0.
	 */
	@Override public void copyFormToStage(app.model.Stage dest) {
		super.copyFormToStage(dest);
		dest.name = nameInput.getText().toString();
		String scoreType = scoreTypeButton.getText().toString();
		dest.scoreType = app.model.Stage.ScoreType.fromLabel(scoreType, scoreTypes);
		dest.fixedTime = app.util.NumberFormatter.parseDoubleOrDefault(maxTimeInput.getText().toString(), 0.0);
		dest.tieBreak = noShootsCheck.isChecked();
		dest.scoringEnabled = classicTargetsCheck.isChecked();
		dest.position = app.util.NumberFormatter.parseIntOrDefault(platesInput.getText().toString(), 0);
		dest.shotsLimit = app.util.NumberFormatter.parseIntOrDefault(platesNpmsInput.getText().toString(), 0);
		dest.roundCount = app.util.NumberFormatter.parseIntOrDefault(stringsInput.getText().toString(), 0);
		dest.customNameEnabled = classifierCheck.isChecked();
		dest.customName = classifierCheck.isChecked() ? classifierIdInput.getText().toString() : "";

		// The list is resized to the entered count before it is copied into dest; timePlusCap is
		// always 100 here, and updateScores runs last so it sees every copied value.
		syncTargetCount(currentScoreType());
		dest.copyTargets(targets);

		dest.timePlusCap = 100;
		dest.updateScores(app.base.AppState.currentMatch);
	}

	// Grows or shrinks the target list to the entered count and renumbers it from 1
	public void syncTargetCount(app.model.Stage.ScoreType currScoreType) {
		// Comstock2 lists are left exactly as the target editor returned them.
		if (currScoreType == app.model.Stage.ScoreType.ScoreType_Comstock2)
			return;

		String numTargetString = targetsInput.getText().toString();
		int numTargets = app.util.NumberFormatter.parseIntOrDefault(numTargetString, 0);
		// For example, with 5 targets and "3" entered the last two are dropped; with "7" two new
		// StageScore entries are appended; blank text empties the list.
		if (targets.size() > numTargets) {
			while (targets.size() != numTargets) {
				targets.remove(targets.size() - 1);
			}
		}
		else if (targets.size() < numTargets) {
			while (targets.size() != numTargets) {
				targets.add(new app.model.StageScore());
			}
		}
		// Renumbering 1..n keeps each count equal to its list position after removals or
		// additions.
		for (int i = 0; i < targets.size(); ++i) {
			targets.get(i).count = (i + 1);
		}
		// In Fixed mode every sync copies scoringType into penalties, overwriting any earlier
		// penalties.
		if (scoreTypeButton.getText().toString().equals(app.model.Stage.ScoreType.ScoreType_Fixed.label)) {
			for (int i = 0; i < targets.size(); ++i) {
				targets.get(i).penalties = targets.get(i).scoringType;
			}
		}
	}

	/**
	 * The type comes from the button label, so changing the label is what changes the current
	 * type.
	 */
	public app.model.Stage.ScoreType currentScoreType() {
		return app.model.Stage.ScoreType.fromLabel(scoreTypeButton.getText().toString(), scoreTypes);
	}

	/**
	 * Enables every count field and hides the max-time row. Like Comstock2 and Virginia, it resets
	 * the targets count to the size of the stage's targets field, and through the watcher that
	 * resizes the working list.
	 */
	public void setComstockMode() {
		scoreTypeButton.setText(app.model.Stage.ScoreType.ScoreType_Comstock.label);
		stringsInput.setEnabled(true);
		platesInput.setEnabled(true);
		platesNpmsInput.setEnabled(true);
		targetsInput.setEnabled(true);
		targetsInput.setText(Integer.toString(stage.targets.size()));
		findViewById(app.res.ViewIds.edit_stage_max_time_row).setVisibility(android.view.View.GONE);
	}

	public void setComstock2Mode() {
		scoreTypeButton.setText(app.model.Stage.ScoreType.ScoreType_Comstock2.label);
		stringsInput.setEnabled(true);
		// Comstock2 zeroes and locks both plates fields and the targets count, since its targets
		// come only from ActivityModifyTargets2.
		platesInput.setEnabled(false);
		platesInput.setText("0");
		platesNpmsInput.setEnabled(false);
		platesNpmsInput.setText("0");
		targetsInput.setEnabled(false);
		targetsInput.setText(Integer.toString(stage.targets.size()));
		findViewById(app.res.ViewIds.edit_stage_max_time_row).setVisibility(android.view.View.GONE);
	}

	public void setFixedMode() {
		scoreTypeButton.setText(app.model.Stage.ScoreType.ScoreType_Fixed.label);
		stringsInput.setEnabled(true);
		platesInput.setEnabled(true);
		platesNpmsInput.setEnabled(true);
		targetsInput.setEnabled(true);
		// Only targets without penalties are seeded from scoringType. Non-zero penalties are
		// kept.
		for (app.model.StageScore st : targets) {
			if (st.penalties == 0)
				st.penalties = st.scoringType;
		}
		// Only Fixed shows the max-time row, and it leaves the targets count as it is.
		findViewById(app.res.ViewIds.edit_stage_max_time_row).setVisibility(android.view.View.VISIBLE);
	}

	public void setVirginiaMode() {
		scoreTypeButton.setText(app.model.Stage.ScoreType.ScoreType_Virginia.label);
		stringsInput.setEnabled(true);
		// Virginia zeroes and locks both plates fields but keeps the targets count editable.
		platesInput.setEnabled(false);
		platesInput.setText("0");
		platesNpmsInput.setEnabled(false);
		platesNpmsInput.setText("0");
		targetsInput.setEnabled(true);
		targetsInput.setText(Integer.toString(stage.targets.size()));
		findViewById(app.res.ViewIds.edit_stage_max_time_row).setVisibility(android.view.View.GONE);
	}

	/**
	 * Minimum rounds comes from Stage.sumPoints over the synced targets and the plates count;
	 * maximum points comes from Stage.scoreFor with the current match and score type; plates NPMs
	 * are not used in either.
	 */
	public void updateTotals() {
		syncTargetCount(currentScoreType());
		int plates = app.util.NumberFormatter.parseIntOrDefault(platesInput.getText().toString(), 0);
		int minRounds = app.model.Stage.sumPoints(targets, plates);
		int maxPoints = app.model.Stage.scoreFor(
				app.base.AppState.currentMatch,
				app.model.Stage.ScoreType.fromLabel(scoreTypeButton.getText().toString(), scoreTypes),
				targets,
				plates);
		minRoundsLabel.setText(getString(R.string.stage_edit_min_rounds, Integer.toString(minRounds)));
		maxPointsLabel.setText(getString(R.string.stage_edit_max_points, Integer.toString(maxPoints)));
	}

	/**
	 * The label is set first, then each mode method sets it again along with its fields; an
	 * unlisted type changes only the label.
	 */
	public void setScoreType(app.model.Stage.ScoreType type) {
		scoreTypeButton.setText(type.label);
		switch (type) {
			case ScoreType_Comstock:
				setComstockMode();
				break;
			case ScoreType_Comstock2:
				setComstock2Mode();
				break;
			case ScoreType_Virginia:
				setVirginiaMode();
				break;
			case ScoreType_Fixed:
				setFixedMode();
				break;
			default:
				break;
		}
	}
}
