package com.prilenix.phototransfer.camera;

/** Nikon camera driver over the base PTP implementation. */
public final class NikonPtpDriver extends BasePtpCameraDriver {
    private final NikonCameraProfile profile;

    public NikonPtpDriver(CameraDeviceInfo info, PtpConnection connection) {
        super(info, connection);
        // Unknown product IDs are rejected. Profiles that are not field-verified are still
        // accepted.
        profile = NikonCameraProfile.find(info.vendorId(), info.productId());
        if (profile == null) throw new IllegalArgumentException("Unsupported Nikon USB identity");
    }

    @Override
    public String connectionLabel() {
        return profile.connectionLabel();
    }
}
