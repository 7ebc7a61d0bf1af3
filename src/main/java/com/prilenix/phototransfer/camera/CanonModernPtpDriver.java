/*
 * Drives a PTP session for modern models listed in CanonModernCameraProfile. When the profile uses
 * event receive, open turns on remote and event modes, and events are then read by polling a
 * vendor get-event operation parsed by CanonEosEventParser; otherwise the base driver's behaviour
 * stays in place. Two volatile flags gate polling, switch off standard events while event mode is
 * on, and tell beforeCloseSession which calls to undo. open has to succeed before pollEvents
 * returns anything.
 */
package com.prilenix.phototransfer.camera;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public final class CanonModernPtpDriver extends BasePtpCameraDriver {
    // Canon EOS vendor operation codes and the PTP "operation not supported" response.
    private static final int OPERATION_EOS_SET_REMOTE_MODE = 0x9114;
    private static final int OPERATION_EOS_SET_EVENT_MODE = 0x9115;
    private static final int OPERATION_EOS_GET_EVENT = 0x9116;
    private static final int RESPONSE_OPERATION_NOT_SUPPORTED = 0x2005;

    private final CanonModernCameraProfile profile;
    /**
     * volatile so flag changes made by open or close are visible to threads that call pollEvents
     * or the supports methods.
     */
    private volatile boolean remoteModeConfigured;
    private volatile boolean eventModeEnabled;

    /**
     * Construction fails for any device without a profile, so profile is never null afterwards.
     */
    public CanonModernPtpDriver(CameraDeviceInfo deviceInfo, PtpConnection connection) {
        super(deviceInfo, connection);
        profile = CanonModernCameraProfile.find(
                deviceInfo.vendorId(),
                deviceInfo.productId());
        if (profile == null) {
            throw new IllegalArgumentException("Unsupported modern Canon camera");
        }
    }

    @Override
    public CameraDeviceInfo open() throws IOException {
        CameraDeviceInfo openedDevice = super.open();
        // Read-only profiles skip all vendor operations and leave both flags false.
        if (!profile.usesCanonEventReceive()) {
            return openedDevice;
        }
        return performOperation(() -> {
            if (eventModeEnabled) {
                return openedDevice;
            }
            // All three operations, including get-event, must be declared before any mode is
            // changed.
            if (!supportsOperation(OPERATION_EOS_SET_REMOTE_MODE)
                    || !supportsOperation(OPERATION_EOS_SET_EVENT_MODE)
                    || !supportsOperation(OPERATION_EOS_GET_EVENT)) {
                throw new PtpException(
                        RESPONSE_OPERATION_NOT_SUPPORTED,
                        "Canon EOS receive operations are not declared by this camera");
            }
            connection.execute(OPERATION_EOS_SET_REMOTE_MODE, 1);
            remoteModeConfigured = true;
            connection.execute(OPERATION_EOS_SET_EVENT_MODE, 1);
            eventModeEnabled = true;
            // The first get-event result is parsed and discarded; a malformed payload still fails
            // open, after both flags are set, so close will undo both modes.
            parseEvents(connection.execute(OPERATION_EOS_GET_EVENT).data());
            return openedDevice;
        });
    }

    @Override
    public boolean supportsPolledEvents() {
        return eventModeEnabled;
    }

    /**
     * Only one event source is reported at a time: while event mode is on, standard events are
     * turned off.
     */
    @Override
    public boolean supportsStandardEvents() {
        return !eventModeEnabled && super.supportsStandardEvents();
    }

    @Override
    public List<CameraEvent> pollEvents() throws IOException {
        if (!eventModeEnabled) {
            return Collections.emptyList();
        }
        return performOperation(() -> parseEvents(
                connection.execute(OPERATION_EOS_GET_EVENT).data()));
    }

    @Override
    protected void beforeCloseSession() throws IOException {
        Throwable failure = null;
        // Mirrors CanonEosPtpDriver's cleanup: remote mode gets 0 then 1 and event mode gets 0,
        // all attempted, with flags cleared before the first failure is rethrown and later ones
        // suppressed.
        if (remoteModeConfigured) {
            failure = executeCleanup(OPERATION_EOS_SET_REMOTE_MODE, failure, 0);
            failure = executeCleanup(OPERATION_EOS_SET_REMOTE_MODE, failure, 1);
        }
        if (eventModeEnabled) {
            failure = executeCleanup(OPERATION_EOS_SET_EVENT_MODE, failure, 0);
        }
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
     * Parser errors are rethrown as PtpException carrying the parser's message, so callers see a
     * protocol failure rather than an argument error.
     */
    private List<CameraEvent> parseEvents(byte[] payload) throws PtpException {
        try {
            return CanonEosEventParser.parse(payload);
        } catch (IllegalArgumentException exception) {
            throw new PtpException("Malformed Canon EOS event payload: " + exception.getMessage());
        }
    }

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
        return profile.connectionLabel();
    }
}
