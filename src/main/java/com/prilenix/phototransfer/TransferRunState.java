/*
 * Keeps a volatile running flag; start and stop set it and return it, and buttonText picks one of
 * two labels from it.
 */
package com.prilenix.phototransfer;

final class TransferRunState {
    private volatile boolean running;

    boolean start() {
        running = true;
        return running;
    }

    boolean stop() {
        running = false;
        return running;
    }

    boolean isRunning() {
        return running;
    }

    String buttonText() {
        return running ? "停止" : "开始";
    }
}
