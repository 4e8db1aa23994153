/*
 * Shows and edits the signed-in customer's name and phone. onViewCreated fills the fields from the
 * host Perspective's stored values, forwards the menu icon tap to the activity's menuButton, and
 * wires save. Save runs in order: hide the keyboard, isValid (which also writes the trimmed texts
 * into the name and phone fields), then updateProfile. updateProfile posts those values through
 * the app's Volley queue and keeps the loading dialog up until a reply or an error arrives. Views
 * are found lazily by getters that cache them in fields, so every getter needs getView() to be
 * non-null.
 */
package com.zaltetra.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;
import com.zaltetra.Perspective;
import com.zaltetra.R;
import com.zaltetra.base.ApiUrls;
import com.zaltetra.base.AppController;
import com.zaltetra.progress.LoadingDialog;
import com.zaltetra.support.CircularImageView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in customer's profile, filled from the preferences that sign-in wrote. Save checks
 * name and phone, posts them to profile_update, and on success stores them and updates the
 * drawer header.
 */
public class ProfileFragment extends Fragment {

	/**
	 * Tag for the params, response and error logs written by updateProfile.
	 */
	public static String logTag = "profile";

	/**
	 * Cast of the host activity, filled on the first getPerspective call and reused after that.
	 */
	Perspective perspective;
	LoadingDialog progressDialog;
	/**
	 * Trimmed form values written by isValid and read by the save listener; they hold the last
	 * checked input, which may differ from what the server stored.
	 */
	String name, phone;

	CircularImageView profileImage;
	EditText nameInput, phoneInput;
	TextView emailText, countryText;
	Button saveButton;
	ImageView menuIcon;
	/**
	 * Bars under the name and phone fields; isValid colours each one with the valid or not_valid
	 * colour.
	 */
	View nameIndicator, phoneIndicator;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_profile, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// ADJUST_PAN moves the window so the focused field stays visible above the keyboard,
		// rather than resizing the layout.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		// Reports a "Profile" screen view each time the view is created, including when the
		// fragment is shown again.
		Tracker tracker = ((AppController) getActivity().getApplication()).getDefaultTracker();
		tracker.setScreenName("Profile");
		tracker.send(new HitBuilders.ScreenViewBuilder().build());

		// Created for each view; updateProfile shows it, and both the response and error listeners
		// dismiss it before doing anything else.
		progressDialog = new LoadingDialog(getActivity());
		nameIndicator = view.findViewById(R.id.view_profile_name);
		phoneIndicator = view.findViewById(R.id.view_profile_phone);

		// Fields start from the stored preferences, which the success path of updateProfile
		// rewrites, so the screen and the preferences agree after a save.
		getEdit_profile_name().setText(getPerspective().getNameFromPrefs());
		getTxt_profile_email().setText(getPerspective().getEmailFromPrefs());
		getEdit_profile_phone().setText(getPerspective().getPhoneFromPrefs());
		getTxt_profile_country().setText(getPerspective().getCountryFromPrefs());

