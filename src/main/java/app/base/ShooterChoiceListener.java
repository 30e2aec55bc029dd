/*
 * Handles a pick in the shooter list shown by ScoresReviewActivity.showShooterPicker during a
 * reassignment. It keeps the score, source stage, source shooter, RO id, save flag and locked
 * stages, and on a click asks for confirmation, handing itself and the chosen shooter to
 * ShooterConfirmListener, which reads these fields back to call reassignShooter.
 */
package app.base;

import android.app.Activity;
import android.content.DialogInterface;

import app.model.Match;
import app.model.Shooter;
import app.model.Stage;
import app.model.StageResult;
import com.alvatec.ixvolia.R;

import java.util.HashSet;

public class ShooterChoiceListener implements DialogInterface.OnClickListener {

    public final StickyShooterAdapter adapter;
    public final Activity activity;
    public final Match match;
    public final StageResult score;
    public final Stage stage;
    public final Shooter shooter;
    public final String roId;
    public final boolean save;
    public final HashSet lockedStages;

    public ShooterChoiceListener(StickyShooterAdapter adapter,
                                 Activity activity,
                                 Match match,
                                 StageResult score,
                                 Stage stage,
                                 Shooter shooter,
                                 String roId,
                                 boolean save,
                                 HashSet lockedStages) {
        this.adapter = adapter;
        this.activity = activity;
        this.match = match;
        this.score = score;
        this.stage = stage;
        this.shooter = shooter;
        this.roId = roId;
        this.save = save;
        this.lockedStages = lockedStages;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The dialog position indexes the adapter's shooters list directly, so the rows shown must
        // follow that list's order.
        final Shooter shooterChoice = adapter.shooters.get(i);
        Dialogs.showMessageDialog(
                activity,
                activity.getString(
                        R.string.scores_review_reassign_to_shooter_confirm,
                        shooterChoice.describe(match.type, match.nameFormat)
                ),
                R.string.dialogs_cancel,
                R.string.dialogs_reassign,
                new ShooterConfirmListener(this, shooterChoice));
    }
}
