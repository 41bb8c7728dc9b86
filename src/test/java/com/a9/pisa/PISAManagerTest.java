/*
 * Tests PISAManager's HTTP side against an in-process HttpServer on a free loopback port:
 * m_answers maps a request path to the JSON it answers, and m_queries records each raw query in
 * order of arrival. setUp points the static frontend URL at that server. Each test stores an
 * answer, sends one request through manager() with a Result subscriber, waits with await on the
 * main looper, then checks the query sent and the models parsed. Token and cache lifetimes are
 * tested by advancing the main looper's clock instead of sleeping.
 */
package com.a9.pisa;

import static com.a9.pisa.Result.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.util.Pair;

import com.a9.pisa.details.PISADetailsRequest;
import com.a9.pisa.product.Product;
import com.a9.pisa.product.fields.BasicProductInfo;
import com.a9.pisa.product.fields.ProductField;
import com.a9.pisa.search.PISASearchRequest;
import com.a9.pisa.search.PISASearchResponse;
import com.a9.pisa.search.PISASearchSuggestionRequest;
import com.a9.pisa.search.models.Suggestions;
import com.sun.net.httpserver.HttpServer;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * PISAManager against a small local HTTP server that answers /pisa/... with the JSON set per path.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PISAManagerTest {
    /**
     * A new server for each test, stopped in tearDown.
     */
    private HttpServer m_server;
    /**
     * Filled by the test before it sends and read on the server's thread; a path with no entry
     * makes get return null, so the handler throws before any header is sent.
     */
    private final Map<String, String> m_answers = new HashMap<String, String>();
    /**
     * The handler adds to this list on the server's thread under its lock; tests read it after
     * await, once the answer has come.
     */
    private final List<String> m_queries = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        // Port 0 takes a free port, and a backlog of 0 leaves the backlog to the system default.
        m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The /pisa context matches every path under it, so suggestion, search and product
        // requests all reach this one handler.
        m_server.createContext("/pisa", exchange -> {
            synchronized (m_queries) {
                // getRawQuery keeps the percent-encoding, which is why the search test expects
                // desk%20lamp.
                m_queries.add(exchange.getRequestURI().getRawQuery());
            }
            byte[] body = m_answers.get(exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
            // The length given is body.length in UTF-8 bytes, which can be more than the number of
            // characters in the JSON.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        m_server.start();
        PISAManager.setFrontendURL("http://127.0.0.1:" + m_server.getAddress().getPort());
    }

    @After
    public void tearDown() {
        m_server.stop(0);
    }

    private PISAManager manager() {
        // Every call goes through getInstance with the Robolectric application.
        return PISAManager.getInstance(RuntimeEnvironment.getApplication());
    }

    private static void advanceClock(Duration a_duration) {
        // Runs the paused main looper forward by the duration, executing whatever becomes due.
        shadowOf(Looper.getMainLooper()).idleFor(a_duration);
    }

    private static String md5(String a_text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(a_text.getBytes(StandardCharsets.UTF_8));
        // BigInteger with signum 1 reads the digest as positive, and %032X pads it back to 32
        // uppercase digits. A digest starting with byte 0x0A would otherwise print as A followed
        // by 30 digits instead of 0A followed by 30.
        return String.format("%032X", new BigInteger(1, digest));
    }

    private String suggestQuery(String a_keywords) throws Exception {
        // Expects an answer for /pisa/suggestion to be stored first; it returns the last raw query
        // the server saw.
        Result<Suggestions> result = new Result<Suggestions>();
        manager().sendSearchSuggestionRequest(result, new PISASearchSuggestionRequest(a_keywords));
        await(result);
        assertEquals("lamp shade", result.value.getSuggestions().get(0).getKeywords());
        return m_queries.get(m_queries.size() - 1);
    }

    @Test
    public void signsQueryAndReusesTokenFor15Minutes() throws Exception {
        m_answers.put("/pisa/suggestion", "{\"suggestions\":[{\"keywords\":\"lamp shade\"}]}");
        PISAManager.setApplication("Flow");
        PISAManager.setUsername("user");
        PISAManager.setSecret("secret");
        advanceClock(Duration.ofHours(1)); // a token made by an earlier test is expired now

        // Whole epoch seconds taken before sending; ts must fall between this value and 5 seconds
        // after it.
        long now = System.currentTimeMillis() / 1000;
        String query = suggestQuery("lamp");
        // The parameters must come in exactly this order, with the token as 32 uppercase hex
        // digits.
        Matcher m = Pattern.compile("keywords=lamp&application=Flow&username=user&authtoken=([0-9A-F]{32})&ts=(\\d+)").matcher(query);
        assertTrue(query, m.matches());
        long ts = Long.parseLong(m.group(2));
        assertTrue(ts >= now && ts <= now + 5);
        // The token is the MD5 of secret, username, application and ts joined with no separator,
        // for example "secretuserFlow" followed by the ts digits.
        assertEquals(md5("secret" + "user" + "Flow" + ts), m.group(1));

        // Within 15 minutes the same token (and ts) is sent, even after the secret changed.
        PISAManager.setSecret("other");
        // 14 minutes is inside the 15-minute reuse, so the whole query string, ts included, must
        // repeat unchanged.
        advanceClock(Duration.ofMinutes(14));
        assertEquals(query, suggestQuery("lamp"));

        // 14 plus 2 makes 16 minutes, past 15, so a new token must be signed with the secret
        // "other".
        advanceClock(Duration.ofMinutes(2));
        // The leading .* skips the keywords and ids, since only the token and ts are checked.
        m = Pattern.compile(".*authtoken=([0-9A-F]{32})&ts=(\\d+)").matcher(suggestQuery("lamp"));
        assertTrue(m.matches());
        assertEquals(md5("other" + "user" + "Flow" + m.group(2)), m.group(1));
    }

    @Test
    public void searchResponseParsesIntoModels() throws Exception {
        // One product with a price range and a rating, plus one department refinement.
        m_answers.put("/pisa/search", "{\"status\":\"SUCCESS\",\"availableCount\":42,"
                + "\"result\":[{\"asin\":\"B000LAMP01\",\"title\":\"Desk Lamp\",\"image\":{\"url\":\"http://ecx.images-amazon.com/images/I/lamp.jpg\"},"
                + "\"variationalPriceRange\":{\"maxPrice\":\"$20.00\",\"minPrice\":\"$12.50\",\"offerCount\":3},\"averageOverallRating\":4.5}],"
                + "\"refinement\":[{\"id\":\"node\",\"name\":\"Department\",\"values\":[{\"id\":\"1055398\",\"name\":\"Home\",\"count\":42}]}]}");
        Result<PISASearchResponse> result = new Result<PISASearchResponse>();
        manager().sendSearchRequest(result, new PISASearchRequest("desk lamp", 1, 10, null, null, false, null));
        await(result);

        // Everything from &application on is cut away, because the signed auth fields follow it;
        // what remains shows the space sent as %20, then the page number, page size and
        // returnRefinement=true.
        assertEquals("keywords=desk%20lamp&pageNumber=1&pageSize=10&returnRefinement=true", m_queries.get(0).replaceAll("&application=.*", ""));
        PISASearchResponse response = result.value;
        assertEquals(42, response.getAvailableCount());
        BasicProductInfo info = response.getResult().get(0);
        assertEquals("Desk Lamp", info.getTitle());
        assertEquals("http://ecx.images-amazon.com/images/I/lamp.jpg", info.getImageUrl());
        // The price is expected as "min - max", built from minPrice and maxPrice.
        assertEquals("$12.50 - $20.00", info.getPrice(false));
        assertEquals("Home", response.getRefinement().get(0).getValues().get(0).getName());
    }

    @Test
    public void productWithFullDetailsIsParsedAndServedFromCache() throws Exception {
        // Here product is a single object rather than an array, and its description content holds
        // HTML.
        m_answers.put("/pisa/product", "{\"product\":{\"asin\":\"B000BOOK01\",\"title\":\"A Book\",\"productGroupId\":\"book_display_on_website\","
                + "\"details\":{\"isbn\":\"0123456789\",\"publisher\":\"Small Press\",\"numberOfPages\":320},"
                + "\"editorialReviews\":{\"editorialReview\":[{\"source\":\"Product Description\",\"content\":[\"<p>A <b>good</b> read.</p>\"]}]}}}");
        EnumSet<ProductField> fields = EnumSet.of(ProductField.BASIC_PRODUCT_INFO, ProductField.FULL_DETAILS);
        Result<List<Product>> result = new Result<List<Product>>();
        manager().sendDetailsRequest(result, new PISADetailsRequest("B000BOOK01", fields));
        await(result);

        // Asking for FULL_DETAILS must add fullDetails=true right after the asins.
        assertTrue(m_queries.get(0).startsWith("asins=B000BOOK01&fullDetails=true&"));
        Product product = result.value.get(0);
        assertEquals("A Book", product.getTitle());
        List<Pair<String, String>> details = product.getFullDetails().getDetailsList();
        assertEquals(Pair.create("Publisher", "Small Press"), details.get(0));
        // numberOfPages is a JSON number but is expected back as the string "320", under a spaced
        // label.
        assertEquals(Pair.create("Number of Pages", "320"), details.get(1));
        // The description's HTML tags are expected to be stripped, leaving plain text.
        assertEquals(Pair.create("Product Description", "A good read."), product.getFullDetails().getDesc().get(0));

        // Asked again (as the description screen does), the product comes from the cache.
        Result<List<Product>> again = new Result<List<Product>>();
        // No await: a cached product must reach the subscriber inside sendDetailsRequest itself.
        manager().sendDetailsRequest(again, new PISADetailsRequest("B000BOOK01", fields));
        assertSame(product, again.value.get(0));
        // Still one query, so the second request never reached the server.
        assertEquals(1, m_queries.size());
    }

    @Test
    public void cachedProductExpiresAfterFiveMinutes() throws Exception {
        // This answer lists product as an array.
        m_answers.put("/pisa/product", "{\"product\":[{\"asin\":\"B000CACHE1\",\"title\":\"Cached\"}]}");
        EnumSet<ProductField> fields = EnumSet.of(ProductField.BASIC_PRODUCT_INFO);
        Result<List<Product>> first = new Result<List<Product>>();
        manager().sendDetailsRequest(first, new PISADetailsRequest("B000CACHE1", fields));
        await(first);

        // 4 minutes is under the five-minute lifetime, so the product comes from the cache
        // synchronously.
        advanceClock(Duration.ofMinutes(4));
        Result<List<Product>> cached = new Result<List<Product>>();
        manager().sendDetailsRequest(cached, new PISADetailsRequest("B000CACHE1", fields));
        assertSame(first.value.get(0), cached.value.get(0));
        assertEquals(1, m_queries.size());

        // Another 2 minutes makes 6 in all, past five, so the request goes out again and needs
        // await.
        advanceClock(Duration.ofMinutes(2));
        Result<List<Product>> expired = new Result<List<Product>>();
        manager().sendDetailsRequest(expired, new PISADetailsRequest("B000CACHE1", fields));
        await(expired);
        assertEquals(2, m_queries.size());
        assertEquals("Cached", expired.value.get(0).getTitle());
    }

    /** An answer that lists no product completes with an empty list, also when a thumbnail was asked. */
    @Test
    public void answerWithoutProductCompletesEmpty() throws Exception {
        m_answers.put("/pisa/product", "{\"status\":\"SUCCESS\",\"product\":[]}");
        Result<List<Product>> result = new Result<List<Product>>();
        // Asking for THUMBNAIL as well must not stop the empty list from completing.
        manager().sendDetailsRequest(result, new PISADetailsRequest("B000NONE02", EnumSet.of(ProductField.BASIC_PRODUCT_INFO, ProductField.THUMBNAIL)));
        await(result);
        assertTrue(result.value.isEmpty());

        // Here the product key is missing altogether.
        m_answers.put("/pisa/product", "{\"status\":\"SUCCESS\"}");
        result = new Result<List<Product>>();
        manager().sendDetailsRequest(result, new PISADetailsRequest("B000NONE03", EnumSet.of(ProductField.BASIC_PRODUCT_INFO)));
        await(result);
        assertTrue(result.value.isEmpty());
    }

    @Test
    public void failedProductLookupReportsItsCode() throws Exception {
        m_answers.put("/pisa/product", "{\"status\":\"FAILURE\",\"code\":\"ItemNotFound\",\"message\":\"No such item\"}");
        Result<List<Product>> result = new Result<List<Product>>();
        manager().sendDetailsRequest(result, new PISADetailsRequest("B000NONE01", EnumSet.of(ProductField.BASIC_PRODUCT_INFO)));
        await(result);
        assertNotNull(result.error);
        // The error's message is expected to be the code from the answer, not its message text.
        assertEquals("ItemNotFound", result.error.getMessage());
    }
}
