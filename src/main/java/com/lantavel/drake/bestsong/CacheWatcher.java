/*
 * A one-way cancel flag: once cancel() sets it, isCancelled() stays true, since nothing clears it.
 */
package com.lantavel.drake.bestsong;

/**
 * The CacheTask the cache services hand to AudioCacheMap.load and save: a flag set on one thread
 * and watched on the worker thread doing the load or save.
 */
public class CacheWatcher implements CacheTask {

    /**
     * volatile so the worker thread sees a cancel made on the main thread.
     */
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
