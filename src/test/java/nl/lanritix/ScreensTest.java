/*
 * Robolectric tests of the app's screens. Each screen is opened through BasePortraitActivity with
 * an "activity" extra naming it, and the object from AppTestSupport.backend() gives recorded(name)
 * lists to check what the app sent. Before each test the default preferences hold company 12345
 * and branch 1001, so every screen starts on that branch unless a test edits them. Tests use
 * waitUntil for data that arrives later, then check rows, views and the intents that clicks start.
 * screen and nextIntent are the local helpers for opening a screen and reading those intents.
 */
package nl.lanritix;

import static nl.lanritix.AppTestSupport.list;
import static nl.lanritix.AppTestSupport.row;
import static nl.lanritix.AppTestSupport.text;
import static nl.lanritix.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import nl.jalsatia.social.R;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.main.BasePortraitActivity;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Before
    public void onTheFirstBranch() throws Exception {
        // Its return value is dropped, so it is called only for what it does on the way; tests
        // call backend() again later to read the recorded lists.
        AppTestSupport.backend();
        // commit() writes synchronously, so the values are in place before a test builds its
        // screen. Branch 1001 comes back in the list request awaited in
        // questionListAnsweredAfterItsScreenClosedIsDropped, and company 12345 at the end of the
        // share link in the contact test.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("companyId", 12345).putInt("branchId", 1001).commit();
        // a normal permission, granted at install
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
    }

    /**
     * Builds the named screen and runs it through setup() (create, start, resume, visible) before
     * returning it. Extras come as key and value pairs: screen("catalog", "search", "band") adds
     * activity=catalog and search=band. An odd count throws ArrayIndexOutOfBoundsException at
     * extras[i + 1].
     */
    private static BasePortraitActivity screen(String activity, String... extras) {
        Intent intent = new Intent().putExtra("activity", activity);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return Robolectric.buildActivity(BasePortraitActivity.class, intent).setup().get();
    }

    /**
     * Each getNextStartedActivity call takes one intent off the queue, so this returns the first
     * started intent that is not ACTION_MAIN, or null once the queue is empty. Skipped intents are
     * gone for good, and successive calls follow the order of the clicks.
     */
    private static Intent nextIntent(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        while (intent != null && Intent.ACTION_MAIN.equals(intent.getAction())) {
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return intent;
    }

    /**
     * Clicking the first of the two listed questions opens its form. The send posts the typed name
     * and telephone, which are read from the last recorded answer so that answers recorded before
     * it don't count.
     */
    @Test
    public void questionFormFollowsItsFlagsAndSendsTheAnswer() throws Exception {
        BasePortraitActivity questions = screen("questionlist");
        ListView rows = list(questions);
        waitUntil("the questions", () -> rows.getAdapter().getCount() == 2);
        assertEquals("Offerte aanvragen", text(row(rows, 0), R.id.TextViewQuestionName));
        rows.performItemClick(row(rows, 0), 0, 0);
        BasePortraitActivity form = AppTestSupport.startNext(questions);

        assertEquals("Offerte aanvragen", ((TextView) form.findViewById(R.id.question)).getText().toString());
        assertEquals(View.VISIBLE, form.findViewById(R.id.telephoneLayout).getVisibility());
        assertEquals(View.VISIBLE, form.findViewById(R.id.emailLayout).getVisibility());
        assertTrue(AppTestSupport.shows(form, "Uw vraag"));
        AppTestSupport.type(form, R.id.nameEditText, "Jan Jansen");
        AppTestSupport.type(form, R.id.telephoneEditText, "0612345678");
        form.findViewById(R.id.sendQuestionbutton).performClick();
        AppTestSupport.expectDialog("Bericht verzonden.");
        JSONArray answers = AppTestSupport.backend().recorded("answers");
        assertEquals("Jan Jansen", answers.getJSONObject(answers.length() - 1).getString("name"));
        assertEquals("0612345678", answers.getJSONObject(answers.length() - 1).getString("telephone"));
    }

    /**
     * With branchId removed, only the name is filled in. After the confirmation's positive button
     * is clicked, the main looper is idled so the work queued by that click has run before
     * isFinishing is checked.
     */
    @Test
    public void questionSentWithoutAStoredBranchSendsTheNameAndCloses() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().remove("branchId").commit();
        // a question with count and text fields, which are only built for a stored branch
        BasePortraitActivity form = screen("question", "question", AppTestSupport.backend().recorded("questions").getJSONObject(0).toString());
        AppTestSupport.type(form, R.id.nameEditText, "Piet Pieters");
        form.findViewById(R.id.sendQuestionbutton).performClick();
        waitUntil("the answer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Bericht verzonden.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(form.isFinishing());
        JSONArray answers = AppTestSupport.backend().recorded("answers");
        assertEquals("Piet Pieters", answers.getJSONObject(answers.length() - 1).getString("name"));
    }

    /**
     * The list screen goes all the way to destroy before its request for branch 1001 is answered.
     * There is no assertion beyond what waitForAnswer checks.
     */
    @Test
    public void questionListAnsweredAfterItsScreenClosedIsDropped() throws Exception {
        Robolectric.buildActivity(BasePortraitActivity.class, new Intent().putExtra("activity", "questionlist")).setup().pause().stop().destroy();
        AppTestSupport.waitForAnswer("servlet/question?action=list&id=1001");
    }

    /**
     * The right button of the home screen's second row opens the contact screen. The address is
     * awaited; the Thursday hours and the hidden Instagram icon are checked only after that wait.
     */
    @Test
    public void contactCardShowsTheBranchAndItsRowsOpenTheirApps() throws Exception {
        MainActivity home = AppTestSupport.startWithBranch().get();
        home.findViewById(R.id.textViewRightRow2).performClick();
        BasePortraitActivity contact = AppTestSupport.startNext(home);
        TextView address = (TextView) contact.findViewById(R.id.textViewBranchAddress);
        waitUntil("the address", () -> address.getText().toString().contains("Stationsplein 1"));
        assertEquals("08:00 - 21:00", ((TextView) contact.findViewById(R.id.textViewThursday)).getText().toString());
        assertEquals(View.GONE, contact.findViewById(R.id.imageInstagram).getVisibility());

        // Each click is read back with nextIntent straight after it, so clicks and asserts must
        // stay paired in this order.
        contact.findViewById(R.id.telephone).performClick();
        Intent dial = nextIntent(contact);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("the first of the branch's two numbers", "tel:030-1234567", dial.getDataString());
        contact.findViewById(R.id.email).performClick();
        assertEquals("mailto:utrecht@lanritix.example", nextIntent(contact).getDataString());
        contact.findViewById(R.id.addressToMaps).performClick();
        assertTrue(nextIntent(contact).getDataString().startsWith("geo:0,0?q="));
        contact.findViewById(R.id.imageTwitter).performClick();
        assertTrue(nextIntent(contact).getDataString().contains("lanritix"));
        contact.findViewById(R.id.shareLink).performClick();
        // The share row starts a chooser, so the text is in the send intent wrapped under
        // EXTRA_INTENT. It ends in the company id 12345 stored before the test.
        Intent chooser = nextIntent(contact);
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Download de app Lanritix via http://app.lanritix.example/web/gotostore/12345", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * The same ListView is reused after Vorige, so the count going from 2 to 1 shows that the list
     * was reloaded for the previous day.
     */
    @Test
    public void songHistoryShowsTheSongsOfADayAndStepsBack() throws Exception {
        BasePortraitActivity history = screen("historylist");
        ListView rows = list(history);
        waitUntil("today's songs", () -> rows.getAdapter().getCount() == 2);
        assertEquals("Golden Earring - Radar Love", text(row(rows, 0), R.id.TextViewName));
        assertEquals("08:09", text(row(rows, 0), R.id.TextViewTime));
        AppTestSupport.clickText(history, "Vorige");
        waitUntil("yesterday's song", () -> rows.getAdapter().getCount() == 1);
        assertEquals("Anouk - Nobody's Wife", text(row(rows, 0), R.id.TextViewName));
    }

    /**
     * Row 0 is the "Categorieën" header and row 2 the "Banden" category, whose click opens its
     * content. The search matches every word and ignores case: "band" finds "Bandenhotel
     * Nieuwegein", but "band 16" drops it because it lacks 16.
     */
    @Test
    public void catalogListsCategoriesThenTheirContentAndSearches() throws Exception {
        BasePortraitActivity catalog = screen("catalog");
        ListView rows = list(catalog);
        waitUntil("the categories", () -> rows.getAdapter().getCount() == 4);
        assertEquals("Categorieën", text(row(rows, 0), R.id.GroupHeader));
        assertEquals("Banden", text(row(rows, 2), R.id.TextViewName));
        rows.performItemClick(row(rows, 2), 2, 0);

        BasePortraitActivity tyres = AppTestSupport.startNext(catalog);
        ListView tyreRows = list(tyres);
        waitUntil("the sub-category", () -> tyreRows.getAdapter().getCount() == 2);
        assertEquals("Winterbanden", text(row(tyreRows, 1), R.id.TextViewName));

        BasePortraitActivity found = screen("catalog", "search", "band");
        ListView foundRows = list(found);
        waitUntil("the search result", () -> foundRows.getAdapter().getCount() == 3);
        assertEquals("Winterband 16 inch", text(row(foundRows, 1), R.id.TextViewName));
        assertEquals("Bandenhotel Nieuwegein", text(row(foundRows, 2), R.id.TextViewName));

        BasePortraitActivity twoWords = screen("catalog", "search", "band 16");
        ListView twoWordRows = list(twoWords);
        waitUntil("the search result of both words", () -> twoWordRows.getAdapter().getCount() == 2);
        assertEquals("Winterband 16 inch", text(row(twoWordRows, 1), R.id.TextViewName));
    }

    @Test
    public void browserLoadsOnlyWebAddressesWithTheBranchCssAndOffersBack() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("webtabCss", "body { color: red; }").commit();
        BasePortraitActivity browser = screen("browser", "id", "http://localhost:18080/pay/1");
        WebView webView = (WebView) browser.findViewById(R.id.webView);
        assertEquals("http://localhost:18080/pay/1", shadowOf(webView).getLastLoadedUrl());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://localhost:18080/pay/1");
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:"));
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("body { color: red; }"));
        assertEquals("Vorige", shadowOf(browser).getOptionsMenu().findItem(Menu.FIRST + 1).getTitle().toString());

        BasePortraitActivity file = screen("browser", "id", "file:///data/secret.html");
        assertNull(shadowOf((WebView) file.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    /**
     * The page is built with loadDataWithBaseURL from two stored values: customernumber 123456 as
     * a field value, and optifileCustomerNumber 4711 as the first label of the portal host.
     */
    @Test
    public void optifilePortalCarriesTheStoredCustomerNumber() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("optifileCustomerNumber", 4711).putLong("customernumber", 123456L).commit();
        BasePortraitActivity portal = screen("optifile_appointment");
        String page = shadowOf((WebView) portal.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("value = '123456'"));
        assertTrue(page.contains("src='http://4711.optifile.net/CustomerPortal/CustomerLogin.aspx'"));
    }

    /**
     * The log reaches the backend later, so the test waits for a last "logs" entry with level
     * "Error" whose message holds the exception's own message, not only the log text.
     */
    @Test
    public void loggedErrorReachesTheBackend() throws Exception {
        L.setContext(RuntimeEnvironment.getApplication());
        L.e("Kassa fout", new IllegalStateException("lade klemt"));
        waitUntil("the log line", () -> {
            JSONArray logs = AppTestSupport.backend().recorded("logs");
            return logs.length() > 0 && logs.getJSONObject(logs.length() - 1).getString("message").contains("lade klemt")
                    && "Error".equals(logs.getJSONObject(logs.length() - 1).getString("level"));
        });
    }
}
