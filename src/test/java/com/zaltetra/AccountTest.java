/*
 * Robolectric tests that drive the sign-in, forgot-password and confirm-password activities and
 * the Perspective home against the base class's server. They check toasts, stored preferences,
 * drawer entries and the intents each screen starts. Requests complete asynchronously, so the
 * tests wait with waitFor or waitForToast; assertToast reads the toast right after the click and
 * is used only for checks that show a message on the spot. Helpers such as type, prefs, home,
 * signIn and stallPortal come from PortalTestBase.
 */
package com.zaltetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;
import android.widget.ListView;

import com.zaltetra.fragments.CustomAlertFragment;
import com.zaltetra.fragments.LogoutFragment;
import com.zaltetra.support.GCMRegistrationIntentService;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4, 5, 6, 10, 23, 24 (sign in, password reset, dashboard, sign out) and their form checks. */
public class AccountTest extends PortalTestBase {

    /**
     * The account signs in with "secret12", and forgotPasswordCodeAndNewPasswordSignIn checks that
     * this stops working after the password is reset.
     */
    private static final String JANE = "jane@example.com";

    @Test
    public void signInStoresCustomerAndOpensSignedInHome() {
        Activity signIn = Robolectric.buildActivity(Activity_SignIn.class).setup().get();
        type(signIn, R.id.edit_email, JANE);
        type(signIn, R.id.edit_password, "wrong123");
        click(signIn, R.id.btn_signin);
        // A wrong password must leave the customer signed out; the same activity is then retried
        // with the right password.
        waitForToast("Incorrect email or password.");
        assertFalse(prefs().getBoolean("ISLOGGED", false));

        type(signIn, R.id.edit_password, "secret12");
        click(signIn, R.id.btn_signin);
        waitFor(() -> prefs().getBoolean("ISLOGGED", false));
        assertStarted(signIn, Perspective.class);
        assertEquals("101", prefs().getString("loginid", ""));
        assertEquals("Jane Doe", prefs().getString("name", ""));
        assertEquals(JANE, prefs().getString("email", ""));
        // Only checks that a token was stored, not its value.
        assertFalse(prefs().getString("token", "").isEmpty());

        Perspective home = home();
        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_sixOptions).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.layout_fourOptions).getVisibility());
        assertEquals("Jane Doe", Perspective.userNameView.getText().toString());
        // When signed in, drawer entry 7 is "Sign Out"; the guest check in
        // signOutFromDrawerReturnsToGuestHome finds "Sign in" at index 4 instead.
        assertEquals("Sign Out", home.menuItems.get(7));
    }

    @Test
    public void accountRequestsToStalledServerGiveUpAndSaySo() throws Exception {
        Activity signIn = Robolectric.buildActivity(Activity_SignIn.class).setup().get();
        type(signIn, R.id.edit_email, JANE);
        type(signIn, R.id.edit_password, "secret12");
        Activity forgot = Robolectric.buildActivity(Activity_ForgotPassword.class).setup().get();
        type(forgot, R.id.edit_forgot_email, JANE);
        Activity confirm = Robolectric.buildActivity(Activity_Confirm_Password.class,
                new Intent().putExtra("email", JANE)).setup().get();
        // The portal is stalled after the three screens are built and before any request goes out,
        // so all three requests time out.
        stallPortal();

        click(signIn, R.id.btn_signin);
        waitForToast("Unable to fetch data from Server. Check internet connection.");
        // Each failure must also close the loading dialog, not only show the message.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(prefs().getBoolean("ISLOGGED", false));

        ShadowToast.reset();
        click(forgot, R.id.btn_forgot_submit);
        waitForToast("Unable to fetch data from Server. Check internet connection.");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Typing the code alone sends the confirm screen's request, and its failure message
        // differs from the other two screens.
        type(confirm, R.id.edit_forgot_verification_code, "ABCDE");
        waitForToast("Server too busy. Please try after sometime.");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void forgotPasswordCodeAndNewPasswordSignIn() {
        Intent confirm = requestReset();
        assertEquals(JANE, confirm.getStringExtra("email"));
        String mail = server.lastMailTo(JANE);
        Activity c = Robolectric.buildActivity(Activity_Confirm_Password.class, confirm).setup().get();
        // The code is the last space-separated word of the latest mail to JANE, for example
        // "ABCDE" from "Your code is ABCDE".
        type(c, R.id.edit_forgot_verification_code, mail.substring(mail.lastIndexOf(' ') + 1));
        waitFor(() -> c.findViewById(R.id.btn_forgot_confirm).isEnabled());
        type(c, R.id.edit_forgot_password, "newpass9");
        type(c, R.id.edit_forgot_confirm_password, "newpass9");
        click(c, R.id.btn_forgot_confirm);
        waitFor(() -> prefs().getBoolean("ISLOGGED", false));
        assertStarted(c, Perspective.class);
        assertEquals("101", prefs().getString("loginid", ""));
        // Finishing the reset clears the reset flag that requestReset waited for.
        assertFalse(prefs().getBoolean("reset", true));

        Activity signIn = Robolectric.buildActivity(Activity_SignIn.class).setup().get();
        type(signIn, R.id.edit_email, JANE);
        type(signIn, R.id.edit_password, "secret12");
        click(signIn, R.id.btn_signin);
        waitForToast("Incorrect email or password.");
    }

    @Test
    public void pendingResetPromptOpensConfirmScreen() {
        requestReset();
        Perspective home = home();
        // The reset flag left by requestReset makes the home screen show this prompt.
        Fragment alert = home.getSupportFragmentManager().findFragmentByTag(CustomAlertFragment.TAG);
        assertEquals("Do you want to reset password with email - " + JANE,
                text(alert.getView(), R.id.txt_alert_msg));
        alert.getView().findViewById(R.id.btn_alert_ok).performClick();
        assertEquals(JANE, assertStarted(home, Activity_Confirm_Password.class).getStringExtra("email"));
    }

    @Test
    public void pushTokenLoadsDashboardAndRefreshReloads() throws Exception {
        signIn();
        Perspective home = home();
        // Signing in makes home start the registration service; the test runs it by hand, so the
        // token broadcast happens right here.
        Intent service = shadowOf(home).getNextStartedService();
        assertEquals(GCMRegistrationIntentService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(GCMRegistrationIntentService.class, service).create().handleIntent();
        waitFor(() -> "2".equals(text(home, R.id.txt_notification_count)));
        assertEquals("5", text(home, R.id.txt_total_order_count));
        assertEquals("3", text(home, R.id.txt_live_order_count));
        assertEquals("2", text(home, R.id.txt_feedback_count));
        assertEquals("3", text(home, R.id.txt_payment_pending_count));
        assertEquals("150", text(home, R.id.txt_wallet_bal));
        assertEquals(View.VISIBLE, home.findViewById(R.id.txt_wallet_bal).getVisibility());

        post("chat_history", "loginid=101&order_id=1001"); // the writer's messages are read elsewhere
        ((TextView) home.findViewById(R.id.txt_strip_msg)).setText("");
        click(home, R.id.img_refresh);
        waitFor(() -> home.findViewById(R.id.txt_notification_count).getVisibility() == View.GONE);
        // the server's defaults came again: the countries are not repeated
        waitFor(() -> !text(home, R.id.txt_strip_msg).isEmpty());
        assertEquals(6, home.countries.size());
    }

    @Test
    public void signOutFromDrawerReturnsToGuestHome() {
        signIn();
        Perspective home = home();
        click(home, R.id.img_menu);
        ((ListView) home.findViewById(R.id.left_drawer)).performItemClick(null, 8, 8);
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag(LogoutFragment.logoutTag) != null);
        home.getSupportFragmentManager().findFragmentByTag(LogoutFragment.logoutTag).getView()
                .findViewById(R.id.btn_yes).performClick();
        waitForToast("Logout successfully...");
        assertFalse(prefs().getBoolean("ISLOGGED", false));
        assertEquals("", prefs().getString("token", ""));
        assertStarted(home, Perspective.class);
        assertTrue(home.isFinishing());

        Perspective guest = home();
        assertEquals(View.VISIBLE, guest.findViewById(R.id.layout_fourOptions).getVisibility());
        assertEquals("Sign in", guest.menuItems.get(4));
    }

    @Test
    public void serverLogoutReplySignsOutLocally() {
        signIn();
        // Replaces the stored token with one the server will not accept, so the refresh reply
        // should end the session and clear loginid.
        prefs().edit().putString("token", "garbage").commit();
        Perspective home = home();
        click(home, R.id.img_refresh);
        waitFor(() -> !prefs().getBoolean("ISLOGGED", false));
        assertEquals("", prefs().getString("loginid", ""));
        assertStarted(home, Perspective.class);
        assertTrue(home.isFinishing());
    }

    @Test
    public void signInFormChecksInOrder() {
        Activity a = Robolectric.buildActivity(Activity_SignIn.class).setup().get();
        assertToast(a, R.id.btn_signin, "Enter email address.");
        // Has no @, so the email format check fails.
        type(a, R.id.edit_email, "jane.example.com");
        assertToast(a, R.id.btn_signin, "Email address is not valid.");
        type(a, R.id.edit_email, JANE);
        // A password of only spaces counts as empty, and this message has no full stop, unlike the
        // others.
        type(a, R.id.edit_password, "   ");
        assertToast(a, R.id.btn_signin, "Enter password");
        assertFalse(prefs().getBoolean("ISLOGGED", false));
    }

    @Test
    public void confirmPasswordChecks() {
        Intent intent = requestReset();
        Activity c = Robolectric.buildActivity(Activity_Confirm_Password.class, intent).setup().get();
        assertFalse(c.findViewById(R.id.btn_forgot_confirm).isEnabled());
        String code = server.lastMailTo(JANE);
        code = code.substring(code.lastIndexOf(' ') + 1);
        // The wrong code has a different first letter from the real one, so it can never match by
        // chance.
        type(c, R.id.edit_forgot_verification_code, code.startsWith("Z") ? "YYYYY" : "ZZZZZ");
        waitForToast("The code does not match.");
        assertFalse(c.findViewById(R.id.btn_forgot_confirm).isEnabled());

        type(c, R.id.edit_forgot_verification_code, code);
        waitFor(() -> c.findViewById(R.id.btn_forgot_confirm).isEnabled());
        assertToast(c, R.id.btn_forgot_confirm, "Enter password.");
        type(c, R.id.edit_forgot_password, "abc");
        assertToast(c, R.id.btn_forgot_confirm, "Minimum 6 characters.");
        type(c, R.id.edit_forgot_password, "newpass9");
        type(c, R.id.edit_forgot_confirm_password, "newpass8");
        assertToast(c, R.id.btn_forgot_confirm, "Password not match.");
        assertFalse(prefs().getBoolean("ISLOGGED", false));
    }

    @Test
    public void forgotPasswordEmailChecks() {
        Activity f = Robolectric.buildActivity(Activity_ForgotPassword.class).setup().get();
        assertToast(f, R.id.btn_forgot_submit, "Enter email address.");
        type(f, R.id.edit_forgot_email, "jane.example.com");
        assertToast(f, R.id.btn_forgot_submit, "Email address is not valid.");
        type(f, R.id.edit_forgot_email, "nobody@example.com");
        click(f, R.id.btn_forgot_submit);
        waitForToast("No account is registered with this email.");
        // An unknown email must not set the reset flag.
        assertFalse(prefs().getBoolean("reset", false));
    }

    /** Asks for a reset code on the forgot screen; returns the intent it starts. */
    private static Intent requestReset() {
        Activity f = Robolectric.buildActivity(Activity_ForgotPassword.class).setup().get();
        type(f, R.id.edit_forgot_email, JANE);
        click(f, R.id.btn_forgot_submit);
        waitFor(() -> prefs().getBoolean("reset", false));
        return assertStarted(f, Activity_Confirm_Password.class);
    }

    /**
     * Each call takes the next started intent off the shadow's list, so calling it twice checks
     * two starts in order. If nothing was started, it returns null and the test fails on
     * getComponent.
     */
    private static Intent assertStarted(Activity from, Class<?> target) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(target.getName(), next.getComponent().getClassName());
        return next;
    }

    private static void assertToast(Activity a, int button, String message) {
        // Reset first, so a toast from an earlier step cannot pass the check.
        ShadowToast.reset();
        click(a, button);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static String text(Activity a, int id) {
        // Searches the whole window through the View overload of text.
        return text(a.getWindow().getDecorView(), id);
    }
}
