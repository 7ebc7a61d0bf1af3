package com.prilenix.phototransfer.camera;

import java.io.IOException;

/** Bulk transfers and interrupt events of one claimed PTP USB interface. */
public interface PtpUsbIo {
    /** Returns the number of bytes written; zero or less means no progress. */
    int write(byte[] data, int offset, int length, int timeoutMs) throws IOException;

    /** Returns the number of bytes read, possibly fewer than length; zero or less means none. */
    int read(byte[] data, int offset, int length, int timeoutMs) throws IOException;

    boolean supportsStandardEvents();

    PtpEventSource.Subscription subscribeStandardEvents(PtpEventSource.Listener listener)
            throws IOException;

    void close() throws IOException;
}
