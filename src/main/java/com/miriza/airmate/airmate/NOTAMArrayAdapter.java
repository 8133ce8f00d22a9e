/*
 * Turns a list of NOTAM records into list rows. The constructor resolves every row color once;
 * getView then inflates a new row or reuses a recycled one through the ViewHolder kept in its tag,
 * and fills the type badge, vertical limits, start and end dates, identifier, working hours and
 * description from the item at that position. Every field is set on every bind, in both branches
 * of each test, so a recycled row never keeps text, color or visibility from the item it showed
 * before.
 */
package com.miriza.airmate.airmate;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

//
// NOTAMArrayAdapter
//
public class NOTAMArrayAdapter extends ArrayAdapter<AirMateNOTAM> {

    // data
    private ArrayList<AirMateNOTAM> data;
    private Context ctx;
    private Resources res;

    // colors
    private int col_notam_back;
    /**
     * Colors are read from resources here rather than in getView, so binding a row costs no color
     * lookup.
     */
    private int col_notam_text;
    private int col_zrt_back;
    private int col_zrt_text;
    private int col_zit_back;
    private int col_zit_text;
    private int col_sup_aip_back;
    private int col_sup_aip_text;
    private int col_link_blue;
    private int col_black;

    // array adapter displaying NOTAM items in a list view
    public NOTAMArrayAdapter(ArrayList<AirMateNOTAM> _data, Context _ctx){
        // The same list goes to the superclass, so getItem reads from the caller's list and the
        // data field refers to that same list.
        super(_ctx, R.layout.rowitem_notam, _data);

        // associated data
        data = _data;
        ctx = _ctx;

        // resources
        res = ctx.getResources();

        // colors
        col_notam_back = ContextCompat.getColor(ctx, R.color.notam_type_notam_back);
        col_notam_text = ContextCompat.getColor(ctx, R.color.notam_type_notam_text);
        col_zrt_back = ContextCompat.getColor(ctx, R.color.notam_type_zrt_back);
        col_zrt_text = ContextCompat.getColor(ctx, R.color.notam_type_zrt_text);
        col_zit_back = ContextCompat.getColor(ctx, R.color.notam_type_zit_back);
        col_zit_text = ContextCompat.getColor(ctx, R.color.notam_type_zit_text);
        col_sup_aip_back = ContextCompat.getColor(ctx, R.color.notam_type_sup_aip_back);
        col_sup_aip_text = ContextCompat.getColor(ctx, R.color.notam_type_sup_aip_text);
        col_link_blue = ContextCompat.getColor(ctx, R.color.notam_link_blue);
        col_black = ContextCompat.getColor(ctx, R.color.black);
    }

    // view holder
    private static class ViewHolder{
        /**
         * Filled once when a row is inflated; a reused row gets its holder back from getTag, so
         * findViewById runs only for new rows.
         */
        TextView tv_type;
        TextView tv_upper;
        TextView tv_lower;
        TextView tv_start_date;
        TextView tv_end_date;
        TextView tv_identifier;
        TextView tv_effective;
        TextView tv_desc;
    }

