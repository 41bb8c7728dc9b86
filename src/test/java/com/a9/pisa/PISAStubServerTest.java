/*
 * Runs PISAManager requests against a StubServer that StubServerTest starts for each test, so ids
 * such as B0STUB0003 and the query nordwind refer to fixed catalogue data on that server. It also
 * tests ImageLoader: a failed load must not stop a later fetch of the same URL, and a load that
 * gives nothing must still return its index. Requests complete into a Result and are waited for
 * with await.
 */
package com.a9.pisa;

import static com.a9.pisa.Result.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.a9.pisa.details.PISADetailsRequest;
import com.a9.pisa.images.PISAImagesRequest;
import com.a9.pisa.images.PISAImagesResponse;
import com.a9.pisa.product.Product;
import com.a9.pisa.product.fields.ProductField;
import com.a9.pisa.search.PISASearchBarcodeRequest;
import com.a9.pisa.search.PISASearchBarcodeResponse;
import com.a9.pisa.search.PISASmartRefinementsRequest;
import com.a9.pisa.search.PISASmartRefinementsResponse;
import com.a9.pisa.search.PISASmartRefinementsResponse.SmartRefinement;
import com.a9.pisa.search.ProductCatalog;
import com.a9.pisa.util.ImageLoader;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * PISAManager's requests against the stub server and its catalogue (stubs/pisa/catalogue.json).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PISAStubServerTest extends StubServerTest {

    private PISAManager manager() {
        // Every call goes through getInstance with the Robolectric application.
        return PISAManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void imagesOfAProductComeMainFirst() throws Exception {
        Result<PISAImagesResponse> result = new Result<PISAImagesResponse>();
        manager().sendImagesRequest(result, new PISAImagesRequest("B0STUB0003"));
        await(result);

        // The catalogue lists three images for this product.
        assertEquals(3, result.value.getImages().size());
        // The first URL must be image -1, the main image.
        assertEquals(m_server.imageUrl("B0STUB0003-1.jpg"), result.value.getImages().get(0).getUrl());
    }

    @Test
    public void smartRefinementsGroupDepartmentsOfTheMatches() throws Exception {
        Result<PISASmartRefinementsResponse> result = new Result<PISASmartRefinementsResponse>();
        manager().sendSmartRefinementsRequest(result, new PISASmartRefinementsRequest("nordwind"));
        await(result);

        // The first refinement must be the department tree, with its groups in the order
        // Electronics, Kitchen; Speakers is the second child of Electronics.
        SmartRefinement departments = result.value.getRefinements().get(0);
        assertEquals("Departments", departments.getName());
        List<SmartRefinement> groups = departments.getChildren();
        assertEquals("Electronics", groups.get(0).getName());
        assertEquals("Speakers", groups.get(0).getChildren().get(1).getName());
        assertEquals("Kitchen", groups.get(1).getName());
    }

    @Test
    public void barcodeSearchFindsTheProductByItsUpc() throws Exception {
        Result<PISASearchBarcodeResponse> result = new Result<PISASearchBarcodeResponse>();
        // The catalogue must list this UPC on B0STUB0001; only one ProductCatalog is asked.
        manager().sendBarcodeSearchRequest(result, new PISASearchBarcodeRequest("012345678905", EnumSet.of(ProductCatalog.AMAZON)));
        await(result);

        assertEquals(1, result.value.getResult().size());
        assertEquals("B0STUB0001", result.value.getResult().get(0).getAsin());
        // The other result list must stay empty.
        assertTrue(result.value.getScSearchResult().isEmpty());
    }

    /** Loads the image and returns the bitmap and index given to the listener. */
    private static List<Object> loadImage(String a_url, int a_index) throws InterruptedException {
        // The listener adds the bitmap and then the index, so the list reads [bitmap, index];
        // waitFor runs the main looper until the listener has run.
        List<Object> loaded = new ArrayList<Object>();
        ImageLoader.getInstance().loadImage(a_url, (bitmap, index) -> { loaded.add(bitmap); loaded.add(index); }, false, true, a_index);
        StubServerTest.waitFor(() -> !loaded.isEmpty());
        return loaded;
    }

    @Test
    public void imageThatFailedToLoadIsFetchedAgain() throws Exception {
        // Real JPEG bytes from a catalogue image, so the second answer decodes to a bitmap.
        byte[] jpeg = new URL(m_server.imageUrl("B0STUB0001-1.jpg")).openStream().readAllBytes();
        AtomicInteger asked = new AtomicInteger();
        m_server.handle("/images/I/late.jpg", exchange -> {
            // getAndIncrement returns 0 only on the first call, so the first request gets 503 with
            // no body (length -1) and every later one gets 200 with the JPEG.
            boolean first = asked.getAndIncrement() == 0;
            exchange.sendResponseHeaders(first ? 503 : 200, first ? -1 : jpeg.length);
            exchange.getResponseBody().write(first ? new byte[0] : jpeg);
            exchange.close();
        });

        // The failed first load gives a null bitmap.
        assertNull(loadImage(m_server.imageUrl("late.jpg"), 0).get(0));
        // A second load of the same URL must ask the server again and get a bitmap, so the failure
        // was not kept.
        assertNotNull(loadImage(m_server.imageUrl("late.jpg"), 0).get(0));
    }

    /** An image off the image server loads nothing, but the listener still gets its list index. */
    @Test
    public void imageThatCannotLoadKeepsItsIndex() throws Exception {
        // Arrays.asList(null, 3) compares element by element: a null bitmap and the index 3 that
        // was passed in.
        assertEquals(Arrays.asList(null, 3), loadImage("http://example.com/images/I/lamp.jpg", 3));
    }

    @Test
    public void unknownProductReachesOnError() throws Exception {
        Result<List<Product>> result = new Result<List<Product>>();
        // An ASIN the catalogue does not hold.
        manager().sendDetailsRequest(result, new PISADetailsRequest("B0UNKNOWN1", EnumSet.of(ProductField.BASIC_PRODUCT_INFO)));
        await(result);

        // onError must be called and onCompleted not, so value stays null.
        assertNotNull(result.error);
        assertNull(result.value);
    }
}
