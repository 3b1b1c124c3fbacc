/*
 * Shows a form for registering a new account or editing the stored profile, and posts it to the
 * server. For users the preferences mark as registered, onCreateView requests the profile, and
 * update fills the fields from the answer; the stored company id decides which labels and which
 * photo and item sections show. The shared json object holds the profile and gathers changes: a
 * chosen photo and the item list returned from the item screen are put into it in
 * onActivityResult, and register writes the form values over it before posting. The send menu item
 * and the back-press dialog both lead to register, whose response handler stores the login in
 * preferences and finishes the activity on success.
 */
package nl.jalsatia.social.fragments.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;

import nl.jalsatia.social.R;
import nl.jalsatia.social.ViewHelper;
import nl.jalsatia.social.data.Constants;
import nl.jalsatia.social.helper.IOUtils;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.main.FragmentHelper;
import nl.jalsatia.social.main.GenericFragmentActivity;
import nl.jalsatia.social.main.ThemeHelper;
import nl.jalsatia.social.network.PostAsyncWithResponseTask;
import nl.jalsatia.social.network.RequestDataHandler;
import nl.jalsatia.social.network.RequestImageAsyncTask;
import nl.jalsatia.social.network.RequestJsonAsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the profile request's answer through update, as a RequestDataHandler, and turns every
 * back press into the save prompt, as a BackPressedListener.
 */
public class AccountFragment extends Fragment implements RequestDataHandler, GenericFragmentActivity.BackPressedListener {
    /**
     * Request codes that onActivityResult switches on; camera and library results share one branch
     * that decodes a bitmap.
     */
    private final static int REQUEST_CODE_CAMERA = 1;
    private final static int REQUEST_CODE_LIBRARY = 2;
    private final static int REQUEST_CODE_PROFILE_ITEMS = 3;

    private DatePicker datePicker;
    private EditText externalIdEditText;
    private EditText firstnameEditText;
    private EditText lastnameEditText;
    private EditText usernameEditText;
    private TextView usernameTextView;
    private EditText passwordEditText;
    private EditText addressEditText;
    private EditText zipcodeEditText;
    private EditText cityEditText;
    private EditText telephoneEditText;
    private EditText emailEditText;

    private RadioButton genderMaleRadioButton;
    private RadioButton genderFemaleRadioButton;

    private TextView externalIdTextView;

    private TextView fotoTextView;
    private TextView profileItemsTextView;
    private RelativeLayout fotoLayout;
    private ImageView fotoImageView;
    private Button fotoButton;
    private Button profileItemsButton;

    /**
     * Profile document shared by all callbacks. update replaces it wholesale with the server's
     * copy, so anything put into it before that answer arrives is replaced, while onActivityResult
     * and register add keys to whatever object is current.
     */
    private JSONObject json;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment's host attaches the returned view
        // itself.
        final View view = inflater.inflate(R.layout.account_fragment_layout, container, false);
        // Needed for onCreateOptionsMenu to be called, which adds the send item.
        setHasOptionsMenu(true);

        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

        this.firstnameEditText = (EditText) view.findViewById(R.id.firstnameEditText);
        this.lastnameEditText = (EditText) view.findViewById(R.id.lastnameEditText);
        this.usernameTextView = (TextView) view.findViewById(R.id.usernameTextView);
        this.usernameEditText = (EditText) view.findViewById(R.id.usernameEditText);
        this.passwordEditText = (EditText) view.findViewById(R.id.passwordEditText);
        this.addressEditText = (EditText) view.findViewById(R.id.addressEditText);
        this.zipcodeEditText = (EditText) view.findViewById(R.id.zipcodeEditText);
        this.cityEditText = (EditText) view.findViewById(R.id.cityEditText);
        this.telephoneEditText = (EditText) view.findViewById(R.id.telephoneEditText);
        this.emailEditText = (EditText) view.findViewById(R.id.emailEditText);
        this.externalIdEditText = (EditText) view.findViewById(R.id.externalIdEditText);
        this.datePicker = (DatePicker) view.findViewById(R.id.datePicker);

        this.genderMaleRadioButton = (RadioButton) view.findViewById(R.id.radioButtonMale);
        this.genderFemaleRadioButton = (RadioButton) view.findViewById(R.id.radioButtonFemale);
        // Default for new users; update sets both buttons from the profile's gender.
        this.genderMaleRadioButton.setChecked(true);

