/*
 * Builds a direct PTP camera session from an Android USB device. It reads the device's IDs and
 * descriptor strings into camera info and rejects experimental MTP kinds before anything else is
 * built. It then wires a processed-photo store in private storage, a photo pipeline and a
 * coordinator that owns the camera driver, which it obtains through a supplier calling
 * createDriver. Pipeline and coordinator callbacks are re-sent to the caller's listeners with this
 * session attached. The lifecycle calls (connect, readLatest, setWatching, disconnect, close,
 * closeAsync) all delegate to that one coordinator, so any call-order rules are the coordinator's.
 */
package com.prilenix.phototransfer.camera;

import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.File;
import java.io.IOException;
import java.time.Clock;
import java.util.Objects;
import java.util.concurrent.CompletionStage;
import java.util.function.BooleanSupplier;

public final class AndroidDirectPtpSession implements AutoCloseable, DirectPtpSessionController.Session {
    /**
     * Passed to every transport built by createDriver, so each new driver starts numbering
     * transactions from this value.
     */
    private static final int INITIAL_TRANSACTION_ID = 0;
    private static final int TRANSACTION_TIMEOUT_MS = 5_000;
    /**
     * Metadata cap handed to the transport: 4 * 1,024 * 1,024 = 4,194,304 bytes.
     */
    private static final int MAXIMUM_METADATA_BYTES = 4 * 1_024 * 1_024;
    /**
     * JPEG size cap handed to the pipeline: 512 * 1,024 * 1,024 = 536,870,912 bytes.
     */
    private static final long MAXIMUM_JPEG_BYTES = 512L * 1_024L * 1_024L;
    /**
     * Store file name under the private files directory; clearProcessedPhotos builds the same
     * path, so it clears the file that live sessions record into.
     */
    private static final String PROCESSED_STORE_NAME = "direct-ptp-processed.properties";

    /**
     * Session-free photo callback accepted by the short constructor, which adapts it to
     * SessionPhotoListener.
     */
    public interface PhotoListener {
        void onPhotoReady(File photo, boolean upload) throws IOException;
    }

    public interface SessionPhotoListener {
        void onPhotoReady(AndroidDirectPtpSession session, File photo, boolean upload)
                throws IOException;
    }

    public interface SessionListener {
        default void onEventMonitorChanged(
                AndroidDirectPtpSession session,
                CameraTransferCoordinator.EventMonitorState state) {}

        void onStateChanged(
                AndroidDirectPtpSession session,
                CameraTransferCoordinator.State state,
                Throwable error);

        default void onUnsupportedPhoto(
                AndroidDirectPtpSession session,
                CameraObjectMetadata metadata) {}
    }

    /**
     * Lets safeUsbText wrap UsbDevice getter method references so that any exception they throw
     * can be caught in one place.
     */
    private interface UsbTextReader {
        String read();
    }

    private final int usbDeviceId;
    private final CameraDriverFactory.Kind kind;
    private final CameraTransferCoordinator coordinator;
    private final ProcessedPhotoStore processedPhotoStore;

    /**
     * Convenience constructor: passes compatibility mode 1 and adapts the session-free listeners
     * by dropping the session argument on every callback.
     */
    public AndroidDirectPtpSession(
            UsbManager usbManager,
            UsbDevice usbDevice,
            File privateFilesDirectory,
            File outputDirectory,
            BooleanSupplier autoUploadEnabled,
            PhotoListener photoListener,
            CameraTransferCoordinator.Listener coordinatorListener) {
        this(
                usbManager,
                usbDevice,
                privateFilesDirectory,
                outputDirectory,
                autoUploadEnabled,
                1,
                (session, photo, upload) -> photoListener.onPhotoReady(photo, upload),
                new SessionListener() {
                    @Override
                    public void onStateChanged(
                            AndroidDirectPtpSession session,
                            CameraTransferCoordinator.State state,
                            Throwable error) {
                        coordinatorListener.onStateChanged(state, error);
                    }

                    @Override
                    public void onUnsupportedPhoto(
                            AndroidDirectPtpSession session,
                            CameraObjectMetadata metadata) {
                        coordinatorListener.onUnsupportedPhoto(metadata);
                    }

                    @Override
                    public void onEventMonitorChanged(
                            AndroidDirectPtpSession session,
                            CameraTransferCoordinator.EventMonitorState state) {
                        coordinatorListener.onEventMonitorChanged(state);
                    }
                });
    }

