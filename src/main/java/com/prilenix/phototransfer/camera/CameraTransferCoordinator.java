/*
 * Runs a PTP camera session on a single camera executor: it opens a driver, records the existing
 * handles as a baseline, finds new handles through standard events, polled events or periodic
 * scans, waits until an object's metadata reads the same twice, and hands it to
 * CameraPhotoPipeline. Each queued or scheduled step carries a generation number that
 * waitingForPermission, connect, disconnect and close advance, so stale work returns without
 * effect. Handle sets are changed on the camera thread; state, generation and driver ownership sit
 * under lifecycleMonitor and timers under scheduleMonitor. Polls and latest reads run only once
 * connect has published LISTENING.
 */
package com.prilenix.phototransfer.camera;

import java.io.IOException;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

/** Owns all PTP handle scans, downloads, reconnect ordering, and lifecycle generations. */
public final class CameraTransferCoordinator implements AutoCloseable {
    /**
     * Poll delay used when no event source is confirmed, and the delay of the first scan after
     * polled or standard events fail.
     */
    public static final long FALLBACK_SCAN_INTERVAL_MS = 3_000L;
    /**
     * Delay between pollEvents calls while polled events are active; nextPollDelay also returns it
     * in that mode.
     */
    public static final long POLLED_EVENT_INTERVAL_MS = 1_000L;
    /**
     * With polled events active, pollOnce still forces a full handle scan once this much time has
     * passed since lastHandleScanAtMillis.
     */
    public static final long POLLED_EVENT_HEALTH_SCAN_INTERVAL_MS = 60_000L;
    /**
     * Scan interval once standard events are confirmed, where the scan only backs up the event
     * stream.
     */
    public static final long HEALTH_SCAN_INTERVAL_MS = 60_000L;
    /**
     * recoverPendingAfterReconnect stops after this many metadata reads, counting reads that fail
     * or return null.
     */
    private static final int RECONNECT_RECOVERY_METADATA_READ_LIMIT = 64;
    /**
     * Cap on metadata reads passed to findLatestJpeg when an explicit read falls back to the
     * latest JPEG.
     */
    private static final int MANUAL_LATEST_METADATA_READ_LIMIT = 64;
    /**
     * Smaller cap passed to findLatestJpeg when a baseline without a checkpoint imports its
     * preview.
     */
    private static final int BASELINE_PREVIEW_METADATA_READ_LIMIT = 16;
    /**
     * Together with the next constant, a catch-up ends after at least four scans of which the last
     * two found nothing new. Example: new-handle counts 1, 0, 0, 0 end at the fourth scan; counts
     * 0, 0 reach the quiet count but continue because only two scans ran.
     */
    private static final int EVENT_CATCH_UP_MINIMUM_SCANS = 4;
    private static final int EVENT_CATCH_UP_QUIET_SCANS = 2;
    /**
     * Delays taken in order by scheduleNextEventCatchUp, one per catch-up scan; ten entries
     * summing to 9,000 ms, so a catch-up runs at most ten scans before continueEventCatchUp
     * returns to normal polling.
     */
    private static final long[] EVENT_CATCH_UP_DELAYS_MS = {
            250L,
            500L,
            750L,
            1_000L,
            1_000L,
            1_000L,
            1_000L,
            1_000L,
            1_000L,
            1_500L
    };

    /**
     * Default checkpoint: load returns null, which establishBaseline treats as no stored baseline,
     * and save discards its argument.
     */
    public static final BaselineCheckpoint NO_BASELINE_CHECKPOINT = new BaselineCheckpoint() {
        @Override
        public Set<Integer> load() {
            // Null, unlike an empty set, selects the baseline path that marks every listed handle
            // completed and imports one preview.
            return null;
        }

        @Override
        public void save(Set<Integer> completedHandles) {
        }
    };

    /**
     * Published to the listener through deliver; polling, scans, catch-up and latest reads proceed
     * only while the state is LISTENING.
     */
    public enum State {
        WAITING_PERMISSION,
        CONNECTING,
        BUILDING_BASELINE,
        LISTENING,
        DOWNLOADING,
        RECONNECTING,
        DISCONNECTED,
        ERROR
    }

    /**
     * Reported through Listener.onEventMonitorChanged by startEventMonitor, the standard-event
     * probe and the fallbacks, and only while the reporting generation is current.
     */
    public enum EventMonitorState {
        UNAVAILABLE,
        PROBING,
        ACTIVE,
        FALLBACK,
        CAPTURE_QUEUE
    }

    /**
     * Passed to the FailureClassifier and to handleSessionFailure so the same exception can lead
     * to a different recovery depending on the step that failed.
     */
    public enum Operation {
        CONNECT,
        BASELINE,
        POLL,
        READ_OBJECT_INFO,
        DOWNLOAD,
        READ_LATEST
    }

    /**
     * DEVICE_BUSY retries after a backoff delay, RETRY_OBJECT re-reads one object, OBJECT_TERMINAL
     * marks the handle completed, RECOVERABLE_SESSION allows one reconnect per explicit connect,
     * and FATAL_SESSION and any second session failure enter ERROR.
     */
    public enum FailureKind {
        DEVICE_BUSY,
        RETRY_OBJECT,
        OBJECT_TERMINAL,
        RECOVERABLE_SESSION,
        FATAL_SESSION
    }

    /**
     * Callbacks are made under listenerMonitor, so they never overlap, and any RuntimeException or
     * Error they throw is swallowed.
     */
    public interface Listener {
        void onStateChanged(State state, Throwable error);

        default void onEventMonitorChanged(EventMonitorState state) {
        }

        default void onUnsupportedPhoto(CameraObjectMetadata metadata) {
        }
    }

    public interface DriverProvider {
        /**
         * Called on every connect and every reconnect; a null result throws NullPointerException
         * inside openFreshDriver.
         */
        PtpCameraDriver create() throws IOException;
    }

    public interface Scheduler extends AutoCloseable {
        /**
         * The returned Cancellable must not be null; a null result or a RuntimeException from this
         * call cancels the task and moves the generation into ERROR.
         */
        Cancellable schedule(Runnable task, long delayMillis);

        /**
         * Called by close only when the coordinator owns the scheduler.
         */
        @Override
        void close();
    }

    public interface Cancellable {
        void cancel();
    }

    /** Persists the reset PTP handle range so a bounded initial preview is not replayed later. */
    public interface BaselineCheckpoint {
        /**
         * Null means no stored baseline; a non-null set keeps only the handles that are still
         * listed by the camera.
         */
        Set<Integer> load();

        /**
         * Receives a fresh copy of completedHandles after each baseline, each completed object and
         * each disconnect or close.
         */
        void save(Set<Integer> completedHandles);
    }

    /** Application-specific classification of USB and PTP failures. */
    public interface FailureClassifier {
        /**
         * Checked in order: a pipeline rejection, then a busy device, then PTP response codes per
         * operation, then any other PtpException as fatal; every remaining IOException counts as a
         * recoverable session failure.
         */
        FailureClassifier DEFAULT = (error, operation) -> {
            if (error instanceof CameraPhotoPipeline.PhotoRejectedException) {
                return FailureKind.OBJECT_TERMINAL;
            }
            if (error instanceof PtpException ptpError) {
                if (ptpError.isDeviceBusy()) return FailureKind.DEVICE_BUSY;
                // 0x2009: PTP response "Invalid ObjectHandle".
                if (ptpError.responseCode() == 0x2009
                        && (operation == Operation.READ_OBJECT_INFO || operation == Operation.DOWNLOAD)) {
                    // During object-info reads and downloads, an invalid handle is treated as
                    // temporary, so the attempt retries the same handle.
                    return FailureKind.RETRY_OBJECT;
                }
                // 0x2005: PTP response "Operation Not Supported".
                if (ptpError.responseCode() == 0x2009
                        || ptpError.responseCode() == 0x2005) {
                    // Reached for Invalid ObjectHandle only during operations other than
                    // READ_OBJECT_INFO and DOWNLOAD, since those two already returned RETRY_OBJECT
                    // above.
                    return FailureKind.OBJECT_TERMINAL;
                }
                return FailureKind.FATAL_SESSION;
            }
            return FailureKind.RECOVERABLE_SESSION;
        };

        /**
         * Implementations receive the operation in progress and must return a kind; DEFAULT is
         * used by the createOwned factories.
         */
        FailureKind classify(IOException error, Operation operation);
    }

    private final DriverProvider driverProvider;
    private final CameraPhotoPipeline pipeline;
    private final ExecutorService cameraExecutor;
    private final Scheduler scheduler;
    private final Clock clock;
    private final BooleanSupplier autoUpload;
    private final Listener listener;
    private final FailureClassifier failureClassifier;
    private final CameraCompatibilityPolicy.TimingProfile timingProfile;
    private final BaselineCheckpoint baselineCheckpoint;
    /**
     * When true, close shuts the executor down; queued camera tasks then find the coordinator
     * closed and return.
     */
    private final boolean ownsExecutor;
    private final boolean ownsScheduler;
    /**
     * Lifecycle token captured by every queued and scheduled step; waitingForPermission,
     * prepareExplicitConnect and disconnectInternal increment it, and isCurrent compares against
     * it.
     */
    private final AtomicLong generation = new AtomicLong();
    /**
     * Set only by a terminal disconnect, inside lifecycleMonitor together with the generation
     * increment; afterwards every public entry returns and isCurrent is false.
     */
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Completed once closed is set and no driver is held, no asynchronous close is pending and
     * ownershipOperations is zero; whichever of disconnectInternal, onDriverCloseFinished or
     * finishOwnershipOperation sees that first completes it.
     */
    private final CompletableFuture<Void> closeCompletion = new CompletableFuture<>();
    /**
     * Guards generation checks together with currentDriver, pendingAsyncClose,
     * deferredConnectGeneration, state, stateSequence and ownershipOperations; nested locks are
     * taken as listenerMonitor, then lifecycleMonitor, then scheduleMonitor.
     */
    private final Object lifecycleMonitor = new Object();
    private final Object listenerMonitor = new Object();
    private final Object scheduleMonitor = new Object();
    /**
     * Every task scheduled for a current generation and not yet run or cancelled;
     * TrackedCancellable removes itself on run or cancel, and cancelAllScheduled drains it.
     */
    private final Set<TrackedCancellable> scheduledTasks = new HashSet<>();
    /**
     * Changed on the camera thread and copied by disconnect and close on their callers' threads,
     * so the copy is taken under the set's own lock.
     */
    private final Set<Integer> completedHandles = Collections.synchronizedSet(new HashSet<>());
    /**
     * Handles with an object attempt in progress; acceptDiscoveredHandle uses the result of add to
     * drop a handle reported by both an event and a scan.
     */
    private final Set<Integer> pendingHandles = new HashSet<>();
    /**
     * The handle listing from the last scan or baseline, used by reconcileVisibleHandles to find
     * handles that have disappeared.
     */
    private final Set<Integer> visibleHandles = new HashSet<>();
    /**
     * One attempt per pending handle; readObjectInfoUntilStable compares by identity, so retries
     * of an attempt that was replaced or removed do nothing.
     */
    private final Map<Integer, ObjectAttempt> objectAttempts = new HashMap<>();
    /**
     * Unsupported photos whose listener notification is delayed so that a matching JPEG can cancel
     * it.
     */
    private final Map<Integer, PendingUnsupported> pendingUnsupported = new HashMap<>();
    /**
     * JPEGs imported within the last stability window, kept to pair them with unsupported files
     * from the same shot.
     */
    private final List<ObservedJpeg> recentJpegs = new ArrayList<>();

