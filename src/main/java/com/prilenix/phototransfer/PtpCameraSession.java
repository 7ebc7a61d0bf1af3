/*
 * Runs a PTP conversation with a USB still-image camera over the bulk endpoints of one claimed
 * interface. open() finds the interface, claims it and sends OpenSession. After that, each
 * operation takes a fresh transaction id from the shared counter and writes a command container.
 * It then reads an optional data container and a response container, which must echo that id with
 * an OK code. executeDataOperation buffers short data phases in memory, while importObject streams
 * the object's data phase straight into a file. Calls run one at a time on the single connection,
 * and close() ends the session before releasing the interface and connection.
 */
package com.prilenix.phototransfer;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

final class PtpCameraSession implements Closeable {

    /**
     * Size of each bulk IN read buffer; a container longer than this arrives over several reads.
     */
    private static final int USB_BUFFER_SIZE = 16 * 1024;
    /**
     * Timeout for command writes and for reads of short containers and responses.
     */
    private static final int COMMAND_TIMEOUT_MS = 5000;
    /**
     * Longer timeout used while a whole object is streamed, and for the response that follows it.
     */
    private static final int OBJECT_TIMEOUT_MS = 20000;
    /**
     * Session id sent as the single OpenSession parameter.
     */
    private static final int SESSION_ID = 1;

    private final UsbDeviceConnection connection;
    private final UsbInterface usbInterface;
    private final UsbEndpoint bulkIn;
    private final UsbEndpoint bulkOut;
    /**
     * Last transaction id used. nextTransactionId pre-increments it, so the first operation after
     * OpenSession (which uses 0) gets 1.
     */
    private int transactionId = 0;
    /**
     * Set only after OpenSession succeeds; it tells close() whether CloseSession must be sent.
     */
    private boolean sessionOpen = false;

    private PtpCameraSession(
            UsbDeviceConnection connection,
            UsbInterface usbInterface,
            UsbEndpoint bulkIn,
            UsbEndpoint bulkOut) {
        this.connection = connection;
        this.usbInterface = usbInterface;
        this.bulkIn = bulkIn;
        this.bulkOut = bulkOut;
    }

    /**
     * Each failure path closes the connection it opened before throwing, so a caller that gets an
     * IOException has nothing to release. Passing true to claimInterface lets Android detach a
     * kernel driver that holds the interface.
     */
    static PtpCameraSession open(UsbManager usbManager, UsbDevice device) throws IOException {
        UsbDeviceConnection connection = usbManager.openDevice(device);
        if (connection == null) {
            throw new IOException("无法打开 USB 设备用于 PTP");
        }
        InterfaceEndpoints endpoints = findPtpInterface(device);
        if (endpoints == null) {
            connection.close();
            throw new IOException("未找到 PTP Still Image 接口");
        }
        if (!connection.claimInterface(endpoints.usbInterface, true)) {
            connection.close();
            throw new IOException("无法声明 PTP USB 接口");
        }
        PtpCameraSession session = new PtpCameraSession(
                connection,
                endpoints.usbInterface,
                endpoints.bulkIn,
                endpoints.bulkOut);
        // If OpenSession fails, close() still releases the claimed interface and the connection.
        // sessionOpen is still false at that point, so no CloseSession is sent.
        try {
            session.openSession();
        } catch (IOException e) {
            session.close();
            throw e;
        }
        return session;
    }

    /**
     * Endpoint addresses are printed in hex with the direction bit included, so an IN endpoint
     * numbered 1 shows as 0x81.
     */
    String describeConnection() {
        return String.format(
                Locale.US,
                "interface=%d class=%d subclass=%d protocol=%d bulkIn=0x%02X bulkOut=0x%02X",
                usbInterface.getId(),
                usbInterface.getInterfaceClass(),
                usbInterface.getInterfaceSubclass(),
                usbInterface.getInterfaceProtocol(),
                bulkIn.getAddress(),
                bulkOut.getAddress());
    }

    /**
     * The data phase is a uint32 count followed by that many uint32 ids; a reply with no data
     * phase yields an empty array.
     */
    int[] getStorageIds() throws IOException {
        return PtpProtocol.parseUInt32Array(executeDataOperation(
                PtpProtocol.OPERATION_GET_STORAGE_IDS));
    }

