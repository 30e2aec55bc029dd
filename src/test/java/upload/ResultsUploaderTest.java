package upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.base.AppState;
import app.export.MatchJsonIo;
import app.model.Match;
import app.model.OperationResult;
import app.upload.IxvoliaClient;

import java.io.File;
import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.upload.StandInTest;

/**
 * Results posted through the app's uploader to the stand-in server on a free loopback port: their
 * pages are served and the match is pulled back by its PIN.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ResultsUploaderTest extends StandInTest {

    /** Posts the match's results as ActivityResultsList does, from the match's saved files. */
    public String post(Match match, String password) throws IOException {
        File matchFolder = folder.newFolder();
        MatchJsonIo.saveMatchDefinition(match, "test", "15", "robolectric", "match_def.json", matchFolder);
        return ResultsUploader.uploadScores(match, AppState.storage, null, "CLUB1", password, "", false, false,
                "Club results", "", "test", "device-1", folder.newFolder(), matchFolder.getPath() + "/");
    }

    @Test
    public void resultsUploadIsStoredAndItsPageServed() throws IOException {
        Match match = newMatch("Spring Steel");
        assertEquals("Finished", post(match, "secret"));

        Response page = IxvoliaClient.getClient().newCall(new Request.Builder()
                .url("https://scores.example/results/html/" + match.id).build()).execute();
        assertEquals(200, page.code());
        String html = page.body().string();
        assertTrue(html, html.contains("Spring Steel"));
        assertTrue(html, html.contains("CLUB1"));

        // Once posted with a password, the results take no post without it.
        assertFalse("Finished".equals(post(match, "guess")));
    }

    @Test
    public void matchPostedIsPulledByItsPin() throws IOException {
        Match match = newMatch("Summer Classic");
        assertEquals("Finished", post(match, ""));

        OperationResult pulled = IxvoliaClient.loadMatch(standIn.pinOf(match.id));
        assertTrue(pulled.message, pulled.recoverable);
        assertEquals("Summer Classic", pulled.context.name);
        assertEquals(match.id, pulled.context.id);

        // The server's own error text comes back without a cause, so it is neither retried nor
        // reported as a crash.
        OperationResult missing = IxvoliaClient.loadMatch("999999");
        assertFalse(missing.recoverable);
        assertEquals("Match not found with this pin #", missing.message);
        assertNull(missing.cause);
    }
}
