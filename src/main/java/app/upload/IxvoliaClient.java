package app.upload;

import app.export.JsonMaps;
import app.export.MatchJsonIo;
import app.util.IoUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import app.model.Match;
import app.model.OperationResult;
import app.model.ServerException;

/**
 * The app's client of the vendor's web service. One OkHttpClient serves every remote call of the
 * app, and each request it sends goes to the base address set for its service (see serviceUrl).
 */
public class IxvoliaClient {

    public static final String IXVOLIA_HOST_URL = "https://api.ixvolia.com";

    /**
     * The setting that points the app at another server: the system property "ixvolia.url.HOST"
     * is the base address of the service the code names at https://HOST, and "ixvolia.url" is the
     * base address of every service that has none of its own.
     */
    public static final String SERVICE_URL_SETTING = "ixvolia.url";

    private static OkHttpClient client;

    public static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request request = chain.request();
                    return chain.proceed(request.newBuilder().url(serviceUrl(request.url().toString())).build());
                }
            }).build();
        }
        return client;
    }

    /**
     * Without a setting for its host the url is returned as it is. With "http://127.0.0.1:8900"
     * set, "https://api.ixvolia.com/v1/scores/meta" becomes "http://127.0.0.1:8900/v1/scores/meta".
     */
    public static String serviceUrl(String url) {
        HttpUrl named = HttpUrl.parse(url);
        if (named == null) return url;
        String base = System.getProperty(SERVICE_URL_SETTING + "." + named.host(), System.getProperty(SERVICE_URL_SETTING));
        if (base == null) return url;
        String query = named.encodedQuery() == null ? "" : "?" + named.encodedQuery();
        return base.replaceAll("/+$", "") + named.encodedPath() + query;
    }

    /**
     * Posts the form and returns the reply's bytes. A status other than 2xx throws with the reply
     * text as the message.
     */
    public static byte[] post(String url, RequestBody body) throws IOException {
        Response response = getClient().newCall(new Request.Builder().url(url).post(body).build()).execute();
        try {
            byte[] reply = response.body().bytes();
            if (!response.isSuccessful()) {
                throw new IOException(new String(reply, StandardCharsets.UTF_8));
            }
            return reply;
        } finally {
            response.close();
        }
    }

    /**
     * The server answers {"error":"Success","matchData":...} with the match definition, or its
     * error text, such as "Match not found with this pin #", which comes back without a cause.
     */
    public static OperationResult loadMatch(String pin) {
        InputStream in = null;
        try {
            byte[] reply = post(IXVOLIA_HOST_URL + "/v1/matches/pin", new FormBody.Builder().add("pin", pin).build());
            in = MatchJsonIo.openMatchData(reply);
            Match match = new Match();
            MatchJsonIo.readMatchStream(in, match);
            return new OperationResult("Success", OperationResult.CODE_OK, true, match);
        } catch (Exception e) {
            if (e instanceof ServerException) {
                return new OperationResult(e.getMessage(), OperationResult.CODE_ERROR);
            }
            return new OperationResult(e.getMessage() == null ? e.toString() : e.getMessage(), e);
        } finally {
            IoUtils.closeQuietly(in);
        }
    }

    /**
     * Returns null when the server has taken the password, else the error text.
     */
    public static String setPostPassword(String matchUuid, String password, String deviceUuid) {
        try {
            String error = readError(post(IXVOLIA_HOST_URL + "/v1/matches/password", new FormBody.Builder()
                    .add("matchUuid", matchUuid)
                    .add("password", password)
                    .add("deviceUuid", deviceUuid == null ? "" : deviceUuid)
                    .build()));
            return "Success".equals(error) ? null : error;
        } catch (Exception e) {
            return e.getMessage() == null ? e.toString() : e.getMessage();
        }
    }

    /**
     * On success the score log is switched on for the match and the server's log token is stored
     * on it, which the caller then saves.
     */
    public static OperationResult enableScoreLog(Match match) {
        try {
            byte[] reply = post(IXVOLIA_HOST_URL + "/v1/scorelog/enable", new FormBody.Builder()
                    .add("matchUuid", match.id)
                    .add("matchName", match.name == null ? "" : match.name)
                    .build());
            String status = MatchJsonIo.readLogTokenResponse(match, reply);
            if ("Success".equals(status)) {
                match.scoreLogEnabled = true;
                return new OperationResult(status, OperationResult.CODE_OK, true, match);
            }
            return new OperationResult(status, OperationResult.CODE_ERROR);
        } catch (Exception e) {
            return new OperationResult(e.getMessage() == null ? e.toString() : e.getMessage(), e);
        }
    }

    /**
     * An error the server gives comes back without a cause; a failure to reach it or to read its
     * reply carries the exception.
     */
    public static OperationResult submitScoreLog(Map<String, Object> log) {
        try {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, Object> field : log.entrySet()) {
                if (field.getValue() != null) {
                    form.add(field.getKey(), field.getValue().toString());
                }
            }
            String error = readError(post(IXVOLIA_HOST_URL + "/v1/scorelog/submit", form.build()));
            if ("Success".equals(error)) {
                return new OperationResult(error, OperationResult.CODE_OK, true);
            }
            return new OperationResult(error, OperationResult.CODE_ERROR);
        } catch (Exception e) {
            return new OperationResult(e.getMessage() == null ? e.toString() : e.getMessage(), e);
        }
    }

    public static String readError(byte[] reply) throws IOException {
        String text = new String(reply, StandardCharsets.UTF_8);
        Object error = JsonMaps.readMapFromString(text).get("error");
        if (error == null) throw new IOException("No status: " + text);
        return error.toString();
    }

    /**
     * The file is written only when the whole body has arrived, so a failed download leaves no
     * partial file behind.
     */
    public static void downloadUrl(String url, File file) throws IOException {
        Response response = getClient().newCall(new Request.Builder().url(url).get().build()).execute();
        try {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " " + url);
            }
            File partial = new File(file.getPath() + ".part");
            IoUtils.copyStreamToFile(response.body().byteStream(), partial);
            if (!partial.renameTo(file)) {
                partial.delete();
                throw new IOException("Can't rename file " + partial.getAbsolutePath());
            }
        } finally {
            response.close();
        }
    }
}
