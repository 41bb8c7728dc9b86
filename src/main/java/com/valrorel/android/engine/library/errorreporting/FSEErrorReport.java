/*
 * Holds everything a user's wrong-result report sends: identifiers, the matched barcode or ASIN, a
 * comment and the frame. The frame starts as raw gray bytes; compressDecodeFrameToPng turns it
 * into a PNG, and getScannedImageType reports which of the two forms the report now holds, so the
 * type must be read after any compression.
 */
package com.valrorel.android.engine.library.errorreporting;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * A user's report that a scan gave a wrong result: the ids of the scan, what was matched, a
 * comment and the frame the result came from.
 */
public class FSEErrorReport {

    /**
     * MIME types for the two forms the frame can take.
     */
    private static final String IMAGE_TYPE_GRAY = "image/x-gray";
    private static final String IMAGE_TYPE_PNG = "image/png";

    private String mUniqueId;
    private String mQueryId;
    private String mBarcode;
    private String mAsin;
    private String mComment;
    private DecodeFrame mDecodeFrame;

    public String getUniqueId() { return mUniqueId; }

    public void setUniqueId(String uniqueId) { mUniqueId = uniqueId; }

    public String getQueryId() { return mQueryId; }

    public void setQueryId(String queryId) { mQueryId = queryId; }

    /**
     * Nothing here names the server operation a scan came from, so the field is left out.
     */
    public String getQueryOperation() { return null; }

    public String getBarcode() { return mBarcode; }

    public void setBarcode(String barcode) { mBarcode = barcode; }

    public String getAsin() { return mAsin; }

    public void setAsin(String asin) { mAsin = asin; }

    public String getComment() { return mComment; }

    public void setComment(String comment) { mComment = comment; }

    public DecodeFrame getDecodeFrame() { return mDecodeFrame; }

    public void setDecodeFrame(DecodeFrame decodeFrame) { mDecodeFrame = decodeFrame; }

    /**
     * The type of the image bytes the report carries.
     */
    public String getScannedImageType() {
        // A missing frame also reports the gray type.
        return mDecodeFrame != null && mDecodeFrame.isPngCompressed() ? IMAGE_TYPE_PNG : IMAGE_TYPE_GRAY;
    }

    /**
     * Replaces the gray frame by a PNG of it. The report gets a new DecodeFrame, so the engine's
     * own copy of the frame stays gray for other readers.
     */
    public void compressDecodeFrameToPng() {
        DecodeFrame frame = mDecodeFrame;
        // Returns early when there is nothing to convert or the frame is already PNG, so a second
        // call does nothing.
        if (frame == null || frame.isPngCompressed() || frame.getImage() == null
                || frame.getWidth() <= 0 || frame.getHeight() <= 0) {
            return;
        }
        int width = frame.getWidth();
        int height = frame.getHeight();
        byte[] gray = frame.getImage();
        int[] pixels = new int[width * height];
        // Stops at whichever runs out first, so a short buffer leaves the tail pixels at 0,
        // transparent black, while surplus bytes are ignored.
        for (int i = 0; i < pixels.length && i < gray.length; i++) {
            // The mask undoes Java's signed byte: a raw -128 becomes 128.
            int g = gray[i] & 0xff;
            // Copies the gray level into red, green and blue at full alpha: 128 gives 0xff808080.
            pixels[i] = 0xff000000 | (g << 16) | (g << 8) | g;
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        // Frees the bitmap's pixel memory at once; only the PNG bytes are needed from here on.
        bitmap.recycle();
        // Width and height keep the frame's pixel size, not the PNG's byte count.
        mDecodeFrame = new DecodeFrame(out.toByteArray(), width, height, true);
    }

    /**
     * A frame kept by the engine: the 8-bit gray (Y plane) pixels, width * height bytes, or their
     * PNG once compressed. An unknown frame has no image and size 0.
     */
    public static class DecodeFrame {

        /**
         * The getter hands out this same array, not a copy.
         */
        private byte[] mImage;
        private int mWidth;
        private int mHeight;
        private boolean mIsPngCompressed;

        public DecodeFrame(byte[] image, int width, int height, boolean isPngCompressed) {
            mImage = image;
            mWidth = width;
            mHeight = height;
            mIsPngCompressed = isPngCompressed;
        }

        public byte[] getImage() { return mImage; }

        public int getWidth() { return mWidth; }

        public int getHeight() { return mHeight; }

        public boolean isPngCompressed() { return mIsPngCompressed; }
    }
}
