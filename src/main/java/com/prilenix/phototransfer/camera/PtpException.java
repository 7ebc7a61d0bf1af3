package com.prilenix.phototransfer.camera;

import java.io.IOException;

/**
 * A PTP protocol failure: a response code other than OK, or a container that does not follow the
 * protocol. The latter carries no response code.
 */
public final class PtpException extends IOException {
    private static final int NO_RESPONSE_CODE = -1;
    // 0x2019: PTP response "Device Busy".
    private static final int DEVICE_BUSY = 0x2019;

    private final int responseCode;

    public PtpException(String message) {
        this(NO_RESPONSE_CODE, message);
    }

    public PtpException(int responseCode, String message) {
        super(message);
        this.responseCode = responseCode;
    }

    /** Negative when the failure carries no response code. */
    public int responseCode() {
        return responseCode;
    }

    public boolean isDeviceBusy() {
        return responseCode == DEVICE_BUSY;
    }
}
