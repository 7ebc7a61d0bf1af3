/*
 * Takes a snapshot on the main thread and then runs an action with that value on a worker
 * executor, so the action receives only the snapshot. A null snapshot means the action is never
 * submitted.
 */
package com.prilenix.phototransfer;

import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.Supplier;

final class MainThreadSnapshotDispatcher {
    private MainThreadSnapshotDispatcher() {
    }

    /**
     * Null arguments are rejected on the calling thread before anything runs. When callerOnMain is
     * true, the snapshot is taken synchronously and mainExecutor is never used; otherwise the
     * snapshot task is posted to mainExecutor.
     */
    static <T> void dispatch(
            boolean callerOnMain,
            Executor mainExecutor,
            Supplier<T> snapshotSupplier,
            Executor workerExecutor,
            Consumer<T> action
    ) {
        Objects.requireNonNull(mainExecutor, "mainExecutor");
        Objects.requireNonNull(snapshotSupplier, "snapshotSupplier");
        Objects.requireNonNull(workerExecutor, "workerExecutor");
        Objects.requireNonNull(action, "workerAction");

        Runnable snapshotTask = () -> {
            T snapshot = snapshotSupplier.get();
            if (snapshot != null) {
                workerExecutor.execute(() -> action.accept(snapshot));
            }
        };
        if (callerOnMain) {
            snapshotTask.run();
        } else {
            mainExecutor.execute(snapshotTask);
        }
    }

    static <T> void dispatchFromMain(
            Supplier<T> snapshotSupplier,
            Executor workerExecutor,
            Consumer<T> action
    ) {
        // The inline executor is passed only to satisfy the null check, since callerOnMain is true
        // and it is never called.
        dispatch(true, Runnable::run, snapshotSupplier, workerExecutor, action);
    }
}
