/*
 * Shows one chart song as a single row with its numbers and links to YouTube and iTunes. When the
 * YouTube link carries a video id, the row also gets an embedded player. fetchData parses the song
 * JSON from the launching intent's "id" extra into the song field and asks the adapter to rebuild.
 * update ignores its argument and reads that field instead. getView wires the link taps and swaps
 * in a fresh player fragment for the row. A share menu item sends the song as text, and the radio
 * stream callbacks and onResume only redraw the row.
 */
package nl.jalsatia.social.custom.top50;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;

import nl.jalsatia.social.R;
import nl.jalsatia.social.ViewHelper;
import nl.jalsatia.social.data.DataViewAdapter;
import nl.jalsatia.social.data.ViewData;
import nl.jalsatia.social.fragments.ListFragmentBase;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.main.ThemeHelper;
import nl.jalsatia.social.radio.RadioStreamManager;

import org.json.JSONException;
import org.json.JSONObject;

public class Top50SongFragment extends ListFragmentBase implements RadioStreamManager.RadioStreamStateListener, RadioStreamManager.RadioStreamSeekListener
{
	/**
	 * Null until fetchData parses the intent extra. While it is null, update leaves the list empty
	 * and sharing does nothing.
	 */
	private JSONObject song;

	public Top50SongFragment()
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		setAllowAdFullscreen(true);
		final View view = super.onCreateView(inflater, container, savedInstanceState);

		// Without this, onCreateOptionsMenu is not called and the share item never appears.
		setHasOptionsMenu(true);

		setListAdapter(new JSONAdapter(getActivity(), R.layout.listitem_top50_song));

