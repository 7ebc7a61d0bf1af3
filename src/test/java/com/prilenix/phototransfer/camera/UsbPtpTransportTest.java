/*
 * Tests UsbPtpTransport over scripted bulk pipes, and AndroidPtpUsbIo's event subscription over a
 * simulated interrupt pipe. ScriptedIo records every byte the transport writes and serves queued
 * reply containers, so a test can check both the command sent and how data and response phases
 * become a PtpResult or an exception. InterruptPipe reaps any completed request, cancelled ones
 * included, which lets the last test prove that a closed subscription stops waiting before the
 * next one starts. container and header build little-endian PTP containers behind a 12-byte header
 * of length, type, code and transaction.
 */
package com.prilenix.phototransfer.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class UsbPtpTransportTest {
    @Test
    public void returnsDataPhaseThenChecksResponse() throws Exception {
        // Replies are consumed in order: a data container (type 2) with the payload, then a
        // response container (type 3) with 0x2001, the standard PTP OK code.
        ScriptedIo io = new ScriptedIo()
                .reply(container(2, 0x1004, 0, new byte[] {1, 0, 0, 0, 1, 0, 1, 0}))
                .reply(container(3, 0x2001, 0, new byte[0]));
        PtpResult result = new UsbPtpTransport(io, 0, 1000, 1024).execute(0x1004);
        assertArrayEquals(new byte[] {1, 0, 0, 0, 1, 0, 1, 0}, result.data());
        // With no parameters the command container is only its 12-byte header, of type 1 and
        // transaction 0, so the written bytes must match it exactly.
        assertArrayEquals(container(1, 0x1004, 0, new byte[0]), io.written.toByteArray());
    }

    @Test
    public void responseOnlyGivesEmptyData() throws Exception {
        ScriptedIo io = new ScriptedIo().reply(container(3, 0x2001, 5, new byte[0]));
        // A response with no data container before it gives an empty data array, not null.
        assertEquals(0, new UsbPtpTransport(io, 5, 1000, 1024).execute(0x1002, 1).data().length);
    }

    @Test
    public void failingResponseCodeBecomesPtpExceptionWithItsCode() {
        // 0x2019 is the standard PTP Device Busy code; the exception keeps it, and isDeviceBusy
        // recognises it.
        ScriptedIo io = new ScriptedIo().reply(container(3, 0x2019, 0, new byte[0]));
        PtpException error = assertThrows(PtpException.class,
                () -> new UsbPtpTransport(io, 0, 1000, 1024).execute(0x1007, 1, 0, 0));
        assertEquals(0x2019, error.responseCode());
        assertTrue(error.isDeviceBusy());
    }

    @Test
    public void brokenReadReportsOperationAndPhase() {
        // The header promises 100 payload bytes but the script ends after it, so the next read
        // throws IOException. This must surface as a transport error naming the operation and the
        // read-data phase.
        ScriptedIo io = new ScriptedIo().reply(header(2, 0x1009, 0, 100));
        PtpTransportException error = assertThrows(PtpTransportException.class,
                () -> new UsbPtpTransport(io, 0, 1000, 1024).executeTo(0x1009, new ByteArrayOutputStream(), 1000, 7));
        assertEquals(0x1009, error.operation());
        assertEquals(PtpTransportException.Phase.READ_DATA, error.phase());
        assertEquals("PTP诊断：操作=GetObject(0x1009)，阶段=读取数据", CameraStatusFormatter.diagnosticForLog(error));
    }

    @Test
    public void oversizedDataPhaseIsRefusedBeforeItIsRead() {
        // The header claims 5000 bytes against the 4000-byte limit given to executeTo, so the
        // transport must fail from the header alone. The error then carries a negative code
        // instead of a device code, and nothing reaches target.
        ScriptedIo io = new ScriptedIo().reply(header(2, 0x1009, 0, 5_000));
        ByteArrayOutputStream target = new ByteArrayOutputStream();
        PtpException error = assertThrows(PtpException.class,
                () -> new UsbPtpTransport(io, 0, 1000, 1024).executeTo(0x1009, target, 4_000, 7));
        assertTrue(error.responseCode() < 0);
        assertEquals(0, target.size());
    }

    @Test
    public void closedEventSubscriptionHasLeftTheConnectionBeforeTheNextOneWaits() throws Exception {
        InterruptPipe pipe = new InterruptPipe();
        // InterruptPipe ignores the objects passed as interface and endpoints, so plain strings
        // are enough here.
        AndroidPtpUsbIo io = AndroidPtpUsbIo.open(pipe, "interface", "bulkIn", "bulkOut", "interruptIn", "test");
        BlockingQueue<Object> first = new LinkedBlockingQueue<>();
        PtpEventSource.Subscription old = io.subscribeStandardEvents(listener(first));
        // Waits until one thread is blocked in waitForRequest for this subscription.
        pipe.awaitWaiters(1);
        old.close();
        // close must not return while the old waiter still waits; otherwise that waiter could reap
        // the next subscription's completion and hand it to first.
        assertEquals(0, pipe.waiters());

        BlockingQueue<Object> second = new LinkedBlockingQueue<>();
        io.subscribeStandardEvents(listener(second));
        pipe.awaitWaiters(1);
        // Completes the most recently queued request, which belongs to the new subscription, with
        // an ObjectAdded event (0x4002) whose single parameter is 7.
        pipe.complete(container(4, 0x4002, 0, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(7).array()));
        Object received = second.poll(5, TimeUnit.SECONDS);
        assertTrue(String.valueOf(received), received instanceof PtpEvent && ((PtpEvent) received).parameter(0) == 7);
        // first must have received nothing, neither the event nor a failure from its cancelled
        // request.
        assertTrue(first.isEmpty());
        io.close();
    }

    /**
     * Puts events and failures into one queue, so a test can tell which of the two arrived.
     */
    private static PtpEventSource.Listener listener(BlockingQueue<Object> received) {
        return new PtpEventSource.Listener() {
            @Override
            public void onEvent(PtpEvent event) {
                received.add(event);
            }

            @Override
            public void onFailure(IOException exception) {
                received.add(exception);
            }
        };
    }

    /**
     * The length field counts the 12 header bytes plus the payload, e.g. 20 for an 8-byte payload;
     * type and code are narrowed to 16 bits.
     */
    static byte[] container(int type, int code, int transaction, byte[] payload) {
        ByteBuffer buffer = ByteBuffer.allocate(12 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(12 + payload.length).putShort((short) type).putShort((short) code).putInt(transaction);
        return buffer.put(payload).array();
    }

    /**
     * Only the header, whose length field still claims the payload, for replies that promise more
     * data than actually follows.
     */
    private static byte[] header(int type, int code, int transaction, int payloadLength) {
        ByteBuffer buffer = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
        return buffer.putInt(12 + payloadLength).putShort((short) type).putShort((short) code)
                .putInt(transaction).array();
    }

    /**
     * The interrupt pipe as Android's connection gives it: requestWait reaps whichever request has
     * completed, a cancelled one included, and a waiting thread notices that only when it next looks.
     */
    static final class InterruptPipe implements AndroidPtpUsbIo.ConnectionOperations {
        /**
         * Requests reaped in arrival order; cancelled requests are added here too.
         */
        private final List<Object> completed = new ArrayList<>();
        /**
         * The buffer handed in with each queued request, kept so complete can write the event into
         * it.
         */
        private final Map<Object, ByteBuffer> queued = new HashMap<>();
        /**
         * complete always targets the request queued last.
         */
        private Object lastQueued;
        /**
         * Threads currently inside waitForRequest; read and changed only under the pipe's monitor.
         */
        private int waiters;

        synchronized void complete(byte[] event) {
            // Needs a request to have been queued first, otherwise get returns null and put
            // throws, so tests call this only after awaitWaiters.
            queued.get(lastQueued).put(event);
            completed.add(lastQueued);
        }

        synchronized int waiters() {
            return waiters;
        }

        /**
         * Polls every 5 ms for up to 5 seconds and returns either way, leaving the assertion that
         * follows to catch a timeout.
         */
        void awaitWaiters(int count) throws InterruptedException {
            long end = System.currentTimeMillis() + 5_000;
            while (waiters() != count && System.currentTimeMillis() < end) Thread.sleep(5);
        }

        @Override
        public synchronized Object waitForRequest() {
            waiters++;
            try {
                while (completed.isEmpty()) {
                    try {
                        // Nothing here calls notify, so each waiter re-checks completed on its own
                        // about every 20 ms; the timed wait also lets complete and cancelRequest
                        // take the monitor.
                        wait(20);
                    } catch (InterruptedException ignored) {
                        // Android's requestWait does not end on an interrupt either.
                    }
                }
                // Hands out the oldest completion no matter who queued it, as requestWait does.
                return completed.remove(0);
            } finally {
                // Runs however the wait ends, so the waiter count stays exact for the tests.
                waiters--;
            }
        }

        @Override
        public synchronized boolean queueRequest(Object request, ByteBuffer buffer) {
            queued.put(request, buffer);
            lastQueued = request;
            return true;
        }

        @Override
        public synchronized void cancelRequest(Object request) {
            // A cancelled request counts as completed, so a thread blocked in waitForRequest wakes
            // up and receives it.
            completed.add(request);
        }

        @Override
        public Object createRequest(Object endpoint) {
            return new Object();
        }

        @Override
        public boolean claimInterface(Object usbInterface) {
            return true;
        }

        @Override
        public int bulkTransfer(Object bulkEndpoint, byte[] buffer, int offset, int length, int timeoutMs) {
            // Bulk transfers always fail here; only the interrupt path is exercised.
            return -1;
        }

        @Override
        public void closeRequest(Object request) {
        }

        @Override
        public void releaseInterface(Object usbInterface) {
        }

        @Override
        public void close() {
        }
    }

    /** The camera's side of the bulk pipes: replies are read one container per transfer. */
    static final class ScriptedIo implements PtpUsbIo {
        final ByteArrayOutputStream written = new ByteArrayOutputStream();
        private final Deque<byte[]> replies = new ArrayDeque<>();
        /**
         * Read position inside the head reply, so one reply can be served across several smaller
         * reads.
         */
        private int offset;

        ScriptedIo reply(byte[] bytes) {
            replies.add(bytes);
            return this;
        }

        @Override
        public int write(byte[] data, int dataOffset, int length, int timeoutMs) {
            written.write(data, dataOffset, length);
            return length;
        }

        @Override
        public int read(byte[] data, int dataOffset, int length, int timeoutMs) throws IOException {
            byte[] head = replies.peek();
            // An exhausted script behaves like a timed-out transfer.
            if (head == null) throw new IOException("USB read timed out");
            // A read never crosses into the next reply. For example, a 20-byte reply read with
            // length 1024 returns 20, while with length 12 it returns 12 and then 8 on the next
            // call.
            int count = Math.min(length, head.length - offset);
            System.arraycopy(head, offset, data, dataOffset, count);
            offset += count;
            if (offset == head.length) {
                replies.poll();
                offset = 0;
            }
            return count;
        }

        @Override
        public boolean supportsStandardEvents() {
            // Reporting no standard events keeps these tests on the bulk pipes only.
            return false;
        }

        @Override
        public PtpEventSource.Subscription subscribeStandardEvents(PtpEventSource.Listener listener) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void close() {
        }
    }
}
