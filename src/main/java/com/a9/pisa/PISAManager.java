/*
 * Singleton client that turns PISA request objects into authenticated GET URLs, sends them on a
 * shared Volley RequestQueue as GsonRequests, and reports each outcome to a PISAResultSubscriber
 * through onCompleted or onError. Every URL is built at send time by getAuthUrl from the static
 * base URL, application, username and a cached MD5-based token, so the static setters should run
 * before any request. Most send methods share sendPisaRequest, whose listener runs didErr on the
 * parsed response. sendDetailsRequest first consults ProductCache, then fetches one missing
 * sub-field at a time, and completeDetails re-enters it until the requested sub-fields are all
 * present on the cached product.
 */
package com.a9.pisa;

import android.content.Context;
import android.graphics.Bitmap;

import com.a9.pisa.cache.ProductCache;
import com.a9.pisa.details.PISADetailsRequest;
import com.a9.pisa.details.PISAFullDetailsRequest;
import com.a9.pisa.details.PISAMediaRequest;
import com.a9.pisa.details.PISAProductDetailsRequest;
import com.a9.pisa.details.PISAProductDetailsResponse;
import com.a9.pisa.details.PISASimilarAsinsRequest;
import com.a9.pisa.details.PISAVariationsRequest;
import com.a9.pisa.gson.GsonRequest;
import com.a9.pisa.images.PISAImagesRequest;
import com.a9.pisa.images.PISAImagesResponse;
import com.a9.pisa.logging.PISALog;
import com.a9.pisa.product.Product;
import com.a9.pisa.product.ProductBase;
import com.a9.pisa.product.fields.BasicProductInfo;
import com.a9.pisa.product.fields.CustomerReviewsInfo;
import com.a9.pisa.product.fields.FullDetails;
import com.a9.pisa.product.fields.Media;
import com.a9.pisa.product.fields.ProductField;
import com.a9.pisa.product.fields.Variations;
import com.a9.pisa.reviews.PISAReviewsRequest;
import com.a9.pisa.search.PISASearchBarcodeRequest;
import com.a9.pisa.search.PISASearchBarcodeResponse;
import com.a9.pisa.search.PISASearchModifiedRequest;
import com.a9.pisa.search.PISASearchModifiedResponse;
import com.a9.pisa.search.PISASearchRequest;
import com.a9.pisa.search.PISASearchResponse;
import com.a9.pisa.search.PISASearchSuggestionRequest;
import com.a9.pisa.search.PISASmartRefinementsRequest;
import com.a9.pisa.search.PISASmartRefinementsResponse;
import com.a9.pisa.search.models.FullDetailsLookupResponse;
import com.a9.pisa.search.models.ProductLookupResponse;
import com.a9.pisa.search.models.SimilarItemsLookupResponse;
import com.a9.pisa.search.models.Suggestions;
import com.a9.pisa.subscriber.PISAResultSubscriber;
import com.a9.pisa.util.Expirable;
import com.a9.pisa.util.FullDetailsParseHelper;
import com.a9.pisa.util.ImageLoader;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

/**
 *
 * The PISA Manager handles all the interactions with the PISA server
 *
 */
public class PISAManager {

    private static final String TAG = "PisaManager";

    /**
     * Appended straight after the request's query; with a null query the URL reads
     * "?&application=...". The token slot itself carries "&ts=", so the timestamp becomes its own
     * parameter.
     */
    private static final String AUTH_INFO = "&application=%s&username=%s&authtoken=%s";

    /**
     * 900000 ms is 15 minutes, the lifetime of each generated token.
     */
    private static final int AUTH_TOKEN_EXPIRE_TIME_MS = 900000;
    /**
     * Pairs a token string with an expiry that starts when it is constructed; genAuthToken reads
     * isExpired to decide whether to build a new one.
     */
    private class AuthToken extends Expirable {
        private String authToken;

        public AuthToken(String authToken) {
            super(AUTH_TOKEN_EXPIRE_TIME_MS);
            this.authToken = authToken;
        }

        public String getToken() {
            return authToken;
        }
    }

    /**
     * Passed to PISAReviewsRequest when sendDetailsRequest fetches reviews for a single product.
     */
    private static final int REVIEWS_COUNT = 100;

