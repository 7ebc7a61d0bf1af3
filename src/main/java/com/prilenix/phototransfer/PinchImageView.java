/*
 * ImageView that draws its drawable through a matrix the user can pan with one finger and
 * pinch-zoom with two. A layout change or a double tap refits the image to the padded view through
 * PreviewFitCalculator, which also sets the zoom limits to between 1x and 4x the fitted scale.
 * Each touch event goes to both gesture detectors first. A small NONE/DRAG state machine then pans
 * from a saved matrix. Every change passes through applyMatrix, which clamps the scale before
 * display, and a confirmed single tap is forwarded as a click.
 */
package com.prilenix.phototransfer;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class PinchImageView extends ImageView {

    /**
     * matrix is the live transform; savedMatrix is its copy at touch-down, so each move applies
     * the total offset from that point instead of adding up per-event deltas.
     */
    private final Matrix matrix = new Matrix();
    private final Matrix savedMatrix = new Matrix();

    private static final int NONE = 0;
    private static final int DRAG = 1;

    private int mode = NONE;

    private final PointF startPoint = new PointF();

    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    /**
     * Once fitCenterImage has run, these hold absolute drawable scales (fit scale and four times
     * it), not multiples of it; until then they default to 1 and 4.
     */
    private float minScale = 1f;
    private float maxScale = 4f;
    private final float[] matrixValues = new float[9];

    public PinchImageView(Context context) {
        this(context, null);
    }

    public PinchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // setImageMatrix only affects drawing when the scale type is MATRIX.
        setScaleType(ScaleType.MATRIX);

        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                resetMatrix();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // onTouchEvent consumes every touch, so a tap reaches click listeners only here.
                return performClick();
            }
        });
    }

    @Override
    public void setImageMatrix(Matrix matrix) {
        super.setImageMatrix(matrix);
    }

    public void resetMatrix() {
        // With no drawable or no size yet, no fit can be computed, so the identity matrix and the
        // default limits are used.
        if (getDrawable() == null || getWidth() <= 0 || getHeight() <= 0) {
            matrix.reset();
            minScale = 1f;
            maxScale = 4f;
            setImageMatrix(matrix);
            return;
        }

        fitCenterImage();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Refitting only when the bounds changed keeps an ordinary relayout from discarding the
        // user's zoom and pan.
        if (changed && getDrawable() != null) {
            resetMatrix();
        }
    }

    private void fitCenterImage() {
        if (getDrawable() == null) {
            return;
        }

        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();

        // These early returns leave both the matrix and the zoom limits unchanged.
        if (viewWidth <= 0 || viewHeight <= 0) {
            return;
        }

        int drawableWidth = getDrawable().getIntrinsicWidth();
        int drawableHeight = getDrawable().getIntrinsicHeight();

        if (drawableWidth <= 0 || drawableHeight <= 0) {
            return;
        }

        PreviewFitCalculator.Result fit = PreviewFitCalculator.calculate(
                viewWidth,
                viewHeight,
                drawableWidth,
                drawableHeight
        );

        minScale = fit.scale;
        // For a view of 1000x800 with no padding and a 4000x2000 image: scale = min(0.25, 0.4) =
        // 0.25, translateX = 0, translateY = (800 - 500) / 2 = 150, and zoom runs from 0.25 to
        // 1.0.
        maxScale = fit.scale * 4f;

        matrix.reset();
        matrix.postScale(fit.scale, fit.scale);
        matrix.postTranslate(getPaddingLeft() + fit.translateX,
                getPaddingTop() + fit.translateY);

        applyMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Both detectors see every event before the state machine, so pinch scaling and tap
        // detection run alongside dragging.
        gestureDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                savedMatrix.set(matrix);
                startPoint.set(event.getX(), event.getY());
                mode = DRAG;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger stops the drag, and the scale listener alone changes the matrix
                // from then on; mode stays NONE until the next ACTION_DOWN, so panning resumes
                // only with a fresh touch.
                savedMatrix.set(matrix);
                mode = NONE;
                break;

            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG && event.getPointerCount() == 1) {
                    matrix.set(savedMatrix);
                    matrix.postTranslate(
                            event.getX() - startPoint.x,
                            event.getY() - startPoint.y
                    );
                    applyMatrix();
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                mode = NONE;
                break;
        }

        // Returning true claims the whole gesture, so the view keeps receiving its move and up
        // events.
        return true;
    }

    private void applyMatrix() {
        clampScale();
        setImageMatrix(matrix);
    }

    private void clampScale() {
        matrix.getValues(matrixValues);
        // Only the X scale is read; every scale applied here is uniform, so Y always equals it.
        float scale = matrixValues[Matrix.MSCALE_X];

        // The matrix is rescaled about the view centre back to the limit; for example, scale 0.2
        // with a minimum of 0.25 gives a factor of 1.25.
        if (scale < minScale) {
            float factor = minScale / scale;
            matrix.postScale(factor, factor, getWidth() / 2f, getHeight() / 2f);
        } else if (scale > maxScale) {
            float factor = maxScale / scale;
            matrix.postScale(factor, factor, getWidth() / 2f, getHeight() / 2f);
        }
    }

    private final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Scaling about the focus point keeps the content under the fingers in place; each
            // callback scales the live matrix further.
            matrix.postScale(
                    detector.getScaleFactor(),
                    detector.getScaleFactor(),
                    detector.getFocusX(),
                    detector.getFocusY()
            );
            applyMatrix();
            return true;
        }
    }
}
