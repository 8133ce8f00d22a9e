/*
 * Fills three stacked lists (runways, frequencies and waypoints) from the parent activity's
 * rfw_data, adding each row directly to a LinearLayout instead of using ListViews. The runway and
 * frequency lists start with an extra entry whose fields are all "-", placed ahead of the real
 * entries, and get thin gray separators between their real rows. The parent must be an
 * AirportViewActivity. load_rfw_data is called first, and if rfw_data is still null the layout is
 * returned with its lists empty.
 */
package com.miriza.airmate.airmate;

import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class AirportViewDataFragment extends Fragment {

    private AirportViewActivity parent;
    private Resources res;
    private String package_name;

    private View rv;

    private LinearLayout ll_waypoints;
    private LinearLayout ll_freqs;
    private LinearLayout ll_runways;

    private RunwayArrayAdapter list_adapter_runways;
    private FrequencyArrayAdapter list_adapter_freqs;
    private WaypointArrayAdapter list_adapter_waypoints;

    private ArrayList<AirMateRunway> list_data_runways;
    private ArrayList<AirMateFrequency> list_data_freqs;
    private ArrayList<AirMateWaypoint> list_data_waypoints;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parent = (AirportViewActivity) getActivity();
        res = parent.getResources();
        package_name = parent.getPackageName();
        AirMateApplication app = (AirMateApplication) parent.getApplication();
        rv = inflater.inflate(R.layout.fragment_airportview_data, container, false);

        parent.load_rfw_data();
        if (parent.rfw_data == null) {
            return rv;
        }

        int item_separator_color = ContextCompat.getColor(parent, android.R.color.darker_gray);
        // This converts 1dp to pixels and uses it both as the separator's height and as its top
        // and bottom margin. For example, at density 2.0 each separator is a 2px line with a 2px
        // gap above and below.
        int item_separator_vertical_margin_dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, res.getDisplayMetrics());
        RelativeLayout.LayoutParams item_separator_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        item_separator_params.setMargins(0, item_separator_vertical_margin_dp, 0, item_separator_vertical_margin_dp);
        item_separator_params.height = item_separator_vertical_margin_dp;

        list_data_runways = new ArrayList<AirMateRunway>();
        // The all-"-" entry is always row 0, so with no runways only this row is shown.
        AirMateRunway crw = new AirMateRunway();
        crw.ident = "-"; crw.heading = "-"; crw.surface = "-"; crw.lda = "-";
        list_data_runways.add(crw);
        for (int i = 0; i < parent.rfw_data.runways.length; i++) {
            list_data_runways.add(parent.rfw_data.runways[i]);
        }

        ll_runways = rv.findViewById(R.id.list_runways);
        list_adapter_runways = new RunwayArrayAdapter(list_data_runways, parent, app, true);
        // Passing a null convertView makes every getView call build a new row, and all rows are
        // added at once with no recycling.
        for (int i = 0; i < list_adapter_runways.getCount(); i++) {
            View item = list_adapter_runways.getView(i, null, ll_runways);
            ll_runways.addView(item);

            // Separators are skipped after row 0 and after the last row. For example, with 3
            // runways the count is 4: separators follow rows 1 and 2, so they sit only between
            // real runways.
            if (i != 0 && i != list_adapter_runways.getCount() - 1) {
                View item_separator = new View(parent);
                item_separator.setLayoutParams(item_separator_params);
                item_separator.setBackgroundColor(item_separator_color);
                ll_runways.addView(item_separator);
            }
        }

        list_data_freqs = new ArrayList<AirMateFrequency>();
        AirMateFrequency cf = new AirMateFrequency();
        cf.callsign = "-"; cf.frequency = "-"; cf.type = "-";
        list_data_freqs.add(cf);
        for (int i = 0; i < parent.rfw_data.freqs.length; i++) {
            list_data_freqs.add(parent.rfw_data.freqs[i]);
        }

        ll_freqs = rv.findViewById(R.id.list_freqs);
        list_adapter_freqs = new FrequencyArrayAdapter(list_data_freqs, parent, true);
        for (int i = 0; i < list_adapter_freqs.getCount(); i++) {
            View item = list_adapter_freqs.getView(i, null, ll_freqs);
            ll_freqs.addView(item);

            if (i != 0 && i != list_adapter_freqs.getCount() - 1) {
                View item_separator = new View(parent);
                item_separator.setLayoutParams(item_separator_params);
                item_separator.setBackgroundColor(item_separator_color);
                ll_freqs.addView(item_separator);
            }
        }

        // Waypoints get no leading "-" entry and no separators.
        list_data_waypoints = new ArrayList<AirMateWaypoint>();
        for (int i = 0; i < parent.rfw_data.waypoints.length; i++) {
            list_data_waypoints.add(parent.rfw_data.waypoints[i]);
        }

        ll_waypoints = rv.findViewById(R.id.list_waypoints);
        list_adapter_waypoints = new WaypointArrayAdapter(list_data_waypoints, parent);
        for (int i = 0; i < list_adapter_waypoints.getCount(); i++) {
            View item = list_adapter_waypoints.getView(i, null, ll_waypoints);
            ll_waypoints.addView(item);
        }

        return rv;
    }
}
