/*
 * Entry activity that commits a fixed company id to default shared preferences under "companyId"
 * before the base activity's onCreate runs, so the value is already stored when that method
 * executes.
 */
package nl.lanritix;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import nl.jalsatia.social.data.Constants;
import nl.jalsatia.social.main.MainActivityButtonBase;

public class MainActivity extends MainActivityButtonBase {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("companyId", Constants.COMPANYID_ASK_VAKGARAGE);
		editor.commit();
		
		super.onCreate(savedInstanceState);
	}
}
