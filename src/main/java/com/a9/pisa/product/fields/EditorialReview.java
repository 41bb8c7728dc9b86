/*
 * Holds one editorial text: a source label and its content blocks, both null until filled.
 */
package com.a9.pisa.product.fields;

import java.util.List;

/**
 * An editorial text about the product, e.g. its "Product Description". Each content block is HTML.
 */
public class EditorialReview {
    private String source;
    private List<String> content;

    public String getSource() {
        return source;
    }

    public List<String> getContent() {
        return content;
    }
}
