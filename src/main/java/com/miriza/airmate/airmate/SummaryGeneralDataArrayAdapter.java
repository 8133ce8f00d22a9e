/*
 * Binds summary items to rows of a list adapter. Each item's desc is a slash-separated record that
 * must split into exactly six fields: field 0 is the type, 2 the seat count, 3 a speed in knots
 * and 4 the price, while the nickname fills the name. The constructor reads the speed unit and
 * resource strings once. getView reuses rows through a ViewHolder and tags each row's write button
 * before attaching the caller's click listener.
 */
package com.miriza.airmate.airmate;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class SummaryGeneralDataArrayAdapter extends ArrayAdapter<AirMateSummaryGeneralData> {

    private AirMateApplication app;
    private Context ctx;
    private Resources res;
    private ArrayList<AirMateSummaryGeneralData> data;
    private View.OnClickListener cl_action, cl_inactive;
    private AirMateAirport target_apt;
    private AirMateSettings active_settings;
    private String settings_profile;
    private String unit_speed;
    private String seats_str;
    private int color_grey, color_black, color_red, color_green, color_blue;

    public SummaryGeneralDataArrayAdapter(ArrayList<AirMateSummaryGeneralData> _data_, Context _ctx_,
                                           AirMateApplication _app_, View.OnClickListener _cl_action_, AirMateAirport _target_apt_) {
        super(_ctx_, R.layout.rowitem_summary_general_data, _data_);
        app = _app_;
        data = _data_;
        ctx = _ctx_;
        res = _ctx_.getResources();
        cl_action = _cl_action_;
        target_apt = _target_apt_;
        cl_inactive = new View.OnClickListener() {
            @Override
            public void onClick(View v) { }
        };
        // Without app the constructor stops here, leaving unit_speed, seats_str and the colours
        // null or 0. Without an active profile the speed unit falls back to "0".
        if (app == null) { return; }
        // A missing settings object is loaded through nat_hnd and stored back on the shared
        // application object, so later readers see the same instance.
        if (app.settings == null) { app.settings = app.nat_hnd.get_sts(); }
        // If the active profile has no settings entry, unit code "0" is used, the same default get
        // gives when speed_unit is absent.
        if (app.settings.settings.get(app.settings.active_profile) == null) { unit_speed = "0"; }
        else {
            settings_profile = app.settings.active_profile;
            active_settings = app.settings.settings.get(settings_profile);
            unit_speed = active_settings.get("speed_unit", "0");
        }
        seats_str = res.getString(R.string.community_seats);
        color_grey = ContextCompat.getColor(ctx, R.color.dark_grey);
        color_black = ContextCompat.getColor(ctx, R.color.black);
        color_red = ContextCompat.getColor(ctx, R.color.red);
        color_green = ContextCompat.getColor(ctx, R.color.green);
        color_blue = ContextCompat.getColor(ctx, R.color.blue);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        AirMateSummaryGeneralData data_item = getItem(position);
        ViewHolder holder;
        // A fresh row is inflated once and its child views are cached in a ViewHolder kept as the
        // tag; recycled rows reuse that tag instead of repeating findViewById.
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.rowitem_summary_general_data, parent, false);
            holder.tv_name = (TextView) convertView.findViewById(R.id.text_name);
            holder.tv_type = (TextView) convertView.findViewById(R.id.text_type);
            holder.tv_speed = (TextView) convertView.findViewById(R.id.text_speed);
            holder.tv_price = (TextView) convertView.findViewById(R.id.text_price);
            holder.tv_seats = (TextView) convertView.findViewById(R.id.text_seats);
            holder.iview_icon = (ImageView) convertView.findViewById(R.id.img_icon);
            holder.btn_write = (Button) convertView.findViewById(R.id.button_write);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String[] tokens = data_item.desc.split("/");
        if (tokens == null) { return convertView; }
        // Any other field count returns the row untouched, so a recycled row keeps the texts it
        // last showed.
        if (tokens.length != 6) { return convertView; }
        holder.tv_name.setText(data_item.nickname);
        holder.tv_type.setText(tokens[0].trim());
        holder.tv_price.setText(tokens[4].trim());

        // -1 marks "no speed": an empty field, an unparsable number or a non-positive value all
        // leave the speed text blank.
        double speed = -1.0;
        if (!tokens[3].trim().equals("")) {
            try {
                speed = Double.parseDouble(tokens[3].trim());
            } catch (Exception ex) {
            }
            // knots to m/s
            if (speed > 0) { speed = Math.round(speed * 0.514444); }
        }
        // For "120" the value becomes round(120 × 0.514444) = round(61.73) = 62, which
        // get_speed_str formats with unit_speed.
        if (speed > 0) { holder.tv_speed.setText(AirMateApplication.get_speed_str(res, unit_speed, speed)); }
        else { holder.tv_speed.setText(""); }

        if (!tokens[2].trim().equals("")) {
            // VISIBLE is set again because a recycled row may have been hidden by the empty
            // branch; "4" shows as "4 " followed by seats_str.
            holder.tv_seats.setVisibility(View.VISIBLE);
            holder.tv_seats.setText(tokens[2].trim() + " " + seats_str);
        }
        else {
            holder.tv_seats.setText("");
            // GONE rather than only clearing the text, so the empty seats view takes no room in
            // the row.
            holder.tv_seats.setVisibility(View.GONE);
        }

        // The row position and a constant 3 are stored on the button under two string resource ids
        // used as keys, for the listener to read back from the clicked view.
        holder.btn_write.setTag(R.string.community_accept, Integer.valueOf(position));
        holder.btn_write.setTag(R.string.community_based_at, Integer.valueOf(3));

        // With no listener, a recycled row's button keeps the listener it already had.
        if (cl_action != null) { holder.btn_write.setOnClickListener(cl_action); }

        return convertView;
    }

    private static class ViewHolder {
        TextView tv_name;
        TextView tv_type;
        TextView tv_speed;
        TextView tv_price;
        TextView tv_seats;
        ImageView iview_icon;
        Button btn_write;
    }

}
