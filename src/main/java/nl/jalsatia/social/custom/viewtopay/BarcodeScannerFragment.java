package nl.jalsatia.social.custom.viewtopay;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import nl.jalsatia.social.R;
import nl.jalsatia.social.data.Constants;
import nl.jalsatia.social.main.FragmentHelper;

/**
 * Shows the camera scanner and receives each decoded barcode through the listener it registers on
 * its own view.
 */
public class BarcodeScannerFragment extends Fragment implements BarcodeScannerView.BarcodeListener {
	private FrameLayout mPreviewLayout;
	private BarcodeScannerView mBarcodeScannerView;
	
	/**
	 * Called to have the fragment instantiate its user interface view. This is optional, and non-graphical 
	 * fragments can return null (which is the default implementation). This will be called between
	 * onCreate(Bundle) and onActivityCreated(Bundle). If you return a View from here, you will later be called 
	 * in onDestroyView() when the view is being released.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mainView = inflater.inflate(R.layout.barcode_scanner, null);
		mPreviewLayout = (FrameLayout) mainView.findViewById(R.id.barcode_scanner);
		mBarcodeScannerView = (BarcodeScannerView) mainView.findViewById(R.id.barcode_scanner_view);
		mBarcodeScannerView.setBarcodeListener(this);
		return mainView;
	}
	
	/**
	 * Called when the fragment is visible to the user and actively running. This is generally tied to 
	 * Activity.onResume of the containing Activity's lifecycle. Starts the barcode scanner.
	 */
	@Override
	public void onResume() {
		// The scanner runs only between onResume and onPause, so it is started here and stopped in
		// onPause.
		mBarcodeScannerView.start();
		super.onResume();
	}
	
	/**
	 * Called when the fragment is no longer resumed. This is generally tied to Activity.onPause of the containing 
	 * Activity's lifecycle. Fragments can override this method to do clean-ups
	 */
	@Override
	public void onPause() {
		mBarcodeScannerView.stop();
		super.onPause();
	}

	@Override
	public void onBarcode(String barcode) {
		Log.i(Constants.TAG, "Barcode: " + barcode);
		// Only text starting with "http" opens the browser activity, and that prefix also covers
		// "https"; any other barcode is only logged.
		if (barcode.startsWith("http")) {
			FragmentHelper.startActivity("browser", getActivity(), barcode);
		}
	}
}
