/*
 * Implements the shared PTP session workflow over a PtpConnection: opening a session, reading
 * DeviceInfo, enumerating storages and object handles, reading ObjectInfo metadata and streaming
 * object data. Public camera calls run inside performOperation, which serializes them through one
 * reentrant lock and rejects work once close has begun. Nested calls such as listObjects into
 * listObjectHandles re-enter that lock. open must succeed before listing or downloading, because
 * ensureOpen checks the sessionOpen flag that open sets and close clears. Payloads are parsed here
 * with strict length checks, and malformed data surfaces as PtpException.
 */
package com.prilenix.phototransfer.camera;

import com.prilenix.phototransfer.PtpObjectInfoParser;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/** Minimum MTP/PTP workflow shared by device-specific implementations. */
public abstract class BasePtpCameraDriver implements PtpCameraDriver {
    /**
     * Format filter for GetObjectHandles; zero asks for objects of every format.
     */
    private static final int ALL_FORMATS = 0;
    private static final int SESSION_ID = 1;
    /**
     * Association argument for GetObjectHandles; zero asks for objects in every association rather
     * than one folder.
     */
    private static final int ROOT_AND_ALL_ASSOCIATIONS = 0;

    private final CameraDeviceInfo usbDevice;
    protected final PtpConnection connection;
    /**
     * Serializes every performOperation body; reentrancy lets an operation call another driver
     * method on the same thread without deadlocking.
     */
    private final ReentrantLock operationLock = new ReentrantLock();
    /**
     * Set once by close and never reset, so a closed driver rejects every later operation.
     */
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Guarded by operationLock; set by open after DeviceInfo parses, cleared by close after
     * CloseSession is attempted.
     */
    private boolean sessionOpen;
    private CameraDeviceInfo openedDevice;
    /**
     * Empty until open succeeds, so supportsOperation answers false before then.
     */
    private Set<Integer> supportedOperations = Collections.emptySet();

    protected BasePtpCameraDriver(CameraDeviceInfo usbDevice, PtpConnection connection) {
        this.usbDevice = Objects.requireNonNull(usbDevice, "usbDevice");
        this.connection = Objects.requireNonNull(connection, "connection");
    }

    @FunctionalInterface
    protected interface CameraOperation<T> { T run() throws IOException; }

    /**
     * Checks the closed flag both before and after the operation, so a result produced while close
     * ran is discarded with an IOException instead of being returned; the lock is released even
     * when the operation throws.
     */
    protected final <T> T performOperation(CameraOperation<T> operation) throws IOException {
        Objects.requireNonNull(operation, "operation");
        operationLock.lock();
        try { ensureNotClosed(); T result = operation.run(); ensureNotClosed(); return result; }
        finally { operationLock.unlock(); }
    }

    @Override
    public CameraDeviceInfo open() throws IOException {
        return performOperation(() -> {
            // Repeated open calls return the cached identity without sending OpenSession again.
            if (sessionOpen) return openedDevice;
            // If OpenSession or GetDeviceInfo throws, sessionOpen stays false and
            // supportedOperations keep their previous value.
            connection.execute(0x1002, SESSION_ID); // OpenSession
            PtpResult deviceInfo = connection.execute(0x1001); // GetDeviceInfo
            DeviceIdentity identity;
            try {
                identity = DeviceInfoParser.parse(deviceInfo.data());
            } catch (IllegalArgumentException e) {
                throw new PtpException("Malformed PTP DeviceInfo: " + e.getMessage());
            }
            supportedOperations = identity.supportedOperations;
            openedDevice = usbDevice.withPtpIdentity(identity.manufacturer, identity.model);
            // Set last so the session counts as open only once identity and operation list are
            // both stored.
            sessionOpen = true;
            return openedDevice;
        });
    }

    /** Whether DeviceInfo.OperationsSupported lists the given operation code. */
    protected final boolean supportsOperation(int operationCode) {
        return supportedOperations.contains(operationCode);
    }

    /** Whether the connection delivers standard PTP events. */
    @Override
    public boolean supportsStandardEvents() {
        return connection.supportsStandardEvents();
    }

