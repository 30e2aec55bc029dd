/*
 * Edits a stage result as a single raw point total instead of times. initLayout shows the stored
 * total, leaving the field empty when the total is 0, and asks for the keyboard only in that case.
 * persistScore reads the field back, sets the name, timestamp and extraFlag, and recalculates the
 * result against the current match.
 */
package com.alvatec.ixvolia;

import android.os.Bundle;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import app.base.AppState;
import app.model.StageResult;
import app.res.ViewIds;
import app.util.NumberFormatter;
import app.util.StringUtils;

public class ActivityScoresEditRawPoints extends ScoresEditActivity {
	public EditText rawPointsEdit;

	@Override
	public void initLayout(Bundle savedInstanceState) {
		rawPointsEdit = (EditText)findViewByIdGeneric(ViewIds.rawPoints);
		// Populate current value
		rawPointsEdit.setText(score.totalPoints == 0 ? "" : Integer.toString(score.totalPoints));
		TextView dnf = (TextView)findViewById(ViewIds.dnf);
		dnf.setText(R.string.scores_edit_dnf);
		TextView rawPointsLabel = (TextView)findViewById(ViewIds.rawPointsLabel);
		rawPointsLabel.setText(getString(R.string.scores_edit_enter_points, Integer.toString(stage.timePlusCap)));
		if(score.totalPoints == 0)
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE |
					WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	@Override
	public void persistScore(StageResult score) {
		score.name = shooter.getEffectiveName();
		score.uid = StringUtils.nowTimestamp();
		// Empty or unparsable text is stored as 0, which initLayout shows again as an empty field.
		score.totalPoints = NumberFormatter.parseIntOrDefault(rawPointsEdit.getText().toString(), 0);
		score.extraFlag = true;
		score.recalculate(AppState.currentMatch, shooter, stage, false);
	}

	@Override
	public int getLayoutId() {
		return R.layout.edit_scores_raw;
	}
}
