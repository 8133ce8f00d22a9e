package com.miriza.airmate.airmate;

import android.Manifest;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.osmdroid.util.GeoPoint;

/**
 * Main navigation screen.
 */
public class NavigationActivity extends AppCompatActivity implements LocationListener, ActivityCompat.OnRequestPermissionsResultCallback {
    // AirMate app object
    private AirMateApplication app;
    // settings of the active profile
    private AirMateSettings active_settings;
    // settings' profile
    private String settings_profile;
    // navigation simulation mode
    private boolean simulation_replay_mode;
    // type of simulation (1 for aircraft speed, 2 for previous recorded flight)
    private int sim_type;
    // type/speed indication when in simulation mode
    private String sim_nav_txt;
    // how much to accelerate the GPS position update in sim mode
    private int sim_acceleration;

    // delay between simulated GPS updates, in seconds
    protected final static int DELAY_SEC_GPS_UPDATES_SIMULATION=1;
    // delay before the first simulated GPS update, in seconds
    protected final static int INITIAL_DELAY_GPS_SIMULATION_S=1;

    // recent altitude readings - for Vertical Speed (VS)
    ArrayList<Double> values_alt;
    // recent altitude readings time stamp
    ArrayList<Long> times_alt;
    // number of readings for VS
    protected final static int NB_ALTITUDE_READINGS_VS=5;
    // number of seconds between altitude sampling
    protected final static int NB_SECONDS_BETWEEN_READINGS=5;
    // number of seconds between altitude sampling once enough readings are collected
    protected final static int NB_SECONDS_BETWEEN_READINGS_RUNNING=2;
    // recent position readings - speed
    ArrayList<Location> values_pos;
    ArrayList<Long> times_pos;
    // nb of readings for ground speed calculation
    protected final static int NB_POS_READINGS_SPEED=5;
    // recent position readings - bearing
    ArrayList<Location> values_bear;
    ArrayList<Long> times_bear;
    // nb of readings for bearing calculation
    protected final static int NB_POS_READINGS_BEARING=5;
    // number of times altitude reading has failed
    int nb_no_alt;
    // number of times speed reading has failed
    int nb_no_speed;
    // indicates whether the missing tiles were downloaded successfully
    boolean succeeded_dl_missing_tiles;
    // number of times bearing reading has failed
    int nb_no_bearing;
    // number of times accuracy reading has failed
    int nb_no_accuracy;
    // previous altitude reading value
    static double prev_alt;
    // previous speed reading value
    static double prev_speed;
    // previous bearing reading value
    static double prev_bearing;
    // previous accuracy reading value
    static double prev_accuracy;
    // flight plan ID being navigated
    private int flightplan_id;
    // system resources handler
    private Resources res;
    // storage for time stamps
    long ts_last_alt;
    long ts_last_bear;
    long ts_last_pos;
    // time interval in seconds for gpx recording
    private int time_interval_gpx_recording;
    // TextView objects for the instruments and above from and to display
    private TextView tv_nav_alt_gps;
    private TextView tv_nav_ground_speed;
    private TextView tv_nav_vertical_speed;
    private TextView tv_nav_distance;
    private TextView tv_nav_accuracy;
    private TextView tv_nav_eta;
    private TextView tv_nav_track;
    private TextView tv_nav_desired_track;
    private TextView tv_nav_from;
    private TextView tv_nav_to;
    // global unit settings
    private String unit_distance;
    private String unit_altitude;
    private String unit_speed;
    private String unit_vs;

    // indicates we are first getting a GPS location fix
    boolean first_fix;
    // Location Manager object
    public LocationManager loc_manager;
    // indicates if initial onResume operations are required
    private boolean first_onresume;
    private boolean destroyed;
    // GPS data source
    private String gps_source;
    // port configured (in case of network GPS source)
    private int external_gps_port;

    // map zoom level and center saved when the map is paused
    private int map_zoom_level;
    private GeoPoint map_center;

    // arrow between the origin and destination labels
    private ImageView img_arrow;
    // cancel navigation button
    private ImageView img_end_fly;

    // main map Fragment object
    private MapFragment map_fragment;

    // cached visibility flags, by key
    public HashMap<String, Boolean> cache_georef_visibility = new HashMap<>();

    // IFR charts visibility, by airport
    public HashMap<String, MapFragment.AirportIFRCharts> airportsIFRVisibility = new HashMap<>();

