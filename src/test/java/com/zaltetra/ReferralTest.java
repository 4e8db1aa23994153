/*
 * Tests the referral screens of the Perspective home activity: the friend list with its points
 * footer, the check-points table, the add-friend form with its checks in order, and how both
 * screens behave when the server stalls. Most reads go through column(), which builds every
 * adapter row and collects one TextView's text from each. form() gives the add-referral fragment's
 * view or null. openForm() signs in, loads the list from the drawer and opens the form, so later
 * steps start from a known screen.
 */
package com.zaltetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zaltetra.fragments.AddReferralFragment;
import com.zaltetra.fragments.CheckPointsFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ReferralTest extends PortalTestBase {

    /** Job 15: the home tile lists the seeded friends and the points footer; check points lists the values. */
    @Test
    public void referralListAndCheckPoints() {
        signIn();
        Perspective home = home();
        home.findViewById(R.id.layout_referralFrnd).performClick();
        // The list counts as loaded once the footer shows 150, the sum of the two friends' points,
        // 100 and 50.
        waitFor(() -> column(home, "referral", R.id.list_referral, R.id.foot_total_points).contains("150"));
        assertEquals(Arrays.asList("Tom Baker", "Ann Lee"),
                column(home, "referral", R.id.list_referral, R.id.txt_custom_referal_name));
        assertEquals(Arrays.asList("tom@example.com", "ann@example.com"),
                column(home, "referral", R.id.list_referral, R.id.txt_custom_referal_email));
        assertEquals(Arrays.asList("100", "50"),
                column(home, "referral", R.id.list_referral, R.id.txt_custom_referal_bonus));

        // a refresh reloads both lists without doubling them
        ListAdapter before = ((ListView) home.findViewById(R.id.list_referral)).getAdapter();
        home.findViewById(R.id.referal_refresh).performClick();
        // The refresh counts as done when the ListView holds a different adapter object. The size
        // check that follows shows the rows were replaced, not appended.
        waitFor(() -> ((ListView) home.findViewById(R.id.list_referral)).getAdapter() != before);
        assertEquals(2, column(home, "referral", R.id.list_referral, R.id.txt_custom_referal_name).size());

        home.findViewById(R.id.txt_check_points).performClick();
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag(CheckPointsFragment.TAG) != null);
        String tag = CheckPointsFragment.TAG;
        assertEquals(Arrays.asList("GBP", "USD", "EUR", "AUD"),
                column(home, tag, R.id.list_rewards_values, R.id.txt_reward_currency));
        // Each value is the 150 points multiplied by PortalServer's rate for that currency and
        // rounded half up to whole cents. For example, 150 × 1.27 = 190.5 gives 1.91, 150 × 1.17 =
        // 175.5 gives 1.76, and 150 × 1.95 = 292.5 gives 2.93.
        assertEquals(Arrays.asList("1.50", "1.91", "1.76", "2.93"),
                column(home, tag, R.id.list_rewards_values, R.id.txt_reward_values));
        // Every currency row repeats the same points balance.
        assertEquals(Arrays.asList("150", "150", "150", "150"),
                column(home, tag, R.id.list_rewards_values, R.id.txt_reward_points));
    }

    /** Job 16: Add New opens the form; the server accepts the friend, who then shows in the reloaded list. */
    @Test
    public void addReferral() {
        Perspective home = openForm();
        // Spinner position 0 is the no-choice case in referralFormChecks, so position 2 is the
        // second listed country, and the form must show its code +1.
        fill(home, "Sam Green", "sam@example.com", 2, "2025550143");
        assertEquals("+1", text(form(home), R.id.txt_mobile_code));
        home.findViewById(R.id.btn_add_referral).performClick();
        waitForToast("Thank you! Sam Green has been referred.");
        // The reloaded list must show the new friend after the two seeded ones, and the form
        // fragment must be gone.
        waitFor(() -> column(home, "referral", R.id.list_referral, R.id.txt_custom_referal_name)
                .equals(Arrays.asList("Tom Baker", "Ann Lee", "Sam Green")));
        assertNull(home.getSupportFragmentManager().findFragmentByTag(AddReferralFragment.TAG));
        // A newly referred friend starts with 0 points.
        assertEquals("0", column(home, "referral", R.id.list_referral, R.id.txt_custom_referal_bonus).get(2));
    }

    /** The form's checks in order, each with its message and red indicator; then the server's refusal. */
    @Test
    public void referralFormChecks() {
        Perspective home = openForm();
        // Each row gives the name, email, spinner position, phone, expected toast and the resource
        // name of the indicator that must turn not_valid. Each row fixes the field the row before
        // it failed on, so every click reaches one check further, and the rows pin down the order
        // of the form's checks.
        String[][] steps = {
                {"", "", "0", "", "Enter name.", "view_add_ref_name"},
                {"Sam", "", "0", "", "Enter email.", "view_add_ref_email"},
                {"Sam", "sam@", "0", "", "Invalid email address.", "view_add_ref_email"},
                {"Sam", "sam@example.com", "0", "", "Select country", "view_req_country"},
                {"Sam", "sam@example.com", "1", "", "Enter phone number.", "view_add_ref_phone"},
                {"Sam", "sam@example.com", "1", "call me", "Phone number not valid.", "view_add_ref_phone"}};
        for (String[] s : steps) {
            fill(home, s[0], s[1], Integer.parseInt(s[2]), s[3]);
            home.findViewById(R.id.btn_add_referral).performClick();
            assertEquals(s[4], ShadowToast.getTextOfLatestToast());
            // The indicator's resource name is used as the assertion message, so a failure names
            // the row that broke.
            assertEquals(s[5], R.color.not_valid, colour(home, s[5]));
        }
        // Name and country were red in earlier rows and passed in the last one, so a passing check
        // must set its indicator back to valid.
        assertEquals(R.color.valid, colour(home, "view_add_ref_name"));
        assertEquals(R.color.valid, colour(home, "view_req_country"));

        // The name field refuses "Sam 2" as it is typed, raises its own toast, and is left empty
        // rather than cut back to the letters.
        type(home, R.id.edit_new_referral_name, "Sam 2");
        assertEquals("Enter only characters.", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(form(home), R.id.edit_new_referral_name));

        // The form's own checks all pass here, but Tom is already referred, so the server refuses
        // him and the form must stay open.
        fill(home, "Tom Baker", "tom@example.com", 1, "7700900111");
        home.findViewById(R.id.btn_add_referral).performClick();
        waitForToast("tom@example.com has already been referred.");
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag(AddReferralFragment.TAG));
        // tapping the background closes the form
        home.findViewById(R.id.layout_main).performClick();
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag(AddReferralFragment.TAG) == null);
    }

    /** A stalled server: refreshing the list and adding a friend give up and say so; the list keeps its rows. */
    @Test
    public void stalledServerGivesUpAndSaysSo() throws Exception {
        Perspective home = openForm();
        home.findViewById(R.id.layout_main).performClick();
        waitFor(() -> form(home) == null);
        stallPortal();
        home.findViewById(R.id.referal_refresh).performClick();
        waitForToast("Unable to fetch data from Server. Check internet connection.");
        // Once the failure toast has appeared, the latest dialog must no longer be showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        ListView list = (ListView) home.findViewById(R.id.list_referral);
        // a touch on a row still shown reads the adapter
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1,
                list.getChildAt(1).getTop() + 1, 0));
        // The touch lands one pixel inside the second row (x 1, top + 1). Afterwards the adapter
        // still holds the old rows, so a failed refresh neither clears nor replaces the list.
        assertEquals(Arrays.asList("Tom Baker", "Ann Lee"),
                column(home, "referral", R.id.list_referral, R.id.txt_custom_referal_name));

        home.findViewById(R.id.referal_btn_addnew).performClick();
        waitFor(() -> form(home) != null);
        fill(home, "Sam Green", "sam@example.com", 2, "2025550143");
        // Reset so that the toast awaited next must come from this click, not from the refresh
        // failure above, which has the same text.
        ShadowToast.reset();
        home.findViewById(R.id.btn_add_referral).performClick();
        waitForToast("Unable to fetch data from Server. Check internet connection.");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The form stays open after the failed send.
        assertNotNull(form(home));
    }

    private static Perspective openForm() {
        signIn();
        Perspective home = home();
        ((ListView) home.findViewById(R.id.left_drawer)).performItemClick(null, 3, 3);
        // Only the footer row carries foot_total_points, so a size of exactly 1 means the adapter
        // now holds the footer. Before loading, column returns an empty list.
        waitFor(() -> column(home, "referral", R.id.list_referral, R.id.foot_total_points).size() == 1);
        home.findViewById(R.id.referal_btn_addnew).performClick();
        waitFor(() -> form(home) != null);
        return home;
    }

    private static View form(Perspective home) {
        Fragment f = home.getSupportFragmentManager().findFragmentByTag(AddReferralFragment.TAG);
        // Null both before the fragment is added and after it is removed, and also while it has no
        // view yet.
        return f == null ? null : f.getView();
    }

    private static void fill(Perspective home, String name, String email, int country, String phone) {
        type(home, R.id.edit_new_referral_name, name);
        type(home, R.id.edit_new_referral_email, email);
        ((Spinner) home.findViewById(R.id.spin_select_country)).setSelection(country);
        type(home, R.id.edit_new_referral_phone, phone);
        waitFor(() -> true);
    }

    /** The colour resource (valid or not_valid) that an indicator shows. */
    private static int colour(Perspective home, String id) {
        int shown = ((ColorDrawable) home.findViewById(home.getResources().getIdentifier(id, "id",
                home.getPackageName())).getBackground()).getColor();
        // The colour is compared with both resolved colours, and the matching resource id is
        // returned, or 0 when it is neither.
        return shown == ContextCompat.getColor(home, R.color.valid) ? R.color.valid
                : shown == ContextCompat.getColor(home, R.color.not_valid) ? R.color.not_valid : 0;
    }

    /** The texts of one view id across the rows (and footer) of a fragment's list. */
    private static List<String> column(Perspective home, String tag, int listId, int id) {
        List<String> out = new ArrayList<>();
        Fragment f = home.getSupportFragmentManager().findFragmentByTag(tag);
        // A missing fragment, view, list or adapter leads to an empty list instead of an
        // exception, so column can be polled inside waitFor while the screen is still loading.
        ListView list = f == null || f.getView() == null ? null : (ListView) f.getView().findViewById(listId);
        ListAdapter adapter = list == null ? null : list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Passing null as the convert view inflates every row fresh, including rows that are
            // off screen. Rows without the id are skipped, which is how only the footer answers
            // for foot_total_points.
            TextView t = (TextView) adapter.getView(i, null, list).findViewById(id);
            if (t != null) {
                out.add(t.getText().toString());
            }
        }
        return out;
    }
}
