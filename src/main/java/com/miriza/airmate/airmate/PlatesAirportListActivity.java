/*
 * Lists the airports of the country held in app.plates_current_country so the user can browse,
 * download and open their charts. onCreate loads the country's chart data and builds the views.
 * From then on, update_display and update_list rebuild list_lv from charts_data in one of two
 * layouts: a single global list, or airports grouped by region, with preferred airports listed
 * first. The list row listeners send clicks to the handle_click methods. Those methods either
 * start another activity, start a DataDownloadTask or metadata download, or change the preferred
 * and download flags in charts_data and refresh the list. Broadcasts received while the activity
 * is resumed, and the inner task's onPostExecute and onCancelled, call back into update_list and
 * the finish handlers on the UI thread.
 */
package com.miriza.airmate.airmate;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

public class PlatesAirportListActivity extends AppCompatActivity {

    /**
     * Airport whose charts the delete dialog's yes button removes; set in handle_delete_charts
     * just before that dialog is built.
     */
    private AirMateAirport cur_airport_delete;
    private String package_name;
    private Resources res;
    private ScrollView sv_content;
    /**
     * icao_enabled and name_enabled are always flipped together, so exactly one of them is true;
     * it selects the sort order in get_sorted_list.
     */
    private boolean icao_enabled;
    private boolean name_enabled;
    /**
     * global_enabled and region_enabled are flipped together like the sort pair; update_list
     * builds the flat list when global_enabled is set and the region-grouped list otherwise.
     */
    private boolean global_enabled;
    private boolean region_enabled;
    private boolean search_enabled;
    private boolean enable_heliports;
    private boolean enable_unlicensed;
    private Button btn_icao;
    private Button btn_name;
    private Button btn_global;
    private Button btn_region;
    private CheckBox cb_unlicensed;
    private CheckBox cb_heliports;
    private TextView tv_cancel_search;
    private int textcolor_enabled;
    private int textcolor_disabled;
    private int btntextcolor_enabled;
    private int btntextcolor_disabled;
    private LinearLayout ll_search;
    private EditText tb_search;
    private ImageView img_back;
    private TextView tv_back;
    private TextView tv_title;
    private ListView lv_content;
    private String country_name;
    private String country_code;
    private ImageView img_unlicensed;
    private ImageView img_heliports;
    private AirMateCountry cur_country;
    private AirMateChartsInformation charts_data;
    private PlatesAirportSwipeArrayAdapter adapter_lv;
    private View.OnClickListener ocl_btn;
    private View.OnClickListener ocl_download;
    private View.OnClickListener ocl_airport;
    private View.OnClickListener ocl_info;
    private LinearLayout ll_list_regions;
    private ArrayList<AirMateAirport> list_lv;
    /**
     * Maps an airport code to its city, built in onCreate from the app's basic airport data;
     * airport_match_search uses it so a search can match by city.
     */
    private HashMap<String, String> ap2city;
    /**
     * Running download task, kept so onPause can cancel it; null when none was started or after
     * cancellation.
     */
    private DataDownloadTask downloader;
    private ProgressDialog pdialog;
    private BroadcastReceiver receiver;
    private AirMateAirport[] airports;
    private AirMateApplication app;
    /**
     * The four country counts stay -1 until onCreate copies them from cur_country; update_display
     * reads them to hide the filter checkboxes.
     */
    private int country_nb_heliports;
    private int country_nb_airports;
    private int country_nb_seaplanes;
    private int country_nb_ulms;
    private LinearLayout ll_regions_content;
    public String cur_region;


