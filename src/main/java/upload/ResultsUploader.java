/*
 * Builds a match's results upload and posts it to the results site, returning the site's reply or
 * the error text. The report pages are written to a JSON file and the match files zipped into a
 * .psc in the temporary folder; both go with the sharing options in one multipart form, and both
 * files are deleted afterwards, whether the post succeeded or not.
 */
package upload;

import app.model.FileStore;
import app.model.Match;
import app.upload.IxvoliaClient;
import app.util.FileArchive;
import app.util.IoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import report.ReportTask;
import report.ReportWriter;

/**
 * Posts a match's results to the vendor's results site: the pages of ReportWriter.writeArchive
 * (a JSON object of page name to HTML) and the match files zipped as a .psc, with the sharing
 * options. The site then shows the pages at https://scores.example/results/html/UUID.
 */
public class ResultsUploader {

    public static final String RESULTS_HOST_URL = "https://scores.example";

    /**
     * Returns "Finished" when the site has stored the results, else its reply or the error text.
     */
    public static String uploadScores(Match match, FileStore fileStore, ReportTask context, String clubId, String password,
                                      String viewingPassword, boolean hidden, boolean reviewOnly, String title, String notes,
                                      String header, String deviceUuid, File tempDir, String matchFolder) {
        // The temporary files are named by match id, so two uploads of the same match at once
        // would share them.
        File pages = new File(tempDir, match.id + "_results.json");
        File psc = new File(tempDir, match.id + ".psc");
        OutputStream out = null;
        try {
            // The English locale keeps the digits and fields of the stamp fixed whatever the
            // device's language; Z adds the zone offset, as +0200.
            String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm Z", Locale.ENGLISH).format(new Date());
            // The template's __UUID__ and __LINK__ placeholders are passed on to writeArchive.
            String urlTemplate = IxvoliaClient.serviceUrl(RESULTS_HOST_URL + "/results/html/__UUID__/__LINK__");
            out = new FileOutputStream(pages);
            ReportWriter.writeArchive(out, match, fileStore, context, clubId, title, notes, reviewOnly, urlTemplate, header, timestamp);
            // Closed here so every byte is on disk before the file is sent; the close in finally
            // covers only the failure path.
            out.close();
            FileArchive.zipFiles(matchFolder, match.getFileNames(), psc.getPath());

            // Each text field goes through text, so a null is sent as an empty value rather than
            // left out.
            RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("matchUuid", match.id)
                    .addFormDataPart("clubId", text(clubId))
                    .addFormDataPart("password", text(password))
                    .addFormDataPart("viewingPassword", text(viewingPassword))
                    .addFormDataPart("hidden", Boolean.toString(hidden))
                    .addFormDataPart("reviewOnly", Boolean.toString(reviewOnly))
                    .addFormDataPart("title", text(title))
                    .addFormDataPart("notes", text(notes))
                    .addFormDataPart("deviceUuid", text(deviceUuid))
                    .addFormDataPart("results", pages.getName(), RequestBody.create(MediaType.parse("application/json"), pages))
                    .addFormDataPart("match", psc.getName(), RequestBody.create(MediaType.parse("application/zip"), psc))
                    .build();
            return new String(IxvoliaClient.post(RESULTS_HOST_URL + "/results/upload", body), "UTF-8");
        } catch (Exception e) {
            // Some exceptions carry no message; toString then gives at least the exception's
            // class.
            return e.getMessage() == null ? e.toString() : e.getMessage();
        } finally {
            IoUtils.closeQuietly(out);
            // Runs also when an earlier step failed before a file was made; deleting a missing
            // file just returns false.
            pages.delete();
            psc.delete();
        }
    }

    public static String text(String value) {
        return value == null ? "" : value;
    }
}
