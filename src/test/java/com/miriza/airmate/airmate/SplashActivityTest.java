/*
 * Robolectric tests of what the splash screen does at startup. launch_splash grants the storage
 * permission and builds the activity. Each test then waits through await_started for the next
 * activity's intent and checks which screen it names. One test checks the data files the install
 * wrote and the backend's state afterwards. The other makes the install fail by putting a
 * directory where a data file goes, then follows the error screen's retry into a relaunched
 * splash.
 */
package com.miriza.airmate.airmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import java.io.File;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class SplashActivityTest extends AppTestBase {

    /**
     * setup() runs the activity through create, start and resume, so the grant has to happen
     * before it or the permission request would still be pending.
     */
    private static SplashActivity launch_splash() {
        // The person grants the storage permission that Splash asks for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class).setup();
        return c.get();
    }

    // A new install copies its data files, opens the backend and lands on registration.
    @Test
    public void new_install_lands_on_registration() throws Exception {
        SplashActivity splash = launch_splash();
        Intent next = await_started(splash);
        assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());
        AirMateApplication app = (AirMateApplication) splash.getApplication();
        // Checking the length is greater than zero shows the copy wrote content, not just an empty
        // file at that path.
        assertTrue(new File(splash.getFilesDir(), "adb.db").length() > 0);
        assertTrue(new File(splash.getFilesDir(), "base.ambtiles").length() > 0);
        assertEquals(0, app.nat_hnd.get_user_status());
        // The active profile's key must already have an entry in the settings map after the first
        // start.
        assertTrue(app.settings.settings.containsKey(app.settings.active_profile));
    }

    // A data file that cannot be installed lands on the error screen, whose retry relaunches.
    @Test
    public void failed_install_lands_on_error_screen_and_retry_relaunches() throws Exception {
        File blocker = new File(RuntimeEnvironment.getApplication().getFilesDir(), "base.ambtiles");
        // mkdirs returns false if the folder already exists, so this assert also proves the path
        // was free before. The non-empty directory at base.ambtiles's path keeps the file from
        // being written there.
        assertTrue(new File(blocker, "in_the_way").mkdirs());
        SplashActivity splash = launch_splash();
        Intent next = await_started(splash);
        assertEquals(ErrorActivity.class.getName(), next.getComponent().getClassName());

        ErrorActivity error = Robolectric.buildActivity(ErrorActivity.class, next).setup().get();
        error.findViewById(R.id.button_retry).performClick();
        Intent retry = shadowOf(error).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), retry.getComponent().getClassName());
        // The retry intent targets SplashActivity itself and carries restartnow set to true.
        assertTrue(retry.getBooleanExtra("restartnow", false));

        // Only create() runs. With restartnow the relaunch finishes at once and leaves an alarm
        // scheduled, and the two asserts below check both.
        SplashActivity relaunch = Robolectric.buildActivity(SplashActivity.class, retry).create().get();
        assertTrue(relaunch.isFinishing());
        assertTrue(shadowOf(relaunch.getSystemService(android.app.AlarmManager.class)).getNextScheduledAlarm() != null);
    }
}
