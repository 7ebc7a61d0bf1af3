/*
 * Chooses, from interface and endpoint descriptors given as plain values, the interface and
 * endpoints used for a Still Image transfer. select walks the interfaces in list order, first
 * considering only class 6 and then, if the caller allows, any class; the first interface holding
 * both a bulk IN and a bulk OUT endpoint wins. Within it, the first endpoint of each kind is taken
 * and copied together with its position in the interface's endpoint list. An interrupt IN endpoint
 * is included when present but is not required.
 */
package com.prilenix.phototransfer.camera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** Pure USB descriptor policy kept separate from Android's opaque descriptor objects. */
public final class UsbEndpointSelectionPolicy {
    public static final int USB_CLASS_STILL_IMAGE = 6;
    public static final int USB_DIR_OUT = 0x00;
    public static final int USB_DIR_IN = 0x80;
    public static final int USB_ENDPOINT_XFER_BULK = 2;
    public static final int USB_ENDPOINT_XFER_INT = 3;

    private UsbEndpointSelectionPolicy() {
    }

    public static final class EndpointInfo {
        public final int type;
        public final int direction;
        public final int endpointIndex;

        public EndpointInfo(int type, int direction) {
            // -1 marks an endpoint not yet chosen; only the copy made during selection gets a real
            // index, leaving the caller's objects unchanged.
            this(type, direction, -1);
        }

        private EndpointInfo(int type, int direction, int endpointIndex) {
            this.type = type;
            this.direction = direction;
            this.endpointIndex = endpointIndex;
        }

        private EndpointInfo withEndpointIndex(int endpointIndex) {
            return new EndpointInfo(type, direction, endpointIndex);
        }
    }

    public static final class InterfaceInfo {
        public final int interfaceClass;
        public final List<EndpointInfo> endpoints;

        public InterfaceInfo(int interfaceClass, List<EndpointInfo> endpoints) {
            this.interfaceClass = interfaceClass;
            // Copied into an unmodifiable list so later changes to the caller's list do not alter
            // the descriptor.
            this.endpoints = Collections.unmodifiableList(
                    new ArrayList<>(Objects.requireNonNull(endpoints, "endpoints")));
        }
    }

    public static final class Selection {
        public final int interfaceIndex;
        public final EndpointInfo bulkIn;
        public final EndpointInfo bulkOut;
        public final EndpointInfo interruptIn;

        private Selection(int interfaceIndex, EndpointInfo bulkIn, EndpointInfo bulkOut,
                EndpointInfo interruptIn) {
            this.interfaceIndex = interfaceIndex;
            this.bulkIn = bulkIn;
            this.bulkOut = bulkOut;
            this.interruptIn = interruptIn;
        }
    }

    public static Selection select(List<InterfaceInfo> interfaces) {
        return select(interfaces, false);
    }

    /**
     * Prefers a descriptor that explicitly declares the USB Still Image class. When
     * no such descriptor is usable, callers may opt into a generic Bulk IN/OUT pair.
     */
    public static Selection select(List<InterfaceInfo> interfaces, boolean allowGenericFallback) {
        Objects.requireNonNull(interfaces, "interfaces");
        Selection stillImage = selectMatchingInterface(interfaces, true);
        if (stillImage != null) {
            return stillImage;
        }
        if (allowGenericFallback) {
            Selection generic = selectMatchingInterface(interfaces, false);
            if (generic != null) {
                return generic;
            }
        }
        // The same message is used whether or not the generic pass ran.
        throw new IllegalArgumentException(
                "No Still Image interface has Bulk IN and Bulk OUT endpoints");
    }

    private static Selection selectMatchingInterface(
            List<InterfaceInfo> interfaces, boolean requireStillImageClass) {
        for (int index = 0; index < interfaces.size(); index++) {
            // Null entries throw even in the Still Image pass, since this check comes before the
            // class filter; null endpoints in skipped interfaces are checked only if the generic
            // pass reaches them.
            InterfaceInfo iface = Objects.requireNonNull(interfaces.get(index), "interface");
            if (requireStillImageClass && iface.interfaceClass != USB_CLASS_STILL_IMAGE) {
                continue;
            }
            EndpointInfo bulkIn = null;
            EndpointInfo bulkOut = null;
            EndpointInfo interruptIn = null;
            for (int endpointIndex = 0; endpointIndex < iface.endpoints.size(); endpointIndex++) {
                EndpointInfo endpoint = Objects.requireNonNull(
                        iface.endpoints.get(endpointIndex), "endpoint");
                // Direction is compared for equality, so only exactly 0x00 or 0x80 match; for
                // endpoints listed as interrupt IN, bulk IN, bulk OUT the selection gets indexes 1
                // and 2 for bulk and 0 for interrupt, and any later duplicate of a kind is
                // ignored.
                if (endpoint.type == USB_ENDPOINT_XFER_BULK
                        && endpoint.direction == USB_DIR_IN && bulkIn == null) {
                    bulkIn = endpoint.withEndpointIndex(endpointIndex);
                } else if (endpoint.type == USB_ENDPOINT_XFER_BULK
                        && endpoint.direction == USB_DIR_OUT && bulkOut == null) {
                    bulkOut = endpoint.withEndpointIndex(endpointIndex);
                } else if (endpoint.type == USB_ENDPOINT_XFER_INT
                        && endpoint.direction == USB_DIR_IN && interruptIn == null) {
                    interruptIn = endpoint.withEndpointIndex(endpointIndex);
                }
            }
            // An interface lacking either bulk direction is skipped, even if it has an interrupt
            // IN endpoint, and the search moves on.
            if (bulkIn != null && bulkOut != null) {
                return new Selection(index, bulkIn, bulkOut, interruptIn);
            }
        }
        return null;
    }
}
