/*
 * Converts dp and sp sizes to whole pixels from the display metrics of the given context.
 */
package nl.jalsatia.social;

import android.content.Context;
import android.util.TypedValue;

/**
 * Converts density independent sizes into pixels for the current screen.
 */
public class ViewHelper {

	/**
	 * Multiplies dp by the screen density and rounds to the nearest pixel. At density 1.5, 15 dp
	 * gives 22.5, which rounds to 23, and 56 dp gives 84.
	 */
	public static int scaleDPtoPixel(Context context, int dp) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
	}

	public static int scaleSPtoPixel(Context context, int sp) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics()));
	}
}
