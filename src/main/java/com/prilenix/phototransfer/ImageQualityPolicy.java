/*
 * Maps a quality preset string to a maximum preview size, and to an upload plan that either sends
 * the original unchanged or recompresses it with a size cap and a JPEG quality.
 */
package com.prilenix.phototransfer;

final class ImageQualityPolicy {
    private ImageQualityPolicy() {
    }

    /**
     * Null or unknown presets, including "original", fall back to 1600.
     */
    static int previewMaxDimension(String preset) {
        if ("high".equals(preset)) {
            return 2400;
        }
        if ("low".equals(preset)) {
            return 960;
        }
        return 1600;
    }

    /**
     * Any preset other than "original" or "high", including "low" and null, gets the 2560 plan.
     * The flag raises the quality, for example from 80 to 92 for "high".
     */
    static UploadPlan uploadPlan(String preset, boolean highQualityCompress) {
        if ("original".equals(preset)) {
            return UploadPlan.original();
        }
        if ("high".equals(preset)) {
            return UploadPlan.compressed(4096, highQualityCompress ? 92 : 80);
        }
        return UploadPlan.compressed(2560, highQualityCompress ? 85 : 72);
    }

    static final class UploadPlan {
        final boolean original;
        final int maxDimension;
        final int jpegQuality;

        private UploadPlan(boolean original, int maxDimension, int jpegQuality) {
            this.original = original;
            this.maxDimension = maxDimension;
            this.jpegQuality = jpegQuality;
        }

        static UploadPlan original() {
            // Size and quality are both 0 here and carry no meaning while original is true.
            return new UploadPlan(true, 0, 0);
        }

        static UploadPlan compressed(int maxDimension, int jpegQuality) {
            return new UploadPlan(false, maxDimension, jpegQuality);
        }
    }
}
