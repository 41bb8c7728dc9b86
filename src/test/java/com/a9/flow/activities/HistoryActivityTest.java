/*
 * Drives the saved-history screen under Robolectric against a product history that is emptied
 * before each test. Items are added through ProductHistory's static add methods before the
 * activity is built, because open() builds it and then waits for its progress bar to go, by which
 * point the list has been filled. The tests read the list through its AmazingAdapter: the sections
 * for each sort choice, a row tap that starts the brand details screen, and a long press that
 * starts an action mode whose select-all and delete empty the history.
 */
package com.a9.flow.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.a9.flow.R;
import com.a9.flow.history.FreshDatabase;
import com.a9.flow.history.ProductHistory;
import com.a9.flow.thirdparty.AmazingAdapter;
import com.a9.flow.util.ScanType;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {

    @Before
    public void freshDatabase() throws Exception {
        // This runs before every test, so items saved by an earlier test cannot change the counts
        // and sections asserted here.
        FreshDatabase.forget();
    }

    private static HistoryActivity open() throws Exception {
        final HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        // The list may still be loading when setup() returns, so the test holds on waitFor,
        // reached through NewSearchActivityTest, until the progress bar is GONE.
        NewSearchActivityTest.waitFor(() -> activity.findViewById(R.id.flow_progress_bar).getVisibility() == View.GONE);
        return activity;
    }

    private static AmazingAdapter adapter(HistoryActivity a_activity) {
        return (AmazingAdapter) ((ListView) a_activity.findViewById(R.id.productHistoryList)).getAdapter();
    }

    /**
     * Opens the sort dialog through the action_sort menu item and clicks the dialog row for a_row.
     * Rows 0 to 3 map to item1 to item4, and any other value throws
     * ArrayIndexOutOfBoundsException. Returns the adapter's section titles as one string, for
     * example "[Logo (1 item), Phone (1 item), URL (1 item)]".
     */
    private static String sortBy(HistoryActivity a_activity, int a_row) {
        a_activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_sort));
        ShadowDialog.getLatestDialog().findViewById(new int[] { R.id.item1, R.id.item2, R.id.item3, R.id.item4 }[a_row]).performClick();
        return Arrays.toString(adapter(a_activity).getSections());
    }

    @Test
    public void savedItemsInSectionsForEachSortAndATapOpensTheItem() throws Exception {
        ProductHistory.addBrand("Nordwind", "Nordwind", ScanType.LOGO, null);
        ProductHistory.addText("http://calla.example", "http://calla.example", "URL", ScanType.TEXT_URL);
        ProductHistory.addText("tel:5551234", "5551234", "Phone", ScanType.TEXT_PHONE);
        HistoryActivity activity = open();
        assertEquals(3, adapter(activity).getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.history_no_items).getVisibility());

        // All saved today: one date section.
        assertTrue(sortBy(activity, 0).matches("\\[.+ \\(3 items\\)\\]"));
        // Each of the three items falls in a section of its own, so every header reads "(1 item)",
        // and the sections come back in alphabetical order.
        assertEquals("[Logo (1 item), Phone (1 item), URL (1 item)]", sortBy(activity, 1));
        assertEquals("[Brand (1 item), Other Products (1 item), Phone (1 item)]", sortBy(activity, 2));
        // Sections are keyed by the first character of the name passed second to each add call: 5
        // from 5551234, H from the URL and N from Nordwind. The digit sorts before the letters.
        assertEquals("[5 (1 item), H (1 item), N (1 item)]", sortBy(activity, 3));

        ListView list = (ListView) activity.findViewById(R.id.productHistoryList);
        // Adapter order follows the last sort chosen, so the Nordwind row is found by its id, not
        // by position. Clicking the view that getView builds for that row fires the row's own
        // click listener.
        for (int i = 0; i < 3; i++) {
            ProductHistory<?> item = (ProductHistory<?>) adapter(activity).getItem(i);
            if ("Nordwind".equals(item.getId())) {
                adapter(activity).getView(i, null, list).performClick();
            }
        }
        assertEquals(BrandDetailsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void longPressSelectsAndTheActionModeDeletesAll() throws Exception {
        ProductHistory.addBrand("Nordwind", "Nordwind", ScanType.LOGO, null);
        ProductHistory.addBrand("Calla", "Calla", ScanType.LOGO, null);
        final HistoryActivity activity = open();
        ListView list = (ListView) activity.findViewById(R.id.productHistoryList);
        View row = adapter(activity).getView(0, null, list);
        // Calling the list's long-click listener directly for row 0 starts selection, which is why
        // the action mode title then counts one item.
        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);

        android.support.v7.view.ActionMode mode = actionMode(activity);
        assertEquals("1 " + activity.getString(R.string.selected), mode.getTitle().toString());
        mode.getMenu().performIdentifierAction(R.id.action_select_all, 0);
        assertEquals("2 " + activity.getString(R.string.selected), mode.getTitle().toString());
        mode.getMenu().performIdentifierAction(R.id.action_delete, 0);
        // Delete opens a dialog, and item1 in it goes on with the deletion. The wait below ends
        // only when the no-items message shows, so the deletion has to reach the list.
        ShadowDialog.getLatestDialog().findViewById(R.id.item1).performClick();

        NewSearchActivityTest.waitFor(() -> activity.findViewById(R.id.history_no_items).getVisibility() == View.VISIBLE);
        assertTrue(ProductHistory.getAllItems().isEmpty());
    }

    /**
     * Reads the private m_actionMode field by reflection. Renaming or retyping that field makes
     * this throw NoSuchFieldException or ClassCastException.
     */
    private static android.support.v7.view.ActionMode actionMode(HistoryActivity a_activity) throws Exception {
        Field mode = HistoryActivity.class.getDeclaredField("m_actionMode");
        mode.setAccessible(true);
        return (android.support.v7.view.ActionMode) mode.get(a_activity);
    }
}
