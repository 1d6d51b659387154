/*
 * Launches the app once through AppHost and checks the first screen before anything plays: the
 * action bar title, the six list rows in order, and the player controls in their stopped state. No
 * settle or advance call follows the launch, so all of this must already be in place when launch
 * returns.
 */
package com.torvevio.warda.al.jazairia.app.zrikaphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherShowsTitleRowsAndStoppedControls() throws Exception {
        AppHost host = new AppHost();
        Audio253522 activity = host.launch();

        assertEquals("Warda Al Jazairia", activity.getSupportActionBar().getTitle().toString());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The list is measured and laid out by hand at 480 by 1600 pixels so that RecyclerView
        // binds its rows. Without a layout, findViewHolderForAdapterPosition has no holders to
        // return, and the loop would fail on row 0.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        String[] expected = {"Evening Song", "Morning Song", "Concert Recording", "Live Radio", "Station Hour One", "encore.wav"};
        assertEquals(expected.length, list.getAdapter().getItemCount());
        for (int i = 0; i < expected.length; i++) {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            assertNotNull("row " + i, row);
            assertEquals(expected[i], ((TextView) row.itemView.findViewById(R.id.item_title)).getText().toString());
        }
        // With no track chosen, both time labels read 0:00 and the title shows the no_track
        // string.
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
        assertEquals(activity.getString(R.string.no_track), ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        // Stopped means play is shown and pause is gone; PlaybackTest checks the reverse once a
        // track plays.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
    }
}