    /**
     *  Activity creation hooks.
     *
     * @param savedInstanceState Bundle with the app's previous state if any.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation);

        nb_no_alt=0;
        nb_no_speed = 0;
        succeeded_dl_missing_tiles = false;
        nb_no_bearing=0;
        nb_no_accuracy=0;

        values_alt=new ArrayList<>();
        times_alt=new ArrayList<>();
        values_pos=new ArrayList<>();
        times_pos=new ArrayList<>();
        values_bear=new ArrayList<>();
        times_bear=new ArrayList<>();

        prev_alt=-1.0f;
        prev_speed=-1;
        // The -1 values mark "no previous reading". These fields are static, so they are shared by
        // every instance and reset on each creation.
        prev_bearing=-1.0f;
        prev_accuracy=-1.0f;

        map_zoom_level = -1;
        map_center = null;
        first_fix=true;
        sim_type = -1;

        ts_last_pos = 0;
        // -1 means no GPX time reference yet. onLocationChanged sets it on the first live fix.
        ts_last_gpx = -1;
        recording_gpx=false;
        gpx_recorder = null;

        ts_last_alt=0;
        ts_last_bear=0;

        first_onresume=true;
        map_fragment=null;

        gps_player = null;

        app = (AirMateApplication) getApplication();

        // check if we are being resumed after the app being killed in the back ground
        if (!app.check_not_resume_killed_app(this)) {
            return;
        }

        flightplan_id = -1;
        simulation_replay_mode = false;
        sim_type = -1;
        if (getIntent().getExtras() != null) {
            // get the flight plan ID to try to navigate
            flightplan_id = getIntent().getExtras().getInt("flight_plan_id", -1);
            // get the simulation mode flag if any
            sim_type = getIntent().getExtras().getInt("simulation_mode", -1);
        }
        // Only types 1 (flight plan at planned speed) and 2 (recorded flight replay) enable
        // simulation. The default -1 and any other value mean live GPS.
        if (sim_type == 1 || sim_type == 2) {
            simulation_replay_mode = true;
        }

        res = getResources();

        if (app.settings == null) {
            app.settings = app.nat_hnd.get_sts();
        }
        if (app.settings.settings.get(app.settings.active_profile) == null) {
            return;
        }
        settings_profile = app.settings.active_profile;

        // cache the unit settings
        active_settings = app.settings.settings.get(settings_profile);
        unit_distance = active_settings.get("distance_unit", "0");
        unit_altitude = active_settings.get("altitude_unit", "0");
        unit_speed = active_settings.get("speed_unit", "0");
        unit_vs = active_settings.get("vs_unit", "0");
        time_interval_gpx_recording = active_settings.get_int("record_interval", NB_SECONDS_BETWEEN_READINGS);
        // A zero or negative interval from settings would write on every fix, so it falls back to
        // 5.
        if (time_interval_gpx_recording <= 0) {
            time_interval_gpx_recording = NB_SECONDS_BETWEEN_READINGS;
        }

        // initialize the gpx recording part
        setup_recording();

        // initialize the UI part
        setup_ui();

        gps_source = active_settings.get("gps_source", "0");
        external_gps_port = -1;
        // Source "1" means positions arrive from the external UDP receiver instead of the
        // LocationManager. An unparsable port falls back to 49002.
        if (gps_source.equals("1")) {
            String p_str = active_settings.get("flightsim_udp_port", "49002");
            try {
                external_gps_port = Integer.parseInt(p_str);
            } catch (Exception e) {
                // invalid port number in settings
                external_gps_port = 49002;
            }
            map_fragment.setNavigationPlaneIcon(R.drawable.ic_nav_black_airplane);
        } else {
            map_fragment.setNavigationPlaneIcon(R.drawable.ic_nav_airplane);
        }

        sim_nav_txt = res.getString(R.string.nav_simulation).trim().toUpperCase();

        sim_acceleration = 1;
        // start simulation mode if requested
        if (simulation_replay_mode) {
            if (sim_type == 1) {
                // we simulate flying this flight plan per its performance. check if we have to select speed.
                sim_acceleration = active_settings.get_int("sim_acceleration", 1);
                // Accepts 1x to 15x, the same range GPSPlayerTask enforces; anything else would
                // make the task return -1 without playing.
                if (sim_acceleration <= 0 || sim_acceleration > 15) {
                    sim_acceleration = 1;
                }
                if (sim_acceleration > 1) {
                    // With an acceleration of 4, " (x4)" is appended to the simulation label shown
                    // in the instrument fields.
                    sim_nav_txt += " (x" + sim_acceleration + ")";
                }
            }
            setup_simulation();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Activity pause hooks
     */
    @Override
    protected void onPause() {
        super.onPause();

        // disable location updates if need be
        if (!simulation_replay_mode && loc_manager != null) {
            // The UDP source never registered with the LocationManager; its receiver is stopped
            // further down instead.
            if (!gps_source.equals("1")) {
                loc_manager.removeUpdates(this);
            }
        }

        if (map_fragment != null) {
            map_fragment.on_pause();
            map_zoom_level = map_fragment.map_view.getZoomLevel();
            map_center = (GeoPoint) map_fragment.map_view.getMapCenter();

            // The map fragment is removed and destroyed on every pause. setup_ui rebuilds it on
            // the next resume from the saved zoom and center.
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.remove(map_fragment);
            ft.commit();
            map_fragment.on_destroy();
            map_fragment = null;
        }

        if (!simulation_replay_mode && "1".equals(gps_source)) {
            if (foreflightReceiver.isRunning()) {
                foreflightReceiver.stop();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // onPause normally clears map_fragment, so this only acts on a fragment rebuilt since
        // then.
        if (map_fragment != null) {
            map_fragment.on_destroy();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory () {
        super.onLowMemory();
    }

    /**
     * Activity destroy hooks.
     */
    @Override
    protected void onDestroy() {
        // cleanup the navigation map if need be
        if (map_fragment != null) {
            map_fragment.on_destroy();
            map_fragment = null;
        }

        // stop recording track
        if (recording_gpx) {
            stop_recording(false);
        }

        // stop any running GPS player task
        if (gps_player != null) {
            if (gps_player.getStatus() == AsyncTask.Status.RUNNING) {
                gps_player.cancel(true);
            }
            gps_player = null;
        }

        if (!simulation_replay_mode && "1".equals(gps_source)) {
            if (foreflightReceiver != null && foreflightReceiver.isRunning()) {
                foreflightReceiver.stop();
            }
        }

        super.onDestroy();
    }

    /**
     * User pressed standard back key.
     */
    @Override
    public void onBackPressed() {
        // Back goes through the confirmation dialog instead of leaving navigation at once.
        handle_end_fly(false);
    }

    /**
     * Called when our orientation changes.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            map_fragment.set_orientation(false);
        } else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            map_fragment.set_orientation(true);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode, final Intent data) {
        // 43 is the request code used by launch_dl_missing_tiles. Any outcome other than an
        // explicit success clears the pending download in app.current_profile_dl.
        if (requestCode == 43) {
                if (resultCode == RESULT_OK) {
                    // download activity returned, check whether it succeeded
                    if (data.getExtras() != null) {
                        Boolean succeeded_download = data.getExtras().getBoolean("result", false);
                        if (succeeded_download) {
                            succeeded_dl_missing_tiles = true;
                        } else {
                            // failed to download missing tiles, reset the pending download.
                            if (app.current_profile_dl != null) {
                                app.current_profile_dl.clear();
                            }
                        }
                    } else {
                        // no result, reset the pending download.
                        if (app.current_profile_dl != null) {
                            app.current_profile_dl.clear();
                        }
                    }
                } else {
                    // failed to download missing tiles, reset the pending download.
                    if (app.current_profile_dl != null) {
                        app.current_profile_dl.clear();
                    }
                }
        }
    }

    public void launch_dl_missing_tiles() {
        Intent myIntent;
        myIntent = new Intent(this, TopographicMapsManagementActivity.class);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        myIntent.putExtra("dl_pview", true);
        myIntent.putExtra("back_title", res.getString(R.string.nav_nav));

        startActivityForResult(myIntent, 43);
    }

    /**
     * Finish/set up the views of the UI when created/resumed, including the map fragment.
     */
    private void setup_ui() {
        // get the handle to the text views
        tv_nav_alt_gps = (TextView) findViewById(R.id.text_val_alt_gps);
        tv_nav_ground_speed = (TextView) findViewById(R.id.text_val_ground_speed);
        tv_nav_track = (TextView) findViewById(R.id.text_val_track);
        tv_nav_desired_track = (TextView) findViewById(R.id.text_val_desired_track);
        tv_nav_vertical_speed = (TextView) findViewById(R.id.text_val_vertical_speed);
        tv_nav_distance = (TextView) findViewById(R.id.text_val_distance);
        tv_nav_accuracy = (TextView) findViewById(R.id.text_val_accuracy);
        tv_nav_eta = (TextView) findViewById(R.id.text_val_eta);
        tv_nav_from = (TextView) findViewById(R.id.text_from);
        tv_nav_to = (TextView) findViewById(R.id.text_to);

        img_arrow = (ImageView) findViewById(R.id.img_arrow);
        img_end_fly = (ImageView) findViewById(R.id.img_end_fly);

        // reset text fields
        tv_nav_ground_speed.setText(AirMateApplication.get_speed_str(res, unit_speed, -1.0));

        // add the handler for the end flight image
        View.OnClickListener mCorkyListener = new View.OnClickListener() {
            @Override
            public void onClick(View v){
                handle_end_fly(false);
            }
        };

        img_end_fly.setOnClickListener(mCorkyListener);

        // add the map fragment to the map_wrapper view
        map_fragment = new MapFragment();
        Bundle bundle = new Bundle();
        if (map_zoom_level != -1) {
            bundle.putInt("initial_zoom_level", map_zoom_level);
        }
        if (map_center != null) {
            bundle.putDouble("initial_lon", map_center.getLongitude());
            bundle.putDouble("initial_lat", map_center.getLatitude());
        }
        // pass the unit settings to the map view
        bundle.putString("unit_distance", unit_distance);
        // pass the parent type (navigation)
        bundle.putInt("parent_type", 0);
        // pass the ID of the flight plan being edited to the map view
        bundle.putInt("flight_plan_id", flightplan_id);
        // The success flag is consumed once, so only the next map fragment receives
        // missing_tiles_ok.
        if (succeeded_dl_missing_tiles) {
            succeeded_dl_missing_tiles = false;
            bundle.putBoolean("missing_tiles_ok", true);
        }
        map_fragment.setArguments(bundle);

        // if there's a temporary route defined in the object, parse it to build the route
        if (app.current_flight_editor != null) {
            if (!app.current_flight_editor.temporary_route.isEmpty()) {
                if (app.current_flight_editor.route.isEmpty()) {
                    app.current_flight_editor.set_route_from_str(app.nat_hnd, app.current_flight_editor.temporary_route);
                    app.current_flight_editor.temporary_route = "";
                }
            }
        }
        // display the origin and destination
        flight_modified(app.current_flight_editor);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.map_wrapper, map_fragment);
        ft.commit();
    }

    /**
     * Check if we are in simulation/replay mode.
     * @return Indicates whether we are in simulation mode or not.
     */
    public boolean sim_mode() {
        return simulation_replay_mode;
    }

    /*-----------------------------------------------------------------------------------------*/
    /*------------------------------ record GPX as we fly -------------------------------------*/
    /*-----------------------------------------------------------------------------------------*/

    // storage for time stamps
    long ts_last_gpx;
    // indicates whether we are currently recording a track
    private boolean recording_gpx;
    private AirMateGpxRecorder gpx_recorder;

    // currently flown flight record
    private AirMatePastFlight flown;

    /**
     * Initialize the gpx recording process and the record of the flown flight.
     */
    private void setup_recording() {
        if (app.current_flight_editor == null) {
            return;
        }

        // No track is recorded in simulation. Any earlier recorder is closed before a new one
        // replaces it.
        if (!simulation_replay_mode) {
            if (gpx_recorder != null) {
                gpx_recorder.close();
                gpx_recorder = null;
            }
            gpx_recorder = new AirMateGpxRecorder(res);
        }

        // set up the current record
        if (!simulation_replay_mode) {
            AirMateFlight current_flight=app.current_flight_editor;
            if (current_flight==null) {
                flown = new AirMatePastFlight();
                flown.ts_created = AirMateApplication.get_ts();
                flown.additional_data = Long.toString(System.currentTimeMillis());
                flown.acft_registration = "";
                flown.acft_type = "";
                flown.flight_rules = "";
                flown.record_origin = 1;
                flown.ts_planned = flown.ts_created;
                flown.ts_start = AirMateApplication.get_ts();
            } else {
                flown = new AirMatePastFlight();

                // creation and modification times of the flight plan
                flown.ts_created = current_flight.fpl_created;
                flown.additional_data = Long.toString(current_flight.fpl_modified);

                flown.origin = current_flight.origin;
                flown.destination = current_flight.destination;
                flown.name = current_flight.name;
                flown.acft_registration = "";
                flown.acft_type = "";
                flown.flight_rules = "";
                flown.nb_pax= current_flight.pax;

                ArrayList<AirMateNavLogLegItem> nav_log = current_flight.get_navlog_leg_items();
                flown.nb_legs = nav_log.size();
                flown.record_origin = 1;
                flown.ts_planned = current_flight.fpl_modified;
                flown.ts_start = AirMateApplication.get_ts();
                flown.access_rights = current_flight.access_rights;
            }
        }
    }

    /**
     * Stop the gpx recording process.
     * @param cancel If true, don't store the flown flight record.
     */
    private void stop_recording(boolean cancel) {
        // Repeated calls do nothing once recording has stopped. A cancel closes the file but skips
        // storing the record.
        if (!recording_gpx) return;

        String filepath = "";
        if (gpx_recorder != null) {
            filepath = gpx_recorder.output_path;
            gpx_recorder.close();
            gpx_recorder = null;
        }

        recording_gpx = false;
        if (cancel || filepath == null || filepath.equals("")) {
            return;
        }

        // parse the GPX file to extract flight data
        boolean gpx_parsed_ok = flown.update_data_from_gpx(filepath, app);
        if (!gpx_parsed_ok) {
            return;
        }

        boolean sync_active = true;
        AirMateSettings user_settings = app.settings.settings.get(app.settings.active_profile);
        if (user_settings != null) {
            // A missing setting counts as sync enabled.
            sync_active = user_settings.get_boolean("sync_past_flights", true);
        }
        // Without a network the upload is skipped. pf_push receives both flags, so the record is
        // stored whether or not the upload ran or succeeded.
        if (sync_active && !app.is_network_available()) {
            sync_active = false;
        }
        boolean synced = false;
        if (sync_active) {
            synced = app.nat_hnd.upload_gpx_file(filepath, String.valueOf(flown.ts_recorded));
        }

        // store the past flight record
        app.nat_hnd.pf_push(flown, sync_active, synced);
    }

    /*-----------------------------------------------------------------------------------------*/
    /*-----------------------------------------------------------------------------------------*/
    /*-----------------------------------------------------------------------------------------*/

    // storage for the task that reads GPX file and outputs it at some time interval (for simulating the GPS)
    private GPSPlayerTask gps_player;

    /**
     * Set up the simulation to ensure it can be started from data (either current flight, or past flight)
     */
    private void setup_simulation() {
        // check if we are in simulation mode (just get out of here if not)
        if (!simulation_replay_mode) return;

        AirMateFlight current_flight = app.current_flight_editor;
        AirMatePastFlight past_flight = app.current_past_flight;
        if (current_flight == null && past_flight == null) return;

        // look up the flight plan matching the past flight
        if (current_flight == null && app.cur_fps != null) {
            for (int f = 0; f < app.cur_fps.size(); f++) {
                if (app.cur_fps.get(f).fpl_created == past_flight.ts_created) {
                    current_flight = app.cur_fps.get(f);
                    break;
                }
            }
        }
        if (current_flight == null) return;

        // if a past recorded flight is selected for replay, but doesn't exist, error out
        if (sim_type == 2 && past_flight == null) {
            return;
        }

        // origin and destination airports MUST be populated
        if (current_flight != null && (current_flight.origin_wpt == null
                || current_flight.destination_wpt == null || current_flight.fpl_created <= 0)) {
            return;
        }


        // Only one player may feed positions; a running one is cancelled before a new one starts.
        if (gps_player != null) {
            if (gps_player.getStatus() == AsyncTask.Status.RUNNING) {
                gps_player.cancel(true);
            }
            gps_player = null;
        }

        gps_player = new GPSPlayerTask();

        Toast toast = null;

        if (sim_type == 1) {
            ArrayList<AirMateGpxParser.GpxEntry> gpxdata = null;
            double speed_ms;
            // check if a speed is defined override defaults.
            speed_ms = (current_flight.speed * 0.514);
            if (current_flight.speed <= 0) {
                // default speed, in meters per second
                speed_ms = 61.68;
            }
            // One simulated update per second. Each step covers speed × acceleration × delay
            // metres, e.g. 61.68 × 4 × 1 = 246.72 m.
            int delay = 1;
            // The argument order must match the seven casts in doInBackground. The thread pool
            // executor keeps this long-running task from queuing behind other AsyncTasks on the
            // default serial executor.
            gps_player.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, NavigationActivity.this, app, current_flight, delay, gpxdata, speed_ms, sim_acceleration);
            toast = Toast.makeText(this,res.getString(R.string.flights_simulate), Toast.LENGTH_SHORT);
        } else if (sim_type == 2) {
            // check if the GPX filename is populated and pointing to a valid file, otherwise raise an error
            File gpxfile = new File(past_flight.filename);
            if (!gpxfile.exists()) {
                // TODO: print an error/warning message (no GPX file for this flight to simulate...)
                return;
            }
            // read the GPS data from the GPX file
            AirMateGpxParser gpx_parser = new AirMateGpxParser();
            if (!gpx_parser.open(gpxfile)) {
                // TODO: print an error/warning message (GPX file for this flight is corrupt or unreadable)
                return;
            }
            ArrayList<AirMateGpxParser.GpxEntry> gpxdata = gpx_parser.read_file();
            gpx_parser.close();
            if (gpxdata == null) {
                // TODO: print an error/warning message (no data read from GPX file for this flight)
                return;
            }
            double speed_ms = 0;
            int delay = 1;
            // Replay passes speed 0 and acceleration 1. The task accepts a zero speed only when
            // GPX data is supplied, and it paces replay from the GPX timestamps instead.
            gps_player.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, NavigationActivity.this, app, current_flight, delay, gpxdata, speed_ms, 1);
            toast = Toast.makeText(this,res.getString(R.string.flights_replay), Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.show();
        }
    }

    /**
     * Check the GPS source is external or internal/GPS.
     * @return True if the GPS data source is external (received over UDP).
     */
    public boolean external_gps_mode() {
        if (gps_source.equals("1")) return true;
        return false;
    }

    /**
     * Application resume (possibly new) hooks, mostly setting up the listener for new GPS position.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (!app.check_not_resume_killed_app(this)) {
            return;
        }

        // onCreate already ran setup_ui, so only later resumes rebuild the map fragment removed in
        // onPause.
        if (!first_onresume) {
            // we only set up the UI if we are being resumed, as we DID create it in onCreate
            setup_ui();
        }

        // updates from GPS
        if (!simulation_replay_mode) {
            if (gps_source.equals("1")) {
                if (foreflightReceiver == null) {
                    foreflightReceiver = new AirMateForeFlightReceiver(this, this);
                }
                if (!foreflightReceiver.isRunning()) {
                    foreflightReceiver.start(external_gps_port);
                }
            } else {
                loc_manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                try {
                    // A 10 ms minimum interval and 0 m minimum distance ask for every fix. Without
                    // permission the request throws, and the exception is ignored here. The
                    // permission request is made on the first resume below, and granting it pauses
                    // and resumes the activity, which registers updates again.
                    loc_manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10L, 0.0f, this);
                } catch (Exception e) {
                    // perm error handled below
                }
            }
        }

        boolean ok_to_continue = true;
        // Permissions are checked only on the first resume. While a request is pending, the
        // GPS-disabled dialog is held back.
        if (first_onresume) {
            first_onresume = false;
            if (map_fragment != null) {
                map_fragment.setup_initial_position_zoom_map();
            }

            if (!simulation_replay_mode) {
                if (!gps_source.equals("1")) {
                    // check permissions
                    ok_to_continue = check_perms_marshmallow();
                }
            }
        }
        if (map_fragment != null) {
            map_fragment.on_resume();
        }

        if (ok_to_continue) {
            if (!simulation_replay_mode) {
                if (loc_manager != null && !gps_source.equals("1")) {
                    if (!loc_manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        dialog_box_no_gps();
                    }
                }
            }
        }
    }

    public void flight_modified(AirMateFlight current_flight) {
        // show the origin and destination of the flight, if any
        if (current_flight == null) {
            img_arrow.setVisibility(View.INVISIBLE);
            tv_nav_from.setText("");
            tv_nav_from.setVisibility(View.INVISIBLE);
            tv_nav_to.setText("");
            tv_nav_to.setVisibility(View.INVISIBLE);
        } else {
            if (current_flight.origin_wpt != null && !current_flight.origin.trim().equals("")) {
                img_arrow.setVisibility(View.VISIBLE);
                tv_nav_from.setText(current_flight.origin.trim().toUpperCase());
                tv_nav_from.setVisibility(View.VISIBLE);
                if (current_flight.destination_wpt != null && !current_flight.destination.trim().equals("")) {
                    tv_nav_to.setText(current_flight.destination.trim().toUpperCase());
                    tv_nav_to.setVisibility(View.VISIBLE);
                } else {
                    tv_nav_to.setText("");
                    tv_nav_to.setVisibility(View.INVISIBLE);
                }
            } else {
                img_arrow.setVisibility(View.INVISIBLE);
                tv_nav_from.setText("");
                tv_nav_from.setVisibility(View.INVISIBLE);
                tv_nav_to.setText("");
                tv_nav_to.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Response to user granting/denying permissions
     *
     * @param requestCode The customized request code defined for these permissions.
     * @param permissions All permissions requested in the above code.
     * @param grantResults User approval or denial of these permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // we expect one or two permissions being asked/granted/denied here
        if (permissions.length <= 0 || permissions.length > 2 || grantResults.length != permissions.length) {
            // something's wrong
            return;
        }
        for (int p=0;p<permissions.length; ++p) {
            if (!permissions[p].equals("android.permission.ACCESS_FINE_LOCATION") &&
                !permissions[p].equals("android.permission.WRITE_EXTERNAL_STORAGE")) {
                // we are only interested in GPS/STORAGE location permission here
                continue;
            }

            if (permissions[p].equals("android.permission.ACCESS_FINE_LOCATION") && grantResults[p] == PackageManager.PERMISSION_GRANTED) {
                // GPS location permission granted => check if we can now get a GPS position
                if (!loc_manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    dialog_box_no_gps();
                }
            }

            if (permissions[p].equals("android.permission.WRITE_EXTERNAL_STORAGE") && grantResults[p] == PackageManager.PERMISSION_GRANTED) {
                // Recreating rebuilds the activity so storage-dependent setup such as GPX
                // recording runs again with the permission.
                recreate();
            }

        }
    }

    public boolean check_perms_marshmallow() {
        // check for Marshmallow and greater, else no runtime permission check possible
        if(Build.VERSION.SDK_INT >= 23) {
            // Marshmallow+
            ArrayList<String> list_perms_todo = new ArrayList<>();

            if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // permission is not granted yet
                list_perms_todo.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }

            if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // permission is not granted yet
                list_perms_todo.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            if (list_perms_todo.size() > 0) {
                String[] ar = new String[list_perms_todo.size()];
                // preserve order
                list_perms_todo.toArray(ar);
                ActivityCompat.requestPermissions(this, ar, 42);
                return false;
            }
        }
        return true;
    }


    private AirMateForeFlightReceiver foreflightReceiver = null;

    /**
     * We are being asked to leave navigation
     * @param confirmed Indicates the user already confirmed the leave nav operation.
     */
    private void handle_end_fly(boolean confirmed) {
        if (confirmed) {
            // go back to the flight plan editor
            if (sim_type == 2 ) {
                // we were in replay mode, just kill it.
                finish();
            } else {
                // restart the flight plan editor.
                Intent myIntent = new Intent(this, FlightPlanEditActivity.class);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(myIntent);
                finish();
            }
            return;
        }

        AlertDialog.OnClickListener dialog_click = new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        handle_end_fly(true);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };
        AlertDialog.Builder builder =  new AlertDialog.Builder(this);
        builder.setTitle(res.getString(R.string.nav_stop_nav_title));
        builder.setMessage(res.getString(R.string.nav_stop_nav_desc));
        builder.setPositiveButton(res.getString(R.string.yes), dialog_click);
        builder.setNegativeButton(res.getString(R.string.no), dialog_click);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Create a dialog box. If finish_activity is true, exit the activity when the dialog closes.
     * @param ctx Context in which we need to display this dialog.
     * @param title Title of the dialog box.
     * @param text Text/message of the dialog box.
     * @param icon 1 for information icon, 2 for warning icon.
     * @param finish_activity If true, finish the activity when dismissed/cancelled/confirmed.
     */
    public void dialog_box(Context ctx, String title, String text, int icon, final boolean finish_activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(text)
                .setTitle(title);
        if (icon == 1) {
            builder.setIcon(android.R.drawable.ic_dialog_info);
        } else if (icon == 2) {
            builder.setIcon(android.R.drawable.ic_dialog_alert);
        }

        if (!finish_activity) {
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                }
            });
        } else {
            // Both OK and dismissal finish the activity, so any way of closing this dialog leaves
            // it.
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
        }
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * New location (from GPS or simulated). Update the UI/navigation screen.
     *
     * @param location The new position to be processed.
     */
    @Override
    public void onLocationChanged(Location location) {
        // check if we have data for speed/bearing
        boolean sensor_speed_valid = location.hasSpeed();
        boolean sensor_bearing_valid = location.hasBearing();

        if (first_fix) {
            // first fix retrieved => notify the user we have a GPS fix
            Toast toast_enabled = null;
            if(!simulation_replay_mode) {
                toast_enabled = Toast.makeText(this, res.getString(R.string.nav_gps_enabled), Toast.LENGTH_SHORT);
            }
            if (toast_enabled != null) {
                toast_enabled.show();
            }

            first_fix = false;
            AirMateFlight current_flight = app.current_flight_editor;
            if (current_flight != null) {
                // setup the gpx file recording
                if (gpx_recorder != null && !simulation_replay_mode && flown != null) {
                    // The output file is opened only on the first fix, so no track file exists
                    // before a position arrives.
                    String filename_output_gpx = AirMateGpxRecorder.buildRecordingFilePath(app, flown);
                    // open the output GPX recording filename for appending entries in it
                    boolean successfully_opened = false;
                    if (filename_output_gpx != null) {
                        successfully_opened = gpx_recorder.open(filename_output_gpx, current_flight);
                    }
                    if (!successfully_opened) {
                        // notify the user we didn't manage to record the track
                        Toast toast_gpxerror;
                        String error_gpxrec_str = res.getString(R.string.nav_create_track_error);
                        if (filename_output_gpx == null) {
                            filename_output_gpx = "null";
                        }
                        // The error text shows "null" when no path could be built.
                        toast_gpxerror = Toast.makeText(this, String.format(error_gpxrec_str, filename_output_gpx), Toast.LENGTH_LONG);
                        if (toast_gpxerror != null) {
                            toast_gpxerror.show();
                        }
                    }
                }

            }
            // whether we started the GPX recording or not, note the navigation just started if
            // we are not in simulation mode
            if (gpx_recorder != null && !simulation_replay_mode && flown != null) {
                recording_gpx = true;
            }
        }

        long ts = AirMateApplication.get_ts();
        // Each value list and its time list must stay the same length. Any mismatch discards both
        // rather than pairing wrong stamps.
        if (values_alt == null || times_alt == null || times_alt.size() != values_alt.size()) {
            values_alt = new ArrayList<>();
            times_alt = new ArrayList<>();
        }
        if (values_pos == null || times_pos == null || times_pos.size() != values_pos.size()) {
            values_pos = new ArrayList<>();
            times_pos = new ArrayList<>();
        }
        if (values_bear == null || times_bear == null || times_bear.size() != values_bear.size()) {
            values_bear = new ArrayList<>();
            times_bear = new ArrayList<>();
        }

        // GPX logging, at the configured interval
        if (!simulation_replay_mode) {
            // The first call only records the start time, and ts_diff stays -1, so no sample is
            // written on the very first fix. After that a sample is written once at least
            // time_interval_gpx_recording ts units have passed.
            long ts_diff = -1l;
            if (ts_last_gpx > 0) {
                ts_diff = (ts - ts_last_gpx);
            } else {
                ts_last_gpx = ts;
            }

            if (ts_diff > 0 && recording_gpx) {
                if (gpx_recorder != null && ts_diff >= time_interval_gpx_recording) {
                    ts_last_gpx = ts;
                    // write a sample to the GPS log
                    boolean success = gpx_recorder.write_record(location);
                    if (!success) {
                        // A failed write ends recording with cancel = true, so the past flight
                        // record is not stored.
                        stop_recording(true);
                    }
                }
            }
        }

        // retrieve altitude if any (or reuse previous altitude for a few more samples)
        double alt = -1.0f;
        if (location.hasAltitude()) {
            alt = location.getAltitude();
            // reinit the number of altitude fails
            nb_no_alt = 0;
            // save the altitude to return the same on next retrieval failure
            prev_alt = alt;
        } else {
            // not obtained
            if (prev_alt >= 0) {
                // but we did obtain it in a previous call
                if (nb_no_alt <= 5) {
                    ++nb_no_alt;
                    // return previous altitude value retrieved
                    alt = prev_alt;
                }
            }
        }
        if (simulation_replay_mode && sim_type == 1) {
            // During plan simulation the altitude field shows the simulation label; a replay shows
            // the recorded elevation.
            tv_nav_alt_gps.setText(sim_nav_txt);
        } else {
            tv_nav_alt_gps.setText(AirMateApplication.get_altitude_str(res, unit_altitude, alt));
        }
        // Samples every NB_SECONDS_BETWEEN_READINGS (5) until the window holds 5 altitudes, then
        // every 2 ts units, always dropping the oldest. The first vertical speed therefore needs
        // about 20 units, and after that the window spans about 8.
        if (location.hasAltitude() && ((ts - ts_last_alt >= NB_SECONDS_BETWEEN_READINGS && values_alt.size() < NB_ALTITUDE_READINGS_VS) || (values_alt.size() >= NB_ALTITUDE_READINGS_VS && ts - ts_last_alt >= NB_SECONDS_BETWEEN_READINGS_RUNNING))) {
            ts_last_alt = ts;
            if (values_alt.size() >= NB_ALTITUDE_READINGS_VS) {
                values_alt.remove(0);
                times_alt.remove(0);
            }
            values_alt.add(alt);
            times_alt.add(ts);
        }
        // The position window is fed only while the fix carries no speed of its own. Without
        // sampling, no computed speed would exist when the sensor lacks one.
        if (!sensor_speed_valid) {
            // we need to keep the most recent POS_READINGS_SPEED positions
            if (((ts - ts_last_pos >= NB_SECONDS_BETWEEN_READINGS && values_pos.size() < NB_POS_READINGS_SPEED) || (values_pos.size() >= NB_POS_READINGS_SPEED && ts - ts_last_pos >= NB_SECONDS_BETWEEN_READINGS_RUNNING))) {
                ts_last_pos = ts;
                if (values_pos.size() >= NB_POS_READINGS_SPEED) {
                    values_pos.remove(0);
                    times_pos.remove(0);
                }
                values_pos.add(location);
                times_pos.add(ts);
            }
        }
        // Filled only while the fix carries no bearing. The computed track then uses the oldest
        // and newest of the 5 samples, not every pair.
        if (!sensor_bearing_valid) {
            // we need to keep the most recent POS_READINGS_BEARING positions
            if (((ts - ts_last_bear >= NB_SECONDS_BETWEEN_READINGS && values_bear.size() < NB_POS_READINGS_BEARING) || (values_bear.size() >= NB_POS_READINGS_BEARING && ts - ts_last_bear >= NB_SECONDS_BETWEEN_READINGS_RUNNING))) {
                ts_last_bear = ts;
                if (values_bear.size() >= NB_POS_READINGS_BEARING) {
                    values_bear.remove(0);
                    times_bear.remove(0);
                }
                values_bear.add(location);
                times_bear.add(ts);
            }
        }

        // compute vertical speed from altitude data
        double vs = -1;
        if (values_alt.size() >= NB_ALTITUDE_READINGS_VS) {
            ArrayList<Double> vs_vals = new ArrayList<>();
            for (int a=1; a<values_alt.size(); a++) {
                double v1 = values_alt.get(a-1);
                double v2 = values_alt.get(a);
                long t1 = times_alt.get(a-1);
                long t2 = times_alt.get(a);
                // altitude change per second
                double vs_s = (v2-v1)/(t2-t1);
                vs_vals.add(vs_s);
            }
            // calculate average of the results
            double vv2 = 0;
            for (int b=0; b<vs_vals.size(); b++) {
                vv2 += vs_vals.get(b);
            }
            // Five readings give four deltas. For example, 1000, 1010, 1020, 1030 and 1040 taken 2
            // units apart give 5 per unit each, so the average is 5.
            vs = (vv2 / vs_vals.size());
        }
        if (simulation_replay_mode && sim_type == 1) {
            tv_nav_vertical_speed.setText(sim_nav_txt);
        } else {
            tv_nav_vertical_speed.setText(AirMateApplication.get_vs_str(res, unit_vs, vs));
        }


        // use speed if available from GPS, or computed if not
        double speed = -1;
        if (sensor_speed_valid) {
            speed = location.getSpeed();
            // reinit the number of speed fails.
            nb_no_speed = 0;
            // save the speed to return the same on next retrieval failure
            prev_speed = speed;
        } else {
            // get speed from distance covered since last reading
            if (values_pos.size() >= NB_POS_READINGS_SPEED) {
                // we need to compute speed (from the POS_READINGS_SPEED last readings)
                ArrayList<Double> speed_list = new ArrayList<Double>();
                for (int a=1; a<values_pos.size(); a++) {
                    Location l1 = values_pos.get(a-1);
                    Location l2 = values_pos.get(a);
                    long t1 = times_pos.get(a-1);
                    long t2 = times_pos.get(a);
                    // meters/sec
                    double spd_m = l1.distanceTo(l2) / (t2 - t1);
                    speed_list.add(spd_m);
                }
                double spd_avrg = 0;
                for (int b=0; b<speed_list.size(); b++) {
                    spd_avrg += speed_list.get(b);
                }
                speed = spd_avrg / speed_list.size();
            }
        }
        tv_nav_ground_speed.setText(AirMateApplication.get_speed_str(res, unit_speed, speed));

        // use bearing if available from GPS or compute it if not
        double bearing = -4242;
        if (sensor_bearing_valid) {
            // Rounds to tenths, then to whole degrees, so the track is shown as an integer. For
            // example, 123.46 becomes 1235, then 123.5, then 124.
            bearing = Math.round(Math.round(location.getBearing()*10.0f)/10.0f);
            // reinit the number of no bearing fails
            nb_no_bearing = 0;
            // save the bearing to return the same on next retrieval failure
            prev_bearing = bearing;
        } else {
            // get bearing from last reading and first reading
            if (values_bear.size() >= NB_POS_READINGS_BEARING) {
                ArrayList<Double> bearing_list = new ArrayList<>();
                // [0] is the oldest reading, [size - 1] the most recent one
                Location l1 = values_bear.get(0);
                Location l2 = values_bear.get(values_bear.size() - 1);
                double bearing_list_elm = l1.bearingTo(l2 );
                // bearingTo returns -180 to 180, so a westerly result needs the +360 below. For
                // example, -45.3 becomes -453, then -45.3, then -45, shown as 315.
                bearing = Math.round((int) Math.round(bearing_list_elm * 10.0)/10.0f);
            }
        }
        if (bearing != -4242) {
            // normalize the bearing or track value to [0 - 360]
            if (bearing < 0) {
                bearing = bearing + 360;
            }
            tv_nav_track.setText(bearing + " °");
        } else {
            tv_nav_track.setText("--- °");
        }

        if (map_fragment != null) {
            map_fragment.location_update(location, bearing, alt);
        }

        double accuracy = -1;
        if (location.hasAccuracy()) {
            accuracy = Math.round(location.getAccuracy());
            // reinit the number of accuracy fails
            nb_no_accuracy = 0;
            // save the accuracy to return in case of failure
            prev_accuracy = accuracy;
        } else {
            // not obtained
            if (prev_accuracy >= 0) {
                // Same reuse rule as altitude: at most 6 consecutive fixes without accuracy show
                // the previous value, then "--- m".
                if (nb_no_accuracy <= 5) {
                    ++nb_no_accuracy;
                    // Shown as the previous value until the 6-fix limit runs out.
                    accuracy = prev_accuracy;
                }
            }
        }
        if (accuracy != -1) {
            // accuracy was already rounded to a whole metre, so this only fixes the text to one
            // decimal, e.g. "12.0 m".
            double accuracy_final = (int) Math.round(accuracy * 10.0) / 10.0;
            tv_nav_accuracy.setText(accuracy_final + " m");
        } else {
            if (simulation_replay_mode) {
                // A simulated position never carries accuracy, so the field shows the simulation
                // label instead of "--- m".
                tv_nav_accuracy.setText(sim_nav_txt);
            } else {
                tv_nav_accuracy.setText("--- m");
            }
        }

        if (map_fragment != null) {
            // speed is -1 when neither the sensor nor the position window gives a value.
            map_fragment.location_update_user_path(location, tv_nav_distance, tv_nav_desired_track, tv_nav_eta, speed);
        }

    }

