/*
 * Keeps the social server informed of this device's GCM registration. checkGoogleRegistration
 * checks device and manifest support, reads the current GCM id and posts it through
 * sendSocialRegistration. When no id exists yet, it also starts GCM registration; the new id later
 * arrives in the intent service's onRegistered, which posts it again. sendSocialRegistration
 * stores the id in default shared preferences and sends a JSON "register" request with device
 * details and branch id to servlet/registration.
 */
package nl.jalsatia.social;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.google.android.gcm.GCMRegistrar;

import nl.jalsatia.social.data.Constants;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.network.PostAsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMHelper {
	static public void sendSocialRegistration(Context context, String id)
	{
		PostAsyncTask task = new PostAsyncTask("servlet/registration", null, context);
        JSONObject json=new JSONObject();

    	try {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = settings.edit();
			// Stored so that onUnregistered can later send the same id in its "unregister"
			// request.
			editor.putString("gcmRegistrationId", id);
			editor.commit();
    		json.put("action", "register");
			json.put("id", id);
			json.put("deviceId", settings.getString("deviceId", null));
    		json.put("deviceType", "Android");
    		json.put("deviceVersion", Build.VERSION.RELEASE);
    		json.put("deviceModel", L.getDeviceModel());
			json.put("branchId", settings.getInt("branchId", 0));
			json.put("type", "gcm");
		} catch (JSONException e) {
			// A JSON error is only logged; the fields put so far are still posted below.
			L.e("", e, "Social");
		}
         
        task.execute(json); 
	}

	static public void checkGoogleRegistration(Context context)
	{
		try {
			GCMRegistrar.checkDevice(context);
			GCMRegistrar.checkManifest(context);
			
			//when no register is available, try to create register id
			String regId = GCMRegistrar.getRegistrationId(context);
			if (regId.equals("")) {
				GCMHelper.sendSocialRegistration(context, regId);
				GCMRegistrar.register(context, Constants.GCM_SENDER_ID);
			} else {
				GCMHelper.sendSocialRegistration(context, regId);				
			}
		} catch (Exception exp) {
			L.e("GCM registration error", exp, "Social");
		}		
	}
}
