/*
 * Shows the QR code from the intent's extraQR value as a large generated image, and hides the
 * image view if no bitmap comes back.
 */
package com.a9.flow.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.a9.flow.R;
import com.a9.flow.util.ItemUtil;
import com.a9.flow.util.MenuUtil;
import com.a9.flow.util.QRImageLoader;

/**
 * QRImageActivity displays a generated QR image that can be scanned by other barcode scanners.
 */

public class QRImageActivity extends FlowBaseActivity implements QRImageLoader.QRImageLoaderListener {

    protected static final String TAG = "QRImageActivity";
    protected String m_qrcode;

    @Override
    protected void onCreate(Bundle a_savedInstanceState) {
        super.onCreate(a_savedInstanceState);

        setContentView(R.layout.activity_qr_image);

        Bundle extras = getIntent().getExtras();
        // A missing value sends the user home, although the image load below is still started.
        m_qrcode = extras.getString(getString(R.string.extraQR));
        MenuUtil.goHomeIfExtraIsNull(this, m_qrcode);

        QRImageLoader qrImageLoader = new QRImageLoader();
        qrImageLoader.loadImage(m_qrcode, ItemUtil.QR_LARGE_DIMENSION, this);
    }

    @Override
    public void imageLoaded(Bitmap a_bitmap) {
        ImageView imageView = (ImageView) findViewById(R.id.qr_large_image);
        // A null bitmap means no image was made, so the view is removed from layout instead of
        // being left empty.
        if (a_bitmap == null) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setImageBitmap(a_bitmap);
        }
    }
}
