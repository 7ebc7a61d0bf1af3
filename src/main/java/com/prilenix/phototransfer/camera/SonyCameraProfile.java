/*
 * Maps a USB vendor and product ID pair to a fixed description of a Sony body, held in an
 * unmodifiable map built once when the class loads. find returns null for any other vendor or for
 * an unlisted product, so callers must handle null before using a profile. Each profile holds a
 * model name and three flags, and connectionLabel and toString turn the name and mode into display
 * text.
 */
package com.prilenix.phototransfer.camera;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Data-only Sony USB product table. A body appears under one product ID per USB connection mode:
 * PC Remote, or MTP for reading the card.
 */
final class SonyCameraProfile {
    static final int VENDOR_ID = 0x054C;

    private static final Map<Integer, SonyCameraProfile> PROFILES = profiles();

    private final int productId;
    private final String modelName;
    private final boolean pcRemote;
    private final boolean remoteCapabilityCheck;
    private final boolean fieldVerified;

    private SonyCameraProfile(int productId, String modelName, boolean pcRemote,
            boolean remoteCapabilityCheck, boolean fieldVerified) {
        this.productId = productId;
        this.modelName = modelName;
        this.pcRemote = pcRemote;
        this.remoteCapabilityCheck = remoteCapabilityCheck;
        this.fieldVerified = fieldVerified;
    }

    static SonyCameraProfile find(int vendorId, int productId) {
        // The vendor ID must match exactly; the product ID is masked to 16 bits.
        if (vendorId != VENDOR_ID) return null;
        // A product ID with high bits set still matches, e.g. 0x10EE9 masks to 0x0EE9, the ZV-E10
        // II PC Remote entry.
        return PROFILES.get(productId & 0xFFFF);
    }

    boolean isPcRemote() { return pcRemote; }

    /** Only the ZV-E10 II PC Remote identity checks its model and operations before use. */
    boolean requiresRemoteCapabilityCheck() { return remoteCapabilityCheck; }

    boolean isFieldVerified() { return fieldVerified; }

    String connectionLabel() {
        // E.g. 0x0C34 gives "Sony A7M3 (PC Remote)" while 0x096F gives "Sony A7M3 (MTP
        // read-only)".
        return "Sony " + modelName + (pcRemote ? " (PC Remote)" : " (MTP read-only)");
    }

    @Override
    public String toString() {
        // The vendor part is fixed text, and %04X pads the product ID to four uppercase hex
        // digits, so 0x0CAA prints "Sony A6400 [054C:0CAA]".
        return String.format(Locale.US, "Sony %s [054C:%04X]", modelName, productId);
    }

    private static Map<Integer, SonyCameraProfile> profiles() {
        Map<Integer, SonyCameraProfile> entries = new HashMap<>();
        add(entries, 0x096F, "A7M3", false, false, false);
        add(entries, 0x0C03, "A7M3", false, false, false);
        add(entries, 0x0C34, "A7M3", true, false, false);
        add(entries, 0x0CA9, "A6400", false, false, false);
        add(entries, 0x0CAA, "A6400", true, false, false);
        add(entries, 0x0D68, "A7M4", false, false, false);
        add(entries, 0x0DA6, "A7M4", false, false, false);
        add(entries, 0x0DA7, "A7M4", true, false, false);
        add(entries, 0x0E0B, "A7R5", false, false, false);
        add(entries, 0x0E0C, "A7R5", true, false, false);
        add(entries, 0x0EE7, "ZV-E10 II", false, false, false);
        // This is the only entry with all three flags set.
        add(entries, 0x0EE9, "ZV-E10 II", true, true, true);
        add(entries, 0x0F50, "A7M5", false, false, false);
        add(entries, 0x0F56, "A7M5", true, false, false);
        return Collections.unmodifiableMap(entries);
    }

    private static void add(Map<Integer, SonyCameraProfile> entries, int productId,
            String modelName, boolean pcRemote, boolean remoteCapabilityCheck,
            boolean fieldVerified) {
        // put returns the entry it replaced, so a repeated product ID throws here and fails class
        // initialization instead of silently overwriting a profile.
        if (entries.put(productId, new SonyCameraProfile(productId, modelName, pcRemote,
                remoteCapabilityCheck, fieldVerified)) != null) {
            throw new IllegalStateException("Duplicate Sony USB product ID");
        }
    }
}
