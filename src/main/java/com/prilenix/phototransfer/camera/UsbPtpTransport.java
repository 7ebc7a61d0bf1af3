/*
 * Runs one PTP transaction at a time over a USB byte channel. It writes a little-endian command
 * container, then reads either a response container alone or a data container followed by a
 * response container, checking that each one echoes the command's transaction id. Data is either
 * buffered in memory up to a capped metadata limit or copied to a caller's stream up to a caller
 * limit. A single lock keeps transaction ids and container reads from interleaving. Raw IO
 * failures are wrapped with the operation code and the phase that failed, while protocol errors
 * pass through unchanged.
 */
package com.prilenix.phototransfer.camera;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/** Serial PTP transaction engine over a bounded USB IO boundary. */
public final class UsbPtpTransport implements PtpConnection {
    /**
     * Caps a response at five 32-bit parameters, so a response container holds at most 12 + 20 =
     * 32 bytes; anything longer is rejected in readResponse.
     */
    private static final int MAX_RESPONSE_PARAMETERS = 5;
    /**
     * Hard ceiling of 4 MiB on buffered data; because the constructor clamps to it, the later int
     * cast of a buffered data length cannot overflow.
     */
    private static final int MAX_METADATA_BYTES = 4 * 1024 * 1024;
    /**
     * Every container starts with length (4 bytes), type (2), code (2) and transaction id (4),
     * which adds up to 12 bytes.
     */
    private static final int HEADER_LENGTH = 12;
    private static final int STREAM_BUFFER_SIZE = 8 * 1024;
    /**
     * Shared zero-length array used as the result data when there is no data phase or when the
     * data was streamed.
     */
    private static final byte[] EMPTY_DATA = new byte[0];

    private final PtpUsbIo io;
    /**
     * Held for a whole transaction, so one command's data and response are read before another
     * command is written; it also guards nextTransactionId.
     */
    private final Object transactionLock = new Object();
    private final AtomicBoolean closed = new AtomicBoolean();
    private final int timeoutMs;
    /**
     * Limit for in-memory data in execute, already clamped to MAX_METADATA_BYTES.
     */
    private final int maximumMetadataBytes;
    /**
     * Read and advanced only under transactionLock; it wraps around with ordinary int overflow.
     */
    private int nextTransactionId;

    public UsbPtpTransport(PtpUsbIo io, int firstTransactionId, int timeoutMs, int maximumMetadataBytes) {
        this.io = Objects.requireNonNull(io, "io");
        if (timeoutMs <= 0) {
            throw new IllegalArgumentException("timeoutMs must be positive");
        }
        if (maximumMetadataBytes < 0) {
            throw new IllegalArgumentException("maximumMetadataBytes must not be negative");
        }
        this.nextTransactionId = firstTransactionId;
        this.timeoutMs = timeoutMs;
        // Requesting 10 MiB keeps 4 MiB, while 1000 keeps 1000; zero is allowed and makes any
        // non-empty data container fail.
        this.maximumMetadataBytes = Math.min(maximumMetadataBytes, MAX_METADATA_BYTES);
    }

    @Override
    public PtpResult execute(int operationCode, int... parameters) throws IOException {
        synchronized (transactionLock) {
            return executeInternal(operationCode, null, maximumMetadataBytes, parameters);
        }
    }

    @Override
    public PtpResult executeTo(int operationCode, OutputStream target, long maximumBytes, int... parameters)
            throws IOException {
        // Argument checks run before taking the lock, so bad arguments fail without using up a
        // transaction id.
        Objects.requireNonNull(target, "target");
        if (maximumBytes < 0) {
            throw new IllegalArgumentException("maximumBytes must not be negative");
        }
        synchronized (transactionLock) {
            return executeInternal(operationCode, target, maximumBytes, parameters);
        }
    }

    @Override
    public boolean supportsStandardEvents() {
        return io.supportsStandardEvents();
    }

