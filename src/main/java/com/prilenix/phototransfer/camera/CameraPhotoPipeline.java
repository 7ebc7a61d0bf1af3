/*
 * Imports one camera object into the output directory. Format, filename and declared-size checks
 * run first, with no file work. The rest runs inside the store's exclusive transaction. In that
 * transaction it skips known fingerprints for automatic imports, downloads into a staging file,
 * validates it, and hashes the content only when metadata cannot identify the object. It then
 * commits through the gate. A commit publishes without overwriting, records fingerprints, then
 * invokes the callback. Each later failure undoes the earlier steps, and cleanup errors are
 * attached as suppressed exceptions. Once created, the staging file is deleted whether the import
 * returns or throws.
 */
package com.prilenix.phototransfer.camera;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Filters camera objects, enforces the configured size limit, downloads into a staging file,
 * validates the JPEG, skips duplicates by fingerprint, and publishes the file without
 * overwriting existing ones.
 */
public final class CameraPhotoPipeline {
    /**
     * These are only the returned outcomes; size, name and validation rejections and I/O failures
     * are thrown instead.
     */
    public enum Status { IMPORTED, DUPLICATE, UNSUPPORTED, CANCELLED }

    /**
     * file is set only for IMPORTED; the skip and cancel results carry null.
     */
    public static final class Result {
        private final Status status;
        private final File file;
        private final String message;

        private Result(Status status, File file, String message) {
            this.status = status;
            this.file = file;
            this.message = message;
        }

        public Status status() { return status; }
        public File file() { return file; }
        public String message() { return message; }
    }

    public interface Callback {
        /**
         * Runs after the file is published and its fingerprints recorded; throwing deletes the
         * file and removes the fingerprints this import added.
         */
        void onPhotoReady(File file, boolean upload) throws IOException;
    }

    /**
     * Runs the final commit action only while the current session remains active.
     * Returning {@code null} means the action did not run and the import is reported as
     * cancelled.
     */
    public interface ImportGate {
        <T> T runIfActive(Action<T> action) throws IOException;
    }

    /** An action run through an {@link ImportGate}, such as the final commit. */
    public interface Action<T> {
        T run() throws IOException;
    }

    /**
     * Extends IOException so existing IOException handlers see it; thrown for oversized
     * declarations, unsafe names and any validator failure.
     */
    public static final class PhotoRejectedException extends IOException {
        public PhotoRejectedException(String message) {
            super(message);
        }

        public PhotoRejectedException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Runs every action, so imports using this gate never report CANCELLED.
     */
    private static final ImportGate ALWAYS_ACTIVE = new ImportGate() {
        @Override public <T> T runIfActive(Action<T> action) throws IOException {
            return action.run();
        }
    };

    /**
     * Applied to the text before the first dot, so "con.jpg" and "Com1.tar.jpg" are rejected while
     * "console.jpg" passes; superscript port digits are matched too.
     */
    private static final Pattern WINDOWS_RESERVED_BASE = Pattern.compile(
            "^(CON|PRN|AUX|NUL|COM[1-9¹²³]|LPT[1-9¹²³])$", Pattern.CASE_INSENSITIVE);

    /** Filesystem operations used for publication and cleanup. */
    interface FileOperations {
        void createLink(Path link, Path existing) throws IOException;
        void move(Path source, Path target) throws IOException;
        void delete(Path path) throws IOException;
        void deleteIfExists(Path path) throws IOException;
    }

    /**
     * Thin delegation to java.nio.file.Files; the package-private constructor can substitute other
     * operations.
     */
    private static final FileOperations DEFAULT_FILE_OPERATIONS = new FileOperations() {
        @Override public void createLink(Path link, Path existing) throws IOException {
            Files.createLink(link, existing);
        }

        @Override public void move(Path source, Path target) throws IOException {
            Files.move(source, target);
        }

        @Override public void delete(Path path) throws IOException {
            Files.delete(path);
        }

        @Override public void deleteIfExists(Path path) throws IOException {
            Files.deleteIfExists(path);
        }
    };

    /** Called with each candidate destination before a publication attempt. */
    interface PublishHook {
        /**
         * Called for every candidate name, including names that then turn out to exist.
         */
        void beforePublish(Path destination) throws IOException;
    }

    private final CameraDeviceInfo camera;
    private final File outputDirectory;
    private final ProcessedPhotoStore store;
    private final JpegFileValidator.DecoderProbe decoderProbe;
    private final Callback callback;
    /**
     * Upper bound applied to the declared size and passed to both the download and the validator.
     */
    private final long maximumBytes;
    private final PublishHook publishHook;
    private final FileOperations fileOperations;
    private final JpegFileValidator validator;

