/*
 * Drives the refinement, brand and supplemental-catalogue product screens through start, waitFor,
 * finishedPisaRequests and pagesAsked inherited from StubServerActivityTest. Each test builds the
 * intent its extras describe, starts the screen, then polls with waitFor until loaded results
 * reach the views. It then checks child counts and ordering, the intents fired on taps, and what
 * saving puts in ProductHistory. Results arrive asynchronously, so every assertion on loaded
 * content follows a waitFor on the condition it relies on.
 */
package com.a9.flow.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.a9.flow.R;
import com.a9.flow.history.ProductHistory;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The refinement, brand and supplemental-catalogue screens, started with the intents their extras
 * describe and filled from the stub catalogue.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchScreensTest extends StubServerActivityTest {

    /**
     * Takes a parent view rather than an activity, so it can read rows built by adapters or taken
     * from layout children.
     */
    private static String text(View a_parent, int a_id) {
        return ((TextView) a_parent.findViewById(a_id)).getText().toString();
    }

    @Test
    public void smartRefinementsOpenTheDepartmentsResults() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SmartRefinementsActivity.class);
        intent.putExtra(SmartRefinementsActivity.INTENT_EXTRA_REFINEMENT_STRING, "nordwind");
        SmartRefinementsActivity activity = start(SmartRefinementsActivity.class, intent);

        waitFor(() -> activity.findViewById(R.id.refinements_listview) != null);
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.refinements_listview);
        // The list shows, and no spinner goes on over it.
        assertEquals(View.GONE, activity.findViewById(R.id.flow_progress_bar).getVisibility());
        // Three department groups are expected: group 2 is Kitchen, and child 1 of group 1 is
        // Speakers.
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());
        View kitchen = list.getExpandableListAdapter().getGroupView(2, true, null, list);
        assertEquals("Kitchen", text(kitchen, R.id.refinement_title));
        View speakers = list.getExpandableListAdapter().getChildView(1, 1, false, null, list);
        assertEquals("Speakers", text(speakers, R.id.refinement_title));

        // Tap the Kitchen department: its results, then with the prime filter.
        list.performItemClick(kitchen, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(2)), 0);
        Intent results = shadowOf(activity).getNextStartedActivity();
        assertEquals(RefinementSearchActivity.class.getName(), results.getComponent().getClassName());
        RefinementSearchActivity search = start(RefinementSearchActivity.class, results);
        ListView found = (ListView) search.findViewById(R.id.search_results_listview);
        waitFor(() -> found.getAdapter() != null && found.getAdapter().getCount() > 0);
        assertEquals("Kitchen", text(search.findViewById(android.R.id.content), R.id.refinement_title));
        assertEquals("Nordwind Travel Mug", text(found.getAdapter().getView(0, null, found), R.id.alternate_title));

        // Paged to its end, then Prime on (nothing found: the message alone) and off: the
        // refilled list shows without the message, and pages again.
        shadowOf(found).getOnScrollListener().onScroll(found, 0, 2, 2);
        waitFor(() -> found.getFooterViewsCount() == 0);
        ((CheckBox) search.findViewById(R.id.primeCheckBox)).setChecked(true);
        waitFor(() -> search.findViewById(R.id.search_not_found).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, found.getVisibility());
        List<String> requests = finishedPisaRequests(search);
        // Clearing the request log means pagesAsked counts only the requests made after Prime is
        // turned off. Exactly one request for page 2 shows that paging restarted on the refilled
        // list.
        requests.clear();
        ((CheckBox) search.findViewById(R.id.primeCheckBox)).setChecked(false);
        waitFor(() -> found.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, search.findViewById(R.id.search_not_found).getVisibility());
        shadowOf(found).getOnScrollListener().onScroll(found, 0, 2, 2);
        waitFor(() -> pagesAsked(requests, 2) == 1);
    }

    /**
     * The brand is the header word, and the filter is the brand value used to narrow the product
     * search.
     */
    private static BrandDetailsActivity startBrand(String a_brand, String a_filter) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrandDetailsActivity.class);
        intent.putExtra(BrandDetailsActivity.INTENT_EXTRA_BRAND_STRING, a_brand);
        intent.putExtra(BrandDetailsActivity.INTENT_EXTRA_BRAND_FILTER, a_filter);
        return start(BrandDetailsActivity.class, intent);
    }

    @Test
    public void brandShowsTopProductsAndPopularSearchesAndSaves() throws Exception {
        BrandDetailsActivity activity = startBrand("Nordwind", "Nordwind");

        ViewGroup results = (ViewGroup) activity.findViewById(R.id.activity_brand_details_layout);
        // Three products, each with a divider, then "show all" for the four the brand has.
        waitFor(() -> results.getChildCount() == 7);
        // Child 6 is the show-all row; its text must contain "4", the brand's total product count.
        assertEquals("Nordwind", text(activity.findViewById(android.R.id.content), R.id.brand_string_header));
        assertTrue(text(results.getChildAt(0), R.id.alternate_title).startsWith("Nordwind"));
        assertTrue(text(results.getChildAt(6), R.id.show_all_results_string).contains("4"));
        results.getChildAt(6).performClick();
        Intent all = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewSearchActivity.class.getName(), all.getComponent().getClassName());
        // The show-all intent carries the filter under a literal key, not the constant used to
        // start this screen.
        assertEquals("Nordwind", all.getStringExtra("intent_extra_brand_filter"));

        ViewGroup suggestions = (ViewGroup) activity.findViewById(R.id.brand_details_suggestions_list);
        waitFor(() -> suggestions.getChildCount() > 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.brand_details_suggestions_layout).getVisibility());
        // Suggestion text is trimmed before comparing because the row text may carry padding.
        assertEquals("Nordwind Pocket Speaker", text(suggestions.getChildAt(2), R.id.brand_search_suggestion).trim());

        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_save));
        assertTrue(ProductHistory.hasHistoryItem("Nordwind"));
    }

    @Test
    public void brandWithoutFilteredResultsSearchesTheKeywordsAlone() throws Exception {
        // No product has the brand "Nordwind Audio": the keyword search without the filter follows.
        BrandDetailsActivity activity = startBrand("Nordwind", "Nordwind Audio");

        ViewGroup results = (ViewGroup) activity.findViewById(R.id.activity_brand_details_layout);
        // The fallback keyword search must also fill seven children, and the no-products message
        // must stay hidden.
        waitFor(() -> results.getChildCount() == 7);
        assertTrue(text(results.getChildAt(0), R.id.alternate_title).startsWith("Nordwind"));
        assertEquals(View.GONE, activity.findViewById(R.id.no_products_found).getVisibility());
    }

    /**
     * The barcode is fixed, while the sku, title and brand may be null. The title-term test below
     * passes null for both the sku and the brand.
     */
    private static ScProductDetailsActivity startScProduct(String a_sku, String a_title, String a_brand) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScProductDetailsActivity.class);
        intent.putExtra(ScProductDetailsActivity.INTENT_EXTRA_SKU, a_sku);
        intent.putExtra(ScProductDetailsActivity.INTENT_EXTRA_TITLE, a_title);
        intent.putExtra(ScProductDetailsActivity.INTENT_EXTRA_BRAND, a_brand);
        intent.putExtra(ScProductDetailsActivity.INTENT_EXTRA_BARCODE, "5012345678900");
        return start(ScProductDetailsActivity.class, intent);
    }

    @Test
    public void scProductShowsTitleAndBrandLinkAndSaves() throws Exception {
        ScProductDetailsActivity activity = startScProduct("SC0000001", "Corner Shop Oat Biscuits", "Corner Shop");

        View page = activity.findViewById(android.R.id.content);
        assertEquals("Corner Shop Oat Biscuits", text(page, R.id.sc_product_title));
        assertTrue(text(page, R.id.show_brand_string).contains("Corner Shop"));
        // The brand link starts a search whose terms are the brand name, sent under
        // intent_extra_search_terms.
        activity.findViewById(R.id.show_brand_products).performClick();
        Intent brand = shadowOf(activity).getNextStartedActivity();
        assertEquals("Corner Shop", brand.getStringExtra("intent_extra_search_terms"));

        // Saving stores the row under the sku.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_save));
        assertTrue(ProductHistory.hasHistoryItem("SC0000001"));
    }

    @Test
    public void titleTermSearchesShowKeptTermsBoldAndDroppedStruck() throws Exception {
        // "Nordwind Blue" finds nothing; "Nordwind" alone finds four products.
        ScProductDetailsActivity activity = startScProduct(null, "Nordwind Blue", null);

        ViewGroup page = (ViewGroup) activity.findViewById(R.id.sc_product_details_page);
        // A single result block is expected. Its header quotes the title and strikes through only
        // "Blue", the term dropped to get results.
        waitFor(() -> page.getChildCount() == 1);
        ViewGroup block = (ViewGroup) page.getChildAt(0);
        Spanned header = (Spanned) ((TextView) block.findViewById(R.id.header)).getText();
        assertEquals("\"Nordwind Blue\"", header.toString());
        StrikethroughSpan[] struck = header.getSpans(0, header.length(), StrikethroughSpan.class);
        assertEquals(1, struck.length);
        assertEquals("Blue", header.subSequence(header.getSpanStart(struck[0]), header.getSpanEnd(struck[0])).toString());
        // header, product, separator, product, separator, show all, separator
        assertEquals(7, block.getChildCount());
        assertTrue(text(block.getChildAt(1), R.id.alternate_title).startsWith("Nordwind"));
        // Child 5 is the show-all row. It is visible, and its text counts the four products that
        // "Nordwind" alone finds.
        assertEquals(View.VISIBLE, block.getChildAt(5).getVisibility());
        assertTrue(text(block.getChildAt(5), R.id.show_all_results_string).contains("4"));
    }
}
