/*
 * Lists the kinds of extra metadata a decoded barcode result may carry.
 */
package com.a9.flow.thirdparty.zxing;

@SuppressWarnings("ALL")
public enum ResultMetadataType {
    OTHER,
    ORIENTATION,
    BYTE_SEGMENTS,
    ERROR_CORRECTION_LEVEL,
    ISSUE_NUMBER,
    SUGGESTED_PRICE,
    POSSIBLE_COUNTRY,
    UPC_EAN_EXTENSION,
}
