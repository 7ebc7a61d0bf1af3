/*
 * Clamps a selected print count into 0 to 20; for example, -3 becomes 0 and 25 becomes 20.
 */
package com.prilenix.phototransfer;

final class PrintCountUploadPolicy {
    private PrintCountUploadPolicy() {
    }

    static int requestedPrintCount(int selectedCount) {
        return Math.max(0, Math.min(20, selectedCount));
    }
}
