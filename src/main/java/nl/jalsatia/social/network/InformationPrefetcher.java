/*
 * Warms up the data for one information article ahead of use. It requests the article's detail
 * JSON; once the reply arrives, it asks DataViewAdapter.fetchImage for the header image and for
 * each part's image. The image callbacks do nothing, so the only effect is whatever fetchImage
 * keeps along the way.
 */
package nl.jalsatia.social.network;

import android.content.Context;

import nl.jalsatia.social.data.Constants;
import nl.jalsatia.social.data.DataViewAdapter;
import nl.jalsatia.social.helper.L;

import org.json.JSONArray;
import org.json.JSONObject;

public class InformationPrefetcher {

	public static void prefetchInfo(final Context context, int infoId) {
		RequestJsonAsyncTask task = new RequestJsonAsyncTask(new RequestDataHandler() {
			@Override
			public void update(Object data) {
				if (data != null) {
					try {
						JSONObject json = (JSONObject) data;
						if (json.has("imageId")) {
							int imageId = json.getInt("imageId");
							InformationPrefetcher.prefetchImage(context, imageId, Constants.INFO_ARTICLE_HEADER_IMAGE_SIZE);
						}
						// Parts without an imageId are skipped; an exception from a malformed part
						// ends the loop, and images already requested are not withdrawn.
						if (json.has("parts")) {
							JSONArray jsonParts = json.getJSONArray("parts");
							for (int k=0; k < jsonParts.length(); k++) {
								JSONObject jsonPart = jsonParts.getJSONObject(k);
								if (jsonPart.has("imageId")) {
									int imageId = jsonPart.getInt("imageId");
									InformationPrefetcher.prefetchImage(context, imageId, Constants.INFO_ARTICLE_PART_IMAGE_SIZE);
								}
							}
						}

					} catch (Exception e) {
						L.e("BeaconService prefetchBeaconInfo image error", e, "Prefetcher");
					}
				}
			}
		}, context);
		task.setRequest("servlet/info?type=detail&id=" + infoId);

		// Runs asynchronously, so prefetchInfo returns before any data arrives.
		task.execute();
	}
	
	public static void prefetchImage(Context context, int imageId, int imageSize) {
		DataViewAdapter.fetchImage(new RequestDataHandler() {
			
			@Override
			public void update(Object data) {
			}
		}, context, imageId, imageSize);
	}
}
