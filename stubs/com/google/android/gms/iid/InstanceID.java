// Stand-in for Google Play services' instance-ID push token (not served by any registry): makes a random token
// locally on first request and keeps it in its own preferences, so later requests get the same one.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

	private final SharedPreferences prefs;

	private InstanceID(Context context) {
		prefs = context.getSharedPreferences("instance_id", Context.MODE_PRIVATE);
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context.getApplicationContext());
	}

	public synchronized String getToken(String authorizedEntity, String scope) throws IOException {
		// Only null or empty arguments fail here, while the real getToken also throws when the
		// service cannot be reached.
		if (authorizedEntity == null || authorizedEntity.isEmpty() || scope == null || scope.isEmpty())
			throw new IOException("INVALID_PARAMETERS");
		String key = authorizedEntity + "|" + scope;
		String token = prefs.getString(key, null);
		if (token == null) {
			token = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString(key, token).commit();
		}
		return token;
	}
}
