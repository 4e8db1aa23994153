/*
 * Lets a user ask the server for a password-reset mail and, once the server confirms the mail was
 * sent, moves on to Activity_Confirm_Password with the address. A submit click runs validateEmail,
 * which stores the checked text in the email field. sendResetRequest then posts that address with
 * the stored app e-mail and shows a LoadingDialog until one of the two Volley listeners dismisses
 * it. On success the "reset" flag and "forgot_email" are written to the "ODW" preferences, the
 * same file Activity_SignIn uses. The call and mail icons show a CustomAlertFragment with a stored
 * contact value, and the WhatsApp icon opens SavewhatsAppNumber.
 */
package com.zaltetra;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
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

public class Activity_ForgotPassword extends FragmentActivity {

	Button              submitButton;
	EditText            emailField;
	TextView            backToSignInText;
	ImageView           callImage, mailImage, whatsAppImage;
	RelativeLayout      layout;
	/**
	 * Public and static; used as the log tag for this screen's start and its request parameters.
	 */
	public static String forgotPasswordTag = "forgot_password";
	/**
	 * Holds the address last read by validateEmail, or the one passed in through the "email"
	 * extra, until the next submit click reads the field again.
	 */
	String              email;
	LoadingDialog       progressDialog;
	SharedPreferences    preferences;
	Context              context = this;
	View                 emailBorderView;
	/**
	 * The latest alert added, kept so a second icon tap can tell whether one is already visible
	 * and pop it first.
	 */
	CustomAlertFragment alertFragment;