    @Override
    public void onStatusChanged(String provider, int i, Bundle bundle) {
        // do nothing
    }

    @Override
    public void onProviderEnabled(String s) {
    }

    @Override
    public void onProviderDisabled(String s) {
        if (!first_fix) {
            Toast toast_disabled = Toast.makeText(this, res.getString(R.string.nav_gps_disabled), Toast.LENGTH_SHORT);
            toast_disabled.show();
            // Resetting first_fix makes the next fix show the GPS toast again and rerun the
            // first-fix branch, including opening the recorder. Only the altitude window is
            // flushed; the position windows keep their samples.
            first_fix = true;
            // flush any previous altitude reading
            values_alt = new ArrayList<Double>();
            times_alt = new ArrayList<Long>();

            // notify the map we lost GPS
            map_fragment.location_disabled();
        }
    }

    public void dialog_box_no_gps() {
        AlertDialog.Builder builder =  new AlertDialog.Builder(this);
        // The dialog can only be closed with a button. "Yes" opens the system location settings.
        builder.setMessage(res.getString(R.string.nav_gps_disabled_msg))
                .setCancelable(false)
                .setPositiveButton(res.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(res.getString(R.string.no),new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Helper task feeding simulated or replayed positions to the navigation activity
     * through its onLocationChanged method.
     */
    private class GPSPlayerTask extends AsyncTask<Object, Location, Integer> {
        // instance of the navigation class to feed with GPS positions through onLocationChanged method
        private NavigationActivity parent;
        private AirMateApplication app;
        private AirMateFlight flight;
        // delay between each GPS location update (in seconds)
        private int delay;
        private double speed_ms;
        // in case of replay from GPX
        private ArrayList<AirMateGpxParser.GpxEntry> gpxdata;

        @Override
        protected Integer doInBackground(Object... params) {
            // Exactly seven arguments in the order used by setup_simulation; any other count
            // returns null without playing.
            if (params.length != 7) return null;
            parent = (NavigationActivity) params[0];
            app = (AirMateApplication) params[1];
            flight = (AirMateFlight) params[2];
            Integer delay_sec = ((Integer) params[3]);
            gpxdata = (ArrayList<AirMateGpxParser.GpxEntry>) params[4];
            Double user_speed_ms = ((Double) params[5]);
            // how much to accelerate movement (1 in replay mode)
            Integer user_sim_accel = ((Integer) params[6]);
            if (flight == null || delay_sec == null || app == null || parent == null || user_speed_ms == null || user_sim_accel == null) {
                return -1;
            }
            if (flight.origin_wpt == null || flight.destination_wpt == null) {
                return -1;
            }
            // speed is in meters per second
            speed_ms = user_speed_ms;
            delay = delay_sec;
            int sim_accel = user_sim_accel;
            // A non-positive delay is rejected only for plan simulation, since replay sleeps
            // according to the GPX timestamps.
            if (delay <= 0 && gpxdata == null) {
                return -1;
            }
            if (sim_accel <= 0 || sim_accel > 15) {
                // we accept 1x to 15x speed up over original speed
                return -1;
            }
            if (gpxdata == null && speed_ms <= 0) {
                return -1;
            }
            // The acceleration is applied once here, so later code uses speed_ms directly as the
            // accelerated speed.
            speed_ms *= sim_accel;
            if (gpxdata == null) {
                return play_simulation_gps();
            } else {
                return play_gpx_gps();
            }
        }

        /**
         * Play GPS positions from the flight path
         * @return Operation completion code, 0 for success or cancellation, -1 for failure.
         */
        private int play_simulation_gps() {
            // compute flight points;
            ArrayList<GeoPoint> points = flight.get_path_gpts();
            if (points == null) {
                // no path
                return -1;
            }
            // A path with one point returns 0 without sending any position.
            if (points.size() <= 1) {
                // we need at least 2 points to fly a path
                return 0;
            }

            try {
                // One-second pause before the first position. cancel(true) interrupts the sleep,
                // and the interruption returns -1.
                Thread.sleep((long) 1 * 1000);
            } catch (Exception e) {
                return -1;
            }

            for (int p = 0; p < points.size() - 1; ++p) {
                boolean ok = play_simulation_gps_from_to(points.get(p), points.get(p + 1));
                if (!ok) {
                    return -1;
                }
                if (isCancelled()) {
                    return 0;
                }
            }

            return 0;
        }

        /**
         * Simulates GPS location on the segment from the origin to the destination
         * @param orig Position from which to start feeding in GPS positions
         * @param dest Destination position to feed in before ending the simulation
         * @return Operation result, true for success, false for failure
         */
        private boolean play_simulation_gps_from_to(GeoPoint orig, GeoPoint dest) {
            double bearing, distance, distance_per_sec;
            GeoPoint loc_sim = orig;

            // compute the distance we would fly during the time specified as delay
            double myspeedms = speed_ms;
            distance_per_sec = myspeedms * delay;
            distance = orig.distanceToAsDouble(dest);
            // A leg shorter than one step sends no position at all. Each leg sends its start point
            // but not its end, which is sent as the next leg's start.
            if (distance < distance_per_sec) {
                return true;
            }
            while (distance > distance_per_sec) {
                // we will direct the "flight" from orig to dest
                double latSim = loc_sim.getLatitude();
                double lonSim = loc_sim.getLongitude();
                // send the current location
                send_location(latSim, lonSim, -1);
                bearing = loc_sim.bearingTo(dest);
                loc_sim = loc_sim.destinationPoint(distance_per_sec, bearing);
                if (loc_sim == null) {
                    return false;
                }
                // recompute the distance to destination
                distance = loc_sim.distanceToAsDouble(dest);
                // Returning true on cancel lets play_simulation_gps see isCancelled and return 0.
                if (isCancelled()) {
                    return true;
                }
                try {
                    Thread.sleep((long) delay * 1000);
                } catch (Exception e) {
                    return false;
                }
            }

            return true;
        }

        private int play_gpx_gps() {
            // An empty track returns 0 without sending any position.
            if (gpxdata.size() == 0) {
                return 0;
            }

            try {
                Thread.sleep((long) 1 * 1000);
            } catch (Exception e) {
                return -1;
            }

            for (int p = 0; p < gpxdata.size(); ++p) {
                // send the current position to the UI update code
                send_location(gpxdata.get(p).lat, gpxdata.get(p).lon, gpxdata.get(p).elevation);
                long sleep_delay;
                long ts1 = gpxdata.get(p).ts;
                // The pause equals the gap between consecutive GPX timestamps, in seconds, e.g.
                // stamps 100 and 104 give 4 s. A missing stamp or the last point gives 0, which is
                // raised to 1 s below, as is any negative gap.
                if (p < gpxdata.size() - 1 && gpxdata.get(p + 1).ts > 0 && ts1 > 0) {
                    sleep_delay = gpxdata.get(p + 1).ts - gpxdata.get(p).ts;
                } else {
                    sleep_delay = 0;
                }
                // at least 1 second
                if (sleep_delay < 1) {
                    sleep_delay = 1;
                }
                if (isCancelled()) {
                    return 0;
                }
                try {
                    Thread.sleep(sleep_delay * 1000);
                } catch (Exception e) {
                    return -1;
                }
            }

            return 0;
        }

        private void send_location(double olat, double olon, double elevation) {
            // prepare the "current position" object
            Location locSim = new Location("sim");
            locSim.setLatitude(olat);
            locSim.setLongitude(olon);
            // A non-positive elevation leaves the Location without altitude, so onLocationChanged
            // reuses the previous one. Plan simulation always passes -1.
            if (elevation > 0) {
                locSim.setAltitude(elevation);
            }
            publishProgress(locSim);
        }

        @Override
        protected void onProgressUpdate(Location... values) {
            super.onProgressUpdate(values);

            if (values == null || values.length <= 0) {
                return;
            }

            Location loc;
            for (int a=0; a<values.length; a++) {
                loc = values[a];
                // onProgressUpdate runs on the main thread, where onLocationChanged updates views.
                // parent is assigned in doInBackground before any publishProgress call.
                parent.onLocationChanged(loc);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Integer value) {
            super.onPostExecute(value);
        }
    }

}
