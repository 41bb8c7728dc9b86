/*
 * Shows the details of a scanned contact card. onCreate reads the contact info, database id,
 * image, and an optional actionable string and title from the extras. When those two are missing,
 * it builds the actionable string from the contact in QR format and the title from that string. A
 * FlowResultHandler wraps the actionable string and the image to drive the main button. fillView
 * fills the contact layout, a thumbnail that opens the full image, the button, and share plus save
 * or delete actions. Saving writes to the database on a background AsyncTask.
 */
package com.a9.flow.activities;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.a9.flow.R;
import com.a9.flow.history.HistoryContact;
import com.a9.flow.history.ProductHistory;
import com.a9.flow.logging.FlowLog;
import com.a9.flow.metrics.MManager;
import com.a9.flow.util.FlowResultHandler;
import com.a9.flow.util.ItemUtil;
import com.a9.flow.util.MenuUtil;
import com.a9.flow.util.ScanType;
import com.a9.flow.util.TextScanUtil;
import com.valrorel.android.engine.library.objectinfo.FlowTextCanvasInfo;

import java.util.ArrayList;
import java.util.List;

public class ContactDetailsActivity extends DetailsActivity {
    public  static final String ARG_ACTIONABLE_STRING = "arg_actionable_string";
    public  static final String ARG_CONTACT_INFO      = "arg_contact_info";
    public  static final String ARG_DATABASE_ID       = "arg_database_id";
    public  static final String ARG_IMAGE             = "arg_image";
    public  static final String ARG_TITLE             = "arg_title";

    private static final String TAG = ContactDetailsActivity.class.getSimpleName();

    private String m_actionable;
    private FlowTextCanvasInfo.ContactInfo m_contactInfo;
    private byte[] m_image;
    private String m_itemId;
    private String m_title;
    private FlowResultHandler m_textResultHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_details);
        Bundle extras = getIntent().getExtras();
        // Each required extra goes to MenuUtil.goHomeIfExtraIsNull. The optional actionable string
        // and title get fallback values instead.
        MenuUtil.goHomeIfExtraIsNull(this, extras);
        m_contactInfo = (FlowTextCanvasInfo.ContactInfo) extras.getParcelable(ARG_CONTACT_INFO);
        MenuUtil.goHomeIfExtraIsNull(this, m_contactInfo);
        m_itemId = extras.getString(ARG_DATABASE_ID);
        MenuUtil.goHomeIfExtraIsNull(this, m_itemId);
        m_image = extras.getByteArray(ARG_IMAGE);
        MenuUtil.goHomeIfExtraIsNull(this, m_image);
        m_actionable = extras.getString(ARG_ACTIONABLE_STRING);
        if(m_actionable == null) {
            // Builds the actionable string from the contact in QR code format when the caller
            // supplied none.
            m_actionable = TextScanUtil.makeQRcodeFormat(m_contactInfo);
        }
        m_title = extras.getString(ARG_TITLE);
        if(m_title == null) {
            // The title is derived from the actionable string, so this fallback has to come after
            // the one above.
            m_title = ItemUtil.getQRReadableText(m_actionable);
        }
        // The handler is built after both fallbacks, so it gets the final actionable string.
        m_textResultHandler = new FlowResultHandler(m_actionable, m_image, this);
        fillView();
    }

    protected void fillView() {
        ItemUtil.ContactInfoLayout.fillView(this, (ViewGroup) findViewById(R.id.activity_contact_details), m_contactInfo, false);
        ImageView imv = (ImageView) findViewById(R.id.details_contact_thumbnail);
        if (imv != null) {
            // With no image bytes, or an empty array, the thumbnail gets no bitmap and no click
            // handler.
            if (m_image != null && m_image.length > 0) {
                imv.setImageBitmap(BitmapFactory.decodeByteArray(m_image, 0, m_image.length));
                imv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View a_v) {
                        Intent intent = new Intent(ContactDetailsActivity.this, ContactInfoImageActivity.class);
                        // The full byte array is passed on under the same ARG_IMAGE key to the
                        // full-size image screen.
                        intent.putExtra(ARG_IMAGE, m_image);
                        startActivity(intent);
                    }

                });
            }
        }

        Button btn = (Button) findViewById(R.id.btn_add_to_contacts);
        // The button's label and action both come from the handler, and a press is sent in as
        // button index 0.
        btn.setText(m_textResultHandler.getBlueButtonStringResource());
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View a_v) {

                MManager.incrementCount("ClickCountAddToContacts");
                m_textResultHandler.handleButtonPress(0);
            }

        });
        List<Integer> actions = new ArrayList<Integer>();
        actions.add(R.id.action_share);
        // If the history lookup throws, the error is logged and only the share action is set.
        try {
            if(ProductHistory.hasHistoryItem(m_itemId)) {
                actions.add(R.id.action_delete);
            } else {
                actions.add(R.id.action_save);
            }
        }catch(Exception e) {
            FlowLog.e(TAG, "Error collecting contact info from database : " + m_itemId, e);
        }        
        setActions(actions);
    }

    // ------------------------------------------------------------------------------------
    // DetailsActivity overrides
    // ------------------------------------------------------------------------------------
    @Override
    protected String getItemId() {
        return m_itemId;
    }

    @Override
    protected String getItemTitle() {
        return m_title;
    }

    @Override
    protected boolean saveItem() {
        // saved means only that the task started. The database result arrives later in
        // onPostExecute, which toggles the actions and shows the toast only on success.
        boolean saved = false;
        try {
            new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(Void... a_params) {
                    // The contact is marshaled to a string and stored under m_itemId with the
                    // actionable string, the title, the handler's type string, the
                    // TEXT_CANVAS_CONTACT_INFO scan type and the image.
                    return TextScanUtil.saveTextCanvasToDatabase(ContactDetailsActivity.this,
                                                    m_itemId,
                                                    HistoryContact.FlowContactInfoParser.marshalToString(m_contactInfo),
                                                    m_actionable,
                                                    m_title,
                                                    m_textResultHandler.getTypeString(),
                                                    ScanType.TEXT_CANVAS_CONTACT_INFO,
                                                    m_image);
                }

                @Override
                protected void onPostExecute(Boolean a_success) {
                    if (a_success) {
                        toggleDeleteAndSave();
                        Toast.makeText(ContactDetailsActivity.this, getString(R.string.toast_save), Toast.LENGTH_SHORT).show();
                    }
                }

            }.execute();

            saved = true;
        } catch (Exception e) {
            FlowLog.e(TAG, "Unable to save item " + m_itemId, e);
        }
        return saved;
    }

    @Override
    protected boolean shareItem() {
        // Shares the actionable string, the QR-format text built in onCreate when none was passed
        // in.
        ItemUtil.shareContact(m_actionable, this);
        return true;
    }
}
