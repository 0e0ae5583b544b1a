/*
 * Checks that ColumnGridLayoutManager keeps the span count it was built with until the
 * RecyclerView has been laid out. It then picks the span whose column width is nearest the
 * reference width, and keeps that span when the same view is detached and attached again.
 */
package com.lantavel.drake.bestsong;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    @Test
    public void picksTheSpanNearestTheReferenceWidthOnceLaidOutAndKeepsItWhenAttachedAgain() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        activity.setContentView(parent);
        RecyclerView recycler = new RecyclerView(activity);
        // The constructor's 2 is the span used until a measured width is available.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        recycler.setLayoutManager(manager);
        // Two columns fill the 720 px reference width, so each should be near 360 px wide.
        parent.addView(recycler, new FrameLayout.LayoutParams(1000, 400));
        // The width is not known at attach time; the span is set after the first layout.
        assertEquals(2, manager.getSpanCount());
        // Idling the paused main looper runs the pending layout. With 1000 px of width and a 360
        // px target, 1000 / 360 is about 2.78, so the nearest whole span is 3.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, manager.getSpanCount());

        parent.removeView(recycler);
        // Re-adding the view at the same size must not bring the span back to the constructor's 2.
        parent.addView(recycler, new FrameLayout.LayoutParams(1000, 400));
        assertEquals(3, manager.getSpanCount());
    }
}
