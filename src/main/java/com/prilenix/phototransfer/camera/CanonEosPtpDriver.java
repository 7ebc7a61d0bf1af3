/*
 * Drives a tethered vendor PTP session. After the base open, it checks that two vendor operations
 * are declared and turns on remote mode and event mode; before the base closes the session, it
 * sends the matching reset calls. Two flags record which setup calls succeeded, so cleanup only
 * undoes those and a repeated open returns early.
 */
package com.prilenix.phototransfer.camera;

import java.io.IOException;

public final class CanonEosPtpDriver extends BasePtpCameraDriver {
    private static final String CONNECTION_LABEL = "Canon EOS 5D Mark II (PTP)";
    // Canon EOS vendor operation codes and the PTP "operation not supported" response.
    private static final int OPERATION_EOS_SET_REMOTE_MODE = 0x9114;
    private static final int OPERATION_EOS_SET_EVENT_MODE = 0x9115;
    private static final int RESPONSE_OPERATION_NOT_SUPPORTED = 0x2005;

    /**
     * Each flag is set only after its execute returns, so a failure between the two calls leaves
     * remote mode marked for cleanup but not event mode.
     */
    private boolean remoteModeConfigured;
    private boolean eventModeEnabled;

    public CanonEosPtpDriver(CameraDeviceInfo deviceInfo, PtpConnection connection) {
        super(deviceInfo, connection);
    }

    @Override
    public CameraDeviceInfo open() throws IOException {
        CameraDeviceInfo openedDevice = super.open();
        return performOperation(() -> {
            if (eventModeEnabled) {
                return openedDevice;
            }
            // Missing operations raise a PtpException with the not-supported code before any mode
            // change is sent.
            if (!supportsOperation(OPERATION_EOS_SET_REMOTE_MODE)
                    || !supportsOperation(OPERATION_EOS_SET_EVENT_MODE)) {
                throw new PtpException(
                        RESPONSE_OPERATION_NOT_SUPPORTED,
                        "Canon EOS tether operations are not declared by this camera");
            }
            connection.execute(OPERATION_EOS_SET_REMOTE_MODE, 1);
            remoteModeConfigured = true;
            connection.execute(OPERATION_EOS_SET_EVENT_MODE, 1);
            eventModeEnabled = true;
            return openedDevice;
        });
    }

    @Override
    protected void beforeCloseSession() throws IOException {
        Throwable failure = null;
        // The remote-mode operation is sent with 0 and then with 1; an IOException or
        // RuntimeException from one step does not stop the next.
        if (remoteModeConfigured) {
            failure = executeCleanup(OPERATION_EOS_SET_REMOTE_MODE, failure, 0);
            failure = executeCleanup(OPERATION_EOS_SET_REMOTE_MODE, failure, 1);
        }
        if (eventModeEnabled) {
            failure = executeCleanup(OPERATION_EOS_SET_EVENT_MODE, failure, 0);
        }
        // Flags are cleared before any rethrow, so a second close does not resend the cleanup
        // calls; the first failure is thrown with later ones attached as suppressed.
        remoteModeConfigured = false;
        eventModeEnabled = false;
        if (failure instanceof IOException) {
            throw (IOException) failure;
        }
        if (failure instanceof RuntimeException) {
            throw (RuntimeException) failure;
        }
    }

    /**
     * Returns the first failure seen, attaching this call's error to it as suppressed when one
     * already exists.
     */
    private Throwable executeCleanup(int operation, Throwable failure, int parameter) {
        try {
            connection.execute(operation, parameter);
        } catch (IOException | RuntimeException cleanupFailure) {
            if (failure == null) {
                failure = cleanupFailure;
            } else {
                failure.addSuppressed(cleanupFailure);
            }
        }
        return failure;
    }

    @Override
    public String connectionLabel() {
        return CONNECTION_LABEL;
    }
}
