/*
 * Tests the airport search screen and the airport summary screen under Robolectric, with the
 * backend's server state kept in a new temporary folder for each test. Each test starts the app as
 * Splash does, then opens an airport screen by its code and runs the main looper while background
 * work finishes. Reports such as fuel prices, ratings and businesses go in through dialogs. A
 * fresh screen is then opened for the same airport to check what the backend stored. The second
 * report from the same user is expected to be refused by title, and times are checked against the
 * airport's own zone.
 */
package com.miriza.airmate.airmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Airport search and the airport screen. */
public class AirportTest extends AppTestBase {

    /**
     * JUnit creates this folder before each test and deletes it afterwards, so reports stored by
     * one test never reach the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by start() before every test; open() uses it as the context of the intents it builds.
     */
    private AirMateApplication app;

    // a fresh server folder, and the app started as Splash starts it
    @Before
    public void start() throws Exception {
        // Must be set before launch(), because the backend opened by Splash reads its server
        // folder from this property; sign_up reads its outbox from the same place.
        System.setProperty("airmate.server.dir", tmp.newFolder("server").getPath());
        app = launch();
    }

    @After
    public void stop() {
        // Cleared so that code running after this class falls back to its default folder instead
        // of a deleted one.
        System.clearProperty("airmate.server.dir");
    }

    /**
     * Ten rounds of 100 ms of looper time plus 20 ms of real sleep, about 1 s simulated and 200 ms
     * real; the sleep lets background threads post their results, which the next round then runs,
     * something a single idle() would miss.
     */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /**
     * setup() runs create, start and resume; settle() then lets the airport's data load before any
     * assertion. Calling it again for the same code gives a new screen that rereads stored state.
     */
    private AirportViewActivity open(String code) throws Exception {
        Intent i = new Intent(app, AirportViewActivity.class).putExtra("code", code);
        AirportViewActivity a = Robolectric.buildActivity(AirportViewActivity.class, i).setup().get();
        settle();
        return a;
    }

