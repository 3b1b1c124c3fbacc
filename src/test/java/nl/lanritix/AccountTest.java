/*
 * Robolectric tests that drive the account and branch flows through the app's real screens against
 * BackendStub. They check the results in the default SharedPreferences and in the users the
 * backend has recorded. Each test starts the backend through AppTestSupport and seeds the
 * preferences a screen needs (company, branch or login). It then clicks views and menu items and
 * uses waitUntil to run the main looper until the asynchronous answers have been handled.
 * Usernames that must be new to the backend get System.nanoTime() appended, so registering them
 * cannot clash with a user recorded earlier.
 */
package nl.lanritix;

import static nl.lanritix.AppTestSupport.list;
import static nl.lanritix.AppTestSupport.row;
import static nl.lanritix.AppTestSupport.text;
import static nl.lanritix.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import nl.jalsatia.social.R;
import nl.jalsatia.social.main.BasePortraitActivity;
import nl.jalsatia.social.main.BranchManager;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * The tests read and write the same application-wide default preferences that the app itself
     * uses, so values persist between steps.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void settingsItemChangesTheBranchAndItsLook() throws Exception {
        MainActivity home = AppTestSupport.startWithBranch().get();
        shadowOf(home).clickMenuItem(1); // "Instellingen"
        // The dialog fragment creates its Dialog only after the main looper has run, so the test
        // waits before reading it.
        waitUntil("the branch dialog", () -> AppTestSupport.branchDialog(home).getDialog() != null);
        ListView branches = (ListView) AppTestSupport.branchDialog(home).getDialog().findViewById(R.id.listViewBranches);
        // The adapter fills only after the branch list answer arrives. Exactly two branches are
        // expected for the company that startWithBranch set.
        waitUntil("the branches", () -> branches.getAdapter().getCount() == 2);
        // getView binds a fresh row for position 1, so its radio button can be clicked without the
        // list having been laid out. The positive button then confirms the second branch.
        branches.getAdapter().getView(1, null, branches).findViewById(R.id.branchRadioButton).performClick();
        ((AlertDialog) AppTestSupport.branchDialog(home).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // headerColor changes only once the second branch's info has been fetched and stored. The
        // branchId and the toolbar colour are therefore asserted after this wait.
        waitUntil("the other branch", () -> "#A0321E".equals(prefs().getString("headerColor", "")));
        assertEquals(1002, prefs().getInt("branchId", 0));
        assertEquals(Color.parseColor("#A0321E"), ((ColorDrawable) home.findViewById(R.id.toolbar).getBackground()).getColor());
        // Waits for the home screen's media request for the new branch to be answered, so that
        // answer is not handed over after the test ends.
        AppTestSupport.waitForAnswer("servlet/mediarelation?action=list&nativeType=home&nativeId=1002&id=1002");
    }

    @Test
    public void companyWithOneBranchSelectsItWithoutAsking() throws Exception {
        // No activity is built here, so BranchManager gets the application context and is
        // refreshed directly, with companyId committed first.
        AppTestSupport.backend();
        prefs().edit().putInt("companyId", 777).commit();
        BranchManager branchManager = BranchManager.getInstance();
        branchManager.setContext(RuntimeEnvironment.getApplication());
        branchManager.refresh();
        // For this company the branch is stored without any dialog and oneBranchOnly is set. The
        // branch's header colour follows once its own info arrives.
        waitUntil("the branch", () -> prefs().getInt("branchId", 0) == 1003);
        assertTrue(prefs().getBoolean("oneBranchOnly", false));
        waitUntil("its settings", () -> "#208040".equals(prefs().getString("headerColor", "")));
    }

    @Test
    public void loginRefusesAWrongPasswordThenLogsInReadsMessagesAndLogsOut() throws Exception {
        AppTestSupport.backend();
        // All three values are committed before the activity is built, so the login screen starts
        // with company, branch and the loginVisible flag in place.
        prefs().edit().putInt("companyId", 12345).putInt("branchId", 1001).putBoolean("loginVisible", true).commit();
        BasePortraitActivity login = org.robolectric.Robolectric.buildActivity(BasePortraitActivity.class,
                new android.content.Intent().putExtra("activity", "login")).setup().get();
        AppTestSupport.type(login, R.id.usernameEditText, "jan");
        AppTestSupport.type(login, R.id.passwordEditText, "fout");
        login.findViewById(R.id.loginButton).performClick();
        // expectDialog also dismisses the dialog and resets the record of the latest one, so the
        // next expectDialog cannot match this failure dialog.
        AppTestSupport.expectDialog("Inloggen mislukt:\nGebruikersnaam of wachtwoord onjuist.");
        assertFalse(prefs().getBoolean("loginRegistered", false));

        AppTestSupport.type(login, R.id.passwordEditText, "geheim1");
        login.findViewById(R.id.loginButton).performClick();
        AppTestSupport.expectDialog("Ingelogd als Jan Jansen");
        assertTrue(prefs().getBoolean("loginRegistered", false));
        assertEquals("jan", prefs().getString("username", ""));

        BasePortraitActivity questions = org.robolectric.Robolectric.buildActivity(BasePortraitActivity.class,
                new android.content.Intent().putExtra("activity", "questionlist")).setup().get();
        // The question list is opened only after the login is stored. Its first row shows the
        // logged-in name, and the second row opens the messages.
        ListView rows = list(questions);
        waitUntil("the questions", () -> rows.getAdapter().getCount() == 4);
        assertEquals("Ingelogd als Jan Jansen", text(row(rows, 0), R.id.textViewName));
        rows.performItemClick(row(rows, 1), 1, 0); // "Lees uw berichten"
        // The click only records the started intent, so startNext builds the messages screen from
        // it.
        BasePortraitActivity messages = AppTestSupport.startNext(questions);
        ListView messageRows = list(messages);
        waitUntil("the messages", () -> messageRows.getAdapter().getCount() == 2);
        assertEquals("Uw auto is klaar", text(row(messageRows, 0), R.id.textViewMessageTitle));

        BasePortraitActivity logout = org.robolectric.Robolectric.buildActivity(BasePortraitActivity.class,
                new android.content.Intent().putExtra("activity", "login")).setup().get();
        // For a logged-in user, a new login screen labels the same button for logging out.
        // Clicking it must clear loginRegistered.
        assertEquals("Uitloggen", text(logout.findViewById(android.R.id.content), R.id.loginButton));
        logout.findViewById(R.id.loginButton).performClick();
        AppTestSupport.expectDialog("Uitgelogd");
        assertFalse(prefs().getBoolean("loginRegistered", false));
    }

    @Test
    public void loginAnsweredAfterItsScreenClosedIsStillStored() throws Exception {
        AppTestSupport.backend();
        prefs().edit().putInt("companyId", 12345).putInt("branchId", 1001).commit();
        org.robolectric.android.controller.ActivityController<BasePortraitActivity> login = org.robolectric.Robolectric.buildActivity(
                BasePortraitActivity.class, new android.content.Intent().putExtra("activity", "login")).setup();
        AppTestSupport.type(login.get(), R.id.usernameEditText, "jan");
        AppTestSupport.type(login.get(), R.id.passwordEditText, "geheim1");
        login.get().findViewById(R.id.loginButton).performClick();
        // The screen is destroyed before the login answer has been handled. loginRegistered
        // becoming true shows the answer is still stored without its screen.
        login.pause().stop().destroy();
        waitUntil("the stored login", () -> prefs().getBoolean("loginRegistered", false));
        // firstname comes from the backend's answer, since only the username and password were
        // typed.
        assertEquals("Jan", prefs().getString("firstname", ""));
    }

    @Test
    public void profileSavedBeforeItsStoredCopyCameIsSentAndStoredAfterTheScreenClosed() throws Exception {
        String username = "ria" + System.nanoTime();
        // The user is recorded directly in the backend rather than registered through the app, and
        // loginAs then marks it as logged in.
        AppTestSupport.backend().recorded("users").put(new org.json.JSONObject().put("companyId", 12345).put("username", username)
                .put("password", "geheim5").put("firstname", "Ria").put("lastname", "Visser"));
        AppTestSupport.loginAs(username, "geheim5");
        prefs().edit().putInt("branchId", 1001).commit();
        // the backend answers nothing while the test holds it: the stored profile is still on its way
        synchronized (AppTestSupport.backend()) {
            org.robolectric.android.controller.ActivityController<BasePortraitActivity> screen = org.robolectric.Robolectric.buildActivity(
                    BasePortraitActivity.class, new android.content.Intent().putExtra("activity", "account")).setup();
            BasePortraitActivity account = screen.get();
            // typed without a field in focus
            ((EditText) account.findViewById(R.id.firstnameEditText)).setText("Ria");
            ((EditText) account.findViewById(R.id.lastnameEditText)).setText("Visser");
            ((EditText) account.findViewById(R.id.passwordEditText)).setText("geheim5");
            ((EditText) account.findViewById(R.id.cityEditText)).setText("Zwolle");
            // Menu.FIRST is the send item used by every account test here.
            shadowOf(account).clickMenuItem(Menu.FIRST);
            screen.pause().stop().destroy(); // and leaves before the answer
        }
        // Once the lock is released, both the late profile answer and the save must complete with
        // no screen left: the name lands in the preferences and the city at the backend.
        waitUntil("the stored answer", () -> "Ria".equals(prefs().getString("firstname", "")));
        assertEquals("Zwolle", AppTestSupport.backendUser(username).getString("city"));
    }

    @Test
    public void accountIsCheckedRegisteredAndEdited() throws Exception {
        MainActivity home = AppTestSupport.startWithBranch().get();
        // Opens the account screen from the home screen, and startNext builds it from the recorded
        // intent.
        home.findViewById(R.id.textViewMiddleRow2).performClick(); // "Account"
        BasePortraitActivity account = AppTestSupport.startNext(home);
        AppTestSupport.type(account, R.id.firstnameEditText, "Kees");
        AppTestSupport.type(account, R.id.lastnameEditText, "de Vries");
        AppTestSupport.type(account, R.id.usernameEditText, "jan");
        // The four-letter password is refused with a dialog.
        AppTestSupport.type(account, R.id.passwordEditText, "kort");
        shadowOf(account).clickMenuItem(Menu.FIRST); // "Verstuur"
        AppTestSupport.expectDialog("Wachtwoord niet ingevuld of te kort.");

        AppTestSupport.type(account, R.id.passwordEditText, "geheim2");
        shadowOf(account).clickMenuItem(Menu.FIRST);
        // A valid password with a username the backend already knows is refused by the backend.
        AppTestSupport.expectDialog("Registratie mislukt:\nGebruikersnaam bestaat al.");

        // A nanoTime suffix makes the username new, so registration succeeds. The city with
        // non-ASCII letters must reach the backend unchanged.
        String username = "kees" + System.nanoTime();
        AppTestSupport.type(account, R.id.usernameEditText, username);
        AppTestSupport.type(account, R.id.cityEditText, "Súdwest-Fryslân");
        shadowOf(account).clickMenuItem(Menu.FIRST);
        AppTestSupport.expectDialog("Ingelogd als Kees de Vries");
        assertEquals("Súdwest-Fryslân", AppTestSupport.backendUser(username).getString("city"));

        BasePortraitActivity edit = org.robolectric.Robolectric.buildActivity(BasePortraitActivity.class,
                new android.content.Intent().putExtra("activity", "account")).setup().get();
        // A new account screen fills its fields from the stored profile asynchronously, so the
        // test waits for the first name before typing over other fields.
        waitUntil("the stored profile", () -> "Kees".equals(((EditText) edit.findViewById(R.id.firstnameEditText)).getText().toString()));
        AppTestSupport.type(edit, R.id.passwordEditText, "geheim2");
        AppTestSupport.type(edit, R.id.usernameEditText, username);
        AppTestSupport.type(edit, R.id.cityEditText, "Amersfoort");
        shadowOf(edit).clickMenuItem(Menu.FIRST);
        AppTestSupport.expectDialog("Gegevens aangepast");
        assertEquals("Amersfoort", AppTestSupport.backendUser(username).getString("city"));
    }

    @Test
    public void profileItemAddedInTheEditorIsStoredWithTheAccount() throws Exception {
        AppTestSupport.backend();
        String username = "els" + System.nanoTime();
        // The user is recorded with one item, so the item list is expected to show two rows once
        // loaded, with that item at position 1.
        AppTestSupport.backend().recorded("users").put(new org.json.JSONObject().put("companyId", 12345).put("username", username)
                .put("password", "geheim3").put("firstname", "Els").put("lastname", "Bakker")
                .put("items", new org.json.JSONArray("[{\"id\": 901, \"name\": \"12-ABC-3\"}]")));
        AppTestSupport.loginAs(username, "geheim3");
        prefs().edit().putInt("branchId", 1001).commit();
        BasePortraitActivity account = org.robolectric.Robolectric.buildActivity(BasePortraitActivity.class,
                new android.content.Intent().putExtra("activity", "account")).setup().get();
        waitUntil("the profile", () -> "Els".equals(((EditText) account.findViewById(R.id.firstnameEditText)).getText().toString()));

        account.findViewById(R.id.profileItemsButton).performClick();
        // Robolectric only records activities started for a result. The test builds
        // GenericFragmentActivity from the recorded intent and later hands its result back with
        // callOnActivityResult.
        org.robolectric.shadows.ShadowActivity.IntentForResult toList = shadowOf(account).getNextStartedActivityForResult();
        android.app.Activity itemList = org.robolectric.Robolectric.buildActivity(nl.jalsatia.social.main.GenericFragmentActivity.class, toList.intent).setup().get();
        ListView rows = list(itemList);
        waitUntil("the items", () -> rows.getAdapter().getCount() == 2);
        assertEquals("12-ABC-3", text(row(rows, 1), R.id.TextViewName));

        // Menu item 2 opens the item editor, which is again built by hand from the recorded
        // intent.
        shadowOf(itemList).clickMenuItem(2); // "Toevoegen"
        org.robolectric.shadows.ShadowActivity.IntentForResult toItem = shadowOf(itemList).getNextStartedActivityForResult();
        org.robolectric.android.controller.ActivityController<nl.jalsatia.social.main.GenericFragmentActivity> editor =
                org.robolectric.Robolectric.buildActivity(nl.jalsatia.social.main.GenericFragmentActivity.class, toItem.intent).setup();
        // recreate destroys and rebuilds the editor as a configuration change does, so the name is
        // typed into the rebuilt instance.
        editor.recreate(); // the screen turns before the user types
        android.app.Activity item = editor.get();
        ((EditText) item.findViewById(R.id.nameEditText)).setText("99-XYZ-9");
        // Back ends the editor. Its result code and intent are passed to the list as Android would
        // pass them, and the list must then hold three rows.
        item.onBackPressed();
        shadowOf(itemList).callOnActivityResult(toItem.requestCode, shadowOf(item).getResultCode(), shadowOf(item).getResultIntent());
        waitUntil("the new item", () -> rows.getAdapter().getCount() == 3);
        // The list's own result is passed to the account screen in the same way before the account
        // is saved.
        itemList.onBackPressed();
        shadowOf(account).callOnActivityResult(toList.requestCode, shadowOf(itemList).getResultCode(), shadowOf(itemList).getResultIntent());

        AppTestSupport.type(account, R.id.passwordEditText, "geheim3");
        shadowOf(account).clickMenuItem(Menu.FIRST);
        AppTestSupport.expectDialog("Gegevens aangepast");
        // The saved account must hold both items, with the new one second and carrying a positive
        // id.
        org.json.JSONArray stored = AppTestSupport.backendUser(username).getJSONArray("items");
        assertEquals(2, stored.length());
        assertEquals("99-XYZ-9", stored.getJSONObject(1).getString("name"));
        assertTrue(stored.getJSONObject(1).getInt("id") > 0);
    }
}
