package com.miriza.airmate.airmate;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Rect;
import android.location.Location;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.events.MapListener;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class MapFragment extends Fragment implements MapListener, MapEventsReceiver, SurfaceHolder.Callback {

    private AppCompatActivity parent;
    private NavigationActivity nav_parent;
    private AirMateApplication app;
    private Resources res;

    public MapView map_view;
    private SurfaceView sview_ogl;

    private int parent_type;

    private GeoPoint latest_location;

    private AlertDialog waypoint_search_dialog;
    private EditText edittext_wpt;

    private boolean showing_layers_modal,showing_search_modal;

    private AirMateWaypointInfoWindow info_window_waypoint, info_window_search_waypoint;
    private AirMateAirportInfoWindow info_window_airport, info_window_search_airport;

    private AirMateMapOverlayWithIW map_overlay_iw;

    //whether the info window currently shown is an airport one (otherwise a waypoint one)
    private boolean cur_iw_airport;

    private HashMap<String,Boolean> cache_georef_visibility = null;
    private AirMateFlight user_flight;

    private String unit_distance;

    private boolean profile_disabled;
    private boolean profile_mode;
    private int profile_view_density;
    private ArrayList<String> profile_active_tiles;
    private ArrayList<AirMateNativeHandle.PViewTileInfo> profile_missing_tiles;

    private boolean first_profile;

    /**
     * Reads the search or regular info window, chosen by showing_search_modal and cur_iw_airport.
     * It returns without panning if that window holds no item.
     */
    private void handle_click_iw_center_map(boolean mode_navigation) {
        AirMateWaypoint map_wpt;
        GeoPoint wpt_position;

        if (cur_iw_airport) {
            AirMateAirport map_ap;
            if (showing_search_modal) { map_ap = info_window_search_airport.get_airport(); }
            else { map_ap = info_window_airport.get_airport(); }
            if (map_ap == null) { return; }
            wpt_position = new GeoPoint(map_ap.latitude,map_ap.longitude);
        } else {
            if (showing_search_modal) { map_wpt = info_window_search_waypoint.get_waypoint(); }
            else { map_wpt = info_window_waypoint.get_waypoint(); }
            if (map_wpt == null) { return; }
            wpt_position = new GeoPoint(map_wpt.latitude, map_wpt.longitude);
        }

        // In navigation mode the window is closed and the flags reset, so later clicks read the
        // regular waypoint window.
        if (mode_navigation && map_overlay_iw.isInfoWindowShown()) {
            if (showing_search_modal) { showing_search_modal = false; }
            if (cur_iw_airport) { cur_iw_airport = false; }
            map_overlay_iw.closeInfoWindow();
        }

        map_view.getController().animateTo(wpt_position);

    }

    private void handle_profile_click() {
        // A disabled profile blocks switching in both directions.
        if (profile_disabled) { return; }

        //back to map
        if (profile_mode) {
            // Removing the callback before hiding the surface keeps surfaceDestroyed from sending
            // the native shutdown calls again. The explicit calls below send them once, in the
            // same order surfaceDestroyed uses.
            sview_ogl.getHolder().removeCallback(this);
            sview_ogl.setVisibility(SurfaceView.GONE);

            app.nat_hnd.pv_hr(3,null,null);
            app.nat_hnd.pv_hr(1,null,null);

            app.nat_hnd.pvr();

        //to profile view
        } else {
            // The profile needs both origin and destination. Tiles are gathered around the origin,
            // every path waypoint and the destination.
            if (user_flight != null && user_flight.origin_wpt != null && user_flight.destination_wpt != null) {
                ArrayList<String> active_tiles = new ArrayList<String>();

                ArrayList<AirMateWaypoint> allwpts = new ArrayList<AirMateWaypoint>();
                allwpts.add(user_flight.origin_wpt);
                for (int i=0;i<user_flight.path.size();i++) { allwpts.add(user_flight.path_wpts.get(i)); }
                allwpts.add(user_flight.destination_wpt);

                for (int i=0;i<allwpts.size();i++) {
                    String[] r_active_tiles = app.nat_hnd.pv_gtc(allwpts.get(i).latitude, allwpts.get(i).longitude, 1, 9);
                    for (int j=0;j<r_active_tiles.length;j++) { active_tiles.add(r_active_tiles[j]); }
                }

                //remove duplicates
                HashSet<String> hset = new HashSet<>(active_tiles);
                active_tiles.clear();
                active_tiles.addAll(hset);

                profile_active_tiles = active_tiles;

                ArrayList<AirMateNativeHandle.PViewTileInfo> missing_tiles = AirMateNativeHandle.get_missing_pview_tiles(parent, active_tiles);
                if (missing_tiles.size() > 0) {
                    profile_missing_tiles = missing_tiles;
                    handle_missing_tiles_profile(false);
                } else {

                    sview_ogl.setVisibility(SurfaceView.VISIBLE);

                    boolean is_flight_plan_edit = false;
                    AppCompatActivity current_activity = (AppCompatActivity)getActivity();
                    // Returning here skips the profile_mode toggle at the end of the method.
                    if (current_activity == null) { return; }
                    // This is an exact class comparison, so a subclass of FlightPlanEditActivity
                    // takes the navigation branch.
                    if (current_activity.getClass() == FlightPlanEditActivity.class) {
                        is_flight_plan_edit = true;
                    }

                    if (!is_flight_plan_edit) {
                        profile_view_init_navigation();
                    } else {
                        profile_view_init_navlog();
                    }
                    // On the first entry the surface does not exist yet, and surfaceCreated sends
                    // the start calls later. By then this method has returned and profile_mode is
                    // true. On later entries an existing surface fires no surfaceCreated, so the
                    // calls are sent directly.
                    if (first_profile) {
                        first_profile = false;
                    } else if (sview_ogl.getHolder().getSurface() != null){
                        app.nat_hnd.pv_hr(0,sview_ogl.getHolder().getSurface(),null);
                        app.nat_hnd.pv_hr(2,null,null);
                    }
                    sview_ogl.getHolder().addCallback(this);
                }
            }
        }
        profile_mode = !profile_mode;
    }

    /**
     * With download false this asks for confirmation, and "yes" re-enters with true. It returns
     * without effect when either tile list is empty.
     */
    private void handle_missing_tiles_profile(final boolean download) {

        if (profile_missing_tiles == null || profile_missing_tiles.size() == 0) { return; }
        if (profile_active_tiles == null || profile_active_tiles.size() == 0) { return; }

        if (!download) {
            AlertDialog.Builder dialog_builder = new AlertDialog.Builder(parent);
            dialog_builder.setTitle(res.getString(R.string.nav_alt_dl_required_title));
            dialog_builder.setMessage(res.getString(R.string.nav_alt_dl_required_text));
            dialog_builder.setPositiveButton(res.getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    handle_missing_tiles_profile(true);
                }
            });
            dialog_builder.setNegativeButton(res.getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog dialog = dialog_builder.create();
            dialog.show();


        } else {
            if (app.is_network_available() == false) {
                AirMateApplication.dialog_box_ok(parent,res.getString(R.string.title_no_network_generic), res.getString(R.string.text_no_network_generic),2);
                return;
            }
            // The missing list is stored on the application so the activity's download step can
            // read it.
            app.current_profile_dl = profile_missing_tiles;
            //parent type 1: flight plan edit, otherwise navigation
            if (parent_type == 1) {
                ((FlightPlanEditActivity)parent).launch_dl_missing_tiles();
            } else {
                ((NavigationActivity)parent).launch_dl_missing_tiles();
            }
        }
    }

    /**
     * Array layout is origin at 0, path waypoints at 1..n, and destination at n+1 when present.
     * For example, 3 path waypoints with both ends give length 5 with the destination at index 4.
     * Without an origin the array stays empty.
     */
    private void profile_view_init_navlog() {
        AirMateWaypoint[] navlog_wpts = new AirMateWaypoint[0];
        if (user_flight.origin_wpt != null) {
            if (user_flight.destination_wpt != null) {
                navlog_wpts = new AirMateWaypoint[user_flight.path.size()+2];
                navlog_wpts[0] = user_flight.origin_wpt;
                navlog_wpts[user_flight.path.size()+1] = user_flight.destination_wpt;
            } else {
                navlog_wpts = new AirMateWaypoint[user_flight.path.size()+1];
                navlog_wpts[0] = user_flight.origin_wpt;
            }
            for (int i=0;i<user_flight.path.size();i++) {
                navlog_wpts[i+1] = user_flight.path_wpts.get(i);
            }
        }

        String tile_location = this.parent.getFilesDir().getAbsolutePath() + File.separator + "profile";
        ArrayList<AirMateNativeHandle.PViewTileInfo> sel_tiles = AirMateNativeHandle.get_pview_tiles(parent,profile_active_tiles);

        // The native loader runs only when every active tile resolves. Otherwise it returns
        // without loading anything.
        if (sel_tiles.size() != profile_active_tiles.size()) { return; }

        String[] sel_tiles_small = new String[sel_tiles.size()];
        for (int i=0;i<sel_tiles_small.length;i++) {
            sel_tiles_small[i] = sel_tiles.get(i).small;
        }

        double dist_horizontal = profile_view_get_dist_horiz();
        double z_scale = profile_view_get_z_scale();

        boolean is_imperial = false;
        if (unit_distance.equals("1")) { is_imperial = true; }

        // The unit flag reaches the native side as 1 for imperial and 0 otherwise.
        app.nat_hnd.pvl_navlog(sel_tiles_small,tile_location,profile_view_density,z_scale,dist_horizontal,navlog_wpts,is_imperial ? 1 : 0);

    }

    private void profile_view_init_navigation() {
        String tile_location = this.parent.getFilesDir().getAbsolutePath() + File.separator + "profile";
        ArrayList<AirMateNativeHandle.PViewTileInfo> sel_tiles = AirMateNativeHandle.get_pview_tiles(parent,profile_active_tiles);

        if (sel_tiles.size() != profile_active_tiles.size()) { return; }

        String[] sel_tiles_small = new String[sel_tiles.size()];
        for (int i=0;i<sel_tiles_small.length;i++) {
            sel_tiles_small[i] = sel_tiles.get(i).small;
        }

        double dist_horizontal = profile_view_get_dist_horiz();
        double z_scale = profile_view_get_z_scale();

        boolean is_imperial = false;
        if (unit_distance.equals("1")) { is_imperial = true; }

        app.nat_hnd.pvl_plane(sel_tiles_small,tile_location,profile_view_density,z_scale, dist_horizontal,is_imperial ? 1 : 0);

    }


    /**
     * Returns the width of the visible map along its north edge in meters, floored at 20 km. For
     * example, a view 8 km wide yields 20000.
     */
    private double profile_view_get_dist_horiz() {

        BoundingBox bounds = map_view.getBoundingBox();
        Location loc_ne  = new Location("");
        loc_ne.setLatitude(bounds.getLatNorth());
        loc_ne.setLongitude(bounds.getLonEast());
        Location loc_nw = new Location("");
        loc_nw.setLatitude(bounds.getLatNorth());
        loc_nw.setLongitude(bounds.getLonWest());

        double dist = loc_nw.distanceTo(loc_ne);

        if (dist < 1000*20) { dist=1000*20; }

        return dist;

    }

    /**
     * Returns the flight level in meters when positive, otherwise 3000 ft, which is 914.4 m.
     */
    private double profile_view_get_z_scale() {

        //use the flight level as vertical scale, 3000 ft otherwise
        if (user_flight != null) {
            double meters_max_altitude = user_flight.get_level_meters();
            if (meters_max_altitude > 0) {
                return meters_max_altitude;
            }
        }

        return 3000 * 0.3048;

    }

    /**
     * Surface events reach the native renderer only while profile_mode is true.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (profile_mode) {
            app.nat_hnd.pv_hr(0,holder.getSurface(),null);
        }
    }

    public void surfaceCreated(SurfaceHolder holder) {
        if (profile_mode) {
            app.nat_hnd.pv_hr(0,holder.getSurface(),null);
            app.nat_hnd.pv_hr(2,null,null);
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        if (profile_mode) {
            app.nat_hnd.pv_hr(3,null,null);
            app.nat_hnd.pv_hr(1,null,null);
        }
    }

    private void handle_my_location_click() {

        if (showing_layers_modal) {
            display_layers_modal(false);
            return;
        }

        boolean sim_mode_enabled = false, ext_gps_enabled = false;

        //parent type 0: navigation
        if (parent_type == 0 && nav_parent != null) {
            sim_mode_enabled = nav_parent.sim_mode();
            ext_gps_enabled = nav_parent.external_gps_mode();
        }

        //without sim mode or external gps, stop unless location permission is granted
        if (!sim_mode_enabled && !ext_gps_enabled && !check_perms_marshmallow()) { return; }

        // GPS must be enabled even in sim or external GPS mode.
        if (!is_gps_enabled()) {

            dialog_box_no_gps();

        } else {

            // With no fix received yet, a toast is shown instead of panning.
            if (latest_location != null) {
                map_view.getController().animateTo(latest_location);
            } else {
                Toast.makeText(parent, res.getString(R.string.nav_gps_nofix), Toast.LENGTH_SHORT).show();
            }

        }

    }

    private void handle_layers_click() {
        if (showing_layers_modal) {
            display_layers_modal(false);
        } else {
            display_layers_modal(true);
        }
    }

    private void handle_search_click() {
        if (showing_layers_modal) {
            display_layers_modal(false);
            return;
        }
        AlertDialog.Builder dialog_builder = new AlertDialog.Builder(parent);

        TextView text_title = new TextView(parent);
        edittext_wpt = new EditText(parent);

        // Converts dp to pixels. For example, 5 dp at density 2.0 gives 10 px.
        int px_margin_5 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, res.getDisplayMetrics());
        int px_margin_10 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, res.getDisplayMetrics());
        LinearLayout.LayoutParams layout_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        layout_params.setMargins(px_margin_5,px_margin_10,px_margin_5,px_margin_5);
        text_title.setLayoutParams(layout_params);

        layout_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        layout_params.setMargins(px_margin_5,px_margin_5,px_margin_5,px_margin_5);
        edittext_wpt.setLayoutParams(layout_params);

        edittext_wpt.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
        // The visible-password variation plus no-suggestions keeps the keyboard from
        // autocorrecting codes. The AllCaps filter uppercases what is typed.
        edittext_wpt.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        edittext_wpt.setHint(res.getString(R.string.nav_wpt_search_hint));

        dialog_builder.setTitle(res.getString(R.string.nav_search_wpt_title));
        text_title.setText(res.getString(R.string.nav_search_wpt_desc));

        edittext_wpt.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    handle_search_submit();
                }
                // Returning false leaves the keyboard's default handling of the action in place.
                return false;
            }
        });
        edittext_wpt.setSingleLine(true); edittext_wpt.setMaxLines(1); edittext_wpt.setLines(1);

        LinearLayout elem_reference = new LinearLayout(parent);
        elem_reference.setOrientation(LinearLayout.VERTICAL);

        elem_reference.addView(text_title);
        elem_reference.addView(edittext_wpt);

        dialog_builder.setView(elem_reference);

        //placeholder listeners so the buttons are created;
        //the real click handlers are set after the dialog is shown
        DialogInterface.OnClickListener dummy_listen = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {}
        };
        dialog_builder.setPositiveButton(res.getString(R.string.search), dummy_listen);
        dialog_builder.setNegativeButton(res.getString(R.string.cancel), dummy_listen);

        waypoint_search_dialog = dialog_builder.create();

        waypoint_search_dialog.show();

        // getButton returns the buttons only after show(). Replacing their View listeners here
        // stops the dialog's default dismiss-on-click, so the dialog stays open on blank input or
        // no match.
        Button positive_button = waypoint_search_dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positive_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handle_search_submit();
            }
        });

        Button negative_button = waypoint_search_dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        negative_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                waypoint_search_dialog.dismiss();
            }
        });


    }

    private void handle_search_submit() {
        // The untrimmed text is kept for the error message. The native search gets it trimmed and
        // lowercased.
        String input_trim = edittext_wpt.getText().toString();
        if (input_trim.trim().equals("")) { return; }

        GeoPoint map_center = (GeoPoint)map_view.getMapCenter();

        AirMateWaypoint wpt_result = null;
        AirMateWaypoint[] wpts = app.nat_hnd.nv_search_wpt(input_trim.trim().toLowerCase());

        // A null result leaves wpt_result null, so the dialog is dismissed with no info window. An
        // empty array shows an error and keeps the search dialog open.
        if (wpts != null) {
            if (wpts.length == 0) {

                String text_title = res.getString(R.string.nav_incorrect_code_title);
                String text_desc = String.format(res.getString(R.string.nav_incorrect_code_desc),input_trim.trim());
                dialog_box(parent,text_title, text_desc,2,false);

                return;
            }

            // Selection starts from the first entry. A type 42 or 43 result wins over any other
            // type. Among equals, the one closer to the map center wins, and ties keep the earlier
            // entry.
            for (int i=0;i<wpts.length;i++) {
                if (wpt_result == null) { wpt_result = wpts[i]; }
                else {
                    //a result of type 42 or 43 is preferred over any other type
                    if (wpt_result.type != 42 && wpt_result.type != 43
                            && (wpts[i].type == 42 || wpts[i].type == 43)) {
                        wpt_result = wpts[i];
                        continue;
                    }
                    //a result of type 42 or 43 is never replaced by another type
                    if ((wpt_result.type == 42 || wpt_result.type == 43)
                            && wpts[i].type != 42 && wpts[i].type != 43) {
                        continue;
                    }

                    GeoPoint wpt_iter_cur = new GeoPoint(wpt_result.latitude, wpt_result.longitude);
                    GeoPoint wpt_candidate = new GeoPoint(wpts[i].latitude, wpts[i].longitude);
                    double wpt_dist_cur = AirMateApplication.get_dist_points_meters(map_center,wpt_iter_cur);
                    double wpt_dist_candidate = AirMateApplication.get_dist_points_meters(map_center,wpt_candidate);

                    if (wpt_dist_candidate < wpt_dist_cur) { wpt_result = wpts[i]; }
                }
            }
        }

        if (wpt_result != null) {

            if (map_overlay_iw.isInfoWindowShown()) { map_overlay_iw.closeInfoWindow(); }

            Rect map_view_rect = new Rect();
            map_view.getScreenRect(map_view_rect);
            // The info window is anchored at half the map's screen rect width and 80% of its
            // height. For example, a 1080x1920 rect gives pixel (540, 1536), converted to a map
            // position through the current projection.
            GeoPoint iw_geopoint = (GeoPoint)map_view.getProjection().fromPixels(map_view_rect.right/2, (int)(map_view_rect.bottom * 0.8f));
            map_overlay_iw.setPosition(iw_geopoint);

            if (wpt_result.is_airport) {

                Boolean cache_georef_present = cache_georef_visibility.get(wpt_result.airport_code);
                // Warns unless the cache holds true for this code, so an absent code also warns.
                boolean warn_georef = (cache_georef_present == null || cache_georef_present != true);
                boolean warn_ifr = (getSelectedIFRChartName(wpt_result.airport_code) == null);

                info_window_search_airport.set_airport_code(wpt_result.airport_code, warn_georef, warn_ifr);
                info_window_search_airport.set_active_flight(user_flight);

                map_overlay_iw.setInfoWindow(info_window_search_airport);

            } else {
                info_window_search_waypoint.set_waypoint(wpt_result);
                info_window_search_waypoint.set_active_flight(user_flight);

                map_overlay_iw.setInfoWindow(info_window_search_waypoint);
            }

            // This flag, with cur_iw_airport, tells handle_click_iw_center_map which info window
            // to read.
            showing_search_modal = true;

            if (wpt_result.is_airport) { cur_iw_airport = true; }
            else { cur_iw_airport = false; }

            map_overlay_iw.showInfoWindow();
        }

        waypoint_search_dialog.dismiss();

        return;
    }

}
