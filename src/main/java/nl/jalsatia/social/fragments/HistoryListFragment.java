/*
 * Shows a day-by-day history list of songs for the stored branch, with a toolbar holding previous
 * and next buttons around a date label. The field cal is the day cursor shared by the buttons,
 * fetchData and the adapter: a button shifts it by one day, then fetchData requests that day's
 * history. JSONAdapter.update receives the response, refreshes the date label from the same cursor
 * and rebuilds the rows from the "items" array. The toolbar and its label exist only after
 * onCreateView, so update checks the label for null.
 */
package nl.jalsatia.social.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import nl.jalsatia.social.R;
import nl.jalsatia.social.ViewHelper;
import nl.jalsatia.social.data.Constants;
import nl.jalsatia.social.data.DataViewAdapter;
import nl.jalsatia.social.data.ViewData;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.main.ThemeHelper;
import nl.jalsatia.social.network.RequestJsonAsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryListFragment extends ListFragmentBase {

	private TextView dateTextView;
	private Calendar cal = Calendar.getInstance();
	/**
	 * Day number plus the full month name in the device locale, used only for the toolbar label.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("d MMMM", Locale.getDefault());
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		setListAdapter(new JSONAdapter(getActivity(), R.layout.listitem_history));

		View view = super.onCreateView(inflater, container, savedInstanceState);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		LinearLayout toolbarView = new LinearLayout(getActivity());
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
		        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    	// Color.parseColor throws on a malformed stored value; the default "#000000" gives a black
    	// toolbar when no color is saved.
    	toolbarView.setBackgroundColor(Color.parseColor(settings.getString("headerColor", "#000000")));
    	toolbarView.setLayoutParams(layout);
    	toolbarView.setOrientation(LinearLayout.HORIZONTAL);
    	toolbarView.setGravity(Gravity.CENTER);
    	// Index 0 puts the toolbar above every child the base layout already holds.
    	masterView.addView(toolbarView,0);

    	Button prevButton = new Button(getActivity());
    	// With no stored value the id is 0, which takes the text-button branch.
    	int companyId=settings.getInt("companyId", 0);
		// Company 217 uses image buttons instead of text buttons
		if(companyId==Constants.COMPANYID_FRESHFM){
			layout = new LinearLayout.LayoutParams(ViewHelper.scaleDPtoPixel(getActivity(),93),ViewHelper.scaleDPtoPixel(getActivity(),43));
			prevButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.previous));
		}
		else{
			layout = new LinearLayout.LayoutParams(ViewHelper.scaleDPtoPixel(getActivity(), 90), LayoutParams.WRAP_CONTENT);
			prevButton.setText("Vorige");
			prevButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
		}
		layout.setMargins(20, 20, 5, 20);
		prevButton.setLayoutParams(layout);
    	prevButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Calendar.add with DATE crosses month and year boundaries, so going back from the
				// first of a month lands on the last day of the previous month.
				cal.add(Calendar.DATE, -1);
				fetchData();
			}
		});
    	toolbarView.addView(prevButton);

    	dateTextView = new TextView(getActivity());
    	layout = new LinearLayout.LayoutParams(
		        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    	layout.setMargins(20, 20, 20, 20);
    	dateTextView.setLayoutParams(layout);
    	// The label shows the starting day at once, before any response arrives.
    	dateTextView.setText(dateFormat.format(cal.getTime()));
    	dateTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
    	toolbarView.addView(dateTextView);

    	Button nextButton = new Button(getActivity());
		if(companyId==Constants.COMPANYID_FRESHFM){
			layout = new LinearLayout.LayoutParams(ViewHelper.scaleDPtoPixel(getActivity(),93),ViewHelper.scaleDPtoPixel(getActivity(),43));
			nextButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.next));
		}
		else{
			layout = new LinearLayout.LayoutParams(ViewHelper.scaleDPtoPixel(getActivity(), 90), LayoutParams.WRAP_CONTENT);
			nextButton.setText("Volgende");
			nextButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
		}
		layout.setMargins(5, 20, 20, 20);
		nextButton.setLayoutParams(layout);
    	nextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cal.add(Calendar.DATE, 1);
				fetchData();
			}
		});
    	toolbarView.addView(nextButton);

		return view;
	}


	@Override
	public void fetchData() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// jsonAdapter is passed to the task as the receiver of the JSON response.
		RequestJsonAsyncTask requestJson = new RequestJsonAsyncTask(jsonAdapter, getActivity());
		// A missing branch id is sent as 0.
		int branchId=settings.getInt("branchId", 0);
		// This local format, which hides the label field, writes two-digit day, two-digit month
		// and four-digit year with no separators.
		SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyy", Locale.getDefault());
    	requestJson.setRequest("servlet/history?action=song&date="+dateFormat.format(cal.getTime())+"&id="+branchId);
    	requestJson.execute();
	}



	@Override
	public void onItemClick(int position, ViewData viewData) {}


	public class JSONAdapter extends DataViewAdapter
	{
		 public JSONAdapter(Activity activity, int listViewItemId)
		 {
			 super(activity, listViewItemId);
		 }
		 @Override
		 public void update(Object data)
		 {
			// Reformatting here keeps the label in step with the cursor each time a day's data
			// arrives.
			if(dateTextView!=null)dateTextView.setText(dateFormat.format(cal.getTime()));
			JSONObject jsonObject = (JSONObject)data; 
			// Clearing comes before the checks, so a null response or a detached fragment leaves
			// an empty list rather than the previous day's rows.
			items.clear();
			if (jsonObject!=null&& getActivity()!=null && getActivity().getIntent()!=null){
				try {
			    	// A response without "items" leaves the list empty without an error.
			    	if(jsonObject.has("items")){
			    	JSONArray jArray = jsonObject.getJSONArray("items");
			    	for (int i=0; i < jArray.length(); i++)
			        {
			            JSONObject item = jArray.getJSONObject(i);
			            ViewData currentItem = new ViewData();
			            currentItem.getViewData().put(R.id.TextViewName, item.getString("title"));
						// This local Calendar hides the field, so parsing rows never moves the day
						// cursor.
						Calendar cal = Calendar.getInstance();
						// "date" is read as epoch milliseconds and shown as 24-hour hours and
						// minutes in the device time zone.
						cal.setTimeInMillis(item.getLong("date"));
						SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
			            currentItem.getViewData().put(R.id.TextViewTime, dateFormat.format(cal.getTime()));
			            items.add(currentItem);
		        	}
		        }
		    	} catch (JSONException e) {
					// Rows parsed before the failing entry stay in the list.
					L.e("JSONAdapter.update", e);
				}
			}
			// These run on every path, so the pull-to-refresh indicator stops and the list redraws
			// even after an error or an empty result.
			listView.onRefreshComplete();
			notifyDataSetChanged(); 
		 }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

	    	View view = super.getView(position, convertView, parent);
	    	if(view!=null)
	    		ThemeHelper.styleListItem(view, position, items.size());
			return view;
		}

	}


}
