package com.prilenix.phototransfer.camera;

/** Immutable identity and label data for Fujifilm's standard PTP/USB tether interface. */
final class FujifilmCameraProfile {
    static final int VENDOR_ID = 0x04CB;
    /** USB product ID of the X-T5, the only Fujifilm camera matched here. */
    static final int X_T5_PRODUCT_ID = 0x02FC;

    private final String modelName;

    private FujifilmCameraProfile(String modelName) { this.modelName = modelName; }

    static FujifilmCameraProfile find(int vendorId, int productId) {
        // Both IDs are masked to 16 bits, so values with higher bits set still match.
        if ((vendorId & 0xFFFF) != VENDOR_ID) return null;
        if ((productId & 0xFFFF) != X_T5_PRODUCT_ID) return null;
        return new FujifilmCameraProfile("X-T5");
    }

    String connectionLabel() { return "Fujifilm " + modelName + " (USB Tether passive read)"; }
}
