/*
 * Copies four tags out of a retriever when constructed, so the object keeps them after the
 * retriever is released.
 */
package com.lantavel.drake.bestsong;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file. Each is null when the file does not carry it.
 */
final class Metadata {
    final String title;
    final String artist;
    final String album;
    final String year;

    /**
     * Reads the tags of the file the retriever's data source was set to.
     */
    Metadata(MediaMetadataRetriever retriever) {
        // Each field holds whatever text the retriever gives for its key; year is kept as that
        // text, not parsed into a number.
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
