/*
 * Implements PtpConnection in memory. Each operation code maps to an Answer that builds the data
 * phase from the call's parameters, and every call is logged in calls. The constructor registers
 * the session and device-info answers, tests add more with on, and execute and executeTo share the
 * same lookup. Static helpers encode little-endian arrays, object info and device info, with
 * strings as length-prefixed UTF-16LE.
 */
package com.prilenix.phototransfer.camera;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A camera's answers by operation code; an unknown operation answers Operation Not Supported. */
final class FakePtpConnection implements PtpConnection {
    interface Answer {
        byte[] data(int[] parameters) throws IOException;
    }

    /**
     * Each execute adds the code as four hex digits plus its parameters, for example 1008[1];
     * close adds closed.
     */
    final List<String> calls = new ArrayList<>();
    /**
     * Package-visible so a test can reach it; cleared when its subscription is closed.
     */
    PtpEventSource.Listener listener;
    private final Map<Integer, Answer> answers = new HashMap<>();

    /** Answers OpenSession, CloseSession and GetDeviceInfo declaring the given operations. */
    FakePtpConnection(String model, int... operations) {
        on(0x1002, parameters -> new byte[0]);
        on(0x1003, parameters -> new byte[0]);
        on(0x1001, parameters -> deviceInfo(model, operations));
    }

    /**
     * A later on for the same code replaces the earlier answer; returns this for chaining.
     */
    FakePtpConnection on(int operation, Answer answer) {
        answers.put(operation, answer);
        return this;
    }

    @Override
    public PtpResult execute(int operationCode, int... parameters) throws IOException {
        calls.add(String.format("%04X%s", operationCode, Arrays.toString(parameters)));
        Answer answer = answers.get(operationCode);
        // A code with no answer throws PtpException 0x2005 before any answer runs.
        if (answer == null) throw new PtpException(0x2005, "Operation Not Supported");
        byte[] data = answer.data(parameters);
        // Every answered call returns code 0x2001, the data with its length and no response
        // parameters.
        return new PtpResult(0x2001, data, data.length, new int[0]);
    }

    @Override
    public PtpResult executeTo(int operationCode, OutputStream target, long maximumBytes, int... parameters)
            throws IOException {
        // maximumBytes is not enforced; the whole answer is written to target.
        PtpResult result = execute(operationCode, parameters);
        target.write(result.data());
        return result;
    }

    @Override
    public boolean supportsStandardEvents() {
        return true;
    }

    @Override
    public PtpEventSource.Subscription subscribeStandardEvents(PtpEventSource.Listener eventListener) {
        listener = eventListener;
        return () -> listener = null;
    }

    @Override
    public void close() {
        calls.add("closed");
    }

    /**
     * A count, then the values, each a little-endian int. uint32Array(1, 2) is 12 bytes: 02 00 00
     * 00, 01 00 00 00, 02 00 00 00.
     */
    static byte[] uint32Array(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(4 + 4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(values.length);
        for (int value : values) buffer.putInt(value);
        return buffer.array();
    }

    static byte[] objectInfo(String name, int format, int size, String date) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Only the first 12 of the 52 bytes are set: 0x00010001, the format, a zero short and the
        // size. The rest stay zero. The first value equals the one-element array FakeCard answers
        // for 0x1004.
        ByteBuffer fixed = ByteBuffer.allocate(52).order(ByteOrder.LITTLE_ENDIAN);
        fixed.putInt(0x00010001).putShort((short) format).putShort((short) 0).putInt(size);
        out.writeBytes(fixed.array());
        // Then the name, the date twice and an empty string.
        for (String text : new String[] {name, date, date, ""}) out.writeBytes(string(text));
        return out.toByteArray();
    }

    private static byte[] deviceInfo(String model, int[] operations) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An 8-byte header of short 100, int 0 and short 100, followed by an empty string and two
        // zero bytes.
        out.writeBytes(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) 100).putInt(0).putShort((short) 100).array());
        out.writeBytes(string(""));
        out.writeBytes(new byte[] {0, 0});
        // The declared operations as an int count and one short per code.
        ByteBuffer ops = ByteBuffer.allocate(4 + 2 * operations.length).order(ByteOrder.LITTLE_ENDIAN);
        ops.putInt(operations.length);
        for (int operation : operations) ops.putShort((short) operation);
        out.writeBytes(ops.array());
        // Four four-byte zero words, then the strings Maker, the model, 1.0 and SN1.
        for (int i = 0; i < 4; i++) out.writeBytes(new byte[4]);
        for (String text : new String[] {"Maker", model, "1.0", "SN1"}) out.writeBytes(string(text));
        return out.toByteArray();
    }

    /**
     * One length byte counting the characters plus a terminator, the UTF-16LE characters, then two
     * zero bytes left by allocate. SN1 becomes 4, six character bytes, 0, 0, and an empty string
     * is the single byte 0.
     */
    private static byte[] string(String text) {
        if (text.isEmpty()) return new byte[] {0};
        byte[] chars = text.getBytes(StandardCharsets.UTF_16LE);
        ByteBuffer buffer = ByteBuffer.allocate(1 + chars.length + 2);
        return buffer.put((byte) (text.length() + 1)).put(chars).array();
    }
}
