/*
 * Counts launches and elapsed days in its own preferences and asks for a rating once both
 * thresholds are met. Callers call onStart on every launch and then showRateDialogIfNeeded; init
 * can replace the default config of 3 days and 5 launches before that. "Rate now" and "No thanks"
 * turn asking off for good, while "Later" restarts both counts. "Rate now" also opens the store
 * page for this package through a market: uri.
 */
package com.zaltetra.support;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

/**
 * Asks for a store rating once the app has been in use long enough. It keeps its own preferences
 * file "app_rater": the first launch time in milliseconds ("first_launch"), the launches since
 * then ("launch_count") and whether it may still ask ("ask").
 */
public class AppRater {

	private static final String TAG = "AppRater";

	static final String PREFS = "app_rater";
	static final String KEY_FIRST_LAUNCH = "first_launch";
	static final String KEY_LAUNCH_COUNT = "launch_count";
	static final String KEY_ASK = "ask";

	/**
	 * One day in milliseconds: 86,400,000.
	 */
	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	/**
	 * Static, so one config applies to the whole process, and init replaces it for every later
	 * check.
	 */
	private static RateDialogConfig config = new RateDialogConfig(3, 5);

	/**
	 * Both thresholds must pass: days since the first launch and the number of launches.
	 */
	public static class RateDialogConfig {
		final int daysUntilPrompt;
		final int launchesUntilPrompt;

		public RateDialogConfig(int daysUntilPrompt, int launchesUntilPrompt) {
			this.daysUntilPrompt = daysUntilPrompt;
			this.launchesUntilPrompt = launchesUntilPrompt;
		}
	}

	public static void init(RateDialogConfig rateDialogConfig) {
		config = rateDialogConfig;
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * Records the first launch time once and counts this launch.
	 */
	public static void onStart(Context context) {
		SharedPreferences prefs = getPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		// A value of 0 means no time has been stored yet, so only the first onStart writes the
		// current time. The count goes up on every call, so it matches launches only if onStart
		// runs once per launch.
		if (prefs.getLong(KEY_FIRST_LAUNCH, 0) == 0) {
			editor.putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis());
		}
		editor.putInt(KEY_LAUNCH_COUNT, prefs.getInt(KEY_LAUNCH_COUNT, 0) + 1);
		editor.apply();
	}

	public static void showRateDialogIfNeeded(final Context context) {
		if (shouldShowRateDialog(context)) {
			showRateDialog(context);
		}
	}

	private static boolean shouldShowRateDialog(Context context) {
		SharedPreferences prefs = getPreferences(context);
		// Defaults to true, so asking stays on until one of the buttons turns it off.
		if (!prefs.getBoolean(KEY_ASK, true))
			return false;

		long firstLaunch = prefs.getLong(KEY_FIRST_LAUNCH, 0);
		// Without a stored first launch, onStart has never run, so no dialog is shown.
		if (firstLaunch == 0)
			return false;

		// The int is multiplied by a long, so the product cannot overflow. With 3 days the limit
		// is 259,200,000 ms: two days after the first launch this gives false, even after ten
		// launches.
		boolean enoughDays = System.currentTimeMillis() - firstLaunch >= config.daysUntilPrompt * DAY_MILLIS;
		boolean enoughLaunches = prefs.getInt(KEY_LAUNCH_COUNT, 0) >= config.launchesUntilPrompt;
		return enoughDays && enoughLaunches;
	}

	private static void showRateDialog(final Context context) {
		// Not cancelable, so Back cannot close it without one of the three choices.
		new AlertDialog.Builder(context)
				.setTitle("Rate this app")
				.setMessage("If you enjoy using this app, would you mind taking a moment to rate it? Thanks for your support!")
				.setCancelable(false)
				.setPositiveButton("Rate now", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The flag is turned off before opening the store, so it stays off even
						// when no store app can be opened.
						stopAsking(context);
						openStorePage(context);
					}
				})
				.setNeutralButton("Later", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The days and launches are counted again from now.
						getPreferences(context).edit()
								.putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis())
								.putInt(KEY_LAUNCH_COUNT, 0)
								.apply();
					}
				})
				.setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						stopAsking(context);
					}
				})
				.show();
	}

	private static void stopAsking(Context context) {
		getPreferences(context).edit().putBoolean(KEY_ASK, false).apply();
	}

	private static void openStorePage(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=" + context.getPackageName()));
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// Only logged, so the user sees nothing, and asking is already off.
			Log.e(TAG, "No store app to open", e);
		}
	}

}
