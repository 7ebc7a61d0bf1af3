package com.prilenix.phototransfer.camera;

import java.io.IOException;

/** Callbacks and handle of a standard PTP event subscription. */
public final class PtpEventSource {
    private PtpEventSource() {
    }

    public interface Listener {
        void onEvent(PtpEvent event);

        /** The subscription has ended because of this failure. */
        void onFailure(IOException exception);
    }

    public interface Subscription {
        /** Ends the subscription; no callback follows. */
        void close();
    }
}
