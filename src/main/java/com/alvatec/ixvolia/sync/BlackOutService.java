/*
 * Imports one shooting match from a remote JSON service into a new Match. It takes a code made of
 * a prefix, a match pin and a personal pin. A queued job reaches onHandleWork, which calls
 * importMatch. That sets fixed match settings, then runs five fetches in a fixed order. Each fetch
 * opens an HTTPS stream carrying both pins as headers and hands a Jackson streaming parser to a
 * parse method, which writes into the shared Match. The result or the failure message goes back as
 * a local broadcast under ACTION_NAME, along with the briefing image names and URLs found during
 * import.
 */
package com.alvatec.ixvolia.sync;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.UUID;

import okhttp3.Request;
import okhttp3.Response;

import org.jsoup.Jsoup;

import app.base.AppState;
import app.model.Attribute;
import app.model.Division;
import app.model.ErrorNote;
import app.model.Match;
import app.model.OperationResult;
import app.model.Record;
import app.model.Shooter;
import app.model.Stage;
import app.model.StageScore;
import app.model.StorageException;
import app.upload.IxvoliaClient;
import app.util.IoUtils;
import app.util.NumberFormatter;
import app.util.StringUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.report.ErrorReporter;

import app.compat.BaseIntentService;

/**
 * Keeps no state between jobs: each call builds its own Match, streams and parsers.
 */
public class BlackOutService extends BaseIntentService {

    /**
     * Action of the local broadcast that carries the import outcome in its "result" extra;
     * receivers register for this string.
     */
    public static final String ACTION_NAME = BlackOutService.class.getName() + ".ACTION";

    /**
     * Queues an import under job id 1005. The code is the full code with its three character
     * prefix, which onHandleWork strips. singleTarget chooses between one aggregated paper
     * StageScore row per stage and one row per paper round.
     */
    public static void startImport(Context context, String code, boolean singleTarget) {

        Intent intent = new Intent(context, BlackOutService.class);
        intent.putExtra("pin", code);
        intent.putExtra("singleTarget", singleTarget);

        enqueueWork(context, BlackOutService.class, 1005, intent);
    }

