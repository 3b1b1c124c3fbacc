/*
 * Creates a beacon scanner from BeaconScannerFactory on the first start command and hands every
 * later start intent to that same instance; binding is not offered.
 */
package nl.jalsatia.social.bluetooth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps one beacon scanner alive and hands every start intent (with or without the branch's
 * "beacons") to it.
 */
public class BeaconService extends Service {

	private BeaconScannerInterface scanner;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// When create returns null, this intent is dropped and the next start command asks the
		// factory again.
		if (scanner == null) {
			scanner = BeaconScannerFactory.create();
		}
		if (scanner != null) {
			scanner.start(this, intent);
		}
		// START_STICKY has the system recreate the service after it is killed and call
		// onStartCommand again, possibly with a null intent.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
