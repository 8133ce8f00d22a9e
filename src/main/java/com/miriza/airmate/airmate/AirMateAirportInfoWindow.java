/*
 * Shows an osmdroid map info window for one airport. Callers set the flight with
 * set_active_flight, the tab with set_initial_tab and the code with set_airport_code, then the
 * window is opened. onOpen maps the views and starts APDataLoaderTask on the thread pool, and its
 * result comes back on the UI thread through load_ap_data_finished, which fills the header, icon,
 * sun times, frequency and runway lists and the flight-plan buttons. handle_click_topmenu switches
 * between the FPL, WX, frequency, runway and NOTAM panes. The WX pane merges the native weather
 * store with NOAA values that NOALoaderTask writes into the shared noaa_wx map, and the WX and
 * NOTAM panes can start a background freshness check and a DownloadManager download that a
 * receiver unpacks and installs. Flight-plan and georef clicks go to the listener passed in, with
 * the action carried in view tags.
 */
package com.miriza.airmate.airmate;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

//
// Airport information window class
//

public class AirMateAirportInfoWindow extends InfoWindow {

    //
    // State data
    //

    private Activity parentActivity;    // parent activity
    private Resources res;              // local resources access
    /**
     * Holds -1 or a tab index from 0 to 5, set through set_initial_tab. load_ap_data_finished
     * turns it into a simulated top-menu click: -1 selects the FPL pane and 4 opens the charts
     * activity.
     */
    private int initial_tab;            // initial tab to display (see code below)
    /**
     * Set true when check_weather_db starts its remote check, and set false again at the end of
     * load_data_metar.
     */
    private boolean currently_loading;  // is the window currently loading something (meteorological data download)
    /**
     * Replaced on every perform_on_open. A previous loader that is still running is cancelled
     * first, so its airport cannot reach load_ap_data_finished.
     */
    private APDataLoaderTask dataloader;    // airport data loader
    private NOAALoaderTask noaa_loader;     // NOAA weather loader
    private AirMateFlight flight;           // current active flight (or null)
    private AirMateApplication app;         // Application instance
    /**
     * Keyed by the airport code as passed to NOAALoaderTask, which is ap.code; load_data_metar
     * looks it up with the trimmed, upper-cased code. The task writes the map from a worker thread
     * and the UI thread reads it, so both sides lock on the map itself.
     */
    private HashMap<String, AirMateWeatherInfo> noaa_wx;   // current NOAA weather data
    private View.OnClickListener ocl_center;   // listener for centering in map
    /**
     * Receives every flight-plan and georef click. The clicked view carries its action in tags
     * keyed by R.string.nav_areas, nav_routes_lo and nav_routes_hi.
     */
    private View.OnClickListener ocl_path;     // listener for modifying flight path

    //
    // Airport information
    //

    private AirMateAirport ap = null; // airport structure (for the window)
    /**
     * Frequencies and runways for ap. Both are replaced together by set_airport, so they always
     * describe the same airport.
     */
    private AirMateRFWData apdata = null; // frequencies and runways

    //
    // Weather download data state
    //

    private SharedPreferences settings;         // application settings object
    private BroadcastReceiver download_complete_br;    // download manager broadcast receiver
    /**
     * Compared with EXTRA_DOWNLOAD_ID in the weather completion receiver, so that broadcasts for
     * other downloads are ignored. It is assigned on the freshness thread once the download has
     * been queued.
     */
    private long dl_ref_id = -1;               // ref ID of download manager request (or -1)
    /**
     * Descriptor returned by nat_hnd.wx_gdd. Entries 0 and 1 feed the last-modified lookup, entry
     * 2 names the archive in the airmate download folder, and entry 3 names the file unzipped from
     * it and passed to wx_sw.
     */
    private String[] data_transient_dl;         // download currently in progress for transient data

    //
    // Window and UI state data
    //

    private boolean georefHidden = false;       // is the airport georef shown or hidden?
    private boolean IFRGeorefHidden = false;    // is the airport IFR georef shown or hidden?
    /**
     * Empty means there is nothing to show, and onOpen returns early in that case.
     */
    private String airport_code = "";           // airport code for which to load information
    /**
     * The previous airport_code, saved by set_airport_code. perform_on_open uses it to skip
     * reloading when the window is already open on the same code.
     */
    private String last_code = "";              // last loaded airport code
    private boolean opened = false;             // was the window opened?
    /**
     * Raised by set_airport_code and set_airport, and lowered by onOpen and load_ap_data_finished.
     * onOpen does nothing while it is false.
     */
    private boolean data_changed;               // has the airport data for the window changed?
    /**
     * Guards the single findViewById pass in perform_on_open. Methods that touch the views, such
     * as the georef switches, rely on it having run.
     */
    private boolean ui_mapped = false;          // was the UI mapped yet or not?
    /**
     * Reset on every open, so the NOAA fetch runs once: on the first WX selection after opening.
     */
    private boolean first_wx = true;            // first load of weather (wx) or not?

    // Data update properties

    private long dl_ref_id_notam = -1;               // ref ID of download manager request (or -1)
    /**
     * Filled from nat_hnd.ntm_gdd and laid out like data_transient_dl: lookup arguments, archive
     * name, and extracted file name.
     */
    private String[] data_transient_dl_notam;        // download currently in progress for transient data

    //  freq / runway colors

    private int color_black;
    private int color_blue;
    private int color_grey;

    //  main tab and button management

    private int cur_menu; // current selected menu (0: FPL, 1: WX, 2: FREQ, 3: RUNWAYS, 5: NOTAM)
    private int btncolor_bg_disabled;
    private int btncolor_bg_enabled;
    private int btncolor_text_enabled;
    private int btncolor_text_disabled;

    // Event handlers

    private View.OnClickListener ocl_topmenu; // handler for clicks on the top menu buttons

    // Other details

    private View.OnClickListener ocl_info; // handler for clicks on the "info" button

    // perfs

    private NOTAMArrayAdapter notams_adapter; // configured NOTAMs adapter
    /**
     * Created once and then refilled in place by load_data_notams, so it stays the same list
     * instance that was handed to notams_adapter.
     */
    private ArrayList<AirMateNOTAM> data_filtered_notams; // filtered NOTAM structure for display

    //-- UI elements ----------------------------------------------------------

    private ImageView iview_icon;  // airport type icon

    private TextView tv_airport_code; // airport code
    private TextView tv_airport_desc; // description of airport
    private ImageView iview_infos;    // picture of informations for an airport

    private TextView tv_sunrise;      // sunrise time
    private TextView tv_sunset;       // sunset time

    private Button btn_fpl;       // main - FPL button
    private Button btn_wx;        // main - WX button
    private Button btn_freq;      // main - frequencies button
    private Button btn_runways;   // main - runways button
    private Button btn_charts;    // main - charts button
    private Button btn_notam;     // main - NOTAM button
    private Button btn_center;    // FPL - center button
    private Button btn_set_origin;  // FPL - set as origin button
    private Button btn_set_dest;    // FPL - set as dest button
    private Button btn_add_route;   // FPL - Add to route button OR Remove from route
    private Button btn_georef;              // FPL - georef visibility button
    private Button btn_IFR_georef;          // FPL - IFR georef visibility button
    private Button btn_change_IFR_georef;   // FPL alt - change IFR georef button
    private Button btn_set_alt1;            // FPL alt - set as alternate-1 button
    private Button btn_set_alt2;            // FPL alt - set as alternate-2 button

    private LinearLayout ll_loading;            // UI elements - loading animation
    private LinearLayout ll_origin_btn_wrapper; // UI elements - first visible or hidden wrapper for configuring origin airport
    private LinearLayout ll_dest_btn_wrapper;   // UI elements - second visible or hidden wrapper for configuring dest airport
    private LinearLayout ll_georef_btn_wrapper; // UI elements - first visible or hidden wrapper for georef visibility button
    private LinearLayout ll_IFR_georef_btn_wrapper;             // UI elements - second IFR visible or hidden wrapper for IFR georef visibility button
    private LinearLayout ll_change_IFR_georef_btn_wrapper;      // UI elements - third (alt) visible or hidden wrapper for IFR change codes button
    private LinearLayout ll_error_content;      // UI elements - loading error content

    private ListView lview_freqs_list;          // UI elements - list containing frequency list
    private ListView lview_runways_list;        // UI elements - runway display list themselves
    private ListView lview_notams_list;         // UI elements - NOTAMs list

    private LinearLayout llayout_actions_list;  // UI elements - topmost actions linear layout
    private ScrollView sv_actions_list;         // UI elements - second menu scroller
    private ScrollView sv_wx;                   // UI elements - wx tab scroller
    private LinearLayout llayout_main;          // UI elements - main layout

    private TextView tv_wx_metar_title; // METAR content
    private TextView tv_wx_metar_desc;
    private TextView tv_wx_taf_title;   // TAF content
    private TextView tv_wx_taf_desc;

