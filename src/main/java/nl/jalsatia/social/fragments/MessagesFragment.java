/*
 * Loads the message list from the server API and shows each message as a row. fetchData starts an
 * async request with the adapter attached. The adapter's update reads the "items" array of the
 * response into ViewData rows and refreshes the list. Clicks on messages do nothing.
 */
package nl.jalsatia.social.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import nl.jalsatia.social.R;
import nl.jalsatia.social.data.DataViewAdapter;
import nl.jalsatia.social.data.ViewData;
import nl.jalsatia.social.data.ViewDataHelper;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.main.ThemeHelper;
import nl.jalsatia.social.network.RequestJsonAsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagesFragment extends ListFragmentBase 
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		setListAdapter(new JSONAdapter(getActivity(), R.layout.listitem_message));						// Create & set list adapter
		return super.onCreateView(inflater, container, savedInstanceState);	
	}

	@Override
	public void fetchData() 
	{
		// The adapter is handed to the task. Its update expects a JSONObject that holds an "items"
		// array.
		RequestJsonAsyncTask task = new RequestJsonAsyncTask(jsonAdapter, getActivity(), true, true);
		task.setRequest("servlet/api/message?action=list");
		task.execute();
	}

	@Override
	public void onItemClick(int id, ViewData viewData) 
	{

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
	
		@Override
		public void update(Object data)
		{
			// A response that is not a JSONObject fails on this cast.
			JSONObject json = (JSONObject)data;
			
			items.clear();
			// Rows are built only while the fragment is attached to an activity that has an
			// intent. Otherwise the list stays empty.
			if (json != null && MessagesFragment.this.getActivity() != null && MessagesFragment.this.getActivity().getIntent() != null)
			{
				try 
				{
					// A response without "items" gives an empty list.
					if (json.has("items"))
					{
						JSONArray messages = json.getJSONArray("items");
						for (int i = 0; i < messages.length(); i++)
						{
							JSONObject message = messages.getJSONObject(i);
							ViewData viewData = ViewDataHelper.createForMessage(message);
							items.add(viewData);
						}
					}
				} 
				catch (JSONException exception) 
				{
					// If parsing fails partway, the rows added before the failure are kept. For
					// example, a bad third message leaves two rows.
					L.e("JSONAdapter.update", exception);
				}
			}
			
			// Runs on every path, including a null response or a parse error, so the refresh
			// always ends.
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
