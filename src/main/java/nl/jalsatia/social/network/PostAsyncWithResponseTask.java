/*
 * Posts or puts one JSON object in the background and hands the parsed reply, or null on any
 * failure, to an optional handler on the UI thread. The company id and device id come from
 * preferences when the task is constructed. setAction and setPut must be called before execute to
 * take effect. The login flag makes the request carry Basic credentials built from stored
 * preferences.
 */
package nl.jalsatia.social.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import org.json.JSONObject;

public class PostAsyncWithResponseTask extends AsyncTask<JSONObject, Integer, JSONObject> {

	private String baseUrl;
	private RequestDataHandler dataHandler;
	private Context context = null;
	private boolean secure = false;
	private boolean login = false;
	private boolean isPut = false;

	private String deviceId;
	private String action;
	private int companyId;

	public PostAsyncWithResponseTask(String baseUrl, RequestDataHandler dataHandler, Context context, boolean secure, boolean login) {
		this.baseUrl = baseUrl;
		this.dataHandler = dataHandler;
		this.context = context;
		this.secure = secure;
		this.login = login;
		
		// Read once here, on the constructing thread; later preference changes do not reach this
		// task's headers.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		companyId = settings.getInt("companyId", 0);
		deviceId = settings.getString("deviceId", null);
	}
	
	public void setAction(String action) {
		this.action = action;
	}

	public void setPut(boolean isPut) {
		this.isPut = isPut;
	}

	public PostAsyncWithResponseTask(String baseUrl, RequestDataHandler dataHandler, Context context) {
		this(baseUrl, dataHandler, context, false, false);
	}

	@Override
	protected JSONObject doInBackground(JSONObject... params) {
		JSONObject jsonResponse = null;
		DataRequest req = new DataRequest(context, secure);
		req.setAction(action);
		req.setCompanyId(companyId);
		req.setDeviceId(deviceId);
		try {
			String username = null;
			String password = null;
			// With login, the user name becomes client-, the company id, a dash and the stored
			// username, so company 7 and user demo give client-7-demo. The company id is re-read
			// here rather than taken from the field. A missing password stays null, and then no
			// Authorization header is sent.
			if (login) {
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
				int companyId = settings.getInt("companyId", 0);
				username =  "client-" + companyId + "-" + settings.getString("username", "");
				password = settings.getString("password", null);
			}
			if (isPut) 
				jsonResponse = req.putWithResponse(baseUrl, params[0].toString(), username, password);
			else
				jsonResponse = req.postWithResponse(baseUrl, params[0].toString(), username, password);
		} catch (Exception e) {
			Log.e("Social", "RequestAsyncTask: " + baseUrl, e);
		}
		
		return jsonResponse;
	}

	/**
	 * Runs on the UI thread after doInBackground and passes its result through unchanged.
	 */
	@Override
	protected void onPostExecute(JSONObject jsonResponse) {
		if (dataHandler != null)
			dataHandler.update(jsonResponse);
	}
}
