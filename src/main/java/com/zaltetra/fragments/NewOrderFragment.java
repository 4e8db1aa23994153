/*
 * Runs the order form, from loading its options to sending it. onViewCreated reads the arguments,
 * builds option lists headed by placeholders, wires the spinners and starts loadCalculatorData.
 * The first server answer fills four spinners. Choosing a type fetches its urgencies through
 * loadUrgencies, and any selection that completes all five options fetches a price through
 * loadPrice. Picked files are copied into the cache by slot in onActivityResult. Submitting runs
 * isValid on the UI thread and then OrderNowTask, which sends the shared fields as multipart and
 * hands the reply to handleOrderResponse. All requests share one LoadingDialog.
 */
package com.zaltetra.fragments;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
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
import com.zaltetra.adapter.CountryAdapter;
import com.zaltetra.adapter.ValueSpinnerAdapter;
import com.zaltetra.base.ApiUrls;
import com.zaltetra.base.AppController;
import com.zaltetra.base.Country;
import com.zaltetra.base.ValueOption;
import com.zaltetra.progress.LoadingDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

/**
 * The order form. Options come from the calculator endpoints (preselected when opened from the
 * price calculator); a guest also gives name, email, country and phone. Submitting posts the form
 * and up to five files as multipart to order_now_app and opens the preview with the reply.
 */
public class NewOrderFragment extends Fragment {

	/**
	 * Log tag for this screen's requests.
	 */
	public static String TAG = "new_order";

	/**
	 * Shown on an empty slot and sent to the preview for it; fileNames itself uses "" for an empty
	 * slot, never this text.
	 */
	static final String NO_FILE = "no file selected";

	/**
	 * Filled by getPerspective on first use.
	 */
	Perspective perspective;
	/**
	 * Taken from the arguments or, when they have none, from Perspective; it feeds the guest
	 * country spinner.
	 */
	ArrayList<Country> countries;
	LoadingDialog loadingDialog;

	/**
	 * Placeholders for position 0. Only their shown text is set, and the listeners never read a
	 * value at position 0.
	 */
	ValueOption defaultAssignment, defaultPageCount, defaultCurrency, defaultStandard, defaultUrgency;
	/**
	 * Each list keeps its placeholder at index 0 and the server's entries after it, so spinner
	 * position n is list index n.
	 */
	List<ValueOption> assignmentTypes, pageCounts, currencies, standards, urgencies;

	// Urgency uses "" as its unset marker, the others null, as in PriceCalculatorFragment.
	String assignmentValue, urgencyValue = "", currencyValue, standardValue, pagesValue;
	/**
	 * The guest fields start as "" and are set back to "" for signed-in users, so OrderNowTask
	 * always has text for them.
	 */
	String discount, topic, description, countryCode = "", name = "", email = "", phone = "";

	// Positions handed over by the calculator; urgency is applied once its list arrives.
	boolean fromCalculator, urgencyPending;
	/**
	 * Spinner positions counted with the placeholder, so 0 means none and selectPosition skips it.
	 */
	int assignmentPosition, urgencyPosition, currencyPosition, standardPosition, pagesPosition;

	// One entry per attachment slot, index 0 for file1.
	String[] filePaths = new String[5];
	/**
	 * "" marks an empty slot, and a slot's path is read only when its name is not empty.
	 */
	String[] fileNames = new String[5];

	ImageView menuIcon;
	Spinner assignmentSpinner, urgencySpinner, pagesSpinner, currencySpinner, standardSpinner, countrySpinner;
	/**
	 * Coloured by checkOption to mark each field as it is checked.
	 */
	View assignmentIndicator, urgencyIndicator, pagesIndicator, currencyIndicator, standardIndicator,
			topicIndicator, nameIndicator, emailIndicator, countryIndicator, phoneIndicator;
	TextView costPerPageView, estimatePriceView, strikePriceView, offPercentView, saveAmountView, mobileCodeText;
	LinearLayout discountLayout, guestLayout;
	EditText topicInput, descriptionInput, nameInput, emailInput, phoneInput;
	CheckBox reportCheck;
	Button submitButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_new_order, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Pans the window so the focused field stays above the keyboard. This changes the
		// activity's window, and this class never sets it back.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		Tracker tracker = ((AppController) getActivity().getApplication()).getDefaultTracker();
		tracker.setScreenName("NewOrder");
		tracker.send(new HitBuilders.ScreenViewBuilder().build());

		loadingDialog = new LoadingDialog(getActivity());

