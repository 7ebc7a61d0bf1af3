/*
 * Uploads one photo to a receiving computer over FTP. It first prepares the image from a lazily
 * opened source according to a quality preset. It then either generates a remote file name or
 * checks a fixed one against the print count. Finally, storePrepared connects, logs in with a
 * fixed user and the given password, stores the bytes and returns a receipt. Preparation, naming
 * and client creation are passed in as interfaces, and the private overload wires in the
 * production ones. Every path releases the prepared upload in a finally block, and storePrepared
 * always logs out and disconnects.
 */
package com.prilenix.phototransfer;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

final class FtpPhotoUploader {
    /**
     * Every upload logs in with this one account name; only the password changes from call to
     * call.
     */
    private static final String FTP_USERNAME = "prilenix";
    /**
     * Used as the connect timeout and the control-channel default timeout, and as the lower bound
     * of the data timeout.
     */
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    /**
     * One shared generator serves both createRemoteName and the normal upload path, so both name
     * files through the same object.
     */
    private static final UploadFileNameGenerator FILE_NAME_GENERATOR =
            new UploadFileNameGenerator();

    private FtpPhotoUploader() {
    }

    /**
     * The receipt from the upload is discarded here. The file is opened only when the preparer
     * asks the source for a stream, not when this method is entered.
     */
    static void uploadFile(
            Context context,
            String filesUrl,
            String password,
            int port,
            int printCount,
            File file,
            String displayName,
            String preset,
            boolean highQualityCompress,
            int readWriteTimeoutMs
    ) throws IOException {
        uploadInternal(context, filesUrl, password, port, printCount, displayName, preset,
                highQualityCompress, readWriteTimeoutMs, () -> new FileInputStream(file));
    }

    /**
     * Unlike uploadFile, this keeps the caller's remoteName and returns the receipt. The name must
     * agree with printCount, or the call fails before any image work is done.
     */
    static UploadReceipt uploadFileWithFixedRemoteName(
            Context context,
            String filesUrl,
            String password,
            int port,
            int printCount,
            File file,
            String displayName,
            String preset,
            boolean highQualityCompress,
            int readWriteTimeoutMs,
            String remoteName
    ) throws IOException {
        return uploadInternalWithFixedRemoteName(context, filesUrl, password, port, printCount,
                displayName, preset, highQualityCompress, readWriteTimeoutMs,
                () -> new FileInputStream(file), remoteName,
                UploadImagePreparer::prepare, FTPClient::new);
    }

    /**
     * Delegates to the same shared generator that the normal upload path uses for naming.
     */
    static String createRemoteName(
            String displayName,
            int printCount,
            boolean forceJpegExtension
    ) {
        return FILE_NAME_GENERATOR.generate(displayName, printCount, forceJpegExtension);
    }

    /**
     * Works like uploadFile, except the stream comes from item.open(context) and the name is built
     * from item.displayName.
     */
    static void uploadPhotoItem(
            Context context,
            String filesUrl,
            String password,
            int port,
            int printCount,
            MainActivity.PhotoItem item,
            String preset,
            boolean highQualityCompress,
            int readWriteTimeoutMs
    ) throws IOException {
        uploadInternal(context, filesUrl, password, port, printCount, item.displayName,
                preset, highQualityCompress, readWriteTimeoutMs, () -> item.open(context));
    }

    /**
     * Binds the production preparer, the shared name generator and a new FTPClient for each call.
     */
    private static UploadReceipt uploadInternal(
            Context context,
            String filesUrl,
            String password,
            int port,
            int printCount,
            String displayName,
            String preset,
            boolean highQualityCompress,
            int readWriteTimeoutMs,
            UploadImagePreparer.Source source
    ) throws IOException {
        return uploadInternal(context, filesUrl, password, port, printCount, displayName, preset,
                highQualityCompress, readWriteTimeoutMs, source, UploadImagePreparer::prepare,
                FILE_NAME_GENERATOR::generate, FTPClient::new);
    }

    /**
     * The image is prepared first because the name depends on upload.forceJpegExtension. Once
     * prepare has returned, cleanup runs whether naming or storing succeeds or throws. If prepare
     * itself throws, nothing has been prepared, so nothing is cleaned up here.
     */
    static UploadReceipt uploadInternal(
            Context context,
            String filesUrl,
            String password,
            int port,
            int printCount,
            String displayName,
            String preset,
            boolean highQualityCompress,
            int readWriteTimeoutMs,
            UploadImagePreparer.Source source,
            UploadPreparer preparer,
            RemoteNameGenerator nameGenerator,
            FtpClientFactory clientFactory
    ) throws IOException {
        UploadImagePreparer.PreparedUpload upload = preparer.prepare(
                context,
                source,
                preset,
                highQualityCompress
        );
        try {
            String remoteName = nameGenerator.generate(
                    displayName,
                    printCount,
                    upload.forceJpegExtension
            );
            return storePrepared(
                    filesUrl,
                    password,
                    port,
                    readWriteTimeoutMs,
                    upload,
                    remoteName,
                    clientFactory
            );
        } finally {
            upload.cleanup();
        }
    }

