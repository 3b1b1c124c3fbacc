/*
 * Base for modal dialogs that place a subclass content layout inside the shared dialog frame under
 * a title. onCreateDialog builds the dialog; the first onResume calls onLoadData, by which point
 * getDialog() can find the content views. The positive button closes the dialog only when
 * onSaveData returns true, and the delete button calls onDeleteData.
 */
package nl.jalsatia.social.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import nl.jalsatia.social.R;

public abstract class DialogFragmentBase extends DialogFragment {
	private boolean hasCancel = true;
	private boolean hasDelete;
	/**
	 * Limits onLoadData to the first resume, so resuming later does not overwrite what the user
	 * entered.
	 */
	private boolean loadOnResume = true;
	private int contentLayout;
	private String positiveButtonText;
	private String title;
	
	public DialogFragmentBase(int contentLayout, String title,
			String positiveButtonText) {
		super();
		this.contentLayout = contentLayout;
		this.title = title;
		this.positiveButtonText = positiveButtonText;
		// The back key does not close the dialog; together with setCanceledOnTouchOutside below,
		// only the buttons close it.
		setCancelable(false);
	}
	
	
	public DialogFragmentBase(int contentLayout, String title) {
		this(contentLayout, title, "Opslaan");
	}

	public void setHasCancel(boolean hasCancel) {
		this.hasCancel = hasCancel;
	}

	public void setHasDelete(boolean hasDelete) {
		this.hasDelete = hasDelete;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog, null);
		
		TextView textViewTitle = (TextView)dialogView.findViewById(R.id.textViewTitle);
		textViewTitle.setText(title);
		
		View contentView = getActivity().getLayoutInflater().inflate(contentLayout, null);
		
		LinearLayout content = (LinearLayout)dialogView.findViewById(R.id.content);
		content.addView(contentView);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setView(dialogView)
				.setPositiveButton(positiveButtonText, null);
		
		if (hasCancel) {
			builder.setNegativeButton("Annuleren",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
		}

		if (hasDelete) {
			builder.setNeutralButton("Verwijderen",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					onDeleteData();
				}
			});
		}

		final AlertDialog dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
		    @Override
		    public void onShow(DialogInterface dialogInterface) {
		        // The button exists only once the dialog is shown, so the listener is attached
		        // here and not in the builder.
		        Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		        b.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View view) {
		                if (onSaveData()) {
		                	dialog.dismiss();
		                }
		
		                // Otherwise the dialog stays open.
		            	if (getTargetFragment() != null) {
		            		// The target, if set, receives RESULT_OK with no data intent.
		            		getTargetFragment().onActivityResult(getTargetRequestCode(), android.app.Activity.RESULT_OK, null);
		            	}
		            }
		        });
		    }
		});
		dialog.setCanceledOnTouchOutside(false);
		
		return dialog;
	}

	protected abstract void onLoadData();

	protected abstract boolean onSaveData();

	protected abstract void onDeleteData();

	@Override
	public void onResume() {
		// Runs before super.onResume, once the dialog has been created.
		if (loadOnResume) {
			loadOnResume = false;
			onLoadData();
		}
		
		super.onResume();
	}
}
