/*
 * Covers the help, about and contact screens under Robolectric. Each screen is built with setup(),
 * one of its handlers that take a View is called with null, and the intent that Robolectric
 * recorded as the next started activity is checked for its target class, URL extra or data. The
 * contact screen reads its link, phone number and feedback address from FlowApplication, so that
 * test sets them on the application before it expects any intent.
 */
package com.a9.flow.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.a9.flow.FlowApplication;
import com.a9.flow.R;
import com.a9.flow.util.DebugUtil;
import com.a9.flow.widgets.PageIndicatorView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {


    @Test
    public void helpPagesFollowTheDotsAndMoreHelpOpensTheHelpPage() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        ViewPager pager = (ViewPager) help.findViewById(R.id.help_viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        // Index 2 is the last of the three pages, and the page indicator is expected to follow the
        // pager to it.
        pager.setCurrentItem(2);
        PageIndicatorView dots = (PageIndicatorView) help.findViewById(R.id.pageIndicator);
        assertEquals(2, dots.getCurrentPageNumber());

        help.getMoreHelp(null);
        Intent web = shadowOf(help).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // The URL travels in an extra whose key is itself the extraUrl string resource, so the
        // sender and the receiver must both read that same resource.
        assertEquals(help.getString(R.string.helpUrl), web.getStringExtra(help.getString(R.string.extraUrl)));
    }

    @Test
    public void aboutShowsVersionAndCopyrightAndOpensLegalInfoAndContactUs() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertTrue(((TextView) about.findViewById(R.id.about_version)).getText().toString().startsWith("Version "));
        assertTrue(((TextView) about.findViewById(R.id.about_copyright)).getText().toString().endsWith(about.getString(R.string.aboutCopyright)));

        // The image-match server field shows in debug builds only.
        assertEquals(DebugUtil.isDebuggable(about) ? View.VISIBLE : View.GONE, about.findViewById(R.id.debugChangeUrl).getVisibility());

        about.getLegalInfo(null);
        assertEquals(about.getString(R.string.legalInfoUrl), shadowOf(about).getNextStartedActivity().getStringExtra(about.getString(R.string.extraUrl)));
        // getNextStartedActivity removes the intent it returns, so each check here sees only the
        // intent started by the call just before it.
        about.getContactInfo(null);
        assertEquals(ContactUsActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void contactUsOpensTheFormDialsAndMailsWithTheConfiguredValues() {
        ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class).setup().get();
        // Not configured yet: nothing opens.
        contact.emailAmazonCustomerService(null);
        contact.callAmazonCustomerService(null);
        assertNull(shadowOf(contact).getNextStartedActivity());

        FlowApplication app = (FlowApplication) contact.getApplication();
        app.setAmazonContactURL("help.example/contact");
        app.setAmazonCustomerServicePhone("555 1234");
        app.setFeedbackEmailAddress("feedback@example.com");
        contact.emailAmazonCustomerService(null);
        assertEquals("https://help.example/contact", shadowOf(contact).getNextStartedActivity().getDataString());
        contact.callAmazonCustomerService(null);
        Intent dial = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial intent's data is a URI whose scheme-specific part is the phone number exactly
        // as it was set, space included.
        assertEquals("555 1234", dial.getData().getSchemeSpecificPart());
        contact.sendAppFeedback(null);
        // The mail intent is not started itself. It travels inside the started intent's
        // EXTRA_INTENT extra, and its data's scheme-specific part is the feedback address.
        Intent mail = shadowOf(contact).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("feedback@example.com", mail.getData().getSchemeSpecificPart());
        assertEquals(contact.getString(R.string.feedbackEmailSubject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
