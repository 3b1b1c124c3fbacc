/*
 * Lazily created singleton holding the bundled publish_info JSON, read from a raw resource the
 * first time getInstance is called. Accessors read top-level flags and strings, and the extraJson
 * object supplies an optional radio stream and per-language text overrides. Each returns a default
 * when the file or key is absent. destroy drops the instance, so the next getInstance reads the
 * file again.
 */
package nl.jalsatia.social.main;

import android.content.Context;

import java.util.Locale;

import nl.jalsatia.social.R;
import nl.jalsatia.social.helper.IOUtils;

import org.json.JSONObject;

public class PublishInfoManager {
	private static PublishInfoManager instance = null;
	/**
	 * Null when the raw file could not be read; the accessors check for this before reading.
	 */
	private JSONObject json = null;

	private PublishInfoManager(Context context) {
		json = IOUtils.readJsonFile(context, R.raw.publish_info);
	}
	
	public static PublishInfoManager getInstance(Context context) {
		// The context matters only on the first call; later calls return the existing instance and
		// ignore it.
		if (instance == null) {
			instance = new PublishInfoManager(context);
		}
		return instance;
	}
	
	public void destroy() {
		instance = null;
	}
	
	public JSONObject getJson() {
		return json;
	}

	private boolean getBool(String tag) {
		// False both when no file is loaded and when the tag is absent or not a boolean.
		boolean returnValue = false;
		if (json != null) {
			returnValue = json.optBoolean(tag);
		}
		return returnValue;
	}
	
	public String getString(String tag) {
		String returnValue = null;
		if (json != null) {
			// optString gives an empty string for a missing tag, so null here means only that no
			// file was loaded.
			returnValue = json.optString(tag);
		}
		return returnValue;
	}
	
	private JSONObject getJSONObject(String tag) {
		JSONObject returnValue = null;
		if (json != null) {
			returnValue = json.optJSONObject(tag);
		}
		return returnValue;
	}
	
	public boolean getHideBranchButton() {
		return getBool("hideBranchButton");
	}

	public boolean getBranchIsLanguage() {
		return getBool("branchIsLanguage");
	}

	public String getServerUrl() {
		return getString("server");
	}
	
    public String getExtraRadioStream() {
    	String radioStream = null;
    	JSONObject extraJson = getJSONObject("extraJson");
    	if (extraJson != null) {
    		// The null fallback makes a missing radioStream key return null, which callers treat
    		// as no stream.
    		radioStream = extraJson.optString("radioStream", null);
    	}
        return radioStream;
    }
    
    public String getStringForLocale(String name, String defaultString) {
    	String returnValue = defaultString;
    	
    	JSONObject extraJson = getJSONObject("extraJson");
    	if (extraJson != null) {
        	JSONObject translationJson = extraJson.optJSONObject("translation");
        	if (translationJson != null) {
        		// Lookup path is extraJson.translation.<language code>.name; for example, device
        		// language nl reads translation.nl.selectBranchTitle. Any missing level returns
        		// defaultString.
        		JSONObject localeJson = translationJson.optJSONObject(Locale.getDefault().getLanguage());
        		if (localeJson != null) {
        			returnValue = localeJson.optString(name, defaultString);
        		}
        	}
        }
    	
    	return returnValue;
    }
}
