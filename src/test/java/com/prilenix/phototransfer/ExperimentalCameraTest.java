package com.prilenix.phototransfer;

import static com.prilenix.phototransfer.CameraJobsTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

/** A camera identity without a direct PTP driver, read over MTP or raw PTP. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowCameraUsbDeviceConnection.class, ShadowCameraUsbRequest.class,
        ShadowCameraMtpDevice.class, ShadowCameraUsbManager.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExperimentalCameraTest {
    private static final String READ_OVER_MTP = "富士 X-T50 · 实验性 MTP 手动读取 · USB 04CB:0306";
    private static final long MINUTE = 60_000L;

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final AppHost host = new AppHost();
    private File card;
    private CameraStandIn camera;

    @Before
    public void xT50WithTwoShots() throws Exception {
        card = folder.newFolder("card");
        long now = System.currentTimeMillis();
        // The shots are five and four minutes old, so DSCF0002 is the newest and the one a
        // read-latest request must show.
        TestJpegs.write(new File(card, "DSCF0001.JPG"), 320, 240, now - 5 * MINUTE);
        TestJpegs.write(new File(card, "DSCF0002.JPG"), 320, 240, now - 4 * MINUTE);
        camera = new CameraStandIn(0x04CB, 0x0306, "FUJIFILM", "X-T50", card);
    }

    @After
    public void closeApp() {
        host.close();
    }

    @Test
    public void readsTheNewestOnRequestAndANewShotArrivesByItself() throws Exception {
        MainActivity activity = started(READ_OVER_MTP);
        // The read-latest request is needed here; the new shot later in this test arrives without
        // any further click.
        activity.findViewById(R.id.readLatestButton).performClick();
        assertTrue(host.waitFor(() -> text(activity, R.id.photoNameText).equals("DSCF0002.JPG"), 10_000));

        // Dated one second ago, this shot is newer than both setup shots, so the name must switch
        // to it on its own.
        File shot = TestJpegs.write(new File(card, "DSCF0003.JPG"), 640, 480, System.currentTimeMillis() - 1_000);
        assertTrue(host.waitFor(() -> text(activity, R.id.photoNameText).equals("DSCF0003.JPG"), 10_000));
        // The copy saved under files/photos must match the card file byte for byte.
        assertArrayEquals(Files.readAllBytes(shot.toPath()),
                Files.readAllBytes(new File(activity.getFilesDir(), "photos/DSCF0003.JPG").toPath()));
        // No raw PTP session was opened, so MTP handled both the request and the new shot.
        assertEquals(0, camera.sessionsOpened());
    }

    @Test
    public void rawPtpSessionReadsTheCardWhenMtpWillNotOpen() {
        // With MTP opening made to fail, the same newest photo must still arrive, and exactly one
        // raw PTP session must be counted.
        camera.setMtpOpenFails(true);
        MainActivity activity = started(READ_OVER_MTP);
        activity.findViewById(R.id.readLatestButton).performClick();
        assertTrue(host.waitFor(() -> text(activity, R.id.photoNameText).equals("DSCF0002.JPG"), 10_000));
        assertEquals(1, camera.sessionsOpened());
    }

    @Test
    public void missingStorageShowsTheStorageText() {
        // The only check is that started() sees this exact storage text; it fails after 15 s
        // otherwise.
        camera.setNoStorage(true);
        started("MTP已连接但未读取到存储单元。请确认相机有存储卡，USB 模式为 MTP/PTP，并使用数据线重新插拔");
    }

    @Test
    public void sonyBodyOpenOnlyAsHidShowsTheModeText() throws Exception {
        camera = new CameraStandIn(0x054C, 0x0CCC, "Sony", "ILCE-X", card);
        camera.setHidOnly(true);
        started("索尼相机 当前只开放 HID 接口（054C:0CCC），APP 无法读取照片。请按对应机型设置 USB 连接模式后重新插拔 OTG");
    }

    private MainActivity started(String state) {
        host.plugIn(camera, true);
        MainActivity activity = host.start();
        assertTrue(host.waitFor(() -> text(activity, R.id.cameraStateText).equals(state), 15_000));
        return activity;
    }
}
