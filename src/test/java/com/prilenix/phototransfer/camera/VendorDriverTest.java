/*
 * Exercises each vendor driver against FakePtpConnection, which reports a model, a declared list
 * of operation codes and a scripted reply per operation, and logs each call as a hex code with its
 * parameters. The Canon and Nikon tests check polled vendor events, and the Sony test checks its
 * pending-capture queue behind a synthetic handle. The Fujifilm test checks its listing fallback
 * and event rewriting. The refusal tests check that a missing operation or a wrong model fails
 * open with 0x2005.
 */
package com.prilenix.phototransfer.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.List;

/** Each vendor driver's own branches over a camera of the test's own. */
public class VendorDriverTest {
    /**
     * Standard operation codes every fake camera declares; tests append vendor codes to them with
     * concat.
     */
    private static final int[] STANDARD = {0x1001, 0x1002, 0x1003, 0x1004, 0x1007, 0x1008, 0x1009};

    @Test
    public void canonEventReceiveSetsModesPollsEventsAndUndoesModesOnClose() throws Exception {
        // One 12-byte record: length 12, then code 0xC1A7 and a handle, each as a 32-bit
        // little-endian value. The driver must turn it into objectAdded(0x90000007).
        byte[] objectAdded = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(12).putInt(0xC1A7).putInt(0x90000007).array();
        FakePtpConnection camera = new FakePtpConnection("Canon EOS R6 Mark II",
                concat(STANDARD, 0x9114, 0x9115, 0x9116))
                .on(0x9114, parameters -> new byte[0])
                .on(0x9115, parameters -> new byte[0])
                .on(0x9116, parameters -> objectAdded);
        CanonModernPtpDriver driver = new CanonModernPtpDriver(new CameraDeviceInfo(0x04A9, 0x330B, "", "", ""), camera);
        driver.open();
        assertTrue(driver.supportsPolledEvents());
        assertFalse(driver.supportsStandardEvents());
        assertEquals(List.of(CameraEvent.objectAdded(0x90000007)), driver.pollEvents());

        driver.close();
        // containsAll ignores order: the driver must have called 0x9114 with 0 and with 1, 0x9115
        // with 0, and 0x1003 by the time close returns.
        assertTrue(camera.calls.containsAll(List.of("9114[0]", "9114[1]", "9115[0]", "1003[]")));
    }

    @Test
    public void canonWithoutEventOperationsRefusesToOpen() {
        FakePtpConnection camera = new FakePtpConnection("Canon EOS R6 Mark II", STANDARD);
        PtpException error = assertThrows(PtpException.class,
                () -> new CanonModernPtpDriver(new CameraDeviceInfo(0x04A9, 0x330B, "", "", ""), camera).open());
        assertEquals(0x2005, error.responseCode());
    }

    @Test
    public void sonyPcRemoteHandsOutOnePendingCaptureUnderASyntheticHandle() throws Exception {
        // A one-element cell that the 0x9209 handler reads on every call, so the test can change
        // the reported value between listings.
        int[] count = {0};
        FakePtpConnection camera = new FakePtpConnection("ZV-E10 II", concat(STANDARD, 0x9201, 0x9202, 0x9209))
                .on(0x9201, parameters -> new byte[0])
                .on(0x9202, parameters -> new byte[0])
                .on(0x9209, parameters -> objectInMemory(count[0]))
                .on(0x1008, parameters -> FakePtpConnection.objectInfo("DSC00001.JPG", 0x3801, 3, "20260101T101010"))
                .on(0x1009, parameters -> new byte[] {1, 2, 3});
        SonyPtpDriver driver = new SonyPtpDriver(new CameraDeviceInfo(0x054C, 0x0EE9, "", "", ""), camera);
        driver.open();
        assertTrue(driver.usesSessionCaptureQueue());
        // With the value 0, nothing is pending and the listing is empty.
        assertEquals(Collections.emptyList(), driver.listObjectHandles());

        // Once the reported value becomes 0x8001, exactly one capture is listed, under the
        // synthetic handle 0x60000000 rather than a camera handle.
        count[0] = 0x8001;
        List<Integer> pending = driver.listObjectHandles();
        assertEquals(List.of(0x60000000), pending);
        assertEquals("DSC00001.JPG", driver.readObjectInfo(0x60000000).fileName());
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        driver.downloadObject(0x60000000, photo, 10);
        assertEquals(3, photo.size());
        // The download reaches the camera as GetObject on -16383, which is 0xFFFFC001 as a signed
        // int, not on the synthetic handle.
        assertTrue(camera.calls.contains("1009[-16383]"));
        // After one download the synthetic handle is used up, so looking it up again fails with
        // 0x2009.
        PtpException gone = assertThrows(PtpException.class, () -> driver.readObjectInfo(0x60000000));
        assertEquals(0x2009, gone.responseCode());
    }

