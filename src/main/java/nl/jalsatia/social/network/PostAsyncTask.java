/*
 * Sends one JSON object in the background through DataRequest.post, then notifies an optional
 * handler on the UI thread.
 */
package nl.jalsatia.social.network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONObject;

public class PostAsyncTask extends AsyncTask<JSONObject, Integer, Void> {

	private String baseUrl;
	private RequestDataHandler dataHandler;
	private Context context  = null;
		
	public PostAsyncTask(String baseUrl, RequestDataHandler dataHandler, Context context) {
		this.baseUrl = baseUrl;
		this.dataHandler = dataHandler;
		this.context = context;
	}
	
	/**
	 * Only the first parameter is posted; executing with none throws inside the try and is just
	 * logged.
	 */
	@Override
	protected Void doInBackground(JSONObject... params) {
		DataRequest req = new DataRequest(context);
		try {
			req.post(baseUrl, params[0].toString());
		} catch (Exception e) {
			Log.e("Social", "RequestAsyncTask: " + baseUrl, e);
		}
		return null;
	}

	/**
	 * The handler always gets null, whether or not the post succeeded, because DataRequest.post
	 * reports no result.
	 */
	@Override
	protected void onPostExecute(Void v) {
		if (dataHandler != null)
			dataHandler.update(null);
	}

}