    @Override
    public PtpEventSource.Subscription subscribeStandardEvents(PtpEventSource.Listener listener) throws IOException {
        // Runs outside performOperation, so the session check here does not take the operation
        // lock.
        ensureOpen();
        return connection.subscribeStandardEvents(listener);
    }

    @Override
    public List<Integer> listObjectHandles() throws IOException {
        return performOperation(() -> {
            ensureOpen();
            // Example: storages A and B where A answers Store Not Available and B returns handles
            // 5 and 7; complete becomes 1 and the result is [5, 7].
            int[] storageIds = parseUInt32ArrayStrict(connection.execute(0x1004).data(), "StorageIDs"); // GetStorageIDs
            // Insertion-ordered set keeps the first position of a handle reported by more than one
            // storage.
            Set<Integer> unique = new LinkedHashSet<>();
            PtpException storageError = null;
            int complete = 0;
            for (int storageId : storageIds) {
                int[] handles;
                try {
                    handles = parseUInt32ArrayStrict(connection.execute(
                            0x1007, storageId, ALL_FORMATS, ROOT_AND_ALL_ASSOCIATIONS).data(), "ObjectHandles"); // GetObjectHandles
                } catch (PtpException e) {
                    // Store Not Available: skip this storage and keep the others
                    // usable; fail only when no storage could be read at all.
                    if (e.responseCode() == 0x2013) {
                        if (storageError == null) storageError = e;
                        continue;
                    }
                    throw e;
                }
                complete++;
                for (int handle : handles) unique.add(handle);
            }
            // Throws the first Store Not Available error only when every storage failed that way;
            // an empty StorageIDs array yields an empty list.
            if (storageIds.length > 0 && complete == 0 && storageError != null) throw storageError;
            return Collections.unmodifiableList(new ArrayList<>(unique));
        });
    }

    @Override
    public List<CameraObjectMetadata> listObjects() throws IOException {
        return performOperation(() -> {
            ensureOpen();
            List<CameraObjectMetadata> objects = new ArrayList<>();
            // listObjectHandles re-enters the lock already held here, so enumeration and
            // ObjectInfo reads run as one serialized unit.
            for (int handle : listObjectHandles()) {
                try {
                    objects.add(readObjectInfo(handle));
                } catch (PtpException e) {
                    // An object may vanish between enumeration and ObjectInfo
                    // retrieval; skip only Invalid ObjectHandle and rethrow
                    // all other errors.
                    if (e.responseCode() == 0x2009) continue;
                    throw e;
                }
            }
            return Collections.unmodifiableList(objects);
        });
    }

    @Override
    public List<CameraObjectMetadata> listJpegs() throws IOException {
        List<CameraObjectMetadata> result = new ArrayList<>();
        // Filtering happens after the full list is built, so ObjectInfo is read for every object,
        // not only JPEGs.
        for (CameraObjectMetadata o : listObjects()) if (o != null && o.isJpeg()) result.add(o);
        return Collections.unmodifiableList(result);
    }

    @Override
    public CameraObjectMetadata readObjectInfo(int objectHandle) throws IOException {
        return performOperation(() -> {
            ensureOpen();
            try { return PtpObjectInfoParser.parseMetadata(objectHandle, connection.execute(0x1008, objectHandle).data()); } // GetObjectInfo
            catch (IllegalArgumentException e) { throw new PtpException("Malformed PTP ObjectInfo: " + e.getMessage()); }
        });
    }

    @Override
    public void downloadObject(int objectHandle, OutputStream output, long maximumBytes) throws IOException {
        // ensureOpen runs before the argument checks, so an unopened or closed driver reports that
        // before a null output or negative limit is rejected.
        performOperation(() -> { ensureOpen(); Objects.requireNonNull(output, "output"); if (maximumBytes < 0) throw new IllegalArgumentException("maximumBytes must not be negative"); connection.executeTo(0x1009, output, maximumBytes, objectHandle); return null; }); // GetObject
    }

