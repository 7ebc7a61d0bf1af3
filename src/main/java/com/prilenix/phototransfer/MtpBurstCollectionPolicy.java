/*
 * Holds the timing rules for collecting a burst of new images over MTP from one USB vendor and
 * product ID pair: a fixed schedule of follow-up scan delays and a test for when to stop.
 */
package com.prilenix.phototransfer;

final class MtpBurstCollectionPolicy {
    private static final long[] FOLLOW_UP_SCAN_DELAYS_MS = {
            250L, 350L, 500L, 750L, 1_000L, 1_500L, 2_000L
    };
    private static final long MIN_COLLECTION_WINDOW_MS = 1_000L;
    private static final int QUIET_SCANS_TO_STOP = 2;
    private static final int FUJIFILM_VENDOR_ID = 0x04cb;
    private static final int FUJIFILM_X_T5_PRODUCT_ID = 0x02fc;

    private MtpBurstCollectionPolicy() {
    }

    static long[] followUpScanDelaysMs() {
        // Returns a copy, so callers cannot change the shared schedule. The delays add up to 6350
        // ms.
        return FOLLOW_UP_SCAN_DELAYS_MS.clone();
    }

    static boolean isEnabledFor(int vendorId, int productId) {
        // Masks both IDs to 16 bits, so values held as sign-extended or wider ints still compare
        // equal.
        return (vendorId & 0xffff) == FUJIFILM_VENDOR_ID
                && (productId & 0xffff) == FUJIFILM_X_T5_PRODUCT_ID;
    }

    static boolean shouldStop(long elapsedMs, int quietScans) {
        // Both conditions must hold: 600 ms with 3 quiet scans keeps collecting, while 1200 ms
        // with 2 quiet scans stops.
        return elapsedMs >= MIN_COLLECTION_WINDOW_MS && quietScans >= QUIET_SCANS_TO_STOP;
    }
}
