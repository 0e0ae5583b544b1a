/*
 * Renders either the launcher or a named screen opened through AppHost into a 480 by 800 PNG, then
 * prints every visible non-empty text in view order. The screen's class name is built by appending
 * the property value to MainActivity's package name. The value must therefore be a simple class
 * name in that package whose class extends Activity, or Class.forName and asSubclass throw.
 */
package com.lantavel.drake.bestsong;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: opens the launcher as a user does (and, given -Dscreen=NAME, taps that screen's
 * row, with the stand-in media server of stubs/ running), saves target/screenshot.png and prints the texts the screen shows.
 * Run: mvn -B test -Dtest=LauncherExample [-Dscreen=Audioplayer_1599738694_7a190ea89d]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherExample {
    @Test
    public void start() throws Exception {
        // An empty value, which is also the default, selects the launcher.
        String screen = System.getProperty("screen", "");
        Activity activity = screen.isEmpty()
                ? Robolectric.buildActivity(MainActivity.class).setup().get()
                : new AppHost().open(Class.forName(MainActivity.class.getPackage().getName() + "." + screen).asSubclass(Activity.class));
        View root = activity.getWindow().getDecorView();
        // The decor view is measured and laid out at exactly the bitmap's size before drawing, so
        // the whole window is drawn into the 480 by 800 bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream does not create the
        // target folder, so that folder must already exist.
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + activity.getTitle());
        printTexts(root);
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped together with its whole subtree, so texts inside
        // INVISIBLE or GONE parents are never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Any TextView subclass, such as a Button, is printed too; empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        // Children are visited depth-first in child order, which fixes the order of the printed
        // lines.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
