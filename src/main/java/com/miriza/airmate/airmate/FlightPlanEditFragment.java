/*
 * Edits one flight plan taken from the application's current_flight_editor. It covers origin,
 * destination and alternates, the route tags, aircraft, speed, level, date and time, payload, open
 * seats and sharing. onCreateView loads the flight and then runs setup_colors, setup_ui and
 * update_ui in that order: colors first, then widgets and listeners, then flight values copied
 * into the widgets. Listeners pass user input to update_* and handle_* methods, which change the
 * flight, usually save it with app.nat_hnd.ufp, stamp fpl_modified and redraw through update_ui.
 * The shared updating_ui flag keeps that redraw from being written back, and the hosting
 * FlightPlanEditActivity and other activities handle flying, replay, airport search and aircraft
 * editing.
 */
package com.miriza.airmate.airmate;

import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import mabbas007.tagsedittext.TagsEditText;

public class FlightPlanEditFragment extends Fragment {
    // fragment to edit a basic flight plan details (from to alt1 alt2, etc)
    private AppCompatActivity parent;
    private AirMateApplication app;
    private View fview;
    private Resources res;
    private String package_name;

    // flight for editing
    private AirMateFlight flight;
    /**
     * True only when set_gpx found a recorded track for this flight; it selects the replay or
     * simulate label of btn_play and is forwarded to the hosting activity.
     */
    private boolean got_gpx;

    /**
     * Aircraft list used by the picker and to match flight.aircraft_id; onCreateView leaves it
     * non-null (possibly empty) once a flight is loaded, while update_local_aircrafts can leave it
     * null when no list comes back.
     */
    private AirMateAircraft local_aircrafts [];

    // route tags editor
    private TagsEditText tet_route;
    private TagsEditText.TagsEditListener tel_tet;

    // edittext nodes: from, to, alt1, alt2
    private EditText edit_nodes[];
    private Button btn_route_auto;
    private Button btn_route_valid;

    // helpers for nodes
    private TextView tv_helper_nodes [];
    // to view airport details
    private ImageView img_nodes [];

    // edittext name, speed, level, date, time
    private EditText edit_name;
    private EditText edit_acft;
    private EditText edit_speed;
    private EditText edit_level;
    private EditText edit_date;
    private EditText edit_time;

    // summary rows
    private TextView tv_sum_distance_title;
    private TextView tv_sum_distance;
    private TextView tv_sum_gc;
    private TextView tv_sum_ete;


    // 3 columns of buttons: payload, open seats + checkbox, buttons
    private Spinner spinner_pax;
    private Spinner spinner_open_seats;
    private CheckBox cb_open_seats;
    private TextView tv_open_seats;
    private Button btn_me;
    private Button btn_friends;
    private Button btn_all;

    private Button btn_start;
    private Button btn_play;
    private Button btn_acft_edit;

    /**
     * Index of the highlighted share button, 0, 1 or 2; handle_click_share maps it to
     * flight.access_rights 0, 2 or 4 and update_ui maps those rights back.
     */
    private int cur_value_share;

    // spinners for unit selection
    private Spinner spinner_speed_unit;
    private Spinner spinner_level_unit;

    // other indicators
    private int tintcolor_enabled;
    private int tintcolor_disabled;
    private int tintcolor_img_enabled;
    private int color_grey;
    private int color_red;
    private int color_black;
    private int color_blue;
    private int color_green;

    private int btncolor_bg_disabled;
    private int btncolor_bg_enabled;
    private int btncolor_text_disabled;
    private int btncolor_text_enabled;
    /**
     * Held true for the whole of update_ui; the text, focus, spinner, checkbox and share listeners
     * return early while it is set, so the setText, setSelection and setChecked calls made by the
     * redraw do not change or save the flight.
     */
    private boolean updating_ui;
    private TextWatcher tw_fields;
    private CompoundButton.OnCheckedChangeListener occl_seats;
    private View.OnClickListener ocl_share;
    private View.OnClickListener ocl_nodes;
    private View.OnClickListener ocl_img_nodes;
    private android.view.View.OnClickListener ocl_time;
    private android.view.View.OnClickListener ocl_date;
    private AdapterView.OnItemSelectedListener oisl_spinners;
    private android.view.View.OnFocusChangeListener ofcl_fields;

    // for airport search dialog
    private AlertDialog airport_search_dialog;
    private AutoCompleteTextView actview_airport;
    /**
     * Code of the single match from the last get_airport_code call that counted exactly one
     * airport; other counts leave an earlier value here, so it is read only after a call that
     * returned 1.
     */
    private String found_airport_code;
    private TextView airport_search_dialog_resnb;
    /**
     * Loaded once in onCreateView; get_airport_code returns -1 while it is null.
     */
    private AirMateAirport [] airports;
    /**
     * Set when the airport dialog opens and still set after the search-activity path, so a later
     * handle_airport_found call applies the code to the same node; handle_airport_found ignores
     * codes while this is outside 0..3.
     */
    private int current_node_airport;

    /**
     * Request codes passed to parent.startActivityForResult, so the results of these activities
     * are delivered to the hosting activity rather than to this fragment.
     */
    public static final int RESULT_AIRCRAFT_EDITION = 52;
    public static final int RESULT_AIRPORT_SEARCH = 42;


    /**
     * Each creation of the view resets the per-view state (share choice, airport search fields,
     * gpx flag) before reading the flight from app.current_flight_editor.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        parent = (AppCompatActivity) getActivity();app = (AirMateApplication) parent.getApplication();
        res = parent.getResources();
        package_name = parent.getPackageName();
        fview = inflater.inflate(R.layout.fragment_flightplanedit, container, false);
        // init
        flight = null;
        updating_ui = false;
        cur_value_share = 0;
        found_airport_code = ""; // for airport search dialog
        airports = null; // read airports from db
        current_node_airport = -1; // -1 for nothing, 0-3 for from to, alt1, alt2

        got_gpx = false;

        // With no flight to edit only the inflated layout is returned: no widget is looked up and
        // no listener attached, so nothing else in this class is set up.
        if(app.current_flight_editor == null) {
            return fview;
        }

        flight = app.current_flight_editor;

        // read airports basic data
        if(airports == null) airports = app.get_airports_basic_data();

        // get initial values for local aircraft array
        local_aircrafts = null;
        // The aircraft list falls back from the hosting activity's cached copy, to the native
        // handler's get_uacs, to an empty array, so the loops below never see null here.
        if(parent instanceof FlightPlanEditActivity) {
            local_aircrafts = ((FlightPlanEditActivity)parent).local_aircrafts;
        }

        if(local_aircrafts == null) {
            local_aircrafts = app.nat_hnd.get_uacs();
        }

        if(local_aircrafts == null) local_aircrafts = new AirMateAircraft[0];

        // Order matters: setup_ui paints the aircraft edit button with color_grey from
        // setup_colors, and update_ui needs the widgets and listeners that setup_ui creates.
        setup_colors();
        setup_ui();
        update_ui();
        // Reapplies the share selection that update_ui has just derived from flight.access_rights.
        handle_click_share(cur_value_share);

        // add legs to ui
        if(!flight.route.trim().equals("")) {
            // Route tags are built only when flight.route has text; tel_tet is attached
            // afterwards, so loading the existing tags runs none of this fragment's route
            // handlers.
            setup_initial_route_value();
        }

        // callback for route edits
        tet_route.setTagsListener(tel_tet);

        return fview;
    }

    /**
     * A track counts only when both endpoint waypoints exist, fpl_created is not negative and
     * AirMateGpxRecorder.get_gpx_info returns a positive value for that creation stamp; every
     * other case leaves got_gpx false.
     */
    private void set_gpx() {
        got_gpx = false;

        if(flight != null && flight.origin_wpt != null && flight.destination_wpt != null && flight.fpl_created >= 0) {
            if(AirMateGpxRecorder.get_gpx_info(parent.getApplicationContext(), flight.fpl_created) > 0) {
                got_gpx = true;
            }
        }

        // dirty hack to pass value to activity
        if(parent.getClass() == FlightPlanEditActivity.class) ((FlightPlanEditActivity)parent).set_gpx(got_gpx);

        if(btn_play != null) {
            if(got_gpx) btn_play.setText(res.getString(R.string.flights_replay));
            else btn_play.setText(res.getString(R.string.flights_simulate));
        }
    }

