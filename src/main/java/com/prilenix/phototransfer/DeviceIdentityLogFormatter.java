/*
 * Formats the two identity log lines, one for the IMEI and one for the device identity code,
 * always in that order. Blank or null inputs become fixed placeholder text instead of empty
 * values.
 */
package com.prilenix.phototransfer;

import java.util.ArrayList;
import java.util.List;

final class DeviceIdentityLogFormatter {
    private static final int ANDROID_10_API = 29;

    private DeviceIdentityLogFormatter() {
    }

    static List<String> formatIdentityLines(int androidApi,
            boolean permissionGranted,
            String imei,
            String deviceIdentity,
            String readError) {
        List<String> lines = new ArrayList<>();
        lines.add(formatImeiLine(androidApi, permissionGranted, imei, readError));
        lines.add("本机识别码：" + fallback(deviceIdentity, "未生成"));
        return lines;
    }

    private static String formatImeiLine(int androidApi,
            boolean permissionGranted,
            String imei,
            String readError) {
        // The checks run in order of precedence. Android 10 (API 29) or newer reports the
        // restriction no matter what the permission or values are. After that come the permission
        // check, a non-blank IMEI and a non-blank error. For example, API 28 with permission, a
        // blank IMEI and error " x " gives "手机IMEI：读取失败：x".
        if (androidApi >= ANDROID_10_API) {
            return "手机IMEI：Android限制无法获取";
        }
        if (!permissionGranted) {
            return "手机IMEI：未授予读取权限";
        }
        if (!isBlank(imei)) {
            return "手机IMEI：" + imei.trim();
        }
        if (!isBlank(readError)) {
            return "手机IMEI：读取失败：" + readError.trim();
        }
        return "手机IMEI：读取失败";
    }

    private static String fallback(String value, String fallback) {
        // Returned values are trimmed, so padding never reaches the log.
        return isBlank(value) ? fallback : value.trim();
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
