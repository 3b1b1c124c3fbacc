/*
 * Shows one receipt as a list. fetchData parses the receipt JSON passed as the "id" string extra
 * of the activity's intent and hands it to jsonAdapter.update. That method rebuilds the rows: a
 * header with the date, one row for each purchased item, and a footer with the total. It then ends
 * the list's refresh and notifies the view. Item clicks do nothing.
 */
package nl.jalsatia.social.custom.retailvista;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import nl.jalsatia.social.R;
import nl.jalsatia.social.data.DataViewAdapter;
import nl.jalsatia.social.data.ViewData;
import nl.jalsatia.social.fragments.ListFragmentBase;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.main.ThemeHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceiptFragment extends ListFragmentBase
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The base layout is used for item rows. The header and footer override it with their own
		// layout ids.
		JSONAdapter itemsAdapter = new JSONAdapter(getActivity(), R.layout.listitem_receipt_item);
		setListAdapter(itemsAdapter);

		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void fetchData()
	{
		try
		{
			String jsonString = getActivity().getIntent().getStringExtra("id");
			JSONObject json = new JSONObject(jsonString);
			// Parsing happens synchronously here, with no network request.
			jsonAdapter.update(json);
		}
		catch (JSONException e)
		{
			L.e("ReceiptFragment.fetchData", e);
		}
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
			L.d(json);
			// The rows are cleared first, so a null or rejected JSON leaves an empty list.
			items.clear();
			
			if (json != null && ReceiptFragment.this.getActivity() != null && ReceiptFragment.this.getActivity().getIntent() != null)
			{
				try
				{

					ViewData viewData = new ViewData();
					viewData.setLayoutId(R.layout.listitem_receipt_header);

					Calendar cal = Calendar.getInstance();
					// The date arrives as a string of epoch milliseconds. A value of 0 or less
					// keeps the header row but leaves its date text unset.
					long date = Long.parseLong(json.getString("date"));
					if (date > 0)
					{
						cal.setTimeInMillis(date);
						// Full month name in the device locale, followed by 24-hour time.
						SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yyyy HH:mm", Locale.getDefault());
						viewData.getViewData().put(R.id.TextViewDate, sdf.format(cal.getTime()));
					}
					items.add(viewData);

					if (json.has("items") )
					{
						JSONArray jsonItems = json.getJSONArray("items");
						for (int i = 0; i < jsonItems.length(); ++i)
						{
							JSONObject jsonItem = jsonItems.getJSONObject(i);
							ViewData viewItem = new ViewData();
							// The count is truncated to an int, so 2.0 shows "2" and 1.5 shows
							// "1". A null count shows nothing.
							viewItem.getViewData().put(R.id.TextViewCount, !jsonItem.isNull("count") ? ""+(int)jsonItem.getDouble("count") : "");
							viewItem.getViewData().put(R.id.TextViewDescription, !jsonItem.isNull("description") ? jsonItem.getString("description") : "");
							// Two decimals after a euro sign, with the separator taken from the
							// default locale: 3.456 becomes "€ 3.46". A null total shows "0.00"
							// without the sign.
							viewItem.getViewData().put(R.id.TextViewTotal, !jsonItem.isNull("total") ? String.format("\u20ac %.2f", jsonItem.getDouble("total")) : "0.00");
							items.add(viewItem);
						}
					}
					
					ViewData viewFooter = new ViewData();
					viewFooter.setLayoutId(R.layout.listitem_receipt_footer);
					viewFooter.getViewData().put(R.id.TextViewTotal, !json.isNull("total") ? String.format("\u20ac %.2f", json.getDouble("total")) : "0.00");
					items.add(viewFooter);
				}
				catch (JSONException e)
				{
					L.e("JSONAdapter.update", e);
				}
			}

			// Runs even after a JSON error, so the refresh indicator always stops.
			ReceiptFragment.this.listView.onRefreshComplete();
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = super.getView(position, convertView, parent);
			// Passes the position and row count so ThemeHelper can style each row by its place in
			// the list.
			if (v != null)
				ThemeHelper.styleListItem(v, position, items.size());
			return v;
		}
	}

	@Override
	public void onItemClick(int position, ViewData data)
	{
	}
}
