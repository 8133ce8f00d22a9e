/*
 * Robolectric tests of the events list and the add-event form, run against a server directory in a
 * new temporary directory. Setup grants storage permission, starts SplashActivity and waits for
 * it, then signs up "evpilot". shown() gives background loading a fixed stretch of looper time,
 * then gathers the text of every TextView in every row, and the tests check that text for
 * substrings. In the add test, the form is filled and submitted, the test waits for it to finish,
 * and its result is handed back to the events screen with receiveResult.
 */
package com.miriza.airmate.airmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Events by period and area, and adding one. */
public class EventsTest extends AppTestBase {

    private AirMateApplication app;

    @Before
    public void signed_in_pilot_based_at_lfpn() throws Exception {
        File server = Files.createTempDirectory("server").toFile();
        System.setProperty("airmate.server.dir", server.getPath());
        // Permission is granted before the splash screen starts, so the app starts as it would
        // once the user has allowed it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        await_started(Robolectric.buildActivity(SplashActivity.class).setup().get());
        app = (AirMateApplication) RuntimeEnvironment.getApplication();
        sign_up(app.nat_hnd, "evpilot", "ev@example.org");
    }

    /**
     * Waits a fixed 50 rounds of 100 ms looper time plus a 20 ms sleep, with no stop condition, so
     * a load that takes longer shows up as missing text, not as a timeout.
     */
    private static String shown(Activity a) throws InterruptedException {
        ListView list = a.findViewById(R.id.lv_events);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 50; i++) {   // the events load in the background
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // Each row is built fresh with a null convertView, and its texts are appended one per
        // line.
        for (int i = 0; i < list.getCount(); i++) texts(list.getAdapter().getView(i, null, list), s);
        return s.toString();
    }

    /**
     * Depth-first: a TextView's text comes before the texts of any children, and nested groups are
     * walked recursively.
     */
    private static void texts(View v, StringBuilder s) {
        if (v instanceof TextView) s.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), s);
        }
    }

    // The home airport's and country's events in the period; a shorter period drops later ones.
    @Test
    public void events_are_listed_by_area_within_the_period() throws Exception {
        EventsActivity events = Robolectric.buildActivity(EventsActivity.class).setup().get();
        String all = shown(events);
        assertTrue(all.contains("At LFPN"));
        assertTrue(all.contains("Test fly-in at Toussus (fictitious)"));
        assertTrue(all.contains("Test airshow at Beauvais (fictitious)"));    // in France, in 20 days
        assertFalse(all.contains("San Carlos"));                               // another country

        // Narrows the period to seven days; the Beauvais show, 20 days away, must then drop out.
        events.findViewById(R.id.button_seven_days).performClick();
        String week = shown(events);
        assertTrue(week.contains("Test fly-in at Toussus (fictitious)"));
        assertFalse(week.contains("Test airshow at Beauvais (fictitious)"));
    }

    // A new event sent from the form is listed at its airport.
    @Test
    public void added_event_is_listed_at_its_airport() throws Exception {
        EventsActivity events = Robolectric.buildActivity(EventsActivity.class).setup().get();
        shown(events);
        events.findViewById(R.id.btn_add).performClick();
        // The intent started for a result is reused to build the form, so the form sees the same
        // extras, and is reused again when the result is returned.
        Intent form_intent = shadowOf(events).getNextStartedActivityForResult().intent;
        AddEventActivity form = Robolectric.buildActivity(AddEventActivity.class, form_intent).setup().get();
        // The start date is written as yyyy-MM-dd in UTC, 3 days ahead (3 × 86400000 = 259200000
        // ms).
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        ((TextView) form.findViewById(R.id.textbox_event_name)).setText("Club barbecue");
        ((TextView) form.findViewById(R.id.actextbox_event_airport)).setText("LFPT");
        ((TextView) form.findViewById(R.id.textbox_event_start))
                .setText(day.format(new Date(System.currentTimeMillis() + 3 * 86400000L)));
        form.findViewById(R.id.text_ok).performClick();
        // Polls up to 100 rounds until the form is finishing, which the submit does once it has
        // been handled.
        for (int i = 0; i < 100 && !form.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // The form's result is passed to the events screen with the original request intent.
        shadowOf(events).receiveResult(form_intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        String listed = shown(events);
        assertTrue(listed.contains("At LFPT"));
        assertTrue(listed.contains("Club barbecue"));
    }
}
