/*
 * Base activity that ties the main screen to the branch, radio stream and beacon machinery.
 * onCreate makes sure a persistent device id exists, styles the action bar and registers this
 * activity with the BranchManager and RadioStreamManager singletons, and onDestroy undoes those
 * registrations. Each branch selection restyles the status bar, refreshes push registration, hides
 * the home icon and syncs the play item. If the branch enables beacons, it then goes from a
 * permission request to starting BeaconService. The options menu holds up to two items, branch
 * settings with id 1 and play/pause with id 2. Intents with ShowMessage or ShowInformation actions
 * become a dialog or an information screen.
 */
package nl.jalsatia.social.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import java.util.UUID;

import nl.jalsatia.social.GCMHelper;
import nl.jalsatia.social.R;
import nl.jalsatia.social.bluetooth.BeaconService;
import nl.jalsatia.social.data.Constants;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.loyalty.LoyaltyHandler;
import nl.jalsatia.social.radio.RadioStreamManager;

import org.json.JSONObject;

public class MainActivitySuperBase extends AppCompatActivity implements BranchManager.CompanyListener, BranchManager.BranchListener, RadioStreamManager.RadioStreamStateListener {

	/**
	 * Request code passed to requestPermissions and matched in onRequestPermissionsResult to
	 * recognise the beacon permission answer.
	 */
	private static final int REQUEST_CODE_BLUETOOTH = 1;
	/**
	 * Last branch delivered by onBranchSelected; checkBluetooth and initBluetooth read its
	 * beaconModule flag and beacons array.
	 */
	private JSONObject jsonBranch;
	/**
	 * Menu kept from onCreateOptionsMenu so onCompanySelected can remove the branch item later;
	 * null until the menu is first built.
	 */
	private Menu menu;
	/**
	 * Play/pause item, set only when a radio stream is configured; stream state changes and branch
	 * changes refresh its look through RadioStreamManager.
	 */
	private MenuItem playMenuItem;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// check device id
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// The id is generated only when none is stored, and commit writes it synchronously so
		// later reads in the same run see it.
		String deviceId = settings.getString("deviceId", null);
		if (deviceId == null) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("deviceId", UUID.randomUUID().toString());
			editor.commit();
		}

		// init logger
		L.setContext(this);

		// The action bar can be null for themes without one, so styling is skipped in that case.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ThemeHelper.styleActionBar(this, actionBar);
			actionBar.setLogo(null);
		}

		// company and branch listener
		final BranchManager branchManager = BranchManager.getInstance();
		branchManager.setContext(getApplicationContext());
        branchManager.setActivity(this);
		// Listeners are registered before refresh so the company and branch results it produces
		// reach this activity.
		branchManager.addCompanyListener(this);
		branchManager.addBranchListener(this);
		branchManager.refresh();
		
		// radio stream listener
		// The application context, so the singleton holds no finished activity.
		RadioStreamManager.getInstance().setContext(getApplicationContext());
		RadioStreamManager.getInstance().addStateChangeListener(this);
	}
	
	@Override
	protected void onDestroy() {
		// Listeners are removed before the manager is destroyed and before super.onDestroy, so
		// neither singleton keeps calling back into a finished activity.
		BranchManager.getInstance().removeCompanyListener(this);
		BranchManager.getInstance().removeBranchListener(this);
		BranchManager.getInstance().destroy();
		RadioStreamManager.getInstance().removeStateChangeListener(this);
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		try {
			if (getIntent() != null) {
				// getIntent is handled again on every resume; handleIntent strips the id extra
				// after acting, so a later resume with the same intent does nothing.
				handleIntent(getIntent());
			}

			// Loyalty data is sent only when the loyalty preference is on, which defaults to off;
			// any failure here is caught so resume still completes.
			boolean loyaltyModule = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("loyalty", false);
			
			if (loyaltyModule) {
				LoyaltyHandler.sendLoyaltyToServer(this);
			}
		} catch (Exception e) {
			L.e("MainActivityBase.onResume", e);
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// The new intent is handled directly and not stored with setIntent, so onResume keeps
		// handling the original launch intent.
		handleIntent(intent);
	}
	
	protected void handleIntent(Intent intent) {
		// Intents flagged with lensTimerNotification, or without an action, are ignored; actions
		// match by prefix, so ShowMessage followed by any suffix also qualifies.
		if (intent != null && !intent.getBooleanExtra("lensTimerNotification", false) && intent.getAction() != null) {
			if (intent.getAction().startsWith("ShowMessage")) {
				int objectId = intent.getIntExtra("id", 0);
				// An id of 0, the default for a missing extra, means the intent was already
				// handled or carries no object.
				if (objectId > 0) {
					// Removing the id marks this intent as handled, so the dialog is not shown
					// again on the next resume.
					intent.removeExtra("id");
					AlertDialog.Builder messageDialog = new AlertDialog.Builder(this);
					messageDialog.setTitle(intent.getStringExtra("title"));
					messageDialog.setMessage(intent.getStringExtra("message"));
					messageDialog.setPositiveButton("Sluiten", null);
					// Not cancelable, so the close button is the only way out.
					messageDialog.setCancelable(false);
					messageDialog.create().show();
				}
			}
			else if (intent.getAction().startsWith("ShowInformation")) {
				int objectId = intent.getIntExtra("id", 0);
				if (objectId > 0) {
					intent.removeExtra("id");

					// Opens the information screen for this object id through the generic portrait
					// activity, which is selected by the activity extra.
					Intent informationIntent = new Intent(this, BasePortraitActivity.class);
					informationIntent.putExtra("activity", "information");
					informationIntent.putExtra("id", objectId);
					startActivity(informationIntent);
				}
			}
		}
	}
	
	@Override
	public void onCompanySelected(JSONObject jsonCompany) {
		// With the oneBranchOnly preference on (default true) the branch settings item, id 1, is
		// removed; nothing happens while the menu is unbuilt or empty.
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("oneBranchOnly", true)) {
			if (menu != null && menu.size() > 0) {
				menu.removeItem(1);
			}
		}
	}
	
	@Override
	public void onBranchSelected(JSONObject jsonBranch) {
        this.jsonBranch = jsonBranch;
		ThemeHelper.styleActionBar(this, getSupportActionBar());
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Header colours come from preferences as colour strings; parseColor throws on an
		// unparsable value.
		int color = Color.parseColor(settings.getString("headerColor", "#555555"));
		int textColor = Color.parseColor(settings.getString("headerTextColor", "#000000"));
		// setStatusBarColor exists only from Lollipop on, so older devices keep the default status
		// bar.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
		    Window window = getWindow();
		    float[] hsv = new float[3];
			float[] hsv2 = new float[3];
			Color.colorToHSV(color, hsv);
			Color.colorToHSV(textColor, hsv2);
			// use the darker of header and text color for the status bar
			if (!(hsv[2] > hsv2[2])) {
				hsv2 = hsv;
			}
			// Example: header value 0.8 and text value 0.2 picks the text colour and gives value
			// 0.2 × 0.85 = 0.17; on a tie the header colour is used.
			hsv2[2] *= 0.85;
		    window.setStatusBarColor(Color.HSVToColor(hsv2));
		}

		// Failures are caught so the rest of branch setup still runs.
		try {
			GCMHelper.checkGoogleRegistration(this); // register new branch gcm after the branch is changed
		} catch (Exception e) {
			L.e(e);
		}

		// Where the platform home view exists its parent is hidden too; otherwise the same effect
		// is reached through the action bar's home flags.
		View homeIcon = findViewById(android.R.id.home);
		if (homeIcon != null) {
			((View) homeIcon.getParent()).setVisibility(View.GONE);
			homeIcon.setVisibility(View.GONE);
		}
		else {
			ActionBar actionBar = this.getSupportActionBar();
			if (actionBar != null) {
				actionBar.setHomeButtonEnabled(false);
				actionBar.setDisplayHomeAsUpEnabled(false);
				actionBar.setDisplayShowHomeEnabled(false);
			}
		}
		
		// stream
		if (playMenuItem != null) RadioStreamManager.getInstance().updateMenuItem(playMenuItem);

		// Runs last, after jsonBranch is stored above, so the current branch's beacon settings are
		// the ones checked.
		checkBluetooth();
	}

	@SuppressLint("NewApi")
	private void checkBluetooth() {
		final int currentApiVersion = android.os.Build.VERSION.SDK_INT;
		// Beacon scanning needs the Bluetooth LE APIs from Jelly Bean MR2 on; below that nothing
		// happens.
		if (currentApiVersion >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
		    try {
				if (jsonBranch.has("beaconModule") && jsonBranch.getBoolean("beaconModule")) {
					// Beacon startup is skipped entirely when Constants.isUITestForScreenshots is
					// set.
					if (!Constants.isUITestForScreenshots) {
						// From Marshmallow on, startup waits for the answer in
						// onRequestPermissionsResult; earlier versions grant at install, so the
						// service starts directly.
						if (currentApiVersion >= android.os.Build.VERSION_CODES.M) {
							requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN}, REQUEST_CODE_BLUETOOTH);
						} else {
							initBluetooth();
						}
					}
				}        		
		    } catch (Exception e) {
		    	L.e("checkBluetooth error", e, "Beacon");
		    }
		}
	}

	@SuppressLint("NewApi")
	private void initBluetooth() {
		try {
	    	// The service starts only with Bluetooth LE support, an adapter and Bluetooth switched
	    	// on; otherwise nothing starts and the user is not prompted.
	    	if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
		    	BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
				BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
				if (bluetoothAdapter != null) {
					if (bluetoothAdapter.isEnabled()) {
						Intent serviceIntent = new Intent(this, BeaconService.class);
						// Beacons are passed as their JSON array text; without a beacons key the
						// service gets no such extra.
						if (jsonBranch.has("beacons")) {
							serviceIntent.putExtra("beacons", jsonBranch.getJSONArray("beacons").toString());
						}
						startService(serviceIntent);
					}
				}
	        }
		} catch (Exception e) {
			L.e("checkBluetooth error", e, "Beacon");
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// All three permissions must be granted, checked by position in the same order as the
		// request array; a partial grant starts nothing.
		if (requestCode == REQUEST_CODE_BLUETOOTH)	{
			// results are empty when the request was interrupted
			if (grantResults.length >= 3
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED
					&& grantResults[1] == PackageManager.PERMISSION_GRANTED
					&& grantResults[2] == PackageManager.PERMISSION_GRANTED) {
				initBluetooth();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.menu = menu;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// 0 when no company has been stored.
		int companyId = settings.getInt("companyId", 0);

		// The branch item is left out when publish info hides it, for four specific company ids,
		// and, below, when the app is limited to one branch.
		if (!PublishInfoManager.getInstance(this).getHideBranchButton() && companyId != 3881 && companyId != 6147 && companyId != Constants.COMPANYID_WASHIN7 && companyId != Constants.COMPANYID_DOBEY) {
			if (!settings.getBoolean("oneBranchOnly", true)) {
				// The settings icon is tinted with the header text colour so it matches the styled
				// bar.
				BitmapDrawable editIcon = (BitmapDrawable) getResources().getDrawable(R.drawable.action_settings);
				editIcon.setColorFilter(Color.parseColor(settings.getString("headerTextColor", "#000000")), PorterDuff.Mode.SRC_ATOP);
				MenuItem item = menu.add(0, 1, 1, "Instellingen");
				item.setIcon(editIcon);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
		}

		// radio stream
		String radioStream = PublishInfoManager.getInstance(this).getExtraRadioStream();
		if (radioStream == null) {
			radioStream = settings.getString("RadioStream", null);
		}
		if (radioStream != null) {
			// Item id 2 is what onOptionsItemSelected matches for play/pause.
			playMenuItem = menu.add(0, 2, 1, "Play");
			playMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			RadioStreamManager.getInstance().updateMenuItem(playMenuItem);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		boolean handled = true;
		switch (item.getItemId()) {
			case 1:
				// Id 1 is the branch settings item added in onCreateOptionsMenu.
				BranchManager.getInstance().showBranchSelectDialog();
				break;
			case 2:
				// Same stream lookup as in onCreateOptionsMenu, so the stream played is the one
				// that made the item appear.
				String radioStream = PublishInfoManager.getInstance(this).getExtraRadioStream();
				if (radioStream == null) {
					radioStream = PreferenceManager.getDefaultSharedPreferences(this).getString("RadioStream", null);
				}
				// The stream value is passed for both arguments.
				RadioStreamManager.getInstance().playPause(radioStream, radioStream);
				break;
			default:
				// Unknown ids return false so the framework can pass the item on.
				handled = false;
				break;
		}
		return handled;
	}

	@Override
	public void streamStateChanged() {
		// Called by RadioStreamManager on play state changes; ignored until the play item exists.
		if (playMenuItem != null) {
			RadioStreamManager.getInstance().updateMenuItem(playMenuItem);
		}
	}
}
