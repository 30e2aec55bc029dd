/*
 * Runs the home screen's data transfers under Robolectric: a .psc export read back in, .psc
 * merges, Wi-Fi sync with a second SyncServer on loopback, and matches pulled by PIN from a
 * StandInServer. The QueuedWork shadow records each intent that the app enqueues to the job
 * scheduler, and runQueuedWork runs it at once by calling the service's onHandleWork. Matches are
 * checked both in AppState.currentMatch and as reloaded from files with stored(). Static state
 * touched here, such as the queued work, the SyncServer port, the scan port and the
 * JobIntentService enqueuers, is reset in setUp and tearDown so each test starts from the same
 * match.
 */
package com.alvatec.ixvolia.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alvatec.ixvolia.ActivityManualDeviceSync2;
import com.alvatec.ixvolia.ActivityMatch;
import com.alvatec.ixvolia.ActivityMatchSync;
import com.alvatec.ixvolia.ActivityPullMatchPin;
import com.alvatec.ixvolia.ActivityScoresStagesList;
import com.alvatec.ixvolia.ActivitySync;
import com.alvatec.ixvolia.R;
import com.alvatec.ixvolia.ScoresEditActivity;
import com.alvatec.ixvolia.sync.BlackOutService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import app.base.AppState;
import app.export.MatchJsonIo;
import app.model.Match;
import app.model.NetworkAddress;
import app.model.OperationResult;
import app.model.Setting;
import app.model.Shooter;
import app.model.Stage;
import app.model.StageResult;
import app.net.DeviceStore;
import app.net.NetworkHelper;
import app.upload.IxvoliaClient;
import app.util.StringUtils;
import standin.StandInServer;
import sync.SyncServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The transfer jobs from the home screen: a .psc export read back through the import, Wi-Fi sync
 * with another device's sync server, and a match pulled by its PIN.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TransferJobsTest.QueuedWork.class)
public class TransferJobsTest {
    /** The host's job scheduler: keeps the work that the app's services are given, to run it. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class QueuedWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Static and shared by all tests, so setUp clears it; entries are taken out in arrival
         * order by runQueuedWork.
         */
        static final ArrayList<Intent> work = new ArrayList<>();

