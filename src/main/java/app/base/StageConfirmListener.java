/*
 * Calls ScoresReviewActivity.reassignStage once the user confirms, moving the score from its
 * listener's stage to the chosen one.
 */
package app.base;

import android.content.DialogInterface;

import app.model.Stage;

public class StageConfirmListener implements DialogInterface.OnClickListener {

    public final StageChoiceListener outer;
    public final Stage stage;

    public StageConfirmListener(StageChoiceListener outer, Stage newStage) {
        this.outer = outer;
        this.stage = newStage;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // outer.stage is the source and stage the target; a null score makes confirming do
        // nothing.
        if (outer.score != null) {
            ScoresReviewActivity.reassignStage(
                    outer.activity,
                    outer.score,
                    outer.shooter,
                    outer.roId,
                    outer.stage,
                    stage,
                    outer.save,
                    outer.lockedStages
            );
        }
    }

}
