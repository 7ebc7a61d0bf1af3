/*
 * Stand-in for the USB camera (see README): the system's USB permission dialog. A request is held
 * until answer() replies to it, as a user's tap on the dialog would.
 */
package com.prilenix.stubs.camera;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class ShadowCameraUsbManager extends ShadowUsbManager {
    private UsbDevice requestedDevice;
    private PendingIntent requestReply;

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent reply) {
        requestedDevice = device;
        requestReply = reply;
    }

    public boolean hasPendingRequest() {
        return requestReply != null;
    }

    /** Replies to the pending request, granting or refusing it. */
    public void answer(Context context, boolean granted) throws PendingIntent.CanceledException {
        if (requestReply == null) return;
        if (granted) grantPermission(requestedDevice);
        PendingIntent reply = requestReply;
        requestReply = null;
        reply.send(context, 0, new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, requestedDevice)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
    }
}
