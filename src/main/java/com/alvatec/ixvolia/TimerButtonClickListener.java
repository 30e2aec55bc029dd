/*
 * Handles the advanced button of the start-timer dialog: closes it, then opens device settings for
 * the current match, the activity's stage and this timer, with a TimerApplyListener that reads
 * these fields.
 */
package com.alvatec.ixvolia;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.base.Competitor;
import app.base.AppState;

public class TimerButtonClickListener implements View.OnClickListener
{
    public final ScoresEditActivity activity;
    public final AlertDialog dialog;
    public final Competitor timer;

    public TimerButtonClickListener(final ScoresEditActivity activity, final AlertDialog dialog, final Competitor timer) {
        this.activity = activity;
        this.dialog = dialog;
        this.timer = timer;
    }

    @Override
    public void onClick(final View view) {
        dialog.dismiss();
        ActivityScoresShootersList.showDeviceSettings(activity, AppState.currentMatch, activity.stage, timer, new TimerApplyListener(this));
    }
}
