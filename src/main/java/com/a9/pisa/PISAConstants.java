/*
 * Holds the string pieces that PISAManager joins into request URLs. These are path suffixes placed
 * after the base URL and its "/pisa" extension, and query fragments that are format patterns
 * filled with String.format. Fragments that start with "&" are meant to follow a leading fragment
 * without one, such as the keywords, barcode or asin ones. Catalog values start with a comma so
 * they can be appended after a first catalog entry.
 */
package com.a9.pisa;

public class PISAConstants {

    //  URL Paths
    public static final String PATH_SEARCH = "/search";
    public static final String PATH_BARCODE = "/search/barcode";
    public static final String PATH_PROD_DETAILS = "/product";
    public static final String PATH_MEDIA = "/product/media";
    public static final String PATH_SUGGESTION = "/suggestion";
    public static final String PATH_REFINEMENT = "/search/refinement";
    public static final String PATH_VARIATION = "/variation";
    public static final String PATH_REVIEWS = "/reviews";
    public static final String PATH_IMAGES  = "/product/images";
    public static final String PATH_BROWSE  = "/browse";


    // Query Fields
    public static final String QUERY_KEYWORDS = "keywords=%s";
    public static final String QUERY_PAGESIZE = "&pageSize=%d";
    public static final String QUERY_PAGENUMBER = "&pageNumber=%d";
    public static final String QUERY_BARCODE = "barcode=%s";
    public static final String QUERY_BARCODE_TYPE = "&barcodeType=%s";
    public static final String QUERY_ASIN= "asin=%s";
    public static final String QUERY_ASINS= "asins=%s";
    /**
     * Generic pair: both the parameter name and its value are taken from the format arguments.
     */
    public static final String QUERY_KEY_VALUE = "&%s=%s";
    public static final String QUERY_PRODUCT_GROUP_ID = "&productGroupId=%s";
    public static final String QUERY_RETURNREFINEMENT = "&returnRefinement=true";
    public static final String QUERY_BRANDTEXTBIN = "&brandtextbin=%s";
    public static final String QUERY_RELATED_TRUE = "&related=true";
    public static final String QUERY_MEDIA_TRUE = "&medias=true";
    public static final String QUERY_FULL_DETAILS_TRUE = "&fullDetails=true";
    public static final String QUERY_CATALOG = "&catalogs=%s";
    /**
     * The comma prefix lets each catalog name be chained onto an earlier entry inside the value of
     * QUERY_CATALOG.
     */
    public static final String QUERY_CATALOG_AMAZON = ",amazon";
    public static final String QUERY_CATALOG_FRESH = ",amazonfreshall";
    public static final String QUERY_CATALOG_SC = ",supplementalcatalog";

    public static final String QUERY_CATALOG_FRESH_LAX = ",amazonfreshlax";
    public static final String QUERY_CATALOG_FRESH_SEA = ",amazonfreshsea";
    public static final String QUERY_CATALOG_FRESH_SFO = ",amazonfreshsfo";
    /**
     * Contains no placeholders, so it is appended as is, like the other "=true" switches.
     */
    public static final String QUERY_IMAGE_CONSTRAINTS = "&amazonOnly=true&size=LG";
    public static final String QUERY_MODIFIED_KEYWORD_ENABLED = "&isModifiedKeywordEnabled=true";

    public static final String QUERY_PRIME_ONLY = "&is_prime_benefit=1";
    public static final String QUERY_METRIC_CLIENT_TAG = "&clienttag=%s";

    // PISA server base URL
    public static final String PISA_MANAGER_EXTERNAL_BASE_URL = "https://match-visualsearch.amazon.com";

    // PISA Server URL path extension
    public static final String PISA_MANAGER_EXTERNAL_BASE_URL_EXTENSION = "/pisa";
}
