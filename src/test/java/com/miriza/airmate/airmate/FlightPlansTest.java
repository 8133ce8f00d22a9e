/*
 * Tests the flight plans screen against a launched app. Plans are put into the native store
 * through nat_hnd, and the activity is built and the main looper idled until its list has an
 * adapter. Clicks on rows, buttons, dialogs and bottom tabs are then checked against the list, the
 * store and the next started activity. The dialog helpers act on the latest shown dialog, so a
 * test must answer dialogs in the order the screen raises them, the disclaimer usually coming
 * first. seed points a system property at a temporary status JSON, and default_seed clears that
 * property after every test.
 */
package com.miriza.airmate.airmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.roughike.bottombar.BottomBar;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class FlightPlansTest extends AppTestBase {

    /**
     * Launched either by the test itself, before it stores plans through nat_hnd, or lazily by
     * open.
     */
    private AirMateApplication app;
    /**
     * Kept so a test can drive lifecycle steps such as pause and resume on the same activity.
     */
    private ActivityController<FlightPlansActivity> controller;
    private FlightPlansActivity screen;

    /**
     * Runs after each test so a directory set by seed does not leak into the next test, which then
     * starts from the default seed data.
     */
    @After
    public void default_seed() {
        System.clearProperty("airmate.seed.dir");
    }

    /**
     * Polls at most 200 rounds, each advancing the main looper by 100 ms of simulated time and
     * sleeping 20 ms of real time, so background work can post back. That is up to 20 s simulated;
     * if done is still false, the test fails with "timed out".
     */
    static void idle_until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private void open() throws InterruptedException {
        // Tests that store plans first have already launched, and reusing that instance keeps the
        // same nat_hnd store.
        if (app == null) app = launch();
        // setup takes the activity through create, start and resume, so any dialogs it raises are
        // already showing afterwards.
        controller = Robolectric.buildActivity(FlightPlansActivity.class).setup();
        screen = controller.get();
        // The list is usable only once its adapter is set, so waiting for it keeps assertions from
        // running against an empty screen.
        idle_until(() -> list().getAdapter() != null);
    }

    private ListView list() {
        return screen.findViewById(R.id.flights_lview);
    }

    /**
     * Fails the test unless the most recent dialog exists and is still showing.
     */
    private static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d != null && d.isShowing());
        return d;
    }

    /**
     * Reads the title view that appcompat's AlertDialog uses, so it only works for
     * AlertDialog-based dialogs.
     */
    private static String title(Dialog d) {
        return ((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    private static void press(int which) {
        ((AlertDialog) dialog()).getButton(which).performClick();
        // Idling runs whatever the click posted to the main looper, such as the next dialog or a
        // started activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fails unless the dialog on top is the disclaimer; accepting it must leave refused_tos false.
     */
    private void accept_tos() {
        assertEquals("Disclaimer", title(dialog()));
        press(Dialog.BUTTON_POSITIVE);
        assertFalse(app.refused_tos);
    }

    /**
     * Key point 0 is the origin and key point 1 the destination; route points are added in the
     * given order. For example, plan("LFPN", "LFOB", "PON") yields the name "LFPN - LFOB" and the
     * route "PON". The test fails if ufp does not report success.
     */
    private AirMateFlight plan(String from, String to, String... route) {
        AirMateFlight f = new AirMateFlight();
        f.set_key_point(app.nat_hnd, 0, from);
        f.set_key_point(app.nat_hnd, 1, to);
        for (String r : route) f.add_route_strpoint(app.nat_hnd, r);
        f.name = from + " - " + to;
        assertTrue(app.nat_hnd.ufp(f, false));
        return f;
    }

    /**
     * Reads the whole store back from nat_hnd, independently of what the list shows.
     */
    private AirMateFlight[] stored() {
        return app.nat_hnd.gfp(false, false, false, false, false);
    }

    /**
     * Builds the view for pos directly from the adapter, without a recycled view, so the row's
     * buttons carry the listeners the adapter attaches.
     */
    private View row(int pos) {
        return list().getAdapter().getView(pos, null, list());
    }

    /**
     * bar selects which of the two bottom bars holds the tab, because the "More" page lives on a
     * second bar.
     */
    private void tab(int bar, int id) {
        ((BottomBar) screen.findViewById(bar)).getTabWithId(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Turns the next started intent into its class name without dots. A short name such as
     * ".HistoryActivity" becomes "HistoryActivity". Returns null when nothing was started.
     */
    private String started() {
        Intent i = shadowOf(screen).getNextStartedActivity();
        return i == null ? null : i.getComponent().getShortClassName().replace(".", "");
    }

    private static File seed(String ws_cu_json) throws Exception {
        File dir = Files.createTempDirectory("seed").toFile();
        // The JSON must sit at update/ws_cu.json inside the directory named by the property.
        new File(dir, "update").mkdirs();
        Files.write(new File(dir, "update/ws_cu.json").toPath(), ws_cu_json.getBytes("UTF-8"));
        System.setProperty("airmate.seed.dir", dir.getPath());
        return dir;
    }

    // The stored plans are listed with their route; an empty store gets a first plan.
    @Test
    public void lists_stored_plans() throws Exception {
        app = launch();
        plan("LFPN", "LFOB");
        plan("LSGG", "LSZH");
        open();
        // Both stored plans appear in the list.
        assertEquals(2, list().getCount());
        TextView route = row(0).findViewById(R.id.text_subname);
        // Row 0 is the plan stored last, and its route text ends with a space.
        assertEquals("LSGG (GENEVE) - LSZH (ZURICH) ", route.getText().toString());
        // The list and the app's cur_fps hold the same number of plans.
        assertEquals(list().getCount(), app.cur_fps.size());
    }

    @Test
    public void empty_store_gets_a_first_plan_once_terms_are_accepted() throws Exception {
        open();
        accept_tos();
        // After acceptance, neither the disclaimer nor any other dialog is left showing.
        for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d.isShowing());
        assertEquals(1, list().getCount());
        // The first plan is stored as well as shown.
        assertEquals(1, stored().length);
        assertEquals("New flight", ((TextView) row(0).findViewById(R.id.text_name)).getText().toString());
    }

    // Add puts a new plan on top and stores it.
    @Test
    public void add_puts_a_new_plan_on_top() throws Exception {
        app = launch();
        plan("LFPN", "LFOB");
        open();
        accept_tos();
        // The right-hand title text acts as the add button.
        screen.findViewById(R.id.text_topmenu_title_right).performClick();
        assertEquals(2, list().getCount());
        // The new plan sits at position 0 with an empty origin, above the plan stored earlier.
        assertEquals("", ((AirMateFlight) list().getAdapter().getItem(0)).origin);
        assertEquals(2, stored().length);
    }

    // A tap opens the plan in the editor.
    @Test
    public void tap_opens_the_editor() throws Exception {
        app = launch();
        plan("LFPN", "LFOB", "PON");
        open();
        accept_tos();
        // The tap also sets current_flight_editor to the tapped plan, which the next assertions
        // read.
        list().performItemClick(row(0), 0, 0);
        assertEquals("FlightPlanEditActivity", started());
        assertEquals("LFOB", app.current_flight_editor.destination);
        assertEquals("PON", app.current_flight_editor.route);
    }

    // Copy keeps the plan, revert swaps origin and destination and reverses the route.
    @Test
    public void copy_and_reversed_copy() throws Exception {
        app = launch();
        plan("LFPN", "LFOB", "PON", "BVS");
        open();
        accept_tos();
        // The copy is inserted at position 0, which moves the original plan to row 1.
        row(0).findViewById(R.id.button_copy).performClick();
        assertEquals("Copy of LFPN - LFOB", ((AirMateFlight) list().getAdapter().getItem(0)).name);
        // Reverting the original adds a third plan at position 1, between the copy and the
        // original.
        row(1).findViewById(R.id.button_revert).performClick();
        AirMateFlight rev = (AirMateFlight) list().getAdapter().getItem(1);
        assertEquals("LFOB", rev.origin);
        assertEquals("LFPN", rev.destination);
        assertEquals(3, list().getCount());

        // The reversed plan's route "PON BVS" must be stored as "BVS PON". Found is reassigned on
        // each plan whose origin is LFOB, so the last such plan decides.
        AirMateFlight[] s = stored();
        assertEquals(3, s.length);
        boolean found = false;
        for (AirMateFlight f : s)
            if (f.origin.equals("LFOB")) found = f.temporary_route.equals("BVS PON") && f.destination.equals("LFPN");
        assertTrue(found);
    }

    // Delete asks first; Yes removes the plan from the list and the store.
    @Test
    public void delete_after_confirmation() throws Exception {
        app = launch();
        plan("LFPN", "LFOB");
        plan("LSGG", "LSZH");
        open();
        accept_tos();
        row(0).findViewById(R.id.button_delete).performClick();
        // No keeps both plans in the store.
        press(Dialog.BUTTON_NEGATIVE);
        assertEquals(2, stored().length);
        row(0).findViewById(R.id.button_delete).performClick();
        // Row 0 is LSGG - LSZH, the plan stored last, so only LFPN - LFOB remains.
        press(Dialog.BUTTON_POSITIVE);
        assertEquals(1, list().getCount());
        assertEquals("LFPN", stored()[0].origin);
    }

    // "Start flight" opens navigation with a blank plan.
    @Test
    public void start_flight_without_plan() throws Exception {
        open();
        accept_tos();
        screen.findViewById(R.id.button_start_flight).performClick();
        Intent i = shadowOf(screen).getNextStartedActivity();
        assertEquals(NavigationActivity.class.getName(), i.getComponent().getClassName());
        // The default of 0 makes this fail unless the activity explicitly put -1 for "no plan".
        assertEquals(-1, i.getIntExtra("flight_plan_id", 0));
        // The editor is left holding a blank plan with an empty origin.
        assertEquals("", app.current_flight_editor.origin);
    }

    /**
     * The search dialog's text field is found by walking the view tree under the dialog's window.
     */
    private AutoCompleteTextView search_field() {
        return find_field((ViewGroup) dialog().getWindow().getDecorView());
    }

    /**
     * Depth-first search that returns the first AutoCompleteTextView it finds, or null when the
     * tree has none.
     */
    private static AutoCompleteTextView find_field(ViewGroup g) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View v = g.getChildAt(i);
            if (v instanceof AutoCompleteTextView) return (AutoCompleteTextView) v;
            if (v instanceof ViewGroup && find_field((ViewGroup) v) != null) return find_field((ViewGroup) v);
        }
        return null;
    }

    /**
     * Opens the search tab, types the text into the dialog and confirms with the positive button.
     */
    private void search(String text) {
        tab(R.id.bottom_menu_1, R.id.menutab_search);
        search_field().setText(text);
        press(Dialog.BUTTON_POSITIVE);
    }

    // The search tab opens the one airport a code matches.
    @Test
    public void search_tab_opens_the_airport_of_a_code() throws Exception {
        open();
        accept_tos();
        // The lowercase input still yields the upper-case code "LFPN" in the started intent.
        search("lfpn");
        Intent i = shadowOf(screen).getNextStartedActivity();
        assertEquals(AirportViewActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("LFPN", i.getStringExtra("code"));
    }

    @Test
    public void search_by_name_several_matches_and_none() throws Exception {
        open();
        accept_tos();
        // A name with a single match opens that airport directly.
        search("Beauvais");
        assertEquals("LFOB", shadowOf(screen).getNextStartedActivity().getStringExtra("code"));

        // A prefix with several matches opens the search list, carrying the prefix.
        search("LFP");
        Intent list = shadowOf(screen).getNextStartedActivity();
        assertEquals(AirportSearchActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("LFP", list.getStringExtra("prefix"));

        // No match shows a dialog and starts nothing.
        search("QQQQ");
        assertEquals("Unknown airport", title(dialog()));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    // Each bottom tab opens its screen, More/Back switch pages, the Back key leaves.
    @Test
    public void bottom_menu_opens_each_screen_and_back_leaves() throws Exception {
        open();
        accept_tos();
        // Each tab click starts exactly one activity, which started() consumes before the next tab
        // is clicked.
        tab(R.id.bottom_menu_1, R.id.menutab_history);
        assertEquals("HistoryActivity", started());
        tab(R.id.bottom_menu_1, R.id.menutab_community);
        assertEquals("CommunityActivity", started());
        tab(R.id.bottom_menu_1, R.id.menutab_maps);
        assertEquals("PlatesCountryListActivity", started());

        // More hides the first bar and shows the second one in its place.
        tab(R.id.bottom_menu_1, R.id.menutab_more);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.bottom_menu_2).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.bottom_menu_1).getVisibility());
        tab(R.id.bottom_menu_2, R.id.menutab_settings);
        assertEquals("SettingsActivity", started());
        tab(R.id.bottom_menu_2, R.id.menutab_events);
        assertEquals("EventsActivity", started());
        tab(R.id.bottom_menu_2, R.id.menutab_planes);
        assertEquals("AircraftsActivity", started());
        // Previous brings the first bar back.
        tab(R.id.bottom_menu_2, R.id.menutab_previous);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.bottom_menu_1).getVisibility());

        // A back key press on the main page sets back_exit_pressed and finishes the activity.
        screen.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
        assertTrue(app.back_exit_pressed);
        assertTrue(screen.isFinishing());
    }

    // A newer published app version shows the update dialog, then the disclaimer.
    @Test
    public void newer_app_version_shows_update_dialog() throws Exception {
        // Announces version 1.7.0; the default seed reports 1.6.1, as the next test reads from
        // global_cu_data[0].
        seed("{\"app_version\": \"1.7.0\"}");
        app = launch();
        plan("LFPN", "LFOB");
        open();
        // The update dialog comes before the disclaimer; dismissing it with the positive button
        // brings up the disclaimer.
        assertEquals("New version", title(dialog()));
        press(Dialog.BUTTON_POSITIVE);
        assertEquals("Disclaimer", title(dialog()));
    }

    @Test
    public void seeded_version_and_installed_airac_ask_for_nothing() throws Exception {
        open();
        // global_cu_data[0] holds the published app version and [1] the published AIRAC cycle.
        // Here the cycle equals the installed one, so neither prompts.
        assertEquals("1.6.1", app.global_cu_data[0]);
        assertEquals(app.installed_airac, app.global_cu_data[1]);
        accept_tos();
        // Moving the last-check stamp back makes the next resume due for an AIRAC check; with a
        // matching cycle, that check still starts nothing.
        app.ts_latest_airac_check -= 1801;
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    // The AIRAC check after 30 minutes opens the maps manager for a newer cycle.
    @Test
    public void newer_airac_opens_maps_manager() throws Exception {
        seed("{\"app_version\": \"1.6.1\", \"airac\": \"2701\"}");
        open();
        accept_tos();
        // Right after opening, the check interval has not passed, so a resume starts nothing.
        controller.pause().resume();
        assertNull(shadowOf(screen).getNextStartedActivity());
        // Moving the stamp back past the interval lets the next resume run the check, which finds
        // cycle 2701 newer than the installed one.
        app.ts_latest_airac_check -= 1801;
        controller.pause().resume();
        Intent i = shadowOf(screen).getNextStartedActivity();
        assertEquals(TopographicMapsManagementActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("2701", i.getStringExtra("airac"));
        // The intent carries the validity dates and the download URL of the new cycle's database.
        assertEquals("2027-01-21", i.getStringExtra("airac_from"));
        assertEquals("2027-02-17", i.getStringExtra("airac_to"));
        assertTrue(i.getStringExtra("airac_url").endsWith("/airac/adb_2701.db"));
    }

    // Refusing the terms blocks plan actions (the disclaimer comes back), accepting lets
    // them run; the terms open in the web view.
    @Test
    public void refused_terms_block_plan_actions() throws Exception {
        app = launch();
        plan("LFPN", "LFOB");
        open();
        // The disclaimer is still open at this point; its terms button starts the web view without
        // closing the dialog.
        Dialog d = dialog();
        d.findViewById(R.id.button_view_terms_of_use).performClick();
        Intent web = shadowOf(screen).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("file:///android_asset/terms_of_use.html", web.getStringExtra("webview_url"));

        // Refusing sets refused_tos; every action tried after that must be blocked.
        press(Dialog.BUTTON_NEGATIVE);
        assertTrue(app.refused_tos);
        // Adding is blocked, so only the one stored plan remains listed.
        screen.findViewById(R.id.text_topmenu_title_right).performClick();
        assertEquals(1, list().getCount());
        // Neither Start flight nor the history tab starts an activity while the terms are refused.
        screen.findViewById(R.id.button_start_flight).performClick();
        tab(R.id.bottom_menu_1, R.id.menutab_history);
        assertNull(shadowOf(screen).getNextStartedActivity());

        // accept_tos fails unless the disclaimer was raised again by the blocked actions.
        accept_tos();
        screen.findViewById(R.id.text_topmenu_title_right).performClick();
        assertEquals(2, list().getCount());
    }

    // The community tab shows the unread messages (the seed's welcome mails) and the newsletter.
    @Test
    public void community_tab_shows_unread_badge() throws Exception {
        app = launch();
        // A nickname built from the clock's last six digits of milliseconds keeps sign-ups
        // distinct between runs.
        String nick = "fp" + System.currentTimeMillis() % 1000000;
        sign_up(app.nat_hnd, nick, nick + "@pilots.example");
        open();
        // Waits until the app has recorded this value as next_airac_nl, so the newsletter check
        // has finished.
        String cycle = app.nat_hnd.get_car(0);
        idle_until(() -> cycle.equals(app.next_airac_nl));
        BottomBar bar = screen.findViewById(R.id.bottom_menu_1);
        // A badge is taken to be drawn when the tab icon is a bitmap wider than the plain
        // ic_mail_outline resource.
        idle_until(() -> bar.getTabWithId(R.id.menutab_community).get_iview().getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) bar.getTabWithId(R.id.menutab_community).get_iview().getDrawable()).getBitmap().getWidth()
                > BitmapFactory.decodeResource(screen.getResources(), R.drawable.ic_mail_outline).getWidth());
        // global_cu_data[6] reads "2" once the unread count is known.
        assertEquals("2", app.global_cu_data[6]);
    }

    /**
     * Same setup as the badge test, but the preferences already mark everything as read.
     */
    @Test
    public void everything_read_shows_no_badge() throws Exception {
        app = launch();
        // Last-read sequence number 2 and the current newsletter stored as the last one leave
        // nothing unread.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("am_hsettings_last_seqnum", 2)
                .putString("am_hsettings_newsletter_last", app.nat_hnd.get_car(0)).commit();
        open();
        BottomBar bar = screen.findViewById(R.id.bottom_menu_1);
        // A color filter on the icon marks that the tab finished updating; only then is its width
        // compared.
        idle_until(() -> bar.getTabWithId(R.id.menutab_community).get_iview().getColorFilter() != null);
        // The icon keeps the plain resource's width, so no badge was drawn on it.
        assertEquals(BitmapFactory.decodeResource(screen.getResources(), R.drawable.ic_mail_outline).getWidth(),
                ((BitmapDrawable) bar.getTabWithId(R.id.menutab_community).get_iview().getDrawable()).getBitmap().getWidth());
    }

    // The web view shows the page it is given under its title; back closes it.
    @Test
    public void web_view_shows_terms_of_use() throws Exception {
        app = launch();
        Intent i = new Intent(app, WebViewActivity.class)
                .putExtra("webview_url", "file:///android_asset/terms_of_use.html")
                .putExtra("main_title", "Terms of use");
        // The activity is built straight from an intent, without going through the plans screen.
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, i).setup().get();
        assertEquals("Terms of use", ((TextView) web.findViewById(R.id.text_topmenu_title_center)).getText().toString());
        WebView wv = web.findViewById(R.id.webview_content);
        assertEquals("file:///android_asset/terms_of_use.html", shadowOf(wv).getLastLoadedUrl());
        // Also reads the asset itself to check that the page exists and carries the title text.
        assertTrue(new String(app.getAssets().open("terms_of_use.html").readAllBytes(), "UTF-8").contains("Terms of use"));
        web.findViewById(R.id.text_topmenu_back).performClick();
        assertTrue(web.isFinishing());
    }
}
