package com.prilenix.phototransfer.camera;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/** One camera session over PTP, as the coordinator and the photo pipeline use it. */
public interface PtpCameraDriver extends Closeable {
    /** Opens the session and returns the identity the camera reports. */
    CameraDeviceInfo open() throws IOException;

    List<Integer> listObjectHandles() throws IOException;

    List<CameraObjectMetadata> listObjects() throws IOException;

    List<CameraObjectMetadata> listJpegs() throws IOException;

    CameraObjectMetadata readObjectInfo(int objectHandle) throws IOException;

    void downloadObject(int objectHandle, OutputStream output, long maximumBytes) throws IOException;

    boolean supportsStandardEvents();

    PtpEventSource.Subscription subscribeStandardEvents(PtpEventSource.Listener listener)
            throws IOException;

    String connectionLabel();

    /** Whether pollEvents delivers vendor events instead of the interrupt endpoint. */
    default boolean supportsPolledEvents() {
        return false;
    }

    default List<CameraEvent> pollEvents() throws IOException {
        return Collections.emptyList();
    }

    /** Whether the camera hands out new captures one at a time instead of a handle list. */
    default boolean usesSessionCaptureQueue() {
        return false;
    }

    /** Whether events only prompt handle scans rather than naming every new object. */
    default boolean requiresEventCatchUp() {
        return false;
    }

    /**
     * The JPEG with the newest modification time among the handles, or null. Handles are read
     * highest first by unsigned value, at most metadataReadLimit of them; a handle that has
     * vanished (Invalid ObjectHandle) is skipped. On equal times the higher handle wins.
     */
    default CameraObjectMetadata findLatestJpeg(List<Integer> handles, int metadataReadLimit)
            throws IOException {
        if (handles == null) return null;
        List<Integer> ordered = new ArrayList<>(new LinkedHashSet<>(handles));
        ordered.removeIf(handle -> handle == null);
        ordered.sort((left, right) -> Integer.compareUnsigned(right, left));
        CameraObjectMetadata latest = null;
        int inspected = 0;
        for (int handle : ordered) {
            if (inspected++ >= metadataReadLimit) break;
            CameraObjectMetadata metadata;
            try {
                metadata = readObjectInfo(handle);
            } catch (PtpException error) {
                // 0x2009: PTP response "Invalid ObjectHandle".
                if (error.responseCode() == 0x2009) continue;
                throw error;
            }
            if (metadata == null || !metadata.isJpeg() || metadata.objectSize() == 0L) continue;
            if (latest == null || metadata.dateModifiedMillis() > latest.dateModifiedMillis()) {
                latest = metadata;
            }
        }
        return latest;
    }

    @Override
    void close() throws IOException;
}
