/*
 * Shows a yes/no logout prompt and records a screen view. No closes this fragment through the host
 * Perspective activity. Yes asks the host to log out with its stored login id, its device id and
 * the platform string "android".
 */
package com.zaltetra.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zaltetra.Perspective;
import com.zaltetra.R;
import com.zaltetra.base.AppController;

public class LogoutFragment extends Fragment {

	public static String logoutTag = "logout";
	Perspective perspective;

	/**
	 * Casts the host activity once and caches it; a host that is not a Perspective throws
	 * ClassCastException, and a call made before attachment caches nothing because getActivity
	 * returns null.
	 */
	public Perspective getPerspective() {
		if (perspective == null) {
			perspective = (Perspective) getActivity();
		}
		return perspective;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_logout_pop, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Get tracker.
		Tracker t = ((AppController) getActivity().getApplication()).getDefaultTracker();

		// Set screen name.
		t.setScreenName("Logout");

		// Send a screen view.
		t.send(new HitBuilders.ScreenViewBuilder().build());

		Button btnNo = (Button) view.findViewById(R.id.btn_no);
		btnNo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getPerspective().closeCurrentFragment();
			}
		});

		Button btnYes = (Button) view.findViewById(R.id.btn_yes);
		btnYes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getPerspective().userLogout(getPerspective().getLoginIdFromPrefs(), getPerspective().getDeviceIDPrefs(), "android");
			}
		});

	}
}
