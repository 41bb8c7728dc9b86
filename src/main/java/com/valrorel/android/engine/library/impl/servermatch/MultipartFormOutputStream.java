/*
 * Writes a multipart/form-data request body onto a wrapped stream, part by part, each part opened
 * by a boundary line. The request's Content-Type header must name the same boundary, and
 * getContentType builds that header from it. All parts must be written before close, which adds
 * the end marker and closes the wrapped stream.
 */
package com.valrorel.android.engine.library.impl.servermatch;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Writes a multipart/form-data body: text fields and file parts, closed by the final boundary on
 * close(). A null value is written as an empty field or file.
 */
public class MultipartFormOutputStream {

    private static final String NEWLINE = "\r\n";
    private static final String PREFIX = "--";

    private OutputStream mOut;
    private String mBoundary;
    private boolean mClosed = false;

    public MultipartFormOutputStream(OutputStream os, String boundary) {
        mOut = os;
        mBoundary = boundary;
    }

    public static String createBoundary() {
        // Twenty dashes and then the UUID's 32 hex digits, random enough that the boundary is
        // unlikely to appear in any part's content.
        return "--------------------" + UUID.randomUUID().toString().replace("-", "");
    }

    public static String getContentType(String boundary) {
        return "multipart/form-data; boundary=" + boundary;
    }

    public void writeField(String name, String value) throws IOException {
        write(PREFIX + mBoundary + NEWLINE);
        write("Content-Disposition: form-data; name=\"" + name + "\"" + NEWLINE);
        write(NEWLINE);
        write(value != null ? value : "");
        write(NEWLINE);
    }

    public void writeFile(String name, String mimeType, String fileName, byte[] data) throws IOException {
        write(PREFIX + mBoundary + NEWLINE);
        write("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"" + NEWLINE);
        write("Content-Type: " + mimeType + NEWLINE);
        write(NEWLINE);
        if (data != null) {
            // File bytes go out raw, unlike headers and field values, which are UTF-8 encoded.
            mOut.write(data);
        }
        write(NEWLINE);
    }

    public void flush() throws IOException {
        mOut.flush();
    }

    public void close() throws IOException {
        // The flag makes close idempotent, so the end marker is written only once.
        if (!mClosed) {
            mClosed = true;
            // The closing boundary has "--" on both sides.
            write(PREFIX + mBoundary + PREFIX + NEWLINE);
            mOut.flush();
            mOut.close();
        }
    }

    private void write(String s) throws IOException {
        mOut.write(s.getBytes(StandardCharsets.UTF_8));
    }
}