        this.externalIdTextView = (TextView) view.findViewById(R.id.externalIdTextView);

        this.fotoTextView = (TextView) view.findViewById(R.id.fotoTextView);
        this.fotoLayout = (RelativeLayout) view.findViewById(R.id.fotoLayout);
        this.fotoImageView = (ImageView) view.findViewById(R.id.fotoImageView);
        this.fotoButton = (Button) view.findViewById(R.id.fotoButton);

        this.profileItemsTextView = (TextView) view.findViewById(R.id.profileItemsTextView);
        this.profileItemsButton = (Button) view.findViewById(R.id.profileItemsButton);

        // Until the stored profile arrives, a save starts from an empty object.
        this.json = new JSONObject();
        // Only registered users have a profile to fetch; its answer comes back through update.
        if (settings.getBoolean("loginRegistered", false)) {
            final RequestJsonAsyncTask request = new RequestJsonAsyncTask(this, getActivity(), true, true);
            request.setRequest("servlet/api/user?action=get");
            request.execute();

            this.usernameTextView.setVisibility(View.GONE);
            this.usernameEditText.setVisibility(View.GONE);

            // The username field is hidden but still filled, because register reads and validates
            // it and would otherwise reject the save as having no username.
            this.usernameEditText.setText(settings.getString("username", ""));
            this.passwordEditText.setText(settings.getString("password", ""));
        } else {
            // New users must pick a username themselves.
            this.usernameEditText.setEnabled(true);
        }

        // Falls back to 0 when no company id was stored.
        final int companyId = settings.getInt("companyId", 0);

        if (companyId == Constants.COMPANYID_WASHIN7 || companyId == Constants.COMPANYID_EASYANDGO) {
            this.usernameTextView.setText("Pasnummer");
        }

        // Only these companies show the external id field; for the rest it is hidden, yet register
        // still sends its text, which is then whatever update put there or empty.
        if (companyId == Constants.COMPANYID_EUROFLEUR || companyId == Constants.COMPANYID_CARBEAUTYCENTER || companyId == Constants.COMPANYID_GOLFPLAZA) {
            this.externalIdTextView.setText("Pasnummer");
        } else {
            this.externalIdTextView.setVisibility(View.GONE);
            this.externalIdEditText.setVisibility(View.GONE);
        }