    @Test
    public void sonyPcRemoteRefusesAnUnexpectedModel() {
        // The vendor operations are declared, but the reported model differs from the expected
        // one, so open fails on the model check.
        FakePtpConnection camera = new FakePtpConnection("ILCE-7M4", concat(STANDARD, 0x9201, 0x9202, 0x9209));
        PtpException error = assertThrows(PtpException.class,
                () -> new SonyPtpDriver(new CameraDeviceInfo(0x054C, 0x0EE9, "", "", ""), camera).open());
        assertEquals(0x2005, error.responseCode());
        // The status text names the body from its vendor and product ids, not from the model
        // string the camera reported.
        assertEquals("索尼 ZV-E10 II · 型号或接收能力未通过检查，请确认遥控拍摄(PC Remote)模式并导出适配报告",
                CameraStatusFormatter.forState(CameraTransferCoordinator.State.ERROR, CameraDriverFactory.Kind.SONY,
                        0x054C, 0x0EE9, error));
    }

    @Test
    public void fujifilmRewritesVendorEventAndFallsBackToStandardListing() throws Exception {
        // Listing with 0xFFFFFFFF (all storages) fails with 0x2013, so handles can come only from
        // asking per storage id taken from 0x1004.
        FakePtpConnection camera = new FakePtpConnection("X-T5", STANDARD)
                .on(0x1004, parameters -> FakePtpConnection.uint32Array(0x00010001))
                .on(0x1007, parameters -> {
                    if (parameters[0] == 0xFFFFFFFF) throw new PtpException(0x2013, "Store Not Available");
                    return FakePtpConnection.uint32Array(5, 6);
                });
        FujifilmPtpDriver driver = new FujifilmPtpDriver(new CameraDeviceInfo(0x04CB, 0x02FC, "", "", ""), camera);
        driver.open();
        // Handles 5 and 6 are only ever returned for a specific storage id, which proves the
        // fallback was taken.
        assertEquals(List.of(5, 6), driver.listObjectHandles());
        assertTrue(driver.requiresEventCatchUp());

        PtpEvent[] received = new PtpEvent[1];
        driver.subscribeStandardEvents(new PtpEventSource.Listener() {
            @Override
            public void onEvent(PtpEvent event) {
                received[0] = event;
            }

            @Override
            public void onFailure(java.io.IOException exception) {
            }
        });
        // camera.listener is the listener the driver registered on the fake. The vendor event
        // 0xC004 must reach the test rewritten as 0x4002, with its parameter kept.
        camera.listener.onEvent(new PtpEvent(0xC004, 9, new int[] {7}));
        assertNotNull(received[0]);
        assertEquals(0x4002, received[0].code());
        assertEquals(7, received[0].parameter(0));
    }

    @Test
    public void nikonPollsVendorEventsOnlyWhenTheCameraDeclaresThem() throws Exception {
        // A 16-bit count of 2, then records of a 16-bit code and a 32-bit parameter each: 2 + 2 ×
        // 6 = 14 bytes. 0x4002 and 0x400D must come out as objectAdded(0x1234) and
        // captureComplete().
        byte[] events = ByteBuffer.allocate(14).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) 2).putShort((short) 0x4002).putInt(0x1234).putShort((short) 0x400D).putInt(0)
                .array();
        FakePtpConnection declaring = new FakePtpConnection("D610", concat(STANDARD, 0x90C7))
                .on(0x90C7, parameters -> events);
        NikonPtpDriver driver = new NikonPtpDriver(new CameraDeviceInfo(0x04B0, 0x0434, "", "", ""), declaring);
        // Polling support is settled at open from the declared operations: false before open, true
        // after it here.
        assertFalse(driver.supportsPolledEvents());
        driver.open();
        assertTrue(driver.supportsPolledEvents());
        assertEquals(List.of(CameraEvent.objectAdded(0x1234), CameraEvent.captureComplete()), driver.pollEvents());

        FakePtpConnection plain = new FakePtpConnection("D610", STANDARD);
        NikonPtpDriver standard = new NikonPtpDriver(new CameraDeviceInfo(0x04B0, 0x0434, "", "", ""), plain);
        standard.open();
        assertFalse(standard.supportsPolledEvents());
        // Without 0x90C7 declared, pollEvents gives an empty list instead of failing.
        assertEquals(Collections.emptyList(), standard.pollEvents());
    }

    /** GetAllDevicePropData with one ObjectInMemory (0xD215) uint16 property. */
    private static byte[] objectInMemory(int count) {
        // 19 bytes: a 32-bit 1 and a 32-bit 0, then property 0xD215 with type 0x0004, two single
        // bytes, a 16-bit 0, the given value as 16 bits, and a final zero byte.
        return ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(1).putInt(0)
                .putShort((short) 0xD215).putShort((short) 0x0004).put((byte) 0).put((byte) 1)
                .putShort((short) 0).putShort((short) count).put((byte) 0)
                .array();
    }

    private static int[] concat(int[] base, int... extra) {
        // copyOf pads the tail with zeros, which arraycopy then overwrites with the extra codes.
        int[] all = java.util.Arrays.copyOf(base, base.length + extra.length);
        System.arraycopy(extra, 0, all, base.length, extra.length);
        return all;
    }
}
