/*
 * Models a camera card as a map of handles to names, served through FakePtpConnection answers.
 * Listing returns the handles in insertion order, object info and object data look names up, and
 * an unknown handle fails with Invalid ObjectHandle. Every connection shares the map and
 * listingFailure, so changes made after connecting are seen.
 */
package com.prilenix.phototransfer.camera;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/** A camera's card of JPEG objects behind a FakePtpConnection; listing can be made to fail. */
final class FakeCard {
    static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, 0x11, 0x22, (byte) 0xFF, (byte) 0xD9};

    final Map<Integer, String> names = new LinkedHashMap<>();
    /**
     * Volatile because tests set it while the camera thread reads it. When set, it answers in
     * place of the handle list.
     */
    volatile FakePtpConnection.Answer listingFailure;

    FakeCard add(int handle, String name) {
        names.put(handle, name);
        return this;
    }

    FakePtpConnection connection() {
        return new FakePtpConnection("D610", 0x1001, 0x1002, 0x1003, 0x1004, 0x1007, 0x1008, 0x1009)
                .on(0x1004, parameters -> FakePtpConnection.uint32Array(0x00010001))
                .on(0x1007, parameters -> {
                    FakePtpConnection.Answer failure = listingFailure;
                    if (failure != null) return failure.data(parameters);
                    return FakePtpConnection.uint32Array(names.keySet().stream().mapToInt(Integer::intValue).toArray());
                })
                .on(0x1008, parameters -> FakePtpConnection.objectInfo(name(parameters[0]), 0x3801, JPEG.length,
                        String.format("20260101T1000%02d", parameters[0] % 60)))
                .on(0x1009, parameters -> {
                    // Looked up only to throw for a handle that is not on the card.
                    name(parameters[0]);
                    return JPEG;
                });
    }

    CameraDeviceInfo camera() {
        return new CameraDeviceInfo(0x04B0, 0x0434, "SN1", "Nikon", "D610");
    }

    private String name(int handle) throws IOException {
        String name = names.get(handle);
        if (name == null) throw new PtpException(0x2009, "Invalid ObjectHandle");
        return name;
    }
}
