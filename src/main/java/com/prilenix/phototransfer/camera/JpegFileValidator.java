/*
 * Checks a downloaded JPEG by its length, its declared size, its start and end markers and a
 * caller-supplied decoder probe, raising each failure as an IOException, and hashes file content
 * as lowercase hex SHA-256.
 */
package com.prilenix.phototransfer.camera;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Objects;

/** Validates a downloaded JPEG file. */
public final class JpegFileValidator {
    /**
     * Caller-supplied decode check; validate runs it last, only after the cheaper byte checks
     * pass.
     */
    public interface DecoderProbe {
        /** Returns whether the file can be decoded. */
        boolean canDecode(File jpegFile) throws IOException;
    }

    /**
     * Checks length, PTP declared size, SOI/EOI boundaries and the decoder probe.
     *
     * @throws IOException if any of the checks fails.
     */
    public void validate(
            File file,
            long declaredSizeBytes,
            long maximumBytes,
            DecoderProbe decoderProbe) throws IOException {
        Objects.requireNonNull(file, "file");
        Objects.requireNonNull(decoderProbe, "decoderProbe");
        // A missing file reports length 0, which the isFile and minimum-length test below rejects.
        long length = file.length();
        // Four bytes is the smallest file that can hold both a two-byte start marker and a
        // two-byte end marker.
        if (!file.isFile() || length < 4L) {
            throw new IOException("JPEG is missing or too short");
        }
        if (length > maximumBytes) {
            throw new IOException("JPEG exceeds the configured maximum length");
        }
        // A declared size of 0 or less skips the exact-length comparison.
        if (declaredSizeBytes > 0L && length != declaredSizeBytes) {
            throw new IOException("JPEG length does not match the declared uint32 size");
        }
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            if (raf.readUnsignedByte() != 0xFF || raf.readUnsignedByte() != 0xD8) {
                throw new IOException("JPEG SOI marker is invalid");
            }
            // The last two bytes must be the end marker, so any trailing bytes after it fail the
            // check.
            raf.seek(length - 2L);
            if (raf.readUnsignedByte() != 0xFF || raf.readUnsignedByte() != 0xD9) {
                throw new IOException("JPEG EOI marker is invalid");
            }
        }
        if (!decoderProbe.canDecode(file)) {
            throw new IOException("JPEG decode probe rejected the file");
        }
    }

    /** Computes the lowercase hexadecimal SHA-256 of the file content. */
    public String sha256(File file) throws IOException {
        Objects.requireNonNull(file, "file");
        final MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException("SHA-256 is unavailable", error);
        }
        // Streams the file in 8 KB chunks instead of loading it whole.
        byte[] buffer = new byte[8192];
        try (BufferedInputStream input = new BufferedInputStream(new FileInputStream(file))) {
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        StringBuilder builder = new StringBuilder(64);
        // Each of the 32 digest bytes becomes two hex digits, giving 64 characters.
        for (byte value : digest.digest()) {
            builder.append(String.format(Locale.ROOT, "%02x", value & 0xFF));
        }
        return builder.toString();
    }
}