    @Override
    public void onHandleWork(Intent intent) {
        Intent broadcast = new Intent(ACTION_NAME);

        // A missing extra defaults to single target scoring.
        boolean singleTarget = intent.getBooleanExtra("singleTarget", true);
        String pin = intent.getStringExtra("pin");

        // Without a pin the job ends with no broadcast, so a listener gets no reply for that
        // request.
        if (pin == null) {
            return;
        }

        try {
            // A code with no underscore after the prefix makes the split in importMatch fail, and
            // that lands in the generic catch below as "Import failed".
            Match match = new Match();
            // the first three characters are the "bo_" / "mr_" prefix
            Record record = importMatch(match, pin.substring(3), singleTarget);

            // On success the filled Match travels inside the result, and the briefing image name
            // to URL map becomes its properties.
            OperationResult result = new OperationResult("Success", OperationResult.CODE_OK, true, match);
            result.properties = record.attributes;
            broadcast.putExtra("result", result);

        } catch (UnknownHostException e1) {
            // Some exceptions carry no message, so the text falls back to the exception's
            // toString.
            String message = e1.getMessage() == null ? e1.toString() : e1.getMessage();
            broadcast.putExtra("result", new OperationResult("Connection failed; " + message, e1));
        } catch (Exception e2) {
            String message = e2.getMessage() == null ? e2.toString() : e2.getMessage();
            broadcast.putExtra("result", new OperationResult("Import failed; " + message, e2));
        }

        // Sent after both success and failure, so every job that had a pin produces exactly one
        // result broadcast.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Issues a GET for path under the fixed service base, sending both pins plus language and
     * no-cache headers. The caller owns the returned body stream and must close it; each fetch
     * method does so in its finally block. A non-2xx status closes the response and throws
     * IOException "HTTP <code>", e.g. "HTTP 404", which onHandleWork reports as an import failure.
     */
    public InputStream openJsonStream(String matchPin, String personalPin, String path) throws IOException {

        Request.Builder builder = new Request.Builder()
                .url("https://cms.makeready.ru/" + path)
                .header("x-match-pin", matchPin)
                .header("x-personal-pin", personalPin)
                .header("x-lang", "ru")
                .header("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/125.0.0.0 Safari/537.36")
                .header("Cache-Control", "no-cache, no-store, must-revalidate")
                .header("Pragma", "no-cache")
                .header("Expires", "0");

        Response response = IxvoliaClient.getClient().newCall(builder.build()).execute();

        if (!response.isSuccessful()) {
            int status = response.code();
            response.close();
            throw new IOException("HTTP " + status);
        }

        return response.body().byteStream();
    }

    /**
     * Fills match from the service and returns a Record summarising it. The code is matchPin and
     * personalPin joined by an underscore: "abc_xyz" gives "abc" and "xyz". Any further
     * underscore-separated parts are ignored.
     */
    public final Record importMatch(Match match, String code, boolean singleTarget) throws IOException, StorageException {

        String[] pin = code.split("_");
        String matchPin = pin[0];
        String personalPin = pin[1];

        // Every import gets the same type, source and template power factors, whatever the service
        // returns.
        match.type = Match.MatchType.USPSA_Pistol;
        // the power factors of the type's template, which the shooters' "pf" values name
        match.powerFactors.putAll(AppState.loadTemplate(match.type.templateKey(null, null), this).powerFactors);
        match.matchSource = "ipsc";
        // The id comes from a SHA-1 hex digest of the match pin only. Importing the same match pin
        // again yields the same id and local directory, whatever the personal pin.
        match.id = "mr_" + StringUtils.sha1Hex(matchPin);
        match.modifiedDate = StringUtils.nowTimestamp();

        // make sure the data directory exists
        File localDir = new File(AppState.matchesDir, match.id);
        // An existing directory is expected on re-import; mkdirs then simply returns false.
        localDir.mkdirs();

        // Order matters. fetchMatchPin sets the name and date, and fetchMatchData builds the stage
        // list that fetchBriefings indexes by stage number, so briefings must come after match
        // data. A failed request throws and skips the remaining fetches, so the match never
        // becomes current.
        fetchMatchPin(match, matchPin, personalPin);
        fetchMatchData(match, matchPin, personalPin, singleTarget);
        fetchDqList(match, matchPin, personalPin);
        fetchPeList(match, matchPin, personalPin);
        LinkedHashMap<String, String> flatImageUrls = fetchBriefings(match, matchPin, personalPin, localDir);

        AppState.setCurrentMatch(match, false, null);

        // propagate the data we've imported
        Record bg = new Record();
        // The Record reuses match fields: the date becomes the sort key and the modified timestamp
        // the category.
        bg.name = match.name;
        bg.code = match.id;
        bg.sortKey = match.date;
        bg.category = match.modifiedDate;
        // Briefing image file names mapped to their source URLs, in the order the briefings were
        // parsed.
        bg.attributes = flatImageUrls;

        return bg;
    }

    /**
     * Reads the match pin check response; its only effect on match is the name and date set by
     * parseMatchInfo.
     */
    public void fetchMatchPin(Match match, String matchPin, String personalPin) throws IOException {

        JsonParser parser = null;
        InputStream stream = null;

        try {
            JsonFactory factory = new JsonFactory();
            stream = openJsonStream(matchPin, personalPin, "json_pad_checkmatchpin");
            parser = factory.createParser(new InputStreamReader(stream, Charset.forName("UTF-8")));

            parseMatchInfo(match, parser);
        }
        finally {
            // Runs even when parsing throws, so the response body is released on every path.
            IoUtils.closeBoth(parser, stream);
        }
    }


    /**
     * One response carries shooters, stages and classes; singleTarget is passed through to
     * parseStages.
     */
    public void fetchMatchData(Match match, String matchPin, String personalPin, boolean singleTarget) throws IOException {

        JsonParser parser = null;
        InputStream stream = null;

        try {
            JsonFactory factory = new JsonFactory();
            stream = openJsonStream(matchPin, personalPin, "json_pad_getmatchdata");
            parser = factory.createParser(new InputStreamReader(stream, Charset.forName("UTF-8")));

            parseMatchData(match, parser, singleTarget);
        }
        finally {
            IoUtils.closeBoth(parser, stream);
        }
    }

    /**
     * The parsed paragraph entries replace match.attributes.
     */
    public void fetchPeList(Match match, String matchPin, String personalPin) throws IOException {

        JsonParser parser = null;
        InputStream stream = null;

        try {
            JsonFactory factory = new JsonFactory();
            stream = openJsonStream(matchPin, personalPin, "json_pad_pelist");
            parser = factory.createParser(new InputStreamReader(stream, Charset.forName("UTF-8")));

            parseParagraphMap(match, parser);
        }
        finally {
            IoUtils.closeBoth(parser, stream);
        }
    }

    /**
     * The parsed entries replace match.errorNotes.
     */
    public void fetchDqList(Match match, String matchPin, String personalPin) throws IOException {

        JsonParser parser = null;
        InputStream stream = null;

        try {
            stream = openJsonStream(matchPin, personalPin, "json_pad_dqlist");

            // DQ list is actually paragraphs
            JsonFactory factory = new JsonFactory();
            parser = factory.createParser(new InputStreamReader(stream, Charset.forName("UTF-8")));

            parseParagraphList(match, parser);
        }
        finally {
            IoUtils.closeBoth(parser, stream);
        }
    }

    /**
     * Needs the stages from fetchMatchData already in match, because parseBriefings picks stages
     * by position.
     */
    public LinkedHashMap<String, String> fetchBriefings(Match match, String matchPin, String personalPin, File localDir) throws IOException {

        JsonParser parser = null;
        InputStream stream = null;

        try {
            JsonFactory factory = new JsonFactory();
            stream = openJsonStream(matchPin, personalPin, "json_briefings");
            parser = factory.createParser(new InputStreamReader(stream, Charset.forName("UTF-8")));

            return parseBriefings(match, parser, localDir);
        }
        finally {
            IoUtils.closeBoth(parser, stream);
        }
    }

    /**
     * Sets a fallback name and today's date first, so the match has both even when "matchalias" is
     * absent. The fallback name is today's date in English "MMM d, yyyy" form followed by " IPSC
     * Match".
     */
    public void parseMatchInfo(Match match, JsonParser parser) throws IOException {

        Date now = new Date();
        match.name = new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH).format(now) + " IPSC Match";
        match.date = StringUtils.formatDate(now);

        // Each top-level object is scanned field by field. The loop stops at end of input or at a
        // closing object or array token.
        while (true) {
            // { -> START_OBJECT
            JsonToken token1 = parser.nextToken();

            if (token1 == null || token1 == JsonToken.END_OBJECT || token1 == JsonToken.END_ARRAY) {
                break;
            }

            // match pin info
            while (parser.nextToken() != JsonToken.END_OBJECT) {

                // field name
                String name = parser.getCurrentName();

                // field value
                JsonToken valueToken = parser.nextToken();

                // End of input inside an object stops the field loop instead of reading past it.
                if (valueToken == null) {
                    break;
                }

                // The value is passed over. A scalar needs no skip, because the next nextToken
                // moves beyond it.
                if ("matchid".equals(name)) {
                    // the match id is not used
                }
                else if ("matchalias".equals(name)) {
                    // For example, "spring open" becomes "Spring Open".
                    match.name = toTitleCase(parser.getText());
                }
                else {
                    skipValue(parser, valueToken);
                }
            }
        }
    }

