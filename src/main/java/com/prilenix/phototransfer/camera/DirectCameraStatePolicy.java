package com.prilenix.phototransfer.camera;

/** Which coordinator states accept a manual read of the latest photo. */
public final class DirectCameraStatePolicy {
    private DirectCameraStatePolicy() {
    }

    /** The coordinator reads only while LISTENING; any other state would drop the request. */
    public static boolean canReadLatest(CameraTransferCoordinator.State state) {
        return state == CameraTransferCoordinator.State.LISTENING;
    }
}
