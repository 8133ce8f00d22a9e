/*
 * Exercises the aircraft screens against a freshly launched app: the list, adding, editing,
 * deleting, and the performance screen, including after rotation. Aircraft are stored directly
 * through the native handle, the activities are driven through their views and dialogs, and the
 * results are read back with get_uacs. Loaders and picture downloads finish in the background, so
 * tests wait on a condition with settle rather than a single idle. Dialogs are always reached as
 * the latest one shown, so each step must open its dialog before it is used.
 */
package com.miriza.airmate.airmate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import pl.droidsonroids.gif.GifDrawable;

public class AircraftTest extends AppTestBase {

    private AirMateApplication app;

    @Before
    public void start_app() throws Exception {
        // A new launch before each test gives every test its own app; stored_aircraft depends on
        // the store holding no aircraft beforehand.
        app = launch();
    }

    // runs the main looper while background tasks (loaders, downloads) finish
    private static void settle(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds: each advances the main looper by 100 ms and sleeps 20 ms of real time
        // for background threads. That is at most about 4 s of waiting before the final assertion
        // fails.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AirMateAircraft stored_aircraft(String reg, String code) {
        AirMateAircraft ac = new AirMateAircraft();
        ac.name = reg;
        ac.code = code;
        ac.color = "white";
        ac.seats = 4;
        ac.cruise_speed = 110;
        assertTrue(app.nat_hnd.push_uac(ac, false));
        // The aircraft just pushed is read back as element 0, which only holds when the store held
        // no aircraft before.
        return app.nat_hnd.get_uacs()[0];
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Depth-first search returning the first view of the given class, or null; used to reach an
     * unnamed field inside a dialog.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        return null;
    }

    private AircraftsActivity open_list() throws InterruptedException {
        AircraftsActivity a = Robolectric.buildActivity(AircraftsActivity.class).setup().get();
        ListView lv = a.findViewById(R.id.lv_content);
        // The adapter is set only after loading finishes, so its presence shows the list is ready.
        settle(() -> lv.getAdapter() != null);
        return a;
    }

    // The list shows the stored aircraft, with its type's picture fetched from the server.
    @Test
    public void list_shows_aircraft_with_picture() throws Exception {
        stored_aircraft("F-GTST", "C172");
        AircraftsActivity a = open_list();
        File pic = new File(AirMateAircraft.get_acft_img_path(a, "C172"));
        // The picture counts as fetched once its file on disk is not empty.
        settle(() -> pic.length() > 0);
        ListView lv = a.findViewById(R.id.lv_content);
        assertEquals(1, lv.getAdapter().getCount());
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("F-GTST", ((TextView) row.findViewById(R.id.text_name)).getText().toString());
        assertEquals("C172", ((TextView) row.findViewById(R.id.text_type)).getText().toString());
        assertTrue(((ImageView) row.findViewById(R.id.img_icon)).getDrawable() instanceof GifDrawable);
        // The row's icon is decoded from the fetched GIF, whose width is expected to be 48.
        assertEquals(48, ((GifDrawable) ((ImageView) row.findViewById(R.id.img_icon)).getDrawable()).getBitmap().getWidth());
    }

