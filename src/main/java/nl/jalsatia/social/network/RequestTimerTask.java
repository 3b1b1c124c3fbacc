/*
 * On each timer tick, runs a fresh RequestJsonAsyncTask for one fixed request and handler. Because
 * the tick arrives on the Timer thread, the task is posted to the main looper. A new task is built
 * for every tick because an AsyncTask can be executed only once.
 */
package nl.jalsatia.social.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.TimerTask;

public class RequestTimerTask extends TimerTask {

	private String request;
	private RequestDataHandler dataHandler;
	private Handler asyncTaskHandler = new Handler(Looper.getMainLooper());
	private Context context = null;

	public RequestTimerTask(String request, RequestDataHandler dataHandler, Context context) {
		this.request = request;
		this.dataHandler = dataHandler;
		this.context = context;
	}

	@Override
	public void run() {
		try {
			asyncTaskHandler.post(new Runnable() {
				public void run() {
					RequestJsonAsyncTask task = new RequestJsonAsyncTask(dataHandler, context);
					task.setRequest(request);
					task.execute();
				}
			});
		} catch (Exception e) {
			Log.e("Social", "RequestTimerTask problem", e);
		}
	}
}