    public CameraPhotoPipeline(CameraDeviceInfo camera, File outputDirectory,
                               ProcessedPhotoStore store, JpegFileValidator.DecoderProbe decoderProbe,
                               Callback callback, long maximumBytes) {
        this(camera, outputDirectory, store, decoderProbe, callback, maximumBytes, path -> { },
                DEFAULT_FILE_OPERATIONS);
    }

    CameraPhotoPipeline(CameraDeviceInfo camera, File outputDirectory, ProcessedPhotoStore store,
                        JpegFileValidator.DecoderProbe decoderProbe, Callback callback, long maximumBytes,
                        PublishHook publishHook) {
        this(camera, outputDirectory, store, decoderProbe, callback, maximumBytes,
                publishHook, DEFAULT_FILE_OPERATIONS);
    }

    CameraPhotoPipeline(CameraDeviceInfo camera, File outputDirectory, ProcessedPhotoStore store,
                        JpegFileValidator.DecoderProbe decoderProbe, Callback callback, long maximumBytes,
                        PublishHook publishHook, FileOperations fileOperations) {
        this.camera = Objects.requireNonNull(camera, "camera");
        // Made absolute once, so later resolved paths do not depend on the working directory at
        // call time.
        this.outputDirectory = Objects.requireNonNull(outputDirectory, "outputDirectory").getAbsoluteFile();
        this.store = Objects.requireNonNull(store, "store");
        this.decoderProbe = Objects.requireNonNull(decoderProbe, "decoderProbe");
        this.callback = Objects.requireNonNull(callback, "callback");
        // Zero or negative limits are rejected here rather than making every import fail.
        if (maximumBytes <= 0L) throw new IllegalArgumentException("maximumBytes must be positive");
        this.maximumBytes = maximumBytes;
        this.publishHook = Objects.requireNonNull(publishHook, "publishHook");
        this.fileOperations = Objects.requireNonNull(fileOperations, "fileOperations");
        this.validator = new JpegFileValidator();
    }

    /** Imports a camera-emitted new-object event. Repeated event/content duplicates are skipped. */
    public Result importNewPhoto(PtpCameraDriver driver, CameraObjectMetadata metadata,
                                 boolean upload) throws IOException {
        return importNewPhoto(driver, metadata, upload, ALWAYS_ACTIVE);
    }

    /**
     * Imports a camera-emitted new-object event while enforcing {@code gate} before final commit.
     */
    public Result importNewPhoto(PtpCameraDriver driver, CameraObjectMetadata metadata,
                                 boolean upload, ImportGate gate) throws IOException {
        return importPhoto(driver, metadata, upload, true, gate);
    }

    /** Imports an explicitly requested photo without skipping duplicates. */
    public Result importExplicitly(PtpCameraDriver driver, CameraObjectMetadata metadata,
                                   boolean upload) throws IOException {
        return importExplicitly(driver, metadata, upload, ALWAYS_ACTIVE);
    }

    /**
     * Imports an explicitly requested photo while enforcing {@code gate} before final commit.
     */
    public Result importExplicitly(PtpCameraDriver driver, CameraObjectMetadata metadata,
                                   boolean upload, ImportGate gate)
            throws IOException {
        return importPhoto(driver, metadata, upload, false, gate);
    }

    private Result importPhoto(PtpCameraDriver driver, CameraObjectMetadata metadata,
                               boolean upload, boolean automatic, ImportGate gate)
            throws IOException {
        Objects.requireNonNull(driver, "driver");
        Objects.requireNonNull(metadata, "metadata");
        Objects.requireNonNull(gate, "gate");
        // The format, filename and declared-size checks fail before the transaction is taken or
        // any file is created.
        if (!isAcceptedJpeg(metadata)) {
            return new Result(Status.UNSUPPORTED, null,
                    "Only PTP JPEG/JFIF objects or trusted .jpg/.jpeg objects are supported");
        }
        final String safeName = safeFileName(metadata.fileName());
        if (metadata.objectSize() > maximumBytes) {
            throw new PhotoRejectedException("Declared uint32 size exceeds the configured maximum");
        }

        return store.withExclusiveTransaction(() ->
                importPhotoExclusive(driver, metadata, upload, automatic, safeName,
                        gate));
    }

