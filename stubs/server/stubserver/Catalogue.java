// Stand-in for the product catalogue behind the remote product-information service (PISA):
// reads stubs/pisa/catalogue.json and answers lookups and keyword searches over it.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Catalogue {

    public static class Category {
        String id;
        String name;
        String parent;
        String groupId;
    }

    public static class Offer {
        String merchantId;
        String merchantName;
        double price;
        double shipping;
        String condition;
        boolean prime;
    }

    public static class Review {
        String author;
        String title;
        String text;
        int rating;
        String date;
    }

    public static class Track {
        String title;
        String duration;
        String file;
    }

    public static class Clip {
        String title;
        String slate;
        int width;
        int height;
        String file;
    }

    public static class Variation {
        String parent;
        Map<String, String> dimensions;
    }

    public static class Item {
        String asin;
        String title;
        String brand;
        String category;
        String binding;
        String byLine;
        List<String> barcodes = new ArrayList<String>();
        double listPrice;
        List<Offer> offers = new ArrayList<Offer>();
        List<String> images = new ArrayList<String>();
        Variation variation;
        List<Review> reviews = new ArrayList<Review>();
        List<Track> audio = new ArrayList<Track>();
        List<Clip> video = new ArrayList<Clip>();
        Map<String, String> details = new LinkedHashMap<String, String>();
        String description;
        List<String> bullets = new ArrayList<String>();
    }

    /** A brand and its logo, an image under images/ (the logo match and download answer it). */
    public static class Brand {
        String name;
        String filter;
        String directory;
        String logo;
    }

    List<Category> categories = new ArrayList<Category>();
    List<Brand> brands = new ArrayList<Brand>();
    List<Item> products = new ArrayList<Item>();
    /** Supplemental-catalogue items, kept as the file gives them (SCProductInfo's keys). */
    List<JsonObject> supplemental = new ArrayList<JsonObject>();

    public static Catalogue load(File a_file) throws IOException {
        try (Reader reader = Files.newBufferedReader(a_file.toPath(), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, Catalogue.class);
        }
    }

    public Item product(String a_asin) {
        for (Item item : products) {
            if (item.asin.equalsIgnoreCase(a_asin)) {
                return item;
            }
        }
        return null;
    }

    public JsonObject supplementalItem(String a_ucsku) {
        for (JsonObject item : supplemental) {
            if (item.get("UCSKU").getAsString().equalsIgnoreCase(a_ucsku)) {
                return item;
            }
        }
        return null;
    }

    public Category category(String a_id) {
        for (Category c : categories) {
            if (c.id.equals(a_id)) {
                return c;
            }
        }
        return null;
    }

    public List<Category> children(String a_parentId) {
        List<Category> result = new ArrayList<Category>();
        for (Category c : categories) {
            if (a_parentId == null ? c.parent == null : a_parentId.equals(c.parent)) {
                result.add(c);
            }
        }
        return result;
    }

    /** True when the item's category is the given one or lies below it. */
    public boolean inCategory(Item a_item, String a_categoryId) {
        for (Category c = category(a_item.category); c != null; c = category(c.parent)) {
            if (c.id.equals(a_categoryId)) {
                return true;
            }
        }
        return false;
    }

    /** The words a keyword search matches against: title, brand, byline, binding and category names. */
    private String searchText(Item a_item) {
        StringBuilder text = new StringBuilder(a_item.title).append(' ').append(a_item.brand)
                .append(' ').append(a_item.binding);
        if (a_item.byLine != null) {
            text.append(' ').append(a_item.byLine);
        }
        for (Category c = category(a_item.category); c != null; c = category(c.parent)) {
            text.append(' ').append(c.name);
        }
        return text.toString().toLowerCase(Locale.US);
    }

    static List<String> words(String a_text) {
        List<String> result = new ArrayList<String>();
        for (String w : a_text.toLowerCase(Locale.US).split("[^\\p{L}\\p{N}]+")) {
            if (!w.isEmpty()) {
                result.add(w);
            }
        }
        return result;
    }

    /**
     * Products whose text holds every keyword (as a word prefix), best title match first. Null or
     * empty keywords match everything (a browse).
     */
    public List<Item> search(String a_keywords) {
        final List<String> keywords = a_keywords == null ? Collections.<String>emptyList() : words(a_keywords);
        List<Item> result = new ArrayList<Item>();
        final Map<Item, Integer> titleHits = new LinkedHashMap<Item, Integer>();
        for (Item item : products) {
            List<String> text = words(searchText(item));
            List<String> title = words(item.title);
            boolean all = true;
            int hits = 0;
            for (String k : keywords) {
                all &= startsAny(text, k);
                hits += startsAny(title, k) ? 1 : 0;
            }
            if (all) {
                result.add(item);
                titleHits.put(item, hits);
            }
        }
        Collections.sort(result, (a, b) -> titleHits.get(b) - titleHits.get(a));
        return result;
    }

    private static boolean startsAny(List<String> a_words, String a_prefix) {
        for (String w : a_words) {
            if (w.startsWith(a_prefix)) {
                return true;
            }
        }
        return false;
    }

    /** Barcodes match when equal after leading zeros are dropped (UPC-A inside EAN-13). */
    static boolean sameBarcode(String a_one, String a_two) {
        return a_one.replaceFirst("^0+", "").equals(a_two.replaceFirst("^0+", ""));
    }

    public List<Item> byBarcode(String a_barcode) {
        List<Item> result = new ArrayList<Item>();
        for (Item item : products) {
            for (String b : item.barcodes) {
                if (sameBarcode(b, a_barcode)) {
                    result.add(item);
                    break;
                }
            }
        }
        return result;
    }

    public List<JsonObject> supplementalByBarcode(String a_barcode) {
        List<JsonObject> result = new ArrayList<JsonObject>();
        for (JsonObject item : supplemental) {
            if (item.has("gtinCode") && sameBarcode(item.get("gtinCode").getAsString(), a_barcode)) {
                result.add(item);
            }
        }
        return result;
    }

    /** Other products in the same variation family. */
    public List<Item> family(Item a_item) {
        List<Item> result = new ArrayList<Item>();
        if (a_item.variation != null) {
            for (Item item : products) {
                if (item.variation != null && item.variation.parent.equals(a_item.variation.parent)) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    /** The best offer: lowest price plus shipping. */
    public static Offer bestOffer(Item a_item) {
        Offer best = null;
        for (Offer o : a_item.offers) {
            if (best == null || o.price + o.shipping < best.price + best.shipping) {
                best = o;
            }
        }
        return best;
    }
}
