/*
 * Checks the signed-in customer's orders screens against the five orders the portal is seeded
 * with. myOrders signs in, opens home into the home field and taps My Orders; details then taps a
 * row by its code and waits for the detail fragment. fragment and rows wait until a tagged
 * fragment has a view and a list holds a given count. Rows are built fresh from the list's
 * adapter, so their text and listeners can be read without a layout pass. The helpers that read
 * home, colour included, work only after myOrders or a test has set it.
 */
package com.zaltetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zaltetra.adapter.OrderListAdapter;
import com.zaltetra.base.OrderItem;
import com.zaltetra.base.ValueOption;
import com.zaltetra.fragments.ChatFragment;
import com.zaltetra.fragments.DocumentsFragment;
import com.zaltetra.fragments.MyOrdersFragment;
import com.zaltetra.fragments.OrderDetailFragment;
import com.zaltetra.fragments.SlicesInfoFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** Jobs 11-14: My Orders, order details, slices and documents; then the order list's rules. */
public class OrdersTest extends PortalTestBase {

    /**
     * Set by myOrders or chatBadgeListsUnreadOrdersAndOpensTheirChat before any helper reads it.
     */
    private Perspective home;

    @Test
    public void myOrdersListsColoursBadgeSearchAndOpensDetails() {
        ListView list = myOrders();
        // Newest code first, ODW-1005 down to ODW-1001.
        assertEquals(Arrays.asList("ODW-1005", "ODW-1004", "ODW-1003", "ODW-1002", "ODW-1001"), codes(list));
        assertEquals("Statistics assignment on regression", text(row(list, 0), R.id.txt_custom_order_topic));
        // Expected status background by row, in list order with ODW-1005 first.
        int[] colours = {R.color.checked, R.color.feedback, R.color.pending, R.color.delivered, R.color.in_process};
        for (int i = 0; i < 5; i++) {
            TextView status = row(list, i).findViewById(R.id.txt_custom_order_status);
            assertEquals(colour(colours[i]), ((ColorDrawable) status.getBackground()).getColor());
        }
        // Row 4 is ODW-1001, whose chat count of 2 is shown; ODW-1002 has none, so its badge is
        // hidden.
        TextView badge = row(list, 4).findViewById(R.id.txt_chat_count);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", badge.getText().toString());
        assertEquals(View.GONE, row(list, 3).findViewById(R.id.txt_chat_count).getVisibility());

        // Narrows the list to one row, so row 0 is that order.
        search(list, "ODW-1002", "ODW-1002");
        row(list, 0).performClick();
        View details = fragment(OrderDetailFragment.TAG).getView();
        waitFor(() -> text(details, R.id.txt_detail_code).equals("ORDER CODE - ODW-1002"));
    }

    @Test
    public void chatBadgeListsUnreadOrdersAndOpensTheirChat() {
        signIn();
        home = home();
        // Refresh fetches the notification count; the badge turns visible when it arrives.
        home.findViewById(R.id.img_refresh).performClick();
        TextView badge = home.findViewById(R.id.txt_notification_count);
        waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("2", badge.getText().toString());

        badge.performClick();
        // Tapping the badge opens My Orders holding only ODW-1001, the single order behind the
        // badge's count of 2.
        ListView list = rows(fragment(MyOrdersFragment.myOrdersTag), 1);
        assertEquals(Arrays.asList("ODW-1001"), codes(list));
        row(list, 0).performClick();
        Fragment chat = fragment(ChatFragment.TAG);
        // The chat receives the order id without the ODW- prefix.
        assertEquals("1001", chat.getArguments().getString("order_id"));
        Spinner order = chat.getView().findViewById(R.id.spin_order_code);
        // The order spinner is filled asynchronously, so its selection is awaited before the four
        // messages are.
        waitFor(() -> order.getSelectedItem() != null && "1001".equals(((ValueOption) order.getSelectedItem()).getValueOption()));
        rows(chat.getView(), R.id.list_chat, 4);
        // another order picked there loads its own history
        order.setSelection(2);
        rows(chat.getView(), R.id.list_chat, 1);
    }

    @Test
    public void orderDetailsShowFieldsStatusColourAndFileCounts() {
        View v = details("ODW-1002");
        TextView status = v.findViewById(R.id.txt_detail_status);
        assertEquals("Delivered", status.getText().toString());
        // On the detail screen the status colour is the text colour, whereas the list colours the
        // background.
        assertEquals(colour(R.color.delivered), status.getCurrentTextColor());
        assertEquals("Coursework", text(v, R.id.txt_detail_type_of_paper));
        assertEquals("Marketing plan for a local bakery", text(v, R.id.txt_detail_topic));
        assertEquals("24-Feb-2025", text(v, R.id.txt_detail_date));
        assertEquals("10 Pages / 2750 Words", text(v, R.id.txt_detail_pages));
        assertEquals("APA", text(v, R.id.txt_detail_refernce));
        assertEquals("A marketing plan for a small bakery opening a second shop.", text(v, R.id.txt_detail_description));
        // 2:2 STANDARD is the plain level, so its row stays hidden
        assertEquals(View.GONE, v.findViewById(R.id.layout_level).getVisibility());
        assertEquals("GBP 0.00", text(v, R.id.txt_detail_due_amt));
        // Nothing is due, so the paid amount equals the total.
        assertEquals(text(v, R.id.txt_detail_total_amt), text(v, R.id.txt_detail_paid_amt));
        assertEquals("2", text(v, R.id.txt_complete_count));
        assertEquals("2", text(v, R.id.txt_uploaded_count));
    }

