/*
 * Stand-in for the GCM client library (com.google.android.gcm), which is not served. Google's push
 * service is not rebuilt: register() makes a registration id on the device itself and hands it to
 * the app the way GCM does, as a REGISTRATION broadcast that GCMBroadcastReceiver passes on to
 * <package>.GCMIntentService.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.UUID;

public final class GCMRegistrar {

	static final String PREFERENCES = "com.google.android.gcm";
	static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/**
	 * Empty in this stub; the GCM library throws UnsupportedOperationException on a device that
	 * cannot use GCM.
	 */
	public static void checkDevice(Context context) {
	}

	/**
	 * Throws IllegalStateException when the C2D_MESSAGE permission of the package is not declared.
	 */
	public static void checkManifest(Context context) {
		String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
		try {
			context.getPackageManager().getPermissionInfo(permission, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Application does not define permission " + permission);
		}
	}

	/**
	 * Returns the stored id as it is; the GCM library also returns an empty string once the app
	 * version has changed.
	 */
	public static String getRegistrationId(Context context) {
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent(GCMConstants.INTENT_FROM_GCM_REGISTRATION_CALLBACK);
		intent.setPackage(context.getPackageName());
		intent.addCategory(context.getPackageName());
		intent.putExtra(GCMConstants.EXTRA_REGISTRATION_ID, "reg-" + UUID.randomUUID());
		context.sendBroadcast(intent);
	}

	static void setRegistrationId(Context context, String regId) {
		getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
