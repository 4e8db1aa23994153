/*
 * Shows a read-only summary of an order whose values arrive as fragment arguments, and posts a
 * confirmation for it when the user presses confirm. onViewCreated binds the views, reads and
 * normalizes the argument strings, decides which attachment rows appear, fills the text fields and
 * wires the confirm, edit and menu buttons. confirmOrder sends the order id plus the contact email
 * and phone stored by the hosting activity to the confirm URL, with retries turned off. A JSON
 * reply then leads to one of two thank-you screens, depending on login state. Some views are found
 * in onViewCreated; the others are found by getters that keep the first lookup.
 */
package com.zaltetra.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import com.zaltetra.base.ApiUrls;
import com.zaltetra.base.AppController;
import com.zaltetra.progress.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The hosting activity must be a Perspective: getPerspective casts getActivity() to it, and every
 * click handler and network callback goes through that cast.
 */
public class OrderPreviewFragment extends Fragment {

	TextView paperTopicText, typeOfPaperText, deliveryDateText,
			noPagesText, costPerPageText, totalCostText, turnitinCostText,
			grossTotalText;
	Button btnPreviewConfirm, btnPreviewEdit;
	Perspective perspective;
	ImageView previewMenu;
	public static String TAG = "preview";
	LoadingDialog progressDialog;
	/**
	 * These hold the argument strings as received, except that the attachedFile fields are set to
	 * "" when they carry the placeholder "no file selected".
	 */
	String customOrderId, paperTopic, typeOfPaper, deliveryDate,
			noPages, costPerPage, totalCost, successMessage, attachedFile1,
			attachedFile2, attachedFile3, attachedFile4, attachedFile5;
	TextView attachedDoc1Text, attachedDoc2Text, attachedDoc3Text,
			attachedDoc4Text, attachedDoc5Text;
	LinearLayout attachLayout1, attachLayout2, attachLayout3, attachLayout4,
			attachLayout5;
	/**
	 * These are shown as received; the only check is that a reportPriceJson of "0" means no report
	 * charge.
	 */
	String reportWithCurrencyJson, reportPriceJson, grossPriceJson;

