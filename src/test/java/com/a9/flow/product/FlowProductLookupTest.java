/*
 * Runs product lookups by ASIN, singly and as a list, against the inherited stub server under a
 * plain Application. A constructor alone starts each lookup, given a Listener that records
 * whatever callback arrives. await runs waitFor until done is set, then fails on any error, so
 * each caller reads the product, not-found info or list it expects. Distinct ASINs keep one test's
 * cached product from answering another's lookup.
 */
package com.a9.flow.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.a9.pisa.StubServerTest;
import com.a9.pisa.product.Product;
import com.a9.pisa.product.fields.ProductField;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * FlowProductLookup and FlowProductListLookup against the stub server's catalogue. The product
 * cache is static, so each test looks up its own products.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FlowProductLookupTest extends StubServerTest {

    /** Collects what the lookup listeners receive. */
    private static class Listener implements FlowProductLookupListener, FlowProductListListener {
        /**
         * Whichever callback fires writes its own field, and done marks that some callback
         * arrived, whatever its kind.
         */
        Product product;
        FlowProductNotFoundInfo notFound;
        List<Product> list;
        Exception error;
        boolean done;

        @Override
        public void onProductReady(Product a_product) {
            product = a_product;
            done = true;
        }

        @Override
        public void onProductNotFound(FlowProductNotFoundInfo a_info) {
            notFound = a_info;
            done = true;
        }

        @Override
        public void onListReady(List<Product> a_prods) {
            list = a_prods;
            done = true;
        }

        @Override
        public void onError(Exception a_e) {
            error = a_e;
            done = true;
        }
    }

    /** Runs the main looper until the listener was called (Volley and the image loader deliver there). */
    private static Listener await(Listener a_listener) throws InterruptedException {
        waitFor(() -> a_listener.done);
        // A not-found result also sets done, so only an error is rejected here.
        assertNull(a_listener.error);
        return a_listener;
    }

    private static Listener lookup(String a_asin, EnumSet<ProductField> a_fields) throws InterruptedException {
        Listener listener = new Listener();
        new FlowProductLookup(RuntimeEnvironment.getApplication(), a_asin, listener, a_fields);
        return await(listener);
    }

    @Test
    public void basicInfoWithThumbnailThenReviewsMediaAndFullDetails() throws Exception {
        // Basic info and thumbnail for B0STUB0004 load its title and its bitmap.
        Product product = lookup("B0STUB0004", EnumSet.of(ProductField.BASIC_PRODUCT_INFO, ProductField.THUMBNAIL)).product;
        assertEquals("Simple Suppers: A Calla Cookbook", product.getTitle());
        assertNotNull(product.getThumbnail());

        // The second lookup of the same ASIN asks for other fields. The product still has a
        // thumbnail even though THUMBNAIL was not requested this time, and its reviews, audio
        // tracks and full details are filled in.
        product = lookup("B0STUB0004", EnumSet.of(ProductField.BASIC_PRODUCT_INFO, ProductField.REVIEWS,
                ProductField.MEDIA, ProductField.FULL_DETAILS)).product;
        assertNotNull(product.getThumbnail());
        assertEquals(1, product.getCustomerReviewsInfo().getReviews().size());
        assertEquals("Quick recipes", product.getCustomerReviewsInfo().getReviews().get(0).getTitle());
        assertEquals(2, product.getMedia().getAudio().getTrack().size());
        assertEquals("Introduction", product.getMedia().getAudio().getTrack().get(0).getTitle());
        assertTrue(product.getFullDetails().getDetailsList().toString().contains("240"));
    }

    /** ReviewActivity asks {BASIC, REVIEWS} for a product that may not be cached yet. */
    @Test
    public void uncachedLookupGetsEveryRequestedField() throws Exception {
        // Both basic info and reviews arrive for an ASIN that no earlier test looked up.
        Product product = lookup("B0STUB0005", EnumSet.of(ProductField.BASIC_PRODUCT_INFO, ProductField.REVIEWS)).product;

        assertEquals("Calla Pour-Over Coffee Maker", product.getTitle());
        assertEquals(2, product.getCustomerReviewsInfo().getReviews().size());
    }

    /** PISAManager completes with an empty list when the service lists no product for the asin. */
    @Test
    public void emptyResultReportsTheAsinNotFound() {
        Listener listener = new Listener();
        // onCompleted is called directly with an empty list, so no server is involved. The
        // listener is called before this line returns, which is why no wait is needed.
        new FlowProductLookup(RuntimeEnvironment.getApplication(), "B0UNKNOWN2", listener, EnumSet.of(ProductField.BASIC_PRODUCT_INFO))
                .onCompleted(new ArrayList<Product>());

        // The not-found info names an ASIN request and the ASIN that was asked for.
        assertEquals(FlowProductLookupListener.RequestType.ASIN, listener.notFound.getRequestType());
        assertEquals("B0UNKNOWN2", listener.notFound.getAsin());
    }

    @Test
    public void listLookupGivesEachProduct() throws Exception {
        Listener listener = new Listener();
        new FlowProductListLookup(RuntimeEnvironment.getApplication(), Arrays.asList("B0STUB0006", "B0STUB0001"), listener);
        List<Product> products = await(listener).list;

        // The products come back in the order the ASINs were given, not sorted.
        assertEquals(2, products.size());
        assertEquals("Calla Electric Kettle", products.get(0).getTitle());
        assertEquals("Nordwind Studio Headphones, Black", products.get(1).getTitle());
    }
}
