/*
 * Holds a single outbox per process and turns an upload request into a queued job. enqueue
 * normalizes the print count, derives the remote file name from the display name, the count and
 * whether the quality plan keeps the original, then passes everything to the outbox with the
 * current time.
 */
package com.prilenix.phototransfer;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * Opens the shared process-wide outbox instance and enqueues uploads into it.
 */
final class ReliableUploadScheduler {

    private static final String OUTBOX_DIRECTORY = "upload_outbox";
    /**
     * The cached instance and the path it was opened for; both are read and replaced only inside
     * the synchronized openOutbox.
     */
    private static ReliableUploadOutbox sharedOutbox;
    private static String sharedRootPath = "";

    private ReliableUploadScheduler() {
    }

    static synchronized ReliableUploadOutbox openOutbox(Context context) throws IOException {
        File root = new File(context.getFilesDir(), OUTBOX_DIRECTORY);
        String rootPath = root.getAbsolutePath();
        // A new outbox is built only on first use or when the files directory resolves to a
        // different path, so callers normally share one instance and its lock.
        if (sharedOutbox == null || !rootPath.equals(sharedRootPath)) {
            sharedOutbox = new ReliableUploadOutbox(root);
            sharedRootPath = rootPath;
        }
        return sharedOutbox;
    }

    static ReliableUploadOutbox.Job enqueue(
            Context context,
            String decisionKey,
            String displayName,
            int printCount,
            int ftpPort,
            String receiveQuality,
            boolean highQualityCompress,
            UploadImagePreparer.Source source) throws IOException {
        // The same normalized count goes into the remote name and into the job, which the outbox
        // checks against each other.
        int transferPrintCount = PrintCountUploadPolicy.requestedPrintCount(printCount);
        String remoteName = FtpPhotoUploader.createRemoteName(
                displayName,
                transferPrintCount,
                !ImageQualityPolicy.uploadPlan(
                        receiveQuality,
                        highQualityCompress).original);
        return openOutbox(context).enqueue(
                decisionKey,
                remoteName,
                transferPrintCount,
                displayName,
                receiveQuality,
                highQualityCompress,
                ftpPort,
                source,
                System.currentTimeMillis());
    }
}
