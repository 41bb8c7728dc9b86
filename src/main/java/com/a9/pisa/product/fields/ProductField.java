/*
 * Constants naming product parts; their declaration order sets their ordinal values.
 */
package com.a9.pisa.product.fields;

/**
 * The parts of a product that can be fetched, each one on its own.
 */
public enum ProductField {
    BASIC_PRODUCT_INFO,
    THUMBNAIL,
    SIMILAR,
    MEDIA,
    VARIATIONS,
    REVIEWS,
    FULL_DETAILS
}
