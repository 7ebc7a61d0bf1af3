/*
 * Runs the tracker's baseline, its new-object check after a handle is reused, and its per-handle
 * event guard in one sequence.
 */
package com.prilenix.phototransfer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;

public class MtpObjectTrackerTest {
    @Test
    public void aReusedHandleCountsAsNewAndAnEventIsHandledOnceAtATime() {
        MtpObjectTracker tracker = new MtpObjectTracker();
        MtpObjectTracker.Snapshot first = new MtpObjectTracker.Snapshot(7, 1, "DSCF0001.JPG", 1_000, 7, 100);
        tracker.replaceBaseline(List.of(first));
        // The same handle with a name that differs only in case and surrounding spaces counts as
        // already known, even with zeros in the last two fields.
        assertFalse(tracker.observe(new MtpObjectTracker.Snapshot(7, 1, " dscf0001.jpg ", 1_000, 0, 0)));
        // Handle 7 reused with another name and time counts as new.
        assertTrue(tracker.observe(new MtpObjectTracker.Snapshot(7, 1, "DSCF0009.JPG", 9_000, 9, 100)));

        tracker.forget(first);
        // Forgetting the baseline entry does not make the snapshot just observed new again.
        assertFalse(tracker.observe(new MtpObjectTracker.Snapshot(7, 1, "DSCF0009.JPG", 9_000, 9, 100)));

        // A second begin for handle 8 is refused until endEvent releases it.
        assertTrue(tracker.beginEvent(8));
        assertFalse(tracker.beginEvent(8));
        tracker.endEvent(8);
        assertTrue(tracker.beginEvent(8));
    }
}
