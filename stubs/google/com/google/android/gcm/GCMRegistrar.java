/*
 * Stand-in for Google Cloud Messaging's client library (com.google.android.gcm), which no
 * registry serves; Google's push service itself can't be had here. With no push service to ask,
 * register() issues the registration id itself and hands it to the app's GCMIntentService as a
 * started intent, the way the service would; unregister() likewise. State is kept on the device.
 */
package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.UUID;

public final class GCMRegistrar {

	static final String ACTION_REGISTRATION = "com.google.android.gcm.REGISTRATION";
	static final String ACTION_MESSAGE = "com.google.android.gcm.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";
	static final String EXTRA_MESSAGE_TYPE = "message_type";
	static final String EXTRA_TOTAL_DELETED = "total_deleted";
	static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

	private GCMRegistrar() {
	}

	/**
	 * Nothing to check: the stand-in needs no push service on the device.
	 */
	public static void checkDevice(Context context) {
	}

	/**
	 * Throws when the manifest does not declare the app's GCMIntentService.
	 */
	public static void checkManifest(Context context) {
		try {
			context.getPackageManager().getServiceInfo(intentServiceName(context), 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("No " + intentServiceName(context).getClassName() + " in the manifest");
		}
	}

	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent(ACTION_REGISTRATION).setComponent(intentServiceName(context));
		intent.putExtra(EXTRA_REGISTRATION_ID, "stub-" + UUID.randomUUID());
		context.startService(intent);
	}

	public static void unregister(Context context) {
		Intent intent = new Intent(ACTION_REGISTRATION).setComponent(intentServiceName(context));
		intent.putExtra(EXTRA_UNREGISTERED, getRegistrationId(context));
		context.startService(intent);
	}

	/**
	 * Empty until registered.
	 */
	public static String getRegistrationId(Context context) {
		return preferences(context).getString("regId", "");
	}

	static void setRegistrationId(Context context, String regId) {
		preferences(context).edit().putString("regId", regId).putBoolean("onServer", false).commit();
	}

	public static boolean isRegisteredOnServer(Context context) {
		return preferences(context).getBoolean("onServer", false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		preferences(context).edit().putBoolean("onServer", flag).commit();
	}

	private static ComponentName intentServiceName(Context context) {
		return new ComponentName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
	}
}
