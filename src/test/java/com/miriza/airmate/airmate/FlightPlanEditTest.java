/*
 * Robolectric tests of FlightPlanEditActivity and of AirMateFlight's key point, route and nav log
 * rules. The app is launched, then each editor is opened by storing the plan in
 * app.current_flight_editor before the activity is built, so the test and the activity work on the
 * same AirMateFlight and its fields can be asserted directly. Edits go through focus-change
 * listeners, clicks, dialog buttons, result intents and TagsEditText text changes, and the main
 * looper is drained after each. Storage is checked by finding the plan again in gfp by its
 * fpl_created value. Most tests first set the active profile's "flight_edition" setting to "1"
 * through setting(), before opening the editor.
 */
package com.miriza.airmate.airmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import java.util.ArrayList;
import mabbas007.tagsedittext.TagsEditText;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class FlightPlanEditTest extends AppTestBase {

    private AirMateApplication app;

    // the app is started as on a device (Splash opens the backend); the editor is then opened on
    // a plan the way FlightPlansActivity does it
    @Before
    public void start_app() throws Exception {
        app = launch();
    }

    /**
     * The plan must be placed in current_flight_editor before build, since the activity takes its
     * plan from there. Idling after setup runs the work setup posted.
     */
    private ActivityController<FlightPlanEditActivity> open(AirMateFlight f) {
        app.current_flight_editor = f;
        ActivityController<FlightPlanEditActivity> c = Robolectric.buildActivity(FlightPlanEditActivity.class).setup();
        idle();
        return c;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /**
     * Scans every plan gfp returns for one with the same fpl_created; returns null if none
     * matches.
     */
    private static AirMateFlight stored(AirMateApplication app, long created) {
        for (AirMateFlight f : app.nat_hnd.gfp(false, false, false, false, false))
            if (f.fpl_created == created) return f;
        return null;
    }

    /**
     * Index 0 sets the origin and index 1 the destination, as key_point_rules shows.
     */
    private AirMateFlight plan(String from, String to) {
        AirMateFlight f = new AirMateFlight();
        f.set_key_point(app.nat_hnd, 0, from);
        f.set_key_point(app.nat_hnd, 1, to);
        return f;
    }

    /**
     * Appends to the editable so the route field's text listeners run as they would on typing.
     */
    private static void type_route(Activity a, String text) {
        TagsEditText tet = a.findViewById(R.id.tet_route);
        tet.getText().append(text);
        idle();
    }

    // The editor opens on the map tab; NavLog, Weather and NOTAM stay disabled until origin
    // and destination are set, and each tab can be selected then.
    @Test
    public void tabs_wait_for_origin_and_destination() {
        FlightPlanEditActivity a = open(new AirMateFlight()).get();
        assertFalse(a.findViewById(R.id.button_navlog).isEnabled());
        assertFalse(a.findViewById(R.id.button_weather).isEnabled());
        assertFalse(a.findViewById(R.id.button_notam).isEnabled());
        // The map tab's tutorial dialog has to be dismissed before the buttons are clicked.
        ShadowDialog.getLatestDialog().dismiss();   // the map tutorial

        click(a, R.id.button_edit);
        // The key points are set on the shared plan directly, bypassing the UI, so
        // refresh_button_statuses has to be called for the tabs to notice.
        app.current_flight_editor.set_key_point(app.nat_hnd, 0, "LFPN");
        app.current_flight_editor.set_key_point(app.nat_hnd, 1, "LFPT");
        a.refresh_button_statuses();
        // Edit comes last, so the editor tab is showing again when textbox_name is looked up.
        for (int id : new int[] {R.id.button_navlog, R.id.button_weather, R.id.button_notam, R.id.button_edit}) {
            assertTrue(a.findViewById(id).isEnabled());
            click(a, id);
        }
        assertNotNull(a.findViewById(R.id.textbox_name));
    }

    // The plan's details are saved through ufp and shown again when the plan is reopened.
    @Test
    public void details_are_saved_and_shown_again() {
        AirMateFlight f = plan("LFPN", "LFPT");
        setting("flight_edition", "1");
        FlightPlanEditActivity a = open(f).get();
        EditText name = a.findViewById(R.id.textbox_name);
        name.setText("Test hop");
        // Calling the focus listener with false commits the field, as leaving it would.
        name.getOnFocusChangeListener().onFocusChange(name, false);
        EditText speed = a.findViewById(R.id.textbox_speed);
        ((Spinner) a.findViewById(R.id.spinner_speed_unit)).setSelection(1);   // km/h
        idle();
        speed.setText("200");
        speed.getOnFocusChangeListener().onFocusChange(speed, false);
        EditText level = a.findViewById(R.id.textbox_level);
        // The level 45 is stored as "F045" and shown again as "045".
        level.setText("45");
        level.getOnFocusChangeListener().onFocusChange(level, false);
        ((Spinner) a.findViewById(R.id.spinner_pax)).setSelection(2);
        idle();
        ((android.widget.CheckBox) a.findViewById(R.id.checkbox_open_seats)).setChecked(true);
        idle();
        // The friends button is what sets access_rights to 2, as asserted below.
        click(a, R.id.button_friends);
        click(a, R.id.textbox_date);
        android.app.DatePickerDialog dd = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        int year = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) + 1;
        // The month is zero-based, so 4 means May; the year is one ahead so the date lies in the
        // future.
        dd.updateDate(year, 4, 17);
        dd.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        click(a, R.id.textbox_time);
        android.app.TimePickerDialog td = (android.app.TimePickerDialog) ShadowDialog.getLatestDialog();
        td.updateTime(9, 45);
        td.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The activity is finished and the looper drained before the plan is read back from
        // storage.
        a.finish();
        idle();

        AirMateFlight back = stored(app, f.fpl_created);
        assertEquals("Test hop", back.name);
        assertEquals(107, back.speed, 0);   // whole knots come back
        assertEquals("F045", back.level);
        assertEquals(3, back.pax);
        assertEquals(1, back.free_seats);
        assertEquals(2, back.access_rights);

        // reopened as FlightPlansActivity does: the stored route text is resolved again
        FlightPlanEditActivity b = open(back).get();
        assertEquals("Test hop", ((EditText) b.findViewById(R.id.textbox_name)).getText().toString());
        assertEquals("107.0", ((EditText) b.findViewById(R.id.textbox_speed)).getText().toString());
        assertEquals("045", ((EditText) b.findViewById(R.id.textbox_level)).getText().toString());
        assertTrue(((android.widget.CheckBox) b.findViewById(R.id.checkbox_open_seats)).isChecked());
        assertEquals(year + "-05-17", ((EditText) b.findViewById(R.id.textbox_date)).getText().toString());
        assertEquals("09:45", ((EditText) b.findViewById(R.id.textbox_time)).getText().toString());
    }

    // A level out of range shows the help dialog and leaves the level as it was.
    @Test
    public void out_of_range_level_shows_help() {
        AirMateFlight f = plan("LFPN", "LFPT");
        f.level = "F055";
        setting("flight_edition", "1");
        FlightPlanEditActivity a = open(f).get();
        EditText level = a.findViewById(R.id.textbox_level);
        level.setText("1200");
        // 1200 is out of range; the help dialog appears and the shared plan keeps its earlier
        // "F055".
        level.getOnFocusChangeListener().onFocusChange(level, false);
        idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.flights_edit_invalid_fl_text), ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        assertEquals("F055", f.level);
    }

    // Origin and destination typed in the code dialog, the alternate through
    // AirportSearchActivity; the name becomes "FROM - TO".
    @Test
    public void origin_destination_and_alternate() {
        setting("flight_edition", "1");
        ActivityController<FlightPlanEditActivity> c = open(new AirMateFlight());
        FlightPlanEditActivity a = c.get();
        // Origin and destination are typed into the code dialog; the plan's name is built from the
        // two airports' full names.
        pick_code(a, R.id.textbox_from, "LFPN");
        pick_code(a, R.id.textbox_to, "LFPT");
        AirMateFlight f = app.current_flight_editor;
        assertEquals("TOUSSUS LE NOBLE - PONTOISE CORMEILLES EN VEXIN", f.name);
        assertEquals("TOUSSUS LE NOBLE", ((TextView) a.findViewById(R.id.text_helper_from)).getText().toString());
        assertTrue(a.findViewById(R.id.button_navlog).isEnabled());

        // "LF" matches several airports: the search screen is opened and its answer is used
        click(a, R.id.textbox_alt1);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        find_actv(d.getWindow().getDecorView()).setText("LF");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent search = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(AirportSearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("LF", search.getStringExtra("prefix"));
        // The search result arrives as "result_code", is set as alt1 and is stored.
        shadowOf(a).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("result_code", "LFOB"));
        idle();
        assertEquals("LFOB", f.alt1);
        assertEquals("LFOB", stored(app, f.fpl_created).alt1);
    }

    /**
     * Same depth-first search as a type-specific helper: it returns the first AutoCompleteTextView
     * found, or null.
     */
    private static AutoCompleteTextView find_actv(View v) {
        if (v instanceof AutoCompleteTextView) return (AutoCompleteTextView) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                AutoCompleteTextView t = find_actv(g.getChildAt(i));
                if (t != null) return t;
            }
        }
        return null;
    }

    private static void pick_code(Activity a, int id, String code) {
        click(a, id);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        find_actv(d.getWindow().getDecorView()).setText(code);
        // Checks that the positive button is the OK button before pressing it.
        assertEquals(a.getString(R.string.ok), d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void setting(String key, String value) {
        // Writes into the active profile's settings; callers do this before opening the editor.
        app.settings.settings.get(app.settings.active_profile).set(key, value);
    }

    // Typed words become tags coloured by type (navaid, VRP, user waypoint green, an
    // airway blue, an unknown word red); removing a tag updates the stored route.
    @Test
    public void route_words_become_tags() {
        AirMateWaypoint w = new AirMateWaypoint();
        w.identification = "";
        // A user waypoint of type 88 is stored, so the route word "myfarm" can resolve to it.
        w.type = 88;
        w.name = "MYFARM";
        w.latitude = 48.95;
        w.longitude = 2.05;
        assertTrue(app.nat_hnd.uwpt(w));
        setting("flight_edition", "1");
        AirMateFlight f = plan("LFPN", "LFPT");
        FlightPlanEditActivity a = open(f).get();
        type_route(a, "N RBT myfarm UN872 XYZZY ");
        // Words are upper-cased and the trailing space is dropped. Three points are resolved (N,
        // RBT, MYFARM); the airway and the unknown word add none.
        assertEquals("N RBT MYFARM UN872 XYZZY", f.route);
        assertEquals(3, f.path_wpts.size());
        assertEquals(11, f.path_wpts.get(0).type);
        // "N" resolves to the reporting point near the origin, not the one near the destination.
        assertEquals(48.8, f.path_wpts.get(0).latitude, 1e-6);   // the VRP N of LFPN, not of LFPT
        assertEquals(88, f.path_wpts.get(2).type);
        int[] types = new int[5];
        for (int i = 0; i < 5; i++) types[i] = f.path_str.get(i).type;
        // The word types: the first three words share type 1, the airway has 0 and the unknown
        // word 4.
        assertEquals("[1, 1, 1, 0, 4]", java.util.Arrays.toString(types));
        assertEquals("N RBT MYFARM UN872 XYZZY", stored(app, f.fpl_created).temporary_route);

        // erase the last character of RBT: that tag goes, with its point
        TagsEditText tet = a.findViewById(R.id.tet_route);
        // The index just past "RBT"; deleting its last character removes that tag and its point,
        // and the shorter route is stored.
        int end = tet.getText().toString().indexOf("RBT") + 3;
        tet.getText().delete(end - 1, end);
        idle();
        assertEquals("N MYFARM UN872 XYZZY", f.route);
        assertEquals(2, f.path_wpts.size());
        assertEquals("N MYFARM UN872 XYZZY", stored(app, f.fpl_created).temporary_route);
    }

    // The aircraft picker lists the stored aircraft; picking one sets the plan's aircraft,
    // "create" opens the aircraft editor for a result.
    @Test
    public void aircraft_is_picked_or_created() {
        AirMateAircraft ac = new AirMateAircraft();
        ac.name = "F-TEST";
        ac.code = "DR40";
        ac.color = "white";
        assertTrue(app.nat_hnd.push_uac(ac, false));
        setting("flight_edition", "1");
        AirMateFlight f = plan("LFPN", "LFPT");
        FlightPlanEditActivity a = open(f).get();
        click(a, R.id.textbox_plane);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView lv = d.getListView();
        // Entry 1 is the stored aircraft, shown as "name (code)"; entry 0 is the create entry used
        // below.
        assertEquals("F-TEST (DR40)", lv.getAdapter().getItem(1));
        shadowOf(lv).performItemClick(1);
        idle();
        assertEquals("F-TEST", f.aircraft_id);
        assertEquals("DR40", f.aircraft_type);
        assertEquals("white", f.aircraft_color);
        // Once an aircraft is picked, its edit button is enabled.
        assertTrue(a.findViewById(R.id.button_aircraft_edit).isEnabled());

        click(a, R.id.textbox_plane);
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        idle();
        Intent create = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(AircraftEditActivity.class.getName(), create.getComponent().getClassName());
        // The aircraft editor is started for a result, in add mode, with exit_result set.
        assertTrue(create.getBooleanExtra("add_mode", false));
        assertTrue(create.getBooleanExtra("exit_result", false));

        // the aircraft made there comes back by its registration and is picked
        AirMateAircraft made = new AirMateAircraft();
        made.name = "F-MADE";
        made.code = "SR22";
        // The aircraft is stored before the result arrives, so its registration can be found and
        // picked.
        assertTrue(app.nat_hnd.push_uac(made, false));
        shadowOf(a).receiveResult(create, Activity.RESULT_OK, new Intent().putExtra("result_code", "F-MADE"));
        idle();
        assertEquals("F-MADE", f.aircraft_id);
        assertEquals("F-MADE (SR22)", ((EditText) a.findViewById(R.id.textbox_plane)).getText().toString());
    }

    // Fly opens NavigationActivity and closes the editor; simulate keeps it.
    @Test
    public void fly_and_simulate_open_navigation() {
        setting("flight_edition", "1");
        FlightPlanEditActivity a = open(plan("LFPN", "LFPT")).get();
        // Play starts navigation with simulation_mode 1 and the editor stays open; start closes
        // the editor.
        click(a, R.id.button_play);
        Intent sim = shadowOf(a).getNextStartedActivity();
        assertEquals(NavigationActivity.class.getName(), sim.getComponent().getClassName());
        assertEquals(1, sim.getIntExtra("simulation_mode", 0));
        assertFalse(a.isFinishing());
        click(a, R.id.button_start);
        Intent fly = shadowOf(a).getNextStartedActivity();
        assertEquals(NavigationActivity.class.getName(), fly.getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    // The nav log lists each leg with distance, magnetic heading and time; the times follow
    // the plan's speed; back in the editor, a route tag can be removed.
    @Test
    public void navlog_lists_legs() {
        setting("flight_edition", "1");
        AirMateFlight f = plan("LFPN", "LFPT");
        f.speed = 100;
        f.set_route_from_str(app.nat_hnd, "RBT");
        FlightPlanEditActivity a = open(f).get();
        click(a, R.id.button_navlog);
        ListView lv = a.findViewById(R.id.lview);
        // Six rows: origin, leg, RBT, leg, destination, then the total row.
        assertEquals(6, lv.getAdapter().getCount());   // LFPN, leg, RBT, leg, LFPT, total
        View leg = lv.getAdapter().getView(1, null, lv);
        AirMateNavLogLegItem item = (AirMateNavLogLegItem) lv.getAdapter().getItem(1);
        // The heading is shown as a whole number followed by a degree sign.
        assertEquals(Math.round(item.hdgm) + "°", ((TextView) leg.findViewById(R.id.text_data_mag)).getText().toString());
        assertEquals(AirMateApplication.get_duration_str(item.ete), ((TextView) leg.findViewById(R.id.text_data_ete)).getText().toString());
        assertEquals("RBT", ((TextView) lv.getAdapter().getView(2, null, lv).findViewById(R.id.text_title_main)).getText().toString());
        long ete_100 = item.ete;
        f.speed = 200;
        click(a, R.id.button_edit);
        click(a, R.id.button_navlog);
        lv = a.findViewById(R.id.lview);
        // Doubling the speed halves each leg's time, within 2 s.
        assertEquals(ete_100 / 2.0, ((AirMateNavLogLegItem) lv.getAdapter().getItem(1)).ete, 2);

        // back in the editor, the route's tag can be removed
        click(a, R.id.button_edit);
        TagsEditText tet = a.findViewById(R.id.tet_route);
        // Deleting the character at index 2 breaks the lone RBT tag, so the route empties and its
        // point goes.
        tet.getText().delete(2, 3);
        idle();
        assertEquals("", f.route);
        assertEquals(0, f.path_wpts.size());
    }

    // Nav log rules: leg distances along the route, magnetic heading = true bearing minus the
    // declination (WMM), leg time from the speed rounded to whole m/s, totals summed.
    @Test
    public void navlog_rules() {
        AirMateFlight f = plan("LFPN", "LFPT");
        f.speed = 120;
        // "DCT" adds no point, so there are still two legs and six rows.
        f.set_route_from_str(app.nat_hnd, "DCT RBT");
        ArrayList<AirMateNavLogLegItem> items = f.get_navlog_leg_items();
        assertEquals(6, items.size());
        AirMateNavLogLegItem leg1 = items.get(1), leg2 = items.get(3), total = items.get(5);
        org.osmdroid.util.GeoPoint lfpn = new org.osmdroid.util.GeoPoint(48.7519, 2.1061);
        org.osmdroid.util.GeoPoint rbt = new org.osmdroid.util.GeoPoint(48.6536, 1.9983);
        assertEquals(AirMateApplication.get_dist_points_meters(lfpn, rbt), leg1.dist, 1);
        // Declination at RBT for 2017.0, at altitude 0.
        double decl = new TSAGeoMag().getDeclination(48.6536, 1.9983, 2017.0, 0);
        assertTrue(decl > 0 && decl < 3);   // a little east in the Paris area
        double hdg = AirMateApplication.get_bearing_points(lfpn, rbt) - decl;
        // A negative heading is wrapped by adding 360, keeping it in the range 0 to 360.
        assertEquals(Math.round(hdg < 0 ? hdg + 360 : hdg), leg1.hdgm, 0);
        // 120 kt × 1852 m / 3600 s ≈ 61.73 m/s, rounded to 62; each leg's time is its distance
        // divided by 62, rounded.
        assertEquals(62, leg1.speed, 0);   // 120 kt
        assertEquals(Math.round(leg1.dist / 62), leg1.ete);
        assertEquals(leg1.dist + leg2.dist, total.dist, 1e-6);
        assertEquals(leg1.ete + leg2.ete, total.ete);
        // The total row adds up the leg distances and times, and its distance matches
        // get_distance_m().
        assertEquals(f.get_distance_m(), total.dist, 1e-6);
        // A plan with no key points gives an empty nav log.
        assertTrue(new AirMateFlight().get_navlog_leg_items().isEmpty());
    }

    // Route rules: key points take airports first, then user waypoints; unknown codes are refused.
    @Test
    public void key_point_rules() {
        AirMateWaypoint w = new AirMateWaypoint();
        w.type = 88;
        w.name = "STRIP";
        w.latitude = 49.0;
        w.longitude = 2.2;
        assertTrue(app.nat_hnd.uwpt(w));
        AirMateFlight f = new AirMateFlight();
        // Codes are matched case-insensitively; an airport is tried first, giving type 42, and the
        // plan is not defined until the destination is set too.
        assertTrue(f.set_key_point(app.nat_hnd, 0, "lfpn"));
        assertEquals(42, f.origin_wpt.type);
        assertFalse(f.is_defined);
        // "strip" matches no airport, so it resolves to the user waypoint, with its stored name
        // "STRIP".
        assertTrue(f.set_key_point(app.nat_hnd, 1, "strip"));
        assertEquals("STRIP", f.destination);
        assertEquals(88, f.destination_wpt.type);
        assertTrue(f.is_defined);
        // An unknown code is refused and the alternate stays empty.
        assertFalse(f.set_key_point(app.nat_hnd, 2, "ZZZZ"));
        assertEquals("", f.alt1);
    }
}
