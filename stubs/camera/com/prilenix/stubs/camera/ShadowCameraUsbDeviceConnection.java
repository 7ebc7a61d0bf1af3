/*
 * Stand-in for the USB camera (see README): the camera's side of a USB connection. Command
 * containers written to bulk OUT are answered on bulk IN with data and response containers, one
 * container per read as a real device ends each with a short packet. New files on the card are
 * announced as ObjectAdded on the interrupt endpoint (see ShadowCameraUsbRequest). By its identity
 * the body also serves its maker's vendor operations, as the app's drivers choose them: Canon's
 * remote and event modes and GetEvent, Nikon's GetEvent, and Sony's PC Remote handshake with its
 * property block and the shots waiting in memory under one handle.
 */
package com.prilenix.stubs.camera;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import com.prilenix.phototransfer.camera.CameraDriverFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(UsbDeviceConnection.class)
public class ShadowCameraUsbDeviceConnection {
    private static final int OK = 0x2001;
    private static final int OPERATION_NOT_SUPPORTED = 0x2005;
    private static final int INVALID_OBJECT_HANDLE = 0x2009;
    private static final int[] OPERATIONS = {0x1001, 0x1002, 0x1003, 0x1004, 0x1007, 0x1008, 0x1009};
    private static final int[] CANON_OPERATIONS = {0x9114, 0x9115, 0x9116};
    private static final int[] NIKON_OPERATIONS = {0x90C7};
    private static final int[] SONY_PC_REMOTE_OPERATIONS = {0x9201, 0x9202, 0x9209};
    private static final int SONY_PC_REMOTE_HANDLE = 0xFFFFC001;
    private static final long EVENT_POLL_MS = 100L;

    private final ByteArrayOutputStream command = new ByteArrayOutputStream();
    private final Deque<byte[]> containers = new ArrayDeque<>();
    private final List<ShadowCameraUsbRequest> queued = new CopyOnWriteArrayList<>();
    /** Sony PC Remote: shots taken during the session and not yet downloaded, oldest first. */
    private final Deque<Integer> waitingShots = new ArrayDeque<>();
    private int containerOffset;
    private volatile boolean closed;
    /** The body at the end of the cable when this connection was opened. */
    private CameraStandIn camera;
    private boolean sonyPcRemote;
    /** The standard operations and the maker's, as DeviceInfo declares them. */
    private int[] operations;

