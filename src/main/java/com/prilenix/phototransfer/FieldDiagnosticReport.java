/*
 * Assembles a plain-text field adaptation report from a Snapshot of app, phone, USB and session
 * state. Snapshot normalizes its inputs when it is built: blank strings become "-", the USB list
 * is copied and negative counts are clamped. build writes the sections in a fixed order under a
 * generation timestamp and ends with the logs. The logs pass through sanitizeLogs, which drops
 * lines carrying sensitive labels, strips URL query strings and keeps only the newest lines.
 */
package com.prilenix.phototransfer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class FieldDiagnosticReport {
    /**
     * This cap is applied after filtering, so it counts only the lines that survive sanitizing.
     */
    private static final int MAX_LOG_LINES = 250;

    private FieldDiagnosticReport() {
    }

    static final class Snapshot {
        final String appVersion;
        final String phoneModel;
        final String androidVersion;
        final List<String> usbDevices;
        final String cameraState;
        final String eventState;
        final boolean autoWatch;
        final boolean autoUpload;
        final int pendingPhotos;
        final boolean computerConnected;
        final String cameraGuide;
        final String checklist;
        final String logs;

        Snapshot(String appVersion, String phoneModel, String androidVersion,
                List<String> usbDevices, String cameraState, String eventState,
                boolean autoWatch, boolean autoUpload, int pendingPhotos,
                boolean computerConnected, String cameraGuide, String checklist,
                String logs) {
            this.appVersion = safe(appVersion);
            this.phoneModel = safe(phoneModel);
            this.androidVersion = safe(androidVersion);
            // Copying into a new list means later changes to the caller's list do not alter the
            // report, and a null list reports as "no USB devices".
            this.usbDevices = usbDevices == null
                    ? Collections.<String>emptyList()
                    : Collections.unmodifiableList(new ArrayList<>(usbDevices));
            this.cameraState = safe(cameraState);
            this.eventState = safe(eventState);
            this.autoWatch = autoWatch;
            this.autoUpload = autoUpload;
            // Negative pending counts are clamped to 0.
            this.pendingPhotos = Math.max(0, pendingPhotos);
            this.computerConnected = computerConnected;
            this.cameraGuide = safe(cameraGuide);
            this.checklist = safe(checklist);
            // Logs are kept untrimmed here because sanitizeLogs does its own blank handling and
            // splits them by line.
            this.logs = logs == null ? "" : logs;
        }

        private static String safe(String value) {
            return value == null || value.trim().isEmpty() ? "-" : value.trim();
        }
    }

    static String build(Snapshot snapshot) {
        final StringBuilder builder = new StringBuilder();
        builder.append("示例传图现场适配报告\n");
        // A new SimpleDateFormat is made on each call and stamps the current time in the device's
        // default time zone, so two builds of the same snapshot differ.
        builder.append("生成时间：")
                .append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()))
                .append("\n\n");
        builder.append("[APP 与手机]\n");
        builder.append("APP版本：").append(snapshot.appVersion).append('\n');
        builder.append("手机：").append(snapshot.phoneModel).append('\n');
        builder.append("Android：").append(snapshot.androidVersion).append("\n\n");
        builder.append("[USB 相机]\n");
        if (snapshot.usbDevices.isEmpty()) {
            builder.append("未发现 USB 设备\n");
        } else {
            for (String usbDevice : snapshot.usbDevices) {
                builder.append(usbDevice).append('\n');
            }
        }
        builder.append("\n[运行状态]\n");
        builder.append("相机会话：").append(snapshot.cameraState).append('\n');
        builder.append("事件监听：").append(snapshot.eventState).append('\n');
        builder.append("自动检测：").append(yesNo(snapshot.autoWatch)).append('\n');
        builder.append("自动上传：").append(yesNo(snapshot.autoUpload)).append('\n');
        builder.append("待处理照片：").append(snapshot.pendingPhotos).append('\n');
        builder.append("电脑连接：").append(yesNo(snapshot.computerConnected)).append("\n\n");
        builder.append("[相机设置]\n").append(snapshot.cameraGuide).append("\n\n");
        builder.append("[真机验收]\n").append(snapshot.checklist).append("\n\n");
        builder.append("[最近日志（已脱敏）]\n").append(sanitizeLogs(snapshot.logs));
        // The final trim removes the trailing newline and any whitespace left by the last section.
        return builder.toString().trim();
    }

    static String sanitizeLogs(String logs) {
        if (logs == null || logs.trim().isEmpty()) return "无日志";
        // Splitting on \r?\n handles both LF and CRLF logs, and blank lines are skipped below.
        final String[] lines = logs.split("\\r?\\n");
        final List<String> safe = new ArrayList<>();
        for (String line : lines) {
            if (line == null || line.trim().isEmpty()) continue;
            // A line with any sensitive label is dropped whole rather than partly masked, since
            // the value's position in the line is not known.
            if (containsSensitiveLabel(line)) continue;
            final String redactedQuery = line.replaceAll(
                    "(?i)(https?://[^\\s?]+)\\?[^\\s]+",
                    "$1?[已移除查询参数]");
            safe.add(redactedQuery);
        }
        final int start = Math.max(0, safe.size() - MAX_LOG_LINES);
        return String.join("\n", safe.subList(start, safe.size()));
    }

    private static boolean containsSensitiveLabel(String line) {
        // Lowercasing with Locale.US makes the match case-insensitive, so "Token" and "BEARER" are
        // caught. The Chinese labels are unaffected by lowercasing, and "ftp密码" matches "FTP密码"
        // too.
        final String lower = line.toLowerCase(Locale.US);
        return lower.contains("token")
                || lower.contains("password")
                || lower.contains("authorization")
                || lower.contains("bearer")
                || lower.contains("pairing code")
                || lower.contains("pairing_code")
                || lower.contains("pairing-code")
                || lower.contains("accesskey")
                || lower.contains("secretkey")
                || lower.contains("private key")
                || lower.contains("配对码")
                || lower.contains("ftp密码")
                || lower.contains("手机imei")
                || lower.contains("本机识别码");
    }

    private static String yesNo(boolean value) {
        return value ? "是" : "否";
    }
}
