package com.lantavel.drake.bestsong;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track that is not an asset. Execute it with the track's URI: an http(s)
 * URL is read over the network, anything else is taken as a file path. The callback gets the
 * tags, or null when the track could not be read.
 */
final class FileTagTask extends InfoTask<String, Metadata> {
    private final MetadataCallback callback;

    FileTagTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Metadata doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                // Only the form with headers reads a network URL.
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return new Metadata(retriever);
        } catch (RuntimeException e) {
            // The retriever throws when the track is missing or is not audio it can read.
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(Metadata metadata) {
        callback.onMetadataLoaded(metadata);
    }
}
