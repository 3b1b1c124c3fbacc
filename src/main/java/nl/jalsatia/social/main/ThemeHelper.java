/*
 * Reads the branch look from the default SharedPreferences and applies it to views. styleActionBar
 * colours the action bar and the toolbar title, and styleBackground fetches an image in the
 * background and sets it when it arrives. styleListItem gives a view a white background with an
 * optional border and rounded end corners. Each call reads the preferences when it runs, so views
 * keep their old look until they are styled again.
 */
package nl.jalsatia.social.main;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import nl.jalsatia.social.R;
import nl.jalsatia.social.ViewHelper;
import nl.jalsatia.social.network.RequestDataHandler;
import nl.jalsatia.social.network.RequestImageAsyncTask;

/**
 * Applies the branch look that BranchManager stores in the preferences: header colours, the
 * background image and the border of items.
 */
public class ThemeHelper {

	public static void styleActionBar(AppCompatActivity activity, ActionBar actionBar) {
		if (actionBar == null) {
			return;
		}
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
		// A value of -1, which is also what a missing key gives, means no resource is stored; the
		// action bar then uses headerColor, with #EEEEEE as the default.
		int resourceId = settings.getInt("actiobarBackgroundResourceId", -1);
		if (resourceId != -1) {
			actionBar.setBackgroundDrawable(activity.getResources().getDrawable(resourceId));
		} else {
			actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(settings.getString("headerColor", "#EEEEEE"))));
		}
		Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
		if (toolbar != null) {
			toolbar.setTitleTextColor(Color.parseColor(settings.getString("headerTextColor", "#000000")));
		}
	}

	public static void styleBackground(final Activity activity, final View view) {
		if (activity == null || view == null) {
			return;
		}
		int imageId = PreferenceManager.getDefaultSharedPreferences(activity).getInt("backgroundImageId", 0);
		// The default of 0, or any negative id, requests no image, and the view keeps its current
		// background.
		if (imageId > 0) {
			RequestImageAsyncTask task = new RequestImageAsyncTask(new RequestDataHandler() {
				@Override
				public void update(Object data) {
					// Called with the fetched image cast to Bitmap. view and activity are captured
					// from the enclosing call, so the handler holds on to both.
					view.setBackgroundDrawable(new BitmapDrawable(activity.getResources(), (Bitmap) data));
				}
			}, activity);
			task.setRequest(imageId, 600);
			task.execute();
		}
	}

	public static void styleItem(View view) {
		// Styles a single item as a one-item list: position 0 equals count - 1, so a rounded style
		// rounds both its top and bottom corners.
		styleListItem(view, 0, 1);
	}

	/**
	 * With borderStyle "rounded" the first and the last item of a list get round corners.
	 */
	public static void styleListItem(View view, int position, int count) {
		if (view == null) {
			return;
		}
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(view.getContext());
		// An empty borderColor draws no stroke. Any other value must be a colour that
		// Color.parseColor accepts, or the call throws.
		String borderColor = settings.getString("borderColor", "");
		GradientDrawable background = new GradientDrawable();
		background.setColor(Color.WHITE);
		if (borderColor.length() > 0) {
			background.setStroke(ViewHelper.scaleDPtoPixel(view.getContext(), 1), Color.parseColor(borderColor));
		}
		if ("rounded".equals(settings.getString("borderStyle", ""))) {
			float radius = ViewHelper.scaleDPtoPixel(view.getContext(), 8);
			// Example with count 3: position 0 gets rounded top corners only, position 2 gets
			// rounded bottom corners only, and position 1 stays square.
			float top = position == 0 ? radius : 0;
			float bottom = position == count - 1 ? radius : 0;
			// The radii are x/y pairs in the order top-left, top-right, bottom-right, bottom-left,
			// so the first four values set the top corners and the last four the bottom ones.
			background.setCornerRadii(new float[]{top, top, top, top, bottom, bottom, bottom, bottom});
		}
		view.setBackgroundDrawable(background);
	}
}
