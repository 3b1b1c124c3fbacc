/*
 * Runs the final page of a car appointment wizard: it loads the wizard answers from the cache file
 * wizardData.json, posts them with the action postActivitiesAndGetAvailability, and feeds an "ok"
 * reply into the calendar's availability. The time field opens CustomTimePickerDialog, whose
 * minutes step by five; the chosen time goes into both the field and wizardData. Next calls
 * send(), which adds the picked date and description to the same wizardData object and posts it
 * with the action appointment. wizardData must be loaded before the time picker or send() writes
 * to it.
 */
package nl.jalsatia.social.custom.carsystems;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import nl.jalsatia.social.R;
import nl.jalsatia.social.base.MessageDialogFragment;
import nl.jalsatia.social.helper.IOUtils;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.network.PostAsyncWithResponseTask;
import nl.jalsatia.social.network.RequestDataHandler;
import nl.jalsatia.social.views.CalendarView;

import org.json.JSONObject;

public class AppointmentPage4Fragment extends Fragment
{
	private EditText editText;
	private CalendarView calendarView;
	private JSONObject wizardData;
	private Button buttonPrevious, buttonNext;

	/**
	 * Last chosen hour and minute, seeded to 9:00 in onCreateView. The picker opens at this value
	 * and onTimeSet writes to it, so reopening the dialog shows the previous choice.
	 */
	private Calendar selectedTime = Calendar.getInstance();
	private EditText editTextTime;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.carsystems_fragment_page4, null);
		try
		{
			// Hides the action bar home icon and its parent container, so this page offers no up
			// navigation.
			View homeIcon = getActivity().findViewById(android.R.id.home);

			if (homeIcon != null)
			{
				((View)homeIcon.getParent()).setVisibility(View.GONE);
				homeIcon.setVisibility(View.GONE);
			}
			calendarView = (CalendarView) view.findViewById(R.id.calendarView);
			editText = (EditText) view.findViewById(R.id.editText);
			buttonPrevious = (Button) view.findViewById(R.id.buttonPrevious);
			buttonNext = (Button) view.findViewById(R.id.buttonNext);
		    
		    // Only the picker's starting value; the field stays empty and wizardData gets no
		    // "time" until the user confirms a time.
		    selectedTime.set(Calendar.HOUR_OF_DAY, 9);
	        selectedTime.set(Calendar.MINUTE, 0);
	        editTextTime = (EditText) view.findViewById(R.id.editTextTime);
		    editTextTime.setOnClickListener(new View.OnClickListener() {

	            @Override
	            public void onClick(View v) {
	                int hour = selectedTime.get(Calendar.HOUR_OF_DAY);
	                int minute = selectedTime.get(Calendar.MINUTE);

	                TimePickerDialog timePickerDialog = new CustomTimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {

	                    @Override
	                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

	                        selectedTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
	                        selectedTime.set(Calendar.MINUTE, minute);

	                        // set current time into edittext
	                        editTextTime.setText(""+hourOfDay+":"+ ((minute < 10) ? "0"+minute : minute));
	                        
	                        try
	                        {
	                        	wizardData.put("time", ""+hourOfDay+":"+ ((minute < 10) ? "0"+minute : minute));
	                        }
	                		catch (Exception e)
	                		{
	                			L.e(e);
	                		}
	                    }
	                }, hour, minute, DateFormat.is24HourFormat(getActivity()));

	                timePickerDialog.setTitle("Selecteer de gewenste tijd");
	                timePickerDialog.show();
	            }
	        });
		    
			
			buttonPrevious.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Previous finishes the whole activity rather than stepping back inside this
					// fragment.
					getActivity().finish();
				}
			});
			
			buttonNext.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					send();
				}
			});
			
			// The same wizardData object is posted here and later changed and posted again by
			// send(), so the date, description and time are added to the loaded answers.
			File wizardFile = new File(getActivity().getCacheDir(), "wizardData.json");
			wizardData = IOUtils.readJsonFile(wizardFile);
			
			PostAsyncWithResponseTask post = new PostAsyncWithResponseTask("servlet/api/carsystems", new RequestDataHandler()
			{
				@Override
				public void update(Object data)
				{
					JSONObject jsonObject = (JSONObject) data;
					try
					{
						// A null reply or any status other than "ok" leaves the calendar without
						// availability and shows an error dialog.
						if (jsonObject != null && "ok".equals(jsonObject.optString("status")))
						{
							calendarView.setAvailability(jsonObject);
						}
						else
						{
							MessageDialogFragment messageFragment = new MessageDialogFragment("Kon beschikbaarheid niet ophalen.", "Probeer het later nog een keer.");	
							messageFragment.show(getFragmentManager(), "NO_AVAILABILITY");
						}
					}
					catch (Exception e)
					{
						L.e(e);
					}
				}
			}, getActivity().getApplicationContext(), true, true);
			post.setAction("postActivitiesAndGetAvailability");
			post.execute(wizardData);
		}
		catch (Exception e)
		{
			L.e(e);
		}
		return view;
	}
	
	/**
	 * Sends the appointment. With no date selected it shows a dialog and returns before anything
	 * is posted.
	 */
	private void send()
	{
		try
		{
			Calendar date = calendarView.getSelectedDate();
			if (date == null)
			{
				MessageDialogFragment messageFragment = new MessageDialogFragment("Geen datum", "Graag een datum selecteren.");
				messageFragment.show(getFragmentManager(), "NO_DATE");
				return;
			}
			// The date is stored as epoch milliseconds from the calendar. The picked time travels
			// separately as the "time" string.
			wizardData.put("date", date.getTimeInMillis());
			wizardData.put("description", editText.getText().toString());
			
			
			
			PostAsyncWithResponseTask post = new PostAsyncWithResponseTask("servlet/api/carsystems", new RequestDataHandler()
			{
				@Override
				public void update(Object data)
				{
					JSONObject jsonObject = (JSONObject) data;
					try
					{
						if (jsonObject != null && "ok".equals(jsonObject.optString("status")))
						{
							MessageDialogFragment messageFragment = new MessageDialogFragment("Afspraak", "Bedankt! Uw afspraak wordt per mail bevestigd.");	
							messageFragment.show(getFragmentManager(), "APPOINTMENT");
						}
						else
						{
							MessageDialogFragment messageFragment = new MessageDialogFragment("Het is niet gelukt om een afspraak te maken.", "Probeer het nog een keer.");	
							messageFragment.show(getFragmentManager(), "NO_APPOINTMENT");
						}
						L.i(jsonObject.toString(3));
					}
					catch (Exception e)
					{
						L.e("", e);
					}
				}
			}, getActivity().getApplicationContext(), true, true);
			// Same endpoint as the availability request, told apart only by the action name.
			post.setAction("appointment");
			post.execute(wizardData);
		}
		catch (Exception e)
		{
			L.e(e);
		}
	}
	
	// Helper class for limiting the times of time picker
		public class CustomTimePickerDialog extends TimePickerDialog {

		    /**
		     * Minute step of the spinner. 60 / 5 gives 12 entries, 00 to 55.
		     */
		    public static final int TIME_PICKER_INTERVAL = 5;
		    /**
		     * Null until onCreate finds the internal picker through reflection. onClick uses it to
		     * choose between stepped and plain minutes.
		     */
		    TimePicker mTimePicker;
		    private boolean mIgnoreEvent = false;
		    
		    /**
		     * Kept so onClick can report the scaled minute to the listener itself, instead of the
		     * dialog passing on the raw spinner index.
		     */
		    final OnTimeSetListener mCallback;
		    
		    /**
		     * Starting minute, applied to the spinner in onCreate once its views exist.
		     */
		    private int minute = 0;
		    
		    public CustomTimePickerDialog(Context context,
		                                  OnTimeSetListener callBack, int hourOfDay, int minute,
		                                  boolean is24HourView) {
		        super(context, callBack, hourOfDay, minute, is24HourView);
		        
		        this.minute = minute;
		        mCallback = callBack;
		    }

		    @SuppressLint("NewApi")
			@Override
		    protected void onCreate(Bundle savedInstanceState) {
		        super.onCreate(savedInstanceState);
		        
		        try {
		            // Finds the dialog's internal TimePicker and minute NumberPicker through
		            // com.android.internal.R ids by reflection. If that fails the exception is
		            // only printed, mTimePicker stays null and the dialog sets plain minutes.
		            Class<?> internalIds = Class.forName("com.android.internal.R$id");
		            Field timePickerField = internalIds.getField("timePicker");
		            
		            TimePicker timePicker = (TimePicker) this.findViewById(timePickerField.getInt(null));
		            Field minuteField = internalIds.getField("minute");

		            NumberPicker minuteSpinner = (NumberPicker) timePicker
		                    .findViewById(minuteField.getInt(null));
		            
		            minuteSpinner.setMinValue(0);
		            // Turns the minute spinner into an index from 0 to 11, shown as the labels
		            // built below.
		            minuteSpinner.setMaxValue((60 / TIME_PICKER_INTERVAL) - 1);
		            List<String> displayedValues = new ArrayList<String>();
		            for (int i = 0; i < 60; i += TIME_PICKER_INTERVAL) {
		                displayedValues.add(String.format("%02d", i));
		            }
		            minuteSpinner.setDisplayedValues(displayedValues.toArray(new String[0]));
		            
		            // Maps the start minute to the nearest lower step: 0 gives index 0 and 17
		            // gives index 3, shown as "15".
		            minuteSpinner.setValue(minute / TIME_PICKER_INTERVAL);
		            // Only a picker whose minutes step by the interval is read as such.
		            mTimePicker = timePicker;
		            
		        } catch (Exception e) {
		            e.printStackTrace();
		        }
		    }

		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        // Only OK sets a time; cancel sets none.
		        if (which == BUTTON_POSITIVE && mCallback != null && mTimePicker !=null) {
		            // Clearing focus first means a value being typed into a spinner is taken
		            // before the picker is read.
		            mTimePicker.clearFocus();
		            // The minute spinner holds an index, so it is multiplied back into minutes:
		            // index 3 returns 15.
		            mCallback.onTimeSet(mTimePicker, mTimePicker.getCurrentHour(),
		                    mTimePicker.getCurrentMinute() * TIME_PICKER_INTERVAL );
		            Log.i("Social", "Minutes selected: " + mTimePicker.getCurrentMinute());
		            Log.i("Social", "Minutes returned: " + mTimePicker.getCurrentMinute() * TIME_PICKER_INTERVAL);
		        } else if (which == BUTTON_POSITIVE) {
		            // Without the stepped minute spinner the picker's own minutes are set.
		            super.onClick(dialog, which);
		        }
		    }

		    @Override
		    protected void onStop() {
		       // Deliberately does not call super.onStop()
		    }
		    
		    /**
		     * Snaps a minute to the step only when it is one past a multiple. 11 gives floor 10
		     * and becomes 15; 12 stays at 10; 56 becomes 60 and wraps to 0; multiples of 5 come
		     * back unchanged.
		     */
		    public int getRoundedMinute(int minutes) {
		        if(minutes % TIME_PICKER_INTERVAL != 0){
		            int minuteFloor = minutes - (minutes % TIME_PICKER_INTERVAL);
		            minutes = minuteFloor + (minutes == minuteFloor + 1 ? TIME_PICKER_INTERVAL : 0);
		            if(minutes == 60) minutes = 0;
		        }
		        
		        return minutes;
		    }
		}
}
