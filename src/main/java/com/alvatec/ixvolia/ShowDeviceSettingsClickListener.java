/*
 * Closes the current dialog and opens device settings for one competitor on the current stage,
 * passing a ScoreApplyClickListener that reads competitor and shootersList back from this
 * listener.
 */
package com.alvatec.ixvolia;

import android.content.DialogInterface;

import app.base.Competitor;
import app.base.AppState;
import app.model.Match;
import app.model.Stage;

	public class ShowDeviceSettingsClickListener implements DialogInterface.OnClickListener {
		public final Competitor competitor;
		public final ActivityScoresShootersList shootersList;

		public ShowDeviceSettingsClickListener(ActivityScoresShootersList param, Competitor c) {
			this.shootersList = param;
			this.competitor = c;
		}

		@Override
		public void onClick(DialogInterface dialog, int clicked) {
			dialog.dismiss();
			Match match = AppState.currentMatch;
			Stage stage = shootersList.currentStage(match);
			ActivityScoresShootersList.showDeviceSettings(shootersList, match, stage, competitor, new ScoreApplyClickListener(this));
		}
	}
