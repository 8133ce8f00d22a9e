/*
 * Displays one chart PDF for an airport and lets the user switch charts from a two-level tab bar
 * of categories and charts. onCreate reads the airport_code, country_code and filename extras,
 * then runs these steps in order: load_data groups the airport's charts by category, setup_menu
 * builds the tab bar rows and the parallel data_cats lists, and update_screen shows the selected
 * chart. update_screen either loads the local file or starts a ChartDownloadTask, whose result
 * returns to handle_download_chart_finished on the main thread. selected_cat and selected_chart
 * index into data_cats and are shared by display, sharing and the purchase rollback. A paid chart
 * is shown only when a matching unexpired purchase exists; otherwise a prompt can lead to
 * PurchaseActivity.
 */
package com.miriza.airmate.airmate;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.github.barteksc.pdfviewer.PDFView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

// Activity for viewing a PDF representing a chart of the given aip

public class PdfViewActivity extends AppCompatActivity {

    public static final int MAX_LENGTH_TEXT_MENU = 50;

    private AirMateApplication app;
    private AirMateChartsInformation charts_data;
    private ArrayList<AirMatePlateType> categories;
    /**
     * Maps a category value to its charts in the order they appear in airport_charts; filled by
     * load_data, and the NOTUSE key never gets its own entry in categories.
     */
    private HashMap<String, ArrayList<AirMateChart> > category2chart;

    private Resources res;
    private ProgressDialog pdialog;

    private String airport_code;
    private String currency;
    private String country_code;
    private ArrayList<AirMateChart> airport_charts;

    private AirMateCountry cur_country;  // Country of the chart list we are in

    private ArrayList<AirMatePurchasablePlateBundle> purchase_bundles;
    /**
     * Largest number of charts in any one category, with DATA and NOTUSE counted together, so it
     * sizes the columns of the tab bar grid.
     */
    private int max_len_menu_up;
    private String filename;

    /**
     * Both stay -1 until setup_menu picks the first non-empty category and chart 0; they keep the
     * previous values when a paid chart is refused so the tab bar can be reset.
     */
    private int selected_cat;
    private int selected_chart;

    private TextView tv_back, tv_title, tv_subtitle, tv_loading;
    private ImageView img_back, img_share;
    private ProgressBar loading_spinner; // Loading spinner
    private FrameLayout fl_tabbar_wrapper;
    private PDFView content_pdf;
    private LinearLayout content_loading;

    private ChartDownloadTask downloader;
    /**
     * Set in onPause when a download was still running, so onResume knows to start it again.
     */
    private boolean download_interrupted = false;

    private TabBarDynamicTreeHelper tabbar;
    private TabBarDynamicTreeHelper.MenuChangedListener tabbar_mcl;

    private int btncolor_bg_enabled;
    private int btncolor_bg_disabled;
    private int btncolor_text_enabled;
    private int btncolor_text_disabled;

