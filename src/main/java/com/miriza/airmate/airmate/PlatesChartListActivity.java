/*
 * Shows the chart list of one airport in the current plates country by hosting a
 * PlatesChartListFragment built from the airport and country codes. onCreate checks the intent
 * extras against the application's current country and finishes the activity on any mismatch, then
 * sets up the views before the callbacks that attach to them. Between onResume and onPause, a
 * local broadcast receiver for the download-finished action refreshes the fragment's list.
 */
package com.miriza.airmate.airmate;

import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class PlatesChartListActivity extends AppCompatActivity
{
    private String country_code;
    private String airport_code;
    private AirMateCountry cur_country;
    private AirMateApplication app;
    private String package_name;
    private Resources res;
    private TextView tv_title;
    private TextView tv_back;
    private ImageView img_back;
    private PlatesChartListFragment fragment;
    private AirMateChartsInformation charts_data;
    private BroadcastReceiver receiver;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_plates_chart_list);

        this.app = (AirMateApplication) getApplication();
        // When this check returns false, onCreate stops before the fragment and receiver are
        // created.
        if(!this.app.check_not_resume_killed_app(this))
            return;

        this.fragment = null;

        this.country_code = null;
        this.airport_code = null;
        if(this.app.plates_current_country == null)
        {
            this.finish();
            return;
        }
        this.cur_country = this.app.plates_current_country;

        // Missing extras leave both codes null, and a missing key gives an empty string, so either
        // case finishes below. The country code must also equal the current country's name.
        Bundle extras = getIntent().getExtras();
        if(extras != null)
        {
            this.country_code = extras.getString("country_code", "").trim();
            this.airport_code = extras.getString("airport_code", "").trim();
        }

        if((this.airport_code == null) || (this.country_code==null)
        || this.airport_code.equals("") || this.country_code.equals("")
        || !this.country_code.equals(this.cur_country.name) )
        {
            this.finish();
            return;
        }

        this.package_name = this.getPackageName();
        this.res = this.getResources();

        this.setup_ui();
        this.setup_callbacks();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if(!this.app.check_not_resume_killed_app(this))
            return;
        // The receiver exists only once setup_callbacks has run. It is registered here and
        // unregistered in onPause, so refreshes from finished downloads arrive only while the
        // activity is resumed.
        if(this.receiver != null)
        {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.miriza.airmate.airmate.DOWNLOAD_FINISHED");
            LocalBroadcastManager.getInstance(this).registerReceiver(this.receiver, intentFilter);
        }
        // Refreshing on every resume catches downloads that finished while the receiver was
        // unregistered.
        this.fragment.update_list();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if(this.receiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(this.receiver);
    }

    private void setup_ui()
    {
        this.tv_title =  this.findViewById(R.id.text_topmenu_title_center);
        this.tv_title.setText(this.airport_code);
        this.tv_back = this.findViewById(R.id.text_topmenu_back);
        this.img_back = this.findViewById(R.id.img_topmenu_back);

        this.fragment = new PlatesChartListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("airport_code", this.airport_code);
        bundle.putString("country_code", this.country_code);
        this.fragment.setArguments(bundle);
        // Uses the framework FragmentManager; replace puts the fragment into R.id.content in place
        // of any fragment already there.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.content, this.fragment);
        transaction.commit();
    }

    private void setup_callbacks()
    {
        View.OnClickListener back = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                PlatesChartListActivity.this.finish();
            }
        };
        this.tv_back.setOnClickListener(back);
        this.img_back.setOnClickListener(back);

        // Created here, but only registered in onResume, so no refresh can arrive before the
        // fragment transaction has been committed.
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                PlatesChartListActivity.this.fragment.update_list();
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }
}
