/*
 * Builds a tabbed main screen whose tabs are chosen by flags and strings in the default shared
 * preferences. onCreate creates one instance of each tab fragment and records the activity's class
 * name. It then attaches the inner SectionsPagerAdapter to a ViewPager and links the TabLayout
 * through TabLayoutHelper, and only after that calls the superclass onCreate. The adapter's update
 * method adds or removes entries in an ordered list according to the preferences, keeping the
 * contact tab last; it runs on construction and on every notifyDataSetChanged, which
 * onBranchSelected triggers. handleIntent reads notification extras and moves the pager to the tab
 * holding a given fragment, found by reference.
 */
package nl.jalsatia.social.main;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import nl.jalsatia.social.R;
import nl.jalsatia.social.custom.viewtopay.ViewToPayFragment;
import nl.jalsatia.social.fragments.BrowserFragment;
import nl.jalsatia.social.fragments.ContactFragment;
import nl.jalsatia.social.fragments.InformationListFragment;
import nl.jalsatia.social.fragments.LocalInfoListFragment;
import nl.jalsatia.social.fragments.OptifileAppointmentFragment;
import nl.jalsatia.social.fragments.QuestionListFragment;
import nl.jalsatia.social.fragments.TimerFragment;
import nl.jalsatia.social.fragments.catalog.CatalogFragment;
import nl.jalsatia.social.fragments.catalog.CatalogMapFragment;
import nl.jalsatia.social.helper.TabLayoutHelper;
import nl.jalsatia.social.loyalty.LoyaltyFragment;
import nl.jalsatia.social.radio.SoundCloudListFragment;

import org.json.JSONObject;

public class MainActivityBase extends MainActivitySuperBase {

	/**
	 * Holds the ordered tab list that getTabPosition scans, so tab positions always come from this
	 * adapter's current list.
	 */
	private SectionsPagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    private ViewPager viewPager;

	private InformationListFragment newsFragment;
	private InformationListFragment infoFragment;
	private CatalogFragment catalogFragment;
	private CatalogMapFragment catalogMapFragment;
	private SoundCloudListFragment soundCloudListFragment;
	private ContactFragment contactFragment;
	private OptifileAppointmentFragment appointmentFragment;
	private QuestionListFragment questionListFragment;
	private LoyaltyFragment loyaltyFragment;
	private TimerFragment timerFragment;
	private LocalInfoListFragment localInfoListFragment;
	private ViewToPayFragment viewToPayFragment;
	private BrowserFragment browserFragment;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// These instances must exist before the adapter is built, because its constructor runs
		// update, which compares and stores these exact references.
		newsFragment = new InformationListFragment();
		infoFragment = new InformationListFragment();
		catalogFragment = new CatalogFragment();
		contactFragment = new ContactFragment();
		timerFragment = new TimerFragment();
		appointmentFragment = new OptifileAppointmentFragment();
		questionListFragment = new QuestionListFragment();
		soundCloudListFragment = new SoundCloudListFragment();
		localInfoListFragment = new LocalInfoListFragment();
		viewToPayFragment = new ViewToPayFragment();
		loyaltyFragment = new LoyaltyFragment();
		browserFragment = new BrowserFragment();
		catalogMapFragment = new CatalogMapFragment();

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = settings.edit();
		// getClass() gives the runtime class, so a subclass records its own name rather than this
		// base class; commit writes synchronously.
		editor.putString("mainclass", getClass().getName());
		editor.commit();

		Bundle newsBundle = new Bundle();
		// Only the news instance gets a "type" argument; infoFragment is the same class but is
		// left without arguments.
		newsBundle.putString("type", "news");
		newsFragment.setArguments(newsBundle);

		setContentView(R.layout.activity_main_navigation_tabs);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// The adapter is created only when none is set yet, and its constructor already fills the
		// tab list from the preferences.
		if (pagerAdapter == null) {
			pagerAdapter = new SectionsPagerAdapter(getFragmentManager());
		}

		viewPager = (ViewPager) findViewById(R.id.viewPager);
		viewPager.setAdapter(pagerAdapter);

		tabLayout = (TabLayout) findViewById(R.id.tabLayout);
		tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

		TabLayoutHelper.setupWithViewPager(tabLayout, viewPager);