    @Test
    public void sliceButtonsListPaymentAndDeliverySlices() {
        View v = details("ODW-1001");
        String paid = text(v, R.id.txt_detail_paid_amt);
        v.findViewById(R.id.btn_payment_slice).performClick();
        View pay = fragment(SlicesInfoFragment.screenName).getView();
        assertEquals("Payment Slices Info", text(pay, R.id.txt_slice_info));
        // Slice amounts are compared without the first four characters of the paid amount, a
        // three-letter currency code and its space.
        assertEquals(Arrays.asList(Arrays.asList("2025-03-01", "PayPal", paid.substring(4), "Advance payment")),
                slices(pay, true));

        pay.performClick(); // the sheet closes on a tap
        // Waits until the first sheet is gone, so the next lookup under the same tag cannot return
        // the old one.
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag(SlicesInfoFragment.screenName) == null);
        v.findViewById(R.id.btn_delivery_slice).performClick();
        View del = fragment(SlicesInfoFragment.screenName).getView();
        assertEquals("Delivery Slices Info", text(del, R.id.txt_slice_info));
        assertEquals(Arrays.asList(Arrays.asList("2025-03-10", "First draft (2 pages)", "Delivered"),
                Arrays.asList("2025-03-14", "Complete essay", "Pending")), slices(del, false));
    }

    @Test
    public void documentsListBothKindsAndDownloadTheTappedFile() {
        View v = details("ODW-1002");
        // Document links hang off the server root rather than the API path, so the base URL is cut
        // at /customer.
        String files = server.baseUrl().substring(0, server.baseUrl().indexOf("/customer")) + "/files/order/1002/";
        documents(v, R.id.layout_complete_count, "Delivered Documents", files + "delivered/",
                "marketing_plan_final.txt", "marketing_plan_sources.txt");
        // Back closes the documents list, so the second count can be tapped on the details view.
        home.onBackPressed();
        documents(v, R.id.layout_uploaded_count, "Uploaded Documents", files + "uploaded/",
                "assignment_brief.txt", "reading_list.txt");
    }

    @Test
    public void searchMatchesTopicCodeOrStatusPrefixIgnoringCase() {
        ListView list = myOrders();
        // MARKETING matches ODW-1002's topic by prefix despite case, and feed matches ODW-1004's
        // Feedback status.
        search(list, "MARKETING", "ODW-1002");
        search(list, "odw-1003", "ODW-1003");
        search(list, "feed", "ODW-1004");
        // A prefix shared by all codes keeps all five rows.
        search(list, "odw-100", "ODW-1005", "ODW-1004", "ODW-1003", "ODW-1002", "ODW-1001");
        search(list, "bakery"); // a word inside the topic is no prefix
        waitForToast("No data found..!!!");
        // An empty query restores the full list.
        search(list, "", "ODW-1005", "ODW-1004", "ODW-1003", "ODW-1002", "ODW-1001");
    }

    @Test
    public void rowsShowPayStatusTextAndFormattedDates() {
        ListView list = myOrders();
        // Pay status and date expected on the first three rows, ODW-1005 to ODW-1003, with dates
        // shown as day, short month, year.
        String[][] shown = {{"Partly Paid", "20-Mar-2025"}, {"Paid", "20-Jan-2025"}, {"Unpaid", "30-Apr-2025"}};
        for (int i = 0; i < shown.length; i++) {
            assertEquals(shown[i][0], text(row(list, i), R.id.txt_custom_pay_status));
            assertEquals(shown[i][1], text(row(list, i), R.id.txt_custom_order_date));
        }
        // no pay status reads Pending; a date not in yyyy-MM-dd is shown as sent
        OrderListAdapter adapter = new OrderListAdapter(home, new ArrayList<>(Arrays.asList(
                new OrderItem("7", "ODW-7", "A", "", "Ready", 0, ""),
                new OrderItem("8", "ODW-8", "B", "next week", "Ready", 0, "null"))), "menu");
        // getView with a null convertView builds each row from scratch, so the adapter can be read
        // without being set on a list.
        for (int i = 0; i < 2; i++) {
            View row = adapter.getView(i, null, list);
            assertEquals("Pending", text(row, R.id.txt_custom_pay_status));
            assertEquals(i == 0 ? "" : "next week", text(row, R.id.txt_custom_order_date));
        }
    }

    /** A stalled portal: details and the list's refresh give up, close their dialog and say so. */
    @Test
    public void stalledServerClosesDialogsAndSaysSo() throws Exception {
        ListView list = myOrders();
        View orders = fragment(MyOrdersFragment.myOrdersTag).getView();
        // Stalls only after the list has loaded, so just the next requests hang.
        stallPortal();
        row(list, 0).performClick();
        gaveUp();
        orders.findViewById(R.id.order_refresh).performClick();
        gaveUp();
    }

    /** A view made again for the same details fragment gets the menu and refresh listeners. */
    @Test
    public void recreatedDetailsViewKeepsItsButtons() {
        details("ODW-1002");
        Fragment f = fragment(OrderDetailFragment.TAG);
        // Detaching and attaching at once with commitNow makes the same fragment instance create
        // its view again.
        home.getSupportFragmentManager().beginTransaction().detach(f).attach(f).commitNow();
        // performClick returns true only when a click listener is set on the view.
        assertTrue(f.getView().findViewById(R.id.odr_dtls_menu).performClick());
        assertTrue(f.getView().findViewById(R.id.odr_dtls_refresh).performClick());
    }

    private static void gaveUp() {
        waitForToast("Unable to fetch data from Server. Check internet connection.");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        ShadowToast.reset();
    }

    /** Signs in, opens home and its My Orders tile, and waits for the five seeded orders. */
    private ListView myOrders() {
        signIn();
        home = home();
        home.findViewById(R.id.layout_myOrder).performClick();
        return rows(fragment(MyOrdersFragment.myOrdersTag), 5);
    }

    /** Taps the order's row in My Orders and waits for its details. */
    private View details(String code) {
        ListView list = myOrders();
        // Finds the row by its code rather than by a fixed position.
        row(list, codes(list).indexOf(code)).performClick();
        View details = fragment(OrderDetailFragment.TAG).getView();
        waitFor(() -> text(details, R.id.txt_detail_code).equals("ORDER CODE - " + code));
        return details;
    }

    /** Taps a file count, checks the listed names, taps the last name and checks the download it asks for. */
    private void documents(View details, int count, String title, String link, String... names) {
        details.findViewById(count).performClick();
        View docs = fragment(DocumentsFragment.TAG).getView();
        assertEquals(title, text(docs, R.id.txt_documents_title));
        ListView list = rows(docs, R.id.list_documents, names.length);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < names.length; i++)
            shown.add(text(row(list, i), R.id.txt_custom_document_name));
        assertEquals(Arrays.asList(names), shown);

        int last = names.length - 1;
        // Calls the list's item listener as a tap would, with the row's position as both position
        // and id.
        list.performItemClick(row(list, last), last, last);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) home.getSystemService(Context.DOWNLOAD_SERVICE));
        // Takes the newest request, since an earlier documents call in the same test may have
        // queued one before it.
        DownloadManager.Request request = downloads.getRequest(downloads.getRequestCount() - 1);
        assertEquals(link + names[last], shadowOf(request).getUri().toString());
        assertEquals("Downloading " + names[last] + " to Downloads.", ShadowToast.getTextOfLatestToast());
    }

    private void search(ListView list, String text, String... codes) {
        type(home, R.id.edit_myOrderSearch, text);
        // Filtering may finish after the text change, so the list is polled until it matches.
        waitFor(() -> codes(list).equals(Arrays.asList(codes)));
    }

    private List<List<String>> slices(View sheet, boolean pay) {
        // The slice sheet reuses reward ids: the columns hold the date, then the method or
        // description, then the amount or state, plus a note for payments.
        ListView list = sheet.findViewById(R.id.list_rewards_values);
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View r = row(list, i);
            List<String> cells = new ArrayList<>(Arrays.asList(text(r, R.id.txt_reward_currency),
                    text(r, R.id.txt_reward_points), text(r, R.id.txt_reward_values)));
            if (pay)
                cells.add(text(r, R.id.txt_reward_ext));
            rows.add(cells);
        }
        return rows;
    }

    private Fragment fragment(String tag) {
        waitFor(() -> {
            Fragment f = home.getSupportFragmentManager().findFragmentByTag(tag);
            return f != null && f.getView() != null;
        });
        return home.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static ListView rows(Fragment orders, int count) {
        return rows(orders.getView(), R.id.list_myOrders, count);
    }

    private static ListView rows(View root, int id, int count) {
        ListView list = root.findViewById(id);
        // Both the adapter's presence and its count are polled, since data arrives after the
        // fragment shows.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        return list;
    }

    /** The row as the list's adapter binds it (its click listener included). */
    private static View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    private static List<String> codes(ListView list) {
        List<String> codes = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // No adapter yet gives an empty list instead of failing, so search can poll before data
        // arrives.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
            codes.add(text(row(list, i), R.id.txt_custom_order_code));
        return codes;
    }

    private int colour(int id) {
        // Needs home to be set first.
        return ContextCompat.getColor(home, id);
    }
}
