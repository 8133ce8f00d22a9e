/*
 * Binds each AirMateFlight to a swipeable list row that shows its name, thumbnail, route,
 * distance, duration, level and status, with Delete, Copy and Revert buttons pulled out by a
 * swipe. On every call, getView reads the active profile's distance unit from the application
 * settings. It reuses row views through a ViewHolder kept in the row tag and resolves route
 * endpoints without a waypoint through the airports array. Each button carries its row position,
 * its FlightPlanAction and its SwipeLayout as tags. The shared ocl_swipe listener closes the
 * layout and then hands the button to the caller's ocl_action, which can read those same tags.
 */
package com.miriza.airmate.airmate;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.ArraySwipeAdapter;

import java.util.ArrayList;

public class FlightSwipeArrayAdapter extends ArraySwipeAdapter<AirMateFlight>
{
    /**
     * The list handed to the superclass, from which getItem reads each row's flight.
     */
    private ArrayList<AirMateFlight> data;
    Context ctx;
    private AirMateApplication app;
    Resources res;
    String package_name;
    private String settings_profile;
    /**
     * Distance unit code, refreshed on every getView call; it is "0" when the active profile has
     * no settings entry.
     */
    private String unit_distance;
    /**
     * Searched by get_airport_name when an origin or destination has no resolved waypoint.
     */
    private AirMateAirport[] airports;
    private AirMateSettings active_settings;
    int textcolor_active;
    int textcolor_normal;
    int textcolor_error;
    int tintcolor_thumb;
    String size_desc, free_chart_desc, dl_in_progress_desc, dl_error_desc, dl_finished_desc;
    boolean downloading;
    private View.OnClickListener ocl_action;
    private View.OnClickListener ocl_swipe;

