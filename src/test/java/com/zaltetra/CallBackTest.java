/*
 * Drives the request-a-callback form from end to end through the home activity and the test portal
 * server. It covers a successful request, the ordered validation messages with their red or normal
 * indicators, an email with a trailing space, a stalled server and a server that refuses. Each
 * test reaches the form by the home tile or the drawer, sets every field through fill, taps submit
 * and reads the outcome from the latest toast and the fragment manager. fill and colour look views
 * up on the activity, so both run only after the wait for the submit button has passed.
 */
package com.zaltetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zaltetra.fragments.RequestCallFragment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CallBackTest extends PortalTestBase {

    /** Job 21: a guest opens the form from the home tile, the server accepts the request and its message shows. */
    @Test
    public void guestRequestsCallBack() {
        Perspective home = home();
        home.findViewById(R.id.layout_request_for_call).performClick();
        waitFor(() -> home.findViewById(R.id.btn_req_call_submit) != null);
        // Spinner index 1 is the first country after the placeholder, and the next assertion
        // expects its dialling code +44 in the code field.
        fill(home, "Sam Green", "sam@example.com", 1, "7700900555", "Please call after five.");
        assertEquals("+44", text(home.getWindow().getDecorView(), R.id.txt_mobile_code));
        home.findViewById(R.id.btn_req_call_submit).performClick();
        waitForToast("Thank you Sam Green, we will call you back soon.");
        // Once the request succeeds the form's fragment is removed, so looking it up by its tag
        // returns null.
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag(RequestCallFragment.logTag) == null);
    }

    /** The form's checks in order with their messages and red indicators, the name filter and the counter. */
    @Test
    public void callBackFormChecks() {
        Perspective home = home();
        ((ListView) home.findViewById(R.id.left_drawer)).performItemClick(null, 3, 3);
        waitFor(() -> home.findViewById(R.id.btn_req_call_submit) != null);
        // Each row holds name, email, spinner index, phone, message, the expected toast and the
        // resource name of the indicator that must turn red. Each row fixes the field the previous
        // row failed on, so the checks appear in the order the form runs them. A lone space in the
        // email or a blank message counts as empty, while "sam@" and "call me" are present but
        // malformed.
        String[][] steps = {
                {"", "", "0", "", "", "Enter name.", "view_req_name"},
                {"Sam", " ", "0", "", "", "Enter email.", "view_req_email"},
                {"Sam", "sam@", "0", "", "", "Enter valid email address", "view_req_email"},
                {"Sam", "sam@example.com", "0", "", "", "Please select country", "view_req_country"},
                {"Sam", "sam@example.com", "2", "", "", "Enter phone number.", "view_req_phone"},
                {"Sam", "sam@example.com", "2", "call me", "", "Enter valid phone number.", "view_req_phone"},
                {"Sam", "sam@example.com", "2", "2025550143", "  ", "Enter message.", "view_req_msg"}};
        for (String[] s : steps) {
            fill(home, s[0], s[1], Integer.parseInt(s[2]), s[3], s[4]);
            home.findViewById(R.id.btn_req_call_submit).performClick();
            assertEquals(s[5], ShadowToast.getTextOfLatestToast());
            // The indicator's name doubles as the assertion message, so a failure names the field.
            assertEquals(s[6], ContextCompat.getColor(home, R.color.not_valid), colour(home, s[6]));
        }
        // The last row passed country and phone, so their indicators are back to the valid colour.
        assertEquals(ContextCompat.getColor(home, R.color.valid), colour(home, "view_req_country"));
        assertEquals(ContextCompat.getColor(home, R.color.valid), colour(home, "view_req_phone"));

        // choosing the placeholder again clears the country and its code
        fill(home, "Sam", "sam@example.com", 0, "2025550143", "Call me");
        home.findViewById(R.id.btn_req_call_submit).performClick();
        assertEquals("Please select country", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(home.getWindow().getDecorView(), R.id.txt_mobile_code));

        // A digit in the name is rejected as it is typed: the toast shows and the field is
        // emptied.
        type(home, R.id.edit_req_call_name, "Sam2");
        assertEquals("Enter only characters.", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(home.getWindow().getDecorView(), R.id.edit_req_call_name));

        TextView counter = (TextView) home.findViewById(R.id.txt_count_left);
        // 120 of 500 characters leave 380, drawn in text_drak_gray; because type replaces the
        // text, 476 characters then leave 24, drawn in red.
        type(home, R.id.edit_req_call_message, repeat(120));
        assertEquals("380/500 characters remaining", counter.getText().toString());
        assertEquals(ContextCompat.getColor(home, R.color.text_drak_gray), counter.getCurrentTextColor());
        type(home, R.id.edit_req_call_message, repeat(476));
        assertEquals("24/500 characters remaining", counter.getText().toString());
        assertEquals(ContextCompat.getColor(home, R.color.red), counter.getCurrentTextColor());
    }

    /** An address with a trailing space, as keyboards add, is taken. */
    @Test
    public void emailWithTrailingSpaceIsTaken() {
        Perspective home = openForm();
        // The address ends in a space and still gets the same thank-you as a clean address.
        fill(home, "Sam Green", "sam@example.com ", 1, "7700900555", "Call me.");
        home.findViewById(R.id.btn_req_call_submit).performClick();
        waitForToast("Thank you Sam Green, we will call you back soon.");
    }

    /** A stalled server: the request gives up and says so; the form stays open. */
    @Test
    public void stalledServerGivesUpAndSaysSo() throws Exception {
        Perspective home = openForm();
        fill(home, "Sam Green", "sam@example.com", 1, "7700900555", "Call me.");
        stallPortal();
        home.findViewById(R.id.btn_req_call_submit).performClick();
        waitForToast("Unable to fetch data from Server. Check internet connection.");
        // The progress dialog is dismissed even though the request failed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag(RequestCallFragment.logTag));
    }

    /** The server refuses the request (its reply to an empty name or phone): its reason shows, the form stays. */
    @Test
    public void refusedRequestSaysWhyAndKeepsTheForm() throws Exception {
        Perspective home = openForm();
        fill(home, "Sam Green", "sam@example.com", 1, "7700900555", "Call me.");
        // The shared server is stopped so that its port can be taken by a server that answers
        // every path with the same refusal, reached through the unchanged base URL.
        server.stop();
        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                URI.create(server.baseUrl()).getPort()), 0);
        // The status is 200 with error set to true, so the refusal is carried in the body; msg and
        // error_msg hold the same text, so the toast matches whichever one the app reads.
        byte[] reply = "{\"error\":true,\"error_msg\":\"Please enter your name and phone.\",\"msg\":\"Please enter your name and phone.\"}"
                .getBytes(StandardCharsets.UTF_8);
        refusing.createContext("/", x -> {
            // The length declared before writing must equal the bytes then written, here the whole
            // reply.
            x.sendResponseHeaders(200, reply.length);
            x.getResponseBody().write(reply);
            x.close();
        });
        refusing.start();
        try {
            home.findViewById(R.id.btn_req_call_submit).performClick();
            waitForToast("Please enter your name and phone.");
            assertNotNull(home.getSupportFragmentManager().findFragmentByTag(RequestCallFragment.logTag));
        } finally {
            // stop(0) closes at once without waiting for open exchanges, and it runs in finally so
            // the port is freed even when an assertion fails.
            refusing.stop(0);
        }
    }

    private static Perspective openForm() {
        Perspective home = home();
        home.findViewById(R.id.layout_request_for_call).performClick();
        waitFor(() -> home.findViewById(R.id.btn_req_call_submit) != null);
        return home;
    }

    /**
     * Fields are set from top to bottom, and each call replaces what an earlier fill left, so rows
     * of the step table never carry text over.
     */
    private static void fill(Perspective home, String name, String email, int country, String phone, String msg) {
        type(home, R.id.edit_req_call_name, name);
        type(home, R.id.edit_req_call_email, email);
        ((Spinner) home.findViewById(R.id.spin_select_country)).setSelection(country);
        type(home, R.id.edit_req_call_phone, phone);
        type(home, R.id.edit_req_call_message, msg);
        // The condition is already true, so waitFor ends at its first check; whatever it runs
        // before checking happens once after all inputs are set.
        waitFor(() -> true);
    }

    private static int colour(Perspective home, String id) {
        // The resource name is turned into an id at run time so the step table can name indicators
        // as strings; the cast throws ClassCastException if a background is not a plain colour
        // drawable.
        View v = home.findViewById(home.getResources().getIdentifier(id, "id", home.getPackageName()));
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    private static String repeat(int n) {
        // new char[n] holds n NUL characters, and each is replaced by 'a': repeat(3) gives "aaa"
        // and repeat(0) an empty string.
        return new String(new char[n]).replace('\0', 'a');
    }
}
