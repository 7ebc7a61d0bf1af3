/*
 * Static rules for device storage: whether any storage IDs were read, which failure text to show,
 * whether one vendor needs readable storage before the connection counts, and how often a storage
 * failure is logged.
 */
package com.prilenix.phototransfer;

final class MtpStorageReadPolicy {
    private MtpStorageReadPolicy() {
    }

    static boolean hasReadableStorage(int[] storageIds) {
        return storageIds != null && storageIds.length > 0;
    }

    static String storageFailureMessage(int vendorId) {
        // Only this vendor ID gets the longer message with extra camera settings to check; every
        // other ID gets the generic text.
        if (vendorId == UsbCameraDiagnostics.VENDOR_SONY) {
            return "MTP已连接但未读取到相机存储。请确认相机有存储卡、USB Connection 为 MTP、关闭 PC Remote/电脑遥控，并使用数据线重新插拔";
        }
        return "MTP已连接但未读取到存储单元。请确认相机有存储卡，USB 模式为 MTP/PTP，并使用数据线重新插拔";
    }

    static boolean requiresReadableStorageBeforeConnected(int vendorId) {
        return vendorId == UsbCameraDiagnostics.VENDOR_SONY;
    }

    static boolean shouldLogStorageFailure(long nowMillis, long lastLoggedAt, long throttleMillis) {
        // A lastLoggedAt of 0 or less means nothing has been logged yet; with a throttle of 5000
        // and a last log at 1000, a now of 5999 gives false and 6000 gives true.
        return lastLoggedAt <= 0L || nowMillis - lastLoggedAt >= throttleMillis;
    }
}
