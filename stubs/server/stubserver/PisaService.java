// Stand-in for the remote product-information service (PISA) that com.a9.pisa.PISAManager calls:
// the GET endpoints under /pisa, answered from the catalogue by lookup and search. The signed
// query (application, username, authtoken, ts) is accepted as sent and not checked.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.Catalogue.Category;
import stubserver.Catalogue.Item;
import stubserver.Catalogue.Offer;
import stubserver.Catalogue.Review;

public class PisaService {

    private static final String SUPPLEMENTAL = "supplementalcatalog";
    private static final int MAX_SUGGESTIONS = 10;
    private static final int MAX_RELATED = 5;

    private final StubServer m_server;
    private final Catalogue m_catalogue;
    private final AtomicInteger m_queryCount = new AtomicInteger();

    PisaService(StubServer a_server) {
        m_server = a_server;
        m_catalogue = a_server.catalogue();
    }

    void register() {
        m_server.handleJson("/pisa/search", this::search);
        m_server.handleJson("/pisa/browse", this::search);
        m_server.handleJson("/pisa/search/refinement", this::smartRefinements);
        m_server.handleJson("/pisa/search/barcode", this::barcode);
        m_server.handleJson("/pisa/suggestion", this::suggestions);
        m_server.handleJson("/pisa/product", this::product);
        m_server.handleJson("/pisa/product/media", this::media);
        m_server.handleJson("/pisa/product/images", this::images);
        m_server.handleJson("/pisa/reviews", this::reviews);
        m_server.handleJson("/pisa/variation", this::variation);
    }

    // ---------------------------------------------------------------- search

    private JsonElement search(Map<String, String> a_query) {
        if ("true".equals(a_query.get("isModifiedKeywordEnabled"))) {
            return modifiedSearch(a_query.get("keywords"));
        }
        List<Item> found = m_catalogue.search(a_query.get("keywords"));
        String node = a_query.get("node");
        String brand = a_query.get("brandtextbin");
        boolean prime = "1".equals(a_query.get("is_prime_benefit"));
        for (Item item : new ArrayList<Item>(found)) {
            Offer best = Catalogue.bestOffer(item);
            if ((node != null && !m_catalogue.inCategory(item, node))
                    || (brand != null && !brand.trim().equalsIgnoreCase(item.brand))
                    || (prime && (best == null || !best.prime))) {
                found.remove(item);
            }
        }
        JsonObject answer = success();
        answer.add("result", basicInfos(page(found, a_query)));
        answer.addProperty("availableCount", found.size());
        if ("true".equals(a_query.get("returnRefinement"))) {
            answer.add("refinement", refinements(found));
        }
        return answer;
    }

    /** Department (browse node) and Brand refinements, counted over the matching products. */
    private JsonArray refinements(List<Item> a_found) {
        Map<String, Integer> nodes = new LinkedHashMap<String, Integer>();
        Map<String, Integer> brands = new LinkedHashMap<String, Integer>();
        for (Category c : m_catalogue.categories) {
            for (Item item : a_found) {
                if (m_catalogue.inCategory(item, c.id)) {
                    nodes.merge(c.id, 1, Integer::sum);
                }
            }
        }
        for (Item item : a_found) {
            brands.merge(item.brand, 1, Integer::sum);
        }
        JsonArray departments = new JsonArray();
        for (Map.Entry<String, Integer> e : nodes.entrySet()) {
            departments.add(refinementValue(e.getKey(), m_catalogue.category(e.getKey()).name, e.getValue(), "node", "n"));
        }
        JsonArray brandValues = new JsonArray();
        for (Map.Entry<String, Integer> e : brands.entrySet()) {
            brandValues.add(refinementValue(e.getKey(), e.getKey(), e.getValue(), "brandtextbin", "b"));
        }
        JsonArray result = new JsonArray();
        result.add(refinement("node", "Department", departments));
        result.add(refinement("brandtextbin", "Brand", brandValues));
        return result;
    }

