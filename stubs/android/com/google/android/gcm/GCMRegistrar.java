// Stand-in for the GCM client library (com.google.android.gcm): not the real library; registers
// this device locally (no network): it makes and keeps a registration id and delivers the
// registration results to the app's GCMIntentService as the real push service would.
package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.UUID;

/**
 * Static registration helpers. The id is kept in the shared preferences file "gcm_standin".
 */
public final class GCMRegistrar {
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";
	private static final String PREFS = "gcm_standin";
	private static final String KEY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/** Throws UnsupportedOperationException on a platform older than GCM supports (API 8). */
	public static void checkDevice(Context context) {
		// Checks only the API level; the real checkDevice also throws when the Google services
		// framework package is missing.
		if (android.os.Build.VERSION.SDK_INT < 8) {
			throw new UnsupportedOperationException("Device must be at least API Level 8");
		}
	}

	/** Throws IllegalStateException unless the manifest declares the app's GCMIntentService. */
	public static void checkManifest(Context context) {
		try {
			context.getPackageManager().getServiceInfo(serviceComponent(context), 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("No service " + serviceComponent(context).getClassName()
					+ " in the manifest");
		}
	}

	/** The stored registration id, or "" when not registered. */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString(KEY_REG_ID, "");
	}

	/** Makes and stores a new registration id and hands it to the app's GCMIntentService. */
	public static void register(Context context, String... senderIds) {
		// The sender ids are ignored here; the real library sends them to the push service with
		// its registration request.
		String regId = "standin-" + UUID.randomUUID();
		prefs(context).edit().putString(KEY_REG_ID, regId).commit();
		deliver(context, EXTRA_REGISTRATION_ID, regId);
	}

	/** Clears the registration id and tells the app's GCMIntentService which id was dropped. */
	public static void unregister(Context context) {
		String oldId = getRegistrationId(context);
		prefs(context).edit().remove(KEY_REG_ID).commit();
		deliver(context, EXTRA_UNREGISTERED, oldId);
	}

	private static void deliver(Context context, String extra, String value) {
		Intent intent = new Intent(ACTION_REGISTRATION);
		intent.setComponent(serviceComponent(context));
		intent.putExtra(extra, value);
		context.startService(intent);
	}

	private static ComponentName serviceComponent(Context context) {
		return new ComponentName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
