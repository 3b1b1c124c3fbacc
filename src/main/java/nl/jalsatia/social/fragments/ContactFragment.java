/*
 * Fills a branch contact screen with telephone, email, address, street view, opening times, social
 * links and a share entry, using one JSON object per branch. Data arrives either through setData
 * or, when none was given, from a request for the branch id stored in shared preferences, which
 * onResume starts with the adapter as its target. JSONAdapter.update writes every value into views
 * that it finds through the hosting activity and attaches click listeners that open the dialer,
 * mail, maps or a web or app link. The name field is shared between update and the maps click
 * listener, and updateTheme restyles the background and the four section layouts on resume and on
 * each branch selection.
 */
package nl.jalsatia.social.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import nl.jalsatia.social.R;
import nl.jalsatia.social.data.DataViewAdapter;
import nl.jalsatia.social.helper.ActionHelper;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.main.FragmentBase;
import nl.jalsatia.social.main.ThemeHelper;
import nl.jalsatia.social.network.RequestJsonAsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactFragment extends FragmentBase {
	/**
	 * Data handed in through setData; when it is set, onResume uses it directly and sends no
	 * request.
	 */
	private JSONObject json;
	private JSONAdapter jsonAdapter;
	/**
	 * Label used in the maps query; update replaces it first with the contactinfo string and then
	 * with the JSON "name" when present.
	 */
	private String name = "Onbekend";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// A new adapter is made with each view, so data from setData applies to the adapter that
		// belongs to the current view.
		jsonAdapter = new JSONAdapter(getActivity(), R.layout.listitem);

		View v = inflater.inflate(R.layout.contact_fragment_layout, container, false);
		return v;
	}

	@Override
	public void onResume() {
		updateTheme();

		// Given data always wins over fetching; a request is sent only when json is null and the
		// stored branchId is above zero, so with no branch saved (default 0) the screen is left
		// unfilled.
		if(json != null) {
			jsonAdapter.update(json);
		} else {
			final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
			int branchId = settings.getInt("branchId", 0);
			if(branchId > 0) {
				// The adapter is passed to the task as its receiver, and the request string
				// carries the branch id, for example "servlet/branchinfo?action=get&id=7".
				RequestJsonAsyncTask task = new RequestJsonAsyncTask(jsonAdapter, getActivity());
				task.setRequest("servlet/branchinfo?action=get&id=" + branchId);
				task.execute();
			}
		}
		super.onResume();
	}

	/**
	 * The data is kept even when it can't be shown yet; the update runs now only if both the
	 * adapter and the fragment's view exist, otherwise the next onResume applies it.
	 */
	public void setData(JSONObject json) {
		this.json = json;
		if(jsonAdapter != null) {
			if(getView() != null) {
				jsonAdapter.update(json);
			}
		}
	}

	@Override
	public void onBranchSelected(JSONObject json) {
		updateTheme();
	}

	private void updateTheme() {
		if(getView() != null) {
			ThemeHelper.styleBackground(getActivity(), getView());

			// Each of the four section layouts is styled when the view contains it; a missing id
			// is skipped, not treated as an error.
			for (int viewId : new int[]{R.id.addressLayout, R.id.socialLayout, R.id.shareLayout, R.id.openingTimes}) {
				View layoutView = getView().findViewById(viewId);
				if(layoutView != null) {
					ThemeHelper.styleItem(layoutView);
				}
			}
		}
	}

	/**
	 * Inner class so that update can reach the fragment's activity, resources and name field.
	 */
	public class JSONAdapter extends DataViewAdapter {

		public JSONAdapter(Activity activity, int listViewItemId) {
			super(activity, listViewItemId);
		}

		@Override
		public void update(Object data) {
			JSONObject json = (JSONObject)data;
            if(json != null) {
                try {
                    name = getResources().getString(R.string.contactinfo);
                    if(json.has("name")) {
                        name = json.getString("name");
                    }

                    if (json.has("telephone")) {
                        String tempTelephoneNumber = json.getString("telephone");
                        // The dialer gets the first number as it stands, without display markup.
                        final String dialNumber = tempTelephoneNumber.split(",")[0].trim();
                        if(tempTelephoneNumber != null) {
                            // Only a comma followed by a space becomes a line break, so "a,b"
                            // stays on one displayed line even though dialling still uses only
                            // "a".
                            tempTelephoneNumber = tempTelephoneNumber.replace(", ", "<br/>");
                        }

                        final String telephoneNumber = tempTelephoneNumber;
                        TextView telephoneView = (TextView) getActivity().findViewById(R.id.textViewBranchTelephone);
                        telephoneView.setText(Html.fromHtml(telephoneNumber));

                        LinearLayout telephone = (LinearLayout) getActivity().findViewById(R.id.telephone);
                        // INVISIBLE keeps the row's space in the layout; the click listener is
                        // still attached below. A later branch with a number shows the row again.
                        telephone.setVisibility(telephoneNumber.length() == 0 ? View.INVISIBLE : View.VISIBLE);
                        telephone.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + dialNumber));
                                getActivity().startActivity(intent);
                            }
                        });
                    }

                    if (json.has("email")) {
                        final String emailAddress = json.getString("email");

                        TextView emailView = (TextView) getActivity().findViewById(R.id.textViewBranchEmail);
                        // Spaces become line breaks for display only; the mailto URI uses the
                        // stored string unchanged.
                        emailView.setText(Html.fromHtml(emailAddress.replace(" ", "<br/>")));

                        LinearLayout email = (LinearLayout) getActivity().findViewById(R.id.email);
                        email.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + emailAddress));
                                getActivity().startActivity(intent);
                            }
                        });
                    }

                    // Views are looked up in the activity's view hierarchy rather than the
                    // fragment's, so the contact layout must be attached to the activity when this
                    // runs.
                    TextView addressView = (TextView) getActivity().findViewById(R.id.textViewBranchAddress);
                    String address = "";
                    String mapsAddress = "";
                    if (json.has("address")) {
                        // The display text and the maps query are built side by side; the zipcode
                        // goes only into the display text.
                        address += json.getString("address") + "<br/>";
                        mapsAddress += json.getString("address").replace(' ', '+') + ",";
                    }
                    if (json.has("zipcode")) {
                        address += json.getString("zipcode") + " ";
                    }
                    if (json.has("city")) {
                        address += json.getString("city");
                        mapsAddress += json.getString("city").replace(' ', '+');
                    }

                    // For address "Main St 1", zipcode "1234 AB" and city "Town", the display is
                    // "Main St 1<br/>1234 AB Town" and the query becomes "Main+St+1,Town,nl+";
                    // with neither address nor city it is just ",nl+".
                    mapsAddress += ",nl+";
                    SpannableString spannableString = new SpannableString(Html.fromHtml(address));
                    // The whole address is underlined, from index 0 to the end, to mark it as
                    // tappable.
                    spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);

                    addressView.setText(spannableString);
                    addressView.setTextColor(getResources().getColor(R.color.colorAccent));

                    final String mapsAddressFinal = mapsAddress;
                    LinearLayout addressToMaps = (LinearLayout) getActivity().findViewById(R.id.addressToMaps);
                    addressToMaps.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(
                                    Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + mapsAddressFinal + "(" + name + ")"));
                            getActivity().startActivity(intent);
                        }
                    });

                    if (json.has("streetview")) {
                        final String streetViewFinal = json.getString("streetview");
                        LinearLayout virtualTourLayout = (LinearLayout) getActivity().findViewById(R.id.virtualTourLayout);
                        // This method only ever makes the street view row visible; a later branch
                        // without the key leaves it as it was.
                        virtualTourLayout.setVisibility(View.VISIBLE);
                        virtualTourLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ActionHelper.performAction((AppCompatActivity) getActivity(), "streetView", streetViewFinal);
                            }
                        });
                    }

                    final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    // The opening times preference defaults to true; when true each day's text is
                    // set only when its key is present, so a missing day keeps whatever text it
                    // held before.
                    if (settings.getBoolean("openingVisible", true)) {
                        if (json.has("monday")) {
                            TextView open = (TextView) getActivity().findViewById(R.id.textViewMonday);
                            open.setText(json.getString("monday"));
                        }
                        if (json.has("tuesday")) {
                            TextView open = (TextView) getActivity().findViewById(R.id.textViewTuesday);
                            open.setText(json.getString("tuesday"));
                        }
                        if (json.has("wednesday")) {
                            TextView open = (TextView) getActivity().findViewById(R.id.textViewWednesday);
                            open.setText(json.getString("wednesday"));
                        }
                        if (json.has("thursday")) {
                            TextView open = (TextView) getActivity().findViewById(R.id.textViewThursday);
                            open.setText(json.getString("thursday"));
                        }
                        if (json.has("friday")) {
                            TextView open = (TextView) getActivity().findViewById(R.id.textViewFriday);
                            open.setText(json.getString("friday"));
                        }
                        if (json.has("saturday")) {
                            TextView open = (TextView) getActivity().findViewById(R.id.textViewSaturday);
                            open.setText(json.getString("saturday"));
                        }
                        if (json.has("sunday")) {
                            TextView open = (TextView) getActivity().findViewById(R.id.textViewSunday);
                            open.setText(json.getString("sunday"));
                        }
                        if (json.has("otherday")) {
                            TextView open = (TextView) getActivity().findViewById(R.id.textViewOtherday);
                            open.setText(json.getString("otherday"));
                        }
                    } else {
                        LinearLayout box = (LinearLayout) getActivity().findViewById(R.id.openingTimes);
                        // The whole opening times box is hidden; this method never makes it
                        // visible again, even if the preference later turns true.
                        box.setVisibility(View.GONE);
                    }

                    // An empty or missing value hides the icon; the same visible/hidden rule
                    // applies to each social link below.
                    if (json.has("twitter") && json.getString("twitter").length() > 0) {
                        ImageView imageView = (ImageView) getActivity().findViewById(R.id.imageTwitter);
                        imageView.setVisibility(View.VISIBLE);
                        String url = json.getString("twitter");
                        if (!url.startsWith("http://") && !url.startsWith("https://"))
                            url = "http://" + url;
                        if (url.endsWith("/")) {
                            url = url.substring(0, url.length() - 1);
                        }
                        final String twitterUrl = url;
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                try {
                                    // getPackageInfo throws NameNotFoundException when the package
                                    // is not installed, so the catch sends the plain web URL; when
                                    // it is installed the intent targets that package with an app
                                    // URI built from the extracted id.
                                    if (getActivity().getPackageManager().getPackageInfo("com.twitter.android", 0) != null) {
                                        final String id = twitterUrl.substring(twitterUrl.lastIndexOf("/") + 1);
                                        intent.setData(Uri.parse("twitter://user?screen_name=" + id));
                                        intent.setPackage("com.twitter.android");
                                    } else {
                                        intent.setData(Uri.parse(twitterUrl));
                                    }
                                } catch (PackageManager.NameNotFoundException e) {
                                    intent.setData(Uri.parse(twitterUrl));
                                }
                                getActivity().startActivity(intent);
                            }
                        });
                    } else {
                        ImageView imageView = (ImageView) getActivity().findViewById(R.id.imageTwitter);
                        imageView.setVisibility(View.GONE);
                    }

                    if (json.has("facebook") && json.getString("facebook").length() > 0) {
                        ImageView imageView = (ImageView) getActivity().findViewById(R.id.imageFacebook);
                        imageView.setVisibility(View.VISIBLE);
                        String url = json.getString("facebook");
                        if (!url.startsWith("http://") && !url.startsWith("https://")) {
                            url = "http://" + url;
                        }
                        if (url.endsWith("/")) {
                            url = url.substring(0, url.length() - 1);
                        }
                        final String facebookUrl = url;
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                try {
                                    if (getActivity().getPackageManager().getPackageInfo("com.facebook.katana", 0) != null) {
                                        // Here the whole normalized URL is passed inside the app
                                        // URI instead of only the last path segment.
                                        intent.setData(Uri.parse("fb://facewebmodal/f?href=" + facebookUrl));
                                        intent.setPackage("com.facebook.katana");
                                    } else {
                                        intent.setData(Uri.parse(facebookUrl));
                                    }
                                } catch (PackageManager.NameNotFoundException e) {
                                    intent.setData(Uri.parse(facebookUrl));
                                }
                                getActivity().startActivity(intent);
                            }
                        });
                    } else {
                        ImageView imageView = (ImageView) getActivity().findViewById(R.id.imageFacebook);
                        imageView.setVisibility(View.GONE);
                    }

                    if (json.has("googleplus") && json.getString("googleplus").length() > 0) {
                        ImageView imageView = (ImageView) getActivity().findViewById(R.id.imageGooglePlus);
                        imageView.setVisibility(View.VISIBLE);
                        String url = json.getString("googleplus");
                        if (!url.startsWith("http://") && !url.startsWith("https://"))
                            url = "http://" + url;
                        if (url.endsWith("/")) {
                            url = url.substring(0, url.length() - 1);
                        }
                        final String googlePlusUrl = url;
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                try {
                                    if (getActivity().getPackageManager().getPackageInfo("com.google.android.apps.plus", 0) != null) {
                                        // As above, the last path segment after the trimmed slash
                                        // becomes the id put into the app-targeted URL.
                                        final String id = googlePlusUrl.substring(googlePlusUrl.lastIndexOf("/") + 1);
                                        intent.setData(Uri.parse("https://plus.google.com/" + id));
                                        intent.setPackage("com.google.android.apps.plus");
                                    } else {
                                        intent.setData(Uri.parse(googlePlusUrl));
                                    }
                                } catch (PackageManager.NameNotFoundException e) {
                                    intent.setData(Uri.parse(googlePlusUrl));
                                }
                                getActivity().startActivity(intent);
                            }
                        });
                    } else {
                        ImageView imageView = (ImageView) getActivity().findViewById(R.id.imageGooglePlus);
                        imageView.setVisibility(View.GONE);
                    }

                    if (json.has("instagram") && json.getString("instagram").length() > 0) {
                        ImageView imageView = (ImageView) getActivity().findViewById(R.id.imageInstagram);
                        imageView.setVisibility(View.VISIBLE);
                        String url = json.getString("instagram");
                        if (!url.startsWith("http://") && !url.startsWith("https://"))
                            url = "http://" + url;
                        if (url.endsWith("/")) {
                            url = url.substring(0, url.length() - 1);
                        }
                        final String instagramUrl = url;
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                try {
                                    if (getActivity().getPackageManager().getPackageInfo("com.instagram.android", 0) != null) {
                                        final String id = instagramUrl.substring(instagramUrl.lastIndexOf("/") + 1);
                                        // The last path segment becomes the id in the app-targeted
                                        // URL, and setPackage sends the intent only to that
                                        // package.
                                        intent.setData(Uri.parse("http://instagram.com/_u/" + id));
                                        intent.setPackage("com.instagram.android");
                                    } else {
                                        intent.setData(Uri.parse(instagramUrl));
                                    }
                                } catch (PackageManager.NameNotFoundException e) {
                                    intent.setData(Uri.parse(instagramUrl));
                                }
                                getActivity().startActivity(intent);
                            }
                        });
                    } else {
                        ImageView imageView = (ImageView) getActivity().findViewById(R.id.imageInstagram);
                        imageView.setVisibility(View.GONE);
                    }

                    if (json.has("website") && json.getString("website").length() > 0) {
                        ImageView imageView = (ImageView) getActivity().findViewById(R.id.imageWeb);
                        imageView.setVisibility(View.VISIBLE);
                        // The website gets a scheme when it has none but keeps any trailing slash,
                        // since no id is taken from it.
                        String url = json.getString("website");
                        if (!url.startsWith("http://") && !url.startsWith("https://"))
                            url = "http://" + url;
                        final String webUrl = url;
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl));
                                getActivity().startActivity(intent);
                            }
                        });
                    } else {
                        ImageView imageView = (ImageView) getActivity().findViewById(R.id.imageWeb);
                        imageView.setVisibility(View.GONE);
                    }

                    LinearLayout box = (LinearLayout) getActivity().findViewById(R.id.shareLink);
                    // The share row is shown and wired after every update that got this far
                    // without a JSONException.
                    box.setVisibility(View.VISIBLE);
                    box.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ActionHelper.shareApp((AppCompatActivity) getActivity());
                        }
                    });
                } catch (JSONException e) {
                    L.e("JSONAdapter.update", e);
                }
            }
			// Runs whether or not json was null or a JSONException stopped the pass, so list
			// consumers are refreshed either way.
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			View v = super.getView(position, view, parent);
			if(v != null) {
				// Each row is styled with its position and the adapter's item count; a null row
				// from the superclass is returned without styling.
				ThemeHelper.styleListItem(v, position, items.size());
			}
			return v;
		}
	}
}
