/*
 * Points a metadata retriever at a track given as a URI string, choosing a network or a local-file
 * source by the string's prefix.
 */
package com.lantavel.drake.bestsong;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track that is not an asset. Execute it with the track's URI: an http(s)
 * URL is read over the network, anything else is taken as a file path.
 */
final class FileTagTask extends TagTask<String> {
    FileTagTask(MetadataCallback callback) {
        super(callback);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, String uri) {
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            // Only the form with headers reads a network URL.
            retriever.setDataSource(uri, new HashMap<String, String>());
        } else {
            retriever.setDataSource(uri);
        }
    }
}
