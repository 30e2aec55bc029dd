/*
 * STAND-IN SERVER, not part of the app and not the real services. The app talks to servers that
 * cannot be reached here: the vendor's web service (match by PIN, match metadata, score logs,
 * club lookup, posting passwords, stage image upload and list), its results site and media
 * storage, the match CMS behind BlackOutService, the IPSC results submission site, the
 * classification downloads and plain document downloads. This small server on the JDK's HTTP
 * server does their work on this machine, on loopback only. It keeps what is posted to it in its
 * data folder and serves it back; it serves the files it is given from <data>/files/, the CMS's
 * replies from <data>/cms/ and builds the IPSC site's pages from <data>/ipsc/.
 *
 * Start: java -cp <class path> standin.StandInServer [port] [data folder]
 * The app's client (app.upload.IxvoliaClient) sends every request to the address in the system
 * property "ixvolia.url" (for one service "ixvolia.url.<host>"), e.g. -Dixvolia.url=http://127.0.0.1:8900
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class StandInServer implements HttpHandler {

    public final File root;
    public final HttpServer server;

    /**
     * Listens on 127.0.0.1 at port, or at a free port when port is 0.
     */
    public StandInServer(File root, int port) throws IOException {
        this.root = root;
        root.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8900;
        File root = new File(args.length > 1 ? args[1] : "standin-data");
        StandInServer standIn = new StandInServer(root, port);
        System.out.println("Stand-in server at " + standIn.getUrl() + ", data in " + root.getAbsolutePath());
        System.out.println("Point the app at it with -D" + "ixvolia.url=" + standIn.getUrl());
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * One request: its form fields (query, url-encoded or multipart) and its uploaded files.
     */
    public static class Call {
        public final HttpExchange exchange;
        public final Map<String, String> fields = new LinkedHashMap<>();
        public final Map<String, Part> files = new LinkedHashMap<>();

        public Call(HttpExchange exchange) {
            this.exchange = exchange;
        }

        public String get(String name) {
            String value = fields.get(name);
            return value == null ? "" : value;
        }
    }

    public static class Part {
        public String fileName;
        public String contentType;
        public byte[] data;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            Call call = readCall(exchange);
            String path = exchange.getRequestURI().getPath();
            String reply = route(call, path);
            if (reply != null) {
                send(exchange, 200, reply.startsWith("<") ? "text/html; charset=utf-8" : "application/json; charset=utf-8", reply);
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain; charset=utf-8", e.toString());
        } finally {
            exchange.close();
        }
    }

    /**
     * Returns the reply text, or null when the reply has been sent already.
     */
    public String route(Call call, String path) throws IOException {
        switch (path) {
            case "/v1/matches/pin": return matchByPin(call.get("pin"));
            case "/v1/matches/password": return setPassword(call);
            case "/v1/scorelog/enable": return enableScoreLog(call);
            case "/v1/scorelog/submit": return submitScoreLog(call);
            case "/v1/clubs/emaillist": return clubList();
            case "/v1/scores/metalist": return metaList(call.get("matchUuid"));
            case "/v1/scores/meta": return storeMeta(call);
            case "/api/v1/oneoffs/uuidtoid": return uuidToId(call.get("uuid"));
            case "/api/v1/matchbook/matchmeta/": return matchMeta(call.get("matchId"));
            case "/results/upload": return uploadResults(call);
            case "/json_pad_checkmatchpin":
            case "/json_pad_getmatchdata":
            case "/json_pad_pelist":
            case "/json_pad_dqlist":
            case "/json_briefings": return cms(call, path.substring(1));
            case "/results/submitMatchnew.php":
            case "/results/postMatchnew.php": return ipscMatches(call, path.endsWith("submitMatchnew.php"));
            case "/results/subPostMatchnew.php":
            case "/results/submathdrnew.php": return ipscForm(call, path.endsWith("submathdrnew.php"));
        }
        if (path.startsWith("/results/html/")) return resultsPage(call, path.substring("/results/html/".length()));
        if (path.startsWith("/scorelog/")) return scoreLogPage(path.substring("/scorelog/".length()));
        File file = new File(new File(root, "files"), path);
        if (path.contains("..") || !file.isFile()) {
            send(call.exchange, 404, "text/plain", "Not found: " + path);
        } else {
            call.exchange.sendResponseHeaders(200, file.length());
            try (OutputStream out = call.exchange.getResponseBody()) {
                Files.copy(file.toPath(), out);
            }
        }
        return null;
    }

    // ---- the vendor's service: matches, posting passwords, score logs, clubs, stage files ----

    public File matchDir(String matchUuid) {
        return new File(new File(root, "matches"), safe(matchUuid));
    }

    public synchronized String pinOf(String matchUuid) throws IOException {
        for (Map.Entry<Object, Object> pin : load(new File(root, "pins.properties")).entrySet()) {
            if (pin.getValue().equals(matchUuid)) return (String) pin.getKey();
        }
        return null;
    }

    /**
     * The definition of the match last posted under the pin, deflated and in base64.
     */
    public String matchByPin(String pin) throws IOException {
        String matchUuid = load(new File(root, "pins.properties")).getProperty(pin);
        File psc = matchUuid == null ? null : new File(matchDir(matchUuid), "match.psc");
        if (psc == null || !psc.isFile()) return json("error", "Match not found with this pin #");
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        try (ZipFile zip = new ZipFile(psc); DeflaterOutputStream out = new DeflaterOutputStream(deflated)) {
            ZipEntry entry = zip.getEntry("match_def.json");
            if (entry == null) return json("error", "No match definition in " + matchUuid);
            try (InputStream in = zip.getInputStream(entry)) {
                in.transferTo(out);
            }
        }
        return json("error", "Success", "matchData", Base64.getEncoder().encodeToString(deflated.toByteArray()));
    }

    public synchronized String setPassword(Call call) throws IOException {
        File file = new File(root, "passwords.properties");
        Properties passwords = load(file);
        passwords.setProperty(call.get("matchUuid"), call.get("password"));
        store(passwords, file);
        return json("error", "Success");
    }

    public synchronized String enableScoreLog(Call call) throws IOException {
        File tokenFile = new File(new File(new File(root, "scorelog"), safe(call.get("matchUuid"))), "token");
        if (!tokenFile.isFile()) {
            tokenFile.getParentFile().mkdirs();
            Files.write(tokenFile.toPath(), UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
        }
        return json("logToken", read(tokenFile), "error", "Success");
    }

    /**
     * Records the log when its token is the one given to its match. Each log is one line of the
     * match's log.txt, its fields url-encoded.
     */
    public synchronized String submitScoreLog(Call call) throws IOException {
        File dir = new File(new File(root, "scorelog"), safe(call.get("matchUUID")));
        File tokenFile = new File(dir, "token");
        if (!tokenFile.isFile() || !read(tokenFile).equals(call.get("logToken"))) return json("error", "Score log is not enabled for this match");
        StringBuilder line = new StringBuilder();
        for (Map.Entry<String, String> field : call.fields.entrySet()) {
            if (line.length() > 0) line.append('&');
            line.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(field.getValue(), "UTF-8"));
        }
        Files.write(new File(dir, "log.txt").toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8),
                java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
        return json("error", "Success");
    }

    public List<Map<String, String>> scoreLogs(String matchUuid) throws IOException {
        List<Map<String, String>> logs = new ArrayList<>();
        File file = new File(new File(new File(root, "scorelog"), safe(matchUuid)), "log.txt");
        if (file.isFile()) {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                logs.add(parseQuery(line));
            }
        }
        return logs;
    }

    public String scoreLogPage(String matchUuid) throws IOException {
        StringBuilder html = new StringBuilder("<html><body><h3>Score log</h3>\n");
        for (Map<String, String> log : scoreLogs(matchUuid)) {
            html.append("<p><b>").append(escape(log.get("shooterFirstName") + " " + log.get("shooterLastName")))
                    .append("</b> ").append(escape(log.get("stageName"))).append(" ").append(escape(log.get("timestampLocal")))
                    .append("<br/>").append(log.get("score")).append("</p>\n");
        }
        return html.append("</body></html>").toString();
    }

    /**
     * From <data>/clubs.csv, lines of "email,club id,club name".
     */
    public String clubList() throws IOException {
        Map<String, Map<String, String>> lists = new LinkedHashMap<>();
        File file = new File(root, "clubs.csv");
        if (file.isFile()) {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                String[] cells = line.split(",", 3);
                if (cells.length == 3) lists.computeIfAbsent(cells[0].trim(), k -> new LinkedHashMap<>()).put(cells[1].trim(), cells[2].trim());
            }
        }
        StringBuilder out = new StringBuilder("{\"emailList\":{");
        String comma = "";
        for (Map.Entry<String, Map<String, String>> list : lists.entrySet()) {
            out.append(comma).append(quote(list.getKey())).append(':').append(jsonObject(list.getValue()));
            comma = ",";
        }
        return out.append("}}").toString();
    }

    public File stageFiles(String matchUuid) {
        return new File(new File(new File(root, "files"), "match-meta"), safe(matchUuid));
    }

    public String metaList(String matchUuid) {
        StringBuilder out = new StringBuilder("{\"files\":[");
        String comma = "";
        for (String kind : new String[] {"other", "images"}) {
            String[] names = new File(stageFiles(matchUuid), kind).list();
            for (String name : names == null ? new String[0] : names) {
                out.append(comma).append(quote(matchUuid + "/" + kind + "/" + name));
                comma = ",";
            }
        }
        return out.append("]}").toString();
    }

    /**
     * Keeps the uploaded file; images are served at /match-meta/<uuid>/images/<name>.
     */
    public String storeMeta(Call call) throws IOException {
        Part part = call.files.get("file");
        if (part == null) {
            send(call.exchange, 400, "text/plain", "No file");
            return null;
        }
        String kind = part.contentType != null && part.contentType.startsWith("image/") ? "images" : "other";
        File file = new File(new File(stageFiles(call.get("matchUuid")), kind), safe(part.fileName));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), part.data);
        return json("error", "Success");
    }

    public String uuidToId(String matchUuid) throws IOException {
        String pin = pinOf(matchUuid);
        if (pin == null) return json("success", "false", "error", "match not found by uuid");
        return json("success", "true", "matchId", pin);
    }

    /**
     * The match's documents (files uploaded as "other") are listed under its "Match" entry.
     */
    public String matchMeta(String matchId) throws IOException {
        String matchUuid = load(new File(root, "pins.properties")).getProperty(matchId);
        if (matchUuid == null) return json("error", "match not found by uuid");
        StringBuilder documents = new StringBuilder();
        String[] names = new File(stageFiles(matchUuid), "other").list();
        for (String name : names == null ? new String[0] : names) {
            documents.append(documents.length() == 0 ? "" : ",").append(json("match_stages_id", "0", "documentName", name,
                    "path", "https://media.example/match-meta/" + matchUuid + "/other/" + name));
        }
        return "{\"id\":" + quote(matchId) + ",\"stages\":[" + json("id", "0", "stageName", "Match", "stageUuid", matchUuid, "stageDescription", "")
                + "],\"documents\":[" + documents + "]}";
    }

    // ---- the results site ----

    /**
     * Keeps the pages and the match files and answers "Finished". A match gets its PIN the first
     * time it is posted; once a posting password is set, later posts must give it.
     */
    public synchronized String uploadResults(Call call) throws IOException {
        String matchUuid = call.get("matchUuid");
        Part pages = call.files.get("results");
        Part psc = call.files.get("match");
        if (matchUuid.isEmpty() || pages == null || psc == null) return "Incomplete upload";
        File passwordFile = new File(root, "passwords.properties");
        Properties passwords = load(passwordFile);
        String password = passwords.getProperty(matchUuid, "");
        if (!password.isEmpty() && !password.equals(call.get("password"))) return "Wrong posting password";
        if (password.isEmpty() && !call.get("password").isEmpty()) {
            passwords.setProperty(matchUuid, call.get("password"));
            store(passwords, passwordFile);
        }
        File dir = matchDir(matchUuid);
        dir.mkdirs();
        Files.write(new File(dir, "results.json").toPath(), pages.data);
        Files.write(new File(dir, "match.psc").toPath(), psc.data);
        Properties post = new Properties();
        for (String name : new String[] {"clubId", "title", "notes", "hidden", "reviewOnly", "viewingPassword", "deviceUuid"}) {
            post.setProperty(name, call.get(name));
        }
        store(post, new File(dir, "post.properties"));
        String pin = pinOf(matchUuid);
        if (pin == null) {
            File pinFile = new File(root, "pins.properties");
            Properties pins = load(pinFile);
            pin = Integer.toString(100001 + pins.size());
            pins.setProperty(pin, matchUuid);
            store(pins, pinFile);
        }
        System.out.println("Results of " + matchUuid + " posted; match PIN " + pin);
        return "Finished";
    }

    /**
     * Serves <uuid> (the index page) or <uuid>/<page> of the posted pages, after the viewing
     * password when the match has one (?password=...).
     */
    public String resultsPage(Call call, String rest) throws IOException {
        int slash = rest.indexOf('/');
        String matchUuid = slash < 0 ? rest : rest.substring(0, slash);
        String page = slash < 0 || slash == rest.length() - 1 ? "index" : rest.substring(slash + 1);
        File dir = matchDir(matchUuid);
        File pages = new File(dir, "results.json");
        if (!pages.isFile()) {
            send(call.exchange, 404, "text/plain", "No results posted for " + matchUuid);
            return null;
        }
        String viewingPassword = load(new File(dir, "post.properties")).getProperty("viewingPassword", "");
        if (!viewingPassword.isEmpty() && !viewingPassword.equals(call.get("password"))) {
            send(call.exchange, 401, "text/plain", "Viewing password required");
            return null;
        }
        Map<String, String> entries = readStringObject(read(pages));
        String html = entries.containsKey(page) ? entries.get(page) : entries.get(page.replaceAll("\\.html$", ""));
        if (html == null) {
            send(call.exchange, 404, "text/plain", "No page " + page);
            return null;
        }
        send(call.exchange, 200, "text/html; charset=utf-8", html);
        return null;
    }

    // ---- the match CMS ----

    /**
     * Answers from <data>/cms/<match pin>/: personal-pins.txt holds the personal PINs that may
     * read the match, one a line, and <path>.json each reply.
     */
    public String cms(Call call, String path) throws IOException {
        File dir = new File(new File(root, "cms"), safe(header(call, "x-match-pin")));
        File pins = new File(dir, "personal-pins.txt");
        File reply = new File(dir, path + ".json");
        if (!pins.isFile() || !Files.readAllLines(pins.toPath()).contains(header(call, "x-personal-pin")) || !reply.isFile()) {
            send(call.exchange, 403, "application/json", "[]");
            return null;
        }
        return read(reply);
    }

    // ---- the IPSC results submission site ----

    /**
     * <data>/ipsc/regions.csv holds "code,name" lines; <data>/ipsc/matches.csv holds
     * "ref,region,level,name,date,location,kind,divisions" lines, kind "match" or "drill" and
     * divisions separated by ';'.
     */
    public List<String[]> ipscMatchList() throws IOException {
        List<String[]> matches = new ArrayList<>();
        File file = new File(new File(root, "ipsc"), "matches.csv");
        if (file.isFile()) {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                String[] cells = line.split(",", 8);
                if (cells.length == 8) matches.add(cells);
            }
        }
        return matches;
    }

    public String[] ipscMatch(String ref) throws IOException {
        for (String[] match : ipscMatchList()) {
            if (match[0].equals(ref)) return match;
        }
        return null;
    }

    /**
     * Without a region: the region choice. With one: its matches (drills for submitMatchnew.php)
     * as rows linking to their forms.
     */
    public String ipscMatches(Call call, boolean drills) throws IOException {
        String region = call.get("region");
        StringBuilder html = new StringBuilder("<html><body>\n<form method=\"post\" action=\"").append(drills ? "submitMatchnew.php" : "postMatchnew.php")
                .append("\"><select name=\"region\"><option value=\"none\">Select region</option>\n");
        File regions = new File(new File(root, "ipsc"), "regions.csv");
        for (String line : regions.isFile() ? Files.readAllLines(regions.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>()) {
            String[] cells = line.split(",", 2);
            if (cells.length == 2) html.append("<option value=\"").append(escape(cells[0])).append("\">").append(escape(cells[1])).append("</option>\n");
        }
        html.append("</select><input type=\"submit\" name=\"submit\" value=\"Submit\"></form>\n<table>\n");
        if (!region.isEmpty()) {
            String form = drills ? "submathdrnew.php" : "subPostMatchnew.php";
            for (String[] match : ipscMatchList()) {
                if (match[1].equals(region) && match[6].equals(drills ? "drill" : "match")) {
                    html.append("<tr><td><a href=\"").append(form).append("?ref=").append(escape(match[0])).append("\">").append(escape(match[0]))
                            .append("</a></td><td>").append(escape(match[2])).append("</td><td>").append(escape(match[3])).append("</td><td>")
                            .append(escape(match[4])).append("</td><td>").append(escape(match[5])).append("</td></tr>\n");
                }
            }
        }
        return html.append("</table></body></html>").toString();
    }

    /**
     * GET: the form of match ?ref=; POST: keeps the submitted fields in
     * <data>/ipsc/submissions/<ref>.txt and answers with what it took.
     */
    public String ipscForm(Call call, boolean drill) throws IOException {
        String ref = call.get("ref");
        String[] match = ipscMatch(ref);
        if (match == null) return "<html><body><p>Unknown match " + escape(ref) + "</p></body></html>";
        String action = drill ? "submathdrnew.php" : "subPostMatchnew.php";
        if ("POST".equals(call.exchange.getRequestMethod())) {
            File file = new File(new File(new File(root, "ipsc"), "submissions"), safe(ref) + ".txt");
            file.getParentFile().mkdirs();
            StringBuilder stored = new StringBuilder();
            StringBuilder html = new StringBuilder("<html><body><h3>Results received for ").append(escape(match[3])).append("</h3><table>\n");
            for (Map.Entry<String, String> field : call.fields.entrySet()) {
                stored.append(field.getKey()).append('=').append(field.getValue()).append('\n');
                html.append("<tr><td>").append(escape(field.getKey())).append("</td><td>").append(escape(field.getValue())).append("</td></tr>\n");
            }
            Files.write(file.toPath(), stored.toString().getBytes(StandardCharsets.UTF_8));
            return html.append("</table></body></html>").toString();
        }
        StringBuilder html = new StringBuilder("<html><body><table>\n")
                .append(row("Match Name:", match[3])).append(row("Match Date:", match[4])).append(row("Match Level:", match[2]))
                .append(row("Location:", match[5])).append("</table>\n<form method=\"post\" action=\"").append(action).append("\"><table>\n")
                .append(input("Submitter Name:", "subName")).append(input("Submitter Email:", "subEmail"))
                .append(input("Number of Competitors:", "numCompetitors")).append(input("Number of DQs:", "numDQ"))
                .append(input("Number of Stages:", "pmStages"));
        String[] divisions = match[7].isEmpty() ? new String[0] : match[7].split(";");
        for (String division : divisions) {
            html.append(input("Number of " + division + " Division Competitors:", "num" + division.replaceAll("\\W", "")));
        }
        String[][] categories = {{"Lady", "numLadies"}, {"Junior", "numJuniors"}, {"Senior", "numSeniors"}, {"Super Senior", "numSuperSeniors"}};
        for (String[] category : categories) {
            html.append(input("Number of " + category[0] + ":", category[1]));
        }
        for (String division : divisions) {
            String key = division.replaceAll("\\W", "").toLowerCase();
            html.append("<tr><td>").append(escape(division)).append(" Top:</td><td></td></tr>\n");
            for (int place = 1; place <= 3; place++) {
                html.append(input(Integer.toString(place), key + "_" + place));
            }
        }
        return html.append("</table><input type=\"hidden\" name=\"ref\" value=\"").append(escape(ref))
                .append("\"><input type=\"submit\" name=\"submit\" value=\"Submit\"></form></body></html>").toString();
    }

    public static String row(String label, String value) {
        return "<tr><td>" + escape(label) + "</td><td>" + escape(value) + "</td></tr>\n";
    }

    public static String input(String label, String name) {
        return "<tr><td>" + escape(label) + "</td><td><input type=\"text\" name=\"" + name + "\" value=\"\"></td></tr>\n";
    }

    // ---- plumbing ----

    public static Call readCall(HttpExchange exchange) throws IOException {
        Call call = new Call(exchange);
        call.fields.putAll(parseQuery(exchange.getRequestURI().getRawQuery()));
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null) return call;
        if (type.startsWith("application/x-www-form-urlencoded")) {
            call.fields.putAll(parseQuery(new String(body, StandardCharsets.UTF_8)));
        } else if (type.startsWith("multipart/form-data")) {
            readMultipart(call, body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
        }
        return call;
    }

    public static void readMultipart(Call call, byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            if (next < 0) break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            byte[] data = java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            String name = attribute(headers, "name");
            String fileName = attribute(headers, "filename");
            if (fileName == null) {
                call.fields.put(name, new String(data, StandardCharsets.UTF_8));
            } else {
                Part part = new Part();
                part.fileName = fileName;
                part.data = data;
                for (String line : headers.split("\r\n")) {
                    if (line.toLowerCase().startsWith("content-type:")) part.contentType = line.substring(13).trim();
                }
                call.files.put(name, part);
            }
            start = next;
        }
    }

    public static String attribute(String headers, String name) {
        int at = headers.indexOf(" " + name + "=\"");
        if (at < 0) at = headers.indexOf(";" + name + "=\"");
        if (at < 0) return null;
        int from = at + name.length() + 3;
        return headers.substring(from, headers.indexOf('"', from));
    }

    public static int indexOf(byte[] data, byte[] part, int from) {
        for (int i = from; i <= data.length - part.length; i++) {
            int j = 0;
            while (j < part.length && data[i + j] == part[j]) j++;
            if (j == part.length) return i;
        }
        return -1;
    }

    public static Map<String, String> parseQuery(String query) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) return fields;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    public static String header(Call call, String name) {
        String value = call.exchange.getRequestHeaders().getFirst(name);
        return value == null ? "" : value;
    }

    public static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    /**
     * Keeps only letters, digits and ".-_" of a name that becomes a file name.
     */
    public static String safe(String name) {
        return name.replaceAll("[^A-Za-z0-9._-]", "_").replaceAll("^\\.+", "_");
    }

    public static Properties load(File file) throws IOException {
        Properties properties = new Properties();
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            }
        }
        return properties;
    }

    public static void store(Properties properties, File file) throws IOException {
        file.getParentFile().mkdirs();
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            properties.store(out, null);
        }
    }

    public static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    public static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }

    /**
     * A JSON object of the names and values given in turn.
     */
    public static String json(String... namesAndValues) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) map.put(namesAndValues[i], namesAndValues[i + 1]);
        return jsonObject(map);
    }

    public static String jsonObject(Map<String, String> map) {
        StringBuilder out = new StringBuilder("{");
        for (Map.Entry<String, String> entry : map.entrySet()) {
            out.append(out.length() > 1 ? "," : "").append(quote(entry.getKey())).append(':').append(quote(entry.getValue()));
        }
        return out.append('}').toString();
    }

    /**
     * Reads a JSON object whose values are all strings, such as the posted results pages.
     */
    public static Map<String, String> readStringObject(String json) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        int[] at = {json.indexOf('{') + 1};
        while (true) {
            skipSpace(json, at);
            if (json.charAt(at[0]) == '}') return map;
            if (json.charAt(at[0]) == ',') {
                at[0]++;
                skipSpace(json, at);
            }
            String name = readString(json, at);
            skipSpace(json, at);
            if (json.charAt(at[0]++) != ':') throw new IOException("':' expected at " + at[0]);
            skipSpace(json, at);
            map.put(name, readString(json, at));
        }
    }

    public static void skipSpace(String json, int[] at) {
        while (Character.isWhitespace(json.charAt(at[0]))) at[0]++;
    }

    public static String readString(String json, int[] at) throws IOException {
        if (json.charAt(at[0]++) != '"') throw new IOException("String expected at " + at[0]);
        StringBuilder out = new StringBuilder();
        while (true) {
            char c = json.charAt(at[0]++);
            if (c == '"') return out.toString();
            if (c != '\\') {
                out.append(c);
                continue;
            }
            char e = json.charAt(at[0]++);
            switch (e) {
                case 'n': out.append('\n'); break;
                case 't': out.append('\t'); break;
                case 'r': out.append('\r'); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'u': out.append((char) Integer.parseInt(json.substring(at[0], at[0] + 4), 16)); at[0] += 4; break;
                default: out.append(e);
            }
        }
    }
}
