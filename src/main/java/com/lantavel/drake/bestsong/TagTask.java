/*
 * Tag reading split into a background step and a result step: doInBackground builds a retriever,
 * lets the subclass point it at the first track and wraps it in a Metadata. onPostExecute passes
 * that result, possibly null, to the MetadataCallback given at construction.
 */
package com.lantavel.drake.bestsong;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track with the platform's decoder. The callback gets the tags, or null when
 * the track could not be read, on the main thread.
 */
abstract class TagTask<Track> extends InfoTask<Track, Metadata> {
    private final MetadataCallback callback;

    TagTask(MetadataCallback callback) {
        this.callback = callback;
    }

    /** Points the retriever at the track. */
    abstract void setSource(MediaMetadataRetriever retriever, Track track);

    @SafeVarargs
    @Override
    protected final Metadata doInBackground(Track... tracks) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only tracks[0] is read; any further arguments are ignored.
            setSource(retriever, tracks[0]);
            // Metadata is built while the retriever is still open, because the finally block
            // releases it straight after.
            return new Metadata(retriever);
        } catch (RuntimeException e) {
            // The retriever throws when the track is missing or is not audio it can read.
            e.printStackTrace();
            return null;
        } finally {
            try {
                // A failed release is only logged and never replaces the value already returned.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // done runs on every path, success or failure, after the retriever is released and on
            // the same thread as doInBackground.
            done(tracks[0]);
        }
    }

    /** Called once the track has been read, or could not be. */
    void done(Track track) {
    }

    @Override
    protected void onPostExecute(Metadata metadata) {
        callback.onMetadataLoaded(metadata);
    }
}
