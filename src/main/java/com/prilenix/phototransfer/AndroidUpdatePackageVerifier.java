/*
 * Streams a downloaded APK into a .part file beside the destination while hashing it. The file is
 * moved into place only if its byte count equals the manifest's file size and its SHA-256 matches
 * the manifest's digest. On any failure both the partial file and the destination are deleted. The
 * returned Result holds the file, the byte count and the lowercase hex digest.
 */
package com.prilenix.phototransfer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

final class AndroidUpdatePackageVerifier {
    private static final int BUFFER_SIZE = 16 * 1024;
    /**
     * A 200 MiB bound applied both to the declared manifest size and to the bytes actually read.
     */
    private static final long MAX_APK_BYTES = 200L * 1024L * 1024L;

    static final class Result {
        final File file;
        final long bytes;
        final String sha256;

        Result(File file, long bytes, String sha256) {
            this.file = file;
            this.bytes = bytes;
            this.sha256 = sha256;
        }
    }

    private AndroidUpdatePackageVerifier() {
    }

    static Result saveAndVerify(
            InputStream inputStream,
            File destination,
            AndroidUpdateManifest manifest) throws IOException {
        if (inputStream == null) throw new IllegalArgumentException("下载流不能为空");
        if (destination == null) throw new IllegalArgumentException("输出文件不能为空");
        if (manifest == null) throw new IllegalArgumentException("更新清单不能为空");
        if (manifest.fileSize <= 0 || manifest.fileSize > MAX_APK_BYTES) {
            throw new IllegalArgumentException("安装包大小不合法");
        }

        File parent = destination.getParentFile();
        if (parent == null) throw new IllegalArgumentException("输出目录不能为空");
        if (!parent.exists() && !parent.mkdirs()) {
            throw new IOException("无法创建更新缓存目录");
        }

        // Both files are cleared first, so nothing from an earlier attempt remains if this one
        // fails.
        File temporary = new File(parent, destination.getName() + ".part");
        deleteQuietly(temporary);
        deleteQuietly(destination);

        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            throw new IOException("当前系统不支持 SHA-256 校验", error);
        }

        long totalBytes = 0;
        // Try-with-resources also closes the caller's stream, so the stream is consumed and closed
        // by this call.
        try (InputStream input = inputStream;
             FileOutputStream output = new FileOutputStream(temporary)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int bytesRead;
            while ((bytesRead = input.read(buffer)) != -1) {
                totalBytes += bytesRead;
                // Stops as soon as the stream runs past the declared size instead of reading an
                // unbounded body.
                if (totalBytes > manifest.fileSize || totalBytes > MAX_APK_BYTES) {
                    throw new IllegalArgumentException("安装包大小与清单不一致");
                }
                digest.update(buffer, 0, bytesRead);
                output.write(buffer, 0, bytesRead);
            }
        } catch (RuntimeException | IOException error) {
            deleteQuietly(temporary);
            deleteQuietly(destination);
            throw error;
        }

        String actualSha256 = hex(digest.digest());
        // Too few bytes are caught only after the stream ends; for example, 900 bytes read against
        // a declared 1000 fails here.
        if (totalBytes != manifest.fileSize) {
            deleteQuietly(temporary);
            deleteQuietly(destination);
            throw new IllegalArgumentException("安装包大小与清单不一致");
        }
        if (!actualSha256.equalsIgnoreCase(manifest.sha256)) {
            deleteQuietly(temporary);
            deleteQuietly(destination);
            throw new IllegalArgumentException("安装包 SHA256 与清单不一致");
        }

        try {
            Files.move(temporary.toPath(), destination.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException error) {
            deleteQuietly(temporary);
            deleteQuietly(destination);
            throw error;
        }

        return new Result(destination, totalBytes, actualSha256);
    }

    private static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            // %02x prints a negative byte as its unsigned value, e.g. -1 becomes ff, giving two
            // digits per byte.
            result.append(String.format(Locale.US, "%02x", value));
        }
        return result.toString();
    }

    /**
     * The result of delete is ignored, so a file that cannot be removed does not replace the
     * original error.
     */
    private static void deleteQuietly(File file) {
        if (file != null && file.exists()) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
    }
}