		return view;
	}

	public class JSONAdapter extends DataViewAdapter
	{
		public JSONAdapter(Activity activity, int listViewItemId)
		{
			super(activity, listViewItemId);
		}

		/**
		 * Left empty so that image taps in the row do nothing.
		 */
		@Override
		protected void onImageClick(int position)
		{
		}

		@Override
		public void update(Object result)
		{
			// The list holds at most this one row.
			items.clear();

			if (song != null)
			{
				try
				{
					ViewData viewData = new ViewData();
					// Uses the same field formatting as the chart list, so this row matches the
					// one that was tapped.
					viewData.getViewData().put(R.id.TextViewNr, "" + (song.isNull("nr") ? "" : song.optString("nr")));
					viewData.getViewData().put(R.id.TextViewVw, "VW: " + (song.isNull("vw") ? "" : song.optString("vw")));
					viewData.getViewData().put(R.id.TextViewW, "W: " + (song.isNull("w") ? "" : song.optString("w")));
					viewData.getViewData().put(R.id.TextViewHp, "HP: " + (song.isNull("hp") ? "" : song.optString("hp")));
					viewData.getViewData().put(R.id.TextViewTitle, song.optString("titel"));
					viewData.getViewData().put(R.id.TextViewArtist, song.optString("artiest"));

					if (!song.isNull("youtube"))
					{
						String url = song.getString("youtube");
						// The video id is the "v" parameter. For example, a link ending in
						// "?v=abc123&t=30" gives "abc123". A link without it keeps its text and
						// URL but gets no embedded player.
						String youtubeId = Uri.parse(url).getQueryParameter("v");
						if (youtubeId != null)
						{
							viewData.setMetaData("youtubeId", youtubeId);
						}

						// The link text and URL are set for any non-null "youtube" value, even one
						// without a video id.
						viewData.getViewData().put(R.id.TextViewYoutube, "Bekijk in Youtube");
						viewData.setMetaData("youtube-url", url);
					}

					if (!song.isNull("itunes"))
					{
						viewData.getViewData().put(R.id.TextViewItunes, "Bekijk in iTunes");
						viewData.setMetaData("itunes-url", song.getString("itunes"));
					}

					items.add(viewData);
				}
				catch (Exception e)
				{
					// If getString or any other step fails, the row is dropped, but the refresh
					// below still ends.
					L.e("JSONAdapter.update", e);
				}
			}

			// update never calls notifyDataSetChanged itself. The redraw comes from onResume or
			// the stream callbacks.
			listView.onRefreshComplete();
		}

		@Override
		public View getView(int position, View view, ViewGroup parent)
		{
			View v = super.getView(position, view, parent);
			// Final so the click listeners below read this row's URLs when they are tapped.
			final ViewData viewData = items.get(position);

			if (v != null)
			{
				ThemeHelper.styleListItem(v, position, items.size());

				// The handlers are set again on every bind and read the URL from the row's
				// metadata at tap time.
				TextView textViewYoutube = (TextView) v.findViewById(R.id.TextViewYoutube);
				textViewYoutube.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(viewData.getMetaDataString("youtube-url")));
						startActivity(intent);
					}
				});

				TextView textViewItunes = (TextView) v.findViewById(R.id.TextViewItunes);
				textViewItunes.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(viewData.getMetaDataString("itunes-url")));
						startActivity(intent);
					}
				});

				final String youtubeId = viewData.getMetaDataString("youtubeId");
				if (youtubeId != null)
				{
					Log.i("Social", "Youtube Id: " + youtubeId);
					LinearLayout linearLayout = (LinearLayout) v.findViewById(R.id.youtubeContainer);
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) linearLayout.getLayoutParams();
					// Adds 10 dp, converted to pixels, above and below the player container.
					lp.setMargins(0, ViewHelper.scaleDPtoPixel(getActivity(), 10), 0, ViewHelper.scaleDPtoPixel(getActivity(), 10));

					FragmentManager fm = getActivity().getFragmentManager();
					// Fragments are tagged with the video id, so this finds the player left by an
					// earlier bind of the same song.
					final YouTubePlayerFragment youTubeFragment = (YouTubePlayerFragment) fm.findFragmentByTag(youtubeId);

					FragmentTransaction transaction = fm.beginTransaction();
					// A redrawn row gets a new player; the one of the old row goes.
					if (youTubeFragment != null) {
						transaction.remove(youTubeFragment);
					}
					final YouTubePlayerFragment youTubePlayerFragment = new YouTubePlayerFragment();
					transaction.add(R.id.youtubeContainer, youTubePlayerFragment, youtubeId);
					// commit only schedules the transaction, so the fragment is attached to the
					// container afterwards.
					transaction.commit();

					youTubePlayerFragment.initialize("YOUR_YOUTUBE_API_KEY", new YouTubePlayer.OnInitializedListener()
					{
						@Override
						public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored)
						{
							// A restored player is left in its existing state, with no restyling
							// or cueing.
							if (!wasRestored)
							{
								player.setPlayerStyle(YouTubePlayer.PlayerStyle.MINIMAL);
								// cueVideo loads the video without starting playback.
								player.cueVideo(youtubeId);
							}
						}

						@Override
						public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result)
						{
							L.e("YouTubeInitializationResult: " + result);
						}
					});
				}
			}

			return v;
		}
	}

	@Override
	public void fetchData()
	{
		try
		{
			// The song arrives as JSON text. If parsing fails, the error is logged and song keeps
			// its earlier value.
			String songJson = getActivity().getIntent().getStringExtra("id");
			song = new JSONObject(songJson);
			// The argument is unused, since update reads the song field.
			jsonAdapter.update(song);
			L.d(song);
		}
		catch (JSONException e)
		{
			L.e("Top50SongFragment.fetchData", e);
		}
	}

	@Override
	public void onItemClick(int position, ViewData viewData)
	{
	}

	@Override
	public void onResume()
	{
		// Redraws before the base resume, because update does not notify the adapter.
		jsonAdapter.notifyDataSetChanged();

		super.onResume();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuinflater)
	{
		super.onCreateOptionsMenu(menu, menuinflater);

		// Cleared after the super call, so the share item is the only entry.
		menu.clear();

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

		BitmapDrawable shareIcon = (BitmapDrawable) this.getResources().getDrawable(R.drawable.social_share);
		// Tints the icon with the stored header text colour, black by default. SRC_ATOP colours
		// only the icon's visible pixels.
		shareIcon.setColorFilter(Color.parseColor(settings.getString("headerTextColor", "#000000")), PorterDuff.Mode.SRC_ATOP);
		menu.add(0, 2, 0, "Delen").setIcon(shareIcon).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuitem)
	{
		// The item id is not checked, so selecting any menu item builds the share.
		if (song != null)
		{
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);

			StringBuilder sb = new StringBuilder();
			sb.append(song.optString("titel") + "\n");
			sb.append(song.optString("artiest") + "\n");
			// Example text: "Song\nArtist\nNR: 3  VW: 5  W:   HP: 1" when "w" is null. A blank
			// line follows, then each present URL.
			sb.append("NR: " + (song.isNull("nr") ? "" : song.optString("nr")));
			sb.append("  VW: " + (song.isNull("vw") ? "" : song.optString("vw")));
			sb.append("  W: " + (song.isNull("w") ? "" : song.optString("w")));
			sb.append("  HP: " + (song.isNull("hp") ? "" : song.optString("hp")));
			sb.append("\n\n");
			if (!song.isNull("youtube"))
			{
				String url = song.optString("youtube");
				sb.append(url+"\n\n");
			}
			if (!song.isNull("itunes"))
			{
				String url = song.optString("itunes");
				sb.append(url+"\n\n");
			}
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT, song.optString("titel"));
			sharingIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
			sharingIntent.setType("text/plain");
			startActivity(Intent.createChooser(sharingIntent, "Delen naar"));
		}

		// Returns false even after the chooser has been started.
		return false;
	}

	@Override
	public void streamStateChanged()
	{
		// Stream events only redraw the single row.
		jsonAdapter.notifyDataSetChanged();
	}

	@Override
	public void streamSeekChanged()
	{
		jsonAdapter.notifyDataSetChanged();
	}
}
