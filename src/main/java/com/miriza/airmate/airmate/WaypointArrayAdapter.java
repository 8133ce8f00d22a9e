/*
 * Shows waypoints in a list, one rowitem_waypoint row per AirMateWaypoint. getView inflates a row
 * only when there is no view to recycle, caches its child views in a ViewHolder stored in the tag,
 * and then sets an icon, a detail line and a bottom line chosen by the waypoint's numeric type.
 */
package com.miriza.airmate.airmate;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class WaypointArrayAdapter extends ArrayAdapter<AirMateWaypoint> implements View.OnClickListener{

    private ArrayList<AirMateWaypoint> data;
    Context                             ctx;
    Resources                           res;

    String unit_length;

    public WaypointArrayAdapter(ArrayList<AirMateWaypoint> data, Context ctx) {
        super(ctx, R.layout.rowitem_waypoint, data);
        this.data=data;
        this.ctx=ctx;
        res=ctx.getResources();
    }


    // ---------------- getView ----------------

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A null convertView means inflating and looking up the views; otherwise the cached holder
        // is reused. Every field below is set on each call, so a recycled row keeps no stale icon
        // or text.
        ViewHolder viewHolder; // view lookup cache stored in tag

        AirMateWaypoint data_ap=getItem(position);

        if (convertView==null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.rowitem_waypoint, parent, false);

            viewHolder.tv_ident=(TextView) convertView.findViewById(R.id.text_ident);
            viewHolder.tv_spec=(TextView) convertView.findViewById(R.id.text_spec);
            viewHolder.tv_bottom=(TextView) convertView.findViewById(R.id.text_bottom);
            viewHolder.img_icon=(ImageView) convertView.findViewById(R.id.img_icon);

            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }


        // ----- fill in list item

        if (data_ap.type == 2)       viewHolder.img_icon.setImageResource(R.drawable.wp_vor);
        else if (data_ap.type == 3)  viewHolder.img_icon.setImageResource(R.drawable.wp_vor_dme);
        else if (data_ap.type == 4)  viewHolder.img_icon.setImageResource(R.drawable.wp_vortac);
        else if (data_ap.type == 5)  viewHolder.img_icon.setImageResource(R.drawable.wp_ndb);
        else if (data_ap.type == 6)  viewHolder.img_icon.setImageResource(R.drawable.wp_tacan);
        else if (data_ap.type == 11) viewHolder.img_icon.setImageResource(R.drawable.wp_wpw);
        else                         viewHolder.img_icon.setImageResource(R.drawable.wp_wpw);

        // Above, each type from 2 to 6 gets its own icon, while type 11 and any unlisted type
        // share wp_wpw; the identification is always the top line.
        viewHolder.tv_ident.setText(data_ap.identification);

        // Types 2 to 6, the ones with navaid icons, show their frequency as MHz text; every other
        // type, including 11, shows latitude followed by longitude.
        if (data_ap.type >= 2 && data_ap.type <= 6)
             viewHolder.tv_spec.setText(AirMateApplication.get_mhz_txt(data_ap.frequency));
        else viewHolder.tv_spec.setText(AirMateApplication.get_gps_coords_txt(data_ap.latitude, true)+" "+AirMateApplication.get_gps_coords_txt(data_ap.longitude, false));

        // Type 11 rows show the description as the bottom line; all other types show the name.
        if (data_ap.type == 11) viewHolder.tv_bottom.setText(data_ap.description);
        else viewHolder.tv_bottom.setText(data_ap.name);

        return convertView;
    }

    /**
     * Left empty, so clicks arriving through this interface have no effect.
     */
    @Override
    public void onClick(View v) {
    }



    // viewHolder pattern for efficiency of getView function
    private static class ViewHolder {
        /**
         * Filled once per inflated row and reused from the tag whenever that row view is recycled.
         */
        TextView tv_ident;
        TextView tv_spec;
        TextView tv_bottom;
        ImageView img_icon;
    }
}
