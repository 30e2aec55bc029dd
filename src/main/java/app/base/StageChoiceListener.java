/*
 * Handles a pick in the stage list from ScoresReviewActivity.showStagePicker, holding the
 * reassignment context and asking for confirmation before StageConfirmListener calls
 * reassignStage.
 */
package app.base;

import android.app.Activity;
import android.content.DialogInterface;

import app.model.Shooter;
import app.model.Stage;
import app.model.StageResult;
import com.alvatec.ixvolia.R;

import java.util.HashSet;

public class StageChoiceListener implements DialogInterface.OnClickListener {

    public final Activity activity;
    public final StageResult score;
    public final Shooter shooter;
    public final String roId;
    /**
     * The stage the score currently belongs to, passed on as the source stage.
     */
    public final Stage stage;
    public final boolean save;
    public final HashSet lockedStages;

    public StageChoiceListener(Activity activity,
                               StageResult score,
                               Shooter shooter,
                               String roId,
                               Stage stage,
                               boolean save,
                               HashSet lockedStages) {
        this.activity = activity;
        this.score = score;
        this.shooter = shooter;
        this.roId = roId;
        this.stage = stage;
        this.save = save;
        this.lockedStages = lockedStages;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The position indexes the match's full stage list, so it is only correct when the dialog
        // shows all stages in that order.
        final Stage newStage = AppState.currentMatch.getStages().get(which);

        Dialogs.showMessageDialog(
                activity,
                activity.getString(
                        R.string.scores_review_reassign_to_stage_confirm,
                        newStage.label()
                ),
                R.string.dialogs_cancel,
                R.string.dialogs_reassign,
                new StageConfirmListener(this, newStage)
        );
    }

}
