/*
 * Launches the preview activity with an intent built by intent(). A real JPEG must show its title
 * and a bitmap decoded at full width, and a single tap must finish the activity. A whitespace path
 * or a missing file must finish it straight after setup.
 */
package com.prilenix.phototransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewActivityTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void showsTitleAndDecodedImageAndATapCloses() throws Exception {
        // The 640×480 photo gives the width that the decoded bitmap must keep.
        File photo = TestJpegs.write(folder.newFile("DSC_0001.JPG"), 640, 480, System.currentTimeMillis());
        PreviewActivity activity = Robolectric.buildActivity(PreviewActivity.class, intent(photo.getPath()))
                .setup().get();

        assertEquals("DSC_0001.JPG", ((TextView) activity.findViewById(R.id.previewTitleText)).getText().toString());
        PinchImageView image = activity.findViewById(R.id.previewImage);
        // A width of 640 means the image was decoded without being scaled down.
        assertEquals(640, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertFalse(activity.isFinishing());
        long now = SystemClock.uptimeMillis();
        // Down and up land at the same point 50 ms apart, which forms a tap and not a drag.
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        // Moving the main-looper clock on by one second lets any delayed tap handling run before
        // finishing is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void blankOrMissingPathFinishes() {
        // A path of whitespace only must finish the activity straight after setup.
        assertTrue(Robolectric.buildActivity(PreviewActivity.class, intent("  ")).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(PreviewActivity.class, intent("/no/such/photo.jpg")).setup().get()
                .isFinishing());
    }

    /**
     * Every intent carries the same title, so the path is the only thing that changes between
     * cases.
     */
    private static Intent intent(String path) {
        return new Intent(RuntimeEnvironment.getApplication(), PreviewActivity.class)
                .putExtra(PreviewActivity.EXTRA_IMAGE_PATH, path)
                .putExtra(PreviewActivity.EXTRA_IMAGE_TITLE, "DSC_0001.JPG");
    }
}
