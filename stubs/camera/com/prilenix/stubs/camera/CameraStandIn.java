/*
 * Stand-in for the USB camera (see README): the attached body's identity and its USB descriptors,
 * built with the framework's own (hidden) constructors. The identity is a setting, so a supported
 * body and an unsupported one can both be run. Settings can also make MTP refuse to open, the card
 * report no storage, or the body expose only a HID interface (no PTP, no MTP).
 */
package com.prilenix.stubs.camera;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.File;

public final class CameraStandIn {
    private static volatile CameraStandIn current;

    final int vendorId;
    final int productId;
    final String manufacturer;
    final String model;
    final CameraCard card;
    volatile boolean mtpOpenFails;
    volatile boolean noStorage;
    volatile boolean hidOnly;
    volatile int sessionsOpened;
    private UsbDevice usbDevice;

    public CameraStandIn(int vendorId, int productId, String manufacturer, String model, File cardFolder) {
        this.vendorId = vendorId;
        this.productId = productId;
        this.manufacturer = manufacturer;
        this.model = model;
        this.card = new CameraCard(cardFolder);
    }

    /**
     * From system properties: camera.vid and camera.pid in hex, camera.manufacturer, camera.model,
     * camera.card (the folder), camera.mtpOpenFails, camera.noStorage, camera.hidOnly. Null
     * without camera.card.
     */
    public static CameraStandIn fromSystemProperties() {
        String card = System.getProperty("camera.card", "");
        if (card.isEmpty()) return null;
        CameraStandIn camera = new CameraStandIn(
                Integer.parseInt(System.getProperty("camera.vid", "04B0"), 16),
                Integer.parseInt(System.getProperty("camera.pid", "0434"), 16),
                System.getProperty("camera.manufacturer", "Nikon Corporation"),
                System.getProperty("camera.model", "D610"),
                new File(card));
        camera.mtpOpenFails = Boolean.getBoolean("camera.mtpOpenFails");
        camera.noStorage = Boolean.getBoolean("camera.noStorage");
        camera.hidOnly = Boolean.getBoolean("camera.hidOnly");
        return camera;
    }

    /** Makes this the camera at the end of the cable, as the shadows see it. */
    public CameraStandIn plugIn() {
        current = this;
        return this;
    }

    static CameraStandIn current() {
        CameraStandIn camera = current;
        if (camera == null) throw new IllegalStateException("No stand-in camera is plugged in");
        return camera;
    }

    public CameraCard card() {
        return card;
    }

    /** The next shot announced since the last call, or null; a body without storage announces none. */
    Integer takeAddedEvent() {
        return noStorage ? null : card.takeAddedEvent();
    }

    /** How many PTP sessions the app has opened on this camera. */
    public int sessionsOpened() {
        return sessionsOpened;
    }

    /** Each card belongs to its own body, so its serial number follows the card folder. */
    String serial() {
        return String.format("SN%04X%04X%08X", vendorId, productId, card.folder().getAbsolutePath().hashCode());
    }

    public void setMtpOpenFails(boolean fails) {
        mtpOpenFails = fails;
    }

    public void setNoStorage(boolean missing) {
        noStorage = missing;
    }

    public void setHidOnly(boolean onlyHid) {
        hidOnly = onlyHid;
    }

    /**
     * One Still Image interface with bulk IN, bulk OUT and interrupt IN endpoints, or when HID-only
     * one HID interface with an interrupt IN endpoint.
     */
    public synchronized UsbDevice usbDevice() {
        if (usbDevice == null) {
            UsbInterface still = hidOnly
                    ? new UsbInterface(0, 0, "HID", UsbConstants.USB_CLASS_HID, 0, 0)
                    : new UsbInterface(0, 0, "PTP", UsbConstants.USB_CLASS_STILL_IMAGE, 1, 1);
            still.setEndpoints(hidOnly
                    ? new UsbEndpoint[] {new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 8)}
                    : new UsbEndpoint[] {
                            new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                            new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                            new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 8)});
            UsbConfiguration configuration = new UsbConfiguration(1, "PTP", 0x80, 250);
            configuration.setInterfaces(new UsbInterface[] {still});
            String serial = serial();
            usbDevice = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId,
                    0, 0, 0, manufacturer, model, "1.00", new UsbConfiguration[] {configuration},
                    serial, false, false, false, false, false)
                    .build(new IUsbSerialReader.Stub() {
                        @Override
                        public String getSerial(String packageName) {
                            return serial;
                        }
                    });
        }
        return usbDevice;
    }
}