    @Implementation
    protected void __constructor__(UsbDevice device) {
        camera = CameraStandIn.current();
        sonyPcRemote = CameraDriverFactory.kindFor(camera.vendorId, camera.productId) == CameraDriverFactory.Kind.SONY;
        int[] vendorOperations = camera.vendorId == 0x04A9 ? CANON_OPERATIONS
                : camera.vendorId == 0x04B0 ? NIKON_OPERATIONS
                : sonyPcRemote ? SONY_PC_REMOTE_OPERATIONS : new int[0];
        operations = Arrays.copyOf(OPERATIONS, OPERATIONS.length + vendorOperations.length);
        System.arraycopy(vendorOperations, 0, operations, OPERATIONS.length, vendorOperations.length);
    }

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        // Neither the interface nor force is checked, and claiming succeeds on any connection not
        // yet closed, whereas the Android class asks the kernel and can fail.
        return !closed;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        // This always returns true and keeps no record of claims, whereas the Android class
        // reports whether the kernel released the interface.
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
        // The timeout is never used in either direction, and a closed connection gives -1 at once.
        if (closed) return -1;
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            // Outgoing bytes reach no device: they gather here and every write reports all of its
            // length taken, whereas the Android class returns the count actually transferred or a
            // negative value on failure.
            command.write(buffer, offset, length);
            byte[] bytes = command.toByteArray();
            // A container is answered only once its own length field is reached. For example, a
            // command with one parameter (length 16) written as 12 bytes and then 4 is held after
            // the first write (12 < 16) and answered after the second (16 >= 16).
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
        // Rather than blocking until the device completes a request, this loop polls every 100 ms.
        // A cancelled request is handed back first, then an ObjectAdded event fills the oldest
        // queued request. It returns null once the connection closes or the thread is interrupted.
        while (!closed) {
            for (ShadowCameraUsbRequest request : queued) {
                if (request.cancelled) {
                    queued.remove(request);
                    return request.realRequest;
                }
            }
            if (!queued.isEmpty()) {
                // In PC Remote mode new shots wait in memory instead of being announced here.
                Integer handle = sonyPcRemote ? null : camera.takeAddedEvent();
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
        switch (declared(code) ? code : -1) {
            case 0x1001:
                data = deviceInfo(camera, operations);
                break;
            case 0x1002:
                camera.sessionsOpened++;
                card.clearEvents();
                waitingShots.clear();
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
                int handle = parameter(parameters, 0);
                boolean waitingShot = sonyPcRemote && handle == SONY_PC_REMOTE_HANDLE;
                if (waitingShot) handle = waitingShots.isEmpty() ? 0 : waitingShots.peek();
                File file = card.file(handle);
                if (file == null) {
                    response = INVALID_OBJECT_HANDLE;
                } else {
                    try {
                        data = code == 0x1008 ? objectInfo(file) : Files.readAllBytes(file.toPath());
                        if (waitingShot && code == 0x1009) waitingShots.poll();
                    } catch (IOException error) {
                        response = INVALID_OBJECT_HANDLE;
                    }
                }
                break;
            case 0x9116:
                data = canonEvents(newShots());
                break;
            case 0x90C7:
                data = nikonEvents(newShots());
                break;
            case 0x9209:
                waitingShots.addAll(newShots());
                data = sonyProperties(waitingShots.size());
                break;
            case -1:
                response = OPERATION_NOT_SUPPORTED;
                break;
            default:
                // CloseSession and the vendor mode and handshake operations only answer OK.
        }
        if (data != null) containers.add(container(2, code, transaction, new int[0], data));
        containers.add(container(3, response, transaction, new int[0], new byte[0]));
    }

    private static int parameter(int[] parameters, int index) {
        return index < parameters.length ? parameters[index] : 0;
    }

    private boolean declared(int code) {
        return Arrays.stream(operations).anyMatch(operation -> operation == code);
    }

    /** Every shot announced since the last call. */
    private List<Integer> newShots() {
        List<Integer> shots = new ArrayList<>();
        for (Integer handle = camera.takeAddedEvent(); handle != null; handle = camera.takeAddedEvent()) {
            shots.add(handle);
        }
        return shots;
    }

    /** Canon's GetEvent batch: an ObjectAddedEx record (length, code, handle) a shot, then the terminator. */
    private static byte[] canonEvents(List<Integer> shots) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int handle : shots) {
            putUint32(out, 12);
            putUint32(out, 0xC181);
            putUint32(out, handle);
        }
        putUint32(out, 8);
        putUint32(out, 0);
        return out.toByteArray();
    }

    /** Nikon's GetEvent data: a uint16 count, then an ObjectAdded code and handle a shot. */
    private static byte[] nikonEvents(List<Integer> shots) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        putUint16(out, shots.size());
        for (int handle : shots) {
            putUint16(out, 0x4002);
            putUint32(out, handle);
        }
        return out.toByteArray();
    }

    /**
     * Sony's property block: a 64-bit count, then ObjectInMemory (0xD215, uint16, read-only,
     * enabled, default, current, no form), whose value is above 0x8000 while shots wait.
     */
    private static byte[] sonyProperties(int waiting) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        putUint32(out, 1);
        putUint32(out, 0);
        putUint16(out, 0xD215);
        putUint16(out, 0x0004);
        out.write(0);
        out.write(1);
        putUint16(out, 0x8000);
        putUint16(out, 0x8000 + waiting);
        out.write(0);
        return out.toByteArray();
    }

    private static byte[] deviceInfo(CameraStandIn camera, int[] operations) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        putUint16(out, 100);
        putUint32(out, 0);
        putUint16(out, 100);
        putString(out, "");
        putUint16(out, 0);
        putUint16Array(out, operations);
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
