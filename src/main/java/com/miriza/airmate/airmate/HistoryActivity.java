/*
 * Shows the user's recorded past flights as a list and lets them view details for, share, replay
 * or delete any of them. Each onResume starts a HistoryDataLoaderTask. It reads the flights
 * through app.nat_hnd off the UI thread, refills past_flights on the UI thread and then calls
 * done_loading_basic_data. That method prunes gpx recordings that match no listed flight and
 * builds the list. A tap opens a details dialog and a long press opens a menu, and both lead to
 * shared handlers. The handlers pass the chosen flight through current_sel_flight and dismiss the
 * dialog held in dialog_details. Deletion asks for confirmation first, then removes the flight
 * through the native handle and reloads.
 */
package com.miriza.airmate.airmate;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

// HistoryActivity: manage display of flight list from db

public class HistoryActivity extends AppCompatActivity {

    /**
     * Shared application object; supplies settings, the native handle used for loading and
     * deleting flights, and the current_past_flight slot that replay fills for NavigationActivity.
     */
    private AirMateApplication app;

    private ImageView iview_back;

    private LinearLayout ll_content;
    private LinearLayout ll_loading;
    private ListView lv_content;

    /**
     * Replaced every time a details dialog is built; the dialog's click listener identifies the
     * pressed button by comparing the view against these fields, so they must belong to the dialog
     * currently shown.
     */
    private Button btn_details_share;
    private Button btn_details_replay;
    private Button btn_details_close;
    private Button btn_details_delete;

    /**
     * At most one loader is kept; it is cancelled before each new load and in onStop.
     */
    private HistoryDataLoaderTask dataloader_basic;

    private SharedPreferences settings;
    private String settings_profile;
    /**
     * Unit codes read from the active profile, "0" when the profile or key is missing; passed as
     * is to the AirMateApplication formatting helpers.
     */
    private String unit_speed;
    private String unit_distance;
    private String unit_alt;

    /**
     * The details dialog currently open, or null; close, share, replay and confirmed delete each
     * dismiss it and reset it to null.
     */
    private AlertDialog dialog_details;

    /**
     * Flight the open dialog or long-press menu acts on; set on tap and long press, cleared on
     * close, on a menu choice and after a confirmed delete.
     */
    private AirMatePastFlight current_sel_flight;

    private Resources res;

    /**
     * Created in display_ui over past_flights; the loader notifies it after refilling that list.
     */
    private PastFlightArrayAdapter adapter_lv;

    private int color_btn_disabled;
    private int color_btn_enabled;


    /**
     * Created once in onCreate and then only cleared and refilled in place, so an adapter built
     * from it keeps seeing current data.
     */
    private ArrayList<AirMatePastFlight> past_flights;

    /*
       Basic stuct and functions for this activity
    |*********************************************************
    */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        app = (AirMateApplication) getApplication();
        // When the check returns false, the rest of setup is skipped; onResume repeats the same
        // check before loading.
        if (!app.check_not_resume_killed_app(this)) return;

        dialog_details = null;
        btn_details_share = null;
        btn_details_replay = null;
        btn_details_close = null;
        btn_details_delete = null;

        res = getResources();

        past_flights = new ArrayList<>();
        settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        current_sel_flight = null;

        color_btn_disabled = ContextCompat.getColor(this, R.color.middle_grey);
        color_btn_enabled  = ContextCompat.getColor(this, R.color.green_btn);

        // load settings if they are missing
        if (app.settings == null) app.settings = app.nat_hnd.get_sts();

        // If the active profile has no entry in the settings map, all three units fall back to "0"
        // and settings_profile stays null.
        if (app.settings.settings.get(app.settings.active_profile) == null){
            // missing settings - set basic defaults
            unit_speed = "0";
            unit_alt = "0";
            unit_distance = "0";
        } else {
            AirMateSettings active_settings;
            settings_profile = app.settings.active_profile;
            active_settings = app.settings.settings.get(settings_profile);
            unit_speed = active_settings.get("speed_unit", "0");
            unit_alt = active_settings.get("altitude_unit", "0");
            unit_distance = active_settings.get("distance_unit", "0");
        }


        setup_ui();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Data is reloaded on every resume, so flights changed elsewhere show up on return.
        if (!app.check_not_resume_killed_app(this)) return;

