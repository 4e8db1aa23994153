/*
 * Thank-you screen for a signed-in user. It reads the message ("mgs") and order id
 * ("cust_order_id") from the arguments and shows the message through the hosting Perspective. It
 * hides the shared footer and wires the contact actions: chat about the order, call, email, the
 * layout_whatsapp view and the menu. Two seconds after the view is created, it clicks the thanks
 * text itself, which plays a SmallBang animation on it.
 */
package com.zaltetra.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zaltetra.Perspective;
import com.zaltetra.R;
import com.zaltetra.SavewhatsAppNumber;
import com.zaltetra.animation.AnimationListener;
import com.zaltetra.animation.SmallBang;
import com.zaltetra.base.AppController;

public class ThanksWithLoginFragment extends Fragment {
	String message, orderId;
	TextView thanksText;
	SmallBang smallBang;
	Perspective perspective;
	ImageView menuIcon;
	public static String screenName = "thanks";  
	LinearLayout whatsappLayout;
	
	/**
	 * Looks the view up lazily through getView(), which is non-null only once onCreateView has
	 * returned. It must not be called before that.
	 */
	public LinearLayout getLayout_whatsapp() {
		if (whatsappLayout == null) {
			whatsappLayout = (LinearLayout) (getView().findViewById(R.id.layout_whatsapp));
		}
		
		return whatsappLayout;
	}
	
	public Perspective getPerspective() {
		if (perspective == null) {
			perspective = ((Perspective) getActivity());
		}

		return perspective;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_thankyou, container,
				false);
		return view;
	}

	/**
	 * Recolors the thanks text to a fixed ARGB value and plays the SmallBang effect on the tapped
	 * view. The listener callbacks do nothing.
	 */
	private void bangView(final View view) {

		thanksText.setTextColor(0xffcd8bf8);
		smallBang.bang(view, 50, new AnimationListener() {

			@Override
			public void onAnimationStart() {

			}

			@Override
			public void onAnimationEnd() {

			}
		});

	}
	

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		smallBang = SmallBang.attach2Window(getActivity());
		menuIcon = (ImageView) view.findViewById(R.id.thx_menu);
		thanksText = (TextView) view.findViewById(R.id.txt_thanks);
		if (thanksText.getVisibility() == View.GONE) { 
			thanksText.setVisibility(View.VISIBLE);
		}
		Tracker t = ((AppController) getActivity().getApplication())
				.getDefaultTracker();
		t.setScreenName("ThanksWithLogin");
		t.send(new HitBuilders.ScreenViewBuilder().build());
		// footerLayout is a static view on Perspective, so hiding it changes the host screen, not
		// this layout.
		Perspective.footerLayout.setVisibility(View.GONE);

		Bundle bundle = getArguments();
		// Without arguments, message and orderId stay null and are passed on as null.
		if (bundle != null) {
			message = bundle.getString("mgs");
			orderId = bundle.getString("cust_order_id");
		}
		
		getPerspective().showMessage(message);

		// screenName serves only as the log tag here; the analytics hit above uses
		// "ThanksWithLogin".
		Log.d(screenName, "Message in thanks : " + message);

		RelativeLayout chatWithWriterLayout = (RelativeLayout) view
				.findViewById(R.id.layout_chatWriter);
		chatWithWriterLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// show chat details fragment

				getPerspective().addChatWithIDFragment(orderId);
			}
		});

		RelativeLayout callWriterLayout = (RelativeLayout) view
				.findViewById(R.id.layout_callWriter);
		callWriterLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// The first argument selects the alert kind: 1 is used with the stored phone
				// number here, and 2 with the stored email below.
				getPerspective().addCustomAlertFragment(1, getPerspective().getAppPhoneFromPrefs(), "");
			}
		});
		
		
		TextView callText = (TextView)view
				.findViewById(R.id.thank_call);
		callText.setText(getPerspective().getAppPhoneFromPrefs());
		
		
		// The shown number is also its own click target.
		callText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				getPerspective().addCustomAlertFragment(1, getPerspective().getAppPhoneFromPrefs(), "");
			}
		});
		
		
		
		TextView emailText = (TextView)view
				.findViewById(R.id.thank_email);
		emailText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				getPerspective().addCustomAlertFragment(2, getPerspective().getAppEmailFromPrefs(), "");
			}
		});

		

		thanksText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				bangView(view);
			}
		});

		// The Handler is created on the calling thread, which in onViewCreated is the main thread,
		// so the delayed click runs there after 2000 ms.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {

				thanksText.performClick();
			}
		}, 2000);
		
		
		getLayout_whatsapp().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				Intent i = new Intent(getActivity(), SavewhatsAppNumber.class);
				i.putExtra("number", getPerspective().getWhatsAppNumber());
				startActivity(i); 
				
			}
		});
		
		menuIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Delegates to the activity's own menu button, so the menu opens just as it does
				// from the host screen.
				getPerspective().menuButton.performClick();
				
			}
		});

	}
}
