/*
 * Reads the chosen player type from the app's default shared preferences and falls back to
 * STREAM's name when the key is unset. A stored string that names no PlayerType makes valueOf
 * throw IllegalArgumentException.
 */
package com.lantavel.drake.bestsong;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback preferences, kept in the app's default shared preferences.
 */
public final class PodcastPreferences {
    /** The PlayerType name the user chose; STREAM when nothing was chosen. */
    private static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
