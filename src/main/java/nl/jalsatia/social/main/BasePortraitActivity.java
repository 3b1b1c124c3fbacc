/*
 * Chooses the fragment to show from the "activity" string extra of the launching Intent.
 * createFragment tests the known keys in order, and the first match builds its fragment. Only the
 * "informationlist" key also reads a "type" extra and passes it on as the fragment's arguments. A
 * key that matches nothing is treated as a fully qualified class name and instantiated by
 * reflection, so fragments from outside this package open without a new branch.
 */
package nl.jalsatia.social.main;

import android.app.Fragment;
import android.os.Bundle;

import nl.jalsatia.social.custom.retailvista.BarcodeFragment;
import nl.jalsatia.social.custom.retailvista.ReceiptFragment;
import nl.jalsatia.social.custom.retailvista.ReceiptListFragment;
import nl.jalsatia.social.custom.top50.Top50ListFragment;
import nl.jalsatia.social.custom.top50.Top50SongFragment;
import nl.jalsatia.social.custom.totalwash.TotalWashCardFragment;
import nl.jalsatia.social.custom.viewtopay.BarcodeScannerFragment;
import nl.jalsatia.social.fragments.BrowserFragment;
import nl.jalsatia.social.fragments.ContactFragment;
import nl.jalsatia.social.fragments.HistoryListFragment;
import nl.jalsatia.social.fragments.InformationFragment;
import nl.jalsatia.social.fragments.InformationListFragment;
import nl.jalsatia.social.fragments.LocalInfoListFragment;
import nl.jalsatia.social.fragments.MessagesFragment;
import nl.jalsatia.social.fragments.OptifileAppointmentFragment;
import nl.jalsatia.social.fragments.QuestionFragment;
import nl.jalsatia.social.fragments.QuestionListFragment;
import nl.jalsatia.social.fragments.StreetViewFragment;
import nl.jalsatia.social.fragments.TimerFragment;
import nl.jalsatia.social.fragments.catalog.CatalogFragment;
import nl.jalsatia.social.fragments.catalog.CatalogItemFragment;
import nl.jalsatia.social.fragments.catalog.CatalogMapFragment;
import nl.jalsatia.social.fragments.login.AccountFragment;
import nl.jalsatia.social.fragments.login.LoginFragment;
import nl.jalsatia.social.fragments.login.ProfileItemListFragment;
import nl.jalsatia.social.loyalty.LoyaltyFragment;

/**
 * Acts as 'container' for a fragment
 */
public class BasePortraitActivity extends GenericFragmentActivity {

	/**
	 * Set only inside createFragment and returned from it. It starts null, so on a first call a
	 * key whose reflective load fails yields null.
	 */
	private Fragment fragment = null;

	@Override
	protected Fragment createFragment() {
		// A missing extra gives null. Every test calls equals on the literal, so null falls
		// through to the reflection branch, where Class.forName(null) throws a
		// NullPointerException that the catch absorbs.
		String activity = getIntent().getStringExtra("activity");

		if ("account".equals(activity)) {
			fragment = new AccountFragment();
		} else if ("login".equals(activity)) {
			fragment = new LoginFragment();
		} else if ("messages".equals(activity)) {
			fragment = new MessagesFragment();
		} else if ("catalog".equals(activity)) {
			fragment = new CatalogFragment();
		} else if ("contact".equals(activity)) {
			fragment = new ContactFragment();
		} else if ("catalogitem".equals(activity)) {
			fragment = new CatalogItemFragment();
		} else if ("information".equals(activity)) {
			fragment = new InformationFragment();
		} else if ("informationlist".equals(activity)) {

			Bundle bundle = new Bundle();
			// Defaults to "news" when absent, and the chosen value becomes the "type" argument of
			// whichever list fragment is built.
			String type = getIntent().getStringExtra("type");
			if (type == null) {
				type = "news";
			}

			bundle.putString("type", type);

			// The contest list is loaded by name only, so it must be on the classpath with a
			// public no-argument constructor. Any of the three caught failures leaves fragment
			// unassigned.
			if ("freshfm_contest".equals(type)) {
				// Use reflection for including the contest library
				try {
					fragment = (Fragment) Class.forName("nl.freshfm.ContestListFragment").newInstance();
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			} else {
				fragment = new InformationListFragment();
			}

			// A contest list that can't be loaded stays null, and nothing is shown.
			if (fragment != null) {
				// Only this branch sets arguments; every other fragment is returned without a
				// bundle set here.
				fragment.setArguments(bundle);
			}

		} else if ("question".equals(activity)) {
			fragment = new QuestionFragment();
		} else if ("questionlist".equals(activity)) {
			fragment = new QuestionListFragment();
		} else if ("historylist".equals(activity)) {
			fragment = new HistoryListFragment();
		} else if ("top50".equals(activity)) {
			fragment = new Top50ListFragment();
		} else if ("top50song".equals(activity)) {
			fragment = new Top50SongFragment();
		} else if ("scanner".equals(activity)) {
			fragment = new BarcodeScannerFragment();
		} else if ("browser".equals(activity) || "web".equals(activity)) {
			fragment = new BrowserFragment();
		} else if ("loyalty".equals(activity)) {
			fragment = new LoyaltyFragment();
		} else if ("washcard".equals(activity)) {
			fragment = new TotalWashCardFragment();
		} else if ("timer".equals(activity) || "lenstimer".equals(activity)) {
			fragment = new TimerFragment();
		} else if ("optifile_appointment".equals(activity)) {
			fragment = new OptifileAppointmentFragment();
		} else if ("barcode".equals(activity)) {
			fragment = new BarcodeFragment();
		} else if ("receiptList".equalsIgnoreCase(activity)) {
			fragment = new ReceiptListFragment();
		} else if ("receipt".equals(activity)) {
			fragment = new ReceiptFragment();
		} else if ("catalogmap".equals(activity) || "maps".equals(activity)) {
			fragment = new CatalogMapFragment();
		} else if ("localinfo".equals(activity)) {
			fragment = new LocalInfoListFragment();
		} else if ("profileItemList".equals(activity)) {
			fragment = new ProfileItemListFragment();
		} else if ("streetView".equals(activity)) {
			fragment = new StreetViewFragment();
		} else {

			// Fragments which aren't available in the library can also be
			// called. For integrating these fragments reflection is used.
			try {
				// The key must name a Fragment subclass with a public no-argument constructor. A
				// missing class, a failed construction or a failed cast is caught by the broad
				// catch, and fragment keeps its earlier value.
				fragment = (Fragment) Class.forName(activity).newInstance();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return fragment;
	}
}