	/**
	 * Static, so the value outlives this instance; the edit button sets it to true and nothing in
	 * this class resets it.
	 */
	public static boolean returnToEdit = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_order_preview, container,
				false);
	}

	@Override
	public void onResume() {
		Log.e(TAG, "OnResume Called :");
		super.onResume();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The dialog is created here so that confirmOrder can show it and both of its callbacks
		// can dismiss it.
		progressDialog = new LoadingDialog(getActivity());

		// Google analytics
		AppController application = (AppController) getActivity()
				.getApplication();
		Tracker mTracker = application.getDefaultTracker();
		mTracker.setScreenName("OrderPerview");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		btnPreviewConfirm = (Button) view
				.findViewById(R.id.btn_preview_confirm);

		attachLayout1 = (LinearLayout) view
				.findViewById(R.id.layout_attach_1);
		attachLayout2 = (LinearLayout) view
				.findViewById(R.id.layout_attach_2);
		attachLayout3 = (LinearLayout) view
				.findViewById(R.id.layout_attach_3);
		attachLayout4 = (LinearLayout) view
				.findViewById(R.id.layout_attach_4);
		attachLayout5 = (LinearLayout) view
				.findViewById(R.id.layout_attach_5);

		// getView() already returns the inflated view by the time onViewCreated runs, so these
		// lookups find the same views as those made on view.
		typeOfPaperText = (TextView) getView().findViewById(
				R.id.txt_preview_typeOfPaper);
		deliveryDateText = (TextView) getView().findViewById(
				R.id.txt_preview_deliveryDate);
		paperTopicText = (TextView) getView().findViewById(
				R.id.txt_preview_paperTopic);
		noPagesText = (TextView) getView().findViewById(
				R.id.txt_preview_noOfPages);
		costPerPageText = (TextView) getView().findViewById(
				R.id.txt_preview_costPerPage);
		totalCostText = (TextView) getView().findViewById(
				R.id.txt_preview_totalCost);

		turnitinCostText = (TextView) view
				.findViewById(R.id.txt_preview_turnitinCost);
		grossTotalText = (TextView) view
				.findViewById(R.id.txt_preview_Grosstotal);

		// Without arguments every string stays null; the try block below then fails at the
		// reportPriceJson check, leaving the report and gross fields unset.
		Bundle bundle = getArguments();
		if (bundle != null) {

			customOrderId = bundle.getString("custome_order_id");
			paperTopic = bundle.getString("paperTopic");
			typeOfPaper = bundle.getString("typeOfPaper");
			deliveryDate = bundle.getString("deliveryDate");

			noPages = bundle.getString("noPages");
			costPerPage = bundle.getString("costPerPage");
			totalCost = bundle.getString("totalCost");
			attachedFile1 = bundle.getString("file1");
			attachedFile2 = bundle.getString("file2");
			attachedFile3 = bundle.getString("file3");
			attachedFile4 = bundle.getString("file4");
			attachedFile5 = bundle.getString("file5");

			reportWithCurrencyJson = bundle
					.getString("json_report_with_curr");
			reportPriceJson = bundle.getString("json_report_price");
			grossPriceJson = bundle.getString("jsonGrossPrice");

			// All five file keys must be present: equalsIgnoreCase on a null here runs outside any
			// try block. Replacing the placeholder with "" lets the visibility checks and text
			// fields below test only for empty.
			if (attachedFile1.equalsIgnoreCase("no file selected")) {
				attachedFile1 = "";
			}
			if (attachedFile2.equalsIgnoreCase("no file selected")) {
				attachedFile2 = "";
			}
			if (attachedFile3.equalsIgnoreCase("no file selected")) {
				attachedFile3 = "";
			}
			if (attachedFile4.equalsIgnoreCase("no file selected")) {
				attachedFile4 = "";
			}
			if (attachedFile5.equalsIgnoreCase("no file selected")) {
				attachedFile5 = "";
			}

			Log.e(TAG, "paper Topic " + paperTopic);
			Log.e(TAG, "type Of Paper " + typeOfPaper);
			Log.e(TAG, "delivery Date " + deliveryDate);
			Log.e(TAG, "no Pages " + noPages);
			Log.e(TAG, "cost Per Page " + costPerPage);
			Log.e(TAG, "total Cost " + totalCost);
			Log.e(TAG, "custome order id " + customOrderId);

			Log.e(TAG, "file1 " + attachedFile1);
			Log.e(TAG, "file2 " + attachedFile2);
			Log.e(TAG, "file3 " + attachedFile3);
			Log.e(TAG, "file4 " + attachedFile4);
			Log.e(TAG, "file5 " + attachedFile5);

			Log.e(TAG, "json_report_with_curr " + reportWithCurrencyJson);
			Log.e(TAG, "json_report_price " + reportPriceJson);
			Log.e(TAG, "jsonGrossPrice " + grossPriceJson);

			// show only the attachment rows that have a file

			if (attachedFile1.equalsIgnoreCase("") || attachedFile1.equalsIgnoreCase("no file selected")) {
				attachLayout1.setVisibility(View.GONE);
				attachedFile1 = "";
			}

			// Rows 2 to 5 are only ever switched to VISIBLE, so an empty name leaves them as the
			// layout defines them, while row 1 is hidden above.
			if (!attachedFile2.equalsIgnoreCase("")) {
				attachLayout2.setVisibility(View.VISIBLE);
			}

			if (!attachedFile3.equalsIgnoreCase("")) {
				attachLayout3.setVisibility(View.VISIBLE);
			}
			if (!attachedFile4.equalsIgnoreCase("")) {
				attachLayout4.setVisibility(View.VISIBLE);
			}
			if (!attachedFile5.equalsIgnoreCase("")) {
				attachLayout5.setVisibility(View.VISIBLE);
			}

		}

		// A failure in any setText call skips the fields after it, but the view stays usable and
		// the button listeners below are still attached.
		try {
			paperTopicText.setText(paperTopic);
			typeOfPaperText.setText(typeOfPaper);
			deliveryDateText.setText(deliveryDate);
			noPagesText.setText(noPages);
			costPerPageText.setText(costPerPage);
			totalCostText.setText(totalCost);
			getTxt_preview_attachedDoc_1().setText(attachedFile1);
			getTxt_preview_attachedDoc_2().setText(attachedFile2);
			getTxt_preview_attachedDoc_3().setText(attachedFile3);
			getTxt_preview_attachedDoc_4().setText(attachedFile4);
			getTxt_preview_attachedDoc_5().setText(attachedFile5);

			// Only the exact text "0" counts as no report: "0" shows "No", while "15" shows the
			// currency-formatted reportWithCurrencyJson instead.
			if (reportPriceJson.equalsIgnoreCase("0")) {
				turnitinCostText.setText("No");
			} else {
				turnitinCostText.setText(reportWithCurrencyJson);
			}

			grossTotalText.setText(grossPriceJson);

		} catch (Exception e) {
			e.printStackTrace();
		}

		btnPreviewConfirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Email and phone are read from the activity's preferences at click time, not when
				// the view was created.
				confirmOrder(customOrderId, getPerspective()
						.getAppEmailFromPrefs(), getPerspective()
						.getAppPhoneFromPrefs());

			}
		});

		getBtn_preview_edit().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The flag is set before the fragment closes, so it already holds true when the
				// fragment is removed.
				returnToEdit = true;
				getPerspective().closeCurrentFragment();

			}
		});

		getPreview_menu().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// open the menu owned by the activity
				getPerspective().menuButton.performClick();
			}
		});

	}

	/**
	 * Shows the dialog and queues a form-encoded POST; the three arguments reach getParams through
	 * the closure and are sent as custom_order_id, admin_email and admin_phone. Both callbacks
	 * dismiss the dialog before doing anything else.
	 */
	private void confirmOrder(final String custId, final String contactEmail,
							  final String phone) {

		progressDialog.show();

		StringRequest strReq = new StringRequest(Request.Method.POST, ApiUrls.orderConfirmUrl,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {

						Log.d(TAG, "Preview confirm Response: "
								+ response.toString());
						progressDialog.dismiss();
						Log.i(TAG, "AppConfig url confirm order "
								+ ApiUrls.orderConfirmUrl);

						try {
							// The reply must be a JSON object with a succ_msg key. Invalid JSON or
							// a missing key lands in the catch block, which shows the same
							// connectivity message as a transport error.
							JSONObject jObj = new JSONObject(response);

							successMessage = jObj.getString("succ_msg");
							// A logged-in user's screen also gets the customOrderId field, which
							// holds the same value the click handler passed in as custId.
							if (getPerspective().checkUserLogin()) {

								getPerspective().addThankYouFragment(
										successMessage, customOrderId);
							} else {
								getPerspective().addThanksLoginFragment(
										successMessage);
							}

						} catch (Exception e) {
							getPerspective()
									.showMessage(
											"Unable to fetch data from Server. Check internet connection.");
						}

					}

				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// A transport error logs, closes the dialog and tells the user.
				Log.e(TAG, "Preview confirm Error: " + error.getMessage());
				progressDialog.dismiss();
				getPerspective().showMessage("Unable to fetch data from Server. Check internet connection.");
			}
		}) {

			@Override
			protected Map<String, String> getParams() {

				Map<String, String> params = new HashMap<String, String>();
				params.put("custom_order_id", custId);
				params.put("admin_email", contactEmail);
				params.put("admin_phone", phone);
				return params;
			}

		};

		// retry rethrows at once, so the first timeout or failure goes straight to the error
		// listener. Each attempt waits Volley's default timeout.
		strReq.setRetryPolicy(new RetryPolicy() {

			@Override
			public void retry(VolleyError error) throws VolleyError {
				throw error;
			}

			@Override
			public int getCurrentTimeout() {
				return DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;
			}

			@Override
			public int getCurrentRetryCount() {
				// there are no retries available
				return 0;
			}
		});

		// The tag goes to AppController's queue together with the request.
		String tag_string_req = "req_confirm";
		AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
	}

	/**
	 * The cast result is kept after the first call made while attached; while detached,
	 * getActivity() is null, so null is returned and nothing is kept.
	 */
	public Perspective getPerspective() {
		if (perspective == null) {
			perspective = (Perspective) getActivity();
		}

		return perspective;
	}

	/**
	 * Finds the view on the first call, which needs getView() to be non-null, that is after
	 * onCreateView; later calls return the stored view without a new lookup.
	 */
	public Button getBtn_preview_edit() {
		if (btnPreviewEdit == null) {
			btnPreviewEdit = (Button) getView().findViewById(
					R.id.btn_preview_edit);
		}

		return btnPreviewEdit;
	}

	/**
	 * Same lookup-once pattern as the edit button; the click handler on this view triggers the
	 * activity's menuButton.
	 */
	public ImageView getPreview_menu() {
		if (previewMenu == null) {
			previewMenu = (ImageView) getView().findViewById(
					R.id.preview_menu);
		}

		return previewMenu;
	}

	/**
	 * Each of the five attachment getters uses this pattern for its own row's name text, and
	 * onViewCreated fills all five, including the rows that stay hidden.
	 */
	public TextView getTxt_preview_attachedDoc_1() {
		if (attachedDoc1Text == null) {
			attachedDoc1Text = (TextView) getView().findViewById(
					R.id.txt_preview_attachedDoc_1);
		}

		return attachedDoc1Text;
	}

	public TextView getTxt_preview_attachedDoc_2() {
		if (attachedDoc2Text == null) {
			attachedDoc2Text = (TextView) getView().findViewById(
					R.id.txt_preview_attachedDoc_2);
		}

		return attachedDoc2Text;
	}

	public TextView getTxt_preview_attachedDoc_3() {
		if (attachedDoc3Text == null) {
			attachedDoc3Text = (TextView) getView().findViewById(
					R.id.txt_preview_attachedDoc_3);
		}

		return attachedDoc3Text;
	}

	public TextView getTxt_preview_attachedDoc_4() {
		if (attachedDoc4Text == null) {
			attachedDoc4Text = (TextView) getView().findViewById(
					R.id.txt_preview_attachedDoc_4);
		}

		return attachedDoc4Text;
	}

	public TextView getTxt_preview_attachedDoc_5() {
		if (attachedDoc5Text == null) {
			attachedDoc5Text = (TextView) getView().findViewById(
					R.id.txt_preview_attachedDoc_5);
		}

		return attachedDoc5Text;
	}
}
