/*
 * Holds the products returned by a /product lookup, along with the Gson adapter that builds it.
 * The adapter copies the status fields, then turns the "product" element into a list. That element
 * may be an array or a single object. Entries with an asin become Product objects, with full
 * details when a "details" key is present, and entries with a UCSKU become SCProductInfo.
 * getProducts strips null entries the first time it is called after construction or after
 * setProducts.
 */
package com.a9.pisa.details;

import com.a9.pisa.PISAResponse;
import com.a9.pisa.logging.PISALog;
import com.a9.pisa.product.Product;
import com.a9.pisa.product.ProductBase;
import com.a9.pisa.product.fields.BasicProductInfo;
import com.a9.pisa.product.fields.SCProductInfo;
import com.a9.pisa.search.models.FullDetailsLookupResponse;
import com.a9.pisa.util.FullDetailsParseHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

/**
 * Product Detail response
 *
 */
public class PISAProductDetailsResponse extends PISAResponse {

    /**
     * This stays empty when the response's "product" element is missing or neither an array nor
     * an object.
     */
    private List<ProductBase> product = new ArrayList<ProductBase>();

    /**
     * Flag to indicate we check if the given list of products have null values
     * when calling getProducts.
     */
    private boolean removedNulls = false;

    /**
     * List of products
     *
     * @return
     */
    public List<ProductBase> getProducts() {
        // Nulls are removed once rather than on every call: for [p1, null, p2] the first call
        // leaves [p1, p2], and nulls added to the returned list afterwards stay until setProducts
        // resets the flag.
        if (!this.removedNulls) {
            this.product.removeAll(Collections.singleton(null));
            this.removedNulls = true;
        }

        return this.product;
    }

    /**
     * @param product List of products
     * 
     */
    public void setProducts(List<ProductBase> product) {
        this.removedNulls = false;
        this.product = product;
    }

    public static class ProductLookupResponseAdapter implements JsonDeserializer<PISAProductDetailsResponse> {
        private static final String TAG = ProductLookupResponseAdapter.class.getSimpleName();

        @Override
        public PISAProductDetailsResponse deserialize(JsonElement a_json, Type a_typeOfT, JsonDeserializationContext a_context) throws JsonParseException {
            JsonObject l_responseObject = a_json.getAsJsonObject();
            PISAProductDetailsResponse l_lookupResponse = new PISAProductDetailsResponse();

            if (l_responseObject != null) {
                // The status fields are copied so that a FAILURE answer (which has no product)
                // reaches the caller's error path.
                PISAResponse l_status = a_context.deserialize(a_json, PISAResponse.class);
                l_lookupResponse.status = l_status.getStatus();
                l_lookupResponse.code = l_status.getCode();
                l_lookupResponse.message = l_status.getMessage();
                JsonElement l_productResult = l_responseObject.get("product");
                JsonArray l_productArray;
                // A lone object is wrapped in a one-element array so both shapes go through the
                // same loop; anything else returns the response with its status set and an empty
                // product list.
                if (l_productResult != null && l_productResult.isJsonArray()) {
                    l_productArray = l_productResult.getAsJsonArray();
                } else if (l_productResult != null && l_productResult.isJsonObject()) {
                    l_productArray = new JsonArray();
                    l_productArray.add(l_productResult);
                } else {
                    return l_lookupResponse;
                }

                l_lookupResponse.product = new ArrayList<ProductBase>();

                for (JsonElement element : l_productArray) {
                    if (element != null && element.isJsonObject()) {
                        JsonObject productObject = element.getAsJsonObject();

                        // An object with an asin key is read as basic info even if it also has
                        // UCSKU; objects with neither key are skipped.
                        if (productObject.has("asin")) {
                            BasicProductInfo l_bInfo = new BasicProductInfo();
                            l_bInfo = a_context.deserialize(productObject, BasicProductInfo.class);
                            Product l_product = new Product(l_bInfo.getAsin());
                            l_product.setBasicProduct(l_bInfo);
                            
                            // The product is added before details parsing, so a failed parse still
                            // leaves it in the list with only its basic info.
                            l_lookupResponse.product.add(l_product);
                            if (productObject.has("details")) {
                                // The whole response, not just this product object, is
                                // deserialized here, so every product carrying details parses from
                                // the same top-level JSON.
                                FullDetailsLookupResponse l_fullDetailsResp = a_context.deserialize(a_json, FullDetailsLookupResponse.class);
                                try {
                                    l_product.setFullDetails(FullDetailsParseHelper.detailsParsing(l_fullDetailsResp));
                                } catch (JSONException ex) {
                                    // Only JSONException is caught; the product keeps its basic
                                    // info, and the error is logged only when PISALog logging is
                                    // on.
                                    PISALog.e(TAG, ex.toString());
                                }
                            }
                        } else if (productObject.has("UCSKU")) {
                            SCProductInfo l_scInfo = new SCProductInfo();
                            l_scInfo = a_context.deserialize(productObject, SCProductInfo.class);
                            l_lookupResponse.product.add(l_scInfo);
                        }
                    }
                }
            }
            return l_lookupResponse;
        }
    }
}
