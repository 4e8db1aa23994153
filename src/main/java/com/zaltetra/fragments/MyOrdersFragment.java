/*
 * Lists the user's orders fetched from the server and lets them be filtered from a search box.
 * onViewCreated sets up the list, the loading dialog and the click handlers, then calls
 * callOrderList, which empties the orders list and has requestOrders POST the login id and a
 * chat-list flag. The response either logs the user out or becomes OrderItem rows shown through
 * OrderListAdapter. Refresh repeats the same fetch.
 */
package com.zaltetra.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zaltetra.Perspective;
import com.zaltetra.R;
import com.zaltetra.adapter.OrderListAdapter;
import com.zaltetra.base.ApiUrls;
import com.zaltetra.base.AppController;
import com.zaltetra.base.OrderItem;
import com.zaltetra.progress.LoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MyOrdersFragment extends Fragment {

	public static String myOrdersTag = "myorders";
	EditText searchEdit;
	ListView ordersList;
	List<OrderItem> orders;
	LoadingDialog progressDialog;
	OrderListAdapter ordersAdapter;
	ImageView menuButton, refreshButton;
	Perspective perspective;
	int orderCount, chatListFlag;
	String comeFrom;

	/**
	 * Needs progressDialog and orders to exist, which onViewCreated ensures before the first call;
	 * the dialog is dismissed on both the success path and the error path.
	 */
	void requestOrders(final String loginID, final String listName) {
		progressDialog.show();

		StringRequest sr = new StringRequest(Request.Method.POST, ApiUrls.orderListUrl.concat(getPerspective().addTokenString()), new Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.d(myOrdersTag, "Add Order Response: " + response);
				progressDialog.dismiss();
				Log.i(myOrdersTag, "AppConfig url my order " + ApiUrls.orderListUrl.concat(getPerspective().addTokenString()));
				try {
					// nextValue reads the first value so an object and an array can be told apart;
					// a body that is neither falls into the array branch, where new JSONArray
					// throws and the catch shows the generic error.
					Object json = new JSONTokener(response).nextValue();
					if (json instanceof JSONObject) {
						JSONObject job = new JSONObject(response);
						// getBoolean throws when "logout" is missing, which also lands in the
						// catch below.
						if (job.getBoolean("logout")) {
							getPerspective().userLogout(getPerspective().getLoginIdFromPrefs(), getPerspective().getDeviceIDPrefs(), "android");
						}

					} else {
						JSONArray jsonArray = new JSONArray(response);

						// Each element needs all seven keys; a missing key or a non-integer
						// admin_chat_value throws and stops the loop, keeping the rows already
						// added.
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonobj = jsonArray.getJSONObject(i);
							String id = jsonobj.getString("id");
							String orderCode = jsonobj.getString("order_code");
							String topic = jsonobj.getString("topic");
							String date = jsonobj.getString("ddate");
							String status = jsonobj.getString("project_status");
							int admin_chat_value = jsonobj.getInt("admin_chat_value");
							String payStatus = jsonobj.getString("pay_status");

							OrderItem order = new OrderItem(id, orderCode, topic, date, status, admin_chat_value, payStatus);
							orders.add(order);
							// The adapter is rebuilt and reattached after every appended row, so
							// the list always shows everything parsed so far.
							ordersAdapter = new OrderListAdapter(getActivity(), orders, comeFrom);
							ordersList.setAdapter(ordersAdapter);
						}
						orderCount = orders.size();
						if (orderCount == 0) {
							getPerspective().showMessage("No order available");
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
					getPerspective().showMessage("Something went wrong, please try after some time.");
				}
			}
		}, new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e(myOrdersTag, "Add referral Error: " + error.getMessage());
				progressDialog.dismiss();
				getPerspective().showMessage("Unable to fetch data from Server. Check internet connection.");
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("loginid", loginID);
				params.put("chat_list", listName);
				Log.d(myOrdersTag, "My Order pramas" + params);
				return params;
			}
		};

		// Zero retries plus a retry method that rethrows means a single timeout or failure goes
		// straight to the error listener instead of being resent.
		sr.setRetryPolicy(new RetryPolicy() {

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

		AppController.getInstance().addToRequestQueue(sr, "req_list_order");
	}

	/**
	 * Clearing first keeps a refresh from appending new rows to the old ones; a flag of 1 sends
	 * "1", and any other value, such as 0 or 2, sends "0".
	 */
	public void callOrderList() {
		orders.clear();

		if (chatListFlag == 1) {
			requestOrders(getPerspective().getLoginIdFromPrefs(), String.valueOf(1));
		} else {
			requestOrders(getPerspective().getLoginIdFromPrefs(), String.valueOf(0));
		}
	}

	/**
	 * These getters look their view up once and cache it; getView must be non-null, so they only
	 * work after onCreateView.
	 */
	public EditText getEdit_myOrderSearch() {
		if (searchEdit == null) {
			searchEdit = (EditText) getView().findViewById(R.id.edit_myOrderSearch);
		}
		return searchEdit;
	}

	public ImageView getOrder_menu() {
		if (menuButton == null) {
			menuButton = (ImageView) getView().findViewById(R.id.order_menu);
		}
		return menuButton;
	}

	public ImageView getOrder_refresh() {
		if (refreshButton == null) {
			refreshButton = (ImageView) getView().findViewById(R.id.order_refresh);
		}
		return refreshButton;
	}

	public Perspective getPerspective() {
		if (perspective == null) {
			perspective = (Perspective) getActivity();
		}
		return perspective;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_myorder, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// ADJUST_PAN pans the window when the keyboard opens instead of resizing the layout.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		// Get tracker.
		Tracker t = ((AppController) getActivity().getApplication()).getDefaultTracker();

		// Set screen name.
		t.setScreenName("MyOrders");

		// Send a screen view.
		t.send(new HitBuilders.ScreenViewBuilder().build());

		// Both are created here because callOrderList, called at the end of this method, uses
		// them.
		orders = new ArrayList<>();
		progressDialog = new LoadingDialog(getActivity());
		ordersList = (ListView) view.findViewById(R.id.list_myOrders);
		view.findViewById(R.id.txt_myOrder_OC).setSelected(true);
		view.findViewById(R.id.txt_myOrder_top).setSelected(true);
		view.findViewById(R.id.txt_myOrder_DD).setSelected(true);
		view.findViewById(R.id.txt_myOrder_paySts).setSelected(true);
		view.findViewById(R.id.txt_myOrder_sts).setSelected(true);

		// Without arguments, the flag is 0 and comeFrom stays null, which every adapter built
		// later receives; a bundle without "chat_list" also yields 0.
		Bundle bundle = getArguments();
		if (bundle != null) {
			chatListFlag = bundle.getInt("chat_list");
			comeFrom = bundle.getString("from");
			Log.e(myOrdersTag, "Chat list : " + chatListFlag);
			Log.e(myOrdersTag, "Come From : " + comeFrom);
		} else {
			chatListFlag = 0;
		}

		getEdit_myOrderSearch().addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// ordersAdapter stays null until a response adds at least one row, so typing
				// before then throws here and the catch ignores it.
				try {
					ordersAdapter.getFilter().filter(s.toString().trim());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		getOrder_menu().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Makes this icon act exactly like a tap on the host's menuButton.
				getPerspective().menuButton.performClick();
			}
		});

		getOrder_refresh().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				callOrderList();
			}
		});
		callOrderList();
	}
}
