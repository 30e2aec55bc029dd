/*
 * Launches the app through the launch intent that AppStart.launch resolves, then exercises the
 * home screen. It checks the start-up message and the default match, adds shooters, a stage and a
 * notification, goes to the export file picker and back, and checks the subtitles. Each home
 * button and the first toolbar menu item must start its own activity, and the backup button must
 * report a created backup. AppState.currentMatch is shared with the screen, so what the test adds
 * shows once the screen is redrawn.
 */
package com.alvatec.ixvolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import app.base.AppState;
import app.model.Match;
import app.model.Shooter;
import app.model.Stage;
import app.model.MatchNotification;

import com.alvatec.ixvolia.app.IxvoliaAppImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The start: the manifest's launcher opens the home screen of the default first match. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherOpensTheHomeScreenWhoseButtonsReachTheirScreens() {
        // Background tasks run at once on the calling thread, so the licence message and the
        // default match are in place when launch returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        assertTrue(RuntimeEnvironment.getApplication() instanceof IxvoliaAppImpl);
        ActivityMatch home = (ActivityMatch) AppStart.launch(RuntimeEnvironment.getApplication()).get();

        // No licence server answers: the check refuses and says so, and the default match still loads.
        assertEquals("License check failed: no licence server", ShadowToast.getTextOfLatestToast());
        Match match = AppState.currentMatch;
        assertEquals("My First Match", match.name);

        // The screen is drawn anew when a screen it started returns, here the export's file picker.
        Shooter first = new Shooter(1), second = new Shooter(2);
        // Only the second shooter's squad is set; the subtitle counts two squads, so the first
        // shooter's default squad must differ from 2.
        second.squad = 2;
        match.shooters.add(first);
        match.shooters.add(second);
        match.getStages().add(new Stage());
        match.notifications.add(new MatchNotification());
        home.findViewById(R.id.export).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Intent picker = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        // A cancelled result writes nothing; it only brings the screen back, so the subtitles
        // below reflect the shooters, stage and notification added above.
        shadowOf(home).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertEquals("My First Match", home.getSupportActionBar().getTitle());
        assertEquals("2 shooters; 2 squads", text(home, R.id.editShootersSubtitle));
        assertEquals("1 stage", text(home, R.id.editStagesSubtitle));
        assertEquals("1 notification", text(home, R.id.notificationsSubtitle));

        Object[][] routes = {
            {R.id.editShooters, ActivityShooterList.class}, {R.id.buildStages, ActivityStageList.class},
            {R.id.enterScores, ActivityScoresStagesList.class}, {R.id.viewResults, ActivityResultsList.class},
            {R.id.sync, ActivitySync.class}, {R.id.notifications, ActivityNotifications.class},
            {R.id.syncDevices, ActivityManualDeviceSync2.class},
        };
        // getNextStartedActivity takes started intents off a queue in order, so each click must
        // start exactly one activity; otherwise later routes compare against the wrong intent.
        for (Object[] route : routes) {
            home.findViewById((Integer) route[0]).performClick();
            assertEquals(((Class<?>) route[1]).getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
        Menu menu = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu();
        // The first item of the toolbar menu is expected to open the match list.
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        assertEquals(ActivityMatchList.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        home.findViewById(R.id.backup).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Backup created: "));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
