/*
 * Shows a set of top-50 charts one at a time, with a coloured toolbar for paging between them.
 * fetchData sends a history request built from the stored company id and an optional intent extra.
 * The adapter's update takes the parsed JSON object, keeps its "items" array of charts and resets
 * the shared index to 0. refreshView then rebuilds the rows from the chart at that index, sets the
 * date label and shows or hides the two paging buttons. The button handlers only move index and
 * call refreshView again, and tapping a row opens the song screen with that row's JSON.
 */
package nl.jalsatia.social.custom.top50;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import nl.jalsatia.social.R;
import nl.jalsatia.social.ViewHelper;
import nl.jalsatia.social.data.DataViewAdapter;
import nl.jalsatia.social.data.ViewData;
import nl.jalsatia.social.fragments.ListFragmentBase;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.main.FragmentHelper;
import nl.jalsatia.social.main.ThemeHelper;
import nl.jalsatia.social.network.RequestJsonAsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Top50ListFragment extends ListFragmentBase
{
	/**
	 * Chart array from the latest response. It stays null until update finds an "items" key, and
	 * while it is null refreshView only clears the rows.
	 */
	private JSONArray listOfLists;
	/**
	 * Position in listOfLists of the chart on screen. Each update sets it to 0 and each toolbar
	 * button moves it by one.
	 */
	private int index;
	/**
	 * Taken when the fragment is created, so update first shows that moment's date. refreshView
	 * then replaces it with the chart's own date.
	 */
	private Calendar cal = Calendar.getInstance();
	/**
	 * Formats the day number followed by the full month name in the device locale.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("d MMMM", Locale.getDefault());
	private TextView dateTextView;
	private Button nextButton;
	private Button prevButton;

	public Top50ListFragment()
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View view = super.onCreateView(inflater, container, savedInstanceState);

		setListAdapter(new JSONAdapter(getActivity(), R.layout.listitem_top50));
		RelativeLayout toolbarView = new RelativeLayout(getActivity());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		toolbarView.setBackgroundColor(Color.parseColor("#771c31"));
		toolbarView.setLayoutParams(params);
		// Inserted as child 0 of masterView, so the toolbar comes before the base layout's other
		// children.
		masterView.addView(toolbarView, 0);

		prevButton = new Button(getActivity());
		// The width is 100 dp converted to pixels, while the margins are raw pixels.
		params = new RelativeLayout.LayoutParams(ViewHelper.scaleDPtoPixel(getActivity(), 100), RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(20, 20, 5, 20);
		prevButton.setText("Vorige");
		prevButton.setTextColor(Color.WHITE);
		prevButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		prevButton.setLayoutParams(params);
		prevButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// "Vorige" moves to the next higher index. refreshView bounds the value and hides
				// this button on the last entry.
				index++;
				((JSONAdapter) jsonAdapter).refreshView();
			}
		});
		toolbarView.addView(prevButton);

		nextButton = new Button(getActivity());
		params = new RelativeLayout.LayoutParams(ViewHelper.scaleDPtoPixel(getActivity(), 100), RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(5, 20, 20, 20);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		nextButton.setText("Volgende");
		nextButton.setTextColor(Color.WHITE);
		nextButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		nextButton.setLayoutParams(params);
		nextButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				index--;
				((JSONAdapter) jsonAdapter).refreshView();
			}
		});
		// Starts hidden because index begins at 0. refreshView shows it again once index is above
		// 0.
		nextButton.setVisibility(View.GONE);
		toolbarView.addView(nextButton);

		dateTextView = new TextView(getActivity());
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(20, 20, 20, 20);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		dateTextView.setLayoutParams(params);
		// Stays empty until the first update sets a date.
		dateTextView.setText("");
		dateTextView.setTextColor(Color.WHITE);
		dateTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		toolbarView.addView(dateTextView);

		return view;
	}

	public class JSONAdapter extends DataViewAdapter
	{
		public JSONAdapter(Activity activity, int listViewItemId)
		{
			super(activity, listViewItemId);
		}

		@Override
		public void update(Object result)
		{
			// Null check because update can run before onCreateView has made the label.
			if (dateTextView != null)
			{
				dateTextView.setText(dateFormat.format(cal.getTime()));
			}

			JSONObject data = (JSONObject) result;

			items.clear();

			// If the data or the activity is missing, the rows stay cleared and the refresh is
			// still ended below.
			if (data != null && getActivity() != null && getActivity().getIntent() != null)
			{
				try
				{
					if (data.has("items"))
					{
						listOfLists = data.getJSONArray("items");

						// Every new response goes back to the first chart, even after paging.
						index = 0;

						refreshView();
					}
				}
				catch (JSONException e)
				{
					L.e("JSONAdapter.update", e);
				}
			}

			// Reached on every path, including a JSON error, so the list's refresh state always
			// ends.
			listView.onRefreshComplete();
			this.notifyDataSetChanged();
		}

		public void refreshView()
		{
			items.clear();

			try
			{
				if (listOfLists != null)
				{
					if (index > listOfLists.length())
					{
						index = listOfLists.length();
					}
					if (index < 0)
					{
						index = 0;
					}
					// Worked example with 3 charts: index 0 hides Volgende and shows Vorige, index
					// 1 shows both, and index 2 hides Vorige. With a single chart, both buttons
					// are hidden.
					if (index == 0)
					{
						nextButton.setVisibility(View.GONE);
					}
					else
					{
						nextButton.setVisibility(View.VISIBLE);
					}
					if (index == listOfLists.length() - 1)
					{
						prevButton.setVisibility(View.GONE);
					}
					else
					{
						prevButton.setVisibility(View.VISIBLE);
					}

					// An empty chart array adds no rows and leaves the date label as update set
					// it.
					if (listOfLists.length() > 0)
					{
						JSONObject data = listOfLists.getJSONObject(index);
						JSONArray list = data.getJSONArray("list");
						// These locals shadow the fields, so the field calendar keeps its creation
						// time.
						Calendar cal = Calendar.getInstance();
						cal.setTimeInMillis(data.getLong("date"));
						SimpleDateFormat dateFormat = new SimpleDateFormat("d MMMM", Locale.getDefault());
						if (dateTextView != null)
						{
							dateTextView.setText(dateFormat.format(cal.getTime()));
						}

						for (int i = 0; i < list.length(); i++)
						{
							JSONObject item = list.getJSONObject(i);
							ViewData viewData = new ViewData();
							// The full item JSON is kept as metadata so onItemClick can hand it to
							// the song screen.
							viewData.setMetaData("json", item.toString());
							// The isNull check keeps a JSON null from showing as the text "null",
							// and optString gives "" for a missing key. For example,
							// {"nr":3,"vw":null} gives "3" and "VW: ".
							viewData.getViewData().put(R.id.TextViewNr, "" + (item.isNull("nr") ? "" : item.optString("nr")));
							viewData.getViewData().put(R.id.TextViewVw, "VW: " + (item.isNull("vw") ? "" : item.optString("vw")));
							viewData.getViewData().put(R.id.TextViewW, "W: " + (item.isNull("w") ? "" : item.optString("w")));
							viewData.getViewData().put(R.id.TextViewHp, "HP: " + (item.isNull("hp") ? "" : item.optString("hp")));
							viewData.getViewData().put(R.id.TextViewTitle, item.optString("titel"));
							viewData.getViewData().put(R.id.TextViewArtist, item.optString("artiest"));

							items.add(viewData);
						}
					}
				}
			}
			catch (JSONException e)
			{
				L.e("Top50.refreshView", e);
			}
			// Also runs after a JSON error, so any rows added before the bad item still show.
			this.notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View view, ViewGroup parent)
		{
			View v = super.getView(position, view, parent);

			if (v != null)
			{
				// Passes the position and the row count so the styling can depend on the row's
				// place in the list.
				ThemeHelper.styleListItem(v, position, items.size());
			}

			return v;
		}
	}

	@Override
	public void fetchData()
	{
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

		RequestJsonAsyncTask task = new RequestJsonAsyncTask(jsonAdapter, getActivity());
		// Falls back to 0 when no company id is stored.
		int companyId = settings.getInt("companyId", 0);
		String type = "top50";

		if (getActivity().getIntent() != null)
		{
			String typeExtra = getActivity().getIntent().getStringExtra("id");
			if (typeExtra != null)
			{
				type = typeExtra;
			}
		}

		// Example: with company id 7 and no extra, the request is
		// "servlet/history?action=top50&id=7&type=top50".
		String req = "servlet/history?action=top50&id=" + companyId + "&type=" + type;
		L.d("Top50 requesting " + req);

		task.setRequest(req);
		task.execute();
	}

	@Override
	public void onItemClick(int position, ViewData viewData)
	{
		// Hands the row's stored JSON text to the "top50song" screen.
		FragmentHelper.startActivity("top50song", getActivity(), viewData.getMetaDataString("json"));
	}
}
