package com.prilenix.phototransfer.camera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Decodes Nikon's proprietary event container into standard camera events. */
public final class NikonEventParser {
    private static final int HEADER_LENGTH = 2;
    private static final int RECORD_LENGTH = 6;
    private static final int MAX_EVENT_COUNT = 4_096;

    private NikonEventParser() {}

    /**
     * Parses a Nikon event container.
     *
     * <p>The container holds a little-endian {@code uint16} count followed by records of a
     * {@code uint16} event code and a {@code uint32} parameter. Only ObjectAdded and
     * CaptureComplete records are extracted; other event codes are ignored.</p>
     *
     * @param data complete vendor event data-in payload
     * @return events in device-reported order
     * @throws IllegalArgumentException if the byte length cannot represent the declared records
     */
    public static List<CameraEvent> parse(byte[] data) {
        if (data == null) throw new IllegalArgumentException("Nikon event payload is null");
        if (data.length < HEADER_LENGTH) {
            throw new IllegalArgumentException("Nikon event payload is missing its count");
        }

        int count = readUint16(data, 0);
        // The cap limits the payload to 2 + 4096 * 6 = 24578 bytes.
        if (count > MAX_EVENT_COUNT) {
            throw new IllegalArgumentException("Nikon event count exceeds limit: " + count);
        }
        // For example, a count of 3 needs 2 + 18 = 20 bytes. The length must match exactly, so
        // trailing or missing bytes are rejected.
        int expectedLength = HEADER_LENGTH + (count * RECORD_LENGTH);
        if (data.length != expectedLength) {
            throw new IllegalArgumentException("Nikon event payload length does not match declared count");
        }

        List<CameraEvent> events = new ArrayList<>();
        int offset = HEADER_LENGTH;
        for (int index = 0; index < count; index++) {
            int eventCode = readUint16(data, offset);
            // The value is read as a signed int, so handles at or above 0x80000000 come out
            // negative.
            int primaryHandle = readUint32(data, offset + 2);
            if (eventCode == 0x4002) {
                events.add(CameraEvent.objectAdded(primaryHandle));
            } else if (eventCode == 0x400D) {
                events.add(CameraEvent.captureComplete());
            }
            offset += RECORD_LENGTH;
        }
        return Collections.unmodifiableList(events);
    }

    private static int readUint16(byte[] data, int offset) {
        // The value is little-endian. For example, bytes 01 02 give 0x0201.
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
    }

    private static int readUint32(byte[] data, int offset) {
        return (data[offset] & 0xFF)
                | ((data[offset + 1] & 0xFF) << 8)
                | ((data[offset + 2] & 0xFF) << 16)
                | ((data[offset + 3] & 0xFF) << 24);
    }
}
