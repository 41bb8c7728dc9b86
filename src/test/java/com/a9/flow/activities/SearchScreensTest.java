package com.a9.flow.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.a9.flow.R;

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

        ((CheckBox) search.findViewById(R.id.primeCheckBox)).setChecked(true);
        waitFor(() -> search.findViewById(R.id.search_not_found).getVisibility() == View.VISIBLE);
    }
}
