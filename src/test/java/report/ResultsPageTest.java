package report;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.model.Match;
import app.model.Shooter;
import app.model.Stage;
import app.model.StageResult;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The results page of a time-plus match ranks the shooters by time, the fastest at 100%. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResultsPageTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static Shooter shoot(Match match, Stage stage, int order, String first, String last, double time) {
        Shooter shooter = new Shooter(order);
        shooter.firstName = first;
        shooter.lastName = last;
        shooter.name = "Open";
        shooter.divisionName = "Open";
        match.shooters.add(shooter);
        StageResult result = new StageResult();
        result.times = new double[] { time };
        result.recalculate(match, shooter, stage, false);
        stage.scorecards.put(shooter.getKey(), result);
        return shooter;
    }

    @Test
    public void overallPageRanksByTime() throws Exception {
        Match match = new Match();
        match.id = "club-night";
        match.name = "Club Night";
        match.date = "2026-03-07";
        match.type = Match.MatchType.Time_Plus;
        Stage stage = new Stage();
        stage.name = "Stage 1";
        stage.scoreType = Stage.ScoreType.ScoreType_TimePlus;
        stage.roundCount = 1;
        stage.stagePoints = 100;
        match.getStages().add(stage);
        shoot(match, stage, 1, "Bo", "Berg", 12.5);
        shoot(match, stage, 2, "Ann", "Able", 10.0);

        File page = tmp.newFile("overall.html");
        ReportWriter.writeReport(page, match, false, -1, "Open", ReportWriter.allNames, false, null, "test", "2026-03-07 21:00");
        String html = new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8);

        assertTrue(html, html.contains("<h3>Club Night - 2026-03-07</h3>"));
        int ann = html.indexOf("Able");
        int bo = html.indexOf("Berg");
        assertTrue(html, ann > 0 && bo > ann);
        assertTrue(html, html.contains("100.00%"));
        assertTrue(html, html.contains("80.00%"));
    }
}
