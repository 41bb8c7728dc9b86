/*
 * Robolectric tests of FlowResultHandler, each building a handler on a bare Activity from one
 * scanned payload: a web address, a tel: URI, a vCard with photo bytes, or plain text. Each checks
 * the type label and the first button, presses button 0, then checks the intent the activity was
 * asked to start, or the clipboard for text. The plain Application in @Config keeps the app's own
 * Application subclass from being created.
 */
package com.a9.flow.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;

import com.a9.flow.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FlowResultHandlerTest
{
    private Activity m_activity;

    @Before
    public void setUp()
    {
        // A fresh activity per test, so getNextStartedActivity sees only intents from this test.
        m_activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void urlOpensTheBrowser()
    {
        FlowResultHandler handler = new FlowResultHandler("http://www.example.com/shoes", m_activity);

        assertEquals("Website", handler.getTypeString());
        // A web address gets two buttons, and the first opens it in the browser.
        assertEquals(2, handler.getButtonCount());
        assertEquals(R.string.zxing_button_open_browser, handler.getButtonText(0));
        // The blue button must be the first one, which is the button pressed below.
        assertEquals(handler.getBlueButtonStringResource(), handler.getButtonText(0));

        handler.handleButtonPress(0);
        // Robolectric only records the started intent; no browser runs.
        Intent started = shadowOf(m_activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://www.example.com/shoes", started.getDataString());
    }

    @Test
    public void phoneNumberDials()
    {
        FlowResultHandler handler = new FlowResultHandler("tel:+15551234567", m_activity);

        assertEquals("Phone", handler.getTypeString());
        assertEquals(R.string.zxing_button_dial, handler.getButtonText(0));
        assertEquals(handler.getBlueButtonStringResource(), handler.getButtonText(0));

        handler.handleButtonPress(0);
        Intent started = shadowOf(m_activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, started.getAction());
        assertEquals("tel:+15551234567", started.getDataString());
    }

    @Test
    public void vCardWithPhotoAddsContact()
    {
        String vCard = "BEGIN:VCARD\nVERSION:3.0\nN:Doe;Jane\nFN:Jane Doe\nORG:Acme\n"
                + "TEL:+15551234567\nEMAIL:jane@example.com\nEND:VCARD";
        // Arbitrary bytes: the test checks only that they reach the insert intent unchanged.
        byte[] photo = { 1, 2, 3 };
        // This constructor also takes the raw photo, which the text-only constructor cannot carry.
        FlowResultHandler handler = new FlowResultHandler(vCard, photo, m_activity);

        assertEquals("Contact", handler.getTypeString());
        assertEquals(R.string.zxing_button_add_contact, handler.getButtonText(0));
        assertEquals(handler.getBlueButtonStringResource(), handler.getButtonText(0));

        handler.handleButtonPress(0);
        Intent started = shadowOf(m_activity).getNextStartedActivity();
        assertEquals(ContactsContract.Intents.Insert.ACTION, started.getAction());
        // The fields come from the vCard: FN gives the name, TEL and EMAIL the phone and e-mail
        // extras, and ORG the company.
        assertEquals("Jane Doe", started.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("+15551234567", started.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        assertEquals("jane@example.com", started.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
        assertEquals("Acme", started.getStringExtra(ContactsContract.Intents.Insert.COMPANY));
        // The photo travels in Insert.DATA as a list of ContentValues, and the first entry holds
        // the bytes under Photo.PHOTO.
        ArrayList<ContentValues> data = started.getParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA);
        assertArrayEquals(photo, data.get(0).getAsByteArray(ContactsContract.CommonDataKinds.Photo.PHOTO));
    }

    @Test
    public void plainTextIsCopied()
    {
        // Text that is not an address, a number or a card falls to the Text type, whose first
        // action copies it.
        FlowResultHandler handler = new FlowResultHandler("Blue canvas sneakers", m_activity);

        assertEquals("Text", handler.getTypeString());
        assertEquals(R.string.zxing_button_copy, handler.getButtonText(0));

        handler.handleButtonPress(0);
        ClipboardManager clipboard = (ClipboardManager) m_activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Robolectric's clipboard keeps the primary clip, so item 0 is read back to confirm the
        // copy.
        assertEquals("Blue canvas sneakers", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
