/*
 * Imports photos from a USB camera using one scheduled executor. It opens the device through the
 * platform MTP API, retrying per vendor, and falls back to a raw PTP session; CardSource hides
 * which of the two is in use. Once the storage check passes, every image already on the card
 * becomes the tracker baseline. A self-rescheduling poll then scans all storages and imports,
 * oldest first, each image the tracker has not observed. When the model supports object events, a
 * daemon thread blocks on MTP events and hands each added handle back to the executor, which may
 * start a chain of delayed burst rescans.
 */
package com.prilenix.phototransfer;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.mtp.MtpDevice;
import android.mtp.MtpEvent;
import android.mtp.MtpObjectInfo;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;

import com.prilenix.phototransfer.camera.CameraStatusFormatter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Reads photos from a camera without a direct PTP driver: over android.mtp.MtpDevice, or over a
 * raw PTP session when MTP will not open. It keeps a baseline of the card, imports new images
 * oldest first, and follows Fujifilm's ObjectAdded events. All work runs on the camera executor.
 */
final class ExperimentalCameraReader {
    /**
     * Window passed to shouldLogStorageFailure; it throttles only the log line in
     * reportMissingStorage, not the status callback.
     */
    private static final long STORAGE_FAILURE_LOG_THROTTLE_MS = 60_000L;

    /**
     * Every call into the host in this class comes from a task on the executor, so an
     * implementation that touches views must post to the main thread itself.
     */
    interface Host {
        void onStatus(UsbDevice device, String text, boolean connected);

        void onPhoto(File photo, boolean upload);

        void log(String line);

        boolean autoUpload();

        boolean transferActive();

        boolean inForeground();
    }

    /** One open card, read over MTP or over raw PTP. */
    private interface CardSource {
        /**
         * Storage ids of the card; scan checks them with hasReadableStorage before listing any
         * handle.
         */
        int[] storageIds() throws IOException;

        /**
         * Handles worth inspecting on one storage; they need not all be images, since
         * imageSnapshot filters them afterwards.
         */
        Collection<Integer> candidateHandles(int storageId) throws IOException;

        /** The object as a tracker snapshot, or null when it is not an image. */
        MtpObjectTracker.Snapshot imageSnapshot(int handle) throws IOException;

        /** The name as the camera spells it; snapshots keep it normalized for comparison. */
        String fileName(int handle) throws IOException;

        /**
         * Writes the object's bytes to target and throws on failure, after which importPhoto
         * deletes target and forgets the object.
         */
        void importTo(int handle, File target) throws IOException;

        void close();
    }

    private final UsbManager usbManager;
    private final File photosDirectory;
    private final ScheduledExecutorService executor;
    private final Host host;
    /**
     * Remembers seen objects: replaceBaseline marks the card at open, observe returns true for an
     * unseen snapshot, forget makes a failed import eligible again, and beginEvent/endEvent
     * bracket the handling of one event.
     */
    private final MtpObjectTracker tracker = new MtpObjectTracker();

    private UsbDevice device;
    /**
     * Null while closed or after an open failed; the poll, event and follow-up tasks each test it
     * before touching the card.
     */
    private CardSource source;
    /**
     * True only after openNow passed the storage check; readLatest does nothing while it is false.
     */
    private boolean connected;
    /**
     * Volatile because open and setWatching write it on the caller's thread while executor tasks
     * read it.
     */
    private volatile boolean watching = true;
    private long lastStorageFailureLogAt;
    /**
     * The single pending poll; schedulePoll cancels it before scheduling the next one.
     */
    private Future<?> pollTask;
    private Thread eventThread;
    /**
     * Together with eventThread, non-null only while an MTP event loop runs; closeNow cancels and
     * clears both.
     */
    private CancellationSignal eventCancel;

    ExperimentalCameraReader(UsbManager usbManager, File photosDirectory, ScheduledExecutorService executor,
            Host host) {
        this.usbManager = usbManager;
        this.photosDirectory = photosDirectory;
        this.executor = executor;
        this.host = host;
    }

    /**
     * watching is set at once on the calling thread while the open itself is queued; opened runs
     * in finally, so the caller learns the attempt ended even when opening threw or returned
     * early.
     */
    void open(UsbDevice usbDevice, boolean watch, Runnable opened) {
        watching = watch;
        executor.execute(() -> {
            try {
                openNow(usbDevice);
            } catch (IOException | RuntimeException error) {
                host.log("实验性读取失败：" + error.getMessage());
            } finally {
                opened.run();
            }
        });
    }

