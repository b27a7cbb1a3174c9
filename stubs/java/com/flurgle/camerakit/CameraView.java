/*
 * Stand-in for CameraKit's CameraView (a camera device; com.flurgle:camerakit is not served). It keeps the
 * camera's state, and its "photo" is the JPEG file named by the system property camera.picture.
 */
package com.flurgle.camerakit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class CameraView extends FrameLayout {

    public static final int FACING_BACK = 0;
    public static final int FACING_FRONT = 1;
    public static final int FLASH_OFF = 0;
    public static final int FLASH_ON = 1;

    private CameraListener listener = new CameraListener();
    private boolean opened;
    private int facing = FACING_BACK;
    private int flash = FLASH_OFF;
    private int focus;
    private int method;
    private int jpegQuality;

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraListener(CameraListener cameraListener) {
        listener = cameraListener;
    }

    /**
     * Only sets the flag and calls onCameraOpened; unlike CameraKit's CameraView, no camera device
     * is opened.
     */
    public void start() {
        opened = true;
        listener.onCameraOpened();
    }

    public void stop() {
        opened = false;
        listener.onCameraClosed();
    }

    public boolean isOpened() {
        return opened;
    }

    /** Hands the photo's bytes to onPictureTaken; without a photo file nothing is taken. */
    public void captureImage() {
        String picture = System.getProperty("camera.picture");
        if (picture == null) {
            return;
        }
        byte[] jpeg;
        try {
            jpeg = Files.readAllBytes(new File(picture).toPath());
        } catch (IOException e) {
            return;
        }
        listener.onPictureTaken(jpeg);
    }

    public int toggleFacing() {
        facing = facing == FACING_BACK ? FACING_FRONT : FACING_BACK;
        return facing;
    }

    public int toggleFlash() {
        flash = flash == FLASH_OFF ? FLASH_ON : FLASH_OFF;
        return flash;
    }

    public int getFacing() {
        return facing;
    }

    public int getFlash() {
        return flash;
    }

    public void setFocus(int focus) {
        this.focus = focus;
    }

    public int getFocus() {
        return focus;
    }

    /**
     * Only stored here, unlike CameraKit, where the method and JPEG quality shape the capture.
     */
    public void setMethod(int method) {
        this.method = method;
    }

    public void setJpegQuality(int jpegQuality) {
        this.jpegQuality = jpegQuality;
    }
}