    @Override
    public void close() throws IOException {
        // Only the first caller proceeds; later calls return at once, and the flag makes running
        // or later operations fail in ensureNotClosed.
        if (!closed.compareAndSet(false, true)) return;
        IOException failure = null;
        RuntimeException runtimeFailure = null;
        // CloseSession is sent only when this thread can take the free lock; if close is called
        // from inside an operation or while another thread holds the lock, only the connection is
        // closed.
        if (!operationLock.isHeldByCurrentThread() && operationLock.tryLock()) {
            try {
                if (sessionOpen) {
                    try {
                        // A hook failure is recorded but does not stop CloseSession or the
                        // connection close.
                        beforeCloseSession();
                    } catch (IOException | RuntimeException e) {
                        runtimeFailure = e instanceof RuntimeException ? (RuntimeException) e : null;
                        failure = e instanceof IOException ? (IOException) e : null;
                    }
                    try {
                        connection.execute(0x1003); // CloseSession
                    } catch (IOException | RuntimeException e) {
                        // Closing the physical interface is still mandatory even when
                        // CloseSession fails.
                        if (failure == null && runtimeFailure == null) {
                            failure = e instanceof IOException ? (IOException) e : null;
                            runtimeFailure = e instanceof RuntimeException ? (RuntimeException) e : null;
                        } else {
                            (failure != null ? failure : runtimeFailure).addSuppressed(e);
                        }
                    } finally {
                        // Cleared whether CloseSession succeeded or not, so the session never
                        // counts as open after close.
                        sessionOpen = false;
                    }
                }
            }
            finally { operationLock.unlock(); }
        }
        try {
            // Runs on every path, including when the session step was skipped or failed.
            connection.close();
        }
        catch (IOException | RuntimeException e) {
            if (failure == null && runtimeFailure == null) {
                failure = e instanceof IOException ? (IOException) e : null;
                runtimeFailure = e instanceof RuntimeException ? (RuntimeException) e : null;
            } else {
                (failure != null ? failure : runtimeFailure).addSuppressed(e);
            }
        }
        // The first recorded failure is thrown with later ones suppressed on it; each catch sets
        // exactly one of the two variables, so at most one is non-null.
        if (failure != null) throw failure;
        if (runtimeFailure != null) throw runtimeFailure;
    }

    private void ensureNotClosed() throws IOException { if (closed.get()) throw new IOException("Camera driver is closed"); }

    /** Hook for vendor drivers to run commands before CloseSession.
     * Called with operationLock held. */
    protected void beforeCloseSession() throws IOException {}

    /**
     * Fails when open has not succeeded or close has begun.
     */
    protected final void ensureOpen() throws IOException { if (!sessionOpen || closed.get()) throw new IOException("Camera session is not open"); }

    /**
     * Expects a little-endian 32-bit count followed by exactly that many four-byte values.
     * Example: 12 bytes declaring count 2 need 8 bytes after the header, so values come from
     * offsets 4 and 8; a 13-byte payload is rejected. The count is multiplied as a long, so values
     * near 2^32 cannot overflow.
     */
    protected static int[] parseUInt32ArrayStrict(byte[] data, String label) throws PtpException {
        if (data == null || data.length < 4) throw malformedArray(label, "payload is truncated");
        long declared = uint32(data, 0);
        long availableBytes = (long)data.length - 4L;
        long requiredBytes = declared * 4L;
        if (requiredBytes != availableBytes) throw malformedArray(label, "count does not match payload");
        // The cast stays in int range because the count was just matched against the real payload
        // length.
        int[] values = new int[(int)declared];
        // Values at or above 2^31 come back as negative ints.
        for (int i = 0; i < values.length; i++) values[i] = signedUInt32(data, 4 + i * 4);
        return values;
    }

    private static PtpException malformedArray(String label, String detail) {
        return new PtpException("Malformed PTP " + label + ": " + detail);
    }

    private static long uint32(byte[] data, int offset) {
        // Masking widens the same bits to an unsigned value, so bytes FF FF FF FF give 4294967295
        // rather than -1.
        return signedUInt32(data, offset) & 0xffff_ffffL;
    }

