/*
 * Binds SIGMET records to list rows, one record per row, reusing recycled row views through a
 * ViewHolder kept in the view tag. Each row shows the reference, a header built from the SIGMET
 * number and issue date, the validity window, and the raw payload text.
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

import java.util.ArrayList;

public class SigmetArrayAdapter extends ArrayAdapter<AirMateSigmet> {

    private ArrayList<AirMateSigmet> data;
    private Context ctx;
    private Resources res;
    private int col_red;
    private int col_blue;


    private static class ViewHolder {
        TextView tv_ref;
        TextView tv_header;
        TextView tv_valid;
        TextView tv_payload;
    }

    public SigmetArrayAdapter(ArrayList<AirMateSigmet> data,
                              Context ctx) {
        super(ctx, R.layout.rowitem_runway, data);
        this.data = data;
        this.ctx = ctx;
        res = ctx.getResources();
        // Both colors are resolved once here; getView does not read them.
        col_blue = ContextCompat.getColor(this.ctx, R.color.blue_darker);
        col_red = ContextCompat.getColor(this.ctx,R.color.red);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        AirMateSigmet data_item = getItem(position);

        ViewHolder viewHolder;

        View result;

        // Child lookups run only when a new row is inflated; recycled rows get their holder back
        // from the view tag.
        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.rowitem_sigmet, parent, false);
            viewHolder.tv_ref = convertView.findViewById(R.id.text_ref);
            viewHolder.tv_header = convertView.findViewById(R.id.text_header);
            viewHolder.tv_valid = convertView.findViewById(R.id.text_valid);
            viewHolder.tv_payload = convertView.findViewById(R.id.text_payload);

            result=convertView;
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            result = convertView;
        }


        viewHolder.tv_ref.setText(data_item.ref);
        // Fixed English text wraps the fields, e.g. sigmet_nb 3 gives "SIGMET 3 issued on <date>
        // UTC".
        viewHolder.tv_header.setText("SIGMET " + data_item.sigmet_nb + " issued on " + data_item.date + " UTC");
        viewHolder.tv_valid.setText("Valid From: " + data_item.date_from + " UTC to " + data_item.date_to + " UTC");
        viewHolder.tv_payload.setText(data_item.payload);

        return result;
    }

}
