/*
 * Parses and validates an Android update manifest in JSON into an immutable value object that
 * callers compare against the installed version code. The installed package name selects both the
 * manifest URL and the package name the manifest must declare. Parsing reads every field with
 * defaults, then checks version, platform and package; the download fields are checked only when
 * an update is available. Failures surface as IllegalArgumentException. The size and digest kept
 * here are what the package verifier checks a downloaded APK against.
 */
package com.prilenix.phototransfer;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AndroidUpdateManifest {
    /**
     * Exactly 64 hex characters of either case, the length of a SHA-256 digest in hex.
     */
    private static final Pattern SHA256_PATTERN = Pattern.compile("^[0-9a-fA-F]{64}$");
    static final String EXPECTED_PACKAGE_NAME = "com.prilenix.phototransfer";
    static final String EXPECTED_PLATFORM = "android";
    private static final String EXPECTED_HOST = "photo-updates.example";
    private static final String EXPECTED_DOWNLOAD_PREFIX = "/downloads/android/";
    static final String WEBSITE_URL = "https://photo-updates.example";
    static final String NEW_RELEASE_PACKAGE_NAME = "com.prilenix.phototransfer.v2";

    public final boolean available;
    public final String versionName;
    public final int versionCode;
    public final String releaseDate;
    public final String packageName;
    public final String platform;
    public final String downloadUrl;
    public final String fileName;
    public final long fileSize;
    public final String sha256;
    public final List<String> releaseNotes;

    private AndroidUpdateManifest(boolean available, String versionName, int versionCode,
                                  String releaseDate, String platform, String packageName,
                                  String downloadUrl, String fileName, long fileSize,
                                  String sha256, List<String> releaseNotes) {
        this.available = available;
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.releaseDate = releaseDate;
        this.platform = platform;
        this.packageName = packageName;
        this.downloadUrl = downloadUrl;
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.sha256 = sha256;
        // Copies the notes into an unmodifiable list, so neither callers nor the list passed in
        // can change the public field.
        this.releaseNotes = Collections.unmodifiableList(new ArrayList<>(releaseNotes));
    }

    public static AndroidUpdateManifest parse(String source) {
        return parse(source, EXPECTED_PACKAGE_NAME);
    }

    /**
     * The new-release package and its .debug variant both map to the new-release name; anything
     * else, including null, maps to the original package name.
     */
    static String updatePackageFor(String installedPackageName) {
        if (NEW_RELEASE_PACKAGE_NAME.equals(installedPackageName)
                || (NEW_RELEASE_PACKAGE_NAME + ".debug").equals(installedPackageName)) {
            return NEW_RELEASE_PACKAGE_NAME;
        }
        return EXPECTED_PACKAGE_NAME;
    }

    /**
     * Only an exact match with the new-release package adds the v2/ segment; for example, the
     * original package yields WEBSITE_URL + /releases/android/latest.json.
     */
    static String manifestUrlFor(String installedPackageName) {
        return WEBSITE_URL + "/releases/android/"
                + (NEW_RELEASE_PACKAGE_NAME.equals(installedPackageName) ? "v2/" : "")
                + "latest.json";
    }

    /**
     * All fields are read first with fallbacks (-1, 0, empty), so a missing field fails its own
     * check with a field-specific message rather than a JSON error.
     */
    static AndroidUpdateManifest parse(String source, String expectedPackageName) {
        try {
            JSONObject json = new JSONObject(requireText(source, "json"));
            // A manifest without the available key counts as available, which makes the download
            // fields mandatory.
            boolean available = json.optBoolean("available", true);
            String versionName = requireText(json.optString("versionName", ""), "versionName");
            int versionCode = json.optInt("versionCode", -1);
            String releaseDate = json.optString("releaseDate", "");
            String platform = requireText(json.optString("platform", ""), "platform");
            String packageName = requireText(json.optString("packageName", ""), "packageName");
            String downloadUrl = json.optString("downloadUrl", "").trim();
            String fileName = json.optString("fileName", "").trim();
            long fileSize = json.optLong("fileSize", 0);
            String sha256 = json.optString("sha256", "");
            List<String> releaseNotes = parseReleaseNotes(json.optJSONArray("releaseNotes"));

            // Version, platform and package are checked even for an unavailable manifest, whose
            // download fields may then stay empty.
            validateVersionCode(versionCode);
            validatePlatform(platform);
            validatePackageName(packageName, expectedPackageName);
            if (available) {
                validateDownloadUrl(requireText(downloadUrl, "downloadUrl"));
                validateFileName(requireText(fileName, "fileName"));
                validateFileSize(fileSize);
                validateSha256(sha256);
            }

            return new AndroidUpdateManifest(available, versionName, versionCode, releaseDate,
                    platform, packageName, downloadUrl, fileName, fileSize, sha256, releaseNotes);
        } catch (IllegalArgumentException error) {
            throw error;
        } catch (Exception error) {
            throw new IllegalArgumentException("Android 更新清单格式无效", error);
        }
    }

    /**
     * An unavailable manifest is never newer, and an equal code is not an update: versionCode 12
     * against installed 11 is true, against 12 false.
     */
    public boolean isNewerThan(int currentVersionCode) {
        return available && versionCode > currentVersionCode;
    }

    /**
     * Joins notes with newlines and no trailing newline; an empty list yields a fixed placeholder.
     */
    public String formatReleaseNotes() {
        if (releaseNotes.isEmpty()) return "本版本未填写更新说明";
        StringBuilder text = new StringBuilder();
        for (String note : releaseNotes) {
            if (text.length() > 0) text.append('\n');
            text.append(note);
        }
        return text.toString();
    }

    /**
     * Entries are trimmed and blank ones dropped, so the list can be empty even when the array is
     * not.
     */
    private static List<String> parseReleaseNotes(JSONArray array) {
        if (array == null) return Collections.emptyList();
        List<String> notes = new ArrayList<>();
        for (int index = 0; index < array.length(); index++) {
            String note = array.optString(index, "").trim();
            if (!note.isEmpty()) notes.add(note);
        }
        return notes;
    }

    /**
     * Null and whitespace-only values count as missing; the trimmed value is returned.
     */
    private static String requireText(String value, String field) {
        String normalized = value == null ? "" : value.trim();
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException(field + " 不能为空");
        }
        return normalized;
    }

    private static void validateVersionCode(int versionCode) {
        if (versionCode < 1) {
            throw new IllegalArgumentException("versionCode 必须大于 0");
        }
    }

    private static void validatePlatform(String platform) {
        if (!EXPECTED_PLATFORM.equals(platform)) {
            throw new IllegalArgumentException("platform 必须为 android");
        }
    }

    private static void validatePackageName(String packageName, String expectedPackageName) {
        if (!expectedPackageName.equals(packageName)) {
            throw new IllegalArgumentException("packageName 不匹配");
        }
    }

    /**
     * Requires https on the expected host, with a path under the Android downloads prefix that
     * ends in .apk. Scheme, host and extension compare ignoring case; the prefix is
     * case-sensitive. A relative URI has no scheme or host and fails.
     */
    private static void validateDownloadUrl(String value) {
        URI uri = URI.create(value);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        String path = uri.getPath();
        if (!"https".equalsIgnoreCase(scheme)
                || !EXPECTED_HOST.equalsIgnoreCase(host)
                || path == null
                || !path.startsWith(EXPECTED_DOWNLOAD_PREFIX)
                || !path.toLowerCase(Locale.US).endsWith(".apk")) {
            throw new IllegalArgumentException("downloadUrl 必须是 photo-updates.example 的 Android APK 下载地址");
        }
    }

    /**
     * Rejects separators, parent references and reserved characters, so the name stays a single
     * file name; the .apk check ignores case.
     */
    private static void validateFileName(String fileName) {
        if (!fileName.toLowerCase(Locale.US).endsWith(".apk")
                || fileName.contains("/")
                || fileName.contains("\\")
                || fileName.contains("..")
                || fileName.contains(":")
                || fileName.contains("?")
                || fileName.contains("*")
                || fileName.contains("\"")
                || fileName.contains("<")
                || fileName.contains(">")
                || fileName.contains("|")) {
            throw new IllegalArgumentException("fileName 必须是安全的 APK 文件名");
        }
    }

    private static void validateFileSize(long fileSize) {
        if (fileSize <= 0) {
            throw new IllegalArgumentException("fileSize 必须大于 0");
        }
    }

    /**
     * An empty digest gets its own message before the format check.
     */
    private static void validateSha256(String sha256) {
        if (sha256.isEmpty()) {
            throw new IllegalArgumentException("sha256 不能为空");
        }
        if (!SHA256_PATTERN.matcher(sha256).matches()) {
            throw new IllegalArgumentException("sha256 格式无效");
        }
    }
}
