/*
 * Stand-in for the USB camera (see README): the MTP side of the same card, in place of
 * android.mtp.MtpDevice. ObjectAdded comes from readEvent for each file that reaches the card
 * after the device was opened.
 */
package com.prilenix.stubs.camera;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.mtp.MtpDevice;
import android.mtp.MtpEvent;
import android.mtp.MtpObjectInfo;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

@Implements(MtpDevice.class)
public class ShadowCameraMtpDevice {
    private static final long EVENT_POLL_MS = 100L;

    private UsbDeviceConnection connection;
    private volatile boolean open;
    private CameraStandIn camera;

    @Implementation
    protected void __constructor__(UsbDevice device) {
        // The device argument is ignored: every instance serves whichever camera plugIn made
        // current last, unlike MtpDevice, which works with the device it was given.
        camera = CameraStandIn.current();
    }

    @Implementation
    protected boolean open(UsbDeviceConnection usbConnection) {
        if (camera.mtpOpenFails || camera.hidOnly) {
            // MtpDevice closes the connection it could not open.
            usbConnection.close();
            return false;
        }
        connection = usbConnection;
        // A new session announces only what reaches the card from now on.
        camera.card.clearEvents();
        open = true;
        return true;
    }

    @Implementation
    protected void close() {
        open = false;
        if (connection != null) connection.close();
    }

    @Implementation
    protected int[] getStorageIds() {
        return camera.noStorage ? null : new int[] {CameraCard.STORAGE_ID};
    }

    @Implementation
    protected int[] getObjectHandles(int storageId, int format, int objectHandle) {
        return camera.card.handles(storageId, format, objectHandle);
    }

    @Implementation
    protected MtpObjectInfo getObjectInfo(int objectHandle) {
        File file = camera.card.file(objectHandle);
        if (file == null) return null;
        return new MtpObjectInfo.Builder()
                .setObjectHandle(objectHandle)
                .setStorageId(CameraCard.STORAGE_ID)
                .setFormat(CameraCard.formatOf(file))
                .setCompressedSize(file.length())
                .setName(file.getName())
                .setDateCreated(file.lastModified())
                .setDateModified(file.lastModified())
                .setSequenceNumber(objectHandle)
                .build();
    }

    @Implementation
    protected boolean importFile(int objectHandle, String destPath) {
        File file = camera.card.file(objectHandle);
        if (file == null) return false;
        try {
            Files.copy(file.toPath(), Paths.get(destPath), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException error) {
            return false;
        }
    }

    @Implementation
    protected MtpEvent readEvent(CancellationSignal signal) throws IOException {
        // Checks cancellation, closing and the card every 100 ms in a sleep loop, so a cancel or
        // close is noticed only at the next check.
        while (true) {
            if (signal != null && signal.isCanceled()) throw new OperationCanceledException();
            if (!open) throw new IOException("MTP device is closed");
            Integer handle = camera.takeAddedEvent();
            if (handle != null) {
                MtpEvent event = ReflectionHelpers.callConstructor(MtpEvent.class);
                ReflectionHelpers.setField(event, "mEventCode", MtpEvent.EVENT_OBJECT_ADDED);
                ReflectionHelpers.setField(event, "mParameter1", handle);
                return event;
            }
            try {
                Thread.sleep(EVENT_POLL_MS);
            } catch (InterruptedException interrupted) {
                throw new OperationCanceledException();
            }
        }
    }
}
