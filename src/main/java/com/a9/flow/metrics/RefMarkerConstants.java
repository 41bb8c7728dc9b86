package com.a9.flow.metrics;

/**
 * RefMarker combines these codes. For example, a tablet image match gives "vs_fl_app_at_im".
 */
public class RefMarkerConstants {
    /* TODO: must be updated if a new scan type is added */
    public static final String SCAN_TYPE_BARCODE                = "bc";
    public static final String SCAN_TYPE_IMAGEMATCH             = "im";
    public static final String SCAN_TYPE_TEXT                   = "text";
    public static final String SCAN_TYPE_SUPPLEMENTAL_CATALOG   = "sc";
    public static final String SCAN_TYPE_BRAND                  = "br";
    public static final String UNKNOWN                          = "uk";

    /* TODO: must be updated if logRefMarkerForBrand is modified */
    public static final String BRAND_SUFFIX_PRODUCT             = "pr";
    public static final String BRAND_SUFFIX_TOP_SEARCH          = "ts";

    /* Device types */
    public static final String DEVICE_TYPE_TABLET               = "at";
    public static final String DEVICE_TYPE_PHONE                = "ap";

    /**
     * PREFIX already ends in "_", so the device code is appended directly after it.
     */
    public static final String PREFIX                           = "vs_fl_app_";
}
