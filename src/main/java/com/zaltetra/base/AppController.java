/*
 * Application subclass that starts Crashlytics through Fabric and exposes itself as a process-wide
 * singleton. It lazily creates one Volley request queue and one Google Analytics tracker, both
 * shared by every screen that asks for them.
 */
package com.zaltetra.base;

import android.app.Application;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.zaltetra.R;

import io.fabric.sdk.android.Fabric;

public class AppController extends Application {

	public static final String TAG = AppController.class.getSimpleName();
	
	private RequestQueue requestQueue;

	private static AppController instance;
	
	private Tracker defaultTracker;
	
	/**
	 * Returns null until onCreate has run.
	 */
	public static synchronized AppController getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {

		super.onCreate();
		
		Fabric.with(this, new Crashlytics());
		// Set only after Fabric has started, so getInstance callers get an instance whose crash
		// reporting is already running.
		instance = this;
	}

	public <T> void addToRequestQueue(Request<T> req, String tag) {
		// TextUtils.isEmpty treats null and "" alike, so both fall back to TAG. The tag is what
		// Volley's cancelAll(tag) matches against.
		req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
		getRequestQueue().add(req);
	}
	
	public synchronized Tracker getDefaultTracker() {

		if (defaultTracker == null) {
			// Built from R.xml.global_tracker on the first call and reused on every later call.
			defaultTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
		}

		return defaultTracker;
	}

	public RequestQueue getRequestQueue() {

		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(getApplicationContext());
		}

		return requestQueue;
	}

}