    /**
     * The arguments are forwarded in order as the three GetObjectHandles parameters;
     * PtpHandleScanner passes 0 or 0xFFFFFFFF as the parent value.
     */
    int[] getObjectHandles(int storageId, int objectFormatCode, int associationHandle) throws IOException {
        return PtpProtocol.parseUInt32Array(executeDataOperation(
                PtpProtocol.OPERATION_GET_OBJECT_HANDLES,
                storageId,
                objectFormatCode,
                associationHandle));
    }

    /**
     * Short or malformed ObjectInfo data makes the parser throw IllegalArgumentException, which is
     * unchecked and is not wrapped in IOException here.
     */
    PtpObjectInfo getObjectInfo(int objectHandle) throws IOException {
        return PtpObjectInfoParser.parse(objectHandle, executeDataOperation(
                PtpProtocol.OPERATION_GET_OBJECT_INFO,
                objectHandle));
    }

    /**
     * The object bytes are never held in memory as a whole: the data container is streamed into
     * targetFile, and only then is the trailing response checked. The file has therefore already
     * been written when a non-OK response makes this throw.
     */
    void importObject(int objectHandle, File targetFile) throws IOException {
        int operationTransactionId = nextTransactionId();
        sendCommand(PtpProtocol.OPERATION_GET_OBJECT, operationTransactionId, objectHandle);
        readDataContainerToFile(PtpProtocol.OPERATION_GET_OBJECT, operationTransactionId, targetFile);
        PtpProtocol.Container response = readContainer(OBJECT_TIMEOUT_MS);
        requireOkResponse(response, PtpProtocol.OPERATION_GET_OBJECT, operationTransactionId);
    }

    @Override
    public void close() {
        // CloseSession is tried only for an open session, and any failure is swallowed so the
        // release steps below always run.
        if (sessionOpen) {
            try {
                int operationTransactionId = nextTransactionId();
                sendCommand(PtpProtocol.OPERATION_CLOSE_SESSION, operationTransactionId);
                PtpProtocol.Container response = readContainer(COMMAND_TIMEOUT_MS);
                requireOkResponse(response, PtpProtocol.OPERATION_CLOSE_SESSION, operationTransactionId);
            } catch (Exception ignored) {
                // 设备可能已经断开或拒绝关闭会话；释放接口即可。
            }
            // Cleared even when CloseSession failed, so a repeated close() does not send it again.
            sessionOpen = false;
        }
        try {
            connection.releaseInterface(usbInterface);
        } catch (Exception ignored) {
            // 尽力释放接口。
        }
        try {
            connection.close();
        } catch (Exception ignored) {
            // 尽力关闭连接。
        }
    }

    /**
     * OpenSession is sent with transaction id 0 and leaves the counter untouched. An accepted
     * reply has RESPONSE type, id 0, and code OK or session-already-open. For anything else,
     * requireOkResponse is called only to throw with the specific mismatch, because every rejected
     * case fails one of its three checks.
     */
    private void openSession() throws IOException {
        sendCommand(PtpProtocol.OPERATION_OPEN_SESSION, 0, SESSION_ID);
        PtpProtocol.Container response = readContainer(COMMAND_TIMEOUT_MS);
        if (response.type != PtpProtocol.CONTAINER_RESPONSE
                || response.transactionId != 0
                || !PtpProtocol.isAcceptedOpenSessionResponse(response.code)) {
            requireOkResponse(response, PtpProtocol.OPERATION_OPEN_SESSION, 0);
        }
        sessionOpen = true;
    }

