package com.a9.pisa.product.fields;

/**
 * A warning attached to a product. Nothing reads its content.
 */
public class Warning {
}
