/*
 * Exercises settings, pairing with a local receiver, the foreground transfer service, gallery
 * saving and photo uploads through the running app. A ReceiverStandIn is given loopback HTTP and
 * FTP ports and the received folder, which receivedNames and bytes read back. withCamera adds a
 * camera first so a photo is current before sending. Each test closes the app and any receiver it
 * started; startReceiver can reuse earlier ports so that a restarted receiver matches what the app
 * saved.
 */
package com.prilenix.phototransfer;

import static com.prilenix.phototransfer.CameraJobsTest.LISTENING;
import static com.prilenix.phototransfer.CameraJobsTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.prilenix.stubs.camera.CameraStandIn;
import com.prilenix.stubs.camera.ShadowCameraMtpDevice;
import com.prilenix.stubs.camera.ShadowCameraUsbDeviceConnection;
import com.prilenix.stubs.camera.ShadowCameraUsbManager;
import com.prilenix.stubs.camera.ShadowCameraUsbRequest;
import com.prilenix.stubs.launcher.AppHost;
import com.prilenix.stubs.receiver.ReceiverStandIn;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;

/** Settings, the receiving computer, the transfer service and uploads. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowCameraUsbDeviceConnection.class, ShadowCameraUsbRequest.class,
        ShadowCameraMtpDevice.class, ShadowCameraUsbManager.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComputerJobsTest {
    // The pairing code is given both to the receiver and to the app.
    private static final String CODE = "8F3K2A";

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final AppHost host = new AppHost();
    private ReceiverStandIn receiver;
    private File received;

    @After
    public void closeAll() {
        host.close();
        // receiver stays null in tests that never start one.
        if (receiver != null) receiver.close();
    }

    @Test
    public void settingsAreSavedAndClampedWhenRead() {
        MainActivity activity = host.start();
        type(activity, R.id.serverUrlEdit, "http://192.168.1.10:18888");
        type(activity, R.id.tokenEdit, CODE);
        type(activity, R.id.ftpPortEdit, "2222");
        // 200 seconds is typed, but 120 reads back as both text and 120000 ms. This shows the
        // timeout is capped when it is read.
        type(activity, R.id.uploadTimeoutEdit, "200");
        activity.findViewById(R.id.autoUploadSwitch).performClick();
        ((Spinner) activity.findViewById(R.id.receiveQualitySpinner)).setSelection(2);
        ((Spinner) activity.findViewById(R.id.compatibilitySpinner)).setSelection(2);
        // Nothing is stored until the save button is clicked.
        activity.findViewById(R.id.saveSettingsButton).performClick();

        // Starting a second activity shows the fields come from saved preferences, not from the
        // first activity's views.
        MainActivity reopened = host.start();
        assertEquals("http://192.168.1.10:18888", text(reopened, R.id.serverUrlEdit));
        assertEquals(CODE, text(reopened, R.id.tokenEdit));
        assertEquals("2222", text(reopened, R.id.ftpPortEdit));
        assertEquals("120", text(reopened, R.id.uploadTimeoutEdit));
        assertEquals(120_000, TransferPreferences.uploadTimeoutMs(reopened));
        // Spinner position 2 shows up as compatibility 2 and as the stored receive quality medium.
        assertEquals(2, TransferPreferences.cameraCompatibility(reopened));
        assertEquals("medium", TransferPreferences.prefs(reopened).getString(TransferPreferences.KEY_RECEIVE_QUALITY, ""));
        assertTrue(TransferPreferences.prefs(reopened).getBoolean(TransferPreferences.KEY_AUTO_UPLOAD, false));
    }

    @Test
    public void connectShowsTheReceiverAndAWrongCodeAsksToPairAgain() throws Exception {
        startReceiver(0, 0);
        MainActivity activity = connected();
        // Only the HTTP URL was typed, so the FTP port shown and saved in preferences must come
        // from the receiver.
        assertEquals("已连接电脑 127.0.0.1，FTP 端口 " + receiver.ftpPort() + "，可上传照片",
                text(activity, R.id.computerStatusText));
        assertEquals(receiver.ftpPort(),
                TransferPreferences.prefs(activity).getInt(TransferPreferences.KEY_FTP_PORT, 0));

        // Reconnecting with a wrong code must end in the re-pair prompt, not in a generic failure.
        type(activity, R.id.tokenEdit, "WRONG1");
        activity.findViewById(R.id.connectButton).performClick();
        assertTrue(host.waitFor(() -> text(activity, R.id.computerStatusText)
                .equals("电脑连接失败：配对码不正确或已过期，请重新输入配对码"), 10_000));
    }

    @Test
    public void transferServiceSendsHeartbeatsUntilStopped() throws Exception {
        startReceiver(0, 0);
        MainActivity activity = connected();
        // The button label changes at once. The receiver's heartbeat count and the latency status
        // then show the service is running.
        activity.findViewById(R.id.startStopButton).performClick();
        assertEquals("停止", text(activity, R.id.startStopButton));
        assertTrue(host.waitFor(() -> receiver.heartbeats() > 0
                && text(activity, R.id.computerStatusText).startsWith("已连接电脑 · 延迟"), 10_000));
        // screenText also covers the notification, so the latency status must reach the foreground
        // notification as well.
        assertTrue(AppHost.screenText(activity).contains("[通知] 已连接电脑 · 延迟"));

        // Stopping must restore the start label and leave no running service after 300 ms of
        // pumping.
        activity.findViewById(R.id.startStopButton).performClick();
        host.pump(300);
        assertEquals("开始", text(activity, R.id.startStopButton));
        assertNull(host.service());
    }

    @Test
    public void stoppedServiceLeavesNoNotificationAndALateRetryDoesNotTickAgain() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A bare ServerSocket accepts the heartbeat connection but never answers, so the request
        // stays open.
        try (ServerSocket computer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The service is built and started directly, without an activity, with the server URL
            // and pairing code passed as extras.
            ServiceController<TransferForegroundService> service = Robolectric.buildService(
                    TransferForegroundService.class, serviceIntent(TransferForegroundService.ACTION_START)
                            .putExtra(TransferForegroundService.EXTRA_SERVER_URL,
                                    "http://127.0.0.1:" + computer.getLocalPort())
                            .putExtra(TransferForegroundService.EXTRA_TOKEN, CODE)).create().startCommand(0, 1);
            // The user stops while a heartbeat still waits for the computer's answer.
            try (Socket heartbeat = computer.accept()) {
                // Stop and destroy run while the accepted heartbeat socket is still open. The
                // heartbeat can therefore end only after destroy, when this block closes the
                // socket.
                service.withIntent(serviceIntent(TransferForegroundService.ACTION_STOP)).startCommand(0, 2).destroy();
            }
            // After a second, no notification may be left, even though the heartbeat ended after
            // the service was gone.
            Thread.sleep(1_000);
            assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        }

        // A new service is started only to retry uploads. The loop below waits until the main
        // looper has queued work, then destroys the service before that work runs.
        ServiceController<TransferForegroundService> retried = Robolectric.buildService(
                TransferForegroundService.class, serviceIntent(TransferForegroundService.ACTION_RETRY_UPLOADS))
                .create().startCommand(0, 1);
        // The retry has finished and asked the main thread for a tick when the service is destroyed.
        long end = System.currentTimeMillis() + 5_000;
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) Thread.sleep(10);
        // The test fails here if nothing was queued within five seconds.
        assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
        retried.destroy();
        // Running the queued tick after destroy must complete without throwing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void gallerySaveThatFailsPartWayLeavesNoGalleryEntry() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File photo = TestJpegs.write(folder.newFile("DSC_0005.JPG"), 640, 480, System.currentTimeMillis());
        ShadowContentResolver gallery = shadowOf(app.getContentResolver());
        // The disk fills up while the photo is copied into the first new gallery entry.
        Uri entry = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1");
        // Every write throws, as a full disk would, so the copy fails on its first byte.
        gallery.registerOutputStream(entry, new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("No space left on device");
            }
        });
        // saveToGallery must pass the failure on and delete the half-written entry, which the
        // shadow resolver records as its only deletion.
        assertThrows(IOException.class, () -> PhotoSaveHelper.saveToGallery(app, new MainActivity.PhotoItem(photo)));
        assertEquals(List.of(entry), gallery.getDeletedUris());
    }

    @Test
    public void photoSentWithCountThreeArrivesUnchangedAndCountZeroReencodedAtMedium() throws Exception {
        startReceiver(0, 0);
        MainActivity activity = withCamera();
        File original = new File(activity.getFilesDir(), "photos/DSC_0002.JPG");
        ImageView thumbnail = activity.findViewById(R.id.photoPreview);
        // The thumbnail is clicked once it has a drawable. It must open PreviewActivity with the
        // absolute path of the imported file.
        assertTrue(host.waitFor(() -> thumbnail.getDrawable() != null, 5_000));
        thumbnail.performClick();
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(original.getAbsolutePath(), preview.getStringExtra(PreviewActivity.EXTRA_IMAGE_PATH));
        activity.findViewById(R.id.saveGalleryButton).performClick();
        assertTrue(host.waitFor(() -> "已保存到相册：Pictures/Prilenix/DSC_0002.JPG"
                .equals(ShadowToast.getTextOfLatestToast()), 5_000));

        // Tapping the option labelled 3 sends with that count. The received name ends in _03, and
        // the bytes equal the original exactly.
        AppHost.tap(activity, "3");
        activity.findViewById(R.id.sendPhotoButton).performClick();
        assertTrue(host.waitFor(() -> receivedNames().length == 1, 15_000));
        assertTrue(receivedNames()[0].endsWith("_DSC_0002_03.jpg"));
        assertArrayEquals(Files.readAllBytes(original.toPath()), bytes(receivedNames()[0]));
        assertTrue(host.waitFor(() -> text(activity, R.id.pendingUploadsText).equals("待上传 0 张"), 15_000));

        ((Spinner) activity.findViewById(R.id.receiveQualitySpinner)).setSelection(2);
        // Medium receive quality is saved before the count-0 send, which must then arrive
        // re-encoded.
        activity.findViewById(R.id.saveSettingsButton).performClick();
        AppHost.tap(activity, "0");
        activity.findViewById(R.id.sendPhotoButton).performClick();
        assertTrue(host.waitFor(() -> receivedNames().length == 2, 15_000));
        // The folder listing order is not fixed, so the count-0 file is whichever name lacks the
        // _03 suffix.
        String zero = receivedNames()[0].endsWith("_03.jpg") ? receivedNames()[1] : receivedNames()[0];
        assertTrue(zero.endsWith("_DSC_0002.jpg"));
        byte[] reencoded = bytes(zero);
        // The re-encoded file must still open with the JPEG start-of-image marker FF D8, yet
        // differ from the original bytes.
        assertEquals((byte) 0xFF, reencoded[0]);
        assertEquals((byte) 0xD8, reencoded[1]);
        assertFalse(java.util.Arrays.equals(Files.readAllBytes(original.toPath()), reencoded));
    }

    @Test
    public void failedUploadWaitsForRetryAndCancelEmptiesTheQueue() throws Exception {
        startReceiver(0, 0);
        // The ports are remembered so that the receiver restarted below binds the same ones, and
        // the app's saved URL and FTP port still match.
        int httpPort = receiver.httpPort();
        int ftpPort = receiver.ftpPort();
        MainActivity activity = withCamera();
        // With the receiver closed, the first send cannot be delivered.
        receiver.close();

        activity.findViewById(R.id.sendPhotoButton).performClick();
        // After four seconds of pumping, the photo must be held as one pending upload, not
        // dropped.
        host.pump(4_000);
        assertEquals("待上传 1 张", text(activity, R.id.pendingUploadsText));

        startReceiver(httpPort, ftpPort);
        // Retry must deliver the held photo and empty the queue.
        activity.findViewById(R.id.retryUploadsButton).performClick();
        assertTrue(host.waitFor(() -> receivedNames().length == 1, 15_000));
        assertTrue(host.waitFor(() -> text(activity, R.id.pendingUploadsText).equals("待上传 0 张"), 15_000));

        receiver.close();
        activity.findViewById(R.id.sendPhotoButton).performClick();
        assertTrue(host.waitFor(() -> text(activity, R.id.pendingUploadsText).equals("待上传 1 张"), 10_000));
        // Cancel must empty the queue without sending, so only the earlier file is in the received
        // folder.
        activity.findViewById(R.id.cancelUploadsButton).performClick();
        assertTrue(host.waitFor(() -> text(activity, R.id.pendingUploadsText).equals("待上传 0 张"), 10_000));
        assertEquals(1, receivedNames().length);
    }

    private void startReceiver(int httpPort, int ftpPort) throws Exception {
        // The received folder is created once per test and kept across receiver restarts, so files
        // from both runs add up.
        if (received == null) received = folder.newFolder("received");
        receiver = new ReceiverStandIn(CODE, received, "127.0.0.1", httpPort, ftpPort);
    }

    /** The app paired with the receiver through "连接电脑". */
    private MainActivity connected() {
        MainActivity activity = host.start();
        type(activity, R.id.serverUrlEdit, "http://127.0.0.1:" + receiver.httpPort());
        type(activity, R.id.tokenEdit, CODE);
        activity.findViewById(R.id.connectButton).performClick();
        assertTrue(host.waitFor(() -> text(activity, R.id.computerStatusText).startsWith("已连接电脑"), 10_000));
        return activity;
    }

    /** Paired, with the stand-in camera's latest JPEG as the current photo. */
    private MainActivity withCamera() throws Exception {
        File card = folder.newFolder("card");
        // The card holds a single JPEG dated a minute ago, and the wait below expects it as the
        // current photo.
        TestJpegs.write(new File(card, "DSC_0002.JPG"), 640, 480, System.currentTimeMillis() - 60_000);
        host.plugIn(new CameraStandIn(0x04B0, 0x0434, "Nikon Corporation", "D610", card), true);
        MainActivity activity = connected();
        assertTrue(host.waitFor(() -> text(activity, R.id.cameraStateText).startsWith(LISTENING)
                && text(activity, R.id.photoNameText).equals("DSC_0002.JPG"), 15_000));
        return activity;
    }

    private String[] receivedNames() {
        String[] names = received.list();
        // File.list returns null when received cannot be listed. An empty array keeps the length
        // checks inside waitFor from throwing.
        return names == null ? new String[0] : names;
    }

    private byte[] bytes(String name) throws Exception {
        return Files.readAllBytes(new File(received, name).toPath());
    }

    // Every service intent targets TransferForegroundService explicitly; only the action differs.
    private static Intent serviceIntent(String action) {
        return new Intent(RuntimeEnvironment.getApplication(), TransferForegroundService.class).setAction(action);
    }

    private static void type(MainActivity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }
}
