/*
 * Keys for optional hints passed to Writer.encode in its hints map.
 */
package com.a9.flow.thirdparty.zxing;

@SuppressWarnings("ALL")
public enum EncodeHintType {
    ERROR_CORRECTION,
    CHARACTER_SET,
    PDF417_COMPACT,
    PDF417_COMPACTION,
    PDF417_DIMENSIONS
}
