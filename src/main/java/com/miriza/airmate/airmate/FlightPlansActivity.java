/*
 * Shows the user's flight plans as a swipeable list and serves as the hub for other screens. A
 * background task loads the plans through app.nat_hnd.gfp; when it finishes, the list adapter is
 * rebuilt, an empty list gets a new plan, and map thumbnails are generated for plans without a
 * cached one. Add, copy, reversed copy and delete each build or mark an AirMateFlight, pass it to
 * app.nat_hnd.ufp, and change the flights list only when that call returns true. Two bottom menu
 * bars, swapped by change_menu, open other activities or an airport search dialog, and
 * disable_menu_callback mutes their listeners during programmatic tab changes. Creation and resume
 * also read the update service data in cu_data to chain version, disclaimer and AIRAC prompts
 * through info_dialog_box, and start threads that download newer NOTAM and weather archives
 * through DownloadManager.
 */
package com.miriza.airmate.airmate;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.IdRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.BottomBarTab;
import com.roughike.bottombar.OnTabReselectListener;
import com.roughike.bottombar.OnTabSelectListener;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Reload and recheck timestamps, the refused_tos and disclaimer_shown flags, and the flight being
 * edited are kept on the AirMateApplication instance rather than in this activity, so their values
 * do not depend on this instance's lifetime.
 */
public class FlightPlansActivity extends AppCompatActivity {
    private BottomBar bottom_menu_1;                // Menu tabs page 1
    private BottomBar bottom_menu_2;                // Menu tabs page 2
    private LinearLayout content_loading;           // Display this content when loading
    private TextView tv_add;                        // "Add" type button
    private TextView tv_edit;                       // "Edit" type button
    private ListView lv_flights;                    // ListView for flight plans
    /**
     * Set in onCreate and cleared by the first onResume, which skips the AIRAC recheck because
     * onCreate has just fetched cu_data.
     */
    private boolean first_onresume;                 // Prevent run at first resume

    private View.OnClickListener ocl_swipe;         // OnClickListener for swipe actions
    private AppCompatImageView community_iview;     // Community icon image view
    private Button button_start_flight;             // "Start flight" button

    private ArrayList<AirMateFlight> flights;       // Flight plans array list from database

    private ProgressDialog pdialog;                 // Progress dialog
    /**
     * While true, handle_menu_click returns at once; deselect_menu and onCreate raise it around
     * programmatic tab selection so the selection does not trigger navigation.
     */
    private boolean disable_menu_callback;          // Disable the menu click callbacks
    /**
     * Holds R.id.bottom_menu_1 or R.id.bottom_menu_2 once change_menu has run, or -1 before that;
     * callers test -1 before deselecting.
     */
    private int cur_menu;                           // Id of the bottom menu that is currently displayed

    private Bitmap bitmap_tv_community;             // Bitmap loaded for community icon

    private AirMateAirport[] airports;              // Airport basic data for search dialog
    private AlertDialog airport_search_dialog;      // Airport search dialog
    private TextView airport_search_dialog_resnb;   // TextView for the search dialog for the number of airports found
    private String found_code;                      // Airport code found during airport search dialog text change callback

    private SharedPreferences settings;             // Android shared preferences

    private boolean showing_update_info;            // True if we were showing update information and need to display the disclaimer afterwards
    private FlightPlansLoaderTask dataloader;       // Flight plans loader 

    /**
     * Indexes used here: 0 is compared as a version string, 1 against the installed AIRAC, 2 to 4
     * are passed as the airac_from, airac_to and airac_url extras, 5 is stored in preferences and
     * 6 is parsed as an unread count.
     */
    private String[] cu_data;                       // Data regarding the current update info from the CU web service

    private static final int RESULT_AIRPORT_SEARCH = 42;     // Value used to identify result from airport search activity
    private FlightSwipeArrayAdapter adapter_lv;              // Array adapter between the flight plans ArrayList and the ListView

    private boolean show_download_management;       // True if the downloads management page should be shown for the user's country
    private String user_country_code;               // Country code of the user

    /**
     * Created in onCreate only when the inflater and thumbnail view exist; registered in onResume
     * and unregistered in onPause, so it only receives while the activity is in the foreground.
     */
    private BroadcastReceiver receiver;             // Broadcast receiver for map thumbnail generation events
    private MapThumbnailGeneratorTask thumbnails_generator;     // Map thumbnail generator
    private RelativeLayout thumbnails_mapview;      // Map view for thumbnails generation (not shown)

    /**
     * Both limits are in seconds: 30 * 60 = 1800 for the AIRAC recheck and 15 * 60 = 900 for the
     * plan reload, compared against differences of second timestamps.
     */
    private final static int MAX_DELAY_SECONDS_BEFORE_AIRAC_RECHECK = 30 * 60; // Do a AIRAC recheck after 30 minutes of inactivity
    private final static int MAX_DELAY_SECONDS_BEFORE_FPL_RELOAD = 15 * 60; // Do a flight plans reload after 15 minutes of inactivity

    private AirMateApplication app;                 // AirMate application class instance

    private BroadcastReceiver download_complete_br; // Broadcast receiver for offline data downloads (NOTAMs)
    private BroadcastReceiver download_complete_br_wx; // Broadcast receiver for offline data downloads (Weather)

    /**
     * Both ids start at -1 and are replaced by the value returned when a download is launched; the
     * download receivers reject any completion whose id differs.
     */
    private long notam_ref_id;          // Downloaded reference ID
    private long wx_ref_id;             // Weather downloaded reference ID
    private String[] data_transient_dl; // Data regarding NOTAMS to be downloaded
    private String[] data_transient_wx_dl; // Data regarding weather data to be downloaded

    private LayoutInflater linflater;   // Layout inflater
    private long last_modified_transient; // Last modified time for transient data (notam)
    private long last_modified_wxdb;      // Last modified time for weather data
    /**
     * Read from the active profile's "sync_flights" setting in onCreate and onResume; also read by
     * the loader thread when it calls gfp.
     */
    private boolean syncFlights = true;   // Should flight plan synchronization be performed

