/*
 * Drives each scan-detail screen under Robolectric by building the intent its caller would,
 * starting it through start, and checking the shown views, the intents fired on taps, and what
 * gets written to ProductHistory. setUp makes background tasks run inline, so after start idles
 * the main looper each screen is fully drawn and any save it queued has finished. follow turns a
 * captured started intent into the next screen. reopenFromHistory clicks a saved row from a bare
 * host activity, so the last test can check save-then-reopen for every scan type.
 */
package com.a9.flow.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.style.URLSpan;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.a9.flow.R;
import com.a9.flow.history.FreshDatabase;
import com.a9.flow.history.ProductHistory;
import com.a9.flow.util.ErrorReportingUtil;
import com.a9.flow.util.ScanType;
import com.a9.flow.util.TextScanUtil;
import com.a9.flow.util.TextType;
import com.a9.pisa.product.Product;
import com.a9.pisa.product.fields.BasicProductInfo;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.valrorel.android.engine.library.objectinfo.FlowTextCanvasElement;
import com.valrorel.android.engine.library.objectinfo.FlowTextCanvasInfo.ContactInfo;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/**
 * The detail screens of scanned QR codes, texts, text canvases, contact cards and contact
 * entities, and the error report screen, each started with the intent its callers build.
 */
@RunWith(RobolectricTestRunner.class)
public class ScannedDetailsActivityTest {

    /**
     * Application context, used to build intents and to resolve the extra keys that some screens
     * read from string resources.
     */
    private Context m_context;

    /**
     * The executor override must be in place before any activity starts; otherwise queued
     * background work would never run, and the looper idle in start would find nothing posted.
     */
    @Before
    public void setUp() throws Exception {
        FreshDatabase.forget();
        // Background tasks (QR drawing, saves) run at once; their results post to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        m_context = RuntimeEnvironment.getApplication();
    }

