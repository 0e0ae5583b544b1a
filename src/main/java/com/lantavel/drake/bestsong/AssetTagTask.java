/*
 * Supplies TagTask's two asset-specific steps: pointing the metadata retriever at the asset's byte
 * range, and closing the descriptor afterwards.
 */
package com.lantavel.drake.bestsong;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset. Execute it with the asset's descriptor (an uncompressed asset, as
 * AssetManager.openFd gives it); the task closes the descriptor when done.
 */
final class AssetTagTask extends TagTask<AssetFileDescriptor> {
    AssetTagTask(MetadataCallback callback) {
        super(callback);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor file) {
        // The asset is a slice of the app's package file, so only its own bytes are read.
        retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
    }

    @Override
    void done(AssetFileDescriptor file) {
        // A failed close is only printed to the log; it is not rethrown.
        try {
            file.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
