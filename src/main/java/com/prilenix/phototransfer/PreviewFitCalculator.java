/*
 * Works out the uniform scale and centring offsets that fit an image wholly inside a view while
 * keeping its aspect ratio, leaving bars on the shorter sides.
 */
package com.prilenix.phototransfer;

final class PreviewFitCalculator {
    private PreviewFitCalculator() {
    }

    static Result calculate(int viewWidth, int viewHeight,
                            int imageWidth, int imageHeight) {
        // Zero or negative sizes are rejected, since they would divide by zero or give a negative
        // scale.
        if (viewWidth <= 0 || viewHeight <= 0 || imageWidth <= 0 || imageHeight <= 0) {
            throw new IllegalArgumentException("Preview dimensions must be positive");
        }

        // The smaller ratio makes both sides fit: for a 1080x1920 view and a 4000x3000 image,
        // scale = 0.27, the scaled size is 1080x810, translateX = 0 and translateY = (1920 - 810)
        // / 2 = 555.
        float scale = Math.min(
                viewWidth / (float) imageWidth,
                viewHeight / (float) imageHeight
        );
        float translateX = (viewWidth - imageWidth * scale) / 2f;
        float translateY = (viewHeight - imageHeight * scale) / 2f;
        return new Result(scale, translateX, translateY);
    }

    static final class Result {
        final float scale;
        final float translateX;
        final float translateY;

        Result(float scale, float translateX, float translateY) {
            this.scale = scale;
            this.translateX = translateX;
            this.translateY = translateY;
        }
    }
}
