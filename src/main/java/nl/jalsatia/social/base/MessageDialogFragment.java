/*
 * Shows a fixed message in the shared dialog frame with only a "Sluiten" button; saving always
 * succeeds, so that button simply closes it.
 */
package nl.jalsatia.social.base;

import android.widget.TextView;

import nl.jalsatia.social.R;

public class MessageDialogFragment extends DialogFragmentBase {
	private String message;
	
	public MessageDialogFragment(String title, String message) {
		super(R.layout.dialog_message, title, "Sluiten");
		this.message = message;
		setHasCancel(false);
	}

	@Override
	protected void onLoadData() {
		// The message view is looked up on the dialog, so the text is set on the first resume.
		TextView textViewMessage = (TextView)getDialog().findViewById(R.id.textViewMessage);
		textViewMessage.setText(message);
	}

	@Override
	protected boolean onSaveData() {
		return true;
	}

	@Override
	protected void onDeleteData() {		
	}
}
