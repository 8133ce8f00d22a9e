/*
 * A map popup, shown as an osmdroid info window, in which the user creates a user waypoint at a
 * chosen map point or edits an existing one. Callers first hand it state through set_geopoint,
 * set_active_flight, set_active_wpt and set_from_temporary; each of these marks the form as
 * changed. The next onOpen then looks up the views, wires the listeners and fills the fields from
 * that state. The cancel and create labels both go through one validating listener, which checks
 * the name for duplicates and the coordinates for format, tags the view, and forwards it to the
 * click listener passed to the constructor. That listener can then read the result through
 * get_created_waypoint and created_waypoint_add_to_route.
 */
package com.miriza.airmate.airmate;

import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

public class AirMateWaypointCreationInfoWindow extends InfoWindow {

    /**
     * Set to true by the constructor and by every setter, and cleared at the end of onOpen. While
     * it is false, onOpen returns at once, so reopening the popup without new state keeps whatever
     * the user has already typed.
     */
    private boolean data_changed;

    /**
     * Checks the latitude fields, then the longitude fields, for blank or non-numeric text, then
     * checks that the name is not blank. A dialog is shown only when show_error_dialogs is set.
     * Only the success path touches tv_add, enabling it and giving it the enabled colour; the
     * failing paths return false without changing the button.
     */
    private boolean validate_form(boolean show_error_dialogs) {
        if(edit_lat1.getText().toString().trim().equals("") ||
                edit_lat2.getText().toString().trim().equals("") ||
                edit_lat3.getText().toString().trim().equals("")) {
            if(show_error_dialogs) {
                fragment.dialog_box(ctx,
                        res.getString(R.string.flights_edit_invalid_lat_title), res.getString(R.string.flights_edit_invalid_lat_text),
                        2, false);
            }
            return false;
        }
        try {
            // The parsed values are thrown away: parsing only serves to throw on bad input. A
            // comma is accepted as the decimal separator, so "12,5" becomes "12.5" and passes,
            // while "12a" throws and fails.
            Double.parseDouble(edit_lat1.getText().toString().replace(',', '.').trim());
            Double.parseDouble(edit_lat2.getText().toString().replace(',', '.').trim());
            Double.parseDouble(edit_lat3.getText().toString().replace(',', '.').trim());
        } catch(Exception ignored) {
            if(show_error_dialogs) {
                fragment.dialog_box(ctx,
                        res.getString(R.string.flights_edit_invalid_lat_title), res.getString(R.string.flights_edit_invalid_lat_text),
                        2, false);
            }
            return false;
        }
        if(edit_lon1.getText().toString().trim().equals("") ||
                edit_lon2.getText().toString().trim().equals("") ||
                edit_lon3.getText().toString().trim().equals("")) {
            if(show_error_dialogs) {
                fragment.dialog_box(ctx,
                        res.getString(R.string.flights_edit_invalid_lon_title), res.getString(R.string.flights_edit_invalid_lon_text),
                        2, false);
            }
            return false;
        }
        try {
            Double.parseDouble(edit_lon1.getText().toString().replace(',', '.').trim());
            Double.parseDouble(edit_lon2.getText().toString().replace(',', '.').trim());
            Double.parseDouble(edit_lon3.getText().toString().replace(',', '.').trim());
        } catch(Exception ignored) {
            if(show_error_dialogs) {
                fragment.dialog_box(ctx,
                        res.getString(R.string.flights_edit_invalid_lon_title), res.getString(R.string.flights_edit_invalid_lon_text),
                        2, false);
            }
            return false;
        }
        // A blank name fails without any dialog, even when dialogs are requested.
        if(edit_name.getText().toString().trim().equals("")) return false;
        tv_add.setEnabled(true);
        tv_add.setClickable(true);
        tv_add.setTextColor(btncolor_bg_enabled);
        return true;
    }

    public void set_active_flight(AirMateFlight flight) {
        data_changed = true;
        this.flight = flight;
    }

