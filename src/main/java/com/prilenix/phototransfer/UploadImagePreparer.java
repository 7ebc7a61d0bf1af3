/*
 * Turns a photo source into an upload stream. When ImageQualityPolicy's plan asks for the
 * original, the source stream is handed over as is. Otherwise the source is copied to a cache
 * file, decoded at reduced size, re-encoded as JPEG into a second cache file, and returned as a
 * stream over that file. The returned PreparedUpload owns the stream and any temporary file, so
 * callers must call cleanup when done; the intermediate copy is deleted before prepare returns or
 * throws.
 */
package com.prilenix.phototransfer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Prepares upload streams, compressing images into cache files when the quality plan asks for it.
 */
final class UploadImagePreparer {
    private UploadImagePreparer() {
    }

    static PreparedUpload prepare(
            Context context, Source source, String preset, boolean highQualityCompress)
            throws IOException {
        ImageQualityPolicy.UploadPlan plan = ImageQualityPolicy.uploadPlan(preset, highQualityCompress);
        if (plan.original) {
            return PreparedUpload.passthrough(source.open());
        }

        File spooled = File.createTempFile("prilenix_src_", ".tmp", context.getCacheDir());
        try {
            // Copy the source into a cache file first so it can be decoded from a path.
            spoolToFile(source, spooled);
            // A null here means the copied bytes have no readable image size or could not be
            // decoded.
            Bitmap bitmap = decodePreviewFromPath(spooled.getAbsolutePath(), plan.maxDimension);
            if (bitmap == null) {
                throw new IOException("无法读取照片用于压缩");
            }

            File compressed = File.createTempFile("prilenix_upload_", ".jpg", context.getCacheDir());
            try {
                // The bitmap is recycled whether or not compression succeeds; when compress
                // reports failure, the partial JPEG is deleted before the IOException propagates.
                try (FileOutputStream output = new FileOutputStream(compressed)) {
                    if (!bitmap.compress(Bitmap.CompressFormat.JPEG, plan.jpegQuality, output)) {
                        compressed.delete();
                        throw new IOException("照片压缩失败");
                    }
                } finally {
                    bitmap.recycle();
                }

                return PreparedUpload.fromTempFile(compressed);
            } finally {
                spooled.delete();
            }
        } catch (Throwable error) {
            spooled.delete();
            throw error;
        }
    }

    /**
     * Reads only the dimensions first, without allocating pixels, then decodes with a power-of-two
     * sample size and scales the long edge down to targetDimension. Returns null when the size is
     * unreadable or the decode fails.
     */
    static Bitmap decodePreviewFromPath(String path, int targetDimension) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = calculateInSampleSize(bounds.outWidth, bounds.outHeight, targetDimension);
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        return scaleDownIfNeeded(bitmap, targetDimension);
    }

    private static void spoolToFile(Source source, File destination) throws IOException {
        try (InputStream input = source.open();
             FileOutputStream output = new FileOutputStream(destination)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        }
    }

    /**
     * Doubles the sample size while the sampled long edge exceeds twice the target. Example: a
     * 6000-pixel edge with target 1600 stops at 2, decoding about 3000 pixels, which
     * scaleDownIfNeeded then reduces to 1600.
     */
    private static int calculateInSampleSize(int width, int height, int targetDimension) {
        int inSampleSize = 1;
        int longEdge = Math.max(width, height);
        while (longEdge / inSampleSize > targetDimension * 2) {
            inSampleSize *= 2;
        }
        return Math.max(1, inSampleSize);
    }

    /**
     * createBitmap can return the same object, so the source is recycled only when a new bitmap
     * was made; 3000 to 1600 uses scale 0.533.
     */
    private static Bitmap scaleDownIfNeeded(Bitmap source, int maxSide) {
        int width = source.getWidth();
        int height = source.getHeight();
        int longEdge = Math.max(width, height);
        if (longEdge <= maxSide) {
            return source;
        }

        float scale = (float) maxSide / longEdge;
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        Bitmap scaled = Bitmap.createBitmap(source, 0, 0, width, height, matrix, true);
        if (scaled != source) {
            source.recycle();
        }
        return scaled;
    }

    interface Source {
        InputStream open() throws IOException;
    }

    /**
     * forceJpegExtension is true only when the stream reads the compressed temp file.
     */
    static final class PreparedUpload {
        final InputStream inputStream;
        final boolean forceJpegExtension;
        private final File tempFile;

        private PreparedUpload(
                InputStream inputStream, boolean forceJpegExtension, File tempFile) {
            this.inputStream = inputStream;
            this.forceJpegExtension = forceJpegExtension;
            this.tempFile = tempFile;
        }

        static PreparedUpload passthrough(InputStream inputStream) {
            return new PreparedUpload(inputStream, false, null);
        }

        static PreparedUpload fromTempFile(File tempFile) throws IOException {
            return new PreparedUpload(new FileInputStream(tempFile), true, tempFile);
        }

        /**
         * A failing close is ignored so that the temp file is still deleted.
         */
        void cleanup() {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException ignored) {
            }
            if (tempFile != null) {
                tempFile.delete();
            }
        }
    }
}
