/*
 * Edits a shooter's disqualification for one stage result. The screen has a free-text details
 * field and one checkbox per note from the match. A stage DQ (sdq) uses the warning notes;
 * otherwise the error notes are used. initLayout adds the checkboxes in note order and pre-checks
 * each note whose detail is in the result's tags. persistScore walks the same layout and maps the
 * n-th checkbox to the n-th note, so the note list it reads must match the one used to build the
 * views.
 */
package com.alvatec.ixvolia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;

import app.base.AccessGate;
import app.base.AppState;

import app.model.ErrorNote;
import app.model.Match;
import app.model.Shooter;
import app.model.StageResult;

import app.res.ViewIds;

public class ActivityScoresEditScoresDisqualified2 extends ScoresEditActivity {

	@Override
	public boolean supportsDecimal() {
		return false;
	}

	@Override
	public int getLayoutId() {
        return R.layout.dq_edit_scores2;
	}

	/**
	 * Passes the shooter and the optional RO by key, so a null RO gives a null "roID" extra. The
	 * "save" extra is only added when saveOnReturn is true, and the result comes back to the
	 * caller under requestCode.
	 */
	public static void launch(Activity activity, Shooter shooter, Shooter ro, StageResult score, int currentSquad, int currentStage,
                              HashSet<String> stagesCompleted, boolean saveOnReturn, int requestCode){
		Intent intent = new Intent(activity, ActivityScoresEditScoresDisqualified2.class);
        intent.putExtra("shooterID", shooter.getKey());
        intent.putExtra("roID", ro == null ? null : ro.getKey());
        intent.putExtra("indexSquad", currentSquad);
        intent.putExtra("indexStage", currentStage);
        intent.putExtra("lockedStages", stagesCompleted);
        intent.putExtra("score", score);
        if (saveOnReturn) {
            intent.putExtra("save", true);
        }
        activity.startActivityForResult(intent, requestCode);
	}
	
	@Override
	public void initLayout(Bundle savedInstanceState) {
		// This flag selects the title, label, hint and note list together, so they always describe
		// the same kind of DQ.
		boolean isStageDq = score.sdq;
        CharSequence shooterName = shooter.describe(match.type, match.nameFormat);

        String toolbarTitle = getString(isStageDq ? R.string.scores_dq_stage_title : R.string.scores_dq_title, shooterName);
        getSupportActionBar().setTitle(toolbarTitle);

        TextView label = findViewById(ViewIds.detailsLabel);
		label.setText(isStageDq ? R.string.scores_dq_stage_details : R.string.scores_dq_details);

		EditText details = findViewByIdGeneric(ViewIds.details);
		details.setHint(isStageDq ? R.string.scores_dq_stage_details_hint : R.string.scores_dq_details_hint);
		details.setText(score.comment);

        // A null tag list is treated as empty, leaving every checkbox unchecked.
        HashSet<String> tags = score.tags != null ? new HashSet<>(score.tags) : new HashSet<>();


        ArrayList<ErrorNote> dqNotes = isStageDq ? match.warnNotes : match.errorNotes;


        if (dqNotes != null) {
            LinearLayout topLevelLayout = findViewByIdGeneric(ViewIds.topLevelLayout);

            for (int i = 0; i < dqNotes.size(); i++) {
                // Dividers go only between checkboxes, so 3 notes append 5 views: checkbox,
                // divider, checkbox, divider, checkbox.
                if (i > 0) {
                    View divider = new View(this);
                    divider.setBackgroundColor(AccessGate.dividerColor);
                    divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2));
                    divider.setPadding(0, 5, 0, 5);
                    topLevelLayout.addView(divider);
                }

                CheckBox checkBox = (CheckBox) getLayoutInflater().inflate(R.layout.dq_edit_item, null);
                // The checkbox shows the note's name but is matched and saved by its detail.
                checkBox.setChecked(tags.contains(dqNotes.get(i).detail));
                checkBox.setText(dqNotes.get(i).name);

                topLevelLayout.addView(checkBox);
            }
        }
	}
	
	@Override
	public void persistScore(StageResult score) {
		ArrayList<ErrorNote> dqNotes = score.sdq ? AppState.currentMatch.warnNotes : AppState.currentMatch.errorNotes;

        // With no notes, score.tags is left as it was.
        if(dqNotes != null && !dqNotes.isEmpty()) {
            ArrayList<String> tags = new ArrayList<>();

            ViewGroup topLevelLayout = findViewByIdGeneric(ViewIds.topLevelLayout);
            // Checkboxes appear in the same order as the notes; dividers are skipped
            for (int i = 0, index = 0; i < topLevelLayout.getChildCount(); i++) {
                View view = topLevelLayout.getChildAt(i);
                if (view instanceof CheckBox) {
                    if (((CheckBox) view).isChecked()) {
                        tags.add(dqNotes.get(index).detail);
                    }

                    index++;
                }
            }

            // An empty selection is stored as null rather than an empty list.
            score.tags = tags.isEmpty() ? null : tags;
        }

		// The comment is always overwritten, even with an empty string.
		score.comment = ((TextView)findViewById(ViewIds.details)).getText().toString();
    }
}
