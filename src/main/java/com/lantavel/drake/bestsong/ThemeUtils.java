/*
 * Stateless helpers that read colours and resource ids from the context's theme or from a theme
 * overlay, and derive control colours from a toolbar's title colour. The colour getTitleColor
 * returns is the titleColor that toSecondaryColor takes, and the grid helpers read plain
 * resources.
 */
package com.lantavel.drake.bestsong;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and themes from theme attributes, and derives the colours of the music controls
 * from the toolbar theme's title colour.
 */
public final class ThemeUtils {
    /**
     * Opacity of the secondary colour on a dark toolbar (light title) and on a light one (dark
     * title), as for secondary text: 70% and 54%.
     */
    private static final int SECONDARY_ALPHA_ON_DARK = 0xB3;
    private static final int SECONDARY_ALPHA_ON_LIGHT = 0x8A;

    private ThemeUtils() {
    }

    /** The colour that the context's theme gives attr (a colour or a colour state list's default), 0 when unset. */
    public static int resolveColor(Context context, int attr) {
        // The array holds one attribute, so index 0 is attr; after recycle the array must not be
        // read.
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /** The resource id that the context's theme gives attr, e.g. the style of R.attr.toolbar_theme; 0 when unset. */
    public static int resolveThemeResource(Context context, int attr) {
        TypedValue value = new TypedValue();
        // true follows references, so an attr that points at another attr ends at the final
        // resource id.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /**
     * The title colour of a toolbar styled with theme (a theme overlay applied on the context's
     * theme): its primary text colour. White when the theme has none.
     */
    public static int getTitleColor(Context context, int theme) {
        // The wrapper layers theme over the context's own theme, so attributes theme leaves unset
        // still come from the context.
        Context themed = new ContextThemeWrapper(context, theme);
        TypedArray a = themed.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        int color = a.getColor(0, Color.WHITE);
        a.recycle();
        return color;
    }

    /** The colour made fully opaque. */
    public static int toSolidColor(int color) {
        // Only the alpha byte is forced to 0xFF: 0x80336699 becomes 0xFF336699 with its RGB kept.
        return color | 0xFF000000;
    }

    /**
     * The colour of the inactive indicators: primaryColor at the opacity of secondary text over
     * the toolbar, which is dark when its titleColor is light.
     */
    public static int toSecondaryColor(int titleColor, int primaryColor) {
        // A weighted brightness from 0 to 255: white gives 255 * 1000 / 1000 = 255, light; grey
        // 0x80 gives exactly 128, still light; 0x7F gives 127, dark.
        boolean lightTitle = (Color.red(titleColor) * 299 + Color.green(titleColor) * 587
                + Color.blue(titleColor) * 114) / 1000 >= 128;
        int alpha = lightTitle ? SECONDARY_ALPHA_ON_DARK : SECONDARY_ALPHA_ON_LIGHT;
        // The RGB of primaryColor is kept and only its alpha replaced: with a light title,
        // 0xFF112233 becomes 0xB3112233.
        return (alpha << 24) | (primaryColor & 0x00FFFFFF);
    }

    /** Whether grids pick their column count from the screen width (R.bool.adaptive_grid). */
    public static boolean isAdaptiveGrid(Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_grid);
    }

    /** The width, in pixels, that a grid's requested column count fills (R.dimen.grid_reference_width). */
    public static int getReferenceWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.grid_reference_width);
    }
}
