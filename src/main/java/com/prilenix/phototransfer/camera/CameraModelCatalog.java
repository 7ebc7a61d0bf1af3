/*
 * Looks up display labels for USB vendor and product ID pairs in a static table built once at
 * class load, falling back to a generic per-vendor label for four vendors and null otherwise. Both
 * 16-bit IDs are packed into one long key.
 */
package com.prilenix.phototransfer.camera;

import java.util.HashMap;
import java.util.Map;

/** User-facing model labels; never used as a compatibility gate. */
public final class CameraModelCatalog {
    private static final int NIKON_VENDOR_ID = 0x04B0, CANON_VENDOR_ID = 0x04A9;
    private static final int SONY_VENDOR_ID = 0x054C, FUJIFILM_VENDOR_ID = 0x04CB;
    /**
     * Built during class initialization and only read afterwards, so concurrent lookups need no
     * locking.
     */
    private static final Map<Long, String> MODELS = models();

    private CameraModelCatalog() { }

    public static String knownModelName(int vid, int pid) {
        // Returns null for pairs not in the table.
        return MODELS.get(key(vid, pid));
    }

    public static String displayName(int vid, int pid) {
        String known = knownModelName(vid, pid);
        if (known != null) return known;
        // Masking to 16 bits lets an ID with extra high bits still match its vendor, as key does.
        switch (vid & 0xFFFF) {
            case NIKON_VENDOR_ID: return "尼康相机";
            case CANON_VENDOR_ID: return "佳能相机";
            case SONY_VENDOR_ID: return "索尼相机";
            case FUJIFILM_VENDOR_ID: return "富士相机";
            // Unknown vendors get null, leaving the caller to choose a label.
            default: return null;
        }
    }

    private static Map<Long, String> models() {
        HashMap<Long, String> map = new HashMap<>();
        add(map, 0x04B0, 0x0434, "尼康 D610");
        add(map, 0x04B0, 0x0442, "尼康 Z7");
        add(map, 0x04B0, 0x0443, "尼康 Z6");
        add(map, 0x04B0, 0x0448, "尼康 Z5");
        add(map, 0x04B0, 0x044B, "尼康 Z7 II");
        add(map, 0x04B0, 0x044C, "尼康 Z6 II");
        add(map, 0x04B0, 0x0450, "尼康 Z9");
        add(map, 0x04B0, 0x0451, "尼康 Z8");
        add(map, 0x04A9, 0x3199, "佳能 5D Mark II");
        add(map, 0x04A9, 0x323A, "佳能 5D Mark III");
        add(map, 0x04A9, 0x3281, "佳能 5D Mark IV");
        add(map, 0x04A9, 0x32CA, "佳能 EOS 6D Mark II");
        add(map, 0x04A9, 0x32F4, "佳能 EOS R5");
        add(map, 0x04A9, 0x32F7, "佳能 EOS R7");
        add(map, 0x04A9, 0x330B, "佳能 EOS R6 Mark II");
        add(map, 0x04A9, 0x3314, "佳能 EOS R5 Mark II");
        add(map, 0x04A9, 0x3323, "佳能 EOS R6 Mark III");
        // Sony bodies appear under several product IDs, so a model may be listed more than once.
        add(map, 0x054C, 0x096F, "索尼 A7M3");
        add(map, 0x054C, 0x0C03, "索尼 A7M3");
        add(map, 0x054C, 0x0C34, "索尼 A7M3");
        add(map, 0x054C, 0x0CA9, "索尼 A6400");
        add(map, 0x054C, 0x0CAA, "索尼 A6400");
        add(map, 0x054C, 0x0D68, "索尼 A7M4");
        add(map, 0x054C, 0x0DA6, "索尼 A7M4");
        add(map, 0x054C, 0x0DA7, "索尼 A7M4");
        add(map, 0x054C, 0x0E0B, "索尼 A7R5");
        add(map, 0x054C, 0x0E0C, "索尼 A7R5");
        add(map, 0x054C, 0x0EE7, "索尼 ZV-E10 II");
        add(map, 0x054C, 0x0EE9, "索尼 ZV-E10 II");
        add(map, 0x054C, 0x0F50, "索尼 A7M5");
        add(map, 0x054C, 0x0F56, "索尼 A7M5");
        add(map, 0x04CB, 0x02FC, "富士 X-T5");
        add(map, 0x04CB, 0x0306, "富士 X-T50");
        return map;
    }

    private static void add(Map<Long, String> map, int vid, int pid, String name) {
        // A later add with the same pair replaces the earlier name.
        map.put(key(vid, pid), name);
    }

    private static long key(int vid, int pid) {
        // The vendor goes in bits 16 to 31 and the product in bits 0 to 15, so vid 0x04B0 and pid
        // 0x0434 give key 0x04B00434; masking keeps negative ints from spilling into the other
        // half.
        return ((long)(vid & 0xFFFF) << 16) | (pid & 0xFFFFL);
    }
}
