/*
 * Fills a map info window for one waypoint: a header with an icon, code and text chosen by
 * waypoint type, plus buttons that depend on that type and on the active flight. set_waypoint and
 * set_active_flight only store their argument and mark the data as changed. onOpen rebuilds the
 * views only when a waypoint is set and something changed since the last fill, then clears the
 * flag. Each action button gets integer tags and the waypoint, keyed by string resource ids, and
 * is handed to one of three injected click listeners, which read those tags to decide what to do.
 */
package com.miriza.airmate.airmate;

import android.content.Context;
import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

public class AirMateWaypointInfoWindow extends InfoWindow
{
    private Context ctx;
    private AirMateFlight flight;
    private AirMateWaypoint wp=null;
    /**
     * Set at construction and by both setters, cleared at the end of a successful onOpen; while
     * false, onOpen leaves the views as last filled.
     */
    private boolean data_changed;
    private Resources res;
    private int color_grey;
    private int color_black;
    /**
     * ocl_center serves the center button, ocl_path the route buttons (add/remove, origin,
     * destination, alternates), and ocl_wpt the save, edit and delete buttons of type 88
     * waypoints.
     */
    private View.OnClickListener ocl_center,ocl_path,ocl_wpt;
    public AirMateWaypointInfoWindow(int layoutResId, MapView mapView, Context ctx, View.OnClickListener ocl_center, View.OnClickListener ocl_path, View.OnClickListener ocl_wpt)
    {
        super(layoutResId,mapView);
        this.ctx = ctx;
        this.data_changed = true;
        this.ocl_path = ocl_path;
        this.res = ctx.getResources();
        this.flight=null;
        this.ocl_center = ocl_center;
        this.ocl_wpt = ocl_wpt;
        this.color_black = ContextCompat.getColor(this.ctx,R.color.black);
        this.color_grey = ContextCompat.getColor(this.ctx,R.color.middle_grey);
        // Touches that no child button handles are consumed here, so they do not pass through the
        // window to the map underneath.
        mView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                return true;
            }
        });

    }

    /**
     * Marks the data as changed even when the same object is passed again, so the next onOpen
     * refills the views.
     */
    public void set_waypoint(AirMateWaypoint _wp)
    {
        this.data_changed = true;
        this.wp = _wp;
    }


    public AirMateWaypoint get_waypoint() {return this.wp;}


    @Override
    public void onOpen(Object item)
    {
        // With no waypoint nothing is drawn; with unchanged data the window reopens showing its
        // previous contents.
        if(null==this.wp) return;
        if(!this.data_changed) return;

        ImageView img_poi_type = mView.findViewById(R.id.iw_img_poi_type);
        TextView text_code = mView.findViewById(R.id.iw_text_poi_code);
        TextView text_desc = mView.findViewById(R.id.iw_text_poi_desc);
        TextView text_freq = mView.findViewById(R.id.iw_text_poi_freq);
        TextView text_morse = mView.findViewById(R.id.iw_text_poi_morse);
        Button btn_add_route = mView.findViewById(R.id.iw_button_add_route);
        Button btn_center_airport = mView.findViewById(R.id.iw_button_center_airport);
        TextView text_longdesc = mView.findViewById(R.id.iw_text_poi_longdesc);

        //special conditional buttons
        LinearLayout wrap_delete_wpt = (LinearLayout)mView.findViewById(R.id.button_delete_wpt_wrapper);
        Button btn_delete_wpt = (Button)mView.findViewById(R.id.iw_button_delete_wpt);
        LinearLayout wrap_edit_wpt = (LinearLayout)mView.findViewById(R.id.button_edit_wpt_wrapper);
        Button btn_edit_wpt = (Button)mView.findViewById(R.id.iw_button_edit_wpt);
        LinearLayout wrap_set_origin = (LinearLayout)mView.findViewById(R.id.button_set_origin_wrapper);
        Button btn_set_origin = (Button)mView.findViewById(R.id.iw_button_set_origin);
        LinearLayout wrap_set_dest = (LinearLayout)mView.findViewById(R.id.button_set_dest_wrapper);
        Button btn_set_dest = (Button)mView.findViewById(R.id.iw_button_set_dest);
        LinearLayout wrap_set_alt1 = (LinearLayout)mView.findViewById(R.id.button_alt1_wrapper);
        Button btn_set_alt1 = (Button)mView.findViewById(R.id.iw_button_set_alt1);
        LinearLayout wrap_set_alt2 = (LinearLayout)mView.findViewById(R.id.button_alt2_wrapper);
        Button btn_set_alt2 = (Button)mView.findViewById(R.id.iw_button_set_alt2);
        LinearLayout wrap_save_new_wpt = (LinearLayout)mView.findViewById(R.id.button_savenew_wpt_wrapper);
        Button btn_save_new_wpt = (Button)mView.findViewById(R.id.iw_button_savenew_wpt);



        // Fields that a type branch does not assign stay empty, so hidden text views are also
        // cleared.
        int img_id=0;
        String code="", desc="", freq="", morse="", longdesc="";

        // Reset on every fill because a type 84 waypoint, or one already in the route, may have
        // switched the label to "remove" on an earlier open.
        btn_add_route.setText(this.res.getString(R.string.nav_add_route));


        // Types 2, 3, 4 and 6 share the frequency/morse layout and differ only by icon, with 6
        // falling to the last icon. Any type not listed below returns before touching a view and
        // leaves data_changed set.
        if(this.wp.type==2 ||
           this.wp.type==3 ||
           this.wp.type==4 ||
           this.wp.type==6 )
        {

            text_freq.setVisibility(View.VISIBLE); text_morse.setVisibility(View.VISIBLE); text_longdesc.setVisibility(View.GONE); text_desc.setVisibility(View.VISIBLE);
            if(this.wp.type==2) img_id = R.drawable.wp_vor;
            else if(this.wp.type==3) img_id = R.drawable.wp_vor_dme;
            else if(this.wp.type==4) img_id = R.drawable.wp_vortac;
            else img_id = R.drawable.wp_tacan;
            code = this.wp.identification;
            desc = this.wp.name;
            // A trimmed frequency longer than 3 characters goes to get_mhz_txt; a shorter one is
            // shown as is with " kHz" added, so "385" becomes "385 kHz".
            freq = ( this.wp.frequency.trim().length() > 3 ? AirMateApplication.get_mhz_txt(this.wp.frequency.trim()) : this.wp.frequency.trim() + " kHz" );
            morse = AirMateApplication.get_morse(this.wp.identification);
        }
        else if(this.wp.type==5)
        {
            // Type 5 uses the same layout and frequency rule as the group above, with its own
            // icon.
            text_freq.setVisibility(View.VISIBLE); text_morse.setVisibility(View.VISIBLE); text_longdesc.setVisibility(View.GONE); text_desc.setVisibility(View.VISIBLE);
            img_id = R.drawable.wp_ndb;
            code = this.wp.identification;
            desc = this.wp.name;
            freq = ( this.wp.frequency.trim().length() > 3 ? AirMateApplication.get_mhz_txt(this.wp.frequency.trim()) : this.wp.frequency.trim() + " kHz" );
            morse = AirMateApplication.get_morse(this.wp.identification);
        }
        else if(this.wp.type==0)
        {
            // Type 0 shows its trimmed, upper-cased name as the code and its coordinates as the
            // description, with no frequency or morse line.
            text_freq.setVisibility(View.GONE); text_morse.setVisibility(View.GONE); text_longdesc.setVisibility(View.GONE); text_desc.setVisibility(View.VISIBLE);
            img_id = R.drawable.wp_waypoint;
            code =wp.name.trim().toUpperCase();
            desc = AirMateApplication.get_gps_coords_txt(this.wp.latitude,true) + " " + AirMateApplication.get_gps_coords_txt(this.wp.longitude,false);
        }
        else if(this.wp.type==11)
        {
            // Type 11 is the only type that shows the long description line.
            text_freq.setVisibility(View.GONE); text_morse.setVisibility(View.GONE); text_longdesc.setVisibility(View.VISIBLE); text_desc.setVisibility(View.VISIBLE);
            img_id = R.drawable.wp_wpw;
            code = this.wp.identification;
            desc = AirMateApplication.get_gps_coords_txt(this.wp.latitude,true) + " " + AirMateApplication.get_gps_coords_txt(this.wp.longitude,false);
            longdesc = this.wp.description;
            // A 10-character description gets 15 trailing spaces; one of 25 or more characters is
            // left as is.
            if(longdesc.length()<25)
            {
                // pad the long description to 25 characters
                for(int i=longdesc.length();i<25;i++) longdesc += " ";
            }
        }
        else if(this.wp.type==84)
        {
            // Type 84 shows only its coordinates in the code line and labels the add-route button
            // as "remove" whether or not a flight is active.
            img_id = R.drawable.wp_wfr;
            text_freq.setVisibility(View.GONE); text_morse.setVisibility(View.GONE); text_longdesc.setVisibility(View.GONE); text_desc.setVisibility(View.GONE);
            code = AirMateApplication.get_gps_coords_txt(this.wp.latitude,true) + " " + AirMateApplication.get_gps_coords_txt(this.wp.longitude,false);
            btn_add_route.setText(this.res.getString(R.string.nav_remove_route));
        }
        else if(this.wp.type==88)
        {
            // Type 88 shows its name as the code and its coordinates as the description.
            text_freq.setVisibility(View.GONE); text_morse.setVisibility(View.GONE); text_longdesc.setVisibility(View.GONE); text_desc.setVisibility(View.VISIBLE);
            img_id = R.drawable.wp_wfr;
            code = this.wp.name;
            desc = AirMateApplication.get_gps_coords_txt(this.wp.latitude,true) + " " + AirMateApplication.get_gps_coords_txt(this.wp.longitude,false);
        }
        else return;


        // With an active flight that already contains this waypoint, the add-route button is
        // relabeled to "remove".
        boolean in_route=false;
        if(null!=this.flight)
        {
            if(this.flight.is_waypoint_in_route(this.wp)) {in_route=true;}
            if(in_route) btn_add_route.setText(this.res.getString(R.string.nav_remove_route));
        }




        // A temporary type 88 waypoint offers only "save new": nav_areas tag 2 tells ocl_wpt to
        // save, and every other conditional button is hidden and disabled.
        if(this.wp.type==88 && this.wp.temporary)
        {
            // TEMPORARY MODE
            wrap_save_new_wpt.setVisibility(View.VISIBLE);
            btn_save_new_wpt.setEnabled(true);
            // Keys passed to setTag(int, Object) must be resource ids, so string ids serve as
            // keys. For ocl_wpt, nav_areas carries the action code (0 delete, 1 edit, 2 save new)
            // and nav_routes_hi the waypoint.
            btn_save_new_wpt.setTag(R.string.nav_areas, 2);
            btn_save_new_wpt.setTag(R.string.nav_routes_hi, this.wp);
            btn_save_new_wpt.setOnClickListener(this.ocl_wpt);

            wrap_delete_wpt.setVisibility(View.GONE); wrap_edit_wpt.setVisibility(View.GONE); btn_edit_wpt.setEnabled(false); btn_delete_wpt.setEnabled(false);
            wrap_set_alt1.setVisibility(View.GONE); btn_set_alt1.setEnabled(false); wrap_set_alt2.setVisibility(View.GONE); btn_set_alt2.setEnabled(false);
            wrap_set_dest.setVisibility(View.GONE); btn_set_dest.setEnabled(false); wrap_set_origin.setVisibility(View.GONE); btn_set_origin.setEnabled(false);

        }
        else if(this.wp.type==88)
        {
            // SAVED MODE
            wrap_save_new_wpt.setVisibility(View.GONE);
            btn_save_new_wpt.setEnabled(false);

            // A saved type 88 waypoint can be deleted (code 0) or edited (code 1) through ocl_wpt.
            wrap_delete_wpt.setVisibility(View.VISIBLE); wrap_edit_wpt.setVisibility(View.VISIBLE); btn_edit_wpt.setEnabled(true); btn_delete_wpt.setEnabled(true);
            btn_delete_wpt.setTag(R.string.nav_areas, 0); btn_delete_wpt.setTag(R.string.nav_routes_hi, this.wp); btn_delete_wpt.setOnClickListener(this.ocl_wpt);
            btn_edit_wpt.setTag(R.string.nav_areas, 1); btn_edit_wpt.setTag(R.string.nav_routes_hi, this.wp); btn_edit_wpt.setOnClickListener(this.ocl_wpt);

            // Bit 5 of flags (value 32) enables the alternate, origin and destination buttons; for
            // flags = 33 the bit is set, for flags = 31 it is not.
            if(((this.wp.flags >> 5) & 1L) != 0L)
            {
                wrap_set_alt1.setVisibility(View.VISIBLE); btn_set_alt1.setEnabled(true);
                wrap_set_alt2.setVisibility(View.VISIBLE); btn_set_alt2.setEnabled(true);

                boolean needs_set_origin=false;
                boolean needs_set_dest=false;
                // Without an active flight both stay false, so the origin and destination buttons
                // stay hidden.
                if(null!=this.flight) needs_set_dest = (this.flight.destination_wpt==null);
                if(null!=this.flight) needs_set_origin = (this.flight.origin_wpt==null);

                if(!needs_set_origin) {wrap_set_origin.setVisibility(View.GONE); btn_set_origin.setEnabled(false);}
                else  {wrap_set_origin.setVisibility(View.VISIBLE); btn_set_origin.setEnabled(true);}

                // Destination is offered only once an origin exists: a flight with neither origin
                // nor destination shows the origin button and hides the destination button.
                if(!needs_set_dest || needs_set_origin) {wrap_set_dest.setVisibility(View.GONE); btn_set_dest.setEnabled(false);}
                else  {wrap_set_dest.setVisibility(View.VISIBLE); btn_set_dest.setEnabled(true);}

            }
            else
            {
                wrap_set_alt1.setVisibility(View.GONE); btn_set_alt1.setEnabled(false); wrap_set_alt2.setVisibility(View.GONE); btn_set_alt2.setEnabled(false);
                wrap_set_dest.setVisibility(View.GONE); btn_set_dest.setEnabled(false); wrap_set_origin.setVisibility(View.GONE); btn_set_origin.setEnabled(false);
            }

        }
        else
        {
            // Every other type gets none of the conditional buttons.
            wrap_save_new_wpt.setVisibility(View.GONE);
            btn_save_new_wpt.setEnabled(false);

            wrap_delete_wpt.setVisibility(View.GONE);
            wrap_edit_wpt.setVisibility(View.GONE);
            btn_edit_wpt.setEnabled(false);
            btn_delete_wpt.setEnabled(false);

            wrap_set_alt1.setVisibility(View.GONE); btn_set_alt1.setEnabled(false); wrap_set_alt2.setVisibility(View.GONE); btn_set_alt2.setEnabled(false);
            wrap_set_dest.setVisibility(View.GONE); btn_set_dest.setEnabled(false); wrap_set_origin.setVisibility(View.GONE); btn_set_origin.setEnabled(false);
        }


        // disable if cannot edit
        if(null!= this.flight)
        {
            // Adding to the route needs an origin first: a flight without one greys out and
            // disables the button, while no flight at all leaves it enabled.
            if(this.flight.origin_wpt==null)
            {
                btn_add_route.setEnabled(false);
                btn_add_route.setTextColor(this.color_grey);
            }
            else
            {
                btn_add_route.setEnabled(true);
                btn_add_route.setTextColor(this.color_black);
            }
        }
        else //no flight!
        {
            btn_add_route.setEnabled(true);
            btn_add_route.setTextColor(this.color_black);
        }

        img_poi_type.setImageResource(img_id);
        text_code.setText(code);
        text_desc.setText(desc);
        text_freq.setText(freq);
        text_morse.setText(morse);
        text_longdesc.setText(longdesc);
        btn_center_airport.setOnClickListener(this.ocl_center);

        // ocl_path reads nav_routes_lo as the route action (0 origin, 1 destination, 2 add, 3
        // remove, 4 first alternate, 5 second alternate) and nav_routes_hi as the waypoint.
        btn_add_route.setTag(R.string.nav_areas, 0);
        if(null!=this.flight)
        {
            if (this.flight.is_waypoint_in_route(wp))
                btn_add_route.setTag(R.string.nav_routes_lo, 3);
            else
                btn_add_route.setTag(R.string.nav_routes_lo, 2);
        }
        else  btn_add_route.setTag(R.string.nav_routes_lo, 2);
        btn_add_route.setTag(R.string.nav_routes_hi,wp);
        btn_add_route.setOnClickListener(this.ocl_path);

        // The origin, destination and alternate buttons are tagged and wired even while hidden;
        // their visibility and enabled state were set above.
        btn_set_origin.setTag(R.string.nav_areas, 0);
        btn_set_origin.setTag(R.string.nav_routes_lo, 0);
        btn_set_origin.setTag(R.string.nav_routes_hi,wp);
        btn_set_origin.setOnClickListener(this.ocl_path);

        btn_set_dest.setTag(R.string.nav_areas, 0);
        btn_set_dest.setTag(R.string.nav_routes_lo, 1);
        btn_set_dest.setTag(R.string.nav_routes_hi,wp);
        btn_set_dest.setOnClickListener(this.ocl_path);

        btn_set_alt1.setTag(R.string.nav_areas, 0);
        btn_set_alt1.setTag(R.string.nav_routes_lo, 4);
        btn_set_alt1.setTag(R.string.nav_routes_hi,wp);
        btn_set_alt1.setOnClickListener(this.ocl_path);

        btn_set_alt2.setTag(R.string.nav_areas, 0);
        btn_set_alt2.setTag(R.string.nav_routes_lo, 5);
        btn_set_alt2.setTag(R.string.nav_routes_hi,wp);
        btn_set_alt2.setOnClickListener(this.ocl_path);

        // Requests a redraw so the new texts, icon and button states appear.
        mView.invalidate();

        this.data_changed=false;
    }

    @Override
    public void onClose()
    {
        // Closing keeps the filled views and the flag, so reopening with unchanged data shows the
        // same contents.
        ;
    }

    /**
     * A null flight is accepted; onOpen then treats every waypoint as outside any route.
     */
    public void set_active_flight(AirMateFlight _flight)
    {
        this.data_changed = true;
        this.flight = _flight;
    }

}
