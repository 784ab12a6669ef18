/*
 * Hands out distinct request codes from one process-wide atomic counter, so concurrent callers
 * never receive the same value within a process.
 */
package com.NortaRa.SongsAsianGames2018Offline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. PendingIntent.getService returns an existing PendingIntent with
 * an equal intent and the same code, old extras included, so every PendingIntent takes its own.
 */
public final class PendingRequestCodes {
    /**
     * PendingIntents outlive the process, so the count starts from the clock rather than from 0.
     */
    private static final AtomicInteger lastCode = new AtomicInteger((int) System.currentTimeMillis());

    private PendingRequestCodes() {
    }

    /**
     * A code that no earlier call in this process returned.
     */
    public static int next() {
        // incrementAndGet is atomic, so two threads calling at once get different, consecutive
        // codes.
        return lastCode.incrementAndGet();
    }
}
