package nl.jalsatia.social.custom.viewtopay;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Placeholder until its own issue lands.
 */
public class BarcodeScannerView extends FrameLayout {

	private BarcodeListener barcodeListener;

	public BarcodeScannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBarcodeListener(BarcodeListener barcodeListener) {
		this.barcodeListener = barcodeListener;
	}

	public void start() {
	}

	public void stop() {
	}

	public interface BarcodeListener {
		void onBarcode(String text);
	}
}
