/*
 * Runs ScoresReviewActivity.reassignShooter with the context kept by its ShooterChoiceListener
 * once the user confirms the chosen shooter.
 */
package app.base;

import android.content.DialogInterface;

import app.model.Shooter;

public class ShooterConfirmListener implements DialogInterface.OnClickListener {

    public final ShooterChoiceListener outer;
    public final Shooter shooter;

    public ShooterConfirmListener(ShooterChoiceListener outer, Shooter shooter) {
        this.outer = outer;
        this.shooter = shooter;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // A null score makes confirming do nothing.
        if (outer.score != null) {
            ScoresReviewActivity.reassignShooter(outer.activity, outer.score, outer.stage, outer.shooter, shooter, outer.roId, outer.save, outer.lockedStages);
        }
    }
}
