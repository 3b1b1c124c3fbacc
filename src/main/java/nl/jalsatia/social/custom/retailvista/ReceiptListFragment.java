/*
 * Lists the user's receipts. fetchData starts a RequestJsonAsyncTask for list_receipts with
 * jsonAdapter as the receiver of the result. update then turns each entry of "items" into a row
 * through ViewDataHelper.createForReceipt and ends the list's refresh. Tapping a row opens the
 * "receipt" screen with that row's receiptJson metadata.
 */
package nl.jalsatia.social.custom.retailvista;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import nl.jalsatia.social.R;
import nl.jalsatia.social.data.DataViewAdapter;
import nl.jalsatia.social.data.ViewData;
import nl.jalsatia.social.data.ViewDataHelper;
import nl.jalsatia.social.fragments.ListFragmentBase;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.main.FragmentHelper;
import nl.jalsatia.social.main.ThemeHelper;
import nl.jalsatia.social.network.RequestJsonAsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceiptListFragment extends ListFragmentBase
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		JSONAdapter itemsAdapter = new JSONAdapter(getActivity(), R.layout.listitem_receipt);
		setListAdapter(itemsAdapter);

		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void fetchData()
	{
		// The adapter is given to the task as the target for its JSON result, so update runs when
		// the request finishes.
		RequestJsonAsyncTask task = new RequestJsonAsyncTask(jsonAdapter, getActivity(), true, true);
		task.setRequest("servlet/api/retailvista?action=list_receipts");
		task.execute();
	}

	public class JSONAdapter extends DataViewAdapter
	{

		public JSONAdapter(Activity activity, int listViewItemId)
		{
			super(activity, listViewItemId);
		}

		@Override
		public void update(Object data)
		{

			JSONObject json = (JSONObject) data;
			// Cleared before parsing, so a null reply or a reply without "items" shows an empty
			// list.
			items.clear();

			if (json != null && ReceiptListFragment.this.getActivity() != null && ReceiptListFragment.this.getActivity().getIntent() != null)
			{
				try
				{
					if (json.has("items") )
					{
						JSONArray jsonItems = json.getJSONArray("items");
						for (int i = 0; i < jsonItems.length(); ++i)
						{
							JSONObject jsonItem = jsonItems.getJSONObject(i);
							// Building each row is left to ViewDataHelper, which is also where the
							// row's receiptJson metadata comes from.
							ViewData viewData = ViewDataHelper.createForReceipt(jsonItem);
							items.add(viewData);
						}
					}
				}
				catch (JSONException e)
				{
					L.e("JSONAdapter.update", e);
				}
			}

			// Stops the refresh indicator whether or not parsing succeeded.
			ReceiptListFragment.this.listView.onRefreshComplete();
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = super.getView(position, convertView, parent);
			if (v != null)
				ThemeHelper.styleListItem(v, position, items.size());
			return v;
		}
	}

	@Override
	public void onItemClick(int position, ViewData data)
	{
		// Forwards the raw receipt JSON of the tapped row, so the detail screen needs no further
		// request.
		FragmentHelper.startActivity("receipt", getActivity(), data.getMetaData("receiptJson"));
	}
}
