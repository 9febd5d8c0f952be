/*
 * Stand-in for the web servers the app calls (wttr.in weather, music.163.com lyrics, autonavi map
 * tiles, cover image URLs), which this machine cannot reach. One local HTTP server on 127.0.0.1;
 * inside the JVM a URLStreamHandlerFactory sends every http(s) URL for another host to it, as
 * /<host><path>?<query>, so the URLs in the app stay as they are. Whoever runs it (a test or the
 * start) says what each host answers with route(); every request is kept in requests().
 */
package web;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public final class WebStandIn {

    /** What one host answers for a path and query, e.g. "/api/song/lyric?id=1". */
    public interface Route { Reply handle(String pathAndQuery) throws IOException; }

    public static final class Reply {
        final int code; final String type; final byte[] body;
        public Reply(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }
        public static Reply text(String s) { return new Reply(200, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8)); }
        public static Reply json(String s) { return new Reply(200, "application/json; charset=utf-8", s.getBytes(StandardCharsets.UTF_8)); }
        public static Reply bytes(String type, byte[] b) { return new Reply(200, type, b); }
    }

    // Robolectric loads this class once per sandbox, but the server and the URL factory are one per
    // JVM: what they share is kept in JDK types under a system property.
    private static final Map<String, Object> SHARED = shared();
    @SuppressWarnings("unchecked")
    private static final Map<String, Function<String, Object[]>> ROUTES =
            (Map<String, Function<String, Object[]>>) SHARED.computeIfAbsent("routes", k -> new ConcurrentHashMap<>());
    @SuppressWarnings("unchecked")
    private static final List<String> REQUESTS =
            (List<String>) SHARED.computeIfAbsent("requests", k -> new CopyOnWriteArrayList<>());

    private WebStandIn() {}

    /** Starts the server and installs the redirect once per JVM. */
    public static void start() throws IOException {
        synchronized (SHARED) {
            if (SHARED.containsKey("base")) return;
            serve();
        }
    }

    private static void serve() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String uri = ex.getRequestURI().getRawPath()
                    + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery());
            String host = uri.substring(1, uri.indexOf('/', 1) < 0 ? uri.length() : uri.indexOf('/', 1));
            String rest = uri.substring(1 + host.length());
            REQUESTS.add(host + rest);
            Function<String, Object[]> r = route(host);
            Object[] reply;
            try { reply = r == null ? null : r.apply(rest.isEmpty() ? "/" : rest); }
            catch (UncheckedIOException x) { reply = null; }
            if (reply == null) reply = new Object[]{404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8)};
            byte[] body = (byte[]) reply[2];
            ex.getResponseHeaders().add("Content-Type", (String) reply[1]);
            ex.sendResponseHeaders((Integer) reply[0], body.length == 0 ? -1 : body.length);
            try (OutputStream o = ex.getResponseBody()) { o.write(body); }
        });
        server.start();
        // Made before the factory is installed, so URLs built on it keep the JDK's own http handler.
        URL base = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/");
        URLStreamHandler redirect = new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL u) throws IOException {
                String file = u.getFile().isEmpty() ? "/" : u.getFile();
                return new URL(base, "/" + u.getHost() + legal(file)).openConnection();
            }
        };
        URL.setURLStreamHandlerFactory(p -> "http".equals(p) || "https".equals(p) ? redirect : null);
        SHARED.put("base", base);
    }

    /** Escapes what a strict URI parser refuses (e.g. '|' or a lone '%'), as a lenient server would take it. */
    private static String legal(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            boolean escape = c == '%' && i + 3 <= s.length() && s.substring(i + 1, i + 3).matches("[0-9A-Fa-f]{2}");
            if (escape || (c < 128 && c > 32 && "\"<>\\^`{|}%".indexOf(c) < 0)) { b.append(c); continue; }
            for (byte x : String.valueOf(c).getBytes(StandardCharsets.UTF_8)) b.append(String.format("%%%02X", x & 0xff));
        }
        return b.toString();
    }

    /** host is a name ("wttr.in") or a suffix starting with a dot (".autonavi.com"). */
    public static void route(String host, Route r) {
        ROUTES.put(host, q -> {
            try {
                Reply rep = r.handle(q);
                return rep == null ? null : new Object[]{rep.code, rep.type, rep.body};
            } catch (IOException x) { throw new UncheckedIOException(x); }
        });
    }

    public static List<String> requests() { return REQUESTS; }

    /** Forgets all routes and requests. */
    public static void reset() { ROUTES.clear(); REQUESTS.clear(); }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> shared() {
        return (Map<String, Object>) System.getProperties().computeIfAbsent("web.WebStandIn", k -> new ConcurrentHashMap<>());
    }

    private static Function<String, Object[]> route(String host) {
        Function<String, Object[]> r = ROUTES.get(host);
        if (r != null) return r;
        for (Map.Entry<String, Function<String, Object[]>> e : ROUTES.entrySet())
            if (e.getKey().startsWith(".") && host.endsWith(e.getKey())) return e.getValue();
        return null;
    }
}
