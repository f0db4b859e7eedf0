/*
 * Stand-in for the servers that the app talks to: the dynapp data server (data manifest and files,
 * contents, layout, statistics, data objects), and, in GuideApi, the guide server's REST API
 * (/guides/<guideId>/categories, products, statistics), the product images (/images/...) and the
 * weather feed (/weather/forecast.xml). A small HTTP server on 127.0.0.1 that computes its answers
 * from the files in its data folder (stubs/data). Its port, group, app and users are read from the
 * app's own src/main/assets/dynapp.properties.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Routes each request by path: paths under the base path's rest/groups/<group>/apps/<app> prefix
 * go to handleDynapp, other paths that GuideApi serves go to it, and anything else gets 404; a
 * RuntimeException becomes a 500 carrying its text, and the exchange is closed either way. Dynapp
 * requests need a matching Basic Authorization header, built from the backend user for
 * /data-objects/ and from the plain user otherwise. Files go out with a quoted MD5 ETag, or 304
 * when If-None-Match repeats it, and /data/ lists each file's unquoted MD5. Posted statistics are
 * kept in a synchronized list that statistics() copies.
 */
public final class LocalServer {

    public static final File SETTINGS = new File("src/main/assets/dynapp.properties");

    private final File data;
    private final Properties settings;
    private final HttpServer http;
    private final GuideApi guide;
    private final List<String> statistics = Collections.synchronizedList(new ArrayList<String>());

    private LocalServer(File data, Properties settings) throws IOException {
        this.data = data;
        this.settings = settings;
        URI base = URI.create(settings.getProperty("dynapp.baseurl"));
        guide = new GuideApi(data, base.getScheme() + "://" + base.getRawAuthority());
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", base.getPort()), 0);
        http.createContext("/", exchange -> {
            try {
                handle(exchange, base.getPath());
            } catch (RuntimeException e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        http.start();
    }

    /** Starts a server on the port of dynapp.properties, serving from the given data folder. */
    public static LocalServer start(File data) throws IOException {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(SETTINGS)) {
            settings.load(in);
        }
        return new LocalServer(data, settings);
    }

    public static void main(String[] args) throws IOException {
        LocalServer server = start(new File(args.length > 0 ? args[0] : "stubs/data"));
        System.out.println("Local server on " + server.http.getAddress() + " serving " + server.data);
    }

    public void stop() {
        http.stop(0);
    }

    /** The statistics reports that were posted, oldest first. */
    public List<String> statistics() {
        return new ArrayList<String>(statistics);
    }

    /** The offline statistics (JSON arrays) that were posted to the guide API, oldest first. */
    public List<String> offlineStatistics() {
        return guide.statistics();
    }

    private void handle(HttpExchange exchange, String basePath) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String app = basePath + "/rest/groups/" + settings.getProperty("dynapp.group") + "/apps/" + settings.getProperty("dynapp.app");
        if (path.equals(app) || path.startsWith(app + "/")) {
            handleDynapp(exchange, path.substring(app.length()));
        } else if (guide.serves(path)) {
            guide.handle(exchange, path);
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private void handleDynapp(HttpExchange exchange, String path) throws IOException {
        File dynapp = new File(data, "dynapp");
        if (path.startsWith("/data-objects/")) {
            if (!authorized(exchange, "dynapp.backenduser", "dynapp.backendpassword")) {
                send(exchange, 401, "text/plain", new byte[0]);
            } else {
                sendFile(exchange, new File(dynapp, "objects/" + decode(path.substring(14)) + ".json"), "application/json");
            }
        } else if (!authorized(exchange, "dynapp.user", "dynapp.password")) {
            send(exchange, 401, "text/plain", new byte[0]);
        } else if (path.equals("/data/")) {
            send(exchange, 200, "application/json", manifest(new File(dynapp, "data")).getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/data/")) {
            sendFile(exchange, new File(dynapp, "data/" + decode(path.substring(6))), null);
        } else if (path.equals("/contents")) {
            sendFile(exchange, new File(dynapp, "contents.json"), "application/json");
        } else if (path.equals("")) {
            sendFile(exchange, new File(dynapp, "layout.json"), "application/json");
        } else if (path.equals("/statistics") && "POST".equals(exchange.getRequestMethod())) {
            String report = new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8);
            statistics.add(report);
            System.out.println("statistics: " + report);
            send(exchange, 204, null, null);
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private boolean authorized(HttpExchange exchange, String user, String password) {
        String expected = "Basic " + Base64.getEncoder().encodeToString(
            (settings.getProperty(user) + ":" + settings.getProperty(password)).getBytes(StandardCharsets.UTF_8));
        return expected.equals(exchange.getRequestHeaders().getFirst("Authorization"));
    }

    /** {"name":{"etag":"md5"},...} for every file in the folder. */
    private static String manifest(File folder) throws IOException {
        TreeMap<String, String> etags = new TreeMap<String, String>();
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    etags.put(file.getName(), md5(Files.readAllBytes(file.toPath())));
                }
            }
        }
        StringBuilder json = new StringBuilder("{");
        for (String name : etags.keySet()) {
            json.append(json.length() > 1 ? "," : "").append('"').append(name.replace("\"", "\\\""))
                .append("\":{\"etag\":\"").append(etags.get(name)).append("\"}");
        }
        return json.append('}').toString();
    }

    /** Sends a file with its ETag, or 304 when If-None-Match names that ETag. */
    static void sendFile(HttpExchange exchange, File file, String type) throws IOException {
        if (!file.isFile()) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        sendTagged(exchange, Files.readAllBytes(file.toPath()), type);
    }

    /** Sends a body with its ETag, or 304 when If-None-Match names that ETag. */
    static void sendTagged(HttpExchange exchange, byte[] body, String type) throws IOException {
        String etag = "\"" + md5(body) + "\"";
        exchange.getResponseHeaders().set("ETag", etag);
        if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            send(exchange, 304, null, null);
        } else {
            send(exchange, 200, type, body);
        }
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String decode(String part) {
        return URLDecoder.decode(part, StandardCharsets.UTF_8);
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