        @Implementation
        public int enqueue(JobInfo job, JobWorkItem item) {
            // Records the work's intent before delegating, so the shadow still keeps the job as it
            // would otherwise.
            work.add(item.getIntent());
            return super.enqueue(job, item);
        }
    }

    /**
     * Removes each intent before handling it, so work enqueued while handling is picked up by the
     * same loop; an empty list only idles the looper.
     */
    static void runQueuedWork() throws Exception {
        while (!QueuedWork.work.isEmpty()) {
            Intent intent = QueuedWork.work.remove(0);
            // Builds and creates a fresh service of the class named in the intent, then calls its
            // onHandleWork by reflection on the test thread.
            Service service = Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class)).create().get();
            service.getClass().getMethod("onHandleWork", Intent.class).invoke(service, intent);
        }
        // Results that the work posted to the main thread are delivered before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    Context app;
    ActivityMatch home;
    SyncServer peer;

    /**
     * Gives every test a match with two Comstock stages and a 12.34 score for the first shooter on
     * stage 1.
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        home = Robolectric.buildActivity(ActivityMatch.class).setup().get();
        // The first call adds the first shooter if the match has none, as well as a stage.
        TimerJobsTest.addStage(Stage.ScoreType.ScoreType_Comstock);
        Match match = TimerJobsTest.addStage(Stage.ScoreType.ScoreType_Comstock);
        match.getStages().get(0).scorecards.put(match.shooters.get(0).getKey(), card(match, 12.34, ""));
        // Saves definition and scores, so the files hold the same match.
        save();
        // Replaces the open match with one reloaded from its files, so memory and files start out
        // equal.
        AppState.currentMatch = stored(match.id);
        QueuedWork.work.clear();
        // JobIntentService keeps its enqueuers, with the job scheduler of an earlier test's app
        java.lang.reflect.Field enqueuers = androidx.core.app.JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        // The field is private, so it must be made accessible before it is read.
        enqueuers.setAccessible(true);
        ((java.util.Map<?, ?>) enqueuers.get(null)).clear();
    }

    /** Screens that register receivers with the app-wide LocalBroadcastManager, destroyed after each test. */
    final ArrayList<org.robolectric.android.controller.ActivityController<?>> screens = new ArrayList<>();

    <T extends Activity> T open(Class<T> screen, Intent intent) {
        // The controller is kept so tearDown can destroy the screen and its receivers are removed.
        org.robolectric.android.controller.ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /**
     * Destroys every screen opened with open(), closes and stops the sync servers, and restores
     * the static ports. Otherwise a later test would meet the old receivers or ports.
     */
    @After
    public void tearDown() throws Exception {
        for (org.robolectric.android.controller.ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        if (peer != null) {
            // Closing the peer's socket ends its server thread's accept loop with an exception on
            // that thread.
            peer.socket.close();
        }
        SyncServer.stop();
        // Resets the static port to -1 and the scan port to its default, which startPeer changed.
        SyncServer.port = -1;
        NetworkHelper.scanPort = NetworkAddress.defaultPort;
    }

    /**
     * Another device on this Wi-Fi (loopback) with its own id, running the app's sync server, that
     * holds this match with a score entered there for Ann on stage 2 and a shooter added there, Bob,
     * with a score on stage 1; this device has added Cid with a score on stage 2.
     */
    void startPeer() throws Exception {
        // Reports a Wi-Fi connection with a loopback address and an SSID, so the app's sync code
        // sees a network.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(info).setSSID("Range");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // Sticky, so any receiver registered later for battery changes gets this broadcast at
        // once.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        // The peer's match is a separate copy loaded from files; changes to it stay in memory
        // only.
        Match other = stored(AppState.currentMatch.id);
        // The peer alone scores the first shooter on stage 2 with 9.87.
        other.getStages().get(1).scorecards.put(other.shooters.get(0).getKey(), card(other, 9.87, ""));
        // bob exists only in the peer's copy, scored on stage 1 (index 0); cid exists only here,
        // scored on stage 2 (index 1).
        bob = addShooter(other, "Bob", 0, 5.55);
        cid = addShooter(AppState.currentMatch, "Cid", 1, 6.66);
        // Saves only this device's match, with cid; the peer's copy stays in memory.
        save();
        // Port 0 takes a free port and backlog 50; bound to loopback so only this host reaches it.
        peer = new SyncServer(app, new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            @Override
            public OperationResult answer(String command, String matchId, String fileName, NetworkAddress asker, long time,
                    ByteArrayOutputStream payload) throws Exception {
                // AppState is global, so each request swaps in the peer's match, device id and
                // port while the inherited answer runs.
                Match own = AppState.currentMatch;
                String ownId = AppState.deviceUuid;
                int ownPort = SyncServer.port;
                AppState.currentMatch = other;
                AppState.deviceUuid = "other-device";
                SyncServer.port = socket.getLocalPort();
                try {
                    return super.answer(command, matchId, fileName, asker, time, payload);
                } finally {
                    AppState.currentMatch = own;
                    AppState.deviceUuid = ownId;
                    SyncServer.port = ownPort;
                }
            }
        };
        // The server loops on its own thread while the test drives the app.
        new Thread(peer).start();
        // Makes the app's device scan try the peer's port.
        NetworkHelper.scanPort = peer.socket.getLocalPort();
    }

    Shooter bob;
    Shooter cid;

    /** A shooter added to the match, with a score on the stage at index. */
    static Shooter addShooter(Match match, String name, int stage, double time) {
        // The shooter gets a fresh key, so it never matches an existing shooter when devices are
        // merged.
        Shooter shooter = new Shooter(0);
        shooter.firstName = name;
        shooter.lastName = "Lee";
        shooter.squad = 1;
        shooter.setKey(StringUtils.newUuid());
        shooter.initTimestamps();
        match.shooters.add(shooter);
        StageResult card = card(match, time, "");
        // card() keys the card to the first shooter; it is re-keyed here to the new shooter before
        // being filed.
        card.name = shooter.getKey();
        match.getStages().get(stage).scorecards.put(card.name, card);
        return shooter;
    }

    /** Both devices' new shooters with their scores and Ann's score from the other device. */
    void assertJoined(Match match) {
        // Each score is compared with delta 0, so a value must survive the merge exactly.
        assertNotNull(match.findShooter(bob.getKey()));
        assertNotNull(match.findShooter(cid.getKey()));
        assertEquals(5.55, match.getStages().get(0).getScorecard(bob.getKey()).times[0], 0);
        assertEquals(6.66, match.getStages().get(1).getScorecard(cid.getKey()).times[0], 0);
        assertEquals(9.87, match.getStages().get(1).getScorecard(match.shooters.get(0).getKey()).times[0], 0);
    }

    /** The joined match is the open one and in its files, and a score entered next keeps it. */
    void assertJoinedHere() throws Exception {
        // Checks the merge both in memory and in the files.
        assertJoined(AppState.currentMatch);
        assertJoined(stored(AppState.currentMatch.id));
        // The suffix "2" gives the new card a uid different from one made in the same instant.
        AppState.currentMatch.getStages().get(0).scorecards.put(AppState.currentMatch.shooters.get(0).getKey(), card(AppState.currentMatch, 4.44, "2"));
        // Saving after the merge must not drop what the merge brought in, so the files are checked
        // again.
        assertTrue(ScoresEditActivity.saveScoresSafely(home));
        assertJoined(stored(AppState.currentMatch.id));
    }

    static boolean shows(Activity screen, String text) {
        ArrayList<android.view.View> found = new ArrayList<>();
        // Searches the whole window, dialogs excluded, for views showing the text.
        screen.getWindow().getDecorView().findViewsWithText(found, text, android.view.View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    /** A .psc of the match as it is stored. */
    File psc(String matchId) throws Exception {
        // Zips each file named in Match.BACKUP_FILES from the match's folder under its own name;
        // Files.copy throws if any is absent.
        File psc = folder.newFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(psc))) {
            for (String name : Match.BACKUP_FILES) {
                zip.putNextEntry(new ZipEntry(name));
                Files.copy(new File(AppState.matchFolder(matchId), name).toPath(), zip);
            }
        }
        return psc;
    }

    /**
     * The Sync screen's .psc import of the file (a long press imports into the current match, after
     * a confirmation), up to the button of the dialog for a match already on this device (0: no dialog).
     */
    ActivityMatchSync importPsc(File psc, boolean longPress, int button) throws Exception {
        // Each call opens a new Sync screen from the home screen.
        home.findViewById(R.id.sync).performClick();
        ActivitySync sync = Robolectric.buildActivity(ActivitySync.class, shadowOf(home).getNextStartedActivity()).setup().get();
        if (longPress) {
            sync.findViewById(R.id.importpsc).performLongClick();
        } else {
            sync.findViewById(R.id.importpsc).performClick();
        }
        // The import asks for a document; the test answers with the file's URI.
        Intent open = shadowOf(sync).getNextStartedActivityForResult().intent;
        shadowOf(sync).receiveResult(open, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(psc)));
        if (longPress) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Remembers the latest dialog, so the wait below detects the importer's own dialog.
        Dialog saved = ShadowDialog.getLatestDialog();
        ActivityMatchSync importer = open(ActivityMatchSync.class, shadowOf(sync).getNextStartedActivity());
        // With button 0 the importer is returned at once, with no dialog expected.
        if (button == 0) return importer;
        // The importer shows its dialog from background work, so this polls until a new dialog
        // appears.
        waitFor(() -> ShadowDialog.getLatestDialog() != saved);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return importer;
    }

    static StageResult card(Match match, double time, String later) {
        StageResult card = new StageResult();
        card.name = match.shooters.get(0).getKey();
        // Appends later to a timestamp uid, so two cards made in the same instant still get
        // different uids.
        card.uid = StringUtils.nowTimestamp() + later;
        card.times = new double[] {time};
        return card;
    }

    boolean stage2Scored() {
        try {
            // Reads the files, not memory, so a true result means the stage 2 score was saved.
            StageResult card = stored(AppState.currentMatch.id).getStages().get(1).getScorecard(AppState.currentMatch.shooters.get(0).getKey());
            return card != null && card.times[0] == 9.87;
        } catch (Exception e) {
            // Rethrows as AssertionError, since BooleanSupplier in waitFor cannot throw checked
            // exceptions.
            throw new AssertionError(e);
        }
    }

    static void clickMenu(Activity activity, int title) {
        // Builds the options menu the activity would show and runs the first item whose title
        // matches, as a tap would; a missing title fails the test.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (activity.getString(title).contentEquals(menu.getItem(i).getTitle())) {
                menu.performItemAction(menu.getItem(i), 0);
                return;
            }
        }
        throw new AssertionError("no menu item " + activity.getString(title));
    }

    /** Clicks the preview's next enabled apply button: match changes first where there are any, then the scores. */
    static void apply(Activity screen) {
        // Does nothing when no apply button is enabled yet, so callers repeat it inside waitFor
        // until their condition holds.
        ArrayList<android.view.View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, screen.getString(R.string.match_sync_apply_changes), android.view.View.FIND_VIEWS_WITH_TEXT);
        for (android.view.View button : found) {
            if (button.isEnabled() && button instanceof Button) {
                button.performClick();
                return;
            }
        }
    }

    static void save() throws Exception {
        // Writes the definition first, then the scores.
        AppState.saveCurrentDefinition();
        AppState.saveCurrentScores();
    }

    static String json(Match match) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writes the definition and the scores into one stream, so two matches can be compared as
        // one string.
        MatchJsonIo.writeMatchDefinition(match, "1", "1", "1", out);
        MatchJsonIo.writeMatchJson(match, out);
        return out.toString("UTF-8");
    }

    static Match stored(String id) throws Exception {
        // A fresh Match filled from the files, separate from AppState.currentMatch.
        Match match = new Match();
        AppState.loadMatch(match, id);
        return match;
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times, idling the main looper and sleeping 50 ms each round, about ten
        // seconds. The final assertion fails if the condition still does not hold.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void exportedPscImportsBackAsTheSameMatch() throws Exception {
        // A third stage, of raw points, with a 142-point card for the first shooter.
        Match match = TimerJobsTest.addStage(Stage.ScoreType.ScoreType_RawPoints);
        StageResult points = card(match, 0, "");
        points.totalPoints = 142;
        points.extraFlag = true;
        match.getStages().get(2).scorecards.put(points.name, points);
        // The fields changed here must all come back through export and import.
        match.getStages().get(0).position = 3;
        match.getStages().get(0).getScorecard(points.name).hitsSecond = 1; // a popper missed
        save();
        // The expected text is taken from the files before the export runs.
        String exported = json(stored(AppState.currentMatch.id));
        home.findViewById(R.id.export).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Intent create = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        // The export writes to the file named by the create-document title, placed in the cache
        // folder.
        File psc = new File(app.getCacheDir(), create.getStringExtra(Intent.EXTRA_TITLE));
        shadowOf(home).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(psc)));
        assertTrue(psc.length() > 0);

        // Clears the shooters and saves, so only the import can bring them back.
        AppState.currentMatch.shooters.clear();
        save();
        home.findViewById(R.id.sync).performClick();
        ActivitySync sync = Robolectric.buildActivity(ActivitySync.class, shadowOf(home).getNextStartedActivity()).setup().get();
        sync.findViewById(R.id.importpsc).performClick();
        Intent open = shadowOf(sync).getNextStartedActivityForResult().intent;
        shadowOf(sync).receiveResult(open, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(psc)));
        Dialog saved = ShadowDialog.getLatestDialog();
        ActivityMatchSync importer = Robolectric.buildActivity(ActivityMatchSync.class, shadowOf(sync).getNextStartedActivity()).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() != saved);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The importer finishes once the import is written, so the files are read only after that.
        waitFor(importer::isFinishing);
        Match imported = stored(AppState.currentMatch.id);
        assertEquals(exported, json(imported));
        assertEquals(1, imported.getStages().get(0).getScorecard(points.name).hitsSecond);
        // On the raw points stage the 142 points come back as the hit factor, and the card is
        // marked complete with state 1.
        assertEquals(142.0, imported.getStages().get(2).getScorecard(points.name).hitFactor, 0);
        assertEquals(1, imported.getStages().get(2).getScorecard(points.name).completionState);
    }

    /**
     * A .psc of this match that has a shooter the stored one has lost since, merged in; then, by a
     * long press, another match's .psc merged into this one.
     */
    @Test
    public void pscMergesIntoTheStoredMatchAndByALongPressIntoTheCurrentMatch() throws Exception {
        // The .psc taken next holds bob and a stage picture that this device then loses.
        bob = addShooter(AppState.currentMatch, "Bob", 0, 5.55);
        Stage pictured = AppState.currentMatch.getStages().get(0);
        pictured.pdfPath = "briefing.jpg";
        pictured.pdfKey = StringUtils.nowTimestamp();
        save();
        File psc = psc(AppState.currentMatch.id);
        // Removing the picture and bob afterwards makes the .psc the newer source for both.
        pictured.pdfPath = pictured.pdfKey = null;
        AppState.currentMatch.removeShooter(AppState.currentMatch.findShooter(bob.getKey()));
        cid = addShooter(AppState.currentMatch, "Cid", 1, 6.66);
        // The score for the first shooter on stage 2, 9.87, is entered here this time, so
        // assertJoinedHere holds after bob returns.
        AppState.currentMatch.getStages().get(1).scorecards.put(AppState.currentMatch.shooters.get(0).getKey(), card(AppState.currentMatch, 9.87, ""));
        save();
        // BUTTON_NEUTRAL is the merge choice in the dialog for a match already on this device.
        ActivityMatchSync merge = importPsc(psc, false, Dialog.BUTTON_NEUTRAL);
        assertTrue(shows(merge, app.getResources().getQuantityString(R.plurals.match_sync_new_shooters, 1, 1)));
        // the stage's newer picture is a changed image, not a division
        assertTrue(shows(merge, app.getResources().getQuantityString(R.plurals.match_sync_changed_images, 1, 1)));
        assertFalse(shows(merge, app.getResources().getQuantityString(R.plurals.match_sync_new_divisions, 1, 1)));
        // Keeps pressing apply until bob and his stage 1 score are back in the open match.
        waitFor(() -> {
            apply(merge);
            return AppState.currentMatch.findShooter(bob.getKey()) != null && AppState.currentMatch.getStages().get(0).getScorecard(bob.getKey()) != null;
        });
        assertJoinedHere();
        shadowOf(Looper.getMainLooper()).idle();
        // The first queued work carries the picture's URL, which ends in the image's path under
        // images.
        assertTrue(QueuedWork.work.get(0).getSerializableExtra("urls").toString().endsWith("/images/briefing.jpg}")); // the picture is fetched

        Match current = AppState.currentMatch;
        String name = current.name;
        String date = current.date;
        // A copy of this match given a new id, name and date, keeping one stage whose key is new.
        Match other = stored(current.id);
        other.id = StringUtils.newUuid();
        other.name = "Autumn Classic";
        other.date = "2031-10-05";
        other.shooters.clear();
        Stage field = other.getStages().get(0);
        field.key = StringUtils.newUuid();
        field.scorecards.clear();
        // Removes all stages except that one.
        other.getStages().retainAll(java.util.Collections.singleton(field));
        Shooter dee = addShooter(other, "Dee", 0, 5.55);
        Shooter eve = addShooter(other, "Eve", 0, 6.66);
        // Makes the copy current long enough to save its scores with the two new shooters.
        AppState.setCurrentMatch(other, false, app.getSharedPreferences("applicationPREFS", Context.MODE_PRIVATE));
        AppState.saveMatchScores(other);
        File otherPsc = psc(other.id);
        AppState.deleteMatch(other.id, app.getSharedPreferences("applicationPREFS", Context.MODE_PRIVATE)); // a match not on this device

        // The long press merges into the current match; with button 0 no dialog is pressed.
        ActivityMatchSync into = importPsc(otherPsc, true, 0);
        // Two new shooters, one new stage and their two scores are expected in the preview.
        assertTrue(shows(into, app.getResources().getQuantityString(R.plurals.match_sync_new_shooters, 2, 2)));
        assertTrue(shows(into, app.getResources().getQuantityString(R.plurals.match_sync_new_stages, 1, 1)));
        assertTrue(shows(into, app.getResources().getQuantityString(R.plurals.match_sync_new_scores, 2, 2)));
        assertFalse(shows(into, "deleted shooter"));
        waitFor(() -> {
            apply(into);
            Stage added = AppState.currentMatch.findStage(field.key);
            return added != null && added.scorecards.size() == 2;
        });
        // Checks the open match and the stored one alike.
        for (Match match : new Match[] {AppState.currentMatch, stored(current.id)}) {
            assertEquals(current.id, match.id);
            assertEquals(name, match.name);
            assertEquals(date, match.date);
            // The three shooters held before plus the two from the file give five; the two stages
            // plus the one new stage give three.
            assertEquals(5, match.shooters.size());
            assertEquals(3, match.getStages().size());
            assertNotNull(match.findShooter(current.shooters.get(0).getKey()));
            assertEquals(5.55, match.findStage(field.key).getScorecard(dee.getKey()).times[0], 0);
            assertEquals(6.66, match.findStage(field.key).getScorecard(eve.getKey()).times[0], 0);
        }
    }

    @Test
    public void quickSyncFromTheScoringListTakesTheOtherDevicesScores() throws Exception {
        startPeer();
        // Registers the peer as a known, active device for this match, so the quick sync contacts
        // it without a scan.
        NetworkAddress device = new NetworkAddress();
        device.address = "127.0.0.1";
        device.port = peer.socket.getLocalPort();
        device.group = "other-device";
        device.serial = "Range";
        device.active = true;
        DeviceStore.saveDevice(AppState.currentMatch.id, device, false);
        // A score re-entered here with uid suffix "1", replacing 12.34 on stage 1; the peer still
        // holds 12.34 for it.
        AppState.currentMatch.getStages().get(0).scorecards.put(AppState.currentMatch.shooters.get(0).getKey(), card(AppState.currentMatch, 11.11, "1"));
        save();
        home.findViewById(R.id.enterScores).performClick();
        ActivityScoresStagesList stages = open(ActivityScoresStagesList.class, shadowOf(home).getNextStartedActivity());
        clickMenu(stages, R.string.scores_squad_list_sync);
        // The sync menu only enqueues work; running it performs the exchange with the peer.
        runQueuedWork();
        // the other device's new scores and shooter come in; the score re-entered here since stays
        String ann = AppState.currentMatch.shooters.get(0).getKey();
        // The score entered here must not be replaced by the peer's 12.34.
        assertEquals(11.11, AppState.currentMatch.getStages().get(0).getScorecard(ann).times[0], 0);
        assertJoinedHere();
    }

    @Test
    public void manualSyncScansForTheOtherDeviceAndAppliesItsScores() throws Exception {
        startPeer();
        // A null view is passed, as the handler's argument is not needed here.
        home.onSyncDevices(null);
        ActivityManualDeviceSync2 screen = Robolectric.buildActivity(ActivityManualDeviceSync2.class, shadowOf(home).getNextStartedActivity()).setup().get();
        ((EditText) screen.findViewById(R.id.setDeviceName)).setText("Tablet A");
        screen.onUpdateDeviceName(null);
        assertEquals("Tablet A", AppState.deviceName);
        ((EditText) screen.findViewById(R.id.otherDeviceName)).setText(NetworkAddress.formatCode("127.0.0.1", peer.socket.getLocalPort()));
        // Clears earlier work, so only the refresh scan runs next.
        QueuedWork.work.clear();
        clickMenu(screen, R.string.device_sync_refresh_title);
        runQueuedWork();
        ListView list = screen.findViewById(R.id.devicesList);
        assertEquals(1, list.getAdapter().getCount());
        // Selects the found device only when the sync button is not yet enabled.
        if (!screen.findViewById(R.id.devicesSync).isEnabled()) {
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        }
        screen.findViewById(R.id.devicesSync).performClick();
        // The chosen device opens the match sync screen, whose own work is run next.
        ActivityMatchSync sync = open(ActivityMatchSync.class, shadowOf(screen).getNextStartedActivityForResult().intent);
        runQueuedWork();
        waitFor(() -> {
            apply(sync);
            return stage2Scored() && AppState.currentMatch.getStages().get(0).getScorecard(bob.getKey()) != null;
        });
        assertJoinedHere();
    }

    @Test
    public void deviceFilterStaysOnWhenReopenedAndDropsAnUncheckedDevice() throws Exception {
        // Devices 2 and 3 are saved with this device's own id and a description; only device 2 is
        // active.
        for (int i = 2; i <= 3; i++) { // two devices of another match, the first one checked
            NetworkAddress device = new NetworkAddress();
            device.address = "127.0.0." + i;
            device.serial = NetworkHelper.getDeviceId(app);
            device.description = "another match";
            device.active = i == 2;
            DeviceStore.saveDevice(AppState.currentMatch.id, device, false);
        }
        home.onSyncDevices(null);
        Intent intent = shadowOf(home).getNextStartedActivity();
        // Turns the filter on in one screen, then opens a second screen with the same intent to
        // see that it stays on.
        clickMenu(open(ActivityManualDeviceSync2.class, intent), R.string.device_sync_filter);
        ActivityManualDeviceSync2 screen = open(ActivityManualDeviceSync2.class, intent);
        ListView list = screen.findViewById(R.id.devicesList);
        // Only one device is listed with the filter on.
        assertEquals(1, list.getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Clicking the listed device unchecks it, and the filter then hides it too.
        assertEquals(0, list.getCount());
    }

    /**
     * Temporary folders for .psc files and the service's files, removed after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The service holds a match posted from another device under PIN 100001, and the match CMS
     * one of two shooters under match PIN 777 and personal PIN 42; the user pulls one by its code.
     */
    Match pullByPin(String code, boolean intoCurrent, java.util.function.Predicate<Match> done) throws Exception {
        // The posted match is this match under a new id and name, with its first shooter re-keyed,
        // so it counts as a different shooter when merged.
        Match posted = stored(AppState.currentMatch.id);
        posted.id = StringUtils.newUuid();
        posted.name = "Club Match";
        posted.shooters.get(0).setKey(StringUtils.newUuid());
        File root = folder.newFolder();
        // Lays out the files that StandInServer serves: the match, the PIN table, the match book
        // and the CMS match 777.
        File dir = new File(root, "matches/" + posted.id);
        dir.mkdirs();
        // The posted .psc holds only the definition file.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "match.psc")))) {
            zip.putNextEntry(new ZipEntry("match_def.json"));
            MatchJsonIo.writeMatchDefinition(posted, "1", "1", "1", zip);
        }
        Files.write(new File(root, "pins.properties").toPath(), ("100001=" + posted.id + "\n").getBytes("UTF-8"));
        File other = new File(root, "files/match-meta/" + posted.id + "/other");
        other.mkdirs();
        Files.write(new File(other, "brief.pdf").toPath(), "%PDF".getBytes("UTF-8")); // the match book on the service
        File cms = new File(root, "cms/777");
        cms.mkdirs();
        // 42 is the only personal PIN listed for match 777.
        Files.write(new File(cms, "personal-pins.txt").toPath(), "42\n".getBytes("UTF-8"));
        Files.write(new File(cms, "json_pad_getmatchdata.json").toPath(), ("{\"shooterlist\":[{\"squadid\":\"1\",\"shooters\":["
                + "{\"name\":\"Ann Archer\",\"div\":\"Open\",\"pf\":\"maj\",\"mcn\":\"101\"},"
                + "{\"name\":\"Bob Baker\",\"div\":\"Standard\",\"pf\":\"min\",\"mcn\":\"102\"},"
                + "{\"name\":\"Cher\",\"div\":\"Open\",\"pf\":\"maj\",\"mcn\":\"103\"}]}]}").getBytes("UTF-8"));
        Files.write(new File(cms, "json_pad_dqlist.json").toPath(), "[{\"paragraph\":\"10.5.2\",\"description\":\"Unsafe handling\"}]".getBytes("UTF-8"));
        Files.write(new File(cms, "json_pad_checkmatchpin.json").toPath(), "{\"matchalias\":\"club-cup\"}".getBytes("UTF-8"));
        Files.write(new File(cms, "json_pad_pelist.json").toPath(), "[]".getBytes("UTF-8"));
        Files.write(new File(cms, "json_briefings.json").toPath(), "{}".getBytes("UTF-8"));
        // Port 0 picks a free port; the app's client finds the URL through the system property.
        StandInServer service = new StandInServer(root, 0);
        System.setProperty(IxvoliaClient.SERVICE_URL_SETTING, service.getUrl());
        try {
            home.findViewById(R.id.sync).performClick();
            ActivitySync sync = Robolectric.buildActivity(ActivitySync.class, shadowOf(home).getNextStartedActivity()).setup().get();
            // Opens the PIN screen, whose result the test passes back to the Sync screen.
            sync.onGetMatchByPin(null);
            Intent request = shadowOf(sync).getNextStartedActivityForResult().intent;
            ActivityPullMatchPin pin = Robolectric.buildActivity(ActivityPullMatchPin.class, request).setup().get();
            ((EditText) pin.findViewById(R.id.matchPin)).setText(code);
            ((android.widget.CheckBox) pin.findViewById(R.id.matchPinCurrent)).setChecked(intoCurrent);
            pin.onDownloadClick(null);
            shadowOf(sync).receiveResult(request, shadowOf(pin).getResultCode(), shadowOf(pin).getResultIntent());
            org.robolectric.android.controller.ActivityController<ActivityMatchSync> pull =
                    Robolectric.buildActivity(ActivityMatchSync.class, shadowOf(sync).getNextStartedActivity()).setup();
            // The download runs as queued work, so it is run here before applying.
            runQueuedWork();
            // Keeps applying until the caller's predicate holds for the posted match.
            waitFor(() -> {
                apply(pull.get());
                return done.test(posted);
            });
            // its receivers stay with the app-wide LocalBroadcastManager until it is destroyed
            pull.pause().stop().destroy();
            return posted;
        } finally {
            // Clears the property and stops the service even when the pull fails, so later tests
            // are not sent to it.
            System.clearProperty(IxvoliaClient.SERVICE_URL_SETTING);
            service.stop();
        }
    }

    @Test
    public void matchPulledByPinBecomesTheCurrentMatch() throws Exception {
        // The match book stored with an older URL, which the pull must replace.
        Setting book = new Setting(); // the match book as the match had it, since moved on the service
        book.title = "brief.pdf";
        book.key = "https://media.example/old/brief.pdf";
        AppState.currentMatch.documents.add(book);
        AppState.saveCurrentDefinition();
        // Done once the open match has the posted match's id.
        Match posted = pullByPin("100001", false, m -> m.id.equals(AppState.currentMatch.id));
        assertEquals("Club Match", AppState.currentMatch.name);
        // The book's URL now points to the file under the posted match's match-meta folder on the
        // service.
        assertEquals("https://media.example/match-meta/" + posted.id + "/other/brief.pdf", AppState.currentMatch.getUrl("brief.pdf"));
    }

    @Test
    public void matchPulledByPinIntoTheCurrentMatchAddsItsShooters() throws Exception {
        String name = AppState.currentMatch.name;
        String current = AppState.currentMatch.id;
        // the open match is reloaded from its files once they are written whole
        pullByPin("100001", true, posted -> AppState.currentMatch.findShooter(posted.shooters.get(0).getKey()) != null);
        // The first shooter plus the posted, re-keyed shooter give two, and the match keeps its
        // own id and name.
        assertEquals(2, stored(current).shooters.size());
        assertEquals(current, AppState.currentMatch.id);
        assertEquals(2, AppState.currentMatch.shooters.size());
        assertEquals(name, stored(current).name);
        assertEquals(name, AppState.currentMatch.name);
    }

    @Test
    public void cmsMatchPulledByPinKeepsEachShootersPowerFactor() throws Exception {
        // The code holds the prefix, match PIN 777 and personal PIN 42; the imported match is
        // stored under the prefix plus the SHA-1 hex of 777.
        String id = "mr_" + StringUtils.sha1Hex("777");
        pullByPin("mr_777_42", false, posted -> AppState.getMatches().containsKey(id));
        Match imported = stored(id);
        // The pf values maj and min come out as MAJOR and MINOR in the first two shooters' values.
        assertEquals("Open MAJOR, Standard MINOR", imported.shooters.get(0).name + " " + imported.shooters.get(0).division.key
                + ", " + imported.shooters.get(1).name + " " + imported.shooters.get(1).division.key);
        assertEquals("10.5.2 Unsafe handling", imported.errorNotes.get(0).name); // the CMS's DQ reasons
        assertEquals("Cher", imported.shooters.get(2).firstName); // a one-word name
    }

    @Test
    public void cmsMatchPulledWithAWrongPersonalPinIsRefused() throws Exception {
        OperationResult[] result = new OperationResult[1];
        // Receives the import's outcome, which BlackOutService broadcasts locally.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result[0] = (OperationResult) intent.getSerializableExtra("result");
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter(BlackOutService.ACTION_NAME));
        // 41 is not among the match's personal PINs, so the pull ends when the failure is
        // broadcast.
        pullByPin("mr_777_41", false, posted -> result[0] != null);
        // Unregisters at once, as the app-wide LocalBroadcastManager would otherwise keep the
        // receiver.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        assertEquals("Import failed; HTTP 403", result[0].message); // shown instead of an empty match
    }
}