    private static JsonObject refinement(String a_id, String a_name, JsonArray a_values) {
        JsonObject r = new JsonObject();
        r.addProperty("id", a_id);
        r.addProperty("name", a_name);
        r.add("values", a_values);
        return r;
    }

    private static JsonObject refinementValue(String a_id, String a_name, int a_count, String a_refId, String a_shortId) {
        JsonObject v = new JsonObject();
        v.addProperty("id", a_id);
        v.addProperty("name", a_name);
        v.addProperty("count", a_count);
        v.addProperty("refinementId", a_refId);
        v.addProperty("refinementShortId", a_shortId);
        return v;
    }

    /**
     * The keywords as given, and when they find nothing, each variant with one word left out that
     * finds something.
     */
    private JsonElement modifiedSearch(String a_keywords) {
        // The words as typed: the app compares them with the title's terms.
        List<String> words = a_keywords == null || a_keywords.trim().isEmpty()
                ? new ArrayList<String>() : Arrays.asList(a_keywords.trim().split("\\s+"));
        JsonArray alternates = new JsonArray();
        List<Item> found = m_catalogue.search(String.join(" ", words));
        alternates.add(alternate(String.join(" ", words), found, false));
        if (found.isEmpty() && words.size() > 1) {
            for (int i = 0; i < words.size(); i++) {
                List<String> fewer = new ArrayList<String>(words);
                fewer.remove(i);
                List<Item> fewerFound = m_catalogue.search(String.join(" ", fewer));
                if (!fewerFound.isEmpty()) {
                    alternates.add(alternate(String.join(" ", fewer), fewerFound, true));
                }
            }
        }
        JsonObject answer = success();
        answer.add("modifiedKeywordSearchResult", alternates);
        return answer;
    }

    private JsonObject alternate(String a_keywords, List<Item> a_found, boolean a_modified) {
        JsonObject alt = new JsonObject();
        alt.addProperty("keyword", a_keywords);
        alt.add("result", basicInfos(a_found.subList(0, Math.min(10, a_found.size()))));
        alt.addProperty("isModifiedKeywordEnabled", a_modified);
        alt.addProperty("totalCount", a_found.size());
        return alt;
    }

    /** The "Departments" tree: top categories holding matches, each with its matching subcategories. */
    private JsonElement smartRefinements(Map<String, String> a_query) {
        List<Item> found = m_catalogue.search(a_query.get("keywords"));
        JsonObject answer = success();
        JsonArray refinements = new JsonArray();
        if (!found.isEmpty()) {
            JsonObject departments = smartRefinement("0", "Departments", 1.0, departmentTree(null, found));
            refinements.add(departments);
            Map<String, Integer> leafCounts = new LinkedHashMap<String, Integer>();
            for (Item item : found) {
                leafCounts.merge(item.category, 1, Integer::sum);
            }
            answer.addProperty("categoryNodeId", Collections.max(leafCounts.entrySet(), Map.Entry.comparingByValue()).getKey());
        }
        answer.add("refinements", refinements);
        return answer;
    }

    private JsonArray departmentTree(String a_parent, List<Item> a_found) {
        JsonArray children = new JsonArray();
        for (Category c : m_catalogue.children(a_parent)) {
            int count = 0;
            for (Item item : a_found) {
                count += m_catalogue.inCategory(item, c.id) ? 1 : 0;
            }
            if (count > 0) {
                children.add(smartRefinement(c.id, c.name, count / (double) a_found.size(), departmentTree(c.id, a_found)));
            }
        }
        return children;
    }

    private static JsonObject smartRefinement(String a_id, String a_name, double a_score, JsonArray a_children) {
        JsonObject r = new JsonObject();
        r.addProperty("entityId", a_id);
        r.addProperty("redirectNodeId", "0");
        r.addProperty("name", a_name);
        r.addProperty("score", a_score);
        r.addProperty("isLeaf", a_children.size() == 0);
        r.addProperty("isVisible", true);
        r.add("children", a_children);
        return r;
    }

