/*
 * Covers the OCR word bank and the word chooser popup. The first test uses OCRButtonManager on its
 * own and advances the main looper's clock to find when stored words expire. The second opens
 * OCRChooserSearchPopup on the camera screen, ticks and unticks rows in its list, and checks both
 * the query text and the search intent it starts.
 */
package com.a9.flow.popups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.a9.flow.R;
import com.a9.flow.activities.CameraScreenTest;
import com.a9.flow.activities.FlowActivity;
import com.a9.flow.activities.NewSearchActivity;
import com.a9.flow.ocrbar.OCRButtonManager;
import com.a9.flow.ocrbar.OCRTextResult;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules under word search: the word bank forgets words after a while, and the chooser builds
 * its query from the ticked words.
 */
@RunWith(RobolectricTestRunner.class)
public class WordSearchTest extends CameraScreenTest {

    @Test
    public void wordBankForgetsWordsAfterTwentySeconds() {
        OCRButtonManager bank = new OCRButtonManager(null);
        bank.addFreeText(Arrays.asList("Kettle", "steel"));

        assertEquals(2, bank.getLastOcrWords().size());
        // After 19 seconds of looper time the words are still held. Two more seconds pass the
        // 20-second mark, and the list then becomes null rather than empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertEquals(2, bank.getLastOcrWords().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(bank.getLastOcrWords());
    }

    @Test
    public void chooserSearchesTheTickedWords() throws Exception {
        FlowActivity activity = startCameraScreen();
        List<OCRTextResult> words = Arrays.asList(OCRTextResult.newNounOCRTextResult("electric", 1),
                OCRTextResult.newNounOCRTextResult("kettle", 1), OCRTextResult.newBrandOCRTextResult("calla", 1));
        new OCRChooserSearchPopup(popupManager(activity), words, false).activate();
        // Idling the main looper lets the popup's posted work finish before its views are read.
        shadowOf(Looper.getMainLooper()).idle();

        EditText query = (EditText) activity.findViewById(R.id.search_ocr_chooser_text);
        ListView list = (ListView) activity.findViewById(R.id.search_ocr_chooser_list);
        // The first two words start ticked; row 0 is the "clear" header.
        assertEquals("electric kettle", query.getText().toString().trim());
        // Position 3 ticks the brand and position 1 unticks the first noun, so the query is the
        // ticked words in list order.
        list.performItemClick(null, 3, 3);
        list.performItemClick(null, 1, 1);
        assertEquals("kettle calla", query.getText().toString().trim());

        activity.findViewById(R.id.search_ocr_chooser_search_button).performClick();
        // The search button starts NewSearchActivity and passes the query text as its search terms
        // extra.
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewSearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("kettle calla", search.getStringExtra("intent_extra_search_terms"));
    }
}
