/*
 * Binds a list of AirMateZone objects to rows of the rowitem_zone layout and caches each row's
 * views in a ViewHolder kept as the row's tag, so recycled rows skip the lookups. getView fills in
 * the altitude limits, name, a short code, the frequency, a colored type badge and an optional
 * detail area. Clicking the info icon flips the zone's extended flag and calls
 * notifyDataSetChanged, so the list rebinds rows and the detail area shows or hides. Badge colors
 * are resolved once in the constructor.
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

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class AirMateZoneArrayAdapter extends ArrayAdapter<AirMateZone> implements View.OnClickListener {

    /**
     * The same list given to the ArrayAdapter superclass; handle_click_info indexes it by the row
     * position stored on the info icon.
     */
    private ArrayList<AirMateZone> data; // Backing data
    Context ctx; // ctx pt a citi culorile
    Resources res; // ktx pentru a vedea proprietatile resurselor
    String package_name="";
    private boolean enabled_zones_d;
    private boolean enabled_zones_p;
    private boolean enabled_zones_r;
    private boolean enabled_zones_ctrl;
    private boolean enabled_zones_fir;
    private boolean enabled_zones_siv;

    private int color_bgtype_red;
    private int color_bgtype_blue;
    private int color_bgtype_black;
    private int color_bgtype_green;
    private int color_bgtype_darkblue;
    private int color_bgtype_white;

    private View.OnClickListener ocl_info;

    //Referinte directe la elementele de UI din row
    private static class ViewHolder {
        TextView tv_zone_type;
        TextView tv_zone_max_alt;
        TextView tv_zone_min_alt;
        TextView tv_zone_name;
        TextView tv_zone_details;
        TextView tv_zone_code;
        TextView tv_zone_desc;
        ImageView img_infos;
    }

    public AirMateZoneArrayAdapter (ArrayList<AirMateZone> data, Context ctx){
        super(ctx, R.layout.rowitem_zone, data);
        this.data = data;
        this.ctx = ctx;
        res = ctx.getResources();
        package_name = this.ctx.getPackageName();

        color_bgtype_red = ContextCompat.getColor(this.ctx, R.color.red);
        color_bgtype_blue = ContextCompat.getColor(this.ctx, R.color.blue_controls);
        color_bgtype_black = ContextCompat.getColor(this.ctx, R.color.black);
        color_bgtype_green = ContextCompat.getColor(this.ctx, R.color.fir_green);
        color_bgtype_darkblue = ContextCompat.getColor(this.ctx, R.color.darkblue_zone);
        color_bgtype_white = ContextCompat.getColor(this.ctx, R.color.white);

        // A single listener shared by every row's info icon; the row is identified by the position
        // tag set in getView, not by the listener.
        ocl_info = new View.OnClickListener(){
            @Override
            public void onClick(View view){
                handle_click_info(view);
            }
        };
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        // Get data item for this position
        AirMateZone o = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag

        View result;

        // A null convertView means no recycled row is available, so the layout is inflated and its
        // views are looked up once. Otherwise the cached holder is reused, and every field below
        // must be set again because the view still shows its previous zone.
        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.rowitem_zone, parent, false);
            viewHolder.tv_zone_type = (TextView) convertView.findViewById(R.id.iw_text_zone_type);
            viewHolder.tv_zone_max_alt = (TextView) convertView.findViewById(R.id.iw_text_zone_max_alt);
            viewHolder.tv_zone_min_alt = (TextView) convertView.findViewById(R.id.iw_text_zone_min_alt);
            viewHolder.tv_zone_name = (TextView) convertView.findViewById(R.id.iw_text_zone_name);
            viewHolder.tv_zone_details = (TextView) convertView.findViewById(R.id.iw_text_zone_details);
            viewHolder.img_infos = (ImageView) convertView.findViewById(R.id.iw_img_infos_zone);
            viewHolder.tv_zone_code = (TextView) convertView.findViewById(R.id.iw_text_zone_code);
            viewHolder.tv_zone_desc = (TextView) convertView.findViewById(R.id.iw_text_zone_desc);

            result = convertView;

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            result = convertView;
        }

        // Populate the data into the chosen ViewHolder fields
        viewHolder.tv_zone_max_alt.setText(o.upper);
        viewHolder.tv_zone_min_alt.setText(o.lower);
        viewHolder.tv_zone_name.setText(o.name);

        //Extragere cod dupa '-'
        String[] p = o.id.split("-");
        if (p != null){
            if (p.length < 2)
                viewHolder.tv_zone_code.setText(o.id);
            else
                viewHolder.tv_zone_code.setText(p[p.length - 1]);
        }
        else
            viewHolder.tv_zone_code.setText(o.id);

        boolean valid_freq = false;
        // Frequencies of up to 25 characters fit in the row. Longer ones are cut to 23 characters
        // plus "..." and valid_freq stays false, so the full text moves to the detail area and the
        // info icon stays available.
        if (o.frequency.length() <= 25){
            viewHolder.tv_zone_desc.setText(o.frequency);
            valid_freq = true;
        }
        else
                viewHolder.tv_zone_desc.setText(o.frequency.substring(0, 23) + "...");


        // Made visible again because a recycled row may have been set invisible by the final
        // fallback branch.
        viewHolder.tv_zone_type.setVisibility(View.VISIBLE);
        if (o.type == 1){
            viewHolder.tv_zone_type.setText(" R ");
            viewHolder.tv_zone_type.setBackgroundColor(this.color_bgtype_red);
            // Restricted zones show their name instead of the id code, and names over 6 characters
            // are cut to 3, so "ABCDEFG" becomes "R ABC...".
            if (o.name.length() > 6)
                viewHolder.tv_zone_code.setText("R " + o.name.substring(0, 3) + "...");
            else
                viewHolder.tv_zone_code.setText("R " + o.name);
        }
        else if (o.type == 2){
            viewHolder.tv_zone_type.setText(" D ");
            viewHolder.tv_zone_type.setBackgroundColor(this.color_bgtype_red);
        }
        else if (o.type == 3){
            viewHolder.tv_zone_type.setText(" P ");
            viewHolder.tv_zone_type.setBackgroundColor(this.color_bgtype_red);
        }
        else if ((o.type == 4) || (o.type == 9) || (o.type == 5) || (o.type == 11) || (o.type == 12) || (o.type == 13)){

            //Clase spatiu aerian
            if (o.type == 9){
                // Type 9 gets an empty white badge with no class letter.
                viewHolder.tv_zone_type.setText("");
                viewHolder.tv_zone_type.setBackgroundColor(this.color_bgtype_white);
            }
            else{
                //Spatiu aerian controlat
                int color_ctr = this.color_bgtype_blue; //Setting default
                String cls = " C ";
                if (o.zone_class == 1){
                    cls = " A ";
                    color_ctr = this.color_bgtype_red;
                }
                else if (o.zone_class == 2){
                    cls = " B ";
                    color_ctr = this.color_bgtype_darkblue;
                }
                else if (o.zone_class == 3){
                    cls = " C ";
                    color_ctr = this.color_bgtype_darkblue;
                }
                else if (o.zone_class == 4){
                    cls = " D ";
                    color_ctr = this.color_bgtype_darkblue;
                }
                else if (o.zone_class == 5){
                    cls = " E ";
                    color_ctr = this.color_bgtype_blue;
                }
                viewHolder.tv_zone_type.setText(cls);
                viewHolder.tv_zone_type.setBackgroundColor(color_ctr);
            }
        }
        else if ((o.type == 10) && (o.zone_class == 5)){
            viewHolder.tv_zone_type.setText(" S ");
            viewHolder.tv_zone_type.setBackgroundColor(this.color_bgtype_black);
        }
        else if ((o.type == 7) || (o.type == 8) || (o.type == 9)){
            //FIR
            viewHolder.tv_zone_type.setText(" F ");
            viewHolder.tv_zone_type.setBackgroundColor(this.color_bgtype_green);
        }
        else
            viewHolder.tv_zone_type.setVisibility(View.INVISIBLE);

        //Zona nu are descriere si frecventa incape in row: nu mai avem ce expanda
        if (o.desc.equals("") && valid_freq){
            // The icon is both hidden and disabled here, and the other branch undoes both, which
            // matters for recycled rows.
            viewHolder.img_infos.setVisibility(View.INVISIBLE);
            viewHolder.img_infos.setEnabled(false);
        }
        else{
            viewHolder.img_infos.setVisibility(View.VISIBLE);
            viewHolder.img_infos.setEnabled(true);
        }

        //Descriere
        if (o.extended){
            // The detail area holds what the row could not show: the full frequency when it was
            // cut, followed by the description after a "---" separator, or only the description
            // when the frequency fit.
            viewHolder.tv_zone_details.setVisibility(View.VISIBLE);
            if (!valid_freq){
                if (o.desc.equals(""))
                    viewHolder.tv_zone_details.setText(o.frequency);
                else
                    viewHolder.tv_zone_details.setText(o.frequency + "\n---\n" + o.desc);
            }
            else
                viewHolder.tv_zone_details.setText(o.desc);
        }
        else{
            // GONE rather than INVISIBLE, so a collapsed row leaves no blank space for the detail
            // area.
            viewHolder.tv_zone_details.setVisibility(View.GONE);
        }

        // The position is stored on the icon under R.string.nav_areas as the tag key and is
        // rewritten on every bind, because recycling moves the icon to other positions.
        viewHolder.img_infos.setTag(R.string.nav_areas, position);
        viewHolder.img_infos.setOnClickListener(this.ocl_info);

        // Return the completed view to render on screen
        return convertView;
    }


    @Override
    public void onClick(View view) {
    }

    private void handle_click_info(View view){
        // Reads back the position set in getView; a null tag means the icon was never bound, and
        // the click is ignored.
        Integer i = (Integer) view.getTag(R.string.nav_areas);
        if (i == null)
            return;

        AirMateZone o = data.get(i);
        if (o == null)
            return;

        // Only the model flag changes here; notifyDataSetChanged makes the list rebind its rows,
        // and getView then shows or hides the detail area based on this flag.
        o.extended = !(o.extended);
        notifyDataSetChanged();
    }
}
