/*
 * Runs the app's update check end to end against an HTTPS update server, launched from
 * UpdateServerStandIn in a separate JVM, that serves a releases folder the tests fill. startServer
 * writes a fixed random 40,000-byte APK once. Each test rewrites latest.json through publish with
 * a chosen versionCode and checksum, then drives MainActivity through AppHost. Tests then check
 * the status text, the package installer sessions and the APK copied into the cache. AppHost is
 * closed after every test, while the server lives for the whole class.
 */
package com.prilenix.phototransfer;

import static com.prilenix.phototransfer.CameraJobsTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.prilenix.stubs.launcher.AppHost;
import com.prilenix.stubs.updateserver.UpdateServerStandIn;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

/**
 * The update check against the update-server stand-in, run as its own process as the real server
 * is its own machine. This JVM resolves photo-updates.example to 127.0.0.1 and trusts the stand-in's
 * certificate (the pom's update-check execution).
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    /**
     * Folder the server serves from; as a class rule it exists before startServer runs.
     */
    @ClassRule public static TemporaryFolder releases = new TemporaryFolder();
    private static Process server;
    private static byte[] apk;
    private final AppHost host = new AppHost();

    @BeforeClass
    public static void startServer() throws Exception {
        // Seed 7 gives the same APK bytes in every run, so sha256(apk) is stable.
        apk = new byte[40_000];
        new java.util.Random(7).nextBytes(apk);
        Files.write(new File(releases.getRoot(), "app-1.1.apk").toPath(), apk);
        // Uses the test class path Surefire reports, falling back to this JVM's class path, so the
        // child can load UpdateServerStandIn. Its arguments are the releases folder and a PKCS#12
        // keystore path.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                UpdateServerStandIn.class.getName(), releases.getRoot().getPath(), "target/update-server/server.p12")
                .redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        String line;
        // Echoes earlier lines and blocks until the server prints its https address line, so no
        // test runs before it is listening. The loop also stops at end of output.
        while ((line = output.readLine()) != null && !line.startsWith("[update server] https://")) {
            System.out.println(line);
        }
        // Keeps reading the rest of the merged output so the child never stalls on a full pipe. As
        // a daemon, the thread does not keep the JVM alive.
        Thread drain = new Thread(() -> output.lines().forEach(System.out::println));
        drain.setDaemon(true);
        drain.start();
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @After
    public void closeApp() {
        host.close();
    }

    @Test
    public void newerReleaseIsVerifiedAndHandedToTheInstaller() throws Exception {
        // versionCode 2 with the true checksum must end with exactly one installer session and the
        // APK copied to cache/updates byte for byte.
        publish(2, sha256(apk));
        MainActivity activity = checkAndAccept();
        assertTrue(host.waitFor(() -> text(activity, R.id.updateStatusText).equals("安装包已校验，正在交给系统安装"), 10_000));
        assertEquals(1, activity.getPackageManager().getPackageInstaller().getAllSessions().size());
        assertArrayEquals(apk, Files.readAllBytes(new File(activity.getCacheDir(), "updates/app-1.1.apk").toPath()));
    }

    @Test
    public void wrongChecksumIsReportedAndNoApkIsKept() throws Exception {
        // The checksum of a one-byte array cannot match the 40,000-byte APK, so verification must
        // fail, keep no file and open no session.
        publish(2, sha256(new byte[] {1}));
        MainActivity activity = checkAndAccept();
        assertTrue(host.waitFor(() -> text(activity, R.id.updateStatusText)
                .equals("更新失败：安装包 SHA256 与清单不一致"), 10_000));
        assertFalse(new File(activity.getCacheDir(), "updates/app-1.1.apk").exists());
        assertEquals(0, activity.getPackageManager().getPackageInstaller().getAllSessions().size());
    }

    @Test
    public void sameVersionCodeIsAlreadyTheLatest() throws Exception {
        // With versionCode 1 no dialog is accepted. The result of waitFor is ignored, and the
        // following assertEquals reports the actual status text on failure.
        publish(1, sha256(apk));
        MainActivity activity = host.start();
        activity.findViewById(R.id.checkUpdateButton).performClick();
        host.waitFor(() -> text(activity, R.id.updateStatusText).equals("已是最新版本"), 10_000);
        assertEquals("已是最新版本", text(activity, R.id.updateStatusText));
    }

    /**
     * Waits up to ten seconds for a dialog and checks that its title is the versionName. The
     * message must join the two release notes with one newline, with the blank note dropped; then
     * it presses the positive button.
     */
    private MainActivity checkAndAccept() {
        MainActivity activity = host.start();
        activity.findViewById(R.id.checkUpdateButton).performClick();
        assertTrue(host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10_000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("1.1", shadowOf(dialog).getTitle().toString());
        assertEquals("修复上传重试\n改进相机连接", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return activity;
    }

    /**
     * Overwrites latest.json so each test sees only its own manifest. fileSize is always the real
     * APK length, so tests differ only in versionCode and checksum.
     */
    private static void publish(int versionCode, String sha256) throws Exception {
        String manifest = "{\"available\":true,\"versionName\":\"1.1\",\"versionCode\":" + versionCode
                + ",\"platform\":\"android\",\"packageName\":\"com.prilenix.phototransfer\","
                + "\"downloadUrl\":\"https://photo-updates.example/downloads/android/app-1.1.apk\","
                + "\"fileName\":\"app-1.1.apk\",\"fileSize\":" + apk.length + ",\"sha256\":\"" + sha256 + "\","
                + "\"releaseNotes\":[\"修复上传重试\",\" \",\"改进相机连接\"]}";
        Files.write(new File(releases.getRoot(), "latest.json").toPath(), manifest.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Lowercase hex, two digits per byte, the form the manifest's sha256 field holds here.
     */
    private static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", value));
        return hex.toString();
    }
}
