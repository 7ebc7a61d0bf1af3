/*
 * Checks AndroidUpdateManifest parsing, AndroidUpdatePackageVerifier downloads and
 * FieldDiagnosticReport log sanitising, all without a network. The manifest helper always uses
 * versionCode 2 and package com.prilenix.phototransfer. Only URL, file name, size, checksum and
 * availability vary, so each refusal isolates one field.
 */
package com.prilenix.phototransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.File;

/** The update manifest's checks and the verified download. */
public class UpdateRulesTest {
    /**
     * The download test passes only if this is the SHA-256 of the three bytes abc, since saving
     * "abc" must succeed.
     */
    private static final String SHA_OF_ABC = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void manifestRefusesAnyDownloadNotAnApkOfTheReleaseHost() {
        AndroidUpdateManifest valid = AndroidUpdateManifest.parse(manifest(
                "https://photo-updates.example/downloads/android/app.apk", "app.apk", 3, SHA_OF_ABC, true),
                "com.prilenix.phototransfer");
        // versionCode 2 is newer than 1 but not than 2, so an equal code is not an update.
        assertTrue(valid.isNewerThan(1));
        assertFalse(valid.isNewerThan(2));
        // Each URL breaks one rule: plain http, another host, a path outside /downloads/android/,
        // or a name not ending in .apk. The URL is the assertion message, so a failure names it.
        for (String url : new String[] {
                "http://photo-updates.example/downloads/android/app.apk",
                "https://evil.example/downloads/android/app.apk",
                "https://photo-updates.example/other/app.apk",
                "https://photo-updates.example/downloads/android/app.zip"}) {
            assertThrows(url, IllegalArgumentException.class, () -> AndroidUpdateManifest.parse(
                    manifest(url, "app.apk", 3, SHA_OF_ABC, true), "com.prilenix.phototransfer"));
        }
        String url = "https://photo-updates.example/downloads/android/app.apk";
        // A file name with a parent-directory step, a zero size, a checksum that is not 64 hex
        // digits, and a caller package differing from the manifest's each make parse throw.
        assertThrows(IllegalArgumentException.class, () -> AndroidUpdateManifest.parse(
                manifest(url, "../app.apk", 3, SHA_OF_ABC, true), "com.prilenix.phototransfer"));
        assertThrows(IllegalArgumentException.class, () -> AndroidUpdateManifest.parse(
                manifest(url, "app.apk", 0, SHA_OF_ABC, true), "com.prilenix.phototransfer"));
        assertThrows(IllegalArgumentException.class, () -> AndroidUpdateManifest.parse(
                manifest(url, "app.apk", 3, "abc", true), "com.prilenix.phototransfer"));
        assertThrows(IllegalArgumentException.class, () -> AndroidUpdateManifest.parse(
                manifest(url, "app.apk", 3, SHA_OF_ABC, true), "com.prilenix.phototransfer.v2"));

        // An unavailable manifest parses even with empty fields and is never newer.
        AndroidUpdateManifest unavailable = AndroidUpdateManifest.parse(manifest("", "", 0, "", false),
                "com.prilenix.phototransfer");
        assertFalse(unavailable.isNewerThan(1));
        assertEquals("https://photo-updates.example/releases/android/latest.json",
                AndroidUpdateManifest.manifestUrlFor("com.prilenix.phototransfer"));
    }

    @Test
    public void shortLongAndWrongHashDownloadsLeaveNoFile() throws Exception {
        AndroidUpdateManifest manifest = AndroidUpdateManifest.parse(manifest(
                "https://photo-updates.example/downloads/android/app.apk", "app.apk", 3, SHA_OF_ABC, true),
                "com.prilenix.phototransfer");
        File target = new File(folder.getRoot(), "updates/app.apk");
        // ab is short, abcd long, and abd the right size with the wrong hash. Only abd gets the
        // checksum message, so a wrong size reports the size message even when the hash is wrong
        // too. Neither the target nor its .part file may remain.
        for (String body : new String[] {"ab", "abcd", "abd"}) {
            IllegalArgumentException error = assertThrows(IllegalArgumentException.class,
                    () -> AndroidUpdatePackageVerifier.saveAndVerify(new ByteArrayInputStream(body.getBytes()),
                            target, manifest));
            assertEquals(body.equals("abd") ? "安装包 SHA256 与清单不一致" : "安装包大小与清单不一致", error.getMessage());
            assertFalse(target.exists());
            assertFalse(new File(target.getPath() + ".part").exists());
        }
        // The test never creates the updates folder, so a successful save must create it. The
        // result's bytes field is the stored length.
        assertEquals(3, AndroidUpdatePackageVerifier.saveAndVerify(
                new ByteArrayInputStream("abc".getBytes()), target, manifest).bytes);
        assertTrue(target.isFile());
    }

    @Test
    public void reportLogDropsSecretLinesAndQueryStringsAndKeepsTheNewest() {
        // The token, the IMEI line and a URL with the token in its query, then 260 numbered lines,
        // 264 lines in all.
        StringBuilder logs = new StringBuilder("token=8F3K2A\n手机IMEI：1234\n本机识别码：abc\n"
                + "GET http://127.0.0.1:18888/receiver/status?token=8F3K2A ok\r\n");
        for (int i = 0; i < 260; i++) logs.append("line ").append(i).append('\n');
        String sanitized = FieldDiagnosticReport.sanitizeLogs(logs.toString());
        assertFalse(sanitized.contains("8F3K2A"));
        assertFalse(sanitized.contains("IMEI"));
        assertTrue(sanitized.endsWith("line 259"));
        assertEquals(250, sanitized.split("\n").length);
        assertTrue(FieldDiagnosticReport.sanitizeLogs("GET http://h/a?x=1 ok")
                .equals("GET http://h/a?[已移除查询参数] ok"));
        // Blank input yields a fixed placeholder text rather than an empty string.
        assertEquals("无日志", FieldDiagnosticReport.sanitizeLogs(" "));
    }

    /**
     * Builds the JSON by concatenation without escaping, so test values must not contain quotes.
     */
    private static String manifest(String url, String fileName, long size, String sha256, boolean available) {
        return "{\"available\":" + available + ",\"versionName\":\"1.1\",\"versionCode\":2,"
                + "\"platform\":\"android\",\"packageName\":\"com.prilenix.phototransfer\","
                + "\"downloadUrl\":\"" + url + "\",\"fileName\":\"" + fileName + "\",\"fileSize\":" + size
                + ",\"sha256\":\"" + sha256 + "\"}";
    }
}
