/*
 * Drives CameraTransferCoordinator over a FakeCard with handles 1 and 2, using a single-thread
 * executor as the camera thread. A ManualScheduler records delays and holds tasks until
 * runScheduled runs them. The upload hook records imported names, the state listener records every
 * state, and the driver factory counts the drivers it creates. Tests cover the baseline import,
 * the delay after a busy reply, and one reconnect before ERROR.
 */
package com.prilenix.phototransfer.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.time.Clock;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CameraTransferCoordinatorTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private final FakeCard card = new FakeCard().add(1, "DSC_0001.JPG").add(2, "DSC_0002.JPG");
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final ManualScheduler scheduler = new ManualScheduler();
    private final List<String> imported = new CopyOnWriteArrayList<>();
    private final List<CameraTransferCoordinator.State> states = new CopyOnWriteArrayList<>();
    /**
     * 1 after connecting, 2 after a reconnect.
     */
    private int driversCreated;

    @After
    public void stop() {
        // shutdownNow stops the camera thread even if a test left work queued.
        executor.shutdownNow();
    }

    @Test
    public void baselineImportsOnlyThePreviewAndANewHandleOnce() throws Exception {
        CameraTransferCoordinator coordinator = coordinator();
        coordinator.connectSynchronouslyForTest();
        assertEquals(CameraTransferCoordinator.State.LISTENING, coordinator.state());
        // Of the two objects present at connect, only DSC_0002.JPG is imported.
        assertEquals(List.of("DSC_0002.JPG"), imported);

        // The first poll and its scheduled work import the new handle 3. The second poll must not
        // import it again.
        card.add(3, "DSC_0003.JPG");
        coordinator.pollOnceForTest();
        runScheduled();
        coordinator.pollOnceForTest();
        runScheduled();
        assertEquals(List.of("DSC_0002.JPG", "DSC_0003.JPG"), imported);
    }

    @Test
    public void busyCameraIsPolledAgainAfterTheBackoff() throws Exception {
        CameraTransferCoordinator coordinator = coordinator();
        coordinator.connectSynchronouslyForTest();
        // Every listing now answers Device Busy. delays is cleared first so that the only recorded
        // delay is the one this poll schedules, 800 ms, while the state stays LISTENING.
        card.listingFailure = parameters -> {
            throw new PtpException(0x2019, "Device Busy");
        };
        scheduler.delays.clear();
        coordinator.pollOnceForTest();
        assertEquals(List.of(800L), scheduler.delays);
        assertEquals(CameraTransferCoordinator.State.LISTENING, coordinator.state());
    }

    @Test
    public void usbFailureReconnectsOnceThenEndsInError() throws Exception {
        CameraTransferCoordinator coordinator = coordinator();
        coordinator.connectSynchronouslyForTest();
        int[] failures = {1};
        // Fails one listing, then lists handles 1 and 2. The poll must build a second driver, pass
        // through RECONNECTING and return to LISTENING.
        card.listingFailure = parameters -> {
            if (failures[0]-- > 0) throw new IOException("USB transfer failed");
            return FakePtpConnection.uint32Array(1, 2);
        };
        coordinator.pollOnceForTest();
        assertEquals(2, driversCreated);
        assertTrue(states.contains(CameraTransferCoordinator.State.RECONNECTING));
        assertEquals(CameraTransferCoordinator.State.LISTENING, coordinator.state());

        // A second failure after that reconnect ends in ERROR and creates no third driver.
        failures[0] = 1;
        coordinator.pollOnceForTest();
        assertEquals(CameraTransferCoordinator.State.ERROR, coordinator.state());
        assertEquals(2, driversCreated);
    }

    /**
     * Creates the photos folder, so it can run only once per test; the store file sits beside that
     * folder.
     */
    private CameraTransferCoordinator coordinator() throws IOException {
        File photos = folder.newFolder("photos");
        CameraPhotoPipeline pipeline = new CameraPhotoPipeline(card.camera(), photos,
                new ProcessedPhotoStore(new File(folder.getRoot(), "store.properties"), Clock.systemUTC()),
                file -> true, (file, upload) -> imported.add(file.getName()), 1024);
        return new CameraTransferCoordinator(
                () -> {
                    driversCreated++;
                    return new NikonPtpDriver(card.camera(), card.connection());
                },
                pipeline, executor, scheduler, Clock.systemUTC(), () -> false,
                (state, error) -> states.add(state),
                CameraTransferCoordinator.FailureClassifier.DEFAULT, CameraCompatibilityPolicy.STANDARD,
                CameraTransferCoordinator.NO_BASELINE_CHECKPOINT, false, false);
    }

    /** Runs the scheduled work due now (object re-reads, polls), then waits for the camera thread. */
    private void runScheduled() throws Exception {
        for (Runnable task : scheduler.takeAll()) task.run();
        // The executor runs tasks in order on one thread, so once this empty task finishes,
        // everything queued before it has run.
        executor.submit(() -> { }).get();
    }

    /**
     * Synchronized because the coordinator can schedule from the camera thread while the test
     * takes tasks. delays is a copy-on-write list, so tests read it without the lock.
     */
    static final class ManualScheduler implements CameraTransferCoordinator.Scheduler {
        final List<Long> delays = new CopyOnWriteArrayList<>();
        private final List<Runnable> tasks = new ArrayList<>();

        @Override
        public synchronized CameraTransferCoordinator.Cancellable schedule(Runnable task, long delayMillis) {
            delays.add(delayMillis);
            tasks.add(task);
            return () -> {
                synchronized (this) {
                    tasks.remove(task);
                }
            };
        }

        /**
         * Returns a snapshot and empties the list, so tasks scheduled while these run wait for the
         * next call.
         */
        synchronized List<Runnable> takeAll() {
            List<Runnable> due = new ArrayList<>(tasks);
            tasks.clear();
            return due;
        }

        @Override
        public void close() {
        }
    }
}
