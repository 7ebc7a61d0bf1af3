/*
 * Builds the short and detailed camera status labels, using a generic camera label when the
 * catalog returns no display name.
 */
package com.prilenix.phototransfer;

import com.prilenix.phototransfer.camera.CameraModelCatalog;

final class CameraDashboardStatus {
    private CameraDashboardStatus() {
    }

    static String shortLabel(boolean connected, int vendorId, int productId) {
        if (!connected) return "未连接";
        String displayName = CameraModelCatalog.displayName(vendorId, productId);
        return displayName != null ? displayName : "相机";
    }

    static String detailLabel(boolean connected, int vendorId, int productId) {
        if (!connected) return "等待连接相机";
        // Reuses shortLabel, so the detail is the model or generic name followed by a connected
        // suffix.
        return shortLabel(true, vendorId, productId) + " · 已连接";
    }
}
