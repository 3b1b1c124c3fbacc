/*
 * Builds the login or logout request body and stores or clears the account fields in the default
 * shared preferences. createLoginJson reads companyId and gcmRegistrationId from there.
 * handleLogin saves the server's profile answer together with the entered credentials, and
 * clearLogin removes them again. handleLogin also pre-fills the question form fields, which
 * clearLogin leaves in place.
 */
package nl.jalsatia.social.fragments.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import nl.jalsatia.social.helper.L;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountHelper {
	
	public static JSONObject createLoginJson(Context context, boolean login, String username, String password) throws JSONException{
		// On a JSONException, the method returns the object as far as it was built, or null,
		// instead of throwing.
		JSONObject json = null;
		
		try{
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			int companyId = settings.getInt("companyId", 0);
			json = new JSONObject();
			if( login )
				json.put("action", "login");
			else
				json.put("action", "logout");
			JSONObject auth = new JSONObject();
			auth.put("oai", companyId);
			// With no stored registration id the value is null, and put with a null value removes
			// the key, so "gcmId" is then absent.
			auth.put("gcmId", settings.getString("gcmRegistrationId", null));
			auth.put("usr", username);
			auth.put("pwd", password);
			json.put("auth", auth);
		}catch(JSONException e){
			L.e(e);
		}
		
		return json;
	}
	
	public static void handleLogin(Context context, JSONObject json, String username, String password) throws JSONException{
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		// firstname and lastname are required: a missing one throws JSONException before anything
		// is committed.
		String firstname = json.getString("firstname");
		String lastname = json.getString("lastname");
		// isNull is true both for a missing key and for JSON null, so either case stores null.
		String telephone = json.isNull("telephone") ? null : json.getString("telephone");
		String email = json.isNull("email") ? null : json.getString("email");
		String externalId = json.isNull("externalId") ? null : json.getString("externalId");
		editor.putString("firstname", firstname);
		editor.putString("lastname", lastname);
		editor.putString("username", username);
		editor.putString("password", password);
		editor.putString("externalId", externalId);
		editor.putBoolean("loginRegistered", true);
		editor.putString("profile", json.toString());
		
		/* Pre fill Question form. */
		String name = (firstname+" "+lastname).trim();
		// With an empty lastname the trailing space is trimmed: "A" plus " " plus "" gives "A".
		editor.putString("questionCustomerName", name);
		// An empty or missing phone or email leaves any earlier stored value in place.
		if( telephone != null && telephone.length() > 0 )
			editor.putString("questionCustomerTelephone", telephone);
		if( email != null && email.length() > 0 )
			editor.putString("questionCustomerEmail", email);

		// commit writes synchronously before returning.
		editor.commit();
	}
	
	/**
	 * Resets the keys that handleLogin sets, except the question form fields.
	 */
	public static void clearLogin(Context context){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("firstname", null);
		editor.putString("lastname", null);
		editor.putString("username", null);
		editor.putString("password", null);
		editor.putBoolean("loginRegistered", false);
		editor.putString("externalId", null);
		editor.putString("profile", null);
		editor.commit();
	}
	
}
