/*
 * Shows a login form whose buttons log the user in or out, or open the account screen, depending
 * on a stored flag. The flag and the stored credentials are read from the default shared
 * preferences in onResume, which relabels the buttons and locks the fields when a login exists. A
 * login or logout is sent as a JSON request on a background task, and its response handler stores
 * or clears the login through AccountHelper and then shows a result dialog. A successful dialog
 * closes the activity with RESULT_OK so the caller can refresh.
 */
package nl.jalsatia.social.fragments.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import nl.jalsatia.social.R;
import nl.jalsatia.social.data.Constants;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.main.FragmentHelper;
import nl.jalsatia.social.main.ThemeHelper;
import nl.jalsatia.social.network.PostAsyncWithResponseTask;
import nl.jalsatia.social.network.RequestDataHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends Fragment{
	
	private EditText usernameEditText;
	private EditText passwordEditText;
	private Button loginButton;
	private Button registerButton;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		View view = inflater.inflate(R.layout.login_fragment_layout, container, false);
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

		int companyId = settings.getInt("companyId", 0);
		// Only for these two company ids the username label changes and a forgot-password button
		// is shown, which opens the browser on a page under the URL stored in preferences.
		if( companyId == Constants.COMPANYID_WASHIN7 || companyId == Constants.COMPANYID_EASYANDGO ){
			TextView tv = (TextView)view.findViewById(R.id.usernameLabelTextView);
			tv.setText("Pasnummer/Gebruikersnaam");
			
			// The URL is read once when the view is created and captured by the click listener, so
			// a later change in preferences is not seen until the view is rebuilt.
			final String url = settings.getString("totalwashUrl", null);
			Button b = (Button)view.findViewById(R.id.forgotPasswordTotalWashButton);
			b.setVisibility(View.VISIBLE);
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					String forgotPasswordUrl = url + "ForgotPassword.aspx";
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(forgotPasswordUrl));
					getActivity().startActivity(browserIntent);
				}
			});

		}
		
		usernameEditText = (EditText)view.findViewById(R.id.usernameEditText);
		passwordEditText = (EditText)view.findViewById(R.id.passwordEditText);
		loginButton = (Button)view.findViewById(R.id.loginButton);
		registerButton = (Button)view.findViewById(R.id.registerButton);

		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				loginOrOut();
			}
		});
		
		registerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				register();
			}
		});

		return view;
	}
	
	@Override
	public void onResume(){
		super.onResume();
		ThemeHelper.styleBackground(getActivity(), getView());
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		boolean loginRegistered = settings.getBoolean("loginRegistered", false);
		// With a stored login the fields show the saved username and password and are disabled, so
		// the buttons act as logout and edit-account instead.
		if( loginRegistered ){
			loginButton.setText("Uitloggen");
			registerButton.setText("Gegevens aanpassen");
			usernameEditText.setEnabled(false);
			usernameEditText.setText(settings.getString("username",""));
			passwordEditText.setEnabled(false);
			passwordEditText.setText(settings.getString("password",""));
		}
		else{
			loginButton.setText("Inloggen");
			registerButton.setText("Registreren");
			usernameEditText.setEnabled(true);
			passwordEditText.setEnabled(true);
		}
		
		// A one-shot flag set outside this class closes the screen with RESULT_OK; it is cleared
		// and committed before finishing so the next visit does not close again.
		loginRegistered = settings.getBoolean("loginRegisteredFirstTime", false);
		if( loginRegistered ){
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("loginRegisteredFirstTime", false);
			editor.commit();
			getActivity().setResult(Activity.RESULT_OK);
			getActivity().finish();
		}
		
	}

	/**
	 * The action follows the stored flag, not the button text: registered means log out, otherwise
	 * log in.
	 */
	private void loginOrOut(){
		boolean login = true;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		boolean loginRegistered = settings.getBoolean("loginRegistered", false);
		if( loginRegistered )
			login = false;
		
		loginOrOut(login);
	}
	
	/**
	 * The request body comes from AccountHelper for the given direction, and the response handler
	 * receives the parsed JSON, or null, on completion.
	 */
	private void loginOrOut(final boolean login){
		try {
			final String username = usernameEditText.getText().toString();
			final String password = passwordEditText.getText().toString();
			
			L.d("loginOrOut");
			JSONObject json = AccountHelper.createLoginJson( getActivity(), login, username, password );
			// The login is stored even when the user has left the screen before the answer comes.
			final Context context = getActivity().getApplicationContext();
			
			PostAsyncWithResponseTask loginTask = new PostAsyncWithResponseTask("servlet/api/user", new RequestDataHandler(){
				@Override
				public void update(Object data){
					JSONObject json = (JSONObject) data;
					String firstname = "";
					String lastname = "";
					try{
						// When the fragment is detached, the builder falls back to the application
						// context, but the check before show keeps the dialog from appearing then.
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity() != null ? getActivity() : context);
						// Only a response with status "ok" counts as success; a null response or
						// any other status falls to the failure branch.
						if( json != null && json.has("status") && "ok".equals(json.getString("status")) ){
							if( login ){
								AccountHelper.handleLogin(context, json, username, password);
								firstname = json.getString("firstname");
								lastname = json.getString("lastname");
								builder.setMessage("Ingelogd als "+firstname+" "+lastname);
								builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										getActivity().setResult(Activity.RESULT_OK);
										getActivity().finish();
									}
								});
							}
							else{
								AccountHelper.clearLogin(context);
								builder.setMessage("Uitgelogd");
								builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										getActivity().setResult(Activity.RESULT_OK);
										getActivity().finish();
									}
								});
							}
						}
						else{
							String message = "";
							if( login ){
								message = "Inloggen mislukt.\nProbeer het nog een keer.";
								if( json != null && json.has("error") ){
									// This error code replaces the generic retry message with one
									// saying the username or password is wrong.
									if( "USERNAME_OR_PASSWORD_INVALID".equals(json.getString("error")) ){
										message = "Inloggen mislukt:\nGebruikersnaam of wachtwoord onjuist.";
									}
								}
							}
							else{
								// A failed logout still clears the local login, so the user ends
								// up logged out either way.
								AccountHelper.clearLogin(context);
							}
							builder.setMessage(message)
								.setTitle("Probleem")
								.setPositiveButton("Sluiten", null);
						}
						// Only a screen that is still there shows the dialog.
						if( getActivity() != null ){
							builder.show();
						}
					} catch (JSONException e) {
						L.e(e);
					}
				}
			}, getActivity().getApplicationContext(), true, false);
			loginTask.execute(json);
		} catch (JSONException e) {
			L.e("Error on login", e);
		}
		
	}
	
	private void register(){
		FragmentHelper.startActivity(AccountFragment.class, getActivity());
	}
	
	/**
	 * The keyboard is hidden only when some view has focus, because its window token is needed for
	 * the call.
	 */
	private void hideKeyboard() {   
		InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 

		// check if no view has focus:
		View v = getActivity().getCurrentFocus();
		if(inputManager != null && v != null){
			inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

}