    /**
     * Reads an array of paragraph and description objects into a fresh map that replaces
     * match.attributes.
     */
    public void parseParagraphMap(Match match, JsonParser parser) throws IOException {

        // Keyed by paragraph. A repeated paragraph replaces the earlier Attribute but keeps the
        // earlier entry's position in iteration order.
        LinkedHashMap<String, Attribute> map = new LinkedHashMap<>();

        // [ -> START_ARRAY
        parser.nextToken();

        while (true) {
            JsonToken token1 = parser.nextToken();

            if (token1 == null || token1 == JsonToken.END_OBJECT || token1 == JsonToken.END_ARRAY) {
                break;
            }

            // An entry without "paragraph" gets a random UUID key, so it never overwrites another
            // entry. A missing description reads "None".
            String paragraph = StringUtils.newUuid();
            String description = "None";

            // object of paragraph and description info
            while (parser.nextToken() != JsonToken.END_OBJECT) {

                String name = parser.getCurrentName();
                JsonToken valueToken = parser.nextToken();

                if (valueToken == null) {
                    break;
                }

                if ("paragraph".equals(name)) {
                    paragraph = parser.getText();
                }

                if ("description".equals(name)) {
                    description = parser.getText();
                }
                else {
                    skipValue(parser, valueToken);
                }
            }

            // For example, paragraph "p1" with description "late" gives value "p1" and name "p1
            // late"; with no description the name is "p1 None".
            Attribute item = new Attribute();
            item.value = paragraph;
            item.name = paragraph + " " + description;
            map.put(paragraph, item);
        }

        match.attributes = map;
    }

