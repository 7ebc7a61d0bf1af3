/*
 * Carries a print count in a file name as a two-digit suffix before the extension; "IMG_1_03.jpg",
 * for example, means 3. It checks a name against a selected count and parses the count back out.
 */
package com.prilenix.phototransfer;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PrintCountTransferContract {
    private static final Pattern PRINT_SUFFIX =
            Pattern.compile("_(\\d{2})(?:\\.[^.]+)$", Pattern.CASE_INSENSITIVE);

    private PrintCountTransferContract() {
    }

    static boolean matches(String displayName, int selectedCount) {
        if (displayName == null || displayName.trim().isEmpty()) return false;
        int expectedPrintCount = PrintCountUploadPolicy.requestedPrintCount(selectedCount);
        Matcher matcher = PRINT_SUFFIX.matcher(displayName);
        // For a count of 0, a name matches when it has no suffix or a suffix outside 1 to 20, such
        // as "_00" or "_21".
        if (expectedPrintCount == 0) {
            return !matcher.find() || !isPrintCount(Integer.parseInt(matcher.group(1)));
        }
        // The selected count is clamped first, so a selection of 25 matches "x_20.jpg".
        return matcher.find()
                && matcher.group(1).equals(String.format(Locale.US, "%02d", expectedPrintCount));
    }

    static int parse(String displayName) {
        if (displayName == null) return 0;
        Matcher matcher = PRINT_SUFFIX.matcher(displayName);
        if (!matcher.find()) return 0;
        int count = Integer.parseInt(matcher.group(1));
        // Suffixes outside 1 to 20, such as "_00" or "_99", parse as 0, the same as having no
        // suffix.
        return isPrintCount(count) ? count : 0;
    }

    private static boolean isPrintCount(int count) {
        return count >= 1 && count <= 20;
    }
}
