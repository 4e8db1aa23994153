/*
 * Collects a call-back request form (name, email, country, phone, message) and POSTs it to the
 * server. The country list comes in through the arguments under "countries" and fills the spinner.
 * Picking a row sets countryValue and shows its dial code. Submit runs isValid, which stores the
 * trimmed inputs in fields and checks them in a fixed order, and only then calls requestCallBack
 * with those fields and request_from "1". On success the host shows the server's message and
 * closes this fragment; on any failure the form stays filled.
 */
package com.zaltetra.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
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
import com.zaltetra.base.Country;
import com.zaltetra.progress.LoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestCallFragment extends Fragment {

	/**
	 * Tag for this fragment's response, parameter and error log lines.
	 */
	public static String logTag = "request_call";
	Perspective perspective;
	Spinner countrySpinner;
	/**
	 * name, email, phone and message are filled by isValid and read by the submit click; countText
	 * is rebuilt on every edit of the message.
	 */
	String name, email, phone, message, countText, successMessage;
	ArrayList<Country> countries;
	TextView countLeftText, mobileCodeText;
	int selectedCountryIndex;
	ImageView menuIcon;
	EditText messageInput, emailInput, nameInput, phoneInput;
	Button submitButton;
	/**
	 * Strips behind each field that isValid colours with the valid or not_valid colour.
	 */
	View nameBg, emailBg, phoneBg, messageBg, countryBg;
	LoadingDialog progressDialog;
	/**
	 * countryValue is posted as "country_code"; null or empty means no country has been picked.
	 */
	String countryName, selectedMobileCode, countryValue;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_request_call_back, container,
				false);
	}

	@Override
	public void onViewCreated(View root, Bundle savedInstanceState) {
		super.onViewCreated(root, savedInstanceState);
		// Sets the mode on the host activity's window, which every fragment in that activity
		// shares; panning keeps the focused field visible above the keyboard.
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		// Obtain the shared Tracker instance.
		AppController application = (AppController) getActivity()
				.getApplication();
		Tracker mTracker = application.getDefaultTracker();

		mTracker.setScreenName("RequestCallBack");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		// countries is assigned only when arguments were supplied.
		if (getArguments() != null) {
			countries = new ArrayList<Country>();
			countries = getArguments().getParcelableArrayList("countries");
		}
		// Row 0 of this adapter is treated by the selection listener as "no country".
		getSpin_select_country().setAdapter(
				new CountryAdapter(getActivity(), countries));
		countryBg = root.findViewById(R.id.view_req_country);
		progressDialog = new LoadingDialog(getActivity());

		nameBg = root.findViewById(R.id.view_req_name);
		emailBg = root.findViewById(R.id.view_req_email);
		phoneBg = root.findViewById(R.id.view_req_phone);
		messageBg = root.findViewById(R.id.view_req_msg);
		getBtn_req_call_submit().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// isValid refreshes the fields passed here, so the request always carries the text
				// as it was at the moment of the tap.
				if (isValid()) {
					requestCallBack(name, email, phone, message, countryValue,
							"1");
				}
			}
		});

		getEdit_req_call_message().addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Do Nothing
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				// Do Nothing
			}

			@Override
			public void afterTextChanged(Editable s) {

				// Example: a 480-character message gives "20/500 characters remaining", and the
				// counter turns red because 480 is above 475.
				countText = (500 - s.toString().length())
						+ "/500 characters remaining";

				// From 476 characters on the counter is red; at 475 or fewer it is dark gray.
				if (getEdit_req_call_message().length() > 475) {
					getTxt_count_left().setTextColor(
							ContextCompat.getColor(getActivity(), R.color.red));
				} else {
					getTxt_count_left().setTextColor(
							ContextCompat.getColor(getActivity(),
									R.color.text_drak_gray));
				}
				getTxt_count_left().setText(countText);
			}
		});

		// Tapping empty space in the form layout hides the keyboard.
		LinearLayout parentView = (LinearLayout) getView().findViewById(
				R.id.layout_request_call);
		parentView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				hideKeyboard();
			}
		});

		// The filter sees each inserted chunk as a whole: returning "" drops all of it, so pasting
		// "Ann2" inserts nothing, while "Ann Lee" passes unchanged.
		getEdit_req_call_name().setFilters(new InputFilter[] { new InputFilter() {

			@Override
			public CharSequence filter(CharSequence source, int start,
					int end, Spanned dest, int dstart, int dend) {
				if (!source.equals("")
						&& !source.toString().matches("[a-zA-Z ]+")) {
					getPerspective().showMessage("Enter only characters.");
					Animation shake = AnimationUtils.loadAnimation(
							getActivity(), R.anim.shake);
					getEdit_req_call_name().startAnimation(shake);
					return "";
				}
				return source;
			}
		} });

		getSpin_select_country().setOnItemSelectedListener(
				new OnItemSelectedListener() {

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
						// Do Nothing
					}

					@Override
					public void onItemSelected(AdapterView<?> view,
							View viewItem, int position, long rowID) {

						// Position 0 is the placeholder row; clearing countryValue makes isValid
						// ask for a country.
						if (position != 0) {
							selectedCountryIndex = position;
							countryName = countries.get(position)
									.getValueShow();
							countryValue = countries.get(position)
									.getValueOption();
							// The dial code comes from the host's countries list at the same
							// position, so that list must be in the same order as the spinner's.
							selectedMobileCode = getPerspective().countries
									.get(position).getCountry_code();
							getTxt_mobile_code().setText(selectedMobileCode);
						} else {
							countryValue = "";
							getTxt_mobile_code().setText("");
						}
					}
				});
		getReq_menu().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				getPerspective().menuButton.performClick();
			}
		});
	}

	/**
	 * Uses the form layout's window token, so this works whichever field currently has focus.
	 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		LinearLayout parentView = (LinearLayout) getView().findViewById(
				R.id.layout_request_call);
		imm.hideSoftInputFromWindow(parentView.getWindowToken(), 0);
	}

	/**
	 * Request for Call back Volley connection
	 * */
	private void requestCallBack(final String fullName, final String eMail,
			final String phone, final String contactMessage,
			final String countryValue, final String requestingFrom) {
		// Shown before the request is queued; each of the two listeners dismisses it.
		progressDialog.show();
		String tag_string_req = "req_call_back";

		StringRequest strReq = new StringRequest(Method.POST,
				ApiUrls.requestCallBackUrl,

				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						Log.d(logTag, "Req_Call Response: " + response);
						progressDialog.dismiss();

						try {
							JSONObject jObj = new JSONObject(response);
							// A missing "error" key counts as success
							boolean errorCheck = false;
							if (jObj.has("error")) {
								// getBoolean also accepts the strings "true" and "false"; any
								// other value throws and lands in the catch below.
								errorCheck = jObj.getBoolean("error");
							}
							if (!errorCheck) {
								// A success response without "succ_msg" throws, so the generic
								// error is shown and the form stays open.
								successMessage = jObj.getString("succ_msg");
								getPerspective().showMessage(successMessage);
								// The form closes only after a successful response, never on an
								// error.
								getPerspective().closeCurrentFragment();
							} else {
								// On a server-side error the entered values stay in place so the
								// user can correct them.
								getPerspective().showMessage(jObj.getString("error_msg"));
							}
						} catch (JSONException e) {
							// JSON error
							e.printStackTrace();
							getPerspective().showMessage("Something went wrong, please try after some time.");
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(logTag, "Call back Error: " + error.getMessage());
						progressDialog.dismiss();
						// A network failure leaves the form filled, so tapping submit again
						// resends the same values.
						getPerspective().showMessage("Unable to fetch data from Server. Check internet connection.");
					}
				}) {

			@Override
			protected Map<String, String> getParams() {
				// Posting parameters
				Map<String, String> params = new HashMap<String, String>();
				// These values are the trimmed fields that isValid refreshed just before the
				// request was made.
				params.put("name", fullName);
				params.put("email", eMail);
				params.put("phone", phone);
				params.put("message", contactMessage);
				params.put("country_code", countryValue);
				params.put("request_from", requestingFrom);
				Log.e(logTag, "Resq Params :- " + params.toString());
				return params;
			}

		};
		// Volley's default timeout and no retries: the first failure goes to the error listener,
		// which dismisses the dialog.
		strReq.setRetryPolicy(new RetryPolicy() {

			@Override
			public void retry(VolleyError error) throws VolleyError {
				// No retries
				throw error;
			}

			@Override
			public int getCurrentTimeout() {
				return DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;
			}

			@Override
			public int getCurrentRetryCount() {
				return 0;
			}
		});

		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
	}

	/**
	 * Casts the host activity on first use and caches it; a host that is not a Perspective throws
	 * ClassCastException.
	 */
	public Perspective getPerspective() {
		if (perspective == null) {
			perspective = (Perspective) getActivity();
		}
		return perspective;
	}

	/**
	 * Each view getter looks its view up once and caches it, so it must first be called while
	 * getView() is non-null.
	 */
	public Spinner getSpin_select_country() {
		if (countrySpinner == null) {
			countrySpinner = (Spinner) getView().findViewById(
					R.id.spin_select_country);
		}
		return countrySpinner;
	}

	public TextView getTxt_count_left() {
		if (countLeftText == null) {
			countLeftText = (TextView) getView().findViewById(
					R.id.txt_count_left);
		}
		return countLeftText;
	}

	public TextView getTxt_mobile_code() {
		if (mobileCodeText == null) {
			mobileCodeText = (TextView) getView().findViewById(
					R.id.txt_mobile_code);
		}
		return mobileCodeText;
	}

	public ImageView getReq_menu() {
		if (menuIcon == null) {
			menuIcon = (ImageView) getView().findViewById(R.id.req_menu);
		}
		return menuIcon;
	}

	public EditText getEdit_req_call_message() {
		if (messageInput == null) {
			messageInput = (EditText) getView().findViewById(
					R.id.edit_req_call_message);
		}
		return messageInput;
	}

	public EditText getEdit_req_call_email() {
		if (emailInput == null) {
			emailInput = (EditText) getView().findViewById(
					R.id.edit_req_call_email);
		}
		return emailInput;
	}

	public EditText getEdit_req_call_name() {
		if (nameInput == null) {
			nameInput = (EditText) getView()
					.findViewById(R.id.edit_req_call_name);
		}
		return nameInput;
	}

	public EditText getEdit_req_call_phone() {
		if (phoneInput == null) {
			phoneInput = (EditText) getView().findViewById(
					R.id.edit_req_call_phone);
		}
		return phoneInput;
	}

	public Button getBtn_req_call_submit() {
		if (submitButton == null) {
			submitButton = (Button) getView().findViewById(
					R.id.btn_req_call_submit);
		}
		return submitButton;
	}

	/**
	 * Checks the fields in order: name, email present, email format, country, phone present, phone
	 * format, message. Only the first failing field gets a message and a not_valid strip; fields
	 * before it are coloured valid and fields after it are left as they were. For example, name
	 * "Ann" with email "ann@x" fails the format check, because EMAIL_ADDRESS needs a dotted
	 * domain.
	 */
	public boolean isValid() {
		boolean validStatus = false;
		// These trimmed copies are kept in fields, and the submit click sends exactly these
		// values.
		name = getEdit_req_call_name().getText().toString().trim();
		email = getEdit_req_call_email().getText().toString().trim();
		phone = getEdit_req_call_phone().getText().toString().trim();
		message = getEdit_req_call_message().getText().toString().trim();
		if (name.equalsIgnoreCase("")) {
			getPerspective().showMessage("Enter name.");
			nameBg.setBackgroundColor(ContextCompat.getColor(getActivity(),
					R.color.not_valid));
		} else {
			nameBg.setBackgroundColor(ContextCompat.getColor(getActivity(),
					R.color.valid));
			if (email.equalsIgnoreCase("")) {
				getPerspective().showMessage("Enter email.");
				emailBg.setBackgroundColor(ContextCompat.getColor(
						getActivity(), R.color.not_valid));
			} else {
				emailBg.setBackgroundColor(ContextCompat.getColor(getActivity(),
						R.color.valid));

				// The format check uses the same trimmed copy that is sent.
				if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
					getPerspective().showMessage("Enter valid email address");
					emailBg.setBackgroundColor(ContextCompat.getColor(
							getActivity(), R.color.not_valid));
				} else {
					emailBg.setBackgroundColor(ContextCompat.getColor(
							getActivity(), R.color.valid));
					// Null covers the time before any spinner selection; the empty string comes
					// from picking row 0.
					if (countryValue == null
							|| countryValue.equalsIgnoreCase("")) {
						getPerspective().showMessage("Please select country");
						countryBg.setBackgroundColor(ContextCompat.getColor(
								getActivity(), R.color.not_valid));
					} else {
						countryBg.setBackgroundColor(ContextCompat.getColor(
								getActivity(), R.color.valid));

						if (phone.equalsIgnoreCase("")) {
							getPerspective().showMessage(
									"Enter phone number.");
							phoneBg.setBackgroundColor(ContextCompat
									.getColor(getActivity(),
											R.color.not_valid));
						} else {
							phoneBg.setBackgroundColor(ContextCompat
									.getColor(getActivity(), R.color.valid));

							// Patterns.PHONE accepts digits with an optional leading + and
							// separators, such as "+1 555-0100", but rejects "abc".
							if (!Patterns.PHONE.matcher(phone).matches()) {
								getPerspective().showMessage(
										"Enter valid phone number.");
								phoneBg.setBackgroundColor(ContextCompat
										.getColor(getActivity(),
												R.color.not_valid));
							} else {
								phoneBg.setBackgroundColor(ContextCompat
										.getColor(getActivity(),
												R.color.valid));

								if (message.equalsIgnoreCase("")) {
									getPerspective().showMessage(
											"Enter message.");
									messageBg.setBackgroundColor(ContextCompat
											.getColor(getActivity(),
													R.color.not_valid));
								} else {
									messageBg.setBackgroundColor(ContextCompat
											.getColor(getActivity(), R.color.valid));
									// The only place validStatus becomes true, reached only after
									// every earlier check has passed.
									validStatus = true;
								}
							}
						}
					}
				}
			}
		}
		return validStatus;
	}
}
