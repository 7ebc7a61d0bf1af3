/*
 * Stand-in for the USB camera (see README): a request on the camera's interrupt endpoint. Queued
 * requests are completed by ShadowCameraUsbDeviceConnection.requestWait with an event container.
 */
package com.prilenix.stubs.camera;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.nio.ByteBuffer;

@Implements(UsbRequest.class)
public class ShadowCameraUsbRequest {
    @RealObject UsbRequest realRequest;
    ByteBuffer buffer;
    volatile boolean cancelled;
    private ShadowCameraUsbDeviceConnection connection;

    @Implementation
    protected boolean initialize(UsbDeviceConnection usbConnection, UsbEndpoint endpoint) {
        // The endpoint is ignored and initialize always succeeds, whereas the Android class opens
        // the request on that endpoint and can fail.
        connection = Shadow.extract(usbConnection);
        return true;
    }

    @Implementation
    protected boolean queue(ByteBuffer target) {
        buffer = target;
        cancelled = false;
        connection.queue(this);
        return true;
    }

    @Implementation
    protected boolean queue(ByteBuffer target, int length) {
        return queue(target);
    }

    @Implementation
    protected boolean cancel() {
        cancelled = true;
        return true;
    }

    @Implementation
    protected void close() {
        cancelled = true;
    }
}
