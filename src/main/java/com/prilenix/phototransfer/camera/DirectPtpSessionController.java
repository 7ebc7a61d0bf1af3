/*
 * Keeps at most one physical PTP session open and at most one connection request waiting, with all
 * state guarded by this object's monitor. connect hands out rising tokens. A request for another
 * device detaches the active entry and starts its closeAsync. When that stage settles, finishClose
 * runs on the serial executor and installs whichever request is pending at that moment.
 * cancelDevice and closeAll drop the waiting request, detach a matching session and bump nextToken
 * so older tokens stop being latest. Factory calls and closeAsync run outside the monitor, so
 * install checks by identity that its request is still pending.
 */
package com.prilenix.phototransfer.camera;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

/**
 * Owns the single physical PTP session while allowing callers to express their newest intent.
 *
 * <p>Only one connection request can wait. Calls that occur while that request is closing will
 * replace each other, which keeps physical attach and detach events ordered without an
 * unbounded queue.</p>
 */
public final class DirectPtpSessionController<S extends DirectPtpSessionController.Session> {
    public interface Session {
        int deviceId();

        void connect();

        CompletionStage<Void> closeAsync();
    }

    /**
     * Called outside the monitor; throwing or returning null is reported through onCreationFailed,
     * and nothing is installed.
     */
    public interface Factory<S> {
        S create(long requestToken, int deviceId);
    }

    /**
     * onInstalled runs while the controller's monitor is held, so a callback that calls back into
     * the controller reenters the same lock on the same thread.
     */
    public interface Observer<S> {
        default void onInstalled(long requestToken, S session) {}

        default void onCreationFailed(long requestToken, RuntimeException exception) {}
    }

    private static final class Entry<S> {
        private final long token;
        private final S session;

        private Entry(long token, S session) {
            this.token = token;
            this.session = session;
        }
    }

    private static final class Pending {
        private final long token;
        private final int deviceId;

        private Pending(long token, int deviceId) {
            this.token = token;
            this.deviceId = deviceId;
        }
    }

    private final Executor serialExecutor;
    private final Factory<S> factory;
    private final Observer<S> observer;
    /**
     * Installed session with its token, or null when none is open or while a detached one is
     * closing.
     */
    private Entry<S> active;
    /**
     * Single waiting request; a newer connect overwrites it, so intermediate requests are dropped
     * rather than queued.
     */
    private Pending pending;
    /**
     * Last token issued or invalidated; it starts at 0, so the first request gets 1 and 0 can
     * stand for no session.
     */
    private long nextToken;
    /**
     * True from registerCloseLocked until finishClose, while a detached session's close has not
     * settled.
     */
    private boolean closeInProgress;
    /**
     * Future of the running close, handed to callers that arrive during it; starts already
     * completed.
     */
    private CompletableFuture<Void> ownershipClose = CompletableFuture.completedFuture(null);

    public DirectPtpSessionController(
            Executor serialExecutor,
            Factory<S> factory) {
        this(serialExecutor, factory, new Observer<S>() {});
    }

    public DirectPtpSessionController(
            Executor serialExecutor,
            Factory<S> factory,
            Observer<S> observer) {
        this.serialExecutor = Objects.requireNonNull(serialExecutor, "serialExecutor");
        this.factory = Objects.requireNonNull(factory, "factory");
        this.observer = Objects.requireNonNull(observer, "observer");
    }

    public long connect(int deviceId) {
        final Entry<S> closing;
        final Pending installable;
        final CompletableFuture<Void> closure;
        final long token;
        final Entry<S> existing;
        synchronized (this) {
            Entry<S> current = active;
            // Same device with nothing waiting: reuse the open session and its token, and call
            // connect on it again.
            if (current != null && current.session.deviceId() == deviceId && pending == null) {
                existing = current;
                token = current.token;
                installable = null;
                closing = null;
                closure = null;
            } else {
                // A repeated request for the device already waiting returns that request's token
                // without issuing a new one.
                if (pending != null && pending.deviceId == deviceId) return pending.token;

                // Tokens rise by one per request, e.g. nextToken 3 gives token 4, which stays
                // latest until another request or a cancellation.
                token = nextToken + 1;
                nextToken = token;
                Pending request = new Pending(token, deviceId);
                pending = request;
                existing = null;
                // While a session is open or closing, the request waits for finishClose.
                if (active != null || closeInProgress) {
                    closing = active;
                    installable = null;
                } else {
                    closing = null;
                    installable = request;
                }
                // Detaching the active entry here hides it from every later call while closeAsync
                // runs; if only a close is running, the request just waits for it.
                if (closing != null) {
                    active = null;
                    closure = registerCloseLocked();
                } else {
                    closure = null;
                }
            }
        }
        // Session calls, closing and creation all run after the monitor is released.
        if (existing != null) {
            existing.session.connect();
        } else if (closing != null) {
            startClose(closing, closure);
        } else if (installable != null) {
            install(installable);
        }
        return token;
    }

