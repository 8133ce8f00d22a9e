/*
 * Shows an airport's general summary: its codes and place, its elevation in the active profile's
 * altitude unit, the time and the sunrise and sunset times in UTC and local time for a chosen
 * date, the community rating, and average fuel prices and landing fees. onCreateView reads the
 * airport and its cached data from the hosting AirportViewActivity, binds the views, then runs the
 * setup steps in order. Fuel-price and landing-fee reports open one of two dialogs that share the
 * same edit, spinner and button fields, and dialog_opened selects the branch. report_text_changed
 * enables OK once the required fields are filled. report_ok_clicked parses the input, sends it
 * through the native handler and reports the returned code.
 */
package com.miriza.airmate.airmate;

import android.app.DatePickerDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import gapchenko.llttz.Converter;
import gapchenko.llttz.IConverter;
import gapchenko.llttz.stores.TimeZoneListStore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class AirportViewInfoGeneralSummaryFragment extends Fragment
{
    private AirMateApplication app;
    private AirportViewActivity parent;
    private AirMateAirport airport;
    private View rv;
    private TextView icao_code;
    private TextView iata_code;
    private TextView country;
    private TextView name;
    private TextView city;
    private TextView region;
    private TextView latitude;
    private TextView longitude;
    private TextView elevation;
    private TextView title_elevation;
    private TextView cur_time_utc;
    private TextView sunrise_time_utc;
    private TextView sunset_time_utc;
    private TextView cur_time_local;
    private TextView sunrise_time_local;
    private TextView sunset_time_local;
    private TextView date_selection;
    private LinearLayout rating_bar;
    private Button button_rate;
    private Button button_report_fuel;
    private Button button_report_fees;
    private TextView tv_nb_ratings;
    private ImageView star_1, star_2, star_3, star_4, star_5;
    private TextView tv_fuelprices;
    private TextView tv_landingfees;
    private LinearLayout ll_fuelprices;
    private LinearLayout ll_landingfees;
    private View fuel_dialog_layout;
    private View fees_dialog_layout;
    private EditText edit_report_date;
    /**
     * Report date in seconds since the epoch; it is multiplied by 1000 wherever Calendar or
     * DatePicker need milliseconds.
     */
    private long report_ts;
    private EditText edit_fuel_company;
    private EditText edit_report_price;
    private EditText edit_fees_weight;
    private EditText edit_report_comment;
    private Spinner spinner_fuel_type;
    private Spinner spinner_report_currency;
    private Spinner spinner_fuel_per;
    /**
     * One watcher is attached to the text boxes of both report dialogs; each edit re-runs
     * report_text_changed.
     */
    private TextWatcher tw_report_edit;
    private TextView tv_report_cancel;
    private TextView tv_report_ok;
    /**
     * User record from the native handler; element 9 is read as a country code that chooses the
     * default fuel unit and the currencies offered. It may be null, and then the country code is
     * empty.
     */
    private String[] data_user;
    private double mean_fuel;
    private double mean_landing_fees;
    /**
     * Date whose times and sunrise and sunset are shown; the summary date picker replaces it.
     */
    private Date current_date;

    private IConverter iconv;
    /**
     * Local zone of the airport, found from its coordinates or built from its stored offset in
     * setup_dates.
     */
    private TimeZone tz;
    private AlertDialog fuel_dialog, fees_dialog;
    /**
     * Zero before any report dialog, 1 after the fuel dialog opens, 2 after the fees dialog opens.
     * Nothing resets it when a dialog closes, so it names the dialog opened most recently.
     */
    private int dialog_opened;
    private int textcolor_enabled;
    private int textcolor_report_enabled;
    private int textcolor_disabled;
    private int btncolor_enabled;
    private int btncolor_disabled;
    private ArrayList<AirMateAirportFee> landing_fees;
    private ArrayList<AirMateAirportFee> fuel_prices;
    /**
     * The currency, fuel-type and unit lists are rebuilt each time a report dialog opens, and
     * their order sets each spinner's default (first) item.
     */
    private ArrayList<String> report_currencies;
    private ArrayList<AirMateAircraft.FuelType> fuel_types;
    private ArrayList<String> fuel_per;
    private AirMateAirportFeeArrayAdapter fees_adapter;
    private String unit_altitude;
    private View.OnClickListener ocl_reports;
    private View.OnClickListener ocl_fees;
    /**
     * True only when the activity has no associated data cached and no network is available; the
     * rate button then shows a message instead of the feedback dialog.
     */
    private boolean no_network;
    private View.OnClickListener ocl_report_btns;
    private Resources res;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The cast requires the fragment to be hosted by AirportViewActivity; the airport, rating
        // and fees are all read from that activity.
        parent=(AirportViewActivity)getActivity();
        airport=parent.airport;
        app=(AirMateApplication)parent.getApplication();
        no_network=false;
        res=parent.getResources();
        // "0" is the default unit; setup_gps_altitude converts feet to meters only when the
        // profile value is "1".
        unit_altitude="0";
        app=(AirMateApplication)parent.getApplication();
        // Settings are loaded from the native handler on first use, so the profile lookup below
        // never reads a null settings object.
        if (app.settings==null) app.settings=app.nat_hnd.get_sts();
        // If the active profile has no entry, the default altitude unit stays in place.
        if (app.settings.settings.get(app.settings.active_profile)!=null)
            unit_altitude=app.settings.settings.get(app.settings.active_profile).get("altitude_unit", "0");
        fees_adapter=null;
        dialog_opened=0;
        rv= inflater.inflate(R.layout.fragment_airportview_info_general_summary, container, false);
        icao_code=rv.findViewById(R.id.text_value_icao_code);
        iata_code=rv.findViewById(R.id.text_value_iata_code);
        country =rv.findViewById(R.id.text_value_country);
        name=rv.findViewById(R.id.text_value_name);
        city=rv.findViewById(R.id.text_value_city);
        region=rv.findViewById(R.id.text_value_region);
        latitude=rv.findViewById(R.id.text_value_latitude);
        longitude=rv.findViewById(R.id.text_value_longitude);
        elevation=rv.findViewById(R.id.text_value_elevation);
        title_elevation=rv.findViewById(R.id.text_title_elevation);
        cur_time_utc=rv.findViewById(R.id.text_value_cur_time_utc);
        sunrise_time_utc=rv.findViewById(R.id.text_value_sunrise_time_utc);
        sunset_time_utc=rv.findViewById(R.id.text_value_sunset_time_utc);
        cur_time_local=rv.findViewById(R.id.text_value_cur_time_local);
        sunrise_time_local=rv.findViewById(R.id.text_value_sunrise_time_local);
        sunset_time_local=rv.findViewById(R.id.text_value_sunset_time_local);
        date_selection=rv.findViewById(R.id.text_date_selection);
        rating_bar=rv.findViewById(R.id.rating_bar);
        button_rate=rv.findViewById(R.id.button_rate);
        button_report_fuel=rv.findViewById(R.id.button_fuel_price);
        button_report_fees=rv.findViewById(R.id.button_landing_fees);
        tv_nb_ratings=rv.findViewById(R.id.text_value_nb_ratings);
        star_1=rv.findViewById(R.id.img_star1);
        star_2=rv.findViewById(R.id.img_star2);
        star_3=rv.findViewById(R.id.img_star3);
        star_4=rv.findViewById(R.id.img_star4);
        star_5=rv.findViewById(R.id.img_star5);
        tv_fuelprices=rv.findViewById(R.id.text_fuelprices);
        tv_landingfees=rv.findViewById(R.id.text_landingfees);
        ll_fuelprices=rv.findViewById(R.id.ll_fuelprices);
        ll_landingfees=rv.findViewById(R.id.ll_landingfees);
        mean_landing_fees=0.0;
        ocl_fees=null;
        mean_fuel=0.0;
        // The colours must be read before update_airport_fees runs below, because that method
        // applies them to the fee texts.
        textcolor_report_enabled=ContextCompat.getColor(parent, R.color.blue_controls);
        textcolor_enabled=ContextCompat.getColor(parent, R.color.blue);
        textcolor_disabled=ContextCompat.getColor(parent, R.color.black);
        data_user=app.nat_hnd.get_user();
        landing_fees =new ArrayList<>();
        fuel_prices =new ArrayList<>();
        // The setup calls rely on every view above being bound already; setup_dates also resolves
        // tz before its first update_dates call.
        setup_basic_fields();
        setup_gps_altitude();
        setup_dates();
        setup_ratings();
        // Fees the activity already holds are applied straight away; otherwise both fee texts keep
        // their layout defaults.
        if (parent.airport_fees!=null) update_airport_fees(parent.airport_fees);
        return(rv);
    }

    private void setup_basic_fields()
    {
        icao_code.setText(airport.code);
        final LinearLayout layout=rv.findViewById(R.id.layout_bloc_iata);
        // An airport with an empty IATA code has its whole IATA block hidden, not shown blank.
        if (airport.iata.equals(""))
        {
            layout.setVisibility(View.GONE);
        }
        else
        {
            layout.setVisibility(View.VISIBLE);
            iata_code.setText(airport.iata);
        }
        country.setText(airport.country);
        name.setText(airport.name);
        city.setText(airport.city);
        region.setText(airport.region_name);
        // One listener serves both fee texts; handle_click_text_fees tells them apart by comparing
        // the clicked view.
        ocl_fees=new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                handle_click_text_fees(v);
            }
        };
        tv_fuelprices.setOnClickListener(ocl_fees);
        tv_landingfees.setOnClickListener(ocl_fees);
    }

    private void setup_ratings()
    {
        btncolor_disabled=ContextCompat.getColor(parent, R.color.grey_disabled);
        btncolor_enabled=ContextCompat.getColor(parent, R.color.green_btn);
        // Cached associated data keeps rating enabled while offline; no_network is set only when
        // both the cache and the network are missing.
        if (parent.apt_assoc_data==null && (!parent.app.is_network_available())) no_network=true;
        tw_report_edit=new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                report_text_changed();
            }
        };
        // Shared by the OK, cancel and date views of both report dialogs. The comparisons use the
        // fields as they stand at click time, which point at the dialog opened most recently.
        ocl_report_btns=new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (v == tv_report_ok)
                {
                    report_ok_clicked();
                }
                else if (v == tv_report_cancel)
                {
                    report_cancel_clicked();
                }
                else if (v == edit_report_date)
                {
                    report_date_clicked();
                }
            }
        };
        ocl_reports=new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (v==button_report_fuel)
                {
                    handle_click_report_fuel();
                }
                else if (v==button_report_fees)
                {
                    handle_click_report_landing_fees();
                }
            }
        };
        button_report_fuel.setOnClickListener(ocl_reports);
        button_report_fees.setOnClickListener(ocl_reports);
        // The report buttons are only greyed out here and stay clickable; their handlers check the
        // network again and show a message.
        if (!app.is_network_available())
        {
            button_report_fuel.setBackgroundColor(btncolor_disabled);
            button_report_fees.setBackgroundColor(btncolor_disabled);
        }
        if (no_network)
        {
            button_rate.setBackgroundColor(btncolor_disabled);
            tv_nb_ratings.setVisibility(View.GONE);
            button_rate.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    AirportViewActivity parent=AirportViewInfoGeneralSummaryFragment.this.parent;
                    String title=null;
                    String text=null;
                    // The field is read at click time, so the vote-failed text appears only if
                    // no_network has become false since setup.
                    if (AirportViewInfoGeneralSummaryFragment.this.no_network)
                    {
                        title=res.getString(R.string.title_no_network_generic);
                        text=res.getString(R.string.text_no_network_generic);
                    }
                    else
                    {
                        title=res.getString(R.string.title_vote_failed);
                        text=res.getString(R.string.text_vote_failed);
                    }
                    if (title!=null) parent.dialog_box(parent, title, text, 2);
                }
            });

        }
        else
        {
            button_rate.setBackgroundColor(btncolor_enabled);
            button_rate.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The airport code is passed in all four text slots, with the airport's
                    // geoindex last.
                    parent.dialog_box_leave_feedback(airport.code, airport.code, airport.code, airport.code, airport.geoindex);
                }
            });
        }
        // A rating of -1.0 means there is no rating, and the stars keep their layout images.
        if (parent.rating!=-1.0)
        {
            // The rating is rounded to whole stars: 3.6 gives 4, so stars one to four are full and
            // star five is empty; 3.4 gives 3.
            int rating_rounded=(int)Math.round(parent.rating);
            if (rating_rounded>=1) star_1.setImageResource(R.drawable.ic_star_full);
                else star_1.setImageResource(R.drawable.ic_star_empty);
            if (rating_rounded>=2) star_2.setImageResource(R.drawable.ic_star_full);
                else star_2.setImageResource(R.drawable.ic_star_empty);
            if (rating_rounded>=3) star_3.setImageResource(R.drawable.ic_star_full);
                else star_3.setImageResource(R.drawable.ic_star_empty);
            if (rating_rounded>=4) star_4.setImageResource(R.drawable.ic_star_full);
                else star_4.setImageResource(R.drawable.ic_star_empty);
            if (rating_rounded>=5) star_5.setImageResource(R.drawable.ic_star_full);
                else star_5.setImageResource(R.drawable.ic_star_empty);
            // Any positive count other than exactly 1.0 uses the plural label, for example 12.0
            // gives "12 ratings", and 1.0 gives "1 rating". A zero or negative count leaves the
            // text unchanged.
            if (parent.nb_ratings!=1.0 && parent.nb_ratings>0.0)
            {
                tv_nb_ratings.setText(Integer.toString((int)Math.round(parent.nb_ratings))+" "+res.getString(R.string.ratings).toLowerCase());
            }
            else if (parent.nb_ratings>0.0)
            {
                tv_nb_ratings.setText(Integer.toString((int)Math.round(parent.nb_ratings))+" "+res.getString(R.string.rating).toLowerCase());
            }
        }
    }

    private void setup_gps_altitude()
    {
        latitude.setText(AirMateApplication.get_gps_coords_txt(airport.latitude, true));
        longitude.setText(AirMateApplication.get_gps_coords_txt(airport.longitude, false));
        double val=airport.elevation;
        // Unit "1" means the stored elevation, in feet, is converted to meters before it is shown.
        if (unit_altitude.equals("1")) val=AirMateApplication.feet2meters(val);
        // Rounds to two decimals: 1234.5678 becomes 123456.78, then 123457, then 1234.57.
        val=Math.round(val*100.0)/100.0;
        title_elevation.setText(res.getString(R.string.altitude)+" ("+parent.get_altitude_unit_shortname(unit_altitude)+")");
        elevation.setText(Double.toString(val));
    }

    private void handle_click_text_fees(View v)
    {
        boolean display_landings=false;
        String price_type_title=null;
        if (v==tv_landingfees)
        {
            display_landings=true;
            price_type_title=res.getString(R.string.apview_lfees_fees);
        }
        else if (v==tv_fuelprices)
        {
            price_type_title=res.getString(R.string.apview_fuelprices_fuelprices);
        }
        else return;
        ArrayList<AirMateAirportFee> show_data=null;
        if (display_landings)
        {
            // An empty or missing list opens no dialog, which covers the case where
            // update_airport_fees found nothing valid.
            if (landing_fees==null) return;
            if (landing_fees.size()==0) return;
            show_data= landing_fees;
        }
        else
        {
            if (fuel_prices==null) return;
            if (fuel_prices.size()==0) return;
            show_data= fuel_prices;
        }
        // The adapter lists the entries that update_airport_fees kept for the clicked kind.
        fees_adapter=new AirMateAirportFeeArrayAdapter(show_data, parent);
        AlertDialog.Builder builder=new AlertDialog.Builder(parent);
        builder.setNegativeButton(res.getString(R.string.back), new DialogInterface.OnClickListener()
        {
            public void onClick(final DialogInterface dialog, int id)
            {
                dialog.dismiss();
            }
        });
        // Tapping an item does nothing; the list is for display, and Back closes it.
        builder.setAdapter(fees_adapter, new DialogInterface.OnClickListener()
        {
            public void onClick(final DialogInterface dialog, int which)
            {

            }
        });
        builder.show();
    }

    private void handle_click_report_fuel()
    {
        // The button is not disabled when offline, so the network is checked again here before a
        // dialog is built.
        if (!app.is_network_available())
        {
            String title=res.getString(R.string.title_no_network_generic);
            String text=res.getString(R.string.text_no_network_generic);
            AirMateApplication.dialog_box_ok(parent, title, text, 2);
            return;
        }
        LayoutInflater factory=parent.getLayoutInflater();
        // A fresh layout is inflated on each click, and the shared fields are pointed at its
        // views, replacing those of any earlier dialog.
        fuel_dialog_layout=factory.inflate(R.layout.dialog_report_fuel, null);
        if (fuel_dialog_layout==null) return;
        // Set before the watchers are attached so that report_text_changed takes the fuel branch.
        dialog_opened=1;
        edit_fuel_company=fuel_dialog_layout.findViewById(R.id.textbox_company);
        edit_report_price=fuel_dialog_layout.findViewById(R.id.textbox_price_val);
        edit_report_date=fuel_dialog_layout.findViewById(R.id.textbox_date);
        edit_report_comment=fuel_dialog_layout.findViewById(R.id.textbox_comment);
        spinner_fuel_type =fuel_dialog_layout.findViewById(R.id.spinner_type);
        spinner_report_currency =fuel_dialog_layout.findViewById(R.id.spinner_price_currency);
        spinner_fuel_per =fuel_dialog_layout.findViewById(R.id.spinner_price_per);
        tv_report_cancel =fuel_dialog_layout.findViewById(R.id.text_cancel);
        tv_report_ok =fuel_dialog_layout.findViewById(R.id.text_ok);
        // OK starts disabled; report_text_changed enables it once the company and the price are
        // both non-empty.
        tv_report_ok.setTextColor(btncolor_disabled);
        tv_report_ok.setEnabled(false);
        edit_fuel_company.addTextChangedListener(tw_report_edit);
        edit_report_price.addTextChangedListener(tw_report_edit);
        edit_report_comment.addTextChangedListener(tw_report_edit);
        tv_report_ok.setOnClickListener(ocl_report_btns);
        tv_report_cancel.setOnClickListener(ocl_report_btns);
        edit_report_date.setOnClickListener(ocl_report_btns);
        // get_ts returns seconds, matching report_ts and the "* 1000L" conversion in
        // report_date_clicked.
        long now_ts=AirMateApplication.get_ts();
        edit_report_date.setText(AirMateApplication.get_date_str(now_ts));
        // With no input type, no keyboard opens, so the date changes only through the picker that
        // opens on click.
        edit_report_date.setInputType(InputType.TYPE_NULL);
        edit_report_date.setTextIsSelectable(false);
        report_ts=now_ts;
        populate_report_currency_spinner();
        fuel_types =new ArrayList<>();
        // This order becomes the spinner order, so Avgas is the default fuel type.
        fuel_types.add(AirMateAircraft.FuelType.Avgas);
        fuel_types.add(AirMateAircraft.FuelType.Mogas);
        fuel_types.add(AirMateAircraft.FuelType.JetA);
        fuel_types.add(AirMateAircraft.FuelType.JetA1);
        fuel_types.add(AirMateAircraft.FuelType.JetB);
        fuel_types.add(AirMateAircraft.FuelType.Ul91);
        ArrayAdapter<AirMateAircraft.FuelType> adapter=new ArrayAdapter<AirMateAircraft.FuelType>(parent, android.R.layout.simple_spinner_item, fuel_types);
        spinner_fuel_type.setAdapter(adapter);
        fuel_per =new ArrayList<>();
        String country_code="";
        // Users whose country code is US or U1 to U5 get USG as the default unit; everyone else,
        // including users with no record, gets litres first.
        if (data_user!=null) country_code=data_user[9].trim().toUpperCase();
        if (country_code.equals("US") || country_code.equals("U1") || country_code.equals("U2") ||
            country_code.equals("U3") || country_code.equals("U4") || country_code.equals("U5"))
        {
            fuel_per.add("USG");
            fuel_per.add("L");
        }
        else
        {
            fuel_per.add("L");
            fuel_per.add("USG");
        }
        ArrayAdapter<String> adapter_per=new ArrayAdapter<String>(parent, android.R.layout.simple_spinner_item, fuel_per);
        spinner_fuel_per.setAdapter(adapter_per);
        AlertDialog.Builder dialog_builder=new AlertDialog.Builder(parent);
        dialog_builder.setView(fuel_dialog_layout);
        fuel_dialog=dialog_builder.create();
        fuel_dialog.show();
    }

    private void handle_click_report_landing_fees()
    {
        // Same network check as the fuel report, for the same reason.
        if (!app.is_network_available())
        {
            String title=res.getString(R.string.title_no_network_generic);
            String text=res.getString(R.string.text_no_network_generic);
            AirMateApplication.dialog_box_ok(parent, title, text, 2);
            return;
        }
        LayoutInflater factory=parent.getLayoutInflater();
        fees_dialog_layout=factory.inflate(R.layout.dialog_report_landing_fees, null);
        if (fees_dialog_layout==null) return;
        // Selects the fees branch in report_text_changed, report_ok_clicked and
        // report_cancel_clicked. edit_fuel_company is not rebound, and that branch does not read
        // it.
        dialog_opened=2;
        edit_report_price=fees_dialog_layout.findViewById(R.id.textbox_price);
        edit_report_date=fees_dialog_layout.findViewById(R.id.textbox_date);
        edit_report_comment=fees_dialog_layout.findViewById(R.id.textbox_comment);
        edit_fees_weight=fees_dialog_layout.findViewById(R.id.textbox_weight);
        spinner_report_currency =fees_dialog_layout.findViewById(R.id.spinner_price_currency);
        tv_report_cancel =fees_dialog_layout.findViewById(R.id.text_cancel);
        tv_report_ok =fees_dialog_layout.findViewById(R.id.text_ok);
        // OK stays disabled until the price and the weight are both non-empty.
        tv_report_ok.setTextColor(btncolor_disabled);
        tv_report_ok.setEnabled(false);
        edit_report_price.addTextChangedListener(tw_report_edit);
        edit_report_comment.addTextChangedListener(tw_report_edit);
        edit_fees_weight.addTextChangedListener(tw_report_edit);
        tv_report_ok.setOnClickListener(ocl_report_btns);
        tv_report_cancel.setOnClickListener(ocl_report_btns);
        edit_report_date.setOnClickListener(ocl_report_btns);
        long now_ts=AirMateApplication.get_ts();
        edit_report_date.setText(AirMateApplication.get_date_str(now_ts));
        edit_report_date.setInputType(InputType.TYPE_NULL);
        edit_report_date.setTextIsSelectable(false);
        report_ts=now_ts;
        populate_report_currency_spinner();
        AlertDialog.Builder dialog_builder=new AlertDialog.Builder(parent);
        dialog_builder.setView(fees_dialog_layout);
        fees_dialog=dialog_builder.create();
        fees_dialog.show();
    }

    private void populate_report_currency_spinner()
    {
        // Called after the currency spinner field has been rebound to the newly inflated dialog.
        if (spinner_report_currency==null) return;
        report_currencies=new ArrayList<>();
        String country_code="";
        // The user's country decides the list. Any country matched below gets a single currency,
        // so the spinner offers one fixed choice; for example "FR" gives only EUR. An unmatched or
        // empty code gets all five currencies, with USD as the default.
        if (data_user!=null) country_code=data_user[9].trim().toUpperCase();
        if (country_code.equals("US") || country_code.equals("U1") || country_code.equals("U2") ||
            country_code.equals("U3") || country_code.equals("U4") || country_code.equals("U5"))
        {
            report_currencies.add("USD");
        }
        else if (country_code.equals("GB") || country_code.equals("GG") || country_code.equals("GI") ||
                 country_code.equals("IM") || country_code.equals("IO") || country_code.equals("JE"))
        {
            report_currencies.add("GBP");
        }
        else if (country_code.equals("CA"))
        {
            report_currencies.add("CAD");
        }
        else if (country_code.equals("CH"))
        {
            report_currencies.add("CHF");
        }
        else if (country_code.equals("AT") || country_code.equals("BE") || country_code.equals("CY") ||
                country_code.equals("EE") || country_code.equals("FI") || country_code.equals("FR") ||
                country_code.equals("DE") || country_code.equals("GR") || country_code.equals("IE") ||
                country_code.equals("IT") || country_code.equals("LV") || country_code.equals("LT") ||
                country_code.equals("LU") || country_code.equals("MT") || country_code.equals("NL") ||
                country_code.equals("PT") || country_code.equals("SK") || country_code.equals("SI") ||
                country_code.equals("ES") || country_code.equals("AD") || country_code.equals("BL") ||
                country_code.equals("GP") || country_code.equals("MC") || country_code.equals("MQ") ||
                country_code.equals("NC") || country_code.equals("PF") || country_code.equals("PM") ||
                country_code.equals("RE") || country_code.equals("SM") || country_code.equals("TF") ||
                country_code.equals("VA") || country_code.equals("WF") || country_code.equals("YT") ||
                country_code.equals("KS") || country_code.equals("ME"))
        {
            report_currencies.add("EUR");
        }
        else
        {
            report_currencies.add("USD");
            report_currencies.add("EUR");
            report_currencies.add("GBP");
            report_currencies.add("CAD");
            report_currencies.add("CHF");
        }
        ArrayAdapter<String> adapter=new ArrayAdapter<String>(parent, android.R.layout.simple_spinner_item, report_currencies);
        spinner_report_currency.setAdapter(adapter);
    }

    private void report_text_changed()
    {
        // Only emptiness is checked here; the numbers are parsed when OK is pressed. The comment
        // box is watched but never required.
        if (dialog_opened==1)
        {
            boolean no_price_value=true;
            if (!edit_report_price.getText().toString().equals("")) no_price_value=false;
            boolean no_company=false;
            if (edit_fuel_company.getText().toString().equals("")) no_company=true;
            if (no_company || no_price_value)
            {
                tv_report_ok.setEnabled(false);
                tv_report_ok.setTextColor(btncolor_disabled);
            }
            else
            {
                tv_report_ok.setEnabled(true);
                tv_report_ok.setTextColor(textcolor_report_enabled);
            }
        }
        else if (dialog_opened==2)
        {
            boolean no_price_value=true;
            if (!edit_report_price.getText().toString().equals("")) no_price_value=false;
            boolean no_weight=false;
            if (edit_fees_weight.getText().toString().equals("")) no_weight=true;
            if (no_weight || no_price_value)
            {
                tv_report_ok.setEnabled(false);
                tv_report_ok.setTextColor(btncolor_disabled);
            }
            else
            {
                tv_report_ok.setEnabled(true);
                tv_report_ok.setTextColor(textcolor_report_enabled);
            }
        }
    }

    private void report_ok_clicked()
    {
        // The network can drop while the dialog is open, so it is checked again before anything is
        // sent.
        if (!app.is_network_available())
        {
            String title=res.getString(R.string.title_no_network_generic);
            String text=res.getString(R.string.text_no_network_generic);
            AirMateApplication.dialog_box_ok(parent, title, text, 2);
            return;
        }
        double price=-1.0;
        try
        {
            // A decimal comma is accepted: "1,85" becomes "1.85" and parses to 1.85.
            String str=edit_report_price.getText().toString().replace(',', '.');
            // A parse failure leaves price at -1.0, so unparsable text and negative numbers give
            // the same error, while "0" is accepted.
            price=Double.parseDouble(str);
        }
        catch (Exception e)
        {
        }
        if (price<0.0)
        {
            String title=res.getString(R.string.apview_price_errtitle);
            String text=res.getString(R.string.apview_price_errtext);
            AirMateApplication.dialog_box_ok(parent, title, text, 2);
            return;
        }
        String geoindex="";
        if (airport!=null) geoindex=airport.geoindex;
        String icao_code="";
        if (airport!=null) icao_code=airport.code;
        // The selected currency is read the same way for both dialogs, since both layouts bind
        // spinner_report_currency.
        String currency=spinner_report_currency.getSelectedItem().toString();
        String comment=edit_report_comment.getText().toString();
        String report_ts_str=Long.toString(report_ts);
        // dialog_opened picks the branch; a null dialog field returns without sending.
        if (dialog_opened==1)
        {
            if (fuel_dialog==null) return;
            String fuel_company=edit_fuel_company.getText().toString().trim();
            AirMateAircraft.FuelType fuel_type=(AirMateAircraft.FuelType)spinner_fuel_type.getSelectedItem();
            double per=0.0;
            // The unit goes into the per argument as 1.0 for USG and 0.0 for litres. Fuel reports
            // pass -1.0 in the weight slot.
            if (spinner_fuel_per.getSelectedItem().toString().equals("USG")) per=1.0;
            int ret=app.nat_hnd.push_aptr(icao_code, fuel_company, fuel_type.getId(), currency, comment, price,
                                          per, -1.0, report_ts_str, geoindex);
            // The return code selects the message: 0 closes the dialog after a confirmation, 1
            // shows the already-sent text, and any other value shows the failure text. On 1 or
            // failure the dialog stays open for another try or for cancel.
            if (ret==0)
            {
                String title=String.format(res.getString(R.string.apview_feedback_recorded_title),
                        res.getString(R.string.apview_fuelprices_fuelprices));
                String price_txt=res.getString(R.string.apview_fuelprices_fuelprices);
                String text=String.format(res.getString(R.string.apview_feedback_recorded_text),
                        price_txt.toLowerCase());
                AirMateApplication.dialog_box_ok(parent, title, text, 1);
                fuel_dialog.dismiss();
            }
            else if (ret==1)
            {
                String title=String.format(res.getString(R.string.apview_feedback_already_title),
                        res.getString(R.string.apview_fuelprices_fuelprices));
                String price_txt=res.getString(R.string.apview_fuelprices_fuelprices);
                // The message shows today's date from get_ts, not the report date the user picked.
                String text=String.format(res.getString(R.string.apview_feedback_already_text),
                                          price_txt, icao_code,
                                          AirMateApplication.get_date_str(AirMateApplication.get_ts()));
                AirMateApplication.dialog_box_ok(parent, title, text, 2);
            }
            else
            {
                String title=String.format(res.getString(R.string.apview_feedback_failed_title),
                        res.getString(R.string.apview_fuelprices_fuelprices).toLowerCase());
                String price_txt=res.getString(R.string.apview_fuelprices_fuelprices).toLowerCase();
                String text=String.format(res.getString(R.string.apview_feedback_failed_text), price_txt);
                AirMateApplication.dialog_box_ok(parent, title, text, 2);
            }
        }
        else if (dialog_opened==2)
        {
            if (fees_dialog==null) return;
            double weight=-1.0;
            try
            {
                // The weight gets the same comma handling and the same -1.0 fallback as the price.
                String str=edit_fees_weight.getText().toString().replace(',', '.');
                weight=Double.parseDouble(str);
            }
            catch (Exception e)
            {
            }
            if (weight<0.0)
            {
                String title=res.getString(R.string.apview_weight_errtitle);
                String text=res.getString(R.string.apview_weight_errtext);
                AirMateApplication.dialog_box_ok(parent, title, text, 2);
                return;
            }
            AirMateAircraft.FuelType fuel_type= AirMateAircraft.FuelType.Unknown;
            // Landing fees reuse push_aptr: the ICAO code also fills the company slot, the fuel
            // type is Unknown, 10.0 fills the unit slot, and the weight follows it.
            int ret=app.nat_hnd.push_aptr(icao_code, icao_code, fuel_type.getId(), currency, comment, price,
                                          10.0, weight, report_ts_str, geoindex);
            if (ret==0)
            {
                String price_txt=res.getString(R.string.apview_lfees_fees);
                String title=String.format(res.getString(R.string.apview_feedback_recorded_title), price_txt);
                String text=String.format(res.getString(R.string.apview_feedback_recorded_text),
                        res.getString(R.string.apview_lfees_fees).toLowerCase());
                AirMateApplication.dialog_box_ok(parent, title, text, 1);
                fees_dialog.dismiss();
            }
            else if (ret==1)
            {
                String price_txt=res.getString(R.string.apview_lfees_fees);
                String title=String.format(res.getString(R.string.apview_feedback_already_title), price_txt);
                String text=String.format(res.getString(R.string.apview_feedback_already_text),
                                          price_txt, icao_code,
                                          AirMateApplication.get_date_str(AirMateApplication.get_ts()));
                AirMateApplication.dialog_box_ok(parent, title, text, 2);
            }
            else
            {
                String title=String.format(res.getString(R.string.apview_feedback_failed_title),
                        res.getString(R.string.apview_lfees_fees).toLowerCase());
                String price_txt=res.getString(R.string.apview_lfees_fees).toLowerCase();
                String text=String.format(res.getString(R.string.apview_feedback_failed_text), price_txt);
                AirMateApplication.dialog_box_ok(parent, title, text, 2);
            }
        }
    }

    private void report_cancel_clicked()
    {
        if (dialog_opened==1)
        {
            // The dialog closes, but dialog_opened and the shared fields keep pointing at it until
            // another report dialog opens.
            if (fuel_dialog!=null) fuel_dialog.dismiss();
        }
        else if (dialog_opened==2)
        {
            if (fees_dialog!=null) fees_dialog.dismiss();
        }
    }

    private void report_date_clicked()
    {
        Calendar date=Calendar.getInstance();
        // report_ts is in seconds, and Calendar needs milliseconds.
        date.setTimeInMillis(report_ts * 1000L);
        DatePickerDialog picker=new DatePickerDialog(parent, new DatePickerDialog.OnDateSetListener()
        {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day_of_month)
            {
                // getInstance carries the current time of day, and only the date is replaced, so
                // the new timestamp is the picked day at the current clock time in the device
                // zone.
                Calendar c=Calendar.getInstance();
                c.set(year, month, day_of_month);
                // Milliseconds are divided by 1000 to keep report_ts in seconds.
                long new_ts=Math.round(c.getTime().getTime()/1000);
                report_date_selected(new_ts);
            }
        }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        long now_ts=AirMateApplication.get_ts();
        // Dates after now cannot be picked for a report.
        picker.getDatePicker().setMaxDate(now_ts*1000L);
        picker.show();
    }

    private void report_date_selected(long new_ts)
    {
        report_ts=new_ts;
        // The text box is refreshed from the same formatter that filled it when the dialog opened.
        String date_str=AirMateApplication.get_date_str(report_ts);
        edit_report_date.setText(date_str);
    }

    private void update_dates(Date selected_date)
    {
        TimeZone tz_utc=TimeZone.getTimeZone("UTC");
        // This formatter has no zone set, so the header date uses the device default zone, while
        // the times below use UTC and tz.
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
        String str="On "+sdf.format(selected_date)+":";
        date_selection.setText(str);
        sdf=new SimpleDateFormat("HH:mm");
        sdf.setTimeZone(tz_utc);
        str=sdf.format(selected_date);
        cur_time_utc.setText(str);
        sdf.setTimeZone(tz);
        str=sdf.format(selected_date);
        cur_time_local.setText(str);
        // The day passed to the sunrise and sunset calculation is taken from current_date in UTC.
        // Calendar months start at zero, hence the +1.
        Calendar c=Calendar.getInstance(tz_utc);
        c.setTime(current_date);
        int day_full=c.get(Calendar.DAY_OF_MONTH);
        int month_full=c.get(Calendar.MONTH)+1;
        int year_full=c.get(Calendar.YEAR);
        double[] sunrise_sunset;
        // Element 0 is read as sunrise and element 1 as sunset, each in decimal hours applied to a
        // UTC calendar; 0.0 in either one is shown as "-".
        sunrise_sunset=parent.app.nat_hnd.get_ss_sr(day_full, month_full, year_full, airport.latitude, airport.longitude);
        if (sunrise_sunset[0]==0.0)
        {
            sunrise_time_utc.setText("-");
            sunrise_time_local.setText("-");
        }
        else
        {
            c=Calendar.getInstance(tz_utc);
            c.setTime(current_date);
            // The hours are rounded, so the minutes can come out negative, and the lenient
            // Calendar handles that. For 6.25, hours = 6 and minutes = 15, giving 06:15 UTC. For
            // 6.75, hours = 7 and minutes = -15, and setting minute -15 on hour 7 gives 06:45.
            int int_hours=(int)Math.round(sunrise_sunset[0]);
            int int_minutes=(int)Math.round((sunrise_sunset[0] - int_hours)*60.0);
            c.set(Calendar.HOUR_OF_DAY, int_hours);
            c.set(Calendar.MINUTE, int_minutes);
            sdf.setTimeZone(tz_utc);
            str=sdf.format(c.getTime());
            sunrise_time_utc.setText(str);
            // The same UTC instant is rebuilt and then formatted in tz, giving the local time of
            // the same event.
            c.setTime(current_date);
            c.set(Calendar.HOUR_OF_DAY, int_hours);
            c.set(Calendar.MINUTE, int_minutes);
            sdf.setTimeZone(tz);
            str=sdf.format(c.getTime());
            sunrise_time_local.setText(str);
        }
        if (sunrise_sunset[1]==0.0)
        {
            sunset_time_utc.setText("-");
            sunset_time_local.setText("-");
        }
        else
        {
            c=Calendar.getInstance(tz_utc);
            c.setTime(current_date);
            // Same rounding and lenient handling as for sunrise, here for element 1.
            int int_hours=(int)Math.round(sunrise_sunset[1]);
            int int_minutes=(int)Math.round((sunrise_sunset[1] - int_hours)*60.0);
            c.set(Calendar.HOUR_OF_DAY, int_hours);
            c.set(Calendar.MINUTE, int_minutes);
            sdf.setTimeZone(tz_utc);
            str=sdf.format(c.getTime());
            sunset_time_utc.setText(str);
            c.setTime(current_date);
            c.set(Calendar.HOUR_OF_DAY, int_hours);
            c.set(Calendar.MINUTE, int_minutes);
            sdf.setTimeZone(tz);
            str=sdf.format(c.getTime());
            sunset_time_local.setText(str);
        }
    }

    private void setup_dates()
    {
        // The summary opens on the current moment, so the time shown as current is the real time
        // now.
        current_date=Calendar.getInstance().getTime();
        date_selection.setTextColor(textcolor_enabled);
        // Blue and underlined marks the date as clickable; the listener is attached at the end of
        // this method.
        date_selection.setPaintFlags(date_selection.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tz=null;
        try
        {
            // The zone is looked up from the timezones.csv asset by the airport's coordinates. Any
            // exception, such as a missing asset, falls through to the fallback below.
            iconv=Converter.getInstance(TimeZoneListStore.class, parent.getAssets().open("timezones.csv"));
            tz=iconv.getTimeZone(airport.latitude, airport.longitude);
        }
        catch (Exception e)
        {
            tz=null;
        }
        if (tz == null)
        {
            // Fallback: UTC given the airport's stored offset, read as seconds and multiplied by
            // 1000 for milliseconds, so 3600 gives UTC+01:00 with no daylight saving.
            tz=TimeZone.getTimeZone("UTC");
            tz.setRawOffset(airport.timezone*1000);
        }
        // update_dates needs tz set first, since it formats every local time with tz.
        update_dates(current_date);
        View.OnClickListener ocl=new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                handle_date_selection();
            }
        };
        date_selection.setOnClickListener(ocl);
    }

    public void update_airport_fees(final ArrayList<AirMateAirportFee> fees)
    {
        // Both lists are replaced on each call, so the fee dialogs show only the latest data.
        landing_fees =new ArrayList<>();
        fuel_prices =new ArrayList<>();
        double mean_price_100LL=0.0;
        double mean_price=0.0;
        double mean_landing=0.0;
        String currency_landing="";
        String currency_100LL="";
        int count_100LL=0;
        // An empty input disables both texts and restores their plain labels; the averages keep
        // their earlier values.
        if (fees.size()==0)
        {
            tv_fuelprices.setText(res.getString(R.string.apview_fuelprices_fuelprices));
            tv_landingfees.setText(res.getString(R.string.apview_lfees_fees));
            tv_fuelprices.setEnabled(false);
            tv_landingfees.setEnabled(false);
            return;
        }
        for (int i=0; i<fees.size(); i++)
        {
            // Only entries with status 2 and a non-negative price are counted; all others are
            // skipped.
            if (fees.get(i).status!=2) continue;
            if (fees.get(i).price<0.0) continue;
            if (fees.get(i).landing_fee)
            {
                landing_fees.add(fees.get(i));
                mean_landing+=fees.get(i).price;
                // Prices are summed as given, and the label uses the currency of the first entry
                // counted.
                if (currency_landing.equals("")) currency_landing=fees.get(i).fuel_currency;
            }
            else
            {
                // Avgas entries are also summed on their own, so the shown fuel price prefers
                // them.
                if (fees.get(i).fuel_type== AirMateAircraft.FuelType.Avgas)
                {
                    count_100LL++;
                    mean_price_100LL+=fees.get(i).price;
                    if (currency_100LL.equals("")) currency_100LL=fees.get(i).fuel_currency;
                }
                mean_price+=fees.get(i).price;
                fuel_prices.add(fees.get(i));
            }
        }
        if (fuel_prices.size()>0)
        {
            // With any Avgas entry the text shows the Avgas mean: prices 2.0 and 2.4 plus JetA 1.5
            // show "AVGAS: " with 2.2. With no Avgas, all fuel prices are averaged and the first
            // entry's currency is used.
            String fuel_label="AVGAS: ";
            String fuel_currency=currency_100LL;
            if (count_100LL>0)
            {
                mean_fuel =mean_price_100LL/count_100LL;
            }
            else
            {
                mean_fuel =mean_price/fuel_prices.size();
                fuel_label=res.getString(R.string.apview_fuelprices_fuelprices)+": ";
                fuel_currency=fuel_prices.get(0).fuel_currency;
            }
            tv_fuelprices.setEnabled(true);
            tv_fuelprices.setTextColor(textcolor_enabled);
            tv_fuelprices.setPaintFlags(tv_fuelprices.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            String str=fuel_label+AirMateApplication.get_price_txt(mean_fuel, fuel_currency);
            tv_fuelprices.setText(str);
        }
        else
        {
            tv_fuelprices.setTextColor(textcolor_disabled);
            tv_fuelprices.setPaintFlags(tv_fuelprices.getPaintFlags() &  (~ Paint.UNDERLINE_TEXT_FLAG));
            tv_fuelprices.setEnabled(false);
            tv_fuelprices.setText(res.getString(R.string.apview_fuelprices_fuelprices));
        }
        if (landing_fees.size()>0)
        {
            // For example, two valid fees of 20 and 30 give a mean of 25, shown after the mean
            // label in the first fee's currency.
            mean_landing_fees=mean_landing/landing_fees.size();
            tv_landingfees.setEnabled(true);
            tv_landingfees.setTextColor(textcolor_enabled);
            tv_landingfees.setPaintFlags(tv_landingfees.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            String str=res.getString(R.string.apview_lfees_mean)+" "+
                       AirMateApplication.get_price_txt(mean_landing_fees, currency_landing);
            tv_landingfees.setText(str);
        }
        else
        {
            tv_landingfees.setTextColor(textcolor_disabled);
            tv_landingfees.setPaintFlags(tv_landingfees.getPaintFlags() &  (~ Paint.UNDERLINE_TEXT_FLAG));
            tv_landingfees.setEnabled(false);
            tv_landingfees.setText(res.getString(R.string.apview_lfees_fees));
        }
    }

    private void handle_date_selection()
    {
        Calendar date=Calendar.getInstance();
        date.setTime(current_date);
        // The picked date replaces current_date and refreshes every time. No maximum is set here,
        // so future dates can be chosen.
        DatePickerDialog picker=new DatePickerDialog(parent, new DatePickerDialog.OnDateSetListener()
        {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day_of_month)
            {
                // getInstance keeps the current time of day, and only the date is replaced, so the
                // time shown as current stays the time of the click, moved to the picked date.
                Calendar c=Calendar.getInstance();
                c.set(year, month, day_of_month);
                current_date=c.getTime();
                update_dates(current_date);
            }
        }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        picker.show();
    }
}
