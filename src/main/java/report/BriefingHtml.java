/*
 * Turns match stages into an HTML briefing document. describeStage builds plain text for one stage
 * from its scoring settings and the match type. stageTimesTable builds an HTML table of per-class
 * targets from a map of classifier times. writeStage joins the stage title, an optional PDF link,
 * the stage image, the escaped briefing text and that table. writeStageFile and writeStageFiles
 * place one or many stages between writeHeader and writeFooter in a file they open and close
 * themselves. Only writeStageFiles loads classifier times, so a single-stage file never gets a
 * times table.
 */
package report;

import app.export.MatchJsonIo;
import app.model.ClassifierCatalog;
import app.model.FileStore;
import app.model.Match;
import app.model.Match.MatchType;
import app.model.Stage;
import app.model.Stage.ScoreType;
import app.model.StageScore;
import app.util.Compression;
import app.util.IoUtils;
import app.util.NumberFormatter;
import app.util.StringUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Match briefing HTML generator
 */
public class BriefingHtml
{
    /**
     * Build the plain-text briefing of a stage
     */
    public static String describeStage(Match match, Stage stage)
    {
        // Chrono stages return at once with only their results key, or the word Chrono when the
        // key is blank, so none of the lines below are ever added for them.
        if (stage.scoreType == Stage.ScoreType.ScoreType_Chrono)
        {
            return StringUtils.isBlank(stage.resultsKey) ? "Chrono" : stage.resultsKey;
        }

        StringBuilder builder = new StringBuilder();

        // The stage's own results key wins. The classifier definition is consulted only when the
        // key is blank and the stage has a custom name. A definition without a key adds nothing.
        if (!StringUtils.isBlank(stage.resultsKey))
        {
            builder.append(stage.resultsKey);
            builder.append("\n\n");
        }
        else if (stage.hasCustomName())
        {
            // look up the stage definition by its classifier name
            Stage def = MatchJsonIo.loadClassifierStages(match).get(stage.customName);

            if (def != null && !StringUtils.isBlank(def.resultsKey))
            {
                builder.append(def.resultsKey);
                builder.append("\n\n");
            }
        }

        // The Scoring line is left out for IDPA, Steel Challenge, PROAM and NRA matches and for
        // both Comstock score types. USPSA Pistol matches lose it only when they carry the ipsc
        // tag.
        if ((match.type != Match.MatchType.USPSA_Pistol || !match.hasTag("ipsc")) &&
            match.type != Match.MatchType.IDPA &&
            match.type != Match.MatchType.Steel_Challenge &&
            match.type != Match.MatchType.PROAM &&
            match.type != Match.MatchType.NRA &&
            stage.scoreType != ScoreType.ScoreType_Comstock &&
            stage.scoreType != ScoreType.ScoreType_Comstock2)
        {
            builder.append("Scoring: ");
            builder.append(stage.scoreType.label);
            builder.append('\n');
        }

        // String lines appear only for more than one string. A single-string stage gets neither
        // this line nor the NRA Max Time line, because that line sits inside this block.
        if (stage.roundCount > 1)
        {
            // For these score types the multiplier counts the strings that are dropped. For
            // example, roundCount 5 and multiplier 1 print "Best 4 of 5 strings". stageTimesTable
            // uses the same reduced count.
            if (stage.multiplier > 0 &&
                (stage.scoreType == ScoreType.ScoreType_SteelChallenge ||
                 stage.scoreType == ScoreType.ScoreType_IcoreSteel ||
                 stage.scoreType == ScoreType.ScoreType_TimePlusCustom))
            {
                builder.append("Best ");
                builder.append(stage.roundCount - stage.multiplier);
                builder.append(" of ");
                builder.append(stage.roundCount);
                builder.append(" strings");
            }
            else
            {
                builder.append("Strings: ");
                builder.append(stage.roundCount);
            }

            builder.append('\n');

            if (match.type == Match.MatchType.NRA && stage.fixedTime > 0)
            {
                builder.append("Max Time: ");
                builder.append(NumberFormatter.formatTwoDecimals(stage.fixedTime));
                builder.append('\n');
            }
        }

        // The active paper count is computed once and used by the USPSA Targets line below.
        int paper = stage.countActiveTargets();

        if (match.type == Match.MatchType.USPSA_Pistol)
        {
            // A stage with no steel and exactly one paper target gets no Targets line. A negative
            // position still prints the line but adds no steel count.
            if (stage.position != 0 || paper != 1)
            {
                builder.append("Targets: ");
                String sep = "";
                // The separator starts empty and becomes ", " after the first item, so the list
                // never begins with a comma. For example, position 2, paper 3, sumTargetPoints 1
                // and tieBreak true give "Targets: 2 steel, 3 paper, 1 disappearing, some
                // noshoots".
                if (stage.position > 0)
                {
                    builder.append(stage.position);
                    builder.append(" steel");
                    if (stage.shotsLimit > 0)
                    {
                        builder.append(", ");
                        builder.append(stage.shotsLimit);
                        builder.append(" disappearing steel");
                    }
                    sep = ", ";
                }

                if (paper > 0)
                {
                    builder.append(sep);
                    builder.append(paper);
                    builder.append(" paper");
                    sep = ", ";

                    int target = stage.sumTargetPoints();

                    if (target > 0)
                    {
                        builder.append(sep);
                        builder.append(target);
                        builder.append(" disappearing");
                    }
                }

                // The noshoots note uses the current separator. With no steel and no paper it
                // follows "Targets: " directly.
                if (stage.tieBreak)
                {
                    builder.append(sep);
                    builder.append("some noshoots");
                }

                builder.append('\n');
            }
        }

        // USPSA stages always get both lines, taken from scoreTotal and pistolScore, even when
        // those values are zero.
        if (match.type == Match.MatchType.USPSA_Pistol)
        {
            builder.append("Min rounds: ");
            builder.append(stage.scoreTotal);
            builder.append('\n');
            builder.append("Max Points: ");
            builder.append(stage.pistolScore);
            builder.append('\n');
        }
        else if (match.type == Match.MatchType.Time_Plus_Points)
        {
            // A timeMode of zero means a points cap is shown. Any other value is printed as the
            // Best Time multiplier.
            if (stage.timeMode == 0)
            {
                builder.append("Max Points: ");
                builder.append(stage.timePlusCap);
            }
            else
            {
                builder.append("Best Time: x");
                builder.append(stage.timeMode);
            }

            builder.append('\n');
        }
        else if (match.type == MatchType.IDPA)
        {
            if (stage.position > 0)
            {
                builder.append("Steel: ");
                builder.append(stage.position);
                builder.append('\n');
            }

            if (stage.shotCount > 0)
            {
                builder.append("Targets: ");
                builder.append(stage.shotCount);
                builder.append('\n');
            }
        }
        else if (match.type == Match.MatchType.PRS)
        {
            // Precision rifle stages add up the bonus of every target whose scored flag is false.
            // The Points line is written only when that sum is positive.
            if (stage.scoreType == ScoreType.ScoreType_PrsPrecisionRifle)
            {
                builder.append("Targets: ");
                builder.append(stage.targets.size());
                builder.append('\n');

                double bonus = 0.0;

                for (int i = 0 ; i < stage.targets.size() ; i++)
                {
                    StageScore target = stage.targets.get(i);

                    if (!target.scored)
                    {
                        bonus += target.bonus;
                    }
                }

                if (bonus > 0)
                {
                    builder.append("Points: ");
                    builder.append(NumberFormatter.formatTwoDecimals(bonus));
                    builder.append('\n');
                }
            }
            else if (stage.scoreType == ScoreType.ScoreType_PrsShotsLimited)
            {
                builder.append("Shots: ");
                builder.append(stage.shotCount);
                builder.append('\n');
            }

            // These two flags print fixed labels for PRS matches only. Other match types ignore
            // them here.
            if (stage.countsTargets)
            {
                builder.append("Time Required\n");
            }

            if (stage.customNameEnabled)
            {
                builder.append("Skills\n");
            }
        }

        return builder.toString();
    }

