package com.lantavel.drake.bestsong;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset. Execute it with the asset's descriptor (an uncompressed asset, as
 * AssetManager.openFd gives it); the task closes the descriptor when done. The callback gets the
 * tags, or null when the asset could not be read.
 */
final class AssetTagTask extends InfoTask<AssetFileDescriptor, Metadata> {
    private final MetadataCallback callback;

    AssetTagTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Metadata doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The asset is a slice of the app's package file, so only its own bytes are read.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return new Metadata(retriever);
        } catch (RuntimeException e) {
            // The retriever throws when the data is not audio it can read.
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                file.close();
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