    static UploadReceipt uploadInternalWithFixedRemoteName(
            Context context,
            String filesUrl,
            String password,
            int port,
            int printCount,
            String displayName,
            String preset,
            boolean highQualityCompress,
            int readWriteTimeoutMs,
            UploadImagePreparer.Source source,
            String remoteName,
            UploadPreparer preparer,
            FtpClientFactory clientFactory
    ) throws IOException {
        // This check runs before preparation, so a mismatched name fails at once, with no image
        // work and no connection.
        if (!PrintCountTransferContract.matches(remoteName, printCount)) {
            throw new IOException("上传文件名中的打印份数与任务不一致");
        }
        UploadImagePreparer.PreparedUpload upload = preparer.prepare(
                context,
                source,
                preset,
                highQualityCompress
        );
        try {
            return storePrepared(
                    filesUrl,
                    password,
                    port,
                    readWriteTimeoutMs,
                    upload,
                    remoteName,
                    clientFactory
            );
        } finally {
            upload.cleanup();
        }
    }

    /**
     * Opens a fresh connection for each upload; a client is never reused across calls.
     */
    private static UploadReceipt storePrepared(
            String filesUrl,
            String password,
            int port,
            int readWriteTimeoutMs,
            UploadImagePreparer.PreparedUpload upload,
            String remoteName,
            FtpClientFactory clientFactory
    ) throws IOException {
        // The host is resolved before the client is created, so a bad URL throws before any
        // network work starts.
        String ftpHost = getHost(filesUrl);
        FTPClient ftp = null;
        try {
            ftp = clientFactory.create();
            // UTF-8 control encoding lets non-ASCII remote names be sent in commands such as STOR.
            ftp.setControlEncoding("UTF-8");
            ftp.setConnectTimeout(CONNECT_TIMEOUT_MS);
            ftp.setDefaultTimeout(CONNECT_TIMEOUT_MS);
            // The data timeout never drops below the connect timeout: an argument of 5000 gives
            // 10000 ms, while 30000 stays 30000 ms.
            ftp.setDataTimeout(Math.max(readWriteTimeoutMs, CONNECT_TIMEOUT_MS));

            ftp.connect(ftpHost, port);
            // A non-2xx greeting aborts the upload before login is attempted.
            int replyCode = ftp.getReplyCode();
            if (!FTPReply.isPositiveCompletion(replyCode)) {
                throw new IOException("FTP连接失败: " + replyCode);
            }
            if (!ftp.login(FTP_USERNAME, password)) {
                throw new IOException("FTP登录失败，请检查配对码");
            }

            // Binary type keeps the image bytes unchanged, whereas ASCII mode may rewrite line
            // endings.
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            // This must come after connect, because connecting resets the client to active mode.
            // In passive mode the client opens the data connection.
            ftp.enterLocalPassiveMode();
            // Uses PASV rather than EPSV on IPv4 connections.
            ftp.setUseEPSVwithIPv4(false);

            // Closing the buffered wrapper also closes upload.inputStream, and this happens before
            // the reply is inspected.
            try (InputStream input = new BufferedInputStream(upload.inputStream)) {
                if (!ftp.storeFile(remoteName, input)) {
                    throw new IOException("FTP上传失败: " + ftp.getReplyString());
                }
            }
            // The reply is checked again even after storeFile returns true, so only a 2xx
            // completion produces a receipt. Every receipt returned here therefore reports
            // confirmed() as true.
            int storeReply = ftp.getReplyCode();
            if (!FTPReply.isPositiveCompletion(storeReply)) {
                throw new IOException("FTP上传后未收到电脑接收确认: "
                        + storeReply + " " + ftp.getReplyString());
            }
            return new UploadReceipt(remoteName, storeReply);
        } finally {
            // Logout and disconnect each swallow their own errors. A failed logout still leads to
            // a disconnect, and this cleanup never replaces the exception that ended the upload.
            if (ftp != null && ftp.isConnected()) {
                try {
                    ftp.logout();
                } catch (Exception ignored) {
                }
                try {
                    ftp.disconnect();
                } catch (Exception ignored) {
                }
            }
        }
    }

    private static String getHost(String url) throws IOException {
        // A malformed URL throws MalformedURLException, which is an IOException. A URL with an
        // empty host, such as a file: URL, gets the error below instead.
        String host = new URL(url).getHost();
        if (host == null || host.trim().isEmpty()) {
            throw new IOException("电脑地址无效");
        }
        return host;
    }

    /**
     * Returns the prepared stream together with its forceJpegExtension flag. The upload methods
     * call cleanup on the result once storing is finished.
     */
    interface UploadPreparer {
        UploadImagePreparer.PreparedUpload prepare(
                Context context,
                UploadImagePreparer.Source source,
                String preset,
                boolean highQualityCompress
        ) throws IOException;
    }

    /**
     * Maps the display name, print count and extension flag to the remote file name.
     */
    interface RemoteNameGenerator {
        String generate(
                String displayName,
                int printCount,
                boolean forceJpegExtension
        );
    }

    /**
     * Supplies a new FTPClient for each upload; storePrepared configures it, connects it and
     * closes it.
     */
    interface FtpClientFactory {
        FTPClient create();
    }

    /**
     * transferId and remoteName return the same value, and confirmed() is true only for a 2xx
     * reply code.
     */
    static final class UploadReceipt {
        private final String remoteName;
        private final int replyCode;

        UploadReceipt(String remoteName, int replyCode) {
            this.remoteName = remoteName;
            this.replyCode = replyCode;
        }

        String transferId() {
            return remoteName;
        }

        String remoteName() {
            return remoteName;
        }

        int replyCode() {
            return replyCode;
        }

        boolean confirmed() {
            return FTPReply.isPositiveCompletion(replyCode);
        }
    }
}
