/*
 * Shows the user's card number as a barcode. It reads the externalId preference and picks ITF or
 * CODE_128 from the branch setting "barcodeFormat", where ITF is the default. It renders the
 * barcode with ZXing into a 250×100 dp bitmap and shows the number as text beside it. With no
 * stored id it shows only a message. onResume applies the theme background.
 */
package nl.jalsatia.social.custom.retailvista;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Map;

import nl.jalsatia.social.R;
import nl.jalsatia.social.ViewHelper;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.main.BranchManager;
import nl.jalsatia.social.main.ThemeHelper;

public class BarcodeFragment extends Fragment
{
	/**
	 * Opaque ARGB colours for the barcode's set and unset modules.
	 */
	private static final int WHITE = 0xFFFFFFFF;
	private static final int BLACK = 0xFF000000;
	private TextView barcodeTextView;
	private ImageView barcodeImageView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.barcode_fragment_layout, container, false);
		try
		{
			barcodeTextView = (TextView) view.findViewById(R.id.textViewBarcode);
			barcodeImageView = (ImageView) view.findViewById(R.id.barcodeImageView);
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
			String externalId = preferences.getString("externalId", null);
			if (externalId != null)
			{
				// Any setting other than the two names keeps ITF but skips the padding below.
				BarcodeFormat format = BarcodeFormat.ITF;
				String barcodeType = BranchManager.getInstance().getBranchInfoString("barcodeFormat", "ITF");
				if ("ITF".equals(barcodeType))
				{
					format = BarcodeFormat.ITF;
					// Left-pads ITF ids to at least eight digits, so "123" becomes "00000123".
					// Longer ids are left as they are.
					while (externalId.length() < 8)
					{
						externalId = "0" + externalId;
					}
				}
				else if ("CODE_128".equals(barcodeType))
				{
					format = BarcodeFormat.CODE_128;
				}
				
				barcodeTextView.setText(externalId);
				
				// The size is given in dp and converted to pixels. A null bitmap from an
				// unsupported format clears the image view.
				Bitmap bitmap = encodeAsBitmap(externalId, ViewHelper.scaleDPtoPixel(getActivity(),250), ViewHelper.scaleDPtoPixel(getActivity(),100), format);

				
				
				barcodeImageView.setImageBitmap(bitmap);
			}
			else
			{
				barcodeTextView.setText("Pasnummer niet bekend");
			}
		}
		catch (WriterException e)
		{
			L.e("BarcodeFragment", e);
		}
		return view;
	}
	
	@Override
	public void onResume()
	{
		ThemeHelper.styleBackground(getActivity(), getView());
		
		super.onResume();
	}


	/**
	 * Returns null for null contents or when the writer rejects the content or format with
	 * IllegalArgumentException. WriterException is passed to the caller.
	 */
	private Bitmap encodeAsBitmap(String contentsToEncode, int width, int height, BarcodeFormat format) throws WriterException {
		if (contentsToEncode == null) {
			return null;
		}
		// No hints, so the writer uses its default encoding options.
		Map<EncodeHintType,Object> hints = null;
		
		MultiFormatWriter writer;
		BitMatrix result;
		try {
			writer = new MultiFormatWriter();
			result = writer.encode(contentsToEncode, format, width, height, hints);
		} catch (IllegalArgumentException iae) {
			// Unsupported format
			return null;
		}
		// Uses the matrix's own size, which the writer may make larger than the requested width
		// and height.
		int w = result.getWidth();
		int h = result.getHeight();
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++) {
			// Row-major layout: pixel (x, y) sits at y·w + x, so with w = 500 the pixel (3, 2) is
			// at index 1003.
			int offset = y * w;
			for (int x = 0; x < w; x++) {
				pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return bitmap;
	  }

}
