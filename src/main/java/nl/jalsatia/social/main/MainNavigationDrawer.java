/*
 * Main screen variant that wraps the base activity in a navigation drawer with a toolbar and a
 * scrollable column of home views. onCreate builds this layout before handing on to the base
 * onCreate. Each branch selection then loads a background image and asks HomeInfoManager to fill
 * the drawer menu and the home view column. Resume and pause are passed on to HomeView children,
 * and the back key closes the drawer, then pops fragments, before leaving.
 */
package nl.jalsatia.social.main;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;


import nl.jalsatia.social.R;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.network.RequestDataHandler;
import nl.jalsatia.social.network.RequestImageAsyncTask;
import nl.jalsatia.social.views.homeview.HomeView;

import org.json.JSONObject;

public class MainNavigationDrawer extends MainActivitySuperBase  implements NavigationView.OnNavigationItemSelectedListener {

	private DrawerLayout drawer;
	private LinearLayout mainContent;
	/**
	 * Vertical column inside a ScrollView that holds the home views; onResume and onPause walk its
	 * children.
	 */
	private LinearLayout homeViewContainer;
	/**
	 * Publish info JSON as read on the last branch selection; home content is built only when it
	 * is present.
	 */
	private JSONObject publishJson;
	private NavigationView navigationView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Layout and toolbar come before super.onCreate because the base onCreate styles whatever
		// getSupportActionBar returns, which must already be this toolbar, and registers the
		// branch callbacks that fill the views made here.
		setContentView(R.layout.activity_main_navigation_drawer);

		drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		navigationView = (NavigationView) findViewById(R.id.nav_view);

		mainContent = (LinearLayout) findViewById(R.id.mainContent);
		// mainContent gets a ScrollView whose single child is the home view column, so a long list
		// of home views scrolls.
		ScrollView scrollView = new ScrollView(this);
		scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		mainContent.addView(scrollView);
		homeViewContainer = new LinearLayout(this);
		homeViewContainer.setOrientation(LinearLayout.VERTICAL);
		homeViewContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		scrollView.addView(homeViewContainer);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
				this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		drawer.addDrawerListener(toggle);
		navigationView.setNavigationItemSelectedListener(this);
		// syncState sets the toggle icon to match the drawer's current open or closed state.
		toggle.syncState();

		super.onCreate(savedInstanceState);
	}

	@Override
	public void onBranchSelected(JSONObject jsonBranch) {
		L.d("MainNavigationDrawer onBranchSelected");
		// Base handling runs first: styling, push registration and the beacon check.
		super.onBranchSelected(jsonBranch);

		try {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			publishJson = PublishInfoManager.getInstance(this).getJson();
			if (publishJson != null) {
				int backgroundId = settings.getInt("backgroundImageId", 0);
				// 0 means no background image is configured, so the current background stays.
				if (backgroundId != 0) {
					RequestImageAsyncTask task = new RequestImageAsyncTask(new RequestDataHandler() {
						@Override
						public void update(Object object) {
							// Runs when the image task delivers its bitmap, replacing the content
							// background.
							BitmapDrawable background = new BitmapDrawable(getResources(), (Bitmap) object);
							mainContent.setBackgroundDrawable(background);
						}
					}, this);
					task.setRequest(backgroundId, 600);
					task.execute(new String[0]);
				}

				HomeInfoManager homeInfoManager = HomeInfoManager.getInstance(this);
				homeInfoManager.updateNavigationView(this, navigationView);
				homeInfoManager.updateHomeViews(this, homeViewContainer);
			}
		}
		catch (Exception e) {
			L.e(e);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each HomeView child is resumed and paused along with the activity; other child types are
		// skipped.
		for (int i = 0; i < homeViewContainer.getChildCount(); i++) {
			View childView = homeViewContainer.getChildAt(i);
			if (childView instanceof HomeView) {
				HomeView homeView = (HomeView) childView;
				homeView.resume();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		for (int i = 0; i < homeViewContainer.getChildCount(); i++) {
			View childView = homeViewContainer.getChildAt(i);
			if (childView instanceof HomeView) {
				HomeView homeView = (HomeView) childView;
				homeView.pause();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open drawer, then pops the fragment back stack, and only then
		// leaves the activity.
		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		} else if (getFragmentManager().getBackStackEntryCount() > 0){
			getFragmentManager().popBackStack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem item) {

		// Drawer items need nothing more here; returning true shows the item as selected.
		drawer.closeDrawer(GravityCompat.START);

		return true;
	}
}
