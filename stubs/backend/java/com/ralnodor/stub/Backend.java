package com.ralnodor.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Backend stand-in (test sources, JDK only): one in-memory server for every host of src/test/hosts, HTTP on 80
 * and HTTPS on 443, routed by path alone (shared/BACKEND.md). Backend.start() gives fresh seeded data (Store)
 * each call; main() runs it as its own process (run from the project folder, as root for ports 80/443).
 *
 * How an area adds endpoints: write <Area>Api.java in this package with
 *     static void install(Backend b) { b.on("/somePath", req -> Reply.okU("k", v)); }
 * (b.onMatch(regex, handler) for paths with ids in them), read parameters with req.param / req.user(),
 * keep its data in Store or in its own fields, and add one line `<Area>Api.install(b);` in installAreas().
 * Backend runs one request at a time (handlers need no locking). Codes a user would read off an image or an SMS:
 * captcha(req, key) / checkCaptcha(req, key, given) keep a captcha in the cookie session; issueCode(kind, code)
 * records any other code; tests read them with lastCode(kind) ("captcha" for every captcha).
 */
public final class Backend {
    /** One endpoint. */
    public interface Handler {
        Reply handle(Request req) throws Exception;
    }

    private static final String SESSION_COOKIE = "BBSESSID";
    /** -Dbackend.log=true prints every request and its status to stderr. */
    private static final boolean LOG = Boolean.getBoolean("backend.log");

