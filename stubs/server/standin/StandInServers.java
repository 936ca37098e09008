/*
 * Stand-in for the three servers the app talks to, which cannot be had here: the config server
 * (https://app-config.example/.json), the status server
 * (http://status-server.example/check/thisup.php?upid=<package>) and the music API
 * (https://api.example/, R.string.berudu). Only the JDK is used; the data comes from stubs/data/.
 *
 * Run from the repo root (as root, for ports 80 and 443), after making target/standin.p12 with keytool:
 *   java stubs/server/standin/StandInServers.java
 * Clients point the names at this machine with -Djdk.net.hosts.file=stubs/data/hosts and trust the
 * certificate with -Djavax.net.ssl.trustStore=target/standin.p12 -Djavax.net.ssl.trustStorePassword=standin.
 * Tests call StandInServers.start() and stop().
 *
 * Catalogue rows may carry two optional columns, as real tracks differ: an artwork URL (left empty,
 * the track has no artwork_url key, as real APIs omit missing fields) and comma-separated presets,
 * each giving a progressive transcoding /media/<id>/<preset>/stream/progressive that resolves to
 * /stream/<id>.mp3?preset=<preset>. Without them a track has /artwork/<id>-large.jpg and one
 * transcoding /media/<id>/stream/progressive.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Two JDK servers on loopback, plain and TLS, hand every request to one handler that picks a
 * service by the Host header. The only state is the two server fields, guarded by the class lock.
 * The data files are reread on every request, so edits show without a restart.
 */
public class StandInServers {
    /** Config JSON served at https://app-config.example/.json. */
    public static Path configFile = Path.of("stubs/data/config.json");
    /** Packages the status server allows, one a line. */
    public static Path allowedFile = Path.of("stubs/data/allowed.txt");
    /**
     * Tracks, tab-separated: id, title, username, duration ms, permalink url, optionally artwork url
     * and presets ("#" starts a comment line).
     */
    public static Path catalogueFile = Path.of("stubs/data/catalogue.tsv");
    /** Bytes served for every known /stream/<id>.mp3 and for /artwork/<anything>. */
    private static final Path STREAM = Path.of("stubs/data/stream.mp3");
    /**
     * Served for any path under /artwork/, so the -large.jpg URLs in search results return these
     * PNG bytes.
     */
    private static final Path ARTWORK = Path.of("stubs/data/artwork.png");

    private static HttpServer http;
    private static HttpsServer https;

