/*
 * Performs HTTP calls against the server URL that PublishInfoManager supplies, and keeps a file
 * cache of downloaded bodies in the app cache directory. getJson, getBytesFromUrl and getBitmap
 * read the whole response through getBytesFromConnection and write the raw bytes to a file named
 * from the key string's hashCode. Only then do they return the result, parsed or decoded as each
 * one requires. The matching cache readers rebuild the same file name to serve the last copy
 * without network. The action setter becomes a header in post(String, String) and in the response
 * methods; company id and device id go only into the response methods, so all of them must be set
 * before the call.
 */
package nl.jalsatia.social.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Hashtable;

import nl.jalsatia.social.main.PublishInfoManager;

import org.json.JSONException;
import org.json.JSONObject;

public class DataRequest {

	private boolean secure = false;
	private Context context = null;

	/**
	 * Optional header values; a null action or device id and a company id of 0 or less are left
	 * out of the request.
	 */
	private String deviceId;
	private String action;
	private int companyId;

	public DataRequest(Context context, boolean secure) {
		this.context = context;
		this.secure = secure;
	}
	
	public DataRequest(Context context) {
		this(context, false);
	}
	
	public void setAction(String action) {
		this.action = action;
	}

	public void setCompanyId(int companyId) {
		this.companyId = companyId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	/**
	 * Fetches serverUrl plus command, optionally with HTTP Basic credentials, caches the raw body
	 * and parses it as a JSON object; network errors propagate to the caller.
	 */
	public JSONObject getJson(String command, String username, String password) throws Exception {

		String serverUrl = PublishInfoManager.getInstance(context).getServerUrl();
		
		URL url = new URL(serverUrl + command);
		URLConnection conn = url.openConnection();
		// Credentials are sent only when both are non-null; user:pass is Base64-encoded with
		// NO_WRAP so the header value stays on one line.
		if (username != null && password != null) {
			String userCredentials = username + ":" + password;
			String basicAuth = "Basic " + Base64.encodeToString(userCredentials.getBytes(), Base64.NO_WRAP);
			conn.setRequestProperty("Authorization", basicAuth);
		}
		conn.connect();

		byte[] byteArray = getBytesFromConnection(conn);
		// Decoded with the platform default charset.
		String jsonString = new String(byteArray);

		// store en cache
		int hash = command.hashCode();
		File cacheDir = context.getCacheDir();
		File cacheFile = new File(cacheDir, "Social_cache_" + hash);
		// append false truncates any earlier copy; keys whose hashCode is equal share one file,
		// and the later write replaces the earlier.
		FileOutputStream os = new FileOutputStream(cacheFile, false);
		os.write(byteArray);
		os.close();

		return new JSONObject(jsonString);
	}

	/**
	 * Like getJson without credentials or parsing; the full URL is the cache key here, which
	 * getBytesFromCache(url) must be given to find it.
	 */
	public byte[] getBytesFromUrl(String url) throws Exception {
		URL imageUrl = new URL(url);
		URLConnection conn = imageUrl.openConnection();
		conn.connect();

		byte[] byteArray = getBytesFromConnection(conn);

		// store en cache
		int hash = url.hashCode();
		File cacheDir = context.getCacheDir();
		File cacheFile = new File(cacheDir, "Social_cache_" + hash);
		FileOutputStream os = new FileOutputStream(cacheFile, false);
		os.write(byteArray);
		os.close();

		return byteArray;
	}

	/**
	 * Reads single bytes until end of stream; the buffered wrapper keeps each read cheap. The
	 * stream is closed afterwards.
	 */
	private byte[] getBytesFromConnection(URLConnection conn) throws IOException {
		InputStream inputStream = conn.getInputStream();
		BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
		ByteArrayOutputStream byteArrayOutStream = new ByteArrayOutputStream();
		int currentByte;
		try {
			while ((currentByte = bufferedInputStream.read()) != -1) {
				byteArrayOutStream.write((byte) currentByte);
			}
		} finally {
			bufferedInputStream.close();
		}
		return byteArrayOutStream.toByteArray();
	}

	/**
	 * Checks only that a file exists for the command's hash, not that it holds valid JSON.
	 */
	public boolean hasInCache(String command) {
		File cacheDir = context.getCacheDir();
		File cacheFile = new File(cacheDir, "Social_cache_" + command.hashCode());
		return cacheFile.exists();
	}

	/**
	 * Returns null when no file exists or reading or parsing fails, after printing the error, and
	 * an empty JSONObject for a zero-length file.
	 */
	public JSONObject getJsonFromCache(String command) {
		JSONObject json = null;
		File cacheDir = context.getCacheDir();
		File cacheFile = new File(cacheDir, "Social_cache_" + command.hashCode());
		if (cacheFile.exists()) {
			try {
				byte[] byteData = new byte[(int) cacheFile.length()];
				FileInputStream is = new FileInputStream(cacheFile);
				is.read(byteData, 0, byteData.length);
				is.close();

				if (byteData.length > 0) {
					String jsonString = new String(byteData);
					json = new JSONObject(jsonString);
				} else {
					json = new JSONObject();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return json;
	}

	/**
	 * Returns the file's raw bytes, or null when there is no file for the key.
	 */
	public byte[] getBytesFromCache(String urlOrCommand) {
		byte[] byteData = null;
		File cacheDir = context.getCacheDir();
		File cacheFile = new File(cacheDir, "Social_cache_" + urlOrCommand.hashCode());
		if (cacheFile.exists()) {
			try {
				byteData = new byte[(int) cacheFile.length()];
				FileInputStream is = new FileInputStream(cacheFile);
				is.read(byteData, 0, byteData.length);

				is.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return byteData;
	}

	/**
	 * Builds the image URL with a fixed width of 1600 plus the given id and height.
	 * getBitmapFromCache(Integer, Integer) builds the identical string; the two must stay in step
	 * or cached images will not be found. A null id or height appears as the text null.
	 */
	public Bitmap getBitmap(Integer id, Integer height) throws Exception {
		String url = PublishInfoManager.getInstance(context).getServerUrl();
		url += "servlet/media?action=image&width=1600" + "&id=" + id + "&height=" + height;
		return getBitmap(url);
	}

	/**
	 * Downloads, decodes and caches under the full URL; BitmapFactory returns null for bytes it
	 * cannot decode, yet those bytes are still written to the cache.
	 */
	public Bitmap getBitmap(String urlString) throws Exception {
		URL imageUrl = new URL(urlString);
		URLConnection conn = imageUrl.openConnection();
		conn.connect();

		byte[] byteArray = getBytesFromConnection(conn);
		Bitmap bm = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);

		// store en cache
		int hashCode = urlString.hashCode();
		File cacheDir = context.getCacheDir();
		File cacheFile = new File(cacheDir, "Social_cache_" + hashCode);
		FileOutputStream fileOutputStream = new FileOutputStream(cacheFile, false);
		fileOutputStream.write(byteArray);
		fileOutputStream.close();

		return bm;
	}

	public Bitmap getBitmapFromCache(Integer id, Integer height) {
		String url = PublishInfoManager.getInstance(context).getServerUrl();
		url += "servlet/media?action=image&width=1600" + "&id=" + id + "&height=" + height;
		return getBitmapFromCache(url);
	}

	/**
	 * Decodes straight from the cache file; returns null when the file is absent, cannot be
	 * decoded or cannot be read.
	 */
	public Bitmap getBitmapFromCache(String urlString) {
		Bitmap bm = null;

		File cacheDir = context.getCacheDir();
		File cacheFile = new File(cacheDir, "Social_cache_" + urlString.hashCode());
		if (cacheFile.exists()) {
			try {
				FileInputStream is = new FileInputStream(cacheFile);
				bm = BitmapFactory.decodeStream(is);
				is.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bm;
	}

	/**
	 * Sends the map as key=value pairs joined by an ampersand, each part URL-encoded: a=1 and b=x
	 * y become a=1&b=x+y, in whatever order the Hashtable's key set yields. Errors are printed,
	 * not thrown, so callers see no failure.
	 */
	public void post(String subUrl, Hashtable<String, String> values) {
		try {
			String serverUrl = PublishInfoManager.getInstance(context).getServerUrl();
			URL url = new URL(serverUrl + subUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setAllowUserInteraction(false);
			conn.setRequestProperty("Content-Type", "application/json");

			DataOutputStream outStream = new DataOutputStream(conn.getOutputStream());

			StringBuilder builder = new StringBuilder();
			for (String key : values.keySet()) {
				builder.append(URLEncoder.encode(key, "ASCII"));
				builder.append("=");
				builder.append(URLEncoder.encode(values.get(key), "ASCII"));
				builder.append("&");
			}
			// Drops the trailing ampersand; an empty map sends an empty body.
			if (builder.length() > 0)
				builder.setLength(builder.length() - 1);

			// writeBytes keeps only the low byte of each char, which is enough because URL
			// encoding leaves only ASCII characters.
			outStream.writeBytes(builder.toString());
			outStream.close();

			// force request through
			conn.getResponseCode();

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts a raw JSON body with the optional action header but no credentials, company id or
	 * device id; the response body is not read, and errors are only logged.
	 */
	public void post(String subUrl, String body) {
		try {
			String serverUrl = PublishInfoManager.getInstance(context).getServerUrl();
			URL url = new URL(serverUrl + subUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setAllowUserInteraction(false);
			conn.setRequestProperty("Content-Type", "application/json");

			if (action != null)
				conn.setRequestProperty("action", action);

			DataOutputStream outStream = new DataOutputStream(conn.getOutputStream());

			// JSON goes out as UTF-8, every character whole.
			outStream.write(body.getBytes("UTF-8"));
			outStream.close();

			// force request through
			conn.getResponseCode();
		} catch (MalformedURLException e) {			
			Log.e("Social", "DataRequest.post: " + e.getMessage());
		} catch (ProtocolException e) {
			Log.e("Social", "DataRequest.post: " + e.getMessage());
		} catch (IOException e) {
			Log.e("Social", "DataRequest.post: " + e.getMessage());
		}
	}

	public JSONObject postWithResponse(String subUrl, String body, String username, String password) {
		return postOrPutWithResponse("POST", subUrl, body, username, password);
	}

	public JSONObject putWithResponse(String subUrl, String body, String username, String password) {
		return postOrPutWithResponse("PUT", subUrl, body, username, password);
	}

	/**
	 * Shared by postWithResponse and putWithResponse. Every header is set before connect(),
	 * because a URLConnection rejects request properties once connected. The whole reply is read
	 * and parsed. The result is null for an empty reply and for any logged failure, including an
	 * error status, for which getInputStream throws an IOException.
	 */
	private JSONObject postOrPutWithResponse(String method, String subUrl, String body, String username, String password) {
		JSONObject jsonResponse = null;
		try {
			String serverUrl = PublishInfoManager.getInstance(context).getServerUrl();
			URL url = new URL(serverUrl + subUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod(method);
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setAllowUserInteraction(false);
			conn.setRequestProperty("Content-Type", "application/json");

			if (username != null && password != null) {
				String userCredentials = username + ":" + password;
				String basicAuth = "Basic " + Base64.encodeToString(userCredentials.getBytes(), Base64.NO_WRAP);
				conn.setRequestProperty("Authorization", basicAuth);
			}
			if (action != null)
				conn.setRequestProperty("action", action);

			if (companyId > 0)
				conn.setRequestProperty("companyId", "" + companyId);
			if (deviceId != null)
				conn.setRequestProperty("deviceId", "" + deviceId);

			// The body is written only after connect(), through the same connection.
			conn.connect();

			DataOutputStream outStream = new DataOutputStream(conn.getOutputStream());
			outStream.write(body.getBytes("UTF-8"));
			outStream.close();

			InputStream is = conn.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			ByteArrayOutputStream byteArrayOutStream = new ByteArrayOutputStream();
			int current = 0;
			while ((current = bis.read()) != -1) {
				byteArrayOutStream.write((byte) current);
			}
			String json = new String(byteArrayOutStream.toByteArray());
			// A zero-length reply leaves the result null rather than an empty object.
			if (json != null && json.length() > 0)
				jsonResponse = new JSONObject(json);

		} catch (MalformedURLException e) {
			Log.e("Social", "MalformedURLException - DataRequest.post: " + e.getMessage(), e);
		} catch (ProtocolException e) {
			Log.e("Social", "ProtocolException - DataRequest.post: " + e.getMessage(), e);
		} catch (IOException e) {
			Log.e("Social", "IOException - DataRequest.post: " + e.getMessage(), e);
		} catch (JSONException e) {
			Log.e("Social", "JSONException - DataRequest.post: " + e.getMessage(), e);
		}
		return jsonResponse;
	}

}
