// Stand-in for the app's web site (R.string site_url, circulate_api_url, captcha_fallback_base_url,
// reset_password_url, site_room_url all point at http://localhost:8089/): a loopback JDK HttpServer that
// serves GET /apple-app-site-association from the data file beside this class, takes the mobile-data upload
// (multipart POST /portal/pub/mobile-data-upload/?acc=… with Basic auth, answered "Uploaded <file>") and keeps
// it in memory, and answers every other path with a tiny HTML page naming the path. No outside network.
package com.obririo.tinychat.site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SiteStandin {

    public static final int PORT = 8089;
    public static final String URL = "http://localhost:" + PORT + "/";
    public static final String UPLOAD_PATH = "/portal/pub/mobile-data-upload/";

    // Every Robolectric sandbox loads its own copy of this class, but there is one port: the server and
    // what it received are kept JVM-wide, in System properties (non-String values are skipped by
    // stringPropertyNames), so every copy sees the same server and the same record.
    private static final String SERVER = SiteStandin.class.getName() + ".server";
    private static final String RECORD = SiteStandin.class.getName() + ".record";

    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");

    private SiteStandin() {
    }

    /** Starts the server on localhost:8089; a no-op when it already runs. */
    public static void start() {
        Properties jvm = System.getProperties();
        synchronized (jvm) {
            if (jvm.get(SERVER) != null) {
                return;
            }
            try {
                HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
                server.createContext("/", SiteStandin::handle);
                server.start();
                jvm.put(SERVER, server);
            } catch (IOException e) {
                throw new UncheckedIOException("site stand-in: cannot listen on localhost:" + PORT, e);
            }
        }
    }

    /** Stops the server; what it received stays readable until {@link #clear()}. */
    public static void stop() {
        Properties jvm = System.getProperties();
        synchronized (jvm) {
            HttpServer server = (HttpServer) jvm.remove(SERVER);
            if (server != null) {
                server.stop(0);
            }
        }
    }

    public static boolean isRunning() {
        return System.getProperties().get(SERVER) != null;
    }

    /**
     * Mobile-data uploads received, oldest first. Keys: "acc" (query), "authorization" (header),
     * "user" (Basic-auth user name), "dps" (site-id part), "fileName", "file" (the file's text).
     */
    public static List<Map<String, String>> uploads() {
        List<Map<String, String>> uploads = record(0);
        synchronized (uploads) {
            return new ArrayList<>(uploads);
        }
    }

    /** Every request received, as "METHOD /path?query", oldest first. */
    public static List<String> requests() {
        List<String> requests = record(1);
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public static void clear() {
        record(0).clear();
        record(1).clear();
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> record(int which) {
        Properties jvm = System.getProperties();
        synchronized (jvm) {
            Object record = jvm.get(RECORD);
            if (record == null) {
                record = new Object[] {Collections.synchronizedList(new ArrayList<>()),
                        Collections.synchronizedList(new ArrayList<>())};
                jvm.put(RECORD, record);
            }
            return (List<T>) ((Object[]) record)[which];
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            SiteStandin.<String>record(1).add(exchange.getRequestMethod() + " " + exchange.getRequestURI());

            if (path.equals("/apple-app-site-association")) {
                try (InputStream in = SiteStandin.class.getResourceAsStream("apple-app-site-association")) {
                    reply(exchange, 200, "application/json", in.readAllBytes());
                }
            } else if (path.equals(UPLOAD_PATH) || path.equals(UPLOAD_PATH.substring(0, UPLOAD_PATH.length() - 1))) {
                upload(exchange, body);
            } else if (path.endsWith(".png")) {
                reply(exchange, 200, "image/png", PNG);
            } else {
                String name = path.replace("&", "&amp;").replace("<", "&lt;");
                reply(exchange, 200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><title>"
                        + name + "</title></head><body><p>" + name + "</p></body></html>")
                        .getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /** Multipart: part "dps" (site id) and one file part; Basic auth required. */
    private static void upload(HttpExchange exchange, byte[] body) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, "text/plain", "POST only".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (authorization == null || !authorization.startsWith("Basic ")) {
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"portal\"");
            reply(exchange, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, String> upload = new LinkedHashMap<>();
        upload.put("acc", query(exchange.getRequestURI().getRawQuery(), "acc"));
        upload.put("authorization", authorization);
        String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        upload.put("user", credentials.contains(":") ? credentials.substring(0, credentials.indexOf(':')) : credentials);

        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (boundary.find()) {
            // ISO-8859-1 keeps one char per byte, so splitting cannot break the bytes of a part.
            String all = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : all.split(Pattern.quote("--" + boundary.group(1)))) {
                int end = part.indexOf("\r\n\r\n");
                if (part.startsWith("--") || end < 0) {
                    continue;
                }
                String headers = part.substring(0, end);
                String content = part.substring(end + 4);
                if (content.endsWith("\r\n")) {
                    content = content.substring(0, content.length() - 2);
                }
                content = new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                String fileName = attribute(headers, "filename");
                if (fileName != null) {
                    upload.put("fileName", fileName);
                    upload.put("file", content);
                } else if (attribute(headers, "name") != null) {
                    upload.put(attribute(headers, "name"), content);
                }
            }
        }
        if (upload.get("fileName") == null) {
            reply(exchange, 400, "text/plain", "No file uploaded".getBytes(StandardCharsets.UTF_8));
            return;
        }
        SiteStandin.<Map<String, String>>record(0).add(Collections.unmodifiableMap(upload));
        reply(exchange, 200, "text/plain", ("Uploaded " + upload.get("fileName")).getBytes(StandardCharsets.UTF_8));
    }

    private static String attribute(String headers, String name) {
        Matcher m = Pattern.compile("(?i);\\s*" + name + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static String query(String rawQuery, String name) {
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals(name)) {
                    return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    private static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
