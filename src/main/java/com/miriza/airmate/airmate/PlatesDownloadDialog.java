/*
 * Shows a dialog that offers to download plates for every airfield of one country or one region,
 * split into three groups: airports, unlicensed fields and heliports. show_country or show_region
 * first stores the names and the total and downloaded counts for each group, then calls show,
 * which builds the view and works out the remaining count for each group. update_ui adds up the
 * remaining counts of the checked groups to label the download button. A click on download checks
 * the network, closes the dialog and lets handle_download fetch the airport list and start the
 * background downloader task.
 */
package com.miriza.airmate.airmate;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class PlatesDownloadDialog
{
    /**
     * The activity that hosts the dialog; handle_download casts it to PlatesAirportListActivity
     * for a region dialog and to PlatesCountryListActivity for a country dialog, so any other
     * activity type fails at that cast.
     */
    private AppCompatActivity ctx;
    private LayoutInflater inflater;
    private Resources res;
    private AirMateApplication app;

    private AlertDialog.Builder builder;
    private AlertDialog dialog;
    private View content_layout;

    private String country_code, region_code;

    private TextView tv_title,tv_airports,tv_heliports,tv_unlicensed;
    private Button btn_download, btn_cancel;
    private CheckBox cb_all_airports,cb_all_heliports,cb_all_unlicensed,cb_vfr_only;
    /**
     * Remaining (not yet downloaded) count per group; it stays 0 when a group has no fields,
     * nothing left, or unusable counts, so update_ui ignores that group.
     */
    private int got_airports,got_heliports,got_unlicensed;
    /**
     * A value of -1 is read by show as an unknown count.
     */
    private int nb_downloaded_airports,nb_downloaded_heliports,nb_downloaded_unlicensed;
    private int nb_total_airports,nb_total_heliports,nb_total_unlicensed;

    /**
     * Place name placed into the dialog title.
     */
    private String name;
    // 0: whole country, 1: single region
    private int dialog_type;
    /**
     * When null, show_country and show_region return false without building any UI.
     */
    private AirMateChartsInformation charts_data;

    private int btncolor_disabled,btncolor_enabled;

    /**
     * Takes resources, application, builder and inflater from the activity once; the same builder
     * is reused by every show call.
     */
    public PlatesDownloadDialog(AppCompatActivity ctx,AirMateChartsInformation charts_data)
    {
        name="";
        dialog_type=-1;

        this.ctx = ctx;
        res = this.ctx.getResources();
        app = (AirMateApplication) this.ctx.getApplication();
        builder = new AlertDialog.Builder(this.ctx);
        inflater = this.ctx.getLayoutInflater();

        this.charts_data = charts_data;
        content_layout=null;

        btncolor_disabled= ContextCompat.getColor(this.ctx, R.color.grey_disabled);
        btncolor_enabled= ContextCompat.getColor(this.ctx,R.color.blue_darker);
    }

    /**
     * Leaves charts_data and inflater null, so both show methods return false on an instance built
     * this way.
     */
    public PlatesDownloadDialog()
    {
        content_layout=null;
        country_code="";
        region_code="";
        name="";
        builder = null;
        ctx = null;

        inflater = null; res = null;

        charts_data = null;
    }

    /**
     * The totals come from the country record, with unlicensed counted as seaplanes plus ULMs; the
     * downloaded counts are asked from charts_data with no region, using group codes 0 airports, 1
     * unlicensed and 2 heliports.
     */
    public boolean show_country(AirMateCountry country,String country_name)
    {
        if ( charts_data == null )
            return false;

        name = country_name;
        country_code = country.name;
        nb_downloaded_airports = charts_data.get_nb_downloaded(country.name, null, null, 0, false);
        nb_total_airports = country.nb_airports;
        nb_downloaded_unlicensed = charts_data.get_nb_downloaded(country.name, null, null, 1, false);
        nb_total_unlicensed = country.nb_seaplanes+country.nb_ulms;
        nb_downloaded_heliports = charts_data.get_nb_downloaded(country.name, null, null, 2, false);
        nb_total_heliports = country.nb_heliports;
        dialog_type=0;
        return  show();
    }

    /**
     * The country and region are taken from the given airport; unlike the country case, the totals
     * here are counted by charts_data, with one flag set per group.
     */
    public boolean show_region(AirMateAirport airport,String region_name)
    {
        if ( charts_data == null )
            return false;

        name = region_name;
        country_code = airport.country;
        region_code = airport.region_code;

        nb_downloaded_airports = charts_data.get_nb_downloaded(airport.country, airport.region_code, null, 0, false);
        nb_total_airports = charts_data.get_nb_airports_country(airport.country, airport.region_code,true,false,false);
        nb_downloaded_unlicensed = charts_data.get_nb_downloaded(airport.country, airport.region_code, null, 1, false);
        nb_total_unlicensed = charts_data.get_nb_airports_country(airport.country, airport.region_code,false,true,false);
        nb_downloaded_heliports = charts_data.get_nb_downloaded(airport.country, airport.region_code, null, 2, false);
        nb_total_heliports = charts_data.get_nb_airports_country(airport.country, airport.region_code,false,false,true);
        dialog_type=1;
        return show();
    }

    /**
     * Sums the remaining counts of checked groups; for example 25 airports checked and 3 heliports
     * unchecked give n = 25 and a label for 25 maps. When n is 0 the button is disabled and
     * greyed.
     */
    private void update_ui()
    {
        int n = 0;

        if ( got_airports > 0 && cb_all_airports.isChecked() )
            n+=got_airports;
        if ( got_unlicensed > 0 && cb_all_unlicensed.isChecked() )
            n+=got_unlicensed;
        if ( got_heliports > 0 && cb_all_heliports.isChecked() )
            n+=got_heliports;

        if ( n <= 0 ) {
            btn_download.setText(res.getString(R.string.plates_no_maps));
            btn_download.setEnabled(false);
            btn_download.setBackgroundColor(btncolor_disabled);
        }
        else {
            btn_download.setText(String.format(res.getString(R.string.plates_download_n_maps),n));
            btn_download.setEnabled(true);
            btn_download.setBackgroundColor(btncolor_enabled);
        }
    }

    /**
     * Reads the checkboxes when the download click comes, after the dialog is dismissed; the view
     * references stay valid because the fields still hold them.
     */
    private void handle_download()
    {
        boolean got_a=cb_all_airports.isChecked();
        boolean got_h=cb_all_heliports.isChecked();
        boolean got_u=cb_all_unlicensed.isChecked();
        boolean metaonly=cb_vfr_only.isChecked();

        ArrayList<AirMateAirport> list;
        boolean started = false;

        // dialog_type is -1 until a show method runs, and then neither branch runs and nothing
        // starts.
        if ( dialog_type==1 )
        {
            list = charts_data.get_airports_from_country_region(country_code,region_code,got_a,got_u,got_h,true);

            // An empty list, for example when every checkbox is off, starts nothing and shows no
            // toast.
            if ( list.size() > 0 )
            {
                started = true;
                // The hosting list is pointed at this region and refreshed before the task starts.
                app.set_metadata(true);
                ((PlatesAirportListActivity) ctx).cur_region = region_code;
                ((PlatesAirportListActivity) ctx).update_list();

                // THREAD_POOL_EXECUTOR lets this task run in parallel instead of waiting behind
                // other AsyncTasks on the default serial executor; the VFR-only box is passed as
                // the task's metaonly flag.
                new AirMateMetadataDownloaderTask(
                        app, charts_data,ctx.getApplicationContext(), ctx, metaonly).executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR,list);
            }
        }
        else if ( dialog_type==0 )
        {
            list = charts_data.get_airports_from_country(country_code,got_a,got_u,got_h,true);

            if ( list.size() > 0 )
            {
                started = true;
                app.set_metadata(true);
                ((PlatesCountryListActivity) ctx).cur_country = country_code;
                ((PlatesCountryListActivity) ctx).update_list();

                new AirMateMetadataDownloaderTask(
                        app, charts_data,ctx.getApplicationContext(), ctx, metaonly).executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR,list);
            }
        }

        if ( started )
            Toast.makeText(this.ctx,res.getString(R.string.plates_download_running),Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns false when there is no inflater. Otherwise it inflates a new layout and resets the
     * remaining counts on each call, so stale counts from an earlier show are not reused.
     */
    private boolean show()
    {
        if ( inflater == null )
            return false;

        content_layout = inflater.inflate(R.layout.dialog_plates_quick_download, null);
        tv_title = (TextView) content_layout.findViewById(R.id.text_title_dialog);
        tv_airports = (TextView) content_layout.findViewById(R.id.text_all_airports);
        tv_heliports = (TextView) content_layout.findViewById(R.id.text_all_heliports);
        tv_unlicensed = (TextView) content_layout.findViewById(R.id.text_all_unlicensed);
        btn_download = (Button) content_layout.findViewById(R.id.button_download);
        btn_cancel = (Button) content_layout.findViewById(R.id.button_cancel);
        cb_all_airports = (CheckBox) content_layout.findViewById(R.id.cb_all_airports);
        cb_all_heliports = (CheckBox) content_layout.findViewById(R.id.cb_all_heliports);
        cb_all_unlicensed = (CheckBox) content_layout.findViewById(R.id.cb_all_unlicensed);
        cb_vfr_only = (CheckBox) content_layout.findViewById(R.id.cb_vfr_only);

        got_airports=0;
        got_unlicensed=0;
        got_heliports=0;

        tv_title.setText(String.format(res.getString(R.string.plates_download_all),name));

        // For each group, a total of 0 or less disables the checkbox. A -1 count, or more
        // downloaded than the total, shows the plain label with no count and keeps the remaining
        // count at 0. Otherwise rem = total - downloaded, so 40 total with 15 downloaded shows 25
        // of 40.
        int call = nb_total_airports;
        if ( call > 0 )
        {
            int cdownl= nb_downloaded_airports;

            if ( cdownl == -1 || call == -1 || call < cdownl )
                tv_airports.setText(res.getString(R.string.plates_all_airports));
            else
            {
                int rem=call-cdownl;

                tv_airports.setText(res.getString(R.string.plates_all_airports)+" "+
                        String.format(res.getString(R.string.plates_remaining_airfields),rem,nb_total_airports));

                if ( rem==0 ) {
                    cb_all_airports.setChecked(false);
                    cb_all_airports.setEnabled(false);
                }
                else {
                    // Only the airports group sets the box to checked here; the two groups below
                    // only enable theirs, so they keep the checked state from the layout.
                    cb_all_airports.setChecked(true);
                    cb_all_airports.setEnabled(true);
                    got_airports=rem;
                }
            }
        }
        else
        {
            tv_airports.setText(res.getString(R.string.plates_no_airport));
            cb_all_airports.setChecked(false);
            cb_all_airports.setEnabled(false);
        }

        call = nb_total_unlicensed;
        if ( call > 0 )
        {
            int cdownl= nb_downloaded_unlicensed;
            if ( cdownl == -1 || call == -1 || call < cdownl )
                tv_unlicensed.setText(res.getString(R.string.plates_all_unlicensed));
            else
            {
                int rem=call-cdownl;

                tv_unlicensed.setText(res.getString(R.string.plates_all_unlicensed)+" "+
                        String.format(res.getString(R.string.plates_remaining_airfields),rem,nb_total_unlicensed));

                if ( rem==0 ) {
                    cb_all_unlicensed.setChecked(false);
                    cb_all_unlicensed.setEnabled(false);
                }
                else {
                    // Unlike the airports block, the checked state is not set here.
                    cb_all_unlicensed.setEnabled(true);
                    got_unlicensed=rem;
                }
            }
        }
        else
        {
            tv_unlicensed.setText(res.getString(R.string.plates_no_unlicensed));
            cb_all_unlicensed.setChecked(false);
            cb_all_unlicensed.setEnabled(false);
        }

        call = nb_total_heliports;
        if ( call > 0 )
        {
            int cdownl= nb_downloaded_heliports;
            if ( cdownl == -1 || call == -1 || call < cdownl )
                tv_heliports.setText(res.getString(R.string.plates_all_heliports));
            else
            {
                int rem=call-cdownl;

                tv_heliports.setText(res.getString(R.string.plates_all_heliports)+" "+
                        String.format(res.getString(R.string.plates_remaining_airfields),rem,nb_total_heliports));

                if ( rem==0 ) {
                    cb_all_heliports.setChecked(false);
                    cb_all_heliports.setEnabled(false);
                }
                else {
                    // As with unlicensed fields, only the enabled state is set, and the checked
                    // state comes from the layout.
                    got_heliports=rem;
                    cb_all_heliports.setEnabled(true);
                }
            }
        }
        else
        {
            tv_heliports.setText(res.getString(R.string.plates_no_heliports));
            cb_all_heliports.setChecked(false);
            cb_all_heliports.setEnabled(false);
        }

        // One shared listener recomputes the button label whenever any of the three group boxes
        // changes; the VFR-only box does not affect the count.
        CompoundButton.OnCheckedChangeListener checked_listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                update_ui();
            }
        };

        cb_all_airports.setOnCheckedChangeListener(checked_listener);
        cb_all_unlicensed.setOnCheckedChangeListener(checked_listener);
        cb_all_heliports.setOnCheckedChangeListener(checked_listener);

        btn_download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // With no network, only an information alert appears and the main dialog stays
                // open, so the user can try again.
                if ( ! app.is_network_available() )
                {
                    // This local builder hides the field of the same name, so the reusable dialog
                    // builder is not changed.
                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

                    builder.setMessage(res.getString(R.string.text_no_network_generic));
                    builder.setTitle(res.getString(R.string.title_no_network_generic));
                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                else
                {
                    // Dismisses first so the dialog is gone before the download work and the list
                    // refresh start.
                    dialog.dismiss();
                    handle_download();
                }
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();
            }
        });

        // The builder field is shared across calls, and setView replaces any earlier content with
        // the new layout.
        builder.setView(content_layout);
        dialog = builder.create();
        dialog.show();

        // The checkboxes were set before their listeners were attached, which fired no callback,
        // so the label has to be computed once by hand.
        update_ui();

        return true;
    }
}
