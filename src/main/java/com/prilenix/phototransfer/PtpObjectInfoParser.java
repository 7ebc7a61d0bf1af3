/*
 * Turns the data phase of a GetObjectInfo reply into metadata. Fixed little-endian fields come
 * from the first 52 bytes, and four length-prefixed UTF-16LE strings follow. parseMetadata does
 * the strict decoding and throws IllegalArgumentException on any short or malformed input. parse
 * copies that result into the package's PtpObjectInfo.
 */
package com.prilenix.phototransfer;

import com.prilenix.phototransfer.camera.CameraObjectMetadata;

import java.nio.charset.StandardCharsets;
import java.util.Date;

/** 解析 PTP ObjectInfo 数据集，并生成导入流程使用的元数据对象。 */
public final class PtpObjectInfoParser {

    /**
     * Bytes of fixed fields before the first string; the string section starts at this offset.
     */
    private static final int OBJECT_INFO_MIN_LENGTH = 52;

    private PtpObjectInfoParser() {
    }

    /**
     * Copies each metadata field across unchanged, in constructor order.
     */
    static PtpObjectInfo parse(int objectHandle, byte[] dataPhase) {
        CameraObjectMetadata metadata = parseMetadata(objectHandle, dataPhase);
        return new PtpObjectInfo(
                metadata.handle(),
                metadata.storageId(),
                metadata.objectFormat(),
                metadata.objectSize(),
                metadata.parentObject(),
                metadata.fileName(),
                metadata.dateModifiedMillis());
    }

    /** 从 PTP ObjectInfo 数据阶段解析相机侧文件元数据。 */
    public static CameraObjectMetadata parseMetadata(int objectHandle, byte[] dataPhase) {
        // The exception is unchecked, so callers such as PtpCameraSession.getObjectInfo pass it on
        // without an IOException.
        if (dataPhase == null || dataPhase.length < OBJECT_INFO_MIN_LENGTH) {
            throw new IllegalArgumentException("PTP ObjectInfo 数据长度不足");
        }
        // Reads storage id at 0, a 16-bit format at 4, size at 8 and parent handle at 38. The size
        // is widened as unsigned, so values above 2 GiB stay positive.
        int storageId = PtpProtocol.readUInt32(dataPhase, 0);
        int objectFormat = PtpProtocol.readUInt16(dataPhase, 4);
        long objectSize = Integer.toUnsignedLong(PtpProtocol.readUInt32(dataPhase, 8));
        int parentObject = PtpProtocol.readUInt32(dataPhase, 38);

        // Strings must run back to back with nothing after the fourth, which is read only to move
        // past it.
        StrictStringReader strings = new StrictStringReader(dataPhase, OBJECT_INFO_MIN_LENGTH);
        String fileName = strings.read();
        String capture = strings.read();
        String modification = strings.read();
        strings.read();
        strings.requireEnd();

        // Modification time is preferred and capture time is the fallback. If neither parses, the
        // value stays 0 and the Date is the epoch.
        long dateModifiedMillis = PtpProtocol.parsePtpDateMillis(modification);
        if (dateModifiedMillis == 0L) {
            dateModifiedMillis = PtpProtocol.parsePtpDateMillis(capture);
        }
        // An object without a name gets one built from its handle, for example handle 0x2A becomes
        // PTP_0000002A.jpg.
        if (fileName.isEmpty()) {
            fileName = String.format("PTP_%08X.jpg", objectHandle);
        }
        return new CameraObjectMetadata(
                objectHandle,
                storageId,
                objectFormat,
                objectSize,
                parentObject,
                fileName,
                new Date(dateModifiedMillis));
    }

    private static final class StrictStringReader {
        private final byte[] dataPhase;
        private int offset;

        private StrictStringReader(byte[] dataPhase, int offset) {
            this.dataPhase = dataPhase;
            this.offset = offset;
        }

        /**
         * The count byte includes the terminating null character. A count of 3 therefore means 6
         * bytes, two characters plus two zero bytes, and the offset advances by 7 in total. A
         * count of 0 is an empty string that takes one byte.
         */
        private String read() {
            if (offset >= dataPhase.length) {
                throw malformed("missing string length");
            }
            int charCount = dataPhase[offset++] & 0xFF;
            if (charCount == 0) {
                return "";
            }
            int byteCount = charCount * 2;
            // The whole string, terminator included, must fit inside the array.
            if (offset > dataPhase.length - byteCount) {
                throw malformed("truncated string");
            }
            int payloadLength = byteCount - 2;
            int terminatorOffset = offset + payloadLength;
            if (dataPhase[terminatorOffset] != 0 || dataPhase[terminatorOffset + 1] != 0) {
                throw malformed("string terminator missing");
            }
            String value = new String(dataPhase, offset, payloadLength, StandardCharsets.UTF_16LE);
            offset += byteCount;
            return value;
        }

        /**
         * Called after the last string, so any leftover byte makes the data invalid.
         */
        private void requireEnd() {
            if (offset != dataPhase.length) {
                throw malformed("has trailing bytes");
            }
        }

        private IllegalArgumentException malformed(String reason) {
            return new IllegalArgumentException("PTP ObjectInfo " + reason);
        }
    }
}