    /**
     * Returns the data-phase payload, or an empty array when the device replies straight away with
     * an OK response and no data. A data container must carry the same operation code. The
     * response read after it must then match the transaction id and be OK.
     */
    private byte[] executeDataOperation(int operationCode, int... params) throws IOException {
        int operationTransactionId = nextTransactionId();
        sendCommand(operationCode, operationTransactionId, params);
        PtpProtocol.Container response = readContainer(COMMAND_TIMEOUT_MS);
        if (response.type == PtpProtocol.CONTAINER_RESPONSE) {
            requireOkResponse(response, operationCode, operationTransactionId);
            return new byte[0];
        }
        if (response.type != PtpProtocol.CONTAINER_DATA || response.code != operationCode) {
            throw new IOException(String.format(
                    Locale.US,
                    "PTP响应类型异常：type=%d code=%s",
                    response.type,
                    PtpProtocol.hexCode(response.code)));
        }
        PtpProtocol.Container okResponse = readContainer(COMMAND_TIMEOUT_MS);
        requireOkResponse(okResponse, operationCode, operationTransactionId);
        return response.payload;
    }

    /**
     * bulkTransfer may send fewer bytes than asked, so the loop continues from the new offset
     * until the whole packet is out. A zero or negative result, which Android uses for failure,
     * aborts the send.
     */
    private void sendCommand(int operationCode, int operationTransactionId, int... params) throws IOException {
        byte[] packet = PtpProtocol.commandPacket(operationCode, operationTransactionId, params);
        int offset = 0;
        while (offset < packet.length) {
            int sent = connection.bulkTransfer(
                    bulkOut,
                    packet,
                    offset,
                    packet.length - offset,
                    COMMAND_TIMEOUT_MS);
            if (sent <= 0) {
                throw new IOException("PTP命令发送失败");
            }
            offset += sent;
        }
    }

    /**
     * parseContainer throws IllegalArgumentException for fewer than 12 bytes, but
     * readContainerBytes never returns fewer.
     */
    private PtpProtocol.Container readContainer(int timeoutMs) throws IOException {
        byte[] container = readContainerBytes(timeoutMs);
        return PtpProtocol.parseContainer(container);
    }