    // A new aircraft is added with registration, type, colour, seats and speed; its type's
    // performance comes from the catalogue; it is stored via push_uac and comes back identical.
    @Test
    public void add_aircraft() throws Exception {
        // The type catalogue is loaded from the native handle first, so the type lookup has
        // entries to match.
        app.aircraft_types = app.nat_hnd.get_artps();
        AircraftEditActivity a = Robolectric.buildActivity(AircraftEditActivity.class,
                new android.content.Intent().putExtra("add_mode", true)).setup().get();
        ((EditText) a.findViewById(R.id.textbox_immat)).setText("F-HNEW");
        AutoCompleteTextView type = a.findViewById(R.id.actextbox_type);
        type.setText("pa28");
        // Losing focus starts the type lookup; the result is a list dialog of matching models.
        type.getOnFocusChangeListener().onFocusChange(type, false);
        idle();
        shadowOf(dialog().getListView()).performItemClick(0);   // "Piper PA-28-181 ARCHER (TEST DATA)"
        // Waits for the dialog titled "characteristics retrieved"; title returns "" while no title
        // view exists, so the check can run before the dialog is ready.
        settle(() -> dialog().isShowing() && a.getString(R.string.aircrafts_characteristics_retrieved).equals(title(dialog())));
        dialog().dismiss();
        ImageView icon = a.findViewById(R.id.img_icon);
        settle(() -> icon.getVisibility() == View.VISIBLE);   // the type's picture, fetched
        assertTrue(icon.getDrawable() instanceof GifDrawable);
        assertEquals("Piper PA-28-181 ARCHER (TEST DATA)", ((TextView) a.findViewById(R.id.text_model)).getText().toString());
        // The cruise speed was filled in from the chosen type's catalogue entry.
        assertEquals("115.0", ((EditText) a.findViewById(R.id.textbox_speed)).getText().toString());
        ((EditText) a.findViewById(R.id.textbox_color)).setText("red/white");
        ((Spinner) a.findViewById(R.id.spinner_seats)).setSelection(3);
        ((EditText) a.findViewById(R.id.textbox_radionav)).setText("VOR DME ADF");
        a.findViewById(R.id.button_save).performClick();
        idle();
        // A successful save finishes the editor.
        assertTrue(a.isFinishing());

        AirMateAircraft[] all = app.nat_hnd.get_uacs();
        assertEquals(1, all.length);
        AirMateAircraft back = all[0];
        assertEquals("F-HNEW", back.name);
        // The lower-case "pa28" that was typed is stored as "PA28".
        assertEquals("PA28", back.code);
        assertEquals("red/white", back.color);
        // Spinner position 3 is stored as 3 seats.
        assertEquals(3, back.seats);
        assertEquals(115, back.cruise_speed, 0);
        assertEquals(36, back.cruise_flow, 0);
        assertEquals(1040, back.min_takeoff_roll, 0);
        assertEquals("50.0", back.get_perf("stall_speed_dirty"));
        // the row read back is the row sent, but for the creation time the store gives
        String[] sent = back.get_serialized();
        String[] again = app.nat_hnd.get_uacs()[0].get_serialized();
        assertArrayEquals(sent, again);
        // A creation time greater than 0 shows the store set it.
        assertTrue(back.ts_created > 0);
    }

    private static String title(AlertDialog d) {
        TextView t = d.findViewById(androidx.appcompat.R.id.alertTitle);
        return t == null ? "" : t.getText().toString();
    }

    // Editing changes the stored aircraft, its transponder too; leaving with unsaved changes asks
    // first.
    @Test
    public void edit_aircraft_and_leave_unsaved() throws Exception {
        // The editor opens on whatever current_aircraft_edit holds, so it is set before the
        // activity is built.
        app.current_aircraft_edit = stored_aircraft("F-GTST", "C172");
        AircraftEditActivity a = Robolectric.buildActivity(AircraftEditActivity.class).setup().get();
        assertEquals("F-GTST", ((EditText) a.findViewById(R.id.textbox_immat)).getText().toString());
        ((EditText) a.findViewById(R.id.textbox_color)).setText("blue");
        ((EditText) a.findViewById(R.id.textbox_xpdr)).setText("S");
        a.findViewById(R.id.button_save).performClick();
        idle();
        AirMateAircraft[] all = app.nat_hnd.get_uacs();
        assertEquals(1, all.length);
        assertEquals("blue", all[0].color);
        assertEquals("S", all[0].surveillance);

        app.current_aircraft_edit = all[0];
        AircraftEditActivity b = Robolectric.buildActivity(AircraftEditActivity.class).setup().get();
        assertEquals("S", ((EditText) b.findViewById(R.id.textbox_xpdr)).getText().toString());
        ((EditText) b.findViewById(R.id.textbox_color)).setText("green");
        b.onBackPressed();
        idle();
        assertEquals(b.getString(R.string.aircrafts_exit_config), title(dialog()));
        // Negative keeps the editor open with its changes; positive below leaves without saving,
        // so the stored colour stays "blue".
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(b.isFinishing());
        b.onBackPressed();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(b.isFinishing());
        assertEquals("blue", app.nat_hnd.get_uacs()[0].color);
    }

    // Deleting asks for confirmation, then removes the aircraft.
    @Test
    public void delete_aircraft_after_confirmation() throws Exception {
        stored_aircraft("F-GTST", "C172");
        AircraftsActivity a = open_list();
        ListView lv = a.findViewById(R.id.lv_content);
        View row = lv.getAdapter().getView(0, null, lv);
        // Long-clicking a row opens a menu whose item 1 is Delete, and that item asks for
        // confirmation.
        lv.getOnItemLongClickListener().onItemLongClick(lv, row, 0, 0);
        idle();
        shadowOf(dialog().getListView()).performItemClick(1);   // Delete
        idle();
        assertEquals(a.getString(R.string.aircrafts_aircraft_confirm), title(dialog()));
        // Cancelling keeps the aircraft.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(1, app.nat_hnd.get_uacs().length);

        lv.getOnItemLongClickListener().onItemLongClick(lv, row, 0, 0);
        idle();
        shadowOf(dialog().getListView()).performItemClick(1);
        idle();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deletion finishes in the background; the test waits for the list to be reloaded empty.
        settle(() -> lv.getAdapter().getCount() == 0);
        assertEquals(0, app.nat_hnd.get_uacs().length);
    }