    @Override
    public PtpEventSource.Subscription subscribeStandardEvents(PtpEventSource.Listener listener)
            throws IOException {
        // Subscription goes straight to io and does not take transactionLock.
        ensureOpen();
        return io.subscribeStandardEvents(listener);
    }

    @Override
    public void close() throws IOException {
        // compareAndSet makes sure io.close runs at most once, even when close is called
        // concurrently; any later call does nothing.
        if (closed.compareAndSet(false, true)) {
            io.close();
        }
    }

    /**
     * Caller must hold transactionLock; a null streamedDataTarget means the data is buffered into
     * memory.
     */
    private PtpResult executeInternal(
            int operationCode,
            OutputStream streamedDataTarget,
            long maximumTransferredDataBytes,
            int[] parameters)
            throws IOException {
        ensureOpen();
        // The id is taken before the write, so a failed transaction still advances the counter and
        // the next command gets a fresh id.
        int transactionId = nextTransactionId;
        nextTransactionId++;
        try {
            writeFully(commandContainer(operationCode, transactionId, parameters));
        } catch (IOException exception) {
            throw contextualize(
                    operationCode, PtpTransportException.Phase.WRITE_COMMAND, exception);
        }

        final ContainerHeader first;
        try {
            first = readHeader();
        } catch (IOException exception) {
            throw contextualize(
                    operationCode, PtpTransportException.Phase.READ_INITIAL_RESPONSE, exception);
        }
        // Container type 3: response block
        if (first.type == 3) {
            // A response with no data phase produces a result with empty data and a length of 0.
            try {
                return readResponse(first, operationCode, transactionId, EMPTY_DATA, 0);
            } catch (IOException exception) {
                throw contextualize(
                        operationCode, PtpTransportException.Phase.READ_INITIAL_RESPONSE, exception);
            }
        }
        // Container type 2: data block
        if (first.type != 2) {
            // Any other container type here, events included, ends the transaction.
            throw new PtpException("Expected data or response container, got type " + first.type);
        }
        // The data container must echo both the command's operation code and its transaction id.
        validateDataHeader(first, operationCode, transactionId);

        // For example, a container length of 1036 gives 1024 payload bytes.
        long dataLength = first.payloadLength();
        byte[] data = EMPTY_DATA;
        try {
            if (streamedDataTarget == null) {
                // For execute this limit is at most 4 MiB, so the int cast that follows is exact.
                if (dataLength > maximumTransferredDataBytes) {
                    throw new PtpException(
                            "PTP data container length "
                                    + dataLength
                                    + " exceeds metadata maximum "
                                    + maximumTransferredDataBytes);
                }
                int byteCount = (int) dataLength;
                data = new byte[byteCount];
                readFully(data, 0, byteCount);
            } else {
                if (dataLength > maximumTransferredDataBytes) {
                    throw new PtpException(
                            "PTP data container length "
                                    + dataLength
                                    + " exceeds stream maximum "
                                    + maximumTransferredDataBytes);
                }
                // Streamed bytes are not kept: data stays EMPTY_DATA while dataLength still
                // reports how many bytes went to the target.
                streamPayload(streamedDataTarget, dataLength);
            }
        } catch (IOException exception) {
            throw contextualize(
                    operationCode, PtpTransportException.Phase.READ_DATA, exception);
        }

        try {
            // A data phase must be followed by a response container that carries the same
            // transaction id.
            ContainerHeader responseHeader = readHeader();
            return readResponse(
                    responseHeader, operationCode, transactionId, data, dataLength);
        } catch (IOException exception) {
            throw contextualize(
                    operationCode, PtpTransportException.Phase.READ_FINAL_RESPONSE, exception);
        }
    }

