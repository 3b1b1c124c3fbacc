/*
 * Posts the lens reminder notification when an alarm broadcast arrives, and schedules or cancels
 * that alarm. onReceive reads the lens system and notification count from TimerManager, picks one
 * of two notification kinds, and stores the new count (and, for the first kind, a new start date).
 * It then re-arms the next alarm through setAlarm and posts the notification. setAlarm and
 * cancelAlarm build the same broadcast PendingIntent (this receiver, request code 0), so
 * cancelAlarm removes exactly the alarm that setAlarm registered.
 */
package nl.jalsatia.social.main;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import java.util.Calendar;

import nl.jalsatia.social.R;
import nl.jalsatia.social.data.Constants;

public class Alarm extends BroadcastReceiver {

	@Override
	public void onReceive(Context ctx, Intent intent) {

		int lensSystem = TimerManager.getLensSystem(ctx.getApplicationContext());
		int numberOfNotifications = TimerManager.getNotificationCount(ctx.getApplicationContext());

		PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);

		// A partial wake lock keeps the CPU running while the receiver updates stored state and
		// posts the notification; it is released as the final step.
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
		wl.acquire();

		NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

		CharSequence tickerText = "Lenzen vervangen";
		// This test is repeated for the branch below, and both copies must change together, or the
		// title will not match the text and the tap intent.
		if (lensSystem == Constants.ONEYEARLENS || (lensSystem == Constants.ONEMONTHLENS && numberOfNotifications >= 5) || (lensSystem == Constants.TWOWEEKLENS && numberOfNotifications >= 11)) {
			tickerText = "Lenzen bestellen";
		}
		CharSequence contentText = "";
		long when = System.currentTimeMillis();

		PendingIntent contentIntent = null;

		// A yearly system always takes this branch. After a reset to 0, a monthly system reaches
		// count 5 after five alarms, so the sixth alarm lands here. A two-week system lands here
		// on the twelfth alarm, at count 11.
		if (lensSystem == Constants.ONEYEARLENS || (lensSystem == Constants.ONEMONTHLENS && numberOfNotifications >= 5) || (lensSystem == Constants.TWOWEEKLENS && numberOfNotifications >= 11)) {

			Class<?> mainActivityClass = null;
			try {
				mainActivityClass = Class.forName(ctx.getPackageName() + ".MainActivity");
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}

			Intent activityIntent = new Intent(ctx.getApplicationContext(), mainActivityClass);
			// The boolean extra tells MainActivity which kind of notification opened it. NEW_TASK
			// is needed because the activity is started from a receiver context rather than an
			// activity.
			activityIntent.putExtra("lensTimerNotificationOrder", true);
			activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			// FLAG_UPDATE_CURRENT: a tap carries this notification's extras, not an earlier one's.
			contentIntent = PendingIntent.getActivity(ctx.getApplicationContext(), 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			contentText = "Het is tijd om nieuwe lenzen te bestellen.";

			// The new start date is today at 12:00:00.000, so the next cycle counts from noon
			// whatever time the alarm fired.
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, 12);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);

			// Resetting the count to 0 starts a new cycle, so the following alarms take the second
			// branch until the threshold is reached again.
			TimerManager.setNotificationCount(ctx.getApplicationContext(), 0);
			TimerManager.setStartDate(ctx.getApplicationContext(), calendar);

		} else if (lensSystem != Constants.NOLENS) {

			Class<?> mainActivityClass = null;
			try {
				mainActivityClass = Class.forName(ctx.getPackageName() + ".MainActivity");
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}

			Intent activityIntent = new Intent(ctx.getApplicationContext(), mainActivityClass);
			activityIntent.putExtra("lensTimerNotification", true);
			activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			contentIntent = PendingIntent.getActivity(ctx, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			contentText = "Het is tijd om uw lenzen te vervangen.";

			// Each alarm in this branch adds one, which moves the count toward the threshold
			// tested above.
			TimerManager.setNotificationCount(ctx.getApplicationContext(), numberOfNotifications + 1);
		}

		// This runs after the count and start date are written, so the next alarm is scheduled
		// from the updated state.
		setAlarm(ctx);

		Notification notification = new NotificationCompat.Builder(ctx).setAutoCancel(true).setContentText(contentText).setWhen(when).setSmallIcon(R.drawable.ic_launcher).setContentTitle(tickerText).setContentIntent(contentIntent).build();
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;

		// The fixed id 0 replaces any earlier reminder still showing instead of stacking another.
		notificationManager.notify(0, notification);

		wl.release();
	}

	/**
	 * Registers a one-shot RTC_WAKEUP alarm at TimerManager.getNotificationDate, which wakes the
	 * device and delivers to this receiver. The PendingIntent equals any earlier one, so set
	 * replaces the pending alarm rather than adding a second.
	 */
	public static void setAlarm(Context context) {
		// Nothing is scheduled for NOLENS or for a start date of 0 or less.
		if (TimerManager.getLensSystem(context.getApplicationContext()) != Constants.NOLENS && TimerManager.getStartDate(context.getApplicationContext()) > 0) {

			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

			Intent i = new Intent(context, Alarm.class);
			PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);

			long notifyTimeMilli = TimerManager.getNotificationDate(context.getApplicationContext());

			am.set(AlarmManager.RTC_WAKEUP, notifyTimeMilli, pi);
		}
	}

	/**
	 * Builds a PendingIntent equal to setAlarm's so AlarmManager can match it and drop the pending
	 * alarm; nothing happens if none is set.
	 */
	public static void cancelAlarm(Context context) {
		Intent intent = new Intent(context, Alarm.class);
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(sender);
	}
}