    /**
     * Null while no session is open; written under lifecycleMonitor and read from the camera
     * thread.
     */
    private volatile DriverHolder currentDriver;
    /**
     * The holder whose close has started but not finished; connects are deferred while it is set,
     * and close completion waits for it.
     */
    private volatile DriverHolder pendingAsyncClose;
    /**
     * Generation of a connect parked behind pendingAsyncClose; cleared by disconnect and consumed
     * by onDriverCloseFinished.
     */
    private Long deferredConnectGeneration;
    /**
     * The single poll slot; schedulePoll cancels whatever it holds before installing a new poll,
     * so at most one poll is queued.
     */
    private volatile Cancellable pollTask;
    private volatile State state = State.DISCONNECTED;
    /**
     * True once a standard subscription is installed or an ObjectAdded event arrives; it lengthens
     * the scan interval and enables the unannounced-handle check in scanCurrentHandles.
     */
    private volatile boolean standardEventsConfirmed;
    /**
     * True while pollOnce reads polled events before deciding whether to scan; cleared on
     * Operation Not Supported.
     */
    private volatile boolean polledEventsActive;
    /**
     * Starts true; false stops polls, catch-up scans and standard-event handling, but object
     * retries already scheduled keep running.
     */
    private volatile boolean watching = true;
    /**
     * Incremented with each state change so deliver can drop a publication that a later change has
     * already replaced.
     */
    private long stateSequence;
    /**
     * -1 means no catch-up is running; otherwise the index of the next delay in
     * EVENT_CATCH_UP_DELAYS_MS.
     */
    private volatile int eventCatchUpNextDelayIndex = -1;
    private int eventCatchUpScanCount;
    private int eventCatchUpQuietScanCount;
    /**
     * Counts driver creations in progress plus closes registered but not yet finished; close
     * completion waits until it returns to zero.
     */
    private int ownershipOperations;
    /**
     * Time of the last full handle listing, compared against POLLED_EVENT_HEALTH_SCAN_INTERVAL_MS
     * in pollOnce.
     */
    private long lastHandleScanAtMillis;
    /**
     * Allows one automatic reconnect per explicit connect; only beginExplicitConnect resets it.
     */
    private boolean reconnectUsed;
    /**
     * Step of the session-level busy backoff; each busy delay advances it and each successful scan
     * or reconnect resets it to 0.
     */
    private int busyBackoffIndex;

    /** Creates an injectable coordinator without ownership of caller-provided executors. */
    public CameraTransferCoordinator(
            DriverProvider driverProvider,
            CameraPhotoPipeline pipeline,
            ExecutorService cameraExecutor,
            Scheduler scheduler,
            Clock clock,
            BooleanSupplier autoUpload,
            Listener listener,
            FailureClassifier failureClassifier
    ) {
        // Uses the standard timing profile and no checkpoint, and owns neither executor, so close
        // leaves both running.
        this(
                driverProvider,
                pipeline,
                cameraExecutor,
                scheduler,
                clock,
                autoUpload,
                listener,
                failureClassifier,
                CameraCompatibilityPolicy.STANDARD,
                NO_BASELINE_CHECKPOINT,
                false,
                false
        );
    }

    /** Creates an injectable coordinator with explicit ownership of the given executors. */
    public CameraTransferCoordinator(
            DriverProvider driverProvider,
            CameraPhotoPipeline pipeline,
            ExecutorService cameraExecutor,
            Scheduler scheduler,
            Clock clock,
            BooleanSupplier autoUpload,
            Listener listener,
            FailureClassifier failureClassifier,
            boolean ownsExecutor,
            boolean ownsScheduler
    ) {
        this(
                driverProvider,
                pipeline,
                cameraExecutor,
                scheduler,
                clock,
                autoUpload,
                listener,
                failureClassifier,
                CameraCompatibilityPolicy.STANDARD,
                NO_BASELINE_CHECKPOINT,
                ownsExecutor,
                ownsScheduler
        );
    }

    /** Creates an injectable coordinator with a device-specific timing profile. */
    public CameraTransferCoordinator(
            DriverProvider driverProvider,
            CameraPhotoPipeline pipeline,
            ExecutorService cameraExecutor,
            Scheduler scheduler,
            Clock clock,
            BooleanSupplier autoUpload,
            Listener listener,
            FailureClassifier failureClassifier,
            CameraCompatibilityPolicy.TimingProfile timingProfile,
            boolean ownsExecutor,
            boolean ownsScheduler
    ) {
        this(
                driverProvider,
                pipeline,
                cameraExecutor,
                scheduler,
                clock,
                autoUpload,
                listener,
                failureClassifier,
                timingProfile,
                NO_BASELINE_CHECKPOINT,
                ownsExecutor,
                ownsScheduler
        );
    }

    /** Creates an injectable coordinator with a persisted reset baseline. */
    public CameraTransferCoordinator(
            DriverProvider driverProvider,
            CameraPhotoPipeline pipeline,
            ExecutorService cameraExecutor,
            Scheduler scheduler,
            Clock clock,
            BooleanSupplier autoUpload,
            Listener listener,
            FailureClassifier failureClassifier,
            CameraCompatibilityPolicy.TimingProfile timingProfile,
            BaselineCheckpoint baselineCheckpoint,
            boolean ownsExecutor,
            boolean ownsScheduler
    ) {
        // Each collaborator is checked here, so a null argument fails at construction with the
        // parameter name as its message.
        this.driverProvider = Objects.requireNonNull(driverProvider, "driverProvider");
        this.pipeline = Objects.requireNonNull(pipeline, "pipeline");
        this.cameraExecutor = Objects.requireNonNull(cameraExecutor, "cameraExecutor");
        this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
        this.clock = Objects.requireNonNull(clock, "clock");
        this.autoUpload = Objects.requireNonNull(autoUpload, "autoUpload");
        this.listener = Objects.requireNonNull(listener, "listener");
        this.failureClassifier = Objects.requireNonNull(failureClassifier, "failureClassifier");
        this.timingProfile = Objects.requireNonNull(timingProfile, "timingProfile");
        this.baselineCheckpoint = Objects.requireNonNull(baselineCheckpoint, "baselineCheckpoint");
        // The ownership flags decide only whether close shuts the executor and scheduler down.
        this.ownsExecutor = ownsExecutor;
        this.ownsScheduler = ownsScheduler;
    }

    /** Convenience constructor that owns a single USB-operation thread and timer thread. */
    public static CameraTransferCoordinator createOwned(
            DriverProvider driverProvider,
            CameraPhotoPipeline pipeline,
            BooleanSupplier autoUpload,
            Listener listener
    ) {
        // Uses the standard timing profile; the next overload adds a profile and the last adds a
        // checkpoint.
        return createOwned(
                driverProvider,
                pipeline,
                autoUpload,
                listener,
                CameraCompatibilityPolicy.STANDARD
        );
    }

    /** Creates an owned coordinator with the timing profile selected for the connected camera. */
    public static CameraTransferCoordinator createOwned(
            DriverProvider driverProvider,
            CameraPhotoPipeline pipeline,
            BooleanSupplier autoUpload,
            Listener listener,
            CameraCompatibilityPolicy.TimingProfile timingProfile
    ) {
        return createOwned(
                driverProvider,
                pipeline,
                autoUpload,
                listener,
                timingProfile,
                NO_BASELINE_CHECKPOINT
        );
    }