    /**
     * Resolves every color once from resources. The button text colors are the background colors
     * swapped, so a selected share button shows white text on blue and an unselected one shows
     * blue text on white.
     */
    private void setup_colors() {
        // colors
        tintcolor_enabled = ContextCompat.getColor(parent, R.color.green_btn);
        tintcolor_disabled = ContextCompat.getColor(parent, R.color.light_grey);
        tintcolor_img_enabled = ContextCompat.getColor(parent, R.color.blue_controls);
        color_grey = ContextCompat.getColor(parent, R.color.middle_grey);
        color_red = ContextCompat.getColor(parent, R.color.red);
        color_black = ContextCompat.getColor(parent, R.color.black);
        color_blue = ContextCompat.getColor(parent, R.color.blue_controls);
        color_green = ContextCompat.getColor(parent, R.color.green_btn);

        btncolor_bg_disabled = ContextCompat.getColor(parent, R.color.white);
        btncolor_bg_enabled = ContextCompat.getColor(parent, R.color.blue_controls);
        btncolor_text_enabled = btncolor_bg_disabled;
        btncolor_text_disabled = btncolor_bg_enabled;

    }

    /**
     * Looks up every widget in fview and builds the listeners; it must run after setup_colors and
     * before update_ui, and it assigns the node arrays that all later node handling indexes into.
     */
    private void setup_ui() {
        // text labels
        tv_open_seats = (TextView) fview.findViewById(R.id.text_open_seats);
        tv_sum_distance_title = (TextView) fview.findViewById(R.id.tv_sum_distance_title);
        tv_sum_ete = (TextView) fview.findViewById(R.id.tv_sum_ete);
        tv_sum_gc = (TextView) fview.findViewById(R.id.tv_sum_gc);
        tv_sum_distance = (TextView) fview.findViewById(R.id.tv_sum_distance);

        // editboxes
        edit_name = (EditText) fview.findViewById(R.id.textbox_name);
        edit_speed = (EditText) fview.findViewById(R.id.textbox_speed);
        edit_level = (EditText) fview.findViewById(R.id.textbox_level);
        edit_date = (EditText) fview.findViewById(R.id.textbox_date);
        edit_time = (EditText) fview.findViewById(R.id.textbox_time);

        // spinners
        spinner_speed_unit = (Spinner) fview.findViewById(R.id.spinner_speed_unit);
        spinner_level_unit = (Spinner) fview.findViewById(R.id.spinner_level_unit);
        spinner_pax = (Spinner) fview.findViewById(R.id.spinner_pax);
        spinner_open_seats = (Spinner) fview.findViewById(R.id.spinner_open_seats);
        cb_open_seats = (CheckBox) fview.findViewById(R.id.checkbox_open_seats);

        // seat matrix
        btn_me = (Button) fview.findViewById(R.id.button_me);
        btn_friends = (Button) fview.findViewById(R.id.button_friends);
        btn_all = (Button) fview.findViewById(R.id.button_all);
        btn_start = (Button) fview.findViewById(R.id.button_start);
        btn_play = (Button) fview.findViewById(R.id.button_play);
        // route button editor
        tet_route = (TagsEditText) fview.findViewById(R.id.tet_route);
        // aircraft selector
        btn_acft_edit = (Button) fview.findViewById(R.id.button_aircraft_edit);
        edit_acft = (EditText) fview.findViewById(R.id.textbox_plane);

        // The aircraft edit button starts grey and disabled; update_ui, handle_picked_acft and
        // set_acft enable it once the flight's aircraft is known.
        btn_acft_edit.setEnabled(false);
        btn_acft_edit.setBackgroundColor(color_grey);

        edit_acft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handle_click_acft();
            }
        });

        btn_acft_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handle_edit_current_acft();
            }
        });

        // buttons
        btn_route_auto = (Button) fview.findViewById(R.id.button_route_auto);
        btn_route_valid = (Button) fview.findViewById(R.id.button_route_valid);

        btn_route_auto.setEnabled(false);
        btn_route_valid.setEnabled(false);

        // set_gpx needs btn_play, found just above, to set the button's label.
        set_gpx();

        // arrays
        edit_nodes = new EditText[4];
        // Index k of edit_nodes, tv_helper_nodes and img_nodes always refers to the same node, and
        // the same index is used by current_node_airport and flight.set_key_point.
        tv_helper_nodes = new TextView[4];
        this.img_nodes = new ImageView[4];

        // edit nodes
        edit_nodes[0] = (EditText) fview.findViewById(R.id.textbox_from);
        edit_nodes[1] = (EditText) fview.findViewById(R.id.textbox_to);
        edit_nodes[2] = (EditText) fview.findViewById(R.id.textbox_alt1);
        edit_nodes[3] = (EditText) fview.findViewById(R.id.textbox_alt2);
        // help nodes
        tv_helper_nodes[0] = (TextView) fview.findViewById(R.id.text_helper_from);
        tv_helper_nodes[1] = (TextView) fview.findViewById(R.id.text_helper_to);
        tv_helper_nodes[2] = (TextView) fview.findViewById(R.id.text_helper_alt1);
        tv_helper_nodes[3] = (TextView) fview.findViewById(R.id.text_helper_alt2);
        // image nodes
        img_nodes[0] = (ImageView) fview.findViewById(R.id.img_from);
        img_nodes[1] = (ImageView) fview.findViewById(R.id.img_to);
        img_nodes[2] = (ImageView) fview.findViewById(R.id.img_alt1);
        img_nodes[3] = (ImageView) fview.findViewById(R.id.img_alt2);

        // One listener serves all four node fields; it recovers the node index by comparing the
        // clicked view with edit_nodes and ignores any view not in the array.
        ocl_nodes = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = -1;
                for(int k = 0; k < 4; k++) {
                    if(v == edit_nodes[k]) {
                        index= k;
                        break;
                    }
                }

                if(index != -1) handle_click_airport(index);
            }
        };

        // Same lookup for the detail icons; a disabled view gets no clicks, so details open only
        // for the nodes whose icon update_ui enabled.
        ocl_img_nodes = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = -1;
                for(int k = 0; k < 4; k++) {
                    if(v == img_nodes[k]) {
                        index= k;
                        break;
                    }
                }

                if(index != -1) handle_click_details_airport(index);
            }
        };

        for(int k = 0; k < 4; k++) {
            edit_nodes[k].setOnClickListener(ocl_nodes);
            img_nodes[k].setOnClickListener(ocl_img_nodes);
        }

        // events code for buttons (click, edit, etc)
        ocl_share = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Start and play are passed to the activity only when the host's class is exactly
                // FlightPlanEditActivity, and they return before any save. The three share buttons
                // map to fields 0, 1 and 2, and only those clicks save the flight.
                if(updating_ui) return;
                int field = -1;

                if(v == btn_start) {
                    // start flight
                    if(parent.getClass() == FlightPlanEditActivity.class) ((FlightPlanEditActivity)parent).handle_fly();
                    return;
                } else if(v == btn_play) {
                    // replay or simulate flight
                    if(parent.getClass() == FlightPlanEditActivity.class) ((FlightPlanEditActivity)parent).handle_play();
                    return;
                } else if(v == btn_me) {
                    field = 0;
                } else if(v == btn_friends) {
                    field = 1;
                } else if(v == btn_all) {
                    field = 2;
                }

                if(field != -1) {
                    handle_click_share(field);

                    // The modification stamp is set on the flight after ufp is called, the same
                    // order used by the other edit paths in this class.
                    app.nat_hnd.ufp(flight, false);
                    flight.fpl_modified = AirMateApplication.get_ts();
                }
            }
        };

        btn_me.setOnClickListener(ocl_share);
        btn_friends.setOnClickListener(ocl_share);
        btn_all.setOnClickListener(ocl_share);
        btn_start.setOnClickListener(ocl_share);
        btn_play.setOnClickListener(ocl_share);

        // Only tag creation and deletion do work here. Creation adds the text to the route, saves
        // it, colors the tag and refreshes the summary; deletion removes the item and saves it.
        tel_tet = new TagsEditText.TagsEditListener() {
            public void onTagsChanged(Collection<String> tags) {}

            // not used
            public void onEditingFinished() {
                return;
            }

            public void onTagsChangedDetailed(TagsEditText.Tag [] all_tags) {
            }

            public void onTagCreating(TagsEditText.Tag tag) {
                on_new_route_item_added(tag);
            }


            public void onTagDeleted(TagsEditText.Tag tag, int index) {
                on_route_item_deleted(tag, index);
            }
        };

        // Date and time fields open pickers instead of taking typed text; the picked value is
        // shown at once and merged into flight.fpl_date, keeping the other half of the stored date
        // and time.
        ocl_time = new View.OnClickListener() {
            public void onClick(View v) {
                handle_time_pick();
            }
        };

        edit_time.setOnClickListener(ocl_time);

        ocl_date = new View.OnClickListener() {
            public void onClick(View v) {
                handle_date_pick();
            }
        };

        edit_date.setOnClickListener(ocl_date);

        // Name, level and speed changes are applied to the flight on every keystroke but not saved
        // or validated; that happens when the field loses focus.
        tw_fields = new TextWatcher() {


            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                return;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
                return;
            }

            @Override
            public void afterTextChanged(Editable s) {
                if(updating_ui) return;
                handle_textfield_change(s);
            }

        };

        edit_name.addTextChangedListener(tw_fields);
        edit_level.addTextChangedListener(tw_fields);
        edit_speed.addTextChangedListener(tw_fields);

        // focus listener for updates on loss (tab)
        ofcl_fields = new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if(updating_ui) return;

                // Only focus loss matters: handle_textfield_focus validates the field, redraws
                // from the flight and saves it.
                if(!hasFocus) {
                    handle_textfield_focus(v);
                }
            }
        };

        edit_name.setOnFocusChangeListener(ofcl_fields);
        edit_level.setOnFocusChangeListener(ofcl_fields);
        edit_speed.setOnFocusChangeListener(ofcl_fields);

        oisl_spinners = new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {
                if(updating_ui) return;

                // Speed is stored in knots whatever unit is shown, so changing the speed unit only
                // redraws and update_ui converts the value for display.
                if(arg0 == spinner_speed_unit) {
                    update_ui();
                } else if(arg0 == spinner_level_unit) {

                    // The selected unit is the integer found at the same position in
                    // flights_edit_val_level_unit and is read as update_level_flight reads it (0
                    // FL, 1 altitude, 2 VFR, 3 meters, 4 S); a non-numeric entry aborts the
                    // change.
                    String [] level_unit_func = res.getStringArray(R.array.flights_edit_val_level_unit);
                    String level_unit =  level_unit_func[spinner_level_unit.getSelectedItemPosition()];

                    int cur_level_unit;
                    try {
                        cur_level_unit = Integer.parseInt(level_unit);
                    } catch (Exception e) {return;}

                    // The number comes from flight.level after its one-letter prefix, from the
                    // text field when no level is stored, or 0 for VFR. Example: F350 switched to
                    // meters gives 350 and becomes M0350; M1500 switched to FL gives 1500, which
                    // is outside 0..999 and, with reset_if_invalid true, becomes F000.
                    int cur_level_flight = 0;

                    try {
                        if(flight.level.trim().equals("")) {
                            if(edit_level.getText().toString().equals("")) cur_level_flight = 0;
                            else cur_level_flight = Integer.parseInt(edit_level.getText().toString().trim());
                        } else if(flight.level.trim().equals("VFR")) {
                            cur_level_flight = 0;
                        } else {
                            cur_level_flight = Integer.parseInt(flight.level.trim().substring(1, flight.level.length()));
                        }
                    } catch (Exception e) {return;}

                    // update level & ui refresh
                    update_level_flight(cur_level_flight, cur_level_unit, true);
                    update_ui();
                } else if(arg0 == spinner_pax) {
                    // handle payload
                    String [] value_pax_str = res.getStringArray(R.array.flights_edit_val_pax);

                    // A non-numeric entry or a selected position outside the array is caught and
                    // returns without changing the flight.
                    int nb_pax = -1;

                    try {
                        String nb_pax_str =  value_pax_str[spinner_pax.getSelectedItemPosition()];
                        nb_pax = Integer.parseInt(nb_pax_str);
                    } catch (Exception e) {return;}

                    flight.pax = nb_pax;

                    app.nat_hnd.ufp(flight, false);
                    flight.fpl_modified = AirMateApplication.get_ts();

                    update_ui();
                } else if(arg0 == spinner_open_seats) {
                    // handle open seats
                    String [] value_pax_str = res.getStringArray(R.array.flights_edit_val_pax);

                    int nb_pax = -1;
                    try {
                        String nb_pax_str =  value_pax_str[spinner_open_seats.getSelectedItemPosition()];
                        nb_pax = Integer.parseInt(nb_pax_str);
                    } catch (Exception e) {return;}

                    flight.free_seats = nb_pax;

                    app.nat_hnd.ufp(flight, false);
                    flight.fpl_modified = AirMateApplication.get_ts();

                    update_ui();
                }
            }

            public void onNothingSelected(AdapterView<?> arg0) {
                return;
            }

        };

        spinner_level_unit.setOnItemSelectedListener(oisl_spinners);
        spinner_speed_unit.setOnItemSelectedListener(oisl_spinners);
        spinner_pax.setOnItemSelectedListener(oisl_spinners);
        spinner_open_seats.setOnItemSelectedListener(oisl_spinners);

        occl_seats = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton btn, boolean checked) {
                if(updating_ui) return;

                if (btn == cb_open_seats) {
                    // Checking the box turns 0 free seats into 1 but keeps a count that is already
                    // above 0; unchecking turns any count into 0. update_ui then shows or hides
                    // the seat spinner to match.
                    if(checked) {
                        // 0 = reset to 1
                        if(flight.free_seats == 0) flight.free_seats = 1;
                    } else {
                        // 1 = reset to 0
                        if(flight.free_seats != 0) flight.free_seats = 0;
                    }
                    // save new free seats
                    app.nat_hnd.ufp(flight, false);
                    flight.fpl_modified = AirMateApplication.get_ts();
                    update_ui(); // to show/hide spinner
                }
            }
        };

        cb_open_seats.setOnCheckedChangeListener(occl_seats);
    }

    /**
     * Rewrites every widget from the flight's fields alone, so it can be called after any change
     * to bring the screen back in line with the flight.
     */
    private void update_ui() {
        updating_ui = true;

        // enable/disable start & route depending on orig&dest defined
        if(flight.origin.equals("") || (flight.origin_wpt == null) || flight.destination.equals("") || (flight.destination_wpt == null)) {
            // Route editing, start and play need both an origin and a destination with resolved
            // waypoints; a typed code that has no waypoint is not enough.
            tet_route.setEnabled(false);
            btn_start.setEnabled(false);
            btn_start.setBackgroundColor(color_grey);
            btn_play.setEnabled(false);
            btn_play.setBackgroundColor(color_grey);
        }  else {
            tet_route.setEnabled(true);
            btn_start.setEnabled(true);
            btn_start.setBackgroundColor(color_green);
            btn_play.setEnabled(true);
            btn_play.setBackgroundColor(btncolor_bg_enabled);
        }

        // main & sub labels
        edit_name.setText(flight.name);

        // When aircraft_id is empty the edit button is left in whatever state it had; otherwise
        // its state depends on finding the aircraft in local_aircrafts.
        if(flight.aircraft_id.equals("")) {
            edit_acft.setText("");
        } else {
            edit_acft.setText(flight.aircraft_id + " (" + flight.aircraft_type.trim().toUpperCase() + ")");

            AirMateAircraft cur_uac = null;
            if(local_aircrafts != null) {
                // find aircraft
                for(int k = 0; k < local_aircrafts.length; k++) {
                    // An aircraft matches on the trimmed name and on a trimmed code equal, ignoring
                    // case, to flight.aircraft_type. Picks store that type trimmed and uppercased.
                    if(!local_aircrafts[k].name.trim().equals(flight.aircraft_id.trim())) continue;
                    if(!local_aircrafts[k].code.trim().equalsIgnoreCase(flight.aircraft_type.trim())) continue;
                    cur_uac = local_aircrafts[k];
                    break;
                }
            }

            if(cur_uac == null) {
                // disable control
                btn_acft_edit.setEnabled(false);
                btn_acft_edit.setBackgroundColor(color_grey);
            } else {
                // enable control
                btn_acft_edit.setEnabled(true);
                btn_acft_edit.setBackgroundColor(btncolor_bg_enabled);
            }
        }


        // fpl_date holds seconds since the epoch, and 0 or less means no date, which empties both
        // fields. Otherwise date and time are shown in the device's local zone, with Calendar's
        // 0-based month shifted by one.
        if(flight.fpl_date > 0) {
            long msSinceEpoch = flight.fpl_date * 1000L;

            Date d = new Date(msSinceEpoch);
            Calendar c = Calendar.getInstance();
            c.setTime(d);
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // format
            String date_str = String.format("%04d-%02d-%02d", year, month + 1, day);

            edit_time.setText(String.format("%02d:%02d", hour, minute));
            edit_date.setText(date_str);
        } else {
            edit_time.setText("");
            edit_date.setText("");
        }

        // speed (label & value)
        String [] speed_unit_func = res.getStringArray(R.array.flights_edit_val_speed_unit);
        // The display divides knots by the knots-per-unit factor and rounds to two decimals.
        // Example: 120 kt in mph is 120 / 0.868976 = 138.0936, shown as 138.09. Any unit code
        // other than 1 or 2 shows plain knots.
        String speed_unit =  speed_unit_func[this.spinner_speed_unit.getSelectedItemPosition()];

        if (speed_unit.equals("1")) { // km/h
            edit_speed.setText(Double.toString(Math.round((flight.speed / 0.539957) * 100.0) / 100.0));
        } else if(speed_unit.equals("2")) { // mph
            edit_speed.setText(Double.toString(Math.round((flight.speed / 0.868976) * 100.0) / 100.0));
        } else { // kt
            edit_speed.setText(Double.toString(Math.round(flight.speed * 100.0) / 100.0));
        }

        // level & value
        if(flight.level.trim().equals("")) {
            this.spinner_level_unit.setSelection(0);
            edit_level.setText("");
        } else {
            // [0] = func
            String func = flight.level.substring(0, 1);

            // flight.level is a one-letter prefix plus digits, or VFR; the prefix picks the unit
            // spinner position and the rest is shown as text, so F085 shows 085 at position 0, and
            // an unknown prefix shows an empty field at position 0.
            if(func.equals("V")) { // VFR
                edit_level.setText("");
                spinner_level_unit.setSelection(2);
            } else if(func.equals("F")) { // flight level
                edit_level.setText(flight.level.substring(1 , flight.level.length()));
                spinner_level_unit.setSelection(0);
            } else if(func.equals("A")) { // altitude
                edit_level.setText(flight.level.substring(1 , flight.level.length()));
                spinner_level_unit.setSelection(1);
            } else if(func.equals("M")) { // meters
                edit_level.setText(flight.level.substring(1 , flight.level.length()));
                spinner_level_unit.setSelection(3);
            } else if(func.equals("S")) {
                edit_level.setText(flight.level.substring(1 , flight.level.length()));
                spinner_level_unit.setSelection(4);
            } else { // default value (0)
                edit_level.setText("");
                spinner_level_unit.setSelection(0);
            }
        }

        // payload & open seats
        String [] value_pax_str = res.getStringArray(R.array.flights_edit_val_pax);
        // One pax array supplies both spinners. The loop stops at the first entry that is not an
        // integer, and a value with no matching entry selects position 0. Example: if the entries
        // were 0, 1, 2, 3 with pax 2 and free_seats 5, pax selects position 2 and open seats falls
        // back to 0.
        if(value_pax_str == null) {
            this.spinner_open_seats.setSelection(0);
            this.spinner_pax.setSelection(0);
        } else {
            // try to match pax
            boolean pax_found = false;
            boolean os_found = false;
            for(int k = 0; k < value_pax_str.length; k++) {
                int pax_value = 0;
                try {
                    pax_value = Integer.parseInt(value_pax_str[k]);
                } catch (Exception e) {
                    break;
                }
                if(pax_value == flight.pax) {
                    this.spinner_pax.setSelection(k);
                    pax_found = true;
                }
                if(pax_value == flight.free_seats) {
                    this.spinner_open_seats.setSelection(k);
                    os_found = true;
                }
                if(pax_found && os_found) break;
            }

            if(!os_found) this.spinner_open_seats.setSelection(0); // first item
            if(!pax_found) this.spinner_pax.setSelection(0);
        }

        // INVISIBLE hides the seat spinner but keeps its space, so the row layout stays the same
        // whether seats are offered or not.
        if(flight.free_seats == 0) {
            this.cb_open_seats.setChecked(false);
            this.tv_open_seats.setText(res.getString(R.string.flights_edit_seats_none));
            // hide spinner
            this.spinner_open_seats.setVisibility(View.INVISIBLE);
        } else {
            this.cb_open_seats.setChecked(true);
            this.tv_open_seats.setText(res.getString(R.string.flights_edit_seats_prefix));
            // show spinner
            this.spinner_open_seats.setVisibility(View.VISIBLE);
        }

        // initialize share setting.
        if(flight.access_rights == 2) cur_value_share = 1;
        else if(flight.access_rights == 4) cur_value_share = 2;
        else cur_value_share = 0;
        // An access_rights value other than 2 or 4 is shown as the first button, and
        // handle_click_share then writes 0 into the flight even during this redraw.
        handle_click_share(cur_value_share);

        // initialize fields
        // set from / to / alternates
        edit_nodes[0].setText(flight.origin.trim().toUpperCase());

        // A missing origin or destination shows a red prompt, while the alternates below are
        // optional and show a black label. A node's detail icon is tinted and enabled only for
        // waypoints of type 42 or 43; any other waypoint is labelled as a user waypoint.
        if(flight.origin.trim().equals("") || flight.origin_wpt == null) {
            tv_helper_nodes[0].setText(res.getString(R.string.flights_origin_prompt));
            tv_helper_nodes[0].setTextColor(color_red);
            img_nodes[0].setColorFilter(null);
            img_nodes[0].setEnabled(false);
        } else {
            if(flight.origin_wpt.type == 42 || flight.origin_wpt.type == 43) {
                tv_helper_nodes[0].setText(flight.origin_wpt.name);
                img_nodes[0].setColorFilter(color_green, android.graphics.PorterDuff.Mode.SRC_IN);
                img_nodes[0].setEnabled(true);
            } else {
                tv_helper_nodes[0].setText(res.getString(R.string.flights_edit_user_wpt));
                img_nodes[0].setColorFilter(null);
                img_nodes[0].setEnabled(false);
            }

            tv_helper_nodes[0].setTextColor(color_black);
        }

        edit_nodes[1].setText(flight.destination.trim().toUpperCase());
        if(flight.destination.trim().equals("") || flight.destination_wpt == null) {
            tv_helper_nodes[1].setText(res.getString(R.string.flights_destination_prompt));
            tv_helper_nodes[1].setTextColor(color_red);
            img_nodes[1].setColorFilter(null);
            img_nodes[1].setEnabled(false);
        } else {
            if(flight.destination_wpt.type == 42 || flight.destination_wpt.type == 43) {
                tv_helper_nodes[1].setText(flight.destination_wpt.name);
                img_nodes[1].setColorFilter(color_green, android.graphics.PorterDuff.Mode.SRC_IN);
                img_nodes[1].setEnabled(true);
            } else {
                tv_helper_nodes[1].setText(res.getString(R.string.flights_edit_user_wpt));
                img_nodes[1].setColorFilter(null);
                img_nodes[1].setEnabled(false);
            }

            tv_helper_nodes[1].setTextColor(color_black);
        }

        edit_nodes[2].setText(flight.alt1.trim().toUpperCase());
        if(flight.alt1.trim().equals("") || flight.alt1_wpt == null) {
            tv_helper_nodes[2].setText(res.getString(R.string.flights_edit_alt1_long));
            tv_helper_nodes[2].setTextColor(color_black);
            img_nodes[2].setColorFilter(null);
            img_nodes[2].setEnabled(false);
        } else {
            if(flight.alt1_wpt.type == 42 || flight.alt1_wpt.type == 43) {
                tv_helper_nodes[2].setText(flight.alt1_wpt.name);
                img_nodes[2].setColorFilter(color_green, android.graphics.PorterDuff.Mode.SRC_IN);
                img_nodes[2].setEnabled(true);
            } else {
                tv_helper_nodes[2].setText(res.getString(R.string.flights_edit_user_wpt));
                img_nodes[2].setColorFilter(null);
                img_nodes[2].setEnabled(false);
            }

            tv_helper_nodes[2].setTextColor(color_black);
        }
        edit_nodes[3].setText(flight.alt2.trim().toUpperCase());
        if(flight.alt2.trim().equals("") || flight.alt2_wpt == null) {
            tv_helper_nodes[3].setText(res.getString(R.string.flights_edit_alt2_long));
            tv_helper_nodes[3].setTextColor(color_black);
            img_nodes[3].setColorFilter(null);
            img_nodes[3].setEnabled(false);
        } else {
            if(flight.alt2_wpt.type == 42 || flight.alt2_wpt.type == 43) {
                tv_helper_nodes[3].setText(flight.alt2_wpt.name);
                img_nodes[3].setColorFilter(color_green, android.graphics.PorterDuff.Mode.SRC_IN);
                img_nodes[3].setEnabled(true);
            } else {
                tv_helper_nodes[3].setText(res.getString(R.string.flights_edit_user_wpt));
                img_nodes[3].setColorFilter(null);
                img_nodes[3].setEnabled(false);
            }

            tv_helper_nodes[3].setTextColor(color_black);
        }

        // update summary
        update_summary();

        updating_ui = false;
    }

    /**
     * The first list entry creates a new aircraft and position k+1 shows local_aircrafts[k], so
     * the clicked position is passed on unchanged and handle_picked_acft subtracts one.
     */
    private void handle_click_acft() {
        if(this.local_aircrafts == null) return;

        // choose aircraft in list
        AlertDialog.Builder builder = new AlertDialog.Builder(parent);

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            // not used
            public void onDismiss(DialogInterface arg0) {
                return;
            }
        });

        builder.setTitle(res.getString(R.string.flights_edit_select_acft));

        List<String> acft_names = new ArrayList<String>();
        if(this.local_aircrafts!= null) {
            acft_names.add(res.getString(R.string.flights_edit_create_acft));
            for(int k = 0; k < this.local_aircrafts.length; k++)
                acft_names.add(this.local_aircrafts[k].name + " (" + this.local_aircrafts[k].code.trim().toUpperCase() + ")");
        }

        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
                parent,
                android.R.layout.simple_list_item_1,
                android.R.id.text1,
                acft_names);

        builder.setAdapter(arrayAdapter,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if(which == 0) {
                            handle_create_new_acft();
                        } else if(which > 0) {
                            handle_picked_acft(which);
                        }
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Finds the flight's aircraft by trimmed name and by type ignoring case, and disables the edit
     * button if it is no longer listed. Otherwise the aircraft is placed in
     * app.current_aircraft_edit, aircraft types are loaded into the app if still missing, and
     * AircraftEditActivity is started.
     */
    void handle_edit_current_acft() {
        if(flight.aircraft_id.trim().equals("")) return;

        // find aircraft
        AirMateAircraft cur_uac = null;
        if(this.local_aircrafts != null) {
            for(int k = 0; k < this.local_aircrafts.length; k++) {
                if(!local_aircrafts[k].name.trim().equals(flight.aircraft_id.trim())) continue;
                if(!local_aircrafts[k].code.trim().equalsIgnoreCase(flight.aircraft_type.trim())) continue;
                cur_uac = local_aircrafts[k];
                break;
            }
        }

        if(cur_uac == null) {
            btn_acft_edit.setEnabled(false);
            btn_acft_edit.setBackgroundColor(color_grey);
            return;
        }

        if(app.aircraft_types == null) {
            app.aircraft_types = app.nat_hnd.get_artps();
        }

        app.current_aircraft_edit = cur_uac;

        // start controller & show it
        Intent intent = new Intent(parent, AircraftEditActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("exit_result", true);
        // need that for exit code
        parent.startActivityForResult(intent, FlightPlanEditFragment.RESULT_AIRCRAFT_EDITION);
    }

    /**
     * Launches the same editor as handle_edit_current_acft, with a fresh AirMateAircraft and the
     * add_mode extra; this method does not change the flight's aircraft.
     */
    void handle_create_new_acft() {
        // create new aircraft
        app.current_aircraft_edit = new AirMateAircraft();

        if(app.aircraft_types == null) {
            app.aircraft_types = app.nat_hnd.get_artps();
        }

        // start controller & show it
        Intent intent = new Intent(parent, AircraftEditActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("add_mode", true); // add mode
        intent.putExtra("exit_result", true);
        parent.startActivityForResult(intent, FlightPlanEditFragment.RESULT_AIRCRAFT_EDITION);
    }

    /**
     * index is the list position from handle_click_acft, so 1 selects local_aircrafts[0]; position
     * 0 and positions past the array are ignored. The type is stored trimmed and uppercased, in
     * the form update_ui compares against. The flight is not saved here.
     */
    void handle_picked_acft(int index) {
        if(this.local_aircrafts == null) return;
        if(index < 1 || index > this.local_aircrafts.length) return;

        AirMateAircraft uac = this.local_aircrafts[index - 1];
        if(uac == null) return;

        edit_acft.setText(uac.name + " (" + uac.code.trim().toUpperCase() + ")");
        flight.aircraft_id = uac.name;
        flight.aircraft_type = uac.code.trim().toUpperCase();
        flight.aircraft_color = uac.color.trim();
        flight.survival = uac.survival.trim();

        // enable edit button
        btn_acft_edit.setEnabled(true);
        btn_acft_edit.setBackgroundColor(btncolor_bg_enabled);
    }

    /**
     * Reloads the list from the native handler and mirrors it into the host, which is cast to
     * FlightPlanEditActivity. A null result leaves this fragment's list null and the activity's
     * copy unchanged.
     */
    public void update_local_aircrafts() {
        // update local aircrafts array
        this.local_aircrafts = null;

        AirMateAircraft [] uacs = app.nat_hnd.get_uacs();
        if(uacs != null)  {
            this.local_aircrafts = uacs;

            ((FlightPlanEditActivity)parent).local_aircrafts = uacs;
        }
    }

    /**
     * Selects an aircraft by trimmed name only, unlike update_ui and handle_edit_current_acft,
     * which also compare the type. The first name match wins, an unknown name changes nothing, and
     * the flight is not saved here.
     */
    public void set_acft(String acft_name) {
        if(this.local_aircrafts == null) return;

        // set new current aircraft
        // find aircraft
        AirMateAircraft cur_uac = null;

        for(int k = 0; k < this.local_aircrafts.length; k++) {
            if(!local_aircrafts[k].name.trim().equals(acft_name.trim())) continue;
            cur_uac = local_aircrafts[k];
            break;
        }

        if(cur_uac == null) return;

        edit_acft.setText(cur_uac.name + " (" + cur_uac.code.trim().toUpperCase() + ")");
        flight.aircraft_id = cur_uac.name;
        flight.aircraft_type = cur_uac.code.trim().toUpperCase();
        flight.aircraft_color = cur_uac.color.trim();
        flight.survival = cur_uac.survival.trim();

        // enable edit button
        btn_acft_edit.setEnabled(true);
        btn_acft_edit.setBackgroundColor(btncolor_bg_enabled);
    }

    /**
     * Distances come from the flight and are shown in the host activity's unit_distance; a
     * negative value means unknown and shows the plain label. ETE needs a known route distance and
     * a positive speed; update_duration fills flight_duration_hhmm, whose first four characters
     * become HH:MM, e.g. 0135 shows 01:35.
     */
    private void update_summary() {
        // if possible
        double dist_miles = -1.0;

        if(flight.origin_wpt != null && flight.destination_wpt != null) {
            double dist_gc_miles = flight.get_distance_great_circle_m();
            dist_miles = flight.get_distance_m();

            if(dist_miles >= 0.0) {
                tv_sum_distance.setText(AirMateApplication.get_distance_str(res, ((FlightPlanEditActivity)parent).unit_distance, dist_miles));
            } else {
                tv_sum_distance.setText(res.getString(R.string.nav_distance));
            }

            if(dist_gc_miles >= 0.0) {
                tv_sum_gc.setText(AirMateApplication.get_distance_str(res, ((FlightPlanEditActivity)parent).unit_distance, dist_gc_miles));
            } else {
                tv_sum_gc.setText("GC");
            }
        } else {
            tv_sum_distance.setText(res.getString(R.string.nav_distance));
            tv_sum_gc.setText("GC");
        }

        if(dist_miles < 0.0 || flight.speed <= 0.0) {
            tv_sum_ete.setText(res.getString(R.string.navlog_ete));
        } else {
            flight.update_duration();
            tv_sum_ete.setText(flight.flight_duration_hhmm.substring(0, 2) + ":" + flight.flight_duration_hhmm.substring(2,4));
        }
    }

    /**
     * Finds the source field by comparing the Editable with each field's current text. Input that
     * does not parse is ignored, so an empty or partial entry leaves the flight unchanged. Speed
     * is converted to knots, and the level is stored without reset, so an out-of-range number
     * keeps the previous level.
     */
    private void handle_textfield_change(Editable s) {
        if(s == edit_name.getText()) {
            flight.name = edit_name.getText().toString().trim();
        } else if(s == edit_speed.getText()) {
            // update km/h, kt, etc
            double sp_value;
            int sp_unit;
            try {
                String [] speed_unit_func = res.getStringArray(R.array.flights_edit_val_speed_unit);
                String speed_unit =  speed_unit_func[spinner_speed_unit.getSelectedItemPosition()];
                sp_value = Double.parseDouble(edit_speed.getText().toString().trim());
                sp_unit = Integer.parseInt(speed_unit);
            } catch (Exception e) {return;}

            update_speed_flight(sp_value, sp_unit);
        } else if(s == edit_level.getText()) {
            // update level
            int lvl_value;
            int lvl_unit;
            try {
                String [] level_unit_func = res.getStringArray(R.array.flights_edit_val_level_unit);
                String level_unit =  level_unit_func[spinner_level_unit.getSelectedItemPosition()];
                lvl_value = Integer.parseInt(edit_level.getText().toString().trim());
                lvl_unit = Integer.parseInt(level_unit);
            } catch (Exception e) {return;}

            update_level_flight(lvl_value, lvl_unit, false);
        }
    }

    /**
     * Name and speed only redraw. For the level, a non-number or a value outside its unit's range
     * shows a help dialog, and update_ui then redraws from flight.level, which still holds the
     * last valid value. The flight is then saved, except on the early returns when the unit or the
     * number cannot be parsed.
     */
    private void handle_textfield_focus(View v) {
        if(v == edit_name) {
            // check name validity
            update_ui();
        } else if(v == edit_speed) {
            update_ui();
        } else if(v == edit_level) {

            // get level & unit
            String edit_value = edit_level.getText().toString().trim();

            int cur_level_unit = 0;
            int cur_level_flight = 0;


            try {
                String [] level_unit_func = res.getStringArray(R.array.flights_edit_val_level_unit);
                String level_unit =  level_unit_func[spinner_level_unit.getSelectedItemPosition()];

                cur_level_unit = Integer.parseInt(level_unit);
            } catch (Exception e) {return;}

            if(edit_value.equals("")) cur_level_flight = 0;
            else {
                try {
                    cur_level_flight = Integer.parseInt(edit_value);
                } catch (Exception x) {
                    dialog_level_helper(cur_level_unit);
                    update_ui();
                    return;
                }
            }

            // check validity
            if(cur_level_unit == 0 || cur_level_unit == 1) { // FL or Alt
                // These ranges match update_level_flight: FL and altitude 0 to 999, meters and S 0
                // to 9999. VFR accepts only 0 or an empty field.
                if(!(cur_level_flight >= 0 && cur_level_flight <= 999)) dialog_level_helper(cur_level_unit); // dialog box for help
            } else if(cur_level_unit == 2) {
                if(cur_level_flight != 0) dialog_level_helper(cur_level_unit); // dialog box helper
            }

            if(cur_level_unit == 3 || cur_level_unit == 4) {
                if(!(cur_level_flight >= 0 && cur_level_flight <= 9999)) dialog_level_helper(cur_level_unit); // dialog box for help
            }

            update_ui();
        }

        app.nat_hnd.ufp( flight, false);
        flight.fpl_modified = AirMateApplication.get_ts();
    }

    /**
     * Picks the title and text for the given unit code; a code outside 0..4 shows no dialog.
     */
    private void dialog_level_helper(int level_unit) {
        // 0 = FL, 1 = alt, 2 = VFR, 3 = meters, 4 = metric level
        String title = null;
        String message = null;

        if(level_unit == 0) {
            title = res.getString(R.string.flights_edit_invalid_fl_title);
            message = res.getString(R.string.flights_edit_invalid_fl_text);
        } else if(level_unit == 1) {
            title = res.getString(R.string.flights_edit_invalid_alt_title);
            message = res.getString(R.string.flights_edit_invalid_alt_a_text);
        } else if(level_unit == 2) {
            title = res.getString(R.string.flights_edit_invalid_alt_vfr_title);
            message = res.getString(R.string.flights_edit_invalid_alt_vfr_text);
        } else if(level_unit == 3) {
            title = res.getString(R.string.flights_edit_invalid_alt_m_title);
            message = res.getString(R.string.flights_edit_invalid_alt_m_text);
        } else if(level_unit == 4) {
            title = res.getString(R.string.flights_edit_invalid_ml_title);
            message = res.getString(R.string.flights_edit_invalid_ml_text);
        }

        if(title != null && message != null) {
            dialog_box(parent, title, message, 2, false); // 2 = Info
        }
    }

    /**
     * Opens the airport viewer only when the node's waypoint has a non-empty airport_code, passing
     * the code and the title for the viewer's back label.
     */
    private void handle_click_details_airport(int index) {
        if(index < 0 || index > 3) return;
        String airport_code = "";

        // find airport code of the clicked node
        if(index == 0 && flight.origin_wpt != null) {
            airport_code = flight.origin_wpt.airport_code;
        } else if(index == 1 && flight.destination_wpt != null) {
            airport_code = flight.destination_wpt.airport_code;
        } else if(index == 2 && flight.alt1_wpt != null) {
            airport_code = flight.alt1_wpt.airport_code;
        } else if(index == 3 && flight.alt2_wpt != null) {
            airport_code = flight.alt2_wpt.airport_code;
        }

        if(airport_code.equals("")) return;

        // show airport details
        Intent intent = new Intent(parent, AirportViewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("back_title", res.getString(R.string.flights_edit_title));
        intent.putExtra("code", airport_code);

        startActivity(intent);
    }

    /**
     * Builds the airport entry dialog in code: a label, an all-caps AutoCompleteTextView and a
     * match counter. Each keystroke counts the matches through get_airport_code and relabels the
     * positive button OK for exactly one match or Search for any other count.
     */
    private void handle_click_airport(int index) {
        if(index < 0 || index > 3) return;

        String title = res.getString(R.string.flights_origin_prompt);
        if(index == 1) title = res.getString(R.string.flights_destination_prompt);
        else if(index == 2) title =  res.getString(R.string.flights_edit_alt1_long);
        else if(index == 3) title =  res.getString(R.string.flights_edit_alt2_long);

        AlertDialog.Builder builder = new AlertDialog.Builder(parent);

        Resources r = getResources();

        // label
        TextView lbl_code = new TextView(parent);
        actview_airport  =  new AutoCompleteTextView(parent);
        airport_search_dialog_resnb = new TextView(parent);

        // Margins of 5 dp and 10 dp, converted to pixels for the current screen density.
        int px_margin_dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, r.getDisplayMetrics());
        int px_margin_dp2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics());

        LinearLayout.LayoutParams param_label = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        param_label.setMargins(px_margin_dp, px_margin_dp2, px_margin_dp, px_margin_dp);

        LinearLayout.LayoutParams param_edit = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        param_edit.setMargins(px_margin_dp, px_margin_dp, px_margin_dp, px_margin_dp);

        lbl_code.setLayoutParams(param_label);
        actview_airport.setLayoutParams(param_edit);

        airport_search_dialog_resnb.setLayoutParams(param_edit);
        airport_search_dialog_resnb.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

        actview_airport.setHint(r.getString(R.string.airport_search_hint));
        actview_airport.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        actview_airport.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

        // title & text fields
        builder.setTitle(title);
        lbl_code.setText(r.getString(R.string.text_airport_search));
        builder.setIcon(R.drawable.ic_search);

        TextWatcher tw = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String airport_code = s.toString().trim();
                // count matching airports
                int nb_found = get_airport_code(airport_code);

                Resources r = res;
                // A result of -1 (empty input or no airport list) is shown as 0 airports.
                String nb_string = "" + (nb_found == -1 ? 0 : nb_found);
                String airports = "";
                if(nb_found == 1) {
                    airports = r.getString(R.string.airport).toLowerCase();
                    // Text can be typed only after show(), so the dialog and its buttons exist
                    // when this runs.
                    airport_search_dialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(res.getString(R.string.ok));
                } else {
                    airports = r.getString(R.string.airports).toLowerCase();
                    airport_search_dialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(res.getString(R.string.search));
                }

                airport_search_dialog_resnb.setText(nb_string + " " + airports);
            }

            public void afterTextChanged(Editable arg0) {
                return;
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                return;
            }

        };

        actview_airport.addTextChangedListener(tw);

        // layout
        LinearLayout ll = new LinearLayout(parent);
        ll.setOrientation(LinearLayout.VERTICAL);

        ll.addView(lbl_code);
        ll.addView(actview_airport);
        ll.addView(airport_search_dialog_resnb);

        builder.setView(ll);

        // listeners
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                return;
            }
        };


        // These no-op listeners only make the builder create the two buttons; the real handlers
        // are attached after show().
        builder.setPositiveButton(r.getString(R.string.search), dialogClickListener);
        builder.setNegativeButton(r.getString(R.string.cancel), dialogClickListener);

        airport_search_dialog = builder.create();
        // Set before showing so the search-activity path, which leaves it set, can still apply its
        // result to this node.
        current_node_airport = index;

        // show dialog box
        airport_search_dialog.show();

        // getButton returns null before show(). Replacing the button's own click listener also
        // stops the dialog from closing by itself, which keeps it open after an invalid code.
        airport_search_dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Resources r = res;

                // get value & check validity
                String new_value = actview_airport.getText().toString();

                // Zero matches shows an error and keeps the dialog open. Exactly one match applies
                // the stored code at once and then clears the node. Empty input or several matches
                // close the dialog and open AirportSearchActivity with the typed text as prefix;
                // its result goes to the host under RESULT_AIRPORT_SEARCH.
                int result_validity = get_airport_code(new_value);
                if(result_validity == 0) {
                    // invalid airport code
                    String title =  r.getString(R.string.errtitle_invalid_airport_code);
                    String message = String.format(r.getString(R.string.errtext_invalid_airport_code), new_value);

                    dialog_box(parent, title, message, 2, false); // 2= info
                } else if(result_validity == 1 && found_airport_code != null) { // valid unique | detected unique with partial code
                    r.getString(R.string.settings_not_specified);

                    airport_search_dialog.dismiss();

                    // finally a success case
                    handle_airport_found(found_airport_code);
                    current_node_airport = -1;
                } else {
                    // start airport search activity for multiple choice entry, with current code value
                    // close alert dialog
                    airport_search_dialog.dismiss();
                    // start search activity
                    Intent intent = new Intent(parent, AirportSearchActivity.class);

                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("prefix", new_value.trim());
                    intent.putExtra("back_title", r.getString(R.string.flights_edit_title));
                    parent.startActivityForResult(intent, RESULT_AIRPORT_SEARCH); // request code = modify airport
                }
            }


        });

        airport_search_dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                current_node_airport = -1;
                airport_search_dialog.dismiss();
            }
        });

    }

    /**
     * Counts the airports matching the trimmed, lowercased text and stores the first match's code
     * in found_airport_code only when the count is exactly 1. It returns -1 for empty text or when
     * no airport list is loaded.
     */
    private int get_airport_code(String airport_code) {
        String cur_airport_code = airport_code.trim().toLowerCase();

        if(cur_airport_code.equals("")) return -1;
        if(airports == null) return -1;

        int nb_found = 0;
        String first_code = null;
        for(int k = 0; k < airports.length; k++) {
            String cur_airport_code2 = airports[k].code.toLowerCase();
            AirMateAirport cur_airport = airports[k];
            boolean is_ok = false;

            // Three letters match a code prefix or an exact IATA code; one, two or four letters
            // match a code prefix only; five or more match a code prefix or any part of the name.
            // Example: abc counts codes starting with abc plus airports whose IATA code is abc.
            if(cur_airport_code.length()  == 3) {
                if(cur_airport_code2.startsWith(cur_airport_code)) {
                    is_ok = true;
                } else {
                    String cur_airport_iata = cur_airport.iata;
                    if(cur_airport_iata.toLowerCase().equals(cur_airport_code)) {
                        is_ok = true;
                    }
                }
            } else if(cur_airport_code.length() <= 4) {
                if(cur_airport_code2.startsWith(cur_airport_code)) { // airport code
                    is_ok = true;
                }
            } else if(cur_airport_code.length() > 4) {
                if(cur_airport_code2.startsWith(cur_airport_code) || cur_airport.name.toLowerCase().contains(cur_airport_code)) { // airport code or airport name
                    is_ok = true;
                }
            }

            if(is_ok) {
                nb_found++;
                if(first_code == null) first_code = airports[k].code;
            }
        }

        // Cities are tried by prefix only when no code, IATA code or name matched, and the city
        // count then becomes the result.
        if(nb_found == 0) {
            // search now for airport cities
            for(int k = 0; k < airports.length; k++) {
                AirMateAirport cur_airport = airports[k];
                String cur_airport_city = cur_airport.city;

                boolean is_ok = false;
                if(cur_airport_city.toLowerCase().startsWith(cur_airport_code)) {
                    is_ok = true;
                }

                if(is_ok) {
                    nb_found++;
                    if(first_code == null) first_code = airports[k].code;
                }
            }
        }

        if(nb_found == 1) this.found_airport_code = first_code;
        return nb_found;
    }

    ////////// ROUTE HANDLERS /////////
    private void setup_initial_route_value() {
        // update route from choices
        if(flight.path_str.size() == 0) return;

        // Parallel arrays with one slot per route item, as TagsEditText.setTags takes them: tag
        // text, color, background drawable and two payload objects.
        String [] tags = new String [flight.path_str.size()];
        Integer [] colors = new Integer[flight.path_str.size()];
        Integer [] ids_draws = new Integer[flight.path_str.size()];
        Object[] objects_wpts = new Object[flight.path_str.size()];
        Object[] objects_gpts = new Object[flight.path_str.size()];

        // Only route items of type 1, 2 or 3 own a waypoint, so a separate cursor walks
        // flight.path and flight.path_wpts, which must hold one entry per such item in route
        // order. Example: items of types 0, 1, 4, 2 take path entries 0 and 1 for the second and
        // fourth tags.
        int index_next_wpt = 0;
        for(int k = 0; k < flight.path_str.size(); k++) {
            // set tag
            AirMateFlight.RouteItem rti = flight.path_str.get(k);
            tags[k] = rti.desc;

            if(rti.type == 0) { // fp point
                ids_draws[k] = R.drawable.square_blue;
                colors[k] = color_blue;
                objects_wpts[k] = null;
                objects_gpts[k] = null;
            } else if(rti.type == 1 || rti.type == 2 || rti.type == 3) { // airport or wpt
                ids_draws[k] = R.drawable.square_green;
                colors[k] = color_green;
                objects_wpts[k] = flight.path.get(index_next_wpt);
                objects_gpts[k] = flight.path_wpts.get(index_next_wpt);

                ++index_next_wpt;
            } else {
                ids_draws[k] = R.drawable.square_red;
                colors[k] = color_red;
                objects_wpts[k] = null;
                objects_gpts[k] = null;
            }
        }

        tet_route.setTags(tags, colors, ids_draws, objects_wpts, objects_gpts);
    }

    /**
     * Adds the typed text to the flight as a route point, rebuilds the route string and saves
     * unless update_ui is running. The tag then takes its color from the flight's last route item.
     * Waypoint items also get the last waypoint and geo point, which on_route_item_deleted later
     * uses to decide how to remove the tag.
     */
    private void on_new_route_item_added(TagsEditText.Tag tag) {
        // user has typed
        flight.add_route_strpoint(app.nat_hnd, tag.getSource().trim().toUpperCase());
        // handle path_string and that object hierachy
        flight.update_route_str();

        if(!updating_ui) {
            app.nat_hnd.ufp(flight, false);
            flight.fpl_modified = AirMateApplication.get_ts();
        }

        // update color with type of route object (0 = blue, 1-3 = green, other = red)
        AirMateFlight.RouteItem rti = flight.get_last_route_item(false);
        // A null last item leaves the tag as created and skips the summary refresh.
        if(rti == null) return;

        if(rti.type == 0) { // fp point
            tag.back_id = R.drawable.square_blue;
            tag.color = color_blue;
            tag.payload_wpt = null;
            tag.payload_gpt = null;
        } else if(rti.type == 1 || rti.type == 2 || rti.type == 3) { // airport or wpt
            tag.back_id = R.drawable.square_green;
            tag.color = color_green;

            AirMateWaypoint cur_wpt = flight.get_last_wpt();
            AirMateGeoPoint cur_gpt = flight.get_last_gpt();
            if(cur_wpt != null) tag.payload_wpt = cur_wpt;
            if(cur_gpt != null) tag.payload_gpt = cur_gpt;
        } else {
            tag.back_id = R.drawable.square_red;
            tag.color = color_red;
            tag.payload_wpt = null;
            tag.payload_gpt = null;
        }

        // now update summary - distance (gc & flight), duration
        update_summary();
    }

    /**
     * A tag with both payloads is removed as a waypoint at its tag index; any other tag is removed
     * as a plain route string item at that index. The summary is not refreshed here.
     */
    private void on_route_item_deleted(TagsEditText.Tag tag, int index) {
        // remove waypoint or string item
        if(tag.payload_gpt != null && tag.payload_wpt != null) { // geo & binary wpt
            flight.remove_wpt((AirMateWaypoint)tag.payload_wpt, index);
        } else {
            flight.remove_str_item(index);
        }

        // recreate route string
        flight.update_route_str();

        if(!updating_ui) {
            app.nat_hnd.ufp(flight, false);
            flight.fpl_modified = AirMateApplication.get_ts();
        }
    }

    /**
     * Converts the typed value to knots, the unit kept in flight.speed: 100 km/h becomes 53.9957
     * kt and 100 mph becomes 86.8976 kt. Any other unit code is taken as knots, and no range check
     * is made.
     */
    private void update_speed_flight(double value, int unit) {
        if(unit == 1) { // kmh
            value = value * 0.539957;
        } else if(unit == 2) // mph
            value = value * 0.868976;

        flight.speed = value;
    }

    /**
     * Encodes the level as a prefix letter plus zero-padded digits: FL 85 gives F085, altitude 45
     * gives A045, meters 1500 gives M1500, S 900 gives S0900, and unit 2 gives VFR. Out-of-range
     * values are dropped when reset_if_invalid is false and replaced by 0 when it is true; an
     * unknown unit leaves the level unchanged.
     */
    private void update_level_flight(int value, int unit, boolean reset_if_invalid) {
        if(unit == 0) { // FL
            if(value < 0 || value > 999) {
                if(!reset_if_invalid) return;
                value = 0;
            }

            flight.level = String.format("F%03d", value);
        } else if(unit == 1) { // A
            if(value < 0 || value > 999) {
                if(!reset_if_invalid) return;
                value = 0;
            }

            flight.level = String.format("A%03d", value);
        } else if(unit == 2) { // VFR
            flight.level = "VFR";
        } else if(unit == 3) { // M
            if(value < 0 || value > 9999) {
                if(!reset_if_invalid) return;
                value = 0;
            }

            flight.level = String.format("M%04d", value);
        } else if(unit == 4) { // S
            if(value < 0 || value > 9999) {
                if(!reset_if_invalid) return;
                value = 0;
            }

            flight.level = String.format("S%04d", value);
        }
    }

    /**
     * The picker opens on today and does not offer days before now; the chosen date is displayed
     * and merged with the stored time of day.
     */
    private void handle_date_pick() {
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dpd = new DatePickerDialog(parent,
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        String date_str = String.format("%04d-%02d-%02d", year, monthOfYear + 1, dayOfMonth);
                        edit_date.setText(date_str); // just display != flight.date
                        update_date_flight(dayOfMonth, monthOfYear+1, year);
                    }
                }, year, month, day);
        long ms_now = (new Date()).getTime();

        // currently not allow date in the past
        dpd.getDatePicker().setMinDate(ms_now);

        dpd.setTitle(R.string.date);
        dpd.show();
    }

    /**
     * Rebuilds fpl_date from the chosen day and the stored hour and minute, by formatting and
     * parsing in the local zone. With no date stored (0), the hour and minute are those of the
     * epoch instant in the device's zone. A parse failure leaves the flight unchanged.
     */
    private void update_date_flight(int day, int month, int full_year) {
        // for date: just update day, month full year => need hours & min
        long msSinceEpoch = flight.fpl_date * 1000L;
        Date d = new Date(msSinceEpoch);
        Calendar c = Calendar.getInstance();
        c.setTime(d);

        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        // Numbers are not zero-padded here, and unpadded values such as 7-3 or 9:5 still parse
        // with this numeric pattern.
        String date_tentative = day + "-" + month + "-" + full_year + " " + hour + ":" + minute;
        DateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        Date date2 = null;
        try {
            date2 = formatter.parse(date_tentative);
        } catch (Exception e) {
            return;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date2);
        int f_hh = cal.get(Calendar.HOUR_OF_DAY);
        int f_mm = cal.get(Calendar.MINUTE);
        int f_yy = cal.get(Calendar.YEAR);
        int f_mo =  cal.get(Calendar.MONTH); // JANUARY = 0
        int f_dd =  cal.get(Calendar.DAY_OF_MONTH);

        // get epoch
        long new_epoch = date2.getTime() / 1000;
        // Stored in seconds, the same unit update_ui multiplies by 1000 to display it.
        flight.fpl_date = new_epoch;

        app.nat_hnd.ufp(flight, false);
        flight.fpl_modified = AirMateApplication.get_ts();
    }

    /**
     * Applies a code to the node in current_node_airport; the dialog's single-match path resets
     * that index to -1 only after this returns. The host is told a plan is defined, then
     * set_key_point resolves the code. Only on success are the field text, refresh flag, default
     * name and save updated, while the host's button statuses are refreshed in either case.
     */
    public void handle_airport_found(String airport_code) {
        if(airport_code.equals("")) return;
        if(current_node_airport < 0 || current_node_airport > 3) return;

        // inform plan is defined when setting from / to / alternate / landing (not editing)
        if(parent != null) ((FlightPlanEditActivity)parent).defined_flight();

        // update key point & check for errors
        if(flight.set_key_point(app.nat_hnd, current_node_airport, airport_code)) {
            edit_nodes[current_node_airport].setText(airport_code); // display temporary value

            // refresh flights on main activity
            app.updated_flight_plan = true;

            // set default name if takeoff and landing airport are defined
            if(flight.name.equals("") && flight.origin_wpt != null && flight.destination_wpt != null) {
                // An empty name becomes origin name, a dash and destination name once both
                // waypoints exist and both names are non-empty; a name already set is kept.
                String from_tag = "";
                if(flight.origin_wpt.type == 88) {
                    from_tag = flight.origin_wpt.name;
                } else from_tag = flight.origin_wpt.name;

                String to_tag = "";
                if(flight.destination_wpt.type == 88) {
                    to_tag = flight.destination_wpt.name;
                } else to_tag = flight.destination_wpt.name;

                if(!from_tag.equals("") && !to_tag.equals("")) flight.name =  from_tag + " - " + to_tag;
            }

            app.nat_hnd.ufp(flight, false);
            flight.fpl_modified = AirMateApplication.get_ts();
            update_ui();
        }

        ((FlightPlanEditActivity)parent).refresh_button_statuses();
    }

    /**
     * Keeps the stored day, month and year and replaces hour and minute, using the same
     * format-and-parse step as update_date_flight; the +1 turns Calendar's 0-based month into the
     * 1-based month the pattern expects.
     */
    private void update_time_flight(int hour, int minute) {
        // for time: keep day, month, year
        long msSinceEpoch = flight.fpl_date * 1000L;
        Date d = new Date(msSinceEpoch);
        Calendar c = Calendar.getInstance();
        c.setTime(d);

        // day month year present
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH) + 1; // JANUARY = 0
        int day = c.get(Calendar.DAY_OF_MONTH);

        String date_tentative = day + "-" + month + "-" + year + " " + hour + ":" + minute;
        DateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        Date date2 = null;
        try {
            date2 = formatter.parse(date_tentative);
        } catch (Exception e) {
            return;
        }

        // get epoch
        long new_epoch = date2.getTime() / 1000;
        flight.fpl_date = new_epoch;

        app.nat_hnd.ufp(flight, false);
        flight.fpl_modified = AirMateApplication.get_ts();
    }

    /**
     * The picker opens at the current time in 24-hour mode, not at the flight's stored time.
     */
    private void handle_time_pick() {
        Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int min = c.get(Calendar.MINUTE);

        TimePickerDialog tpd = new TimePickerDialog(parent, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker p, int hh, int mm) {
                edit_time.setText(String.format("%02d:%02d", hh, mm));

                update_time_flight(hh, mm);
            }
        }, hour, min, true); // 24 time format

        tpd.setTitle(R.string.time);
        tpd.show();
    }

    /**
     * Highlights one share button and stores its access right on the flight; a field value other
     * than 0, 1 or 2 changes nothing. It does not save; ocl_share does that after calling it.
     */
    public void handle_click_share(int field) {
        if(field == 0) { // only me
            set_button(btn_me, true);
            set_button(btn_friends, false);
            set_button(btn_all, false);
            cur_value_share = 0;
            flight.access_rights = 0;
        } else if(field == 1) { // friends
            set_button(btn_me, false);
            set_button(btn_friends, true);
            set_button(btn_all, false);
            cur_value_share = 1;
            flight.access_rights = 2;
        } else if(field == 2) { // all
            set_button(btn_me, false);
            set_button(btn_friends, false);
            set_button(btn_all, true);
            cur_value_share = 2;
            flight.access_rights = 4;
        }
    }

    private void set_button(Button btn, boolean state) {
        if(state) {
            btn.setBackgroundColor(btncolor_bg_enabled);
            btn.setTextColor(btncolor_text_enabled);
        } else {
            btn.setBackgroundColor(btncolor_bg_disabled);
            btn.setTextColor(btncolor_text_disabled);
        }
    }

    /**
     * Passes the dialog to the host, cast to FlightPlanEditActivity.
     */
    public void dialog_box(Context context, String title, String message, int iconid, boolean yes_no_choice) {
        ((FlightPlanEditActivity)parent).dialog_box(context, title, message, iconid, yes_no_choice);
    }

    /**
     * Saves the flight one last time and sets the same app.updated_flight_plan flag that
     * handle_airport_found sets.
     */
    public void on_destroy() {
        app.updated_flight_plan = true;

        app.nat_hnd.ufp(flight, false);
        flight.fpl_modified = AirMateApplication.get_ts();
    }
}
