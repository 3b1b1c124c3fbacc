/*
 * Fetches a JSON object for a request handler and shows cached data first. onPreExecute delivers
 * any cached copy at once, doInBackground fetches a fresh one, and onPostExecute delivers it only
 * if it differs. setRequest must be called before execute. The secure flag goes to each
 * DataRequest, and the login flag makes the fetch send credentials read from the default shared
 * preferences.
 */
package nl.jalsatia.social.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import org.json.JSONObject;

public class RequestJsonAsyncTask extends AsyncTask<String, Integer, JSONObject> {

	private String request;
	private RequestDataHandler dataHandler;
	private Context context = null;
	private JSONObject jsonFromCache = null;
	private boolean secure = false;
	private boolean login = false;

	public RequestJsonAsyncTask(RequestDataHandler dataHandler, Context context) {
		this.dataHandler = dataHandler;
		this.context = context;
	}

	public RequestJsonAsyncTask(RequestDataHandler dataHandler, Context context, boolean secure, boolean login) {
		this.dataHandler = dataHandler;
		this.context = context;
		this.secure = secure;
		this.login = login;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		DataRequest req = new DataRequest(context, secure);

		jsonFromCache = req.getJsonFromCache(request);

		if (jsonFromCache != null)
			dataHandler.update(jsonFromCache);
	}

	@Override
	protected JSONObject doInBackground(String... params) {
		DataRequest req = new DataRequest(context, secure);
		JSONObject json = null;

		String username = null;
		String password = null;

		if (login) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			int companyId = settings.getInt("companyId", 0);

			// The user name joins the stored company id and user name, so companyId 7 with user
			// name abc gives client-7-abc. Missing values fall back to 0 and an empty string.
			username = "client-" + companyId + "-" + settings.getString("username", "");
			password = settings.getString("password", "");
		}

		try {
			json = req.getJson(request, username, password);
		} catch (Exception e) {
			Log.e("Social", "RequestAsyncTask: " + request, e);
		}

		return json;
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		// Comparing the string forms skips a second update when the fresh result matches the
		// cached one. A failed fetch returns null and leaves the cached data in place.
		if (result != null && (jsonFromCache == null || !result.toString().equals(jsonFromCache.toString())))
			dataHandler.update(result);
	}

	public void setRequest(String request) {
		this.request = request;
	}
}
