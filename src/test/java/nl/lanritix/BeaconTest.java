/*
 * Robolectric tests of the beacon flow. One prefetches beacon info for a list whose entries may
 * lack information. The other runs a full scan in which a simulated iBeacon advertisement leads to
 * points at BackendStub, a recorded visit, two notifications and the local info list. The scan
 * test grants permissions, enables Bluetooth LE and starts BeaconService by hand from the intent
 * the app sent. It then triggers a scan by broadcast and feeds the advertisement to the registered
 * LE scan callback. The ids and texts it asserts are what the app shows for the backend's beacon
 * data.
 */
package nl.lanritix;

import static nl.lanritix.AppTestSupport.list;
import static nl.lanritix.AppTestSupport.row;
import static nl.lanritix.AppTestSupport.text;
import static nl.lanritix.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.nio.ByteBuffer;
import java.util.UUID;

import nl.jalsatia.social.R;
import nl.jalsatia.social.bluetooth.BeaconManager;
import nl.jalsatia.social.bluetooth.BeaconService;
import nl.jalsatia.social.loyalty.LoyaltyHandler;
import nl.jalsatia.social.main.BasePortraitActivity;

@RunWith(RobolectricTestRunner.class)
public class BeaconTest {

    /** An iBeacon advertisement as BeaconScannerImpl reads it. */
    private static byte[] iBeacon(UUID uuid, int major, int minor) {
        // Thirty bytes are filled exactly: a 9-byte fixed prefix, 16 UUID bytes, two bytes each
        // for major and minor, and one final byte. The values are big-endian, as ByteBuffer writes
        // by default.
        ByteBuffer record = ByteBuffer.allocate(30);
        record.put(new byte[]{0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15});
        record.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
        // The short casts keep the low 16 bits of major and minor, so 100 and 1 are written
        // unchanged.
        record.putShort((short) major).putShort((short) minor).put((byte) -59);
        return record.array();
    }

    @Test
    public void beaconWithoutInformationEndsThePrefetchQuietly() throws Exception {
        AppTestSupport.backend();
        BeaconManager.getInstance().setContext(RuntimeEnvironment.getApplication());
        // One entry has no information array and the other has one with id 203. The test passes if
        // prefetching both throws nothing.
        BeaconManager.getInstance().prefetchBeaconInfo(new JSONArray("[{\"id\": 502, \"lAm\": 5}, {\"id\": 501, \"information\": [{\"id\": 203}]}]"));
    }

    @Test
    public void beaconScanEarnsPointsNotifiesAndListsItsInfo() throws Exception {
        // Clears BeaconManager state from earlier tests before the app starts.
        BeaconManager.getInstance().destroy();
        Application app = RuntimeEnvironment.getApplication();
        AppTestSupport.loginAs("jan", "geheim1");
        // The points are read before the scan so the check below is relative: the scan must add
        // exactly 10.
        long pointsBefore = AppTestSupport.backendUser("jan").getLong("points");
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN};
        shadowOf(app).grantPermissions(permissions);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);

        MainActivity home = AppTestSupport.startWithBranch().get();
        // Reports request code 1 as answered, with 0 (PackageManager.PERMISSION_GRANTED) for all
        // three permissions.
        home.onRequestPermissionsResult(1, permissions, new int[]{0, 0, 0});
        Intent serviceIntent = shadowOf(app).getNextStartedService();
        // the start from the branch's settings carries its beacons
        while (!BeaconService.class.getName().equals(serviceIntent.getComponent().getClassName()) || !serviceIntent.hasExtra("beacons")) {
            serviceIntent = shadowOf(app).getNextStartedService();
        }
        // Robolectric does not run started services itself, so the service is built from the
        // chosen intent and onStartCommand is called with flags 0 and start id 1.
        Robolectric.buildService(BeaconService.class, serviceIntent).create().startCommand(0, 1);
        // The beacon file in the app's files directory must exist before a scan is asked for.
        waitUntil("the beacon file", () -> new java.io.File(app.getFilesDir(), "SocialBeacons.json").exists());
        app.sendBroadcast(new Intent("nl.jalsatia.social.Scan"));
        waitUntil("the scan", () -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());
        // The broadcast has made the service register an LE scan callback. The test calls it with
        // a device address, a signal strength of -60 and the built advertisement.
        shadowOf(adapter).getLeScanCallbacks().iterator().next().onLeScan(
                ShadowBluetoothDevice.newInstance("00:11:22:33:AA:BB"), -60, iBeacon(UUID.fromString("f7826da6-4fa2-4e98-8024-bc5b71e0893e"), 100, 1));

        waitUntil("the points at the backend", () -> AppTestSupport.backendUser("jan").getLong("points") == pointsBefore + 10);
        // The local loyalty total must fall back to 0, so the earned points are not still held
        // locally.
        waitUntil("the local row to go", () -> LoyaltyHandler.getLocalTotal(app) == 0);
        waitUntil("the visit", () -> {
            JSONArray visits = AppTestSupport.backend().recorded("visits");
            // Only the most recently recorded visit is checked.
            return visits.length() > 0 && visits.getJSONObject(visits.length() - 1).getInt("targetId") == 501;
        });
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The info notification is looked up by id 204.
        waitUntil("the info notification", () -> shadowOf(notifications).getNotification(204) != null);
        assertEquals("Koffie staat klaar", shadowOf(shadowOf(notifications).getNotification(204)).getContentTitle());
        Notification loyalty = null;
        // The loyalty notification is found by its text rather than by id, and the last match
        // wins.
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            if ("U heeft 10 punten gespaard".equals(String.valueOf(shadowOf(notification).getContentText()))) {
                loyalty = notification;
            }
        }
        assertEquals("Punten gespaard", shadowOf(loyalty).getContentTitle());
        assertEquals(MainActivity.class.getName(), shadowOf(loyalty.contentIntent).getSavedIntent().getComponent().getClassName());

        // the local info list shows the beacon's info and the catalog items near the GPS fix
        BasePortraitActivity localInfo = Robolectric.buildActivity(BasePortraitActivity.class,
                new Intent().putExtra("activity", "localinfo")).setup().get();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.09);
        fix.setLongitude(5.11);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        ListView list = list(localInfo);
        // Three rows are expected: the beacon's info first, then catalog items. Rows 0 and 1 are
        // checked by name.
        waitUntil("the local info", () -> list.getAdapter().getCount() == 3);
        assertEquals("Welkom in de werkplaats", text(row(list, 0), R.id.TextViewName));
        assertEquals("Wasstraat Utrecht", text(row(list, 1), R.id.TextViewName));
        list.performItemClick(row(list, 0), 0, 0);
        // Clicking the info row starts an activity whose id extra is 203, the information id
        // returned for the beacon.
        Intent article = shadowOf(localInfo).getNextStartedActivity();
        assertEquals(203, article.getIntExtra("id", 0));
    }
}
