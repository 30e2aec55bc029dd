/*
 * Tests the app's network clients against the StandInServer that StandInTest starts before each
 * test and stops after it. The three areas are score log upload with its per-match token, the club
 * list keyed by email, and a file download. Files the server should serve are written under
 * standIn.root before the call, and what the server stored is read back through standIn. Each test
 * therefore checks both what the client returned and what reached the server.
 */
package app.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.model.Match;
import app.model.NamePair;
import app.model.OperationResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import upload.ClubLookupClient;

/**
 * The app's clients of the remote services, each against the stand-in server on a free loopback
 * port, reached through the addresses the code names and the "ixvolia.url" setting.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class IxvoliaClientTest extends StandInTest {

    @Test
    public void scoreLogIsRecordedWithTheMatchToken() throws IOException {
        Match match = newMatch("League Night");
        // After this call the match holds a non-empty logToken; recoverable is true on success
        // here, and the message is printed if the assertion fails.
        OperationResult enabled = IxvoliaClient.enableScoreLog(match);
        assertTrue(enabled.message, enabled.recoverable);
        assertFalse(match.logToken == null || match.logToken.isEmpty());

        // The token must be the one enableScoreLog set on the match, or the server refuses the
        // log, as the second submission below shows.
        Map<String, Object> log = new LinkedHashMap<>();
        log.put("matchUUID", match.id);
        log.put("logToken", match.logToken);
        log.put("shooterFirstName", "Ada");
        log.put("shooterLastName", "Byron");
        log.put("stageName", "Stage 1");
        log.put("score", "A 10<br/>C 2");
        OperationResult sent = IxvoliaClient.submitScoreLog(log);
        assertTrue(sent.message, sent.recoverable);
        List<Map<String, String>> logs = standIn.scoreLogs(match.id);
        assertEquals(1, logs.size());
        assertEquals("Ada", logs.get(0).get("shooterFirstName"));
        // The score's markup reaches the server unchanged, with no escaping or stripping of the
        // break tag.
        assertEquals("A 10<br/>C 2", logs.get(0).get("score"));

        // A refused log carries no cause: ScorelogWorker then fails it for good instead of retrying.
        log.put("logToken", "not-the-token");
        OperationResult refused = IxvoliaClient.submitScoreLog(log);
        assertFalse(refused.recoverable);
        assertNull(refused.cause);
        // There is still one log: the refused submission stored nothing on the server.
        assertEquals(1, standIn.scoreLogs(match.id).size());
    }

    @Test
    public void clubLookupListsTheClubsOfEachEmail() throws IOException {
        // Each row is email, club code and club name; the two rows that share an email become one
        // list of two NamePairs, in file order.
        Files.write(new File(standIn.root, "clubs.csv").toPath(),
                "ro@club.example,C101,North Range\nro@club.example,C102,South Range\nother@club.example,C200,East\n"
                        .getBytes(StandardCharsets.UTF_8));

        Map<String, ArrayList<NamePair>> clubs = ClubLookupClient.fetchEmailList();
        ArrayList<NamePair> found = clubs.get("ro@club.example");
        assertEquals(2, found.size());
        assertEquals("C101", found.get(0).first);
        assertEquals("North Range", found.get(0).second);
        assertEquals("C200", clubs.get("other@club.example").get(0).first);
    }

    @Test
    public void classificationZipIsDownloaded() throws IOException {
        // The file sits under files/ at the same path as the download URL's path, which is where
        // the test expects the server to answer from.
        File served = new File(standIn.root, "files/ixvolia/ixvolia_class_update.zip");
        served.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(served))) {
            zip.putNextEntry(new ZipEntry("ixvolia_class_update.txt"));
            zip.write("USPSA\nDate: 05/01/26\nid,name,exp,Open,Limited\nA123,Ada,12/31/27,B,C\n".getBytes(StandardCharsets.UTF_8));
        }

        File local = folder.newFile("update_1.zip");
        IxvoliaClient.downloadUrl("https://www.uspsa.org/ixvolia/ixvolia_class_update.zip", local);
        try (ZipFile zip = new ZipFile(local)) {
            String text = new String(zip.getInputStream(zip.getEntry("ixvolia_class_update.txt")).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(text, text.contains("A123,Ada,12/31/27,B,C"));
        }

        // A file the server does not have fails the download and leaves no file behind.
        File missing = new File(folder.getRoot(), "update_2.zip");
        try {
            IxvoliaClient.downloadUrl("https://www.steelchallenge.com/ixvolia/sc_classification.zip", missing);
            fail("downloaded a missing file");
        } catch (IOException expected) {
            // missing is never created beforehand, unlike local from newFile, so its absence shows
            // the failed download left no file.
            assertFalse(missing.exists());
        }
    }
}