    /**
     * Built in onOpen. Both the cancel label and the create label share it.
     */
    private View.OnClickListener ocl_validation;
    private AirMateApplication app;
    private GeoPoint pt;
    private MapFragment fragment;
    private EditText edit_name;
    private EditText edit_desc;
    private EditText edit_lat1;
    private EditText edit_lat2;
    private EditText edit_lat3;
    private EditText edit_lon1;
    private EditText edit_lon2;
    private EditText edit_lon3;
    private CheckBox cb_landing_field;
    private CheckBox cb_add_route;
    private Button btn_share_me;
    private Button btn_share_friends;
    private Button btn_share_all;
    /**
     * The waypoint being edited. It is null when a new waypoint is being created, and that null
     * chooses both the create label and the empty initial form.
     */
    private AirMateWaypoint wpt;
    /**
     * The selected share level: 0 is me, 1 is friends, 2 is all. Only handle_click_share changes
     * it.
     */
    private int cur_value_share;
    /**
     * Four parts from get_gps_coords_split: three numeric field texts at indexes 0 to 2, then the
     * hemisphere letter at index 3.
     */
    private String[] lat_split;
    private String[] lon_split;
    private AirMateFlight flight;
    /**
     * Only used in onOpen, where a non-null value pre-checks the add-to-route box for a new
     * waypoint, and by get_from_temporary.
     */
    private AirMateWaypoint tmp_wp;
    private Spinner spinner_lon;
    private Spinner spinner_lat;
    private final Resources res;
    private final Context ctx;
    private TextView tv_cancel;
    private TextView tv_add;
    private View.OnClickListener ocl_share;
    private View.OnClickListener ocl_createwpt;
    private CompoundButton.OnCheckedChangeListener ocl_cbs;

    private int btncolor_text_disabled;
    private int btncolor_text_enabled;
    private int btncolor_bg_disabled;
    private int btncolor_bg_enabled;
    private int btncolor_text_disabled_grey;

    public AirMateWaypointCreationInfoWindow(int layoutResId, final MapView mapView, Context ctx, AirMateApplication app,
                                             View.OnClickListener ocl_createwpt, MapFragment fragment) {
        super(layoutResId, mapView);
        this.ctx = ctx;
        this.res = ctx.getResources();
        this.ocl_createwpt = ocl_createwpt;
        flight = null;
        this.app = app;
        pt = null;
        this.fragment = fragment;
        wpt = null;
        cur_value_share = 0;
        tmp_wp = null;
        ocl_validation = null;
        data_changed = true;

        // The text colours are the background colours swapped. A selected share button shows white
        // text on blue, and an unselected one shows blue text on white.
        btncolor_bg_disabled = ContextCompat.getColor(this.ctx, R.color.white);
        btncolor_bg_enabled = ContextCompat.getColor(this.ctx, R.color.blue_controls);
        btncolor_text_enabled = btncolor_bg_disabled;
        btncolor_text_disabled = btncolor_bg_enabled;
        btncolor_text_disabled_grey = ContextCompat.getColor(this.ctx, R.color.light_grey);

        // Consumes every touch on the popup view, so touches that land on it are not passed up to
        // the map underneath.
        mView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
    }

    // Returns true if the created waypoint is to be added to the current route or not
    public boolean created_waypoint_add_to_route()
    {
        // cb_add_route is looked up only in onOpen, so this may only be called after the popup has
        // been built.
        return cb_add_route.isChecked();
    }

