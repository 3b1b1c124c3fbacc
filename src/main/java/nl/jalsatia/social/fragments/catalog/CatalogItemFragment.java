/*
 * Loads one catalog item by the intent's "id" extra and lists it as a header row, one row per
 * chapter and a footer row. The "appshop" preference decides two things: the cart toolbar, which
 * CartManager sets up after the base view exists, and an add-to-cart row shown for a positive
 * price. The adapter keeps the response in item. The add-to-cart tap and the header image tap both
 * read it afterwards, so they rely on a completed load.
 */
package nl.jalsatia.social.fragments.catalog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import nl.jalsatia.social.R;
import nl.jalsatia.social.data.DataViewAdapter;
import nl.jalsatia.social.data.ViewData;
import nl.jalsatia.social.data.ViewDataHelper;
import nl.jalsatia.social.fragments.ListFragmentBase;
import nl.jalsatia.social.fragments.shop.CartManager;
import nl.jalsatia.social.fragments.shop.OrderItem;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.main.BaseActivity;
import nl.jalsatia.social.main.ThemeHelper;
import nl.jalsatia.social.network.RequestJsonAsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one catalog item: header, chapters and price. With the appshop module it shows the cart
 * toolbar and a row that adds the item to the cart. A tap on the header image opens the image
 * viewer over the item's media.
 */
public class CatalogItemFragment extends ListFragmentBase {

	/**
	 * Read once in onCreateView and used again by the adapter when it decides on the add-to-cart
	 * row.
	 */
	private boolean isAppshop;
	/**
	 * The last response, null until the first load completes.
	 */
	private JSONObject item;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		isAppshop = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("appshop", false);
		setShowToolBar(isAppshop);
		setListAdapter(new JSONAdapter(getActivity(), R.layout.listitem_catalog_item_detail_chapter));
		View view = super.onCreateView(inflater, container, savedInstanceState);
		if (isAppshop) {
			// The toolbar only exists after super.onCreateView.
			CartManager.getInstance(getActivity()).initToolbar(getToolbar());
		}
		return view;
	}

	@Override
	public void fetchData() {
		int id = getActivity().getIntent().getIntExtra("id", 0);
		RequestJsonAsyncTask task = new RequestJsonAsyncTask(jsonAdapter, getActivity());
		task.setRequest("servlet/catalog/item?action=get&id=" + id);
		task.execute();
	}

	@Override
	public void onItemClick(int id, ViewData viewData) {
		// Only the row flagged in update reacts. Each tap hands CartManager a new OrderItem with
		// amount 1.
		if (viewData.getMetaDataBoolean("addToCart", false)) {
			OrderItem orderItem = new OrderItem();
			orderItem.setItemId(item.optInt("id"));
			orderItem.setName(item.optString("name"));
			orderItem.setDescription(item.optString("description"));
			// Defaults to 0, though the row exists only when the price was above 0.
			orderItem.setPrice(item.optDouble("price", 0));
			orderItem.setAmount(1);
			CartManager.getInstance(getActivity()).add(orderItem);
		}
	}

	public class JSONAdapter extends DataViewAdapter {

		public JSONAdapter(Activity activity, int listViewItemId) {
			super(activity, listViewItemId);
		}

		@Override
		public void update(Object data) {
			// Kept before the rows are built so later taps read this response.
			item = (JSONObject) data;
			items.clear();
			items.add(ViewDataHelper.createForCatalogItemDetailHeader(item));
			try {
				JSONArray chapters = item.optJSONArray("chapters");
				for (int i = 0; chapters != null && i < chapters.length(); i++) {
					items.add(ViewDataHelper.createForCatalogItemDetailChapter(chapters.getJSONObject(i)));
				}
			} catch (JSONException e) {
				L.e("CatalogItemFragment.update", e);
			}
			// The footer is added even when the chapters fail to parse.
			items.add(ViewDataHelper.createForCatalogItemDetailFooter(item));
			// Shown only with appshop on and a price above 0; a missing price counts as 0.
			if (isAppshop && item.optDouble("price", 0) > 0) {
				ViewData addToCart = new ViewData();
				addToCart.setLayoutId(R.layout.listitem_button);
				addToCart.getViewData().put(R.id.TextView, "In winkelmandje");
				// onItemClick checks this flag to recognise the button row.
				addToCart.setMetaData("addToCart", true);
				items.add(addToCart);
			}
			listView.onRefreshComplete();
			notifyDataSetChanged();
		}

		@Override
		protected void onImageClick(int imageId) {
			// the viewer steps through the item's media, or shows just this image when it has none
			JSONArray media = item.optJSONArray("media");
			// Opened from image 7 with media [4, 7, 9], the viewer gets id 7 and allids [4, 7, 9].
			// With no media, allids is just [7]. Entries that are not numbers become 0.
			int[] allIds = {imageId};
			if (media != null && media.length() > 0) {
				allIds = new int[media.length()];
				for (int i = 0; i < media.length(); i++) {
					allIds[i] = media.optInt(i);
				}
			}
			Intent intent = new Intent(getActivity(), BaseActivity.class);
			intent.putExtra("activity", "image");
			intent.putExtra("id", imageId);
			intent.putExtra("allids", allIds);
			startActivity(intent);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			View itemView = super.getView(position, view, parent);
			// Restyled on every bind, with the position and row count, because views are recycled.
			ThemeHelper.styleListItem(itemView, position, items.size());
			return itemView;
		}
	}
}
