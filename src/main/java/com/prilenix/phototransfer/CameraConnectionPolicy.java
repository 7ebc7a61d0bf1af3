/*
 * Chooses each camera's connection path and polling interval from its USB vendor and product IDs.
 */
package com.prilenix.phototransfer;

import com.prilenix.phototransfer.camera.CameraDriverFactory;

final class CameraConnectionPolicy {
    private static final int FUJIFILM_VENDOR_ID = 0x04CB;
    private static final long DEFAULT_POLL_INTERVAL_MS = 3_000L;
    private static final long FUJIFILM_POLL_INTERVAL_MS = 3_000L;
    private static final long FUJIFILM_EVENT_HEALTH_SCAN_INTERVAL_MS = 60_000L;

    private CameraConnectionPolicy() {
    }

    enum Path {
        DIRECT_PTP,
        EXPERIMENTAL_MTP
    }

    /**
     * Cameras the driver factory reports as officially supported use direct PTP; all others use
     * experimental MTP.
     */
    static Path pathFor(int vendorId, int productId) {
        return CameraDriverFactory.isOfficiallySupported(vendorId, productId)
                ? Path.DIRECT_PTP
                : Path.EXPERIMENTAL_MTP;
    }

    static long pollIntervalMs(int vendorId, int productId) {
        return pollIntervalMs(vendorId, productId, false);
    }

    /**
     * Only a FujiFilm camera on the event fast path gets the 60-second health-scan interval; every
     * other case polls every 3 seconds.
     */
    static long pollIntervalMs(int vendorId, int productId, boolean eventFastPath) {
        return vendorId == FUJIFILM_VENDOR_ID && eventFastPath
                ? FUJIFILM_EVENT_HEALTH_SCAN_INTERVAL_MS
                : DEFAULT_POLL_INTERVAL_MS;
    }

    static boolean shouldPoll(
            boolean connected,
            boolean transferActive,
            boolean appInForeground
    ) {
        // Never polls in the background; in the foreground, polling continues during a transfer
        // even when not connected.
        return appInForeground && (connected || transferActive);
    }

    /**
     * Only FujiFilm cameras are treated as reporting MTP object events.
     */
    static boolean supportsMtpObjectEvents(int vendorId, int productId) {
        // Compares only the low 16 bits, so 0x104CB also matches.
        return (vendorId & 0xFFFF) == FUJIFILM_VENDOR_ID;
    }
}
