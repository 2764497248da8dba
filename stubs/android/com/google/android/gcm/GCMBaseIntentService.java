// Stand-in for the GCM client library (com.google.android.gcm): not the real library; the
// IntentService base that turns registration results and push messages into callbacks.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Dispatches each intent it is started with: a REGISTRATION result to onRegistered,
 * onUnregistered or onError, and a RECEIVE message to onMessage. All callbacks run on the
 * service's worker thread with the application context.
 */
public abstract class GCMBaseIntentService extends IntentService {
	private static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

	protected GCMBaseIntentService() {
		super("GCMIntentService");
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	/**
	 * Called for a registration error the service may recover from; returning true registers
	 * again.
	 */
	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		String action = intent.getAction();
		if (GCMRegistrar.ACTION_REGISTRATION.equals(action)) {
			String regId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
			String unregistered = intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED);
			String error = intent.getStringExtra(GCMRegistrar.EXTRA_ERROR);
			if (regId != null) {
				onRegistered(context, regId);
			} else if (unregistered != null) {
				onUnregistered(context, unregistered);
			} else if (ERROR_SERVICE_NOT_AVAILABLE.equals(error)) {
				// On SERVICE_NOT_AVAILABLE this stub registers again at once, without sender ids,
				// whereas the real library schedules the retry with a backoff alarm.
				if (onRecoverableError(context, error)) {
					GCMRegistrar.register(context);
				}
			} else if (error != null) {
				onError(context, error);
			}
		} else if (GCMRegistrar.ACTION_RECEIVE.equals(action)) {
			onMessage(context, intent);
		}
	}
}
