/*
 * Drives the camera screen with synthetic preview frames of printed text and checks what the stub
 * server's text recognition turns them into. frameOf draws lines into a grayscale image laid out
 * as an NV21 frame, and show hands it to the shadow camera's preview callback and idles the main
 * looper. await then keeps idling until a popup, history entry or word bank reaches the expected
 * state, or 20 seconds pass. The tests tap the resulting popups and read each started intent
 * through started, which consumes it, so the intents are read in the order the taps fire them.
 */
package com.a9.flow.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.hardware.Camera;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.a9.flow.R;
import com.a9.flow.flowGraphics.MySurfaceView;
import com.a9.flow.flowGraphics.OverlayGraphic;
import com.a9.flow.history.ProductHistory;
import com.a9.flow.ocrbar.OCRTextResult;
import com.a9.flow.ocrbar.OCRTextResult.OCRTextResultType;
import com.a9.flow.popups.OcrPopup;
import com.a9.flow.popups.PopupManager;
import com.a9.flow.util.ScanType;
import com.a9.flow.util.TextType;
import com.valrorel.android.engine.library.objectinfo.FlowTextCanvasElement;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The text jobs of the camera screen: a frame of printed text, drawn here, goes through the camera,
 * the engine and the stub server's text match (tesseract) to its popup, its history entry and the
 * screen its tap starts.
 */
@RunWith(RobolectricTestRunner.class)
public class TextJobsTest extends CameraScreenTest {

    /**
     * The camera screen under test, started fresh before each test by startCameraScreen.
     */
    private FlowActivity m_activity;
    /**
     * Camera behind the screen's preview; its preview size shapes every frame, and its shadow
     * receives them.
     */
    private Camera m_camera;

    @Before
    public void startOnTheStubServer() throws Exception {
        // Headless AWT lets frameOf draw text with BufferedImage and fonts where no display
        // exists.
        System.setProperty("java.awt.headless", "true");
        m_activity = startCameraScreen();
        m_camera = cameraPreview(m_activity).getCamera();
    }

