/*
 * Callback pair that receives the dialog fragment on a positive or a negative answer.
 */
package nl.jalsatia.social.data;

import android.app.DialogFragment;

public interface DialogListener {
	public void onDialogPositive(DialogFragment dialog);
	public void onDialogNegative(DialogFragment dialog);
}
