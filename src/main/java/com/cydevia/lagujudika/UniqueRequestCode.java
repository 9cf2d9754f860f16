package com.cydevia.lagujudika;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, new on each call so earlier ones are not overwritten.
 */
final class UniqueRequestCode {
    private static final AtomicInteger next = new AtomicInteger(1000);

    private UniqueRequestCode() {
    }

    static int next() {
        // The first code is 1001; AtomicInteger keeps codes distinct across threads.
        return next.incrementAndGet();
    }
}
