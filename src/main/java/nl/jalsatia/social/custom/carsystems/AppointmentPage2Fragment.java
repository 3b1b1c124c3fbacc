/*
 * Second wizard step, listing the server's activities with checkboxes so the user can pick
 * several. onCreateView adds "Vorige" and "Volgende" buttons to the toolbar, attaches the adapter,
 * and loads wizardData from the cache file that page 1 wrote. fetchData requests the activity
 * list, and JSONAdapter.update turns each entry into an unchecked row. Row clicks and checkbox
 * changes both record the checked state in each ViewData under R.id.CheckBox. "Volgende" gathers
 * the JSON of the checked rows into "activities", rewrites the cache file, and opens page 3.
 */
package nl.jalsatia.social.custom.carsystems;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import java.io.File;

import nl.jalsatia.social.R;
import nl.jalsatia.social.ViewHelper;
import nl.jalsatia.social.base.MessageDialogFragment;
import nl.jalsatia.social.data.DataViewAdapter;
import nl.jalsatia.social.data.ViewData;
import nl.jalsatia.social.fragments.ListFragmentBase;
import nl.jalsatia.social.helper.IOUtils;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.main.FragmentHelper;
import nl.jalsatia.social.network.RequestJsonAsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentPage2Fragment extends ListFragmentBase {
	
	/**
	 * Loaded from wizardData.json. If reading fails it stays null, and the put in the "Volgende"
	 * handler then throws into its catch block, which only logs the error.
	 */
	private JSONObject wizardData;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setShowToolBar(true);
		setHideBackButton(true);
		setStyleBackground(false);
		
	    View view = super.onCreateView(inflater, container, savedInstanceState);

	    int marginButtons = ViewHelper.scaleDPtoPixel(getActivity(), 3);
	    
	    TypedValue flatbutton = new TypedValue();
	    getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, flatbutton, true);
	    
	    Button buttonPrevious = new Button(getActivity());
	    RelativeLayout.LayoutParams paramsPrev = new RelativeLayout.LayoutParams(ViewHelper.scaleDPtoPixel(getActivity(), 120), RelativeLayout.LayoutParams.WRAP_CONTENT);
	    paramsPrev.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	    paramsPrev.setMargins(marginButtons, marginButtons, marginButtons, marginButtons);
	    buttonPrevious.setLayoutParams(paramsPrev);
	    buttonPrevious.setBackgroundResource(flatbutton.resourceId);
	    buttonPrevious.setText("Vorige");
	    buttonPrevious.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
	    buttonPrevious.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Going back finishes this activity. Changes made here are saved to the file only
				// by "Volgende".
				getActivity().finish();
			}
	    });
	    getToolbar().addView(buttonPrevious);

	    Button buttonNext = new Button(getActivity());
	    RelativeLayout.LayoutParams paramsNext = new RelativeLayout.LayoutParams(ViewHelper.scaleDPtoPixel(getActivity(), 120), RelativeLayout.LayoutParams.WRAP_CONTENT);
	    paramsNext.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	    paramsNext.setMargins(marginButtons, marginButtons, marginButtons, marginButtons);
	    buttonNext.setLayoutParams(paramsNext);
	    buttonNext.setBackgroundResource(flatbutton.resourceId);
	    buttonNext.setText("Volgende");
	    buttonNext.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
	    buttonNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					JSONArray activitiesJsonArray = new JSONArray();
                	// The stored check flags, not the CheckBox views, decide the selection, so
                	// rows scrolled out of view still count.
                	for(ViewData viewData : jsonAdapter.getViewData()) {
                		Boolean checked = (Boolean)viewData.getViewData().get(R.id.CheckBox);
						if(checked)
							activitiesJsonArray.put(viewData.getMetaData("json"));
                	}
                	// At least one activity is required before the wizard moves on.
                	if(activitiesJsonArray.length()==0) {
        				MessageDialogFragment dialog = new MessageDialogFragment("Geen activiteit", 
        						"Graag de activiteiten selecteren die u uitgevoerd wilt hebben.");
                		dialog.show(getFragmentManager(), "NO_ACTIVITY");
                	} else {
	    				// Replaces any earlier "activities" array, so going back and forward again
	    				// stores only the current choice.
	    				wizardData.put("activities", activitiesJsonArray);
	    				File wizardFile = new File(getActivity().getCacheDir(), "wizardData.json");
	    				IOUtils.writeJsonFile(wizardFile, wizardData);
                		FragmentHelper.startActivity("nl.jalsatia.social.custom.carsystems.AppointmentPage3Fragment", getActivity());
                	}
				} catch (Exception e) {
					L.e("", e);
				}
			}
	    });
	    getToolbar().addView(buttonNext);
	    
	    setListAdapter(new JSONAdapter(getActivity(), R.layout.listitem_checkbox));
	    
		try {
			File wizardFile = new File(getActivity().getCacheDir(), "wizardData.json");
			wizardData = IOUtils.readJsonFile(wizardFile);
		} catch (Exception e) {
			L.e("", e);
		}
	    
	    return view;
	}
	
	@Override
	public void onItemClick(int id, ViewData viewData) {
		// Flips this row's stored flag. The redraw triggered by notifyDataSetChanged then shows
		// the new state.
		Boolean checked = (Boolean)viewData.getViewData().get(R.id.CheckBox);
		viewData.getViewData().put(R.id.CheckBox, !checked);
		jsonAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void fetchData() {
		final int companyId = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("companyId", 0);
		// The adapter is the handler, so the server reply arrives in JSONAdapter.update.
		RequestJsonAsyncTask task = new RequestJsonAsyncTask(jsonAdapter, getActivity(), true, true);
		task.setRequest("servlet/api/carsystems?action=activities&id=" + companyId);
		task.execute();
	}
	
	public class JSONAdapter extends DataViewAdapter {

		public JSONAdapter(Activity activity, int listViewItemId) {
			super(activity, listViewItemId);
		}
		
	    @Override
	    public void update(Object data) {
            // The list is cleared first, so a null reply or a detached fragment leaves an empty
            // list rather than stale rows.
            JSONObject json = (JSONObject) data;
            items.clear();
            // The activity and its intent are checked because the reply can arrive after the
            // fragment is gone.
            if (json != null && AppointmentPage2Fragment.this.getActivity() != null
                    && AppointmentPage2Fragment.this.getActivity().getIntent() != null) {
                try {
                    JSONArray dataJsonArray = json.optJSONArray("data");

                    if (dataJsonArray != null) {
                        for (int i = 0; i < dataJsonArray.length(); i++) {
                            JSONObject activityJson = dataJsonArray.getJSONObject(i);
                            ViewData viewData = new ViewData();
                            viewData.setMetaData("json", activityJson);
                            // getString throws if "Name" is missing. That ends the loop, logs the
                            // error, and keeps only the rows added before that entry.
                            viewData.getViewData().put(R.id.TextViewName, activityJson.getString("Name"));
                            viewData.getViewData().put(R.id.CheckBox, false);
                            items.add(viewData);
                        }
                    }
                } catch (JSONException e) {
                    L.e("JSONAdapter.update", e);
                }
            }
            // Runs on every path, so the pull-to-refresh indicator stops even when nothing was
            // loaded.
            listView.onRefreshComplete();
            notifyDataSetChanged();
	    }
		
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			if(view != null) {
		        final ViewData viewData = (ViewData)getItem(position);
		        final CheckBox checkbox = (CheckBox)view.findViewById(R.id.CheckBox);
		        // A listener is set each time a row view is bound, so a recycled view writes to
		        // the ViewData of its current position.
		        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						viewData.getViewData().put(R.id.CheckBox, isChecked);
					}
		        });
			}
	        return view;
	    }
	}
}
