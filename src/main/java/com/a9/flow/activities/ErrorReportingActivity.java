/*
 * Shows a stored error report for a scan, lets the user add a comment, and sends it. onCreate
 * looks up the report by the ASIN extra, fills the scanned-item panel with the barcode and the
 * scanned frame, and wires the send button. If the frame is not yet PNG-compressed, it is
 * compressed on a background thread before it is shown. onResume fills the matched-item panel from
 * product history, so both panels depend on the report that onCreate stored in m_errorReport.
 * Sending stores the typed comment in the report, hands it to FlowActivity, shows a toast and
 * closes the screen.
 */
package com.a9.flow.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.a9.flow.R;
import com.a9.flow.history.ProductHistory;
import com.a9.flow.logging.FlowLog;
import com.a9.flow.metrics.MManager;
import com.a9.flow.util.ErrorReportingUtil;
import com.a9.flow.util.MenuUtil;
import com.valrorel.android.engine.library.errorreporting.FSEErrorReport;

/**
 *  Activity for adding comments to an error report about a scan result and sending it
 */
public class ErrorReportingActivity extends FlowBaseActivity {
    private static final String TAG = ErrorReportingActivity.class.getSimpleName(); // NO_UCD (use private)
    /**
     * Intent extra key whose string value is the ASIN used to find both the error report and the
     * product history item.
     */
    public static final String ARGS_ASIN ="asin";

