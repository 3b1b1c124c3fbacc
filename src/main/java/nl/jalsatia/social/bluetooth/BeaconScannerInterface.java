package nl.jalsatia.social.bluetooth;

import android.content.Context;
import android.content.Intent;

/**
 * The Bluetooth beacon scanner needs to implement this.
 * 
 */
public interface BeaconScannerInterface {

	/**
	 * Starts or restarts scanning. The intent may be null or carry "beacons".
	 */
	void start(Context context, Intent intent);

}
