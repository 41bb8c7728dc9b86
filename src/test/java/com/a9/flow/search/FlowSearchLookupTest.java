package com.a9.flow.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.a9.pisa.PISAManager;
import com.a9.pisa.search.PISASearchResponse;
import com.a9.pisa.search.models.Suggestions;
import com.a9.pisa.subscriber.PISAResultSubscriber;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

/**
 * FlowSearchLookup and FlowSearchSuggestionsController against the stub server's catalogue.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FlowSearchLookupTest {
    private StubServer m_server;

    /** Collects the pages, suggestions or error received. */
    private static class Listener implements FlowSearchListener, PISAResultSubscriber<Suggestions> {
        final List<PISASearchResponse> pages = new ArrayList<PISASearchResponse>();
        Suggestions suggestions;
        Exception error;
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
            for (int i = 0; i < 500 && calls < a_calls; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(a_calls, calls);
            assertNull(error);
        }
    }

    @Before
    public void setUp() throws Exception {
        m_server = StubServer.start(0);
        PISAManager.setFrontendURL(m_server.baseUrl());
    }

    @After
    public void tearDown() {
        m_server.stop();
    }

    @Test
    public void brandFilteredSearchFirstAndNextPage() throws Exception {
        Listener listener = new Listener();
        FlowSearchLookup lookup = new FlowSearchLookup(RuntimeEnvironment.getApplication(), listener, "kitchen", null, false, "Nordwind");
        lookup.getFirstPage();
        listener.await(1);

        PISASearchResponse first = listener.pages.get(0);
        assertEquals(1, first.getAvailableCount());
        assertEquals("B0STUB0007", first.getResult().get(0).getAsin());

        lookup.getNextPage();
        listener.await(2);
        // The catalogue has one match, so page 2 is empty.
        assertTrue(listener.pages.get(1).getResult().isEmpty());
    }

    @Test
    public void suggestionsForAPrefix() throws Exception {
        Listener listener = new Listener();
        new FlowSearchSuggestionsController(RuntimeEnvironment.getApplication(), listener).getSearchSuggestions("cal");
        listener.await(1);

        List<Suggestions.Suggestion> suggestions = listener.suggestions.getSuggestions();
        assertEquals("Calla", suggestions.get(0).getKeywords());
        assertEquals("Calla Pour-Over Coffee Maker", suggestions.get(1).getKeywords());
    }
}
