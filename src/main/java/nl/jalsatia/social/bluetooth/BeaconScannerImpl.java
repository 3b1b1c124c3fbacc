/*
 * Runs a repeating Bluetooth LE scan driven by an alarm, matches each advertised UUID, major and
 * minor against a JSON beacon list, and reports matches to BeaconManager. start loads the loyalty
 * and notification histories from the database and registers the scan and daily receivers once. It
 * then, on the main thread, schedules the alarms and loads the beacon list from the intent or a
 * saved file. Each scan alarm calls scanLeDevice, which expires old visible info, reports the rest
 * and scans for scanDuration. Matches in the scan callback update cooldown histories that start
 * loaded.
 */
package nl.jalsatia.social.bluetooth;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.UUID;

import nl.jalsatia.social.data.base.DatabaseManager;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.loyalty.LoyaltyHandler;
import nl.jalsatia.social.main.BranchManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BeaconScannerImpl implements BeaconScannerInterface {

	private BluetoothAdapter bluetoothAdapter;
	private AlarmManager alarmManager;
	private PowerManager powerManager;
	private Context context;
	private BroadcastReceiver scanBroadcastReceiver;
	private BroadcastReceiver dailyBroadcastReceiver;
	private PendingIntent pendingScanIntent;
	private PendingIntent pendingDailyIntent;
	private WakeLock wakeLock;
	/**
	 * Beacon list parsed in start. While it is null, because no list was loaded or the last load
	 * failed, handleBeacon ignores every advertisement.
	 */
	private JSONArray jsonBeaconArray;
	private Handler onStartCommandHandler = new Handler(Looper.getMainLooper());
	private Handler scanningHandler = new Handler(Looper.getMainLooper());
	/**
	 * Info objects whose action is show, each stamped with millisAdded. scanLeDevice drops entries
	 * older than VISIBLE_DURATION, and the list is always reported sorted by id.
	 */
	private ArrayList<JSONObject> visibleInfoList = new ArrayList<JSONObject>();

	private static final long INTERVAL_SCREEN_ON = 3500; // Every 3.5 seconds
	private static final long INTERVAL_SCREEN_OFF = 60000; // Every  60.0 seconds
	private static final long VISIBLE_DURATION = 6000; // 6.0 seconds

	/**
	 * The scan receiver changes this when screen state changes; with the screen off, the next
	 * alarm re-arms at 60000 ms.
	 */
	private long scanInterval = INTERVAL_SCREEN_ON;
	/**
	 * Time between startLeScan and the delayed stopLeScan in scanLeDevice. At 1500 ms the radio
	 * scans for under half of each 3500 ms screen-on interval.
	 */
	private long scanDuration = 1500; // 1.5 seconds

	private boolean hasLoyalty;
	/**
	 * Last loyalty award per lowercase beacon address, mirrored in the lhi table; null until start
	 * loads it.
	 */
	private Hashtable<String, Calendar> loyaltyHistory;
	/**
	 * Kept only in memory, so the five-minute proximity cooldown starts fresh whenever this object
	 * is created.
	 */
	private Hashtable<String, Calendar> proximityHistory = new Hashtable<String, Calendar>();
	/**
	 * Last notification per info id, mirrored in the nhi table; null until start loads it.
	 */
	private Hashtable<Integer, Calendar> notificationHistory;

	private final String INTENT_ACTION_SCAN = "nl.jalsatia.social.Scan";
	private final String INTENT_ACTION_DAILY = "nl.jalsatia.social.Daily";

	BeaconScannerImpl() {
	}

	@SuppressLint("NewApi")
	@Override
	public void start(Context startContext, Intent intent) {
		// The application context is used for the receivers, alarms and database, so nothing holds
		// on to the caller's context.
		this.context = startContext.getApplicationContext();
		L.setContext(context);
		L.d("Starting BeaconScannerImpl service");
		int permissionCheck = ContextCompat.checkSelfPermission(startContext, Manifest.permission.ACCESS_FINE_LOCATION);
		// Without fine location permission nothing is set up, and start returns without scanning.
		if (permissionCheck == PackageManager.PERMISSION_GRANTED) {

			// Loaded only once per instance. Later starts reuse the in-memory map, which
			// handleBeacon keeps in step with the database.
			if (loyaltyHistory == null) {
				loyaltyHistory = new Hashtable<String, Calendar>();

				DatabaseManager db = DatabaseManager.getInstanceAndOpen(context);
				Cursor cursor = null;
				try {
					cursor = db.getLoyaltyHistory().all();
					int targetIdIndex = cursor.getColumnIndex("lhi_targetId");
					int dateTimeIndex = cursor.getColumnIndex("lhi_datetime");

					while (cursor.moveToNext()) {
						String beaconAddress = cursor.getString(targetIdIndex);
						long datetimeMillis = cursor.getLong(dateTimeIndex);
						Calendar datetime = Calendar.getInstance();
						datetime.setTimeInMillis(datetimeMillis);
						// If a target id appears in more than one row, the last row read wins.
						loyaltyHistory.put(beaconAddress, datetime);
					}

				} finally {
					if (cursor != null)
						cursor.close();
					db.close();
				}

			}

			if (notificationHistory == null) {
				notificationHistory = new Hashtable<Integer, Calendar>();

				DatabaseManager db = DatabaseManager.getInstanceAndOpen(context);
				Cursor cursor = null;
				try {
					cursor = db.getNotificationHistory().all();
					int infoIdIndex = cursor.getColumnIndex("nhi_infoId");
					int dateTimeIndex = cursor.getColumnIndex("nhi_datetime");

					while (cursor.moveToNext()) {
						int infoId = cursor.getInt(infoIdIndex);
						long datetimeMillis = cursor.getLong(dateTimeIndex);
						Calendar datetime = Calendar.getInstance();
						datetime.setTimeInMillis(datetimeMillis);
						notificationHistory.put(infoId, datetime);
					}

				} finally {
					if (cursor != null)
						cursor.close();
					db.close();
				}

			}

			// wakeLock doubles as the flag for one-time setup, so the receivers are registered
			// only once even if start runs again.
			if (wakeLock == null) {
				powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Beacon");
				// Reference counting lets setup and scans each acquire and release without ending
				// each other's hold.
				wakeLock.setReferenceCounted(true);

				Intent scanIntent = new Intent(INTENT_ACTION_SCAN);
				pendingScanIntent = PendingIntent.getBroadcast(context, 0, scanIntent, 0);

				scanBroadcastReceiver = new BroadcastReceiver() {
					public void onReceive(final Context context, final Intent intent) {
						try {
							L.d("scanBroadcastReceiver.onReceive");
							scanLeDevice();
						} catch (Exception e) {
							L.e("scanBroadcastReceiver.onReceive Scan", e, "Beacon");
						}

						// Picks the interval from the current screen state. Only when it differs
						// is the alarm cancelled and re-armed, with its first firing one interval
						// from now.
						final long interval = powerManager.isScreenOn() ? INTERVAL_SCREEN_ON : INTERVAL_SCREEN_OFF;
						if (scanInterval != interval) {
							scanInterval = interval;
							alarmManager.cancel(pendingScanIntent);
							alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + scanInterval, scanInterval, pendingScanIntent);
						}
					}
				};

				context.registerReceiver(scanBroadcastReceiver, new IntentFilter(INTENT_ACTION_SCAN));

				dailyBroadcastReceiver = new BroadcastReceiver() {
					public void onReceive(final Context context, final Intent intent) {
						try {
							BranchManager.getInstance().setContext(context.getApplicationContext());
							BranchManager.getInstance().refresh();

							LoyaltyHandler.sendLoyaltyToServer(context.getApplicationContext());

						} catch (Exception e) {
							L.e("BroadcastReceiver.onReceive Daily", e, "Beacon");
						}
					}
				};
				context.registerReceiver(dailyBroadcastReceiver, new IntentFilter(INTENT_ACTION_DAILY));

			}

			// Posted to the main looper, so this setup runs after start returns, on the same
			// thread as the scan stop runnable.
			onStartCommandHandler.post(new Runnable() {

				@Override
				public void run() {
					try {
						L.ds("onStartCommand", "Beacon");

						// Held for the whole setup and released in finally, even when setup fails.
						wakeLock.acquire();

						BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
						bluetoothAdapter = bluetoothManager.getAdapter();
						// Without an adapter no scan alarm is set, so scanLeDevice never runs.
						if (bluetoothAdapter != null) {
							alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
							alarmManager.cancel(pendingScanIntent);

							scanInterval = powerManager.isScreenOn() ? INTERVAL_SCREEN_ON : INTERVAL_SCREEN_OFF;
							// A trigger time of 0 is already in the past, so the first scan
							// broadcast fires right away.
							alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 0, scanInterval, pendingScanIntent);

							// Every day, refresh branches information and send
							// loyalty to server.
							if (pendingDailyIntent == null) {
								// pendingDailyIntent stays set after the first run, so a restart
								// does not push the daily alarm back another day. It shares
								// request code 0 with the scan intent, but the two differ by
								// action and so stay distinct.
								Intent dailyIntent = new Intent(INTENT_ACTION_DAILY);
								pendingDailyIntent = PendingIntent.getBroadcast(context, 0, dailyIntent, 0);
								alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_DAY,
										AlarmManager.INTERVAL_DAY, pendingDailyIntent);
							}
						}

						File filesDir = context.getFilesDir();
						File beaconsFile = new File(filesDir, "SocialBeacons.json");

						SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
						hasLoyalty = settings.getBoolean("loyalty", false);
						// Beacons passed in the intent replace the saved file. Otherwise the last
						// saved list is used, and with neither the previous jsonBeaconArray is
						// kept.
						if (intent != null && intent.hasExtra("beacons")) {
							String jsonBeaconsString = intent.getStringExtra("beacons");
							if (jsonBeaconsString != null) {
								FileOutputStream os = new FileOutputStream(beaconsFile, false);
								os.write(jsonBeaconsString.getBytes());
								os.close();

								jsonBeaconArray = new JSONArray(jsonBeaconsString);
							}
						} else if (beaconsFile.exists()) {
							byte[] byteData = new byte[(int) beaconsFile.length()];
							FileInputStream inputStream = new FileInputStream(beaconsFile);
							inputStream.read(byteData, 0, byteData.length);
							inputStream.close();

							jsonBeaconArray = new JSONArray(new String(byteData));
						}

						if (jsonBeaconArray != null) {
							BeaconManager.getInstance().setContext(context);
							BeaconManager.getInstance().prefetchBeaconInfo(jsonBeaconArray);
						}

					} catch (Exception e) {
						// Any failure, including bad JSON, clears the list, so no beacon matches
						// until a later start succeeds.
						jsonBeaconArray = null;
						L.e("BeaconService onStartCommand error", e, "Beacon");
					} finally {
						wakeLock.release();

					}
				}
			});

		}

	}

	/**
	 * Holds the wake lock for one scan window: the stop runnable, posted first, releases it after
	 * scanDuration. Expired visible info is pruned and reported before the scan starts, so every
	 * alarm tick reports the current list even when nothing new was seen.
	 */
	@SuppressLint("NewApi")
	private void scanLeDevice() {
		L.d("scanLeDevice");

		wakeLock.acquire();

		scanningHandler.postDelayed(new Runnable() {
			@SuppressLint("NewApi")
			@Override
			public void run() {
				try {
					bluetoothAdapter.stopLeScan(leScanCallback);
				} catch (Exception e) {
					L.e("Exception while stopping LeScan", e, "Beacon");
				} finally {
					// The release is in finally, so a failing stop does not leave the lock held.
					wakeLock.release();
				}
			}
		}, scanDuration);

		long millisNow = Calendar.getInstance().getTimeInMillis();
		// Iterates over a clone, because removing from visibleInfoList while iterating it would
		// throw.
		for (JSONObject visibleInfo : (ArrayList<JSONObject>) visibleInfoList.clone()) {

			// An entry without millisAdded counts as added at 0, so it is removed on this pass.
			long millisAdded = 0;
			try {
				millisAdded = visibleInfo.getLong("millisAdded");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// For example, an entry added at 10000 ms is kept at 16000 and removed at 16001.
			if (millisAdded + VISIBLE_DURATION < millisNow) {
				visibleInfoList.remove(visibleInfo);
			}
		}

		reportVisibleInfo();

		// Do the actual scan
		try {
			bluetoothAdapter.startLeScan(leScanCallback);
		} catch (Exception e) {
			L.e("Exception while starting LeScan", e, "Beacon");
		}

	}

	@SuppressLint("NewApi")
	private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			try {
				// Shorter records are ignored; the fields below use bytes 9 through 28.
				if (scanRecord.length >= 30) {
					ByteBuffer buffer = ByteBuffer.wrap(scanRecord);
					// Major and minor are two bytes each, high byte first; bytes 0x01 0x02 give
					// 258.
					int major = (scanRecord[25] & 0xff) << 8 | (scanRecord[26] & 0xff);
					int minor = (scanRecord[27] & 0xff) << 8 | (scanRecord[28] & 0xff);
					// The UUID's high and low halves are the longs read at offsets 9 and 17.
					UUID uuid = new UUID(buffer.getLong(1 + 8), buffer.getLong(1 + 16));

					handleBeacon(uuid, major, minor);
				}

			} catch (Exception e) {
				L.e("Exception in LeScanCallback", e, "Beacon");
			}

		}

		// Builds uuid:major:minor and compares it, ignoring case, with each entry's address. A
		// matching entry can trigger loyalty, show or notify info, and proximity, each under its
		// own cooldown. A failure on one entry is logged, and the loop goes on to the next.
		private void handleBeacon(UUID uuid, int major, int minor) {
			if (jsonBeaconArray != null) {
				String compareAddress = uuid + ":" + major + ":" + minor;

				for (int i = 0; i < jsonBeaconArray.length(); i++) {
					try {
						JSONObject jsonBeacon = jsonBeaconArray.getJSONObject(i);

						String beaconAddress;
						// A null address never equals the compare string, so such an entry never
						// matches.
						if (jsonBeacon.isNull("address")) {
							beaconAddress = null;
						} else {
							beaconAddress = jsonBeacon.getString("address").toLowerCase();
						}

						if (compareAddress.toLowerCase().equals(beaconAddress)) {

							// Loyalty needs the user setting read in start and an lAm value. An
							// amount of 0 skips it, and lCo is the cooldown in minutes.
							if (hasLoyalty && jsonBeacon.has("lAm")) {
								int loyaltyAmount = jsonBeacon.getInt("lAm");
								int loyaltyCooldown = jsonBeacon.getInt("lCo");
								if (loyaltyAmount != 0) {
									Calendar last = loyaltyHistory.get(beaconAddress);
									Calendar cooldownMoment = Calendar.getInstance();
									cooldownMoment.add(Calendar.MINUTE, -loyaltyCooldown);

									// For example, with lCo 60 and the last award 90 minutes ago,
									// last is before now minus 60 minutes, so a new award is made.
									if (last == null || last.before(cooldownMoment)) {

										Calendar loyaltyCal = Calendar.getInstance();
										// The map is updated first, so the cooldown holds in
										// memory even if the database write below throws.
										loyaltyHistory.put(beaconAddress, loyaltyCal);

										DatabaseManager db = DatabaseManager.getInstanceAndOpen(context);
										try {
											ContentValues cv = new ContentValues();
											cv.put("lhi_targetId", beaconAddress);
											cv.put("lhi_datetime", loyaltyCal.getTimeInMillis());

											// Inserts only when update reports false.
											if (!db.getLoyaltyHistory().update(cv)) {
												db.getLoyaltyHistory().insert(cv);
											}
										} finally {
											db.close();
										}

										BeaconManager.getInstance().setContext(context);
										BeaconManager.getInstance().onLoyaltyAvailable(jsonBeacon);

									}
								}

							}

							JSONArray jsonInfoArray = jsonBeacon.getJSONArray("information");
							for (int j = 0; j < jsonInfoArray.length(); j++) {
								JSONObject jsonInfo = jsonInfoArray.getJSONObject(j);
								int infoId = jsonInfo.getInt("id");
								String action = jsonInfo.getString("action");

								if ("show".equals(action)) {
									boolean found = false;
									for (JSONObject visibleInfoJson : visibleInfoList) {
										if (visibleInfoJson.getInt("id") == infoId) {
											found = true;
											break;
										}
									}
									// Stamped whether or not the id is already listed. When the
									// listed entry is this same object, this renews its expiry.
									jsonInfo.put("millisAdded", Calendar.getInstance().getTimeInMillis());

									// A new id is reported at once instead of waiting for the next
									// scan tick.
									if (!found) {
										visibleInfoList.add(jsonInfo);
										reportVisibleInfo();
									}
								} else if ("notify".equals(action)) {
									// nCo is read from the beacon, not the info item. The default
									// of 24*60*31 minutes is 44640 minutes, or 31 days.
									int notifyCooldown = jsonBeacon.optInt("nCo", 24 * 60 * 31);
									Calendar last = notificationHistory.get(infoId);
									Calendar cooldownMoment = Calendar.getInstance();
									cooldownMoment.add(Calendar.MINUTE, -notifyCooldown);
									// The cooldown is kept per info id, so the same info reached
									// through two beacons notifies only once per cooldown.
									if (last == null || last.before(cooldownMoment)) {
										BeaconManager.getInstance().onInfoNotify(infoId);

										Calendar notificationCal = Calendar.getInstance();
										notificationHistory.put(infoId, notificationCal);

										DatabaseManager db = DatabaseManager.getInstanceAndOpen(context);
										try {
											ContentValues cv = new ContentValues();
											cv.put("nhi_infoId", infoId);
											cv.put("nhi_datetime", notificationCal.getTimeInMillis());

											if (!db.getNotificationHistory().update(cv)) {
												db.getNotificationHistory().insert(cv);
											}
										} finally {
											db.close();
										}

									}
								}
							}

							// Proximity is reported at most once every five minutes per address.
							// Seen at 12:00 and 12:03, it reports once; seen again at 12:05:01, it
							// reports again.
							Calendar lastProximity = proximityHistory.get(beaconAddress);
							Calendar proximityCooldownMoment = Calendar.getInstance();
							proximityCooldownMoment.add(Calendar.MINUTE, -5);
							if (lastProximity == null || lastProximity.before(proximityCooldownMoment)) {
								Calendar proximityCal = Calendar.getInstance();
								proximityHistory.put(beaconAddress, proximityCal);

								BeaconManager.getInstance().setContext(context);
								BeaconManager.getInstance().onProximityAvailable(jsonBeacon);

							}

						}
					} catch (Exception e) {
						L.e("BeaconService onLeScan error", e, "Beacon");
					}

				}
			}
		}
	};

	/**
	 * Sorts in place and passes the live list object rather than a copy.
	 */
	protected void reportVisibleInfo() {
		Collections.sort(visibleInfoList, new JsonIdComparator());
		BeaconManager.getInstance().onInfoAvailable(visibleInfoList);
	}

	/**
	 * Orders info objects by ascending id. If either lacks an int id, the error is logged and the
	 * two compare as equal.
	 */
	public class JsonIdComparator implements Comparator<JSONObject> {

		@Override
		public int compare(JSONObject o1, JSONObject o2) {
			int result = 0;
			try {
				result = Integer.compare(o1.getInt("id"), o2.getInt("id"));
			} catch (JSONException e) {
				L.e("JsonIdComparator", e, "Beacon");
			}

			return result;
		}

	}
}
