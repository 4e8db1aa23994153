/*
 * Base for every test here. Before each test it starts a seeded replacement portal and stores its
 * URL in the zaltetra.base_url property. After each test it cancels the app's pending requests and
 * stops that portal. Tests drive the UI, then call waitFor, which runs the main looper until a
 * condition holds. signIn and home reach the common starting state through the real screens, and
 * stallPortal makes every later request hang. The remaining helpers read text fields and the ODW
 * preferences the app writes.
 */
package com.zaltetra;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.zaltetra.base.AppController;

import portal.PortalServer;

/**
 * Runs the app under Robolectric against a freshly seeded replacement portal on loopback. ApiUrls reads the
 * base URL once, so every test's server takes the same port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PortalTestBase {

    /**
     * Replaced in every test; static so that the static helpers can reach it.
     */
    protected static PortalServer server;
    /**
     * Set only by stallPortal and closed in stopPortal.
     */
    private static ServerSocket stalled;

    @Before
    public void startPortal() {
        // LocalBroadcastManager's instance outlives a test: earlier tests' homes would still get the token
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // With no property yet the port is 0, so the system picks one; storing the URL makes later
        // tests bind that same port.
        String url = System.getProperty("zaltetra.base_url");
        server = PortalServer.start(url == null ? 0 : URI.create(url).getPort());
        System.setProperty("zaltetra.base_url", server.baseUrl());
    }

    @After
    public void stopPortal() {
        // replies still on their way must not reach the next test
        AppController.getInstance().getRequestQueue().cancelAll(request -> true);
        server.stop();
        if (stalled != null) {
            try {
                stalled.close();
            } catch (IOException ignored) {
            }
            stalled = null;
        }
    }

    /** Swaps the portal for a socket on its port that takes every request and never answers. */
    protected static void stallPortal() throws IOException {
        server.stop();
        // Reuse-address lets the port be bound again right after the portal released it. The
        // socket never accepts, so connections wait in its backlog and no request is answered.
        stalled = new ServerSocket();
        stalled.setReuseAddress(true);
        stalled.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), URI.create(server.baseUrl()).getPort()));
    }

    /** Runs the main looper until the condition holds (replies arrive on it), failing after 10 s. */
    protected static void waitFor(BooleanSupplier done) {
        // The condition is tested after each idle and before the deadline check, so a condition
        // met on the final pass still succeeds.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs everything queued on the main looper, where replies and UI updates are
            // delivered.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                // Gives the server and network threads time to produce a reply before the next
                // pass.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static SharedPreferences prefs() {
        // The same preferences file the app writes ISLOGGED, name and token into.
        return RuntimeEnvironment.getApplication().getSharedPreferences("ODW", Context.MODE_PRIVATE);
    }

    /** Signs the seeded customer in through the sign-in screen. */
    protected static void signIn() {
        Activity signIn = Robolectric.buildActivity(Activity_SignIn.class).setup().get();
        type(signIn, R.id.edit_email, "jane@example.com");
        type(signIn, R.id.edit_password, "secret12");
        signIn.findViewById(R.id.btn_signin).performClick();
        waitFor(() -> prefs().getBoolean("ISLOGGED", false));
    }

    /** Opens home, past the first-start How It Works pager, once the server's defaults have arrived. */
    protected static Perspective home() {
        // commit writes synchronously, so the flag is stored before the activity reads it during
        // setup.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("firstTime", true).commit();
        Perspective home = Robolectric.buildActivity(Perspective.class).setup().get();
        // More than one country means the defaults from the portal have arrived.
        waitFor(() -> home.countries.size() > 1);
        return home;
    }

    /** A form post straight to the portal with the stored token, as another device of the customer sends it. */
    protected static String post(String action, String form) throws Exception {
        // The action and the token the app stored at sign-in, empty if there is none, are appended
        // straight onto the base URL.
        HttpURLConnection http = (HttpURLConnection) new URL(server.baseUrl() + "action=" + action
                + "&token=" + prefs().getString("token", "")).openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = http.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Reading the input stream sends the request and waits for the reply; HttpURLConnection
        // throws here for an error status.
        return new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
