/*
 * Tracks at most one pending permission request and one in-progress open by device id, with every
 * method synchronized on the instance. A permission request is refused while either slot is taken,
 * and an open is refused only while another open is running. The complete methods clear a slot
 * only when the id matches, so a late callback for a different device leaves the current one
 * untouched.
 */
package com.prilenix.phototransfer;

/**
 * Guards the USB permission and open steps against overlapping requests.
 */
final class UsbCameraConnectionGate {
    /**
     * Sentinel marking an empty slot.
     */
    private static final int NO_DEVICE = Integer.MIN_VALUE;

    private int permissionDeviceId = NO_DEVICE;
    private int openingDeviceId = NO_DEVICE;

    synchronized boolean beginPermissionRequest(int deviceId) {
        if (permissionDeviceId != NO_DEVICE || openingDeviceId != NO_DEVICE) {
            return false;
        }
        permissionDeviceId = deviceId;
        return true;
    }

    synchronized void completePermissionRequest(int deviceId) {
        if (permissionDeviceId == deviceId) {
            permissionDeviceId = NO_DEVICE;
        }
    }

    synchronized boolean beginOpen(int deviceId) {
        // Opening a device ends any pending permission request for it.
        completePermissionRequest(deviceId);
        if (openingDeviceId != NO_DEVICE) {
            return false;
        }
        openingDeviceId = deviceId;
        return true;
    }

    synchronized void completeOpen(int deviceId) {
        if (openingDeviceId == deviceId) {
            openingDeviceId = NO_DEVICE;
        }
    }

    synchronized void clearDevice(int deviceId) {
        completePermissionRequest(deviceId);
        completeOpen(deviceId);
    }

    synchronized void clear() {
        permissionDeviceId = NO_DEVICE;
        openingDeviceId = NO_DEVICE;
    }
}
