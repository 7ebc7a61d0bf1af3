package com.prilenix.phototransfer.camera;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

/** Immutable photo identity. Paths, folder labels and PTP handles are excluded. */
public final class PhotoFingerprint {
    private static final Pattern SYNTHETIC_NAME =
            Pattern.compile("PTP_[0-9A-Fa-f]{8}\\.jpe?g", Pattern.CASE_INSENSITIVE);
    private static final Pattern SHA_256 = Pattern.compile("[0-9a-fA-F]{64}");

    private final String value;

    private PhotoFingerprint(String value) {
        this.value = value;
    }

    /**
     * Builds a metadata fingerprint.
     *
     * <p>This includes no image bytes; it hashes the camera key, file name, modification time
     * and object size.</p>
     */
    public static PhotoFingerprint of(CameraDeviceInfo camera, CameraObjectMetadata metadata) {
        Objects.requireNonNull(camera, "camera");
        Objects.requireNonNull(metadata, "metadata");
        String identity = "metadata\u0000"
                + cameraKey(camera)
                + '\u0000'
                + normalize(metadata.fileName())
                + '\u0000'
                + metadata.dateModifiedMillis()
                + '\u0000'
                + Long.toUnsignedString(metadata.objectSize());
        return new PhotoFingerprint("m:" + sha256(identity.getBytes(StandardCharsets.UTF_8)));
    }

    /** Builds a content identity from the SHA-256 of the photo bytes. */
    public static PhotoFingerprint forContent(CameraDeviceInfo camera, String sha256) {
        Objects.requireNonNull(camera, "camera");
        String digest = sha256 == null ? "" : sha256.trim();
        if (!SHA_256.matcher(digest).matches()) {
            throw new IllegalArgumentException("content SHA-256 must contain 64 hexadecimal characters");
        }
        String identity = "content\u0000"
                + cameraKey(camera)
                + '\u0000'
                + digest.toLowerCase(Locale.ROOT);
        return new PhotoFingerprint("c:" + sha256(identity.getBytes(StandardCharsets.UTF_8)));
    }

    /** Decides whether metadata alone is stable enough for duplicate detection. */
    public static boolean hasCompleteMetadata(CameraObjectMetadata metadata) {
        if (metadata == null
                || metadata.objectSize() <= 0L
                || metadata.dateModifiedMillis() <= 0L) {
            return false;
        }
        String fileName = metadata.fileName() == null ? "" : metadata.fileName().trim();
        return !fileName.isEmpty() && !SYNTHETIC_NAME.matcher(fileName).matches();
    }

    String value() {
        return value;
    }

    private static String cameraKey(CameraDeviceInfo camera) {
        String serial = normalize(camera.usbSerial());
        if (!serial.isEmpty()) return "serial:" + serial;
        return String.format(
                Locale.ROOT,
                "usb:%04x:%04x:%s",
                camera.vendorId() & 0xFFFF,
                camera.productId() & 0xFFFF,
                normalize(camera.model()));
    }

    private static String normalize(String text) {
        if (text == null) return "";
        return Normalizer.normalize(text.trim(), Normalizer.Form.NFC)
                .toLowerCase(Locale.ROOT);
    }

    private static String sha256(byte[] bytes) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
            StringBuilder builder = new StringBuilder(digest.length * 2);
            for (byte value : digest) {
                builder.append(String.format(Locale.ROOT, "%02x", value & 0xFF));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException("SHA-256 is unavailable", error);
        }
    }

    @Override
    public boolean equals(Object other) {
        return this == other
                || other instanceof PhotoFingerprint
                        && value.equals(((PhotoFingerprint) other).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
