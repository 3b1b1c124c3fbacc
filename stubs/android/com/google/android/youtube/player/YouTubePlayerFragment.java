/*
 * Stand-in for the YouTube Android Player API (not served). A plain player: it initialises at
 * once and shows the id of the cued video instead of playing it.
 */
package com.google.android.youtube.player;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider, YouTubePlayer {

	private YouTubePlayer.OnInitializedListener listener;
	private TextView videoView;
	private String cuedVideoId;

	/**
	 * Ignores the key and reports success at once, or when the view is made; the real player can
	 * fail.
	 */
	public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
		this.listener = listener;
		if (videoView != null) {
			listener.onInitializationSuccess(this, this, false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		videoView = new TextView(getActivity());
		videoView.setGravity(Gravity.CENTER);
		videoView.setBackgroundColor(0xFF000000);
		videoView.setTextColor(0xFFFFFFFF);
		videoView.setMinHeight(200);
		if (listener != null) {
			listener.onInitializationSuccess(this, this, false);
		}
		return videoView;
	}

	/**
	 * Does nothing here, while the real player applies the style.
	 */
	@Override
	public void setPlayerStyle(PlayerStyle style) {
	}

	@Override
	public void cueVideo(String videoId) {
		cuedVideoId = videoId;
		videoView.setText("YouTube video " + videoId);
	}

	public String getCuedVideoId() {
		return cuedVideoId;
	}
}
