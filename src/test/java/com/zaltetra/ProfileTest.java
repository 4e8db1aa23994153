/*
 * Drives the profile screen inside the Perspective home activity under Robolectric, checking both
 * a successful save and the refusals. open() reaches the screen through the drawer and waits for
 * ProfileFragment's view. edit() replaces a field's text, and refused() presses Save and reads the
 * toast and one indicator's colour. Both tests start with signIn() and expect the seeded
 * customer's details, so they rely on the inherited PortalTestBase helpers and on the server's
 * starting data.
 */
package com.zaltetra;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.zaltetra.fragments.ProfileFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Job 22: the signed-in customer's profile. */
public class ProfileTest extends PortalTestBase {

    /** Profile from the drawer: new name and phone saved, stored, shown in the header; Back reopens home. */
    @Test
    public void savedProfileShowsInPrefsAndReopenedHome() {
        signIn();
        Perspective home = home();
        View profile = open(home);
        assertEquals("Jane Doe", text(profile, R.id.edit_profile_name));
        assertEquals("jane@example.com", text(profile, R.id.txt_profile_email));
        assertEquals("7700900123", text(profile, R.id.edit_profile_phone));
        assertEquals("United Kingdom", text(profile, R.id.txt_profile_country));

        edit(profile, R.id.edit_profile_name, "Jane Smith");
        edit(profile, R.id.edit_profile_phone, "7700900999");
        profile.findViewById(R.id.btn_profile_save).performClick();
        // The test waits for the server's confirmation toast before reading the preferences, so
        // the assertions cannot run ahead of the save.
        waitForToast("Your profile has been updated.");
        assertEquals("Jane Smith", prefs().getString("name", ""));
        assertEquals("7700900999", prefs().getString("phone", ""));

        home.onBackPressed();
        // Back starts a new Perspective here rather than only closing. The test takes the started
        // intent from the shadow, checks its class, and builds it with setup() so the header can
        // be read.
        Intent reopen = shadowOf(home).getNextStartedActivity();
        assertEquals(Perspective.class.getName(), reopen.getComponent().getClassName());
        Robolectric.buildActivity(Perspective.class, reopen).setup();
        assertEquals("Jane Smith", Perspective.userNameView.getText().toString());
    }

    /** Save checks the name, then the phone, each with its message and the not_valid colour; nothing is sent. */
    @Test
    public void emptyNameAndBadPhoneRefused() {
        signIn();
        Perspective home = home();
        View profile = open(home);
        // A name made of one space must count as empty.
        edit(profile, R.id.edit_profile_name, " ");
        refused(profile, "Enter name.", R.id.view_profile_name);
        edit(profile, R.id.edit_profile_name, "Jane Smith");
        edit(profile, R.id.edit_profile_phone, "");
        refused(profile, "Enter phone number.", R.id.view_profile_phone);
        edit(profile, R.id.edit_profile_phone, "call me");
        refused(profile, "Enter valid phone number.", R.id.view_profile_phone);
        // The stored name is still the seeded one, so none of the refused saves reached the
        // preferences.
        assertEquals("Jane Doe", prefs().getString("name", ""));
    }

    private static View open(Perspective home) {
        // Position and id 7, with a null view, pick the profile row. waitFor then polls until the
        // fragment found by its tag also has a view, because a fragment can be attached before its
        // view exists.
        home.menuButton.performClick();
        home.drawerList.performItemClick(null, 7, 7);
        waitFor(() -> {
            Fragment f = home.getSupportFragmentManager().findFragmentByTag(ProfileFragment.logTag);
            return f != null && f.getView() != null;
        });
        return home.getSupportFragmentManager().findFragmentByTag(ProfileFragment.logTag).getView();
    }

    private static void refused(View profile, String message, int indicator) {
        // Clearing earlier toasts makes the latest toast the one this click raised, so an old
        // message cannot pass for it. The background must be a ColorDrawable for the cast, and it
        // is compared as a resolved colour, not as a resource id.
        ShadowToast.reset();
        profile.findViewById(R.id.btn_profile_save).performClick();
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        assertEquals(profile.getContext().getColor(R.color.not_valid),
                ((ColorDrawable) profile.findViewById(indicator).getBackground()).getColor());
    }

    private static void edit(View root, int id, String value) {
        ((EditText) root.findViewById(id)).setText(value);
    }
}
