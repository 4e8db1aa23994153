/*
 * Drives the order screens of Perspective through their widgets against the replacement portal and
 * checks what each one shows. Every test opens home, then taps a tile or calls a Perspective
 * method. It then uses shown to wait until the fragment under a tag has a view, and reads that
 * view's widgets by id. Spinners are driven by position and read back through their ValueOption
 * labels. Portal replies come asynchronously, so each check of server data sits behind waitFor.
 * Toasts are reset before any check that reads the latest one.
 */
package com.zaltetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.zaltetra.base.ValueOption;
import com.zaltetra.fragments.NewOrderFragment;
import com.zaltetra.fragments.OrderPreviewFragment;
import com.zaltetra.fragments.PriceCalculatorFragment;
import com.zaltetra.fragments.ThanksWithLoginFragment;
import com.zaltetra.fragments.ThanksWithoutLoginFragment;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Price calculator, the order form (guest and signed in), its preview, confirm and thank-you screens. */
public class OrderFormTest extends PortalTestBase {

    /**
     * Gives each test its own folder, removed after it, for the files picked as attachments.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Jobs 17-19 signed in: the calculator fills its lists, loads the urgencies of a type, prices a full choice, and
     * Order Now opens the form with those choices and prices; the order goes through the preview to the thank-you.
     */
    @Test
    public void customerPricesInCalculatorThenOrdersAndConfirms() {
        // Signing in first makes the form treat the order as a customer's, so the guest contact
        // block is hidden further down.
        signIn();
        Perspective home = home();
        home.findViewById(R.id.layout_priceCalculator).performClick();
        View calc = shown(home, PriceCalculatorFragment.logTag);
        Spinner type = spinner(calc, R.id.spin_type_assignment);
        // The adapter is set only once the portal's lists arrive; reading labels before that would
        // find no adapter.
        waitFor(() -> type.getAdapter() != null);
        assertEquals(Arrays.asList("Select Type of Assignment", "Essay", "Coursework", "Dissertation", "Report"),
                labels(type));
        // Nine page entries; position 2 is later shown in the preview as 2 Pages / 550 Words.
        assertEquals(9, spinner(calc, R.id.spin_select_papes).getCount());
        assertEquals(Arrays.asList("Select Currency", "GBP", "USD", "EUR", "AUD"), labels(spinner(calc, R.id.spin_currency)));
        assertEquals("2:1 STANDARD", labels(spinner(calc, R.id.spin_standrad)).get(2));
        assertEquals("10% OFF", text(calc, R.id.txt_pc_off_percent));

        // Choosing a type requests that type's urgencies, so the urgency list is filled only after
        // waiting.
        type.setSelection(1);
        Spinner urgency = spinner(calc, R.id.spin_urgency);
        waitFor(() -> urgency.getCount() > 1);
        assertEquals(Arrays.asList("Select Urgency", "14 Days", "7 Days", "3 Days", "48 Hours", "24 Hours", "12 Hours"),
                labels(urgency));
        // By position: urgency 7 Days, level 2:1 STANDARD, currency GBP, pages 2.
        urgency.setSelection(2);
        spinner(calc, R.id.spin_standrad).setSelection(2);
        spinner(calc, R.id.spin_currency).setSelection(1);
        spinner(calc, R.id.spin_select_papes).setSelection(2);
        // Waits for the per-page cost because pricing follows the last selection. The rest derive
        // from it: 13.80 × 2 pages = 27.60 struck through, less the 10% shown earlier gives 24.84,
        // a saving of 2.76.
        waitFor(() -> text(calc, R.id.txt_pc_cost_per_page).equals("GBP 13.80"));
        assertEquals("GBP 27.60", text(calc, R.id.txt_pc_strik_price));
        assertEquals("GBP 24.84", text(calc, R.id.txt_estimate_price));
        assertEquals("GBP 2.76", text(calc, R.id.txt_pc_save_amt));
        assertEquals(View.VISIBLE, calc.findViewById(R.id.txt_estimate_price).getVisibility());
        assertEquals(View.VISIBLE, calc.findViewById(R.id.txt_pc_strik_price).getVisibility());

        // Order Now passes the calculator's choices to the form, which preselects the same
        // positions; urgency is awaited because its list loads only after the type is set.
        calc.findViewById(R.id.btn_order_now).performClick();
        View form = shown(home, NewOrderFragment.TAG);
        waitFor(() -> spinner(form, R.id.spin_order_urgency).getSelectedItemPosition() == 2);
        assertEquals(1, spinner(form, R.id.spin_order_type_paper).getSelectedItemPosition());
        assertEquals(2, spinner(form, R.id.spin_order_standard).getSelectedItemPosition());
        assertEquals(1, spinner(form, R.id.spin_order_currency).getSelectedItemPosition());
        assertEquals(2, spinner(form, R.id.spin_order_pages).getSelectedItemPosition());
        waitFor(() -> text(form, R.id.txt_order_cost_per_page).equals("GBP 13.80"));
        assertEquals("GBP 24.84", text(form, R.id.txt_order_estimate_price));
        assertEquals("GBP 27.60", text(form, R.id.txt_order_strike_price));
        assertEquals(View.GONE, form.findViewById(R.id.layout_order_guest).getVisibility());

        // Only the topic is filled: for a signed-in customer that is enough to reach the preview.
        edit(form, R.id.edit_order_topic, "Sleep and screens");
        form.findViewById(R.id.btn_order_submit).performClick();
        View preview = shown(home, OrderPreviewFragment.TAG);
        assertEquals("Essay", text(preview, R.id.txt_preview_typeOfPaper));
        assertEquals("Sleep and screens", text(preview, R.id.txt_preview_paperTopic));
        assertEquals("2 Pages / 550 Words", text(preview, R.id.txt_preview_noOfPages));
        assertEquals("GBP 24.84", text(preview, R.id.txt_preview_totalCost));
        // No matches the report box left unticked, and no attachment row shows because no file was
        // chosen.
        assertEquals("No", text(preview, R.id.txt_preview_turnitinCost));
        assertEquals(View.GONE, preview.findViewById(R.id.layout_attach_1).getVisibility());

        preview.findViewById(R.id.btn_preview_confirm).performClick();
        View thanks = shown(home, ThanksWithLoginFragment.screenName);
        // The order code comes from the portal and varies, so only its pattern is checked.
        assertTrue(ShadowToast.getTextOfLatestToast().matches("Thank you! Your order ODW-\\d+ has been placed\\."));
        assertEquals("+44 20 7946 0321", text(thanks, R.id.thank_call));
    }