    /**
     * Same layout as parseParagraphMap, but duplicates are kept in received order and stored as
     * the match's DQ reasons.
     */
    public final void parseParagraphList(Match match, JsonParser parser) throws IOException {

        ArrayList<ErrorNote> errorList = new ArrayList<>();

        // [ -> START_ARRAY
        parser.nextToken();

        while (true) {
            JsonToken token1 = parser.nextToken();

            if (token1 == null || token1 == JsonToken.END_OBJECT || token1 == JsonToken.END_ARRAY) {
                break;
            }

            String paragraph = StringUtils.newUuid();
            String description = "None";

            // object of paragraph and description info
            while (parser.nextToken() != JsonToken.END_OBJECT) {

                String name = parser.getCurrentName();
                JsonToken valueToken = parser.nextToken();

                if (valueToken == null) {
                    break;
                }

                if ("paragraph".equals(name)) {
                    paragraph = parser.getText();
                }

                if ("description".equals(name)) {
                    description = parser.getText();
                }
                else {
                    skipValue(parser, valueToken);
                }
            }

            // An entry without a paragraph still gets a random UUID as detail, so each note stays
            // distinct.
            ErrorNote error = new ErrorNote();
            error.detail = paragraph;
            error.name = paragraph + " " + description;
            errorList.add(error);
        }

        // An empty array yields an empty list rather than leaving the previous notes.
        match.errorNotes = errorList;
    }

    /**
     * Entered with the parser on the start of "shooterlist". Each element is a squad object whose
     * "squadid" applies to the shooters read after it in that object. Shooters listed before
     * squadid in the same object keep squad 0.
     */
    public void parseShooters(Match match, JsonParser parser) throws IOException {

        // A "pf" of "min" in any case selects minor; every other pf value selects the MAJOR
        // division held in none.
        Division none = match.findDivision("MAJOR");
        Division minor = match.findDivision("MINOR");

        while (true) {
            JsonToken token1 = parser.nextToken();

            if (token1 == JsonToken.END_OBJECT || token1 == JsonToken.END_ARRAY) {
                break;
            }

            int squad = 0;

            while (parser.nextToken() != JsonToken.END_OBJECT) {

                String name = parser.getCurrentName();
                JsonToken valueToken = parser.nextToken();

                if ("squadid".equals(name)) {
                    squad = NumberFormatter.parseIntOrDefault(parser.getText(), 0);
                }
                else if ("shooters".equals(name)) {
                    while (parser.nextToken() != JsonToken.END_ARRAY) {

                        // Each shooter is constructed with the number of shooters the match holds
                        // at that moment.
                        Shooter s = new Shooter(match.shooters.size());
                        s.squad = squad;

                        while (parser.nextToken() != JsonToken.END_OBJECT) {
                            String name2 = parser.getCurrentName();
                            JsonToken valueToken2 = parser.nextToken();

                            if ("name".equals(name2)) {
                                // Splits on runs of whitespace and keeps only the first two parts.
                                // A name with no whitespace gets an empty last name.
                                String[] n = parser.getText().trim().split("\\s+");
                                // A blank name splits to a single empty part, giving empty first
                                // and last names.
                                s.firstName = n[0].trim();
                                s.lastName = n.length > 1 ? n[1].trim() : "";
                            }
                            else if ("div".equals(name2)) {
                                // The "div" text is stored in s.name.
                                s.name = parser.getText();
                            }
                            else if ("pf".equals(name2)) {
                                s.division = "min".equalsIgnoreCase(parser.getText()) ? minor : none;
                            }
                            else if ("country".equals(name2)) {
                                s.country = parser.getText();
                            }
                            else if ("mcn".equals(name2)) {
                                // The same text feeds customKey, the key and place. place falls
                                // back to 0 when the text does not parse as an integer, e.g. "12"
                                // gives 12 and "A12" gives 0.
                                String mcn = parser.getText();
                                s.customKey = mcn;
                                s.setKey(mcn);
                                s.place = NumberFormatter.parseIntOrDefault(mcn, 0);
                            }
                            else {
                                skipValue(parser, valueToken2);
                            }
                        }

                        match.addShooter(s, null);
                    }
                }
                else {
                    skipValue(parser, valueToken);
                }
            }
        }
    }

