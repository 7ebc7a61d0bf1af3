/*
 * Stand-in for the USB camera (see README): its memory card, a folder of files. A file copied into
 * the folder is a shot taken. Each file gets an object handle when the camera first sees it, in
 * order of modification time, and each new handle is announced once as an ObjectAdded event.
 */
package com.prilenix.stubs.camera;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class CameraCard {
    public static final int STORAGE_ID = 0x00010001;
    static final int FORMAT_EXIF_JPEG = 0x3801;
    static final int FORMAT_UNDEFINED = 0x3000;
    static final int ALL_STORAGES = 0xFFFFFFFF;
    static final int ROOT = 0xFFFFFFFF;
    /** A file still being written is left alone until it has been quiet this long. */
    private static final long SETTLE_MS = 500L;

    private final File folder;
    private final Map<String, Integer> handlesByName = new LinkedHashMap<>();
    private final Map<Integer, File> filesByHandle = new TreeMap<>();
    private final Deque<Integer> addedEvents = new ArrayDeque<>();
    private int nextHandle = 1;

    public CameraCard(File folder) {
        this.folder = folder;
    }

    public File folder() {
        return folder;
    }

    /** Handles of the card's objects on the given storage, filtered by format and parent. */
    synchronized int[] handles(int storageId, int format, int parent) {
        refresh();
        if (storageId != ALL_STORAGES && storageId != STORAGE_ID) return new int[0];
        // The card is flat: every object sits in the root, so only "all" and "root" list anything.
        if (parent != 0 && parent != ROOT) return new int[0];
        return filesByHandle.entrySet().stream()
                .filter(entry -> format == 0 || formatOf(entry.getValue()) == format)
                .mapToInt(Map.Entry::getKey)
                .toArray();
    }

    synchronized File file(int handle) {
        refresh();
        File file = filesByHandle.get(handle);
        return file != null && file.isFile() ? file : null;
    }

    /** The next object announced since the last call, or null. */
    synchronized Integer takeAddedEvent() {
        refresh();
        return addedEvents.poll();
    }

    /** A new session starts with no old announcements pending. */
    synchronized void clearEvents() {
        refresh();
        addedEvents.clear();
    }

    static int formatOf(File file) {
        String name = file.getName().toLowerCase(Locale.ROOT);
        return name.endsWith(".jpg") || name.endsWith(".jpeg") ? FORMAT_EXIF_JPEG : FORMAT_UNDEFINED;
    }

    static String ptpDate(long millis) {
        return new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US).format(new Date(millis));
    }

    private void refresh() {
        File[] files = folder.listFiles(File::isFile);
        if (files == null) files = new File[0];
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).thenComparing(File::getName));
        long now = System.currentTimeMillis();
        Set<String> present = new HashSet<>();
        for (File file : files) {
            String name = file.getName();
            if (name.startsWith(".")) continue;
            present.add(name);
            if (handlesByName.containsKey(name) || now - file.lastModified() < SETTLE_MS) continue;
            int handle = nextHandle++;
            handlesByName.put(name, handle);
            filesByHandle.put(handle, file);
            addedEvents.add(handle);
        }
        List<String> removed = new ArrayList<>(handlesByName.keySet());
        removed.removeAll(present);
        for (String name : removed) {
            filesByHandle.remove(handlesByName.remove(name));
        }
    }
}
