// Stand-in for the match services the engine and the error reporting talk to: /match/image takes
// the engine's match request (a frame as PNG, format in stubs/engine FlowStateEngine's top comment)
// and answers the catalogue covers ("imagematch") and brand logos ("logo") that look like the frame
// by a small image hash; /logo/image serves a brand's logo to LogoImageDownloadThread; /errorreport
// takes ErrorReporting's multipart report and keeps it.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import stubserver.Catalogue.Brand;
import stubserver.Catalogue.Item;

public class MatchService {

    /** Frames whose hashes differ in at most this many of 64 bits show the same picture. */
    static final int MAX_DISTANCE = 10;

    private final StubServer m_server;
    private final File m_imageDir;
    /** Hash of each catalogue image, by file name. */
    private final Map<String, Long> m_hashes = new LinkedHashMap<String, Long>();
    private final List<Map<String, String>> m_errorReports = new CopyOnWriteArrayList<Map<String, String>>();
    private final AtomicInteger m_queryCount = new AtomicInteger();

    MatchService(StubServer a_server, File a_imageDir) {
        m_server = a_server;
        m_imageDir = a_imageDir;
    }

    void register() {
        m_server.handle("/match/image", this::match);
        m_server.handle("/logo/image", this::logo);
        m_server.handle("/errorreport", this::errorReport);
    }

    /** The reports received so far, as their form fields (the image as its byte count, "file"). */
    public List<Map<String, String>> errorReports() {
        return m_errorReports;
    }

