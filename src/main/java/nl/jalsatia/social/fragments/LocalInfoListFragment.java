/*
 * Shows one list that merges information pushed by the beacon manager with catalog items found by
 * GPS. onResume registers for beacon info, starts the beacon service and, when settings allow,
 * starts the location manager. onPause undoes both. Each callback stores its source's latest list
 * and rebuilds the adapter from both lists. The adapter turns each JSON object into a ViewData and
 * tags it with a list_item_type, which onItemClick uses to choose which screen to open.
 */
package nl.jalsatia.social.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import nl.jalsatia.social.R;
import nl.jalsatia.social.bluetooth.BeaconManager;
import nl.jalsatia.social.bluetooth.BeaconService;
import nl.jalsatia.social.data.Constants;
import nl.jalsatia.social.data.DataViewAdapter;
import nl.jalsatia.social.data.ViewData;
import nl.jalsatia.social.data.ViewDataHelper;
import nl.jalsatia.social.main.BasePortraitActivity;
import nl.jalsatia.social.main.LocationManager;
import nl.jalsatia.social.main.ThemeHelper;

import org.json.JSONObject;

public class LocalInfoListFragment extends ListFragmentBase implements BeaconManager.BeaconInfoListener, LocationManager.LocationItemListener 
{
	private List<JSONObject>			infoForBeacon;
	private List<JSONObject>			itemsForGps;
	private LocationManager				locationManager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// Creating the adapter here means callbacks that arrive before the view exists are skipped
		// by combineAndUpdateJson. Their lists are still kept, so the next callback shows them.
		setListAdapter(new JSONAdapter(getActivity(), R.layout.listitem));								// Create & set list adapter
		return super.onCreateView(inflater, container, savedInstanceState);	
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// Both sources start with no results. combineAndUpdateJson treats null as an empty list.
		infoForBeacon = null;
		itemsForGps = null;
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() 
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		BeaconManager.getInstance().addInfoListener(this);
		
		// Start beacon service
		Intent intent = new Intent(getActivity(), BeaconService.class);
		getActivity().startService(intent);
		
		// Start LocationManager for catalog items
		boolean catalogGps = settings.getBoolean("catalogGps", false);
		// A companyId of 0 is the default and means no company is stored, which the condition
		// excludes.
		int companyId = settings.getInt("companyId", 0);
		if (catalogGps && companyId != 0 && companyId != Constants.COMPANYID_SCHOONHOVEN)  // Skip when no company is set, and for company 11285
		{
			// The fragment only listens for GPS items while it is resumed. locationManager stays
			// null whenever this branch is skipped.
			locationManager = LocationManager.getInstance();
			locationManager.start(getActivity());
			locationManager.addItemListener(this);
		}
		
		super.onResume();
	}

	@Override
	public void onPause() 
	{
		// A non-null locationManager shows that onResume started it, so only then is it stopped.
		if (locationManager != null)
		{
			locationManager.removeItemListener(this);
			locationManager.stop();
			// Clearing the field makes the next onResume read the settings again before
			// restarting.
			locationManager = null;
		}
		BeaconManager.getInstance().removeInfoListener(this);
		super.onPause();
	}
	
	/**
	 * Left empty because the data is pushed by the beacon and location callbacks.
	 */
	@Override
	public void fetchData() 
	{

	}

	@Override
	public void onBeaconInfo(List<JSONObject> jsonList) 
	{
		// Replaces this source's previous list rather than adding to it. The GPS list is kept.
		infoForBeacon = jsonList;
		combineAndUpdateJson();
	}
	
	@Override
	public void onLocationItems(List<JSONObject> jsonList) 
	{
		itemsForGps = jsonList;
		combineAndUpdateJson();
	}
	
	/**
	 * Beacon entries always come first. For example, 2 beacon objects and 3 GPS objects give a
	 * 5-item list whose first two items are beacon entries.
	 */
	protected void combineAndUpdateJson()
	{
		if (jsonAdapter != null)
		{
			List<JSONObject> combinedList = new ArrayList<JSONObject>();
			if (infoForBeacon != null)
				combinedList.addAll(infoForBeacon);
			if (itemsForGps != null)
				combinedList.addAll(itemsForGps);	

			jsonAdapter.update(combinedList);
		}
	}

	@Override
	public void onItemClick(int id, ViewData viewData) 
	{
		// The type was set in JSONAdapter.update, so only "info" and "catalog_item" occur. Any
		// other value would do nothing.
		String viewDataType = viewData.getMetaDataString("list_item_type");
		
		if (viewDataType.equals("info"))																// Start information activity on click
		{
			Intent intent = new Intent(getActivity(), BasePortraitActivity.class);
			intent.putExtra("activity", "information");
			// Info items pass the click id, while catalog items pass the ViewData's own id.
			intent.putExtra("id", id);
			startActivity(intent);
		}
		else if	(viewDataType.equals("catalog_item"))
		{
			Intent intent = new Intent(getActivity(), BasePortraitActivity.class);
			intent.putExtra("activity", "catalogitem");
			intent.putExtra("id", viewData.getId());
			startActivity(intent);
		}
	}

	
	/*
	 *	JSONAdapter handles data set for list view basically.
	 *	Method 'update' refreshes the view.
	 */
	
	public class JSONAdapter extends DataViewAdapter 
	{	
		public JSONAdapter(Activity activity, int listViewItemId) 
		{
			super(activity, listViewItemId);
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public void update(Object data)
		{
			// The caller must pass a List of JSONObject, as combineAndUpdateJson does.
			List<JSONObject> json = (List<JSONObject>)data;

			// Clearing first means a null list or a detached fragment leaves the list empty.
			items.clear();
			if (json != null && LocalInfoListFragment.this.getActivity() != null)
			{
				for (int i = 0; i < json.size(); i++)													// Fill items list
				{
					JSONObject jsonData = json.get(i);
					ViewData viewData = null;
					// "name" is checked before "description", so an object with both becomes a
					// catalog item. Objects with neither key are dropped.
					if (jsonData.has("name"))
					{
						viewData = ViewDataHelper.createForCatalogItem(jsonData);		// Catalog item
						viewData.setMetaData("list_item_type", "catalog_item");
					}
					else if (jsonData.has("description"))
					{
						viewData = ViewDataHelper.createForNews(jsonData);						// Companyinfo
						viewData.setMetaData("list_item_type", "info");
					}
					if (viewData != null)
						items.add(viewData);
				}
			}
			
			// Called even when nothing was added, so the list always leaves its refreshing state.
			listView.onRefreshComplete();
			notifyDataSetChanged();
		}
		
	    @Override
	    public View getView(int position, View view, ViewGroup parent) 
	    {
	    	View itemView = super.getView(position, view, parent);
	    	if (itemView != null)
	    		ThemeHelper.styleListItem(itemView, position, items.size());
	    	return itemView;
	    }
	}// class

}