		// The superclass onCreate runs last, after the layout, pager, adapter and tabs have been
		// set up.
		super.onCreate(savedInstanceState);
	}

	/**
	 * Compares by reference and keeps the last match. If the fragment is not currently a tab, it
	 * returns 0, so the pager falls back to the first tab. For example, with tabs [news, info,
	 * contact], the contact fragment gives 2.
	 */
	private int getTabPosition(Fragment fragment) {
		int tabPosition = 0;
		for (int i = 0; i < pagerAdapter.fragments.size(); i++) {
			if (pagerAdapter.fragments.get(i).fragment == fragment) {
				tabPosition = i;
			}
		}
		return tabPosition;
	}

	@Override
	protected void handleIntent(Intent intent) {

		int tabPosition;

		// Each extra is removed once handled, so handling the same intent again does not jump to
		// the tab a second time.
		if (intent.getBooleanExtra("lensTimerNotificationOrder", false)) {
			intent.removeExtra("lensTimerNotificationOrder");

			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

			// Only the "appointmentModule" flag is read here. If the appointment tab is absent,
			// for instance because no customer number is stored, getTabPosition returns 0.
			if (settings.getBoolean("appointmentModule", false)) {
				tabPosition = getTabPosition(appointmentFragment);
			} else {
				tabPosition = getTabPosition(contactFragment);
			}

			viewPager.setCurrentItem(tabPosition);
		}

		if (intent.getBooleanExtra("lensTimerNotification", false)) {
			intent.removeExtra("lensTimerNotification");

			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// Starts from the news tab and switches to the timer tab only when the timer module is
			// enabled.
			tabPosition = getTabPosition(newsFragment);

			if (settings.getBoolean("timerModule", false)) {
				tabPosition = getTabPosition(timerFragment);
			}

			viewPager.setCurrentItem(tabPosition);
		}

		if (intent.getBooleanExtra("loyaltyNotification", false)) {
			intent.removeExtra("loyaltyNotification");

			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// Uses the same "loyalty" key that update uses to decide whether the loyalty tab
			// exists; otherwise it falls back to the contact tab.
			if (settings.getBoolean("loyalty", false)) {
				tabPosition = getTabPosition(loyaltyFragment);
			} else {
				tabPosition = getTabPosition(contactFragment);
			}

			viewPager.setCurrentItem(tabPosition);
		}

		// Tab selection happens before the superclass handles the rest of the intent.
		super.handleIntent(intent);
	}

	@Override
	public void onBranchSelected(JSONObject json) {
		super.onBranchSelected(json);

		// notifyDataSetChanged re-runs update, so the tab set follows the current preferences; the
		// TabLayout is then linked again to rebuild its titles and icons.
		pagerAdapter.notifyDataSetChanged();
		TabLayoutHelper.setupWithViewPager(tabLayout, viewPager);
	}

	/**
	 * Fragment Pager
	 */
	public class SectionsPagerAdapter extends FragmentStatePagerAdapter implements TabLayoutHelper.IconPagerAdapter {

		/**
		 * List order is tab order. addFragment keeps the contact entry at the end whenever it is
		 * present.
		 */
		private List<FragmentInfo> fragments = new ArrayList<FragmentInfo>();

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);

			update();
		}

		@Override
		public void notifyDataSetChanged() {
			// update must run before the superclass call so the pager reads the new count and
			// titles.
			update();
			super.notifyDataSetChanged();
		}

		private void update() {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

			// Determine which modules are available
			boolean appointmentModule = settings.getBoolean("appointmentModule", false);
			// A stored customer number is also required; -1 is the default used when the key is
			// missing, and it disables the appointment tab regardless of the flag.
			if (settings.getInt("optifileCustomerNumber", -1) == -1) {
				appointmentModule = false;
			}
			// News, information and contact default to enabled; the remaining flags default to
			// disabled.
			boolean newsModule = settings.getBoolean("newsModule", true);
			boolean informationModule = settings.getBoolean("informationModule", true);
			boolean timerModule = settings.getBoolean("timerModule", false);
			boolean catalogModule = settings.getBoolean("catalogModule", false);
			boolean questionModule = settings.getBoolean("questionModule", false);
			boolean contactModule = settings.getBoolean("contactModule", true);
			// SoundCloud and the web tab are enabled by the presence of a string value rather than
			// by a boolean flag.
			boolean soundCloudModule = settings.getString("SoundCloudClientId", null) != null;
			boolean localInfoModule = settings.getBoolean("localInfo", false);
			boolean viewToPayModule = settings.getBoolean("viewToPay", false);
			boolean loyaltyModule = settings.getBoolean("loyalty", false);
			boolean webtabModule = settings.getString("webtabUrl", null) != null;
			boolean catalogMapModule = settings.getBoolean("maps", false);

			// Add and remove fragments
			if (newsModule) {
				// Because addFragment skips fragments already in the list, the order of these
				// blocks sets the position of new tabs only. For example, if news was removed and
				// is re-enabled later, it is inserted just before contact rather than at the
				// front.
				addFragment(newsFragment, getResources().getString(R.string.news), R.drawable.ic_tab_news);
			} else {
				removeFragment(newsFragment);
			}

			if (informationModule) {
				addFragment(infoFragment, getResources().getString(R.string.information), R.drawable.ic_tab_info);
			} else {
				removeFragment(infoFragment);
			}

			if (catalogModule) {
				// The title comes from the preferences, with a fixed default when none is stored.
				String catalogTitle = settings.getString("catalogTitle", "Producten");
				addFragment(catalogFragment, catalogTitle, R.drawable.ic_tab_catalogus);
			} else {
				removeFragment(catalogFragment);
			}

			if (catalogMapModule) {
				addFragment(catalogMapFragment, settings.getString("mapsTitle", "Kaart"), R.drawable.ic_tab_catalogus);
			} else {
				removeFragment(catalogMapFragment);
			}

			if (localInfoModule) {
				addFragment(localInfoListFragment, getResources().getString(R.string.localinfo), R.drawable.ic_tab_beacon);
			} else {
				removeFragment(localInfoListFragment);
			}

			if (viewToPayModule) {
				addFragment(viewToPayFragment, getResources().getString(R.string.scan), R.drawable.ic_tab_viewtopay);
			} else {
				removeFragment(viewToPayFragment);
			}

			if (webtabModule) {
				// The URL is pushed to the browser fragment on every update, even when the tab
				// already exists, while an existing tab keeps its old name.
				browserFragment.setUrl(settings.getString("webtabUrl", ""));
				addFragment(browserFragment, settings.getString("webtabName", "Web"), R.drawable.ic_tab_web);
			} else {
				removeFragment(browserFragment);
			}

			if (loyaltyModule) {
				addFragment(loyaltyFragment, getResources().getString(R.string.loyalty), R.drawable.ic_tab_loyalty);
			} else {
				removeFragment(loyaltyFragment);
			}

			if (soundCloudModule) {
				addFragment(soundCloudListFragment, getResources().getString(R.string.soundcloud), R.drawable.ic_tab_soundcloud);
			} else {
				removeFragment(soundCloudListFragment);
			}

			if (timerModule) {
				addFragment(timerFragment, "Timer", R.drawable.ic_tab_timer);
			} else {
				removeFragment(timerFragment);
			}

			if (appointmentModule) {
				addFragment(appointmentFragment, getResources().getString(R.string.appointment), R.drawable.ic_tab_appointment);
			} else {
				removeFragment(appointmentFragment);
			}

			if (questionModule) {
				String questionTitle = settings.getString("questionTitle", getResources().getString(R.string.questions));

				addFragment(questionListFragment, questionTitle, R.drawable.ic_tab_question);
			} else {
				removeFragment(questionListFragment);
			}

			// When contact is not yet in the list, the insertion index is the list size, so it is
			// appended at the end.
			if (contactModule) {
				addFragment(contactFragment, getResources().getString(R.string.contact), R.drawable.ic_tab_contact);
			} else {
				removeFragment(contactFragment);
			}
		}

		/**
		 * Matches by reference, so each fragment appears at most once. New entries go before a
		 * trailing contact entry. With [news, info, contact], adding timer gives index 2 and the
		 * list [news, info, timer, contact]. On an empty list the index is 0.
		 */
		private void addFragment(Fragment fragment, String name, int icon) {
			boolean found = false;
			for (FragmentInfo fi : fragments) {
				if (fi.fragment == fragment) {
					found = true;
					break;
				}
			}
			if (!found) {
				int i = !fragments.isEmpty() && fragments.get(fragments.size() - 1).fragment == contactFragment ? fragments
						.size() - 1 : fragments.size();

				fragments.add(i, new FragmentInfo(fragment, name, icon));
			}
		}

		private void removeFragment(Fragment fragment) {
			for (FragmentInfo fi : fragments) {
				if (fi.fragment == fragment) {
					// The break right after the removal stops the for-each loop before it
					// advances, which would otherwise throw ConcurrentModificationException.
					fragments.remove(fi);
					break;
				}
			}
		}

		@Override
		public int getItemPosition(Object fragment) {
			// This ensures that the layout changes whenever notifyDataSetChanged is called.
			return POSITION_NONE;
		}

		@Override
		public Fragment getItem(int i) {
			// Returns the single instance kept in the list, so the same fragment object is handed
			// out each time its tab is built.
			return fragments.get(i).fragment;
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return fragments.get(position).title;
		}

		@Override
		public int getPageTitleIconRes(int position) {
			// The icon is the drawable resource id stored in the matching FragmentInfo.
			return fragments.get(position).icon;
		}

		@Nullable
		@Override
		public Drawable getPageTitleIconDrawable(int position) {
			return null;
		}

		/**
		 * Pairs a fragment reference with the tab title and icon resource chosen when the fragment
		 * was added.
		 */
		private class FragmentInfo {
			public Fragment fragment;
			public String title;
			public int icon;

			public FragmentInfo(Fragment fragment, String title, int icon) {
				this.fragment = fragment;
				this.title = title;
				this.icon = icon;
			}
		}
	}
}