    /**
     * setup() drives the activity through create, start and resume. Idling the main looper
     * afterwards delivers whatever the inline background tasks posted, so callers read finished
     * views rather than placeholders.
     */
    private static <T extends Activity> T start(Class<T> a_class, Intent a_intent) {
        T activity = Robolectric.buildActivity(a_class, a_intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Starts the screen that a started intent names, as the system would. */
    private static Activity follow(Intent a_started) throws Exception {
        // Resolves the target by reflection from the intent's component. An intent without a
        // component fails here with a NullPointerException, and a class that is not an Activity
        // fails at asSubclass.
        Class<? extends Activity> target =
                Class.forName(a_started.getComponent().getClassName()).asSubclass(Activity.class);
        return start(target, a_started);
    }

    /** Opens a saved item the way the History list does. */
    private static Activity reopenFromHistory(String a_id) throws Exception {
        // A plain Activity is enough as the click host: the intent that handleOnClick starts is
        // captured by its shadow instead of being launched.
        Activity history = Robolectric.buildActivity(Activity.class).setup().get();
        // The list holds the typed rows (HistoryText, HistoryContact...), as HistoryItemLoader reads them.
        ProductHistory<?> item = null;
        // Scans every row and keeps the last one whose id matches; assertNotNull then fails with
        // the id as its message when nothing matched.
        for (ProductHistory<?> row : ProductHistory.getAllItems()) {
            if (row.getId().equals(a_id)) {
                item = row;
            }
        }
        assertNotNull(a_id, item);
        item.handleOnClick(history);
        // The captured intent is launched as the real target screen, so the result is whichever
        // class the history row chose, not necessarily the screen that saved it.
        return follow(shadowOf(history).getNextStartedActivity());
    }

    private static String text(Activity a_activity, int a_id) {
        return ((TextView) a_activity.findViewById(a_id)).getText().toString();
    }

    /**
     * Encodes a blank 8x6 bitmap as PNG at quality 100; the contact test expects the large image
     * to be 8 pixels wide, which ties it to this width.
     */
    private static byte[] png() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * The raw code travels alone, under the key held in R.string.extraQR, so the screen must work
     * out the code's type and action from the text itself.
     */
    private Intent qrIntent(String a_code) {
        // As QrPopup, the shelf and the History list build it.
        Intent intent = new Intent(m_context, QrcodeDetailsActivity.class);
        intent.putExtra(m_context.getString(R.string.extraQR), a_code);
        return intent;
    }

    /**
     * The type is passed as the display word from getTypeString, not as the enum, so the screen
     * maps that word back to a type.
     */
    private Intent ocrIntent(String a_readableText, TextType a_type) {
        // As OcrPopup builds it: the readable text and the type's display word.
        Intent intent = new Intent(m_context, TextDetailsActivity.class);
        intent.putExtra(m_context.getString(R.string.extraString), a_readableText);
        intent.putExtra(m_context.getString(R.string.extraStringType), TextScanUtil.getTypeString(a_type));
        return intent;
    }

    /**
     * These keys are literal strings rather than resources. The layout text carries markup such as
     * "<br />", which the canvas screen turns into line breaks.
     */
    private Intent freeTextIntent(String a_id, String a_layout, byte[] a_image) {
        // As FreeTextPopup builds it.
        Intent intent = new Intent(m_context, TextCanvasDetailsActivity.class);
        intent.putExtra("text_canvas_id", a_id);
        intent.putExtra("text_canvas_text", a_layout);
        intent.putExtra("arg_image", a_image);
        return intent;
    }

    /**
     * ContactInfoEntity is an inner class of ContactInfo, so its instances are created through
     * info.new. The middle name is empty, so the expected display name is "Jane Doe" with one
     * space.
     */
    private static ContactInfo card() {
        ContactInfo info = new ContactInfo();
        info.name.firstname = "Jane";
        info.name.middlename = "";
        info.name.lastname = "Doe";
        info.phones.add(info.new ContactInfoEntity("work", "+15551234567"));
        info.emails.add(info.new ContactInfoEntity("jane@example.com"));
        return info;
    }

    /**
     * The actionable string is derived from the card by makeQRcodeFormat, while the title is
     * passed separately as plain text.
     */
    private Intent contactIntent(String a_id, ContactInfo a_info, byte[] a_image) {
        // As ContactPopup builds it.
        Intent intent = new Intent(m_context, ContactDetailsActivity.class);
        intent.putExtra("arg_contact_info", a_info);
        intent.putExtra("arg_database_id", a_id);
        intent.putExtra("arg_image", a_image);
        intent.putExtra("arg_actionable_string", TextScanUtil.makeQRcodeFormat(a_info));
        intent.putExtra("arg_title", "Jane Doe");
        return intent;
    }

    /**
     * The entity type is stored as the enum's getValue, which is the form the entity screen reads
     * back.
     */
    private static FlowTextCanvasElement entity(TextType a_type, String a_text) {
        FlowTextCanvasElement element = new FlowTextCanvasElement();
        element.entityType = a_type.getValue();
        element.text = a_text;
        return element;
    }

    /**
     * Entity order matters: the test taps rows 0, 1 and 2 and expects dial, mail and browse in
     * that order.
     */
    private Intent entitiesIntent(String a_id, byte[] a_image) {
        // As ContactEntitiesPopup builds it.
        ArrayList<FlowTextCanvasElement> entities = new ArrayList<FlowTextCanvasElement>();
        entities.add(entity(TextType.PHONE, "555-123-4567"));
        entities.add(entity(TextType.EMAIL, "info@example.com"));
        entities.add(entity(TextType.URL, "www.example.com"));
        Intent intent = new Intent(m_context, ContactEntityDetailsActivity.class);
        intent.putExtra("intent_extra_entities", entities);
        intent.putExtra("intent_extra_layout_text", "Call <b>555-123-4567</b><br>Visit www.example.com");
        intent.putExtra("intent_extra_thumbnail", a_image);
        intent.putExtra("intent_extra_id", a_id);
        return intent;
    }

    @Test
    public void qrCodeShowsItsTextActsAndDrawsItselfLarge() throws Exception {
        QrcodeDetailsActivity activity = start(QrcodeDetailsActivity.class, qrIntent("http://www.example.com/shoes"));

        assertEquals("http://www.example.com/shoes", text(activity, R.id.qrcode_details_summary_header));
        assertEquals("Website", text(activity, R.id.qrcode_details_type_title));
        assertEquals(activity.getString(R.string.zxing_button_open_browser), text(activity, R.id.details_primary_act));
        // The primary button of a Website code must fire ACTION_VIEW with the code text unchanged
        // as its data.
        activity.findViewById(R.id.details_primary_act).performClick();
        Intent browse = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("http://www.example.com/shoes", browse.getDataString());

        activity.findViewById(R.id.qr_details_image).performClick();
        QRImageActivity large = (QRImageActivity) follow(shadowOf(activity).getNextStartedActivity());
        Bitmap code = ((BitmapDrawable) ((ImageView) large.findViewById(R.id.qr_large_image)).getDrawable()).getBitmap();
        assertEquals(500, code.getWidth());
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)));
        assertEquals("http://www.example.com/shoes", new QRCodeReader().decode(image).getText());
    }

    @Test
    public void textFromThePopupShowsActsAndSavesUnderItsType() throws Exception {
        TextDetailsActivity activity = start(TextDetailsActivity.class, ocrIntent("www.example.com/shoes", TextType.URL));

        assertEquals("www.example.com/shoes", text(activity, R.id.text_details_summary_header));
        assertEquals(activity.getString(R.string.zxing_button_open_browser), text(activity, R.id.details_primary_act));
        activity.findViewById(R.id.details_primary_act).performClick();
        assertEquals("http://www.example.com/shoes", shadowOf(activity).getNextStartedActivity().getDataString());

        assertEquals("Save", shadowOf(activity).getOptionsMenu().findItem(R.id.action_save).getTitle().toString());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_save));
        assertEquals(ScanType.TEXT_URL, ProductHistory.getHistoryItem("www.example.com/shoes").getScanType());
    }

    @Test
    public void textFromTheShelfDials() throws Exception {
        // The row is saved with the PHONE type word but ScanType.TEXT_GENERIC, and the intent
        // carries only the text. The screen therefore has to find the row by that text to learn
        // that the primary action is dialling.
        ProductHistory.addText(TextScanUtil.makeQRcodeFormat("555-123-4567", TextType.PHONE), "555-123-4567",
                TextScanUtil.getTypeString(TextType.PHONE), ScanType.TEXT_GENERIC);
        // As the shelf builds it: the history id alone.
        Intent intent = new Intent(m_context, TextDetailsActivity.class);
        intent.putExtra(m_context.getString(R.string.extraString), "555-123-4567");
        TextDetailsActivity activity = start(TextDetailsActivity.class, intent);

        assertEquals("555-123-4567", text(activity, R.id.text_details_summary_header));
        activity.findViewById(R.id.details_primary_act).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dashes are stripped: "555-123-4567" is expected to dial "tel:5551234567".
        // Lowercasing lets either case of the scheme pass.
        assertEquals("tel:5551234567", dial.getDataString().toLowerCase());
    }

    @Test
    public void textCanvasShowsSpeaksCopiesAndShares() {
        TextCanvasDetailsActivity activity = start(TextCanvasDetailsActivity.class,
                freeTextIntent("canvas-1", "Opening hours<br />Call 555-123-4567 or see www.example.com", png()));

        assertEquals("Opening hours", text(activity, R.id.text_canvas_title));
        TextView content = (TextView) activity.findViewById(R.id.text_canvas_text_content);
        assertEquals("Opening hours\nCall 555-123-4567 or see www.example.com", content.getText().toString());
        assertTrue(content.getUrls().length >= 2);

        activity.findViewById(R.id.tts_btn_text_canvas).performClick();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertTrue(tts.getLastSpokenText().contains("Call 555-123-4567"));
        activity.findViewById(R.id.copy_btn_text_canvas).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(content.getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_share));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    }

    @Test
    public void contactCardShowsItsFieldsAddsToContactsAndShowsItsImage() throws Exception {
        byte[] image = png();
        ContactDetailsActivity activity = start(ContactDetailsActivity.class, contactIntent("card-1", card(), image));

        assertEquals("Jane Doe", text(activity, R.id.contact_name));
        ViewGroup primary = (ViewGroup) activity.findViewById(R.id.contact_primary_entities);
        assertEquals("+15551234567", ((TextView) primary.getChildAt(0).findViewById(R.id.contact_field)).getText().toString());
        assertEquals(activity.getString(R.string.zxing_button_add_contact), text(activity, R.id.btn_add_to_contacts));
        activity.findViewById(R.id.btn_add_to_contacts).performClick();
        Intent add = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactsContract.Intents.Insert.ACTION, add.getAction());
        assertEquals("jane@example.com", add.getStringExtra(ContactsContract.Intents.Insert.EMAIL));

        activity.findViewById(R.id.details_contact_thumbnail).performClick();
        ContactInfoImageActivity large = (ContactInfoImageActivity) follow(shadowOf(activity).getNextStartedActivity());
        Bitmap shown = ((BitmapDrawable) ((ImageView) large.findViewById(R.id.contact_large_image)).getDrawable()).getBitmap();
        assertEquals(8, shown.getWidth());
    }

    @Test
    public void contactEntitiesActOnTapAndAddToContacts() {
        ContactEntityDetailsActivity activity = start(ContactEntityDetailsActivity.class, entitiesIntent("entities-1", png()));

        ViewGroup rows = (ViewGroup) activity.findViewById(R.id.contact_entities);
        assertEquals(3, rows.getChildCount());
        assertEquals("info@example.com", ((TextView) rows.getChildAt(1).findViewById(R.id.title)).getText().toString());
        rows.getChildAt(0).performClick();
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        rows.getChildAt(1).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("info@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        rows.getChildAt(2).performClick();
        assertEquals("http://www.example.com", shadowOf(activity).getNextStartedActivity().getDataString());

        TextView layout = (TextView) activity.findViewById(R.id.extra_text);
        assertEquals("Call 555-123-4567\nVisit www.example.com", layout.getText().toString());
        assertTrue(layout.getText() instanceof android.text.Spanned
                && ((android.text.Spanned) layout.getText()).getSpans(0, layout.length(), URLSpan.class).length >= 1);

        activity.findViewById(R.id.btn_add_to_contacts).performClick();
        assertEquals(ContactsContract.Intents.Insert.ACTION, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void errorReportShowsScanAndMatchAndSendsTheComment() {
        Product product = new Product("B0STUB0001");
        BasicProductInfo info = new BasicProductInfo();
        info.setTitle("Trail shoe");
        product.setBasicProduct(info);
        product.setThumbnail(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        ProductHistory.addProduct(product, new ArrayList<String>(), ScanType.BARCODE);
        ErrorReportingUtil.storeUpdate("fse-1", "query-1", "4006381333931", product, 0);
        // As ErrorReportingUtil's "add more information" builds it.
        Intent intent = new Intent(m_context, ErrorReportingActivity.class);
        intent.putExtra("asin", "B0STUB0001");
        ErrorReportingActivity activity = start(ErrorReportingActivity.class, intent);

        ViewGroup scanned = (ViewGroup) activity.findViewById(R.id.user_scanned_item);
        ViewGroup found = (ViewGroup) activity.findViewById(R.id.flow_found_item);
        assertEquals("4006381333931", ((TextView) scanned.findViewById(R.id.tv_description)).getText().toString());
        assertEquals("Trail shoe", ((TextView) found.findViewById(R.id.tv_description)).getText().toString());
        Bitmap match = ((BitmapDrawable) ((ImageView) found.findViewById(R.id.imv_scanned)).getDrawable()).getBitmap();
        assertEquals(4, match.getWidth());

        ((EditText) activity.findViewById(R.id.comments)).setText("wrong colour");
        // Sending must store the typed comment under the same asin, show the sent toast and finish
        // the screen.
        activity.findViewById(R.id.btn_send).performClick();
        assertEquals("wrong colour", ErrorReportingUtil.getErrorReport("B0STUB0001").getComment());
        assertEquals(activity.getString(R.string.report_sent_toast), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void errorReportScreenWithoutAReportStaysEmpty() {
        Intent intent = new Intent(m_context, ErrorReportingActivity.class);
        intent.putExtra("asin", "NO-SUCH-REPORT");
        ErrorReportingActivity activity = start(ErrorReportingActivity.class, intent);

        ViewGroup found = (ViewGroup) activity.findViewById(R.id.flow_found_item);
        assertEquals("", ((TextView) found.findViewById(R.id.tv_description)).getText().toString());
        activity.findViewById(R.id.btn_send).performClick();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void eachScannedTypeReopensFromHistoryAfterSaving() throws Exception {
        // QR code: saved once its image is drawn, reopened by its raw text.
        QrcodeDetailsActivity qr = start(QrcodeDetailsActivity.class, qrIntent("tel:+15551234567"));
        // No looper idle is needed after this save; the canvas, contact and entity saves below
        // idle first, so that the posted results land before the lookup.
        assertTrue(shadowOf(qr).clickMenuItem(R.id.action_save));
        Activity qrAgain = reopenFromHistory("tel:+15551234567");
        assertTrue(qrAgain instanceof QrcodeDetailsActivity);
        assertEquals("Phone", text(qrAgain, R.id.qrcode_details_type_title));

        // Text: saved from the popup, reopened from the list, edited: the edit keeps its URL type.
        TextDetailsActivity ocr = start(TextDetailsActivity.class, ocrIntent("www.example.com/shoes", TextType.URL));
        assertTrue(shadowOf(ocr).clickMenuItem(R.id.action_save));
        TextDetailsActivity text = (TextDetailsActivity) reopenFromHistory("www.example.com/shoes");
        assertEquals("www.example.com/shoes", text(text, R.id.text_details_summary_header));
        ((EditText) text.findViewById(R.id.text_details_summary_header)).setText("www.example.com/boots");
        text.findViewById(R.id.details_primary_act).performClick();
        assertEquals("http://www.example.com/boots", shadowOf(text).getNextStartedActivity().getDataString());
        assertNull(ProductHistory.getHistoryItem("www.example.com/shoes"));
        assertEquals(ScanType.TEXT_URL, ProductHistory.getHistoryItem("www.example.com/boots").getScanType());

        // Text canvas: reopens as the entity screen with its layout text.
        TextCanvasDetailsActivity canvas = start(TextCanvasDetailsActivity.class,
                freeTextIntent("canvas-1", "Opening hours<br />9 to 5", png()));
        assertTrue(shadowOf(canvas).clickMenuItem(R.id.action_save));
        shadowOf(Looper.getMainLooper()).idle();
        // The canvas row reopens as the entity screen, so its layout text is read from extra_text,
        // with "<br />" shown as a newline.
        Activity canvasAgain = reopenFromHistory("canvas-1");
        assertEquals("Opening hours\n9 to 5", text(canvasAgain, R.id.extra_text));

        // Contact card.
        ContactDetailsActivity contact = start(ContactDetailsActivity.class, contactIntent("card-1", card(), png()));
        assertTrue(shadowOf(contact).clickMenuItem(R.id.action_save));
        shadowOf(Looper.getMainLooper()).idle();
        Activity contactAgain = reopenFromHistory("card-1");
        assertEquals("Jane Doe", text(contactAgain, R.id.contact_name));

        // Contact entities.
        ContactEntityDetailsActivity entities = start(ContactEntityDetailsActivity.class, entitiesIntent("entities-1", png()));
        assertTrue(shadowOf(entities).clickMenuItem(R.id.action_save));
        shadowOf(Looper.getMainLooper()).idle();
        Activity entitiesAgain = reopenFromHistory("entities-1");
        assertEquals(3, ((ViewGroup) entitiesAgain.findViewById(R.id.contact_entities)).getChildCount());
    }
}