    /**
     * Entered on the start of "stagelist". Builds one Comstock-scored Stage per element and
     * appends it in received order. parseBriefings picks stages by list position, so the k-th
     * element is the one a briefing numbered k updates.
     */
    public void parseStages(Match match, JsonParser parser, boolean singleTarget) throws IOException {

        while (true) {
            JsonToken token = parser.nextToken();

            if (token == JsonToken.END_OBJECT || token == JsonToken.END_ARRAY) {
                break;
            }

            Stage stage = new Stage();
            // A new random key on every import, so stage keys differ between two imports of the
            // same match.
            stage.key = UUID.randomUUID().toString();
            stage.scoreType = Stage.ScoreType.ScoreType_Comstock;
            stage.scoringEnabled = true;
            stage.roundCount = 1;

            // Per-stage accumulators, reset for each stage object.
            int targetCount = 0;
            int totalRoundCount = 0;
            int tdPaperPenalty = 0;

            int roundCount = 0;
            int maxHits = 0;

            while (parser.nextToken() != JsonToken.END_OBJECT) {

                String name2 = parser.getCurrentName();
                JsonToken valueToken2 = parser.nextToken();

                if ("popper".equals(name2) || "plate".equals(name2) || "clay".equals(name2)) {
                    targetCount += NumberFormatter.parseIntOrDefault(parser.getText(), 0);
                }
                else if ("td_popper".equals(name2) || "td_plate".equals(name2) || "td_clay".equals(name2)) {
                    // targetCount adds each td value, but roundCount keeps only the last one read.
                    // With td_popper 2 then td_plate 1, targetCount grows by 3 and roundCount ends
                    // at 1.
                    roundCount = NumberFormatter.parseIntOrDefault(parser.getText(), 0);
                    targetCount += roundCount;
                }
                else if ("PT".equals(name2)) {
                    // The field's presence sets tieBreak, whatever its value.
                    stage.tieBreak = true;
                }
                else if ("maxhits".equals(name2)) {
                    maxHits = NumberFormatter.parseIntOrDefault(parser.getText(), 0);
                }
                else if ("paper".equals(name2)) {
                    totalRoundCount += NumberFormatter.parseIntOrDefault(parser.getText(), 0);
                }
                else if ("td_paper".equals(name2)) {
                    // td_paper counts both as paper rounds and as penalty rounds. For example,
                    // paper 10 with td_paper 2 gives totalRoundCount 12 and tdPaperPenalty 2.
                    int tdPaper = NumberFormatter.parseIntOrDefault(parser.getText(), 0);
                    totalRoundCount += tdPaper;
                    tdPaperPenalty += tdPaper;
                }
                else if ("number".equals(name2)) {
                    stage.number = NumberFormatter.parseIntOrDefault(parser.getText(), 0);
                }
                else if ("name".equals(name2)) {
                    stage.name = parser.getText();
                }
                else {
                    skipValue(parser, valueToken2);
                }
            }

            // position receives the summed non-paper target count, and shotsLimit receives the
            // last td count.
            stage.position = targetCount;
            stage.shotsLimit = roundCount;
            stage.targets = singleTarget ? singleTargetStages(totalRoundCount, tdPaperPenalty, maxHits) : multiTargetStages(totalRoundCount, tdPaperPenalty, maxHits);
            // Called only after targets are set.
            stage.updateScores(match);

            match.getStages().add(stage);
        }
    }