    /**
     * Difference hash: the picture's luminance averaged on a 9 x 8 grid, one bit per cell that is
     * brighter than its right neighbour. Scale and small noise leave it alone.
     */
    static long hash(BufferedImage a_image) {
        int w = a_image.getWidth(), h = a_image.getHeight();
        long[] sums = new long[72];
        int[] counts = new int[72];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = a_image.getRGB(x, y);
                int luma = (299 * ((rgb >> 16) & 0xff) + 587 * ((rgb >> 8) & 0xff) + 114 * (rgb & 0xff)) / 1000;
                int cell = (y * 8 / h) * 9 + x * 9 / w;
                sums[cell] += luma;
                counts[cell]++;
            }
        }
        long hash = 0L;
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                int a = row * 9 + col;
                if (sums[a] * counts[a + 1] > sums[a + 1] * counts[a]) {
                    hash |= 1L << (row * 8 + col);
                }
            }
        }
        return hash;
    }

    private synchronized long imageHash(String a_file) throws IOException {
        Long hash = m_hashes.get(a_file);
        if (hash == null) {
            hash = hash(ImageIO.read(new File(m_imageDir, a_file)));
            m_hashes.put(a_file, hash);
        }
        return hash;
    }

    /** Catalogue images within MAX_DISTANCE of the frame, nearest first. */
    private List<String> closest(long a_frame, List<String> a_files) throws IOException {
        List<long[]> found = new ArrayList<long[]>();
        for (int i = 0; i < a_files.size(); i++) {
            int distance = Long.bitCount(imageHash(a_files.get(i)) ^ a_frame);
            if (distance <= MAX_DISTANCE) {
                found.add(new long[] { distance, i });
            }
        }
        Collections.sort(found, (a, b) -> Long.compare(a[0], b[0]));
        List<String> files = new ArrayList<String>();
        for (long[] f : found) {
            files.add(a_files.get((int) f[1]));
        }
        return files;
    }

    private void match(HttpExchange a_exchange) throws IOException {
        Map<String, byte[]> form = multipart(a_exchange);
        byte[] png = form.get("file");
        BufferedImage frame = png == null ? null : ImageIO.read(new ByteArrayInputStream(png));
        JsonObject answer = new JsonObject();
        if (frame == null) {
            answer.addProperty("status", "FAILURE");
            answer.addProperty("message", "no image");
            sendJson(a_exchange, answer);
            return;
        }
        long hash = hash(frame);
        String modules = form.containsKey("modules") ? new String(form.get("modules"), StandardCharsets.UTF_8) : "";
        JsonArray results = new JsonArray();
        if (modules.contains("imagematch")) {
            List<String> covers = new ArrayList<String>();
            Map<String, String> asinOfCover = new LinkedHashMap<String, String>();
            for (Item item : m_server.catalogue().products) {
                for (String image : item.images) {
                    covers.add(image);
                    asinOfCover.put(image, item.asin);
                }
            }
            List<String> asins = new ArrayList<String>();
            for (String cover : closest(hash, covers)) {
                if (!asins.contains(asinOfCover.get(cover))) {
                    asins.add(asinOfCover.get(cover));
                }
            }
            if (!asins.isEmpty()) {
                JsonObject result = new JsonObject();
                result.addProperty("type", "ASIN");
                result.addProperty("id", asins.get(0));
                JsonArray alternatives = new JsonArray();
                for (String asin : asins.subList(1, asins.size())) {
                    alternatives.add(asin);
                }
                result.add("alternatives", alternatives);
                results.add(result);
            }
        }
        if (modules.contains("logo")) {
            List<String> logos = new ArrayList<String>();
            for (Brand brand : m_server.catalogue().brands) {
                logos.add(brand.logo);
            }
            List<String> found = closest(hash, logos);
            if (!found.isEmpty()) {
                Brand brand = m_server.catalogue().brands.get(logos.indexOf(found.get(0)));
                JsonObject result = new JsonObject();
                result.addProperty("type", "LOGO");
                result.addProperty("brandDisplayName", brand.name);
                result.addProperty("brandFilterName", brand.filter);
                result.addProperty("imageName", brand.logo);
                result.addProperty("directoryName", brand.directory);
                results.add(result);
            }
        }
        answer.addProperty("status", "SUCCESS");
        answer.addProperty("queryId", "match-" + m_queryCount.incrementAndGet());
        answer.add("results", results);
        sendJson(a_exchange, answer);
    }

    /** The logo named by p_txt_2 in the directory p_txt_1, as JPEG. */
    private void logo(HttpExchange a_exchange) throws IOException {
        String body = new String(a_exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = StubServer.parseQuery(body);
        for (Brand brand : m_server.catalogue().brands) {
            if (brand.directory.equals(form.get("p_txt_1")) && brand.logo.equals(form.get("p_txt_2"))) {
                StubServer.send(a_exchange, 200, "image/jpeg", Files.readAllBytes(new File(m_imageDir, brand.logo).toPath()));
                return;
            }
        }
        throw new StubServer.NotFound("No such logo: " + form.get("p_txt_1") + "/" + form.get("p_txt_2"));
    }

    private void errorReport(HttpExchange a_exchange) throws IOException {
        Map<String, byte[]> form = multipart(a_exchange);
        JsonObject answer = new JsonObject();
        byte[] image = form.get("file");
        if (image == null || image.length == 0) {
            answer.addProperty("status", "FAILURE");
            answer.addProperty("code", "400");
            answer.addProperty("message", "no image");
        } else {
            Map<String, String> report = new LinkedHashMap<String, String>();
            for (Map.Entry<String, byte[]> field : form.entrySet()) {
                report.put(field.getKey(), field.getKey().equals("file") ? Integer.toString(image.length)
                        : new String(field.getValue(), StandardCharsets.UTF_8));
            }
            m_errorReports.add(report);
            answer.addProperty("status", "SUCCESS");
        }
        sendJson(a_exchange, answer);
    }

    static void sendJson(HttpExchange a_exchange, JsonObject a_answer) throws IOException {
        StubServer.send(a_exchange, 200, "application/json; charset=UTF-8", a_answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The parts of a multipart/form-data body by name. */
    static Map<String, byte[]> multipart(HttpExchange a_exchange) throws IOException {
        Map<String, byte[]> parts = new LinkedHashMap<String, byte[]>();
        String type = a_exchange.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) {
            return parts;
        }
        String boundary = "--" + type.substring(b + "boundary=".length()).replace("\"", "").trim();
        // ISO-8859-1 keeps one char per byte, so the file bytes survive the string split.
        String body = new String(a_exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (headerEnd < 0 || name < 0 || name > headerEnd) {
                continue;
            }
            String key = part.substring(name + 6, part.indexOf('"', name + 6));
            String content = part.substring(headerEnd + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            parts.put(key, content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }
}