    /**
     * All state is static, so credentials, queue, base URL and token are shared by every caller of
     * getInstance.
     */
    private static PISAManager sInstance;
    private static String sUsername = "";
    private static String sSecret = "";
    private static String sApplication = "";
    /**
     * One token for all requests; it is replaced only after it expires, so credential changes made
     * with the setters reach the hash only then.
     */
    private static AuthToken sAuthToken = null;
    /**
     * Null until the constructor or setCustomRequestQueue assigns it; every send method adds its
     * requests here.
     */
    private static RequestQueue sRequestQueue = null;
    /**
     * Replaced by setFrontendURL; getAuthUrl reads it on every request.
     */
    private static String sBaseUrl = PISAConstants.PISA_MANAGER_EXTERNAL_BASE_URL;

    public static void setCustomRequestQueue(RequestQueue requestQueue) {
        // Stops the previous queue's dispatchers before it is replaced; requests still waiting in
        // that queue are not carried over.
        if (null != sRequestQueue) {
            sRequestQueue.stop();
        }

        sRequestQueue = requestQueue;
    }

    /**
     * Volley.newRequestQueue creates and starts a default queue for this context.
     */
    private PISAManager(Context context) {
        setCustomRequestQueue(Volley.newRequestQueue(context));
    }

    /**
     * Gets the instance of the singleton PISA Manager
     * @param context The context for the Application
     * @return The instance
     */
    public static PISAManager getInstance(Context context) {
        // Created on the first call only; the context passed on later calls is ignored.
        if (sInstance == null) {
            sInstance = new PISAManager(context);
        }

        return sInstance;
    }

    /**
     * Gets the product from the cache if it has at least the basic set
     * @param asin
     * @return The product if it exists in cache and has the basic set, null if not
     */
    public Product getCachedBasicSet(String asin) {
        Product product = ProductCache.get(asin);
        // A product that is cached but lacks any field of the basic set is reported as null, the
        // same as an uncached one.
        product = product != null && product.isFetched(Product.getBasicSet()) ? product : null;

        return product;
    }


    /**
     * Manually add to ProductCache
     *
     */
    public void addToProductCache(Product product) {
        // don't overwrite the product if it exists
        if (ProductCache.get(product.getAsin()) == null) {
            // Only a product that is not yet cached is stored; an existing entry stays even if the
            // new product carries more fields.
            PISALog.i(TAG, "Product " + product.getAsin() + " manually cached");
            ProductCache.add(product.getAsin(), product);
        }
    }


    /**
     * Builds the full, authenticated URL for the request
     * @param request
     * @return
     * @throws java.net.URISyntaxException
     */
    private String getQueryUrl(PISARequest request) throws URISyntaxException {
        // The request supplies only the path and query; the base URL and auth parameters are added
        // by getAuthUrl.
        return getAuthUrl(request.getUrlPath(), request.getUrlQuery());
    }


