/*
 * Base for camera scan screens. After a permission check it opens the camera, builds a ZBar
 * scanner and a CameraPreview whose frames go to previewCb. Each frame is scanned as greyscale; on
 * the first hit the preview stops and the symbols go to the subclass's handlesymbols. Focus is
 * triggered again every second through autoFocusCB and doAutoFocus, but only while previewing is
 * true. onPause releases the camera, and onResume builds a new preview on a newly opened one.
 */
package com.lanlalio.app.android.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.widget.FrameLayout;

import com.lanlalio.app.android.components.CameraPreview;
import com.lanlalio.app.android.helper.PermissionsHelper;
import com.lanlalio.app.lanlalio.R;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.SymbolSet;

public abstract class QRScanActivityAbstract extends Activity
{

  private Camera mCamera;
  private CameraPreview mPreview;
  private Handler autoFocusHandler;
  protected Context context;

  ImageScanner scanner;

  private boolean barcodeScanned = false;
  private boolean previewing = true;
  /**
   * releaseCamera and a successful scan both clear previewing, which ends this loop before it
   * touches a stopped or released camera.
   */
  private Runnable doAutoFocus = new Runnable() {
    @Override
    public void run() {
      if (previewing) {
        mCamera.autoFocus(autoFocusCB);
      }
    }
  };

  // Mimic continuous auto-focusing
  Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback()
  {
    @Override
    public void onAutoFocus(boolean success, Camera camera) {
      // The success flag is ignored, so focus runs again 1000 ms later either way.
      autoFocusHandler.postDelayed(doAutoFocus, 1000);
    }
  };
  Camera.PreviewCallback previewCb = new Camera.PreviewCallback()
  {
    @Override
    public void onPreviewFrame(byte[] data, Camera camera)
    {
      Camera.Parameters parameters = camera.getParameters();
      Camera.Size size = parameters.getPreviewSize();
      // Y800 reads the buffer as one byte per pixel, so a 640 by 480 preview is read as its first
      // 307200 bytes.
      Image barcode = new Image(size.width, size.height, "Y800");
      barcode.setData(data);

      // A result of zero means this frame held no symbol, so scanning goes on with the next frame.
      int result = scanner.scanImage(barcode);

      if (result != 0)
      {
        // Stopping before the handoff keeps later frames from reporting the same code again.
        previewing = false;
        mCamera.setPreviewCallback(null);
        mCamera.stopPreview();

        SymbolSet syms = scanner.getResults();
        if(!syms.isEmpty()) {
          barcodeScanned = true;
        }
        handlesymbols(syms);


      }
    }
  };

  protected abstract void handlesymbols(SymbolSet syms);

  @Override
  public void onCreate(Bundle savedInstanceState)
  {

    super.onCreate(savedInstanceState);
    setContentView(R.layout.qr_scan);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    context = this;

        // Without permission, a request is made and setup waits for onRequestPermissionsResult.
        if(PermissionsHelper.getCameraPermission(this)) {
          initialize();
        } else {
          PermissionsHelper.grantCameraPermission(this);
        }

   }

  private void initialize(){
    autoFocusHandler = new Handler();
    mCamera = getCameraInstance();
    // A busy or missing camera ends the scan screen.
    if (mCamera == null) {
      finish();
      return;
    }

    /* Instance barcode scanner */
    scanner = new ImageScanner();
    // A density of 3 scans every third column and row, which trades detail for speed.
    scanner.setConfig(0, Config.X_DENSITY, 3);
    scanner.setConfig(0, Config.Y_DENSITY, 3);

    mPreview = new CameraPreview(this, mCamera, previewCb, autoFocusCB);
    FrameLayout preview = (FrameLayout)findViewById(R.id.cameraPreview);
    preview.addView(mPreview);

    // True only after a scan that found symbols; then preview, scanning and focus are started
    // again on the new camera.
    if (barcodeScanned) {
      barcodeScanned = false;
      mCamera.setPreviewCallback(previewCb);
      mCamera.startPreview();
      previewing = true;
      mCamera.autoFocus(autoFocusCB);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Only the CAMERA entry is acted on: granted starts setup, denied closes the screen.
    for(int i = 0; i < permissions.length; i++) {
      if(permissions[i].equals(Manifest.permission.CAMERA)) {
        if(grantResults[i]==PackageManager.PERMISSION_GRANTED) {
          initialize();
        } else {
          finish();
        }
      }
    }
  }


  @Override
  public void onResume()
  {
    super.onResume();
    context = this;
    // The camera released in onPause is opened again, with a new preview on it.
    if (mPreview != null && mCamera == null) {
      ((FrameLayout) findViewById(R.id.cameraPreview)).removeView(mPreview);
      // releaseCamera cleared the flag, and the focus loop needs it set again.
      previewing = true;
      initialize();
    }
  }

  @Override
  public void onPause()
  {
    super.onPause();
    // The camera is held exclusively, so it is released here to let other apps open it.
    releaseCamera();
  }

  public static Camera getCameraInstance()
  {
    Camera c = null;
    try {
      // Camera.open throws when the camera is busy or unavailable, and null is returned then.
      c = Camera.open();
    }
    catch (Exception e) {}
    return c;
  }

  private void releaseCamera()
  {
    if (mCamera != null) {
      previewing = false;
      mCamera.setPreviewCallback(null);
      mCamera.release();
      mCamera = null;
    }
  }
}
