/*
 * Maps a requested pacing mode and a driver kind to one of two fixed timing profiles, each holding
 * a poll interval, busy backoff steps, an object retry delay and a stability window in
 * milliseconds.
 */
package com.prilenix.phototransfer.camera;

import java.util.Objects;

/** Cross-model USB/PTP pacing tiers. */
public final class CameraCompatibilityPolicy {
    public static final TimingProfile STANDARD = new TimingProfile(1_000L, new long[]{800L, 1_100L, 1_500L}, 400L, 5_000L);
    public static final TimingProfile ENHANCED = new TimingProfile(1_200L, new long[]{1_000L, 1_300L, 1_500L}, 600L, 10_000L);

    private CameraCompatibilityPolicy() {
    }

    public static TimingProfile profileFor(int requestedMode, CameraDriverFactory.Kind kind) {
        Objects.requireNonNull(kind, "kind");
        // 0 = automatic, 1 = standard, 2 = enhanced
        int mode = Math.max(0, Math.min(2, requestedMode));
        if (mode == 1) return STANDARD;
        if (mode == 2) return ENHANCED;
        // In automatic mode only the Nikon kind gets the enhanced profile.
        return kind == CameraDriverFactory.Kind.NIKON ? ENHANCED : STANDARD;
    }

    public static final class TimingProfile {
        private final long pollMillis;
        private final long[] busyBackoffMillis;
        private final long objectRetryMillis;
        private final long objectStabilityWindowMillis;

        private TimingProfile(long pollMillis, long[] busyBackoffMillis, long objectRetryMillis, long objectStabilityWindowMillis) {
            this.pollMillis = pollMillis;
            // Cloned so the passed array cannot alter the profile later.
            this.busyBackoffMillis = busyBackoffMillis.clone();
            this.objectRetryMillis = objectRetryMillis;
            this.objectStabilityWindowMillis = objectStabilityWindowMillis;
        }

        public long pollMillis() { return pollMillis; }

        public long busyBackoffMillis(int attemptIndex) {
            // The attempt index is clamped to the table: in STANDARD, attempt 0 waits 800, attempt
            // 5 waits 1500 and a negative index waits 800.
            int index = Math.max(0, Math.min(attemptIndex, busyBackoffMillis.length - 1));
            return busyBackoffMillis[index];
        }

        public long objectRetryMillis() { return objectRetryMillis; }

        public long objectStabilityWindowMillis() { return objectStabilityWindowMillis; }
    }
}
