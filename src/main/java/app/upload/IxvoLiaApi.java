/*
 * Wraps the remote score service's HTTP calls, all made through the shared client from
 * IxvoliaClient. importMatch is the entry point: it turns a match uuid into an id through the web
 * host, fetches that id's metadata, and merges it into the given Match. Failures are reported as
 * an OperationResult instead of being thrown. Uploading a score file and listing metadata go to
 * the API host and send the token as a form field.
 */
package app.upload;

import app.export.JsonMaps;
import app.export.MatchJsonIo;
import app.util.HtmlUtils;
import app.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import app.model.OperationResult;
import app.model.Match;

public class IxvoLiaApi {

    private static final String IXVOLIA_API_TOKEN = "YOUR_API_TOKEN";
    private static final String IXVOLIA_HOST_URL = "https://api.ixvolia.com";
    private static final String IXVOLIA_WEB_URL = "https://ixvolia.com";

    /**
     * Returns an error result when the metadata map has a non-blank "error". Otherwise the match
     * gets the remote "id" as its source and a result with the merged documents.
     */
    public static OperationResult importMatch(String matchUuid, Match match) {
        try {
            Map<String, Object> metaMap = fetchMatchMetaByUuid(matchUuid);
            String error = (String) metaMap.get("error");
            if (!StringUtils.isBlank(error)) {
                // The service's not-found text is matched case-insensitively and shown as a short
                // message; any other error is prefixed with "Download error: ".
                if ("match not found by uuid".equalsIgnoreCase(error))
                    return new OperationResult("Match not found", OperationResult.CODE_ERROR);
                return new OperationResult("Download error: " + error, OperationResult.CODE_ERROR);
            }
            match.matchSource = (String) JsonMaps.getValue(metaMap, "id");
            OperationResult statusResult = new OperationResult("Success", OperationResult.CODE_WARN, true, match);
            statusResult.properties = MatchJsonIo.mergeRemoteDocuments(match, metaMap);
            return statusResult;
        } catch (Exception e) {
            String errorMessage = e.getMessage();
            // getMessage can be null, and toString still gives at least the exception class name.
            if (errorMessage == null) errorMessage = e.toString();
            return new OperationResult(errorMessage, e);
        }
    }

    public static String fetchMetaList(String matchUuud) throws IOException {
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("matchUuid", matchUuud)
            .addFormDataPart("apitoken", IXVOLIA_API_TOKEN)
            .build();
        Request request = new Request.Builder()
            .url(IXVOLIA_HOST_URL + "/v1/scores/metalist")
            .post(body)
            .build();
        Response response = IxvoliaClient.getClient().newCall(request).execute();
        // The body is read before the status check, so a failed call's body becomes the
        // IOException message.
        String json = response.body().string();
        if (!response.isSuccessful()) {
            throw new IOException(json);
        }
        return json;
    }

    public static Map<String, Object> convertUuidToId(String matchUuid) throws IOException {
        Request request = new Request.Builder()
            .url(IXVOLIA_WEB_URL + "/api/v1/oneoffs/uuidtoid?uuid=" + matchUuid)
            .get()
            .build();
        String json = IxvoliaClient.getClient().newCall(request).execute().body().string();
        // The endpoint can answer with an HTML page instead of JSON, so its text becomes the error
        // message.
        if (json.startsWith("<"))  //It is HTML
            throw new IOException(HtmlUtils.htmlToText(json));
        return JsonMaps.readMapFromString(json);
    }

    public static Map<String, Object> fetchMatchMetaByUuid(String matchUuid) throws IOException {
        Map<String, Object> uuidMap = convertUuidToId(matchUuid);
        // "success" is compared as the string "true"; a missing key or any other value makes this
        // throw with the reported "error".
        if (!"true".equals((String) JsonMaps.getValue(uuidMap, "success"))) {
            String error = (String) JsonMaps.getValue(uuidMap, "error");
            throw new IOException(error);
        }
        String matchId = (String) JsonMaps.getValue(uuidMap, "matchId");
        return fetchMatchMeta(matchId);
    }

    public static Map<String, Object> fetchMatchMeta(String matchId) throws IOException {
        RequestBody body3 = new FormBody.Builder().add("matchId", matchId).build();

        Request request = new Request.Builder()
            .url(IXVOLIA_WEB_URL + "/api/v1/matchbook/matchmeta/")
            .post(body3)
            .build();
        // There is no status check here, so an error payload is still parsed and returned, and
        // importMatch then checks its "error" key.
        return JsonMaps.readMapFromString(IxvoliaClient.getClient().newCall(request).execute().body().string());
    }

    public static void uploadScoreFile(String matchUuid, File file, String contentType) throws IOException {
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("matchUuid", matchUuid)
            .addFormDataPart("apitoken", IXVOLIA_API_TOKEN)
            .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse(contentType), file))
            .build();
        Request request = new Request.Builder()
            .url(IXVOLIA_HOST_URL + "/v1/scores/meta")
            .post(body)
            .build();
        Response response = IxvoliaClient.getClient().newCall(request).execute();
        if (!response.isSuccessful()) {
            throw new IOException(response.body().string());
        }
        // The response is closed only on success, since the failure path has already consumed its
        // body.
        response.close();
    }
}
