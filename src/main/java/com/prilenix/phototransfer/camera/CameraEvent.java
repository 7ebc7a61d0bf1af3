/*
 * Immutable camera event pairing a type with an object handle, built only through the two
 * factories; equality and hashing use both fields.
 */
package com.prilenix.phototransfer.camera;

import java.util.Objects;

/** Immutable event from the USB PTP interrupt endpoint. */
public final class CameraEvent {
    public enum Type { OBJECT_ADDED, CAPTURE_COMPLETE }

    private final Type type;
    private final int objectHandle;

    private CameraEvent(Type type, int objectHandle) {
        this.type = Objects.requireNonNull(type, "type");
        this.objectHandle = objectHandle;
    }

    public static CameraEvent objectAdded(int objectHandle) {
        return new CameraEvent(Type.OBJECT_ADDED, objectHandle);
    }

    public static CameraEvent captureComplete() {
        // The handle is fixed at 0, so any two capture-complete events are equal.
        return new CameraEvent(Type.CAPTURE_COMPLETE, 0);
    }

    public Type type() { return type; }
    public int objectHandle() { return objectHandle; }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CameraEvent)) return false;
        CameraEvent that = (CameraEvent) o;
        return objectHandle == that.objectHandle && type == that.type;
    }

    @Override public int hashCode() {
        return Objects.hash(type, objectHandle);
    }

    @Override public String toString() {
        return type + "(" + objectHandle + ")";
    }
}
