/*
 * Turns the outcome of a computer connection into user-facing status text and scrubs error details
 * before they are shown. Every failure goes through safeErrorDetail. That method maps a blank
 * detail to a placeholder, replaces any HTTP 401 message with a prompt to re-enter the pairing
 * code, and otherwise masks token and pairing-code values.
 */
package com.prilenix.phototransfer;

final class ComputerConnectionStatusFormatter {
    private static final String REDACTED = "<已隐藏>";

    private ComputerConnectionStatusFormatter() {
    }

    static String connected(String computerAddress, int ftpPort,
            boolean uploadDirectoryReady) {
        if (uploadDirectoryReady) {
            return "已连接电脑 " + computerAddress
                    + "，FTP 端口 " + ftpPort + "，可上传照片";
        }
        return "已连接电脑 " + computerAddress + "，但桌面端还未选择接收目录或 FTP 未启动";
    }

    static String failed(String detail) {
        return "电脑连接失败：" + safeErrorDetail(detail);
    }

    static String safeErrorDetail(String detail) {
        final String normalized = detail == null || detail.trim().isEmpty()
                ? "未知错误"
                : detail;
        // The 401 check runs before redaction, so an authentication failure never shows its raw
        // detail. The (?is) flags match "http 401" in any case and across line breaks, and \b
        // keeps "HTTP 4010" from matching.
        if (isHttpAuthFailure(normalized)) {
            return "配对码不正确或已过期，请重新输入配对码";
        }
        return redactPairingSecrets(normalized);
    }

    private static String redactPairingSecrets(String detail) {
        final String source = detail == null || detail.trim().isEmpty()
                ? "未知错误"
                : detail;
        // Each pattern keeps the label in group 1 and masks the value up to whitespace, a comma,
        // an ampersand, a semicolon or Chinese punctuation; for example "token=abc123&x=1" becomes
        // "token=<已隐藏>&x=1". The pairing-code rule masks only runs of four or more letters,
        // digits, underscores or hyphens.
        return source
                .replaceAll("(?i)(token\\s*=\\s*)[^\\s,&;，。]+",
                        "$1" + REDACTED)
                .replaceAll("(?i)(X-Tuyou-Token\\s*[:=]\\s*)[^\\s,&;，。]+",
                        "$1" + REDACTED)
                .replaceAll("(配对码\\s*)[A-Za-z0-9_-]{4,}",
                        "$1" + REDACTED);
    }

    private static boolean isHttpAuthFailure(String detail) {
        return detail.matches("(?is).*\\bHTTP\\s*401\\b.*");
    }
}
