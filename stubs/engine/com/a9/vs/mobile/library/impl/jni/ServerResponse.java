/*
 * Stands in for the native recognition engine's ServerResponse (a JNI type); only its Type, the
 * kind of request an answer belongs to, is used.
 */
package com.a9.vs.mobile.library.impl.jni;

public class ServerResponse {

    public enum Type {
        IMAGE_MATCH,
        TEXT_MATCH,
        ERROR_REPORT,
        LOGO_IMAGE
    }
}