    /**
     * Errors that are already PtpException or PtpTransportException pass through unchanged, so the
     * phase from the first wrapping survives; only raw IO failures get the operation code and
     * phase added.
     */
    private IOException contextualize(
            int operationCode, PtpTransportException.Phase phase, IOException exception) {
        if (exception instanceof PtpException || exception instanceof PtpTransportException) {
            return exception;
        }
        return new PtpTransportException(operationCode, phase, exception);
    }

    private byte[] commandContainer(int operationCode, int transactionId, int[] parameters) {
        // A null varargs array is treated as no parameters.
        int parameterCount = parameters == null ? 0 : parameters.length;
        // Computed as a long so the overflow check can work; for example, 3 parameters give 12 +
        // 12 = 24 bytes.
        long longLength = HEADER_LENGTH + 4L * parameterCount;
        if (longLength > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Too many PTP command parameters");
        }
        int length = (int) longLength;
        byte[] command = new byte[length];
        putUint32(command, 0, length);
        // Container type 1: command block
        putUint16(command, 4, 1);
        // putUint16 keeps only the low 16 bits of operationCode.
        putUint16(command, 6, operationCode);
        putUint32(command, 8, transactionId);
        for (int index = 0; index < parameterCount; index++) {
            // Parameters follow the header back to back, 4 little-endian bytes each.
            putUint32(command, HEADER_LENGTH + index * 4, parameters[index]);
        }
        return command;
    }

    private void writeFully(byte[] payload) throws IOException {
        int offset = 0;
        while (offset < payload.length) {
            int count = io.write(payload, offset, payload.length - offset, timeoutMs);
            // A count that is zero, negative or larger than requested throws, rather than looping
            // forever or running past the buffer.
            if (count <= 0 || count > payload.length - offset) {
                throw new IOException("PTP USB write made no valid progress");
            }
            offset += count;
        }
    }

    private ContainerHeader readHeader() throws IOException {
        byte[] header = new byte[HEADER_LENGTH];
        readFully(header, 0, HEADER_LENGTH);
        // Read little-endian, so the bytes 20 00 00 00 give 32.
        long length = uint32(header, 0);
        // Rejecting lengths below 12 also keeps payloadLength from going negative.
        if (length < HEADER_LENGTH) {
            throw new PtpException("Invalid PTP container length " + length);
        }
        return new ContainerHeader(
                length,
                uint16(header, 4),
                uint16(header, 6),
                (int) uint32(header, 8));
    }

    private void validateDataHeader(ContainerHeader header, int operationCode, int transactionId)
            throws PtpException {
        if (header.code != operationCode) {
            throw new PtpException("PTP data operation does not match command");
        }
        validateTransactionId(header, transactionId);
    }

    private PtpResult readResponse(
            ContainerHeader header,
            int operationCode,
            int transactionId,
            byte[] data,
            long dataLength)
            throws IOException {
        // After a data phase, this header could be any type, so the response type is enforced
        // here.
        if (header.type != 3) {
            throw new PtpException(
                    "Expected PTP response container, got type " + header.type);
        }
        validateTransactionId(header, transactionId);

        long parameterBytes = header.payloadLength();
        // A length of 20 gives 8 payload bytes, which is 2 parameters; a length of 14 gives 2
        // bytes, which is not a multiple of 4 and is rejected.
        if (parameterBytes > MAX_RESPONSE_PARAMETERS * 4L || parameterBytes % 4L != 0) {
            throw new PtpException("Invalid PTP response container length " + header.length);
        }

        // Parameters are read before the status check, so a failing response is fully consumed
        // from the stream before the exception is thrown.
        byte[] parameterBuffer = new byte[(int) parameterBytes];
        readFully(parameterBuffer, 0, parameterBuffer.length);
        int[] parameters = new int[parameterBuffer.length / 4];
        for (int index = 0; index < parameters.length; index++) {
            parameters[index] = (int) uint32(parameterBuffer, index * 4);
        }

        // OpenSession (0x1002) answered with SessionAlreadyOpen (0x201E) counts as success
        boolean acceptedSessionAlreadyOpen =
                operationCode == 0x1002
                        && header.code == 0x201E;
        // 0x2001: OK
        if (header.code != 0x2001 && !acceptedSessionAlreadyOpen) {
            throw new PtpException(
                    header.code,
                    "PTP response failed with code 0x"
                            + Integer.toHexString(header.code));
        }
        // dataLength is passed separately because data is empty when the payload was streamed.
        return new PtpResult(header.code, data, dataLength, parameters);
    }