    /** Creates an owned coordinator with a persisted reset baseline. */
    public static CameraTransferCoordinator createOwned(
            DriverProvider driverProvider,
            CameraPhotoPipeline pipeline,
            BooleanSupplier autoUpload,
            Listener listener,
            CameraCompatibilityPolicy.TimingProfile timingProfile,
            BaselineCheckpoint baselineCheckpoint
    ) {
        // One camera thread runs every USB operation in submission order, which is why the handle
        // sets need no lock of their own; daemon threads do not keep the JVM alive.
        ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "ptp-camera");
            thread.setDaemon(true);
            return thread;
        });
        // The timer thread does no camera work: each scheduled task only checks the generation and
        // resubmits its work to the camera thread.
        ScheduledExecutorService scheduledExecutor = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "ptp-camera-scheduler");
            thread.setDaemon(true);
            return thread;
        });
        // Both ownership flags are true, so close shuts down the threads created above.
        return new CameraTransferCoordinator(
                driverProvider,
                pipeline,
                executor,
                new ExecutorScheduler(scheduledExecutor),
                Clock.systemUTC(),
                autoUpload,
                listener,
                FailureClassifier.DEFAULT,
                timingProfile,
                baselineCheckpoint,
                true,
                true
        );
    }

    public State state() {
        // A volatile read from any thread; it may already be newer than the last state the
        // listener received.
        return state;
    }

    /** Enters the permission wait, cancels scheduled work and closes the current driver. */
    public void waitingForPermission() {
        final long newGeneration;
        final Publication publication;
        // Advancing the generation under the lock makes all queued and scheduled work stale before
        // the new state becomes visible.
        synchronized (lifecycleMonitor) {
            if (closed.get()) return;
            newGeneration = generation.incrementAndGet();
            publication = setStateLocked(State.WAITING_PERMISSION, null);
        }
        cancelAllScheduled();
        deliver(publication);
        // The driver is closed on the camera thread so the close waits for any operation already
        // running there; if a connect advances the generation first, closeIfObsolete returns and
        // that connect closes the driver itself.
        submit(() -> closeIfObsolete(newGeneration));
    }

    /** Opens a fresh driver session and builds the pre-existing handle baseline. */
    public void connect() {
        // The generation advances on the caller's thread at once, so anything queued earlier
        // becomes stale even before the connect runs.
        if (closed.get()) return;
        long expectedGeneration = prepareExplicitConnect();
        submit(() -> beginExplicitConnect(expectedGeneration));
    }

    /** Reads the camera's latest JPEG according to the current auto-upload preference. */
    public void readLatest() {
        if (closed.get()) return;
        // The generation is captured now, so a connect or disconnect issued before the task runs
        // drops this read; the upload preference is read later, on the camera thread.
        long expectedGeneration = generation.get();
        submit(() -> readLatestInternal(expectedGeneration, autoUpload.getAsBoolean()));
    }

    /** Reads the camera's latest JPEG using an explicit local-storage/upload choice. */
    public void readLatest(boolean upload) {
        if (closed.get()) return;
        // Same as the overload above, with the upload choice fixed by the caller instead of read
        // at run time.
        long expectedGeneration = generation.get();
        submit(() -> readLatestInternal(expectedGeneration, upload));
    }

    /** Starts or pauses automatic photo observation without closing the camera session. */
    public void setWatching(boolean watching) {
        if (closed.get()) return;
        // Pausing changes no generation and keeps the driver open; resuming schedules a poll only
        // if the session is in LISTENING.
        this.watching = watching;
        if (!watching) {
            resetEventCatchUp();
            cancelPoll();
            return;
        }
        // nextPollDelay picks the interval that matches the current event mode.
        if (state == State.LISTENING) schedulePoll(generation.get(), nextPollDelay());
    }

    public void disconnect() {
        // Non-terminal: the generation advances and the driver closes, but a later connect may
        // reopen the coordinator.
        disconnectInternal(false);
    }

    @Override
    public void close() {
        // disconnectInternal returns true only on the first terminal call, so owned threads are
        // shut down exactly once.
        if (disconnectInternal(true)) {
            if (ownsScheduler) scheduler.close();
            if (ownsExecutor) cameraExecutor.shutdown();
        }
    }

    /** Reports final closure after asynchronous driver close has finished. */
    public CompletionStage<Void> closeAsync() {
        // Repeated calls return the same stage, which completes when every driver close and open
        // in progress has finished.
        close();
        return closeCompletion;
    }

    // Test-only entry point: executes exactly the production operation and waits for completion.
    void connectSynchronouslyForTest() throws Exception {
        long expectedGeneration = prepareExplicitConnect();
        // runSynchronously waits up to ten seconds and rethrows the task's own exception.
        runSynchronously(() -> beginExplicitConnect(expectedGeneration));
    }

    // Test-only entry point: executes exactly the production operation and waits for completion.
    void pollOnceForTest() throws Exception {
        long expectedGeneration = generation.get();
        runSynchronously(() -> pollOnce(expectedGeneration));
    }

    // Test-only entry point: executes exactly the production operation and waits for completion.
    void readLatestSynchronouslyForTest() throws Exception {
        long expectedGeneration = generation.get();
        runSynchronously(() -> readLatestInternal(expectedGeneration, autoUpload.getAsBoolean()));
    }

    // Test-only entry point: executes exactly the production operation and waits for completion.
    void readLatestSynchronouslyForTest(boolean upload) throws Exception {
        long expectedGeneration = generation.get();
        runSynchronously(() -> readLatestInternal(expectedGeneration, upload));
    }

    // Test-only inspection of the tracked scheduled tasks.
    int trackedScheduleCountForTest() {
        synchronized (scheduleMonitor) {
            // Counts tasks scheduled and not yet run or cancelled, including the current poll.
            return scheduledTasks.size();
        }
    }

    /**
     * Returns the current generation when already closed; beginExplicitConnect then sees the
     * closed flag and does nothing.
     */
    private long prepareExplicitConnect() {
        final long newGeneration;
        synchronized (lifecycleMonitor) {
            if (closed.get()) return generation.get();
            newGeneration = generation.incrementAndGet();
        }
        // Scheduled tasks are cancelled after the increment; any that fire in between already fail
        // their generation check.
        cancelAllScheduled();
        return newGeneration;
    }

    private void beginExplicitConnect(long expectedGeneration) {
        // A later connect, disconnect or permission wait has advanced the generation, so this
        // connect is dropped.
        if (!isCurrent(expectedGeneration)) return;
        // If an earlier driver is still closing, this connect is parked and onDriverCloseFinished
        // resubmits it when the close ends.
        if (deferConnectUntilClose(expectedGeneration)) return;
        closeCurrentDriver();
        // Per-session tracking is reset before the new driver exists; establishBaseline refills
        // completedHandles from the listing or the checkpoint.
        completedHandles.clear();
        pendingHandles.clear();
        visibleHandles.clear();
        objectAttempts.clear();
        pendingUnsupported.clear();
        recentJpegs.clear();
        standardEventsConfirmed = false;
        polledEventsActive = false;
        resetEventCatchUp();
        lastHandleScanAtMillis = 0L;
        reconnectUsed = false;
        busyBackoffIndex = 0;
        // A false result means the generation moved while the reset ran, so no driver is opened.
        if (!publishIfCurrent(expectedGeneration, State.CONNECTING, null)) return;

        // Tracks which step failed, so a busy device during open retries the open while a busy
        // device during listing retries only the baseline.
        Operation activeOperation = Operation.CONNECT;
        try {
            if (!openFreshDriver(expectedGeneration)) return;
            if (!publishIfCurrent(expectedGeneration, State.BUILDING_BASELINE, null)) return;
            activeOperation = Operation.BASELINE;
            List<Integer> existingHandles = currentDriver.driver.listObjectHandles();
            if (!isCurrent(expectedGeneration)) return;
            establishBaseline(expectedGeneration, existingHandles);
            // LISTENING must be published before the next two calls, because schedulePoll returns
            // unless the state is LISTENING.
            publishIfCurrent(expectedGeneration, State.LISTENING, null);
            startEventMonitor(expectedGeneration);
            schedulePoll(expectedGeneration, nextPollDelay());
        } catch (IOException error) {
            handleSessionFailure(expectedGeneration, error, activeOperation);
        } catch (RuntimeException | Error error) {
            enterError(expectedGeneration, error);
        }
    }

    /**
     * Picks one of three baselines: capture-queue drivers start empty, so every reported handle is
     * new; with a stored checkpoint only listed handles found in it are completed and the rest are
     * imported; without one every listed handle is completed and only the latest JPEG is imported
     * as a preview.
     */
    private void establishBaseline(
            long expectedGeneration,
            List<Integer> rawHandles
    ) throws IOException {
        if (currentDriver.driver.usesSessionCaptureQueue()) {
            // Nothing is marked completed, and the checkpoint is not loaded or saved on this path.
            resetSessionHandleBaseline(Collections.emptyList());
            return;
        }
        Set<Integer> currentHandles = normalizedHandles(rawHandles);
        lastHandleScanAtMillis = clock.millis();
        Set<Integer> persistedCompleted = baselineCheckpoint.load();
        // Example: listing {1, 2, 3} and checkpoint {2, 3, 9} give completed {2, 3}; handle 9
        // drops out of storage and handle 1 is read as a new object below.
        if (persistedCompleted != null) {
            completedHandles.clear();
            for (int existingHandle : currentHandles) {
                if (persistedCompleted.contains(existingHandle)) {
                    completedHandles.add(existingHandle);
                }
            }
            visibleHandles.clear();
            visibleHandles.addAll(currentHandles);
            // Saved before the loop, so the stored set already excludes handles the camera no
            // longer lists.
            saveBaselineCheckpoint();
            for (int objectHandle : currentHandles) {
                if (!isCurrent(expectedGeneration)) return;
                // Each unmatched handle starts an object attempt at once, including one metadata
                // read on this thread.
                acceptDiscoveredHandle(expectedGeneration, objectHandle);
            }
            return;
        }
        // Every listed handle counts as already seen, so no existing photo is downloaded as new.
        completedHandles.addAll(currentHandles);
        visibleHandles.clear();
        visibleHandles.addAll(currentHandles);
        saveBaselineCheckpoint();
        // Importing a preview is best-effort; its failure must not suppress the normal listener.
        CameraObjectMetadata latestBaseline = null;
        try {
            // At most BASELINE_PREVIEW_METADATA_READ_LIMIT metadata reads; the preview handle is
            // already completed by the step above.
            latestBaseline = currentDriver.driver.findLatestJpeg(
                    new ArrayList<>(currentHandles),
                    BASELINE_PREVIEW_METADATA_READ_LIMIT
            );
        } catch (IOException ignored) {
            // No preview is imported when the latest JPEG cannot be found.
        }
        if (latestBaseline != null) {
            try {
                // The false argument stores the preview without uploading it, and the import gate
                // skips the work if the generation has moved.
                pipeline.importNewPhoto(
                        currentDriver.driver,
                        latestBaseline,
                        false,
                        importGate(expectedGeneration)
                );
            } catch (CameraPhotoPipeline.PhotoRejectedException ignored) {
                // A rejected preview must not prevent live monitoring.
            }
        }
    }

    /**
     * Picks one mode per run: a catch-up scan when catch-up is active and the driver needs it,
     * polled events with an occasional health scan, or a plain handle scan; each mode schedules
     * its own next poll.
     */
    private void pollOnce(long expectedGeneration) {
        if (!isCurrent(expectedGeneration) || currentDriver == null || state != State.LISTENING) return;
        try {
            // A non-negative index means beginEventCatchUp has started a catch-up that
            // continueEventCatchUp has not yet ended.
            if (eventCatchUpNextDelayIndex >= 0 && currentDriver.driver.requiresEventCatchUp()) {
                int newHandles = scanCurrentHandles(expectedGeneration);
                // A scan that completed without a busy error restarts the busy backoff at its
                // first step.
                busyBackoffIndex = 0;
                continueEventCatchUp(expectedGeneration, newHandles);
                return;
            }
            if (polledEventsActive) {
                try {
                    // Events are processed before deciding whether a health scan is due, so
                    // announced handles are accepted within one poll interval.
                    processPolledEvents(expectedGeneration, currentDriver.driver.pollEvents());
                } catch (PtpException error) {
                    // 0x2005: PTP response "Operation Not Supported".
                    if (error.responseCode() != 0x2005) {
                        throw error;
                    }
                    // Polled events stay off for the rest of this session; the next scan runs
                    // after FALLBACK_SCAN_INTERVAL_MS and nextPollDelay then uses the standard or
                    // fallback interval.
                    polledEventsActive = false;
                    notifyEventMonitor(expectedGeneration, EventMonitorState.FALLBACK);
                    schedulePoll(expectedGeneration, FALLBACK_SCAN_INTERVAL_MS);
                    return;
                }
                // Example: last scan at 10,000 ms and now 65,000 ms gives 55,000 ms, under 60,000
                // ms, so only events are read and the next poll runs in 1,000 ms; at 70,001 ms a
                // full scan runs.
                if (clock.millis() - lastHandleScanAtMillis < POLLED_EVENT_HEALTH_SCAN_INTERVAL_MS) {
                    busyBackoffIndex = 0;
                    schedulePoll(expectedGeneration, POLLED_EVENT_INTERVAL_MS);
                    return;
                }
            }
            scanCurrentHandles(expectedGeneration);
            busyBackoffIndex = 0;
            schedulePoll(expectedGeneration, nextPollDelay());
        } catch (IOException error) {
            // A busy device leaves the session in LISTENING and polls again after the next, longer
            // busy delay; any other failure goes through session recovery.
            if (failureClassifier.classify(error, Operation.POLL) == FailureKind.DEVICE_BUSY) {
                schedulePoll(expectedGeneration, nextBusyDelay());
            } else {
                handleSessionFailure(expectedGeneration, error, Operation.POLL);
            }
        } catch (RuntimeException | Error error) {
            enterError(expectedGeneration, error);
        }
    }

    private void processPolledEvents(long expectedGeneration, List<CameraEvent> events) {
        // A null event list is treated like an empty one.
        if (events == null) {
            return;
        }
        for (CameraEvent event : events) {
            if (!isCurrent(expectedGeneration)) return;
            // Only OBJECT_ADDED events with a nonzero handle are used; other events and null
            // entries are skipped.
            if (event != null && event.type() == CameraEvent.Type.OBJECT_ADDED && event.objectHandle() != 0) {
                acceptDiscoveredHandle(expectedGeneration, event.objectHandle());
            }
        }
    }

    /**
     * Lists handles, records the scan time, checks whether confirmed standard events missed a
     * handle, forgets vanished handles, and starts attempts for new ones; returns how many were
     * newly accepted, which drives the quiet-scan count during catch-up.
     */
    private int scanCurrentHandles(long expectedGeneration) throws IOException {
        List<Integer> currentHandles = currentDriver.driver.listObjectHandles();
        lastHandleScanAtMillis = clock.millis();
        Set<Integer> currentHandleSet = normalizedHandles(currentHandles);
        // With standard events confirmed, a listed handle that is neither completed nor pending
        // means an ObjectAdded event never arrived, so scanning takes over; drivers that need
        // catch-up are exempt because their late handles are covered by catch-up scans.
        if (standardEventsConfirmed
                && containsUnannouncedHandle(currentHandleSet)
                && !currentDriver.driver.requiresEventCatchUp()) {
            fallBackFromStandardEvents(expectedGeneration, currentDriver);
        }
        // Vanished handles are forgotten before new ones are accepted, so a handle number that
        // disappeared since the last scan is not treated as completed.
        reconcileVisibleHandles(currentHandleSet);
        int newHandles = 0;
        for (int objectHandle : currentHandleSet) {
            // Once the generation moves, the remaining handles are left for a later session.
            if (!isCurrent(expectedGeneration)) break;
            if (acceptDiscoveredHandle(expectedGeneration, objectHandle)) newHandles++;
        }
        return newHandles;
    }

    private boolean acceptDiscoveredHandle(long expectedGeneration, int objectHandle) {
        // Returns false for a completed handle or one already pending, so an event and a scan
        // reporting the same handle start only one attempt.
        if (completedHandles.contains(objectHandle) || !pendingHandles.add(objectHandle)) {
            return false;
        }
        // The start time bounds how long this attempt may wait for stable metadata.
        ObjectAttempt attempt = new ObjectAttempt(objectHandle, clock.millis(), timingProfile);
        objectAttempts.put(objectHandle, attempt);
        // The first metadata read happens right away on this thread; later reads are scheduled
        // retries.
        readObjectInfoUntilStable(expectedGeneration, attempt);
        return true;
    }

    /**
     * Re-reads object info until two consecutive non-empty reads give equal signatures, then
     * imports. Example: size 0, retry; signature A, stored, retry; A again, import. A different
     * signature on the third read is stored and checked once more.
     */
    private void readObjectInfoUntilStable(long expectedGeneration, ObjectAttempt attempt) {
        // A retry for a stale generation, for a replaced or removed attempt, or after the driver
        // closed does nothing.
        if (!isCurrent(expectedGeneration)
                || objectAttempts.get(attempt.handle) != attempt
                || currentDriver == null) {
            return;
        }
        // The window runs from first discovery and includes all retry delays; when it expires the
        // handle is dropped without being marked completed.
        if (clock.millis() - attempt.startedAtMillis >= timingProfile.objectStabilityWindowMillis()) {
            abandonTransientObject(attempt.handle);
            return;
        }
        CameraObjectMetadata metadata;
        try {
            metadata = currentDriver.driver.readObjectInfo(attempt.handle);
            // A missing or zero-size object is retried without touching lastSignature, so the next
            // non-empty read still needs a matching read after it.
            if (metadata == null || metadata.objectSize() == 0L) {
                scheduleObjectRetry(expectedGeneration, attempt, timingProfile.objectRetryMillis());
                return;
            }
            // Import only once two consecutive reads report the same metadata.
            ObjectSignature signature = new ObjectSignature(metadata);
            if (!signature.equals(attempt.lastSignature)) {
                attempt.lastSignature = signature;
                scheduleObjectRetry(expectedGeneration, attempt, timingProfile.objectRetryMillis());
                return;
            }
            processStableObject(expectedGeneration, attempt, metadata);
        } catch (IOException error) {
            FailureKind kind = failureClassifier.classify(error, Operation.READ_OBJECT_INFO);
            // A busy device uses this attempt's own backoff counter, separate from the session
            // counter used by polls and connects.
            if (kind == FailureKind.DEVICE_BUSY || kind == FailureKind.RETRY_OBJECT) {
                scheduleObjectRetry(
                        expectedGeneration,
                        attempt,
                        kind == FailureKind.DEVICE_BUSY
                                ? attempt.nextBusyDelay()
                                : timingProfile.objectRetryMillis()
                );
            } else if (kind == FailureKind.OBJECT_TERMINAL) {
                // The handle is marked completed, so this session does not try it again unless it
                // vanishes from a scan and reappears.
                completeObject(attempt.handle);
            } else {
                handleSessionFailure(expectedGeneration, error, Operation.READ_OBJECT_INFO);
            }
        } catch (RuntimeException | Error error) {
            enterError(expectedGeneration, error);
        }
    }

    /**
     * Publishes DOWNLOADING for the import and LISTENING afterwards; IMPORTED, DUPLICATE and
     * UNSUPPORTED complete the handle and feed the JPEG and unsupported pairing.
     */
    private void processStableObject(
            long expectedGeneration,
            ObjectAttempt attempt,
            CameraObjectMetadata metadata
    ) {
        if (!isCurrent(expectedGeneration)
                || !publishIfCurrent(expectedGeneration, State.DOWNLOADING, null)) {
            return;
        }
        try {
            CameraPhotoPipeline.Result result = pipeline.importNewPhoto(
                    currentDriver.driver,
                    metadata,
                    autoUpload.getAsBoolean(),
                    importGate(expectedGeneration)
            );
            boolean terminalResult = result.status() == CameraPhotoPipeline.Status.IMPORTED
                    || result.status() == CameraPhotoPipeline.Status.DUPLICATE
                    || result.status() == CameraPhotoPipeline.Status.UNSUPPORTED;
            if (terminalResult) completeObject(attempt.handle);
            // Pairing bookkeeping runs only if LISTENING could be published, that is, while the
            // generation is still current.
            boolean publishedListening = publishIfCurrent(expectedGeneration, State.LISTENING, null);
            if (publishedListening && result.status() == CameraPhotoPipeline.Status.UNSUPPORTED) {
                // An unsupported file waits one stability window for a JPEG with the same stem
                // before the listener is told.
                deferUnsupportedPhoto(expectedGeneration, metadata);
            } else if (publishedListening
                    && (result.status() == CameraPhotoPipeline.Status.IMPORTED
                    || result.status() == CameraPhotoPipeline.Status.DUPLICATE)) {
                observeJpeg(metadata);
            }
        } catch (IOException error) {
            FailureKind kind = failureClassifier.classify(error, Operation.DOWNLOAD);
            if (kind == FailureKind.DEVICE_BUSY || kind == FailureKind.RETRY_OBJECT) {
                // The state returns to LISTENING before retrying; lastSignature is kept, so a
                // single matching metadata read starts the download again.
                publishIfCurrent(expectedGeneration, State.LISTENING, null);
                scheduleObjectRetry(
                        expectedGeneration,
                        attempt,
                        kind == FailureKind.DEVICE_BUSY
                                ? attempt.nextBusyDelay()
                                : timingProfile.objectRetryMillis()
                );
            } else if (kind == FailureKind.OBJECT_TERMINAL) {
                completeObject(attempt.handle);
                publishIfCurrent(expectedGeneration, State.LISTENING, null);
            } else {
                handleSessionFailure(expectedGeneration, error, Operation.DOWNLOAD);
            }
        } catch (RuntimeException | Error error) {
            enterError(expectedGeneration, error);
        }
    }

    private void readLatestInternal(long expectedGeneration, boolean upload) {
        // Runs only in LISTENING, so a read queued during a connect, download or error is dropped.
        if (!isCurrent(expectedGeneration) || currentDriver == null || state != State.LISTENING) {
            return;
        }
        try {
            List<Integer> rawHandles = currentDriver.driver.listObjectHandles();
            // A copy taken before the read, so handles completed during it, such as non-JPEGs, do
            // not change which handles are skipped.
            Set<Integer> completedBeforeScan = new HashSet<>(completedHandles);
            resumeExplicitRead(expectedGeneration, rawHandles, completedBeforeScan, upload);
            publishIfCurrent(expectedGeneration, State.LISTENING, null);
        } catch (IOException error) {
            // A rejected photo leaves the session running instead of counting as a session
            // failure.
            if (error instanceof CameraPhotoPipeline.PhotoRejectedException) {
                publishIfCurrent(expectedGeneration, State.LISTENING, null);
                return;
            }
            // The upload choice travels into failure handling, so a busy retry or a reconnect
            // continues the read with the same choice.
            handleSessionFailure(expectedGeneration, error, Operation.READ_LATEST, upload);
        } catch (RuntimeException | Error error) {
            enterError(expectedGeneration, error);
        }
    }

    private void handleSessionFailure(long expectedGeneration, IOException error, Operation operation) {
        handleSessionFailure(expectedGeneration, error, operation, false);
    }

    private void handleSessionFailure(
            long expectedGeneration,
            IOException error,
            Operation operation,
            boolean explicitReadUpload
    ) {
        // A failure reported after the generation moved is ignored.
        if (!isCurrent(expectedGeneration)) return;
        FailureKind kind = failureClassifier.classify(error, operation);
        // A busy device retries connect or baseline work with the session backoff; a busy explicit
        // read returns to LISTENING and repeats the read later.
        if (kind == FailureKind.DEVICE_BUSY) {
            if (operation == Operation.CONNECT || operation == Operation.BASELINE) {
                // True when the open itself failed, so retryConnectionAfterBusy opens again; false
                // when only the handle listing failed.
                boolean retryOpen = operation == Operation.CONNECT;
                schedule(expectedGeneration, nextBusyDelay(),
                        () -> retryConnectionAfterBusy(expectedGeneration, retryOpen));
            } else if (operation == Operation.READ_LATEST) {
                publishIfCurrent(expectedGeneration, State.LISTENING, null);
                schedule(expectedGeneration, nextBusyDelay(),
                        () -> readLatestInternal(expectedGeneration, explicitReadUpload));
            }
        } else if (kind == FailureKind.RECOVERABLE_SESSION && !reconnectUsed) {
            // Signatures are captured before the driver closes, because resetSessionHandleBaseline
            // later clears objectAttempts.
            List<ObjectSignature> pendingSignatures =
                    operation == Operation.READ_LATEST ? null : snapshotPendingSignatures();
            // An explicit read keeps the pre-reconnect completed set instead of signatures, for
            // use as its skip set.
            Set<Integer> completedBeforeReconnect =
                    operation == Operation.READ_LATEST ? new HashSet<>(completedHandles) : null;
            // Set before reconnecting, so a second recoverable failure in this connect goes
            // straight to ERROR.
            reconnectUsed = true;
            // The original error travels with RECONNECTING so the listener can see the cause.
            if (!publishIfCurrent(expectedGeneration, State.RECONNECTING, error)) return;
            // The old driver is closed synchronously on this thread before a new one is created.
            closeCurrentDriver();
            try {
                if (!openFreshDriver(expectedGeneration)) return;
                // A failure during connect or baseline rebuilds the baseline from the fresh
                // listing instead of recovering pending objects.
                boolean rebuildingBaseline = operation == Operation.CONNECT
                        || operation == Operation.BASELINE;
                if (rebuildingBaseline
                        && !publishIfCurrent(expectedGeneration, State.BUILDING_BASELINE, null)) {
                    return;
                }
                List<Integer> rawRecoveredHandles = currentDriver.driver.listObjectHandles();
                if (!isCurrent(expectedGeneration)) return;
                if (rebuildingBaseline) {
                    establishBaseline(expectedGeneration, rawRecoveredHandles);
                } else if (currentDriver.driver.usesSessionCaptureQueue()) {
                    // Capture-queue sessions restart from an empty baseline, and a resumed
                    // explicit read skips nothing it lists.
                    resetSessionHandleBaseline(Collections.emptyList());
                    if (operation == Operation.READ_LATEST) {
                        resumeExplicitRead(
                                expectedGeneration,
                                rawRecoveredHandles,
                                Collections.emptySet(),
                                explicitReadUpload
                        );
                    }
                } else if (operation == Operation.READ_LATEST) {
                    // The skip set passed below is the completed set from before the reconnect,
                    // not this new baseline, so listed handles outside that older set can still be
                    // read as candidates.
                    resetSessionHandleBaseline(rawRecoveredHandles);
                    resumeExplicitRead(
                            expectedGeneration,
                            rawRecoveredHandles,
                            completedBeforeReconnect,
                            explicitReadUpload
                    );
                } else {
                    // Handles may change across sessions, so pending objects are found again
                    // by their metadata signature after the replacement baseline is set.
                    resetSessionHandleBaseline(rawRecoveredHandles);
                    // Matching by metadata rather than handle lets an object pending in the old
                    // session become pending again under its new handle.
                    recoverPendingAfterReconnect(
                            expectedGeneration,
                            rawRecoveredHandles,
                            pendingSignatures
                    );
                }
                // The same tail as a normal connect: reset the busy backoff, publish LISTENING,
                // pick an event source, then schedule the first poll.
                busyBackoffIndex = 0;
                publishIfCurrent(expectedGeneration, State.LISTENING, null);
                startEventMonitor(expectedGeneration);
                schedulePoll(expectedGeneration, nextPollDelay());
            } catch (IOException reconnectError) {
                // Any failure during the reconnect itself ends the session in ERROR with no
                // further retry.
                enterError(expectedGeneration, reconnectError);
            } catch (RuntimeException | Error reconnectError) {
                enterError(expectedGeneration, reconnectError);
            }
        } else {
            enterError(expectedGeneration, error);
        }
    }

    /**
     * Fallback for an explicit read that found nothing new: finds the latest JPEG within the read
     * limit and imports it explicitly, then records it as completed without saving the checkpoint,
     * so the next save persists it.
     */
    private void resumeExplicitLatest(
            long expectedGeneration,
            List<Integer> rawHandles,
            boolean upload
    ) throws IOException {
        CameraObjectMetadata metadata = currentDriver.driver.findLatestJpeg(
                rawHandles,
                MANUAL_LATEST_METADATA_READ_LIMIT
        );
        // Without a JPEG nothing is imported and the state stays unchanged; readLatestInternal
        // then republishes LISTENING.
        if (metadata == null || !publishIfCurrent(expectedGeneration, State.DOWNLOADING, null)) return;
        try {
            pipeline.importExplicitly(
                    currentDriver.driver,
                    metadata,
                    upload,
                    importGate(expectedGeneration)
            );
            // Reached only if importExplicitly returned without throwing.
            completedHandles.add(metadata.handle());
        } catch (CameraPhotoPipeline.PhotoRejectedException ignored) {
            // A rejected photo is not recorded as completed.
        }
    }

    /**
     * Collects JPEG candidates from handles that are neither skipped nor pending and imports them
     * oldest first; invalid handles are skipped, non-JPEGs are marked completed, and if nothing
     * remains to import the latest JPEG is imported again.
     */
    private void resumeExplicitRead(
            long expectedGeneration,
            List<Integer> rawHandles,
            Set<Integer> completedBeforeScan,
            boolean upload
    ) throws IOException {
        // A null skip set is treated as empty.
        Set<Integer> skippedHandles =
                (completedBeforeScan == null) ? new HashSet<>() : completedBeforeScan;
        List<CameraObjectMetadata> candidates = new ArrayList<>();
        for (int objectHandle : normalizedHandles(rawHandles)) {
            // Pending handles belong to the automatic path, so an explicit read never imports them
            // twice.
            if (skippedHandles.contains(objectHandle) || pendingHandles.contains(objectHandle)) {
                continue;
            }
            CameraObjectMetadata metadata;
            try {
                metadata = currentDriver.driver.readObjectInfo(objectHandle);
            } catch (PtpException error) {
                // 0x2009: PTP response "Invalid ObjectHandle".
                if (error.responseCode() == 0x2009) {
                    continue;
                }
                throw error;
            }
            // Empty or unreadable objects are neither completed nor candidates, which also blocks
            // the fallback below.
            if (metadata == null || metadata.objectSize() == 0L) continue;
            if (!metadata.isJpeg()) {
                completedHandles.add(objectHandle);
                continue;
            }
            candidates.add(metadata);
        }
        // Example: listing {5, 6}, skip set {5}, handle 6 not a JPEG; 6 becomes completed, nothing
        // is left unaccounted, so the latest JPEG is imported explicitly; had 6 reported size 0
        // instead, the read would end with no import.
        if (candidates.isEmpty()) {
            for (int existingHandle : normalizedHandles(rawHandles)) {
                if (!skippedHandles.contains(existingHandle)
                        && !completedHandles.contains(existingHandle)) {
                    return;
                }
            }
            resumeExplicitLatest(expectedGeneration, rawHandles, upload);
            return;
        }
        // Oldest first by modification time; the unsigned handle breaks ties.
        candidates.sort((left, right) -> {
            int timestampOrder = Long.compare(
                    left.dateModifiedMillis(),
                    right.dateModifiedMillis()
            );
            if (timestampOrder != 0) return timestampOrder;
            // Example: handles 7 and 3 with equal timestamps import 3 first; unsigned comparison
            // places handle 0x80000001 after 3 instead of before it as a negative int.
            return Integer.compareUnsigned(left.handle(), right.handle());
        });
        // DOWNLOADING is published once for the whole batch; readLatestInternal publishes
        // LISTENING afterwards.
        if (!publishIfCurrent(expectedGeneration, State.DOWNLOADING, null)) return;
        for (CameraObjectMetadata metadata : candidates) {
            // A generation change between imports stops the batch; imports already done stay
            // recorded.
            if (!isCurrent(expectedGeneration)) return;
            try {
                CameraPhotoPipeline.Result result = pipeline.importNewPhoto(
                        currentDriver.driver,
                        metadata,
                        upload,
                        importGate(expectedGeneration)
                );
                if (result.status() == CameraPhotoPipeline.Status.IMPORTED
                        || result.status() == CameraPhotoPipeline.Status.DUPLICATE
                        || result.status() == CameraPhotoPipeline.Status.UNSUPPORTED) {
                    // Unlike the automatic path, UNSUPPORTED here is completed without a delayed
                    // listener notification.
                    completeObject(metadata.handle());
                }
                if (result.status() == CameraPhotoPipeline.Status.IMPORTED
                        || result.status() == CameraPhotoPipeline.Status.DUPLICATE) {
                    observeJpeg(metadata);
                }
            } catch (CameraPhotoPipeline.PhotoRejectedException ignored) {
                // Continue importing the remaining candidates.
            }
        }
    }

    /**
     * Reuses the driver that reported busy instead of creating a new one; after the open succeeds
     * a failure is classified as BASELINE, so a busy listing retries without opening again.
     */
    private void retryConnectionAfterBusy(long expectedGeneration, boolean callOpen) {
        if (!isCurrent(expectedGeneration) || currentDriver == null) return;
        Operation operation = callOpen ? Operation.CONNECT : Operation.BASELINE;
        try {
            if (callOpen) currentDriver.driver.open();
            if (!publishIfCurrent(expectedGeneration, State.BUILDING_BASELINE, null)) return;
            operation = Operation.BASELINE;
            List<Integer> rawHandles = currentDriver.driver.listObjectHandles();
            if (!isCurrent(expectedGeneration)) return;
            establishBaseline(expectedGeneration, rawHandles);
            // The busy backoff restarts only after the whole baseline succeeded.
            busyBackoffIndex = 0;
            publishIfCurrent(expectedGeneration, State.LISTENING, null);
            startEventMonitor(expectedGeneration);
            schedulePoll(expectedGeneration, nextPollDelay());
        } catch (IOException error) {
            handleSessionFailure(expectedGeneration, error, operation);
        } catch (RuntimeException | Error error) {
            enterError(expectedGeneration, error);
        }
    }

    /**
     * Raises ownershipOperations so close cannot complete while a driver is being created or
     * opened; generation is checked before and after create, and a driver created for a stale
     * generation is closed in the background instead of installed.
     */
    private boolean openFreshDriver(long expectedGeneration) throws IOException {
        PtpCameraDriver openedDriver;
        synchronized (lifecycleMonitor) {
            if (closed.get() || generation.get() != expectedGeneration) {
                return false;
            }
            // Keep the ownership count raised while the driver is created and opened,
            // so close() cannot complete before the driver is installed or closed.
            ownershipOperations++;
        }
        try {
            // create may be slow, so a disconnect or close can advance the generation during this
            // call.
            openedDriver = Objects.requireNonNull(driverProvider.create(), "DriverProvider returned null");
            DriverHolder holder = new DriverHolder(openedDriver, expectedGeneration);
            boolean closeInstead;
            synchronized (lifecycleMonitor) {
                closeInstead = closed.get() || generation.get() != expectedGeneration;
                if (closeInstead) {
                    // Recording the discarded holder makes a deferred connect and close completion
                    // wait until its close finishes.
                    pendingAsyncClose = holder;
                } else {
                    currentDriver = holder;
                }
            }
            if (closeInstead) {
                holder.closeAsync();
                return false;
            }
            // Open runs after installation, so a disconnect during a slow open finds and closes
            // this holder; if open throws, the holder stays current and the caller's failure
            // handling closes it.
            openedDriver.open();
            return true;
        } finally {
            // Lowers the count raised above whether the driver was installed, discarded or failed,
            // and completes close if that was the last outstanding step.
            finishOwnershipOperation();
        }
    }

    /**
     * Subscribes to standard events; callbacks arrive on the driver's thread and are resubmitted
     * to the camera thread with this holder captured, so events from a replaced driver are
     * dropped.
     */
    private void startStandardEventProbe(long expectedGeneration) {
        DriverHolder holder = currentDriver;
        standardEventsConfirmed = false;
        if (!isCurrent(expectedGeneration) || holder == null) return;
        // Drivers without standard events stay on periodic scans at FALLBACK_SCAN_INTERVAL_MS.
        if (!holder.driver.supportsStandardEvents()) {
            notifyEventMonitor(expectedGeneration, EventMonitorState.UNAVAILABLE);
            return;
        }
        try {
            PtpEventSource.Subscription subscription = holder.driver.subscribeStandardEvents(
                    new PtpEventSource.Listener() {
                        @Override
                        public void onEvent(PtpEvent event) {
                            submit(() -> handleStandardEvent(expectedGeneration, holder, event));
                        }

                        @Override
                        public void onFailure(IOException error) {
                            submit(() -> handleStandardEventFailure(expectedGeneration, holder));
                        }
                    }
            );
            // Installation fails if the holder already closed or already has a subscription; the
            // new subscription is then closed at once.
            if (!holder.installEventSubscription(subscription)) {
                subscription.close();
                return;
            }
            // A successful subscription confirms events right away, which moves the scan interval
            // to HEALTH_SCAN_INTERVAL_MS.
            standardEventsConfirmed = true;
            notifyEventMonitor(expectedGeneration, EventMonitorState.ACTIVE);
        } catch (IOException | RuntimeException ignored) {
            // A failed subscribe leaves the holder without a subscription and the session on
            // fallback scans.
            holder.closeEventSubscription();
            notifyEventMonitor(expectedGeneration, EventMonitorState.FALLBACK);
        }
    }

    /**
     * Chooses one discovery source per session: a capture queue, then polled events, then standard
     * events; the flags and catch-up are reset first so a reconnect starts from scratch.
     */
    private void startEventMonitor(long expectedGeneration) {
        DriverHolder holder = currentDriver;
        standardEventsConfirmed = false;
        polledEventsActive = false;
        resetEventCatchUp();
        if (!isCurrent(expectedGeneration) || holder == null) return;
        if (holder.driver.usesSessionCaptureQueue()) {
            notifyEventMonitor(expectedGeneration, EventMonitorState.CAPTURE_QUEUE);
            return;
        }
        if (holder.driver.supportsPolledEvents()) {
            // Any standard subscription left on this holder is closed, so polled events are the
            // only event source.
            holder.closeEventSubscription();
            polledEventsActive = true;
            notifyEventMonitor(expectedGeneration, EventMonitorState.ACTIVE);
            return;
        }
        startStandardEventProbe(expectedGeneration);
    }

    private void handleStandardEvent(
            long expectedGeneration,
            DriverHolder holder,
            PtpEvent event
    ) {
        // Events for a replaced driver, while paused, or after the subscription was closed are
        // ignored.
        if (!isCurrentDriver(expectedGeneration, holder) || !watching
                || event == null || !holder.hasEventSubscription()) {
            return;
        }
        // 0x4002: PTP event "ObjectAdded".
        if (event.code() == 0x4002
                && event.parameterCount() != 0
                && event.parameter(0) != 0) {
            // The first ObjectAdded after a fallback confirms events again and reports ACTIVE
            // once.
            boolean firstConfirmedEvent = !standardEventsConfirmed;
            standardEventsConfirmed = true;
            if (firstConfirmedEvent) {
                notifyEventMonitor(expectedGeneration, EventMonitorState.ACTIVE);
            }
            // The announced handle starts an attempt immediately, without waiting for the next
            // scan.
            acceptDiscoveredHandle(expectedGeneration, event.parameter(0));
            if (holder.driver.requiresEventCatchUp()) {
                // Drivers that announce objects before listing them get a short series of quick
                // scans instead of a normal poll.
                beginEventCatchUp(expectedGeneration);
                return;
            }
            // Rescheduling pushes the next health scan a full interval past this event.
            schedulePoll(expectedGeneration, nextPollDelay());
        }
    }

    private void handleStandardEventFailure(long expectedGeneration, DriverHolder holder) {
        // A failure from a driver that is no longer current is ignored.
        if (!isCurrentDriver(expectedGeneration, holder)) return;
        fallBackFromStandardEvents(expectedGeneration, holder);
        // After falling back, the first scan runs at the fallback interval instead of waiting for
        // a health scan.
        schedulePoll(expectedGeneration, FALLBACK_SCAN_INTERVAL_MS);
    }

    private void fallBackFromStandardEvents(long expectedGeneration, DriverHolder holder) {
        // Clearing the flag returns nextPollDelay to FALLBACK_SCAN_INTERVAL_MS, and closing the
        // subscription makes handleStandardEvent ignore later events.
        standardEventsConfirmed = false;
        resetEventCatchUp();
        holder.closeEventSubscription();
        notifyEventMonitor(expectedGeneration, EventMonitorState.FALLBACK);
    }

    private void beginEventCatchUp(long expectedGeneration) {
        // Restarts even a catch-up already running, so each new event starts again from the 250 ms
        // delay.
        eventCatchUpNextDelayIndex = 0;
        eventCatchUpScanCount = 0;
        eventCatchUpQuietScanCount = 0;
        scheduleNextEventCatchUp(expectedGeneration);
    }

    private void continueEventCatchUp(long expectedGeneration, int newHandles) {
        eventCatchUpScanCount++;
        // Example: new-handle counts 1, 0, 0 give quiet counts 0, 1, 2.
        eventCatchUpQuietScanCount = newHandles == 0 ? eventCatchUpQuietScanCount + 1 : 0;
        boolean caughtUp = eventCatchUpScanCount >= EVENT_CATCH_UP_MINIMUM_SCANS
                && eventCatchUpQuietScanCount >= EVENT_CATCH_UP_QUIET_SCANS;
        // A catch-up also ends when the delay table is used up, whatever the quiet count.
        if (caughtUp || eventCatchUpNextDelayIndex >= EVENT_CATCH_UP_DELAYS_MS.length) {
            resetEventCatchUp();
            schedulePoll(expectedGeneration, nextPollDelay());
            return;
        }
        scheduleNextEventCatchUp(expectedGeneration);
    }

    private void scheduleNextEventCatchUp(long expectedGeneration) {
        // A catch-up is abandoned if the session is paused, leaves LISTENING or changes
        // generation.
        if (!isCurrent(expectedGeneration) || !watching || state != State.LISTENING
                || eventCatchUpNextDelayIndex < 0
                || eventCatchUpNextDelayIndex >= EVENT_CATCH_UP_DELAYS_MS.length) {
            resetEventCatchUp();
            return;
        }
        // The index advances as the poll is scheduled, so continueEventCatchUp sees how many
        // delays are already used.
        schedulePoll(expectedGeneration, EVENT_CATCH_UP_DELAYS_MS[eventCatchUpNextDelayIndex++]);
    }

    private void resetEventCatchUp() {
        eventCatchUpNextDelayIndex = -1;
        eventCatchUpScanCount = 0;
        eventCatchUpQuietScanCount = 0;
    }

    private boolean isCurrentDriver(long expectedGeneration, DriverHolder holder) {
        return isCurrent(expectedGeneration) && currentDriver == holder;
    }

    /**
     * True if any listed handle is neither completed nor pending, that is, was never announced by
     * an event.
     */
    private boolean containsUnannouncedHandle(Set<Integer> currentHandles) {
        for (int objectHandle : currentHandles) {
            if (!completedHandles.contains(objectHandle) && !pendingHandles.contains(objectHandle)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Capture-queue drivers use the profile's poll interval; otherwise polled events poll every
     * second, confirmed standard events scan every minute, and anything else scans at the fallback
     * interval.
     */
    private long nextPollDelay() {
        DriverHolder holder = currentDriver;
        if (holder != null && holder.driver.usesSessionCaptureQueue()) {
            return timingProfile.pollMillis();
        }
        if (polledEventsActive) return POLLED_EVENT_INTERVAL_MS;
        return standardEventsConfirmed ? HEALTH_SCAN_INTERVAL_MS : FALLBACK_SCAN_INTERVAL_MS;
    }

    private void enterError(long expectedGeneration, Throwable error) {
        // ERROR is published first; if the generation already moved, nothing is cancelled or
        // closed.
        if (!publishIfCurrent(expectedGeneration, State.ERROR, error)) return;
        cancelAllScheduled();
        // No reconnect follows; only an explicit connect opens a new session.
        closeCurrentDriver();
    }

    private void completeObject(int objectHandle) {
        pendingHandles.remove(objectHandle);
        objectAttempts.remove(objectHandle);
        completedHandles.add(objectHandle);
        // Saving after each completion keeps the checkpoint current if the process stops before a
        // disconnect.
        saveBaselineCheckpoint();
    }

    private void abandonTransientObject(int objectHandle) {
        // The handle is not marked completed, so it stays retryable if it is discovered again.
        pendingHandles.remove(objectHandle);
        objectAttempts.remove(objectHandle);
    }

    private List<ObjectSignature> snapshotPendingSignatures() {
        // Handle values are session-scoped PTP identifiers, not durable photo identities.
        // Store only object metadata so a replacement session can locate the same file.
        Set<ObjectSignature> signatures = new LinkedHashSet<>();
        // Only attempts that finished at least one non-empty read have a signature; the
        // LinkedHashSet drops duplicates and keeps discovery order.
        for (ObjectAttempt attempt : objectAttempts.values()) {
            if (attempt.lastSignature != null) signatures.add(attempt.lastSignature);
        }
        return new ArrayList<>(signatures);
    }

    /**
     * Used on reconnect and for capture-queue sessions: delayed unsupported notifications are
     * cancelled, then every listed handle becomes completed and all pending work is dropped; the
     * checkpoint is not saved here.
     */
    private void resetSessionHandleBaseline(List<Integer> rawHandles) {
        for (PendingUnsupported pending : pendingUnsupported.values()) {
            // Cancelled before the map is cleared, so no notification from the old session reaches
            // the listener.
            if (pending.notification != null) pending.notification.cancel();
        }
        Set<Integer> currentHandles = normalizedHandles(rawHandles);
        lastHandleScanAtMillis = clock.millis();
        completedHandles.clear();
        // Every handle visible in the new session becomes part of the baseline.
        completedHandles.addAll(currentHandles);
        pendingHandles.clear();
        objectAttempts.clear();
        pendingUnsupported.clear();
        recentJpegs.clear();
        visibleHandles.clear();
        visibleHandles.addAll(currentHandles);
    }

    /**
     * Searches the new listing from the highest handle down for objects that were pending before
     * the reconnect; a match becomes pending again with its signature preset, so one matching
     * metadata read is enough to import it.
     */
    private void recoverPendingAfterReconnect(
                long expectedGeneration,
                List<Integer> rawHandles,
                List<ObjectSignature> signatures
    ) {
        if (signatures == null || signatures.isEmpty()) return;
        Set<ObjectSignature> remaining = new LinkedHashSet<>(signatures);
        List<Integer> sortedHandles = new ArrayList<>(normalizedHandles(rawHandles));
        // Sorted descending by unsigned value.
        sortedHandles.sort((left, right) -> Integer.compareUnsigned(right, left));
        int inspected = 0;
        for (int objectHandle : sortedHandles) {
            // The counter advances for every inspected handle, including reads that fail or return
            // null; example: 100 handles and two signatures stop after 64 reads or once both are
            // found.
            if (remaining.isEmpty() || inspected++ >= RECONNECT_RECOVERY_METADATA_READ_LIMIT) return;
            try {
                CameraObjectMetadata metadata = currentDriver.driver.readObjectInfo(objectHandle);
                if (metadata == null) continue;
                ObjectSignature signature = new ObjectSignature(metadata);
                if (!remaining.remove(signature)) continue;
                // The new baseline marked this handle completed; make it pending again.
                completedHandles.remove(objectHandle);
                // A handle added without starting a read at once; the scheduled retry does the
                // first read.
                pendingHandles.add(objectHandle);
                ObjectAttempt recovered = new ObjectAttempt(objectHandle, clock.millis(), timingProfile);
                recovered.lastSignature = signature;
                objectAttempts.put(objectHandle, recovered);
                scheduleObjectRetry(expectedGeneration, recovered, timingProfile.objectRetryMillis());
            } catch (IOException ignored) {
                // Continue searching other current handles.
            }
        }
    }

    /**
     * Example: visible {4, 5, 6} and current {5, 6, 7}: handle 4 is forgotten, visible becomes {5,
     * 6, 7}, and the caller then accepts 7.
     */
    private void reconcileVisibleHandles(Set<Integer> currentHandles) {
        Set<Integer> vanishedHandles = new HashSet<>(visibleHandles);
        vanishedHandles.removeAll(currentHandles);
        for (int objectHandle : vanishedHandles) {
            // A numeric handle can be reused for an unrelated later file, so forget the vanished one.
            completedHandles.remove(objectHandle);
            // Removing the attempt also makes any retry still scheduled for that handle do
            // nothing.
            abandonTransientObject(objectHandle);
            PendingUnsupported pending = pendingUnsupported.remove(objectHandle);
            if (pending != null && pending.notification != null) pending.notification.cancel();
        }
        visibleHandles.clear();
        visibleHandles.addAll(currentHandles);
    }

    /**
     * Drops null entries and duplicates while keeping first-seen order; a null list yields an
     * empty set.
     */
    private static Set<Integer> normalizedHandles(List<Integer> rawHandles) {
        Set<Integer> handles = new LinkedHashSet<>();
        if (rawHandles != null) {
            for (Integer handle : rawHandles) {
                if (handle != null) handles.add(handle);
            }
        }
        return handles;
    }

    /**
     * Skips the notification if a paired JPEG was seen within the window; otherwise waits one
     * window and notifies unless observeJpeg removes the entry first.
     */
    private void deferUnsupportedPhoto(long expectedGeneration, CameraObjectMetadata metadata) {
        pruneRecentJpegs();
        for (ObservedJpeg candidate : recentJpegs) {
            if (isPair(metadata, candidate.metadata)) return;
        }
        PendingUnsupported pending = new PendingUnsupported(metadata);
        // A later unsupported file with the same handle replaces this entry, and the identity
        // check below then stops the older notification.
        pendingUnsupported.put(metadata.handle(), pending);
        pending.notification = schedule(
                expectedGeneration,
                timingProfile.objectStabilityWindowMillis(),
                () -> {
                    // Returns if the entry was removed by a paired JPEG, a vanished handle or a
                    // session reset, or replaced by a newer entry.
                    if (pendingUnsupported.get(metadata.handle()) != pending) return;
                    pendingUnsupported.remove(metadata.handle());
                    notifyUnsupportedPhoto(expectedGeneration, metadata);
                }
        );
    }

    /**
     * Records an imported JPEG and cancels any delayed unsupported notification it pairs with.
     */
    private void observeJpeg(CameraObjectMetadata jpeg) {
        pruneRecentJpegs();
        recentJpegs.add(new ObservedJpeg(jpeg, clock.millis()));
        // Iterates over a copy because matching entries are removed from the map inside the loop.
        for (PendingUnsupported pending : new ArrayList<>(pendingUnsupported.values())) {
            if (!isPair(pending.metadata, jpeg)) continue;
            pendingUnsupported.remove(pending.metadata.handle());
            if (pending.notification != null) pending.notification.cancel();
        }
    }

    private void pruneRecentJpegs() {
        // Example: a window of 5,000 ms at 20,000 ms removes entries observed before 15,000 ms.
        long minimumObservedAt = clock.millis() - timingProfile.objectStabilityWindowMillis();
        recentJpegs.removeIf(candidate -> candidate.observedAtMillis < minimumObservedAt);
    }

    /**
     * Pairs files with the same case-insensitive stem on the same storage, with equal parent
     * objects when both are known, and dates within one stability window or unknown. Example:
     * "photo.raw" and "Photo.JPG" pair when taken 2,000 ms apart and the window is 5,000 ms.
     */
    private boolean isPair(CameraObjectMetadata first, CameraObjectMetadata second) {
        if (!normalizedStem(first.fileName()).equals(normalizedStem(second.fileName()))) return false;
        if (first.storageId() != second.storageId()) return false;
        // A parent of 0 counts as unknown, so it matches any parent.
        if (first.parentObject() != 0
                && second.parentObject() != 0
                && first.parentObject() != second.parentObject()) {
            return false;
        }
        long firstDate = first.dateModifiedMillis();
        long secondDate = second.dateModifiedMillis();
        // A zero date counts as unknown and does not block a pair.
        return firstDate == 0L
                || secondDate == 0L
                || Math.abs(firstDate - secondDate) <= timingProfile.objectStabilityWindowMillis();
    }

    private static String normalizedStem(String fileName) {
        // A null name becomes empty; trimming and upper-casing make " photo.jpg" and "PHOTO.raw"
        // share the stem "PHOTO".
        String value = fileName == null ? "" : fileName.trim().toUpperCase(Locale.ROOT);
        int extensionStart = value.lastIndexOf('.');
        // No dot, or a name whose only dot is the first character such as ".hidden", keeps the
        // whole value.
        if (extensionStart <= 0) return value;
        return value.substring(0, extensionStart);
    }

    private long nextBusyDelay() {
        // The profile decides the delay per step; the index keeps growing until a success resets
        // busyBackoffIndex.
        return timingProfile.busyBackoffMillis(busyBackoffIndex++);
    }

    private void scheduleObjectRetry(long expectedGeneration, ObjectAttempt attempt, long delayMs) {
        // The retry runs through schedule, so it respects the generation but not the watching
        // flag.
        schedule(expectedGeneration, delayMs, () -> readObjectInfoUntilStable(expectedGeneration, attempt));
    }

    private void schedulePoll(long expectedGeneration, long delayMs) {
        // No poll is scheduled while paused, outside LISTENING or for a stale generation.
        if (!isCurrent(expectedGeneration) || !watching || state != State.LISTENING) return;
        Cancellable previous;
        synchronized (scheduleMonitor) {
            previous = pollTask;
            pollTask = null;
        }
        // The previous poll is cancelled outside the lock, before the new one is scheduled.
        if (previous != null) previous.cancel();
        Cancellable cancellable = schedule(expectedGeneration, delayMs, () -> pollOnce(expectedGeneration));
        boolean installed;
        // Conditions are checked again under the lock, because the generation, state or watching
        // flag can change while the task is being scheduled.
        synchronized (lifecycleMonitor) {
            installed = !closed.get() && generation.get() == expectedGeneration
                    && watching && state == State.LISTENING;
            if (installed) {
                synchronized (scheduleMonitor) {
                    pollTask = cancellable;
                }
            }
        }
        if (!installed) {
            // A poll scheduled for a session that changed meanwhile is cancelled instead of
            // installed.
            cancellable.cancel();
        }
    }

    /**
     * Tracks the task only if the generation is current, then hands it to the scheduler; when it
     * fires it claims the TrackedCancellable, checks the generation on the timer thread, submits
     * to the camera thread and checks once more before running.
     */
    private Cancellable schedule(long expectedGeneration, long delayMs, Runnable work) {
        TrackedCancellable cancellable = new TrackedCancellable();
        boolean scheduled;
        synchronized (lifecycleMonitor) {
            scheduled = !closed.get() && generation.get() == expectedGeneration;
            if (scheduled) {
                synchronized (scheduleMonitor) {
                    scheduledTasks.add(cancellable);
                }
            }
        }
        // A stale request returns an already-cancelled handle, so callers never receive null.
        if (!scheduled) {
            cancellable.cancel();
            return cancellable;
        }
        try {
            Cancellable delegate = Objects.requireNonNull(
                    scheduler.schedule(
                            () -> cancellable.execute(() -> {
                                // Validate the generation before queuing, then again on the
                                // camera thread before doing any work.
                                if (!isCurrent(expectedGeneration)) return;
                                // Work always runs on the camera thread, never on the scheduler
                                // thread.
                                submit(() -> {
                                    if (isCurrent(expectedGeneration)) {
                                        work.run();
                                    }
                                });
                            }),
                            delayMs
                    ),
                    "Scheduler returned null"
            );
            // If a cancel arrived before the scheduler returned, attach cancels the delegate now.
            cancellable.attach(delegate);
        } catch (RuntimeException failure) {
            cancellable.cancel();
            if (isCurrent(expectedGeneration)) {
                // A scheduler failure is turned into ERROR on the camera thread, as long as the
                // generation is still current.
                submit(() -> enterError(expectedGeneration, failure));
            }
            return cancellable;
        }
        return cancellable;
    }

    private void cancelPoll() {
        Cancellable cancellable;
        synchronized (scheduleMonitor) {
            // The slot is cleared under the lock and the task cancelled outside it; cancelling
            // also removes it from scheduledTasks.
            cancellable = pollTask;
            pollTask = null;
        }
        if (cancellable != null) cancellable.cancel();
    }

    private void cancelAllScheduled() {
        List<Cancellable> scheduledSnapshot;
        synchronized (scheduleMonitor) {
            // The snapshot is taken and the set cleared under the lock; the cancels then run
            // outside it, and each removeTracked finds its task already gone.
            scheduledSnapshot = new ArrayList<>(scheduledTasks);
            scheduledTasks.clear();
            // The poll task is among the snapshot, so clearing the slot loses nothing.
            pollTask = null;
        }
        for (Cancellable cancellable : scheduledSnapshot) {
            cancellable.cancel();
        }
    }

    private void removeTracked(TrackedCancellable cancellable) {
        synchronized (scheduleMonitor) {
            scheduledTasks.remove(cancellable);
            // A poll that runs or is cancelled frees the slot, so schedulePoll does not cancel a
            // finished task.
            if (pollTask == cancellable) {
                pollTask = null;
            }
        }
    }

    /**
     * Returns false once closed; a terminal call sets closed in the same lock as the generation
     * increment, so no later work passes isCurrent. The driver closes on a new thread, so the
     * caller does not wait for the USB close.
     */
    private boolean disconnectInternal(boolean terminal) {
        // Persist in-memory progress before advancing the lifecycle generation so the durable
        // checkpoint is captured by the same orderly disconnect or terminal close.
        saveBaselineCheckpoint();
        final Publication publication;
        final DriverHolder holderToClose;
        boolean finishClose;
        synchronized (lifecycleMonitor) {
            // A second close or any disconnect after close does nothing.
            if (closed.get()) return false;
            if (terminal) {
                closed.set(true);
            }
            finishClose = false;
            // Advancing the generation also abandons any deferred connect request.
            generation.incrementAndGet();
            deferredConnectGeneration = null;
            // DISCONNECTED is published even if a driver close is still running.
            publication = setStateLocked(State.DISCONNECTED, null);
            holderToClose = currentDriver;
            currentDriver = null;
            standardEventsConfirmed = false;
            polledEventsActive = false;
            resetEventCatchUp();
            if (holderToClose != null) {
                // Recording the holder makes a later connect wait until this close finishes.
                pendingAsyncClose = holderToClose;
            }
            // Close completes here only when nothing is outstanding; otherwise
            // onDriverCloseFinished or finishOwnershipOperation completes it.
            finishClose = terminal && canCompleteCloseLocked();
        }
        cancelAllScheduled();
        deliver(publication);
        if (holderToClose != null) {
            holderToClose.closeAsync();
        }
        if (finishClose) {
            closeCompletion.complete(null);
        }
        return true;
    }

    private void saveBaselineCheckpoint() {
        synchronized (completedHandles) {
            // save receives its own copy, so later changes to completedHandles do not alter what
            // was handed over.
            baselineCheckpoint.save(new LinkedHashSet<>(completedHandles));
        }
    }

    /**
     * Returns true when the connect should stop: either it is stale or it was parked behind a
     * close still in progress; a later parked connect replaces an earlier one.
     */
    private boolean deferConnectUntilClose(long expectedGeneration) {
        synchronized (lifecycleMonitor) {
            if (closed.get() || generation.get() != expectedGeneration) {
                return true;
            }
            if (pendingAsyncClose == null) {
                return false;
            }
            deferredConnectGeneration = expectedGeneration;
            return true;
        }
    }

    private void onDriverCloseFinished(DriverHolder holder) {
        Long deferred = null;
        boolean finishClose;
        synchronized (lifecycleMonitor) {
            // Balances the increment made in registerClose.
            ownershipOperations--;
            // A connect deferred behind this close runs only if it is still the latest request.
            if (pendingAsyncClose == holder) {
                pendingAsyncClose = null;
                deferred = deferredConnectGeneration;
                deferredConnectGeneration = null;
                // Example: a disconnect is followed at once by connect with generation 7; the
                // connect parks, this close finishes, the generation is still 7, so the connect is
                // resubmitted; if another disconnect made it 8, the connect is dropped.
                if (closed.get() || deferred == null || generation.get() != deferred) {
                    deferred = null;
                }
            }
            // Evaluated after the holder is cleared, so a terminal close can complete here.
            finishClose = canCompleteCloseLocked();
        }
        if (finishClose) {
            closeCompletion.complete(null);
        }
        if (deferred != null) {
            long expectedGeneration = deferred;
            submit(() -> beginExplicitConnect(expectedGeneration));
        }
    }

    private void closeIfObsolete(long expectedGeneration) {
        // A connect queued after the permission wait advanced the generation, and it closes the
        // driver itself.
        if (!isCurrent(expectedGeneration)) return;
        closeCurrentDriver();
    }

    /**
     * Closes synchronously on the calling thread, used on the camera thread; pendingAsyncClose is
     * set first so parked connects and close completion wait for it.
     */
    private void closeCurrentDriver() {
        DriverHolder holder;
        synchronized (lifecycleMonitor) {
            holder = currentDriver;
            currentDriver = null;
            if (holder != null) {
                pendingAsyncClose = holder;
            }
        }
        if (holder != null) {
            holder.closeOnce();
        }
    }

    private void finishOwnershipOperation() {
        boolean finishClose;
        synchronized (lifecycleMonitor) {
            ownershipOperations--;
            finishClose = canCompleteCloseLocked();
        }
        if (finishClose) {
            closeCompletion.complete(null);
        }
    }

    private boolean canCompleteCloseLocked() {
        // All four conditions must hold: closed, no installed driver, no close pending and no
        // driver open or close in progress.
        return closed.get()
                && currentDriver == null
                && pendingAsyncClose == null
                && ownershipOperations == 0;
    }

    private boolean isCurrent(long expectedGeneration) {
        // Read under the lock so the result agrees with the generation and closed writes made
        // together in disconnectInternal.
        synchronized (lifecycleMonitor) {
            return !closed.get() && generation.get() == expectedGeneration;
        }
    }

    /**
     * The action runs while holding lifecycleMonitor, so a disconnect or close cannot advance the
     * generation in the middle of it; for a stale generation the action is skipped and null is
     * returned.
     */
    private CameraPhotoPipeline.ImportGate importGate(long expectedGeneration) {
        return new CameraPhotoPipeline.ImportGate() {
            @Override
            public <T> T runIfActive(CameraPhotoPipeline.Action<T> action) throws IOException {
                synchronized (lifecycleMonitor) {
                    if (closed.get() || generation.get() != expectedGeneration) {
                        return null;
                    }
                    return action.run();
                }
            }
        };
    }

    private boolean publishIfCurrent(long expectedGeneration, State newState, Throwable error) {
        final Publication publication;
        synchronized (lifecycleMonitor) {
            // A stale generation publishes nothing, and callers stop their current step on false.
            if (closed.get() || generation.get() != expectedGeneration) {
                return false;
            }
            publication = setStateLocked(newState, error);
        }
        deliver(publication);
        return true;
    }

    /**
     * Callers hold lifecycleMonitor; the returned Publication is delivered after the lock is
     * released.
     */
    private Publication setStateLocked(State newState, Throwable error) {
        state = newState;
        stateSequence++;
        return new Publication(stateSequence, newState, error);
    }

    private void deliver(Publication publication) {
        // listenerMonitor keeps callbacks in order; a publication overtaken by a newer state
        // change is skipped, so the listener never sees the state step back. Example: sequences 5
        // and 6 race and 6 is delivered first; 5 then finds stateSequence 6 and is skipped.
        synchronized (listenerMonitor) {
            // Skip publications that a newer state change has already superseded.
            synchronized (lifecycleMonitor) {
                if (publication.sequence != stateSequence) {
                    return;
                }
            }
            try {
                listener.onStateChanged(publication.state, publication.error);
            } catch (RuntimeException | Error ignored) {
                // Listener failure must not corrupt the camera state machine.
            }
        }
    }

    private void notifyUnsupportedPhoto(long expectedGeneration, CameraObjectMetadata metadata) {
        synchronized (listenerMonitor) {
            // The generation is checked inside listenerMonitor, so a notification from a finished
            // session is not delivered after a newer state.
            if (!isCurrent(expectedGeneration)) return;
            try {
                listener.onUnsupportedPhoto(metadata);
            } catch (RuntimeException | Error ignored) {
                // Listener failure must not affect the live pairing state machine.
            }
        }
    }

    private void notifyEventMonitor(
            long expectedGeneration,
            EventMonitorState eventMonitorState
    ) {
        synchronized (listenerMonitor) {
            // Same check as notifyUnsupportedPhoto: reports from an old generation are dropped.
            if (!isCurrent(expectedGeneration)) return;
            try {
                listener.onEventMonitorChanged(eventMonitorState);
            } catch (RuntimeException | Error ignored) {
                // Event-monitor reporting is advisory and must not affect camera progress.
            }
        }
    }

    private void submit(Runnable command) {
        try {
            // All camera work goes through this single executor; work submitted after shutdown is
            // dropped.
            cameraExecutor.execute(command);
        } catch (RejectedExecutionException ignored) {
            // The executor has been shut down; drop the work.
        }
    }

    private void runSynchronously(ThrowingRunnable command) throws Exception {
        // Runs on the camera executor like production work, so test calls are ordered with queued
        // tasks.
        Future<?> future = cameraExecutor.submit(() -> {
            command.run();
            return null;
        });
        try {
            // A TimeoutException after ten seconds is thrown as is; a task failure is unwrapped to
            // its original exception or error.
            future.get(10, TimeUnit.SECONDS);
        } catch (ExecutionException error) {
            Throwable cause = error.getCause();
            if (cause instanceof Exception exception) throw exception;
            if (cause instanceof Error errorCause) throw errorCause;
            throw error;
        }
    }

    private interface ThrowingRunnable {
        void run() throws Exception;
    }

    /**
     * Snapshot of one state change; its sequence lets deliver tell whether a newer change has
     * replaced it.
     */
    private static final class Publication {
        private final long sequence;
        private final State state;
        private final Throwable error;

        private Publication(long sequence, State state, Throwable error) {
            this.sequence = sequence;
            this.state = state;
            this.error = error;
        }
    }

    /**
     * Pairs a driver with the generation that opened it; the closed flag lets exactly one of
     * closeOnce or closeAsync perform the close and its ownership bookkeeping.
     */
    private final class DriverHolder {
        private final PtpCameraDriver driver;
        private final long generation;
        private final AtomicBoolean closed = new AtomicBoolean();
        private PtpEventSource.Subscription eventSubscription;

        private DriverHolder(PtpCameraDriver driver, long generation) {
            this.driver = driver;
            this.generation = generation;
        }

        private void closeOnce() {
            // Closes on the calling thread; a second call returns without work.
            if (!registerClose()) return;
            closeDriver();
        }

        private void closeAsync() {
            if (!registerClose()) return;
            // The thread name carries the generation, which tells overlapping closes apart.
            Thread closeThread = new Thread(this::closeDriver, "ptp-driver-close-" + generation);
            closeThread.setDaemon(true);
            closeThread.start();
        }

        /**
         * The ownership count rises in the same lock as the flag change, so close completion waits
         * for this close.
         */
        private boolean registerClose() {
            synchronized (lifecycleMonitor) {
                if (!closed.compareAndSet(false, true)) {
                    return false;
                }
                ownershipOperations++;
                return true;
            }
        }

        /**
         * Synchronized on the holder; refuses a subscription once the holder is closed or already
         * subscribed.
         */
        private synchronized boolean installEventSubscription(PtpEventSource.Subscription subscription) {
            if (closed.get() || eventSubscription != null) {
                return false;
            }
            eventSubscription = Objects.requireNonNull(subscription, "subscription");
            return true;
        }

        private synchronized boolean hasEventSubscription() {
            // False once the holder is closed, which makes handleStandardEvent ignore events still
            // in flight.
            return !closed.get() && eventSubscription != null;
        }

        private void closeEventSubscription() {
            PtpEventSource.Subscription subscription;
            // The field is cleared under the holder's lock, and the subscription closed outside
            // it.
            synchronized (this) {
                subscription = eventSubscription;
                eventSubscription = null;
            }
            if (subscription != null) {
                subscription.close();
            }
        }

        private void closeDriver() {
            try {
                // The subscription closes before the driver, so no event is handed on for a driver
                // being closed.
                closeEventSubscription();
                driver.close();
            } catch (IOException ignored) {
                // A close failure is terminal for the session. The next connect creates fresh holders.
            } finally {
                // Runs even if close throws, so ownershipOperations and pendingAsyncClose are
                // always released.
                onDriverCloseFinished(this);
            }
        }
    }

    private static final class ExecutorScheduler implements Scheduler {
        private final ScheduledExecutorService executor;

        private ExecutorScheduler(ScheduledExecutorService executor) {
            this.executor = executor;
        }

        @Override
        public Cancellable schedule(Runnable task, long delayMs) {
            Future<?> future = executor.schedule(task, delayMs, TimeUnit.MILLISECONDS);
            // cancel(false) prevents a task that has not started but does not interrupt one
            // already running.
            return () -> future.cancel(false);
        }

        @Override
        public void close() {
            // shutdownNow discards timers that have not fired yet.
            executor.shutdownNow();
        }
    }

    private static final class PendingUnsupported {
        private final CameraObjectMetadata metadata;
        /**
         * Assigned after the entry is in the map and the task is scheduled, so readers check it
         * for null.
         */
        private Cancellable notification;

        private PendingUnsupported(CameraObjectMetadata metadata) {
            this.metadata = metadata;
        }
    }

    private static final class ObservedJpeg {
        private final CameraObjectMetadata metadata;
        private final long observedAtMillis;

        private ObservedJpeg(CameraObjectMetadata metadata, long observedAtMillis) {
            this.metadata = metadata;
            this.observedAtMillis = observedAtMillis;
        }
    }

    /**
     * The finished flag lets exactly one of execute and cancel win; a task cancelled first never
     * runs, and one that already ran is not counted as cancelled.
     */
    private final class TrackedCancellable implements Cancellable {
        private final AtomicBoolean finished = new AtomicBoolean();
        private Cancellable delegate;

        private void attach(Cancellable delegate) {
            boolean canceledAlready;
            synchronized (this) {
                this.delegate = delegate;
                canceledAlready = finished.get();
            }
            if (canceledAlready) {
                // Handles a cancel that arrived before the scheduler returned its delegate.
                delegate.cancel();
            }
        }

        private void execute(Runnable action) {
            if (!finished.compareAndSet(false, true)) {
                return;
            }
            // Removed from tracking before the action runs, so a long action does not hold a slot
            // in scheduledTasks.
            removeTracked(this);
            action.run();
        }

        @Override
        public void cancel() {
            // The delegate is still cancelled even when this handle had already finished.
            if (finished.compareAndSet(false, true)) {
                removeTracked(this);
            }
            Cancellable cancellable;
            synchronized (this) {
                cancellable = delegate;
            }
            if (cancellable != null) {
                cancellable.cancel();
            }
        }
    }

    /**
     * Per-object state for one handle: start time, last signature and its own busy backoff step.
     */
    private static final class ObjectAttempt {
        private final int handle;
        private final long startedAtMillis;
        private final CameraCompatibilityPolicy.TimingProfile timingProfile;
        private ObjectSignature lastSignature;
        private int busyIndex;

        private ObjectAttempt(
                int handle,
                long startedAtMillis,
                CameraCompatibilityPolicy.TimingProfile timingProfile
        ) {
            this.handle = handle;
            this.startedAtMillis = startedAtMillis;
            this.timingProfile = timingProfile;
        }

        private long nextBusyDelay() {
            // Advances only this object's backoff; the session counter is not affected.
            return timingProfile.busyBackoffMillis(busyIndex++);
        }
    }

    /**
     * Metadata identity without the handle, so the same file can be matched after a reconnect
     * assigns new handles; equality needs format, size, modification time and file name all equal.
     */
    private static final class ObjectSignature {
        private final int format;
        private final long size;
        private final long modifiedMillis;
        private final String fileName;

        private ObjectSignature(CameraObjectMetadata metadata) {
            fileName = metadata.fileName();
            format = metadata.objectFormat();
            size = metadata.objectSize();
            modifiedMillis = metadata.dateModifiedMillis();
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof ObjectSignature that)) return false;
            return format == that.format
                    && size == that.size
                    && modifiedMillis == that.modifiedMillis
                    && fileName.equals(that.fileName);
        }

        @Override
        public int hashCode() {
            // Built from the same four fields as equals, as the signature sets in
            // snapshotPendingSignatures and recoverPendingAfterReconnect need.
            return Objects.hash(fileName, format, size, modifiedMillis);
        }
    }
}
