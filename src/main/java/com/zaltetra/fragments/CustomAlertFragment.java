/*
 * Shows one alert whose text and action depend on the index argument. onViewCreated reads the
 * arguments, sets the title and the OK label, and wires three click paths. OK runs the action for
 * that index and then closes, while cancel and a tap on the background only close. The getters
 * look up each view once and cache it; they rely on getView, so they work only once the view
 * exists.
 */
package com.zaltetra.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zaltetra.Activity_Confirm_Password;
import com.zaltetra.base.AppController;
import com.zaltetra.R;

/**
 * The call, mail and reset-password alert. Perspective and the sign-in screens add it to
 * container_full on the back stack under TAG, so it casts to no host and closes by popping that
 * entry. Arguments: "index" (1 phone, 2 email, 3 reset question), "msg" (the number, the address or
 * the question) and, for index 3, "email".
 */
public class CustomAlertFragment extends Fragment {

	public static String TAG = "CustomAlertFragment";

	/**
	 * Stays 0 when the argument is missing, and the default case then hides the OK button.
	 */
	int index;
	String message, email;

	RelativeLayout backgroundLayout;
	TextView titleView, messageView;
	Button okButton, cancelButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_custom_alert, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// A screen view is sent each time the view is created, including after returning from the
		// back stack.
		Tracker t = ((AppController) getActivity().getApplication()).getDefaultTracker();
		t.setScreenName("CustomAlert");
		t.send(new HitBuilders.ScreenViewBuilder().build());

		Bundle bundle = getArguments();
		// Without arguments the message stays null and the OK button is hidden, so only the
		// closing paths remain.
		if (bundle != null) {
			index = bundle.getInt("index");
			message = bundle.getString("msg");
			email = bundle.getString("email");
		}

		getTxt_alert_msg().setText(message);

		switch (index) {
			case 1:
				getTxt_alert_title().setText("Call Us");
				getBtn_alert_ok().setText("Call");
				break;
			case 2:
				getTxt_alert_title().setText("Mail Us");
				getBtn_alert_ok().setText("Mail");
				break;
			case 3:
				getTxt_alert_title().setText("Reset Password");
				getBtn_alert_ok().setText("Yes");
				break;
			default:
				getBtn_alert_ok().setVisibility(View.GONE);
		}

		getBtn_alert_ok().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (index) {
					case 1:
						// ACTION_DIAL opens the dialer with the number filled in and places no
						// call itself.
						openScreen(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + message)));
						break;
					case 2:
						// The mailto URI opens a mail app with message as the recipient.
						openScreen(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + message)));
						break;
					case 3:
						// The reset screen gets the account's email under the same "email" key.
						Intent intent = new Intent(getActivity(), Activity_Confirm_Password.class);
						intent.putExtra("email", email);
						openScreen(intent);
						break;
				}
				// Runs after every action, even when openScreen found no app, so a tap on OK
				// always closes the alert.
				close();
			}
		});

		getBtn_alert_cancel().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});

		// A tap on the dimmed background closes the alert; the box itself is clickable in the
		// layout, so taps on it stop there.
		getLayout_custom_alert().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
	}

	private void openScreen(Intent intent) {
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(getActivity(), "No app found for this action", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Pops this alert's back-stack entry, the one every host adds it under.
	 */
	private void close() {
		// isAdded stops a second tap after the entry is already gone. POP_BACK_STACK_INCLUSIVE
		// also pops anything added above this entry.
		if (isAdded())
			getFragmentManager().popBackStackImmediate(TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	public RelativeLayout getLayout_custom_alert() {
		if (backgroundLayout == null)
			backgroundLayout = (RelativeLayout) getView().findViewById(R.id.layout_custom_alert);
		return backgroundLayout;
	}

	public TextView getTxt_alert_title() {
		if (titleView == null)
			titleView = (TextView) getView().findViewById(R.id.txt_alert_title);
		return titleView;
	}

	public TextView getTxt_alert_msg() {
		if (messageView == null)
			messageView = (TextView) getView().findViewById(R.id.txt_alert_msg);
		return messageView;
	}

	public Button getBtn_alert_ok() {
		if (okButton == null)
			okButton = (Button) getView().findViewById(R.id.btn_alert_ok);
		return okButton;
	}

	public Button getBtn_alert_cancel() {
		if (cancelButton == null)
			cancelButton = (Button) getView().findViewById(R.id.btn_alert_cancel);
		return cancelButton;
	}

}