    /**
     * Jobs 18-19 as a guest: the new-order tile's form with contact details and one attachment reaches the preview
     * with the server's values; confirm shows the guest thank-you, whose button leads to sign-in, where the mailed
     * password of the new account works.
     */
    @Test
    public void guestOrdersWithAttachmentConfirmsAndSignsIn() throws Exception {
        Perspective home = home();
        home.findViewById(R.id.layout_without_login_newOrder).performClick();
        View form = shown(home, NewOrderFragment.TAG);
        // As a guest the contact block is shown, and the first attachment slot starts empty.
        assertEquals(View.VISIBLE, form.findViewById(R.id.layout_order_guest).getVisibility());
        assertEquals("no file selected", text(form, R.id.txt_order_file_1));
        chooseOptions(form);
        // Worked number: 20.57 per page for one page, less the 10% discount, is 18.513, shown as
        // USD 18.51.
        waitFor(() -> text(form, R.id.txt_order_cost_per_page).equals("USD 20.57"));
        assertEquals("USD 18.51", text(form, R.id.txt_order_estimate_price));

        edit(form, R.id.edit_order_topic, "Regression basics");
        edit(form, R.id.edit_order_description, "One page on least squares.");
        ((CheckBox) form.findViewById(R.id.chk_order_report)).setChecked(true);
        edit(form, R.id.edit_order_name, "Gus Guest");
        edit(form, R.id.edit_order_email, "gus@example.com");
        // Country position 2 sets the dialling code to +1 asynchronously, so the phone number is
        // typed only after the wait.
        spinner(form, R.id.spin_order_country).setSelection(2);
        waitFor(() -> text(form, R.id.txt_order_mobile_code).equals("+1"));
        edit(form, R.id.edit_order_phone, "5550100");

        // A real file on disk, so the form can read its name through the returned file URI.
        File brief = folder.newFile("brief.txt");
        Files.writeString(brief.toPath(), "The brief");
        form.findViewById(R.id.btn_order_attach_1).performClick();
        // The attach button starts an activity for a result. Answering it with RESULT_OK and the
        // file URI completes the choice as a picker would.
        Intent picker = shadowOf(home).getNextStartedActivityForResult().intent;
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(brief)));
        assertEquals("brief.txt", text(form, R.id.txt_order_file_1));

        form.findViewById(R.id.btn_order_submit).performClick();
        View preview = shown(home, OrderPreviewFragment.TAG);
        assertEquals("Coursework", text(preview, R.id.txt_preview_typeOfPaper));
        // 3 Days urgency means delivery 72 hours from now; only the date part is compared.
        assertEquals(LocalDateTime.now().plusHours(72).format(DateTimeFormatter.ISO_LOCAL_DATE),
                text(preview, R.id.txt_preview_deliveryDate));
        assertEquals("1 Page / 275 Words", text(preview, R.id.txt_preview_noOfPages));
        assertEquals("USD 20.57", text(preview, R.id.txt_preview_costPerPage));
        assertEquals("USD 18.51", text(preview, R.id.txt_preview_totalCost));
        // The ticked report box adds this cost, and the gross total is 18.51 + 6.35 = 24.86.
        assertEquals("USD 6.35", text(preview, R.id.txt_preview_turnitinCost));
        assertEquals("USD 24.86", text(preview, R.id.txt_preview_Grosstotal));
        assertEquals("brief.txt", text(preview, R.id.txt_preview_attachedDoc_1));

        preview.findViewById(R.id.btn_preview_confirm).performClick();
        View thanks = shown(home, ThanksWithoutLoginFragment.screenName);
        assertTrue(text(thanks, R.id.txt_succuseful_msg).endsWith("Your password has been sent to gus@example.com."
                + " Please sign in to follow your order."));
        thanks.findViewById(R.id.btn_back_login).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(Activity_SignIn.class.getName(), next.getComponent().getClassName());

        // The portal keeps the mails it sends; the password is the mail's last word, after its
        // last space.
        String mail = server.lastMailTo("gus@example.com");
        Activity signIn = Robolectric.buildActivity(Activity_SignIn.class, next).setup().get();
        type(signIn, R.id.edit_email, "gus@example.com");
        type(signIn, R.id.edit_password, mail.substring(mail.lastIndexOf(' ') + 1));
        signIn.findViewById(R.id.btn_signin).performClick();
        // Sign-in stores ISLOGGED and the customer's name in the ODW preferences once the portal
        // replies.
        waitFor(() -> prefs().getBoolean("ISLOGGED", false));
        assertEquals("Gus Guest", prefs().getString("name", ""));
    }

    /** The guest form's checks run in order, each with its message, and nothing is sent until all pass. */
    @Test
    public void guestFormChecksInOrder() {
        Perspective home = home();
        home.findViewById(R.id.layout_without_login_newOrder).performClick();
        View form = shown(home, NewOrderFragment.TAG);
        // Waits until the form has loaded its type list before the first submit.
        waitFor(() -> spinner(form, R.id.spin_order_type_paper).getCount() > 1);
        // Each refused call submits with one more field filled and expects the next check's
        // message, so the order of the checks is asserted.
        refused(form, "Please select assignment");
        chooseOptions(form);
        waitFor(() -> text(form, R.id.txt_order_cost_per_page).startsWith("USD"));
        refused(form, "Enter topic.");
        // A missing topic also sets the view_order_topic background to the not_valid colour.
        assertEquals(home.getColor(R.color.not_valid), ((android.graphics.drawable.ColorDrawable)
                form.findViewById(R.id.view_order_topic).getBackground()).getColor());
        edit(form, R.id.edit_order_topic, "A topic");
        refused(form, "Enter name.");
        edit(form, R.id.edit_order_name, "Gus");
        refused(form, "Enter email.");
        // An address with no domain passes the empty check but fails the format check.
        edit(form, R.id.edit_order_email, "gus@");
        refused(form, "Enter valid email address");
        edit(form, R.id.edit_order_email, "gus@example.com");
        refused(form, "Please select country");
        spinner(form, R.id.spin_order_country).setSelection(1);
        waitFor(() -> text(form, R.id.txt_order_mobile_code).equals("+44"));
        refused(form, "Enter phone number.");
        // Letters pass the empty check but fail the phone format check.
        edit(form, R.id.edit_order_phone, "call me");
        refused(form, "Enter valid phone number.");
        // A guest order makes the portal mail a password, so no mail shows that nothing was sent
        // during all the refusals.
        assertNull(server.lastMailTo("gus@example.com"));
    }

    /** Back on the guest thank-you clears the screens and reopens home. */
    @Test
    public void guestThankYouBackReopensHome() {
        Perspective home = home();
        // Puts the guest thank-you on screen directly, without placing an order.
        home.addThanksLoginFragment("Thank you");
        shown(home, ThanksWithoutLoginFragment.screenName);
        home.onBackPressed();
        // Back starts Perspective afresh and empties the fragment back stack.
        assertEquals(Perspective.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        waitFor(() -> home.getSupportFragmentManager().getBackStackEntryCount() == 0);
    }

    /** A stalled portal: the calculator's lists and the preview's confirm give up, close the dialog and say so. */
    @Test
    public void stalledServerClosesDialogsAndSaysSo() throws Exception {
        Perspective home = home();
        // From here every request hangs, so the app's own time-out must end each step.
        stallPortal();
        home.findViewById(R.id.layout_without_login_priceCalculator).performClick();
        shown(home, PriceCalculatorFragment.logTag);
        gaveUp();
        // Opens the preview directly with fixed field values, so its confirm can be tried without
        // going through the form.
        home.addPreviewFragment("77", "A topic", "Essay", "2025-05-01", "1 Page / 275 Words", "USD 20.57", "USD 18.51",
                "no file selected", "", "", "", "", "USD 0.00", "0", "USD 18.51");
        shown(home, OrderPreviewFragment.TAG).findViewById(R.id.btn_preview_confirm).performClick();
        gaveUp();
    }

    /**
     * Resetting toasts at the end makes a second call wait for a new failure toast, not the one
     * already seen.
     */
    private static void gaveUp() {
        waitForToast("Unable to fetch data from Server. Check internet connection.");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        ShadowToast.reset();
    }

    /** Coursework, 3 Days, 1 page, USD, 2:2 on the form's own spinners. */
    private static void chooseOptions(View form) {
        Spinner type = spinner(form, R.id.spin_order_type_paper);
        waitFor(() -> type.getCount() > 1);
        type.setSelection(2);
        Spinner urgency = spinner(form, R.id.spin_order_urgency);
        waitFor(() -> urgency.getCount() > 1);
        // Coursework offers six urgency entries, against seven for Essay.
        assertEquals(6, urgency.getCount());
        // Position 3 gives the 72-hour delivery that the guest preview checks.
        urgency.setSelection(3);
        spinner(form, R.id.spin_order_pages).setSelection(1);
        spinner(form, R.id.spin_order_currency).setSelection(2);
        spinner(form, R.id.spin_order_standard).setSelection(1);
    }

    private static void refused(View form, String message) {
        // Reset first, so the assertion reads this click's toast and never an earlier one; a click
        // that shows no toast gives null and fails.
        ShadowToast.reset();
        form.findViewById(R.id.btn_order_submit).performClick();
        assertEquals(message, ShadowToast.getTextOfLatestToast());
    }

    /** The view of the fragment under tag, once it is on screen. */
    private static View shown(Perspective home, String tag) {
        // Waits for the view too: the fragment is found by tag as soon as it is added, but its
        // view exists only after it is created.
        waitFor(() -> {
            Fragment f = home.getSupportFragmentManager().findFragmentByTag(tag);
            return f != null && f.getView() != null;
        });
        return home.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    private static Spinner spinner(View root, int id) {
        return (Spinner) root.findViewById(id);
    }

    private static void edit(View root, int id, String value) {
        ((EditText) root.findViewById(id)).setText(value);
    }

    /**
     * Reads every position's display text, the first entry included, which is why the expected
     * lists start with the Select entry.
     */
    private static List<String> labels(Spinner spinner) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            out.add(((ValueOption) spinner.getItemAtPosition(i)).getValueShow());
        }
        return out;
    }
}
