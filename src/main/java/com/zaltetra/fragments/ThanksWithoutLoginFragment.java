/*
 * Confirmation screen for a user who is not signed in. It logs a screen view, shows the "mgs"
 * argument text, and offers a button that clears the host's fragments and opens Activity_SignIn.
 */
package com.zaltetra.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zaltetra.Activity_SignIn;
import com.zaltetra.Perspective;
import com.zaltetra.R;
import com.zaltetra.base.AppController;

public class ThanksWithoutLoginFragment extends Fragment {
	TextView messageText;
	String message; 
	Perspective perspective;
	public static String screenName = "thank_login";  
	public Perspective getPerspective() {
		if (perspective == null) {
			perspective = ((Perspective) getActivity());
		}

		return perspective;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_thanks_pop, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Tracker t = ((AppController) getActivity().getApplication()).getDefaultTracker();
		t.setScreenName("ThanksWithoutLogin");
		t.send(new HitBuilders.ScreenViewBuilder().build());
		
		// Arguments are required: a missing bundle throws NullPointerException on the next line. A
		// missing "mgs" only leaves the text empty.
		Bundle bundle = getArguments();
		
		message = bundle.getString("mgs");
		messageText = (TextView) view.findViewById(R.id.txt_succuseful_msg);
		messageText.setText(message);
		
		Button button = (Button) view.findViewById(R.id.btn_back_login);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The host's fragments are cleared first, and only then is the sign-in activity
				// launched.
				getPerspective().removeAllFragment();
				startActivity(new Intent(getActivity(), Activity_SignIn.class));
			}
		});
	}
}
