/*
 * Static logging helper that writes to the Android log under the tag "Social". The is, ds and
 * every e overload also post a JSON log entry to "servlet/api/log". Plain i and d write locally
 * only. setContext must run before any sending call, because send reads preferences and builds the
 * post task from the stored context.
 */
package nl.jalsatia.social.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;

import nl.jalsatia.social.network.PostAsyncWithResponseTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs to the Android log and sends info, debug and error entries to the server.
 */
public class L {
	/**
	 * Shared by every sending call; it is null until setContext is called.
	 */
	private static Context context;

	public static void setContext(Context ctx) {
		context = ctx;
	}

	public static void i(String msg) {
		Log.i("Social", msg);
	}

	/**
	 * The local log uses debug priority, while the entry sent to the server is labelled "Info".
	 */
	public static void is(String msg, String tag) {
		Log.d("Social", msg == null ? "null" : msg);
		send("Info", tag, msg);
	}

	public static void d(String msg) {
		Log.d("Social", msg == null ? "null" : msg);
	}

	public static void ds(String msg, String tag) {
		Log.d("Social", msg == null  ? "null" : msg);
		send("Debug", tag, msg);
	}

	public static void d(JSONObject json) {
		d("", json);
	}

	public static void d(String msg, JSONObject json) {
		try {
			// The JSON is indented by 3 spaces per level and appended directly after msg, with no
			// separator.
			Log.d("Social", msg + (json != null ? json.toString(3) : "json object is null"));
		} catch (JSONException exp) {
			// This failure goes through e, so it is also posted to the server.
			e("Could not log json debug", exp);
		}
	}

	public static void d(JSONArray json) {
		d("", json);
	}

	public static void d(String msg, JSONArray json) {
		try {
			Log.d("Social", msg + (json != null ? json.toString(3) : "json array is null"));
		} catch (JSONException exp) {
			e("Could not log json debug", exp);
		}
	}

	public static void e(String msg) {
		e(msg, null, null);
	}

	public static void e(String msg, String tag) {
		e(msg, null, tag);
	}

	public static void e(Throwable exp) {
		e("", exp, null);
	}

	public static void e(String msg, Throwable exp) {
		e(msg, exp, null);
	}

	/**
	 * All e overloads end here, and exp may be null. When it is given, the sent message is msg
	 * plus a newline and the full stack trace; otherwise only msg is sent.
	 */
	public static void e(String msg, Throwable exp, String tag) {
		Log.e("Social", msg, exp);

		String exception = "";
		if (exp != null) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			exp.printStackTrace(pw);
			exception = "\n" + sw.toString();
		}

		send("Error", tag, msg + exception);
	}

	/**
	 * gcmId is null when no registration id is stored, and nativeId comes from the stored
	 * branchId, defaulting to 0. datetime is epoch milliseconds. Only JSONException is caught
	 * here.
	 */
	private static void send(String level, String tag, String message) {
		try {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			JSONObject logJson = new JSONObject();
			logJson.put("action", "log");
			logJson.put("gcmId", settings.getString("gcmRegistrationId", null));
			logJson.put("nativeId", settings.getInt("branchId", 0));
			logJson.put("level", level);
			logJson.put("tag", tag);
			logJson.put("message", message);
			logJson.put("deviceType", "Android");
			logJson.put("deviceVersion", Build.VERSION.RELEASE);
			logJson.put("deviceModel", getDeviceModel());
			logJson.put("datetime", Calendar.getInstance().getTimeInMillis());

			PostAsyncWithResponseTask postTask = new PostAsyncWithResponseTask(
																"servlet/api/log", null, context, true, false);
			// The post runs asynchronously, so logging never waits for the network.
			postTask.execute(logJson);
		} catch (JSONException exp) {
			Log.e("Social", "", exp);
		}
	}

	/**
	 * The comparison is case-sensitive. Manufacturer "samsung" with model "SM-G900" gives "Samsung
	 * SM-G900". A model that already starts with the exact manufacturer text is used alone, only
	 * capitalized.
	 */
	public static String getDeviceModel() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}

	/**
	 * Null or empty input gives "", and only the first character is ever changed.
	 */
	private static String capitalize(String str) {
		if (str == null || str.length() == 0) {
			return "";
		}
		char first = str.charAt(0);
		if (Character.isUpperCase(first)) {
			return str;
		} else {
			return Character.toUpperCase(first) + str.substring(1);
		}
	}
}
