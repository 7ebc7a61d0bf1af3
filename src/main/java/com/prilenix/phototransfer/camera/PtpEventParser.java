package com.prilenix.phototransfer.camera;

/** Parses the event container a camera sends on its USB interrupt endpoint. */
public final class PtpEventParser {
    private static final int HEADER_LENGTH = 12;
    private static final int EVENT_CONTAINER_TYPE = 4;
    private static final int MAX_PARAMETERS = 3;

    private PtpEventParser() {
    }

    /**
     * The container is a little-endian uint32 length, uint16 type 4, uint16 event code, uint32
     * transaction id and up to three uint32 parameters. Bytes received past the declared length
     * are ignored.
     *
     * @throws IllegalArgumentException when the bytes are not such a container
     */
    public static PtpEvent parse(byte[] payload, int length) {
        if (payload == null || length < HEADER_LENGTH || length > payload.length) {
            throw new IllegalArgumentException("PTP event container is truncated");
        }
        long declared = uint32(payload, 0);
        if (declared < HEADER_LENGTH || declared > length) {
            throw new IllegalArgumentException("PTP event container length " + declared + " is invalid");
        }
        int type = uint16(payload, 4);
        if (type != EVENT_CONTAINER_TYPE) {
            throw new IllegalArgumentException("Expected PTP event container, got type " + type);
        }
        long parameterBytes = declared - HEADER_LENGTH;
        if (parameterBytes % 4 != 0 || parameterBytes > MAX_PARAMETERS * 4L) {
            throw new IllegalArgumentException("PTP event parameters are malformed");
        }
        int[] parameters = new int[(int) parameterBytes / 4];
        for (int index = 0; index < parameters.length; index++) {
            parameters[index] = (int) uint32(payload, HEADER_LENGTH + index * 4);
        }
        return new PtpEvent(uint16(payload, 6), (int) uint32(payload, 8), parameters);
    }

    private static int uint16(byte[] bytes, int offset) {
        return (bytes[offset] & 0xff) | ((bytes[offset + 1] & 0xff) << 8);
    }

    private static long uint32(byte[] bytes, int offset) {
        return (bytes[offset] & 0xffL)
                | ((bytes[offset + 1] & 0xffL) << 8)
                | ((bytes[offset + 2] & 0xffL) << 16)
                | ((bytes[offset + 3] & 0xffL) << 24);
    }
}
