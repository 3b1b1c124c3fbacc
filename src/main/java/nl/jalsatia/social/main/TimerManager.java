/*
 * Derives reminder schedules from three values kept in the default shared preferences: a
 * lens-system code, a start date in epoch milliseconds and a stored notification count.
 * getNotificationCount works out how many reminder periods have begun between the start date and
 * the current clock. getNotificationDate adds that many periods to the start date to give the next
 * reminder time. Setters write through their own editors and commit synchronously, and choosing
 * the no-lens code also clears the start date and resets the count. All methods are static and the
 * constructor is private, so the class is never instantiated.
 */
package nl.jalsatia.social.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Calendar;

import nl.jalsatia.social.data.Constants;

public class TimerManager {

	/**
	 * Preference keys; getLensSystem and the inline reads below use the same LENSSYSTEM key, so
	 * the stored code must match the Constants values the branches compare against.
	 */
	private static String NOTIFICATIONCOUNT = "numberOfNotifications";
	private static String LENSSYSTEM = "lenssystem";
	private static String STARTDATE = "startdate";
	
	private TimerManager() {
		super();
	}

	/**
	 * Whole days between two instants, truncated toward zero: 13 days 23 hours gives 13, and an
	 * end before the start gives zero or a negative count.
	 */
	private static long getDaysBetween(Calendar startDate, Calendar endDate) {
		long millisBetween = endDate.getTimeInMillis() - startDate.getTimeInMillis();
		return millisBetween / (1000 * 60 * 60 * 24);
	}

	public static int getNotificationCount(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		int numberOfNotifications = 0;
		if (numberOfNotifications == 0) {
			// A missing start date reads as 0, which skips every branch and yields 0.
			long startDateLong = getStartDate(context);
			if (startDateLong > 0) {
				Calendar startDate = Calendar.getInstance();
				startDate.setTimeInMillis(startDateLong);
				Calendar currentDate = Calendar.getInstance();
				if (startDate.before(currentDate)) {
					// A one-year lens has a single period, so any start in the past counts as
					// exactly one reminder.
					if (getLensSystem(context) == Constants.ONEYEARLENS) {
						numberOfNotifications = 1;
					} else if (settings.getInt(LENSSYSTEM, Constants.NOLENS) == Constants.ONEMONTHLENS) {
						// add numberOfNotifications for yearDiff
						int diffYear = currentDate.get(Calendar.YEAR) - startDate.get(Calendar.YEAR);
						// Whole calendar months between the two dates, ignoring the day: starting
						// on the 15th of month 3 and checking on the 10th of month 5 of the same
						// year gives 2.
						numberOfNotifications = diffYear * 12 + currentDate.get(Calendar.MONTH) - startDate.get(Calendar.MONTH);
						
						// increase one more if the notification day in the current month has already passed
						Calendar notDate = (Calendar) startDate.clone();
						notDate.add(Calendar.MONTH, numberOfNotifications);
						// In that example the 15th of month 5 lies after the 10th, so the count
						// stays 2, while checking on the 20th would make it 3; time of day also
						// counts, since before compares full instants.
						if (notDate.before(currentDate))
							numberOfNotifications++;
					} else if (settings.getInt(LENSSYSTEM, Constants.NOLENS) == Constants.TWOWEEKLENS) {
						// Every started 14-day block counts, the first one included: 0 to 13 days
						// elapsed give 1, 20 days give 2, 28 days give 3.
						numberOfNotifications =  (int) (getDaysBetween(startDate, currentDate) / 14) + 1;
					}
				} else {
					// Reached only when the start is not before now; an exact millisecond match
					// counts as the first reminder and a future start stays 0.
					if (startDate.getTimeInMillis() == currentDate.getTimeInMillis())
						numberOfNotifications = 1;
				}
			}
		}
		// Any other lens code, including the no-lens default, leaves 0.
		return numberOfNotifications;
	}
	
	

	/**
	 * Stores the count under its own key; getNotificationCount derives its value from the dates
	 * and does not read this key.
	 */
	public static void setNotificationCount(Context context, int notificationCount) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(NOTIFICATIONCOUNT, notificationCount);
		editor.commit();
	}

	public static int getLensSystem(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getInt(LENSSYSTEM, Constants.NOLENS); // default is day
	}

	public static void setLensSystem(Context context, int lensSystem) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(LENSSYSTEM, lensSystem);
		// Switching to no lens drops the start date and resets the stored count;
		// setNotificationCount commits its own editor before this one commits, so the count change
		// is written first.
		if (lensSystem == Constants.NOLENS) { // day (every day)
			editor.remove(STARTDATE);
			setNotificationCount(context, 0);
		}
		editor.commit();
	}
		
	public static long getStartDate(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getLong(STARTDATE, 0L);
	}

	/**
	 * A null start date removes the key, after which getStartDate returns 0 and both calculations
	 * treat the schedule as unset.
	 */
	public static void setStartDate(Context context, Calendar startDate) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		if (startDate != null)
			editor.putLong(STARTDATE, startDate.getTimeInMillis());
		else
			editor.remove(STARTDATE);
		editor.commit();
	}
	
	/**
	 * Without a start date the current time is returned. One-year lens: start plus one year,
	 * whatever the count. One-month lens: start plus count months, so the example above with count
	 * 3 gives the 15th of month 6, the first reminder not yet passed. Two-week lens: start plus
	 * count times 14 days, so count 2 gives start plus 28 days. Other codes return the start date
	 * unchanged.
	 */
	public static long getNotificationDate(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		Calendar calendar = Calendar.getInstance();
		long startDate = getStartDate(context);
		if (startDate > 0) {
			calendar.setTimeInMillis(startDate);
			if (getLensSystem(context) == Constants.ONEYEARLENS) {
				calendar.add(Calendar.YEAR, 1);
			} else if (settings.getInt(LENSSYSTEM, Constants.NOLENS) == Constants.ONEMONTHLENS) {
				calendar.add(Calendar.MONTH, getNotificationCount(context));
			} else if (settings.getInt(LENSSYSTEM, Constants.NOLENS) == Constants.TWOWEEKLENS) {
				calendar.add(Calendar.DAY_OF_YEAR, getNotificationCount(context) * 14);
			}
		}
		
    	return calendar.getTimeInMillis();
	}
}
