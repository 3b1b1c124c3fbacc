/*
 * Serves the bytes for a URL in two steps: a cached copy goes to the handler before the background
 * download starts, and the fresh download follows afterwards only if it differs. The handler may
 * therefore be called zero, one or two times and must not be null. The execute parameters are
 * ignored; the URL comes from the constructor.
 */
package nl.jalsatia.social.network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.Arrays;

public class RequestBytesAsyncTask extends AsyncTask<String, Integer, byte[]> {

	private String url;
	private RequestDataHandler dataHandler;
	private Context context = null;
	private byte[] dataFromCache = null;
	private boolean secure = false;
	
	public RequestBytesAsyncTask(RequestDataHandler dataHandler, Context context, String url) {
		this.dataHandler = dataHandler;
		this.context = context;
		this.url = url;
	}
	
	/**
	 * Runs on the calling thread before the download; the cached bytes are kept so the result can
	 * be compared with them.
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		DataRequest req = new DataRequest(context, secure);
		dataFromCache = req.getBytesFromCache(url);
		if (dataFromCache != null)
			dataHandler.update(dataFromCache);
	}
	
	@Override
	protected byte[] doInBackground(String... params) {
		DataRequest req = new DataRequest(context, secure);
		byte[] data = null;
		try {
			data = req.getBytesFromUrl(url);
		} catch (Exception e) {
			Log.e("Social", "RequestAsyncTask: " + url, e);
		}

		return data;
	}

	/**
	 * A failed download returns null and leaves the cached copy as the last update; identical
	 * bytes skip the second call.
	 */
	@Override
	protected void onPostExecute(byte[] result) {
		if (result != null) {
			if (dataFromCache == null || !Arrays.equals(result, dataFromCache))
				dataHandler.update(result);
		}
	}

}
