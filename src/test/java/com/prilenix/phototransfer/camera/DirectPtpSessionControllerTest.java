/*
 * Checks that DirectPtpSessionController switches sessions in order. It creates the next session
 * only after the previous close completes, and drops requests that are superseded meanwhile.
 * Runnable::run makes all controller work synchronous. FakeSession logs connect and close, and its
 * closed future stays pending until the test completes it.
 */
package com.prilenix.phototransfer.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

public class DirectPtpSessionControllerTest {
    private final List<String> log = new ArrayList<>();
    private final List<FakeSession> sessions = new ArrayList<>();
    private final DirectPtpSessionController<FakeSession> controller =
            new DirectPtpSessionController<>(Runnable::run, (token, deviceId) -> {
                log.add("create " + deviceId);
                FakeSession session = new FakeSession(deviceId);
                sessions.add(session);
                return session;
            });

    @Test
    public void newestRequestIsInstalledOnlyAfterThePreviousSessionHasClosed() {
        controller.connect(1);
        controller.connect(2);
        controller.connect(3);
        // Device 2 is superseded by 3 before session 1 finishes closing, so only create 1, connect
        // 1 and close 1 appear.
        assertEquals(List.of("create 1", "connect 1", "close 1"), log);

        // Completing the close lets the newest request, device 3, be created and connected.
        sessions.get(0).closed.complete(null);
        assertEquals(List.of("create 1", "connect 1", "close 1", "create 3", "connect 3"), log);
        assertEquals(3, controller.currentSession().deviceId());

        // A repeat connect(3) logs connect 3 with no new create, so the session is reused.
        // cancelDevice then closes it and clears the current session.
        controller.connect(3);
        controller.cancelDevice(3);
        assertEquals("connect 3", log.get(5));
        assertEquals("close 3", log.get(6));
        assertNull(controller.currentSession());
    }

    private final class FakeSession implements DirectPtpSessionController.Session {
        private final int deviceId;
        /**
         * Pending until the test completes it, so closing stays unfinished; every closeAsync
         * returns this same future.
         */
        private final CompletableFuture<Void> closed = new CompletableFuture<>();

        private FakeSession(int deviceId) {
            this.deviceId = deviceId;
        }

        @Override
        public int deviceId() {
            return deviceId;
        }

        @Override
        public void connect() {
            log.add("connect " + deviceId);
        }

        @Override
        public CompletionStage<Void> closeAsync() {
            log.add("close " + deviceId);
            return closed;
        }
    }
}