    /**
     * Products, and supplemental items, with this barcode. catalogs (",a,b") names the catalogues
     * to look in; without it all are searched.
     */
    private JsonElement barcode(Map<String, String> a_query) {
        String barcode = a_query.get("barcode") == null ? "" : a_query.get("barcode").trim();
        Set<String> catalogs = new LinkedHashSet<String>();
        for (String c : a_query.getOrDefault("catalogs", "").split(",")) {
            if (!c.trim().isEmpty()) {
                catalogs.add(c.trim());
            }
        }
        boolean main = catalogs.isEmpty();
        for (String c : catalogs) {
            main |= !c.equals(SUPPLEMENTAL) && !c.contains("fresh");
        }
        JsonObject answer = success();
        answer.addProperty("qid", "stub-" + m_queryCount.incrementAndGet());
        answer.addProperty("ref", "bc");
        JsonArray result = main ? basicInfos(m_catalogue.byBarcode(barcode)) : new JsonArray();
        JsonArray scResult = new JsonArray();
        if (catalogs.isEmpty() || catalogs.contains(SUPPLEMENTAL)) {
            for (JsonObject item : m_catalogue.supplementalByBarcode(barcode)) {
                scResult.add(item.deepCopy());
            }
        }
        answer.add("result", result);
        answer.add("scSearchResult", scResult);
        answer.add("freshSearchResult", new JsonArray());
        answer.addProperty("totalCount", result.size() + scResult.size());
        return answer;
    }

    /** Catalogue brands and titles that start with the typed text, then those with a word that does. */
    private JsonElement suggestions(Map<String, String> a_query) {
        String typed = a_query.getOrDefault("keywords", "").toLowerCase(Locale.US).replaceAll("\\s+", " ").replaceFirst("^ ", "");
        Set<String> candidates = new LinkedHashSet<String>();
        for (Item item : m_catalogue.products) {
            candidates.add(item.brand);
        }
        for (Item item : m_catalogue.products) {
            candidates.add(item.title);
        }
        Set<String> matches = new LinkedHashSet<String>();
        if (!typed.trim().isEmpty()) {
            for (String c : candidates) {
                if (c.toLowerCase(Locale.US).startsWith(typed)) {
                    matches.add(c);
                }
            }
            for (String c : candidates) {
                if (c.toLowerCase(Locale.US).contains(" " + typed)) {
                    matches.add(c);
                }
            }
        }
        JsonArray suggestions = new JsonArray();
        for (String m : matches) {
            if (suggestions.size() < MAX_SUGGESTIONS) {
                JsonObject s = new JsonObject();
                s.addProperty("keywords", m);
                suggestions.add(s);
            }
        }
        JsonObject answer = success();
        answer.add("suggestions", suggestions);
        return answer;
    }

    // ---------------------------------------------------------------- product

    /**
     * asins=A or A_B_; "product" is an array, or an object for fullDetails and related (the
     * shapes the app's response classes read). No known id answers 404.
     */
    private JsonElement product(Map<String, String> a_query) {
        boolean supplemental = a_query.getOrDefault("catalogs", "").contains(SUPPLEMENTAL);
        List<Item> items = new ArrayList<Item>();
        JsonArray products = new JsonArray();
        for (String id : a_query.getOrDefault("asins", "").split("_")) {
            Item item = id.isEmpty() ? null : m_catalogue.product(id);
            JsonObject scItem = id.isEmpty() || !supplemental ? null : m_catalogue.supplementalItem(id);
            if (item != null) {
                items.add(item);
                JsonObject info = basicInfo(item);
                if ("true".equals(a_query.get("medias"))) {
                    addMedia(info, item);
                }
                products.add(info);
            } else if (scItem != null) {
                products.add(scItem.deepCopy());
            }
        }
        if (products.size() == 0) {
            throw new StubServer.NotFound("No product " + a_query.get("asins"));
        }
        JsonObject answer = success();
        if ("true".equals(a_query.get("related")) && !items.isEmpty()) {
            JsonObject related = new JsonObject();
            related.add("relatedProduct", related(items.get(0)));
            answer.add("product", related);
        } else if ("true".equals(a_query.get("fullDetails")) && !items.isEmpty()) {
            JsonObject product = products.get(0).getAsJsonObject();
            addFullDetails(product, items.get(0));
            answer.add("product", product);
        } else {
            answer.add("product", products);
        }
        return answer;
    }