    //-------------------------------------------------------------------------
    // Constructor
    //-------------------------------------------------------------------------

    public AirMateAirportInfoWindow(int layoutResId, MapView mapView, Activity parent, AirMateApplication in_app, View.OnClickListener oclc, View.OnClickListener oclp) {
        // oclc is later attached to the center button and oclp to every flight-plan and georef
        // button. Child views are not looked up here; that happens on the first open.
        super(layoutResId, mapView);

        parentActivity = parent;

        // State data

        initial_tab=-1;
        currently_loading=false;
        dataloader=null;

        res = parent.getResources();

        // Created here so NOALoaderTask and load_data_metar can always lock on it, even before the
        // first fetch.
        noaa_wx=new HashMap<String,AirMateWeatherInfo>();

        flight=null;
        app=in_app;

        // Starts true so that the first onOpen after a code is set goes ahead.
        data_changed=true;

        ocl_center=oclc;
        ocl_path=oclp;

        // Color
        color_black= ContextCompat.getColor(parentActivity, R.color.black);
        color_blue= ContextCompat.getColor(parentActivity, R.color.blue_darker);
        color_grey= ContextCompat.getColor(parentActivity, R.color.middle_grey);

        //  selected menu
        cur_menu=0;

        // management of menu and buttons
        btncolor_bg_disabled=ContextCompat.getColor(parentActivity, R.color.white);
        btncolor_bg_enabled=ContextCompat.getColor(parentActivity, R.color.blue_controls);
        // Text colours reuse the opposite background colours. The selected button therefore shows
        // white text on blue, and the unselected ones show blue text on white.
        btncolor_text_enabled=btncolor_bg_disabled;
        btncolor_text_disabled=btncolor_bg_enabled;

        // Event handlers

        ocl_topmenu=new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                handle_click_topmenu(v);
            }

        };

        // Content

        ocl_info=new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Clicks before any airport has loaded are ignored.
                if(ap==null)return;

                Intent i;
                i = new Intent(parentActivity, AirportViewActivity.class);
                // CLEAR_TOP together with SINGLE_TOP reuses an AirportViewActivity already on the
                // back stack instead of stacking a new one.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                i.putExtra("code", ap.code); // = ap_code
                i.putExtra("back_title", res.getString(R.string.back)); // back title
                parentActivity.startActivity(i);

            }

        };

        //  Views handling can't pass through

        mView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming every touch keeps taps on the window from reaching the map underneath
                // it.
                return true;
            }
        });

        // null perfs

        notams_adapter=null;
        // Both are created lazily in perform_on_open on the first open.
        data_filtered_notams=null;

    }

    //-------------------------------------------------------------------------
    // Set which airport we want to display before calling 'open'
    //-------------------------------------------------------------------------

    public void set_airport(AirMateAirport input_ap,AirMateRFWData input_apdata) {
        // Called by load_ap_data_finished with the loaded data. That caller clears the
        // data_changed flag again right after this.
        data_changed=true;
        ap=input_ap;
        apdata=input_apdata;
    }

    //-------------------------------------------------------------------------
    // Set current airport code to display before calling 'open'
    //-------------------------------------------------------------------------

    public void set_airport_code(String in_code,boolean input_georefHidden,boolean input_IFRGeorefHidden) {
        // The previous code is saved before it is overwritten, so perform_on_open can tell a
        // reopen on the same airport from a new one. The two georef flags decide the initial
        // button labels and whether the change-IFR button is visible.
        last_code=airport_code;
        data_changed=true;
        airport_code=in_code;
        georefHidden=input_georefHidden;
        IFRGeorefHidden=input_IFRGeorefHidden;
    }

    //-------------------------------------------------------------------------
    // Get the currently displayed airport
    //-------------------------------------------------------------------------

    public AirMateAirport get_airport() {
        // Null until a load succeeds. After a failed load the previous airport is kept, because
        // set_airport is only called on success.
        return ap;
    }

    //-------------------------------------------------------------------------
    // Called when the window must be opened
    //-------------------------------------------------------------------------

    @Override
    public void onOpen(Object arg0) {

        // Nothing happens unless a new code was set since the last open and that code is not
        // empty.
        if(data_changed==false)return;
        if(airport_code.equals(""))return; // do not display empty airport code

        // Cleared before loading, so repeated onOpen calls for the same request are no-ops until
        // set_airport_code is called again.
        data_changed=false;

        //

        perform_on_open(arg0);

    }

    //-------------------------------------------------------------------------
    // Performs the actually loading of window data
    //-------------------------------------------------------------------------

    private synchronized void perform_on_open(Object arg0) {

        //

        if((opened)&&(last_code.equals(airport_code)))return;

        // The reload is skipped only when the window is still open on the same code as last time.
        // After onClose, or with a different code, everything is reset and loaded again.
        opened=true;

        // Allows one NOAA fetch for this opening.
        first_wx=true;

        // Map UI and configure listeners

        if(ui_mapped==false) {

            // cast elements

            iview_icon=(ImageView)mView.findViewById(R.id.iw_img_icon);          // airport type icon

            // Views are resolved once per window instance and kept, because the same mView is
            // reused for every airport.
            tv_airport_code=(TextView)mView.findViewById(R.id.iw_text_airport_code); // airport code
            tv_airport_desc=(TextView)mView.findViewById(R.id.iw_text_airport_desc); // description of airport
            iview_infos=(ImageView)mView.findViewById(R.id.iw_img_infos);       // "infos" button for others windows / activities

            tv_sunrise=(TextView)mView.findViewById(R.id.iw_text_sunrise); // sunrise time
            tv_sunset=(TextView)mView.findViewById(R.id.iw_text_sunset); // sunset time

            btn_fpl=(Button)mView.findViewById(R.id.iw_button_fpl); // main - FPL button
            btn_wx=(Button)mView.findViewById(R.id.iw_button_wx); // main - WX button
            btn_freq=(Button)mView.findViewById(R.id.iw_button_freq); // main - frequencies button
            btn_runways=(Button)mView.findViewById(R.id.iw_button_runways); // main - runways button
            btn_charts=(Button)mView.findViewById(R.id.iw_button_charts); // main - charts button
            btn_notam=(Button)mView.findViewById(R.id.iw_button_notam); // main - NOTAMs button
            btn_center=(Button)mView.findViewById(R.id.iw_button_center_airport);
            btn_set_origin=(Button)mView.findViewById(R.id.iw_button_set_origin);
            btn_set_dest=(Button)mView.findViewById(R.id.iw_button_set_dest);
            btn_add_route=(Button)mView.findViewById(R.id.iw_button_add_route);

            lview_freqs_list=(ListView)mView.findViewById(R.id.iw_search_ap_freq_list);
            lview_runways_list=(ListView)mView.findViewById(R.id.iw_search_ap_runways_list);
            lview_notams_list=(ListView)mView.findViewById(R.id.iw_search_notam_list);

            llayout_actions_list=(LinearLayout)mView.findViewById(R.id.iw_search_ap_actions_list);
            llayout_main=(LinearLayout)mView.findViewById(R.id.iw_main);

            sv_wx=(ScrollView)mView.findViewById(R.id.content_wx);

            ll_origin_btn_wrapper=(LinearLayout)mView.findViewById(R.id.button_set_origin_wrapper);
            ll_dest_btn_wrapper=(LinearLayout)mView.findViewById(R.id.button_set_dest_wrapper);

            ll_error_content=(LinearLayout)mView.findViewById(R.id.content_error);

            btn_set_alt1=(Button)mView.findViewById(R.id.iw_button_set_alt1);
            btn_set_alt2=(Button)mView.findViewById(R.id.iw_button_set_alt2);

            tv_wx_metar_title=(TextView)mView.findViewById(R.id.text_metar_title);
            tv_wx_metar_desc=(TextView)mView.findViewById(R.id.text_metar_desc);

            tv_wx_taf_title=(TextView)mView.findViewById(R.id.text_taf_title);
            tv_wx_taf_desc=(TextView)mView.findViewById(R.id.text_taf_desc);

            sv_actions_list=(ScrollView)mView.findViewById(R.id.search_ap_actions_list_sv);

            ll_loading=(LinearLayout)mView.findViewById(R.id.llayout_loading);

            // Georef

            btn_georef=(Button)mView.findViewById(R.id.iw_button_georef); // georef button
            ll_georef_btn_wrapper=(LinearLayout)mView.findViewById(R.id.button_georef_wrapper);

            btn_IFR_georef=(Button)mView.findViewById(R.id.iw_button_IFR_georef); // IFR georef button
            ll_IFR_georef_btn_wrapper=(LinearLayout)mView.findViewById(R.id.button_IFR_georef_wrapper);

            btn_change_IFR_georef=(Button)mView.findViewById(R.id.iw_button_change_IFR_georef); // change IFR georef button
            ll_change_IFR_georef_btn_wrapper=(LinearLayout)mView.findViewById(R.id.button_change_IFR_georef_wrapper);

            // return

            ui_mapped=true;
        }

        // Created lazily and kept across openings, so the adapter and its list survive airport
        // changes.
        if(data_filtered_notams==null) {
            data_filtered_notams=new ArrayList<AirMateNOTAM>();
        }

        if(notams_adapter==null) {
            notams_adapter=new NOTAMArrayAdapter(data_filtered_notams,parentActivity);
        }

        // The adapter is set again on every open, which rebinds the list view to the shared NOTAM
        // list.
        lview_notams_list.setAdapter(notams_adapter);

        // Resize infoWindow

        DisplayMetrics m=res.getDisplayMetrics();
        int hd=m.heightPixels;
        float dp_ratio=m.density;

        // The width is 80% of the screen width, computed through dp and back to pixels, then
        // rounded. Example: 1080 px at density 2.625 is 411.4 dp, 329.1 dp after scaling, and 864
        // px. The params object is edited in place and takes effect at the next layout.
        int width=(int)(((m.widthPixels/m.density)*0.8)*m.density + 0.5);

        LinearLayout.LayoutParams lparams=(LinearLayout.LayoutParams)llayout_main.getLayoutParams();

        lparams.width=width;

        // Reset data

        tv_airport_code.setText("");
        tv_airport_desc.setText("");

        iview_icon.setVisibility(View.INVISIBLE);

        tv_sunrise.setText("");
        tv_sunset.setText("");

        // Top-menu and georef buttons stay disabled until load_ap_data_finished enables them, so
        // no pane can be chosen for a half-loaded airport.
        btn_fpl.setEnabled(false);
        btn_wx.setEnabled(false);
        btn_freq.setEnabled(false);
        btn_runways.setEnabled(false);
        btn_charts.setEnabled(false);
        btn_notam.setEnabled(false);

        btn_georef.setEnabled(false);
        btn_IFR_georef.setEnabled(false);
        btn_change_IFR_georef.setEnabled(false);

        iview_infos.setEnabled(false);


        // Each label names the action a click would take: "show" while the overlay is hidden,
        // "hide" while it is shown.
        if(georefHidden)btn_georef.setText(res.getString(R.string.nav_georef_show));
        else btn_georef.setText(res.getString(R.string.nav_georef_hide));

        if(IFRGeorefHidden)btn_IFR_georef.setText(res.getString(R.string.nav_IFR_georef_show));
        else btn_IFR_georef.setText(res.getString(R.string.nav_IFR_georef_hide));


        // reset display data (deselect all buttons / tabs)

        cur_menu=0;

        // Every pane is hidden and only the loading indicator is shown until data arrives;
        // cur_menu has just been reset to FPL.
        lview_freqs_list.setVisibility(View.GONE);
        lview_runways_list.setVisibility(View.GONE);
        sv_wx.setVisibility(View.GONE);
        lview_notams_list.setVisibility(View.GONE);
        sv_actions_list.setVisibility(View.GONE);
        llayout_actions_list.setVisibility(View.GONE);
        ll_loading.setVisibility(View.VISIBLE);

        // Setup height

        setup_height();

        if(airport_code.equals("")) {
            close();
            return;
        }

        // Launch the loading of data

        if(dataloader!=null) {
            // Only a RUNNING task is cancelled. A cancelled AsyncTask reports to onCancelled
            // instead of onPostExecute, so the old airport's data never reaches
            // load_ap_data_finished.
            if( dataloader.getStatus() == AsyncTask.Status.RUNNING ) {
                dataloader.cancel(true);
            }
            dataloader=null;
        }

        dataloader=new APDataLoaderTask();
        // Runs on the thread-pool executor rather than the default serial one. The three arguments
        // must keep the order that APDataLoaderTask.doInBackground reads: app, window, code.
        dataloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,this.app,this,airport_code);

    }

    //------------------------------------------------------------------------
    // Switch the georef display state
    //------------------------------------------------------------------------

    public void switch_georef_state() {
        // Flips the VFR georef flag and updates its label. If both overlays would end up shown,
        // the IFR one is toggled off, so showing one hides the other. Example: with VFR hidden and
        // IFR shown, a click shows VFR and then hides IFR. The two switches call each other, but
        // this stops because after one toggle at least one flag is true.
        georefHidden=!georefHidden;

        // Update text

        if(georefHidden)btn_georef.setText(res.getString(R.string.nav_georef_show));
        else btn_georef.setText(res.getString(R.string.nav_georef_hide));

        // Check IFR georef visibility

        if((georefHidden==false)&&(IFRGeorefHidden==false))switch_IFR_georef_state();
    }

    //------------------------------------------------------------------------
    // Switch the IFR georef display state
    //------------------------------------------------------------------------

    public void switch_IFR_georef_state() {
        // Mirror of switch_georef_state for the IFR overlay. Showing IFR while VFR is shown hides
        // VFR through the same mutual check.
        IFRGeorefHidden=!IFRGeorefHidden;

        // Change text

        if(IFRGeorefHidden) {
            btn_IFR_georef.setText(res.getString(R.string.nav_IFR_georef_show));
            // The change-IFR button is tied to the IFR overlay: it is hidden and disabled while
            // that overlay is hidden.
            ll_change_IFR_georef_btn_wrapper.setVisibility(View.GONE);
        }
        else {
            btn_IFR_georef.setText(res.getString(R.string.nav_IFR_georef_hide));
            ll_change_IFR_georef_btn_wrapper.setVisibility(View.VISIBLE);
        }

        btn_change_IFR_georef.setEnabled(!IFRGeorefHidden);

        // Check georef

        if((georefHidden==false)&&(IFRGeorefHidden==false))switch_georef_state();
    }

    //------------------------------------------------------------------------
    // Callback for the completion of airport data loading (called on UI thread)
    //------------------------------------------------------------------------

    public void load_ap_data_finished(AirMateAirport input_ap,AirMateRFWData input_apdata) {
        //
        if((input_ap==null)||(input_apdata==null)) {
            // A failed load arrives from APDataLoaderTask as two nulls and closes the window,
            // rather than leaving the loading indicator up.
            close();
            return;
        }

        //

        set_airport(input_ap,input_apdata);
        // set_airport raised data_changed; it is lowered here so that a later onOpen without a new
        // code stays a no-op.
        data_changed=false;

        tv_airport_code.setText(ap.code);
        tv_airport_desc.setText(ap.name);

        iview_icon.setVisibility(View.VISIBLE);

        btn_fpl.setEnabled(true);
        btn_wx.setEnabled(true);
        btn_freq.setEnabled(true);
        btn_runways.setEnabled(true);
        btn_charts.setEnabled(true);
        btn_notam.setEnabled(true);
        iview_infos.setEnabled(true);

        // Update info icon

        int img=-1;
        // The icon depends only on ap.type and bit 6 of ap.flags. Types 21 and 22 take the long
        // drawables and type 20 the short ones, each in the military-named variant when the bit is
        // set. Type 25 picks between two ulm drawables depending on whether a runway length is
        // known. Types 23 and 24 have fixed icons. Any other type leaves img at -1, so the
        // previous icon stays.
        if((ap.type==22)||(ap.type==21)||(ap.type==20)) {
            if(((ap.flags>>6)&1)!=0) {
                if((ap.type==22)||(ap.type==21))img=R.drawable.chart_aptype_long_military;
                else img=R.drawable.chart_aptype_short_military;
            }
            else {
                if((ap.type==22)||(ap.type==21))img=R.drawable.chart_aptype_long_rw;
                else img=R.drawable.chart_aptype_short_rw;
            }
        }
        else if(ap.type==25) {
            if(ap.longest_rwy_len>0.0)img=R.drawable.chart_aptype_ulm;
            else img=R.drawable.chart_aptype_ulm_norunway;
        }
        else if(ap.type==23) {
            img=R.drawable.chart_aptype_heliport;
        }
        else if(ap.type==24) {
            img=R.drawable.chart_aptype_seaplanes;
        }

        if(img!=-1) {
            // The icon follows the longest runway heading only for runway-based types with a
            // positive length. The explicit reset to zero matters because the same ImageView is
            // reused for the next airport.
            if((ap.longest_rwy_len>0)&&((ap.type==22)||(ap.type==21)||(ap.type==20)||(ap.type==25))) {
                if((ap.type==22)||(ap.type==21)||(ap.type==20)||(ap.type==25))iview_icon.setRotation((float)ap.longest_rwy_heading);
            }
            else iview_icon.setRotation((float)0.0);
            iview_icon.setImageResource(img);
        }

        // Compute sunrise / sunset

        TimeZone tz = TimeZone.getTimeZone("UTC");
        // The date is taken in UTC, so sunrise and sunset are computed for the current UTC day and
        // shown as UTC times.
        Calendar c = Calendar.getInstance(tz);
        Date d=c.getTime();
        SimpleDateFormat format1 = new SimpleDateFormat("HH:mm");

        c.setTime(d);
        // Calendar.MONTH is zero-based, so January is passed as 0.
        double[] vals=app.nat_hnd.get_ss_sr(c.get(Calendar.DATE),c.get(Calendar.MONTH),c.get(Calendar.YEAR),ap.latitude,ap.longitude);

        // A zero value is shown as a dash. Otherwise the value is read as fractional hours: 6.25
        // gives hour 6 and minute 15, shown as 06:15. For 6.75 the hour rounds to 7 and the minute
        // to -15, and the default lenient Calendar rolls that back to 06:45.
        if(vals[0]==0.0)tv_sunrise.setText("-");
        else {
            int lsr_h=(int)Math.round(vals[0]);
            int lsr_m=(int)Math.round(((vals[0]-lsr_h)*60.0));
            c.set(Calendar.HOUR_OF_DAY, lsr_h);
            c.set(Calendar.MINUTE, lsr_m);
            // The formatter would otherwise use the device time zone. Setting it to UTC prints the
            // same clock time that was set on the UTC calendar.
            format1.setTimeZone(tz);
            tv_sunrise.setText(format1.format(c.getTime()));
        }

        if(vals[1]==0.0)tv_sunset.setText("-");
        else {
            int lss_h=(int)Math.round(vals[1]);
            int lss_m=(int)Math.round(((vals[1]-lss_h)*60.0));
            c.set(Calendar.HOUR_OF_DAY, lss_h);
            c.set(Calendar.MINUTE, lss_m);
            format1.setTimeZone(tz);
            tv_sunset.setText(format1.format(c.getTime()));
        }

        // Setup the frequencies list

        ArrayList<AirMateFrequency> freqss_data=new ArrayList<AirMateFrequency>();

        // The arrays are copied into lists for the adapters. An empty array gives an empty list
        // and an empty pane.
        for(int i=0;i<apdata.freqs.length;i++) {
            freqss_data.add(apdata.freqs[i]);
        }

        FrequencyArrayAdapter freq_adapter = new FrequencyArrayAdapter(freqss_data,this.parentActivity,false);
        lview_freqs_list.setAdapter(freq_adapter);

        // Setup runways list

        ArrayList<AirMateRunway> runways_data=new ArrayList<AirMateRunway>();

        for(int i=0;i<apdata.runways.length;i++) {
            runways_data.add(apdata.runways[i]);
        }

        RunwayArrayAdapter runway_adapter = new RunwayArrayAdapter(runways_data,this.parentActivity,app,false);
        lview_runways_list.setAdapter(runway_adapter);

        // Set add remove from route state

        if(flight!=null) {
            if(flight.is_airport_in_route(ap)) {
                btn_add_route.setText(res.getString(R.string.nav_remove_route));
                btn_add_route.setEnabled(true);
                btn_add_route.setTextColor(color_black);
            }
            else {
                btn_add_route.setText(res.getString(R.string.nav_add_route));
                if(flight.origin_wpt==null) {
                    btn_add_route.setEnabled(false);
                    btn_add_route.setTextColor(color_grey);
                }
                else {
                    btn_add_route.setEnabled(true);
                    btn_add_route.setTextColor(color_black);
                }
            }
        }
        else {
            btn_add_route.setText(res.getString(R.string.nav_add_route));
            btn_add_route.setEnabled(true);
            btn_add_route.setTextColor(color_black);
        }

        // Setup main actions on airport

        btn_center.setOnClickListener(ocl_center);

        //

        btn_set_origin.setTag(R.string.nav_areas,new Integer(1)); // 1 = airports
        // Each action button carries three tags that ocl_path reads: nav_areas is 1 for airports,
        // nav_routes_lo is the action code, and nav_routes_hi is the airport. String resource ids
        // work as keys because View.setTag(int, Object) requires a resource id.
        btn_set_origin.setTag(R.string.nav_routes_lo,new Integer(0)); // 0 = departure
        btn_set_origin.setTag(R.string.nav_routes_hi,ap);
        btn_set_origin.setOnClickListener(ocl_path);

        //

        btn_set_dest.setTag(R.string.nav_areas,new Integer(1)); // 1 = airports
        btn_set_dest.setTag(R.string.nav_routes_lo,new Integer(1)); // 1 = destination
        btn_set_dest.setTag(R.string.nav_routes_hi,ap);
        btn_set_dest.setOnClickListener(ocl_path);

        //

        btn_add_route.setTag(R.string.nav_areas, new Integer(1));

        if(flight!=null) {
            // The action code has to match the label set above: 3 when the airport is already in
            // the route, 2 otherwise.
            if(flight.is_airport_in_route(ap))btn_add_route.setTag(R.string.nav_routes_lo, new Integer(3)); // 3 = remove airport from route
            else btn_add_route.setTag(R.string.nav_routes_lo, new Integer(2)); // 2 = add airport to route
        }
        else btn_add_route.setTag(R.string.nav_routes_lo, new Integer(2)); // 2 = add airport to route

        btn_add_route.setTag(R.string.nav_routes_hi, ap);
        btn_add_route.setOnClickListener(ocl_path);

        // Set alternates action

        btn_set_alt1.setTag(R.string.nav_areas, new Integer(1));
        // Codes 4 and 5 mark the first and second alternate buttons.
        btn_set_alt1.setTag(R.string.nav_routes_lo, new Integer(4));
        btn_set_alt1.setTag(R.string.nav_routes_hi, ap);
        btn_set_alt1.setOnClickListener(ocl_path);

        btn_set_alt2.setTag(R.string.nav_areas, new Integer(1));
        btn_set_alt2.setTag(R.string.nav_routes_lo, new Integer(5));
        btn_set_alt2.setTag(R.string.nav_routes_hi, ap);
        btn_set_alt2.setOnClickListener(ocl_path);

        // Set topmenu actions

        btn_fpl.setOnClickListener(ocl_topmenu);
        // Top-menu listeners are attached only now, once there is data behind every pane.
        btn_wx.setOnClickListener(ocl_topmenu);
        btn_freq.setOnClickListener(ocl_topmenu);
        btn_runways.setOnClickListener(ocl_topmenu);
        btn_charts.setOnClickListener(ocl_topmenu);
        btn_notam.setOnClickListener(ocl_topmenu);

        // Set "icon" action;

        iview_infos.setOnClickListener(ocl_info);

        // Georef

        if(ap.hasVFR()) {
            // The VFR georef button carries code 6. Its listener first flips the local flag and
            // label, then forwards the click to ocl_path, which therefore sees the new state.
            btn_georef.setEnabled(true);
            ll_georef_btn_wrapper.setVisibility(View.VISIBLE);

            btn_georef.setTag(R.string.nav_areas, new Integer(1));
            btn_georef.setTag(R.string.nav_routes_lo, new Integer(6)); // georef
            btn_georef.setTag(R.string.nav_routes_hi, ap);
            btn_georef.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch_georef_state();
                    if(ocl_path!=null)ocl_path.onClick(v);
                }
            });

        }
        else {
            btn_georef.setEnabled(false);
            ll_georef_btn_wrapper.setVisibility(View.GONE);
        }

        // IFR - VFR georef

        if(ap.hasIFR()) {
            // The IFR georef button (code 7) and the change button (code 8) only forward to
            // ocl_path. The IFR flag and label change only through switch_IFR_georef_state, never
            // in these listeners.
            btn_IFR_georef.setEnabled(true);
            ll_IFR_georef_btn_wrapper.setVisibility(View.VISIBLE);

            if(IFRGeorefHidden==true)ll_change_IFR_georef_btn_wrapper.setVisibility(View.GONE);
            else ll_change_IFR_georef_btn_wrapper.setVisibility(View.VISIBLE);

            btn_change_IFR_georef.setEnabled(!IFRGeorefHidden);

            btn_change_IFR_georef.setTag(R.string.nav_areas, new Integer(1));
            btn_change_IFR_georef.setTag(R.string.nav_routes_lo, new Integer(8)); // change IFR
            btn_change_IFR_georef.setTag(R.string.nav_routes_hi, ap);
            btn_change_IFR_georef.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(ocl_path!=null)ocl_path.onClick(v);
                }
            });

            btn_IFR_georef.setTag(R.string.nav_areas, new Integer(1));
            btn_IFR_georef.setTag(R.string.nav_routes_lo, new Integer(7)); // IFR georef
            btn_IFR_georef.setTag(R.string.nav_routes_hi, ap);
            btn_IFR_georef.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(ocl_path!=null)ocl_path.onClick(v);
                }
            });
        }
        else {
            btn_IFR_georef.setEnabled(false);
            btn_change_IFR_georef.setEnabled(false);

            ll_IFR_georef_btn_wrapper.setVisibility(View.GONE);
            ll_change_IFR_georef_btn_wrapper.setVisibility(View.GONE);
        }

        // Buttons for origin / destination configuration

        if(flight!=null) {

            // With a flight, the origin can be set only while none is set. The destination can be
            // set only once an origin exists and no destination is set. Example: with the origin
            // set and no destination, only the destination button shows. Without a flight, both
            // buttons are offered.
            if(flight.origin_wpt!=null) {
                ll_origin_btn_wrapper.setVisibility(View.GONE);
                btn_set_origin.setEnabled(false);
            }
            else {
                ll_origin_btn_wrapper.setVisibility(View.VISIBLE);
                btn_set_origin.setEnabled(true);
            }

            if((flight.destination_wpt!=null)||(flight.origin_wpt==null)) {
                ll_dest_btn_wrapper.setVisibility(View.GONE);
                btn_set_dest.setEnabled(false);
            }
            else {
                ll_dest_btn_wrapper.setVisibility(View.VISIBLE);
                btn_set_dest.setEnabled(true);
            }
        }
        else {
            ll_dest_btn_wrapper.setVisibility(View.VISIBLE);
            btn_set_dest.setEnabled(true);

            ll_origin_btn_wrapper.setVisibility(View.VISIBLE);
            btn_set_origin.setEnabled(true);
        }


        // Adjust height

        setup_height();

        // Mark currently selected menu item

        if(initial_tab>=0) {
            // The requested tab is applied by simulating its button click. Index 4 launches the
            // charts activity straight away instead of showing a pane.
            if(initial_tab==0) {
                handle_click_topmenu(btn_fpl);
            }
            else if(initial_tab==1) {
                handle_click_topmenu(btn_wx);
            }
            else if(initial_tab==2) {
                handle_click_topmenu(btn_freq);
            }
            else if(initial_tab==3) {
                handle_click_topmenu(btn_runways);
            }
            else if(initial_tab==4) {
                handle_click_topmenu(btn_charts);
            }
            else if(initial_tab==5) {
                handle_click_topmenu(btn_notam);
            }
        }
        else {
            // When no tab was requested, the flight-plan pane is shown.
            handle_click_topmenu(btn_fpl);
        }

    }

    //-------------------------------------------------------------------------
    // Set the window to display a given initial tab
    //-------------------------------------------------------------------------

    public void set_initial_tab(int tab) {
        // Out-of-range values fall back to -1, the FPL default, so set_initial_tab(7) behaves like
        // set_initial_tab(-1).
        if((tab<0)||(tab>5)) {
            initial_tab=-1;
        }
        else {
            initial_tab = tab;
        }
    }

    //------------------------------------------------------------------------
    // Handle clicks on the top menu of the control (main selector)
    // v = button view
    //------------------------------------------------------------------------

    private void handle_click_topmenu(View v) {
        //

        // reset error contents

        ll_error_content.setVisibility(View.GONE);

        //

        if(v==btn_fpl) {

            //

            btn_fpl.setBackgroundColor(btncolor_bg_enabled);
            // Each pane branch marks its own button as selected, marks the other four as
            // unselected, records cur_menu, hides the other panes and the loading indicator, and
            // shows its own pane. The error panel was hidden just before, so a failure from an
            // earlier pane does not linger. The charts button is never repainted.
            btn_fpl.setTextColor(btncolor_text_enabled);

            btn_wx.setBackgroundColor(btncolor_bg_disabled);
            btn_wx.setTextColor(btncolor_text_disabled);

            btn_runways.setBackgroundColor(btncolor_bg_disabled);
            btn_runways.setTextColor(btncolor_text_disabled);

            btn_freq.setBackgroundColor(btncolor_bg_disabled);
            btn_freq.setTextColor(btncolor_text_disabled);

            btn_notam.setBackgroundColor(btncolor_bg_disabled);
            btn_notam.setTextColor(btncolor_text_disabled);

            cur_menu = 0;

            lview_freqs_list.setVisibility(View.GONE);
            lview_runways_list.setVisibility(View.GONE);
            ll_loading.setVisibility(View.GONE);
            sv_wx.setVisibility(View.GONE);
            lview_notams_list.setVisibility(View.GONE);
            sv_actions_list.setVisibility(View.VISIBLE);
            llayout_actions_list.setVisibility(View.VISIBLE);

            //

            setup_height();

        }
        else if(v==btn_wx) {

            //

            btn_fpl.setBackgroundColor(btncolor_bg_disabled);
            btn_fpl.setTextColor(btncolor_text_disabled);

            btn_wx.setBackgroundColor(btncolor_bg_enabled);
            btn_wx.setTextColor(btncolor_text_enabled);

            btn_runways.setBackgroundColor(btncolor_bg_disabled);
            btn_runways.setTextColor(btncolor_text_disabled);

            btn_freq.setBackgroundColor(btncolor_bg_disabled);
            btn_freq.setTextColor(btncolor_text_disabled);

            btn_notam.setBackgroundColor(btncolor_bg_disabled);
            btn_notam.setTextColor(btncolor_text_disabled);

            cur_menu = 1;

            // Set actions lists display state

            lview_freqs_list.setVisibility(View.GONE);
            ll_loading.setVisibility(View.GONE);
            lview_runways_list.setVisibility(View.GONE);
            llayout_actions_list.setVisibility(View.GONE);
            lview_notams_list.setVisibility(View.GONE);
            sv_actions_list.setVisibility(View.GONE);
            sv_wx.setVisibility(View.VISIBLE);

            // Check if we have a weather database present

            if(check_weather_db()) {
                // check_weather_db returns true only when the native store already holds weather.
                // Otherwise the pane waits for the download receiver to call load_data_metar, or
                // the error panel is already showing.
                load_data_metar();
            }

            // Load NOAA weather informations for this airport

            if((first_wx)&&(ap!=null)&&(app!=null)) {

                // Cleared before launching, so switching back to WX during this opening does not
                // fetch again. perform_on_open sets it back to true.
                first_wx=false;

                ArrayList<String> targets=new ArrayList<String>();
                // Only the current airport's code is requested.
                targets.add(ap.code);

                if(noaa_loader!=null) {
                    // A fetch still running from an earlier request is cancelled, so its
                    // onPostExecute does not run.
                    if( noaa_loader.getStatus() == AsyncTask.Status.RUNNING ) {
                        noaa_loader.cancel(true);
                    }
                    noaa_loader=null;
                }

                noaa_loader=new NOAALoaderTask();
                // The argument order must match NOAALoaderTask.doInBackground: app, window, then
                // the code list.
                noaa_loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,app,this,targets);

            }

            //

            setup_height();

        }
        else if(v==btn_freq) {

            //

            btn_fpl.setBackgroundColor(btncolor_bg_disabled);
            btn_fpl.setTextColor(btncolor_text_disabled);

            btn_wx.setBackgroundColor(btncolor_bg_disabled);
            btn_wx.setTextColor(btncolor_text_disabled);

            btn_runways.setBackgroundColor(btncolor_bg_disabled);
            btn_runways.setTextColor(btncolor_text_disabled);

            btn_freq.setBackgroundColor(btncolor_bg_enabled);
            btn_freq.setTextColor(btncolor_text_enabled);

            btn_notam.setBackgroundColor(btncolor_bg_disabled);
            btn_notam.setTextColor(btncolor_text_disabled);

            cur_menu = 2;

            llayout_actions_list.setVisibility(View.GONE);
            lview_runways_list.setVisibility(View.GONE);
            sv_wx.setVisibility(View.GONE);
            lview_notams_list.setVisibility(View.GONE);
            ll_loading.setVisibility(View.GONE);
            sv_actions_list.setVisibility(View.GONE);
            lview_freqs_list.setVisibility(View.VISIBLE);

            //

            setup_height();

        }
        else if(v==btn_runways) {

            btn_fpl.setBackgroundColor(btncolor_bg_disabled);
            btn_fpl.setTextColor(btncolor_text_disabled);

            btn_wx.setBackgroundColor(btncolor_bg_disabled);
            btn_wx.setTextColor(btncolor_text_disabled);

            btn_freq.setBackgroundColor(btncolor_bg_disabled);
            btn_freq.setTextColor(btncolor_text_disabled);

            btn_runways.setBackgroundColor(btncolor_bg_enabled);
            btn_runways.setTextColor(btncolor_text_enabled);

            btn_notam.setBackgroundColor(btncolor_bg_disabled);
            btn_notam.setTextColor(btncolor_text_disabled);

            cur_menu=3;

            llayout_actions_list.setVisibility(View.GONE);
            ll_loading.setVisibility(View.GONE);
            lview_freqs_list.setVisibility(View.GONE);
            sv_wx.setVisibility(View.GONE);
            lview_notams_list.setVisibility(View.GONE);
            sv_actions_list.setVisibility(View.GONE);
            lview_runways_list.setVisibility(View.VISIBLE);

            //

            setup_height();

        }
        else if(v==btn_charts) {

            //

            if(ap==null)return;

            // Charts open AirportViewActivity on its charts menu instead of a pane, so no button
            // is repainted and cur_menu keeps its previous value.
            Intent i;
            i = new Intent(parentActivity, AirportViewActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.putExtra("code", ap.code); // = ap_code
            i.putExtra("back_title", res.getString(R.string.back)); // back title
            if(v==btn_charts)i.putExtra("initial_menu","charts"); // initial menu
            parentActivity.startActivity(i);

        }
        else if(v==btn_notam) {

            btn_fpl.setBackgroundColor(btncolor_bg_disabled);
            btn_fpl.setTextColor(btncolor_text_disabled);

            btn_wx.setBackgroundColor(btncolor_bg_disabled);
            btn_wx.setTextColor(btncolor_text_disabled);

            btn_freq.setBackgroundColor(btncolor_bg_disabled);
            btn_freq.setTextColor(btncolor_text_disabled);

            btn_runways.setBackgroundColor(btncolor_bg_disabled);
            btn_runways.setTextColor(btncolor_text_disabled);

            btn_notam.setBackgroundColor(btncolor_bg_enabled);
            btn_notam.setTextColor(btncolor_text_enabled);

            cur_menu = 5;

            llayout_actions_list.setVisibility(View.GONE);
            lview_freqs_list.setVisibility(View.GONE);
            ll_loading.setVisibility(View.GONE);
            sv_wx.setVisibility(View.GONE);
            lview_runways_list.setVisibility(View.GONE);
            sv_actions_list.setVisibility(View.GONE);
            lview_notams_list.setVisibility(View.VISIBLE);

            // Same contract as check_weather_db: NOTAMs are loaded now only when the native store
            // already has them.
            if(check_notams_db()) {
                load_data_notams();
            }

            //

            setup_height();
        }

    }

    //------------------------------------------------------------------------
    // Setup height of the control (30% of screen height)
    //------------------------------------------------------------------------

    private void setup_height() {

        // Resize infoWindow

        DisplayMetrics m=res.getDisplayMetrics();
        float hd=m.heightPixels/m.density;
        int width=m.widthPixels;
        float dp_ratio=m.density;

        // The height is 30% of the screen height, computed through dp and back, then rounded.
        // Example: 2340 px at density 2.625 is 891.4 dp, 267.4 dp after scaling, and 702 px. Like
        // the width, the params object is edited in place.
        int height=(int)(((m.heightPixels/m.density)*0.3)*m.density + 0.5);

        LinearLayout.LayoutParams lparams=(LinearLayout.LayoutParams)llayout_main.getLayoutParams();

        lparams.height=height;

    }

    //------------------------------------------------------------------------
    // Load the weather database for the application (only on METAR menu opening for this window)
    //------------------------------------------------------------------------

    private BroadcastReceiver download_complete_br_notam;

    /**
     * Returns true when nat_hnd.wx_stat reports stored weather, so the caller can display it at
     * once. It returns false after showing the error panel (no stored data and no network, or no
     * descriptor from wx_gdd), or when data must first arrive by download. Whenever a descriptor
     * exists, a background thread compares the remote file date with the saved one and queues a
     * download if the remote file is newer.
     */
    private boolean check_weather_db() {

        //

        settings=PreferenceManager.getDefaultSharedPreferences(this.parentActivity);

        //

        boolean status=app.nat_hnd.wx_stat();

        // Without stored data and without a network there is nothing to show and nothing to fetch.
        if((status==false)&&(app.is_network_available()==false)) {
            display_error_loading_weather();
            return false;
        }

        // Prepare broadcast handler

        download_complete_br=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action=intent.getAction();

                if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {

                    long reference_received=intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                    // Only the completion of this window's own request counts; -1 means the intent
                    // carried no download id.
                    if(reference_received==-1)return;
                    if(reference_received!=dl_ref_id)return;

                    if(data_transient_dl==null)return;

                    //
                    // Unzip transient data and enable
                    //

                    Resources res=AirMateAirportInfoWindow.this.res;
                    File dir=new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)+"/airmate");

                    // Entry 3 is unzipped out of the archive named by entry 2 and then handed to
                    // wx_sw. The extracted file is deleted, a toast shown and the WX pane
                    // refreshed only when both steps succeed.
                    if(AirMateApplication.unzip(new File(dir,data_transient_dl[2]),dir,data_transient_dl[3])) {
                        if(app.nat_hnd.wx_sw(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)+"/airmate/"+data_transient_dl[3])) {

                            // delete file

                            new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)+"/airmate/"+data_transient_dl[3]).delete();

                            // Confirm update and activate tab

                            CharSequence txt;
                            txt=res.getString(R.string.wx_update_confirmation);

                            Toast toast=Toast.makeText(AirMateAirportInfoWindow.this.parentActivity,txt,Toast.LENGTH_SHORT);
                            toast.show();

                            AirMateAirportInfoWindow.this.load_data_metar();

                        }
                        else {
                            // Removing the saved remote date makes the next freshness check treat
                            // any remote file as newer, so it downloads again.
                            AirMateAirportInfoWindow.this.settings.edit().remove("am_hsettings_wxdb_last").commit();
                            display_error_loading_weather();
                        }
                    }
                    else {
                        AirMateAirportInfoWindow.this.settings.edit().remove("am_hsettings_wxdb_last").commit();
                        display_error_loading_weather();
                    }

                    // unregister

                    try {
                        // Unregistering is attempted after the matching download finishes,
                        // whatever the outcome. Exceptions, such as the one unregisterReceiver
                        // throws for a receiver that is not registered, are ignored.
                        if (AirMateAirportInfoWindow.this.download_complete_br != null) {
                            AirMateAirportInfoWindow.this.parentActivity.unregisterReceiver(this);
                        }
                    }
                    catch(Exception ex) {

                    }


                }

            }
        };

        //
        // Create the task that checks the date of the remote weather data
        // and triggers the download of a new version.
        //

        Thread thread_get_last_modified=new Thread(new Runnable() {

            @Override
            public void run() {

                // data_transient_dl is assigned below, before start(), so when this thread runs it
                // holds the wx_gdd descriptor.
                if(data_transient_dl==null)return;

                // Do check

                long sv=AirMateAirportInfoWindow.this.settings.getLong("am_hsettings_wxdb_last",-1);

                long local_time=AirMateApplication.get_last_modified_url(data_transient_dl[0],data_transient_dl[1]); // check date of www file
                // A lookup result of -1 is treated as failure and ends the check without
                // downloading.
                if(local_time==-1)return;

                // A download starts when no date is saved (-1 or 0) or the remote file is newer. A
                // saved 100 with a remote 200 downloads; a saved 200 with a remote 200 does not.
                // The new date and the fetch time are stored before queuing, and the returned id
                // is kept for the receiver.
                if((sv<=0)||(sv<local_time)) { // update date in file
                    AirMateAirportInfoWindow.this.settings.edit().putLong("am_hsettings_wxdb_last",local_time).commit();
                    AirMateAirportInfoWindow.this.settings.edit().putLong("am_hsettings_wxdb_lastfetched",(AirMateApplication.get_ts())).commit();
                    long refid=AirMateApplication.launch_update_wx_notam(AirMateAirportInfoWindow.this.parentActivity,download_complete_br,data_transient_dl[0],data_transient_dl[2],data_transient_dl[1]);
                    AirMateAirportInfoWindow.this.dl_ref_id=refid;
                }
            }
        });


        // Compute download data

        data_transient_dl=app.nat_hnd.wx_gdd();
        // Without a descriptor there is neither a freshness check nor a download, so the error
        // panel is shown.
        if(data_transient_dl==null) {
            display_error_loading_weather();
            return false;
        }

        // Run this thread

        currently_loading=true;
        // The thread is started only after the receiver and the descriptor both exist, because the
        // thread reads both.
        thread_get_last_modified.start();

        //

        if(status==false)return false; // need loading data
        // True means stored data can be shown now, even though a newer file may still be
        // downloading.
        return true;

    }

    //------------------------------------------------------------------------
    // Transform METAR cloud coverage to text
    //------------------------------------------------------------------------

    private String get_cloud_coverage_txt(int code) {

        // Only codes 7 and 8 produce text. Every other code, including 0 to 6 and unknown values,
        // gives an empty string, which get_metar_txt treats as "no ceiling line".
        if(code==0) {
            return "";
        }
        else if(code==1) {
            return "";
        }
        else if(code==2) {
            return "";
        }
        else if(code==3) {
            return "";
        }
        else if(code==4) {
            return "";
        }
        else if(code==5) {
            return "";
        }
        else if(code==6) {
            return "";
        }
        else if(code==7) {
            return res.getString(R.string.wx_sky_broken);
        }
        else if(code==8) {
            return res.getString(R.string.wx_sky_overcast);
        }

        return "";
    }

    //------------------------------------------------------------------------
    // Convert METAR report to text
    //------------------------------------------------------------------------

    private String get_metar_txt(String ap_code, AirMateWeatherInfo info) {
        
        String ret = "";

        // The text is built from the raw report, then location and time, temperature and dewpoint,
        // wind, and finally visibility and QNH with an optional ceiling.
        ret = info.raw_metar + "\n";

        // metar_ts is in seconds. Multiplying by 1000L makes the product a long, so the
        // millisecond value cannot overflow int. Zero means no timestamp, and only the code is
        // printed.
        long date_ms = info.metar_ts * 1000L;
        if (date_ms == 0)
            ret += "at " + ap_code;
        else
            ret += "at " + ap_code + " on " + AirMateApplication.get_date_str(date_ms) + " " + AirMateApplication.get_time_str(date_ms) + "Z";
        ret += "\n";

        // Values are rounded to one decimal by scaling: 12.345 becomes 123.45, rounds to 123, and
        // divides back to 12.3.
        ret += res.getString(R.string.wx_temperature) + " " + (Math.round(info.temperature * 10.0) / 10.0) + "\u00b0C, Dewpoint " + (Math.round(info.dewpoint * 10.0) / 10.0) + "\u00b0C" + "\n";
        // Wind is shown as a compass point from get_compass_direction_from_degrees, followed by
        // the rounded degrees and the speed rounded to whole knots.
        ret += "Wind " + AirMateApplication.get_compass_direction_from_degrees(info.wind_direction) + " (" + Math.round(info.wind_direction) + "\u00b0) at " + ((int) Math.round(info.wind_speed)) + "kt" + "\n";
        
        String fcc = get_cloud_coverage_txt(info.cloud_coverage);
        
        // QNH is also shown in inches of mercury. For example, 1013 times 0.02953 is 29.914, which
        // rounds to two decimals as 29.91.
        ret += "Visibility " + Math.round(info.visibility) + "km, QNH=" + Math.round(info.pressure) + " (" + ((Math.round(info.pressure * 0.02953 * 100.0) / 100.0)) + " Hg)";

        // A ceiling line is added only for coverage code 7 or 8 together with a positive base.
        // Example: code 8 with base 1500.4 prints the overcast text followed by " at 1500ft".
        if (fcc.equals("") == false) {
            ret += ", ceiling:\n";
            if (info.lower_cloud_base > 0.0) {
                ret += "- " + fcc + " at " + Math.round(info.lower_cloud_base) + "ft";
            }
        }

        return ret;
        
    }

    //------------------------------------------------------------------------
    // Load NOTAMs data
    //------------------------------------------------------------------------

    private void load_data_notams() {

        // The list is refilled in place from nat_hnd.ntm_get for the trimmed, upper-cased code,
        // and the adapter is notified. A null result leaves the list empty, so the pane shows no
        // rows.
        if(data_filtered_notams==null)data_filtered_notams=new ArrayList<AirMateNOTAM>();
        data_filtered_notams.clear();

        String code = ap.code.trim().toUpperCase();
        AirMateNOTAM notams[] = app.nat_hnd.ntm_get(code,0); // get all levels here
        if(notams!=null) {
            for (int i = 0; i < notams.length; i++) {
                data_filtered_notams.add(notams[i]);
            }
        }

        if(notams_adapter!=null)notams_adapter.notifyDataSetChanged();

    }

    //------------------------------------------------------------------------
    // Load the loaded METAR information (only on METAR menu opening for this window)
    //------------------------------------------------------------------------

    private void load_data_metar() {
        // Nothing is shown until an airport has loaded.
        if(ap==null)return;

        // The download receiver can call this after display_error_loading_weather, so the error
        // panel is hidden and the WX scroller shown again.
        ll_error_content.setVisibility(View.GONE);
        sv_wx.setVisibility(View.VISIBLE);

        // Load local METAR database information

        AirMateWeatherInfo i = app.nat_hnd.wx_get(ap.code.trim().toUpperCase(), false);

        // Try to overwrite information with currently fresh NOAA data (if fresh and available)

        String code = ap.code.trim().toUpperCase();
        AirMateWeatherInfo noaa_info=null;
        if(noaa_wx!=null) {
            synchronized(noaa_wx) {
                noaa_info=noaa_wx.get(ap.code.trim().toUpperCase());
            }
        }
        // NOAA overwrites the stored report field by field, but only where NOAA has a strictly
        // positive number or a non-empty string. If there is no stored report (i is null), the
        // NOAA data is not shown at all.
        if((noaa_info!=null)&&(i!=null)) {
            if(noaa_info.temperature>0.0)i.temperature=noaa_info.temperature;
            if(noaa_info.dewpoint>0.0)i.dewpoint=noaa_info.dewpoint;
            if(noaa_info.visibility>0.0)i.visibility=noaa_info.visibility;
            if(noaa_info.wind_direction>0.0)i.wind_direction=noaa_info.wind_direction;
            if(noaa_info.wind_speed>0.0)i.wind_speed=noaa_info.wind_speed;
            if(noaa_info.wind_max_speed>0.0)i.wind_max_speed=noaa_info.wind_max_speed;
            if(noaa_info.lower_cloud_base>0.0)i.lower_cloud_base=noaa_info.lower_cloud_base;
            if(noaa_info.lower_cloud_ceiling>0.0)i.lower_cloud_ceiling=noaa_info.lower_cloud_ceiling;
            if(noaa_info.cloud_coverage>0)i.cloud_coverage=noaa_info.cloud_coverage;
            if(noaa_info.metar_ts>0)i.metar_ts=noaa_info.metar_ts;
            if(noaa_info.taf_ts>0)i.taf_ts=noaa_info.taf_ts;
            if(noaa_info.metar_fetch_ts>0)i.metar_fetch_ts=noaa_info.metar_fetch_ts;
            if(noaa_info.taf_fetch_ts>0)i.taf_fetch_ts=noaa_info.taf_fetch_ts;
            if(noaa_info.raw_metar.equals("")==false)i.raw_metar=noaa_info.raw_metar;
            if(noaa_info.raw_taf.equals("")==false)i.raw_taf=noaa_info.raw_taf;
        }

        // Display METAR information

        tv_wx_metar_title.setText("METAR at "+code+" (VFR):");
        // The titles are set even when no report exists, so they always name the current airport.
        tv_wx_taf_title.setText("TAF at "+code+":");

        // No stored report at all: both descriptions show their "no data" strings.
        if(i==null) {

            tv_wx_metar_desc.setText(res.getString(R.string.wx_no_metar));
            tv_wx_taf_desc.setText(res.getString(R.string.wx_no_taf));
            tv_wx_taf_desc.setTextColor(color_black);

        }
        else {
            if (i.raw_metar.trim().equals("") == true) {
                tv_wx_metar_desc.setText(res.getString(R.string.wx_no_metar));
            }
            else {
                tv_wx_metar_desc.setText(get_metar_txt(code, i));
            }

            if (i.raw_taf.trim().equals("") == true) {
                tv_wx_taf_desc.setText(res.getString(R.string.wx_no_taf));
                tv_wx_taf_desc.setTextColor(color_black);
            }
            else {
                tv_wx_taf_desc.setText(i.raw_taf.trim());
                // The TAF text is blue when present and black for the "no TAF" message. Both
                // branches set the colour because the view is reused between airports.
                tv_wx_taf_desc.setTextColor(color_blue);
            }
        }

        // OK done !

        currently_loading=false;

    }

    //------------------------------------------------------------------------
    // Load the NOTAMs database for the application (only on NOTAM menu opening for this window)
    //------------------------------------------------------------------------

    private boolean check_notams_db() {

        //

        settings=PreferenceManager.getDefaultSharedPreferences(this.parentActivity);

        //

        boolean status=app.nat_hnd.ntm_stat();

        // Works like check_weather_db, using the NOTAM store, the ntm_gdd descriptor, the NOTAM
        // receiver and the am_hsettings_transient preferences. It returns true only when ntm_stat
        // reports stored NOTAMs, and it leaves currently_loading unchanged.
        if((status==false)&&(app.is_network_available()==false)) {
            display_error_loading_notams();
            return false;
        }

        // Prepare broadcast handler

        download_complete_br_notam=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action=intent.getAction();

                if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {

                    long reference_received=intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                    if(reference_received==-1)return;
                    // Only the NOTAM request queued by this window is handled; every other
                    // completion broadcast is ignored.
                    if(reference_received!=dl_ref_id_notam)return;

                    if(data_transient_dl_notam==null)return;

                    //
                    // Unzip transient data and enable
                    //

                    Resources res=AirMateAirportInfoWindow.this.res;
                    File dir=new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)+"/airmate");

                    // The archive named by entry 2 is unpacked and entry 3 is installed through
                    // ntm_sw. Only when both succeed is the extracted file deleted and the NOTAM
                    // list refilled.
                    if(AirMateApplication.unzip(new File(dir,data_transient_dl_notam[2]),dir,data_transient_dl_notam[3])) {
                        if(app.nat_hnd.ntm_sw(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)+"/airmate/"+data_transient_dl_notam[3])) {

                            // delete file

                            new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)+"/airmate/"+data_transient_dl_notam[3]).delete();

                            // Confirm update and activate tab

                            CharSequence txt;
                            txt=res.getString(R.string.notam_update_confirmation);

                            Toast toast=Toast.makeText(AirMateAirportInfoWindow.this.parentActivity,txt,Toast.LENGTH_SHORT);
                            toast.show();

                            AirMateAirportInfoWindow.this.load_data_notams();

                        }
                        else {
                            // Forgetting the saved NOTAM date forces the next freshness check to
                            // download again.
                            AirMateAirportInfoWindow.this.settings.edit().remove("am_hsettings_transient_last").commit();
                            display_error_loading_notams();
                        }
                    }
                    else {
                        AirMateAirportInfoWindow.this.settings.edit().remove("am_hsettings_transient_last").commit();
                        display_error_loading_notams();
                    }

                    // unregister

                    try {
                        // The receiver tries to unregister itself once its download is handled,
                        // and any exception is swallowed.
                        if (AirMateAirportInfoWindow.this.download_complete_br_notam != null) {
                            AirMateAirportInfoWindow.this.parentActivity.unregisterReceiver(this);
                        }
                    }
                    catch(Exception ex) {

                    }


                }

            }
        };

        //
        // Create the task that checks the date of the remote NOTAM data
        // and triggers the download of a new version.
        //

        Thread thread_get_last_modified=new Thread(new Runnable() {

            @Override
            public void run() {

                // data_transient_dl_notam is set from ntm_gdd below, before the thread starts.
                if(data_transient_dl_notam==null)return;

                // Do check

                long sv=AirMateAirportInfoWindow.this.settings.getLong("am_hsettings_transient_last",-1);

                long local_time=AirMateApplication.get_last_modified_url(data_transient_dl_notam[0],data_transient_dl_notam[1]); // check date of www file
                if(local_time==-1)return;

                // Same rule as for weather: a download starts when no positive date is saved or
                // the remote file is newer, and the returned id goes into dl_ref_id_notam.
                if((sv<=0)||(sv<local_time)) { // update date in file
                    AirMateAirportInfoWindow.this.settings.edit().putLong("am_hsettings_transient_last",local_time).commit();
                    AirMateAirportInfoWindow.this.settings.edit().putLong("am_hsettings_transient_lastfetched",(AirMateApplication.get_ts())).commit();
                    long refid=AirMateApplication.launch_update_wx_notam(AirMateAirportInfoWindow.this.parentActivity,download_complete_br_notam,data_transient_dl_notam[0],data_transient_dl_notam[2],data_transient_dl_notam[1]);
                    AirMateAirportInfoWindow.this.dl_ref_id_notam=refid;
                }
            }
        });


        // Compute download data

        data_transient_dl_notam=app.nat_hnd.ntm_gdd();
        // Without a NOTAM descriptor nothing can be checked or fetched.
        if(data_transient_dl_notam==null) {
            display_error_loading_notams();
            return false;
        }

        // Run this thread

        thread_get_last_modified.start();

        //

        if(status==false)return false; // need loading data
        return true;

    }
    
    //------------------------------------------------------------------------
    // NOAA weather loading finished (called from UI thread)
    //------------------------------------------------------------------------

    private void handle_noaa_load_finished(int status) {
        // status: 0 == success, anything else is considered an error

        if(status != 0) {
            // A failed NOAA fetch is silent; the pane keeps showing the stored report.
            return;
        }

        //

        if(cur_menu==1)load_data_metar();
    }
    
    //------------------------------------------------------------------------
    // Display loading error (called when data cannot be loaded)
    //------------------------------------------------------------------------

    private void display_error_loading_weather() {
        // The WX scroller is replaced by the shared error panel. The next handle_click_topmenu or
        // load_data_metar hides the panel again.
        sv_wx.setVisibility(View.GONE);
        ll_error_content.setVisibility(View.VISIBLE);
    }

    //------------------------------------------------------------------------
    // Display loading error (called when data cannot be loaded)
    //------------------------------------------------------------------------

    private void display_error_loading_notams() {
        // The NOTAM list is replaced by the shared error panel.
        lview_notams_list.setVisibility(View.GONE);
        ll_error_content.setVisibility(View.VISIBLE);
    }

    //-------------------------------------------------------------------------
    // set the active flight (or null if no flight)
    //-------------------------------------------------------------------------

    public void set_active_flight(AirMateFlight fl) {
        // Read only when airport data finishes loading. Set it before opening, so the route and
        // origin/destination buttons match the flight.
        flight=fl;
    }

    //-------------------------------------------------------------------------
    // Called when the window must be closed
    //-------------------------------------------------------------------------

    @Override
    public void onClose() {
        // Clearing this lets the next perform_on_open reload, even for the same code. A running
        // NOAA fetch is cancelled, so its completion does not refresh a closed window.
        opened=false;

        //

        if(noaa_loader!=null) {
            if( noaa_loader.getStatus() == AsyncTask.Status.RUNNING ) {
                noaa_loader.cancel(true);
            }
        }

    }

    // -- AsyncTasks --------------------------------------------------------------------------------------------------------------

	/*
	
	NOAALoaderTask:
	    
	    Parameters:
	    params[0] = AirMateApplication app
	    params[1] = AirMateAirportInfoWindow window (main object to be updated by the AsyncTask)
	    params[2] = list of airport codes (ArrayList<String>)
	
	*/
    
    private class NOAALoaderTask extends AsyncTask<Object, String, Integer> {
        
    	private AirMateApplication app;
    	private AirMateAirportInfoWindow window;
    	private ArrayList<String> targets;
    	
    	@Override
    	protected Integer doInBackground(Object... params) {
        	
        	//
        	
        	if(params.length!=3)return new Integer(-1);
        	// A wrong argument count, or any null argument, returns -1. An empty target list
        	// succeeds with nothing fetched.
        	app=(AirMateApplication)params[0];
        	window=(AirMateAirportInfoWindow)params[1];
        	targets=(ArrayList<String>)params[2];

        	if((app==null)||(window==null)||(targets==null))return new Integer(-1);
        	if(targets.size()==0)return new Integer(0);

        	//
        	
        	for(int i=0;i<targets.size();i++) {
        		
        		// Passing true forces the NOAA source. A null result for one code is skipped, so
        		// the remaining codes are still fetched.
        		AirMateWeatherInfo info=app.nat_hnd.wx_get(targets.get(i),true); // force NOAA
        		if(info==null)continue; // empty result
        		
        		// Locking on the map matches the read in load_data_metar on the UI thread.
        		synchronized(window.noaa_wx) {
        			window.noaa_wx.put(targets.get(i),info);
        		}
        	}
        	
        	//
            
            return new Integer(0);
            
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        
        @Override
        protected void onPostExecute(Integer status) {
            super.onPostExecute(status);
            
            if(window==null)return;
            
            // onPostExecute runs on the UI thread, so handle_noaa_load_finished can touch views. A
            // null or non-zero status is reported as -1.
            if(status==null) {
                window.handle_noaa_load_finished(-1);
            }
            else if(status.intValue()!=0) {
            	window.handle_noaa_load_finished(-1);
            }
            else {
            	window.handle_noaa_load_finished(0);
            }
            
        }
        
    }

    //-----------------------------------------------------------------------------------------------------------------------------------------------
    // Airport data loader task
    //-----------------------------------------------------------------------------------------------------------------------------------------------

    private class APDataLoaderTask extends AsyncTask<Object, String, Integer> {

        private AirMateApplication app;
        private AirMateAirportInfoWindow act;
        private AirMateAirport fap;
        private AirMateRFWData fdata;
        private boolean error;
        private String apcode;

        @Override
        protected Integer doInBackground(Object... params) {

            //

            error=false;

            //

            if(params.length!=3)return null;
            // The argument order is app, window, code, matching the call in perform_on_open.
            this.app=((AirMateApplication)params[0]);
            this.act=((AirMateAirportInfoWindow)params[1]);
            this.apcode=(String)params[2];

            // A task cancelled before doing any work stops here; its onPostExecute is not called
            // because it was cancelled.
            if(isCancelled())return 0; // was cancelled

            //

            fap=app.nat_hnd.get_ap(apcode);
            // A missing airport or missing frequency and runway data sets error. onPostExecute
            // then passes two nulls to load_ap_data_finished, which closes the window.
            if(fap==null) {
                error=true;
                return 0;
            }

            fdata=app.nat_hnd.get_rfw(apcode);
            if(fdata==null) {
                error=true;
                return 0;
            }

            // A non-zero status from nat_hnd.get_last_ws_rv also counts as an error, even when
            // both lookups returned data.
            int ws_status=app.nat_hnd.get_last_ws_rv();
            if(ws_status!=0)error=true;

            //

            return 0;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Integer a) {
            super.onPostExecute(a);

            // Runs on the UI thread, where load_ap_data_finished updates the views.
            if(error==true)act.load_ap_data_finished(null,null);
            else act.load_ap_data_finished(fap,fdata);

        }

    }


}
