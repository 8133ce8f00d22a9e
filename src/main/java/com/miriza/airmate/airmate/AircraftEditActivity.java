/*
 * Creates or edits one aircraft through a form. Edit mode fills the form from the aircraft held in
 * app.current_aircraft_edit; add mode starts from a new AirMateAircraft. The form is read back
 * into that object before saving through app.nat_hnd.push_uac or before opening the performance
 * screen. Entering an ICAO type code matches models in app.aircraft_types, asks which model to
 * use, then fetches a performance profile in a background task and a GIF thumbnail through
 * DownloadHelper; both are cancelled when the type changes or the activity stops. The perfing flag
 * and app.current_aircraft_edit carry the aircraft to the performance screen and back.
 */
package com.miriza.airmate.airmate;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class AircraftEditActivity extends AppCompatActivity
{
    /**
     * Highest seat count offered; the spinner holds the strings "0" to "9", ten entries in all.
     */
    private final static int NB_SEATS_MAX = 9;

    private Resources res;

    private AirMateApplication app;
    /**
     * Settings of the active profile, or null when that profile has no entry; it supplies the
     * units and the sync choice.
     */
    private AirMateSettings active_settings;

    /**
     * Chosen once in onCreate from the "add_mode" extra and never changed afterwards.
     */
    private boolean add_mode;
    /**
     * Set just before the performance activity starts, so the next onResume knows to reload the
     * aircraft from app.current_aircraft_edit.
     */
    private boolean perfing;

    /**
     * In edit mode this is the same object as app.current_aircraft_edit, so read_values writes
     * straight into it.
     */
    private AirMateAircraft aircraft;

    private String unit_speed;
    private String unit_alt;

    private String[] aircraft_types_str;
    private ArrayAdapter<String> adapter_types;
    /**
     * Last trimmed, upper-cased type text handled, so losing focus without a change does not
     * trigger a new lookup or dialog.
     */
    private String previous_type;
    private ProfileDownloaderTask profile_downloader;
    /**
     * Models whose code matches the typed type; the model dialog lists them in this order, so a
     * dialog index is also an index here.
     */
    private ArrayList<AirMateAircraft> dropdown_models;

    private ArrayAdapter<String> seats_adapter;

    private DownloadHelper thumbnail_downloader;
    private DownloadHelper.OnDownloadFinishedListener thumbnails_dlfinished_listener;

    private int cur_value_share; // 1: me, 4: friends, 8: all

    /**
     * Whether a save also asks push_uac to sync; it is combined with network availability at save
     * time.
     */
    private boolean aircraftSync = false;

    /**
     * When true, the activity ends with setResult and a "result_code" extra instead of a plain
     * finish.
     */
    private boolean exit_result_mode;

    // Widgets
    private TextView tv_back;
    private TextView tv_title;
    private TextView tv_speed;
    private TextView tv_alt;
    private TextView tv_model;
    private ImageView iview_back;
    private GifImageView iview_icon;
    private AutoCompleteTextView actview_type;
    private EditText edit_immat;
    private EditText edit_desc;
    private EditText edit_speed;
    private EditText edit_alt;
    private EditText edit_color;
    private EditText edit_endurance;
    private EditText edit_radionav;
    private Spinner spinner_seats;
    private EditText edit_xpdr;
    private EditText edit_pbn;
    private EditText edit_survival;
    private Button btn_perf;
    private Button btn_save;
    private Button btn_me;
    private Button btn_friends;
    private Button btn_all;
    private View.OnClickListener ocl_share;

    private int btncolor_bg_enabled;
    private int btncolor_bg_disabled;
    private int btncolor_text_enabled;
    private int btncolor_text_disabled;

    /**
     * Sets up the screen, the mode and the units, then builds the UI; the edit-mode check must
     * come before any widget is filled from the aircraft.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aircraftedit);

        app = (AirMateApplication) getApplication();
        // Stops initialisation when the application check reports false; the fields below are then
        // never set.
        if (app.check_not_resume_killed_app(this) == false) return;

        // Resources
        res = getResources();

        // Operation mode flags
        add_mode = perfing = false;

        // Aircraft types autocompletetextview
        adapter_types = null;
        previous_type = "";

        // Model selection dropdown and aircraft profile downloader
        profile_downloader = null;
        dropdown_models = null;

        // Seats dropdown
        seats_adapter = null;

        // Aircraft image/icon downloader
        thumbnail_downloader = null;
        thumbnails_dlfinished_listener = null;

        // Share setting
        cur_value_share = 1;

        // Return mode
        exit_result_mode = false;

        // Retrieve extras
        if (getIntent().getExtras() != null)
        {
            // Both extras default to false, so a launch without extras is an edit of the current
            // aircraft with a plain finish.
            boolean add = getIntent().getExtras().getBoolean("add_mode", false);
            boolean exit_result = getIntent().getExtras().getBoolean("exit_result", false);
            if (add) add_mode = true;
            if (exit_result) exit_result_mode = true;
        }

        // Is internal Aircraft pointer valid
        if ((add_mode == false) && (app.current_aircraft_edit == null))
        {
            // Edit mode needs an aircraft to edit; without one the activity closes before setup_ui
            // runs.
            finish();
            return;
        }

        // Add mode? edit otherwise
        if (add_mode == false) aircraft = app.current_aircraft_edit;
        else aircraft = new AirMateAircraft();

        // Get settings: speed & altitude unit
        if (app.settings == null) app.settings = app.nat_hnd.get_sts();
        active_settings = app.settings.settings.get(app.settings.active_profile);
        if (active_settings == null)
        {
            // With no active profile settings, both units fall back to "0" and sync is enabled.
            unit_speed = "0";
            unit_alt = "0";
            aircraftSync = true;
        }
        else
        {
            unit_speed = active_settings.get("speed_unit", "0");
            unit_alt = active_settings.get("altitude_unit", "0");
            aircraftSync = active_settings.get_boolean("sync_aircrafts", true);
        }

        // UI
        setup_ui();
    }

    /**
     * The check below also runs after onCreate, when perfing is still false, so the first resume
     * never reloads the aircraft.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        if (app.check_not_resume_killed_app(this) == false) return;

        // Retrieve options from Aircraft Perf activity
        if ((aircraft != null) && (perfing) && (app.current_aircraft_edit != null))
        {
            // The performance screen may have stored a different object in
            // app.current_aircraft_edit, so the reference is taken again before the form is
            // refilled.
            aircraft = app.current_aircraft_edit;
            init_values();
        }
        // Cleared on every resume so that later resumes do not overwrite the form.
        if (perfing) perfing = false;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Nothing done
    }

    /**
     * Cancels both background jobs so that no result arrives while the activity is stopped; a
     * cancelled AsyncTask does not run onPostExecute.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Stop all running downloads
        stop_thumbnail_download();

        // Stop aircraft profile downloader
        if (profile_downloader != null)
        {
            if (profile_downloader.getStatus() == AsyncTask.Status.RUNNING)
                profile_downloader.cancel(true);
            profile_downloader = null;
        }
    }

    @Override
    public void onBackPressed()
    {
        // The back key goes through the same Yes/No confirmation as the top-menu back button.
        handle_exit(false);
    }

    //
    // UI
    //

    private void setup_ui()
    {
        // Retrieve widgets
        iview_back = (ImageView)findViewById(R.id.img_topmenu_back);
        tv_back = (TextView)findViewById(R.id.text_topmenu_back);
        tv_title = (TextView)findViewById(R.id.text_topmenu_title_center);
        iview_icon = (GifImageView)findViewById(R.id.img_icon);
        edit_immat = (EditText)findViewById(R.id.textbox_immat);
        actview_type = (AutoCompleteTextView)findViewById(R.id.actextbox_type);
        edit_desc = (EditText)findViewById(R.id.textbox_desc);
        edit_speed = (EditText)findViewById(R.id.textbox_speed);
        edit_alt = (EditText)findViewById(R.id.textbox_alt);
        edit_color = (EditText)findViewById(R.id.textbox_color);
        edit_endurance = (EditText)findViewById(R.id.textbox_endurance);
        edit_radionav = (EditText)findViewById(R.id.textbox_radionav);
        spinner_seats = (Spinner)findViewById(R.id.spinner_seats);
        edit_xpdr = (EditText)findViewById(R.id.textbox_xpdr);
        edit_pbn = (EditText)findViewById(R.id.textbox_pbn);
        edit_survival = (EditText)findViewById(R.id.textbox_survival);
        btn_perf = (Button)findViewById(R.id.button_perf);
        btn_save = (Button)findViewById(R.id.button_save);
        btn_me = (Button)findViewById(R.id.button_me);
        btn_friends = (Button)findViewById(R.id.button_friends);
        btn_all = (Button)findViewById(R.id.button_all);
        tv_speed = (TextView)findViewById(R.id.text_speed);
        tv_alt = (TextView)findViewById(R.id.text_alt);
        tv_model = (TextView)findViewById(R.id.text_model);
        // Enabled buttons show a blue background with white text, and disabled ones the inverse;
        // the two text colours reuse the background colours swapped.
        btncolor_bg_disabled = ContextCompat.getColor(this, R.color.white);
        btncolor_bg_enabled = ContextCompat.getColor(this, R.color.blue_controls);
        btncolor_text_enabled = btncolor_bg_disabled; // inverted
        btncolor_text_disabled = btncolor_bg_enabled;

        // Aircraft seating dropdown
        init_seats_spinner();

        // Thumbnail download callback
        thumbnails_dlfinished_listener = new DownloadHelper.OnDownloadFinishedListener()
        {
            @Override
            public void onDownloadFinished(boolean success, int downid, String filename)
            {
                handle_thumbnail_downloaded(success, filename);
            }
        };

        // Listeners - top menu
        View.OnClickListener listener_back = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                handle_exit(false);
            }
        };
        tv_back.setOnClickListener(listener_back);
        iview_back.setOnClickListener(listener_back);

        // Listeners - buttons: share and actions
        ocl_share = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Maps the tapped button to index 0 (me), 1 (friends) or 2 (all); a view that
                // matches none leaves the index at -1 and is ignored.
                int button_index = -1;
                if (v == btn_me) button_index = 0;
                else if (v == btn_friends) button_index = 1;
                else if (v == btn_all) button_index = 2;
                if (button_index >= 0) handle_click_share(button_index);
            }
        };
        btn_me.setOnClickListener(ocl_share);
        btn_friends.setOnClickListener(ocl_share);
        btn_all.setOnClickListener(ocl_share);
        View.OnClickListener listener_actions = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // One listener serves both action buttons, choosing the handler by view identity.
                if (v == btn_perf) handle_click_perf();
                else if (v == btn_save) handle_click_save();
            }
        };
        btn_save.setOnClickListener(listener_actions);
        btn_perf.setOnClickListener(listener_actions);

        //
        // Populate widgets
        //

        // Speed and altitude units
        tv_speed.setText(res.getString(R.string.flights_edit_speed_title) + " (" + AirMateApplication.get_speed_unit_ab(res, unit_speed) + ")");
        tv_alt.setText(res.getString(R.string.altitude) + " (" + AirMateApplication.get_alt_unit_ab(res, unit_alt) + ")");

        // Structure containing icao aircraft types/models
        int nb_items = (app.aircraft_types != null) ? app.aircraft_types.length : 0;
        String[] tab_icao = new String[nb_items];
        for (int k = 0; k < nb_items; k++) tab_icao[k] = app.aircraft_types[k].code;

        // Remove duplicates from array
        Set<String> hashset_icao = new HashSet<>(Arrays.asList(tab_icao));
        tab_icao = hashset_icao.toArray(new String[0]);
        aircraft_types_str = tab_icao;
        nb_items = aircraft_types_str.length;
        // HashSet order is undefined, so the codes are sorted to give the dropdown a stable
        // alphabetical order.
        Arrays.sort(aircraft_types_str);

        // Fill dropdown
        adapter_types = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, aircraft_types_str);
        actview_type.setAdapter(adapter_types);
        // The AllCaps filter upper-cases typed letters to match the upper-case codes.
        actview_type.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
        // The no-suggestions flag with the visible-password variation keeps the keyboard from
        // offering word suggestions while the user types codes.
        actview_type.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

        // Edit mode fills every field from the aircraft; add mode blanks them, selects seat entry
        // 0 ("0") and sets the share value to 1.
        if (add_mode == false) init_values();
        else
        {
            // Reset fields
            edit_immat.setText("");
            actview_type.setText("");
            edit_desc.setText("");
            edit_speed.setText("");
            edit_alt.setText("");
            edit_color.setText("");
            edit_endurance.setText("");
            edit_radionav.setText("");
            edit_xpdr.setText("");
            edit_pbn.setText("");
            edit_survival.setText("");
            tv_model.setText("");
            spinner_seats.setSelection(0);
            cur_value_share = 1;
        }

        // Dropdown list and auto-completion listener for Type ICAO EditText
        actview_type.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> l, View v, int position, long id)
            {
                // A pick from the list passes true, so the model dialog opens again even when the
                // same code is chosen twice.
                handle_changed_type(true);
            }
        });

        // Handle focus loss in AutoCompleteTextView
        actview_type.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                // Only focus loss triggers a lookup, and only when the text differs from
                // previous_type.
                if (hasFocus == false) handle_changed_type(false);
            }
        });

        // All other fields already filled by init_values()

        // Load aircraft thumbnail
        update_thumbnail_aircraft();
    }

    /**
     * Copies the downloaded performance figures onto the edited aircraft and then refreshes the
     * form; the registration, type, model and share setting are left as they are.
     */
    private void handle_profile_fetched(AirMateAircraft profile)
    {
        // A null aircraft means there is nothing to update.
        if ((profile == null) || (aircraft == null)) return;

        aircraft.engine = profile.engine;
        // The fuel unit is forced to 0 rather than copied, so the copied fuel figures are taken as
        // being in unit 0.
        aircraft.fuel_unit = 0;
        aircraft.cruise_speed = profile.cruise_speed;
        aircraft.cruise_flow = profile.cruise_flow;
        aircraft.fuelcapacity = profile.fuelcapacity;
        aircraft.ceiling = profile.ceiling;
        aircraft.climb_speed = profile.climb_speed;
        aircraft.climb_vs = profile.climb_vs;
        aircraft.climb_flow = profile.climb_flow;
        aircraft.descent_speed = profile.descent_speed;
        aircraft.descent_vs = profile.descent_vs;
        aircraft.descent_flow = profile.descent_flow;
        aircraft.min_takeoff_roll = profile.min_takeoff_roll;
        aircraft.min_takeoff_dist = profile.min_takeoff_dist;
        aircraft.min_landing_roll = profile.min_landing_roll;
        aircraft.min_landing_dist = profile.min_landing_dist;
        aircraft.weight = profile.weight;
        aircraft.empty_weight = profile.empty_weight;
        aircraft.range = profile.range;
        aircraft.glide_speed = profile.glide_speed;
        aircraft.glide_ratio = profile.glide_ratio;
        aircraft.seats = profile.seats;
        // The profile stores this figure under "stall_speed"; here it is written under
        // "stall_speed_dirty".
        aircraft.set_perf("stall_speed_dirty", profile.get_perf("stall_speed"));

        // Update gui values from updated aircraft class
        init_values();

        // Notification
        AirMateApplication.dialog_box_ok(this, res.getString(R.string.aircrafts_characteristics_retrieved),
                res.getString(R.string.aircrafts_characteristics_retrieved_full), 0);
    }

    // If newline is true, dropdown dialog box is present
    private void handle_changed_type(boolean newline)
    {
        // Get string
        String atc = actview_type.getText().toString().trim().toUpperCase();

        // Change detected?
        if ((newline == false) && (atc.equals(previous_type))) return;

        // Stop running downloader
        if (profile_downloader != null)
        {
            if (profile_downloader.getStatus() == AsyncTask.Status.RUNNING)
                profile_downloader.cancel(true);
            // Cancels any profile fetch for the old type so a late result cannot overwrite the
            // aircraft with the wrong profile.
            profile_downloader = null;
        }

        // Stop thumbnail download
        stop_thumbnail_download();

        // Backup previous val
        previous_type = atc;

        // Find matching model
        dropdown_models = new ArrayList<>();
        int nb_types = (app.aircraft_types != null) ? app.aircraft_types.length : 0;
        for (int k = 0; k < nb_types; k++)
            if (app.aircraft_types[k].code.trim().toUpperCase().equals(atc))
                dropdown_models.add(app.aircraft_types[k]);

        // No match
        if (dropdown_models.size() == 0)
        {
            // An unknown code shows an error and leaves aircraft.code unchanged; the bad text
            // stays in the field.
            AirMateApplication.dialog_box_ok(this, res.getString(R.string.aircrafts_bad_icao_type),
                    res.getString(R.string.aircrafts_bad_icao_type_full), 2);
            return;
        }
        // Save 'cleaned' icao
        aircraft.code = atc;

        // Dropdown specific model
        handle_dropdown_model();
    }

    /**
     * Shows a list dialog with one line per matching model, built from its manufacturer and name;
     * picking a line hands that model to handle_model_picked.
     */
    private void handle_dropdown_model()
    {
        // Nothing to offer when the list was never built or is empty.
        if (dropdown_models == null) return;
        if (dropdown_models.size() == 0) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                // Nothing done
            }
        });
        ArrayList<String> list_desc = new ArrayList<>();
        for (int i = 0; i < dropdown_models.size(); i++)
            list_desc.add(get_aircraft_name_desc(dropdown_models.get(i), true));
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, android.R.id.text1, list_desc);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (dropdown_models == null) return;
                // Guards the dialog index, since dropdown_models may have been rebuilt by another
                // type change while the dialog was open.
                if ((which < 0) || (which >= dropdown_models.size()))
                {
                    return;
                }
                AirMateAircraft picked_model = dropdown_models.get(which);
                handle_model_picked(picked_model);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Applies the chosen model to the aircraft and starts a profile fetch; leaving the dialog
     * without a pick changes nothing.
     */
    private void handle_model_picked(AirMateAircraft m)
    {
        // Load aircraft thumbnail
        update_thumbnail_aircraft();

        // Set model UI
        aircraft.model_name = m.name;
        // Only the name, manufacturer and engine count come from the model; performance figures
        // arrive later through handle_profile_fetched.
        aircraft.manufacturer = m.manufacturer;
        aircraft.nb_engines = m.nb_engines;
        tv_model.setText(get_aircraft_name_desc(aircraft, false));

        // Download profile
        if (app.is_network_available())
        {
            if (profile_downloader != null)
            {
                if (profile_downloader.getStatus() == AsyncTask.Status.RUNNING)
                    profile_downloader.cancel(true);
                profile_downloader = null;
            }
            profile_downloader = new ProfileDownloaderTask();
            // The profile is requested by aircraft.code, which handle_changed_type has just set;
            // the arguments must stay in the order application, activity, code that doInBackground
            // reads.
            profile_downloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app, this, aircraft.code);
        }
    }

    /**
     * Returns the launching intent with a "result_code" extra: the registration after a save, or
     * an empty string after a confirmed exit.
     */
    private void exit_with_result(String result)
    {
        Intent intent_return = this.getIntent();
        intent_return.putExtra("result_code", result);
        setResult(RESULT_OK, intent_return);
        finish();
    }

    /**
     * Copies the aircraft into every widget; it is called from setup_ui in edit mode, after a
     * profile download, and after returning from the performance screen.
     */
    private void init_values()
    {
        if (aircraft == null) return;

        // Edit text
        previous_type = aircraft.code;
        // Registration and description are only written when not empty, so an empty value leaves
        // whatever text the field already holds.
        if (aircraft.name.equals("") == false) edit_immat.setText(aircraft.name);
        actview_type.setText(aircraft.code);
        if (aircraft.description.equals("") == false) edit_desc.setText(aircraft.description);
        // Stored speed and altitude are converted to the user's units; read_values does the
        // reverse conversion.
        edit_speed.setText(Double.toString(AirMateApplication.get_speed_local(aircraft.cruise_speed, unit_speed)));
        edit_alt.setText(Double.toString(AirMateApplication.get_alt_local(aircraft.default_alt, unit_alt)));
        edit_color.setText(aircraft.color);
        edit_endurance.setText(aircraft.endurance);
        edit_radionav.setText(aircraft.additional_radio);
        edit_xpdr.setText(aircraft.surveillance);
        edit_pbn.setText(aircraft.pbn);
        edit_survival.setText(aircraft.survival);
        tv_model.setText(get_aircraft_name_desc(aircraft, false));

        // Share setting
        cur_value_share = aircraft.access_rights;
        // Stored rights 1, 4 and 8 highlight the me, friends and all buttons; any other value
        // becomes 1 with no button highlighted.
        if (aircraft.access_rights == 1) handle_click_share(0);
        else if (aircraft.access_rights == 4) handle_click_share(1);
        else if (aircraft.access_rights == 8) handle_click_share(2);
        else cur_value_share = 1;

        // Seats spinner
        if (seats_adapter == null) return;
        // A negative seat count is stored back as 0. A count above NB_SEATS_MAX has no entry,
        // getPosition gives -1, and the spinner stays where it was.
        if (aircraft.seats < 0) aircraft.seats = 0;
        int pos = seats_adapter.getPosition(Integer.toString(aircraft.seats));
        if (pos >= 0) spinner_seats.setSelection(pos);
    }

    /**
     * Builds a display label: the manufacturer with only its first letter upper case, then a space
     * and the name. With from_model the name is m.name, otherwise m.model_name; for example
     * "CESSNA" and "172" give "Cessna 172".
     */
    private String get_aircraft_name_desc(AirMateAircraft m, boolean from_model)
    {
        String desc = "";
        String manufacturer = m.manufacturer.trim();
        String name = (from_model) ? m.name.trim() : m.model_name.trim();
        // With an empty manufacturer the label is just the name and has no leading space.
        if (manufacturer.equals("") == false)
            desc += manufacturer.substring(0, 1).toUpperCase() + manufacturer.substring(1).toLowerCase() + " ";
        desc += name;
        return desc;
    }

    /**
     * Shows the type's GIF from local storage when it loads; otherwise the icon is hidden and,
     * with a network, a download starts whose callback shows it.
     */
    private void update_thumbnail_aircraft()
    {
        String acft = actview_type.getText().toString().trim().toUpperCase();
        if (acft.equals("") == true)
        {
            iview_icon.setVisibility(View.INVISIBLE);
            return;
        }

        // Get best suiting image path if existing
        boolean valid_acft_file = false;
        if (AirMateAircraft.check_image_acft(getApplicationContext(), acft, false) == true)
        {
            String local_filename = AirMateAircraft.get_acft_img_path(getApplicationContext(), acft);
            if (local_filename.equals("") == false)
            {
                GifDrawable gif_aircraft = null;
                // A file that fails to decode is treated as missing, which leads to a fresh
                // download.
                try { gif_aircraft = new GifDrawable(local_filename); } catch (Exception e) {}
                if (gif_aircraft != null)
                {
                    iview_icon.setImageDrawable(gif_aircraft);
                    iview_icon.setVisibility(View.VISIBLE);
                    valid_acft_file = true;
                }
            }
        }

        // Download missing aircraft image
        if ((valid_acft_file == false) && (app.is_network_available() == true))
        {
            String filename = AirMateAircraft.get_acft_img_path(getApplicationContext(), acft);
            String url = AirMateAircraft.get_acft_img_url(app, acft);
            // No download starts when either the local path or the URL comes back empty; the icon
            // simply stays hidden.
            if ((filename.equals("") == false) && (url.equals("") == false))
            {
                // Stop previous download
                stop_thumbnail_download();

                // Start download
                thumbnail_downloader = new DownloadHelper(getApplicationContext(), app);
                thumbnail_downloader.setOnDownloadFinishedListener(thumbnails_dlfinished_listener);
                thumbnail_downloader.run_download(url, filename);
            }
        }
        // The icon stays hidden while a download is in progress.
        if (valid_acft_file == false) iview_icon.setVisibility(View.INVISIBLE);
    }

    /**
     * Stops a running thumbnail download and drops the helper; it is safe to call when no helper
     * exists.
     */
    private void stop_thumbnail_download()
    {
        if (thumbnail_downloader != null)
        {
            if (thumbnail_downloader.is_running())
                thumbnail_downloader.stop_download();
            thumbnail_downloader = null;
        }
    }

    /**
     * Download callback: failure or an empty file name hides the icon, otherwise the file is
     * decoded and shown.
     */
    private void handle_thumbnail_downloaded(boolean success, String filename)
    {
        // Finalize
        if ((success == false) || (filename.equals("") == true))
            iview_icon.setVisibility(View.INVISIBLE);
        else
        {
            // Get gif drawable
            GifDrawable gif_drawable = null;
            try { gif_drawable = new GifDrawable(filename); } catch (Exception e) {}

            // Load and refresh image
            iview_icon.setImageDrawable(gif_drawable);
            iview_icon.setVisibility(View.VISIBLE);
        }
    }

    private void init_seats_spinner()
    {
        // Structure containing 0- NB_SEATS_MAX
        List<String> list = new ArrayList<>();
        for (int i = 0; i <= NB_SEATS_MAX; i++) list.add(Integer.toString(i));

        // Generate spinner
        seats_adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, list);
        seats_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_seats.setAdapter(seats_adapter);
    }

    /**
     * Reads the selected seat count; an empty or unparsable entry gives 0, so the result is never
     * negative.
     */
    private int get_seats_value()
    {
        String tmp_o = spinner_seats.getSelectedItem().toString();
        if (tmp_o.equals("")) tmp_o = "0";
        int val_seats = -1;
        try { val_seats = Integer.parseInt(tmp_o); } catch (Exception e) { val_seats = 0; }
        return val_seats;
    }

    private void set_button(Button b, boolean enable)
    {
        if (enable == true)
        {
            b.setBackgroundColor(btncolor_bg_enabled);
            b.setTextColor(btncolor_text_enabled);
        }
        else
        {
            b.setBackgroundColor(btncolor_bg_disabled);
            b.setTextColor(btncolor_text_disabled);
        }
    }

    /**
     * Records the share value (0 becomes 1, 1 becomes 4, 2 becomes 8) and highlights only the
     * matching button; an index outside 0 to 2 changes nothing.
     */
    private void handle_click_share(int button_index)
    {
        if ((button_index < 0) || (button_index > 2)) return;

        // Read only
        if (button_index == 0)
        {
            cur_value_share = 1;
            set_button(btn_me, true);
            set_button(btn_friends, false);
            set_button(btn_all, false);
        }

        // Shared
        else if (button_index == 1)
        {
            cur_value_share = 4;
            set_button(btn_me, false);
            set_button(btn_friends, true);
            set_button(btn_all, false);
        }

        // Distrib
        else if (button_index == 2)
        {
            cur_value_share = 8;
            set_button(btn_me, false);
            set_button(btn_friends, false);
            set_button(btn_all, true);
        }
    }

    /**
     * Form values are written into the aircraft first so the performance screen sees the current
     * edits, not those from the last load.
     */
    private void handle_click_perf()
    {
        read_values();
        // Store current airmateaircraft object
        app.current_aircraft_edit = aircraft;

        // Start activity
        perfing = true;
        Intent intent = new Intent(this, AircraftEditPerfActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing performance activity in the task instead of
        // stacking a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void handle_click_save()
    {
        // Immat field
        if (edit_immat.getText().toString().trim().equals(""))
        {
            AirMateApplication.dialog_box_ok(this, res.getString(R.string.aircrafts_reg_missing),
                    res.getString(R.string.aircrafts_reg_missing_full), 2);
            return;
        }

        read_values();

        // Save and return
        if (app.nat_hnd.push_uac(aircraft, (aircraftSync && app.is_network_available())) == true)
        {
            // Notify and exit
            Toast.makeText(this, res.getString(R.string.aircrafts_saved),
                    Toast.LENGTH_SHORT).show();

            // Result mode hands the saved registration back to the caller.
            if(exit_result_mode) exit_with_result(aircraft.name);
            else finish();
        }
    }

    // The form's values into the aircraft: before a save, and before Performance, whose return
    // refills the form from the aircraft (init_values).
    private void read_values()
    {
        // Read all fields
        aircraft.seats = get_seats_value();
        aircraft.access_rights = cur_value_share;
        aircraft.name = edit_immat.getText().toString();
        aircraft.description = edit_desc.getText().toString();
        aircraft.color = edit_color.getText().toString();
        aircraft.endurance = edit_endurance.getText().toString();
        aircraft.additional_radio = edit_radionav.getText().toString();
        aircraft.surveillance = edit_xpdr.getText().toString();
        aircraft.pbn = edit_pbn.getText().toString();
        aircraft.survival = edit_survival.getText().toString();
        try
        {
            // Parse failure of either field sets both speed and altitude to 0. For example, speed
            // "abc" with altitude "3000" stores 0 for both.
            aircraft.cruise_speed = AirMateApplication.get_speed_global(Double.parseDouble(edit_speed.getText().toString().toString()), unit_speed);
            aircraft.default_alt = AirMateApplication.get_alt_global(Double.parseDouble(edit_alt.getText().toString().toString()), unit_alt);
        }
        catch (Exception e)
        {
            aircraft.cruise_speed = 0;
            aircraft.default_alt = 0;
        }
    }

    //
    // Back/exit dialog box
    //

    private void handle_exit(boolean flag_confirm)
    {
        // Exit without dialog box
        if (flag_confirm == true)
        {
            // In result mode the caller receives an empty result_code, which marks an exit without
            // saving.
            if(exit_result_mode) exit_with_result("");
            else finish();
            return;
        }

        // Yes/No callback
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Only the positive button exits; No just closes the dialog.
                if (which == DialogInterface.BUTTON_POSITIVE) handle_exit(true);
            }
        };

        // Dialog box
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(res.getString(R.string.aircrafts_exit_config));
        builder.setMessage(res.getString(R.string.aircrafts_exit_config_full));
        builder.setPositiveButton(res.getString(R.string.yes), dialogClickListener);
        builder.setNegativeButton(res.getString(R.string.no), dialogClickListener);
        builder.create().show();
    }

    //
    // Aircraft types profile downloader
    //

    private class ProfileDownloaderTask extends AsyncTask<Object, String, Integer>
    {
        private AircraftEditActivity parent;
        private AirMateApplication app;
        private AirMateAircraft profile;
        private String acft_code;

        @Override
        protected Integer doInBackground(Object... args)
        {
            // Check args
            if (args.length != 3) return null;
            app = (AirMateApplication)args[0];
            parent = (AircraftEditActivity)args[1];
            acft_code = (String)args[2];
            if ((parent == null) || (acft_code == null) || (app == null)) return -1;
            if (acft_code.equals("")) return -1;

            // Get upstream data
            profile = app.nat_hnd.get_acpprof(acft_code);
            // 0 means a profile was found, -1 means none.
            return (profile == null) ? -1 : 0;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Integer status)
        {
            super.onPostExecute(status);
            // Runs on the UI thread, and only when the task was not cancelled, so a stale fetch
            // stops here once handle_changed_type or onStop cancels it.
            if ((status == 0) && (profile != null))
                parent.handle_profile_fetched(profile);
        }
    }
}
