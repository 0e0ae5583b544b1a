package com.lantavel.drake.bestsong;

/**
 * How AudioService plays a track. Its ordinal travels as the PLAYER_TYPE int extra of the
 * service's start intents and STATE_CHANGED broadcasts (STREAM is 0).
 */
public enum PlayerType {
    /** The track is played from its source as it is read: an asset, a file or a URL. */
    STREAM
}