	/**
	 * Posts email and adminEmail to the reset endpoint through the shared Volley queue under the
	 * tag "req_forgot". The dialog shown here is dismissed in both listeners, so either outcome
	 * closes it.
	 */
	private void sendResetRequest(final String email, final String adminEmail)
	{
		progressDialog.show();

		StringRequest strReq = new StringRequest(Method.POST,
				ApiUrls.forgotPasswordUrl,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response)
					{
						Log.d("Forgot", "Forgot password Response: " + response);
						progressDialog.dismiss();

						try
						{
							JSONObject jObj  = new JSONObject(response);
							// A reply without "mail_send" counts as not sent and takes the else
							// branch, which then needs "error_msg". If that key is absent too, the
							// JSONException is printed and the user is told something went wrong.
							boolean    mail = false;

							// check whether the mail was sent
							if (jObj.has("mail_send"))
							{
								mail = jObj.getBoolean("mail_send");
							}

							if (mail)
							{
								String msg = jObj.getString("msg");
								showMessage(msg);
								// Sets "reset" to true with commit, which writes synchronously
								// before the next screen is started; Activity_SignIn sets it back
								// to false after a login.
								resetPasswordToPrefs(true);
								// The field and the email parameter hold the same text here,
								// because the submit click passes the field in.
								getPreferences().edit().putString("forgot_email", Activity_ForgotPassword.this.email).commit();
								Bundle bundle = new Bundle();
								bundle.putString("email", email);
								Intent intent = new Intent(getBaseContext(),
										Activity_Confirm_Password.class);
								intent.putExtras(bundle);
								startActivity(intent);
								// Finishing removes this screen from the back stack, so Back from
								// the confirm screen does not return here.
								finish();
							}
							else
							{
								// Get the error message
								String errorMsg = jObj.getString("error_msg");
								Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG)
										.show();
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
				// A failed connection or timeout lands here after a single attempt, because the
				// policy below never retries.
				Log.e("Forgot", "Login Error: " + error.getMessage());
				progressDialog.dismiss();
				showMessage("Unable to fetch data from Server. Check internet connection.");
			}
		})
		{

			@Override
			protected Map<String, String> getParams()
			{
				// Both values go out as form fields; adminEmail is "" when "app_email" was never
				// stored.
				Map<String, String> params = new HashMap<String, String>();
				params.put("email", email);
				params.put("admin_email", adminEmail);

				Log.d(forgotPasswordTag, "Params : " + params);
				return params;
			}
		};
		// Reports zero retries and rethrows in retry, so Volley gives up after the first
		// DEFAULT_TIMEOUT_MS timeout and calls the error listener.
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
				Log.e("", "RE-TRY -: " + error);
				throw error;
			}
		};
		strReq.setRetryPolicy(policy);
		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(strReq, "req_forgot");
	}

	private boolean validateEmail()
	{
		boolean isValidEmail = false;
		email = getEdit_email().getText().toString();
		if (email.equalsIgnoreCase(""))
		{
			getEdit_email().requestFocus();
			showMessage("Enter email address.");
			emailBorderView.setBackgroundColor(ContextCompat.getColor(context, R.color.not_valid));
		}
		else
		{
			emailBorderView.setBackgroundColor(ContextCompat.getColor(context, R.color.valid));
			if (!Patterns.EMAIL_ADDRESS.matcher(getEdit_email().getText().toString()).matches())
			{
				getEdit_email().requestFocus();
				showMessage("Email address is not valid.");
				emailBorderView.setBackgroundColor(ContextCompat.getColor(context, R.color.not_valid));
			}
			else
			{
				emailBorderView.setBackgroundColor(ContextCompat.getColor(context, R.color.valid));
				isValidEmail = true;
			}
		}

		return isValidEmail;
	}

	/**
	 * Hides the soft keyboard using the root layout's window token; flag 0 puts no condition on
	 * how the keyboard was opened.
	 */
	private void hideKeyboard()
	{
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
				Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(
				findViewById(R.id.layout_forgot).getWindowToken(), 0);
	}

	/**
	 * Adds a new CustomAlertFragment into container_full with the given index and message and puts
	 * the transaction on the back stack, so Back removes the alert. The handlers pass 1 with the
	 * phone and 2 with the e-mail. Only the newest alert is kept in alertFragment.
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
	 * These preference readers return "" when the key is absent; nothing in this class writes the
	 * keys.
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
	 * Each view getter looks its id up once and caches it; a null result is looked up again on the
	 * next call, so the getters only work after setContentView.
	 */
	public Button getBtn_submit()
	{
		if (submitButton == null)
		{
			submitButton = (Button) findViewById(R.id.btn_forgot_submit);
		}
		return submitButton;
	}

	public EditText getEdit_email()
	{
		if (emailField == null)
		{
			emailField = (EditText) findViewById(R.id.edit_forgot_email);
		}
		return emailField;
	}

	public ImageView getImg_forgot_call()
	{
		if (callImage == null)
		{
			callImage = (ImageView) findViewById(R.id.img_forgot_call);
		}
		return callImage;
	}

	public ImageView getImg_forgot_mail()
	{
		if (mailImage == null)
		{
			mailImage = (ImageView) findViewById(R.id.img_forgot_mail);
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

	public RelativeLayout getLayout_forgot()
	{
		if (layout == null)
		{
			layout = (RelativeLayout) findViewById(R.id.layout_forgot);
		}
		return layout;
	}

	/**
	 * Opens the private "ODW" preferences file on first use; Activity_SignIn reads and writes the
	 * same file.
	 */
	public SharedPreferences getPreferences()
	{
		if (preferences == null)
		{
			preferences = getSharedPreferences("ODW", Context.MODE_PRIVATE);
		}
		return preferences;
	}

	public TextView getTxt_back_signin()
	{
		if (backToSignInText == null)
		{
			backToSignInText = (TextView) findViewById(R.id.txt_back_signin);
		}
		return backToSignInText;
	}

	public String getWhatsAppNumber()
	{
		return getPreferences().getString("whatsapp_no", "");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_password);

		Log.e(forgotPasswordTag, "***INSIDE***" + forgotPasswordTag);
		// [START shared_tracker]
		// Obtain the shared Tracker instance.
		AppController application    = (AppController) getApplication();
		Tracker       mTracker = application.getDefaultTracker();
		// [END shared_tracker]

		mTracker.setScreenName("forgotPassword");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		// Looked up directly because validateEmail uses the field without a getter.
		emailBorderView = findViewById(R.id.view_forgot_email);
		// Created before any listener is set, since sendResetRequest shows it without a null
		// check.
		progressDialog = new LoadingDialog(context);
		getBtn_submit().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if (validateEmail())
				{
					// email was just set by validateEmail, so the request sends the validated
					// text.
					sendResetRequest(email, getAppEmail());
				}
			}
		});

		getTxt_back_signin().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(context, Activity_SignIn.class);
				startActivity(intent);
				// Starts a fresh Activity_SignIn and closes this screen.
				finish();
			}
		});

		getImg_forgot_call().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// If an alert is already showing, it is popped from the back stack first so the
				// new one does not stack on top of it; either way a new alert with index 1 and the
				// stored phone is added.
				if(alertFragment != null && alertFragment.isVisible())
					{getSupportFragmentManager().popBackStackImmediate();
					addCustomAlertFragment(1,getAppPhone());
				}
				else
				addCustomAlertFragment(1,getAppPhone());
			}
		});

		getImg_forgot_mail().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Same handling as the call icon, with index 2 and the stored app e-mail.
				if(alertFragment != null && alertFragment.isVisible())
				{getSupportFragmentManager().popBackStackImmediate();
					addCustomAlertFragment(2,getAppEmail());
				}
				else
					addCustomAlertFragment(2,getAppEmail());
			}
		});

		getLayout_forgot().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				hideKeyboard();
			}
		});

		// A caller can prefill the address through the "email" extra; the field is still re-read
		// and validated on submit.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null)
		{
			email = bundle.getString("email");
			getEdit_email().setText(email);
		}

		getImg_whatsapp().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Opens SavewhatsAppNumber with the stored number, "" if none, under the extra
				// "number".
				Intent intent = new Intent(context, SavewhatsAppNumber.class);
				intent.putExtra("number", getWhatsAppNumber());
				startActivity(intent);
			}
		});
	}

	/**
	 * Uses commit, a synchronous write, while Activity_SignIn writes the same key with apply.
	 */
	public void resetPasswordToPrefs(boolean resetPass)
	{
		getPreferences().edit().putBoolean("reset", resetPass).commit();
	}

	/**
	 * Uses the application context, so the toast can still show after this activity finishes.
	 */
	public void showMessage(String s)
	{
		Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT).show();
	}

}
