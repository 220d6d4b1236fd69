/*
 * Runs an HTTPS server and a plain HTTP server that share one route table, one Data object and a
 * pool of eight daemon threads. Each exchange is parsed into a Req from the query string, the
 * url-encoded or multipart body, and the cookies. The Req's exact path picks a handler, which runs
 * while holding the Data monitor unless the path is under /convert/. The returned Resp is written
 * out as status, headers, Set-Cookie lines and body, and any exception becomes a 500 text reply.
 * start() must come first, because it makes the keystore when absent, empties the cloud folder,
 * seeds the data and only then opens the two servers.
 */
package stubserver;

/*
 * Stands in for the app's backend: the site at R.string.WEBSITE_URL (HTTPS) and
 * WEBSITE_URL_NON_SSL (HTTP, same handlers), the cloud file endpoint DEFAULT_CLOUD_URL,
 * VERIFY_IP_URL/verifyIP.php, CALVENO_AI_URL, PUBLIC_IP_URL, OFFICE_CONVERT_URL and WEBPAGE_PDF_URL,
 * as the app calls them.
 * Plain JDK (com.sun.net.httpserver), loopback only, data in memory, files under the data directory.
 *
 * The HTTPS key is made at build/CI time with the JDK's keytool:
 *   keytool -genkeypair -alias stubserver -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12
 *     -storepass changeit -dname CN=localhost -ext SAN=dns:localhost,ip:127.0.0.1
 *     -keystore target/stub-server.p12
 * (start() runs the same command itself when the file is missing.)
 *
 * System properties: stubserver.keystore (target/stub-server.p12), stubserver.keystorePassword
 * (changeit), stubserver.httpsPort (8443), stubserver.httpPort (8080), stubserver.dataDir (main
 * only; target/stub-server-data), stubserver.verbose (true prints each request).
 */

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

    /** R.string.NETWORK_ENCRYPTION_KEY: key of the encrypted responses. */
    static final String NETWORK_KEY = "calveno-local-network-key-32byte";
    /** R.string.SECRET_KEY: app half of a purchased file's key (purchase key is 14 characters). */
    static final String SECRET_KEY = "calveno-local-secr";
    static final String SESSION_COOKIE = "CALVENOSESSID";
    static final String NOT_SIGNED_IN = "User not Signed in";

    interface Route {
        Resp handle(Req r) throws Exception;
    }

    static final class Upload {
        String filename;
        byte[] data;
    }

    /** One request: query and body parameters merged (body wins), uploaded files, cookies. */
    static final class Req {
        String method, path, remote, host;
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, Upload> files = new HashMap<>();
        final Map<String, String> cookies = new HashMap<>();
        long now;

        String p(String name) {
            String v = params.get(name);
            return v == null ? "" : v.trim();
        }

        boolean has(String name) {
            return params.containsKey(name);
        }

        long l(String name, long def) {
            try {
                return Long.parseLong(p(name));
            } catch (NumberFormatException e) {
                try {
                    return (long) Double.parseDouble(p(name));
                } catch (NumberFormatException e2) {
                    return def;
                }
            }
        }

        int i(String name, int def) {
            return (int) l(name, def);
        }
    }

    static final class Resp {
        int status = 200;
        String type = "text/plain; charset=utf-8";
        byte[] body = new byte[0];
        String filename;
        final List<String> cookies = new ArrayList<>();

        /**
         * A cookie for the whole site, no Domain (java.net.CookieManager then stores the request
         * host, "localhost.local" for localhost). Expires is given too, so java.net.HttpCookie takes
         * it as a plain (version 0) cookie and sends it back as "name=value".
         */
        Resp cookie(String name, String value, long maxAge) {
            return cookie(name, value, maxAge, null);
        }

        /** The same, with this Domain when one is given (the app hands it to its web pages under it). */
        Resp cookie(String name, String value, long maxAge, String domain) {
            SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("GMT"));
            String expires = f.format(new Date(maxAge > 0 ? System.currentTimeMillis() + maxAge * 1000 : 0));
            cookies.add(name + "=" + value + (domain == null ? "" : "; Domain=" + domain) + "; Path=/; Expires=" + expires
                    + "; Max-Age=" + maxAge + "; HttpOnly");
            return this;
        }
    }

    static Resp text(String s) {
        Resp r = new Resp();
        r.body = s.getBytes(StandardCharsets.UTF_8);
        return r;
    }

    static Resp html(String s) {
        Resp r = text(s);
        r.type = "text/html; charset=utf-8";
        return r;
    }

    static Resp json(Object o) {
        Resp r = text(Json.write(o));
        r.type = "application/json; charset=utf-8";
        return r;
    }

    /** An encrypted response: base64(AES/CFB8/NoPadding(NETWORK_KEY, zero IV, utf8(json))). */
    static Resp enc(Object o) {
        return text(Files.encryptText(NETWORK_KEY, Json.write(o)));
    }

    static Resp file(byte[] data, String filename, String type) {
        Resp r = new Resp();
        r.body = data;
        r.filename = filename;
        r.type = type;
        return r;
    }

    static Resp notFound(String what) {
        Resp r = text(what);
        r.status = 404;
        return r;
    }

    static String htmlPage(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + Files.xml(title) + "</title><style>body{font-family:sans-serif;margin:16px}"
                + "table{border-collapse:collapse}td,th{border:1px solid #ccc;padding:4px 8px}</style></head><body><h2>"
                + Files.xml(title) + "</h2>" + body + "</body></html>";
    }

    final Data data = new Data();
    final File dataDir;
    final String website;
    final Store store;
    final Cloud cloud;
    final Sync sync;
    private final Map<String, Route> routes = new HashMap<>();
    private final boolean verbose = Boolean.getBoolean("stubserver.verbose");
    private HttpServer http;
    private HttpsServer https;
    private ExecutorService pool;

    private StubServer(File dataDir, String website) {
        this.dataDir = dataDir;
        this.website = website;
        new Accounts(this).register(routes);
        sync = new Sync(this);
        sync.register(routes);
        cloud = new Cloud(this);
        cloud.register(routes);
        store = new Store(this);
        store.register(routes);
        new Misc(this).register(routes);
        new Convert().register(routes);
    }

    /** Starts HTTPS and HTTP on loopback with the seeded data; files go below dataDir. */
    public static StubServer start(File dataDir) throws IOException {
        int httpsPort = Integer.getInteger("stubserver.httpsPort", 8443);
        int httpPort = Integer.getInteger("stubserver.httpPort", 8080);
        File keystore = new File(System.getProperty("stubserver.keystore", "target/stub-server.p12"));
        char[] password = System.getProperty("stubserver.keystorePassword", "changeit").toCharArray();
        if (!keystore.isFile()) {
            makeKey(keystore, new String(password));
        }
        SSLContext ssl;
        try (InputStream in = new FileInputStream(keystore)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password);
            ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
        } catch (Exception e) {
            throw new IOException("cannot load " + keystore + ": " + e, e);
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http;
        try {
            http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 50);
        } catch (IOException e) {
            https.stop(0);
            throw e;
        }
        // the state starts fresh, so cloud copies of an earlier run are stale
        deleteTree(new File(dataDir, "cloud"));
        dataDir.mkdirs();
        StubServer s = new StubServer(dataDir, "https://localhost:" + https.getAddress().getPort());
        s.data.seed(s.website, System.currentTimeMillis());
        s.https = https;
        s.http = http;
        s.pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        for (HttpServer server : new HttpServer[] {https, http}) {
            server.createContext("/", s::exchange);
            server.setExecutor(s.pool);
            server.start();
        }
        return s;
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        f.delete();
    }

    private static void makeKey(File keystore, String password) throws IOException {
        File parent = keystore.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        ProcessBuilder pb = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stubserver", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-storetype", "PKCS12", "-storepass", password,
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-keystore", keystore.getPath());
        pb.inheritIO();
        try {
            if (pb.start().waitFor() != 0) {
                throw new IOException("keytool failed for " + keystore);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    public void stop() {
        if (https != null) {
            https.stop(0);
        }
        if (http != null) {
            http.stop(0);
        }
        if (pool != null) {
            pool.shutdownNow();
        }
    }

    /** https://localhost:<port>, as R.string.WEBSITE_URL. */
    public String websiteUrl() {
        return website;
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    /**
     * Test-only hook (never reachable over HTTP): confirms the payment of a pending order, as a
     * payment gateway's confirmation would. Returns false if the order is unknown or already paid.
     */
    public boolean markOrderPaid(long orderId) {
        synchronized (data) {
            return store.markPaid(orderId, System.currentTimeMillis());
        }
    }

    /** Test-only hook: the bodies of the mails "sent" to an address (registration, password reset). */
    public List<String> mailsTo(String email) {
        synchronized (data) {
            List<String> out = new ArrayList<>();
            for (Data.Mail m : data.mails) {
                if (m.to.equalsIgnoreCase(email.trim())) {
                    out.add(m.body);
                }
            }
            return out;
        }
    }

    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 0 ? args[0] : System.getProperty("stubserver.dataDir", "target/stub-server-data"));
        StubServer s = start(dir);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("[stubserver] " + s.website + " and http://localhost:" + s.httpPort()
                + " (data in " + dir.getAbsolutePath() + "); demo account " + Data.DEMO_EMAIL + " / "
                + Data.DEMO_PASSWORD + ", coupon " + Data.COUPON_CODE);
        Thread.currentThread().join();
    }

    // ---- request handling

    /** The signed-in user: session cookie, rememberme cookie, or a rememberme/auth parameter. */
    Data.User user(Req r) {
        Long id = data.sessions.get(r.cookies.getOrDefault(SESSION_COOKIE, ""));
        if (id == null) {
            for (String token : new String[] {r.cookies.get("rememberme"), r.p("rememberme"), r.p("auth")}) {
                Data.Remember rm = token == null ? null : data.remember.get(token);
                if (rm != null) {
                    id = rm.userId;
                    break;
                }
            }
        }
        return id == null ? null : data.users.get(id);
    }

    /** The rememberme token the request carries for this user ("" if none). */
    String remembermeOf(Req r, Data.User u) {
        for (String token : new String[] {r.cookies.get("rememberme"), r.p("rememberme")}) {
            Data.Remember rm = token == null ? null : data.remember.get(token);
            if (rm != null && rm.userId == u.id) {
                return token;
            }
        }
        return "";
    }

    private void exchange(HttpExchange ex) throws IOException {
        Resp resp;
        try {
            Req r = parse(ex);
            Route route = routes.get(r.path);
            if (route == null) {
                resp = notFound("Not found: " + r.path);
            } else if (r.path.startsWith("/convert/")) {
                resp = route.handle(r); // reads no data and may fetch this server's own pages
            } else {
                synchronized (data) {
                    resp = route.handle(r);
                }
            }
            if (verbose) {
                System.out.println("[stubserver] " + r.method + " " + r.path + " " + r.params.keySet() + " -> " + resp.status);
            }
        } catch (Exception e) {
            e.printStackTrace();
            resp = text("Server error: " + e);
            resp.status = 500;
        }
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", resp.type);
        h.set("Cache-Control", "no-store");
        if (resp.filename != null) {
            h.set("Content-Disposition", "attachment; filename=\"" + resp.filename + "\"");
        }
        for (String c : resp.cookies) {
            h.add("Set-Cookie", c);
        }
        boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
        ex.sendResponseHeaders(resp.status, head ? -1 : resp.body.length == 0 ? -1 : resp.body.length);
        if (!head && resp.body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(resp.body);
            }
        }
        ex.close();
    }

    private static Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.now = System.currentTimeMillis();
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().getPath();
        r.remote = ex.getRemoteAddress().getAddress().getHostAddress();
        r.host = URI.create("http://" + ex.getRequestHeaders().getFirst("Host")).getHost();
        form(r.params, ex.getRequestURI().getRawQuery());
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        if (cookie != null) {
            // plain "a=1; b=2" or the RFC 2965 form "$Version="1", a="1";$Path="/""
            for (String part : cookie.split("[;,]")) {
                int eq = part.indexOf('=');
                String name = eq > 0 ? part.substring(0, eq).trim() : "";
                if (!name.isEmpty() && !name.startsWith("$")) {
                    r.cookies.put(name, part.substring(eq + 1).trim().replace("\"", ""));
                }
            }
        }
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
            multipart(r, body, type);
        } else if (body.length > 0) {
            form(r.params, new String(body, StandardCharsets.UTF_8));
        }
        return r;
    }

    private static void form(Map<String, String> into, String raw) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static void multipart(Req r, byte[] body, String type) {
        String boundary = null;
        for (String part : type.split(";")) {
            part = part.trim();
            if (part.toLowerCase().startsWith("boundary=")) {
                boundary = part.substring(9).replace("\"", "");
            }
        }
        if (boundary == null) {
            return;
        }
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF after the delimiter
            int next = indexOf(body, delim, start);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0 || headerEnd > next) {
                break;
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int contentEnd = next - 2; // CRLF before the next delimiter
            byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, contentEnd));
            String name = headerValue(headers, "name");
            String filename = headerValue(headers, "filename");
            if (name != null) {
                if (filename != null) {
                    Upload u = new Upload();
                    u.filename = filename;
                    u.data = content;
                    r.files.put(name, u);
                    r.params.put(name, filename);
                } else {
                    r.params.put(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String headerValue(String headers, String key) {
        for (String line : headers.split("\r\n")) {
            if (!line.toLowerCase().startsWith("content-disposition")) {
                continue;
            }
            for (String part : line.split(";")) {
                part = part.trim();
                if (part.startsWith(key + "=")) {
                    String v = part.substring(key.length() + 1);
                    return v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2 ? v.substring(1, v.length() - 1) : v;
                }
            }
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
