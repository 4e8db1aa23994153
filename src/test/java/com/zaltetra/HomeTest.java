/*
 * Checks the app's entry screens against the test portal. It covers the splash delay, the home
 * activity for guests and signed-in users, and the call, mail and WhatsApp contact actions across
 * several activities. It also covers drawer navigation, the rate prompt's thresholds, Back
 * handling and the dialog shown without a network. Most tests open home through home(), act on
 * views, then run the main looper with idle or idleFor so posted work, fragment transactions and
 * delayed callbacks finish before the assertions. Fragments are found by tag through find, intents
 * the activities start are read back from their shadows, and preferences and Perspective's static
 * header views are read directly.
 */
package com.zaltetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.zaltetra.fragments.ChatFragment;
import com.zaltetra.fragments.CustomAlertFragment;
import com.zaltetra.fragments.HowItWorksFragment;
import com.zaltetra.fragments.MyOrdersFragment;
import com.zaltetra.fragments.NewOrderFragment;
import com.zaltetra.fragments.PriceCalculatorFragment;
import com.zaltetra.fragments.ProfileFragment;
import com.zaltetra.fragments.ReferralListFragment;
import com.zaltetra.fragments.RequestCallFragment;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Splash, the home screen (guest and signed in), its alerts, drawer, rate prompt, Back and the no-network dialog. */
public class HomeTest extends PortalTestBase {

    /**
     * The support number and address that home receives from the portal and stores as app_phone
     * and app_email; alerts and intents built later must carry them unchanged, spaces included.
     */
    private static final String PHONE = "+44 20 7946 0321", MAIL = "support@orderportal.example";

