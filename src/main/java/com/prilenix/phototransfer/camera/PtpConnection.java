package com.prilenix.phototransfer.camera;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

/** Serial PTP transactions with one camera. */
public interface PtpConnection extends Closeable {
    /** Runs one transaction and keeps its data phase in memory. */
    PtpResult execute(int operationCode, int... parameters) throws IOException;

    /** Runs one transaction and streams its data phase, at most maximumBytes, into target. */
    PtpResult executeTo(int operationCode, OutputStream target, long maximumBytes, int... parameters)
            throws IOException;

    boolean supportsStandardEvents();

    PtpEventSource.Subscription subscribeStandardEvents(PtpEventSource.Listener listener)
            throws IOException;

    @Override
    void close() throws IOException;
}
