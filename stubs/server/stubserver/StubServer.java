// Stand-in for the app's remote services: one small HTTP server (JDK com.sun.net.httpserver) that
// answers the product-information service under /pisa (see PisaService) and serves the catalogue's
// images under /images/ (the image host, which stubs/hosts resolves to this machine), media
// files under /media/, the match services and error reports (see MatchService), text match under
// /match/text (TextMatchService), the remote config
// under /config/ (config/androidConfig.xml), and it keeps what the metrics endpoint (/metrics,
// form field DATA) and private image deletion (/setting/deleteImages, multipart field DeviceId)
// receive. Everything comes from stubs/pisa/ (catalogue.json, images/, media/, config/).
// Start in-process with StubServer.start(0), or alone with main (see README.md).
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {

    /** The host the app accepts for images (ImageUtil's IMAGE_SERVER); stubs/hosts maps it here. */
    public static final String IMAGE_HOST = "ecx.images-amazon.com";

    /** Thrown by a route to answer 404. */
    public static class NotFound extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public NotFound(String a_message) {
            super(a_message);
        }
    }

    /** A route that answers a GET with JSON built from the decoded query. */
    public interface JsonRoute {
        JsonElement answer(Map<String, String> a_query);
    }

    private final HttpServer m_server;
    private final ExecutorService m_executor;
    private final File m_dataDir;
    private final Catalogue m_catalogue;
    /** Exact paths first, then path prefixes (ending in '/'). */
    private final Map<String, HttpHandler> m_routes = new LinkedHashMap<String, HttpHandler>();
    private final Gson m_gson = new Gson();
    /** Metrics batches (the DATA field) and device ids whose images were deleted, as received. */
    private final List<String> m_metrics = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> m_deletedImageDevices = Collections.synchronizedList(new ArrayList<String>());
    private final MatchService m_matchService;

    private StubServer(int a_port, File a_dataDir) throws IOException {
        m_dataDir = a_dataDir;
        m_catalogue = Catalogue.load(new File(a_dataDir, "catalogue.json"));
        m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), a_port), 0);
        m_executor = Executors.newFixedThreadPool(4);
        m_server.setExecutor(m_executor);
        m_server.createContext("/", this::dispatch);

        new PisaService(this).register();
        m_matchService = new MatchService(this, new File(a_dataDir, "images"));
        m_matchService.register();
        new TextMatchService(this).register();
        handle("/images/", files("images"));
        handle("/media/", files("media"));
        handle("/config/", files("config"));
        handle("/metrics", this::receiveMetrics);
        handle("/setting/deleteImages", this::deleteImages);
    }

    public static StubServer start(int a_port) throws IOException {
        StubServer server = new StubServer(a_port, dataDir());
        server.m_server.start();
        return server;
    }

    public int port() {
        return m_server.getAddress().getPort();
    }

    public void stop() {
        m_server.stop(0);
        m_executor.shutdownNow();
    }

    public Catalogue catalogue() {
        return m_catalogue;
    }

    /** Image and logo match, logo images and error reports. */
    public MatchService matchService() {
        return m_matchService;
    }

    /** Base URL for the app's settings, e.g. PISAManager.setFrontendURL(server.baseUrl()). */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** URL of a catalogue image on the image host, as the app's ImageUtil accepts it. */
    public String imageUrl(String a_file) {
        return "http://" + IMAGE_HOST + ":" + port() + "/images/I/" + a_file;
    }

    public String mediaUrl(String a_file) {
        return baseUrl() + "/media/" + a_file;
    }

    /** Metrics batches received so far, oldest first. */
    public List<String> metrics() {
        return new ArrayList<String>(m_metrics);
    }

    /** Device ids whose private images were deleted, in order. */
    public List<String> deletedImageDevices() {
        return new ArrayList<String>(m_deletedImageDevices);
    }

    /** Adds a route: an exact path, or a prefix when the path ends in '/'. */
    public void handle(String a_path, HttpHandler a_handler) {
        m_routes.put(a_path, a_handler);
    }

    public void handleJson(String a_path, JsonRoute a_route) {
        handle(a_path, exchange -> {
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            JsonElement answer = a_route.answer(query);
            send(exchange, 200, "application/json; charset=UTF-8", m_gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
        });
    }

    /**
     * The app sends its query mostly unencoded (raw ids, a leading '&' on /browse): split on '&',
     * then decode %XX escapes that are well formed and keep anything else as it is.
     */
    static Map<String, String> parseQuery(String a_rawQuery) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        if (a_rawQuery != null) {
            for (String pair : a_rawQuery.split("&")) {
                if (!pair.isEmpty()) {
                    int eq = pair.indexOf('=');
                    result.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
        }
        return result;
    }

    private static String decode(String a_text) {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        for (int i = 0; i < a_text.length(); i++) {
            char c = a_text.charAt(i);
            if (c == '%' && i + 2 < a_text.length() && isHex(a_text.charAt(i + 1)) && isHex(a_text.charAt(i + 2))) {
                bytes.write(Integer.parseInt(a_text.substring(i + 1, i + 3), 16));
                i += 2;
            } else if (c == '+') {
                bytes.write(' ');
            } else {
                byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                bytes.write(b, 0, b.length);
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static boolean isHex(char a_c) {
        return Character.digit(a_c, 16) >= 0;
    }

    private void dispatch(HttpExchange a_exchange) throws IOException {
        String path = a_exchange.getRequestURI().getPath();
        try {
            HttpHandler handler = m_routes.get(path);
            if (handler == null) {
                for (Map.Entry<String, HttpHandler> route : m_routes.entrySet()) {
                    if (route.getKey().endsWith("/") && path.startsWith(route.getKey())) {
                        handler = route.getValue();
                        break;
                    }
                }
            }
            if (handler == null) {
                throw new NotFound("No such path: " + path);
            }
            handler.handle(a_exchange);
        } catch (NotFound e) {
            sendText(a_exchange, 404, e.getMessage());
        } catch (RuntimeException e) {
            sendText(a_exchange, 500, e.toString());
        } finally {
            a_exchange.close();
        }
    }

    /** A metrics POST: an url-encoded form whose DATA field holds the JSON batch. */
    private void receiveMetrics(HttpExchange a_exchange) throws IOException {
        String body = new String(a_exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String data = parseQuery(body).get("DATA");
        if (data == null) {
            sendText(a_exchange, 400, "No DATA field");
            return;
        }
        m_metrics.add(data);
        sendText(a_exchange, 200, "OK");
    }

    /**
     * Deletes the private images of the multipart field DeviceId. Nothing here keeps images, so
     * the deletion is only recorded; no device id is a failure.
     */
    private void deleteImages(HttpExchange a_exchange) throws IOException {
        byte[] deviceId = MatchService.multipart(a_exchange).get("DeviceId");
        boolean deleted = deviceId != null && deviceId.length > 0;
        if (deleted) {
            m_deletedImageDevices.add(new String(deviceId, StandardCharsets.UTF_8));
        }
        send(a_exchange, 200, "application/json; charset=UTF-8",
                ("{\"status\":\"" + (deleted ? "SUCCESS" : "FAILURE") + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    private void sendText(HttpExchange a_exchange, int a_status, String a_text) throws IOException {
        send(a_exchange, a_status, "text/plain; charset=UTF-8", a_text.getBytes(StandardCharsets.UTF_8));
    }

    /** Sends a whole answer; no cache headers, so the app's request cache keeps nothing. */
    public static void send(HttpExchange a_exchange, int a_status, String a_type, byte[] a_body) throws IOException {
        a_exchange.getResponseHeaders().set("Content-Type", a_type);
        a_exchange.getResponseHeaders().set("Cache-Control", "no-store");
        a_exchange.sendResponseHeaders(a_status, a_body.length == 0 ? -1 : a_body.length);
        if (a_body.length > 0) {
            try (OutputStream out = a_exchange.getResponseBody()) {
                out.write(a_body);
            }
        }
    }

    /**
     * Serves files of a data subdirectory by their last path segment. Size tags the app's image
     * loader adds ("name._SL100_.jpg") are dropped to find the file.
     */
    private HttpHandler files(String a_subdir) {
        return exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The size tag only finds the file here, so any tag (for example "name._SL100_.jpg")
            // gets the same stored "name.jpg" unscaled, where the real image host would answer
            // with an image scaled to the size the tag asks for.
            String name = path.substring(path.lastIndexOf('/') + 1).replaceFirst("\\._.+_(\\.\\w+)$", "$1");
            File file = new File(new File(m_dataDir, a_subdir), name);
            if (name.isEmpty() || !file.isFile()) {
                throw new NotFound("No such file: " + path);
            }
            String type = name.endsWith(".jpg") ? "image/jpeg" : name.endsWith(".wav") ? "audio/x-wav"
                    : name.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
            send(exchange, 200, type, Files.readAllBytes(file.toPath()));
        };
    }

    /**
     * stubs/pisa of the project: from the system property stub.data, else from the working
     * directory, else from where these classes were compiled to (target/test-classes).
     */
    static File dataDir() {
        String property = System.getProperty("stub.data");
        if (property != null) {
            return new File(property);
        }
        File fromCwd = new File("stubs/pisa");
        if (fromCwd.isDirectory()) {
            return fromCwd;
        }
        try {
            File classes = new File(StubServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return new File(classes, "../../stubs/pisa");
        } catch (URISyntaxException e) {
            return fromCwd;
        }
    }

    /** Runs alone: java ... stubserver.StubServer [port], until killed. */
    public static void main(String[] a_args) throws IOException {
        int port = a_args.length > 0 ? Integer.parseInt(a_args[0]) : 8080;
        StubServer server = start(port);
        System.out.println("Stub server on " + server.baseUrl() + " (pisa under /pisa, images at "
                + server.imageUrl("") + ")");
    }
}
