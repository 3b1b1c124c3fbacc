/*
 * Parses comma-separated lists of integer ids stored in SharedPreferences under the groupIds,
 * deviceIds and sensorIds keys. Each key defaults to an empty string.
 */
package nl.jalsatia.social.data;

import android.content.SharedPreferences;

import java.util.ArrayList;

public class SettingsHelper {
	/**
	 * Return an arraylist with Integer values from the comma separated ids string.
	 *  
	 */
	public static ArrayList<Integer> getArrayListFromString(String str) {
		ArrayList<Integer> list = new ArrayList<Integer>();
		
		// For example, "3,,7," splits into "3", "" and "7", since split drops trailing empty
		// parts; the empty part is skipped, giving [3, 7]. An empty string yields an empty list,
		// and a space or any non-digit makes parseInt throw NumberFormatException.
		String[] idStringArray = str.split(",");
		for(int i =0; i < idStringArray.length; i++) {
			if (idStringArray[i].length() > 0) {
				list.add(Integer.parseInt(idStringArray[i]));
			}
		}
		return list;
	}
	
	public static ArrayList<Integer> getGroupIds(SharedPreferences settings) {
		return getArrayListFromString(settings.getString("groupIds", ""));
	}
	
	public static ArrayList<Integer> getDeviceIds(SharedPreferences settings) {
		return getArrayListFromString(settings.getString("deviceIds", ""));
	}
	
	public static ArrayList<Integer> getSensorIds(SharedPreferences settings) {
		return getArrayListFromString(settings.getString("sensorIds", ""));
	}
}
