/*
 * Stands in for the native recognition engine's ObjectModuleID (a JNI enum): the module that
 * processed a frame.
 */
package com.a9.vs.mobile.library.impl.jni;

public enum ObjectModuleID {
    BARCODE,
    QRCODE,
    IMAGEMATCH,
    TEXT,
    LOGO
}
