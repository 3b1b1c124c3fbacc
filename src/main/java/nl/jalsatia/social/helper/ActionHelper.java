/*
 * Turns a menu action string into something on screen. A few keywords are handled here: branch
 * selection, sharing the app, and "info…" list actions. Every other action goes to
 * FragmentHelper.startActivity. Two of those actions are first gated on login flags read from the
 * default shared preferences. Sharing builds a store link from stored preferences and hands it to
 * the system chooser.
 */
package nl.jalsatia.social.helper;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import nl.jalsatia.social.R;
import nl.jalsatia.social.base.MessageDialogFragment;
import nl.jalsatia.social.custom.totalwash.TotalWashConvertDialogFragment;
import nl.jalsatia.social.custom.totalwash.TotalWashLoginDialogFragment;
import nl.jalsatia.social.main.BranchManager;
import nl.jalsatia.social.main.FragmentHelper;

public class ActionHelper {
    /**
     * Overload for actions that carry no id; the id passed on is null.
     */
    public static void performAction(AppCompatActivity activity, String action) {
        performAction(activity, action, null);
    }

    /**
     * The checks run in order and the first match wins. The action must be non-null, because a
     * null action reaches action.startsWith and throws. The id is used only on the generic path at
     * the end.
     */
    public static void performAction(AppCompatActivity activity, String action, String id) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());

        if ("branch".equals(action)) {
            BranchManager.getInstance().showBranchSelectDialog();
        } else if ("share".equals(action)) {
            shareApp(activity);
        } else if (!"infolist".equals(action) && action.startsWith("info")) {
            // The rest of the action becomes the list type, e.g. "infoevents" gives "events".
            String infoType = action.substring(4);
            FragmentHelper.startActivityWithType("informationlist", activity, infoType);
        } else {
            // Only the appointment page and washcard branches below can clear this flag; every
            // other action starts its activity.
            boolean startActivity = true;
            // The appointment page opens only after registration; otherwise a message dialog is
            // shown and nothing is started.
            if (action.equals("nl.jalsatia.social.custom.carsystems.AppointmentPage1Fragment")) {
                boolean loginRegistered = settings.getBoolean("loginRegistered", false);
                if (!loginRegistered) {
                    MessageDialogFragment dialog = new MessageDialogFragment("Niet geregistreerd", "Graag eerst registreren onder de knop sparen en dan account.");
                    dialog.show(activity.getFragmentManager(), "NOT_REGISTERED");
                    startActivity = false;
                }
            } else if ("washcard".equals(action)) {
                // The wash card starts only when the user is registered and the username parses as
                // an int. The empty default, letters, or a number beyond int range such as
                // "12345678901" all lead to the convert dialog instead.
                startActivity = false;
                boolean loginRegistered = settings.getBoolean("loginRegistered", false);
                if (loginRegistered) {
                    String username = settings.getString("username", "");
                    // Only numeric usernames can open the wash card directly
                    try {
                        Integer.parseInt(username);
                        startActivity = true;
                    } catch (NumberFormatException e) {
                        L.d("Showing fragment");
                        TotalWashConvertDialogFragment dialog = new TotalWashConvertDialogFragment();
                        dialog.show(activity.getFragmentManager(), "REQUEST_TOTALWASH_CONVERT");
                    }
                } else {
                    // Unregistered users get the login dialog and the card is not opened.
                    TotalWashLoginDialogFragment totalWashLoginDialogFragment = new TotalWashLoginDialogFragment();
                    totalWashLoginDialogFragment.show(activity.getFragmentManager(), "REQUEST_TOTALWASH_LOGIN");
                }
            }

            if (startActivity) {
                FragmentHelper.startActivity(action, activity, id);
            }
        }
    }

    public static void shareApp(AppCompatActivity activity) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        String servername = settings.getString("serverNameForSharing", "appserver.example");
        int companyId = settings.getInt("companyId", 0);
        String url = "http://" + servername + "/web/gotostore/" + companyId;

        String appName = (String) activity.getApplicationInfo().loadLabel(activity.getPackageManager());

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, appName);

        String preText = activity.getResources().getString(R.string.sharepretext);
        String postText = activity.getResources().getString(R.string.shareposttext);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, preText + " " + appName + " " + postText + " " + url);
        sharingIntent.setType("text/plain");

        // A chooser is shown so the user picks the target app each time.
        activity.startActivity(Intent.createChooser(sharingIntent, "Delen naar"));
    }

}
