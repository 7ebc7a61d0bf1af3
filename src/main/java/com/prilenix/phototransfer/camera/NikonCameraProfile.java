/*
 * Maps Nikon USB product IDs to a model name and a field-verified flag, using a fixed table built
 * once at class load. find returns null for any other vendor or any unlisted product.
 */
package com.prilenix.phototransfer.camera;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Data-only Nikon USB product table for 04B0 identities supported by this application. */
final class NikonCameraProfile {
    static final int VENDOR_ID = 0x04B0;

    private static final Map<Integer, NikonCameraProfile> PROFILES = profiles();

    private final int productId;
    private final String modelName;
    private final boolean fieldVerified;

    private NikonCameraProfile(int productId, String modelName, boolean fieldVerified) {
        this.productId = productId;
        this.modelName = modelName;
        this.fieldVerified = fieldVerified;
    }

    static NikonCameraProfile find(int vendorId, int productId) {
        // The vendor ID is compared as given, while the product ID is masked to its low 16 bits;
        // e.g. 0x10434 finds D610.
        if (vendorId != VENDOR_ID) return null;
        return PROFILES.get(productId & 0xFFFF);
    }

    String connectionLabel() { return "Nikon " + modelName + " (PTP)"; }

    boolean isFieldVerified() { return fieldVerified; }

    @Override
    public String toString() {
        // Formats as, for example, "Nikon Z6 [04B0:0443]".
        return String.format(Locale.US, "Nikon %s [04B0:%04X]", modelName, productId);
    }

    private static Map<Integer, NikonCameraProfile> profiles() {
        Map<Integer, NikonCameraProfile> entries = new HashMap<>();

        // Only D610 is marked field-verified; every other entry is false.
        add(entries, 0x0434, "D610", true);
        add(entries, 0x0442, "Z7", false);
        add(entries, 0x0443, "Z6", false);
        add(entries, 0x0448, "Z5", false);
        add(entries, 0x044B, "Z7 II", false);
        add(entries, 0x044C, "Z6 II", false);
        add(entries, 0x0450, "Z9", false);
        add(entries, 0x0451, "Z8", false);

        return Collections.unmodifiableMap(entries);
    }

    private static void add(
            Map<Integer, NikonCameraProfile> entries,
            int productId,
            String modelName,
            boolean fieldVerified) {
        // put returns the prior entry, so a repeated product ID throws while the table is built at
        // class initialization.
        if (entries.put(
                productId,
                new NikonCameraProfile(productId, modelName, fieldVerified)) != null) {
            throw new IllegalStateException("Duplicate Nikon USB product ID");
        }
    }
}