    /**
     * Queued like open, so it runs after any open requested earlier.
     */
    void close() {
        executor.execute(this::closeNow);
    }

    /**
     * Enabling queues an immediate poll instead of waiting for the next tick; that poll ends in
     * schedulePoll, which replaces the pending task. Disabling only clears the flag, so scheduled
     * polls keep running but skip importing.
     */
    void setWatching(boolean enabled) {
        watching = enabled;
        if (enabled) executor.execute(this::poll);
    }

    /** Imports the newest image on the card, even one that was seen before. */
    void readLatest() {
        executor.execute(() -> {
            if (!connected) return;
            try {
                MtpObjectTracker.Snapshot latest = null;
                // Picks the newest by modification time, breaking ties by the larger handle:
                // snapshots at time 1000 with handles 5 and 9 yield handle 9.
                for (MtpObjectTracker.Snapshot snapshot : scan()) {
                    if (latest == null || snapshot.modifiedAt > latest.modifiedAt
                            || (snapshot.modifiedAt == latest.modifiedAt && snapshot.handle > latest.handle)) {
                        latest = snapshot;
                    }
                }
                if (latest != null) {
                    // Observed first so the next poll does not import it again; importPhoto
                    // forgets it if the import fails.
                    tracker.observe(latest);
                    importPhoto(latest);
                }
            } catch (IOException | RuntimeException error) {
                host.log("读取最新照片失败：" + error.getMessage());
            }
        });
    }

    void resetTracker() {
        tracker.reset();
    }

    private void openNow(UsbDevice usbDevice) throws IOException {
        // Closing first means a reopen never leaves an earlier source, poll task or event thread
        // running.
        closeNow();
        device = usbDevice;
        int vendorId = usbDevice.getVendorId();
        int productId = usbDevice.getProductId();
        // MTP is tried first; PTP only after every MTP attempt has failed.
        MtpDevice mtp = openMtp(usbDevice);
        if (mtp != null) {
            source = new MtpSource(mtp);
        } else {
            try {
                PtpCameraSession session = PtpCameraSession.open(usbManager, usbDevice);
                host.log("MTP 未能打开，改用 PTP：" + session.describeConnection());
                source = new PtpSource(session);
            } catch (IOException error) {
                // When PTP fails too, the message is chosen from the interface summaries: an
                // HID-only mode gets its own text, anything else the generic MTP failure text.
                // source stays null and no poll is scheduled.
                List<UsbCameraDiagnostics.InterfaceSummary> interfaces = MainActivity.interfaceSummaries(usbDevice);
                String message = UsbCameraDiagnostics.isSonyHidOnlyMode(vendorId, usbDevice.getDeviceClass(), interfaces)
                        ? UsbCameraDiagnostics.sonyHidOnlyModeMessage(productId)
                        : UsbCameraDiagnostics.mtpOpenFailureMessage(vendorId, productId,
                                usbDevice.getDeviceClass(), interfaces);
                host.log(message + "（" + error.getMessage() + "）");
                host.onStatus(usbDevice, message, false);
                return;
            }
        }
        // For vendors that must show readable storage before counting as connected, the reader
        // reports and stops here, leaving the source open, connected false and no poll scheduled.
        if (!MtpStorageReadPolicy.hasReadableStorage(source.storageIds())
                && MtpStorageReadPolicy.requiresReadableStorageBeforeConnected(vendorId)) {
            reportMissingStorage();
            return;
        }
        // Set before the baseline scan so a storage failure reported during it marks the device as
        // connected.
        connected = true;
        host.onStatus(usbDevice, CameraStatusFormatter.experimentalMtp(vendorId, productId), true);
        // Images already on the card at connect are never imported by polling; readLatest can
        // still fetch the newest one.
        tracker.replaceBaseline(scan());
        // Object events need the MtpDevice, so the PTP fallback relies on polling alone.
        if (mtp != null && CameraConnectionPolicy.supportsMtpObjectEvents(vendorId, productId)) {
            startEvents(mtp);
        }
        // Scheduled after startEvents so pollIntervalMs sees whether an event thread exists.
        schedulePoll();
    }

