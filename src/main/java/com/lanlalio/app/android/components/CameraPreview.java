/*
 * Shows a camera's live image on this view and hands its frames to a callback. The constructor
 * only stores the camera and the callbacks and registers for surface events. All camera work
 * starts in surfaceCreated, once a surface exists. Opening and releasing the camera are left to
 * the code that supplies it.
 */
package com.lanlalio.app.android.components;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the camera preview and hands each frame to the preview callback; auto focus starts with
 * the preview.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private Camera mCamera;
    private Camera.PreviewCallback previewCallback;
    private Camera.AutoFocusCallback autoFocusCallback;

    public CameraPreview(Context context, Camera camera, Camera.PreviewCallback previewCb, Camera.AutoFocusCallback autoFocusCb) {
        super(context);
        mCamera = camera;
        previewCallback = previewCb;
        autoFocusCallback = autoFocusCb;

        // Without this registration no surface event would reach the view, and the preview would
        // never start.
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.setPreviewCallback(previewCallback);
            // Order matters: the display and the frame callback are attached before startPreview,
            // and autoFocus follows it because it needs a running preview. An IOException from
            // setPreviewDisplay skips the remaining steps and is only logged.
            mCamera.startPreview();
            mCamera.autoFocus(autoFocusCallback);
        } catch (IOException e) {
            Log.d("LANLALIO CameraPreview", "Error starting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The preview keeps running on the same surface.
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The activity releases the camera.
    }
}
