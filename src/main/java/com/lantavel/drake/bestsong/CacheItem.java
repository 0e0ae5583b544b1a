/*
 * Holds one audio-cache record as plain mutable fields, created only by code in this package
 * through its constructors; the copy constructor duplicates every field, so a caller can read and
 * change its copy without touching the record it came from.
 */
package com.lantavel.drake.bestsong;

/**
 * One record of the audio cache: the track it is filed under, the local file a download of it is
 * written to, whether that file is complete, the record's state and the saved progress. Callers
 * get a copy from AudioCacheMap.getItem, so reading its fields never races with the map.
 */
public class CacheItem {

    /**
     * The states of a record: the download states (QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED,
     * ERROR, READY once a cached file is ready to play) and the playback states the screens write
     * for the track the player is on (PLAYING, STREAMING, PAUSED, STOPPED). NONE is a record with
     * nothing going on.
     */
    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /**
     * The key the record is filed under: the track's URI (or track key). AudioCacheService's
     * getFilePath maps it to the local file.
     */
    public final String key;
    /**
     * The absolute path the track's download is written to, or "" before one is chosen.
     */
    public String localPath = "";
    /**
     * True once the file at localPath holds the whole track.
     */
    public boolean complete;
    /**
     * A new record, and one made by empty(), starts in NONE.
     */
    public CacheState state = CacheState.NONE;
    /**
     * The saved progress of the track; RESET_PROGRESS sets it back to 0.
     */
    public int progress;

    /**
     * Package-private, so records are made only within this package; localPath starts as "",
     * complete as false and progress as 0.
     */
    CacheItem(String key) {
        this.key = key;
    }

    /**
     * Copies each field one by one; a field added to the class must be added here too, or copies
     * lose it.
     */
    CacheItem(CacheItem other) {
        this(other.key);
        localPath = other.localPath;
        complete = other.complete;
        state = other.state;
        progress = other.progress;
    }

    /**
     * A record for no track: no key, no file, NONE.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
