/*
 * Shows the logged-in user's referrals in a list whose footer holds their reward point balance,
 * fetched from the server by a POST. onViewCreated builds the list and its footer and forwards
 * header clicks to buttons on the host Perspective activity. It then starts the first load, and
 * the refresh icon repeats it. callReferalList resets both lists and calls loadReferrals, whose
 * listener parses referral rows into referrals and currency reward rows into rewardValues, then
 * sets a new ReferralAdapter. A "logout" key in the response logs the user out instead of showing
 * data.
 */
package com.zaltetra.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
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
import com.zaltetra.adapter.ReferralAdapter;
import com.zaltetra.base.ApiUrls;
import com.zaltetra.base.AppController;
import com.zaltetra.base.Referal;
import com.zaltetra.progress.LoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReferralListFragment extends Fragment {

	/**
	 * Tag for this fragment's response and error log lines.
	 */
	public static String logTag = "referral";
	Perspective perspective;
	ImageView menuIcon, refreshIcon;
	ListView listView;
	/**
	 * referrals backs the list adapter; rewardValues holds the currency-to-points rows, and the
	 * same list object is passed to the check-points screen.
	 */
	List<Referal> referrals, rewardValues;
	View footerView;
	Button addButton;
	/**
	 * Number of referral rows parsed by the last successful load; zero triggers the "No friend
	 * available" message.
	 */
	int referralCount;
	/**
	 * Raw balance text from the server; an empty or "null" value is shown as "00" in the footer.
	 */
	String totalPoints;

	/**
	 * Shown when a request is queued and dismissed by both the success and error listeners.
	 */
	LoadingDialog progressDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_referral, container, false);
	}

	@Override
	public void onViewCreated(View root, Bundle savedInstanceState) {
		super.onViewCreated(root, savedInstanceState);

		// Created before callReferalList runs at the end of this method, because loadReferrals
		// shows it straight away.
		progressDialog = new LoadingDialog(getActivity());

		// Obtain the shared Tracker instance.
		AppController application = (AppController) getActivity()
				.getApplication();
		Tracker mTracker = application.getDefaultTracker();

		mTracker.setScreenName("ReferalList");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The footer is added before any adapter is set; on older platform versions ListView
		// rejects addFooterView after setAdapter.
		footerView = inflater.inflate(R.layout.referral_footerview, null,
				false);
		listView = (ListView) root.findViewById(R.id.list_referral);
		listView.addFooterView(footerView);
		// rewardValues lives as long as the view; reloads clear and refill it. referrals is replaced
		// on each reload, as the shown adapter still reads the old list until the new one is set.
		referrals = new ArrayList<Referal>();
		rewardValues = new ArrayList<Referal>();

		TextView tag = (TextView) root.findViewById(R.id.txt_referal_tag);
		tag.setText(getPerspective().getReferalTextFromPrefs());
		TextView checkPoints = (TextView) root
				.findViewById(R.id.txt_check_points);
		checkPoints.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Passes the current rewardValues list, which stays empty until a response fills
				// it.
				getPerspective().addCheckPointsFragment(rewardValues);
			}
		});
		// These lazy getters call getView(), which is non-null here because onCreateView has
		// already returned the layout.
		getReferal_btn_addnew().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Forwards the tap to the host's button, so the host decides what adding a
				// referral does.
				getPerspective().addNewButton.performClick();
			}
		});
		getReferal_menu().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				getPerspective().menuButton.performClick();
			}
		});
		getReferal_refresh().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				callReferalList();
			}
		});

		callReferalList();
	}

	/**
	 * Both lists start empty, or each refresh would append a second copy of every row.
	 */
	public void callReferalList() {
		referrals = new ArrayList<Referal>();
		rewardValues.clear();
		// The login id from preferences becomes the "loginid" POST parameter.
		loadReferrals(getPerspective().getLoginIdFromPrefs());
	}

	/**
	 * Request to get referral list
	 * */
	private void loadReferrals(final String strLogin) {
		progressDialog.show();

		String tag_string_req = "req_list_referal";

		// The endpoint is the referral list URL with the host's token string appended.
		StringRequest strReq = new StringRequest(
				Method.POST,
				ApiUrls.referralListUrl.concat(getPerspective().addTokenString()),
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						Log.d(logTag, "Add referral Response: " + response);
						progressDialog.dismiss();

						try {
							JSONObject jObj = new JSONObject(response);
							// An expired session is detected only by the presence of the "logout"
							// key, whatever its value.
							if (!jObj.has("logout")) {
								JSONArray arrReferral = jObj
										.getJSONArray("referral_list");
								// Every field is read with getString, so one entry missing a key
								// throws and stops parsing. No new adapter is set, so the rows
								// shown before stay.
								for (int i = 0; i < arrReferral.length(); i++) {
									JSONObject joReferal = arrReferral
											.getJSONObject(i);
									String frndName = joReferal
											.getString("frnd_name");
									String frndEmail = joReferal
											.getString("frnd_email");
									String frndMobile = joReferal
											.getString("frnd_mobile");
									String status = joReferal
											.getString("status");
									String rwardPoint = joReferal
											.getString("rwards_point");
									Referal addReferal = new Referal(frndName,
											frndEmail, frndMobile, status,
											rwardPoint);
									referrals.add(addReferal);
								}
								// Read after the referral loop, so a missing balance key leaves
								// rewardValues empty and the old adapter in place.
								totalPoints = jObj
										.getString("rwards_point_balance");
								JSONArray arrRwardValue = jObj
										.getJSONArray("rwards_value");
								for (int i = 0; i < arrRwardValue.length(); i++) {
									JSONObject joRewardValue = arrRwardValue
											.getJSONObject(i);
									String curr_name = joRewardValue
											.getString("curr_name");
									String curr_value = joRewardValue
											.getString("curr_value");
									String rewards_point = joRewardValue
											.getString("rewards_point");
									// The three-argument Referal constructor stores a reward
									// conversion row rather than a friend.
									Referal valueRefPoint = new Referal(
											curr_name, curr_value,
											rewards_point);
									rewardValues.add(valueRefPoint);
								}
								Log.e(logTag,
										"size of referal points list : "
												+ rewardValues.size());
								referralCount = referrals.size();
								// An empty list still goes on to set an adapter, so rows from an
								// earlier load are cleared and the footer is updated.
								if (referralCount == 0)
									getPerspective().showMessage(
											"No friend available");
								// A JSON null read through getString comes back as the text
								// "null"; for example "120" is shown as is, while "" or "NULL"
								// shows "00".
								if (!totalPoints.equalsIgnoreCase("")
										&& !totalPoints
												.equalsIgnoreCase("null")) {
									((TextView) footerView
											.findViewById(R.id.foot_total_points))
											.setText(totalPoints);
								} else {
									((TextView) footerView
											.findViewById(R.id.foot_total_points))
											.setText("00");
								}
								// A fresh adapter over the newly replaced referrals list, so the
								// previous list is no longer shown.
								listView.setAdapter(new ReferralAdapter(
										getActivity(), referrals));
							} else {
								// Sends the stored login id, the device id and the platform name
								// "android" to the host's logout routine.
								getPerspective().userLogout(
										getPerspective().getLoginIdFromPrefs(),
										getPerspective().getDeviceIDPrefs(),
										"android");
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
						Log.e(logTag, "Add referral Error: " + error.getMessage());
						progressDialog.dismiss();
						// The adapter is left alone, so the old rows stay visible, but
						// rewardValues was already cleared by callReferalList.
						getPerspective().showMessage("Unable to fetch data from Server. Check internet connection.");
					}
				}) {

			@Override
			protected Map<String, String> getParams() {
				// Posting parameters
				Map<String, String> params = new HashMap<String, String>();
				params.put("loginid", strLogin);
				return params;
			}

		};
		// Volley's default timeout, and no retries: the first failure goes to the error listener.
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
	public ImageView getReferal_menu() {
		if (menuIcon == null) {
			menuIcon = (ImageView) getView()
					.findViewById(R.id.referal_menu);
		}
		return menuIcon;
	}

	public Button getReferal_btn_addnew() {
		if (addButton == null) {
			addButton = (Button) getView()
					.findViewById(R.id.referal_btn_addnew);
		}
		return addButton;
	}

	public ImageView getReferal_refresh() {
		if (refreshIcon == null) {
			refreshIcon = (ImageView) getView()
					.findViewById(R.id.referal_refresh);
		}
		return refreshIcon;
	}

}
