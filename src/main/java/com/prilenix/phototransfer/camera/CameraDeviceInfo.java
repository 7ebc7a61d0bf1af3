/*
 * Immutable USB camera identity of vendor and product IDs, USB serial, manufacturer and model,
 * with null or blank strings replaced by fallbacks so no field is ever null. withPtpIdentity
 * builds an updated copy once PTP DeviceInfo has been read, and equality covers all five fields.
 */
package com.prilenix.phototransfer.camera;

import java.util.Objects;

/** Minimal non-secret identity for an Android-authorized USB camera. */
public final class CameraDeviceInfo {
    private static final String UNKNOWN_MANUFACTURER = "Unknown manufacturer";
    private static final String UNKNOWN_MODEL = "Unknown model";

    private final int vendorId;
    private final int productId;
    private final String usbSerial;
    private final String manufacturer;
    private final String model;

    public CameraDeviceInfo(int vendorId, int productId, String usbSerial, String manufacturer, String model) {
        this.vendorId = vendorId;
        this.productId = productId;
        // A missing serial becomes the empty string, while names fall back to readable
        // placeholders.
        this.usbSerial = safe(usbSerial, "");
        this.manufacturer = safe(manufacturer, UNKNOWN_MANUFACTURER);
        this.model = safe(model, UNKNOWN_MODEL);
    }

    public int vendorId() { return vendorId; }
    public int productId() { return productId; }
    public String usbSerial() { return usbSerial; }
    public String manufacturer() { return manufacturer; }
    public String model() { return model; }

    /** PTP DeviceInfo strings take precedence over Android USB strings when present. */
    CameraDeviceInfo withPtpIdentity(String ptpManufacturer, String ptpModel) {
        // Returns a new instance; a null or whitespace-only PTP string keeps the current value, so
        // a model of "  " leaves the USB model unchanged.
        return new CameraDeviceInfo(vendorId, productId, usbSerial,
                ptpManufacturer == null || ptpManufacturer.trim().isEmpty() ? manufacturer : ptpManufacturer,
                ptpModel == null || ptpModel.trim().isEmpty() ? model : ptpModel);
    }

    private static String safe(String value, String fallback) {
        // Whitespace-only counts as missing, but a non-blank value is kept untrimmed.
        return value == null || value.trim().isEmpty() ? fallback : value;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CameraDeviceInfo)) return false;
        CameraDeviceInfo that = (CameraDeviceInfo) o;
        // Fields are compared directly because the constructor ensures none is null.
        return vendorId == that.vendorId && productId == that.productId
                && usbSerial.equals(that.usbSerial) && manufacturer.equals(that.manufacturer) && model.equals(that.model);
    }

    @Override public int hashCode() {
        return Objects.hash(vendorId, productId, usbSerial, manufacturer, model);
    }

    @Override public String toString() {
        // Shows only manufacturer and model, so devices with different IDs can print the same.
        return manufacturer + ' ' + model;
    }
}