    /**
     * Collapses all paper into one row. totalRoundCount 12, tdPaperPenalty 2 and maxHits 2 give
     * count 1, scoringType 24 and penalties 4. Zero or a negative round count yields an empty
     * list.
     */
    public final ArrayList<StageScore> singleTargetStages(int totalRoundCount, int tdPaperPenalty, int maxHits) {

        ArrayList<StageScore> scores = new ArrayList<>();

        if (totalRoundCount > 0) {
            StageScore score = new StageScore();
            score.count = 1;

            score.scoringType = totalRoundCount * maxHits;
            score.penalties = tdPaperPenalty * maxHits;
            score.scored = false;
            scores.add(score);
        }

        return scores;
    }

    /**
     * One row per paper round, counted from 1. The first tdPaperPenalty rows carry maxHits as
     * penalties. For example, 3 rounds, 1 td and maxHits 2 give three rows with scoringType 2 and
     * penalties 2, 0 and 0. Zero rounds gives an empty list.
     */
    public final ArrayList<StageScore> multiTargetStages(int totalRoundCount, int tdPaperPenalty, int maxHits) {

        ArrayList<StageScore> scores = new ArrayList<>();
        int penaltyCount = tdPaperPenalty;

        for (int i = 0; i < totalRoundCount; i++) {
            StageScore score = new StageScore();
            score.scoringType = maxHits;
            score.penalties = penaltyCount > 0 ? maxHits : 0;
            score.scored = false;
            score.count = i + 1;
            scores.add(score);

            penaltyCount -= 1;
        }

        return scores;
    }

    /**
     * Reads an object with one field per stage and sets each matched stage's briefing time, text
     * and image name. Returns a map from image name to URL. Keys whose text after the five
     * character prefix is not a number are skipped.
     */
    public final LinkedHashMap<String, String> parseBriefings(Match match, JsonParser parser, File localDir) throws IOException {

        LinkedHashMap<String, String> flatMap = new LinkedHashMap<>();

        // { -> START_OBJECT
        parser.nextToken();

        while (true) {
            JsonToken token1 = parser.nextToken();

            if (token1 == null || token1 == JsonToken.END_OBJECT || token1 == JsonToken.END_ARRAY) {
                break;
            }

            String stageKey = parser.getCurrentName();
            // Moves onto the stage's inner object so the field loop starts at its first field
            // name.
            parser.nextToken(); // inner {

            String results = null;
            String pdf = null;
            int briefing = 0;

            while (parser.nextToken() != JsonToken.END_OBJECT) {
                String name2 = parser.getCurrentName();
                JsonToken valueToken2 = parser.nextToken();

                if ("content".equals(name2)) {
                    results = parser.getText();
                }
                else if ("img".equals(name2)) {
                    pdf = parser.getText();
                }
                else if ("br_time".equals(name2)) {
                    // Integer division: 150 gives 2 and 59 gives 0.
                    briefing = NumberFormatter.parseIntOrDefault(parser.getText(), 0) / 60;
                }
                else {
                    skipValue(parser, valueToken2);
                }
            }

            // the stage number follows a five character prefix in the key
            String stageIndex = stageKey.substring(5);
            // A key such as "xxxxx3" gives n 3 and updates getStages().get(2). A non-numeric
            // suffix gives -1, and the entry is ignored.
            int n = NumberFormatter.parseIntOrDefault(stageIndex, -1);

            if (n > -1) {
                Stage s = match.getStages().get(n - 1);
                s.variant = briefing;

                if (!StringUtils.isBlank(results)) {
                    try {
                        // Reduces the HTML content to its body text, then turns each ". " into "."
                        // plus a newline so each sentence starts a line.
                        s.resultsKey = Jsoup.parseBodyFragment(results).body().text().replaceAll("\\. ", ".\n");
                    } catch (Exception e) {
                        // Content that fails to convert is reported, the stage keeps its previous
                        // resultsKey, and the import continues.
                        ErrorReporter.getInstance().report(new RuntimeException(results, e));
                    }
                }

                // remember all briefing images, and return that list so we can download them
                if (!StringUtils.isBlank(pdf)) {
                    // Only the last path segment is kept as the local name. Two URLs ending in the
                    // same file name share one map entry, and the later URL wins.
                    s.pdfPath = Uri.parse(pdf).getLastPathSegment();
                    flatMap.put(s.pdfPath, pdf);
                }
            }
        }

        return flatMap;
    }

