/*
 * Checks the disk-backed upload queue: jobs survive a new instance on the same root, a repeated
 * key does not add a job, count and byte limits refuse new jobs, and failures back off until
 * retried or expired. It also checks that queue.json is recovered from a complete temp copy. The
 * enqueue() helper fixes every other argument and supplies a zero-filled stream of the given size,
 * so tests vary only key, name, size and time.
 */
package com.prilenix.phototransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ReliableUploadOutboxTest {
    /**
     * Jobs are looked up by this upload name through find().
     */
    private static final String NAME = "abc_20260101100000_DSC_0001_03.jpg";

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void jobsSurviveANewInstanceAndADecisionIsQueuedOnce() throws Exception {
        File root = folder.getRoot();
        // The one-argument constructor applies the default limits, unlike the limited instances in
        // the next test.
        ReliableUploadOutbox outbox = new ReliableUploadOutbox(root);
        ReliableUploadOutbox.Job job = enqueue(outbox, "photo-1", NAME, 8, 0);
        // The same key with another name returns the same transfer ID, and the reopened queue
        // still holds one job.
        ReliableUploadOutbox.Job again = enqueue(outbox, "photo-1", "abc_20260101100000_other_05.jpg", 8, 0);
        assertEquals(job.transferId(), again.transferId());

        // A new instance on the same root must read the job back from disk.
        ReliableUploadOutbox reopened = new ReliableUploadOutbox(root);
        assertEquals(1, reopened.pendingCount());
        // The spool file holds the 8 bytes read from the supplied stream.
        assertEquals(8, Files.size(reopened.find(NAME).spoolFile().toPath()));
        // The port comes out as 2121, a value the helper never passes.
        assertEquals(2121, reopened.find(NAME).ftpPort());
    }

    @Test
    public void fullQueueAndByteBudgetRefuseNewJobs() throws Exception {
        // Limits of 100 bytes and 1 job: 8 bytes fit, so only the job count refuses the second
        // enqueue.
        ReliableUploadOutbox oneJob = new ReliableUploadOutbox(folder.newFolder("one"), 100, 1);
        enqueue(oneJob, "a", NAME, 8, 0);
        IOException full = assertThrows(IOException.class,
                () -> enqueue(oneJob, "b", "abc_20260101100000_DSC_0002_03.jpg", 8, 0));
        assertEquals("待上传队列已满，请先连接电脑或取消旧任务", full.getMessage());

        ReliableUploadOutbox tenBytes = new ReliableUploadOutbox(folder.newFolder("ten"), 10, 5);
        enqueue(tenBytes, "a", NAME, 8, 0);
        // 8 bytes fit within 10, but a second 8 would make 16, so the byte limit refuses it even
        // though five jobs are allowed.
        IOException budget = assertThrows(IOException.class,
                () -> enqueue(tenBytes, "b", "abc_20260101100000_DSC_0002_03.jpg", 8, 0));
        assertEquals("待上传照片占用空间已达到上限", budget.getMessage());
        // A refused enqueue leaves the queue unchanged at one job.
        assertEquals(1, tenBytes.pendingCount());
    }

    @Test
    public void failureBacksOffRetryMakesDueAndExpiryDrops() throws Exception {
        ReliableUploadOutbox outbox = new ReliableUploadOutbox(folder.getRoot());
        ReliableUploadOutbox.Job job = enqueue(outbox, "a", NAME, 8, 1_000);
        // After a failure at 1 000 the job is not due at 2 500 but is due at 3 500, so the first
        // back-off ends between those times.
        outbox.markFailure(job.transferId(), "FTP连接失败", 1_000, 42);
        assertNull(outbox.nextDue(1_000 + 1_500));
        assertNotNull(outbox.nextDue(1_000 + 2_500));
        outbox.markFailure(job.transferId(), "FTP连接失败", 5_000, 42);
        // A later failure at 5 000 pushes the due time out again, and retryAll makes the job due
        // at once.
        outbox.retryAll(5_000);
        assertNotNull(outbox.nextDue(5_000));

        // The spool file is fetched before pruning, because find() is run before the job is
        // dropped.
        File spool = outbox.find(NAME).spoolFile();
        // One millisecond past MAX_AGE_MS after the enqueue time of 1 000 expires the job, which
        // also removes its spool file.
        assertEquals(1, outbox.pruneExpired(1_000 + ReliableUploadOutbox.MAX_AGE_MS + 1));
        assertEquals(0, outbox.pendingCount());
        assertFalse(spool.exists());
    }

    @Test
    public void corruptMetadataFailsUnlessACompleteTempFileRemains() throws Exception {
        File root = folder.getRoot();
        enqueue(new ReliableUploadOutbox(root), "a", NAME, 8, 0);
        File metadata = new File(root, "queue.json");
        // A valid copy is saved as queue.json.tmp before the main file is corrupted, so the next
        // constructor can recover the job from it.
        Files.copy(metadata.toPath(), new File(root, "queue.json.tmp").toPath());
        Files.write(metadata.toPath(), "{not json".getBytes(StandardCharsets.UTF_8));
        assertEquals(1, new ReliableUploadOutbox(root).pendingCount());

        // The test expects no usable temp copy to remain after the recovering open, so a second
        // corruption makes the constructor throw rather than start empty.
        Files.write(metadata.toPath(), "{not json".getBytes(StandardCharsets.UTF_8));
        assertThrows(IOException.class, () -> new ReliableUploadOutbox(root));
    }

    private static ReliableUploadOutbox.Job enqueue(ReliableUploadOutbox outbox, String key, String name,
            int size, long now) throws IOException {
        // The supplier returns a new stream on each call, so every read starts from the first
        // byte.
        return outbox.enqueue(key, name, 3, "DSC_0001.JPG", "original", false, 0,
                () -> new ByteArrayInputStream(new byte[size]), now);
    }
}
