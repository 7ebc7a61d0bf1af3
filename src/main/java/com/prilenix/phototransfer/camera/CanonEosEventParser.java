/*
 * Turns a vendor event payload into objectAdded events for reported object handles. The payload is
 * a run of little-endian records, each starting with a 32-bit total length and a 32-bit event
 * code; every record is checked against the payload bounds, and only a fixed set of codes carries
 * a handle in the next four bytes. Handles are deduplicated in first-seen order and returned as an
 * unmodifiable list.
 */
package com.prilenix.phototransfer.camera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class CanonEosEventParser {
    private static final int RECORD_HEADER_LENGTH = 8;
    private static final int OBJECT_EVENT_MINIMUM_LENGTH = RECORD_HEADER_LENGTH + 4;
    /**
     * Caps the number of records processed, so a payload made of many minimal 8-byte records
     * cannot drive an unbounded loop.
     */
    private static final int MAX_RECORD_COUNT = 4096;

    private CanonEosEventParser() {
    }

    /**
     * An empty array yields an empty list, and any structural problem throws
     * IllegalArgumentException instead of returning partial results. Example: a 12-byte payload
     * with length 12, code 0xC181 and handle 0x10 adds handle 0x10, moves offset to 12, and ends
     * with one event.
     */
    public static List<CameraEvent> parse(byte[] payload) {
        if (payload == null) {
            throw new IllegalArgumentException("Canon EOS event payload is null");
        }
        Set<Integer> handles = new LinkedHashSet<>();
        int offset = 0;
        int records = 0;
        while (offset < payload.length) {
            int remaining = payload.length - offset;
            if (remaining < RECORD_HEADER_LENGTH) {
                throw new IllegalArgumentException("Canon EOS event payload has trailing bytes");
            }
            if (records >= MAX_RECORD_COUNT) {
                throw new IllegalArgumentException("Canon EOS event record count exceeds limit");
            }
            // The length is widened as unsigned, so values of 0x80000000 and above are rejected by
            // the range check rather than turning negative.
            long recordLengthUnsigned = readUint32(payload, offset) & 0xFFFF_FFFFL;
            if (recordLengthUnsigned == 0) {
                throw new IllegalArgumentException("Canon EOS event record has zero length");
            }
            if (recordLengthUnsigned < RECORD_HEADER_LENGTH) {
                throw new IllegalArgumentException("Canon EOS event record is shorter than its header");
            }
            if (recordLengthUnsigned > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("Canon EOS event record length overflows signed range");
            }
            int recordLength = (int) recordLengthUnsigned;
            if (recordLength > remaining) {
                throw new IllegalArgumentException("Canon EOS event record overruns payload");
            }
            int eventCode = readUint32(payload, offset + 4);
            // A zero code ends parsing and any later bytes are ignored, but its length field has
            // already passed the checks above.
            if (eventCode == 0) {
                break;
            }
            if (isObjectTransferEvent(eventCode)) {
                if (recordLength < OBJECT_EVENT_MINIMUM_LENGTH) {
                    throw new IllegalArgumentException("Canon EOS object event is missing its handle");
                }
                int handle = readUint32(payload, offset + RECORD_HEADER_LENGTH);
                // Handle 0 is skipped, and a repeated handle is kept only once.
                if (handle != 0) {
                    handles.add(handle);
                }
            }
            offset += recordLength;
            records++;
        }
        List<CameraEvent> events = new ArrayList<>(handles.size());
        for (Integer handle : handles) {
            events.add(CameraEvent.objectAdded(handle));
        }
        return Collections.unmodifiableList(events);
    }

    /**
     * Reads the bytes little-endian; the result is a signed int, so callers that need the unsigned
     * value must mask it.
     */
    private static int readUint32(byte[] payload, int offset) {
        return (payload[offset] & 0xFF)
                | ((payload[offset + 1] & 0xFF) << 8)
                | ((payload[offset + 2] & 0xFF) << 16)
                | ((payload[offset + 3] & 0xFF) << 24);
    }

    private static boolean isObjectTransferEvent(int eventCode) {
        return eventCode == 0xC181
                || eventCode == 0xC186
                || eventCode == 0xC1A7
                || eventCode == 0xC1A9
                || eventCode == 0xC1B6
                || eventCode == 0xC1B8;
    }
}