    // Returns the new created waypoint
    public AirMateWaypoint get_created_waypoint()
    {
        // When editing, the same wpt object is changed in place and returned; otherwise a new
        // waypoint gets type 88 and an empty identification. The hemisphere strings come from the
        // spinners' selected items.
        AirMateWaypoint wp;
        String lon = (String)spinner_lon.getSelectedItem();
        String lat = (String)spinner_lat.getSelectedItem();
        if(wpt == null) {
            wp = new AirMateWaypoint();
            wp.identification = "";
            wp.type = 88;
        }
        else {
            wp = wpt;
        }
        wp.name = edit_name.getText().toString().trim().toUpperCase();
        // Removes all inner whitespace after trimming and upper-casing, so " my wp " becomes
        // "MYWP".
        wp.name = wp.name.replaceAll("\\s+","");
        wp.description = edit_desc.getText().toString().trim();
        wp.longitude = AirMateApplication.get_gps_coords_double(edit_lon1.getText().toString().trim(),
                edit_lon2.getText().toString().trim(), edit_lon3.getText().toString().trim(), lon);
        wp.latitude = AirMateApplication.get_gps_coords_double(edit_lat1.getText().toString().trim(),
                edit_lat2.getText().toString().trim(), edit_lat3.getText().toString().trim(), lat);
        wp.geoindex = "";
        wp.logo_type = 0;
        // Flags are rebuilt from zero: 0x20 for a landing field plus exactly one share bit (2 for
        // friends, 4 for all, otherwise 1). For example, landing field checked with share level 2
        // gives 0x20 | 4 = 0x24.
        wp.flags = 0L;
        if(cb_landing_field.isChecked()) wp.flags |= 0x20L;
        if(cur_value_share == 1) wp.flags |= 2L;
        else if(cur_value_share == 2) wp.flags |= 4L;
        else wp.flags |= 1L;
        return wp;
    }

    /**
     * lat_split and lon_split are overwritten before the length check. On failure, pt keeps its
     * old value and false is returned, but data_changed is still set.
     */
    public boolean set_geopoint(GeoPoint pt)
    {
        data_changed = true;
        lat_split = AirMateApplication.get_gps_coords_split(pt.getLatitude(), true, false);
        lon_split = AirMateApplication.get_gps_coords_split(pt.getLongitude(), false, false);
        if(lat_split.length != 4 || lon_split.length != 4) return false;
        this.pt = pt;
        return true;
    }

    public void set_from_temporary(AirMateWaypoint wp)
    {
        data_changed = true;
        this.tmp_wp = wp;
    }

    public AirMateWaypoint get_from_temporary()
    {
        return tmp_wp;
    }

    public void set_active_wpt(AirMateWaypoint wpt)
    {
        data_changed = true;
        this.wpt = wpt;
    }

    /**
     * Highlights exactly one of the three share buttons and records its index. Any value outside 0
     * to 2 changes nothing.
     */
    private void handle_click_share(int what)
    {
        if(what == 0) {
            set_button(btn_share_me, true);
            set_button(btn_share_friends, false);
            set_button(btn_share_all, false);
            cur_value_share = 0;
        }
        else if(what == 1) {
            set_button(btn_share_me, false);
            set_button(btn_share_friends, true);
            set_button(btn_share_all, false);
            cur_value_share = 1;
        }
        else if(what == 2) {
            set_button(btn_share_me, false);
            set_button(btn_share_friends, false);
            set_button(btn_share_all, true);
            cur_value_share = 2;
        }
    }