    /**
     * Uppercases the first letter of each word and turns hyphens into spaces, leaving every other
     * character as it was. A new word starts after whitespace, '.' or an apostrophe. A hyphen is
     * only replaced and does not start a new word, so "open-cup" gives "Open cup" while "open cup"
     * gives "Open Cup".
     */
    public final String toTitleCase(String value) {

        char[] data = value.toCharArray();
        // True means the current word already has its capital; a separator sets it back to false.
        boolean capitalizeNext = false;

        for (int i = 0; i < data.length; i++) {

            if (data[i] == '-') {
                data[i] = ' ';
            }
            else if (!capitalizeNext && Character.isLetter(data[i])) {
                data[i] = Character.toUpperCase(data[i]);
                capitalizeNext = true;
            }
            else if (Character.isWhitespace(data[i]) || data[i] == '.' || data[i] == '\'') {
                capitalizeNext = false;
            }
        }

        return String.valueOf(data);
    }

    /**
     * Entered on the start of "classlist". Collects each element's "title" into an
     * insertion-ordered set, so a repeated title is kept once in first-seen order. The set
     * replaces match.classes.
     */
    public void parseClassList(Match match, JsonParser parser) throws IOException {

        LinkedHashSet<String> set = new LinkedHashSet<>();

        while (true) {
            JsonToken token = parser.nextToken();

            if (token == JsonToken.END_OBJECT || token == JsonToken.END_ARRAY) {
                break;
            }

            while (parser.nextToken() != JsonToken.END_OBJECT) {

                String name = parser.getCurrentName();
                JsonToken valueToken = parser.nextToken();

                if ("title".equals(name)) {
                    set.add(parser.getText());
                }
                else {
                    skipValue(parser, valueToken);
                }
            }
        }

        match.classes = set;
    }

    /**
     * Routes the three list fields to their parsers. Each parser consumes through its list's
     * closing bracket, so the field loop resumes on the next field name. The fields may come in
     * any order.
     */
    public void parseMatchData(Match match, JsonParser parser, boolean singleTarget) throws IOException {

        while (true) {
            JsonToken token1 = parser.nextToken();

            if (token1 == null || token1 == JsonToken.END_OBJECT || token1 == JsonToken.END_ARRAY) {
                break;
            }

            while (parser.nextToken() != JsonToken.END_OBJECT) {

                String name = parser.getCurrentName();
                JsonToken valueToken = parser.nextToken();

                if (valueToken == null) {
                    break;
                }

                if ("shooterlist".equals(name)) {
                    parseShooters(match, parser);
                }
                else if ("stagelist".equals(name)) {
                    parseStages(match,parser, singleTarget);
                }
                else if ("classlist".equals(name)) {
                    parseClassList(match, parser);
                }
                else {
                    skipValue(parser, valueToken);
                }
            }
        }
    }

    /**
     * Only containers need skipping. For a scalar the current token is already the whole value,
     * and the caller's next nextToken moves past it. skipChildren jumps to the matching end token.
     */
    public static void skipValue(JsonParser parser, JsonToken valueToken) throws IOException {

        if (valueToken == JsonToken.START_ARRAY || valueToken == JsonToken.START_OBJECT) {
            parser.skipChildren();
        }
    }

    /**
     * Needs more than six characters in all, so "bo_abc" is rejected while "bo_a_bc" passes. The
     * prefix test ignores case.
     */
    public static boolean isBlackOutMatchId(String code) {

        // bo is the blackout prefix
        // mr is the makeready prefix
        return code.length() > 6 && (code.toLowerCase(Locale.ENGLISH).startsWith("bo_") || code.toLowerCase(Locale.ENGLISH).startsWith("mr_"));
    }
}