    /** Same category first, then same brand, then same top category. */
    private JsonArray related(Item a_item) {
        Set<String> related = new LinkedHashSet<String>();
        Category top = m_catalogue.category(a_item.category);
        while (top.parent != null) {
            top = m_catalogue.category(top.parent);
        }
        for (int pass = 0; pass < 3; pass++) {
            for (Item other : m_catalogue.products) {
                boolean near = pass == 0 ? other.category.equals(a_item.category)
                        : pass == 1 ? other.brand.equals(a_item.brand) : m_catalogue.inCategory(other, top.id);
                if (near && other != a_item && related.size() < MAX_RELATED) {
                    related.add(other.asin);
                }
            }
        }
        JsonArray result = new JsonArray();
        for (String asin : related) {
            result.add(asin);
        }
        return result;
    }

    private Item item(Map<String, String> a_query) {
        String asin = a_query.get("asin");
        Item item = asin == null ? null : m_catalogue.product(asin);
        if (item == null) {
            throw new StubServer.NotFound("No product " + asin);
        }
        return item;
    }

    private JsonElement media(Map<String, String> a_query) {
        JsonObject answer = success();
        addMedia(answer, item(a_query));
        return answer;
    }

    private void addMedia(JsonObject a_target, Item a_item) {
        JsonArray tracks = new JsonArray();
        for (Catalogue.Track t : a_item.audio) {
            JsonObject track = new JsonObject();
            track.addProperty("trackNumber", tracks.size() + 1);
            track.addProperty("title", t.title);
            track.addProperty("duration", t.duration);
            track.addProperty("mediaUrl", m_server.mediaUrl(t.file));
            tracks.add(track);
        }
        JsonArray clips = new JsonArray();
        for (Catalogue.Clip c : a_item.video) {
            JsonObject clip = new JsonObject();
            clip.addProperty("title", c.title);
            clip.addProperty("slateImageUrl", m_server.imageUrl(c.slate));
            clip.addProperty("slateImageWidth", c.width);
            clip.addProperty("slateImageHeight", c.height);
            clip.addProperty("videoUrl", m_server.mediaUrl(c.file));
            clips.add(clip);
        }
        JsonObject audio = new JsonObject();
        audio.add("track", tracks);
        JsonObject video = new JsonObject();
        video.add("clip", clips);
        a_target.add("audio", audio);
        a_target.add("videoClips", video);
    }

    private JsonElement images(Map<String, String> a_query) {
        Item item = item(a_query);
        JsonArray images = new JsonArray();
        for (String file : item.images) {
            images.add(image(file, images.size()));
        }
        JsonObject answer = success();
        answer.add("images", images);
        return answer;
    }

    private JsonObject image(String a_file, int a_index) {
        JsonObject image = new JsonObject();
        image.addProperty("url", m_server.imageUrl(a_file));
        image.addProperty("variant", a_index == 0 ? "MAIN" : String.format("PT%02d", a_index));
        return image;
    }

    /** The reviews, newest first, paged by pageNumber and pageSize, with the star counts. */
    private JsonElement reviews(Map<String, String> a_query) {
        Item item = item(a_query);
        List<Review> sorted = new ArrayList<Review>(item.reviews);
        sorted.sort((a, b) -> b.date.compareTo(a.date));
        JsonArray reviews = new JsonArray();
        for (Review r : page(sorted, a_query)) {
            JsonObject review = new JsonObject();
            review.addProperty("title", r.title);
            review.addProperty("text", r.text);
            review.addProperty("overallRating", r.rating);
            review.addProperty("submissionDate", r.date);
            review.addProperty("authorName", r.author);
            reviews.add(review);
        }
        JsonObject answer = ratings(item);
        for (Map.Entry<String, JsonElement> e : success().entrySet()) {
            answer.add(e.getKey(), e.getValue());
        }
        answer.add("reviews", reviews);
        answer.addProperty("averageOverallRating", average(item));
        return answer;
    }

