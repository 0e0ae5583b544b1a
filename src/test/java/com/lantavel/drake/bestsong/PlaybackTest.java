package com.lantavel.drake.bestsong;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** The 7a19 screen's playback jobs, run from the launcher on the shipped playlist. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private AppHost host;
    private Audioplayer_1599738694_7a190ea89d screen;

    @Before
    public void open() throws Exception {
        host = new AppHost();
        screen = host.open(Audioplayer_1599738694_7a190ea89d.class);
    }

    private RecyclerView rows() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private String rowTitle(int position) {
        rows().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows().layout(0, 0, 480, 800);
        return ((TextView) rows().findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.row_title)).getText().toString();
    }

    @Test
    public void opensWithItsTitleAndRowsAndGoesUpToTheLauncher() {
        assertEquals("Best Songs", screen.getSupportActionBar().getTitle().toString());
        // The expandable entry is replaced by the two tracks the server's list holds.
        assertEquals(5, rows().getAdapter().getItemCount());
        assertEquals("First Test Tone", rowTitle(3));
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
