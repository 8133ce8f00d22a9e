/*
 * Shows the NOTAMs for the flight being edited, sorted into lists for the departure and
 * destination aerodromes, their FIRs, country supplements (SUP-AIP) and TFRs, with a two-level tab
 * bar choosing which list fills the ListView. onCreateView binds the views and calls
 * check_notams_db. That method asks the native handler whether a local NOTAM database exists and
 * starts a background thread. The thread compares the server's last-modified time with the one
 * kept in shared preferences and starts a download when the server copy is newer. The broadcast
 * receiver picks out that download by id, unzips and installs it, then calls load_data, which is
 * also called at once when a local database already exists. load_data queries the handler, drops
 * expired entries, builds the tab layout, picks the first tab with content and fills the list
 * through handle_menu_clicked.
 */
package com.miriza.airmate.airmate;

import android.app.DownloadManager;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class FlightPlanNOTAMFragment extends Fragment {
    private AirMateApplication app; private Resources res;
    private AppCompatActivity parent; private SharedPreferences settings;
    private View fview; private String package_name;
    private boolean reduced_mode;
    /**
     * data_transient_dl is the download descriptor from ntm_gdd. Items 0 and 1 go to
     * get_last_modified_url and launch_update_wx_notam, item 2 names the archive in the downloads
     * airmate folder, and item 3 names the file that is extracted from it and installed. dl_ref_id
     * is the id of the download this fragment started, or -1 when none has been started; the
     * receiver ignores completions with any other id.
     */
    private String[] data_transient_dl; private long dl_ref_id;
    private AirMateFlight flight;
    private FrameLayout fl_tabbar_wrapper; private TextView tv_error_desc, tv_error_title;
    private ListView lv_content; private LinearLayout ll_loading;
    private NOTAMArrayAdapter adapter; private BroadcastReceiver download_complete_br;

    /**
     * data_countries runs parallel to list_countries, and data_firs runs parallel to list_firs:
     * entry k holds the unexpired NOTAMs for the name at index k.
     */
    private ArrayList<ArrayList<AirMateNOTAM>> data_countries;
    private ArrayList<AirMateNOTAM> data_tfr;
    private ArrayList<AirMateNOTAM> data_filtered_from, data_filtered_to, data_filtered_route;
    private ArrayList<String> list_firs;
    private ArrayList<ArrayList<AirMateNOTAM>> data_firs;
    private String[] list_countries;
    private int len_menu;
    private TabBarTreeHelper tabbar; private TabBarTreeHelper.MenuChangedListener tabbar_mcl;
    private ArrayList<AirMateNOTAM> current_content;


    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        this.parent = (AppCompatActivity) getActivity();
        this.app = (AirMateApplication) parent.getApplication();
        this.res = this.parent.getResources();
        this.package_name = this.parent.getPackageName();
        fview = inflater.inflate(R.layout.fragment_flightplannotam, container, false);
        // With dl_ref_id at -1, no completion broadcast can match until the download thread stores
        // a real id.
        this.current_content = null; this.dl_ref_id = -1;

        // Without a flight in the editor, or without both end waypoints, the bare layout is
        // returned and setup_ui never runs, so the view fields stay null and no NOTAM loading
        // happens.
        if (this.app.current_flight_editor == null) return fview;
        this.flight = this.app.current_flight_editor;
        if ((this.flight.origin_wpt == null) || (this.flight.destination_wpt == null)) return fview;
        this.setup_ui(); this.display_loading();
        // True only when a local database exists and a download descriptor was found. Otherwise
        // the loading view stays up until the receiver loads the new data or the error view
        // replaces it.
        if (this.check_notams_db() == true){
            // Directly show the loaded content
            this.load_data();
        }
        return fview;
    }
    public void on_destroy(){

    }
    @Override public void onDestroyView(){
        try {
            // unregisterReceiver throws if the receiver is no longer registered, for example after
            // onReceive has already unregistered it. The exception is swallowed, so the preference
            // below is removed only while a download is still pending.
            if ((this.parent != null) && (this.download_complete_br != null)) {
                this.parent.unregisterReceiver(this.download_complete_br);
                // Still registered: the download was never installed, so the next check fetches it again
                this.settings.edit().remove("am_hsettings_transient_last").commit();
            }
        } catch (Exception ex){}
        super.onDestroyView();
    }
    private void display_error_on_ui(){
        // The download thread calls this, and view visibility may only change on the UI thread, so
        // the change is posted there.
        this.parent.runOnUiThread(new Runnable(){
            @Override public void run() {
                FlightPlanNOTAMFragment.this.display_error_loading_notams();
            }
        });
    }
    private void setup_ui(){
        this.fl_tabbar_wrapper = (FrameLayout) this.fview.findViewById(R.id.tabbar_down_wrapper);
        this.tv_error_desc = (TextView) this.fview.findViewById(R.id.text_error_desc);
        this.tv_error_title = (TextView) this.fview.findViewById(R.id.text_error_title);
        this.lv_content = (ListView) this.fview.findViewById(R.id.lview);
        this.ll_loading = (LinearLayout) this.fview.findViewById(R.id.content_loading);
    }
    private boolean check_notams_db(){
        // settings must be assigned here before the receiver, the thread or onDestroyView read it.
        settings = PreferenceManager.getDefaultSharedPreferences(this.parent.getApplicationContext());
        final boolean ntm_stat = this.app.nat_hnd.ntm_stat();
        // With no local database and no network there is nothing to show and nothing to fetch, so
        // the method stops before registering or starting anything.
        if (!ntm_stat && !this.app.is_network_available()){
            this.display_error_loading_notams(); return false;
        }
        // Define the broadcast receiver to capture download completion
        download_complete_br = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                if (!intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) return;
                long dl_id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // Completions of other downloads, or ones without an id, are ignored.
                if (dl_id == -1) return; if (dl_id != dl_ref_id) return;
                String[] dl = data_transient_dl; if (dl == null) return;
                Resources res = FlightPlanNOTAMFragment.this.res;
                File f = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/airmate");
                // The archive named dl[2] is unzipped in the downloads airmate folder, and the
                // file named dl[3] there is then handed to ntm_sw to install; the extracted file
                // is deleted after a successful install.
                if (AirMateApplication.unzip(new File(f, dl[2]), f, dl[3]) == true){
                    // The downloaded archive has been successfully extracted
                    if (FlightPlanNOTAMFragment.this.app.nat_hnd.ntm_sw(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/airmate/" + dl[3])){
                        // The new NOTAMs database has been successfully installed
                        (new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/airmate/" + dl[3])).delete();
                        // Display the confirmation toast
                        Toast.makeText(FlightPlanNOTAMFragment.this.parent, res.getString(R.string.notam_update_confirmation), Toast.LENGTH_SHORT).show();
                        // onReceive runs on the main thread, so load_data can touch the views
                        // directly here.
                        FlightPlanNOTAMFragment.this.load_data();
                    } else {
                        // A problem occurred during installation!
                        FlightPlanNOTAMFragment.this.settings.edit().remove("am_hsettings_transient_last").commit();
                        FlightPlanNOTAMFragment.this.display_error_loading_notams();
                    }
                } else {
                    // A problem occurred while extracting the downloaded file
                    FlightPlanNOTAMFragment.this.settings.edit().remove("am_hsettings_transient_last").commit();
                    FlightPlanNOTAMFragment.this.display_error_loading_notams();
                }
                // Safely unregister the broadcast receiver
                try {
                    // Unregistered once the result is handled, so later completion broadcasts no
                    // longer reach this fragment.
                    if (FlightPlanNOTAMFragment.this.download_complete_br != null) FlightPlanNOTAMFragment.this.parent.unregisterReceiver(FlightPlanNOTAMFragment.this.download_complete_br);
                } catch (Exception ex){}
            }
        };
        Thread thr_dl_notams = new Thread(new Runnable(){
            @Override public void run() {
                // Runs off the UI thread. data_transient_dl is assigned before start() is called,
                // so it is normally set here.
                String[] dl = FlightPlanNOTAMFragment.this.data_transient_dl; if (dl == null) return;
                long last_modif_current = FlightPlanNOTAMFragment.this.settings.getLong("am_hsettings_transient_last", -1);
                // Check if a new version of the NOTAMs is available and then check if an update is necessary
                long last_modif_new = AirMateApplication.get_last_modified_url(dl[0], dl[1]);
                // -1 means the server time could not be read. With a local database the current
                // data stays in use; without one the error view is shown.
                if (last_modif_new == -1) { if (!ntm_stat) FlightPlanNOTAMFragment.this.display_error_on_ui(); return; }
                // Example: stored 100 and server 200 starts a download; stored 200 and server 200
                // does not. A missing stored value (-1) or 0 always starts one.
                if ((last_modif_current <= 0) || ((last_modif_current > 0) && (last_modif_current < last_modif_new))){
                    // Update recommended (a new version of the NOTAMs is available)
                    FlightPlanNOTAMFragment.this.settings.edit().putLong("am_hsettings_transient_last", last_modif_new).commit();
                    FlightPlanNOTAMFragment.this.settings.edit().putLong("am_hsettings_transient_lastfetched", AirMateApplication.get_ts()).commit();
                    // Start fetching the new NOTAMs file
                    long dl_id = AirMateApplication.launch_update_wx_notam(FlightPlanNOTAMFragment.this.parent, FlightPlanNOTAMFragment.this.download_complete_br, dl[0], dl[2], dl[1]);
                    // Kept so the receiver can tell this download's completion apart from any
                    // other.
                    FlightPlanNOTAMFragment.this.dl_ref_id = dl_id;
                } else if (!ntm_stat) FlightPlanNOTAMFragment.this.display_error_on_ui();
            }
        });
        // Check if download data is ready, start the notams download
        this.data_transient_dl = this.app.nat_hnd.ntm_gdd();
        if (this.data_transient_dl == null){
            this.display_error_loading_notams(); return false;
        } else {
            // The update check starts in every case. Returning false when no local database exists
            // leaves load_data to the receiver once the download is installed.
            thr_dl_notams.start(); if (ntm_stat == false) return false;
        }
        return true;
    }

    /**
     * Read by load_data, so it must be set before data is loaded. It forces the first tab and
     * hides the tab bar.
     */
    public void set_reduced_mode(boolean val){
        this.reduced_mode = val;
    }

    /**
     * display_loading, display_error_loading_notams and display_content each show one of the three
     * states and hide the others; the tab bar is visible only with content.
     */
    private void display_loading(){
        this.tv_error_desc.setVisibility(View.GONE);
        this.tv_error_title.setVisibility(View.GONE);
        this.lv_content.setVisibility(View.GONE);
        this.ll_loading.setVisibility(View.VISIBLE);
        this.fl_tabbar_wrapper.setVisibility(View.GONE);
    }
    private void display_error_loading_notams(){
        this.ll_loading.setVisibility(View.GONE);
        this.lv_content.setVisibility(View.GONE);
        this.tv_error_desc.setVisibility(View.VISIBLE);
        this.tv_error_title.setVisibility(View.VISIBLE);
        this.fl_tabbar_wrapper.setVisibility(View.GONE);
    }
    private void display_content(){
        this.tv_error_desc.setVisibility(View.GONE);
        this.tv_error_title.setVisibility(View.GONE);
        this.ll_loading.setVisibility(View.GONE);
        this.lv_content.setVisibility(View.VISIBLE);
        this.fl_tabbar_wrapper.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds every list from scratch, so a second call after a download does not duplicate
     * entries.
     */
    private void load_data(){
        this.data_filtered_from = new ArrayList<AirMateNOTAM>();
        this.data_filtered_to = new ArrayList<AirMateNOTAM>();
        this.data_filtered_route = new ArrayList<AirMateNOTAM>();


        this.list_firs = new ArrayList<String>();
        this.data_tfr = new ArrayList<AirMateNOTAM>();
        this.data_firs = new ArrayList<ArrayList<AirMateNOTAM>>();
        this.data_countries = new ArrayList<ArrayList<AirMateNOTAM>>();
        // Get the filtered NOTAMs
        boolean origin_ok = false, dest_ok = false; String waypoint_code_from = "", waypoint_code_to = "";
        ArrayList<String> list_supaip = new ArrayList<String>();
        ArrayList<String> list_supaip_names = new ArrayList<String>();
        String[] list_firs_origin = new String[0]; String[] list_firs_dest = new String[0];
        // Get the current timestamp to filter out older NOTAMs
        long dt_now = AirMateApplication.get_ts();
        // Only waypoints of type 42 or 43 are queried by identification. For other types the name
        // is used as the tab label, their list stays empty and origin_ok stays false. A non-null
        // result sets origin_ok even when every entry turns out to be expired.
        if ((this.flight.origin_wpt.type == 42) || (this.flight.origin_wpt.type == 43)){
            // Departure waypoint is an aerodrome, get the NOTAMs filtered by aerodrome
            waypoint_code_from = this.flight.origin_wpt.identification.trim().toUpperCase();
            AirMateNOTAM[] ntms_ad = this.app.nat_hnd.ntm_get(waypoint_code_from, 0);
            if (ntms_ad != null) {
                origin_ok = true;
                for (int k = 0; k < ntms_ad.length; k++){
                    // Filter out older NOTAMs
                    if ((ntms_ad[k].end_date > 0) && (ntms_ad[k].end_date < dt_now)) continue;
                    this.data_filtered_from.add(ntms_ad[k]);
                }
                // Get the FIRs of this aerodrome
                list_firs_origin = this.app.nat_hnd.ntm_gfirs(waypoint_code_from);
            }
            // The country codes are collected for the SUP-AIP and TFR queries, and
            // list_supaip_names keeps the matching country field at the same index.
            if (this.flight.origin_wpt.country_aero.trim().equals("") == false){
                list_supaip.add(this.flight.origin_wpt.country_aero.trim());
                list_supaip_names.add(this.flight.origin_wpt.country.trim().toUpperCase());
            }
        } else {
            waypoint_code_from = this.flight.origin_wpt.name.trim().toUpperCase();
        }
        if ((this.flight.destination_wpt.type == 42) || (this.flight.destination_wpt.type == 43)){
            // Destination waypoint is an aerodrome, get the NOTAMs filtered by aerodrome
            waypoint_code_to = this.flight.destination_wpt.identification.trim().toUpperCase();
            AirMateNOTAM[] ntms_ad = this.app.nat_hnd.ntm_get(waypoint_code_to, 0);
            if (ntms_ad != null) {
                dest_ok = true;
                for (int k = 0; k < ntms_ad.length; k++){
                    // Filter out older NOTAMs
                    if ((ntms_ad[k].end_date > 0) && (ntms_ad[k].end_date < dt_now)) continue;
                    this.data_filtered_to.add(ntms_ad[k]);
                }
                // Get the FIRs of this aerodrome
                list_firs_dest = this.app.nat_hnd.ntm_gfirs(waypoint_code_to);
            }
            if (this.flight.destination_wpt.country_aero.trim().equals("") == false){
                if (list_supaip.size() > 0){
                    // Compared only with the first entry, so the list holds at most two countries
                    // and the destination is skipped when it shares the origin's country.
                    if (list_supaip.get(0).equals(this.flight.destination_wpt.country_aero.trim()) == false){
                        list_supaip.add(this.flight.destination_wpt.country_aero.trim());
                        list_supaip_names.add(this.flight.destination_wpt.country.trim().toUpperCase());
                    }
                } else {
                    list_supaip.add(this.flight.destination_wpt.country_aero.trim());
                    list_supaip_names.add(this.flight.destination_wpt.country.trim().toUpperCase());
                }
            }
        } else {
            waypoint_code_to = this.flight.destination_wpt.name.trim().toUpperCase();
        }
        // Each list is reversed from the order the handler returned. The route list is then the
        // departure entries followed by the destination entries.
        Collections.reverse(this.data_filtered_from);
        Collections.reverse(this.data_filtered_to);
        this.data_filtered_route.addAll(this.data_filtered_from); this.data_filtered_route.addAll(this.data_filtered_to);
        // Collect the FIRs of the departure and destination aerodromes
        this.list_firs = new ArrayList<String>();
        for (int k = 0; k < list_firs_origin.length; k++) {
            if (list_firs_origin[k].trim().equals("") == false) this.list_firs.add(list_firs_origin[k].trim());
        }
        for (int k = 0; k < list_firs_dest.length; k++) {
            if (list_firs_dest[k].trim().equals("") == false) this.list_firs.add(list_firs_dest[k].trim());
        }
        // Remove duplicated FIR names
        Set<String> set_fir = new HashSet<String>(); set_fir.addAll(this.list_firs); this.list_firs.clear(); this.list_firs.addAll(set_fir); Collections.sort(this.list_firs);
        // Get NOTAMs matching the list of FIRs
        if (this.list_firs.size() > 0){
            // list_firs has already been deduplicated through a HashSet and sorted, so origin FIRs
            // B, A plus destination FIR A become A, B. Each FIR adds exactly one list to
            // data_firs, empty when nothing matches, which keeps index k aligned.
            for (int k = 0; k < this.list_firs.size(); k++) {
                ArrayList<AirMateNOTAM> temp = new ArrayList<>();
                AirMateNOTAM[] ntms = this.app.nat_hnd.ntm_get(this.list_firs.get(k), 1);
                if (ntms != null){
                    for (int n = 0; n < ntms.length; n++){
                        // Filter out older NOTAMs
                        if ((ntms[n].end_date > 0) && (ntms[n].end_date < dt_now)) continue;
                        temp.add(ntms[n]);
                    }
                }
                Collections.reverse(temp); this.data_firs.add(temp);
            }
        }
        // Get the SUP-AIPs matching the departure and arrival countries
        this.list_countries = new String[list_supaip.size()];
        // Counts unexpired supplements across all countries. When it is zero, the whole SUP-AIP
        // row is disabled even if countries exist.
        int count_sup_aip = 0;
        for (int k = 0; k < list_supaip.size(); k++) {
            this.list_countries[k] = list_supaip.get(k); ArrayList<AirMateNOTAM> temp = new ArrayList<>();
            AirMateNOTAM[] ntms_country = this.app.nat_hnd.ntm_get(list_supaip.get(k), 2);
            if (ntms_country != null){
                for (int l = 0; l < ntms_country.length; l++){
                    // Filter out older NOTAMs
                    if ((ntms_country[l].end_date > 0) && (ntms_country[l].end_date < dt_now)) continue;
                    count_sup_aip++; temp.add(ntms_country[l]);
                }
            }
            Collections.reverse(temp); this.data_countries.add(temp);
        }
        // Get the TFRs matching the departure and arrival countries
        for (int k = 0; k < this.list_countries.length; k++){
            AirMateNOTAM[] ntms_tfr = this.app.nat_hnd.ntm_get(this.list_countries[k], 3);
            if (ntms_tfr != null) {
                for (int l = 0; l < ntms_tfr.length; l++){
                    // Filter out older NOTAMs
                    if ((ntms_tfr[l].end_date > 0) && (ntms_tfr[l].end_date < dt_now)) continue;
                    this.data_tfr.add(ntms_tfr[l]);
                }
            }
        }
        // Fill out the menu tabs, disable them if the necessary data are unavailable
        this.len_menu = 3+1; if (this.list_firs.size() > 3) this.len_menu = this.list_firs.size()+1;
        // Four rows: filtered, FIR, SUP-AIP and TFR. Column 0 holds each row's label, and len_menu
        // is at least 4 so row 0's three entries fit. Example: 5 FIRs give 6 columns. Unused cells
        // are null.
        String[][] tabbar_layout = new String[4][this.len_menu];

        tabbar_layout[0][0] = this.res.getString(R.string.notam_menu_filtered); tabbar_layout[0][1] = waypoint_code_from.trim(); tabbar_layout[0][2] = waypoint_code_to.trim();
        tabbar_layout[0][3] = this.res.getString(R.string.notam_menu_route);
        for (int k = 4; k < this.len_menu; k++) tabbar_layout[0][k] = null;

        tabbar_layout[1][0] = this.res.getString(R.string.notam_menu_all_notams);
        for (int k = 0; k < this.list_firs.size(); k++) tabbar_layout[1][k+1] = this.list_firs.get(k);

        tabbar_layout[2][0] = this.res.getString(R.string.notam_menu_sup_aip);
        if (this.list_countries.length >= 1) {
            // The display name comes from country_code_to_name on the country field, with the raw
            // code as fallback.
            if (list_supaip_names.size() >= 1) tabbar_layout[2][1] = AirMateApplication.country_code_to_name(this.parent, list_supaip_names.get(0)); else tabbar_layout[2][1] = this.list_countries[0];
        } else tabbar_layout[2][1] = null;
        if (this.list_countries.length >= 2) {
            if (list_supaip_names.size() >= 2) tabbar_layout[2][2] = AirMateApplication.country_code_to_name(this.parent, list_supaip_names.get(1)); else tabbar_layout[2][2] = this.list_countries[1];
        } else tabbar_layout[2][2] = null;
        for (int k = 3; k < this.len_menu; k++) tabbar_layout[2][k] = null;

        tabbar_layout[3][0] = this.res.getString(R.string.notam_menu_tfr);
        for (int k = 1; k < this.len_menu; k++) tabbar_layout[3][k] = null;
        // Create the TabBarTreeHelper object
        this.tabbar = new TabBarTreeHelper(this.parent, this.res, tabbar_layout); this.tabbar.set_textsize_dp(17);
        // Chooses the first tab with content, starting at the departure tab. A failed origin moves
        // to the destination tab; a failed destination as well moves to the first FIR. The FIR,
        // SUP-AIP and TFR checks below then move on further when a row is empty, and an empty TFR
        // row falls back to 0,0.
        int index_h = 0, index_v = 0;
        if (origin_ok == false) {index_h = 1; this.tabbar.set_enabled(0, 1, false); }
        if (dest_ok == false) {
            // The first FIR has already been chosen here; the destination entry is disabled just
            // below in either case.
            if (index_h == 1) {index_h = 0; index_v = 1; this.tabbar.set_enabled(0, 3, false);}
            this.tabbar.set_enabled(0, 2, false);
        }
        this.tabbar.set_enabled(0, 3, false); // The route tab is always disabled
        if (this.list_firs.size() == 0){
            // With no FIRs the whole FIR row is disabled, and a selection pointing there moves on
            // to SUP-AIP.
            if (index_v == 1) index_v = 2; this.tabbar.set_enabled(1, 0, false);
        } else {
            for (int k = 0; k < this.list_firs.size(); k++){
                if (this.data_firs.get(k).size() == 0) {
                    // Disabled FIRs are skipped in order. Example: with three FIRs where the first
                    // two are empty, index_h goes 0 to 1 to 2; if the last is empty too, the
                    // selection moves to SUP-AIP.
                    if ((index_v == 1) && (index_h == k)) {
                        // Go to the next FIR
                        if (k < this.list_firs.size()-1) index_h = k+1;
                        else {index_v = 2; index_h = 0;}
                    }
                    this.tabbar.set_enabled(1, k+1, false);
                }
            }
        }
        if ((this.list_countries.length == 0) || (count_sup_aip == 0)) {
            if (index_v == 2) index_v = 3; this.tabbar.set_enabled(2, 0, false);
        }
        // An empty TFR row while TFRs were selected means no row had content, so the selection
        // returns to the departure tab.
        if (this.data_tfr.size() == 0) {this.tabbar.set_enabled(3, 0, false); if (index_v == 3) {index_h = 0; index_v = 0;}}
        if (this.reduced_mode == true) {index_h = 0; index_v = 0;}
        this.tabbar.set_active(index_v, index_h);
        this.tabbar_mcl = new TabBarTreeHelper.MenuChangedListener() {
            @Override public void onMenuChanged(int index_v, int index_h) {
                FlightPlanNOTAMFragment.this.handle_menu_clicked(index_v, index_h);
            }
        };
        this.tabbar.setOnMenuChangedListener(this.tabbar_mcl);
        // Clearing first keeps a reload after a download from stacking a second tab bar beside the
        // old one.
        this.fl_tabbar_wrapper.removeAllViews();
        this.fl_tabbar_wrapper.addView(this.tabbar.get_layout());


        this.lv_content.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id){
                AirMateNOTAM item = (AirMateNOTAM) parent.getItemAtPosition(position);
                FlightPlanNOTAMFragment.this.handle_click_list(item);
            }
        });
        // Create the adapter for the list view
        this.current_content = new ArrayList<>();
        // The adapter starts on an empty list; handle_menu_clicked fills it for the starting tab
        // straight after.
        this.adapter = new NOTAMArrayAdapter(this.current_content, this.parent);
        this.lv_content.setAdapter(this.adapter);
        this.display_content();
        this.handle_menu_clicked(index_v, index_h);
        if (this.reduced_mode == true) this.fl_tabbar_wrapper.setVisibility(View.GONE);
        else this.fl_tabbar_wrapper.setVisibility(View.VISIBLE);
    }

    private void handle_click_list(AirMateNOTAM item){
        // An item with an empty URL does nothing. The resolveActivity check skips the launch when
        // no app can open the link, and any exception from parsing or launching is swallowed.
        if (item.url.trim().equals("")) return;
        try {
            // Open the URL link
            Uri uri = Uri.parse(item.url.trim());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (intent.resolveActivity(this.parent.getPackageManager()) != null){
                this.parent.startActivity(intent);
            }
        } catch (Exception ex){}
    }


    /**
     * In row 0, index_h 0 shows departure, 1 shows destination, and any higher value shows the
     * route. In rows 1 and 2, an index outside the list range leaves the current list unchanged.
     * Each branch clears the adapter before adding, so lists never accumulate.
     */
    private void handle_menu_clicked(int index_v, int index_h){
        if (index_v == 0){
            // Filtered NOTAMs tab is selected
            if (index_h == 0) {
                // Display filtered NOTAMs from the departure waypoint
                this.adapter.clear(); this.adapter.addAll(this.data_filtered_from); this.adapter.notifyDataSetChanged();
            }
            else if (index_h == 1) {
                // Display filtered NOTAMs from the destination waypoint
                this.adapter.clear(); this.adapter.addAll(this.data_filtered_to); this.adapter.notifyDataSetChanged();
            }
            else {
                // Display filtered NOTAMs from the route
                this.adapter.clear(); this.adapter.addAll(this.data_filtered_route); this.adapter.notifyDataSetChanged();
            }
            return;
        } else if (index_v == 1){
            // NOTAMs from the FIR tab is selected
            if ((index_h >= 0) && (index_h < this.data_firs.size())){
                this.adapter.clear(); this.adapter.addAll(this.data_firs.get(index_h)); this.adapter.notifyDataSetChanged();
            } return;
        } else if (index_v == 2){
            // Supplementary AIP tab is selected
            if ((index_h >= 0) && (index_h < this.data_countries.size())){
                this.adapter.clear(); this.adapter.addAll(this.data_countries.get(index_h)); this.adapter.notifyDataSetChanged();
            } return;
        } else if (index_v == 3){
            // TFRs tab is selected
            this.adapter.clear(); this.adapter.addAll(this.data_tfr); this.adapter.notifyDataSetChanged();
        }
    }
}
