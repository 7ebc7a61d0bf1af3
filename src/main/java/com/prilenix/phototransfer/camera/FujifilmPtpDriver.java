package com.prilenix.phototransfer.camera;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Fujifilm X-T5 over standard PTP/USB tether.
 *
 * <p>Object handles are requested with {@code GetObjectHandles(0xFFFFFFFF, 0, 0)}; if the camera
 * rejects that request, the standard listing of the base driver is used instead.</p>
 */
public final class FujifilmPtpDriver extends BasePtpCameraDriver {
    /**
     * These are GetObjectHandles parameters: every storage, every format, and the root plus all
     * associations.
     */
    private static final int ALL_STORAGES = 0xFFFF_FFFF;
    private static final int ALL_FORMATS = 0;
    private static final int ROOT_AND_ALL_ASSOCIATIONS = 0;

    private final FujifilmCameraProfile profile;

    public FujifilmPtpDriver(CameraDeviceInfo info, PtpConnection connection) {
        super(info, connection);
        profile = FujifilmCameraProfile.find(info.vendorId(), info.productId());
        // The base constructor has already run. Any identity other than the X-T5 is rejected here.
        if (profile == null) throw new IllegalArgumentException("Unsupported Fujifilm tether camera");
    }

    @Override
    public List<Integer> listObjectHandles() throws IOException {
        return performOperation(() -> {
            ensureOpen();
            try {
                byte[] response = connection.execute(
                        0x1007,
                        ALL_STORAGES,
                        ALL_FORMATS,
                        ROOT_AND_ALL_ASSOCIATIONS).data();
                int[] handles = parseUInt32ArrayStrict(response, "Fujifilm ObjectHandles");
                // Duplicate handles are dropped, and the first-seen order is kept.
                Set<Integer> unique = new LinkedHashSet<>();
                for (int handle : handles) unique.add(handle);
                return Collections.unmodifiableList(new ArrayList<>(unique));
            } catch (PtpException exception) {
                // OperationNotSupported or StoreNotAvailable fall back to the standard listing.
                if (exception.responseCode() != 0x2005
                        && exception.responseCode() != 0x2013) {
                    // Any other response code propagates to the caller without a fallback.
                    throw exception;
                }
            }
            // This is reached only for the two fallback codes, and it runs inside the same
            // performOperation call.
            return super.listObjectHandles();
        });
    }

    @Override
    public PtpEventSource.Subscription subscribeStandardEvents(PtpEventSource.Listener listener)
            throws IOException {
        Objects.requireNonNull(listener, "listener");
        // Failures and null events pass through unchanged. Only the vendor code is rewritten, and
        // its transaction ID and parameters are kept.
        return super.subscribeStandardEvents(new PtpEventSource.Listener() {
            @Override
            public void onEvent(PtpEvent event) {
                // Vendor event 0xC004 is forwarded as ObjectAdded (0x4002) so that the
                // handle-list catch-up path runs.
                if (event != null && event.code() == 0xC004) {
                    listener.onEvent(new PtpEvent(
                            0x4002,
                            event.transactionId(),
                            event.parameters()));
                } else {
                    listener.onEvent(event);
                }
            }

            @Override
            public void onFailure(IOException exception) {
                listener.onFailure(exception);
            }
        });
    }

    @Override
    public String connectionLabel() { return profile.connectionLabel(); }

    /** Events from this camera are only a prompt to scan object handles. */
    @Override
    public boolean requiresEventCatchUp() { return true; }
}
