/*
 * Wraps a USB I/O failure that happened partway through a PTP exchange. It keeps the operation
 * code and the phase, so a caller can tell whether the command, the first response, the data or
 * the final response failed. The message is built from operationName, the phase and the cause's
 * own message.
 */
package com.prilenix.phototransfer.camera;

import java.io.IOException;

/** A USB transfer failure inside one PTP transaction, with the operation and the phase it hit. */
public final class PtpTransportException extends IOException {
    public enum Phase {
        WRITE_COMMAND,
        READ_INITIAL_RESPONSE,
        READ_DATA,
        READ_FINAL_RESPONSE
    }

    private final int operation;
    private final Phase phase;

    public PtpTransportException(int operation, Phase phase, IOException cause) {
        // A null cause leaves the message ending in a colon and a space. An unrecognised operation
        // code prints as Unknown instead of failing.
        super("PTP " + operationName(operation) + " failed in " + phase + ": "
                + (cause == null ? "" : cause.getMessage()), cause);
        this.operation = operation;
        this.phase = phase;
    }

    public int operation() {
        return operation;
    }

    public Phase phase() {
        return phase;
    }

    /** Names the operations this application sends; any other code is "Unknown". */
    public static String operationName(int operation) {
        // Only the low 16 bits are compared, so 0x11009 masks to 0x1009 and is named GetObject,
        // just as 0x1009 is.
        switch (operation & 0xFFFF) {
            case 0x1001: return "GetDeviceInfo";
            case 0x1002: return "OpenSession";
            case 0x1003: return "CloseSession";
            case 0x1004: return "GetStorageIDs";
            case 0x1007: return "GetObjectHandles";
            case 0x1008: return "GetObjectInfo";
            case 0x1009: return "GetObject";
            // Codes from 0x9000 upward are vendor extensions; the name prefix keeps apart vendors
            // that reuse this range.
            case 0x90C7: return "NikonGetEvent";
            case 0x9114: return "EosSetRemoteMode";
            case 0x9115: return "EosSetEventMode";
            case 0x9116: return "EosGetEvent";
            case 0x9201: return "SonySdioConnect";
            case 0x9202: return "SonySdioGetExtDeviceInfo";
            case 0x9209: return "SonyGetAllDevicePropData";
            default: return "Unknown";
        }
    }
}
