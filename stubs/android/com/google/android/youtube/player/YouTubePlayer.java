/*
 * Stand-in for the YouTube Android Player API (not served): only the members the app calls.
 */
package com.google.android.youtube.player;

public interface YouTubePlayer {

	enum PlayerStyle { DEFAULT, MINIMAL, CHROMELESS }

	void setPlayerStyle(PlayerStyle style);

	void cueVideo(String videoId);

	/**
	 * Empty here; the real Provider declares initialize.
	 */
	interface Provider {
	}

	interface OnInitializedListener {
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
	}
}
