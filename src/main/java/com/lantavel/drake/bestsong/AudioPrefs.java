/*
 * Offers two settings fixed at build time, each read through a static getter; the private
 * constructor keeps the class from being instantiated.
 */
package com.lantavel.drake.bestsong;

/**
 * The app's audio cache settings, fixed when the app is built.
 */
public final class AudioPrefs {

    /**
     * Downloads are kept: AudioCacheService downloads tracks into its cache and deletes them from
     * it, and a record counts as complete only while its file is confirmed on disk. Off, nothing is
     * downloaded and the screens' cache pass marks every record incomplete.
     */
    private static final boolean CONFIRM_ON_DISK = true;
    /**
     * A download still QUEUED when a screen comes back (the app was stopped before it ran) is
     * started again by the screen's cache pass.
     */
    private static final boolean DOWNLOAD_IF_QUEUED = true;

    private AudioPrefs() {
    }

    public static boolean isConfirmOnDisk() {
        return CONFIRM_ON_DISK;
    }

    public static boolean isDownloadIfQueued() {
        return DOWNLOAD_IF_QUEUED;
    }
}
