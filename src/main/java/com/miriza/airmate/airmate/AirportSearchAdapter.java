/*
 * Builds rows showing the code and name for airport search results, and opens the airport detail
 * screen when a row's info icon is tapped. The adapter wraps the activity's own result list, so
 * the refills done by the activity appear after notifyDataSetChanged. The context passed in must
 * be an AirportSearchActivity, because the adapter uses it to show the loading dialog and to start
 * the detail screen.
 */
package com.miriza.airmate.airmate;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class AirportSearchAdapter extends ArrayAdapter<AirMateAirport> implements View.OnClickListener {

    private ArrayList<AirMateAirport> data;
    Context ctx;
    private AirportSearchActivity parent;

    private static class ViewHolder {
        TextView tv_code;
        TextView tv_name;
        ImageView img_info;
    }

    public AirportSearchAdapter(ArrayList<AirMateAirport> list, Context context) {
        super(context, R.layout.rowitem_airport_search, list);
        this.data = list;
        this.ctx = context;

        // Any other context type throws a ClassCastException here.
        this.parent = (AirportSearchActivity) context;
    }

    @Override
    public void onClick(View view) {
        // The tag holds the row position set in getView, and it selects the airport for this tap.
        Object obj = getItem((Integer) view.getTag());
        if (obj == null) {
            return;
        }

        AirMateAirport apt = (AirMateAirport) obj;

        int viewID = view.getId();
        if (viewID == R.id.img_info) { // Show airport information
            Resources res = parent.getResources();

            final Intent i = new Intent(ctx, AirportViewActivity.class);
            // If the detail activity is already in the task, the activities above it are cleared
            // and the existing instance receives this intent instead of a new one being created.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.putExtra("code", apt.code);
            i.putExtra("back_title", res.getString(R.string.search));
            // The dialog is shown before the launch; AirportSearchActivity.onResume dismisses it
            // when the user comes back.
            parent.display_loading_dialog();
            parent.startActivity(i);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AirMateAirport apt = getItem(position);
        AirportSearchAdapter.ViewHolder vh;

        // A new row is inflated only when there is no recycled view; otherwise the holder stored
        // in the tag avoids looking up the child views again.
        if (convertView == null) {
            vh = new AirportSearchAdapter.ViewHolder();

            convertView = LayoutInflater.from(getContext()).inflate(R.layout.rowitem_airport_search, parent, false);

            vh.tv_code = convertView.findViewById(R.id.text_code);
            vh.tv_name = convertView.findViewById(R.id.text_name);
            vh.img_info = convertView.findViewById(R.id.img_info);

            convertView.setTag(vh);
        } else {
            vh = (AirportSearchAdapter.ViewHolder) convertView.getTag();
        }

        vh.tv_code.setText(apt.code);
        vh.tv_name.setText(apt.name);

        // The listener and position tag are reset on every call, because a recycled row may still
        // carry another position.
        vh.img_info.setOnClickListener(this);
        vh.img_info.setTag(new Integer(position));

        return convertView;
    }
}
