/*
 * Maps a USB vendor and product ID pair to a driver kind by consulting vendor profile lookups in a
 * fixed order, then builds the matching driver for a device and connection. The same lookups
 * decide whether a pair is supported, marked field-verified, or allowed a non-still-image bulk
 * interface. A pair no lookup recognises falls to EXPERIMENTAL_MTP, which create refuses.
 */
package com.prilenix.phototransfer.camera;

import java.util.Objects;

/** Selects protocol support. VID/PID selects the driver; it never proves a body. */
public final class CameraDriverFactory {
    public enum Kind { NIKON, CANON_EOS, CANON_MODERN, SONY, SONY_MTP, FUJIFILM_TETHER, EXPERIMENTAL_MTP }

    private static final int CANON_VENDOR_ID = 0x04A9;
    private static final int CANON_5D_MARK_II_PRODUCT_ID = 0x3199;

    private CameraDriverFactory() { }

    public static Kind kindFor(int vendorId, int productId) {
        // Order matters: a pair matching several lookups gets the first kind, and the fixed Canon
        // pair becomes CANON_EOS before the modern Canon lookup is consulted.
        if (NikonCameraProfile.find(vendorId, productId) != null) return Kind.NIKON;
        if (vendorId == CANON_VENDOR_ID && productId == CANON_5D_MARK_II_PRODUCT_ID) return Kind.CANON_EOS;
        if (CanonModernCameraProfile.find(vendorId, productId) != null) return Kind.CANON_MODERN;
        SonyCameraProfile sony = SonyCameraProfile.find(vendorId, productId);
        // A Sony profile is split by PC Remote support into SONY or SONY_MTP, though create builds
        // the same driver class for both.
        if (sony != null) return sony.isPcRemote() ? Kind.SONY : Kind.SONY_MTP;
        if (FujifilmCameraProfile.find(vendorId, productId) != null) return Kind.FUJIFILM_TETHER;
        return Kind.EXPERIMENTAL_MTP;
    }

    public static boolean isOfficiallySupported(int vendorId, int productId) {
        // True for every kind except the fallback, so supported here means some profile lookup
        // matched.
        return kindFor(vendorId, productId) != Kind.EXPERIMENTAL_MTP;
    }

    /** Whether the model is marked as verified on physical hardware. */
    public static boolean isFieldVerified(int vendorId, int productId) {
        NikonCameraProfile nikon = NikonCameraProfile.find(vendorId, productId);
        if (nikon != null) return nikon.isFieldVerified();
        if (vendorId == CANON_VENDOR_ID && productId == CANON_5D_MARK_II_PRODUCT_ID) return true;
        // A second Canon product ID is hard-wired as verified ahead of the modern Canon profile,
        // whatever that profile reports.
        if (vendorId == CANON_VENDOR_ID && productId == 0x323A) return true;
        CanonModernCameraProfile canon = CanonModernCameraProfile.find(vendorId, productId);
        if (canon != null) return canon.isFieldVerified();
        SonyCameraProfile sony = SonyCameraProfile.find(vendorId, productId);
        if (sony != null) return sony.isFieldVerified();
        // Fujifilm and unknown pairs always report false here.
        return false;
    }

    /** Allow the USB layer to claim a non-still-image bulk interface for Sony PC Remote models. */
    public static boolean allowsNonStillImageBulkInterface(int vendorId, int productId) {
        SonyCameraProfile sony = SonyCameraProfile.find(vendorId, productId);
        return sony != null && sony.isPcRemote();
    }

    public static PtpCameraDriver create(CameraDeviceInfo device, PtpConnection connection) {
        Objects.requireNonNull(device, "device");
        Objects.requireNonNull(connection, "connection");
        Kind kind = kindFor(device.vendorId(), device.productId());
        if (kind == Kind.NIKON) return new NikonPtpDriver(device, connection);
        if (kind == Kind.CANON_EOS) return new CanonEosPtpDriver(device, connection);
        if (kind == Kind.CANON_MODERN) return new CanonModernPtpDriver(device, connection);
        if (kind == Kind.SONY || kind == Kind.SONY_MTP) return new SonyPtpDriver(device, connection);
        if (kind == Kind.FUJIFILM_TETHER) return new FujifilmPtpDriver(device, connection);
        // Reached only for EXPERIMENTAL_MTP, so callers must check support before creating a
        // driver.
        throw new IllegalArgumentException("Unsupported camera for direct PTP");
    }
}
