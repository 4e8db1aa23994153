/*
 * Fetches this device's push token on the IntentService worker thread, once per start intent,
 * using the sender id from the gcm_defaultSenderId resource and the GCM scope. Every intent ends
 * in exactly one local broadcast, either success with the token or error, so a listener always
 * hears back.
 */
package com.zaltetra.support;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.zaltetra.R;

/**
 * Asks the instance-ID service for this device's push token and hands it to the screen as a
 * local broadcast: "RegistrationSuccess" with the "token" extra, or "RegistrationError".
 */
public class GCMRegistrationIntentService extends IntentService {

	private static final String TAG = "GCMRegistration";
	private static final String REGISTRATION_SUCCESS = "RegistrationSuccess";
	private static final String REGISTRATION_ERROR = "RegistrationError";

	public GCMRegistrationIntentService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Intent registrationComplete;
		try {
			InstanceID instanceID = InstanceID.getInstance(getApplicationContext());
			// getToken blocks while it talks to the service, which is why this runs in
			// onHandleIntent and not on the main thread.
			String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
					GoogleCloudMessaging.INSTANCE_ID_SCOPE);
			Log.d(TAG, "Registration token received");

			registrationComplete = new Intent(REGISTRATION_SUCCESS);
			registrationComplete.putExtra("token", token);
		} catch (Exception e) {
			Log.e(TAG, "Registration error", e);
			registrationComplete = new Intent(REGISTRATION_ERROR);
		}

		// A local broadcast reaches only receivers registered in this app's process for these
		// action strings.
		LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
	}

}
