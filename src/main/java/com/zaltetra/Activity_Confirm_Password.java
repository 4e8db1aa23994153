/*
 * Runs the second step of a password reset. The user types the emailed verification code, and the
 * server checks it as soon as it reaches five characters; only a match unlocks the new-password
 * fields and the confirm button. The confirm button checks the two passwords locally, then posts
 * them with the email taken from the launching intent. A successful reply carries the account
 * details, which are written to shared preferences before Perspective opens. Both network calls go
 * through the shared AppController queue, show the loading dialog while pending and report results
 * through short toasts, while the contact icons use values read from the same preferences.
 */
package com.zaltetra;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
import com.zaltetra.base.ApiUrls;
import com.zaltetra.base.AppController;
import com.zaltetra.fragments.CustomAlertFragment;
import com.zaltetra.progress.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Confirm_Password extends FragmentActivity {

    /**
     * Held so the anonymous listeners and callbacks can pass the activity wherever a Context is
     * needed; it is assigned at construction, so it is the activity itself.
     */
    Context context = this;
    LoadingDialog loadingDialog;

    SharedPreferences prefs;

    EditText editVerificationCode,editPassword,editConfirmPassword;
    Button btnConfirm;
    TextView txtBackSignin;
    ImageView imgCall,imgWhatsapp,imgMail;
    CustomAlertFragment alertFragment;
    /**
     * Colored bars under the three inputs; each bar switches between the valid and not_valid
     * colors as its check passes or fails.
     */
    View viewCodeStatus,viewPasswordStatus,viewConfirmStatus;

    /**
     * validatePasswords fills password and confirmPassword, and the confirm click handler reads
     * them right after it returns true; email comes from the intent extras and stays null if none
     * were passed.
     */
    String verificationCode,email,password,confirmPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_password);
        loadingDialog = new LoadingDialog(context);
        viewCodeStatus = findViewById(R.id.view_verfiy_code);
        viewPasswordStatus = findViewById(R.id.view_verfiy_password);
        viewConfirmStatus = findViewById(R.id.view_verfiy_confrm);

        // Both server calls and the send-again screen need this email, and no input on this screen
        // lets the user type it.
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            email = extras.getString("email");
        }

        AppController application = (AppController)getApplication();
        Tracker gaTracker = application.getDefaultTracker();
        gaTracker.setScreenName("confirmPassword");
        gaTracker.send(new HitBuilders.ScreenViewBuilder().build());

        editVerificationCode = (EditText)findViewById(R.id.edit_forgot_verification_code);
        editPassword =(EditText)findViewById(R.id.edit_forgot_password);
        editConfirmPassword = (EditText)findViewById(R.id.edit_forgot_confirm_password);
        btnConfirm = (Button)findViewById(R.id.btn_forgot_confirm);
        txtBackSignin =(TextView)findViewById(R.id.txt_back_signin);
        imgCall = (ImageView)findViewById(R.id.img_forgotConfm_call);
        imgMail =(ImageView)findViewById(R.id.img_forgotConfm_mail);

        // Starts locked so no password can be sent before the code is confirmed; only a successful
        // verifyCode reply unlocks the inputs again. It must run after the views are looked up, or
        // it would dereference null fields.
        disableInputs();

        txtBackSignin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // validatePasswords also copies the field texts into password and confirmPassword,
                // which is why those fields, not the EditTexts, are passed on.
                if(validatePasswords()) {
                    resetPassword(email,password,confirmPassword);
                }
            }
        });

        editVerificationCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires on every edit. A text of exactly five characters sends a verification
                // request, for example when the fifth digit is typed or a five-character code is
                // pasted. Any other length, including deleting back to four, locks the password
                // inputs again, and every edit that lands on five characters sends a fresh
                // request.
                verificationCode = editVerificationCode.getText().toString();

                if(editVerificationCode.length()==5) {
                    if (!verificationCode.equalsIgnoreCase("")) {
                        verifyCode(email, verificationCode);
                    } else {
                        showMessage("Enter verification code");
                    }
                }
                else{
                    disableInputs();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        imgCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If an alert is already on screen it is popped first, so pressing icons
                // repeatedly replaces the alert instead of stacking several; index 1 goes with the
                // stored app phone.
                if(alertFragment != null && alertFragment.isVisible()) {
                    getSupportFragmentManager().popBackStackImmediate();
                    addCustomAlertFragment(1, getAppPhone());
                }else{
                    addCustomAlertFragment(1, getAppPhone());
                }
            }
        });

        imgMail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same replacement logic as the call icon, with index 2 and the stored app email.
                if(alertFragment != null && alertFragment.isVisible()) {
                    getSupportFragmentManager().popBackStackImmediate();
                    addCustomAlertFragment(2, getAppEmail());
                }else {
                    addCustomAlertFragment(2, getAppEmail());
                }
            }
        });

        RelativeLayout layoutTouch = (RelativeLayout)findViewById(R.id.layout_confirm_password);
        // Tapping empty space on the root layout dismisses the soft keyboard.
        layoutTouch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        });

        TextView txtSendAgain = (TextView)findViewById(R.id.txt_send_again);
        txtSendAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Sends the same email back to the forgot-password screen so a new code can be
                // requested without retyping it, and finishes this screen so it is not left
                // underneath.
                Bundle bundle = new Bundle();
                bundle.putString("email",email);
                Intent intent = new Intent(getBaseContext(),Activity_ForgotPassword.class);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
            }
        });

        editPassword.setTransformationMethod(new PasswordTransformationMethod());
        editConfirmPassword.setTransformationMethod(new PasswordTransformationMethod());

        getImg_whatsapp().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The number passed on is the one stored under whatsapp_no, or an empty string if
                // none was saved.
                Intent whatsappIntent = new Intent(context, SavewhatsAppNumber.class);
                whatsappIntent.putExtra("number",getWhatsAppNumber());
                startActivity(whatsappIntent);
            }
        });

    }//end of oncreate

    /**
     * Posts the email and code to the verify endpoint. If code_match is true, it shows the
     * server's mag text, marks the code with the correct icon and valid color, moves focus to the
     * password field and unlocks the inputs. A missing or false code_match shows error_msg and the
     * wrong icon instead. Invalid JSON, or a missing message key, falls into the catch and shows
     * the generic message, and the inputs stay as they were.
     */
    private void verifyCode(final String email,final String code){
        loadingDialog.show();
        StringRequest codeReq = new StringRequest(Request.Method.POST, ApiUrls.forgotPasswordVerifyUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("Verify", "Verify Response: " + response);
                loadingDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    // Defaults to false so that a reply without code_match is treated as a
                    // mismatch.
                    boolean codeMatch = false;

                    if(jsonObject.has("code_match")){
                         codeMatch = jsonObject.getBoolean("code_match");
                    }

                    if(codeMatch){
                        String msg = jsonObject.getString("mag");
                        showMessage(msg);
                        editVerificationCode.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_verify_correct, 0);
                        editVerificationCode.setCompoundDrawablePadding(5);
                        viewCodeStatus.setBackgroundColor(ContextCompat.getColor(context,R.color.valid));
                        editPassword.requestFocus();
                        enableInputs();
                    }
                    else{
                        String msg = jsonObject.getString("error_msg");
                        showMessage(msg);
                        editVerificationCode.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_verify_wrong, 0);
                        editVerificationCode.setCompoundDrawablePadding(5);
                        viewCodeStatus.setBackgroundColor(ContextCompat.getColor(context,R.color.not_valid));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showMessage("Something went wrong, please try after some time.");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Covers timeouts and HTTP errors alike, and dismisses the dialog here too so it
                // does not stay open after a failure.
                showMessage("Server too busy. Please try after sometime.");
                loadingDialog.dismiss();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to server url
                Map<String, String> params = new HashMap<String, String>();
                params.put("email", email);
                params.put("code", code);
                return params;
            }

        };

        // One attempt only: the policy reports zero retries and rethrows from retry, so any
        // timeout or failure goes straight to the error listener above.
        codeReq.setRetryPolicy(new RetryPolicy() {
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
        AppController.getInstance().addToRequestQueue(codeReq, "req_verify");

    }

    /**
     * Posts the email and both passwords to the change endpoint. Unlike verifyCode, it sets no
     * custom retry policy, so Volley's default policy applies. On success it stores the returned
     * account and opens Perspective; otherwise it shows the server's error_msg.
     */
    private void resetPassword(final String email,final String password,final String confirmPassword){
        loadingDialog.show();
        StringRequest codeReq = new StringRequest(Request.Method.POST, ApiUrls.forgotPasswordChangeUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The response carries the session token, so it is not logged
                Log.d("Forgot", "Reset password response received");
                loadingDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    // Defaults to false so that a reply without password_change shows error_msg.
                    boolean passwordChange = false;

                    if(jsonObject.has("password_change")){
                        passwordChange = jsonObject.getBoolean("password_change");
                    }

                    if(passwordChange){
                        // All eight fields are read before anything is saved, so a reply missing
                        // any of them throws JSONException into the catch and leaves the
                        // preferences untouched.
                        String user_id = jsonObject.getString("login_id");
                        String name = jsonObject.getString("name");
                        String email = jsonObject.getString("email");
                        String country = jsonObject.getString("country");
                        String phone = jsonObject.getString("phone");
                        String web_sort_name = jsonObject.getString("web_sort_name");
                        String user_image = jsonObject.getString("profile_img_url");
                        String token = jsonObject.getString("token");
                        showMessage("Password change.");

                        // Clears the reset flag and marks the user as logged in before the profile
                        // values are stored. All three edits use apply, which updates memory at
                        // once and writes to disk in the background, so Perspective already sees
                        // the new values.
                        resetPasswordToPrefs(false);

                        addLoginDetailToPrefs(true);
                        getPreferences().edit().putString("loginid",user_id)
                                .putString("name",name)
                                .putString("email",email)
                                .putString("country",country)
                                .putString("phone",phone)
                                .putString("web_name",web_sort_name)
                                .putString("user_image",user_image)
                                .putString("token",token).apply();

                        // Starts Perspective with no transition animation and finishes this
                        // screen, so Back does not return to the reset form.
                        Intent intent = new Intent(context,Perspective.class);
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                        finish();
                    }else{
                        String msg = jsonObject.getString("error_msg");
                        showMessage(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showMessage("Something went wrong, please try after some time.");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingDialog.dismiss();
                showMessage("Server too busy. Please try after sometime.");
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to server url
                Map<String, String> params = new HashMap<String, String>();
                params.put("email", email);
                params.put("password", password);
                params.put("password_confirm", confirmPassword);
                return params;
            }
        };
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(codeReq, "req_resetPassword");

    }

    /**
     * Called from onCreate and on every code edit whose length is not five.
     */
    private void disableInputs(){
        editPassword.setEnabled(false);
        editConfirmPassword.setEnabled(false);
        btnConfirm.setEnabled(false);
    }

    private void enableInputs(){
        editPassword.setEnabled(true);
        editConfirmPassword.setEnabled(true);
        btnConfirm.setEnabled(true);
    }

    /**
     * Checks in a fixed order and stops at the first failure: a blank password, then fewer than
     * six characters, then a case-sensitive mismatch with the confirmation, which also shakes that
     * field. For example, "abc12" fails the length check and turns the password bar to not_valid.
     * "abc123" with "ABC123" passes the length check but fails the match.
     */
    private boolean validatePasswords(){
        password = editPassword.getText().toString();
        confirmPassword = editConfirmPassword.getText().toString();

        if(password.equalsIgnoreCase("")){
            editPassword.requestFocus();
            showMessage("Enter password.");
            viewPasswordStatus.setBackgroundColor(ContextCompat.getColor(context,R.color.not_valid));
            return false;
        }
        else{
            // The bar is set to valid before the length check, so a later failure simply
            // overwrites it; the confirm bar changes only once the password itself passes.
            viewPasswordStatus.setBackgroundColor(ContextCompat.getColor(context,R.color.valid));
            if(password.length()<6){
                editPassword.requestFocus();
                showMessage("Minimum 6 characters.");
                viewPasswordStatus.setBackgroundColor(ContextCompat.getColor(context,R.color.not_valid));
                return false;
            }
            else{
                viewPasswordStatus.setBackgroundColor(ContextCompat.getColor(context,R.color.valid));
                if(!password.equals(confirmPassword)){
                    editConfirmPassword.requestFocus();

                    Animation shakeAnim = AnimationUtils.loadAnimation(context,R.anim.shake);
                    editConfirmPassword.startAnimation(shakeAnim);

                    showMessage("Password not match.");
                    viewConfirmStatus.setBackgroundColor(ContextCompat.getColor(context,R.color.not_valid));
                    return false;
                }
                else{
                    viewConfirmStatus.setBackgroundColor(ContextCompat.getColor(context,R.color.valid));
                    return true;
                }
            }
        }
    }

    /**
     * Hides the keyboard for the window that holds the root layout.
     */
    private void hideKeyboard(){
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        RelativeLayout layoutCreateAccount = (RelativeLayout)findViewById(R.id.layout_confirm_password);
        imm.hideSoftInputFromWindow(layoutCreateAccount.getWindowToken(), 0);
    }

    /**
     * Looked up lazily because onCreate never assigns imgWhatsapp directly.
     */
    public ImageView getImg_whatsapp() {
        if(imgWhatsapp == null){
            imgWhatsapp = (ImageView)findViewById(R.id.img_whatsapp);
        }
        return imgWhatsapp;
    }

    /**
     * Caches the private preferences file on first use; every read and write in this class goes
     * through it.
     */
    public SharedPreferences getPreferences() {
        if(prefs == null){
            prefs = getSharedPreferences("ODW", MODE_PRIVATE);
        }
        return prefs;
    }

    /**
     * Creates a new alert on each call and keeps it in alertFragment so the icon handlers can find
     * it later. Adding it to the back stack lets popBackStackImmediate or the Back key remove it.
     */
    public void addCustomAlertFragment(int index,String msg){
        alertFragment = new CustomAlertFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("index",index);
        bundle.putString("msg",msg);
        alertFragment.setArguments(bundle);

        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.container_full,alertFragment, CustomAlertFragment.TAG).
                addToBackStack(CustomAlertFragment.TAG).commit();
    }


    /**
     * This and the next two getters return an empty string when their key has never been saved.
     */
    public String getWhatsAppNumber() {
        return getPreferences().getString("whatsapp_no","");
    }

    public String getAppEmail() {
        return getPreferences().getString("app_email","");
    }

    public String getAppPhone() {
        return getPreferences().getString("app_phone","");
    }

    /**
     * Writes the ISLOGGED flag, which this class sets to true after a successful reset.
     */
    public void addLoginDetailToPrefs(boolean isLogged){
        getPreferences().edit().putBoolean("ISLOGGED",isLogged).apply();
    }

    public void resetPasswordToPrefs(boolean reset){
        getPreferences().edit().putBoolean("reset",reset).apply();
    }

    /**
     * Shows a short toast and cancels it 800 ms later through a Handler bound to the calling
     * thread's looper.
     */
    public void showMessage(String msg){
        final Toast toast = Toast.makeText(context,msg,Toast.LENGTH_SHORT);
        toast.show();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                toast.cancel();
            }
        },800);
    }
}
