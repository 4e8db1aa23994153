/*
 * Runs a chat screen tied to orders: it fetches the user's orders into a spinner, loads the chat
 * history of the chosen order, and sends text messages with an optional file as a multipart POST.
 * onViewCreated builds the shared lists and dialogs, wires the listeners and calls loadOrders.
 * When the fragment receives an order id in its arguments, loadOrders selects that order and loads
 * its chat itself; otherwise a spinner pick calls loadChat. The send button runs validateMessage
 * and then SendChatTask, whose reply goes to handleSendResponse, which reloads the chat and starts
 * a polling timer. chatMessages, selectedOrderId, orderCode and the fileName/filePath pair set by
 * onActivityResult are shared across these steps.
 */
package com.zaltetra.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zaltetra.Perspective;
import com.zaltetra.R;
import com.zaltetra.adapter.ChatAdapter;
import com.zaltetra.adapter.ValueSpinnerAdapter;
import com.zaltetra.base.ApiUrls;
import com.zaltetra.base.AppController;
import com.zaltetra.base.ChatMessage;
import com.zaltetra.base.ValueOption;
import com.zaltetra.progress.LoadingDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatFragment extends Fragment {

	Bundle args;
	Perspective perspective;
	public static String TAG = "chat";
	/**
	 * Starts empty, and validateMessage reads empty as no order picked. A spinner pick sets it to
	 * the option value; arguments set it to the given order id, which loadOrders matches against
	 * labels.
	 */
	String selectedOrderId = "";
	/**
	 * messageText is filled by validateMessage and orderCode by the latest chat history reply;
	 * SendChatTask posts both. filePath is set by onActivityResult.
	 */
	String messageText, filePath, orderId, orderLabel, orderValue,
			attachment, orderCode;
	/**
	 * Index 0 holds the "Select Order ID" placeholder, so the order at server array index i sits
	 * at spinner position i + 1.
	 */
	List<ValueOption> orderOptions;
	/**
	 * One list is reused throughout: every loader clears it before refilling, and each new
	 * ChatAdapter wraps this same instance.
	 */
	List<ChatMessage> chatMessages;
	ValueOption defaultOption;
	LoadingDialog orderLoadingDialog, sendingDialog, chatLoadingDialog;
	ChatAdapter chatAdapter;
	EditText messageInput;
	Button sendButton;
	ImageView chatMenuButton, attachButton;
	Spinner orderSpinner;
	ListView chatList;
	TextView emptyMessageView;
	/**
	 * chatActive is true while the refresh loop runs, and it also stops loadChat from showing its
	 * dialog during polling. orderPreselected tells the spinner listener to skip the load that
	 * loadOrders already makes.
	 */
	boolean chatActive = false, orderPreselected = false;
	String selectedOrderLabel = "";
	/**
	 * Spinner position of the order named in the arguments; it stays at 0, the placeholder, when
	 * no label matches.
	 */
	int selectedOrderIndex;
	StringTokenizer tokenizer;
	String orderPrefix;
	FileBody filePart;
	/**
	 * Set by the attach button to record which picker it launched; onActivityResult uses it to
	 * choose how to resolve the returned URI.
	 */
	boolean usesDocumentPicker = false;
	/**
	 * A non-empty value means an attachment is pending for the next send.
	 */
	String fileName = "";
	File uploadFile;

	/**
	 * Only inflates the layout; views are found later in onViewCreated and by the lazy getters
	 * below.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_chat, container,
				false);
		return rootView;
	}

	// REFRESH CHAT REQUEST

	CountDownTimer refreshTimer;

	/**
	 * Called after a successful send and again from each timer's onFinish, which keeps the loop
	 * going.
	 */
	public void startChatRefresh() {
		chatActive = true;
		Log.d(TAG, "startChatRefresh");
		scheduleChatRefresh();
	}

	public void scheduleChatRefresh() {

		// With 6000 ms in total and a 5000 ms interval, each cycle reloads the chat about once;
		// onFinish then starts a new cycle while chatActive is true, so refreshes repeat roughly
		// every six seconds until chatActive goes false. A timer from an earlier start is cancelled
		// first, so each send leaves one loop running.
		if (refreshTimer != null)
			refreshTimer.cancel();
		refreshTimer = new CountDownTimer(6000, 5000) {
			public void onTick(long millisUntilFinished) {
				Log.d(TAG, "Call Myself after 10 second");
				// The list is emptied before the request goes out, and loadChat's reply clears it
				// again before refilling, so messages are never doubled.
				chatMessages.clear();
				loadChat(getPerspective().getLoginIdFromPrefs(),
						selectedOrderId);
				// loadChat is asynchronous, so this scroll runs against whichever adapter is set
				// at that moment, usually the one from the previous load.
				scrollToBottom();
			}

			public void onFinish() {

				// chatActive stops the refresh loop here. Picking a different order sets it false;
				// onDestroyView sets it false and cancels the timer as well.
				if (chatActive) {
					startChatRefresh();

				} else {
					refreshTimer.cancel();
				}
			}
		};
		refreshTimer.start();

	}

	/**
	 * Setting the flag and cancelling the timer keeps any further tick from calling loadChat once
	 * the views are gone.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		chatActive = false;
		if (refreshTimer != null)
			refreshTimer.cancel();
	}

	/**
	 * Each getter finds its view once and caches it; getView() must be non-null, so they work only
	 * after onCreateView has returned.
	 */
	public Button getBtn_send_chat() {
		if (sendButton == null) {
			sendButton = (Button) getView().findViewById(
					R.id.btn_send_chat);
		}
		return sendButton;
	}

	public ImageView getChat_menu() {
		if (chatMenuButton == null) {
			chatMenuButton = (ImageView) getView().findViewById(
					R.id.chat_menu);
		}
		return chatMenuButton;
	}

	public EditText getEdit_enter_message() {
		if (messageInput == null) {
			messageInput = (EditText) getView().findViewById(
					R.id.edit_enter_message);
		}
		return messageInput;
	}

	/**
	 * Casts the host activity, so the fragment must be hosted by a Perspective or this throws
	 * ClassCastException.
	 */
	public Perspective getPerspective() {
		if (perspective == null) {
			perspective = (Perspective) getActivity();
		}
		return perspective;
	}

	public Spinner getSpin_order_code() {
		if (orderSpinner == null) {
			orderSpinner = (Spinner) getView().findViewById(
					R.id.spin_order_code);
		}
		return orderSpinner;
	}

	/**
	 * Turns the picked URI into a file-system path in filePath and then takes fileName from it.
	 * Plain content and file URIs, or any result from the legacy picker, use the generic branch;
	 * document URIs are resolved by their authority.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		String[] split;
		Uri contentUri;
		String selection;
		String[] selectionArgs;
		// The _data column is where media-style providers expose a file path; every query below
		// projects only this column.
		String column = "_data";
		String[] projection = { column };
		Cursor cursor = null;
		// A cancelled pick skips resolution but still reaches the fileName step below, which then
		// works from whatever filePath already holds.
		if ((data != null) && (data.getData() != null)
				&& (resultCode == Activity.RESULT_OK)) {
			Uri uri = data.getData();
			// Falls into the generic branch unless the document picker was used and the URI is a
			// document URI.
			if ((!this.usesDocumentPicker) || (!DocumentsContract.isDocumentUri(
					this.getActivity(), uri))) {
				if (ContentResolver.SCHEME_CONTENT
						.equalsIgnoreCase(uri.getScheme())) {
					try {
						cursor = this.getActivity().getContentResolver()
								.query(uri, projection, null, null, null);
						if ((cursor != null) && (cursor.moveToFirst())) {
							int column_index = cursor.getColumnIndexOrThrow("_data");
							filePath = cursor.getString(column_index);
						}
					} catch (IllegalArgumentException e) {
						// A provider without a _data column names no file path for this pick.
						e.printStackTrace();
					} finally {
						if (cursor != null) {
							cursor.close();
						}
					}
				} else if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri
						.getScheme())) {
					filePath = uri.getPath();
				}
			} else if ("com.android.externalstorage.documents"
					.equals(uri.getAuthority())) {
				// The id has the form "volume:relative path"; for example "primary:Download/a.pdf"
				// resolves to the external storage directory plus "/Download/a.pdf".
				final String docId = DocumentsContract.getDocumentId(uri);
				split = docId.split(":");
				if ("primary".equalsIgnoreCase(split[0])) {
					filePath = (Environment.getExternalStorageDirectory() + "/" + split[1]);
				} else {
					// For a volume other than primary, a set of candidate storage roots is built
					// from the environment, and each root joined with the relative path is checked
					// for an existing file.
					final Pattern DIR_SEPARATOR = Pattern.compile("/");
					final Set<String> rv = new HashSet<String>();
					final String rawExternalStorage = System
							.getenv("EXTERNAL_STORAGE");
					final String rawSecondaryStoragesStr = System
							.getenv("SECONDARY_STORAGE");
					final String rawEmulatedStorageTarget = System
							.getenv("EMULATED_STORAGE_TARGET");

					// Without an emulated target, the root is EXTERNAL_STORAGE, or
					// "/storage/sdcard0" when that variable is empty too.
					if (TextUtils.isEmpty(rawEmulatedStorageTarget)) {
						if (TextUtils.isEmpty(rawExternalStorage)) {
							rv.add("/storage/sdcard0");
						} else {
							rv.add(rawExternalStorage);
						}

					} else {

						final String rawUserId;

						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
							rawUserId = "";
						} else {
							// From JELLY_BEAN_MR1 on, the last segment of the external storage
							// path counts as a user id if it parses as an integer; for example
							// "/storage/emulated/0" gives "0", so the root becomes
							// EMULATED_STORAGE_TARGET plus "/0".
							final String path = Environment
									.getExternalStorageDirectory()
									.getAbsolutePath();
							final String[] folders = DIR_SEPARATOR.split(path);
							final String lastFolder = folders[folders.length - 1];
							boolean isDigit = false;
							try {
								Integer.valueOf(lastFolder);
								isDigit = true;
							} catch (NumberFormatException ignored) {
							}
							rawUserId = isDigit ? lastFolder : "";

						}
						if (TextUtils.isEmpty(rawUserId)) {
							rv.add(rawEmulatedStorageTarget);
						} else {
							rv.add(rawEmulatedStorageTarget + File.separator
									+ rawUserId);
						}

					}

					// SECONDARY_STORAGE lists several roots joined by File.pathSeparator, and each
					// one is added as a candidate.
					if (!TextUtils.isEmpty(rawSecondaryStoragesStr)) {
						final String[] rawSecondaryStorages = rawSecondaryStoragesStr
								.split(File.pathSeparator);
						Collections.addAll(rv, rawSecondaryStorages);
					}
					// A HashSet has no fixed order, so when several roots hold the file, the root
					// checked last sets filePath.
					String[] temp = rv.toArray(new String[rv.size()]);

					for (int i = 0; i < temp.length; i++) {
						File file = new File(temp[i] + "/" + split[1]);
						if (file.exists())
							filePath = (temp[i] + "/" + split[1]);
					}
				}
			} else if ("com.android.providers.downloads.documents"
					.equals(uri.getAuthority())) {
				String id = DocumentsContract.getDocumentId(uri);
				// The download document id is parsed as a long; a non-numeric id, as newer systems
				// give, throws NumberFormatException and names no file path.
				try {
					contentUri = ContentUris.withAppendedId(
							Uri.parse("content://downloads/public_downloads"),
							Long.valueOf(id));
					cursor = this.getActivity().getContentResolver()
							.query(contentUri, projection, null, null, null);
					if ((cursor != null) && (cursor.moveToFirst())) {
						int column_index = cursor.getColumnIndexOrThrow(column);
						filePath = cursor.getString(column_index);
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			} else if ("com.android.providers.media.documents".equals(uri
					.getAuthority())) {
				final String docId = DocumentsContract.getDocumentId(uri);
				final String[] split1 = docId.split(":");
				// The media document id has the form "type:id". Only image, video and audio are
				// mapped; any other type leaves contentUri null, and no query is made.
				final String type = split1[0];
				// Reset here so that a type outside image, video and audio is seen as unmapped.
				contentUri = null;
				if ("image".equals(type)) {
					contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				} else if ("video".equals(type)) {
					contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				} else if ("audio".equals(type)) {
					contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				}

				// The numeric half of the document id picks the row by its _id.
				selection = "_id=?";
				selectionArgs = new String[] { split1[1] };
				try {
					if (contentUri != null)
						cursor = this.getActivity().getContentResolver()
								.query(contentUri, projection, selection,
										selectionArgs, null);
					if ((cursor != null) && (cursor.moveToFirst())) {
						int column_index = cursor.getColumnIndexOrThrow(column);
						filePath = cursor.getString(column_index);
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			} else if ("com.google.android.apps.docs.storage".equals(uri
					.getAuthority())) {
			}
		}
		try {
			Log.d(TAG, "Real Path 1 : " + filePath);
			// Keeps the text after the last '/', so "/storage/emulated/0/Download/a.pdf" gives
			// "a.pdf". A null filePath throws here, the catch swallows it, and neither the name
			// nor the message is set.
			fileName = filePath.substring(filePath.lastIndexOf('/') + 1,
					filePath.length());
			Log.i("File Name 1 ", fileName);
			this.getPerspective().showMessage(
					"File " + fileName + " Attached.");
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// footerLayout is a static view on Perspective; it is made visible again if an earlier
		// screen hid it.
		if (Perspective.footerLayout.getVisibility() == View.GONE) {
			Perspective.footerLayout
					.setVisibility(View.VISIBLE);

		}

		// Panning lets the keyboard slide the window up instead of resizing it, so the input field
		// stays visible.
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		// Get tracker.
		Tracker t = ((AppController) getActivity().getApplication())
				.getDefaultTracker();

		// Set screen name.
		t.setScreenName("Chat");

		// Send a screen view.
		t.send(new HitBuilders.ScreenViewBuilder().build());

		// Order loading, chat loading and sending each get their own dialog, so each can be shown
		// and dismissed without touching the others.
		orderLoadingDialog = new LoadingDialog(getActivity());
		sendingDialog = new LoadingDialog(getActivity());
		chatLoadingDialog = new LoadingDialog(getActivity());
		emptyMessageView = (TextView) view.findViewById(
				R.id.txt_show_message);

		orderOptions = new ArrayList<ValueOption>();
		chatMessages = new ArrayList<ChatMessage>();

		// The spinner starts on this placeholder, so its listener first shows the "Please select
		// order Id" prompt.
		defaultOption = new ValueOption();
		defaultOption.setValueShow("Select Order ID");
		orderOptions.add(0, defaultOption);

		chatList = (ListView) getView().findViewById(
				R.id.list_chat);
		attachButton = (ImageView) view.findViewById(R.id.img_plus_1);

		
		getChat_menu().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Forwards the tap to the host activity's menu button.
				getPerspective().menuButton.performClick();
			}
		});

		
		getBtn_send_chat().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();

				if (validateMessage()) {
					chatMessages.clear();
					Log.e(TAG, "order_id : " + selectedOrderId);
					Log.e(TAG, "message : " + messageText);
					Log.e(TAG, "orderCode : " + orderCode);
					Log.e(TAG, "user id : " + getPerspective().getLoginIdFromPrefs());
					// Cleared so that every later spinner pick loads its chat in the normal way.
					orderPreselected = false;
					// The result arrives asynchronously; the reload and the refresh loop start in
					// handleSendResponse only if the server reports no error.
					new SendChatTask().execute();
				}
			}
		});

		
		getSpin_order_code().setOnItemSelectedListener(
				new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
											   View view, int position, long id) {
						// Position 0 is the placeholder, so it shows the prompt and hides the list
						// instead of loading a chat.
						if (position != 0) {
							emptyMessageView.setVisibility(View.GONE);
							selectedOrderLabel = orderOptions.get(position)
									.getValueShow();
							selectedOrderId = orderOptions.get(position)
									.getValueOption();
							// Apart from ending the loop, this makes the next loadChat show its
							// loading dialog, since the chat is being loaded fresh.
							chatActive = false;
							// When an order id came in the arguments, loadOrders loads its chat
							// itself after setting the selection, so this listener skips the
							// clear and load of that one selection.
							if (!orderPreselected) {
							chatMessages.clear();
							loadChat(
									getPerspective().getLoginIdFromPrefs(),
									selectedOrderId);
							}
						} else {
							emptyMessageView.setVisibility(View.VISIBLE);
							chatList.setVisibility(View.GONE);
							emptyMessageView.setCompoundDrawablesWithIntrinsicBounds(0,
									R.drawable.message, 0, 0);
							emptyMessageView
									.setText("Please select order Id");
						}
						// Reset after every selection, so only the first selection after
						// loadOrders is skipped.
						orderPreselected = false;
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});

		
		attachButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int PICK_FILE_REQUEST = 1;
				// From KITKAT the chooser uses ACTION_OPEN_DOCUMENT, which returns document URIs;
				// older systems use ACTION_GET_CONTENT. The flag set here steers onActivityResult.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.setType("*/*"); // all files   
					usesDocumentPicker = true;
					startActivityForResult(
							Intent.createChooser(intent, "Select file to upload"),
							PICK_FILE_REQUEST);
				} else {
					usesDocumentPicker = false;
					Intent intent = new Intent();
					intent.setType("*/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(
							Intent.createChooser(intent, "Select file to upload"),
							PICK_FILE_REQUEST);
				}
			}
		});


		
		// Enter on key-down sends the message. Returning false lets the EditText handle the key as
		// well.
		getEdit_enter_message().setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				if ((keyCode == KeyEvent.KEYCODE_ENTER)
						&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
					Log.d(TAG, "enter_key_called");
					getBtn_send_chat().performClick();
				}
				return false;
			}
		});

		args = getArguments();
		if (args != null) {
			selectedOrderId = args.getString("order_id");
			Log.e(TAG,"Order id in chat: " + selectedOrderId);
			// loadOrders only queues a request, and Volley delivers the reply later on the main
			// thread, so orderPreselected is already true when that reply arrives.
			loadOrders(getPerspective().getLoginIdFromPrefs());
			orderPreselected = true;
		} else {
			orderPreselected = false;
			loadOrders(getPerspective().getLoginIdFromPrefs());
		}
	}

	// FETCH CHAT ORDER

	private void loadOrders(final String loginId) {
		chatMessages.clear();

		// With arguments present, the order dialog is neither shown nor dismissed, and the chat
		// dialog from loadChat covers the wait.
		if (args == null)
			orderLoadingDialog.show();

		final String orderListUrl = ApiUrls.chatOrderListUrl
				.concat(getPerspective().addTokenString());

		StringRequest jsonRequest = new StringRequest(com.android.volley.Request.Method.POST, orderListUrl, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.d(TAG, "Chat Response: " + response);
				if (args == null)
				orderLoadingDialog.dismiss();

				try {
					JSONObject jObj = new JSONObject(response);
					// A "logout" key in the reply means the session has ended, and the user is
					// logged out instead of the list being parsed.
					if (!jObj.has("logout")) {
						JSONArray orderArray = jObj.getJSONArray("order_list");
						for (int i = 0; i < orderArray.length(); i++) {
							JSONObject orderObj = orderArray.getJSONObject(i);
							orderLabel = orderObj.getString("valueshow");
							orderValue = orderObj.getString("valueoption");

							ValueOption orderOption = new ValueOption(
									orderLabel, orderValue);
							orderOptions.add(orderOption);
							// The order id from the arguments is matched against the label, either
							// the whole label or the part before ':'. For example, label
							// "A17:Shirt" gives prefix "A17", so an id of "A17" at array index 2
							// sets selectedOrderIndex to 3.
							if (selectedOrderId.equals(orderLabel))
								selectedOrderIndex = i + 1;
							else
							try {
								if (orderLabel.contains(":")) {
									tokenizer = new StringTokenizer(
											orderLabel, ":");
									orderPrefix = tokenizer
											.nextToken();
									// The second token is read and discarded. A label such as
									// "A17:" has only one token, so this throws
									// NoSuchElementException, which is caught before the prefix
									// comparison, and that label never matches.
									tokenizer.nextToken().trim();
									if (selectedOrderId.equals(orderPrefix))
										selectedOrderIndex = i + 1;
								}
							} catch (Exception ee) {
								ee.printStackTrace();
							}}
						ValueSpinnerAdapter adapter = new ValueSpinnerAdapter(
								getContext(), orderOptions);

						getSpin_order_code().setAdapter(adapter);
						// With arguments, the matched position is selected (0 if nothing matched)
						// and the chat loads directly; the listener then skips its own load
						// because orderPreselected is set.
						if (args != null){

							getSpin_order_code().setSelection(
									selectedOrderIndex);
							loadChat(
									getPerspective().getLoginIdFromPrefs(),
									selectedOrderId);
						}
					} else {
						getPerspective().userLogout(
								getPerspective().getLoginIdFromPrefs(),
								getPerspective().getDeviceIDPrefs(), "android");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e(TAG, "Chat Error: " + error.getMessage());
				if (args == null)
				orderLoadingDialog.dismiss();
				// Unlike a failed chat load, a failed order fetch tells the user.
				getPerspective().showMessage("Unable to fetch data from Server. Check internet connection.");
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				// Posting parameters to chat url
				Map<String, String> params = new HashMap<String, String>();
				params.put("loginid", loginId);

				return params;
			}
		};
		// This keeps Volley's default timeout and gives up at the first failure, with no retry. The
		// same policy is set on the chat history request.
		jsonRequest.setRetryPolicy(new RetryPolicy() {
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
		AppController.getInstance().addToRequestQueue(jsonRequest, "req_chat");
	}

	// LOAD CHAT

	private void loadChat(final String loginId, final String chatOrderId) {
		// While polling (chatActive true), no dialog is shown, so the screen does not flash every
		// cycle.
		if (!chatActive)
		chatLoadingDialog.show();

		final String chatHistoryUrl = ApiUrls.chatHistoryUrl
				.concat(getPerspective().addTokenString());

		StringRequest jsonRequest = new StringRequest(com.android.volley.Request.Method.POST, chatHistoryUrl, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {

				Log.d(TAG, "Chat data Response: " + response);
				Log.d(TAG, "Chat URL " + ApiUrls.chatHistoryUrl);

				// Cleared in the reply as well, so each reply replaces the list instead of adding
				// to it.
				chatMessages.clear();

				if (chatLoadingDialog.isShowing())
				chatLoadingDialog.dismiss();

				try {
					JSONObject jObj = new JSONObject(response);
					if (!jObj.has("logout")) {

						// Kept in a field because SendChatTask posts it as "ordercode"; a send
						// therefore relies on a chat load having already run for the order.
						orderCode = jObj.getString("order_code");

						JSONArray chatHistoryArray = jObj
								.getJSONArray("order_chat");
						for (int i = 0; i < chatHistoryArray.length(); i++) {
							JSONObject chatObj = chatHistoryArray
									.getJSONObject(i);

							orderId = chatObj.getString("order_id");
							int isAdmin = chatObj.getInt("admin");
							String customerId = chatObj.getString("cust_id");
							String message = chatObj.getString("message");
							attachment = chatObj.getString("attachment");
							String dateTime = chatObj.getString("datetime");
							String fileName = chatObj.getString("file_name");

							ChatMessage chatData = new ChatMessage(
									orderId, isAdmin, customerId, message,
									attachment, dateTime, orderCode, fileName);

							chatMessages.add(chatData);
						}
						try {
							if (chatMessages.size() == 0) {
								emptyMessageView.setVisibility(View.VISIBLE);
								chatList.setVisibility(View.GONE);
								emptyMessageView.setCompoundDrawablesWithIntrinsicBounds(0,
										R.drawable.ic_no_chat,
										0, 0);
								emptyMessageView.setText("No chat available");}
							else{
								emptyMessageView.setVisibility(View.GONE);
								chatList.setVisibility(View.VISIBLE);
							}
							// A new adapter wraps the same list on every load, and the empty view
							// is swapped in when the order has no messages.
							chatAdapter = new ChatAdapter(getActivity(),
									chatMessages);

							chatList.setAdapter(chatAdapter);
							chatAdapter.notifyDataSetChanged();
							// Asks the host activity to refresh its notification count.
							getPerspective().getNotificationCount(getPerspective().getLoginIdFromPrefs());
						} catch (Exception ee) {
							getPerspective()
									.showMessage(
											"Unable to fetch data from Server. Check internet connection.");
						}
					} else {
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
				Log.e(TAG, "Chat Error: " + error.getMessage());
				if (chatLoadingDialog.isShowing())
				chatLoadingDialog.dismiss();
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				// Posting parameters to chat data url
				Map<String, String> params = new HashMap<String, String>();
				params.put("loginid", loginId);
				params.put("order_id", chatOrderId);
				Log.e(TAG, "Chat Params--> " + params);
				return params;
			}
		};

		jsonRequest.setRetryPolicy(new RetryPolicy() {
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
		AppController.getInstance().addToRequestQueue(jsonRequest,
				"req_chat_data");
	}

	// SEND CHAT DATA (USING ASYNCTASK WITH MULTIPARTENTITY)

	public class SendChatTask extends AsyncTask<String, String, String> {
		/**
		 * Builds and executes the multipart POST on a background thread. The parts are order_id,
		 * message, ordercode and loginid, plus a file part when an attachment is pending.
		 */
		@Override
		protected String doInBackground(String... args) {
			HttpClient httpclient = null;
			HttpPost httppost = null;
			try {
				// A new client is created for each send, and the finally block shuts its
				// connection manager down.
				httpclient = new DefaultHttpClient();
				final String chatInsertUrl = ApiUrls.chatInsertUrl
						.concat(getPerspective().addTokenString());
				httppost = new HttpPost(chatInsertUrl);

				Log.i(TAG,
						"AppConfig url chat insert "
								+ ApiUrls.chatInsertUrl);

				// The file part is added only when onActivityResult has set a non-empty fileName.
				// handleSendResponse clears fileName and filePath after a successful send, so the next
				// message goes without an attachment.
				if (fileName != null && !fileName.equalsIgnoreCase("")) {
					uploadFile = new File(filePath);
					filePart = new FileBody(
							uploadFile);
				}

				// BROWSER_COMPATIBLE mode writes the parts the way a browser form upload does.
				MultipartEntity reqEntity = new MultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE);


				reqEntity.addPart("order_id", new StringBody(
						selectedOrderId));

				reqEntity.addPart("message", new StringBody(messageText));

				reqEntity.addPart("ordercode", new StringBody(orderCode));

				reqEntity.addPart("loginid", new StringBody(getPerspective()
						.getLoginIdFromPrefs()));

				if (fileName != null && !fileName.equalsIgnoreCase(""))
					reqEntity.addPart("file", filePart);

				Log.d(TAG, "ORDER ID : " + selectedOrderId);
				Log.d(TAG, "MESSAGE : " + messageText);
				Log.d(TAG, "ORDER CODE : " + orderCode);
				Log.d(TAG, "LOGIN ID : " + getPerspective().getLoginIdFromPrefs());
				Log.d(TAG, "FILE BODY : " + filePart);

				httppost.setEntity(reqEntity);

				// Blocks this background thread until the server replies.
				HttpResponse response = httpclient.execute(httppost);
				HttpEntity resEntity = response.getEntity();

				if (resEntity != null) {
					final String response_str = EntityUtils
							.toString(resEntity).trim();
					Log.v(TAG, "Response: " + response_str);

					// handleSendResponse touches views, so it is run on the UI thread.
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								if (sendingDialog.isShowing())
								sendingDialog.dismiss();
								handleSendResponse(response_str);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});

				}
			} catch (NullPointerException e) {
				e.printStackTrace();
				return "Something went wrong, please try after some time.";
			} catch (Exception e) {
				e.printStackTrace();
				return "Unable to fetch data from Server. Check internet connection.";
			} finally {
				if (httpclient != null)
					httpclient.getConnectionManager().shutdown();
			}
			// Null also comes back when the reply has no entity; in that case nothing is handled
			// and no message is shown.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// A failed send returns the message for the user; a sent one returns null.
			Log.e(TAG, "RESULT : " + result);
			// The UI-thread runnable may already have dismissed the dialog, so isShowing guards a
			// second dismiss.
			if (sendingDialog.isShowing())
			sendingDialog.dismiss();
			if (result != null)
				getPerspective().showMessage(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			sendingDialog.show();
			chatMessages.clear();
		}
	}

	/**
	 * An "error" value of false clears the input and the pending attachment, reloads the chat,
	 * scrolls and starts polling; true leaves the text in place for a retry. A missing "error" key
	 * throws JSONException, which the caller prints.
	 */
	private void handleSendResponse(String response) throws JSONException {
		if (response != null) {
			JSONObject jObj = new JSONObject(response);
			if (!jObj.has("logout")) {
				boolean hasError = jObj.getBoolean("error");
				if (!hasError) {
					getEdit_enter_message().setText("");
					fileName = "";
					filePath = null;
					chatMessages.clear();
					loadChat(getPerspective().getLoginIdFromPrefs(),
							selectedOrderId);
					scrollToBottom();
					startChatRefresh();
				}
			} else {
				getPerspective().userLogout(getPerspective().getLoginIdFromPrefs(),
						getPerspective().getDeviceIDPrefs(), "android");
			}
		}
	}

	// VALIDATE CHAT MESSAGE

	private boolean validateMessage() {

		messageText = getEdit_enter_message().getText().toString();
		if (messageText.equalsIgnoreCase("")) {
			getPerspective().showMessage("Enter message.");
		} else if  (args == null){
			if (selectedOrderId.equalsIgnoreCase("")) {
				getPerspective().showMessage("Select order id");
			} else {
				return true;
			}} else {
			return true;
		}
		return false;
	}

	// HIDE KEYBOARD

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		View v = getView().findViewById(
				R.id.layout_main_chat);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	// SCROLL CHAT VIEW TO BOTTOM

	private void scrollToBottom() {
		chatList.post(new Runnable() {

			@Override
			public void run() {
				try {
					chatList.setSelection(chatAdapter.getCount() - 1);
				} catch (Exception ee) {
					ee.printStackTrace();
				}

			}
		});
	}
}
