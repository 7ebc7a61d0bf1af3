/*
 * Carries PTP bytes over an Android USB connection. The public open picks an interface and
 * endpoints through the selection policy, opens the device and claims the interface, closing the
 * connection again if the claim fails. Writes go straight to bulk-out. Reads pull up to 16 KiB
 * from bulk-in into a read-ahead buffer and hand it out in caller-sized pieces under readMonitor.
 * With an interrupt endpoint, one event subscription at a time runs a daemon thread that queues a
 * request, waits, parses the event and passes it to the listener. ConnectionOperations keeps
 * Android types behind Object, so the package-private open overloads accept any implementation.
 */
package com.prilenix.phototransfer.camera;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AndroidPtpUsbIo implements PtpUsbIo {
    /**
     * Everything the class does to the device goes through these calls; endpoints, interface and
     * requests are opaque Objects that the implementation casts back.
     */
    interface ConnectionOperations {
        boolean claimInterface(Object usbInterface);

        int bulkTransfer(
                Object bulkEndpoint,
                byte[] buffer,
                int offset,
                int length,
                int timeoutMs);

        Object createRequest(Object endpoint) throws IOException;

        boolean queueRequest(Object request, ByteBuffer buffer);

        Object waitForRequest();

        void cancelRequest(Object request);

        void closeRequest(Object request);

        void releaseInterface(Object usbInterface);

        void close();
    }

    /**
     * Size of the direct buffer reused for each interrupt transfer; one event must fit in it.
     */
    private static final int PTP_EVENT_BUFFER_BYTES = 64;
    /**
     * Each bulk-in transfer asks for this full size, whatever the caller requested, and later
     * reads are served from the leftover.
     */
    private static final int USB_READ_AHEAD_BYTES = 16_384;

    private final ConnectionOperations connection;
    private final Object usbInterface;
    private final Object bulkIn;
    private final Object bulkOut;
    private final Object interruptIn;
    private final String endpointDiagnostics;
    /**
     * Set once by close and checked before and after each transfer, so a transfer that finishes
     * after close reports an IOException rather than returning its data.
     */
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Guards readAhead, readAheadOffset and readAheadLength, so concurrent readers never split one
     * transfer's bytes between them.
     */
    private final Object readMonitor = new Object();
    /**
     * Guards activeSubscription only; it is never held while a subscription is closed or joined.
     */
    private final Object subscriptionMonitor = new Object();
    private final byte[] readAhead = new byte[USB_READ_AHEAD_BYTES];
    /**
     * Unread bytes are readAhead[readAheadOffset, readAheadLength); both fields drop to 0 once
     * that range is empty.
     */
    private int readAheadOffset;
    private int readAheadLength;
    /**
     * At most one subscription exists at a time; it is null when none is running.
     */
    private EventSubscription activeSubscription;

    private AndroidPtpUsbIo(
            ConnectionOperations connection,
            Object usbInterface,
            Object bulkIn,
            Object bulkOut,
            Object interruptIn,
            String endpointDiagnostics) {
        this.connection = connection;
        this.usbInterface = usbInterface;
        this.bulkIn = bulkIn;
        this.bulkOut = bulkOut;
        this.interruptIn = interruptIn;
        this.endpointDiagnostics = endpointDiagnostics;
    }

    /**
     * Describes every interface and endpoint for the selection policy and turns its
     * IllegalArgumentException into an IOException. Endpoints and diagnostics are resolved before
     * openDevice, so an error in that step leaves no connection to close.
     */
    public static AndroidPtpUsbIo open(
            UsbManager manager,
            UsbDevice device) throws IOException {
        Objects.requireNonNull(manager, "manager");
        Objects.requireNonNull(device, "device");
        UsbEndpointSelectionPolicy.Selection selection;
        try {
            selection = UsbEndpointSelectionPolicy.select(
                    describeInterfaces(device),
                    CameraDriverFactory.allowsNonStillImageBulkInterface(
                            device.getVendorId(),
                            device.getProductId()));
        } catch (IllegalArgumentException error) {
            throw new IOException(error.getMessage(), error);
        }

        UsbInterface selectedInterface = device.getInterface(selection.interfaceIndex);
        UsbEndpoint bulkIn = selectedInterface.getEndpoint(selection.bulkIn.endpointIndex);
        UsbEndpoint bulkOut = selectedInterface.getEndpoint(selection.bulkOut.endpointIndex);
        UsbEndpoint interruptIn = selection.interruptIn == null
                ? null
                : selectedInterface.getEndpoint(selection.interruptIn.endpointIndex);
        String diagnostics = diagnostics(
                selection.interfaceIndex,
                selectedInterface,
                bulkIn,
                bulkOut,
                interruptIn);

        // openDevice returns null when the device cannot be opened, so that case becomes an
        // IOException here.
        UsbDeviceConnection connection = manager.openDevice(device);
        if (connection == null) {
            throw new IOException("Unable to open USB device for PTP");
        }
        return open(
                new AndroidConnectionOperations(connection),
                selectedInterface,
                bulkIn,
                bulkOut,
                interruptIn,
                diagnostics);
    }

    /**
     * Without an interrupt endpoint, supportsStandardEvents returns false and
     * subscribeStandardEvents throws.
     */
    static AndroidPtpUsbIo open(
            ConnectionOperations connection,
            Object selectedInterface,
            Object bulkIn,
            Object bulkOut,
            String endpointDiagnostics) throws IOException {
        return open(
                connection,
                selectedInterface,
                bulkIn,
                bulkOut,
                null,
                endpointDiagnostics);
    }

    /**
     * interruptIn may be null; the other arguments may not. When the claim throws or returns
     * false, the connection is closed, but no release is attempted because nothing was claimed;
     * close errors are added as suppressed to the thrown IOException.
     */
    static AndroidPtpUsbIo open(
            ConnectionOperations connection,
            Object selectedInterface,
            Object bulkIn,
            Object bulkOut,
            Object interruptIn,
            String endpointDiagnostics) throws IOException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(selectedInterface, "usbInterface");
        Objects.requireNonNull(bulkIn, "bulkIn");
        Objects.requireNonNull(bulkOut, "bulkOut");
        Objects.requireNonNull(endpointDiagnostics, "endpointDiagnostics");
        boolean claimed;
        try {
            claimed = connection.claimInterface(selectedInterface);
        } catch (RuntimeException error) {
            IOException exception = new IOException(
                    "Unable to claim PTP Still Image interface",
                    error);
            closeAfterFailedClaim(connection, exception);
            throw exception;
        }
        if (!claimed) {
            IOException exception = new IOException(
                    "Unable to claim PTP Still Image interface");
            closeAfterFailedClaim(connection, exception);
            throw exception;
        }
        return new AndroidPtpUsbIo(
                connection,
                selectedInterface,
                bulkIn,
                bulkOut,
                interruptIn,
                endpointDiagnostics);
    }

    public String endpointDiagnostics() {
        return endpointDiagnostics;
    }

    @Override
    public int write(byte[] data, int offset, int length, int timeoutMs)
            throws IOException {
        // Checked on both sides of the transfer, because close may run on another thread while
        // bulkTransfer blocks.
        ensureOpen();
        int written = connection.bulkTransfer(
                bulkOut,
                data,
                offset,
                length,
                timeoutMs);
        ensureOpen();
        return written;
    }

    /**
     * The range test is written as offset > data.length - length so it cannot overflow. For
     * example, with data.length 10, offset 8 and length 4, 8 > 6 throws. A zero length returns 0
     * without touching the connection or the closed flag.
     */
    @Override
    public int read(byte[] data, int offset, int length, int timeoutMs)
            throws IOException {
        Objects.requireNonNull(data, "buffer");
        if (offset < 0 || length < 0 || offset > data.length - length) {
            throw new IndexOutOfBoundsException("Invalid PTP USB read range");
        }
        if (length == 0) {
            return 0;
        }
        ensureOpen();
        synchronized (readMonitor) {
            ensureOpen();
            // Leftover bytes are returned alone, even if fewer than requested, with no new
            // transfer. For example, with 1,000 bytes received and length 512, the first call
            // returns 512, and the next returns 488 and empties the buffer.
            int copied = copyReadAhead(data, offset, length);
            if (copied > 0) {
                return copied;
            }
            // Always requests the whole read-ahead buffer; a result of 0 or less from bulkTransfer
            // is returned unchanged, and the buffer stays empty.
            int received = connection.bulkTransfer(
                    bulkIn,
                    readAhead,
                    0,
                    readAhead.length,
                    timeoutMs);
            ensureOpen();
            if (received <= 0) {
                return received;
            }
            // The read-ahead window is never set past the array, even if the connection reports
            // more bytes than it was given.
            if (received > readAhead.length) {
                throw new IOException("PTP USB read exceeded the supplied buffer");
            }
            readAheadOffset = 0;
            readAheadLength = received;
            return copyReadAhead(data, offset, length);
        }
    }

    @Override
    public boolean supportsStandardEvents() {
        // Turns false after close, even when an interrupt endpoint exists.
        return interruptIn != null && !closed.get();
    }

    @Override
    public PtpEventSource.Subscription subscribeStandardEvents(PtpEventSource.Listener listener)
            throws IOException {
        Objects.requireNonNull(listener, "listener");
        ensureOpen();
        if (interruptIn == null) {
            throw new IOException("PTP USB interrupt endpoint is unavailable");
        }
        // Under the monitor the closed flag is checked again and the single slot is tested, so two
        // concurrent callers cannot both start threads; a second subscription throws until the
        // first one has cleared the slot.
        synchronized (subscriptionMonitor) {
            ensureOpen();
            if (activeSubscription != null) {
                throw new IOException("A standard PTP event subscription is already active");
            }
            Object request = connection.createRequest(interruptIn);
            EventSubscription subscription = new EventSubscription(
                    request,
                    listener);
            activeSubscription = subscription;
            subscription.start();
            return subscription;
        }
    }

    /**
     * Caller must hold readMonitor. It copies min(available, length) bytes and resets both indices
     * once the window is drained, so the next transfer writes from index 0.
     */
    private int copyReadAhead(byte[] data, int offset, int length) {
        int available = readAheadLength - readAheadOffset;
        if (available <= 0) {
            return 0;
        }
        int copied = Math.min(available, length);
        System.arraycopy(readAhead, readAheadOffset, data, offset, copied);
        readAheadOffset += copied;
        if (readAheadOffset == readAheadLength) {
            readAheadOffset = 0;
            readAheadLength = 0;
        }
        return copied;
    }

    @Override
    public void close() {
        // compareAndSet makes teardown run once; later or concurrent calls return immediately.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        EventSubscription subscription;
        // The subscription is only read under the monitor and closed outside it, because its close
        // joins the event thread, whose exit path also takes subscriptionMonitor; holding it here
        // would deadlock.
        synchronized (subscriptionMonitor) {
            subscription = activeSubscription;
        }
        if (subscription != null) {
            subscription.close();
        }
        // The connection is closed even if releasing the interface throws.
        try {
            connection.releaseInterface(usbInterface);
        } finally {
            connection.close();
        }
    }

    private void ensureOpen() throws IOException {
        if (closed.get()) {
            throw new IOException("PTP USB connection is closed");
        }
    }

    /**
     * Used only when the interface was never claimed, so it closes without releasing and keeps the
     * claim error as the primary exception.
     */
    private static void closeAfterFailedClaim(
            ConnectionOperations connection,
            IOException exception) {
        try {
            connection.close();
        } catch (RuntimeException error) {
            exception.addSuppressed(error);
        }
    }

    /**
     * List positions match getInterface and getEndpoint indices, which the selection indices are
     * later used against in open.
     */
    private static List<UsbEndpointSelectionPolicy.InterfaceInfo> describeInterfaces(
            UsbDevice device) {
        List<UsbEndpointSelectionPolicy.InterfaceInfo> interfaces =
                new ArrayList<>();
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            List<UsbEndpointSelectionPolicy.EndpointInfo> endpoints =
                    new ArrayList<>();
            for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                endpoints.add(new UsbEndpointSelectionPolicy.EndpointInfo(
                        endpoint.getType(),
                        endpoint.getDirection()));
            }
            interfaces.add(new UsbEndpointSelectionPolicy.InterfaceInfo(
                    usbInterface.getInterfaceClass(),
                    endpoints));
        }
        return interfaces;
    }

    /**
     * Formats addresses as two hex digits, for example 0x81, and a missing interrupt endpoint as
     * none.
     */
    private static String diagnostics(
            int interfaceIndex,
            UsbInterface usbInterface,
            UsbEndpoint bulkIn,
            UsbEndpoint bulkOut,
            UsbEndpoint interruptIn) {
        return String.format(
                Locale.US,
                "interfaceIndex=%d interfaceId=%d class=%d bulkIn=0x%02X bulkOut=0x%02X interruptIn=%s",
                interfaceIndex,
                usbInterface.getId(),
                usbInterface.getInterfaceClass(),
                bulkIn.getAddress(),
                bulkOut.getAddress(),
                interruptIn == null
                        ? "none"
                        : String.format(Locale.US, "0x%02X", interruptIn.getAddress()));
    }

    /**
     * Clears the slot only if it still holds this subscription, so a late clear from an ended
     * subscription cannot drop a newer one.
     */
    private void clearActiveSubscription(EventSubscription subscription) {
        synchronized (subscriptionMonitor) {
            if (activeSubscription == subscription) {
                activeSubscription = null;
            }
        }
    }

    /**
     * Owns one interrupt request and the thread that waits on it; close and the thread's own exit
     * path share the cleanup steps through the atomic flags.
     */
    private final class EventSubscription
            implements PtpEventSource.Subscription, Runnable {
        private final Object request;
        private final PtpEventSource.Listener listener;
        /**
         * True until close or the loop exits; close uses its true-to-false change to decide
         * whether to cancel the queued request.
         */
        private final AtomicBoolean active = new AtomicBoolean(true);
        /**
         * Lets close and the exiting thread both call closeRequestOnce while the request is closed
         * only once.
         */
        private final AtomicBoolean requestClosed = new AtomicBoolean();
        /**
         * Set first by close, so errors caused by the cancellation are not reported to the
         * listener.
         */
        private final AtomicBoolean cancellationRequested = new AtomicBoolean();
        private final ByteBuffer buffer =
                ByteBuffer.allocateDirect(PTP_EVENT_BUFFER_BYTES);
        private final Thread thread;

        private EventSubscription(Object request, PtpEventSource.Listener listener) {
            this.request = Objects.requireNonNull(request, "request");
            this.listener = listener;
            // Daemon thread, so a subscription never keeps the process alive.
            thread = new Thread(this, "ptp-usb-events");
            thread.setDaemon(true);
        }

        private void start() {
            thread.start();
        }

        @Override
        public void run() {
            IOException failure = null;
            try {
                while (active.get() && !closed.get()) {
                    ((Buffer) buffer).clear();
                    if (!connection.queueRequest(request, buffer)) {
                        throw new IOException(
                                "Unable to queue PTP interrupt request");
                    }
                    Object completed = connection.waitForRequest();
                    // A cancel can wake the wait, so the flags are checked before the result is
                    // trusted, and the thread exits without parsing or reporting.
                    if (!active.get() || closed.get()) {
                        return;
                    }
                    // Only this request is queued on the connection, so any other completed
                    // request is treated as an error.
                    if (completed != request) {
                        throw new IOException("Unexpected USB request completed");
                    }
                    // Position marks the bytes received. For example, a 12-byte event leaves
                    // position 12, and flip followed by get copies exactly those 12 bytes.
                    int length = buffer.position();
                    byte[] payload = new byte[length];
                    ((Buffer) buffer).flip();
                    buffer.get(payload);
                    PtpEvent event = PtpEventParser.parse(payload, length);
                    listener.onEvent(event);
                }
            } catch (IOException error) {
                // Errors arriving after close or cancellation are dropped, since the cancel itself
                // can cause them.
                if (!cancellationRequested.get() && !closed.get()) {
                    failure = error;
                }
            } catch (RuntimeException error) {
                if (!cancellationRequested.get() && !closed.get()) {
                    failure = new IOException(
                            "PTP interrupt listener failed",
                            error);
                }
            } finally {
                // On every exit the thread marks itself inactive, closes the request and frees the
                // slot before reporting, so the listener may subscribe again from onFailure.
                active.set(false);
                closeRequestOnce();
                clearActiveSubscription(this);
                if (failure != null
                        && !cancellationRequested.get()) {
                    // Listener failures are swallowed so the thread still ends cleanly.
                    try {
                        listener.onFailure(failure);
                    } catch (RuntimeException | Error ignored) {
                    }
                }
            }
        }

        @Override
        public void close() {
            cancellationRequested.set(true);
            if (active.compareAndSet(true, false)) {
                try {
                    connection.cancelRequest(request);
                } catch (RuntimeException ignored) {
                }
            }
            closeRequestOnce();
            // The slot is freed only once the event thread has left requestWait, so a new
            // subscription never waits on the connection beside it.
            if (Thread.currentThread() != thread) {
                try {
                    thread.join();
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
            clearActiveSubscription(this);
            thread.interrupt();
        }

        private void closeRequestOnce() {
            if (requestClosed.compareAndSet(false, true)) {
                try {
                    connection.closeRequest(request);
                } catch (RuntimeException ignored) {
                }
            }
        }
    }

    /**
     * Casts each Object back to its Android type, so passing objects from any other implementation
     * throws ClassCastException.
     */
    private static final class AndroidConnectionOperations
            implements ConnectionOperations {
        private final UsbDeviceConnection connection;

        private AndroidConnectionOperations(UsbDeviceConnection connection) {
            this.connection = connection;
        }

        @Override
        public boolean claimInterface(Object usbInterface) {
            // force is true, so Android may detach a kernel driver holding the interface.
            return connection.claimInterface(
                    (UsbInterface) usbInterface,
                    true);
        }

        @Override
        public int bulkTransfer(
                Object bulkEndpoint,
                byte[] buffer,
                int offset,
                int length,
                int timeoutMs) {
            return connection.bulkTransfer(
                    (UsbEndpoint) bulkEndpoint,
                    buffer,
                    offset,
                    length,
                    timeoutMs);
        }

        @Override
        public Object createRequest(Object endpoint) throws IOException {
            // A request that fails to initialize is closed before throwing, so the caller never
            // holds a half-built request.
            UsbRequest request = new UsbRequest();
            if (!request.initialize(connection, (UsbEndpoint) endpoint)) {
                request.close();
                throw new IOException("Unable to initialize PTP interrupt request");
            }
            return request;
        }

        @Override
        public boolean queueRequest(Object request, ByteBuffer buffer) {
            return ((UsbRequest) request).queue(buffer);
        }

        @Override
        public Object waitForRequest() {
            // requestWait returns whichever request completes on the whole connection, which is
            // why run rejects any request other than its own.
            return connection.requestWait();
        }

        @Override
        public void cancelRequest(Object request) {
            ((UsbRequest) request).cancel();
        }

        @Override
        public void closeRequest(Object request) {
            ((UsbRequest) request).close();
        }

        @Override
        public void releaseInterface(Object usbInterface) {
            connection.releaseInterface((UsbInterface) usbInterface);
        }

        @Override
        public void close() {
            connection.close();
        }
    }
}
