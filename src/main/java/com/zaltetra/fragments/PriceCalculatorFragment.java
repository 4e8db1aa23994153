/*
 * Runs an order price calculator screen. It fetches the option lists for assignment type, page
 * count, currency and standard from the server, fills four spinners with them, and fetches urgency
 * choices again each time an assignment type is picked. Each spinner list keeps a placeholder
 * option at index 0, so the selection listeners treat position 0 as "nothing chosen" and clear the
 * matching value field. Whenever a choice leaves all five values set, they are posted to the price
 * endpoint, and the reply fills the price views and price fields. Order Now checks the choices,
 * refuses while the estimate view shows an empty or zero price, and hands positions, prices and
 * countries to the host activity's order screen; every request goes through the application's
 * shared queue with the loading dialog shown and is never retried.
 */
package com.zaltetra.fragments;

import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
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
import com.zaltetra.Perspective;
import com.zaltetra.R;
import com.zaltetra.adapter.ValueSpinnerAdapter;
import com.zaltetra.base.ApiUrls;
import com.zaltetra.base.AppController;
import com.zaltetra.base.Country;
import com.zaltetra.base.ValueOption;
import com.zaltetra.progress.LoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class PriceCalculatorFragment extends Fragment {

    /**
     * Countries taken from the arguments bundle under the key countries; it stays null when there
     * are no arguments, and its only use is being forwarded to the order screen.
     */
    ArrayList<Country> countries;

    /**
     * Placeholder options put at index 0 of each list; only their display text is set here, and
     * defaultUrgency is reused each time the urgency list is rebuilt.
     */
    ValueOption defaultAssignment, defaultPageCount, defaultCurrency, defaultStandard, defaultUrgency;
    /**
     * Option lists behind the spinners; the listeners read the chosen option by spinner position,
     * so each list's order must match the adapter built on it.
     */
    List<ValueOption> assignmentTypes;
    List<ValueOption> pageCounts;
    List<ValueOption> currencies;
    List<ValueOption> standards;
    List<ValueOption> urgencies;

    /**
     * Host activity, cast and cached by getPerspective.
     */
    Perspective perspective;

    /**
     * Spinner positions of the last real choice; they are not cleared when a spinner goes back to
     * its placeholder, and they are passed to the order screen.
     */
    int assignmentPosition, urgencyPosition, currencyPosition, standardPosition, pagesPosition;

    /**
     * Option values sent to the server. Null means not chosen, except for urgencyValue, which uses
     * the empty string for that, so isAllFilled and isValid test it both ways; it starts empty so
     * the first urgency request posts an empty urgency.
     */
    String assignmentValue, urgencyValue = "", currencyValue, standardValue, pagesValue;

    /**
     * Labels are set on each choice; the price strings come from the price response, those ending
     * in Currency from the response keys with a currency suffix and the others as plain amounts,
     * while discount comes from the calculator field response.
     */
    String assignmentLabel, urgencyLabel, currencyLabel, standardLabel, pagesLabel, totalPriceCurrency, pricePerPageCurrency, priceAfterDiscountCurrency,
            youSaveCurrency, discount, totalPrice, pricePerPage, youSave, priceAfterDiscount;

    /**
     * One dialog shared by the three loaders; each response or error callback dismisses it.
     */
    LoadingDialog loadingDialog;

    Spinner assignmentSpinner, urgencySpinner, currencySpinner, standardSpinner, pagesSpinner;

    TextView estimatePriceView, strikePriceView, offPercentView, saveAmountView, pricePerPageView, youSaveView;

    Button orderNowButton;

    ImageView pcMenu;
    LinearLayout assignmentLayout, urgencyLayout, currencyLayout, standardLayout, pagesLayout, discountLayout;
    View assignmentIndicator, urgencyIndicator, currencyIndicator, standardIndicator, pagesIndicator, discountIndicator;

    /**
     * Tag for every log line in this class.
     */
    public static String logTag = "price";

    /**
     * Finds the menu image on first use and caches it; getView must already exist, so it works
     * only from onViewCreated onward.
     */
    public ImageView getPc_menu() {
        if(pcMenu == null) {
            pcMenu = (ImageView) getView().findViewById(R.id.pc_menu);
        }
        return pcMenu;
    }

    /**
     * Casts the host activity on first use and caches it; the host must be a Perspective, or the
     * cast throws ClassCastException.
     */
    public Perspective getPerspective() {
        if(perspective == null) {
            perspective = (Perspective)getActivity();
        }
        return perspective;
    }

    public PriceCalculatorFragment() {
        // Required empty public constructor
    }

    /**
     * Short toast on the host activity; the network callbacks use the host's showMessage instead.
     */
    public void showMessage(String message) {
        Toast.makeText(getActivity(),message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Clears the shown price. Both price views read 00.00, the text the Order Now click treats as
     * no price, and the estimate, saving and struck-through views are hidden; the discount badge
     * and the spinners are not touched.
     */
    public void reSetDefaultValueToSpinner(){
        estimatePriceView.setText("00.00");
        pricePerPageView.setText("00.00");
        estimatePriceView.setVisibility(View.GONE);
        saveAmountView.setVisibility(View.GONE);
        youSaveView.setVisibility(View.GONE);
        strikePriceView.setVisibility(View.GONE);
    }

    /**
     * Only inflates; all view lookups happen in onViewCreated, once the view exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_price_calculator, container, false);
    }

    /**
     * Wires the screen in order: tracking, arguments, the placeholder in each list, view lookups,
     * the option fetch, then the click and selection listeners.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loadingDialog = new LoadingDialog(getActivity());

        // Reports a screen view named PriceCalculator through the app's default analytics tracker
        // each time the view is created.
        AppController application = (AppController)getActivity().getApplication();
        Tracker mTracker = application.getDefaultTracker();
        // Set the name of the Screen you're viewing right now
        mTracker.setScreenName("PriceCalculator");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // The fresh list is replaced at once by the bundle's list, and the log line reads its
        // size, so the bundle needs the countries key whenever arguments exist.
        if (getArguments() != null) {
            countries = new ArrayList<>();
            countries = getArguments().getParcelableArrayList("countries");
            Log.e(logTag,"Size of country : " + countries.size());
        }

        defaultAssignment = new ValueOption();
        defaultPageCount = new ValueOption();
        defaultCurrency = new ValueOption();
        defaultStandard = new ValueOption();
        defaultUrgency = new ValueOption();
        assignmentTypes = new ArrayList<>();
        pageCounts = new ArrayList<>();
        currencies = new ArrayList<>();
        standards = new ArrayList<>();
        urgencies = new ArrayList<>();

        estimatePriceView = (TextView) view.findViewById(R.id.txt_estimate_price);
        strikePriceView = (TextView) view.findViewById(R.id.txt_pc_strik_price);
        offPercentView = (TextView) view.findViewById(R.id.txt_pc_off_percent);
        saveAmountView = (TextView) view.findViewById(R.id.txt_pc_save_amt);
        pricePerPageView = (TextView) view.findViewById(R.id.txt_pc_cost_per_page);
        youSaveView = (TextView) view.findViewById(R.id.txt_pc_you_save);

        orderNowButton = (Button) view.findViewById(R.id.btn_order_now);
        assignmentSpinner = (Spinner) view.findViewById(R.id.spin_type_assignment);
        urgencySpinner = (Spinner) view.findViewById(R.id.spin_urgency);
        currencySpinner = (Spinner) view.findViewById(R.id.spin_currency);
        standardSpinner = (Spinner) view.findViewById(R.id.spin_standrad);
        pagesSpinner = (Spinner) view.findViewById(R.id.spin_select_papes);

        // Adds the strike-through flag to the existing paint flags so the full price shows crossed
        // out next to the discounted one.
        strikePriceView.setPaintFlags(strikePriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        assignmentLayout = (LinearLayout) view.findViewById(R.id.layout_type_assignment);
        urgencyLayout = (LinearLayout) view.findViewById(R.id.layout_urgency);
        currencyLayout = (LinearLayout) view.findViewById(R.id.layout_currency);
        standardLayout = (LinearLayout) view.findViewById(R.id.layout_standrad);
        pagesLayout = (LinearLayout) view.findViewById(R.id.layout_num_pages);
        discountLayout = (LinearLayout) view.findViewById(R.id.layout_discount);

        assignmentIndicator = view.findViewById(R.id.view_pc_assignment);
        urgencyIndicator = view.findViewById(R.id.view_pc_urgnecy);
        pagesIndicator = view.findViewById(R.id.view_pc_nopages);
        currencyIndicator = view.findViewById(R.id.view_pc_currncy);
        standardIndicator = view.findViewById(R.id.view_pc_standrad);
        discountIndicator = view.findViewById(R.id.view_pc_discount);

        // Each placeholder goes in before any server data arrives, and the responses append after
        // it, so position 0 is the no-choice entry in every list.
        defaultAssignment.setValueShow("Select Type of Assignment");
        assignmentTypes.add(0, defaultAssignment);

        defaultPageCount.setValueShow("Select Pages");
        pageCounts.add(0, defaultPageCount);

        defaultCurrency.setValueShow("Select Currency");
        currencies.add(0, defaultCurrency);

        defaultStandard.setValueShow("Select Standard");
        standards.add(0, defaultStandard);

        defaultUrgency.setValueShow("Select Urgency");
        urgencies.add(0, defaultUrgency);

        // Runs asynchronously; the spinners get adapters only when the response arrives, so the
        // listeners set below are in place before any server list can be picked from.
        loadCalculatorData();

        // Taps on the screen's menu image are passed to the host activity's menu button.
        getPc_menu().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getPerspective().menuButton.performClick();
            }
        });

        // Tapping a whole row opens its spinner, so the row acts as the drop-down; the four rows
        // below do the same for their spinners.
        assignmentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                assignmentSpinner.performClick();
            }
        });

        urgencyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                urgencySpinner.performClick();
            }
        });

        currencyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currencySpinner.performClick();
            }
        });

        standardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                standardSpinner.performClick();
            }
        });

        pagesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pagesSpinner.performClick();
            }
        });

        // Choosing an assignment type replaces the urgency list, because urgencies are fetched per
        // type.
        assignmentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the placeholder, so anything else is a real choice.
                if (position != 0) {
                    assignmentPosition = position;
                    assignmentLabel = assignmentTypes.get(position).getValueShow();
                    assignmentValue = assignmentTypes.get(position).getValueOption();
                    // Cleared and given back its placeholder before the fetch, so the response
                    // appends to a one-item list; e.g. a reply of three urgencies gives four items
                    // with the placeholder at 0.
                    urgencies.clear();
                    defaultUrgency.setValueShow("Select Urgency");
                    urgencies.add(0, defaultUrgency);
                    // Posts the chosen type with the urgencyValue held now, which is the empty
                    // string until an urgency has been picked.
                    loadUrgencies(assignmentValue, urgencyValue);
                    // Checked right after the urgency fetch is queued, not after it returns, so a
                    // price request here uses the urgency value held at this moment.
                    if (isAllFilled())
                        loadPrice(assignmentValue, urgencyValue, currencyValue, standardValue, pagesValue);

                } else {
                    // Back at the placeholder: the type is cleared, the price hidden, and the
                    // urgency spinner reduced to its placeholder with no request sent.
                    assignmentValue = null;
                    reSetDefaultValueToSpinner();
                    resetUrgencySpinner();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        urgencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position != 0) {
                    urgencyPosition = position;
                    urgencyLabel = urgencies.get(position).getValueShow();
                    urgencyValue = urgencies.get(position).getValueOption();

                    if (isAllFilled())
                        loadPrice(assignmentValue, urgencyValue, currencyValue, standardValue, pagesValue);

                } else {
                    // The empty string, not null, is this field's unset value, which is what
                    // isAllFilled tests for.
                    urgencyValue = "";
                    reSetDefaultValueToSpinner();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Same pattern as the other spinners: a real choice stores position, label and value and
        // asks for a price when all five are set; the placeholder clears the value and the shown
        // price.
        currencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position != 0) {
                    currencyPosition = position;
                    currencyLabel = currencies.get(position).getValueShow();
                    currencyValue = currencies.get(position).getValueOption();

                    if (isAllFilled())
                        loadPrice(assignmentValue, urgencyValue, currencyValue, standardValue, pagesValue);

                } else {
                    currencyValue = null;
                    reSetDefaultValueToSpinner();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        standardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position != 0) {
                    standardPosition = position;
                    standardLabel = standards.get(position).getValueShow();
                    standardValue = standards.get(position).getValueOption();

                    if (isAllFilled())
                        loadPrice(assignmentValue, urgencyValue, currencyValue, standardValue, pagesValue);

                } else {
                    standardValue = null;
                    reSetDefaultValueToSpinner();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        pagesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position != 0) {
                    pagesPosition = position;
                    pagesLabel = pageCounts.get(position).getValueShow();
                    pagesValue = pageCounts.get(position).getValueOption();

                    if (isAllFilled())
                        loadPrice(assignmentValue, urgencyValue, currencyValue, standardValue, pagesValue);

                } else {
                    pagesValue = null;
                    reSetDefaultValueToSpinner();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Order Now first runs isValid, which reports only the first missing choice.
        orderNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isValid()) {
                    // Empty text comes from a price reply with no discounted price, and 00.00 from
                    // reSetDefaultValueToSpinner; either means no usable estimate, so the order
                    // screen is not opened.
                    if(estimatePriceView.getText().toString().equalsIgnoreCase("") || estimatePriceView.getText().toString().equalsIgnoreCase("00.00")){
                        showMessage("Unable to get esitmated price from server. Please re-try.");
                    }else{
                        // Passes the five spinner positions, the source tag prc_cal, the display
                        // and plain prices from the last price reply, the discount from the field
                        // reply, and the countries.
                        getPerspective().addOrderFragment(assignmentPosition, urgencyPosition,  currencyPosition, standardPosition, pagesPosition, "prc_cal", pricePerPageCurrency, totalPriceCurrency,
                                pricePerPage, totalPrice, discount, youSaveCurrency, priceAfterDiscountCurrency, youSave, priceAfterDiscount, countries);
                    }

                }

            }
        });

    }

    /**
     * Rebuilds the urgency list as only its placeholder and gives the spinner a new adapter over
     * it, so no earlier urgency stays selectable after the type is cleared.
     */
    private void resetUrgencySpinner() {

        urgencies.clear();
        defaultUrgency.setValueShow("Select Urgency");
        urgencies.add(0, defaultUrgency);

        // Creating adapter for spinner
        ValueSpinnerAdapter dataAdapter = new ValueSpinnerAdapter(getContext(), urgencies);

        // attaching data adapter to spinner
        urgencySpinner.setAdapter(dataAdapter);

    }

    /**
     * True only when every value is set, and urgencyValue must also be non-empty, since empty is
     * its unset marker; the listeners use it to decide whether to request a price.
     */
    public boolean isAllFilled(){
        return  (assignmentValue!=null &&  urgencyValue!=null && !urgencyValue.equalsIgnoreCase("") && pagesValue!= null && currencyValue!=null
                && standardValue!=null);
    }

    /**
     * Checks assignment, urgency, pages, currency, standard in that order and stops at the first
     * missing one: it shows a message, paints that row's indicator not_valid and returns false.
     * Rows passed on the way turn valid and later rows keep their color; e.g. with a type chosen
     * but no urgency, assignment turns valid, urgency not_valid, and pages, currency and standard
     * stay as they were.
     */
    public boolean isValid(){

        if(assignmentValue== null){
            showMessage("Please select assignment");
            assignmentIndicator.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.not_valid));
            return false;
        }else{
            assignmentIndicator.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.valid));

            if(urgencyValue==null || urgencyValue.equalsIgnoreCase("")){
                showMessage("Please select urgency");
                urgencyIndicator.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.not_valid));
                return false;
            }else{
                urgencyIndicator.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.valid));

                if(pagesValue==null){
                    showMessage("Please select number of pages");
                    pagesIndicator.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.not_valid));
                    return false;
                }else{
                    pagesIndicator.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.valid));

                    if(currencyValue==null){
                        showMessage("Please select currency");
                        currencyIndicator.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.not_valid));
                        return false;
                    }else{
                        currencyIndicator.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.valid));

                        if(standardValue==null){
                            showMessage("Please select standard");
                            standardIndicator.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.not_valid));
                            return false;
                        }else{
                            standardIndicator.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.valid));
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Fetches every option list except urgency in one POST without parameters and attaches
     * adapters to all five spinners from the reply.
     */
    private void loadCalculatorData() {

        // Dismissed in both the response and the error callback.
        loadingDialog.show();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                ApiUrls.calculatorFieldUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(logTag, "Calculator Response: " + response);
                loadingDialog.dismiss();
                Log.i(logTag, "AppConfig url get price_cal values " + ApiUrls.calculatorFieldUrl);

                try {
                    // Expects one object holding arrays type_of_paper, no_of_page, currency and
                    // level of valueshow and valueoption pairs, plus a discount string; each array
                    // is appended after its list's placeholder in reply order, and a parse error
                    // part-way leaves the lists read so far filled.
                    JSONObject objCals = new JSONObject(response);

                    JSONArray arrayType = objCals.getJSONArray("type_of_paper");

                    for (int i = 0; i < arrayType.length(); i++) {
                        JSONObject obj = arrayType.getJSONObject(i);
                        String valueShow = obj.getString("valueshow");
                        String valueOption = obj.getString("valueoption");

                        ValueOption summary = new ValueOption(valueShow, valueOption);
                        assignmentTypes.add(summary);
                    }

                    JSONArray arrayPages = objCals.getJSONArray("no_of_page");

                    for (int i = 0; i < arrayPages.length(); i++) {
                        JSONObject obj = arrayPages.getJSONObject(i);
                        String valueShow = obj.getString("valueshow");
                        String valueOption = obj.getString("valueoption");

                        ValueOption summary = new ValueOption(valueShow, valueOption);
                        pageCounts.add(summary);
                    }

                    JSONArray arrayCurrency = objCals.getJSONArray("currency");

                    for (int i = 0; i < arrayCurrency.length(); i++) {
                        JSONObject obj = arrayCurrency.getJSONObject(i);
                        String valueShow = obj.getString("valueshow");
                        String valueOption = obj.getString("valueoption");

                        ValueOption summary = new ValueOption(valueShow, valueOption);
                        currencies.add(summary);
                    }

                    JSONArray arrayLevel = objCals.getJSONArray("level");

                    for (int i = 0; i < arrayLevel.length(); i++) {
                        JSONObject obj = arrayLevel.getJSONObject(i);
                        String valueShow = obj.getString("valueshow");
                        String valueOption = obj.getString("valueoption");

                        ValueOption summary = new ValueOption(valueShow, valueOption);
                        standards.add(summary);
                    }

                    // Kept in a field because it is also passed on to the order screen.
                    discount = objCals.getString("discount");
                    Log.e(logTag, "Discount : " + discount+"% OFF");
                    // The discount row shows only for a real discount: null, empty, "0" and the
                    // text "null" all hide it; e.g. "15" shows the row, and the block below sets
                    // its text to 15% OFF.
                    if (discount!=null && !discount.equalsIgnoreCase("") && !discount.equalsIgnoreCase("0") && !discount.equalsIgnoreCase("null")) {
                        discountLayout.setVisibility(View.VISIBLE);
                        discountIndicator.setVisibility(View.VISIBLE);
                    } else {
                        discountLayout.setVisibility(View.GONE);
                        discountIndicator.setVisibility(View.GONE);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Runs whether or not parsing succeeded; the adapters are attached only if the
                // discount text line gets through.
                try {

                    // Throws when no discount was parsed, which reports the failed fetch below
                    offPercentView.setText(discount.concat("% OFF"));

                    // Creating adapter for spinner
                    ValueSpinnerAdapter assignmentAdapter = new ValueSpinnerAdapter(getContext(), assignmentTypes);
                    // attaching data adapter to spinner
                    assignmentSpinner.setAdapter(assignmentAdapter);

                    // Creating adapter for spinner
                    ValueSpinnerAdapter pageCountAdapter = new ValueSpinnerAdapter(getContext(), pageCounts);
                    // attaching data adapter to spinner
                    pagesSpinner.setAdapter(pageCountAdapter);

                    // Creating adapter for spinner
                    ValueSpinnerAdapter currencyAdapter = new ValueSpinnerAdapter(getContext(), currencies);
                    // attaching data adapter to spinner
                    currencySpinner.setAdapter(currencyAdapter);

                    // Creating adapter for spinner
                    ValueSpinnerAdapter standardAdapter = new ValueSpinnerAdapter(getContext(), standards);
                    // attaching data adapter to spinner
                    standardSpinner.setAdapter(standardAdapter);

                    // Creating adapter for spinner
                    ValueSpinnerAdapter urgencyAdapter = new ValueSpinnerAdapter(getContext(), urgencies);
                    // attaching data adapter to spinner
                    urgencySpinner.setAdapter(urgencyAdapter);

                } catch (Exception e) {
                    // Catches any Exception from this block, so a failure while attaching adapters
                    // shows the same message as the discount case.
                    getPerspective().showMessage("Unable to fetch data from Server. Check internet connection.");
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // No adapters are attached on this path, so the spinners stay empty until the
                // screen is created again.
                Log.e(logTag, "Calculator Error: " + error.getMessage());
                loadingDialog.dismiss();
                getPerspective().showMessage("Unable to fetch data from Server. Check internet connection.");
            }
        });

        // Volley passes getCurrentTimeout to the connection, so a stalled server fails after
        // Volley's default timeout. The retry count stays 0, and retry rethrows, so none is made.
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

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "req_calculator");
    }

    /**
     * Fetches the urgency choices for one assignment type and appends them to urgencies, which the
     * caller has already reset to its placeholder.
     */
    private void loadUrgencies(final String assignmentValue, final String urgencyValue){

        // Closing a dialog still open from another request before showing it again keeps only one
        // dialog on screen.
        if(loadingDialog.isShowing())
            loadingDialog.dismiss();

        loadingDialog.show();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                ApiUrls.urgencyUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(logTag, "Urgency Response: " + response);
                loadingDialog.dismiss();
                Log.i(logTag, "AppConfig url urgency  " + ApiUrls.urgencyUrl);


                try {

                    // This reply is a bare array of valueshow and valueoption pairs, not an
                    // object.
                    JSONArray arrayUrgency = new JSONArray(response);

                    for (int i = 0; i < arrayUrgency.length(); i++) {
                        JSONObject obj = arrayUrgency.getJSONObject(i);
                        String valueShow = obj.getString("valueshow");
                        String valueOption = obj.getString("valueoption");

                        ValueOption summary = new ValueOption(valueShow, valueOption);
                        urgencies.add(summary);
                    }

                    // Creating adapter for spinner
                    ValueSpinnerAdapter urgencyAdapter = new ValueSpinnerAdapter(getContext(), urgencies);
                    // attaching data adapter to spinner
                    urgencySpinner.setAdapter(urgencyAdapter);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(logTag, "Urgency Error: " + error.getMessage());
                loadingDialog.dismiss();
                getPerspective().showMessage("Unable to fetch data from Server. Check internet connection.");
            }
        }) {

            // Volley calls this while building the POST body, so the values captured as parameters
            // are sent, not the current fields.
            @Override
            protected Map<String, String> getParams() {
                // Posting params
                Map<String, String> params = new HashMap<String, String>();
                params.put("type_of_paper", assignmentValue);
                // Carries whatever the caller passed, the empty string before any urgency has been
                // picked.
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

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "req_urgency");
    }

    /**
     * Requests the price for one full set of choices and shows it; the parameters shadow the
     * fields, so getParams posts the values captured at call time.
     */
    private void loadPrice(final String assignmentValue, final String urgencyValue, final String currencyValue, final String standardValue, final String pagesValue){

        if(loadingDialog.isShowing())
            loadingDialog.dismiss();
        loadingDialog.show();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                ApiUrls.priceCalculatorUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(logTag, "Price Response: " + response.toString());
                if(loadingDialog.isShowing())
                    loadingDialog.dismiss();

                try {
                    JSONObject obj = new JSONObject(response);

                    // Display strings and plain amounts are both kept for the order screen; a
                    // missing key throws JSONException into the catch below, leaving fields
                    // already read here updated.
                    pricePerPageCurrency = obj.getString("pricer_pr_page_with_curr");
                    totalPriceCurrency = obj.getString("tot_price_show_curr");
                    priceAfterDiscountCurrency = obj.getString("tot_price_show_after_discount_curr");
                    youSaveCurrency = obj.getString("you_save_curr");

                    pricePerPage = obj.getString("pricer_pr_page");
                    totalPrice = obj.getString("totalprice");
                    youSave = obj.getString("you_save");
                    priceAfterDiscount = obj.getString("tot_price_show_after_discount");

                    pricePerPageView.setText(pricePerPageCurrency);

                    // An empty discounted display string hides the estimate, saving and struck
                    // price, and the empty text then put in the estimate view makes Order Now
                    // refuse; otherwise all four views are shown.
                    if(priceAfterDiscountCurrency.equalsIgnoreCase("")){
                        estimatePriceView.setVisibility(View.GONE);
                        saveAmountView.setVisibility(View.GONE);
                        youSaveView.setVisibility(View.GONE);
                        strikePriceView.setVisibility(View.GONE);
                    } else {
                        estimatePriceView.setVisibility(View.VISIBLE);
                        youSaveView.setVisibility(View.VISIBLE);
                        saveAmountView.setVisibility(View.VISIBLE);
                        strikePriceView.setVisibility(View.VISIBLE);
                    }

                    // Set in both branches, so the views hold the latest text even while hidden.
                    estimatePriceView.setText(priceAfterDiscountCurrency);
                    saveAmountView.setText(youSaveCurrency);
                    strikePriceView.setText(totalPriceCurrency);

                } catch (JSONException e) {
                    e.printStackTrace();
                    // no price for these choices, so Order Now refuses
                    reSetDefaultValueToSpinner();
                    getPerspective().showMessage("Something went wrong, please try after some time.");
                }

            }
        }, new Response.ErrorListener() {

            // Clears the shown price so Order Now cannot go ahead on a price from earlier choices.
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(logTag, "Price Error: " + error.getMessage());
                loadingDialog.dismiss();
                reSetDefaultValueToSpinner();
                getPerspective().showMessage("Unable to fetch data from Server. Check internet connection.");
            }
        }) {

            // All five values go in the body under the server's keys, e.g. the standard is sent as
            // level and the page count as page.
            @Override
            protected Map<String, String> getParams() {
                // Posting params
                Map<String, String> params = new HashMap<String, String>();
                params.put("type_of_paper", assignmentValue);
                params.put("urgency", urgencyValue);
                params.put("currencies", currencyValue);
                params.put("level", standardValue);
                params.put("page", pagesValue);

                return params;
            }
        };

        // Same no-retry policy as the other two requests.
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

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "req_price");
    }

}
