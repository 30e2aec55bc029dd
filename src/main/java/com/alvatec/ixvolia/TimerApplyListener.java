/*
 * Applies the device-settings dialog to the live timer connection. It builds an offset from the
 * timer's season, episode, finished and points values through correctTime, roundTime and
 * scaleTime, then hands it to setOffset. When the activity has no connection at click time, for
 * example after onPause, nothing happens.
 */
package com.alvatec.ixvolia;

import android.content.DialogInterface;

import app.base.Competitor;
import app.timer.TimerDevice;

public class TimerApplyListener implements DialogInterface.OnClickListener
{
    public final TimerButtonClickListener parent;

    public TimerApplyListener(final TimerButtonClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(final DialogInterface dialogInterface, final int n) {
        final TimerDevice timerConnection = this.parent.activity.timerConnection;
        if (timerConnection != null) {
            final Competitor timer = this.parent.timer;
            long correctTime = 0L;
            // season -1 skips correctTime, leaving 0; episode -1 skips roundTime.
            if (timer.season != -1) {
                correctTime = timerConnection.correctTime(timer.season, 0L);
            }
            long roundTimeOrDelay;
            if (timer.episode != -1) {
                roundTimeOrDelay = timerConnection.roundTime(timer.episode, correctTime);
            }
            else {
                roundTimeOrDelay = correctTime;
            }
            // A finished timer scales by the stage's time limit for the match; otherwise points
            // scales only when above -1, so -1 leaves the corrected and rounded value unchanged.
            if (timer.finished) {
                roundTimeOrDelay = timerConnection.scaleTime(this.parent.activity.stage.timeLimitFor(this.parent.activity.match), roundTimeOrDelay);
            }
            else if (timer.points > -1.0) {
                roundTimeOrDelay = timerConnection.scaleTime(timer.points, roundTimeOrDelay);
            }
            timerConnection.setOffset(roundTimeOrDelay);
        }
    }
}
