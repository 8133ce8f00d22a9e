/*
 * Lets the user edit the performance, fuel, cost and flag data of the aircraft held in
 * app.current_aircraft_edit, using a preference screen built from R.xml.aircraftedit_perf.
 * onCreate reads the active profile's unit codes, loads the airport list and installs an
 * AirMateSettingsFragment. When that fragment is created, it registers this activity for
 * SharedPreferences changes and calls update_current_content to fill every preference from the
 * aircraft. Each later edit arrives in onSharedPreferenceChanged, is written into the aircraft by
 * update_aircraft_value (converted from display units) and is redrawn by update_current_content,
 * which raises updating_ui so its own writes are not fed back. The home airport comes from
 * AirportPickerHelper, either through its listener or through onActivityResult.
 */
package com.miriza.airmate.airmate;

import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

//==================================================================================================
public class AircraftEditPerfActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
    //----------------------------------------------------------------------------------------------
    private AirMateApplication app;

    /**
     * Resources for dialog texts, titles and unit abbreviations. It is assigned before any early
     * exit in onCreate, so later lookups find it set.
     */
    private Resources res;
    private AirportPickerHelper apt_picker;
    /**
     * settings_profile and active_settings stay null when the active profile has no settings
     * entry. Only the unit strings are read from them, and only in onCreate.
     */
    private String settings_profile;
    private AirMateSettings active_settings;
    /**
     * The preference fragment on screen. Every preference lookup goes through it, and
     * update_current_content uses it without a null check, so that method may only run once the
     * fragment exists.
     */
    private AirMateSettingsFragment current_fragment;
    private TextView tv_back;
    private ImageView img_back;
    private AirportPickerHelper.OnAirportPickedListener airport_pick_listener;
    /**
     * The same object as app.current_aircraft_edit. Edits are written straight into it, and onStop
     * stores the reference back.
     */
    private AirMateAircraft aircraft;
    /**
     * Basic airport data handed to the picker. onCreate closes the activity when it is null, so
     * the picker is never built without it.
     */
    private AirMateAirport[] airports;
    /**
     * Request code given to AirportPickerHelper and matched in onActivityResult to recognise the
     * airport search result among other activity results.
     */
    private static final int RESULT_AIRPORT_SEARCH = 42;
    /**
     * Attached to the airport preference on every update_current_content call. It routes the click
     * to on_clicked_preference, and returning true marks the click as handled.
     */
    private Preference.OnPreferenceClickListener listener_click;


    //----------------------------------------------------------------------------------------------
    private String unit_alt;
    /**
     * Unit codes of the active profile (unit_alt above belongs with them); each is "0" when the
     * profile has no settings or lacks the key. Entered values go through the get_*_global helpers
     * with these codes before storing, and stored values go through get_*_local before display.
     */
    private String unit_speed;
    private String unit_vs;
    private String unit_length;
    private String unit_distance;
    /**
     * Fuel unit code (0 to 4) that the fuel fields are currently expressed in. It is compared with
     * the new code when the fuel-unit list changes, so get_converted_fuel_value knows the source
     * unit.
     */
    private double previous_fuel_unit;
    /**
     * True while update_current_content writes values into the preferences. Those writes persist
     * to SharedPreferences, so onSharedPreferenceChanged must ignore them to avoid re-entering
     * update_aircraft_value for every field.
     */
    private boolean updating_ui;



    //==============================================================================================
    // life cycle
    //----------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aircrafteditperf);

        // get our application
        res = getResources();
        app = (AirMateApplication) getApplication();
        // Stops here when the application reports a killed-and-resumed state. The fragment is then
        // never created, which is why onResume and onPause check current_fragment for null.
        if (!app.check_not_resume_killed_app(this)) return;

        // not currently refreshing the UI
        updating_ui = false;

        // keep a reference to the aircraft
        if (app.current_aircraft_edit == null) { finish(); return; }
        aircraft = app.current_aircraft_edit;

        // the settings describe the current profile
        if (app.settings == null) app.settings = app.nat_hnd.get_sts();
        // Without a settings entry for the active profile, every unit code falls back to "0", the
        // same default used for keys missing from an existing profile.
        if (app.settings.settings.get(app.settings.active_profile) == null)
            { unit_alt = unit_speed = unit_vs = unit_length = unit_distance = "0"; }
        else
        {
            settings_profile = app.settings.active_profile;
            active_settings = app.settings.settings.get(settings_profile);
            unit_speed = active_settings.get("speed_unit", "0");
            unit_alt = active_settings.get("altitude_unit", "0");
            unit_vs = active_settings.get("vs_unit", "0");
            unit_length = active_settings.get("length_unit", "0");
            unit_distance = active_settings.get("distance_unit", "0");
        }
        // for changing the units properly
        previous_fuel_unit = aircraft.fuel_unit;

        // load airports for picker
        airports = app.get_airports_basic_data();
        // Without airport data the picker cannot be built, so the editor closes instead of showing
        // a screen with a broken airport preference.
        if (airports == null) { finish(); return; }

        // allocate the airport helper (for the "airport" picker) and the preferences
        setup_ui();
    }

    //----------------------------------------------------------------------------------------------
    private void setup_ui()
    {
        // The helper receives this activity and RESULT_AIRPORT_SEARCH, so an airport search it
        // launches returns through onActivityResult.
        apt_picker = new AirportPickerHelper(app, getApplicationContext(), this, RESULT_AIRPORT_SEARCH, airports);

        tv_back = findViewById(R.id.text_topmenu_back);
        img_back = findViewById(R.id.img_topmenu_back);
        // Leaving does not save explicitly. Each edit has already been applied to the aircraft
        // object, and onStop puts that object back into the application.
        View.OnClickListener back_listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // just quit (will save the data on stop)
                finish();
            }
        };
        // The arrow image and the text label share one listener, so either one closes the screen.
        tv_back.setOnClickListener(back_listener);
        img_back.setOnClickListener(back_listener);

        // Built once here but attached to the airport preference during each refresh, because the
        // fragment's preferences exist only after it has inflated them.
        listener_click = new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference pref)
            {
                on_clicked_preference(pref);
                return true;
            }
        };

        // An airport chosen in the helper's dialog arrives here as an ICAO string and goes through
        // the same path as a result from onActivityResult.
        airport_pick_listener = new AirportPickerHelper.OnAirportPickedListener() {
            @Override
            public void onAirportPicked(String icao) {
                // update the home airport value
                handle_home_apt_picked(icao);
            }
        };
        apt_picker.setOnAirportPickedListener(airport_pick_listener);

        // reset existing preference fragment (if existing)
        if (current_fragment != null)
        {
            // Removes a previous fragment so two preference screens never stack in
            // settings_wrapper. On a fresh activity current_fragment is still null, so this step
            // is skipped.
            FragmentTransaction ft = this.getFragmentManager().beginTransaction();
            ft.remove(current_fragment);
            ft.commit();
            current_fragment = null;
        }

        // and now create a new one with the proper fragment id
        Bundle args = new Bundle();
        // The layout id travels as the "resid" argument. The fragment reads it in its onCreate,
        // after setArguments has run.
        args.putInt("resid", R.xml.aircraftedit_perf);
        current_fragment = new AirMateSettingsFragment();
        current_fragment.setArguments(args);

        // add a fragment to the preferences wrapper
        FragmentTransaction ft = this.getFragmentManager().beginTransaction();
        // The commit is not executed immediately, so the preferences are not filled here. The
        // fragment's onCreate calls update_current_content once it has inflated them.
        ft.replace(R.id.settings_wrapper, current_fragment);
        ft.commit();
    }

    //----------------------------------------------------------------------------------------------
    void handle_home_apt_picked(String icao)
    {
        // guards
        icao = icao.trim().toUpperCase();
        // The code is trimmed and upper-cased first, so " eddf " is stored as "EDDF". Blank input
        // leaves home_apt unchanged and skips the refresh.
        if (icao.equals("")) return;

        // save the new home
        aircraft.home_apt = icao;

        // refresh the UI
        update_current_content();
    }


    //----------------------------------------------------------------------------------------------
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key_preference)
    {
        // test guards
        if (updating_ui) return;
        // Each change made outside a refresh is copied into the aircraft by update_aircraft_value,
        // which then redraws the whole screen so units and dependent fields stay consistent.
        update_aircraft_value(key_preference);
    }
    /**
     * Only the home airport preference opens the picker dialog. Clicks on any other key, or before
     * the helper exists, do nothing.
     */
    public void on_clicked_preference(Preference pref)
    {
        // test guards
        if (pref == null) return;
        if (!pref.getKey().equals("am_acftedit_airport")) return;
        if (apt_picker == null) return;

        apt_picker.display_dialog();
    }
    /**
     * The argument selects one of two roles. With false, it shows the rental agreement dialog;
     * this is called right after the rentable box is ticked. With true, it unticks the box; the
     * dialog's Cancel button calls this. Unticking persists to SharedPreferences, so
     * onSharedPreferenceChanged runs update_aircraft_value again, which clears flag value 2 and
     * redraws the screen with the rental cost disabled.
     */
    void handle_enabled_rentable(boolean enabled)
    {
        // the user refused the agreement
        if (enabled) {
            // we need to force reset the rentability flag
            CheckBoxPreference checkbox = (CheckBoxPreference) current_fragment.findPreference("am_acftedit_rentable");
            if (checkbox != null) checkbox.setChecked(false);

            return;
        }

        // ask the user to accept a rental agreement
        final DialogInterface.OnClickListener agreement_listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Only Cancel reverts the choice. Accept does nothing further, because the
                // rentable flag was already set before the dialog appeared.
                if (which == DialogInterface.BUTTON_NEGATIVE)
                {
                    handle_enabled_rentable(true);
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(res.getString(R.string.aircrafts_rental_agreement));
        builder.setMessage(res.getString(R.string.aircrafts_rental_agreement_full));
        builder.setPositiveButton(res.getString(R.string.accept), agreement_listener);
        builder.setNegativeButton(res.getString(R.string.cancel), agreement_listener);
        AlertDialog dialog = builder.create();

        // The rentable flag is already set while the dialog is shown. It stays set unless the
        // negative button is pressed, including when the dialog is dismissed without a button.
        dialog.show();
    }



    //----------------------------------------------------------------------------------------------
    private void update_aircraft_value(String key_preference)
    {
        // get the proper preference object and convert to string
        String s_value;
        // For list and text preferences, d_value keeps -1.0 when the value does not parse as a
        // number (for example, empty text), and that -1.0 is what the chain below stores.
        double d_value = -1.0;
        boolean b_value = false;

        // The key alone decides the preference type. These three are list preferences; the
        // currency list is parsed like the others, but only its string value is used later.
        if (key_preference.equals("am_acftedit_fuel_unit") ||
            key_preference.equals("am_acftedit_seats") ||
            key_preference.equals("am_acftedit_currency"))
        {
            // list preference
            ListPreference curpref = (ListPreference) current_fragment.findPreference(key_preference);
            if (curpref == null) return;

            s_value = curpref.getValue().toString().trim();
            // force numeric verification
            try { d_value = Double.parseDouble(s_value);} catch (Exception e) {}
        }
        else if (key_preference.equals("am_acftedit_rentable") ||
                 key_preference.equals("am_acftedit_pressurized") ||
                 key_preference.equals("am_acftedit_cost_includes_fuel"))
        {
            // checkbox preference
            CheckBoxPreference curpref = (CheckBoxPreference) current_fragment.findPreference(key_preference);
            b_value = curpref.isChecked();

            // Checkbox keys carry their value only in b_value. s_value and d_value are set here
            // only so they are defined for the code below.
            s_value = "";
            d_value = 0.0;
        }
        else
        {
            // try to force this as a long edit preference
            LongEditTextPreference curpref = null;
            // Any other key is treated as a LongEditTextPreference. A key bound to another
            // preference type throws in the cast and is ignored, as is a key not found in the
            // fragment.
            try { curpref = (LongEditTextPreference) current_fragment.findPreference(key_preference); }
            catch (Exception e) {}
            if (curpref == null) return;

            // In the chain below, fuel quantities, costs and the glide ratio are stored exactly as
            // entered, in the aircraft's own fuel unit and currency. Speeds, altitudes, vertical
            // speeds, lengths and distances pass through the get_*_global helpers with the
            // profile's unit code. The rental cost is truncated to an int (123.9 becomes 123), and
            // the stall speed is stored as text in the perf map.
            s_value = curpref.getText();
            // force numeric verification
            try { d_value = Double.parseDouble(s_value); } catch (Exception e) {}
        }

        // FUEL unit (converts all fuel values to the new unit)
        if (key_preference.equals("am_acftedit_fuel_unit"))
        {
            // Changing the fuel unit rescales all six stored fuel quantities from
            // previous_fuel_unit to the new unit. For example, fuelcapacity 50 in unit 0 becomes
            // 189.27 in unit 2. This is a separate if, and the fuel-unit key matches none of the
            // branches that follow.
            aircraft.fuel_unit = (int) d_value;
            aircraft.fuelcapacity = get_converted_fuel_value(previous_fuel_unit, aircraft.fuel_unit, aircraft.fuelcapacity);
            aircraft.fuel_taxi = get_converted_fuel_value(previous_fuel_unit, aircraft.fuel_unit, aircraft.fuel_taxi);
            aircraft.climb_flow = get_converted_fuel_value(previous_fuel_unit, aircraft.fuel_unit, aircraft.climb_flow);
            aircraft.cruise_flow = get_converted_fuel_value(previous_fuel_unit, aircraft.fuel_unit, aircraft.cruise_flow);
            aircraft.descent_flow = get_converted_fuel_value(previous_fuel_unit, aircraft.fuel_unit, aircraft.descent_flow);
            aircraft.fuel_landing = get_converted_fuel_value(previous_fuel_unit, aircraft.fuel_unit, aircraft.fuel_landing);
            // Updated only after all six conversions, so every field uses the same source unit and
            // the next change starts from the unit now in force.
            previous_fuel_unit = aircraft.fuel_unit;
        }
        // FUEL
        if (key_preference.equals("am_acftedit_usable_fuel"))
            aircraft.fuelcapacity = d_value;
        else if (key_preference.equals("am_acftedit_range"))
            aircraft.range = AirMateApplication.get_distance_global(d_value, unit_distance);
        else if (key_preference.equals("am_acftedit_ceiling"))
            aircraft.ceiling = AirMateApplication.get_alt_global(d_value, unit_alt);
        else if (key_preference.equals("am_acftedit_stall_speed"))
            aircraft.set_perf("stall_speed_dirty", Double.toString(AirMateApplication.get_speed_global(d_value, unit_speed)));
        else if (key_preference.equals("am_acftedit_rental_cost"))
            aircraft.int_1 = (int)d_value;
        else if (key_preference.equals("am_acftedit_operating_cost"))
            aircraft.cost = d_value;
        else if (key_preference.equals("am_acftedit_fuel_taxi"))
            aircraft.fuel_taxi = d_value;
        // CLIMB
        else if (key_preference.equals("am_acftedit_takeoff_roll"))
            aircraft.min_takeoff_roll = AirMateApplication.get_length_global(d_value, unit_length);
        else if (key_preference.equals("am_acftedit_takeoff_distance"))
            aircraft.min_takeoff_dist = AirMateApplication.get_length_global(d_value, unit_length);
        else if (key_preference.equals("am_acftedit_climb_speed"))
            aircraft.climb_speed = AirMateApplication.get_speed_global(d_value, unit_speed);
        else if (key_preference.equals("am_acftedit_climb_rate"))
            aircraft.climb_vs = AirMateApplication.get_vs_global(d_value, unit_vs);
        else if (key_preference.equals("am_acftedit_climb_fuel"))
            aircraft.climb_flow = d_value;
        // CRUISE
        else if (key_preference.equals("am_acftedit_cruise_speed"))
            aircraft.cruise_speed = AirMateApplication.get_speed_global(d_value, unit_speed);
        else if (key_preference.equals("am_acftedit_cruise_fuel"))
            aircraft.cruise_flow = d_value;
        else if (key_preference.equals("am_acftedit_cruise_altitude"))
            aircraft.default_alt = AirMateApplication.get_alt_global(d_value, unit_alt);
        // DESCENT
        else if (key_preference.equals("am_acftedit_descent_speed"))
            aircraft.descent_speed = AirMateApplication.get_speed_global(d_value, unit_speed);
        else if (key_preference.equals("am_acftedit_descent_rate"))
            aircraft.descent_vs = AirMateApplication.get_vs_global(d_value, unit_vs);
        else if (key_preference.equals("am_acftedit_descent_fuel"))
            aircraft.descent_flow = d_value;
        // GLIDE
        else if (key_preference.equals("am_acftedit_glide_best"))
            aircraft.glide_speed = AirMateApplication.get_speed_global(d_value, unit_speed);
        else if (key_preference.equals("am_acftedit_glide_ratio"))
            aircraft.glide_ratio = d_value;
        // LANDING
        else if (key_preference.equals("am_acftedit_landing_roll"))
            aircraft.min_landing_roll = AirMateApplication.get_length_global(d_value, unit_length);
        else if (key_preference.equals("am_acftedit_landing_distance"))
            aircraft.min_landing_dist = AirMateApplication.get_length_global(d_value, unit_length);
        else if (key_preference.equals("am_acftedit_fuel_landing"))
            aircraft.fuel_landing = d_value;
        // OTHER
        else if (key_preference.equals("am_acftedit_seats"))
            aircraft.seats = (int) d_value;
        else if (key_preference.equals("am_acftedit_currency"))
        {
            // Only "EUR" is kept. Any other list value becomes "USD", so the currency is always
            // one of the two.
            if (s_value.equals("EUR")) aircraft.currency = "EUR";
            else aircraft.currency = "USD";
        }
        else if (key_preference.equals("am_acftedit_rentable"))
        {
            // Flag values: 1 = cost includes fuel, 2 = rentable, 4 = pressurized. Setting with |=
            // and clearing with &= ~ leaves the other bits alone; for example, flags 5 with
            // rentable ticked becomes 7. Ticking also opens the agreement dialog after this chain,
            // and the refresh then enables the rental cost.
            if (b_value) aircraft.flags |= 2;
            else aircraft.flags &= ~2;
        }
        else if (key_preference.equals("am_acftedit_pressurized"))
        {
            // Value 4 marks a pressurized aircraft. update_current_content reads it back as (flags
            // >> 2) & 1.
            if (b_value) aircraft.flags |= 4;
            else aircraft.flags &= ~4;
        }
        else if (key_preference.equals("am_acftedit_cost_includes_fuel"))
        {
            // Value 1 is the lowest bit. update_current_content reads it back as (flags >> 0) & 1.
            if (b_value) aircraft.flags |= 1;
            else aircraft.flags &= ~1;
        }

        // handle special case
        if (key_preference.equals("am_acftedit_rentable") && b_value)
            handle_enabled_rentable(false);
        // and update the UI to reflect the changes
        update_current_content();
    }


    //----------------------------------------------------------------------------------------------
    protected void update_current_content()
    {
        // Raised before any setText or setChecked below and lowered only at the end, so the
        // listener ignores every write made during the refresh. Titles are refreshed first so the
        // fuel titles follow a fuel-unit change made just before.
        updating_ui = true;

        // refresh the titles with the current units
        update_titles_dialog();

        // USUAL INFORMATION
        Preference p_code = current_fragment.findPreference("am_acftedit_type");
        // The type code is only displayed here, trimmed and upper-cased. No branch of
        // update_aircraft_value changes it.
        if (p_code != null) p_code.setSummary(aircraft.code.trim().toUpperCase());
        Preference p_airport = current_fragment.findPreference("am_acftedit_airport");
        if (p_airport != null)
        {
            p_airport.setSummary(aircraft.home_apt.trim().toUpperCase());
            // The click listener is re-attached on each refresh. It is what lets this preference
            // open the airport picker instead of acting as a plain entry.
            p_airport.setOnPreferenceClickListener(listener_click);
        }

        // FUEL
        LongEditTextPreference clf_fuel_capacity = (LongEditTextPreference) current_fragment.findPreference("am_acftedit_usable_fuel");
        if (clf_fuel_capacity != null)
        {
            // Each edit field is handed this activity through set_changed_listener before its
            // value is written. Text and summary both use Double.toString, so a stored 50 shows as
            // "50.0".
            clf_fuel_capacity.set_changed_listener(this);
            clf_fuel_capacity.setText(Double.toString(aircraft.fuelcapacity));
            clf_fuel_capacity.setSummary(Double.toString(aircraft.fuelcapacity));
        }
        LongEditTextPreference clf_range = (LongEditTextPreference) current_fragment.findPreference("am_acftedit_range");
        if (clf_range != null)
        {
            clf_range.set_changed_listener(this);
            // Stored range goes through get_distance_local with the profile unit, the reverse
            // direction of the get_distance_global call used when saving, so the user always sees
            // and types values in the same unit.
            clf_range.setText(Double.toString(AirMateApplication.get_distance_local(aircraft.range, unit_distance)));
            clf_range.setSummary(Double.toString(AirMateApplication.get_distance_local(aircraft.range, unit_distance)));
        }
        LongEditTextPreference clf_ceiling = (LongEditTextPreference) current_fragment.findPreference("am_acftedit_ceiling");
        if (clf_ceiling != null)
        {
            clf_ceiling.set_changed_listener(this);
            clf_ceiling.setText(Double.toString(AirMateApplication.get_alt_local(aircraft.ceiling, unit_alt)));
            clf_ceiling.setSummary(Double.toString(AirMateApplication.get_alt_local(aircraft.ceiling, unit_alt)));
        }
        LongEditTextPreference clf_stall_speed = (LongEditTextPreference) current_fragment.findPreference("am_acftedit_stall_speed");
        if (clf_stall_speed != null)
        {
            // The stall speed lives as text in the perf map. Text that does not parse, including
            // null, leaves 0.0, which is then converted like any other speed.
            String s_stall_speed = aircraft.get_perf("stall_speed_dirty");
            double d_stall_speed = 0.0;
            try { d_stall_speed = Double.parseDouble(s_stall_speed); } catch (Exception e) {}
            s_stall_speed = Double.toString(AirMateApplication.get_speed_local(d_stall_speed, unit_speed));
            clf_stall_speed.set_changed_listener(this);
            clf_stall_speed.setText(s_stall_speed);
            clf_stall_speed.setSummary(s_stall_speed);
        }
        LongEditTextPreference clf_rental_cost = (LongEditTextPreference) current_fragment.findPreference("am_acftedit_rental_cost");
        if (clf_rental_cost != null)
        {
            clf_rental_cost.set_changed_listener(this);

            // can only change if acft is rentable
            if (((aircraft.flags >> 1) & 1) != 0)
            {
                // int_1 holds whole units, so 120 is shown as "120.0".
                clf_rental_cost.setText(Double.toString(aircraft.int_1));
                clf_rental_cost.setSummary(Double.toString(aircraft.int_1));
                clf_rental_cost.setEnabled(true);
            }
            else
            {
                // can't change it
                clf_rental_cost.setSummary("N/A");
                clf_rental_cost.setEnabled(false);
            }
        }
        LongEditTextPreference clf_operating_cost = (LongEditTextPreference) current_fragment.findPreference("am_acftedit_operating_cost");
        if (clf_operating_cost != null)
        {
            clf_operating_cost.set_changed_listener(this);
            clf_operating_cost.setText(Double.toString(aircraft.cost));
            clf_operating_cost.setSummary(Double.toString(aircraft.cost));
        }
        LongEditTextPreference clf_fuel_taxi = (LongEditTextPreference) current_fragment.findPreference("am_acftedit_fuel_taxi");
        if (clf_fuel_taxi != null)
        {
            clf_fuel_taxi.set_changed_listener(this);
            clf_fuel_taxi.setText(Double.toString(aircraft.fuel_taxi));
            clf_fuel_taxi.setSummary(Double.toString(aircraft.fuel_taxi));
        }
        // CLIMB
        LongEditTextPreference clt_takeoff_roll = (LongEditTextPreference) current_fragment.findPreference("am_acftedit_takeoff_roll");
        if (clt_takeoff_roll != null)
        {
            clt_takeoff_roll.set_changed_listener(this);
            clt_takeoff_roll.setText(Double.toString(AirMateApplication.get_length_local(aircraft.min_takeoff_roll, unit_length)));
            clt_takeoff_roll.setSummary(Double.toString(AirMateApplication.get_length_local(aircraft.min_takeoff_roll, unit_length)));
        }
        LongEditTextPreference clt_takeoff_distance = (LongEditTextPreference) current_fragment.findPreference("am_acftedit_takeoff_distance");
        if (clt_takeoff_distance != null)
        {
            clt_takeoff_distance.set_changed_listener(this);
            clt_takeoff_distance.setText(Double.toString(AirMateApplication.get_length_local(aircraft.min_takeoff_dist, unit_length)));
            clt_takeoff_distance.setSummary(Double.toString(AirMateApplication.get_length_local(aircraft.min_takeoff_dist, unit_length)));
        }
        LongEditTextPreference clt_climb_speed = (LongEditTextPreference) current_fragment.findPreference("am_acftedit_climb_speed");
        if (clt_climb_speed != null)
        {
            clt_climb_speed.set_changed_listener(this);
            clt_climb_speed.setText(Double.toString(AirMateApplication.get_speed_local(aircraft.climb_speed, unit_speed)));
            clt_climb_speed.setSummary(Double.toString(AirMateApplication.get_speed_local(aircraft.climb_speed, unit_speed)));
        }
        LongEditTextPreference clt_climb_rate = (LongEditTextPreference) current_fragment.findPreference("am_acftedit_climb_rate");
        if (clt_climb_rate != null)
        {
            clt_climb_rate.set_changed_listener(this);
            clt_climb_rate.setText(Double.toString(AirMateApplication.get_vs_local(aircraft.climb_vs, unit_vs)));
            clt_climb_rate.setSummary(Double.toString(AirMateApplication.get_vs_local(aircraft.climb_vs, unit_vs)));
        }
        LongEditTextPreference clt_climb_fuel = (LongEditTextPreference) current_fragment.findPreference("am_acftedit_climb_fuel");
        if (clt_climb_fuel != null)
        {
            clt_climb_fuel.set_changed_listener(this);
            clt_climb_fuel.setText(Double.toString(aircraft.climb_flow));
            clt_climb_fuel.setSummary(Double.toString(aircraft.climb_flow));
        }
        // CRUISE
        LongEditTextPreference cl_cruise_speed = (LongEditTextPreference) current_fragment.findPreference("am_acftedit_cruise_speed");
        if (cl_cruise_speed != null)
        {
            cl_cruise_speed.set_changed_listener(this);
            cl_cruise_speed.setText(Double.toString(AirMateApplication.get_speed_local(aircraft.cruise_speed, unit_speed)));
            cl_cruise_speed.setSummary(Double.toString(AirMateApplication.get_speed_local(aircraft.cruise_speed, unit_speed)));
        }
        LongEditTextPreference cl_cruise_fuel = (LongEditTextPreference) current_fragment.findPreference("am_acftedit_cruise_fuel");
        if (cl_cruise_fuel != null)
        {
            cl_cruise_fuel.set_changed_listener(this);
            cl_cruise_fuel.setText(Double.toString(aircraft.cruise_flow));
            cl_cruise_fuel.setSummary(Double.toString(aircraft.cruise_flow));
        }
        LongEditTextPreference cl_cruise_altitude = (LongEditTextPreference) current_fragment.findPreference("am_acftedit_cruise_altitude");
        if (cl_cruise_altitude != null)
        {
            cl_cruise_altitude.set_changed_listener(this);
            cl_cruise_altitude.setText(Double.toString(AirMateApplication.get_alt_local(aircraft.default_alt, unit_alt)));
            cl_cruise_altitude.setSummary(Double.toString(AirMateApplication.get_alt_local(aircraft.default_alt, unit_alt)));
        }
        // DESCENT
        LongEditTextPreference ctd_descent_speed = (LongEditTextPreference) current_fragment.findPreference("am_acftedit_descent_speed");
        if (ctd_descent_speed != null)
        {
            ctd_descent_speed.set_changed_listener(this);
            ctd_descent_speed.setText(Double.toString(AirMateApplication.get_speed_local(aircraft.descent_speed, unit_speed)));
            ctd_descent_speed.setSummary(Double.toString(AirMateApplication.get_speed_local(aircraft.descent_speed, unit_speed)));
        }
        LongEditTextPreference ctd_descent_rate = (LongEditTextPreference) current_fragment.findPreference("am_acftedit_descent_rate");
        if (ctd_descent_rate != null)
        {
            ctd_descent_rate.set_changed_listener(this);
            ctd_descent_rate.setText(Double.toString(AirMateApplication.get_vs_local(aircraft.descent_vs, unit_vs)));
            ctd_descent_rate.setSummary(Double.toString(AirMateApplication.get_vs_local(aircraft.descent_vs, unit_vs)));
        }
        LongEditTextPreference ctd_descent_fuel = (LongEditTextPreference) current_fragment.findPreference("am_acftedit_descent_fuel");
        if (ctd_descent_fuel != null)
        {
            ctd_descent_fuel.set_changed_listener(this);
            ctd_descent_fuel.setText(Double.toString(aircraft.descent_flow));
            ctd_descent_fuel.setSummary(Double.toString(aircraft.descent_flow));
        }
        // GLIDE
        LongEditTextPreference ctd_glide_best = (LongEditTextPreference) current_fragment.findPreference("am_acftedit_glide_best");
        if (ctd_glide_best != null)
        {
            ctd_glide_best.set_changed_listener(this);
            ctd_glide_best.setText(Double.toString(AirMateApplication.get_speed_local(aircraft.glide_speed, unit_speed)));
            ctd_glide_best.setSummary(Double.toString(AirMateApplication.get_speed_local(aircraft.glide_speed, unit_speed)));
        }
        LongEditTextPreference ctd_glide_ratio = (LongEditTextPreference) current_fragment.findPreference("am_acftedit_glide_ratio");
        if (ctd_glide_ratio != null)
        {
            ctd_glide_ratio.set_changed_listener(this);
            ctd_glide_ratio.setText(Double.toString(aircraft.glide_ratio));
            ctd_glide_ratio.setSummary(Double.toString(aircraft.glide_ratio));
        }
        // LANDING
        LongEditTextPreference landing_roll = (LongEditTextPreference) current_fragment.findPreference("am_acftedit_landing_roll");
        if (landing_roll != null)
        {
            landing_roll.set_changed_listener(this);
            landing_roll.setText(Double.toString(AirMateApplication.get_length_local(aircraft.min_landing_roll, unit_length)));
            landing_roll.setSummary(Double.toString(AirMateApplication.get_length_local(aircraft.min_landing_roll, unit_length)));
        }
        LongEditTextPreference landing_distance = (LongEditTextPreference) current_fragment.findPreference("am_acftedit_landing_distance");
        if (landing_distance != null)
        {
            landing_distance.set_changed_listener(this);
            landing_distance.setText(Double.toString(AirMateApplication.get_length_local(aircraft.min_landing_dist, unit_length)));
            landing_distance.setSummary(Double.toString(AirMateApplication.get_length_local(aircraft.min_landing_dist, unit_length)));
        }
        LongEditTextPreference landing_fuel = (LongEditTextPreference) current_fragment.findPreference("am_acftedit_fuel_landing");
        if (landing_fuel != null)
        {
            landing_fuel.set_changed_listener(this);
            landing_fuel.setText(Double.toString(aircraft.fuel_landing));
            landing_fuel.setSummary(Double.toString(aircraft.fuel_landing));
        }

        // FUEL unit
        ListPreference clf_fuel_unit = (ListPreference) current_fragment.findPreference("am_acftedit_fuel_unit");
        if (clf_fuel_unit != null)
        {
            // guard
            if ((aircraft.fuel_unit < 0) || (aircraft.fuel_unit > 4))
                aircraft.fuel_unit = 0;

            // setValueIndex selects by position, so fuel_unit doubles as the list index.
            // Out-of-range codes are reset to 0 in the aircraft itself, not only on screen.
            clf_fuel_unit.setValueIndex(aircraft.fuel_unit);
            clf_fuel_unit.setSummary(get_fuel_unit_desc(aircraft.fuel_unit));
        }

        // OTHER
        ListPreference clf_seats = (ListPreference) current_fragment.findPreference("am_acftedit_seats");
        if (clf_seats != null)
        {
            // guard
            if (aircraft.seats < 0) aircraft.seats = 0;
            // Seats are clamped to 0..9 in the aircraft and then used directly as the list index;
            // a stored 12 becomes 9.
            if (aircraft.seats > 9) aircraft.seats = 9;

            clf_seats.setValueIndex(aircraft.seats);
            clf_seats.setSummary(clf_seats.getEntry());
        }
        ListPreference clf_currency = (ListPreference) current_fragment.findPreference("am_acftedit_currency");
        if (clf_currency != null)
        {
            // Index 1 is used for "EUR" and 0 for anything else, matching the EUR-or-USD rule
            // applied when saving.
            if (aircraft.currency.equals("EUR"))
                clf_currency.setValueIndex(1);
            else
                clf_currency.setValueIndex(0);

            clf_currency.setSummary(clf_currency.getEntry());
        }
        CheckBoxPreference cl_rentable = (CheckBoxPreference) current_fragment.findPreference("am_acftedit_rentable");
        if (cl_rentable != null)
        {
            // The checkboxes mirror the flag bits with the same masks used when saving: shift 1
            // for value 2, shift 2 for value 4 and shift 0 for value 1.
            if (((aircraft.flags >> 1) & 1) != 0)
                cl_rentable.setChecked(true);
            else
                cl_rentable.setChecked(false);
        }
        CheckBoxPreference cl_pressurized = (CheckBoxPreference) current_fragment.findPreference("am_acftedit_pressurized");
        if (cl_pressurized != null)
        {
            if (((aircraft.flags >> 2) & 1) != 0)
                cl_pressurized.setChecked(true);
            else
                cl_pressurized.setChecked(false);
        }
        CheckBoxPreference cl_cost_includes_fuel = (CheckBoxPreference) current_fragment.findPreference("am_acftedit_cost_includes_fuel");
        if (cl_cost_includes_fuel != null)
        {
            if (((aircraft.flags >> 0) & 1) != 0)
                cl_cost_includes_fuel.setChecked(true);
            else
                cl_cost_includes_fuel.setChecked(false);
        }

        // end handling of UI update
        updating_ui = false;
    }
    /**
     * Adds the unit abbreviation in parentheses to each title and after each dialog description,
     * so the user sees which unit to type. Fuel fields use the aircraft's own fuel unit; all other
     * fields use the profile units.
     */
    void update_titles_dialog()
    {
        // guard
        if (current_fragment == null) return;

        // unit abbreviations to append to the titles and dialog descriptions
        String fuel_unit = get_fuel_unit_desc(aircraft.fuel_unit);
        String alt_unit = AirMateApplication.get_alt_unit_ab(res, unit_alt);
        String speed_unit = AirMateApplication.get_speed_unit_ab(res, unit_speed);
        String vs_unit = AirMateApplication.get_vs_unit_ab(res, unit_vs);
        String len_unit = AirMateApplication.get_length_unit_ab(res, unit_length);
        String dist_unit = AirMateApplication.get_distance_unit_ab(res, unit_distance);

        // FUEL
        LongEditTextPreference clf_fuel_capacity = (LongEditTextPreference) current_fragment.findPreference("am_acftedit_usable_fuel");
        if (clf_fuel_capacity != null)
        {
            clf_fuel_capacity.setTitle(res.getString(R.string.aircrafts_fuel_capacity) + " (" + fuel_unit + ")");
            clf_fuel_capacity.setDialogDesc(res.getString(R.string.aircrafts_fuel_capacity_detail) + " " + fuel_unit);
        }
        LongEditTextPreference ctd_fuel_taxi = (LongEditTextPreference) current_fragment.findPreference("am_acftedit_fuel_taxi");
        if (ctd_fuel_taxi != null)
        {
            ctd_fuel_taxi.setTitle(res.getString(R.string.aircrafts_fuel_taxi) + " (" + fuel_unit + ")");
            ctd_fuel_taxi.setDialogDesc(res.getString(R.string.aircrafts_fuel_taxi_detail) + " " + fuel_unit);
        }
        LongEditTextPreference clt_climb_fuel = (LongEditTextPreference) current_fragment.findPreference("am_acftedit_climb_fuel");
        if (clt_climb_fuel != null)
        {
            clt_climb_fuel.setTitle(res.getString(R.string.aircrafts_climb_fuel) + " (" + fuel_unit + ")");
            clt_climb_fuel.setDialogDesc(res.getString(R.string.aircrafts_climb_fuel_detail) + " " + fuel_unit);
        }
        LongEditTextPreference cl_cruise_fuel = (LongEditTextPreference) current_fragment.findPreference("am_acftedit_cruise_fuel");
        if (cl_cruise_fuel != null)
        {
            cl_cruise_fuel.setTitle(res.getString(R.string.aircrafts_cruise_fuel) + " (" + fuel_unit + ")");
            cl_cruise_fuel.setDialogDesc(res.getString(R.string.aircrafts_cruise_fuel_detail) + " " + fuel_unit);
        }
        LongEditTextPreference ctd_descent_fuel = (LongEditTextPreference) current_fragment.findPreference("am_acftedit_descent_fuel");
        if (ctd_descent_fuel != null)
        {
            ctd_descent_fuel.setTitle(res.getString(R.string.aircrafts_descent_fuel) + " (" + fuel_unit + ")");
            ctd_descent_fuel.setDialogDesc(res.getString(R.string.aircrafts_descent_fuel_detail) + " " + fuel_unit);
        }
        LongEditTextPreference landing_fuel = (LongEditTextPreference) current_fragment.findPreference("am_acftedit_fuel_landing");
        if (landing_fuel != null)
        {
            landing_fuel.setTitle(res.getString(R.string.aircrafts_fuel_landing) + " (" + fuel_unit + ")");
            landing_fuel.setDialogDesc(res.getString(R.string.aircrafts_fuel_landing_detail) + " " + fuel_unit);
        }
        // currency
        String s_curr = aircraft.currency.trim().toUpperCase();
        // Any currency other than "EUR" is shown as USD, as elsewhere. The two cost fields only
        // get a new dialog description; their titles are left as inflated.
        if (!s_curr.equals("EUR")) s_curr = "USD";
        LongEditTextPreference clf_rental_cost = (LongEditTextPreference) current_fragment.findPreference("am_acftedit_rental_cost");
        if (clf_rental_cost != null)
        {
            clf_rental_cost.setDialogDesc(res.getString(R.string.aircrafts_rental_price_detail) + " " + s_curr);
        }
        LongEditTextPreference clf_operating_cost = (LongEditTextPreference) current_fragment.findPreference("am_acftedit_operating_cost");
        if (clf_operating_cost != null)
        {
            clf_operating_cost.setDialogDesc(res.getString(R.string.aircrafts_operating_costs_detail) + " " + s_curr);
        }
        // DESCENT
        LongEditTextPreference ctd_descent_speed = (LongEditTextPreference) current_fragment.findPreference("am_acftedit_descent_speed");
        if (ctd_descent_speed != null)
        {
            ctd_descent_speed.setTitle(res.getString(R.string.aircrafts_descent_speed) + " (" + speed_unit + ")");
            ctd_descent_speed.setDialogDesc(res.getString(R.string.aircrafts_descent_speed_detail) + " " + speed_unit);
        }
        LongEditTextPreference ctd_descent_rate = (LongEditTextPreference) current_fragment.findPreference("am_acftedit_descent_rate");
        if (ctd_descent_rate != null)
        {
            ctd_descent_rate.setTitle(res.getString(R.string.aircrafts_descent_rate) + " (" + vs_unit + ")");
            ctd_descent_rate.setDialogDesc(res.getString(R.string.aircrafts_descent_rate_detail) + " " + vs_unit);
        }
        // GLIDE
        LongEditTextPreference ctd_glide_best = (LongEditTextPreference) current_fragment.findPreference("am_acftedit_glide_best");
        if (ctd_glide_best != null)
        {
            ctd_glide_best.setTitle(res.getString(R.string.aircrafts_glide_best) + " (" + speed_unit + ")");
            ctd_glide_best.setDialogDesc(res.getString(R.string.aircrafts_glide_best_detail) + " " + speed_unit);
        }
        LongEditTextPreference clf_stall_speed = (LongEditTextPreference) current_fragment.findPreference("am_acftedit_stall_speed");
        if (clf_stall_speed != null)
        {
            clf_stall_speed.setTitle(res.getString(R.string.aircrafts_stall_speed_dirty) + " (" + speed_unit + ")");
            clf_stall_speed.setDialogDesc(res.getString(R.string.aircrafts_stall_speed_dirty_detail) + " " + speed_unit);
        }
        // CLIMB
        LongEditTextPreference clt_climb_speed = (LongEditTextPreference) current_fragment.findPreference("am_acftedit_climb_speed");
        if (clt_climb_speed != null)
        {
            clt_climb_speed.setTitle(res.getString(R.string.aircrafts_climb_speed) + " (" + speed_unit + ")");
            clt_climb_speed.setDialogDesc(res.getString(R.string.aircrafts_climb_speed_detail) + " " + speed_unit);
        }
        LongEditTextPreference clt_climb_rate = (LongEditTextPreference) current_fragment.findPreference("am_acftedit_climb_rate");
        if (clt_climb_rate != null)
        {
            clt_climb_rate.setTitle(res.getString(R.string.aircrafts_climb_rate) + " (" + vs_unit + ")");
            clt_climb_rate.setDialogDesc(res.getString(R.string.aircrafts_climb_rate_detail) + " " + vs_unit);
        }
        // CRUISE
        LongEditTextPreference cl_cruise_speed = (LongEditTextPreference) current_fragment.findPreference("am_acftedit_cruise_speed");
        if (cl_cruise_speed != null)
        {
            cl_cruise_speed.setTitle(res.getString(R.string.aircrafts_cruise_speed) + " (" + speed_unit + ")");
            cl_cruise_speed.setDialogDesc(res.getString(R.string.aircrafts_cruise_speed_detail) + " " + speed_unit);
        }
        LongEditTextPreference clf_range = (LongEditTextPreference) current_fragment.findPreference("am_acftedit_range");
        if (clf_range != null)
        {
            clf_range.setTitle(res.getString(R.string.aircrafts_range) + " (" + dist_unit + ")");
            clf_range.setDialogDesc(res.getString(R.string.aircrafts_range_detail) + " " + dist_unit);
        }
        LongEditTextPreference clf_ceiling = (LongEditTextPreference) current_fragment.findPreference("am_acftedit_ceiling");
        if (clf_ceiling != null)
        {
            clf_ceiling.setTitle(res.getString(R.string.aircrafts_service_ceiling) + " (" + alt_unit + ")");
            clf_ceiling.setDialogDesc(res.getString(R.string.aircrafts_service_ceiling_detail) + " " + alt_unit);
        }
        LongEditTextPreference clt_takeoff_roll = (LongEditTextPreference) current_fragment.findPreference("am_acftedit_takeoff_roll");
        if (clt_takeoff_roll != null)
        {
            clt_takeoff_roll.setTitle(res.getString(R.string.aircrafts_takeoff_roll) + " (" + len_unit + ")");
            clt_takeoff_roll.setDialogDesc(res.getString(R.string.aircrafts_takeoff_roll_detail) + " " + len_unit);
        }
        LongEditTextPreference clt_takeoff_distance = (LongEditTextPreference) current_fragment.findPreference("am_acftedit_takeoff_distance");
        if (clt_takeoff_distance != null)
        {
            clt_takeoff_distance.setTitle(res.getString(R.string.aircrafts_takeoff_distance) + " (" + len_unit + ")");
            clt_takeoff_distance.setDialogDesc(res.getString(R.string.aircrafts_takeoff_distance_detail) + " " + len_unit);
        }
        LongEditTextPreference cl_cruise_altitude = (LongEditTextPreference) current_fragment.findPreference("am_acftedit_cruise_altitude");
        if (cl_cruise_altitude != null)
        {
            cl_cruise_altitude.setTitle(res.getString(R.string.aircrafts_cruise_altitude) + " (" + alt_unit + ")");
            cl_cruise_altitude.setDialogDesc(res.getString(R.string.aircrafts_cruise_altitude_detail) + " " + alt_unit);
        }
        LongEditTextPreference landing_roll = (LongEditTextPreference) current_fragment.findPreference("am_acftedit_landing_roll");
        if (landing_roll != null)
        {
            landing_roll.setTitle(res.getString(R.string.aircrafts_landing_roll) + " (" + len_unit + ")");
            landing_roll.setDialogDesc(res.getString(R.string.aircrafts_landing_roll_detail) + " " + len_unit);
        }
        LongEditTextPreference landing_distance = (LongEditTextPreference) current_fragment.findPreference("am_acftedit_landing_distance");
        if (landing_distance != null)
        {
            landing_distance.setTitle(res.getString(R.string.aircrafts_landing_distance) + " (" + len_unit + ")");
            landing_distance.setDialogDesc(res.getString(R.string.aircrafts_landing_distance_detail) + " " + len_unit);
        }
    }

    /**
     * Converts through US gallons. The value is first multiplied by the source factor, then by the
     * target factor, then rounded to 2 decimals. For example, 10 from unit 1 to unit 2 gives 10 ×
     * 1.20095 = 12.0095 US gal, then × 3.78541 = 45.4609, rounded to 45.46. Code 0, or any other
     * unlisted code, is left unscaled in its step. Because each change is rounded, switching units
     * back and forth can drift by the rounding.
     */
    private double get_converted_fuel_value(double from_unit, double to_unit, double value)
    {
        // unit 0 = US gallons | 1 = imperial gallons | 2 = l | 3 = lb | 4 = kg

        // convert from the source unit to US gallons
        if (from_unit == 1) value = value * 1.20095;
        else if (from_unit == 2) value = value * 0.264172;
        else if (from_unit == 3) value = value * 0.149783034;
        else if (from_unit == 4) value = value * 0.330215065;

        // then convert from US gallons to the target unit
        if (to_unit == 1) value = value * 0.832674;
        else if (to_unit == 2) value = value * 3.78541;
        else if (to_unit == 3) value = value * 6.676323562;
        else if (to_unit == 4) value = value * 3.028329427;

        // and round to 2 decimals
        return Math.round(value * 100.0) / 100.0;
    }
    /**
     * Only a RESULT_OK result for RESULT_AIRPORT_SEARCH is used. The ICAO code is read from the
     * "result_code" extra, and an empty code is ignored. A missing extras bundle leaves the
     * aircraft unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // find out the result of the airport search activity
        if ( requestCode == RESULT_AIRPORT_SEARCH )
        {
            if (resultCode == RESULT_OK)
            {
                String result = getResources().getString(R.string.settings_not_specified);
                if (data.getExtras() != null)
                {
                    // get the result from the activity and update the stuff
                    result = data.getExtras().getString("result_code", "");
                    if (!result.equals(""))
                    {
                        // Uses the same path as the dialog listener, so trimming, upper-casing and
                        // the refresh apply to both ways of picking.
                        handle_home_apt_picked(result);
                    }
                }

                return;
            }
            else return;
        }
    }

    /**
     * Re-registers the listener that onPause removed, so edits are only picked up while this
     * activity is in front. The fragment's own onCreate also registers it when the screen is first
     * built.
     */
    @Override
    protected void onResume()
    {
        // mandatory
        super.onResume();

        // get our application
        if (!app.check_not_resume_killed_app(this)) return;

        // register this activity as the listener for sharedpreference changes
        if (current_fragment != null)
            if (current_fragment.getPreferenceManager() != null)
                if (current_fragment.getPreferenceManager().getSharedPreferences() != null)
                    current_fragment.getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }


    /**
     * Maps the fuel unit code to its abbreviation. Codes other than 1 to 4, including negatives,
     * fall back to the US gallon abbreviation.
     */
    private String get_fuel_unit_desc(int fuel_unit)
    {
        // 0 = US gal | 1 = imp gal | 2 = liter | 3 = lb | 4 = kg
        String fuel_unit_desc = res.getString(R.string.settings_volume_unit_usg_ab);
        if (fuel_unit == 1)
            fuel_unit_desc = res.getString(R.string.settings_volume_unit_impg_ab);
        else if (fuel_unit == 2)
            fuel_unit_desc = res.getString(R.string.settings_volume_unit_l_ab);
        else if (fuel_unit == 3)
            fuel_unit_desc = res.getString(R.string.settings_volume_unit_lb_ab);
        else if (fuel_unit == 4)
            fuel_unit_desc = res.getString(R.string.settings_volume_unit_kg_ab);

        return fuel_unit_desc;
    }

    /**
     * Unregistering here means preference writes made while the activity is paused never reach
     * update_aircraft_value.
     */
    @Override
    protected void onPause()
    {
        // unregister this activity as the listener for sharedpreference changes
        super.onPause();
        if (current_fragment != null)
            if (current_fragment.getPreferenceManager() != null)
                if (current_fragment.getPreferenceManager().getSharedPreferences() != null)
                    current_fragment.getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Stores the aircraft reference back for readers of current_aircraft_edit. Edits were applied
     * to this object as they were made, so nothing else needs copying.
     */
    @Override
    protected void onStop()
    {
        // mandatory
        super.onStop();

        // put our aircraft back to app reference
        app.current_aircraft_edit = aircraft;
    }


    //==============================================================================================
    public static class AirMateSettingsFragment extends PreferenceFragment
    {
        /**
         * Stays -1 until the "resid" argument is read, and addPreferencesFromResource receives
         * whatever value is here.
         */
        private int resource_id = -1;
        /**
         * The hosting activity. It receives SharedPreferences changes and is asked to fill the
         * screen once the preferences exist.
         */
        private AircraftEditPerfActivity parent;

        /**
         * Arguments are attached by setArguments after construction, so getArguments() is normally
         * null here and the id is read again in onCreate.
         */
        public AirMateSettingsFragment()
        {
            // get parameter value
            Bundle args = getArguments();
            if (args != null) { resource_id = args.getInt("resid", -1); }
        }

        /**
         * Inflates the screen, connects the parent activity to SharedPreferences changes and, only
         * when this is still the fragment the activity points to, fills it through
         * update_current_content, which is the first refresh of the values. The parent must be an
         * AircraftEditPerfActivity, or the cast fails.
         */
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            // mandatory
            super.onCreate(savedInstanceState);

            // get the parent activity
            parent = (AircraftEditPerfActivity) getActivity();

            // get parameter value
            Bundle args = getArguments();
            // Read before addPreferencesFromResource, so the inflated screen is the one chosen by
            // the activity through the "resid" argument.
            if (args != null) { resource_id = args.getInt("resid", -1); }

            // setup the content of the fragment
            addPreferencesFromResource(resource_id);

            // register our parent activity as the listener for sharedpreference changes
            if (getPreferenceManager() != null)
                if (getPreferenceManager().getSharedPreferences() != null)
                    getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(parent);

            // update the fragment content, after creating the actual screen
            if (parent.current_fragment == this) parent.update_current_content();
        }
    }
    //==============================================================================================
}
//==================================================================================================
