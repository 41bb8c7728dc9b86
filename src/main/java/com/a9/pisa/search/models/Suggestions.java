/*
 * Holds the suggestions a server returned for typed keywords, each carrying only its keywords
 * text.
 */
package com.a9.pisa.search.models;

import com.a9.pisa.PISAResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Search suggestions for typed keywords. The list is empty, not null, when the server sends none.
 */
public class Suggestions extends PISAResponse {
    private List<Suggestion> suggestions = new ArrayList<Suggestion>();

    public static class Suggestion {
        private String keywords;

        public String getKeywords() {
            return keywords;
        }
    }

    /**
     * Returns the live list, so changes a caller makes show in this response.
     */
    public List<Suggestion> getSuggestions() {
        return suggestions;
    }
}