        load_data();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // called in all situations; on close for eg
    }

    @Override
    protected void onStop(){
        super.onStop();
        // A running loader is cancelled with interruption and then dropped; per AsyncTask, a
        // cancelled task does not run onPostExecute, so the list is not touched after the activity
        // stops.
        if (dataloader_basic != null){
            if (dataloader_basic.getStatus() == AsyncTask.Status.RUNNING){
                dataloader_basic.cancel(true);
            }
            dataloader_basic = null;
        }
    }

    /*
       UI setup and actions
    |*********************************************************
    */

    private void setup_ui(){
        // Only wires the layout and the back action; list click listeners are attached later in
        // display_ui, once data exists.
        iview_back = findViewById(R.id.img_topmenu_back);

        ll_content = findViewById(R.id.content_main);
        ll_loading = findViewById(R.id.content_loading);
        lv_content = findViewById(R.id.lv_content);

        // register back clicked
        View.OnClickListener click_listener = new View.OnClickListener() {
            public void onClick(View v) {
                handle_click_back();
            }
        };

        TextView tv_back = findViewById(R.id.text_topmenu_back);
        TextView tv_title = findViewById(R.id.text_topmenu_title_center);

        tv_back.setOnClickListener(click_listener);
        iview_back.setOnClickListener(click_listener);
    }

    /**
     * Does nothing if either panel view was not found; otherwise exactly one of loading and
     * content is visible.
     */
    private void set_loading(boolean is_loading){
        if (ll_content == null) return;
        if (ll_loading == null) return;

        if (!is_loading){
            ll_loading.setVisibility(View.GONE);
            ll_content.setVisibility(View.VISIBLE);
        } else {
            ll_content.setVisibility(View.GONE);
            ll_loading.setVisibility(View.VISIBLE);
        }
    }

    /*
       Populate list
    |*********************************************************
    */

    // indicate nothing displayed yet, do it now
    private void load_data(){
        set_loading(true);

        // Cancelling any previous loader means only the newest task reaches onPostExecute and
        // updates the list.
        if (dataloader_basic != null){
            if (dataloader_basic.getStatus() == AsyncTask.Status.RUNNING){
                dataloader_basic.cancel(true);
            }
            dataloader_basic = null;
        }

        dataloader_basic = new HistoryDataLoaderTask();
        // Runs on the thread pool rather than the default serial executor; the task expects
        // exactly these two arguments in this order and returns -1 otherwise.
        dataloader_basic.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app, this);
    }

    // when the past flights have been loaded
    private void done_loading_basic_data(int result) {
        // A failed load hides the loading panel and returns without rebuilding the list.
        if (result != 0) { set_loading(false); return; } // -1 error, 0 ok

        // nothing in db
        if (past_flights == null) return;
        // With no flights the user gets a dialog and the loading panel is hidden, but no gpx
        // cleanup or display_ui runs; an existing adapter was already notified of the empty list
        // in onPostExecute.
        if (past_flights.size() == 0){
            AirMateApplication.dialog_box_ok(this, res.getString(R.string.history_no_past_flights), res.getString(R.string.history_no_past_flights_full), 0);
            set_loading(false);
            return;
        }

        // do some management on our gpx records
        HashSet<String> safe_records = new HashSet<>(past_flights.size());
        // Serial padded to seven digits, so get_sn() of 42 gives "0000042"; a flight with
        // ts_recorded 123456 then maps to "1234560000042.gpx".
        String serial_str = String.format("%07d", app.nat_hnd.get_sn());

        for (AirMatePastFlight pf : past_flights) {
            String rf_name = Long.toString(pf.ts_recorded) + serial_str + ".gpx";
            safe_records.add(rf_name);
        }

        // Hands over the names of gpx files that belong to flights still in the database; after a
        // delete and reload, the removed flight's name is no longer in this set.
        AirMateGpxRecorder.cleanup_gpx_records(getApplicationContext(), safe_records);

        display_ui();
    }

    // display what we've got
    private void display_ui(){
        // A new adapter and new listeners are set on each successful load; the loading panel is
        // hidden only after that.
        adapter_lv = new PastFlightArrayAdapter(past_flights, this, app);
        lv_content.setAdapter(adapter_lv);

        lv_content.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // Items come back from the adapter and are cast to AirMatePastFlight; a null item
                // is ignored.
                AirMatePastFlight flight = (AirMatePastFlight) parent.getItemAtPosition(pos);
                if (flight != null){ handle_click_flight(flight); }
            }
        });
        lv_content.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
                AirMatePastFlight flight = (AirMatePastFlight) parent.getItemAtPosition(pos);
                if (flight != null){ handle_longclick_flight(flight); }
                // Returning true consumes the long press, so a normal item click does not also
                // fire.
                return true;
            }
        });

        set_loading(false);
    }

    /*
       Handle user actions on interface
    |*********************************************************
    */

    public void handle_click_flight(AirMatePastFlight flight){
        if (flight == null) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater dialog_inflater = getLayoutInflater();
        if (dialog_inflater == null) return;

        View d_view = dialog_inflater.inflate(R.layout.dialog_history_details, null);
        if (d_view == null) return;

        // set current sel for actions
        current_sel_flight = flight;

        // details
        TextView tview_title = d_view.findViewById(R.id.text_title);
        TextView tview_subtitle = d_view.findViewById(R.id.text_subtitle);
        TextView tview_time = d_view.findViewById(R.id.text_time);

        TextView tview_avg_speed = d_view.findViewById(R.id.text_avg_speed_val);
        TextView tview_max_speed = d_view.findViewById(R.id.text_max_speed_val);
        TextView tview_duration =  d_view.findViewById(R.id.text_duration_val);
        TextView tview_distance =  d_view.findViewById(R.id.text_distance_val);
        TextView tview_alt_min =   d_view.findViewById(R.id.text_alt_low_val);
        TextView tview_alt_max =   d_view.findViewById(R.id.text_alt_high_val);
        TextView tview_nb_pts =   d_view.findViewById(R.id.text_pts_val);

        // buttons
        LinearLayout llayout_shareplay = d_view.findViewById(R.id.llayout_shareplay);

        // These fields now point at the buttons of this new dialog, replacing those of any earlier
        // one, so the identity checks in the listener below match.
        btn_details_share  = d_view.findViewById(R.id.button_share);
        btn_details_replay = d_view.findViewById(R.id.button_replay);
        btn_details_close  = d_view.findViewById(R.id.button_close);
        btn_details_delete = d_view.findViewById(R.id.button_delete);

        // set values
        tview_title.setText(flight.name);
        tview_subtitle.setText(flight.origin + " - " + flight.destination);
        tview_time.setText(AirMateApplication.get_date_str(flight.ts_start) + " " + AirMateApplication.get_time_str(flight.ts_start));

        // speed is in kts *0.5144444 -> m/s
        tview_avg_speed.setText(AirMateApplication.get_speed_str(res, unit_speed, flight.avg_speed * 0.514444, false));
        // Stored speeds are treated as knots and turned into m/s before formatting, e.g. 100 kts
        // gives 51.4444 m/s; distance and altitudes are passed unconverted.
        tview_max_speed.setText(AirMateApplication.get_speed_str(res, unit_speed, flight.max_speed * 0.514444, false));
        // The duration is cast to long, so any fractional part is dropped before formatting.
        tview_duration.setText(AirMateApplication.get_duration_str((long)flight.duration));

        tview_distance.setText(AirMateApplication.get_distance_str(res, unit_distance, flight.distance));
        tview_alt_min.setText(AirMateApplication.get_altitude_str(res, unit_alt, flight.min_alt));
        tview_alt_max.setText(AirMateApplication.get_altitude_str(res, unit_alt, flight.max_alt));

        tview_nb_pts.setText(Integer.toString(flight.nb_points));

        // add listener to buttons
        View.OnClickListener btn_listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the selection at click time; if it was cleared meanwhile the click does
                // nothing.
                AirMatePastFlight currflight = current_sel_flight;
                if (currflight == null) return;

                // Share and replay dismiss the dialog themselves; share only does so after its own
                // checks pass. Delete here only asks for confirmation, and the dialog is dismissed
                // once the user confirms.
                if      (v == btn_details_share)  handle_share_flight(currflight);
                else if (v == btn_details_replay) handle_replay_flight(currflight);
                else if (v == btn_details_close) {
                    if (dialog_details != null) {
                        current_sel_flight = null;
                        dialog_details.dismiss();
                        dialog_details = null;
                    }
                } else if (v == btn_details_delete) handle_delete_flight(currflight, false);
            }
        };

        btn_details_share.setOnClickListener(btn_listener);
        btn_details_replay.setOnClickListener(btn_listener);
        btn_details_close.setOnClickListener(btn_listener);
        btn_details_delete.setOnClickListener(btn_listener);

        // An empty filename is filled in once and stored on the flight object, so gpx_exists,
        // later dialogs and share all use that path.
        if (current_sel_flight.filename.isEmpty()) current_sel_flight.filename = AirMateGpxRecorder.buildRecordingFilePath(app, current_sel_flight);

        // add share, replay
        if (!current_sel_flight.gpx_exists()){
            // Share and replay need the gpx recording, so their row is hidden when the file is
            // absent.
            llayout_shareplay.setVisibility(View.GONE);
        } else {
            llayout_shareplay.setVisibility(View.VISIBLE);
        }

        builder.setView(d_view);
        dialog_details = builder.create();
        dialog_details.show();
    }

    // bring up menu; share, delete
    public void handle_longclick_flight(final AirMatePastFlight flight){
        current_sel_flight = flight;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });

        // adapter; in order of appeareance
        List<String> menu_options = new ArrayList<>();
        // Order matters: onClick maps indices 0 to 3 to info, delete, share and replay, and share
        // and replay are only added when the gpx exists, so indices 2 and 3 only occur then.
        menu_options.add(res.getString(R.string.info));
        menu_options.add(res.getString(R.string.delete));

        if (flight.filename.isEmpty()) flight.filename = AirMateGpxRecorder.buildRecordingFilePath(app, flight);
        if (flight.gpx_exists()) {
            menu_options.add(res.getString(R.string.share));
            menu_options.add(res.getString(R.string.flights_replay));
        }

        ArrayAdapter<String> menu_adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, android.R.id.text1, menu_options);

        builder.setAdapter(
            menu_adapter,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AirMatePastFlight currflight = current_sel_flight;
                    if (currflight == null) return;

                    // Selection is cleared before dispatch; info and delete set it again
                    // themselves, while share and replay use the flight passed in.
                    current_sel_flight = null;

                    if (which == 0){
                        handle_click_flight(currflight); // open details to make changes
                    } else if (which == 1) {
                        handle_delete_flight(currflight, false);
                    } else if (which == 2) {
                        handle_share_flight(currflight);
                    } else if (which == 3) {
                        handle_replay_flight(currflight);
                    }
                }
            }
        );

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void handle_share_flight(AirMatePastFlight flight){
        if (flight == null) return;

        // Origin and destination form the shared file's name and must be non-empty, and
        // ts_recorded must be positive.
        if (flight.origin.equals("") || flight.destination.equals("")) return;
        if (!(flight.ts_recorded > 0)) return;

        if (dialog_details != null) {
            dialog_details.dismiss();
            dialog_details = null;
        }

        // filename was filled in by the details dialog or the menu before either can reach share.
        File gpx_file = new File(flight.filename);
        if (!gpx_file.exists()) return;

        // E.g. origin "ABC" and destination "XYZ" give "ABC_XYZ.gpx" in the app cache directory.
        String output_name = flight.origin + "_" + flight.destination + ".gpx";
        // copy into the cache dir to share it
        File share_file;

        // A failed copy or any exception ends the share silently, with no message to the user.
        try {
            share_file = new File(getApplicationContext().getCacheDir(), output_name);
            boolean copy_ok = AirMateApplication.copy_file(gpx_file, share_file);
            if (!copy_ok) return;
        } catch (Exception e){ return; }

        if (!share_file.exists()) return;

        // provider authority
        String response_authority = "com.miriza.airmate.airmate.ShareFileProvider";

        // FileProvider turns the cache file into a content URI; the authority must match a
        // provider declared in the manifest whose paths include the cache directory.
        Uri response_uri = FileProvider.getUriForFile(this, response_authority, share_file);
        if (response_uri == null) return;

        // share intent
        Intent share_intent = new Intent();

        share_intent.setAction(Intent.ACTION_SEND);
        // Grants the receiving app read access to the content URI for this intent.
        share_intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        share_intent.setDataAndType(response_uri, getContentResolver().getType(response_uri));

        share_intent.putExtra(Intent.EXTRA_STREAM, response_uri);
        share_intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.flights_share_subject));
        share_intent.putExtra(Intent.EXTRA_TEXT, String.format(getResources().getString(R.string.flights_share_body), AirMateApplication.get_date_str(flight.ts_start)));
        // Starts the chooser target only if some app can handle ACTION_SEND; otherwise a short
        // toast is shown.
        if (share_intent.resolveActivity(getPackageManager()) != null) {
            startActivity(share_intent);
        } else {
            Toast.makeText(this, R.string.no_relevant_application, Toast.LENGTH_SHORT).show();
        }
    }

    public void handle_replay_flight(AirMatePastFlight flight){
        if (flight == null) return;

        if (dialog_details != null) {
            dialog_details.dismiss();
            dialog_details = null;
        }

        // select and go into nav, which then plays it with its own plan
        app.current_past_flight = flight;
        // NavigationActivity picks up the flight from app.current_past_flight, and any editor from
        // a previous plan is cleared. CLEAR_TOP with SINGLE_TOP reuses an existing
        // NavigationActivity in the task, removing activities above it, instead of stacking a new
        // one; simulation_mode is passed as 2.
        app.current_flight_editor = null;

        Intent intent = new Intent(HistoryActivity.this, NavigationActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("simulation_mode", 2);
        startActivity(intent);
    }

    /**
     * Two-phase: with delete false it records the flight and asks for confirmation; the positive
     * button calls back with null and true, so the flight to delete is taken from
     * current_sel_flight, not from the parameter.
     */
    public void handle_delete_flight(final AirMatePastFlight flight, boolean delete){
        if (delete){
            AirMatePastFlight currflight = current_sel_flight;
            if (currflight == null) return;

            if (dialog_details != null) {
                dialog_details.dismiss();
                dialog_details = null;
            }

            // The flight is deleted by its ts_recorded. The reload that follows rebuilds the list
            // and prunes gpx files again without this flight.
            app.nat_hnd.pf_del(currflight.ts_recorded);
            current_sel_flight = null;
            Toast.makeText(this, res.getString(R.string.history_flight_deleted), Toast.LENGTH_SHORT).show();
            load_data(); // Reload

        } else {
            current_sel_flight = flight;

            // pop confirmation dialog
            DialogInterface.OnClickListener del_confirm_listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE: handle_delete_flight(null, true); break;
                        // Declining leaves current_sel_flight set and the details dialog, if any,
                        // still open.
                        case DialogInterface.BUTTON_NEGATIVE: break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(res.getString(R.string.history_delete_flight_confirm));
            builder.setMessage(res.getString(R.string.history_delete_flight_confirm_full));
            builder.setPositiveButton(res.getString(R.string.yes), del_confirm_listener);
            builder.setNegativeButton(res.getString(R.string.no), del_confirm_listener);
            AlertDialog del_confirm = builder.create();
            del_confirm.show();
        }
    }

    /**
     * Back from either the arrow or the text closes the activity.
     */
    public void handle_click_back(){ finish(); }

    /*
      Subclass for loading data
    |*********************************************************
    */

    private class HistoryDataLoaderTask extends AsyncTask<Object, String, Integer> {
        /**
         * Set from the execute arguments inside doInBackground rather than taken from the
         * enclosing activity.
         */
        private AirMateApplication app;
        private HistoryActivity act;
        private ArrayList<AirMatePastFlight> loaded_flights;

        @Override
        protected Integer doInBackground(Object... arg) {
            // Returns -1 for a wrong argument count, a null argument or a null array from pf_get,
            // and 0 on success.
            if (arg.length != 2) return -1;

            app = (AirMateApplication) arg[0];
            act = (HistoryActivity) arg[1];

            if (app == null || act == null) return -1;

            AirMatePastFlight[] pfs_arr = app.nat_hnd.pf_get();
            if (pfs_arr == null) return -1;

            // The flights are collected here; the activity's list is refilled in place on the UI
            // thread, so the adapter built earlier still refers to it.
            loaded_flights = new ArrayList<>(pfs_arr.length);
            // The native array is copied element by element; an empty array yields an empty list
            // and result 0.
            for (int i = 0; i < pfs_arr.length; i++) loaded_flights.add(pfs_arr[i]);

            return 0;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // The list is only replaced on success; done_loading_basic_data runs for every result,
            // and a failure just hides the loading panel.
            if (result == 0) {
                act.past_flights.clear();
                act.past_flights.addAll(loaded_flights);
                if (act.adapter_lv != null) act.adapter_lv.notifyDataSetChanged();
            }
            act.done_loading_basic_data(result);
        }
    }
}
