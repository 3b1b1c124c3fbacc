/*
 * Checks how the app reacts to push messages, driven through Robolectric. The push helper builds
 * the GCM receive broadcast and then runs the GCMIntentService it starts by hand, because
 * Robolectric records a started service but never runs it. The tests then look at what resulted:
 * notifications in the shadow NotificationManager, dialogs shown, activities started by a
 * notification's intent, shared preferences, requests the backend recorded, and the CartManager
 * contents. setUp calls AppTestSupport.backend() before every test so requests made by the app
 * have a backend to answer them.
 */
package nl.lanritix;

import static nl.lanritix.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import nl.jalsatia.social.fragments.shop.CartManager;
import nl.jalsatia.social.main.BasePortraitActivity;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Fetched again for each test in setUp and used by every helper for broadcasts, preferences
     * and system services.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppTestSupport.backend();
    }

    /** Google's part: a push message reaches the app through GCM's broadcast receiver. */
    private void push(String... extras) throws Exception {
        // The explicit package and a category equal to the package name aim the broadcast at this
        // app's own receiver only.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()).addCategory(app.getPackageName());
        // Extras come as key, value pairs, so push("action", "message") stores action=message; an
        // odd count makes extras[i + 1] throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extras.length; i += 2) {
            message.putExtra(extras[i], extras[i + 1]);
        }
        app.sendBroadcast(message);
        // The broadcast by itself only causes a service start to be recorded, so without this call
        // the message is never handled.
        runStartedGcmService();
    }

    /** Robolectric runs a started service only when asked: runs the GCM intent service. */
    private void runStartedGcmService() throws Exception {
        // Idling the main looper delivers the broadcast, so the receiver's service start is
        // recorded before the queue is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        // Each getNextStartedService call takes one intent off the queue, so other services
        // started earlier are skipped and lost to later checks; if the queue runs out, started is
        // null and the assertion below fails.
        while (started != null && !GCMIntentService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedService();
        }
        assertNotNull("the GCM service was started", started);
        // Flags 0 and start id 1 hand the recorded intent to the service's onStartCommand.
        Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1);
    }

    /**
     * Returns null while no notification with this id exists, which lets it serve as a waitUntil
     * condition.
     */
    private Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private Notification onlyNotification() throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The wait needs exactly one notification, so a push that posts two never satisfies it.
        waitUntil("the notification", () -> shadowOf(manager).getAllNotifications().size() == 1);
        return shadowOf(manager).getAllNotifications().get(0);
    }

    @Test
    public void branchSelectionRegistersTheDeviceWhoseIdGoesWithLaterRequests() throws Exception {
        MainActivity home = AppTestSupport.startWithBranch().get();
        // Choosing a branch starts the GCM service, which has to be run here before the device id
        // and registration exist.
        runStartedGcmService();
        // Read once, before the wait, so the device id must already be stored here.
        String deviceId = PreferenceManager.getDefaultSharedPreferences(app).getString("deviceId", null);
        waitUntil("the registration", () -> {
            JSONArray registrations = AppTestSupport.backend().recorded("registrations");
            for (int i = 0; i < registrations.length(); i++) {
                JSONObject registration = registrations.getJSONObject(i);
                // The first recorded registration for this device with a "reg-" id decides the
                // result; while its branch or action differ, the condition stays false and
                // waitUntil checks again.
                if (deviceId.equals(registration.optString("deviceId")) && registration.getString("id").startsWith("reg-")) {
                    return registration.getInt("branchId") == 1001 && "register".equals(registration.getString("action"));
                }
            }
            return false;
        });
        // The empty default makes a missing id fail the startsWith check instead of throwing.
        String regId = PreferenceManager.getDefaultSharedPreferences(app).getString("gcmRegistrationId", "");
        assertTrue(regId.startsWith("reg-"));

        // the loyalty request carries it as gcmId
        home.findViewById(nl.jalsatia.social.R.id.textViewLeftRow2).performClick();
        // The click opens the loyalty screen; the wait then needs a request whose query ends with
        // gcmId equal to the stored registration id.
        AppTestSupport.startNext(home);
        AppTestSupport.waitForAnswer("servlet/api/loyalty?action=get&gcmId=" + regId);
    }

    /**
     * String.valueOf turns a null title or message into "null", so dialogs without them are simply
     * not counted.
     */
    private static int messageDialogs(String title, String message) {
        int count = 0;
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))
                    && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void messageIsNotifiedAndItsTapShowsTheMessageOnce() throws Exception {
        push("action", "message", "title", "Werkplaats", "message", "Uw auto is klaar");
        Notification notification = onlyNotification();
        assertEquals("Werkplaats", shadowOf(notification).getContentTitle());
        assertEquals("Uw auto is klaar", shadowOf(notification).getContentText());

        // The saved intent is the one the notification's PendingIntent wraps; launching
        // MainActivity with it stands for the user's tap.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // commit() writes synchronously, so the branch id is in place before the activity reads it
        // during setup.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("branchId", 1001).commit();
        org.robolectric.android.controller.ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, tap).setup();
        AppTestSupport.waitForBranch();
        assertEquals(1, messageDialogs("Werkplaats", "Uw auto is klaar"));
        // Pausing and resuming must not show the message again, so the count stays at 1.
        home.pause().resume();
        assertEquals(1, messageDialogs("Werkplaats", "Uw auto is klaar"));
    }

    @Test
    public void newInformationIsNotifiedWithItsImageAndItsTapOpensTheArticle() throws Exception {
        // The id 202 becomes the notification id, which is why the test looks up
        // notification(202).
        push("action", "new_information_available", "id", "202", "type", "news",
                "description", "Winterbanden actie", "text", "10% korting", "imageId", "16");
        waitUntil("the notification", () -> notification(202) != null);
        Notification notification = notification(202);
        assertEquals("Winterbanden actie", shadowOf(notification).getContentTitle());
        assertEquals("10% korting", shadowOf(notification).getContentText());
        assertNotNull(notification.getLargeIcon());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("branchId", 1001).commit();
        MainActivity home = Robolectric.buildActivity(MainActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
        AppTestSupport.waitForBranch();
        Intent article = shadowOf(home).getNextStartedActivity();
        // Started intents without a component are skipped until the explicit one that opens the
        // article.
        while (article.getComponent() == null) {
            article = shadowOf(home).getNextStartedActivity();
        }
        assertEquals(BasePortraitActivity.class.getName(), article.getComponent().getClassName());
        assertEquals(202, article.getIntExtra("id", 0));
    }

    @Test
    public void updateCartRefreshesTheLiveCartAndRegisteredIsRemembered() throws Exception {
        AppTestSupport.loginAs("jan", "geheim1");
        // The backend holds the user's cart before the push, so the reload triggered by the push
        // has one item with amount 3 to find.
        AppTestSupport.backendUser("jan").put("cart", new JSONObject("{\"orderId\":7,\"shippingId\":2,\"items\":[{\"itemId\":402,\"name\":\"Grote beurt\",\"amount\":3,\"price\":249}]}"));
        // CartManager is a singleton; an existing instance is destroyed so the next getInstance
        // builds a fresh one bound to a new activity.
        if (CartManager.getInstance(null) != null) {
            CartManager.getInstance(null).destroy();
        }
        CartManager cart = CartManager.getInstance(Robolectric.buildActivity(BasePortraitActivity.class).get());
        push("action", "update-cart");
        waitUntil("the cart from the backend", () -> cart.getItems().length == 1 && cart.getItems()[0].getAmount() == 3);

        push("action", "registered");
        waitUntil("the registered flag", () -> PreferenceManager.getDefaultSharedPreferences(app).getBoolean("gcmRegisteredAtSocialServer", false));
    }
}
