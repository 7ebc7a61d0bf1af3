/*
 * Pins how CameraDriverFactory maps product ids under vendor 0x054C to a driver kind, which of
 * them count as field-verified, and which may use a bulk interface that is not the still-image
 * one. An unlisted product falls back to EXPERIMENTAL_MTP.
 */
package com.prilenix.phototransfer.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CameraDriverFactoryTest {
    @Test
    public void sonyIdentitiesPickPcRemoteOrMtpRead() {
        assertEquals(CameraDriverFactory.Kind.SONY, CameraDriverFactory.kindFor(0x054C, 0x0EE9));
        assertEquals(CameraDriverFactory.Kind.SONY_MTP, CameraDriverFactory.kindFor(0x054C, 0x0EE7));
        assertTrue(CameraDriverFactory.isFieldVerified(0x054C, 0x0EE9));
        assertTrue(CameraDriverFactory.allowsNonStillImageBulkInterface(0x054C, 0x0C34));
        assertFalse(CameraDriverFactory.allowsNonStillImageBulkInterface(0x054C, 0x0C03));
        assertEquals(CameraDriverFactory.Kind.EXPERIMENTAL_MTP, CameraDriverFactory.kindFor(0x054C, 0x1234));
    }
}
