/*
 * Holds one decoded PTP event as an immutable value; the parameter array is copied on the way in
 * and on the way out, so no caller can change an event.
 */
package com.prilenix.phototransfer.camera;

/** One PTP event: code, transaction id and up to three parameters. */
public final class PtpEvent {
    private final int code;
    private final int transactionId;
    private final int[] parameters;

    public PtpEvent(int code, int transactionId, int[] parameters) {
        this.code = code;
        this.transactionId = transactionId;
        // A null array becomes an empty one, so parameterCount returns zero instead of failing.
        this.parameters = parameters == null ? new int[0] : parameters.clone();
    }

    public int code() {
        return code;
    }

    public int transactionId() {
        return transactionId;
    }

    public int[] parameters() {
        return parameters.clone();
    }

    public int parameterCount() {
        return parameters.length;
    }

    public int parameter(int index) {
        return parameters[index];
    }
}