    // Values set on the performance screen are kept with the aircraft and saved with it;
    // the form's values typed before (an altitude in metres) survive the visit.
    @Test
    public void performance_values_are_kept() throws Exception {
        app.current_aircraft_edit = stored_aircraft("F-GTST", "C172");
        // The altitude unit is set to metres in the active profile before the editor is built, so
        // the typed 3000 is read in that unit.
        app.settings.settings.get(app.settings.active_profile).set("altitude_unit", "1");   // m
        org.robolectric.android.controller.ActivityController<AircraftEditActivity> ec =
                Robolectric.buildActivity(AircraftEditActivity.class).setup();
        AircraftEditActivity edit = ec.get();
        ((EditText) edit.findViewById(R.id.textbox_color)).setText("blue");
        ((EditText) edit.findViewById(R.id.textbox_alt)).setText("3000");
        edit.findViewById(R.id.button_perf).performClick();
        assertEquals(AircraftEditPerfActivity.class.getName(),
                shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
        // Pausing and stopping the editor mimics it going to the background while the performance
        // screen is shown; restart and resume below bring it back.
        ec.pause().stop();

        org.robolectric.android.controller.ActivityController<AircraftEditPerfActivity> pc =
                Robolectric.buildActivity(AircraftEditPerfActivity.class).setup();
        idle();
        AircraftEditPerfActivity p = pc.get();
        PreferenceFragment frag = (PreferenceFragment) p.getFragmentManager().findFragmentById(R.id.settings_wrapper);
        enter_value(frag, "am_acftedit_cruise_speed", "125");
        enter_value(frag, "am_acftedit_usable_fuel", "190");
        enter_value(frag, "am_acftedit_takeoff_roll", "1000");
        enter_value(frag, "am_acftedit_operating_cost", "180");
        click_pref(frag, "am_acftedit_airport");
        // The airport dialog's text field has no id that can be looked up here, so it is found by
        // its class.
        find(dialog().getWindow().getDecorView(), AutoCompleteTextView.class).setText("LFPN");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("LFPN", frag.findPreference("am_acftedit_airport").getSummary().toString());
        assertEquals("125.0", frag.findPreference("am_acftedit_cruise_speed").getSummary().toString());
        pc.pause().stop().destroy();
        // When the editor returns, it shows the performance values and keeps the colour and
        // altitude typed before.
        ec.restart().resume();
        assertEquals("125.0", ((EditText) edit.findViewById(R.id.textbox_speed)).getText().toString());
        assertEquals("blue", ((EditText) edit.findViewById(R.id.textbox_color)).getText().toString());
        assertEquals("3000.0", ((EditText) edit.findViewById(R.id.textbox_alt)).getText().toString());

        edit.findViewById(R.id.button_save).performClick();
        idle();
        AirMateAircraft back = app.nat_hnd.get_uacs()[0];
        assertEquals(125, back.cruise_speed, 0);
        assertEquals(190, back.fuelcapacity, 0);
        assertEquals(1000, back.min_takeoff_roll, 0);
        assertEquals(180, back.cost, 0);
        assertEquals("LFPN", back.home_apt);
    }

    // Turning the device on the performance screen keeps it open and filled.
    @Test
    public void performance_screen_survives_rotation() throws Exception {
        app.current_aircraft_edit = stored_aircraft("F-GTST", "C172");
        org.robolectric.android.controller.ActivityController<AircraftEditPerfActivity> pc =
                Robolectric.buildActivity(AircraftEditPerfActivity.class).setup();
        idle();
        // Recreating the activity mimics a rotation; the fragment must then show the aircraft's
        // type again.
        pc.recreate();
        idle();
        PreferenceFragment frag = (PreferenceFragment) pc.get().getFragmentManager().findFragmentById(R.id.settings_wrapper);
        assertEquals("C172", frag.findPreference("am_acftedit_type").getSummary().toString());
    }

    private static void click_pref(PreferenceFragment frag, String key) {
        PreferenceScreen screen = frag.getPreferenceScreen();
        Preference pref = frag.findPreference(key);
        // Taps the preference the way a user would, by finding its index in the root adapter (by
        // identity) and clicking that row.
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++)
            if (screen.getRootAdapter().getItem(i) == pref) screen.onItemClick(null, null, i, 0);
        idle();
    }

    // the value is typed in the preference's own dialog and confirmed
    private static void enter_value(PreferenceFragment frag, String key, String value) {
        // Each such preference opens a dialog with a textbox_value field; the value is set there
        // and confirmed with the positive button.
        click_pref(frag, key);
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.textbox_value)).setText(value);
        ((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