    /**
     * Runs inside {@code store}'s exclusive transaction, so concurrent imports cannot both
     * download and record the same object.
     */
    private Result importPhotoExclusive(PtpCameraDriver driver, CameraObjectMetadata metadata,
                                        boolean upload, boolean automatic,
                                        String safeName, ImportGate gate) throws IOException {
        // The metadata fingerprint is always recorded on commit; a content fingerprint is added
        // only when metadata is incomplete.
        final PhotoFingerprint metadataFingerprint = PhotoFingerprint.of(camera, metadata);
        final boolean completeMetadata = PhotoFingerprint.hasCompleteMetadata(metadata);
        // Explicit imports skip this check, so importing a known object again proceeds and gets a
        // suffixed name if its file already exists.
        if (automatic && completeMetadata && store.contains(metadataFingerprint)) {
            return new Result(Status.DUPLICATE, null, "Automatic duplicate skipped");
        }

        Files.createDirectories(outputDirectory.toPath());
        // Staging in the destination directory keeps the later hard link or move on one
        // filesystem; the leading dot hides it on Unix-like systems.
        final Path staging = Files.createTempFile(outputDirectory.toPath(), ".ptp-", ".part");
        final Result result;
        try {
            try (OutputStream out = Files.newOutputStream(staging, StandardOpenOption.WRITE,
                    StandardOpenOption.TRUNCATE_EXISTING)) {
                driver.downloadObject(metadata.handle(), out, maximumBytes);
            }

            final File stagedFile = staging.toFile();
            try {
                validator.validate(stagedFile, metadata.objectSize(), maximumBytes, decoderProbe);
            } catch (IOException failure) {
                // Every validation failure reaches the caller as a rejection, with the original
                // exception kept as its cause.
                throw new PhotoRejectedException(failure.getMessage(), failure);
            }
            // Hashing the staged bytes costs a full read, so it happens only when metadata alone
            // cannot identify the object.
            final PhotoFingerprint stagedFingerprint = completeMetadata ? null :
                    PhotoFingerprint.forContent(camera, validator.sha256(stagedFile));
            if (stagedFingerprint != null && automatic && store.contains(stagedFingerprint)) {
                result = new Result(Status.DUPLICATE, null, "Automatic content duplicate skipped");
            } else {
                final PhotoFingerprint[] fingerprints = stagedFingerprint == null
                        ? new PhotoFingerprint[] {metadataFingerprint}
                        : new PhotoFingerprint[] {metadataFingerprint, stagedFingerprint};
                // A null from the gate means commitPhoto never ran, so nothing was published or
                // recorded.
                final Result commit = gate.runIfActive(() -> commitPhoto(staging, safeName,
                        fingerprints, upload));
                result = commit == null
                        ? new Result(Status.CANCELLED, null, "Import commit cancelled")
                        : commit;
            }
        } catch (IOException | RuntimeException | Error failure) {
            suppressCleanup(failure, () -> fileOperations.deleteIfExists(staging));
            throw failure;
        }
        // After a link-and-delete or a move the staging file is already gone, so deleteIfExists
        // tolerates that; on DUPLICATE or CANCELLED it removes the leftover.
        fileOperations.deleteIfExists(staging);
        return result;
    }

    /** Publishes first, records before callback, and undoes both if a later step fails. */
    private Result commitPhoto(Path staging, String safeName, PhotoFingerprint[] fingerprints,
                               boolean upload) throws IOException {
        final Path destination = publishWithoutOverwrite(staging, safeName);
        final boolean[] recorded;
        try {
            // One flag per fingerprint; rollback removes only entries flagged true.
            recorded = store.record(fingerprints);
        } catch (IOException | RuntimeException | Error recordError) {
            // The store is not touched here, because the failed record call is not known to have
            // added anything.
            suppressCleanup(recordError, () -> fileOperations.deleteIfExists(destination));
            throw recordError;
        }

        final File finalFile = destination.toFile();
        try {
            callback.onPhotoReady(finalFile, upload);
        } catch (IOException | RuntimeException | Error callbackError) {
            rollbackCallbackFailure(destination, fingerprints, recorded, callbackError);
            throw callbackError;
        }
        return new Result(Status.IMPORTED, finalFile, "JPEG imported");
    }

    private static boolean isAcceptedJpeg(CameraObjectMetadata metadata) {
        if (metadata.isJpeg()) {
            return true;
        }
        // A missing format (0) or the undefined PTP format (0x3000) does not override a
        // .jpg/.jpeg name. The validator remains authoritative.
        String name = metadata.fileName().trim().toLowerCase(Locale.ROOT);
        return (name.endsWith(".jpg") || name.endsWith(".jpeg"))
                && (metadata.objectFormat() == 0
                || metadata.objectFormat() == 0x3000);
    }

    /**
     * Rejects rather than rewrites: "a/b.jpg", "x?.jpg", "IMG.jpg." and "nul.jpg" all throw, and a
     * null name becomes empty and is rejected.
     */
    private static String safeFileName(String name) throws IOException {
        name = name == null ? "" : name;
        boolean control = false;
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            // Covers ASCII control characters 0x00 to 0x1F and DEL.
            if (ch <= 0x1f || ch == 0x7f) {
                control = true;
                break;
            }
        }
        final boolean illegalTrailing = !name.isEmpty()
                && (name.charAt(name.length() - 1) == '.' || name.charAt(name.length() - 1) == ' ');
        // The first dot is used here, so the base of "aux.raw.jpg" is "aux".
        final int extension = name.indexOf('.');
        final String baseName = extension < 0 ? name : name.substring(0, extension);
        if (name.isEmpty() || name.equals(".") || name.equals("..")
                || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || control
                || illegalTrailing || name.matches(".*[<>:\"|?*].*")
                || WINDOWS_RESERVED_BASE.matcher(baseName).matches()) {
            throw new PhotoRejectedException("Unsafe camera filename");
        }
        return name;
    }

