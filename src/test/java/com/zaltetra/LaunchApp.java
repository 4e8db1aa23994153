/*
 * Starts the app the way a launcher would and prints what its home screen holds, asserting
 * nothing. The package manager supplies the launch intent, and that intent builds the launcher
 * activity. Once the main looper moves on, the intent that activity started builds Perspective.
 * Its countries are awaited before the strip text, the guest tiles, the countries and the drawer
 * items are printed.
 */
package com.zaltetra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * README's start command: the manifest's launcher activity under Robolectric against the replacement portal,
 * then what the home screen shows.
 */
public class LaunchApp extends PortalTestBase {

    @Test
    public void start() throws Exception {
        System.out.println("Replacement portal at " + server.baseUrl());
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The intent's component names the launcher class, which is loaded and narrowed to
        // Activity so Robolectric can build it.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
        // Moves the main looper's clock 500 ms ahead so that work the launcher posted with a
        // delay, such as starting the next screen, runs before its started intent is read.
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        Perspective home = Robolectric.buildActivity(Perspective.class, next).setup().get();
        waitFor(() -> home.countries.size() > 1);

        System.out.println("Home (" + next.getComponent().getShortClassName() + "):");
        System.out.println("  strip text: " + text(home.getWindow().getDecorView(), R.id.txt_strip_msg));
        System.out.println("  guest tiles shown: "
                + (home.findViewById(R.id.layout_fourOptions).getVisibility() == View.VISIBLE));
        StringBuilder countries = new StringBuilder();
        // Starts at 1, so the first country entry is left out; the comma goes before every entry
        // after the first one printed.
        for (int i = 1; i < home.countries.size(); i++) {
            countries.append(i > 1 ? ", " : "").append(home.countries.get(i).getValueShow())
                    .append(" (").append(home.countries.get(i).getCountry_code()).append(")");
        }
        System.out.println("  countries: " + countries);
        System.out.println("  drawer: " + home.menuItems);
    }
}