    /** Lines of black text on white, in a plain large font, as an NV21 preview frame. */
    private byte[] frameOf(String... a_lines) {
        // Frames take the preview size, so their byte count matches what the preview callback
        // expects.
        Camera.Size size = m_camera.getParameters().getPreviewSize();
        BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, size.width, size.height);
        g.setColor(Color.BLACK);
        int lineHeight = size.height / 8;
        Font font = new Font(Font.SANS_SERIF, Font.PLAIN, lineHeight * 2 / 3);
        // One font is shared by all lines, so each too-wide line shrinks it for every line. The
        // scale is 7/8 of the frame width over the line's width: a 700 wide line on a 640 frame
        // turns 40 points into 40*560/700 = 32.
        for (String line : a_lines) {
            // a line too wide for the frame is drawn smaller
            int width = g.getFontMetrics(font).stringWidth(line);
            if (width > size.width * 7 / 8) {
                font = font.deriveFont(font.getSize2D() * size.width * 7 / 8 / width);
            }
        }
        g.setFont(font);
        for (int i = 0; i < a_lines.length; i++) {
            // Each line starts a sixteenth of the width in from the left; with no lines the frame
            // stays plain white, as the blank frames in the entity test need.
            g.drawString(a_lines[i], size.width / 16, lineHeight * (i + 1));
        }
        // NV21 holds a full-size luma plane followed by an interleaved chroma plane of half that
        // size, hence width*height*3/2 bytes: 640x480 gives 307200 luma bytes plus 153600 chroma
        // bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // The grayscale raster's bytes fill the luma plane directly, one byte per pixel.
        image.getRaster().getDataElements(0, 0, size.width, size.height, frame);
        // Chroma bytes of 128 carry no colour, so the frame reads as exactly the gray image.
        java.util.Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
        return frame;
    }

    private void show(byte[] a_frame) {
        // The shadow delivers the frame to whatever preview callback the screen registered, as a
        // real camera would.
        ShadowCamera shadowCamera = Shadow.extract(m_camera);
        shadowCamera.invokePreviewCallback(a_frame);
        // Runs the work the frame posted to the main looper; results coming back from the server
        // can land later, which await covers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (OCR runs on the server: bounded wait). */
    private static <T> T await(Callable<T> a_found) throws Exception {
        // Twenty seconds bounds the wait; each retry sleeps 20 ms and idles the looper so that
        // posted UI updates land before the next check.
        long deadline = System.currentTimeMillis() + 20000;
        T found = a_found.call();
        // Null and Boolean.FALSE both mean not yet found, and any other value ends the wait; a
        // null still standing at the deadline fails the test through assertNotNull.
        while ((found == null || Boolean.FALSE.equals(found)) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            found = a_found.call();
        }
        assertNotNull(found);
        return found;
    }

    /**
     * Waits until a view with the id exists in the screen and isShown holds, meaning it and every
     * ancestor are visible and it is attached, then returns it.
     */
    private View visible(final int a_id) throws Exception {
        return await(() -> {
            View v = m_activity.findViewById(a_id);
            return v != null && v.isShown() ? v : null;
        });
    }

    /**
     * Saves happen in the background, so this waits for the first history item of the given scan
     * type, skipping items of other types.
     */
    private ProductHistory<?> history(final ScanType a_type) throws Exception {
        return await(() -> {
            List<ProductHistory<?>> items = ProductHistory.getAllItems();
            for (ProductHistory<?> item : items) {
                if (item.getScanType() == a_type) {
                    return item;
                }
            }
            return null;
        });
    }

    /**
     * Each call removes the intent it returns from the shadow's queue, so the next call yields the
     * following started activity, or null if there is none.
     */
    private Intent started() {
        return shadowOf(m_activity).getNextStartedActivity();
    }

    @Test
    public void phoneNumberShowsTextPopupKeptInHistoryOpeningTextDetails() throws Exception {
        show(frameOf("+1 555 123 4567"));

        TextView text = (TextView) visible(R.id.text_popup_text);
        // tesseract may drop the space after the country code
        assertEquals("15551234567", text.getText().toString().replaceAll("\\D", ""));
        // The history entry must hold the same string the popup shows, separators included,
        // whatever the recognizer did to them.
        assertEquals(text.getText().toString(), history(ScanType.TEXT_PHONE).getTextString());
        // The tap goes to the popup's content area, and it must start TextDetailsActivity.
        m_activity.findViewById(R.id.text_popup_text_content).performClick();
        assertEquals(TextDetailsActivity.class.getName(), started().getComponent().getClassName());
    }

    /**
     * A phone number right of the frame's middle: its popup lies whole on the screen, at its
     * natural width, at its first track and at later ones.
     */
    @Test
    public void popupRightOfTheMiddleLiesWholeOnScreen() throws Exception {
        // the frame's third line, as the camera turned to portrait shows it
        byte[] frame = frameOf("", "", "+1 555 123 4567");
        // The same frame is kept so that every later show is a fresh track of the same text.
        show(frame);
        visible(R.id.text_popup_text);
        // popup_frame holds the popups; its first child is the phone number's popup, the only one
        // this frame yields.
        ViewGroup screen = (ViewGroup) m_activity.findViewById(R.id.popup_frame);
        View popup = screen.getChildAt(0);
        // Four rounds: 100 ms of looper time lets the popup settle, its placement is checked, then
        // the frame is shown again so the next round checks a later track.
        for (int track = 0; track < 4; track++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            int left = popup.getLeft();
            int shownWidth = popup.getWidth();
            // Measuring with at most the screen width and an unspecified height gives the popup's
            // natural width capped by the screen; a shown width equal to it means the popup is
            // neither squeezed nor cut.
            popup.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.AT_MOST), 0);
            // For example, on a 480 wide screen a popup 200 wide must sit with its left edge
            // between 0 and 280.
            assertTrue("left " + left + " width " + shownWidth + " of " + popup.getMeasuredWidth(),
                    left >= 0 && shownWidth == popup.getMeasuredWidth() && left + shownWidth <= screen.getWidth());
            show(frame);
        }
    }

    /** Turned to landscape, the camera screen stays and a phone number gets the landscape tag. */
    @Test
    public void turnedToLandscapeTheCameraScreenStaysAndShowsLandscapePopups() throws Exception {
        // Adding the land qualifier and passing the change through the controller must keep the
        // same activity instance, which assertSame checks, rather than recreate it.
        RuntimeEnvironment.setQualifiers("+land");
        m_cameraScreen.configurationChange();
        assertSame(m_activity, m_cameraScreen.get());

        show(frameOf("+1 555 123 4567"));
        // In landscape the phone popup shows its icon, and the portrait text view is absent from
        // the hierarchy.
        visible(R.id.text_popup_icon);
        assertNull(m_activity.findViewById(R.id.text_popup_text));
    }

    /** On a turned screen the boxes drawn around read text turn with it. */
    @Test
    public void textBoxesTurnWithTheScreen() throws Exception {
        // A word box 40 wide and 20 tall, given by its four corners, is drawn directly by the
        // overlay, so no frame or server is involved.
        FlowTextCanvasElement word = new FlowTextCanvasElement();
        word.points = Arrays.asList(new PointF(10, 20), new PointF(50, 20), new PointF(50, 40), new PointF(10, 40));
        // A one-element array lets the anonymous Canvas add to it; it sums every rotate call made
        // during the draw.
        final float[] turned = new float[1];
        // Sets the screen rotation that the overlay draws with; it is static, so it is reset to 0
        // after the draw to keep later tests unturned.
        MySurfaceView.MySurfaceViewGraphic.setRotation(90);
        new OverlayGraphic(Arrays.asList(word), m_activity).draw(new Canvas() {
            @Override
            public void rotate(float a_degrees) {
                turned[0] += a_degrees;
            }
        }, 0, 0);
        MySurfaceView.MySurfaceViewGraphic.setRotation(0);
        // The rotations must add up to exactly 90 degrees, the screen's turn, with zero tolerance.
        assertEquals(90f, turned[0], 0f);
    }

    @Test
    public void urlPopupEditsTheReadText() throws Exception {
        show(frameOf("www.nordwind.example"));

        TextView text = (TextView) visible(R.id.text_popup_text);
        assertEquals("www.nordwind.example", text.getText().toString());
        // The edit button must switch the popup to editing, showing the edit field and the done
        // button.
        m_activity.findViewById(R.id.text_popup_edit_button).performClick();
        assertTrue(m_activity.findViewById(R.id.text_popup_edit).isShown());
        assertTrue(m_activity.findViewById(R.id.text_popup_done_button).isShown());
        assertEquals("www.nordwind.example", history(ScanType.TEXT_URL).getTextString());
    }

    /** Text given a new type by the popup's owner is saved under that type when tracked. */
    @Test
    public void retypedTextPopupIsSavedUnderItsNewType() throws Exception {
        // Builds a popup by hand with track id 7 at 100,100 as a URL, then retypes it as a phone
        // number before any track reaches it.
        PopupManager manager = popupManager(m_activity);
        OcrPopup popup = new OcrPopup(manager, new PointF(100, 100), "www.nordwind.example", TextType.URL, 7, true, true);
        popup.updateString("+1 555 123 4567", TextType.PHONE);
        // A track with the popup's id 7 saves it; the entry, looked up by its new text, must carry
        // TEXT_PHONE rather than the URL's type.
        manager.handleTrack(7, new PointF(100, 100));

        assertEquals(ScanType.TEXT_PHONE, ProductHistory.getHistoryItem("+1 555 123 4567").getScanType());
    }

    @Test
    public void catalogueModelNumberShowsItsProductAndOpensItsPage() throws Exception {
        show(frameOf("NW-PS2"));

        final TextView title = (TextView) visible(R.id.product_popup_title);
        // The title view can show before the product arrives, so the wait goes on until its text
        // names the product.
        await(() -> title.getText().toString().contains("Pocket Speaker"));
        // The history entry must hold the ASIN that the stub server returns for this catalogue
        // product.
        assertEquals("B0STUB0003", history(ScanType.OCR_SEARCH).getAsin());
        m_activity.findViewById(R.id.product_popup_buy_now).performClick();
        Intent page = started();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        // Buy now must open WebViewActivity with the product's page path in the extraUrl extra.
        assertTrue(page.getStringExtra(m_activity.getString(R.string.extraUrl)).contains("/dp/B0STUB0003/ref=vs_fl_app_ap_"));
    }

    /**
     * Entity tagging of one mixed line (one line: no text canvas): its nouns, brand and model
     * numbers go to the word bank, the catalogue's model number also to its product popup, the phone
     * number and the URL each to a text popup and not into the bank as words.
     */
    @Test
    public void mixedLineSendsWordsToTheBankAndPhoneAndUrlToPopups() throws Exception {
        show(frameOf("Nordwind NW-PS2 XK-200 kettle 555-123-4567 calla.example"));

        final ViewGroup popups = (ViewGroup) m_activity.findViewById(R.id.popup_frame);
        final Set<String> texts = new HashSet<String>();
        // Clears and rebuilds the set on every round, so the wait sees only the popups showing
        // now; it ends when exactly two text popups show.
        await(() -> {
            texts.clear();
            for (int i = 0; i < popups.getChildCount(); i++) {
                TextView text = (TextView) popups.getChildAt(i).findViewById(R.id.text_popup_text);
                if (text != null && text.isShown()) {
                    // tesseract may read the phone's dashes otherwise
                    texts.add(text.getText().toString().matches("[\\d ().+-]+") ? text.getText().toString().replaceAll("\\D", "")
                            : text.getText().toString());
                }
            }
            return texts.size() == 2;
        });
        assertEquals(new HashSet<String>(Arrays.asList("5551234567", "calla.example")), texts);
        // The catalogue model number must also bring up its product popup.
        visible(R.id.product_popup_title);

        final PopupManager popupManager = popupManager(m_activity);
        final Map<String, OCRTextResultType> words = new HashMap<String, OCRTextResultType>();
        await(() -> {
            words.clear();
            // A bank still null before the first words arrive is read as empty.
            Collection<OCRTextResult> bank = popupManager.getLastOcrWords();
            for (OCRTextResult word : bank == null ? new ArrayList<OCRTextResult>() : bank) {
                // the read line itself is kept as free text beside its words
                if (word.getType() != OCRTextResultType.FREE_TEXT) {
                    words.put(word.getText(), word.getType());
                }
            }
            // The wait ends at four typed words; the expected keys are lowercase, and the phone
            // number and URL must be absent from the bank.
            return words.size() == 4;
        });
        Map<String, OCRTextResultType> expected = new HashMap<String, OCRTextResultType>();
        expected.put("nordwind", OCRTextResultType.BRAND);
        expected.put("xk-200", OCRTextResultType.MODELNUM);
        expected.put("kettle", OCRTextResultType.NOUN);
        // the catalogue's model number comes in with the free text's words, all kept as nouns
        expected.put("nw-ps2", OCRTextResultType.NOUN);
        assertEquals(expected, words);
    }

    @Test
    public void businessCardShowsContactSavedWithThumbnailOpeningContactDetailsAndAddingToContacts() throws Exception {
        show(frameOf("Anna Berg", "Nordwind Audio", "Sales Manager", "+1 555 123 4567", "anna@nordwind.example"));

        // The card must become one contact popup, saved in history as canvas contact info with a
        // non-empty thumbnail.
        visible(R.id.popup_contact_content);
        ProductHistory<?> saved = history(ScanType.TEXT_CANVAS_CONTACT_INFO);
        assertTrue(saved.getThumbnail().length > 0);
        visible(R.id.popup_content);
        // Tapping the contact content must start ContactDetailsActivity.
        m_activity.findViewById(R.id.popup_contact_content).performClick();
        Intent details = started();
        assertEquals(ContactDetailsActivity.class.getName(), details.getComponent().getClassName());

        // Add to contacts: the contacts app's insert screen, filled with the card's fields.
        m_activity.findViewById(R.id.btn_add_to_contacts).performClick();
        Intent insert = started();
        assertEquals(ContactsContract.Intents.Insert.ACTION, insert.getAction());
        assertEquals("Anna Berg", insert.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("Nordwind Audio", insert.getStringExtra(ContactsContract.Intents.Insert.COMPANY));
        assertEquals("Sales Manager", insert.getStringExtra(ContactsContract.Intents.Insert.JOB_TITLE));
        assertEquals("anna@nordwind.example", insert.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
        // Only the digits of the phone extra are compared, since the recognizer may change its
        // separators.
        assertEquals("15551234567", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE).replaceAll("\\D", ""));
    }

    @Test
    public void paragraphShowsFreeTextToCopySpeakAndOpenDetails() throws Exception {
        show(frameOf("Store in a cool", "and dry place away", "from direct sunlight."));

        TextView content = (TextView) visible(R.id.tv_snippet);
        assertTrue(content.getText().toString().contains("dry place"));
        // Copy must put the read text on the clipboard, including the last line's words.
        m_activity.findViewById(R.id.copy_btn).performClick();
        ClipboardManager clipboard = (ClipboardManager) m_activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("direct sunlight"));
        // Speech goes through TextToSpeech, whose shadow records the last spoken text; that text
        // must hold the words of both the second and third lines.
        m_activity.findViewById(R.id.text_to_speech_btn).performClick();
        String spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
        assertTrue(spoken.contains("dry place") && spoken.contains("direct sunlight"));
        // Tapping the snippet must start TextCanvasDetailsActivity.
        content.performClick();
        assertEquals(TextCanvasDetailsActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void textCanvasEntitiesActOnTapSaveUnderTheirOwnIdAndClearWhenLost() throws Exception {
        show(frameOf("Questions about", "your order? Call", "+1 555 987 6543", "help@nordwind.example", "www.nordwind.example"));

        // One popup per entity, each row acting on tap: dial, mail, browse.
        final ViewGroup popups = (ViewGroup) m_activity.findViewById(R.id.popup_frame);
        final List<ViewGroup> rows = new ArrayList<ViewGroup>();
        // Rebuilds the list each round and waits for exactly three shown entity lists, one per
        // popup.
        await(() -> {
            rows.clear();
            for (int i = 0; i < popups.getChildCount(); i++) {
                View list = popups.getChildAt(i).findViewById(R.id.contact_entities);
                if (list != null && list.isShown()) {
                    rows.add((ViewGroup) list);
                }
            }
            return rows.size() == 3;
        });
        Set<String> acts = new HashSet<String>();
        for (ViewGroup row : rows) {
            // Taps the first row of each list and records the intent it fired as action plus data
            // scheme, for example a dial action with tel.
            row.getChildAt(0).performClick();
            Intent act = started();
            acts.add(act.getAction() + " " + act.getData().getScheme());
        }
        assertEquals(new HashSet<String>(Arrays.asList(Intent.ACTION_DIAL + " tel", Intent.ACTION_SENDTO + " mailto",
                Intent.ACTION_VIEW + " http")), acts);

        ((View) rows.get(0).getParent()).findViewById(R.id.view_details).performClick();
        Intent details = started();
        assertEquals(ContactEntityDetailsActivity.class.getName(), details.getComponent().getClassName());
        // Saved from its details screen, the canvas reopens from history as a saved entry (delete offered).
        ContactEntityDetailsActivity entities = Robolectric.buildActivity(ContactEntityDetailsActivity.class, details).setup().get();
        // Save in its options menu must be handled, which clickMenuItem reports as true.
        assertTrue(shadowOf(entities).clickMenuItem(R.id.action_save));
        // Waits for the saved entry, then opens it from history, which fires another intent that
        // started reads.
        history(ScanType.CONTACT_ENTITIES).handleOnClick(m_activity);
        ContactEntityDetailsActivity again = Robolectric.buildActivity(ContactEntityDetailsActivity.class, started()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // A visible delete item means the screen opened as a saved entry.
        assertTrue(shadowOf(again).getOptionsMenu().findItem(R.id.action_delete).isVisible());

        // A frame without lines is plain white, so nothing can be read from it.
        byte[] blank = frameOf();
        // Twelve blank frames plus nine seconds of looper time let the canvas be lost; the wait
        // then expects its entity list to be gone or hidden.
        for (int i = 0; i < 12; i++) {
            show(blank);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        await(() -> m_activity.findViewById(R.id.contact_entities) == null
                || !m_activity.findViewById(R.id.contact_entities).isShown());
    }

    @Test
    public void wordsReadOffAFrameAreOfferedForSearch() throws Exception {
        show(frameOf("Calla kettle"));
        final PopupManager popups = popupManager(m_activity);
        // The bank must hold at least two words before a search is asked for.
        await(() -> popups.getLastOcrWords() != null && popups.getLastOcrWords().size() >= 2);

        // onSearchRequested must be handled and show the chooser, whose query carries the read
        // words in lowercase.
        assertTrue(m_activity.onSearchRequested());
        TextView query = (TextView) visible(R.id.search_ocr_chooser_text);
        assertTrue(query.getText().toString().contains("kettle"));
        assertTrue(query.getText().toString().contains("calla"));
        // The chooser's search button must start NewSearchActivity with the words in the search
        // terms extra.
        m_activity.findViewById(R.id.search_ocr_chooser_search_button).performClick();
        Intent search = started();
        assertEquals(NewSearchActivity.class.getName(), search.getComponent().getClassName());
        assertTrue(search.getStringExtra("intent_extra_search_terms").contains("kettle"));

        // The drawer shows the words once it has opened, the first two ticked and in its field
        // once each however often it opens: frames drawn as time passes run its slides.
        DrawerLayout drawer = (DrawerLayout) m_activity.findViewById(R.id.drawer_layout);
        // Slides 0 and 2 open the drawer and slide 1 closes it, so it opens twice; each slide runs
        // 30 steps of 20 ms, drawing the window at every step.
        for (int slide = 0; slide < 3; slide++) {
            if (slide == 1) {
                drawer.closeDrawer(Gravity.START);
            } else {
                drawer.openDrawer(Gravity.START);
            }
            for (int i = 0; i < 30; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                m_activity.getWindow().getDecorView().draw(new Canvas());
            }
        }
        ListView read = (ListView) m_activity.findViewById(R.id.drawer_search_ocr_results);
        assertTrue(read.isShown());
        String ticked = "";
        // Rows 1 and 2 must each show the checked box drawable; their words are collected, each
        // followed by a space.
        for (int row = 1; row <= 2; row++) {
            View view = read.getAdapter().getView(row, null, read);
            ImageView tick = (ImageView) view.findViewById(R.id.ocr_row_checkbox);
            assertEquals(R.drawable.icn_checkbox_checked, shadowOf(tick.getDrawable()).getCreatedFromResId());
            ticked += ((TextView) view.findViewById(R.id.ocr_string)).getText() + " ";
        }
        TextView field = (TextView) m_activity.findViewById(R.id.drawer_search_edit_text);
        // The field must equal the ticked words exactly once each, so opening the drawer twice
        // must not repeat them.
        assertEquals(ticked, field.getText().toString());
        // The editor's search action must start NewSearchActivity with the trimmed field as its
        // terms.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        search = started();
        assertEquals(NewSearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(field.getText().toString().trim(), search.getStringExtra("intent_extra_search_terms"));
    }
}
