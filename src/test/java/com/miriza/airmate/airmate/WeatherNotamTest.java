/*
 * Robolectric tests of the offline NOTAM and weather databases and the screens that show them: the
 * flight plans screen's refresh, the plan editor's weather and NOTAM tabs, and the airport view.
 * They also test parse_sigmet directly. settle repeatedly lets Device complete pending downloads
 * and advances the main looper until a condition holds, and fails after 150 rounds. The helpers
 * read texts, find a visible button by its label, and read list rows by rendering every adapter
 * view. editor stores a new plan between two airports in app.current_flight_editor before building
 * the editor activity.
 */
package com.miriza.airmate.airmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import com.github.chrisbanes.photoview.PhotoView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The offline NOTAM and weather databases, the weather and NOTAM tabs. */
public class WeatherNotamTest extends AppTestBase {

    // runs the looper, letting the device complete loopback downloads, until done holds
    private static void settle(BooleanSupplier done) throws Exception {
        // Each round completes pending downloads, advances 100 ms of looper time, then sleeps 20
        // ms of real time so other threads get to run. 150 rounds give about 15 seconds of looper
        // time.
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            Device.complete_downloads(RuntimeEnvironment.getApplication());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // Checking once more after the loop turns a timeout into a test failure.
        assertTrue(done.getAsBoolean());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity a, int id) {
        View v = a.findViewById(id);
        // A view missing from the layout counts as not shown instead of throwing.
        return v != null && v.getVisibility() == View.VISIBLE;
    }

