/*
 * Shows weather for the flight being edited in five base tabs: decoded or raw METAR/TAF for origin
 * and destination, SIGMETs either filtered by the endpoints' FIRs or all of them, and three chart
 * tabs whose menus are built from chart sources returned by the native handler. onCreateView
 * returns early without a current flight or without both endpoints. Otherwise it builds the base
 * tab bar, shows the loading panel, checks the local weather database and starts a background
 * lookup whose results are merged into the METAR display. The SIGMET, chart-source and PDF
 * AsyncTasks each report back through a handle_*_finished method, which runs on the UI thread and
 * updates fields and views. The flags currently_loading and error_loading gate every tab click,
 * and cur_menu_base/cur_menu_high record the tab and sub-tab being shown.
 */
package com.miriza.airmate.airmate;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.chrisbanes.photoview.PhotoView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

public class FlightPlanWeatherFragment extends Fragment {
    private AppCompatActivity parent;
    private AirMateApplication app;
    private View fview;
    private AirMateFlight flight;
    private Resources res;

    /**
     * Base tab bar with five entries (METAR, SIGMET, SIGW, wind, satellite); the index of the
     * selected entry becomes cur_menu_base and picks ll_tabbar_wrapper[index].
     */
    private TabBarHelper tbh_base;
    private TabBarHelper.MenuChangedListener mcl_base;
    /**
     * Sub tab bars for base tabs 0 and 1 only: tbh[0] switches between decoded and raw METAR,
     * tbh[1] between filtered and all SIGMETs. Both are created once by setup_ui.
     */
    private TabBarHelper[] tbh;
    private TabBarHelper.MenuChangedListener[] mcl;

    /**
     * For each of the three chart tabs (base index minus 2), every tab bar built by
     * handle_imgs_load_finished, in the order they are added to that tab's wrapper.
     */
    private ArrayList<ArrayList<TabBarHelper>> tbh_imgs;

    /**
     * Per chart tab, exception tab bars keyed by the index of the level-0 item they belong to;
     * filled only for chart sources of type 2.
     */
    private ArrayList<HashMap<Integer, TabBarHelper>> tbh_exceptions;
    /**
     * Per chart tab, standard tab bars keyed by menu level; for a type 0 source, key 0 holds the
     * single chart menu.
     */
    private ArrayList<HashMap<Integer, TabBarHelper>> tbh_standards;

    /**
     * cur_menu_base is the selected base tab, 0 to 4. cur_menu_high is the entry selected in the
     * sub bar of base tab 0 or 1 (0 decoded/filtered, 1 raw/all), or the selected chart for a type
     * 0 menu; a base tab change resets it to 0.
     */
    private int cur_menu_base;
    private int cur_menu_high;
    private String package_name;
    /**
     * Set from outside through set_reduced_mode. It hides the base tab bar and the destination
     * METAR/TAF, and skips the destination lookup.
     */
    private boolean reduced_mode;

    /**
     * Becomes true once chart sources are loaded. Until then load_data_img starts ImgsLoaderTask
     * instead of showing a chart.
     */
    private boolean loading_ok;
    private boolean first_load_sigmet;
    /**
     * error_loading is set by display_error_loading_weather and is reset only in onCreateView;
     * while it is true every click handler returns at once. currently_loading is set when the
     * database check thread starts and is cleared at the end of load_data_metar.
     */
    private boolean error_loading;
    private boolean currently_loading;

    private int color_black;
    private int color_blue;

    private boolean ui_setuped;
    /**
     * Three chart sources, one per chart tab. Null until ImgsLoaderTask delivers exactly three.
     */
    private AirMateWeatherChartSource[] weather_chart_sources;

    /**
     * A null data_sigmet means the list has not been fetched yet; load_data_sigmet uses this test
     * to choose between fetching and binding an adapter.
     */
    private ArrayList<AirMateSigmet> data_sigmet;
    private ArrayList<AirMateSigmet> data_sigmet_filtered;

    /**
     * First element of the wx_get_smd result; the remaining elements are the SIGMET URLs.
     */
    private String geo_trip_ctx;

    //Weather DB sync
    private long dl_ref_id;
    /**
     * Result of wx_gdd. Elements 0 and 1 go to the last-modified check and to the download call,
     * element 2 is the archive file name, and element 3 is the name of the extracted database
     * file.
     */
    private String[] data_transient_dl;
    private BroadcastReceiver download_complete_br;
    /**
     * Default shared preferences. They hold the last-modified value of the installed weather
     * database under am_hsettings_wxdb_last.
     */
    private SharedPreferences settings;

    //NOAA realtime wx data for metar
    private NOAALoaderTask noaa_loader;
    /**
     * Results of the background lookup, keyed by trimmed upper-case identification;
     * load_data_metar merges them over the database values.
     */
    private HashMap<String, AirMateWeatherInfo> noaa_wx;

    //UI
    private FrameLayout fl_tabbar_wrapper_base;
    private LinearLayout[] ll_tabbar_wrapper; //wrapper for each of the 5 tab switchers
    private LinearLayout ll_loading;
    private LinearLayout ll_error;
    private ScrollView sl_content_metar;
    private TextView tv_metar_from_title;
    private TextView tv_metar_from_desc;
    private TextView tv_taf_from_title;
    private TextView tv_taf_from_desc;
    private TextView tv_metar_to_title;
    private TextView tv_metar_to_desc;
    private TextView tv_taf_to_title;
    private TextView tv_taf_to_desc;
    private ListView lv_content_sigmet;
    private LinearLayout ll_content_sigmet_none;
    private TextView tv_sigmet_none;
    /**
     * The PhotoView shows bitmap charts and the PDFView shows charts whose URL does not start with
     * http; load_data_img keeps at most one of them visible.
     */
    private PhotoView pv_content_img;
    private PDFView pv_content_pdf;
    //Picasso
    private Picasso picasso;

    private SigmetArrayAdapter adapter;

    /**
     * Each loader reference is kept so that a new request can find one still running. SIGMET and
     * chart-source loads return in that case, while a running PDF load is cancelled and replaced.
     */
    private SigmetLoaderTask dataloader;
    private ImgsLoaderTask dataloader_imgs;
    private PdfLoaderTask dataloader_pdf;
    private OkHttpClient picasso_client;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The assignment inside the expression sets parent before app is read from it.
        app = (AirMateApplication) ((parent = (AppCompatActivity) getActivity()).getApplication());
        res = parent.getResources();
        package_name = parent.getPackageName();

        fview = inflater.inflate(R.layout.fragment_flightplanweather, container, false);

        // With no flight being edited, or with either endpoint missing, the inflated layout is
        // returned with no tab bars, listeners or data; all fields below keep their defaults.
        if(app.current_flight_editor == null) {
            return fview;
        }
        flight = app.current_flight_editor;
        if(flight.origin_wpt == null || flight.destination_wpt == null) {
            return fview;
        }

        // All state is reset on each view creation so that nothing from an earlier view leaks into
        // the tabs.
        noaa_wx = new HashMap<>();
        weather_chart_sources = null;
        loading_ok = false;
        first_load_sigmet = true;
        ui_setuped = false;
        cur_menu_base = 0;
        cur_menu_high = 0;
        error_loading = false;
        data_sigmet = null;
        dataloader = null;
        data_sigmet_filtered = null;
        geo_trip_ctx = "";
        picasso = null;
        //full support for 3 (max) base tabs classes
        tbh_imgs = new ArrayList<>();
        tbh_exceptions = new ArrayList<>();
        tbh_standards = new ArrayList<>();
        // One slot per chart tab (base tabs 2, 3 and 4). handle_imgs_load_finished and the chart
        // lookups index these lists with the base index minus 2, so there must be exactly three.
        for(int i=0;i<3;i++) {
            HashMap<Integer, TabBarHelper> d_exc = new HashMap<Integer, TabBarHelper>();
            HashMap<Integer, TabBarHelper> d_std = new HashMap<Integer, TabBarHelper>();
            ArrayList<TabBarHelper> tbh_i = new ArrayList<TabBarHelper>();
            tbh_imgs.add(tbh_i);
            tbh_exceptions.add(d_exc);
            tbh_standards.add(d_std);
        }

        // setup_base_ui must run first, because display_loading, check_weather_db and
        // load_data_metar all use the views it looks up.
        setup_base_ui();
        display_loading();

        // check_weather_db returns true only when a local weather database is already usable.
        // METAR/TAF is then drawn and the tabs are finalized at once, while the update check goes
        // on in the background. Otherwise the loading or error panel stays until the download
        // receiver installs a database.
        if(check_weather_db()) {
            load_data_metar(true, 0);
        }

