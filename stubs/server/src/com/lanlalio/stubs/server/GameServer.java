/*
 * Stand-in for the Lanlalio game server, which is not rebuilt here. It lets the app's own code
 * run against this machine: plain HTTP answers the address check, HTTPS answers the API the app
 * calls (search, quest manifests and files, logbooks, sign-in, uploads). Every answer is computed
 * from the data folder (stubs/server/data) and from what the request sends; nothing is canned.
 * Started in-process by the tests and by the README's start command.
 */
package com.lanlalio.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameServer {
    /** Search results on one page; the cursor names the next page. */
    static final int PAGE_SIZE = 2;
    /** Quests farther away than this are not in a vicinity search. */
    static final double VICINITY_KM = 50;
    static final String PLACEHOLDER_ICON = "g.placeholdericon.png";

    private final File data;
    private final HttpsServer https;
    private final HttpServer http;
    private String androidVersion;
    private volatile boolean down;
    private final Set<String> codes = Collections.synchronizedSet(new HashSet<String>());
    private final Set<String> tokens = Collections.synchronizedSet(new HashSet<String>());
    private final Set<String> uploadUrls = Collections.synchronizedSet(new HashSet<String>());
    private final List<String> uploads = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Starts both listeners on 127.0.0.1 with free ports, using the key pair in keyStore.
     */
    public GameServer(File data, File keyStore, String password) throws Exception {
        this.data = data;
        this.androidVersion = read(new File(data, "androidVersion.txt")).trim();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::api);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/static/hotellogindetect.txt", exchange ->
                send(exchange, 200, "text/plain", ("gameserver.example:" + getHttpsPort()).getBytes(StandardCharsets.UTF_8)));
        https.start();
        http.start();
    }

    /** Started with the key store and data folder that the build names (surefire properties). */
    public static GameServer startFromBuild() throws Exception {
        return new GameServer(new File(System.getProperty("serverData", "stubs/server/data")),
                new File(System.getProperty("serverKeyStore", "target/server.p12")), "changeit");
    }

    public int getHttpsPort() {
        return https.getAddress().getPort();
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    /** The version the search answers as the newest app version. */
    public void setAndroidVersion(String androidVersion) {
        this.androidVersion = androidVersion;
    }

    /** While down, every API request is answered 503, as by a server out of service. */
    public void setDown(boolean down) {
        this.down = down;
    }

    /** The names of the files posted to upload URLs, in the order they came. */
    public List<String> getUploads() {
        return new ArrayList<>(uploads);
    }

    public void stop() {
        https.stop(0);
        http.stop(0);
    }

    private void api(HttpExchange exchange) throws IOException {
        if (down) {
            send(exchange, 503, "text/plain", "Service unavailable".getBytes(StandardCharsets.UTF_8));
            return;
        }
        try {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            String base = "https://" + exchange.getRequestHeaders().getFirst("Host") + "/";
            String[] parts = path.substring(1).split("/");
            if (path.equals("/s")) {
                search(exchange, params(query), base);
            } else if (path.equals("/q/fetch")) {
                String id = URLDecoder.decode(query == null ? "" : query, "UTF-8");
                JSONObject reply = new JSONObject().put(id, manifest(id, base));
                sendJson(exchange, reply.toString());
            } else if (parts.length == 3 && parts[0].equals("q") && parts[2].equals("applog")) {
                JSONObject manifest = manifest(parts[1], base);
                String title = manifest.getJSONObject("title").getString(manifest.getString("default_language"));
                sendHtml(exchange, "<html><body><h1>Logbook: " + title + "</h1><p>No entries for " + parts[1] + " yet.</p></body></html>");
            } else if (parts.length == 3 && (parts[0].equals("q") || parts[0].equals("p") || parts[0].equals("static"))) {
                File folder = parts[0].equals("q") ? new File(data, "quests") : parts[0].equals("p") ? new File(data, "packages") : new File(data, "static");
                File file = new File(new File(folder, parts[1]), parts[2]);
                if (parts[2].equals(PLACEHOLDER_ICON) && !file.isFile()) {
                    // the app asks for the placeholder icon under any quest
                    file = new File(data, "static/plugin-resources/" + PLACEHOLDER_ICON);
                }
                sendFile(exchange, file);
            } else if (path.equals("/a/app/userlog")) {
                String token = bearer(exchange);
                if (token == null) {
                    send(exchange, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
                } else {
                    sendHtml(exchange, "<html><body><h1>Your logbook</h1><p>Signed in with token " + token.substring(0, 6) + "…</p></body></html>");
                }
            } else if (path.equals("/a/log/uploadurls")) {
                uploadUrls(exchange, params(query), base);
            } else if (parts.length == 2 && parts[0].equals("upload")) {
                upload(exchange, base + "upload/" + parts[1]);
            } else if (path.equals("/login/oauth/dialog")) {
                String redirect = params(query).get("redirect_uri");
                if (redirect == null) {
                    send(exchange, 400, "text/plain", "redirect_uri missing".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                String code = UUID.randomUUID().toString();
                codes.add(code);
                exchange.getResponseHeaders().add("Location", redirect + "?code=" + code);
                send(exchange, 302, "text/plain", new byte[0]);
            } else if (path.equals("/login/oauth/authorize")) {
                authorize(exchange, query);
            } else {
                send(exchange, 404, "text/plain", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException | IOException | RuntimeException e) {
            send(exchange, 404, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---- search

    private void search(HttpExchange exchange, Map<String, String> params, String base) throws IOException, JSONException {
        if (params.get("client") == null) {
            send(exchange, 400, "text/plain", "client missing".getBytes(StandardCharsets.UTF_8));
            return;
        }
        List<JSONObject> found = new ArrayList<>();
        if (params.containsKey("lat") && params.containsKey("long")) {
            double lat = Double.parseDouble(params.get("lat"));
            double lon = Double.parseDouble(params.get("long"));
            List<double[]> near = new ArrayList<>();
            List<String> ids = list("quests");
            for (int i = 0; i < ids.size(); i++) {
                JSONObject location = manifest(ids.get(i), base).getJSONObject("geocoordinate");
                double km = distanceKm(lat, lon, location.getDouble("latitude"), location.getDouble("longitude"));
                if (km <= VICINITY_KM) {
                    near.add(new double[] {km, i});
                }
            }
            near.sort((a, b) -> Double.compare(a[0], b[0]));
            for (double[] n : near) {
                found.add(questEntry(ids.get((int) n[1]), base));
            }
        } else {
            String term = params.getOrDefault("term", "").toLowerCase(Locale.ROOT);
            for (String id : list("quests")) {
                JSONObject manifest = manifest(id, base);
                if (matches(term, id, manifest.getString("author"), manifest.getJSONObject("title"), manifest.getJSONObject("shortdescription"))) {
                    found.add(questEntry(id, base));
                }
            }
            for (String id : list("packages")) {
                JSONObject pack = new JSONObject(read(new File(new File(new File(data, "packages"), id), "package.json")));
                if (matches(term, id, pack.getString("author"), new JSONObject().put("all", pack.getString("title")), new JSONObject())) {
                    found.add(packageEntry(id, pack, base));
                }
            }
        }
        String message = null;
        if (!params.containsKey("lat") && params.getOrDefault("term", "").trim().length() < 2) {
            found.clear();
            message = "Please search with at least 2 characters.";
        }
        int from = params.containsKey("cursor") ? Integer.parseInt(params.get("cursor")) : 0;
        int to = Math.min(found.size(), from + PAGE_SIZE);
        JSONObject reply = new JSONObject().put("androidVersion", androidVersion)
                .put("results", new JSONArray(from < to ? found.subList(from, to) : new ArrayList<JSONObject>()));
        if (to < found.size()) {
            reply.put("cursor", String.valueOf(to));
        }
        if (message != null) {
            reply.put("message", message);
        }
        sendJson(exchange, reply.toString());
    }

    private static boolean matches(String term, String id, String author, JSONObject... texts) throws JSONException {
        if (id.toLowerCase(Locale.ROOT).contains(term) || author.toLowerCase(Locale.ROOT).contains(term)) {
            return true;
        }
        for (JSONObject text : texts) {
            for (String key : keys(text)) {
                if (text.getString(key).toLowerCase(Locale.ROOT).contains(term)) {
                    return true;
                }
            }
        }
        return false;
    }

    private JSONObject questEntry(String id, String base) throws IOException, JSONException {
        JSONObject m = manifest(id, base);
        String lang = m.getString("default_language");
        JSONObject location = m.getJSONObject("geocoordinate");
        return new JSONObject().put("type", "quest").put("identifier", id).put("author", m.getString("author"))
                .put("iconuuid", m.getJSONObject("icon").getString("uuid"))
                .put("title", m.getJSONObject("title").getString(lang))
                .put("shortdescription", m.getJSONObject("shortdescription").getString(lang))
                .put("longdescription", m.getJSONObject("longdescription").getString(lang))
                .put("location", new JSONArray().put(location.getDouble("latitude")).put(location.getDouble("longitude")))
                .put("difficulty", m.getJSONObject("ratings").getDouble("difficulty"))
                .put("funfactor", m.getJSONObject("ratings").getDouble("funfactor"));
    }

    private JSONObject packageEntry(String id, JSONObject pack, String base) throws JSONException {
        File folder = new File(new File(data, "packages"), id);
        return new JSONObject().put("type", "package").put("identifier", id).put("author", pack.getString("author"))
                .put("title", pack.getString("title"))
                .put("banner", resource(folder, base + "p/" + id + "/", pack.getString("banner"), "all"))
                .put("icon", resource(folder, base + "p/" + id + "/", pack.getString("icon"), "all"))
                .put("quests", pack.getJSONArray("quests"));
    }

    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---- quests

    /**
     * The quest's manifest.json, with each resource's url and true size filled in.
     */
    private JSONObject manifest(String id, String base) throws IOException, JSONException {
        File folder = new File(new File(data, "quests"), id);
        File file = new File(folder, "manifest.json");
        if (id.isEmpty() || id.contains("/") || id.contains("..") || !file.isFile()) {
            throw new IOException("No quest " + id);
        }
        JSONObject m = new JSONObject(read(file));
        String url = base + "q/" + id + "/";
        for (String key : new String[] {"engine", "icon", "mrm"}) {
            JSONObject r = m.getJSONObject(key);
            m.put(key, resource(folder, url, r.getString("uuid"), r.optString("language", "all")));
        }
        for (String key : new String[] {"images", "resources"}) {
            JSONArray list = m.getJSONArray(key);
            JSONArray filled = new JSONArray();
            for (int i = 0; i < list.length(); i++) {
                JSONObject r = list.getJSONObject(i);
                filled.put(resource(folder, url, r.getString("uuid"), r.optString("language", "all")));
            }
            m.put(key, filled);
        }
        long size = 0;
        for (File f : folder.listFiles()) {
            if (!f.getName().equals("manifest.json")) {
                size += f.length();
            }
        }
        m.put("size", size);
        return m;
    }

    private static JSONObject resource(File folder, String url, String uuid, String language) throws JSONException {
        return new JSONObject().put("uuid", uuid).put("url", url + uuid)
                .put("size", new File(folder, uuid).length()).put("language", language);
    }

    // ---- sign-in, logbook and uploads

    private void authorize(HttpExchange exchange, String query) throws IOException, JSONException {
        String form = exchange.getRequestMethod().equals("POST") ? new String(body(exchange), StandardCharsets.UTF_8) : query;
        Map<String, String> params = params(form);
        String code = params.get("code");
        if (!"authorization_code".equals(params.get("grant_type")) || code == null || !codes.remove(code)) {
            send(exchange, 400, "application/json", "{\"error\":\"invalid_grant\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.add(token);
        sendJson(exchange, new JSONObject().put("access_token", token).put("token_type", "bearer").toString());
    }

    /** The token of "Authorization: Bearer <base64 of token>" if this server issued it. */
    private String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) {
            return null;
        }
        try {
            String token = new String(Base64.getMimeDecoder().decode(header.substring(7).trim()), StandardCharsets.UTF_8);
            return tokens.contains(token) ? token : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private void uploadUrls(HttpExchange exchange, Map<String, String> params, String base) throws IOException {
        if (bearer(exchange) == null) {
            send(exchange, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JSONArray urls = new JSONArray();
        int quantity = Integer.parseInt(params.getOrDefault("quantity", "0"));
        for (int i = 0; i < quantity; i++) {
            String url = base + "upload/" + UUID.randomUUID();
            uploadUrls.add(url);
            urls.put(url);
        }
        sendJson(exchange, urls.toString());
    }

    private void upload(HttpExchange exchange, String url) throws IOException {
        if (!exchange.getRequestMethod().equals("POST") || !uploadUrls.remove(url)) {
            send(exchange, 404, "text/plain", "Unknown upload URL".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String body = new String(body(exchange), StandardCharsets.ISO_8859_1);
        String boundary = type == null || !type.contains("boundary=") ? null : "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        if (boundary != null) {
            for (String part : body.split(boundary)) {
                int head = part.indexOf("\r\n\r\n");
                if (head > 0 && part.substring(0, head).contains("name=\"file\"")) {
                    String headers = part.substring(0, head);
                    int name = headers.indexOf("filename=\"");
                    uploads.add(name < 0 ? "file" : headers.substring(name + 10, headers.indexOf('"', name + 10)));
                    send(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
        }
        send(exchange, 400, "text/plain", "No part named file".getBytes(StandardCharsets.UTF_8));
    }

    // ---- plumbing

    private List<String> list(String folder) {
        String[] names = new File(data, folder).list();
        List<String> ids = new ArrayList<>();
        if (names != null) {
            Collections.addAll(ids, names);
            Collections.sort(ids);
        }
        return ids;
    }

    private static List<String> keys(JSONObject object) {
        List<String> keys = new ArrayList<>();
        object.keys().forEachRemaining(keys::add);
        return keys;
    }

    private static Map<String, String> params(String query) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return params;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static byte[] body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(out);
        return out.toByteArray();
    }

    private void sendFile(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile() || file.getName().equals("manifest.json") || file.getName().equals("package.json")
                || !file.getCanonicalPath().startsWith(data.getCanonicalPath() + File.separator)) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
    }

    private static void sendJson(HttpExchange exchange, String json) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendHtml(HttpExchange exchange, String html) throws IOException {
        send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
