/*
 * Drives the scanner screen of BasePortraitActivity with synthetic camera frames. The test grants
 * the camera permission, creates the preview surface by hand, reads the view's private camera
 * through reflection and feeds it NV21 frames that contain QR codes. A code with plain text must
 * start no activity, a code with an http address must start the browser with that address, and
 * pausing must release the camera.
 */
package nl.lanritix;

import static nl.lanritix.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import nl.jalsatia.social.R;
import nl.jalsatia.social.main.BasePortraitActivity;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

    /** A camera preview frame (NV21) that shows a QR code of the text. */
    private static byte[] frameWithQrCode(String text, int width, int height) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
        // NV21 holds width*height luma bytes followed by interleaved chroma at quarter resolution,
        // so a 640x480 frame takes 460800 bytes; 128 makes the chroma neutral.
        byte[] frame = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Dark modules become luma 0 (black) and light ones 255 (white).
                frame[y * width + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        return frame;
    }

    @Test
    public void previewFrameWithAnHttpQrCodeOpensTheBrowserAndStopReleasesTheCamera() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<BasePortraitActivity> controller = Robolectric.buildActivity(BasePortraitActivity.class,
                new Intent().putExtra("activity", "scanner")).setup();
        BasePortraitActivity scanner = controller.get();
        SurfaceView view = (SurfaceView) scanner.findViewById(R.id.barcode_scanner_view);
        // Robolectric never creates the surface, so the callbacks are called directly to make the
        // view open the camera and start the preview.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
        }
        // getDeclaredField looks only at the view's own runtime class, so the field must be
        // declared there and not in a superclass.
        Field cameraField = view.getClass().getDeclaredField("camera");
        cameraField.setAccessible(true);
        Camera camera = (Camera) cameraField.get(view);
        assertTrue(shadowOf(camera).isPreviewing());
        // Frames are built at the preview size so their length matches what the decoder expects.
        Camera.Size size = camera.getParameters().getPreviewSize();

        shadowOf(camera).invokePreviewCallback(frameWithQrCode("KASSA-1234", size.width, size.height));
        // The sleep and the idle give decoding time to finish; peek leaves the queue untouched,
        // and null means nothing was started for a code without a URL.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(scanner).peekNextStartedActivity());

        shadowOf(camera).invokePreviewCallback(frameWithQrCode("http://localhost:18080/pay/42", size.width, size.height));
        waitUntil("the browser", () -> shadowOf(scanner).peekNextStartedActivity() != null);
        Intent browser = shadowOf(scanner).getNextStartedActivity();
        assertEquals("browser", browser.getStringExtra("activity"));
        assertEquals("http://localhost:18080/pay/42", browser.getStringExtra("id"));

        // Pausing alone must be enough to release the camera.
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
    }
}
