/*
 * Lists the categories a parsed barcode result can fall into.
 */
package com.a9.flow.thirdparty.zxing.client.result;

@SuppressWarnings("ALL")
public enum ParsedResultType {
    ADDRESSBOOK,
    EMAIL_ADDRESS,
    PRODUCT,
    URI,
    TEXT,
    GEO,
    TEL,
    SMS,
    CALENDAR,
    WIFI
}
