/*
 * Builds, on each call, a list of camera ids with the front-facing ones first, using the
 * deprecated android.hardware.Camera API, and maps a counter onto that list by wrapping around.
 * Nothing is cached, so every getCameraId call reads every camera's info again.
 */
package com.obririo.tinychat.os;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Device cameras as the broadcast loop in ChatRoom sees them: a count, and a mapping from its
 * ever-growing camera counter to a device camera id. Front-facing cameras come first, so counter
 * 0 (and every multiple of the count) is a front camera, which is what ChatRoom.IsFacingCamera
 * assumes.
 */
@SuppressWarnings("deprecation")
public class VideoCaptureDeviceInfoAndroid {
    private static final Logger LOG = LoggerFactory.getLogger(VideoCaptureDeviceInfoAndroid.class);

    public static int getNumberOfCameras() {
        return Camera.getNumberOfCameras();
    }

    /**
     * With no camera information at all, the counter alternates between the ids 0 and 1, matching
     * the count of 2 that ChatRoom assumes then.
     */
    public static int getCameraId(int counter) {
        List<Integer> ids = getOrderedCameraIds();
        int count = ids.isEmpty() ? 2 : ids.size();
        // The double modulo keeps negative counters in range. With ids [1, 0, 2] and 1 the front
        // camera, counter 4 gives index 1 and id 0, and counter -1 gives index 2 and id 2.
        int index = ((counter % count) + count) % count;
        // With no ids, the index itself, 0 or 1, is returned as the id.
        return ids.isEmpty() ? index : ids.get(index);
    }

    private static List<Integer> getOrderedCameraIds() {
        List<Integer> front = new ArrayList<>();
        List<Integer> others = new ArrayList<>();
        int count = getNumberOfCameras();
        for (int id = 0; id < count; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            try {
                Camera.getCameraInfo(id, info);
            } catch (RuntimeException e) {
                LOG.error(e.getMessage(), e);
                others.add(id);
                continue;
            }
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                front.add(id);
            } else {
                others.add(id);
            }
        }
        front.addAll(others);
        return front;
    }
}
