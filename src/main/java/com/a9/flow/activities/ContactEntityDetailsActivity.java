/*
 * Shows the contact entries (email, phone, URL) passed in the intent as a tappable list, with the
 * layout text rendered as HTML with links and an optional thumbnail that opens full size. onCreate
 * reads every extra and builds one combined QR-code-format string from all entries before initView
 * runs. That string drives the add-to-contacts handler and sharing. A tap on one row reformats
 * only that entry and hands it to a zxing result handler. The menu always offers share, plus
 * delete when the id is already in history or save otherwise, and saving writes on a background
 * thread.
 */
package com.a9.flow.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.a9.flow.R;
import com.a9.flow.history.HistoryTextCanvas;
import com.a9.flow.history.ProductHistory;
import com.a9.flow.logging.FlowLog;
import com.a9.flow.metrics.MManager;
import com.a9.flow.thirdparty.zxing.client.android.result.ResultHandlerFactory;
import com.a9.flow.util.FlowResultHandler;
import com.a9.flow.util.ItemUtil;
import com.a9.flow.util.ScanType;
import com.a9.flow.util.TextScanUtil;
import com.a9.flow.util.TextType;
import com.valrorel.android.engine.library.objectinfo.FlowTextCanvasElement;

import java.util.ArrayList;
import java.util.List;

public class ContactEntityDetailsActivity extends DetailsActivity {

	private static final String TAG = "ContactEntityDetailsActivity";

	public static final String INTENT_EXTRA_ID = "intent_extra_id";

	public static final String INTENT_EXTRA_CONTACT_ENTITIES = "intent_extra_entities";
	public static final String INTENT_EXTRA_LAYOUT_TEXT = "intent_extra_layout_text";
	public static final String INTENT_EXTRA_THUMBNAIL = "intent_extra_thumbnail";
    public static final String INTENT_EXTRA_ACTIONABLE_STRING = "intent_extra_actionable_text";

