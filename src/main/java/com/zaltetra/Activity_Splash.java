package com.zaltetra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zaltetra.base.AppController;

/**
 * Shows the splash layout, records a screen view and opens Perspective after 500 ms.
 */
public class Activity_Splash extends Activity {
	// [START shared_tracker]
	private Tracker tracker;
	// [END shared_tracker]
	Context context = this;
	private final Handler handler = new Handler();

	private void sendScreenView()
	{
		tracker.setScreenName("Splash");
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		// [START shared_tracker]
		// Obtain the shared Tracker instance.
		AppController application = (AppController) getApplication();
		tracker = application.getDefaultTracker();
		// [END shared_tracker]
		handler.postDelayed(new Runnable() {

			@Override
			public void run()
			{

				// Runs on the main thread about 500 ms after onCreate.
				startActivity(new Intent(context, Perspective.class));
			}
		}, 500);
		// Must stay after the tracker is assigned, because sendScreenView dereferences it.
		sendScreenView();
	}

	@Override
	protected void onDestroy()
	{
		// Leaving with Back before the delay must not open Perspective any more
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
