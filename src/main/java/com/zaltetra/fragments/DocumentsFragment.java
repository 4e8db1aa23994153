/*
 * Shows the file names of one order in a list and downloads the one tapped. onViewCreated reads
 * link, loginId and orderId from the arguments and starts loadDocuments, which posts them to the
 * order details endpoint. The response picks a name array and a base download link according to
 * link, stores both in fields and sets the list's adapter. A tap takes the name at that position
 * from fileNames, and downloadFile appends it, encoded, to the stored link.
 */
package com.zaltetra.fragments;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists one order's delivered files ("link" 0) or uploaded files ("link" 1) from order_details;
 * tapping a name downloads it into the public Downloads folder through the DownloadManager.
 */
public class DocumentsFragment extends Fragment {

	public static String TAG = "documents";

	Perspective perspective;
	LoadingDialog loadingDialog;
	/**
	 * 0 for delivered files and any other value for uploaded ones; a missing argument reads as 0.
	 */
	int link;
	/**
	 * downloadLink stays null until a response arrives, and the list has no rows before then.
	 */
	String loginId, orderId, downloadLink;
	/**
	 * Backs the list's adapter, so a tapped list position is an index into this list.
	 */
	List<String> fileNames;

	ListView documentsList;
	TextView titleText;
	ImageView menuIcon;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_documents, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		Tracker tracker = ((AppController) getActivity().getApplication()).getDefaultTracker();
		tracker.setScreenName("Documents");
		tracker.send(new HitBuilders.ScreenViewBuilder().build());

		loadingDialog = new LoadingDialog(getActivity());
		fileNames = new ArrayList<>();

		// Keys as Perspective.addDetail_DocumentsFragment puts them.
		Bundle bundle = getArguments();
		if (bundle != null) {
			link = bundle.getInt("link");
			loginId = bundle.getString("loginId");
			orderId = bundle.getString("orderId");
		}

		getTxt_documents_title().setText(link == 0 ? "Delivered Documents" : "Uploaded Documents");

		getDocuments_menu().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the drawer by clicking Perspective's own menu button, so both controls
				// share one path.
				getPerspective().menuButton.performClick();
			}
		});

		getList_documents().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				downloadFile(fileNames.get(position));
			}
		});

		loadDocuments(loginId, orderId);
	}

	/**
	 * Hands link + name to the system DownloadManager, saved under the name in Downloads.
	 */
	private void downloadFile(String fileName) {
		try {
			// For a link ending in a slash and the name "my file.pdf", the request goes to the
			// link plus "my%20file.pdf", while the saved file keeps the space.
			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadLink + Uri.encode(fileName)));
			request.setTitle(fileName);
			request.setDescription("Order document");
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

			DownloadManager manager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
			manager.enqueue(request);
			getPerspective().showMessage("Downloading " + fileName + " to Downloads.");
		} catch (Exception e) {
			e.printStackTrace();
			getPerspective().showMessage("Unable to download " + fileName + ".");
		}
	}

	private void loadDocuments(final String loginId, final String orderId) {

		loadingDialog.show();

		// The session token rides on the URL; the login and order ids go in the body.
		StringRequest strReq = new StringRequest(Request.Method.POST,
				ApiUrls.orderDetailsUrl.concat(getPerspective().addTokenString()), new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				Log.d(TAG, "Documents Response: " + response);
				// Dismissed before the isAdded check, so a detached fragment does not leave the
				// dialog open.
				loadingDialog.dismiss();
				if (!isAdded())
					return;

				try {
					JSONObject jsonResponse = new JSONObject(response);
					// A "logout" key means the server ended the session.
					if (!jsonResponse.has("logout")) {
						JSONArray names;
						if (link == 0) {
							// Delivered names sit one level deeper, under delivered_files.obj,
							// while uploaded names are directly under file1.
							names = jsonResponse.getJSONObject("delivered_files").getJSONArray("obj");
							downloadLink = jsonResponse.getString("delivered_files_downlode_link");
						} else {
							names = jsonResponse.getJSONArray("file1");
							downloadLink = jsonResponse.getString("uploded_files_downlode_link");
						}

						// Cleared first, so a repeated load replaces the old names instead of
						// adding to them.
						fileNames.clear();
						for (int i = 0; i < names.length(); i++)
							fileNames.add(names.getString(i));

						getList_documents().setAdapter(new ArrayAdapter<String>(getActivity(),
								R.layout.custom_document, R.id.txt_custom_document_name, fileNames));

						// An empty array still gets an empty adapter, followed by the message.
						if (fileNames.size() == 0)
							getPerspective().showMessage("No data available.");
					} else {
						// Ends the session with the stored login id, the device id and the
						// platform name.
						getPerspective().userLogout(getPerspective().getLoginIdFromPrefs(),
								getPerspective().getDeviceIDPrefs(), "android");
					}
				} catch (JSONException e) {
					// Malformed JSON or a missing key leaves the list as it was and shows no
					// message; the dialog is already closed.
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e(TAG, "Documents Error: " + error.getMessage());
				loadingDialog.dismiss();
				getPerspective().showMessage("Unable to fetch data from Server. Check internet connection.");
			}
		}) {

			@Override
			protected Map<String, String> getParams() {
				// Sent as form fields in the POST body.
				Map<String, String> params = new HashMap<String, String>();
				params.put("loginid", loginId);
				params.put("order_id", orderId);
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
				// Volley calls retry after a failed attempt; throwing here passes that error
				// straight to onErrorResponse.
				throw error;
			}
		});

		AppController.getInstance().addToRequestQueue(strReq, "req_documents");
	}

	public Perspective getPerspective() {
		if (perspective == null) {
			// Casts the host once and caches it; the host must be Perspective.
			perspective = (Perspective) getActivity();
		}
		return perspective;
	}

	/**
	 * Lazy view getters; call them only after onCreateView has returned the view.
	 */
	public ListView getList_documents() {
		if (documentsList == null) {
			documentsList = (ListView) getView().findViewById(R.id.list_documents);
		}
		return documentsList;
	}

	public TextView getTxt_documents_title() {
		if (titleText == null) {
			titleText = (TextView) getView().findViewById(R.id.txt_documents_title);
		}
		return titleText;
	}

	public ImageView getDocuments_menu() {
		if (menuIcon == null) {
			menuIcon = (ImageView) getView().findViewById(R.id.documents_menu);
		}
		return menuIcon;
	}
}
