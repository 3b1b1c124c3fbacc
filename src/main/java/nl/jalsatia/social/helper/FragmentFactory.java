/*
 * Maps an action string to a new, unattached Fragment. Fixed keywords each create a specific
 * fragment class, and "informationlist" also gets a "type" argument from the id. Any other action
 * is treated as a class name and instantiated by reflection. The method returns null when
 * reflection fails, including for a null action, so every caller must check the result.
 */
package nl.jalsatia.social.helper;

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
import nl.jalsatia.social.fragments.TimerFragment;
import nl.jalsatia.social.fragments.catalog.CatalogFragment;
import nl.jalsatia.social.fragments.catalog.CatalogItemFragment;
import nl.jalsatia.social.fragments.catalog.CatalogMapFragment;
import nl.jalsatia.social.fragments.login.AccountFragment;
import nl.jalsatia.social.fragments.login.LoginFragment;
import nl.jalsatia.social.fragments.login.ProfileItemListFragment;
import nl.jalsatia.social.loyalty.LoyaltyFragment;

public class FragmentFactory {
    /**
     * Keyword matching is case-sensitive except for "receiptList". Several keywords share a
     * fragment: "browser"/"web", "timer"/"lenstimer" and "catalogmap"/"maps". The id is read only
     * in the "informationlist" branch.
     */
    public static Fragment createFragmentForAction(String action, String id) {
        Fragment fragment = null;
        if ("account".equals(action)) {
            fragment = new AccountFragment();
        } else if ("login".equals(action)) {
            fragment = new LoginFragment();
        } else if ("messages".equals(action)) {
            fragment = new MessagesFragment();
        } else if ("catalog".equals(action)) {
            fragment = new CatalogFragment();
        } else if ("contact".equals(action)) {
            fragment = new ContactFragment();
        } else if ("catalogitem".equals(action)) {
            fragment = new CatalogItemFragment();
        } else if ("information".equals(action)) {
            fragment = new InformationFragment();
        } else if ("informationlist".equals(action)) {
            Bundle infoBundle = new Bundle();
            // A missing id falls back to the "news" list.
            String informationType = id == null ? "news" : id;
            infoBundle.putString("type", informationType);

            // The contest list class is looked up by name at runtime. If it is absent or cannot be
            // instantiated, the exception is printed and fragment stays null.
            if ("freshfm_contest".equals(informationType)) {
                // Create optional class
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
            // Both list variants get the same "type" argument. A contest list that can't be
            // loaded stays null, which the callers handle.
            if (fragment != null) {
                fragment.setArguments(infoBundle);
            }
        } else if ("question".equals(action)) {
            fragment = new QuestionFragment();
        } else if ("questionlist".equals(action)) {
            fragment = new QuestionListFragment();
        } else if ("historylist".equals(action)) {
            fragment = new HistoryListFragment();
        } else if ("top50".equals(action)) {
            fragment = new Top50ListFragment();
        } else if ("top50song".equals(action)) {
            fragment = new Top50SongFragment();
        } else if ("scanner".equals(action)) {
            fragment = new BarcodeScannerFragment();
        } else if ("browser".equals(action) || "web".equals(action)) {
            fragment = new BrowserFragment();
        } else if ("loyalty".equals(action)) {
            fragment = new LoyaltyFragment();
        } else if ("washcard".equals(action)) {
            fragment = new TotalWashCardFragment();
        } else if ("timer".equals(action) || "lenstimer".equals(action)) {
            fragment = new TimerFragment();
        } else if ("optifile_appointment".equals(action)) {
            fragment = new OptifileAppointmentFragment();
        } else if ("barcode".equals(action)) {
            fragment = new BarcodeFragment();
        } else if ("receiptList".equalsIgnoreCase(action)) {
            fragment = new ReceiptListFragment();
        } else if ("receipt".equals(action)) {
            fragment = new ReceiptFragment();
        } else if ("catalogmap".equals(action) || "maps".equals(action)) {
            fragment = new CatalogMapFragment();
        } else if ("localinfo".equals(action)) {
            fragment = new LocalInfoListFragment();
        } else if ("profileItemList".equals(action)) {
            fragment = new ProfileItemListFragment();
        } else {
            // Treat any other action as a fully qualified fragment class name
            try {
                fragment = (Fragment) Class.forName(action).newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Null here means either an unloadable contest list or a failed reflective lookup.
        return fragment;
    }

}
