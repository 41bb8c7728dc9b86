/*
 * Orders product images by a key built from their variant.
 */
package com.a9.pisa.search.models;

/**
 * A product image. The MAIN variant sorts first, the others (PT01, PT02, ...) by name.
 */
public class Image implements Comparable<Image> {
    private static final String MAIN_VARIANT = "MAIN";

    private String url;
    private String variant;

    public String getUrl() {
        return url;
    }

    @Override
    public int compareTo(Image a_other) {
        return sortKey().compareTo(a_other.sortKey());
    }

    private String sortKey() {
        // A space sorts before any variant name; a missing variant sorts last.
        if (MAIN_VARIANT.equals(variant)) {
            return " ";
        }
        return variant == null ? "\uffff" : variant;
    }
}
