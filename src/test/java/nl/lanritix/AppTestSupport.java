package nl.lanritix;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import backendstub.BackendStub;

/**
 * Starts the backend stand-in and drives the app the way a user does, waiting for its requests.
 */
public class AppTestSupport {

    public static BackendStub backend() throws Exception {
        return BackendStub.start();
    }

    /** Runs the main looper until the condition holds, for at most 15 seconds. */
    public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Starts the app, picks the first branch in the branch dialog and waits until it is loaded. */
    public static ActivityController<MainActivity> startWithBranch() throws Exception {
        backend();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = controller.get();
        waitUntil("the branch dialog", () -> branchDialog(activity) != null && branchList(activity).getAdapter().getCount() > 0);
        ListView list = branchList(activity);
        list.getAdapter().getView(0, null, list).findViewById(nl.jalsatia.social.R.id.branchRadioButton).performClick();
        ((AlertDialog) branchDialog(activity).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the branch info", () -> PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).contains("headerColor"));
        return controller;
    }

    public static DialogFragment branchDialog(MainActivity activity) {
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag("Vestiging");
    }

    private static ListView branchList(MainActivity activity) {
        return (ListView) branchDialog(activity).getDialog().findViewById(nl.jalsatia.social.R.id.listViewBranches);
    }
}
