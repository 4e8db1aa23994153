/*
 * Fetches one order's details by POSTing a login id and an order id, both taken from the fragment
 * arguments, then fills a detail screen with the result. onViewCreated binds the views, reads the
 * arguments, wires the click handlers and starts the first load. The refresh icon repeats that
 * load through callOrderDeatils, which empties the four lists before loadOrderDetails sends the
 * request. The Volley response callback parses the JSON into the string fields, the two counts and
 * the slice lists, then sets texts, colours and row visibility. The click handlers later read
 * those same fields and lists to open document, chat or slice screens through the host activity,
 * and a "logout" key in the response calls the host's userLogout instead.
 */
package com.zaltetra.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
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
import com.zaltetra.base.Slices;
import com.zaltetra.progress.LoadingDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be hosted by a Perspective activity, because getPerspective casts getActivity() to that
 * type and the cast throws ClassCastException for any other host.
 */
public class OrderDetailFragment extends Fragment{

    // Log tag
    public static String TAG = "order_details";

    // Menu Button
    ImageView menu_Image;
    /**
     * Found lazily by getOdr_dtls_refresh and reset to null in onDestroyView, the same way as
     * menu_Image.
     */
    ImageView refresh_Image;
    /**
     * Bound in onViewCreated and written only after a successful response has been parsed.
     */
    TextView orderCodeView, statusView, typeView, topicView, levelView, dateView, pagesView, referenceView, descriptionView, paidView,
            dueView, totalView;
    TextView completeCountView, uploadedCountView;
    /**
     * Visibility of these rows is recomputed from the parsed data on each load, so a refresh can
     * both show and hide them.
     */
    LinearLayout completeCountLayout, uploadedCountLayout, chatLayout, levelLayout, buttonLayout, referenceLayout;
    /**
     * Listeners are attached once per view, and each load decides whether the buttons are VISIBLE
     * or INVISIBLE.
     */
    Button paymentSliceButton, deliverySliceButton;
    // Progress dialog
    LoadingDialog loadingDialog;
    /**
     * Both ids stay null when the fragment has no arguments bundle, and they are still posted by
     * getParams.
     */
    String loginId/*variable to store login id*/, orderId;

    /**
     * Overwritten field by field on each parse, holding the server values as received before any
     * formatting is applied for display.
     */
    String orderCode, projectStatus, orderType, topic, level, reference, date, pages, description, paid,
            due, cost, paymentType, currencyName,  deliveredFilesLink, uploadedFilesLink;

    // number of delivered and uploaded files
    int deliveredCount, uploadedCount;

    /**
     * Created once per view in onViewCreated and cleared by callOrderDeatils before each load, so
     * a refresh replaces the previous result instead of appending to it.
     */
    List<String> uploadedFileNames, deliveredFileNames;
    /**
     * These same list objects are handed to addSliceInfoFragment when a slice button is tapped.
     */
    List<Slices>  paymentSlices, deliverySlices;

    /**
     * Method to get {@link ImageView}
     * @return returns {@link ImageView}
     */
    public ImageView getOdr_dtls_menu() {
        // getView() is only non-null after onCreateView() has returned, so this getter must not be
        // called earlier. The result is cached until onDestroyView, so later calls skip the lookup.
        if (menu_Image == null) {
            menu_Image = (ImageView) getView().findViewById(R.id.odr_dtls_menu);
        }
        return menu_Image;
    }

    /**
     * Needs getView() to be non-null, so it only works between onCreateView and onDestroyView,
     * like getOdr_dtls_menu.
     */
    public ImageView getOdr_dtls_refresh() {
        if (refresh_Image == null) {
            refresh_Image = (ImageView) getView().findViewById(R.id.odr_dtls_refresh);
        }
        return refresh_Image;
    }

    // For accessing Methods of Parent Activity
    Perspective perspective;

    // method to access the parent Activity Stored in perspective
    public Perspective getPerspective() {
        // The cast result is cached in a field that onDestroyView does not reset, so it survives
        // view recreation.
        if (perspective == null) {
            perspective = (Perspective) getActivity();
        }
        return perspective;
    }