    /** The item's variation family: each dimension's values with their asins. */
    private JsonElement variation(Map<String, String> a_query) {
        Item item = item(a_query);
        List<Item> family = m_catalogue.family(item);
        JsonObject variations = new JsonObject();
        JsonObject asins = new JsonObject();
        for (Item member : family) {
            JsonObject dims = new JsonObject();
            for (Map.Entry<String, String> d : member.variation.dimensions.entrySet()) {
                dims.addProperty(d.getKey(), d.getValue());
                if (!variations.has(d.getKey())) {
                    JsonObject dimension = new JsonObject();
                    dimension.addProperty("type", d.getKey());
                    dimension.add("values", new JsonObject());
                    variations.add(d.getKey(), dimension);
                }
                JsonObject values = variations.getAsJsonObject(d.getKey()).getAsJsonObject("values");
                if (!values.has(d.getValue())) {
                    JsonObject value = new JsonObject();
                    value.addProperty("value", d.getValue());
                    value.add("asins", new JsonArray());
                    value.addProperty("swatchUrl", m_server.imageUrl(member.images.get(0)));
                    values.add(d.getValue(), value);
                }
                values.getAsJsonObject(d.getValue()).getAsJsonArray("asins").add(member.asin);
            }
            asins.add(member.asin, dims);
        }
        for (Map.Entry<String, JsonElement> d : variations.entrySet()) {
            JsonObject dimension = d.getValue().getAsJsonObject();
            dimension.addProperty("size", dimension.getAsJsonObject("values").size());
        }
        JsonObject answer = success();
        answer.addProperty("parentAsin", item.variation != null ? item.variation.parent : item.asin);
        answer.addProperty("totalSize", family.size());
        answer.add("variations", variations);
        answer.add("asins", asins);
        return answer;
    }

    // ---------------------------------------------------------------- product JSON

    private JsonArray basicInfos(List<Item> a_items) {
        JsonArray result = new JsonArray();
        for (Item item : a_items) {
            result.add(basicInfo(item));
        }
        return result;
    }

    /** BasicProductInfo's fields for an item: its best offer, price range, ratings and main image. */
    private JsonObject basicInfo(Item a_item) {
        JsonObject info = new JsonObject();
        Category category = m_catalogue.category(a_item.category);
        info.addProperty("asin", a_item.asin);
        info.addProperty("title", a_item.title);
        info.addProperty("shortDescription", a_item.description == null ? null : a_item.description.replaceAll("<[^>]*>", ""));
        info.addProperty("productGroupId", groupId(category));
        info.addProperty("binding", a_item.binding);
        info.addProperty("byLine", a_item.byLine != null ? a_item.byLine : a_item.brand);
        info.addProperty("category", category.name);
        info.addProperty("isAdultProduct", "false");
        if (a_item.variation != null) {
            info.addProperty("variationalParentAsin", a_item.variation.parent);
            info.addProperty("color", a_item.variation.dimensions.get("color"));
            info.addProperty("size", a_item.variation.dimensions.get("size"));
        }
        if (!a_item.images.isEmpty()) {
            info.add("image", image(a_item.images.get(0), 0));
            info.addProperty("imageUrl", m_server.imageUrl(a_item.images.get(0)));
        }

        Offer best = Catalogue.bestOffer(a_item);
        if (best != null) {
            double low = Double.MAX_VALUE;
            double high = 0;
            for (Offer o : a_item.offers) {
                low = Math.min(low, o.price);
                high = Math.max(high, o.price);
            }
            JsonObject range = new JsonObject();
            range.addProperty("minPrice", money(low));
            range.addProperty("maxPrice", money(high));
            range.addProperty("offerCount", a_item.offers.size());
            info.add("priceRange", range);
            info.addProperty("merchantId", best.merchantId);
            info.addProperty("merchantName", best.merchantName);
            info.addProperty("offerId", a_item.asin + "-" + best.merchantId);
            info.addProperty("availability", "In Stock");
            info.addProperty("availabilityCondition", best.condition);
            info.addProperty("price", money(best.price));
            info.addProperty("shippingPrice", money(best.shipping));
            info.addProperty("isEligibleForPrimeShipping", best.prime);
            info.addProperty("isFullfilledByAmazon", best.prime);
            if (a_item.listPrice > 0) {
                info.addProperty("listPrice", money(a_item.listPrice));
                info.addProperty("savingsPercentage", (int) Math.round(Math.max(0, a_item.listPrice - best.price) * 100 / a_item.listPrice));
            }
        }
        info.addProperty("isBuyable", best != null);
        info.addProperty("isMinPurchaseThresholdRequired", false);
        info.addProperty("priceViolatesMAP", false);
        info.add("warnings", new JsonArray());
        info.add("ratings", ratings(a_item));
        info.addProperty("averageOverallRating", average(a_item));
        return info;
    }

