/*
 * Binds past-flight records to list rows that show a thumbnail, the flight name, origin and
 * destination, distance, duration and a start-to-end time range. On every bind, getView reads the
 * distance unit from the application's active settings profile. It then inflates or recycles the
 * row through a ViewHolder kept as the view tag and fills each widget from the item. Thumbnails
 * are decoded from the file path the item returns, and a bundled drawable is used when none can be
 * loaded.
 */
package com.miriza.airmate.airmate;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class PastFlightArrayAdapter extends ArrayAdapter<AirMatePastFlight>
        implements View.OnClickListener {

    private ArrayList<AirMatePastFlight> data;
    Context ctx;
    private AirMateApplication app;
    Resources res;

    private AirMateSettings active_settings;
    private String settings_profile;

    String unit_dist;

    public PastFlightArrayAdapter(ArrayList<AirMatePastFlight> data, Context ctx, AirMateApplication app) {
        super(ctx, R.layout.rowitem_pastflight, data);
        this.data = data;
        this.ctx = ctx;

        this.app = app;
        this.res = ctx.getResources();
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rv;

        final AirMatePastFlight item = getItem(position);

        // Without an app, the view passed in is returned as it came, unbound. Without an active
        // profile, the default distance unit is used.
        if(this.app == null) {
            return convertView;
        }

        // Settings are loaded from the native handle on first use and stored on the application
        // object.
        if(this.app.settings == null) {
            this.app.settings = this.app.nat_hnd.get_sts();
        }

        // The unit is re-read on each bind, so a change of profile or unit appears the next time a
        // row is bound; a missing profile falls back to "0".
        if(this.app.settings.settings.get(this.app.settings.active_profile) == null) {
            this.unit_dist = "0";
        } else {
            this.settings_profile = this.app.settings.active_profile;
            this.active_settings = this.app.settings.settings.get(this.settings_profile);

            // load settings
            this.unit_dist = this.active_settings.get("distance_unit", "0");
        }

        PastFlightArrayAdapter.ViewHolder vh = null;
        if (convertView == null) {
            vh = new PastFlightArrayAdapter.ViewHolder();

            LayoutInflater inflater = LayoutInflater.from(getContext());
            rv = inflater.inflate(R.layout.rowitem_pastflight, parent, false);

            vh.tv_name = (TextView) rv.findViewById(R.id.text_name);
            vh.tv_subname = (TextView) rv.findViewById(R.id.text_subname);
            vh.tv_dist = (TextView) rv.findViewById(R.id.text_dist);
            vh.tv_eta  = (TextView) rv.findViewById(R.id.text_eta);
            vh.tv_time = (TextView) rv.findViewById(R.id.text_time);
            vh.iview_thumbnail = (ImageView) rv.findViewById(R.id.img_screenshot);

            rv.setTag(vh);
        } else {
            rv = convertView;
            vh = (PastFlightArrayAdapter.ViewHolder) rv.getTag();
        }

        /* screenshot */
        boolean screenshot_loaded = false;

        // A null or empty path, a null bitmap and any decoding exception all leave
        // screenshot_loaded false, and the exception itself is discarded.
        String file_image = item.get_thumbnail(this.ctx);
        if(file_image != null && !file_image.equals("")) {
            try {
                Bitmap bmp = BitmapFactory.decodeFile(file_image);
                if(bmp != null) {
                    vh.iview_thumbnail.setImageBitmap(bmp);
                    screenshot_loaded = true;
                }
            } catch (Exception e) {
            }
        }

        // Both branches set the image, so a recycled row does not keep the previous flight's
        // thumbnail; a loaded screenshot also has any colour filter removed.
        if(!screenshot_loaded) {
            vh.iview_thumbnail.setImageResource(R.drawable.default_eu);
        } else {
            vh.iview_thumbnail.clearColorFilter();
        }

        // Populate the data into the template view using the data object
        vh.tv_name.setText(item.name);
        vh.tv_subname.setText(item.origin + " - " + item.destination);

        vh.tv_dist.setText(AirMateApplication.get_distance_str(this.res,
                this.unit_dist, item.distance));

        // A negative duration displays as "00:00"; any other value is truncated by the long cast
        // before formatting, e.g. 90.7 becomes 90.
        if(item.duration >= 0.0) {
            vh.tv_eta.setText(AirMateApplication.get_duration_str((long)item.duration));
        } else {
            vh.tv_eta.setText("00:00");
        }

        String ts_start = "";
        // The range text is built only when both timestamps are positive; a positive ts_start with
        // ts_end 0 yields an empty string, which still clears the recycled field.
        if(item.ts_start > 0 && item.ts_end > 0) {
            ts_start = AirMateApplication.get_date_str(item.ts_start) + " " +
                    AirMateApplication.get_time_str(item.ts_start) + " - ";
            ts_start = ts_start + AirMateApplication.get_date_str(item.ts_end) + " " +
                       AirMateApplication.get_time_str(item.ts_end);
        }

        vh.tv_time.setText(ts_start);

        // Return the completed view to render on screen
        return rv;
    }

    /**
     * Caches the row's child views so that recycled rows skip findViewById.
     */
    private static class ViewHolder {
        ImageView iview_thumbnail;
        TextView  tv_name, tv_subname, tv_dist, tv_eta, tv_time;
    }
}
