/*
 * Drives the lens timer screen. chooseLensSystem picks an entry in the lens-system dialog, the
 * date picker sets a start date, and fireAlarm sends the PendingIntent of the next scheduled alarm
 * and returns notification 0. The test checks the replace notification under the month system and
 * that a new alarm follows. It then checks that, after switching to the year system, the alarm
 * raises the order notification, whose tap opens MainActivity with the order flag. The main looper
 * is idled after each step so work queued by clicks and alarms has run before the checks.
 */
package nl.lanritix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDatePickerDialog;

import java.util.Calendar;

import nl.jalsatia.social.R;
import nl.jalsatia.social.main.BasePortraitActivity;

@RunWith(RobolectricTestRunner.class)
public class TimerTest {

    private static void chooseLensSystem(BasePortraitActivity timer, int item) {
        timer.findViewById(R.id.showLensSystemButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the alarm go off as AlarmManager would, and returns the notification it raised. */
    private static Notification fireAlarm(AlarmManager alarms, NotificationManager notifications) throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertNotNull("an alarm is set", alarm);
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Both alarms are read as notification 0, so the app posts both kinds under that id and
        // the second replaces the first.
        return shadowOf(notifications).getNotification(0);
    }

    @Test
    public void startDateAndLensSystemSetTheAlarmWhichNotifiesAndSetsTheNext() throws Exception {
        BasePortraitActivity timer = Robolectric.buildActivity(BasePortraitActivity.class,
                new Intent().putExtra("activity", "timer")).setup().get();
        AlarmManager alarms = (AlarmManager) timer.getSystemService(Context.ALARM_SERVICE);
        NotificationManager notifications = (NotificationManager) timer.getSystemService(Context.NOTIFICATION_SERVICE);

        chooseLensSystem(timer, 0); // "Maand systeem"
        timer.findViewById(R.id.showDatePickerButton).performClick();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDatePickerDialog.getLatestDialog();
        Calendar start = Calendar.getInstance();
        // Calendar.add rolls month and year over: on 10 March of a non-leap year, 40 days back is
        // 29 January. MONTH is zero-based like DatePicker's month, so it is passed on unchanged.
        start.add(Calendar.DAY_OF_MONTH, -40);
        datePicker.updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Notification replace = fireAlarm(alarms, notifications);
        assertEquals("Lenzen vervangen", shadowOf(replace).getContentTitle());
        assertEquals("Het is tijd om uw lenzen te vervangen.", shadowOf(replace).getContentText());
        assertNotNull("the next alarm is set", shadowOf(alarms).getNextScheduledAlarm());

        chooseLensSystem(timer, 1); // "Jaar systeem"
        Notification order = fireAlarm(alarms, notifications);
        assertEquals("Lenzen bestellen", shadowOf(order).getContentTitle());
        assertEquals("Het is tijd om nieuwe lenzen te bestellen.", shadowOf(order).getContentText());
        Intent tap = shadowOf(order.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue("the tap orders lenses", tap.getBooleanExtra("lensTimerNotificationOrder", false));
    }
}
