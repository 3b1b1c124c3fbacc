/*
 * Lets the user view and edit a list of profile items held as a JSON array that arrives in the
 * hosting activity's intent under the "id" extra. fetchData parses that extra and hands it to the
 * inner adapter, whose update stores it in profileItemJsonArray and builds one row per object.
 * Clicking a row or the add menu item records selectedIndex and opens ProfileItemFragment for that
 * single object. onActivityResult then writes the edited object back at selectedIndex, or removes
 * that entry. On back, the whole current array is returned to the caller as the "result" extra.
 */
package nl.jalsatia.social.fragments.login;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;

import nl.jalsatia.social.R;
import nl.jalsatia.social.data.Constants;
import nl.jalsatia.social.data.DataViewAdapter;
import nl.jalsatia.social.data.ViewData;
import nl.jalsatia.social.fragments.ListFragmentBase;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.main.FragmentHelper;
import nl.jalsatia.social.main.GenericFragmentActivity;
import nl.jalsatia.social.main.ThemeHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileItemListFragment extends ListFragmentBase implements GenericFragmentActivity.BackPressedListener
{
	/**
	 * Request code for ProfileItemFragment, checked again in onActivityResult.
	 */
	private static final int REQUEST_CODE_PROFILE_ITEM = 1;
	/**
	 * Working list shared by the fragment and its adapter; it is assigned only through
	 * JSONAdapter.update and the menu and delete paths below.
	 */
	private JSONArray profileItemJsonArray;
	/**
	 * Position of the entry being edited, so the editor's result can be put back at, or removed
	 * from, the same slot.
	 */
	private int selectedIndex;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		setListAdapter(new JSONAdapter(this.getActivity(), R.layout.listitem));
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		// Without this, Android would not call onCreateOptionsMenu, and the add button would not
		// appear.
		setHasOptionsMenu(true);

		return rootView;
	}

	@Override
	public void fetchData()
	{
		try
		{
			Intent intent = getActivity().getIntent();
			if (intent != null)
			{
				// The extra is a serialized JSON array; a missing extra leaves a list with only
				// the header.
				String jsonString = getActivity().getIntent().getStringExtra("id");
				if (jsonString != null)
				{
					JSONArray json = new JSONArray(jsonString);
					jsonAdapter.update(json);
				}
				else
					jsonAdapter.update(null);
			}
		}
		catch (JSONException e)
		{
			// On malformed JSON the adapter is not updated, so the previous rows stay.
			L.e("ProfileItemListFragment.fetchData", e);
		}
	}

	@Override
	public void onItemClick(int id, ViewData viewdata)
	{
		try
		{
			Object metaData = viewdata.getMetaData("index");
			// Only item rows carry "index" metadata, so clicks on the header are ignored.
			if (metaData != null)
			{
				String json = viewdata.getMetaDataString("json");
				selectedIndex = viewdata.getMetaDataInteger("index");
				FragmentHelper.startActivityForResult(ProfileItemFragment.class, getActivity(), REQUEST_CODE_PROFILE_ITEM, json);
			}
		}
		catch (Exception e)
		{
			L.e("ProfileItemListFragment.onItemClick", e);
		}
	}

	@Override
	public boolean onBackPressed()
	{
		try
		{
			Intent returnIntent = new Intent();
			// With no loaded array the caller gets "[]", never a missing extra.
			returnIntent.putExtra("result", profileItemJsonArray != null ? profileItemJsonArray.toString() : new JSONArray().toString());
			getActivity().setResult(Activity.RESULT_OK, returnIntent);
		}
		catch (Exception e)
		{
			L.e("ProfileItemListFragment.onBackPressed", e);
		}

		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);

		if (resultCode == Activity.RESULT_OK)
			switch (requestCode)
			{
			case REQUEST_CODE_PROFILE_ITEM:
				try
				{
					if (intent != null && intent.hasExtra("result"))
					{
						String result = intent.getStringExtra("result");
						// The length check keeps put from writing past the array, for example if
						// the list was rebuilt while the editor was open.
						if (result != null && profileItemJsonArray != null && profileItemJsonArray.length() > selectedIndex)
						{
							JSONObject json = new JSONObject(result);
							// put with an index replaces the element, so with three items and
							// selectedIndex 1 only the second item changes.
							profileItemJsonArray.put(selectedIndex, json);
							// Update list
							jsonAdapter.update(profileItemJsonArray);
						}
					}
				}
				catch (Exception e)
				{
					L.e("AccountFragment.onActivityResult", e);
				}

				break;
			}
		else
		{
			// Any result other than RESULT_OK removes the entry at selectedIndex; this also drops
			// the blank object that the add menu appended when the editor is left without saving.
			try
			{
				// Delete
				JSONArray temp = new JSONArray();
				// Copies every element except selectedIndex: [a, b, c] with selectedIndex 1 gives
				// [a, c].
				for (int i = 0; i < profileItemJsonArray.length(); i++)
				{
					if (i != selectedIndex)
						temp.put(profileItemJsonArray.get(i));
				}

				profileItemJsonArray = new JSONArray();
				for (int i = 0; i < temp.length(); i++)
					profileItemJsonArray.put(temp.get(i));

				L.d(profileItemJsonArray);

				// Update list
				jsonAdapter.update(profileItemJsonArray);
			}
			catch (Exception e)
			{
				L.e("AccountFragment.onActivityResult", e);
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		menu.clear();

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		BitmapDrawable drawable = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_menu_add));
		// Tints the add icon with the stored header text color, black when no color is saved.
		drawable.setColorFilter(Color.parseColor(sharedPreferences.getString("headerTextColor", "#000000")), PorterDuff.Mode.SRC_ATOP);
		// Item id 2 is the value that onOptionsItemSelected matches.
		menu.add(Menu.NONE, 2, 0, "Toevoegen").setIcon(drawable).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;

		switch (item.getItemId())
		{
		case 2:
			if (profileItemJsonArray == null)
				profileItemJsonArray = new JSONArray();

			JSONObject json = new JSONObject();
			// The empty object is appended first so the editor's result has a slot to replace; the
			// list is not redrawn until the result comes back.
			profileItemJsonArray.put(json);
			selectedIndex = profileItemJsonArray.length() - 1;

			FragmentHelper.startActivityForResult(ProfileItemFragment.class, getActivity(), REQUEST_CODE_PROFILE_ITEM, json.toString());
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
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
			// Every rebuild makes the passed array the fragment's working list, including null.
			profileItemJsonArray = (JSONArray) data;
			items.clear();

			// Header
			ViewData header = new ViewData();
			header.setLayoutId(R.layout.listitem_header_large);

			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
			int companyId = sharedPreferences.getInt("companyId", 0);
			// Header title and description are set only for the two known company ids; any other
			// id leaves the header texts unset.
			switch (companyId)
			{
			case Constants.COMPANYID_DOBEY:
				header.getViewData().put(R.id.textViewTitle, "Dieren");
				header.getViewData().put(R.id.textViewDescription, "Met de + rechtsboven kunt u uw dieren toevoegen. Zo kunnen wij u beter van dienst zijn.");
				break;

			case Constants.COMPANYID_ASK_VAKGARAGE:
				header.getViewData().put(R.id.textViewTitle, "Kentekens");
				header.getViewData().put(R.id.textViewDescription, "Met de + rechtsboven kunt u uw kentekens toevoegen. Zo kunnen wij u beter van dienst zijn.");
				break;
			}

			items.add(header);

			if (profileItemJsonArray != null && getActivity() != null && getActivity().getIntent() != null)
			{
				try
				{
					for (int i = 0; i < profileItemJsonArray.length(); i++)
					{
						JSONObject json = profileItemJsonArray.getJSONObject(i);
						ViewData viewData = new ViewData();

						// getString throws when "name" is missing; the catch below then keeps the
						// rows already added and skips the rest.
						viewData.getViewData().put(R.id.TextViewName, json.getString("name"));

						// A temporary image file takes precedence over a stored image id; with
						// neither, the row gets no image.
						if (!json.isNull("imageTempFile"))
							viewData.getViewData().put(R.id.imageViewInfo, new File(json.getString("imageTempFile")));
						else if (!json.isNull("imageId"))
							viewData.getViewData().put(R.id.imageViewInfo, json.getInt("imageId"));

						viewData.setMetaData("json", json.toString());
						// Read back by onItemClick to know which entry to edit.
						viewData.setMetaData("index", i);
						items.add(viewData);
					}
				}
				catch (JSONException e)
				{
					L.e("JSONAdapter.update", e);
				}
			}

			listView.onRefreshComplete();
			notifyDataSetChanged();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			View result = super.getView(position, convertView, parent);

			// Styling gets the position and the total row count, header included.
			if (result != null)
				ThemeHelper.styleListItem(result, position, items.size());

			return result;
		}
	}
}
