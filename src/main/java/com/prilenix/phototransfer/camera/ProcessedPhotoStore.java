package com.prilenix.phototransfer.camera;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Clock;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Fingerprints of photos already imported, kept in a properties file with the time each was
 * recorded. Every call reads the file afresh, so instances over one file agree, and one lock per
 * file makes them exclude each other.
 */
public final class ProcessedPhotoStore {
    private static final Map<String, ReentrantLock> FILE_LOCKS = new ConcurrentHashMap<>();

    public interface Action<T> {
        T run() throws IOException;
    }

    private final File file;
    private final Clock clock;
    private final ReentrantLock lock;

    public ProcessedPhotoStore(File file, Clock clock) {
        this.file = Objects.requireNonNull(file, "file").getAbsoluteFile();
        this.clock = Objects.requireNonNull(clock, "clock");
        this.lock = FILE_LOCKS.computeIfAbsent(this.file.getPath(), path -> new ReentrantLock());
    }

    /** Runs the action while no other instance over this file can read or change it. */
    public <T> T withExclusiveTransaction(Action<T> action) throws IOException {
        Objects.requireNonNull(action, "action");
        lock.lock();
        try {
            return action.run();
        } finally {
            lock.unlock();
        }
    }

    public boolean contains(PhotoFingerprint fingerprint) throws IOException {
        Objects.requireNonNull(fingerprint, "fingerprint");
        return withExclusiveTransaction(() -> load().containsKey(fingerprint.value()));
    }

    /** Returns one flag per fingerprint, true where it was not recorded before. */
    public boolean[] record(PhotoFingerprint... fingerprints) throws IOException {
        return withExclusiveTransaction(() -> {
            Properties entries = load();
            boolean[] added = new boolean[fingerprints.length];
            String recordedAt = Long.toString(clock.millis());
            for (int index = 0; index < fingerprints.length; index++) {
                String key = Objects.requireNonNull(fingerprints[index], "fingerprint").value();
                if (!entries.containsKey(key)) {
                    entries.setProperty(key, recordedAt);
                    added[index] = true;
                }
            }
            save(entries);
            return added;
        });
    }

    public void remove(PhotoFingerprint... fingerprints) throws IOException {
        withExclusiveTransaction(() -> {
            Properties entries = load();
            for (PhotoFingerprint fingerprint : fingerprints) {
                entries.remove(fingerprint.value());
            }
            save(entries);
            return null;
        });
    }

    public void clear() throws IOException {
        withExclusiveTransaction(() -> {
            Files.deleteIfExists(file.toPath());
            return null;
        });
    }

    private Properties load() throws IOException {
        Properties entries = new Properties();
        if (file.isFile()) {
            try (InputStream input = new FileInputStream(file)) {
                entries.load(input);
            }
        }
        return entries;
    }

    /** Writes a temporary file and moves it over the store, so a crash never leaves half a file. */
    private void save(Properties entries) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Unable to create the processed-photo directory");
        }
        File temporary = new File(file.getPath() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            entries.store(output, null);
            output.getFD().sync();
        }
        Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
