/*
 * Gathers every object handle on one MTP storage that might be an image, as the union of several
 * queries. These cover all objects, root objects, each listed image format both everywhere and at
 * the root, and a recursive walk of folders. The Reader supplies the raw handle and format
 * lookups, and a LinkedHashSet keeps first-seen order without duplicates. A shared set of walked
 * folders ensures no folder is scanned twice.
 */
package com.prilenix.phototransfer;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

final class MtpHandleScanner {
    /**
     * Zero is used in getObjectHandles both as the any-format value and as the any-parent value.
     */
    static final int PARENT_ALL_OBJECTS = 0;
    static final int PARENT_STORAGE_ROOT = -1;
    static final int FORMAT_EXIF_JPEG = 0x3801;
    static final int FORMAT_JFIF = 0x3808;
    static final int FORMAT_PNG = 0x380b;
    static final int FORMAT_BMP = 0x3804;
    static final int FORMAT_GIF = 0x3807;
    static final int FORMAT_TIFF_EP = 0x3802;
    static final int FORMAT_TIFF = 0x380d;

    private MtpHandleScanner() {
    }

    static Set<Integer> collectCandidateHandles(Reader reader, int storageId) {
        LinkedHashSet<Integer> handles = new LinkedHashSet<>();
        addHandles(handles, reader.getObjectHandles(storageId, PARENT_ALL_OBJECTS,
                PARENT_ALL_OBJECTS));
        addHandles(handles, reader.getObjectHandles(storageId, PARENT_ALL_OBJECTS,
                PARENT_STORAGE_ROOT));
        int[] formats = {
                FORMAT_EXIF_JPEG,
                FORMAT_JFIF,
                FORMAT_PNG,
                FORMAT_BMP,
                FORMAT_GIF,
                FORMAT_TIFF,
                FORMAT_TIFF_EP
        };
        // Each format is queried across all objects and at the root, and both results are merged
        // into the same set.
        for (int format : formats) {
            addHandles(handles, reader.getObjectHandles(storageId, format, PARENT_ALL_OBJECTS));
            addHandles(handles, reader.getObjectHandles(storageId, format, PARENT_STORAGE_ROOT));
        }
        HashSet<Integer> scannedFolders = new HashSet<>();
        scanKnownFolders(reader, storageId, handles, scannedFolders);
        // The root walk runs after the known folders. Any folder already walked is added to the
        // handles but not walked again.
        scanFolder(reader, storageId, PARENT_STORAGE_ROOT, handles, scannedFolders, 0);
        return handles;
    }

    private static void scanKnownFolders(
            Reader reader,
            int storageId,
            Set<Integer> handles,
            Set<Integer> scannedFolders
    ) {
        // Iterates over a copy because scanFolder adds to handles during the loop, which would
        // break iteration over the live set.
        Integer[] snapshot = handles.toArray(new Integer[0]);
        for (int handle : snapshot) {
            if (scannedFolders.contains(handle)
                    || reader.getObjectFormat(handle) != PtpProtocol.FORMAT_ASSOCIATION) {
                continue;
            }
            scannedFolders.add(handle);
            // Starting at depth 1 lets folders found this way be walked 7 more levels deeper.
            scanFolder(reader, storageId, handle, handles, scannedFolders, 1);
        }
    }

    private static void scanFolder(
            Reader reader,
            int storageId,
            int parentHandle,
            Set<Integer> handles,
            Set<Integer> scannedFolders,
            int depth
    ) {
        // Depths 0 through 8 are read, and a call at depth 9 returns at once.
        if (depth > MAX_FOLDER_DEPTH) {
            return;
        }
        int[] children = reader.getObjectHandles(storageId, PARENT_ALL_OBJECTS, parentHandle);
        if (children == null) {
            return;
        }
        for (int child : children) {
            handles.add(child);
            // A folder is marked before recursing, so a repeated or looping handle cannot cause
            // endless recursion.
            if (!scannedFolders.contains(child)
                    && reader.getObjectFormat(child) == PtpProtocol.FORMAT_ASSOCIATION) {
                scannedFolders.add(child);
                scanFolder(reader, storageId, child, handles, scannedFolders, depth + 1);
            }
        }
    }

    private static void addHandles(Set<Integer> all, int[] handles) {
        if (handles == null) {
            return;
        }
        for (int handle : handles) {
            all.add(handle);
        }
    }

    private static final int MAX_FOLDER_DEPTH = 8;

    /**
     * Folders are recognized by getObjectFormat returning the association format.
     */
    interface Reader {
        int[] getObjectHandles(int storageId, int format, int parentHandle);

        int getObjectFormat(int objectHandle);
    }
}
