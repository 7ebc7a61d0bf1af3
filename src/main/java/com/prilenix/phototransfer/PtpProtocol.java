/*
 * Holds PTP constants and byte-level helpers shared by the session, scanner and parser. A
 * container is a 12-byte little-endian header (length, type, code, transaction id) followed by a
 * payload; commandPacket builds one and parseContainer splits one apart. On short input the read
 * helpers return 0 or empty results instead of throwing. parseContainer is the exception: it
 * rejects fewer than 12 bytes.
 */
package com.prilenix.phototransfer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

final class PtpProtocol {

    /**
     * Container type codes, stored in header bytes 4 and 5.
     */
    static final int CONTAINER_COMMAND = 0x0001;
    static final int CONTAINER_DATA = 0x0002;
    static final int CONTAINER_RESPONSE = 0x0003;
    static final int CONTAINER_EVENT = 0x0004;

    /**
     * The two named response codes; the session reports any other code in hex.
     */
    static final int RESPONSE_OK = 0x2001;
    static final int RESPONSE_SESSION_ALREADY_OPEN = 0x201E;

    /**
     * Session-already-open is accepted as well, so open() succeeds when the device still holds a
     * session.
     */
    static boolean isAcceptedOpenSessionResponse(int code) {
        return code == RESPONSE_OK || code == RESPONSE_SESSION_ALREADY_OPEN;
    }

    /**
     * Operation codes sent in command containers and echoed in data containers.
     */
    static final int OPERATION_OPEN_SESSION = 0x1002;
    static final int OPERATION_CLOSE_SESSION = 0x1003;
    static final int OPERATION_GET_STORAGE_IDS = 0x1004;
    static final int OPERATION_GET_OBJECT_HANDLES = 0x1007;
    static final int OPERATION_GET_OBJECT_INFO = 0x1008;
    static final int OPERATION_GET_OBJECT = 0x1009;

    /**
     * Object format codes: FORMAT_ASSOCIATION marks folders, and the rest are image formats.
     */
    static final int FORMAT_ASSOCIATION = 0x3001;
    static final int FORMAT_EXIF_JPEG = 0x3801;
    static final int FORMAT_JFIF = 0x3808;
    static final int FORMAT_TIFF_EP = 0x3802;
    static final int FORMAT_TIFF = 0x380D;
    static final int FORMAT_PNG = 0x380B;
    static final int FORMAT_GIF = 0x3807;
    static final int FORMAT_BMP = 0x3804;

    private PtpProtocol() {
    }

    static boolean isImageFormat(int formatCode) {
        return formatCode == FORMAT_EXIF_JPEG
                || formatCode == FORMAT_JFIF
                || formatCode == FORMAT_PNG
                || formatCode == FORMAT_BMP
                || formatCode == FORMAT_GIF
                || formatCode == FORMAT_TIFF
                || formatCode == FORMAT_TIFF_EP;
    }

