package com.miriza.airmate.airmate;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.HashMap;

import org.osmdroid.util.GeoPoint;

/**
 * Hosts flight-plan editing as five tabs: 0 edit, 1 NavLog, 2 map, 3 weather and 4 NOTAM. Only the
 * current tab's fragment is kept in R.id.content, and all tabs work on app.current_flight_editor.
 */
public class FlightPlanEditActivity extends AppCompatActivity {

    //=== members
    private AirMateApplication app;
    private Resources res;
    private int btncolor_bg_enabled, btncolor_text_enabled;
    private int btncolor_bg_disabled, btncolor_text_disabled, btncolor_text_disabled_tab;
    private TextView tv_title, tv_back;
    private FrameLayout wrapper_share;
    private ImageView img_back, img_fly, img_share;
    private Button[] btn_tabs;
    private View.OnClickListener ocl_tab_buttons;
    private int current_tab;
    private String settings_profile;
    private AirMateSettings active_settings;
    public String unit_speed, unit_altitude, unit_vs, unit_distance;
    private AirMateFlight flight;
    private MapFragment map_fragment;
    private boolean first_onresume;
    private int map_zoom_level;
    private GeoPoint map_center;
    private FlightPlanEditFragment edit_fragment;
    private FlightPlanNavLogFragment navlog_fragment;
    private FlightPlanWeatherFragment weather_fragment;
    private FlightPlanNOTAMFragment notam_fragment;
    private boolean showed_tutorial;
    private Dialog dialog_tutorial;
    boolean succeeded_dl_missing_tiles;
    public HashMap<String,Boolean> cache_georef_visibility = new HashMap<>();
    public HashMap<String, MapFragment.AirportIFRCharts> airportsIFRVisibility = new HashMap<>();
    public AirMateAircraft[] local_aircrafts;