    @Override
    public void onOpen(Object item) {
        // No form can be built until both a point and a flight are set.
        if (pt == null || flight == null) return;
        if(!data_changed) return;
        View popup = mView;
        // The views are looked up again on every rebuild, which is why the fields that hold them
        // stay null until the first successful open.
        tv_cancel = (TextView)popup.findViewById(R.id.text_cancel);
        tv_add = (TextView)popup.findViewById(R.id.text_create);
        btn_share_me = (Button)popup.findViewById(R.id.button_me);
        btn_share_friends = (Button)popup.findViewById(R.id.button_friends);
        btn_share_all = (Button)popup.findViewById(R.id.button_all);
        edit_name = (EditText)popup.findViewById(R.id.textbox_name);
        edit_desc = (EditText)popup.findViewById(R.id.textbox_desc);
        edit_lat1 = (EditText)popup.findViewById(R.id.textbox_lat_1);
        edit_lat2 = (EditText)popup.findViewById(R.id.textbox_lat_2);
        edit_lat3 = (EditText)popup.findViewById(R.id.textbox_lat_3);
        edit_lon1 = (EditText)popup.findViewById(R.id.textbox_lon_1);
        edit_lon2 = (EditText)popup.findViewById(R.id.textbox_lon_2);
        edit_lon3 = (EditText)popup.findViewById(R.id.textbox_lon_3);
        cb_add_route = (CheckBox)popup.findViewById(R.id.checkbox_add_route);
        cb_landing_field = (CheckBox)popup.findViewById(R.id.checkbox_landing_field);
        spinner_lon = (Spinner)popup.findViewById(R.id.spinner_lon);
        spinner_lat = (Spinner)popup.findViewById(R.id.spinner_lat);
        // Asks for a numeric keyboard that allows decimals on all six coordinate fields.
        edit_lat1.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        edit_lat2.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        edit_lat3.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        edit_lon1.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        edit_lon2.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        edit_lon3.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        if (wpt != null) {
            tv_add.setText(res.getString(R.string.edit));
        } else {
            tv_add.setText(res.getString(R.string.creation));
        }
        // Maps the clicked button to its share index. Any other view is ignored.
        ocl_share = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int what = -1;
                if(view == btn_share_me) what = 0;
                else if(view == btn_share_friends) what = 1;
                else if(view == btn_share_all) what = 2;
                if(what != -1) handle_click_share(what);
            }
        };
        ocl_cbs = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            }
        };

        // Adding to the route is offered only when the flight has a non-blank origin and an origin
        // waypoint.
        if(!flight.origin.trim().equals("") && flight.origin_wpt != null) cb_add_route.setEnabled(true);
        else cb_add_route.setEnabled(false);
        cb_landing_field.setOnCheckedChangeListener(ocl_cbs);
        cb_add_route.setOnCheckedChangeListener(ocl_cbs);
        cb_landing_field.setChecked(false);
        cb_add_route.setChecked(false);
        btn_share_me.setOnClickListener(ocl_share);
        btn_share_friends.setOnClickListener(ocl_share);
        btn_share_all.setOnClickListener(ocl_share);
        ocl_validation = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The duplicate-name search is skipped only when editing and the name is
                // unchanged, ignoring case. Because it runs before the check on which label was
                // pressed, it applies to cancel as well as to create.
                boolean nochangesmade = wpt != null && wpt.name.trim().toLowerCase().equals(edit_name
                        .getText().toString().trim().toLowerCase());
                if(!nochangesmade || wpt == null) {
                    AirMateWaypoint[] wpts = app.nat_hnd.nv_search_uwpt(edit_name.getText().
                            toString().trim());
                    // Any match found by the search stops the click after showing the "already
                    // exists" dialog.
                    if(wpts != null && wpts.length > 0) {
                        fragment.dialog_box(ctx, res.getString(R.string.nav_wpt_exists_title),
                                res.getString(R.string.nav_wpt_exists_desc), 2, false);
                        return;
                    }
                }
                if(view == tv_cancel) {
                    // The tag is stored under the key R.string.flights_edit_create_user_wpt: 0
                    // means cancel and 1 means create, so ocl_createwpt can tell the two apart.
                    view.setTag(R.string.flights_edit_create_user_wpt, 0);
                    ocl_createwpt.onClick(view);
                }
                else if(view == tv_add) {
                    // Create is forwarded only when the full validation passes, with its error
                    // dialogs shown.
                    if(validate_form(true)) {
                        view.setTag(R.string.flights_edit_create_user_wpt, 1);
                        ocl_createwpt.onClick(view);
                    }
                }
            }
        };
        tv_cancel.setOnClickListener(ocl_validation);
        tv_add.setOnClickListener(ocl_validation);

        // Sets the initial state of the create label from the name text currently in the field.
        // The setText calls further down fire the text watcher, which may then enable it.
        if(edit_name.getText().toString().trim().equals("")) {
            tv_add.setEnabled(false);
            tv_add.setClickable(false);
            tv_add.setTextColor(btncolor_text_disabled_grey);
        }
        else {
            tv_add.setEnabled(true);
            tv_add.setClickable(true);
            tv_add.setTextColor(btncolor_bg_enabled);
        }
        edit_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Validates silently on each name change, so typing a name can enable create
                // without popping dialogs.
                validate_form(false);
            }
        });

        View.OnFocusChangeListener ofcl = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Runs only when a coordinate field loses focus, and shows dialogs for bad values.
                if(!b) validate_form(true);
            }
        };
        edit_name.setSingleLine(true);
        edit_name.setMaxLines(1);
        edit_name.setLines(1);
        edit_desc.setSingleLine(true);
        edit_desc.setMaxLines(1);
        edit_desc.setLines(1);
        // Both spinners start at index 0. A hemisphere letter other than N/S or E/W leaves them
        // there.
        spinner_lat.setSelection(0);
        spinner_lon.setSelection(0);
        edit_lat1.setText(lat_split[0]);
        edit_lat2.setText(lat_split[1]);
        edit_lat3.setText(lat_split[2]);
        edit_lon1.setText(lon_split[0]);
        edit_lon2.setText(lon_split[1]);
        edit_lon3.setText(lon_split[2]);
        edit_lat1.setOnFocusChangeListener(ofcl);
        edit_lat2.setOnFocusChangeListener(ofcl);
        edit_lat3.setOnFocusChangeListener(ofcl);
        edit_lon1.setOnFocusChangeListener(ofcl);
        edit_lon2.setOnFocusChangeListener(ofcl);
        edit_lon3.setOnFocusChangeListener(ofcl);
        // The letter is trimmed and upper-cased first, so an "s" at lat_split[3] becomes "S" and
        // selects index 1.
        if(lat_split[3].trim().toUpperCase().equals("N")) spinner_lat.setSelection(0);
        else if(lat_split[3].trim().toUpperCase().equals("S")) spinner_lat.setSelection(1);
        if(lon_split[3].trim().toUpperCase().equals("E")) spinner_lon.setSelection(0);
        else if(lon_split[3].trim().toUpperCase().equals("W")) spinner_lon.setSelection(1);
        if(wpt != null)
        {
            // Just editing, so set the values of the controls
            edit_name.setText(wpt.name);
            edit_desc.setText(wpt.description);
            // Decodes the same bits that get_created_waypoint writes: bit 1 (value 2) is friends,
            // bit 2 (value 4) is all, otherwise me, and bit 5 (0x20) is the landing field. For
            // example, flags 0x24 select all and check the landing field.
            if(((wpt.flags >> 1) & 1) != 0) handle_click_share(1);
            else if(((wpt.flags >> 2) & 1) != 0) handle_click_share(2);
            else handle_click_share(0);
            if(((wpt.flags >> 5) & 1) != 0) cb_landing_field.setChecked(true);
            if(flight != null) {
                // The box is pre-checked when the edited waypoint is already part of the flight's
                // route.
                if(flight.is_waypoint_in_route(wpt)) cb_add_route.setChecked(true);
                else cb_add_route.setChecked(false);
            }
        }
        else
        {
            // Completely new, so initing the values
            edit_name.setText("");
            edit_desc.setText("");
            if(tmp_wp != null) cb_add_route.setChecked(true);
            else cb_add_route.setChecked(false);
            cb_landing_field.setChecked(false);
            handle_click_share(0);
        }
        // Marks the form as built, so later opens keep the user's edits until a setter is called
        // again.
        data_changed = false;
    }

    @Override
    public void onClose() {

    }

    /**
     * Draws a share button as selected (blue background, white text) or unselected (the inverse).
     */
    private void set_button(Button btn, boolean activated)
    {
        if(activated)
        {
            btn.setBackgroundColor(btncolor_bg_enabled);
            btn.setTextColor(btncolor_text_enabled);
        }
        else
        {
            btn.setBackgroundColor(btncolor_bg_disabled);
            btn.setTextColor(btncolor_text_disabled);
        }
    }

}
