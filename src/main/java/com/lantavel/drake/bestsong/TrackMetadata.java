/*
 * Immutable value holding one status snapshot: every field is final and set once by the
 * constructor. empty() returns one shared all-zero instance with an empty title, which callers
 * treat as no known status.
 */
package com.lantavel.drake.bestsong;

/**
 * A live stream's status as its server reports it on its status page: whether the stream is
 * online, its listener counts, its bitrate and the title it is playing now.
 */
final class TrackMetadata {
    /**
     * All counts and status are 0 and the title is empty, so the empty instance reads as offline
     * with no listeners.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    /** Listeners connected now. */
    final int currentListeners;
    /** 1 while the stream is online (its source is connected), 0 while it is offline. */
    final int status;
    /** The most listeners connected at once since the server started. */
    final int peakListeners;
    /** The most listeners the server accepts. */
    final int maxListeners;
    /** Distinct listeners (by address) among those connected now. */
    final int uniqueListeners;
    /** The stream's bitrate in kbit/s. */
    final int bitrate;
    private final String streamTitle;

    /**
     * Status is the second argument, between the current and peak listener counts; because all six
     * are ints, a swapped pair still compiles.
     */
    TrackMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // Stored as given, so getStreamTitle stays non-null only if callers never pass null here.
        this.streamTitle = streamTitle;
    }

    /**
     * The one instance that means "no stream status": callers compare against it by identity,
     * so it is always the same object.
     */
    static TrackMetadata empty() {
        return EMPTY;
    }

    /**
     * The title the stream is playing now. Never null; empty when the server names none.
     */
    String getStreamTitle() {
        return streamTitle;
    }
}
