/*
 * Turns the device settings stored on a competitor into a timer offset when the settings dialog's
 * button is clicked.
 */
package com.alvatec.ixvolia;

import android.content.DialogInterface;

import app.base.AppState;
import app.model.Stage;

	public class ScoreApplyClickListener implements DialogInterface.OnClickListener {
		public final ShowDeviceSettingsClickListener owner;
		public ScoreApplyClickListener(ShowDeviceSettingsClickListener owner) {
			this.owner = owner;
		}

		@Override
		public void onClick(DialogInterface dialog, int clicked) {
			// Without an active timer nothing happens. The offset starts at 0 and goes through
			// correction, then rounding, then scaling; a value of -1 in season or episode skips
			// that step.
			if (owner.shootersList.activeTimer != null) {
				// set the timer offset.
				long offset = 0;
				if (owner.competitor.season != -1) {
					offset = owner.shootersList.activeTimer.correctTime(owner.competitor.season, offset);
				}
				if (owner.competitor.episode != -1) {
					offset = owner.shootersList.activeTimer.roundTime(owner.competitor.episode, offset);
				}
				// Apply the scaling of the time last.
				if (owner.competitor.finished) {
					Stage stage =owner.shootersList.currentStage(AppState.currentMatch);
					if (stage != null) {
						double bestTime = stage.timeLimitFor(AppState.currentMatch);
						offset = owner.shootersList.activeTimer.scaleTime(bestTime, offset);
					}
				} else if (owner.competitor.points > -1) {
					offset = owner.shootersList.activeTimer.scaleTime(owner.competitor.points, offset);
				}

				owner.shootersList.activeTimer.setOffset(offset);
			}
		}
	}
