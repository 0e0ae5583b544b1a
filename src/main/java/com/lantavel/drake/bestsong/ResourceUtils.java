/*
 * Reads two values from the given context's ApplicationInfo: the theme resource id, and the label
 * loaded through the package manager and turned into a String. Neither call keeps state, so they
 * can be made in any order.
 */
package com.lantavel.drake.bestsong;

import android.content.Context;

/**
 * The app's own theme and name, as the screens' share texts use them.
 */
public final class ResourceUtils {
    private ResourceUtils() {
    }

    /**
     * The theme the app runs under: the resource id of the application's theme (0 when the
     * manifest declares none). Screens resolve it once and pass it back to getAppName.
     */
    public static int getThemeIndex(Context context) {
        return context.getApplicationInfo().theme;
    }

    /**
     * The app's name as the launcher shows it: the application's label. Every theme of the app
     * shares that label, so themeIndex (from getThemeIndex) does not change it.
     */
    public static String getAppName(Context context, int themeIndex) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
