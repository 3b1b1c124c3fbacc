/*
 * Shows one info article as a list: a header row built from the response, then one row per entry
 * of its "parts" array. fetchData requests the article named by the intent's "id" extra, and the
 * adapter's update fills the rows. When the header carries a "youtubeId", update adds a YouTube
 * player into a container placed under the toolbar. With "showCloseButton" set, the toolbar is
 * made visible and gets a button that finishes the activity.
 */
package nl.jalsatia.social.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;

import nl.jalsatia.social.R;
import nl.jalsatia.social.data.DataViewAdapter;
import nl.jalsatia.social.data.ViewData;
import nl.jalsatia.social.data.ViewDataHelper;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.network.RequestJsonAsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one info article: its header (with a YouTube video when the text links one) and its
 * parts. The "id" extra names the article; "showCloseButton" adds a button that closes it.
 */
public class InformationFragment extends ListFragmentBase {

	/**
	 * Holds the player fragment. It is inserted as the second child of masterView, between the
	 * toolbar and the list.
	 */
	private FrameLayout youtubeContainer;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		boolean showCloseButton = getActivity().getIntent().getBooleanExtra("showCloseButton", false);
		// Set before super.onCreateView so the toolbar is built already visible.
		setShowToolBar(showCloseButton);
		// Set before super.onCreateView, which attaches the stored adapter to the list it creates.
		setListAdapter(new JSONAdapter(getActivity(), R.layout.listitem_article));
		View view = super.onCreateView(inflater, container, savedInstanceState);

		if (showCloseButton) {
			Button closeButton = new Button(getActivity());
			closeButton.setText("Sluiten");
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// Keeps the close button at the right end of the toolbar.
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity().finish();
				}
			});
			// getToolbar only returns the bar after super.onCreateView has built it.
			getToolbar().addView(closeButton, params);
		}

		youtubeContainer = new FrameLayout(getActivity());
		// A generated id lets the child fragment transaction in showVideo target this container.
		youtubeContainer.setId(View.generateViewId());
		// Index 1 places it right after the toolbar at index 0 and above the refresh layout.
		masterView.addView(youtubeContainer, 1);
		return view;
	}

	@Override
	public void fetchData() {
		// Defaults to 0 when the extra is absent; the request is sent anyway.
		int id = getActivity().getIntent().getIntExtra("id", 0);
		RequestJsonAsyncTask task = new RequestJsonAsyncTask(jsonAdapter, getActivity());
		task.setRequest("servlet/info?type=detail&id=" + id);
		task.execute();
	}

	/**
	 * Article rows open nothing.
	 */
	@Override
	public void onItemClick(int id, ViewData viewData) {
	}

	private void showVideo(final String youtubeId) {
		// The fragment is tagged with the video id, so a repeated update, for example after a
		// pull, adds no second player for the same video. A different id adds another player
		// beside the first.
		if (getChildFragmentManager().findFragmentByTag(youtubeId) != null) {
			return;
		}
		YouTubePlayerFragment playerFragment = new YouTubePlayerFragment();
		getChildFragmentManager().beginTransaction().add(youtubeContainer.getId(), playerFragment, youtubeId).commit();
		playerFragment.initialize("YOUR_YOUTUBE_API_KEY", new YouTubePlayer.OnInitializedListener() {
			@Override
			public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
				// A restored player keeps its own state. cueVideo loads the video without starting
				// playback, only on a fresh start.
				if (!wasRestored) {
					player.setPlayerStyle(YouTubePlayer.PlayerStyle.MINIMAL);
					player.cueVideo(youtubeId);
				}
			}

			@Override
			public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
				L.e("YouTubeInitializationResult: " + result);
			}
		});
	}

	public class JSONAdapter extends DataViewAdapter {

		public JSONAdapter(Activity activity, int listViewItemId) {
			super(activity, listViewItemId);
		}

		@Override
		public void update(Object data) {
			JSONObject json = (JSONObject) data;
			items.clear();
			// The header row always comes first, even when "parts" is missing.
			ViewData header = ViewDataHelper.createForArticleHeader(json);
			items.add(header);
			try {
				// optJSONArray gives null when "parts" is absent, which the loop condition treats
				// as no parts.
				JSONArray parts = json.optJSONArray("parts");
				for (int i = 0; parts != null && i < parts.length(); i++) {
					items.add(ViewDataHelper.createForArticle(parts.getJSONObject(i)));
				}
			} catch (JSONException e) {
				L.e("InformationFragment.update", e);
			}
			// Stops the pull indicator after every load, first load included.
			listView.onRefreshComplete();
			notifyDataSetChanged();

			String youtubeId = header.getMetaDataString("youtubeId");
			// isAdded skips the player when the response arrives after the fragment has left its
			// activity.
			if (youtubeId != null && isAdded()) {
				showVideo(youtubeId);
			}
		}
	}
}
