/*
 * Runs the whole app under Robolectric, with the USB and MTP classes shadowed and a CameraStandIn
 * whose card is a temporary folder. Each test checks what the camera card on screen shows when a
 * camera attaches, is refused, detaches, takes a new JPEG or RAW-only shot, reads on demand, or
 * has its processed-photo cache cleared. Every test starts with two JPEGs on the card, so
 * DSC_0002.JPG is expected as the current photo once listening begins.
 */
package com.prilenix.phototransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbDevice;
import android.widget.TextView;

import com.prilenix.stubs.camera.CameraStandIn;
import com.prilenix.stubs.camera.ShadowCameraMtpDevice;
import com.prilenix.stubs.camera.ShadowCameraUsbDeviceConnection;
import com.prilenix.stubs.camera.ShadowCameraUsbManager;
import com.prilenix.stubs.camera.ShadowCameraUsbRequest;
import com.prilenix.stubs.launcher.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

/**
 * The camera card with the stand-in Nikon D610 on the USB bus; new shots also with a Canon EOS
 * and a Sony PC Remote body.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowCameraUsbDeviceConnection.class, ShadowCameraUsbRequest.class,
        ShadowCameraMtpDevice.class, ShadowCameraUsbManager.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraJobsTest {
    // This is the status prefix shown once the session is listening. Tests match it with
    // startsWith, so any text the app appends after it does not matter.
    static final String LISTENING = "尼康 D610 · PTP 已连接 · 自动检测新照片";
    private static final long MINUTE = 60_000L;

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    // A fresh host is made per test, and closeApp closes it after each test.
    private final AppHost host = new AppHost();
    private File card;
    private CameraStandIn camera;

    @After
    public void closeApp() {
        host.close();
    }

    @Before
    public void cardWithTwoShots() throws Exception {
        card = folder.newFolder("card");
        // Times are set relative to now, five and four minutes back, so DSC_0002.JPG is the newer
        // shot whenever the test runs.
        long now = System.currentTimeMillis();
        TestJpegs.write(new File(card, "DSC_0001.JPG"), 320, 240, now - 5 * MINUTE);
        TestJpegs.write(new File(card, "DSC_0002.JPG"), 320, 240, now - 4 * MINUTE);
        // These USB IDs are the ones the permission test expects to see printed as 04B0:0434.
        camera = new CameraStandIn(0x04B0, 0x0434, "Nikon Corporation", "D610", card);
    }

    @Test
    public void attachedCameraListensAndDetachShowsItDisconnected() {
        // The second argument says whether USB permission is granted up front.
        // refusedPermissionShowsTheUsbIds passes false to leave the request pending.
        UsbDevice device = host.plugIn(camera, true);
        MainActivity activity = host.start();
        // The test waits up to 15 seconds for the listening status. By then the newer setup shot
        // must already be the current photo.
        assertTrue(host.waitFor(() -> text(activity, R.id.cameraStateText).startsWith(LISTENING), 15_000));
        assertEquals("尼康 D610 · 已连接", text(activity, R.id.cameraDetailText));
        assertEquals("DSC_0002.JPG", text(activity, R.id.photoNameText));

        // Pumping for 500 ms after unplugging gives the app time to react before the disconnected
        // texts are checked.
        host.unplug(device);
        host.pump(500);
        assertEquals("尼康 D610 · 相机已断开", text(activity, R.id.cameraStateText));
        assertEquals("未连接", text(activity, R.id.cameraShortText));
    }

    @Test
    public void refusedPermissionShowsTheUsbIds() throws Exception {
        host.plugIn(camera, false);
        MainActivity activity = host.start();
        assertEquals("尼康 D610 · 等待 USB 授权", text(activity, R.id.cameraStateText));
        // Refusing the pending request must leave the camera without any opened session, which
        // sessionsOpened confirms.
        host.answerUsbPermission(false);
        host.pump(300);
        assertEquals("USB 授权被拒绝 · 04B0:0434", text(activity, R.id.cameraStateText));
        assertEquals(0, camera.sessionsOpened());
    }

    @Test
    public void newShotOnTheCardBecomesTheCurrentPhoto() throws Exception {
        MainActivity activity = newShotBecomesTheCurrentPhoto(LISTENING);
        assertEquals("待处理 2 张", text(activity, R.id.pendingPhotosText));
    }

    @Test
    public void canonEosBodySetsItsModesAndKeepsStandardEvents() throws Exception {
        // Each vendor test swaps in a body with other USB IDs before listening starts and reuses
        // the same card. Only the expected listening text differs.
        camera = new CameraStandIn(0x04A9, 0x3199, "Canon", "Canon EOS 5D Mark II", card);
        newShotBecomesTheCurrentPhoto("佳能 5D Mark II · EOS 实体快门兼容 · 自动检测新照片");
    }

    @Test
    public void canonEventReceiveBodyPollsItsVendorEvents() throws Exception {
        camera = new CameraStandIn(0x04A9, 0x330B, "Canon", "Canon EOS R6 Mark II", card);
        newShotBecomesTheCurrentPhoto("佳能 EOS R6 Mark II · EOS 实体快门模式已连接 · 自动检测新照片");
    }

    @Test
    public void sonyPcRemoteBodyHandsOverShotsFromItsCaptureQueue() throws Exception {
        // 0x0EE9 is the product ID that SonyCameraProfile lists as a PC Remote identity with the
        // capability check and field verification.
        camera = new CameraStandIn(0x054C, 0x0EE9, "Sony", "ZV-E10 II", card);
        newShotBecomesTheCurrentPhoto("索尼 ZV-E10 II · PC Remote 已连接 · 自动接收新照片");
    }

    @Test
    public void rawOnlyShotShowsTheJpegOnlyText() throws Exception {
        MainActivity activity = listening();
        File raw = new File(card, "DSC_0003.NEF");
        // This writes a tiny file with a .NEF name and no JPEG content, newer than both JPEGs.
        Files.write(raw.toPath(), new byte[] {0x4D, 0x4D, 0x00, 0x2A});
        raw.setLastModified(System.currentTimeMillis() - 1_000);
        // The result of this wait is not asserted, so the assertEquals below reports the actual
        // text if the RAW-only message never appears.
        host.waitFor(() -> text(activity, R.id.cameraStateText).equals("仅支持 JPEG，当前相机为 RAW-only"), 20_000);
        assertEquals("仅支持 JPEG，当前相机为 RAW-only", text(activity, R.id.cameraStateText));
        // The current photo stays on the older JPEG, because the RAW shot is not taken in.
        assertEquals("DSC_0002.JPG", text(activity, R.id.photoNameText));
    }

    @Test
    public void readLatestBringsTheNewestWhenAutoDetectIsOff() throws Exception {
        MainActivity activity = listening();
        // The click turns auto-detect off, so the JPEG written next must not arrive by itself.
        activity.findViewById(R.id.autoDetectSwitch).performClick();
        TestJpegs.write(new File(card, "DSC_0003.JPG"), 640, 480, System.currentTimeMillis() - 1_000);
        // Four seconds of pumping give automatic detection every chance to act, yet the photo must
        // still be DSC_0002.JPG.
        host.pump(4_000);
        assertEquals("DSC_0002.JPG", text(activity, R.id.photoNameText));

        // A manual read must then bring the new shot within ten seconds.
        activity.findViewById(R.id.readLatestButton).performClick();
        assertTrue(host.waitFor(() -> text(activity, R.id.photoNameText).equals("DSC_0003.JPG"), 10_000));
    }

    @Test
    public void clearingTheCacheEmptiesTheStoreAndReconnects() {
        MainActivity activity = listening();
        // The store file must already exist once the first session is listening.
        File store = new File(activity.getFilesDir(), "direct-ptp-processed.properties");
        assertTrue(store.isFile());

        activity.findViewById(R.id.clearCacheButton).performClick();
        // Clearing the cache must reopen the session, so the camera counts a second session and
        // the state returns to listening. Only after that is the store file checked as deleted.
        assertTrue(host.waitFor(() -> camera.sessionsOpened() == 2
                && text(activity, R.id.cameraStateText).startsWith(LISTENING), 15_000));
        assertFalse(store.exists());
    }

    /** A shot taken once the body listens arrives byte for byte as the current photo. */
    private MainActivity newShotBecomesTheCurrentPhoto(String listeningText) throws Exception {
        MainActivity activity = listening(listeningText);
        // The shot is dated one second ago, newer than both setup photos, so it is the one
        // expected to become current.
        File shot = TestJpegs.write(new File(card, "DSC_0003.JPG"), 640, 480, System.currentTimeMillis() - 1_000);

        assertTrue(host.waitFor(() -> text(activity, R.id.photoNameText).equals("DSC_0003.JPG"), 15_000));
        // The copy lands under photos/ in the files directory with its card name. Comparing every
        // byte shows it was stored without re-encoding.
        File received = new File(activity.getFilesDir(), "photos/DSC_0003.JPG");
        assertArrayEquals(Files.readAllBytes(shot.toPath()), Files.readAllBytes(received.toPath()));
        return activity;
    }

    // This uses the default listening text, for tests that use the default camera built in setup.
    private MainActivity listening() {
        return listening(LISTENING);
    }

    // Plugs in the current camera with permission granted and starts the activity. The test fails
    // if the given status prefix does not appear within 15 seconds.
    private MainActivity listening(String listeningText) {
        host.plugIn(camera, true);
        MainActivity activity = host.start();
        assertTrue(host.waitFor(() -> text(activity, R.id.cameraStateText).startsWith(listeningText), 15_000));
        return activity;
    }

    // Reads a TextView's current text by ID. ComputerJobsTest imports this helper together with
    // LISTENING.
    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
