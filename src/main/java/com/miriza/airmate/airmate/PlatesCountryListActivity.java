/*
 * Shows the countries for chart downloads grouped under headings. The user's own country comes
 * first under a heading of its own, then the rest of the user's continent, then every other
 * continent holding at least one country with a listed field. onCreate builds the click listeners
 * and the broadcast receiver, loads the continent-to-countries map and charts information, counts
 * qualifying countries per continent, and creates the adapter. update_list rebuilds the flat list
 * of heading and country entries on every resume and on each download-finished or
 * metadata-finished broadcast. Row taps find the country by its continent and code tags, then open
 * the download dialog or the airport list.
 */
package com.miriza.airmate.airmate;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PlatesCountryListActivity extends AppCompatActivity {
    private AirMateChartsInformation charts_data = null;
    private int got_airports=0;
    private int got_unlicensed=0;
    private int got_heliports=0;

    /**
     * Maps continent code to its countries; it may be the map held by the application, so the
     * display flags set in update_list change shared objects.
     */
    private HashMap<String, ArrayList<AirMateCountry>> country_continents;
    /**
     * Per continent, the number of countries with at least one field, the user's own country
     * excluded; 0 means the continent gets no heading.
     */
    private HashMap<String, Integer> continents_len;

    private AirMateApplication app;
    private String user_country_code;
    private String user_continent_code;

    private ListView lv_content;
    private ArrayList<AirMateCountry> data_lv;
    private PlatesCountryArrayAdapter adapter_lv;
    private BroadcastReceiver receiver;

    private ProgressDialog pdialog;
    private View.OnClickListener ocl_download;
    private View.OnClickListener ocl_country;

    private int btncolor_disabled;
    private int btncolor_enabled;

    private TextView tv_back;
    private ImageView img_back;
    private LinearLayout list_continents;

    private int nb_continents;
    /**
     * Compared with each country code while metadata runs to mark the country being processed;
     * cleared when metadata finishes.
     */
    public String cur_country;
    private AirMateCountry user_country;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plates_country_list);
        app=((AirMateApplication)getApplication());
        // When this check returns false, the rest of setup is skipped.
        if (app.check_not_resume_killed_app(this) == false) return;

        cur_country = "";

        btncolor_disabled = ContextCompat.getColor(this, R.color.grey_disabled);
        btncolor_enabled = ContextCompat.getColor(this, R.color.blue_darker);

        String[] user = app.nat_hnd.get_user();
        user_country_code   = user[9];
        user_continent_code = user[16];

        // Must run before setup_display, because the adapter is built with ocl_download and
        // ocl_country and would otherwise get null listeners.
        setup_callbacks();

        charts_data = null;
        data_lv = null;
        pdialog = null;

        got_airports = 0;
        got_unlicensed = 0;
        got_heliports = 0;
        adapter_lv = null;
        user_country = null;
        nb_continents = 0;
        load_continents();

        // load_continents finishes the activity and leaves the map null when no country data is
        // available, in which case no list is built.
        if(country_continents != null) setup_display();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (app.check_not_resume_killed_app(this) == false) return;

        // Dismisses the loading dialog shown when the airport list was opened, once the user comes
        // back here.
        remove_loading_dialog();

        // The receiver is registered only while the activity is in the foreground; onPause
        // unregisters it.
        if (receiver != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.miriza.airmate.airmate.DOWNLOAD_FINISHED");
            filter.addAction("com.miriza.airmate.airmate.METADATA_FINISHED");
            LocalBroadcastManager.getInstance(this).registerReceiver((receiver), filter);
        }

        // Rebuilds the list so download states changed elsewhere are shown on return.
        update_list();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(receiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(this.receiver);
    }

    private void load_continents() {
        Resources res=this.getResources();
        String package_name=this.getPackageName();

        String ir_name;
        Integer idx;
        // Charts information is fetched once and kept on the application object; the country map,
        // when fetched here, is not stored back.
        if(app.current_charts_data !=  null) charts_data = app.current_charts_data;
        else {
            charts_data = app.nat_hnd.get_cd();
            app.current_charts_data = this.charts_data;
        }

        if(app.current_country_continents != null)
            country_continents = app.current_country_continents;
        else
            country_continents = app.nat_hnd.get_country_codes_continents(false);

        if(country_continents == null) {
            this.finish();
            return;
        }

        continents_len = new HashMap<>();
        for (Map.Entry<String, ArrayList<AirMateCountry>> entry : country_continents.entrySet()) {
            String key = entry.getKey();
            ArrayList<AirMateCountry> countries = entry.getValue();
            for(int i = 0; i < countries.size(); i++) {
                AirMateCountry cur = countries.get(i);
                // long_name is resolved here for sorting and display; an empty string tells the
                // adapter to try its own lookup.
                ir_name = "countryname_" + cur.name.trim().replace("-","_").toLowerCase(Locale.ROOT);
                idx = res.getIdentifier(ir_name, "string", package_name);
                if(idx != 0)
                    cur.long_name = res.getString(idx);
                else
                    cur.long_name = "";
            }
            // Sorted by AirMateCountry's natural order before counting, so update_list shows each
            // continent in that order.
            Collections.sort(countries);


            // count the countries with at least one listed field, the user's own country excluded
            int nb_idx = 0;
            for(int i = 0; i < countries.size(); i++) {
                AirMateCountry cur = countries.get(i);
                if(cur.nb_airports > 0 || cur.nb_heliports > 0 || cur.nb_seaplanes > 0 || cur.nb_ulms > 0) {
                    // The user's country is remembered rather than counted, since update_list
                    // shows it in its own section; a continent holding only the user's country
                    // gets a count of 0.
                    if (cur.name.equals(user_country_code)) {
                        user_country = cur;
                    } else
                        nb_idx++;
                }
            }
            if(nb_idx > 0) nb_continents++;
            continents_len.put(key, nb_idx);
        }
    }

    private void setup_callbacks() {
        tv_back = (TextView)this.findViewById(R.id.text_topmenu_back);
        img_back = (ImageView) this.findViewById(R.id.img_topmenu_back);
        View.OnClickListener ocl = new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        };
        tv_back.setOnClickListener(ocl);
        img_back.setOnClickListener(ocl);

        ocl_download = new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Both tags are set by the adapter on country rows; a view without them is
                // ignored.
                String continent_tag = (String)v.getTag(R.string.plates_title);
                String country_tag = (String)v.getTag(R.string.plates_download_all);

                if(continent_tag == null || country_tag == null) return;

                AirMateCountry clicked_country = get_country(continent_tag, country_tag);
                if(clicked_country == null) return;
                handle_download_click(clicked_country);

            }
        };

        ocl_country = new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                String continent_tag = (String)v.getTag(R.string.plates_title);
                String country_tag = (String)v.getTag(R.string.plates_download_all);

                if(continent_tag == null || country_tag == null) return;

                AirMateCountry clicked_country = get_country(continent_tag, country_tag);
                if(clicked_country == null) return;
                handle_country_click(clicked_country);

            }
        };

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Metadata completion clears the application's metadata flag and cur_country
                // before the rebuild so rows leave the running state; a download completion only
                // rebuilds.
                if(intent.getAction().equals("com.miriza.airmate.airmate.METADATA_FINISHED")) {
                    app.set_metadata(false);
                    cur_country = "";
                }
                update_list();
            }
        };
    }


    /**
     * Rebuilds the list in three passes (the user's country, the user's continent, all other
     * continents), clearing the list in place because the adapter holds the same list object.
     */
    public void update_list() {
        Resources res=this.getResources();
        String package_name=this.getPackageName();
        String ir_name;
        Integer idx;

        data_lv.clear();
        if(this.user_country != null) {
            String continent_name = "-";
            // The user's section heading is the country's own name string, or "-" when no resource
            // exists.
            ir_name = "countryname_" + this.user_country_code.trim().replace("-", "_").toLowerCase(Locale.ROOT);
            idx = res.getIdentifier(ir_name, "string", package_name);
            if (idx != 0)
                continent_name = res.getString(idx);
            AirMateCountry continent_title = new AirMateCountry();
            continent_title.name = continent_name;
            continent_title.display_is_title = true;
            this.data_lv.add(continent_title);

            // Display flags go on a new AirMateCountry built from user_country rather than on the
            // map entry.
            AirMateCountry local_cur = new AirMateCountry(this.user_country);
            if (this.app.get_metadata()) {
                local_cur.display_metadata_running = true;
                if (this.cur_country.equals(local_cur.name))
                    local_cur.display_current_country = true;
            }
            this.data_lv.add(local_cur);
        }

        boolean processed_user_continent = false;
        ArrayList<AirMateCountry> user_countries = this.country_continents.get(this.user_continent_code);
        Integer user_continent_count = this.continents_len.get(this.user_continent_code);
        if(user_continent_count == null) user_continent_count = 0;
        // The user's continent is listed first only with a non-empty code, a country list and at
        // least one qualifying country; otherwise it is handled in the general loop below.
        if(!this.user_continent_code.equals("") && user_countries != null && user_continent_count > 0) {
            String continent_name = "-";

            ir_name = "continentname_" + this.user_continent_code.trim().replace("-", "_").toLowerCase();
            idx = res.getIdentifier(ir_name, "string", package_name);
            if (idx != 0)
                continent_name = res.getString(idx);


            AirMateCountry continent_title = new AirMateCountry();
            continent_title.name = continent_name;
            continent_title.display_is_title = true;
            this.data_lv.add(continent_title);

            for(int i = 0; i < user_countries.size(); i++) {
                AirMateCountry cur = user_countries.get(i);
                // Skips the country already shown in the first section; with an empty user code
                // nothing is skipped.
                if(cur.name.equals(this.user_country_code) && !this.user_country_code.equals("")) continue;

                if (cur.nb_airports > 0 || cur.nb_heliports > 0 || cur.nb_seaplanes > 0 || cur.nb_ulms > 0) {
                    // Flags are reset in the else branch because these are the same objects on
                    // every rebuild; without it, rows would stay disabled after metadata ends.
                    if (this.app.get_metadata()) {
                        cur.display_metadata_running = true;
                        if (this.cur_country.equals(cur.name))
                            cur.display_current_country = true;
                    }
                    else {
                        cur.display_metadata_running = false;
                        cur.display_current_country = false;
                    }
                    this.data_lv.add(cur);
                }
            }
            processed_user_continent = true;
        }

        // HashMap iteration order is unspecified, so the order of the remaining continents follows
        // the map's order.
        for (Map.Entry<String, ArrayList<AirMateCountry>> entry : this.country_continents.entrySet()) {
            String key = entry.getKey();
            Integer nb_continent_item = this.continents_len.get(key);
            if(nb_continent_item == null) continue;
            ArrayList<AirMateCountry> countries = entry.getValue();

            // The user's continent is skipped here only when it was already listed above;
            // continents with a count of 0 get no heading.
            if(!key.equals(this.user_continent_code) || this.user_continent_code.equals("") || !processed_user_continent) {
                if(nb_continent_item == 0) continue;
                String continent_name = "-";

                ir_name = "continentname_" + key.trim().replace("-", "_").toLowerCase();
                idx = res.getIdentifier(ir_name, "string", package_name);
                if (idx != 0)
                    continent_name = res.getString(idx);

                AirMateCountry continent_title = new AirMateCountry();
                continent_title.name = continent_name;
                continent_title.display_is_title = true;
                this.data_lv.add(continent_title);

                for(int i = 0; i < countries.size(); i++) {
                    AirMateCountry cur = countries.get(i);
                    if(cur.name.equals(this.user_country_code) && !this.user_country_code.equals("")) continue;

                    if (cur.nb_airports > 0 || cur.nb_heliports > 0 || cur.nb_seaplanes > 0 || cur.nb_ulms > 0) {
                        if (this.app.get_metadata()) {
                            cur.display_metadata_running = true;
                            if (this.cur_country.equals(cur.name))
                                cur.display_current_country = true;
                        }
                        else {
                            cur.display_metadata_running = false;
                            cur.display_current_country = false;
                        }

                        this.data_lv.add(cur);
                    }
                }
            }
        }
        adapter_lv.notifyDataSetChanged();
    }

    private void setup_display() {
        Resources res=this.getResources();
        String package_name=this.getPackageName();

        data_lv = new ArrayList<>();
        adapter_lv = new PlatesCountryArrayAdapter(data_lv, this, charts_data, ocl_download, ocl_country);
        lv_content = (ListView)findViewById(R.id.content_lview);
        lv_content.setAdapter(adapter_lv);
        update_list();
    }

    /**
     * Linear search returning the first country in that continent whose code matches, or null when
     * the continent or code is not found.
     */
    private AirMateCountry get_country(String continent, String country_name) {
        ArrayList<AirMateCountry> countries = this.country_continents.get(continent);
        if(countries == null) return null;

        for(int i = 0; i < countries.size(); i++) {
            if(countries.get(i).name.equals(country_name)) {
                return countries.get(i);
            }
        }
        return null;
    }

    private void handle_download_click(AirMateCountry cur) {
        String package_name=this.getPackageName();
        Resources res=this.getResources();

        // Chart data for the country is loaded on demand; a non-zero result from get_acd stops the
        // click without opening the dialog.
        if(charts_data.is_country_loaded_chart_data(cur.name) == false) {
            if(this.app.nat_hnd.get_acd (cur.name, this.charts_data) != 0) return;
        }

        String ir_name = "countryname_" + cur.name.trim().replace("-", "_").toLowerCase(Locale.ROOT);
        Integer idx = res.getIdentifier(ir_name, "string", package_name);
        String country_longname = "";
        if(idx != 0)
            country_longname = res.getString(idx);

        PlatesDownloadDialog ad = new PlatesDownloadDialog(this, this.charts_data);
        ad.show_country(cur, country_longname);
    }

    private void handle_country_click(AirMateCountry cur) {
        Intent intent = new Intent(this, PlatesAirportListActivity.class);
        // The selected country is handed over both on the application object and as the "code"
        // extra.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        this.app.plates_current_country = cur;
        intent.putExtra("code", cur.name);
        // The dialog stays up until onResume removes it when this activity is shown again.
        display_loading_dialog();
        startActivity(intent);
    }

    private void display_loading_dialog() {
        Resources res=this.getResources();
        // Any earlier dialog is dismissed first so at most one is showing and the field holds the
        // visible one.
        if(pdialog != null)
            pdialog.dismiss();

        pdialog = new ProgressDialog(this);
        // Not cancelable, so it cannot be dismissed by the user while the next activity starts.
        pdialog.setCancelable(false);
        pdialog.setMessage(res.getString(R.string.loading) + "...");
        pdialog.show();
    }

    private void remove_loading_dialog() {
        if(pdialog != null) {
            pdialog.dismiss();
            pdialog = null;
        }
    }
}
