/*
 * Fills list rows with AirMateAssociatedData entries: name, contact fields, description, a type
 * icon, a five-star rating and either an "at airport" line or a feedback button. The constructor
 * reads the distance unit from the active settings profile once, and getView reuses rows through a
 * ViewHolder stored as the row's tag. Caller-supplied click handlers find their entry through the
 * position stored under the R.string.search tag, and contact links also carry a link type under
 * R.string.ok (0 web, 1 e-mail, 2 phone). For advertised entries with a picture, a
 * DownloadImageTask fetches the image and applies it only if the icon's tag still holds that URL.
 */
package com.miriza.airmate.airmate;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class LocationArrayAdapter extends ArrayAdapter<AirMateAssociatedData> implements View.OnClickListener {

    private ArrayList<AirMateAssociatedData> data;
    private Context ctx;
    private Resources res;
    private int color_link_enabled;
    private String unit_length;
    private View.OnClickListener ocl_link, ocl_feedback, ocl_rating;
    private AirMateApplication app;
    private String settings_profile, airport_code, unit_distance;
    private AirMateSettings active_settings;

    /**
     * If app is null or the active profile has no settings entry, construction stops early,
     * leaving settings_profile, active_settings and unit_distance null; unit_distance is later
     * passed to get_distance_str in nearby mode.
     */
    public LocationArrayAdapter (ArrayList<AirMateAssociatedData> list, Context context, View.OnClickListener handler, View.OnClickListener ratingHandler, View.OnClickListener feedbackHandler, AirMateApplication app, String airportCode) {
        super(context, R.layout.rowitem_location, list);
        data = list;
        ctx = context;
        res = ctx.getResources();
        ocl_link = handler;
        this.app = app;
        ocl_rating = ratingHandler;
        ocl_feedback = feedbackHandler;
        color_link_enabled = ContextCompat.getColor(ctx, R.color.blue);
        airport_code = airportCode;

        if (this.app == null) return;
        // Settings are loaded on first use and stored back on the application object, so later
        // readers of app.settings get the same instance.
        if (this.app.settings == null) this.app.settings = this.app.nat_hnd.get_sts();
        if (this.app.settings.settings.get(this.app.settings.active_profile) == null) return;

        settings_profile = this.app.settings.active_profile;
        active_settings = this.app.settings.settings.get(settings_profile);
        // "0" is used when the profile has no distance_unit entry.
        unit_distance = active_settings.get("distance_unit", "0");
    }

    /**
     * Caches the view lookups for one inflated row. tel_color and email_color keep the layout's
     * original text colours so that a non-advertised entry can undo the link colour a recycled row
     * got from an advertised one.
     */
    private static class ViewHolder {
        TextView tv_name, tv_tel;
        int tel_color, email_color;
        TextView tv_web, tv_email;
        TextView tv_desc;
        TextView tv_where;
        ImageView img_icon;
        ImageView star_1, star_2, star_3, star_4, star_5;
        Button btn_feedback;
        LinearLayout ll_rating;
    }

    /**
     * Does nothing; clicks go to the handlers passed to the constructor.
     */
    @Override
    public void onClick (View v) {

    }

    @Override
    public View getView (int position, View row, ViewGroup root) {
        AirMateAssociatedData dataModel = getItem(position);
        ViewHolder viewHolder;
        // A null row means there is no recycled view; attachToRoot is false because the list
        // attaches the returned row itself.
        if (row == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            row = inflater.inflate(R.layout.rowitem_location, root, false);
            viewHolder.tv_name = (TextView) row.findViewById(R.id.text_name);
            viewHolder.ll_rating = (LinearLayout) row.findViewById(R.id.rating_bar);
            viewHolder.tv_web = (TextView) row.findViewById(R.id.text_web);
            viewHolder.tv_tel = (TextView) row.findViewById(R.id.text_tel);
            // Read before any recolouring, since this runs only once per inflated row.
            viewHolder.tel_color = viewHolder.tv_tel.getCurrentTextColor();
            viewHolder.tv_email = (TextView) row.findViewById(R.id.text_email);
            viewHolder.email_color = viewHolder.tv_email.getCurrentTextColor();
            viewHolder.tv_desc = (TextView) row.findViewById(R.id.text_desc);
            viewHolder.tv_where = (TextView) row.findViewById(R.id.text_where_location);
            viewHolder.img_icon = (ImageView) row.findViewById(R.id.img_icon);
            viewHolder.star_1 = (ImageView) row.findViewById(R.id.img_star1);
            viewHolder.star_2 = (ImageView) row.findViewById(R.id.img_star2);
            viewHolder.star_3 = (ImageView) row.findViewById(R.id.img_star3);
            viewHolder.star_4 = (ImageView) row.findViewById(R.id.img_star4);
            viewHolder.star_5 = (ImageView) row.findViewById(R.id.img_star5);
            viewHolder.btn_feedback = (Button) row.findViewById(R.id.button_rate);
            row.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) row.getTag();
        }

        viewHolder.tv_name.setText(dataModel.name);

        String web = dataModel.web.trim();
        // INVISIBLE rather than GONE keeps the web line's space, so the layout does not shift
        // between rows. Only advertised entries (ad_type > 0) get a visible, clickable link.
        if (web.equals("")) viewHolder.tv_web.setVisibility(View.INVISIBLE);
        else {
            // links are only interactive for advertised locations
            if (dataModel.ad_type > 0) {
                viewHolder.tv_web.setVisibility(View.VISIBLE);
                viewHolder.tv_web.setTextColor(color_link_enabled);
                viewHolder.tv_web.setTag(R.string.ok, 0); // link type: web address
                viewHolder.tv_web.setTag(R.string.search, position); // keep track of affected list location
                viewHolder.tv_web.setOnClickListener(ocl_link); // assign the handler
            }
            else viewHolder.tv_web.setVisibility(View.INVISIBLE);
        }
        viewHolder.tv_tel.setText(dataModel.phone);
        // The phone text is always shown; for non-advertised entries the listener is removed and
        // clickability turned off, because a recycled row may still carry an advertised entry's
        // listener.
        if (dataModel.ad_type > 0) {
            viewHolder.tv_tel.setTextColor(color_link_enabled);
            viewHolder.tv_tel.setTag(R.string.ok, 2);
            viewHolder.tv_tel.setTag(R.string.search, position);
            viewHolder.tv_tel.setOnClickListener(ocl_link);
        }
        else {
            viewHolder.tv_tel.setTextColor(viewHolder.tel_color);
            viewHolder.tv_tel.setOnClickListener(null);
            viewHolder.tv_tel.setClickable(false);
        }
        // An empty or blank e-mail collapses the line with GONE, unlike the web line.
        if (!dataModel.email.trim().toLowerCase().equals("")) {
            viewHolder.tv_email.setText(dataModel.email);
            if (dataModel.ad_type > 0) {
                viewHolder.tv_email.setTextColor(color_link_enabled);
                viewHolder.tv_email.setTag(R.string.ok, 1); // indicating link type, which is an e-mail address
                viewHolder.tv_email.setTag(R.string.search, position); // indicating the reference position for id conversion
                viewHolder.tv_email.setOnClickListener(ocl_link); // attaching the click listener
            }
            else {
                viewHolder.tv_email.setTextColor(viewHolder.email_color);
                viewHolder.tv_email.setOnClickListener(null);
                viewHolder.tv_email.setClickable(false);
            }
            viewHolder.tv_email.setVisibility(View.VISIBLE);
        }
        else viewHolder.tv_email.setVisibility(View.GONE);
        viewHolder.tv_desc.setText(dataModel.description);

        // The position tag is set on every bind so the feedback handler resolves the entry now
        // shown, not one from a recycled row.
        viewHolder.btn_feedback.setTag(R.string.search, position); // location list position so we can fetch correct location id
        if (ocl_feedback != null) viewHolder.btn_feedback.setOnClickListener(ocl_feedback);

        // The rating bar gets its position tag and handler only when the entry has at least one
        // rating.
        if (dataModel.nbr_ratings > 0) {
            viewHolder.ll_rating.setTag(R.string.search, position); // location list position so we can fetch correct location id
            if (ocl_rating != null) viewHolder.ll_rating.setOnClickListener(ocl_rating);
        }

        // assigning the icon graphics based on location type
        if (dataModel.type == 4) viewHolder.img_icon.setImageResource(R.drawable.loc_fbo);
        else if (dataModel.type == 5) viewHolder.img_icon.setImageResource(R.drawable.loc_ground_handler);
        else if (dataModel.type == 6) viewHolder.img_icon.setImageResource(R.drawable.loc_fuel);
        else if (dataModel.type == 8) viewHolder.img_icon.setImageResource(R.drawable.loc_school);
        else if (dataModel.type == 14) viewHolder.img_icon.setImageResource(R.drawable.loc_club);
        else if (dataModel.type == 9) viewHolder.img_icon.setImageResource(R.drawable.loc_club);
        else if (dataModel.type == 7) viewHolder.img_icon.setImageResource(R.drawable.loc_repair);
        else if (dataModel.type == 11) {
            // Type 11 shows the taxi icon when the subtype is "taxi" after trimming, in any letter
            // case, and the car rental icon otherwise.
            if (dataModel.subtype.trim().toLowerCase().equals("taxi"))
                viewHolder.img_icon.setImageResource(R.drawable.loc_taxi);
            else viewHolder.img_icon.setImageResource(R.drawable.loc_car_rental);
        }
        else if (dataModel.type == 2 || dataModel.type == 12) viewHolder.img_icon.setImageResource(R.drawable.loc_hotel);
        else if (dataModel.type == 13) viewHolder.img_icon.setImageResource(R.drawable.loc_dining);
        else if (dataModel.type == 94) viewHolder.img_icon.setImageResource(R.drawable.loc_taxi);
        else viewHolder.img_icon.setImageResource(R.drawable.loc_club);
        // picture, if applicable
        viewHolder.img_icon.setTag(R.id.img_icon, null);
        // The tag was cleared just above, so a download still running for the item this view
        // showed before fails the URL check in onPostExecute and cannot overwrite this icon. The
        // type icon set above stays until a download for this entry succeeds.
        if (dataModel.ad_type > 0 && !dataModel.picture_file.trim().equals("")) {
            viewHolder.img_icon.setTag(R.id.img_icon, dataModel.picture_file.trim());
            new DownloadImageTask(viewHolder.img_icon).execute(dataModel.picture_file.trim());
        }
        // star rating
        int stars = 0;
        // Both counts must be positive, which also avoids dividing by zero; the average is rounded
        // half up, so 17 over 4 (4.25) gives 4 stars and 18 over 4 (4.5) gives 5.
        if (dataModel.total_ratings > 0 && dataModel.nbr_ratings > 0)
            stars = (int) Math.round((double) dataModel.total_ratings / dataModel.nbr_ratings);
        if (stars >= 1) viewHolder.star_1.setImageResource(R.drawable.ic_star_full);
        else viewHolder.star_1.setImageResource(R.drawable.ic_star_empty);
        if (stars >= 2) viewHolder.star_2.setImageResource(R.drawable.ic_star_full);
        else viewHolder.star_2.setImageResource(R.drawable.ic_star_empty);
        if (stars >= 3) viewHolder.star_3.setImageResource(R.drawable.ic_star_full);
        else viewHolder.star_3.setImageResource(R.drawable.ic_star_empty);
        if (stars >= 4) viewHolder.star_4.setImageResource(R.drawable.ic_star_full);
        else viewHolder.star_4.setImageResource(R.drawable.ic_star_empty);
        if (stars >= 5) viewHolder.star_5.setImageResource(R.drawable.ic_star_full);
        else viewHolder.star_5.setImageResource(R.drawable.ic_star_empty);
        // distance
        if (dataModel.nearby_mode) {
            viewHolder.btn_feedback.setVisibility(View.GONE);
            viewHolder.tv_where.setVisibility(View.VISIBLE);
            String text = "";
            // With a positive distance the text names the entry's own airport and appends the
            // distance in the chosen unit; with no distance it falls back to the adapter's airport
            // code, and with neither the text is empty.
            if (dataModel.nearby_distance > 0.0) {
                String tmp = String.format(res.getString(R.string.at_airport), dataModel.airport);
                tmp += " (" + AirMateApplication.get_distance_str(res, unit_distance, dataModel.nearby_distance) + ")";
                text = tmp;
            }
            else if (airport_code != null && !airport_code.equals(""))
                text = String.format(res.getString(R.string.at_airport), airport_code);
            viewHolder.tv_where.setText(text);
        }
        else {
            viewHolder.tv_where.setVisibility(View.GONE);
            viewHolder.btn_feedback.setVisibility(View.VISIBLE);
        }

        return row;
    }

    // download image for location listings
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;
        String url;
        public DownloadImageTask (ImageView bmImage) {
            this.bmImage = bmImage;
        }
        @Override
        protected Bitmap doInBackground (String... urls) {
            // Kept in a field so onPostExecute can compare it with the ImageView's current tag.
            url = urls[0];
            Bitmap mIcon11 = null;
            try {
                URLConnection conn = new URL(url).openConnection();
                conn.setUseCaches(true);
                InputStream in = conn.getInputStream();
                try {
                    mIcon11 = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            } catch (Exception e) {}
            return mIcon11;
        }
        @Override
        protected void onPostExecute(Bitmap result) {
            // Runs on the UI thread; the bitmap is applied only if the view's tag still equals
            // this task's URL, i.e. the recycled view has not been rebound to another entry.
            if (result != null && url.equals(bmImage.getTag(R.id.img_icon))) bmImage.setImageBitmap(result);
        }
    }
}