    // the visible button with this text (tab bars build their buttons in code)
    private static Button button(View v, String label) {
        // isShown needs the view and all its parents to be visible, so a button with the same
        // label on a hidden tab bar is skipped. The search is depth-first and returns the first
        // match.
        if (v instanceof Button && ((Button) v).getText().toString().equals(label) && v.isShown()) return (Button) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = button(((ViewGroup) v).getChildAt(i), label);
                if (b != null) return b;
            }
        return null;
    }

    private static void tap(Activity a, String label) {
        Button b = button(a.getWindow().getDecorView(), label);
        // A missing button fails with its label as the message.
        assertNotNull(label, b);
        b.performClick();
    }

    private static ArrayList<String> rows(Activity a, int list_id, int text_id) {
        ListView lv = a.findViewById(list_id);
        ArrayList<String> out = new ArrayList<>();
        // getView with a null convertView builds every row, not only the ones on screen, so all
        // adapter items are read.
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            out.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(text_id)).getText().toString());
        return out;
    }

    // the plan editor on a plan between two airports of the test data
    private static FlightPlanEditActivity editor(AirMateApplication app, String from, String to) {
        AirMateFlight f = new AirMateFlight();
        // Index 0 is the origin and 1 the destination. An airport code the data cannot resolve
        // fails here rather than in the editor.
        assertTrue(f.set_key_point(app.nat_hnd, 0, from));
        assertTrue(f.set_key_point(app.nat_hnd, 1, to));
        app.current_flight_editor = f;
        // The editor is built after the plan is stored, so it opens on this plan.
        return Robolectric.buildActivity(FlightPlanEditActivity.class).setup().get();
    }

    // that editor on its weather tab, once the METAR shows, with the sub-tab labelled tab tapped
    private static FlightPlanEditActivity weather_tab(AirMateApplication app, String from, String to, String tab) throws Exception {
        FlightPlanEditActivity ed = editor(app, from, to);
        ed.findViewById(R.id.button_weather).performClick();
        // Tapping the sub-tab waits until the METAR panel is visible, since the sub-tab buttons
        // are looked up among the visible views.
        settle(() -> shown(ed, R.id.content_metar));
        tap(ed, tab);
        return ed;
    }

    // The flight plans screen fetches both databases once, switches them in and says so.
    @Test
    public void flight_plans_screen_refreshes_notam_and_weather_databases_once() throws Exception {
        AirMateApplication app = launch();
        Robolectric.buildActivity(FlightPlansActivity.class).setup();
        // Both databases count as refreshed only once ntm_stat and wx_stat are both true.
        settle(() -> app.nat_hnd.ntm_stat() && app.nat_hnd.wx_stat());
        // This final idle runs the main-thread work still queued, such as the toasts checked next.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast(app.getString(R.string.notam_update_confirmation)));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.wx_update_confirmation)));
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(app);
        // Both databases recorded a fetch time in the default preferences.
        assertTrue(p.getLong("am_hsettings_transient_last", 0) > 0);
        assertTrue(p.getLong("am_hsettings_wxdb_lastfetched", 0) > 0);
        assertEquals("LFPN", app.nat_hnd.wx_get("LFPN", false).station_code);

        // unchanged on the server: a second start downloads nothing
        int requests = shadowOf((android.app.DownloadManager) app.getSystemService(android.content.Context.DOWNLOAD_SERVICE)).getRequestCount();
        Robolectric.buildActivity(FlightPlansActivity.class).setup();
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertEquals(requests, shadowOf((android.app.DownloadManager) app.getSystemService(android.content.Context.DOWNLOAD_SERVICE)).getRequestCount());
    }

    // The weather tab shows the decoded and the raw METAR and the TAF of both airports.
    @Test
    public void weather_tab_shows_metar_and_taf_of_origin_and_destination() throws Exception {
        AirMateApplication app = launch();
        FlightPlanEditActivity ed = editor(app, "LFPN", "LFPO");
        ed.findViewById(R.id.button_weather).performClick();
        // The test waits for the METAR text as well as the panel, since the panel can be visible
        // before the text is filled in.
        settle(() -> shown(ed, R.id.content_metar) && text(ed, R.id.text_metar_from_desc).startsWith("METAR LFPN"));
        assertEquals("METAR at LFPN (VFR):", text(ed, R.id.text_metar_from_title));
        String decoded = text(ed, R.id.text_metar_from_desc);
        // 240° lies in the WSW sector of a 16-point compass rose, which is why "WSW (240°)" is
        // expected.
        assertTrue(decoded, decoded.contains("Temperature 14.0°C, Dewpoint 8.0°C\nWind WSW (240°) at 8kt"));
        // The QNH conversion: 1017 hPa × 0.02953 ≈ 30.03 inches of mercury.
        assertTrue(decoded, decoded.contains("Visibility 10km, QNH=1017 (30.03 Hg), ceiling:\n- Broken at 3200ft"));
        assertTrue(text(ed, R.id.text_taf_from_desc).startsWith("TAF LFPN"));
        assertTrue(text(ed, R.id.text_metar_to_desc).contains("Visibility 7km"));
        assertTrue(text(ed, R.id.text_taf_to_desc).startsWith("TAF LFPO"));

        tap(ed, app.getString(R.string.wx_raw));
        // \d{6}Z accepts any day and time. Everything else in the raw METAR must match exactly.
        assertTrue(text(ed, R.id.text_metar_to_desc).matches("METAR LFPO \\d{6}Z 22012G22KT 7000 -RA OVC009 11/09 Q1009"));
    }

    // The SIGMET tab lists the SIGMETs of the route's FIRs, and all of them.
    @Test
    public void sigmet_tab_lists_route_firs_and_all() throws Exception {
        AirMateApplication app = launch();
        // LFPN to LSGG runs from the Paris FIR into the Swiss one, so the filtered list is
        // expected to hold one SIGMET of each, in that order.
        FlightPlanEditActivity ed = weather_tab(app, "LFPN", "LSGG", "SIGMET");
        settle(() -> shown(ed, R.id.content_sigmet));
        ArrayList<String> filtered = rows(ed, R.id.content_sigmet, R.id.text_payload);
        assertEquals(2, filtered.size());
        assertTrue(filtered.get(0).startsWith("LFPW- LFFF PARIS FIR SEV TURB"));
        assertTrue(filtered.get(1).startsWith("LSZH- LSAS SWITZERLAND FIR"));

        tap(ed, app.getString(R.string.all));
        // Idling lets the list redraw after "All" before its rows are counted. The count then goes
        // from 2 to 3.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, rows(ed, R.id.content_sigmet, R.id.text_payload).size());
    }

    // A chart tab lists the charts of the route's countries and shows the selected chart image.
    @Test
    public void chart_tab_shows_a_chart_image() throws Exception {
        AirMateApplication app = launch();
        FlightPlanEditActivity ch = weather_tab(app, "LSGG", "LSZH", "SIGW");
        // The Swiss route shows the "SIGWX CH" chart but not the French high-level one. The French
        // route below shows the reverse, so the buttons follow the route's countries.
        settle(() -> button(ch.getWindow().getDecorView(), "SIGWX CH") != null);
        assertNull(button(ch.getWindow().getDecorView(), "SIGWX FR HIGH"));
        FlightPlanEditActivity ed = weather_tab(app, "LFPN", "LFPO", "SIGW");
        settle(() -> button(ed.getWindow().getDecorView(), "SIGWX FR HIGH") != null);
        assertNull(button(ed.getWindow().getDecorView(), "SIGWX CH"));
        tap(ed, "SIGWX FR HIGH");
        PhotoView img = ed.findViewById(R.id.content_img);
        // The test waits until the image holds a bitmap, meaning the chart was loaded, before
        // checking its width.
        settle(() -> shown(ed, R.id.content_img) && img.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        assertEquals(480, img.getDrawable().getIntrinsicWidth());
    }

    // The NOTAM tab lists current aerodrome, FIR and SUP-AIP NOTAMs; a link opens.
    @Test
    public void notam_tab_lists_notams_by_airport_fir_and_country() throws Exception {
        AirMateApplication app = launch();
        FlightPlanEditActivity ed = editor(app, "LFPN", "LFPO");
        ed.findViewById(R.id.button_notam).performClick();
        settle(() -> shown(ed, R.id.lview));
        // the expired one is left out; the list shows the latest first
        ArrayList<String> ad = rows(ed, R.id.lview, R.id.text_identifier);
        // Two aerodrome NOTAMs are left for LFPN. The first has the identifier A0102/TEST and the
        // text shown by text_desc.
        assertEquals(2, ad.size());
        assertEquals("A0102/TEST", ad.get(0));
        assertEquals("TEST NOTAM: TWY B NOT AVBL", rows(ed, R.id.lview, R.id.text_desc).get(0));

        // Tapping LFPO switches the list to the destination airport's NOTAMs.
        tap(ed, "LFPO");
        assertEquals("A0201/TEST", rows(ed, R.id.lview, R.id.text_identifier).get(0));
        tap(ed, app.getString(R.string.notam_menu_all_notams));
        tap(ed, "LFFF");
        // After "All NOTAMs", tapping the FIR LFFF lists its two NOTAMs.
        assertEquals(2, rows(ed, R.id.lview, R.id.text_identifier).size());
        tap(ed, app.getString(R.string.notam_menu_sup_aip));
        ListView lv = ed.findViewById(R.id.lview);
        assertEquals("SUP 042/TEST", rows(ed, R.id.lview, R.id.text_identifier).get(0));
        // the device has a browser
        android.content.pm.ResolveInfo browser = new android.content.pm.ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Main";
        String url = ((AirMateNOTAM) lv.getAdapter().getItem(0)).url;
        // The ResolveInfo is registered for exactly this ACTION_VIEW intent and URL, so the row
        // click finds an activity to start. Its package and class names are arbitrary.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url)), browser);
        // Clicking row 0 starts an ACTION_VIEW intent for that NOTAM's url.
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        Intent view = shadowOf(ed).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().endsWith("/wx/sup_aip_FR_042.txt"));
    }

    // The NOTAM tab left before its download completes fetches it again on return.
    @Test
    public void notam_tab_left_during_download_loads_on_return() throws Exception {
        AirMateApplication app = launch();
        android.app.DownloadManager dm = (android.app.DownloadManager) app.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        FlightPlanEditActivity ed = editor(app, "LFPN", "LFPO");
        ed.findViewById(R.id.button_notam).performClick();
        // The loop waits until the DownloadManager has a request, without completing it, so the
        // download is still in progress when the tab is left.
        for (int i = 0; i < 150 && shadowOf(dm).getRequestCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // The test switches to the navlog tab and back to NOTAM while the download is pending.
        // settle then completes the download, and the list must appear.
        ed.findViewById(R.id.button_navlog).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ed.findViewById(R.id.button_notam).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        settle(() -> shown(ed, R.id.lview));
    }

    // In the airport view: one airport's weather and NOTAMs; no report says so.
    @Test
    public void airport_view_shows_weather_and_notams_of_one_airport() throws Exception {
        AirMateApplication app = launch();
        Activity av = Robolectric.buildActivity(AirportViewActivity.class,
                new Intent(app, AirportViewActivity.class).putExtra("code", "LFPN")).setup().get();
        av.findViewById(R.id.button_meteo).performClick();
        settle(() -> shown(av, R.id.content_metar) && text(av, R.id.text_metar_from_desc).startsWith("METAR LFPN"));
        // The airport view has no destination, so the second METAR title stays hidden.
        assertFalse(shown(av, R.id.text_metar_to_title));
        av.findViewById(R.id.button_notam).performClick();
        settle(() -> shown(av, R.id.lview));
        assertEquals(2, rows(av, R.id.lview, R.id.text_identifier).size());

        // LFPT is an airport with no weather reports in the data, so both texts must be the "no
        // report" strings.
        Activity none = Robolectric.buildActivity(AirportViewActivity.class,
                new Intent(app, AirportViewActivity.class).putExtra("code", "LFPT")).setup().get();
        none.findViewById(R.id.button_meteo).performClick();
        settle(() -> shown(none, R.id.content_metar));
        assertEquals(app.getString(R.string.wx_no_metar), text(none, R.id.text_metar_from_desc));
        assertEquals(app.getString(R.string.wx_no_taf), text(none, R.id.text_taf_from_desc));
    }

    // Without NOTAM data, and with the server's file already recorded as fetched, the tab says so
    // instead of loading for ever.
    @Test
    public void notam_tab_without_data_and_no_newer_file_shows_error() throws Exception {
        AirMateApplication app = launch();
        // ntm_gdd's first two strings are passed to get_last_modified_url. Storing its result as
        // the last fetch time makes the server's file look already fetched, so no download starts
        // and the tab must show its error instead of loading.
        String[] dl = app.nat_hnd.ntm_gdd();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong("am_hsettings_transient_last", AirMateApplication.get_last_modified_url(dl[0], dl[1])).commit();
        FlightPlanEditActivity ed = editor(app, "LFPN", "LFPO");
        ed.findViewById(R.id.button_notam).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        settle(() -> shown(ed, R.id.text_error_title));
        assertFalse(shown(ed, R.id.content_loading));
    }

    // Without a database and without network both tabs show their error.
    @Test
    public void without_database_and_network_tabs_show_errors() throws Exception {
        AirMateApplication app = launch();
        // A null active network means no connection. With no database and nothing to download, a
        // single idle is enough for both errors to show.
        shadowOf((ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        FlightPlanEditActivity ed = editor(app, "LFPN", "LFPO");
        ed.findViewById(R.id.button_weather).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(ed, R.id.content_error));
        ed.findViewById(R.id.button_notam).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(ed, R.id.text_error_title));
        assertFalse(shown(ed, R.id.lview));
    }

    // SIGMET bulletins: location is the FIR before "SIGMET", the heading carries over to the
    // messages after it, and ddhhmm groups are written "dd hh:mm".
    @Test
    public void parse_sigmet_splits_bulletins() {
        // The header line "WSFR31 LFPW 101200" becomes ref. "LFFF SIGMET 1 VALID 101200/101600"
        // gives location LFFF, number 1, date_from "10 12:00" and date_to "10 16:00". The payload
        // joins "LFPW-" with the next line and drops the "=". The second message keeps the same
        // ref. Its date is "10 12:00" from the header's 101200 group, not from its own VALID
        // 101230.
        ArrayList<AirMateSigmet> s = AirMateApplication.parse_sigmet(
                "\nWSFR31 LFPW 101200\nLFFF SIGMET 1 VALID 101200/101600 LFPW-\nLFFF PARIS FIR SEV TURB=\n"
                        + "LFMM SIGMET 2 VALID 101230/101630 LFPW- LFMM EMBD TS=\n");
        assertEquals(2, s.size());
        assertEquals("LFFF", s.get(0).location);
        assertEquals("1", s.get(0).sigmet_nb);
        assertEquals("10 12:00", s.get(0).date_from);
        assertEquals("10 16:00", s.get(0).date_to);
        assertEquals("LFPW- LFFF PARIS FIR SEV TURB", s.get(0).payload);
        assertEquals("WSFR31 LFPW 101200", s.get(1).ref);
        assertEquals("LFMM", s.get(1).location);
        assertEquals("10 12:00", s.get(1).date);
    }
}