    /**
     * The length field counts header plus parameters, so GetObjectHandles with three parameters
     * gives 12 + 12 = 24 bytes.
     */
    static byte[] commandPacket(int operationCode, int transactionId, int... parameters) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        writeUInt32(output, 12 + parameters.length * 4);
        writeUInt16(output, CONTAINER_COMMAND);
        writeUInt16(output, operationCode);
        writeUInt32(output, transactionId);
        for (int parameter : parameters) {
            writeUInt32(output, parameter);
        }
        return output.toByteArray();
    }

    /**
     * Little-endian. An offset past the end returns 0 rather than throwing, so a short buffer
     * reads as zero.
     */
    static int readUInt16(byte[] data, int offset) {
        if (data == null || offset + 2 > data.length) {
            return 0;
        }
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
    }

    /**
     * The result is a signed int, so values of 0x80000000 and up come back negative; callers that
     * need a size wrap it in Integer.toUnsignedLong.
     */
    static int readUInt32(byte[] data, int offset) {
        if (data == null || offset + 4 > data.length) {
            return 0;
        }
        return (data[offset] & 0xFF)
                | ((data[offset + 1] & 0xFF) << 8)
                | ((data[offset + 2] & 0xFF) << 16)
                | ((data[offset + 3] & 0xFF) << 24);
    }

    /**
     * The count is clamped to what the bytes can hold, and a negative count gives no entries: 12
     * bytes claiming 5 entries yield 2.
     */
    static int[] parseUInt32Array(byte[] data) {
        if (data == null || data.length < 4) {
            return new int[0];
        }
        int count = readUInt32(data, 0);
        int maxByArrayLength = Math.max(0, (data.length - 4) / 4);
        int safeCount = Math.min(Math.max(0, count), maxByArrayLength);
        int[] result = new int[safeCount];
        for (int i = 0; i < safeCount; i++) {
            result[i] = readUInt32(data, 4 + i * 4);
        }
        return result;
    }

    /**
     * The payload runs from byte 12 to the declared length, clamped to the buffer. A declared
     * length under 12 gives an empty payload, while the length field keeps the raw value.
     */
    static Container parseContainer(byte[] data) {
        if (data == null || data.length < 12) {
            throw new IllegalArgumentException("PTP 容器长度不足");
        }
        int length = readUInt32(data, 0);
        int safeLength = Math.min(Math.max(length, 12), data.length);
        return new Container(
                length,
                readUInt16(data, 4),
                readUInt16(data, 6),
                readUInt32(data, 8),
                Arrays.copyOfRange(data, 12, safeLength));
    }

    /**
     * A lenient counterpart to the parser's strict reader: truncated text is decoded as far as it
     * goes and nextOffset is clamped to the array end. For count 3 at offset 10, four text bytes
     * starting at 11 are read and nextOffset is 17.
     */
    static StringValue readString(byte[] data, int offset) {
        if (data == null || offset >= data.length) {
            return new StringValue("", offset);
        }
        int charCount = data[offset] & 0xFF;
        if (charCount == 0) {
            return new StringValue("", offset + 1);
        }
        int payloadLength = Math.max(0, (charCount - 1) * 2);
        int textOffset = offset + 1;
        int availablePayloadLength = Math.max(0, Math.min(payloadLength, data.length - textOffset));
        String value = new String(data, textOffset, availablePayloadLength, StandardCharsets.UTF_16LE);
        int next = Math.min(data.length, textOffset + charCount * 2);
        return new StringValue(value, next);
    }

    /** PTP 时间常见格式：20260522T103030 */
    static long parsePtpDateMillis(String value) {
        // Shorter strings, including an empty one, return 0, which callers treat as no date.
        if (value == null || value.length() < 15) {
            return 0L;
        }
        try {
            // A new formatter per call means no SimpleDateFormat state is shared between threads.
            // Only the first 15 characters are parsed, so any suffix after the seconds is ignored,
            // and the time is read in the JVM's default time zone.
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
            return format.parse(value.substring(0, 15)).getTime();
        } catch (ParseException e) {
            return 0L;
        }
    }

    /**
     * Masks to 16 bits so codes print as four hex digits, for example 0x2001.
     */
    static String hexCode(int code) {
        return String.format(Locale.US, "0x%04X", code & 0xFFFF);
    }

    /**
     * Writes the low byte first, matching the little-endian readers.
     */
    private static void writeUInt16(ByteArrayOutputStream output, int value) {
        output.write(value & 0xFF);
        output.write((value >>> 8) & 0xFF);
    }

    private static void writeUInt32(ByteArrayOutputStream output, int value) {
        output.write(value & 0xFF);
        output.write((value >>> 8) & 0xFF);
        output.write((value >>> 16) & 0xFF);
        output.write((value >>> 24) & 0xFF);
    }

    /**
     * A parsed container: length is the header's raw value, and payload is the clamped copy of the
     * bytes after the header.
     */
    static final class Container {
        final int length;
        final int type;
        final int code;
        final int transactionId;
        final byte[] payload;

        Container(int length, int type, int code, int transactionId, byte[] payload) {
            this.length = length;
            this.type = type;
            this.code = code;
            this.transactionId = transactionId;
            this.payload = payload;
        }
    }

    /**
     * A decoded string plus the offset just after it, used to read strings one after another.
     */
    static final class StringValue {
        final String text;
        final int nextOffset;

        StringValue(String text, int nextOffset) {
            this.text = text;
            this.nextOffset = nextOffset;
        }
    }
}
