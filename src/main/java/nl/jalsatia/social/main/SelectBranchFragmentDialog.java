/*
 * Dialog for choosing a branch of the stored company. onCreateDialog builds the list and starts a
 * request for the company info, handing the inner JSONAdapter to the task. The adapter's update
 * then fills the list with branches and preselects the stored branchId. Radio clicks mark only the
 * clicked row in the adapter data. OK stores that row's id as branchId and notifies the listener,
 * while cancelling notifies it through onCancel.
 */
package nl.jalsatia.social.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;

import nl.jalsatia.social.R;
import nl.jalsatia.social.data.DataViewAdapter;
import nl.jalsatia.social.data.DialogListener;
import nl.jalsatia.social.data.ViewData;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.network.RequestJsonAsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectBranchFragmentDialog extends DialogFragment {

	/**
	 * Told the outcome: positive after a branch is saved, negative on cancel; may be left null.
	 */
	private DialogListener dialogListener;
	private JSONAdapter jsonAdapter;
	private ListView listView;
	
    public void setListener(DialogListener dialogListener) {
        this.dialogListener = dialogListener;
    }

	
	@SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.activity_select_branch, null);
        builder.setView(view);
		// The adapter is also the request task's handler, so the company answer arrives in
		// JSONAdapter.update.
		jsonAdapter = new JSONAdapter(getActivity(), R.layout.listitem_branch);
		listView = (ListView) view.findViewById(R.id.listViewBranches);
		listView.setAdapter(jsonAdapter);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		int companyId = settings.getInt("companyId", 0);
		RequestJsonAsyncTask requestJsonAsyncTask = new RequestJsonAsyncTask(jsonAdapter, getActivity());
		// With no stored company this asks for id 0.
		requestJsonAsyncTask.setRequest("servlet/companyinfo?action=get&id=" + companyId);
		requestJsonAsyncTask.execute(new String[0]);

		Context context = getActivity().getApplicationContext();
		PublishInfoManager infoManager = PublishInfoManager.getInstance(context);
		boolean branchIsLanguage = infoManager.getBranchIsLanguage();
		// A translated selectBranchTitle from publish info wins; otherwise the title is the
		// language or branch prompt, depending on whether branches stand for languages.
		String title = infoManager.getStringForLocale("selectBranchTitle", getResources().getString(branchIsLanguage ? R.string.selectlanguage : R.string.selectbranch));
		builder.setTitle(title);
		
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
	           public void onClick(DialogInterface dialog, int id) {
	               // cancel goes through onCancel, which reports the negative result to the
	               // listener.
	               getDialog().cancel();
	           }
	       });
		
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
	           public void onClick(DialogInterface dialog, int id) {
				int branchId = jsonAdapter.getSelectedBranchId();
				// Without a selected row nothing is saved and the listener is not called.
				if (branchId > 0) {
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("branchId", branchId);
					editor.commit();
					if (dialogListener != null) {
						dialogListener.onDialogPositive(SelectBranchFragmentDialog.this);
					}
					getDialog().dismiss();
				}
	           }

	       });

        return builder.create();
    }

	@Override
	public void onCancel(DialogInterface dialog) {
		// Reached from the cancel button and from other cancels such as the back key, so each of
		// them reports onDialogNegative.
		if (dialogListener != null) {
			dialogListener.onDialogNegative(SelectBranchFragmentDialog.this);
		}
		super.onCancel(dialog);
	}
	
    public class JSONAdapter extends DataViewAdapter {
		public JSONAdapter(Activity context, int resource) {
			super(context, resource);
		}
		
		/**
		 * Returns the id of the first row marked selected, or 0 when none is marked or the list is
		 * empty.
		 */
		public int getSelectedBranchId() {
			int branchId = 0;
			for (ViewData viewData : items) {
				if (viewData.getMetaDataBoolean("selected", false)) {
					branchId = viewData.getId();
					break;
				}
			}
			return branchId;
		}
	    
	    @Override
	    public void update(Object object) {
	    	JSONObject jsonObject = (JSONObject)object;
			// A null answer leaves the current rows in place; the list is still redrawn.
			if (jsonObject != null) {
				// Old rows are cleared before parsing; if parsing fails partway, the rows read so
				// far remain.
				items.clear();
				
				if (jsonObject.has("branches")) {
					try {
						JSONArray jsonArray = jsonObject.getJSONArray("branches");
						// The adapter's own activity: the dialog may be gone before the answer comes.
						SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
						int selectedBranchId = settings.getInt("branchId", 0);
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject json = (JSONObject)jsonArray.get(i);
							ViewData viewData = new ViewData();
							viewData.setId(json.getInt("id"));
							viewData.getViewData().put(R.id.branchRadioButton, json.getString("name"));
							// Only the row matching the stored branchId starts selected, so with
							// nothing stored no row is checked at first.
							if (json.getInt("id") == selectedBranchId) {
								viewData.setMetaData("selected", true);
							}
							items.add(viewData);
						}
					}
					catch (JSONException e) {
						L.e("JSONAdapter.update", e);
					} 
				}
			}
	        notifyDataSetChanged();
	    }
	    
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	View view = super.getView(position, convertView, parent);
        	
        	final ViewData rowData = (ViewData) getItem(position);
        	
        	RadioButton radioButton = (RadioButton) view.findViewById(R.id.branchRadioButton);
        	// Checked state is reset from the row's metadata on every bind, so recycled views do
        	// not keep a stale check.
        	radioButton.setChecked(rowData.getMetaDataBoolean("selected", false));
        	radioButton.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				for (ViewData viewData : items) {
    					// Marks the clicked row selected and clears every other row, then redraws
    					// so the radio buttons agree.
    					viewData.setMetaData("selected", rowData.getId() == viewData.getId());
    				}
    				notifyDataSetChanged();
    			}
        	});
            return view;
        }
    }
}
