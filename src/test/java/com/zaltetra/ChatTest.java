/*
 * Exercises the chat screen against the test portal as a signed-in user. It covers loading the
 * order spinner, rendering an order's history, sending with and without an attachment, the timed
 * refresh, and picks the app cannot resolve to a file path. Rows are checked by rendering each
 * adapter position into a fresh view through column and row, so assertions read what the list
 * would draw. File picks go through pick, which taps the attach icon and answers the
 * activity-for-result the app started. NoPathProvider and a registered downloads provider supply
 * content URIs with no file path behind them.
 */
package com.zaltetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.zaltetra.base.AppController;
import com.zaltetra.base.ChatMessage;
import com.zaltetra.fragments.ChatFragment;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class ChatTest extends PortalTestBase {

    /**
     * TemporaryFolder makes a fresh directory before each test and deletes it afterwards, so
     * picked files do not carry over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Job 20: the chat tile fills the order spinner, an order's history shows writer and customer rows, a message
     * sent with a picked file shows after the reply, and the timed refresh brings in a message sent elsewhere.
     */
    @Test
    public void chatWithWriter() throws Exception {
        // signIn comes before home so the signed-in home screen, with its chat tile, is the one
        // shown.
        signIn();
        Perspective home = home();
        home.findViewById(R.id.layout_chatWriter).performClick();
        waitFor(() -> home.findViewById(R.id.spin_order_code) != null);
        Spinner orders = (Spinner) home.findViewById(R.id.spin_order_code);
        waitFor(() -> orders.getAdapter() != null);
        // Position 0 is the placeholder, and each later entry joins an order id and its code with
        // a colon.
        assertEquals(Arrays.asList("Select Order ID", "1001: ODW-1001", "1002: ODW-1002", "1003: ODW-1003",
                "1004: ODW-1004", "1005: ODW-1005"), column(orders.getAdapter(), orders, R.id.txt_custom_spinner));

        // Picking position 1, order 1001, starts loading its history, which fills the list
        // asynchronously; hence the wait for four rows.
        orders.setSelection(1);
        ListView chat = (ListView) home.findViewById(R.id.list_chat);
        waitFor(() -> column(chat, R.id.txt_chat_message).size() == 4);
        assertEquals(Arrays.asList("Writer", "You", "Writer", "Writer"), column(chat, R.id.txt_chat_sender));
        assertEquals("Thanks! Please follow Harvard referencing.", column(chat, R.id.txt_chat_message).get(1));
        assertEquals("02 Mar 2025, 09:00 AM", column(chat, R.id.txt_chat_time).get(0));
        // Masking with HORIZONTAL_GRAVITY_MASK drops the vertical bits so only the side is
        // compared: writer rows sit on the left and the user's own rows on the right.
        assertEquals(Gravity.LEFT, ((LinearLayout) row(chat, 0)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals(Gravity.RIGHT, ((LinearLayout) row(chat, 1)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        // The attachment view is shown only for messages that carry one.
        assertEquals(View.VISIBLE, row(chat, 2).findViewById(R.id.txt_chat_attachment).getVisibility());
        assertEquals(View.GONE, row(chat, 3).findViewById(R.id.txt_chat_attachment).getVisibility());
        // an empty message is refused and the history stays
        home.findViewById(R.id.btn_send_chat).performClick();
        assertEquals("Enter message.", ShadowToast.getTextOfLatestToast());
        assertEquals(4, column(chat, R.id.txt_chat_message).size());

        // the picker hands back a file
        File notes = folder.newFile("notes.txt");
        Files.write(notes.toPath(), "My notes".getBytes(StandardCharsets.UTF_8));
        home.findViewById(R.id.img_plus_1).performClick();
        // getNextStartedActivityForResult pops the picker intent the app started, and
        // receiveResult hands a file URI back to it as the user's choice.
        Intent picker = shadowOf(home).getNextStartedActivityForResult().intent;
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        assertEquals("File notes.txt Attached.", ShadowToast.getTextOfLatestToast());

        type(home, R.id.edit_enter_message, "Here are my notes.");
        home.findViewById(R.id.btn_send_chat).performClick();
        waitFor(() -> column(chat, R.id.txt_chat_message).contains("Here are my notes."));
        // A successful send empties the input field.
        assertEquals("", text(home.getWindow().getDecorView(), R.id.edit_enter_message));
        assertEquals("You", column(chat, R.id.txt_chat_sender).get(4));
        // Index 4 is the new message after the four loaded ones; its attachment is a URL that the
        // test opens to check that the server holds the uploaded bytes.
        String link = ((ChatMessage) chat.getAdapter().getItem(4)).getAttachment();
        try (java.io.InputStream in = new URL(link).openStream()) {
            assertEquals("My notes", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }

        // Posts a message for the same order straight to the portal, outside the app, so it can
        // only reach the list through the refresh.
        assertTrue(post("chat_insert", "order_id=1001&message=Sent+from+the+site").contains("\"error\":false"));
        // Advancing the main looper five seconds lets the timed refresh fire.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        waitFor(() -> column(chat, R.id.txt_chat_message).contains("Sent from the site"));
    }

    /** Sending checks the message and the chosen order first. */
    @Test
    public void sendChecks() {
        signIn();
        Perspective home = home();
        ((ListView) home.findViewById(R.id.left_drawer)).performItemClick(null, 5, 5);
        waitFor(() -> home.findViewById(R.id.btn_send_chat) != null);
        home.findViewById(R.id.btn_send_chat).performClick();
        assertEquals("Enter message.", ShadowToast.getTextOfLatestToast());
        type(home, R.id.edit_enter_message, "Hello");
        home.findViewById(R.id.btn_send_chat).performClick();
        // With text present but the spinner still on its placeholder, the order check is the one
        // that fails.
        assertEquals("Select order id", ShadowToast.getTextOfLatestToast());
    }

    /** A stalled portal: the order list gives up after Volley's default timeout and says so. */
    @Test
    public void orderListAgainstStalledServerGivesUpAndSaysSo() throws Exception {
        signIn();
        Perspective home = home();
        // The stall starts after home so the home screen loads normally and the chat tile's order
        // list request is the one that stalls.
        stallPortal();
        home.findViewById(R.id.layout_chatWriter).performClick();
        waitForToast("Unable to fetch data from Server. Check internet connection.");
        // The loading dialog is dismissed once the request gives up.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * A pick cancelled after an attachment went out attaches nothing; each send leaves one timed refresh, and
     * leaving the chat stops it.
     */
    @Test
    public void cancelledPickAndRepeatedSendsKeepOneRefresh() throws Exception {
        signIn();
        Perspective home = home();
        home.findViewById(R.id.layout_chatWriter).performClick();
        waitFor(() -> home.findViewById(R.id.spin_order_code) != null);
        Spinner orders = (Spinner) home.findViewById(R.id.spin_order_code);
        waitFor(() -> orders.getAdapter() != null);
        orders.setSelection(1);
        ListView chat = (ListView) home.findViewById(R.id.list_chat);
        waitFor(() -> column(chat, R.id.txt_chat_message).size() == 4);
        // The first send carries this file; the toasts it causes are cleared before the cancelled
        // pick.
        pick(home, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(folder.newFile("notes.txt"))));
        send(home, chat, "One");
        ShadowToast.reset();
        pick(home, Activity.RESULT_CANCELED, null);
        // A cancelled pick with null data shows no toast at all.
        assertEquals(0, ShadowToast.shownToastCount());
        send(home, chat, "Two");
        // Row 5 is "Two", after the four loaded rows and "One"; its empty attachment shows that
        // the earlier file was not sent again.
        assertEquals("", ((ChatMessage) chat.getAdapter().getItem(5)).getAttachment());

        // A one-element array lets the lambda increment the count, since captured locals must be
        // effectively final.
        int[] loads = {0};
        // Only queued requests tagged req_chat_data are counted, so other traffic on the shared
        // Volley queue is ignored.
        AppController.getInstance().getRequestQueue().addRequestEventListener((r, e) -> {
            if (e == RequestQueue.RequestEvent.REQUEST_QUEUED && "req_chat_data".equals(r.getTag())) loads[0]++;
        });
        // one refresh cycle loads twice in six seconds
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        // Thirty seconds at two loads per six seconds gives ten loads, plus one for timing slack;
        // a live cycle left by each of the two sends would push the count towards twenty.
        assertTrue("loads: " + loads[0], loads[0] <= 11);
        ((ListView) home.findViewById(R.id.left_drawer)).performItemClick(null, 1, 1);
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag(ChatFragment.TAG) == null);
        loads[0] = 0;
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertEquals(0, loads[0]);
    }

    /** Picks whose provider names no file path attach nothing, and the app stays up. */
    @Test
    public void picksWithoutAPathAttachNothing() {
        signIn();
        Perspective home = home();
        home.findViewById(R.id.layout_chatWriter).performClick();
        waitFor(() -> home.findViewById(R.id.img_plus_1) != null);
        // setupContentProvider registers NoPathProvider under this authority, so a content URI
        // naming it is answered by the provider's query.
        Robolectric.setupContentProvider(NoPathProvider.class, "com.zaltetra.test.files");
        // the system's downloads provider, whose document ids are not all numbers
        ProviderInfo downloads = new ProviderInfo();
        downloads.authority = downloads.packageName = "com.android.providers.downloads.documents";
        downloads.name = "DownloadStorageProvider";
        shadowOf(home.getPackageManager()).addOrUpdateProvider(downloads);
        shadowOf(home.getPackageManager()).addIntentFilterForProvider(
                new ComponentName(downloads.packageName, downloads.name), new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        ShadowToast.reset();
        pick(home, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.zaltetra.test.files/notes.txt")));
        // buildDocumentUri gives a content URI on the downloads authority with document id msf:12.
        pick(home, Activity.RESULT_OK, new Intent().setData(DocumentsContract.buildDocumentUri(downloads.authority, "msf:12")));
        // No toast means neither pick attached a file, and reaching this line means neither pick
        // stopped the app.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    /** A provider that gives a name and size but no _data column. */
    public static class NoPathProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_display_name", "_size"});
            cursor.addRow(new Object[] {"notes.txt", 8});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // No MIME type is reported, and the remaining methods change nothing and report no
            // rows affected.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The result must answer the intent the app started, so that intent is popped right after the
     * click; data may be null, as with a cancel.
     */
    private static void pick(Activity home, int result, Intent data) {
        home.findViewById(R.id.img_plus_1).performClick();
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, result, data);
    }

    private static void send(Activity home, ListView chat, String text) {
        type(home, R.id.edit_enter_message, text);
        home.findViewById(R.id.btn_send_chat).performClick();
        // Returns once the sent text appears in a rendered row, which follows the server's reply.
        waitFor(() -> column(chat, R.id.txt_chat_message).contains(text));
    }

    private static View row(ListView list, int i) {
        // A null convertView makes the adapter inflate a fresh row, leaving the list's own views
        // untouched.
        return list.getAdapter().getView(i, null, list);
    }

    private static List<String> column(ListView list, int id) {
        return column(list.getAdapter(), list, id);
    }

    private static List<String> column(Adapter adapter, android.view.ViewGroup parent, int id) {
        List<String> out = new ArrayList<>();
        // A missing adapter yields an empty list, so waitFor conditions can poll before the list
        // is filled.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            out.add(((TextView) adapter.getView(i, null, parent).findViewById(id)).getText().toString());
        }
        return out;
    }
}
