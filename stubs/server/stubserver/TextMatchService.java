// Stand-in for the text match server (/match/text): the posted frame goes to Debian's tesseract-ocr
// and what it reads is tagged: phone numbers, URLs, e-mail addresses, the catalogue's brands and
// model numbers (details "model"), other model-like tokens and other words. A frame of three lines
// or more is also a text canvas: its phones, URLs and e-mails become canvas elements, and when it
// reads as a business card (a name line and a phone or e-mail) the contact fields are filled.
// Answer format: see the engine stand-in's top comment (stubs/engine FlowStateEngine).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextMatchService {

    static final Pattern EMAIL = Pattern.compile("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
    static final Pattern URL = Pattern.compile("(https?://)?(www\\.)?[a-z0-9-]+(\\.[a-z0-9-]+)*\\.(com|org|net|example|io|de|uk)(/\\S*)?",
            Pattern.CASE_INSENSITIVE);
    static final Pattern PHONE = Pattern.compile("\\+?\\(?\\d[\\d ().-]{5,}\\d");
    static final Pattern MODEL_LIKE = Pattern.compile("(?=.*\\d)(?=.*[A-Za-z])[A-Za-z0-9]+(-[A-Za-z0-9]+)+|[A-Z]{2,}\\d{2,}[A-Z0-9]*");
    static final Pattern WORD = Pattern.compile("[A-Za-z][A-Za-z'-]{2,}");
    static final Pattern NAME = Pattern.compile("[A-Z][a-z]+( [A-Z][a-z]+){1,2}");
    static final Pattern TITLE = Pattern.compile(".*\\b(Manager|Director|Engineer|Officer|President|Designer|Sales|Developer|Consultant|Head)\\b.*");
    static final Pattern STREET = Pattern.compile("\\d+ [A-Za-z].*");
    private static final long OCR_TIMEOUT_S = 20;

    /** A line as tesseract read it, with its box in frame pixels. */
    static class Line {
        String text;
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right, bottom;
    }

    private final StubServer m_server;

    public TextMatchService(StubServer a_server) {
        m_server = a_server;
    }

    public void register() {
        m_server.handle("/match/text", this::match);
    }

    private void match(HttpExchange a_exchange) throws IOException {
        byte[] png = MatchService.multipart(a_exchange).get("file");
        if (png == null) {
            StubServer.send(a_exchange, 400, "text/plain", "no file part".getBytes(StandardCharsets.UTF_8));
            return;
        }
        MatchService.sendJson(a_exchange, tag(ocr(png), m_server.catalogue()));
    }

    /** tesseract's words (TSV), joined into lines. */
    static List<Line> ocr(byte[] a_png) throws IOException {
        File image = File.createTempFile("frame", ".png");
        try {
            Files.write(image.toPath(), a_png);
            Process p = new ProcessBuilder("tesseract", image.getPath(), "stdout", "tsv").redirectError(ProcessBuilder.Redirect.DISCARD).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = p.getInputStream()) {
                in.transferTo(out);
            }
            if (!p.waitFor(OCR_TIMEOUT_S, TimeUnit.SECONDS)) {
                p.destroyForcibly();
            }
            List<Line> lines = new ArrayList<Line>();
            String key = null;
            Line line = null;
            for (String row : out.toString(StandardCharsets.UTF_8).split("\n")) {
                String[] f = row.split("\t");
                if (f.length < 12 || !"5".equals(f[0]) || f[11].trim().isEmpty()) {
                    continue;
                }
                String k = f[2] + "/" + f[3] + "/" + f[4];
                if (!k.equals(key)) {
                    key = k;
                    line = new Line();
                    line.text = "";
                    lines.add(line);
                }
                int l = Integer.parseInt(f[6]), t = Integer.parseInt(f[7]);
                line.text = line.text.isEmpty() ? f[11].trim() : line.text + " " + f[11].trim();
                line.left = Math.min(line.left, l);
                line.top = Math.min(line.top, t);
                line.right = Math.max(line.right, l + Integer.parseInt(f[8]));
                line.bottom = Math.max(line.bottom, t + Integer.parseInt(f[9]));
            }
            return lines;
        } catch (InterruptedException e) {
            throw new IOException(e);
        } finally {
            image.delete();
        }
    }

    private static JsonObject result(String a_type, String a_text, Line a_line) {
        JsonObject r = new JsonObject();
        r.addProperty("type", a_type);
        r.addProperty("text", a_text);
        JsonArray box = new JsonArray();
        box.add(a_line.left);
        box.add(a_line.top);
        box.add(a_line.right);
        box.add(a_line.bottom);
        r.add("box", box);
        return r;
    }

    /** The entities of one line, in the order found: e-mails, URLs, phones, then its words. */
    static List<JsonObject> tagLine(Line a_line, Catalogue a_catalogue) {
        List<JsonObject> results = new ArrayList<JsonObject>();
        String rest = a_line.text;
        for (Object[] kind : new Object[][] { { "EMAIL", EMAIL }, { "URL", URL }, { "PHONE", PHONE } }) {
            Matcher m = ((Pattern) kind[1]).matcher(rest);
            StringBuilder left = new StringBuilder();
            while (m.find()) {
                String found = m.group();
                if (kind[0].equals("PHONE") && found.replaceAll("\\D", "").length() < 7) {
                    continue;
                }
                results.add(result((String) kind[0], found.trim(), a_line));
                m.appendReplacement(left, " ");
            }
            m.appendTail(left);
            rest = left.toString();
        }
        for (String token : rest.split("[\\s,;:!?()]+")) {
            token = token.replaceAll("^[^A-Za-z0-9]+|[^A-Za-z0-9]+$", "");
            Catalogue.Item product = byModel(a_catalogue, token);
            if (product != null) {
                JsonObject r = result("RSAS", product.asin, a_line);
                r.addProperty("query", token);
                r.add("asins", new JsonArray());
                results.add(r);
            } else if (MODEL_LIKE.matcher(token).matches()) {
                results.add(result("MODELNUM", token, a_line));
            } else if (isBrand(a_catalogue, token)) {
                results.add(result("BRAND", token, a_line));
            } else if (WORD.matcher(token).matches()) {
                results.add(result("NOUN", token, a_line));
            }
        }
        return results;
    }

    private static Catalogue.Item byModel(Catalogue a_catalogue, String a_token) {
        for (Catalogue.Item item : a_catalogue.products) {
            String model = item.details.get("model");
            if (model != null && model.equalsIgnoreCase(a_token)) {
                return item;
            }
        }
        return null;
    }

    private static boolean isBrand(Catalogue a_catalogue, String a_token) {
        for (Catalogue.Item item : a_catalogue.products) {
            if (item.brand != null && item.brand.equalsIgnoreCase(a_token)) {
                return true;
            }
        }
        return false;
    }

    static JsonObject tag(List<Line> a_lines, Catalogue a_catalogue) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "SUCCESS");
        answer.addProperty("queryId", UUID.randomUUID().toString());
        JsonArray results = new JsonArray();
        JsonArray alnum = new JsonArray();
        JsonArray unparsed = new JsonArray();
        boolean isCanvas = a_lines.size() >= 3;
        JsonArray elements = new JsonArray();
        StringBuilder layout = new StringBuilder();
        for (Line line : a_lines) {
            unparsed.add(line.text);
            layout.append(layout.length() > 0 ? "<br />" : "").append(line.text);
            for (JsonObject r : tagLine(line, a_catalogue)) {
                String type = r.get("type").getAsString();
                boolean entity = type.equals("PHONE") || type.equals("URL") || type.equals("EMAIL");
                if (!entity) {
                    alnum.add(r.has("query") ? r.get("query").getAsString() : r.get("text").getAsString());
                }
                if (entity && isCanvas) {
                    r.addProperty("id", elements.size() + 1);
                    elements.add(r);
                } else {
                    results.add(r);
                }
            }
        }
        answer.add("results", results);
        answer.add("alnum", alnum);
        answer.add("unparsed", unparsed);
        if (isCanvas) {
            JsonObject canvas = new JsonObject();
            canvas.addProperty("layoutText", layout.toString());
            canvas.add("elements", elements);
            JsonObject contact = contact(a_lines, elements);
            if (contact != null) {
                canvas.add("contact", contact);
            }
            answer.add("canvas", canvas);
        }
        return answer;
    }

    /**
     * The contact fields of a frame that reads as a business card (its first line a name, and a
     * phone or e-mail on it); null for any other text.
     */
    static JsonObject contact(List<Line> a_lines, JsonArray a_elements) {
        if (!NAME.matcher(a_lines.get(0).text).matches()) {
            return null;
        }
        JsonObject contact = new JsonObject();
        JsonArray phones = new JsonArray(), emails = new JsonArray(), urls = new JsonArray();
        for (int i = 0; i < a_elements.size(); i++) {
            JsonObject e = a_elements.get(i).getAsJsonObject();
            String type = e.get("type").getAsString();
            (type.equals("PHONE") ? phones : type.equals("EMAIL") ? emails : urls).add(e.get("text").getAsString());
        }
        if (phones.size() == 0 && emails.size() == 0) {
            return null;
        }
        String[] name = a_lines.get(0).text.split(" ");
        contact.addProperty("firstname", name[0]);
        contact.addProperty("lastname", name[name.length - 1]);
        for (Line line : a_lines.subList(1, a_lines.size())) {
            if (EMAIL.matcher(line.text).find() || URL.matcher(line.text).find() || PHONE.matcher(line.text).find()
                    && line.text.replaceAll("\\D", "").length() >= 7) {
                continue;
            }
            if (STREET.matcher(line.text).matches() && !contact.has("street")) {
                contact.addProperty("street", line.text);
            } else if (TITLE.matcher(line.text).matches() && !contact.has("title")) {
                contact.addProperty("title", line.text);
            } else if (!contact.has("company")) {
                contact.addProperty("company", line.text);
            } else if (contact.has("street") && !contact.has("city")) {
                contact.addProperty("city", line.text);
            }
        }
        contact.add("phones", phones);
        contact.add("emails", emails);
        contact.add("urls", urls);
        return contact;
    }
}
