/*
 * Lets the user choose or type a license plate, checks it with the server, and starts the second
 * step of a multi-page appointment wizard. onCreateView builds the form and fills the spinner from
 * the "profile" JSON kept in default shared preferences, storing that profile in wizardData.
 * Choosing a spinner entry copies its name into the text field, where a text watcher adds dashes
 * between digit and non-digit runs. checkLicenseAndContinue sends the plate to the server. On an
 * "ok" reply it adds the plate and its data to wizardData, writes that object to wizardData.json
 * in the cache directory, and opens the next page.
 */
package nl.jalsatia.social.custom.carsystems;

import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import nl.jalsatia.social.R;
import nl.jalsatia.social.base.MessageDialogFragment;
import nl.jalsatia.social.helper.IOUtils;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.helper.NameValue;
import nl.jalsatia.social.main.FragmentHelper;
import nl.jalsatia.social.network.RequestDataHandler;
import nl.jalsatia.social.network.RequestJsonAsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentPage1Fragment extends Fragment {

	private Spinner spinner;
	private EditText editText;
	private Button buttonNext;
	/**
	 * Wizard state built up on this page: "profile", and after a successful check "kenteken" and
	 * "licenseData"; the later pages read it back from the cache file.
	 */
	private JSONObject wizardData;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.carsystems_fragment_page1, null);
		// A new object is made on each view creation, so earlier wizard answers held in this field
		// are dropped here.
		wizardData = new JSONObject();

		spinner = (Spinner) view.findViewById(R.id.spinner);
		editText = (EditText) view.findViewById(R.id.editText);
		buttonNext = (Button) view.findViewById(R.id.buttonNext);
		
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				// The chosen item's name goes into the text field, so the dash formatting below
				// also runs on it and the text field becomes the value that
				// checkLicenseAndContinue prefers.
				NameValue nameValue = (NameValue) spinner.getSelectedItem();
				editText.setText(nameValue.getName());
			}
		
			@Override
			public void onNothingSelected(AdapterView<?> parentView) {}
		});
		
		buttonNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkLicenseAndContinue();
			}
		});
	
		editText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			// Insert a dash wherever digits and letters meet
			@Override
			public void afterTextChanged (Editable s) {
				// Example: "AB12CD" gets a dash at index 2 ("AB-12CD") and then at index 5, giving
				// "AB-12-CD". Any non-digit counts, not only letters, so "AB 12" becomes "AB -12".
				for(int i = 1; i < s.length(); i++) {
					char previousChar = s.charAt(i-1);
					char currentChar = s.charAt(i); 
					if(previousChar != '-' && currentChar != '-') {
						if((Character.isDigit(previousChar) && !Character.isDigit(currentChar)) || 
							(!Character.isDigit(previousChar) && Character.isDigit(currentChar))) {
							s.insert(i, "-");
							// Skips over the dash just inserted, so the next pair checked is the
							// digit or letter that followed it.
							i++;
						}
					}
				}
			}

		});
		
		// Fill spinner with profile items
		String profileJsonString = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("profile", null);
		// With no stored profile the spinner stays empty, and the user must type a plate.
		if(profileJsonString != null) {
			try {
				JSONObject profileJson = new JSONObject(profileJsonString);
				wizardData.put("profile", profileJson);
				if(!profileJson.isNull("items")) {
					JSONArray profileItemArray = profileJson.getJSONArray("items");
					List<NameValue> nameValueList = new ArrayList<NameValue>(profileItemArray.length());
				    for (int i = 0; i < profileItemArray.length(); i++) {
				    	JSONObject profileItem = profileItemArray.getJSONObject(i);
				    	// Items with no "name" get an empty label, and items with no "id" get 0.
				    	nameValueList.add(new NameValue(profileItem.optString("name"), profileItem.optInt("id")));
						ArrayAdapter<NameValue> adapter = new ArrayAdapter<NameValue>(getActivity(), R.layout.spinner_item, nameValueList);
						adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
					    spinner.setAdapter(adapter);
				    }
				}
				L.d(profileJson);
			} catch(JSONException e) {
				L.e("Kenteken spinner problem: ", e);
			}
		}
		
		return view;
	}
	
	private void checkLicenseAndContinue() {
		// If "companyId" was never stored, the request goes out with id 0.
		final int companyId = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("companyId", 0);
		String licensePlate = null;

		if(spinner.getSelectedItemPosition() != AdapterView.INVALID_POSITION) {
			NameValue nameValue = (NameValue) spinner.getSelectedItem();
			licensePlate = nameValue.getName();
		}
		
		// Non-blank typed text overrides the spinner choice. The untrimmed text is sent, so
		// leading or trailing spaces go to the server.
		if(editText.getText().toString().trim().length() > 0)
			licensePlate = editText.getText().toString();
		
		final String kenteken = licensePlate;

		// Null only when the spinner has no selection and the text field is blank.
		if(licensePlate == null) {
			MessageDialogFragment dialog = new MessageDialogFragment("Geen kenteken", "Graag een kenteken selecteren of invoeren.");
			dialog.show(getFragmentManager(), "NO_LICENSE_PLATE");
		} else {
			RequestJsonAsyncTask task = new RequestJsonAsyncTask(new RequestDataHandler() {
				@Override
				public void update(Object data) {
					if(data != null) {
						try {
							JSONObject json = (JSONObject) data;
							// Only status "ok" moves the wizard on. Any other status shows the
							// not-found dialog. A null reply does nothing and shows nothing.
							if("ok".equals(json.optString("status"))) {
								JSONObject licenseData = json.optJSONObject("data");
								wizardData.put("kenteken", kenteken);
								wizardData.put("licenseData", licenseData);
								// The cache file, not the string passed to startActivity, is what
								// page 2 reads its wizard state from.
								File wizardFile = new File(getActivity().getCacheDir(), "wizardData.json");
								IOUtils.writeJsonFile(wizardFile, wizardData);
								FragmentHelper.startActivity("nl.jalsatia.social.custom.carsystems.AppointmentPage2Fragment", getActivity(), wizardData.toString());
							} else {
								MessageDialogFragment dialog = new MessageDialogFragment("Kenteken gegevens niet gevonden", "Graag een kenteken selecteren of invoeren.");
								dialog.show(getFragmentManager(), "NO_LICENSE_PLATE");
							}
						} catch(Exception e) {
							L.e("Request license plate error", e);
						}
					}
				}}
				, getActivity(), true, true);
			// The plate is URI-encoded so that spaces or other reserved characters keep the query
			// string intact.
			task.setRequest("servlet/api/carsystems?action=license&id=" + companyId + "&license=" + Uri.encode(licensePlate));
			task.execute();
		}
	}
}
