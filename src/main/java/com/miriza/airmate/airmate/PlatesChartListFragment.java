/*
 * Shows the instrument-approach charts of one airport, picked by the country and airport codes in
 * the fragment arguments, as a list with a favourites section followed by one section per chart
 * category. onCreateView loads or fetches the airport's charts, groups them by category, wires the
 * click listeners and the adapter, and then builds the list. Clicks lead to downloading charts,
 * opening one in the PDF viewer, toggling favourites, deleting, sharing, or a purchase prompt when
 * a chart belongs to paid content that has not been bought. Downloads, favourites and deletions
 * are sent to app.nat_hnd and mirrored in charts_data or category2chart, and update_list then
 * rebuilds the rows from that shared state.
 */
package com.miriza.airmate.airmate;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class PlatesChartListFragment extends Fragment {
    private AppCompatActivity parent;
    private AirMateApplication app;
    private Resources res;
    private String package_name;

    // fragment's member variables
    private View view;
    /**
     * Set only when load_data fails; update_list then does nothing, so the list is never built
     * from half-loaded data.
     */
    private boolean loading_failed;

    // layout variables
    private View.OnClickListener ocl_download, ocl_chart, ocl_btn;
    private ListView lv_content;
    /**
     * Rows shown by the adapter: title rows built in update_list mixed with the real chart
     * objects, so the same chart can appear twice, once under favourites and once under its
     * category.
     */
    private ArrayList<AirMateChart> list_lv;
    private PlatesChartSwipeArrayAdapter adapter_lv;

    // data (from main activity)
    private AirMateChartsInformation charts_data;
    private AirMateCountry cur_country;
    private String country_code, airport_code;
    private ArrayList<AirMateChart> airport_charts;
    /**
     * Category value to the charts of that category, in the order the charts were returned;
     * "NOTUSE" charts are kept here but get no section of their own and are shown under "DATA"
     * instead.
     */
    private HashMap<String, ArrayList<AirMateChart>> category2chart;
    /**
     * One entry per distinct category except "NOTUSE", sorted; it drives the order of sections in
     * update_list and the scan for favourites in handle_click_download.
     */
    private ArrayList<AirMatePlateType> categories;
    private String currency;

    // purchase variables
    private ArrayList<AirMateChart> purchase_products;
    /**
     * Bundles offered in the purchase dialog; kept after the dialog is shown so the "yes" button
     * can call handle_purchase_charts(true) and pass them on.
     */
    private ArrayList<AirMatePurchasablePlateBundle> purchase_bundles;

    @Override
    public View onCreateView(LayoutInflater layout_inflater, ViewGroup container, Bundle savedInstanceState) {
        parent = (AppCompatActivity) getActivity();
        app = (AirMateApplication) parent.getApplication();

        // Purchase state from an earlier view is reset, so a purchase is never started for charts
        // chosen before the view was recreated.
        purchase_products = null;
        purchase_bundles = null;

        res = parent.getResources();
        package_name = parent.getPackageName();

        this.loading_failed = false;

        view = layout_inflater.inflate(R.layout.fragment_plates_chart_list,
                container, false);

        // Without a current country or airport codes, the inflated layout is returned empty and no
        // list is built.
        if (app.plates_current_country == null)
            return view;

        currency = app.get_user_currency();

        Bundle b = this.getArguments();
        country_code = b.getString("country_code", "");
        airport_code = b.getString("airport_code", "");

        if (country_code.equals("") || airport_code.equals(""))
            return view;

        // get current charts
        this.cur_country = app.plates_current_country;

        // setup_ui and update_list both read the grouped data that load_data fills, so they run
        // only after it succeeds.
        if (!load_data()) {
            this.loading_failed = true;
            return view;
        }

        setup_ui();
        update_list();

        return view;
    }

    /**
     * Fills charts_data, airport_charts, category2chart and categories, fetching missing data
     * through app.nat_hnd, and returns false on any failure. The country's chart index is loaded
     * first when missing, where a nonzero result from get_acd counts as failure. If the airport
     * still has no charts, the network is checked, the country index reloaded, the airport looked
     * up and get_acx asked to fetch its charts, after which the charts are read again. Toasts are
     * shown only for the network cases.
     */
    private boolean load_data() {
        // Chart data already held by the application is reused; otherwise it is read through the
        // native handler.
        if (app.current_charts_data != null)
            charts_data = app.current_charts_data;
        else
            charts_data = app.nat_hnd.get_cd();

        if (charts_data == null)
            return false;

        if (!charts_data.is_country_loaded_chart_data(country_code)) {
            if (app.nat_hnd.get_acd(country_code, charts_data) != 0)
                return false;
        }

        airport_charts = charts_data.get_charts_from_country_airport(country_code, airport_code);

        if (airport_charts == null) {
            if (!app.is_network_available()) {
                Toast.makeText(this.parent, res.getString(R.string.text_no_network_generic),
                        Toast.LENGTH_SHORT).show();
                return false;
            }

            if (app.nat_hnd.get_acd(country_code, charts_data) != 0)
                return false;

            AirMateAirport aap = charts_data.get_airport_matching_country_code(country_code, airport_code);
            if (aap == null)
                return false;

            if (app.nat_hnd.get_acx(aap, country_code, charts_data, false) == null) {
                Toast.makeText(this.parent, res.getString(R.string.text_no_network_generic),
                        Toast.LENGTH_SHORT).show();
                return false;
            }

            airport_charts = charts_data.get_charts_from_country_airport(country_code, airport_code);

            if (airport_charts == null)
                return false;
        }

        // Groups charts by category in one pass. For charts with categories APPROACH, NOTUSE,
        // DATA, APPROACH the map gets APPROACH with 2 charts, NOTUSE with 1 and DATA with 1, while
        // categories gets only APPROACH and DATA, because "NOTUSE" is skipped when its list is
        // first created.
        category2chart = new HashMap<>();
        categories = new ArrayList<>();
        for (int i=0; i<airport_charts.size(); i++) {
            AirMateChart ac = airport_charts.get(i);
            ArrayList<AirMateChart> l = category2chart.get(ac.category);
            if (l == null) {
                l = new ArrayList<>();
                category2chart.put(ac.category, l);

                if (!ac.category.equals("NOTUSE")) {
                    AirMatePlateType amp = new AirMatePlateType();
                    amp.value = ac.category;
                    categories.add(amp);
                }
            }

            l.add(ac);
        }

        // order categories
        Collections.sort(categories);

        return true;
    }

    /**
     * Builds the three click listeners and the adapter over list_lv. Every listener reads the row
     * position from the view tag keyed by R.string.plates_all_airports and ignores clicks whose
     * view carries no such tag; the swipe-button listener also reads the button index under
     * R.string.plates_preferred.
     */
    private void setup_ui() {
        lv_content = view.findViewById(R.id.content_lview);

        // Download icon: on a category or favourites title row it downloads the whole section, on
        // a chart row only that chart.
        ocl_download = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer idx = (Integer) v.getTag(R.string.plates_all_airports);  // R.string.plates_all_airports is just a dummy we didn't use elsewhere!

                if (idx == null)
                    return;

                AirMateChart acd = adapter_lv.getItem(idx);

                if (acd.display_is_title) {
                    // check if we are category or country / airport
                    if (acd.category.equals(""))
                        // country/airport title, nothing to do
                        return;

                    handle_click_download(acd, true);
                }
                else
                    handle_click_download(acd, false);
            }
        };

        ocl_chart = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer idx = (Integer) v.getTag(R.string.plates_all_airports);  // R.string.plates_all_airports is just a dummy we didn't use elsewhere!
                if (idx == null)
                    return;

                AirMateChart acd = adapter_lv.getItem(idx);
                handle_click_chart(acd);
            }
        };

        ocl_btn = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer idx = (Integer) v.getTag(R.string.plates_all_airports);  // R.string.plates_all_airports is just a dummy we didn't use elsewhere!
                Integer idx2 = (Integer) v.getTag(R.string.plates_preferred);  // R.string.plates_preferred is just a dummy we didn't use elsewhere!
                if (idx == null || idx2 == null)
                    return;

                AirMateChart acd = adapter_lv.getItem(idx);
                handle_click_right_btn(acd, idx2);
            }
        };

        list_lv = new ArrayList<>();
        // The adapter is given list_lv itself, which is why update_list refills that same list and
        // then notifies the adapter instead of building a new one.
        adapter_lv = new PlatesChartSwipeArrayAdapter(this.list_lv, this.parent,
                this.charts_data, this.ocl_download, this.ocl_chart, this.ocl_btn,
                app.airac, app);

        lv_content.setAdapter(adapter_lv);
    }

    /**
     * Acts on a swipe button: 0 deletes the chart, 1 and 2 set or clear it as favourite, 3 shares
     * its file. Other values do nothing.
     */
    private void handle_click_right_btn(AirMateChart ac, int idx) {
        if (idx == 0) {
            // delete
            handle_delete_chart(ac);
        } else if (idx == 1) {
            // set preferred
            app.nat_hnd.set_acp(country_code, airport_code, ac.filename, ac.name, true);
            // The favourite flag is written through nat_hnd and also set in charts_data, because
            // update_list reads is_chart_preferred from charts_data and the rows would otherwise
            // show the old state.
            this.charts_data.set_chart_preferred(country_code, airport_code, ac.filename, ac.name, true);

            update_list();
        } else if (idx == 2) {
            // unset preferred
            app.nat_hnd.set_acp(country_code, airport_code, ac.filename, ac.name, false);
            this.charts_data.set_chart_preferred(country_code, airport_code, ac.filename, ac.name, false);

            update_list();
        } else if (idx == 3) {
            //
            // share
            //
            File cache_dir = new File( parent.getFilesDir(), ac.country + "_" + ac.airport );
            File new_file = new File( cache_dir, ac.filename );
            // The authority string has to match the FileProvider declared for the app, otherwise
            // getUriForFile throws; the read-permission flag lets the receiving app open the
            // content URI.
            Uri content_uri = FileProvider.getUriForFile( parent,
                    "com.miriza.airmate.airmate.ShareFileProvider", new_file );

            Intent tmp_intent = new Intent();
            tmp_intent.setAction( Intent.ACTION_SEND );
            tmp_intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            tmp_intent.setDataAndType( content_uri, parent.getContentResolver().getType( content_uri) );
            tmp_intent.putExtra(Intent.EXTRA_STREAM, content_uri);

            startActivity( Intent.createChooser(tmp_intent, res.getString(R.string.share)) );
        }
    }

    /**
     * Deletes the chart's file through nat_hnd, then clears the download fields of the matching
     * chart objects in category2chart so that the rebuilt list shows the chart as not downloaded.
     * Entries match on filename, country and airport together.
     */
    private void handle_delete_chart(AirMateChart ac) {
        app.nat_hnd.del_c(ac, charts_data);

        ArrayList<AirMateChart> scat = category2chart.get(ac.category);
        if (scat != null) {
            for (int i=0; i<scat.size(); i++) {
                if (scat.get(i).filename.equals(ac.filename) &&
                        scat.get(i).country.equals(ac.country) &&
                        scat.get(i).airport.equals(ac.airport)) {

                    scat.get(i).status = 0;
                    scat.get(i).dl_status = 0;
                    scat.get(i).size = 0;
                    scat.get(i).flags = 0;
                    scat.get(i).download_date = 0;
                    scat.get(i).date = 0;
                    scat.get(i).cycle = "";
                    scat.get(i).format = "";
                }
            }

            category2chart.put(ac.category, scat);
        }

        update_list();
    }

    /**
     * Opens the chart in PdfViewActivity when it is free or its paid content has been bought.
     * Unbought military content opens the military purchase screen, and any other unbought content
     * goes through the bundle purchase dialog.
     */
    private void handle_click_chart(AirMateChart ac) {
        // check if is paid
        boolean is_paid = false, charts_ok = false, military = false;
        if (!ac.paying_content.isEmpty()) {
            is_paid = true;
            charts_ok = is_chart_paid_for(ac);

            if (ac.paying_content.equals("AIRMATE_MILITARY_1"))
                military = true;
        }

        // The viewer gets only the airport, country and file name and finds the file from those.
        if (!is_paid || (is_paid && charts_ok)) {
            Intent i = new Intent(this.parent, PdfViewActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.putExtra("airport_code", ac.airport);
            i.putExtra("country_code", ac.country);
            i.putExtra("filename", ac.filename);
            parent.startActivity(i);
        }
        else if (military) {
            Intent i = new Intent(this.app, PurchaseActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.putExtra("purchase_type", PurchaseActivity.PurchaseType.Military_1);
            // This uses the fragment's startActivityForResult, while the bundle path uses the
            // activity's, both with request code 43.
            startActivityForResult(i, 43);
        }
        else {
            purchase_products = new ArrayList<>();
            purchase_products.add(ac);

            this.handle_purchase_charts(false);
        }
    }

    /**
     * Runs in two phases. With false, the charts in purchase_products are turned into bundles and
     * a yes/no dialog lists them with yearly prices. With true, called by the dialog's yes button,
     * the bundles are put in app.current_purchase_bundles for PurchaseActivity, which is then
     * started with request code 43.
     */
    private void handle_purchase_charts(boolean only_plate_bundles) {
        if (only_plate_bundles) {
            if (this.purchase_bundles == null)
                return;

            if (this.purchase_bundles.size() == 0)
                return;

            // redirect to the purchase activity
            Intent i = new Intent(this.parent, PurchaseActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.putExtra("purchase_type", PurchaseActivity.PurchaseType.PlatesBundle);
            app.current_purchase_bundles = this.purchase_bundles;
            parent.startActivityForResult(i, 43);
        } else {
            if (this.purchase_products == null)
                return;

            if (this.purchase_products.size() == 0)
                return;

            // build plate bundle
            this.purchase_bundles = new ArrayList<>();
            // Deduplicates by paying_content: for products with ids A, A, B, the second A is
            // skipped and two bundles are built. An id whose bundle lookup returns null is not
            // marked, so it is looked up again if it appears again.
            HashMap<String, Boolean> m = new HashMap<>();
            for (int i = 0; i < this.purchase_products.size(); i++) {
                String id = this.purchase_products.get(i).paying_content;
                if (m.get(id) != null)
                    continue;

                AirMatePurchasablePlateBundle p = app.get_plate_bundle(id);
                if (p != null) {
                    this.purchase_bundles.add(p);
                    m.put(id, true);
                }
            }

            this.purchase_products.clear();
            // The products are dropped here whatever happens next; only purchase_bundles is
            // carried over to the dialog.
            this.purchase_products = null;

            // no bundles
            if (this.purchase_bundles.size() == 0)
                return;

            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            // Yes button clicked
                            handle_purchase_charts(true);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            // No button clicked
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this.parent);
            builder.setTitle(res.getString(R.string.charts_purchase_title));

            String msg = res.getString(R.string.charts_purchase_prompt);

            // If any bundle lacks a positive price in the user's currency or a description, the
            // method returns before the dialog is shown, so nothing is offered at all.
            for (int i = 0; i < this.purchase_bundles.size(); i++) {
                String d = this.purchase_bundles.get(i).desc;
                double price = app.get_price_plate_bundle(this.purchase_bundles.get(i).id, this.currency);

                if (price <= 0)
                    return;

                if (d.equals(""))
                    return;

                // Each bundle adds a bulleted line; a price of 12.5 is written as "12.50" followed
                // by the currency symbol, with the decimal separator of the default locale because
                // String.format is given no locale.
                msg += "\n\u2022 " + d + " " + res.getString(R.string.purchase_yearly_desc) +
                        " (" + String.format("%.02f", price) + AirMateApplication.get_currency_symbol(this.currency) + ")";
            }

            builder.setMessage(msg);

            builder.setPositiveButton(res.getString(R.string.yes), dialogClickListener);
            builder.setNegativeButton(res.getString(R.string.no), dialogClickListener);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * Queues charts for background download. With all_airport_or_favorite set, it downloads the
     * favourites section (category "PREFERRED") or the whole category of the title row; otherwise
     * it downloads the single chart. Without network it shows an alert and queues nothing.
     */
    private void handle_click_download(AirMateChart ac, boolean all_airport_or_favorite) {
        if (!app.is_network_available()) {
            // no network available, cannot download
            String t = res.getString(R.string.title_no_network_generic);
            String m = res.getString(R.string.text_no_network_generic);

            dialog_box(this.parent, t, m, 2);
            return;
        }

        if (all_airport_or_favorite) {
            // add all charts for category, from this airport
            ArrayList charts_download = new ArrayList<AirMateChart>();

            // Favourites are collected across every category, with "DATA" again including the
            // "NOTUSE" charts, in the same order update_list shows them.
            if (ac.category.equals("PREFERRED")) {
                // favorite
                for (int i = 0; i < this.categories.size(); i++) {
                    ArrayList<AirMateChart> category_charts;
                    if (this.categories.get(i).value.equals("DATA")) {
                        ArrayList<AirMateChart> l1 = category2chart.get(this.categories.get(i).value);
                        ArrayList<AirMateChart> l2 = category2chart.get("NOTUSE");
                        category_charts = new ArrayList<>();
                        if (l1 != null)
                            category_charts.addAll(l1);
                        if (l2 != null)
                            category_charts.addAll(l2);
                    } else
                        category_charts = category2chart.get(this.categories.get(i).value);

                    if (category_charts == null)
                        // no charts of this category
                        continue;

                    if (category_charts.size() == 0)
                        // not charts for this category
                        continue;

                    for (int j = 0; j < category_charts.size(); j++) {
                        AirMateChart acc = category_charts.get(j);
                        if (charts_data.is_chart_preferred(acc.country, acc.airport, acc.filename)) {
                            if (acc.dl_status == 1)
                                // already being downloaded
                                continue;

                            // A chart is skipped while it is downloading or when it is downloaded
                            // for the current cycle (app.airac); a downloaded chart with size 0 is
                            // fetched again, as is one from an older cycle.
                            if (acc.status == 3 && acc.cycle.equals(app.airac)) {
                                if (acc.size == 0 && acc.status == 3) {
                                    // empty file
                                } else
                                    // already downloaded
                                    continue;
                            }

                            charts_download.add(acc);
                        }
                    }
                }
            } else {
                // single category for this airport
                ArrayList<AirMateChart> category_charts;
                if (ac.category.equals("DATA")) {
                    ArrayList<AirMateChart> l1 = category2chart.get(ac.category);
                    ArrayList<AirMateChart> l2 = category2chart.get("NOTUSE");
                    category_charts = new ArrayList<>();
                    if (l1 != null)
                        category_charts.addAll(l1);
                    if (l2 != null)
                        category_charts.addAll(l2);
                } else
                    category_charts = category2chart.get(ac.category);

                if (category_charts == null)
                    // no charts of this category
                    return;

                if (category_charts.size() == 0)
                    // not charts for this category
                    return;

                for (int i = 0; i < category_charts.size(); i++) {
                    if (category_charts.get(i).dl_status == 1)
                        // already being downloaded
                        continue;

                    if (category_charts.get(i).status == 3 && category_charts.get(i).cycle.equals(app.airac)) {
                        if (category_charts.get(i).size == 0 && category_charts.get(i).status == 3) {
                            // empty file
                        } else
                            // already downloaded
                            continue;
                    }

                    charts_download.add(category_charts.get(i));
                }
            }

            // Splits the wanted charts into downloadable ones (free or bought) and unbought ones.
            // Only when none are downloadable does the purchase dialog appear; when both kinds are
            // present, only the downloadable charts are queued and the unbought ones are left out
            // without a prompt.
            if (charts_download.size() > 0) {
                ArrayList charts_download_free = new ArrayList<>();
                ArrayList charts_download_pay = new ArrayList<>();

                for (int i = 0; i < charts_download.size(); i++) {
                    if (((AirMateChart)charts_download.get(i)).paying_content.equals(""))
                        charts_download_free.add(charts_download.get(i));
                    else {
                        if (is_chart_paid_for(((AirMateChart)charts_download.get(i))))
                            charts_download_free.add(charts_download.get(i));
                        else
                            charts_download_pay.add(charts_download.get(i));
                    }
                }

                charts_download.clear();

                if (charts_download_free.size() == 0 && charts_download_pay.size() > 0) {
                    this.purchase_products = new ArrayList<>();
                    this.purchase_products.addAll(charts_download_pay);

                    this.handle_purchase_charts(false);
                }
                else {
                    charts_download.addAll(charts_download_free);

                    // mark them as downloading
                    for (int i = 0; i < charts_download.size(); i++) {
                        // Charts are marked in progress before the list is refreshed, so their
                        // rows show the downloading state right away and a second tap skips them.
                        this.charts_data.set_chart_download_in_progress((AirMateChart) charts_download.get(i), true);
                    }
                    update_list();

                    // The queue is keyed by the country's aip_code and then the background
                    // download is started with the application context, so it does not hold on to
                    // the activity.
                    app.nat_hnd.dm_add(charts_download, this.cur_country.aip_code);
                    this.app.start_download_background(this.parent.getApplicationContext());

                    Toast.makeText(this.parent, res.getString(R.string.plates_download_running), Toast.LENGTH_SHORT).show();
                }
            }
        }
        else {
            // is_chart_paid_for returns true for free charts too, so any free chart takes this
            // path; the single-chart path does not check whether the chart is already downloaded.
            if (this.is_chart_paid_for(ac)) {
                // single chart selected
                this.charts_data.set_chart_download_in_progress(ac, true);
                update_list();

                ArrayList charts_download = new ArrayList<AirMateChart>();
                charts_download.add(ac);

                app.nat_hnd.dm_add(charts_download, this.cur_country.aip_code);
                this.app.start_download_background(this.parent.getApplicationContext());

                Toast.makeText(this.parent, res.getString(R.string.plates_download_running), Toast.LENGTH_SHORT).show();
            }
            else {
                this.purchase_products = new ArrayList<>();
                this.purchase_products.add(ac);

                this.handle_purchase_charts(false);
            }
        }
    }

    /**
     * Tells whether a chart can be used: true when it has no paying content, otherwise when a
     * purchase is found for its id that has not expired. The lookup is retried with underscores
     * turned into dashes, so an id "A_B" also matches a purchase stored as "A-B".
     */
    private boolean is_chart_paid_for(AirMateChart ac) {
        if (ac.paying_content.equals(""))
            return true;

        AirMatePurchase p = app.get_purchase_from_id(ac.paying_content);
        if (p == null) {
            // retry with underscores replaced by dashes
            String px = ac.paying_content.replaceAll("\\_", "-");
            p = app.get_purchase_from_id(px);

            if (p == null)
                return false;
        }

        long now = AirMateApplication.get_ts();

        // no expiration set, or not yet expired
        if (p.ts_expiration <= 0)
            return true;
        else if (p.ts_expiration > now)
            return true;

        return false;
    }

    /**
     * Shows a one-button alert; icon_type 1 gives the info icon, 2 the alert icon, and any other
     * value no icon. The button and dismiss listeners do nothing, so the dialog only closes.
     */
    public void dialog_box(Context context, String title, String msg, int icon_type) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(msg)
                .setTitle(title);

        if (icon_type == 1)
            builder.setIcon(android.R.drawable.ic_dialog_info);
        else if (icon_type == 2)
            builder.setIcon(android.R.drawable.ic_dialog_alert);

        // Add the buttons
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });

        // Create the AlertDialog
        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Rebuilds every row from categories and category2chart: first the favourites title and the
     * favourite charts, then for each category a title row followed by its charts, with "DATA"
     * including the "NOTUSE" charts. Title rows are new AirMateChart objects that carry only
     * display fields, the category, the country and the airport.
     */
    public void update_list() {
        if (this.loading_failed)
            return;

        if (list_lv == null)
            list_lv = new ArrayList<>();

        list_lv.clear();

        ArrayList<AirMateChart> preferred = new ArrayList<>();
        int total_for_category = 0, total_downloaded = 0, total_downloading = 0;
        boolean some_outdated_chart = false;

        // First pass: counts the favourite charts, both for the favourites title and for its
        // status.
        for (int i = 0; i < this.categories.size(); i++) {
            ArrayList<AirMateChart> category_charts;
            if (this.categories.get(i).value.equals("DATA")) {
                ArrayList<AirMateChart> l1 = category2chart.get(this.categories.get(i).value);
                ArrayList<AirMateChart> l2 = category2chart.get("NOTUSE");
                category_charts = new ArrayList<>();
                if (l1 != null)
                    category_charts.addAll(l1);
                if (l2 != null)
                    category_charts.addAll(l2);
            } else
                category_charts = category2chart.get(this.categories.get(i).value);

            if (category_charts == null)
                // no charts of this category
                continue;

            if (category_charts.size() == 0)
                // not charts for this category
                continue;

            for (int j = 0; j < category_charts.size(); j++) {
                AirMateChart ac = category_charts.get(j);
                if (this.charts_data.is_chart_preferred(ac.country, ac.airport, ac.filename)) {
                    // A chart that is downloading counts as downloading even when it also has a
                    // downloaded status of 3.
                    if (ac.dl_status == 1)
                        total_downloading += 1;
                    else if (ac.status == 3) {
                        total_downloaded += 1;

                        if (!ac.cycle.equals(app.airac))
                            some_outdated_chart = true;
                    }

                    total_for_category += 1;

                    // favorite/preferred
                    preferred.add(category_charts.get(j));
                }
            }
        }

        // title, favorite
        AirMateChart ac = new AirMateChart();

        // The download-all button is shown only when the section has more than one chart; a single
        // chart has its own button.
        if (preferred.size() > 1)
            ac.display_show_dl = true;
        else
            ac.display_show_dl = false;

        // title status: 2 all downloaded, 1 downloading, 0 missing
        if (total_downloaded >= total_for_category)
            ac.dl_status = 2;
        else if (total_downloaded + total_downloading >= total_for_category)
            ac.dl_status = 1;
        else
            ac.dl_status = 0;

        // Marks the title when any downloaded chart in the section is from a cycle other than
        // app.airac.
        ac.display_needs_update = some_outdated_chart;

        ac.display_is_title = true;
        // "PREFERRED" tells the download listener to collect the favourites from every category
        // instead of a single category.
        ac.category = "PREFERRED";
        ac.country = country_code;
        ac.airport = airport_code;
        ac.name = res.getString(R.string.plates_preferred_chart);

        // add title
        list_lv.add(ac);
        list_lv.addAll(preferred);

        // charts for each category
        for (int i = 0; i < this.categories.size(); i++) {
            ArrayList<AirMateChart> category_charts;
            if (this.categories.get(i).value.equals("DATA")) {
                ArrayList<AirMateChart> l1 = category2chart.get(this.categories.get(i).value);
                ArrayList<AirMateChart> l2 = category2chart.get("NOTUSE");
                category_charts = new ArrayList<>();
                if (l1 != null)
                    category_charts.addAll(l1);
                if (l2 != null)
                    category_charts.addAll(l2);
            } else
                category_charts = category2chart.get(this.categories.get(i).value);

            if (category_charts == null)
                // no charts of this category
                continue;

            if (category_charts.size() == 0)
                // not charts for this category
                continue;

            // check if we downloaded all of them
            total_downloading = 0;
            total_downloaded = 0;
            total_for_category = 0;

            some_outdated_chart = false;

            for (int j = 0; j < category_charts.size(); j++) {
                if (category_charts.get(j).dl_status == 1)
                    total_downloading += 1;
                else if (category_charts.get(j).status == 3) {
                    total_downloaded += 1;
                    if (!category_charts.get(j).cycle.equals(app.airac))
                        some_outdated_chart = true;
                }
                total_for_category += 1;
            }

            // title
            ac = new AirMateChart();
            ac.display_is_title = true;

            if (category_charts.size() > 1)
                ac.display_show_dl = true;
            else
                ac.display_show_dl = false;

            if (total_downloaded >= total_for_category)
                ac.dl_status = 2;
            else if (total_downloaded + total_downloading >= total_for_category)
                ac.dl_status = 1;
            else
                ac.dl_status = 0;

            ac.display_needs_update = some_outdated_chart;

            ac.category = this.categories.get(i).value;
            ac.country = this.country_code;
            ac.airport = this.airport_code;

            // The title text comes from the plate type's own display_name and the app resources,
            // not from the raw category value.
            ac.name = categories.get(i).display_name(this.res);

            // add title
            list_lv.add(ac);

            // charts
            list_lv.addAll(category_charts);
        }

        // The adapter was built on list_lv, so notifying it after the in-place refill redraws the
        // rows.
        adapter_lv.notifyDataSetChanged();
    }
}
