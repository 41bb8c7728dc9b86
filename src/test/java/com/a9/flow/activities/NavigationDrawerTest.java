package com.a9.flow.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.widget.ListView;
import android.widget.TextView;

import com.a9.flow.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class NavigationDrawerTest {

    @Test
    public void drawerListsTheMenuInOrderWithTheCurrentScreenBoldAndOpensAnEntry() {
        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        ListView drawer = (ListView) activity.findViewById(R.id.drawer_listview);
        String[] titles = activity.getResources().getStringArray(R.array.menu_items);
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
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, shadowOf(activity).getNextStartedActivity().getFlags());
    }

    @Test
    public void searchKeyOpensSearchAndHomeGoesBackFromScreensOffTheMenu() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertTrue(help.onSearchRequested());
        assertEquals(NewSearchActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());

        // A menu screen's home button toggles the drawer; a screen off the menu goes back.
        help.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(false, help.isFinishing());
        ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class).setup().get();
        contact.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(contact.isFinishing());
    }
}
