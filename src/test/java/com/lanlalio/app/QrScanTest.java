/*
 * Tests the QR scanner both as a search entry point and as the QRScan plugin, by showing the
 * shadowed camera a greyscale frame that holds a real QR code. frame encodes text with ZXing into
 * the luminance plane of an NV21 buffer. scan reaches the activity's camera, sets its preview size
 * to match, raises the surface callbacks and hands the frame to the preview callback. The plugin
 * path runs exec on its own thread, because the plugin waits for the scan; the scanner's result is
 * then forwarded to the page's activity by hand.
 */
package com.lanlalio.app;

import static com.lanlalio.app.ServerTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lanlalio.app.android.LanlalioApp;
import com.lanlalio.app.android.activity.QRScanActivity;
import com.lanlalio.app.android.activity.QRScanActivityAbstract;
import com.lanlalio.app.android.activity.QRScanActivityIngame;
import com.lanlalio.app.android.components.CameraPreview;
import com.lanlalio.app.lanlalio.R;
import com.lanlalio.app.model.Quest;
import com.lanlalio.app.pitzi.android.activity.SearchableActivity;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

/** QR search and the QRScan plugin: camera frames decoded by the scanner. */
@RunWith(RobolectricTestRunner.class)
public class QrScanTest {
    /**
     * Used both for the encoded code and for the camera preview size, so the decoder reads the
     * frame with the dimensions it was built at.
     */
    private static final int SIZE = 240;

    @Before
    public void setUp() throws Exception {
        ServerTestSupport.start();
        // The start parameters are static, so they are cleared before each test; otherwise a value
        // left by an earlier test could satisfy the first test's check.
        LanlalioApp.APP_START_PARAMETERS = null;
    }

    /** A grey camera frame (Y800, the luminance plane of NV21) showing the text as a QR code. */
    static byte[] frame(String text) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE);
        // NV21 holds width times height luminance bytes plus half that again for chroma: 240 × 240
        // × 3 / 2 = 86400. Only the luminance part is filled.
        byte[] frame = new byte[SIZE * SIZE * 3 / 2];
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                // Modules that are set become dark (20) and the rest light (230), which gives the
                // binarizer a clear contrast.
                frame[y * SIZE + x] = (byte) (code.get(x, y) ? 20 : 230);
            }
        }
        return frame;
    }

    /** Grants the camera, lets the preview's surface appear and shows the camera the frame. */
    static void scan(Activity scanner, byte[] frame) throws Exception {
        FrameLayout previewFrame = scanner.findViewById(R.id.cameraPreview);
        CameraPreview preview = (CameraPreview) previewFrame.getChildAt(0);
        // Reads the private mCamera field by reflection, so renaming or moving that field in
        // QRScanActivityAbstract breaks every scan here.
        Field field = QRScanActivityAbstract.class.getDeclaredField("mCamera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(scanner);
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(SIZE, SIZE);
        camera.setParameters(parameters);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // The fake holder does not call its callbacks itself. Calling surfaceCreated is what
        // starts the preview that the next line checks.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        assertTrue(shadowOf(camera).isPreviewing());
        shadowOf(camera).invokePreviewCallback(frame);
    }

    private static void grantCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @Test
    public void aScannedCodeSearchesItsLastPathPartWithTheStartParameters() throws Exception {
        grantCamera();
        QRScanActivity scanner = Robolectric.buildActivity(QRScanActivity.class).setup().get();
        // The last path part, harbour, is searched, and the fragment after "#!" ends up as the
        // start parameters, /spot/2.
        scan(scanner, frame("https://gameserver.example/g/harbour#!/spot/2"));
        assertTrue(scanner.isFinishing());

        Intent search = shadowOf(scanner).getNextStartedActivity();
        assertEquals("qr_search", search.getStringExtra("search_type"));
        SearchableActivity results = SearchTest.search(search);
        assertEquals("harbour", ((Quest) SearchTest.items(results).get(0)).getIdentifier());
        assertEquals("/spot/2", LanlalioApp.APP_START_PARAMETERS);
    }

    @Test
    public void aScannerLeftAndResumedScansWithTheCameraOpenedAgain() throws Exception {
        grantCamera();
        // A full pause, stop, restart and resume cycle before scanning. The scan succeeding shows
        // the camera is opened again on return.
        QRScanActivity scanner = Robolectric.buildActivity(QRScanActivity.class).setup().pause().stop().restart().start().resume().get();
        scan(scanner, frame("https://gameserver.example/g/harbour"));
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void withoutTheCameraPermissionTheScannerCloses() {
        // No camera grant, so the screen asks for CAMERA. A denied result closes it.
        QRScanActivity scanner = Robolectric.buildActivity(QRScanActivity.class).setup().get();
        assertEquals(Manifest.permission.CAMERA, shadowOf(scanner).getLastRequestedPermission().requestedPermissions[0]);
        scanner.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void thePluginReturnsTheScannedTextToTheGameOrCancel() throws Exception {
        grantCamera();
        GamePage page = new GamePage("file:///sdcard/.lanlalio/", "e.html");
        Thread bridge = new Thread(() -> page.appView.getPluginManager().exec("QRScan", "scanQrCode", "QRScan1", "[]"));
        bridge.start(); // the plugin waits for the scan on the page's bridge thread
        // Waits until the plugin has started the scanner for a result.
        waitUntil("scanner", () -> shadowOf(page.activity).peekNextStartedActivityForResult() != null);
        Intent request = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        assertEquals(QRScanActivityIngame.class.getName(), request.getComponent().getClassName());

        // The scanner is built from the exact intent the plugin sent, so its result matches that
        // request.
        QRScanActivityIngame scanner = Robolectric.buildActivity(QRScanActivityIngame.class, request).setup().get();
        scan(scanner, frame("station-7"));
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        // The scanner's result is passed to the page's activity by hand, which releases the
        // waiting plugin thread. The join is bounded at 5 seconds.
        shadowOf(page.activity).receiveResult(request, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        bridge.join(5000);
        assertTrue(page.results().contains("station-7"));

        Thread again = new Thread(() -> page.appView.getPluginManager().exec("QRScan", "scanQrCode", "QRScan2", "[]"));
        again.start();
        waitUntil("scanner", () -> shadowOf(page.activity).peekNextStartedActivityForResult() != null);
        Intent second = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        // A cancelled result with no data makes the plugin answer CANCEL.
        shadowOf(page.activity).receiveResult(second, Activity.RESULT_CANCELED, null);
        again.join(5000);
        assertTrue(page.results().contains("CANCEL"));
    }
}
