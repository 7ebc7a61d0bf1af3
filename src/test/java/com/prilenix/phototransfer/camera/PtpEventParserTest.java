/*
 * Checks PtpEventParser on raw little-endian PTP containers. A well-formed event yields its code,
 * transaction id and parameters, while a container that is cut short or of another type is refused
 * with IllegalArgumentException.
 */
package com.prilenix.phototransfer.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class PtpEventParserTest {
    @Test
    public void parsesObjectAddedContainer() {
        // Length 16, type 4, code 0x4002, transaction 7, then one 32-bit parameter whose top bit
        // is set, so it must come back as the negative int 0x8000002A.
        byte[] payload = {16, 0, 0, 0, 4, 0, 0x02, 0x40, 7, 0, 0, 0, 0x2A, 0, 0, (byte) 0x80};
        PtpEvent event = PtpEventParser.parse(payload, payload.length);
        assertEquals(0x4002, event.code());
        assertEquals(7, event.transactionId());
        assertEquals(1, event.parameterCount());
        assertEquals(0x8000002A, event.parameter(0));
    }

    @Test
    public void rejectsShortOrWrongTypeContainers() {
        // The length field claims 16 bytes but only the 12 header bytes are given.
        byte[] truncated = {16, 0, 0, 0, 4, 0, 0x02, 0x40, 7, 0, 0, 0};
        assertThrows(IllegalArgumentException.class, () -> PtpEventParser.parse(truncated, truncated.length));
        // A complete container of type 3 rather than the event type 4 is still refused.
        byte[] response = {12, 0, 0, 0, 3, 0, 0x01, 0x20, 7, 0, 0, 0};
        assertThrows(IllegalArgumentException.class, () -> PtpEventParser.parse(response, response.length));
    }
}
