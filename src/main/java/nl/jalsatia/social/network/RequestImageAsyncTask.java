/*
 * Loads a bitmap for a request handler in two steps. onPreExecute checks the cache on the calling
 * thread and, on a hit, hands the bitmap over and cancels the task. Otherwise doInBackground
 * fetches it and onPostExecute delivers any non-null result. A setRequest overload must be called
 * before execute, and a set url takes priority over the id and height pair.
 */
package nl.jalsatia.social.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

public class RequestImageAsyncTask extends AsyncTask<String, Integer, Bitmap> {

	private String url;
	private RequestDataHandler dataHandler;
	private Integer id;
	private Integer height;
	private Context context = null;

	public RequestImageAsyncTask(RequestDataHandler dataHandler, Context context) {
		this.dataHandler = dataHandler;
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		DataRequest req = new DataRequest(context);

		Bitmap bitmap;

		if (url == null)
			bitmap = req.getBitmapFromCache(id, height);
		else
			bitmap = req.getBitmapFromCache(url);

		if (bitmap != null) {
			dataHandler.update(bitmap);
			// Cancelling here stops the network fetch for a cache hit, and a cancelled AsyncTask
			// skips onPostExecute, so the handler gets the bitmap only once.
			cancel(true);
		}
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		DataRequest req = new DataRequest(context);
		Bitmap bitmap = null;

		try {
			if (url == null)
				bitmap = req.getBitmap(id, height);
			else
				bitmap = req.getBitmap(url);
		} catch (Exception e) {
			Log.e("Social", "RequestAsyncTask: " + url, e);
		}

		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		if (result != null)
			dataHandler.update(result);
	}

	public void setRequest(String url) {
		this.url = url;
	}

	public void setRequest(Integer id, Integer height) {
		this.id = id;
		this.height = height;
	}
}
