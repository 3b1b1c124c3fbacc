/*
 * Lists the info items of one type for the branch stored as "branchId" in the default shared
 * preferences. The type comes from the "type" argument and is "information" when absent. fetchData
 * requests the list, and the adapter turns each entry of "items" into a news row. A tap hands the
 * row's id to FragmentHelper with the "information" key.
 */
package nl.jalsatia.social.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import nl.jalsatia.social.R;
import nl.jalsatia.social.data.DataViewAdapter;
import nl.jalsatia.social.data.ViewData;
import nl.jalsatia.social.data.ViewDataHelper;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.main.FragmentHelper;
import nl.jalsatia.social.main.ThemeHelper;
import nl.jalsatia.social.network.RequestJsonAsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the info items of one type ("news", "information", ...) of the selected branch. Without a
 * "type" argument it lists the information items.
 */
public class InformationListFragment extends ListFragmentBase {

	private String type;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle arguments = getArguments();
		// getString's default covers a bundle without "type"; the outer check covers a fragment
		// without arguments.
		type = arguments != null ? arguments.getString("type", "information") : "information";
		setListAdapter(new JSONAdapter(getActivity(), R.layout.listitem));
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void fetchData() {
		// 0 when no branch has been stored.
		int branchId = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("branchId", 0);
		RequestJsonAsyncTask task = new RequestJsonAsyncTask(jsonAdapter, getActivity());
		task.setRequest("servlet/info?type=" + type + "&id=" + branchId);
		task.execute();
	}

	@Override
	public void onItemClick(int id, ViewData viewData) {
		FragmentHelper.startActivity("information", getActivity(), id);
	}

	public class JSONAdapter extends DataViewAdapter {

		public JSONAdapter(Activity activity, int listViewItemId) {
			super(activity, listViewItemId);
		}

		@Override
		public void update(Object data) {
			JSONObject json = (JSONObject) data;
			items.clear();
			try {
				JSONArray jsonItems = json.optJSONArray("items");
				// A response without "items" gives an empty list.
				for (int i = 0; jsonItems != null && i < jsonItems.length(); i++) {
					items.add(ViewDataHelper.createForNews(jsonItems.getJSONObject(i)));
				}
			} catch (JSONException e) {
				L.e("InformationListFragment.update", e);
			}
			listView.onRefreshComplete();
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			View itemView = super.getView(position, view, parent);
			// Applied on every bind, recycled views included, with the position and current row
			// count.
			ThemeHelper.styleListItem(itemView, position, items.size());
			return itemView;
		}
	}
}
