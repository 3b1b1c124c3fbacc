/*
 * Stand-in for the GCM client library (not served): the IntentService that hands GCM's intents
 * to onRegistered, onUnregistered, onMessage and onError.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	/**
	 * The sender ids are ignored here, while the GCM library keeps them.
	 */
	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	@Override
	protected void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		if (GCMConstants.INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(intent.getAction())) {
			String registrationId = intent.getStringExtra(GCMConstants.EXTRA_REGISTRATION_ID);
			String unregistered = intent.getStringExtra(GCMConstants.EXTRA_UNREGISTERED);
			String error = intent.getStringExtra(GCMConstants.EXTRA_ERROR);
			if (registrationId != null) {
				GCMRegistrar.setRegistrationId(context, registrationId);
				onRegistered(context, registrationId);
			} else if (unregistered != null) {
				GCMRegistrar.setRegistrationId(context, "");
				onUnregistered(context, unregistered);
			} else if (error != null) {
				onError(context, error);
			}
		} else if (GCMConstants.INTENT_FROM_GCM_MESSAGE.equals(intent.getAction())) {
			onMessage(context, intent);
		}
	}
}
