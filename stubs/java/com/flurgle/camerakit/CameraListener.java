/*
 * Stand-in for CameraKit's CameraListener (com.flurgle:camerakit is not served): the camera's callbacks,
 * each empty until the app overrides it.
 */
package com.flurgle.camerakit;

import java.io.File;

public class CameraListener {

    public void onCameraOpened() {
    }

    public void onCameraClosed() {
    }

    public void onPictureTaken(byte[] jpeg) {
    }

    public void onVideoTaken(File video) {
    }
}
