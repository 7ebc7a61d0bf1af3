/*
 * Keeps, per physical camera, the set of handles last saved as verified, in one process-wide map,
 * so a camera that reconnects shortly after detaching can resume from that set. checkpoint derives
 * an identity string once and returns a BaselineCheckpoint whose load and save reach the shared
 * instance with the caller's clock time. On load, an entry older than the retention window, or
 * stamped later than the current time, is dropped; save replaces the identity's entry and prunes
 * other expired ones, all under the instance lock.
 */
package com.prilenix.phototransfer.camera;

import java.time.Clock;
import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Process-local bridge for a camera that briefly detaches and reconnects. It is
 * memory-only, and a saved snapshot expires after a short bounded window.
 */
public final class TransientCameraReconnectRegistry {
    public static final long DEFAULT_RETENTION_MILLIS = Duration.ofMinutes(2).toMillis();

    /**
     * Every checkpoint uses this instance with the two-minute default; the constructor is only
     * reachable within the package.
     */
    private static final TransientCameraReconnectRegistry SHARED =
            new TransientCameraReconnectRegistry(DEFAULT_RETENTION_MILLIS);

    private final Map<String, Snapshot> snapshots = new HashMap<>();
    private final long retentionMillis;

    TransientCameraReconnectRegistry(long retentionMillis) {
        if (retentionMillis <= 0) {
            throw new IllegalArgumentException("retentionMillis must be positive");
        }
        this.retentionMillis = retentionMillis;
    }

    /**
     * Creates a baseline checkpoint for the physical camera identity. A usbSerial is
     * preferred; {@code model + USB VID:PID} is only a fallback for cameras that
     * expose no serial.
     */
    public static CameraTransferCoordinator.BaselineCheckpoint checkpoint(
            CameraDeviceInfo camera, Clock clock) {
        String identity = identity(camera);
        return new CameraTransferCoordinator.BaselineCheckpoint() {
            @Override
            public Set<Integer> load() {
                return SHARED.load(identity, clock.millis());
            }

            @Override
            public void save(Set<Integer> verifiedHandles) {
                SHARED.save(identity, verifiedHandles, clock.millis());
            }
        };
    }

    synchronized Set<Integer> load(String identity, long nowMillis) {
        Snapshot snapshot = snapshots.get(identity);
        if (snapshot == null) {
            return null;
        }
        // With a 120000 ms window, a save at 1000 is still returned at 121000 and dropped at
        // 121001; a current time before the save time also drops it.
        if (nowMillis < snapshot.savedAtMillis
                || nowMillis - snapshot.savedAtMillis > retentionMillis) {
            snapshots.remove(identity);
            return null;
        }
        // Returns a copy, so the caller can change the set without altering the stored snapshot.
        return new LinkedHashSet<>(snapshot.completedHandles);
    }

    synchronized void save(String identity, Set<Integer> verifiedHandles, long nowMillis) {
        if (identity == null || identity.isEmpty() || verifiedHandles == null) {
            return;
        }
        snapshots.put(identity, new Snapshot(verifiedHandles, nowMillis));
        // Unlike load, pruning keeps entries stamped later than nowMillis.
        snapshots.entrySet().removeIf(entry ->
                nowMillis >= entry.getValue().savedAtMillis
                        && nowMillis - entry.getValue().savedAtMillis > retentionMillis);
    }

    private static String identity(CameraDeviceInfo camera) {
        String serial = normalize(camera.usbSerial());
        if (!serial.isEmpty()) {
            return "serial:" + serial;
        }
        // Masking keeps four hex digits even for negative ids: vendor 0x1234, product 0xab and
        // model " Cam " give usb:1234:00ab:cam.
        return String.format(Locale.ROOT, "usb:%04x:%04x:%s",
                camera.vendorId() & 0xffff,
                camera.productId() & 0xffff,
                normalize(camera.model()));
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    private static final class Snapshot {
        private final LinkedHashSet<Integer> completedHandles;
        private final long savedAtMillis;

        private Snapshot(Set<Integer> completedHandles, long savedAtMillis) {
            this.completedHandles = new LinkedHashSet<>(completedHandles);
            this.savedAtMillis = savedAtMillis;
        }
    }
}
