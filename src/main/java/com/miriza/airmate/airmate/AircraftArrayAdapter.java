/*
 * Fills each row of an aircraft list with name, code, description, cruise speed, default altitude,
 * seat count and an icon. On each getView call it reads the speed and altitude unit codes from the
 * active profile in the application settings, loading those settings through nat_hnd when they are
 * null. Speed and altitude are converted to metric and formatted by AirMateApplication helpers.
 * Inflated rows are recycled, with their child views cached in a ViewHolder kept in each row's
 * tag.
 */
package com.miriza.airmate.airmate;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

//---------------------------------------------------------------------------------------------------------------------
public class AircraftArrayAdapter extends ArrayAdapter<AirMateAircraft> implements View.OnClickListener
{
    private ArrayList<AirMateAircraft> data;
    Context ctx;
    private String settings_profile;
    private AirMateSettings active_settings;
    private AirMateApplication app;

    Resources res;
    /**
     * Unit codes are refreshed on every getView call, so a profile change shows up in rows bound
     * afterwards.
     */
    String unit_speed;
    String unit_alt;

    /**
     * Localized label resolved once in the constructor and appended after each seat count.
     */
    private String seats_str;

    //-----------------------------------------------------------------------------------------------------------------
    private static class ViewHolder
    {
        /**
         * Child views are looked up once when a row is inflated, then reused for every item later
         * bound to that row.
         */
        TextView tv_name;
        TextView tv_type;
        TextView tv_desc;
        TextView tv_speed;
        TextView tv_alt;
        TextView tv_seats;

        GifImageView iview_icon;
    }

    //-----------------------------------------------------------------------------------------------------------------
    public AircraftArrayAdapter(ArrayList<AirMateAircraft> data, Context ctx, AirMateApplication app)
    {
        super(ctx, R.layout.rowitem_aircraft, data);

        this.data = data;
        this.ctx = ctx;
        this.app = app;

        this.res = ctx.getResources();

        this.seats_str = this.res.getString(R.string.community_seats);
    }

    //-----------------------------------------------------------------------------------------------------------------
    @Override
    public void onClick(View v)
    {
    }

    //-----------------------------------------------------------------------------------------------------------------
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View acft_view;

        // Get the data item for this position
        AirMateAircraft item = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        AircraftArrayAdapter.ViewHolder view_hldr; // view lookup cache stored in tag

        // With no application object, or no entry for the active profile, the row is bound with
        // the fallback units.
        this.unit_speed = "0";
        this.unit_alt = "0";
        // Settings are loaded into the shared application object on first need, so later rows find
        // them already set.
        if (this.app != null && this.app.settings == null)
        {
            this.app.settings = this.app.nat_hnd.get_sts();
        }
        if (this.app != null && this.app.settings != null
                && this.app.settings.settings.get(this.app.settings.active_profile) != null)
        {
            // The active profile and its settings are remembered in fields, but only the two unit
            // codes are used for the row.
            this.settings_profile = this.app.settings.active_profile;
            this.active_settings = this.app.settings.settings.get(this.settings_profile);

            this.unit_speed = this.active_settings.get("speed_unit", "0");
            this.unit_alt = this.active_settings.get("altitude_unit", "0");
        }

        // A null convertView means no row is available for reuse. A recycled row already carries
        // its ViewHolder in its tag, so the lookups are skipped.
        if (convertView == null)
        {
            view_hldr = new AircraftArrayAdapter.ViewHolder();

            acft_view = LayoutInflater.from(getContext()).inflate(R.layout.rowitem_aircraft, parent, false);

            view_hldr.tv_name = (TextView) acft_view.findViewById(R.id.text_name);
            view_hldr.tv_type = (TextView) acft_view.findViewById(R.id.text_type);
            view_hldr.tv_desc = (TextView) acft_view.findViewById(R.id.text_desc);
            view_hldr.tv_speed = (TextView) acft_view.findViewById(R.id.text_speed);
            view_hldr.tv_alt = (TextView) acft_view.findViewById(R.id.text_alt);
            view_hldr.tv_seats = (TextView) acft_view.findViewById(R.id.text_seats);

            view_hldr.iview_icon = (GifImageView)acft_view.findViewById(R.id.img_icon);

            acft_view.setTag(view_hldr);
        }
        else
        {
            acft_view = convertView;
            view_hldr = (AircraftArrayAdapter.ViewHolder)acft_view.getTag();
        }

        view_hldr.tv_name.setText(item.name);
        view_hldr.tv_type.setText(item.code);
        view_hldr.tv_desc.setText(item.description);

        // from knots to m/s
        double speed_m_s = item.cruise_speed * 0.514444;

        // Speed is passed in m/s and formatted in the chosen unit. For example, a 120 kt cruise
        // speed is about 61.7 m/s.
        view_hldr.tv_speed.setText(AirMateApplication.get_speed_str(this.res, this.unit_speed, speed_m_s, false));

        // from feet to m
        double alt_m = (item.default_alt * 0.3048);

        // At 0.3048 m per foot, a default altitude of 3500 ft becomes 1066.8 m before formatting.
        view_hldr.tv_alt.setText(AirMateApplication.get_altitude_str(this.res, this.unit_alt, alt_m));

        // Shows the count, a space, then the label, such as 4 followed by the seats text.
        view_hldr.tv_seats.setText(item.seats + " " + this.seats_str);

        GifDrawable gifFromSdCard = null;

        // Uses the aircraft's own GIF when a file exists for its code. If the path is empty or
        // decoding throws, the built-in plane icon is shown for this row.
        if (AirMateAircraft.check_image_acft(this.ctx, item.code, false) == true)
        {
            String path = AirMateAircraft.get_acft_img_path(this.ctx, item.code);
            if (path.equals("") == false)
            {
                try
                {
                    // Any exception while decoding the file leaves the drawable null.
                    gifFromSdCard = new GifDrawable(path);
                } catch (Exception e)
                {
                }

            }
        }

        // Every row gets one of the two images, so a recycled row never keeps the icon of the
        // aircraft it showed before.
        if (gifFromSdCard != null)
        {
            view_hldr.iview_icon.setImageDrawable(gifFromSdCard);
        }
        else
        {
            // Aircraft without a usable image file get the built-in plane icon.
            view_hldr.iview_icon.setImageResource(R.drawable.ic_plane_default_large);
        }

        // Return the completed view to render on the screen
        return acft_view;
    }
}
