package com.a9.pisa.product;

/**
 * @brief common interface for all products in PISA
 */
public interface ProductBase {

    String getId();
    String getTitle();
    ProductType getProductType();

    /**
     * Product returns AMAZON, and SCProductInfo returns SC.
     */
    enum ProductType {AMAZON, SC};

}
