package com.alvatec.ixvolia;

import android.os.Bundle;

import app.model.Stage;

/**
 * Edit screen for chrono stages: the steel stage screen with the chrono score type, which cannot
 * be changed here.
 */
public class ActivityModifyStageChrono extends ActivityModifyStageSteel {
    @Override
    public void onInitStage(Bundle savedInstanceState) {
        getIntent().putExtra("scoringType", Stage.ScoreType.ScoreType_Chrono);
        super.onInitStage(savedInstanceState);
    }
}
