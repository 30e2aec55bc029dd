/*
 * Builds a match with one shooter and saves its definition and scores as JSON into a folder. It
 * zips the files the match names into a .psc archive, then reads the archive back two ways.
 * readZippedMatchSummary reads a summary straight from the archive file, while unzipFile followed
 * by readMatchFile restores the whole match. TemporaryFolder keeps every file under a directory
 * that JUnit removes after the test.
 */
package app.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.model.Listing;
import app.model.Match;
import app.model.Shooter;
import app.util.FileArchive;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A match exported as a .psc archive is recognised and imported back whole. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MatchArchiveTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void pscWrittenAndReadBack() throws Exception {
        Match match = new Match();
        match.id = "m-2026-1";
        match.name = "Spring Steel";
        match.date = "2026-04-18";
        match.type = Match.MatchType.Time_Plus;
        Shooter ann = new Shooter(1);
        ann.firstName = "Ann";
        ann.lastName = "Able";
        ann.name = "Open";
        match.shooters.add(ann);

        File folder = tmp.newFolder("match");
        // match_def.json and match_scores.json must be among the names getFileNames returns;
        // otherwise the archive lacks them and the reads below fail.
        MatchJsonIo.saveMatchDefinition(match, "1.0", "15", "test", "match_def.json", folder);
        MatchJsonIo.saveScores(match, "match_scores.json", folder);
        File psc = new File(tmp.getRoot(), "Spring_Steel_Export.psc");
        FileArchive.zipFiles(folder.getPath(), match.getFileNames(), psc.getPath());

        Listing listing = MatchJsonIo.readZippedMatchSummary(psc);
        // The listing's title holds the match id and its state holds the match name.
        assertEquals("m-2026-1", listing.title);
        assertEquals("Spring Steel", listing.state);

        File imported = tmp.newFolder("imported");
        FileArchive.unzipFile(psc.getPath(), imported.getPath(), null);
        assertTrue(new File(imported, "match_scores.json").isFile());
        Match back = new Match();
        MatchJsonIo.readMatchFile(new File(imported, "match_def.json"), back);
        assertEquals("Spring Steel", back.name);
        assertEquals(Match.MatchType.Time_Plus, back.type);
        assertEquals(1, back.shooters.size());
        assertEquals("Able", back.shooters.get(0).lastName);
    }
}
