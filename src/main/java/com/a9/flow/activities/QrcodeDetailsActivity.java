/*
 * Shows a QR code's decoded text and type, a handler-chosen icon and main button, and a generated
 * image that opens full screen when tapped. FlowResultHandler, built from the code text, supplies
 * the main button, the overflow menu entries and their actions, all keyed by index. The base
 * details screen supplies the action bar from the list set in fillView, and it calls getItemId,
 * getItemTitle, saveItem and shareItem. Saving depends on m_isImageLoaded, which is set only once
 * the QR image has been rendered.
 */
package com.a9.flow.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.a9.flow.R;
import com.a9.flow.history.ProductHistory;
import com.a9.flow.logging.FlowLog;
import com.a9.flow.thirdparty.EllipsizingTextView;
import com.a9.flow.util.FlowResultHandler;
import com.a9.flow.util.ItemUtil;
import com.a9.flow.util.MenuUtil;
import com.a9.flow.util.QRImageLoader;
import com.a9.flow.util.ScanType;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays the details of a scanned or saved QR code.
 */

public class QrcodeDetailsActivity extends DetailsActivity implements QRImageLoader.QRImageLoaderListener {
    protected static final String TAG = "QrcodeDetailsActivity";

    protected Activity m_baseActivity;
    protected String m_qrcode;
    protected FlowResultHandler m_textResultHandler;
    protected boolean m_isImageLoaded = false;

    @Override
    protected void onCreate(Bundle a_savedInstanceState) {
        super.onCreate(a_savedInstanceState);
        // Kept so the anonymous click listener in imageLoaded can start the full-screen image
        // activity from this activity.
        m_baseActivity = this;

        setContentView(R.layout.activity_qrcode_details);

        Bundle extras = getIntent().getExtras();
        m_qrcode = extras.getString(getString(R.string.extraQR));

        MenuUtil.goHomeIfExtraIsNull(this, m_qrcode);

        m_textResultHandler = new FlowResultHandler(m_qrcode, m_baseActivity);

        fillView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu a_menu) {
        // Each handler button becomes an overflow item whose item id is its index, so
        // onOptionsItemSelected can pass the id straight back as a button index.
        for (int i = 0; i < m_textResultHandler.getButtonCount(); i++) {
            int menuTitleResId = m_textResultHandler.getButtonText(i);

            MenuItem menuItem = a_menu.add(Menu.NONE, i, Menu.NONE, menuTitleResId);
            MenuItemCompat.setShowAsAction(menuItem, MenuItemCompat.SHOW_AS_ACTION_NEVER);
        }

        return super.onCreateOptionsMenu(a_menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem a_menuItem) {
        // Items the base class handles are left alone, and any others go to the handler. Either
        // way the method reports the item as handled.
        if (!super.onOptionsItemSelected(a_menuItem)) {
            m_textResultHandler.handleButtonPress(a_menuItem.getItemId());
        }
        return true;
    }

    protected void fillView() {

        // Share is always offered, then save or delete depending on whether the code is already in
        // history.
        List<Integer> actions = new ArrayList<>();
        actions.add(R.id.action_share);

        ((EllipsizingTextView) findViewById(R.id.qrcode_details_summary_header)).setText(ItemUtil.getQRReadableText(m_qrcode));
        ((ImageView) findViewById(R.id.qrcode_details_icon)).setImageResource(m_textResultHandler.getDisplayIconResource());
        ((TextView) findViewById(R.id.qrcode_details_type_title)).setText(ItemUtil.getQRTypeString(m_qrcode));
        ((TextView) findViewById(R.id.qrcode_details_title)).setText(R.string.qrDetailsTitle);
        ((TextView) findViewById(R.id.qrcode_details_text)).setText(ItemUtil.getQRReadableText(m_qrcode));

        ((Button) findViewById(R.id.details_primary_act)).setText(m_textResultHandler.getBlueButtonStringResource());
        ((Button) findViewById(R.id.details_primary_act)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performMainAction();
            }
        });



        QRImageLoader qrImageLoader = new QRImageLoader();
        qrImageLoader.loadImage(m_qrcode, ItemUtil.QR_LARGE_DIMENSION, this);

        // If the history lookup throws, neither save nor delete is added, but share is still set.
        try {
            if (ProductHistory.hasHistoryItem(m_qrcode)) {
                actions.add(R.id.action_delete);
            } else {
                actions.add(R.id.action_save);
            }
        } catch (Exception e) {
            FlowLog.e(TAG, "Error collecting qrcode from database : " + m_qrcode, e);
        }

        setActions(actions);
    }

    //===================================
    //			MENU ITEMS UNIQUE TO QR CODE
    //===================================

    public void shareItem(View a_view) {
        ItemUtil.shareQR(m_qrcode, this);
    }

    public void mapItem(View a_view) {
        // Currently unused.

    }

    @Override
    public void imageLoaded(Bitmap a_bitmap) {
        ImageView imageView = (ImageView) findViewById(R.id.qr_details_image);
        // With no bitmap the image view is hidden and the flag stays false, so saveItem stores
        // nothing.
        if (a_bitmap == null) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setImageBitmap(a_bitmap);
            imageView.setClickable(true);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(m_baseActivity, QRImageActivity.class);
                    intent.putExtra(getString(R.string.extraQR), m_qrcode);
                    m_baseActivity.startActivity(intent);
                }
            });
            // This flag is the condition saveItem checks before writing to history.
            m_isImageLoaded = true;
        }

    }
    private void performMainAction(){
        // Index 0 is the handler's first button, the same action shown on the blue main button.
        m_textResultHandler.handleButtonPress(0);
    }
    private void performCopyAction(){
        ItemUtil.copyToClipboard(ItemUtil.getQRReadableText(m_qrcode),this);
    }
    @Override
    protected String getItemId() {
        return m_qrcode;
    }

    @Override
    protected String getItemTitle() {
        return ItemUtil.getQRReadableText(m_qrcode);
    }

    @Override
    protected boolean saveItem() {
        boolean success;
        try {
            if (m_isImageLoaded) {
                ProductHistory.addText(m_qrcode, ItemUtil.getQRReadableText(m_qrcode),ItemUtil.getQRTypeString(m_qrcode), ScanType.QR_CODE);
                toggleDeleteAndSave();
                Toast.makeText(this, getString(R.string.toast_save), Toast.LENGTH_SHORT).show();
            }
            success = true;
        } catch (Exception e) {
            success = false;
            FlowLog.e(TAG, "Unable to save item " + m_qrcode, e);
        }

        return success;
    }
    @Override
    protected boolean shareItem() {
        // Shares the same way as shareItem(View), and it always reports success.
        ItemUtil.shareQR(m_qrcode, this);
        return true;
    }
}
