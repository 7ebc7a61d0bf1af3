/*
 * Lays out the print counts 0 to 20 in rows of five, with 20 alone in the last row. It also builds
 * the label of the toggle for the 10 to 20 range, which shows the current choice while that range
 * is collapsed.
 */
package com.prilenix.phototransfer;

final class PrintCountLayoutPolicy {
    private static final int[][] ROWS = {
            {0, 1, 2, 3, 4},
            {5, 6, 7, 8, 9},
            {10, 11, 12, 13, 14},
            {15, 16, 17, 18, 19},
            {20}
    };

    private PrintCountLayoutPolicy() {
    }

    static int[] countsForRow(int row) {
        if (row < 0 || row >= ROWS.length) {
            // A row outside 0 to 4 yields an empty array instead of throwing.
            return new int[0];
        }
        // Cloning keeps callers from changing the shared table.
        return ROWS[row].clone();
    }

    static String moreButtonLabel(int selectedCount, boolean expanded) {
        if (expanded) {
            return "收起更多份数";
        }
        // For example, a selected count of 12 puts 12 into the collapsed label, so the hidden
        // choice is still shown.
        if (isMoreCount(selectedCount)) {
            return "更多份数（已选 " + selectedCount + "）";
        }
        return "更多份数 10-20";
    }

    static boolean isMoreCount(int count) {
        return count >= 10 && count <= 20;
    }
}
