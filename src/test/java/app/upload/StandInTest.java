/*
 * Gives each subclass test a fresh StandInServer rooted in its own temporary folder. Before every
 * test it publishes the server's URL in the system property the client reads. Afterwards it clears
 * that property before stopping the server, so no later test reaches a stopped server. newMatch
 * builds a match whose id depends only on its name.
 */
package app.upload;

import java.io.IOException;

import app.model.Match;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import standin.StandInServer;

/** Starts the stand-in server on a free loopback port and points the app's clients at it. */
public abstract class StandInTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    public StandInServer standIn;

    @Before
    public void startStandIn() throws IOException {
        standIn = new StandInServer(folder.newFolder("standin"), 0);
        System.setProperty(IxvoliaClient.SERVICE_URL_SETTING, standIn.getUrl());
    }

    @After
    public void stopStandIn() {
        System.clearProperty(IxvoliaClient.SERVICE_URL_SETTING);
        standIn.stop();
    }

    public Match newMatch(String name) {
        Match match = new Match();
        match.id = "c0ffee00-0000-4000-8000-" + Math.abs(name.hashCode());
        match.name = name;
        match.type = Match.MatchType.USPSA_Pistol;
        match.date = "2026-05-01";
        return match;
    }
}