    public final Store store;
    private final Map<String, Handler> routes = new HashMap<>();
    private final Map<Pattern, Handler> patternRoutes = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> sessions = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final List<HttpServer> servers = new ArrayList<>();
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "backend-stand-in");
        t.setDaemon(true);
        return t;
    });
    private final SecureRandom random = new SecureRandom();

    private Backend() {
        store = Store.seeded();
        installAreas();
    }

    private void installAreas() {
        // ---- areas: one line each
        AccountApi.install(this);
        ImageApi.install(this);
        MarketApi.install(this);
        SchoolApi.install(this);
        FollowApi.install(this);
        MailApi.install(this);
        TradeApi.install(this);
        RegisterApi.install(this);
        // ---- end of areas
    }

    /** Registers the handler for a path ("/getUserData"); a path has one handler, whatever the host. */
    public void on(String path, Handler handler) {
        if (routes.put(path, handler) != null) {
            throw new IllegalStateException("backend stand-in: two handlers for " + path);
        }
    }

    /** Registers the handler for paths matching the regex (tried after the exact paths, in order). */
    public void onMatch(String regex, Handler handler) {
        patternRoutes.put(Pattern.compile(regex), handler);
    }

    /** A fresh backend with fresh data, listening on 80 and 443 of every address in the hosts file. */
    public static Backend start() throws IOException {
        Backend b = new Backend();
        try {
            for (InetAddress address : addresses()) {
                HttpServer http = HttpServer.create(new InetSocketAddress(address, 80), 0);
                http.createContext("/", ex -> b.serve(ex, false));
                b.servers.add(http);
                SSLContext tls = tls();
                if (tls != null) {
                    HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 0);
                    https.setHttpsConfigurator(new HttpsConfigurator(tls));
                    https.createContext("/", ex -> b.serve(ex, true));
                    b.servers.add(https);
                }
            }
            for (HttpServer s : b.servers) {
                s.setExecutor(b.executor);
                s.start();
            }
        } catch (IOException | RuntimeException e) {
            b.stop();
            throw e;
        }
        return b;
    }

    public void stop() {
        for (HttpServer s : servers) {
            s.stop(0);
        }
        servers.clear();
        executor.shutdownNow();
    }

    /** Runs the stand-in until the process ends. */
    public static void main(String[] args) throws Exception {
        Backend b = start();
        Runtime.getRuntime().addShutdownHook(new Thread(b::stop));
        System.out.println("backend stand-in listening on " + addresses() + " ports 80"
                + (tls() != null ? " and 443" : " (no -Dtest.tls.keystore: no HTTPS)"));
        Thread.currentThread().join();
    }

    /** The distinct addresses of the hosts file (-Djdk.net.hosts.file, else src/test/hosts). */
    private static Set<InetAddress> addresses() throws IOException {
        Set<InetAddress> set = new LinkedHashSet<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("jdk.net.hosts.file", "src/test/hosts")))) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length > 1 && !parts[0].startsWith("#")) {
                set.add(InetAddress.getByName(parts[0]));
            }
        }
        return set;
    }

    /** TLS from the PKCS12 keystore at -Dtest.tls.keystore (password changeit); null when not set. */
    private static SSLContext tls() {
        String path = System.getProperty("test.tls.keystore");
        if (path == null) {
            return null;
        }
        try (InputStream in = Files.newInputStream(Paths.get(path))) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, "changeit".toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "changeit".toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (Exception e) {
            throw new IllegalStateException("backend stand-in: cannot load the TLS keystore " + path, e);
        }
    }

    private void serve(HttpExchange ex, boolean https) throws IOException {
        Reply reply;
        Request req = null;
        try {
            byte[] body = readAll(ex.getRequestBody());
            URI uri = ex.getRequestURI();
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "");
            List<String> cookieHeaders = ex.getRequestHeaders().get("Cookie");
            req = new Request(this, ex.getRequestMethod(), host, uri.getPath(), https, uri.getRawQuery(),
                    new String(body, StandardCharsets.UTF_8),
                    cookieHeaders == null ? null : String.join(";", cookieHeaders));
            synchronized (this) {
                Handler h = routes.get(req.path);
                if (h == null) {
                    for (Map.Entry<Pattern, Handler> e : patternRoutes.entrySet()) {
                        if (e.getKey().matcher(req.path).matches()) {
                            h = e.getValue();
                            break;
                        }
                    }
                }
                reply = h == null ? Reply.status(404) : h.handle(req);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.status(500);
        }
        if (LOG) {
            System.err.println("backend stand-in: " + ex.getRequestMethod() + " " + (https ? "https://" : "http://")
                    + (req == null ? "?" : req.host) + ex.getRequestURI() + " -> " + reply.status);
        }
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        if (req != null && req.newSessionId != null) {
            String cookie = SESSION_COOKIE + "=" + req.newSessionId + "; Path=/";
            if (req.host.endsWith("shop.example")) {
                cookie += "; Domain=.shop.example";
            }
            ex.getResponseHeaders().add("Set-Cookie", cookie);
        }
        for (String[] h : reply.headers) {
            ex.getResponseHeaders().add(h[0], h[1]);
        }
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    Map<String, Object> session(Request req) {
        String id = req.newSessionId != null ? req.newSessionId : req.cookies.get(SESSION_COOKIE);
        Map<String, Object> s = id == null ? null : sessions.get(id);
        if (s == null) {
            id = UUID.randomUUID().toString();
            s = new HashMap<>();
            sessions.put(id, s);
            req.newSessionId = id;
        }
        return s;
    }

    // ---- codes a user would read off an image or an SMS: tests read them here

    /** The last code issued of that kind ("captcha", or an area's own kind such as an SMS code), or null. */
    public synchronized String lastCode(String kind) {
        return codes.get(kind);
    }

    /** Records a code a user would read (for lastCode). */
    public synchronized void issueCode(String kind, String code) {
        codes.put(kind, code);
    }

    /**
     * A captcha: a fresh 4-digit answer kept in the cookie session under sessionKey (and for lastCode("captcha")),
     * sent as a PNG image showing the digits.
     */
    public Reply captcha(Request req, String sessionKey) throws IOException {
        String answer = String.format("%04d", random.nextInt(10000));
        req.session().put(sessionKey, answer);
        issueCode("captcha", answer);
        return new Reply(200, "image/png", digitsPng(answer));
    }

    /** Takes the session's answer under sessionKey (single use) and compares it, ignoring case. */
    public boolean checkCaptcha(Request req, String sessionKey, String given) {
        Object answer = req.session().remove(sessionKey);
        return answer != null && answer.toString().equalsIgnoreCase(given.trim());
    }

    /** 5x7 dot patterns of the digits 0-9, row by row. */
    private static final String[] DIGITS = {
            "01110100011001110101110011000101110", "00100011000010000100001000010001110",
            "01110100010000100010001000100011111", "11111000100010000010000011000101110",
            "00010001100101010010111110001000010", "11111100001111000001000011000101110",
            "00110010001000011110100011000101110", "11111000010001000100010000100001000",
            "01110100011000101110100011000101110", "01110100011000101111000010001001100"};

    private static byte[] digitsPng(String digits) throws IOException {
        int scale = 4;
        BufferedImage img = new BufferedImage((digits.length() * 6 + 1) * scale, 9 * scale, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < img.getWidth(); x++) {
            for (int y = 0; y < img.getHeight(); y++) {
                img.setRGB(x, y, 0xffffff);
            }
        }
        for (int d = 0; d < digits.length(); d++) {
            String dots = DIGITS[digits.charAt(d) - '0'];
            for (int i = 0; i < dots.length(); i++) {
                if (dots.charAt(i) == '1') {
                    int x0 = (1 + d * 6 + i % 5) * scale;
                    int y0 = (1 + i / 5) * scale;
                    for (int x = x0; x < x0 + scale; x++) {
                        for (int y = y0; y < y0 + scale; y++) {
                            img.setRGB(x, y, 0x202020);
                        }
                    }
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
