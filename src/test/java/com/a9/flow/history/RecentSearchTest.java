/*
 * Checks the RecentSearch store of typed search terms, on a fresh database in each test: adding
 * terms, prefix matching, listing newest first, and clearing. The terms helper maps results to
 * their search strings so whole lists can be compared in order.
 */
package com.a9.flow.history;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecentSearchTest {

    @Before
    public void forgetHelperOfPreviousTest() throws Exception {
        FreshDatabase.forget();
    }

    private static List<String> terms(List<RecentSearch> a_searches) {
        List<String> terms = new ArrayList<String>();
        for (RecentSearch search : a_searches) {
            terms.add(search.getSearchTerms());
        }
        return terms;
    }

    @Test
    public void searchesAreAddedOnceAndMatchedByPrefixNewestFirst() throws Exception {
        // The sleeps separate the timestamps. Adding shoes again at the end keeps a single entry
        // and moves it to newest, which gives a count of 3 and puts shoes before shirts.
        RecentSearch.addSearch("shoes");
        Thread.sleep(5);
        RecentSearch.addSearch("men's socks");
        Thread.sleep(5);
        RecentSearch.addSearch("shirts");
        Thread.sleep(5);
        RecentSearch.addSearch("shoes");

        assertEquals(3, RecentSearch.getRecentSearchCount());
        assertEquals(Arrays.asList("shoes", "shirts"), terms(RecentSearch.queryMostRecentSelect("sh")));
        // A term with an apostrophe is stored and matched by prefix like any other term.
        assertEquals(Arrays.asList("men's socks"), terms(RecentSearch.queryMostRecentSelect("men's")));
        assertEquals(Arrays.asList("shoes", "shirts", "men's socks"), terms(RecentSearch.queryAllRecentSelect()));
    }

    @Test
    public void clearingRemovesEverySearch() throws Exception {
        RecentSearch.addSearch("shoes");
        RecentSearch.addSearch("shirts");

        // clearRecentSearch returns how many searches it removed, here 2.
        assertEquals(2, RecentSearch.clearRecentSearch());
        assertEquals(0, RecentSearch.getRecentSearchCount());
    }
}