    public synchronized S currentSession() {
        return active == null ? null : active.session;
    }

    public synchronized long currentToken() {
        return active == null ? 0 : active.token;
    }

    public synchronized boolean isCurrent(long token, S session) {
        return active != null && active.token == token && active.session == session;
    }

    public synchronized boolean isLatestRequest(long token) {
        // Example: connect gives token 1, then cancelDevice moves nextToken to 2, so token 1 is no
        // longer latest.
        return token > 0 && token == nextToken;
    }

    public CompletionStage<Void> cancelDevice(int deviceId) {
        final Entry<S> closing;
        final CompletableFuture<Void> closure;
        synchronized (this) {
            boolean cancelled = false;
            if (pending != null && pending.deviceId == deviceId) {
                pending = null;
                cancelled = true;
            }
            Entry<S> current = active;
            if (current != null && current.session.deviceId() == deviceId) {
                closing = active;
                active = null;
                cancelled = true;
            } else {
                closing = null;
            }
            if (cancelled) nextToken++;
            if (closing == null) {
                // With nothing to close, callers wait on the running close only when no request is
                // still pending; otherwise they get a completed stage.
                return closeInProgress && pending == null
                        ? ownershipClose
                        : CompletableFuture.completedFuture(null);
            }
            if (closeInProgress) return ownershipClose;
            closure = registerCloseLocked();
        }
        startClose(closing, closure);
        return closure;
    }

    public CompletionStage<Void> closeAll() {
        final Entry<S> closing;
        final CompletableFuture<Void> closure;
        synchronized (this) {
            // Bumped unconditionally, so every earlier token stops being latest even when nothing
            // was open.
            nextToken++;
            pending = null;
            closing = active;
            active = null;
            if (closeInProgress) return ownershipClose;
            if (closing == null) return CompletableFuture.completedFuture(null);
            closure = registerCloseLocked();
        }
        startClose(closing, closure);
        return closure;
    }

    /**
     * Caller must hold the monitor; marks a close as running and publishes its future for later
     * callers to join.
     */
    private CompletableFuture<Void> registerCloseLocked() {
        CompletableFuture<Void> closure = new CompletableFuture<>();
        closeInProgress = true;
        ownershipClose = closure;
        return closure;
    }

    private void startClose(Entry<S> closing, CompletableFuture<Void> closure) {
        CompletionStage<Void> closing_stage;
        // A throwing or null closeAsync counts as already closed, so finishClose still runs and a
        // waiting request is not stranded.
        try {
            closing_stage = closing.session.closeAsync();
        } catch (RuntimeException exception) {
            closing_stage = CompletableFuture.completedFuture(null);
        }
        if (closing_stage == null) closing_stage = CompletableFuture.completedFuture(null);
        // A failed close stage is ignored; finishClose runs either way.
        closing_stage.whenComplete((ignored, failure) -> executeSerialOrInline(
                () -> finishClose(closure)));
    }

    private void finishClose(CompletableFuture<Void> closure) {
        final Pending installable;
        synchronized (this) {
            closeInProgress = false;
            // Pending is read but left set, because install proceeds only while pending is still
            // that same object.
            installable = pending;
        }
        // Completing before install lets close waiters proceed before the next session is created.
        closure.complete(null);
        if (installable != null) install(installable);
    }

    private void executeSerialOrInline(Runnable command) {
        // Runs the state transition inline when the serial executor no longer accepts tasks.
        try {
            serialExecutor.execute(command);
        } catch (RejectedExecutionException ignored) {
            command.run();
        }
    }

    private void install(Pending installable) {
        S created;
        try {
            created = Objects.requireNonNull(
                    factory.create(installable.token, installable.deviceId),
                    "Factory returned null");
        } catch (RuntimeException exception) {
            synchronized (this) {
                // Cleared only if no newer request replaced this one during creation.
                if (pending == installable) pending = null;
            }
            observer.onCreationFailed(installable.token, exception);
            return;
        }

        final boolean installed;
        synchronized (this) {
            // Identity check: a request replaced or cancelled during creation is not installed.
            installed = pending == installable;
            if (installed) {
                active = new Entry<>(installable.token, created);
                pending = null;
                observer.onInstalled(installable.token, created);
                // onInstalled may have reentered the controller and detached or replaced the
                // entry, so connect is called only if this session is still active.
                if (active != null && active.token == installable.token && active.session == created) {
                    created.connect();
                }
            }
        }
        // A superseded session is closed at once without waiting on its stage.
        if (!installed) created.closeAsync();
    }
}
