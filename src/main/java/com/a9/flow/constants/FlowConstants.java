/*
 * Holds app-wide constants: credential strings for a release server account and a debug server
 * account, a product page format string, preference keys and the help screen pages.
 */
package com.a9.flow.constants;

import com.a9.flow.R;
import com.a9.flow.models.HelpScreen;

public class FlowConstants {

    public static final String FLOW_SERVER_USER = "flowusr";
    public static final String FLOW_SERVER_SECRET = "YOUR_FLOW_SERVER_SECRET";
    public static final String FLOW_SERVER_APPLICATION_KEY = "YOUR_FLOW_SERVER_APPLICATION_KEY";

    public static final String FLOW_SERVER_DEBUG_USER = "flowtest";
    public static final String FLOW_SERVER_DEBUG_SECRET = "YOUR_FLOW_SERVER_DEBUG_SECRET";
    public static final String FLOW_SERVER_DEBUG_APPLICATION_KEY = "YOUR_FLOW_SERVER_DEBUG_APPLICATION_KEY";

    /**
     * Format string with two %s slots, filled in the order the arguments are passed.
     */
    public static final String AMAZON_PRODUCT_DETAIL_URL = "http://www.amazon.com/dp/%s/ref=%s";

    /** Preference keys */
    public static final String PREF_KEY_DISABLE_DATA_COLLECT = "pref_key_disable_data_collection";
    public static final String PREF_KEY_CLEAR_DATA = "pref_clear_data";

    /**
     * Each entry pairs a message string resource with an image resource; the array holds three
     * pages.
     */
    public static final HelpScreen[] HELP_SCREEN_PAGES = {
            new HelpScreen(R.string.help_a_message, R.drawable.img_help_01),
            new HelpScreen(R.string.help_b_message, R.drawable.img_help_02),
            new HelpScreen(R.string.help_c_message, R.drawable.img_help_03)
    };

}