    /**
     * Build stage times table
     */
    public static String stageTimesTable(Match match, Stage stage, Map<String, Double> times)
    {
        MatchType type = match.type;
        String classifier = stage.customName;
        StringBuilder builder = new StringBuilder();
        // The flag turns true once the table header has been written. It lets the header appear at
        // most once and lets the closing tag be added only when a row exists.
        boolean first = false;

        for (String division : match.divisions)
        {
            // Times are keyed by match type, classifier name and division. Divisions with no
            // entry, or a time of zero or less, add no row.
            Double time = times.get(ClassifierCatalog.classifierKey(type, classifier, division));

            if (time != null && time > 0)
            {
                // Match types other than these three produce no rows, so the method returns an
                // empty string for them.
                if (type == MatchType.Steel_Challenge || type == MatchType.ICORE)
                {
                    if (!first)
                    {
                        builder.append("<b>String Times</b></br>");
                        builder.append("<table cellspacing=\"0\" cellpadding=\"5\" border=\"1\">");
                        builder.append("<tr>" +
                                       "<td>Division</td><td>GM</td><td>M</td><td>A</td><td>B</td><td>C</td>" +
                                       "</tr>");
                        first = true;
                    }

                    int rounds = stage.roundCount;

                    if (stage.multiplier > 0 &&
                        (stage.scoreType == ScoreType.ScoreType_SteelChallenge ||
                         stage.scoreType == ScoreType.ScoreType_IcoreSteel ||
                         stage.scoreType == ScoreType.ScoreType_TimePlusCustom))
                    {
                        rounds -= stage.multiplier;
                    }

                    // The division time is spread over the counted strings, and each class column
                    // divides that per-string time by a fixed fraction. For example, time 20.0
                    // over 5 strings with multiplier 1 gives 4 strings, t = 5.0, and a GM cell of
                    // 5.0 / 0.95 = 5.26.
                    double t = time / (double) rounds;

                    builder.append(
                            "<tr>"+
                            "<td>"+StringUtils.escapeHtml(division)+"</td>"+
                            "<td align=\"right\">"+NumberFormatter.formatTwoDecimals(t/ 0.95)+"</td>"+
                            "<td align=\"right\">"+NumberFormatter.formatTwoDecimals(t/ 0.85)+"</td>"+
                            "<td align=\"right\">"+NumberFormatter.formatTwoDecimals(t/ 0.75)+"</td>"+
                            "<td align=\"right\">"+NumberFormatter.formatTwoDecimals(t/ 0.60)+"</td>"+
                            "<td align=\"right\">"+NumberFormatter.formatTwoDecimals(t/ 0.40)+"</td>"+
                            "</tr>");
                }
                else if (type == MatchType.USPSA_Pistol)
                {
                    if (!first)
                    {
                        builder.append("<b>Stage Times / Time per point down</b></br>");
                        builder.append("<table cellspacing=\"0\" cellpadding=\"5\" border=\"1\" width=\"97%\">");
                        builder.append("<tr>" +
                                "<td>Division</td><td>GM</td><td>M</td><td>A</td><td>B</td><td>C</td>" +
                                "</tr>");
                        first = true;
                    }

                    // Each USPSA cell divides the stage bonus by the time and then by the class
                    // fraction. The gray second line divides that result by the bonus again, which
                    // leaves 1 / time / fraction. For example, bonus 100 and time 50 give a GM
                    // value of 2.11 and a gray value of 0.02.
                    double bonus = stage.bonusFor(match);
                    double gm = bonus / time / 0.95;
                    double m = bonus / time / 0.85;
                    double a = bonus / time / 0.75;
                    double b = bonus / time / 0.60;
                    double c = bonus / time / 0.40;

                    builder.append(
                            "<tr>"+
                                    "<td><nobr>"+StringUtils.escapeHtml(division)+"</nobr></td>"+
                                    "<td align=\"right\"><nobr>"+NumberFormatter.formatTwoDecimals(gm)+"</br>"+
                                        "<font color=\"gray\">"+NumberFormatter.formatTwoDecimals(gm / bonus)+"</font>"+
                                     "</nobr></td>"+
                                    "<td align=\"right\"><nobr>"+NumberFormatter.formatTwoDecimals(m)+"</br>"+
                                        "<font color=\"gray\">"+NumberFormatter.formatTwoDecimals(m / bonus)+"</font>"+
                                    "</nobr></td>"+
                                    "<td align=\"right\"><nobr>"+NumberFormatter.formatTwoDecimals(a)+"</br>"+
                                        "<font color=\"gray\">"+NumberFormatter.formatTwoDecimals(a / bonus)+"</font>"+
                                    "</nobr></td>"+
                                    "<td align=\"right\"><nobr>"+NumberFormatter.formatTwoDecimals(b)+"</br>"+
                                        "<font color=\"gray\">"+NumberFormatter.formatTwoDecimals(b / bonus)+"</font>"+
                                    "</nobr></td>"+
                                    "<td align=\"right\"><nobr>"+NumberFormatter.formatTwoDecimals(c)+"</br>"+
                                        "<font color=\"gray\">"+NumberFormatter.formatTwoDecimals(c / bonus)+"</font>"+
                                    "</nobr></td>"+
                            "</tr>");
                }
            }
        }

        // The table is closed only if a header was opened. With no matching rows the result stays
        // empty, and writeStage then skips its times paragraph.
        if (first)
        {
            builder.append("</table>");
        }

        return builder.toString();
    }

