/*
 * Holds a fixed table of supported modern camera models for one USB vendor, keyed by 16-bit
 * product ID. Each entry records a display model name, whether the event-receive path is used
 * instead of plain read-only PTP, and a field-verified flag. find is the only lookup; the drivers
 * and the status formatter use it to choose labels and behaviour.
 */
package com.prilenix.phototransfer.camera;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class CanonModernCameraProfile {
    static final int VENDOR_ID = 0x04A9;
    /**
     * Built once during class initialization; a duplicate product ID there throws and fails
     * initialization.
     */
    private static final Map<Integer, CanonModernCameraProfile> PROFILES = profiles();

    private final int productId;
    private final String modelName;
    private final boolean canonEventReceive;
    private final boolean fieldVerified;

    private CanonModernCameraProfile(
            int productId,
            String modelName,
            boolean canonEventReceive,
            boolean fieldVerified) {
        this.productId = productId;
        this.modelName = modelName;
        this.canonEventReceive = canonEventReceive;
        this.fieldVerified = fieldVerified;
    }

    /**
     * Returns null for any other vendor or an unlisted product; the product ID is masked, so an
     * int with bits above 16 still matches, e.g. 0x010032F4 finds 0x32F4.
     */
    static CanonModernCameraProfile find(int vendorId, int productId) {
        if (vendorId != VENDOR_ID) {
            return null;
        }
        return PROFILES.get(productId & 0xFFFF);
    }

    String connectionLabel() {
        return "Canon " + modelName
                + (canonEventReceive ? " (EOS event receive)" : " (standard PTP read-only)");
    }

    boolean usesCanonEventReceive() {
        return canonEventReceive;
    }

    boolean isFieldVerified() {
        return fieldVerified;
    }

    @Override
    public String toString() {
        // Prints the product ID as four uppercase hex digits after the fixed vendor prefix, e.g.
        // 0x32F4 gives "[04A9:32F4]".
        return String.format(Locale.US, "Canon %s [04A9:%04X]", modelName, productId);
    }

    private static Map<Integer, CanonModernCameraProfile> profiles() {
        HashMap<Integer, CanonModernCameraProfile> profiles = new HashMap<>();
        add(profiles, 0x3281, "EOS 5D Mark IV", true, false);
        add(profiles, 0x32CA, "EOS 6D Mark II", true, false);
        add(profiles, 0x32F4, "EOS R5", true, false);
        add(profiles, 0x32F7, "EOS R7", true, false);
        add(profiles, 0x330B, "EOS R6 Mark II", true, true);
        add(profiles, 0x3314, "EOS R5 Mark II", false, false);
        add(profiles, 0x3323, "EOS R6 Mark III", true, true);
        return Collections.unmodifiableMap(profiles);
    }

    private static void add(
            Map<Integer, CanonModernCameraProfile> profiles,
            int productId,
            String modelName,
            boolean canonEventReceive,
            boolean fieldVerified) {
        // put returns the previous entry, so a non-null result means the ID was already listed.
        if (profiles.put(
                productId,
                new CanonModernCameraProfile(
                        productId,
                        modelName,
                        canonEventReceive,
                        fieldVerified)) != null) {
            throw new IllegalStateException("Duplicate Canon USB product ID");
        }
    }
}
