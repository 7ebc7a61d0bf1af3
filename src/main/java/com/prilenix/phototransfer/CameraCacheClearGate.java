/*
 * Lets one camera cache clear run at a time, while a flag tells other work to hold off. Sessions
 * are closed and a task is passed through the camera executor, then the clear runs on the upload
 * executor. The flag is released before completion runs. A failed session close or a rejecting
 * executor does not stall the gate.
 */
package com.prilenix.phototransfer;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

final class CameraCacheClearGate {
    private final AtomicBoolean clearing = new AtomicBoolean();

    boolean allowsWork() {
        return !clearing.get();
    }

    boolean startClear(
            Supplier<? extends CompletionStage<Void>> closeSessions,
            Executor cameraExecutor,
            Executor uploadExecutor,
            Runnable clearAction,
            Runnable completion
    ) {
        Objects.requireNonNull(closeSessions, "closeSessions");
        Objects.requireNonNull(cameraExecutor, "cameraExecutor");
        Objects.requireNonNull(uploadExecutor, "uploadExecutor");
        Objects.requireNonNull(clearAction, "clearAction");
        Objects.requireNonNull(completion, "completion");
        // A second call while a clear is in progress returns false and runs nothing.
        if (!clearing.compareAndSet(false, true)) return false;

        // Ensures completion runs at most once per clear, whichever path reaches finish.
        AtomicBoolean completed = new AtomicBoolean();
        Runnable finish = () -> {
            if (completed.compareAndSet(false, true)) {
                clearing.set(false);
                completion.run();
            }
        };
        CompletableFuture<Void> sessionClosed = completionOf(closeSessions);
        CompletableFuture<Void> cameraWorkIdle = new CompletableFuture<>();
        try {
            // The no-op task completes cameraWorkIdle once the camera executor runs it.
            cameraExecutor.execute(() -> cameraWorkIdle.complete(null));
        } catch (RuntimeException closed) {
            // A rejecting camera executor ends the clear without running clearAction, yet still
            // returns true because the gate was taken.
            finish.run();
            return true;
        }

        CompletableFuture.allOf(sessionClosed, cameraWorkIdle).whenComplete(
                (ignored, error) -> executeClear(uploadExecutor, clearAction, finish)
        );
        return true;
    }

    private static void executeClear(
            Executor executor,
            Runnable clearAction,
            Runnable finish
    ) {
        try {
            executor.execute(() -> {
                try {
                    clearAction.run();
                } finally {
                    // Runs in finally, so the gate reopens even if clearAction throws.
                    finish.run();
                }
            });
        } catch (RuntimeException closed) {
            finish.run();
        }
    }

    private static CompletableFuture<Void> completionOf(
            Supplier<? extends CompletionStage<Void>> operation
    ) {
        // Always completes normally: a failed stage, a throwing supplier or a null return all
        // count as closed.
        CompletableFuture<Void> future = new CompletableFuture<>();
        try {
            CompletionStage<Void> stage = Objects.requireNonNull(
                    operation.get(),
                    "closeSessions returned null"
            );
            stage.whenComplete((ignored, error) -> future.complete(null));
        } catch (RuntimeException closed) {
            future.complete(null);
        }
        return future;
    }
}
