// Stand-in for Google Play services' GooglePlayServicesUtil (not served by any registry): the stand-in device has
// Play services, so every other code is only ever a recoverable error that is logged.
package com.google.android.gms.common;

import android.content.Context;
import android.util.Log;

public final class GooglePlayServicesUtil {

	/**
	 * Always SUCCESS here, without the device check that the real call makes.
	 */
	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	public static boolean isUserRecoverableError(int errorCode) {
		return errorCode != ConnectionResult.SUCCESS;
	}

	public static void showErrorNotification(int errorCode, Context context) {
		Log.w("GooglePlayServicesUtil", "Play services error " + errorCode);
	}
}
