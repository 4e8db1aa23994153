// Stand-in for Google Play services analytics (not served by any registry): only what the app calls.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

	private static GoogleAnalytics instance;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null)
			instance = new GoogleAnalytics();
		return instance;
	}

	/** The tracker config resource is not read; hits stay in the process. */
	public Tracker newTracker(int configResId) {
		return new Tracker();
	}
}
