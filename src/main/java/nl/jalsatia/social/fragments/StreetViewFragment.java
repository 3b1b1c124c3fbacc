/*
 * Hosts a StreetViewPanoramaFragment in a container with a generated id. Once the panorama is
 * ready, it moves to the panorama named in the activity's "id" extra. That extra holds three
 * comma-separated values: panorama id, bearing and tilt. For example, "P, 90, 10" gives position
 * "P", bearing 90 and tilt 10, with spaces trimmed.
 */
package nl.jalsatia.social.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.StreetViewPanoramaFragment;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;

/**
 * Shows the Street View panorama of the "id" extra, given as "panorama id, bearing, tilt".
 */
public class StreetViewFragment extends Fragment implements OnStreetViewPanoramaReadyCallback {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(getActivity());
		view.setId(View.generateViewId());
		StreetViewPanoramaFragment panoramaFragment = StreetViewPanoramaFragment.newInstance();
		// The container's generated id is what the child transaction uses to place the panorama.
		getChildFragmentManager().beginTransaction().add(view.getId(), panoramaFragment).commit();
		panoramaFragment.getStreetViewPanoramaAsync(this);
		return view;
	}

	@Override
	public void onStreetViewPanoramaReady(StreetViewPanorama panorama) {
		// Requires the extra and three parts: a missing extra, fewer parts, or a bearing or tilt
		// that is not a number throws here.
		String[] parts = getActivity().getIntent().getStringExtra("id").split(",");
		panorama.setPosition(parts[0].trim());
		// A duration of 0 sets the camera at once, without animation.
		panorama.animateTo(new StreetViewPanoramaCamera.Builder()
				.bearing(Float.parseFloat(parts[1].trim()))
				.tilt(Float.parseFloat(parts[2].trim()))
				.build(), 0);
	}
}
