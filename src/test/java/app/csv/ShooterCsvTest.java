/*
 * Round-trips shooters through ShooterCsv. writeShooters renders a match's shooters to a writer,
 * parseShooters reads rows back against a match, and the tests compare the results field by field.
 * The first test uses awkward cell text and a deleted shooter; the second feeds hand-written CSV
 * with a single name column and a short division name.
 */
package app.csv;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import app.model.Match;
import app.model.Shooter;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The shooters list written as CSV for registration tools reads back into the same shooters. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ShooterCsvTest {

    /**
     * Fills only the fields the CSV carries; the division goes into the name field, and that is
     * where parseShooters is expected to put it back.
     */
    static Shooter shooter(int order, String first, String last, String memberId, int squad, String division, String email) {
        Shooter s = new Shooter(order);
        s.firstName = first;
        s.lastName = last;
        s.memberId = memberId;
        s.squad = squad;
        s.name = division;
        s.email = email;
        return s;
    }

    @Test
    public void shootersWrittenAndReadBack() throws Exception {
        Match match = new Match();
        match.type = Match.MatchType.Time_Plus;
        match.shooters.add(shooter(1, "Ann", "O'Neil, Jr", "A123", 2, "Open", "ann@example.org"));
        // The empty email cell must not shift the later columns: this row's division and squad are
        // checked after the read.
        match.shooters.add(shooter(2, "Bo \"Quick\"", "Berg", "B77", 1, "Limited", ""));
        Shooter gone = shooter(3, "Cy", "Deleted", "C1", 1, "Open", "");
        gone.deleted = true;
        match.shooters.add(gone);

        StringWriter csv = new StringWriter();
        ShooterCsv.writeShooters(match, csv);
        ArrayList<Shooter> back = ShooterCsv.parseShooters(new StringReader(csv.toString()), match, 1);

        // The deleted shooter is not written; quotes and commas inside cells survive.
        assertEquals(2, back.size());
        assertEquals("Ann", back.get(0).firstName);
        assertEquals("O'Neil, Jr", back.get(0).lastName);
        assertEquals("A123", back.get(0).memberId);
        // Squads run 2 then 1 against shooter order, so rows or columns that get swapped show up
        // as a wrong squad.
        assertEquals(2, back.get(0).squad);
        assertEquals("Open", back.get(0).name);
        assertEquals("ann@example.org", back.get(0).email);
        assertEquals("Bo \"Quick\"", back.get(1).firstName);
        assertEquals("Limited", back.get(1).name);
        assertEquals(1, back.get(1).squad);
    }

    /** A single name column: the first word is the first name, the rest the last name; USPSA aliases take any case. */
    @Test
    public void nameColumnAndDivisionAlias() throws Exception {
        Match match = new Match();
        match.type = Match.MatchType.USPSA_Pistol;
        // "PROD" in upper case must resolve to "Production", and the name splits at the first
        // space only, so the three-word surname stays whole.
        ArrayList<Shooter> back = ShooterCsv.parseShooters(new StringReader("Name,Division\nAnn van der Berg,PROD\n"), match, 1);
        assertEquals("Ann", back.get(0).firstName);
        assertEquals("van der Berg", back.get(0).lastName);
        assertEquals("Production", back.get(0).name);
    }
}
