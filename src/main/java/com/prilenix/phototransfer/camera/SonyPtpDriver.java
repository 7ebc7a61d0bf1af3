/*
 * Drives a Sony camera over PTP, passing every call to the base driver unless the profile for its
 * USB identity marks it as PC Remote. In PC Remote mode, open runs a connect handshake once per
 * session, and the driver tracks at most one pending object, which is always read through a fixed
 * pseudo-handle. listObjectHandles polls the ObjectInMemory count from the bulk property data and,
 * when an object is waiting, hands out an increasing synthetic handle. readObjectInfo and
 * downloadObject accept only that pending handle, and a finished download clears it so the next
 * poll can find another object; beforeCloseSession resets all of this session state.
 */
package com.prilenix.phototransfer.camera;

import com.prilenix.phototransfer.PtpObjectInfoParser;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public final class SonyPtpDriver extends BasePtpCameraDriver {
    /**
     * Fixed handle sent with GetObjectInfo and GetObject in PC Remote mode; nextSyntheticHandle
     * never issues this value.
     */
    private static final int PC_REMOTE_OBJECT_HANDLE = 0xffffc001;
    private static final int FIRST_SYNTHETIC_HANDLE = 0x60000000;
    private static final int SONY_UINT16_DATA_TYPE = 0x0004;
    private static final int SONY_PROPERTIES_HEADER_BYTES = 8;

    private static final int GET_OBJECT_INFO = 0x1008;
    private static final int GET_OBJECT = 0x1009;
    private static final int SDIO_CONNECT = 0x9201;
    private static final int SDIO_GET_EXT_DEVICE_INFO = 0x9202;
    private static final int GET_ALL_DEVICE_PROP_DATA = 0x9209;
    private static final int OBJECT_IN_MEMORY = 0xd215;

    private static final int OPERATION_NOT_SUPPORTED = 0x2005;
    private static final int INVALID_OBJECT_HANDLE = 0x2009;
    private static final int STORE_NOT_AVAILABLE = 0x2013;

    private final SonyCameraProfile profile;
    private final boolean pcRemote;

    private boolean remoteInitialized;
    private int nextSyntheticHandle = FIRST_SYNTHETIC_HANDLE;
    /**
     * Non-null while one discovered object awaits download; listObjectHandles keeps returning it,
     * and the read and download methods reject any other handle.
     */
    private Integer pendingSyntheticHandle;
    private CameraObjectMetadata pendingMetadata;

    public SonyPtpDriver(CameraDeviceInfo device, PtpConnection connection) {
        super(device, connection);
        // Unknown vendor/product pairs are rejected here, so every other method can rely on
        // profile being non-null.
        profile = SonyCameraProfile.find(device.vendorId(), device.productId());
        if (profile == null) {
            throw new IllegalArgumentException("Unsupported Sony USB identity");
        }
        pcRemote = profile.isPcRemote();
    }

    @Override
    public CameraDeviceInfo open() throws IOException {
        // The standard open completes before any PC Remote step; non-remote profiles stop here.
        CameraDeviceInfo device = super.open();
        if (!pcRemote) {
            return device;
        }
        return performOperation(() -> {
            // A second open in the same session skips the handshake; beforeCloseSession clears the
            // flag so the next session repeats it.
            if (remoteInitialized) {
                return device;
            }
            if (profile.requiresRemoteCapabilityCheck()) {
                verifyRemoteCapabilities(device);
            }
            if (!supportsOperation(SDIO_GET_EXT_DEVICE_INFO)) {
                throw new PtpException(OPERATION_NOT_SUPPORTED,
                        "Sony PC Remote operations are not declared by this camera");
            }
            // Connection handshake: phase 1 and 2, version exchange, then phase 3.
            connection.execute(SDIO_CONNECT, 1, 0, 0);
            connection.execute(SDIO_CONNECT, 2, 0, 0);
            connection.execute(SDIO_GET_EXT_DEVICE_INFO, 300, 1);
            connection.execute(SDIO_CONNECT, 3, 0, 0);
            // The count is discarded; reading it here makes open fail early with a PtpException if
            // the property data is malformed or lacks ObjectInMemory.
            if (profile.requiresRemoteCapabilityCheck()) {
                readObjectInMemoryCount();
            }
            // Set only after every handshake step succeeded, so a failure leaves the driver
            // uninitialized and listObjectHandles refusing to poll.
            remoteInitialized = true;
            return device;
        });
    }

    @Override
    public boolean usesSessionCaptureQueue() {
        return profile.requiresRemoteCapabilityCheck();
    }

    @Override
    public List<Integer> listObjectHandles() throws IOException {
        if (!pcRemote) {
            return super.listObjectHandles();
        }
        return performOperation(() -> {
            // Polling before a successful open throws IOException rather than sending property
            // requests.
            ensureRemoteInitialized();
            // While an object is pending the camera is not polled again, so only one object is
            // offered until it is downloaded.
            Integer pending = pendingSyntheticHandle;
            if (pending != null) {
                return Collections.singletonList(pending);
            }
            // Counts at or below 0x8000 mean no new object is waiting.
            int objectCount = readObjectInMemoryCount();
            if (objectCount <= 0x8000) {
                return Collections.emptyList();
            }
            // The counter advances before the read, so if the read below fails this value is not
            // reused and the next poll takes the following one.
            int handle = nextSyntheticHandle();
            // The metadata is read during discovery and kept for the pending handle.
            try {
                pendingMetadata = readRemoteObjectInfo(handle);
            } catch (PtpException error) {
                if (error.responseCode() == INVALID_OBJECT_HANDLE
                        || error.responseCode() == STORE_NOT_AVAILABLE) {
                    // The object is not readable yet; report nothing pending for now.
                    return Collections.emptyList();
                }
                // Any other response code propagates, leaving no pending handle.
                throw error;
            }
            // Recorded only after the metadata read succeeded.
            pendingSyntheticHandle = handle;
            return Collections.singletonList(handle);
        });
    }

    @Override
    public CameraObjectMetadata readObjectInfo(int objectHandle) throws IOException {
        if (!pcRemote) {
            return super.readObjectInfo(objectHandle);
        }
        return performOperation(() -> {
            // Stale or unknown handles are rejected before any request reaches the camera.
            requirePendingHandle(objectHandle);
            // The info is read again from the pseudo-handle rather than reused from discovery, and
            // the fresh result replaces the stored metadata.
            CameraObjectMetadata metadata = readRemoteObjectInfo(objectHandle);
            pendingMetadata = metadata;
            return metadata;
        });
    }

    @Override
    public void downloadObject(int objectHandle, OutputStream output, long maximumBytes)
            throws IOException {
        if (!pcRemote) {
            super.downloadObject(objectHandle, output, maximumBytes);
            return;
        }
        performOperation(() -> {
            requirePendingHandle(objectHandle);
            Objects.requireNonNull(output, "output");
            if (maximumBytes < 0) {
                throw new IllegalArgumentException("maximumBytes must not be negative");
            }
            // The transfer always reads the pseudo-handle; objectHandle served only to check that
            // this object is still pending.
            connection.executeTo(GET_OBJECT, output, maximumBytes, PC_REMOTE_OBJECT_HANDLE);
            // Cleared only after executeTo returns; if the transfer throws, the same handle stays
            // pending and can be downloaded again.
            pendingSyntheticHandle = null;
            pendingMetadata = null;
            return null;
        });
    }

    @Override
    protected void beforeCloseSession() {
        remoteInitialized = false;
        pendingSyntheticHandle = null;
        pendingMetadata = null;
    }

    @Override
    public String connectionLabel() {
        return profile.connectionLabel();
    }

    private CameraObjectMetadata readRemoteObjectInfo(int objectHandle) throws IOException {
        try {
            // This opcode intentionally targets Sony's pseudo-handle, not the parsed
            // response `objectHandle`, which is only the incrementing PC synthetic ID.
            CameraObjectMetadata parsed = PtpObjectInfoParser.parseMetadata(
                    objectHandle,
                    connection.execute(GET_OBJECT_INFO, PC_REMOTE_OBJECT_HANDLE).data());
            // Rebuilds the metadata so it carries the synthetic handle passed in, copying the
            // parsed storage, format, size, parent and name and passing 0 as the last argument.
            return new CameraObjectMetadata(objectHandle, parsed.storageId(), parsed.objectFormat(),
                    parsed.objectSize(), parsed.parentObject(), parsed.fileName(), 0);
        } catch (IllegalArgumentException error) {
            // Parser argument errors become PtpException, so callers see a single protocol failure
            // type.
            throw new PtpException("Malformed Sony PC Remote ObjectInfo: " + error.getMessage());
        }
    }

    private int readObjectInMemoryCount() throws IOException {
        byte[] payload = connection.execute(GET_ALL_DEVICE_PROP_DATA).data();
        return parseObjectInMemory(payload);
    }

    private static int parseObjectInMemory(byte[] data) throws PtpException {
        // The first four bytes are read as a little-endian count that must be above zero; the rest
        // of the 8-byte header is skipped.
        if (data == null || data.length < SONY_PROPERTIES_HEADER_BYTES
                || uint32(data, 0) <= 0) {
            throw new PtpException("Malformed Sony bulk property response");
        }
        int offset = SONY_PROPERTIES_HEADER_BYTES;
        // The scan slides one byte at a time rather than stepping by record length, so a match may
        // start at any offset; each candidate needs bytes +0 through +10, so a 19-byte payload
        // tries only offset 8.
        while (offset + 11 <= data.length) {
            // Reads a candidate as a 16-bit code, a 16-bit data type, a get/set byte at +4, a form
            // byte at +5, the current value at +8 and a second form byte at +10.
            if (uint16(data, offset) == OBJECT_IN_MEMORY
                    && uint16(data, offset + 2) == SONY_UINT16_DATA_TYPE) {
                int getSet = data[offset + 4] & 0xff;
                int currentForm = data[offset + 5] & 0xff;
                int currentValueForm = data[offset + 10] & 0xff;
                // Only records with in-range get/set and form fields are accepted, so
                // an unrelated valid-looking 0xd215 value in malformed data cannot
                // become a phantom count.
                if (isSonyGetSet(getSet)
                        && currentForm <= 2
                        && currentValueForm <= 2
                        && (currentValueForm != 1 || hasValidUint16Range(data, offset))) {
                    // The first accepted match wins; later records are not examined.
                    return uint16(data, offset + 8);
                }
            }
            offset++;
        }
        // Reaching the end without an accepted record is an error, not a zero count.
        throw new PtpException("Sony ObjectInMemory property is missing");
    }

    private static boolean hasValidUint16Range(byte[] data, int propertyOffset) {
        // Needs 17 bytes from the record start for minimum, maximum and step at +11, +13 and +15;
        // minimum 0, maximum 100, step 1 and current 5 pass, while step 0 or current 101 fail.
        if (propertyOffset + 17 > data.length) {
            return false;
        }
        int minimum = uint16(data, propertyOffset + 11);
        int maximum = uint16(data, propertyOffset + 13);
        int step = uint16(data, propertyOffset + 15);
        int current = uint16(data, propertyOffset + 8);
        return minimum <= current && current <= maximum && step > 0;
    }

    private void ensureRemoteInitialized() throws IOException {
        if (!remoteInitialized) {
            throw new IOException("Sony PC Remote session is not initialized");
        }
    }

    private void verifyRemoteCapabilities(CameraDeviceInfo device) throws PtpException {
        // Upper-cases and drops every character outside A-Z and 0-9, so spaces, hyphens and letter
        // case in the reported model do not affect the comparison.
        String model = device.model().toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
        if (!model.equals("ZVE10M2") && !model.equals("ZVE10II")) {
            throw new PtpException(OPERATION_NOT_SUPPORTED,
                    "ZV-E10 II USB identity returned an unexpected PTP model");
        }
        int[] operations = {
                SDIO_CONNECT,
                SDIO_GET_EXT_DEVICE_INFO,
                GET_ALL_DEVICE_PROP_DATA,
                GET_OBJECT_INFO,
                GET_OBJECT
        };
        // Each listed opcode must be declared; the first missing one fails with
        // OPERATION_NOT_SUPPORTED.
        for (int operation : operations) {
            if (!supportsOperation(operation)) {
                throw new PtpException(OPERATION_NOT_SUPPORTED,
                        "ZV-E10 II requires Remote Shoot (PC Remote) USB mode");
            }
        }
    }

    private void requirePendingHandle(int objectHandle) throws PtpException {
        Integer pending = pendingSyntheticHandle;
        // The comparison unboxes pending, so it compares numeric values rather than Integer
        // identity; the null check must come first to avoid an unboxing NullPointerException.
        if (pending == null || pending != objectHandle) {
            throw new PtpException(INVALID_OBJECT_HANDLE,
                    "Sony PC Remote object is no longer pending");
        }
    }

    private int nextSyntheticHandle() {
        int handle = nextSyntheticHandle++;
        // After 0x7fffffff the counter continues through negative ints and reaches 0xffffc001,
        // where it resets, so handles cycle from 0x60000000 to 0xffffc000 and the pseudo-handle is
        // never issued.
        if (nextSyntheticHandle == 0 || nextSyntheticHandle == PC_REMOTE_OBJECT_HANDLE) {
            nextSyntheticHandle = FIRST_SYNTHETIC_HANDLE;
        }
        return handle;
    }

    private static int uint16(byte[] data, int offset) {
        // Little-endian: bytes 0x34 then 0x12 give 0x1234.
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8);
    }

    private static long uint32(byte[] data, int offset) {
        // Built as a long so a top byte of 0x80 or more stays positive instead of turning the
        // value negative.
        return (data[offset] & 0xffL)
                | ((data[offset + 1] & 0xffL) << 8)
                | ((data[offset + 2] & 0xffL) << 16)
                | ((data[offset + 3] & 0xffL) << 24);
    }

    private static boolean isSonyGetSet(int getSet) {
        // Accepts 0, 1 and 0x80 through 0x84; any other get/set byte disqualifies the record.
        return getSet <= 1 || (getSet >= 0x80 && getSet <= 0x84);
    }
}
