/*
 * Runs paged search and prefix suggestions against the stub server's catalogue. A single Listener
 * serves as both the search listener and the suggestion subscriber and counts every callback.
 * await waits until the count reaches the expected number, then requires the count to be exact and
 * free of errors.
 */
package com.a9.flow.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.a9.pisa.StubServerTest;
import com.a9.pisa.search.PISASearchResponse;
import com.a9.pisa.search.models.Suggestions;
import com.a9.pisa.subscriber.PISAResultSubscriber;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * FlowSearchLookup and FlowSearchSuggestionsController against the stub server's catalogue.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FlowSearchLookupTest extends StubServerTest {

    /** Collects the pages, suggestions or error received. */
    private static class Listener implements FlowSearchListener, PISAResultSubscriber<Suggestions> {
        final List<PISASearchResponse> pages = new ArrayList<PISASearchResponse>();
        Suggestions suggestions;
        Exception error;
        /**
         * Errors are counted too, so await sees an extra callback as well as a missing one.
         */
        int calls;

        @Override
        public void onSearchReady(PISASearchResponse a_page) {
            pages.add(a_page);
            calls++;
        }

        @Override
        public void onCompleted(Suggestions a_suggestions) {
            suggestions = a_suggestions;
            calls++;
        }

        @Override
        public void onError(Exception a_e) {
            error = a_e;
            calls++;
        }

        /** Runs the main looper until the given number of callbacks arrived (Volley delivers there). */
        void await(int a_calls) throws InterruptedException {
            waitFor(() -> calls >= a_calls);
            // The exact match fails the test if another callback arrived before the wait ended.
            assertEquals(a_calls, calls);
            assertNull(error);
        }
    }

    @Test
    public void brandFilteredSearchFirstAndNextPage() throws Exception {
        Listener listener = new Listener();
        // The search for "kitchen" is filtered to the Nordwind brand.
        FlowSearchLookup lookup = new FlowSearchLookup(RuntimeEnvironment.getApplication(), listener, "kitchen", null, false, "Nordwind");
        lookup.getFirstPage();
        listener.await(1);

        PISASearchResponse first = listener.pages.get(0);
        // Only one catalogue item matches the filter: B0STUB0007.
        assertEquals(1, first.getAvailableCount());
        assertEquals("B0STUB0007", first.getResult().get(0).getAsin());

        // getNextPage requests the following page and delivers a second onSearchReady.
        lookup.getNextPage();
        listener.await(2);
        // The catalogue has one match, so page 2 is empty.
        assertTrue(listener.pages.get(1).getResult().isEmpty());
    }

    @Test
    public void suggestionsForAPrefix() throws Exception {
        Listener listener = new Listener();
        // For the prefix "cal", the brand suggestion comes first, followed by a product title.
        new FlowSearchSuggestionsController(RuntimeEnvironment.getApplication(), listener).getSearchSuggestions("cal");
        listener.await(1);

        List<Suggestions.Suggestion> suggestions = listener.suggestions.getSuggestions();
        assertEquals("Calla", suggestions.get(0).getKeywords());
        assertEquals("Calla Pour-Over Coffee Maker", suggestions.get(1).getKeywords());
    }
}