		// Loaded as the drawer header does; without a stored url the default picture stays.
		try {
			String imageUrl = getPerspective().getuserImageFromPrefs();
			// The try also covers a null url, since equalsIgnoreCase would throw on it. The
			// placeholder and error images are both user_image, so a slow or failed load still
			// shows a picture.
			if (!imageUrl.equalsIgnoreCase("")) {
				Picasso.with(getActivity())
						.load(imageUrl)
						.placeholder(R.drawable.user_image)
						.error(R.drawable.user_image)
						.fit()
						.centerCrop()
						.into(getImg_profile_pic());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		getProfile_menu().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getPerspective().menuButton.performClick();
			}
		});

		// isValid copies the trimmed texts into name and phone, which the request sends.
		getBtn_profile_save().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Runs on every tap, before the check and whether or not the check passes.
				hideKeyboard();
				if (isValid()) {
					updateProfile(getPerspective().getLoginIdFromPrefs(), name, phone);
				}
			}
		});
	}

	/**
	 * Checks name, then phone present and phone format; stops at the first failure, which gets
	 * the not_valid colour and a message.
	 */
	public boolean isValid() {
		// Stays false unless the name and both phone checks pass.
		boolean validStatus = false;
		name = getEdit_profile_name().getText().toString().trim();
		phone = getEdit_profile_phone().getText().toString().trim();

		// The text is trimmed first, so a name of only spaces counts as empty. In that case phone
		// is not checked and its bar keeps whatever colour it had before.
		if (name.equalsIgnoreCase("")) {
			getEdit_profile_name().requestFocus();
			getPerspective().showMessage("Enter name.");
			nameIndicator.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.not_valid));
		} else {
			nameIndicator.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.valid));
			if (phone.equalsIgnoreCase("")) {
				getEdit_profile_phone().requestFocus();
				getPerspective().showMessage("Enter phone number.");
				phoneIndicator.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.not_valid));
			} else if (!Patterns.PHONE.matcher(phone).matches()) {
				getEdit_profile_phone().requestFocus();
				getPerspective().showMessage("Enter valid phone number.");
				phoneIndicator.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.not_valid));
			} else {
				phoneIndicator.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.valid));
				validStatus = true;
			}
		}
		return validStatus;
	}

	/**
	 * Sends loginId, newName and newPhone as the POST body through getParams, to profileUpdateUrl
	 * with the token string appended.
	 */
	private void updateProfile(final String loginId, final String newName, final String newPhone) {

		progressDialog.show();

		StringRequest strReq = new StringRequest(Request.Method.POST,
				ApiUrls.profileUpdateUrl.concat(getPerspective().addTokenString()), new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				Log.d(logTag, "Profile Response: " + response);
				progressDialog.dismiss();

				try {
					JSONObject jObj = new JSONObject(response);
					// A "logout" key means the server ended the session.
					if (!jObj.has("logout")) {
						// A reply with no "error" key counts as success; only "error": true takes
						// the else branch.
						if (!jObj.has("error") || !jObj.getBoolean("error")) {
							// Stored values are taken from the reply, not from what was sent. A
							// missing name, phone or msg throws JSONException, which is only
							// printed: the dialog is already gone and no message is shown.
							String savedName = jObj.getString("name");
							String savedPhone = jObj.getString("phone");

							getPerspective().getPreferences().edit().putString("name", savedName)
									.putString("phone", savedPhone).apply();
							// userNameView is a static field on Perspective and may be null; in
							// that case only the preferences and fields are updated.
							if (Perspective.userNameView != null)
								Perspective.userNameView.setText(savedName);

							getEdit_profile_name().setText(savedName);
							getEdit_profile_phone().setText(savedPhone);
							getPerspective().showMessage(jObj.getString("msg"));
						} else {
							getPerspective().showMessage(jObj.getString("msg"));
						}
					} else {
						// Signs out with the stored login id, the stored device id and the
						// platform string "android".
						getPerspective().userLogout(getPerspective().getLoginIdFromPrefs(),
								getPerspective().getDeviceIDPrefs(), "android");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e(logTag, "Profile Error: " + error.getMessage());
				progressDialog.dismiss();
				// Every Volley failure, including the single timeout allowed by the retry policy
				// below, shows this same message.
				getPerspective().showMessage("Unable to fetch data from Server. Check internet connection.");
			}
		}) {

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("loginid", loginId);
				params.put("name", newName);
				params.put("phone", newPhone);
				Log.d(logTag, "Profile params: " + params);
				return params;
			}
		};

		// No retries; Volley's default timeout
		strReq.setRetryPolicy(new RetryPolicy() {
			@Override
			public int getCurrentTimeout() {
				return DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;
			}

			@Override
			public int getCurrentRetryCount() {
				return 0;
			}

			@Override
			public void retry(VolleyError error) throws VolleyError {
				// Rethrowing ends the request, and Volley sends the error straight to
				// onErrorResponse.
				throw error;
			}
		});

		AppController.getInstance().addToRequestQueue(strReq, "req_profile_update");
	}

	private void hideKeyboard() {
		// Uses the fragment view's window token, so this only works while the view exists.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
	}

	public Perspective getPerspective() {
		// The cast throws ClassCastException if the host is not a Perspective.
		if (perspective == null) {
			perspective = (Perspective) getActivity();
		}
		return perspective;
	}

	/**
	 * Lazy view getters; call them only after onCreateView has returned the view.
	 */
	public CircularImageView getImg_profile_pic() {
		if (profileImage == null) {
			profileImage = (CircularImageView) getView().findViewById(R.id.img_profile_pic);
		}
		return profileImage;
	}

	public EditText getEdit_profile_name() {
		if (nameInput == null) {
			nameInput = (EditText) getView().findViewById(R.id.edit_profile_name);
		}
		return nameInput;
	}

	public EditText getEdit_profile_phone() {
		if (phoneInput == null) {
			phoneInput = (EditText) getView().findViewById(R.id.edit_profile_phone);
		}
		return phoneInput;
	}

	public TextView getTxt_profile_email() {
		if (emailText == null) {
			emailText = (TextView) getView().findViewById(R.id.txt_profile_email);
		}
		return emailText;
	}

	public TextView getTxt_profile_country() {
		if (countryText == null) {
			countryText = (TextView) getView().findViewById(R.id.txt_profile_country);
		}
		return countryText;
	}

	public Button getBtn_profile_save() {
		if (saveButton == null) {
			saveButton = (Button) getView().findViewById(R.id.btn_profile_save);
		}
		return saveButton;
	}

	public ImageView getProfile_menu() {
		if (menuIcon == null) {
			menuIcon = (ImageView) getView().findViewById(R.id.profile_menu);
		}
		return menuIcon;
	}
}
