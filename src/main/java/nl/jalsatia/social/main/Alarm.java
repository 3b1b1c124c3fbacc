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

import java.text.SimpleDateFormat;
import java.util.Calendar;

import nl.jalsatia.social.R;

public class Alarm extends BroadcastReceiver {

	@Override
	public void onReceive(Context ctx, Intent intent) {

		int lensSystem = TimerManager.getLensSystem(ctx.getApplicationContext());
		int numberOfNotifications = TimerManager.getNotificationCount(ctx.getApplicationContext());

		PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);

		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
		wl.acquire();

		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(ns);
		int icon = R.drawable.ic_tab_timer;

		CharSequence tickerText = "Lenzen vervangen";
		if (lensSystem == 1 || (lensSystem == 0 && numberOfNotifications >= 5) || (lensSystem == 3 && numberOfNotifications >= 11)) {
			tickerText = "Lenzen bestellen";
		}
		CharSequence contentText = "";
		long when = System.currentTimeMillis();

		PendingIntent contentIntent = null;

		if (lensSystem == 1 || (lensSystem == 0 && numberOfNotifications >= 5) || (lensSystem == 3 && numberOfNotifications >= 11)) {

			Class<?> mainActivityClass = null;
			try {
				mainActivityClass = Class.forName(ctx.getPackageName() + ".MainActivity");
			} catch (ClassNotFoundException e1) {
				e1.printStackTrace();
			}

			Intent mIntent = new Intent(ctx.getApplicationContext(), mainActivityClass);
			mIntent.putExtra("lensTimerNotificationOrder", true);
			mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			// FLAG_UPDATE_CURRENT: a tap carries this notification's extras, not an earlier one's.
			contentIntent = PendingIntent.getActivity(ctx.getApplicationContext(), 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			contentText = "Het is tijd om nieuwe lenzen te bestellen.";

			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, 12);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);

			TimerManager.setNotificationCount(ctx.getApplicationContext(), 0);
			TimerManager.setStartDate(ctx.getApplicationContext(), calendar);

		} else if (lensSystem != 2) {

			Class<?> mainActivityClass = null;
			try {
				mainActivityClass = Class.forName(ctx.getPackageName() + ".MainActivity");
			} catch (ClassNotFoundException e1) {
				e1.printStackTrace();
			}

			Intent mIntent = new Intent(ctx.getApplicationContext(), mainActivityClass);
			mIntent.putExtra("lensTimerNotification", true);
			mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			contentIntent = PendingIntent.getActivity(ctx, 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			contentText = "Het is tijd om uw lenzen te vervangen.";

			TimerManager.setNotificationCount(ctx.getApplicationContext(), numberOfNotifications + 1);
		}

		setAlarm(ctx);

		Notification mBuilder = new NotificationCompat.Builder(ctx).setAutoCancel(true).setContentText(contentText).setWhen(when).setSmallIcon(R.drawable.ic_launcher).setContentTitle(tickerText).setContentIntent(contentIntent).build();
		mBuilder.defaults |= Notification.DEFAULT_SOUND;
		mBuilder.defaults |= Notification.DEFAULT_VIBRATE;

		mNotificationManager.notify(0, mBuilder);

		wl.release();
	}

	public static void setAlarm(Context context) {
		if (TimerManager.getLensSystem(context.getApplicationContext()) != 2 && TimerManager.getStartDate(context.getApplicationContext()) > 0) {
			SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yyyy HH:mm:ss");

			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

			Intent i = new Intent(context, Alarm.class);
			PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);

			Long notifyTimeMilli = TimerManager.getNotificationDate(context.getApplicationContext());

			am.set(AlarmManager.RTC_WAKEUP, notifyTimeMilli, pi);
		}
	}

	public static void cancelAlarm(Context context) {
		Intent intent = new Intent(context, Alarm.class);
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(sender);
	}
}