    /**
     * Reads the current text of a TextView by id; a missing id or another view type makes the test
     * fail with an exception.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Walks the view tree depth first and appends each TextView's text followed by "|", so two
     * rows "N" and "S" give "N|S|"; views that are neither TextView nor ViewGroup add nothing.
     */
    private static String all_text(android.view.View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder sb = new StringBuilder();
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                sb.append(all_text(((android.view.ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /**
     * idle() runs only what the click already posted, such as a dialog or a tab switch, not
     * delayed tasks.
     */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The most recent dialog shown in this test, or null if none was shown.
     */
    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * alertTitle is the title view of an AppCompat AlertDialog, so this works only for those
     * dialogs.
     */
    private static String dialog_title() {
        return ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    @Test
    public void search_filters_by_code_name_and_city_and_returns_the_pick() throws Exception {
        // The prefix narrows the opening list to codes starting with LFP, four airports here.
        Intent i = new Intent(app, AirportSearchActivity.class).putExtra("prefix", "LFP");
        AirportSearchActivity s = Robolectric.buildActivity(AirportSearchActivity.class, i).setup().get();
        ListView lv = s.findViewById(R.id.list);
        assertEquals(4, lv.getAdapter().getCount());   // LFPN LFPT LFPO LFPI
        ((EditText) s.findViewById(R.id.textbox_search)).setText("geneve");
        assertEquals("LSGG", ((AirMateAirport) lv.getAdapter().getItem(0)).code);
        ((EditText) s.findViewById(R.id.textbox_search)).setText("Pont");   // no code: by city
        assertEquals(1, lv.getAdapter().getCount());
        // Picking a row finishes the search and hands the code back under "result_code".
        shadowOf(lv).performItemClick(0);
        assertTrue(s.isFinishing());
        assertEquals("LFPT", shadowOf(s).getResultIntent().getStringExtra("result_code"));
    }

    @Test
    public void summary_shows_the_airport_and_an_unknown_code_closes() throws Exception {
        // The minute is read in the airport's zone before and after opening, so the check passes
        // even if a minute boundary falls during open().
        SimpleDateFormat hm = new SimpleDateFormat("HH:mm");
        hm.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
        String before = hm.format(new java.util.Date());
        AirportViewActivity a = open("LFPN");
        String after = hm.format(new java.util.Date());
        assertEquals("TOUSSUS LE NOBLE", text(a, R.id.text_value_name));
        assertEquals("TNF", text(a, R.id.text_value_iata_code));
        // Elevation is shown as a floating-point value, 538 giving "538.0".
        assertEquals("538.0", text(a, R.id.text_value_elevation));
        String local = text(a, R.id.text_value_cur_time_local);
        assertTrue(local.equals(before) || local.equals(after));
        // "-" is what the field shows without a computed time; today's sunrise must be filled in.
        assertFalse(text(a, R.id.text_value_sunrise_time_utc).equals("-"));

        // An unknown code makes the screen finish itself instead of showing an empty summary.
        assertTrue(open("ZZZZ").isFinishing());
    }

    // Local times follow the airport's zone with its daylight saving
    @Test
    public void sun_times_of_a_picked_date_are_shown_in_utc_and_local_time() throws Exception {
        AirportViewActivity a = open("LFPN");
        // Tapping the date text opens a DatePickerDialog, the latest dialog.
        click(a, R.id.text_date_selection);
        DatePickerDialog d = (DatePickerDialog) dialog();
        d.updateDate(2026, Calendar.JUNE, 21);
        // The positive button delivers the date; idle() lets the screen recompute the sun times.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // In June the zone is UTC+2, so 03:48 UTC shows as 05:48 local.
        assertEquals("03:48", text(a, R.id.text_value_sunrise_time_utc));
        assertEquals("05:48", text(a, R.id.text_value_sunrise_time_local));   // CEST
        assertEquals("19:58", text(a, R.id.text_value_sunset_time_utc));
        assertEquals("21:58", text(a, R.id.text_value_sunset_time_local));

        click(a, R.id.text_date_selection);
        d = (DatePickerDialog) dialog();
        d.updateDate(2026, Calendar.JANUARY, 15);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the hour digits are compared; the offset is a whole hour and sunrise is far from
        // midnight, so the hour difference equals the offset, 1 in January.
        int utc = Integer.parseInt(text(a, R.id.text_value_sunrise_time_utc).substring(0, 2));
        int local = Integer.parseInt(text(a, R.id.text_value_sunrise_time_local).substring(0, 2));
        assertEquals(1, local - utc);   // CET
    }

    @Test
    public void a_reported_fuel_price_shows_and_a_second_report_is_refused() throws Exception {
        AirportViewActivity a = open("LFPN");
        // With no fuel report yet, the fuel price field is disabled.
        assertFalse(a.findViewById(R.id.text_fuelprices).isEnabled());
        // The same user submits twice: the first report is stored, the second refused.
        for (int n = 0; n < 2; n++) {
            click(a, R.id.button_fuel_price);
            Dialog d = dialog();
            ((EditText) d.findViewById(R.id.textbox_company)).setText("Test Oil");
            ((EditText) d.findViewById(R.id.textbox_price_val)).setText("2,50");
            d.findViewById(R.id.text_ok).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(n == 0 ? "Fuel prices recorded" : "Fuel prices already reported", dialog_title());
        }
        // A new screen reads the stored report, giving "AVGAS: 2.50 $".
        a = open("LFPN");
        assertEquals("AVGAS: 2.50 $", text(a, R.id.text_fuelprices));
    }

    // Accepted reports only; the fuel mean prefers Avgas; fees have their own mean
    @Test
    public void fuel_and_landing_fee_means_count_accepted_reports() throws Exception {
        // LFPT's preloaded reports give these means.
        AirportViewActivity a = open("LFPT");
        assertEquals("AVGAS: 2.20 €", text(a, R.id.text_fuelprices));
        assertEquals("Average: 20.00 €", text(a, R.id.text_landingfees));
    }

    // An airport rated 4 shows four full stars on its summary, not five
    @Test
    public void an_airport_rated_four_shows_four_stars() throws Exception {
        AirportViewActivity a = open("LFPN");
        // The rating dialog is the latest dialog once the click has run.
        click(a, R.id.button_rate);
        ((RatingBar) dialog().findViewById(R.id.rating_bar)).setRating(4);
        dialog().findViewById(R.id.text_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Reopened so the stars are drawn from the stored rating; star 4 full and star 5 empty
        // means exactly four.
        a = open("LFPN");
        assertEquals(R.drawable.ic_star_full, shadowOf(((android.widget.ImageView) a.findViewById(R.id.img_star4)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_star_empty, shadowOf(((android.widget.ImageView) a.findViewById(R.id.img_star5)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void contact_links_and_business_tabs() throws Exception {
        AirportViewActivity a = open("LFPN");
        click(a, R.id.button_contact);
        // Tapping the number starts an ACTION_DIAL intent with a tel: URI.
        click(a, R.id.text_value_tel);
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15550100100", dial.getDataString());
        // getNextStartedActivity() consumes one intent per call, so this call sees the web link's
        // intent, not the dialer's.
        click(a, R.id.text_value_web);
        assertEquals("https://lfpn.example/", shadowOf(a).getNextStartedActivity().getDataString());

        // The aviation tab starts on its FBO list, one entry here.
        click(a, R.id.button_aviation);   // opens on FBO
        ListView lv = a.findViewById(R.id.list_locations);
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("Test FBO Toussus (test data)", ((AirMateAssociatedData) lv.getAdapter().getItem(0)).name);
        click(a, R.id.button_near);
        click(a, R.id.button_hotels);
        lv = a.findViewById(R.id.list_locations);
        assertEquals("Test Hotel (test data)", ((AirMateAssociatedData) lv.getAdapter().getItem(0)).name);
        // The cams tab is disabled, so the list view stays the same object as for the hotels.
        click(a, R.id.button_cams);   // disabled: stays on the hotels
        assertEquals(lv, a.findViewById(R.id.list_locations));
    }

    // On a device with no dialer (a tablet), the phone link does nothing
    @Test
    public void phone_link_without_a_dialer_does_not_close_the_screen() throws Exception {
        AirportViewActivity a = open("LFPN");
        click(a, R.id.button_contact);
        // With checkActivities(true), Robolectric throws ActivityNotFoundException when no
        // activity resolves an intent; the screen must survive that without finishing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(a, R.id.text_value_tel);
        assertFalse(a.isFinishing());
    }

    @Test
    public void a_proposed_business_is_stored_and_listed() throws Exception {
        AirportViewActivity a = open("LFPN");
        click(a, R.id.button_aviation);
        // The add bar starts AddBusinessActivity; its intent is taken and used to build that
        // activity here.
        click(a, R.id.title_add_bar);
        Intent i = shadowOf(a).getNextStartedActivity();
        AddBusinessActivity b = Robolectric.buildActivity(AddBusinessActivity.class, i).setup().get();
        assertEquals(AddBusinessActivity.class.getName(), i.getComponent().getClassName());
        android.widget.Spinner type = b.findViewById(R.id.spinner_type);
        // Spinner position 1 is "Ground handler", stored later as type 5.
        type.setSelection(1);
        assertEquals("Ground handler", type.getSelectedItem().toString());
        ((EditText) b.findViewById(R.id.textbox_name)).setText("New Test FBO");
        ((EditText) b.findViewById(R.id.textbox_address)).setText("1 Test Road");
        ((EditText) b.findViewById(R.id.textbox_city)).setText("Toussus");
        b.findViewById(R.id.text_ok).performClick();
        assertTrue(b.isFinishing());
        // Hands the add screen's result back to the airport screen as if it had returned, which
        // then shows the confirmation dialog.
        shadowOf(a).receiveResult(i, Activity.RESULT_OK, shadowOf(b).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Business submitted", dialog_title());

        a = open("LFPN");
        click(a, R.id.button_aviation);
        ListView lv = a.findViewById(R.id.list_locations);
        // The new business is listed after the existing FBO, at index 1.
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals("New Test FBO", ((AirMateAssociatedData) lv.getAdapter().getItem(1)).name);
        assertEquals(5, ((AirMateAssociatedData) lv.getAdapter().getItem(1)).type);
    }

    @Test
    public void a_rating_shows_in_the_ratings_tab_and_a_second_vote_is_refused() throws Exception {
        AirportViewActivity a = open("LFPN");
        for (int n = 0; n < 2; n++) {
            click(a, R.id.button_rate);
            Dialog d = dialog();
            ((RatingBar) d.findViewById(R.id.rating_bar)).setRating(4);
            ((EditText) d.findViewById(R.id.editbox_comment)).setText("Nice test field");
            d.findViewById(R.id.text_ok).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The second vote by the same user is refused, so the count below stays at one.
            assertEquals(n == 0 ? "Rating recorded" : "Already rated", dialog_title());
        }
        a = open("LFPN");
        assertEquals("1 rating", text(a, R.id.text_value_nb_ratings));
        click(a, R.id.button_ratings);
        ListView lv = a.findViewById(R.id.list_ratings);
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("Nice test field", ((AirMateRating) lv.getAdapter().getItem(0)).comment);
    }

    // A place rated 4 shows four full stars in its row, not five
    @Test
    public void a_place_rated_four_shows_four_stars() throws Exception {
        AirportViewActivity a = open("LFPN");
        click(a, R.id.button_aviation);
        ListView lv = a.findViewById(R.id.list_locations);
        // getView() with a null convertView inflates a new row for position 0, the FBO; its rate
        // button opens the rating dialog for that place.
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.button_rate).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((RatingBar) dialog().findViewById(R.id.rating_bar)).setRating(4);
        dialog().findViewById(R.id.text_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        a = open("LFPN");
        click(a, R.id.button_aviation);
        lv = a.findViewById(R.id.list_locations);
        // A new row after reopening, drawn from the stored place rating.
        android.view.View row = lv.getAdapter().getView(0, null, lv);
        assertEquals(R.drawable.ic_star_full, shadowOf(((android.widget.ImageView) row.findViewById(R.id.img_star4)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_star_empty, shadowOf(((android.widget.ImageView) row.findViewById(R.id.img_star5)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void data_tab_lists_runways_and_frequencies_and_the_other_tabs_open() throws Exception {
        AirportViewActivity a = open("LFPN");
        click(a, R.id.button_data);
        // The runway designators and a length must appear somewhere in the list's texts.
        String rwy = all_text(a.findViewById(R.id.list_runways));
        assertTrue(rwy, rwy.contains("07L") && rwy.contains("25R") && rwy.contains("3609"));
        String frq = all_text(a.findViewById(R.id.list_freqs));
        assertTrue(frq, frq.contains("119.300"));
        String wpt = all_text(a.findViewById(R.id.list_waypoints));
        // Depends on the "|" separators from all_text(): the first text is "N" and a separate "S"
        // text follows.
        assertTrue(wpt, wpt.startsWith("N|") && wpt.contains("|S|") && wpt.contains("VRP"));
        click(a, R.id.button_meteo);
        click(a, R.id.button_notam);
        click(a, R.id.button_map);
        // Opening the meteo, NOTAM and map tabs must not close the screen.
        assertFalse(a.isFinishing());
    }
}
