/*
 * Declares only the nested callback through which an AudioCacheMap reports each changed record;
 * the outer interface itself has no members.
 */
package com.lantavel.drake.bestsong;

/**
 * The audio cache as a screen holds it (AudioCacheService implements it), with the listener an
 * AudioCacheMap tells of its record changes.
 */
public interface ActivityTask {

    interface AudioCacheListener {

        /**
         * A record of the map changed. fromUri is the record's key and state its state after the
         * change.
         */
        void onStateChanged(String fromUri, CacheItem.CacheState state);
    }
}
