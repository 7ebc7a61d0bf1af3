/*
 * Opens the main activity with no camera or computer and checks its default texts. It then works
 * the print-count buttons: a tapped count is saved to preferences and restyled, and counts in the
 * hidden rows appear only after the more-counts button is tapped. The two package helpers read a
 * view's text and flatten the count rows into one list whose index equals the count.
 */
package com.prilenix.phototransfer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Test
    public void opensWithNoCameraTwentyOneCountsAndSavesATappedCount() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Runs the main-looper work the activity has posted before any text is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("未连接", text(activity, R.id.cameraShortText));
        assertEquals("等待连接相机", text(activity, R.id.cameraDetailText));
        assertEquals("未连接电脑", text(activity, R.id.computerStatusText));
        assertEquals("2121", text(activity, R.id.ftpPortEdit));

        List<Button> counts = countButtons(activity);
        // 21 buttons cover counts 0 to 20; index 3 saves 3 and index 12 is later named as "已选 12",
        // so list index equals count.
        assertEquals(21, counts.size());
        counts.get(3).performClick();
        assertEquals(3, TransferPreferences.selectedPrintCount(activity));
        // Only the tapped button takes the selected colour; count 0 keeps its own zero colour.
        assertEquals(PrintCountButtonStyle.SELECTED_TEXT, counts.get(3).getCurrentTextColor());
        assertEquals(PrintCountButtonStyle.ZERO_TEXT, counts.get(0).getCurrentTextColor());

        Button more = activity.findViewById(R.id.moreCountsButton);
        assertEquals("更多份数 10-20", more.getText().toString());
        // The check reads the visibility of the button's parent row, since that row is hidden
        // until the more-counts button is tapped.
        assertEquals(View.GONE, ((View) counts.get(12).getParent()).getVisibility());
        more.performClick();
        assertEquals(View.VISIBLE, ((View) counts.get(12).getParent()).getVisibility());
        counts.get(12).performClick();
        // Once a count from the hidden rows is chosen and the rows are toggled again, the label
        // changes from the range text to one naming count 12.
        more.performClick();
        assertEquals("更多份数（已选 12）", more.getText().toString());
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Walks the rows and their children in layout order, so each list position matches the
     * on-screen order; every row child must be a Button, or the cast fails.
     */
    static List<Button> countButtons(MainActivity activity) {
        List<Button> buttons = new ArrayList<>();
        LinearLayout rows = activity.findViewById(R.id.printCountRows);
        for (int row = 0; row < rows.getChildCount(); row++) {
            LinearLayout line = (LinearLayout) rows.getChildAt(row);
            for (int i = 0; i < line.getChildCount(); i++) buttons.add((Button) line.getChildAt(i));
        }
        return buttons;
    }
}