    private void addFullDetails(JsonObject a_info, Item a_item) {
        JsonObject details = new JsonObject();
        for (Map.Entry<String, String> d : a_item.details.entrySet()) {
            details.addProperty(d.getKey(), d.getValue());
        }
        details.addProperty("asin", a_item.asin);
        a_info.add("details", details);
        JsonArray content = new JsonArray();
        if (a_item.description != null) {
            content.add(a_item.description);
        }
        JsonObject review = new JsonObject();
        review.addProperty("source", "Product Description");
        review.add("content", content);
        JsonArray reviews = new JsonArray();
        reviews.add(review);
        JsonObject editorial = new JsonObject();
        editorial.add("editorialReview", reviews);
        a_info.add("editorialReviews", editorial);
        a_info.addProperty("description", a_item.description);
        JsonArray bullets = new JsonArray();
        for (String b : a_item.bullets) {
            bullets.add(b);
        }
        a_info.add("bulletPointList", bullets);
    }

    private String groupId(Category a_category) {
        for (Category c = a_category; c != null; c = m_catalogue.category(c.parent)) {
            if (c.groupId != null) {
                return c.groupId;
            }
        }
        return null;
    }

    private static JsonObject ratings(Item a_item) {
        int[] stars = new int[6];
        for (Review r : a_item.reviews) {
            stars[Math.max(1, Math.min(5, r.rating))]++;
        }
        JsonObject ratings = new JsonObject();
        ratings.addProperty("totalReviewCount", a_item.reviews.size());
        List<String> names = Arrays.asList("one", "two", "three", "four", "five");
        for (int i = 1; i <= 5; i++) {
            ratings.addProperty(names.get(i - 1) + "StarReviewCount", stars[i]);
        }
        return ratings;
    }

    private static float average(Item a_item) {
        if (a_item.reviews.isEmpty()) {
            return 0f;
        }
        double sum = 0;
        for (Review r : a_item.reviews) {
            sum += r.rating;
        }
        return Math.round(sum * 10 / a_item.reviews.size()) / 10f;
    }

    private static String money(double a_amount) {
        return String.format(Locale.US, "$%.2f", a_amount);
    }

    private static JsonObject success() {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "SUCCESS");
        return answer;
    }

    /** The page pageNumber (from 1) of pageSize items, 10 by default. */
    private static <T> List<T> page(List<T> a_all, Map<String, String> a_query) {
        int page = intParam(a_query, "pageNumber", 1);
        int size = intParam(a_query, "pageSize", 10);
        List<T> result = new ArrayList<T>();
        for (int i = (page - 1) * size; i >= 0 && i < a_all.size() && i < page * size; i++) {
            result.add(a_all.get(i));
        }
        return result;
    }

    private static int intParam(Map<String, String> a_query, String a_name, int a_default) {
        try {
            return Integer.parseInt(a_query.get(a_name).trim());
        } catch (RuntimeException e) {
            return a_default;
        }
    }
}
