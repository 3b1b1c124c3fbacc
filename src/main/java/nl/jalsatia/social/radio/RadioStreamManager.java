/*
 * Keeps one shared MediaPlayer that plays at most one stream URL at a time and tells state and
 * seek listeners when playback changes. playPause always stops first, then either toggles the
 * current stream off or starts a new URL, falling back once to an alternative URL on a player
 * error. Each stream's position is saved on stop and restored on the next prepare. Losing audio
 * focus stops playback and remembers the URL, and regaining focus restarts it. setContext must be
 * called before playPause or the view update methods.
 */
package nl.jalsatia.social.radio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import nl.jalsatia.social.R;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.main.PublishInfoManager;

public class RadioStreamManager implements AudioManager.OnAudioFocusChangeListener {
	/**
	 * destroy clears this, so the next getInstance builds a fresh manager with no context,
	 * listeners or saved positions.
	 */
	private static RadioStreamManager instance;

	public static RadioStreamManager getInstance() {
		if (instance == null)
			instance = new RadioStreamManager();

		return instance;
	}

	private Context context;
	private AudioManager audioManager;
	private MediaPlayer mediaPlayer;
	private String streamUrl;
	private List<RadioStreamStateListener> stateListeners = new ArrayList<RadioStreamStateListener>();
	private List<RadioStreamSeekListener> seekListeners = new ArrayList<RadioStreamSeekListener>();
	/**
	 * Last playback position in milliseconds for each stream URL. stop fills it and onPrepared
	 * reads it.
	 */
	private Hashtable<String, Integer> positions = new Hashtable<String, Integer>();
	/**
	 * URL that was current when audio focus was lost. While it is set, stop keeps audio focus, and
	 * a later focus gain replays this URL.
	 */
	private String streamUrlOnAudioFocusLoss;
	private Handler handler = new Handler();
	private Runnable timer;
	/**
	 * Milliseconds between seek listener notifications while playing.
	 */
	private static final int SEEK_UPDATE_INTERVAL = 2000;

	private RadioStreamManager() {
	}

	public void destroy() {
		instance = null;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void addStateChangeListener(RadioStreamStateListener listener) {
		this.stateListeners.add(listener);
	}

	public void removeStateChangeListener(RadioStreamStateListener listener) {
		this.stateListeners.remove(listener);
	}

	public void addSeekChangeListener(RadioStreamSeekListener listener) {
		this.seekListeners.add(listener);
	}

	public void removeSeekChangeListener(RadioStreamSeekListener listener) {
		this.seekListeners.remove(listener);
	}

	/**
	 * Shows a stop icon when the configured radio stream is the current one and a play icon
	 * otherwise, both tinted with the stored header text color. The extra radio stream from
	 * PublishInfoManager takes priority over the RadioStream preference. With neither set, the
	 * icon is left as it is.
	 */
	public void updateMenuItem(MenuItem menuItem) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.context);

		String radioStreamUrl = PublishInfoManager.getInstance(this.context).getExtraRadioStream();

		if (radioStreamUrl == null)
			radioStreamUrl = settings.getString("RadioStream", null);

