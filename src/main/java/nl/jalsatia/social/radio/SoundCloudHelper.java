/*
 * Parses a JSON array of tracks from raw bytes and returns the stream_url of the first track whose
 * permalink equals permalinkId, with the client id appended as a query parameter. It returns null
 * for a null permalinkId, for no match, or when parsing throws.
 */
package nl.jalsatia.social.radio;

import org.json.JSONArray;
import org.json.JSONObject;

public class SoundCloudHelper {

	public static String getStreamUrlByPermalinkId(byte[] bytes, String soundCloudClientId, String permalinkId) {
		String streamUrl = null;
		
		try {
			JSONArray jsonArray = new JSONArray(new String(bytes));
			
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonTrack = jsonArray.getJSONObject(i);
				
				if (jsonTrack.has("permalink") && permalinkId != null && permalinkId.equals(jsonTrack.getString("permalink")) &&
						jsonTrack.has("stream_url")) {
					streamUrl = jsonTrack.getString("stream_url") + "?client_id=" + soundCloudClientId;
					
					break;
				}
			}
	
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return streamUrl;
	}
}
