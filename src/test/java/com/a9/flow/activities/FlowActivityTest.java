/*
 * Checks, under Robolectric, the first state of the camera screen that the inherited
 * startCameraScreen builds: a camera preview at the front of the content frame, the empty-shelf
 * placeholder showing, the history shelf hidden and nothing added to the popup frame.
 */
package com.a9.flow.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.a9.cameralibrary.A9CameraPreview;
import com.a9.flow.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlowActivityTest extends CameraScreenTest {

    @Test
    public void startsOnTheCameraScreenWithAnEmptyShelf() {
        FlowActivity activity = startCameraScreen();

        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // android.R.id.content is the frame that holds the activity's layout, so child 0 is the
        // first view that the activity put there.
        assertTrue(content.getChildAt(0) instanceof A9CameraPreview);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_shelf_placeholder).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.item_history_shelf_parent).getVisibility());
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.popup_frame)).getChildCount());
    }
}