    // get view
    public View getView(int i, View convert_view, ViewGroup parent) {

        // get item
        AirMateNOTAM notam = getItem(i);

        // view holder
        ViewHolder holder;
        // Either a freshly inflated row or the recycled convert_view; it is the view that gets
        // returned.
        View view;

        // view creation
        if(convert_view == null){

            // new view holder
            holder = new ViewHolder();

            // new view (inflated from layout)
            view = LayoutInflater.from(getContext()).inflate(R.layout.rowitem_notam, parent, false);

            // link holder to widgets
            holder.tv_type = (TextView)view.findViewById(R.id.text_type);
            holder.tv_upper = (TextView)view.findViewById(R.id.text_upper);
            holder.tv_lower = (TextView)view.findViewById(R.id.text_lower);
            holder.tv_start_date = (TextView)view.findViewById(R.id.text_start_date);
            holder.tv_end_date = (TextView)view.findViewById(R.id.text_end_date);
            holder.tv_identifier = (TextView)view.findViewById(R.id.text_identifier);
            holder.tv_effective = (TextView)view.findViewById(R.id.text_effective);
            holder.tv_desc = (TextView)view.findViewById(R.id.text_desc);

            // tag view with holder
            view.setTag(holder);

        }
        else{ // view reuse

            // get holder
            holder = (ViewHolder)convert_view.getTag();

            // inherited view
            view = convert_view;
        }

        // type label, background and text color according to zone type
        if (notam.zone_type == 14) {
            holder.tv_type.setText("ZIT");
            holder.tv_type.setBackgroundColor(col_zit_back);
            holder.tv_type.setTextColor(col_zit_text);
        } else if (notam.zone_type == 15) {
            // Zone types 17 and 96 share one label and style, as do 19 and 0; any value not tested
            // here falls to the generic NOTAM label with the notam colors.
            holder.tv_type.setText("ZRT");
            holder.tv_type.setBackgroundColor(col_zrt_back);
            holder.tv_type.setTextColor(col_zrt_text);
        } else if (notam.zone_type == 16) {
            holder.tv_type.setText("TFR");
            holder.tv_type.setBackgroundColor(col_notam_back);
            holder.tv_type.setTextColor(col_notam_text);
        } else if (notam.zone_type == 17 || notam.zone_type == 96) {
            holder.tv_type.setText("SUP/AIP");
            holder.tv_type.setBackgroundColor(col_sup_aip_back);
            holder.tv_type.setTextColor(col_sup_aip_text);
        } else if (notam.zone_type == 19 || notam.zone_type == 0) {
            // For zone types 19 and 0, kind 5 selects the FDC-NOTAM label and any other kind gives
            // D-NOTAM; both use the notam colors.
            if (notam.kind == 5) {
                holder.tv_type.setText("FDC-NOTAM");
            } else {
                holder.tv_type.setText("D-NOTAM");
            }
            holder.tv_type.setBackgroundColor(col_notam_back);
            holder.tv_type.setTextColor(col_notam_text);
        } else {
            holder.tv_type.setText("NOTAM");
            holder.tv_type.setBackgroundColor(col_notam_back);
            holder.tv_type.setTextColor(col_notam_text);
        }

        // lower
        if (notam.lower.trim().equals("0")) {
            // A limit of "0" after trimming shows as blank, so " 0 " displays nothing while "1500
            // " displays "1500".
            holder.tv_lower.setText("");
        } else {
            holder.tv_lower.setText(notam.lower.trim());
        }

        // upper
        if (notam.upper.trim().equals("0")) {
            holder.tv_upper.setText("");
        } else {
            holder.tv_upper.setText(notam.upper.trim());
        }

        // dates (in seconds)
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy HH:mm");
        // Dates are epoch seconds and 0 means unset; seconds are multiplied by 1000 for Date, so
        // 1000000000 becomes 1000000000000 ms.
        if (notam.start_date == 0L) {
            holder.tv_start_date.setText("");
        } else {
            Date date_start = new Date(notam.start_date * 1000l);
            holder.tv_start_date.setText(sdf.format(date_start));
        }
        if (notam.end_date == 0L) {
            holder.tv_end_date.setText("");
        } else if (notam.end_date >= 2100000000l) {
            holder.tv_end_date.setText(res.getString(R.string.permanent));
        } else {
            Date date_end = new Date(notam.end_date * 1000l);
            holder.tv_end_date.setText(sdf.format(date_end));
        }

        // other fields
        holder.tv_identifier.setText(notam.original_id);
        // Visibility is set in both branches because a recycled row may have been hidden for an
        // earlier item.
        if (notam.workhr.isEmpty()) {
            holder.tv_effective.setVisibility(android.view.View.GONE);
        } else {
            holder.tv_effective.setVisibility(android.view.View.VISIBLE);
            holder.tv_effective.setText(res.getString(R.string.effective) + ": " + notam.workhr);
        }
        // When the trimmed description is empty, the localized description is shown instead.
        if (!notam.description.trim().equals("")) {
            holder.tv_desc.setText(notam.description.trim());
        } else {
            holder.tv_desc.setText(notam.description_localized.trim());
        }
        // A non-empty trimmed url turns the description link blue; otherwise the color is reset to
        // black so a reused row drops any earlier link color.
        if (!notam.url.trim().equals("")) {
            holder.tv_desc.setTextColor(col_link_blue);
        } else {
            holder.tv_desc.setTextColor(col_black);
        }

        // return view
        return(view);
    }

}
