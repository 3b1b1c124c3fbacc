/*
 * Shows a camera preview on this surface and decodes preview frames with zxing on a background
 * thread, one frame at a time. start() either opens the camera or only requests the camera
 * permission. The preview begins as soon as both the camera is open and the surface exists,
 * whichever comes second. Each decode result is posted back to the main thread, where every
 * distinct text is handed to the listener once per start(). stop() detaches the frame callback and
 * releases the camera.
 */
package nl.jalsatia.social.custom.viewtopay;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.util.HashSet;
import java.util.Set;

import nl.jalsatia.social.helper.L;

/**
 * Shows the camera preview and decodes its frames with zxing. Each decoded text is reported once
 * to the listener, on the main thread. start() opens the camera (asking for the permission first
 * when it is missing), stop() releases it.
 */
public class BarcodeScannerView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

	/**
	 * Request code for the permission request. start() returns right after asking, so it has to be
	 * called again once the permission is granted.
	 */
	private static final int REQUEST_CAMERA = 0x5CA;

	private BarcodeListener barcodeListener;
	private Camera camera;
	private boolean surfaceReady;
	/**
	 * True from the moment a frame is handed to a decode thread until its result has been posted
	 * back. Frames arriving in between are dropped.
	 */
	private boolean decoding;
	/**
	 * Texts already reported since the last start(). A barcode held in view is decoded on many
	 * frames but reaches the listener once.
	 */
	private final Set<String> reported = new HashSet<String>();
	/**
	 * Shared by the decode threads. The decoding flag admits a new frame only after the previous
	 * result was posted back, so one thread uses it at a time.
	 */
	private final MultiFormatReader reader = new MultiFormatReader();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public BarcodeScannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Surface callbacks keep surfaceReady current and start the preview when the camera is
		// already open.
		getHolder().addCallback(this);
	}

	public void setBarcodeListener(BarcodeListener barcodeListener) {
		this.barcodeListener = barcodeListener;
	}

	public void start() {
		// Without the permission it only asks for it and returns, and the camera stays closed.
		if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			Activity activity = getActivity();
			// A context that wraps no Activity cannot show the request, so nothing is asked.
			if (activity != null) {
				ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
			}
			return;
		}
		try {
			// Each start() begins with an empty set, so barcodes seen before are reported again.
			reported.clear();
			camera = Camera.open();
			camera.setPreviewCallback(this);
			// When the surface does not exist yet, surfaceCreated starts the preview later.
			if (surfaceReady) {
				startPreview();
			}
		} catch (RuntimeException e) {
			L.e("BarcodeScannerView.start", e);
			// Camera.open throws when no camera can be opened. Resetting the field makes stop()
			// and surfaceCreated skip the camera.
			camera = null;
		}
	}

	public void stop() {
		if (camera != null) {
			// The callback is removed before release so no frame is delivered for a released
			// camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	private Activity getActivity() {
		Context context = getContext();
		// Unwraps ContextWrapper layers, such as a themed wrapper around the Activity, until it
		// reaches an Activity or a context that wraps nothing.
		while (context instanceof ContextWrapper && !(context instanceof Activity)) {
			context = ((ContextWrapper) context).getBaseContext();
		}
		return context instanceof Activity ? (Activity) context : null;
	}

	private void startPreview() {
		try {
			// Throws while the surface is not usable. The error goes to L.e and no preview runs.
			camera.setPreviewDisplay(getHolder());
			camera.startPreview();
		} catch (Exception e) {
			L.e("BarcodeScannerView.startPreview", e);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
		if (camera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Only the flag is cleared. A running preview is not stopped here, so stop() is still
		// needed to release the camera.
		surfaceReady = false;
	}

	@Override
	public void onPreviewFrame(final byte[] data, Camera camera) {
		if (decoding) {
			return;
		}
		decoding = true;
		// The preview size tells the luminance source how to lay the frame bytes out as rows.
		final Camera.Size size = camera.getParameters().getPreviewSize();
		new Thread(new Runnable() {
			@Override
			public void run() {
				String text = null;
				try {
					// Covers the whole frame, from 0,0 over width by height, without mirroring.
					PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
					text = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText();
				} catch (ReaderException e) {
					// no barcode in this frame
				} finally {
					// Reset after every attempt, found or not, so the next frame starts from a
					// clean reader state.
					reader.reset();
				}
				final String barcode = text;
				// The flag, the reported set and the listener are only touched on the main thread.
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						decoding = false;
						// A null text means no barcode was found. add returns false for a text
						// already reported, so duplicates stop here.
						if (barcode != null && reported.add(barcode) && barcodeListener != null) {
							barcodeListener.onBarcode(barcode);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Receives each distinct decoded text once per start(), on the main thread.
	 */
	public interface BarcodeListener {
		void onBarcode(String barcode);
	}
}
