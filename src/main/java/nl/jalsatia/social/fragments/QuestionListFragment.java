/*
 * Lists the questions for the stored branch, with optional login and messages rows at the top.
 * fetchData requests the list for the branch, and the inner adapter's update rebuilds all rows
 * from the reply. A tap opens a portrait activity chosen by the row's "type" metadata; question
 * rows pass their JSON along for the question screen.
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

import nl.jalsatia.social.R;
import nl.jalsatia.social.data.DataViewAdapter;
import nl.jalsatia.social.data.ViewData;
import nl.jalsatia.social.data.ViewDataHelper;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.main.BasePortraitActivity;
import nl.jalsatia.social.main.ThemeHelper;
import nl.jalsatia.social.network.RequestJsonAsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionListFragment extends ListFragmentBase {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setListAdapter(new JSONAdapter(getActivity(), R.layout.listitem_question));
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void fetchData() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		RequestJsonAsyncTask task = new RequestJsonAsyncTask(jsonAdapter, getActivity());
		// An unset branch reads as 0 and is still requested as id=0.
		int branchId = settings.getInt("branchId", 0);
		task.setRequest("servlet/question?action=list&id=" + branchId);
		task.execute();
	}

	/**
	 * Rows typed "login" or "messages" open those screens. Every other row is treated as a
	 * question and must carry "question" metadata, whose string form becomes the extra that the
	 * question screen parses.
	 */
	@Override
	public void onItemClick(int id, ViewData viewData) {
		if ("login".equals(viewData.getMetaDataString("type"))) {
			Intent intent = new Intent(getActivity(), BasePortraitActivity.class);
			intent.putExtra("activity", "login");
			startActivity(intent);
		} else if ("messages".equals(viewData.getMetaDataString("type"))) {
			Intent intent = new Intent(getActivity(), BasePortraitActivity.class);
			intent.putExtra("activity", "messages");
			startActivity(intent);
		} else {
			Intent intent = new Intent(getActivity(), BasePortraitActivity.class);
			intent.putExtra("activity", "question");
			intent.putExtra("question", viewData.getMetaData("question").toString());
			startActivity(intent);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		update();
	}

	public class JSONAdapter extends DataViewAdapter {

		public JSONAdapter(Activity activity, int listViewItemId) {
			super(activity, listViewItemId);
		}

		/**
		 * Runs with the request's reply, which may be null, and rebuilds the list from scratch.
		 * Login rows come first, then one row per question.
		 */
		public void update(Object data) {
			JSONObject json = (JSONObject) data;
			// Cleared first, so each refresh replaces the rows rather than appending to them.
			items.clear();

			// The adapter's own activity: the answer may come after the fragment was detached.
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
			boolean loginVisible = settings.getBoolean("loginVisible", false);
			if (loginVisible) {
				ViewData loginViewData = new ViewData();
				loginViewData.setLayoutId(R.layout.listitem_communication);
				loginViewData.setMetaData("type", "login");

				boolean loginRegistered = settings.getBoolean("loginRegistered", false);
				// A registered login shows the stored names, blanks if missing, and adds a
				// messages row under it; otherwise only "Inloggen" is shown.
				if (loginRegistered) {
					String firstName = settings.getString("firstname", "");
					String lastName = settings.getString("lastname", "");
					loginViewData.getViewData().put(R.id.textViewName, "Ingelogd als " + firstName + " " + lastName);
				} else {
					loginViewData.getViewData().put(R.id.textViewName, "Inloggen");
				}
				items.add(loginViewData);

				if (loginRegistered) {
					ViewData messagesViewData = new ViewData();
					messagesViewData.setLayoutId(R.layout.listitem_communication);
					messagesViewData.setMetaData("type", "messages");
					messagesViewData.getViewData().put(R.id.textViewName, "Lees uw berichten");
					items.add(messagesViewData);
				}
			}

			// Question rows are added only for a non-null reply while the fragment is still
			// attached; otherwise the list keeps just the login rows.
			if (json != null && QuestionListFragment.this.getActivity() != null && QuestionListFragment.this.getActivity().getIntent() != null) {
				try {
					if (json.has("items")) {
						JSONArray questionItems = json.getJSONArray("items");
						for (int i = 0; i < questionItems.length(); i++) {
							JSONObject question = questionItems.getJSONObject(i);
							ViewData viewData = ViewDataHelper.createForQuestion(question);
							items.add(viewData);
						}
					}
				} catch (JSONException e) {
					L.e("JSONAdapter.update", e);
				}
			}

			// Runs on every path, including a null reply or a JSON error, before the list is
			// redrawn.
			listView.onRefreshComplete();
			notifyDataSetChanged();
		}

		/**
		 * Passes the position and total row count, so the theme can style each row by its place in
		 * the list.
		 */
		public View getView(int position, View view, ViewGroup parent) {
			View itemView = super.getView(position, view, parent);
			if (itemView != null) {
				ThemeHelper.styleListItem(itemView, position, items.size());
			}
			return itemView;
		}

	}
}