    /**
     * Checks if request reports failure
     * @param response Response object from Volley
     * @return true if request fails
     */
    private boolean didErr(PISAResponse response) {
        // A null response counts as failure. Otherwise only a status equal to "FAILURE", ignoring
        // case, fails, so a null or any other status counts as success.
        if (null != response) {
            if ("FAILURE".equalsIgnoreCase(response.getStatus())) {
                if (null != response.getMessage())
                    PISALog.e(TAG, response.getMessage());
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }


    /**
     * Shared path for requests whose parsed response goes to the subscriber unchanged. A null
     * subscriber is only logged, because there is no one to tell; a null request is reported
     * through onError.
     */
    private <RequestType extends PISARequest, ResponseType extends PISAResponse>
    void sendPisaRequest(final PISAResultSubscriber<ResponseType> subscriber,
                         RequestType request, Class<ResponseType> responseClass) {
        if (null == subscriber) {
            PISALog.e(TAG, "Null subscriber given.");
            return;
        }

        if (null == request) {
            PISALog.e(TAG, "Null request given.");
            subscriber.onError(new Exception("Null request given."));
            return;
        }

        // If building the URL or enqueuing throws, the exception is only logged and the subscriber
        // receives no callback.
        try {
            String url = getQueryUrl(request);
            GsonRequest<ResponseType> query = new GsonRequest<ResponseType>(Request.Method.GET, url, responseClass, null,
                    new Response.Listener<ResponseType>() { @Override public void onResponse(ResponseType response) {
                        if (didErr(response)) {
                            // For a failed response, its code, not its message, becomes the
                            // exception text; the message was already logged by didErr.
                            String msg = response == null ? "Null response" : response.getCode();
                            subscriber.onError(new Exception(msg));
                        } else {
                            subscriber.onCompleted(response);
                        }
                    }},
                    new Response.ErrorListener() { @Override public void onErrorResponse(VolleyError error) {
                        // Network and parse failures from Volley arrive here and are passed on
                        // with only the error's message.
                        subscriber.onError(new Exception(error.getMessage()));
                    }});

            sRequestQueue.add(query);
        } catch (Exception e) {
            PISALog.e(TAG, e.toString());
        }
    }

  //////////////////////////////////////////////////////////////////////////////////////////////
  // SEARCH
  //////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Sends a search for PISA server
     *
     * @param request
     */
    public void sendSearchRequest(final PISAResultSubscriber<PISASearchResponse> subscriber,
                                  PISASearchRequest request) {
        sendPisaRequest(subscriber, request, PISASearchResponse.class);
    }

  //////////////////////////////////////////////////////////////////////////////////////////////
  // DETAILS
  //////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Return a list of products with the requested populated fields from the server
     * @param subscriber callbacks
     * @param request
     */
    @Deprecated
    public void sendDetailsRequest(final PISAResultSubscriber<List<Product>> subscriber,
                                   final PISADetailsRequest request) {
        // Collects the products handed to the subscriber when the answer comes from the cache.
        final List<Product> productResults = new ArrayList<Product>();

        // Single asin case
        if (null != request.getAsin()) {
            // An uncached asin gets a fresh Product holding only the asin; it is not put into
            // ProductCache here, so completeDetails will not send it round again.
            Product product = ProductCache.get(request.getAsin());
            if (null == product) {
                product = new Product(request.getAsin());
                PISALog.i(TAG, "Product not cached");
            }

            productResults.add(product);

            // If all requested fields are cached, return them.
            if (product.isFetched(request.getFields())) {
                subscriber.onCompleted(productResults);
                return;
            }

            // Final copies so the anonymous subscribers below can use them.
            final EnumSet<ProductField> requestedFields = request.getFields();
            final Product finalProduct = product;
            // A sub-field is fetched by itself when it is the only one missing, or onto a cached
            // product with basic info; completeDetails then fetches the next one.
            final EnumSet<ProductField> missing = product.needs(requestedFields);
            // Example: with basic info cached and missing = {MEDIA, REVIEWS}, alone is true, so
            // the MEDIA branch runs first and completeDetails comes back for REVIEWS. With basic
            // info missing as well, no branch matches and the /product request below is sent.
            final boolean alone = missing.size() == 1 || (product.isFetched(ProductField.BASIC_PRODUCT_INFO) && !missing.contains(ProductField.THUMBNAIL));

            // If full details can be fetched alone, request full details only
            if (requestedFields.contains(ProductField.FULL_DETAILS) &&
                    alone && missing.contains(ProductField.FULL_DETAILS)) {

                // The branches are checked in the order full details, similar, media, reviews, so
                // at most one sub-field is fetched per pass.
                PISAFullDetailsRequest fullDetailsRequest =
                        new PISAFullDetailsRequest(product.getAsin());
                sendFullDetailsRequest(new PISAResultSubscriber<FullDetails>(){

                    @Override
                    public void onError(Exception error) {
                        subscriber.onError(error);
                    }

                    @Override
                    public void onCompleted(FullDetails result) {
                        // The result is stored on the product object itself, which is also the
                        // cached instance when the product came from the cache.
                        finalProduct.setFullDetails(result);
                        completeDetails(subscriber, request, productResults);

                    }
                }, fullDetailsRequest);
                return;
            }
            // If similar items can be fetched alone, request similar items only
            else if (requestedFields.contains(ProductField.SIMILAR) &&
                    alone && missing.contains(ProductField.SIMILAR)) {
                PISASimilarAsinsRequest similarAsinsRequest = new
                        PISASimilarAsinsRequest(product.getAsin());
                sendSimilarItemsRequest(new PISAResultSubscriber<List<BasicProductInfo>>(){

                    @Override
                    public void onError(Exception error) {
                        subscriber.onError(error);
                    }

                    @Override
                    public void onCompleted(List<BasicProductInfo> result) {
                        finalProduct.setSimilarItems(result);
                        completeDetails(subscriber, request, productResults);
                    }
                }, similarAsinsRequest);
                return;
            }
            // If media can be fetched alone, request media only
            else if (requestedFields.contains(ProductField.MEDIA) &&
                    alone && missing.contains(ProductField.MEDIA)) {
                // The media request needs the product group id, taken from the basic product info.
                PISAMediaRequest mediaRequest = new PISAMediaRequest(product.getAsin(),
                        product.getBasicProduct().getProductGroupId());
                sendMediaRequest(new PISAResultSubscriber<Media>(){

                    @Override
                    public void onError(Exception error) {
                        subscriber.onError(error);
                    }

                    @Override
                    public void onCompleted(Media result) {
                        // Audio tracks are sorted into their natural order before the media is
                        // stored.
                        Collections.sort(result.getAudio().getTrack());
                        finalProduct.setMedia(result);
                        completeDetails(subscriber, request, productResults);
                    }
                }, mediaRequest);
                return;
            }
            // If reviews can be fetched alone, request reviews only
            else if (requestedFields.contains(ProductField.REVIEWS) &&
                    alone && missing.contains(ProductField.REVIEWS)) {
                // Asks for REVIEWS_COUNT reviews of this single asin.
                PISAReviewsRequest reviewsRequest = new PISAReviewsRequest(product.getAsin(),
                        REVIEWS_COUNT);
                sendReviewsRequest(new PISAResultSubscriber<CustomerReviewsInfo>(){

                    @Override
                    public void onError(Exception error) {
                        subscriber.onError(error);
                    }

                    @Override
                    public void onCompleted(CustomerReviewsInfo result) {
                        finalProduct.setCustomerReviewInfo(result);
                        completeDetails(subscriber, request, productResults);
                    }
                }, reviewsRequest);
                return;
            }
        }
        //Multiple asins case
        else if (null != request.getAsins()) {
            // Have all requested products Basic Set
            if (!needNewProductListRequest(request, productResults)) {
                subscriber.onCompleted(productResults);
                return;
            }
        } else {
            // With neither an asin nor a list of asins, the method returns without calling the
            // subscriber.
            return;
        }

        // Reached when no single sub-field branch applied, or when some listed asin lacks basic
        // info; the whole request then goes to the server.
        try {
            String url = getQueryUrl(request);
            Response.Listener<PISAProductDetailsResponse> onSuccess =
                    new Response.Listener<PISAProductDetailsResponse>() {
                        @Override
                        public void onResponse(PISAProductDetailsResponse response) {
                            // Only a response that passes didErr is cached; a failure goes to
                            // onError with its code.
                            if (!didErr(response)) {
                                // Cache products
                                final List<ProductBase> products = response.getProducts();
                                final List<Product> productList = new ArrayList<Product>();
                                // Products are cached and returned in response order; the first
                                // non-Amazon product ends the loop, so any products after it are
                                // dropped even if they are Amazon ones.
                                for (ProductBase product : products) {
                                    // Stop at the first product that is not an Amazon product
                                    if (!product.getProductType().equals(ProductBase.ProductType.AMAZON)) {
                                        break;
                                    }
                                    // The cast relies on the AMAZON type check just above.
                                    Product prod = (Product)product;
                                    // Unlike addToProductCache, this overwrites any entry already
                                    // cached for the asin.
                                    ProductCache.add(prod.getAsin(), prod);
                                    productList.add(prod);
                                }


                                // A thumbnail is preloaded only in SINGLE_PRODUCT mode, when
                                // THUMBNAIL was requested and at least one product came back; only
                                // the first product gets one.
                                if (request.getOptimizedMode().equals(PISADetailsRequest.OptimizeMode.SINGLE_PRODUCT) && null != request.getFields() && request.getFields().contains(ProductField.THUMBNAIL) && !productList.isEmpty()) {
                                    // Pull Thumbnail into memory if applicable and request optimized for it
                                    final Product prod = productList.get(0);
                                    if (null != prod.getBasicProduct()) {
                                        // Scaled to Product.getMaxThumbnailSize; completion waits
                                        // for the image callback, so the subscriber hears nothing
                                        // until imageLoaded runs.
                                        ImageLoader.getInstance().loadImage(prod.getBasicProduct().getImageUrl(), new ImageLoader.ImageLoaderListener() {
                                            @Override
                                            public void imageLoaded(Bitmap b, int index) {
                                                prod.setThumbnail(b);
                                                // Completes with the list parsed from the response,
                                                // not with productResults.
                                                completeDetails(subscriber, request, productList);
                                            }
                                        }, false, true, 0, Product.getMaxThumbnailSize());
                                    } else {
                                        // Without basic info there is no image URL to load, so
                                        // completion goes ahead without a thumbnail.
                                        completeDetails(subscriber, request, productList);
                                    }
                                } else {
                                    completeDetails(subscriber, request, productList);
                                }
                            } else {
                                String msg = response == null ? "Null response" : response.getCode();
                                subscriber.onError(new Exception(msg));
                            }
                        }
                    };
            Response.ErrorListener onError = new Response.ErrorListener() {
                @Override public void onErrorResponse(VolleyError error) {
                    // A transport failure ends the request chain with onError.
                    subscriber.onError(new Exception(error.getMessage()));
                }
            };
            GsonRequest<PISAProductDetailsResponse> query = new GsonRequest<PISAProductDetailsResponse>(Request.Method.GET, url, PISAProductDetailsResponse.class, null, onSuccess, onError);

            sRequestQueue.add(query);
        } catch (Exception e) {
            PISALog.e(TAG, e.toString());
        }
    }

    /**
     * /product fills basic info (and full details) only: while the single product still misses
     * a requested sub-field, the request goes round again to fetch it onto the cached product.
     */
    private void completeDetails(PISAResultSubscriber<List<Product>> subscriber, PISADetailsRequest request, List<Product> result) {
        // Only a product that the next request finds in the cache is completed by asking again.
        EnumSet<ProductField> missing = null == request.getAsin() || result.isEmpty() || ProductCache.get(request.getAsin()) != result.get(0)
                ? EnumSet.noneOf(ProductField.class) : result.get(0).needs(request.getFields());
        // Only the four sub-fields that sendDetailsRequest can fetch one at a time are considered;
        // a missing THUMBNAIL, for example, never triggers another pass.
        missing.retainAll(EnumSet.of(ProductField.FULL_DETAILS, ProductField.SIMILAR, ProductField.MEDIA, ProductField.REVIEWS));
        // Example: a request for basic info, MEDIA and REVIEWS on an uncached asin first runs
        // /product, then MEDIA, then REVIEWS, and after the last pass the set is empty and the
        // subscriber is called once.
        if (missing.isEmpty()) {
            subscriber.onCompleted(result);
        } else {
            // Re-entry finds the product in the cache and starts from its fields as they are now,
            // so each pass fetches the next missing sub-field.
            sendDetailsRequest(subscriber, request);
        }
    }

    /**
     * Sends the /product request directly, with no cache lookup and no caching of the result.
     */
    public void sendProductDetailsRequest(final PISAResultSubscriber<PISAProductDetailsResponse> subscriber,
                                   PISAProductDetailsRequest request) {
        sendPisaRequest(subscriber, request, PISAProductDetailsResponse.class);
    }

    /**
     * Returns true at the first asin that is uncached or lacks basic info. Products checked before
     * it stay in result; for example, with asins [A, B, C] and B uncached, result holds [A] and
     * the method returns true.
     */
    private boolean needNewProductListRequest(PISADetailsRequest request, List<Product> result) {
        List<String> asinList = request.getAsins();

        for (String asin : asinList) {
            Product product = ProductCache.get(asin);
            if (product == null || !product.isFetched(EnumSet.of(ProductField.BASIC_PRODUCT_INFO))) {
                return true;
            }
            result.add(product);
        }

        return false;
    }

    public void sendFullDetailsRequest(final PISAResultSubscriber<FullDetails> subscriber,
                                       PISAFullDetailsRequest request) {
        try {
            String url = getQueryUrl(request);
            Response.Listener<FullDetailsLookupResponse> onSuccess = new Response.Listener<FullDetailsLookupResponse>() {
                @Override
                public void onResponse(FullDetailsLookupResponse response) {
                    if (!didErr(response)) {
                        // If parsing throws JSONException, the error is logged and passed to
                        // onError.
                        FullDetails fd = null;
                        try {
                            // Turns the raw lookup response into a FullDetails object; the parse
                            // runs on Volley's response callback.
                            fd = FullDetailsParseHelper.detailsParsing(response);

                        } catch (JSONException e) {
                            PISALog.e(TAG, e.toString());
                            subscriber.onError(e);
                            return;
                        }

                        // Reached only when parsing did not throw, so fd was assigned by
                        // detailsParsing.
                        subscriber.onCompleted(fd);
                    } else {
                        String msg = response == null ? "Null response" : response.getCode();
                        subscriber.onError(new Exception(msg));
                    }
                }
            };
            Response.ErrorListener onError = new Response.ErrorListener() {
                @Override public void onErrorResponse(VolleyError error) {
                    subscriber.onError(new Exception(error.getMessage()));
                }
            };
            GsonRequest<FullDetailsLookupResponse> query = new GsonRequest<FullDetailsLookupResponse>(Request.Method.GET, url, FullDetailsLookupResponse.class, null, onSuccess, onError);
            sRequestQueue.add(query);
        } catch (Exception e) {
            // A failure while building the URL or enqueuing is only logged; the subscriber is not
            // called.
            PISALog.e(TAG, e.toString());
        }
    }

    public void sendMediaRequest(final PISAResultSubscriber<Media> subscriber,
                                 PISAMediaRequest request) {
        // The response class itself is the delivered result, so the subscriber gets the Media
        // object as parsed.
        sendPisaRequest(subscriber, request, Media.class);
    }

  ////////////////////////////////////////////////////////////////////////////////////////////////////
  // SIMILAR ITEMS
  ////////////////////////////////////////////////////////////////////////////////////////////////////

    public void sendSimilarItemsRequest(final PISAResultSubscriber<List<BasicProductInfo>> subscriber,
                                        final PISASimilarAsinsRequest request) {
        try {
            // Two requests run in sequence: the first returns only similar asins, and a second
            // fetches their product info.
            String url = getQueryUrl(request);

            Response.Listener<SimilarItemsLookupResponse> onSuccess = new Response.Listener<SimilarItemsLookupResponse>() {
                @Override
                public void onResponse(SimilarItemsLookupResponse response) {
                    if (didErr(response)) {
                        String msg = response == null ? "Null response" : response.getCode();
                        subscriber.onError(new Exception(msg));
                        return;
                    }

                    List<String> asins = response.getAsins();
                    // A null or empty asin list completes with null, not with an empty list, and
                    // no second request is sent.
                    if (asins == null || asins.isEmpty()) {
                        subscriber.onCompleted(null);
                        return;
                    }

                    try {
                        // This request object is used only to build the product lookup URL for the
                        // similar asins; it does not go through sendDetailsRequest or the cache.
                        PISADetailsRequest request = new PISADetailsRequest(response.getAsins());
                        String url = getQueryUrl(request);

                        Response.Listener<ProductLookupResponse> successListener =
                                new Response.Listener<ProductLookupResponse>() {
                                    @Override
                                    public void onResponse(ProductLookupResponse response) {
                                        // The second response is not checked with didErr, and the
                                        // products are handed over without being cached.
                                        subscriber.onCompleted(response.getProduct());
                                    }
                                };
                        Response.ErrorListener errorListener =
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        subscriber.onError(new Exception(error.getMessage()));
                                    }
                                };
                        GsonRequest<ProductLookupResponse> productRequest =
                                new GsonRequest<ProductLookupResponse>(
                                        Request.Method.GET, url, ProductLookupResponse.class, null, successListener, errorListener);

                        sRequestQueue.add(productRequest);
                    } catch (Exception e) {
                        // A failure while building the second URL is only logged, so the
                        // subscriber is not called.
                        PISALog.e(TAG, e.toString());
                    }
                }
            };
            Response.ErrorListener onError = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    subscriber.onError(new Exception(error.getMessage()));
                }
            };

