/*
 * Checks the rules that guard an upload: generated remote names and the print count they carry,
 * retry delay ranges, and early refusals by FtpPhotoUploader. The uploader tests pass lambdas for
 * the photo source, the image preparer and the FTP client factory. Each refusal is therefore
 * observed without files or sockets.
 */
package com.prilenix.phototransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.apache.commons.net.ftp.FTPClient;
import org.junit.Test;

import java.io.IOException;

/** Upload names and print counts, retry delays, and the FTP uploader's refusals. */
public class UploadRulesTest {
    @Test
    public void namesCarryTheTwoDigitPrintCountAndZeroCarriesNone() {
        // A fixed clock and prefix abc make the name deterministic: prefix, 14 timestamp digits,
        // source stem, two-digit count and a lowercase .jpg.
        UploadFileNameGenerator generator = new UploadFileNameGenerator(() -> 1_767_261_600_000L, "abc");
        String three = generator.generate("DSC_0001.JPG", 3, false);
        assertTrue(three, three.matches("abc_\\d{14}_DSC_0001_03\\.jpg"));
        assertTrue(PrintCountTransferContract.matches(three, 3));
        assertFalse(PrintCountTransferContract.matches(three, 2));
        assertEquals(3, PrintCountTransferContract.parse(three));

        String zero = generator.generate("IMG_05.jpg", 0, true);
        assertEquals(0, PrintCountTransferContract.parse(zero));
        assertTrue(PrintCountTransferContract.matches(zero, 0));
        // A count of 25 must parse back as 20, so names carry at most 20 copies.
        assertEquals(20, PrintCountTransferContract.parse(generator.generate("a.jpg", 25, true)));
    }

    @Test
    public void retryDelayDoublesWithJitterUpToFiveMinutes() {
        // Fifty seeds exercise the jitter. The ranges are 2000 ms times 2^(attempt-1) within plus
        // or minus 20%, so attempt 3 centres on 8000 and must fall in 6400..9600. Attempt 30 must
        // be capped at five minutes and fall in 240000..300000.
        for (long seed = 0; seed < 50; seed++) {
            assertInRange(UploadRetryPolicy.nextDelayMs(1, seed), 1_600, 2_400);
            assertInRange(UploadRetryPolicy.nextDelayMs(3, seed), 6_400, 9_600);
            assertInRange(UploadRetryPolicy.nextDelayMs(30, seed), 240_000, 300_000);
        }
    }

    @Test
    public void mismatchedNameFailsBeforeAnyImageOrNetworkWork() {
        // The remote name ends in _02 while the task asks for 3 copies. Each lambda throws
        // AssertionError, so the IOException must come before the source, the preparer or the
        // client is touched.
        IOException error = assertThrows(IOException.class, () -> FtpPhotoUploader.uploadInternalWithFixedRemoteName(
                null, "http://127.0.0.1:18888", "8F3K2A", 2121, 3, "DSC_0001.JPG", "original", false, 30_000,
                () -> {
                    throw new AssertionError("source opened");
                }, "abc_20260101100000_DSC_0001_02.jpg",
                (context, source, preset, compress) -> {
                    throw new AssertionError("image prepared");
                },
                () -> {
                    throw new AssertionError("client created");
                }));
        assertEquals("上传文件名中的打印份数与任务不一致", error.getMessage());
    }

    @Test
    public void refusingGreetingAbortsTheUpload() {
        // A client whose connect does nothing and whose reply code is 421, so the uploader meets a
        // refusing server without a socket. The error message must carry that code.
        FTPClient refusing = new FTPClient() {
            @Override
            public void connect(String host, int port) {
            }

            @Override
            public int getReplyCode() {
                return 421;
            }
        };
        IOException error = assertThrows(IOException.class, () -> FtpPhotoUploader.uploadInternalWithFixedRemoteName(
                null, "http://127.0.0.1:18888", "8F3K2A", 2121, 3, "DSC_0001.JPG", "original", false, 30_000,
                () -> new java.io.ByteArrayInputStream(new byte[] {1}), "abc_20260101100000_DSC_0001_03.jpg",
                UploadImagePreparer::prepare, () -> refusing));
        assertEquals("FTP连接失败: 421", error.getMessage());
    }

    private static void assertInRange(long value, long low, long high) {
        assertTrue(value + " not in " + low + ".." + high, value >= low && value <= high);
    }
}
