/*
 * Runs the app's home screen. It shows a side drawer menu, a dashboard of tiles and counters, and
 * a stack of screens that open as fragments on top of it in two containers. onCreate binds the
 * views, chooses the logged-in or guest layout and menu, fetches server defaults, starts push
 * registration and wires each click to an add-fragment method or to displayView. The "ODW"
 * preferences hold login state, user details and server defaults; network callbacks write them and
 * the getters read them back. A dashboard or notification response carrying a "logout" key calls
 * userLogout, which clears preferences and restarts this activity.
 */
package com.zaltetra;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.zaltetra.adapter.MenuAdapter;
import com.zaltetra.fragments.AddReferralFragment;
import com.zaltetra.fragments.ChatFragment;
import com.zaltetra.fragments.CheckPointsFragment;
import com.zaltetra.fragments.CustomAlertFragment;
import com.zaltetra.fragments.DocumentsFragment;
import com.zaltetra.fragments.HowItWorksFragment;
import com.zaltetra.fragments.LogoutFragment;
import com.zaltetra.fragments.MyOrdersFragment;
import com.zaltetra.fragments.NewOrderFragment;
import com.zaltetra.fragments.OrderDetailFragment;
import com.zaltetra.fragments.OrderPreviewFragment;
import com.zaltetra.fragments.PriceCalculatorFragment;
import com.zaltetra.fragments.ProfileFragment;
import com.zaltetra.fragments.ReferralListFragment;
import com.zaltetra.fragments.RequestCallFragment;
import com.zaltetra.fragments.SlicesInfoFragment;
import com.zaltetra.fragments.ThanksWithLoginFragment;
import com.zaltetra.fragments.ThanksWithoutLoginFragment;
import com.zaltetra.base.ApiUrls;
import com.zaltetra.base.AppController;
import com.zaltetra.base.Country;
import com.zaltetra.base.Referal;
import com.zaltetra.base.Slices;
import com.zaltetra.progress.LoadingDialog;
import com.zaltetra.support.AppRater;
import com.zaltetra.support.CircularImageView;
import com.zaltetra.support.GCMRegistrationIntentService;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One activity hosts every screen as a fragment. The fragment fields keep the most recent instance
 * of each screen, so click handlers and onBackPressed can check whether that screen is showing.
 */
public class Perspective extends FragmentActivity {

    /**
     * Inside anonymous listeners, `this` would be the listener, so they use this field to reach
     * the activity as a Context.
     */
    Context context = this;
    DrawerLayout drawerLayout;
    MenuAdapter menuAdapter;
    /**
     * buildMenuItems fills this list and MenuAdapter shows it. Its order must match both the icon
     * arrays below and the position cases in displayView, which are shifted by one because of the
     * drawer header view.
     */
    List<String> menuItems = new ArrayList<String>();
    ListView drawerList;
    public ImageView menuButton, refreshButton, homeImageView;
    ImageView makeCallButton, whatsappButton;
    TextView notificationCountView, emailView, totalOrderView, liveOrderView, feedbackCountView,
            paymentPendingView;
    RelativeLayout myOrderLayout, newOrderLayout, referralLayout, chatWriterLayout, callWriterLayout,
            priceCalculatorLayout, withoutLoginNewOrderLayout, withoutLoginPriceLayout,
            howItWorksLayout, requestCallLayout;

    LinearLayout sixOptionsLayout, fourOptionsLayout, counterLayout;
    LoadingDialog progressDialog;
    /**
     * Only a logout response that contains a "logout" key sets this flag. For any other response
     * it keeps its previous value, which starts as false.
     */
    boolean logoutFlag = false;
    TextView stripMessageView, walletBalanceView;

    /**
     * Opened lazily by getPreferences on the "ODW" file. Use that method instead of reading this
     * field, because the field is null until the first call.
     */
    SharedPreferences preferences;
    Country selectedCountry;
    /**
     * Index 0 always holds the "Select Country" placeholder. getDefaultVaules replaces only the
     * entries after it, and the list is handed to the order, price, request-call and how-it-works
     * fragments as a parcelable list.
     */
    public ArrayList<Country> countries;
    PackageManager packageManager;
    PackageInfo packageInfo;
    public CircularImageView profileImageView;
    private BroadcastReceiver registrationReceiver;
    private GoogleApiClient googleApiClient;
    /**
     * These static fields are set in bindViews, so they point at the views of the most recently
     * created instance. That lets fragments show or hide the header and footer without holding a
     * reference to the activity.
     */
    public static RelativeLayout headerLayout;
    public static LinearLayout footerLayout;

    // Fragments objects
    MyOrdersFragment myOrderFragment;
    ReferralListFragment referralsFragment;
    ProfileFragment profileFragment;
    NewOrderFragment newOrderFragment;
    ThanksWithLoginFragment thankYouFragment;
    AddReferralFragment newReferralFragment;
    PriceCalculatorFragment priceCalFragment;
    OrderDetailFragment orderDetailsFragment;
    DocumentsFragment documentsFragment;
    ThanksWithoutLoginFragment thanksLoginFragment;
    LogoutFragment logoutFragment;
    ChatFragment chatFragment;
    CustomAlertFragment customAlertFragment;
    RequestCallFragment requestCallFragment;
    HowItWorksFragment howItWorksFragment;
    CheckPointsFragment checkPointsFragment;
    SlicesInfoFragment sliceInfoFragment;
    OrderPreviewFragment previewFragment;

    public Button addNewButton;

    // Static variables for later use
    public static String deviceToken;
    /**
     * Used both as the log tag and as the screen name sent to the analytics tracker.
     */
    public static String screenName = "Home";
    /**
     * Set to true by addNewReferralFragment and cleared by onBackPressed. The add-new button
     * checks it so that only one add-referral screen can be stacked at a time.
     */
    public static boolean isReferralVisible = false;
    /**
     * Raw strings from the dashboard and defaults responses. The counter strings can be "null" or
     * empty, and loadDashboardCount shows "0" in those cases.
     */
    String totalOrders, liveOrders, deliveredOrders, duePayment, chatNotificationCount, userImageUrl, discountImageUrl;

    public static TextView userNameView, userEmailView;

    /**
     * There is one icon per logged-in menu entry, in the same order: eight icons for the eight
     * strings that buildMenuItems adds when the user is logged in.
     */
    int loggedInMenuIcons[] = {
            R.drawable.nav_home,
            R.drawable.nav_my_order,
            R.drawable.nav_refer_friend,
            R.drawable.nav_new_order,
            R.drawable.nav_chat,
            R.drawable.nav_price_caculator,
            R.drawable.nav_profile,
            R.drawable.nav_logout
    };

    /**
     * These are the guest icons, five for the five guest menu strings. Adding a guest menu entry
     * needs an icon here at the same index.
     */
    int guestMenuIcons[] = {
            R.drawable.nav_home,
            R.drawable.nav_new_order,
            R.drawable.nav_req_call,
            R.drawable.nav_price_caculator,
            R.drawable.nav_logout
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.perspective);

        // One dialog is shared by the logout, dashboard and notification requests. Each of their
        // response and error handlers dismisses it.
        progressDialog = new LoadingDialog(context);

        AppRater.init(new AppRater.RateDialogConfig(3, 5));

        // The placeholder country is created before any network call. This way the list is never
        // empty, even when the defaults request is skipped or fails.
        selectedCountry = new Country();
        countries = new ArrayList<>();

        selectedCountry.setValueShow("Select Country");

        // Adding default country object to the 0th index of country object arraylist
        countries.add(0, selectedCountry);

        // Without a network the defaults are not requested at all. checkInternetConnection, called
        // below, then shows the blocking dialog instead.
        if (isNetworkAvailable())
            getDefaultVaules();

