/*
 * Builds reference-marker strings from a fixed prefix, a tablet-or-phone code and a scan-type
 * code, and stores them on the RefMarker that FlowApplication returns; toString later appends a
 * one-based list position. The static methods are the entry points: logRefMarkerByScanType sets
 * the prefix and clears the position, while logRefMarkerForBrand adds a brand suffix and keeps the
 * position it is given. Failures such as a null scan type or a context that is not a
 * FlowApplication are caught and logged before anything is stored.
 */
package com.a9.flow.metrics;

import com.a9.flow.FlowApplication;
import com.a9.flow.logging.FlowLog;
import com.a9.flow.util.ScanType;

public class RefMarker
{
    private static final String TAG = "RefMarker";

    private String prefix;
    private int listPosition;

    /**
     * For a phone and BARCODE this yields vs_fl_app_ap_bc. UNKNOWN gives vs_fl_app_ap_uk and then
     * reaches default, which only breaks. A scan type with no case leaves the string ending in the
     * underscore.
     */
    private static StringBuilder getRefMarkerByScanType(ScanType scanType)
    {
        boolean isTabletDevice = ((FlowApplication) FlowApplication.getAppContext()).isTabletDevice();

        StringBuilder refBuilder = new StringBuilder();

        refBuilder.append(RefMarkerConstants.PREFIX);

        String refMarkerDevicePrefix;
        if (isTabletDevice) {
            refMarkerDevicePrefix = RefMarkerConstants.DEVICE_TYPE_TABLET;
        } else {
            refMarkerDevicePrefix = RefMarkerConstants.DEVICE_TYPE_PHONE;
        }

        refBuilder.append(refMarkerDevicePrefix).append("_");

        switch (scanType)
        {
          case BARCODE:
              refBuilder.append(RefMarkerConstants.SCAN_TYPE_BARCODE);
              break;
          case TEXT_SEARCH:
              refBuilder.append(RefMarkerConstants.SCAN_TYPE_TEXT);
              break;
          case LOGO:
              refBuilder.append(RefMarkerConstants.SCAN_TYPE_BRAND);
              break;
          case SUPPLEMENTAL_CATALOG:
              refBuilder.append(RefMarkerConstants.SCAN_TYPE_SUPPLEMENTAL_CATALOG);
              break;
          case IMAGE_SEARCH:
              refBuilder.append(RefMarkerConstants.SCAN_TYPE_IMAGEMATCH);
              break;
          case UNKNOWN:
            refBuilder.append(RefMarkerConstants.UNKNOWN);
            default:
                break;
        }

        return refBuilder;
    }

    public static RefMarker getRefMarkerFromApplicationContext() {
        FlowApplication app = (FlowApplication) FlowApplication.getAppContext();
        return app.getRefMarker();
    }

    public static void logRefMarkerByScanType(ScanType scanType)
    {
        try {
            StringBuilder refMarker = getRefMarkerByScanType(scanType);
            RefMarker currentRefMarker = getRefMarkerFromApplicationContext();
            currentRefMarker.setPrefix(refMarker.toString());
            // Passing -1 stores zero, so toString omits the position until a later list click sets
            // one.
            logListClickPosition(-1);
        } catch (Exception e) {
            FlowLog.e(TAG, "Error in logRefMarkerByScanType:  ", e);
        }
    }

    public static void logListClickPosition(int position) {
        try {
            RefMarker currentRefMarker = getRefMarkerFromApplicationContext();
            currentRefMarker.setListPosition(position);
        } catch (Exception e) {
            FlowLog.e(TAG, "Error in logRefMarkerByScanType:  ", e);
        }
    }

    public static void logRefMarkerForBrand(boolean isProductSearch, int position) {
        try {
            // On a tablet, a product search at position 2 gives the prefix vs_fl_app_at_br_pr and
            // listPosition 3, so toString returns vs_fl_app_at_br_pr_3.
            StringBuilder refMarker = getRefMarkerByScanType(ScanType.LOGO);
            refMarker.append("_");
            if(isProductSearch)
            {
                refMarker.append(RefMarkerConstants.BRAND_SUFFIX_PRODUCT);
            }
            else
            {
                refMarker.append(RefMarkerConstants.BRAND_SUFFIX_TOP_SEARCH);
            }

            RefMarker currentRefMarker = getRefMarkerFromApplicationContext();
            currentRefMarker.setPrefix(refMarker.toString());
            currentRefMarker.setListPosition(position);
        } catch (Exception e) {
            FlowLog.e(TAG, "Error in logRefMarkerByScanType:  ", e);
        }
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    private void setListPosition(int listPosition) {
        // Stored one-based; a value of zero or less means no position is appended
        this.listPosition = listPosition + 1;
    }

    @Override
    public String toString() {
        // With a null prefix this returns null when no position is set, and text starting with
        // null_ when one is, because string concatenation turns null into the word null.
        String refMarkerString = prefix;
        if (listPosition > 0) {
            refMarkerString=refMarkerString + "_" + listPosition;
        }
        return refMarkerString;
    }
}
