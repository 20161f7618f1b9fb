package com.music.sharrymannsongs;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, unique within the process. */
public final class RequestCodes {

    /**
     * The counter starts at 0, so the first code is 1. Increments are atomic, so concurrent
     * callers get distinct codes.
     */
    private static final AtomicInteger LAST = new AtomicInteger();

    private RequestCodes() {
    }

    /** A code larger than any handed out before. */
    public static int next() {
        return LAST.incrementAndGet();
    }
}