    @Override
    public void onDestroyView() {
        // Without resetting these fields, the getters would keep returning the ImageViews of the
        // discarded layout, and the click listeners set in the next onViewCreated would attach to
        // views that are no longer on screen.
        super.onDestroyView();
        // the next view has its own buttons
        menu_Image = null;
        refresh_Image = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View view = inflater.inflate(R.layout.fragment_order_detail, container, false);
        return view;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A new dialog is created for each view; loadOrderDetails shows it, and both the success
        // and error callbacks dismiss it.
        loadingDialog = new LoadingDialog(getActivity());

        // To track the screen in Google Analytics
        Tracker tracker = ((AppController) getActivity().getApplication()).getDefaultTracker();
        // The screen name is set on the tracker before the hit is sent, so the screen view is
        // recorded under "OrderDetails".
        tracker.setScreenName("OrderDetails");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        // to access order code
        orderCodeView = (TextView) view.findViewById(R.id.txt_detail_code);

        // to access order status
        statusView = (TextView) view.findViewById(R.id.txt_detail_status);

        // to access order type
        typeView = (TextView) view.findViewById(R.id.txt_detail_type_of_paper);

        // to access order topic
        topicView = (TextView) view.findViewById(R.id.txt_detail_topic);

        // to access order level
        levelView = (TextView) view.findViewById(R.id.txt_detail_level);

        // to access order date
        dateView = (TextView) view.findViewById(R.id.txt_detail_date);

        // to access number of pages
        pagesView = (TextView) view.findViewById(R.id.txt_detail_pages);

        // to access reference
        referenceView = (TextView) view.findViewById(R.id.txt_detail_refernce);

        // to access order description
        descriptionView = (TextView) view.findViewById(R.id.txt_detail_description);

        // to access paid amount
        paidView = (TextView) view.findViewById(R.id.txt_detail_paid_amt);

        // to access due amount
        dueView = (TextView) view.findViewById(R.id.txt_detail_due_amt);

        // to access total amount
        totalView = (TextView) view.findViewById(R.id.txt_detail_total_amt);

        // to access complete count
        completeCountView = (TextView) view.findViewById(R.id.txt_complete_count);

        // to access uploaded count
        uploadedCountView = (TextView) view.findViewById(R.id.txt_uploaded_count);

        // to access complete count layout
        completeCountLayout = (LinearLayout) view.findViewById(R.id.layout_complete_count);

        // to access uploaded count layout
        uploadedCountLayout = (LinearLayout) view.findViewById(R.id.layout_uploaded_count);

        // to access chat layout
        chatLayout = (LinearLayout)  view.findViewById(R.id.layout_chat);

        // to access level layout
        levelLayout = (LinearLayout) view.findViewById(R.id.layout_level);

        // to access button layout
        buttonLayout = (LinearLayout) view.findViewById(R.id.layout_button);

        // to access referencee layout
        referenceLayout = (LinearLayout) view.findViewById(R.id.layout_refernce);

        // to access payment slice button
        paymentSliceButton = (Button) view.findViewById(R.id.btn_payment_slice);

        // to access delivery slice button
        deliverySliceButton = (Button) view.findViewById(R.id.btn_delivery_slice);

        // Missing keys, or a missing bundle, leave loginId and orderId null.
        Bundle bundle = getArguments();
        if(bundle != null) {
            loginId = bundle.getString("login_id");

            orderId = bundle.getString("order_id");

            // Logged at error level with an empty tag.
            Log.e("", "Login id in details : " + loginId);
            Log.e("", "Order id in details : " + orderId);

        }

        // The lists must exist before callOrderDeatils runs at the end of this method, because it
        // clears them first.
        uploadedFileNames = new ArrayList<>();
        deliveredFileNames = new ArrayList<>();
        paymentSlices = new ArrayList<>();
        deliverySlices = new ArrayList<>();

        // to show delivered documents fragment
        completeCountLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // deliveredCount is 0 until a response has been parsed, so a tap before the first
                // load shows the message. 0 selects delivered documents here, and 1 selects
                // uploaded documents in the handler below; the login id comes from preferences,
                // not from the arguments.
                if(deliveredCount > 0){
                getPerspective().addDetail_DocumentsFragment(0, getPerspective().getLoginIdFromPrefs(), orderId);
            } else {
                    getPerspective().showMessage("No data available.");
                }
            }
        });


        // to show uploaded documents fragment
        uploadedCountLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Same gate as above, driven by the length of the "file1" array.
                if(uploadedCount > 0){
                    getPerspective().addDetail_DocumentsFragment(1, getPerspective().getLoginIdFromPrefs(), orderId);
                } else {
                    getPerspective().showMessage("No data available.");
                }

            }
        });


        //  to show menu button
        getOdr_dtls_menu().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwards the tap to the host's menuButton, so the host's own menu handler runs.
                getPerspective().menuButton.performClick();
            }
        });

        //  to reload order details
        getOdr_dtls_refresh().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads using the same loginId and orderId that were read from the arguments.
                callOrderDeatils();
            }
        });

        // to show chat fragment
        chatLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Opens the chat for this order, then asks the host to refresh the notification
                // count for the stored login id.
                getPerspective().addChatWithIDFragment(orderId);
                getPerspective().getNotificationCount(getPerspective().getLoginIdFromPrefs());
            }
        });

        // slice buttons
        // for payment slice listener
        paymentSliceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // "pay" and "del" tell addSliceInfoFragment which kind of slice list it receives.
                getPerspective().addSliceInfoFragment(paymentSlices, "pay");
            }
        });

        // for delivery slice listener
        deliverySliceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getPerspective().addSliceInfoFragment(deliverySlices, "del");
            }
        });

         // Because onViewCreated runs again whenever the view is recreated, returning to this
         // fragment from the back stack also reloads the order.
         callOrderDeatils();
    }

    /**
     * Order matters: the parser appends to the four lists, so clearing them first keeps a refresh
     * from duplicating entries.
     */
    public void callOrderDeatils(){

        uploadedFileNames.clear();
        deliveredFileNames.clear();
        paymentSlices.clear();
        deliverySlices.clear();

        loadOrderDetails(loginId, orderId);
    }

    /**
     * Method to send loginId and orderId to server for the order details page
     * @param loginId User's loginId
     * @param orderId id of the order to show
     */
    private void loadOrderDetails(final String loginId, final String orderId) {

        // Showing progress dialog
        loadingDialog.show();

        // The URL is orderDetailsUrl with the host's addTokenString appended, and the POST body
        // comes from getParams below.
        StringRequest strReq = new StringRequest(
                Request.Method.POST, ApiUrls.orderDetailsUrl.concat(getPerspective().addTokenString()), new Response.Listener<String>() {

            // Volley delivers this callback on the main thread, so views are updated directly
            // here.
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Add Order Response: " + response);

                // Dismiss dialog
                loadingDialog.dismiss();

                // Parsing the string in Json

                JSONObject jsonResponse = null;
                try {
                    // A body that is not a JSON object throws JSONException here and goes to the
                    // outer catch.
                    jsonResponse = new JSONObject(response);

                    // Only the presence of the "logout" key counts; its value is never read.
                    if(!jsonResponse.has("logout")) {

                        // Each getString throws JSONException when its key is absent. One missing
                        // key therefore abandons the parse before any view changes, but fields
                        // already assigned earlier in this block keep their new values.
                        orderCode = jsonResponse.getString("order_code");
                        projectStatus = jsonResponse.getString("project_status");
                        orderType = jsonResponse.getString("type");
                        topic = jsonResponse.getString("topic");
                        level = jsonResponse.getString("level");
                        date = jsonResponse.getString("ddate");
                        pages = jsonResponse.getString("pages");
                        description = jsonResponse.getString("discription");
                        // The reference text is read from the "style" key.
                        reference = jsonResponse.getString("style");
                        paid = jsonResponse.getString("paid");
                        due = jsonResponse.getString("due");
                        cost = jsonResponse.getString("cost");
                        paymentType = jsonResponse.getString("payment_type");
                        currencyName = jsonResponse.getString("curr_name");

                        deliveredFilesLink = jsonResponse.getString("delivered_files_downlode_link");
                        uploadedFilesLink = jsonResponse.getString("uploded_files_downlode_link");


                        // "file1" holds one uploaded file name per element.
                        JSONArray uploadedArray = jsonResponse.getJSONArray("file1");
                        for(int i = 0; i < uploadedArray.length(); i++){

                            String fileName = uploadedArray.getString(i);
                            Log.e("", "File name -: " + fileName);

                            uploadedFileNames.add(fileName);

                        }


                        // Equals the number of names just added, so the uploaded row and its click
                        // gate match the list.
                        uploadedCount = uploadedArray.length();


                        // Delivered names are nested one level deeper, under "delivered_files" and
                        // then "obj", and both keys are required.
                        JSONObject object = jsonResponse.getJSONObject("delivered_files");

                        JSONArray deliveredArray = object.getJSONArray("obj");
                        for(int i = 0; i < deliveredArray.length(); i++){

                            String deliveredName = deliveredArray.getString(i);
                            Log.e("", "Delivered name -: " + deliveredName);

                            deliveredFileNames.add(deliveredName);

                        }

                        // This count also sets how many entries the description loop below reads
                        // from deliveredArray.
                        deliveredCount = deliveredArray.length();


                        JSONObject descriptionObject = jsonResponse.getJSONObject("delivered_files_description");

                        // get throws if "obj" is missing. The value can be an array or an object,
                        // and only the object form is walked below.
                        Object o = descriptionObject.get("obj");

                        Log.d("", "Str : " + descriptionObject.toString());

                        if(o instanceof JSONArray){
                            Log.d("", "JSONArray");

                        }else if(o instanceof JSONObject){
                            Log.d("", "JSONOBJECT");

                            JSONObject descriptions = descriptionObject.getJSONObject("obj");


                            // For each delivered name, descriptions must hold that exact name as a
                            // key whose value is an array with at least two entries, read as the
                            // short description at index 0 and the updated date at index 1. For
                            // example, deliveredArray ["a.docx"] needs {"a.docx": ["short text",
                            // "when"]}; a missing key or a one-element array throws JSONException.
                            for(int i = 0; i < deliveredCount; i++){

                                JSONArray fileDescription = descriptions.getJSONArray(deliveredArray.getString(i));
                                Log.d("", " Devlierd file descripation : " + fileDescription);

                                String shortDesription = fileDescription.getString(0);
                                String updatedDate = fileDescription.getString(1);

                                Log.e("", "Sort Desicption : " + shortDesription);
                                Log.e("", "Date : " + updatedDate);

                            }

                        }

                        // parse payment slice
                        JSONArray paymentSliceArray = jsonResponse.getJSONArray("payment_slice");


                        // Each element must be an object with all six keys read below, or the
                        // whole parse stops.
                        for(int i = 0; i < paymentSliceArray.length(); i++){

                            JSONObject jsonObject = paymentSliceArray.getJSONObject(i);

                            String slice_id = jsonObject.getString("id");
                            String order_id = jsonObject.getString("order_id");
                            String amount = jsonObject.getString("amount");
                            String payment_source = jsonObject.getString("payment_source");
                            String date = jsonObject.getString("date");
                            String description = jsonObject.getString("description");

                            // Payment slices use the six-argument constructor, and delivery slices
                            // below use the five-argument one.
                            Slices slices = new Slices(slice_id, order_id, amount, payment_source, date, description);

                            paymentSlices.add(slices);

                        }


                        // parsing delivery slice
                        JSONArray deliverySliceArray = jsonResponse.getJSONArray("delivery_slice");

                        // Delivery slices need the keys id, order_id, delivery_date, description
                        // and status.
                        for(int i = 0; i < deliverySliceArray.length(); i++){

                            JSONObject jsonObject = deliverySliceArray.getJSONObject(i);

                            String slice_id = jsonObject.getString("id");
                            String order_id = jsonObject.getString("order_id");
                            String delivery_date = jsonObject.getString("delivery_date");
                            String description = jsonObject.getString("description");
                            String status = jsonObject.getString("status");


                            Slices slices = new Slices(slice_id, order_id, delivery_date, description, status);

                            deliverySlices.add(slices);

                        }




                        // Everything from here to the end of the block updates views. Any
                        // exception in it, including a date ParseException, goes to the inner
                        // catch, and views set before the failure keep their new values.
                        try {

                            Log.e(TAG, "completeCount - : " + deliveredCount);

                            Log.e(TAG, "uploadedCount - : " + uploadedCount);

                            // An empty code shows a placeholder instead of the "ORDER CODE - "
                            // prefix.
                            if (orderCode.equalsIgnoreCase("")) {
                                orderCodeView.setText("Order code not Available");
                            } else {
                                orderCodeView.setText("ORDER CODE - " + orderCode);
                            }

                            // Matching ignores case, so "IN PROCESS" takes this first branch. A
                            // status that matches no branch leaves the colour from the previous
                            // load or from the layout.
                            if (projectStatus.equalsIgnoreCase("in process")) {

                                statusView.setTextColor(ContextCompat.getColor(getActivity(), R.color.in_process));

                            } else if (projectStatus.equalsIgnoreCase("delivered")) {

                                statusView.setTextColor(ContextCompat.getColor(getActivity(), R.color.delivered));

                            } else if (projectStatus.equalsIgnoreCase("pending")) {

                                statusView.setTextColor(ContextCompat.getColor(getActivity(), R.color.pending));

                            } else if (projectStatus.equalsIgnoreCase("feedback")) {

                                statusView.setTextColor(ContextCompat.getColor(getActivity(), R.color.feedback));

                            } else if (projectStatus.equalsIgnoreCase("checked")) {

                                statusView.setTextColor(ContextCompat.getColor(getActivity(), R.color.checked));

                            } else if (projectStatus.equalsIgnoreCase("ready")) {

                                statusView.setTextColor(ContextCompat.getColor(getActivity(), R.color.ready));

                            } else if (projectStatus.equalsIgnoreCase("delivered draft")) {

                                statusView.setTextColor(ContextCompat.getColor(getActivity(), R.color.delivered_draft));

                            }else if (projectStatus.equalsIgnoreCase("Payment Refund")) {

                                statusView.setTextColor(ContextCompat.getColor(getActivity(), R.color.payment_refund));

                            }else if (projectStatus.equalsIgnoreCase("Not Accepted")) {

                                statusView.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));

                            }

                            // The status text is shown as received, whether or not a colour branch
                            // matched.
                            statusView.setText(projectStatus);

                            typeView.setText(orderType);

                            topicView.setText(topic);

                            Log.e(TAG, "value of level : " + level);
                            // The level row is hidden for "2:2 STANDARD", also after an earlier
                            // load showed another level.
                            if (!level.equalsIgnoreCase("2:2 STANDARD")) {

                                levelLayout.setVisibility(View.VISIBLE);
                                levelView.setText(level);

                            } else {

                                Log.e(TAG, "GONE");
                                levelLayout.setVisibility(View.GONE);
                            }

                            // The reference row is shown only for a non-empty style, and like the
                            // level row it is hidden again otherwise.
                            if (reference != null) {

                                // An empty style hides the row, so a refresh that clears the
                                // reference also removes it from the screen.
                                if (!reference.equalsIgnoreCase("")) {

                                    referenceLayout.setVisibility(View.VISIBLE);
                                    referenceView.setText(reference);
                                } else {
                                    referenceLayout.setVisibility(View.GONE);
                                }

                            }

                            // Date format change to dd-mmm-yyyy
                            SimpleDateFormat inputDate = new SimpleDateFormat("yyyy-MM-dd");
                            // parse throws ParseException when the start of the string does not
                            // match yyyy-MM-dd, and the date, pages, description, amounts and
                            // counts are then left unchanged.
                            Date input = inputDate.parse(date);
                            // Uses the device's default locale, so the month abbreviation follows
                            // it.
                            SimpleDateFormat outputDate = new SimpleDateFormat("dd-MMM-yyyy");
                            String change_date = outputDate.format(input);

                            dateView.setText(change_date);

                            pagesView.setText(pages);

                            descriptionView.setText(description);

                            // paymentType is prefixed to each amount, and an empty amount becomes
                            // "00.00". For example, paymentType "X" with paid "12.50" shows "X
                            // 12.50", and with paid "" shows "X 00.00".
                            if (paid.equalsIgnoreCase("")) {

                                paidView.setText(paymentType+" "+"00.00");
                            } else {
                                paidView.setText(paymentType+" "+paid);
                            }

                            if (due.equalsIgnoreCase("")) {
                                dueView.setText(paymentType+" "+"00.00");
                            } else {
                                dueView.setText(paymentType+" "+due);
                            }


                            if (cost.equalsIgnoreCase("")) {
                                totalView.setText(paymentType+" "+"00.00");
                            } else {
                                totalView.setText(paymentType+" "+cost);
                            }

                            // Hiding the row at zero also hides the click target whose handler
                            // would otherwise show "No data available."
                            if (deliveredCount == 0) {

                                completeCountLayout.setVisibility(View.GONE);
                            } else {

                                completeCountLayout.setVisibility(View.VISIBLE);
                                completeCountView.setText(String.valueOf(deliveredCount));
                            }

                            if (uploadedCount == 0) {

                                uploadedCountLayout.setVisibility(View.GONE);
                            } else {

                                uploadedCountLayout.setVisibility(View.VISIBLE);
                                uploadedCountView.setText(String.valueOf(uploadedCount));
                            }

                            // The button row is hidden only when both lists are empty.
                            if(paymentSlices.size() == 0 && deliverySlices.size() == 0){
                                buttonLayout.setVisibility(View.GONE);
                            } else {
                                buttonLayout.setVisibility(View.VISIBLE);
                            }

                            if(paymentSlices.size() == 0){
                                // INVISIBLE keeps the button's space, so when only one kind of
                                // slice exists the other button stays in its place.
                                paymentSliceButton.setVisibility(View.INVISIBLE);
                            } else  {
                                paymentSliceButton.setVisibility(View.VISIBLE);
                            }

                            if(deliverySlices.size() == 0){
                                deliverySliceButton.setVisibility(View.INVISIBLE);
                            } else  {
                                deliverySliceButton.setVisibility(View.VISIBLE);
                            }

                        } catch (Exception e) {
                            // This message is shown for any exception raised while filling the
                            // views.
                            getPerspective().showMessage("Unable to fetch data from Server. Check internet connection.");
                        }
                    } else {

                        // The host receives the stored login id, the stored device id and the
                        // platform string "android".
                        getPerspective().userLogout(getPerspective().getLoginIdFromPrefs(),
                                getPerspective().getDeviceIDPrefs(), "android");
                    }

                } catch (JSONException e) {
                    // A JSONException from a missing or mistyped field ends up here. The dialog is
                    // already dismissed, the views stay unchanged and the user is told.
                    e.printStackTrace();
                    getPerspective().showMessage("Something went wrong, please try after some time.");
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // error.getMessage() can be null, and it is logged as is.
                Log.e(TAG, "Order detail Error: " + error.getMessage());

                // Dismissing here as well keeps the dialog from staying on screen after a network
                // failure or timeout.
                loadingDialog.dismiss();
                getPerspective().showMessage("Unable to fetch data from Server. Check internet connection.");
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting params to order detail url
                Map<String, String> params = new HashMap<String, String>();
                // The keys are "loginid" and "order_id". The values are the method parameters,
                // which shadow the fields of the same names and carry the same values.
                params.put("loginid", loginId);
                params.put("order_id", orderId);


                return params;

            }
        };

        // Retry policy that never retries the request
        strReq.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                // Each attempt waits Volley's default timeout.
                return DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;
            }

            @Override
            public int getCurrentRetryCount() {
                // Reports no retries made, which matches a policy that never retries.
                return 0;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                // Rethrowing on the first failure stops Volley from retrying, so the error reaches
                // onErrorResponse right away.
                throw error;
            }
        });

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "req_orderDetail");
    }
}