        // Obtain the shared Tracker instance.
        AppController application = (AppController) getApplication();
        Tracker mTracker = application.getDefaultTracker();
        mTracker.setScreenName(screenName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());


        // This is the default preferences file, separate from "ODW". removePerferences therefore
        // leaves "firstTime" in place, so the how-it-works screen appears only on the first
        // launch, even across logouts.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        // first time task
        if (!pref.getBoolean("firstTime", false)) {

            SharedPreferences.Editor editor = pref.edit();
            // Volley delivers responses on the main thread, which is still busy in onCreate. At
            // this moment countries therefore holds only the placeholder entry.
            addHowItWorksFragment(countries);
            editor.putBoolean("firstTime", true);
            editor.apply();
        }

        // A pending reset flag opens the alert in mode 3. The stored forgot-password email is
        // passed both inside the message and as the email argument.
        if (getResetPasswordFromPrefs()) {
            addCustomAlertFragment(3, "Do you want to reset password with email - " + getForgotEmailFromPrefs(),
                    getForgotEmailFromPrefs());
        }

        // Shows a non-cancelable dialog when there is no active network. Its Cancel button closes
        // this activity.
        checkInternetConnection();

        // Binding all view with their object
        bindViews();

        // Calling function for inflate menu options in menu list
        buildMenuItems();

        // The write result is kept because the read check below depends on it.
        int hasWriteStoragePermission = ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (!(hasWriteStoragePermission == PackageManager.PERMISSION_GRANTED)) {
            // Read is asked together with write: a second request while this one is pending is
            // dropped. Read alone goes under request code 113.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE}, 112);
        }