    /**
     * Tries each candidate name with a hard link, which fails instead of overwriting an existing
     * destination. If linking is not possible, falls back to a move without replacement.
     */
    private Path publishWithoutOverwrite(Path source, String safeName) throws IOException {
        final Path directory = outputDirectory.toPath();
        // The last dot splits the suffix, and a leading dot is not treated as an extension. For
        // example, "IMG_1.jpg" at attempt 2 becomes "IMG_1_2.jpg", while ".jpg" becomes ".jpg_1".
        final int extensionStart = safeName.lastIndexOf('.');
        final String stem = extensionStart > 0 ? safeName.substring(0, extensionStart) : safeName;
        final String extension = extensionStart > 0 ? safeName.substring(extensionStart) : "";
        // The loop ends only by publishing or by an exception; each name that already exists moves
        // on to the next suffix.
        for (int attempt = 0; attempt < Integer.MAX_VALUE; attempt++) {
            final Path candidate = directory.resolve(attempt == 0 ? safeName
                    : stem + '_' + attempt + extension);
            publishHook.beforePublish(candidate);
            if (tryPublish(source, candidate)) {
                return candidate;
            }
        }
        throw new IllegalStateException("No unique destination filename is available");
    }

    private boolean tryPublish(Path source, Path destination) throws IOException {
        IOException linkUnavailable = null;
        try {
            // The link is created before the source is removed, so the bytes never exist under
            // neither name.
            fileOperations.createLink(destination, source);
        } catch (FileAlreadyExistsException exists) {
            // The name is taken, so the caller tries the next suffix.
            return false;
        } catch (UnsupportedOperationException | IOException error) {
            linkUnavailable = error instanceof IOException ? (IOException) error
                    : new IOException("Hard-link publication is unsupported", error);
        }

        if (linkUnavailable == null) {
            try {
                // If the source cannot be removed, the new link is deleted so the failure leaves
                // no published file.
                fileOperations.delete(source);
                return true;
            } catch (IOException | RuntimeException | Error deleteError) {
                // A partial commit would expose a published file before callback/store success.
                suppressCleanup(deleteError, () -> fileOperations.deleteIfExists(destination));
                throw deleteError;
            }
        }

        try {
            // Files.move without REPLACE_EXISTING throws FileAlreadyExistsException when the
            // target exists, which again means "try the next name".
            fileOperations.move(source, destination);
            return true;
        } catch (FileAlreadyExistsException exists) {
            return false;
        } catch (IOException | RuntimeException | Error fallbackError) {
            // Throwable.addSuppressed rejects the exception itself, hence the identity check.
            if (fallbackError != linkUnavailable) {
                fallbackError.addSuppressed(linkUnavailable);
            }
            throw fallbackError;
        }
    }

    private void rollbackCallbackFailure(Path destination, PhotoFingerprint[] fingerprints,
                                         boolean[] recorded, Throwable callbackError) {
        // The file is deleted first; then only the fingerprints flagged as recorded are removed.
        // For example, flags {false, true} remove only the content fingerprint.
        suppressCleanup(callbackError, () -> fileOperations.deleteIfExists(destination));
        int recordedCount = 0;
        for (boolean wasRecorded : recorded) {
            if (wasRecorded) {
                recordedCount++;
            }
        }
        // When nothing was flagged, the store is left untouched.
        if (recordedCount == 0) {
            return;
        }
        final PhotoFingerprint[] newFingerprints = new PhotoFingerprint[recordedCount];
        int index = 0;
        for (int i = 0; i < recorded.length; i++) {
            if (recorded[i]) {
                newFingerprints[index++] = fingerprints[i];
            }
        }
        // A removal failure is attached to the callback error rather than replacing it.
        suppressCleanup(callbackError, () -> store.remove(newFingerprints));
    }

    private interface CleanupAction {
        void run() throws IOException;
    }

    /**
     * Runs a cleanup step without letting its failure hide the primary error; cleanup errors are
     * attached as suppressed, and the identity check avoids self-suppression.
     */
    private static void suppressCleanup(Throwable primary, CleanupAction cleanup) {
        try {
            cleanup.run();
        } catch (IOException | RuntimeException | Error cleanupError) {
            if (cleanupError != primary) {
                primary.addSuppressed(cleanupError);
            }
        }
    }

}
