/*
 * Third wizard step, where the user picks exactly one replacement-transport option from a server
 * list. Its structure matches page 2: toolbar "Vorige" and "Volgende" buttons, wizardData loaded
 * from the cache file, and fetchData feeding JSONAdapter.update. Here, though, row clicks and
 * checkbox changes keep at most one stored check flag true. "Volgende" stores the first checked
 * row's JSON as "replacement_transport", rewrites wizardData.json, and opens page 4. If nothing is
 * stored under that key, it shows a dialog instead.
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

public class AppointmentPage3Fragment extends ListFragmentBase {
	
	/**
	 * Wizard state read from wizardData.json, holding what pages 1 and 2 saved. It stays null if
	 * reading fails.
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
                	// Stops at the first checked row. The single-choice handling below normally
                	// allows only one.
                	for(ViewData viewData : jsonAdapter.getViewData()) {
                		Boolean checked = (Boolean)viewData.getViewData().get(R.id.CheckBox);
						if(checked) {
                			wizardData.put("replacement_transport", viewData.getMetaData("json"));
                			break;
                		}
                	}
                	// isNull is also true when the key is absent. A value saved on an earlier pass
                	// stays in the object, though, so the check can pass even when no row is
                	// checked now.
                	if(wizardData.isNull("replacement_transport")) {
        				MessageDialogFragment dialog = new MessageDialogFragment("Geen vervangend vervoer", 
        						"Graag het vervangende vervoer selecteren.");
        				dialog.show(getFragmentManager(), "NO_REPLACEMENT_TRANSPORT");
        				return;
                	} else {
	    				File wizardFile = new File(getActivity().getCacheDir(), "wizardData.json");
	    				IOUtils.writeJsonFile(wizardFile, wizardData);
                		// The file is written before page 4 starts, since each page loads its
                		// state from that file.
                		FragmentHelper.startActivity("nl.jalsatia.social.custom.carsystems.AppointmentPage4Fragment", getActivity());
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
	public void onItemClick(int id, ViewData viewDataChecked) {
		// Acts like a radio group: the clicked row becomes true and every other row false, even if
		// the clicked row was already checked.
		for(ViewData viewData : jsonAdapter.getViewData()) {
			if(viewData == viewDataChecked) {
				viewData.getViewData().put(R.id.CheckBox, true);
			} else {
				viewData.getViewData().put(R.id.CheckBox, false);
			}
		}
		jsonAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void fetchData() {
		final int companyId = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("companyId", 0);
		// The adapter receives the transport list in update, with the same request flags as page
		// 2.
		RequestJsonAsyncTask task = new RequestJsonAsyncTask(jsonAdapter, getActivity(), true, true);
		task.setRequest("servlet/api/carsystems?action=replacement_transports&id=" + companyId);
		task.execute();
	}
	
	public class JSONAdapter extends DataViewAdapter {

		public JSONAdapter(Activity activity, int listViewItemId) {
			super(activity, listViewItemId);
		}
		
	    @Override
	    public void update(Object data) {
	        JSONObject json = (JSONObject)data;
	        items.clear();
	        // Skips filling rows when the reply is null or the fragment no longer has an activity
	        // with an intent, but the list is still cleared.
	        if(json != null && AppointmentPage3Fragment.this.getActivity() != null
	                && AppointmentPage3Fragment.this.getActivity().getIntent() != null) {
				try {
			        JSONArray dataJsonArray = json.optJSONArray("data");
			        if(dataJsonArray != null) {
				        for(int i = 0; i < dataJsonArray.length(); i++) {
				        	JSONObject transportJson = dataJsonArray.getJSONObject(i);
							ViewData viewData = new ViewData();
							viewData.setMetaData("json", transportJson);
							// A missing "Name" throws, stopping the loop after the rows built so
							// far.
							viewData.getViewData().put(R.id.TextViewName, transportJson.getString("Name"));
							viewData.getViewData().put(R.id.CheckBox, false);
			                items.add(viewData);
				        }
			        }
				} catch (JSONException e) {
					L.e("JSONAdapter.update", e);
				}
	        }
            // Done on every path so the refresh indicator ends and the list redraws.
            listView.onRefreshComplete();
            notifyDataSetChanged();
	    }
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			if(view != null) {
		        final ViewData viewData = (ViewData)getItem(position);
		        final CheckBox checkbox = (CheckBox)view.findViewById(R.id.CheckBox);
		        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Checking a box clears every other row's flag, then redraws the list so
						// the other checkboxes show unchecked.
						for(ViewData viewDataThis : getViewData()) {
							if(viewDataThis == viewData) {
								if(isChecked) {
									viewDataThis.getViewData().put(R.id.CheckBox, true);									
								}
							} else {
								viewDataThis.getViewData().put(R.id.CheckBox, false);
							}
						}
						jsonAdapter.notifyDataSetChanged();
					}
		        });
			}
	        return view;
	    }
	}
}
