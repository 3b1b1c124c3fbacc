/*
 * Robolectric tests of the modules reached from the home screen: the car appointment wizard, the
 * washcard login and conversion, receipts and the barcode card, the top 50 lists with a song's
 * video and share, the radio stream and its seek listeners, and a track list. Helpers drive
 * dialogs, calendar taps and the time picker, and they idle the main looper after each step so
 * posted work has run before the next check. Several tests share the RadioStreamManager singleton,
 * so those that start the stream either stop it again or destroy the instance first.
 */
package nl.lanritix;

import static nl.lanritix.AppTestSupport.list;
import static nl.lanritix.AppTestSupport.row;
import static nl.lanritix.AppTestSupport.text;
import static nl.lanritix.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.youtube.player.YouTubePlayerFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import nl.jalsatia.social.R;
import nl.jalsatia.social.helper.ActionHelper;
import nl.jalsatia.social.main.BasePortraitActivity;
import nl.jalsatia.social.main.GenericFragmentActivity;
import nl.jalsatia.social.radio.RadioStreamManager;
import nl.jalsatia.social.radio.SoundCloudListFragment;
import nl.jalsatia.social.views.CalendarView;

@RunWith(RobolectricTestRunner.class)
public class ModulesTest {

    /**
     * The main looper is idled first so pending fragment transactions and posted work are done
     * before the lookup; null means no dialog has the tag.
     */
    private static DialogFragment dialog(Activity activity, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Idles after the click so the dialog's button handler and anything it posts have run before
     * the caller checks the result.
     */
    private static void clickPositive(DialogFragment dialog) {
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sends a single ACTION_UP event at (x, y), in the view's own coordinates, with no ACTION_DOWN
     * before it.
     */
    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Taps the calendar until a day that can be booked is chosen, going to the next month when needed. */
    private static void chooseAFreeDay(CalendarView calendar) {
        // Tries at most three months and stops as soon as a date is selected.
        for (int month = 0; month < 3 && calendar.getSelectedDate() == null; month++) {
            // the user sees the month drawn before tapping it
            calendar.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(calendar.getWidth(), calendar.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
            // Rows start at 30% of the height and step by a twentieth of it. Columns start at a
            // fourteenth of the width and step by a seventh, which taps each of seven columns at
            // its centre. For a width of 700, the x positions are 50, 150, …, 650.
            for (float y = calendar.getHeight() * 0.3f; y < calendar.getHeight() && calendar.getSelectedDate() == null; y += calendar.getHeight() / 20f) {
                for (float x = calendar.getWidth() / 14f; x < calendar.getWidth() && calendar.getSelectedDate() == null; x += calendar.getWidth() / 7f) {
                    tap(calendar, x, y);
                }
            }
            // If no tap in this month selected a day, the top-right corner is tapped before the
            // next round.
            if (calendar.getSelectedDate() == null) {
                tap(calendar, calendar.getWidth() - 1, 1); // next month
            }
        }
    }

    private static void pickTime(BasePortraitActivity page, int hour, int minuteIndex) {
        pickTime(page, hour, minuteIndex, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * An hour below 0 leaves the picker as it opened, so the dialog just confirms or cancels the
     * time already shown. minuteIndex goes to setMinute unchanged.
     */
    private static void pickTime(BasePortraitActivity page, int hour, int minuteIndex, int button) {
        page.findViewById(R.id.editTextTime).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // The TimePicker inside the platform's dialog is found through the framework's own
        // "timePicker" id.
        TimePicker timePicker = (TimePicker) picker.findViewById(Resources.getSystem().getIdentifier("timePicker", "id", "android"));
        if (hour >= 0) {
            timePicker.setHour(hour);
            timePicker.setMinute(minuteIndex);
        }
        picker.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void carAppointmentWizardChecksThePlateAndBooksADay() throws Exception {
        MainActivity home = AppTestSupport.startWithBranch().get();
        home.findViewById(R.id.textViewRightRow1).performClick();
        // Without a login, the appointment button shows the NOT_REGISTERED dialog instead of
        // starting the wizard.
        waitUntil("the not registered message", () -> dialog(home, "NOT_REGISTERED") != null);
        clickPositive(dialog(home, "NOT_REGISTERED"));

        AppTestSupport.loginAs("jan", "geheim1");
        // The backend user's JSON is stored as the profile preference, which gives the wizard the
        // user's details.
        PreferenceManager.getDefaultSharedPreferences(home).edit().putString("profile", AppTestSupport.backendUser("jan").toString()).commit();
        home.findViewById(R.id.textViewRightRow1).performClick();
        BasePortraitActivity page1 = AppTestSupport.startNext(home);
        EditText plate = (EditText) page1.findViewById(R.id.editText);
        // The plate field reformats what is typed, adding dashes between the groups.
        plate.setText("99XX99");
        assertEquals("99-XX-99", plate.getText().toString());
        page1.findViewById(R.id.buttonNext).performClick();
        // "99-XX-99" is not known to the backend, so Next shows NO_LICENSE_PLATE; "12ABC3" is
        // accepted and opens page 2.
        waitUntil("the unknown plate", () -> dialog(page1, "NO_LICENSE_PLATE") != null);
        clickPositive(dialog(page1, "NO_LICENSE_PLATE"));
        plate.setText("12ABC3");
        page1.findViewById(R.id.buttonNext).performClick();
        BasePortraitActivity page2 = AppTestSupport.startNext(page1);
        ListView activities = list(page2);
        waitUntil("the activities", () -> activities.getAdapter().getCount() == 3);
        AppTestSupport.clickText(page2, "Volgende");
        // Next with no activity chosen shows NO_ACTIVITY. After that, two of the three activities
        // are selected.
        waitUntil("no activity chosen", () -> dialog(page2, "NO_ACTIVITY") != null);
        clickPositive(dialog(page2, "NO_ACTIVITY"));
        activities.performItemClick(row(activities, 0), 0, 0);
        activities.performItemClick(row(activities, 1), 1, 0);
        AppTestSupport.clickText(page2, "Volgende");

        BasePortraitActivity page3 = AppTestSupport.startNext(page2);
        ListView transports = list(page3);
        waitUntil("the transports", () -> transports.getAdapter().getCount() == 3);
        // The second of the three transports is chosen; the booking later records it as
        // "Leenauto".
        transports.performItemClick(row(transports, 1), 1, 0);
        AppTestSupport.clickText(page3, "Volgende");

        BasePortraitActivity page4 = AppTestSupport.startNext(page3);
        page4.findViewById(R.id.buttonNext).performClick();
        waitUntil("no day chosen", () -> dialog(page4, "NO_DATE") != null);
        clickPositive(dialog(page4, "NO_DATE"));
        CalendarView calendar = (CalendarView) page4.findViewById(R.id.calendarView);
        // The private availabilityJson field is read through reflection, so the test taps days
        // only once availability has arrived.
        java.lang.reflect.Field availability = CalendarView.class.getDeclaredField("availabilityJson");
        availability.setAccessible(true);
        waitUntil("the availability", () -> availability.get(calendar) != null);
        chooseAFreeDay(calendar);
        assertNotNull("a free day", calendar.getSelectedDate());

        pickTime(page4, 10, 6); // the minute spinner steps by 5: index 6 is 30
        assertEquals("10:30", ((TextView) page4.findViewById(R.id.editTextTime)).getText().toString());
        pickTime(page4, -1, -1); // opened again on the picked time and confirmed
        assertEquals("10:30", ((TextView) page4.findViewById(R.id.editTextTime)).getText().toString());
        pickTime(page4, 11, 0, DialogInterface.BUTTON_NEGATIVE); // another time, cancelled
        assertEquals("10:30", ((TextView) page4.findViewById(R.id.editTextTime)).getText().toString());
        ((EditText) page4.findViewById(R.id.editText)).setText("Graag ook de ruitenwissers");
        page4.findViewById(R.id.buttonNext).performClick();
        waitUntil("the confirmation", () -> dialog(page4, "APPOINTMENT") != null);
        // The last recorded appointment is this booking. It must carry the formatted plate, 10:30,
        // the two chosen activities and the chosen transport.
        JSONArray appointments = AppTestSupport.backend().recorded("appointments");
        JSONObject booked = appointments.getJSONObject(appointments.length() - 1);
        assertEquals("12-ABC-3", booked.getString("kenteken"));
        assertEquals("10:30", booked.getString("time"));
        assertEquals(2, booked.getJSONArray("activities").length());
        assertEquals("Leenauto", booked.getJSONObject("replacement_transport").getString("Name"));
    }

    /**
     * Fills in card number and password and confirms; the dialog is not dismissed here, so its
     * message can still be read afterwards.
     */
    private static void fillWashcardDialog(DialogFragment dialog, String card, String password) {
        ((EditText) dialog.getDialog().findViewById(R.id.usernameEditText)).setText(card);
        ((EditText) dialog.getDialog().findViewById(R.id.passwordEditText)).setText(password);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void washcardLogsInShowsTheCardAndConvertsAnAccount() throws Exception {
        MainActivity home = AppTestSupport.startWithBranch().get();
        ActionHelper.performAction(home, "washcard");
        DialogFragment login = dialog(home, "REQUEST_TOTALWASH_LOGIN");
        // Empty fields keep the login dialog open with "Geen pasnummer opgegeven".
        fillWashcardDialog(login, "", "");
        assertEquals("Geen pasnummer opgegeven", ((TextView) login.getDialog().findViewById(R.id.messageTextView)).getText().toString());
        fillWashcardDialog(login, "1000200", "waspas1");
        // A successful login shows up as loginRegistered in the preferences.
        waitUntil("the login", () -> PreferenceManager.getDefaultSharedPreferences(home).getBoolean("loginRegistered", false));

        // Once logged in, the washcard action opens the card screen instead of the login dialog.
        ActionHelper.performAction(home, "washcard");
        BasePortraitActivity card = AppTestSupport.startNext(home);
        TextView amount = (TextView) card.findViewById(R.id.textViewAmount);
        waitUntil("the balance", () -> "U heeft € 12.50".equals(amount.getText().toString()));
        assertEquals("Waspas: 1000200", ((TextView) card.findViewById(R.id.textViewMessage)).getText().toString());

        // A new backend user with 40 points is added under a name made unique by nanoTime, so it
        // cannot clash with users recorded earlier.
        String username = "wim" + System.nanoTime();
        AppTestSupport.backend().recorded("users").put(new JSONObject().put("companyId", 12345).put("username", username)
                .put("password", "geheim4").put("firstname", "Wim").put("lastname", "Smit").put("points", 40));
        AppTestSupport.loginAs(username, "geheim4");
        ActionHelper.performAction(home, "washcard");
        // While logged in with a regular account, the action opens the conversion dialog.
        // Converting to card 1000300 moves the 40 points to the card, leaves 0 on the old account,
        // and makes the card number the stored username.
        DialogFragment convert = dialog(home, "REQUEST_TOTALWASH_CONVERT");
        fillWashcardDialog(convert, "1000300", "waspas2");
        waitUntil("the card login", () -> "1000300".equals(PreferenceManager.getDefaultSharedPreferences(home).getString("username", "")));
        assertEquals(40, AppTestSupport.backendUser("1000300").getLong("points"));
        assertEquals(0, AppTestSupport.backendUser(username).getLong("points"));
    }

    @Test
    public void washcardLoginCancelledBeforeItsAnswerIsStillStored() throws Exception {
        MainActivity home = AppTestSupport.startWithBranch().get();
        ActionHelper.performAction(home, "washcard");
        DialogFragment login = dialog(home, "REQUEST_TOTALWASH_LOGIN");
        // the backend answers nothing while the test holds it
        synchronized (AppTestSupport.backend()) {
            // The login is sent and the dialog dismissed while the backend is held, so the answer
            // can only arrive after the cancel; the wait then expects it to be stored anyway.
            fillWashcardDialog(login, "1000200", "waspas1");
            login.dismiss(); // cancelled
            shadowOf(Looper.getMainLooper()).idle();
        }
        waitUntil("the login", () -> "1000200".equals(PreferenceManager.getDefaultSharedPreferences(home).getString("username", "")));
    }

    @Test
    public void receiptsOpenTheirLinesAndTheLoyaltyCardShowsItsBarcode() throws Exception {
        AppTestSupport.loginAs("jan", "geheim1");
        MainActivity home = AppTestSupport.startWithBranch().get();
        ActionHelper.performAction(home, "receiptList");
        BasePortraitActivity receipts = AppTestSupport.startNext(home);
        ListView rows = list(receipts);
        waitUntil("the receipts", () -> rows.getAdapter().getCount() == 1);
        rows.performItemClick(row(rows, 0), 0, 0);
        BasePortraitActivity receipt = AppTestSupport.startNext(receipts);
        ListView lines = list(receipt);
        // The receipt shows four rows, and row 1 must hold the line "Ruitenwisser".
        waitUntil("the lines", () -> lines.getAdapter().getCount() == 4);
        assertEquals("Ruitenwisser", text(row(lines, 1), R.id.TextViewDescription));

        // With an externalId the barcode screen shows the number and an image. The preference is
        // then removed, so the next barcode screen sees no card and says so.
        PreferenceManager.getDefaultSharedPreferences(home).edit().putString("externalId", "1234567890").commit();
        ActionHelper.performAction(home, "barcode");
        BasePortraitActivity barcode = AppTestSupport.startNext(home);
        assertEquals("1234567890", ((TextView) barcode.findViewById(R.id.textViewBarcode)).getText().toString());
        assertNotNull(((ImageView) barcode.findViewById(R.id.barcodeImageView)).getDrawable());
        PreferenceManager.getDefaultSharedPreferences(home).edit().remove("externalId").commit();
        ActionHelper.performAction(home, "barcode");
        BasePortraitActivity noCard = AppTestSupport.startNext(home);
        assertEquals("Pasnummer niet bekend", ((TextView) noCard.findViewById(R.id.textViewBarcode)).getText().toString());
    }

    @Test
    public void top50StepsThroughTheListsAndShowsASongWithItsVideo() throws Exception {
        MainActivity home = AppTestSupport.startWithBranch().get();
        ActionHelper.performAction(home, "top50");
        BasePortraitActivity top50 = AppTestSupport.startNext(home);
        ListView rows = list(top50);
        // The newest list shows first. "Vorige" moves to the list before it, and "Volgende" moves
        // back to the newest.
        waitUntil("the newest list", () -> rows.getAdapter().getCount() == 2);
        assertEquals("Smoorverliefd", text(row(rows, 0), R.id.TextViewTitle));
        AppTestSupport.clickText(top50, "Vorige");
        waitUntil("the list before", () -> "Radar Love".equals(text(row(rows, 0), R.id.TextViewTitle)));
        AppTestSupport.clickText(top50, "Volgende");
        waitUntil("the newest list again", () -> "Smoorverliefd".equals(text(row(rows, 0), R.id.TextViewTitle)));

        rows.performItemClick(row(rows, 0), 0, 0);
        BasePortraitActivity song = AppTestSupport.startNext(top50);
        ListView songRows = list(song);
        waitUntil("the song", () -> songRows.getAdapter().getCount() == 1);
        // The row is built by hand through getView, and the wait then expects a player fragment
        // tagged with the video id.
        songRows.getAdapter().getView(0, null, songRows);
        waitUntil("the video", () -> {
            YouTubePlayerFragment player = (YouTubePlayerFragment) song.getFragmentManager().findFragmentByTag("smoor456");
            return player != null && "smoor456".equals(player.getCuedVideoId());
        });
        // Building the row a second time must not add another player, so exactly one
        // YouTubePlayerFragment remains.
        songRows.getAdapter().getView(0, null, songRows); // the row is drawn again
        shadowOf(Looper.getMainLooper()).idle();
        int players = 0;
        for (android.app.Fragment fragment : song.getFragmentManager().getFragments()) {
            players += fragment instanceof YouTubePlayerFragment ? 1 : 0;
        }
        assertEquals("one player", 1, players);
        // Menu item 2 shares the song. Started intents are skipped until the chooser, and the
        // chooser's wrapped intent must start with the title, artist and rank lines.
        shadowOf(song).clickMenuItem(2); // "Delen"
        Intent chooser = shadowOf(song).getNextStartedActivity();
        while (!Intent.ACTION_CHOOSER.equals(chooser.getAction())) {
            chooser = shadowOf(song).getNextStartedActivity();
        }
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Smoorverliefd\nDoe Maar\nNR: 1"));
    }

    @Test
    public void playItemStartsTheRadioStreamAndASecondTapStopsIt() throws Exception {
        // MediaInfo(3600000, 0) registers a one-hour stream with no preparation delay, so the
        // shadow MediaPlayer can prepare this URL.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:18080/stream"), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        MainActivity home = AppTestSupport.startWithBranch().get();
        android.support.v7.widget.Toolbar toolbar = (android.support.v7.widget.Toolbar) home.findViewById(R.id.toolbar);
        // The Play item, id 2, appears in the toolbar menu only after the home has loaded, so the
        // test waits for it.
        waitUntil("the Play item", () -> toolbar.getMenu().findItem(2) != null);
        assertEquals("Play", toolbar.getMenu().findItem(2).getTitle().toString());
        shadowOf(home).clickMenuItem(2); // "Play"
        waitUntil("the stream to play", () -> RadioStreamManager.getInstance().isPlaying("http://localhost:18080/stream"));
        // The second click stops the stream. The stop is checked at once and again after 300 ms
        // and an idle, so a late callback restarting the stream would fail the test.
        shadowOf(home).clickMenuItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("stopped", !RadioStreamManager.getInstance().isPlaying());
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("stays stopped", !RadioStreamManager.getInstance().isPlaying());
    }

    @Test
    public void closedHomeNoLongerFollowsTheRadio() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:18080/stream"), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        org.robolectric.android.controller.ActivityController<MainActivity> controller = AppTestSupport.startWithBranch();
        android.support.v7.widget.Toolbar toolbar = (android.support.v7.widget.Toolbar) controller.get().findViewById(R.id.toolbar);
        waitUntil("the Play item", () -> toolbar.getMenu().findItem(2) != null);
        android.view.MenuItem play = toolbar.getMenu().findItem(2);
        android.graphics.drawable.Drawable icon = play.getIcon();
        // The home is fully destroyed before the stream plays. The Play item must still hold the
        // icon object kept from before, so the destroyed home did not update it.
        controller.pause().stop().destroy();
        RadioStreamManager.getInstance().playPause("http://localhost:18080/stream", "http://localhost:18080/stream");
        waitUntil("the stream to play", () -> RadioStreamManager.getInstance().isPlaying("http://localhost:18080/stream"));
        assertTrue("the closed home's Play item is left alone", icon == play.getIcon());
        // Stops the stream again, so tests that follow start with it stopped.
        RadioStreamManager.getInstance().playPause("http://localhost:18080/stream", "http://localhost:18080/stream");
    }

    @Test
    public void seekBarsFollowAStreamThatIsPlayedAgain() throws Exception {
        String stream = "http://localhost:18080/stream";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        // Destroying the manager and getting it again gives a fresh instance with no listeners
        // left over; its context is set before anything plays.
        RadioStreamManager.getInstance().destroy();
        RadioStreamManager radio = RadioStreamManager.getInstance();
        radio.setContext(RuntimeEnvironment.getApplication());
        // A one-element array lets the lambda count updates.
        int[] updates = {0};
        radio.addSeekChangeListener(() -> updates[0]++);
        radio.playPause(stream, stream);
        waitUntil("the stream to play", () -> radio.isPlaying(stream));
        // Stops and replays the stream. The listener added before the first play must still get
        // updates for the second play.
        radio.playPause(stream, stream); // stopped
        radio.playPause(stream, stream); // and played again
        waitUntil("the stream to play again", () -> radio.isPlaying(stream));
        // idleFor runs the main looper tasks due within 3 s of looper time, which lets the seek
        // updates posted during playback run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertTrue("a seek update", updates[0] > 0);
        radio.playPause(stream, stream);
    }

    @Test
    public void soundCloudListsTheTracksAndATapPlaysOne() throws Exception {
        // Registers the stream URL of track 2 as one minute long, so the shadow player can prepare
        // it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://api.soundcloud.com/tracks/2/stream?client_id=null"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        MainActivity home = AppTestSupport.startWithBranch().get();
        ActionHelper.performAction(home, SoundCloudListFragment.class.getName());
        BasePortraitActivity soundCloud = AppTestSupport.startNext(home);
        ListView rows = list(soundCloud);
        waitUntil("the tracks", () -> rows.getAdapter().getCount() == 2);
        assertEquals("Werkplaatsradio aflevering 2", text(row(rows, 1), R.id.textViewName));
        // A tap on the row's background must start that track's stream.
        row(rows, 1).findViewById(R.id.listitembackground).performClick();
        waitUntil("the track to play", () -> RadioStreamManager.getInstance().isPlaying("http://api.soundcloud.com/tracks/2/stream?client_id=null"));
    }
}
