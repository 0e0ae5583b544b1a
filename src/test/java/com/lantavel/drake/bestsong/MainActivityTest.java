/*
 * Checks the launcher's action bar title and that its list has one row per entry in
 * MainActivity.SCREENS. It also checks that the Glide instance built for the application decodes
 * in ARGB_8888.
 */
package com.lantavel.drake.bestsong;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launcherShowsItsTitleAndListsTheScreens() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Best Song", activity.getSupportActionBar().getTitle().toString());
        assertEquals(MainActivity.SCREENS.length, listOf(activity).getCount());
    }

    @Test
    public void glideTakesTheDecodeFormatOfGlideConfiguration() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // The private decodeFormat field is read by reflection. If the field is renamed,
        // getDeclaredField throws NoSuchFieldException and the test errors instead of failing an
        // assertion.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(glide));
    }

    static ListView listOf(MainActivity activity) {
        // Assumes the ListView is the first child of the content frame, that is, set directly as
        // the content view; any other first child makes the cast throw.
        return (ListView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }
}
