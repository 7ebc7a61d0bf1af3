package com.prilenix.phototransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.hardware.usb.UsbManager;

import com.prilenix.stubs.camera.CameraStandIn;
import com.prilenix.stubs.camera.ShadowCameraUsbDeviceConnection;
import com.prilenix.stubs.camera.ShadowCameraUsbManager;
import com.prilenix.stubs.camera.ShadowCameraUsbRequest;
import com.prilenix.stubs.launcher.AppHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

/** The raw PTP session against the stand-in camera's PTP side. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowCameraUsbDeviceConnection.class, ShadowCameraUsbRequest.class,
        ShadowCameraUsbManager.class})
public class PtpCameraSessionTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void listsReadsAndImportsTheCard() throws Exception {
        File card = folder.newFolder("card");
        // A single JPEG a minute old means the one storage holds exactly one object, whose size
        // and date can be compared.
        File shot = TestJpegs.write(new File(card, "DSCF0001.JPG"), 320, 240, System.currentTimeMillis() - 60_000);
        CameraStandIn camera = new CameraStandIn(0x04CB, 0x0306, "FUJIFILM", "X-T50", card);
        UsbManager usbManager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);

        // The value plugIn returns goes straight into open, and try-with-resources closes the
        // session even if an assert fails.
        try (PtpCameraSession session = PtpCameraSession.open(usbManager, new AppHost().plugIn(camera, true))) {
            int[] storages = session.getStorageIds();
            assertEquals(1, storages.length);
            // Format 0 and parent 0 are passed, which returns the card's one file.
            int[] handles = session.getObjectHandles(storages[0], 0, 0);
            assertEquals(1, handles.length);
            PtpObjectInfo info = session.getObjectInfo(handles[0]);
            assertEquals("DSCF0001.JPG", info.fileName);
            assertEquals(shot.length(), info.objectSize);
            assertEquals(PtpProtocol.FORMAT_EXIF_JPEG, info.objectFormat);
            // Both dates are cut to whole seconds before comparing, so any sub-second difference
            // is ignored.
            assertEquals(shot.lastModified() / 1000, info.dateModifiedMillis / 1000);

            File imported = new File(folder.getRoot(), "imported.jpg");
            // The imported file is written outside the card folder, then compared byte for byte
            // with the original.
            session.importObject(handles[0], imported);
            assertArrayEquals(Files.readAllBytes(shot.toPath()), Files.readAllBytes(imported.toPath()));
        }
    }
}