        this.fotoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                selectImage();
            }
        });

        this.profileItemsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                try {
                    final JSONArray jsonArray;
                    // Removes the image from every item in place, so the list passed on as a
                    // string carries no image data; since this edits the items inside json itself,
                    // register later rebuilds images only from each item's imageTempFile.
                    if (json != null && !json.isNull("items")) {
                        jsonArray = json.getJSONArray("items");
                        for (int index = 0; index < jsonArray.length(); index++) {
                            final JSONObject jsonItem = jsonArray.getJSONObject(index);
                            if (!jsonItem.isNull("image")) {
                                jsonItem.remove("image");
                            }
                        }
                    } else {
                        // A null extra means the item screen starts without a list.
                        jsonArray = null;
                    }

                    // The edited list comes back to onActivityResult under
                    // REQUEST_CODE_PROFILE_ITEMS as a JSON array string in the result extra.
                    FragmentHelper.startActivityForResult(ProfileItemListFragment.class,
                            getActivity(), REQUEST_CODE_PROFILE_ITEMS,
                            jsonArray != null ? jsonArray.toString() : null);
                } catch (final JSONException e) {
                    L.e("", e);
                }
            }
        });

        // One company id shows only the items section under its own label, another shows both
        // photo and items, and every other id hides both.
        switch (companyId) {
        case Constants.COMPANYID_ASK_VAKGARAGE:
            this.fotoTextView.setVisibility(View.GONE);
            this.fotoLayout.setVisibility(View.GONE);

            this.profileItemsTextView.setText("Kentekens");
            break;

        case Constants.COMPANYID_DOBEY:
            this.profileItemsTextView.setText("Dieren");
            break;
        default:
            this.fotoTextView.setVisibility(View.GONE);
            this.fotoLayout.setVisibility(View.GONE);

            this.profileItemsTextView.setVisibility(View.GONE);
            this.profileItemsButton.setVisibility(View.GONE);
            break;
        }

        return view;
    }

    @Override
    public void update(final Object result) {
        try {
            // A screen closed before its profile came has nothing to fill.
            if (result != null && getActivity() != null) {
                this.json = (JSONObject) result;

                final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
                final SharedPreferences.Editor editor = settings.edit();

                final int companyId = settings.getInt("companyId", 0);

                this.firstnameEditText.setText(json.has("firstname") ? json.getString("firstname") : "");
                this.lastnameEditText.setText(json.has("lastname") ? json.getString("lastname") : "");
                this.addressEditText.setText(json.has("address") ? json.getString("address") : "");
                this.zipcodeEditText.setText(json.has("zipcode") ? json.getString("zipcode") : "");
                this.cityEditText.setText(json.has("city") ? json.getString("city") : "");
                this.telephoneEditText.setText(json.has("telephone") ? json.getString("telephone") : "");
                this.emailEditText.setText(json.has("email") ? json.getString("email") : "");

                final String externalId = json.has("externalId") ? json.getString("externalId") : "";
                this.externalIdEditText.setText(externalId);

                // For this company the external id can be typed only while it is blank; for
                // example "   " trims to length 0 and stays editable, while "123" locks the field.
                if (companyId == Constants.COMPANYID_EUROFLEUR) {
                    this.externalIdEditText.setEnabled(externalId == null || externalId.trim().length() == 0);
                }

                // A missing gender or 1 checks male and 2 checks female; any other value, such as
                // 3, checks neither, and register then sends 2 because male is unchecked.
                this.genderMaleRadioButton.setChecked(json.isNull("gender") || json.getInt("gender") == 1);
                this.genderFemaleRadioButton.setChecked(!json.isNull("gender") && json.getInt("gender") == 2);

                // The external id and full profile are also cached in preferences, committed
                // before the image request starts.
                editor.putString("externalId", externalId);
                editor.putString("profile", json.toString());
                editor.commit();

                // The photo is fetched separately by id, sized to 44 dp in pixels; the inner
                // handler ignores any result that is not a Bitmap.
                if (!json.isNull("imageId")) {
                    final RequestImageAsyncTask requestImageAsyncTask = new RequestImageAsyncTask(
                            new RequestDataHandler() {
                                public void update(final Object result) {
                                    if (result != null && result instanceof Bitmap) {
                                        fotoImageView.setImageBitmap((Bitmap) result);
                                    }
                                }
                            }, getActivity());
                    requestImageAsyncTask.setRequest(json.getInt("imageId"), ViewHelper.scaleDPtoPixel(getActivity(), 44));
                    requestImageAsyncTask.execute();
                }

                // Birthday is epoch milliseconds; Calendar.MONTH and DatePicker months are both
                // zero-based, so the month passes through unchanged.
                if (json.has("birthday")) {
                    final Calendar calendarBirthday = Calendar.getInstance();
                    calendarBirthday.setTimeInMillis(json.getLong("birthday"));
                    this.datePicker.updateDate(calendarBirthday.get(Calendar.YEAR), calendarBirthday.get(Calendar.MONTH), calendarBirthday.get(Calendar.DAY_OF_MONTH));
                }
            }
        } catch (final JSONException e) {
            // A bad value, such as a non-numeric gender, stops filling partway; the fields set
            // before it keep their new text.
            L.e("Request account error", "Social");
        }
    }

    /**
     * Validates the form, merges it into json and posts it, as a registration or an update
     * depending on the loginRegistered flag.
     */
    private void register() {
        try {
            // Hides the soft keyboard first so the dialog that follows is not covered.
            final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            final View focused = getActivity().getCurrentFocus();
            if (focused != null) {
                imm.hideSoftInputFromWindow(focused.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }

            String message = null;

            final String firstname = this.firstnameEditText.getText().toString();
            final String lastname = this.lastnameEditText.getText().toString();
            final String username = this.usernameEditText.getText().toString();
            final String password = this.passwordEditText.getText().toString();
            final String address = this.addressEditText.getText().toString();
            final String zipcode = this.zipcodeEditText.getText().toString();
            final String city = this.cityEditText.getText().toString();
            final String telephone = this.telephoneEditText.getText().toString();
            final String email = this.emailEditText.getText().toString();
            final String externalId = this.externalIdEditText.getText().toString();

            final Calendar calendarBirthday = Calendar.getInstance();
            // The calendar starts at the current moment and set changes only the date, so the sent
            // birthday keeps the time of day at which the form was sent.
            calendarBirthday.set(this.datePicker.getYear(), this.datePicker.getMonth(), this.datePicker.getDayOfMonth());

            final int gender;
            // Gender is encoded as 1 for male and 2 otherwise.
            if (this.genderMaleRadioButton.isChecked()) {
                gender = 1;
            } else {
                gender = 2;
            }

            // Checks run in order and only the first failure is shown. The password is trimmed
            // before the length test, so "ab c " trims to length 4 and is too short, while "abc
            // de" has length 6 and then fails the space test.
            if (firstname == null || firstname.trim().length() == 0) {
                message = "Voornaam niet ingevuld.";
            } else if (lastname == null || lastname.trim().length() == 0) {
                message = "Achternaam niet ingevuld.";
            } else if (username == null || username.trim().length() == 0) {
                message = "Gebruikersnaam niet ingevuld.";
            } else if (username.contains(" ")) {
                message = "Gebruikersnaam mag geen spaties bevatten.";
            } else if (password == null || password.trim().length() < 5) {
                message = "Wachtwoord niet ingevuld of te kort.";
            } else if (password.contains(" ")) {
                message = "Wachtwoord mag geen spaties bevatten.";
            }

            // A failed check shows a dialog and sends nothing.
            if (message != null) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(message).setTitle("Probleem").setPositiveButton("Sluiten", null);
                builder.show();
            } else {
                // Restores item images removed before opening the item screen by reading each
                // item's temp file into base64; a missing or empty file leaves that item without
                // an image.
                if (this.json != null && !this.json.isNull("items")) {
                    final JSONArray jsonArray = this.json.getJSONArray("items");
                    for (int index = 0; index < jsonArray.length(); index++) {
                        final JSONObject jsonItem = jsonArray.getJSONObject(index);
                        if (!jsonItem.isNull("imageTempFile")) {
                            final byte[] bytes = IOUtils.readFile(jsonItem.getString("imageTempFile"));
                            if (bytes != null && bytes.length > 0) {
                                jsonItem.put("image", Base64.encodeToString(bytes, Base64.DEFAULT));
                            }
                        }
                    }
                }

                final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
                final int companyId = settings.getInt("companyId", 0);
                // Captured once so the response handler reports the same mode that chose the
                // action, even though the flag is set to true on success.
                final boolean registering = !settings.getBoolean("loginRegistered", false);

                if (registering) {
                    this.json.put("action", "register");
                } else {
                    this.json.put("action", "update");
                }

                // Form values overwrite matching keys while other keys from the fetched profile,
                // the photo and the items stay in the posted object.
                this.json.put("oai", companyId);
                this.json.put("gcmId", settings.getString("gcmRegistrationId", null));
                this.json.put("deviceId", settings.getString("deviceId", null));
                this.json.put("firstname", firstname);
                this.json.put("lastname", lastname);
                this.json.put("username", username);
                this.json.put("password", password);
                this.json.put("address", address);
                this.json.put("zipcode", zipcode);
                this.json.put("city", city);
                this.json.put("telephone", telephone);
                this.json.put("email", email);
                this.json.put("gender", gender);
                this.json.put("birthday", calendarBirthday.getTimeInMillis());
                this.json.put("externalId", externalId);

                // Kept for building the response dialog's builder when the fragment has already
                // lost its activity.
                final Context context = getActivity().getApplicationContext();
                final PostAsyncWithResponseTask postTask = new PostAsyncWithResponseTask(
                        "servlet/api/user", new RequestDataHandler() {
                            public void update(final Object result) {
                                // Handles the post's answer; success needs a status key equal to
                                // "ok".
                                final JSONObject json = (JSONObject) result;

                                try {
                                    final String message;
                                    // The answer is stored even when the user has left the screen.
                                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity() != null ? getActivity() : context);

                                    if (json != null && json.has("status")
                                            && "ok".equals(json.getString("status"))) {
                                        // On success the credentials and names are stored and both
                                        // login flags set, so later visits to this screen fetch
                                        // the profile and hide the username.
                                        final SharedPreferences.Editor editor = settings.edit();
                                        editor.putString("firstname", firstname);
                                        editor.putString("lastname", lastname);
                                        editor.putString("externalId", externalId);
                                        editor.putString("username", username);
                                        editor.putString("password", password);
                                        editor.putBoolean("loginRegistered", true);
                                        editor.putBoolean("loginRegisteredFirstTime", true);

                                        final JSONObject jsonProfile = json.optJSONObject("profile");
                                        // A response without a profile object stores null, which
                                        // SharedPreferences treats as removing the key.
                                        editor.putString("profile", jsonProfile != null ? jsonProfile.toString() : null);

                                        // Trimmed so that an empty last name does not leave a
                                        // trailing space; "Ann" and "" give "Ann".
                                        editor.putString("questionCustomerName", (firstname + " " + lastname).trim());

                                        // Empty telephone or email values leave any earlier stored
                                        // values in place.
                                        if (telephone != null && telephone.length() > 0) {
                                            editor.putString("questionCustomerTelephone", telephone);
                                        }

                                        if (email != null && email.length() > 0) {
                                            editor.putString("questionCustomerEmail", email);
                                        }

                                        editor.commit();

                                        // The confirmation reads as a login after registering and
                                        // as changed details after an update.
                                        if (registering) {
                                            message = "Ingelogd als " + firstname + " " + lastname;
                                        } else {
                                            message = "Gegevens aangepast";
                                        }

                                        builder.setMessage(message)
                                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                    public void onClick(
                                                            final DialogInterface dialog,
                                                            final int id) {
                                                        // Closing the success dialog finishes the hosting
                                                        // activity.
                                                        getActivity().finish();
                                                    }
                                                });
                                    } else {
                                        // The error code picks a specific message and unknown
                                        // codes keep this general one; DATA_INVALID appends the
                                        // server's message, and EXTERNALID_INVALID shows that
                                        // message alone.
                                        String errorMessage = "Registratie mislukt.\nProbeer het later nog een keer.";
                                        // No answer at all, or one without an error code, keeps the
                                        // general message.
                                        final String error = json != null ? json.optString("message", "Onbekend") : "Onbekend";
                                        final String errorCode = json != null ? json.optString("error") : "";
                                        if ("USERNAME_EXISTS".equals(errorCode)) {
                                            errorMessage = "Registratie mislukt:\nGebruikersnaam bestaat al.";
                                        } else if ("EMAIL_ALREADY_USED".equals(errorCode)) {
                                            errorMessage = "Registratie mislukt:\nEmail adres is al gebruikt.";
                                        } else if ("EXTERNALID_ALREADY_USED".equals(errorCode)) {
                                            errorMessage = "Registratie mislukt:\nPasnummer is al gebruikt.";
                                        } else if ("DATA_INVALID".equals(errorCode)) {
                                            errorMessage = "Registratie mislukt:\nGegevens ongeldig: " + error;
                                        } else if ("PASSWORD_INVALID".equals(errorCode)) {
                                            errorMessage = "Registratie mislukt:\nWachtwoord ongeldig.";
                                        } else if ("USERNAME_OR_PASSWORD_INVALID".equals(errorCode)) {
                                            errorMessage = "Registratie mislukt:\nGebruikernaam of wachtwoord onjuist.";
                                        } else if ("EXTERNALID_INVALID".equals(errorCode)) {
                                            errorMessage = "Registratie mislukt:\n" + error;
                                        }

                                        builder.setMessage(errorMessage).setTitle("Probleem")
                                        .setPositiveButton("Sluiten", null);
                                    }

                                    // Only a screen that is still there shows the dialog.
                                    if (getActivity() != null) {
                                        builder.show();
                                    }
                                } catch (final JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                        }, getActivity().getApplicationContext(), true, !registering);

                // Posts the same json object that was just filled, so it also holds the action and
                // the device fields.
                postTask.execute(this.json);
            }
        } catch (final Exception e) {
            // Any exception before execute means nothing was sent; it is only logged and no dialog
            // shows.
            L.e("Error updating registration", e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the themed background on every resume.
        ThemeHelper.styleBackground(getActivity(), getView());
    }

    /**
     * Offers camera or gallery; the choice is matched by its label and the photo returns through
     * onActivityResult.
     */
    private void selectImage() {
        final CharSequence[] items = {"Camera", "Kies foto"};
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int item) {
                if (items[item].equals("Camera")) {
                    // The camera intent returns a small bitmap in the data extra, read under
                    // REQUEST_CODE_CAMERA.
                    final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    startActivityForResult(intent, REQUEST_CODE_CAMERA);
                } else if (items[item].equals("Kies foto")) {
                    final Intent intent = new Intent(
                            Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    startActivityForResult(Intent.createChooser(intent, "Kies foto"), REQUEST_CODE_LIBRARY);
                }
            }
        });
        builder.show();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        final BitmapDrawable d = (BitmapDrawable)getResources().getDrawable(R.drawable.ic_cloud_upload_black_48dp);
        // Tints the upload icon with the stored header text color, black when none is stored.
        d.setColorFilter(Color.parseColor(settings.getString("headerTextColor", "#000000")), PorterDuff.Mode.SRC_ATOP);

        // Item id Menu.FIRST is what onOptionsItemSelected matches to start register.
        final MenuItem menuItem = menu.add(Menu.NONE, Menu.FIRST, Menu.FIRST, "Verstuur");
        menuItem.setIcon(d);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        // Home is left unhandled and returns false so the activity can handle it.
        case android.R.id.home:
            break;
        case Menu.FIRST:
            register();
            handled = true;
            break;
        }

        return handled;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Canceled or failed results are ignored entirely.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            case REQUEST_CODE_CAMERA:
            case REQUEST_CODE_LIBRARY:
                Bitmap bm;
                try {
                    if (requestCode == REQUEST_CODE_CAMERA) {
                        final Bundle extras = data.getExtras();
                        bm = (Bitmap) extras.get("data");
                    } else if (requestCode == REQUEST_CODE_LIBRARY) {
                        final Uri selectedImageUri = data.getData();
                        String selectedImagePath = null;

                        // Resolves the picked content URI to a file path through the media DATA
                        // column.
                        final String[] proj = {MediaStore.Images.Media.DATA};
                        final Cursor cursor = getActivity().getContentResolver()
                                .query(selectedImageUri, proj, null, null, null);

                        if (cursor.moveToFirst()) {
                            final int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                            selectedImagePath = cursor.getString(column_index);
                        }

                        cursor.close();

                        // A large photo is decoded at a fraction of its size, so it fits in memory.
                        final BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(selectedImagePath, options);
                        // The first decode reads only dimensions; the divisor keeps the image near
                        // 1600 by 1200 using integer division. A 4000 by 3000 photo gives max(2,
                        // 2) = 2, 6000 by 4000 gives 3, and 800 by 600 gives 0, raised to 1 so it
                        // is decoded at full size.
                        options.inSampleSize = Math.max(1, Math.max(options.outWidth / 1600, options.outHeight / 1200));
                        options.inJustDecodeBounds = false;
                        bm = BitmapFactory.decodeFile(selectedImagePath, options);
                    } else {
                        return;
                    }

                    // The photo is shown at once and stored in json as base64 JPEG at quality 90,
                    // to be sent with the next register.
                    this.fotoImageView.setImageBitmap(bm);

                    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    bm.compress(Bitmap.CompressFormat.JPEG, 90, bytes);

                    this.json.put("image", Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT));
                } catch (final Exception e) {
                    L.e("AccountFragment.onActivityResult", e);
                }
                break;

            case REQUEST_CODE_PROFILE_ITEMS:
                try {
                    // Replaces the whole items array with the list the item screen returned.
                    if (data != null && data.hasExtra("result")) {
                        final String jsonString = data.getStringExtra("result");
                        if (jsonString != null) {
                            final JSONArray jsonArray = new JSONArray(jsonString);
                            this.json.put("items", jsonArray);
                            L.d("Items: " + this.json);
                        }
                    }
                } catch (final Exception e) {
                    L.e("AccountFragment.onActivityResult", e);
                }
                break;
            }
        }
    }

    /**
     * Prompts to save before leaving: Yes runs register, which finishes the activity only on
     * success, and No finishes without saving.
     */
    private void showDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Gegevens zijn nog niet opgeslagen. Wilt u deze nu opslaan?")
                .setTitle("Gegevens gaan verloren")
                .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        register();
                    }
                })
                .setNeutralButton("Nee", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                        getActivity().finish();
                    }
                });
        builder.show();
    }

    @Override
    public boolean onBackPressed() {
        showDialog();
        return true;
    }
}