		// The indicators are found straight from the new view, unlike the controls, which the
		// getters fetch lazily.
		assignmentIndicator = view.findViewById(R.id.view_order_type_paper);
		urgencyIndicator = view.findViewById(R.id.view_order_urgency);
		pagesIndicator = view.findViewById(R.id.view_order_pages);
		currencyIndicator = view.findViewById(R.id.view_order_currency);
		standardIndicator = view.findViewById(R.id.view_order_standard);
		topicIndicator = view.findViewById(R.id.view_order_topic);
		nameIndicator = view.findViewById(R.id.view_order_name);
		emailIndicator = view.findViewById(R.id.view_order_email);
		countryIndicator = view.findViewById(R.id.view_order_country);
		phoneIndicator = view.findViewById(R.id.view_order_phone);

		// Keys as Perspective puts them; the pos_ keys and prices only come from the calculator.
		Bundle args = getArguments();
		if (args != null) {
			countries = args.getParcelableArrayList("countries");
			// The tag is compared ignoring case; any other tag, or none, leaves every position at
			// 0 and shows no prices from the arguments.
			fromCalculator = "prc_cal".equalsIgnoreCase(args.getString("tag"));
			if (fromCalculator) {
				assignmentPosition = args.getInt("pos_assign");
				urgencyPosition = args.getInt("pos_urgency");
				currencyPosition = args.getInt("pos_currncy");
				standardPosition = args.getInt("pos_level");
				pagesPosition = args.getInt("pos_numPages");
				// The urgency list exists only after a type is chosen, so its position waits for
				// loadUrgencies.
				urgencyPending = true;
				showPrices(args.getString("costPerpage"), args.getString("priceAfterDis"),
						args.getString("totalCost"), args.getString("saveAmt"));
				// This discount shows until loadCalculatorData replaces it with the server's.
				discount = args.getString("discount");
				showDiscount();
			}
		}
		// Falls back to Perspective's own list when the arguments carry none.
		if (countries == null)
			countries = getPerspective().countries;

		for (int i = 0; i < 5; i++) {
			// Every name starts as "", so later equalsIgnoreCase calls on the names always have a
			// string to work with.
			fileNames[i] = "";
			getTxt_order_file(i).setText(NO_FILE);
		}

		assignmentTypes = new ArrayList<>();
		pageCounts = new ArrayList<>();
		currencies = new ArrayList<>();
		standards = new ArrayList<>();

		// Placeholders at position 0; server entries are appended after them.
		defaultAssignment = new ValueOption();
		defaultAssignment.setValueShow("Select Type of Assignment");
		assignmentTypes.add(0, defaultAssignment);

		// Not added to a list here; setUrgencies puts it at index 0 of each new urgency list.
		defaultUrgency = new ValueOption();
		defaultUrgency.setValueShow("Select Urgency");

		defaultPageCount = new ValueOption();
		defaultPageCount.setValueShow("Select Pages");
		pageCounts.add(0, defaultPageCount);

		defaultCurrency = new ValueOption();
		defaultCurrency.setValueShow("Select Currency");
		currencies.add(0, defaultCurrency);

		defaultStandard = new ValueOption();
		defaultStandard.setValueShow("Select Standard");
		standards.add(0, defaultStandard);

