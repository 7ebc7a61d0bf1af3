/*
 * Feeds the MTP and PTP handle scanners the same fake card through their Reader callbacks and
 * applies one set of checks to both results. list() answers parent 0 as a flat query filtered by
 * format and any other parent as a folder listing, counting each non-root listing. format() marks
 * every handle that has children as a folder. assertWalked checks that flat and walked handles are
 * merged, that the deep chain stops at a limit, and that the 10↔11 loop is listed once per folder.
 */
package com.prilenix.phototransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Both scanners over one card: root [1, 10, 20], folder 10 [2, 11], folder 11 [3, 10] (a loop). */
public class HandleScannersTest {
    /**
     * Maps a parent to its child handles; -1 is the key used for the root listing.
     */
    private final Map<Integer, int[]> children = new HashMap<>();
    /**
     * Counts how many times each non-root folder is listed, so a folder listed twice shows up.
     */
    private final Map<Integer, Integer> listings = new HashMap<>();

    public HandleScannersTest() {
        children.put(10, new int[] {2, 11});
        children.put(11, new int[] {3, 10});
        // Folders 20..31 nest twelve deep under the root; only the first levels are walked.
        children.put(-1, new int[] {1, 10, 20});
        // Builds the chain 20→21→…→32; 31 is the last key, so 32 has no children and format()
        // reports it as a file.
        for (int depth = 0; depth < 12; depth++) children.put(20 + depth, new int[] {21 + depth});
    }

    @Test
    public void mtpScannerTakesTheUnionAndWalksEachFolderOnceToItsDepthLimit() {
        // The storage ID is only passed through; the fake Reader ignores it.
        Set<Integer> handles = MtpHandleScanner.collectCandidateHandles(new MtpHandleScanner.Reader() {
            @Override
            public int[] getObjectHandles(int storageId, int format, int parent) {
                return list(format, parent);
            }

            @Override
            public int getObjectFormat(int handle) {
                return format(handle);
            }
        }, 0x00010001);
        assertWalked(handles);
    }

    @Test
    public void ptpScannerTakesTheUnionAndWalksEachFolderOnceToItsDepthLimit() throws Exception {
        Set<Integer> handles = PtpHandleScanner.collectCandidateHandles(new PtpHandleScanner.Reader() {
            @Override
            public int[] getObjectHandles(int storageId, int format, int parent) {
                return list(format, parent);
            }

            @Override
            public int getObjectFormat(int handle) {
                return format(handle);
            }
        }, 0x00010001);
        assertWalked(handles);
    }

    private void assertWalked(Set<Integer> handles) {
        // Handles 10 and 11 appear in the flat listing as well as the walk, while 20 and 28 can
        // only come from the walk; 28 must be reached and 29 must not, which fixes where the depth
        // limit falls.
        assertTrue(handles.containsAll(List.of(1, 2, 3, 10, 11, 20, 28)));
        assertFalse(handles.contains(29));
        // A count of exactly 1 for folders 10 and 11 shows the loop between them did not cause
        // repeat listings.
        assertEquals(Integer.valueOf(1), listings.get(10));
        assertEquals(Integer.valueOf(1), listings.get(11));
    }

    /** Parent 0 lists every object on the card; only JPEG 1, 2 and 3 match the JPEG format. */
    private int[] list(int format, int parent) {
        // Chain folders 20 and up are absent from both flat answers, so the scanner can only find
        // them by walking from the root.
        if (parent == 0) {
            return format == 0 ? new int[] {1, 2, 3, 10, 11} : format == 0x3801 ? new int[] {1, 2, 3} : new int[0];
        }
        // A folder listing asked with a non-zero format gets nothing, so the walk must list
        // folders with format 0.
        if (format != 0) return new int[0];
        // Root listings with parent -1 are not counted, so listings holds folders only.
        if (parent != -1) listings.merge(parent, 1, Integer::sum);
        return children.getOrDefault(parent, new int[0]);
    }

    private int format(int handle) {
        // Any handle with children gets the folder format 0x3001; handles 1 to 3 and 32 get
        // 0x3801.
        return children.containsKey(handle) ? 0x3001 : 0x3801;
    }
}
