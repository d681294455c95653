/*
 * Stand-in for the IntentService of Google Cloud Messaging's client library, which no registry
 * serves. It hands the intents that GCMRegistrar (or a push message) sends it to the app's
 * callbacks.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;

public abstract class GCMBaseIntentService extends IntentService {

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService" + Arrays.toString(senderIds));
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		if (GCMRegistrar.ACTION_REGISTRATION.equals(intent.getAction())) {
			String regId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
			String unregistered = intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED);
			String error = intent.getStringExtra(GCMRegistrar.EXTRA_ERROR);
			if (regId != null) {
				GCMRegistrar.setRegistrationId(context, regId);
				onRegistered(context, regId);
			} else if (unregistered != null) {
				onUnregistered(context, unregistered);
				GCMRegistrar.setRegistrationId(context, "");
			} else if (GCMRegistrar.ERROR_SERVICE_NOT_AVAILABLE.equals(error)) {
				// The returned value is ignored, so nothing is retried; the real library schedules
				// a registration retry with backoff when this returns true.
				onRecoverableError(context, error);
			} else if (error != null) {
				onError(context, error);
			}
		} else if (GCMRegistrar.ACTION_MESSAGE.equals(intent.getAction())) {
			if (GCMRegistrar.MESSAGE_TYPE_DELETED.equals(intent.getStringExtra(GCMRegistrar.EXTRA_MESSAGE_TYPE))) {
				onDeletedMessages(context, intent.getIntExtra(GCMRegistrar.EXTRA_TOTAL_DELETED, 0));
			} else {
				onMessage(context, intent);
			}
		}
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected void onDeletedMessages(Context context, int total) {
	}

	/**
	 * True asks for the registration to be tried again later.
	 */
	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}
}
