package com.lantavel.drake.bestsong;

/**
 * Where a playlist manager is in its work on its screen's playlist. The manager stores the last
 * status by name in its preferences and sends it by name in its broadcasts.
 */
public enum PlaylistStatus {
    /** Nothing stored yet. */
    UNKNOWN,
    /** Reading the saved playlist file. */
    LOADING,
    /** The saved file was read and is younger than the maximum age; the playlist is loaded. */
    FRESH,
    /** The saved file was read but is older than the maximum age (or dated in the future). */
    STALE,
    /** There is no saved file. */
    NOT_FOUND,
    /** The saved file could not be read or understood, or no file name was given. */
    ERROR_LOADING,
    /** A cancel arrived while loading. */
    CANCELLED_LOADING,
    /** Building the playlist from its track arrays, fetching the lists of expandable entries. */
    EXPANDING,
    /** The playlist was built from its track arrays. */
    EXPANDED,
    /** There was no playlist to expand, or an expandable entry's list could not be fetched. */
    ERROR_EXPANDING,
    /** A cancel arrived while expanding. */
    CANCELLED_EXPANDING,
    /** Writing the playlist file. */
    SAVING,
    /** The playlist file was written. */
    SAVED,
    /** There was no playlist or file name, or the file could not be written. */
    ERROR_SAVING
}
