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

import java.util.EnumSet;
import java.util.List;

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
        return PISAManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void imagesOfAProductComeMainFirst() throws Exception {
        Result<PISAImagesResponse> result = new Result<PISAImagesResponse>();
        manager().sendImagesRequest(result, new PISAImagesRequest("B0STUB0003"));
        await(result);

        assertEquals(3, result.value.getImages().size());
        assertEquals(m_server.imageUrl("B0STUB0003-1.jpg"), result.value.getImages().get(0).getUrl());
    }

    @Test
    public void smartRefinementsGroupDepartmentsOfTheMatches() throws Exception {
        Result<PISASmartRefinementsResponse> result = new Result<PISASmartRefinementsResponse>();
        manager().sendSmartRefinementsRequest(result, new PISASmartRefinementsRequest("nordwind"));
        await(result);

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
        manager().sendBarcodeSearchRequest(result, new PISASearchBarcodeRequest("012345678905", EnumSet.of(ProductCatalog.AMAZON)));
        await(result);

        assertEquals(1, result.value.getResult().size());
        assertEquals("B0STUB0001", result.value.getResult().get(0).getAsin());
        assertTrue(result.value.getScSearchResult().isEmpty());
    }

    @Test
    public void unknownProductReachesOnError() throws Exception {
        Result<List<Product>> result = new Result<List<Product>>();
        manager().sendDetailsRequest(result, new PISADetailsRequest("B0UNKNOWN1", EnumSet.of(ProductField.BASIC_PRODUCT_INFO)));
        await(result);

        assertNotNull(result.error);
        assertNull(result.value);
    }
}