    private static int signedUInt32(byte[] data, int offset) {
        // Little-endian: bytes 01 00 00 00 give 1.
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8)
                | ((data[offset + 2] & 0xff) << 16) | ((data[offset + 3] & 0xff) << 24);
    }

    /** Minimal parser for the standard DeviceInfo dataset. */
    private static final class DeviceInfoParser {
        /**
         * Reads fields in their fixed DeviceInfo order, skipping fixed-width ones by size and
         * decoding variable ones only to advance, and keeps the operations list, manufacturer and
         * model. requireEnd makes any extra trailing bytes a parse failure.
         */
        private static DeviceIdentity parse(byte[] payload) {
            Cursor cursor = new Cursor(payload, "DeviceInfo");
            cursor.skip(2);                         // StandardVersion
            cursor.skip(4);                         // VendorExtensionID
            cursor.skip(2);                         // VendorExtensionVersion
            cursor.readString();                    // VendorExtensionDesc
            cursor.skip(2);                         // FunctionalMode
            Set<Integer> operations = cursor.readUInt16Set();
            for (int i = 0; i < 4; i++) cursor.skipUInt16Array(); // event/property/capture/playback formats
            String manufacturer = cursor.readString();
            String model = cursor.readString();
            cursor.readString();                    // device-version string
            cursor.readString();                    // serial number
            cursor.requireEnd();
            return new DeviceIdentity(manufacturer, model, operations);
        }
    }

    private static final class DeviceIdentity {
        private final String manufacturer, model;
        private final Set<Integer> supportedOperations;
        private DeviceIdentity(String manufacturer, String model, Set<Integer> supportedOperations) {
            this.manufacturer = manufacturer; this.model = model;
            // Copied into an insertion-ordered unmodifiable set so the operation list cannot
            // change after open.
            this.supportedOperations = Collections.unmodifiableSet(new LinkedHashSet<>(supportedOperations));
        }
    }

    /** Cursor with arithmetic-overflow-safe little-endian bounds checks. */
    private static final class Cursor {
        /**
         * offset is the next unread byte and advances only after a bounds check passes.
         */
        private final byte[] payload; private final String label; private int offset;
        private Cursor(byte[] payload, String label) {
            if (payload == null) throw new IllegalArgumentException(label + " payload is null");
            this.payload = payload; this.label = label;
        }
        private void skip(int byteCount) { require(byteCount); offset += byteCount; }
        private void skipUInt16Array() { readUInt16Set(); }
        private Set<Integer> readUInt16Set() {
            require(4);
            long count = uint32(payload, offset); offset += 4;
            // Byte counts are compared as longs so a count up to 2^32 - 1 cannot overflow; count 3
            // needs 6 remaining bytes.
            if ((count * 2L) > (long)(payload.length - offset)) throw new IllegalArgumentException(label + " array overruns payload");
            Set<Integer> values = new LinkedHashSet<>();
            for (long i = 0; i < count; i++, offset += 2) {
                // Each entry is a little-endian 16-bit code; duplicates collapse in the set.
                values.add((payload[offset] & 0xff) | ((payload[offset + 1] & 0xff) << 8));
            }
            return values;
        }
        private String readString() {
            // The first byte counts UTF-16 code units including the terminator; zero means an
            // empty string with no further bytes.
            require(1); int code = payload[offset++] & 0xff;
            if (code == 0) return "";
            // Example: count 3 covers 6 bytes, the first 4 decoded as two characters and the last
            // 2 required to be zero; the count is at most 255, so the product stays small.
            int strictCodeBytes = code * 2;
            require(strictCodeBytes);
            int stringBytes = strictCodeBytes - 2;
            if (payload[offset + stringBytes] != 0 || payload[offset + stringBytes + 1] != 0) {
                throw new IllegalArgumentException(label + " string has no terminator");
            }
            String value = new String(payload, offset, stringBytes, StandardCharsets.UTF_16LE);
            offset += strictCodeBytes;
            return value;
        }
        private void require(int byteCount) {
            // offset > length - byteCount avoids the overflow that offset + byteCount could hit;
            // negative counts are rejected outright.
            if (byteCount < 0 || offset > payload.length - byteCount) throw new IllegalArgumentException(label + " payload is truncated");
        }
        private void requireEnd() { if (offset != payload.length) throw new IllegalArgumentException(label + " payload has trailing bytes"); }
    }
}