        // Only endpoints of type 42 or 43 have an identification to query, so the list holds 0, 1
        // or 2 entries. The destination is skipped when it equals the origin after trim and
        // upper-casing: origin "abcd " and destination "ABCD" give the single target "ABCD".
        if(app.is_network_available()) {
            //can launch the NOAA jobs!
            ArrayList<String> targets = new ArrayList<String>();
            if(flight.origin_wpt.type == 42 || flight.origin_wpt.type == 43) {
                targets.add(flight.origin_wpt.identification.trim().toUpperCase());
            }
            if(flight.destination_wpt.type == 42 || flight.destination_wpt.type == 43) {
                if (targets.size() > 0) {
                    if (!targets.get(0).equals(flight.destination_wpt.identification.trim().toUpperCase())) {
                        targets.add(flight.destination_wpt.identification.trim().toUpperCase());
                    }
                } else {
                    targets.add(flight.destination_wpt.identification.trim().toUpperCase());
                }
            }
            // The task is started even with an empty list. It then reports 0 with no results, and
            // handle_noaa_load_finished redraws nothing.
            noaa_loader = new NOAALoaderTask();
            noaa_loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app, this, targets);
        }

        return fview;
    }

    /**
     * Read by setup_ui and load_data_metar, so it must be called before the first METAR draw to
     * affect the first display.
     */
    public void set_reduced_mode(boolean b) {
        reduced_mode = b;
    }

    private void setup_base_ui() {
        // Looks up every view used later and builds the base tab bar. Everything is left hidden,
        // including the base bar, until setup_ui shows it.
        color_black = ContextCompat.getColor(parent, R.color.black);
        color_blue = ContextCompat.getColor(parent, R.color.blue_darker);
        fl_tabbar_wrapper_base = (FrameLayout) fview.findViewById(R.id.tabbar_down_wrapper_base);
        // Slots 0 and 1 hold the METAR and SIGMET sub bars and slots 2 to 4 the chart menus. The
        // array needs all five slots because handle_click_base loops over five.
        ll_tabbar_wrapper = new LinearLayout[5]; //5 elements max (modifiable)
        ll_tabbar_wrapper[0] = (LinearLayout) fview.findViewById(R.id.tabbar_down_wrapper_1);
        ll_tabbar_wrapper[1] = (LinearLayout) fview.findViewById(R.id.tabbar_down_wrapper_2);
        ll_tabbar_wrapper[2] = (LinearLayout) fview.findViewById(R.id.tabbar_down_wrapper_3);
        ll_tabbar_wrapper[3] = (LinearLayout) fview.findViewById(R.id.tabbar_down_wrapper_4);
        ll_tabbar_wrapper[4] = (LinearLayout) fview.findViewById(R.id.tabbar_down_wrapper_5);
        ll_loading = (LinearLayout) fview.findViewById(R.id.content_loading);
        ll_error = (LinearLayout) fview.findViewById(R.id.content_error);
        sl_content_metar = (ScrollView) fview.findViewById(R.id.content_metar);
        tv_metar_from_title = (TextView) fview.findViewById(R.id.text_metar_from_title);
        tv_metar_from_desc = (TextView) fview.findViewById(R.id.text_metar_from_desc);
        tv_taf_from_title = (TextView) fview.findViewById(R.id.text_taf_from_title);
        tv_taf_from_desc = (TextView) fview.findViewById(R.id.text_taf_from_desc);
        tv_metar_to_title = (TextView) fview.findViewById(R.id.text_metar_to_title);
        tv_metar_to_desc = (TextView) fview.findViewById(R.id.text_metar_to_desc);
        tv_taf_to_title = (TextView) fview.findViewById(R.id.text_taf_to_title);
        tv_taf_to_desc = (TextView) fview.findViewById(R.id.text_taf_to_desc);
        lv_content_sigmet = (ListView) fview.findViewById(R.id.content_sigmet);
        ll_content_sigmet_none = (LinearLayout) fview.findViewById(R.id.content_sigmet_none);
        tv_sigmet_none = (TextView) fview.findViewById(R.id.text_sigmet_none);
        pv_content_img = (PhotoView) fview.findViewById(R.id.content_img);
        pv_content_pdf = (PDFView) fview.findViewById(R.id.content_pdf);
        //Configure tab bar for base panel
        String[] base_menus = new String[]{"METAR", "SIGMET", "SIGW", res.getString(R.string.wx_wind), res.getString(R.string.wx_sat)};
        tbh_base = new TabBarHelper(parent, res, base_menus, 100, -1, true);
        tbh_base.set_textsize_dp(17);
        //on click handler for base menu
        mcl_base = new TabBarHelper.MenuChangedListener() {
            @Override
            public void onMenuChanged(int selected) {
                handle_click_base(selected);
            }
        };
        tbh_base.setOnMenuChangedListener(mcl_base);
        //attach it to view
        fl_tabbar_wrapper_base.addView(tbh_base.get_layout());

        //hide all
        for(int i=0;i<5;i++) {
            ll_tabbar_wrapper[i].setVisibility(View.GONE);
        }
        tbh_base.main_layout.setVisibility(View.GONE);
    }

    private void setup_ui() {
        // The ui_setuped guard stops a second copy of the sub bars being added to the wrappers
        // when load_data_metar finalizes again, as happens after the update receiver installs a
        // new database.
        if(ui_setuped) {return;}
        tbh = new TabBarHelper[2];
        mcl = new TabBarHelper.MenuChangedListener[2];
        String[] menus =  new String[]{res.getString(R.string.wx_decoded), res.getString(R.string.wx_raw)};
        tbh[0] = new TabBarHelper(parent, res, menus, 100, -1, true);
        tbh[0].set_textsize_dp(17);
        menus = new String[]{res.getString(R.string.notam_menu_filtered), res.getString(R.string.all)};
        tbh[1] = new TabBarHelper(parent, res, menus, 100, -1, true);
        tbh[1].set_textsize_dp(17);
        for(int i=0;i<2;i++) {
            // index is copied to a final local so each listener reports its own bar: clicks on bar
            // 0 call handle_click_menu(0, s) and clicks on bar 1 call handle_click_menu(1, s).
            final int index=i;
            mcl[i] = new TabBarHelper.MenuChangedListener() {
                @Override
                public void onMenuChanged(int selected) {
                    handle_click_menu(index, selected);
                }
            };
            tbh[i].setOnMenuChangedListener(mcl[i]);
            //attach it to view
            ll_tabbar_wrapper[i].addView(tbh[i].get_layout());
        }

        //if reduced mode hide base tabbar
        if (reduced_mode) {
            tbh_base.main_layout.setVisibility(View.GONE);
        } else {
            tbh_base.main_layout.setVisibility(View.VISIBLE);
        }

        ui_setuped = true;
    }

    //synchronize weather db if connected, and update the metar/taf components
    private boolean check_weather_db() {
        // wx_stat reports whether a local weather database is ready. With none ready and no
        // network, the error panel is shown and false is returned. Otherwise a download receiver
        // and a background check are prepared and the check is started. The return value is true
        // only if a database was already ready.
        boolean db_stat = false;
        settings = PreferenceManager.getDefaultSharedPreferences(parent.getApplicationContext());
        db_stat = app.nat_hnd.wx_stat();
        if(!db_stat) {
            if(!app.is_network_available()) {
                display_error_loading_weather();
                return false;
            }
        }
        //unzip and install the downloaded weather db once the download is complete
        download_complete_br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts are filtered in turn by action, presence of an id, id equal to the
                // enqueued download and download info still set. Any mismatch returns and leaves
                // the receiver registered.
                if(!intent.getAction().equals(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {return;}
                long downloadId = intent.getLongExtra(
                        android.app.DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if(downloadId == -1) {return;}
                if(downloadId != dl_ref_id) {return;}
                if(data_transient_dl == null) {return;}
                Resources res = FlightPlanWeatherFragment.this.res;
                // The archive and the extracted database both live in the airmate folder of the
                // app's external downloads directory. The extracted file named by
                // data_transient_dl[3] is handed to wx_sw and deleted once wx_sw reports success.
                File common_dir = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)+"/airmate");
                File archive = new File(common_dir, data_transient_dl[2]);
                if(AirMateApplication.unzip(archive, common_dir, data_transient_dl[3])) {
                    //ok!
                    boolean setup_db = app.nat_hnd.wx_sw(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)+"/airmate/"+data_transient_dl[3]);
                    if(setup_db) {
                        //ok!
                        new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)+"/airmate/"+data_transient_dl[3]).delete();
                        Toast.makeText(parent, res.getString(R.string.wx_update_confirmation), Toast.LENGTH_SHORT).show();
                        // After a successful switch the METAR view is drawn and the tabs are
                        // finalized, which is the point where tabs first appear when no database
                        // was ready.
                        load_data_metar(true, 0);
                    } else {
                        // On failure the stored last-modified value is removed, so the next check
                        // reads -1 and enqueues the download again.
                        settings.edit().remove("am_hsettings_wxdb_last").commit();
                        display_error_loading_weather();
                    }
                } else {
                    settings.edit().remove("am_hsettings_wxdb_last").commit();
                    display_error_loading_weather();
                }
                // The receiver unregisters itself after handling its download, whatever the
                // outcome; any exception from unregistering is ignored.
                try {
                    if(download_complete_br != null) {
                        parent.unregisterReceiver(this);
                    }
                } catch(Exception e){ }
            }
        };
        // db_stat is copied to a final local so the runnable can read it.
        final boolean db_ok = db_stat;
        // Runs off the UI thread. It downloads when the remote value is known (not -1) and the
        // stored value is missing or older. For example, stored -1 or 0 with remote 1200
        // downloads, stored 1000 with remote 1200 downloads, and stored 1200 with remote 1200 does
        // nothing. The new value is saved before the download completes and is removed by the
        // receiver if installing fails.
        final Runnable run1 = new Runnable() {
            @Override
            public void run() {
                //enqueue a download if the remote db is newer than the stored one
                if(data_transient_dl == null) {return;}
                long stored_size = settings.getLong("am_hsettings_wxdb_last", -1);
                long manifest_lmod = AirMateApplication.get_last_modified_url(data_transient_dl[0], data_transient_dl[1]);

                if(manifest_lmod != -1 &&
                        (stored_size <= 0 ||
                                stored_size < manifest_lmod) ) {
                    //enqueue update of file!
                    settings.edit().putLong("am_hsettings_wxdb_last", manifest_lmod).commit();
                    settings.edit().putLong("am_hsettings_wxdb_lastfetched", AirMateApplication.get_ts()).commit();
                    dl_ref_id = AirMateApplication.launch_update_wx_notam(parent, download_complete_br, data_transient_dl[0], data_transient_dl[2], data_transient_dl[1]);
                } else if(!db_ok) {
                    // This runnable is not on the UI thread, so the error panel is shown through
                    // runOnUiThread.
                    parent.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            display_error_loading_weather();
                        }
                    });
                }
            }
        };
        // wx_gdd is read after the receiver and runnable are built but before the thread starts;
        // both read data_transient_dl only when they run. A null here means no update check and
        // the error panel.
        data_transient_dl = app.nat_hnd.wx_gdd();
        if(data_transient_dl == null) {
            display_error_loading_weather();
            return false;
        }
        //launched each time to check if upstream has evolved
        currently_loading = true;
        Thread dd = new Thread(run1);
        dd.start();

        if(!db_stat) {
            return false;
        }
        return true;
    }

    private void display_error_loading_weather() {
        // Hides the content and the base bar and sets error_loading, after which every click
        // handler returns until the view is created again.
        ll_loading.setVisibility(View.GONE);
        sl_content_metar.setVisibility(View.GONE);
        ll_error.setVisibility(View.VISIBLE);
        tbh_base.main_layout.setVisibility(View.GONE);
        error_loading = true;
    }

    private void load_data_metar(boolean eventually_finalize_ui, int metar_short_txt) {
        // Draws the origin and destination METAR/TAF. metar_short_txt 0 shows the decoded text
        // from get_metar_txt, and any other value shows the trimmed raw METAR. The TAF is always
        // raw, blue when present and a black placeholder otherwise. With eventually_finalize_ui
        // set, it also builds the sub bars and selects base tab 0.
        String from_location = "";
        String to_location = "";

        //found the airmate weather item!
        AirMateWeatherInfo from_wxdb = null;
        AirMateWeatherInfo to_wxdb = null;
        AirMateWeatherInfo from_noaa = null;
        AirMateWeatherInfo to_noaa = null;

        // Only waypoints of type 42 or 43 are looked up by identification. Other waypoints only
        // give their name for the titles and get the no-METAR placeholders.
        if(flight.origin_wpt.type == 42 || flight.origin_wpt.type == 43) {
            from_wxdb = app.nat_hnd.wx_get(flight.origin_wpt.identification.trim().toUpperCase(), false);
            from_noaa = noaa_wx.get(flight.origin_wpt.identification.trim().toUpperCase());
            from_location = flight.origin_wpt.identification.trim().toUpperCase();
            // Lookup values replace database values field by field, and only when they are
            // positive or, for the raw strings, non-empty. A lookup wind speed of 0, for example,
            // keeps the database wind speed. The values are written into the object returned by
            // wx_get.
            if(from_wxdb != null && from_noaa != null) {
                //override db values with the realtime NOAA ones
                if(from_noaa.temperature > 0) {
                    from_wxdb.temperature = from_noaa.temperature;
                }
                if(from_noaa.dewpoint > 0) {
                    from_wxdb.dewpoint = from_noaa.dewpoint;
                }
                if(from_noaa.visibility > 0) {
                    from_wxdb.visibility = from_noaa.visibility;
                }
                if(from_noaa.wind_direction > 0) {
                    from_wxdb.wind_direction = from_noaa.wind_direction;
                }
                if(from_noaa.wind_speed > 0) {
                    from_wxdb.wind_speed = from_noaa.wind_speed;
                }
                if(from_noaa.wind_max_speed > 0) {
                    from_wxdb.wind_max_speed = from_noaa.wind_max_speed;
                }
                if(from_noaa.lower_cloud_base > 0) {
                    from_wxdb.lower_cloud_base = from_noaa.lower_cloud_base;
                }
                if(from_noaa.lower_cloud_ceiling > 0) {
                    from_wxdb.lower_cloud_ceiling = from_noaa.lower_cloud_ceiling;
                }
                if(from_noaa.cloud_coverage > 0) {
                    from_wxdb.cloud_coverage = from_noaa.cloud_coverage;
                }
                if(from_noaa.metar_ts > 0) {
                    from_wxdb.metar_ts = from_noaa.metar_ts;
                }
                if(from_noaa.taf_ts > 0) {
                    from_wxdb.taf_ts = from_noaa.taf_ts;
                }
                if(from_noaa.metar_fetch_ts > 0) {
                    from_wxdb.metar_fetch_ts = from_noaa.metar_fetch_ts;
                }
                if(from_noaa.taf_fetch_ts > 0) {
                    from_wxdb.taf_fetch_ts = from_noaa.taf_fetch_ts;
                }
                if(!from_noaa.raw_metar.equals("")) {
                    from_wxdb.raw_metar = from_noaa.raw_metar;
                }
                if(!from_noaa.raw_taf.equals("")) {
                    from_wxdb.raw_taf = from_noaa.raw_taf;
                }
            }
        } else {
            from_location = flight.origin_wpt.name.trim().toUpperCase();
        }
        // In reduced mode there is no destination lookup, so to_wxdb stays null and the
        // destination views are emptied and hidden below.
        if(!reduced_mode) {
            if(flight.destination_wpt.type == 42 || flight.destination_wpt.type == 43) {
                to_wxdb = app.nat_hnd.wx_get(flight.destination_wpt.identification.trim().toUpperCase(), false);
                to_noaa = noaa_wx.get(flight.destination_wpt.identification.trim().toUpperCase());
                to_location = flight.destination_wpt.identification.trim().toUpperCase();
                // Destination override, the counterpart of the origin merge above.
                if (to_wxdb != null && to_noaa != null) {
                    //override db values with the realtime NOAA ones
                    to_wxdb.temperature = to_noaa.temperature;
                    if (to_noaa.dewpoint > 0) {
                        to_wxdb.dewpoint = to_noaa.dewpoint;
                    }
                    if (to_noaa.visibility > 0) {
                        to_wxdb.visibility = to_noaa.visibility;
                    }
                    if (to_noaa.wind_direction > 0) {
                        to_wxdb.wind_direction = to_noaa.wind_direction;
                    }
                    if (to_noaa.wind_speed > 0) {
                        to_wxdb.wind_speed = to_noaa.wind_speed;
                    }
                    if (to_noaa.wind_max_speed > 0) {
                        to_wxdb.wind_max_speed = to_noaa.wind_max_speed;
                    }
                    if (to_noaa.lower_cloud_base > 0) {
                        to_wxdb.lower_cloud_base = to_noaa.lower_cloud_base;
                    }
                    if (to_noaa.lower_cloud_ceiling > 0) {
                        to_wxdb.lower_cloud_ceiling = to_noaa.lower_cloud_ceiling;
                    }
                    if (to_noaa.cloud_coverage > 0) {
                        to_wxdb.cloud_coverage = to_noaa.cloud_coverage;
                    }
                    if (to_noaa.metar_ts > 0) {
                        to_wxdb.metar_ts = to_noaa.metar_ts;
                    }
                    if (to_noaa.taf_ts > 0) {
                        to_wxdb.taf_ts = to_noaa.taf_ts;
                    }
                    if (to_noaa.metar_fetch_ts > 0) {
                        to_wxdb.metar_fetch_ts = to_noaa.metar_fetch_ts;
                    }
                    if (to_noaa.taf_fetch_ts > 0) {
                        to_wxdb.taf_fetch_ts = to_noaa.taf_fetch_ts;
                    }
                    if (!to_noaa.raw_metar.equals("")) {
                        to_wxdb.raw_metar = to_noaa.raw_metar;
                    }
                    if (!to_noaa.raw_taf.equals("")) {
                        to_wxdb.raw_taf = to_noaa.raw_taf;
                    }
                }
            } else {
                to_location = flight.destination_wpt.name.trim().toUpperCase();
            }
        } else {
            //fill loc to at least avoid errors!
            to_location = flight.destination_wpt.name.trim().toUpperCase();
        }

        // Titles are fixed English text plus the location. In reduced mode the destination titles
        // are cleared and hidden.
        tv_metar_from_title.setText("METAR at "+from_location+" (VFR):");
        tv_taf_from_title.setText("TAF at "+from_location+":");
        if(!reduced_mode) {
            tv_metar_to_title.setText("METAR at "+to_location+" (VFR):");
            tv_taf_to_title.setText("TAF at "+to_location+":");
            tv_metar_to_title.setVisibility(View.VISIBLE);
            tv_taf_to_title.setVisibility(View.VISIBLE);
        } else {
            tv_metar_to_title.setText("");
            tv_taf_to_title.setText("");
            tv_metar_to_title.setVisibility(View.GONE);
            tv_taf_to_title.setVisibility(View.GONE);
        }

        // A null database record shows placeholders for both METAR and TAF. An empty raw METAR or
        // raw TAF shows the placeholder for that item only.
        if (from_wxdb == null) {
            //no metar!
            tv_metar_from_desc.setText(res.getString(R.string.wx_no_metar));
            tv_taf_from_desc.setText(res.getString(R.string.wx_no_taf));
            tv_taf_from_desc.setTextColor(color_black);
        } else {
            //analysis done each time...
            if(from_wxdb.raw_metar.trim().equals("")) {
                tv_metar_from_desc.setText(res.getString(R.string.wx_no_metar));
            } else {
                if(metar_short_txt == 0) { //decoded
                    tv_metar_from_desc.setText(get_metar_txt(from_location, from_wxdb));
                } else { //raw text
                    tv_metar_from_desc.setText(from_wxdb.raw_metar.trim());
                }
            }
            if (from_wxdb.raw_taf.trim().equals("")) {
                tv_taf_from_desc.setText(res.getString(R.string.wx_no_taf));
                tv_taf_from_desc.setTextColor(color_black);
            } else {
                tv_taf_from_desc.setText(from_wxdb.raw_taf.trim());
                tv_taf_from_desc.setTextColor(color_blue);
            }
        }

        // Three cases: full mode without a record gets placeholders, reduced mode clears and hides
        // the descriptions, and otherwise the record is shown. Only the third branch makes the
        // destination descriptions visible again.
        if (to_wxdb == null && !reduced_mode) {
            //no metar!
            tv_metar_to_desc.setText(res.getString(R.string.wx_no_metar));
            tv_taf_to_desc.setText(res.getString(R.string.wx_no_taf));
            tv_taf_to_desc.setTextColor(color_black);
        } else if(reduced_mode) {
            //hide descs + set empty dests too
            tv_metar_to_desc.setText("");
            tv_metar_to_desc.setVisibility(View.GONE);
            tv_taf_to_desc.setText("");
            tv_taf_to_desc.setVisibility(View.GONE);
        } else {
            tv_metar_to_desc.setVisibility(View.VISIBLE);
            tv_taf_to_desc.setVisibility(View.VISIBLE);
            //analysis done each time...
            if (to_wxdb.raw_metar.trim().equals("")) {
                tv_metar_to_desc.setText(res.getString(R.string.wx_no_metar));
            } else {
                if (metar_short_txt == 0) { //decoded
                    tv_metar_to_desc.setText(get_metar_txt(to_location, to_wxdb));
                } else { //raw metar
                    tv_metar_to_desc.setText(to_wxdb.raw_metar.trim());
                }
            }
            if (to_wxdb.raw_taf.trim().equals("")) {
                tv_taf_to_desc.setText(res.getString(R.string.wx_no_taf));
                tv_taf_to_desc.setTextColor(color_black);
            } else {
                tv_taf_to_desc.setText(to_wxdb.raw_taf.trim());
                tv_taf_to_desc.setTextColor(color_blue);
            }
        }

        // Clearing the flag here lets tab clicks through after the first draw.
        currently_loading = false;
        // handle_click_base(0) runs after currently_loading is cleared, so it is not ignored. It
        // calls load_data_metar(false, 0) once more and redraws the decoded text.
        if(eventually_finalize_ui) {
            setup_ui();
            display_content(0);
            handle_click_base(0);
        }
    }

    private void display_content(int menu_base) {
        // Picks the visible content view for a base tab. For SIGMETs the empty panel depends on
        // cur_menu_high: 1 tests the full list and 0 the filtered one, and both treat null as
        // empty. For chart tabs everything is hidden, and load_data_img later shows the right
        // viewer.
        ll_error.setVisibility(View.GONE);
        ll_loading.setVisibility(View.GONE);
        if(menu_base == 0) {
            lv_content_sigmet.setVisibility(View.GONE);
            pv_content_img.setVisibility(View.GONE);
            pv_content_pdf.setVisibility(View.GONE);
            ll_content_sigmet_none.setVisibility(View.GONE);
            sl_content_metar.setVisibility(View.VISIBLE);
        } else if (menu_base == 1) {
            sl_content_metar.setVisibility(View.GONE);
            pv_content_pdf.setVisibility(View.GONE);
            pv_content_img.setVisibility(View.GONE);
            //handle no sigmet found!
            if(cur_menu_high == 1 && (data_sigmet == null || data_sigmet.size() == 0)) {
                lv_content_sigmet.setVisibility(View.GONE);
                ll_content_sigmet_none.setVisibility(View.VISIBLE);
                tv_sigmet_none.setText(res.getString(R.string.no_sigmet_found));
            } else if(cur_menu_high == 0 && (data_sigmet_filtered == null || data_sigmet_filtered.size() == 0)) {
                lv_content_sigmet.setVisibility(View.GONE);
                ll_content_sigmet_none.setVisibility(View.VISIBLE);
                tv_sigmet_none.setText(res.getString(R.string.no_sigmet_found));
            } else {
                ll_content_sigmet_none.setVisibility(View.GONE);
                lv_content_sigmet.setVisibility(View.VISIBLE);
            }
        } else if (menu_base == 2 || menu_base == 3 || menu_base == 4) {
            lv_content_sigmet.setVisibility(View.GONE);
            ll_content_sigmet_none.setVisibility(View.GONE);
            sl_content_metar.setVisibility(View.GONE);
            pv_content_img.setVisibility(View.GONE);
            pv_content_pdf.setVisibility(View.GONE);
        }
    }

    private void display_loading() {
        // Shows only the loading panel; the PDF viewer is left as it is.
        lv_content_sigmet.setVisibility(View.GONE);
        pv_content_img.setVisibility(View.GONE);
        ll_content_sigmet_none.setVisibility(View.GONE);
        ll_error.setVisibility(View.GONE);
        sl_content_metar.setVisibility(View.GONE);
        ll_loading.setVisibility(View.VISIBLE);
    }

    //ALL UI CALLBACKS
    public void handle_click_base(int selected) {
        // Changing base tab shows only that tab's sub bar wrapper and resets cur_menu_high to 0,
        // so METAR opens decoded and SIGMET opens filtered, with the sub bar set to match through
        // set_active(0). selected must be in 0..4 since it indexes ll_tabbar_wrapper.
        if(currently_loading) {return;}
        if(error_loading) {return;}
        cur_menu_base = selected;
        cur_menu_high = 0;

        //update tabbar display + switch display and trigger actions
        for(int i=0;i<5;i++) {
            if(cur_menu_base == i) {continue;}
            ll_tabbar_wrapper[i].setVisibility(View.GONE);
        }
        ll_tabbar_wrapper[cur_menu_base].setVisibility(View.VISIBLE);
        display_content(cur_menu_base);
        if (cur_menu_base == 0) {
            tbh[0].set_active(0);
            load_data_metar(false, 0); //decoded
        } else if (cur_menu_base == 1) {
            tbh[1].set_active(0);
            load_data_sigmet(true); // filtered
        } else if (cur_menu_base == 2 || cur_menu_base == 3 || cur_menu_base == 4) {
            // Chart tabs refresh which menu bars are visible before the chart URL is read back
            // from those bars.
            update_display_tabbar_complex();
            load_data_img();
        }
    }

    //user clicked on menu
    public void handle_click_menu_complex(int menu_base, int my_menu, int exc_id, int selected) {
        // The chart shown is derived from the tab bars' own current selections through
        // update_display_tabbar_complex and get_img_current_url, so the clicked indices do not
        // need to be stored.
        if(currently_loading) {return;}
        if(error_loading) {return;}
        //update tabbar display + switch display and trigger actions
        update_display_tabbar_complex();
        //load content (if two images/pdf possibles)
        load_data_img();
    }

    private void update_display_tabbar_complex() {
        //import state of all complex tabbar
        int l_mb = cur_menu_base-2;
        // l_mb maps base tabs 2, 3 and 4 to chart source slots 0, 1 and 2. The method returns
        // early before chart sources arrive or when no chart tab is active.
        if(weather_chart_sources == null) {return;}
        if(weather_chart_sources.length != 3) {return;}
        if(l_mb < 0 || l_mb > 2) {return;}

        // Only type 2 sources change visibility. If the selected level-0 item has exceptions, only
        // the level-0 bar and that item's exception bar stay visible. Otherwise all exception bars
        // are hidden and all standard bars shown. For example, with exceptions for items 1 and 3
        // and item 3 selected, the bar keyed 3 shows and the bar keyed 1 is hidden.
        if(weather_chart_sources[l_mb].type == 2) {
            if(tbh_standards.get(l_mb).size() == 0) {return;}
            int my_menu = tbh_standards.get(l_mb).get(0).get_current_selected(); //always the case
            if(my_menu < 0) {return;}
            ArrayList<String[]> exc_data = weather_chart_sources[l_mb].exceptions.get(my_menu);
            if(exc_data != null) {
                for(TabBarHelper tbh_i : tbh_standards.get(l_mb).values()) {
                    tbh_i.set_visible(false);
                }
                if(tbh_standards.get(l_mb).get(0) != null) {
                    tbh_standards.get(l_mb).get(0).set_visible(true);
                }
                //show only the exception menu of the selected item, hide the other ones
                for(Integer exc_id_iter : tbh_exceptions.get(l_mb).keySet()) {
                    if(exc_id_iter == my_menu) {
                        tbh_exceptions.get(l_mb).get(exc_id_iter).set_visible(true);
                    } else {
                        tbh_exceptions.get(l_mb).get(exc_id_iter).set_visible(false);
                    }
                }
            } else {
                //deactivate all exceptions
                for(TabBarHelper tbh_i : tbh_exceptions.get(l_mb).values()) {
                    tbh_i.set_visible(false);
                }
                //activate all std
                for(TabBarHelper tbh_i : tbh_standards.get(l_mb).values()) {
                    tbh_i.set_visible(true);
                }
            }
        }
    }

    //to determine which url it is (std or exception)
    private String get_img_current_url() {
        // Returns "" whenever the chart cannot be resolved yet, and load_data_img then shows a
        // transparent image. For example, type 2 with level-0 item 2 selected, exception pairs
        // [["A","u1"],["B","u2"]] and exception entry 1 selected returns "u2". Without an
        // exception for the item, type 2 falls back to type 1.
        int l_mb = cur_menu_base-2;
        if(l_mb < 0 || l_mb > 2) {return "";}
        if(tbh_standards.size() != 3) {return "";}
        if(tbh_standards.get(l_mb).size() == 0) {return "";}//too early
        // weather_chart_sources is set whenever tbh_standards has bars, since both are filled
        // together in handle_imgs_load_finished.
        int real_type = weather_chart_sources[l_mb].type;
        if(real_type == 2) {
            if (tbh_exceptions.size() != 3) {
                return "";
            }
            if (tbh_exceptions.get(l_mb).size() == 0) {
                return "";
            }
            //check if exception ongoing
            int my_menu = tbh_standards.get(l_mb).get(0).get_current_selected(); //always the case
            ArrayList<String[]> exc_data = weather_chart_sources[l_mb].exceptions.get(my_menu);
            if(exc_data != null) {
                //exception is ongoing, take the selected entry of its menu (-1 is no selection)
                int exc_menu = tbh_exceptions.get(l_mb).get(my_menu).get_current_selected();
                // A negative index means no exception entry is selected, and an index past the
                // list returns "" instead of throwing.
                if(exc_menu < 0 || exc_menu >= exc_data.size()) {
                    return "";
                }
                String[] exc_formatter = exc_data.get(exc_menu);
                // Exception entries must be [label, url] pairs; any other length gives "".
                if(exc_formatter.length != 2) {return "";}
                //now returning current string url
                return exc_formatter[1];
            }  else  {
                //no exception for this item, then switch to real type = 1
                real_type = 1;
            }
        }
        if(real_type == 1)   { //1 std custom arrangement
            // Needs one standard bar per argument level. Level i's selection goes into
            // args_sel[i], so keys 0..n-1 must all be present.
            if(tbh_standards.get(l_mb).size() != weather_chart_sources[l_mb].args.size()) {return "";}
            //else we work directly with tbh_standards and weather_chart_sources.
            Integer[] args_sel = new Integer[tbh_standards.get(l_mb).size()];
            for(int i=0;i<weather_chart_sources[l_mb].args.size(); i++) {
                args_sel[i] = tbh_standards.get(l_mb).get(i).get_current_selected();
            }
            //process it!
            return weather_chart_sources[l_mb].get_formatted_url(args_sel);
        } else if (real_type == 0) { //0 std menu
            //selected menu id
            int my_menu = tbh_standards.get(l_mb).get(0).get_current_selected(); //always the case for std menu
            // A -1 selection or an index beyond the chart list gives "".
            if(my_menu < 0 || my_menu >= weather_chart_sources[l_mb].charts.size()) {return "";}
            //return the url
            return weather_chart_sources[l_mb].charts.get(my_menu).url;
        }
        return "";
    }

    //user clicked on menu
    public void handle_click_menu(int mb, int selected) {
        // Called by the METAR and SIGMET sub bars and by type 0 chart menus (mb 2 to 4). For METAR
        // it redraws decoded (0) or raw (1) text, for SIGMET it binds the filtered or full list,
        // and for chart tabs it reloads the chart. cur_menu_high keeps the clicked entry, which
        // display_content reads for the SIGMET empty panel.
        if(currently_loading) {return;}
        if(error_loading) {return;}
        cur_menu_base = mb;
        cur_menu_high = selected; //label from menu

        if(cur_menu_base == 0) { //metar
            if(cur_menu_high == 0) {
                load_data_metar(false, 0); //decoded
            } else if (cur_menu_high == 1) {
                load_data_metar(false, 1); //raw
            }
            display_content(0);
        }
        //update tabbar display + switch display and trigger actions
        display_content(cur_menu_base);

        if (cur_menu_base == 1) { //sigmet
            if(cur_menu_high == 0) {
                load_data_sigmet(true);
            } else {
                load_data_sigmet(false);
            }
        }
        if (cur_menu_base == 2 || cur_menu_base == 3 || cur_menu_base == 4) { //wx
            load_data_img();
        }
    }

    private void load_data_sigmet(boolean is_filtered) {
        // The first call fetches the lists, and data_sigmet stays null until
        // handle_sigmet_load_finished fills it; later calls only bind an adapter. If nothing is
        // found, both lists become empty and the method calls itself once, now taking the binding
        // branch.
        if(data_sigmet == null) {
            //search country codes+identifiers
            String sigs_from = "";
            String from_country = "";
            String sigs_to = "";
            String to_country = "";

            if (flight.origin_wpt.type == 42 || flight.origin_wpt.type == 43) {
                sigs_from = flight.origin_wpt.identification.trim().toUpperCase();
                from_country = flight.origin_wpt.country_aero.trim().toUpperCase();
            }
            if (flight.destination_wpt.type == 42 || flight.destination_wpt.type == 43) {
                sigs_to = flight.destination_wpt.identification.trim().toUpperCase();
                to_country = flight.destination_wpt.country_aero.trim().toUpperCase();
            }
            //search for geolocs in big local db
            String[] geos = app.nat_hnd.wx_get_smd(sigs_from, from_country, sigs_to, to_country);
            if (geos == null) {
                //nothing to load: use empty lists
                data_sigmet = new ArrayList<AirMateSigmet>();
                data_sigmet_filtered = new ArrayList<AirMateSigmet>();
                load_data_sigmet(is_filtered);
                return;
            }
            geo_trip_ctx = geos[0];
            ArrayList<String> urls = new ArrayList<>();
            for (int i = 1; i < geos.length; i++) {
                urls.add(geos[i].trim());
            }
            if (urls.size() == 0) {
                data_sigmet = new ArrayList<AirMateSigmet>();
                data_sigmet_filtered = new ArrayList<AirMateSigmet>();
                load_data_sigmet(is_filtered);
                return;
            }

            //launch async loader
            if(dataloader != null) {
                if(dataloader.getStatus() == AsyncTask.Status.RUNNING) {
                    return; //already running
                }
            }
            display_loading();
            dataloader = new SigmetLoaderTask();
            dataloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app, parent, this, urls);
        } else {
            if(is_filtered) {
                adapter = new SigmetArrayAdapter(data_sigmet_filtered, (Context) parent);
            } else {
                adapter = new SigmetArrayAdapter(data_sigmet, (Context) parent);
            }
            lv_content_sigmet.setAdapter(adapter);
        }
    }

    private String get_metar_txt(String loc, AirMateWeatherInfo awi) {
        //at loc: on measurement_date
        //Temp 3.00°C, Dewpoint 3.00°C
        //Wind (Direction) at Xkt
        //Visibility: Xkm
        //QNH= 1013 (29.91 Hg)
        //Ceiling : xxxx at Xft
        String desc = "";
        // metar_ts is in seconds and is scaled to milliseconds for the date helpers. A zero
        // timestamp omits the date and time.
        desc += awi.raw_metar+"\n";
        long ts = awi.metar_ts * 1000;
        if(ts == 0) {
            desc += "at " + loc;
        } else {
            desc += "at " + loc + " on " + AirMateApplication.get_date_str(ts) + " " + AirMateApplication.get_time_str(ts)+"Z";
        }
        desc += "\n";
        // Rounding to one decimal: a temperature of 12.345 gives round(123.45) = 123, shown as
        // 12.3.
        desc += res.getString(R.string.wx_temperature)+" "+(Math.round((awi.temperature)*(10.0))/10.0)+"°C, Dewpoint "+(Math.round((awi.dewpoint)*10.0)/10.0)+"°C\n";
        desc += "Wind " + AirMateApplication.get_compass_direction_from_degrees(awi.wind_direction)+" ("+Math.round(awi.wind_direction)+"°)";
        desc += " at "+((int) Math.round(awi.wind_speed))+"kt";
        desc += "\n";
        final String ceil = get_cloud_coverage_txt(awi.cloud_coverage);
        // The QNH is rounded to whole units and also converted with factor 0.02953 rounded to two
        // decimals: 998 gives 29.47094, shown as 29.47.
        desc += "Visibility "+Math.round(awi.visibility)+"km, QNH="+(Math.round(awi.pressure))+" ("+(Math.round((awi.pressure*0.02953)*100.0)/100.0)+" Hg)";
        // get_cloud_coverage_txt is non-empty only for coverage 7 or 8. With a lower_cloud_base of
        // 0, the text ends with "ceiling:" and no cloud line.
        if(!ceil.equals("")) {
            desc += ", ceiling:\n";
            if(awi.lower_cloud_base > 0) {
                desc += "- " + ceil + " at " + Math.round(awi.lower_cloud_base) + "ft";
            }
        }
        return desc;
    }

    //if imgs not loaded => load it
    //else just load content
    private void load_data_img() {
        //identifiers of origin and destination, if any
        String from_icao = "";
        String to_icao = "";
        if (flight.origin_wpt.type == 42 || flight.origin_wpt.type == 43) {
            from_icao = flight.origin_wpt.identification.trim().toUpperCase();
        }
        if (flight.destination_wpt.type == 42 || flight.destination_wpt.type == 43) {
            to_icao = flight.destination_wpt.identification.trim().toUpperCase();
        }
        // Works in two stages. Until the chart sources arrive, the loading panel shows and
        // ImgsLoaderTask is started once with both identifications ("" unless the type is 42 or
        // 43) and both countries; its completion calls back here. After that, the current tab's
        // URL picks the viewer.
        if(!loading_ok) {
            display_loading();
            if(dataloader_imgs != null) {
                if(dataloader_imgs.getStatus() == AsyncTask.Status.RUNNING) {
                    return; //already running
                }
            }
            dataloader_imgs = new ImgsLoaderTask();
            dataloader_imgs.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app, parent, this, from_icao, flight.origin_wpt.country_aero, to_icao, flight.destination_wpt.country_aero);
        } else {
            //ok! Proceed
            if(cur_menu_base < 2 || cur_menu_base > 4) {return;}
            final String wx_url = get_img_current_url();
            // Only one PDF download runs at a time: a running one is cancelled, and a cancelled
            // AsyncTask skips onPostExecute, so it never loads into the viewer.
            if(dataloader_pdf != null) {
                if(dataloader_pdf.getStatus() == AsyncTask.Status.RUNNING) {
                    dataloader_pdf.cancel(true);
                    dataloader_pdf = null;
                }
            }
            // An empty URL shows a blank transparent image instead of the previous chart.
            if(wx_url.equals("")) {
                ll_loading.setVisibility(View.GONE);
                pv_content_img.setVisibility(View.VISIBLE);
                pv_content_img.setImageResource(android.R.color.transparent);
            } else if (!wx_url.toLowerCase().startsWith("http")) {
                //relative url: it is a PDF
                final String real_url = "https://aviation.meteo.fr" + wx_url;
                // URLs not starting with http, in any case, are treated as paths on a fixed host
                // and downloaded as a PDF into a private file, which handle_pdf_load_finished then
                // shows.
                pv_content_img.setVisibility(View.GONE);
                pv_content_pdf.setVisibility(View.VISIBLE);
                //create download stream
                dataloader_pdf = new PdfLoaderTask();
                dataloader_pdf.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app, parent, this, real_url);
            } else {
                pv_content_pdf.setVisibility(View.GONE);
                pv_content_img.setVisibility(View.VISIBLE);
                // The client follows redirects, including between http and https, and speaks only
                // HTTP/1.1.
                if (picasso == null) {
                //init feature, with custom OkHttpClient
                    OkHttpClient.Builder builder = new OkHttpClient.Builder()
                        .followSslRedirects(true)
                        .followRedirects(true)
                        .protocols(Collections.singletonList(Protocol.HTTP_1_1));
                    picasso_client = builder.build();
                    if(picasso_client != null) {
                        picasso = new Picasso.Builder(parent)
                                .downloader(new OkHttp3Downloader(picasso_client))
                                .build();
                    }
                }
                // The loading panel replaces the image until Picasso calls back. On error the
                // warning drawable is shown, so both callbacks only reveal the view.
                if(picasso != null) {
                    pv_content_img.setVisibility(View.GONE);
                    ll_loading.setVisibility(View.VISIBLE);
                    picasso.load(wx_url)
                        .error(R.drawable.ic_nav_warning)
                        .into(pv_content_img, new Callback() {
                            @Override
                            public void onSuccess() {
                                ll_loading.setVisibility(View.GONE);
                                pv_content_img.setVisibility(View.VISIBLE);
                            }
                            @Override
                            public void onError(Exception e) {
                                ll_loading.setVisibility(View.GONE);
                                pv_content_img.setVisibility(View.VISIBLE);
                            }
                        });
                }
            }
        }
    }

    private String get_cloud_coverage_txt(int cloud_coverage) {
        // Only coverage values 7 and 8 produce text (the broken and overcast strings); 0 to 6 and
        // any other value give "", which get_metar_txt reads as no ceiling.
        if(cloud_coverage == 0) {
            return "";
        } else if (cloud_coverage == 1) {
            return "";
        } else if (cloud_coverage == 2) {
            return "";
        } else if (cloud_coverage == 3) {
            return "";
        } else if (cloud_coverage == 4) {
            return "";
        } else if (cloud_coverage == 5) {
            return "";
        } else if (cloud_coverage == 6) {
            return "";
        } else if (cloud_coverage == 7) {
            return res.getString(R.string.wx_sky_broken);
        } else if (cloud_coverage == 8) {
            return res.getString(R.string.wx_sky_overcast);
        }
        return "";
    }

    public void on_destroy() {
        // A public hook rather than a Fragment lifecycle override. It cancels only the background
        // lookup task, and a cancelled AsyncTask skips onPostExecute, so noaa_wx is not updated
        // afterwards.
        if(noaa_loader != null) {
            if(noaa_loader.getStatus() == AsyncTask.Status.RUNNING) {
                noaa_loader.cancel(true);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Still registered: the download was never installed, so the next check fetches it again
        try {
            // If the receiver already unregistered itself in onReceive, unregisterReceiver throws
            // before the preference removal, so an installed database keeps its stored value. When
            // no database check ran, download_complete_br is null and nothing happens.
            if(parent != null && download_complete_br != null) {
                parent.unregisterReceiver(download_complete_br);
                settings.edit().remove("am_hsettings_wxdb_last").commit();
            }
        } catch(Exception e){ }
        super.onDestroyView();
    }

    //called when the async sigmet download is finished
    public void handle_sigmet_load_finished(String result) {
        // Runs on the UI thread from onPostExecute, with result holding every downloaded body,
        // each preceded by a newline. The full list is parsed first and then filtered.
        data_sigmet = AirMateApplication.parse_sigmet(result);
        String ctx_loc_from = "";
        String ctx_loc_to = "";
        if (flight.origin_wpt.type == 42 || flight.origin_wpt.type == 43) {
            ctx_loc_from = flight.origin_wpt.identification.trim().toUpperCase();
        }
        if (flight.destination_wpt.type == 42 || flight.destination_wpt.type == 43) {
            ctx_loc_to = flight.destination_wpt.identification.trim().toUpperCase();
        }
        //keep only the sigmets of the FIRs of origin or destination (a SIGMET's location is its FIR)
        data_sigmet_filtered = new ArrayList<>();
        // With no endpoint of type 42 or 43, this returns with an empty filtered list and skips
        // the redraw below.
        if(ctx_loc_to.equals("") && ctx_loc_from.equals("")) {
            return;
        }
        // A SIGMET is kept when its trimmed upper-case location is among the FIRs that ntm_gfirs
        // gives for either endpoint. With origin FIRs {"X1"} and destination FIRs {"X2"}, a SIGMET
        // at " x2 " is kept and one at "X3" is dropped.
        ArrayList<String> firs = new ArrayList<>();
        if(!ctx_loc_from.equals("")) firs.addAll(java.util.Arrays.asList(app.nat_hnd.ntm_gfirs(ctx_loc_from)));
        if(!ctx_loc_to.equals("")) firs.addAll(java.util.Arrays.asList(app.nat_hnd.ntm_gfirs(ctx_loc_to)));
        for(int i=0;i<data_sigmet.size();i++) {
            if(firs.contains(data_sigmet.get(i).location.trim().toUpperCase())) {
                data_sigmet_filtered.add(data_sigmet.get(i));
            }
        }

        //handling loading of sigmet if user is on active tab sigmet...
        //automatically refresh of the fragment..
        if(cur_menu_base == 1) {
            if (cur_menu_high == 0) { //filtered
                load_data_sigmet(true);
            }
        }
        if(cur_menu_base == 1) {
            if (cur_menu_high == 1) { //all
                load_data_sigmet(false);
            }
        }
        display_content(cur_menu_base);
    }

    private void handle_noaa_load_finished(int res) {
        // Redraws METAR with the merged values only on success with at least one result. Raw mode
        // is kept when the raw METAR sub tab is active, and the tabs are not rebuilt because
        // eventually_finalize_ui is false.
        if(res != 0) {
            return;
        }
        // if res ok and NOAA data was found, refresh the metar content
        if(noaa_wx.size() > 0) {
            load_data_metar(false, (cur_menu_base == 0 && cur_menu_high == 1 ? 1 : 0));
        }
    }

    //called when the async pdf download is finished
    private void handle_pdf_load_finished(int res) {
        // On -1 the viewers are left as they are. The path matches the tmp.pdf file that
        // PdfLoaderTask writes with openFileOutput in the app's private files directory, and each
        // download overwrites it.
        if(res == 0) {
            pv_content_img.setVisibility(View.GONE);
            pv_content_pdf.setVisibility(View.VISIBLE);
            pv_content_pdf.fromFile(new File(parent.getFilesDir().getAbsolutePath()+"/tmp.pdf")).load();
        }
    }

    private void handle_imgs_load_finished(AirMateWeatherChartSource[] wcs) {
        // Any count other than three leaves loading_ok false, so the next chart tab click starts
        // another load. For each slot the old bars and wrapper views are cleared. A negative type
        // disables base tab i+2, type 0 builds one bar of chart names, and any other type builds
        // one bar per menu level, plus exception bars for type 2.
        if(wcs.length != 3) {
            return;
        }
        weather_chart_sources = wcs;
        for(int i=0;i<3;i++) {
            tbh_imgs.get(i).clear();
            tbh_exceptions.get(i).clear();
            tbh_standards.get(i).clear();
            ll_tabbar_wrapper[i+2].removeAllViews(); //first 2 entries are reserved
            if(weather_chart_sources[i].type < 0) { //failed? Otherwise, any type >= 0 is of interest!
                if(cur_menu_base == i+2) {
                    // Only the field is moved back to METAR; no views are switched here.
                    cur_menu_base = 0;
                }
                tbh_base.set_enabled(i+2, false);
            } else if(weather_chart_sources[i].type == 0) { //std process
                //1 tabbar for std in zone i
                String[] arr_wrapped = new String[weather_chart_sources[i].charts.size()];
                for(int j=0;j<weather_chart_sources[i].charts.size();j++){
                    arr_wrapped[j] = weather_chart_sources[i].charts.get(j).name;
                }
                // Clicks on a type 0 chart bar go to handle_click_menu with base index i+2, which
                // stores the selection as cur_menu_high and reloads the chart.
                final TabBarHelper tbh_bottom = new TabBarHelper(parent, res, arr_wrapped, 32, -1, true);
                final int final_i_wc = i;
                tbh_bottom.setOnMenuChangedListener(new TabBarHelper.MenuChangedListener() {
                    @Override
                    public void onMenuChanged(int selected) {
                        handle_click_menu(final_i_wc+2, selected);
                    }
                });
                tbh_standards.get(i).put(0,tbh_bottom); //mode 0: standard std1 std2 std3 etc tabs
                tbh_imgs.get(i).add(tbh_bottom);
            } else {
                //for every element.size() elements of names, make a subtabbar
                for(int j=weather_chart_sources[i].names.size()-1;j>=0;j--) { //loop on our number of possibly multiple-level tabbars
                    //menu level 1: if the type is an exception, create a level 2 exception tabbar for each excepted item
                    //note: we assume we do NOT allow exceptions at level up
                    if(j == 0 && weather_chart_sources[i].type == 2) {
                        //for every excepted tab in level 1 (j), format an "exception" tabbar (the level 2 exception tabbar, if needed)
                        for(int k=0;k<weather_chart_sources[i].names.get(j).size();k++) { //k element in menu
                            // exceptions is looked up by the level-0 item index k, and items
                            // without an entry get no exception bar. Each [label, url] pair
                            // supplies its label, and a malformed pair gets an empty label, for
                            // which get_img_current_url later returns "".
                            ArrayList<String[]> exc_fmtd = weather_chart_sources[i].exceptions.get(k);
                            if(exc_fmtd != null) {
                                String[] arr_wrapped_drill = new String[exc_fmtd.size()];
                                for(int l=0;l<exc_fmtd.size();l++) {
                                    String[] pair = exc_fmtd.get(l);
                                    if(pair.length != 2) {
                                        arr_wrapped_drill[l] = "";
                                    } else {
                                        arr_wrapped_drill[l] = pair[0];
                                    }
                                }
                                // Levels are built from the highest down, and exception bars come
                                // before the level-0 standard bar. With two levels and exceptions
                                // for item 1, the wrapper order is: level 1 bar, exception bar for
                                // item 1, level 0 bar.
                                final TabBarHelper tbh_bottom = new TabBarHelper(parent, res, arr_wrapped_drill, 50, 1, true);
                                final int final_i_wc = i;
                                final int final_j_wc = j;
                                final int final_k_wc = k;
                                tbh_bottom.setOnMenuChangedListener(new TabBarHelper.MenuChangedListener() {
                                    @Override
                                    public void onMenuChanged(int selected) {
                                        handle_click_menu_complex(final_i_wc + 2, final_j_wc, final_k_wc, selected);
                                    }
                                });
                                tbh_exceptions.get(i).put(k, tbh_bottom); //only available in first level of menu
                                tbh_imgs.get(i).add(tbh_bottom);
                            }
                        }
                    } //else we now have as usual a regular possible menu to be created!
                    String[] arr_wrapped_drill = new String[weather_chart_sources[i].names.get(j).size()];
                    for(int k=0;k<weather_chart_sources[i].names.get(j).size();k++){
                        arr_wrapped_drill[k] = weather_chart_sources[i].names.get(j).get(k);
                    }
                    final TabBarHelper tbh_bottom = new TabBarHelper(parent, res, arr_wrapped_drill, 50, 1, true);
                    final int final_i_wx = i;
                    final int final_j_wx = j; //menu level
                    tbh_bottom.setOnMenuChangedListener(new TabBarHelper.MenuChangedListener() {
                        @Override
                        public void onMenuChanged(int selected) {
                            // -1 marks a standard bar rather than an exception bar.
                            handle_click_menu_complex(final_i_wx+2, final_j_wx, -1, selected); //-1 means standard menu
                        }
                    });
                    // get_img_current_url reads level i at key i, so names must have as many
                    // levels as the source has args.
                    tbh_standards.get(i).put(j, tbh_bottom); //key is the menu level
                    tbh_imgs.get(i).add(tbh_bottom);
                }
            }
            //attach all tabbars of zone i to its wrapper
            for(int j=0;j<tbh_imgs.get(i).size();j++) {
                ll_tabbar_wrapper[i+2].addView(tbh_imgs.get(i).get(j).get_layout());
            }
        }
        // Set only after the bars exist. The redraw covers a user already waiting on a chart tab:
        // after clicking tab 3 before the sources arrived, load_data_img now takes the URL branch.
        loading_ok = true;
        //redisplay in case the user is already on an image tab
        display_content(cur_menu_base);
        update_display_tabbar_complex();
        //if img type of menu(s) triggers loading of img, then do it but not for others!
        if(cur_menu_base == 2) {
            load_data_img();
        } else if(cur_menu_base == 3) {
            load_data_img();
        } else if(cur_menu_base == 4) {
            load_data_img();
        }
    }

    //check 3 base classes and create list of menus required
    private class ImgsLoaderTask extends AsyncTask<Object, String, Integer> {
        private FlightPlanEditActivity act;
        private AirMateApplication app;
        private FlightPlanWeatherFragment frag;
        private String from_icao;
        private String to_icao;
        private String from_country;
        private String to_country;
        private AirMateWeatherChartSource[] chart_sources;
        @Override
        protected Integer doInBackground(Object... object) {
            // Expects exactly seven arguments in the order load_data_img passes them; otherwise it
            // returns null before chart_sources is created.
            if(object.length != 7) {return null;}
            app = (AirMateApplication) object[0];
            // The activity argument is cast to FlightPlanEditActivity. The last argument of wx_gmc
            // picks chart slot 0, 1 or 2, which matches base tabs 2, 3 and 4.
            act = (FlightPlanEditActivity) object[1];
            frag = (FlightPlanWeatherFragment) object[2];
            from_icao = (String)  object[3];
            from_country = (String) object[4];
            to_icao = (String) object[5];
            to_country = (String) object[6];
            chart_sources = new AirMateWeatherChartSource[3];
            chart_sources[0] = app.nat_hnd.wx_gmc(from_icao, from_country, to_icao, to_country, 0);
            chart_sources[1] = app.nat_hnd.wx_gmc(from_icao, from_country, to_icao, to_country, 1);
            chart_sources[2] = app.nat_hnd.wx_gmc(from_icao, from_country, to_icao, to_country, 2);
            return 0;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected void onPostExecute(Integer local_result) {
            super.onPostExecute(local_result);
            // onPostExecute runs on the UI thread, so the fragment can build tab bars from it.
            frag.handle_imgs_load_finished(chart_sources);
        }
    }

    private class PdfLoaderTask extends AsyncTask<Object, String, Integer> {
        /**
         * Downloads one PDF into the private file tmp.pdf and reports 0 or -1 to
         * handle_pdf_load_finished. doInBackground returns 0 after a download, so the outcome is
         * carried in the field res.
         */
        private FlightPlanEditActivity act;
        private AirMateApplication app;
        private FlightPlanWeatherFragment frag;
        private String uri;
        private int res;
        @Override
        protected Integer doInBackground(Object... object) {
            if(object.length != 4) {return null;}
            app = (AirMateApplication) object[0];
            act = (FlightPlanEditActivity) object[1];
            frag = (FlightPlanWeatherFragment) object[2];
            uri = (String) object[3];
            res = perform_download(uri);
            return 0;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected void onPostExecute(Integer local_result) {
            super.onPostExecute(local_result);
            frag.handle_pdf_load_finished(res);
        }

        private int perform_download(String uri) {
            // Streams the content in 1024-byte chunks until read returns -1. MODE_PRIVATE without
            // append replaces any earlier tmp.pdf. On any exception both streams are closed where
            // possible and -1 is returned, so the file is only shown after a complete copy.
            FileOutputStream out = null;
            InputStream in = null;
            try {
                out = act.openFileOutput("tmp.pdf", Context.MODE_PRIVATE);
                in = (InputStream) new URL(uri).getContent();
                byte[] buff = new byte[1024];
                while(true) {
                    int read_ok = in.read(buff);
                    if(read_ok != -1) {
                        out.write(buff, 0, read_ok);
                    } else {
                        break;
                    }
                }
                out.flush();
                out.close();
                in.close();
            } catch (Exception e) {
                try { if(out != null) out.close(); } catch (Exception e2) { }
                try { if(in != null) in.close(); } catch (Exception e2) { }
                return -1;
            }
            return 0;
        }
    }

    private class SigmetLoaderTask extends AsyncTask<Object, String, Integer> {
        /**
         * Downloads each URL in order and joins the non-empty bodies, each prefixed with a
         * newline: bodies "A", "" and "B" give "\nA\nB".
         */
        private FlightPlanEditActivity act;
        private AirMateApplication app;
        private FlightPlanWeatherFragment frag;
        private ArrayList<String> uri;
        private String res;
        private OkHttpClient http_client;
        @Override
        protected Integer doInBackground(Object... object) {
            if(object.length != 4) {return null;}
            app = (AirMateApplication) object[0];
            act = (FlightPlanEditActivity) object[1];
            frag = (FlightPlanWeatherFragment) object[2];
            uri = (ArrayList<String>) object[3];
            res = "";
            // http_client is null on the first run of each task instance, so every task builds its
            // own client.
            if(http_client == null) {
                OkHttpClient.Builder builder = new OkHttpClient.Builder()
                        .followSslRedirects(true)
                        .followRedirects(true)
                        .protocols(Collections.singletonList(Protocol.HTTP_1_1));
                http_client = builder.build();
            }
            for(int i=0;i<uri.size();i++) {
                String local_res = perform_download(uri.get(i));
                if(!local_res.equals("")) {
                    res += "\n" + local_res;
                }
            }
            return 0;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected void onPostExecute(Integer local_result) {
            super.onPostExecute(local_result);
            frag.handle_sigmet_load_finished(res);
        }

        private String perform_download(String uri) {
            // Any exception from the request or from reading the body yields "" for that URL, so
            // the remaining URLs are still tried.
            if(http_client == null) {
                return "";
            }
            String body = "";
            Response response = null;
            try {
                Request request = new Request.Builder().url(uri).build();
                response = http_client.newCall(request).execute();
                body = response.body().string();
            } catch (Exception e) {
            }
            return (response==null ? "" : (body == null ? "" : body));
        }
    }

    private class NOAALoaderTask extends AsyncTask<Object, String, Integer> {
        /**
         * Calls wx_get with true for each target and keeps the non-null results keyed by the
         * target string. onPostExecute merges them into the fragment's noaa_wx on the UI thread
         * before reporting.
         */
        private AirMateApplication app;
        private FlightPlanWeatherFragment frag;
        private ArrayList<String> targets;
        private HashMap<String, AirMateWeatherInfo> results = new HashMap<>();
        @Override
        protected Integer doInBackground(Object... object) {
            // -1 reports bad arguments. Otherwise the result is 0, even when no target returned
            // anything.
            if(object.length != 3) {return -1;}
            app = (AirMateApplication) object[0];
            frag = (FlightPlanWeatherFragment) object[1];
            targets = (ArrayList<String>) object[2];
            if(app == null || frag == null || targets == null) {
                return -1;
            }

            if(targets.size() == 0) {
                //nothing to do, easy!
                return 0;
            }
            //query
            for(int i=0;i<targets.size();i++) {
                AirMateWeatherInfo local_result = app.nat_hnd.wx_get(targets.get(i), true);
                if(local_result != null) {
                    results.put(targets.get(i), local_result);
                }
            }
            return 0;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected void onPostExecute(Integer local_result) {
            super.onPostExecute(local_result);
            // frag is null only when doInBackground returned before assigning it.
            if(frag == null) {return;}
            frag.noaa_wx.putAll(results);
            // A null or non-zero result is reported as -1, which handle_noaa_load_finished
            // ignores.
            if(local_result == null) {
                frag.handle_noaa_load_finished(-1);
            } else {
                if(local_result != 0) {
                    frag.handle_noaa_load_finished(-1);
                } else {
                    frag.handle_noaa_load_finished(0);
                }
            }
        }
    }
}
