/*
 * Runs the search screen under Robolectric against the stub server from StubServerActivityTest,
 * and is the class through which the other activity tests reach waitFor. Each test builds
 * NewSearchActivity from an intent with search terms and, optionally, a brand filter. It then
 * waits until the result adapter holds an exact number of products before it asserts anything. The
 * tests cover opening a result, paging on scroll until a page comes back empty, the
 * primeFilterLayout filter and how it is dropped for a brand with no match, not-found and failed
 * searches, department refinements, and typed suggestions.
 */
package com.a9.flow.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.a9.flow.R;
import com.a9.flow.fragments.SmartRefinementFragment;
import com.a9.flow.util.TextSearchUtil;
import com.a9.flow.widgets.InfiniteListView;
import com.a9.pisa.product.fields.BasicProductInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NewSearchActivityTest extends StubServerActivityTest {

    /** As BrandDetailsActivity sends it: terms, and the brand filter when there is one. */
    private static NewSearchActivity search(String a_terms, String a_brand) {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, NewSearchActivity.class);
        // These extra keys are literal strings, so they must match the keys NewSearchActivity
        // reads, or the search runs without its terms or brand.
        intent.putExtra("intent_extra_search_terms", a_terms);
        if (a_brand != null) {
            intent.putExtra("intent_extra_brand_filter", a_brand);
        }
        // setup() drives the activity through create, start and resume. Results are waited for
        // separately by the callers.
        return Robolectric.buildActivity(NewSearchActivity.class, intent).setup().get();
    }

    private static InfiniteListView results(NewSearchActivity a_activity) {
        return (InfiniteListView) a_activity.findViewById(R.id.search_results_listview);
    }

    /**
     * Keeps only BasicProductInfo items and skips any other item type. A null adapter, meaning
     * nothing has been set yet, gives an empty list instead of a crash.
     */
    private static List<String> asins(NewSearchActivity a_activity) {
        List<String> asins = new ArrayList<String>();
        ListAdapter adapter = results(a_activity).getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof BasicProductInfo) {
                asins.add(((BasicProductInfo) item).getAsin());
            }
        }
        return asins;
    }

    private static void waitForResults(final NewSearchActivity a_activity, final int a_count) throws InterruptedException {
        // The condition needs an exact count, so 4 results never satisfy a wait for 2.
        waitFor(() -> asins(a_activity).size() == a_count);
    }

    @Test
    public void searchListsResultsAndAResultOpensItsProductPage() throws Exception {
        NewSearchActivity activity = search("nordwind", null);
        waitForResults(activity, 4);
        assertEquals("nordwind", activity.getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_params_layout).getVisibility());

        InfiniteListView list = results(activity);
        list.performItemClick(null, 1, 0);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // The product page URL must contain "/dp/", then the ASIN of row 1 read back from the same
        // adapter, then a slash.
        assertTrue(web.getStringExtra(activity.getString(R.string.extraUrl)).contains("/dp/" + asins(activity).get(1) + "/"));
    }

    @Test
    public void scrollingToTheEndAsksForTheNextPageOnlyUntilAPageComesBackEmpty() throws Exception {
        final NewSearchActivity activity = search("nordwind", null);
        waitForResults(activity, 4);
        final InfiniteListView list = results(activity);
        // The single footer is the loading row, which stays while more pages may come.
        assertEquals(1, list.getFooterViewsCount());

        // The loading row reaches the screen: page 2 is asked for; it is empty, so the row goes.
        shadowOf(list).getOnScrollListener().onScroll(list, 0, 5, 5);
        waitFor(() -> list.getFooterViewsCount() == 0);
        // The empty page adds no rows, so the count stays at 4.
        assertEquals(4, asins(activity).size());

        // Prime on and off refills the same list: it pages again (once its end shows, perhaps at
        // its first layout), each time to its end.
        activity.findViewById(R.id.primeFilterLayout).performClick();
        waitForResults(activity, 2);
        // After filtering there are 2 results plus the loading row, which makes 3 visible out of
        // 3.
        shadowOf(list).getOnScrollListener().onScroll(list, 0, 3, 3);
        waitFor(() -> list.getFooterViewsCount() == 0);
        // Taken before the filter is switched off again. The last wait counts page-2 asks in this
        // list through pagesAsked and needs exactly one.
        List<String> requests = finishedPisaRequests(activity);
        activity.findViewById(R.id.primeFilterLayout).performClick();
        waitForResults(activity, 4);
        shadowOf(list).getOnScrollListener().onScroll(list, 0, 5, 5);
        waitFor(() -> pagesAsked(requests, 2) == 1);
    }

    @Test
    public void primeFilterBrandDropAndNotFound() throws Exception {
        NewSearchActivity activity = search("nordwind", null);
        waitForResults(activity, 4);
        activity.findViewById(R.id.primeFilterLayout).performClick();
        // Only products whose best offer is fast-delivery remain.
        waitForResults(activity, 2);
        // Of the four unfiltered stub results, only these two pass the filter.
        assertEquals("[B0STUB0002, B0STUB0003]", asins(activity).toString());

        // A brand with no such product: the filter is dropped and the search runs without it.
        NewSearchActivity brand = search("speaker", "Calla");
        waitForResults(brand, 1);
        assertEquals("B0STUB0003", asins(brand).get(0));

        final NewSearchActivity none = search("xylophone", null);
        waitFor(() -> none.findViewById(R.id.search_not_found).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, none.findViewById(R.id.search_params_layout).getVisibility());
        // The message alone: no loading row spins under it.
        assertEquals(0, results(none).getCount());

        // The service stopped: the search fails, and the message shows alone too.
        m_server.stop();
        final NewSearchActivity failed = search("lantern", null);
        waitFor(() -> failed.findViewById(R.id.search_not_found).getVisibility() == View.VISIBLE);
        assertEquals(0, results(failed).getCount());
    }

    @Test
    public void departmentRefinementNarrowsTheResults() throws Exception {
        final NewSearchActivity activity = search("nordwind", null);
        waitForResults(activity, 4);
        activity.findViewById(R.id.refinement_title).performClick();
        // The refinements list appears after the title click, and its adapter only once the lookup
        // returns. The null check also guards the cast.
        waitFor(() -> activity.findViewById(R.id.refinements_listview) != null
                && ((ExpandableListView) activity.findViewById(R.id.refinements_listview)).getExpandableListAdapter() != null);
        ExpandableListView departments = (ExpandableListView) activity.findViewById(R.id.refinements_listview);
        // "All departments", then the top departments holding matches; Electronics has Headphones.
        assertEquals(3, departments.getExpandableListAdapter().getGroupCount());
        // Group 1 is the first department after "All departments", and child 0 is its first
        // sub-department.
        View child = departments.getExpandableListAdapter().getChildView(1, 0, false, null, departments);
        assertEquals("Headphones", ((TextView) child.findViewById(R.id.refinement_title)).getText().toString());
        // performItemClick takes a flat list position, so the packed position for group 1, child 0
        // is converted through getFlatListPosition.
        departments.performItemClick(child, departments.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);

        waitForResults(activity, 2);
        assertEquals("[B0STUB0001, B0STUB0002]", asins(activity).toString());
        // The refinement title now shows the chosen path, department then sub-department.
        assertEquals("Electronics > Headphones", ((TextView) activity.findViewById(R.id.refinement_title)).getText().toString());

        // Shown again, the departments get a later lookup that finds none: its message alone.
        activity.findViewById(R.id.refinement_title).performClick();
        // Idling the main looper lets the work posted by the click run before the fragment is
        // looked up by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        SmartRefinementFragment fragment = (SmartRefinementFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(SmartRefinementFragment.class.getSimpleName());
        ExpandableListView shown = (ExpandableListView) fragment.getView().findViewById(R.id.refinements_listview);
        View message = fragment.getView().findViewById(R.id.no_refinements_message);
        assertEquals(3, shown.getExpandableListAdapter().getGroupCount());
        fragment.doRefinementsLookup(activity, "xylophone");
        // The wait accepts either outcome, so a list refilled with different groups still ends the
        // wait. The asserts below then fail instead of the test hanging.
        waitFor(() -> message.getVisibility() == View.VISIBLE || shown.getExpandableListAdapter().getGroupCount() != 3);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(View.GONE, shown.getVisibility());
    }

    @Test
    public void typingShowsSuggestionsFromTheServer() throws Exception {
        NewSearchActivity activity = Robolectric.buildActivity(NewSearchActivity.class).setup().get();
        // Idling the main looper runs the work posted during setup before the view tree is
        // searched.
        shadowOf(Looper.getMainLooper()).idle();
        final AutoCompleteTextView searchView = findSearchView(activity);
        searchView.setText("cal");
        // After typing the prefix "cal", the test waits for one server suggestion, then expects
        // the longer one in the same list.
        waitFor(() -> suggestions(searchView).contains("Calla"));
        assertTrue(suggestions(searchView).contains("Calla Electric Kettle"));
    }

    private static AutoCompleteTextView findSearchView(NewSearchActivity a_activity) {
        // No id is used here: the first AutoCompleteTextView found in the window's view tree is
        // taken.
        return (AutoCompleteTextView) findByClass(a_activity.getWindow().getDecorView(), AutoCompleteTextView.class);
    }

    /**
     * A depth-first, pre-order search. It returns a_view itself if it matches, otherwise the first
     * match among its children in index order, and null if nothing matches.
     */
    private static View findByClass(View a_view, Class<?> a_class) {
        if (a_class.isInstance(a_view)) {
            return a_view;
        }
        if (a_view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) a_view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findByClass(group.getChildAt(i), a_class);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Casts each adapter item to TextSearchUtil.SearchSuggestion and reads its suggestion field.
     * An item of another type throws ClassCastException, and a null adapter throws
     * NullPointerException.
     */
    private static List<String> suggestions(AutoCompleteTextView a_view) {
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < a_view.getAdapter().getCount(); i++) {
            list.add(((TextSearchUtil.SearchSuggestion) a_view.getAdapter().getItem(i)).suggestion);
        }
        return list;
    }
}
