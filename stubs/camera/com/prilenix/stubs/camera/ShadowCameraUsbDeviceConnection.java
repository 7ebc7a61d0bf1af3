/*
 * Stand-in for the USB camera (see README): the camera's side of a USB connection. Command
 * containers written to bulk OUT are answered on bulk IN with data and response containers, one
 * container per read as a real device ends each with a short packet. New files on the card are
 * announced as ObjectAdded on the interrupt endpoint (see ShadowCameraUsbRequest).
 */
package com.prilenix.stubs.camera;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(UsbDeviceConnection.class)
public class ShadowCameraUsbDeviceConnection {
    private static final int OK = 0x2001;
    private static final int OPERATION_NOT_SUPPORTED = 0x2005;
    private static final int INVALID_OBJECT_HANDLE = 0x2009;
    private static final int[] OPERATIONS = {0x1001, 0x1002, 0x1003, 0x1004, 0x1007, 0x1008, 0x1009};
    private static final long EVENT_POLL_MS = 100L;

    private final ByteArrayOutputStream command = new ByteArrayOutputStream();
    private final Deque<byte[]> containers = new ArrayDeque<>();
    private final List<ShadowCameraUsbRequest> queued = new CopyOnWriteArrayList<>();
    private int containerOffset;
    private volatile boolean closed;
    /** The body at the end of the cable when this connection was opened. */
    private CameraStandIn camera;