    // The error report sent to FSE
    private ErrorReportingUtil.ErrorReport m_errorReport = null;
    /**
     * Decoded thumbnail of the matched product, kept for the life of this activity so later
     * resumes reuse it instead of decoding again; while it stays null, each resume tries again.
     */
    private Bitmap m_matchedImage = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error_reporting);

        // Go back home if no extras were passed
        MenuUtil.goHomeIfExtraIsNull(this, getIntent().getExtras());

        // Get the error report to populate the current screen
        Bundle extras = getIntent().getExtras();
        // Missing extras or a missing ASIN leave m_errorReport null, so onResume skips its panel
        // and the send button gets no listener.
        if (extras != null && extras.getString(ARGS_ASIN) != null) {
            m_errorReport = ErrorReportingUtil.getErrorReport(extras.
                    getString(ARGS_ASIN));
            // A null report also leaves the scanned panel unfilled and the send button without a
            // listener.
            if (m_errorReport == null) {
                FlowLog.e(TAG, "No error report available to launch more info page.");
            } else {
                // Populate the source image detail
                final ImageView scannedImv;
                final View userScannedItem = findViewById(R.id.user_scanned_item);
                scannedImv = (ImageView) userScannedItem.findViewById(R.id.imv_scanned);

                FSEErrorReport.DecodeFrame fseFrame = m_errorReport.getDecodeFrame();
                // An uncompressed frame with image data is compressed off the main thread, and the
                // image view is set only in onPostExecute, which runs on the main thread after
                // compression ends. An already compressed frame is shown directly, and so is a
                // frame with null bytes, which setScannedImage turns into the placeholder.
                if (!fseFrame.isPngCompressed() && fseFrame.getImage() != null) {
                    FlowLog.i(TAG, "Image is not compressed");
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... a_params) {
                            m_errorReport.compressDecodeFrameToPng();
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void v) {
                            // The frame is read from the report again here rather than reusing
                            // fseFrame, so the bytes shown are whatever the report holds after
                            // compression.
                            setScannedImage(scannedImv, m_errorReport.getDecodeFrame().getImage(),
                                    m_errorReport.getDegreesToRotateImage());
                        }
                    }.execute();
                } else {
                    setScannedImage(scannedImv, fseFrame.getImage(),
                            m_errorReport.getDegreesToRotateImage());
                }

                ((TextView) userScannedItem.findViewById(R.id.tv_title)).
                        setText(getString(R.string.you_scanned));
                ((TextView) userScannedItem.findViewById(R.id.tv_description)).
                        setText(m_errorReport.getBarcode());

                findViewById(R.id.btn_send).
                        setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View a_v) {
                                MManager.incrementCount("ClickCountErrorReportMoreDetailsSent");
                                // The text is read at click time; an empty field gives an empty
                                // string rather than null.
                                String comments = ((EditText)findViewById(R.id.comments)).getText().toString();
                                m_errorReport.setComment(comments);
                                FlowActivity.sendErrorReportToFse(m_errorReport);
                                Toast.makeText(ErrorReportingActivity.this, getString(R.string.report_sent_toast),
                                        Toast.LENGTH_SHORT).show();
                                ErrorReportingActivity.this.finish();
                            }
                        });
            }
        } else {
            FlowLog.e(TAG,"No extra or asin provided to launch more info page.");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keeps the soft keyboard hidden each time the screen returns, so it does not cover the
        // panels before the user taps the comments field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Without a report (see onCreate) there is nothing to populate.
        if (m_errorReport == null) {
            return;
        }
        // Populate the matched product
        // Get the product from product history that matches the report's ASIN, so the user
        // can see what was found
        View flowFoundItem = findViewById(R.id.flow_found_item);
        ImageView imv = (ImageView)flowFoundItem.findViewById(R.id.imv_scanned);
        // The item may be null; the matched title below still comes from the report, and the image
        // falls back to the placeholder.
        ProductHistory<?> item = ProductHistory.getHistoryItem(m_errorReport.getAsin());
        if (m_matchedImage == null) {
            // Decoding is tried only when the item exists and its thumbnail is non-empty.
            // BitmapFactory can still return null for bytes it cannot decode, and that case also
            // reaches the placeholder branch.
            if (item != null && item.getThumbnail() != null && item
                    .getThumbnail().length > 0) {
                m_matchedImage = BitmapFactory.decodeByteArray(item.getThumbnail(),
                        0, item.getThumbnail().length);
            } else {
                FlowLog.e(TAG, "No thumbnail available for item id=" + (item != null ? item.getId() : null));
            }
            if (m_matchedImage != null) {
                imv.setImageBitmap(m_matchedImage);
            } else {
                imv.setImageResource(R.drawable.img_unavailable);
            }
            imv.invalidate();
        }
        ((TextView)flowFoundItem.findViewById(R.id.tv_title)).
                setText(getString(R.string.flow_found));
        ((TextView)flowFoundItem.findViewById(R.id.tv_description)).
                setText(m_errorReport.getMatchedTitle());
    }

    /**
     *  Sets the scanned image on the image view, rotated as given
     *
     *  @param scannedImv           the image view
     *  @param scannedImage         the encoded image data
     *  @param degreesToRotate      the number of degrees to rotate
     */
    private void setScannedImage(ImageView scannedImv, byte scannedImage[], int degreesToRotate) {
        // Null or empty bytes skip decoding and show the placeholder.
        if (scannedImage != null && scannedImage.length > 0) {
            Bitmap scannedBmp = BitmapFactory.decodeByteArray(scannedImage, 0,
                    scannedImage.length);
            Matrix matrix = new Matrix();
            // For example, 90 degrees applied to a 640×480 decode yields a 480×640 bitmap, because
            // createBitmap sizes the result to the rotated bounds; 0 leaves size and orientation
            // unchanged, and the true filter flag smooths the resampled pixels.
            matrix.postRotate(degreesToRotate);
            Bitmap rotatedBitmap = Bitmap.createBitmap(scannedBmp, 0, 0, scannedBmp.getWidth(),
                    scannedBmp.getHeight(), matrix, true);

            scannedImv.setImageBitmap(rotatedBitmap);
        } else {
            FlowLog.w(TAG, "Scanned image is null or length is 0");
            scannedImv.setImageResource(R.drawable.img_unavailable);
        }
    }
}
