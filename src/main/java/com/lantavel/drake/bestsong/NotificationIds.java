/*
 * Issues increasing ints from one shared atomic counter, so concurrent callers never get the same
 * id.
 */
package com.lantavel.drake.bestsong;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that are unique in this process, for notifications and for the request codes of
 * PendingIntents (two PendingIntents with equal intents and the same request code would be one).
 */
public final class NotificationIds {
    private static final AtomicInteger lastId = new AtomicInteger();

    private NotificationIds() {
    }

    /** 1 on the first call, then one more on each call. */
    public static int nextId() {
        // incrementAndGet is atomic; past Integer.MAX_VALUE it wraps around to negative values.
        return lastId.incrementAndGet();
    }
}