	/**
	 * Read from a serialized extra; initView iterates it without a null check, so the extra must
	 * be present.
	 */
	private ArrayList<FlowTextCanvasElement> mContactEntities = null;
	private String mLayoutText = null;
	/**
	 * Encoded image bytes; null or empty means no thumbnail is shown and a warning is logged.
	 */
	private byte[] mThumbnail = null;
    /**
     * All entries joined into one QR-code-format string; used both for the add-to-contacts action
     * and for sharing.
     */
    private String mActionableText = null;
    /**
     * History key that decides save versus delete and identifies the stored record.
     */
    private String mId = null;
    private FlowResultHandler m_textResultHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_entities_details);

		// Unchecked cast: the sender must put an ArrayList of FlowTextCanvasElement under this
		// key.
		mContactEntities = (ArrayList<FlowTextCanvasElement>) getIntent().getSerializableExtra(
		    INTENT_EXTRA_CONTACT_ENTITIES);

		mLayoutText = getIntent().getStringExtra(INTENT_EXTRA_LAYOUT_TEXT);
		mThumbnail = getIntent().getByteArrayExtra(INTENT_EXTRA_THUMBNAIL);
        // Must run after the entities are read, since the actionable text is built from them.
        mActionableText = TextScanUtil.makeQRcodeFormat(mContactEntities);
        mId = getIntent().getStringExtra(INTENT_EXTRA_ID);

		// Built before initView so the add-to-contacts listener can use it when clicked.
		m_textResultHandler = new FlowResultHandler(mActionableText,this);
		initView();
	}

	/**
	 * Adds an element (contact item could be email/phone/url) to the list.
	 * @param a_entity
	 * @param a_layout
	 */
	private void addItem(FlowTextCanvasElement a_entity, ViewGroup a_layout) {
		View item = getLayoutInflater().inflate(R.layout.layout_contact_single_entity_detail, a_layout, false);
		final TextView title = (TextView) item.findViewById(R.id.title);
		title.setText(a_entity.text);
        // Decoded once and captured by the click listener, so each row keeps its own type.
        final TextType entityType = TextType.findType(a_entity.entityType);

		ImageView icon = (ImageView) item.findViewById(R.id.icon);
		// Types other than these three get no icon and keep the layout's default image.
		if (entityType == TextType.EMAIL) {
			icon.setImageResource(R.drawable.icn_contact_type_details_email);
		} else if (entityType == TextType.PHONE) {
			icon.setImageResource(R.drawable.icn_contact_type_details_phone);
		} else if (entityType == TextType.URL) {
			icon.setImageResource(R.drawable.icn_contact_type_details_url);
		}

		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                if (entityType == TextType.URL) {
                    MManager.incrementCount("ClickCountURLFromDetails");
                } else if(entityType == TextType.EMAIL) {
                    MManager.incrementCount("ClickCountEMAILFromDetails");
                } else if (entityType == TextType.PHONE) {
                    MManager.incrementCount("ClickCountPhoneFromDetails");
                }

                // Reformats just this row's text with its type, so a phone row becomes a
                // dial-ready result instead of the whole contact; the zxing Result carries no raw
                // bytes, points or format, so the factory chooses a handler from the text alone.
                String text = TextScanUtil.makeQRcodeFormat(title.getText().toString(),entityType);
                com.google.zxing.Result rawResult = new com.google.zxing.Result(text,null, null, null);
				// Button index 0 triggers the chosen handler's first action directly, without
				// showing its choices.
				ResultHandlerFactory.makeResultHandler(ContactEntityDetailsActivity.this, rawResult)
				    .handleButtonPress(0);
			}
		});

		// Inflated with attachToRoot false and added here, so rows appear in list order.
		a_layout.addView(item);
	}

	/**
	 * Set up all the ui components to their initial values.
	 */
	private void initView() {
		ViewGroup contactListLayout = (ViewGroup)findViewById(R.id.contact_entities);
		for (FlowTextCanvasElement cur : mContactEntities) {
			addItem(cur, contactListLayout);
		}

		TextView layoutText = (TextView) findViewById(R.id.extra_text);
		// fromHtml keeps the markup styling, then Linkify ALL turns plain emails, phones and URLs
		// in it into links.
		layoutText.setText(Html.fromHtml(mLayoutText));
		Linkify.addLinks(layoutText, Linkify.ALL);

		if (mThumbnail != null && mThumbnail.length > 0) {
			ImageView thumbnailView = (ImageView) findViewById(R.id.thumbnail);
			Bitmap bm = BitmapFactory.decodeByteArray(mThumbnail, 0, mThumbnail.length);
			thumbnailView.setImageBitmap(bm);

			thumbnailView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The full-size screen gets the same encoded bytes and decodes them itself.
					Intent intent = new Intent(ContactEntityDetailsActivity.this, ContactInfoImageActivity.class);
					intent.putExtra(ContactInfoImageActivity.ARG_IMAGE, mThumbnail);
					startActivity(intent);
				}
			});
		} else {
			FlowLog.w(TAG, "No thumbnail!");
		}

		Button btn = (Button) findViewById(R.id.btn_add_to_contacts);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View a_v) {
                MManager.incrementCount("ClickCountEntitiesAddToContacts");
                m_textResultHandler.handleButtonPress(0);
            }
        });

        // Share is always offered; if the history lookup throws, neither delete nor save is added,
        // so only share shows.
        List<Integer> actions = new ArrayList<Integer>();
        actions.add(R.id.action_share);
        try {
            if (ProductHistory.hasHistoryItem(mId)) {
                actions.add(R.id.action_delete);
            } else {
                actions.add(R.id.action_save);
            }
        } catch (Exception e) {
            FlowLog.e(TAG, "Error collecting contact info from database : " + mId, e);
        }
        // Stored and the menu invalidated, so the ids are applied once the options menu is
        // (re)created.
        setActions(actions);
	}

    @Override
    protected String getItemId() {
        return mId;
    }

    @Override
    protected String getItemTitle() {
        // First entry's text serves as the title shown in the delete confirmation; null when there
        // are no entries.
        return mContactEntities != null && mContactEntities.size() > 0 ? mContactEntities.get(0).text : null;
    }

    @Override
    protected boolean saveItem() {
        try {
            // The database write runs off the main thread, and the menu and toast are updated
            // afterwards on the main thread.
            AsyncTask<Void, Void, Boolean> saveTask = new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... a_params) {
                    // Layout text and entries are marshalled into one string and stored under the
                    // CONTACT_ENTITIES scan type together with the thumbnail.
                    return TextScanUtil.saveTextCanvasToDatabase(ContactEntityDetailsActivity.this, mId,
                            HistoryTextCanvas.marshalToString(mLayoutText, mContactEntities), null, null,
                            "Text Canvas", ScanType.CONTACT_ENTITIES, mThumbnail);
                }

                @Override
                protected void onPostExecute(Boolean a_success) {
                    // Runs on the main thread after the write and, if it succeeded, swaps the
                    // save action for delete.
                    if (a_success) {
                        toggleDeleteAndSave();
                        Toast.makeText(ContactEntityDetailsActivity.this, getString(R.string.toast_save), Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            };

            saveTask.execute();
            // True means only that the task was started; the write's own result reaches
            // onPostExecute alone.
            return true;
        } catch (Exception e) {
            FlowLog.e(TAG, "Unable to save item " + mId, e);
        }
        return false;
    }

    @Override
    protected boolean shareItem() {
        // Shares the same combined text that the add-to-contacts handler uses.
        ItemUtil.shareContact(mActionableText, this);
        return true;
    }
}
