/*
 * Checks the navigation drawer and the action-bar home button that the app's screens share, under
 * Robolectric. One test compares the drawer adapter's rows with the menu_items string array and
 * with a fixed order of screen classes, then taps entries and reads the intents recorded as
 * started. The other tests check that the search key opens search, and that the home button's icon
 * and click differ by screen: the drawer icon opens the drawer on Help, while the back icon
 * finishes the contact screen.
 */
package com.a9.flow.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.a9.flow.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationDrawerTest {

    @Test
    public void drawerListsTheMenuInOrderWithTheCurrentScreenBoldAndOpensAnEntry() {
        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        ListView drawer = (ListView) activity.findViewById(R.id.drawer_listview);
        String[] titles = activity.getResources().getStringArray(R.array.menu_items);
        // The expected screen for each drawer row, in the same order as R.array.menu_items. Index
        // 2 is History, the activity built above.
        Class<?>[] screens = { FlowActivity.class, NewSearchActivity.class, HistoryActivity.class, HelpActivity.class, AboutActivity.class };

        assertEquals(screens.length, drawer.getAdapter().getCount());
        for (int i = 0; i < screens.length; i++) {
            TextView title = (TextView) drawer.getAdapter().getView(i, null, drawer).findViewById(R.id.drawer_item_title);
            assertEquals(titles[i], title.getText().toString());
            // Only History, the screen showing, is bold.
            assertEquals(i == 2, title.getTypeface() != null && title.getTypeface().getStyle() == Typeface.BOLD);
        }

        // Tapping the current entry starts nothing; Help's entry opens Help.
        drawer.performItemClick(null, 2, 0);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        drawer.performItemClick(null, 3, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), started.getComponent().getClassName());
        // Scan (the camera screen) is brought back rather than stacked.
        drawer.performItemClick(null, 0, 0);
        // The whole flags int is compared, so any other flag set next to FLAG_ACTIVITY_CLEAR_TOP
        // would fail this check.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, shadowOf(activity).getNextStartedActivity().getFlags());
    }

    @Test
    public void searchKeyOpensSearch() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertTrue(help.onSearchRequested());
        assertEquals(NewSearchActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
    }

    /** The action bar's home button: the one image button of its bar. */
    private static ImageButton homeButton(Activity a_activity) {
        ViewGroup bar = (ViewGroup) a_activity.findViewById(R.id.action_bar);
        // Returns the first ImageButton child it meets. If another image button were placed ahead
        // of the home button in the bar, that button would be returned instead.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) {
                return (ImageButton) bar.getChildAt(i);
            }
        }
        throw new AssertionError("no home button");
    }

    @Test
    public void homeButtonOpensTheDrawerOnMenuScreensAndGoesBackFromTheOthers() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        ImageButton drawerIndicator = homeButton(help);
        // getCreatedFromResId tells which drawable resource the icon was loaded from, here the
        // drawer icon.
        assertEquals(R.drawable.icn_drawer, shadowOf(drawerIndicator.getDrawable()).getCreatedFromResId());
        drawerIndicator.performClick();
        // Advancing the main looper by one second runs the callbacks that the click posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Robolectric draws no frame: the drawer takes the scroll step that the next frame would.
        DrawerLayout drawer = (DrawerLayout) help.findViewById(R.id.drawer_layout);
        drawer.computeScroll();
        assertTrue(drawer.isDrawerVisible(Gravity.LEFT));
        assertFalse(help.isFinishing());

        ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class).setup().get();
        ImageButton back = homeButton(contact);
        // Screens without the drawer show the back icon, and clicking it finishes the activity
        // instead of opening anything.
        assertEquals(R.drawable.btn_action_back, shadowOf(back.getDrawable()).getCreatedFromResId());
        back.performClick();
        assertTrue(contact.isFinishing());
    }
}
