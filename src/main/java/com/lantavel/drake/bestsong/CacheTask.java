/*
 * Lets a long-running cache load or save be stopped from another thread through a flag the task
 * exposes.
 */
package com.lantavel.drake.bestsong;

/**
 * A load or save of an AudioCacheMap that another thread may stop. The map's load and save poll
 * isCancelled between records; cancel is called from the main thread (a CANCEL request or the
 * service's onDestroy).
 */
public interface CacheTask {

    void cancel();

    boolean isCancelled();
}
