/*
 * Builds the set of object handles on one storage by running many GetObjectHandles queries through
 * a Reader and then walking folders. collectCandidateHandles first queries all formats and each
 * listed image format against both parent values. It then lists the children of every folder found
 * so far, and finally walks down from the storage root. A shared scannedFolders set keeps any
 * folder from being listed twice, and the LinkedHashSet drops duplicate handles while keeping
 * first-seen order.
 */
package com.prilenix.phototransfer;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 收集多种 PTP GetObjectHandles 参数组合（全格式、按图像格式、按父目录）返回的句柄，
 * 并递归扫描其中的文件夹。
 */
final class PtpHandleScanner {

    /** 父对象参数 0：列出所有指定格式的对象 */
    static final int PARENT_ALL_OBJECTS = 0x00000000;
    /** 父对象参数 0xFFFFFFFF：列出存储根目录对象 */
    static final int PARENT_STORAGE_ROOT = 0xFFFFFFFF;

    /**
     * The same seven formats that PtpProtocol.isImageFormat accepts; each one costs two extra
     * queries.
     */
    private static final int[] IMAGE_FORMATS = {
            PtpProtocol.FORMAT_EXIF_JPEG,
            PtpProtocol.FORMAT_JFIF,
            PtpProtocol.FORMAT_PNG,
            PtpProtocol.FORMAT_BMP,
            PtpProtocol.FORMAT_GIF,
            PtpProtocol.FORMAT_TIFF,
            PtpProtocol.FORMAT_TIFF_EP,
    };

    /**
     * scanFolder returns once depth passes this value. Folders nested nine levels below the root
     * are therefore never listed, though their own handles are still collected.
     */
    private static final int MAX_FOLDER_DEPTH = 8;

    private PtpHandleScanner() {
    }

    /**
     * Abstracts the device calls. The value returned by getObjectFormat is compared with
     * FORMAT_ASSOCIATION to spot folders. An IOException from either method aborts the whole
     * collection.
     */
    interface Reader {
        int[] getObjectHandles(int storageId, int objectFormatCode, int associationHandle) throws IOException;

        int getObjectFormat(int objectHandle) throws IOException;
    }

    /**
     * Every handle from the flat queries is checked with getObjectFormat unless it is already a
     * scanned folder, so the number of device calls grows with the number of objects.
     */
    static Set<Integer> collectCandidateHandles(Reader reader, int storageId) throws IOException {
        LinkedHashSet<Integer> handles = new LinkedHashSet<>();

        // 格式参数 0 表示不限格式
        addHandles(handles, reader.getObjectHandles(storageId, 0, PARENT_ALL_OBJECTS));
        addHandles(handles, reader.getObjectHandles(storageId, 0, PARENT_STORAGE_ROOT));
        for (int format : IMAGE_FORMATS) {
            addHandles(handles, reader.getObjectHandles(storageId, format, PARENT_ALL_OBJECTS));
            addHandles(handles, reader.getObjectHandles(storageId, format, PARENT_STORAGE_ROOT));
        }

        Set<Integer> scannedFolders = new HashSet<>();
        scanKnownFolders(reader, storageId, handles, scannedFolders);
        scanFolder(reader, storageId, PARENT_STORAGE_ROOT, handles, scannedFolders, 0);

        return handles;
    }

    private static void scanKnownFolders(
            Reader reader,
            int storageId,
            Set<Integer> handles,
            Set<Integer> scannedFolders) throws IOException {
        // Iterates over a copy because scanFolder adds to handles during the loop, which would
        // break a live iterator. Handles added meanwhile are covered by the recursive scan
        // instead.
        for (int handle : handles.toArray(new Integer[0])) {
            if (scannedFolders.contains(handle)) {
                continue;
            }
            if (reader.getObjectFormat(handle) != PtpProtocol.FORMAT_ASSOCIATION) {
                continue;
            }
            scannedFolders.add(handle);
            // Started at depth 1, as if the folder sat directly under the root.
            scanFolder(reader, storageId, handle, handles, scannedFolders, 1);
        }
    }

    private static void scanFolder(
            Reader reader,
            int storageId,
            int parentHandle,
            Set<Integer> handles,
            Set<Integer> scannedFolders,
            int depth) throws IOException {
        if (depth > MAX_FOLDER_DEPTH) {
            return;
        }
        // Format 0 lists children of every format.
        int[] children = reader.getObjectHandles(storageId, 0, parentHandle);
        if (children == null) {
            return;
        }
        for (int childHandle : children) {
            // A child is recorded even when it is a folder already scanned; only its listing is
            // skipped.
            handles.add(childHandle);
            if (scannedFolders.contains(childHandle)) {
                continue;
            }
            if (reader.getObjectFormat(childHandle) == PtpProtocol.FORMAT_ASSOCIATION) {
                scannedFolders.add(childHandle);
                scanFolder(reader, storageId, childHandle, handles, scannedFolders, depth + 1);
            }
        }
    }

    /**
     * A null result counts as no handles.
     */
    private static void addHandles(Set<Integer> target, int[] source) {
        if (source == null) {
            return;
        }
        for (int handle : source) {
            target.add(handle);
        }
    }
}
