/*
 * Computes a retry delay: 2000 ms doubled for each retry after the first, capped at 300000 ms,
 * then scaled by a factor between 0.8 and 1.2 taken from a Random seeded by seed and retry, so
 * equal inputs give equal delays. Example: retry 3 gives 8000 ms times the factor, 6400 to 9600
 * ms; retries below 1 count as 1.
 */
package com.prilenix.phototransfer;

import java.util.Random;

final class UploadRetryPolicy {
    static final long BASE_DELAY_MS = 2000L;
    static final long MAX_DELAY_MS = 300_000L;

    private UploadRetryPolicy() {
    }

    static long nextDelayMs(int retry, long seed) {
        int normalizedRetry = Math.max(1, retry);
        int exponent = Math.min(20, normalizedRetry - 1);
        long maximum = BASE_DELAY_MS > Long.MAX_VALUE >> exponent
                ? MAX_DELAY_MS
                : Math.min(MAX_DELAY_MS, BASE_DELAY_MS << exponent);
        Random random = new Random(seed ^ ((long) normalizedRetry * 0x9E3779B97F4A7C15L));
        double factor = 0.8d + random.nextDouble() * 0.4d;
        return Math.min(MAX_DELAY_MS, Math.max(1000L, Math.round(maximum * factor)));
    }
}
