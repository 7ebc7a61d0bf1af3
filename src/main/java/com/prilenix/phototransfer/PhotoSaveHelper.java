/*
 * Copies a photo into a shared Pictures subfolder. saveToGallery chooses the source: the item's
 * file, or the stream opened from the item. copyStreamToGallery cleans the name first. On API 29
 * and later it inserts a MediaStore row and streams into it; on older versions it writes the file
 * directly and asks the media scanner to index it. On newer versions the returned File is only a
 * path relative to Pictures; on older ones it is the real file on disk.
 */
package com.prilenix.phototransfer;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class PhotoSaveHelper {
    private PhotoSaveHelper() {
    }

    /**
     * Copies a photo into the Pictures/Prilenix gallery folder, from its file when present, otherwise
     * from the stream item.open returns; that stream is closed here.
     */
    static File saveToGallery(Context context, MainActivity.PhotoItem item) throws IOException {
        if (item.file != null) {
            // The display name is passed through unchanged here; if it is null, sanitizeFileName
            // turns it into "photo.jpg".
            return copyFileToGallery(context, item.file, item.displayName);
        }

        InputStream inputStream = item.open(context);
        try {
            return copyStreamToGallery(context, inputStream, item.displayName == null ? "photo.jpg" : item.displayName);
        } finally {
            // Closing in finally means the stream is closed even when the copy throws.
            inputStream.close();
        }
    }

    private static File copyFileToGallery(Context context, File source, String displayName) throws IOException {
        try (InputStream inputStream = new FileInputStream(source)) {
            return copyStreamToGallery(context, inputStream, displayName);
        }
    }

    private static File copyStreamToGallery(Context context,
                                            InputStream inputStream,
                                            String displayName) throws IOException {
        String fileName = sanitizeFileName(displayName);
        // From API 29 (Q), the gallery entry is created through MediaStore with RELATIVE_PATH
        // instead of a direct file path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, guessMimeType(fileName));
            values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                    Environment.DIRECTORY_PICTURES + "/Prilenix");

            Uri uri = context.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("无法写入系统相册");
            }

            try (OutputStream outputStream = context.getContentResolver().openOutputStream(uri)) {
                if (outputStream == null) {
                    throw new IOException("无法打开相册输出流");
                }
                copy(inputStream, outputStream);
            } catch (IOException | RuntimeException error) {
                // A copy that fails part way leaves no broken entry in the gallery.
                context.getContentResolver().delete(uri, null, null);
                throw error;
            }
            // This File is never opened; it only names Pictures/<subfolder>/<name> for the caller.
            return new File(Environment.DIRECTORY_PICTURES, "Prilenix/" + fileName);
        }

        File folder = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "Prilenix");
        // exists() is checked first because mkdirs() returns false when the folder is already
        // there.
        if (!folder.exists() && !folder.mkdirs()) {
            throw new IOException("无法创建相册目录");
        }
        // If the name is taken, a timestamped name is used so the existing photo is not
        // overwritten.
        File outputFile = uniqueFile(folder, fileName);
        try (OutputStream outputStream = new FileOutputStream(outputFile)) {
            copy(inputStream, outputStream);
        }
        // The scan lets gallery apps see the new file; a null callback means no completion notice.
        MediaScannerConnection.scanFile(context, new String[] {outputFile.getAbsolutePath()},
                new String[] {guessMimeType(outputFile.getName())}, null);
        return outputFile;
    }

    private static File uniqueFile(File folder, String fileName) {
        File candidate = new File(folder, fileName);
        if (!candidate.exists()) {
            return candidate;
        }
        int dot = fileName.lastIndexOf('.');
        // dot > 0 treats a name like ".hidden" as having no extension, and names without an
        // extension get ".jpg"; an existing "IMG_1.JPG" becomes "IMG_1_<yyyyMMdd_HHmmss>.JPG".
        String base = dot > 0 ? fileName.substring(0, dot) : fileName;
        String extension = dot > 0 ? fileName.substring(dot) : ".jpg";
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return new File(folder, base + "_" + timestamp + extension);
    }

    private static void copy(InputStream inputStream, OutputStream outputStream) throws IOException {
        // The 64 KiB buffer is refilled until read returns -1; neither stream is closed here,
        // because the callers own them.
        byte[] buffer = new byte[65536];
        int length;
        while ((length = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, length);
        }
    }

    private static String sanitizeFileName(String value) {
        String name = value == null ? "photo.jpg" : value.trim();
        // Path separators, other characters that Windows forbids in file names, and control
        // characters become "_", so "a/b:c.jpg" turns into "a_b_c.jpg"; a name of only spaces
        // falls back to "photo.jpg".
        name = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
        return name.isEmpty() ? "photo.jpg" : name;
    }

    private static String guessMimeType(String fileName) {
        // Only the extension is checked: anything other than .png or .webp, including a name with
        // no extension, is reported as JPEG.
        String lower = fileName.toLowerCase(Locale.US);
        if (lower.endsWith(".png")) {
            return "image/png";
        }
        if (lower.endsWith(".webp")) {
            return "image/webp";
        }
        return "image/jpeg";
    }
}
