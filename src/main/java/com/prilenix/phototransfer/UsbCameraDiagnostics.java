/*
 * Classifies a connected USB device from its vendor id, device class and per-interface summaries.
 * The result sets how many times, and how far apart, an MTP open is attempted, and which message
 * is shown when it fails. Every class check counts a device-level class the same as an interface
 * with that class. describeDevice renders the same inputs as one diagnostic line.
 */
package com.prilenix.phototransfer;

import com.prilenix.phototransfer.camera.CameraModelCatalog;

import java.util.List;
import java.util.Locale;

/**
 * USB/MTP checks and user messages for connected cameras.
 */
final class UsbCameraDiagnostics {
    /**
     * Standard USB class codes; 0 at device level means each interface declares its own class.
     */
    static final int USB_CLASS_PER_INTERFACE = 0;
    static final int USB_CLASS_HID = 3;
    static final int USB_CLASS_STILL_IMAGE = 6;
    static final int USB_CLASS_MASS_STORAGE = 8;
    static final int VENDOR_CANON = 0x04A9;
    static final int VENDOR_NIKON = 0x04B0;
    static final int VENDOR_SONY = 0x054C;

    private UsbCameraDiagnostics() {
    }

    /**
     * A reduced view of one interface, whose bulk flags record a bulk IN and a bulk OUT endpoint;
     * the three-argument constructor sets both flags to false.
     */
    static final class InterfaceSummary {
        final int interfaceClass;
        final int interfaceSubclass;
        final int interfaceProtocol;
        final boolean hasBulkIn;
        final boolean hasBulkOut;

        InterfaceSummary(int interfaceClass, int interfaceSubclass, int interfaceProtocol) {
            this(interfaceClass, interfaceSubclass, interfaceProtocol, false, false);
        }

        InterfaceSummary(
                int interfaceClass,
                int interfaceSubclass,
                int interfaceProtocol,
                boolean hasBulkIn,
                boolean hasBulkOut) {
            this.interfaceClass = interfaceClass;
            this.interfaceSubclass = interfaceSubclass;
            this.interfaceProtocol = interfaceProtocol;
            this.hasBulkIn = hasBulkIn;
            this.hasBulkOut = hasBulkOut;
        }
    }

    /**
     * Four attempts for the three vendor constants accepted by isKnownCameraVendor, one for any
     * other vendor.
     */
    static int mtpOpenMaxAttempts(int vendorId) {
        return isKnownCameraVendor(vendorId) ? 4 : 1;
    }

    static long mtpOpenRetryDelayMs(int vendorId) {
        // Sony cameras get a longer pause between open attempts.
        return vendorId == VENDOR_SONY ? 900L : 700L;
    }

    /**
     * Only VENDOR_SONY gets specific text: a device showing mass storage but no still-image class
     * is told to switch its USB connection setting to MTP, and any other state gets the general
     * MTP/PTP setup text. All other vendors get the generic PTP/MTP message.
     */
    static String mtpOpenFailureMessage(
            int vendorId,
            int productId,
            int deviceClass,
            List<InterfaceSummary> interfaces) {
        if (vendorId == VENDOR_SONY) {
            if (hasMassStorageInterface(deviceClass, interfaces)
                    && !hasStillImageInterface(deviceClass, interfaces)) {
                return "索尼相机当前像是 Mass Storage 模式，Android 端需要 MTP/PTP。"
                        + "请在相机菜单把 USB Connection 改成 MTP，关闭 PC Remote/电脑遥控后重新插拔 OTG";
            }
            return "索尼相机未开放可读取的 MTP/PTP 连接。请把 USB Connection 设为 MTP，"
                    + "关闭 PC Remote/电脑遥控，确认使用数据线后重新插拔 OTG";
        }
        return "相机不是可读取的 PTP/MTP 设备。请确认相机 USB 模式为 PTP/MTP，且数据线支持传输";
    }

    /**
     * True only when the vendor is VENDOR_SONY, no still-image class appears, no single interface
     * has both bulk directions, and HID appears at device or interface level.
     */
    static boolean isSonyHidOnlyMode(
            int vendorId, int deviceClass, List<InterfaceSummary> interfaces) {
        return vendorId == VENDOR_SONY
                && !hasStillImageInterface(deviceClass, interfaces)
                && !hasBulkPair(interfaces)
                && hasInterfaceClass(deviceClass, interfaces, USB_CLASS_HID);
    }

    /**
     * Uses the catalog model name when one is known, else a generic camera label; the mask keeps
     * the low 16 bits, so -1 prints as FFFF and 0x1A2B as 1A2B.
     */
    static String sonyHidOnlyModeMessage(int productId) {
        String modelName = CameraModelCatalog.knownModelName(VENDOR_SONY, productId);
        return String.format(
                Locale.US,
                "%s 当前只开放 HID 接口（054C:%04X），APP 无法读取照片。"
                        + "请按对应机型设置 USB 连接模式后重新插拔 OTG",
                modelName == null ? "索尼相机" : modelName,
                productId & 0xFFFF);
    }

    /**
     * Example for one interface: "vendor=0x1234 product=0x0001 class=0 subclass=0 protocol=0
     * interface0[class=6 subclass=1 protocol=1 bulkIn=true bulkOut=true]", with interfaces
     * numbered by list position.
     */
    static String describeDevice(
            int vendorId,
            int productId,
            int deviceClass,
            int deviceSubclass,
            int deviceProtocol,
            List<InterfaceSummary> interfaces) {
        StringBuilder builder = new StringBuilder();
        builder.append(String.format(Locale.US,
                "vendor=0x%04X product=0x%04X class=%d subclass=%d protocol=%d",
                vendorId, productId, deviceClass, deviceSubclass, deviceProtocol));
        for (int index = 0; index < interfaces.size(); index++) {
            InterfaceSummary summary = interfaces.get(index);
            builder.append(String.format(Locale.US,
                    " interface%d[class=%d subclass=%d protocol=%d bulkIn=%s bulkOut=%s]",
                    index,
                    summary.interfaceClass,
                    summary.interfaceSubclass,
                    summary.interfaceProtocol,
                    summary.hasBulkIn,
                    summary.hasBulkOut));
        }
        return builder.toString();
    }

    private static boolean hasMassStorageInterface(
            int deviceClass, List<InterfaceSummary> interfaces) {
        if (deviceClass == USB_CLASS_MASS_STORAGE) {
            return true;
        }
        for (InterfaceSummary summary : interfaces) {
            if (summary.interfaceClass == USB_CLASS_MASS_STORAGE) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasStillImageInterface(
            int deviceClass, List<InterfaceSummary> interfaces) {
        return hasInterfaceClass(deviceClass, interfaces, USB_CLASS_STILL_IMAGE);
    }

    private static boolean hasInterfaceClass(
            int deviceClass, List<InterfaceSummary> interfaces, int interfaceClass) {
        if (deviceClass == interfaceClass) {
            return true;
        }
        for (InterfaceSummary summary : interfaces) {
            if (summary.interfaceClass == interfaceClass) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both directions must be on the same interface; an IN endpoint on one interface and an OUT on
     * another do not count.
     */
    private static boolean hasBulkPair(List<InterfaceSummary> interfaces) {
        for (InterfaceSummary summary : interfaces) {
            if (summary.hasBulkIn && summary.hasBulkOut) {
                return true;
            }
        }
        return false;
    }

    private static boolean isKnownCameraVendor(int vendorId) {
        return vendorId == VENDOR_CANON || vendorId == VENDOR_NIKON || vendorId == VENDOR_SONY;
    }
}
