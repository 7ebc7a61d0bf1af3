/*
 * Checks that processed-photo records live in the file and not only in one instance. Records made
 * by one store are seen by a fresh store on the same file, and a removal or clear made through any
 * store carries over to the others. Both fingerprints come from the same camera and from metadata
 * that differs only in the file name.
 */
package com.prilenix.phototransfer.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.time.Clock;

public class ProcessedPhotoStoreTest {
    private static final CameraDeviceInfo CAMERA = new CameraDeviceInfo(0x04B0, 0x0434, "SN1", "Nikon", "D610");

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void recordsSurviveANewInstanceUntilRemovedOrCleared() throws Exception {
        File file = new File(folder.getRoot(), "processed.properties");
        PhotoFingerprint first = PhotoFingerprint.of(CAMERA, metadata("DSC_0001.JPG"));
        PhotoFingerprint second = PhotoFingerprint.of(CAMERA, metadata("DSC_0002.JPG"));

        // record returns one flag per fingerprint, in argument order, and the flag is true where
        // that fingerprint was newly added; both are new here.
        assertArrayEquals(new boolean[] {true, true},
                new ProcessedPhotoStore(file, Clock.systemUTC()).record(first, second));
        ProcessedPhotoStore reopened = new ProcessedPhotoStore(file, Clock.systemUTC());
        assertTrue(reopened.contains(first));
        // Recording a fingerprint that is already present gives false, so a duplicate is reported
        // and not stored twice.
        assertArrayEquals(new boolean[] {false}, reopened.record(first));

        reopened.remove(first);
        assertFalse(new ProcessedPhotoStore(file, Clock.systemUTC()).contains(first));
        assertTrue(new ProcessedPhotoStore(file, Clock.systemUTC()).contains(second));

        new ProcessedPhotoStore(file, Clock.systemUTC()).clear();
        // reopened was created before the clear, yet it no longer finds second, so contains must
        // reflect what another instance wrote to the file.
        assertFalse(reopened.contains(second));
    }

    private static CameraObjectMetadata metadata(String name) {
        return new CameraObjectMetadata(1, 0x00010001, 0x3801, 1000, 0, name, 1_700_000_000_000L);
    }
}
