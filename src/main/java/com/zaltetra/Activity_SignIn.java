/*
 * Signs a user in. The button validates email and password, then sendLoginRequest posts them with
 * a device id and type to the login endpoint and shows a LoadingDialog until a Volley listener
 * dismisses it. A reply without a true "error" starts Perspective with FLAG_ACTIVITY_CLEAR_TOP. It
 * then stores the profile fields and token in the "ODW" preferences, sets "ISLOGGED" to true and
 * sets "reset" to false. The device id is copied from Perspective.deviceToken in onCreate and
 * replaced by "na" at click time when null or empty. The forgot-password text opens
 * Activity_ForgotPassword, and the contact icons show alerts through CustomAlertFragment.
 */
package com.zaltetra;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zaltetra.base.ApiUrls;
import com.zaltetra.base.AppController;
import com.zaltetra.fragments.CustomAlertFragment;
import com.zaltetra.progress.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_SignIn extends FragmentActivity {

	/**
	 * email and password are filled by validateInputs on each click; deviceId and deviceType are
	 * set in onCreate.
	 */
	String              email,password,deviceId, deviceType;
	Button              signInButton;
	EditText            emailField, passwordField;
	ImageView           callImage, mailImage, whatsAppImage;
	TextView            forgotPasswordText;
	RelativeLayout      layout;
	Context             context = this;
	View                emailBorderView, passwordBorderView;
	SharedPreferences   preferences;
	LoadingDialog       progressDialog;
	/**
	 * Used both as the log tag and as the analytics screen name.
	 */
	String              logTag  = "Login";
	/**
	 * The latest contact alert added, checked by the icon handlers before they add another.
	 */
	CustomAlertFragment alertFragment;

	/**
	 * Posts the four values as form fields under the queue tag "req_login", with one attempt only
	 * because of the policy below.
	 */
	private void sendLoginRequest(final String email, final String password,
			final String deviceId, final String deviceType)
	{
		progressDialog.show();

		StringRequest strReq = new StringRequest(Method.POST,
				ApiUrls.loginUrl, new Response.Listener<String>() {
			@Override
			public void onResponse(String response)
			{
				// The response carries the session token, so its body is not logged
				Log.d("Login", "Login Response received");
				// Dismissed before parsing, so a parse failure still closes the dialog.
				progressDialog.dismiss();
				Log.i(logTag, "AppConfig url login " + ApiUrls.loginUrl);

				try {
					JSONObject jObj  = new JSONObject(response);
					// A reply without "error" is treated as success. Every profile key read below,
					// including "token", is then required: one missing key throws, nothing is
					// stored, and the user stays here and is told something went wrong.
					boolean    error = false;

					// check for error
					if (jObj.has("error"))
					{
						// Only a present and true "error" leads to the else branch; "error": false
						// behaves like a missing key.
						error = jObj.getBoolean("error");
						Log.d(logTag, "Value of error : " + error);

					}

					// Check for error node in json
					if (!error) {
						// user successfully logged in
						// Create login session
						String loginId = jObj.getString("login_id");
						String name = jObj.getString("name");
						// This local hides the email parameter, so the address stored below is the
						// server's value, not the typed one.
						String email = jObj.getString("email");
						String country = jObj.getString("country");
						String phone = jObj.getString("phone");
						String webName = jObj.getString("web_sort_name");
						String image = jObj.getString("profile_img_url");
						String token = jObj.getString("token");

						showMessage("Login Successfully");
						resetPasswordToPrefs(false);

						try {
							Intent intent = new Intent(context, Perspective.class);
							// If a Perspective is already in the task, the activities above it are
							// closed rather than a second one being stacked on top.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							finish();
						} catch (Exception e) {
							e.printStackTrace();
						}

						// finish() only schedules the close, so these writes still run after
						// Perspective has been started. They use apply, which returns at once and
						// writes in the background.
						addLoginDetailToPrefs(true);
						getPreferences().edit().putString("loginid", loginId)
								.putString("name", name).putString("email", email)
								.putString("country", country)
								.putString("phone", phone)
								.putString("web_name", webName)
								.putString("user_image", image)
								.putString("token", token).apply();
					} else {
						// Error in login. Get the error message
						String errorMsg = jObj.getString("error_msg");
						// The server's message is shown as a long toast; a missing "error_msg"
						// throws and goes to the catch below.
						Toast.makeText(getApplicationContext(), errorMsg,
								Toast.LENGTH_LONG).show();
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					showMessage("Something went wrong, please try after some time.");
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error)
			{
				// Timeouts and failed connections land here after the single attempt.
				Log.e("Login", "Login Error: " + error.getMessage());
				progressDialog.dismiss();
				showMessage("Unable to fetch data from Server. Check internet connection.");
			}
		})
		{
			@Override
			protected Map<String, String> getParams()
			{
				Map<String, String> params = new HashMap<String, String>();
				params.put("email", email);
				params.put("password", password);
				params.put("device_id", deviceId);
				params.put("device_type", deviceType);

				return params;
			}
		};
		// Zero retries and a rethrowing retry mean Volley gives up after the first
		// DEFAULT_TIMEOUT_MS timeout.
		RetryPolicy policy = new RetryPolicy() {
			@Override
			public int getCurrentTimeout()
			{
				return DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;
			}

			@Override
			public int getCurrentRetryCount()
			{
				return 0;
			}

			@Override
			public void retry(VolleyError error) throws VolleyError
			{
				throw error;
			}
		};
		strReq.setRetryPolicy(policy);
		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(strReq, "req_login");
	}

	/**
	 * Trims both fields into email and password, then checks in order: empty email, email failing
	 * Patterns.EMAIL_ADDRESS, empty password. The first failure focuses its field, shows a message
	 * and paints its border not_valid, and the later checks are skipped. While the email is wrong,
	 * the password border is left as it was. It returns true only when all three checks pass.
	 */
	private boolean validateInputs()
	{
		boolean isValidInput = false;
		email = getEdit_email().getText().toString().trim();
		password = getEdit_password().getText().toString().trim();
		if (email.equalsIgnoreCase(""))
		{
			getEdit_email().requestFocus();
			showMessage("Enter email address.");
			emailBorderView.setBackgroundColor(ContextCompat.getColor(context, R.color.not_valid));
		}
		else
		{
			emailBorderView.setBackgroundColor(ContextCompat.getColor(context, R.color.valid));
			if (!Patterns.EMAIL_ADDRESS.matcher(email).matches())
			{
				getEdit_email().requestFocus();
				showMessage("Email address is not valid.");
				emailBorderView.setBackgroundColor(ContextCompat.getColor(context, R.color.not_valid));
			}
			else
			{
				emailBorderView.setBackgroundColor(ContextCompat.getColor(context, R.color.valid));
				if (password.equalsIgnoreCase(""))
				{
					getEdit_password().requestFocus();
					showMessage("Enter password");
					passwordBorderView.setBackgroundColor(ContextCompat.getColor(context, R.color.not_valid));
				}
				else
				{
					passwordBorderView.setBackgroundColor(ContextCompat.getColor(context, R.color.valid));
					isValidInput = true;
				}
			}
		}
		return isValidInput;
	}

	private void hideKeyboard()
	{
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard using the root layout's window token.
		inputMethodManager.hideSoftInputFromWindow(
				findViewById(R.id.layout_login).getWindowToken(), 0);
	}

	/**
	 * Adds the alert to container_full on the back stack so Back removes it; index 1 pairs with
	 * the phone, 2 with the e-mail.
	 */
	public void addCustomAlertFragment(int index, String msg)
	{
		alertFragment = new CustomAlertFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("index", index);
		bundle.putString("msg", msg);
		alertFragment.setArguments(bundle);
		getSupportFragmentManager().beginTransaction()
				.add(R.id.container_full, alertFragment, CustomAlertFragment.TAG)
				.addToBackStack(CustomAlertFragment.TAG).commit();
	}

	/**
	 * Writes the "ISLOGGED" flag with apply, so the call returns before the write reaches disk.
	 */
	public void addLoginDetailToPrefs(boolean isLogged)
	{
		getPreferences().edit().putBoolean("ISLOGGED", isLogged).apply();
	}

	/**
	 * These readers return "" when the key is absent; nothing in this class writes these keys.
	 */
	public String getAppEmail()
	{
		return getPreferences().getString("app_email", "");
	}

	public String getAppPhone()
	{
		return getPreferences().getString("app_phone", "");
	}

	/**
	 * Each view getter looks its id up once and caches the result; a null result is looked up
	 * again on the next call, so the getters need setContentView first.
	 */
	public Button getBtn_signin()
	{
		if (signInButton == null)
		{
			signInButton = (Button) findViewById(R.id.btn_signin);
		}
		return signInButton;
	}

	public EditText getEdit_email()
	{
		if (emailField == null)
		{
			emailField = (EditText) findViewById(R.id.edit_email);
		}
		return emailField;
	}

	public EditText getEdit_password()
	{
		if (passwordField == null)
		{
			passwordField = (EditText) findViewById(R.id.edit_password);
		}
		return passwordField;
	}

	public ImageView getImg_signin_call()
	{
		if (callImage == null)
		{
			callImage = (ImageView) findViewById(R.id.img_signin_call);
		}
		return callImage;
	}

	public ImageView getImg_signin_mail()
	{
		if (mailImage == null)
		{
			mailImage = (ImageView) findViewById(R.id.img_signin_mail);
		}
		return mailImage;
	}

	public ImageView getImg_whatsapp()
	{
		if (whatsAppImage == null)
		{
			whatsAppImage = (ImageView) findViewById(R.id.img_whatsapp);
		}
		return whatsAppImage;
	}

	public RelativeLayout getLayout_login()
	{
		if (layout == null)
		{
			layout = (RelativeLayout) findViewById(R.id.layout_login);
		}
		return layout;
	}

	/**
	 * The same private "ODW" file that Activity_ForgotPassword uses.
	 */
	public SharedPreferences getPreferences()
	{
		if (preferences == null)
		{
			preferences = getSharedPreferences("ODW", Context.MODE_PRIVATE);
		}
		return preferences;
	}

	public TextView getTxt_frogot_password()
	{
		if (forgotPasswordText == null)
		{
			forgotPasswordText = (TextView) findViewById(R.id.txt_frogot);
		}
		return forgotPasswordText;
	}

	public String getWhatsAppNumber()
	{
		return getPreferences().getString("whatsapp_no", "");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signin);
		// Created before the click listeners are set, since sendLoginRequest shows it without a
		// null check.
		progressDialog = new LoadingDialog(context);
		emailBorderView = findViewById(R.id.view_signin_email);
		passwordBorderView = findViewById(R.id.view_signin_password);

		// [START shared_tracker]
		// Obtain the shared Tracker instance.
		AppController application    = (AppController) getApplication();
		Tracker       mTracker = application.getDefaultTracker();
		// [END shared_tracker]

		mTracker.setScreenName(logTag);
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		// Copied once here; a token that becomes available later is not picked up while this
		// screen lives.
		deviceId = Perspective.deviceToken;
		deviceType = "android";
		Log.d(logTag, "deviceID : " + deviceId);

		getBtn_signin().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Replaces a null or empty id with "na", so the device_id parameter is never null
				// or "".
				if (deviceId == null || deviceId.equalsIgnoreCase(""))
				{
					deviceId = "na";
				}
				if (validateInputs())
				{
					sendLoginRequest(email, password, deviceId, deviceType);
				}
				// Runs after every click, whether or not the inputs were valid.
				hideKeyboard();
			}
		});

		getTxt_frogot_password().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(context, Activity_ForgotPassword.class);
				// This screen stays on the back stack, so Back from the reset screen returns here.
				startActivity(intent);
			}
		});

		getImg_signin_call().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// A visible alert is popped first so the new alert does not stack on top of it;
				// index 1 shows the stored phone.
				if(alertFragment != null && alertFragment.isVisible())
				{getSupportFragmentManager().popBackStackImmediate();
					addCustomAlertFragment(1,getAppPhone());
				}

				else
					addCustomAlertFragment(1,getAppPhone());
			}
		});

		getImg_signin_mail().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Same handling for the mail icon, with index 2 and the stored app e-mail.
				if(alertFragment != null && alertFragment.isVisible())
				{getSupportFragmentManager().popBackStackImmediate();
					addCustomAlertFragment(2,getAppEmail());
					}

				else
				addCustomAlertFragment(2,getAppEmail());
			}
		});

		getImg_whatsapp().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(context, SavewhatsAppNumber.class);
				// Passes the stored number, "" if none, under the extra "number".
				intent.putExtra("number",getWhatsAppNumber());
				startActivity(intent);
			}
		});

		getLayout_login().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				hideKeyboard();
			}
		});

		// Masks the password characters as they are typed.
		getEdit_password().setTransformationMethod(new PasswordTransformationMethod());

	}

	/**
	 * Uses apply, while Activity_ForgotPassword writes the same "reset" key with commit.
	 */
	public void resetPasswordToPrefs(boolean resetPass)
	{
		getPreferences().edit().putBoolean("reset", resetPass).apply();
	}

	/**
	 * Uses the application context, so the toast can still show after finish().
	 */
	public void showMessage(String s)
	{
		Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT).show();
	}

}
