/*
 * Lists the tracks of a SoundCloud account and plays them through the shared RadioStreamManager.
 * fetchData downloads the track array with a RequestBytesAsyncTask into the list adapter, whose
 * update parses it into rows. Each row toggles playback on click and shows a play or pause icon
 * and a seek bar. The fragment listens for stream state and seek changes only while resumed, and
 * each change redraws the list so the icons and bars follow playback.
 */
package nl.jalsatia.social.radio;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import nl.jalsatia.social.R;
import nl.jalsatia.social.data.DataViewAdapter;
import nl.jalsatia.social.data.ViewData;
import nl.jalsatia.social.fragments.ListFragmentBase;
import nl.jalsatia.social.main.ThemeHelper;
import nl.jalsatia.social.network.RequestBytesAsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class SoundCloudListFragment extends ListFragmentBase implements RadioStreamManager.RadioStreamStateListener, RadioStreamManager.RadioStreamSeekListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setListAdapter(new ListAdapter(getActivity(), R.layout.listitem_soundcloud));
		
		return super.onCreateView(inflater, container, savedInstanceState);
	}
 
	@Override
	public void onResume() {
		// Registered on resume and removed on pause, so a paused fragment gets no redraw calls and
		// the singleton holds no reference to it.
		RadioStreamManager.getInstance().addStateChangeListener(this);
		RadioStreamManager.getInstance().addSeekChangeListener(this);
		
		super.onResume();
	}

	@Override
	public void onPause() {
		RadioStreamManager.getInstance().removeStateChangeListener(this);
		RadioStreamManager.getInstance().removeSeekChangeListener(this);
		
		super.onPause();
	}
	
	@Override
	public void fetchData() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		// The client id comes from preferences. When it is missing, string concatenation puts the
		// text null into the query.
		RequestBytesAsyncTask task = new RequestBytesAsyncTask(jsonAdapter, getActivity(), 
				"http://api.soundcloud.com/users/example-account/tracks?client_id=" + settings.getString("SoundCloudClientId", null));

		task.execute();
	}

	@Override
	public void onItemClick(int id, ViewData viewData) {
	}

	public class ListAdapter extends DataViewAdapter {
		public ListAdapter(Activity activity, int listViewItemId) {
			super(activity, listViewItemId);
		}

		@Override
		public void update(Object data) {
			// The raw response body handed over by RequestBytesAsyncTask.
			byte[] bytes = (byte[]) data;

			// Items are cleared before parsing. A parse failure leaves the list empty or partial,
			// and the refresh still ends.
			this.items.clear();

			try {
				JSONArray jsonArray = new JSONArray(new String(bytes));
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(SoundCloudListFragment.this.getActivity());
				String soundCloudClientId = settings.getString("SoundCloudClientId", null); 
				// Tracks whose genre equals this preference are skipped. A track is kept when no
				// preference is set or when it has no genre.
				String excludeGenre = settings.getString("SoundCloudExcludeGenre", null);
				
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonTrack = jsonArray.getJSONObject(i);
					
					if (excludeGenre == null || !jsonTrack.has("genre") || !excludeGenre.equals(jsonTrack.getString("genre"))) {
						ViewData track = new ViewData();
						
						// Added before its fields are filled, so if reading title throws, the loop
						// ends with this row already in the list.
						this.items.add(track);
						
						track.getViewData().put(R.id.textViewName, jsonTrack.getString("title"));
						
						if (jsonTrack.has("genre"))
							track.setMetaData("genre", jsonTrack.getString("genre"));						
						
						if (jsonTrack.has("stream_url"))
							track.setMetaData("stream-url", jsonTrack.getString("stream_url") + "?client_id=" + soundCloudClientId);						
						
						// A new row has no image yet, so the avatar is set whenever present. The
						// artwork, when present, then replaces it.
						if (jsonTrack.has("avatar_url") && track.getViewData().get(R.id.imageView) == null)
							track.getViewData().put(R.id.imageView, jsonTrack.getString("avatar_url"));
	
						if (jsonTrack.has("artwork_url"))
							track.getViewData().put(R.id.imageView, jsonTrack.getString("artwork_url"));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			SoundCloudListFragment.this.listView.onRefreshComplete();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = super.getView(position, convertView, parent);

			if (rowView != null) {
				ThemeHelper.styleListItem(rowView, position, this.items.size());

				// A track without stream_url gives null here. A click then only stops playback,
				// and the row keeps its play icon with its seek bar hidden.
				final String streamUrl = this.items.get(position).getMetaDataString("stream-url");
				
				LinearLayout linearlayout =  (LinearLayout) rowView.findViewById(R.id.listitembackground);
				
				linearlayout.setOnClickListener(new View.OnClickListener() {
					@Override
				    public void onClick(View v) {
						// The same URL is passed twice, so a failing track has no fallback, and
						// clicking the playing track stops it.
						RadioStreamManager.getInstance().playPause(streamUrl, streamUrl);
					}
				});
				
				ImageView buttonPlay = (ImageView) rowView.findViewById(R.id.buttonPlay);
				
				// With null as the alternative, only this row's URL is compared with the current
				// stream.
				RadioStreamManager.getInstance().updateImageView(buttonPlay, streamUrl, null);

				SeekBar seekBar = (SeekBar) rowView.findViewById(R.id.seekBar);
				
				RadioStreamManager.getInstance().updateSeekBar(seekBar, streamUrl);
			}

			return rowView;
		}
	}

	@Override
	public void streamStateChanged() {
		// Redraws every row so getView refreshes the icons and seek bars after a stream starts,
		// stops or fails.
		this.jsonAdapter.notifyDataSetChanged();
	}

	@Override
	public void streamSeekChanged() {
		Log.i("Social", "Seek update");
		// Called every SEEK_UPDATE_INTERVAL milliseconds while playing, so the seek bar of the
		// playing row advances.
		this.jsonAdapter.notifyDataSetChanged();
	}
}