    /**
     * Accumulates bulk reads until the 12-byte header is in hand and takes the declared length
     * from its first uint32. It then keeps reading until that many bytes are buffered. Bytes
     * beyond the declared length are dropped: with a declared length of 20 and one 64-byte read,
     * 20 bytes are returned.
     */
    private byte[] readContainerBytes(int timeoutMs) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[USB_BUFFER_SIZE];
        int expectedLength = -1;
        while (expectedLength < 0 || output.size() < expectedLength) {
            int read = connection.bulkTransfer(bulkIn, buffer, buffer.length, timeoutMs);
            if (read <= 0) {
                throw new IOException("PTP响应读取超时");
            }
            output.write(buffer, 0, read);
            // The length is read once, as soon as 12 bytes exist. A value below 12 is rejected,
            // including any value above 0x7FFFFFFF, which reads as negative.
            if (expectedLength < 0 && output.size() >= 12) {
                byte[] current = output.toByteArray();
                expectedLength = PtpProtocol.readUInt32(current, 0);
                if (expectedLength < 12) {
                    throw new IOException("PTP响应长度异常");
                }
            }
        }
        byte[] result = output.toByteArray();
        if (result.length == expectedLength) {
            return result;
        }
        byte[] trimmed = new byte[expectedLength];
        System.arraycopy(result, 0, trimmed, 0, expectedLength);
        return trimmed;
    }

    /**
     * Reads until the 12-byte header is present, checks its type, code and transaction id, then
     * copies the payload to the file in buffer-sized pieces. Only as many bytes as the container
     * declares are written.
     */
    private void readDataContainerToFile(
            int expectedOperationCode,
            int expectedTransactionId,
            File targetFile) throws IOException {
        byte[] buffer = new byte[USB_BUFFER_SIZE];
        ByteArrayOutputStream headerBuffer = new ByteArrayOutputStream();
        while (headerBuffer.size() < 12) {
            int read = connection.bulkTransfer(bulkIn, buffer, buffer.length, OBJECT_TIMEOUT_MS);
            if (read <= 0) {
                throw new IOException("PTP照片数据读取超时");
            }
            headerBuffer.write(buffer, 0, read);
        }

        byte[] firstChunk = headerBuffer.toByteArray();
        PtpProtocol.Container header = PtpProtocol.parseContainer(firstChunk);
        if (header.type != PtpProtocol.CONTAINER_DATA
                || header.code != expectedOperationCode
                || header.transactionId != expectedTransactionId) {
            throw new IOException(String.format(
                    Locale.US,
                    "PTP照片数据响应异常：type=%d code=%s",
                    header.type,
                    PtpProtocol.hexCode(header.code)));
        }

        // The length is taken as unsigned, so containers up to 4 GiB minus one are handled.
        // Example: a 100000-byte container whose first read was 16384 bytes gives 16372 payload
        // bytes from the first chunk and leaves 83616 to read.
        long containerLength = Integer.toUnsignedLong(PtpProtocol.readUInt32(firstChunk, 0));
        long firstPayloadBytes = Math.min(firstChunk.length, containerLength) - 12;
        long remaining = containerLength - 12 - firstPayloadBytes;

        try (FileOutputStream fileOutput = new FileOutputStream(targetFile);
             BufferedOutputStream output = new BufferedOutputStream(fileOutput)) {
            if (firstPayloadBytes > 0) {
                output.write(firstChunk, 12, (int) firstPayloadBytes);
            }
            while (remaining > 0) {
                int read = connection.bulkTransfer(bulkIn, buffer, buffer.length, OBJECT_TIMEOUT_MS);
                if (read <= 0) {
                    throw new IOException("PTP照片数据读取中断");
                }
                // The last read may hold more than is still owed; only the remaining count is
                // written.
                int writeCount = (int) Math.min(read, remaining);
                output.write(buffer, 0, writeCount);
                remaining -= writeCount;
            }
        }
    }

    /**
     * Checks container type, then transaction id, then response code, so the message names the
     * first mismatch.
     */
    private void requireOkResponse(
            PtpProtocol.Container response,
            int operationCode,
            int operationTransactionId) throws IOException {
        if (response.type != PtpProtocol.CONTAINER_RESPONSE) {
            throw new IOException(String.format(Locale.US, "PTP响应容器类型异常：type=%d", response.type));
        }
        if (response.transactionId != operationTransactionId) {
            throw new IOException(String.format(
                    Locale.US,
                    "PTP响应事务不匹配：expected=%d actual=%d",
                    operationTransactionId,
                    response.transactionId));
        }
        if (response.code != PtpProtocol.RESPONSE_OK) {
            throw new IOException(String.format(
                    Locale.US,
                    "PTP操作 %s 失败，响应 %s",
                    PtpProtocol.hexCode(operationCode),
                    PtpProtocol.hexCode(response.code)));
        }
    }

    /**
     * Gives a new id on each call; OpenSession's id 0 never comes from here.
     */
    private int nextTransactionId() {
        transactionId++;
        return transactionId;
    }

    /**
     * Returns the first still-image-class interface that has both a bulk IN and a bulk OUT
     * endpoint, or null if none has. Interfaces of other classes are skipped even when they have
     * bulk endpoints.
     */
    private static InterfaceEndpoints findPtpInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (usbInterface.getInterfaceClass() != UsbConstants.USB_CLASS_STILL_IMAGE) {
                continue;
            }
            InterfaceEndpoints endpoints = endpointsFor(usbInterface);
            if (endpoints != null) {
                return endpoints;
            }
        }
        return null;
    }

    /**
     * Non-bulk endpoints, such as an interrupt endpoint, are ignored. If several bulk endpoints
     * share a direction, the last one listed is kept.
     */
    private static InterfaceEndpoints endpointsFor(UsbInterface usbInterface) {
        UsbEndpoint in = null;
        UsbEndpoint out = null;
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                continue;
            }
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                in = endpoint;
            } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                out = endpoint;
            }
        }
        if (in == null || out == null) {
            return null;
        }
        return new InterfaceEndpoints(usbInterface, in, out);
    }

    /**
     * Keeps an interface and its chosen endpoints together so open() can claim it and build the
     * session from one lookup.
     */
    private static final class InterfaceEndpoints {
        final UsbInterface usbInterface;
        final UsbEndpoint bulkIn;
        final UsbEndpoint bulkOut;

        InterfaceEndpoints(UsbInterface usbInterface, UsbEndpoint bulkIn, UsbEndpoint bulkOut) {
            this.usbInterface = usbInterface;
            this.bulkIn = bulkIn;
            this.bulkOut = bulkOut;
        }
    }
}
