/*
 * Collects a referral's name, email, country and phone in a form, checks them field by field, and
 * posts them to the server with Volley. onViewCreated wires up four things: the add button, a tap
 * on the surrounding layout that closes the form, a letters-only filter on the name, and a country
 * spinner whose selection sets countryCode and the shown dialing code. A click runs isVaild, which
 * reads the inputs into the referral fields; when it passes, addReferral sends those fields with
 * the stored login id. The host activity must be a Perspective, which supplies the country list,
 * messages, navigation and the shared isReferralVisible flag.
 */
package com.zaltetra.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zaltetra.Perspective;
import com.zaltetra.R;
import com.zaltetra.adapter.CountryAdapter;
import com.zaltetra.base.ApiUrls;
import com.zaltetra.base.AppController;
import com.zaltetra.progress.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddReferralFragment extends Fragment {

	/**
	 * Used as the tag for every Log call here.
	 */
	public static String TAG = "addnew";

	/**
	 * Filled by isVaild and the spinner listener; these are the values addReferral sends.
	 */
	String referralName, referralEmail, referralPhone, countryCode;

	/**
	 * Colored strips beside each input: gray after a submit, otherwise the valid or not_valid
	 * color set by isVaild.
	 */
	View nameIndicator, emailIndicator, countryIndicator, phoneIndicator;

	RelativeLayout layoutMain;

	Perspective perspective;

	EditText nameInput;

	EditText emailInput;

	EditText phoneInput;

	Button addButton;

	Spinner countrySpinner;

	TextView mobileCodeText;

	LoadingDialog progressDialog;

	public AddReferralFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_add_new_referral, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Pans the window instead of resizing it when the soft keyboard opens.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		// Get tracker.
		Tracker t = ((AppController) getActivity().getApplication()).getDefaultTracker();
		// Set screen name.
		t.setScreenName("AddNewReferal");
		// Send a screen view.
		t.send(new HitBuilders.ScreenViewBuilder().build());

		// These are read directly as fields, unlike the lazy getters, by isVaild and by the add
		// click handler.
		nameIndicator = view.findViewById(R.id.view_add_ref_name);
		emailIndicator = view.findViewById(R.id.view_add_ref_email);
		phoneIndicator = view.findViewById(R.id.view_add_ref_phone);
		countryIndicator = view.findViewById(R.id.view_req_country);


		// One dialog per view: addReferral shows it, and both the response and the error listener
		// dismiss it.
		progressDialog = new LoadingDialog(getActivity());

		/*
		 * checkValidation on Referal
		 */
		getBtn_add_referral().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// addReferral only queues the request, so the indicators turn gray right away,
				// before any reply arrives.
				if (isVaild()) {
					addReferral(getPerspective().getLoginIdFromPrefs(), referralName, referralEmail, referralPhone, countryCode);
					hideKeyboard();
					nameIndicator.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.gray));
					emailIndicator.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.gray));
					phoneIndicator.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.gray));
					countryIndicator.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.gray));
				}
			}
		});

		// Tapping the surrounding layout dismisses the form and clears the shared visibility flag
		// on Perspective.
		getLayoutMain().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hideKeyboard();
				getPerspective().closeCurrentFragment();
				Perspective.isReferralVisible = false;
			}
		});


		/*
		 * Validation Check only Alphabetic
		 */
		getEdit_new_referral_name().setFilters(new InputFilter[]{
				new InputFilter() {
					@Override
					public CharSequence filter(CharSequence cs, int start,
											   int end, Spanned spanned, int dStart, int dEnd) {
						// A deletion passes an empty source; returning it unchanged lets the
						// deletion through.
						if (cs.equals("")) { // for backspace
							return cs;
						}
						// The whole inserted chunk must match, so pasting "a1" is rejected as a
						// whole, not trimmed to "a"; a rejected chunk is replaced with "", a
						// message is shown and the field shakes.
						if (cs.toString().matches("[a-zA-Z ]+")) {
							return cs;
						}
						getPerspective().showMessage("Enter only characters.");
						Animation shake = AnimationUtils.loadAnimation(
								getActivity(), R.anim.shake);
						getEdit_new_referral_name().startAnimation(shake);
						return "";
					}
				}
		});

		// The adapter and the selection listener both index getPerspective().countries, so spinner
		// positions line up with list entries.
		getSpin_select_country().setAdapter(new CountryAdapter(getActivity(), getPerspective().countries));

		getSpin_select_country().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 counts as no selection, so it clears countryCode and isVaild then
				// reports "Select country".
				if (position != 0) {
					String countryName = getPerspective().countries.get(position).getValueShow();
					String countryId = getPerspective().countries.get(position).getValueOption();
					// This value is what isVaild checks for null and what is sent as country_code;
					// it is null while no non-zero item is picked.
					countryCode = getPerspective().countries.get(position).getCountry_code();

					Log.d(TAG, "Country ID : " + countryId);
					Log.d(TAG, "Country Name : " + countryName);
					Log.d(TAG, "Country Code : " + countryCode);

					getTxt_mobile_code().setText(countryCode);
				} else {
					countryCode = null;
					getTxt_mobile_code().setText("");
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	/**
	 * Caches the host activity cast to Perspective; a host of another type throws
	 * ClassCastException here.
	 */
	public Perspective getPerspective() {
		if (perspective == null) {
			perspective = (Perspective) getActivity();
		}
		return perspective;
	}

	/**
	 * Like the other lazy view getters, this looks the view up in getView(), so it only works once
	 * the view exists; the found reference is kept for later calls.
	 */
	public EditText getEdit_new_referral_name() {
		if (nameInput == null) {
			nameInput = (EditText) getView().findViewById(R.id.edit_new_referral_name);
		}
		return nameInput;
	}

	public EditText getEdit_new_referral_email() {
		if (emailInput == null) {
			emailInput = (EditText) getView().findViewById(R.id.edit_new_referral_email);
		}
		return emailInput;
	}

	public EditText getEdit_new_referral_phone() {
		if (phoneInput == null) {
			phoneInput = (EditText) getView().findViewById(R.id.edit_new_referral_phone);
		}
		return phoneInput;
	}

	public RelativeLayout getLayoutMain() {
		if (layoutMain == null) {
			layoutMain = (RelativeLayout) getView().findViewById(R.id.layout_main);
		}
		return layoutMain;
	}

	public Button getBtn_add_referral() {
		if (addButton == null) {
			addButton = (Button) getView().findViewById(R.id.btn_add_referral);
		}
		return addButton;
	}

	public Spinner getSpin_select_country() {
		if (countrySpinner == null) {
			countrySpinner = (Spinner) getView().findViewById(R.id.spin_select_country);
		}
		return countrySpinner;
	}

	public TextView getTxt_mobile_code() {
		if (mobileCodeText == null) {
			mobileCodeText = (TextView) getView().findViewById(R.id.txt_mobile_code);
		}
		return mobileCodeText;
	}

	/**
	 * Checks in a fixed order: name, email present, email format, country, phone present, phone
	 * format. It stops at the first failure, showing one message, usually focusing that field and
	 * coloring its indicator not_valid; indicators after it keep their old color. It returns true
	 * only when all six checks pass. Example: name "Ann", email "ann", no country: the name turns
	 * valid, the email fails the pattern, and country and phone are never checked.
	 */
	public boolean isVaild() {
		boolean isValid = false;

		// Storing the text in fields is how the values reach the addReferral call in the click
		// handler.
		referralName = getEdit_new_referral_name().getText().toString();
		referralEmail = getEdit_new_referral_email().getText().toString();
		referralPhone = getEdit_new_referral_phone().getText().toString();

		if (referralName.equalsIgnoreCase("")) {
			getEdit_new_referral_name().requestFocus();
			getPerspective().showMessage("Enter name.");
			nameIndicator.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.not_valid));
		} else {
			nameIndicator.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.valid));
			if (referralEmail.equalsIgnoreCase("")) {
				getEdit_new_referral_email().requestFocus();
				getPerspective().showMessage("Enter email.");
				emailIndicator.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.not_valid));
			} else {
				emailIndicator.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.valid));
				if (!Patterns.EMAIL_ADDRESS.matcher(getEdit_new_referral_email().getText().toString()).matches()) {
					getEdit_new_referral_email().requestFocus();
					getPerspective().showMessage("Invalid email address.");
					emailIndicator.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.not_valid));
				} else {
					emailIndicator.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.valid));
					// countryCode comes from the spinner listener, not from a text input.
					if (countryCode == null) {
						getPerspective().showMessage("Select country");

						countryIndicator.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.not_valid));
					} else {
						countryIndicator.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.valid));

						if (referralPhone.equalsIgnoreCase("")) {
							getEdit_new_referral_phone().requestFocus();
							getPerspective().showMessage("Enter phone number.");
							phoneIndicator.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.not_valid));
						} else {
							phoneIndicator.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.valid));
							// Patterns.PHONE accepts digit groups joined by spaces, dots or
							// dashes, with an optional leading plus and parenthesized group.
							if (!Patterns.PHONE.matcher(referralPhone).matches()) {
								getEdit_new_referral_phone().requestFocus();
								getPerspective().showMessage("Phone number not valid.");
								phoneIndicator.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.not_valid));
							} else {
								phoneIndicator.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.valid));
								isValid = true;
							}
						}

					}
				}
			}
		}
		return isValid;
	}

	/*
	 * API to add a new Referal
	 */
	private void addReferral(final String loginId, final String name, final String email, final String phone, final String countryCode) {

		// The dialog stays up until one of the two listeners below runs.
		progressDialog.show();

		// The token string from Perspective is appended to the URL; the form values travel in the
		// POST body through getParams.
		StringRequest stringRequest = new StringRequest(Request.Method.POST, ApiUrls.referralAddUrl.concat(getPerspective().addTokenString()), new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.d(TAG, "Referral Response: " + response);
				progressDialog.dismiss();

				try {

					JSONObject jObj = new JSONObject(response);

					// If the reply has a "logout" key, whatever its value, the user is logged out
					// and the result is not handled.
					if (!jObj.has("logout")) {
						// a missing "error" flag counts as success
						if (!jObj.has("error") || !jObj.getBoolean("error")) {

							// A missing "msg" throws JSONException, caught below; the dialog is
							// already gone, and the form stays open with a general message.
							String msg = jObj.getString("msg");

							getPerspective().showMessage(msg);
							// On success the form closes, the fragment tagged "referral" is
							// removed and the referrals screen is added again.
							getPerspective().closeCurrentFragment();
							getPerspective().removeFragmentByTag("referral");
							getPerspective().addRefferalsFragment();
							Perspective.isReferralVisible = false;

						} else {
							// On a server-side rejection the form stays open and the server's
							// message appears as a long toast.
							String msg = jObj.getString("msg");
							Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
						}
					} else {
						getPerspective().userLogout(getPerspective().getLoginIdFromPrefs(), getPerspective().getDeviceIDPrefs(), "android");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					getPerspective().showMessage("Something went wrong, please try after some time.");
				}

			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Network failures are logged, the dialog closes and the user is told.
				Log.e(TAG, "Add referral Error: " + error.getMessage());
				progressDialog.dismiss();
				getPerspective().showMessage("Unable to fetch data from Server. Check internet connection.");
			}
		}) {
			// Volley calls this when it builds the body, so the values sent are the final
			// parameters captured when addReferral was called.
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("loginid", loginId);
				params.put("name", name);
				params.put("email", email);
				params.put("phone", phone);
				// This countryCode is the method parameter, which hides the field of the same
				// name.
				params.put("country_code", countryCode);

				Log.e(TAG, "Params : " + params);
				return params;
			}
		};

		// Volley takes the request timeout from this policy: its default, and no retries, so the
		// first failure goes to the error listener.
		stringRequest.setRetryPolicy(new RetryPolicy() {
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
				throw error;
			}
		});

		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(stringRequest, "req_add_referal");
	}

	/**
	 * Uses the window token of layout_main, so the view must still exist.
	 */
	private void hideKeyboard() {
		// Hide Keyboard
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
				Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getView().findViewById(R.id.layout_main).getWindowToken(), 0);
	}
}