        int hasReadStoragePermission = ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // Read is requested on its own only when write is already granted. In a single onCreate,
        // at most one of the two permission requests is started.
        if (!(hasReadStoragePermission == PackageManager.PERMISSION_GRANTED)
                && hasWriteStoragePermission == PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    113);
        }

        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The drawer opens only from the left edge. The drawer listener below resets the
                // icon on a swipe close, while this button handles a tap close itself.
                if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    drawerLayout.closeDrawer(Gravity.LEFT);
                    menuButton.setImageResource(R.drawable.ic_menu);
                } else {
                    drawerLayout.openDrawer(Gravity.LEFT);
                    // buildMenuItems inserts at fixed indexes without clearing first. Without this
                    // clear, reopening the drawer would append a second full set of entries: for a
                    // logged-in user, 8 entries would become 16.
                    menuItems.clear();
                    buildMenuItems();
                }
            }
        });

        // Tapping the unread badge opens My Orders with chat_list 1 and the source "noti". The
        // menu path opens it with 0 and "menu" instead.
        notificationCountView = (TextView) findViewById(R.id.txt_notification_count);
        notificationCountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addMyOrderFragment(1, "noti");
            }
        });
        drawerList.setOnItemClickListener(new DrawerItemClickListener());

        getTxt_email().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // If an alert is already showing, it is popped first so that alerts never stack.
                // Mode 2 shows the app email saved from the server defaults.
                if ((customAlertFragment != null && customAlertFragment.isVisible())) {
                    getSupportFragmentManager().popBackStackImmediate(); // To remove Alert fragment form stack
                    addCustomAlertFragment(2, getAppEmailFromPrefs(), "");// To launch new fragment
                } else // When fragment is not visible
                    addCustomAlertFragment(2, getAppEmailFromPrefs(), "");
            }
        });

        // Only the close event matters here: a drawer closed by swipe or by selection must restore
        // the menu icon, the same way the button does.
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                menuButton.setImageResource(R.drawable.ic_menu);
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });

        // The tiles reuse the drawer's position codes. These tiles sit in the six-option layout,
        // which is shown only to logged-in users, so 2 and 3 resolve to My Orders and Refer a
        // Friend.
        myOrderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displayView(2);
            }
        });

        newOrderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addNewOrderFragment(countries);
            }
        });

        withoutLoginNewOrderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addNewOrderFragment(countries);
            }
        });

        referralLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displayView(3);
            }
        });

        chatWriterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addChatFragment();
            }
        });

        howItWorksLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addHowItWorksFragment(countries);
            }
        });

        callWriterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addCustomAlertFragment(1, getAppPhoneFromPrefs(), "");
            }
        });

        requestCallLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addRequestCallFragment(countries);
            }
        });

        priceCalculatorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addPriceCalFragment(countries);
            }
        });

        withoutLoginPriceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addPriceCalFragment(countries);
            }
        });

        // An empty listener makes the counter strip consume taps, so they do not reach views
        // behind it.
        counterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Do nothing
            }
        });

        // Guests get the four-option grid without counters or refresh. Logged-in users get the
        // six-option grid, the counters and the refresh button.
        if (!checkUserLogin()) {
            fourOptionsLayout.setVisibility(View.VISIBLE);
            sixOptionsLayout.setVisibility(View.GONE);
            counterLayout.setVisibility(View.GONE);
            getImg_refresh().setVisibility(View.GONE);
        } else {
            sixOptionsLayout.setVisibility(View.VISIBLE);
            fourOptionsLayout.setVisibility(View.GONE);
            counterLayout.setVisibility(View.VISIBLE);
            getImg_refresh().setVisibility(View.VISIBLE);

            // Only whether the token is present is logged, never its value.
            Log.e(screenName, "API Token Key : " + (getAPIToken().isEmpty() ? "not set" : "set")); // Debug
        }

        getBtn_addNew().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.e(screenName, "Is referral value : " + isReferralVisible); // Debug

                // Taps are ignored while the drawer is open. The referral flag stops a second
                // add-referral screen from being pushed on top of the first.
                if (!drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    if (!isReferralVisible)
                        addNewReferralFragment();
                    else
                        showMessage("Already visible");
                }
            }
        });


        Log.d(screenName, "User ID      : " + getLoginIdFromPrefs());
        Log.d(screenName, "User NAME    : " + getNameFromPrefs());
        Log.d(screenName, "User EMAIL   : " + getEmailFromPrefs());
        Log.d(screenName, "User PHONE   : " + getPhoneFromPrefs());
        Log.d(screenName, "User COUNTRY : " + getCountryFromPrefs());


        // Refresh is ignored while the drawer is open. When logged in, it reloads the counters,
        // the badge and the defaults; since a successful dashboard response also requests the
        // badge, the notification count is fetched twice.
        getImg_refresh().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    if (checkUserLogin()) {
                        loadDashboardCount(getLoginIdFromPrefs(),
                                deviceToken != null ? deviceToken : getDeviceIDPrefs(), "android",
                                getAppVersionName());
                        getNotificationCount(getLoginIdFromPrefs());
                        getDefaultVaules();
                    } else {
                        getDefaultVaules();
                    }
                }
            }
        });


        getImg_make_call().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ((customAlertFragment != null && customAlertFragment.isVisible())) {
                    getSupportFragmentManager().popBackStackImmediate(); // To remove Alert fragment form stack
                    addCustomAlertFragment(1, getAppPhoneFromPrefs(), "");// To launch new fragment
                } else // When fragment is not visible
                    addCustomAlertFragment(1, getAppPhoneFromPrefs(), "");
            }
        });

        getImg_whatsapp().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The number comes from the server defaults and is saved as "" when the server
                // omits it. An empty value shows a toast instead of opening the screen.
                if (!getWhatsAppNumber().equalsIgnoreCase("")) {
                    Intent intent = new Intent(context, SavewhatsAppNumber.class);
                    intent.putExtra("number", getWhatsAppNumber());
                    startActivity(intent);
                } else {
                    showMessage("Whatsapp number not available.");
                }

            }
        });

        // ======================= Code for GCM Push Notification ======================== //

        int statusCode = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(getApplicationContext());

        // When Play Services is missing or disabled, only a toast and a system notification
        // appear. No registration is started, and deviceToken stays null.
        if (statusCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(statusCode)) {
                Toast.makeText(getApplicationContext(),
                        "Google Play Service is not install/enabled in this device!",
                        Toast.LENGTH_LONG).show();
                GooglePlayServicesUtil.showErrorNotification(statusCode,
                        getApplicationContext());

            } else {
                Toast.makeText(getApplicationContext(),
                        "This device does not support for Google Play Service!",
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // The service reports its result by local broadcast. The receiver built below handles
            // that broadcast while the activity is resumed.
            Intent itent = new Intent(this, GCMRegistrationIntentService.class);
            startService(itent);
        }

        // This receiver is registered only between onResume and onPause. It ignores
        // "RegistrationError". On success it stores the token statically and, for a logged-in
        // user, shows the wallet and reloads the dashboard with the new token.
        registrationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("RegistrationSuccess")) {
                    String token = intent.getStringExtra("token");
                    Log.e(screenName, "Token " + token); // debug
                    deviceToken = token;

                    if (checkUserLogin()) {
                        walletBalanceView.setVisibility(View.VISIBLE); // Show wallet label
                        loadDashboardCount(getLoginIdFromPrefs(), token, "android",
                                getAppVersionName());
                    }
                }
            }
        };

        // ====================================== END ================================================= //

        // Inflating menu_list if user is logged in
        if (checkUserLogin()) {
            // The icon array must have the same length and order as the strings buildMenuItems
            // just added for this login state.
            menuAdapter = new MenuAdapter(getApplicationContext(), menuItems, loggedInMenuIcons);

        } else {// If user is not logged in then inflate limited menu options in list
            menuAdapter = new MenuAdapter(getApplicationContext(), menuItems, guestMenuIcons);
            homeImageView.setImageResource(R.drawable.home_banner);
        }

        // The header must be added before setAdapter, because older platform versions of ListView
        // reject header views added once an adapter is set.
        addHeaderView();
        // Setting up MenuAdapter into ListView drawer to show the items
        drawerList.setAdapter(menuAdapter);

        Log.d(screenName, "Current App Version : " + getAppVersionName()); // debug

        // The client is built last. onStart, which runs after onCreate, connects it before
        // starting the app-index view.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(AppIndex.API).build();

    }

    /**
     * This method is used for to add fragment
     */
    public void addHowItWorksFragment(ArrayList<Country> countries) {
        // Each add-method in this class adds its fragment on top of the current screen, without
        // replacing it, and records a back-stack entry under the fragment's tag so Back removes
        // only that screen.
        howItWorksFragment = new HowItWorksFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("countries", countries);
        howItWorksFragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container_above, howItWorksFragment, HowItWorksFragment.howTag)
                .addToBackStack(HowItWorksFragment.howTag)
                .commit();
    }


    /**
     * This method updates the header_logincard values based on the preferences value are available
     */
    public void addHeaderView() {

        // The header becomes list position 0, which shifts every menu entry down by one.
        // displayView treats position 0 as a tap on the header.
        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View headerView = mInflater.inflate(R.layout.menu_headerview, null, false);
        drawerList.addHeaderView(headerView);

        profileImageView = (CircularImageView) headerView.findViewById(R.id.img_userProfilePic);
        userNameView = (TextView) headerView.findViewById(R.id.txt_username);
        userEmailView = (TextView) headerView.findViewById(R.id.txt_useremail);

        // For guests the header invites login. A tap on it reaches displayView as position 0,
        // which opens Activity_SignIn.
        if (!checkUserLogin()) {
            profileImageView.setImageResource(R.drawable.user_image);
            userNameView.setText("Welcome");
            userEmailView.setText("Tap to Log in");
        } else {

            try {
                userImageUrl = getuserImageFromPrefs();
                // An empty saved URL skips loading, and the view keeps the image it was inflated
                // with. Placeholder and error images cover slow or failed loads.
                if (!userImageUrl.equalsIgnoreCase("")) {
                    Picasso.with(context)
                            .load(userImageUrl)
                            .placeholder(R.drawable.user_image)
                            .error(R.drawable.user_image)
                            .fit()
                            .centerCrop()
                            .tag(context)
                            .into(profileImageView);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            userNameView.setText(getNameFromPrefs());
            userEmailView.setText(getEmailFromPrefs());
        }
    }


    /**
     * Returns whether the user is logged in.
     */
    public boolean checkUserLogin() {
        // Returns false when the key is missing, for example after removePerferences clears the
        // "ODW" file.
        return getPreferences().getBoolean("ISLOGGED", false);
    }

    /**
     * This method is used for to add fragment
     */
    public void addMyOrderFragment(int chatList, String from) {
        myOrderFragment = new MyOrdersFragment();

        // List screens show the refresh button, while form screens such as new order, chat and
        // profile hide it.
        getImg_refresh().setVisibility(View.VISIBLE);

        // Sending the user information to serve the fragment
        Bundle bundle = new Bundle();
        // The MyOrdersFragment reads "chat_list" and "from": 1/"noti" from the badge and 0/"menu"
        // from the menu.
        bundle.putInt("chat_list", chatList);
        bundle.putString("from", from);
        myOrderFragment.setArguments(bundle);

        getSupportFragmentManager().beginTransaction()
                .add(R.id.container_above, myOrderFragment, MyOrdersFragment.myOrdersTag)
                .addToBackStack(MyOrdersFragment.myOrdersTag)
                .commit();
    }

    /**
     * This method is used for to add fragment
     */
    public void addRefferalsFragment() {
        referralsFragment = new ReferralListFragment();

        getImg_refresh().setVisibility(View.VISIBLE);

        getSupportFragmentManager().beginTransaction()
                .add(R.id.container_above, referralsFragment, ReferralListFragment.logTag)
                .addToBackStack(ReferralListFragment.logTag)
                .commit();
    }

    /**
     * This method is used for to add fragment
     */
    public void addDetail_DocumentsFragment(int link, String loginId, String orderId) {
        documentsFragment = new DocumentsFragment();

        // The documents screen hides refresh. Its arguments are a link code plus the login and
        // order ids.
        getImg_refresh().setVisibility(View.GONE);

        // Sending the user information to serve the fragment
        Bundle bundle = new Bundle();
        bundle.putInt("link", link);
        bundle.putString("loginId", loginId);
        bundle.putString("orderId", orderId);
        documentsFragment.setArguments(bundle);

        getSupportFragmentManager().beginTransaction()
                .add(R.id.container_above, documentsFragment, DocumentsFragment.TAG)
                .addToBackStack(DocumentsFragment.TAG)
                .commit();
    }

    /**
     * This method handles click on the menu items
     *
     * @param position This is parameter passing check with list item click
     */
    public void displayView(int position) {
        // Positions count the header, so each menu index is shifted by one. For example, a
        // logged-in tap on "Sign Out" (menu index 7) arrives as 8 and opens the logout alert, and
        // a guest tap on "Sign in" (index 4) arrives as 5.
        if (checkUserLogin()) {
            switch (position) {
                case 0:
                    getNotificationCount(getLoginIdFromPrefs());
                    addProfileFragment();
                    break;
                case 1:
                    // "Home" reloads the counters and pops every stacked fragment, returning to
                    // the dashboard. Unlike the other entries, it uses the stored device id here.
                    loadDashboardCount(getLoginIdFromPrefs(), getDeviceIDPrefs(), "android",
                            getAppVersionName());
                    removeAllFragment();
                    break;
                case 2:
                    getNotificationCount(getLoginIdFromPrefs());
                    addMyOrderFragment(0, "menu");
                    break;
                case 3:
                    getNotificationCount(getLoginIdFromPrefs());
                    addRefferalsFragment();
                    break;
                case 4:
                    getNotificationCount(getLoginIdFromPrefs());
                    addNewOrderFragment(countries);
                    break;
                case 5:
                    getNotificationCount(getLoginIdFromPrefs());
                    addChatFragment();
                    break;
                case 6:
                    getNotificationCount(getLoginIdFromPrefs());
                    addPriceCalFragment(countries);
                    break;
                case 7:
                    getNotificationCount(getLoginIdFromPrefs());
                    addProfileFragment();
                    break;
                case 8:
                    addLogoutFragment();
                    break;
            }
        } else {
            // Guest positions: 0 is the header and 5 is "Sign in", and both open the sign-in
            // activity. Position 1 returns to the dashboard with refresh hidden.
            switch (position) {
                case 0:
                    startActivity(new Intent(context, Activity_SignIn.class));
                    break;
                case 1:
                    getImg_refresh().setVisibility(View.GONE);
                    removeAllFragment();
                    break;
                case 2:
                    addNewOrderFragment(countries);
                    break;
                case 3:
                    addRequestCallFragment(countries);
                    break;
                case 4:
                    addPriceCalFragment(countries);
                    break;
                case 5:
                    startActivity(new Intent(context, Activity_SignIn.class));
                    break;
            }
        }

        // update selected item
        drawerList.setItemChecked(position, true);
        // The drawer is closed only if it is open, because tile clicks also route through this
        // method while the drawer is shut.
        drawerList.setSelection(position);
        // close drawer
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
            menuButton.setImageResource(R.drawable.ic_menu);
        }

    }

    /**
     * This method is used for to add fragment
     */
    public void addChatFragment() {
        // With no arguments, the chat screen opens without an order. addChatWithIDFragment below
        // opens it for one order.
        getImg_refresh().setVisibility(View.GONE);
        chatFragment = new ChatFragment();
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container_above, chatFragment, ChatFragment.TAG)
                .addToBackStack(ChatFragment.TAG)
                .commit();
    }

    /**
     * This method is used for to add fragment for chat/communication.
     */
    public void addChatWithIDFragment(String orderId) {
        getImg_refresh().setVisibility(View.GONE);
        chatFragment = new ChatFragment();

        Bundle bundle = new Bundle();
        // The order id goes under "order_id". The plain chat path sets no arguments at all.
        bundle.putString("order_id", orderId);

        chatFragment.setArguments(bundle);

        getSupportFragmentManager().beginTransaction()
                .add(R.id.container_above, chatFragment, ChatFragment.TAG)
                .addToBackStack(ChatFragment.TAG)
                .commit();
    }

    /**
     * This method is used for to add Check Points Fragment for checkpoints.
     *
     * @param referals arraylist for list of referrals values
     */
    public void addCheckPointsFragment(List<Referal> referals) {

        // The list is cast to ArrayList for the bundle, so callers must pass an ArrayList of
        // Parcelable Referal items, or the cast throws ClassCastException.
        checkPointsFragment = new CheckPointsFragment();

        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("ref", (ArrayList<? extends Parcelable>) referals);
        checkPointsFragment.setArguments(bundle);

        getSupportFragmentManager().beginTransaction()
                .add(R.id.container_full, checkPointsFragment, CheckPointsFragment.TAG)
                .addToBackStack(CheckPointsFragment.TAG)
                .commit();
    }

    /**
     * This method is used for to add CustomAlert Fragment
     */
    public void addCustomAlertFragment(int index, String message, String email) {
        // Callers in this class use index 1 for the app phone, 2 for the app email and 3 for the
        // reset-password question. The alert goes into the full-screen container, above the header
        // and content.
        customAlertFragment = new CustomAlertFragment();

        // Sending the user information to serve the fragment
        Bundle bundle = new Bundle();
        bundle.putInt("index", index);
        bundle.putString("msg", message);
        bundle.putString("email", email);
        customAlertFragment.setArguments(bundle);

        getSupportFragmentManager().beginTransaction()
                .add(R.id.container_full, customAlertFragment, CustomAlertFragment.TAG)
                .addToBackStack(CustomAlertFragment.TAG)
                .commit();


    }

    /**
     * This method is used for to add Logout Alert Fragment
     */
    public void addLogoutFragment() {
        // The logout confirmation also uses the full-screen container. userLogout, not this
        // method, does the actual sign-out.
        logoutFragment = new LogoutFragment();

        getSupportFragmentManager().beginTransaction()
                .add(R.id.container_full, logoutFragment, LogoutFragment.logoutTag)
                .addToBackStack(LogoutFragment.logoutTag)
                .commit();
    }

    /**
     * This method is used to to add NewOrder Fragment
     */
    public void addNewOrderFragment(ArrayList<Country> country) {

        // Opens a blank order form. addOrderFragment below reopens the same form with selections
        // and prices filled in.
        getImg_refresh().setVisibility(View.GONE);
        newOrderFragment = new NewOrderFragment();

        Bundle passingValues = new Bundle();
        passingValues.putParcelableArrayList("countries", country);
        newOrderFragment.setArguments(passingValues);

        getSupportFragmentManager().beginTransaction()
                .add(R.id.container_above, newOrderFragment, NewOrderFragment.TAG)
                .addToBackStack(NewOrderFragment.TAG)
                .commit();
    }

    /**
     * This method is used to to add NewOrder Fragment
     */
    public void addOrderFragment(int assignPos,
                                 int urgencyPos,
                                 int currencyPos,
                                 int typesPos,
                                 int numberPosition,
                                 String titleOfOrder,
                                 String costPerPage,
                                 String totalCost,
                                 String passingCostPerPage,
                                 String passingTotalCost,
                                 String discount,
                                 String saveAmt,
                                 String priceAfterDiscount,
                                 String passingsaveAmt,
                                 String passingPriceAfterDiscount,
                                 ArrayList<Country> country) {
        // Restores a form from the price calculator: five spinner positions plus the displayed and
        // posted price strings, before and after the discount. The keys must match the ones
        // NewOrderFragment reads, including their spellings such as "pos_currncy" and
        // "passToatal".
        newOrderFragment = new NewOrderFragment();

        Bundle passingValues = new Bundle();
        passingValues.putInt("pos_assign", assignPos);
        passingValues.putInt("pos_urgency", urgencyPos);
        passingValues.putInt("pos_currncy", currencyPos);
        passingValues.putInt("pos_level", typesPos);
        passingValues.putInt("pos_numPages", numberPosition);
        passingValues.putString("tag", titleOfOrder);
        passingValues.putString("costPerpage", costPerPage);
        passingValues.putString("totalCost", totalCost);
        passingValues.putString("passCPP", passingCostPerPage);
        passingValues.putString("passToatal", passingTotalCost);
        passingValues.putString("discount", discount);
        passingValues.putString("saveAmt", saveAmt);
        passingValues.putString("priceAfterDis", priceAfterDiscount);
        passingValues.putString("passSaveAmt", passingsaveAmt);
        passingValues.putString("passDisPrice", passingPriceAfterDiscount);
        passingValues.putParcelableArrayList("countries", country);
        newOrderFragment.setArguments(passingValues);

        getSupportFragmentManager().beginTransaction()
                .add(R.id.container_above, newOrderFragment, NewOrderFragment.TAG)
                .addToBackStack(NewOrderFragment.TAG)
                .commit();
    }

    /**
     * This method is used to to add Preview Fragment
     */
    public void addPreviewFragment(String customer_order_id,
                                   String paperTopic,
                                   String typeOfPaper,
                                   String deliveryDate,
                                   String noPages,
                                   String costPerPage,
                                   String totalCost,
                                   String file1, String file2, String file3, String file4, String file5,
                                   String json_report_with_curr,
                                   String json_report_price,
                                   String jsonGrossPrice) {

        // All values travel as strings. The five file slots may be passed empty when fewer files
        // are attached.
        previewFragment = new OrderPreviewFragment();

        Bundle passingValues = new Bundle();
        passingValues.putString("custome_order_id", customer_order_id);
        passingValues.putString("paperTopic", paperTopic);
        passingValues.putString("typeOfPaper", typeOfPaper);
        passingValues.putString("deliveryDate", deliveryDate);
        passingValues.putString("noPages", noPages);
        passingValues.putString("costPerPage", costPerPage);
        passingValues.putString("totalCost", totalCost);
        passingValues.putString("file1", file1);
        passingValues.putString("file2", file2);
        passingValues.putString("file3", file3);
        passingValues.putString("file4", file4);
        passingValues.putString("file5", file5);
        passingValues.putString("json_report_with_curr", json_report_with_curr);
        passingValues.putString("json_report_price", json_report_price);
        passingValues.putString("jsonGrossPrice", jsonGrossPrice);
        previewFragment.setArguments(passingValues);

        getSupportFragmentManager().beginTransaction()
                .add(R.id.container_above, previewFragment, OrderPreviewFragment.TAG)
                .addToBackStack(OrderPreviewFragment.TAG)
                .commit();
    }

    /**
     * This method is used to to add New ReferralFragment
     */
    public void addNewReferralFragment() {
        // The flag is set before the commit so that a quick second tap on add-new already sees it.
        isReferralVisible = true;
        newReferralFragment = new AddReferralFragment();

        getSupportFragmentManager().beginTransaction()
                .add(R.id.container_above, newReferralFragment, AddReferralFragment.TAG)
                .addToBackStack(AddReferralFragment.TAG)
                .commit();
    }

    /**
     * This method is used for to add Price Calculation Fragment
     */
    public void addPriceCalFragment(ArrayList<Country> country) {
        // The calculator gets the same shared country list, including the placeholder at index 0.
        priceCalFragment = new PriceCalculatorFragment();

        Bundle passingValues = new Bundle();
        passingValues.putParcelableArrayList("countries", country);
        priceCalFragment.setArguments(passingValues);

        getSupportFragmentManager().beginTransaction()
                .add(R.id.container_above, priceCalFragment, PriceCalculatorFragment.logTag)
                .addToBackStack(PriceCalculatorFragment.logTag)
                .commit();
    }


    /**
     * This method is used for to add Order Details Fragment
     */
    public void addOrderDetailsFragment(String loginId, String orderId) {
        orderDetailsFragment = new OrderDetailFragment();

        // Order details keeps refresh visible, unlike the form screens.
        getImg_refresh().setVisibility(View.VISIBLE);

        // Sending the user information to serve the fragment
        Bundle bundle = new Bundle();
        bundle.putString("order_id", orderId);
        bundle.putString("login_id", loginId);
        orderDetailsFragment.setArguments(bundle);

        getSupportFragmentManager().beginTransaction()
                .add(R.id.container_above, orderDetailsFragment, OrderDetailFragment.TAG).
                addToBackStack(OrderDetailFragment.TAG)
                .commit();

    }

    /**
     * This method is used for to add Profile Fragment
     */
    public void addProfileFragment() {
        // onBackPressed restarts this activity when this screen is showing, so profile edits show
        // up in the rebuilt header and menu.
        profileFragment = new ProfileFragment();
        getImg_refresh().setVisibility(View.GONE);

        getSupportFragmentManager().beginTransaction()
                .add(R.id.container_above, profileFragment, ProfileFragment.logTag)
                .addToBackStack(ProfileFragment.logTag)
                .commit();
    }

    /**
     * This method is used for to add Thank You Fragment
     */
    public void addThankYouFragment(String msg, String customerOrderId) {
        // The message key is "mgs", not "msg". The thank-you screen must read it under that
        // spelling.
        thankYouFragment = new ThanksWithLoginFragment();

        Bundle bundle = new Bundle();
        bundle.putString("mgs", msg);
        bundle.putString("cust_order_id", customerOrderId);
        thankYouFragment.setArguments(bundle);

        getImg_refresh().setVisibility(View.GONE);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container_above, thankYouFragment, ThanksWithLoginFragment.screenName)
                .addToBackStack(ThanksWithLoginFragment.screenName)
                .commit();
    }

    /**
     * This method is used to to add Slice Info Fragment
     */
    public void addSliceInfoFragment(List<Slices> list, String tag) {

        sliceInfoFragment = new SlicesInfoFragment();

        // Sending the user information to serve the fragment
        Bundle passingValues = new Bundle();
        // Like addCheckPointsFragment, this needs an ArrayList of Parcelable items, or the cast
        // throws.
        passingValues.putParcelableArrayList("slice", (ArrayList<? extends Parcelable>) list);
        passingValues.putString("tag", tag);
        sliceInfoFragment.setArguments(passingValues);

        getSupportFragmentManager().beginTransaction()
                .add(R.id.container_full, sliceInfoFragment, SlicesInfoFragment.screenName)
                .addToBackStack(SlicesInfoFragment.screenName)
                .commit();
    }

    /**
     * This method is used for to add Thank You Fragment when user not login
     */
    public void addThanksLoginFragment(String mgs) {

        // This guest thank-you screen goes in the full-screen container, while the logged-in
        // version goes in container_above.
        getImg_refresh().setVisibility(View.GONE);

        thanksLoginFragment = new ThanksWithoutLoginFragment();

        Bundle bundle = new Bundle();
        bundle.putString("mgs", mgs);
        thanksLoginFragment.setArguments(bundle);

        getSupportFragmentManager().beginTransaction()
                .add(R.id.container_full, thanksLoginFragment, ThanksWithoutLoginFragment.screenName)
                .addToBackStack(ThanksWithoutLoginFragment.screenName)
                .commit();
    }

    /**
     * This method is used for to add Request Call Fragment
     */
    public void addRequestCallFragment(ArrayList<Country> country) {
        // Request-call needs the country list, probably for a country or phone code picker.
        getImg_refresh().setVisibility(View.GONE);
        requestCallFragment = new RequestCallFragment();

        Bundle passingValues = new Bundle();
        passingValues.putParcelableArrayList("countries", country);
        requestCallFragment.setArguments(passingValues);

        getSupportFragmentManager().beginTransaction()
                .add(R.id.container_above, requestCallFragment, RequestCallFragment.logTag)
                .addToBackStack(RequestCallFragment.logTag)
                .commit();
    }

    /**
     * This method is use for getting preferences
     */
    public SharedPreferences getPreferences() {
        if (preferences == null) {
            // "ODW" is a private preferences file, distinct from the default preferences that hold
            // "firstTime".
            preferences = this.getSharedPreferences("ODW", Context.MODE_PRIVATE);
        }

        return preferences;
    }

    public String getAPIToken() {
        // Returns "" when no token is stored. addTokenString then appends an empty token value.
        return getPreferences().getString("token", "");
    }

    /**
     * This method is use for getting user name with preferences
     */
    public String getNameFromPrefs() {
        return getPreferences().getString("name", "");
    }

    /**
     * This method is use for getting user email with preferences
     */
    public String getEmailFromPrefs() {
        return getPreferences().getString("email", "");
    }

    /**
     * This method is use for getting user country with preferences
     */
    public String getCountryFromPrefs() {
        return getPreferences().getString("country", "");
    }

    /**
     * This method is use for getting user phone with preferences
     */
    public String getPhoneFromPrefs() {
        return getPreferences().getString("phone", "");
    }

    /**
     * This method is use for getting user LoginId with preferences
     */
    public String getLoginIdFromPrefs() {
        return getPreferences().getString("loginid", "");
    }

    /**
     * This method is use for getting the forgot password email with preferences
     */
    public String getForgotEmailFromPrefs() {
        return getPreferences().getString("forgot_email", "");
    }

    /**
     * This method is use for getting the WhatsApp number from pref
     */
    public String getWhatsAppNumber() {
        // getDefaultVaules writes this on every successful defaults response.
        return getPreferences().getString("whatsapp_no", "");
    }

    /**
     * This method is use for getting user image url from pref
     */
    public String getuserImageFromPrefs() {
        // loadDashboardCount saves this from the server's "userimage" field. addHeaderView reads
        // it when building the drawer header.
        return getPreferences().getString("user_image", "");
    }

    /**
     * This method is use for getting device id from pref
     */
    public String getDeviceIDPrefs() {
        // loadDashboardCount writes deviceToken here. The value is used as a fallback when
        // deviceToken is still null and as the id sent at logout.
        return getPreferences().getString("device_id", "");
    }

    /**
     * This method is use for getting user referal text from pref
     */
    public String getReferalTextFromPrefs() {
        return getPreferences().getString("referal_text", "");
    }

    /**
     * This method is use for getting app email from pref
     */
    public String getAppEmailFromPrefs() {
        return getPreferences().getString("app_email", "");
    }

    /**
     * This method is use for getting country code from pref
     */
    public String getCountryCodeFromPrefs() {
        return getPreferences().getString("country_code", "");
    }

    /**
     * This method is use for getting app phone from pref
     */
    public String getAppPhoneFromPrefs() {
        return getPreferences().getString("app_phone", "");
    }

    /**
     * This method is use for getting reset password flag from pref
     */
    public boolean getResetPasswordFromPrefs() {
        // The reset flag is checked once in onCreate to decide whether to open the reset-password
        // alert.
        return getPreferences().getBoolean("reset", false);
    }

    /**
     * This method is use for adding login details to preference.
     */
    public void addLoginDetailToPrefs(boolean isLogin) {
        // apply() writes asynchronously, but later reads through the same preferences object see
        // the new value at once.
        getPreferences().edit().putBoolean("ISLOGGED", isLogin).apply();
    }

    /**
     * This method is use for removing all details from preferences.
     */
    public void removePerferences() {
        // Clears everything in "ODW": login flag, token, user details and saved defaults. The
        // "firstTime" flag in the default preferences stays.
        getPreferences().edit().clear().apply();
    }

    /**
     * This method is used for closing current displaying fragment
     */
    public void closeCurrentFragment() {
        // Pops synchronously, so the previous fragment is showing when this returns.
        getSupportFragmentManager().popBackStackImmediate();
    }

    /**
     * This method is used for closing current fragment by backstack tag name
     */
    public void removeFragmentByTag(String TAG) {
        // Removes the fragment in a transaction that is not added to the back stack.
        // findFragmentByTag returns null when no fragment has that tag.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG);
        getSupportFragmentManager().beginTransaction().remove(fragment).commit();
    }

    /**
     * This method is used for closing all fragments at once
     */
    public void removeAllFragment() {
        // popBackStack with a null name and INCLUSIVE pops every entry. The pop runs
        // asynchronously, after the current call returns.
        Log.e(screenName, "removeAllFragment clicked");
        if (checkUserLogin()) getImg_refresh().setVisibility(View.VISIBLE);
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    public ImageView getImg_whatsapp() {
        // These getters look up the view on first use and cache it. That lets code that runs
        // before bindViews, or from fragments, reach the view.
        if (whatsappButton == null)
            whatsappButton = (ImageView) findViewById(R.id.img_whatsapp);

        return whatsappButton;
    }

    /**
     * This method is used for to refresh page
     */
    public ImageView getImg_refresh() {
        if (refreshButton == null)
            refreshButton = (ImageView) findViewById(R.id.img_refresh);

        return refreshButton;
    }

    /**
     * Returns the make call button
     */
    public ImageView getImg_make_call() {
        if (makeCallButton == null)
            makeCallButton = (ImageView) findViewById(R.id.img_make_call);

        return makeCallButton;
    }

    /**
     * Returns the email text view
     */
    public TextView getTxt_email() {
        if (emailView == null)
            emailView = (TextView) findViewById(R.id.txt_email);

        return emailView;
    }

    /**
     * Returns the add new button
     */
    public Button getBtn_addNew() {
        if (addNewButton == null)
            addNewButton = (Button) findViewById(R.id.btn_addnew);

        return addNewButton;
    }

    /**
     * Every toast in this class goes through here with the short duration.
     */
    public void showMessage(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }


    /**
     * This method is used for checking internet connection and providing alert message for internet connection
     */
    public void checkInternetConnection() {
        // The dialog cannot be dismissed by touch or Back. The user must either open the wireless
        // settings or cancel, which closes the activity.
        if (!isNetworkAvailable()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Perspective.this);

            alertDialogBuilder.setMessage("Internet Connection Required").setTitle("ODW").setCancelable(false)
                    .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            // Launch the settings network page so that user can connect wifi
                            Intent i = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                            startActivity(i);
                            dialog.dismiss();
                        }

                    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    dialog.dismiss();
                    // Finishing here leaves the app without the home screen, because no fragment
                    // or view is usable without a network.
                    finish();
                }
            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    /**
     * This method is used for checking internet connection and return true if connected otherwise false
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        // Checks only that an active network record exists. It does not ask whether that network
        // is actually connected.
        return activeNetworkInfo != null;
    }

    /**
     * Opens the screen for the tapped menu item.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The ListView position, including the header at 0, is passed through unchanged.
            displayView(position);
        }
    }


    /**
     * it helps to built MenuList item.
     */
    private void buildMenuItems() {
        // Entries go in at explicit indexes, so the list must be empty before each call. The menu
        // button clears it before rebuilding.
        if (checkUserLogin()) {
            Log.d("", "TRUE--->");
            // Sign out will be last option for logged in users
            menuItems.add(0, "Home");
            menuItems.add(1, "My Orders");
            menuItems.add(2, "Refer a Friend");
            menuItems.add(3, "Place a New Order");
            menuItems.add(4, "Chat With Writer");
            menuItems.add(5, "Price Calculator");
            menuItems.add(6, "Profile");
            menuItems.add(7, "Sign Out");

        } else {
            Log.d("", "FALSE--->");
            //Sign in will be last option for non-logged in users
            menuItems.add(0, "Home");
            menuItems.add(1, "Place a New Order");
            menuItems.add(2, "Request a Callback");
            menuItems.add(3, "Price Calculator");
            menuItems.add(4, "Sign in");
        }


    }

    /**
     * Binds the layout views to their fields.
     */
    private void bindViews() {
        // Every field used by the click wiring in onCreate is set here. The remaining views come
        // from the lazy getters or from addHeaderView.
        menuButton = (ImageView) findViewById(R.id.img_menu);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.left_drawer);
        footerLayout = (LinearLayout) findViewById(R.id.layout_footer);
        headerLayout = (RelativeLayout) findViewById(R.id.layout_header);
        withoutLoginNewOrderLayout = (RelativeLayout) findViewById(R.id.layout_without_login_newOrder);
        withoutLoginPriceLayout = (RelativeLayout) findViewById(R.id.layout_without_login_priceCalculator);
        howItWorksLayout = (RelativeLayout) findViewById(R.id.layout_how_it_works);
        requestCallLayout = (RelativeLayout) findViewById(R.id.layout_request_for_call);
        homeImageView = (ImageView) findViewById(R.id.img_home_pic);
        totalOrderView = (TextView) findViewById(R.id.txt_total_order_count);
        liveOrderView = (TextView) findViewById(R.id.txt_live_order_count);
        feedbackCountView = (TextView) findViewById(R.id.txt_feedback_count);
        paymentPendingView = (TextView) findViewById(R.id.txt_payment_pending_count);
        referralLayout = (RelativeLayout) findViewById(R.id.layout_referralFrnd);
        sixOptionsLayout = (LinearLayout) findViewById(R.id.layout_sixOptions);
        fourOptionsLayout = (LinearLayout) findViewById(R.id.layout_fourOptions);
        newOrderLayout = (RelativeLayout) findViewById(R.id.layout_newOrder);
        myOrderLayout = (RelativeLayout) findViewById(R.id.layout_myOrder);
        chatWriterLayout = (RelativeLayout) findViewById(R.id.layout_chatWriter);
        counterLayout = (LinearLayout) findViewById(R.id.layout_counter);
        priceCalculatorLayout = (RelativeLayout) findViewById(R.id.layout_priceCalculator);
        callWriterLayout = (RelativeLayout) findViewById(R.id.layout_callWriter);
        stripMessageView = (TextView) findViewById(R.id.txt_strip_msg);
        walletBalanceView = (TextView) findViewById(R.id.txt_wallet_bal);
    }

    /**
     * Will get data from server
     */
    public void getDefaultVaules() {

        // Defaults are loaded without login or token. On success they refresh the country list,
        // the home banner, the strip text and the saved contact details.
        StringRequest strReq = new StringRequest(Request.Method.POST, ApiUrls.defaultDataUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        Log.d(screenName, "Default Response: " + s); // Debug
                        Log.i(screenName, "AppConfig url_defaults " + ApiUrls.defaultDataUrl); // DEBUG
                        String sitePhoneNo, emailId, refText, whatsappNumber, stripText;

                        try {
                            JSONObject jsonObject = new JSONObject(s);

                            // These required keys use getString and getBoolean, which throw
                            // JSONException if the key is missing. That skips every later step,
                            // including the preference writes.
                            sitePhoneNo = jsonObject.getString("site_phone");
                            emailId = jsonObject.getString("site_email");
                            // When "discount_image" is true, the banner URL comes from
                            // "discount_image_url". When it is false, the URL is set to "" and the
                            // default banner is shown.
                            boolean isDiscount = jsonObject.getBoolean("discount_image"); // check status of discount
                            refText = jsonObject.getString("referral_default_text");
                            stripText = jsonObject.getString("dashboard_text");

                            // This key is optional: it is checked with has() and defaults to "",
                            // which the WhatsApp button treats as unavailable.
                            if (jsonObject.has("site_whatsapp_no")) {
                                whatsappNumber = jsonObject.getString("site_whatsapp_no");
                            } else
                                whatsappNumber = "";

                            if (isDiscount) {
                                discountImageUrl = jsonObject.getString("discount_image_url");

                            } else {
                                discountImageUrl = "";
                            }

                            JSONArray jsonArray = jsonObject.getJSONArray("country");
                            // Clears everything after the placeholder. For example, [Select
                            // Country, A, B] becomes [Select Country], and then the server list is
                            // appended. If "country" is missing, the previous line throws and the
                            // old entries stay.
                            countries.subList(1, countries.size()).clear();

                            for (int i = 0; i < jsonArray.length(); i++) {

                                JSONObject jsonCountry = jsonArray.getJSONObject(i);
                                String valueShow = jsonCountry.getString("valueshow");
                                String valueOption = jsonCountry.getString("valueoption");
                                String countryCode = jsonCountry.getString("country_code");
                                Country country = new Country(valueShow, valueOption, countryCode);
                                countries.add(country);
                            }

                            Log.e(screenName, "Discount Image Url : " + discountImageUrl); // Debug

                            Log.e(screenName, "site_whatsapp_no : " + whatsappNumber); // Debug


                            // centerInside keeps the whole discount image visible, while the
                            // default banner is set directly.
                            if (!discountImageUrl.equalsIgnoreCase(""))
                                Picasso.with(context)
                                        .load(discountImageUrl)
                                        .placeholder(R.drawable.home_banner)
                                        .error(R.drawable.home_banner)
                                        .fit()
                                        .centerInside()
                                        .into(homeImageView);
                            else
                                homeImageView.setImageResource(R.drawable.home_banner);

                            // Phone, email, referral text and WhatsApp number are saved in one
                            // apply(). They are written only after every required field and the
                            // country list have parsed.
                            getPreferences().edit().putString("app_phone", sitePhoneNo)
                                    .putString("app_email", emailId)
                                    .putString("referal_text", refText)
                                    .putString("whatsapp_no", whatsappNumber)
                                    .apply();

                            stripMessageView.setText(stripText);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e(screenName, "Error : " + volleyError.toString()); // Debug
            }
        });

        // No retries; Volley's default timeout
        strReq.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;
            }

            @Override
            public int getCurrentRetryCount() {
                // A retry count of 0, together with retry() rethrowing, sends the first timeout or
                // failure straight to the error listener.
                return 0;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }
        });
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "req_default");

    }

    /**
     * This method is used for to throw Logout request to server via POST parameters
     */
    public void userLogout(final String loginId, final String deviceId, final String deviceType) {

        // The dialog stays up until this request's response or error handler dismisses it.
        progressDialog.show();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                ApiUrls.logoutUrl.concat(addTokenString()), new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(screenName, "Logout Response: " + response);
                progressDialog.dismiss();
                Log.i(screenName, "AppConfig url " + ApiUrls.logoutUrl); // DEBUG
                JSONObject jObj;
                try {
                    jObj = new JSONObject(response);
                    // If the key is missing, logoutFlag keeps its earlier value.
                    if (jObj.has("logout"))
                        logoutFlag = jObj.getBoolean("logout");

                    if (logoutFlag) {
                        // Setting ISLOGGED to false is followed by clearing the whole file. The
                        // activity then restarts with a fresh guest layout and menu, and the old
                        // instance finishes.
                        addLoginDetailToPrefs(false);
                        showMessage("Logout successfully...");
                        removePerferences();
                        removeAllFragment();
                        Intent perspective = new Intent(context, Perspective.class);
                        startActivity(perspective);
                        finish();
                    } else {
                        showMessage("Something went wrong, please try after some time.");
                        // The failure path closes the logout alert by the tag "logout" and leaves
                        // the user logged in.
                        removeFragmentByTag("logout");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(screenName, "Notification Error: " + error.getMessage());
                progressDialog.dismiss();

            }
        }) {

            // Volley sends these as form-encoded POST fields. The token goes in the URL, not in
            // this map.
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                params.put("loginid", loginId);
                params.put("device_id", deviceId);
                params.put("device_type", deviceType);
                Log.d(screenName, "Logout params: " + params.toString());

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
                throw error;
            }
        });
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "req_logout");
    }

    /**
     * This method is used for to throw request to server via POST parameters
     */
    public void getNotificationCount(final String loginId) {

        // The request also runs from displayView and from a successful dashboard response. It
        // updates the badge over the notification icon.
        StringRequest strReq = new StringRequest(Request.Method.POST,
                ApiUrls.chatNotificationUrl.concat(addTokenString()), new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(screenName, "Notification Response: " + response);
                // This handler dismisses the shared dialog whether or not this request showed it.
                progressDialog.dismiss();
                JSONObject jObj;
                try {
                    jObj = new JSONObject(response);
                    // A "logout" key means the server has ended the session, so this response goes
                    // straight to userLogout instead of updating the badge.
                    if (!jObj.has("logout")) {
                        chatNotificationCount = jObj.getString("chat_notification");

                        // The count is compared as text: "0" hides the badge, and any other value
                        // such as "3" is shown as it stands.
                        if (!chatNotificationCount.equalsIgnoreCase("0")) {
                            notificationCountView.setVisibility(View.VISIBLE);
                            notificationCountView.setText(chatNotificationCount);
                        } else
                            notificationCountView.setVisibility(View.GONE);
                    } else {
                        userLogout(getLoginIdFromPrefs(), getDeviceIDPrefs(), "android");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(screenName, "Notification Error: " + error.getMessage());
                progressDialog.dismiss();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                params.put("loginid", loginId);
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
                throw error;
            }
        });
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "req_notify_count");
    }

    /**
     * This method is used for returning app version name
     */
    private String getAppVersionName() {
        // Reads the version name from the package manager and keeps the manager and info in
        // fields. If the lookup fails, the return uses whatever packageInfo already held.
        packageManager = context.getPackageManager();
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageInfo.versionName;
    }

    /**
     * This method is used for to throw request to server via POST parameters
     */
    private void loadDashboardCount(final String loginId, final String token, final String deviceType, final String appVerion) {

        // This request shows the shared dialog and posts the login id, push token, device type and
        // app version.
        progressDialog.show();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                ApiUrls.loginDashboardUrl.concat(addTokenString()), new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {

                    Log.d(screenName, "Dashboard Response: " + response); // Debug
                    Log.e(screenName, "URL-->" + ApiUrls.loginDashboardUrl); // debug

                    JSONObject object = new JSONObject(response);

                    // A "logout" key means the server has ended the session, so the counters are
                    // skipped and userLogout runs.
                    if (!object.has("logout")) {

                        JSONObject order = object.getJSONObject("order_detail");

                        totalOrders = order.getString("total_order");
                        liveOrders = order.getString("live_order");
                        deliveredOrders = order.getString("delivered_order");
                        duePayment = order.getString("due_payment");
                        userImageUrl = order.getString("userimage");

                        // The image URL is saved before the counters. addHeaderView reads it the
                        // next time the drawer header is built.
                        getPreferences().edit().putString("user_image", userImageUrl).apply();

                        // A counter is shown as "0" when the server sends the text "null" or an
                        // empty string. For example, total_order "null" shows 0, and "12" shows
                        // 12.
                        if (!totalOrders.equalsIgnoreCase("null") && !totalOrders.equalsIgnoreCase("")) {
                            totalOrderView.setText(totalOrders);
                        } else
                            totalOrderView.setText("0");

                        if (!liveOrders.equalsIgnoreCase("null") && !liveOrders.equalsIgnoreCase("")) {
                            liveOrderView.setText(liveOrders);
                        } else
                            liveOrderView.setText("0");

                        if (!deliveredOrders.equalsIgnoreCase("null") && !deliveredOrders.equalsIgnoreCase("")) {
                            feedbackCountView.setText(deliveredOrders);
                        } else
                            feedbackCountView.setText("0");

                        if (!duePayment.equalsIgnoreCase("null") && !duePayment.equalsIgnoreCase("")) {
                            paymentPendingView.setText(duePayment);
                        } else
                            paymentPendingView.setText("0");

                        // This stores the static deviceToken, not the token parameter, so the
                        // saved id matches the latest push registration.
                        getPreferences().edit().putString("device_id", deviceToken).apply();

                        // A successful dashboard load also refreshes the unread badge.
                        getNotificationCount(getLoginIdFromPrefs()); // hit API for chat notification

                        Log.e(screenName, "Image url : " + userImageUrl); // Debug

                        // SETTING WALLET VALUE
                        JSONObject defaultDataObject = object.getJSONObject("default_data");
                        // Read last, so a missing "default_data" throws only after the counters
                        // and saved values are already updated, and the wallet text stays
                        // unchanged.
                        String walletBalance = defaultDataObject.getString("rewardvalue");
                        walletBalanceView.setText(walletBalance);

                    } else {
                        userLogout(getLoginIdFromPrefs(), getDeviceIDPrefs(), "android");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                params.put("loginid", loginId);
                params.put("device_id", token);
                params.put("device_type", deviceType);
                params.put("app_version", appVerion);

                Log.d(screenName, "Dashboard params: " + params.toString());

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
                throw error;
            }
        });
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "req_dashboard_count");
    }

    /**
     * This method is used to add token string with API url to verify user.
     */
    public String addTokenString() {
        // Builds the query suffix for authenticated URLs. For example, the token "abc" gives
        // "&token=abc", which is appended to the logout, notification and dashboard URLs.
        return "&token=" + getAPIToken();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Ends the app-index view begun in onStart with an identical action, then disconnects the
        // client that onStart connected.
        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "Perspective Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://com.zaltetra/http/host/path")
        );
        AppIndex.AppIndexApi.end(googleApiClient, viewAction);
        googleApiClient.disconnect();
    }

    @Override
    public void onBackPressed() {

        // Refresh is shown again on every Back press, because the screen underneath may be a list
        // or the dashboard.
        getImg_refresh().setVisibility(View.VISIBLE);

        // An open drawer consumes the Back press and nothing else changes.
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
            menuButton.setImageResource(R.drawable.ic_menu);
            return;
        }

        // Any Back press that gets past the drawer clears the referral flag, so the add-new button
        // works again.
        if (isReferralVisible)
            isReferralVisible = false;


        // if thank you  fragment is visible then revert back to main screen
        if (thankYouFragment != null && thankYouFragment.isVisible()) {
            // The thank-you, profile and guest thank-you screens each restart this activity
            // without animation to rebuild the dashboard and menu. Because these checks do not
            // return, the back-stack logic below still runs afterward.
            removeAllFragment();
            footerLayout.setVisibility(View.VISIBLE);

            Intent intent = new Intent(context, Perspective.class);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        }

        if (profileFragment != null && profileFragment.isVisible()) {
            removeAllFragment();

            Intent intent = new Intent(context, Perspective.class);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        }

        if (thanksLoginFragment != null && thanksLoginFragment.isVisible()) {
            removeAllFragment();

            Intent intent = new Intent(context, Perspective.class);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        }

        // When one entry is left, this press removes the last stacked screen.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            isReferralVisible = false;
        }

        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {

            // With no stacked screens, a second Back within 1500 ms exits. For example, pressing
            // at 0 ms shows the toast, pressing at 1000 ms exits, and pressing at 2000 ms shows
            // the toast again.
            if (backPressedOnce) {
                super.onBackPressed();
            } else {
                this.backPressedOnce = true;
                showMessage("Press back again to exit");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        backPressedOnce = false;
                    }
                }, 1500);
            }
        } else {
            super.onBackPressed();
        }

    }

    /**
     * Set by the first Back press on the bare dashboard, and cleared by the delayed runnable in
     * onBackPressed.
     */
    private boolean backPressedOnce;

    @Override
    protected void onResume() {
        super.onResume();
        // On resume perform this two function.
        LocalBroadcastManager.getInstance(this).registerReceiver(registrationReceiver, new IntentFilter("RegistrationSuccess")); // Sucess
        // The same receiver is registered for both actions, but it only acts on
        // "RegistrationSuccess".
        LocalBroadcastManager.getInstance(this).registerReceiver(registrationReceiver, new IntentFilter("RegistrationError")); // Error
    }

    @Override
    protected void onPause() {
        // A single unregister removes the receiver for both filters that were added in onResume.
        super.onPause();
        // On pause unregister the receiver from localBroadcastManager.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(registrationReceiver);
    }

    @Override
    protected void onDestroy() {
        Log.i(screenName, "onDestroy");
        super.onDestroy();
        // Unregisters again in case the activity is destroyed without passing through onPause
        // after the last registration.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(registrationReceiver);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The client must connect before the app-index start call below. The rate dialog is
        // checked on every start.
        googleApiClient.connect();
        AppRater.onStart(this);
        AppRater.showRateDialogIfNeeded(this);

        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "Perspective Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://com.zaltetra/http/host/path")
        );
        AppIndex.AppIndexApi.start(googleApiClient, viewAction);

    }

}
