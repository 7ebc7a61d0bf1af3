package com.prilenix.phototransfer.camera;

/** The outcome of one PTP transaction: response code, data phase and response parameters. */
public final class PtpResult {
    private final int code;
    private final byte[] data;
    private final long dataLength;
    private final int[] parameters;

    public PtpResult(int code, byte[] data, long dataLength, int[] parameters) {
        this.code = code;
        this.data = data;
        this.dataLength = dataLength;
        this.parameters = parameters;
    }

    /** The data phase held in memory; empty when the data was streamed or there was none. */
    public byte[] data() {
        return data;
    }
}