    private void streamPayload(OutputStream target, long remaining) throws IOException {
        // The buffer is the smaller of 8 KiB and the payload: 3000 bytes takes one 3000-byte pass,
        // and 20000 bytes takes chunks of 8192, 8192 and 3616.
        int bufferSize = (int) Math.min(STREAM_BUFFER_SIZE, remaining);
        byte[] buffer = new byte[bufferSize];
        while (remaining > 0) {
            int chunk = (int) Math.min(buffer.length, remaining);
            readFully(buffer, 0, chunk);
            // An IOException from the target surfaces as a READ_DATA failure through the caller's
            // catch.
            target.write(buffer, 0, chunk);
            remaining -= chunk;
        }
    }

    private void readFully(byte[] target, int offset, int length) throws IOException {
        int remaining = length;
        int cursor = offset;
        while (remaining > 0) {
            // A read may return fewer bytes than asked for, so the loop continues until the
            // requested length is filled.
            int count = io.read(target, cursor, remaining, timeoutMs);
            if (count <= 0 || count > remaining) {
                throw new IOException("PTP USB read made no valid progress");
            }
            cursor += count;
            remaining -= count;
        }
    }

    private void validateTransactionId(ContainerHeader header, int expectedTransactionId)
            throws PtpException {
        if (header.transactionId != expectedTransactionId) {
            throw new PtpException(
                    "PTP container transaction "
                            + header.transactionId
                            + " does not match command transaction "
                            + expectedTransactionId);
        }
    }

    private void ensureOpen() throws IOException {
        if (closed.get()) {
            throw new IOException("PTP transport is closed");
        }
    }

    /**
     * Little-endian unsigned 16-bit value in the range 0 to 65535.
     */
    private static int uint16(byte[] bytes, int offset) {
        return (bytes[offset] & 0xff)
                | ((bytes[offset + 1] & 0xff) << 8);
    }

    /**
     * Returned as a long so values of 2^31 and above stay positive; for example, FF FF FF FF gives
     * 4294967295.
     */
    private static long uint32(byte[] bytes, int offset) {
        return (bytes[offset] & 0xffL)
                | ((bytes[offset + 1] & 0xffL) << 8)
                | ((bytes[offset + 2] & 0xffL) << 16)
                | ((bytes[offset + 3] & 0xffL) << 24);
    }

    private static void putUint16(byte[] bytes, int offset, int value) {
        // Low byte first; bits above 16 are dropped.
        bytes[offset] = (byte) value;
        bytes[offset + 1] = (byte) (value >>> 8);
    }

    private static void putUint32(byte[] bytes, int offset, int value) {
        // Writes the four bytes little-endian, lowest first.
        bytes[offset] = (byte) value;
        bytes[offset + 1] = (byte) (value >>> 8);
        bytes[offset + 2] = (byte) (value >>> 16);
        bytes[offset + 3] = (byte) (value >>> 24);
    }

    /**
     * Holds the parsed 12-byte container prefix, with the unsigned length kept as a long.
     */
    private static final class ContainerHeader {
        private final long length;
        private final int type;
        private final int code;
        private final int transactionId;

        private ContainerHeader(long length, int type, int code, int transactionId) {
            this.length = length;
            this.type = type;
            this.code = code;
            this.transactionId = transactionId;
        }

        private long payloadLength() {
            // Never negative, because readHeader rejects lengths below 12.
            return length - HEADER_LENGTH;
        }
    }
}