		// The full total is drawn crossed out next to the discounted estimate.
		getTxt_order_strike_price().setPaintFlags(getTxt_order_strike_price().getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

		// Guests give their contact details; signed-in customers are known by their login id.
		if (getPerspective().checkUserLogin()) {
			// Signed-in users get no country adapter, and isValid skips the guest checks for them.
			getLayout_order_guest().setVisibility(View.GONE);
		} else {
			getLayout_order_guest().setVisibility(View.VISIBLE);
			getSpin_order_country().setAdapter(new CountryAdapter(getActivity(), countries));
		}

		// Volley delivers answers on the main thread after this method returns, so the listeners
		// below are in place before any adapter arrives.
		loadCalculatorData();

		getNew_order_menu().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getPerspective().menuButton.performClick();
			}
		});

		getSpin_order_type_paper().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the placeholder in every option spinner.
				if (position != 0) {
					String value = ((ValueOption) parent.getItemAtPosition(position)).getValueOption();
					// Urgencies belong to the type of paper, so they are fetched again when it
					// changes (a repeated selection of the same type fetches nothing).
					if (!value.equals(assignmentValue)) {
						assignmentValue = value;
						// The current urgency is sent as well, as "" when none is chosen.
						loadUrgencies(assignmentValue, urgencyValue);
					}
					if (isAllFilled())
						loadPrice();
				} else {
					// Going back to the placeholder clears the type and leaves urgency with only
					// its placeholder, because the urgencies depend on the type.
					assignmentValue = null;
					resetPrices();
					setUrgencies(new ArrayList<ValueOption>());
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		getSpin_order_urgency().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (position != 0) {
					urgencyValue = ((ValueOption) parent.getItemAtPosition(position)).getValueOption();
					if (isAllFilled())
						loadPrice();
				} else {
					// "" is urgency's unset marker, not null.
					urgencyValue = "";
					resetPrices();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		getSpin_order_pages().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (position != 0) {
					pagesValue = ((ValueOption) parent.getItemAtPosition(position)).getValueOption();
					if (isAllFilled())
						loadPrice();
				} else {
					// Each placeholder choice clears its value and the shown price, since a price
					// needs all five options.
					pagesValue = null;
					resetPrices();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		getSpin_order_currency().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (position != 0) {
					currencyValue = ((ValueOption) parent.getItemAtPosition(position)).getValueOption();
					if (isAllFilled())
						loadPrice();
				} else {
					currencyValue = null;
					resetPrices();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		getSpin_order_standard().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (position != 0) {
					standardValue = ((ValueOption) parent.getItemAtPosition(position)).getValueOption();
					if (isAllFilled())
						loadPrice();
				} else {
					standardValue = null;
					resetPrices();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		getSpin_order_country().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the "Select Country" placeholder.
				if (position != 0) {
					// The dialing code is both shown and sent as country_code.
					countryCode = ((Country) parent.getItemAtPosition(position)).getCountry_code();
					getTxt_order_mobile_code().setText(countryCode);
				} else {
					// "" makes isValid ask a guest to choose a country.
					countryCode = "";
					getTxt_order_mobile_code().setText("");
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Each slot picks its file with the system picker; the request code is the slot number.
		for (int i = 0; i < 5; i++) {
			// Slots 1 to 5 double as request codes, and onActivityResult maps code n back to array
			// index n - 1.
			final int slot = i + 1;
			getBtn_order_attach(i).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Offers any type of file that can be opened as a stream.
					Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.setType("*/*");
					// Started from the fragment, so the result reaches this fragment's
					// onActivityResult.
					startActivityForResult(Intent.createChooser(intent, "Select file to upload"), slot);
				}
			});
		}

		getBtn_order_submit().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The keyboard closes before validation, so the form under it is visible when a
				// check fails.
				hideKeyboard();
				if (isValid()) {
					// A new task is built on each tap, since an AsyncTask instance can be executed
					// only once.
					new OrderNowTask().execute();
				}
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Codes outside 1 to 5 belong to other requests, and a cancelled picker returns no data.
		if (requestCode < 1 || requestCode > 5 || resultCode != Activity.RESULT_OK || data == null
				|| data.getData() == null)
			return;

		// For example, request code 3 fills index 2, the file3 slot.
		int slot = requestCode - 1;
		String path = null;
		Uri uri = data.getData();
		try {
			// A file URI already carries a usable path.
			if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
				path = uri.getPath();
			} else if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
				// Content URIs have no usable path, so the file is copied into the cache first.
				path = copyToCache(uri, slot);
			}
			Log.d(TAG, "Real Path " + requestCode + " : " + path);
			// For "/cache/upload2/report.pdf" this gives "report.pdf". Any other scheme leaves
			// path null, so this line throws and the catch reports that the file could not be
			// attached.
			String fileName = path.substring(path.lastIndexOf('/') + 1);
			// A new pick for a slot replaces the file it held before.
			filePaths[slot] = path;
			fileNames[slot] = fileName;
			getTxt_order_file(slot).setText(fileName);
			getPerspective().showMessage("File " + fileName + " Attached.");
		} catch (Exception e) {
			e.printStackTrace();
			getPerspective().showMessage("Unable to attach this file.");
		}
	}

	/**
	 * Copies a picked document into cache/upload&lt;slot&gt;/ under its display name.
	 */
	private String copyToCache(Uri uri, int slot) throws Exception {
		// The display name comes from the provider when it reports one.
		String displayName = null;
		Cursor cursor = null;
		try {
			cursor = getActivity().getContentResolver().query(uri,
					new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
			if (cursor != null && cursor.moveToFirst())
				displayName = cursor.getString(0);
		} catch (Exception e) {
			// A failed query is only logged; the fallback below still names the file.
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		// Without a display name, the last path segment is cut after its last '/'; for example,
		// "primary:Docs/a.pdf" gives "a.pdf".
		if (displayName == null || displayName.equalsIgnoreCase(""))
			displayName = uri.getLastPathSegment().substring(uri.getLastPathSegment().lastIndexOf('/') + 1);

		// One folder per slot, so two slots can hold files with the same name without overwriting
		// each other; picking that name again in the same slot replaces the copy.
		File folder = new File(getActivity().getCacheDir(), "upload" + slot);
		folder.mkdirs();
		File file = new File(folder, displayName);
		InputStream in = getActivity().getContentResolver().openInputStream(uri);
		OutputStream out = new FileOutputStream(file);
		try {
			// Copies in 8 KB chunks until read returns -1 at the end of the stream.
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1)
				out.write(buffer, 0, read);
		} finally {
			// Both streams are closed even when the copy stops part way.
			in.close();
			out.close();
		}
		// FileBody later opens the file at this absolute path.
		return file.getAbsolutePath();
	}

	// SUBMIT THE ORDER (USING ASYNCTASK WITH MULTIPARTENTITY)

	public class OrderNowTask extends AsyncTask<String, String, String> {

		/**
		 * Values for one run; the form values themselves are fragment fields, set by isValid just
		 * before execute.
		 */
		String orderUrl, loginId, report;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Read on the UI thread; doInBackground only sends.
			orderUrl = ApiUrls.orderNowUrl.concat(getPerspective().addTokenString());
			// Guests send an empty login id and are known by the guest fields instead.
			loginId = getPerspective().checkUserLogin() ? getPerspective().getLoginIdFromPrefs() : "";
			// The report box is sent as "1" or "0".
			report = getChk_order_report().isChecked() ? "1" : "0";
			loadingDialog.show();
		}

		@Override
		protected String doInBackground(String... args) {
			try {
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(orderUrl);
				Log.i(TAG, "AppConfig url order now " + ApiUrls.orderNowUrl);

				Charset utf8 = Charset.forName("UTF-8");
				// BROWSER_COMPATIBLE with a null boundary lets the library generate one, and UTF-8
				// keeps non-ASCII text intact in the text parts.
				MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, utf8);

				// isValid has set every value used below, so no text part is built from null;
				// description may be an empty string.
				reqEntity.addPart("loginid", new StringBody(loginId, utf8));
				reqEntity.addPart("name", new StringBody(name, utf8));
				reqEntity.addPart("email", new StringBody(email, utf8));
				reqEntity.addPart("phone", new StringBody(phone, utf8));
				reqEntity.addPart("country_code", new StringBody(countryCode, utf8));
				reqEntity.addPart("type_of_paper", new StringBody(assignmentValue, utf8));
				reqEntity.addPart("urgency", new StringBody(urgencyValue, utf8));
				reqEntity.addPart("currencies", new StringBody(currencyValue, utf8));
				reqEntity.addPart("level", new StringBody(standardValue, utf8));
				reqEntity.addPart("page", new StringBody(pagesValue, utf8));
				reqEntity.addPart("topic", new StringBody(topic, utf8));
				reqEntity.addPart("description", new StringBody(description, utf8));
				reqEntity.addPart("report", new StringBody(report, utf8));

				// Only the slots with a chosen file are sent, each under its own name.
				for (int i = 0; i < 5; i++) {
					// With files only in slots 1 and 3, the parts are file1 and file3, and slot 2
					// sends nothing.
					if (!fileNames[i].equalsIgnoreCase(""))
						reqEntity.addPart("file" + (i + 1), new FileBody(new File(filePaths[i])));
				}

				Log.d(TAG, "TYPE : " + assignmentValue + " URGENCY : " + urgencyValue + " PAGES : " + pagesValue
						+ " CURRENCY : " + currencyValue + " LEVEL : " + standardValue + " REPORT : " + report);

				httppost.setEntity(reqEntity);

				// A blocking call, which is fine here because doInBackground runs off the UI
				// thread.
				HttpResponse response = httpclient.execute(httppost);
				HttpEntity resEntity = response.getEntity();
				if (resEntity != null) {
					// The trimmed body becomes the task's result.
					String responseText = EntityUtils.toString(resEntity, "UTF-8").trim();
					Log.v(TAG, "Response: " + responseText);
					return responseText;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// An exception, or a reply without a body, yields null, which onPostExecute reports as
			// a connection failure.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// The dialog is shared, so it is closed only if it is still open.
			if (loadingDialog.isShowing())
				loadingDialog.dismiss();
			// A reply that arrives after the fragment has left is dropped.
			if (!isAdded())
				return;
			if (result == null) {
				getPerspective().showMessage("Unable to fetch data from Server. Check internet connection.");
				return;
			}
			try {
				// A reply that is not valid JSON, or lacks a field, gets the same connection
				// message.
				handleOrderResponse(result);
			} catch (JSONException e) {
				e.printStackTrace();
				getPerspective().showMessage("Unable to fetch data from Server. Check internet connection.");
			}
		}
	}

	private void handleOrderResponse(String response) throws JSONException {
		JSONObject jObj = new JSONObject(response);
		// A logout key means the session has ended, whatever else the reply holds.
		if (jObj.has("logout")) {
			getPerspective().userLogout(getPerspective().getLoginIdFromPrefs(),
					getPerspective().getDeviceIDPrefs(), "android");
		} else if (jObj.has("error") && jObj.getBoolean("error")) {
			// Reached only when error is present and true; a missing or false error goes on to the
			// preview.
			getPerspective().showMessage(jObj.getString("error_msg"));
		} else {
			// Unchosen slots go as "no file selected", which the preview hides.
			String[] labels = new String[5];
			for (int i = 0; i < 5; i++)
				labels[i] = fileNames[i].equalsIgnoreCase("") ? NO_FILE : fileNames[i];

			// Every field read here must be in the reply. A missing one throws JSONException,
			// which onPostExecute catches before the preview opens. The topic passed on is the
			// local one.
			getPerspective().addPreviewFragment(jObj.getString("custom_order_id"), topic,
					jObj.getString("type_of_paper"), jObj.getString("delivery_date"), jObj.getString("no_of_pages"),
					jObj.getString("cost_per_page_with_curr"), jObj.getString("total_cost_with_curr"),
					labels[0], labels[1], labels[2], labels[3], labels[4],
					jObj.getString("report_price_with_curr"), jObj.getString("report_price"),
					jObj.getString("gross_total_with_curr"));
		}
	}

	/**
	 * True only when all five options are chosen; "" counts as unset for urgency.
	 */
	public boolean isAllFilled() {
		// Each option listener calls this after storing its own value, so the price is fetched by
		// the selection that completes the set.
		return (assignmentValue != null && urgencyValue != null && !urgencyValue.equalsIgnoreCase("")
				&& pagesValue != null && currencyValue != null && standardValue != null);
	}

	/**
	 * Checks in form order: the five options, topic, then a guest's name, email, country and
	 * phone. It stops at the first failure, marks it not_valid and shows its message; fields that
	 * passed before it are marked valid.
	 */
	public boolean isValid() {
		// Topic and description are stored here because OrderNowTask sends these fields and does
		// not read the views.
		topic = getEdit_order_topic().getText().toString().trim();
		description = getEdit_order_description().getText().toString().trim();

		// Returns at the first failed check, so only that field's message shows and the indicators
		// after it keep their old colours.
		if (!checkOption(assignmentValue != null, assignmentIndicator, "Please select assignment"))
			return false;
		if (!checkOption(urgencyValue != null && !urgencyValue.equalsIgnoreCase(""), urgencyIndicator,
				"Please select urgency"))
			return false;
		if (!checkOption(pagesValue != null, pagesIndicator, "Please select number of pages"))
			return false;
		if (!checkOption(currencyValue != null, currencyIndicator, "Please select currency"))
			return false;
		if (!checkOption(standardValue != null, standardIndicator, "Please select standard"))
			return false;
		if (!checkOption(!topic.equalsIgnoreCase(""), topicIndicator, "Enter topic."))
			return false;

		if (!getPerspective().checkUserLogin()) {
			name = getEdit_order_name().getText().toString().trim();
			email = getEdit_order_email().getText().toString().trim();
			phone = getEdit_order_phone().getText().toString().trim();

			if (!checkOption(!name.equalsIgnoreCase(""), nameIndicator, "Enter name."))
				return false;
			if (!checkOption(!email.equalsIgnoreCase(""), emailIndicator, "Enter email."))
				return false;
			// An empty email has already failed above, so this check only ever sees text.
			if (!checkOption(Patterns.EMAIL_ADDRESS.matcher(email).matches(), emailIndicator,
					"Enter valid email address"))
				return false;
			if (!checkOption(!countryCode.equalsIgnoreCase(""), countryIndicator, "Please select country"))
				return false;
			if (!checkOption(!phone.equalsIgnoreCase(""), phoneIndicator, "Enter phone number."))
				return false;
			// Patterns.PHONE accepts digits mixed with common separators such as spaces, dashes
			// and brackets.
			if (!checkOption(Patterns.PHONE.matcher(phone).matches(), phoneIndicator, "Enter valid phone number."))
				return false;
		} else {
			// A signed-in customer sends empty guest fields.
			name = "";
			email = "";
			phone = "";
			countryCode = "";
		}
		return true;
	}

	/**
	 * Colours one indicator valid or not_valid and shows the message when the check fails.
	 */
	private boolean checkOption(boolean passed, View indicator, String message) {
		if (passed) {
			// A pass recolours the indicator, which also clears an earlier failure mark.
			indicator.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.valid));
		} else {
			getPerspective().showMessage(message);
			indicator.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.not_valid));
		}
		return passed;
	}

	private void showPrices(String costPerPage, String estimate, String total, String saved) {
		getTxt_order_cost_per_page().setText(costPerPage);
		getTxt_order_estimate_price().setText(estimate);
		getTxt_order_strike_price().setText(total);
		getTxt_order_save_amt().setText(saved);
		// An estimate that is null or "" hides the three price rows and leaves the cost per page
		// showing; resetPrices uses this to show "00.00" alone.
		int visibility = (estimate == null || estimate.equalsIgnoreCase("")) ? View.GONE : View.VISIBLE;
		getTxt_order_estimate_price().setVisibility(visibility);
		getTxt_order_strike_price().setVisibility(visibility);
		getTxt_order_save_amt().setVisibility(visibility);
	}

	private void resetPrices() {
		showPrices("00.00", "", "", "");
	}

	private void showDiscount() {
		// "", "0" and "null" all mean no discount.
		if (discount != null && !discount.equalsIgnoreCase("") && !discount.equalsIgnoreCase("0")
				&& !discount.equalsIgnoreCase("null")) {
			// With a discount of "15", the label reads "15% OFF".
			getLayout_order_discount().setVisibility(View.VISIBLE);
			getTxt_order_off_percent().setText(discount.concat("% OFF"));
		} else {
			getLayout_order_discount().setVisibility(View.GONE);
		}
	}

	/**
	 * Fetches the option lists and the discount. Opened from the calculator, it selects the
	 * positions it was given once the lists are in.
	 */
	private void loadCalculatorData() {

		loadingDialog.show();

		// This request sends no token and no form parameters.
		StringRequest strReq = new StringRequest(Request.Method.POST,
				ApiUrls.calculatorFieldUrl, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				Log.d(TAG, "Calculator Response: " + response);
				// Another request may already have closed the shared dialog.
				if (loadingDialog.isShowing())
					loadingDialog.dismiss();
				if (!isAdded())
					return;

				try {
					JSONObject objCals = new JSONObject(response);
					// Server entry i lands at spinner position i + 1, after the placeholder.
					addOptions(objCals.getJSONArray("type_of_paper"), assignmentTypes);
					addOptions(objCals.getJSONArray("no_of_page"), pageCounts);
					addOptions(objCals.getJSONArray("currency"), currencies);
					addOptions(objCals.getJSONArray("level"), standards);
					// The server's discount replaces any discount passed in by the calculator.
					discount = objCals.getString("discount");
					showDiscount();

					// The new adapters replace any set by an earlier load and get lists that are
					// already filled.
					getSpin_order_type_paper().setAdapter(new ValueSpinnerAdapter(getContext(), assignmentTypes));
					getSpin_order_pages().setAdapter(new ValueSpinnerAdapter(getContext(), pageCounts));
					getSpin_order_currency().setAdapter(new ValueSpinnerAdapter(getContext(), currencies));
					getSpin_order_standard().setAdapter(new ValueSpinnerAdapter(getContext(), standards));
					// Until a type is chosen, urgency offers only its placeholder.
					setUrgencies(new ArrayList<ValueOption>());

					if (fromCalculator) {
						// Selecting the type runs its listener, which loads the urgencies that
						// urgencyPending then positions.
						selectPosition(getSpin_order_type_paper(), assignmentPosition, assignmentTypes);
						selectPosition(getSpin_order_pages(), pagesPosition, pageCounts);
						selectPosition(getSpin_order_currency(), currencyPosition, currencies);
						selectPosition(getSpin_order_standard(), standardPosition, standards);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					getPerspective().showMessage("Unable to fetch data from Server. Check internet connection.");
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e(TAG, "Calculator Error: " + error.getMessage());
				if (loadingDialog.isShowing())
					loadingDialog.dismiss();
				getPerspective().showMessage("Unable to fetch data from Server. Check internet connection.");
			}
		});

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
				throw error;
			}
		});

		AppController.getInstance().addToRequestQueue(strReq, "req_order_fields");
	}

	/**
	 * Each entry needs both valueshow and valueoption; a missing key throws and leaves the entries
	 * already added in the list.
	 */
	private void addOptions(JSONArray array, List<ValueOption> options) throws JSONException {
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.getJSONObject(i);
			options.add(new ValueOption(obj.getString("valueshow"), obj.getString("valueoption")));
		}
	}

	/**
	 * Gives the urgency spinner a fresh list: the placeholder, then the given options.
	 */
	private void setUrgencies(List<ValueOption> options) {
		// A new list on each call, so the old adapter's data never changes underneath it.
		urgencies = new ArrayList<>();
		urgencies.add(0, defaultUrgency);
		urgencies.addAll(options);
		// A new adapter starts at the placeholder, so any earlier urgency choice shows as unset.
		getSpin_order_urgency().setAdapter(new ValueSpinnerAdapter(getContext(), urgencies));
	}

	private void selectPosition(Spinner spinner, int position, List<ValueOption> options) {
		// Position 0 and positions past the list are skipped; for example, a saved 9 against a
		// list of 8 entries selects nothing.
		if (position > 0 && position < options.size())
			spinner.setSelection(position);
	}

	private void loadUrgencies(final String assignmentValue, final String urgencyValue) {

		// Closed and shown again, so the shared dialog is showing once for this request even if
		// another request had opened it.
		if (loadingDialog.isShowing())
			loadingDialog.dismiss();
		loadingDialog.show();

		StringRequest strReq = new StringRequest(Request.Method.POST,
				ApiUrls.urgencyUrl, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				Log.d(TAG, "Urgency Response: " + response);
				if (loadingDialog.isShowing())
					loadingDialog.dismiss();
				if (!isAdded())
					return;

				try {
					List<ValueOption> options = new ArrayList<>();
					// The urgency reply is a bare JSON array, not an object.
					addOptions(new JSONArray(response), options);
					setUrgencies(options);

					// The calculator's urgency applies to the first list only.
					if (urgencyPending) {
						urgencyPending = false;
						selectPosition(getSpin_order_urgency(), urgencyPosition, urgencies);
					}
				} catch (JSONException e) {
					// A bad reply keeps the previous urgency list.
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e(TAG, "Urgency Error: " + error.getMessage());
				if (loadingDialog.isShowing())
					loadingDialog.dismiss();
				getPerspective().showMessage("Unable to fetch data from Server. Check internet connection.");
			}
		}) {

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				// Sends the values given to this call, not the fields, which may have changed by
				// the time Volley builds the body.
				params.put("type_of_paper", assignmentValue);
				params.put("urgency", urgencyValue);
				return params;
			}
		};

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
				throw error;
			}
		});

		AppController.getInstance().addToRequestQueue(strReq, "req_order_urgency");
	}

	private void loadPrice() {

		// Copies are taken now because getParams runs later, when Volley builds the body, and must
		// send the selection that started this request.
		final String assignment = assignmentValue, urgency = urgencyValue, currency = currencyValue,
				standard = standardValue, pages = pagesValue;

		if (loadingDialog.isShowing())
			loadingDialog.dismiss();
		loadingDialog.show();

		StringRequest strReq = new StringRequest(Request.Method.POST,
				ApiUrls.priceCalculatorUrl, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				Log.d(TAG, "Price Response: " + response);
				if (loadingDialog.isShowing())
					loadingDialog.dismiss();
				if (!isAdded())
					return;

				try {
					JSONObject obj = new JSONObject(response);
					// Shows the cost per page, the discounted total, the full total crossed out
					// and the saving.
					showPrices(obj.getString("pricer_pr_page_with_curr"),
							obj.getString("tot_price_show_after_discount_curr"),
							obj.getString("tot_price_show_curr"), obj.getString("you_save_curr"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e(TAG, "Price Error: " + error.getMessage());
				if (loadingDialog.isShowing())
					loadingDialog.dismiss();
				getPerspective().showMessage("Unable to fetch data from Server. Check internet connection.");
			}
		}) {

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("type_of_paper", assignment);
				params.put("urgency", urgency);
				params.put("currencies", currency);
				params.put("level", standard);
				params.put("page", pages);
				return params;
			}
		};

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
				throw error;
			}
		});

		AppController.getInstance().addToRequestQueue(strReq, "req_order_price");
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		// Uses the window token of the fragment's view, so the view must exist.
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
	}

	public Perspective getPerspective() {
		if (perspective == null) {
			// Casts the host once and caches it; a host of any other type throws
			// ClassCastException.
			perspective = (Perspective) getActivity();
		}
		return perspective;
	}

	/**
	 * Lazy view getters; call them only after onCreateView has returned the view.
	 */
	public ImageView getNew_order_menu() {
		if (menuIcon == null) {
			menuIcon = (ImageView) getView().findViewById(R.id.new_order_menu);
		}
		return menuIcon;
	}

	public Spinner getSpin_order_type_paper() {
		if (assignmentSpinner == null) {
			assignmentSpinner = (Spinner) getView().findViewById(R.id.spin_order_type_paper);
		}
		return assignmentSpinner;
	}

	public Spinner getSpin_order_urgency() {
		if (urgencySpinner == null) {
			urgencySpinner = (Spinner) getView().findViewById(R.id.spin_order_urgency);
		}
		return urgencySpinner;
	}

	public Spinner getSpin_order_pages() {
		if (pagesSpinner == null) {
			pagesSpinner = (Spinner) getView().findViewById(R.id.spin_order_pages);
		}
		return pagesSpinner;
	}

	public Spinner getSpin_order_currency() {
		if (currencySpinner == null) {
			currencySpinner = (Spinner) getView().findViewById(R.id.spin_order_currency);
		}
		return currencySpinner;
	}

	public Spinner getSpin_order_standard() {
		if (standardSpinner == null) {
			standardSpinner = (Spinner) getView().findViewById(R.id.spin_order_standard);
		}
		return standardSpinner;
	}

	public Spinner getSpin_order_country() {
		if (countrySpinner == null) {
			countrySpinner = (Spinner) getView().findViewById(R.id.spin_order_country);
		}
		return countrySpinner;
	}

	public TextView getTxt_order_mobile_code() {
		if (mobileCodeText == null) {
			mobileCodeText = (TextView) getView().findViewById(R.id.txt_order_mobile_code);
		}
		return mobileCodeText;
	}

	public LinearLayout getLayout_order_guest() {
		if (guestLayout == null) {
			guestLayout = (LinearLayout) getView().findViewById(R.id.layout_order_guest);
		}
		return guestLayout;
	}

	public LinearLayout getLayout_order_discount() {
		if (discountLayout == null) {
			discountLayout = (LinearLayout) getView().findViewById(R.id.layout_order_discount);
		}
		return discountLayout;
	}

	public TextView getTxt_order_cost_per_page() {
		if (costPerPageView == null) {
			costPerPageView = (TextView) getView().findViewById(R.id.txt_order_cost_per_page);
		}
		return costPerPageView;
	}

	public TextView getTxt_order_estimate_price() {
		if (estimatePriceView == null) {
			estimatePriceView = (TextView) getView().findViewById(R.id.txt_order_estimate_price);
		}
		return estimatePriceView;
	}

	public TextView getTxt_order_strike_price() {
		if (strikePriceView == null) {
			strikePriceView = (TextView) getView().findViewById(R.id.txt_order_strike_price);
		}
		return strikePriceView;
	}

	public TextView getTxt_order_save_amt() {
		if (saveAmountView == null) {
			saveAmountView = (TextView) getView().findViewById(R.id.txt_order_save_amt);
		}
		return saveAmountView;
	}

	public TextView getTxt_order_off_percent() {
		if (offPercentView == null) {
			offPercentView = (TextView) getView().findViewById(R.id.txt_order_off_percent);
		}
		return offPercentView;
	}

	public EditText getEdit_order_topic() {
		if (topicInput == null) {
			topicInput = (EditText) getView().findViewById(R.id.edit_order_topic);
		}
		return topicInput;
	}

	public EditText getEdit_order_description() {
		if (descriptionInput == null) {
			descriptionInput = (EditText) getView().findViewById(R.id.edit_order_description);
		}
		return descriptionInput;
	}

	public EditText getEdit_order_name() {
		if (nameInput == null) {
			nameInput = (EditText) getView().findViewById(R.id.edit_order_name);
		}
		return nameInput;
	}

	public EditText getEdit_order_email() {
		if (emailInput == null) {
			emailInput = (EditText) getView().findViewById(R.id.edit_order_email);
		}
		return emailInput;
	}

	public EditText getEdit_order_phone() {
		if (phoneInput == null) {
			phoneInput = (EditText) getView().findViewById(R.id.edit_order_phone);
		}
		return phoneInput;
	}

	public CheckBox getChk_order_report() {
		if (reportCheck == null) {
			reportCheck = (CheckBox) getView().findViewById(R.id.chk_order_report);
		}
		return reportCheck;
	}

	public Button getBtn_order_submit() {
		if (submitButton == null) {
			submitButton = (Button) getView().findViewById(R.id.btn_order_submit);
		}
		return submitButton;
	}

	/**
	 * Attachment slot views, index 0 to 4 for file1 to file5.
	 */
	public Button getBtn_order_attach(int index) {
		// The view is looked up on every call and not cached; an index outside 0 to 4 throws
		// ArrayIndexOutOfBoundsException.
		int[] ids = {R.id.btn_order_attach_1, R.id.btn_order_attach_2, R.id.btn_order_attach_3,
				R.id.btn_order_attach_4, R.id.btn_order_attach_5};
		return (Button) getView().findViewById(ids[index]);
	}

	public TextView getTxt_order_file(int index) {
		int[] ids = {R.id.txt_order_file_1, R.id.txt_order_file_2, R.id.txt_order_file_3,
				R.id.txt_order_file_4, R.id.txt_order_file_5};
		// Follows the same index rule as getBtn_order_attach.
		return (TextView) getView().findViewById(ids[index]);
	}
}
