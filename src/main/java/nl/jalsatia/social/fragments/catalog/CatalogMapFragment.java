/*
 * Puts catalog items that have coordinates on a Google Map as markers. The map from getMapAsync
 * and the item list from the request arrive independently. showMarkers runs after each of them but
 * draws only once both are present, then drops the list so no marker is added twice. The catalog
 * is the company's when "catalogFromCompany" is set, else the branch's. A positive "id" extra
 * limits it to one category.
 */
package nl.jalsatia.social.fragments.catalog;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import nl.jalsatia.social.main.FragmentHelper;
import nl.jalsatia.social.network.RequestDataHandler;
import nl.jalsatia.social.network.RequestJsonAsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the catalog items that have a location as markers on a map: those of the category in the
 * "id" extra, or all of them. A tap on a marker opens its item.
 */
public class CatalogMapFragment extends Fragment implements OnMapReadyCallback, RequestDataHandler {

	private GoogleMap map;
	/**
	 * Items waiting to be drawn: null before the response and again after drawing.
	 */
	private JSONArray mapItems;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(getActivity());
		view.setId(View.generateViewId());
		MapFragment mapFragment = MapFragment.newInstance();
		getChildFragmentManager().beginTransaction().add(view.getId(), mapFragment).commit();
		mapFragment.getMapAsync(this);

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// With catalogFromCompany true and companyId 12, catalog 12 is requested, whatever
		// branchId holds.
		int catalogId = settings.getBoolean("catalogFromCompany", false) ? settings.getInt("companyId", 0) : settings.getInt("branchId", 0);
		int categoryId = getActivity().getIntent().getIntExtra("id", 0);
		RequestJsonAsyncTask task = new RequestJsonAsyncTask(this, getActivity());
		// A missing or 0 extra lists the whole catalog with an empty search.
		if (categoryId > 0) {
			task.setRequest("servlet/catalog/item?action=list&id=" + catalogId + "&nativeId=" + categoryId);
		} else {
			task.setRequest("servlet/catalog/item?action=list&id=" + catalogId + "&search=");
		}
		task.execute();
		return view;
	}

	@Override
	public void onMapReady(GoogleMap map) {
		this.map = map;
		map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				// The tag is the item id that showMarkers stored on the marker.
				FragmentHelper.startActivity("catalogitem", getActivity(), marker.getTag());
				// Returning true consumes the tap, so the map's default info window and camera
				// move do not happen.
				return true;
			}
		});
		showMarkers();
	}

	@Override
	public void update(Object data) {
		// A response without "items" leaves mapItems null, and nothing is drawn.
		mapItems = ((JSONObject) data).optJSONArray("items");
		showMarkers();
	}

	private void showMarkers() {
		// Whichever of map and data arrives first waits here for the other.
		if (map == null || mapItems == null) {
			return;
		}
		for (int i = 0; i < mapItems.length(); i++) {
			JSONObject item = mapItems.optJSONObject(i);
			// Items lacking lat or lon get no marker.
			if (item.has("lat") && item.has("lon")) {
				LatLng position = new LatLng(item.optDouble("lat"), item.optDouble("lon"));
				Marker marker = map.addMarker(new MarkerOptions().position(position).title(item.optString("name")));
				marker.setTag(item.optInt("id"));
				// The camera moves for every marker, so it ends on the last drawn item at zoom 11.
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 11));
			}
		}
		// Cleared so a later call does not add the same markers again.
		mapItems = null;
	}
}
