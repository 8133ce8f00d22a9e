/*
 * Builds the rows of a country list in which each entry is either a section heading or a country
 * row. getView reuses inflated rows through a ViewHolder stored as the row's tag. For a heading
 * entry it shows only the title block. For a country entry it works out the download icon's image
 * and enabled state from charts_data counts and the entry's display flags. It looks up the flag
 * and name resources by a name derived from the country code and shows each non-zero count. It
 * then tags the row and icon with continent and country so the caller's listeners can find the
 * country.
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
import java.util.Locale;

public class PlatesCountryArrayAdapter extends ArrayAdapter<AirMateCountry> {
    /**
     * Resources and package name are cached once so every row can look up flag drawables and name
     * strings by name with getIdentifier.
     */
    private Resources res;
    private String package_name;
    private Context ctx;
    private String unit_length;

    /**
     * The same list is handed to ArrayAdapter, so the caller can clear and refill it in place and
     * then call notifyDataSetChanged.
     */
    private ArrayList<AirMateCountry> data;
    private View.OnClickListener ocl_download;
    private View.OnClickListener ocl_country;
    public PlatesCountryArrayAdapter(ArrayList<AirMateCountry> data, Context ctx,
                                     AirMateChartsInformation charts_data,
                                     View.OnClickListener ocl_download,
                                     View.OnClickListener ocl_country) {
        super(ctx,R.layout.rowitem_plates_country,data);
        this.data = data;
        this.ocl_download = ocl_download;
        this.ocl_country = ocl_country;
        this.charts_data=charts_data;
        this.ctx = ctx;
        res = this.ctx.getResources();
        package_name = this.ctx.getPackageName();
    }

    /**
     * Holds the views found in one inflated row, so findViewById runs only when a row is inflated,
     * not each time a recycled row is rebound; the heading block and the country block live in the
     * same layout.
     */
    private static class ViewHolder {
        TextView tv_name;
        TextView tv_nb_airports;
        TextView tv_nb_heliports;
        TextView tv_nb_seaplanes;
        TextView tv_nb_ulms;
        LinearLayout ll_airports;
        LinearLayout ll_seaplanes;
        LinearLayout ll_ulms;
        LinearLayout ll_heliports;
        LinearLayout ll_row;
        ImageView   img_download;
        ImageView   img_flag;

        LinearLayout content_title;
        LinearLayout content_item;
        TextView     tv_title;
    }

    /**
     * Queried for every country row for its downloaded chart count and whether a download for that
     * country is in progress.
     */
    private AirMateChartsInformation charts_data;
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        final AirMateCountry item = getItem(position);

        // A new row is inflated only when the list has no recycled view to hand back; otherwise
        // the holder saved in its tag is reused.
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = LayoutInflater.from(getContext()).inflate(R.layout.rowitem_plates_country, parent, false);
            holder.tv_name = (TextView)convertView.findViewById(R.id.text_country_name);
            holder.tv_nb_heliports = (TextView) convertView.findViewById(R.id.text_nb_heliports);
            holder.tv_nb_airports = (TextView) convertView.findViewById(R.id.text_nb_airports);
            holder.tv_nb_seaplanes = (TextView) convertView.findViewById(R.id.text_nb_seaplanes);
            holder.tv_nb_ulms = (TextView) convertView.findViewById(R.id.text_nb_ulms);
            holder.ll_airports = (LinearLayout) convertView.findViewById(R.id.block_info_airports);
            holder.ll_heliports = (LinearLayout) convertView.findViewById(R.id.block_info_heliports);
            holder.ll_seaplanes = (LinearLayout) convertView.findViewById(R.id.block_info_seaplanes);
            holder.ll_ulms = (LinearLayout) convertView.findViewById(R.id.block_info_ulms);
            holder.ll_row = (LinearLayout) convertView.findViewById(R.id.row_content);
            holder.img_download = (ImageView) convertView.findViewById(R.id.img_download);
            holder.img_flag = (ImageView) convertView.findViewById(R.id.img_countryflag);
            holder.content_title = (LinearLayout) convertView.findViewById(R.id.row_content_title);
            holder.content_item = (LinearLayout) convertView.findViewById(R.id.row_content_item);
            holder.tv_title = (TextView) convertView.findViewById(R.id.text_title);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        if(item.display_is_title == true) {
            holder.content_title.setVisibility(View.VISIBLE);
            holder.content_item.setVisibility(View.GONE);
            holder.tv_title.setText(item.name);
        }
        else {

            // Both blocks' visibility is set on every bind because a recycled view may last have
            // shown a heading, which would otherwise leave the wrong block visible.
            holder.content_title.setVisibility(View.GONE);
            holder.content_item.setVisibility(View.VISIBLE);

            int nb_acd   = charts_data.get_nb_downloaded_charts_country(item.name, false);
            int nb_scd   = charts_data.get_nb_downloaded_charts_country(item.name, true);
            // Sum of the four field counts; for 10 airports, 2 ulms, 0 seaplanes and 1 heliport it
            // is 13, so a downloaded count of 13 or more gives the green icon below.
            int nb_total = item.nb_airports + item.nb_ulms + item.nb_seaplanes + item.nb_heliports;

            boolean dl_in_progress = charts_data.are_country_charts_download_in_progress(item.name);
            // While metadata is being fetched the icon is always disabled: black for the country
            // being processed or one already downloading, blue outline for the rest.
            if(item.display_metadata_running) {
                holder.img_download.setEnabled(false);
                if (item.display_current_country || dl_in_progress) {
                    holder.img_download.setImageResource(R.drawable.download_black);
                } else {
                    holder.img_download.setImageResource(R.drawable.download_out_blue);
                }
            } else {
                if (dl_in_progress) {
                    holder.img_download.setEnabled(false);
                    holder.img_download.setImageResource(R.drawable.download_black);
                } else if (nb_acd >= nb_total) {
                    holder.img_download.setImageResource(R.drawable.download_green_ok);
                    holder.img_download.setEnabled(false);
                } else {
                    holder.img_download.setImageResource(R.drawable.download_out_blue);
                    // Enabling explicitly matters because a recycled view may have been disabled
                    // by an earlier row.
                    holder.img_download.setEnabled(true);
                }
            }

            // The resource name is the code trimmed, lower-cased and with dashes turned to
            // underscores, so " AB-CD" looks for countryflag_ab_cd.
            String ir_name = item.name.trim().toLowerCase(Locale.ROOT).replace("-", "_");
            // getIdentifier returns 0 when no such drawable exists; the flag is then made
            // INVISIBLE rather than GONE, so it keeps its space and names stay aligned.
            int id = res.getIdentifier("countryflag_" + ir_name, "drawable", package_name);
            if (id != 0) {
                holder.img_flag.setImageResource(id);
                holder.img_flag.setVisibility(View.VISIBLE);
            } else {
                holder.img_flag.setVisibility(View.INVISIBLE);
            }


            String country_name = "";
            // An empty long_name falls back to the countryname_ string resource; if that is also
            // missing the name text is set to an empty string.
            if (item.long_name.equals("")) {
                ir_name = item.name.trim().toLowerCase(Locale.ROOT).replace("-", "_");
                id = res.getIdentifier("countryname_" + ir_name, "string", package_name);
                if (id != 0) {
                    country_name = res.getString(id);
                }
            } else
                country_name = item.long_name;
            holder.tv_name.setText(country_name);

            // Each count block is shown only for a positive count; INVISIBLE keeps the columns in
            // place across rows.
            if (item.nb_airports > 0) {
                holder.tv_nb_airports.setText(String.valueOf(item.nb_airports));
                holder.ll_airports.setVisibility(View.VISIBLE);
            } else {
                holder.ll_airports.setVisibility(View.INVISIBLE);
            }

            if (item.nb_heliports > 0) {
                holder.tv_nb_heliports.setText(String.valueOf(item.nb_heliports));
                holder.ll_heliports.setVisibility(View.VISIBLE);
            } else {
                holder.ll_heliports.setVisibility(View.INVISIBLE);
            }

            if (item.nb_seaplanes > 0) {
                holder.tv_nb_seaplanes.setText(String.valueOf(item.nb_seaplanes));
                holder.ll_seaplanes.setVisibility(View.VISIBLE);
            } else {
                holder.ll_seaplanes.setVisibility(View.INVISIBLE);
            }

            if (item.nb_ulms > 0) {
                holder.tv_nb_ulms.setText(String.valueOf(item.nb_ulms));
                holder.ll_ulms.setVisibility(View.VISIBLE);
            } else {
                holder.ll_ulms.setVisibility(View.INVISIBLE);
            }


            // The tags are keyed by string resource ids and read back with the same keys by the
            // click listeners to look the country up by continent and code.
            holder.ll_row.setTag(R.string.plates_title, item.continent);
            holder.ll_row.setTag(R.string.plates_download_all, item.name);
            holder.ll_row.setOnClickListener(ocl_country);

            holder.img_download.setTag(R.string.plates_title, item.continent);
            holder.img_download.setTag(R.string.plates_download_all, item.name);
            holder.img_download.setOnClickListener(ocl_download);
        }

        return convertView;
    }

}
