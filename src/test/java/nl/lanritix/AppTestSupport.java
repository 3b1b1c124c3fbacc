/*
 * Static helpers for the Robolectric tests: they start BackendStub, build activities, type into
 * and click views, and wait for asynchronous work by repeatedly idling the main looper. Most waits
 * go through waitUntil, which polls a condition for up to 15 seconds. waitForAnswer instead
 * watches for the app's cache file for a request path. Robolectric only records the activities the
 * app starts, so startNext builds the most recently started one from its intent. The shared state
 * is the default SharedPreferences, BackendStub and the BranchManager singleton, which
 * startWithBranch resets.
 */
package nl.lanritix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.concurrent.Callable;

import backendstub.BackendStub;

/**
 * Starts the backend stand-in and drives the app the way a user does, waiting for its requests.
 */
public class AppTestSupport {

    public static BackendStub backend() throws Exception {
        // Callers use this both to make sure the backend runs and to read what it has recorded.
        return BackendStub.start();
    }

    /** Runs the main looper until the condition holds, for at most 15 seconds. */
    public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time. Each pass idles the looper first, so callbacks posted
        // to the main thread run before the condition is checked.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            // The sleep lets background threads progress between passes. An exception thrown by
            // the condition ends the wait at once.
            Thread.sleep(20);
        }
    }

    /** Waits until the backend's answer to a JSON request of the app has been cached and handed on. */
    public static void waitForAnswer(String path) throws Exception {
        // The file name is the fixed prefix plus String.hashCode of the path, so the path must
        // match the app's request exactly, including the order of its parameters.
        File cache = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Social_cache_" + path.hashCode());
        waitUntil(path, cache::exists);
        // An existing file does not yet mean the answer has been handed on; the sleep and the idle
        // give the main thread time to deliver it.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for the company and branch answers that an app started on branch 1001 asks for, so that
     * none of them is handed over after the test.
     */
    public static void waitForBranch() throws Exception {
        waitForAnswer("servlet/companyinfo?action=get&id=12345");
        waitForAnswer("servlet/branchinfo?action=get&id=1001");
    }

    /** Starts the app, picks the first branch in the branch dialog and waits until it is loaded. */
    public static ActivityController<MainActivity> startWithBranch() throws Exception {
        return startWithBranch(MainActivity.class);
    }

    /** Starts a home activity of company 12345 and picks its first branch. */
    public static <T extends Activity> ActivityController<T> startWithBranch(Class<T> home) throws Exception {
        backend();
        // a new process: no branch from an earlier run
        nl.jalsatia.social.main.BranchManager.getInstance().destroy();
        // Company 12345 is set and branchId removed, so the home activity opens the branch dialog.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("companyId", 12345).remove("branchId").commit();
        ActivityController<T> controller = Robolectric.buildActivity(home).setup();
        final T activity = controller.get();
        // branchDialog is checked for null first, so branchList is called only once the fragment
        // exists.
        waitUntil("the branch dialog", () -> branchDialog(activity) != null && branchList(activity).getAdapter().getCount() > 0);
        ListView list = branchList(activity);
        // Clicks the radio button of a freshly bound row 0 and then the positive button, as a user
        // picking the first branch would.
        list.getAdapter().getView(0, null, list).findViewById(nl.jalsatia.social.R.id.branchRadioButton).performClick();
        ((AlertDialog) branchDialog(activity).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the branch info", () -> PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).contains("headerColor"));
        return controller;
    }

    /** Logs the user in as the login screen leaves it. */
    public static void loginAs(String username, String password) {
        // Only writes preferences and sends no request, so later calls succeed only if the backend
        // knows this username and password.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("companyId", 12345).putBoolean("loginRegistered", true)
                .putString("username", username).putString("password", password).commit();
    }

    /** The stand-in's account of a user. */
    public static org.json.JSONObject backendUser(String username) throws Exception {
        org.json.JSONArray users = backend().recorded("users");
        // Returns the first recorded user with a matching username, or null if none matches.
        for (int i = 0; i < users.length(); i++) {
            if (username.equals(users.getJSONObject(i).optString("username"))) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    /** Waits for the next dialog that shows the message, and closes it. */
    public static void expectDialog(String message) throws Exception {
        // Only the latest alert dialog is compared, so an earlier dialog with this message is
        // missed once another has been shown after it.
        waitUntil("the dialog " + message, () -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Resetting clears the latest dialog, so a later expectDialog with the same message waits
        // for a new dialog.
        org.robolectric.shadows.ShadowAlertDialog.reset();
    }

    public static void type(Activity activity, int id, String text) {
        android.widget.EditText field = (android.widget.EditText) activity.findViewById(id);
        // the user taps the field before typing
        field.requestFocus();
        // Focus is set on the view and in the shadow activity as well, so code that reads the
        // activity's current focus finds this field.
        shadowOf(activity).setCurrentFocus(field);
        field.setText(text);
    }

    /** Whether a view of the activity shows the text. */
    public static boolean shows(Activity activity, String text) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        // findViewsWithText with FIND_VIEWS_WITH_TEXT matches text that contains the string,
        // ignoring case, so a partial text also counts as shown.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    /** Clicks the first view of the activity's windows that shows the text. */
    public static View clickText(Activity activity, String text) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        // Only the decor view of the activity's own window is searched. With no match,
        // found.get(0) throws IndexOutOfBoundsException.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        return found.get(0);
    }

    /** Starts the activity that the given activity started last, as Android would. */
    public static <T extends Activity> T startNext(Activity from) throws Exception {
        Intent[] next = new Intent[1];
        // permission requests start a system activity; an answer may still be on its way
        waitUntil("an activity to be started", () -> {
            next[0] = shadowOf(from).getNextStartedActivity();
            // Intents without a component are drained in the same pass, so only an intent naming
            // an activity class ends the wait.
            while (next[0] != null && next[0].getComponent() == null) {
                next[0] = shadowOf(from).getNextStartedActivity();
            }
            return next[0] != null;
        });
        // The class comes from the intent's component name. The cast to T is unchecked, so a wrong
        // expected type fails only where the caller uses the result.
        return (T) Robolectric.buildActivity((Class<T>) intentClass(next[0]), next[0]).setup().get();
    }

    private static Class<?> intentClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // A component class that cannot be loaded fails the test as an AssertionError.
            throw new AssertionError(e);
        }
    }

    /** The list of the fragment that a BasePortraitActivity or GenericFragmentActivity shows. */
    public static ListView list(Activity activity) {
        // Returns the first ListView found depth-first under mainContent, or null if there is
        // none.
        return (ListView) find(activity.findViewById(nl.jalsatia.social.R.id.mainContent), ListView.class);
    }

    private static View find(View view, Class<?> type) {
        // Pre-order search: the view itself is tested before its children, and the children are
        // visited in index order.
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The row at a position, bound as the list binds it. */
    public static View row(ListView list, int position) {
        // Passing no convertView makes the adapter bind a new row from its current data,
        // independent of what the list has laid out.
        return list.getAdapter().getView(position, null, list);
    }

    public static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    public static DialogFragment branchDialog(Activity activity) {
        // Null until a fragment with this tag has been added to the activity.
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag("Vestiging");
    }

    private static ListView branchList(Activity activity) {
        return (ListView) branchDialog(activity).getDialog().findViewById(nl.jalsatia.social.R.id.listViewBranches);
    }
}
