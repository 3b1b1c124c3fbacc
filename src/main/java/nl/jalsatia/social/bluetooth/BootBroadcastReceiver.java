/*
 * Starts BeaconService on every broadcast it receives, using an explicit intent that carries no
 * action or extras.
 */
package nl.jalsatia.social.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootBroadcastReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent serviceIntent = new Intent(context, BeaconService.class);
		context.startService(serviceIntent);
	}

}
