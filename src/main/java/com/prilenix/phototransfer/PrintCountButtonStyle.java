/*
 * Chooses a count button's text colour: a count of 0 always gets ZERO_TEXT, even when selected,
 * and other counts depend on selection.
 */
package com.prilenix.phototransfer;

final class PrintCountButtonStyle {
    static final int ZERO_TEXT = 0xFFC62828;
    static final int NORMAL_TEXT = 0xFFEAF6FF;
    static final int SELECTED_TEXT = 0xFF07111F;

    private PrintCountButtonStyle() {
    }

    static int textColor(int count, boolean selected) {
        if (count == 0) {
            return ZERO_TEXT;
        }
        return selected ? SELECTED_TEXT : NORMAL_TEXT;
    }
}
