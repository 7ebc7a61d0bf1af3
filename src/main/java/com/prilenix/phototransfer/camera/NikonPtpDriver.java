package com.prilenix.phototransfer.camera;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Nikon camera driver over the base PTP implementation. A camera that declares Nikon's GetEvent
 * operation is polled for vendor events instead of relying on the interrupt endpoint.
 */
public final class NikonPtpDriver extends BasePtpCameraDriver {
    private static final int OPERATION_NIKON_GET_EVENT = 0x90C7;

    private final NikonCameraProfile profile;

    public NikonPtpDriver(CameraDeviceInfo info, PtpConnection connection) {
        super(info, connection);
        // Unknown product IDs are rejected. Profiles that are not field-verified are still
        // accepted.
        profile = NikonCameraProfile.find(info.vendorId(), info.productId());
        if (profile == null) throw new IllegalArgumentException("Unsupported Nikon USB identity");
    }

    @Override
    public boolean supportsPolledEvents() {
        // False until open() has read DeviceInfo.
        return supportsOperation(OPERATION_NIKON_GET_EVENT);
    }

    @Override
    public List<CameraEvent> pollEvents() throws IOException {
        if (!supportsPolledEvents()) {
            return Collections.emptyList();
        }
        return performOperation(() -> {
            ensureOpen();
            try {
                return NikonEventParser.parse(connection.execute(OPERATION_NIKON_GET_EVENT).data());
            } catch (IllegalArgumentException exception) {
                throw new PtpException("Malformed Nikon event payload: " + exception.getMessage());
            }
        });
    }

    @Override
    public String connectionLabel() {
        return profile.connectionLabel();
    }
}
