package com.lantavel.drake.bestsong;

/**
 * Receives the tags that AssetTagTask or FileTagTask read.
 */
interface MetadataCallback {

    /**
     * Called on the main thread once the tags are read, with null when they could not be read.
     * Not called when the task was cancelled.
     */
    void onMetadataLoaded(Metadata metadata);
}