    @Test
    public void splashOpensHomeAfterHalfASecond() {
        Activity_Splash splash = Robolectric.buildActivity(Activity_Splash.class).setup().get();
        // 400 ms is not enough and 100 ms more is, so the splash waits more than 400 ms and at
        // most 500 ms before opening Perspective.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertNull(shadowOf(splash).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Perspective.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void guestHomeShowsServerDefaultsFourTilesAndFiveEntries() {
        Perspective home = home();
        // The strip message arrives with the server's defaults, so its text appearing marks that
        // the response has been handled.
        waitFor(() -> text(decor(home), R.id.txt_strip_msg).length() > 0);
        assertEquals("Get 10% OFF on every order", text(decor(home), R.id.txt_strip_msg));
        // The placeholder is entry 0, so entry 1 is the United Kingdom with code +44, the index
        // the callback tests select.
        String[] names = {"Select Country", "United Kingdom", "United States", "Australia", "India",
                "United Arab Emirates"};
        assertEquals(names.length, home.countries.size());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], home.countries.get(i).getValueShow());
        }
        assertEquals("+44", home.countries.get(1).getCountry_code());
        assertEquals(PHONE, prefs().getString("app_phone", ""));
        assertEquals(MAIL, prefs().getString("app_email", ""));
        // A guest sees the four-tile layout, while the six-tile layout and the counter stay
        // hidden.
        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_fourOptions).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.layout_sixOptions).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.layout_counter).getVisibility());
        // the header's mail text, call and WhatsApp icons have room, clear of the menu icon
        for (int id : new int[] {R.id.txt_email, R.id.img_make_call, R.id.img_whatsapp}) {
            View icon = home.findViewById(id);
            // Each header item must have some width and start at or to the right of the menu
            // icon's right edge, so the two never overlap.
            assertTrue(icon.getWidth() > 0 && icon.getLeft() >= home.menuButton.getRight());
        }
        home.menuButton.performClick();
        assertEquals(Arrays.asList("Home", "Place a New Order", "Request a Callback", "Price Calculator", "Sign in"),
                home.menuItems);
        // The adapter has one row more than the five labels, because its row 0 is the header.
        assertEquals(6, home.drawerList.getAdapter().getCount());
        assertEquals("Welcome", Perspective.userNameView.getText().toString());
    }

    @Test
    public void firstStartShowsHowItWorksAndItsTileOpensItAgain() {
        // The activity is set up directly and the looper idled, after which How it works must
        // already be on screen without any tap.
        Perspective home = Robolectric.buildActivity(Perspective.class).setup().get();
        idle();
        HowItWorksFragment how = (HowItWorksFragment) find(home, HowItWorksFragment.howTag);
        assertNotNull(how);
        // Six pages with one indicator dot each; page 0 shows the first title and hides its order
        // button.
        assertEquals(6, how.viewPager.getAdapter().getCount());
        assertEquals(6, how.indicator.getChildCount());
        View page = how.viewPager.getChildAt(0);
        assertEquals(home.getString(R.string.how_1), text(page, R.id.txt_how_title));
        assertEquals(View.GONE, page.findViewById(R.id.btn_how_order).getVisibility());
        // The flag is saved as true once the screen has been shown.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(home).getBoolean("firstTime", false));

        // Back closes How it works, and its home tile brings it back.
        home.onBackPressed();
        idle();
        assertNull(find(home, HowItWorksFragment.howTag));
        home.findViewById(R.id.layout_how_it_works).performClick();
        idle();
        assertNotNull(find(home, HowItWorksFragment.howTag));
    }

    @Test
    public void callAndMailAlertsStartDialAndCompose() {
        Perspective home = home();
        waitFor(() -> !home.getAppEmailFromPrefs().isEmpty());
        CustomAlertFragment alert = alert(home, home.findViewById(R.id.img_make_call));
        assertEquals("Call Us", text(alert.getView(), R.id.txt_alert_title));
        assertEquals(PHONE, text(alert.getView(), R.id.txt_alert_msg));
        // A second icon replaces the alert on screen instead of stacking another.
        alert = alert(home, home.findViewById(R.id.txt_email));
        assertEquals(MAIL, text(alert.getView(), R.id.txt_alert_msg));
        // One back-stack entry after two taps shows that the mail alert took the call alert's
        // place.
        assertEquals(1, home.getSupportFragmentManager().getBackStackEntryCount());
        alert = alert(home, home.findViewById(R.id.img_make_call));
        // OK on the call alert dials the stored number as a tel: URI and then closes the alert.
        alert.getView().findViewById(R.id.btn_alert_ok).performClick();
        Intent dial = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + PHONE, dial.getData().toString());
        idle();
        assertNull(find(home, CustomAlertFragment.TAG));

        // The same alert fragment serves the sign-in, forgot-password and confirm-password screens
        // and the thank-you page, each showing the stored number or address.
        Activity_SignIn signIn = Robolectric.buildActivity(Activity_SignIn.class).setup().get();
        alert = alert(signIn, signIn.findViewById(R.id.img_signin_mail));
        assertEquals("Mail Us", text(alert.getView(), R.id.txt_alert_title));
        alert.getView().findViewById(R.id.btn_alert_ok).performClick();
        Intent mail = shadowOf(signIn).getNextStartedActivity();
        // The mail alert's OK starts ACTION_SENDTO with a mailto: URI.
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + MAIL, mail.getData().toString());

        FragmentActivity forgot = Robolectric.buildActivity(Activity_ForgotPassword.class).setup().get();
        assertEquals(PHONE, text(alert(forgot, forgot.findViewById(R.id.img_forgot_call)).getView(),
                R.id.txt_alert_msg));
        FragmentActivity confirm = Robolectric.buildActivity(Activity_Confirm_Password.class).setup().get();
        assertEquals(MAIL, text(alert(confirm, confirm.findViewById(R.id.img_forgotConfm_mail)).getView(),
                R.id.txt_alert_msg));
        // addThankYouFragment takes a message and an order id, and its call button must show the
        // same number.
        home.addThankYouFragment("Thank you", "1001");
        idle();
        assertEquals(PHONE, text(alert(home, home.findViewById(R.id.thank_call)).getView(), R.id.txt_alert_msg));
    }

    @Test
    public void whatsAppIconSavesTheNumberToContacts() {
        Perspective home = home();
        // Waits until the WhatsApp number from the portal is available, since the icon reads it.
        waitFor(() -> !home.getWhatsAppNumber().isEmpty());
        home.findViewById(R.id.img_whatsapp).performClick();
        Intent save = shadowOf(home).getNextStartedActivity();
        assertEquals(SavewhatsAppNumber.class.getName(), save.getComponent().getClassName());
        // The number reaches SavewhatsAppNumber as the number extra, written without spaces,
        // unlike PHONE.
        assertEquals("+447700900321", save.getStringExtra("number"));

        // Built with the same intent, the saver hands the number to the contacts insert screen as
        // a raw contact and then finishes itself.
        SavewhatsAppNumber saver = Robolectric.buildActivity(SavewhatsAppNumber.class, save).setup().get();
        Intent insert = shadowOf(saver).getNextStartedActivity();
        assertEquals(ContactsContract.Intents.Insert.ACTION, insert.getAction());
        assertEquals(ContactsContract.RawContacts.CONTENT_TYPE, insert.getType());
        assertEquals("+447700900321", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        assertTrue(saver.isFinishing());

        // Started intents are cleared first so the null check below sees only what the second
        // saver starts; without the extra it starts nothing, shows a toast and finishes.
        shadowOf(saver).clearNextStartedActivities();
        saver = Robolectric.buildActivity(SavewhatsAppNumber.class).setup().get();
        assertNull(shadowOf(saver).getNextStartedActivity());
        assertEquals("Whatsapp number not available.", ShadowToast.getTextOfLatestToast());
        assertTrue(saver.isFinishing());
    }

    @Test
    public void guestDrawerEntriesOpenTheirScreens() {
        // Guest rows: 2 new order, 3 callback, 4 price calculator, and 1 Home, which empties the
        // back stack; 5 Sign in and the header at 0 both start the sign-in activity.
        Perspective home = home();
        assertNotNull(pick(home, 2, NewOrderFragment.TAG));
        assertNotNull(pick(home, 3, RequestCallFragment.logTag));
        assertNotNull(pick(home, 4, PriceCalculatorFragment.logTag));
        pick(home, 1, null);
        assertEquals(0, home.getSupportFragmentManager().getBackStackEntryCount());
        pick(home, 5, null);
        assertEquals(Activity_SignIn.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        pick(home, 0, null);
        assertEquals(Activity_SignIn.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signedInDrawerHasHeaderAndOpensItsScreens() {
        // After signIn the header shows the user's name and email, the drawer has eight entries
        // ending in Sign Out, and the six-tile layout is visible.
        signIn();
        Perspective home = home();
        assertEquals("Jane Doe", Perspective.userNameView.getText().toString());
        assertEquals("jane@example.com", Perspective.userEmailView.getText().toString());
        assertEquals(8, home.menuItems.size());
        assertEquals("Sign Out", home.menuItems.get(7));
        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_sixOptions).getVisibility());
        // Signed-in rows map differently: 2 my orders, 3 referrals, 5 chat and 7 profile.
        assertNotNull(pick(home, 2, MyOrdersFragment.myOrdersTag));
        assertNotNull(pick(home, 3, ReferralListFragment.logTag));
        assertNotNull(pick(home, 5, ChatFragment.TAG));
        assertNotNull(pick(home, 7, ProfileFragment.logTag));
    }

    @Test
    public void rateDialogWaitsForBothThresholds() {
        // The first home records first_launch in the app_rater preferences without prompting.
        home();
        assertNull(rateDialog());
        SharedPreferences rater = RuntimeEnvironment.getApplication().getSharedPreferences("app_rater",
                Context.MODE_PRIVATE);
        long first = rater.getLong("first_launch", 0);
        assertTrue(first > 0);
        // Launches enough, days not.
        rater.edit().putInt("launch_count", 10).commit();
        home();
        assertNull(rateDialog());
        // Days enough, the fifth launch not yet.
        rater.edit().putLong("first_launch", first - 4 * 24 * 3600 * 1000L).putInt("launch_count", 3).commit();
        home();
        assertNull(rateDialog());
        home();
        assertNotNull(rateDialog());
    }

    @Test
    public void backOnEmptyHomeWarnsThenExitsAndThankYouBackReopensHome() {
        Perspective home = home();
        // The first Back only warns and leaves the activity running.
        home.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        // The warning re-arms after 1.5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        ShadowToast.reset();
        home.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        // A second Back within the window finishes the activity.
        home.onBackPressed();
        assertTrue(home.isFinishing());

        home = home();
        // From the thank-you page, Back starts a fresh Perspective and finishes this one.
        home.addThankYouFragment("Thank you", "1001");
        idle();
        shadowOf(home).clearNextStartedActivities();
        home.onBackPressed();
        assertEquals(Perspective.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    @Test
    public void noNetworkShowsSettingsOrCancelDialog() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the activity shows its connection dialog as soon as it is set up.
        shadowOf(cm).setActiveNetworkInfo(null);
        Perspective home = Robolectric.buildActivity(Perspective.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Internet Connection Required", shadowOf(dialog).getMessage().toString());
        // The positive button opens wireless settings and keeps the activity, while the negative
        // one, labelled Cancel, finishes it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
        assertFalse(home.isFinishing());
        assertEquals("Cancel", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(home.isFinishing());
    }

    private static AlertDialog rateDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only a showing dialog titled Rate this app counts, since the latest alert dialog may be
        // a different one or one already dismissed.
        return dialog != null && dialog.isShowing()
                && "Rate this app".equals(shadowOf(dialog).getTitle().toString()) ? dialog : null;
    }

    private static CustomAlertFragment alert(FragmentActivity host, View icon) {
        // The alert is looked up only after idling, so any fragment transaction the click
        // committed has run.
        icon.performClick();
        idle();
        return (CustomAlertFragment) find(host, CustomAlertFragment.TAG);
    }

    /** Taps a drawer row (0 is the header) and returns the fragment under tag, if any. */
    private static Fragment pick(Perspective home, int position, String tag) {
        home.menuButton.performClick();
        home.drawerList.performItemClick(null, position, position);
        idle();
        return tag == null ? null : find(home, tag);
    }

    private static Fragment find(FragmentActivity host, String tag) {
        return host.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static View decor(Perspective home) {
        return home.getWindow().getDecorView();
    }

    private static void idle() {
        // idle runs every task already due on the main looper without moving its clock; delayed
        // work needs idleFor instead.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
