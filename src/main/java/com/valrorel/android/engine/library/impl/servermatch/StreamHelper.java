/*
 * Closes a stream if it exists and swallows the IOException that close may throw, for cleanup
 * where a failed close can change nothing.
 */
package com.valrorel.android.engine.library.impl.servermatch;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Quiet closing of streams that may be null.
 */
public class StreamHelper {

    /**
     * A null stream is skipped without error.
     */
    public static void closeOutputStream(OutputStream os) {
        if (os != null) {
            try {
                os.close();
            } catch (IOException e) {
                // nothing left to do with it
            }
        }
    }

    public static void closeInputStream(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                // nothing left to do with it
            }
        }
    }
}