    /**
     * Parallel to categories and to the tab bar rows; an entry is null when that category has no
     * charts, which keeps the row indexes aligned.
     */
    private ArrayList<ArrayList<AirMateChart>> data_cats; // For each category, list of plates

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdfview);

        app = (AirMateApplication)getApplication();
        // When the application check returns false, setup stops here, after only the layout has
        // been set.
        if (!app.check_not_resume_killed_app(this))
            return;

        purchase_bundles = null;
        max_len_menu_up = 0;
        pdialog = null;
        res = this.getResources();

        airport_code = null;
        country_code = null;
        airport_charts = null;

        downloader = null;
        filename = null;

        selected_cat = -1;
        selected_chart = -1;

        // Read later by ChartDownloadTask for the aip_code passed to the download.
        cur_country = app.plates_current_country;

        // Empty extras are turned into null, so the single null test below covers both missing and
        // empty values.
        if (getIntent().getExtras() != null)
        {
            airport_code = getIntent().getExtras().getString("airport_code", "");
            if (airport_code.equals(""))
                airport_code = null;

            country_code = getIntent().getExtras().getString("country_code", "");
            if (country_code.equals(""))
                country_code = null;

            filename = getIntent().getExtras().getString("filename", "");
            if (filename.equals(""))
                filename = null;
        }

        if (airport_code == null || country_code == null || filename == null) {
            finish();
            return;
        }

        currency = app.get_user_currency();

        // load_data fails when no chart data can be obtained, the country data cannot be loaded,
        // or the airport has no chart list.
        if (!load_data()) {
            finish();
            return;
        }

        setup_ui();
        setup_menu();
        // setup_menu calls finish when every category is empty; the remaining steps are skipped
        // because data_cats then holds only nulls.
        if (isFinishing()) // No chart to display
            return;
        // Moves the selection to the chart whose file was requested; if none matches, the default
        // from setup_menu (first non-empty category, chart 0) stays.
        update_selected_filename(filename);
        setup_callbacks();
        update_screen();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (downloader != null) {
            // Records whether the task was still running before cancelling it; cancel(true) may
            // interrupt the background thread.
            download_interrupted = (downloader.getStatus() != AsyncTask.Status.FINISHED);
            downloader.cancel(true);
            downloader = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!app.check_not_resume_killed_app(this))
            return;

        // Clears any progress dialog still shown from before the pause.
        remove_loading_dialog();

        // Restarts a download that was cancelled when the activity was paused.
        if (download_interrupted && downloader == null) {
            download_interrupted = false;
            update_screen();
        }
    }

    private void setup_ui() {
        btncolor_bg_disabled = ContextCompat.getColor(this, R.color.white);
        btncolor_bg_enabled = ContextCompat.getColor(this, R.color.blue_controls);
        // Text colours are the background colours swapped, so enabled text is white on blue and
        // disabled text is blue on white.
        btncolor_text_enabled = btncolor_bg_disabled;
        btncolor_text_disabled = btncolor_bg_enabled;

        loading_spinner = findViewById(R.id.loading_spinner);
        tv_back = findViewById(R.id.text_topmenu_back);
        tv_loading = findViewById(R.id.text_loading);
        tv_loading.setText(res.getString(R.string.loading)+"...");
        img_back = findViewById(R.id.img_topmenu_back);
        img_share = findViewById(R.id.img_share);

        tv_title = findViewById(R.id.text_topmenu_title_center);
        tv_subtitle = findViewById(R.id.text_topmenu_subtitle);
        tv_title.setText(res.getString(R.string.charts) + " - " + airport_code);

        fl_tabbar_wrapper = findViewById(R.id.tabbar_down_wrapper);
        content_pdf = findViewById(R.id.content);
        content_loading = findViewById(R.id.content_loading);
    }

    /**
     * Searches every category's chart list for the given filename and selects the first match
     * within a category; the break leaves only the inner loop, so if the filename appears in
     * several categories the last one wins.
     */
    private void update_selected_filename(String target_filename) {
        if (tabbar == null)
            return;
        if (categories == null)
            return;
        if (data_cats == null)
            return;

        for (int i = 0; i < categories.size(); i++) {
            ArrayList<AirMateChart> charts = data_cats.get(i);
            // A null entry is a category with no charts.
            if (charts == null)
                continue;
            for (int j = 0; j < charts.size(); j++) {
                AirMateChart chart = charts.get(j);
                if (chart.filename.equals(target_filename))
                {
                    tabbar.set_active(i, j);
                    selected_cat = i;
                    selected_chart = j;
                    break;
                }
            }
        }
    }

    // Setup the tree tabbar
    private void setup_menu() {
        // Column 0 holds the category title and columns 1..n its chart names; max_len_menu_up is
        // the longest row (DATA counted with NOTUSE), and unused cells stay null.
        String[][] tabbar_menus = new String[categories.size()][max_len_menu_up + 1];
        data_cats = new ArrayList<>();
        for (int i = 0; i < categories.size(); i++) {
            tabbar_menus[i][0] = categories.get(i).display_name(res);
            ArrayList<AirMateChart> cat_charts;

            // NOTUSE has no row of its own, so its charts follow the DATA charts in the DATA row;
            // for example 3 DATA and 2 NOTUSE charts give a row with the title and 5 names.
            if (categories.get(i).value.equals("DATA"))
            {
                ArrayList<AirMateChart> data_charts = category2chart.get(categories.get(i).value);
                ArrayList<AirMateChart> notuse_charts = category2chart.get("NOTUSE");
                cat_charts = new ArrayList<>();
                if (data_charts != null)
                    cat_charts.addAll(data_charts);
                if (notuse_charts != null)
                    cat_charts.addAll(notuse_charts);
            }
            else
                cat_charts = category2chart.get(categories.get(i).value);

            int k;
            if (cat_charts != null && cat_charts.size() > 0)
            {
                // The first category that has charts becomes the default selection, with its first
                // chart.
                if (selected_cat == -1)
                    selected_cat = i;
                if (selected_chart == -1)
                    selected_chart = 0;

                k = 1;
                for (int j = 0; j < cat_charts.size(); j++, k++)
                    tabbar_menus[i][k] = cat_charts.get(j).name;
            }
            else
                k = 1;

            // k is still 1 only when no chart name was written, so an empty category gets a null
            // entry in data_cats.
            if (k == 1)
                data_cats.add(null);
            else
                data_cats.add(cat_charts);

            // Padding cells beyond the last chart; a new String array already holds nulls, so this
            // only makes the padding explicit.
            for (; k < max_len_menu_up + 1; k++)
                tabbar_menus[i][k] = null;
        }

        tabbar = new TabBarDynamicTreeHelper(this,
                res,
                tabbar_menus,
                32,
                2,
                8,
                true);
        // The tab bar's layout is inserted into the wrapper frame from the activity layout.
        fl_tabbar_wrapper.addView(tabbar.get_layout());

        if (selected_cat == -1) // Cannot select chart (of any kind) because it does not exist anymore, go back
            finish();
    }

    // A chart (sub menu) has been touched, change the content
    private void changed_chart_selection(int cat_index, int chart_index) {
        // The indexes come from the tab bar listener set up in setup_callbacks.
        AirMateChart chart = data_cats.get(cat_index).get(chart_index);
        if (chart == null)
            return;

        boolean bundle_need_purchase = true;
        // A chart is free when paying_content is empty; otherwise a purchase with that id must
        // exist and either never expire (ts_expiration <= 0) or expire after now, e.g. expiration
        // 1000 is accepted at ts 999 but not at ts 1000.
        if (chart.paying_content.equals(""))
            bundle_need_purchase = false;
        else {
            // Check the user still has this bundle
            long ts = AirMateApplication.get_ts();
            AirMatePurchase purchase = app.get_purchase_from_id(chart.paying_content);
            if (purchase != null) {
                if (purchase.ts_expiration <= 0 || purchase.ts_expiration > ts)
                    bundle_need_purchase = false;
            }
        }

        if (bundle_need_purchase) {
            // Puts the tab bar highlight back on the chart still on screen; selected_cat and
            // selected_chart are left unchanged.
            if (tabbar != null) { // Set back the tabbar to the old selection
                tabbar.set_active(selected_cat, selected_chart);
            }

            // Only the one bundle this chart needs is offered; if the application knows no such
            // bundle, no prompt is shown.
            purchase_bundles = new ArrayList<>();
            AirMatePurchasablePlateBundle bundle = app.get_plate_bundle(chart.paying_content);
            if (bundle == null)
                return;

            purchase_bundles.add(bundle);
            // false asks the user first; the dialog's Yes button calls back with true.
            handle_plates_purchase(false);
            return;
        }

        // Selection changes only once access is confirmed.
        selected_cat = cat_index;
        selected_chart = chart_index;

        update_screen();
    }

    // The user does not have the required chart(s) group in order to access the selected chart.
    // Ask for the required group purchase, or launch the store activity
    private void handle_plates_purchase(boolean launch_plates_store) {
        if (purchase_bundles == null)
            return;

        // The bundles are handed over through the application object, then cleared here, so a
        // repeated call returns at the null test above.
        if (launch_plates_store) {
            Intent intent = new Intent(PdfViewActivity.this, PurchaseActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("purchase_type", PurchaseActivity.PurchaseType.PlatesBundle);
            app.current_purchase_bundles = purchase_bundles;
            startActivityForResult(intent, 43);
            purchase_bundles = null;
            return;
        }

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the Yes button goes on to the store; No just closes the dialog.
                if (which != DialogInterface.BUTTON_POSITIVE)
                    return;

                handle_plates_purchase(true);
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(res.getString(R.string.charts_purchase_title));
        String msg = res.getString(R.string.charts_purchase_prompt);

        // Each bundle adds a bullet line with its description, the yearly text and the price with
        // two decimals followed by the currency symbol, e.g. 12.5 becomes "12.50" plus the symbol;
        // String.format uses the default locale, so the decimal separator may be a comma.
        for (int i = 0; i < purchase_bundles.size(); i++) {
            String desc = purchase_bundles.get(i).desc;
            double price = app.get_price_plate_bundle(purchase_bundles.get(i).id, currency);
            // A bundle with no price or no description stops the prompt entirely, before any
            // dialog is built.
            if (price <= 0 || desc.equals("")) // Should never be reached if we have been able to load this activity
                return;

            msg += "\n\u2022 " + desc + " " + res.getString(R.string.purchase_yearly_desc) +
                    " (" + String.format("%.02f", price) + AirMateApplication.get_currency_symbol(currency) + ")";
        }
        builder.setMessage(msg);
        builder.setPositiveButton(res.getString(R.string.yes), dialogClickListener);
        builder.setNegativeButton(res.getString(R.string.no), dialogClickListener);
        builder.create().show();
    }

    private void setup_callbacks() {
        // The back text and back image share one listener that closes the activity.
        View.OnClickListener ol = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };
        tv_back.setOnClickListener(ol);
        img_back.setOnClickListener(ol);

        tabbar_mcl = new TabBarDynamicTreeHelper.MenuChangedListener() {
            @Override
            public void onMenuChanged(int cur_id, int cur_child_id) {
                changed_chart_selection(cur_id, cur_child_id);
            }
        };
        // Needs the tabbar built by setup_menu, which is why this runs after it in onCreate.
        tabbar.setOnMenuChangedListener(tabbar_mcl);

        View.OnClickListener share_cl = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handle_click_share();
            }
        };
        img_share.setOnClickListener(share_cl);
    }

    private void update_screen() {
        // Cancels any running download first; a cancelled AsyncTask skips onPostExecute, so an old
        // result cannot replace the newly selected chart.
        if (downloader != null) {
            downloader.cancel(true);
            downloader = null;
        }

        AirMateChart chart = data_cats.get(selected_cat).get(selected_chart);
        if (chart == null)
            return;

        if (chart.status == 3) { // Already downloaded
            img_share.setEnabled(true);
            content_loading.setVisibility(View.GONE);
            content_pdf.setVisibility(View.VISIBLE);
            // Files are stored as filesDir/country_airport/filename, the same layout used by
            // sharing and by the download handler.
            String filepath = PdfViewActivity.this.getFilesDir().getAbsolutePath() + "/" + chart.country + "_" + chart.airport + "/" + chart.filename;

            content_pdf.fromFile(new File(filepath))
                    .load();

            tv_subtitle.setText(AirMateApplication.get_chart_name(chart));
        }
        else { // Need download
            tv_loading.setText(res.getString(R.string.loading)+"...");
            img_share.setEnabled(false);
            content_pdf.setVisibility(View.GONE);
            content_loading.setVisibility(View.VISIBLE);
            loading_spinner.setVisibility(View.VISIBLE);

            // Parameters go in the order chart, application, activity, which doInBackground
            // requires; the thread pool executor lets it run alongside other AsyncTasks.
            downloader = new ChartDownloadTask();
            downloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, chart, app, this);
        }
    }

    private boolean load_data() {
        // Chart data already held by the application is preferred; otherwise it is requested from
        // nat_hnd.
        if (app.current_charts_data != null)
            charts_data = app.current_charts_data;
        else
            charts_data = app.nat_hnd.get_cd();

        if (charts_data == null)
            return false;

        // Country chart data is fetched only when not yet loaded; any non-zero return is treated
        // as failure.
        if (!charts_data.is_country_loaded_chart_data(country_code)) {
            int ret = app.nat_hnd.get_acd(country_code, charts_data);
            if (ret != 0)
                return false;
        }

        airport_charts = charts_data.get_charts_from_country_airport(country_code, airport_code);
        if (airport_charts == null)
            return false;

        category2chart = new HashMap<>();
        categories = new ArrayList<>();
        // One pass groups charts by category, keeping their order, and adds a category entry the
        // first time a category other than NOTUSE is seen; for sizes A=2 and B=4, max_len_menu_up
        // ends at 4.
        for (int i = 0; i < airport_charts.size(); i++) {
            AirMateChart chart = airport_charts.get(i);
            ArrayList<AirMateChart> lst = category2chart.get(chart.category);
            if (lst == null) {
                lst = new ArrayList<>();
                if (!chart.category.equals("NOTUSE")) {
                    AirMatePlateType c = new AirMatePlateType();
                    c.value = chart.category;
                    categories.add(c);
                }
            }

            lst.add(chart);
            if (lst.size() > max_len_menu_up)
                max_len_menu_up = lst.size();

            // The put is needed the first time a category is seen; later ones store the same list
            // again.
            category2chart.put(chart.category, lst);
        }
        ArrayList<AirMateChart> data_lst = category2chart.get("DATA");
        ArrayList<AirMateChart> notuse_lst = category2chart.get("NOTUSE");
        // Matches the merged DATA row in setup_menu, e.g. DATA 3 and NOTUSE 2 with no other list
        // above 4 raise the value to 5.
        if (data_lst != null && notuse_lst != null && data_lst.size() + notuse_lst.size() > max_len_menu_up)
            max_len_menu_up = data_lst.size() + notuse_lst.size();
        // Sorting uses AirMatePlateType's own ordering; the resulting index of each category is
        // its row index in the tab bar and data_cats.
        Collections.sort(categories); // Sort the categories

        return true;
    }

    private void dialog_box(Context ctx, String title, String text, int type) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        builder.setMessage(text)
               .setTitle(title);

        // Type 1 adds an info icon, type 2 an alert icon; any other value shows no icon.
        if (type == 1)
            builder.setIcon(android.R.drawable.ic_dialog_info);
        else if (type == 2)
            builder.setIcon(android.R.drawable.ic_dialog_alert);

        // Add the button
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User clicked OK button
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

    private void display_loading_dialog() {
        Resources res = getResources();

        // Dismisses an existing dialog first so pdialog always refers to the only one shown.
        if (pdialog != null)
            pdialog.dismiss();

        pdialog = new ProgressDialog(this);
        pdialog.setCancelable(false);

        pdialog.setMessage(res.getString(R.string.loading) + "...");
        pdialog.show();
    }

    private void remove_loading_dialog() {
        // Resetting to null makes a second call do nothing.
        if (pdialog != null) {
            pdialog.dismiss();
            pdialog = null;
        }
    }

    // User has clicked the share button
    // Build and send a sharing intent
    private void handle_click_share() {
        // Sharing is reachable only while the share image is enabled, which happens once the
        // selected chart's file has been loaded.
        AirMateChart chart = data_cats.get(selected_cat).get(selected_chart);
        if (chart == null)
            return;

        File dir = new File(getFilesDir(), chart.country + "_" + chart.airport);
        File file = new File(dir, chart.filename);
        // The authority must match a FileProvider declared for the app, and the file must lie in a
        // directory that provider exposes.
        Uri contentUri = FileProvider.getUriForFile(this, "com.miriza.airmate.airmate.ShareFileProvider", file);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        // Lets the receiving app read the content URI without access to the app's private files.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(contentUri, getContentResolver().getType(contentUri));
        intent.putExtra(Intent.EXTRA_STREAM, contentUri);
        startActivity(Intent.createChooser(intent, res.getString(R.string.share)));
    }

    private void handle_download_chart_finished(AirMateChart chart_downloaded) {
        // A null chart means the download failed; the message depends on whether a network is
        // currently available, with the airport code filled into the text.
        if (chart_downloaded == null) {
            img_share.setEnabled(false);

            String title;
            String text;
            if (!app.is_network_available()) {
                title = res.getString(R.string.plates_errtitle_no_network);
                text = String.format(res.getString(R.string.plates_errtext_no_network), airport_code);
            }
            else {
                title = res.getString(R.string.plates_errtitle_fetch);
                text = String.format(res.getString(R.string.plates_errtext_fetch), airport_code);
            }

            tv_loading.setText(res.getString(R.string.title_error));
            loading_spinner.setVisibility(View.INVISIBLE);

            dialog_box(this, title, text, 2);
        }
        else {
            img_share.setEnabled(true);
            content_loading.setVisibility(View.GONE);
            content_pdf.setVisibility(View.VISIBLE);

            // Set downloaded boolean status
            charts_data.set_chart_downloaded(chart_downloaded, true);

            // The path is built from the downloaded chart, the same layout as in update_screen.
            String filepath = PdfViewActivity.this.getFilesDir().getAbsolutePath() + "/" + chart_downloaded.country + "_" + chart_downloaded.airport + "/" + chart_downloaded.filename;

            content_pdf.fromFile(new File(filepath))
                    .load();

            tv_subtitle.setText(AirMateApplication.get_chart_name(chart_downloaded));
        }
    }

    // Task for downloading a chart.
    private class ChartDownloadTask extends AsyncTask<Object, String, Integer> {
        // Params: chart (AirMateChart), airmateapplication, activity
        private AirMateApplication app;
        private AirMateChart chart_dl;  // Result of the download
        private AirMateChart chart; // Chart to download

        /**
         * Reference to the activity that receives the result in onPostExecute.
         */
        private PdfViewActivity act;

        /**
         * The return value is always 0 after the parameter check; success is judged only by
         * whether chart_dl is non-null.
         */
        @Override
        protected Integer doInBackground(Object... params) {
            if (params.length != 3)
                return null;

            chart = (AirMateChart)params[0];
            app = (AirMateApplication)params[1];
            act = (PdfViewActivity)params[2];

            // Runs on a worker thread; cur_country is the outer activity's field, and the
            // thumbnail is generated only when the download produced a chart.
            chart_dl = app.nat_hnd.dm_dlc(chart, cur_country.aip_code);
            if (chart_dl != null)
                app.generate_pdf_thumbnail(act.getApplicationContext(), chart_dl, false);

            return 0;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            act.handle_download_chart_finished(chart_dl);
        }
    }
}
