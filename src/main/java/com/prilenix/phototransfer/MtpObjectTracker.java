/*
 * Keeps the latest snapshot of each device object, keyed by integer handle, so that a repeated
 * event for the same photo is not reported as new. It also stops one handle from being processed
 * twice at once. replaceBaseline seeds the known set from a full listing. observe records each
 * event's snapshot and reports whether it is new, and forget drops an entry only while it still
 * matches. beginEvent and endEvent bracket the work done for a handle. Every method synchronizes
 * on the tracker, so the map and the in-flight set stay consistent across threads.
 */
package com.prilenix.phototransfer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

final class MtpObjectTracker {
    /**
     * Holds one snapshot per handle; if a handle comes back describing a different object, observe
     * treats it as new.
     */
    private final Map<Integer, Snapshot> observedByHandle = new HashMap<>();
    /**
     * Handles whose event is being handled right now; each successful beginEvent needs a matching
     * endEvent, or later beginEvent calls for that handle keep returning false.
     */
    private final Set<Integer> eventHandlesInFlight = new HashSet<>();

    synchronized void replaceBaseline(Collection<Snapshot> snapshots) {
        // Clearing the in-flight set here too drops any event markers from before the new
        // baseline.
        observedByHandle.clear();
        eventHandlesInFlight.clear();
        if (snapshots == null) return;
        for (Snapshot snapshot : snapshots) {
            // Null entries are skipped, and when a handle appears twice the later snapshot wins.
            if (snapshot != null) observedByHandle.put(snapshot.handle, snapshot);
        }
    }

    /** Returns true only for a newly discovered logical object, not a repeated event. */
    synchronized boolean observe(Snapshot snapshot) {
        Objects.requireNonNull(snapshot, "snapshot");
        Snapshot previous = observedByHandle.get(snapshot.handle);
        // The new snapshot is stored even when it matches, so later comparisons use the freshest
        // values; for example, a handle that held "a.jpg" and now holds "b.jpg" is stored as b and
        // the method returns true.
        observedByHandle.put(snapshot.handle, snapshot);
        return previous == null || !previous.sameLogicalObject(snapshot);
    }

    /** Forgets the handle only while it still refers to the same logical object. */
    synchronized void forget(Snapshot snapshot) {
        if (snapshot == null) return;
        Snapshot previous = observedByHandle.get(snapshot.handle);
        // A handle that has since been reused for another object is left alone, so a late forget
        // cannot drop the newer entry.
        if (previous != null && previous.sameLogicalObject(snapshot)) {
            observedByHandle.remove(snapshot.handle);
        }
    }

    /** Returns false when the same handle is already being processed. */
    synchronized boolean beginEvent(int handle) {
        return eventHandlesInFlight.add(handle);
    }

    synchronized void endEvent(int handle) {
        eventHandlesInFlight.remove(handle);
    }

    synchronized void reset() {
        observedByHandle.clear();
        eventHandlesInFlight.clear();
    }

    synchronized List<Snapshot> snapshots() {
        return new ArrayList<>(observedByHandle.values());
    }

    static final class Snapshot {
        final int handle;
        final int storageId;
        final String name;
        final long modifiedAt;
        final long sequence;
        final long size;

        Snapshot(int handle, int storageId, String name, long modifiedAt, long sequence, long size) {
            this.handle = handle;
            this.storageId = storageId;
            this.name = normalizeName(name);
            // Negative values clamp to 0, and sameLogicalObject reads 0 as unknown.
            this.modifiedAt = Math.max(0L, modifiedAt);
            this.sequence = Math.max(0L, sequence);
            this.size = Math.max(0L, size);
        }

        /**
         * Objects on the same storage match by name when both names are known;
         * otherwise by sequence, modification time and size. Unknown (zero) values
         * never count as a mismatch.
         */
        private boolean sameLogicalObject(Snapshot other) {
            if (other == null || storageId != other.storageId) return false;
            // Names are compared after normalizing, so "IMG_1.JPG" and " img_1.jpg" match; times 0
            // and 500 also match because 0 is unknown, while 400 and 500 do not.
            if (!name.isEmpty() && !other.name.isEmpty()) {
                return name.equals(other.name)
                        && (modifiedAt <= 0L || other.modifiedAt <= 0L || modifiedAt == other.modifiedAt);
            }
            // If either name is blank, identity falls back to the three numbers; when they are all
            // zero on both sides, any two snapshots on the same storage match.
            return (sequence <= 0L || other.sequence <= 0L || sequence == other.sequence)
                    && (modifiedAt <= 0L || other.modifiedAt <= 0L || modifiedAt == other.modifiedAt)
                    && (size <= 0L || other.size <= 0L || size == other.size);
        }

        private static String normalizeName(String value) {
            // Locale.US keeps lowercasing the same whatever the device locale, for example for the
            // Turkish dotted I.
            return value == null ? "" : value.trim().toLowerCase(Locale.US);
        }
    }
}
