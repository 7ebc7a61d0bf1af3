/*
 * Returns a new list of the photos sorted by ascending capture time and leaves the input
 * unchanged; the sort is stable, so equal times keep discovery order.
 */
package com.prilenix.phototransfer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.ToLongFunction;

final class CameraBurstImportPolicy {
    private CameraBurstImportPolicy() {
    }

    static <T> List<T> oldestFirst(List<T> discoveredPhotos, ToLongFunction<T> captureTimeMs) {
        List<T> sorted = new ArrayList<>(discoveredPhotos);
        sorted.sort(Comparator.comparingLong(captureTimeMs));
        return sorted;
    }
}