    @Implementation
    protected void __constructor__(UsbDevice device) {
        camera = CameraStandIn.current();
    }

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return !closed;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return true;
    }

    @Implementation
    protected void close() {
        closed = true;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected synchronized int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length,
            int timeout) {
        if (closed) return -1;
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            command.write(buffer, offset, length);
            byte[] bytes = command.toByteArray();
            if (bytes.length >= 12 && bytes.length >= uint32(bytes, 0)) {
                command.reset();
                answer(bytes);
            }
            return length;
        }
        byte[] head = containers.peek();
        // Nothing to send: a real device would let the transfer time out.
        if (head == null) return -1;
        int count = Math.min(length, head.length - containerOffset);
        System.arraycopy(head, containerOffset, buffer, offset, count);
        containerOffset += count;
        if (containerOffset == head.length) {
            containers.poll();
            containerOffset = 0;
        }
        return count;
    }

    @Implementation
    protected UsbRequest requestWait() {
        while (!closed) {
            for (ShadowCameraUsbRequest request : queued) {
                if (request.cancelled) {
                    queued.remove(request);
                    return request.realRequest;
                }
            }
            if (!queued.isEmpty()) {
                Integer handle = camera.card.takeAddedEvent();
                if (handle != null) {
                    ShadowCameraUsbRequest request = queued.remove(0);
                    request.buffer.put(container(4, 0x4002, 0, new int[] {handle}, new byte[0]));
                    return request.realRequest;
                }
            }
            try {
                Thread.sleep(EVENT_POLL_MS);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return null;
    }

    void queue(ShadowCameraUsbRequest request) {
        queued.add(request);
    }

    private void answer(byte[] bytes) {
        int code = uint16(bytes, 6);
        int transaction = (int) uint32(bytes, 8);
        int[] parameters = new int[(bytes.length - 12) / 4];
        for (int i = 0; i < parameters.length; i++) parameters[i] = (int) uint32(bytes, 12 + i * 4);
        CameraCard card = camera.card;
        byte[] data = null;
        int response = OK;
        switch (code) {
            case 0x1001:
                data = deviceInfo(camera);
                break;
            case 0x1002:
                camera.sessionsOpened++;
                card.clearEvents();
                break;
            case 0x1003:
                break;
            case 0x1004:
                data = uint32Array(camera.noStorage ? new int[0] : new int[] {CameraCard.STORAGE_ID});
                break;
            case 0x1007:
                data = uint32Array(camera.noStorage ? new int[0]
                        : card.handles(parameter(parameters, 0), parameter(parameters, 1), parameter(parameters, 2)));
                break;
            case 0x1008:
            case 0x1009:
                File file = card.file(parameter(parameters, 0));
                if (file == null) {
                    response = INVALID_OBJECT_HANDLE;
                } else {
                    try {
                        data = code == 0x1008 ? objectInfo(file) : Files.readAllBytes(file.toPath());
                    } catch (IOException error) {
                        response = INVALID_OBJECT_HANDLE;
                    }
                }
                break;
            default:
                response = OPERATION_NOT_SUPPORTED;
        }
        if (data != null) containers.add(container(2, code, transaction, new int[0], data));
        containers.add(container(3, response, transaction, new int[0], new byte[0]));
    }

    private static int parameter(int[] parameters, int index) {
        return index < parameters.length ? parameters[index] : 0;
    }

    private static byte[] deviceInfo(CameraStandIn camera) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        putUint16(out, 100);
        putUint32(out, 0);
        putUint16(out, 100);
        putString(out, "");
        putUint16(out, 0);
        putUint16Array(out, OPERATIONS);
        putUint16Array(out, new int[] {0x4002});
        putUint16Array(out, new int[0]);
        putUint16Array(out, new int[0]);
        putUint16Array(out, new int[] {CameraCard.FORMAT_EXIF_JPEG, CameraCard.FORMAT_UNDEFINED});
        putString(out, camera.manufacturer);
        putString(out, camera.model);
        putString(out, "1.00");
        putString(out, camera.serial());
        return out.toByteArray();
    }

    /** The 52-byte ObjectInfo dataset followed by name, capture date, modification date, keywords. */
    static byte[] objectInfo(File file) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        putUint32(out, CameraCard.STORAGE_ID);
        putUint16(out, CameraCard.formatOf(file));
        putUint16(out, 0);
        putUint32(out, (int) file.length());
        putUint16(out, 0);
        for (int i = 0; i < 6; i++) putUint32(out, 0);
        putUint32(out, 0);
        putUint16(out, 0);
        putUint32(out, 0);
        putUint32(out, 0);
        String date = CameraCard.ptpDate(file.lastModified());
        putString(out, file.getName());
        putString(out, date);
        putString(out, date);
        putString(out, "");
        return out.toByteArray();
    }

    static byte[] container(int type, int code, int transaction, int[] parameters, byte[] payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        putUint32(out, 12 + parameters.length * 4 + payload.length);
        putUint16(out, type);
        putUint16(out, code);
        putUint32(out, transaction);
        for (int parameter : parameters) putUint32(out, parameter);
        out.write(payload, 0, payload.length);
        return out.toByteArray();
    }

    private static byte[] uint32Array(int[] values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        putUint32(out, values.length);
        for (int value : values) putUint32(out, value);
        return out.toByteArray();
    }

    private static void putUint16Array(ByteArrayOutputStream out, int[] values) {
        putUint32(out, values.length);
        for (int value : values) putUint16(out, value);
    }

    private static void putString(ByteArrayOutputStream out, String value) {
        if (value.isEmpty()) {
            out.write(0);
            return;
        }
        byte[] text = value.getBytes(StandardCharsets.UTF_16LE);
        out.write(value.length() + 1);
        out.write(text, 0, text.length);
        putUint16(out, 0);
    }

    private static void putUint16(ByteArrayOutputStream out, int value) {
        out.write(value);
        out.write(value >>> 8);
    }

    private static void putUint32(ByteArrayOutputStream out, int value) {
        putUint16(out, value);
        putUint16(out, value >>> 16);
    }

    private static int uint16(byte[] bytes, int offset) {
        return (bytes[offset] & 0xff) | ((bytes[offset + 1] & 0xff) << 8);
    }

    private static long uint32(byte[] bytes, int offset) {
        return (uint16(bytes, offset) | ((long) uint16(bytes, offset + 2) << 16)) & 0xffffffffL;
    }
}