    // PURPOSE : Create callback
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flightplans);

        // These resets run before the killed-app check so the fields have known values even when
        // onCreate returns early.
        show_download_management = false;
        settings = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        cur_menu = -1;
        pdialog = null;
        data_transient_dl = null;
        linflater = null;
        data_transient_wx_dl = null;
        wx_ref_id = -1;
        notam_ref_id = -1;
        thumbnails_mapview = null;
        first_onresume = true;

        // Make sure the app was not killed at resume
        app = (AirMateApplication)getApplication();
        if(!app.check_not_resume_killed_app(this)) return;

        AirMateSettings ams = app.settings.settings.get(app.settings.active_profile);
        // A missing profile entry is treated as sync enabled, matching the default passed to
        // get_boolean.
        syncFlights = (ams == null? true : ams.get_boolean("sync_flights", true));

        community_iview = null;
        bitmap_tv_community = null;
        bottom_menu_1 = (BottomBar)findViewById(R.id.bottom_menu_1);
        bottom_menu_2 = (BottomBar)findViewById(R.id.bottom_menu_2);
        button_start_flight = (Button)findViewById(R.id.button_start_flight);
        tv_add = (TextView)findViewById(R.id.text_topmenu_title_right);
        tv_edit = (TextView)findViewById(R.id.text_topmenu_title_left);
        lv_flights = (ListView)findViewById(R.id.flights_lview);
        content_loading = (LinearLayout)findViewById(R.id.content_loading);
        Resources res = getResources();

        showing_update_info = false;
        airports = app.get_airports_basic_data();
        found_code = null;
        current_sel_dialog_pos = -1;
        // Field 9 of the user record, trimmed and lower-cased, is matched against map countries in
        // should_show_downloads_management, which needs this value and so must run after it.
        user_country_code = app.nat_hnd.get_user()[9].trim().toLowerCase();
        show_download_management = this.should_show_downloads_management();

        // Page 1 is shown first and cur_menu becomes R.id.bottom_menu_1; the callback flag is then
        // raised before listeners are attached so no selection event navigates during setup.
        change_menu(R.id.bottom_menu_1);
        disable_menu_callback = true;
        this.setup_main_menu();
        flights = new ArrayList<>();
        // Must run before load_data: it creates ocl_swipe, which setup_flight_plans_list hands to
        // the adapter once loading finishes.
        this.setup_clickable_items();

        // Check if a network connection is available and a last flight plan reload is required
        long cur_ts_sec = AirMateApplication.get_ts();
        if(app.is_network_available()) {
            // With a network, the reload time is stamped now so an onResume within 900 seconds can
            // skip a second load; a negative AIRAC timestamp is replaced for the same reason.
            app.ts_latest_fpl_reload = cur_ts_sec;

            // If  initial AIRAC latest check is negative, update it immediately
            if(app.ts_latest_airac_check < 0)
                app.ts_latest_airac_check = cur_ts_sec;
        }

        // Data loader thread (will run asynchronously)
        this.load_data(app.is_network_available());

        // Run Check for Updates (AIRAC) and display message accordingly
        cu_data = null;
        if(app.is_network_available()) {
            // The update service call runs on the UI thread; a null result leaves cu_data null,
            // and every later use of cu_data tests for null first.
            cu_data = app.nat_hnd.ws_cu();

            if(cu_data != null) {
                app.global_cu_data = cu_data;
                String latest_version = cu_data[0];
                if (!latest_version.equals("")) {
                    // A negative comparison against the fixed string "1.6.1" shows the new version
                    // notice, and showing_update_info defers the disclaimer until that notice is
                    // dismissed.
                    if (AirMateApplication.compare_version_numbers("1.6.1", latest_version) < 0) {
                        showing_update_info = true;
                        info_dialog_box(FlightPlansActivity.this,
                                res.getString(R.string.title_new_version),
                                String.format(res.getString(R.string.text_new_version), latest_version),
                                1,
                                false);
                    }

                }
            }
        }
        // When no update notice is pending and the disclaimer was not yet shown, the
        // accept/don't-accept form is shown now; otherwise the update dialog's dismiss listener
        // shows the disclaimer afterwards.
        if(!showing_update_info && !app.disclaimer_shown) {
            info_dialog_box(FlightPlansActivity.this,
                    res.getString(R.string.title_disclaimer),
                    res.getString(R.string.text_disclaimer),
                    0,
                    true);
            app.disclaimer_shown = true;
        }

        // Menu callbacks are enabled again only after the dialogs above have been created.
        disable_menu_callback = false;

        // Reads stored last-modified times, builds the download receivers, and starts the check
        // threads only when a network is present.
        perform_notam_check_update();

        // Create a view and a layout inflater to generate map thumbnails (after flight plan
        // load if necessary, generation will automatically start so we need this immediately)
        linflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The hidden RelativeLayout hosts the inflated thumbnail map layout and is never attached
        // to the screen; MapThumbnailGeneratorTask renders into it.
        thumbnails_mapview = new RelativeLayout(this);
        thumbnails_generator = null;

        if(linflater != null && thumbnails_mapview != null) {
            linflater.inflate(R.layout.fragment_thumbnailmap, thumbnails_mapview, true);
            // This first generator is replaced by run_thumbnails_generation, which creates a fresh
            // task for each run.
            thumbnails_generator = new MapThumbnailGeneratorTask(app, getApplicationContext(), this, thumbnails_mapview);

            // Thumbnails creation finished
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    // Refreshes the list so adapter rows pick up newly written thumbnails.
                    thumbnails_updated();
                }
            };
        }
    }

    // PURPOSE : Resume callback
    @Override
    protected void onResume() {
        // Resume first clears a modal loading dialog left from launching another screen, then
        // decides between a cheap re-sort and a full reload, then possibly rechecks AIRAC data.
        super.onResume();
        Resources res = getResources();

        // Make sure the app was not killed at resume
        if(!app.check_not_resume_killed_app(this)) return;

        AirMateSettings ams = app.settings.settings.get(app.settings.active_profile);
        syncFlights = (ams == null? true : ams.get_boolean("sync_flights", true));

        // Hide loading page if showing
        this.remove_loading_dialog(true);

        // Deselect menu item
        if(cur_menu != -1) {
            // Returns the visible bar to its neutral tab so the tab that launched another screen
            // does not stay highlighted.
            this.deselect_menu(cur_menu);
        }

        // Community icon hint
        if (cu_data != null && cu_data.length >= 7 && !cu_data[6].equals("")) {
            // The hint runs only when field 6 of cu_data holds text; the worker thread itself also
            // guards the null and short-array cases.
            this.update_community_icon_hint();
        }

        // Map thumbnail creation finished
        if(receiver != null ) {
            // Matches the action broadcast when thumbnail generation finishes, which leads to
            // thumbnails_updated.
            IntentFilter iff = new IntentFilter();
            iff.addAction("com.miriza.airmate.airmate.FPTHUMBNAILS_FINISHED");
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(receiver, iff);
        }

        // Reload the list view
        if(adapter_lv != null) {
            adapter_lv.notifyDataSetChanged();
        }

        // Check if the user is back real quick to this screeen which means we could skip a reload
        Timestamp t = new Timestamp(System.currentTimeMillis());
        // Converts milliseconds to rounded seconds, for example 1234567 ms gives 1234.567 and
        // rounds to 1235, matching the second-based timestamps used below.
        long cur_ts_sec = t.getTime();
        cur_ts_sec = Math.round(cur_ts_sec / 1000.0);

        // Example: last reload at 1000 s and now 1950 s gives 950 > 900, so a reload happens; at
        // 1800 s the gap is 800 and only a re-sort runs unless a plan was updated, the timestamp
        // is unset or the list is empty.
        boolean reload_flag =
                app.updated_flight_plan ||
                        app.ts_latest_fpl_reload < 0 ||
                        flights.size() == 0 ||
                        (cur_ts_sec - app.ts_latest_fpl_reload) > MAX_DELAY_SECONDS_BEFORE_FPL_RELOAD;

        // Skip the reload when appropriate
        if(!reload_flag) {
            // Sort the arraylist again and refresh the listview display
            Collections.sort(flights);
            // Re-sorting relies on AirMateFlight's natural ordering; the adapter wraps the same
            // flights list, so a notify is enough to redraw.
            if(adapter_lv != null) {
                adapter_lv.notifyDataSetChanged();
            }
        } else {
            // A running loader is left alone so two tasks never fill the list at once; the reload
            // time is stamped only with a network, so offline resumes keep asking for a reload.
            if(dataloader.getStatus() != AsyncTask.Status.RUNNING) {
                if (app.is_network_available())
                    app.ts_latest_fpl_reload = cur_ts_sec;
                this.load_data(app.is_network_available());
            }
            // Cleared even when the loader was already running, because that task reads the list
            // after the update flag was set.
            if (app.updated_flight_plan) app.updated_flight_plan = false;
        }

        long cur_ts = AirMateApplication.get_ts();
        boolean do_airac_recheck = false;
        // The first resume after onCreate only clears the flag; later resumes recheck when the
        // network is up and either no check exists or more than 1800 seconds have passed.
        if(first_onresume) first_onresume = false;
        else if(app.is_network_available())
            do_airac_recheck = (app.ts_latest_airac_check < 0 || (cur_ts - app.ts_latest_airac_check)  > MAX_DELAY_SECONDS_BEFORE_AIRAC_RECHECK);

        // Run Check for Updates (AIRAC) and display message accordingly
        if(do_airac_recheck) {
            // The check time is stamped before the service call, so a null or empty result still
            // delays the next attempt by the full interval.
            app.ts_latest_airac_check = AirMateApplication.get_ts();
            this.cu_data = app.nat_hnd.ws_cu();
            if(this.cu_data != null) {
                if (!this.cu_data[1].equals("")) {
                    app.global_cu_data = this.cu_data;
                    if(!cu_data[1].equals(app.installed_airac)) {
                        // Only when airac_gt reports the service AIRAC as newer (+1) does the maps
                        // management screen open, carrying the AIRAC id, validity fields and link
                        // from cu_data.
                        if(AirMateApplication.airac_gt(this.cu_data[1], app.installed_airac) == +1) {
                            Intent newIntent = new Intent(FlightPlansActivity.this, TopographicMapsManagementActivity.class);
                            // CLEAR_TOP plus SINGLE_TOP reuses an existing instance of the target
                            // if it is on top of the task instead of stacking a new one; the same
                            // pair is used for every launch here.
                            newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            newIntent.putExtra("back_title", res.getString(R.string.back));
                            newIntent.putExtra("airac_update", 1);
                            newIntent.putExtra("airac", cu_data[1]);
                            newIntent.putExtra("airac_from", cu_data[2]);
                            newIntent.putExtra("airac_to", cu_data[3]);
                            newIntent.putExtra("airac_url", cu_data[4]);
                            startActivity(newIntent);
                        }
                    }
                }
            }
        }

        // Run Thumbnails generation
        if(!reload_flag) {
            // When a reload was started, handle_data_load_finished runs the generation after the
            // new list arrives, so it is only started directly here.
            run_thumbnails_generation();
        }
    }

    // Update community icon notification hint
    private void update_community_icon_hint() {
        // Run the update in a separate thread for faster results
        Thread th = new Thread(new Runnable() {
            // Both fields belong to the worker Runnable so set_default_icon can reach the tab and
            // colour from any early return.
            private BottomBarTab tab_community;
            private int color_filter_default;

            @Override
            public void run() {
                // Basic initialization
                final FlightPlansActivity self_activity = FlightPlansActivity.this;
                // A missing tab or icon view ends the thread without changes, since there is
                // nothing to draw into.
                tab_community = bottom_menu_1.getTabWithId(R.id.menutab_community);
                if(tab_community == null) return;
                community_iview = tab_community.get_iview();
                if(community_iview == null) return;
                // Red fills the badge, white draws the count and the grey colour tints the
                // envelope icon.
                int red_color = ContextCompat.getColor(FlightPlansActivity.this, R.color.red);
                int white_color = ContextCompat.getColor(FlightPlansActivity.this, R.color.white);
                int inactive_color = ContextCompat.getColor(FlightPlansActivity.this, R.color.menu_enable_grey);
                Resources res = getResources();

                // Set icon to default inactive color
                if(cu_data == null) {
                    set_default_icon();
                    return;
                }

                // Each early return restores the plain grey envelope so a stale badge from an
                // earlier resume is removed.
                if(cu_data.length < 7) {
                    set_default_icon();
                    return;
                }

                // Newsletter unread count
                if(cu_data[6].trim().equals("")) {
                    set_default_icon();
                    return;
                }
                int n_unreads = -1, n_last_read = -1;
                // A non-numeric count leaves n_unreads at -1, which takes the default icon path.
                try { n_unreads = Integer.parseInt(cu_data[6].trim()); } catch (Exception ex) {}
                if(n_unreads < 0) {
                    set_default_icon();
                    return;
                }

                // Store the latest buddies data and get the last read sequence number
                SharedPreferences def_spref = PreferenceManager.getDefaultSharedPreferences(self_activity.getApplicationContext());
                // The buddies string from field 5 is saved synchronously with commit, which is
                // acceptable here because this runs off the UI thread.
                if(def_spref != null) {
                    if(cu_data[5] != null)
                        def_spref.edit().putString("am_hsettings_last_buddies", cu_data[5]).commit();
                }

                // A missing sequence number reads as -1 and is treated as 0, so every newsletter
                // counts as unread.
                if(def_spref != null)
                    n_last_read = def_spref.getInt("am_hsettings_last_seqnum", -1);
                if(n_last_read < 0) n_last_read = 0;
                // Example: service count 12 and last read sequence 9 give 3 unread; a last read
                // above the service count gives a negative value and the plain icon.
                int n_unread = n_unreads - n_last_read;
                if(n_unread < 0) {
                    set_default_icon();
                    return;
                }

                String notif_text = Integer.toString(n_unread);

                // Partners' newsletters
                int n_pn_unreads = this.get_latest_newsletter();
                // get_latest_newsletter adds at most 1; for example 3 unread plus 1 shows "4",
                // while a return of 0 or -1 leaves the text unchanged.
                if(n_pn_unreads > 0) {
                    int n_prev = -1;
                    try {
                        n_prev = Integer.parseInt(notif_text);
                    } catch(Exception ex) {}

                    if(n_prev == -1) {
                        set_default_icon();
                        return;
                    } else {
                        notif_text = Integer.toString(n_prev+n_pn_unreads);
                    }
                }

                // No unread
                if(notif_text.equals("0")) {
                    set_default_icon();
                    return;
                }

                // Decode image
                Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.ic_mail_outline);
                // The envelope drawable is decoded again on each call to draw the badged copy.
                if(bitmap == null) {
                    set_default_icon();
                    return;
                }

                // Image is ready, compute the overlay dimensions
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();

                // Icons of 10 pixels or less in either dimension are left undecorated because the
                // offsets below would leave no room for text.
                if(width <= 10 || height <= 10) {
                    set_default_icon();
                    return;
                }

                // The canvas is widened to fit the badge: a 48 by 48 icon with "3" gets a width
                // offset of round(48/6) = 8, with "12" round(48/4) = 12, and a height offset of
                // round(48/5) = 10.
                int width_offset = (notif_text.length() == 1 ? (int)Math.round(width / 6.0) : (int)Math.round(width / 4.0));
                if(width_offset < 0) width_offset = 0;
                int height_offset = (int)Math.round(height / 5.0);
                if(height_offset < 0) height_offset = 0;

                // The text is half the icon height minus 4 pixels, so 48 gives 20; a value of zero
                // or less aborts the badge.
                int text_height = (int)Math.round(height / 2.0) - 4;
                if(text_height <= 0) {
                    set_default_icon();
                    return;
                }

                // The new bitmap for 48 by 48 and one digit is 56 by 58, with the icon drawn 10
                // pixels lower to leave room for the badge on top.
                bitmap_tv_community = Bitmap.createBitmap(width + width_offset, height + height_offset, Bitmap.Config.ARGB_8888);
                if(bitmap_tv_community == null) {
                    set_default_icon();
                    return;
                }
                Canvas dest = new Canvas(bitmap_tv_community);

                // Create filter for drawing
                Paint filter = new Paint();
                Paint filter2 = new Paint();
                Paint filter3 = new Paint();
                // SRC_IN recolours only the icon's opaque pixels with the grey tint, keeping its
                // shape.
                filter.setColorFilter(new PorterDuffColorFilter(inactive_color, PorterDuff.Mode.SRC_IN));
                filter3.setColor(red_color);
                filter3.setStyle(Paint.Style.FILL);
                filter2.setColor(white_color);
                filter2.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                filter2.setTextSize(text_height);
                filter2.setAntiAlias(true);
                filter2.setTextAlign(Paint.Align.LEFT);

                // Width for text
                float text_width = filter2.measureText(notif_text) + 4;
                // save and restore frame the drawing so the canvas state is unchanged afterwards.
                dest.save();
                dest.drawBitmap(bitmap, 0,height_offset, filter);

                // The badge spans from the icon width minus the measured text width plus the
                // offset to 2 pixels short of the right edge, and from y 1 to text height plus 5;
                // the text baseline sits at text height, inside that box.
                dest.drawRoundRect(new RectF((int)(width - text_width) + width_offset, 1, width+width_offset-2,text_height+5), 5, 5, filter3);
                dest.drawText(notif_text, (width - text_width) + width_offset + 1, text_height, filter2);
                dest.restore();
                // The tab stores the bitmap as well, so it keeps the badged icon when it redraws.
                tab_community.set_bitmap_icon(bitmap_tv_community);
                // View changes are posted to the UI thread; the colour filter is removed so the
                // red and white badge keeps its colours.
                self_activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        community_iview.setImageBitmap(bitmap_tv_community);
                        community_iview.setColorFilter(null);
                    }
                });
                return;
            }

            // Sets the default icon (accepts null)
            private void set_default_icon() {
                // Passing null to the tab drops any stored badge; the view is then reset on the UI
                // thread to the grey-tinted resource icon.
                if(tab_community != null)
                    tab_community.set_bitmap_icon(null);

                color_filter_default = ContextCompat.getColor(FlightPlansActivity.this.getApplicationContext(), R.color.menu_enable_grey);
                FlightPlansActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(community_iview != null) {
                            community_iview.setImageResource(R.drawable.ic_mail_outline);
                            community_iview.setColorFilter(color_filter_default);
                        }
                    }
                });
            }

            // Returns the (estimated) number of unread latest newsletters
            // Returns -1 if the preferences or the current AIRAC are not available,
            // otherwise 0 when in doubt, so that reads are never invalidated.
            private int get_latest_newsletter() {
                // Returns 0 when the stored delivered cycle equals or is newer than the current
                // one, and +1 when the loop finds a different cycle whose entry passes test_url.
                SharedPreferences def_spref = PreferenceManager.getDefaultSharedPreferences(FlightPlansActivity.this.getApplicationContext());
                if(def_spref == null) return -1;

                String latest_delivered = def_spref.getString("am_hsettings_newsletter_last", "");

                // get_car(0) provides the cycle the search starts from; the loop walks backwards
                // from it with dec_airac.
                String cur_airac = app.nat_hnd.get_car(0);
                if(cur_airac == null || cur_airac.equals("")) return -1;
                if(latest_delivered.equals(cur_airac)) return 0;
                else if(!latest_delivered.equals("")) {
                    int airac_ret = AirMateApplication.airac_gt(latest_delivered, cur_airac);
                    if(airac_ret > 0) {
                        // Whatever, the last delivered was in the future, that should mean
                        // that we already downloaded the latest greates and that nothing more is
                        // to read.
                        return 0;
                    }
                }

                // Look for a reachable newsletter, going back at most 5 AIRAC cycles
                boolean found = false;
                // At most five cycles are tried; the loop stops on a missing or malformed entry
                // from get_nlu, on a passing test_url, or once it steps past the last delivered
                // cycle.
                for(int i = 0; i < 5; i++) {
                    String[] ret = app.nat_hnd.get_nlu(cur_airac);
                    if(ret == null || ret.length != 2) break;
                    String url_nlu = ret[0];
                    String update_date = ret[1];
                    if(url_nlu.equals("") || update_date.equals("")) break;
                    if(AirMateApplication.test_url(url_nlu, update_date)) {
                        found = true;
                        break;
                    }

                    // An empty result from dec_airac ends the search with nothing found.
                    cur_airac = AirMateApplication.dec_airac(cur_airac);
                    if(cur_airac.equals("")) break;
                    if(!latest_delivered.equals("") && AirMateApplication.airac_gt(latest_delivered, cur_airac) > 0)
                        break;
                }
                // Without a hit the cycle is blanked, so the method falls to the final return of
                // 0.
                if(!found) cur_airac = "";

                // The found cycle is published on app.next_airac_nl before the result is returned;
                // only a cycle other than the delivered one counts as unread.
                if(!cur_airac.equals("")) {
                    app.next_airac_nl = cur_airac;
                    if(cur_airac.equals(latest_delivered)) return 0;
                    else return +1;
                }

                return 0;
            }
        });

        // Everything above runs on this thread; only the view updates go through runOnUiThread.
        th.start();
    }

    // PURPOSE : Run thumbnails generation for flight plans regarding map view
    private void run_thumbnails_generation() {
        // Only plans whose get_thumbnail returns null are queued, so plans with a cached image are
        // skipped.
        if(flights != null) {
            ArrayList<AirMateFlight> actual_fpl = new ArrayList<>();
            for(int i = 0; i < flights.size(); i++) {

                // Check for cached thumbnails
                if(flights.get(i).get_thumbnail(this) == null)
                    actual_fpl.add(flights.get(i));
            }

            if (actual_fpl.size() > 0) {
                // Stop existing generator to prevent parallel access
                if (this.thumbnails_generator != null) {
                    // A running task is cancelled before a new one is built so two tasks never
                    // render into the shared hidden view at once.
                    if (thumbnails_generator.getStatus() == AsyncTask.Status.RUNNING)
                        thumbnails_generator.cancel(true);
                    thumbnails_generator = null;
                }

                if (this.thumbnails_mapview != null) {
                    // Run generate the necessary thumbnails
                    this.thumbnails_generator = new MapThumbnailGeneratorTask(app, getApplicationContext(),
                            this, this.thumbnails_mapview);
                    // After generation, cleanup_thumbnails receives the current flights list,
                    // which is used to remove thumbnails no longer needed.
                    thumbnails_generator.setOnThumbnailGenerationCompletedListener(new MapThumbnailGeneratorTask.OnThumbnailGenerationCompletedListener() {
                        @Override
                        public void onGenerationFinished(int result) {
                            if(flights != null) {
                                // Clean up unnecessary thumbnails
                                MapThumbnailGeneratorTask.cleanup_thumbnails(getApplicationContext(), flights);
                            }
                        }
                    });
                    // The thread pool executor lets this task run alongside the loader task
                    // instead of waiting behind it on the serial executor.
                    thumbnails_generator.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, actual_fpl);
                }
            }

        }
    }

    // PURPOSE : This method will register necessary callbacks for necessary buttons
    private void setup_clickable_items() {
        // New flight plan
        View.OnClickListener showAddDialog = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add button is disabled while a load or online add is running, so this click
                // only fires when the list is ready.
                handle_add_flight_plan();
            }
        };

        // Display edit help
        final Resources res = getResources();
        // The edit button only shows a short help toast; actual edit options come from a long
        // press on a row.
        View.OnClickListener showEditDialog = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Display the edit help dialog
                Toast.makeText(FlightPlansActivity.this,
                        res.getString(R.string.flights_edit_help_text),
                        Toast.LENGTH_SHORT).show();
            }
        };

        // Add clickable callback to the tab bar assets
        tv_add.setOnClickListener(showAddDialog);
        tv_edit.setOnClickListener(showEditDialog);

        // OnClickListener for Swipe actions
        ocl_swipe = new View.OnClickListener() {
            // Shared by every row's swipe buttons; the adapter receives it in
            // setup_flight_plans_list.
            @Override
            public void onClick(View v) {
                // Position and action are read from view tags keyed by two string resource ids; a
                // view without both tags is ignored.
                Integer airport_pos = (Integer)v.getTag(R.string.plates_all_airports);
                FlightSwipeArrayAdapter.FlightPlanAction action =
                        (FlightSwipeArrayAdapter.FlightPlanAction)v.getTag(R.string.plates_preferred);

                if(airport_pos == null || action == null) return;
                AirMateFlight af = adapter_lv.getItem(airport_pos);
                if(af == null) return;

                handleFlightPlanAction(airport_pos, action);
            }
        };

        // Start flying button
        button_start_flight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handle_start_flying();
            }
        });
    }

    // PURPOSE : Handles a flight plan action associated with the double swipe request
    private void handleFlightPlanAction(int fp_index, FlightSwipeArrayAdapter.FlightPlanAction action) {
        // Terms of use refusal blocks every swipe action and shows the disclaimer form again,
        // which also offers to accept.
        final Resources res = getResources();

        // Block usage in case of missing agreement with the Terms of Use
        if(app.refused_tos) {
            info_dialog_box(FlightPlansActivity.this, res.getString(R.string.title_disclaimer),
                    res.getString(R.string.text_disclaimer), 0, true);
            app.disclaimer_shown = true;
            return;
        }

        switch(action) {
            case Delete: {
                // Swipe deletion always goes through the confirmation dialog by passing false.
                handle_delete_flight_plan(fp_index, false);
                break;
            }
            case Copy: {
                handle_copy_flight_plan(fp_index);
                break;
            }
            case Revert: {
                handle_copy_inverted_flight_plan(fp_index);
                break;
            }
            default: {}
        }
    }

    // PURPOSE : This method will setup the view for the flight plans list view
    private void setup_flight_plans_list() {
        // A new adapter is built on each completed load; it wraps the flights list itself, so
        // later add, remove and sort calls only need notifyDataSetChanged.
        adapter_lv = new FlightSwipeArrayAdapter(this.flights, this, airports, app, ocl_swipe);

        lv_flights.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                handle_click_flight_plan(position);
            }
        });
        // Returning true consumes the long press so no normal click follows it.
        lv_flights.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View v, int value, long id) {
                display_edit_selection_dialog(value);
                return true;
            }
        });
        lv_flights.setAdapter(adapter_lv);
    }

    // Thumbnails generation finished
    private void thumbnails_updated() {
        // Called from the thumbnail broadcast receiver, which runs on the UI thread.
        if(adapter_lv != null) {
            adapter_lv.notifyDataSetChanged();
        }
    }

    // PURPOSE : Handle when a flight plan is clicked to be loaded and edited
    private void handle_click_flight_plan(int position) {
        final Resources res = getResources();

        // Block usage in case of missing agreement with the Terms of Use
        if(app.refused_tos) {
            info_dialog_box(FlightPlansActivity.this, res.getString(R.string.title_disclaimer),
                    res.getString(R.string.text_disclaimer), 0, true);
            app.disclaimer_shown = true;
            return;
        }

        // A null item, for example a stale position, ends the method without opening the editor.
        AirMateFlight flight_plan = adapter_lv.getItem(position);
        if(flight_plan == null) return;

        // A plan holding only a temporary route string gets its route built from it before
        // editing, and the temporary string is then cleared so this runs once.
        if(!flight_plan.temporary_route.equals("") && flight_plan.route.equals("")) {
            flight_plan.set_route_from_str(app.nat_hnd, flight_plan.temporary_route);
            flight_plan.temporary_route = "";
        }

        // Transfer data to the editor and get ready to launch
        app.current_flight_editor = flight_plan;
        // The plan reaches the editor through app.current_flight_editor, not through intent
        // extras.
        Intent newIntent = new Intent(FlightPlansActivity.this, FlightPlanEditActivity.class);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The modal loading dialog stays until onResume removes it when the user returns.
        this.display_loading_dialog(true);
        startActivity(newIntent);
    }

    // PURPOSE : Handle the addition of a new flight plan, default values will be assigned
    private void handle_add_flight_plan() {
        final Resources res = getResources();

        // Block usage in case of missing agreement with the Terms of Use
        if(app.refused_tos) {
            info_dialog_box(FlightPlansActivity.this, res.getString(R.string.title_disclaimer),
                    res.getString(R.string.text_disclaimer), 0, true);
            app.disclaimer_shown = true;
            return;
        }

        // The name is empty and the description uses the default name resource.
        AirMateFlight af = new AirMateFlight();
        af.name = "";
        af.description = res.getString(R.string.flights_default_name);

        // Online, the add button is disabled and the inline loading view shown while ufp runs on
        // the UI thread, first with online sync, then again without it if that fails.
        if(syncFlights && app.is_network_available()) {
            tv_add.setEnabled(false);
            tv_add.setClickable(false);
            this.display_loading_dialog(false);
            if (app.nat_hnd.ufp(af, true)) {
                // New plans are inserted at index 0 so they appear first until the next sort.
                flights.add(0, af);
                adapter_lv.notifyDataSetChanged();
            } else {
                if (app.nat_hnd.ufp(af, false)) { // Fall back to a local flight plan if the online sync failed
                    flights.add(0, af);
                    adapter_lv.notifyDataSetChanged();
                }
            }
            tv_add.setEnabled(true);
            tv_add.setClickable(true);
            this.remove_loading_dialog(false);
        } else {
            // Offline or with sync disabled, only the ufp call with false is made; a false return
            // leaves the list unchanged.
            if(app.nat_hnd.ufp(af, false)) {
                flights.add(0, af);
                adapter_lv.notifyDataSetChanged();
            }
        }
    }

    // PURPOSE : This method will create a copy of a flight plan with inverted origin and destination parameters
    private void handle_copy_inverted_flight_plan(int position) {
        // A null item for the position returns without creating anything.
        AirMateFlight old_fp = adapter_lv.getItem(position);
        if(old_fp == null) return;

        // Will keep almost every value
        AirMateFlight af = new AirMateFlight();
        // An id of -1 marks the copy as new; sharing, seats, filing date, state and status are
        // reset to 0 rather than copied.
        af.id = -1;
        af.description = old_fp.description;
        // The name is built from the waypoint names in reverse, for example origin A and
        // destination B gives "B - A"; alt1 and alt2 are not set here, unlike in
        // handle_copy_flight_plan.
        af.name = old_fp.destination_wpt.name + " - " + old_fp.origin_wpt.name;
        af.type = old_fp.type;
        af.origin = old_fp.destination;
        af.origin_wpt = old_fp.destination_wpt;
        af.destination = old_fp.origin;
        af.destination_wpt = old_fp.origin_wpt;
        af.level = old_fp.level;
        af.speed = old_fp.speed;
        af.access_rights = 0;
        af.free_seats = 0;
        af.endurance = old_fp.endurance;
        af.pax = old_fp.pax;
        af.fpl_date = 0;
        af.broadcast = old_fp.broadcast;
        af.state = 0;
        af.flags = old_fp.flags;
        af.flight_duration_hhmm = old_fp.flight_duration_hhmm;
        af.flight_duration = old_fp.flight_duration;
        af.distance = old_fp.distance;
        af.flight_date = old_fp.flight_date;
        af.is_defined = old_fp.is_defined;
        af.fpl_status = 0;

        // Revert path first (for altitude purposes)
        for(int i = old_fp.path.size() - 1; i >= 0; i--) {
            af.path.add(old_fp.path.get(i));
        }

        // Revert path string first (for on-map display purposes)
        for(int i = old_fp.path_str.size() - 1; i >= 0; i--) {
            af.path_str.add(old_fp.path_str.get(i));
        }

        // Revert path string real (for on-map display purposes, real calculated great-circle)
        for(int i = old_fp.path_str_real.size() - 1; i >= 0; i--) {
            af.path_str_real.add(old_fp.path_str_real.get(i));
        }

        // Revert waypoints in route
        for(int i = old_fp.path_wpts.size() - 1; i >= 0; i--) {
            af.path_wpts.add(old_fp.path_wpts.get(i));
        }

        // Revert route string
        if(!old_fp.route.isEmpty()) {
            // Tokens split on runs of whitespace are joined back in reverse with single spaces, so
            // "A  B C" becomes "C B A".
            String[] toks = old_fp.route.split("\\s+");
            StringBuilder route_str = new StringBuilder(old_fp.route.length());
            for(int i = toks.length - 1; i >= 0; i-- ) {
                if(i < toks.length - 1) route_str.append(" ");
                route_str.append(toks[i]);
            }
            af.route = route_str.toString();
        } else {
            if(!old_fp.temporary_route.isEmpty()) {
                // With no route but a temporary route string, the reversed route is built from
                // that string through set_route_from_reverse_str.
                af.set_route_from_reverse_str(app.nat_hnd, old_fp.temporary_route);
            }
        }

        // Sync online only if the user agreed to use the online sync feature and a network is available
        boolean sync_online = syncFlights && app.is_network_available();
        if(app.nat_hnd.ufp(af, sync_online)) {
            // The copy is inserted at the source position, pushing the original down by one row;
            // it is added only if ufp returns true.
            flights.add(position, af);
            adapter_lv.notifyDataSetChanged();
        }
    }

    // PURPOSE : This method will create a copy of a flight plan with default parameters (current date for instance)
    private void handle_copy_flight_plan(int position) {
        // A null item for the position returns without copying.
        AirMateFlight old_fp = adapter_lv.getItem(position);
        if(old_fp == null) return;

        // Will keep almost every value
        final Resources res = getResources();
        AirMateFlight af = new AirMateFlight();
        af.id = -1;
        af.description = old_fp.description;
        // The copy of a plan named "X" gets the copy prefix resource, a space and "X".
        af.name = res.getString(R.string.copy_of) + " " + old_fp.name;
        af.type = old_fp.type;
        af.origin = old_fp.origin;
        af.origin_wpt = old_fp.origin_wpt;
        af.destination = old_fp.destination;
        af.destination_wpt = old_fp.destination_wpt;
        af.alt1 = old_fp.alt1;
        af.alt2 = old_fp.alt2;
        af.level = old_fp.level;
        af.speed = old_fp.speed;
        // Unlike the reversed copy, the route, both alternates and the temporary route are carried
        // over unchanged.
        af.route = old_fp.route;
        af.access_rights = 0;
        af.free_seats = 0;
        af.endurance = old_fp.endurance;
        af.pax = old_fp.pax;
        af.fpl_date = 0;
        af.broadcast = old_fp.broadcast;
        af.state = 0;
        af.flags = old_fp.flags;
        af.flight_duration_hhmm = old_fp.flight_duration_hhmm;
        af.flight_duration = old_fp.flight_duration;
        af.distance = old_fp.distance;
        af.flight_date = old_fp.flight_date;
        af.is_defined = old_fp.is_defined;
        af.fpl_status = 0;

        // Copy path items
        af.path.addAll(old_fp.path);
        af.path_str.addAll(old_fp.path_str);
        af.path_str_real.addAll(old_fp.path_str_real);
        af.path_wpts.addAll(old_fp.path_wpts);
        af.temporary_route = old_fp.temporary_route;

        // Sync online only if the user agreed to use the online sync feature and a network is available
        boolean sync_online = syncFlights && app.is_network_available();
        // The same sync rule as the reversed copy applies: online only when sync is enabled and a
        // network is present.
        if(app.nat_hnd.ufp(af, sync_online)) {
            flights.add(position, af);
            adapter_lv.notifyDataSetChanged();
        }
    }

    /**
     * Carries a row position into a dialog's callback; set before the dialog shows and reset to -1
     * once the callback reads it.
     */
    private int current_sel_dialog_pos;     // Will hold the index of the selected flight plan temporarily (for dialogs)

    // PURPOSE : This method will delete a selected flight plan
    private void handle_delete_flight_plan(int position, boolean confirmation) {
        // A negative position, such as the -1 left after a dialog cleared current_sel_dialog_pos,
        // is ignored.
        if(position < 0) return;

        // Without confirmation, only the question is shown; the Yes handler calls this method
        // again with true using the stored position.
        if(!confirmation) {
            final Resources res = getResources();
            AlertDialog.Builder builder = new AlertDialog.Builder(FlightPlansActivity.this);
            builder.setTitle(res.getString(R.string.flights_delete_confirm_title));
            builder.setMessage(res.getString(R.string.flights_delete_confirm_text));
            builder.setPositiveButton(res.getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    dialog.dismiss();
                    handle_delete_flight_plan(current_sel_dialog_pos, true);
                    current_sel_dialog_pos = -1;
                }
            });
            builder.setNegativeButton(res.getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    dialog.dismiss();
                }
            });
            current_sel_dialog_pos = position;
            AlertDialog dialog = builder.create();
            dialog.show();
            return;
        }

        // The row is looked up through the adapter, which wraps the flights list, so the index
        // matches the remove call below.
        AirMateFlight af = adapter_lv.getItem(position);
        if(af == null) return;
        // State 3 is set on the flight object before ufp is called; the row is removed only when
        // ufp returns true.
        af.state = 3;
        if(app.nat_hnd.ufp(af, syncFlights && app.is_network_available())) {
            flights.remove(position);
            adapter_lv.notifyDataSetChanged();
        }
    }

    // PURPOSE : Creates a dialog to display edit options (EDIT, DELETE, COPY, REVERT)
    private void display_edit_selection_dialog(int position) {
        final Resources res = getResources();

        // Block usage in case of missing agreement with the Terms of Use
        if(app.refused_tos) {
            info_dialog_box(FlightPlansActivity.this, res.getString(R.string.title_disclaimer),
                    res.getString(R.string.text_disclaimer), 0, true);
            app.disclaimer_shown = true;
            return;
        }

        // Stored so the item callback still knows the row after the list dialog closes.
        current_sel_dialog_pos = position;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
            }
        });
        // The list order defines the indices the callback switches on: 0 edit, 1 revert, 2 copy, 3
        // delete; reordering one requires reordering the other.
        ArrayList<String> list = new ArrayList<>();
        list.add(res.getString(R.string.edit));
        list.add(res.getString(R.string.revert));
        list.add(res.getString(R.string.copy));
        list.add(res.getString(R.string.delete));

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(
                FlightPlansActivity.this,
                android.R.layout.simple_list_item_1,
                android.R.id.text1,
                list);
        builder.setAdapter(arrayAdapter,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int action_pos) {
                        // The position is read and cleared before dispatch; delete later stores it
                        // again for its own confirmation dialog.
                        int position = current_sel_dialog_pos;
                        current_sel_dialog_pos = -1;

                        switch(action_pos) {
                            case 0: {
                                // EDIT
                                handle_click_flight_plan(position);
                                break;
                            }
                            case 1: {
                                // Revert
                                handle_copy_inverted_flight_plan(position);
                                break;
                            }
                            case 2: {
                                // Duplicate
                                handle_copy_flight_plan(position);
                                break;
                            }
                            case 3: {
                                // Delete
                                handle_delete_flight_plan(position, false);
                                break;
                            }
                            default: {}
                        }
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    // PURPOSE : This method will setup the listeners for both main menu bars
    private void setup_main_menu() {
        // Selection and reselection route to the same handler, so tapping the tab that is already
        // selected still acts.
        bottom_menu_1.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelected(@IdRes int tabId) {
                handle_menu_click(tabId);
            }
        });
        bottom_menu_1.setOnTabReselectListener(new OnTabReselectListener() {
            @Override
            public void onTabReSelected(@IdRes int tabId) {
                handle_menu_click(tabId);
            }
        });

        // The second bar gets the same pair of listeners; only the visible, clickable bar receives
        // taps.
        bottom_menu_2.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelected(@IdRes int tabId) {
                handle_menu_click(tabId);
            }
        });
        bottom_menu_2.setOnTabReselectListener(new OnTabReselectListener() {
            @Override
            public void onTabReSelected(@IdRes int tabId) {
                handle_menu_click(tabId);
            }
        });
    }

    // PURPOSE : Handle when a button is pressed in specific activity
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sets app.back_exit_pressed and finishes this activity before the default key
        // handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            app.back_exit_pressed = true;
            finish();
        }

        return super.onKeyDown(keyCode, event);
    }

    // PURPOSE : Handles the 'Start flying button' clicks
    private void handle_start_flying() {
        final Resources res = getResources();

        // Block usage in case of missing agreement with the Terms of Use
        if (app.refused_tos) {
            info_dialog_box(FlightPlansActivity.this, res.getString(R.string.title_disclaimer),
                    res.getString(R.string.text_disclaimer), 0, true);
            app.disclaimer_shown = true;
            return;
        }

        // A blank plan is placed in app.current_flight_editor and the extra flight_plan_id -1 goes
        // with the intent.
        Intent newIntent = new Intent(FlightPlansActivity.this, NavigationActivity.class);

        // Put in current flight editor a new blank flight plan and will choose that one by default
        AirMateFlight af = new AirMateFlight();
        af.name = "";
        af.description = res.getString(R.string.flights_default_name);
        app.current_flight_editor = af;

        newIntent.putExtra("flight_plan_id", -1);

        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        this.display_loading_dialog(true);
        startActivity(newIntent);
    }

    // PURPOSE : Handles the 'Community' menu item
    private void handle_community() {
        // No terms of use check is made before opening the community screen, unlike the guarded
        // tabs in handle_menu_click.
        Intent newIntent = new Intent(FlightPlansActivity.this, CommunityActivity.class);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        this.display_loading_dialog(true);
        startActivity(newIntent);
    }

    /**
     * Recreated on each search dialog; handle_search_clicked reads its text when searching.
     */
    private AutoCompleteTextView actview_airport;   // AutoComplete text view for the search airport dialog
    // PURPOSE : This method will create search dialog box that will search for airports
    private void handle_search() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        final Resources resources = getResources();

        TextView tv = new TextView(this);
        actview_airport = new AutoCompleteTextView(this);
        airport_search_dialog_resnb = new TextView(this);

        // Margins are converted from dp to pixels; at a density of 2.0, 5 dp gives 10 px and 10 dp
        // gives 20 px.
        final int margin_sides = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, resources.getDisplayMetrics()));
        final int margin_top_bottom = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, resources.getDisplayMetrics()));

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(margin_sides, margin_top_bottom, margin_sides, margin_sides);
        tv.setLayoutParams(lp);

        lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(margin_sides, margin_sides, margin_sides, margin_sides);
        actview_airport.setLayoutParams(lp); actview_airport.setHint(resources.getString(R.string.airport_search_hint));
        airport_search_dialog_resnb.setLayoutParams(lp);
        airport_search_dialog_resnb.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

        // The visible-password variation with no suggestions keeps the keyboard from
        // autocorrecting airport codes.
        actview_airport.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        alert.setTitle(resources.getString(R.string.title_airport_search));
        tv.setText(resources.getString(R.string.text_airport_search));
        alert.setIcon(R.drawable.ic_search);

        // On each change the matching count is shown; an empty entry or missing airport data
        // returns -1, displayed as 0 with the plural unit.
        final TextWatcher tw = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String typed = s.toString().trim();
                int count_procedures = get_airport_code(typed);
                Resources res = getResources();
                if(count_procedures == -1) count_procedures = 0;
                String unit = (count_procedures == 1 ? res.getString(R.string.airport).toLowerCase() : res.getString(R.string.airports).toLowerCase());
                airport_search_dialog_resnb.setText(count_procedures + " " + unit);
            }

            @Override
            public void afterTextChanged(Editable s) {}
        };
        actview_airport.addTextChangedListener(tw);
        // Returning false lets the default editor action handling continue after the search runs.
        actview_airport.setOnEditorActionListener( new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    handle_search_clicked();
                }
                return false;
            }
        });
        actview_airport.setSingleLine(true);
        actview_airport.setMaxLines(1);
        actview_airport.setLines(1);

        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.addView(tv); ll.addView(actview_airport); ll.addView(airport_search_dialog_resnb);
        alert.setView(ll);

        // The placeholder listeners only create the buttons; their real handlers are set after
        // show.
        DialogInterface.OnClickListener clk = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        };
        alert.setPositiveButton(resources.getString(R.string.search), clk);
        alert.setNegativeButton(resources.getString(R.string.cancel), clk);

        airport_search_dialog = alert.create();
        // Any way of closing the dialog returns the menu to its neutral tab.
        airport_search_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                deselect_menu(cur_menu);
            }
        });
        airport_search_dialog.show();

        // Replacing the button's view listener after show keeps the dialog open on an invalid
        // code, since handle_search_clicked dismisses it itself only when a search proceeds.
        airport_search_dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handle_search_clicked();
            }
        });
        airport_search_dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deselect_menu(cur_menu);
                airport_search_dialog.dismiss();
            }
        });
    }

    // PURPOSE : Handle the result from the airport search activity
    @Override
    protected void onActivityResult (int request_code, int result_code, Intent data) {
        // Only results from the search activity with RESULT_OK and a non-empty result_code extra
        // open the airport view.
        if(request_code == RESULT_AIRPORT_SEARCH) {
            if (result_code == RESULT_OK) {
                if (data.getExtras() != null) {
                    String airport_code = data.getExtras().getString("result_code", "");
                    if (!airport_code.equals("")) {
                        // 1. Make sure we clear the top activity
                        // 2. Reuse the existing instance if it is on top
                        Intent newIntent = new Intent(FlightPlansActivity.this, AirportViewActivity.class);
                        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        newIntent.putExtra("code", airport_code);
                        this.display_loading_dialog(true);
                        startActivity(newIntent);
                    }
                }
            }
        }
    }

    // PURPOSE : Handle the 'Search' button after a new entry digitation
    private void handle_search_clicked() {
        // Rescans the typed text so found_code matches this exact entry.
        String old_airport_text = actview_airport.getText().toString();
        int count_procedures = get_airport_code(old_airport_text);
        // Zero matches shows the invalid code alert; -1 from an empty entry or missing data takes
        // the else branch below.
        if (count_procedures == 0) {
            Resources resources = getResources();
            info_dialog_box(FlightPlansActivity.this,
                    resources.getString(R.string.errtitle_invalid_airport_code),
                    String.format(resources.getString(R.string.errtext_invalid_airport_code), old_airport_text),
                    2, false);
        } else {
            // found_code keeps its last value when a count is not 1, so both the count and a
            // non-null code are checked before opening a single airport.
            if (count_procedures == 1 && found_code != null) {
                airport_search_dialog.dismiss();
                Intent newIntent = new Intent(FlightPlansActivity.this, AirportViewActivity.class);

                // 1. Make sure we clear the top activity
                // 2. Reuse the existing instance if it is on top
                newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                newIntent.putExtra("code", found_code);
                this.display_loading_dialog(true);
                startActivity(newIntent);
            } else {
                // Several matches, or -1, open the list search with the trimmed text as prefix and
                // wait for its result in onActivityResult.
                airport_search_dialog.dismiss();
                Intent newIntent = new Intent(FlightPlansActivity.this, AirportSearchActivity.class);
                newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                newIntent.putExtra("prefix", old_airport_text.trim());
                startActivityForResult(newIntent, RESULT_AIRPORT_SEARCH);
            }
        }
    }

    // PURPOSE : Returns the number of airports that the specified term matches
    private int get_airport_code(String txt) {
        // Matching is case-insensitive and counts airports, keeping the first match's code.
        txt = txt.trim().toLowerCase();
        if(txt.equals("")) {
            return -1;
        }

        if(airports == null) {
            return -1;
        }

        int count = 0; String found = null;
        for(int i = 0; i < airports.length; i++) {
            String ap_code = airports[i].code.toLowerCase();
            boolean valid_found;

            // Three characters match a code prefix or an exact IATA code, so "abc" finds codes
            // starting with it and an airport whose IATA is "abc"; one, two or four characters
            // match code prefixes only; longer text also searches names.
            if (txt.length() == 3) {
                valid_found = (ap_code.startsWith(txt) || airports[i].iata.toLowerCase().equals(txt));
            } else if(txt.length() <= 4) {
                valid_found = (ap_code.startsWith(txt));
            } else {
                valid_found = (ap_code.startsWith(txt) || airports[i].name.toLowerCase().contains(txt));
            }

            if(valid_found) {
                count++;
                if(found == null) {
                    found = airports[i].code;
                }
            }
        }
        // Only when no code, IATA or name match exists does a second pass match city name
        // prefixes.
        if(count == 0) {
            for(int i = 0; i < airports.length; i++) {
                boolean valid_found;
                valid_found = airports[i].city.toLowerCase().startsWith(txt);
                if(valid_found) {
                    count++;
                    if(found == null)
                        found = airports[i].code;
                }
            }
        }

        // found_code is updated only for a unique match.
        if(count == 1) found_code = found;
        return count;
    }

    // PURPOSE : Changes the active menu to the one provided in parameter
    private void change_menu(int menu) {
        // The hidden bar is also made unclickable so taps cannot reach it; any other id leaves
        // both bars and cur_menu unchanged.
        if(menu == R.id.bottom_menu_2) {
            bottom_menu_1.setClickable(false);
            bottom_menu_1.setVisibility(View.INVISIBLE);
            deselect_menu(R.id.bottom_menu_2);
            bottom_menu_2.setVisibility(View.VISIBLE);
            bottom_menu_2.setClickable(true);
            cur_menu = menu;
        } else if(menu == R.id.bottom_menu_1) {
            bottom_menu_2.setClickable(false);
            bottom_menu_2.setVisibility(View.INVISIBLE);
            deselect_menu(R.id.bottom_menu_1);
            bottom_menu_1.setVisibility(View.VISIBLE);
            bottom_menu_1.setClickable(true);
            cur_menu = menu;
        }
    }

    // Deselect menu item
    private void deselect_menu(int menu) {
        // Selects the neutral tab of the given bar, menutab_more or menutab_planes, without
        // animation, with callbacks muted so the selection does not navigate.
        disable_menu_callback = true;
        if(menu == R.id.bottom_menu_1) {
            BottomBarTab btab = bottom_menu_1.getTabWithId(R.id.menutab_more);
            bottom_menu_1.getCurrentTab().deselect(false);
            btab.select(false);
            bottom_menu_1.handleBackgroundColorChange(btab, false);
            bottom_menu_1.updateSelectedTab(btab.getIndexInTabContainer());
        } else if(menu == R.id.bottom_menu_2) {
            BottomBarTab btab = bottom_menu_2.getTabWithId(R.id.menutab_planes);
            bottom_menu_2.getCurrentTab().deselect(false);
            btab.select(false);
            bottom_menu_2.handleBackgroundColorChange(btab, false);
            bottom_menu_2.updateSelectedTab(btab.getIndexInTabContainer());
        }
        // Restored to false even if it was already false on entry.
        disable_menu_callback = false;
    }


    @Override
    protected void onPause() {
        // Pairs with the registration in onResume.
        super.onPause();

        // Unregister callback from local broadcast receiver
        if (receiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(receiver);
        }
    }

    // PURPOSE : This method will handle when the user clicks a menu item of any page
    private void handle_menu_click(int tabId) {
        // Ignored while menus change programmatically; refusal of the terms of use blocks only the
        // search, history and maps tabs.
        if(disable_menu_callback)
            return;

        // Block usage in case of missing agreement with the Terms of Use
        if (app.refused_tos && (tabId == R.id.menutab_search || tabId == R.id.menutab_history || tabId == R.id.menutab_maps)) {
            final Resources res = getResources();
            info_dialog_box(this, res.getString(R.string.title_disclaimer),
                    res.getString(R.string.text_disclaimer), 0, true);
            app.disclaimer_shown = true;
            return;
        }

        // The more and previous tabs switch between the two bars instead of opening a screen.
        if(tabId == R.id.menutab_more) {
            change_menu(R.id.bottom_menu_2);
        } else if(tabId == R.id.menutab_previous) {
            change_menu(R.id.bottom_menu_1);
        } else if(tabId == R.id.menutab_settings) {
            Intent newIntent = new Intent(FlightPlansActivity.this, SettingsActivity.class);
            newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(newIntent);
        } else if(tabId == R.id.menutab_search) {
            this.handle_search();
        } else if(tabId == R.id.menutab_history) {
            Intent newIntent = new Intent(FlightPlansActivity.this, HistoryActivity.class);
            newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(newIntent);
        } else if(tabId == R.id.menutab_community) {
            this.handle_community();
        } else if(tabId == R.id.menutab_maps) {
            Intent newIntent = new Intent(FlightPlansActivity.this, PlatesCountryListActivity.class);
            newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            this.display_loading_dialog(true);
            startActivity(newIntent);
        } else if(tabId == R.id.menutab_events) {
            // Events require a network; otherwise an alert is shown and the tab deselected.
            if(app.is_network_available()) {
                Intent newIntent = new Intent(FlightPlansActivity.this, EventsActivity.class);
                newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(newIntent);
            } else {
                final Resources res = getResources();
                info_dialog_box(this, res.getString(R.string.plates_errtitle_no_network),
                        res.getString(R.string.text_no_network_generic),
                        2, false);
                this.deselect_menu(cur_menu);
            }
        } else if(tabId == R.id.menutab_planes) { // Special button
            // On page 2 the planes tab also serves as the neutral tab used by deselect_menu.
            Intent newIntent = new Intent(FlightPlansActivity.this, AircraftsActivity.class);
            newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(newIntent);
        }
    }

    // PURPOSE : Returns true if the downloads page should be shown
    private boolean should_show_downloads_management() {
        // Loads topographic maps when none are cached; no maps, no user country, or no get_itm
        // result means the page is not offered.
        if(app.topographic_maps == null) {
            app.topographic_maps = app.nat_hnd.get_tm(app.is_network_available());
            if(app.topographic_maps == null)
                return false;
        }
        if(user_country_code.equals("")) return false;

        AirMateTopographicMap[] itms = this.app.nat_hnd.get_itm();
        if(itms == null) return false;

        // Not shown if a map of the user's country is already installed
        for(int i = 0; i < app.topographic_maps.length; i++) {
            // A map for the user's country whose id appears among the get_itm entries hides the
            // page; the comparison trims and lower-cases the map's country.
            if(app.topographic_maps[i].country.trim().toLowerCase().equals(user_country_code)) {
                for(int j = 0; j < itms.length; j++) {
                    if(itms[j].id.equals(app.topographic_maps[i].id)) {
                        return false;
                    }
                }
            }
        }

        // Reached when none of the user's country maps matches an entry from get_itm.
        return true;
    }

    // PURPOSE : Displays an information dialog box
    private void dialog_not_available_yet(final int id) {
        // Shows the given string resource under the feature-not-available title with the info
        // icon.
        Resources res = getResources();
        info_dialog_box(this,
                res.getString(R.string.title_feature_not_available),
                res.getString(id),
                1, false);
    }

    // PURPOSE : This method will display a dialog box with a given title and text
    // (severity 1 shows an info icon, 2 an alert icon, other values no icon)
    private void info_dialog_box(Context c, String title, String text, int severity, final boolean from_update) {
        // With from_update true, the text argument is not shown: the disclaimer layout replaces
        // the message, and Accept and Don't accept buttons are offered.
        AlertDialog.Builder alert = new AlertDialog.Builder(c);
        if(!from_update)
            alert.setMessage(text);
        alert.setTitle(title);

        if(severity == 1)
            alert.setIcon(android.R.drawable.ic_dialog_info);
        else if(severity == 2)
            alert.setIcon(android.R.drawable.ic_dialog_alert);

        alert.setPositiveButton(from_update ? R.string.accept : R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Clicks run before the dismiss listener, so the version notice's button keeps
                // refused_tos unchanged while the disclaimer's Accept clears it because callers
                // set disclaimer_shown right after showing.
                if(!showing_update_info && app.disclaimer_shown)
                    app.refused_tos = false;
            }
        });

        if(from_update) {
            // Don't accept sets refused_tos, which gates the handlers that call info_dialog_box
            // with the disclaimer.
            alert.setNegativeButton(R.string.dont_accept, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    app.refused_tos = true;
                }
            });
        }

        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The dismiss listener chains dialogs: an update notice leads to the disclaimer,
                // otherwise a pending downloads page opens once.
                if(cur_menu != -1) deselect_menu(cur_menu);
                if (showing_update_info) {
                    showing_update_info = false;
                    if(!app.disclaimer_shown) {
                        final Resources res = getResources();
                        String title = res.getString(R.string.title_disclaimer);
                        String text = res.getString(R.string.text_disclaimer);
                        // The chained disclaimer passes false, so it shows the plain message with
                        // an OK button instead of the accept form.
                        info_dialog_box(FlightPlansActivity.this, title, text, 0, false);
                        app.disclaimer_shown = true;
                    }
                } else if(show_download_management) {
                    // After the dialog box was shown, move to download management activity
                    final Resources res = getResources();
                    // AIRAC extras are added only when the service reports a newer AIRAC than the
                    // installed one, as in onResume.
                    Intent newIntent = new Intent(FlightPlansActivity.this, TopographicMapsManagementActivity.class);
                    newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    newIntent.putExtra("back_title", res.getString(R.string.back));
                    if(cu_data != null) {
                        if (!cu_data[1].equals("")) {
                            if (!cu_data[1].equals(app.installed_airac)) {
                                if (AirMateApplication.airac_gt(cu_data[1], app.installed_airac) == +1) {
                                    newIntent.putExtra("airac_update", 1);
                                    newIntent.putExtra("airac", cu_data[1]);
                                    newIntent.putExtra("airac_from", cu_data[2]);
                                    newIntent.putExtra("airac_to", cu_data[3]);
                                    newIntent.putExtra("airac_url", cu_data[4]);
                                }
                            }
                        }
                    }
                    // Cleared before launching so later dialog dismissals do not open the page
                    // again.
                    show_download_management = false;
                    startActivity(newIntent);
                }
            }
        });

        if(from_update) {
            final Resources res = getResources();
            // The custom view holds a button opening the bundled terms of use in WebViewActivity.
            View v = getLayoutInflater().inflate(R.layout.dialog_disclaimer, null);
            Button bttou = (Button)v.findViewById(R.id.button_view_terms_of_use);
            bttou.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent newIntent = new Intent(FlightPlansActivity.this, WebViewActivity.class);
                    newIntent.putExtra("webview_url", "file:///android_asset/terms_of_use.html");
                    newIntent.putExtra("back_title", res.getString(R.string.back));
                    newIntent.putExtra("main_title", res.getString(R.string.terms_of_use));
                    newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(newIntent);
                }
            });
            alert.setView(v);
        }

        // Each call creates a new dialog; nothing here prevents two being shown together.
        AlertDialog alt_dialog = alert.create();
        alt_dialog.show();
    }

    // PURPOSE : This callback handles when the flight plans loading is complete
    private void handle_data_load_finished(AirMateFlight[] fps) {
        // The list object itself is kept and refilled, because app.cur_fps and the adapters refer
        // to it.
        flights.clear();

        // Take data access for those flight plans available
        for(int i = 0; i < fps.length; i++) {
            flights.add(fps[i]);
        }

        tv_add.setEnabled(true);
        tv_add.setClickable(true);
        // Inline loading is swapped back for the list before a new adapter is attached.
        this.remove_loading_dialog(false);
        this.setup_flight_plans_list();

        // It is the first time the user opens this tab with no flight plan at all
        if(this.flights.size() == 0)
            handle_add_flight_plan();

        // The application shares this same list object rather than a copy.
        app.cur_fps = this.flights;

        // Regenerate thumbnails if necessary
        run_thumbnails_generation();
    }

    // PURPOSE : Display the loading dialog box
    private void display_loading_dialog(boolean full) {
        // true shows a modal, non-cancelable progress dialog, replacing any existing one; false
        // only swaps the list for the inline loading layout.
        if (full) {
            final Resources res = getResources();
            if(pdialog != null) {
                pdialog.dismiss();
            }
            pdialog = new ProgressDialog(this);
            pdialog.setCancelable(false);
            pdialog.setMessage(res.getString(R.string.loading) + "...");
            pdialog.show();
        } else {
            lv_flights.setVisibility(View.GONE);
            content_loading.setVisibility(View.VISIBLE);
        }
    }

    // PURPOSE : Removes the loading dialog box
    private void remove_loading_dialog(boolean full){
        // Mirrors display_loading_dialog: true dismisses the modal dialog, false shows the list
        // again.
        if (full) {
            if(pdialog != null) {
                pdialog.dismiss();
                pdialog = null;
            }
        } else {
            content_loading.setVisibility(View.GONE);
            lv_flights.setVisibility(View.VISIBLE);
        }
    }

    // PURPOSE : This inner class will load the flight plans in a background task
    private class FlightPlansLoaderTask extends AsyncTask<Object, String, Integer> {
        /**
         * Inputs arrive as the four execute arguments rather than a constructor; fps is filled in
         * the background and handed back in onPostExecute.
         */
        private boolean should_try_remote, should_delay;
        private FlightPlansActivity act;
        private AirMateApplication app;

        private AirMateSettings active_settings;

        private String settings_profile;
        private AirMateFlight[] fps;

        @Override
        protected Integer doInBackground(Object... engine) {
            // Expects app, activity, try_remote and should_delay in that order, as passed by
            // load_data.
            if(engine.length != 4) return null;

            this.app = (AirMateApplication)engine[0];
            this.act = (FlightPlansActivity)engine[1];
            this.should_try_remote = (Boolean)engine[2];
            this.should_delay = (Boolean)engine[3];

            if(app == null)
                return 0;

            // The one-second pause applies when a plan was updated and no remote load was
            // requested.
            if(should_delay) {
                try {
                    Thread.sleep(1000);
                } catch (Exception ex) {}
            }

            if (should_try_remote) {
                // Without a network the sync flags stay true, but gfp receives network_available
                // false.
                boolean network_available = app.is_network_available();
                boolean sync_past = true, sync_aircrafts = true, sync_wp = true;
                if(network_available) {
                    // Settings are loaded through get_sts when absent; the three sync flags come
                    // from the active profile with default true.
                    if(app.settings == null)
                        app.settings = app.nat_hnd.get_sts();
                    this.settings_profile = app.settings.active_profile;
                    this.active_settings = app.settings.settings.get(this.settings_profile);

                    sync_past = this.active_settings.get_boolean("sync_past_flights", true);
                    sync_wp = this.active_settings.get_boolean("sync_waypoints", true);
                    sync_aircrafts = this.active_settings.get_boolean("sync_aircrafts", true);
                    // When aircraft sync is on, the current time is stored under
                    // am_hsettings_gsync_aircrafts_last.
                    if(sync_aircrafts) {
                        SharedPreferences def_spref = PreferenceManager.getDefaultSharedPreferences(FlightPlansActivity.this.getApplicationContext());
                        if (def_spref != null) {
                            def_spref.edit().putLong("am_hsettings_gsync_aircrafts_last", AirMateApplication.get_ts()).commit();
                        }
                    }
                }
                // gfp receives availability, past flights sync, the activity's flight sync flag,
                // waypoint and aircraft sync.
                this.fps = app.nat_hnd.gfp(network_available, sync_past, FlightPlansActivity.this.syncFlights, sync_wp, sync_aircrafts);
            } else {
                // A local-only load passes false for every option.
                this.fps = this.app.nat_hnd.gfp(false, false, false, false, false);
            }

            return 0;
        }

        @Override
        protected void onPreExecute () {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute (final Integer result) {
            super.onPostExecute(result);
            // Runs on the UI thread, where the list and views can be updated.
            act.handle_data_load_finished(this.fps);
        }
    }

    // PURPOSE: This method will start the task that will be responsible for
    // loading the flight plans
    private void load_data(final boolean try_remote) {
        // Disables adding and shows inline loading until handle_data_load_finished reverses both.
        boolean should_delay = false;

        tv_add.setEnabled(false);
        tv_add.setClickable(false);
        this.display_loading_dialog(false);

        // A delay is requested only for a local load after an update, per the task's should_delay
        // handling.
        if(app.updated_flight_plan) {
            if(!try_remote) should_delay = true;
        }

        // A new task is created each time because an AsyncTask runs only once; onResume checks its
        // status to avoid overlap.
        dataloader = new FlightPlansLoaderTask();
        dataloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app, this, try_remote, should_delay);
    }

    //====================================================================
    // NOTAM AND WEATHER DATA MANAGEMENT
    //====================================================================

    // PURPOSE : Will immediately start checking for updates of the NOTAM
    // and weather data and launch downloading of the latest data if newer
    private void perform_notam_check_update() {
        // Stored last-modified values default to 0, which the check threads treat as never
        // downloaded.
        last_modified_transient = settings.getLong("am_hsettings_transient_last", 0);
        last_modified_wxdb = settings.getLong("am_hsettings_wxdb_last", 0);

        // Both receivers are created before the threads start so they can be passed to
        // launch_update_wx_notam.
        download_complete_br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // Completions without a matching id, or before data_transient_dl is set, are
                // ignored, so the weather download does not trigger this receiver.
                if(!intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) return;
                long ID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                // Get the current download ID and make sure it is valid
                if(ID == -1) return;
                if(ID != notam_ref_id) return;
                if(data_transient_dl == null) return;
                final Resources res = getResources();
                String el_latest[] = data_transient_dl;

                // After a successful download, 1. make sure to unzip the file 2. update the database (switch to the new data)
                File dest = new File(ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/airmate");
                // Entry 2 is the archive file name and entry 3 the file extracted from it, both in
                // the airmate folder under external downloads.
                File zip = new File(dest, el_latest[2]);
                // The extracted file is passed to ntm_sw; only when both unzip and that call
                // succeed is it deleted and a confirmation toast shown.
                boolean success = AirMateApplication.unzip(zip, dest, el_latest[3]);
                if(success) {
                    success = app.nat_hnd.ntm_sw(ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/airmate/" + el_latest[3]);
                    if(success) {
                        File f = new File(ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/airmate/" + el_latest[3]);
                        f.delete();
                        Toast.makeText(FlightPlansActivity.this,res.getString(R.string.notam_update_confirmation), Toast.LENGTH_SHORT).show();
                    }
                }
                // On failure the stored last-modified time is removed, so the next check reads 0
                // and downloads again.
                if(!success) settings.edit().remove("am_hsettings_transient_last").commit();
                try {
                    if(download_complete_br != null) {
                        // The receiver unregisters itself after one handled completion; an
                        // exception from an unregistered receiver is swallowed.
                        FlightPlansActivity.this.unregisterReceiver(download_complete_br);
                    }
                } catch(Exception ex) {}
            }
        };

        // Same flow as the NOTAM receiver, using wx_ref_id, the weather data array, wx_sw and the
        // weather preference keys.
        download_complete_br_wx = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                if(!intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) return;
                long ID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                // Get the current download ID and make sure it is valid
                if(ID == -1) return;
                if(ID != wx_ref_id) return;
                if(data_transient_wx_dl == null) return;
                final Resources res = getResources();
                String el_latest[] = data_transient_wx_dl;

                // After a successful download, 1. make sure to unzip the file 2. update the database (switch to the new data)
                File dest = new File(ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/airmate");
                File zip = new File(dest, el_latest[2]);
                boolean success = AirMateApplication.unzip(zip, dest, el_latest[3]);
                if(success) {
                    success = app.nat_hnd.wx_sw(ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/airmate/" + el_latest[3]);
                    if(success) {
                        File f = new File(ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/airmate/" + el_latest[3]);
                        f.delete();
                        Toast.makeText(FlightPlansActivity.this,res.getString(R.string.wx_update_confirmation), Toast.LENGTH_SHORT).show();
                    }
                }
                // Removing am_hsettings_wxdb_last forces a fresh weather download at the next
                // check.
                if(!success) settings.edit().remove("am_hsettings_wxdb_last").commit();
                try {
                    if(download_complete_br_wx != null) {
                        FlightPlansActivity.this.unregisterReceiver(download_complete_br_wx);
                    }
                } catch(Exception ex) {}
            }
        };

        // Runs the NOTAM freshness check off the UI thread; data_transient_dl is filled on the
        // calling thread before start.
        Thread update_notams_thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Perform NOTAM db update checks
                if(data_transient_dl == null) return;

                String el_latest[] = data_transient_dl;
                // Entries 0 and 1 are used to query the remote last-modified time; -1 is handled
                // as unknown.
                long last_mod_online = AirMateApplication.get_last_modified_url(el_latest[0], el_latest[1]);

                boolean notam_proceed = false;
                // With a stored time, a download starts only when the remote time is known and
                // newer, for example stored 1000 and remote 1200; the new time is saved first.
                if(last_modified_transient > 0) {
                    // Check if the remote file has been modified *since* the last time we saved it
                    if (last_mod_online != -1 && last_mod_online > last_modified_transient) {
                        // Update last time we fetched the data
                        settings.edit().putLong("am_hsettings_transient_last", last_mod_online).commit();
                        // Indicate that we need to update the db
                        notam_proceed = true;
                    }
                } else {
                    // A stored value of 0 or less always downloads and stores the remote value,
                    // even -1, which sends the next check down this branch again.
                    settings.edit().putLong("am_hsettings_transient_last", last_mod_online).commit();
                    notam_proceed = true;
                }

                if(notam_proceed) {
                    // The fetch time is recorded before the download starts, whatever the outcome.
                    settings.edit().putLong("am_hsettings_transient_lastfetched", AirMateApplication.get_ts()).commit();
                    long refid = AirMateApplication.launch_update_wx_notam(FlightPlansActivity.this,
                            download_complete_br, el_latest[0], el_latest[2],
                            el_latest[1]);
                    // The returned id is what the NOTAM receiver matches completions against.
                    notam_ref_id = refid;
                }
            }
        });

        // Mirrors the NOTAM thread with the weather data, stored times and receiver; the local
        // flag keeps the NOTAM name.
        Thread update_wx_thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Perform weather db update checks
                if(data_transient_wx_dl == null) return;

                String el_latest[] = data_transient_wx_dl;
                long last_mod_online = AirMateApplication.get_last_modified_url(el_latest[0], el_latest[1]);

                boolean notam_proceed = false;
                if(last_modified_wxdb > 0) {
                    // Check if the remote file has been modified *since* the last time we saved it
                    if (last_mod_online != -1 && last_mod_online > last_modified_wxdb) {
                        // Update last time we fetched the data
                        settings.edit().putLong("am_hsettings_wxdb_last", last_mod_online).commit();
                        // Indicate that we need to update the db
                        notam_proceed = true;
                    }
                } else {
                    // First weather check or a reset time downloads unconditionally and stores the
                    // remote value.
                    settings.edit().putLong("am_hsettings_wxdb_last", last_mod_online).commit();
                    notam_proceed = true;
                }

                if(notam_proceed) {
                    settings.edit().putLong("am_hsettings_wxdb_lastfetched", AirMateApplication.get_ts()).commit();
                    long refid = AirMateApplication.launch_update_wx_notam(FlightPlansActivity.this,
                            download_complete_br_wx, el_latest[0], el_latest[2],
                            el_latest[1]);
                    // The returned id is what the weather receiver matches completions against.
                    wx_ref_id = refid;
                }
            }
        });

        // Without a network neither thread starts and the receivers stay unused.
        if(app.is_network_available()) {
            data_transient_dl = app.nat_hnd.ntm_gdd();
            data_transient_wx_dl = app.nat_hnd.wx_gdd();

            // Each thread starts only when its service call returned data.
            if(data_transient_dl != null) {
                update_notams_thread.start();
            }
            if(data_transient_wx_dl != null) {
                update_wx_thread.start();
            }
        }
    }
}