    /**
     * Add HTML for an individual stage
     */
    public static void writeStage(Writer writer,
                                  Match match,
                                  Stage stage,
                                  File convertedDirectory,
                                  FileStore fileStore,
                                  ReportTask task,
                                  Map<String, Double> times) throws IOException
    {
        // Each stage starts a new printed page. The title is escaped because stage labels are user
        // data.
        writer.append("<p align=\"justified\" style=\"font-size:23pt; padding:5pt; page-break-before: always;\">");
        writer.append(StringUtils.escapeHtml(stage.label()));

        String url = null;

        // The PDF link is built only when the match has a classifiers URL. A leading "C-" in the
        // name becomes "CLC-" in the file name, so C-101 links to CLC-101.pdf.
        if (stage.customNameEnabled && !StringUtils.isBlank(stage.customName))
        {
            writer.append(" (" + StringUtils.escapeHtml(stage.customName) + ")");
            url = match.getUrl("classifiers");

            if (url != null)
            {
                String file = stage.customName.replaceAll("^C-", "CLC-");

                writer.append(" <a href=\"" + StringUtils.escapeHtml(url + file + ".pdf") + "\">PDF</a>");
            }
        }

        writer.append("<br/><br/>");

        // A stored stage file takes priority over a bundled classpath image. The bundled image is
        // checked only when no stored file exists.
        File image = fileStore.resolveFile(match.id, stage.getReportName());

        if (image != null && image.exists())
        {
            // PDF reports need a ReportTask to be rendered. Without a task no image and no spacer
            // are written.
            if (stage.hasPdfReport())
            {
                if (task != null)
                {
                    // With no output directory the image is inlined as base64. Otherwise it is
                    // written as a separate file, and the img tag refers to it by bare file name,
                    // so the HTML must sit in that same directory.
                    if (convertedDirectory == null)
                    {
                        String data = task.format(image, 800, 800);

                        // If format returns null, the image and its spacing are silently left out.
                        if (data != null)
                        {
                            writer.append("<img style=\"max-height:250px; max-width:300px;\" src=\"data:image/jpg;base64,");
                            writer.append(data);
                            writer.append("\"/><br/><br/>");
                        }
                    }
                    else
                    {
                        // createTempFile gives each converted image a unique name in the
                        // directory, so stages never overwrite each other's images.
                        File jpg = File.createTempFile("img",".png", convertedDirectory);
                        task.convert(image, jpg, 800, 800);
                        writer.append("<img style=\"max-height:250px; max-width:300px;\" src=\"" + jpg.getName()+"\"/>");
                        writer.append("<br/><br/>");
                    }
                }
            }
            else
            {
                // Image files that are not PDF reports are embedded or copied unchanged, with no
                // resizing.
                if (convertedDirectory == null)
                {
                    writer.append("<img style=\"max-height:250px; max-width:300px;\" src=\"data:image/jpg;base64,");
                    writer.append(Compression.encodeFileBase64(image.getAbsolutePath()));
                    writer.append("\"/>");
                }
                else
                {
                    File jpg = File.createTempFile("img",".jpg",convertedDirectory);
                    IoUtils.copyFile(image,jpg);
                    writer.append("<img style=\"max-height:250px; max-width:300px;\" src=\"" + jpg.getName()+"\"/>");
                }

                writer.append("<br/><br/>");
            }
        }
        else if (hasImageResource(match, stage))
        {
            // The bundled image is copied under its resource file name rather than a temp name, so
            // two stages sharing one resource write the same file.
            InputStream inputStream = null;

            try
            {
                String path = stage.imagePath(match);
                inputStream = BriefingHtml.class.getResourceAsStream(path);

                if (convertedDirectory == null)
                {
                    writer.append("<img style=\"max-height:250px; max-width:300px;\" src=\"data:image/jpg;base64,");
                    writer.append(Compression.encodeBase64(IoUtils.readStreamBytes(inputStream)));
                    writer.append("\"/>");
                }
                else
                {
                    File jpg = new File(convertedDirectory, path.substring(path.lastIndexOf('/') + 1));
                    IoUtils.copyStreamToFile(inputStream,jpg);
                    writer.append("<img style=\"max-height:250px; max-width:300px;\" src=\"" + jpg.getName()+"\"/>");
                }
            }
            finally
            {
                // The resource stream is closed in finally even when encoding or copying throws.
                // The exception itself still propagates.
                IoUtils.closeQuietly(inputStream);
            }

            writer.append("<br/><br/>");
        }

        String text = describeStage(match, stage);

        // Blank text becomes "No briefing". Otherwise the text is HTML-escaped first and only then
        // are its newlines turned into br tags, so the inserted tags are not escaped.
        writer.append(StringUtils.isBlank(text) ? "No briefing" : StringUtils.escapeHtml(text).replace("\n", "<br/>\n"));

        if (stage.variant > 0)
        {
            writer.append("<br/><br/>").append("Walkthrough " + stage.variant + " minute(s)");
        }

        writer.append("</p>");

        // A times table is attempted only for named stages when times were supplied.
        // writeStageFile always passes an empty map, so its output never has one.
        if (stage.hasCustomName() && !times.isEmpty())
        {
            String table = BriefingHtml.stageTimesTable(match, stage, times);

            if (table.length() > 0)
            {
                writer.append("<p align=\"justified\" style=\"font-size:18pt; padding:5pt; page-break-before: always;\">");
                writer.append(table);
                writer.append("</p>");
            }
        }
    }

