/*
 * Imports photos from a FakeCard through a real NikonPtpDriver into a temporary photos folder with
 * CameraPhotoPipeline, backed by a ProcessedPhotoStore file. The pipeline's file check and upload
 * hook are lambdas, so a test can accept or reject every file. Tests cover skipping by
 * fingerprint, cleanup after rejection and collision-free naming.
 */
package com.prilenix.phototransfer.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.time.Clock;

public class CameraPhotoPipelineTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private final FakeCard card = new FakeCard().add(1, "DSC_0001.JPG");
    private NikonPtpDriver driver;
    private File photos;
    private CameraPhotoPipeline pipeline;

    @Before
    public void openCamera() throws Exception {
        // Opened here because the tests call readObjectInfo on it directly.
        driver = new NikonPtpDriver(card.camera(), card.connection());
        driver.open();
        photos = folder.newFolder("photos");
        pipeline = new CameraPhotoPipeline(card.camera(), photos,
                new ProcessedPhotoStore(new File(folder.getRoot(), "store.properties"), Clock.systemUTC()),
                file -> true, (file, upload) -> { }, 1024);
    }

    @Test
    public void automaticImportSkipsAFingerprintSeenBeforeButAnExplicitOneDoesNot() throws Exception {
        CameraObjectMetadata metadata = driver.readObjectInfo(1);
        // The second automatic import of the same object reports DUPLICATE. An explicit import
        // still writes a copy, named with _1 because DSC_0001.JPG already exists.
        assertEquals(CameraPhotoPipeline.Status.IMPORTED, pipeline.importNewPhoto(driver, metadata, false).status());
        assertEquals(CameraPhotoPipeline.Status.DUPLICATE, pipeline.importNewPhoto(driver, metadata, false).status());
        assertEquals("DSC_0001_1.JPG", pipeline.importExplicitly(driver, metadata, false).file().getName());
    }

    @Test
    public void aFileThatIsNotAJpegIsRejectedAndLeavesNothing() throws Exception {
        // Added after the connection was built; the connection reads the shared names map on every
        // call, so handle 2 is still found.
        card.names.put(2, "DSC_0002.JPG");
        CameraObjectMetadata metadata = driver.readObjectInfo(2);
        // The file check rejects everything, so the import must throw and remove whatever it
        // wrote.
        CameraPhotoPipeline rejecting = new CameraPhotoPipeline(card.camera(), photos,
                new ProcessedPhotoStore(new File(folder.getRoot(), "store.properties"), Clock.systemUTC()),
                file -> false, (file, upload) -> { }, 1024);
        assertThrows(CameraPhotoPipeline.PhotoRejectedException.class,
                () -> rejecting.importNewPhoto(driver, metadata, false));
        assertEquals(0, photos.list().length);
    }

    @Test
    public void anExistingFileIsNeverOverwritten() throws Exception {
        // A one-byte file already holds the camera's name, so the import must choose
        // DSC_0001_1.JPG and leave the old bytes intact.
        File existing = new File(photos, "DSC_0001.JPG");
        Files.write(existing.toPath(), new byte[] {7});
        File published = pipeline.importNewPhoto(driver, driver.readObjectInfo(1), false).file();
        assertEquals("DSC_0001_1.JPG", published.getName());
        assertArrayEquals(new byte[] {7}, Files.readAllBytes(existing.toPath()));
        assertArrayEquals(FakeCard.JPEG, Files.readAllBytes(published.toPath()));
    }
}