    public AndroidDirectPtpSession(
            UsbManager usbManager,
            UsbDevice usbDevice,
            File privateFilesDirectory,
            File outputDirectory,
            BooleanSupplier autoUploadEnabled,
            int compatibilityMode,
            SessionPhotoListener photoListener,
            SessionListener sessionListener) {
        // Only these three are checked up front; photoListener is checked inside the pipeline
        // lambda, so a null one fails only when the first photo is delivered.
        Objects.requireNonNull(usbManager, "usbManager");
        Objects.requireNonNull(usbDevice, "usbDevice");
        Objects.requireNonNull(privateFilesDirectory, "privateFilesDirectory");
        CameraDeviceInfo camera = cameraInfo(usbDevice);
        usbDeviceId = usbDevice.getDeviceId();
        kind = CameraDriverFactory.kindFor(
                camera.vendorId(),
                camera.productId());
        // Throws before the store, pipeline or coordinator exist, so a rejected device leaves
        // nothing to close.
        if (kind == CameraDriverFactory.Kind.EXPERIMENTAL_MTP) {
            throw new IllegalArgumentException(
                    "Direct PTP requires an officially supported camera");
        }
        processedPhotoStore = new ProcessedPhotoStore(
                new File(privateFilesDirectory, PROCESSED_STORE_NAME),
                Clock.systemUTC());
        // canDecodeBounds is the pipeline's check that a file is a decodable image;
        // MAXIMUM_JPEG_BYTES bounds what it accepts.
        CameraPhotoPipeline pipeline = new CameraPhotoPipeline(
                camera,
                Objects.requireNonNull(outputDirectory, "outputDirectory"),
                processedPhotoStore,
                AndroidDirectPtpSession::canDecodeBounds,
                (photo, upload) -> Objects.requireNonNull(
                        photoListener,
                        "photoListener").onPhotoReady(this, photo, upload),
                MAXIMUM_JPEG_BYTES);
        // Forwards coordinator callbacks to the session listener with this session attached.
        CameraTransferCoordinator.Listener coordinatorListener = new CameraTransferCoordinator.Listener() {
            @Override
            public void onStateChanged(CameraTransferCoordinator.State state, Throwable error) {
                sessionListener.onStateChanged(AndroidDirectPtpSession.this, state, error);
            }

            @Override
            public void onUnsupportedPhoto(CameraObjectMetadata metadata) {
                sessionListener.onUnsupportedPhoto(AndroidDirectPtpSession.this, metadata);
            }

            @Override
            public void onEventMonitorChanged(CameraTransferCoordinator.EventMonitorState state) {
                sessionListener.onEventMonitorChanged(AndroidDirectPtpSession.this, state);
            }
        };
        // The coordinator receives a supplier rather than a driver, so USB I/O is opened by
        // createDriver only when the coordinator invokes it. The compatibility profile is chosen
        // from the mode and the camera kind, and the reconnect checkpoint is keyed on this
        // camera's info.
        coordinator = CameraTransferCoordinator.createOwned(
                () -> createDriver(usbManager, usbDevice, camera),
                pipeline,
                Objects.requireNonNull(autoUploadEnabled, "autoUpload"),
                Objects.requireNonNull(coordinatorListener, "coordinatorListener"),
                CameraCompatibilityPolicy.profileFor(compatibilityMode, kind),
                TransientCameraReconnectRegistry.checkpoint(
                        camera,
                        Clock.systemUTC()));
    }

    public int usbDeviceId() {
        return usbDeviceId;
    }

    @Override
    public int deviceId() {
        return usbDeviceId;
    }

    public CameraDriverFactory.Kind kind() {
        return kind;
    }

    public CameraTransferCoordinator.State state() {
        return coordinator.state();
    }

    @Override
    public void connect() {
        coordinator.connect();
    }

    public void readLatest() {
        coordinator.readLatest();
    }

    /**
     * Returns false without touching the coordinator when the state policy refuses the current
     * state; true only means the request was passed on.
     */
    public boolean readLatest(boolean upload) {
        if (!DirectCameraStatePolicy.canReadLatest(coordinator.state())) {
            return false;
        }
        coordinator.readLatest(upload);
        return true;
    }

    public void setWatching(boolean watching) {
        coordinator.setWatching(watching);
    }

    public void disconnect() {
        coordinator.disconnect();
    }

    /**
     * Static, so processed history can be wiped without a device; it uses the same file name and
     * directory as the constructor.
     */
    public static void clearProcessedPhotos(File privateFilesDirectory) throws IOException {
        new ProcessedPhotoStore(
                new File(
                        Objects.requireNonNull(
                                privateFilesDirectory,
                                "privateFilesDirectory"),
                        PROCESSED_STORE_NAME),
                Clock.systemUTC())
                .clear();
    }

    @Override
    public void close() {
        coordinator.close();
    }

    @Override
    public CompletionStage<Void> closeAsync() {
        return coordinator.closeAsync();
    }

    /**
     * Opens USB I/O, then wraps it in a transport. If the factory throws a RuntimeException, the
     * transport is closed so the claimed interface is released, and any close failure is attached
     * as suppressed to the original error, which is rethrown.
     */
    private static PtpCameraDriver createDriver(
            UsbManager usbManager,
            UsbDevice usbDevice,
            CameraDeviceInfo camera) throws IOException {
        AndroidPtpUsbIo usbIo = AndroidPtpUsbIo.open(usbManager, usbDevice);
        UsbPtpTransport transport = new UsbPtpTransport(
                usbIo,
                INITIAL_TRANSACTION_ID,
                TRANSACTION_TIMEOUT_MS,
                MAXIMUM_METADATA_BYTES);
        try {
            return CameraDriverFactory.create(camera, transport);
        } catch (RuntimeException error) {
            try {
                transport.close();
            } catch (IOException cleanupError) {
                error.addSuppressed(cleanupError);
            }
            throw error;
        }
    }

    private static CameraDeviceInfo cameraInfo(UsbDevice usbDevice) {
        return new CameraDeviceInfo(
                usbDevice.getVendorId(),
                usbDevice.getProductId(),
                safeUsbText(usbDevice::getSerialNumber),
                safeUsbText(usbDevice::getManufacturerName),
                safeUsbText(usbDevice::getProductName));
    }

    /**
     * Maps both null and any RuntimeException to "", so camera info never holds null strings. For
     * example, a SecurityException from getSerialNumber without permission yields "".
     */
    private static String safeUsbText(UsbTextReader reader) {
        try {
            String value = reader.read();
            return value == null ? "" : value;
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    /**
     * Decodes only the header: inJustDecodeBounds fills outWidth and outHeight without allocating
     * pixels. A file that cannot be decoded leaves them non-positive, so it returns false.
     */
    private static boolean canDecodeBounds(File photo) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo.getAbsolutePath(), options);
        return options.outWidth > 0 && options.outHeight > 0;
    }
}