    /**
     * Write a single stage
     */
    public static void writeStageFile(String fileName,
                                      Match match,
                                      Stage stage,
                                      File convertedDirectory,
                                      FileStore fileStore,
                                      ReportTask task) throws IOException
    {
        // The writer is closed quietly in finally. flush runs inside the try, so write errors
        // still surface while close errors are dropped.
        FileWriter writer = null;

        try
        {
            writer = new FileWriter(fileName);
            writeHeader(writer);
            // A typed empty map is passed because writeStage calls isEmpty on times and needs a
            // non-null map.
            writeStage(writer, match, stage, convertedDirectory, fileStore, task, Collections.<String, Double>emptyMap());
            writeFooter(writer);
            writer.flush();
        }
        finally
        {
            IoUtils.closeQuietly(writer);
        }
    }

    /**
     * Write all stages
     */
    public static void writeStageFiles(Match match,
                                       List<Stage> stages,
                                       File file,
                                       File convertedDirectory,
                                       FileStore fileStore,
                                       ReportTask task) throws IOException
    {
        FileWriter writer = null;

        try
        {
            writer = new FileWriter(file);

            // The classifier times are loaded once and shared by every stage in the file.
            Map<String, Double> times = ClassifierCatalog.classifierTable(match);

            writeHeader(writer);

            for (Stage stage : stages)
            {
                writeStage(writer, match, stage, convertedDirectory, fileStore, task, times);
                // A rule follows every stage, including the last one.
                writer.append("<hr/>");
            }

            writeFooter(writer);
            writer.flush();
        }
        finally
        {
            IoUtils.closeQuietly(writer);
        }
    }

    /**
     * Closes the body and html elements opened by writeHeader. Callers must pair the two around
     * the stage content.
     */
    public static void writeFooter(Writer writer) throws IOException
    {
        writer.append("</body></html>");
    }

    public static void writeHeader(Writer writer) throws IOException
    {
        // The meta tag declares UTF-8. FileWriter writes with the platform default charset, so the
        // bytes match only where that default is UTF-8.
        writer.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\"/></head><body>");
    }

    public static boolean hasImageResource(Match match, Stage stage)
    {
        // Returns false for a null stage. Otherwise it reports whether the stage's image path
        // resolves on this class's classpath.
        return stage != null && BriefingHtml.class.getResource(stage.imagePath(match)) != null;
    }

}
