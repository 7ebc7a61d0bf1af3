/*
 * Holds one object's PTP metadata as final fields that are set once in the constructor and only
 * read afterwards, with no parsing or validation here.
 */
package com.prilenix.phototransfer;

/** One object's PTP ObjectInfo, as the experimental camera reader uses it. */
final class PtpObjectInfo {
    final int handle;
    final int storageId;
    final int objectFormat;
    /**
     * A long holds sizes above Integer.MAX_VALUE, which an int field could not.
     */
    final long objectSize;
    final int parentObject;
    final String fileName;
    final long dateModifiedMillis;

    /**
     * Stores each argument exactly as passed, with no null check on fileName.
     */
    PtpObjectInfo(int handle, int storageId, int objectFormat, long objectSize, int parentObject,
            String fileName, long dateModifiedMillis) {
        this.handle = handle;
        this.storageId = storageId;
        this.objectFormat = objectFormat;
        this.objectSize = objectSize;
        this.parentObject = parentObject;
        this.fileName = fileName;
        this.dateModifiedMillis = dateModifiedMillis;
    }
}