    /**
     * Tries up to the vendor's attempt count and sleeps the vendor's delay between attempts, never
     * after the last; with three attempts it sleeps at most twice. A null connection from
     * openDevice counts as a failed attempt, and an interrupt restores the flag and gives up with
     * null.
     */
    private MtpDevice openMtp(UsbDevice usbDevice) {
        int attempts = UsbCameraDiagnostics.mtpOpenMaxAttempts(usbDevice.getVendorId());
        for (int attempt = 1; attempt <= attempts; attempt++) {
            UsbDeviceConnection connection = usbManager.openDevice(usbDevice);
            if (connection != null) {
                MtpDevice mtp = new MtpDevice(usbDevice);
                // MtpDevice closes the connection itself when it fails to open.
                if (mtp.open(connection)) return mtp;
            }
            if (attempt < attempts) {
                try {
                    Thread.sleep(UsbCameraDiagnostics.mtpOpenRetryDelayMs(usbDevice.getVendorId()));
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }
        return null;
    }

    private void closeNow() {
        // cancel(false) removes a pending poll but does not interrupt one already running.
        if (pollTask != null) pollTask.cancel(false);
        pollTask = null;
        // Cancelling the signal ends a blocked readEvent with OperationCanceledException, which
        // the event loop swallows.
        if (eventCancel != null) eventCancel.cancel();
        if (eventThread != null) eventThread.interrupt();
        eventCancel = null;
        eventThread = null;
        // Clearing source makes queued event and follow-up tasks return early and ends the poll
        // loop at its next run.
        if (source != null) source.close();
        source = null;
        connected = false;
        device = null;
    }

    /** Every image object on every storage, as tracker snapshots. */
    private List<MtpObjectTracker.Snapshot> scan() throws IOException {
        List<MtpObjectTracker.Snapshot> snapshots = new ArrayList<>();
        int[] storageIds = source.storageIds();
        if (!MtpStorageReadPolicy.hasReadableStorage(storageIds)) {
            reportMissingStorage();
            return snapshots;
        }
        for (int storageId : storageIds) {
            for (int handle : source.candidateHandles(storageId)) {
                MtpObjectTracker.Snapshot snapshot = source.imageSnapshot(handle);
                if (snapshot != null) snapshots.add(snapshot);
            }
        }
        return snapshots;
    }

    private void reportMissingStorage() {
        // Relies on device, which openNow sets before any source exists.
        String message = MtpStorageReadPolicy.storageFailureMessage(device.getVendorId());
        long now = System.currentTimeMillis();
        if (MtpStorageReadPolicy.shouldLogStorageFailure(now, lastStorageFailureLogAt,
                STORAGE_FAILURE_LOG_THROTTLE_MS)) {
            lastStorageFailureLogAt = now;
            host.log(message);
        }
        // Sends the current connected flag: false during openNow's pre-connect check, true during
        // later scans.
        host.onStatus(device, message, connected);
    }

    private void schedulePoll() {
        if (pollTask != null) pollTask.cancel(false);
        // One-shot schedule; the loop repeats because poll calls back here after every run. The
        // interval depends on the model and on whether an event thread is running.
        long interval = CameraConnectionPolicy.pollIntervalMs(device.getVendorId(), device.getProductId(),
                eventThread != null);
        pollTask = executor.schedule(this::poll, interval, TimeUnit.MILLISECONDS);
    }

    private void poll() {
        // Returning without rescheduling ends the poll loop once the reader is closed.
        if (source == null) return;
        try {
            // shouldPoll weighs the connection, a running transfer and foreground state; when it
            // declines, the loop still reschedules.
            if (watching && CameraConnectionPolicy.shouldPoll(connected, host.transferActive(), host.inForeground())) {
                importNew();
            }
        } catch (IOException | RuntimeException error) {
            // Errors are logged and the loop carries on, so a failed scan is retried at the next
            // interval.
            host.log("扫描相机失败：" + error.getMessage());
        }
        schedulePoll();
    }

    /** Imports, oldest first, every image the tracker has not seen; returns how many were new. */
    private int importNew() throws IOException {
        // Every snapshot is observed before any import, so all new images are gathered and sorted
        // together; the returned count feeds the burst follow-up's quiet-scan counter.
        List<MtpObjectTracker.Snapshot> fresh = new ArrayList<>();
        for (MtpObjectTracker.Snapshot snapshot : scan()) {
            if (tracker.observe(snapshot)) fresh.add(snapshot);
        }
        for (MtpObjectTracker.Snapshot snapshot : CameraBurstImportPolicy.oldestFirst(fresh, s -> s.modifiedAt)) {
            importPhoto(snapshot);
        }
        return fresh.size();
    }

    private void importPhoto(MtpObjectTracker.Snapshot snapshot) {
        File target = null;
        try {
            String name = source.fileName(snapshot.handle);
            // A missing or empty camera name falls back to the handle: handle 42 becomes
            // MTP_42.jpg.
            target = uniqueTarget(name == null || name.isEmpty() ? "MTP_" + snapshot.handle + ".jpg" : name);
            source.importTo(snapshot.handle, target);
            // The upload flag is read from the host at import time, so a changed setting affects
            // the next photo.
            host.onPhoto(target, host.autoUpload());
        } catch (IOException | RuntimeException error) {
            // Forgotten, so the next scan tries the object again.
            tracker.forget(snapshot);
            // Removes any partial file so the retry does not collide with it in uniqueTarget.
            if (target != null) target.delete();
            host.log("导入照片失败：" + error.getMessage());
        }
    }

    /**
     * Appends _1, _2 and so on before the last dot until the name is free: an existing
     * IMG_0001.JPG gives IMG_0001_1.JPG. A name with no dot, or only a leading dot, gets the
     * suffix at the end, so .hidden becomes .hidden_1.
     */
    private File uniqueTarget(String name) {
        photosDirectory.mkdirs();
        File target = new File(photosDirectory, name);
        int dot = name.lastIndexOf('.');
        for (int attempt = 1; target.exists(); attempt++) {
            target = new File(photosDirectory, dot > 0
                    ? name.substring(0, dot) + "_" + attempt + name.substring(dot)
                    : name + "_" + attempt);
        }
        return target;
    }

    /**
     * readEvent blocks, so the loop runs on its own daemon thread and only forwards OBJECT_ADDED
     * handles to the executor, keeping tracker and source access inside executor tasks; other
     * event codes are ignored.
     */
    private void startEvents(MtpDevice mtp) {
        CancellationSignal cancel = new CancellationSignal();
        // The loop checks its own captured signal, so a later reopen replacing eventCancel leaves
        // it unaffected.
        eventCancel = cancel;
        eventThread = new Thread(() -> {
            try {
                while (!cancel.isCanceled()) {
                    MtpEvent event = mtp.readEvent(cancel);
                    if (event.getEventCode() == MtpEvent.EVENT_OBJECT_ADDED) {
                        int handle = event.getObjectHandle();
                        executor.execute(() -> onObjectAdded(handle));
                    }
                }
            } catch (IOException | OperationCanceledException error) {
                // The device went away or the reader closed; polling carries on if it is open.
            }
        }, "prilenix-mtp-events");
        eventThread.setDaemon(true);
        eventThread.start();
    }

    private void onObjectAdded(int handle) {
        // Skips when closed, when watching is off, or when the tracker refuses the handle; a
        // refused handle never reaches endEvent.
        if (source == null || !watching || !tracker.beginEvent(handle)) return;
        try {
            MtpObjectTracker.Snapshot snapshot = source.imageSnapshot(handle);
            // observe keeps an object a poll already took from being imported twice.
            if (snapshot != null && tracker.observe(snapshot)) importPhoto(snapshot);
        } catch (IOException | RuntimeException error) {
            host.log("读取新照片失败：" + error.getMessage());
        } finally {
            // Paired with beginEvent even when reading or importing threw.
            tracker.endEvent(handle);
        }
        // The burst follow-up starts whenever the model's policy allows it, whether or not this
        // event imported anything.
        if (MtpBurstCollectionPolicy.isEnabledFor(device.getVendorId(), device.getProductId())) {
            followUp(System.currentTimeMillis(), 0, 0, source);
        }
    }

    /** Burst follow-up: scans after each delay of the policy until it says to stop. */
    private void followUp(long startedAt, int index, int quietScans, CardSource burstSource) {
        // Each delay counts from the previous scan, while startedAt stays fixed for the
        // elapsed-time test. The chain ends when the delays run out, when shouldStop says so, or
        // when the reader closed or reopened, seen as source no longer being burstSource.
        long[] delays = MtpBurstCollectionPolicy.followUpScanDelaysMs();
        if (index >= delays.length) return;
        executor.schedule(() -> {
            if (source != burstSource) return;
            int quiet = quietScans;
            try {
                // quiet counts consecutive scans with nothing new: scan results 2, 0, 0 give 0, 1,
                // 2. A failed scan keeps the previous count.
                quiet = importNew() == 0 ? quietScans + 1 : 0;
            } catch (IOException | RuntimeException error) {
                host.log("连拍补扫失败：" + error.getMessage());
            }
            if (!MtpBurstCollectionPolicy.shouldStop(System.currentTimeMillis() - startedAt, quiet)) {
                followUp(startedAt, index + 1, quiet, burstSource);
            }
        }, delays[index], TimeUnit.MILLISECONDS);
    }

    /**
     * CardSource over the platform MtpDevice, where a null object info means the object is gone.
     */
    private static final class MtpSource implements CardSource {
        private final MtpDevice mtp;

        private MtpSource(MtpDevice mtp) {
            this.mtp = mtp;
        }

        @Override
        public int[] storageIds() {
            return mtp.getStorageIds();
        }

        @Override
        public Collection<Integer> candidateHandles(int storageId) {
            return MtpHandleScanner.collectCandidateHandles(new MtpHandleScanner.Reader() {
                @Override
                public int[] getObjectHandles(int storage, int format, int parentHandle) {
                    return mtp.getObjectHandles(storage, format, parentHandle);
                }

                @Override
                public int getObjectFormat(int objectHandle) {
                    MtpObjectInfo info = mtp.getObjectInfo(objectHandle);
                    // A vanished object reports format 0 instead of failing the handle scan.
                    return info == null ? 0 : info.getFormat();
                }
            }, storageId);
        }

        @Override
        public MtpObjectTracker.Snapshot imageSnapshot(int handle) {
            MtpObjectInfo info = mtp.getObjectInfo(handle);
            if (info == null || !PtpProtocol.isImageFormat(info.getFormat())) return null;
            // Timestamps, sequence number and compressed size come straight from MtpObjectInfo for
            // the tracker's comparisons.
            return new MtpObjectTracker.Snapshot(handle, info.getStorageId(), info.getName(),
                    info.getDateModified(), info.getSequenceNumberLong(), info.getCompressedSizeLong());
        }

        @Override
        public String fileName(int handle) throws IOException {
            MtpObjectInfo info = mtp.getObjectInfo(handle);
            // Thrown so importPhoto forgets the object and the next scan tries it again.
            if (info == null) throw new IOException("MTP 对象已不存在：" + handle);
            return info.getName();
        }

        @Override
        public void importTo(int handle, File target) throws IOException {
            // importFile reports failure as false, which becomes an exception here.
            if (!mtp.importFile(handle, target.getAbsolutePath())) {
                throw new IOException("MTP 导入失败：" + handle);
            }
        }

        @Override
        public void close() {
            mtp.close();
        }
    }

    /**
     * CardSource over a raw PTP session, used when MtpDevice would not open; no event loop is
     * started for it.
     */
    private static final class PtpSource implements CardSource {
        private final PtpCameraSession session;

        private PtpSource(PtpCameraSession session) {
            this.session = session;
        }

        @Override
        public int[] storageIds() throws IOException {
            return session.getStorageIds();
        }

        @Override
        public Collection<Integer> candidateHandles(int storageId) throws IOException {
            return PtpHandleScanner.collectCandidateHandles(new PtpHandleScanner.Reader() {
                @Override
                public int[] getObjectHandles(int storage, int format, int parentHandle) throws IOException {
                    return session.getObjectHandles(storage, format, parentHandle);
                }

                @Override
                public int getObjectFormat(int objectHandle) throws IOException {
                    return session.getObjectInfo(objectHandle).objectFormat;
                }
            }, storageId);
        }

        @Override
        public MtpObjectTracker.Snapshot imageSnapshot(int handle) throws IOException {
            PtpObjectInfo info = session.getObjectInfo(handle);
            if (!PtpProtocol.isImageFormat(info.objectFormat)) return null;
            // The sequence number is always 0 on this path.
            return new MtpObjectTracker.Snapshot(handle, info.storageId, info.fileName, info.dateModifiedMillis,
                    0L, info.objectSize);
        }

        @Override
        public String fileName(int handle) throws IOException {
            return session.getObjectInfo(handle).fileName;
        }

        @Override
        public void importTo(int handle, File target) throws IOException {
            session.importObject(handle, target);
        }

        @Override
        public void close() {
            session.close();
        }
    }
}
