/*
 * Edits one profile item held as a JSON object, which arrives as a JSON string in the intent extra
 * "id" and goes back as the "result" extra when the user presses back. The company id from
 * preferences chooses the form: one company gets a species list for the spinner, another hides
 * everything but the name field and turns it into a licence-plate input that inserts dashes.
 * update copies the JSON into the views, and onBackPressed copies the views back into the same
 * object. A photo from the camera or gallery is scaled to at most 1600 by 1200, written to a JPEG
 * in the cache directory, and its path is stored under "imageTempFile".
 */
package nl.jalsatia.social.fragments.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import nl.jalsatia.social.R;
import nl.jalsatia.social.ViewHelper;
import nl.jalsatia.social.data.Constants;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.main.GenericFragmentActivity;
import nl.jalsatia.social.main.ThemeHelper;
import nl.jalsatia.social.network.RequestDataHandler;
import nl.jalsatia.social.network.RequestImageAsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileItemFragment extends Fragment implements GenericFragmentActivity.BackPressedListener{
	
    /**
     * These codes tell onActivityResult whether the returned data is a camera bitmap or a gallery
     * URI.
     */
    private static final int REQUEST_CODE_CAMERA = 1;
    private static final int REQUEST_CODE_LIBRARY = 2;

	private TextView headerTextView;
	private TextView nameTextView;
	private EditText nameEditText;
	private TextView dateTextView;
	private TextView fotoTextView;
	private RelativeLayout fotoLayout;
	private ImageView fotoImageView;
	private DatePicker datePicker;
	private Button fotoButton;
    private Spinner chooseSpinner;
	private TextView chooseTextView;
    private Button deleteButton;
	private TextView date2TextView;
    private DatePicker date2Picker;

	/**
	 * chooseNames are shown in the spinner and chooseValues are stored in the JSON, matched by
	 * index, so both arrays must keep the same order and length; they stay empty for companies
	 * without a list.
	 */
	private String[] chooseNames = new String[]{
	};
	private String[] chooseValues = new String[]{
	};
    /**
     * The item being edited; update reads it, and onBackPressed and onActivityResult write to it.
     */
    private JSONObject json;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		View view = inflater.inflate(R.layout.profileitem_fragment_layout, container, false);
		try{
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
			headerTextView = (TextView)view.findViewById(R.id.headerTextView);
			nameTextView = (TextView)view.findViewById(R.id.nameTextView);
			nameEditText = (EditText)view.findViewById(R.id.nameEditText);
			dateTextView = (TextView)view.findViewById(R.id.dateTextView);
			datePicker = (DatePicker)view.findViewById(R.id.datePicker);
			fotoTextView = (TextView)view.findViewById(R.id.fotoTextView);
			fotoLayout = (RelativeLayout)view.findViewById(R.id.fotoLayout);
			fotoImageView = (ImageView)view.findViewById(R.id.fotoImageView);
			fotoButton = (Button)view.findViewById(R.id.fotoButton);
			chooseTextView = (TextView)view.findViewById(R.id.chooseTextView);
			chooseSpinner = (Spinner)view.findViewById(R.id.chooseSpinner);
			deleteButton = (Button)view.findViewById(R.id.deleteButton);
			date2TextView = (TextView)view.findViewById(R.id.date2TextView);
			date2Picker = (DatePicker)view.findViewById(R.id.date2Picker);
			
			int companyId = settings.getInt("companyId", 0);
			
			fotoButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					selectImage();
				}
			});

			String itemJson = getActivity().getIntent().getStringExtra("id");
			if( itemJson != null )
				json = new JSONObject(itemJson);
			else
				json = new JSONObject();

			deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Replacing the object and finishing discards the edits; finish() does not
					// pass through onBackPressed, so none of the fields are collected.
					json = new JSONObject();
					getActivity().finish();
				}
			});

			switch( companyId ){
			case Constants.COMPANYID_DOBEY:
				chooseNames = new String[]{
						"Hond",
						"Kat",
						"Cavia",
						"Hamster",
						"Konijn",
						"Vis",
						"Reptiel",
						"Vogel",
						"Kip",
						"Overig",
				};
				chooseValues = new String[]{
						"hond",
						"kat",
						"cavia",
						"hamster",
						"konijn",
						"vis",
						"reptiel",
						"vogel",
						"kip",
						"overig",
				};
				break;
			case Constants.COMPANYID_ASK_VAKGARAGE:
				headerTextView.setVisibility(View.GONE);
				nameTextView.setText("Kenteken");
				chooseSpinner.setVisibility(View.GONE);
				chooseTextView.setVisibility(View.GONE);
				fotoLayout.setVisibility(View.GONE);
				fotoTextView.setVisibility(View.GONE);
				datePicker.setVisibility(View.GONE);
				dateTextView.setVisibility(View.GONE);
				date2Picker.setVisibility(View.GONE);
				date2TextView.setVisibility(View.GONE);
				// The gravity and input-type constants use separate bits, so adding them gives the
				// same result as a bitwise OR.
				nameEditText.setGravity(Gravity.CENTER_HORIZONTAL + Gravity.CENTER_VERTICAL);
				nameEditText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS + InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS + InputType.TYPE_CLASS_TEXT);
				nameEditText.setPadding(25,0,0,0);
				nameEditText.setTextSize(40);
				nameEditText.setTypeface(null, Typeface.BOLD);
				// A 260 by 55 dp box, converted to pixels, matches the name field to the
				// licence-plate background.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewHelper.scaleDPtoPixel(getActivity(),260), ViewHelper.scaleDPtoPixel(getActivity(),55));
				params.bottomMargin = ViewHelper.scaleDPtoPixel(getActivity(),20);
				nameEditText.setLayoutParams(params);
				nameEditText.setBackgroundDrawable(getResources().getDrawable(R.drawable.kenteken));
				nameEditText.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) { }
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
					@Override
					public void afterTextChanged(Editable s) {
						// Insert a dash wherever digits and letters meet
						for(int i=1;i<s.length();i++){
							char previousChar = s.charAt(i-1);
							char currentChar = s.charAt(i);
							if( previousChar != '-' && currentChar != '-' ){
								if( (Character.isDigit(previousChar) && !Character.isDigit(currentChar))
										|| !Character.isDigit(previousChar) && Character.isDigit(currentChar) ){
									s.insert(i, "-");
									// Moving past the inserted dash keeps the next check on the
									// original character pair.
									i++;
								}
							}
						}
					}
				});
				break;
			}


			// The adapter is built after the switch so it uses the array chosen for this company.
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
					android.R.layout.simple_spinner_item, chooseNames);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			chooseSpinner.setAdapter(adapter);
			
			chooseSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				}
				@Override
				public void onNothingSelected(AdapterView<?> parentView) {
		        }
			});
			
			// update must run after the arrays are set, because it finds the spinner position by
			// searching chooseValues.
			update();
		} catch (JSONException e) {
			L.e("", e);
		}
		return view;
	}

	public void update(){
		try{
			// isNull is also true for a missing key, so an item counts as existing when any one of
			// these fields is present; a new, empty item hides the delete button instead.
			if( json != null && (json.has("name") ||
					!json.isNull("choose") ||
					!json.isNull("imageTempFile") ||
					!json.isNull("imageId") ||
					json.has("date") ||
					json.has("date2"))){
			
				nameEditText.setText(json.has("name") ? json.getString("name") : "");
				if( !json.isNull("choose") ){
					if( chooseValues != null ){
						String chooseString = json.getString("choose");
						int chooseIndex = -1;
						// A stored value that is not in chooseValues leaves the spinner where it
						// is.
						for (int i = 0; i < chooseValues.length; i++) {
							if( chooseString.equals(chooseValues[i]) ){
								chooseIndex = i;
								break;
							}
						}
						if( chooseIndex != -1 && chooseNames != null && chooseIndex < chooseNames.length )
							chooseSpinner.setSelection(chooseIndex);
					}
				}
				
				// A local temp file from a newly picked photo takes precedence over the server
				// image id.
				if( !json.isNull("imageTempFile") ){
					String tempFilename = json.getString("imageTempFile");
					Bitmap bMap = BitmapFactory.decodeFile(tempFilename);
					fotoImageView.setImageBitmap(bMap);
				}
				else if( !json.isNull("imageId") ){
					RequestImageAsyncTask imageTask = new RequestImageAsyncTask(new RequestDataHandler(){
						@Override
						public void update(Object data){
							if( data != null && data instanceof Bitmap ){
								fotoImageView.setImageBitmap((Bitmap)data);
							}
						}
					}, getActivity());
					// The image is requested at 44 dp converted to pixels and shown when the task
					// returns a Bitmap; any other result is ignored.
					imageTask.setRequest(json.getInt("imageId"), ViewHelper.scaleDPtoPixel(getActivity(), 44));
					imageTask.execute();
				}

				if( json.has("date") ){
					Calendar calendar = Calendar.getInstance();
					// Dates are stored as epoch milliseconds and shown in the device's time zone.
					calendar.setTimeInMillis(json.getLong("date"));
					datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
				}
				if( json.has("date2") ){
					Calendar calendar = Calendar.getInstance();
					calendar.setTimeInMillis(json.getLong("date2"));
					date2Picker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
				}
			}
			else
				deleteButton.setVisibility(View.GONE);
		}catch(JSONException e){
			L.e("Request account error", "Social");
		}
	}
	
	@Override
	public boolean onBackPressed() {
		try{
			String name = nameEditText.getText().toString();
			
			Calendar date = Calendar.getInstance();
			// Only year, month and day are set, so the stored milliseconds keep the current time
			// of day.
			date.set(datePicker.getYear(),datePicker.getMonth(),datePicker.getDayOfMonth());
			
			Calendar date2 = Calendar.getInstance();
			date2.set(date2Picker.getYear(),date2Picker.getMonth(),date2Picker.getDayOfMonth());
			
			json.put("name", name);
			json.put("date", date.getTimeInMillis());
			json.put("date2", date2.getTimeInMillis());
	
			if( chooseSpinner != null ){
				int chooseIndex = chooseSpinner.getSelectedItemPosition();
				// An empty spinner returns position -1, so no "choose" key is written for
				// companies without a list.
				if( chooseIndex != -1 && chooseValues != null && chooseIndex < chooseValues.length ){
					json.put("choose", chooseValues[chooseIndex]);
				}
			}

			Intent returnIntent = new Intent();
			returnIntent.putExtra("result",json.toString());
			L.d("Sending: ",json);
			getActivity().setResult(Activity.RESULT_OK,returnIntent);
		}catch(Exception e){
			L.e("ProfileItemFragment.onBackPressed",e);
		}
		return false;
	}

	@Override
	public void onResume(){
		super.onResume();
		ThemeHelper.styleBackground(getActivity(), getView());
	}

	/**
	 * The clicked item is matched by its label text, so the labels here and in the comparisons
	 * must stay the same.
	 */
	private void selectImage() {
		final CharSequence[] items = { "Camera", "Kies foto" };
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				if (items[item].equals("Camera")) {
					Intent intentPicture = new Intent("android.media.action.IMAGE_CAPTURE");
					startActivityForResult(intentPicture, REQUEST_CODE_CAMERA);
				} else if (items[item].equals("Kies foto")) {
					Intent intent = new Intent(Intent.ACTION_PICK,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					intent.setType("image/*");
					startActivityForResult(
							Intent.createChooser(intent, "Kies foto"),
							REQUEST_CODE_LIBRARY);
				}
			}
		});
		builder.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		L.d("Request code "+requestCode);
		try{
			Bitmap bm = null;
			if( resultCode == Activity.RESULT_OK ){
				switch(requestCode){
				case REQUEST_CODE_CAMERA:
					L.d("REQUEST_CODE_CAMERA");
					// The camera returns its bitmap in the "data" extra of the result intent.
					bm = (Bitmap) data.getExtras().get("data");
					break;
				case REQUEST_CODE_LIBRARY:
					L.d("REQUEST_CODE_LIBRARY");
					Uri selectedImageUri = data.getData();
					String selectedImagePath = null;

					// MEDIA GALLERY
					String[] proj = { MediaStore.Images.Media.DATA };
					// The gallery URI is resolved to a file path through the DATA column; the path
					// stays null when the query returns no row.
					Cursor cursor = getActivity().getContentResolver().query(selectedImageUri, proj, null, null, null);
					if(cursor.moveToFirst()){
						int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						selectedImagePath = cursor.getString(column_index);
					}
					cursor.close();

					// A large photo is decoded at a fraction of its size, so it fits in memory;
					// the scaling below then gives the exact size.
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(selectedImagePath, options);
					// For a 4000 by 3000 photo, 4000/1600 and 3000/1200 are both 2 in integer
					// division, so it is decoded at 2000 by 1500; a photo already within bounds
					// gets 1.
					options.inSampleSize = Math.max(1, Math.max(options.outWidth / 1600, options.outHeight / 1200));
					options.inJustDecodeBounds = false;
					bm = BitmapFactory.decodeFile(selectedImagePath, options);
					break;
				default:
					break;
				}

				if( bm != null ){
					// Scale down, save the image to a temp file and put the filename in the Json.
					
					float MAX_WIDTH = 1600;
					float MAX_HEIGHT = 1200;
					
					float widthFactor = ((float)bm.getWidth())/MAX_WIDTH;
					float heightFactor = ((float)bm.getHeight())/MAX_HEIGHT;
					// The larger ratio decides, so both sides fit: 2000 by 1500 gives max(1.25,
					// 1.25) = 1.25 and scales to 1600 by 1200; a factor of 1 or less leaves the
					// bitmap as it is.
					float minificationFactor = Math.max(widthFactor, heightFactor);
					
					if(minificationFactor > 1) { 
						  bm = Bitmap.createScaledBitmap(bm, (int)Math.floor(bm.getWidth()/minificationFactor), (int)Math.floor(bm.getHeight()/minificationFactor), true);
					}

					fotoImageView.setImageBitmap(bm);
					
					File f = getActivity().getCacheDir();
					
					// The current milliseconds form the prefix, and createTempFile adds its own
					// unique part to the name.
					String tempFilePrefix = ""+Calendar.getInstance().getTimeInMillis();
					File file = File.createTempFile(tempFilePrefix, "jpg", f);
					FileOutputStream fos = new FileOutputStream(file);
					bm.compress(Bitmap.CompressFormat.JPEG, 90, fos);
					fos.close();
					
					// Only the path goes into the JSON; update and the caller find the image
					// through this key, and it takes precedence over "imageId".
					json.put("imageTempFile", file.getAbsolutePath());
				}
				else
					L.d("ProfileItemFragment.onActivityResult: Bitmap is null");
			}
		}catch(Exception e){
			L.e("AccountFragment.onActivityResult", e);
		}
	}
	
}