    /**
     * The key store named by the trust-store properties is loaded as the server's own key
     * material, so one file both serves the certificate and lets clients trust it. A call while
     * running returns at once, and any failure, such as a missing store or a bound port, comes out
     * as IllegalStateException.
     */
    public static synchronized void start() {
        if (http != null) {
            return;
        }
        try {
            String store = System.getProperty("javax.net.ssl.trustStore", "target/standin.p12");
            char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "standin").toCharArray();
            KeyStore keyStore = KeyStore.getInstance(new File(store), password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);

            // Backlog 0 leaves the queue length to the system default; binding 80 and 443 usually
            // needs root.
            HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            HttpsServer secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            secure.setHttpsConfigurator(new HttpsConfigurator(tls));
            plain.createContext("/", StandInServers::handle);
            secure.createContext("/", StandInServers::handle);
            plain.start();
            secure.start();
            http = plain;
            https = secure;
        } catch (Exception e) {
            throw new IllegalStateException("stand-in servers could not start", e);
        }
    }

    /**
     * stop(0) closes at once without waiting for exchanges in progress; nulling the fields lets
     * start run again.
     */
    public static synchronized void stop() {
        if (http != null) {
            http.stop(0);
            https.stop(0);
            http = null;
            https = null;
        }
    }

    public static void main(String[] args) {
        start();
        System.out.println("Stand-in servers on http://127.0.0.1:80 and https://127.0.0.1:443");
    }

    /**
     * The Host header is lower-cased and loses any :port; a missing header becomes the text "null"
     * and gets 404. The finally closes the exchange even when reading a data file throws.
     */
    private static void handle(HttpExchange ex) throws IOException {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).toLowerCase(Locale.ROOT).replaceFirst(":\\d+$", "");
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            if (host.equals("app-config.example") && path.equals("/.json")) {
                send(ex, 200, "application/json", Files.readAllBytes(configFile));
            } else if (host.equals("status-server.example") && path.equals("/check/thisup.php")) {
                // Each allowed line is trimmed and compared with the decoded upid; a missing upid
                // is "", which matches only a blank line. An unlisted package still gets status
                // 200, with "deny" as content.
                boolean allowed = Files.readAllLines(allowedFile).stream().map(String::trim).anyMatch(p -> p.equals(param(query, "upid")));
                sendJson(ex, 200, "{\"content\":\"" + (allowed ? "allow" : "deny") + "\"}");
            } else if (host.equals("api.example")) {
                api(ex, path, query);
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    /**
     * Search and progressive URLs need a non-empty client_id and answer 401 without one, before
     * any track is looked up; stream bytes and artwork need none.
     */
    private static void api(HttpExchange ex, String path, String query) throws IOException {
        String[] parts = path.split("/");
        boolean noClient = param(query, "client_id").isEmpty();
        // split keeps the leading empty part, so /media/7/stream/progressive has 5 parts and
        // /media/7/p/stream/progressive, with preset p, has 6.
        boolean progressive = (parts.length == 5 || parts.length == 6) && parts[1].equals("media") && path.endsWith("/stream/progressive");
        if (noClient && (progressive || path.equals("/search/tracks"))) {
            sendJson(ex, 401, "{\"error\":\"client_id required\"}");
        } else if (path.equals("/search/tracks")) {
            // All words must appear, as substrings, in the lower-cased title plus username. An
            // empty q splits to one empty word, which every row contains, so it lists the
            // catalogue up to limit.
            String[] words = param(query, "q").toLowerCase(Locale.ROOT).trim().split("\\s+");
            int limit;
            try {
                // A missing or non-numeric limit falls back to 50; zero or below lets no track
                // through.
                limit = Integer.parseInt(param(query, "limit"));
            } catch (NumberFormatException e) {
                limit = 50;
            }
            StringBuilder json = new StringBuilder("{\"collection\":[");
            int count = 0;
            for (String[] t : catalogue()) {
                String text = (t[1] + " " + t[2]).toLowerCase(Locale.ROOT);
                boolean match = true;
                for (String w : words) {
                    match &= text.contains(w);
                }
                if (!match || count >= limit) {
                    continue;
                }
                // Every track lists an hls transcoding first; no branch here serves that path, so
                // it answers 404.
                String media = "https://api.example/media/" + t[0] + "/stream/";
                json.append(count++ > 0 ? "," : "")
                    .append("{\"id\":").append(t[0])
                    .append(",\"title\":").append(quote(t[1]))
                    .append(",\"user\":{\"username\":").append(quote(t[2])).append("}")
                    .append(",\"duration\":").append(t[3])
                    .append(",\"permalink_url\":").append(quote(t[4]))
                    .append(",\"media\":{\"transcodings\":[{\"url\":").append(quote(media + "hls")).append("}");
                // One progressive URL per preset: no presets column gives [""] and the single
                // plain URL, while presets "a,b" on track 7 give /media/7/a/stream/progressive and
                // the same with b.
                for (String preset : presets(t)) {
                    String url = "https://api.example/media/" + t[0] + (preset.isEmpty() ? "" : "/" + preset) + "/stream/progressive";
                    json.append(",{\"url\":").append(quote(url)).append("}");
                }
                json.append("]}");
                // An artwork column that is present but empty leaves out the artwork_url key; with
                // no column the -large.jpg URL is made up.
                String artwork = t.length > 5 ? t[5] : "https://api.example/artwork/" + t[0] + "-large.jpg";
                if (!artwork.isEmpty()) {
                    json.append(",\"artwork_url\":").append(quote(artwork));
                }
                json.append("}");
            }
            sendJson(ex, 200, json.append("]}").toString());
        } else if (progressive) {
            String[] t = track(parts[2]);
            String preset = parts.length == 6 ? parts[3] : "";
            // The preset must be one the row lists, so a row with presets "a" rejects the plain
            // 5-part URL, and a row without presets accepts only that one.
            if (t == null || !presets(t).contains(preset)) {
                sendJson(ex, 404, "{\"error\":\"no such track\"}");
            } else {
                // The preset rides along as a query, which the stream branch ignores, so every
                // preset gets the same bytes.
                String stream = "https://api.example/stream/" + parts[2] + ".mp3" + (preset.isEmpty() ? "" : "?preset=" + preset);
                sendJson(ex, 200, "{\"url\":" + quote(stream) + "}");
            }
        } else if (parts.length == 3 && parts[1].equals("stream") && parts[2].endsWith(".mp3")
                && track(parts[2].substring(0, parts[2].length() - 4)) != null) {
            // Only ids in the catalogue get bytes: 7.mp3 is looked up as 7, and any other name
            // falls through to 404.
            send(ex, 200, "audio/mpeg", Files.readAllBytes(STREAM));
        } else if (parts.length == 3 && parts[1].equals("artwork")) {
            send(ex, 200, "image/png", Files.readAllBytes(ARTWORK));
        } else {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Catalogue rows as {id, title, username, duration, permalink[, artwork[, presets]]}. */
    private static List<String[]> catalogue() throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(catalogueFile)) {
            // The -1 limit keeps trailing empty fields, so a row ending in an empty artwork column
            // still has six parts.
            String[] t = line.split("\t", -1);
            if (!line.startsWith("#") && t.length >= 5) {
                rows.add(t);
            }
        }
        return rows;
    }

    private static String[] track(String id) throws IOException {
        // Scans the whole file per call; a repeated id resolves to its first row, and an unknown
        // one to null.
        return catalogue().stream().filter(t -> t[0].equals(id)).findFirst().orElse(null);
    }

    /** The track's progressive presets; "" is the plain /media/<id>/stream/progressive. */
    private static List<String> presets(String[] t) {
        // split drops trailing empty strings, so "a," gives just [a], but an empty column gives
        // [""].
        return Arrays.asList((t.length > 6 ? t[6] : "").split(","));
    }

    /** The decoded value of a query parameter ("+" is a space), or "" when it is missing. */
    private static String param(String query, String name) {
        // The first pair whose name matches wins; a bare name without = does not match. A
        // malformed escape such as a lone % makes URLDecoder throw, and the raw text is returned
        // instead.
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    try {
                        return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
                    } catch (IllegalArgumentException e) {
                        return pair.substring(name.length() + 1);
                    }
                }
            }
        }
        return "";
    }

    private static String quote(String s) {
        // Backslashes are escaped before quotes so the added backslashes are not doubled; other
        // characters pass through unchanged.
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void sendJson(HttpExchange ex, int code, String json) throws IOException {
        send(ex, code, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