    //=== overridden event functions
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flightplanedit);

        // get application instance & resources access
        app = (AirMateApplication)getApplication();
        res = getResources();

        // check that app is not in "kill & resume" mode
        if (!app.check_not_resume_killed_app(this)) return;

        // init class members
        map_zoom_level = -1;
        map_center = null;
        first_onresume = true;
        flight = null;
        map_fragment = null;
        edit_fragment = null;
        navlog_fragment = null;
        weather_fragment = null;
        notam_fragment = null;
        showed_tutorial = false;
        dialog_tutorial = null;
        succeeded_dl_missing_tiles = false;

        // The size 5 matches the tab indices 0..4 that handle_click_tab and set_button accept.
        btn_tabs = new Button[5];
        local_aircrafts = app.nat_hnd.get_uacs();

        // check if we have a current flight_editor
        if (app.current_flight_editor == null) return;
        flight = app.current_flight_editor;

        // mark the flight plan as modified now
        flight.fpl_modified = AirMateApplication.get_ts();

        // make sure settings are loaded
        if (app.settings == null) {
            app.settings = app.nat_hnd.get_sts();
        }

        // we need to have at least one settings profile
        if (app.settings.settings.get(app.settings.active_profile) == null) return;

        // get active settings
        settings_profile = app.settings.active_profile;
        active_settings = app.settings.settings.get(settings_profile);

        // get app preferences that concern us
        unit_distance = active_settings.get("distance_unit", "0");
        unit_altitude = active_settings.get("altitude_unit", "0");
        unit_speed    = active_settings.get("speed_unit", "0");
        unit_vs       = active_settings.get("vs_unit", "0");

        // init current active tab (default map, except if already in edit mode)
        current_tab = 2;

        if (active_settings.get_int("flight_edition", 0) == 1) {
            current_tab = 0;
        }

        // create UI content
        setup_ui();

        // activate currently selected tab
        handle_click_tab(current_tab);
    }

    @Override
    protected void onDestroy() {

        // delete current content/fragment
        if (current_tab == 0) {
            if (edit_fragment != null) {
                edit_fragment.on_destroy();
                edit_fragment = null;
            }
        } else
        if (current_tab == 1) {
            if (navlog_fragment != null) {
                navlog_fragment.on_destroy();
                navlog_fragment = null;
            }
        } else
        if (current_tab == 2) {
            if (map_fragment != null) {
                map_zoom_level = map_fragment.map_view.getZoomLevel();
                map_center = (GeoPoint)map_fragment.map_view.getMapCenter();
                map_fragment.on_destroy();
                map_fragment = null;
            }
        } else
        if (current_tab == 3) {
            if (weather_fragment != null) {
                weather_fragment.on_destroy();
                weather_fragment = null;
            }
        } else
        if (current_tab == 4) {
            if (notam_fragment != null) {
                notam_fragment.on_destroy();
                notam_fragment = null;
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // set initial position & zoom level...
        if (first_onresume) {
            first_onresume = false;

            // ...for map fragment
            if (map_fragment != null) map_fragment.setup_initial_position_zoom_map();
        }

        // reload map if it is the current tab
        if (current_tab == 2) load_content(current_tab);

        // resume current fragment (map_fragment for now)
        if (map_fragment != null) map_fragment.on_resume();
    }

    /**
     * Opens tile management in download mode. The answer comes back in onActivityResult under
     * request code 43.
     */
    public void launch_dl_missing_tiles() {
        Intent intent = new Intent(this, TopographicMapsManagementActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("dl_pview", true);
        intent.putExtra("back_title", res.getString(R.string.flights_edit_title));
        // This code must match the 43 check in onActivityResult.
        startActivityForResult(intent, 43);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // screen orientation has been changed => tell map to adjust its layout
        if (map_fragment != null) map_fragment.set_orientation(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    /**
     * A request code is handled only while the tab that uses it is still current. Anything else
     * falls through to the last branch.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // search airport that matched the entered search criteria (edition)
        if ((requestCode == FlightPlanEditFragment.RESULT_AIRPORT_SEARCH) && (current_tab == 0) && (edit_fragment != null)) {
            if ((resultCode == RESULT_OK) && (data.getExtras() != null)) {
                String result_code = data.getExtras().getString("result_code", "");
                if (!result_code.equals("")) {
                    edit_fragment.handle_airport_found(result_code);
                }
            }
        } else
        // aircraft edited (edition)
        if ((requestCode == FlightPlanEditFragment.RESULT_AIRCRAFT_EDITION) && (current_tab == 0) && (edit_fragment != null)) {
            // Cleared whatever the resultCode, so a cancelled aircraft edit also drops
            // app.current_aircraft_edit.
            app.current_aircraft_edit = null;
            if ((resultCode == RESULT_OK) && (data.getExtras() != null)) {

                // refresh the local aircrafts
                edit_fragment.update_local_aircrafts();

                // get the returned code (if any)
                String result_code = data.getExtras().getString("result_code", "");

                // a code has been returned => select the corresponding aircraft
                if (!result_code.equals("")) {
                    edit_fragment.set_acft(result_code);
                }
            }
        } else
        if ((requestCode == 43) && (current_tab == 2)) {
            if ((resultCode == RESULT_OK) && (data.getExtras() != null)) {
                if (data.getExtras().getBoolean("result", false)) {
                    succeeded_dl_missing_tiles = true;
                } else {
                    // A failed or cancelled download, or one with no extras, clears
                    // current_profile_dl.
                    if (app.current_profile_dl != null) app.current_profile_dl.clear();
                }
            } else {
                if (app.current_profile_dl != null) app.current_profile_dl.clear();
            }
        } else {
            // Unknown request codes also clear current_profile_dl. So do RESULT_AIRPORT_SEARCH,
            // RESULT_AIRCRAFT_EDITION or 43 arriving while another tab is current.
            if (app.current_profile_dl != null) app.current_profile_dl.clear();
        }
    }


    // called when a flight has been defined
    public void defined_flight() {

        // reset current zooming level and map center
        map_zoom_level = -1;
        // -1 and null mean "no saved view", so the next map load leaves out initial_zoom_level and
        // initial_lat/lon.
        map_center = null;
    }


    // create UI content
    private void setup_ui() {

        // =============== get UI elements handles ===============

        // title bar
        tv_title = (TextView)findViewById(R.id.text_title);
        tv_back = (TextView)findViewById(R.id.text_back);

        // other UI elements
        btn_tabs[0] = (Button)findViewById(R.id.button_edit);
        btn_tabs[1] = (Button)findViewById(R.id.button_navlog);
        btn_tabs[2] = (Button)findViewById(R.id.button_map);
        btn_tabs[3] = (Button)findViewById(R.id.button_weather);
        btn_tabs[4] = (Button)findViewById(R.id.button_notam);

        img_back = (ImageView)findViewById(R.id.img_topmenu_back);
        img_fly = (ImageView)findViewById(R.id.img_fly);
        img_share = (ImageView)findViewById(R.id.img_share);
        wrapper_share = (FrameLayout)findViewById(R.id.wrapper_share);

        // =============== set UI text elements ===============
        tv_title.setText(res.getString(R.string.flights_edit_title));
        tv_back.setText(res.getString(R.string.my_flights));

        // =============== set UI listeners ===============

        // click on "return to flights list"
        View.OnClickListener about_listener = new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        };
        tv_back.setOnClickListener(about_listener);
        img_back.setOnClickListener(about_listener);

        // click on "fly" => switch to navigation Activity
        img_fly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handle_fly();
            }
        });

        // click on "share gpx"
        img_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handle_click_share_gpx();
            }
        });

        // =============== load UI content ===============

        // compute embedded constants
        btncolor_bg_disabled = ContextCompat.getColor(this, R.color.white);
        btncolor_bg_enabled = ContextCompat.getColor(this, R.color.blue_controls);
        // Text colors are the backgrounds swapped. Selected means blue background with white text;
        // unselected means white background with blue text.
        btncolor_text_enabled = btncolor_bg_disabled;
        btncolor_text_disabled = btncolor_bg_enabled;
        // Unavailable tabs keep the white background but use light grey text.
        btncolor_text_disabled_tab = ContextCompat.getColor(this, R.color.light_grey);

        ocl_tab_buttons = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Button[] btns = btn_tabs;
                // The tapped button is found by identity against btn_tabs. A view that is not one
                // of the five is ignored.
                if (btn_tabs.length != 5) return;

                // get the clicked button index
                int selected_tab = -1;
                for (int i=0; i<5; i++) {
                    if (btns[i] == v) {
                        selected_tab = i;
                        break;
                    }
                }

                // check and handle the selected_tab click
                if (selected_tab != -1) {
                    handle_click_tab(selected_tab);
                }
            }
        };

        // register the buttons onClick callback function
        for (int i=0; i<5; i++) btn_tabs[i].setOnClickListener(ocl_tab_buttons);

    }


    // handles a click on a tab button
    private void handle_click_tab(int tab) {
        // Out-of-range indices are ignored and the current tab stays as it is.
        if ((tab < 0) || (tab > 4)) return;

        // delete the old tab content/fragment
        destroy_content(current_tab);

        // fill content with content related to the selected tab
        load_content(tab);

        // current_tab is set only after loading, so destroy_content above still acted on the old
        // tab. Reselecting the same tab destroys and reloads it.
        current_tab = tab;

        // update selected button
        set_button(tab, true, false);
        // This pass enables every tab. refresh_button_statuses then disables tabs 1, 3 and 4 again
        // while origin or destination is blank.
        for (int i=0; i<5; i++) if (tab != i) set_button(i, false, false);

        // check for special buttons, when unavailable (no origin & destination)
        refresh_button_statuses();

        // setup tutorial if needed
        if ((current_tab == 2) && (!showed_tutorial) && (flight.origin.trim().equals("") && flight.destination.trim().equals(""))) {
            // Tutorial step 0 is shown at most once per activity instance, on the map tab, when
            // origin and destination are both blank.
            showed_tutorial = true;
            show_tutorial_dialog(0);
        }
    }


    // refresh select/unselect/unavailable states of stateful buttons (NavLog, Weather, NOTAM)
    public void refresh_button_statuses() {
        // Both origin and destination must be non-blank after trimming; whitespace-only counts as
        // empty.
        boolean execute_tests = ((!flight.origin.trim().equals("")) && (!flight.destination.trim().equals("")));

        // NavLog tab
        if (execute_tests) {
            if (current_tab == 1) {
                set_button(1, true, false);         // tab is selected
            } else {
                set_button(1, false, false);        // tab is not selected
            }
        } else {                                    // unavailable (no origin/destination yet)
            set_button(1, false, true);
        }

        // Weather tab
        if (execute_tests) {
            if (current_tab == 3) {
                set_button(3, true, false);         // tab is selected
            } else {
                set_button(3, false, false);        // tab is not selected
            }
        } else {                                    // unavailable (no origin/destination yet)
            set_button(3, false, true);
        }

        // NOTAM tab
        if (execute_tests) {
            if (current_tab == 4) {
                set_button(4, true, false);         // tab is selected
            } else {
                set_button(4, false, false);        // tab is not selected
            }
        } else {                                    // unavailable (no origin/destination yet)
            set_button(4, false, true);
        }
    }


    // update the appearance & state of a tab button
    private void set_button(int tab, boolean selected, boolean undefined) {
        if ((tab < 0) || (tab > 4)) return;

        // undefined/unavailable tab button
        if (undefined) {
            btn_tabs[tab].setBackgroundColor(btncolor_bg_disabled);
            btn_tabs[tab].setTextColor(btncolor_text_disabled_tab);
            // Making the button both unclickable and disabled means ocl_tab_buttons never sees
            // taps on an unavailable tab.
            btn_tabs[tab].setClickable(false);
            btn_tabs[tab].setEnabled(false);
            return;
        }

        btn_tabs[tab].setClickable(true);
        btn_tabs[tab].setEnabled(true);

        // selected tab button
        if (selected) {
            btn_tabs[tab].setBackgroundColor(btncolor_bg_enabled);
            btn_tabs[tab].setTextColor(btncolor_text_enabled);
        } else {                    // unselected tab button
            btn_tabs[tab].setBackgroundColor(btncolor_bg_disabled);
            btn_tabs[tab].setTextColor(btncolor_text_disabled);
        }
    }


    // destroy a fragment (for menu switching)
    private void destroy_content(int tab) {

        // remove the edit fragment
        if (tab == 0) {
            // Order for every tab: remove the fragment by transaction, call its on_destroy, then
            // drop the reference.
            if (edit_fragment != null) {
                unload_fragment(edit_fragment);
                edit_fragment.on_destroy();
                edit_fragment = null;
            }
        } else
        if (tab == 1) {
            if (navlog_fragment != null) {
                unload_fragment(navlog_fragment);
                navlog_fragment.on_destroy();
                navlog_fragment = null;
            }
        } else
        if (tab == 2) {
            if (map_fragment != null)  {
                // Zoom and center are read before the map view goes away, so the next
                // load_content(2) can restore them.
                map_zoom_level = map_fragment.map_view.getZoomLevel();
                map_center = (GeoPoint)map_fragment.map_view.getMapCenter();
                unload_fragment(map_fragment);
                map_fragment.on_destroy();
                map_fragment = null;
            }
        } else
        if (tab == 3) {
            if (weather_fragment != null) {
                unload_fragment(weather_fragment);
                weather_fragment.on_destroy();
                weather_fragment = null;
            }
        } else
        if (tab == 4) {
            if (notam_fragment != null) {
                unload_fragment(notam_fragment);
                notam_fragment.on_destroy();
                notam_fragment = null;
            }
        }
    }


    // unload a fragment
    private void unload_fragment(Fragment fragment) {
        // commit() only schedules the removal; it runs later on the main thread.
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.remove(fragment);
        ft.commit();
    }


    // handle dialog box creation/destruction
    public void dialog_box(Context ctxt, String title, String text, int type, boolean finish_current_activity) {
        // Type 1 shows the info icon, type 2 the alert icon, and any other type no icon.
        AlertDialog.Builder builder = new AlertDialog.Builder(ctxt);
        builder.setMessage(text)
                .setTitle(title);
        if (type == 1) {
            builder.setIcon(android.R.drawable.ic_dialog_info);
        } else
        if (type == 2) {
            builder.setIcon(android.R.drawable.ic_dialog_alert);
        }
        if (!finish_current_activity) {
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // nothing to do => just ok !!!
                }
            });
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    // nothing to do => just ok !!!
                }
            });
        } else {
            // With finish_current_activity, both the OK button and any dismissal finish this
            // activity, so every way of closing the dialog ends it.
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // close current activity
                    finish();
                }
            });
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    // close current activity
                    finish();
                }
            });
        }
        AlertDialog alert = builder.create();
        alert.show();
    }


    // set GPX button state (always disabled and hidden)
    public void set_gpx(boolean enabled) {
        // Wrapper visibility follows img_share's enabled state, which is set false just above, so
        // the wrapper always ends up GONE.
        img_share.setEnabled(false);
        wrapper_share.setVisibility(img_share.isEnabled() ? View.VISIBLE : View.GONE);
    }

    public void handle_click_share_gpx() {
        // Each unmet precondition below returns silently, with no message to the user.
        if (flight == null) return;

        // allow only if we have an origin & destination
        if ((flight.origin_wpt == null) || (flight.destination_wpt == null) || (flight.origin.equals("")) || (flight.destination.equals(""))) return;

        // gpx not shareable (no flight stored yet !!!
        if (flight.fpl_created <= 0) return;

        // Check if the GPX file exists
        String gpx_path = getApplicationContext().getFilesDir().getAbsolutePath() + File.separator + "gpx";
        // The stored file is named after fpl_created. For example, fpl_created 12345 gives
        // files/gpx/12345.gpx.
        File gpx_file = new File(gpx_path, Long.toString(flight.fpl_created) + ".gpx");

        if (!gpx_file.exists()) return;

        // copy the GPX file => origin_destination.gpx
        String gpx_new_name = flight.origin + "_" + flight.destination + ".gpx";
        File new_file;

        try {
            // The shared copy is made in the cache dir as origin_destination.gpx, so origin "AAAA"
            // with destination "BBBB" gives AAAA_BBBB.gpx.
            new_file = new File(getApplicationContext().getCacheDir(), gpx_new_name);
            if (!AirMateApplication.copy_file(gpx_file, new_file)) {
                return;
            }
        } catch (Exception e) {
            // Any exception during the copy aborts sharing silently.
            return;
        }

        if (!new_file.exists()) return;

        // launch an intent to share the GPX
        Uri myfile_uri = FileProvider.getUriForFile(this, "com.miriza.airmate.airmate.ShareFileProvider", new_file);
        if (myfile_uri == null) {
            return;
        }

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        // Without this grant the receiving app cannot read the content URI.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.setDataAndType(myfile_uri, getContentResolver().getType(myfile_uri));
        shareIntent.putExtra(Intent.EXTRA_STREAM, myfile_uri);

        startActivity(Intent.createChooser(shareIntent, res.getString(R.string.share)));
    }


    // origin selected
    public void origin_selected() {
        // Tutorial step 1 follows choosing an origin while the destination is still blank. Unlike
        // step 0, showed_tutorial does not limit it.
        if (flight.destination.trim().equals("")) {
            show_tutorial_dialog(1);
        }
    }


    // load fragment content corresponding to the selected tab menu
    private void load_content(int tab) {

        // hide the share (GPX) button outside of the edit tab
        if (tab != 0) {
            set_gpx(false);                             // no GPX button !!!
        }

        // load the edit fragment
        if (tab == 0) {
            // Any leftover instance for the same tab is disposed first. replace() then swaps out
            // whatever fragment R.id.content holds.
            if (edit_fragment != null) {
                edit_fragment.on_destroy();
                edit_fragment = null;
            }
            edit_fragment = new FlightPlanEditFragment();
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content, edit_fragment);
            ft.commit();
        } else
        // load the NavLog fragment
        if (tab == 1) {
            if (navlog_fragment != null) {
                navlog_fragment.on_destroy();
                navlog_fragment = null;
            }
            navlog_fragment = new FlightPlanNavLogFragment();
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content, navlog_fragment);
            ft.commit();
        } else
        // load the map fragment
        if (tab == 2) {
            if (map_fragment != null)  {
                map_fragment.on_destroy();
                map_fragment = null;
            }
            map_fragment = new MapFragment();
            Bundle args = new Bundle();
            args.putString("unit_distance", unit_distance);
            args.putInt("parent_type", 1);
            args.putInt("flight_plan_id", flight.id);
            // -1 means no saved zoom, so the fragment picks its own.
            if (map_zoom_level != -1) args.putInt("initial_zoom_level", map_zoom_level);
            if (map_center != null) {
                args.putDouble("initial_lon", map_center.getLongitude());
                args.putDouble("initial_lat", map_center.getLatitude());
            }
            if (succeeded_dl_missing_tiles) {
                // The flag is one-shot: it is reset here so a later map reload does not report the
                // download again.
                succeeded_dl_missing_tiles = false;
                args.putBoolean("missing_tiles_ok", true);
            };
            map_fragment.setArguments(args);
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content, map_fragment);
            ft.commit();
        } else
        // load the weather fragment
        if (tab == 3) {
            if (weather_fragment != null) {
                weather_fragment.on_destroy();
                weather_fragment = null;
            }
            weather_fragment = new FlightPlanWeatherFragment();
            // false selects full mode, as opposed to the reduced mode.
            weather_fragment.set_reduced_mode(false);
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content, weather_fragment);
            ft.commit();
        } else
        // load the NOTAM fragment
        if (tab == 4) {
            if (notam_fragment != null) {
                notam_fragment.on_destroy();
                notam_fragment = null;
            }
            notam_fragment = new FlightPlanNOTAMFragment();
            notam_fragment.set_reduced_mode(false);
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content, notam_fragment);
            ft.commit();
        }
    }


    // shows the tutorial dialog
    private void show_tutorial_dialog(int step) {
        // A new dialog is built on each call, and dialog_tutorial holds only the latest one.
        dialog_tutorial = new Dialog(this, R.style.transparent_dialog);          // this == activity
        dialog_tutorial.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog_tutorial.setCancelable(true);
        dialog_tutorial.setCanceledOnTouchOutside(true);
        dialog_tutorial.setContentView(R.layout.dialog_map_flp_tutorial);

        // get the dialog views
        TextView tv_tutorial = (TextView)dialog_tutorial.findViewById(R.id.text_tutorial);
        Button button_ok = (Button)dialog_tutorial.findViewById(R.id.button_ok);

        if (step == 0) {
            tv_tutorial.setText(res.getString(R.string.flights_edit_tutorial_1));
        } else
        if (step == 1) {
            tv_tutorial.setText(res.getString(R.string.flights_edit_tutorial_2));
        } else {
            // An unknown step returns before show(), so nothing appears.
            return;
        }

        button_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog_tutorial != null) dialog_tutorial.dismiss();
            }
        });

        dialog_tutorial.show();
    }


    // navigate to the navigation Activity
    public void handle_fly() {
        // CLEAR_TOP with SINGLE_TOP reuses an existing NavigationActivity instead of stacking a
        // new one. This activity then finishes.
        Intent intent = new Intent(this, NavigationActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        this.finish();
    }

    // switch to simulation mode
    public void handle_play() {

        // go to the NavigationActivity in simulation mode
        Intent intent = new Intent(this, NavigationActivity.class);
        // Unlike handle_fly, this activity stays alive beneath the simulation.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("simulation_mode", 1);      // 1 = simulation
        startActivity(intent);
    }


    //=== standard Activity functions

    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    protected void onPause() {
        super.onPause();

        // pause current fragment (map_fragment for now)
        if (map_fragment != null) {
            // on_pause is called before any teardown below.
            map_fragment.on_pause();
        };

        // destroy the map fragment
        if ((current_tab == 2) && (map_fragment != null)) {
            destroy_content(current_tab);
        }
    }


    @Override
    protected void onStop() {
        super.onStop();

        // stop current fragment (map_fragment for now)
        if (map_fragment != null) map_fragment.on_destroy();
    }



}
