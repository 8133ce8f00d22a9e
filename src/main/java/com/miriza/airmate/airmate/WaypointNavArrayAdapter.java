/*
 * Builds the rows of a navigation list in which each item carries either a waypoint (wp) or a
 * weather report (wx). Every icon is loaded once in the constructor and reused by getView. getView
 * picks an icon, a rotation and two text lines from the item's kind and its numeric waypoint type,
 * and asks get_drawable_from_airport_type for airport icons. Rows are recycled through a
 * ViewHolder stored as the view tag, so each branch must reset the visibility, rotation and text
 * it touches. The airports map supplies display names for weather stations.
 */
package com.miriza.airmate.airmate;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class WaypointNavArrayAdapter extends ArrayAdapter<AirMateWaypointOverlayItem> implements View.OnClickListener {
    Context ctx;
    Resources res;

    /**
     * Caches the row's child views and is stored as the row's tag, so recycled rows skip
     * findViewById.
     */
    private static class ViewHolder {
        TextView tv_top;
        TextView tv_bottom;
        ImageView img_icon;
        View topbar;
    }

    private ArrayList<AirMateWaypointOverlayItem> data;

    /**
     * Keyed by station codes in trimmed, upper-case form, because getView normalises
     * wx.station_code that way before the lookup.
     */
    private HashMap<String, AirMateAirport> airports;
    /**
     * Format string that receives the station code when a weather report has nonzero flags.
     */
    private String isolated;

    String unit_length;

    private Drawable wpt_draw_vor, wpt_draw_vor_tac, wpt_draw_vor_dme, wpt_draw_vor_tacan, wpt_draw_ndb, wpt_draw_ifr;
    private Drawable wpt_draw_vfr, wpt_draw_vfr_perso;
    private Drawable[] wpt_draw_wx;
    private Drawable wpta_civil_long, wpta_civil_short, wpta_mil_long, wpta_mil_short, wpta_ulm, wpta_ulm_norunway, wpta_heliport, wpta_seaplanes;

    /**
     * The same list goes to ArrayAdapter and into data, so get and getItem read the same items.
     */
    public WaypointNavArrayAdapter (ArrayList<AirMateWaypointOverlayItem> data, Context ctx, HashMap<String, AirMateAirport> airports) {
        super (ctx, R.layout.rowitem_waypoint_nav, data);
        this.data = data;
        this.ctx = ctx;
        this.res = ctx.getResources ();
        this.airports = airports;

        wpt_draw_vor = res.getDrawable (R.drawable.wp_vor);
        wpt_draw_vor_tac = res.getDrawable (R.drawable.wp_vortac);
        wpt_draw_vor_dme = res.getDrawable (R.drawable.wp_vor_dme);
        wpt_draw_vor_tacan = res.getDrawable (R.drawable.wp_tacan);
        wpt_draw_ndb = res.getDrawable (R.drawable.wp_ndb);
        wpt_draw_ifr = res.getDrawable (R.drawable.wp_waypoint);

        wpt_draw_vfr = res.getDrawable (R.drawable.wp_wpw);
        wpt_draw_vfr_perso = res.getDrawable (R.drawable.wp_wfr);

        wpta_civil_long = res.getDrawable (R.drawable.chart_aptype_long_rw_nav);
        wpta_civil_short = res.getDrawable (R.drawable.chart_aptype_short_rw_nav);
        wpta_mil_long = res.getDrawable (R.drawable.chart_aptype_long_military_nav);
        wpta_mil_short = res.getDrawable (R.drawable.chart_aptype_short_military_nav);
        wpta_ulm = res.getDrawable (R.drawable.chart_aptype_ulm_nav);
        wpta_ulm_norunway = res.getDrawable (R.drawable.chart_aptype_ulm_norunway_nav);
        wpta_heliport = res.getDrawable (R.drawable.chart_aptype_heliport_nav);
        wpta_seaplanes = res.getDrawable (R.drawable.chart_aptype_seaplanes_nav);

        // Indexed by flight category minus one in getView.
        wpt_draw_wx = new Drawable[4];
        wpt_draw_wx[0] = res.getDrawable (R.drawable.wp_wx_01);
        wpt_draw_wx[1] = res.getDrawable (R.drawable.wp_wx_02);
        wpt_draw_wx[2] = res.getDrawable (R.drawable.wp_wx_03);
        wpt_draw_wx[3] = res.getDrawable (R.drawable.wp_wx_04);

        isolated = res.getString (R.string.wx_station_isolated);
    }

    /**
     * Bounds-checked lookup that returns null instead of throwing; with three items, get(3) and
     * get(-1) both give null.
     */
    public AirMateWaypointOverlayItem get (int position) {
        if (data == null)
            return null;
        else if (position < 0 || position >= data.size())
            return null;
        else
            return data.get (position);
    }

    @Override
    public View getView (int position, View convertView, ViewGroup parent) {
        AirMateWaypoint wp;
        AirMateWeatherInfo wx;

        // Uses ArrayAdapter.getItem rather than the bounds-checked get, so position must be a
        // valid index.
        wp = getItem (position).wp;
        wx = getItem (position).wx;

        ViewHolder viewHolder;

        final View row;

        // Inflates only when no recycled view is offered; otherwise the holder saved by setTag is
        // reused.
        if (convertView == null) {
            viewHolder = new ViewHolder ();

            LayoutInflater inflater = LayoutInflater.from (getContext ());
            row = inflater.inflate (R.layout.rowitem_waypoint_nav, parent, false);

            viewHolder.tv_top = (TextView) row.findViewById (R.id.text_top);
            viewHolder.tv_bottom = (TextView) row.findViewById (R.id.text_bottom);
            viewHolder.img_icon = (ImageView) row.findViewById (R.id.img_icon);
            viewHolder.topbar = row.findViewById (R.id.view_topbar);
            row.setTag (viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag ();
            row = convertView;
        }

        // Weather-only item; if both wp and wx are null, the row is returned untouched.
        if (wp == null && wx != null) {
            String name = "";
            // Flags 0 means the name comes from the airport map, falling back to the raw code; any
            // other value uses the isolated format.
            if (wx.flags == 0)
            {
                AirMateAirport apt = airports.get (wx.station_code.trim ().toUpperCase ());
                if (apt != null)
                    name = apt.name;
                else
                    name = wx.station_code;
            }
            else
                name = String.format (isolated, wx.station_code);

            // flight categories 1..4 map to the four weather icons, anything else uses the first
            int wx_index = wx.flight_category - 1;
            // Example: category 3 gives index 2; category 0 gives -1, which is clamped to 0.
            if (wx_index < 0 || wx_index > 3)
                wx_index = 0;

            viewHolder.img_icon.setVisibility (View.VISIBLE);
            viewHolder.img_icon.setImageDrawable (wpt_draw_wx[wx_index]);
            // Reset because a recycled row may still carry an airport's runway rotation.
            viewHolder.img_icon.setRotation (0.0f);

            // Only the first row shows the top bar; GONE on every other row undoes the bar on a
            // recycled first row.
            if (position == 0)
                viewHolder.topbar.setVisibility (View.VISIBLE);
            else
                viewHolder.topbar.setVisibility (View.GONE);

            viewHolder.tv_top.setText (wx.station_code.trim ().toUpperCase ());
            viewHolder.tv_bottom.setVisibility (View.VISIBLE);
            viewHolder.tv_bottom.setText (name);
        }
        else if (wp != null) {
            Drawable icon = null;

            // Texts are cleared before the type checks so the early returns below leave no stale
            // text from a recycled row.
            viewHolder.tv_top.setText ("");
            viewHolder.tv_bottom.setText ("");

            // Hidden until an icon is found; if no icon is found, the row is returned with the
            // icon hidden and both texts empty.
            viewHolder.img_icon.setVisibility (View.INVISIBLE);

            if (position == 0)
                viewHolder.topbar.setVisibility (View.VISIBLE);
            else
                viewHolder.topbar.setVisibility (View.GONE);

            boolean is_apt = false;

            // Types 2, 3, 4 and 6 share one branch and pick among the four VOR-family drawables.
            if (wp.type == 2 || wp.type == 3 || wp.type == 4 || wp.type == 6) {
                if (wp.type == 2) {
                    icon = wpt_draw_vor;
                }
                else if (wp.type == 3) {
                    icon = wpt_draw_vor_dme;
                }
                else if (wp.type == 4) {
                    icon = wpt_draw_vor_tac;
                }
                else {
                    icon = wpt_draw_vor_tacan;
                }
            }
            else if (wp.type == 5) {
                icon = wpt_draw_ndb;
            }
            else if (wp.type == 0) {
                icon = wpt_draw_ifr;
            }
            else if (wp.type == 11 || wp.type == 88) {
                if (wp.type == 11)
                    icon = wpt_draw_vfr;
                else
                    icon = wpt_draw_vfr_perso;
            }
            else if (wp.type == 42 || wp.type == 43) {
                // Types 42 and 43 get an icon only when is_airport is true and the airport type
                // maps to a drawable; otherwise the row returns early.
                if (wp.is_airport == true) {
                    is_apt = true;
                    icon = get_drawable_from_airport_type(wp.airport_type, wp.flags, wp.has_runway);
                }

                if (icon == null)
                    return row;
            }
            else {
                return row;
            }

            viewHolder.img_icon.setVisibility (View.VISIBLE);
            viewHolder.img_icon.setImageDrawable (icon);

            // Only airports with a runway and airport type 20, 21, 22 or 25 are turned to
            // longest_rwy_heading; every other row is set back to 0.
            if (is_apt) {
                if (wp.has_runway == true
                        && (wp.airport_type == 22 || wp.airport_type == 21 || wp.airport_type == 20 || wp.airport_type == 25))
                    viewHolder.img_icon.setRotation (wp.longest_rwy_heading);
                else
                    viewHolder.img_icon.setRotation (0.0f);
            }
            else
                viewHolder.img_icon.setRotation (0.0f);

            String t;
            String b;

            // Navaid types show the identifier on top and the name plus a formatted frequency
            // below.
            if (wp.type == 3 || wp.type == 5 || wp.type == 2 || wp.type == 6 || wp.type == 4) {
                t = wp.identification;
                String freq = "";

                // A trimmed frequency longer than three characters goes through get_mhz_txt; "375"
                // stays as "375 kHz".
                if (wp.frequency.trim ().length () > 3)
                    freq = AirMateApplication.get_mhz_txt (wp.frequency.trim ());
                else
                    freq = wp.frequency.trim () + " kHz";

                b = wp.name + " - " + freq;
            }
            else if (wp.type == 11 || wp.type == 88) {
                t = wp.identification;
                b = AirMateApplication.get_gps_coords_txt (wp.latitude, true) + " " +
                        AirMateApplication.get_gps_coords_txt (wp.longitude, false);
            }
            else if (wp.type == 0) {
                t = wp.name.trim ().toUpperCase ();
                b = AirMateApplication.get_gps_coords_txt (wp.latitude, true) + " " +
                        AirMateApplication.get_gps_coords_txt (wp.longitude, false);
            }
            else if (wp.type == 42 || wp.type == 43) {
                t = wp.airport_code;
                b = wp.name;
            }
            else {
                t = wp.name.trim ().toUpperCase ();
                b = "";
            }

            viewHolder.tv_top.setText (t);

            // An empty bottom text hides that line entirely, so the top line stands alone.
            if (b.equals (""))
                viewHolder.tv_bottom.setVisibility (View.GONE);
            else {
                viewHolder.tv_bottom.setVisibility (View.VISIBLE);
                viewHolder.tv_bottom.setText (b);
            }
        }

        return row;
    }

    /**
     * Returns null for any airport type other than 20 to 25, which makes getView return the row
     * early. Types 21 and 22 pick a long icon and type 20 a short one, with bit 6 of flags
     * choosing military over civil. Example: type 20 with flags 0x40 gives wpta_mil_short. Type 25
     * picks between the two ULM icons by has_runway, and types 23 and 24 each have one fixed icon.
     */
    private Drawable get_drawable_from_airport_type (int type, long flags, boolean has_runway) {
        Drawable d;

        // long or short runway
        if (type == 22 || type == 21 || type == 20) {
            // military
            if (((flags >> 6) & 0x00000001) != 0) {
                if (type == 22 || type == 21)
                    d = wpta_mil_long;
                else
                    d = wpta_mil_short;
            }
            else {
                if (type == 22 || type == 21)
                    d = wpta_civil_long;
                else
                    d = wpta_civil_short;
            }

        }
        // ulm
        else if (type == 25) {
            if (has_runway == false)
                d = wpta_ulm_norunway;
            else
                d = wpta_ulm;
        }
        // heliport
        else if (type == 23) {
            d = wpta_heliport;
        }
        // seaplanes
        else if (type == 24) {
            d = wpta_seaplanes;
        }
        else {
            d = null;
        }

        return d;
    }

    @Override
    public void onClick (View v) {
    }
}
