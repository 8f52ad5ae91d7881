package com.obdera.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Replacement for the publisher's servers: one small HTTP server on 127.0.0.1 that answers the paths
 * the app calls, from the data files under stubs/data and its own state. The app keeps its own URLs and
 * host names; runs and tests reach this server through the JVM's http.proxyHost/http.proxyPort, which
 * {@link #start()} sets. Each area of the app registers its paths in its own class (see AREAS).
 */
public class StubServer {

    /** A request as the handlers see it: path, query and form parameters together, headers, body. */
    public static class Req {
        public String method, host, path;
        public final Map<String, String> params = new LinkedHashMap<>();
        public Map<String, java.util.List<String>> headers;
        public byte[] body;

        public String p(String name) {
            return params.get(name);
        }

        public String p(String name, String def) {
            String v = params.get(name);
            return v == null || v.isEmpty() ? def : v;
        }
    }

    /** An answer: status, content type, bytes, and extra headers. */
    public static class Res {
        public int status = 200;
        public String type = "text/plain; charset=utf-8";
        public byte[] body = new byte[0];
        public final Map<String, String> headers = new LinkedHashMap<>();

        public static Res text(String type, String s) {
            Res r = new Res();
            r.type = type + "; charset=utf-8";
            r.body = s.getBytes(StandardCharsets.UTF_8);
            return r;
        }

        public static Res xml(String s) {
            return text("text/xml", s);
        }

        public static Res json(String s) {
            return text("application/json", s);
        }
    }

    public interface Handler {
        Res handle(Req req) throws Exception;
    }

    /** The classes that register each area's paths: each has a static register(StubServer). */
    private static final String[] AREAS = {
            "com.obdera.stub.AppEndpoints",
            "com.obdera.stub.ExamFaqEndpoints",
            "com.obdera.stub.ShopEndpoints",
            "com.obdera.stub.ShelfEndpoints",
            "com.obdera.stub.FrameEndpoints",
            "com.obdera.stub.ScanEndpoints",
            "com.obdera.stub.StatsEndpoints",
            "com.obdera.stub.ReadEndpoints",
    };

    public static final File DATA = findData();

    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    /** Server state shared by the areas (registered users and the like), keyed by the area's own names. */
    public final Map<String, Object> state = new ConcurrentHashMap<>();
    private HttpServer server;

    private static StubServer running;

    private static File findData() {
        for (File d = new File("").getAbsoluteFile(); d != null; d = d.getParentFile()) {
            File f = new File(d, "stubs/data");
            if (f.isDirectory()) return f;
        }
        return new File("stubs/data");
    }

    /** Starts the server once per JVM and points the JVM's HTTP proxy at it. */
    public static synchronized StubServer start() throws IOException {
        if (running == null) {
            StubServer s = new StubServer();
            for (String area : AREAS) {
                try {
                    Class.forName(area).getMethod("register", StubServer.class).invoke(null, s);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot register " + area, e);
                }
            }
            s.listen(0);
            running = s;
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(running.port()));
        return running;
    }

    public void on(String path, Handler h) {
        routes.put(path, h);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** A data file under stubs/data as text. */
    public static String data(String name) throws IOException {
        return new String(Files.readAllBytes(new File(DATA, name).toPath()), StandardCharsets.UTF_8);
    }

    private void listen(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    private void serve(HttpExchange ex) throws IOException {
        Res res;
        try {
            Req req = new Req();
            req.method = ex.getRequestMethod();
            req.host = ex.getRequestHeaders().getFirst("Host");
            req.path = ex.getRequestURI().getPath();
            req.headers = ex.getRequestHeaders();
            parse(ex.getRequestURI().getRawQuery(), req.params);
            req.body = readAll(ex.getRequestBody());
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            if (req.body.length > 0 && (ct == null || ct.contains("form-urlencoded"))) {
                parse(new String(req.body, StandardCharsets.UTF_8), req.params);
            }
            Handler h = routes.get(req.path);
            if (h == null) {
                res = Res.text("text/plain", "no such path: " + req.path);
                res.status = 404;
            } else {
                res = h.handle(req);
            }
        } catch (Exception e) {
            res = Res.text("text/plain", "error: " + e);
            res.status = 500;
        }
        ex.getResponseHeaders().set("Content-Type", res.type);
        for (Map.Entry<String, String> e : res.headers.entrySet()) {
            ex.getResponseHeaders().set(e.getKey(), e.getValue());
        }
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(res.status, head ? -1 : res.body.length == 0 ? -1 : res.body.length);
        if (!head && res.body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(res.body);
            }
        }
        ex.close();
    }

    private static void parse(String query, Map<String, String> into) throws IOException {
        if (query == null || query.isEmpty()) return;
        for (String pair : query.split("&")) {
            int i = pair.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8");
            String v = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8");
            into.put(k, v);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Runs the server alone until it is stopped: java com.obdera.stub.StubServer */
    public static void main(String[] args) throws Exception {
        StubServer s = start();
        System.out.println("stub server on 127.0.0.1:" + s.port());
        Thread.currentThread().join();
    }
}
