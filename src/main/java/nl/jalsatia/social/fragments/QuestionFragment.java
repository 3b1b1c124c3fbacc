/*
 * Shows one question form, taken as JSON from the launching intent, and posts the user's answers.
 * On creation a profile-item spinner is filled from the stored profile, but only when the stored
 * companyId matches a constant. Each onResume runs fetchData. That rebuilds the optional date,
 * time, count and text inputs from the question's boolean flags and prefills name, telephone and
 * email from preferences. sendQuestion reads the same flags, saves the contact details back to
 * preferences and posts a JSON payload. A success dialog then clears the inputs and finishes the
 * activity, while a failure dialog leaves them for a retry.
 */
package nl.jalsatia.social.fragments;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.format.DateFormat;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import nl.jalsatia.social.R;
import nl.jalsatia.social.data.Constants;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.helper.NameValue;
import nl.jalsatia.social.main.FragmentBase;
import nl.jalsatia.social.main.ThemeHelper;
import nl.jalsatia.social.network.PostAsyncWithResponseTask;
import nl.jalsatia.social.network.RequestDataHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionFragment extends FragmentBase {

	/**
	 * Both calendars start at the fragment's creation time. A pick overwrites only part of them:
	 * the date fields, or the hour and minute. So a field the user never touched is still sent as
	 * the creation moment.
	 */
	private Calendar selectedDate = Calendar.getInstance();
	private Calendar selectedTime = Calendar.getInstance();

	/**
	 * Set by fetchData and read by sendQuestion, the success dialog and the time picker. Its
	 * getBoolean throws JSONException when a flag key is missing, which aborts whichever of those
	 * methods is running.
	 */
	private JSONObject question;
	/**
	 * These inputs stay null until fetchData builds them, which happens only for a set flag and a
	 * stored branch above zero; hence the null checks wherever they are read.
	 */
	private EditText dateEditText;
	private EditText timeEditText;
	private EditText countEditText;
	private EditText textSingleEditText;
	private EditText textMultiEditText;
	private LinearLayout profileItemLayout;
	private Spinner profileItemSpinner;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.question_fragment_layout, container, false);

		try {
			profileItemLayout = (LinearLayout) view.findViewById(R.id.profileItemLayout);
			profileItemSpinner = (Spinner) view.findViewById(R.id.profileItemSpinner);

			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
			// A missing companyId reads as 0, so the spinner shows only for the one matching
			// company; every other case hides it and leaves the spinner without an adapter.
			if (settings.getInt("companyId", 0) == Constants.COMPANYID_DOBEY) {
				profileItemLayout.setVisibility(View.VISIBLE);

				String profileJsonString = settings.getString("profile", null);
				// No stored profile hides the spinner. When the profile has a null or missing
				// "items", the layout stays visible with an empty spinner.
				if (profileJsonString == null) {
					profileItemLayout.setVisibility(View.GONE);
				} else {
					JSONObject profileJson = new JSONObject(profileJsonString);
					if (!profileJson.isNull("items")) {
						JSONArray profileItemArray = profileJson.getJSONArray("items");

						List<NameValue> nameValueList = new ArrayList<NameValue>(profileItemArray.length());
						for (int i = 0; i < profileItemArray.length(); i++) {
							JSONObject profileItem = profileItemArray.getJSONObject(i);
							// optString and optInt give "" and 0 for an item without a name or id,
							// so a broken item still gets a row.
							nameValueList.add(new NameValue(profileItem.optString("name"), profileItem.optInt("id")));
							ArrayAdapter<NameValue> adapter = new ArrayAdapter<NameValue>(getActivity(), android.R.layout.simple_spinner_item, nameValueList);
							adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							profileItemSpinner.setAdapter(adapter);
						}

					}
					L.d(profileJson);
				}
			} else {
				profileItemLayout.setVisibility(View.GONE);
			}

		} catch (JSONException e) {
			L.e("QuestionFragment.onCreateView", e);
		}

		return view;
	}

	/**
	 * Gathers the contact fields, remembers them in preferences and builds the payload from the
	 * question's flags, then posts it asynchronously. The reply comes back through the
	 * RequestDataHandler below. It needs fetchData to have run first, since question is read
	 * without a null check.
	 */
	private void sendQuestion() {

		JSONObject json = new JSONObject();
		try {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

			// An unset branch reads as 0 and is still sent as ownerAddressId.
			int branchId = settings.getInt("branchId", 0);
			json.put("ownerAddressId", branchId);
			String customerName = ((EditText) getView().findViewById(R.id.nameEditText)).getText().toString();
			String customerTelephone = null;
			if (question.getBoolean("telephone")) {
				customerTelephone = ((EditText) getView().findViewById(R.id.telephoneEditText)).getText().toString();
			}
			String customerEmail = null;
			if (question.getBoolean("email")) {
				customerEmail = ((EditText) getView().findViewById(R.id.emailEditText)).getText().toString();
			}

			// Saved before posting, so fetchData prefills the same values on the next visit even
			// if the send fails. commit writes synchronously.
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("questionCustomerName", customerName);
			if (customerTelephone != null) {
				editor.putString("questionCustomerTelephone", customerTelephone);
			}
			if (customerEmail != null) {
				editor.putString("questionCustomerEmail", customerEmail);
			}
			editor.commit();

			// When the preference is absent, getString returns null, and Android's JSONObject.put
			// with a null value leaves the key out.
			json.put("gcmId", settings.getString("gcmRegistrationId", null));
			json.put("deviceId", settings.getString("deviceId", null));
			json.put("questionId", question.getString("id"));
			json.put("name", customerName);

			if (question.getBoolean("telephone") && customerTelephone != null) {
				json.put("telephone", customerTelephone);
			}
			if (question.getBoolean("email") && customerEmail != null) {
				json.put("email", customerEmail);
			}

			// getTimeInMillis includes the time of day, so the date value carries the hour, minute
			// and seconds too.
			if (question.getBoolean("date")) {
				json.put("date", selectedDate.getTimeInMillis());
			}
			if (question.getBoolean("time")) {
				json.put("time", selectedTime.getTimeInMillis());
			}
			// An empty count field is left out of the payload instead of being parsed. Without a
			// branch the fields were never built, so only built fields are read.
			if (question.getBoolean("count") && countEditText != null && countEditText.getText().length() > 0) {
				json.put("count", Integer.parseInt(countEditText.getText().toString()));
			}
			if (question.getBoolean("textSingle") && textSingleEditText != null) {
				json.put("textSingle", textSingleEditText.getText().toString());
			}
			if (question.getBoolean("textMulti") && textMultiEditText != null) {
				json.put("textMulti", textMultiEditText.getText().toString());
			}

			// getSelectedItem is null when the spinner got no adapter, for example for other
			// companies or without a stored profile, and profileItemId is then omitted.
			NameValue selectedProfileItem = (NameValue) profileItemSpinner.getSelectedItem();
			if (selectedProfileItem != null) {
				json.put("profileItemId", selectedProfileItem.getIntValue());
			}

			PostAsyncWithResponseTask postTask = new PostAsyncWithResponseTask("servlet/question", new RequestDataHandler() {

				@Override
				public void update(Object data) {
					JSONObject jsonObject = (JSONObject) data;
					// The user may have left the screen before the answer came.
					if (getActivity() == null) {
						return;
					}
					try {
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						// Success needs a non-null reply whose status is exactly "ok"; a null
						// reply, a missing status or any other value shows the retry dialog.
						if (jsonObject != null && jsonObject.has("status") && "ok".equals(jsonObject.getString("status"))) {
							builder.setMessage("Bericht verzonden.").setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// Only fields whose flag is set were created by fetchData, and
									// only when a branch was stored, so only those are cleared.
									// After that the activity closes.
									try {
										if (question.getBoolean("date") && dateEditText != null) {
											dateEditText.setText("");
										}
										if (question.getBoolean("time") && timeEditText != null) {
											timeEditText.setText("");
										}
										if (question.getBoolean("count") && countEditText != null) {
											countEditText.setText("");
										}
										if (question.getBoolean("textSingle") && textSingleEditText != null) {
											textSingleEditText.setText("");
										}
										if (question.getBoolean("textMulti") && textMultiEditText != null) {
											textMultiEditText.setText("");
										}
										getActivity().finish();
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							});
						} else {
							// A null button listener only dismisses the dialog, so the typed
							// answers stay for another try.
							builder.setMessage("Bericht niet verzonden.\nProbeer het nog een keer.").setTitle("Probleem").setPositiveButton("Ok", null);
						}
						builder.show();
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}, getActivity().getApplicationContext());
			postTask.execute(json);
		} catch (JSONException e) {
			// A JSONException from a missing question flag lands here before the task is created,
			// so nothing is posted.
			L.e("Error updating registration", e);
		}
	}

	/**
	 * fetchData runs again on every resume and rebuilds the dynamic fields. setOnClickListener
	 * replaces the earlier listener, so repeated resumes never stack send handlers.
	 */
	@Override
	public void onResume() {
		super.onResume();
		update();

		Button sendQuestionButton = (Button) getView().findViewById(R.id.sendQuestionbutton);
		sendQuestionButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The keyboard is hidden before sending, and only when some view holds focus,
				// since getCurrentFocus may return null.
				InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				View focused = getActivity().getCurrentFocus();
				if (focused != null) {
					inputManager.hideSoftInputFromWindow(focused.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}

				sendQuestion();
			}

		});

		updateTheme();
	}

	@Override
	public void onBranchSelected(JSONObject json) {
		updateTheme();
	}

	/**
	 * The getView check matters because onBranchSelected can arrive while the fragment has no
	 * view.
	 */
	private void updateTheme() {
		if (getView() != null) {
			ThemeHelper.styleBackground(getActivity(), getView());
			int[] ids = { R.id.questionLayout };
			for (int id : ids) {
				View layout = getView().findViewById(id);
				if (layout != null) {
					ThemeHelper.styleItem(layout);
				}
			}
		}
	}

	public void update() {
		fetchData();
	}

	/**
	 * Reads the question from the intent on every call. The saved name is filled in even without a
	 * branch. The rest of the form is built only when a branch above zero is stored.
	 */
	private void fetchData() {

		try {
			// The "question" extra holds the JSON string that the question list puts there when an
			// item is tapped.
			question = new JSONObject(getActivity().getIntent().getStringExtra("question"));

			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
			int branchId = settings.getInt("branchId", 0);

			((EditText) getView().findViewById(R.id.nameEditText)).setText(settings.getString("questionCustomerName", ""));

			if (branchId > 0) {

				LinearLayout dynamicLinearLayout = (LinearLayout) getView().findViewById(R.id.dynamicLayout);
				// Clearing first keeps repeated resumes from adding a second set of inputs; each
				// call creates fresh EditTexts, which start empty.
				dynamicLinearLayout.removeAllViews();

				try {

					TextView questionTextView = (TextView) getView().findViewById(R.id.question);
					questionTextView.setText(question.getString("name"));
					TextView questionDescriptionTextView = (TextView) getView().findViewById(R.id.questionDescription);
					questionDescriptionTextView.setText(question.getString("description"));

					// The telephone and email rows are in the layout file and are only made
					// visible here; nothing in this class hides them again.
					if (question.getBoolean("telephone")) {
						LinearLayout layout = (LinearLayout) getView().findViewById(R.id.telephoneLayout);
						EditText telephoneEditText = (EditText) getView().findViewById(R.id.telephoneEditText);
						telephoneEditText.setText(settings.getString("questionCustomerTelephone", ""));
						layout.setVisibility(View.VISIBLE);
					}

					if (question.getBoolean("email")) {
						LinearLayout layout = (LinearLayout) getView().findViewById(R.id.emailLayout);
						EditText emailEditText = (EditText) getView().findViewById(R.id.emailEditText);
						emailEditText.setText(settings.getString("questionCustomerEmail", ""));
						layout.setVisibility(View.VISIBLE);
					}

					// Fields are added in this order, so the screen always shows date, time,
					// count, single text, multi text.
					if (question.getBoolean("date")) {
						addDateField(question, dynamicLinearLayout);
					}

					if (question.getBoolean("time")) {
						addTimeField(question, dynamicLinearLayout);
					}

					if (question.getBoolean("count")) {
						addCountField(question, dynamicLinearLayout);
					}

					if (question.getBoolean("textSingle")) {
						addTextSingleField(question, dynamicLinearLayout);
					}

					if (question.getBoolean("textMulti")) {
						addTextMultiField(question, dynamicLinearLayout);
					}

					// Focus moves to the question title, so the first input does not take focus
					// when the form is built.
					questionTextView.setFocusableInTouchMode(true);
					questionTextView.requestFocus();

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	private void addTextView(LinearLayout dynamicLinearLayout, String labelText) {
		TextView labelTextView = new TextView(getActivity());
		labelTextView.setTypeface(Typeface.DEFAULT_BOLD);
		labelTextView.setText(labelText);
		dynamicLinearLayout.addView(labelTextView);
	}

	/**
	 * The input cannot take focus, so a tap runs the click listener and opens the picker instead
	 * of a keyboard.
	 */
	private void addDateField(JSONObject question, LinearLayout dynamicLinearLayout) throws JSONException {
		final String label = question.getString("dateLabel");
		addTextView(dynamicLinearLayout, label);

		dateEditText = new EditText(getActivity());
		dateEditText.setFocusable(false);
		dateEditText.setFocusableInTouchMode(false);
		dynamicLinearLayout.addView(dateEditText);

		dateEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker opens at the last chosen date, or at the creation date if none was
				// chosen.
				int year = selectedDate.get(Calendar.YEAR);
				int month = selectedDate.get(Calendar.MONTH);
				int day = selectedDate.get(Calendar.DAY_OF_MONTH);
				DatePickerDialog datePicker = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth, int selectedday) {
						selectedDate.set(selectedyear, selectedmonth, selectedday);
						// Calendar months count from 0, so month index 2 is shown as 3, giving
						// day/month/year.
						dateEditText.setText("" + selectedday + "/" + (selectedmonth + 1) + "/" + selectedyear);
					}
				}, year, month, day);
				datePicker.setTitle("Selecteer " + label);
				datePicker.show();
			}
		});
	}

	private void addTimeField(JSONObject question, LinearLayout dynamicLinearLayout) throws JSONException {
		final String label = question.getString("timeLabel");
		addTextView(dynamicLinearLayout, label);

		timeEditText = new EditText(getActivity());
		timeEditText.setFocusable(false);
		timeEditText.setFocusableInTouchMode(false);
		dynamicLinearLayout.addView(timeEditText);

		timeEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int hour = selectedTime.get(Calendar.HOUR_OF_DAY);
				int minute = selectedTime.get(Calendar.MINUTE);
				
				// The custom dialog snaps minutes to multiples of its interval while the user
				// scrolls.
				CustomTimePickerDialog timePickerDialog = new CustomTimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						selectedTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
						selectedTime.set(Calendar.MINUTE, minute);
						// Minutes below ten get a leading zero: hour 9, minute 5 shows "9:05".
						timeEditText.setText("" + hourOfDay + ":" + (minute < 10 ? "0" + minute : minute));
					}
				}, hour, minute, DateFormat.is24HourFormat(getActivity()));
				timePickerDialog.setTitle("Selecteer " + label);						
				timePickerDialog.show();
			}
		});
	}

	private void addCountField(JSONObject question, LinearLayout dynamicLinearLayout) throws JSONException {
		String label = question.getString("countLabel");
		addTextView(dynamicLinearLayout, label);

		countEditText = new EditText(getActivity());
		// Typing is limited to digits through the key listener, which keeps Integer.parseInt in
		// sendQuestion from seeing other characters.
		countEditText.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		countEditText.setKeyListener(DigitsKeyListener.getInstance("01234567890"));
		// Nine digits always fit in the int that sendQuestion parses.
		countEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(9)});
		countEditText.setSingleLine(true);
		dynamicLinearLayout.addView(countEditText);
	}

	private void addTextSingleField(JSONObject question, LinearLayout dynamicLinearLayout) throws JSONException {
		String label = question.getString("textSingleLabel");
		addTextView(dynamicLinearLayout, label);

		textSingleEditText = new EditText(getActivity());
		textSingleEditText.setSingleLine(true);
		dynamicLinearLayout.addView(textSingleEditText);
	}

	private void addTextMultiField(JSONObject question, LinearLayout dynamicLinearLayout) throws JSONException {
		String label = question.getString("textMultiLabel");
		addTextView(dynamicLinearLayout, label);

		textMultiEditText = new EditText(getActivity());
		textMultiEditText.setSingleLine(false);
		dynamicLinearLayout.addView(textMultiEditText);
	}

	/**
	 * Inner, non-static class, because onTimeChanged reads the enclosing fragment's question to
	 * reset the title.
	 */
	public class CustomTimePickerDialog extends TimePickerDialog {

		/**
		 * Set while the rounded minute is written back, so if setCurrentMinute calls onTimeChanged
		 * again, that nested call skips rounding.
		 */
		private boolean mIgnoreEvent = false;
		public static final int TIME_PICKER_INTERVAL = 5;

		public CustomTimePickerDialog(Context context, TimePickerDialog.OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourView) {
			super(context, callBack, hourOfDay, minute, is24HourView);
		}

		/**
		 * Every change resets the title, falling back to "tijd" when timeLabel is missing. The
		 * minute is then replaced by its rounded value.
		 */
		@Override
		public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute) {
			
			super.onTimeChanged(timePicker, hourOfDay, minute);
			String label = "tijd";
			try {
				label = question.getString("timeLabel");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			setTitle("Selecteer " + label);
	
			
			if (!mIgnoreEvent) {
				int roundedMinute = getRoundedMinute(minute);
				mIgnoreEvent = true;
				timePicker.setCurrentMinute(roundedMinute);
				mIgnoreEvent = false;
			}
		}

		/**
		 * For a minute one above a multiple of 5, it moves up to the next multiple: 6 becomes 10.
		 * Any other minute drops to the multiple below: 9 becomes 5. Minute 56 becomes 60, which
		 * wraps to 0.
		 */
		public int getRoundedMinute(int minute) {
			int ret = minute;
			if (ret % TIME_PICKER_INTERVAL != 0) {
				int minuteFloor = minute - (minute % TIME_PICKER_INTERVAL);
				ret = minuteFloor + (minute == (minuteFloor + 1) ? TIME_PICKER_INTERVAL : 0);
				if (ret == 60) {
					ret = 0;
				}
			}
			return ret;
		}
	}

}