            GsonRequest<SimilarItemsLookupResponse> query = new GsonRequest<SimilarItemsLookupResponse>(Request.Method.GET, url, SimilarItemsLookupResponse.class, null, onSuccess, onError);
            sRequestQueue.add(query);
        } catch (Exception e) {
            PISALog.e(TAG, e.toString());
        }
    }

  ////////////////////////////////////////////////////////////////////////////////////////////////////
  // SUGGESTION
  ////////////////////////////////////////////////////////////////////////////////////////////////////

    public void sendSearchSuggestionRequest(final PISAResultSubscriber<Suggestions> subscriber,
                                            PISASearchSuggestionRequest request) {
        // Suggestions come back exactly as parsed, with no extra processing.
        sendPisaRequest(subscriber, request, Suggestions.class);
    }

  ////////////////////////////////////////////////////////////////////////////////////////////////////
  // VARIATIONS
  ////////////////////////////////////////////////////////////////////////////////////////////////////

    public void sendVariationsRequest(final PISAResultSubscriber<Variations> subscriber,
                                      PISAVariationsRequest request) {
        // Variations are delivered as parsed; they are not stored in ProductCache.
        sendPisaRequest(subscriber, request, Variations.class);
    }

  ////////////////////////////////////////////////////////////////////////////////////////////////////
  // REVIEWS
  ////////////////////////////////////////////////////////////////////////////////////////////////////

    public void sendReviewsRequest(final PISAResultSubscriber<CustomerReviewsInfo> subscriber,
                                   PISAReviewsRequest request) {
        // Unlike the reviews branch of sendDetailsRequest, the reviews are not attached to any
        // cached product.
        sendPisaRequest(subscriber, request, CustomerReviewsInfo.class);
    }

  ////////////////////////////////////////////////////////////////////////////////////////////////////
  // IMAGES
  ////////////////////////////////////////////////////////////////////////////////////////////////////

    public void sendImagesRequest(final PISAResultSubscriber<PISAImagesResponse> subscriber,
                                  PISAImagesRequest request) {
        try {
            String url = getQueryUrl(request);
            Response.Listener<PISAImagesResponse> onSuccess = new Response.Listener<PISAImagesResponse>() {
                @Override
                public void onResponse(PISAImagesResponse response) {
                    if (!didErr(response)) {
                        // Images are sorted into their natural order before the subscriber sees
                        // the response.
                        Collections.sort(response.getImages());
                        subscriber.onCompleted(response);
                    } else {
                        String msg = response == null ? "Null response" : response.getCode();
                        subscriber.onError(new Exception(msg));
                    }
                }
            };
            Response.ErrorListener onError = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    subscriber.onError(new Exception(error.getMessage()));
                }
            };

            GsonRequest<PISAImagesResponse> query = new GsonRequest<PISAImagesResponse> (Request.Method.GET, url, PISAImagesResponse.class, null, onSuccess, onError);
            sRequestQueue.add(query);
        } catch (Exception e) {
            PISALog.e(TAG, e.toString());
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // BARCODE
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    public void sendBarcodeSearchRequest(final PISAResultSubscriber<PISASearchBarcodeResponse> subscriber,
                                  PISASearchBarcodeRequest request) {
        // The barcode response is delivered as parsed, after the shared didErr check.
        sendPisaRequest(subscriber, request, PISASearchBarcodeResponse.class);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // MODIFIED SEARCH
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    public void sendSearchModifiedRequest(final PISAResultSubscriber<PISASearchModifiedResponse> subscriber,
                                         PISASearchModifiedRequest request) {
        // Uses the shared sendPisaRequest path with the modified search response type.
        sendPisaRequest(subscriber, request, PISASearchModifiedResponse.class);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // SMART REFINEMENTS
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    public void sendSmartRefinementsRequest(final PISAResultSubscriber<PISASmartRefinementsResponse> subscriber,
                                           PISASmartRefinementsRequest request) {
        // Uses the shared sendPisaRequest path with the smart refinements response type.
        sendPisaRequest(subscriber, request, PISASmartRefinementsResponse.class);
    }

  ////////////////////////////////////////////////////////////////////////////////////////////////////
  // URL MANIPULATION
  ////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Builds the URL for the given path and query, with the authentication parameters appended
     *
     * @param suffix
     * @return
     * @throws java.net.URISyntaxException
     */

    String getAuthUrl(String suffix, String query) throws URISyntaxException {
        // Example: a "/search" path with query "keywords=shoes" gives base +
        // "/pisa/search?keywords=shoes&application=A&username=U&authtoken=<32 hex
        // digits>&ts=<seconds>". Path and query are inserted as given, with no encoding.
        StringBuilder urlBuilder = new StringBuilder();

        urlBuilder.append(sBaseUrl).append(PISAConstants.PISA_MANAGER_EXTERNAL_BASE_URL_EXTENSION)
                .append(suffix).append("?").append(query == null ? "" : query)
                .append(String.format(AUTH_INFO,getApplication(), getUsername(), genAuthToken(getTimestampInEpochSeconds())));

        return urlBuilder.toString();
    }

    private String genAuthToken(String ts){
        // A new token is made only when none exists or the last one expired; while one is cached,
        // the ts argument is ignored and the URL keeps the timestamp from the token's creation.
        if(sAuthToken == null || sAuthToken.isExpired()) {
            StringBuilder sb = new StringBuilder();
            // The hash input is secret, username, application and timestamp joined in that order
            // with no separators.
            sb.append(getSecret()).append(getUsername()).append(getApplication()).append(ts);
            // The timestamp is appended in clear after the digest, so the token string also
            // supplies the ts query parameter.
            String tempString = getMD5FromString(sb.toString()) + "&ts=" + ts;
            sAuthToken = new AuthToken(tempString);
        }

        return sAuthToken.getToken();
    }

    /**
     * The number of seconds since Jan 1, 1970, plus a random offset of zero to four seconds.
     * @return
     */
    private String getTimestampInEpochSeconds() {
        // (int)(Math.random() * 5.0) is an integer from 0 to 4, added to whole seconds; for
        // example, 1700000000123 ms gives 1700000000 plus that offset.
        long ts = System.currentTimeMillis() / 1000 + (int) (Math.random() * 5.0);
        return ts + "";
    }

    private String getMD5FromString(String str) {
        String auth = "";

        try {
            // MD5 yields 16 bytes, so a successful digest gives 32 hex characters.
            MessageDigest m = MessageDigest.getInstance("MD5");
            byte[] b = m.digest(str.getBytes("UTF-8"));
            for (int i = 0; i < b.length; ++i) {
                // Adding 0x100 makes each byte 256 to 511, so the base-16 form always has three
                // digits and substring(1) keeps two, including a leading zero: byte 0x0A becomes
                // 266, then "10a", then "0A".
                auth += Integer.toString((b[i] & 0xFF) + 0x100, 16).substring(1).toUpperCase(Locale.US);
            }

        } catch (Exception e) {
            // Failure in the middle of auth, return the string
            return str;
        }
        // Uppercase because of toUpperCase with Locale.US, which keeps the letters the same under
        // any default locale.
        return auth;
    }

    private String getUsername() {
        return sUsername;
    }

    /**
     * Public and static, unlike the username and secret getters.
     */
    public static String getApplication() {
        return sApplication;
    }

    private String getSecret() {
        return sSecret;
    }

    /**
     * Read on every URL build for the username parameter, but it reaches the token hash only when
     * the next token is generated.
     */
    public static void setUsername(String username) {
        sUsername = username;
    }

    /**
     * Like the username, used directly in each URL and in the hash of the next token generated.
     */
    public static void setApplication(String application) {
        sApplication = application;
    }

    /**
     * The secret never appears in a URL; it only goes into the token hash, so a new value takes
     * effect after the cached token expires.
     */
    public static void setSecret(String secret) {
        sSecret = secret;
    }

    /**
     * Replaces only the base; getAuthUrl still appends "/pisa" and the request path after it.
     */
    public static void setFrontendURL(String url) { sBaseUrl = url; }
}
