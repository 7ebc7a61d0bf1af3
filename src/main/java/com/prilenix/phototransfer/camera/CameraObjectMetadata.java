/*
 * Immutable value holding the PTP object fields that identify a camera object before its bytes are
 * downloaded. The constructor normalises its input: it rejects sizes outside the unsigned 32-bit
 * range, stores a null date as 0 milliseconds, and replaces a null or empty name with one built
 * from the handle. Equality and hashing cover all seven stored fields. As a result, two objects
 * differing only in date or name are distinct.
 */
package com.prilenix.phototransfer.camera;

import java.util.Date;
import java.util.Objects;

/** Metadata needed to fingerprint a remote PTP object before downloading its bytes. */
public final class CameraObjectMetadata {
    private final int handle;
    private final int storageId;
    private final int objectFormat;
    private final long objectSize;
    private final int parentObject;
    private final String fileName;
    private final long dateModifiedMillis;

    /**
     * A null date is stored as 0, so dateModified() then returns the epoch rather than null.
     */
    public CameraObjectMetadata(int handle, int storageId, int objectFormat, long objectSize,
            int parentObject, String fileName, Date dateModified) {
        this(handle, storageId, objectFormat, objectSize, parentObject, fileName,
                dateModified == null ? 0L : dateModified.getTime());
    }

    public CameraObjectMetadata(int handle, int storageId, int objectFormat, long objectSize,
            int parentObject, String fileName, long dateModifiedMillis) {
        // The accepted range is 0 to 4294967295, so -1 or 0x1_0000_0000L is rejected.
        if (objectSize < 0L || objectSize > 0xffff_ffffL) {
            throw new IllegalArgumentException("PTP object size is outside uint32 range");
        }
        this.handle = handle;
        this.storageId = storageId;
        this.objectFormat = objectFormat;
        this.objectSize = objectSize;
        this.parentObject = parentObject;
        // For example, handle 0x1A2B gives "PTP_00001A2B.jpg", because %08X pads to eight
        // upper-case hex digits; a negative handle prints as its eight-digit two's-complement
        // form.
        this.fileName = fileName == null || fileName.isEmpty()
                ? String.format("PTP_%08X.jpg", handle)
                : fileName;
        this.dateModifiedMillis = dateModifiedMillis;
    }

    public int handle() { return handle; }
    public int storageId() { return storageId; }
    public int objectFormat() { return objectFormat; }
    public long objectSize() { return objectSize; }
    public int parentObject() { return parentObject; }
    public String fileName() { return fileName; }
    /**
     * A new Date is built on each call, so a caller changing it cannot alter this object.
     */
    public Date dateModified() { return new Date(dateModifiedMillis); }
    public long dateModifiedMillis() { return dateModifiedMillis; }
    public boolean isJpeg() {
        // PTP object formats 0x3801 (EXIF/JPEG) and 0x3808 (JFIF)
        return objectFormat == 0x3801
                || objectFormat == 0x3808;
    }

    @Override public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof CameraObjectMetadata)) return false;
        CameraObjectMetadata that = (CameraObjectMetadata) other;
        // fileName is never null after construction, so it can be compared without a null check.
        return handle == that.handle && storageId == that.storageId
                && objectFormat == that.objectFormat && objectSize == that.objectSize
                && parentObject == that.parentObject
                && dateModifiedMillis == that.dateModifiedMillis
                && fileName.equals(that.fileName);
    }

    @Override public int hashCode() {
        return Objects.hash(handle, storageId, objectFormat, objectSize, parentObject, fileName,
                dateModifiedMillis);
    }
}