    public FlightSwipeArrayAdapter(ArrayList<AirMateFlight> data, Context context, AirMateAirport[] airports,
                                   AirMateApplication app, View.OnClickListener ocl_action)
    {
        super(context, R.layout.rowitem_flight, data);
        this.data = data;
        this.ctx = context;
        this.res = this.ctx.getResources();
        this.package_name = this.ctx.getPackageName();
        this.airports = airports;
        this.ocl_action = ocl_action;
        this.app = app;
        this.tintcolor_thumb = ContextCompat.getColor(this.ctx, R.color.blue_controls);
        this.ocl_swipe = new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // close the row's swipe layout, then pass the click on to "ocl_action"
                Integer position = (Integer)v.getTag(R.string.plates_all_airports);
                // Only buttons bound in getView carry these tags, so a view missing either tag is
                // dropped and ocl_action is not called for it.
                if (position == null) return;

                SwipeLayout swipe_layout = (SwipeLayout)v.getTag(R.string.plates_not_preferred);
                if (swipe_layout == null) return;

                swipe_layout.close();
                ocl_action.onClick(v);
            }
        };
    }

    /**
     * Stored under the R.string.plates_preferred tag of each row button, so ocl_action can tell
     * which of the three buttons was pressed.
     */
    public enum FlightPlanAction
    {
        Copy,
        Revert,
        Delete
    }

    /**
     * Caches a row's child views and is stored as the row view's tag, so recycled rows skip the
     * findViewById lookups.
     */
    private static class ViewHolder
    {
        TextView tv_name, tv_subname, tv_dist, tv_eta, tv_status, tv_level;
        Button btn_delete, btn_copy, btn_revert;
        SwipeLayout swipe_layout;
        ImageView iview_thumbnail;
    }

    /**
     * Tells the swipe library which child of rowitem_flight is the SwipeLayout, the same id for
     * every position.
     */
    @Override
    public int getSwipeLayoutResourceId(int position)
    {
        return R.id.swipe_layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        FlightSwipeArrayAdapter.ViewHolder holder_tmp;
        AirMateFlight item = getItem(position);
        View result = convertView;
        Bitmap thumbnail;
        boolean thumbnail_displayed = false;

        // Without an application object, the row is returned as it came in, without binding.
        // Without settings for the active profile, the default distance unit is used.
        if(app == null) return(convertView);

        // Settings are loaded from nat_hnd only when first needed and are then cached on the
        // application object for later calls and rows.
        if(app.settings == null)
        {
            app.settings = app.nat_hnd.get_sts();
        }

        if(app.settings.settings.get(app.settings.active_profile) == null)
        {
            unit_distance = "0";
        }
        else
        {
            settings_profile = app.settings.active_profile;
            active_settings = app.settings.settings.get(settings_profile);
            unit_distance = active_settings.get("distance_unit", "0");
        }

        if (convertView == null)
        {
            holder_tmp = new ViewHolder();
            result = LayoutInflater.from(getContext()).inflate(R.layout.rowitem_flight, parent, false);

            holder_tmp.tv_name = (TextView)result.findViewById(R.id.text_name);
            holder_tmp.tv_subname = (TextView)result.findViewById(R.id.text_subname);
            holder_tmp.tv_dist = (TextView)result.findViewById(R.id.text_dist);
            holder_tmp.tv_eta = (TextView)result.findViewById(R.id.text_eta);
            holder_tmp.tv_status = (TextView)result.findViewById(R.id.text_status);
            holder_tmp.tv_level = (TextView)result.findViewById(R.id.text_level);
            holder_tmp.btn_delete = (Button)result.findViewById(R.id.button_delete);
            holder_tmp.btn_copy = (Button)result.findViewById(R.id.button_copy);
            holder_tmp.btn_revert = (Button)result.findViewById(R.id.button_revert);
            holder_tmp.swipe_layout = (SwipeLayout)result.findViewById(R.id.swipe_layout);
            holder_tmp.iview_thumbnail = (ImageView)result.findViewById(R.id.img_screenshot);

            result.setTag(holder_tmp);
        }
        else
        {
            holder_tmp = (FlightSwipeArrayAdapter.ViewHolder)convertView.getTag();
        }

        holder_tmp.swipe_layout.setShowMode(SwipeLayout.ShowMode.PullOut);

        // disable possibility to swipe LEFT
        holder_tmp.swipe_layout.setLeftSwipeEnabled(false);
        // Top and bottom drags are turned off too, and this is reapplied on every bind because the
        // SwipeLayout may come from a recycled row.
        holder_tmp.swipe_layout.setBottomSwipeEnabled(false);
        holder_tmp.swipe_layout.setTopSwipeEnabled(false);

        // An empty name shows the localized default flight name instead; name must not be null
        // here.
        if(item.name.equals(""))
        {
            holder_tmp.tv_name.setText(res.getString(R.string.flights_default_name));
        }
        else
        {
            holder_tmp.tv_name.setText(item.name);
        }

        String thumbnail_file = item.get_thumbnail(ctx);

        // A null or empty path, a bitmap that fails to decode, or any exception while decoding all
        // fall through to the default drawable below.
        if(thumbnail_file != null && !thumbnail_file.equals(""))
        {
            try
            {
                thumbnail = BitmapFactory.decodeFile(thumbnail_file);

                if(thumbnail != null)
                {
                    holder_tmp.iview_thumbnail.setImageBitmap(thumbnail);
                    thumbnail_displayed = true;
                }
            }
            catch(Exception e)
            {
            }
        }

        // The default image is set explicitly so a recycled row never keeps the previous flight's
        // thumbnail.
        if(thumbnail_displayed == false)
        {
            holder_tmp.iview_thumbnail.setImageResource(R.drawable.default_eu);
        }
        else
        {
            holder_tmp.iview_thumbnail.clearColorFilter();
        }

        // Builds "origin - destination". For example, an origin airport ABCD named Alpha and a
        // free-text destination " XYZ " give "ABCD (Alpha) - XYZ"; with both empty the text is
        // just "-".
        String desc = "";

        if(!item.origin.equals(""))
        {
            // Without a resolved waypoint, the origin string is looked up in airports, and an
            // unknown code is shown trimmed as typed.
            if(item.origin_wpt == null)
            {
                AirMateAirport aiport_name = get_airport_name(item.origin);

                if(aiport_name != null)
                {
                    desc = aiport_name.code + " (" + aiport_name.name + ") ";
                }
                else
                {
                    desc = item.origin.trim() + " ";
                }
            }
            else
            {
                // Waypoints of type 88 are labelled with their name and the lowercased
                // flights_edit_user_wpt string; other waypoints with airport code and name.
                if(item.origin_wpt.type == 88)
                {
                    desc = item.origin_wpt.name + " (" + res.getString(R.string.flights_edit_user_wpt).toLowerCase() + ") ";
                }
                else
                {
                    desc = item.origin_wpt.airport_code + " (" + item.origin_wpt.name + ") ";
                }
            }
        }

        desc += "-";

        if(!item.destination.equals(""))
        {
            if(item.destination_wpt == null)
            {
                AirMateAirport aiport_name = get_airport_name(item.destination);

                if(aiport_name != null)
                {
                    desc += (" " + aiport_name.code + " (" + aiport_name.name + ")");
                }
                else
                {
                    desc += (" " + item.destination.trim());
                }
            }
            else
            {
                // Same formatting as the origin, but each destination part is placed after a space
                // that follows the dash.
                if(item.destination_wpt.type == 88)
                {
                    desc += (" " + item.destination_wpt.name + " (" + res.getString(R.string.flights_edit_user_wpt).toLowerCase() + ") ");
                }
                else
                {
                    desc += (" " + item.destination_wpt.airport_code + " (" + item.destination_wpt.name + ") ");
                }
            }
        }

        holder_tmp.tv_subname.setText(desc);
        // Formats the flight's distance in the unit read from the active profile above.
        holder_tmp.tv_dist.setText(AirMateApplication.get_distance_str(res, unit_distance, item.get_distance_m()));

        String eta = "";

        // flight_duration_hhmm is read as four digits, HHMM: "0145" becomes "01:45" and characters
        // after the fourth are ignored. A negative flight_duration or fewer than four characters
        // shows "00:00".
        if(item.flight_duration < 0 || item.flight_duration_hhmm.equals("") || item.flight_duration_hhmm.length() < 4)
        {
            eta = "00:00";
        }
        else
        {
            eta += item.flight_duration_hhmm.substring(0, 2);
            eta += ":";
            eta += item.flight_duration_hhmm.substring(2, 4);
        }

        holder_tmp.tv_eta.setText(eta);

        String level = "";

        // A level other than "VFR" is split into its first character and the rest, so "F095" is
        // shown as "095 (F)". An empty level clears the text left from a recycled row.
        if(!item.level.equals(""))
        {
            if(item.level.equals("VFR"))
            {
                level = item.level;
            }
            else
            {
                level = item.level.substring(1, item.level.length());
                level += " (" + item.level.substring(0, 1) + ")";
            }

            holder_tmp.tv_level.setText(level);
        }
        else
        {
            holder_tmp.tv_level.setText("");
        }

        // Undefined flights show TBD. Defined flights are "done" only when both waypoints are set,
        // fpl_created is positive and AirMateGpxRecorder reports a positive value for that
        // timestamp; otherwise they are "planned". The GPX check runs only after the cheaper
        // conditions pass.
        if(item.is_defined == false)
        {
            desc = res.getString(R.string.flights_status_tbd);
            holder_tmp.tv_status.setText(desc);
        }
        else
        {
            boolean is_flight_done = (item.origin_wpt != null && item.destination_wpt != null &&
                                      item.fpl_created > 0 &&
                                      AirMateGpxRecorder.get_gpx_info(ctx, item.fpl_created) > 0);

            if(is_flight_done == true)
            {
                desc = res.getString(R.string.flights_status_done);
                holder_tmp.tv_status.setText(desc);
            }
            else
            {
                desc = res.getString(R.string.flights_status_planned);
                holder_tmp.tv_status.setText(desc);
            }
        }

        // The string resource ids serve only as tag keys: plates_all_airports holds the position,
        // plates_preferred the action and plates_not_preferred the SwipeLayout. Tags and listener
        // are set again on every bind because buttons of recycled rows still hold an earlier
        // position.
        holder_tmp.btn_delete.setTag(R.string.plates_all_airports, position);
        holder_tmp.btn_delete.setTag(R.string.plates_preferred, FlightPlanAction.Delete);
        holder_tmp.btn_delete.setTag(R.string.plates_not_preferred, holder_tmp.swipe_layout);
        holder_tmp.btn_delete.setOnClickListener(ocl_swipe);

        holder_tmp.btn_copy.setTag(R.string.plates_all_airports, position);
        holder_tmp.btn_copy.setTag(R.string.plates_preferred, FlightPlanAction.Copy);
        holder_tmp.btn_copy.setTag(R.string.plates_not_preferred, holder_tmp.swipe_layout);
        holder_tmp.btn_copy.setOnClickListener(ocl_swipe);

        holder_tmp.btn_revert.setTag(R.string.plates_all_airports, position);
        holder_tmp.btn_revert.setTag(R.string.plates_preferred, FlightPlanAction.Revert);
        holder_tmp.btn_revert.setTag(R.string.plates_not_preferred, holder_tmp.swipe_layout);
        holder_tmp.btn_revert.setOnClickListener(ocl_swipe);

        return(result);
    }

    /**
     * Searches airports one by one, ignoring case, after trimming the input, and returns the first
     * match or null. For example, " abcd " matches code "ABCD". The input and every airport code
     * must be non-null.
     */
    private AirMateAirport get_airport_name(String code)
    {
        String code2 = code.trim().toLowerCase();

        for(int i = 0; i < airports.length; i++)
        {
            if(code2.equals(airports[i].code.toLowerCase()))
            {
                return airports[i];
            }
        }

        return null;
    }
}
