/*
 * Binds navigation-log items to list rows. Each item is shown either as a waypoint title row or as
 * a leg data row, and both kinds share one inflated layout. The constructor reads the active
 * settings profile once and keeps its distance, altitude, speed and vertical-speed unit codes in
 * fields. getView then passes those codes, with the item's values, to AirMateApplication's
 * formatting helpers. Row views are recycled through a ViewHolder stored as the view tag, so every
 * bind must reset each widget that an earlier bind may have changed.
 */
package com.miriza.airmate.airmate;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class NavLogLegArrayAdapter extends ArrayAdapter<AirMateNavLogLegItem> {
    private ArrayList<AirMateNavLogLegItem> data;
    Context ctx;
    Resources res;

    private AirMateSettings active_settings;
    private String           settings_profile;

    /**
     * Unit codes are set only in the constructor, and "0" is the default for any missing key; they
     * stay null when the constructor returns early.
     */
    String unit_distance, unit_altitude, unit_vs, unit_speed;

    public NavLogLegArrayAdapter(ArrayList<AirMateNavLogLegItem> data,
                                 Context ctx,
                                 AirMateApplication app) {
        super(ctx, R.layout.rowitem_runway, data);

        this.data = data;
        this.ctx = ctx;
        this.res = ctx.getResources();

        // Without an app, or without settings for the active profile, the constructor stops here,
        // leaving active_settings and the unit fields unset.
        if(app == null) {
            return;
        }

        // Settings are loaded from the native handle on first use and stored back on the
        // application object for later reads.
        if(app.settings == null) {
            app.settings = app.nat_hnd.get_sts();
        }

        if(app.settings.settings.get(app.settings.active_profile) == null) {
            return;
        }

        this.settings_profile = app.settings.active_profile;
        this.active_settings = app.settings.settings.get(this.settings_profile);

        // load settings
        this.unit_distance = this.active_settings.get("distance_unit", "0");
        this.unit_altitude = this.active_settings.get("altitude_unit", "0");
        this.unit_speed    = this.active_settings.get("speed_unit", "0");
        this.unit_vs       = this.active_settings.get("vs_unit", "0");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rv;

        // Get the data item for this position
        AirMateNavLogLegItem item = getItem(position);
        String name_main = "";
        String name_sub  = "";

        ViewHolder vh = null;
        // A fresh row inflates the leg layout and caches its child views in a ViewHolder; a
        // recycled row takes that holder from its tag instead of searching the hierarchy again.
        if (convertView == null) {
            vh = new NavLogLegArrayAdapter.ViewHolder();

            LayoutInflater inflater = LayoutInflater.from(getContext());
            rv = inflater.inflate(R.layout.rowitem_navlog_leg, parent, false);

            vh.ll_title = (LinearLayout) rv.findViewById(R.id.row_title);

            vh.ll_data = (LinearLayout) rv.findViewById(R.id.row_data);
            vh.tv_data_alt   = (TextView) rv.findViewById(R.id.text_data_alt);
            vh.tv_data_mag   = (TextView) rv.findViewById(R.id.text_data_mag);
            vh.tv_data_dist  = (TextView) rv.findViewById(R.id.text_data_dist);
            vh.tv_data_speed = (TextView) rv.findViewById(R.id.text_data_speed);
            vh.tv_data_ete   = (TextView) rv.findViewById(R.id.text_data_ete);

            vh.tv_title_frequency = (TextView) rv.findViewById(R.id.text_frequency);
            vh.img_title_icon = (ImageView) rv.findViewById(R.id.img_title_icon);
            vh.tv_title_main  = (TextView) rv.findViewById(R.id.text_title_main);
            vh.tv_title_sub   = (TextView) rv.findViewById(R.id.text_title_sub);

            rv.setTag(vh);
        } else {
            rv = convertView;
            vh = (ViewHolder) rv.getTag();
        }

        // Both branches set the visibility of both groups, because a recycled view may last have
        // shown the other kind of row.
        if(item.is_title) {
            vh.ll_data.setVisibility(View.GONE);
            vh.ll_title.setVisibility(View.VISIBLE);

            // setup text
            if(item.wpt.type == 88) {
                // Type 88 takes its main label from name, while every other type uses
                // identification; both are trimmed and upper-cased, e.g. " abc " becomes "ABC".
                // The sub label is the latitude and longitude text, except for types 42 and 43,
                // which show the untrimmed name.
                name_main = item.wpt.name.trim().toUpperCase();
                name_sub = AirMateApplication.get_gps_coords_txt(item.wpt.latitude, true) + " " +
                        AirMateApplication.get_gps_coords_txt(item.wpt.longitude, false);
            } else {
                // 42 and 43 are airports
                if (item.wpt.type == 42
                        || item.wpt.type == 43) {
                    name_main = item.wpt.identification.trim().toUpperCase();
                    name_sub = item.wpt.name;
                } else {
                    name_main = item.wpt.identification.trim().toUpperCase();
                    name_sub = AirMateApplication.get_gps_coords_txt(item.wpt.latitude, true) + " " +
                            AirMateApplication.get_gps_coords_txt(item.wpt.longitude, false);
                }
            }

            vh.tv_title_main.setText(name_main);
            vh.tv_title_sub.setText(name_sub);

            // setup drawable
            vh.img_title_icon.setRotation(0.0f);
            // Rotation is reset to 0 before an icon is chosen because a recycled view may still
            // carry a runway rotation from an airport row; only the airport branch rotates it
            // again.
            if (item.wpt.type == 2) {
                vh.img_title_icon.setImageResource(R.drawable.wp_vor);
            } else if (item.wpt.type == 0) {
                vh.img_title_icon.setImageResource(R.drawable.wp_waypoint);
            } else if (item.wpt.type == 3) {
                vh.img_title_icon.setImageResource(R.drawable.wp_vor_dme);
            } else if (item.wpt.type == 4) {
                vh.img_title_icon.setImageResource(R.drawable.wp_vortac);
            } else if (item.wpt.type == 5) {
                vh.img_title_icon.setImageResource(R.drawable.wp_ndb);
            } else if (item.wpt.type == 6) {
                vh.img_title_icon.setImageResource(R.drawable.wp_tacan);
            } else if (item.wpt.type == 11) {
                vh.img_title_icon.setImageResource(R.drawable.wp_wpw);
            } else if (item.wpt.type == 88) {
                vh.img_title_icon.setImageResource(R.drawable.wp_wfr);
            } else if (item.wpt.type == 42
                    || item.wpt.type == 43) {

                // icon_id stays -1 when airport_type is outside 20 to 25, and the image is then
                // cleared rather than left showing a recycled icon.
                int icon_id = -1;
                int apt_type = item.wpt.airport_type;

                // Worked example: flags 0x41 shifted right by 6 gives 0x1, and masking with 0x01
                // gives 1, so the military drawables are used; flags 0x01 gives 0.
                long apt_inv_flags = item.wpt.flags;
                // bit 6 marks a military airport
                byte apt_super = (byte) ( (apt_inv_flags >> 6) & 0x01);

                // Types 21 and 22 select the long drawables and type 20 the short ones, each in a
                // military or plain variant depending on apt_super.
                if (apt_type == 22 ||
                        apt_type == 21 ||
                        apt_type == 20) {
                    if(apt_super != 0) {
                        if(apt_type == 22
                                || apt_type == 21) {
                            icon_id = R.drawable.chart_aptype_long_military;
                        } else {
                            icon_id = R.drawable.chart_aptype_short_military;
                        }
                    } else {
                        if (apt_type == 22
                                || apt_type == 21) {
                            icon_id = R.drawable.chart_aptype_long_rw;

                        } else {
                            icon_id = R.drawable.chart_aptype_short_rw;
                        }
                    }
                }

                if(apt_type == 23) {
                    icon_id = R.drawable.chart_aptype_heliport;
                }
                if(apt_type == 24) {
                    icon_id = R.drawable.chart_aptype_seaplanes;
                }
                // Type 25 chooses between its two drawables by has_runway alone, regardless of the
                // flag bit.
                if(apt_type == 25) {
                    if(item.wpt.has_runway) {
                        icon_id = R.drawable.chart_aptype_ulm;
                    } else {
                        icon_id = R.drawable.chart_aptype_ulm_norunway;
                    }
                }

                // set icon, add runway icon if applicable
                if(icon_id != -1) {
                    // Only types 20, 21, 22 and 25 that have a runway are rotated by
                    // longest_rwy_heading degrees; types 23 and 24, and entries without a runway,
                    // stay at 0.
                    if(item.wpt.has_runway &&
                            (apt_type == 22
                                    || apt_type == 21
                                    || apt_type == 20
                                    || apt_type == 25)) {

                        if(apt_type == 22
                                || apt_type == 21
                                || apt_type == 20
                                || apt_type == 25) {
                            vh.img_title_icon.setRotation(item.wpt.longest_rwy_heading);
                        }
                    } else {
                        vh.img_title_icon.setRotation(0.0f);
                    }

                    vh.img_title_icon.setImageResource(icon_id);
                } else {
                    vh.img_title_icon.setImageDrawable(null);
                }
            } else {
                // unknown type
                vh.img_title_icon.setImageResource(R.drawable.wp_wpw);
            }


            // setup frequency
            String freq = "";
            // A frequency is shown only for types 2 to 6 with a non-blank value. A trimmed value
            // longer than three characters goes through get_mhz_txt, and shorter ones get a kHz
            // suffix: "350" becomes "350 kHz", while "1158" is handed to get_mhz_txt. Other types
            // set an empty string, so a recycled row loses its previous frequency.
            if((item.wpt.type == 2
                    || item.wpt.type == 3
                    || item.wpt.type == 4
                    || item.wpt.type == 6
                    || item.wpt.type == 5)
                    && (!item.wpt.frequency.trim().equals(""))) {

                if(item.wpt.frequency.trim().length() > 3) {
                    freq = AirMateApplication.get_mhz_txt(item.wpt.frequency.trim());
                } else {
                    freq = item.wpt.frequency.trim() + " kHz";
                }
            }
            vh.tv_title_frequency.setText(freq);
        } else {
            vh.ll_title.setVisibility(View.GONE);
            vh.ll_data.setVisibility(View.VISIBLE);

            // The total row shows dashes for altitude and speed and "TOT" in the heading column;
            // only its distance and ETE come from the item.
            if(item.is_total) {
                vh.tv_data_alt.setText("-");
                vh.tv_data_speed.setText("-");

                vh.tv_data_mag.setText("TOT");
                vh.tv_data_dist.setText(AirMateApplication.get_distance_str(res, unit_distance,
                        item.dist));
                vh.tv_data_ete.setText(AirMateApplication.get_duration_str(item.ete));
            } else {
                vh.tv_data_alt.setText(AirMateApplication.get_altitude_str(res, unit_altitude,
                        item.alt));

                vh.tv_data_dist.setText(AirMateApplication.get_distance_str(res, unit_distance,
                        item.dist));

                // The int cast truncates rather than rounds, so an hdgm of 123.9 shows as "123°".
                vh.tv_data_mag.setText(Integer.toString((int)item.hdgm) + "°");
                vh.tv_data_ete.setText(AirMateApplication.get_duration_str(item.ete));

                vh.tv_data_speed.setText(AirMateApplication.get_speed_str(res, unit_speed,
                        item.speed, false));
            }
        }

        return rv;
    }

    /**
     * Holds the row's child views so that getView can rebind a recycled row without calling
     * findViewById again.
     */
    private static class ViewHolder {
        LinearLayout ll_title, ll_data;

        TextView tv_data_alt, tv_data_mag, tv_data_dist, tv_data_speed, tv_data_ete;

        ImageView img_title_icon;
        TextView tv_title_frequency, tv_title_main, tv_title_sub;
    }
}
