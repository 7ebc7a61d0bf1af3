/*
 * Holds the shared-preferences file name, keys and defaults used by the transfer code, and reads
 * numeric settings through clamp helpers. As a result, the timeout and camera-compatibility
 * readers always return values inside their fixed ranges. The print-count rule is left to
 * PrintCountUploadPolicy.
 */
package com.prilenix.phototransfer;

import android.content.Context;
import android.content.SharedPreferences;

final class TransferPreferences {
    static final String PREFS_NAME = "prilenix_transfer";

    static final String KEY_SERVER_URL = "server_url";
    static final String KEY_TOKEN = "token";
    static final String KEY_COMPRESS = "compress";
    static final String KEY_PREVIEW_QUALITY = "preview_quality";
    static final String KEY_RECEIVE_QUALITY = "receive_quality";
    static final String KEY_FTP_PORT = "ftp_port";
    static final String KEY_AUTO_UPLOAD = "auto_upload";
    static final String KEY_SELECTED_PRINT_COUNT = "selected_print_count";
    /**
     * Backs cameraCompatibility for every camera, with levels clamped to 0..2. The stored key keeps
     * its older Nikon name.
     */
    static final String KEY_CAMERA_COMPATIBILITY = "nikon_compatibility";
    static final String KEY_UPLOAD_TIMEOUT_SECONDS = "upload_timeout_seconds";
    /**
     * In seconds; uploadTimeoutMs multiplies by 1000, so the default is 30000 ms and the limits
     * are 5000 to 120000 ms.
     */
    static final int DEFAULT_UPLOAD_TIMEOUT_SECONDS = 30;
    static final int MIN_UPLOAD_TIMEOUT_SECONDS = 5;
    static final int MAX_UPLOAD_TIMEOUT_SECONDS = 120;
    static final int DEFAULT_CAMERA_COMPATIBILITY = 0;
    static final int MIN_CAMERA_COMPATIBILITY = 0;
    static final int MAX_CAMERA_COMPATIBILITY = 2;

    static final String KEY_AUTO_SEARCH_IP = "auto_search_ip";
    static final String KEY_LOCAL_DEVICE_ID = "local_device_id";

    private TransferPreferences() {
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    static int uploadTimeoutSeconds(Context context) {
        return clampUploadTimeoutSeconds(prefs(context).getInt(
                KEY_UPLOAD_TIMEOUT_SECONDS,
                DEFAULT_UPLOAD_TIMEOUT_SECONDS));
    }

    static int uploadTimeoutMs(Context context) {
        return uploadTimeoutSeconds(context) * 1000;
    }

    /**
     * E.g. a stored 2 becomes 5, 300 becomes 120, and 45 stays 45.
     */
    static int clampUploadTimeoutSeconds(int seconds) {
        return Math.max(
                MIN_UPLOAD_TIMEOUT_SECONDS,
                Math.min(MAX_UPLOAD_TIMEOUT_SECONDS, seconds));
    }

    static int cameraCompatibility(Context context) {
        return clampCameraCompatibility(prefs(context).getInt(
                KEY_CAMERA_COMPATIBILITY,
                DEFAULT_CAMERA_COMPATIBILITY));
    }

    /**
     * E.g. -1 becomes 0, 7 becomes 2, and 1 stays 1.
     */
    static int clampCameraCompatibility(int level) {
        return Math.max(MIN_CAMERA_COMPATIBILITY, Math.min(MAX_CAMERA_COMPATIBILITY, level));
    }

    static int selectedPrintCount(Context context) {
        // Defaults to 1 when unset, then goes through the policy.
        return clampPrintCount(prefs(context).getInt(KEY_SELECTED_PRINT_COUNT, 1));
    }

    static int clampPrintCount(int count) {
        return PrintCountUploadPolicy.requestedPrintCount(count);
    }
}
