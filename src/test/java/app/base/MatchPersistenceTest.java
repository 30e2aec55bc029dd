/*
 * Checks through Robolectric that a match written by the app's own save path reads back field by
 * field. The test builds a match with two divisions, one penalty, one binary bonus, three shooters
 * in two squads, two stages and one scorecard, saves it, loads it into a fresh Match and compares
 * definition, shooter order and fields, squad grouping, stages and the single scorecard.
 */
package app.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import app.model.Level;
import app.model.Match;
import app.model.ScoringItem;
import app.model.Shooter;
import app.model.Stage;
import app.model.StageResult;
import app.util.StringUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A match saved through AppState (match_def.json and match_scores.json in its folder) reads back
 * with the same definition, shooters, squads, stages, penalties and scores. The Application is
 * an AccessGate, whose onCreate sets AppState up as the app does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MatchPersistenceTest.Gate.class)
public class MatchPersistenceTest {

    /**
     * Fills in the abstract parts of AccessGate with fixed names; there are no views, so
     * showDeviceInfo does nothing.
     */
    public static class Gate extends AccessGate {
        @Override
        public String deviceName() {
            return "Test Device";
        }

        @Override
        public String appName() {
            return "Test";
        }

        @Override
        public void showDeviceInfo(TextView syncView, TextView wifiView) {
        }
    }

    /**
     * Each shooter gets a fresh key, and a member id from its order: order 2 gives A1002.
     */
    private static Shooter shooter(int order, String first, String last, int squad) {
        Shooter s = new Shooter(order);
        s.firstName = first;
        s.lastName = last;
        s.memberId = "A" + (1000 + order);
        s.squad = squad;
        s.setKey(StringUtils.newUuid());
        return s;
    }

    @Test
    public void savedMatchLoadsBackEqual() throws Exception {
        // The same preferences file the app uses, passed to setCurrentMatch below.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("applicationPREFS", Context.MODE_PRIVATE);
        // Fails early if the application's setup gave no matches folder to save into.
        assertNotNull(AppState.matchesDir);

        Match match = new Match();
        match.id = StringUtils.newUuid();
        match.name = "Club Match";
        match.type = Match.MatchType.USPSA_Pistol;
        match.nameFormat = "ipsc";
        match.date = "2026-05-01";
        match.level = Level.L2;
        match.divisions.addAll(Arrays.asList("Open", "Production"));
        ScoringItem procedural = new ScoringItem();
        procedural.name = "Procedural";
        procedural.points = 10.0;
        procedural.uuid = StringUtils.newUuid();
        match.penalties.add(procedural);
        ScoringItem bonus = new ScoringItem();
        bonus.name = "Plate";
        bonus.points = 1.5;
        bonus.binary = true;
        bonus.uuid = StringUtils.newUuid();
        match.bonuses.add(bonus);
        Shooter ann = shooter(0, "Ann", "Archer", 1);
        Shooter bob = shooter(1, "Bob", "Baker", 1);
        Shooter cid = shooter(2, "Cid", "Cole", 2);
        match.shooters.addAll(Arrays.asList(ann, bob, cid));
        // Two Comstock stages numbered 1 and 2, each with its own key for the comparison below.
        for (int i = 1; i <= 2; i++) {
            Stage stage = new Stage();
            stage.key = StringUtils.newUuid();
            stage.name = "Stage " + i;
            stage.number = i;
            stage.scoreType = Stage.ScoreType.ScoreType_Comstock;
            match.getStages().add(stage);
        }
        // One scorecard, for Bob on stage 1 only, keyed by his shooter key; each array holds one
        // value.
        StageResult card = new StageResult();
        card.name = bob.getKey();
        card.uid = StringUtils.nowTimestamp();
        card.times = new double[]{12.34};
        card.zoneHits = new int[]{1};
        card.zoneMisses = new int[]{2};
        card.procedurals = 1;
        match.getStages().get(0).scorecards.put(bob.getKey(), card);

        AppState.setCurrentMatch(match, true, prefs);
        AppState.saveMatchScores(match);

        // Loading into a new Match ensures nothing can carry over from the saved object.
        Match loaded = new Match();
        AppState.loadMatch(loaded, match.id);

        assertEquals(match.id, loaded.id);
        assertEquals("Club Match", loaded.name);
        assertEquals(Match.MatchType.USPSA_Pistol, loaded.type);
        assertEquals("ipsc", loaded.nameFormat);
        assertEquals("2026-05-01", loaded.date);
        assertEquals(Level.L2, loaded.level);
        assertEquals(match.divisions, loaded.divisions);
        assertEquals(1, loaded.penalties.size());
        assertEquals("Procedural", loaded.penalties.get(0).name);
        // A delta of 0.0 demands exact equality, so the points must survive the round trip
        // unchanged.
        assertEquals(10.0, loaded.penalties.get(0).points, 0.0);
        assertEquals(procedural.uuid, loaded.penalties.get(0).uuid);
        assertEquals("Plate", loaded.bonuses.get(0).name);
        assertEquals(1.5, loaded.bonuses.get(0).points, 0.0);
        assertTrue(loaded.bonuses.get(0).binary);

        ArrayList<String> names = new ArrayList<>();
        for (Shooter s : loaded.shooters) {
            names.add(s.getKey() + " " + s.firstName + " " + s.lastName + " " + s.memberId + " " + s.squad);
        }
        assertEquals(Arrays.asList(
                ann.getKey() + " Ann Archer A1000 1",
                bob.getKey() + " Bob Baker A1001 1",
                cid.getKey() + " Cid Cole A1002 2"), names);
        // Squads come back keyed 1 then 2; the first holds Ann and Bob, hence a size of 2.
        assertEquals(Arrays.asList(1, 2), new ArrayList<>(loaded.getSquads().keySet()));
        assertEquals(2, loaded.getSquad(0).shooters.size());


        assertEquals(2, loaded.getStages().size());
        for (int i = 0; i < 2; i++) {
            Stage saved = match.getStages().get(i);
            Stage read = loaded.getStages().get(i);
            assertEquals(saved.key, read.key);
            assertEquals(saved.name, read.name);
            assertEquals(saved.number, read.number);
            assertEquals(saved.scoreType, read.scoreType);
        }
        // The stage saved without scorecards must not gain one on load.
        assertTrue(loaded.getStages().get(1).scorecards.isEmpty());
        StageResult readCard = loaded.getStages().get(0).getScorecard(bob.getKey());
        assertNotNull(readCard);
        assertEquals(card.uid, readCard.uid);
        // The time must read back as exactly 12.34, not a rounded neighbour.
        assertEquals(12.34, readCard.times[0], 0.0);
        assertEquals(1, readCard.zoneHits[0]);
        assertEquals(2, readCard.zoneMisses[0]);
        assertEquals(1, readCard.procedurals);
    }
}