    /**
     * Stops early with finish() when the current country is missing, when the intent's "code"
     * extra is empty or differs from cur_country.name, or when load_data fails. Otherwise it
     * builds the UI in a fixed order: load_data must run before setup_ui because the adapter is
     * built with charts_data, and setup_ui must run before update_display because that method
     * reads the views and the search box.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plates_airport_list);
        app = (AirMateApplication) getApplication();
        // When the application check returns false, nothing below runs, so fields such as receiver
        // stay null; onResume and onPause test for that.
        if (!app.check_not_resume_killed_app(this)) {
            return;
        }

        country_code = null;
        country_name = null;
        country_nb_heliports = -1;
        country_nb_airports = -1;
        country_nb_seaplanes = -1;
        country_nb_ulms = -1;
        downloader = null;

        if (app.plates_current_country == null) {
            finish();
            return;
        }

        cur_country = app.plates_current_country;

        if (getIntent().getExtras() != null) {
            country_code = getIntent().getExtras().getString("code", "").trim();
        }
        // A missing extras bundle leaves country_code null, and a blank "code" gives ""; both end
        // the activity.
        if (country_code == null || country_code.equals("")) {
            finish();
            return;
        }
        if (!country_code.equals(cur_country.name)) {
            finish();
            return;
        }

        country_nb_heliports = cur_country.nb_heliports;
        country_nb_airports = cur_country.nb_airports;
        country_nb_seaplanes = cur_country.nb_seaplanes;
        country_nb_ulms = cur_country.nb_ulms;

        package_name = getPackageName();
        res = getResources();

        // Builds a string resource name from the code: for example "AB-CD" becomes
        // "countryname_ab_cd". getIdentifier returns 0 when no such resource exists, and the title
        // is then left empty.
        int resid = getResources().getIdentifier("countryname_" + country_code.trim().replace("-", "_").toLowerCase(Locale.ROOT), "string", package_name);
        if (resid != 0) {
            country_name = res.getString(resid);
        } else {
            country_name = "";
        }

        // A null airport array is replaced by an empty one, so the map below is simply empty and
        // city search never matches.
        airports = app.get_airports_basic_data();
        if (airports == null) {
            airports = new AirMateAirport[0];
        }

        ap2city = new HashMap<>();
        for (int i = 0; i < airports.length; i++) {
            ap2city.put(airports[i].code, airports[i].city);
        }

        if (!load_data()) {
            finish();
            return;
        }

        setup_ui();
        update_display();
        setup_callbacks();
    }


    @Override
    protected void onResume() {
        super.onResume();

        if (!app.check_not_resume_killed_app(this)) {
            return;
        }

        // Registered in every onResume and unregistered in every onPause.
        if (receiver != null) {
            // Only these two local broadcasts reach the receiver built in setup_callbacks; each
            // one rebuilds the list.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.miriza.airmate.airmate.DOWNLOAD_FINISHED");
            filter.addAction("com.miriza.airmate.airmate.METADATA_FINISHED");
            LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        }

        // Dismisses any loading dialog still up from the click that started another activity, now
        // that the user is back on this screen.
        remove_loading_dialog();

        update_list();
    }


    @Override
    protected void onPause() {
        super.onPause();

        if (receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        }

        // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, which clears a
        // pending in-progress chart flag; dropping the reference means a later onPause does not
        // cancel it again.
        if (downloader != null) {
            downloader.cancel(true);
            downloader = null;
        }
    }


    /**
     * Looks up the views, sets the default modes (sort by code, grouped by region, no search, both
     * checkbox filters off) and creates the four row listeners handed to the adapter.
     */
    private void setup_ui() {

        tv_title = (TextView) findViewById(R.id.text_topmenu_title_center);
        tv_title.setText(country_name);
        tv_back = (TextView) findViewById(R.id.text_topmenu_back);
        img_back = (ImageView) findViewById(R.id.img_topmenu_back);
        img_unlicensed = (ImageView) findViewById(R.id.img_unlicensed);
        img_heliports = (ImageView) findViewById(R.id.img_heliport);
        btn_icao = (Button) findViewById(R.id.button_icao);
        btn_name = (Button) findViewById(R.id.button_name);
        btn_global = (Button) findViewById(R.id.button_global);
        btn_region = (Button) findViewById(R.id.button_region);
        cb_unlicensed = (CheckBox) findViewById(R.id.cb_unlicensed);
        cb_heliports = (CheckBox) findViewById(R.id.cb_heliports);
        tv_cancel_search = (TextView) findViewById(R.id.text_cancel_search);
        tb_search = (EditText) findViewById(R.id.textbox_search);
        ll_search = (LinearLayout) findViewById(R.id.wrapper_search);

        lv_content = (ListView) findViewById(R.id.content_lview);

        btntextcolor_enabled = ContextCompat.getColor(this,R.color.white);
        btntextcolor_disabled = ContextCompat.getColor(this,R.color.blue_controls);
        textcolor_enabled = ContextCompat.getColor(this,R.color.blue_controls);
        textcolor_disabled = ContextCompat.getColor(this,R.color.dark_grey);

        icao_enabled = true;
        name_enabled = false;
        global_enabled = false;
        region_enabled = true;
        search_enabled = false;
        enable_heliports = false;
        enable_unlicensed = false;
        pdialog = null;

        ocl_download = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter stores each row's position as a view tag under the key
                // R.string.plates_all_airports; a view without that tag is ignored.
                Integer pos_int = (Integer) v.getTag(R.string.plates_all_airports);
                if (pos_int == null) {
                    return;
                }
                int pos = pos_int.intValue();
                AirMateAirport a = adapter_lv.getItem(pos);
                // Only title rows that carry a region code, region name and country start a region
                // download; setup_list_regions fills these three fields only for region titles.
                if (a.display_is_title) {
                    if (!a.region_code.equals("") && !a.region_name.equals("") && !a.country.equals("")) {
                        handle_click_download(a, true);
                    }
                } else {
                    handle_click_download(a, false);
                }
                return;
            }
        };

        ocl_airport = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer pos_int = (Integer) v.getTag(R.string.plates_all_airports);
                if (pos_int == null) {
                    return;
                }
                int pos = pos_int.intValue();
                AirMateAirport a = adapter_lv.getItem(pos);
                handle_click_airport(a);
                return;
            }
        };

        ocl_info = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer pos_int = (Integer) v.getTag(R.string.plates_all_airports);
                if (pos_int == null) {
                    return;
                }
                int pos = pos_int.intValue();
                AirMateAirport a = adapter_lv.getItem(pos);
                handle_click_info(a);
                return;
            }
        };

        ocl_btn = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer pos_int = (Integer) v.getTag(R.string.plates_all_airports);
                // A second tag under R.string.plates_preferred holds the action code that
                // handle_click_right_btn dispatches on: 0 delete, 1 mark preferred, 2 unmark
                // preferred.
                Integer action_int = (Integer) v.getTag(R.string.plates_preferred);
                if (pos_int == null || action_int == null) {
                    return;
                }
                int pos = pos_int.intValue();
                int action = action_int.intValue();
                AirMateAirport a = adapter_lv.getItem(pos);
                handle_click_right_btn(a, action);
                return;
            }
        };

        ll_list_regions = null;

        // The setup_list methods clear and refill this same list object and then call
        // notifyDataSetChanged, so the adapter's getItem(pos) follows whatever was built last.
        list_lv = new ArrayList<AirMateAirport>();
        adapter_lv = new PlatesAirportSwipeArrayAdapter(list_lv, this, charts_data, country_code, ocl_download, ocl_airport, ocl_info, ocl_btn, app);
        lv_content.setAdapter(adapter_lv);

    }

    /**
     * Takes the charts data from the application, or fetches it through nat_hnd when none is
     * cached. Returns false when none is available, or when the country's chart data is not loaded
     * yet and get_acd returns a nonzero result.
     */
    private boolean load_data() {
        if (app.current_charts_data != null) {
            charts_data = app.current_charts_data;
        } else {
            charts_data = app.nat_hnd.get_cd();
        }

        if (charts_data == null) {
            return false;
        }

        if (!charts_data.is_country_loaded_chart_data(country_code)) {
             if (app.nat_hnd.get_acd(country_code, charts_data) != 0) {
                 return false;
             }
        }

        return true;
    }

    private void setup_callbacks() {
        View.OnClickListener ocl_back = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };
        tv_back.setOnClickListener(ocl_back);
        img_back.setOnClickListener(ocl_back);

        View.OnClickListener ocl = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean update = false;
                // A button reacts only when it is not already active. For example, with icao
                // active, tapping name flips both flags, giving icao=false and name=true; tapping
                // icao again at that point does nothing.
                if ((v == btn_icao && !icao_enabled) || (v == btn_name && !name_enabled)) {
                    icao_enabled = !icao_enabled;
                    name_enabled = !name_enabled;
                    update = true;
                } else if ((v == btn_global && !global_enabled) || (v == btn_region && !region_enabled)) {
                    global_enabled = !global_enabled;
                    region_enabled = !region_enabled;
                    update = true;
                } else if (v == tv_cancel_search) {
                    // Clearing the text fires onTextChanged, which rebuilds the list. Moving focus
                    // to the wrapper takes it from the search box, so the focus listener also sees
                    // focus lost.
                    tb_search.setText("");
                    View view = getCurrentFocus();
                    if (view != null) {
                        view.clearFocus();
                    }
                    ll_search.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    // The soft keyboard is hidden with the window token of the tapped view, which
                    // belongs to the same window as the search box.
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    search_enabled = false;
                    update = true;
                }
                if (update) {
                    update_display();
                }
            }
        };
        btn_icao.setOnClickListener(ocl);
        btn_global.setOnClickListener(ocl);
        btn_region.setOnClickListener(ocl);
        btn_name.setOnClickListener(ocl);
        tv_cancel_search.setOnClickListener(ocl);

        // Both flags are passed to get_airports_from_country and also gate the preferred airports
        // in the list builders, so every change rebuilds the list.
        CompoundButton.OnCheckedChangeListener ocl_check = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView == cb_heliports) {
                    if (isChecked) {
                        enable_heliports = true;
                    } else {
                        enable_heliports = false;
                    }
                } else if (buttonView == cb_unlicensed) {
                    if (isChecked) {
                        enable_unlicensed = true;
                    } else {
                        enable_unlicensed = false;
                    }
                }
                update_display();
            }
        };

        cb_unlicensed.setOnCheckedChangeListener(ocl_check);
        cb_heliports.setOnCheckedChangeListener(ocl_check);

        TextWatcher tbtw = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // nothing
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                update_list();
            }
            @Override
            public void afterTextChanged(Editable s) {
                // nothing
            }
        };

        View.OnFocusChangeListener tbfocuschg = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    search_enabled = true;
                } else {
                    search_enabled = false;
                }
                update_display();
            }
        };

        tb_search.addTextChangedListener(tbtw);
        tb_search.setOnFocusChangeListener(tbfocuschg);
        // The visible-password variation together with the no-suggestions flag asks the keyboard
        // for plain text without word suggestions.
        tb_search.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // When metadata finishes, the application's running flag is cleared and cur_region
                // is reset, so no region title is marked as current or running after the rebuild.
                if (intent.getAction().equals("com.miriza.airmate.airmate.METADATA_FINISHED")) {
                    app.set_metadata(false);
                    cur_region = "";
                }
                update_list();
            }
        };
    }


    /**
     * Paints the two toggle pairs and the cancel-search label to match the flags, then rebuilds
     * the list. Because each pair has exactly one flag set, only one block per pair changes the
     * buttons.
     */
    private void update_display() {
        if (global_enabled) {
            btn_global.setBackgroundResource(R.drawable.button_blue_border_filled);
            btn_global.setTextColor(btntextcolor_enabled);
            btn_region.setBackgroundResource(R.drawable.button_blue_border);
            btn_region.setTextColor(btntextcolor_disabled);
        }
        if (region_enabled) {
            btn_region.setBackgroundResource(R.drawable.button_blue_border_filled);
            btn_region.setTextColor(btntextcolor_enabled);
            btn_global.setBackgroundResource(R.drawable.button_blue_border);
            btn_global.setTextColor(btntextcolor_disabled);
        }

        if (icao_enabled) {
            btn_icao.setBackgroundResource(R.drawable.button_blue_border_filled);
            btn_icao.setTextColor(btntextcolor_enabled);
            btn_name.setBackgroundResource(R.drawable.button_blue_border);
            btn_name.setTextColor(btntextcolor_disabled);
        }
        if (name_enabled) {
            btn_name.setBackgroundResource(R.drawable.button_blue_border_filled);
            btn_name.setTextColor(btntextcolor_enabled);
            btn_icao.setBackgroundResource(R.drawable.button_blue_border);
            btn_icao.setTextColor(btntextcolor_disabled);
        }

        // The counts are fixed in onCreate, and nothing here sets these views back to VISIBLE, so
        // a checkbox hidden once stays hidden. INVISIBLE keeps the layout space.
        if (country_nb_heliports <= 0) {
            cb_heliports.setEnabled(false);
            cb_heliports.setVisibility(View.INVISIBLE);
            img_heliports.setVisibility(View.INVISIBLE);
        }
        // The unlicensed checkbox depends on seaplanes plus ulms; for example, 0 seaplanes and 3
        // ulms gives 3, which keeps it shown.
        if (country_nb_seaplanes + country_nb_ulms <= 0) {
            cb_unlicensed.setEnabled(false);
            cb_unlicensed.setVisibility(View.INVISIBLE);
            img_unlicensed.setVisibility(View.INVISIBLE);
        }

        if (search_enabled) {
            tv_cancel_search.setTextColor(textcolor_enabled);
        } else {
            tv_cancel_search.setTextColor(textcolor_disabled);
        }


        update_list();

    }


    /**
     * Single rebuild point, called from onResume, the broadcast receiver, text changes,
     * update_display and the click handlers.
     */
    void update_list() {
        if (global_enabled) {
            setup_list_global();
        } else {
            setup_list_regions();
        }
    }


    /**
     * Builds a preferred title, the preferred airports, a global title and then the searchable
     * list. Preferred airports always appear under their title, whatever the search text or
     * checkboxes. They are repeated in the lower section only when their type passes the checkbox
     * test; types 23, 24 and 25 need the heliport or unlicensed checkbox. The search text filters
     * only the lower section.
     */
    void setup_list_global() {
        ArrayList<AirMateAirport> airports_tmp;
        // The search text is trimmed and lowercased once here, because airport_match_search
        // expects an already lowercased term.
        String sstr = tb_search.getText().toString().trim().toLowerCase();

        // sort target list first, then apply search filters

        airports_tmp = get_sorted_list();

        list_lv.clear();

        ArrayList<AirMateAirport> airports_filtered = new ArrayList<AirMateAirport>();

        AirMateAirport pref_title = new AirMateAirport();
        pref_title.name = res.getString(R.string.plates_preferred_airport);
        pref_title.display_is_title = true;
        list_lv.add(pref_title);

        for (int i = 0; i < airports_tmp.size(); i++) {
            AirMateAirport a = airports_tmp.get(i);

            if (charts_data.is_airport_preferred(country_code, a.code)) {
                a.display_needs_update = charts_data.does_airport_have_updates(country_code, a.code, app.airac);
                list_lv.add(a);

                if ((a.type != 23 && a.type != 24 && a.type != 25) ||
                        (a.type == 23 && enable_heliports) ||
                        ((a.type == 24 || a.type == 25) && enable_unlicensed)) {
                    airports_filtered.add(a);
                }

            } else {
                // Non-preferred airports are not checked against the type flags here; they only go
                // through the filtering done by get_airports_from_country.
                airports_filtered.add(a);
            }

        }

        AirMateAirport global_title = new AirMateAirport();
        global_title.name = res.getString(R.string.plates_global_sort);
        global_title.display_is_title = true;

        list_lv.add(global_title);

        for (int i = 0; i < airports_filtered.size(); i++) {
            AirMateAirport a = airports_filtered.get(i);
            if (sstr.equals("") || airport_match_search(a, sstr)) {
                // ok
            } else {
                continue;
            }
            a.display_needs_update = charts_data.does_airport_have_updates(country_code, a.code, app.airac);
            list_lv.add(a);
        }

        adapter_lv.notifyDataSetChanged();
    }


    /**
     * Builds a preferred section, then one title row plus its airports for each region, in sorted
     * region-code order. Regions left with no airport after the search filter get no title.
     * Example: sorted airports a1(B), a2(A), a3(B) give region_names [B, A], sorted to [A, B], and
     * the list becomes A: a2, then B: a1, a3.
     */
    void setup_list_regions() {

        ArrayList<AirMateAirport> airports_tmp = get_sorted_list();

        String sstr = tb_search.getText().toString().trim().toLowerCase();

        list_lv.clear();

        AirMateAirport pref_title = new AirMateAirport();
        pref_title.name = res.getString(R.string.plates_preferred_airport);
        pref_title.display_is_title = true;
        list_lv.add(pref_title);

        HashMap<String, ArrayList<AirMateAirport>> regions_tmp = new HashMap<>();
        ArrayList<String> region_names = new ArrayList<>();
        HashMap<String, String> region_codes2name = new HashMap<>();

        for (int i = 0; i < airports_tmp.size(); i++) {
            AirMateAirport a_tmp = airports_tmp.get(i);

            boolean is_a_p = charts_data.is_airport_preferred(country_code, a_tmp.code);
            // The update flag is set for every airport, preferred ones included, so rows in the
            // preferred section also show it.
            a_tmp.display_needs_update = charts_data.does_airport_have_updates(country_code, a_tmp.code, app.airac);

            if (is_a_p) {
                list_lv.add(a_tmp);
            }

            // Non-preferred airports are always grouped; preferred ones are grouped only when
            // their type passes the same 23/24/25 checkbox test as in setup_list_global.
            if (!is_a_p || (is_a_p && ((a_tmp.type != 23 && a_tmp.type != 25 && a_tmp.type != 24) || (a_tmp.type == 23 && enable_heliports) || ((a_tmp.type == 25 || a_tmp.type == 24) && enable_unlicensed)))) {

                /* region names */
                if (!region_names.contains(a_tmp.region_code)) {
                    region_names.add(a_tmp.region_code);
                    if (region_codes2name.get(a_tmp.region_code) == null) {
                        region_codes2name.put(a_tmp.region_code, a_tmp.region_name);
                    }
                }

                /* region lists airports */
                ArrayList<AirMateAirport> rgn_airports = regions_tmp.get(a_tmp.region_code);
                if (rgn_airports == null) {
                    rgn_airports = new ArrayList<>();
                }
                rgn_airports.add(a_tmp);
                regions_tmp.put(a_tmp.region_code, rgn_airports);
            }
        }

        // region_names holds region codes, not names, so regions appear in String order of their
        // codes; each title's text is the region_name of the first airport seen for that code.
        Collections.sort(region_names);
        for (int i = 0; i < region_names.size(); i++) {
            ArrayList<AirMateAirport> rgn_airports = regions_tmp.get(region_names.get(i));
            if (rgn_airports == null) {
                continue;
            }
            String rgn_title = region_codes2name.get(region_names.get(i));
            if (rgn_title == null || rgn_airports.size() <= 0) {
                continue;
            }

            ArrayList<AirMateAirport> rgn_airports_filtered = new ArrayList<AirMateAirport>();
            for (int j = 0; j < rgn_airports.size(); j++) {
                // filter by search
                AirMateAirport a = rgn_airports.get(j);
                if (sstr.equals("") || airport_match_search(a, sstr)) {
                    // ok
                } else {
                    continue;
                }
                a.display_needs_update = charts_data.does_airport_have_updates(country_code, a.code, app.airac);
                rgn_airports_filtered.add(a);
            }
            if (rgn_airports_filtered.size() <= 0) {
                continue;
            }

            AirMateAirport region_title = new AirMateAirport();
            if (app.get_metadata()) {
                region_title.display_metadata_running = true;
            }
            // A region is marked current only while the application reports metadata running and
            // its code equals cur_region; the receiver resets cur_region when metadata finishes.
            if (app.get_metadata() && region_names.get(i).equals(cur_region)) {
                region_title.display_current_region = true;
            }
            region_title.name = rgn_title;
            region_title.region_code = region_names.get(i);
            region_title.country = country_code;
            region_title.region_name = rgn_title;
            region_title.display_is_title = true;
            list_lv.add(region_title);
            list_lv.addAll(rgn_airports_filtered);
        }

        adapter_lv.notifyDataSetChanged();
    }


    /**
     * Copies the country's airports into a new list, so sorting here leaves the order of the list
     * returned by charts_data unchanged. With icao_enabled it uses AirMateAirport's natural
     * ordering; otherwise it sorts by name with String.compareTo. That comparison is
     * case-sensitive, so "Bravo" sorts before "alpha". Returns null when charts_data has no list
     * for the country.
     */
    private ArrayList<AirMateAirport> get_sorted_list() {
        ArrayList<AirMateAirport> airports_tmp = new ArrayList<AirMateAirport>();
        ArrayList<AirMateAirport> a_tmp = charts_data.get_airports_from_country(country_code, true, enable_unlicensed, enable_heliports, true);

        if (a_tmp == null) {
            return null;
        }

        for (int i = 0; i < a_tmp.size(); i++) {
            airports_tmp.add(a_tmp.get(i));
        }

        if (icao_enabled) {
            Collections.sort(airports_tmp);
        } else {
            Collections.sort(airports_tmp, new Comparator<AirMateAirport>() {
                @Override
                public int compare(AirMateAirport o1, AirMateAirport o2) {
                    return o1.name.compareTo(o2.name);
                }
            });
        }

        return airports_tmp;
    }


    /**
     * Chooses a path from bits of a.scheduled. When bit 2 is clear or bit 3 is set, it takes the
     * plates path; otherwise only a VAC PDF is handled. For example, scheduled=4 (bit 2 set, bit 3
     * clear) takes the VAC path, and scheduled=12 (bit 3 set) takes the plates path.
     */
    private void handle_click_airport(AirMateAirport a) {
        int tile = a.scheduled >> 8 & 1;

        if ((a.scheduled >> 2 & 1) == 0 || (a.scheduled >> 3 & 1) == 1) {

            /* plates */

            if (app.is_network_available()) {
                display_loading_dialog();
                AirMateChart metadata = charts_data.get_airport(country_code, a.code);

                // has_plates is true when the airport entry or any of its charts has dl_status 1;
                // the task then calls get_acx without charts_data.
                boolean has_plates = metadata != null && metadata.dl_status == 1;
                ArrayList<AirMateChart> charts = charts_data.get_charts_from_country_airport(country_code, a.code);
                if (charts != null) {
                    for (int i = 0; i < charts.size(); i++) {
                        if (charts.get(i).dl_status == 1) {
                            has_plates = true;
                            break;
                        }
                    }
                }

                downloader = new DataDownloadTask();
                // Seven parameters select type 1 in DataDownloadTask; their order must match the
                // casts in doInBackground.
                downloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 1, app, a, country_code, has_plates, charts_data, this);

                return;
            } else {
                display_loading_dialog();
                // Offline, the chart list can only open from charts already held in charts_data;
                // the loading dialog stays up and is dismissed by onResume when the user returns.
                ArrayList<AirMateChart> xml_charts = charts_data.get_charts_from_country_airport(country_code, a.code);
                if (xml_charts == null) {
                    String title = res.getString(R.string.plates_errtitle_no_network);
                    String msg = String.format(res.getString(R.string.plates_errtext_no_network), a.code);
                    remove_loading_dialog();
                    dialog_box(this, title, msg, 2);
                    return;
                }

                Intent intent = new Intent(this, PlatesChartListActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("country_code", country_code);
                intent.putExtra("airport_code", a.code);

                startActivity(intent);
                return;

            }

        } else {

            /* only VAC */

            boolean in_cache = false;
            // A non-null chart list for the airport is taken to mean its VAC file is already held
            // locally, so it opens without a download.
            if (charts_data.get_charts_from_country_airport(country_code, a.code) != null) {
                in_cache = true;
            }

            if (!in_cache && !app.is_network_available()) {
                String title = res.getString(R.string.plates_errtitle_no_network);
                String msg = String.format(res.getString(R.string.plates_errtext_no_network), a.code);
                remove_loading_dialog();
                dialog_box(this, title, msg, 2);
                return;
            }

            AirMateChart chart = new AirMateChart();
            chart.airport = a.code;
            chart.country = country_code;
            chart.type = 0;
            chart.category = "VAC";
            // The VAC descriptor is keyed by its filename; for example, airport "ABCD" gives
            // "VAC_ABCD.pdf", which PdfViewActivity receives as the "filename" extra.
            chart.filename = "VAC_" + a.code + ".pdf";
            chart.name = "VAC";
            if (in_cache) {
                Intent intent = new Intent(this, PdfViewActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("airport_code", chart.airport);
                intent.putExtra("country_code", chart.country);
                intent.putExtra("filename", chart.filename);
                startActivity(intent);
            } else {
                display_loading_dialog();
                // The chart is flagged as downloading before the list rebuild, so its row shows
                // the state while the task runs; onPostExecute or onCancelled clears the flag if
                // the download fails or is cancelled.
                charts_data.set_chart_download_in_progress(chart, true);
                update_list();
                downloader = new DataDownloadTask();
                // Five parameters select type 0 in DataDownloadTask, in the order chart, app,
                // airport, activity.
                downloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0, chart, app, a, this);
            }
        }

    }


    /**
     * Opens the airport details. The back label is the country name, or the generic back string
     * when no country name resource was found in onCreate.
     */
    private void handle_click_info(AirMateAirport a) {
        Intent intent = new Intent(this, AirportViewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (!country_name.equals("")) {
            intent.putExtra("back_title", country_name);
        } else {
            intent.putExtra("back_title", res.getString(R.string.back));
        }
        intent.putExtra("code", a.code);
        display_loading_dialog();
        startActivity(intent);
    }


    /**
     * Preference changes are written through nat_hnd and also applied to the in-memory
     * charts_data, so the rebuilt list shows them without reloading. Action codes other than 0, 1
     * and 2 do nothing.
     */
    private void handle_click_right_btn(AirMateAirport a, int action) {
        if (action == 0) {
            handle_delete_charts(a);
        } else if (action == 1) {
            app.nat_hnd.set_acp(country_code, a.code, null, null, true);  // store preferred
            charts_data.set_airport_preferred(country_code, a.code, true);
            update_list();
        } else if (action == 2) {
            app.nat_hnd.set_acp(country_code, a.code, null, null, false);  // remove preference
            charts_data.set_airport_preferred(country_code, a.code, false);
            update_list();
        }
    }


    private void handle_delete_charts(final AirMateAirport a) {

        cur_airport_delete = a;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(
                String.format(res.getString(R.string.plates_text_delete), a.code))
                .setTitle(String.format(res.getString(R.string.plates_title_delete), a.code));
        builder.setIcon(android.R.drawable.ic_dialog_alert);

        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        // The no button has an empty handler, so answering no only closes the dialog. Yes deletes
        // the airport's charts and rebuilds the list.
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {

                // delete
                app.nat_hnd.del_a(cur_airport_delete, charts_data);
                update_list();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();

    }


    /**
     * A region title opens the region download dialog. A single airport needs a network
     * connection: a placeholder chart is flagged as downloading so the row updates at once, and
     * the metadata download task then runs for a one-element airport list.
     */
    private void handle_click_download(AirMateAirport a, boolean is_region) {
        if (is_region) {
            (new PlatesDownloadDialog(this, charts_data)).show_region(a, a.region_name);
        } else {

            if (!app.is_network_available()) {
                dialog_box(this, res.getString(R.string.title_no_network_generic), res.getString(R.string.text_no_network_generic), 2);
                return;
            }

            /* mark airport as downloading */
            AirMateChart adc = new AirMateChart();
            adc.airport = a.code;
            adc.country = a.country;
            adc.nb_downloaded = 0;
            adc.nb_downloaded_vfr = 0;
            adc.type = 1;
            adc.nb_total = 0;
            adc.nb_total_vfr = 0;
            adc.dl_status = 4;
            charts_data.set_chart_download_in_progress(adc, true);
            update_list();

            ArrayList<AirMateAirport> dl_list = new ArrayList<AirMateAirport>();

            AirMateMetadataDownloaderTask dl_metadata = new AirMateMetadataDownloaderTask(app, charts_data, getApplicationContext(), this, false);
            dl_list.add(a);
            dl_metadata.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dl_list);

            Toast.makeText(this, res.getString(R.string.plates_download_running), Toast.LENGTH_SHORT).show();
            return;
        }
    }


    /**
     * Case-insensitive substring match that tries the code, the IATA code, the name and then the
     * city, stopping at the first hit; empty fields are skipped. For example, code "ABCD" with
     * term "bc" matches. The city lookup uppercases the lowercased code, so it finds only map keys
     * stored in upper case.
     */
    private boolean airport_match_search(AirMateAirport a, String s) {
        boolean match = false;
        String icao = a.code.trim().toLowerCase();
        String iata = a.iata.trim().toLowerCase();
        String name = a.name.trim().toLowerCase();
        String city = "";
        if (ap2city.containsKey(icao.toUpperCase())) {
            city = ap2city.get(icao.toUpperCase()).trim().toLowerCase();
        }

        if (!icao.equals("") && icao.contains(s)) {
            match = true;
        } else if (!iata.equals("") && iata.contains(s)) {
            match = true;
        } else if (!name.equals("") && name.contains(s)) {
            match = true;
        } else if (!city.equals("") && city.contains(s)) {
            match = true;
        }
        return match;

    }


    /**
     * Keeps at most one loading dialog in pdialog by dismissing a visible one first. The dialog
     * cannot be cancelled by the user; it goes away only through remove_loading_dialog.
     */
    private void display_loading_dialog() {

        if (pdialog != null && pdialog.isShowing()) {
            pdialog.dismiss();
        }
        pdialog = new ProgressDialog(this);
        pdialog.setCancelable(false);
        String text = res.getString(R.string.loading);
        pdialog.setMessage(text + "...");
        pdialog.show();
    }


    /**
     * Safe to call when no dialog exists; it clears pdialog so the next display_loading_dialog
     * starts fresh.
     */
    private void remove_loading_dialog() {
        if (pdialog != null) {
            if (pdialog.isShowing()) {
                pdialog.dismiss();
            }
            pdialog = null;
        }
    }


    /**
     * icon 1 shows the info icon and 2 the alert icon; any other value shows no icon. OK only
     * closes the dialog.
     */
    public void dialog_box(Context context, String title, String msg, int icon) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg).setTitle(title);
        if (icon == 1) {
            builder.setIcon(android.R.drawable.ic_dialog_info);
        } else if (icon == 2) {
            builder.setIcon(android.R.drawable.ic_dialog_alert);
        }
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                return;
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                return;
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * A null chart means the download returned nothing, so an error dialog is shown. Otherwise the
     * chart is marked downloaded before the list rebuild and the PDF viewer opens.
     */
    private void handle_download_chart_finished(AirMateChart chart, AirMateAirport a) {
        if (chart == null) {
            String title = res.getString(R.string.plates_errtitle_fetch);
            String msg = String.format(res.getString(R.string.plates_errtext_fetch), a.code);
            remove_loading_dialog();
            dialog_box(this, title, msg, 2);
            return;
        }

        charts_data.set_chart_downloaded(chart, true);
        update_list();
        remove_loading_dialog();

        Intent intent = new Intent(this, PdfViewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("airport_code", chart.airport);
        intent.putExtra("country_code", chart.country);
        intent.putExtra("filename", chart.filename);
        startActivity(intent);
    }


    /**
     * When the task brought back no charts, it falls back to those already held in charts_data
     * before reporting an error.
     */
    private void handle_download_xml_finished(AirMateAirport a, String country_code, ArrayList<AirMateChart> xml_charts) {
        remove_loading_dialog();

        if (xml_charts == null) {
            xml_charts = charts_data.get_charts_from_country_airport(country_code, a.code);
        }

        if (xml_charts == null) {
            String title = res.getString(R.string.plates_errtitle_fetch);
            String msg = String.format(res.getString(R.string.plates_errtext_fetch), a.code);
            remove_loading_dialog();
            dialog_box(this, title, msg, 2);
            return;
        }

        Intent intent = new Intent(this, PlatesChartListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("country_code", country_code);
        intent.putExtra("airport_code", a.code);
        startActivity(intent);
    }


    /**
     * Runs one of two background jobs chosen by params[0]: 0 downloads a single chart PDF and
     * makes its thumbnail, and 1 fetches an airport's chart list. Its fields app, country_code and
     * charts_data shadow the activity's fields, so activity state is reached through
     * PlatesAirportListActivity.this.
     */
    private class DataDownloadTask extends AsyncTask<Object, String, Integer> {

        private int type;

        // for download chart
        private AirMateChart chart;
        private AirMateApplication app;
        private AirMateAirport airport;
        private PlatesAirportListActivity act;
        private AirMateChart chart_dl;

        // for download xml
        private String country_code;
        private boolean downloading;
        private AirMateChartsInformation charts_data;
        private ArrayList<AirMateChart> charts_xml;


        @Override
        protected Integer doInBackground(Object... params) {
            charts_xml = null;

            // Returns null for a wrong parameter count and -1 for an unknown type. onPostExecute
            // ignores the result and goes only by the type field.
            if (!(params.length == 5 || params.length == 7)) {
                return null;
            }

            Integer type_inp = (Integer) params[0];

            if (type_inp != 0 && type_inp != 1) {
                return -1;
            }

            type = type_inp;

            if (type == 0) {
                chart = (AirMateChart) params[1];
                app = (AirMateApplication) params[2];
                airport = (AirMateAirport) params[3];
                act = (PlatesAirportListActivity) params[4];

                // Reads the outer cur_country from the background thread to pass its aip_code to
                // the chart download.
                chart_dl = app.nat_hnd.dm_dlc(chart, cur_country.aip_code);

                if (chart_dl != null) {
                    // The thumbnail is made only after a successful download, still on the
                    // background thread.
                    app.generate_pdf_thumbnail(act.getApplicationContext(), chart_dl, false);
                }
            } else if (type == 1) {
                app = (AirMateApplication) params[1];
                airport = (AirMateAirport) params[2];
                country_code = (String) params[3];
                Boolean dl_inp = (Boolean) params[4];
                charts_data = (AirMateChartsInformation) params[5];
                act = (PlatesAirportListActivity) params[6];

                if (dl_inp) {
                    downloading = true;
                } else {
                    downloading = false;
                }

                if (downloading) {
                    charts_xml = app.nat_hnd.get_acx(airport, country_code, null, false);
                } else {
                    charts_xml = app.nat_hnd.get_acx(airport, country_code, charts_data, false);
                }
            }

            return 0;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            // Runs on the UI thread. For type 0, a failed download first clears the in-progress
            // flag on the activity's own charts_data so the row stops showing progress; the finish
            // handler then shows the error.
            if (type == 0) {
                if (chart_dl == null && chart != null) {
                    PlatesAirportListActivity.this.charts_data.set_chart_download_in_progress(chart, false);
                    PlatesAirportListActivity.this.update_list();
                }
                act.handle_download_chart_finished(chart_dl, airport);
            } else if (type == 1) {
                act.handle_download_xml_finished(airport, country_code, charts_xml);
            }
        }


        @Override
        protected void onCancelled() {
            super.onCancelled();

            // After cancellation only the chart flag is cleared; no finish handler runs, so no
            // dialog or activity is opened.
            if (type == 0 && chart != null) {
                PlatesAirportListActivity.this.charts_data.set_chart_download_in_progress(chart, false);
                PlatesAirportListActivity.this.update_list();
            }
        }


    }
}