		if (radioStreamUrl != null) {
			// streamUrl marks what was last asked for, not the player state. It stays set after
			// stop and is cleared only by a toggle, an error or a focus loss.
			boolean isPlaying = this.streamUrl != null;

			if (isPlaying && this.streamUrl.equals(radioStreamUrl)) {
				BitmapDrawable d = (BitmapDrawable) this.context.getResources().getDrawable(R.drawable.ic_menu_stop);

				d.setColorFilter(Color.parseColor(settings.getString("headerTextColor", "#000000")),
						PorterDuff.Mode.SRC_ATOP);

				menuItem.setIcon(d);
			}
			else {
				BitmapDrawable d = (BitmapDrawable) this.context.getResources().getDrawable(R.drawable.ic_menu_play);

				d.setColorFilter(Color.parseColor(settings.getString("headerTextColor", "#000000")),
						PorterDuff.Mode.SRC_ATOP);

				menuItem.setIcon(d);
			}
		}
	}

	/**
	 * Either URL matching the current stream gives a pause icon. Passing null as alternativeUrl
	 * compares against url alone, because equals(null) is false.
	 */
	public void updateImageView(ImageView buttonImageView, String url, String alternativeUrl) {
		boolean isPlaying = this.streamUrl != null;

		if (isPlaying && (this.streamUrl.equals(url) || this.streamUrl.equals(alternativeUrl))) {
			BitmapDrawable d = (BitmapDrawable) this.context.getResources().getDrawable(R.drawable.ic_button_pause);

			d.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);

			buttonImageView.setImageDrawable(d);
		}
		else {
			BitmapDrawable d = (BitmapDrawable) this.context.getResources().getDrawable(R.drawable.ic_button_play);

			d.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);

			buttonImageView.setImageDrawable(d);
		}
	}

	/**
	 * Shows the bar only while this url is playing, sized to the duration and set to the current
	 * position. Releasing the thumb seeks to the chosen progress. getThumb is called only from
	 * JELLY_BEAN on, the level where it was added.
	 */
	@SuppressLint("NewApi")
	public void updateSeekBar(final SeekBar seekBar, String url) {
		if (isPlaying(url)) {
			seekBar.setMax(this.mediaPlayer.getDuration());
			seekBar.setProgress(this.mediaPlayer.getCurrentPosition());
			seekBar.getProgressDrawable().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				seekBar.getThumb().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);

			seekBar.setVisibility(View.VISIBLE);

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					RadioStreamManager.this.seek(seekBar.getProgress());
				}
			 });
		}
		else {
			seekBar.setVisibility(View.GONE);
		}
	}

	public synchronized boolean isPlaying() {
		return this.mediaPlayer != null && this.mediaPlayer.isPlaying();
	}

	/**
	 * A null url is never reported as playing, even when no stream is set.
	 */
	public synchronized boolean isPlaying(String url) {
		return this.mediaPlayer != null && this.mediaPlayer.isPlaying() && url != null && url.equals(this.streamUrl);
	}

	/**
	 * Resets the player without releasing it, so playPause can set a new data source on the same
	 * object. It removes the pending seek timer and gives up audio focus unless the stop comes
	 * from a focus loss, when streamUrlOnAudioFocusLoss is set.
	 */
	public synchronized void stop() {
		L.d("RadioStreamManager begin stop");

		if (this.mediaPlayer != null) {
			try {
				// The position is saved only while playing. streamUrl stays set, so playPause can
				// tell that the current stream was asked for again.
				if (this.streamUrl != null && this.mediaPlayer.isPlaying()) {
					this.positions.put(this.streamUrl, this.mediaPlayer.getCurrentPosition());
				}

				if (this.mediaPlayer.isPlaying())
					this.mediaPlayer.stop();

				this.mediaPlayer.reset();

				this.handler.removeCallbacks(this.timer);

				if (this.audioManager != null && this.streamUrlOnAudioFocusLoss == null)
					this.audioManager.abandonAudioFocus(this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public synchronized void seek(int position) {
		if (this.mediaPlayer != null) {
			this.mediaPlayer.seekTo(position);
		}
	}

	/**
	 * Toggles playback. It plays nothing if url or altUrl is null or either equals the current
	 * stream, and otherwise starts url. With streamUrl A, playPause(A, B) stops A and clears
	 * streamUrl, while playPause(C, D) stops A and starts C with D as fallback. Listeners are told
	 * in both cases.
	 */
	public synchronized void playPause(final String url, final String altUrl) {
		// Looked up on first use so that the context given to setContext is used.
		if (this.audioManager == null)
			this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);

		stop();

		if (url == null || url.equals(this.streamUrl) || altUrl == null || altUrl.equals(this.streamUrl)) {
			this.streamUrl = null;
		}
		else {
			try {
			    this.streamUrl = url;

			    this.audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

			    // The player is built once and reused, since stop only resets it. It is null again
			    // after an error releases it.
			    if (this.mediaPlayer == null)
			    	this.mediaPlayer = new MediaPlayer();

			    this.mediaPlayer.setDataSource(this.context, Uri.parse(this.streamUrl));
			    this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			    this.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

					@Override
					public void onPrepared(MediaPlayer mp) {
						if (positions.containsKey(RadioStreamManager.this.streamUrl)) {
							int pos = positions.get(streamUrl);

							// A saved position at or past the duration is ignored. For example, a
							// saved 90000 with a duration of 60000 starts playback from the
							// beginning.
							if (pos < mp.getDuration())
								seek(pos);
						}

						mp.start();

						for (RadioStreamStateListener listener : RadioStreamManager.this.stateListeners)
							listener.streamStateChanged();

						// Created once and started on every prepare, since stop() removes it. It
						// reposts itself every SEEK_UPDATE_INTERVAL ms only while playing.
						if (timer == null) {
							timer = new Runnable() {
								@Override
								public void run() {
									if (isPlaying()) {
										for (RadioStreamSeekListener listener : RadioStreamManager.this.seekListeners)
											listener.streamSeekChanged();

										handler.postDelayed(this, SEEK_UPDATE_INTERVAL);
									}

								}
							};
						}

						handler.postDelayed(timer, SEEK_UPDATE_INTERVAL);
					}
				});

			    // On an error with a different altUrl, switches streamUrl to it and prepares again
			    // on the same player. Otherwise, or if that setup throws, the player is released
			    // and streamUrl cleared. Returning true marks the error as handled, so no
			    // completion callback follows.
			    this.mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						// Once streamUrl equals altUrl, a second error takes the else branch, so
						// the fallback is tried at most once per playPause. When url and altUrl
						// are equal there is no fallback at all.
						if (altUrl != null && !altUrl.equals(streamUrl)) {
							Toast.makeText(RadioStreamManager.this.context, "Bezig met laden. Dit kan even duren.", Toast.LENGTH_LONG).show();

							RadioStreamManager.this.streamUrl = altUrl;

							mp.reset();

							try {
								mp.setDataSource(RadioStreamManager.this.context, Uri.parse(RadioStreamManager.this.streamUrl));
								mp.prepareAsync();
							} catch (Exception e) {
								Toast.makeText(RadioStreamManager.this.context, "Stream is op het moment niet beschikbaar", Toast.LENGTH_SHORT).show();

								RadioStreamManager.this.mediaPlayer.release();
								RadioStreamManager.this.mediaPlayer = null;
								RadioStreamManager.this.streamUrl = null;

								e.printStackTrace();
							}
						}
						else  {
							Toast.makeText(RadioStreamManager.this.context, "Stream is op het moment niet beschikbaar", Toast.LENGTH_SHORT).show();

							RadioStreamManager.this.mediaPlayer.release();
							RadioStreamManager.this.mediaPlayer = null;
							RadioStreamManager.this.streamUrl = null;
						}

						for (RadioStreamStateListener listener : RadioStreamManager.this.stateListeners)
							listener.streamStateChanged();

						return true;
					}
				});

			    this.mediaPlayer.prepareAsync();
			} catch (Exception e) {
				Toast.makeText(this.context, "Stream is op het moment niet beschikbaar", Toast.LENGTH_SHORT).show();

				this.mediaPlayer.release();
				this.mediaPlayer = null;
				// Nothing plays, so nothing is current and the focus goes back.
				this.streamUrl = null;
				this.audioManager.abandonAudioFocus(this);

				e.printStackTrace();
			}
		}

		// Listeners see the new streamUrl at once, before preparation ends, so the views can show
		// the stream as selected while it loads.
		for (RadioStreamStateListener listener : this.stateListeners)
			listener.streamStateChanged();
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		Log.i("Social", "onAudioFocusChange " + focusChange + " " + this.streamUrl);

		// AUDIOFOCUS_LOSS and both transient loss codes are negative and the gain codes positive,
		// so this branch covers every kind of loss.
		if (focusChange <= AudioManager.AUDIOFOCUS_LOSS) {
			// Saved before stop so that stop keeps audio focus and the gain branch can restart
			// this URL. If nothing was playing, null is saved.
			this.streamUrlOnAudioFocusLoss = this.streamUrl;

			stop();

			// stop keeps streamUrl, so it is cleared here.
			this.streamUrl = null;

			for (RadioStreamStateListener listener : this.stateListeners)
				listener.streamStateChanged();
		}
		else {
			// Passing the URL as both arguments restarts it without a fallback. If nothing was
			// saved, the null url just keeps playback off.
			playPause(this.streamUrlOnAudioFocusLoss, this.streamUrlOnAudioFocusLoss);

			this.streamUrlOnAudioFocusLoss = null;
		}
	}

	public interface RadioStreamStateListener {
		void streamStateChanged();
	}

	public interface RadioStreamSeekListener {
		void streamSeekChanged();
	}
}
